package br.com.meldaria.modelcore.reinf.dao;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * <p/>
 * Java bean associated with EvtFilaReinf Entity
 */
public class EventoFilaReinf implements EntityObjectImpl {

    /**
     * buildEntityVO uses the literal "EvtFilaReinf" rather than this constant, so a rename must
     * change both.
     */
    public static final String ENTITY_NAME = "EvtFilaReinf";

    private Timestamp dhInc;
    private BigDecimal seqEvento;
    private BigDecimal codEmp;
    private String chave;
    private String origem;
    private String tipoEvento;
    private Timestamp referencia;
    private BigDecimal codUsuInc;
    private String nroProtLote;
    /**
     * Written to column NRORECIBO, not NRRECIBO.
     */
    private String nrRecibo;
    private String chaveEvento;
    private String situacao;
    private String acao;
    private BigDecimal codRetorno;
    private Timestamp dhProc;
    private String envioLib;
    private BigDecimal tpAmb;
    private BigDecimal nulote;
    /**
     * Kept as plain text here; buildEntityVO stores it as a char array.
     */
    private String msg;
    /**
     * Kept as plain text; buildEntityVO stores it as a char array, or null when
     * StringUtils.isEmpty holds.
     */
    private String xmlEvento;
    private String xmlRetorno;
    private BigDecimal grupoEsocial;
    private BigDecimal ordemEvento;
    private Timestamp iniValid;
    private Timestamp fimValid;
    private BigDecimal indRetif;
    private String verProc;
    private BigDecimal indApuracao;
    private BigDecimal sequencia;
    private BigDecimal versaoLayout;

    /**
     * @return the dhInc
     */
    public Timestamp getDhInc() {
        return dhInc;
    }

    /**
     * @param dhInc
     *        the dhInc to set
     */
    public void setDhInc(Timestamp dhInc) {
        this.dhInc = dhInc;
    }

    /**
     * @return the seqEvento
     */
    public BigDecimal getSeqEvento() {
        return seqEvento;
    }

    /**
     * @param seqEvento
     *        the seqEvento to set
     */
    public void setSeqEvento(BigDecimal seqEvento) {
        this.seqEvento = seqEvento;
    }

    /**
     * @return the codEmp
     */
    public BigDecimal getCodEmp() {
        return codEmp;
    }

    /**
     * @param codEmp
     *        the codEmp to set
     */
    public void setCodEmp(BigDecimal codEmp) {
        this.codEmp = codEmp;
    }

    /**
     * @return the chave
     */
    public String getChave() {
        return chave;
    }

    /**
     * @param chave
     *        the chave to set
     */
    public void setChave(String chave) {
        this.chave = chave;
    }

    /**
     * @return the origem
     */
    public String getOrigem() {
        return origem;
    }

    /**
     * @param origem
     *        the origem to set
     */
    public void setOrigem(String origem) {
        this.origem = origem;
    }

    /**
     * @return the tipoEvento
     */
    public String getTipoEvento() {
        return tipoEvento;
    }

    /**
     * @param tipoEvento
     *        the tipoEvento to set
     */
    public void setTipoEvento(String tipoEvento) {
        this.tipoEvento = tipoEvento;
    }

    /**
     * @return the referencia
     */
    public Timestamp getReferencia() {
        return referencia;
    }

    /**
     * @param referencia
     *        the referencia to set
     */
    public void setReferencia(Timestamp referencia) {
        this.referencia = referencia;
    }

    /**
     * @return the codUsuInc
     */
    public BigDecimal getCodUsuInc() {
        return codUsuInc;
    }

    /**
     * @param codUsuInc
     *        the codUsuInc to set
     */
    public void setCodUsuInc(BigDecimal codUsuInc) {
        this.codUsuInc = codUsuInc;
    }

    /**
     * @return the nroProtLote
     */
    public String getNroProtLote() {
        return nroProtLote;
    }

    /**
     * @param nroProtLote
     *        the nroProtLote to set
     */
    public void setNroProtLote(String nroProtLote) {
        this.nroProtLote = nroProtLote;
    }

    /**
     * @return the nrRecibo
     */
    public String getNrRecibo() {
        return nrRecibo;
    }

    /**
     * @param nrRecibo
     *        the nrRecibo to set
     */
    public void setNrRecibo(String nrRecibo) {
        this.nrRecibo = nrRecibo;
    }

    /**
     * @return the chaveEvento
     */
    public String getChaveEvento() {
        return chaveEvento;
    }

    /**
     * @param chaveEvento
     *        the chaveEvento to set
     */
    public void setChaveEvento(String chaveEvento) {
        this.chaveEvento = chaveEvento;
    }

    /**
     * @return the situacao
     */
    public String getSituacao() {
        return situacao;
    }

    /**
     * @param situacao
     *        the situacao to set
     */
    public void setSituacao(String situacao) {
        this.situacao = situacao;
    }

