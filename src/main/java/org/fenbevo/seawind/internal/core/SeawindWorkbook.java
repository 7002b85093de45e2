/*
 * Holds a workbook's metadata and its ordered sheets, built from JSON and written back by toJSON,
 * which keeps the order in both the sheets array and a sheetOrder list of ids. Setters and the
 * add, remove, move and reorder methods snapshot the properties, including a copy of the sheet
 * list, before and after each change, then fire property changes. Except for title and explicit
 * time changes, they move modificationTime to now when a snapshot value differs. Sheets point back
 * here through setParent, and getSheets hands out a read-only view, so the list changes only
 * through these methods.
 */
package org.fenbevo.seawind.internal.core;

import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.fenbevo.core.io.IStorage;

public class SeawindWorkbook implements SElement<SeawindWorkingSet>, STitled,
        SSerializable {

    /**
     * Same marker as the sheet's, used to store a content hash as the extensions revision.
     */
    public static final String PREFIX_HASH = "__HASH__";

    private static final int TITLE_LENGTH = 50;

    private final PropertyChangeSupport propertySupport = new PropertyChangeSupport(
            this);

    private final String id;
    private String title;
    private String extensionsRev;
    private List<SeawindSheet> sheets;

    private long creationTime;
    private long modificationTime;

    private SeawindWorkingSet parent = null;
    private IStorage storage = null;
    private String extensionsHash;

    public SeawindWorkbook(String id) {
        this(new JSONObject().put("id", id));
    }

    public SeawindWorkbook(JSONObject json) {
        // The id is required; creationTime defaults to now and modificationTime to 0 when absent.
        this.id = json.getString("id");
        this.title = json.optString("title", null);
        this.sheets = new ArrayList<SeawindSheet>();

        this.creationTime = json.has("creationTime") ? json
                .getLong("creationTime") : System.currentTimeMillis();
        this.modificationTime = json.has("modificationTime") ? json
                .getLong("modificationTime") : 0;

        loadSheets(json.optJSONArray("sheets"), json.optJSONArray("sheetOrder"));
        // Both loaders read the same "extensions" object; only its rev is required.
        loadExtensionsRev(json.optJSONObject("extensions"));
        loadExtensionsHash(json.optJSONObject("extensions"));
    }

    private void loadSheets(JSONArray sheetArray, JSONArray sheetOrderArray) {
        if (sheetArray == null)
            return;
        // The array is copied through its string form because optSheetObject removes matched
        // entries, and the caller's JSON must stay unchanged.
        sheetArray = new JSONArray(sheetArray.toString());

        if (sheetOrderArray != null) {
            // Sheets named in sheetOrder come first, in that order, and each match is removed from
            // the copy, so the loop below appends only the leftovers in array order. Example:
            // sheets [a, b, c] with order [c, a] load as c, a, b. An id with no remaining entry is
            // skipped.
            for (Object sheetId : sheetOrderArray) {
                if (!(sheetId instanceof String))
                    continue;
                JSONObject sheetObject = optSheetObject(sheetArray,
                        (String) sheetId);
                if (sheetObject == null)
                    continue;
                SeawindSheet sheet = new SeawindSheet(sheetObject);
                sheet.setParent(this);
                sheets.add(sheet);
            }
        }

        for (Object sheetObject : sheetArray) {
            if (!(sheetObject instanceof JSONObject))
                continue;
            SeawindSheet sheet = new SeawindSheet((JSONObject) sheetObject);
            sheet.setParent(this);
            sheets.add(sheet);
        }
    }

    private void loadExtensionsRev(JSONObject extensionsObject) {
        if (extensionsObject == null)
            return;
        // getString makes rev mandatory once an extensions object exists, while hash stays
        // optional.
        this.extensionsRev = extensionsObject.getString("rev");
    }

    private void loadExtensionsHash(JSONObject extensionsObject) {
        if (extensionsObject == null)
            return;
        this.extensionsHash = extensionsObject.optString("hash", null);
    }

    private Properties captureProperties() {
        Properties p = new Properties();
        if (title != null)
            p.put("title", title);
        // The list is copied so the old snapshot keeps the previous order after the live list
        // changes; list equality then detects adds, removes and moves.
        p.put("sheets", new ArrayList<SeawindSheet>(sheets));
        if (extensionsRev != null) {
            p.put("extensionsRev", extensionsRev);
        }
        p.put("modificationTime", modificationTime);
        return p;
    }

    private void notifyPropertyChanges(Properties oldProperties,
            boolean updateModificationTime) {
        Properties newProperties = captureProperties();

        if (updateModificationTime && !newProperties.equals(oldProperties)) {
            modificationTime = System.currentTimeMillis();
            newProperties.put("modificationTime", modificationTime);
        }

        for (String property : Arrays
                .asList("title", "sheets", "extensionsRev", "modificationTime")) {
            propertySupport.firePropertyChange(property,
                    oldProperties.get(property), newProperties.get(property));
        }
    }

    @Override
    public JSONObject toJSON() {
        JSONObject object = new JSONObject().put("id", id);
        if (title != null)
            object.put("title", title);

        JSONArray sheetArray = new JSONArray();
        JSONArray sheetOrderArray = new JSONArray();
        for (SeawindSheet sheet : sheets) {
            sheetArray.put(sheet.toJSON());
            sheetOrderArray.put(sheet.getId());
        }
        object.put("sheets", sheetArray);
        object.put("sheetOrder", sheetOrderArray);

        object.put("creationTime", creationTime);
        object.put("modificationTime", modificationTime);

        // Only the rev goes into the extensions object; extensionsHash is read but not written.
        if (extensionsRev != null) {
            JSONObject extensionsObject = new JSONObject();
            extensionsObject.put("rev", extensionsRev);
            object.put("extensions", extensionsObject);
        }

        return object;
    }

    @Override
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
        notifyPropertyChanges(oldProperties, false);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        Properties oldProperties = captureProperties();
        if (title != null && title.length() > TITLE_LENGTH) {
            title = title.substring(0, TITLE_LENGTH);
        }
        this.title = title;
        // Passes false, so a title change fires events but leaves modificationTime unchanged.
        notifyPropertyChanges(oldProperties, false);
    }

    public List<SeawindSheet> getSheets() {
        // A read-only view of the live list, so later changes show through it.
        return Collections.unmodifiableList(sheets);
    }

    public void addSheet(SeawindSheet sheet) {
        Properties oldProperties = captureProperties();
        this.sheets.add(sheet);
        sheet.setParent(this);
        notifyPropertyChanges(oldProperties, true);
    }

    public void removeSheet(SeawindSheet sheet) {
        Properties oldProperties = captureProperties();
        this.sheets.remove(sheet);
        notifyPropertyChanges(oldProperties, true);
        // The parent is cleared after listeners run, so while they run the removed sheet still
        // points here.
        sheet.setParent(null);
    }

    public void moveSheet(SeawindSheet sheet, int newIndex) {
        Properties oldProperties = captureProperties();
        // Removing first makes newIndex count within the list without the sheet: moving a in [a,
        // b, c] to 2 gives [b, c] and then [b, c, a]. A negative index appends, an index above the
        // remaining size throws, and a sheet not in the list is simply inserted.
        this.sheets.remove(sheet);
        if (newIndex < 0)
            this.sheets.add(sheet);
        else
            this.sheets.add(newIndex, sheet);
        sheet.setParent(this);
        notifyPropertyChanges(oldProperties, true);
    }

    public List<String> getSheetOrder() {
        List<String> sheetIds = new ArrayList<String>(sheets.size());
        for (SeawindSheet sheet : sheets) {
            sheetIds.add(sheet.getId());
        }
        return sheetIds;
    }

    public void reorderSheets(List<String> sheetIds) {
        Properties oldProperties = captureProperties();
        List<SeawindSheet> cachedSheets = new ArrayList<SeawindSheet>(sheets);
        // Each listed id moves its sheet to the position equal to its index in sheetIds, and null
        // or unknown ids are skipped but still use up their index. Example: [a, b, c] with ids [c,
        // a] becomes [c, a, b] once c moves to 0 and a to 1.
        for (int sheetIndex = 0; sheetIndex < sheetIds.size(); sheetIndex++) {
            String sheetId = sheetIds.get(sheetIndex);
            if (sheetId == null)
                continue;
            SeawindSheet sheet = null;
            for (SeawindSheet s : cachedSheets) {
                if (sheetId.equals(s.getId())) {
                    sheet = s;
                    break;
                }
            }
            if (sheet != null) {
                this.sheets.remove(sheet);
                // An index past the end of the shortened list appends instead of throwing.
                if (sheetIndex > sheets.size()) {
                    this.sheets.add(sheet);
                } else {
                    this.sheets.add(sheetIndex, sheet);
                }
            }
        }
        notifyPropertyChanges(oldProperties, true);
    }

    @Override
    public SeawindWorkingSet getParent() {
        return parent;
    }

    public void setParent(SeawindWorkingSet parent) {
        this.parent = parent;
    }

    public PropertyChangeSupport getPropertySupport() {
        return propertySupport;
    }

    public SeawindSheet findSheet(String id) {
        int index = findSheetIndex(id);
        if (index < 0)
            return null;
        return sheets.get(index);
    }

    /**
     * Linear scan that returns the index of the first sheet with a matching id, or -1 when nothing
     * matches or the id is null.
     */
    private int findSheetIndex(String id) {
        if (id == null)
            return -1;
        for (ListIterator<SeawindSheet> it = sheets.listIterator(); it
                .hasNext();) {
            int index = it.nextIndex();
            SeawindSheet sheet = it.next();
            if (id.equals(sheet.getId()))
                return index;
        }
        return -1;
    }

    /**
     * Compares id, title and extensionsRev null-safely, then the sheets pairwise in order with
     * SeawindSheet.isSameWith. Lists of different length differ, and timestamps are not compared.
     */
    public boolean isSameWith(SeawindWorkbook that) {
        if (this.id != that.id
                && (this.id == null || !this.id.equals(that.id)))
            return false;
        if (this.title != that.title
                && (this.title == null || !this.title.equals(that.title)))
            return false;
        if (this.extensionsRev != that.extensionsRev
                && (this.extensionsRev == null || !this.extensionsRev
                        .equals(that.extensionsRev)))
            return false;
        Iterator<SeawindSheet> thisSheetIt = this.sheets.iterator();
        Iterator<SeawindSheet> thatSheetIt = that.sheets.iterator();
        while (thisSheetIt.hasNext() && thatSheetIt.hasNext()) {
            SeawindSheet thisSheet = thisSheetIt.next();
            SeawindSheet thatSheet = thatSheetIt.next();
            if (!thisSheet.isSameWith(thatSheet))
                return false;
        }
        if (thisSheetIt.hasNext() || thatSheetIt.hasNext())
            return false;
        return true;
    }

    public IStorage getStorage() {
        return storage;
    }

    public void setStorage(IStorage storage) {
        this.storage = storage;
    }

    public void setExtensionsRev(String extensionsRev) {
        Properties oldProperties = captureProperties();
        this.extensionsRev = extensionsRev;
        notifyPropertyChanges(oldProperties, true);
    }

    public String getExtensionsRev() {
        return this.extensionsRev;
    }

    public void setExtensionsRevAsContentHash(String hash) {
        setExtensionsRev(PREFIX_HASH + hash);
    }

    public String getExtensionsRevAsContentHash() {
        if (extensionsRev != null && extensionsRev.startsWith(PREFIX_HASH))
            return extensionsRev.substring(PREFIX_HASH.length());
        return null;
    }

    public String getExtensionsHash() {
        return extensionsHash;
    }

    @Override
    public String toString() {
        return toJSON().toString(4);
    }

    /**
     * Returns the first entry with that id and removes it from the array, so later lookups and the
     * leftover pass in loadSheets do not take it again.
     */
    private static JSONObject optSheetObject(JSONArray sheetArray, String id) {
        for (int i = 0; i < sheetArray.length(); i++) {
            JSONObject sheetObject = sheetArray.optJSONObject(i);
            if (sheetObject != null
                    && id.equals(sheetObject.optString("id", null))) {
                sheetArray.remove(i);
                return sheetObject;
            }
        }
        return null;
    }

}
