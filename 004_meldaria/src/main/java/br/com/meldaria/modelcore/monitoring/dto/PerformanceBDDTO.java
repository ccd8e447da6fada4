/*
 * Holds the x-axis and the list of series for a database performance chart; only the axis has
 * accessors.
 */
package br.com.meldaria.modelcore.monitoring.dto;

import java.util.ArrayList;

public class PerformanceBDDTO {

	XAxis xAxis;
	ArrayList<Serie> series = new ArrayList<Serie>();

	public PerformanceBDDTO(XAxis xAxis, ArrayList<Serie> series) {
		this.xAxis = xAxis;
		this.series = series;

	}

	public XAxis getXAxis() {
		return xAxis;
	}

	public void setXAxis(XAxis xAxisObject) {
		this.xAxis = xAxisObject;
	}

}
