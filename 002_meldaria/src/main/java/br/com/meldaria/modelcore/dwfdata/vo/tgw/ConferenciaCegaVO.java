/*
 * Declares get/set pairs for one record type that extends both EntityVO and DynamicVO: three
 * BigDecimal values, two String values and two Timestamps. DHINICIOCONF and DHFINALCONF have
 * independent setters, so the interface enforces no order between them. A caller that needs the
 * final one to come after the initial one must check that itself, for example with compareTo.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tgw;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * @see br.com.meldaria.jape.vo.EntityVO
 */
public interface ConferenciaCegaVO extends EntityVO, DynamicVO {

    public BigDecimal getNUCONFERENCIA();

    public void setNUCONFERENCIA(BigDecimal value);

    public String getSITUACAO();

    public void setSITUACAO(String value);

    public BigDecimal getCODUSU();

    public void setCODUSU(BigDecimal value);

    public Timestamp getDHINICIOCONF();

    public void setDHINICIOCONF(Timestamp value);

    public Timestamp getDHFINALCONF();

    public void setDHFINALCONF(Timestamp value);

    public String getTIPCONF();

    public void setTIPCONF(String value);

    public BigDecimal getNURECEBIMENTO();

    public void setNURECEBIMENTO(BigDecimal value);

}
