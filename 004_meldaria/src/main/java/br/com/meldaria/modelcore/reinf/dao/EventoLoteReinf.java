/*
 * A bean that carries one Reinf batch and copies its fields into an "EvtLoteReinf" value object.
 * buildDynamicVO calls buildEntityVO(), which calls buildEntityVO(null), which creates a default
 * instance from the facade factory. Several bean fields go to columns with other names. The two
 * XML fields are Base64-decoded on the way in.
 */
package br.com.meldaria.modelcore.reinf.dao;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.nfe.util.CryptUtil;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class EventoLoteReinf implements EntityObjectImpl {
    private static final String ENTITY_NAME = "EvtLoteReinf";

    private BigDecimal numeroLote;
    private BigDecimal tpAmb;
    private String protocolo;
    /**
     * Written to the DHINC column, not a column named after reception.
     */
    private Timestamp dataHoraRecpcao;
    private String status;
    /**
     * Holds Base64 text. It is decoded only inside buildEntityVO, so the getter returns the
     * encoded form.
     */
    private String xmlEvento;
    private String xmlRetorno;
    private Timestamp dhPrevConsulta;
    private String msg;
    private BigDecimal qtdConsultaRealizada;


    /**
     * @return the numeroLote
     */
    public BigDecimal getNumeroLote() {
        return numeroLote;
    }

    /**
     * @param numeroLote
     *        the numeroLote to set
     */
    public void setNumeroLote(BigDecimal numeroLote) {
        this.numeroLote = numeroLote;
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
     * @return the protocolo
     */
    public String getProtocolo() {
        return protocolo;
    }

    /**
     * @param protocolo
     *        the protocolo to set
     */
    public void setProtocolo(String protocolo) {
        this.protocolo = protocolo;
    }

    /**
     * @return the dataHoraRecpcao
     */
    public Timestamp getDataHoraRecpcao() {
        return dataHoraRecpcao;
    }

    /**
     * @param dataHoraRecpcao
     *        the dataHoraRecpcao to set
     */
    public void setDataHoraRecpcao(Timestamp dataHoraRecpcao) {
        this.dataHoraRecpcao = dataHoraRecpcao;
    }

    /**
     * @return the status
     */
    public String getStatus() {
        return status;
    }

    /**
     * @param status
     *        the status to set
     */
    public void setStatus(String status) {
        this.status = status;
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
     * @return the dhPrevConsulta
     */
    public Timestamp getDhPrevConsulta() {
        return dhPrevConsulta;
    }

    /**
     * @param dhPrevConsulta
     *        the dhPrevConsulta to set
     */
    public void setDhPrevConsulta(Timestamp dhPrevConsulta) {
        this.dhPrevConsulta = dhPrevConsulta;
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
     * @return the qtdConsultaRealizada
     */
    public BigDecimal getQtdConsultaRealizada() {
        return qtdConsultaRealizada;
    }

    /**
     * @param qtdConsultaRealizada
     *        the qtdConsultaRealizada to set
     */
    public void setQtdConsultaRealizada(BigDecimal qtdConsultaRealizada) {
        this.qtdConsultaRealizada = qtdConsultaRealizada;
    }

    @Override
    public DynamicVO buildDynamicVO() throws Exception {
        // The cast needs the facade's default instance, or the caller's object, to be a DynamicVO.
        // Otherwise it throws ClassCastException.
        return (DynamicVO) buildEntityVO();
    }

    @Override
    public EntityVO buildEntityVO() throws Exception {
        // Null tells the overload to build a new default "EvtLoteReinf" instance rather than fill
        // an existing one.
        return buildEntityVO(null);
    }

    @Override
    public EntityVO buildEntityVO(EntityVO eVO) throws Exception {
        // A non-null eVO is filled in place, and the caller's object is changed. Columns that are
        // not set below keep whatever values it already held.
        if (eVO == null) {
            EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
            eVO = dwf.getDefaultValueObjectInstance("EvtLoteReinf");
        }

        // The cast throws ClassCastException if the given EntityVO is not a DynamicVO.
        DynamicVO dVO = (DynamicVO) eVO;
        dVO.setProperty("DHINC", this.dataHoraRecpcao);
        dVO.setProperty("TPAMB", this.tpAmb);
        dVO.setProperty("DHPREVCONSULTA", this.dhPrevConsulta);
        // The message is stored as a char array. A null msg stays null instead of failing on
        // toCharArray.
        dVO.setProperty("MSG", this.msg == null ? null : this.msg.toCharArray());
        // protocolo maps to NROPROTLOTE and numeroLote to NULOTE, so a field rename must follow
        // these keys.
        dVO.setProperty("NROPROTLOTE", this.protocolo);
        dVO.setProperty("NULOTE", this.numeroLote);
        dVO.setProperty("STATUS", this.status);
        // os XMLs chegam em Base64 e sao gravados decodificados
        dVO.setProperty("XMLENVLOTE",
                this.xmlEvento == null ? null : new String(CryptUtil.decodeBase64(this.xmlEvento)).toCharArray());
        // Decodes like XMLENVLOTE. The decoded bytes become a String in the platform default
        // charset, so stored text can vary with the JVM's encoding. A null field skips decoding
        // and stores null.
        dVO.setProperty("XMLRETLOTE",
                this.xmlRetorno == null ? null : new String(CryptUtil.decodeBase64(this.xmlRetorno)).toCharArray());

        // Returns the same object that was filled: either the caller's eVO or the newly created
        // default instance.
        return eVO;
    }

    @Override
    public String toString() {
        // Prints xmlEvento and xmlRetorno as held, still Base64-encoded, not as stored in the
        // value object.
        return "EventoLoteReinf [numeroLote=" + numeroLote + ", tpAmb=" + tpAmb + ", protocolo=" + protocolo
                + ", dataHoraRecpcao=" + dataHoraRecpcao + ", status=" + status + ", xmlEvento=" + xmlEvento
                + ", xmlRetorno=" + xmlRetorno + ", dhPrevConsulta=" + dhPrevConsulta + ", msg=" + msg
                + ", qtdConsultaRealizada=" + qtdConsultaRealizada + "]";
    }

}
