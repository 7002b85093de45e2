package org.fenbevo.core;

/**
 * A part of a workbook. It is an orphan while it is not attached to the workbook's tree.
 */
public interface IWorkbookComponent {

    IWorkbook getOwnedWorkbook();

    boolean isOrphan();

}
