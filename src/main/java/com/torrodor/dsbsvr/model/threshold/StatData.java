/*
 * Holds one threshold's sample statistics. count, avg, stddev, max and cur_threshold have getters
 * only. recommended can be set, and stdOverCounts is filled in place through its getter.
 */
package com.torrodor.dsbsvr.model.threshold;

import java.util.ArrayList;

/**
 * Statistics of one threshold's samples, with the counts over 1 to 10 standard deviations, and its recommended setting.
 */
public class StatData {
	/**
	 * minimumCount is public with no accessor and is left out of toString.
	 */
	public int minimumCount;
	private int count;
	private double avg;
	private double stddev;
	private double max;
	private int cur_threshold;
	private int recommended;
	/**
	 * The list starts empty, and toString prints it in list form, e.g. "[5, 2, 0]".
	 */
	private ArrayList<Integer> stdOverCounts = new ArrayList<>();

	public int getCount() {
		return count;
	}
	public double getAvg() {
		return avg;
	}
	public double getStddev() {
		return stddev;
	}
	public double getMax() {
		return max;
	}
	public int getCur_threshold() {
		return cur_threshold;
	}
	public int getRecommended() {
		return recommended;
	}
	public void setRecommended(int recommended) {
		this.recommended = recommended;
	}
	public ArrayList<Integer> getStdOverCounts() {
		return stdOverCounts;
	}
	@Override
	public String toString() {
		return "count " + count + ", avg " + avg + ", stddev " + stddev + ", max " + max + ", current " + cur_threshold + ", recommended " + recommended + ", over " + stdOverCounts;
	}
}
