/*
 * Collects timed samples or HdrHistogram interval logs into per-bucket statistics and overall
 * histograms, then writes them out as JSON-style fields or into a Metric. Samples enter through
 * loadSamplesResponseTime, recordSample or recordSamples, and intervals enter through loadHiccup
 * or addInterval. Each of these paths funnels into add, which buckets the stamp by delay and
 * updates the shared service-time and latency maps and the totals. recordStart must run before any
 * sample, because it sets the window that recordSample and recordSamples filter on. The print
 * methods then read the maps and histograms, filling gaps between buckets with zeros.
 */
package org.test.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.TreeMap;

import org.HdrHistogram.AbstractHistogram;
import org.HdrHistogram.Histogram;
import org.HdrHistogram.HistogramIterationValue;
import org.HdrHistogram.HistogramLogReader;
import org.HdrHistogram.PercentileIterator;

public class HistogramResults extends BasicResults
{
	/**
	 * Holds every recorded service time after scaling and rounding, and intervals from addInterval
	 * are merged into it whole; it is created with three significant digits.
	 */
	public Histogram serviceTimeHistogram;
	public Histogram latencyHistogram;
	/**
	 * Per-bucket stats keyed by the bucket's start stamp, a multiple of delay; the TreeMap keeps
	 * the keys ascending, which the gap filling in the print methods relies on.
	 */
	public TreeMap<Long, ResultStats> serviceTimeData;
	public TreeMap<Long, ResultStats> latencyData;
	/**
	 * Largest bucket key that addData has created so far.
	 */
	public long maxAddedStamp;
	/**
	 * Offsets from the first sample's stamp; a measureEnd of Long.MAX_VALUE leaves the window
	 * open-ended.
	 */
	public long measureStart;
	public long measureEnd;
	/**
	 * Absolute window bounds set by recordStart; until then both are 0, so no stamp passes the
	 * filter.
	 */
	private long measureStartS;
	private long measureEndS;
	/**
	 * Null turns off outlier counting in recordSample; otherwise printPercentiles reads the
	 * counters that recordSample fills.
	 */
	public ArrayList<OutlierInfo> outlierInfos;

	public HistogramResults(String name, String scale, double scalingFactor, int delay,
			String host, int step, long measureStart, long measureEnd)
	{
		super(name, scale, scalingFactor, delay, host, step);
		serviceTimeHistogram = new Histogram(3);
		latencyHistogram = new Histogram(3);
		serviceTimeData = new TreeMap<Long, ResultStats>();
		latencyData = new TreeMap<Long, ResultStats>();
		this.measureStart = measureStart;
		this.measureEnd = measureEnd;
	}

	/**
	 * With fixedInterval set, the span comes from the service-time histogram's own timestamps
	 * instead of from the base class.
	 */
	@Override
	public long getStartTime()
	{
		if (fixedInterval)
			return serviceTimeHistogram.getStartTimeStamp();
		return super.getStartTime();
	}

	@Override
	public long getFinishTime()
	{
		if (fixedInterval)
			return serviceTimeHistogram.getEndTimeStamp();
		return super.getFinishTime();
	}

	/**
	 * Passes each interval histogram read from the log to addInterval.
	 */
	public void loadHiccup(InputStream inputStream) throws  IOException
	{
		HistogramLogReader hdrReader = new HistogramLogReader(inputStream);
		int nulls = 0;
		// empty reads are tolerated a few times before giving up
		while (true)
		{
			// The range from 0.0 to Double.MAX_VALUE accepts intervals from any point in the log.
			AbstractHistogram interval = (AbstractHistogram) hdrReader.nextIntervalHistogram(0.0, Double.MAX_VALUE);
			if (interval != null)
			{
				addInterval(interval);
				continue;
			}
			// The counter is never reset, so it counts nulls over the whole read; the method
			// returns on the twelfth null, when the post-increment compares 11 > 10.
			if (nulls++ > 10)
				return;
		}
	}

