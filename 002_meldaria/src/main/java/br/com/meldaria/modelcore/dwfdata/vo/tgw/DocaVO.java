/*
 * Declares six get/set pairs over EntityVO. CODDOCA, CODEND and ALTURA are BigDecimal, and
 * DESCRICAO, ATIVO and SITUACAO are String.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tgw;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

/**
 * @see br.com.meldaria.jape.vo.EntityVO
 */
public interface DocaVO extends EntityVO {

    public BigDecimal getCODDOCA();

    public void setCODDOCA(BigDecimal value);

    public BigDecimal getCODEND();

    public void setCODEND(BigDecimal value);

    public String getDESCRICAO();

    public void setDESCRICAO(String value);

    public String getATIVO();

    public void setATIVO(String value);

    public String getSITUACAO();

    public void setSITUACAO(String value);

    /**
     * ALTURA is a BigDecimal, so compare it with compareTo. 2.5 and 2.50 give 0 there but differ
     * under equals, because their scales differ.
     */
    public BigDecimal getALTURA();

    public void setALTURA(BigDecimal value);

}
