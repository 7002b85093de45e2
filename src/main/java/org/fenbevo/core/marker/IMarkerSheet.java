package org.fenbevo.core.marker;

/**
 * Creates the markers of a workbook.
 */
public interface IMarkerSheet {

    /**
     * Creates a marker with a new id, registered in the workbook, whose image is kept at the
     * given path.
     */
    IMarker createMarker(String resourcePath);

}
