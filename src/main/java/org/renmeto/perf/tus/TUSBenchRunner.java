/*
 * Drives a latency benchmark. It first finds a high-bound rate by raising the bench's requested
 * rate until the achieved rate falls short by the target factor. It then sweeps percentages of
 * that bound, writing each run's interval histograms to a file. Finally it checks each SLA entry
 * against every recorded file using a moving window. processSLAResults reuses only the last stage,
 * rebuilding the result list from histogram files already on disk. Each SLA entry is a double
 * array of percentile, maximum latency in ms and window length in ms. Recorded values are divided
 * by 1,000,000 before being compared with the millisecond limit.
 */
package org.renmeto.perf.tus;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;

import org.HdrHistogram.Histogram;
import org.HdrHistogram.HistogramLogProcessor;
import org.HdrHistogram.HistogramLogReader;
import org.HdrHistogram.Recorder;
import org.tinylog.Logger;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

public class TUSBenchRunner {

    /**
     * Expects four positional arguments (directory, high bound, SLA list, range start) and splices
     * them into a YAML document loaded into TUSConfig, so args[2] must be YAML that parses to a
     * list of three-number lists. Fewer than four arguments throw ArrayIndexOutOfBoundsException.
     * generateResults never returns null, so the null check always passes here.
     */
    public static void processSLAResults(String[] args) throws Exception {
        String configStr = "histogramsDir: " + args[0]
                + "\nhighBound: " + args[1]
                + "\nslaConfig: " + args[2]
                + "\nrangeStartTime: " + args[3] + "\n";
        System.err.println("SLA config arg: " + configStr);

        Yaml yaml = new Yaml(new Constructor(TUSConfig.class));
        StringReader sr = new StringReader(configStr);
        TUSConfig config = yaml.load(sr);
        System.err.println("Loaded config:");
        System.err.println(config.toString());

        ArrayList<IterationResult> histograms = generateResults(config);
        if (histograms != null) {
            findConformingRate(config.getHistogramsDir(), config.getSlaConfig(), config.getRangeStartTime(), histograms);
        }

    }

    /**
     * Trace-only view that keeps one MovingWindowSumHistogram per SLA entry and updates them
     * through its add method. For each interval in the log it prints the interval end time
     * relative to the log start, then each window's total count in thousands and its percentile
     * value scaled to milliseconds.
     */
    public static void printMovingWindowIntervalHistogram(String hdrDir, IterationResult result, ArrayList<double[]> slaConfig) throws Exception {
        try (HistogramLogReader hdrReader = new HistogramLogReader(new File(hdrDir, result.intervalHistogramName))) {
            final double rangeStartTimeSec = 0;
            final double rangeEndTimeSec = Double.MAX_VALUE;

            Histogram intervalHistogram = (Histogram) hdrReader.nextIntervalHistogram(rangeStartTimeSec, rangeEndTimeSec);

            StringBuilder headerBuilder = new StringBuilder(String.format("%30s", "interval endtime"));

            ArrayList<MovingWindowSumHistogram> movingWindowSumHistogramList = new ArrayList<>();

            for (int i = 0; i < slaConfig.size(); i++) {
                double[] sla = slaConfig.get(i);
                headerBuilder.append(String.format(" | %30s", sla[0] + "th, " + (long)(sla[2]) + "ms"));
                final double percentile = sla[0];
                final long movingWindowLengthInMsec = (long)(sla[2]);
                // Histogram(3) keeps three significant decimal digits of precision.
                movingWindowSumHistogramList.add(new MovingWindowSumHistogram(new Histogram(3), new LinkedList<Histogram>(), percentile, movingWindowLengthInMsec));
            }

            boolean headerPrinted = false;
            while (intervalHistogram != null) {
                if (!headerPrinted) {
                    Logger.trace(headerBuilder.toString());
                    // separator line as wide as the header
                    Logger.trace(new String(new char[headerBuilder.length()]).replace('\0', '-'));
                    headerPrinted = true;
                }
                // getEndTimeStamp is in milliseconds, so it is divided by 1000 before subtracting
                // the log start time in seconds; an interval ending at 12,500 ms with a start of
                // 10.0 s prints 2.500.
                StringBuilder rowBuilder = new StringBuilder(String.format("%30.3f", intervalHistogram.getEndTimeStamp() / 1000.0 - hdrReader.getStartTimeSec()));
                for (int i = 0; i < movingWindowSumHistogramList.size(); i++) {
                    MovingWindowSumHistogram mwsh = movingWindowSumHistogramList.get(i);
                    mwsh.add(intervalHistogram);
                    rowBuilder.append(String.format(" | %-14s  %14.3f",
                            "(I: " + mwsh.sumHistogram.getTotalCount()/1000.0 + "k)",
                            mwsh.sumHistogram.getValueAtPercentile(mwsh.percentile) / 1000000.0));
                }
                Logger.trace(rowBuilder.toString());

                intervalHistogram = (Histogram) hdrReader.nextIntervalHistogram(rangeStartTimeSec, rangeEndTimeSec);
            }

        }
    }

