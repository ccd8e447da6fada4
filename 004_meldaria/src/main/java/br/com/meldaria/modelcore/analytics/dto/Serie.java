/*
 * Holds one series' data points in a live, initially empty Object list.
 */
package br.com.meldaria.modelcore.analytics.dto;

import java.util.ArrayList;
import java.util.List;

public class Serie {
	List<Object> data = new ArrayList<Object>();

	public List<Object> getData() {
		return data;
	}
	
	
}
