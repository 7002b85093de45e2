/*
 * Holds a marker's id and resource path, both fixed at construction, along with one
 * WorkbookMarkerResource built from the manifest. getResource returns that same resource on every
 * call, and the marker has no setters.
 */
package org.fenbevo.core.plain;

import org.fenbevo.core.IManifest;
import org.fenbevo.core.marker.AbstractMarkerResource;
import org.fenbevo.core.marker.IMarker;

/**
 * A marker whose image bytes are kept in the workbook's manifest.
 */
public class Marker implements IMarker {

    private final String id;

    private final String resourcePath;

    private final WorkbookMarkerResource resource;

    public Marker(String id, String resourcePath, IManifest manifest) {
        this.id = id;
        this.resourcePath = resourcePath;
        // The resource is handed this marker before the constructor has finished.
        this.resource = new WorkbookMarkerResource(this, manifest);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getResourcePath() {
        return resourcePath;
    }

    @Override
    public AbstractMarkerResource getResource() {
        return resource;
    }

}
