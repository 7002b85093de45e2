package org.fenbevo.core.plain;

import org.fenbevo.core.ICommentManager;

/**
 * The comment manager of a plain workbook, which keeps no comments.
 */
public class CommentManager implements ICommentManager {

    public CommentManager(Workbook ownerWorkbook) {
    }

}
