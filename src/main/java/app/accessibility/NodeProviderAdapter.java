package app.accessibility;

import app.host.FileChooserCallbackHolder;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import java.util.List;

/**
 * Forwards platform provider calls for virtual nodes to the host holder.
 */
public final class NodeProviderAdapter extends AccessibilityNodeProvider {
    public final FileChooserCallbackHolder host;

    public NodeProviderAdapter(FileChooserCallbackHolder fileChooserCallbackHolder) {
        this.host = fileChooserCallbackHolder;
    }

    public final void addExtraDataToAccessibilityNodeInfo(int i, AccessibilityNodeInfo accessibilityNodeInfo, String str, Bundle bundle) {
        this.host.getClass();
    }

    /**
     * Returns null when the host has no node for the virtual id.
     */
    public final AccessibilityNodeInfo createAccessibilityNodeInfo(int i) {
        NodeInfoCompat node = this.host.getNode(i);
        if (node == null) {
            return null;
        }
        return node.info;
    }

    /**
     * Returns null for every query; text search is not answered here.
     */
    public final List findAccessibilityNodeInfosByText(String str, int i) {
        this.host.getClass();
        return null;
    }

    /**
     * Returns null when the host reports no focused node of the given focus type.
     */
    public final AccessibilityNodeInfo findFocus(int i) {
        NodeInfoCompat focusedNode = this.host.getFocusedNode(i);
        if (focusedNode == null) {
            return null;
        }
        return focusedNode.info;
    }

    /**
     * The host's result goes straight back to the platform.
     */
    public final boolean performAction(int i, int i2, Bundle bundle) {
        return this.host.performNodeAction(i, i2, bundle);
    }
}
