package org.fenbevo.core;

import java.util.List;

/**
 * The data one provider keeps on a topic: a content element tree and resource references.
 */
public interface ITopicExtension extends IAdaptable, IWorkbookComponent {

    ITopic getParent();

    ISheet getOwnedSheet();

    String getProviderName();

    ITopicExtensionElement getContent();

    List<IResourceRef> getResourceRefs();

    void addResourceRef(IResourceRef ref);

    void removeResourceRef(IResourceRef ref);

}
