/*
 * Records the time span one thread spent in a given state, keyed by an id, with a display color
 * copied from the state when the object is built.
 */
package br.com.meldaria.modelcore.telemetry;

import com.meldaria.util.StringUtils;

public class ThreadStatisticDTO {

	/*Atributos*/
	private String id;
	private DomainStateThread status; 
	private Long start; 
	private Long end; 
	private String color;

	/*Construtor basico*/
	public ThreadStatisticDTO(String id, DomainStateThread status, Long start, Long end) {
		super();
		this.id = id;
		this.status = status;
		this.start = start;
		this.end = end;
		this.color = status.getColor();
	}

	/*Metodos Publicos*/

	public Long getStart() {
		return start;
	}

	public void setEnd(Long end) {
		this.end = end;
	}

	/**
	 * Both comparisons return false for a null argument, and compareToId also does for an empty
	 * one; a state matches by its description text.
	 */
	public boolean compareToId(String rId) {
		return StringUtils.isNotEmpty(rId) ? this.id.equals(rId) : false;
	}

	public boolean compareToState(DomainStateThread rState) {
		return rState != null ? this.status.getDescricao().equals(rState.getDescricao()) : false;
	}

}