    /**
     * Replays one histogram log while keeping a running sum of the intervals that end within
     * movingWindowLengthInMsec of the current interval's end. Returns false at the first window
     * whose percentile exceeds maxLatency ms, and true if no window does, including when the log
     * is empty.
     */
    public static boolean checkSLA(String hdrDir, IterationResult result, double percentile, long maxLatency, long movingWindowLengthInMsec) throws Exception {
        try (HistogramLogReader hdrReader = new HistogramLogReader(new File(hdrDir, result.intervalHistogramName))) {
            final double rangeStartTimeSec = 0;
            final double rangeEndTimeSec = Double.MAX_VALUE;
            Queue<Histogram> movingWindowQueue = new LinkedList<>();

            Histogram intervalHistogram = (Histogram) hdrReader.nextIntervalHistogram(rangeStartTimeSec, rangeEndTimeSec);
            Histogram movingWindowSumHistogram = new Histogram(3);

            while (intervalHistogram != null) {
                // With a 5000 ms window and a current end of 12,000, the cutoff is 7000: queued
                // intervals ending at or before 7000 are subtracted, and one-second intervals
                // ending at 8000 through 12,000 remain.
                long windowCutOffTimeStamp = intervalHistogram.getEndTimeStamp() - movingWindowLengthInMsec;

                // add the new interval histogram
                movingWindowSumHistogram.add(intervalHistogram);

                // now pop samples out of the window
                Histogram head = movingWindowQueue.peek();
                while (head != null && head.getEndTimeStamp() <= windowCutOffTimeStamp) {
                    Histogram prevHist = movingWindowQueue.remove();
                    movingWindowSumHistogram.subtract(prevHist);
                    head = movingWindowQueue.peek();
                }

                // The current interval is queued only after eviction, so it stays in the sum for
                // this step even with a zero-length window.
                movingWindowQueue.add(intervalHistogram);

                // The comparison is strict, so a percentile exactly equal to the limit passes.
                if (movingWindowSumHistogram.getValueAtPercentile(percentile) / 1000000.0 > maxLatency) {
                    Logger.info("SLA for {} percentile = {} ms in {} ms interval broken on {} msgs/s", percentile, maxLatency, movingWindowLengthInMsec, result.messageRate);
                    return false;
                }
                intervalHistogram = (Histogram) hdrReader.nextIntervalHistogram(rangeStartTimeSec, rangeEndTimeSec);
            }
        }
        return true;
    }

