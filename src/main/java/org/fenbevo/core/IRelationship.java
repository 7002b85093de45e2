/*
 * Declares a relationship whose two ends are reachable both as objects, through getEnd1 and
 * getEnd2, and as ids, which setEnd1Id and setEnd2Id change. Its owned sheet and its parent sheet
 * are given by separate getters.
 */
package org.fenbevo.core;

/**
 * A line between two relationship ends on one sheet.
 */
public interface IRelationship extends IIdentifiable, IWorkbookComponent, IAdaptable {

    void setTitleText(String titleText);

    String getTitleText();

    boolean hasTitle();

    ISheet getOwnedSheet();

    ISheet getParent();

    IRelationshipEnd getEnd1();

    String getEnd1Id();

    IRelationshipEnd getEnd2();

    String getEnd2Id();

    void setEnd1Id(String id);

    void setEnd2Id(String id);

    boolean checkAvailable();

    IControlPoint getControlPoint(int index);

}