    /**
     * @return the acao
     */
    public String getAcao() {
        return acao;
    }

    /**
     * @param acao
     *        the acao to set
     */
    public void setAcao(String acao) {
        this.acao = acao;
    }

    /**
     * @return the codRetorno
     */
    public BigDecimal getCodRetorno() {
        return codRetorno;
    }

    /**
     * @param codRetorno
     *        the codRetorno to set
     */
    public void setCodRetorno(BigDecimal codRetorno) {
        this.codRetorno = codRetorno;
    }

    /**
     * @return the dhProc
     */
    public Timestamp getDhProc() {
        return dhProc;
    }

    /**
     * @param dhProc
     *        the dhProc to set
     */
    public void setDhProc(Timestamp dhProc) {
        this.dhProc = dhProc;
    }

    /**
     * @return the envioLib
     */
    public String getEnvioLib() {
        return envioLib;
    }

    /**
     * @param envioLib
     *        the envioLib to set
     */
    public void setEnvioLib(String envioLib) {
        this.envioLib = envioLib;
    }

    /**
     * @return the tpAmb
     */
    public BigDecimal getTpAmb() {
        return tpAmb;
    }

    /**
     * @param tpAmb
     *        the tpAmb to set
     */
    public void setTpAmb(BigDecimal tpAmb) {
        this.tpAmb = tpAmb;
    }

    /**
     * @return the nulote
     */
    public BigDecimal getNulote() {
        return nulote;
    }

    /**
     * @param nulote
     *        the nulote to set
     */
    public void setNulote(BigDecimal nulote) {
        this.nulote = nulote;
    }

    /**
     * @return the msg
     */
    public String getMsg() {
        return msg;
    }

    /**
     * @param msg
     *        the msg to set
     */
    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * @return the xmlEvento
     */
    public String getXmlEvento() {
        return xmlEvento;
    }

    /**
     * @param xmlEvento
     *        the xmlEvento to set
     */
    public void setXmlEvento(String xmlEvento) {
        this.xmlEvento = xmlEvento;
    }

    /**
     * @return the xmlRetorno
     */
    public String getXmlRetorno() {
        return xmlRetorno;
    }

    /**
     * @param xmlRetorno
     *        the xmlRetorno to set
     */
    public void setXmlRetorno(String xmlRetorno) {
        this.xmlRetorno = xmlRetorno;
    }

    /**
     * @return the grupoEsocial
     */
    public BigDecimal getGrupoEsocial() {
        return grupoEsocial;
    }

    /**
     * @param grupoEsocial
     *        the grupoEsocial to set
     */
    public void setGrupoEsocial(BigDecimal grupoEsocial) {
        this.grupoEsocial = grupoEsocial;
    }

    /**
     * @return the ordemEvento
     */
    public BigDecimal getOrdemEvento() {
        return ordemEvento;
    }

    /**
     * @param ordemEvento
     *        the ordemEvento to set
     */
    public void setOrdemEvento(BigDecimal ordemEvento) {
        this.ordemEvento = ordemEvento;
    }

    /**
     * @return the iniValid
     */
    public Timestamp getIniValid() {
        return iniValid;
    }

    /**
     * @param iniValid
     *        the iniValid to set
     */
    public void setIniValid(Timestamp iniValid) {
        this.iniValid = iniValid;
    }

    /**
     * @return the fimValid
     */
    public Timestamp getFimValid() {
        return fimValid;
    }

    /**
     * @param fimValid
     *        the fimValid to set
     */
    public void setFimValid(Timestamp fimValid) {
        this.fimValid = fimValid;
    }

    /**
     * @return the indRetif
     */
    public BigDecimal getIndRetif() {
        return indRetif;
    }

    /**
     * @param indRetif
     *        the indRetif to set
     */
    public void setIndRetif(BigDecimal indRetif) {
        this.indRetif = indRetif;
    }

    /**
     * @return the verProc
     */
    public String getVerProc() {
        return verProc;
    }

    /**
     * @param verProc
     *        the verProc to set
     */
    public void setVerProc(String verProc) {
        this.verProc = verProc;
    }

    /**
     * @return the indApuracao
     */
    public BigDecimal getIndApuracao() {
        return indApuracao;
    }

    /**
     * @param indApuracao
     *        the indApuracao to set
     */
    public void setIndApuracao(BigDecimal indApuracao) {
        this.indApuracao = indApuracao;
    }

    /**
     * @return the sequencia
     */
    public BigDecimal getSequencia() {
        return sequencia;
    }

    /**
     * @param sequencia
     *        the sequencia to set
     */
    public void setSequencia(BigDecimal sequencia) {
        this.sequencia = sequencia;
    }

    /**
     * @return the versaoLayout
     */
    public BigDecimal getVersaoLayout() {
        return versaoLayout;
    }

