/*
 * Declares typed accessors for one entity value object. Each column-style property gets a getter
 * and setter pair typed as BigDecimal, String or Timestamp, and two further getters return linked
 * records as plain EntityVO. The interface extends both EntityVO and DynamicVO, so an
 * implementation can be passed wherever either type is expected.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tgw;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

public abstract interface ProdutoEnderecoVO extends EntityVO, DynamicVO
{

	public abstract BigDecimal getCODEND();

	public abstract void setCODEND(BigDecimal paramBigDecimal);

	public abstract BigDecimal getCODPROD();

	public abstract void setCODPROD(BigDecimal paramBigDecimal);

	public abstract String getATIVO();

	public abstract void setATIVO(String paramString);

	public abstract Timestamp getDTINICIO();

	public abstract void setDTINICIO(Timestamp paramTimestamp);

	public abstract Timestamp getDTFIM();

	public abstract void setDTFIM(Timestamp paramTimestamp);

	/**
	 * ESTMIN and ESTMAX, like the VOLPAD pair below, are set independently; nothing here checks
	 * one against the other.
	 */
	public abstract BigDecimal getESTMIN();

	public abstract void setESTMIN(BigDecimal paramBigDecimal);

	public abstract BigDecimal getESTMAX();

	public abstract void setESTMAX(BigDecimal paramBigDecimal);

	public abstract String getCODVOL();

	public abstract void setCODVOL(String paramString);

	public abstract BigDecimal getESTMINVOLPAD();

	public abstract void setESTMINVOLPAD(BigDecimal paramBigDecimal);

	public abstract BigDecimal getESTMAXVOLPAD();

	public abstract void setESTMAXVOLPAD(BigDecimal paramBigDecimal);

	public abstract BigDecimal getORDEM();

	public abstract void setORDEM(BigDecimal paramBigDecimal);

	public abstract EntityVO getProduto();

	public abstract EntityVO getEnderecoArmazenagem();
}
