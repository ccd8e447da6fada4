/*
 * Holds a viewing record keyed by nuRfe, with the user code and the view timestamp. It is filled
 * from a parsed map or from explicit values, and reports DEFAULT_SIZE as its size.
 */
package br.com.meldaria.modelcore.homologacao.model;

import br.com.meldaria.modelcore.homologacao.InspetorModel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.LinkedHashMap;

public class RelatorioLog extends InspetorModel {

	private static final Integer SIZE = DEFAULT_SIZE;
	private BigDecimal nuRfe;
	private BigDecimal codUsu;
	private Timestamp dhVisualizacao;

	public RelatorioLog() {
		
	}
	
	/**
	 * Both numeric entries must arrive as Double and are turned into BigDecimal with
	 * BigDecimal.valueOf, so 15.0 keeps scale 1. A missing key fails on unboxing before any later
	 * field is set.
	 */
	public RelatorioLog(LinkedHashMap<?, ?> map) {
		this.setNuRfe(BigDecimal.valueOf((Double) map.get("nuRfe")));
		this.setCodUsu(BigDecimal.valueOf((Double) map.get("codUsu")));
		// The timestamp text must match yyyy-MM-dd'T'HH:mm:ss. On any exception the trace is
		// printed and dhVisualizacao stays null.
		try {
			this.setDhVisualizacao(TimeUtils.toTimestamp(StringUtils.getNullAsEmpty((String) map.get("dhVisualizacao")), "yyyy-MM-dd'T'HH:mm:ss"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public Integer getSize() {
		return SIZE;
	}
	
	public RelatorioLog(BigDecimal nuRfe, BigDecimal codUsu, Timestamp dhVisuaTimestamp) {		
		this.setNuRfe(nuRfe);
		this.setCodUsu(codUsu);
		this.setDhVisualizacao(dhVisuaTimestamp);
	}

	public BigDecimal getCodUsu() {
		return codUsu;
	}

	public void setCodUsu(BigDecimal codUsu) {
		this.codUsu = codUsu;
	}

	public BigDecimal getNuRfe() {
		return nuRfe;
	}

	public void setNuRfe(BigDecimal nuRfe) {
		this.nuRfe = nuRfe;
	}

	public Timestamp getDhVisualizacao() {
		return dhVisualizacao;
	}

	public void setDhVisualizacao(Timestamp dhVisualizacao) {
		this.dhVisualizacao = dhVisualizacao;
	}

}
