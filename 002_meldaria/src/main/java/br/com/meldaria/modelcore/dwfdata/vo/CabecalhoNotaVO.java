/*
 * Declares a typed view of one record as getters and setters named after upper-case fields.
 * Numeric fields use BigDecimal, dates mostly use Timestamp, and text and flags use String. Other
 * objects are reached through accessors typed only as DynamicVO or EntityVO, and the items come
 * back as an untyped Collection. No method has a body, so all behaviour belongs to the
 * implementing class, including what a getter returns for a field that was never set.
 */
package br.com.meldaria.modelcore.dwfdata.vo;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

/**
 * The interface extends both EntityVO and DynamicVO, so one implementing object serves the generic
 * access those interfaces define as well as the named accessors below.
 */
public interface CabecalhoNotaVO extends EntityVO, DynamicVO
{

    public void setCODEMP(BigDecimal obj);

    public BigDecimal getCODEMP();

    public void setCODFUNC(BigDecimal obj);

    public BigDecimal getCODFUNC();

    public void setCODNAT(BigDecimal obj);

    public BigDecimal getCODNAT();

    public void setCODOBSPADRAO(BigDecimal obj);

    public BigDecimal getCODOBSPADRAO();

    public void setCODPARC(BigDecimal obj);

    public BigDecimal getCODPARC();

    public void setCODPARCDEST(BigDecimal obj);

    public BigDecimal getCODPARCDEST();

    public void setCODPROJ(BigDecimal obj);

    public BigDecimal getCODPROJ();

    public void setCODTIPOPER(BigDecimal obj);

    public BigDecimal getCODTIPOPER();

    public void setCODTIPVENDA(BigDecimal obj);

    public BigDecimal getCODTIPVENDA();

    /**
     * No link is declared between this Timestamp and CODTIPOPER, and the same holds for DHTIPVENDA
     * and CODTIPVENDA. Any agreement between them is left to callers and the implementation.
     */
    public void setDHTIPOPER(Timestamp obj);

    public Timestamp getDHTIPOPER();

    public void setDHTIPVENDA(Timestamp obj);

    public Timestamp getDHTIPVENDA();

    /**
     * The DTALTER and DTFATUR accessors are interleaved here. Each field still has both a getter
     * and a setter, so reordering these declarations changes nothing for callers.
     */
    public void setDTALTER(Timestamp obj);

    public Timestamp getDTFATUR();

    public void setDTFATUR(Timestamp obj);

    public Timestamp getDTALTER();

    public void setDTMOV(Timestamp obj);

    public Timestamp getDTMOV();

    public void setDTNEG(Timestamp obj);

    public Timestamp getDTNEG();

    public void setDTVAL(Timestamp obj);

    public Timestamp getDTVAL();

    public void setFuncionario(DynamicVO obj);

    public DynamicVO getFuncionario();

    /**
     * HRMOV is a BigDecimal, while the DT fields are Timestamps, so it must be set with a number,
     * not a time value.
     */
    public void setHRMOV(BigDecimal obj);

    public BigDecimal getHRMOV();

    /**
     * This has a getter only and returns a raw Collection. Its elements come back as Object and
     * need a cast, and this interface offers no way to replace the whole collection.
     */
    public Collection getItemNota();

    public void setNUMNOTA(BigDecimal obj);

    public BigDecimal getNUMNOTA();

    public void setNUNOTA(BigDecimal obj);

    public BigDecimal getNUNOTA();

    public void setOBSERVACAO(String obj);

    public String getOBSERVACAO();

    public void setPERCDESC(BigDecimal obj);

    public BigDecimal getPERCDESC();

    public void setParceiro(DynamicVO obj);

    public DynamicVO getParceiro();

    /**
     * setEmpresa and getEmpresa are split around the CentroResultado pair. Both pairs take and
     * return DynamicVO.
     */
    public void setEmpresa(DynamicVO obj);

    public DynamicVO getCentroResultado();

