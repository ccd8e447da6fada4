/*
 * Declares an EntityVO contract with a label, nome, tipo and a BigDecimal numeroRelatorio.
 * RelatorioVO declares a raw Collection named parametros and its own BigDecimal numero.
 */
package br.com.meldaria.modelcore.data.vo;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public abstract interface ParametroRelatorioVO extends EntityVO{
	public abstract void setLabel(String label);

	public abstract String getLabel();

	public abstract void setNome(String nome);

	public abstract String getNome();

	public abstract void setNumeroRelatorio(BigDecimal numeroRelatorio);

	public abstract BigDecimal getNumeroRelatorio();

	public abstract void setTipo(String tipo);

	public abstract String getTipo();
}
