package org.fenbevo.core;

/**
 * The numbering of a topic's children. Unset parts may be inherited from the parent topic.
 */
public interface INumbering extends IAdaptable, IWorkbookComponent {

    ITopic getParent();

    ISheet getOwnedSheet();

    String getNumberFormat();

    String getPrefix();

    String getSuffix();

    String getSeparator();

    boolean prependsParentNumbers();

    void setFormat(String format);

    void setPrefix(String prefix);

    void setSuffix(String suffix);

    void setSeparator(String separator);

    void setPrependsParentNumbers(boolean prepend);

    String getComputedFormat();

    String getComputedSeparator();

}
