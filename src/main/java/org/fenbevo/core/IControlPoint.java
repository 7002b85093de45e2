package org.fenbevo.core;

/**
 * A control point of a relationship's line.
 */
public interface IControlPoint {

}
