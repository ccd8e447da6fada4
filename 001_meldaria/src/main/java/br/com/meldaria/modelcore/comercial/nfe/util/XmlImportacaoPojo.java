/*
 * Extracts a fixed set of header fields from a fiscal document XML element into one object, with a
 * CTe or NFe subclass supplying the per-format extraction. getInstanceXmlPojo picks the subclass
 * by looking for an infCte node, but it does not store the element. The caller therefore sets it
 * with setXml and then runs processarXml, which fills the fields by calling the extractors in a
 * fixed order. The public getters return what processarXml stored and stay null before it runs,
 * except tpCte, which only setTpCte writes. Shared helpers read a CNPJ or CPF from a node and look
 * up an active partner code by it.
 */
package br.com.meldaria.modelcore.comercial.nfe.util;

import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import org.jdom.Element;

public abstract class XmlImportacaoPojo {

  protected String chave;
  
  /**
   * An infCte element at any depth makes the document a CTe. Every other non-null element gets the
   * NFe subclass with no further check.
   */
  public static XmlImportacaoPojo getInstanceXmlPojo(Element xml) {
    XmlImportacaoPojo xmlPojo = null;
    if(xml != null){
      Element info = XMLUtils.SimpleXPath.selectSingleNode(xml, ".//infCte");
      if(info != null)
        xmlPojo = new XmlImportacaoCTePojo();
      else
        xmlPojo = new XmlImportacaoNFePojo();
    }else {
      // A null element is passed to SKError.registry under the code shown, and the returned object
      // is thrown, so a caller never receives null from this factory.
      throw (RuntimeException) SKError.registry(TSLevel.ERROR, "CORE_E03939", new RuntimeException("XML passado para Class XmlImportacaoPojo está  nulo."));
    }
    return xmlPojo;
  }

  /**
   * The root element read by the extractors. It is set only through setXml, never by the
   * constructor or the factory.
   */
  protected Element xml;

  protected Timestamp dtVencimento;

  protected BigDecimal serie;

  protected String infComplementar;

  /**
   * Unlike the protected fields, this one is private and can also be written through
   * setTipoEspecificoDoc.
   */
  private String tipoEspecificoDoc;

  protected Element chavesRef;

  protected BigDecimal nroNota;

  protected BigDecimal vlrNota;

  protected String cnpjCpfDestinatario;

  protected String descrNatOper; 

  protected Timestamp dtAutorizacao;

  protected String placaVeiculo; 

  protected String cnpjCpfTransportadora;

  protected BigDecimal codParcTransportadora;

  protected BigDecimal codParcDestinatario; 

  protected String cnpjCpfRemetente;

  protected BigDecimal codParcRemetente;

  protected String cnpjCpfExpedidor;

  protected BigDecimal codParcExpedidor;

  protected String cnpjCpfRecebedor;

  protected BigDecimal codParcRecebedor;

  protected String cfops;
  
  protected String modeloDoc;

  protected String tipoDocFiscal;

  protected String entradaSaida;
  
  /**
   * processarXml never assigns this; only setTpCte writes it.
   */
  protected String tpCte;
  
  protected String nomeEmitente;  
  
  protected String nomeDestinatario;  
  
  protected String nomeTransportadora;
  
  protected String nomeTomador;
  
  protected String tagTomador;
  
  protected String cnpjCpfTomador;
  

  public XmlImportacaoPojo () {

  }

