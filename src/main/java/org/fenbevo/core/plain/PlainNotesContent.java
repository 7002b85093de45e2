package org.fenbevo.core.plain;

import org.fenbevo.core.IPlainNotesContent;

/**
 * Adds a plain text body to notes content. An unset text reads back as "", and setting the text
 * dispatches no event.
 */
public class PlainNotesContent extends NotesContent implements
        IPlainNotesContent {

    private String textContent;

    public PlainNotesContent(Workbook ownerWorkbook, String format) {
        super(ownerWorkbook, format);
        this.textContent = null;
    }

    @Override
    public String getTextContent() {
        return (textContent == null) ? "" : textContent; //$NON-NLS-1$
    }

    @Override
    public void setTextContent(String textContent) {
        this.textContent = textContent;
    }

}
