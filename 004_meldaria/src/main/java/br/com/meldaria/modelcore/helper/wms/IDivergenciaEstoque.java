/*
 * Declares a wide mutable record whose values each have a getter and a setter: identifying codes,
 * descriptive strings, Timestamp dates, logical and real input and output quantities, pending
 * quantities with Pad twins, stock and shelf-life numbers, and two boolean flags. Nothing in the
 * contract ties these values together, so any consistency between them rests with whoever fills
 * the record.
 */
package br.com.meldaria.modelcore.helper.wms;

import java.math.BigDecimal;
import java.sql.Timestamp;

public abstract interface IDivergenciaEstoque {
	public abstract BigDecimal getCodEmp();

	public abstract void setCodEmp(BigDecimal codEmp);

	public abstract BigDecimal getCodLocal();

	public abstract String getDescProd();

	public abstract void setDescProd(String descProd);

	public abstract String getNmParceiro();

	public abstract void setNmParceiro(String nmParceiro);

	public abstract String getDescEnd();

	public abstract void setDescEnd(String descEnd);

	public abstract void setCodLocal(BigDecimal codLocal);

	public abstract String getControle();

	public abstract void setControle(String controle);

	public abstract BigDecimal getCodEnd();

	public abstract void setCodEnd(BigDecimal codEnd);

	public abstract BigDecimal getCodProd();

	public abstract void setCodProd(BigDecimal codProd);

	public abstract String getCodVol();

	public abstract void setCodVol(String codVol);

	public abstract BigDecimal getCodParc();

	public abstract void setCodParc(BigDecimal codParc);

	public abstract BigDecimal getNuTaref();

	public abstract void setNuTaref(BigDecimal nuTaref);

	public abstract BigDecimal getNuSeq();

	public abstract void setNuSeq(BigDecimal nuSeq);

	/**
	 * vlTotal and the quantities below are BigDecimal, so compare them with compareTo, because
	 * equals also checks scale and makes 5.0 and 5.00 unequal.
	 */
	public abstract BigDecimal getVlTotal();

	public abstract void setVlTotal(BigDecimal vlTotal);

	/**
	 * These dates are java.sql.Timestamp, whose equals returns false for a plain java.util.Date
	 * even at the same instant, so compare through getTime when types are mixed.
	 */
	public abstract Timestamp getDtValidade();

	public abstract void setDtValidade(Timestamp dtValidade);

	public abstract Timestamp getDtValatu();

	public abstract void setDtValatu(Timestamp dtValatu);

	public abstract Timestamp getDtAjuste();

	public abstract void setDtAjuste(Timestamp dtAjuste);

	/**
	 * Logical and real quantities are separate properties for both outputs and inputs, and the
	 * contract derives neither from the other.
	 */
	public abstract BigDecimal getQtdSaiLogic();

	public abstract void setQtdSaiLogic(BigDecimal qtdSaiLogic);

	public abstract BigDecimal getQtdSaiReal();

	public abstract void setQtdSaiReal(BigDecimal qtdSaiReal);

	public abstract BigDecimal getQtdEntLogic();

	public abstract void setQtdEntLogic(BigDecimal qtdEntLogic);

	public abstract BigDecimal getQtdEntReal();

	public abstract void setQtdEntReal(BigDecimal qtdEntReal);

	/**
	 * getTipAjuste returns a primitive int, so unlike the BigDecimal fields it cannot be null.
	 */
	public abstract int getTipAjuste();

	public abstract void setTipAjuste(int tipAjuste);

	public abstract BigDecimal getCodUsu();

	public abstract void setCodUsu(BigDecimal codUsu);

	/**
	 * Each pending quantity has a Pad twin, as estoque has estoqueVolPad, and no conversion
	 * between a value and its twin is declared.
	 */
	public abstract BigDecimal getEntrPend();

	public abstract void setEntrPend(BigDecimal entrPend);

	public abstract BigDecimal getEntrPendPad();

	public abstract void setEntrPendPad(BigDecimal entrPendPad);

	public abstract BigDecimal getSaidPend();

	public abstract void setSaidPend(BigDecimal saidPend);

	public abstract BigDecimal getSaidPendPad();

	public abstract void setSaidPendPad(BigDecimal saidPendPad);

	public abstract BigDecimal getEstoque();

	public abstract void setEstoque(BigDecimal estoque);

	public abstract BigDecimal getShelflife();

	public abstract void setShelflife(BigDecimal shelflife);

	public abstract BigDecimal getShelflifemin();

	public abstract void setShelflifemin(BigDecimal shelflifemin);

	public abstract BigDecimal getEstoqueVolPad();

	public abstract void setEstoqueVolPad(BigDecimal estoqueVolPad);

	/**
	 * The boolean flags use the is prefix, so JavaBeans tools expose them as the properties
	 * difEntSai and divDtVal.
	 */
	public abstract boolean isDifEntSai();

	public abstract void setDifEntSai(boolean difEntSai);

	public abstract boolean isDivDtVal();

	public abstract void setDivDtVal(boolean divDtVal);

	public abstract BigDecimal getQtDestoqEstval();

	public abstract void setQtDestoqEstval(BigDecimal qtDestoqEstval);
}
