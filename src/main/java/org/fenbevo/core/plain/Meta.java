/*
 * Keeps string values under key paths for one workbook in a HashMap, and setting a null value
 * removes the key path. A write that changes the stored value is reported through the owning
 * workbook's event support. Listener registration goes through that same event support, so
 * listeners here share the workbook's registry. The object always reports itself as not orphaned,
 * and its only supported adapter is IWorkbook.
 */
package org.fenbevo.core.plain;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.fenbevo.core.IMeta;
import org.fenbevo.core.IMetaData;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.core.event.ICoreEventListener;
import org.fenbevo.core.event.ICoreEventRegistration;
import org.fenbevo.core.event.ICoreEventSource;
import org.fenbevo.core.event.ICoreEventSupport;

public class Meta implements IMeta, ICoreEventSource {

    private final Workbook ownerWorkbook;

    /**
     * &lt;String (keypath), String (value)&gt;
     */
    private final Map<String, String> values;

    public Meta(Workbook ownerWorkbook) {
        this.ownerWorkbook = ownerWorkbook;
        this.values = new HashMap<>();
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        if (IWorkbook.class.equals(adapter))
            return adapter.cast(getOwnedWorkbook());
        return null;
    }

    @Override
    public IWorkbook getOwnedWorkbook() {
        return ownerWorkbook;
    }

    @Override
    public boolean isOrphan() {
        return false;
    }

    @Override
    public String getValue(String keyPath) {
        // Null key paths are refused even for reads, although a HashMap would accept a null key.
        if (keyPath == null)
            throw new IllegalArgumentException();

        return values.get(keyPath);
    }

    @Override
    public void setValue(String keyPath, String value) {
        if (keyPath == null)
            throw new IllegalArgumentException();

        // Both branches capture the previous value, so one change check below covers both removal
        // and replacement.
        String oldValue = null;
        if (value == null) {
            oldValue = values.remove(keyPath);
        } else {
            oldValue = values.put(keyPath, value);
        }

        // An event fires only when the value really changes: setting "x" over "x", or removing an
        // absent key path (null over null), stays silent. Setting "y" over "x", or null over "x",
        // dispatches a "metadata" change with the key path as target.
        if (value != oldValue && (value == null || (!value.equals(oldValue)))) {
            getCoreEventSupport().dispatchTargetValueChange(this, "metadata", //$NON-NLS-1$
                    keyPath, oldValue, value);
        }
    }

    @Override
    public Set<String> getKeyPaths() {
        // The result is a read-only live view of the map's keys, so it reflects later setValue
        // calls.
        return Collections.unmodifiableSet(values.keySet());
    }

    @Override
    public IMetaData[] getMetaData(String keyPath) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IMetaData createMetaData(String metaDataSchemaType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addMetaData(IMetaData metaData) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeMetaData(IMetaData metaData) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ICoreEventRegistration registerCoreEventListener(String type,
            ICoreEventListener listener) {
        return getCoreEventSupport().registerCoreEventListener(this, type,
                listener);
    }

    @Override
    public ICoreEventSupport getCoreEventSupport() {
        return ownerWorkbook.getCoreEventSupport();
    }

}
