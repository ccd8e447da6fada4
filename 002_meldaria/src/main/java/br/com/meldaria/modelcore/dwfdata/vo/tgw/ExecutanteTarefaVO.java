/*
 * Declares accessors over EntityVO for one record type. They cover the BigDecimal values NUTAREFA,
 * CODUSU, CODUSUEXEC and CHAVE, the String values SITTAREFA and TIPTAREFA, and DTALTER. A final
 * getTarefa returns a plain EntityVO.
 */
package br.com.meldaria.modelcore.dwfdata.vo.tgw;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * @see br.com.meldaria.jape.vo.EntityVO
 */
public interface ExecutanteTarefaVO extends EntityVO {

    public BigDecimal getNUTAREFA();

    public void setNUTAREFA(BigDecimal value);

    public String getSITTAREFA();

    public void setSITTAREFA(String value);

    public BigDecimal getCODUSU();

    public void setCODUSU(BigDecimal value);

    public BigDecimal getCODUSUEXEC();

    public void setCODUSUEXEC(BigDecimal value);

    public BigDecimal getDTALTER();

    public void setDTALTER(Timestamp value);

    public String getTIPTAREFA();

    public void setTIPTAREFA(String value);

    /**
     * CHAVE is a BigDecimal set on its own, and nothing in the interface ties it to TIPTAREFA.
     */
    public BigDecimal getCHAVE();

    public void setCHAVE(BigDecimal value);

    /**
     * getTarefa has no setter and is typed as EntityVO, so typed access needs a cast. That cast
     * fails with ClassCastException if the object does not implement the target interface.
     */
    public EntityVO getTarefa();

}
