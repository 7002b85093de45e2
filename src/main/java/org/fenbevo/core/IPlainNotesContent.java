package org.fenbevo.core;

/**
 * Notes content as plain text.
 */
public interface IPlainNotesContent extends INotesContent {

    String getTextContent();

    void setTextContent(String textContent);

}
