/*
 * Output-side counterpart of MonitoredInputSource. Streams from the wrapped target are wrapped in
 * MonitoredOutputStream to report to the monitor, while availability and entry-time calls are
 * forwarded unchanged. A null monitor leaves the raw streams unwrapped.
 */
package org.fenbevo.seawind.internal.core;

import java.io.IOException;
import java.io.OutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.fenbevo.core.io.IOutputTarget;
import org.fenbevo.core.net.internal.MonitoredOutputStream;

public class MonitoredOutputTarget implements IOutputTarget {

    protected final IOutputTarget target;

    private IProgressMonitor monitor;

    public MonitoredOutputTarget(IOutputTarget target,
            IProgressMonitor monitor) {
        this.target = target;
        this.monitor = monitor;
    }

    @Override
    public boolean isEntryAvailable(String entryName) {
        return target.isEntryAvailable(entryName);
    }

    @Override
    public OutputStream getEntryStream(String entryName) {
        OutputStream stream = target.getEntryStream(entryName);
        // A null stream is passed back as is rather than wrapped.
        if (stream != null && monitor != null) {
            return new MonitoredOutputStream(stream, monitor);
        }
        return stream;
    }

    @Override
    public OutputStream openEntryStream(String entryName) throws IOException {
        OutputStream stream = target.openEntryStream(entryName);
        if (monitor != null) {
            return new MonitoredOutputStream(stream, monitor);
        }
        return stream;
    }

    @Override
    public void setEntryTime(String entryName, long time) {
        // Forwarded directly; setting a time opens no stream, so it reports nothing to the
        // monitor.
        target.setEntryTime(entryName, time);
    }

}
