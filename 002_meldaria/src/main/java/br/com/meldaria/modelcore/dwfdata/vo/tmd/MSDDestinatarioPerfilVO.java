/*
 * Declares BigDecimal getter and setter pairs for CODCON and CODPER, plus two read-only EntityVO
 * links with no setters.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tmd;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public abstract interface MSDDestinatarioPerfilVO extends EntityVO
{

	public abstract BigDecimal getCODCON();

	public abstract void setCODCON(BigDecimal paramBigDecimal);

	public abstract BigDecimal getCODPER();

	public abstract void setCODPER(BigDecimal paramBigDecimal);

	public abstract EntityVO getMSDDestinatario();

	public abstract EntityVO getMSDPerfil();
}
