package org.fenbevo.core.plain;

/**
 * Notes content in the "html" format. The plain model keeps no HTML body.
 */
public class HtmlNotesContent extends NotesContent {

    public HtmlNotesContent(Workbook ownerWorkbook, String format) {
        super(ownerWorkbook, format);
    }

}
