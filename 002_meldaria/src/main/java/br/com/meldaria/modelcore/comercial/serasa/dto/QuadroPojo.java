/*
 * Row of a summary table holding four display strings plus an optional mesAno and ordem.
 * Constructors fill the same fields with different content: plain texts, a "NADA CONSTA"
 * placeholder, or a formatted quantity, amount and date. What faixa, quantidade and percentual
 * hold therefore depends on the constructor used.
 */
package br.com.meldaria.modelcore.comercial.serasa.dto;

import br.com.meldaria.modelcore.comercial.serasa.util.SerasaUtils;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class QuadroPojo {
	
	public QuadroPojo(String titulo, String faixa, String quantidade, String percentual) {
		super();
		this.titulo = titulo;
		this.faixa = faixa;
		this.quantidade = quantidade;
		this.percentual = percentual;
	}
	
	
	public QuadroPojo(String titulo, String faixa, String quantidade) {
		super();
		this.titulo = titulo;
		this.faixa = faixa;
		this.quantidade = quantidade;
	}


	/**
	 * Placeholder row for a title with no data: faixa and percentual are empty and quantidade is
	 * set to "NADA CONSTA".
	 */
	public QuadroPojo(String titulo) {
		super();
		this.titulo = titulo;
		this.faixa = "";
		this.quantidade = "NADA CONSTA";
		this.percentual = "";
	}

	/**
	 * faixa gets qtde with 0 decimals and quantidade gets "RS " plus valor with 2 decimals, where
	 * a null valor shows as zero. percentual gets a prefix plus data formatted by
	 * SerasaUtils.getDDMMYYYY.
	 */
	public QuadroPojo(String titulo, BigDecimal qtde, BigDecimal valor, Timestamp data) {
		super();
		this.titulo = titulo;
		this.faixa = BigDecimalUtil.formatCurrency(qtde, 0);
		this.quantidade = "RS " + BigDecimalUtil.formatCurrency(BigDecimalUtil.getValueOrZero(valor), 2);
		this.percentual = "Data da Última: " + SerasaUtils.getDDMMYYYY().format(data);
	}
	
	/**
	 * Same formatting as the date constructor, but percentual is left empty.
	 */
	public QuadroPojo(String titulo, BigDecimal qtde, BigDecimal valor) {
		super();
		this.titulo = titulo;
		this.faixa = BigDecimalUtil.formatCurrency(qtde, 0);
		this.quantidade = "RS " + BigDecimalUtil.formatCurrency(BigDecimalUtil.getValueOrZero(valor),2);
		this.percentual = "";
	}
	

	/**
	 * Leaves percentual null; getPercentual turns that into an empty string.
	 */
	public QuadroPojo(Timestamp mesAno, String titulo, String faixa, String quantidade) {
		super();
		this.mesAno = mesAno;
		this.titulo = titulo;
		this.faixa = faixa;
		this.quantidade = quantidade;
	}
	
	public QuadroPojo(Timestamp mesAno, String titulo, String faixa, String quantidade, String percentual) {
		super();
		this.mesAno = mesAno;
		this.titulo = titulo;
		this.faixa = faixa;
		this.quantidade = quantidade;
		this.percentual = percentual;
	}

	/**
	 * @return the mesAno
	 */
	public Timestamp getMesAno() {
		return mesAno;
	}
	/**
	 * @param mesAno the mesAno to set
	 */
	public void setMesAno(Timestamp mesAno) {
		this.mesAno = mesAno;
	}
	/**
	 * @return the titulo
	 */
	public String getTitulo() {
		return titulo;
	}
	/**
	 * @param titulo the titulo to set
	 */
	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}
	/**
	 * @return the faixa
	 */
	public String getFaixa() {
		return faixa;
	}
	/**
	 * @param faixa the faixa to set
	 */
	public void setFaixa(String faixa) {
		this.faixa = faixa;
	}
	/**
	 * @return the quantidade
	 */
	public String getQuantidade() {
		return quantidade;
	}
	/**
	 * @param quantidade the quantidade to set
	 */
	public void setQuantidade(String quantidade) {
		this.quantidade = quantidade;
	}
	/**
	 * @return the percentual
	 */
	public String getPercentual() {
		// Constructors that take no percentual leave it null, so the first read replaces null with
		// "" and stores it, and callers never receive null.
		if (percentual == null) {
			percentual = "";
		}
		return percentual;
	}
	/**
	 * @param percentual the percentual to set
	 */
	public void setPercentual(String percentual) {
		this.percentual = percentual;
	}
	
	
	/**
	 * No constructor sets ordem, so it stays 0 until setOrdem is called.
	 */
	private int ordem;
	private Timestamp mesAno;
    private String titulo;
    private String faixa;
    private String quantidade;
    private String percentual;
    
	/**
	 * @return the ordem
	 */
	public int getOrdem() {
		return ordem;
	}
	/**
	 * @param ordem the ordem to set
	 */
	public void setOrdem(int ordem) {
		this.ordem = ordem;
	} 
    
}
