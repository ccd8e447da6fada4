/*
 * Mutable holder pairing a BigDecimal segment code with its name, through plain accessors and no
 * validation.
 */
package br.com.meldaria.modelcore.gateway.dto.appkey;

import java.math.BigDecimal;

public class SegmentDTO {

	private BigDecimal codSegment;
	private String name;

	public BigDecimal getCodSegment() {
		return codSegment;
	}
	
	public void setCodSegment(BigDecimal codSegment) {
		this.codSegment = codSegment;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
}
