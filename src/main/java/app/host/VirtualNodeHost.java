package app.host;

import android.os.Bundle;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.accessibility.AccessibilityNodeProviderCompat;

import app.accessibility.NodeInfoCompat;

/**
 * The host of a set of virtual accessibility nodes: it answers node lookups and actions from the
 * provider it holds.
 */
public class VirtualNodeHost {
    public final AccessibilityNodeProviderCompat provider;

    public VirtualNodeHost(AccessibilityNodeProviderCompat provider) {
        this.provider = provider;
    }

    /**
     * The node for a virtual view id, or null when the provider has none.
     */
    public NodeInfoCompat getNode(int virtualViewId) {
        return wrap(this.provider.createAccessibilityNodeInfo(virtualViewId));
    }

    /**
     * The node holding the given focus type (input or accessibility focus), or null.
     */
    public NodeInfoCompat getFocusedNode(int focus) {
        return wrap(this.provider.findFocus(focus));
    }

    public boolean performNodeAction(int virtualViewId, int action, Bundle arguments) {
        return this.provider.performAction(virtualViewId, action, arguments);
    }

    private static NodeInfoCompat wrap(AccessibilityNodeInfoCompat node) {
        return node == null ? null : new NodeInfoCompat(node.unwrap());
    }
}
