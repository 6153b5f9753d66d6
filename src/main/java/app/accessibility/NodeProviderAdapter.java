/*
 * Serves the platform's virtual-view accessibility queries from a VirtualNodeHost. Node lookups,
 * focus lookups and actions for a virtual view id are passed to the host, and where the host
 * returns a node, that node's wrapped AccessibilityNodeInfo is returned. Text search always
 * returns null, and the extra-data hook adds nothing.
 */
package app.accessibility;

import app.host.VirtualNodeHost;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import java.util.List;

public final class NodeProviderAdapter extends AccessibilityNodeProvider {
    public final VirtualNodeHost host;

    public NodeProviderAdapter(VirtualNodeHost host) {
        this.host = host;
    }

    public final void addExtraDataToAccessibilityNodeInfo(int virtualViewId, AccessibilityNodeInfo info, String extraDataKey, Bundle arguments) {
        // The getClass() call only dereferences the host, so a null host throws here; the info is
        // left unchanged.
        this.host.getClass();
    }

    public final AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualViewId) {
        // A null node from the host becomes a null result.
        NodeInfoCompat node = this.host.getNode(virtualViewId);
        if (node == null) {
            return null;
        }
        return node.info;
    }

    public final List findAccessibilityNodeInfosByText(String text, int virtualViewId) {
        this.host.getClass();
        return null;
    }

    public final AccessibilityNodeInfo findFocus(int focus) {
        NodeInfoCompat focusedNode = this.host.getFocusedNode(focus);
        if (focusedNode == null) {
            return null;
        }
        return focusedNode.info;
    }

    public final boolean performAction(int virtualViewId, int action, Bundle arguments) {
        // The host decides whether the action was handled, and its boolean is returned as is.
        return this.host.performNodeAction(virtualViewId, action, arguments);
    }
}
