package org.fenbevo.core;

/**
 * The image of a topic.
 */
public interface IImage {

}
