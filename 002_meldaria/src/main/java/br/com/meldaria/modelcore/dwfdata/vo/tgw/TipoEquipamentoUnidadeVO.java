/*
 * Declares getter and setter pairs for a String CODVOL and a BigDecimal CODTIPEQUIP, both typed as
 * they are elsewhere in this package.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tgw;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public abstract interface TipoEquipamentoUnidadeVO extends EntityVO
{

	public abstract String getCODVOL();

	public abstract void setCODVOL(String paramString);

	public abstract BigDecimal getCODTIPEQUIP();

	public abstract void setCODTIPEQUIP(BigDecimal paramBigDecimal);
}
