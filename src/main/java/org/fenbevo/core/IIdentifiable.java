package org.fenbevo.core;

/**
 * An object with an id that is unique within its workbook.
 */
public interface IIdentifiable {

    String getId();

}
