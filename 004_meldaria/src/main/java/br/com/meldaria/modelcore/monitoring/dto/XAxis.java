package br.com.meldaria.modelcore.monitoring.dto;

import java.util.ArrayList;

/**
 * The x axis of a chart: its categories (labels), in order.
 */
public class XAxis {

	ArrayList<String> categories;

	public XAxis(ArrayList<String> categories) {
		this.categories = categories;
	}

}
