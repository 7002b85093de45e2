package org.fenbevo.core;

import java.util.List;

/**
 * The path from a topic up to its workbook, listed root first.
 */
public interface ITopicPath {

    List<Object> toList();

    List<ITopic> toTopicList();

    IWorkbook getWorkbook();

    ISheet getSheet();

    ITopic getRootTopic();

    boolean contains(ITopic topic);

    boolean isDescendentOf(ITopic ancestor);

}
