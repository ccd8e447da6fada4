/*
 * Declares accessors for an entity value object that must satisfy both the EntityVO and DynamicVO
 * contracts, so an implementing class has to provide the methods of both. Quantities and codes are
 * BigDecimal and dates are java.sql.Timestamp. Three related records are reached through getters
 * that return plain EntityVO.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tgw;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

public abstract interface EstoqueEnderecoVO extends EntityVO, DynamicVO {

	public abstract BigDecimal getCODEND();

	public abstract void setCODEND(BigDecimal codend);

	public abstract BigDecimal getCODPROD();

	public abstract void setCODPROD(BigDecimal codProd);

	public abstract String getCODVOL();

	public abstract void setCODVOL(String codVol);

	public abstract BigDecimal getENTRADASPEND();

	public abstract void setENTRADASPEND(BigDecimal entradasPend);

	public abstract BigDecimal getSAIDASPEND();

	public abstract void setSAIDASPEND(BigDecimal saidasPend);

	/**
	 * ESTOQUE, ENTRADASPEND and SAIDASPEND are all BigDecimal, so combining them with add or
	 * subtract keeps exact decimal digits; for example, 10.5 plus 0.25 gives 10.75 with no
	 * rounding.
	 */
	public abstract BigDecimal getESTOQUE();

	public abstract void setESTOQUE(BigDecimal estoque);

	public abstract Timestamp getDTVAL();

	public abstract void setDTVAL(Timestamp dtVal);

	public abstract BigDecimal getENTRPENDVOLPAD();

	public abstract void setENTRPENDVOLPAD(BigDecimal entrPendVolPad);

	public abstract BigDecimal getSAIDPENDVOLPAD();

	public abstract void setSAIDPENDVOLPAD(BigDecimal saidPendVolPad);

	public abstract BigDecimal getESTOQUEVOLPAD();

	public abstract void setESTOQUEVOLPAD(BigDecimal estoqueVolPad);

	public abstract BigDecimal getCODEMP();

	public abstract void setCODEMP(BigDecimal codemp);

	public abstract BigDecimal getCODLOCAL();

	public abstract void setCODLOCAL(BigDecimal codLocal);

	public abstract String getCONTROLE();

	public abstract void setCONTROLE(String controle);

	public abstract BigDecimal getCODPARC();

	public abstract void setCODPARC(BigDecimal codParc);

	public abstract Timestamp getDTREC();

	public abstract void setDTREC(Timestamp dtRec);

	/**
	 * The related records come back typed only as EntityVO, so code that needs their specific
	 * accessors must cast the result.
	 */
	public abstract EntityVO getProduto();
	
	public abstract EntityVO getVolume();

	public abstract EntityVO getEnderecoArmazenagem();
}
