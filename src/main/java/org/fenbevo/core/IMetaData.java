package org.fenbevo.core;

/**
 * A structured metadata entry of a workbook.
 */
public interface IMetaData {

}
