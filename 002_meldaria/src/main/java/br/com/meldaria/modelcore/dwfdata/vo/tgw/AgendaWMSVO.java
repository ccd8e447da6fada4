/*
 * Declares accessors over EntityVO for one record type. Four BigDecimal values and MOTIVO, a
 * String, have get/set pairs. DHSAIDA, DHPREVISTA and DHENTRADA each have a Timestamp getter plus
 * a one-argument overload of the same name that takes a Timestamp and returns void.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tgw;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * @see br.com.meldaria.jape.vo.EntityVO
 */
public interface AgendaWMSVO extends EntityVO {

    public BigDecimal getNUAGENDA();

    public void setNUAGENDA(BigDecimal value);

    /**
     * CODVEICULO, CODPARCTRANSP and CODDOCA are BigDecimal. CODDOCA has the same type as the
     * CODDOCA in DocaVO, so a value passes between the two without conversion.
     */
    public BigDecimal getCODVEICULO();

    public void setCODVEICULO(BigDecimal value);

    public BigDecimal getCODPARCTRANSP();

    public void setCODPARCTRANSP(BigDecimal value);

    public BigDecimal getCODDOCA();

    public void setCODDOCA(BigDecimal value);

    public String getMOTIVO();

    public void setMOTIVO(String value);

    public Timestamp getDHSAIDA();

    public void getDHSAIDA(Timestamp value);

    public Timestamp getDHPREVISTA();

    public void getDHPREVISTA(Timestamp value);

    public Timestamp getDHENTRADA();

    public void getDHENTRADA(Timestamp value);

}
