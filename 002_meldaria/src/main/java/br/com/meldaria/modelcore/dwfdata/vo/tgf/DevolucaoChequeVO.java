/*
 * Declares a value object over EntityVO with get/set pairs for five BigDecimal properties, three
 * of them prefixed NUFIN, and the String ALINEACHEQDEV.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tgf;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public interface DevolucaoChequeVO extends EntityVO {
    public BigDecimal getNUDEV();
    public void setNUDEV(BigDecimal nodev);
    
    public BigDecimal getNUFINORIG();
    public void setNUFINORIG(BigDecimal nufinorig);
    
    public BigDecimal getNUFINDESP();
    public void setNUFINDESP(BigDecimal nufindesp);
    
    public BigDecimal getNUFINREC();
    public void setNUFINREC(BigDecimal nufinrec);
    
    public BigDecimal getCODTIPTIT();
    public void setCODTIPTIT(BigDecimal codtiptit);
    
    /**
     * ALINEACHEQDEV is the only String property; every other value here is a BigDecimal.
     */
    public String getALINEACHEQDEV();
    public void setALINEACHEQDEV(String aliniachecdev);
}
