package org.fenbevo.core;

/**
 * Something a relationship can connect, found by its id.
 */
public interface IRelationshipEnd {

    String getId();

    ISheet getOwnedSheet();

}
