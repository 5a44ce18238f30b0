/*
 * Command-line aggregator that walks files, directories and ZIP archives of benchmark output,
 * recognises each file kind by its name pattern, parses it into result objects and prints every
 * collected metric as comma-separated JSON records, with optional score lines. processFiles reads
 * options first; a directory then gets two passes: a results pass that fills sampleResults,
 * basicResults and the plain value lists, and a hiccup pass that runs after the intervals list has
 * been rebuilt (and, with --hiccup-per-op, merged from the loaded results' time ranges). Loaders
 * share state through the instance's maps and lists, and sample and hiccup histograms are looked
 * up by name, so later files of the same operation feed the same object. processedFiles keeps any
 * key from being read twice. printAllResults runs last: it walks the maps in key order, applies
 * the include, exclude and short-metric filters, and uses the shared printed counter to place the
 * separating commas.
 */
package org.test.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class HdrProcessor {
    /**
     * Percentile points, in percent, handed to each result's print call in printResults; the list
     * runs from 0 to 100.
     */
    private double[] percentiles = new double[]{0, 50, 90, 95, 99, 99.5, 99.9, 99.95, 99.99, 99.995, 99.999, 99.9995, 100};
    private boolean printJson = true;
    private boolean printDistribution = false;
    private boolean roundValue = true;
    private boolean skipShortMetrics = false;
    private boolean hiccupPerOp = false;
    /**
     * Passed as the ticks-per-half-distance argument when --print-distribution=true writes a
     * percentile table for a histogram result.
     */
    private int percentileTicksPerHalfDistance = 5;
    /**
     * Time windows, in milliseconds, used for hiccup histograms; --intervals replaces the default
     * "_all" window, and in directory mode the list is rebuilt between the two passes.
     */
    private ArrayList<IntervalInfo> intervals = new ArrayList<>();
    /**
     * Windows applied to sample, JMeter-style and Gatling-style files; each extract gives a
     * separate histogram per operation, and --extracts appends to the defaults rather than
     * replacing them.
     */
    private ArrayList<IntervalInfo> extracts = new ArrayList<>();
    private ArrayList<ScoreInfo> scoresList = new ArrayList<>();
    /**
     * Dedup keys handed to isProcessed; a sample file is keyed by its bare name, so same-named
     * sample files in different directories are read only once.
     */
    private TreeSet<String> processedFiles = new TreeSet<>();
    /**
     * TreeMaps, so printAllResults prints each group in sorted key order rather than load order.
     */
    private TreeMap<String, HistogramResults> hiccupResults = new TreeMap<>();
    private TreeMap<String, HistogramResults> sampleResults = new TreeMap<>();
    private TreeMap<String, BasicResults> basicResults = new TreeMap<>();
    /**
     * Every per-query run loaded by loadHDInsightRes, possibly several per name from different
     * directories; printAllResults groups them by the names list below.
     */
    private ArrayList<ComplexResults> metricsHDInsight = new ArrayList<>();
    /**
     * Query names in first-seen order without duplicates; this order decides the order of the
     * per-query summary records.
     */
    private ArrayList<String> metricsHDInsightNames = new ArrayList<>();
    private ArrayList<OutlierDef> outlierDefs = new ArrayList<>();
    private ArrayList<Pattern> include = new ArrayList<>();
    private ArrayList<Pattern> exclude = new ArrayList<>();
    /**
     * JSON output target; diagnostics go to stderr through log, so this stream carries only result
     * records.
     */
    private PrintStream out = System.out;
    /**
     * Stays null unless --scores= names a file; passed as the score stream to
     * BasicResults.printScore.
     */
    private PrintStream scores;
    /**
     * Count of records written so far across all print methods; every record after the first is
     * preceded by a comma.
     */
    private int printed;
    /**
     * Each loadCompileTimeOut or loadRolloutTime call appends one value per file; printScores
     * turns each list into a single record with its average.
     */
    ArrayList<Float> compilationCount = new ArrayList<>();
    ArrayList<Float> compilationTime = new ArrayList<>();
    ArrayList<Float> compilationAvg = new ArrayList<>();
    ArrayList<Float> rolloutTime = new ArrayList<>();
    /**
     * -1 marks that no image size was loaded, and printAllResults prints this score only when it
     * is 0 or more; a later file overwrites an earlier value.
     */
    long rnImageSize = -1L;
    /**
     * Timestamp of the first data line of the most recent JMeter-style or Gatling-style file;
     * histograms first created while reading that file get it through recordStart.
     */
    private long stampStart;

    {
        // Default hiccup window covering all time (0 to Long.MAX_VALUE), named "_all" with step 0;
        // processHiccupFile loads every window whose name ends with "all".
        intervals.add(new IntervalInfo(0L, Long.MAX_VALUE, "_all", 0));
        // Default extracts: an unnamed full-range window, whose histograms keep the bare operation
        // name, and a full-range "warmup" window, whose histograms get the " warmup" suffix.
        extracts.add(new IntervalInfo(0L, Long.MAX_VALUE, "", 0));
        extracts.add(new IntervalInfo(0L, Long.MAX_VALUE, "warmup", 0));
    }

    /**
     * All arguments go to one processor; an IOException is printed to stderr and ends the run
     * without printing results, while other exceptions propagate.
     */
    public static void main(String[] args) {
        try {
            new HdrProcessor().processFiles(args);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Diagnostics go to stderr so stdout carries only the JSON output.
     */
    public static void log(String s) {
        System.err.println(s);
    }

    /**
     * Every is* predicate tests only the bare file name, never its directory; processResultsStream
     * checks them in a fixed order, so a name matching several goes to the first matching branch.
     */
    public static boolean isThroughputLatencyProbeFile(String name) {
        return name.endsWith("ThroughputLatencyProbe.csv");
    }

    public static boolean isHDRLatencyProbeFile(String name) {
        return name.endsWith("HDRLatencyProbe.csv");
    }

    public static boolean isHDRTotalLatencyProbeFile(String name) {
        return name.endsWith("HDRTotalLatencyProbe.csv");
    }

    public static boolean isSampleFile(String name) {
        return name.startsWith("samples_") && name.endsWith(".txt");
    }

    public static boolean isJMeterSampleFile(String name) {
        return name.startsWith("jMeter") && name.endsWith(".samples");
    }

    public static boolean isGatlingFile(String name) {
        return name.endsWith("simulation.log");
    }

    public static boolean isJMHFile(String name) {
        return name.endsWith("jmh.log");
    }

    public static boolean isHiccupFile(String name) {
        return name.startsWith("hiccup") && name.endsWith(".hlog");
    }

    /**
     * indexOf must be greater than 0, so "-ycsb-" has to appear after at least one character:
     * "a-ycsb-READ.hdr" matches, "-ycsb-READ.hdr" does not.
     */
    public static boolean isYCSBFileHdr(String name) {
        return name.indexOf("-ycsb-") > 0 && name.endsWith(".hdr");
    }

    public static boolean isStressHdr(String name) {
        return name.startsWith("stress-") && name.endsWith(".hdr");
    }

    public static boolean isStressLog(String name) {
        return name.startsWith("stress-") && name.endsWith(".log");
    }

    public static boolean isYCSBFileLog(String name) {
        return name.startsWith("ycsb_") && name.endsWith(".log");
    }

    public static boolean isMpstatLog(String name) {
        return name.endsWith("mpstat.log");
    }

    public static boolean isTopLog(String name) {
        return name.endsWith("top.log");
    }

    public static boolean isHDInsightRes(String name) {
        return name.endsWith("times_raw.csv");
    }

    public static boolean isCompileTimeOut(String name) {
        return name.endsWith("compile_time.out");
    }

    public static boolean isRolloutTime(String name) {
        return name.endsWith("rollout-time.log");
    }

    public static boolean isRNImageSize(String name) {
        return name.endsWith("rnimage-size.log");
    }

    public static boolean isSliveResults(String name) {
        return name.startsWith("slive-") && name.endsWith(".res");
    }

    public static boolean isTLPResults(String name) {
        return name.startsWith("tlp_stress_metrics") && name.endsWith(".csv");
    }

    /**
     * Strips the "samples_" prefix, the next field and the last underscore field:
     * "samples_12_read_3.txt" finds the underscore at index 10, keeps "read_3.txt", then cuts at
     * its last underscore to give "read"; names without "samples_" come back unchanged.
     */
    public static String getOperationNameFromSampleFileName(String file) {
        String name = new File(file).getName();
        int pos = name.indexOf("samples_");
        if (pos >= 0) {
            // The search starts at the length of "samples_" (8), not at the position where the
            // prefix was found.
            pos = name.indexOf("_", "samples_".length());
            name = name.substring(pos + 1);
            pos = name.lastIndexOf("_");
            name = name.substring(0, pos);
        }
        return name;
    }

    /**
     * Host is the text after the first underscore of a directory named "node_...", tried on the
     * directory and then on its parent; "node_db1" gives "db1", and anything else gives "".
     */
    public static String detectHost(File dir) {
        String host = "";
        if (dir == null) return host;
        String dirName = dir.getName();
        if (dirName.startsWith("node_")) {
            host = dirName.substring(dirName.indexOf('_') + 1);
        } else {
            if (dir == null || dir.getParentFile() == null) return "";
            dirName = dir.getParentFile().getName();
            if (dirName.startsWith("node_")) {
                host = dirName.substring(dirName.indexOf('_') + 1);
            }
        }
        return host;
    }

    /**
     * Step is the number after the first underscore of a directory named "benchmarks_...", e.g.
     * "benchmarks_3" gives 3; other names give 0, and a non-numeric suffix throws
     * NumberFormatException.
     */
    public static int detectStep(File dir) {
        int step = 0;
        if (dir == null) return step;
        String dirName = dir.getName();
        if (dirName.startsWith("benchmarks_")) {
            step = Integer.valueOf(dirName.substring(dirName.indexOf('_') + 1));
        }
        return step;
    }

    /**
     * Adds one loaded result's time range to the hiccup intervals: it merges into the first
     * non-"_all" interval that isClose to it, or is appended as a new interval. Min-max probe
     * results, results whose interval starts at 0 and results flagged skipHiccupInclusion (set by
     * the YCSB and stress log loaders) leave the list unchanged.
     */
    private void combineInterval(BasicResults result) {
        if (result instanceof MinMaxThroughputLatencyResults)
            return;
        if (result.intervalInfo.start == 0L)
            return;
        if (result.skipHiccupInclusion)
            return;
        boolean combined = false;
        for (IntervalInfo ii : intervals) {
            if (ii.name.equals("_all"))
                continue;
            if (ii.isClose(result.intervalInfo)) {
                // Removing from the list being iterated is only possible because of the break
                // below; continuing the loop after the remove would throw
                // ConcurrentModificationException. The merged interval goes to the end of the
                // list.
                intervals.remove(ii);
                IntervalInfo combined1 = ii.combine(result.intervalInfo);
                intervals.add(combined1);
                combined = true;
                log("Combined intervals " + ii + " + " + result.intervalInfo + " = " + combined1);
                break;
            }
        }
        if (!combined) {
            intervals.add(result.intervalInfo);
        }
    }

    /**
     * Exclude patterns are checked first, and any full-string match rejects the name; then, if
     * include patterns exist, at least one must match. With --include=read.* the name "read_1"
     * passes and "update" is rejected; with no patterns every name passes.
     */
    public boolean includeMetric(String name) {
        // AtomicBoolean serves as a mutable holder because the forEach lambdas can only capture
        // effectively final locals.
        AtomicBoolean res = new AtomicBoolean(true);
        if (exclude.size() > 0) {
            exclude.forEach(p -> {
                if (p.matcher(name).matches()) {
                    log("Metric excluded " + name);
                    res.set(false);
                }
            });
        }
        if (!res.get()) return false;
        if (include.size() > 0) {
            res.set(false);
            include.forEach(p -> {
                if (p.matcher(name).matches()) {
                    res.set(true);
                }
            });
        }
        if (!res.get()) {
            log("Metric not included " + name);
            return false;
        }
        return res.get();
    }

    /**
     * Arguments are handled left to right, so options must come before the paths they should
     * affect: the first directory argument is processed and then ends the loop, and an unsupported
     * file also ends it. printAllResults runs after the loop in every case that does not throw.
     */
    public void processFiles(String... args) throws IOException {
        for (String arg : args) {
            if (arg.startsWith("--scores=")) {
                this.scores = new PrintStream(arg.substring(arg.indexOf("=") + 1));
            } else if (arg.startsWith("--print-json=")) {
                this.printJson = Boolean.parseBoolean(arg.substring(arg.indexOf("=") + 1));
            } else if (arg.startsWith("--print-distribution=")) {
                this.printDistribution = Boolean.parseBoolean(arg.substring(arg.indexOf("=") + 1));
            } else if (arg.startsWith("--round-value=")) {
                this.roundValue = Boolean.parseBoolean(arg.substring(arg.indexOf("=") + 1));
            } else if (arg.startsWith("--intervals=") || arg.startsWith("--extracts=")) {
                // Values come in groups of four (start seconds, finish seconds, name, step); a
                // trailing group with fewer than four parts is ignored because the loop stops at
                // length minus 4, e.g. six parts yield only the group at index 0.
                String[] intervalParts = arg.substring(arg.indexOf("=") + 1).split(",");
                if (arg.startsWith("--intervals=")) {
                    this.intervals.clear();
                }
                for (int i = 0; i <= intervalParts.length - 4; i += 4) {
                    long start = Long.valueOf(intervalParts[i]);
                    long finish = Long.valueOf(intervalParts[i + 1]);
                    String name = intervalParts[i + 2];
                    int step = Integer.valueOf(intervalParts[i + 3]);
                    // Seconds on the command line become milliseconds here:
                    // "--intervals=10,20,a,1" gives a window from 10000 to 20000 named "a" with
                    // step 1.
                    IntervalInfo interval = new IntervalInfo(start * 1000L, finish * 1000L, name, step);
                    if (arg.startsWith("--intervals=")) {
                        log("Applying interval: " + interval);
                        this.intervals.add(interval);
                    } else {
                        log("Adding extract: " + interval);
                        this.extracts.add(interval);
                    }
                }
                // An --intervals option with no complete group would leave the list empty, so the
                // all-time "_all" window is restored.
                if (arg.startsWith("--intervals=") && this.intervals.size() == 0) {
                    this.intervals.add(new IntervalInfo(0L, Long.MAX_VALUE, "_all", 0));
                }
            } else if (arg.startsWith("--outlier=")) {
                // Format is name,value,latency; if a number is missing or not numeric the parse
                // exception is swallowed and the OutlierDef keeps whatever value and latency it
                // had.
                String[] o = arg.substring(arg.indexOf("=") + 1).split(",");
                OutlierDef od = new OutlierDef();
                od.name = o[0];
                try {
                    od.value = Double.parseDouble(o[1]);
                    od.latency = Double.parseDouble(o[2]);
                } catch (Exception e) {
                }
                this.outlierDefs.add(od);
                log("Using outlier: " + od);
            } else if (arg.startsWith("--skip-short")) {
                this.skipShortMetrics = true;
            } else if (arg.startsWith("--hiccup-per-op")) {
                this.hiccupPerOp = true;
            } else if (arg.startsWith("--include=")) {
                // "_SP_" in the pattern stands for a space, so --include=Get_SP_all compiles to
                // "Get all".
                String regex = arg.substring(arg.indexOf("=") + 1).replace("_SP_", " ");
                this.include.add(Pattern.compile(regex));
                log("Using include: " + regex);
            } else if (arg.startsWith("--exclude=")) {
                String regex = arg.substring(arg.indexOf("=") + 1).replace("_SP_", " ");
                this.exclude.add(Pattern.compile(regex));
                log("Using exclude: " + regex);
            } else if (arg.equals("--")) {
                break;
            } else {
                // A directory gets the results pass, then the hiccup pass; any --intervals given
                // earlier are dropped at this point because the list is reset to a single "_all"
                // window before the second pass.
                File file = new File(arg);
                if (file.isDirectory()) {
                    processRecursive(file, true);
                    this.intervals.clear();
                    this.intervals.add(new IntervalInfo(0L, Long.MAX_VALUE, "_all", 0));
                    // With --hiccup-per-op, each loaded result's time range is merged into the
                    // interval list through combineInterval, so the hiccup pass also builds a
                    // histogram per operation window.
                    if (hiccupPerOp) {
                        sampleResults.forEach((name, result) -> combineInterval(result));
                        basicResults.forEach((name, result) -> combineInterval(result));
                    }
                    this.intervals.forEach(ii -> log("Using interval: " + ii));
                    processRecursive(file, false);
                    // Only the first directory argument is processed; later arguments are skipped.
                    break;
                } else if (!processFile(file, true)) {
                    if (!processFile(file, false)) {
                        log("Unsupported option or file or non existing directory: " + file);
                        break;
                    }
                }
            }
        }
        printAllResults();
    }

    /**
     * Returns whether the file was accepted in the given pass; a ZIP file always counts as
     * accepted, even when none of its entries matched.
     */
    public boolean processFile(File file, boolean samples) throws IOException {
        if (file.getName().endsWith(".zip")) {
            processZipFile(file, samples);
            return true;
        } else if (samples) {
            return processResultsFile(file,null,null);
        } else if (isHiccupFile(file.getName())) {
            processHiccupFile(file);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The return value of processFile is ignored here, so unrecognised files inside a directory
     * are skipped silently. File.listFiles gives no ordering guarantee, which matters because the
     * first file to claim a dedup key or set stampStart wins.
     */
    public void processRecursive(File dir, boolean samples) throws IOException {
        log("Processing dir (" + samples + "): " + dir);
        File[] files = dir.listFiles();
        // listFiles returns null for an unreadable path, which ends this branch quietly.
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) {
                processRecursive(file, samples);
            } else {
                processFile(file, samples);
            }
        }
    }

    /**
     * Check-and-mark in one call: the first call for a key records it and returns false, and every
     * later call logs and returns true.
     */
    public boolean isProcessed(String fileName) {
        if (processedFiles.contains(fileName)) {
            log("File already processed: " + fileName);
            return true;
        } else {
            processedFiles.add(fileName);
            return false;
        }
    }

    /**
     * Each entry is matched by the last component of its path; in the results pass every entry
     * goes to processResultsFile, which applies its own name filter, while the hiccup pass opens
     * only hiccup-named entries.
     */
    public void processZipFile(File file, boolean samples) throws IOException {
        log("Processing ZIP file: " + file);
        try (ZipFile zipFile = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = entries.nextElement();
                // Directory entries carry no data and are skipped.
                if (zipEntry.isDirectory()) continue;
                if (samples) {
                    processResultsFile(file, zipFile, zipEntry);
                } else if (isHiccupFile(new File(zipEntry.getName()).getName())) {
                    processHiccupFile(file, zipFile, zipEntry);
                }
            }
        }
    }

    /**
     * Accepts only names matched by one of the is* predicates and returns false for others; a file
     * already seen returns true without reading it again. For a ZIP entry, the host comes from the
     * archive's directory, and the dir passed on is the archive's directory joined with the
     * entry's own subdirectory, so sibling lookups and step detection use that path.
     */
    public boolean processResultsFile(File file, ZipFile zipFile, ZipEntry zipEntry) throws IOException {
        String fileName = zipEntry != null ? new File(zipEntry.getName()).getName() : file.getName();
        if (isSampleFile(fileName) || isJMeterSampleFile(fileName) || isGatlingFile(fileName) ||
                isThroughputLatencyProbeFile(fileName) || isHDRLatencyProbeFile(fileName) || isHDRTotalLatencyProbeFile(fileName) ||
                isJMHFile(fileName) || isYCSBFileHdr(fileName) ||
                isYCSBFileLog(fileName) || isMpstatLog(fileName) || isTopLog(fileName) || isHDInsightRes(fileName) ||
                isStressHdr(fileName) || isStressLog(fileName) || isCompileTimeOut(fileName) ||
                isRolloutTime(fileName) || isRNImageSize(fileName) || isSliveResults(fileName) || isTLPResults(fileName)) {
        } else {
            // An unrecognised name returns false, which lets processFiles retry a single-file
            // argument in the hiccup pass.
            return false;
        }
        // Dedup key: a sample file by bare name, a ZIP entry by archive path plus ":" plus entry
        // name, any other file by absolute path.
        if (isProcessed(isSampleFile(fileName) ? fileName : zipEntry != null ? file.getAbsolutePath() + ":" + zipEntry.getName() : file.getAbsolutePath())) {
            return true;
        }
        String host = detectHost(file.getParentFile());
        if (zipEntry != null) {
            try (InputStream inputStream = zipFile.getInputStream(zipEntry)) {
                // An entry at the archive's top level has no parent, so "." is used as its
                // subdirectory.
                String subDirA = new File(zipEntry.getName()).getParent();
                if (subDirA == null) subDirA = ".";
                String fileNameA = new File(zipEntry.getName()).getName();
                log("Processing results file from archive: " + file.getName() + ":" + subDirA + "/" + fileNameA);
                return processResultsStream(inputStream, host, new File(file.getParentFile(), subDirA), fileNameA);
            }
        } else {
            log("Processing results file: " + file);
            try (InputStream inputStream = new FileInputStream(file)) {
                return processResultsStream(inputStream, host, file.getParentFile(), file.getName());
            }
        }
    }

    /**
     * Returns the single hiccup histogram for a host, interval name and step, creating it on first
     * request; for host "db1" and the default interval the key is "hiccups_db1__all_0".
     * fixedInterval marks the histogram as bound to the given window.
     */
    private HistogramResults getHiccupData(File dir, String fileName, IntervalInfo interval) {
        HistogramResults res = new HistogramResults("hiccup_times", "milliseconds", 1000000D, 5000, detectHost(dir), 0,
                interval.start, interval.finish);
        res.intervalInfo = interval;
        res.fixedInterval = true;
        String name = "hiccups_" + res.host + "_" + interval.name + "_" + interval.step;
        if (!hiccupResults.containsKey(name)) {
            hiccupResults.put(name, res);
        }
        return hiccupResults.get(name);
    }

    /**
     * Returns the histogram for an operation, extract and step: file "samples_1_get_0.txt" in
     * directory "benchmarks_2" with extract "warmup" is stored as "get warmup_2", and with the
     * unnamed extract as "get_2". An existing entry is reused, so several files of one operation
     * accumulate into it.
     */
    private HistogramResults getResponseTimeData(File dir, String fileName, IntervalInfo extract) {
        HistogramResults res = new HistogramResults("response_times", "milliseconds", 1000D, 1000, "", detectStep(dir),
                extract.start, extract.finish);
        String name = getOperationNameFromSampleFileName(fileName);
        if (!extract.name.isEmpty()) {
            name = name + ' ' + extract.name;
        }
        res.intervalInfo.name = name;
        // step here comes from detectStep, which only gives a negative value for a directory such
        // as "benchmarks_-1"; in that case the key has no step suffix.
        if (res.step >= 0) {
            name = name + "_" + res.step;
        }
        if (!sampleResults.containsKey(name)) {
            sampleResults.put(name, res);
        }
        return sampleResults.get(name);
    }

    private HistogramResults getJMeterResponseTimeData(File dir, String label, IntervalInfo extract) {
        String name = label;
        if (!extract.name.isEmpty()) {
            name = name + ' ' + extract.name;
        }
        // Looked up and stored under the same key, so later files add to a label's results.
        int step = detectStep(dir);
        String key = step >= 0 ? name + "_" + step : name;
        if (!sampleResults.containsKey(key)) {
            HistogramResults res = new HistogramResults("response_times", "milliseconds", 1000D, 1000, "", step,
                    extract.start, extract.finish);
            res.intervalInfo.name = name;
            // Outlier definitions are matched against the bare label, not the name with its
            // extract suffix, and are attached only when the histogram is first created.
            res.outlierInfos = new ArrayList<>();
            for (int i = 0; i < outlierDefs.size(); i++) {
                if (outlierDefs.get(i).name.equals(label)) {
                    res.outlierInfos.add(new OutlierInfo(outlierDefs.get(i)));
                }
            }
            sampleResults.put(key, res);
        }
        return sampleResults.get(key);
    }

    /**
     * Plain files have no archive, so both ZIP arguments are null.
     */
    public void processHiccupFile(File file) throws IOException {
        processHiccupFile(file, null, null);
    }

    /**
     * A hiccup log inside a ZIP is keyed by its entry name, and its host comes from the archive's
     * directory.
     */
    public void processHiccupFile(File file, ZipFile zipFile, ZipEntry zipEntry) throws IOException {
        // A plain file is keyed by its bare name, so same-named hiccup logs in different node
        // directories are read only once.
        if (isProcessed(zipEntry != null ? zipEntry.getName() : file.getName())) return;
        // The histogram for each interval is fetched or created before the filter below, so
        // skipped intervals still appear in hiccupResults.
        for (IntervalInfo interval : this.intervals) {
            HistogramResults res = getHiccupData(file.getParentFile(), file.getName(), interval);
            // Without --hiccup-per-op, only windows whose name ends with "all" or is empty are
            // loaded; each loaded window reopens and rereads the whole log.
            if (!hiccupPerOp && !interval.name.endsWith("all") && !interval.name.isEmpty()) {
                continue;
            }
            log("Processing file: " + file + (zipEntry != null ? ":" + zipEntry.getName() : "") + " (" + res.intervalInfo + ")");
            try (InputStream inputStream = zipEntry != null ? zipFile.getInputStream(zipEntry) : new FileInputStream(file)) {
                try {
                    res.loadHiccup(inputStream);
                } catch (Exception e) {
                    log("Error during loading hiccup: " + e);
                    // A load failure ends this file, and any remaining intervals for it are not
                    // loaded.
                    return;
                }
            }
        }
    }

    void loadTimeout(File timeOutFile) throws IOException {
        try (InputStream inputStream = new FileInputStream(timeOutFile)) {
            try (Scanner s = new Scanner(inputStream)) {
                while (s.hasNext()) {
                    String line = s.nextLine();
                    if (line.endsWith(" Start") || line.endsWith(" Finish")) {
                    }
                }
            }
        }
    }

    /**
     * Reads "CPU(s): 16" into cpuCount and lines such as "NUMA node0 CPU(s): 0-3,8-11" into a node
     * name ("NUMA node0") plus a mapping of each listed core to that node; ranges are inclusive,
     * so this example maps cores 0 to 3 and 8 to 11.
     */
    public static SystemInfo loadSystemInfo(File systemInfoFile) throws IOException {
        log("Processing system info file: " + systemInfoFile);
        SystemInfo si = new SystemInfo();
        try (InputStream inputStream = new FileInputStream(systemInfoFile)) {
            try (Scanner s = new Scanner(inputStream)) {
                while (s.hasNext()) {
                    String line = s.nextLine();
                    if (line.startsWith("CPU(s):")) {
                        si.cpuCount = Integer.parseInt(line.substring("CPU(s):".length()).trim());
                    } else if (line.startsWith("NUMA node") && line.indexOf("CPU(s):") > 0) {
                        // The node name is everything before the first "CPU", trimmed.
                        String numa = line.substring(0, line.indexOf("CPU")).trim();
                        si.numas.add(numa);
                        // Everything after the first ": " is the core list, e.g. "0-3,8-11".
                        String cores = line.substring(line.indexOf(": ") + 1).trim();
                        for (String core : cores.split(",")) {
                            // A dash after the first character marks a range and both ends are
                            // inclusive; otherwise the item is one core number.
                            if (core.indexOf("-") > 0) {
                                String[] cores2 = core.split("-");
                                int coreNum1 = Integer.parseInt(cores2[0]);
                                int coreNum2 = Integer.parseInt(cores2[1]);
                                for (int i = coreNum1; i <= coreNum2; i++) {
                                    si.numaInfo.put(i, numa);
                                }
                            } else {
                                int coreNum = Integer.parseInt(core);
                                si.numaInfo.put(coreNum, numa);
                            }
                        }
                    }
                }
            }
        }
        return si;
    }

    /**
     * Dispatches on the bare file name in a fixed order and returns false only when no branch
     * matches; the loaders read the stream and store into the shared maps and lists.
     */
    public boolean processResultsStream(InputStream inputStream, String host, File dir, String fileName) throws IOException {
        boolean res = true;
        // One histogram per extract is fetched or created first, and loadSamplesResponseTime fills
        // all of them from the same stream.
        if (isSampleFile(fileName)) {
            ArrayList<HistogramResults> results = new ArrayList<>();
            for (IntervalInfo extract : extracts) {
                results.add(getResponseTimeData(dir, fileName, extract));
            }
            HistogramResults.loadSamplesResponseTime(inputStream, results);
        } else if (isJMeterSampleFile(fileName)) {
            ArrayList<HistogramResults> results = new ArrayList<>();
            for (IntervalInfo extract : extracts) {
                results.add(getResponseTimeData(dir, fileName, extract));
            }
            loadJMeterSamplesResponseTime(dir, inputStream);
        } else if (isGatlingFile(fileName)) {
            ArrayList<HistogramResults> results = new ArrayList<>();
            for (IntervalInfo extract : extracts) {
                results.add(getResponseTimeData(dir, fileName, extract));
            }
            loadGatlingResponseTime(dir, inputStream);
        } else if (isThroughputLatencyProbeFile(fileName)) {
            loadThroughputLatencyProbe(inputStream, host);
        } else if (isHDRLatencyProbeFile(fileName)) {
            loadHDRLatencyProbe(inputStream, host);
        } else if (isHDRTotalLatencyProbeFile(fileName)) {
            loadHDRTotalLatencyProbe(inputStream, host);
        } else if (isYCSBFileHdr(fileName)) {
            loadYCSBFileHDR(inputStream, host, dir, fileName);
        } else if (isYCSBFileLog(fileName)) {
            loadYCSBFileLog(inputStream, host, dir, fileName);
        } else if (isStressHdr(fileName)) {
            loadStressHDR(inputStream, host, dir, fileName);
        } else if (isStressLog(fileName)) {
            loadStressLog(inputStream, host, dir, fileName);
        } else if (isMpstatLog(fileName)) {
            loadMpstatLog(inputStream, host, dir, fileName);
        } else if (isTopLog(fileName)) {
            loadTopLog(inputStream, host, dir, fileName);
        } else if (isHDInsightRes(fileName)) {
            loadHDInsightRes(inputStream, host, dir, fileName);
        } else if (isCompileTimeOut(fileName)) {
            loadCompileTimeOut(inputStream, host, dir, fileName);
        } else if (isRolloutTime(fileName)) {
            loadRolloutTime(inputStream, host, dir, fileName);
        } else if (isRNImageSize(fileName)) {
            loadRNImageSize(inputStream, host, dir, fileName);
        } else if (isJMHFile(fileName)) {
            // A time_out.log next to the JMH log is read before the results themselves.
            File timeOut = new File(dir, "time_out.log");
            if (timeOut.exists()) {
                this.loadTimeout(timeOut);
            }
            this.loadJMHResults(inputStream, host);
        } else if (isSliveResults(fileName)) {
            loadSliveResults(inputStream, host, dir, fileName);
        } else if (isTLPResults(fileName)) {
            loadTLPResults(inputStream, host, dir, fileName);
        } else {
            res = false;
        }
        return res;
    }

    /**
     * Each probe loader creates a fresh result object, loads it and stores it under "name:
     * interval name"; a later file with the same key replaces the earlier result.
     */
    public void loadHDRLatencyProbe(InputStream inputStream, String host) throws IOException {
        ThroughputLatencyResults res = new MinMaxThroughputLatencyResults(host, 0);
        res.load(inputStream);
        this.basicResults.put(res.name + ": " + res.intervalInfo.name, res);
    }

    public void loadHDRTotalLatencyProbe(InputStream inputStream, String host) throws IOException {
        ThroughputLatencyResults res = new HDRTotalLatencyResults(host, 0);
        res.load(inputStream);
        this.basicResults.put(res.name + ": " + res.intervalInfo.name, res);
    }

    public void loadThroughputLatencyProbe(InputStream inputStream, String host) throws IOException {
        ThroughputLatencyResults res = new ThroughputLatencyResults(host, 0);
        res.load(inputStream);
        this.basicResults.put(res.name + ": " + res.intervalInfo.name, res);
    }

    public void loadJMHResults(InputStream inputStream, String host) throws IOException {
        JMHResults res = new JMHResults(host, 0);
        res.load(inputStream);
        this.basicResults.put(res.name + ": " + res.intervalInfo.name, res);
    }

    /**
     * "run1-ycsb-READ.hdr" becomes "READ-HDR"; names ending in CLEANUP are skipped. The histogram
     * covers all time and is stored under "response_times: READ-HDR", replacing any earlier one.
     */
    public void loadYCSBFileHDR(InputStream inputStream, String host, File dir, String fileName) throws IOException {
        String name = fileName.substring(fileName.indexOf("-ycsb-") + "-ycsb-".length());
        name = name.substring(0, name.lastIndexOf('.'));
        if (name.endsWith("CLEANUP")) return;
        name = name + "-HDR";
        HistogramResults res = new HistogramResults("response_times", "microseconds", 1D, 1000, host, 0, 0L, Long.MAX_VALUE);
        res.loadHiccup(inputStream);
        res.intervalInfo.name = name;
        log("loadYCSBFileHDR: " + host + " " + dir + " " + fileName + " -> " + res.name + ": " + res.intervalInfo.name);
        this.basicResults.put(res.name + ": " + res.intervalInfo.name, res);
    }

    /**
     * "ycsb_load.log" gives the name "load", and names starting with "warmup" are skipped. Every
     * status line yields three series per operation (Avg, Max, Min), each its own
     * ThroughputLatencyResults stored in basicResults under a key such as "load-READ-Avg".
     */
    public void loadYCSBFileLog(InputStream inputStream, String host, File dir, String fileName) throws IOException {
        String name = fileName.substring(fileName.indexOf("_") + 1);
        name = name.substring(0, name.lastIndexOf('.'));
        if (name.startsWith("warmup")) return;
        log("loadYCSBFileLog: " + name);
        TreeMap<String, ThroughputLatencyResults> map = new TreeMap<>();
        // Only lines containing this marker carry per-operation statistics; other lines are
        // ignored.
        String marker = " current ops/sec; ";

        // Local class so the map, host and dir captured from this call can be shared by the three
        // update calls per operation group.
        class Updater {
            void update(String operation, String type, String result, long stamp) {
                operation = operation + "-" + type;
                ThroughputLatencyResults res;
                if (map.containsKey(operation)) {
                    res = map.get(operation);
                } else {
                    res = new ThroughputLatencyResults("response_times", "microseconds", 1D, 1000, host, detectStep(dir));
                    res.skipHiccupInclusion = true;
                    res.intervalInfo.name = operation;
                    map.put(operation, res);
                }
                res.addYCSB(result, stamp, type);
            }
        }
        Updater updater = new Updater();
        try (Scanner s = new Scanner(inputStream)) {
            long stamp = 0;
            while (s.hasNext()) {
                String line = s.nextLine();
                // Either phrase ends the run, and lines after it are not read.
                if (line.indexOf("Maximum time elapsed.") >= 0 || line.indexOf("Stop requested for workload.") >= 0) {
                    break;
                }
                // The first 23 characters are taken as the line's timestamp, so shorter lines are
                // skipped.
                if (line.length() > 23 && line.indexOf(marker) >= 0) {
                    String dateTime = line.substring(0, 23);
                    line = line.substring(line.indexOf(marker) + marker.length());
                    line = line.substring(line.indexOf('[') + 1);

                    // After the first '[' the groups are split on "] [", so "[READ: ...] [UPDATE:
                    // ...]" yields "READ: ..." and "UPDATE: ...]"; the operation is the text
                    // before the first ':'.
                    for (String result : line.split("\\] \\[")) {
                        String operation = result.substring(0, result.indexOf(':'));
                        if (operation.endsWith("CLEANUP")) continue;
                        operation = name + "-" + operation;
                        // A timestamp that fails to parse stops the rest of this line's groups,
                        // while later lines are still read.
                        try {
                            long time = Utils.parseDateTime(dateTime).getTime();
                            stamp = time;
                        } catch (Exception e) {
                            log("Exception on parseDateTime for " + dateTime + " e: " + e);
                            break;
                        }
                        // An exception from addYCSB is swallowed, so one malformed group loses its
                        // three series updates without stopping the file.
                        try {
                            updater.update(operation, "Avg", result, stamp);
                            updater.update(operation, "Max", result, stamp);
                            updater.update(operation, "Min", result, stamp);
                        } catch (Exception e) {
                        }
                    }
                    stamp = stamp + 1000;
                }
            }
            // Results go into basicResults under the bare operation key, not the "name: interval"
            // form used by the probe loaders.
            for (String operation : map.keySet()) {
                log("loaded YCSBFileLog operation: " + operation + " start: " + map.get(operation).getStartTime());
                this.basicResults.put(operation, map.get(operation));
            }
        }
    }

    /**
     * "stress-write.hdr" becomes "write-HDR", stored under "latency: write-HDR" and covering all
     * time.
     */
    public void loadStressHDR(InputStream inputStream, String host, File dir, String fileName) throws IOException {
        String name = fileName.substring(fileName.indexOf("stress-") + "stress-".length());
        name = name.substring(0, name.lastIndexOf('.'));
        name = name + "-HDR";
        HistogramResults res = new HistogramResults("latency", "milliseconds", 1000000D, 1000, host, 0, 0L, Long.MAX_VALUE);
        res.loadHiccup(inputStream);
        res.intervalInfo.name = name;
        log("loadStressHDR: " + host + " " + dir + " " + fileName + " -> " + res.name + ": " + res.intervalInfo.name);
        this.basicResults.put(res.name + ": " + res.intervalInfo.name, res);
    }

    /**
     * Reads only "total," rows that come after a "Running ... with ... threads for" header and
     * before "Results:"; each row feeds an Avg series from column 5 and a Max series from column
     * 10, with column 2 as the count.
     */
    public void loadStressLog(InputStream inputStream, String host, File dir, String fileName) throws IOException {
        String name = fileName.substring(fileName.indexOf("stress-") + "stress-".length());
        name = name.substring(0, name.lastIndexOf('.'));
        log("loadStressLog: " + name);
        TreeMap<String, ThroughputLatencyResults> map = new TreeMap<>();

        class Updater {
            void update(String operation, String type, String resVal, long count, long stamp) {
                operation = operation + "-" + type;
                ThroughputLatencyResults res;
                if (map.containsKey(operation)) {
                    res = map.get(operation);
                } else {
                    res = new ThroughputLatencyResults("latency", "milliseconds", 1D, 1000, host, detectStep(dir));
                    res.skipHiccupInclusion = true;
                    res.intervalInfo.name = operation;
                    map.put(operation, res);
                }
                res.addStress(resVal, count, stamp);
            }
        }
        Updater updater = new Updater();
        try (Scanner s = new Scanner(inputStream)) {
            long stamp = 0;
            // Rows before the "Running" header are not data, so this flag stays false until that
            // header is seen.
            boolean dataLines = false;
            while (s.hasNext()) {
                String line = s.nextLine();
                if (line.indexOf("Results:") >= 0) {
                    break;
                }
                // Timestamps are synthetic: the first data row gets 0 and each later row is 1000
                // greater; a row whose fields fail to parse is skipped, but the stamp still
                // advances.
                if (dataLines && line.startsWith("total,")) {
                    String[] values = line.split(",");
                    Utils.floatValue(values[1]);
                    String operation = name + "-total";
                    try {
                        long count = Utils.longValue(values[2]);
                        updater.update(operation, "Avg", values[5], count, stamp);
                        updater.update(operation, "Max", values[10], count, stamp);
                    } catch (Exception e) {
                    }
                    stamp = stamp + 1000;
                } else if (line.indexOf("Running ") == 0 && line.indexOf("with") > 0 && line.indexOf("threads for") > 0) {
                    dataLines = true;
                    continue;
                }
            }
            for (String operation : map.keySet()) {
                log("loaded loadStressLog operation: " + operation + " start: " + map.get(operation).getStartTime());
                this.basicResults.put(operation, map.get(operation));
            }
        }
    }

    /**
     * Needs system_info1.log in the same directory and returns without reading the stream when
     * that file is missing.
     */
    public void loadMpstatLog(InputStream inputStream, String host, File dir, String fileName) throws IOException {
        File sysInfoFile = new File(dir, "system_info1.log");
        if (!sysInfoFile.exists()) {
            log("Required system_info1.log file not found: " + sysInfoFile);
            return;
        }
        // Socket names come from the NUMA lines of the system info file and are only logged.
        SystemInfo si = loadSystemInfo(sysInfoFile);
        si.numas.forEach(numa -> {
            log("socket: " + numa);
        });
        try (Scanner s = new Scanner(inputStream)) {
            while (s.hasNext()) {
                String line = s.nextLine();
                if (line.contains("%idle")) {
                    while (s.hasNext()) {
                        line = s.nextLine();
                        if (line.isEmpty()) {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Converts a top log into a JSON file beside it, e.g. "top.log" into "top.json", holding a
     * "total_cpu_usage" array under "top_data_<host>". An existing JSON file is left untouched and
     * the log is not read.
     */
    public void loadTopLog(InputStream inputStream, String host, File dir, String fileName) throws IOException {
        log("Processing top data file: " + fileName + " ...");
        File jsonFile = new File(dir, fileName.replace(".log",".json"));
        if (jsonFile.exists()) {
            log("TOP json file already exists: " + jsonFile);
            return;
        }
        // Two line formats are accepted: "%Cpu(s):  3,5 us, ..." and "Cpu(s):  3.5%us, ...", both
        // giving "3.5"; the percent form is tested first.
        String cpuP = "%Cpu(s):";
        String cpuP2 = "Cpu(s):";
        try (PrintStream outputStream = new PrintStream(new FileOutputStream(jsonFile))) {
            outputStream.println("{");
            outputStream.println("  \"doc\" : {");
            outputStream.println("    \"top_data_" + host + "\" : {");
            outputStream.print("      \"total_cpu_usage\" : [ ");
            int n = 0;
            try (Scanner s = new Scanner(inputStream)) {
                while (s.hasNext()) {
                    String line = s.nextLine();
                        if (line.startsWith(cpuP) || line.startsWith(cpuP2)) {
                            if (line.startsWith(cpuP)) {
                                line = line.substring(cpuP.length());
                                line = line.substring(0, line.indexOf(" us"));
                            } else {
                                line = line.substring(cpuP2.length());
                                line = line.substring(0, line.indexOf("%us"));
                            }
                            // A decimal comma becomes a dot, so "3,5" prints as the JSON number
                            // 3.5.
                            line = line.trim().replace(',', '.');
                            if (n > 0) outputStream.print(',');
                            outputStream.print(line);
                            n++;
                        }
                }
            } catch (Exception e) {
                // A parse error ends reading, but the closing brackets below are still written, so
                // the array holds the values read before the error.
                log("TOP parsing error: "+e);
            }
            outputStream.println(" ]");
            outputStream.println("    }");
            outputStream.println("  }");
            outputStream.println("}");
        }
    }

    /**
     * Reads only the first line: its first field without "compilations" is the count, and its
     * second field is split again into a total time (with "total time:" and "ms" removed, then
     * divided by 1000 to give seconds) and an average (with "avg:" and "ms" removed, kept in ms).
     */
    public void loadCompileTimeOut(InputStream inputStream, String host, File dir, String fileName) throws IOException {
        try (Scanner s = new Scanner(inputStream)) {
            // An empty file adds nothing to the three lists.
            if (!s.hasNext()) return;
            String header = s.nextLine();
            String[] colNames = Utils.split(header);
            String[] colNames2 = Utils.split(colNames[1]);
            log("compilation_count: " + colNames[0].replaceAll("compilations", "").trim());
            compilationCount.add(Utils.floatValue(colNames[0].replaceAll("compilations", "")));
            log("compilation_time: " + colNames2[0].replaceAll("total time:", "").replaceAll("ms", "").trim());
            compilationTime.add(Utils.floatValue(colNames2[0].replaceAll("total time:", "").replaceAll("ms", "")) / 1000f);
            log("compilation_avg: " + colNames2[1].replaceAll("avg:", "").replaceAll("ms", "").trim());
            compilationAvg.add(Utils.floatValue(colNames2[1].replaceAll("avg:", "").replaceAll("ms", "")));
        }
    }

    /**
     * Every line adds one value, its first field, to rolloutTime; printAllResults reports the list
     * as seconds.
     */
    public void loadRolloutTime(InputStream inputStream, String host, File dir, String fileName) throws IOException {
        try (Scanner s = new Scanner(inputStream)) {
            while (s.hasNext()) {
                String[] values = Utils.split(s.nextLine());
                log("rollout_time: " + values[0]);
                rolloutTime.add(Utils.floatValue(values[0].trim()));
            }
        }
    }

    /**
     * Only the first whitespace-separated token of the first line is used, and a later file
     * overwrites the value.
     */
    public void loadRNImageSize(InputStream inputStream, String host, File dir, String fileName) throws IOException {
        try (Scanner s = new Scanner(inputStream)) {
            if (!s.hasNext()) return;
            String[] values = s.nextLine().split("\\s+");
            log("image_size: " + values[0]);
            rnImageSize = Utils.longValue(values[0].trim());
        }
    }

    /**
     * The step comes from the numeric suffix after the last underscore of the directory name, e.g.
     * "run_3" gives 3; a directory without such a suffix is skipped. Consecutive rows of the same
     * query form one run: rows q1, q1, q2 give a q1 run with two values and a q2 run with one.
     */
    public void loadHDInsightRes(InputStream inputStream, String host, File dir, String fileName) throws IOException {
        if (dir.getName().lastIndexOf('_') <= 0) {
            log("Skipped " + fileName + " in dir " + dir.getName());
            return;
        }
        String num = dir.getName().substring(dir.getName().lastIndexOf('_') + 1);
        int step = 0;
        try {
            step = Integer.valueOf(num);
        } catch (Exception e) {
            log("Skipped " + fileName + " in dir " + dir.getName() + " err: " + e);
            return;
        }
        ArrayList<ComplexResults> metrics = new ArrayList<>();
        try (Scanner s = new Scanner(inputStream)) {
            // The header locates the raw_query_time column; if the name appears more than once,
            // the last match wins.
            String header = s.nextLine();
            String[] colNames = Utils.split(header);
            int rawIdx = -1;
            for (int i = 0; i < colNames.length; i++) {
                if (colNames[i].equals("raw_query_time")) {
                    rawIdx = i;
                }
            }
            String curQuery = "";
            ArrayList<Float> values = new ArrayList<>();
            while (s.hasNext()) {
                String line = s.nextLine();
                // A "sparksettings" line clears the current query, so the next row names it afresh
                // without flushing the collected values.
                if (line.startsWith("sparksettings")) {
                    curQuery = "";
                    continue;
                }
                String[] fields = Utils.split(line);
                String query = fields[0].replaceAll(".sql", "");
                if (curQuery.isEmpty()) curQuery = query;
                // A change of query flushes the finished run and starts a new value list with the
                // current row.
                if (curQuery.equals(query)) {
                    values.add(Utils.floatValue(fields[rawIdx]));
                } else {
                    metrics.add(new ComplexResults(curQuery, "s", step, "iterations", values));
                    values = new ArrayList<>();
                    curQuery = query;
                    values.add(Utils.floatValue(fields[rawIdx]));
                }
            }
            // The last run has no following row to trigger a flush, so it is added here.
            if (values.size() > 0) metrics.add(new ComplexResults(curQuery, "s", step, "iterations", values));
        }
        // Runs from all directories are kept; the names list keeps first-seen order without
        // duplicates.
        metrics.forEach(m -> {
            this.metricsHDInsight.add(m);
            if (!this.metricsHDInsightNames.contains(m.name)) this.metricsHDInsightNames.add(m.name);
        });
    }

    /**
     * Columns are located by header name, and each data row is recorded under its own label and
     * under "all operations", or only under "connection errors" when the response code contains
     * "HttpHostConnectException". Histograms come from getJMeterResponseTimeData, so the local map
     * only caches them for this file, while the shared entries keep accumulating across files.
     */
    public void loadJMeterSamplesResponseTime(File dir, InputStream inputStream) {
        HashMap<String, ArrayList<HistogramResults>> results = new HashMap<>();
        try (Scanner scanner = new Scanner(inputStream)) {
            if (!scanner.hasNext()) return;
            // An empty file records nothing and leaves stampStart unchanged.
            String[] headerParts = Utils.split(scanner.nextLine());
            log("headerParts: " + Utils.join(headerParts, ", "));
            int idxLabel = Utils.findIndex(headerParts, "label");
            int idxResponseCode = Utils.findIndex(headerParts, "responseCode");
            int idxStamp = Utils.findIndex(headerParts, "timeStamp");
            int idxSuccess = Utils.findIndex(headerParts, "success");
            int idxLatency = Utils.findIndex(headerParts, "Latency");
            int i = 0;

            while (scanner.hasNext()) {
                i++;
                String line = scanner.nextLine();
                String[] parts = line.split(",");
                // Timestamps are parsed as doubles and rounded to the nearest long.
                long stamp = Math.round(Double.valueOf(parts[idxStamp]));
                boolean isSuccess = parts[idxSuccess].equalsIgnoreCase("true");
                boolean isConError = parts[idxResponseCode].indexOf("HttpHostConnectException") >= 0;
                // Rows with six fields or fewer record a latency of 0.
                double latency = parts.length > 6 ? Double.valueOf(parts[idxLatency]) : 0D;
                // The first data row's stamp becomes the start handed to recordStart for every
                // histogram first met in this file.
                if (i == 1) this.stampStart = stamp;
                String[] labels = isConError ? new String[]{"connection errors"} : new String[]{parts[idxLabel],"all operations"};
                for (int l = 0; l < labels.length; l++) {
                    String label = labels[l];
                    ArrayList<HistogramResults> harr;
                    if (results.containsKey(label)) {
                        harr = results.get(label);
                    } else {
                        harr = new ArrayList<>();
                        for (IntervalInfo extract : this.extracts) {
                            harr.add(getJMeterResponseTimeData(dir, label, extract));
                        }
                        // recordStart also runs on a shared histogram first seen in an earlier
                        // file, resetting its start to this file's first stamp.
                        harr.forEach(hres -> hres.recordStart(this.stampStart));
                        results.put(label, harr);
                    }
                    // Histograms whose name ends with "warmup" are created but never receive
                    // samples in this loader.
                    harr.forEach(hres -> {
                        if (!hres.intervalInfo.name.endsWith("warmup")) hres.recordSample(stamp, latency, -1D, isSuccess);
                    });
                }
            }
        }
    }

    /**
     * Only lines starting with "REQUEST" are read, split on whitespace at fixed positions: label
     * at 2, start and end stamps at 3 and 4, and status at 5, where "OK" counts as success.
     * "REQUEST 1 get 1000 1250 OK" records a latency of 250 under "get" and "all operations".
     */
    public void loadGatlingResponseTime(File dir, InputStream inputStream) {
        HashMap<String, ArrayList<HistogramResults>> results = new HashMap<>();
        try (Scanner scanner = new Scanner(inputStream)) {
            int idxLabel = 2;
            int idxStamp = 3;
            int idxSuccess = 5;
            int i = 0;

            while (scanner.hasNext()) {
                String line = scanner.nextLine();
                if (!line.startsWith("REQUEST")) continue;
                String[] parts = line.split("\\s+");
                i++;
                try {
                    long stamp = Long.valueOf(parts[idxStamp]);
                    long stamp2 = Long.valueOf(parts[idxStamp + 1]);
                    boolean isSuccess = parts[idxSuccess].equals("OK");
                    double latency = stamp2 - stamp;
                    // The first REQUEST line's start stamp is passed to recordStart for histograms
                    // first created in this file.
                    if (i == 1) this.stampStart = stamp;
                    String[] labels = new String[]{parts[idxLabel],"all operations"};
                    for (int l = 0; l < labels.length; l++) {
                        String label = labels[l];
                        ArrayList<HistogramResults> harr;
                        if (results.containsKey(label)) {
                            harr = results.get(label);
                        } else {
                            harr = new ArrayList<>();
                            for (IntervalInfo extract : this.extracts) {
                                harr.add(getJMeterResponseTimeData(dir, label, extract));
                            }
                            harr.forEach(hres -> hres.recordStart(this.stampStart));
                            results.put(label, harr);
                        }
                        harr.forEach(hres -> {
                            if (!hres.intervalInfo.name.endsWith("warmup")) hres.recordSample(stamp, latency, -1D, isSuccess);
                        });
                    }
                } catch (RuntimeException e) {
                    // Any parse failure ends the whole file, and samples already recorded are
                    // kept.
                    log("stopped at line " + line + " at " + i);
                    return;
                }
            }
        }
    }

    /**
     * Expects the first line to be a "Basic report for operation type X" header and records one
     * op/s score for X, taken from the first successes-rate line before the next report header;
     * for a file with other content nothing is recorded.
     */
    public void loadSliveResults(InputStream inputStream, String host, File dir, String fileName) {
        try (Scanner s = new Scanner(inputStream)) {
            if (!s.hasNext()) return;
            String header = s.nextLine();
            String s1 = "Basic report for operation type ";
            String s2 = "Rate for measurement \"successes\" = ";
            if (header.startsWith(s1)) {
                String operation = header.substring(s1.length());
                String line;
                while (s.hasNext()) {
                    line = s.nextLine();
                    // The value is the text up to the first space, so 'Rate for measurement
                    // "successes" = 123.4 op/s' gives 123.4.
                    if (line.startsWith(s2)) {
                        String value = line.substring(s2.length());
                        value = value.substring(0, value.indexOf(' '));
                        scoresList.add(new ScoreInfo(operation, "op/s", Utils.floatValue(value)));
                        break;
                    }
                    // Only the first report in a file is scanned; a second report header ends the
                    // scan.
                    if (line.startsWith(s1)) break;
                }
            }
        }
    }

    /**
     * Builds two series, Writes and Reads, from a CSV with two header rows; counts are cumulative,
     * so each row's throughput is its count minus the previous row's. The series are stored in
     * basicResults under "Writes" and "Reads", replacing any earlier ones, and their interval runs
     * from the first to the last parsed row.
     */
    public void loadTLPResults(InputStream inputStream, String host, File dir, String fileName) {
        // The first non-comment line must equal this header exactly, or the method returns without
        // storing anything.
        String S1 = ",,Mutations,,,Reads,,,Deletes,,,Errors,";
        MinMaxPPThroughputLatencyResults resWrites = new MinMaxPPThroughputLatencyResults(host, 0);
        resWrites.name = "Writes";
        resWrites.scale = "ms";
        resWrites.xscale = "s";
        resWrites.delay = 3;
        resWrites.scalingFactor = 1D;
        MinMaxPPThroughputLatencyResults resReads = new MinMaxPPThroughputLatencyResults(host, 0);
        resReads.name = "Reads";
        resReads.scale = "ms";
        resReads.xscale = "s";
        resReads.delay = 3;
        resReads.scalingFactor = 1D;
        try (Scanner s = new Scanner(inputStream)) {
            // Lines starting with "#" are logged and skipped; the loop ends at the first other
            // line, which must be the first header.
            String h1[] = null, h2[] = null;
            while (s.hasNext()) {
                String line = s.nextLine().trim();
                if (line.startsWith("#")) {
                    log(" > "+line);
                    continue;
                }
                if (!line.equals(S1)) {
                    log(" ret1 " + line);
                    return;
                }
                h1 = line.split(",");
                if (s.hasNext()) {
                    line = s.nextLine();//skip
                    h2 = line.split(",");
                    // The second header must have exactly 31 comma-separated fields, or nothing is
                    // stored.
                    if (h2.length != 31) {
                        log(" ret2 " + line);
                        return;
                    }
                }
                break;
            }
            // A file that ends after the first header, or has no header at all, leaves h2 null and
            // stores nothing.
            if (h1 == null || h2 == null) {
                log(" ret3 " + h2);
                return;
            }
            String line = null;
            long startTime = 0;
            long finishTime = 0;
            // prevs
            long prevCountW = 0;
            // Both previous counts start at 0, so the first row's throughput is its full count:
            // counts 100 then 250 give 100 then 150.
            long prevCountR = 0;
            while (s.hasNext()) {
                try {
                    line = s.nextLine();
                    String[] values = line.split(",");
                    // The first 23 characters of the first field are taken as the timestamp, with
                    // 'T' turned into a space and every '.' into ':' before parsing.
                    long stamp = Utils.parseDateTime(values[0].substring(0,23).replace('T',' ').replace('.',':')).getTime();
                    long countW = Long.valueOf(values[2]);
                    long throughputW = countW - prevCountW;
                    prevCountW = countW;
                    // The latency array is built from fixed column positions in the order addPoint
                    // expects; the read array below mirrors it nine columns further along.
                    double latencyW[] = new double[]{Double.valueOf(values[4]), Double.valueOf(values[3]), Double.valueOf(values[9]), Double.valueOf(values[5]), Double.valueOf(values[6]), Double.valueOf(values[7]), Double.valueOf(values[8])};
                    resWrites.addPoint(stamp, throughputW, latencyW);
                    long countR = Long.valueOf(values[11]);
                    long throughputR = countR - prevCountR;
                    prevCountR = countR;
                    double latencyR[] = new double[]{Double.valueOf(values[13]), Double.valueOf(values[12]), Double.valueOf(values[18]), Double.valueOf(values[14]), Double.valueOf(values[15]), Double.valueOf(values[16]), Double.valueOf(values[17])};
                    finishTime = stamp;
                    // The first row's stamp sets startTime, with 0 meaning not set yet; finishTime
                    // follows the last row parsed successfully.
                    if (startTime == 0) startTime = stamp;
                    resReads.addPoint(stamp, throughputR, latencyR);
                } catch (Exception lineError) {
                    // Any malformed row ends reading; points already added are kept and the
                    // interval covers only those rows.
                    log("stopped at line " + line + " err: "+lineError);
                    break;
                }
            }
            // Both series share one interval, taken from the first and last good rows.
            resWrites.intervalInfo.start = resReads.intervalInfo.start = startTime;
            resWrites.intervalInfo.finish = resReads.intervalInfo.finish = finishTime;
            this.basicResults.put(resWrites.name, resWrites);
            this.basicResults.put(resReads.name, resReads);
        }
    }

    /**
     * Accumulates a geometric mean: values 2 and 8 give a product of 16 over 2 values, so get
     * returns 4. Null and non-positive values are ignored and not counted.
     */
    static class GeomData {
        private double mul = 1D;
        private int count;

        void acc(Float v) {
            if (v != null && v > 0) {
                this.mul *= v;
                this.count++;
            }

        }

        /**
         * Returns null when no value was accepted.
         */
        Float get() {
            if (count > 0) return (float) Math.pow(this.mul, 1D / this.count);
            return null;
        }

        int count() {
            return this.count;
        }
    }

    /**
     * Order of output: sample, basic and hiccup results (each map in key order), then per-query
     * summaries and geometric means, then compilation, rollout, op/s and image-size scores. Each
     * record goes through the filters of printResults or the printJson check of the score
     * printers.
     */
    public void printAllResults() {
        this.sampleResults.forEach((name, result) -> printResults(result));
        this.basicResults.forEach((name, result) -> printResults(result));
        this.hiccupResults.forEach((name, result) -> printResults(result));
        // For each query name, the min, max, cold and warm values of every run become four series;
        // min, cold and warm are printed, and the cold and warm series also feed the geometric
        // means across queries.
        if (this.metricsHDInsightNames.size() > 0) {
            GeomData coldMin = new GeomData();
            GeomData coldMax = new GeomData();
            GeomData coldGeo = new GeomData();
            GeomData warmMin = new GeomData();
            GeomData warmMax = new GeomData();
            GeomData warmGeo = new GeomData();
            this.metricsHDInsightNames.forEach(name -> {
                // The stream filters lazily and is consumed once, by the forEach below.
                Stream<ComplexResults> results = this.metricsHDInsight.stream().filter(res -> res.name.equals(name));
                ComplexResults minRes = new ComplexResults(name + "_min", "s", 0, "iterations", new ArrayList<>());
                ComplexResults maxRes = new ComplexResults(name + "_max", "s", 0, "iterations", new ArrayList<>());
                ComplexResults coldRes = new ComplexResults(name + "_cold", "s", 0, "iterations", new ArrayList<>());
                ComplexResults warmRes = new ComplexResults(name + "_warm", "s", 0, "iterations", new ArrayList<>());
                results.forEach(res -> {
                    minRes.values.add(res.minValue());
                    maxRes.values.add(res.maxValue());
                    coldRes.values.add(res.coldValue());
                    warmRes.values.add(res.warmValue());
                });
                printResults(minRes);
                printResults(coldRes);
                printResults(warmRes);
                coldGeo.acc(coldRes.geomValue());
                coldMin.acc(coldRes.minValue());
                coldMax.acc(coldRes.maxValue());
                warmGeo.acc(warmRes.geomValue());
                warmMin.acc(warmRes.minValue());
                warmMax.acc(warmRes.maxValue());
            });
            // Each label carries the number of queries that contributed a positive value, e.g.
            // "Geom cold geom 3".
            printScore("Geom cold geom "+coldGeo.count(), "s", coldGeo.get());
            printScore("Geom cold best "+coldMin.count(), "s", coldMin.get());
            printScore("Geom cold worst "+coldMax.count(), "s", coldMax.get());
            printScore("Geom warm geom "+warmGeo.count(), "s", warmGeo.get());
            printScore("Geom warm best "+warmMin.count(), "s", warmMin.get());
            printScore("Geom warm worst "+warmMax.count(), "s", warmMax.get());
        }
        // Each list prints as one record with all its values and their average; empty lists print
        // nothing.
        printScores("Compilations", "count", compilationCount);
        printScores("Compilations total time", "s", compilationTime);
        printScores("Compilations avg time", "ms", compilationAvg);
        printScores("Rollout time", "s", rolloutTime);
        // One score per op/s report loaded by loadSliveResults, in load order.
        this.scoresList.forEach(s -> printScore(s.operation, s.scale, s.value));
        // The long overload keeps the byte count as a long.
        if (rnImageSize >= 0L) printScore("RNImage size", "bytes", rnImageSize);
    }

    /**
     * Writes a JSON record with every value and "avg_value", then a score line whose name is
     * lower-cased with spaces as underscores and "_avg" appended: "Compilations total time" gives
     * "compilations_total_time_avg". Nothing is written, score included, when printJson is false
     * or the list is empty.
     */
    public void printScores(String name, String scale, ArrayList<Float> results) {
        if (printJson && results.size() > 0) {
            // The comma goes before a record whenever any earlier record was written, so records
            // stay comma-separated across all print methods.
            if (printed > 0) out.print(",");
            BasicResults.printStart(out, name, scale);
            BasicResults.printValues(out, results, roundValue);
            BasicResults.printValue(out, "avg_value", Utils.avg(results), true);
            BasicResults.printFinish(out, 0L, 0L, null, -1);
            BasicResults.printScore(this.scores, name.replace(' ', '_').toLowerCase() + "_avg", Utils.avg(results), roundValue, scale);
            printed++;
        }
    }

    /**
     * Score key example: "Geom cold geom 3" becomes "geom_cold_geom_3"; the score line is also
     * written only when printJson is true.
     */
    public void printScore(String name, String scale, double value) {
        if (printJson) {
            if (printed > 0) out.print(",");
            BasicResults.printStart(out, name, scale);
            BasicResults.printValue(out, value, roundValue);
            BasicResults.printFinish(out, 0L, 0L, null, -1);
            BasicResults.printScore(this.scores, name.replace(' ', '_').toLowerCase(), value, roundValue, scale);
            printed++;
        }
    }

    /**
     * Same as the double overload, but passes the value as a long.
     */
    public void printScore(String name, String scale, long value) {
        if (printJson) {
            if (printed > 0) out.print(",");
            BasicResults.printStart(out, name, scale);
            BasicResults.printValue(out, value, roundValue);
            BasicResults.printFinish(out, 0L, 0L, null, -1);
            BasicResults.printScore(this.scores, name.replace(' ', '_').toLowerCase(), value, roundValue, scale);
            printed++;
        }
    }

    /**
     * Filters run in order: with --skip-short, results holding at most one value are dropped; then
     * include and exclude patterns are tested on the operation name. The percentile table is
     * written independently of printJson, but only for histogram results.
     */
    public void printResults(BasicResults result) {
        if (skipShortMetrics && result.totalValues <= 1L) {
            return;
        }
        if (!includeMetric(result.getOperationName())) return;
        // hasPrint lets a result decline to print, and such a result does not advance the comma
        // counter.
        if (printJson && result.hasPrint()) {
            if (printed > 0) out.print(",");
            result.print(out, percentiles, roundValue);
            printed++;
        }
        // The percentile table goes straight to System.out, not to the out field.
        if (printDistribution && result instanceof HistogramResults) {
            log("Percentile Distribution for [" + result.name + "]");
            ((HistogramResults) result).serviceTimeHistogram.outputPercentileDistribution(System.out, percentileTicksPerHalfDistance, result.scalingFactor);
        }
    }

}
