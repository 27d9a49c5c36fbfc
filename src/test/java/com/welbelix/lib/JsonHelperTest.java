package com.welbelix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class JsonHelperTest {

    @Test
    public void nestedRoundTripKeepsIntegers() {
        String text = "{\"size\":12,\"name\":\"a\",\"gifs\":[{\"Count\":3,\"ratio\":0.5}],\"more\":{\"ids\":[1,2]}}";
        Map<String, Object> map = JsonHelper.toMap(text);
        Map<?, ?> gif = (Map<?, ?>) ((List<?>) map.get("gifs")).get(0);
        assertEquals(3, Integer.parseInt(gif.get("Count").toString()));
        assertEquals(12, Integer.parseInt(map.get("size").toString()));
        assertEquals(Arrays.asList(1, 2), ((Map<?, ?>) map.get("more")).get("ids"));

        assertEquals(map, JsonHelper.toMap(JsonHelper.toJSON(map).toString()));
        List<String> names = Arrays.asList("x.png", "y.gif");
        assertEquals(names, JsonHelper.toList(JsonHelper.toJSON(names).toString()));
    }

    @Test
    public void badInputGivesEmptyResults() {
        assertTrue(JsonHelper.toMap("<html>").isEmpty());
        assertTrue(JsonHelper.toMap("[1]").isEmpty());
        assertTrue(JsonHelper.toMap(null).isEmpty());
        assertTrue(JsonHelper.toList("{}").isEmpty());
    }
}
