package org.fenbevo.core;

import java.util.List;

/**
 * The data one provider keeps on a workbook: a content element tree and resource references.
 */
public interface IWorkbookExtension extends IAdaptable, IWorkbookComponent {

    String getProviderName();

    IWorkbookExtensionElement getContent();

    List<IResourceRef> getResourceRefs();

    IResourceRef getResourceRef(String resourceId);

    void addResourceRef(IResourceRef ref);

    void removeResourceRef(IResourceRef ref);

}