	/**
	 * Parses comma-separated lines: column 0 is a time in seconds, 3 the service time, 4 success
	 * ("true" or "s"), optional 5 a warmup flag ("w" or "warmup") and optional 6 a latency; a line
	 * with fewer than five columns makes indexing throw.
	 */
	public static void loadSamplesResponseTime(InputStream inputStream, List<HistogramResults> histograms) throws IOException
	{
		try (Scanner scanner = new Scanner(inputStream))
		{
			int i = 0;
			while (scanner.hasNext())
			{
				i++;
				String line = scanner.nextLine();
				String[] parts = line.split(",");
				final long stamp;
				final boolean isWarmup;
				final boolean isSuccess;
				final double serviceTime;
				final double latency;
				// Seconds become whole milliseconds, so 1.25 gives 1250.
				stamp = Math.round(Double.valueOf(parts[0]) * 1000);
				isWarmup = (parts.length > 5 && (parts[5].equalsIgnoreCase("w") || parts[5].equalsIgnoreCase("warmup")));
				isSuccess = (parts[4].equalsIgnoreCase("true") || parts[4].equalsIgnoreCase("s"));
				serviceTime = Double.valueOf(parts[3]);
				// Without column 6 the latency is 0, not negative, so such samples still reach
				// latencyData and latencyHistogram.
				latency = parts.length > 6 ? Double.valueOf(parts[6]) : 0;
				// The first line's stamp anchors every histogram's window through recordStart.
				if (i == 1)
				{
					histograms.forEach(hres -> hres.recordStart(stamp));
				}
				histograms.forEach(hres ->
				{
					// Warmup lines go only to histograms whose interval name ends in "warmup", and
					// all other lines go to the rest.
					if (isWarmup == hres.intervalInfo.name.endsWith("warmup"))
					{
						hres.recordSample(stamp, serviceTime, latency, isSuccess);
					}
				});
			}
		}
	}

	/**
	 * Creates the bucket on first use; repeated stamps accumulate into the same ResultStats.
	 */
	private void addData(TreeMap<Long, ResultStats> data, long stamp, double value, long count, boolean success)
	{
		if (!data.containsKey(stamp))
		{
			data.put(stamp, new ResultStats());
			if (maxAddedStamp < stamp)
				maxAddedStamp = stamp;
		}
		data.get(stamp).add(value, count, success);
	}

	private void add(long start, double serviceTime, double latency, long count, boolean success)
	{
		// Integer division truncates to the bucket start, so with delay 1000 a start of 12345
		// lands in bucket 12000; delay must be nonzero.
		long stamp = start / delay * delay;
		addData(serviceTimeData, stamp, serviceTime, count, success);
		// A negative latency, as addInterval passes, keeps the entry out of latencyData.
		if (latency >= 0)
		{
			addData(latencyData, stamp, latency, count, success);
		}
		// Only a non-fixed interval widens to cover each sample's start.
		if (!fixedInterval)
		{
			intervalInfo.updateTime(start);
		}
		totalValues += count;
		if (!success)
		{
			totalErrors += count;
		}
	}

	public void recordStart(long start)
	{
		measureStartS = start + measureStart;
		// Long.MAX_VALUE is kept as it is, because adding start to it would overflow to a negative
		// end and reject every sample.
		measureEndS = measureEnd == Long.MAX_VALUE ? measureEnd : start + measureEnd;
	}

	public void recordSample(long stamp, double serviceTime, double latency, boolean success)
	{
		// The window is half-open, so a stamp equal to measureEndS is excluded.
		if (stamp >= measureStartS && stamp < measureEndS)
		{
			// Outliers are compared against the raw values before scaling, and a threshold of 0 or
			// less switches that check off.
			if (outlierInfos != null)
			{
				final double serviceTime0 = serviceTime;
				final double latency0 = latency;
				outlierInfos.forEach(outlierInfo -> {
					if (outlierInfo.value > 0 && serviceTime0 > outlierInfo.value)
					{
						outlierInfo.valueCount++;
						outlierInfo.valueSum += serviceTime0;
					}
					if (outlierInfo.latency > 0 && latency0 > outlierInfo.latency)
					{
						outlierInfo.latencyCount++;
						outlierInfo.latencySum += latency0;
					}
				});
			}
			serviceTime *= scalingFactor;
			latency *= scalingFactor;
			add(stamp, serviceTime, latency, 1, success);
			serviceTimeHistogram.recordValue(Math.round(serviceTime));
			// The guard keeps negative latencies out of latencyHistogram.
			if (latency >= 0)
				latencyHistogram.recordValue(Math.round(latency));
		}
	}

