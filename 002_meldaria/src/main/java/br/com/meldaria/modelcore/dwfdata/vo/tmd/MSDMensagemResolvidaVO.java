/*
 * Declares getter and setter pairs for the BigDecimal properties CODMSG and NOVA, a Timestamp
 * DTALTER and a char[] MENSAGEM.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tmd;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

public abstract interface MSDMensagemResolvidaVO extends EntityVO
{

	public abstract BigDecimal getCODMSG();

	public abstract void setCODMSG(BigDecimal paramBigDecimal);

	/**
	 * MENSAGEM shares its name and char[] type with MSDMensagemVO and MSDFilaMensagemVO.
	 */
	public abstract char[] getMENSAGEM();

	public abstract void setMENSAGEM(char[] paramArrayOfChar);

	public abstract Timestamp getDTALTER();

	public abstract void setDTALTER(Timestamp paramTimestamp);

	public abstract BigDecimal getNOVA();

	public abstract void setNOVA(BigDecimal paramBigDecimal);
}
