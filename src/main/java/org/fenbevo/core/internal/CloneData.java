package org.fenbevo.core.internal;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.fenbevo.core.ICloneData;

/**
 * Maps each cloned source to its copy.
 */
public class CloneData implements ICloneData {

    private final Map<Object, Object> copies = new HashMap<Object, Object>();

    /**
     * The sources are those about to be cloned; each is mapped by put once it is copied. The
     * second argument is not used.
     */
    public CloneData(Collection<?> sources, Object unused) {
    }

    public void put(Object source, Object copy) {
        copies.put(source, copy);
    }

    public Object get(Object source) {
        return copies.get(source);
    }

}
