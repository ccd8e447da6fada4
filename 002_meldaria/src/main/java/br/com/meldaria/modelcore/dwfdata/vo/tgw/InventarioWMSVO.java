/*
 * Declares get/set pairs over EntityVO for one record type. It holds BigDecimal values such as
 * RESERVADO, ESTOQUE, ESTMIN and ESTMAX, two Timestamps, and the String values TIPO, CONTROLE,
 * CODBARRA, ATIVO and CODVOL. It does not extend DynamicVO and declares no getters that return
 * EntityVO.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tgw;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * @see br.com.meldaria.jape.vo.EntityVO
 */
public interface InventarioWMSVO extends EntityVO {

    public BigDecimal getRESERVADO();

    public void setRESERVADO(BigDecimal value);

    public BigDecimal getESTOQUE();

    public void setESTOQUE(BigDecimal value);

    /**
     * ESTMIN and ESTMAX have separate setters, so the interface does not keep ESTMIN at or below
     * ESTMAX. A check such as estMin.compareTo(estMax) <= 0, which gives -1 for 5 and 20, is left
     * to callers.
     */
    public BigDecimal getESTMIN();

    public void setESTMIN(BigDecimal value);

    public BigDecimal getESTMAX();

    public void setESTMAX(BigDecimal value);

    public BigDecimal getCODPARC();

    public void setCODPARC(BigDecimal value);

    public BigDecimal getCODPROD();

    public void setCODPROD(BigDecimal value);

    public BigDecimal getCODLOCAL();

    public void setCODLOCAL(BigDecimal value);

    public BigDecimal getCODEND();

    public void setCODEND(BigDecimal value);

    public BigDecimal getCODEMP();

    public void setCODEMP(BigDecimal value);

    /**
     * DTVAL and DTCONTAGEM are java.sql.Timestamp. Timestamp.equals returns false against a plain
     * java.util.Date, so compare instants through getTime or only between Timestamps.
     */
    public Timestamp getDTVAL();

    public void setDTVAL(Timestamp value);

    public Timestamp getDTCONTAGEM();

    public void setDTCONTAGEM(Timestamp value);

    public String getTIPO();

    public void setTIPO(String value);

    public String getCONTROLE();

    public void setCONTROLE(String value);

    /**
     * CODBARRA is held as a String rather than a number, so leading zeros are kept: "0012" and
     * "12" are different values under equals.
     */
    public String getCODBARRA();

    public void setCODBARRA(String value);

    public String getATIVO();

    public void setATIVO(String value);

    public String getCODVOL();

    public void setCODVOL(String value);

    public BigDecimal getCODUSU();

    public void setCODUSU(BigDecimal value);



}
