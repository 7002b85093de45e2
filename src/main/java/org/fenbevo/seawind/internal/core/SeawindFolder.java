/*
 * Models a folder tree whose folders compare and hash by their full path, which is built from the
 * URL-encoded titles up the ownedParent chain. Folders and files are read recursively from nested
 * JSON, and each child is pointed at its parent as it is loaded; toJSON writes the same shape
 * back. A folder's hash changes whenever its own title or any ancestor's changes, so setTitle and
 * setOwnedParent rebuild the hash sets of the subtree. For the same reason a folder must leave its
 * parent's set before its path changes. isSameWith compares two trees by child paths and folder
 * timestamps.
 */
package org.fenbevo.seawind.internal.core;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SeawindFolder implements SSerializable, SPath {
    /**
     * Limit in characters on the title before URL encoding, so the stored encoded form can be
     * longer.
     */
    private static final int TITLE_LENGTH = 50;

    /**
     * Kept in URL-encoded form: getPath and toJSON use it as stored, and only getTitle decodes it.
     */
    private String title;

    private Set<SeawindFile> files;

    private Set<SeawindFolder> folders;

    private SeawindFolder ownedParent;

    private long creationTime;

    private long modificationTime;

    public SeawindFolder(String title) {
        // The title is encoded here because the JSON constructor stores "title" unchanged, just as
        // it comes from saved JSON.
        this(new JSONObject().put("title", urlEncode(title)));
    }

    public SeawindFolder(JSONObject json) {
        // A missing title gives "Root", taken as already encoded; missing times become 0.
        this.title = json.optString("title", "Root");
        this.creationTime = json.optLong("creationTime");
        this.modificationTime = json.optLong("modificationTime");
        this.files = new HashSet<SeawindFile>();
        this.folders = new HashSet<SeawindFolder>();

        JSONArray fileJsonArray = json.optJSONArray("files");
        if (fileJsonArray != null) {
            for (Object fileObject : fileJsonArray) {
                if (fileObject instanceof JSONObject) {
                    SeawindFile seawindFile = new SeawindFile(
                            (JSONObject) fileObject);
                    seawindFile.setOwnedParent(this);
                    files.add(seawindFile);
                }
            }
        }

        JSONArray folderJsonArray = json.optJSONArray("folders");
        if (folderJsonArray != null) {
            for (Object folderObject : folderJsonArray) {
                if (folderObject instanceof JSONObject) {
                    SeawindFolder seawindFolder = new SeawindFolder(
                            (JSONObject) folderObject);
                    // The parent is set before the add so the folder is hashed by its path under
                    // this folder; adding first would file it under its old root path, and later
                    // lookups would miss it.
                    seawindFolder.setOwnedParent(this);
                    folders.add(seawindFolder);
                }
            }
        }
    }

    private static String urlEncode(String identifier) {
        String charset = "UTF-8";
        try {
            return URLEncoder.encode(identifier, charset);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            throw new AssertionError(
                    String.format("Decoding not supported: %s", charset),
                    e);
        }

    }

    private static String urlDecode(String identifier) {
        String charset = "UTF-8";
        try {
            return URLDecoder.decode(identifier, charset);
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(
                    String.format("Encoding not supported: %s", charset),
                    e);
        }
    }

    /**
     * Recurses to the root: a root titled "a" with a child titled "b c" gives "/a/b+c/", since
     * titles stay encoded.
     */
    public String getPath() {
        return ownedParent == null ? "/" + this.title + "/" : ownedParent
                .getPath() + this.title + "/";
    }

    public boolean isContainer() {
        return true;
    }

    public Set<SeawindFile> getFiles() {
        return files;
    }

    public Set<SeawindFolder> getFolders() {
        return folders;
    }

    public String getTitle() {
        return urlDecode(this.title);
    }

    public void setTitle(String title) {
        SeawindFolder parent = this.ownedParent;
        // The folder leaves the parent's set while its hash still matches the stored entry;
        // removeFolder clears ownedParent, which is why the parent is saved first.
        if (this.ownedParent != null) {
            this.ownedParent.removeFolder(this);
        }
        if (title.length() > TITLE_LENGTH) {
            title = title.substring(0, TITLE_LENGTH);
        }
        this.title = urlEncode(title);
        // After the rehash the folder is added back under its new path, and addFolder also stamps
        // the parent's modification time.
        rehash();
        if (parent != null) {
            parent.addFolder(this);
        }
    }

    public void addFile(SeawindFile file) {
        file.setOwnedParent(this);
        this.files.add(file);
    }

    public void addFolder(SeawindFolder folder) {
        // Stamps this folder's modification time; addFile leaves it untouched.
        this.setModificationTime(System.currentTimeMillis());
        folder.setOwnedParent(this);
        this.folders.add(folder);
    }

    public void removeFile(SeawindFile file) {
        this.files.remove(file);
        file.setOwnedParent(null);
    }

    public void removeFolder(SeawindFolder folder) {
        // Removal comes before clearing the parent, because clearing it changes the folder's path
        // and hash, and the set could then no longer find it.
        this.folders.remove(folder);
        folder.setOwnedParent(null);
    }

    public SeawindFolder getOwnedParent() {
        return ownedParent;
    }

    public void setOwnedParent(SeawindFolder ownedParent) {
        this.ownedParent = ownedParent;
        // A new parent changes the path of this folder and of every descendant, so the sets below
        // are rebuilt.
        rehash();
    }

    /**
     * The children are hashed by their paths, which change with this folder's path, so the sets
     * of this subtree are rebuilt whenever it does.
     */
    private void rehash() {
        files = new HashSet<SeawindFile>(files);
        folders = new HashSet<SeawindFolder>(folders);
        for (SeawindFolder folder : folders) {
            folder.rehash();
        }
    }

    public long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public long getModificationTime() {
        return modificationTime;
    }

    public void setModificationTime(long modificationTime) {
        this.modificationTime = modificationTime;
    }

    public boolean isEmpty() {
        if (getFolders().size() == 0 && getFiles().size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * True only when both folders have equally many direct files and folders, every direct child
     * of the other folder has a path-equal child here, and every folder in this subtree, this one
     * included, has a path-equal folder in the other subtree with the same creation and
     * modification times. Because the roots are also looked up by path, their titles must match.
     * Any argument that is not a folder gives false.
     */
    public boolean isSameWith(SPath spath) {
        boolean same = false;
        if (spath instanceof SeawindFolder) {
            Set<SeawindFile> thatFiles = ((SeawindFolder) spath).getFiles();
            Set<SeawindFolder> thatFolders = ((SeawindFolder) spath)
                    .getFolders();
            same = thatFiles.size() == files.size()
                    && thatFolders.size() == folders.size();

            HashSet<SPath> thatChildren = new HashSet<SPath>();
            thatChildren.addAll(thatFiles);
            thatChildren.addAll(thatFolders);
            // Children of the other folder that equal one of this folder's children are dropped;
            // anything left has no counterpart here.
            thatChildren.removeAll(files);
            thatChildren.removeAll(folders);
            same = same && thatChildren.isEmpty();

            HashMap<SeawindFolder, SeawindFolder> thatFolderMap = new HashMap<SeawindFolder, SeawindFolder>();
            collectFoldersMap(((SeawindFolder) spath), thatFolderMap);

            HashMap<SeawindFolder, SeawindFolder> thisFolderMap = new HashMap<SeawindFolder, SeawindFolder>();
            collectFoldersMap(this, thisFolderMap);

            for (SeawindFolder sf : thisFolderMap.keySet()) {
                SeawindFolder thatFD = thatFolderMap.get(sf);
                same = same && thatFD != null
                        && thatFD.creationTime == sf.creationTime
                        && thatFD.modificationTime == sf.modificationTime;
            }
            return same;
        }
        return same;
    }

    /**
     * Maps every folder in the subtree to itself, so a folder from one tree can fetch the
     * path-equal instance of the other tree and read its timestamps.
     */
    private static void collectFoldersMap(SeawindFolder folder,
            HashMap<SeawindFolder, SeawindFolder> folders) {
        folders.put(folder, folder);
        for (SeawindFolder sf : folder.getFolders()) {
            collectFoldersMap(sf, folders);
        }
    }

    public JSONObject toJSON() {
        JSONObject object = new JSONObject();
        // The title is written still encoded, as the JSON constructor expects; a null title
        // becomes "".
        object.put("title", title != null ? title : "");
        object.put("modificationTime", modificationTime);
        object.put("creationTime", creationTime);
        JSONArray fileArray = new JSONArray();
        for (SeawindFile file : files) {
            fileArray.put(file.toJSON());
        }
        JSONArray folderArray = new JSONArray();
        for (SeawindFolder folder : folders) {
            folderArray.put(folder.toJSON());
        }
        // Empty arrays are left out, and the constructor treats a missing array as no children.
        if (fileArray.length() > 0) {
            object.put("files", fileArray);
        }
        if (folderArray.length() > 0) {
            object.put("folders", folderArray);
        }
        return object;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SeawindFolder)) {
            return false;
        }
        // Equality is by path only, so folders with the same path in separate trees are equal even
        // if their contents differ.
        return ((SeawindFolder) obj).getPath().equals(getPath());
    }

    @Override
    public int hashCode() {
        return this.getPath().hashCode();
    }

    @Override
    public String toString() {
        return "(" + this.getTitle() + ")" + "SeawindFolder("
                + this.getPath() + "): " + toJSON();
    }
}
