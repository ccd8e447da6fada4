/*
 * Package-private data holder for one row with a key, a parent key, descriptive text fields and
 * three series of thirty-one BigDecimal values. Only the two keys are private, and their setters
 * trim them. The remaining fields are package fields that other code in this package reads and
 * writes directly.
 */
package br.com.meldaria.modelcore.util;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

class Row {
	
	/**
	 * Kept trimmed so that a child's pkPai can be compared with a parent's pk without surrounding
	 * spaces spoiling the match.
	 */
	private String pk;
	private String pkPai;
	
	/**
	 * Plain text fields with no validation or trimming, unlike the two keys.
	 */
	String analitico;
	String path;
	String descricao;
	String recDesp;
	String ano;
	String remover;
	String periodo;
	String codEmp;
	String decQtd;
	String decVlr;
	/**
	 * Each series is numbered 1 to 31; nothing in this class sets or reads these fields, so each
	 * stays null until package code assigns it.
	 */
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
	BigDecimal PREVISTO13;
	BigDecimal PREVISTO14;
	BigDecimal PREVISTO15;
	BigDecimal PREVISTO16;
	BigDecimal PREVISTO17;
	BigDecimal PREVISTO18;
	BigDecimal PREVISTO19;
	BigDecimal PREVISTO20;
	BigDecimal PREVISTO21;
	BigDecimal PREVISTO22;
	BigDecimal PREVISTO23;
	BigDecimal PREVISTO24;
	BigDecimal PREVISTO25;
	BigDecimal PREVISTO26;
	BigDecimal PREVISTO27;
	BigDecimal PREVISTO28;
	BigDecimal PREVISTO29;
	BigDecimal PREVISTO30;
	BigDecimal PREVISTO31;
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
	BigDecimal REALIZADO13;
	BigDecimal REALIZADO14;
	BigDecimal REALIZADO15;
	BigDecimal REALIZADO16;
	BigDecimal REALIZADO17;
	BigDecimal REALIZADO18;
	BigDecimal REALIZADO19;
	BigDecimal REALIZADO20;
	BigDecimal REALIZADO21;
	BigDecimal REALIZADO22;
	BigDecimal REALIZADO23;
	BigDecimal REALIZADO24;
	BigDecimal REALIZADO25;
	BigDecimal REALIZADO26;
	BigDecimal REALIZADO27;
	BigDecimal REALIZADO28;
	BigDecimal REALIZADO29;
	BigDecimal REALIZADO30;
	BigDecimal REALIZADO31;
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
	BigDecimal PREVISTOOFICIAL13;
	BigDecimal PREVISTOOFICIAL14;
	BigDecimal PREVISTOOFICIAL15;
	BigDecimal PREVISTOOFICIAL16;
	BigDecimal PREVISTOOFICIAL17;
	BigDecimal PREVISTOOFICIAL18;
	BigDecimal PREVISTOOFICIAL19;
	BigDecimal PREVISTOOFICIAL20;
	BigDecimal PREVISTOOFICIAL21;
	BigDecimal PREVISTOOFICIAL22;
	BigDecimal PREVISTOOFICIAL23;
	BigDecimal PREVISTOOFICIAL24;
	BigDecimal PREVISTOOFICIAL25;
	BigDecimal PREVISTOOFICIAL26;
	BigDecimal PREVISTOOFICIAL27;
	BigDecimal PREVISTOOFICIAL28;
	BigDecimal PREVISTOOFICIAL29;
	BigDecimal PREVISTOOFICIAL30;
	BigDecimal PREVISTOOFICIAL31;
	
	/**
	 * Trimming goes through StringUtils.trim, so what a null argument becomes depends on that
	 * helper.
	 */
	public void setPk(String pk) {
		this.pk = StringUtils.trim(pk);
	}
	
	public String getPk() {
		return pk;
	}
	
	public void setPkPai(String pkPai) {
		this.pkPai = StringUtils.trim(pkPai);
	}
	
	public String getPkPai() {
		return pkPai;
	}
	
	@Override
	public String toString() {
		// Shows only the analytic flag, both keys and the description; the numeric series are left
		// out.
		return "Linha [Analítico: " + this.analitico + ", Chave: " + this.pk + ", Chave do pai: " + this.pkPai + ", Descrição: " + this.descricao + "]";
	}
	


}
