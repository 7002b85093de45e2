/*
 * Turns a workbook's extensions into a JSON object and copies the file-entry resources the
 * workbook references into a separate storage. serialize writes each extension's provider, its
 * file-entry resource ids converted to attachment URLs, and its element tree, which
 * serializeWorkbookExtensionElement builds recursively. It then copies every referenced resources/
 * entry through saveResource. The workbook must adapt to an ObjectRefManager.
 */
package org.fenbevo.seawind.internal.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.json.JSONArray;
import org.json.JSONObject;
import org.fenbevo.core.IFileEntry;
import org.fenbevo.core.IManifest;
import org.fenbevo.core.IResourceRef;
import org.fenbevo.core.IWorkbookExtension;
import org.fenbevo.core.IWorkbookExtensionElement;
import org.fenbevo.core.IWorkbookExtensionManager;
import org.fenbevo.core.io.IStorage;
import org.fenbevo.core.util.FileUtils;
import org.fenbevo.core.util.HyperlinkUtils;
import org.fenbevo.core.util.ObjectRefManager;

public class ExtensionsSerializer {

    private final IWorkbookExtensionManager extensionManager;

    private final IStorage resourceStorage;

    /**
     * Maps each original resource id to its attachment URL form. serialize adds entries and never
     * clears them, so they build up over repeated calls.
     */
    private Map<String, String> resourceIdMap = new HashMap<String, String>();

    public ExtensionsSerializer(IWorkbookExtensionManager extensionManager,
            IStorage resourceStorage) {
        this.extensionManager = extensionManager;
        this.resourceStorage = resourceStorage;
    }

    public JSONObject serialize() throws IOException {
        ObjectRefManager refManager = extensionManager
                .getOwnedWorkbook().getAdapter(ObjectRefManager.class);
        // Fails via Assert if the workbook supplies no ObjectRefManager. The ref manager provides
        // the file-entry paths that are saved below.
        Assert.isNotNull(refManager);
        JSONArray extensionArray = new JSONArray();
        for (IWorkbookExtension ext : extensionManager.getExtensions()) {
            JSONObject extObject = new JSONObject().put(Seawind.KEY_PROVIDER,
                    ext.getProviderName());
            JSONArray resourceRefArray = new JSONArray();
            for (IResourceRef ref : ext.getResourceRefs()) {
                // Only refs of type file-entry are written; refs of any other type are left out of
                // the output.
                if ("file-entry".equals(ref.getType())) { //$NON-NLS-1$
                    String oldId = ref.getResourceId();
                    String newId = HyperlinkUtils.toAttachmentURL(oldId);
                    resourceIdMap.put(oldId, newId);
                    resourceRefArray.put(newId);
                }
            }
            // An empty array is left out, so a missing resourceRefs key means the extension had no
            // file-entry refs.
            if (resourceRefArray.length() > 0) {
                extObject.put(Seawind.KEY_RESOURCE_REFS, resourceRefArray);
            }
            serializeWorkbookExtensionElement(extObject, ext.getContent());
            extensionArray.put(extObject);
        }
        IManifest manifest = extensionManager.getOwnedWorkbook().getManifest();
        // Resources are copied per workbook reference rather than per extension ref. Every
        // file-entry the workbook refers to is saved, even if no extension lists it.
        for (String entryPath : refManager
                .getRefsFor(extensionManager.getOwnedWorkbook(),
                        "file-entry")) { //$NON-NLS-1$
            saveResource(manifest, entryPath);
        }

        JSONObject extensionsObject = new JSONObject();
        // With no extensions the result is an empty object rather than one holding an empty array.
        if (extensionArray.length() > 0) {
            extensionsObject.put(Seawind.KEY_EXTENSIONS, extensionArray);
        }
        return extensionsObject;
    }

    private void saveResource(IManifest manifest, String entryPath)
            throws IOException {
        // Paths outside resources/, entries missing from the manifest, and directories are all
        // skipped without error.
        if (!entryPath.startsWith(Seawind.PATH_RESOURCES))
            return;
        IFileEntry entry = manifest.getFileEntry(entryPath);
        if (entry == null || entry.isDirectory())
            return;
        // Storage entries are named by the file name without its extension; for example, a name
        // abc.png is stored as abc. An entry already present is not rewritten, so a given name is
        // copied only once.
        PathInfo pathInfo = new PathInfo(entryPath);
        if (resourceStorage.getInputSource().hasEntry(pathInfo.hash))
            return;
        // The nested try blocks close the target before the source, and still close the source if
        // opening the target throws.
        InputStream sourceStream = entry.openInputStream();
        try {
            OutputStream targetStream = resourceStorage.getOutputTarget()
                    .openEntryStream(pathInfo.hash);
            try {
                FileUtils.transfer(sourceStream, targetStream, false);
            } finally {
                targetStream.close();
            }
        } finally {
            sourceStream.close();
        }
    }

    private void serializeWorkbookExtensionElement(JSONObject elementObject,
            IWorkbookExtensionElement element) {
        JSONObject attrMapObject = new JSONObject();
        for (String attrKey : element.getAttributeKeys()) {
            attrMapObject.put(attrKey, element.getAttribute(attrKey));
        }
        if (attrMapObject.length() > 0) {
            elementObject.put(Seawind.KEY_ATTRS, attrMapObject);
        }
        String textContent = element.getTextContent();
        // Text content takes precedence: children are serialized only when the text is null. In
        // that case content becomes an array of child objects, each carrying name, attrs and
        // content.
        if (textContent == null) {
            JSONArray childElementArray = new JSONArray();
            for (IWorkbookExtensionElement childElement : element.getChildren()) {
                // The name is set before the recursion adds attrs and content, so every level of
                // the tree has the same shape.
                JSONObject childElementObject = new JSONObject()
                        .put(Seawind.KEY_NAME, childElement.getName());
                serializeWorkbookExtensionElement(childElementObject,
                        childElement);
                childElementArray.put(childElementObject);
            }
            if (childElementArray.length() > 0) {
                elementObject.put(Seawind.KEY_CONTENT, childElementArray);
            }
        } else {
            elementObject.put(Seawind.KEY_CONTENT, textContent);
        }
    }

}
