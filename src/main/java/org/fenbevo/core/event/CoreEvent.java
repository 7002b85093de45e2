/*
 * Carries one change notification. Every field except data is fixed at construction, and the two
 * public constructors pick between an indexed change, with no values, and a value change at index
 * -1. Both public constructors delegate to the private one.
 */
package org.fenbevo.core.event;

/**
 * A change of a core object: its type, the source that changed, and what changed in it.
 */
public class CoreEvent {

    /**
     * The source is also the key CoreEventSupport uses to find listeners.
     */
    private final ICoreEventSource source;

    /**
     * The type selects which registered listeners receive the event.
     */
    private final String type;

    private final Object target;

    private final int index;

    private final Object oldValue;

    private final Object newValue;

    /**
     * The only mutable field. It starts null and is changed through setData after construction, so
     * a listener can attach data for later listeners.
     */
    private Object data;

    /**
     * Both oldValue and newValue stay null for this indexed form.
     */
    public CoreEvent(ICoreEventSource source, String type, Object target, int index) {
        this(source, type, target, index, null, null);
    }

    /**
     * The index of a value change is -1.
     */
    public CoreEvent(ICoreEventSource source, String type, Object target, Object oldValue,
            Object newValue) {
        // The -1 marks the event as having no index, as dispatchTargetChange also uses it.
        this(source, type, target, -1, oldValue, newValue);
    }

    private CoreEvent(ICoreEventSource source, String type, Object target, int index,
            Object oldValue, Object newValue) {
        this.source = source;
        this.type = type;
        this.target = target;
        this.index = index;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public ICoreEventSource getSource() {
        return source;
    }

    public String getType() {
        return type;
    }

    public Object getTarget() {
        return target;
    }

    public int getIndex() {
        return index;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

}