    /**
     * @param versaoLayout
     *        the versaoLayout to set
     */
    public void setVersaoLayout(BigDecimal versaoLayout) {
        this.versaoLayout = versaoLayout;
    }

    /**
     * The cast holds only while the facade returns a DynamicVO. Otherwise this throws
     * ClassCastException.
     */
    @Override
    public DynamicVO buildDynamicVO() throws Exception {
        return (DynamicVO) buildEntityVO();
    }

    /**
     * Always starts from a fresh default "EvtFilaReinf" instance.
     */
    @Override
    public EntityVO buildEntityVO() throws Exception {
        return buildEntityVO(null);
    }

    /**
     * Copies the bean onto the VO and returns the same object that was filled. With eVO null, a
     * default instance comes from the DWF facade. With a VO passed in, it is changed in place.
     * Every column set below is overwritten, with null wherever the bean field is null, so a
     * partly filled bean clears columns the VO already had. envioLib, grupoEsocial, ordemEvento
     * and versaoLayout are never copied and keep whatever the VO held.
     */
    @Override
    public EntityVO buildEntityVO(EntityVO eVO) throws Exception {
        if (eVO == null) {
            EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
            eVO = dwf.getDefaultValueObjectInstance("EvtFilaReinf");

        }

        // eVO must be a DynamicVO, whether passed in or created above.
        DynamicVO dVO = (DynamicVO) eVO;
        dVO.setProperty("ACAO", this.acao);
        dVO.setProperty("CHAVE", this.chave);
        dVO.setProperty("CHAVEEVENTO", this.chaveEvento);
        dVO.setProperty("CODEMP", this.codEmp);
        dVO.setProperty("CODRETORNO", this.codRetorno);
        dVO.setProperty("CODUSUINC", this.codUsuInc);
        dVO.setProperty("DHINC", this.dhInc);
        dVO.setProperty("DHPROC", this.dhProc);
        dVO.setProperty("FIMVALID", this.fimValid);
        dVO.setProperty("INDAPURACAO", this.indApuracao);
        dVO.setProperty("INDRETIF", this.indRetif);
        dVO.setProperty("INIVALID", this.iniValid);
        // Only null becomes null here. Unlike the XML columns below, an empty message is not
        // turned into null.
        dVO.setProperty("MSG", this.msg == null ? null : this.msg.toCharArray());
        dVO.setProperty("NROPROTLOTE", this.nroProtLote);
        // The field name and column name differ: nrRecibo goes to NRORECIBO.
        dVO.setProperty("NRORECIBO", this.nrRecibo);
        dVO.setProperty("NULOTE", this.nulote);
        dVO.setProperty("ORIGEM", this.origem);
        dVO.setProperty("REFERENCIA", this.referencia);
        dVO.setProperty("SEQEVENTO", this.seqEvento);
        dVO.setProperty("SEQUENCIA", this.sequencia);
        dVO.setProperty("SITUACAO", this.situacao);
        dVO.setProperty("TIPOEVENTO", this.tipoEvento);
        dVO.setProperty("TPAMB", this.tpAmb);
        dVO.setProperty("VERPROC", this.verProc);
        // The XML columns use StringUtils.isEmpty instead of a null check, so anything it treats
        // as empty is stored as null. Reading the row back then gives null rather than the
        // original text.
        dVO.setProperty("XMLEVENTO", StringUtils.isEmpty(this.xmlEvento) ? null : this.xmlEvento.toCharArray());
        dVO.setProperty("XMLRETORNO", StringUtils.isEmpty(this.xmlRetorno) ? null : this.xmlRetorno.toCharArray());

        return eVO;
    }

    /**
     * Prints the full XML texts, so the output grows with the stored documents. versaoLayout is
     * left out.
     */
    @Override
    public String toString() {
        return "EventoFilaReinf [dhInc=" + dhInc + ", seqEvento=" + seqEvento + ", codEmp=" + codEmp + ", chave="
                + chave + ", origem=" + origem + ", tipoEvento=" + tipoEvento + ", referencia=" + referencia
                + ", codUsuInc=" + codUsuInc + ", nroProtLote=" + nroProtLote + ", nrRecibo=" + nrRecibo
                + ", chaveEvento=" + chaveEvento + ", situacao=" + situacao + ", acao=" + acao + ", codRetorno="
                + codRetorno + ", dhProc=" + dhProc + ", envioLib=" + envioLib + ", tpAmb=" + tpAmb + ", nulote="
                + nulote + ", msg=" + msg + ", xmlEvento=" + xmlEvento + ", xmlRetorno=" + xmlRetorno
                + ", grupoEsocial=" + grupoEsocial + ", ordemEvento=" + ordemEvento + ", iniValid=" + iniValid
                + ", fimValid=" + fimValid + ", indRetif=" + indRetif + ", verProc=" + verProc + ", indApuracao="
                + indApuracao + ", sequencia=" + sequencia + "]";
    }

}
