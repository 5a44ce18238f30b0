package org.test.tools;

/**
 * An entry of Metric.markers.
 */
public class Marker {
}
