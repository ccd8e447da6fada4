/*
 * Declares getter and setter pairs for a BigDecimal CODTAREFA and a String DESCRTAREFA, plus a
 * read-only raw Collection whose elements must be cast from Object.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tgw;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.util.Collection;

public abstract interface TipoTarefaVO extends EntityVO
{

	public abstract BigDecimal getCODTAREFA();

	public abstract void setCODTAREFA(BigDecimal paramBigDecimal);

	public abstract String getDESCRTAREFA();

	public abstract void setDESCRTAREFA(String paramString);

	public abstract Collection getUsuarioTarefa();
}
