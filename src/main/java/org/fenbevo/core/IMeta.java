/*
 * Holds string values by key path, plus structured entries that come from createMetaData for a
 * schema type and are attached with addMetaData or detached with removeMetaData.
 */
package org.fenbevo.core;

import java.util.Set;

/**
 * Workbook metadata, as string values by key path.
 */
public interface IMeta extends IAdaptable, IWorkbookComponent {

    String getValue(String keyPath);

    void setValue(String keyPath, String value);

    Set<String> getKeyPaths();

    IMetaData[] getMetaData(String keyPath);

    IMetaData createMetaData(String metaDataSchemaType);

    void addMetaData(IMetaData metaData);

    void removeMetaData(IMetaData metaData);

}