    /**
     * For each result in order, writes a summary file via HistogramLogProcessor, skipping data
     * before rangeStartTime, then tests every SLA still pending. An SLA broken by any result is
     * dropped and not checked against later results, so the entries logged at the end held for
     * every result.
     */
    public static void findConformingRate(
            String hdrDir,
            ArrayList<double[]> slaConfig,
            double rangeStartTime,
            ArrayList<IterationResult> results) throws Exception {

        // Shallow copy, so removing entries leaves the caller's list intact while the arrays
        // themselves stay shared; clone returns Object, hence the cast.
        ArrayList<double[]> unprocessedSlaConfig = (ArrayList<double[]>) slaConfig.clone();
        for (int i = 0; i < results.size(); i++) {
            IterationResult r = results.get(i);
            Logger.info("Processing histogram for {}% = {} msgs/s, retry {}", r.percentOfHighBound, r.messageRate, r.retry);
            // The output name strips ".hgrm" and adds "_processed", so histogram_80_1.hgrm gives
            // histogram_80_1_processed.
            final HistogramLogProcessor logProcessor = new HistogramLogProcessor(new String[]{
                "-start", "" + rangeStartTime,
                "-i", new File(hdrDir, r.intervalHistogramName).getAbsolutePath(),
                "-o", new File(hdrDir, r.intervalHistogramName.replace(".hgrm", "") + "_processed").getAbsolutePath()
            });
            logProcessor.run();
            if (Logger.isTraceEnabled()) {
                // This receives the full slaConfig rather than the pending list, so the trace
                // still shows entries that were already broken.
                printMovingWindowIntervalHistogram(hdrDir, r, slaConfig);
            }

            Iterator<double[]> iterator = unprocessedSlaConfig.iterator();
            while (iterator.hasNext()) {
                double[] sla = iterator.next();
                // sla[1] and sla[2] are truncated to long, so a fractional millisecond limit or
                // window loses its fraction.
                if (!checkSLA(hdrDir, r, sla[0], (long) sla[1], (long) sla[2])) {
                    iterator.remove();
                }
            }
        }

        for (int i = 0; i < unprocessedSlaConfig.size(); i++) {
            double[] sla = unprocessedSlaConfig.get(i);
            Logger.info("SLA for {} percentile = {} ms in {} ms interval was not broken", sla[0], (long) sla[1], (long) sla[2]);
        }
    }

    /**
     * Coarse-to-fine search over steps of 20000 down to 1000. For each step it tries highBound
     * plus one step, two steps and so on until a run misses the target factor, then advances
     * highBound to the last multiple before that miss. Starting at 0, 20000 passing and 40000
     * failing gives 20000, and the 10000 step then starts from 30000. Returns -1 if any run
     * reports a negative rate.
     */
    public static int findHighBound(AbstractBench bench) {
        Logger.info("Searching for high-bound");

        /* iterative searching for high-bound by increasing requested rate
         * using finer grained increments */
        int[] steps = {20000, 10000, 5000, 1000};

        int highBound = bench.getConfig().getStartingHighBound();

        for (int step : steps) {
            Logger.info("Starting iterating with {} step", step);

            boolean foundBreaking = false;
            for (int j = 1; !foundBreaking; j++) {
                int targetRate = highBound + step * j;

                // Uses highBoundTime when it is positive, otherwise the regular run time.
                double actualRate = bench.run(targetRate, null, bench.getConfig().getHighBoundTime() > 0 ? bench.getConfig().getHighBoundTime() : bench.getConfig().getTime());
                if (actualRate < 0) {
                    Logger.info("Failed to find high-bound on this step: {}", highBound);
                    return -1;
                }

                Logger.info("Reguested rate {} op/s, actual rate {} ops/s", targetRate, actualRate);

                /* keep raising requested rate until rate begins to top
                 * off (finer grained steps) and the corresponding
                 * previous step will render the high-bound */
                if (targetRate >= bench.getConfig().targetFactor * actualRate) {
                    foundBreaking = true;
                    // j - 1 is the last multiple that passed; if the very first try fails,
                    // highBound stays unchanged for the next, finer step.
                    highBound += step * (j - 1);
                    Logger.info("High-bound on this step: {}", highBound);
                }
            }
        }
        Logger.info("...high-bound found: {}", highBound);
        return highBound;
    }

    /**
     * Rebuilds results from files named histogram_<percent>_<retry>.hgrm that already exist, for
     * percents from startingRatePercent in ratePercentStep increments below 110 and retries 0 to
     * 2.
     */
    public static ArrayList<IterationResult> generateResults(TUSConfig config) {
        ArrayList<IterationResult> results = new ArrayList<>();
        int retriesMax = 2;

        for (int ratePercent = config.getStartingRatePercent(); ratePercent < 110; ratePercent += config.getRatePercentStep()) {
            // Integer arithmetic truncates: a highBound of 123457 at 75% gives 9259275 / 100 =
            // 92592.
            int targetRate = config.getHighBound() * ratePercent / 100;
            for (int retry = 0; retry <= retriesMax; retry++) {
                String intervalHistogramName = "histogram_" + ratePercent + "_" + retry + ".hgrm";
                if (new File(config.getHistogramsDir(), intervalHistogramName).exists()) {
                    System.err.println("Found histogram " + intervalHistogramName);
                    results.add(new IterationResult(intervalHistogramName, targetRate, ratePercent, retry));
                }
            }
        }
        return results;
    }


