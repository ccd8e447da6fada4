/*
 * Declares a mutable composite key of seven stock fields with a lookup. find resolves the key to
 * an EstoqueEnderecoVO through an EntityFacade, and getPk exposes the key as an Object array.
 * ITarefaEstoqueHelper and IWmsHelper accept keys of this type in their task and stock methods.
 */
package br.com.meldaria.modelcore.helper.wms;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.EstoqueEnderecoVO;

import java.math.BigDecimal;

public abstract interface IEstoqueEnderecoPK {
	public abstract boolean equals(Object object);

	public abstract EstoqueEnderecoVO find(EntityFacade entity) throws Exception;

	public abstract BigDecimal getCodEmp();

	public abstract BigDecimal getCodEnd();

	public abstract BigDecimal getCodLocal();

	public abstract BigDecimal getCodParc();

	public abstract BigDecimal getCodProd();

	public abstract String getCodVol();

	public abstract String getControle();

	/**
	 * getPk returns a plain Object array, so the order and types of its elements are set by the
	 * implementation, not by this signature.
	 */
	public abstract Object[] getPk();

	public abstract int hashCode();

	/**
	 * Setters let a key change after creation, and if hashCode uses these fields, changing one
	 * while the key sits in a HashMap or HashSet makes it unreachable there.
	 */
	public abstract void setCodEmp(BigDecimal codEmp);

	public abstract void setCodEnd(BigDecimal codEnd);

	public abstract void setCodLocal(BigDecimal codLocal);

	public abstract void setCodParc(BigDecimal codParc);

	public abstract void setCodProd(BigDecimal codProd);

	public abstract void setCodVol(String codVol);

	public abstract void setControle(String controle);
}
