/*
 * Tests of the plain topic model, each run against a fresh workbook whose primary sheet and root
 * topic are held in fields. Each test attaches topics under the root and checks what the model
 * reports: child indexes and add events, paths from workbook to topic, numbering inheritance,
 * notes content per format, relationships between topics, and id registration of boundaries and
 * summaries. Event checks use the shared record helper from EventsTest. The list that helper
 * returns fills as events of one type fire from the given source, so calling it after setup leaves
 * the setup events out.
 */
package org.fenbevo.core.plain;

import static org.fenbevo.core.plain.EventsTest.record;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;

import org.fenbevo.core.IBoundary;
import org.fenbevo.core.INotes;
import org.fenbevo.core.INotesContent;
import org.fenbevo.core.INumbering;
import org.fenbevo.core.IPlainNotesContent;
import org.fenbevo.core.IRelationship;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.ISummary;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.ITopicPath;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.core.event.CoreEvent;
import org.junit.jupiter.api.Test;

class TopicTest {

    /**
     * JUnit creates a new test instance for each test method by default, so every test starts from
     * its own empty workbook built by these three fields.
     */
    private final IWorkbook w = new Workbook();

    private final ISheet sheet = w.getPrimarySheet();

    private final ITopic root = sheet.getRootTopic();

    @Test
    void appendReportsItsPosition() {
        root.add(w.createTopic());
        root.add(w.createTopic());
        // Recording starts only after the two earlier adds, so events.get(0) is the add of c.
        List<CoreEvent> events = record(root, "topicAdd");
        ITopic c = w.createTopic();
        // An index of -1 appends: with two children already present, c lands at index 2, and the
        // event carries that resolved position rather than -1.
        root.add(c, -1, "attached");
        assertEquals(2, events.get(0).getIndex());
        assertEquals(2, c.getIndex());
    }

    @Test
    void pathRunsFromWorkbookToTopicWhileAttached() {
        ITopic a = w.createTopic(), b = w.createTopic();
        root.add(a);
        a.add(b);
        ITopicPath p = b.getPath();
        // toList runs from the workbook through the sheet and the root down to the topic itself,
        // while toTopicList keeps only the topic part.
        assertEquals(List.of(w, sheet, root, a, b), p.toList());
        assertEquals(List.of(root, a, b), p.toTopicList());
        assertSame(w, p.getWorkbook());
        assertSame(sheet, p.getSheet());
        assertSame(root, p.getRootTopic());
        assertTrue(p.contains(a));
        assertFalse(a.getPath().contains(b));
        assertTrue(p.isDescendentOf(root));
        // A path is not a descendant of its own last topic, so b's path reports false for b.
        assertFalse(p.isDescendentOf(b));
        // The path p was taken before the removal and now stops at a, with null sheet and root, so
        // it reflects the current tree rather than a copy made at getPath time.
        root.remove(a);
        assertEquals(List.of(a, b), p.toList());
        assertNull(p.getSheet());
        assertNull(p.getRootTopic());
    }

    @Test
    void numberingHasOwnPartsAndInheritsFormat() {
        INumbering n = root.getNumbering();
        n.setFormat("arabic");
        n.setPrefix("<");
        n.setSuffix(">");
        n.setSeparator(".");
        assertEquals(List.of("arabic", "<", ">", "."), List.of(n.getNumberFormat(),
                n.getPrefix(), n.getSuffix(), n.getSeparator()));
        ITopic a = w.createTopic(), b = w.createTopic();
        root.add(a);
        a.add(b);
        // b sets no numbering of its own, so its computed format and separator come from the root
        // two levels up.
        assertEquals("arabic", b.getNumbering().getComputedFormat());
        assertEquals(".", b.getNumbering().getComputedSeparator());
    }

    @Test
    void numberingInheritsOnlyDownAttachedTopics() {
        root.getNumbering().setFormat("arabic");
        root.getNumbering().setSeparator(".");
        ITopic d = w.createTopic(), underD = w.createTopic(), own = w.createTopic();
        // Topics added as "detached", and everything below them, inherit nothing, so their
        // computed values stay null.
        root.add(d, "detached");
        d.add(underD);
        root.add(own);
        // A format set on the topic itself wins over the root's inherited one.
        own.getNumbering().setFormat("roman");
        assertNull(d.getNumbering().getComputedFormat());
        assertNull(d.getNumbering().getComputedSeparator());
        assertNull(underD.getNumbering().getComputedFormat());
        assertEquals("roman", own.getNumbering().getComputedFormat());
        // A topic never attached to any tree has nothing to inherit.
        assertNull(w.createTopic().getNumbering().getComputedFormat());
    }

