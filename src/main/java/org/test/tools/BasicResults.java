/*
 * Base for a result record that prints itself as one JSON-like object. print writes an opening
 * brace with descriptive fields, then subclass values, then timing fields and the closing brace.
 * Subclasses fill in printValues and may redefine hasPrint, while printStart and printFinish frame
 * the object. The static helpers let callers emit the same framing and value lines without an
 * instance. Start, finish and operation name are all read from the shared intervalInfo.
 */
package org.test.tools;

import java.io.PrintStream;
import java.util.ArrayList;

//==========================================================================
public abstract class BasicResults
{
    public String name, benchmark, scale, xscale;
    public String legend, host = "", decscr = "";
    /**
     * delay is printed only when positive, and step only when zero or more, so -1 works as "not
     * set" for both.
     */
    public int delay, step;
    public long totalValues, totalErrors;
    public double scalingFactor;
    public boolean fixedInterval, skipHiccupInclusion;
    public IntervalInfo intervalInfo;
    //----------------------------------------------------------------------
   public BasicResults(String name, String scale, double scalingFactor,
    		               int delay, String host, int step)
    {
       this.name = name; this.scale = scale; this.scalingFactor = scalingFactor; 
       // benchmark and legend stay null here, so printStart leaves them out until a caller assigns
       // them.
       this.delay = delay; this.host = host; this.step = step;
       //
       intervalInfo = new IntervalInfo(-1,-1,"",step);
    }
    //----------------------------------------------------------------------
    @Override
    public String toString() 
    { 
      return getClass().getSimpleName()+" "+name
             +" "+getStartTime()+".."+getFinishTime()
             +((intervalInfo != null)? " "+intervalInfo : "");
    }
    //----------------------------------------------------------------------
    public long getStartTime() { return intervalInfo.start; }
    //----------------------------------------------------------------------
    public long getFinishTime() { return intervalInfo.finish; }
    //----------------------------------------------------------------------
    public String getName() { return name; }
    //----------------------------------------------------------------------
    public String getOperationName() { return intervalInfo.name; }
    //----------------------------------------------------------------------
    public void print(PrintStream out, double[] percentiles,
    		              boolean round)
    {
      // The order matters: printStart opens the brace and printFinish closes it. Every line in
      // between must end in a comma, because printFinish always adds more fields after them.
      printStart(out);
      printValues(out, percentiles, round);
      printFinish(out);
    }
    //---------------------------------------------------------------------
    public void printValues(PrintStream out, double[] percentiles,
    		                    boolean round){}
    //---------------------------------------------------------------------
    public boolean hasPrint() { return totalValues > 0; }
    //---------------------------------------------------------------------
    public void printStart(PrintStream out)
    { 
      printStart(out, name, scale, benchmark, legend, delay, intervalInfo); 
    }
    //---------------------------------------------------------------------
    public static void printStart(PrintStream out, String name, String scale)
    {
      // Passing null and -1 suppresses the benchmark, legend, delay and operation fields, so only
      // the brace, the name and a non-empty scale are written.
      printStart(out, name, scale,null,null,-1,null);  
    }
    //---------------------------------------------------------------------
    public static void printStart(PrintStream out, String name, String scale,
                                  String benchmark, String legend, int delay,
                                  IntervalInfo intervalInfo)
    {
      // Apart from the name, a field is written only when it is set: strings must be non-empty and
      // delay must be positive. operation_step appears only with a non-empty operation name and a
      // step of zero or more.
      out.println("{");
      out.println("  \"name\": \""+name+"\",");
      if (benchmark != null && benchmark.length() > 0)
        out.println("  \"benchmark\": \""+benchmark+"\",");
      if (scale != null && scale.length() > 0)
        out.println("  \"scale\": \""+scale+"\",");
      if (legend != null && legend.length() > 0)
        out.println("  \"legend\": \""+legend+"\",");
      if (delay > 0)
        out.println("  \"delay\": "+delay+",");
      //
      if (intervalInfo != null && intervalInfo.name != null 
           && intervalInfo.name.length() > 0)
      {  out.println("  \"operation\": \""+intervalInfo.name+"\",");
         if (intervalInfo.step >= 0)
        	 out.println("  \"operation_step\": "+intervalInfo.step+",");
      }
    }
    //---------------------------------------------------------------------
    public void printFinish(PrintStream out)
    {
      // A null stream means nothing is printed, with no exception.
      if (out == null) return;
      long start = getStartTime(), end = getFinishTime();
      printFinish(out, start, end, host, step);
    }
    //---------------------------------------------------------------------
    public static void printFinish(PrintStream out, long start, long end, 
                                   String host, int step)
    {
        if (out == null) return;
        if (host != null && host.length() > 0)
          out.println("  \"host\": \""+host+"\",");
        if (step >= 0) out.println("  \"step\": "+step+",");
        // duration is simply end minus start in the same unit, e.g. start 1000 and end 4500 give
        // 3500.
        out.println("  \"duration\": "+(end-start)+",");
        out.println("  \"start\": "+start+",");
        // end is the only field without a trailing comma, so it must stay last. The brace is
        // printed without a newline, so callers add any separator between objects.
        out.println("  \"end\": "+end);
        out.print("}");
    }
    //---------------------------------------------------------------------
    public static void printValue(PrintStream out, String value)
    {
      if (out == null) return;
      // This overload writes the value quoted as a string; the double overloads write it unquoted
      // as a number.
      out.println("  \"value\": \""+value+"\",");
    }
    //---------------------------------------------------------------------
    public static void printValue(PrintStream out, double value, boolean round)
    {
      if (out == null) return;
      out.println("  \"value\": "+Utils.format(value,round)+",");
    }
    //---------------------------------------------------------------------
    public static void printValue(PrintStream out, String name, double value,
                                  boolean round)
    {
      if (out == null) return;
      out.println("  \""+name+"\": " + Utils.format(value,round)+",");
    }
    //---------------------------------------------------------------------
    public static void printScore(PrintStream out, String name, double value, 
                                  boolean round, String units)
    { 
      if (out == null) return;
      out.println("Score on "+name
      		        +": "+Utils.format(value,round)+" "+units);
    }
    //---------------------------------------------------------------------
    public static void printValues(PrintStream out, ArrayList<Float> values,
    		                           boolean round)
    {
      if (out == null) return;
      // Each element is appended followed by a comma, so [1, 2] builds "1,2," before trimBuffer is
      // applied and the bracket is closed.
      StringBuffer v = new StringBuffer();
      v.append("  \"values\": [ ");
      values.forEach(d -> {
          v.append(Utils.format(d,round)).append(',');
      });
      Utils.trimBuffer(v);
      v.append(" ],");
      out.println(v.toString());
    }


} // end of class BasicResults
//==========================================================================
