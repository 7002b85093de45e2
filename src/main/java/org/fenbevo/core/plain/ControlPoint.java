package org.fenbevo.core.plain;

import org.fenbevo.core.IControlPoint;

/**
 * A control point of a relationship in a plain workbook, which keeps no coordinates; the
 * relationship holds one per index.
 */
public class ControlPoint implements IControlPoint {

    public ControlPoint(Relationship relationship, int index) {
    }

}
