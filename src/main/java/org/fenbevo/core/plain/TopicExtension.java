/*
 * Holds one provider-named extension of a topic: a content element created together with it and a
 * list of resource refs. Workbook, sheet and parent all resolve through the owner topic, and
 * events go out through that topic's event support with the topic as source. The extension starts
 * as an orphan. onParented and onOrphan cascade to the content and the refs, while add and remove
 * cascade to a ref only when the extension itself is attached.
 */
package org.fenbevo.core.plain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.fenbevo.core.IResourceRef;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.ITopicExtension;
import org.fenbevo.core.ITopicExtensionElement;
import org.fenbevo.core.IWorkbook;

public class TopicExtension implements ITopicExtension {

    /**
     * Event type dispatched on the owner topic when a resource ref is appended.
     */
    public static final String ResourceRefAdd = "resourceRefAdd"; //$NON-NLS-1$

    public static final String ResourceRefRemove = "resourceRefRemove"; //$NON-NLS-1$

    /**
     * The name given to the content element built in the constructor.
     */
    public static final String CONTENT_NAME = "content"; //$NON-NLS-1$

    private final Topic ownerTopic;

    private final String providerName;

    private boolean orphan;

    /**
     * Created once in the constructor; no method here replaces it.
     */
    private TopicExtensionElement content;

    /**
     * A ref already in the list is not appended, attached or dispatched again.
     */
    private List<ResourceRef> resourceRefs;

    public TopicExtension(Topic ownerTopic, String providerName) {
        this.ownerTopic = ownerTopic;
        this.providerName = providerName;
        this.orphan = true;
        this.content = new TopicExtensionElement(this, CONTENT_NAME);
        this.resourceRefs = new ArrayList<ResourceRef>();
    }

    /**
     * Any other adapter class yields null.
     */
    public <T> T getAdapter(Class<T> adapter) {
        if (IWorkbook.class.equals(adapter))
            return adapter.cast(getOwnedWorkbook());
        if (ISheet.class.equals(adapter))
            return adapter.cast(getOwnedSheet());
        if (ITopic.class.equals(adapter))
            return adapter.cast(getParent());
        return null;
    }

    public ITopic getParent() {
        return ownerTopic;
    }

    public ISheet getOwnedSheet() {
        return ownerTopic.getOwnedSheet();
    }

    public IWorkbook getOwnedWorkbook() {
        return ownerTopic.getOwnedWorkbook();
    }

    public boolean isOrphan() {
        return orphan;
    }

    public String getProviderName() {
        return providerName;
    }

    public ITopicExtensionElement getContent() {
        return content;
    }

    public List<IResourceRef> getResourceRefs() {
        return Collections.unmodifiableList(resourceRefs);
    }

    public void addResourceRef(IResourceRef ref) {
        // The ref must be a ResourceRef from the same workbook, otherwise IllegalArgumentException
        // is thrown. The contains check uses equals, and the event names the owner topic as
        // source, not this extension.
        if (ref == null || !(ref instanceof ResourceRef)
                || (ref.getOwnedWorkbook() != getOwnedWorkbook()))
            throw new IllegalArgumentException();

        ResourceRef r = (ResourceRef) ref;
        if (!resourceRefs.contains(r) && resourceRefs.add(r)) {
            if (!isOrphan()) {
                r.onParented();
            }
            ownerTopic.getCoreEventSupport().dispatchTargetChange(ownerTopic,
                    ResourceRefAdd, r);
        }
    }

    public void removeResourceRef(IResourceRef ref) {
        if (ref == null || !(ref instanceof ResourceRef)
                || (ref.getOwnedWorkbook() != getOwnedWorkbook()))
            throw new IllegalArgumentException();
        ResourceRef r = (ResourceRef) ref;
        // The ref is orphaned before it leaves the list, mirroring the order in addResourceRef;
        // remove drops the first equal element.
        if (resourceRefs.contains(r)) {
            if (!isOrphan()) {
                r.onOrphan();
            }
            resourceRefs.remove(r);
            ownerTopic.getCoreEventSupport().dispatchTargetChange(ownerTopic,
                    ResourceRefRemove, r);
        }
    }

    /**
     * Clears the flag before cascading to the content and then to each resource ref.
     */
    protected void onParented() {
        this.orphan = false;
        content.onParented();
        for (ResourceRef r : resourceRefs) {
            r.onParented();
        }
    }

    /**
     * Runs in the reverse order of onParented: refs first, then content, and the flag is set last.
     */
    protected void onOrphan() {
        for (ResourceRef r : resourceRefs) {
            r.onOrphan();
        }
        content.onOrphan();
        this.orphan = true;
    }

}
