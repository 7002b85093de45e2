/*
 * Tests ExtensionsSerializer, which turns the extensions held by a WorkbookExtensionManager into
 * JSON and copies the files they reference into a separate ByteArrayStorage. addFile writes bytes
 * into the workbook manifest, then creates a file-entry ref to that path and attaches it to the
 * extension, so each test sets up both the file and its reference.
 */
package org.fenbevo.seawind.internal.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.fenbevo.core.IResourceRef;
import org.fenbevo.core.IWorkbookExtension;
import org.fenbevo.core.IWorkbookExtensionElement;
import org.fenbevo.core.io.ByteArrayStorage;
import org.fenbevo.core.plain.Workbook;
import org.fenbevo.core.plain.WorkbookExtensionManager;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ExtensionsSerializerTest {

    private final Workbook workbook = new Workbook();

    private final WorkbookExtensionManager manager = new WorkbookExtensionManager(workbook);

    private final ByteArrayStorage resources = new ByteArrayStorage();

    private IResourceRef addFile(IWorkbookExtension ext, String path, byte[] bytes)
            throws IOException {
        try (OutputStream out = workbook.getManifest().createFileEntry(path).openOutputStream()) {
            out.write(bytes);
        }
        IResourceRef ref = workbook.createResourceRef("file-entry", path);
        ext.addResourceRef(ref);
        return ref;
    }

    @Test
    void extensionsAreSerializedWithTheirResources() throws IOException {
        IWorkbookExtension ext = manager.createExtension("org.example.tasks");
        IWorkbookExtensionElement content = ext.getContent();
        content.setAttribute("version", "2");
        IWorkbookExtensionElement task = content.createChild("task");
        task.setAttribute("done", "true");
        task.createChild("note").setTextContent("Buy milk");
        byte[] png = { (byte) 0x89, 'P', 'N', 'G', 0, 7 };
        addFile(ext, "resources/abc.png", png);

        JSONObject json = new ExtensionsSerializer(manager, resources).serialize();

        // Refs are written as "attachment:" plus the path. Root attributes go under attrs and
        // child elements under content with their names, and an element holding only text gets
        // that text as its content string.
        JSONObject expected = new JSONObject("{\"extensions\":[{\"provider\":\"org.example.tasks\","
                + "\"resourceRefs\":[\"attachment:resources/abc.png\"],"
                + "\"attrs\":{\"version\":\"2\"},\"content\":[{\"name\":\"task\","
                + "\"attrs\":{\"done\":\"true\"},"
                + "\"content\":[{\"name\":\"note\",\"content\":\"Buy milk\"}]}]}]}");
        // similar compares the JSON structure regardless of key order, and the actual JSON is the
        // failure message.
        assertTrue(expected.similar(json), json.toString());
        // The file under resources/abc.png is copied to the entry "abc", without the folder and
        // the suffix.
        assertArrayEquals(png, resources.getInputSource().openEntryStream("abc").readAllBytes());
    }

    @Test
    void onlyFileEntriesStillReferencedUnderResourcesAreKept() throws IOException {
        IWorkbookExtension ext = manager.createExtension("p");
        // This ref is removed, so its file is not copied.
        ext.removeResourceRef(addFile(ext, "resources/gone.png", new byte[] { 1 }));
        // A path outside resources/ stays listed as a ref but is not copied.
        addFile(ext, "other/out.png", new byte[] { 2 });
        // A url ref is left out of resourceRefs, which lists only the one file-entry ref.
        ext.addResourceRef(workbook.createResourceRef("url", "http://example.com/x"));
        addFile(manager.createExtension("deleted"), "resources/dead.png", new byte[] { 3 });
        // A deleted extension's files are not copied, so the storage ends up with no entries at
        // all.
        manager.deleteExtension("deleted");

        JSONObject json = new ExtensionsSerializer(manager, resources).serialize();

        assertEquals(List.of("attachment:other/out.png"), json.getJSONArray("extensions")
                .getJSONObject(0).getJSONArray("resourceRefs").toList());
        assertFalse(resources.getInputSource().getEntries().hasNext());
    }

}