  /**
   * Must run after setXml. The namespace is cleared across the whole tree first, so that
   * unqualified paths such as .//natOp can match. Each call overwrites every field it assigns, so
   * calling it again re-reads the current element.
   */
  public void processarXml() throws Exception {
    XMLUtils.setNamespaceRecursively(this.xml, null);
    this.chave = getChaveInXml();
    this.infComplementar = getInfoComplementarInXml();
    this.dtVencimento = getDtVencDuplicata();
    this.serie = getSerieInXml();
    this.tipoEspecificoDoc = getTipoEspecificoDocInXml();
    this.chavesRef = getDocsReferenciados();
    this.cnpjCpfDestinatario = getCnpjCpfDestinatarioInXml(); 
    this.descrNatOper = getNatOpInXml();
    this.dtAutorizacao = getDtAutorizacaoInXml();    
    this.cnpjCpfTransportadora = getCnpjCpfTransportadoraInXml();
    this.placaVeiculo = getPlacaVeiculoInXml(); 
    this.codParcTransportadora = getCodParcTransportadoraInXml();
    this.codParcDestinatario = getCodParcDestinatarioInXml(); 
    this.cnpjCpfRemetente = getCnpjCpfRemetenteInXml(); 
    this.codParcRemetente = getCodParcRemetenteInXml();
    this.cnpjCpfExpedidor = getCnpjCpfExpedidorInXml();
    this.codParcExpedidor = getCodParcExpedidorInXml();
    this.cnpjCpfRecebedor = getCnpjCpfRecebedorInXml();
    this.codParcRecebedor = getCodParcRecebedorInXml();
    this.cfops = getCfopsInXml();
    this.modeloDoc = getModeloDocInXml();
    this.tipoDocFiscal = getTipoDocumentoFiscalInXml();
    this.entradaSaida = getEntradaSaidaInXml();   
    this.nomeEmitente = getNomeEmitenteInXml();
    this.nomeDestinatario = getNomeDestinatarioInXml();
    this.nomeTransportadora = getNomeTransportadoraInXml();
    this.tagTomador = getTagTomadorInXml();
    this.cnpjCpfTomador = getCnpjCpfTomadorInXml();
    this.nomeTomador = getNomeTomadorInXml();
  }

  
  /**
   * Returns null without querying when the CNPJ/CPF is null or empty. Otherwise it searches TGFPAR
   * for active partners whose CGC_CPF equals the value, with rows ordered by CODPARC ascending.
   * The where text is pasted verbatim between that condition and ORDER BY, so it must be empty or
   * start with a connector such as AND; with where = "" the filter is just ATIVO = 'S' AND CGC_CPF
   * = ?.
   */
  protected BigDecimal getCodParcSistemaPorCnpj(String cnpjCpfParc, String where) throws Exception {
    BigDecimal codParc = null;
    if (!StringUtils.isEmpty(cnpjCpfParc))
      codParc = NativeSql.getBigDecimal("CODPARC", "TGFPAR", "ATIVO = 'S' AND CGC_CPF = ? " + where + " ORDER BY CODPARC ASC" , new Object[] { cnpjCpfParc });
    return codParc;
  }
  
  /**
   * source is an XPath relative to infCte. A missing node keeps the initial empty string. A node
   * without a CNPJ child falls back to CPF, and the result passes through getNullAsEmpty.
   */
  protected String getCNPJFromSource(Element infCte, String source) throws Exception {
    String cpfCnpj = "";
    Element elem = XMLUtils.SimpleXPath.selectSingleNode(infCte, source);
    if (elem != null) {
      cpfCnpj = XMLUtils.getContentChildAsString(elem, "CNPJ");
      if (cpfCnpj == null)
        cpfCnpj = XMLUtils.getContentChildAsString(elem, "CPF");
    }
    return StringUtils.getNullAsEmpty(cpfCnpj);
  }
  
  /**
   * Takes the first natOp anywhere in the document, or null when no element is set.
   */
  private String getNatOpInXml() {
    String natOp = null;
    if (this.xml != null)
      natOp = XMLUtils.SimpleXPath.getNodeText(this.xml, ".//natOp");
    return natOp;
  }
   
  /**
   * Only the first 19 characters of dhRecbto are parsed, so a value of the form
   * yyyy-MM-ddTHH:mm:ss-03:00 loses its -03:00 suffix and is read in the JVM default zone. A value
   * shorter than 19 characters makes substring throw, and an absent or empty tag gives null.
   */
  protected Timestamp getDtAutorizacaoInXml() throws Exception {
    Timestamp dtAutorizacao = null;
    if (this.xml != null) {
      String dhRecbto = XMLUtils.SimpleXPath.getNodeText(this.xml, ".//infProt//dhRecbto");
      if (dhRecbto != null && !StringUtils.isEmpty(dhRecbto)) {
        SimpleDateFormat sdfInit = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        dtAutorizacao = new Timestamp(sdfInit.parse(dhRecbto.substring(0, 19)).getTime());        
      }      
    }
    return dtAutorizacao;
  }
  
  /**
   * Hooks each subclass implements. processarXml calls them in its own order, not in declaration
   * order, and an exception from any of them stops processing with the fields assigned so far
   * kept.
   */
  protected abstract BigDecimal getSerieInXml() throws Exception;
  
  public abstract String getTipoEspecificoDocInXml() throws Exception;
  
  protected abstract Element getDocsReferenciados() throws Exception;
  
  protected abstract String getChaveInXml() throws Exception;
  
  protected abstract String getInfoComplementarInXml() throws Exception;
  
  protected abstract Timestamp getDtVencDuplicata() throws Exception;
  
  protected abstract String getCnpjCpfDestinatarioInXml() throws Exception;
  
  protected abstract String getCnpjCpfTransportadoraInXml() throws Exception;
  
