package org.fenbevo.core;

import java.util.List;

/**
 * Holds a workbook's extensions, at most one per provider.
 */
public interface IWorkbookExtensionManager extends IWorkbookComponent {

    List<IWorkbookExtension> getExtensions();

    IWorkbookExtension getExtension(String providerName);

    IWorkbookExtension createExtension(String providerName);

    void deleteExtension(String providerName);

    List<String> getProviders();

}
