/*
 * Tests MonitoredOutputTarget and MonitoredInputSource, which wrap storage streams, report each
 * byte they move to a progress monitor, and throw OperationCanceledException once the monitor is
 * cancelled. CountingMonitor sums the reported work so the tests can check it against byte counts.
 */
package org.fenbevo.seawind.internal.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.fenbevo.core.io.ByteArrayStorage;
import org.junit.jupiter.api.Test;

class MonitoredStreamsTest {

    private static class CountingMonitor extends NullProgressMonitor {
        int worked;

        @Override
        public void worked(int work) {
            worked += work;
        }
    }

    private final ByteArrayStorage storage = new ByteArrayStorage();

    private final CountingMonitor monitor = new CountingMonitor();

    private final byte[] data = new byte[10000];

    {
        // Seed 1 fills the same 10,000 bytes on every run.
        new Random(1).nextBytes(data);
    }

    @Test
    void streamsReportTheBytesTheyMove() throws IOException {
        try (OutputStream out = new MonitoredOutputTarget(storage.getOutputTarget(), monitor)
                .openEntryStream("e")) {
            out.write(data);
        }
        // One unit of work per byte, so 10,000 after the write and 20,000 after the read.
        assertEquals(data.length, monitor.worked);

        byte[] read = new MonitoredInputSource(storage.getInputSource(), monitor)
                .openEntryStream("e").readAllBytes();

        assertArrayEquals(data, read);
        assertEquals(2 * data.length, monitor.worked);
    }

    @Test
    void cancelledMonitorStopsTheStreams() throws IOException {
        // The entry is written without a monitor, so only the later read counts.
        try (OutputStream out = storage.getOutputTarget().openEntryStream("e")) {
            out.write(data);
        }
        InputStream in = new MonitoredInputSource(storage.getInputSource(), monitor)
                .getEntryStream("e");
        OutputStream out = new MonitoredOutputTarget(storage.getOutputTarget(), monitor)
                .getEntryStream("f");
        // Only this read of 100 bytes counts. After cancelling, the read and the write both throw
        // and add no work, so the total stays at 100.
        assertEquals(100, in.read(new byte[100]));

        monitor.setCanceled(true);

        assertThrows(OperationCanceledException.class, () -> in.read(new byte[100]));
        assertThrows(OperationCanceledException.class, () -> out.write(data));
        assertEquals(100, monitor.worked);
    }

}
