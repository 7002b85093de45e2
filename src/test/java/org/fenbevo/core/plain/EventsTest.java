/*
 * Checks how the plain workbook dispatches core events: each object's listeners hear changes to
 * that object, events carry the change, once listeners fire a single time, unregistered listeners
 * hear nothing, and meta values fire only on real changes. The static record helper is also used
 * by ExtensionsTest.
 */
package org.fenbevo.core.plain;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.fenbevo.core.IMeta;
import org.fenbevo.core.IRelationship;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.core.event.CoreEvent;
import org.fenbevo.core.event.ICoreEventRegistration;
import org.fenbevo.core.event.ICoreEventSource;
import org.fenbevo.core.event.ICoreEventSource2;
import org.junit.jupiter.api.Test;

class EventsTest {

    private final IWorkbook w = new Workbook();

    private final ITopic root = w.getPrimarySheet().getRootTopic();

    /** The events of one type from one source, as they arrive. */
    static List<CoreEvent> record(Object source, String type) {
        // Listeners append to this list, so events come back in the order they fired.
        List<CoreEvent> events = new ArrayList<>();
        ((ICoreEventSource) source).registerCoreEventListener(type, events::add);
        return events;
    }

    @Test
    void listenersHearTheirSources() {
        ITopic t = w.createTopic();
        IRelationship r = w.createRelationship();
        Object[] sources = { w, t, r, w.getMeta(), t.getNumbering() };
        // Each type pairs with the source at the same index, and the changes below run in that
        // order. Matching sources therefore show that each event came from the object that
        // changed.
        String[] types = { "sheetAdd", "titleText", "titleText", "metadata", "numberingPrefix" };
        List<CoreEvent> events = new ArrayList<>();
        for (int i = 0; i < sources.length; i++)
            ((ICoreEventSource) sources[i]).registerCoreEventListener(types[i], events::add);
        w.addSheet(w.createSheet());
        t.setTitleText("t");
        r.setTitleText("r");
        w.getMeta().setValue("k", "v");
        t.getNumbering().setPrefix("p");
        assertEquals(List.of(sources), events.stream().map(CoreEvent::getSource).toList());
    }

    @Test
    void eventsCarryTheirChange() {
        ITopic x = w.createTopic(), y = w.createTopic();
        List<CoreEvent> adds = record(root, "topicAdd"), removes = record(root, "topicRemove");
        List<CoreEvent> titles = record(x, "titleText");
        root.add(x);
        root.add(y, 0, "detached");
        root.remove(x);
        x.setTitleText("a");
        x.setTitleText("a");
        x.setTitleText("b");
        y.setTitleText("c");
        // The second add is y's because x was added first. The second title event is the change
        // from "a" to "b".
        CoreEvent add = adds.get(1), remove = removes.get(0), title = titles.get(1);
        assertEquals(List.of(root, "topicAdd", y, 0, "detached"), List.of(add.getSource(),
                add.getType(), add.getTarget(), add.getIndex(), add.getData()));
        // x was the only child of type "attached", since y went to "detached", so x is removed
        // from index 0.
        assertEquals(List.of(x, 0, "attached"),
                List.of(remove.getTarget(), remove.getIndex(), remove.getData()));
        // Setting "a" twice fired once, and y's title change reaches only y's listeners, so x's
        // list holds two events.
        assertEquals(2, titles.size());
        // A property change has no target and index -1; it carries the old and new values instead.
        assertEquals(Arrays.asList(x, null, -1, "a", "b"), Arrays.asList(title.getSource(),
                title.getTarget(), title.getIndex(), title.getOldValue(), title.getNewValue()));
    }

    @Test
    void onceListenerFiresOnce() {
        ICoreEventSource2 source = (ICoreEventSource2) w;
        List<CoreEvent> events = new ArrayList<>();
        source.registerOnceCoreEventListener("sheetAdd", events::add);
        assertTrue(source.hasOnceListeners("sheetAdd"));
        assertFalse(source.hasOnceListeners("sheetRemove"));
        w.addSheet(w.createSheet());
        w.addSheet(w.createSheet());
        // The second addSheet fires after the once listener has already been removed.
        assertEquals(1, events.size());
        assertFalse(source.hasOnceListeners("sheetAdd"));
    }

    @Test
    void unregisteredListenersHearNothing() {
        List<CoreEvent> events = new ArrayList<>();
        ICoreEventRegistration plain = ((ICoreEventSource) root)
                .registerCoreEventListener("titleText", events::add);
        ICoreEventRegistration once = ((ICoreEventSource2) w)
                .registerOnceCoreEventListener("sheetAdd", events::add);
        plain.unregister();
        once.unregister();
        // Unregistering a once listener before it fires also clears hasOnceListeners.
        assertFalse(((ICoreEventSource2) w).hasOnceListeners("sheetAdd"));
        root.setTitleText("x");
        w.addSheet(w.createSheet());
        assertTrue(events.isEmpty());
    }

    @Test
    void metaValuesFireMetadataOnChange() {
        IMeta meta = w.getMeta();
        List<CoreEvent> events = record(meta, "metadata");
        meta.setValue("author/name", "ann");
        meta.setValue("author/name", "ann");
        assertEquals("ann", meta.getValue("author/name"));
        assertEquals(Set.of("author/name"), meta.getKeyPaths());
        meta.setValue("author/name", null);
        assertTrue(meta.getKeyPaths().isEmpty());
        // The repeated set fired nothing, so the two events are the set to "ann" and the removal.
        assertEquals(2, events.size());
        CoreEvent e = events.get(1);
        assertEquals(Arrays.asList(meta, "author/name", "ann", null), Arrays.asList(e.getSource(),
                e.getTarget(), e.getOldValue(), e.getNewValue()));
        // A null value removes a key, but a null key path is rejected.
        assertThrows(IllegalArgumentException.class, () -> meta.setValue(null, "v"));
    }

}
