package org.fenbevo.core.net.internal;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * Reports the number of bytes written to the monitor with {@link IProgressMonitor#worked(int)}.
 * Every write first checks the monitor and throws {@link OperationCanceledException} once it is
 * cancelled.
 */
public class MonitoredOutputStream extends FilterOutputStream {

    private final IProgressMonitor monitor;

    public MonitoredOutputStream(OutputStream out, IProgressMonitor monitor) {
        super(out);
        this.monitor = monitor;
    }

    private void checkCanceled() {
        if (monitor.isCanceled())
            throw new OperationCanceledException();
    }

    @Override
    public void write(int b) throws IOException {
        checkCanceled();
        out.write(b);
        monitor.worked(1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        checkCanceled();
        out.write(b, off, len);
        if (len > 0) {
            monitor.worked(len);
        }
    }

}
