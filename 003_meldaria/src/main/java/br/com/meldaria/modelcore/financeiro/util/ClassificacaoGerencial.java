/*
 * Immutable key that groups the five management classification codes of an entry, for use in
 * hash-based collections. Its identity is a text rendering built once in the constructor, and both
 * equality and the hash derive from that text.
 */
package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.BigDecimalUtil;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 *	Classificação gerencial (centro de resultado, natureza, projeto, parceiro e site) de um lançamento.
 */

public class ClassificacaoGerencial implements Serializable {
	
	private BigDecimal centroResultado;
	private BigDecimal natureza;
	private BigDecimal projeto;
	private BigDecimal codParc;
	private BigDecimal codSite;
	
	private String display;
	
	private int hashCode;
	
	public ClassificacaoGerencial(BigDecimal centroResultado, BigDecimal natureza, BigDecimal projeto) {
		this(centroResultado, natureza, projeto, BigDecimal.ZERO, BigDecimal.ZERO);
	}
	
	public ClassificacaoGerencial(BigDecimal centroResultado, BigDecimal natureza, BigDecimal projeto, BigDecimal codParc, BigDecimal codSite) {
		super();
		
		this.centroResultado = centroResultado; 
		this.natureza = natureza;
		// Null project, partner and site are stored as zero, but display below is built from the
		// arguments as passed, so equality follows the text of the original values.
		this.projeto = (projeto == null ? BigDecimalUtil.valueOf(0L) : projeto);
		this.codParc = (codParc == null ? BigDecimalUtil.valueOf(0L) : codParc);
		this.codSite = (codSite == null ? BigDecimalUtil.valueOf(0L) : codSite);
		
		display = new StringBuffer("CR=").append(centroResultado)
						.append(",NAT=").append(natureza)
						.append(",PRJ=").append(projeto)
						.append(",PAR=").append(codParc)
						.append(",SIT").append(codSite)
						.toString()
						;
		
		// The hash is computed once from display, which keeps it consistent with equals because
		// both rest on the same string.
		hashCode = display.hashCode();
	}

	
	public BigDecimal getCodParc() {
		return codParc;
	}
	
	public BigDecimal getCodSite() {
		return codSite;
	}
	
	public BigDecimal getCentroResultado() {
		return centroResultado;
	}

	public BigDecimal getNatureza() {
		return natureza;
	}

	public BigDecimal getProjeto() {
		return projeto;
	}

	/**
	 * Missing columns in the value object become zero, so every code passed to the constructor
	 * here is non-null.
	 */
	public static ClassificacaoGerencial buildFromVO(DynamicVO vo) {
		return new ClassificacaoGerencial(
				vo.asBigDecimalOrZero("CODCENCUS"),
				vo.asBigDecimalOrZero("CODNAT"),
				vo.asBigDecimalOrZero("CODPROJ"),
				vo.asBigDecimalOrZero("CODPARC"),
				vo.asBigDecimalOrZero("CODSITE")
		);
	}

	public boolean equals(Object o) {
		if (	(o instanceof ClassificacaoGerencial)
				&&(display.equals(((ClassificacaoGerencial)o).display))
		) {
			return true;
		}
		return false;
	}
	
	public int hashCode() {
		return hashCode;
	}
	
	public String toString() {
		return display;
	}

}
