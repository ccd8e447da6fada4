/*
 * Holds one viewing record: a numeric codigo and modulo pair, the user code codUsu and the view
 * timestamp. It is built either from a parsed key-value map or from explicit values, and reports
 * DEFAULT_SIZE from InspetorModel as its size.
 */
package br.com.meldaria.modelcore.homologacao.model;

import br.com.meldaria.modelcore.homologacao.InspetorModel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.LinkedHashMap;

public class FormatadorRemessaLog extends InspetorModel {

	private static final Integer SIZE = DEFAULT_SIZE;
	private BigDecimal codigo;
	private String modulo;
	private BigDecimal codUsu;
	private Timestamp dhVisualizacao;

	public FormatadorRemessaLog() {
		
	}
	
	/**
	 * Reads the keys codigo, modulo, codUsu and dhVisualizacao. Both numeric entries must be
	 * Double, so a Double 7.0 becomes BigDecimal 7.0 with scale 1, and a missing one fails on
	 * unboxing before any later field is set.
	 */
	public FormatadorRemessaLog(LinkedHashMap<?, ?> map) {
		this.setCodigo(BigDecimal.valueOf((Double) map.get("codigo")));
		this.setModulo((String) map.get("modulo"));
		this.setCodUsu(BigDecimal.valueOf((Double) map.get("codUsu")));
		// A parse failure is printed and swallowed, so construction still succeeds with
		// dhVisualizacao left null.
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
	
	public FormatadorRemessaLog(BigDecimal codigo, String modulo, BigDecimal codUsu, Timestamp dhVisualizacao) {	
		this.setCodigo(codigo);
		this.setModulo(modulo);
		this.setCodUsu(codUsu);
		this.setDhVisualizacao(dhVisualizacao);
	}

	public BigDecimal getCodigo() {
		return codigo;
	}

	public void setCodigo(BigDecimal codigo) {
		this.codigo = codigo;
	}

	public String getModulo() {
		return modulo;
	}

	public BigDecimal getCodUsu() {
		return codUsu;
	}

	public void setCodUsu(BigDecimal codUsu) {
		this.codUsu = codUsu;
	}

	public void setModulo(String modulo) {
		this.modulo = modulo;
	}

	public Timestamp getDhVisualizacao() {
		return dhVisualizacao;
	}

	public void setDhVisualizacao(Timestamp dhVisualizacao) {
		this.dhVisualizacao = dhVisualizacao;
	}

}