	/**
	 * Works like recordSample with a weight of count, but counts no outliers.
	 */
	public void recordSamples(long stamp, double serviceTime, double latency, long count, boolean success)
	{
		if (stamp >= measureStartS && stamp < measureEndS)
		{
			serviceTime *= scalingFactor;
			latency *= scalingFactor;
			add(stamp, serviceTime, latency, count, success);
			serviceTimeHistogram.recordValueWithCount(Math.round(serviceTime), count);
			if (latency >= 0)
				latencyHistogram.recordValueWithCount(Math.round(latency), count);
		}
	}

	/**
	 * Stands for the whole interval by its maximum value, weighted by its total count, as one
	 * successful entry in the bucket of its start stamp; a latency of -1 keeps it out of
	 * latencyData.
	 */
	public void addInterval(AbstractHistogram interval)
	{
		long start = interval.getStartTimeStamp();
		long finish = interval.getEndTimeStamp();
		// Under a fixed interval, intervals that do not overlap it are dropped.
		if (!fixedInterval || intervalInfo.overlapsInterval(start, finish))
		{
			long value = interval.getMaxValue();
			add(start, value, -1, interval.getTotalCount(), true);
			serviceTimeHistogram.add(interval);
		}
	}

	/**
	 * Sink for a series of values, so the same gap-filling loops can build either text or a Float
	 * array.
	 */
	public interface ValueBuffer
	{
		void append(long val);

		void append(double val);
	}

	/**
	 * Writes each value followed by a comma; round switches doubles to Utils.format.
	 */
	public static class StringValueBuffer implements ValueBuffer
	{
		StringBuffer buffer;
		boolean round;

		StringValueBuffer(StringBuffer buffer, boolean round)
		{
			this.buffer = buffer;
			this.round = round;
		}

		@Override
		public void append(long val)
		{
			buffer.append(val).append(',');
		}

		@Override
		public void append(double val)
		{
			if (round)
			{
				buffer.append(Utils.format(val, round)).append(',');
			}
			else
			{
				buffer.append(val).append(',');
			}
		}

	}

	/**
	 * Collects values narrowed to float for the Metric setters.
	 */
	public static class FloatValueBuffer implements ValueBuffer
	{
		ArrayList<Float> values;

		public FloatValueBuffer()
		{
			values = new ArrayList<>();
		}

		@Override
		public void append(long val)
		{
			values.add(Float.valueOf((float) val));
		}

		@Override
		public void append(double val)
		{
			values.add(Float.valueOf((float) val));
		}

		Float[] toArray()
		{
			return values.toArray(new Float[0]);
		}
	}

	/**
	 * Writes each bucket's maxValue divided by scalingFactor, giving back the unscaled unit. For
	 * buckets at 1000 and 4000 with delay 1000, it writes the first value, two zeros for 2000 and
	 * 3000, and then the next value.
	 */
	private void printMaxValues(TreeMap<Long, ResultStats> dataMap, ValueBuffer buffer)
	{
		// A local class gives the lambda mutable state, since a lambda can only capture
		// effectively final variables.
		class PrintState
		{
			long stampPrinted;
			int count;
		}
		PrintState state = new PrintState();
		dataMap.forEach((stamp, data) -> {
			state.count++;
			// stampPrinted is 0 before the first bucket, so no zeros come before it.
			if (state.stampPrinted > 0)
			{
				// fill gaps between stamps with zeros
				while (state.stampPrinted < stamp - delay)
				{
					buffer.append(0L);
					state.stampPrinted += delay;
				}
			}
			buffer.append(data.maxValue / scalingFactor);
			state.stampPrinted = stamp;
		});
	}

