/*
 * Checks that AssetRoute keeps a valid path exactly as given and rejects any path that does not
 * both start and end with a slash.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ApiEndpointTest {

    @Test
    public void pathMustStartAndEndWithASlash() {
        assertEquals("/assets/", new AssetRoute("/assets/", null).path);
        assertEquals("/", new AssetRoute("/", null).path);
        // The empty path fails both rules but reports the leading-slash message, so the start
        // check runs first.
        assertEquals("Path should start with a slash '/'.",
                assertThrows(IllegalArgumentException.class, () -> new AssetRoute("", null)).getMessage());
        assertEquals("Path should start with a slash '/'.",
                assertThrows(IllegalArgumentException.class, () -> new AssetRoute("assets/", null)).getMessage());
        assertEquals("Path should end with a slash '/'",
                assertThrows(IllegalArgumentException.class, () -> new AssetRoute("/assets", null)).getMessage());
    }
}
