package org.fenbevo.core;

import java.util.List;

/**
 * One sheet of a workbook: a root topic and the relationships drawn on it.
 */
public interface ISheet extends IIdentifiable, IWorkbookComponent, IAdaptable {

    IWorkbook getParent();

    ITopic getRootTopic();

    void addRelationship(IRelationship relationship);

    void removeRelationship(IRelationship relationship);

    List<IRelationship> getRelationships();

}
