/*
 * Declares an EntityVO contract of fifteen properties, each a setter and getter pair whose
 * accessor names stay in upper case as written. ARQUIVO, AUTOMATICO, IMPNOTA, NOMEARQ, SERIE and
 * TIPOIMPRESSORA are Strings, and the other nine are BigDecimal. When these accessors are read
 * through java.beans introspection, the property names also stay upper case, such as ARQUIVO. This
 * is because Introspector leaves a name unchanged when its first two letters are capitals.
 */
package br.com.meldaria.modelcore.data.vo;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public abstract interface ControleNumeracaoVO
        extends EntityVO {

    public abstract void setARQUIVO(String arquivo);

    public abstract String getARQUIVO();

    public abstract void setAUTOMATICO(String automatico);

    public abstract String getAUTOMATICO();

    public abstract void setCODEMP(BigDecimal codEmp);

    public abstract BigDecimal getCODEMP();

    public abstract void setCODMAQ(BigDecimal codMaq);

    public abstract BigDecimal getCODMAQ();

    public abstract void setIMPNOTA(String impNota);

    public abstract String getIMPNOTA();

    public abstract void setMODNOTAFIS(BigDecimal modNotaFis);

    public abstract BigDecimal getMODNOTAFIS();

    public abstract void setNOMEARQ(String nomeArq);

    public abstract String getNOMEARQ();

    public abstract void setQTDAVISO(BigDecimal qtdAviso);

    public abstract BigDecimal getQTDAVISO();

    public abstract void setSERIE(String serie);

    public abstract String getSERIE();

    public abstract void setTIPOIMPRESSORA(String tipoImpressora);

    public abstract String getTIPOIMPRESSORA();

    public abstract void setTOTITENSNOTA(BigDecimal totItensNota);

    public abstract BigDecimal getTOTITENSNOTA();

    public abstract void setTOTSERVNOTA(BigDecimal totServNota);

    public abstract BigDecimal getTOTSERVNOTA();

    public abstract void setULTCOD(BigDecimal ultCod);

    public abstract BigDecimal getULTCOD();

    public abstract void setULTNOTATALAO(BigDecimal ultNotaTalao);

    public abstract BigDecimal getULTNOTATALAO();

    public abstract void setCODMODDOC(BigDecimal codModDoc);

    public abstract BigDecimal getCODMODDOC();
}
