/*
 * Holds an ordered list of workbooks, loads it from a JSON object and writes it back to JSON, and
 * lets listeners watch changes to that list. Each method that changes the list takes a copy of the
 * list first, then makes the change, then fires a property change event that compares the old copy
 * with the new list. Workbooks added through the constructor, addWorkbook or moveWorkbook get this
 * set as their parent, and removeWorkbook clears it. save writes the JSON to the storage at the
 * path, so both must be set first.
 */
package org.fenbevo.seawind.internal.core;

import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.fenbevo.core.io.IStorage;

public class SeawindWorkingSet implements SSerializable {

    private final PropertyChangeSupport propertySupport = new PropertyChangeSupport(
            this);

    private IStorage storage = null;

    private String path = null;

    private String debugName = null;

    private final List<SeawindWorkbook> workbooks;

    public SeawindWorkingSet(JSONObject json) {
        this.workbooks = new ArrayList<SeawindWorkbook>();
        // A missing or non-array "workbooks" value makes optJSONArray return null, which leaves
        // the list empty.
        loadWorkbooks(json.optJSONArray("workbooks")); //$NON-NLS-1$
    }

    private void loadWorkbooks(JSONArray workbookArray) {
        if (workbookArray == null)
            return;
        for (Object o : workbookArray) {
            // Entries that are not JSON objects are skipped, so [{...}, 5, "x"] loads one
            // workbook.
            if (!(o instanceof JSONObject))
                continue;
            JSONObject workbookObject = (JSONObject) o;
            SeawindWorkbook workbook = new SeawindWorkbook(workbookObject);
            workbook.setParent(this);
            this.workbooks.add(workbook);
        }
    }

    private Properties captureProperties() {
        Properties properties = new Properties();
        // The list is copied so that the old value does not change along with the live list. Equal
        // copies, such as after removing a workbook that is not in the list, mean that no
        // workbooks event is fired.
        properties.put("workbooks", new ArrayList<SeawindWorkbook>(workbooks)); //$NON-NLS-1$
        return properties;
    }

    private void notifyPropertiesChange(Properties oldProperties,
            boolean updateModificationTime) {
        Properties newProperties = captureProperties();
        for (String propertyName : Arrays.asList("workbooks", //$NON-NLS-1$
                "modificationTime")) { //$NON-NLS-1$
            propertySupport.firePropertyChange(propertyName,
                    oldProperties.get(propertyName),
                    newProperties.get(propertyName));
        }
    }

    public JSONObject toJSON() {
        JSONObject object = new JSONObject();
        JSONArray workbookArray = new JSONArray();
        for (SeawindWorkbook workbook : workbooks) {
            workbookArray.put(workbook.toJSON());
        }
        object.put("workbooks", workbookArray); //$NON-NLS-1$
        return object;
    }

    public PropertyChangeSupport getPropertySupport() {
        return propertySupport;
    }

    public List<SeawindWorkbook> getWorkbooks() {
        // A read-only view of the live list: later changes show through it, but callers must use
        // the add, remove and move methods to change it.
        return Collections.unmodifiableList(workbooks);
    }

    public void removeAllWorkbooks() {
        Properties oldProperties = captureProperties();
        workbooks.clear();
        notifyPropertiesChange(oldProperties, true);
    }

    public void addWorkbook(SeawindWorkbook workbook) {
        Properties oldProperties = captureProperties();
        workbooks.add(workbook);
        workbook.setParent(this);
        notifyPropertiesChange(oldProperties, true);
    }

    public void removeWorkbook(SeawindWorkbook workbook) {
        Properties oldProperties = captureProperties();
        workbooks.remove(workbook);
        // Listeners are notified while the removed workbook still has this set as its parent.
        notifyPropertiesChange(oldProperties, true);
        workbook.setParent(null);
    }

    public void moveWorkbook(SeawindWorkbook workbook, int newIndex) {
        Properties oldProperties = captureProperties();
        // newIndex counts positions after the removal. Moving A to 2 in [A,B,C] gives [B,C] and
        // then [B,C,A]. A workbook not in the list is simply inserted.
        workbooks.remove(workbook);
        // A negative index appends at the end. An index past the end after the removal makes add
        // throw.
        if (newIndex < 0) {
            workbooks.add(workbook);
        } else {
            workbooks.add(newIndex, workbook);
        }
        workbook.setParent(this);
        notifyPropertiesChange(oldProperties, true);
    }

    public SeawindWorkbook findWorkbook(String id) {
        int index = findWorkbookIndex(id);
        if (index < 0)
            return null;
        return workbooks.get(index);
    }

    private int findWorkbookIndex(String id) {
        // A null id never matches, so the list is not scanned.
        if (id == null)
            return -1;
        ListIterator<SeawindWorkbook> it = workbooks.listIterator();
        while (it.hasNext()) {
            int index = it.nextIndex();
            SeawindWorkbook workbook = it.next();
            // The first workbook with an equal id wins.
            if (id.equals(workbook.getId()))
                return index;
        }
        return -1;
    }

    public boolean isSameWith(SeawindWorkingSet that) {
        Iterator<SeawindWorkbook> thisWorkbookIt = this.workbooks.iterator();
        Iterator<SeawindWorkbook> thatWorkbookIt = that.workbooks.iterator();
        // Workbooks are compared in pairs, in order, so the same workbooks in a different order
        // are not the same.
        while (thisWorkbookIt.hasNext() && thatWorkbookIt.hasNext()) {
            SeawindWorkbook thisWorkbook = thisWorkbookIt.next();
            SeawindWorkbook thatWorkbook = thatWorkbookIt.next();
            if (!thisWorkbook.isSameWith(thatWorkbook))
                return false;
        }
        // Any workbooks left on either side mean the lists differ in length.
        if (thisWorkbookIt.hasNext() || thatWorkbookIt.hasNext())
            return false;
        return true;
    }

    public IStorage getStorage() {
        return storage;
    }

    public void setStorage(IStorage storage) {
        this.storage = storage;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDebugName() {
        return debugName;
    }

    public void setDebugName(String debugName) {
        this.debugName = debugName;
    }

    @Override
    public String toString() {
        // Indents the JSON by four spaces for readable output.
        return toJSON().toString(4);
    }

    public boolean save(IProgressMonitor monitor)
            throws InterruptedException, IOException {
        // Returns false without writing when no storage or path has been set.
        if (storage == null || path == null) {
            return false;
        }
        try {
            JSON.writeObject(toJSON(),
                    new MonitoredOutputTarget(storage.getOutputTarget(), monitor),
                    path);
            return true;
        } catch (OperationCanceledException e) {
            // A cancel seen through the monitor reaches the caller as an InterruptedException.
            throw new InterruptedException();
        }
    }

}
