package org.fenbevo.core;

/**
 * Keeps the comments of a workbook.
 */
public interface ICommentManager {

}