    @Test
    void notesHoldContentPerFormat() {
        INotes notes = root.getNotes();
        IPlainNotesContent plain = (IPlainNotesContent) w.createNotesContent("plain");
        plain.setTextContent("hello");
        INotesContent html = w.createNotesContent("html");
        List<CoreEvent> events = record(root, "topicNotes");
        notes.setContent("plain", plain);
        notes.setContent("html", html);
        // Setting the same content again fires no event, so four events arrive in all: plain set,
        // html set, plain cleared and html cleared.
        notes.setContent("plain", plain);
        // Only the "plain" format produces content with text access.
        assertFalse(html instanceof IPlainNotesContent);
        assertSame(html, notes.getContent("html"));
        assertEquals("hello", ((IPlainNotesContent) notes.getContent("plain")).getTextContent());
        // Passing null clears a format, and once both formats are cleared the notes report empty.
        notes.setContent("plain", null);
        notes.setContent("html", null);
        assertTrue(notes.isEmpty());
        assertEquals(4, events.size());
        // Event 2 is the clearing of plain, so the old value is the removed content and the new
        // value is null.
        CoreEvent e = events.get(2);
        assertEquals(List.of(root, "plain", plain), List.of(e.getSource(), e.getTarget(),
                e.getOldValue()));
        assertNull(e.getNewValue());
        assertThrows(IllegalArgumentException.class, () -> notes.setContent(null, html));
    }

    @Test
    void contentFollowsItsTopicAndKnowsItsNotes() {
        ITopic t = w.createTopic();
        INotes notes = t.getNotes();
        INotesContent first = w.createNotesContent("plain"), second = w.createNotesContent("plain");
        notes.setContent("plain", first);
        // Content knows its notes and adapts to the owning topic even while that topic is not yet
        // in any tree.
        assertSame(notes, first.getParent());
        assertSame(t, first.getAdapter(ITopic.class));
        // Content counts as orphan while its topic is outside the workbook tree, and attaching t
        // clears that.
        assertTrue(first.isOrphan());
        root.add(t);
        assertFalse(first.isOrphan());
        // Replacing the content of a format detaches the previous content, which becomes orphan
        // again.
        notes.setContent("plain", second);
        assertSame(notes, second.getParent());
        assertNull(first.getParent());
        assertTrue(first.isOrphan());
        assertFalse(second.isOrphan());
        root.remove(t);
        assertTrue(second.isOrphan());
    }

    @Test
    void relationshipJoinsTwoTopicsOnASheet() {
        ITopic a = w.createTopic(), b = w.createTopic();
        root.add(a);
        root.add(b);
        IRelationship r = w.createRelationship(a, b);
        sheet.addRelationship(r);
        // Adding the relationship to the sheet registers it in the workbook by id.
        assertSame(r, w.getElementById(r.getId()));
        assertSame(sheet, r.getOwnedSheet());
        assertEquals(List.of(r), sheet.getRelationships());
        assertSame(a, r.getEnd1());
        assertSame(b, r.getEnd2());
        assertTrue(r.checkAvailable());
        // Control points are kept per index, so asking twice for index 0 yields the same object
        // and index 1 yields another.
        assertSame(r.getControlPoint(0), r.getControlPoint(0));
        assertNotSame(r.getControlPoint(0), r.getControlPoint(1));
        // Removal undoes registration and ownership together.
        sheet.removeRelationship(r);
        assertNull(w.getElementById(r.getId()));
        assertTrue(r.isOrphan());
        assertTrue(sheet.getRelationships().isEmpty());
    }

    @Test
    void relationshipUnavailableAcrossSheetsOrDetached() {
        ITopic a = w.createTopic(), b = w.createTopic();
        root.add(a);
        root.add(b);
        ISheet other = w.createSheet();
        w.addSheet(other);
        // Ends on two different sheets make the relationship unavailable.
        IRelationship r = w.createRelationship(a, other.getRootTopic());
        assertFalse(r.checkAvailable());
        // Pointing end 2 at b by id puts both ends on the same sheet.
        r.setEnd2Id(b.getId());
        assertTrue(r.checkAvailable());
        // Once b leaves the tree, end 2 reads as null and the relationship is unavailable again.
        root.remove(b);
        assertNull(r.getEnd2());
        assertFalse(r.checkAvailable());
        assertFalse(w.createRelationship(a, null).checkAvailable());
    }

    @Test
    void boundariesAndSummariesAreRegisteredWhileOnTopic() {
        IBoundary b = w.createBoundary();
        ISummary s = w.createSummary();
        // Adding to the attached root registers both parts by id, and removing them unregisters
        // them and leaves them orphan.
        root.addBoundary(b);
        root.addSummary(s);
        assertSame(b, w.getElementById(b.getId()));
        assertSame(s, w.getElementById(s.getId()));
        assertEquals(List.of(Set.of(b), Set.of(s)),
                List.of(root.getBoundaries(), root.getSummaries()));
        root.removeBoundary(b);
        root.removeSummary(s);
        assertNull(w.getElementById(b.getId()));
        assertNull(w.getElementById(s.getId()));
        assertTrue(b.isOrphan() && s.isOrphan());
        assertTrue(root.getBoundaries().isEmpty() && root.getSummaries().isEmpty());
    }

}