    /**
     * Steps ratePercent up from startingRatePercent, recording each run into a fresh Recorder
     * served by a timer task. A run that misses the target factor is retried at the same percent
     * under a new retry file name. A pass resets retry and moves to the next percent, while three
     * consecutive misses end the search. Every run, passing or failing, is added to the results.
     * Returns null if a run reports a negative rate.
     */
    public static ArrayList<IterationResult> findMaxRate(AbstractBench bench, int highBound) throws Exception {
        Logger.info("Searching for maxRate...");

        ArrayList<IterationResult> results = new ArrayList<>();

        int ratePercent = bench.getConfig().getStartingRatePercent();
        boolean maxRateFound = false;
        int retry = 0;
        int retriesMax = 2;

        while (!maxRateFound) {
            int targetRate = highBound * ratePercent / 100;

            // The highest trackable value is Long.MAX_VALUE, with three significant digits.
            Recorder recorder = new Recorder(Long.MAX_VALUE, 3);

            Timer intervalWriteTimer = new Timer();
            String intervalHistogramName = "histogram_" + ratePercent + "_" + retry + ".hgrm";
            IntervalWriteTask intervalWriteTask = new IntervalWriteTask(bench.getConfig().getHistogramsDir(), recorder, intervalHistogramName);
            // The task is scheduled immediately and then every 1000 ms for the duration of the
            // run.
            intervalWriteTimer.scheduleAtFixedRate(intervalWriteTask, 0, 1000);

            double actualRate = bench.run(targetRate, recorder, bench.getConfig().getTime());
            if (actualRate < 0) {
                Logger.info("Failed to find max-rate on this step: {}", actualRate);
                intervalWriteTimer.cancel();
                intervalWriteTask.cancel();
                return null;
            }
            // The timer and task are cancelled after each run, before the next iteration creates
            // new ones.
            intervalWriteTimer.cancel();
            intervalWriteTask.cancel();

            results.add(new IterationResult(intervalHistogramName, targetRate, ratePercent, retry));
            Logger.info("Reguested rate {} op/s, actual rate {} ops/s", targetRate, actualRate);

            if (targetRate >= bench.getConfig().targetFactor * actualRate) {
                if (retry < retriesMax) {
                    Logger.info("Retrying {} msgs/s", targetRate);
                    retry++;
                } else {
                    maxRateFound = true;
                    // The logged max rate is the previous percent's target: a highBound of 100000
                    // at 85% with a step of 1 logs 84000.
                    Logger.info("...max rate found: {}", highBound * (ratePercent - bench.getConfig().getRatePercentStep()) / 100);
                }
            } else {
                retry = 0;
                ratePercent += bench.getConfig().getRatePercentStep();
            }
        }

        return results;
    }

    /**
     * Logs the config, warms up, then either uses the configured highBound or searches for one
     * when it is 0. A high bound that is not positive skips both the max-rate sweep and the SLA
     * check.
     */
    public static void run(AbstractBench bench) throws Exception {
        Logger.info("Test config:");
        Logger.info(bench.getConfig().toString());

        System.err.println("Test config: " + bench.getConfig().toString());

        Logger.info("Test start");

        bench.warmup();

        int highBound = 0;
        if (bench.getConfig().getHighBound() == 0) {
            highBound = findHighBound(bench);
        } else {
            highBound = bench.getConfig().getHighBound();
        }

        if (highBound > 0) {
            Logger.info("Searching for maxRate...");
            ArrayList<IterationResult> histograms = findMaxRate(bench, highBound);
            if (histograms != null) {
                findConformingRate(bench.getConfig().getHistogramsDir(), bench.getConfig().getSlaConfig(), bench.getConfig().getRangeStartTime(), histograms);
            }
        }

        Logger.info("Test end");
    }
}
