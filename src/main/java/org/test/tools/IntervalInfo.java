/*
 * Named, stepped time span whose start and finish stay -1 until set; updateTime widens it to cover
 * stamps, and the overlap, merge and closeness checks compare two spans.
 */
package org.test.tools;

public class IntervalInfo {

	public long start = -1;
	public long finish = -1;
	public int step;
	public String name;
	public IntervalInfo() {
		
	}
	
	public IntervalInfo(long start, long finish, String name, int step) {
		this.start = start;
		this.finish = finish;
		this.name = name;
		this.step = step;
	}
	
	@Override
	public String toString() {
		// Long.MIN_VALUE and Long.MAX_VALUE print as MIN and MAX, and other bounds are divided by
		// 1000 with truncation.
		String ret;
		if (start == Long.MIN_VALUE)
		    ret = "MIN,";
		else
		    ret = (start / 1000) + ",";
		if (finish == Long.MAX_VALUE)
			ret += "MAX,";
		else
			ret += (finish / 1000) + ",";
		ret += name + "," + step; 
		return ret;
	}
	
	public void updateTime(long stamp) {
		// -1 marks an unset bound, so the first stamp sets both ends.
		if (start == -1 || start > stamp) {
			start = stamp;
		}
		if (finish == -1 || finish < stamp) {
			finish = stamp;
		}		
	}
	
	/**
	 * With this interval at [0,100], the interval [100,200] overlaps but [-50,0] does not.
	 */
	public boolean overlapsInterval(long start, long finish) {
		return start <= this.finish && this.start < finish;
	}
	
	/**
	 * Spans both intervals, joins the names with ';' and keeps this step.
	 */
	public IntervalInfo combine(IntervalInfo ii) {
		IntervalInfo combined = new IntervalInfo(start, finish, name, step);
		combined.updateTime(ii.start);
		combined.updateTime(ii.finish);
		combined.name += ";" + ii.name;
		return combined;
	}

	/**
	 * Close means the same step, an overlap, and a start or finish gap under a tenth of either
	 * length: [0,1000] against [50,2000] gives a start gap of 50, below 100.
	 */
	public boolean isClose(IntervalInfo ii) {
		if (this.step == ii.step && overlapsInterval(ii.start, ii.finish))
		{
			long l1 = (finish - start) / 10;
			long l2 = (ii.finish - ii.start) / 10;
			long d1 = Math.abs(this.start - ii.start);
			long d2 = Math.abs(this.finish - ii.finish);
			return (d1 < l1 || d1 < l2 || d2 < l1 || d2 < l2);
		}
		return false;
	}
}
