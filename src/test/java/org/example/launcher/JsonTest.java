package org.example.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonTest {

    @Test
    void readsNestedInputAndAnswersDefaults() {
        Map<String, Object> info = Json.obj("""
                {"version": "1.0.2", "game": {"url": "/g.zip", "size": 171, "sha256": "ab"},
                 "ratio": -1.5e2, "ok": true, "none": null,
                 "items": [{"text": "Gr\\u00fc\\u00dfe \\"x\\"\\n"}, "plain"]}""");
        assertEquals(171, Json.num(Json.map(info, "game"), "size", -1));
        assertEquals("/g.zip", Json.str(Json.map(info, "game"), "url", null));
        assertEquals(-150.0, info.get("ratio"));
        assertEquals(true, info.get("ok"));
        assertEquals("Grüße \"x\"\n", Json.str(Json.list(info, "items").getFirst(), "text", ""));
        assertEquals("plain", Json.list(info, "items").get(1));
        // missing keys, nulls and non-maps answer the default, so calls chain
        assertEquals("", Json.str(Json.map(info, "launcher"), "version", ""));
        assertNull(Json.str(info, "none", null));
        assertEquals(-1, Json.num("not a map", "size", -1));
        assertEquals(List.of(), Json.list(null, "items"));
    }

    @Test
    void writesWhatItReads() {
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("name", "Tab\there, quote \" and slash \\ and \u0001");
        value.put("count", 42L);
        value.put("list", new ArrayList<>(Arrays.asList(1L, "two", null, false, Map.of("x", 0.5))));
        value.put("empty", Map.of());
        assertEquals(value, Json.parse(Json.write(value)));
        assertEquals("{\"portal\":\"http://x\",\"refresh\":\"r\"}", Json.of("portal", "http://x", "refresh", "r"));
    }

    @Test
    void refusesCorruptText() {
        for (String bad : List.of("", "{", "{\"a\":}", "{\"a\" 1}", "[1,]", "{} extra", "\"open",
                "\"bad \\q escape\"", "{\"a\":tru}", "nope")) {
            assertThrows(IllegalArgumentException.class, () -> Json.parse(bad), bad);
        }
        assertThrows(IllegalArgumentException.class, () -> Json.obj("[1, 2]"));
    }
}
