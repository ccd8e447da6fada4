/*
 * Declares accessors for one record type extending both EntityVO and DynamicVO. They cover
 * BigDecimal values such as SEQUENCIA, NUCONFERENCIA, CODPROD, QTDECONF, QTDAVARIA and QTDPECAS,
 * String values such as CODBARRA, RECONTAGEM, IGNORAR, ACEITARDIF, TIPOVOLUME and CONTROLE, and
 * DHALTER. Every value is set on its own, so no combination of them is checked here.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tgw;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * @see br.com.meldaria.jape.vo.EntityVO
 */
public interface ItemConferenciaVO extends EntityVO, DynamicVO {


    public BigDecimal getSEQUENCIA();

    public void setSEQUENCIA(BigDecimal value);

    public BigDecimal getNUCONFERENCIA();

    public void setNUCONFERENCIA(BigDecimal value);

    public BigDecimal getCODPROD();

    public void setCODPROD(BigDecimal value);

    public BigDecimal getCODUSU();

    public void setCODUSU(BigDecimal value);

    public String getCODBARRA();

    public void setCODBARRA(String value);

    /**
     * QTDECONF, QTDAVARIA and QTDPECAS are separate BigDecimal values, so combine them with add,
     * subtract and compareTo: 12 subtract 2 gives 10. A null from any of these getters makes such
     * a call throw NullPointerException.
     */
    public BigDecimal getQTDECONF();

    public void setQTDECONF(BigDecimal value);

    public BigDecimal getQTDAVARIA();

    public void setQTDAVARIA(BigDecimal value);

    /**
     * RECONTAGEM, IGNORAR and ACEITARDIF are Strings. Test them with equals and a literal first,
     * which avoids a NullPointerException when the value is null.
     */
    public String getRECONTAGEM();

    public void setRECONTAGEM(String value);

    public String getIGNORAR();

    public void setIGNORAR(String value);

    public String getACEITARDIF();

    public void setACEITARDIF(String value);

    public String getDHALTER();

    public void setDHALTER(Timestamp value);

    public String getTIPOVOLUME();

    public void setTIPOVOLUME(String value);

    public BigDecimal getCODVOLUME();

    public void setCODVOLUME(BigDecimal value);

    public String getCONTROLE();

    public void setCONTROLE(String value);

    public BigDecimal getQTDPECAS();

    public void setQTDPECAS(BigDecimal value);

}
