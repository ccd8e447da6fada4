/*
 * Declares get/set pairs for one record type extending both EntityVO and DynamicVO, with
 * BigDecimal, String and Timestamp values, followed by three getters typed as EntityVO.
 * ENTRPENDVOLPAD, SAIDPENDVOLPAD and ESTOQUEVOLPAD are declared apart from ENTRADASPEND,
 * SAIDASPEND and ESTOQUE. The interface neither derives one group from the other nor keeps them in
 * step.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tgw;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * @see br.com.meldaria.jape.vo.EntityVO
 */
public interface EstoqueEnderecoVO extends EntityVO, DynamicVO {

    public BigDecimal getCODEND();

    public void setCODEND(BigDecimal value);

    public BigDecimal getCODPROD();

    public void setCODPROD(BigDecimal value);

    public String getCODVOL();

    public void setCODVOL(String value);

    /**
     * ENTRADASPEND, SAIDASPEND and ESTOQUE are BigDecimal, so add and subtract on them are exact:
     * 10.5 minus 2.25 gives 8.25. A null from any of these getters makes that arithmetic throw
     * NullPointerException.
     */
    public BigDecimal getENTRADASPEND();

    public void setENTRADASPEND(BigDecimal value);

    public BigDecimal getSAIDASPEND();

    public void setSAIDASPEND(BigDecimal value);

    public BigDecimal getESTOQUE();

    public void setESTOQUE(BigDecimal value);

    /**
     * DTVAL and DTREC are java.sql.Timestamp. Rule out a null return before calling after, before
     * or compareTo, because calling a method on null throws NullPointerException.
     */
    public Timestamp getDTVAL();

    public void setDTVAL(Timestamp value);

    public BigDecimal getENTRPENDVOLPAD();

    public void setENTRPENDVOLPAD(BigDecimal value);

    public BigDecimal getSAIDPENDVOLPAD();

    public void setSAIDPENDVOLPAD(BigDecimal value);

    public BigDecimal getESTOQUEVOLPAD();

    public void setESTOQUEVOLPAD(BigDecimal value);

    public BigDecimal getCODEMP();

    public void setCODEMP(BigDecimal value);

    public BigDecimal getCODLOCAL();

    public void setCODLOCAL(BigDecimal value);

    public String getCONTROLE();

    public void setCONTROLE(String value);

    public BigDecimal getCODPARC();

    public void setCODPARC(BigDecimal value);

    public Timestamp getDTREC();

    public void setDTREC(Timestamp value);

    public BigDecimal getIDPALETE();

    public void setIDPALETE(BigDecimal value);


    /**
     * getProduto, getVolume and getEnderecoArmazenagem return plain EntityVO and have no setters.
     * Reaching, say, the accessors of EnderecoArmazenagemVO needs a cast, which throws
     * ClassCastException if the object does not implement that interface.
     */
    public EntityVO getProduto();

    public EntityVO getVolume();

    public EntityVO getEnderecoArmazenagem();
}
