package com.esri.arcgis.discovery.json;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringWriter;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class JsonTest {

    private static final String DOC = "{\"s\":\"a\\\"b\\\\c\\n\",\"i\":42,\"l\":12345678901,\"d\":1.5,"
            + "\"t\":true,\"n\":null,\"a\":[1,\"x\",{\"k\":[]}],\"o\":{\"e\":{}}}";

    @Test
    void nestedDocumentRoundTrips() {
        JSONObject json = new JSONObject(" \n" + DOC.replace(",", " ,\t") + " ");
        assertEquals(DOC, json.toString());
        assertEquals(DOC, new JSONObject(json.toString()).toString());
        assertEquals("a\"b\\c\n", json.getString("s"));
        assertEquals(42, json.getInt("i"));
        assertEquals(12345678901L, json.getLong("l"));
        assertTrue(json.getBoolean("t"));
        assertEquals(0, json.getJSONArray("a").getJSONObject(2).getJSONArray("k").length());
        assertEquals(0, json.getJSONObject("o").getJSONObject("e").length());
        assertEquals("\u00e9/", new JSONObject("{\"u\":\"\\u00e9\\/\"}").getString("u"));
    }

    @Test
    void gettersRefuseMissingKeysAndWrongTypes() {
        JSONObject json = new JSONObject(DOC).put("num", "12").put("flag", "TRUE");
        assertEquals(12, json.getInt("num"));
        assertTrue(json.getBoolean("flag"));
        assertEquals("", json.optString("missing"));
        assertEquals(7, json.getJSONArray("a").optInt(1, 7));
        List<Executable> bad = List.of(() -> json.get("missing"), () -> json.getInt("missing"),
                () -> json.getInt("s"), () -> json.getBoolean("i"), () -> json.getJSONObject("a"),
                () -> json.getJSONArray("o"), () -> json.getJSONArray("a").get(3),
                () -> json.getJSONArray("a").getJSONObject(1), () -> json.put(null, 1));
        bad.forEach(call -> assertThrows(JSONException.class, call));
    }

    @Test
    void malformedTextIsRefused() {
        for (String text : new String[] {null, "", "[1]", "{", "{\"a\":}", "{\"a\":1,}", "{\"a\" 1}",
                "{a:1}", "{\"a\":01}", "{\"a\":tru}", "{\"a\":\"\\x\"}", "{\"a\":\"\u0001\"}",
                "{\"a\":[1 2]}", "{\"a\":1} x"}) {
            assertThrows(JSONException.class, () -> new JSONObject(text), String.valueOf(text));
        }
    }

    @Test
    void valuesAreWrittenAsJson() {
        JSONObject json = new JSONObject().put("gone", 1).put("gone", null).put("whole", 2.0)
                .put("map", Map.of("k", List.of(1))).put("tag", "</b>");
        assertEquals("{\"whole\":2,\"map\":{\"k\":[1]},\"tag\":\"<\\/b>\"}", json.toString());
        JSONObject nan = new JSONObject().put("x", Double.NaN);
        assertThrows(JSONException.class, nan::toString);
    }

    @Test
    void prettyPrintingIndentsEachLevel() {
        JSONObject json = new JSONObject("{\"a\":1,\"b\":[true,{\"c\":null}],\"e\":{}}");
        String pretty = "{\n  \"a\": 1,\n  \"b\": [\n    true,\n    {\n      \"c\": null\n    }\n  ],\n"
                + "  \"e\": {}\n}";
        assertEquals(pretty, json.toString(2));
        assertEquals(json.toString(), new JSONObject(pretty).toString());
    }

    @Test
    void writerEnforcesCallOrder() {
        JSONWriter writer = new JSONWriter(new StringWriter());
        writer.object().key("a").value(1L).key("b").array().value("x").object().endObject().endArray()
                .endObject();
        assertThrows(JSONException.class, writer::object);
        assertThrows(JSONException.class, () -> new JSONWriter(new StringWriter()).key("a"));
        assertThrows(JSONException.class, () -> new JSONWriter(new StringWriter()).value(1L));
        assertThrows(JSONException.class, () -> new JSONWriter(new StringWriter()).object().value(1L));
        assertThrows(JSONException.class, () -> new JSONWriter(new StringWriter()).object().array());
        assertThrows(JSONException.class, () -> new JSONWriter(new StringWriter()).object().key(null));
        assertThrows(JSONException.class, () -> new JSONWriter(new StringWriter()).object().endArray());
        assertThrows(JSONException.class, () -> new JSONWriter(new StringWriter()).array().endObject());
        assertThrows(JSONException.class, () -> new JSONWriter(new StringWriter()).array().key("a"));
        JSONWriter deep = new JSONWriter(new StringWriter());
        for (int i = 0; i < 20; i++) {
            deep.array();
        }
        assertThrows(JSONException.class, deep::array);
    }
}
