/*
 * Declares a whole mind-map document. The workbook is the factory for topics, sheets,
 * relationships, boundaries, summaries, notes contents and resource references, and it keeps the
 * ordered sheet list. It gives access to the shared style sheet, manifest, meta, marker sheet,
 * revisions and comments. Elements can be found by id, cloned, or imported from another source.
 * Saving can go to the workbook's file, a named file, a stream or an output target.
 */
package org.fenbevo.core;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.List;

import org.fenbevo.core.io.IOutputTarget;
import org.fenbevo.core.io.IStorage;
import org.fenbevo.core.marker.IMarkerSheet;
import org.fenbevo.core.style.IStyleSheet;

/**
 * A mind-map document: ordered sheets, and the parts they share.
 */
public interface IWorkbook extends IAdaptable {

    ITopic createTopic();

    ISheet createSheet();

    /**
     * Makes a relationship between two given ends; the no-argument overload leaves the ends to be
     * set by id later.
     */
    IRelationship createRelationship(IRelationshipEnd end1, IRelationshipEnd end2);

    IRelationship createRelationship();

    IBoundary createBoundary();

    ISummary createSummary();

    List<ISheet> getSheets();

    ISheet getPrimarySheet();

    void addSheet(ISheet sheet);

    void addSheet(ISheet sheet, int index);

    void removeSheet(ISheet sheet);

    /**
     * Both arguments are positions in the getSheets list.
     */
    void moveSheet(int sourceIndex, int targetIndex);

    Object getElementById(String id);

    Object findElement(String id, IAdaptable source);

    ITopic findTopic(String id);

    ITopic findTopic(String id, IAdaptable source);

    IStyleSheet getStyleSheet();

    IManifest getManifest();

    IMeta getMeta();

    IMarkerSheet getMarkerSheet();

    INotesContent createNotesContent(String format);

    String getVersion();

    /**
     * The ICloneData that is returned maps each source to its copy.
     */
    ICloneData clone(Collection<? extends Object> sources);

    ITopic cloneTopic(ITopic topic);

    IAdaptable importElement(IAdaptable source);

    IResourceRef createResourceRef(String resourceType, String resourceId);

    void save() throws IOException, CoreException;

    void save(String file) throws IOException, CoreException;

    void save(OutputStream output) throws IOException, CoreException;

    /**
     * The four save overloads differ only in destination: the workbook's file, a file path, a
     * stream, or an IOutputTarget.
     */
    void save(IOutputTarget target) throws IOException, CoreException;

    String getFile();

    void setFile(String file);

    void setTempStorage(IStorage storage);

    IStorage getTempStorage();

    void setTempLocation(String tempLocation);

    String getTempLocation();

    /**
     * Works with the temp storage and temp location set by the two pairs of methods above.
     */
    void saveTemp() throws IOException, CoreException;

    void setPassword(String password);

    String getPassword();

    IRevisionRepository getRevisionRepository();

    ICommentManager getCommentManager();

    long getModifiedTime();

    String getModifiedBy();

    /**
     * Sets both values together; they are read back through getModifiedTime and getModifiedBy.
     */
    void setModificationInfo(long modifiedTime, String modifiedBy);

}