    public void setCentroResultado(DynamicVO obj);

    public DynamicVO getEmpresa();

    public void setSERIENOTA(String obj);

    public String getSERIENOTA();

    public void setTIPMOV(String obj);

    public String getTIPMOV();

    /**
     * VLRDESCTOT, VLRDESCTOTITEM and the MOE variants below are separate fields with independent
     * setters. Nothing declared here keeps them consistent with each other or with VLRNOTA.
     */
    public void setVLRDESCTOT(BigDecimal obj);

    public BigDecimal getVLRDESCTOT();

    public void setVLRDESCTOTITEM(BigDecimal obj);

    public BigDecimal getVLRDESCTOTITEM();

    public void setVLRDESCTOTITEMMOE(BigDecimal obj);

    public BigDecimal getVLRDESCTOTITEMMOE();

    public void setVLRTOTLIQITEMMOE(BigDecimal obj);

    public BigDecimal getVLRTOTLIQITEMMOE();

    public void setVLRNOTA(BigDecimal obj);

    public BigDecimal getVLRNOTA();

    public void setVLRVENDOR(BigDecimal obj);

    public BigDecimal getVLRVENDOR();

    public void setTROCO(BigDecimal obj);

    public BigDecimal getTROCO();

    public BigDecimal getCODUSU();

    public void setCODUSU(BigDecimal obj);

    public BigDecimal getCODUSUINC();

    public void setCODUSUINC(BigDecimal obj);

    public BigDecimal getCODCENCUS();

    public void setCODCENCUS(BigDecimal obj);

    /**
     * These two omit the public modifier. That changes nothing, because every interface method is
     * implicitly public and abstract.
     */
    BigDecimal getCODEMPNEGOC();

    void setCODEMPNEGOC( BigDecimal obj );

    public void setSTATUSNOTA(String obj);

    public String getSTATUSNOTA();

    public void setDTENTSAI(Timestamp obj);

    public Timestamp getDTENTSAI();

    /**
     * TipoOperacao, TipoNegociacao, Vendedor, Usuario, Transportadora and Projeto are declared as
     * EntityVO. Funcionario, Parceiro, Empresa and CentroResultado are declared as DynamicVO. Code
     * receiving these values must accept the declared type of each.
     */
    public EntityVO getTipoOperacao();

    public void setTipoOperacao(EntityVO obj);

    public BigDecimal getVLRREPREDTOT();

    public void setVLRREPREDTOT(BigDecimal obj);

    public BigDecimal getBASEIPI();

    public void setBASEIPI(BigDecimal obj);

    public BigDecimal getVLRIPI();

    public void setVLRIPI(BigDecimal obj);

    public BigDecimal getBASEICMS();

    public void setBASEICMS(BigDecimal obj);

    public BigDecimal getVLRICMS();

    public void setVLRICMS(BigDecimal obj);

    public BigDecimal getBASESUBSTIT();

    public void setBASESUBSTIT(BigDecimal obj);

    public BigDecimal getBASESUBSTSEMRED();

    public void setBASESUBSTSEMRED(BigDecimal obj);

    public BigDecimal getVLRSUBST();

    public void setVLRSUBST(BigDecimal obj);

    public BigDecimal getTOTALCUSTOSERV();

    public void setTOTALCUSTOSERV(BigDecimal obj);

    public BigDecimal getTOTALCUSTOPROD();

    public void setTOTALCUSTOPROD(BigDecimal obj);

    public BigDecimal getVLRIRF();

    public void setVLRIRF(BigDecimal obj);

    public BigDecimal getVLRDESCSERV();

    public void setVLRDESCSERV(BigDecimal obj);

    public BigDecimal getVLRSEG();

    public void setVLRSEG(BigDecimal obj);

    public BigDecimal getVLRDESTAQUE();

    public void setVLRDESTAQUE(BigDecimal obj);

    public BigDecimal getVLRJURO();

    public void setVLRJURO(BigDecimal obj);

