/*
 * Describes a topic's ancestry by following parent-topic links from that topic up to the root. The
 * inner iterator returns the start topic first, then each parent until getParentTopic gives null.
 * Every query makes a new iterator, so results follow the tree as it is at call time. The last
 * topic reached counts as the root, and the sheet and workbook are found from its parent sheet.
 */
package org.fenbevo.core.plain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.fenbevo.core.ISheet;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.ITopicPath;
import org.fenbevo.core.IWorkbook;

public class TopicPath implements ITopicPath {

    private class TopicPathIterator implements Iterator<Topic> {

        private Topic nextTopic;

        private TopicPathIterator() {
            nextTopic = topic;
        }

        private Topic findNextTopic(Topic t) {
            return t.getParentTopic();
        }

        public boolean hasNext() {
            if (nextTopic != null)
                return true;
            return false;
        }

        /**
         * Returns the current topic and moves to its parent; past the root it throws
         * NoSuchElementException.
         */
        public Topic next() {
            Topic n = nextTopic;
            if (n == null)
                throw new NoSuchElementException();
            nextTopic = findNextTopic(n);
            return n;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

    }

    /**
     * The deepest topic of the path; every walk starts here.
     */
    private Topic topic;

    public TopicPath(Topic topic) {
        this.topic = topic;
    }

    /**
     * Collects the topics from leaf to root, adds the sheet and then the workbook when present,
     * and reverses the list. Example: topic T under root R on sheet S in workbook W collects
     * [T,R,S,W] and returns [W,S,R,T]. If the root has no sheet, only topics are listed.
     */
    public List<Object> toList() {
        List<Object> list = new ArrayList<Object>();
        Iterator<Topic> topicIt = new TopicPathIterator();
        Topic rootTopic = null;
        while (topicIt.hasNext()) {
            Topic t = topicIt.next();
            list.add(t);
            rootTopic = t;
        }
        if (rootTopic != null) {
            Sheet sheet = rootTopic.getParentSheet();
            if (sheet != null) {
                list.add(sheet);
                IWorkbook workbook = sheet.getParent();
                if (workbook != null)
                    list.add(workbook);
            }
        }
        Collections.reverse(list);
        return list;
    }

    /**
     * Same walk without sheet or workbook, reversed so the root comes first and the start topic
     * last.
     */
    public List<ITopic> toTopicList() {
        Iterator<Topic> topicIt = new TopicPathIterator();
        List<ITopic> list = new ArrayList<ITopic>();
        while (topicIt.hasNext()) {
            list.add(topicIt.next());
        }
        Collections.reverse(list);
        return list;
    }

    public IWorkbook getWorkbook() {
        Iterator<Topic> topicIt = new TopicPathIterator();
        Topic rootTopic = null;
        while (topicIt.hasNext()) {
            rootTopic = topicIt.next();
        }
        if (rootTopic != null) {
            Sheet sheet = rootTopic.getParentSheet();
            if (sheet != null) {
                return sheet.getParent();
            }
        }
        return null;
    }

    public ISheet getSheet() {
        Iterator<Topic> topicIt = new TopicPathIterator();
        Topic rootTopic = null;
        while (topicIt.hasNext()) {
            rootTopic = topicIt.next();
        }
        if (rootTopic != null) {
            return rootTopic.getParentSheet();
        }
        return null;
    }

    /**
     * The root is returned only when it has a parent sheet; a chain that is not on a sheet gives
     * null.
     */
    public ITopic getRootTopic() {
        Iterator<Topic> topicIt = new TopicPathIterator();
        Topic rootTopic = null;
        while (topicIt.hasNext()) {
            rootTopic = topicIt.next();
        }
        if (rootTopic != null) {
            Sheet sheet = rootTopic.getParentSheet();
            if (sheet != null) {
                return rootTopic;
            }
        }
        return null;
    }

    /**
     * Compares with equals against every topic on the path, including the start topic itself.
     */
    public boolean contains(ITopic topic) {
        if (topic == null)
            return false;
        Iterator<Topic> topicIt = new TopicPathIterator();
        while (topicIt.hasNext()) {
            if (topic.equals(topicIt.next())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null ancestor gives true. Otherwise the first topic on the walk equal to the ancestor
     * decides: true if it is not the start topic by identity, false if it is, so a topic is not
     * its own descendant.
     */
    public boolean isDescendentOf(ITopic ancestor) {
        if (ancestor == null)
            return true;
        Iterator<Topic> topicIt = new TopicPathIterator();
        Topic t;
        while (topicIt.hasNext()) {
            t = topicIt.next();
            if (ancestor.equals(t)) {
                if (t != topic)
                    return true;
                return false;
            }
        }
        return false;
    }
}
