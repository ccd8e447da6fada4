/*
 * Declares BigDecimal getter and setter pairs for CODUSU and CODTAREFA only, on top of whatever
 * EntityVO declares.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tgw;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public abstract interface UsuarioTarefaVO extends EntityVO
{

	public abstract BigDecimal getCODUSU();

	public abstract void setCODUSU(BigDecimal paramBigDecimal);

	public abstract BigDecimal getCODTAREFA();

	public abstract void setCODTAREFA(BigDecimal paramBigDecimal);
}
