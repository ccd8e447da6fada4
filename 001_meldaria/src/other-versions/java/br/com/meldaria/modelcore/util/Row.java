/*
 * Holds one node of a hierarchical structure, linked to its parent through the pk and pkPai key
 * pair, with three series of twelve monthly figures. Other classes in the package read and write
 * the package-private fields directly, while the two keys go through setters that trim them.
 */
package br.com.meldaria.modelcore.util;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

/**
 * Objeto que representa uma linha na 
 * estrutura hierárquica.
 */
class Row
{
	/**
	 * Trimmed on set, so a padded key still equals another row's trimmed pkPai.
	 */
	private String pk;
	private String pkPai;

	String analitico;
	String path;
	String descricao;
	String recDesp;
	String ano;
	String remover;

	String periodo;
	String codEmp;
	
	BigDecimal PREVISTO1;
	BigDecimal PREVISTO2;
	BigDecimal PREVISTO3;
	BigDecimal PREVISTO4;
	BigDecimal PREVISTO5;
	BigDecimal PREVISTO6;
	BigDecimal PREVISTO7;
	BigDecimal PREVISTO8;
	BigDecimal PREVISTO9;
	BigDecimal PREVISTO10;
	BigDecimal PREVISTO11;
	BigDecimal PREVISTO12;
	
	BigDecimal REALIZADO1;
	BigDecimal REALIZADO2;
	BigDecimal REALIZADO3;
	BigDecimal REALIZADO4;
	BigDecimal REALIZADO5;
	BigDecimal REALIZADO6;
	BigDecimal REALIZADO7;
	BigDecimal REALIZADO8;
	BigDecimal REALIZADO9;
	BigDecimal REALIZADO10;
	BigDecimal REALIZADO11;
	BigDecimal REALIZADO12;
	
	/**
	 * Declared out of numeric order, which has no effect because each field is used by name.
	 */
	BigDecimal PREVISTOOFICIAL1;
	BigDecimal PREVISTOOFICIAL3;
	BigDecimal PREVISTOOFICIAL2;
	BigDecimal PREVISTOOFICIAL4;
	BigDecimal PREVISTOOFICIAL5;
	BigDecimal PREVISTOOFICIAL6;
	BigDecimal PREVISTOOFICIAL7;
	BigDecimal PREVISTOOFICIAL8;
	BigDecimal PREVISTOOFICIAL9;
	BigDecimal PREVISTOOFICIAL10;
	BigDecimal PREVISTOOFICIAL11;
	BigDecimal PREVISTOOFICIAL12;

	public void setPk(String pk) 
	{
		this.pk = StringUtils.trim(pk);
	}
	
	public String getPk() 
	{
		return this.pk;
	}
	
	public void setPkPai(String pkPai) 
	{
		this.pkPai = StringUtils.trim(pkPai);
	}

	public String getPkPai() 
	{
		return this.pkPai;
	}
	
	/**
	 * Shows only the analytic flag, both keys and the description; unset fields print as "null".
	 */
	public String toString()
	{
		return "Linha [Analítico: " + this.analitico + ", Chave: " + this.pk + ", Chave do pai: " + this.pkPai + ", Descrição: " + this.descricao + "]";
	}
	
}
