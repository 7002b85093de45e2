/*
 * A file node identified by a string id, whose path comes from the folder it is attached to.
 * Equality and hashing both use that path, so two files are equal only when their full paths
 * match. setOwnedParent therefore changes the results of equals and hashCode, and a file in a
 * hash-based collection should not be reparented while it is stored there. The serialized JSON
 * holds only the id.
 */
package org.fenbevo.seawind.internal.core;

import org.json.JSONObject;

public class SeawindFile implements SSerializable, SPath {

    private SeawindFolder ownedParent = null;

    private String identifier = ""; //$NON-NLS-1$

    public SeawindFile(final String identifier) {
        // Wraps the id in a JSON object so both constructors share one parsing path.
        this(new JSONObject().put(Seawind.KEY_ID, identifier));
    }

    public SeawindFile(final JSONObject json) {
        // A missing id becomes the empty string.
        this.identifier = json.optString(Seawind.KEY_ID, ""); //$NON-NLS-1$
    }

    @Override
    public String getPath() {
        // Every unattached file gets the same placeholder path whatever its id, so all unattached
        // files compare equal. An attached file's path is the parent's path with the id appended
        // directly.
        return ownedParent == null ? "Floating(invalid)/" //$NON-NLS-1$
                : ownedParent.getPath() + identifier;
    }

    @Override
    public boolean isContainer() {
        return false;
    }

    public String getIdentifier() {
        return identifier;
    }

    public SeawindFolder getOwnedParent() {
        return ownedParent;
    }

    public void setOwnedParent(final SeawindFolder parent) {
        this.ownedParent = parent;
    }

    @Override
    public JSONObject toJSON() {
        final JSONObject json = new JSONObject();
        json.put(Seawind.KEY_ID, identifier);
        return json;
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof SeawindFile))
            return false;
        return isSameWith((SeawindFile) obj);
    }

    @Override
    public boolean isSameWith(final SPath otherPath) {
        // Accepts any SPath, so a file can match a non-file path that has the same path string.
        return getPath().equals(otherPath.getPath());
    }

    @Override
    public int hashCode() {
        return getPath().hashCode();
    }

    @Override
    public String toString() {
        return new StringBuilder().append("SeawndFile(").append(getPath())//$NON-NLS-1$
                .append("): ").append(toJSON()).toString(); //$NON-NLS-1$
    }

}
