/*
 * Checks that JsonUtil.isJson accepts padded objects and arrays and rejects malformed, unclosed
 * and null input, in both its String and byte[] forms. It also checks that formatJson indents JSON
 * with tabs and newlines and returns non-JSON text unchanged.
 */
package com.alvovia.utilities.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class JsonUtilTest {

    @Test
    void isJson() {
        assertTrue(JsonUtil.isJson("  {\"a\":1}  "));
        assertTrue(JsonUtil.isJson("[]".getBytes()));
        assertFalse(JsonUtil.isJson("{1,2]"));
        assertFalse(JsonUtil.isJson("{"));
        assertFalse(JsonUtil.isJson((String) null));
        assertFalse(JsonUtil.isJson((byte[]) null));
    }

    @Test
    void formatJson() {
        assertEquals("{\n\t\"a\":1,\n\t\"b\":[\n\t\t2,\n\t\t3\n\t]\n}", JsonUtil.formatJson("{\"a\":1,\"b\":[2,3]}"));
        // The comma in non-JSON text gets no line break.
        assertEquals("plain, text", JsonUtil.formatJson("plain, text"));
    }
}
