/*
 * Decorates an input source so that the streams it hands out are wrapped in MonitoredInputStream
 * to report to a progress monitor. Existence, listing, size and time queries go straight to the
 * wrapped source. With a null monitor it returns the wrapped source's streams unchanged.
 */
package org.fenbevo.seawind.internal.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.fenbevo.core.io.IInputSource;
import org.fenbevo.core.net.internal.MonitoredInputStream;

public class MonitoredInputSource implements IInputSource {

    /**
     * Protected, so subclasses can call the undecorated source directly.
     */
    protected final IInputSource source;

    /**
     * May be null, which turns off all stream wrapping.
     */
    private IProgressMonitor monitor;

    public MonitoredInputSource(IInputSource source,
            IProgressMonitor monitor) {
        this.source = source;
        this.monitor = monitor;
    }

    @Override
    public boolean hasEntry(String entryName) {
        return source.hasEntry(entryName);
    }

    @Override
    public Iterator<String> getEntries() {
        return source.getEntries();
    }

    @Override
    public boolean isEntryAvailable(String entryName) {
        return source.isEntryAvailable(entryName);
    }

    @Override
    public InputStream getEntryStream(String entryName) {
        InputStream stream = source.getEntryStream(entryName);
        // A null stream is passed back as is rather than wrapped.
        if (stream != null && monitor != null) {
            return new MonitoredInputStream(stream, monitor);
        }
        return stream;
    }

    @Override
    public InputStream openEntryStream(String entryName) throws IOException {
        InputStream stream = source.openEntryStream(entryName);
        // Here only the monitor is checked before wrapping, unlike getEntryStream.
        if (monitor != null) {
            return new MonitoredInputStream(stream, monitor);
        }
        return stream;
    }

    @Override
    public long getEntrySize(String entryName) {
        return source.getEntrySize(entryName);
    }

    @Override
    public long getEntryTime(String entryName) {
        return source.getEntryTime(entryName);
    }

}
