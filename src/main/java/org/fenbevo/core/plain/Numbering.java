/*
 * Holds the numbering settings of one topic: format, prefix, suffix, separator, and whether parent
 * numbers are prepended. Each setter stores a new value only when it differs, then dispatches a
 * named change event through the owning topic's event support. The computed format and separator
 * fall back to the parent topic's computed value while the owning topic has type "attached". A
 * chain of attached topics therefore inherits from the nearest ancestor that sets its own value.
 * Sheet, workbook and orphan state all come from the owning topic.
 */
package org.fenbevo.core.plain;

import org.fenbevo.core.INumbering;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.core.event.ICoreEventListener;
import org.fenbevo.core.event.ICoreEventRegistration;
import org.fenbevo.core.event.ICoreEventSource;
import org.fenbevo.core.event.ICoreEventSupport;

/**
 * 
 * A plain Workbook-based implementation of {@link INumbering}.
 * 
 */
public class Numbering implements INumbering, ICoreEventSource {

    private final Topic ownerTopic;

    private String format;

    private String prefix;

    private String suffix;

    private String separator;

    /**
     * Starts true, so a new numbering prepends parent numbers until told otherwise.
     */
    private boolean prependsParentNumber;

    public Numbering(Topic ownerTopic) {
        this.ownerTopic = ownerTopic;
        // Null means unset, and the computed getters treat an unset format or separator as a
        // request to inherit.
        this.format = null;
        this.prefix = null;
        this.suffix = null;
        this.separator = null;
        this.prependsParentNumber = true;
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        if (IWorkbook.class.equals(adapter))
            return adapter.cast(getOwnedWorkbook());
        if (ISheet.class.equals(adapter))
            return adapter.cast(getOwnedSheet());
        if (ITopic.class.equals(adapter))
            return adapter.cast(getParent());
        return null;
    }

    @Override
    public ITopic getParent() {
        return ownerTopic;
    }

    @Override
    public ISheet getOwnedSheet() {
        return ownerTopic.getOwnedSheet();
    }

    @Override
    public IWorkbook getOwnedWorkbook() {
        return ownerTopic.getOwnedWorkbook();
    }

    @Override
    public boolean isOrphan() {
        return ownerTopic.isOrphan();
    }

    @Override
    public String getNumberFormat() {
        return format;
    }

    @Override
    public String getPrefix() {
        return prefix;
    }

    @Override
    public String getSuffix() {
        return suffix;
    }

    public String getSeparator() {
        return separator;
    }

    @Override
    public boolean prependsParentNumbers() {
        return prependsParentNumber;
    }

    @Override
    public void setFormat(String format) {
        String oldFormat = this.format;
        // Identity covers two nulls and equals covers equal strings, so only a real change is
        // stored and announced; the other string setters below follow the same rule.
        if (format == oldFormat
                || (format != null && format.equals(oldFormat)))
            return;
        this.format = format;
        getCoreEventSupport().dispatchValueChange(this, "numberingFormat", //$NON-NLS-1$
                oldFormat, format);
    }

    @Override
    public void setPrefix(String prefix) {
        String oldPrefix = this.prefix;
        if (prefix == oldPrefix
                || (prefix != null && prefix.equals(oldPrefix)))
            return;
        this.prefix = prefix;
        getCoreEventSupport().dispatchValueChange(this, "numberingPrefix", //$NON-NLS-1$
                oldPrefix, prefix);
    }

    @Override
    public void setSuffix(String suffix) {
        String oldSuffix = this.suffix;
        if (suffix == oldSuffix
                || (suffix != null && suffix.equals(oldSuffix)))
            return;
        this.suffix = suffix;
        getCoreEventSupport().dispatchValueChange(this, "numberingSuffix", //$NON-NLS-1$
                oldSuffix, suffix);
    }

    public void setSeparator(String separator) {
        String oldSeparator = this.separator;
        if (separator == oldSeparator
                || (separator != null && separator.equals(oldSeparator)))
            return;
        this.separator = separator;
        getCoreEventSupport().dispatchValueChange(this,
                "numberingSeparator", oldSeparator, separator); //$NON-NLS-1$
    }

    @Override
    public void setPrependsParentNumbers(boolean prepend) {
        boolean oldPrepend = this.prependsParentNumber;
        // The old and new flags go into the event as boxed Boolean values.
        if (prepend == oldPrepend)
            return;

        this.prependsParentNumber = prepend;
        getCoreEventSupport().dispatchValueChange(this,
                "parentNumberingPrepending", oldPrepend, prepend); //$NON-NLS-1$
    }

    /**
     * The parent returned here is the owning topic itself, so the grandparent is that topic's
     * parent topic, whose numbering supplies the inherited format. A topic with no parent yields
     * null.
     */
    public String getParentFormat() {
        ITopic parent = getParent();
        if (parent != null) {
            ITopic grandParent = parent.getParent();
            if (grandParent != null) {
                return grandParent.getNumbering().getComputedFormat();
            }
        }
        return null;
    }

    /**
     * Example: a root topic with format "1" and an attached child with no format gives the child
     * "1" through getParentFormat. An attached grandchild with no format also gives "1", by
     * recursing through the child.
     */
    @Override
    public String getComputedFormat() {
        String format = getNumberFormat();
        if (format != null)
            return format;

        ITopic parent = getParent();
        // A topic of any other type, including a null type, never inherits and gets null when its
        // own format is unset.
        if (!"attached".equals(parent.getType())) //$NON-NLS-1$
            return null;

        return getParentFormat();
    }

    /**
     * Walks to the parent topic the same way as getParentFormat, but for the separator.
     */
    public String getParentSeparator() {
        ITopic parent = getParent();
        if (parent != null) {
            ITopic grandParent = parent.getParent();
            if (grandParent != null) {
                return grandParent.getNumbering().getComputedSeparator();
            }
        }
        return null;
    }

    /**
     * Resolves like getComputedFormat: an explicit separator wins, otherwise an attached topic
     * takes its parent topic's computed separator.
     */
    @Override
    public String getComputedSeparator() {
        String separator = getSeparator();
        if (separator != null)
            return separator;

        ITopic parent = getParent();
        if (!"attached".equals(parent.getType())) //$NON-NLS-1$
            return null;

        return getParentSeparator();
    }

    @Override
    public ICoreEventRegistration registerCoreEventListener(String type,
            ICoreEventListener listener) {
        return getCoreEventSupport().registerCoreEventListener(this, type,
                listener);
    }

    @Override
    public ICoreEventSupport getCoreEventSupport() {
        return ownerTopic.getCoreEventSupport();
    }

}
