/*
 * A result made of a plain list of numbers, printed as the whole list plus its minimum, maximum
 * and geometric mean of the positive values. The constructor fixes the scaling factor at 1.0,
 * delay at -1 and host as empty, then sets step itself so printFinish emits it. The accessors
 * return null instead of throwing when the list is too short or empty.
 */
package org.test.tools;

import java.io.PrintStream;
import java.util.ArrayList;

//==========================================================================
public class ComplexResults extends BasicResults
{
  protected ArrayList<Float> values = new ArrayList<Float>();
  //----------------------------------------------------------------------
	public ComplexResults(String name, String scale, 
          int step, String xscale, ArrayList<Float> values)
  {
    super(name, scale, 1.0, -1, "", -1);

    // The list is kept by reference, replacing the initializer's empty list, so later changes by
    // the caller show up in the output.
    this.step = step; this.xscale = xscale; this.values = values;
  }
  //----------------------------------------------------------------------
  // The values list, not totalValues, holds what this result has to print.
  @Override
  public boolean hasPrint() { return values.size() > 0; }
  //----------------------------------------------------------------------
  public Float coldValue()
  {
    // Returns the first element; any failure, such as an empty list, yields null.
    try { return values.get(0); }
    catch(Throwable t) { return null; }
  }
  //----------------------------------------------------------------------
  public Float warmValue()
  {
    try { return values.get(1); }
    catch(Throwable t) { return null; }
  }
  //----------------------------------------------------------------------
  public Float minValue()
  {
    try {
      return values.stream().min((d1,d2) -> Float.compare(d1, d2)).get();
    } catch(Throwable t) { return null; }
  }
  //----------------------------------------------------------------------
  public Float maxValue()
  {
    try {
      return values.stream().max((d1,d2) -> Float.compare(d1, d2)).get();
    } catch(Throwable t) { return null; }
  }
  //----------------------------------------------------------------------
  public Float geomValue()
  {
    try {
      // Only positive values enter the product, e.g. [2, 8, 0] gives mul 16 and n 2, so the result
      // is 4. The result is null when no value is positive.
      int n = 0; double mul = 1;
      for (int i = 0; i < values.size(); i++)
      {
        if (values.get(i) > 0)
        {  mul *= values.get(i); n++; }
      }
      if (n <= 0) return null;
      return (float)Math.pow(mul,1/(double)n);
    } catch(Throwable t) { return null; }
  }
  //----------------------------------------------------------------------
  public static void printValue(String name, Float value, PrintStream out,
                                boolean round)
  {
    // A null value is skipped, so an empty list prints no min, max or geom line.
    if (value != null)
      out.println("  \""+name+"\": "
                  +Utils.format(value,round)+",");
  }
  //----------------------------------------------------------------------
  @Override
  public void printValues(PrintStream out, double[] percentilesUnused, 
                          boolean round)
  {
    // The percentiles argument is ignored; the list itself is printed in full.
    StringBuffer v = new StringBuffer();
    values.forEach(d -> {
        v.append(Utils.format(d,round)).append(',');
    });
    Utils.trimBuffer(v);
    out.println("  \"num_values\": "+values.size()+",");
    out.println("  \"values\": [ "+v+" ],");
    printValue("min_value",minValue(),out,round);
    printValue("max_value",maxValue(),out,round);
    printValue("geom_value",geomValue(),out,round);
  }

} // end of class ComplexResults
//==========================================================================
