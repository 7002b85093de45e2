/*
 * Checks SeawindFolder trees against their JSON form and their paths. It covers a deep round trip
 * judged by isSameWith, the cut of titles to 50 characters, form-encoding of titles in paths,
 * paths and membership after renames, detaching on removal, and change detection by isSameWith
 * down to nested modification times.
 */
package org.fenbevo.seawind.internal.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

class SeawindFolderTest {

    /**
     * Fails unless the set holds exactly one element, which it then returns.
     */
    private static <T> T only(Set<T> set) {
        assertEquals(1, set.size());
        return set.iterator().next();
    }

    @Test
    void folderTreeRoundTripsThroughJson() {
        SeawindFolder root = new SeawindFolder("Root");
        SeawindFolder docs = new SeawindFolder("My Docs");
        root.addFolder(docs);
        SeawindFolder sub = new SeawindFolder("Sub");
        docs.addFolder(sub);
        sub.addFile(new SeawindFile("wb1"));

        SeawindFolder copy = new SeawindFolder(root.toJSON());

        assertTrue(copy.isSameWith(root));
        SeawindFolder copyDocs = only(copy.getFolders());
        SeawindFolder copySub = only(copyDocs.getFolders());
        assertEquals("My Docs", copyDocs.getTitle());
        // A file's path joins the titles from the root down to the file id, with spaces
        // form-encoded as "+".
        assertEquals("/Root/My+Docs/Sub/wb1", only(copySub.getFiles()).getPath());
        copyDocs.removeFolder(copySub);
        assertTrue(copyDocs.isEmpty());
    }

    @Test
    void titleIsCutTo50AndEncodedInPath() {
        SeawindFolder root = new SeawindFolder("Root");
        SeawindFolder folder = new SeawindFolder("x");
        root.addFolder(folder);
        // "a b/" plus 60 "c" is 64 characters; keeping the first 50 leaves "a b/" and 46 "c".
        String title = "a b/" + "c".repeat(60);

        folder.setTitle(title);

        assertEquals(title.substring(0, 50), folder.getTitle());
        // Form-encoding turns the space into "+" and the "/" into "%2F". A folder's path ends with
        // "/".
        assertEquals("/Root/a+b%2F" + "c".repeat(46) + "/", folder.getPath());
    }

    @Test
    void renamedFoldersKeepTheirContentFoundAndRemovable() {
        SeawindFolder root = new SeawindFolder("Root");
        SeawindFolder a = new SeawindFolder("A");
        SeawindFolder b = new SeawindFolder("B");
        SeawindFile file = new SeawindFile("wb");
        root.addFolder(a);
        a.addFolder(b);
        a.addFile(file);

        a.setTitle("C");
        root.setTitle("Top");

        // Both renames appear, so a path is built from the parents' current titles.
        assertEquals("/Top/C/B/", b.getPath());
        // The renamed folder is still found in its parent's set, so a title change does not break
        // membership.
        assertTrue(root.getFolders().contains(a));
        a.removeFolder(b);
        a.removeFile(file);
        assertTrue(a.isEmpty());
        // Removal detaches the folder from its parent.
        assertNull(b.getOwnedParent());
        root.removeFolder(a);
        assertTrue(root.isEmpty());
    }

    @Test
    void isSameWithSeesChildrenAndNestedTimes() {
        SeawindFolder root = new SeawindFolder("Root");
        SeawindFolder a = new SeawindFolder("A");
        root.addFolder(a);
        a.addFolder(new SeawindFolder("B"));
        SeawindFolder timeChanged = new SeawindFolder(root.toJSON());
        // Only the modification time of the innermost folder differs, yet isSameWith must see it.
        only(only(timeChanged.getFolders()).getFolders()).setModificationTime(1);
        SeawindFolder fileAdded = new SeawindFolder(root.toJSON());
        fileAdded.addFile(new SeawindFile("wb"));

        assertFalse(root.isSameWith(timeChanged));
        assertFalse(root.isSameWith(fileAdded));
    }

}
