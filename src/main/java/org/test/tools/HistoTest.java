/*
 * Fills an HdrHistogram with three fixed batches of values and prints its percentile distribution
 * to standard error.
 */
package org.test.tools;

import org.HdrHistogram.Histogram;

public class HistoTest
{
    static Histogram test()
    {
    	long MAX_HISTO_VALUE_MICROS = (1000L*1000*60*60);

      Histogram histogram = new Histogram(
    		  MAX_HISTO_VALUE_MICROS, 3);
      for (int i = 0; i < 1000*1000; i++)
        histogram.recordValue(1000*1000);
      for (int i = 0; i < 1000; i++)
        histogram.recordValue(100*1000*1000);
      for (int i = 0; i < 10; i++)
        histogram.recordValue(1000*1000*1000);
      // The scaling ratio divides each value by one million, so 1000*1000 prints as 1.0.
      histogram.outputPercentileDistribution(System.err, 1000.0*1000);
      return histogram;
    }
}
