/*
 * Plain mutable holder for one measured series: timing bounds, totals, labels, summary values,
 * per-point arrays and a list of Marker entries; nothing here computes or checks these fields.
 */
package org.test.tools;

import java.util.ArrayList;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString for all these fields, so
 * outside code reaches the protected fields through accessors.
 */
@Data
public class Metric {
    protected long start;
    protected long end;
    protected long duration;
    protected long total_values;
    protected long total_errors;
    protected int step;
    protected int num_values;
    protected int operation_step;
    protected int delay;
    protected String name;
    protected String host;
    protected String unit;
    protected String scale;
    protected String xscale;
    protected String operation;
    protected Float value;
    protected Float avg_value;
    protected Float min_value;
    protected Float max_value;
    protected Float[] xvalues;
    protected Float[] values;
    protected Float[] counts;
    protected ArrayList<Marker> markers;
}