  protected abstract String getPlacaVeiculoInXml() throws Exception;
  
  protected abstract BigDecimal getCodParcRecebedorInXml() throws Exception;
  
  protected abstract BigDecimal getCodParcExpedidorInXml() throws Exception;
  
  protected abstract BigDecimal getCodParcRemetenteInXml() throws Exception;
  
  protected abstract BigDecimal getCodParcDestinatarioInXml() throws Exception;
  
  protected abstract BigDecimal getCodParcTransportadoraInXml() throws Exception;
  
  protected abstract String getCfopsInXml() throws Exception;
  
  protected abstract String getCnpjCpfRecebedorInXml() throws Exception;
  
  protected abstract String getCnpjCpfExpedidorInXml() throws Exception;
  
  protected abstract String getCnpjCpfRemetenteInXml() throws Exception;
  
  protected abstract String getCnpjCpfTomadorInXml() throws Exception;
  
  /**
   * processarXml calls this before getCnpjCpfTomadorInXml and getNomeTomadorInXml, so tagTomador
   * is already set when those run.
   */
  protected abstract String getTagTomadorInXml() throws Exception;
  
  protected abstract String getModeloDocInXml() throws Exception;
  
  protected abstract String getTipoDocumentoFiscalInXml() throws Exception;
  
  protected abstract String getEntradaSaidaInXml() throws Exception;   
  
  protected abstract String getNomeEmitenteInXml() throws Exception;
  
  protected abstract String getNomeDestinatarioInXml() throws Exception;
  
  protected abstract String getNomeTransportadoraInXml() throws Exception;
  
  protected abstract String getNomeTomadorInXml() throws Exception;

  public Element getXml() {
    return this.xml;
  }

  /**
   * Replaces the element without re-extracting. The fields keep the values from the last
   * processarXml until it runs again.
   */
  public void setXml(Element xml) {
    this.xml = xml;
  }

  public String getCnpjCpfDestinatario() {
    return this.cnpjCpfDestinatario;
  }

  public String getDescrNatOper() {
    return this.descrNatOper;
  }

  public Timestamp getDtAutorizacao() {
    return this.dtAutorizacao;
  }

  public String getPlacaVeiculo() {
    return this.placaVeiculo;
  }

  public String getCnpjCpfTransportadora() {
    return this.cnpjCpfTransportadora;
  }

  public BigDecimal getCodParcTransportadora() {
    return this.codParcTransportadora;
  }

  public BigDecimal getCodParcDestinatario() {
    return this.codParcDestinatario;
  }

  public String getCnpjCpfRemetente() {
    return this.cnpjCpfRemetente;
  }

  public BigDecimal getCodParcRemetente() {
    return this.codParcRemetente;
  }

  public String getCnpjCpfExpedidor() {
    return this.cnpjCpfExpedidor;
  }

  public BigDecimal getCodParcExpedidor() {
    return this.codParcExpedidor;
  }

  public String getCnpjCpfRecebedor() {
    return this.cnpjCpfRecebedor;
  }

  public BigDecimal getCodParcRecebedor() {
    return this.codParcRecebedor;
  }

  public String getCfops() {
    return this.cfops;
  }
  
  public Timestamp getDtVencimento() {
    return this.dtVencimento;
  }
  
  public BigDecimal getSerie() {
    return this.serie;
  }

  public String getTipoDocFiscal() {
    return tipoDocFiscal;
  }

  public String getEntradaSaida() {
    return entradaSaida;
  }

  public String getTipoEspecificoDoc() {
    return tipoEspecificoDoc;
  }

  /**
   * A value set here is overwritten by the next processarXml call.
   */
  public void setTipoEspecificoDoc(String tipoEspecificoDoc) {
    this.tipoEspecificoDoc = tipoEspecificoDoc;
  }

  public Element getChavesRef() {
    return chavesRef;
  }

  /**
   * O parâmetro <b>tpCte</b> estará somente setado para CTe. O valor é setado nos XMLs de CTe (Ex. tpCte=>0).
   *
   * @return the tpCte
   */
  public String getTpCte() {
    return tpCte;
  }

  public void setTpCte(String tpCte) {
    this.tpCte = tpCte;
  }

  public String getNomeEmitente() {
    return nomeEmitente;
  }

  public String getNomeDestinatario() {
    return nomeDestinatario;
  }

  public String getNomeTransportadora() {
    return nomeTransportadora;
  }

  public String getNomeTomador() {
    return nomeTomador;
  }

  public String getTagTomador() {
    return tagTomador;
  }

  public String getCnpjCpfTomador() {
    return cnpjCpfTomador;
  }
}
