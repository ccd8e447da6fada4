/*
 * Declares BigDecimal getter and setter pairs for five properties, where a DEP-suffixed pair
 * mirrors NUTAREFA and SEQUENCIA, plus one read-only EntityVO link.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tgw;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public abstract interface TarefaDependenteVO extends EntityVO
{

	public abstract BigDecimal getNUTAREFADEP();

	public abstract void setNUTAREFADEP(BigDecimal paramBigDecimal);

	public abstract BigDecimal getSEQUENCIADEP();

	public abstract void setSEQUENCIADEP(BigDecimal paramBigDecimal);

	public abstract BigDecimal getNUTAREFA();

	public abstract void setNUTAREFA(BigDecimal paramBigDecimal);

	public abstract BigDecimal getSEQUENCIA();

	public abstract void setSEQUENCIA(BigDecimal paramBigDecimal);

	public abstract BigDecimal getQTDDEP();

	public abstract void setQTDDEP(BigDecimal paramBigDecimal);

	/**
	 * getItemTarefa returns a single EntityVO here but a Collection in TarefaVO.
	 */
	public abstract EntityVO getItemTarefa();
}
