package br.com.meldaria.modelcore.monitoring.dto;

import java.util.ArrayList;

/**
 * One series of a chart: its name and its values, in the order of the x axis categories.
 */
public class Serie {

	String name;
	ArrayList<Double> data;

	public Serie(String name, ArrayList<Double> data) {
		this.name = name;
		this.data = data;
	}

}
