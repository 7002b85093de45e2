package org.fenbevo.core.net;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of name/value pairs, such as request headers, query parameters or the parts of
 * a multipart body. A name may appear more than once, and values may be null.
 */
public class FieldSet {

    private final List<String> names = new ArrayList<>();

    private final List<Object> values = new ArrayList<>();

    /**
     * Appends a pair at the end.
     *
     * @return this field set, so calls can be chained
     */
    public FieldSet add(String name, Object value) {
        names.add(name);
        values.add(value);
        return this;
    }

    /**
     * Appends all pairs of the other set, in its order.
     *
     * @return this field set, so calls can be chained
     */
    public FieldSet addAll(FieldSet fields) {
        names.addAll(fields.names);
        values.addAll(fields.values);
        return this;
    }

    /**
     * @return the value of the first pair with this name, or null when there is none
     */
    public Object get(String name) {
        int index = names.indexOf(name);
        return index < 0 ? null : values.get(index);
    }

    public boolean isEmpty() {
        return names.isEmpty();
    }

    public int size() {
        return names.size();
    }

    public String getName(int index) {
        return names.get(index);
    }

    public Object getValue(int index) {
        return values.get(index);
    }

    /**
     * @return an unmodifiable snapshot of the values in order, nulls included
     */
    public List<Object> toList() {
        return Collections.unmodifiableList(new ArrayList<>(values));
    }

}
