package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ApiEndpointTest {

    @Test
    public void pathMustStartAndEndWithASlash() {
        assertEquals("/assets/", new ApiEndpoint("/assets/", null).path);
        assertEquals("/", new ApiEndpoint("/", null).path);
        assertEquals("Path should start with a slash '/'.",
                assertThrows(IllegalArgumentException.class, () -> new ApiEndpoint("", null)).getMessage());
        assertEquals("Path should start with a slash '/'.",
                assertThrows(IllegalArgumentException.class, () -> new ApiEndpoint("assets/", null)).getMessage());
        assertEquals("Path should end with a slash '/'",
                assertThrows(IllegalArgumentException.class, () -> new ApiEndpoint("/assets", null)).getMessage());
    }
}
