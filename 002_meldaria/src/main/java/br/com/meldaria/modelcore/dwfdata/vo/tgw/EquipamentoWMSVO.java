/*
 * Declares four get/set pairs over EntityVO: CODEQUIP and CODTIPEQUIP as BigDecimal, DESCRICAO and
 * ATIVO as String. It also declares getTipoEquipamento, typed only as EntityVO, so reaching a
 * narrower type needs a cast.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tgw;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

/**
 * @see br.com.meldaria.jape.vo.EntityVO
 */
public interface EquipamentoWMSVO extends EntityVO {

    public BigDecimal getCODEQUIP();

    public void setCODEQUIP(BigDecimal value);

    public BigDecimal getCODTIPEQUIP();

    public void setCODTIPEQUIP(BigDecimal value);

    public String getDESCRICAO();

    public void setDESCRICAO(String value);

    public String getATIVO();

    public void setATIVO(String value);

    public EntityVO getTipoEquipamento();

}
