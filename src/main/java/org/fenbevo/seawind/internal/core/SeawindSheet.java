/*
 * Holds one sheet's id, title, revision and timestamps, reads them from JSON and writes them back,
 * and reports changes through a PropertyChangeSupport. Each setter snapshots the properties,
 * applies its change and compares the snapshots, so listeners receive old and new values. For
 * title and revision, modificationTime also moves to the current time when anything changed.
 */
package org.fenbevo.seawind.internal.core;

import java.beans.PropertyChangeSupport;
import java.util.Arrays;
import java.util.Properties;

import org.json.JSONObject;
import org.fenbevo.core.io.IStorage;

public class SeawindSheet implements SElement<SeawindWorkbook>, STitled,
        SSerializable {

    /**
     * Marks a revision that holds a content hash: setRevAsContentHash("abc") stores "__HASH__abc",
     * and getRevAsContentHash returns "abc" from it.
     */
    public static final String PREFIX_HASH = "__HASH__";

    private final PropertyChangeSupport propertySupport = new PropertyChangeSupport(
            this);

    private String id;
    private String title;
    private String rev;
    private String hash;
    private long creationTime;
    private long modificationTime;

    private SeawindWorkbook parent = null;
    private IStorage storage = null;

    public SeawindSheet(String id) {
        this(new JSONObject().put("id", id));
    }

    public SeawindSheet(JSONObject json) {
        // getString makes the id required. A missing creationTime becomes the current time, and a
        // missing modificationTime becomes 0.
        this.id = json.getString("id");
        this.title = json.optString("title", null);
        this.rev = json.optString("rev", null);
        this.hash = json.optString("hash", null);
        this.creationTime = json.has("creationTime") ? json
                .getLong("creationTime") : System.currentTimeMillis();
        this.modificationTime = json.has("modificationTime") ? json
                .getLong("modificationTime") : 0;
    }

    private Properties captureProperties() {
        Properties p = new Properties();
        // Null values are skipped because Properties, being a Hashtable, rejects them.
        if (title != null)
            p.put("title", title);
        if (rev != null) {
            p.put("rev", rev);
        }
        p.put("modificationTime", modificationTime);
        return p;
    }

    private void notifyPropertyChanges(Properties oldProperties,
            boolean updateModificationTime) {
        Properties newProperties = captureProperties();

        // The time is stamped only when a snapshot value actually differs, so setting the same
        // title again leaves modificationTime alone.
        if (updateModificationTime && !newProperties.equals(oldProperties)) {
            modificationTime = System.currentTimeMillis();
            newProperties.put("modificationTime", modificationTime);
        }

        // PropertyChangeSupport fires no event for a property whose old and new values are equal
        // and non-null.
        for (String property : Arrays.asList("title",
                "rev", "modificationTime", "contentPath", "previewPath")) {
            propertySupport.firePropertyChange(property,
                    oldProperties.get(property), newProperties.get(property));
        }
    }

    public JSONObject toJSON() {
        JSONObject object = new JSONObject().put("id", id);
        if (title != null)
            object.put("title", title);
        if (rev != null) {
            object.put("rev", rev);
        }

        object.put("creationTime", creationTime);
        object.put("modificationTime", modificationTime);

        return object;
    }

    public String getId() {
        return id;
    }

    public long getCreationTime() {
        return this.creationTime;
    }

    public long getModificationTime() {
        return this.modificationTime;
    }

    public void setModificationTime(long modificationTime) {
        Properties oldProperties = captureProperties();
        this.modificationTime = modificationTime;
        // Passes false so the given time is kept rather than replaced by the current time.
        notifyPropertyChanges(oldProperties, false);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        Properties oldProperties = captureProperties();
        this.title = title;
        notifyPropertyChanges(oldProperties, true);
    }

    public String getRev() {
        return rev;
    }

    public void setRev(String rev) {
        Properties oldProperties = captureProperties();
        this.rev = rev;
        notifyPropertyChanges(oldProperties, true);
    }

    public String getRevAsContentHash() {
        if (rev != null && rev.startsWith(PREFIX_HASH))
            return rev.substring(PREFIX_HASH.length());
        return null;
    }

    public void setRevAsContentHash(String hash) {
        setRev(PREFIX_HASH + hash);
    }

    public SeawindWorkbook getParent() {
        return parent;
    }

    public void setParent(SeawindWorkbook parent) {
        this.parent = parent;
    }

    public PropertyChangeSupport getPropertySupport() {
        return propertySupport;
    }

    /**
     * Compares id, title and rev with null-safe equality; timestamps and hash play no part.
     */
    public boolean isSameWith(SeawindSheet that) {
        if (this.id != that.id && (this.id == null || !this.id.equals(that.id)))
            return false;
        if (this.title != that.title
                && (this.title == null || !this.title.equals(that.title)))
            return false;
        if (this.rev != that.rev
                && (this.rev == null || !this.rev.equals(that.rev)))
            return false;
        return true;
    }

    public IStorage getStorage() {
        return storage;
    }

    public void setStorage(IStorage storage) {
        this.storage = storage;
    }

    /**
     * Only ever set from the JSON the sheet was built with.
     */
    public String getHash() {
        return hash;
    }

    public String toString() {
        return toJSON().toString(4);
    }

}
