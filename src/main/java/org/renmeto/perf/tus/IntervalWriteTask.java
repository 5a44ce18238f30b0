/*
 * Drains a Recorder into an HdrHistogram log file. Each timer tick takes the latencies recorded
 * since the previous tick and appends them unless the interval is empty. Cancel writes one final
 * interval before closing the file.
 */
package org.renmeto.perf.tus;

import java.io.File;
import java.util.TimerTask;

import org.HdrHistogram.Histogram;
import org.HdrHistogram.HistogramLogWriter;
import org.HdrHistogram.Recorder;

public class IntervalWriteTask extends TimerTask {
    protected Recorder recorder;
    protected String name;
    protected Histogram intervalHistogram;
    protected HistogramLogWriter writer;

    public IntervalWriteTask(String hdrDir,
                             Recorder recorder,
                             String name) throws Exception {
        this.recorder = recorder;
        this.name = name;

        // mkdirs returns false when the directory already exists, so success is judged by checking
        // existence afterwards.
        new File(hdrDir).mkdirs();
        if (!new File(hdrDir).exists())
            throw new Exception("Failed to create dir: " + hdrDir);

        writer =
                new HistogramLogWriter(
                        new File(hdrDir, name));
    }

    @Override
    public synchronized void run() {
        // Handing back the previous histogram lets the Recorder reuse it instead of allocating a
        // new one each tick.
        intervalHistogram = recorder.getIntervalHistogram(intervalHistogram);
        if (intervalHistogram.getTotalCount() != 0)
            writer.outputIntervalHistogram(intervalHistogram);
    }

    @Override
    public synchronized boolean cancel() {
        // The latencies recorded since the last tick are written, then the log file is closed.
        run();
        writer.close();
        return super.cancel();
    }
}
