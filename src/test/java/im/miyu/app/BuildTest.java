package im.miyu.app;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BuildTest {
    @Test
    public void resourcesAndAssetsAreBuilt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(0xFFFFFFFF, app.getColor(R.color.window_bg));
        assertEquals("<!doctype html>", new java.io.BufferedReader(new java.io.InputStreamReader(
                app.getAssets().open("flutter_assets/assets/webapp/index.html"))).readLine());
    }
}
