/*
 * Tests ObjectRegistry, which maps ids to IIdentifiable objects and tells listeners of each
 * registration and unregistration, and the IteratorProxy wrapper.
 */
package org.fenbevo.core.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.fenbevo.core.IIdentifiable;
import org.junit.jupiter.api.Test;

class ObjectRegistryTest {

    /**
     * The component named getId makes the record's accessor implement IIdentifiable's getId.
     */
    record Item(String getId, String name) implements IIdentifiable {
    }

    private final ObjectRegistry registry = new ObjectRegistry();

    private final List<String> log = new ArrayList<>();

    private final IObjectRegistryListener listener = new IObjectRegistryListener() {
        public void objectRegistered(String id, IIdentifiable object) {
            log.add("+" + id + ((Item) object).name());
        }

        public void objectUnregistered(String id, IIdentifiable object) {
            log.add("-" + id + ((Item) object).name());
        }
    };

    @Test
    void registryMapsIdsAndTellsListeners() {
        registry.addObjectRegistryListener(listener);
        Item a = new Item("1", "a"), b = new Item("1", "b"), c = new Item("2", "c");
        registry.register(a);
        assertSame(a, registry.get("1"));
        // Registering b under the taken id "1" replaces a, and listeners are told -1a and then
        // +1b.
        registry.register(b);
        registry.register(c);
        assertTrue(registry.unregister(c));
        assertSame(b, registry.get("1", Item.class));
        // The "-1b" in the log comes from this call, which empties id "1" while returning false.
        assertFalse(registry.unregister(a));
        assertNull(registry.get("1"));
        registry.removeObjectRegistryListener(listener);
        // The lambda's id is "3", and asking for it as an Item gives null because the type does
        // not match. Nothing is logged, since the listener was removed.
        registry.register(() -> "3");
        assertNull(registry.get("3", Item.class));
        assertEquals(List.of("+1a", "-1a", "+1b", "+2c", "-2c", "-1b"), log);
    }

    @Test
    void iteratorProxyWrapsOrIsEmpty() {
        // A null iterator acts as an empty one whose next returns null rather than throwing.
        IteratorProxy<Object> empty = new IteratorProxy<>(null);
        assertFalse(empty.hasNext());
        assertNull(empty.next());
        List<String> list = new ArrayList<>(List.of("x", "y"));
        Iterator<Object> it = new IteratorProxy<>(list.iterator());
        assertEquals("x", it.next());
        // remove passes through to the wrapped list.
        it.remove();
        assertEquals(List.of("y"), list);
        assertTrue(it.hasNext());
    }

}
