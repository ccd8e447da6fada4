/*
 * Declares a typed view of one record through get and set pairs, extending EntityVO and DynamicVO.
 * Scalar fields use BigDecimal for numbers, String for text and flags, and Timestamp for DTCAD.
 * Five nested objects come back as EntityVO, each with its own setter. No method has a body, so
 * validation, defaults and lookups belong to the implementing class.
 */
package br.com.meldaria.modelcore.dwfdata.vo;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

public interface ParceiroVO extends EntityVO, DynamicVO
{

    public BigDecimal getCODPARC();

    public void setCODPARC(BigDecimal obj);

    public String getNOMEPARC();

    public void setNOMEPARC(String obj);

    public String getBLOQUEAR();

    public void setBLOQUEAR(String obj);

    public String getMOTBLOQ();

    public void setMOTBLOQ(String obj);

    public String getRAZAOSOCIAL();

    public void setRAZAOSOCIAL(String obj);

    /**
     * CGC_CPF, TELEFONE, FAX, CEP and NUMEND are Strings, so they can keep leading zeros and
     * punctuation. RAMAL is a BigDecimal and cannot keep leading zeros.
     */
    public String getCGC_CPF();

    public void setCGC_CPF(String obj);

    public String getIDENTINSCESTAD();

    public void setIDENTINSCESTAD(String obj);

    public BigDecimal getCODVEND();

    public void setCODVEND(BigDecimal obj);

    public String getTELEFONE();

    public void setTELEFONE(String obj);

    public String getFAX();

    public void setFAX(String obj);

    public BigDecimal getRAMAL();

    public void setRAMAL(BigDecimal obj);

    public String getCOMPLEMENTO();

    public void setCOMPLEMENTO(String obj);

    public String getCEP();

    public void setCEP(String obj);

    public String getNUMEND();

    public void setNUMEND(String obj);

    /**
     * Endereco, Bairro and Cidade sit beside the separate BigDecimal fields CODEND, CODBAI and
     * CODCID. No link is declared between an object and a field, so any agreement between them is
     * left to callers and the implementation.
     */
    public EntityVO getEndereco();

    public void setEndereco(EntityVO obj);

    public EntityVO getBairro();

    public void setBairro(EntityVO obj);

    public EntityVO getCidade();

    public void setCidade(EntityVO obj);

    public EntityVO getComplementoParc();

    public void setComplementoParc(EntityVO obj);

    public EntityVO getPerfil();

    public void setPerfil(EntityVO obj);

    public Timestamp getDTCAD();

    public void setDTCAD(Timestamp obj);

    public BigDecimal getCODCID();

    public void setCODCID(BigDecimal obj);

    public BigDecimal getCODBAI();

    public void setCODBAI(BigDecimal obj);

    public BigDecimal getCODEND();

    public void setCODEND(BigDecimal obj);

    public String getTIPPESSOA();

    public void setTIPPESSOA(String obj);

    /**
     * LIMCRED and LIMCREDMENSAL are independent BigDecimal fields. Nothing here checks their
     * ranges or how they compare.
     */
    public BigDecimal getLIMCRED();

    public void setLIMCRED(BigDecimal obj);

    public BigDecimal getLIMCREDMENSAL();

    public void setLIMCREDMENSAL(BigDecimal obj);

    public BigDecimal getCODPARCMATRIZ();

    public void setCODPARCMATRIZ(BigDecimal obj);

    public String getCLASSIFICMS();

    public void setCLASSIFICMS(String obj);

    public BigDecimal getTOLERINADIMP();

    public void setTOLERINADIMP(BigDecimal obj);

    public String getIPIINCICMS();

    public void setIPIINCICMS(String obj);

    public String getATIVO();

    public void setATIVO(String obj);

    public String getTARE();

    public void setTARE(String obj);

    public String getTEMIPI();

    public void setTEMIPI(String obj);

    public BigDecimal getCODTIPPARC();

    public void setCODTIPPARC(BigDecimal obj);

    public BigDecimal getCODTABST();

    public void setCODTABST(BigDecimal obj);

    public String getDESCSTIVA();

    public void setDESCSTIVA(String obj);

    public String getRETEMISS();

    public void setRETEMISS(String obj);

    public String getCALCINSS();

    public void setCALCINSS(String obj);

    public String getCALCIRF();

    public void setCALCIRF(String obj);

    public String getRETEMINSS();

    public void setRETEMINSS(String obj);

    /**
     * The IPI fields come in ENT and SAI pairs, each with its own accessors, so setting one side
     * leaves the other to be set separately.
     */
    public BigDecimal getCSTIPIENT();

    public void setCSTIPIENT(BigDecimal obj);

    public BigDecimal getCSTIPISAI();

    public void setCSTIPISAI(BigDecimal obj);

    public BigDecimal getCODENQIPIENT();

    public void setCODENQIPIENT(BigDecimal obj);

    public BigDecimal getCODENQIPISAI();

    public void setCODENQIPISAI(BigDecimal obj);
}
