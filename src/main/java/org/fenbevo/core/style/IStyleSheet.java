package org.fenbevo.core.style;

/**
 * The styles of a workbook.
 */
public interface IStyleSheet {

}
