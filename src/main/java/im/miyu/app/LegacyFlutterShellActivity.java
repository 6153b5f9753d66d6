/*
 * An Activity subclass with no members, relying entirely on Activity's default behaviour.
 */
package im.miyu.app;

import android.app.Activity;

public final class LegacyFlutterShellActivity extends Activity {
}
