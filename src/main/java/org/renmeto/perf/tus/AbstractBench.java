/*
 * Benchmark contract: expose config, warm up, then run at a target rate.
 */
package org.renmeto.perf.tus;

import org.HdrHistogram.Recorder;

public interface AbstractBench {
    TUSConfig getConfig();
    void warmup();
    double run(double targetRate, Recorder recorder, int time);
}
