/*
 * Holds five ranked tables of monitoring results. Each table is a list of rows, and each row is a
 * list of values. The constructor and setters store the given lists without copying them.
 */
package br.com.meldaria.modelcore.monitoring.dto;

import java.util.List;

public class TopsDTO {

	/**
	 * Row shape is decided by whoever builds the DTO; nothing here checks it.
	 */
	List<List<Object>> topExecutors;
	List<List<Object>> topLarger;
	List<List<Object>> topShorter;
	List<List<Object>> topAverage;
	List<List<Object>> topAverageWithoutMaxMin;

	public TopsDTO(List<List<Object>> topExecutors, List<List<Object>> topLarger, List<List<Object>> topShorter, List<List<Object>> topAverage, List<List<Object>> topAverageWithoutMaxMin) {
		this.topExecutors = topExecutors;
		this.topLarger = topLarger;
		this.topShorter = topShorter;
		this.topAverage = topAverage;
		// Assigned through the setter, with the same effect as the direct assignments above.
		this.setTopAverageWithoutMaxMin(topAverageWithoutMaxMin);

	}

	public List<List<Object>> getTopExecutors() {
		return topExecutors;
	}

	public void setTopExecutors(List<List<Object>> array) {
		this.topExecutors = array;
	}

	public List<List<Object>> getTopLarger() {
		return topLarger;
	}

	public void setTopLarger(List<List<Object>> array) {
		this.topLarger = array;
	}

	public List<List<Object>> getTopShorter() {
		return topShorter;
	}

	public void setTopShorter(List<List<Object>> array) {
		this.topShorter = array;
	}

	public List<List<Object>> getTopAverage() {
		return topAverage;
	}

	public void setTopAverage(List<List<Object>> array) {
		this.topAverage = array;
	}

	public List<List<Object>> getTopAverageWithoutMaxMin() {
		return topAverageWithoutMaxMin;
	}

	public void setTopAverageWithoutMaxMin(List<List<Object>> topAverageWithoutMaxMin) {
		this.topAverageWithoutMaxMin = topAverageWithoutMaxMin;
	}
}
