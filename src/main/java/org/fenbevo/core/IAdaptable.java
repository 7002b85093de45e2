package org.fenbevo.core;

/**
 * An object that can answer for other types it is tied to, such as its workbook or sheet.
 */
public interface IAdaptable {

    /**
     * Returns null when this object has nothing of that type.
     */
    <T> T getAdapter(Class<T> adapter);

}
