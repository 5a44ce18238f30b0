/*
 * Parses a JMH text summary into one result per benchmark name. load walks the output through a
 * small state machine, reads column positions from the Benchmark header and hands each row after
 * it to add. add files each score into a SampleResults or ThroughputResults held in results. The
 * wrapper prints nothing of its own, only each nested result in name order.
 */
package org.test.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Scanner;
import java.util.TreeMap;

public class JMHResults extends BasicResults {
	
	/**
	 * add replaces this character with a space, so the score and its error split into separate
	 * columns.
	 */
	private static final String SYM = Character.toString((char) 177);
	private static final String SEP = "\\s+";
	
	private int scoreIdx = -1;
	private int modeIdx = -1;
	private int unitsIdx = -1;
	private String units;
	private String legend;
	private TreeMap<String, BasicResults> results = new TreeMap<>();
	public JMHResults(String host, int step) {
		super("jmh_results", "ops/s", 1, 1, host, step);
	}

	/**
	 * Builds a candidate on every call but keeps only the first one per name; "org.a.MyBench.run"
	 * gives benchmark "MyBench" and operation "run". The sample and avgt modes share the
	 * response_time kind.
	 */
	private BasicResults getResults(String name, String type, String units) {
		BasicResults res = type.equals("response_time") ? new SampleResults(type, units) : new ThroughputResults(type, units);
        int pos = name.lastIndexOf('.');
        res.benchmark = name.substring(0, pos);
        res.legend = legend;               
        res.intervalInfo.name = name.substring(pos + 1);
        pos = res.benchmark.lastIndexOf('.');
        if (pos >= 0) {
            res.benchmark = res.benchmark.substring(pos + 1);
        }
        if (!results.containsKey(name))
			results.put(name, res);
		return results.get(name);
	}
	
	protected void add(String line) {
		line = line.replace(SYM, " ");
		String[] values = line.split(SEP);
		String name = values[0]; 
		// Units come from the first row only, and ns or ns/op become nanoseconds.
		if (units == null) {
			units = values[unitsIdx];
			if (units.equals("ns") || units.equals("ns/op")) {
				units = "nanoseconds";
			}
		}
		String suff = "";
		// A name containing ':' is a secondary row: its suffix is '_' plus the text after the
		// character with code 183, and the name is cut at the colon.
		int pos = name.indexOf(':');
		if (pos > 0) {
		   suff = "_" + name.substring(name.indexOf((char)183) + 1);
		   name = name.substring(0, pos);
		}
		// Columns between the name and Mode hold parameter values, appended as " (value)" so that
		// each parameter set becomes its own result.
		for (int i = 1; i < modeIdx; i++)
			name += " (" + values[i] + ")";
		// Secondary rows read their score one column to the left of the header's Score index.
		int offs = pos < 0 ? 0 : -1;
		double score = Double.valueOf(values[scoreIdx + offs]);
		if (values[modeIdx].equals("sample")) {
			System.err.println("[sample] Score on "  + name + suff + ": " + score);
			SampleResults samples = (SampleResults)getResults(name, "response_time", units);
			if (suff.isEmpty()) {
				samples.avg = score;
			} else {
				// The percentile is the text after 'p' in the suffix, so "_p0.99" gives 0.99.
				double percentile = Double.valueOf(suff.substring(suff.indexOf('p') + 1));
				samples.add(new SamplePoint(percentile, score));
			}
		} else if (values[modeIdx].equals("thrpt")) {		
			double stdev = Double.valueOf(values[scoreIdx + offs + 1]);
			System.err.println("[thrpt] Score on "  + name + suff + ": " + score + " (" + SYM + stdev + ")");
			ThroughputResults thrpt = (ThroughputResults)getResults(name, "throughput", units);
			thrpt.avg_value = score;
			thrpt.stdev = stdev;
		} else if (values[modeIdx].equals("avgt")) {
			double stdev = Double.valueOf(values[scoreIdx + offs + 1]);
			System.err.println("[avgt] Score on "  + name + suff + ": " + score + " (" + SYM + stdev + ")");
			SampleResults samples = (SampleResults)getResults(name, "response_time", units);
			samples.avg = score;
			samples.stdev = stdev;			
		} else {
			throw new RuntimeException("Unrecognized metric: " + values[modeIdx]);
		}
	}
	
	public void load(InputStream inputStream) throws IOException
	{
		try (Scanner scanner = new Scanner(inputStream))
		{
			// ready counts the stages: 0 waits for "# Run complete.", 1 for the Benchmark header,
			// 2 reads rows until a blank line, and 3 looks for the Time: line.
			int ready = 0;
			while (scanner.hasNext())
			{
				String line = scanner.nextLine();
				if (ready == 3 && line.startsWith("Time:")) {
					line = line.substring("Time:".length()).trim().replace(",", "");
	                // Commas are stripped first, so "Time: 1,234.5" gives 1234500, which becomes
	                // the finish of every result parsed so far.
	                long time = (long) (Double.valueOf(line) * 1000);
                    for (BasicResults res : results.values()) {
                        res.intervalInfo.finish = time;
                    }
				} else if (ready == 2) {
					if (line.length() == 0)
						ready++;
					else
                        add(line); 
				} else if (ready == 0 && line.startsWith("# Run complete.")) {
					intervalInfo.name = line.substring("# Run complete.".length()).trim();
					ready++;
				} else if (ready == 1 && line.startsWith("Benchmark")) {
					ready++;
					String[] legend = line.split(SEP);
					// Records the column positions of Score, Mode and Units that add indexes with.
					for (int i = 0; i < legend.length; i++) {
						if (legend[i].equals("Score"))
							scoreIdx = i;
						else if (legend[i].equals("Mode"))
							modeIdx = i;
						else if (legend[i].equals("Units"))
							unitsIdx = i;
					}
					String legendText = "workload";
					// The legend names the parameter columns, so a header "Benchmark (size) Mode
					// ..." gives "workload (size)".
					for (int i = 1; i < modeIdx; i++)
						legendText += ' ' + legend[i];
					this.legend = legendText;
				}
			}
		}
	}


	@Override
	public boolean hasPrint() {
		return results.size() > 0;

	}

	@Override
	public void printStart(PrintStream out) {
		
	}

	@Override
	public void printFinish(PrintStream out) {
	}

	@Override
	public void printValues(PrintStream out, double[] percentiles, boolean round) {
		int printed = 0;
		for (BasicResults res : results.values()) {
			// printed never reaches results.size() inside the loop, so a comma goes before every
			// entry after the first.
			if (printed > 0 && printed < results.size())
				out.print(",");
			res.printStart(out);
			res.printValues(out, percentiles, round);
			res.printFinish(out);
			printed++;
		}

	}
}
