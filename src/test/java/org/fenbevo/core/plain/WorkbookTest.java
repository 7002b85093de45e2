package org.fenbevo.core.plain;

import static org.junit.jupiter.api.Assertions.assertSame;

import org.fenbevo.core.ITopic;
import org.fenbevo.core.IWorkbook;
import org.junit.jupiter.api.Test;

class WorkbookTest {

    @Test
    void childOfPrimaryRootIsFoundById() {
        IWorkbook workbook = new Workbook();
        ITopic child = workbook.createTopic();
        workbook.getPrimarySheet().getRootTopic().add(child);
        assertSame(child, workbook.findTopic(child.getId()));
    }

}
