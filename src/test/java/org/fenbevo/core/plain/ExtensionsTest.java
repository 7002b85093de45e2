/*
 * Checks topic and workbook extensions: creating one twice returns the first, they hold element
 * trees and resource refs, and elements move between parents. The orphan state of elements and
 * refs follows the topic or extension holding them. The last test checks that ObjectRefManager
 * lists a resource only while an attached ref points at it.
 */
package org.fenbevo.core.plain;

import static org.fenbevo.core.plain.EventsTest.record;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.fenbevo.core.IResourceRef;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.ITopicExtension;
import org.fenbevo.core.ITopicExtensionElement;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.core.IWorkbookExtension;
import org.fenbevo.core.IWorkbookExtensionElement;
import org.fenbevo.core.IWorkbookExtensionManager;
import org.fenbevo.core.event.CoreEvent;
import org.fenbevo.core.util.ObjectRefManager;
import org.junit.jupiter.api.Test;

class ExtensionsTest {

    private final IWorkbook w = new Workbook();

    private final ITopic root = w.getPrimarySheet().getRootTopic();

    @Test
    void topicExtensionHoldsTreeAndRefs() {
        List<CoreEvent> adds = record(root, "extensionAdd");
        ITopicExtension ext = root.createExtension("audio");
        // A second create for the same provider returns the existing extension and fires no second
        // extensionAdd.
        assertSame(ext, root.createExtension("audio"));
        assertSame(ext, root.getExtension("audio"));
        assertEquals(1, adds.size());
        ITopicExtensionElement item = ext.getContent().createChild("item");
        item.setAttribute("k", "v");
        item.setTextContent("text");
        assertSame(item, ext.getContent().getCreatedChild("item"));
        assertEquals("v", ext.getContent().getFirstChild("item").getAttribute("k"));
        assertSame(root, item.getTopic());
        IResourceRef ref = w.createResourceRef("file-entry", "attachments/x.mp3");
        ext.addResourceRef(ref);
        assertEquals(List.of(ref), ext.getResourceRefs());
        // root is attached through the primary sheet, so the ref and element are attached as soon
        // as they join.
        assertFalse(ref.isOrphan() || item.isOrphan());
        root.deleteExtension("audio");
        assertNull(root.getExtension("audio"));
        // Deleting the extension orphans everything it held.
        assertTrue(ref.isOrphan() && item.isOrphan());
    }

    @Test
    void topicElementMovesBetweenParents() {
        ITopicExtensionElement content = root.createExtension("p").getContent();
        ITopicExtensionElement a = content.createChild("a"), b = content.createChild("b"),
                c = content.createChild("c");
        // Starting from a, b, c, the result b, c, a shows that a is taken out before being
        // inserted at index 2.
        content.addChild(a, 2);
        assertEquals(List.of(b, c, a), content.getChildren());
        // Index -1 appends. Moving c under b also takes it out of content.
        b.addChild(c, -1);
        assertSame(b, c.getParent());
        assertEquals(List.of(b, a), content.getChildren());
        // c is no longer content's child, so this call changes nothing.
        content.deleteChild(c);
        assertSame(b, c.getParent());
        content.deleteChildren("b");
        assertEquals(List.of(a), content.getChildren());
        assertNull(b.getParent());
        // Deleting b orphans its subtree, c included, while its sibling a stays attached.
        assertTrue(b.isOrphan() && c.isOrphan());
        assertFalse(a.isOrphan());
    }

    @Test
    void extensionPartsFollowTheirTopic() {
        ITopic t = w.createTopic();
        ITopicExtension ext = t.createExtension("p");
        ITopicExtensionElement e = ext.getContent().createChild("e");
        IResourceRef ref = w.createResourceRef("file-entry", "a");
        ext.addResourceRef(ref);
        // t is in no sheet yet, so parts added to it start orphaned.
        assertTrue(ref.isOrphan() && e.isOrphan());
        root.add(t);
        assertFalse(ref.isOrphan() || e.isOrphan());
        ext.removeResourceRef(ref);
        assertTrue(ref.isOrphan());
        assertTrue(ext.getResourceRefs().isEmpty());
        // A ref made by another workbook is rejected.
        assertThrows(IllegalArgumentException.class,
                () -> ext.addResourceRef(new Workbook().createResourceRef("file-entry", "a")));
    }

    @Test
    void workbookExtensionHoldsTreeAndRefs() {
        // The manager is built directly on the workbook, yet its add event is heard on w below.
        IWorkbookExtensionManager m = new WorkbookExtensionManager((Workbook) w);
        List<CoreEvent> adds = record(w, "workbookExtensionAdd");
        IWorkbookExtension ext = m.createExtension("themes");
        assertSame(ext, m.createExtension("themes"));
        assertEquals(1, adds.size());
        assertEquals(List.of("themes"), m.getProviders());
        IWorkbookExtensionElement theme = ext.getContent().createChild("theme");
        theme.setResourcePath("themes/a.json");
        theme.setTextContent("t");
        assertEquals("themes/a.json", ext.getContent().getFirstChild("theme").getResourcePath());
        IResourceRef ref = w.createResourceRef("file-entry", "themes/a.json");
        ext.addResourceRef(ref);
        // A workbook extension finds a ref by its resource id.
        assertSame(ref, ext.getResourceRef("themes/a.json"));
        assertFalse(ref.isOrphan() || theme.isOrphan());
        m.deleteExtension("themes");
        assertNull(m.getExtension("themes"));
        assertTrue(ref.isOrphan() && theme.isOrphan());
    }

    @Test
    void refsAreCountedWhileHeld() {
        ObjectRefManager refs = w.getAdapter(ObjectRefManager.class);
        ITopicExtension topicExt = root.createExtension("p");
        IWorkbookExtension bookExt = new WorkbookExtensionManager((Workbook) w)
                .createExtension("p");
        // Two refs to one resource id, one from each kind of extension.
        IResourceRef r1 = w.createResourceRef("file-entry", "a");
        IResourceRef r2 = w.createResourceRef("file-entry", "a");
        topicExt.addResourceRef(r1);
        bookExt.addResourceRef(r2);
        topicExt.removeResourceRef(r1);
        // r2 still holds "a" after r1 is removed, and the id appears once however many refs hold
        // it.
        assertEquals(List.of("a"), refs.getRefsFor(w, "file-entry"));
        bookExt.removeResourceRef(r2);
        // Removing the last ref empties the list.
        assertEquals(List.of(), refs.getRefsFor(w, "file-entry"));
    }

}