    public void setTIPIPIEMB(String obj);

    public String getTIPIPIEMB();

    public BigDecimal getVLREMB();

    public void setVLREMB(BigDecimal obj);

    public BigDecimal getIPIEMB();

    public void setIPIEMB(BigDecimal obj);

    public void setIRFRETIDO(String obj);

    public String getIRFRETIDO();

    public void setISSRETIDO(String obj);

    public String getISSRETIDO();

    public BigDecimal getVLRINSS();

    public void setVLRINSS(BigDecimal obj);

    public BigDecimal getVLRISS();

    public void setVLRISS(BigDecimal obj);

    public void setTIPFRETE(String obj);

    public String getTIPFRETE();

    public BigDecimal getVLRFRETE();

    public void setVLRFRETE(BigDecimal obj);

    public BigDecimal getBASEICMSFRETE();

    public void setBASEICMSFRETE(BigDecimal obj);

    public EntityVO getTipoNegociacao();

    public void setTipoNegociacao(EntityVO obj);

    public BigDecimal getCODVEND();

    public void setCODVEND(BigDecimal obj);

    public EntityVO getVendedor();

    public void setVendedor(EntityVO obj);

    public EntityVO getUsuario();

    public void setUsuario(EntityVO obj);

    public EntityVO getTransportadora();

    public void setTransportadora(EntityVO obj);

    public BigDecimal getVLROUTROS();

    public void setVLROUTROS(BigDecimal obj);

    public void setCODPARCTRANSP(BigDecimal obj);

    public BigDecimal getCODPARCTRANSP();

    public void setCODPARCREMETENTE(BigDecimal obj);

    public BigDecimal getCODPARCREMETENTE();

    /**
     * APROVADO and PENDENTE are String values, not booleans. The interface does not fix which
     * strings are valid, so callers must follow whatever convention the implementation and its
     * data use.
     */
    public void setAPROVADO(String obj);

    public String getAPROVADO();

    public void setPENDENTE(String obj);

    public String getPENDENTE();

    public void setCODSITE(BigDecimal obj);

    public BigDecimal getCODSITE();

    public void setVLRICMSEMB(BigDecimal obj);

    public BigDecimal getVLRICMSEMB();

    public void setICMSFRETE(BigDecimal obj);

    public BigDecimal getICMSFRETE();

    public void setVLRICMSSEG(BigDecimal obj);

    public BigDecimal getVLRICMSSEG();

    public void setCODCID(BigDecimal obj);

    public BigDecimal getCODCID();

    public void setBASEISS(BigDecimal obj);

    public BigDecimal getBASEISS();

    public void setBASEINSS(BigDecimal obj);

    public BigDecimal getBASEINSS();

    public void setCODMOEDA(BigDecimal obj);

    public BigDecimal getCODMOEDA();

    public void setVLRMOEDA(BigDecimal obj);

    public BigDecimal getVLRMOEDA();

    public void setORDEMCARGA(BigDecimal obj);

    public BigDecimal getORDEMCARGA();

    public void setNUMCONTRATO(BigDecimal obj);

    public BigDecimal getNUMCONTRATO();

    public void setRATEADO(String obj);

    public String getRATEADO();

    public void setQTDVOL(BigDecimal obj);

    public BigDecimal getQTDVOL();

    public void setCIF_FOB(String obj);

    public String getCIF_FOB();

    /**
     * Projeto has a getter only, whereas CODPROJ has both accessors. The nested object cannot be
     * replaced through this interface.
     */
    public EntityVO getProjeto();

    /**
     * BASEIRF, ALIQIRF and VLRIRF are three separate BigDecimal fields with no declared relation.
     * Any value one should take from the others must be computed by the caller or the
     * implementation.
     */
    public void setBASEIRF(BigDecimal obj);

    public BigDecimal getBASEIRF();

    public void setALIQIRF(BigDecimal obj);

    public BigDecimal getALIQIRF();
}
