/*
 * Runs one benchmark, or SLA-result processing, chosen by the first command-line argument, and
 * passes the remaining arguments on unchanged. A missing name prints usage and exits with status
 * 1. An unknown name or any exception from the chosen target is caught here and its stack trace
 * printed.
 */
import java.util.Arrays;

import org.renmeto.perf.tus.CassandraYCSBBench;
import org.renmeto.perf.tus.KafkaBench;
import org.renmeto.perf.tus.MockBench;

public class TUSBenchRunner
{
  public static void main(String[] args)
  {
    if (args.length < 1) 
    { System.err.println("USAGE: java "+TUSBenchRunner.class.getName()
                         +" <benchmark-name> <parameters...>");
      System.exit(1);
    }
    String bench = args[0]; 
    // Drops the benchmark name so each target sees only its own parameters; with a single argument
    // this leaves an empty array.
    args = Arrays.copyOfRange(args, 1, args.length);
    try {
        if (bench.equals("process-sla"))
          org.renmeto.perf.tus.TUSBenchRunner.processSLAResults(args); 
        else if (bench.equals("MockBench"))
          org.renmeto.perf.tus.TUSBenchRunner.run(new MockBench(args));
        else if (bench.equals("KafkaBench"))
          org.renmeto.perf.tus.TUSBenchRunner.run(new KafkaBench(args));
        else if (bench.equals("CassandraYCSBBench"))
          org.renmeto.perf.tus.TUSBenchRunner.run(new CassandraYCSBBench(args));
        else
          throw new Exception("Unknown benchmark: "+bench);
    } catch(Exception e) {
       e.printStackTrace(); 
    }
  }

} // end of class TUSBenchRunner
