/*
 * Declares get/set pairs for one record type extending both EntityVO and DynamicVO. It repeats
 * NUCONFERENCIA, CODPROD, CODBARRA, SEQUENCIA, TIPOVOLUME, CODVOLUME, CONTROLE and QTDAVARIA with
 * the same types they have in ItemConferenciaVO, and adds DTVAL and QTDSHELFLIFE. Values are
 * copied between the two types field by field, since neither interface extends the other.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tgw;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * @see br.com.meldaria.jape.vo.EntityVO
 */
public interface ItemConferenciaValidadeVO extends EntityVO, DynamicVO {

    public BigDecimal getNUCONFERENCIA();

    public void setNUCONFERENCIA(BigDecimal value);

    public BigDecimal getCODPROD();

    public void setCODPROD(BigDecimal value);

    public String getCODBARRA();

    public void setCODBARRA(String value);

    public BigDecimal getSEQUENCIA();

    public void setSEQUENCIA(BigDecimal value);

    public String getTIPOVOLUME();

    public void setTIPOVOLUME(String value);

    public BigDecimal getCODVOLUME();

    public void setCODVOLUME(BigDecimal value);

    public String getCONTROLE();

    public void setCONTROLE(String value);

    public String getDTVAL();

    public void setDTVAL(Timestamp value);

    /**
     * QTDSHELFLIFE and QTDAVARIA are BigDecimal, so compare them with compareTo. equals treats 3
     * and 3.00 as different because their scales differ.
     */
    public BigDecimal getQTDSHELFLIFE();

    public void setQTDSHELFLIFE(BigDecimal value);

    public BigDecimal getQTDAVARIA();

    public void setQTDAVARIA(BigDecimal value);
}
