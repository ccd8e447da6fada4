/*
 * Declares BigDecimal getter and setter pairs for CODMSG and CODPER, plus two read-only EntityVO
 * links, getMSDPerfil and getMSDMensagem.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tmd;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public abstract interface MSDMensagemPerfilVO extends EntityVO
{

	public abstract BigDecimal getCODMSG();

	public abstract void setCODMSG(BigDecimal paramBigDecimal);

	public abstract BigDecimal getCODPER();

	public abstract void setCODPER(BigDecimal paramBigDecimal);

	public abstract EntityVO getMSDPerfil();

	public abstract EntityVO getMSDMensagem();
}
