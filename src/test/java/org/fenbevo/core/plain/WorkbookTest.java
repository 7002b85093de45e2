/*
 * Tests of the plain Workbook as a whole: building a topic tree, an id registry that follows
 * attach and detach, rejection of parts made by another workbook, sheet order and its events, and
 * cloning topics within and across workbooks. Also covered are file entries and markers kept in
 * the manifest, revision numbering and ordering, and modification info. The helpers richTopic and
 * describe work as a pair. richTopic fills in every value the clone test compares, and describe
 * renders those values without ids, so an original and its clone give equal strings. Events are
 * captured with EventsTest.record or by listeners registered on the Workbook itself.
 */
package org.fenbevo.core.plain;

import static org.fenbevo.core.plain.EventsTest.record;
import static org.junit.jupiter.api.Assertions.*;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.fenbevo.core.IBoundary;
import org.fenbevo.core.ICloneData;
import org.fenbevo.core.IFileEntry;
import org.fenbevo.core.INotesContent;
import org.fenbevo.core.INumbering;
import org.fenbevo.core.IPlainNotesContent;
import org.fenbevo.core.IRelationship;
import org.fenbevo.core.IResourceRef;
import org.fenbevo.core.IRevision;
import org.fenbevo.core.IRevisionManager;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.ITopicExtension;
import org.fenbevo.core.ITopicExtensionElement;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.core.event.CoreEvent;
import org.fenbevo.core.io.IStorage;
import org.fenbevo.core.marker.IMarker;
import org.fenbevo.core.marker.IMarkerRef;
import org.fenbevo.core.util.Point;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class WorkbookTest {

    /**
     * Three fixed bytes that are written to an entry and read back to check the round trip.
     */
    private static final byte[] BYTES = { 1, 2, 3 };

    private final IWorkbook w = new Workbook();

    private final ITopic root = w.getPrimarySheet().getRootTopic();

    @Test
    void buildsMap() {
        ITopic a = w.createTopic(), b = w.createTopic(), d = w.createTopic();
        root.add(a);
        a.add(b);
        // A detached child is listed apart from the attached ones, yet it is still registered by
        // id.
        root.add(d, "detached");
        b.setTitleText("B");
        b.setLabels(List.of("x", "y"));
        b.setHyperlink("https://example.org");
        b.setPosition(3, 4);
        b.setFolded(true);
        b.setStructureClass("logic.right");
        b.setTitleWidth(120);
        b.setStyleId("s1");
        assertEquals(1, w.getSheets().size());
        assertTrue(root.isRoot());
        assertEquals(List.of(a), root.getChildren("attached"));
        assertEquals(List.of(d), root.getChildren("detached"));
        assertSame(b, w.findTopic(b.getId()));
        assertSame(d, w.getElementById(d.getId()));
        // Labels come back as a set and the position as a Point, so the expected list uses those
        // types.
        assertEquals(List.of("B", Set.of("x", "y"), "https://example.org", new Point(3, 4), true,
                "logic.right", 120, "s1"), List.of(b.getTitleText(), b.getLabels(),
                        b.getHyperlink(), b.getPosition(), b.isFolded(), b.getStructureClass(),
                        b.getTitleWidth(), b.getStyleId()));
        // Removing a unregisters its whole subtree, including the grandchild b.
        root.remove(a);
        assertNull(w.findTopic(a.getId()));
        assertNull(w.findTopic(b.getId()));
    }

    @Test
    void subtreeRegistersWhenAttachedAndUnregistersWhenDetached() {
        ITopic a = w.createTopic(), b = w.createTopic();
        IBoundary boundary = w.createBoundary();
        // a is not yet in the workbook tree, so neither b nor the boundary below it is registered.
        a.add(b, "detached");
        b.addBoundary(boundary);
        assertNull(w.findTopic(b.getId()));
        assertNull(w.getElementById(boundary.getId()));
        root.add(a);
        assertSame(b, w.findTopic(b.getId()));
        assertSame(boundary, w.getElementById(boundary.getId()));
        // findTopic resolves only topics, so a boundary's id gives null there even while it is
        // registered.
        assertNull(w.findTopic(boundary.getId()));
        root.remove(a);
        assertNull(w.findTopic(b.getId()));
        assertNull(w.getElementById(boundary.getId()));
        assertTrue(b.isOrphan() && boundary.isOrphan());
    }

    @Test
    void partsOfAnotherWorkbookAreRejected() {
        IWorkbook o = new Workbook();
        // Each part is created by the other workbook o, and adding any of them to w's tree or
        // sheet list throws IllegalArgumentException.
        for (Executable e : List.<Executable> of(() -> root.add(o.createTopic()),
                () -> root.addBoundary(o.createBoundary()),
                () -> root.addSummary(o.createSummary()),
                () -> w.getPrimarySheet().addRelationship(o.createRelationship()),
                () -> w.addSheet(o.createSheet())))
            assertThrows(IllegalArgumentException.class, e);
    }

    @Test
    void sheetsAreAddedMovedAndRemoved() {
        ISheet s0 = w.getPrimarySheet(), s1 = w.createSheet(), s2 = w.createSheet();
        List<CoreEvent> events = new ArrayList<>();
        // Listeners for all three types feed one list, so the order across event types is kept.
        for (String type : List.of("sheetAdd", "sheetMove", "sheetRemove"))
            ((Workbook) w).registerCoreEventListener(type, events::add);
        w.addSheet(s1);
        // With an index the sheet is inserted there, and without one it is appended, giving s2,
        // s0, s1.
        w.addSheet(s2, 0);
        assertEquals(List.of(s2, s0, s1), w.getSheets());
        // Moving index 0 to 2 takes s2 from the front to the end: s2, s0, s1 becomes s0, s1, s2.
        w.moveSheet(0, 2);
        assertEquals(List.of(s0, s1, s2), w.getSheets());
        w.removeSheet(s0);
        assertEquals(List.of(s1, s2), w.getSheets());
        // s1 was appended at index 1 and s2 inserted at 0. The move event reports its source index
        // 0 with s2 as target, and s0 was removed from index 0.
        assertEquals(List.of("sheetAdd1", "sheetAdd0", "sheetMove0", "sheetRemove0"),
                events.stream().map(e -> e.getType() + e.getIndex()).toList());
        assertEquals(List.of(s1, s2, s2, s0),
                events.stream().map(CoreEvent::getTarget).toList());
        assertSame(w, events.get(0).getSource());
    }

    @Test
    void sheetRegistersItsTreeAndRelationshipsWhileAdded() {
        ISheet s = w.createSheet();
        ITopic r = s.getRootTopic();
        IRelationship rel = w.createRelationship(r, r);
        s.addRelationship(rel);
        // A relationship on a sheet that is not yet in the workbook stays unregistered.
        assertNull(w.getElementById(rel.getId()));
        // Adding the sheet registers the sheet, its topic tree and its relationships, and removing
        // it undoes all three.
        w.addSheet(s);
        assertSame(s, w.getElementById(s.getId()));
        assertSame(r, w.findTopic(r.getId()));
        assertSame(rel, w.getElementById(rel.getId()));
        w.removeSheet(s);
        assertNull(w.getElementById(s.getId()));
        assertNull(w.findTopic(r.getId()));
        assertNull(w.getElementById(rel.getId()));
        assertTrue(rel.isOrphan());
    }

    @Test
    void outOfRangeMoveAndUnknownRemoveFireNothing() {
        ISheet s0 = w.getPrimarySheet(), s1 = w.createSheet();
        w.addSheet(s1);
        List<CoreEvent> events = record(w, "sheetMove");
        events.addAll(record(w, "sheetRemove"));
        // With two sheets, index 2 is out of range and so is -1. Removing a sheet that was never
        // added also does nothing, so order and events stay unchanged.
        w.moveSheet(0, 2);
        w.moveSheet(1, -1);
        w.removeSheet(w.createSheet());
        assertEquals(List.of(s0, s1), w.getSheets());
        assertTrue(events.isEmpty());
    }

    @Test
    void cloneCopiesSubtreeAndPartsWithNewIds() {
        ITopic t = richTopic(w);
        // A clone in the same workbook keeps every value but gets new ids for the topic and for
        // its child.
        ITopic copy = w.cloneTopic(t);
        assertEquals(describe(t), describe(copy));
        assertNotEquals(t.getId(), copy.getId());
        assertNotEquals(t.getAllChildren().get(0).getId(), copy.getAllChildren().get(0).getId());
        IWorkbook other = new Workbook();
        // clone maps each source to its copy in the target workbook, and an element that is not a
        // topic gets no copy.
        ICloneData data = other.clone(List.of(t, "not a topic"));
        assertSame(other, ((ITopic) data.get(t)).getOwnedWorkbook());
        assertEquals(describe(t), describe((ITopic) data.get(t)));
        assertNull(data.get("not a topic"));
    }

    /**
     * Builds a detached topic with a detached child and sets every value describe reads. describe
     * relies on this exact extension shape: child e with attribute k, a grandchild f with text,
     * and at least one resource ref.
     */
    private static ITopic richTopic(IWorkbook w) {
        ITopic t = w.createTopic(), child = w.createTopic();
        t.add(child, "detached");
        child.setTitleText("C");
        t.setTitleText("T");
        t.setLabels(List.of("l"));
        t.addMarker("m1");
        t.setHyperlink("h");
        t.setPosition(1, 2);
        t.setFolded(true);
        t.setStructureClass("sc");
        t.setStyleId("st");
        t.setTitleWidth(50);
        IPlainNotesContent plain = (IPlainNotesContent) w.createNotesContent("plain");
        plain.setTextContent("n");
        t.getNotes().setContent("plain", plain);
        t.getNotes().setContent("html", w.createNotesContent("html"));
        t.getNumbering().setFormat("f");
        t.getNumbering().setPrefix("(");
        t.getNumbering().setSeparator(".");
        t.getNumbering().setPrependsParentNumbers(false);
        ITopicExtension ext = t.createExtension("p");
        ITopicExtensionElement e = ext.getContent().createChild("e");
        e.setAttribute("k", "v");
        e.createChild("f").setTextContent("text");
        ext.addResourceRef(w.createResourceRef("file-entry", "r"));
        t.addBoundary(w.createBoundary());
        t.addSummary(w.createSummary());
        return t;
    }

    /** Every value a topic holds, without ids. */
    private static String describe(ITopic t) {
        // Recurses into all children so the whole subtree is compared. Marker refs are reduced to
        // their ids, and html notes only to whether they are absent.
        INumbering n = t.getNumbering();
        INotesContent plain = t.getNotes().getContent("plain");
        // Arrays.asList is used because List.of rejects null elements, and values such as the
        // hyperlink or the plain text may be null.
        List<Object> parts = new ArrayList<>(Arrays.asList(t.getTitleText(), t.getType(),
                t.getLabels(), t.getHyperlink(), t.getPosition(), t.isFolded(),
                t.getStructureClass(), t.getStyleId(), t.getTitleWidth(),
                t.getBoundaries().size(), t.getSummaries().size(), n.getNumberFormat(),
                n.getPrefix(), n.getSeparator(), n.prependsParentNumbers(),
                t.getMarkerRefs().stream().map(IMarkerRef::getMarkerId).toList(),
                plain == null ? null : ((IPlainNotesContent) plain).getTextContent(),
                t.getNotes().getContent("html") == null));
        for (ITopicExtension ext : t.getExtensions()) {
            ITopicExtensionElement e = ext.getContent().getFirstChild("e");
            parts.add(List.of(ext.getProviderName(), e.getAttribute("k"),
                    e.getFirstChild("f").getTextContent(), ext.getResourceRefs().get(0).getType(),
                    ext.getResourceRefs().get(0).getResourceId()));
        }
        for (ITopic child : t.getAllChildren())
            parts.add(describe(child));
        return parts.toString();
    }

    @Test
    void fileEntryRefGivesManifestEntry() throws IOException {
        String path = "attachments/a.txt";
        IResourceRef ref = w.createResourceRef("file-entry", path);
        // A ref made before its file exists resolves to null.
        assertNull(ref.getResource());
        try (OutputStream out = w.getManifest().createFileEntry(path).openOutputStream()) {
            out.write(BYTES);
        }
        // The manifest entry lands in the workbook's storage under the same path.
        assertTrue(w.getAdapter(IStorage.class).getInputSource().hasEntry(path));
        assertArrayEquals(BYTES, ((IFileEntry) ref.getResource()).openInputStream().readAllBytes());
        // Only the "file-entry" type resolves against the manifest.
        assertNull(w.createResourceRef("other", path).getResource());
    }

    @Test
    void markerBytesLiveInManifest() throws IOException {
        IMarker m = w.getMarkerSheet().createMarker("flags/red.png");
        // Creating a marker on the marker sheet registers it by id.
        assertSame(m, w.getElementById(m.getId()));
        List<CoreEvent> events = record(root, "markerRefAdd");
        root.addMarker(m.getId());
        // Adding the same marker twice fires only one event.
        root.addMarker(m.getId());
        assertTrue(root.hasMarker(m.getId()));
        assertEquals(List.of(m.getId()), events.stream().map(CoreEvent::getTarget).toList());
        root.removeMarker(m.getId());
        assertFalse(root.hasMarker(m.getId()));
        // A marker's resource is stored in the manifest under "markers/" plus its path, so
        // "flags/red.png" becomes "markers/flags/red.png".
        try (OutputStream out = m.getResource().openOutputStream()) {
            out.write(BYTES);
        }
        assertArrayEquals(BYTES, w.getManifest().getFileEntry("markers/flags/red.png")
                .openInputStream().readAllBytes());
        assertArrayEquals(BYTES, m.getResource().openInputStream().readAllBytes());
    }

    @Test
    void unwrittenMarkerIsNotFound() {
        IMarker m = w.getMarkerSheet().createMarker("a.png");
        // Reading a marker whose bytes were never written throws FileNotFoundException, and the
        // message names the marker path.
        IOException e = assertThrows(FileNotFoundException.class,
                () -> m.getResource().openInputStream());
        assertEquals("marker resource is not found: a.png", e.getMessage());
    }

    @Test
    void revisionsAreNumberedInOrder() {
        IRevisionManager m = w.getRevisionRepository().getRevisionManager("sheet-1", "xml");
        // Managers are kept per resource id and content type, so the same pair returns the same
        // manager.
        assertSame(m, w.getRevisionRepository().getRevisionManager("sheet-1", "xml"));
        // Numbers start at 1 and rise in the order of adding, and timestamps do not decrease.
        IRevision r1 = m.addRevision(null), r2 = m.addRevision(null);
        assertEquals(List.of(r1, r2), m.getRevisions());
        assertEquals(List.of(1, 2, "sheet-1", "xml", false), List.of(r1.getRevisionNumber(),
                r2.getRevisionNumber(), r2.getResourceId(), r2.getContentType(), r2.isOrphan()));
        assertTrue(r1.getTimestamp() <= r2.getTimestamp());
    }

    @Test
    void revisionsOrderByNumberThenTime() {
        RevisionManager m = (RevisionManager) w.getRevisionRepository().getRevisionManager("r",
                "t");
        // Thirty days in milliseconds is 2,592,000,000, more than an int holds, so the 30L literal
        // keeps the product in long.
        long month = 30L * 24 * 60 * 60 * 1000;
        // early and late share revision number 1 and differ only in time. second has number 2 and
        // time 0, yet sorts last because the number is compared first.
        Revision early = new Revision((Workbook) w, m, 1, 0, null);
        Revision late = new Revision((Workbook) w, m, 1, month, null);
        Revision second = new Revision((Workbook) w, m, 2, 0, null);
        List<IRevision> list = new ArrayList<>(List.of(second, late, early));
        Collections.sort(list);
        assertEquals(List.of(early, late, second), list);
        assertTrue(late.compareTo(early) > 0);
    }

    @Test
    void modificationInfoFiresModifyTime() {
        List<CoreEvent> events = record(w, "modifyTime");
        // A second call with the same time changes nothing: the author stays "ann" and no further
        // event fires. The single event runs from the initial 0 to 1000.
        w.setModificationInfo(1000L, "ann");
        w.setModificationInfo(1000L, "bob");
        assertEquals(1000L, w.getModifiedTime());
        assertEquals("ann", w.getModifiedBy());
        assertEquals(1, events.size());
        assertEquals(List.of(0L, 1000L),
                List.of(events.get(0).getOldValue(), events.get(0).getNewValue()));
    }

}
