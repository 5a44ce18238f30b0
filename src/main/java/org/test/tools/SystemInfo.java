/*
 * Mutable record of the CPU count and NUMA lists; numaInfo's keys stay sorted ascending.
 */
package org.test.tools;

import java.util.ArrayList;
import java.util.TreeMap;

class SystemInfo {
    public int cpuCount = 0;

    ArrayList<String> numas = new ArrayList<>();
    TreeMap<Integer,String> numaInfo = new TreeMap<>();
}
