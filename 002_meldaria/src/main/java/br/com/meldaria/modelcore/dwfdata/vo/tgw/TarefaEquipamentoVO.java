/*
 * Declares BigDecimal getter and setter pairs for CODTIPEQUIP and CODTAREFA, with the same names
 * and types as in TipoEquipamentoVO and TipoTarefaVO.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tgw;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public abstract interface TarefaEquipamentoVO extends EntityVO
{

	public abstract BigDecimal getCODTIPEQUIP();

	public abstract void setCODTIPEQUIP(BigDecimal paramBigDecimal);

	public abstract BigDecimal getCODTAREFA();

	public abstract void setCODTAREFA(BigDecimal paramBigDecimal);
}
