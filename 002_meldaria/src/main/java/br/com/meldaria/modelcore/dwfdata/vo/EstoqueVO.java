/*
 * Declares getters and setters for one record's fields on top of EntityVO. Numbers use BigDecimal,
 * text and flags use String, and DTVAL uses Timestamp.
 */
package br.com.meldaria.modelcore.dwfdata.vo;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

public interface EstoqueVO extends EntityVO
{

    public BigDecimal getCODEMP();

    public void setCODEMP(BigDecimal obj);

    public BigDecimal getCODLOCAL();

    public void setCODLOCAL(BigDecimal obj);

    public BigDecimal getCODPROD();

    public void setCODPROD(BigDecimal obj);

    public String getCONTROLE();

    public void setCONTROLE(String obj);

    public BigDecimal getESTOQUE();

    public void setESTOQUE(BigDecimal obj);

    public BigDecimal getRESERVADO();

    public void setRESERVADO(BigDecimal obj);

    public BigDecimal getESTMIN();

    public void setESTMIN(BigDecimal obj);

    public BigDecimal getESTMAX();

    public void setESTMAX(BigDecimal obj);

    public String getATIVO();

    public void setATIVO(String obj);

    public String getCODBARRA();

    public void setCODBARRA(String obj);

    public Timestamp getDTVAL();

    public void setDTVAL(Timestamp obj);

    public BigDecimal getCODPARC();

    public void setCODPARC(BigDecimal obj);

    public String getTIPO();

    public void setTIPO(String obj);

    /**
     * Produto, EmpresaFinanceiro and LocalFinanceiro have getters only and return plain EntityVO.
     * Callers cannot replace these nested objects through this interface and must cast to reach a
     * more specific type.
     */
    public EntityVO getProduto();

    public EntityVO getEmpresaFinanceiro();

    public EntityVO getLocalFinanceiro();
}
