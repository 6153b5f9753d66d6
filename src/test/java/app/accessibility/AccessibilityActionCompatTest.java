/*
 * Checks the accessibility action wrapper and the node-provider adapter under Robolectric. The
 * first two tests pin an action's id, equality and hash code, and the fallback order toString uses
 * to name it: the platform action name, else the label, else ACTION_UNKNOWN. The third test feeds
 * a recording provider through VirtualNodeHost into NodeProviderAdapter. It then checks that each
 * call reaches the provider once, in order and with its arguments, and that the provider's results
 * come back unwrapped.
 */
package app.accessibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.accessibility.AccessibilityNodeProviderCompat;

import app.host.VirtualNodeHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccessibilityActionCompatTest {

    @Test
    public void actionsCarryTheirIdsCompareByPlatformActionAndPrintTheirNames() {
        // CLICK's id is a bit-flag constant, while SCROLL_UP's is an android.R.id action id, so
        // the test covers both kinds of id.
        assertEquals(AccessibilityNodeInfo.ACTION_CLICK, AccessibilityActionCompat.CLICK.getId());
        assertEquals(android.R.id.accessibilityActionScrollUp, AccessibilityActionCompat.SCROLL_UP.getId());
        AccessibilityActionCompat click = new AccessibilityActionCompat(AccessibilityNodeInfo.ACTION_CLICK);
        // A fresh instance built from the same id equals the shared constant and has the same
        // hash, so actions compare by value, not identity.
        assertTrue(AccessibilityActionCompat.CLICK.equals(click));
        assertEquals(AccessibilityActionCompat.CLICK.hashCode(), click.hashCode());
        assertFalse(AccessibilityActionCompat.CLICK.equals(AccessibilityActionCompat.DISMISS));
        assertEquals("AccessibilityActionCompat: ACTION_CLICK", click.toString());
        assertEquals("AccessibilityActionCompat: ACTION_SCROLL_DOWN", AccessibilityActionCompat.SCROLL_DOWN.toString());
    }

    @Test
    public void unnamedIdsPrintTheLabelElseUnknownAndFilterDoesNotAffectEquality() {
        // An id with no known action name, used to reach the label and ACTION_UNKNOWN fallbacks of
        // toString.
        int custom = 0x7f0a0001;
        assertEquals("AccessibilityActionCompat: Share", new AccessibilityActionCompat(null, custom, "Share", null, null).toString());
        assertEquals("AccessibilityActionCompat: ACTION_UNKNOWN", new AccessibilityActionCompat(custom).toString());
        // This action carries a command and a command class, yet it equals a plain SET_TEXT
        // action, so neither takes part in equals. The String comparison shows that objects of
        // other types never compare equal.
        AccessibilityActionCompat withCommand = new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_SET_TEXT, null, v -> true, SetTextCommand.class);
        assertTrue(withCommand.equals(new AccessibilityActionCompat(AccessibilityNodeInfo.ACTION_SET_TEXT)));
        assertFalse(withCommand.equals("ACTION_SET_TEXT"));
        assertEquals("ACTION_SCROLL_IN_DIRECTION", NodeInfoCompat.actionName(android.R.id.accessibilityActionScrollInDirection));
    }

    @Test
    public void nodeProviderAdapterHandsLookupsAndActionsToItsHost() {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        AccessibilityNodeInfo focused = AccessibilityNodeInfo.obtain();
        List<String> calls = new ArrayList<>();
        // Records each call as a string and answers only for virtual id 3 and accessibility focus,
        // returning null or false for anything else.
        AccessibilityNodeProviderCompat provider = new AccessibilityNodeProviderCompat() {
            @Override
            public AccessibilityNodeInfoCompat createAccessibilityNodeInfo(int id) {
                calls.add("create " + id);
                return id == 3 ? AccessibilityNodeInfoCompat.wrap(node) : null;
            }

            @Override
            public AccessibilityNodeInfoCompat findFocus(int focus) {
                calls.add("focus " + focus);
                return focus == AccessibilityNodeInfo.FOCUS_ACCESSIBILITY ? AccessibilityNodeInfoCompat.wrap(focused) : null;
            }

            @Override
            public boolean performAction(int id, int action, Bundle args) {
                calls.add("perform " + id + " " + action + " " + args.getString("k"));
                return id == 3;
            }
        };
        NodeProviderAdapter adapter = new NodeProviderAdapter(new VirtualNodeHost(provider));
        Bundle args = new Bundle();
        args.putString("k", "v");

        assertSame(node, adapter.createAccessibilityNodeInfo(3));
        assertNull(adapter.createAccessibilityNodeInfo(4));
        assertSame(focused, adapter.findFocus(AccessibilityNodeInfo.FOCUS_ACCESSIBILITY));
        assertNull(adapter.findFocus(AccessibilityNodeInfo.FOCUS_INPUT));
        assertTrue(adapter.performAction(3, AccessibilityNodeInfo.ACTION_CLICK, args));
        assertFalse(adapter.performAction(5, AccessibilityNodeInfo.ACTION_CLICK, args));
        // FOCUS_ACCESSIBILITY is 2, FOCUS_INPUT is 1 and ACTION_CLICK is 16, which gives the
        // recorded lines; the trailing v shows the Bundle reached the provider.
        assertEquals(List.of("create 3", "create 4", "focus 2", "focus 1", "perform 3 16 v", "perform 5 16 v"), calls);
    }
}
