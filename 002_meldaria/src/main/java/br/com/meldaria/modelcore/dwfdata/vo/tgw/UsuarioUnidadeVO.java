/*
 * Declares getter and setter pairs for a BigDecimal CODUSU and a String CODVOL, the same type
 * CODVOL has in TipoEquipamentoUnidadeVO.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tgw;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public abstract interface UsuarioUnidadeVO extends EntityVO
{

	public abstract BigDecimal getCODUSU();

	public abstract void setCODUSU(BigDecimal paramBigDecimal);

	public abstract String getCODVOL();

	public abstract void setCODVOL(String paramString);
}
