/*
 * Tests the JSON helper: writing an object to a storage entry and reading it back, reading with an
 * empty fallback, searching and removing array items by equality, and merging objects with extend.
 */
package org.fenbevo.seawind.internal.core;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.fenbevo.core.io.ByteArrayStorage;
import org.fenbevo.core.io.IInputSource;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class JSONTest {

    @Test
    void entryIsWrittenAndReadBack() throws IOException {
        ByteArrayStorage storage = new ByteArrayStorage();
        JSONObject object = new JSONObject().put("title", "Grüße").put("n", 3);

        JSON.writeObject(object, storage.getOutputTarget(), "dir/a.json");

        IInputSource source = storage.getInputSource();
        assertTrue(object.similar(JSON.readObject(source, "dir/a.json")));
        // The entry holds the non-ASCII text literally as UTF-8, so "Grüße" appears in the raw
        // bytes rather than as escapes.
        assertTrue(new String(source.getEntryStream("dir/a.json").readAllBytes(), UTF_8)
                .contains("Grüße"));
    }

    @Test
    void readOrCreateGivesTheEntryOrAnEmptyObject() throws IOException {
        ByteArrayStorage storage = new ByteArrayStorage();
        JSON.writeObject(new JSONObject().put("a", 1), storage.getOutputTarget(), "a.json");

        assertEquals(1, JSON.readOrCreateObject(storage.getInputSource(), "a.json").getInt("a"));
        // A missing entry yields an empty object rather than an error.
        assertTrue(JSON.readOrCreateObject(storage.getInputSource(), "b.json").isEmpty());
    }

    @Test
    void arrayHelpersMatchByEquality() {
        JSONArray array = new JSONArray().put("a").put(1).put("a").put("a").put("b");

        assertEquals(1, JSON.indexOf(array, 1));
        assertEquals(-1, JSON.indexOf(array, "z"));
        assertTrue(JSON.contains(array, "b"));
        assertFalse(JSON.contains(array, "z"));
        // removeFirst drops only the "a" at index 0. removeAll then drops the remaining two, and
        // both return false once nothing matches.
        assertTrue(JSON.removeFirst(array, "a"));
        assertEquals(List.of(1, "a", "a", "b"), array.toList());
        assertTrue(JSON.removeAll(array, "a"));
        assertEquals(List.of(1, "b"), array.toList());
        assertFalse(JSON.removeAll(array, "a"));
        assertFalse(JSON.removeFirst(array, "a"));
    }

    @Test
    void extendCopiesKeysWithLaterOnesWinning() {
        JSONObject target = new JSONObject().put("a", 1).put("b", 1);

        // Sources are copied into target in argument order, so b goes from 1 to 2 and c from 2 to
        // 3, and the target itself is returned.
        JSONObject result = JSON.extend(target, new JSONObject().put("b", 2).put("c", 2),
                new JSONObject().put("c", 3));

        assertSame(target, result);
        assertTrue(new JSONObject("{\"a\":1,\"b\":2,\"c\":3}").similar(target));
    }

}
