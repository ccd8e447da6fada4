/*
 * Declares get/set pairs for one record type extending both EntityVO and DynamicVO, then six
 * getters that each return a plain EntityVO with no setter. Quantities come in pairs,
 * QTDESTCONTADA with QTDESTCONTADAPAD and QTDESTLOGICA with QTDESTLOGICAPAD, all BigDecimal. Each
 * is set separately, so the interface does not keep a pair consistent.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tgw;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * @see br.com.meldaria.jape.vo.EntityVO
 */
public interface InventarioRotativoVO extends EntityVO, DynamicVO {

    public BigDecimal getNUIVT();

    public void setNUIVT(BigDecimal value);

    public BigDecimal getSEQUENCIA();

    public void setSEQUENCIA(BigDecimal value);

    public BigDecimal getCODPROD();

    public void setCODPROD(BigDecimal value);

    public BigDecimal getCODLOCAL();

    public void setCODLOCAL(BigDecimal value);

    public BigDecimal getCODEMP();

    public void setCODEMP(BigDecimal value);

    public String getCONTROLE();

    public void setCONTROLE(String value);

    public BigDecimal getCODEND();

    public void setCODEND(BigDecimal value);

    public BigDecimal getCODPARC();

    public void setCODPARC(BigDecimal value);

    public String getCODVOL();

    public void setCODVOL(String value);

    /**
     * DHCONTAGEM is a Timestamp, which carries nanoseconds beyond the milliseconds that getTime
     * reports. Two Timestamps with equal getTime can therefore still differ under equals or
     * compareTo.
     */
    public Timestamp getDHCONTAGEM();

    public void setDHCONTAGEM(Timestamp value);

    /**
     * Compare QTDESTCONTADA with QTDESTLOGICA through compareTo or subtract. For 4.0 and 4,
     * compareTo gives 0 and the difference has signum 0, while equals returns false because the
     * scales are 1 and 0.
     */
    public BigDecimal getQTDESTCONTADA();

    public void setQTDESTCONTADA(BigDecimal value);

    public BigDecimal getQTDESTCONTADAPAD();

    public void setQTDESTCONTADAPAD(BigDecimal value);

    public BigDecimal getQTDESTLOGICA();

    public void setQTDESTLOGICA(BigDecimal value);

    public BigDecimal getQTDESTLOGICAPAD();

    public void setQTDESTLOGICAPAD(BigDecimal value);

    public BigDecimal getCODUSU();

    public void setCODUSU(BigDecimal value);

    public BigDecimal getNUAJUSTE();

    public void setNUAJUSTE(BigDecimal value);

    /**
     * ATIVA is a String, so test it with equals and put the literal first, so that a null value
     * yields false instead of a NullPointerException.
     */
    public String getATIVA();

    public void setATIVA(String value);

    public BigDecimal getIDPALETE();

    public void setIDPALETE(BigDecimal value);

    /**
     * Six relation getters follow, each returning EntityVO. None has a setter here, so this
     * interface gives no way to replace them, and a typed view of any of them requires a cast.
     */
    public EntityVO getParceiro();

    public EntityVO getVolume();

    public EntityVO getProduto();

    public EntityVO getUsuario();

    public EntityVO getEmpresaFinanceiro();

    public EntityVO getEnderecoArmazenagem();

}
