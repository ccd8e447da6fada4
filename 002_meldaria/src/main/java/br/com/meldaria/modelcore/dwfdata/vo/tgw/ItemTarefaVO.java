/*
 * Declares get/set pairs for one record type extending both EntityVO and DynamicVO, ending with
 * getTarefa, a plain EntityVO with no setter. Several values come in ORIG/DEST pairs: CODENDORIGEM
 * with CODENDDESTINO, QTDORIG with QTDDEST, and CODVOLORIG with CODVOLDEST. Each is set on its
 * own, so the interface does not keep one side in step with the other.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tgw;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * @see br.com.meldaria.jape.vo.EntityVO
 */
public interface ItemTarefaVO extends EntityVO, DynamicVO {

    public BigDecimal getNUTAREFA();

    public void setNUTAREFA(BigDecimal value);

    public BigDecimal getSEQUENCIA();

    public void setSEQUENCIA(BigDecimal value);

    public BigDecimal getCODPROD();

    public void setCODPROD(BigDecimal value);

    public BigDecimal getCODENDORIGEM();

    public void setCODENDORIGEM(BigDecimal value);

    public BigDecimal getCODENDDESTINO();

    public void setCODENDDESTINO(BigDecimal value);

    public String getCONTROLE();

    public void setCONTROLE(String value);

    /**
     * QTDORIG and QTDDEST are independent BigDecimal values, so a difference between them is not
     * detected here. Compare them with compareTo, which gives 0 for 6 and 6.0 where equals gives
     * false.
     */
    public BigDecimal getQTDORIG();

    public void setQTDORIG(BigDecimal value);

    public BigDecimal getQTDDEST();

    public void setQTDDEST(BigDecimal value);

    public String getCODVOLORIG();

    public void setCODVOLORIG(String value);

    public String getCODVOLDEST();

    public void setCODVOLDEST(String value);

    public String getSITUACAO();

    public void setSITUACAO(String value);

    public BigDecimal getCODLOCAL();

    public void setCODLOCAL(BigDecimal value);

    public BigDecimal getCODUSUEXEC();

    public void setCODUSUEXEC(BigDecimal value);

    /**
     * DHINICIALEXEC and DHFINALEXEC have independent Timestamp setters, and nothing here requires
     * the final one to follow the initial one. A duration taken as the difference of their getTime
     * values is in milliseconds, so 90000 means 90 seconds.
     */
    public Timestamp getDHINICIALEXEC();

    public void setDHINICIALEXEC(Timestamp value);

    public Timestamp getDHFINALEXEC();

    public void setDHFINALEXEC(Timestamp value);

    public BigDecimal getCODEMP();

    public void setCODEMP(BigDecimal value);

    public BigDecimal getCODEQUIP();

    public void setCODEQUIP(BigDecimal value);

    public String getTIPTAREFA();

    public void setTIPTAREFA(String value);

    /**
     * QTDVOLCOMPRA is BigDecimal, while CODVOLCOMPRA and CODBARRAVOLCOMPRA are Strings. All three
     * are set separately, so a caller that changes one must update the others itself wherever they
     * have to agree.
     */
    public BigDecimal getQTDVOLCOMPRA();

    public void setQTDVOLCOMPRA(BigDecimal value);

    public BigDecimal getIDPALETE();

    public void setIDPALETE(BigDecimal value);

    public String getCODVOLCOMPRA();

    public void setCODVOLCOMPRA(String value);

    public String getCODBARRAVOLCOMPRA();

    public void setCODBARRAVOLCOMPRA(String value);

    /**
     * getTarefa returns EntityVO and has no setter. A cast to a narrower type fails with
     * ClassCastException if the object does not implement that type.
     */
    public EntityVO getTarefa();
}