	public Float[] printMaxValues(TreeMap<Long, ResultStats> dataMap)
	{
		FloatValueBuffer buff = new FloatValueBuffer();
		printMaxValues(dataMap, buff);
		return buff.toArray();
	}

	private void printMaxValues(TreeMap<Long, ResultStats> dataMap, StringBuffer buffer, boolean round)
	{
		printMaxValues(dataMap, new StringValueBuffer(buffer, round));
		Utils.trimBuffer(buffer);
	}

	/**
	 * Writes each bucket's numValues, with the same zero filling as printMaxValues.
	 */
	public void printNumValues(TreeMap<Long, ResultStats> dataMap, ValueBuffer buffer)
	{
		class PrintState
		{
			long stampPrinted;
		}
		PrintState state = new PrintState();
		dataMap.forEach((stamp, data) -> {
			if (state.stampPrinted > 0)
			{
				// fill gaps between stamps with zeros
				while (state.stampPrinted < stamp - delay)
				{
					buffer.append(0L);
					state.stampPrinted += delay;
				}
			}
			buffer.append(data.numValues);
			state.stampPrinted = stamp;
		});
	}

	public Float[] printNumValues(TreeMap<Long, ResultStats> dataMap)
	{
		FloatValueBuffer buff = new FloatValueBuffer();
		printNumValues(dataMap, buff);
		return buff.toArray();
	}

	public void printNumValues(TreeMap<Long, ResultStats> dataMap, StringBuffer buffer)
	{
		printNumValues(dataMap, new StringValueBuffer(buffer, false));
		Utils.trimBuffer(buffer);
	}

	/**
	 * With percentiles null, ticks come from a PercentileIterator and no counts are printed;
	 * otherwise each requested percentile gets its value and the count of values from that value
	 * up to the maximum. Values are divided by scalingFactor. A prefix starting with "latency"
	 * also selects the latency thresholds of outlierInfos.
	 */
	public static void printPercentiles(PrintStream out, Histogram histogram, double scalingFactor,
			double[] percentiles, ArrayList<OutlierInfo> outlierInfos, boolean round, String prefix)
	{
		StringBuffer ticksBuffer = new StringBuffer();
		StringBuffer percentilesBuffer = new StringBuffer();
		StringBuffer countsBuffer = new StringBuffer();

		if (percentiles == null)
		{
			// Five ticks per half distance make the iterator step more finely as the level nears
			// 100.
			int percentileTicksPerHalfDistance = 5;
			PercentileIterator percentileIterator = new PercentileIterator(histogram, percentileTicksPerHalfDistance);
			while (percentileIterator.hasNext())
			{
				HistogramIterationValue value = percentileIterator.next();
				double p = value.getPercentileLevelIteratedTo();
				// An infinite level ends the listing and is not written.
				if (Double.isInfinite(p))
					break;
				ticksBuffer.append(p).append(',');
				double pval = value.getValueIteratedTo() / scalingFactor;
				percentilesBuffer.append(Utils.format(pval, round)).append(',');
			}
		}
		else
		{
			long highValue = histogram.getValueAtPercentile(100);
			for (double p : percentiles)
			{
				ticksBuffer.append(p).append(',');
				long pValue = histogram.getValueAtPercentile(p);
				double pval = pValue / scalingFactor;
				percentilesBuffer.append(Utils.format(pval, round)).append(',');
				// For example, if percentile 99 gives 500 and the maximum is 800, the count covers
				// the values recorded from 500 through 800.
				long pcount = histogram.getCountBetweenValues(pValue, highValue);
				countsBuffer.append(pcount).append(',');
			}
		}
		Utils.trimBuffer(ticksBuffer);
		Utils.trimBuffer(percentilesBuffer);
		Utils.trimBuffer(countsBuffer);
		// Names and values print only when at least one tick was collected.
		if (ticksBuffer.length() > 0)
		{
			out.println("  \"" + prefix + "percentile_names\": [ " + ticksBuffer + " ],");
			out.println("  \"" + prefix + "percentile_values\": [ " + percentilesBuffer + " ],");
		}
		if (percentiles != null)
		{
			out.println("  \"" + prefix + "percentile_counts\": [ " + countsBuffer + " ],");
		}
		if (outlierInfos != null)
		{
			StringBuffer valBuffer = new StringBuffer();
			StringBuffer cntBuffer = new StringBuffer();
			StringBuffer sumBuffer = new StringBuffer();
			outlierInfos.forEach(outlierInfo -> {
				// Thresholds of 0 or less are skipped, and sums are truncated to long.
				if (prefix.startsWith("latency") && outlierInfo.latency > 0)
				{
					valBuffer.append(Utils.roundFormat(outlierInfo.latency)).append(',');
					cntBuffer.append(outlierInfo.latencyCount).append(',');	
					sumBuffer.append((long)outlierInfo.latencySum).append(',');
				}
				else if (!prefix.startsWith("latency") && outlierInfo.value > 0)
				{
					valBuffer.append(Utils.roundFormat(outlierInfo.value)).append(',');
					cntBuffer.append(outlierInfo.valueCount).append(',');
					sumBuffer.append((long)outlierInfo.valueSum).append(',');
				}
			});
			Utils.trimBuffer(valBuffer);
			Utils.trimBuffer(cntBuffer);
			Utils.trimBuffer(sumBuffer);
			if (valBuffer.length() > 0)
			{
				out.println("  \"" + prefix + "outliers_names\": [ " + valBuffer + " ],");
				out.println("  \"" + prefix + "outliers_values\": [ " + cntBuffer + " ],");
				out.println("  \"" + prefix + "outliers_sum\": [ " + sumBuffer + " ],");
			}
		}
	}

