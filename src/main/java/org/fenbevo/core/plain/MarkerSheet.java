package org.fenbevo.core.plain;

import org.fenbevo.core.IManifest;
import org.fenbevo.core.event.ICoreEventSupport;
import org.fenbevo.core.marker.IMarker;
import org.fenbevo.core.marker.IMarkerSheet;
import org.fenbevo.core.util.ObjectRegistry;

/**
 * Creates a workbook's markers and registers them by id.
 */
public class MarkerSheet implements IMarkerSheet {

    private final ObjectRegistry registry;

    private final IManifest manifest;

    /**
     * The event support is not used; creating a marker dispatches no event.
     */
    public MarkerSheet(ObjectRegistry registry, ICoreEventSupport eventSupport,
            IManifest manifest) {
        this.registry = registry;
        this.manifest = manifest;
    }

    @Override
    public IMarker createMarker(String resourcePath) {
        return registry.register(new Marker(registry.createUniqueId(), resourcePath, manifest));
    }

}
