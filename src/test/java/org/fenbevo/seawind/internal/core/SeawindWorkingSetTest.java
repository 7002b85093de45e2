/*
 * Checks the SeawindWorkingSet model of workbooks and sheets. It covers loading from JSON, saving
 * to a storage entry under a progress monitor, add, move, reorder and remove operations with their
 * property-change events, rev handling, and which differences isSameWith counts. The listeners in
 * the event tests record the order of ids after each change, so each expected list traces the
 * order step by step.
 */
package org.fenbevo.seawind.internal.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.fenbevo.core.io.ByteArrayStorage;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SeawindWorkingSetTest {

    /**
     * Workbook w1 has sheets A, B and C, but its sheetOrder names only C and A. Workbook w2 has
     * nothing but an id.
     */
    private static final String JSON_TEXT = "{\"workbooks\":[{\"id\":\"w1\",\"title\":\"Plan\","
            + "\"sheets\":[{\"id\":\"A\",\"rev\":\"1\"},{\"id\":\"B\"},{\"id\":\"C\"}],"
            + "\"sheetOrder\":[\"C\",\"A\"],\"extensions\":{\"rev\":\"e1\"}},{\"id\":\"w2\"}]}";

    private static SeawindWorkingSet load() {
        return new SeawindWorkingSet(new JSONObject(JSON_TEXT));
    }

    @Test
    void workingSetIsSavedAndReloadedWithSheetOrder() throws Exception {
        SeawindWorkingSet set = load();
        ByteArrayStorage storage = new ByteArrayStorage();
        set.setStorage(storage);
        set.setPath("ws.json");

        assertTrue(set.save(new NullProgressMonitor()));

        JSONObject saved = JSON.readObject(storage.getInputSource(), "ws.json");
        // The saved order is C, A, B: the listed ids come first in their given order, and B, which
        // was not listed, is appended.
        assertEquals(List.of("C", "A", "B"), saved.getJSONArray("workbooks")
                .getJSONObject(0).getJSONArray("sheetOrder").toList());
        SeawindWorkingSet loaded = new SeawindWorkingSet(saved);
        assertTrue(loaded.isSameWith(set));
        assertEquals(List.of("C", "A", "B"), loaded.findWorkbook("w1").getSheetOrder());
    }

    @Test
    void saveNeedsStorageAndPathAndStopsWhenCancelled() throws Exception {
        SeawindWorkingSet set = load();
        NullProgressMonitor cancelled = new NullProgressMonitor();
        cancelled.setCanceled(true);

        set.setPath("ws.json");
        // A set with only a path, and then one with only a storage, is not saved: save returns
        // false, and a null monitor is accepted there.
        assertFalse(set.save(null));
        set.setPath(null);
        set.setStorage(new ByteArrayStorage());
        assertFalse(set.save(null));
        set.setPath("ws.json");
        // Over 8 KB of JSON, so the writer already flushes while the object is written.
        for (int i = 0; i < 400; i++) {
            set.addWorkbook(new SeawindWorkbook("workbook-" + i));
        }
        assertTrue(set.toJSON().toString().length() > 8192);
        // A cancelled monitor makes save throw InterruptedException instead of returning false.
        assertThrows(InterruptedException.class, () -> set.save(cancelled));
    }

    @Test
    void workbooksAreAddedMovedRemovedAndFound() {
        SeawindWorkingSet set = new SeawindWorkingSet(new JSONObject());
        List<String> orders = new ArrayList<>();
        set.getPropertySupport().addPropertyChangeListener(Seawind.PROP_WORKBOOKS,
                e -> orders.add(ids(set.getWorkbooks())));
        SeawindWorkbook a = new SeawindWorkbook("a");
        SeawindWorkbook b = new SeawindWorkbook("b");

        set.addWorkbook(a);
        set.addWorkbook(b);
        set.addWorkbook(new SeawindWorkbook("c"));
        // Moving a to index 2 in a, b, c gives b, c, a; the index counts in the list with a taken
        // out, which is b, c.
        set.moveWorkbook(a, 2);
        set.removeWorkbook(b);

        // One entry is recorded per change: three adds, the move, and the removal of b.
        assertEquals(List.of("a", "ab", "abc", "bca", "ca"), orders);
        assertSame(a, set.findWorkbook("a"));
        // The set is kept as each workbook's parent, and it is cleared on removal, as the check on
        // b shows.
        assertSame(set, a.getParent());
        assertNull(set.findWorkbook("b"));
        assertNull(b.getParent());
    }

    private static String ids(List<SeawindWorkbook> workbooks) {
        StringBuilder ids = new StringBuilder();
        workbooks.forEach(w -> ids.append(w.getId()));
        return ids.toString();
    }

    @Test
    void sheetsAreAddedMovedReorderedRemovedAndFound() {
        SeawindWorkbook workbook = new SeawindWorkbook("w");
        List<String> orders = new ArrayList<>();
        workbook.getPropertySupport().addPropertyChangeListener(Seawind.PROP_SHEETS,
                e -> orders.add(String.join("", workbook.getSheetOrder())));
        SeawindSheet a = new SeawindSheet("a");
        SeawindSheet b = new SeawindSheet("b");

        workbook.addSheet(a);
        workbook.addSheet(b);
        workbook.addSheet(new SeawindSheet("c"));
        workbook.moveSheet(a, 2);
        // From b, c, a this gives c, a, b. The known ids c and b come first in the given order,
        // the unknown x is skipped, and a, which is not listed, follows.
        workbook.reorderSheets(List.of("c", "x", "b"));
        workbook.removeSheet(a);

        assertEquals(List.of("a", "ab", "abc", "bca", "cab", "cb"), orders);
        assertSame(b, workbook.findSheet("b"));
        assertSame(workbook, b.getParent());
        assertNull(workbook.findSheet("a"));
        assertNull(a.getParent());
        // Changing the sheets also bumps the workbook's modification time.
        assertTrue(workbook.getModificationTime() > 0);
    }

    @Test
    void revChangesFireEventsAndBumpModificationTime() {
        List<PropertyChangeEvent> events = new ArrayList<>();
        SeawindWorkbook workbook = new SeawindWorkbook("w");
        workbook.getPropertySupport().addPropertyChangeListener(Seawind.PROP_EXTENSIONS_REV,
                events::add);
        SeawindSheet sheet = new SeawindSheet("s");
        sheet.getPropertySupport().addPropertyChangeListener(Seawind.PROP_REV, events::add);

        workbook.setExtensionsRev("e2");
        sheet.setRev("7");

        // Each listener is on its own object, so this is exactly one event per change, in call
        // order.
        assertEquals(2, events.size());
        assertEquals("e2", events.get(0).getNewValue());
        assertEquals("7", events.get(1).getNewValue());
        assertTrue(workbook.getModificationTime() > 0);
        assertTrue(sheet.getModificationTime() > 0);
    }

    @Test
    void revCarriesContentHashOnlyWithPrefix() {
        SeawindSheet sheet = new SeawindSheet("s");
        SeawindWorkbook workbook = new SeawindWorkbook("w");

        // A rev set as a content hash can be read back as that hash.
        sheet.setRevAsContentHash("abc");
        workbook.setExtensionsRevAsContentHash("def");

        assertEquals("abc", sheet.getRevAsContentHash());
        assertEquals("def", workbook.getExtensionsRevAsContentHash());
        sheet.setRev("12");
        // A rev set with setRev is not a content hash, so reading it as one gives null.
        assertNull(sheet.getRevAsContentHash());
    }

    @Test
    void isSameWithComparesIdsTitlesRevsAndOrder() {
        SeawindWorkingSet set = load();
        SeawindWorkingSet timesChanged = new SeawindWorkingSet(set.toJSON());
        // Only a modification time differs here, and the working set's isSameWith ignores it,
        // unlike SeawindFolder's.
        timesChanged.findWorkbook("w1").findSheet("B").setModificationTime(5);
        SeawindWorkingSet revChanged = new SeawindWorkingSet(set.toJSON());
        revChanged.findWorkbook("w1").findSheet("B").setRev("2");
        SeawindWorkingSet extensionsChanged = new SeawindWorkingSet(set.toJSON());
        extensionsChanged.findWorkbook("w1").setExtensionsRev("e2");
        SeawindWorkingSet reordered = new SeawindWorkingSet(set.toJSON());
        // From C, A, B this gives A, C, B: only the order of the sheets changes.
        reordered.findWorkbook("w1").reorderSheets(List.of("A"));
        SeawindWorkingSet shorter = new SeawindWorkingSet(set.toJSON());
        shorter.removeWorkbook(shorter.findWorkbook("w2"));

        assertTrue(set.isSameWith(timesChanged));
        assertFalse(set.isSameWith(revChanged));
        assertFalse(set.isSameWith(extensionsChanged));
        assertFalse(set.isSameWith(reordered));
        assertFalse(set.isSameWith(shorter));
    }

}
