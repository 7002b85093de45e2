package org.fenbevo.core.net.internal;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * Reports the number of bytes read to the monitor with {@link IProgressMonitor#worked(int)}.
 * Every read first checks the monitor and throws {@link OperationCanceledException} once it is
 * cancelled.
 */
public class MonitoredInputStream extends FilterInputStream {

    private final IProgressMonitor monitor;

    public MonitoredInputStream(InputStream in, IProgressMonitor monitor) {
        super(in);
        this.monitor = monitor;
    }

    private void checkCanceled() {
        if (monitor.isCanceled())
            throw new OperationCanceledException();
    }

    @Override
    public int read() throws IOException {
        checkCanceled();
        int b = super.read();
        if (b >= 0) {
            monitor.worked(1);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        checkCanceled();
        int n = super.read(b, off, len);
        if (n > 0) {
            monitor.worked(n);
        }
        return n;
    }

}
