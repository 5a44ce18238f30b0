/*
 * Parses comma-separated lines into throughput and latency points and prints the percentile
 * latencies of the first point. The legend names the columns: the first two are the timestamp and
 * throughput, and each later entry names one latency column.
 */
package org.test.tools;

import java.io.PrintStream;

//==========================================================================
public class HDRTotalLatencyResults extends MinMaxThroughputLatencyResults
{
  //----------------------------------------------------------------------
  public HDRTotalLatencyResults(String host, int step)
  {
    super(host, step);
    name = "hdr_total_latency";
  }
  //----------------------------------------------------------------------
  @Override
  protected void add(String line)
  {
    String[] parts = line.split(",");
    // The timestamp is parsed as a double, truncated, then multiplied by 1000, so "12.7" becomes
    // 12000.
    long stamp = Double.valueOf(parts[0]).longValue()*1000;
    double throughput = Double.valueOf(parts[1]);
    // The latency count comes from legend, not from the line. A line with fewer than legend.length
    // fields throws on indexing.
    double[] latency = new double[legend.length-2];
    for (int i = 2; i < legend.length; i++)
        latency[i-2] = Double.valueOf(parts[i]);
    add(new ThroughputLatencyPoint(stamp, throughput, latency));
  }
  //----------------------------------------------------------------------
  @Override
  public void printValues(PrintStream out, double[] percentiles, boolean round)
  {
    // Only the first stored point is printed; with no points nothing is written.
    if (values.size() == 0) return;
    ThroughputLatencyPoint p = values.get(0);
    //
    StringBuffer ticks = new StringBuffer();
    StringBuffer percentilesLat = new StringBuffer();
    //
    out.println("  \"num_values\": "+p.latency.length+",");
    out.println("  \"total_values\": "+totalValues+",");
    out.println("  \"total_errors\": "+totalErrors+",");
    //
    for (int i = 0; i < p.latency.length; i++)
    {
      // Legend entry i+2 names latency[i], matching the column offset used when parsing.
      ticks.append(legend[i+2]).append(',');
      percentilesLat.append(val(p, round, i)).append(',');
    }
    Utils.trimBuffer(ticks);
    Utils.trimBuffer(percentilesLat);
    //
    out.println("  \"percentile_names\": [ "+ticks+" ],");
    out.println("  \"percentile_values\": [ "+percentilesLat+" ],");
  }

} // end of class HDRTotalLatencyResults
//==========================================================================