	/**
	 * hiccup_times results leave out counts and latency output, and latency output also needs at
	 * least one latency value; num_values is the number of buckets, not of samples.
	 */
	@Override
	public void printValues(PrintStream out, double percentiles[], boolean round)
	{
		boolean printCounts = !name.equals("hiccup_times");
		boolean printLatencies = !name.equals("hiccup_times") && latencyHistogram.getTotalCount() > 0;
		printPercentiles(out, serviceTimeHistogram, scalingFactor, percentiles, outlierInfos, round, "");
		if (printLatencies)
			printPercentiles(out, latencyHistogram, scalingFactor, percentiles, outlierInfos, round, "latency_");
		out.println("  \"num_values\": " + serviceTimeData.size() + ",");
		out.println("  \"total_values\": " + totalValues + ",");
		out.println("  \"total_errors\": " + totalErrors + ",");
		if (printCounts)
		{
			StringBuffer numsBuffer = new StringBuffer();
			printNumValues(serviceTimeData, numsBuffer);
			out.println("  \"counts\": [ " + numsBuffer + " ],");
		}
		StringBuffer valuesBuffer = new StringBuffer();
		printMaxValues(serviceTimeData, valuesBuffer, round);
		out.println("  \"values\": [ " + valuesBuffer + " ],");
		if (printLatencies)
		{
			StringBuffer latenciesBuffer = new StringBuffer();
			printMaxValues(latencyData, latenciesBuffer, round);
			out.println("  \"latencies\": [ " + latenciesBuffer + " ],");
		}
	}

	/**
	 * Fills the Metric with the same totals and the per-bucket counts and max values as Float
	 * arrays; duration is finish minus start, taken from the overridable getters.
	 */
	public void printValues(Metric metric)
	{
		long start = getStartTime();
		long end = getFinishTime();

		metric.setName(name);
		metric.setHost(host);
		metric.setScale(scale);
		metric.setDelay(delay);
		metric.setOperation(intervalInfo.name);
		metric.setOperation_step(intervalInfo.step);
		metric.setStart(start);
		metric.setEnd(end);
		metric.setDuration(end - start);

		metric.setNum_values(serviceTimeData.size());
		metric.setTotal_values(totalValues);
		metric.setTotal_errors(totalErrors);

		metric.setCounts(printNumValues(serviceTimeData));
		metric.setValues(printMaxValues(serviceTimeData));
	}
}
