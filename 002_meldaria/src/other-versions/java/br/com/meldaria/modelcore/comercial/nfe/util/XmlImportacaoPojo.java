/*
 * Holds the values pulled from an imported fiscal document XML and the order in which they are
 * extracted. getInstanceXmlPojo picks the subclass: it uses the CT-e variant when an infCte node
 * exists and the NF-e variant otherwise. The caller then sets the element with setXml and runs
 * processarXml. processarXml strips namespaces and then fills every field through the abstract
 * getters. The getters that need earlier results, such as the partner lookups, rely on that order.
 * The shared helpers look up CNPJ/CPF children, partner codes in TGFPAR, the authorization
 * timestamp and the status code.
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

	/**
	 * Filled by processarXml from the subclass getters and exposed through read-only getters. xml
	 * is the source element and is shared by every extractor.
	 */
	protected String chave, infComplementar;
	/**
	 * Private, so subclasses cannot change it after processarXml except through
	 * setTipoEspecificoDoc.
	 */
	private String tipoEspecificoDoc;
	protected Element xml, chavesRef;
	protected Timestamp dtVencimento;
	protected BigDecimal serie;
	protected BigDecimal nroNota, vlrNota;
	protected String cnpjCpfDestinatario,descrNatOper;
	protected Timestamp dtAutorizacao;
	protected String placaVeiculo;
	protected String cnpjCpfTransportadora;
	protected BigDecimal codParcTransportadora, codParcDestinatario;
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
	 * processarXml never fills this field; it only changes through setTpCte.
	 */
	protected String tpCte;
	protected String nomeEmitente, nomeDestinatario, nomeTransportadora, nomeTomador, tagTomador, cnpjCpfTomador;
	protected BigDecimal codigoCStat;

	public static XmlImportacaoPojo getInstanceXmlPojo(Element xml) {
		// The factory does not store the element. The caller must call setXml on the result before
		// processarXml, or every lookup runs against a null xml.
		XmlImportacaoPojo xmlPojo = null;
		if (xml != null) {
			// A document containing infCte at any depth is treated as a CT-e, and anything else
			// falls back to the NF-e reader.
			Element info = XMLUtils.SimpleXPath.selectSingleNode(xml, ".//infCte");
			if (info != null) {
				xmlPojo = new XmlImportacaoCTePojo();
			} else {
				xmlPojo = new XmlImportacaoNFePojo();
			}
		} else {
			// A null element is registered through SKError at ERROR level, and the
			// RuntimeException it returns is thrown.
			throw (RuntimeException) SKError.registry(TSLevel.ERROR, "CORE_E03939", new RuntimeException("XML passado para Class XmlImportacaoPojo está  nulo."));
		}

		return xmlPojo;
	}

	public void processarXml() throws Exception {
		// Namespaces are cleared first so that the unprefixed XPath paths used by every getter can
		// match the elements.
		XMLUtils.setNamespaceRecursively(xml, null);

		chave = getChaveInXml();
		infComplementar = getInfoComplementarInXml();
		dtVencimento = getDtVencDuplicata();
		serie = getSerieInXml();
		tipoEspecificoDoc = getTipoEspecificoDocInXml();
		chavesRef = getDocsReferenciados();
		cnpjCpfDestinatario = getCnpjCpfDestinatarioInXml();
		descrNatOper = getNatOpInXml();
		dtAutorizacao = getDtAutorizacaoInXml();
		// cnpjCpfTransportadora must be assigned before getCodParcTransportadoraInXml runs,
		// because that lookup reads the field rather than the XML.
		cnpjCpfTransportadora = getCnpjCpfTransportadoraInXml();
		placaVeiculo = getPlacaVeiculoInXml();
		codParcTransportadora = getCodParcTransportadoraInXml();
		
		codParcDestinatario = getCodParcDestinatarioInXml();
		
		cnpjCpfRemetente = getCnpjCpfRemetenteInXml();
		codParcRemetente = getCodParcRemetenteInXml();
		
		cnpjCpfExpedidor = getCnpjCpfExpedidorInXml();
		codParcExpedidor = getCodParcExpedidorInXml();
		
		cnpjCpfRecebedor = getCnpjCpfRecebedorInXml();
		codParcRecebedor = getCodParcRecebedorInXml();
		
		cfops = getCfopsInXml();
		modeloDoc = getModeloDocInXml();
		tipoDocFiscal = getTipoDocumentoFiscalInXml();
		entradaSaida = getEntradaSaidaInXml();
		
		nomeEmitente = getNomeEmitenteInXml();
		nomeDestinatario = getNomeDestinatarioInXml();  
		nomeTransportadora = getNomeTransportadoraInXml();  
		tagTomador = getTagTomadorInXml();
		cnpjCpfTomador = getCnpjCpfTomadorInXml();
		nomeTomador = getNomeTomadorInXml();
		codigoCStat = getCodigoCStatInXml();
	}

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
	
	protected abstract String getTagTomadorInXml() throws Exception;

	protected abstract String getModeloDocInXml() throws Exception;

	protected abstract String getTipoDocumentoFiscalInXml() throws Exception;

	protected abstract String getEntradaSaidaInXml() throws Exception;
	
	protected abstract String getNomeEmitenteInXml() throws Exception; 

	protected abstract String getNomeDestinatarioInXml() throws Exception; 

	protected abstract String getNomeTransportadoraInXml() throws Exception;

	protected abstract String getNomeTomadorInXml() throws Exception; 
	
	/**
	 * Returns the CODPARC of an active partner whose CGC_CPF equals the argument, with the
	 * caller's clause appended to the filter. That clause must begin with AND and carry its own
	 * spacing. ORDER BY puts the lowest code first when several rows match. Returns null, without
	 * a query, when the CNPJ/CPF is null or empty.
	 */
	protected BigDecimal getCodParcSistemaPorCnpj(String cnpjCpfParc, String where) throws Exception {
		BigDecimal codParc = null;
		if (!StringUtils.isEmpty(cnpjCpfParc)) {
			codParc = NativeSql.getBigDecimal("CODPARC", "TGFPAR", "ATIVO = 'S' AND CGC_CPF = ? " + where + " ORDER BY CODPARC ASC", new Object[] { cnpjCpfParc });
		}
		return codParc;
	}

	/**
	 * Looks for the node at source under the given element and prefers its CNPJ child, falling
	 * back to CPF. When neither the node nor either child exists, the null result goes through
	 * getNullAsEmpty before it is returned.
	 */
	protected String getCNPJFromSource(Element infCte, String source) throws Exception {
		String cpfCnpj = "";

		Element elem = XMLUtils.SimpleXPath.selectSingleNode(infCte, source);
		if (elem != null) {
			cpfCnpj = XMLUtils.getContentChildAsString(elem, "CNPJ");
			if (cpfCnpj == null) {
				cpfCnpj = XMLUtils.getContentChildAsString(elem, "CPF");
			}			
		}

		return StringUtils.getNullAsEmpty(cpfCnpj);
	}


	private String getNatOpInXml() {
		String natOp = null;
		// natOp is searched at any depth, so only its first occurrence counts.
		if (xml != null) {
			natOp = XMLUtils.SimpleXPath.getNodeText(xml, ".//natOp");
		}
		return natOp;	

	}

	protected Timestamp getDtAutorizacaoInXml() throws Exception {
		Timestamp dtAutorizacao = null;
		
		if (xml != null) {
			
			// The timestamp comes from infProt/dhRecbto, which is only present in XML that carries
			// the protocol.
			String dhRecbto = XMLUtils.SimpleXPath.getNodeText(xml, ".//infProt//dhRecbto");
			if (dhRecbto != null && !StringUtils.isEmpty(dhRecbto)) {
				SimpleDateFormat sdfInit = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				// Only the first 19 characters (yyyy-MM-ddTHH:mm:ss) are parsed, so any offset or
				// fraction after them is dropped and the time is read in the JVM default zone. A
				// value shorter than 19 characters makes substring throw.
				dtAutorizacao = new Timestamp(sdfInit.parse(dhRecbto.substring(0, 19)).getTime());
			}
		}
		return dtAutorizacao;

	}
	
	protected BigDecimal getCodigoCStatInXml() throws Exception {
		BigDecimal codigoCStat = null;
		
		if (xml != null) {
			
			String cStat = XMLUtils.SimpleXPath.getNodeText(xml, ".//infProt//cStat");
			if (cStat != null && !StringUtils.isEmpty(cStat)) {
				// cStat text such as "100" becomes BigDecimal 100. Non-numeric text throws
				// NumberFormatException out of processarXml.
				codigoCStat = new BigDecimal(cStat);
			}
		}
		return codigoCStat;

	}

	public Element getXml() {
		return xml;
	}

	/**
	 * Must be called before processarXml, because the factory does not keep the element it
	 * inspected.
	 */
	public void setXml(Element xml) {
		this.xml = xml;
	}

	public String getCnpjCpfDestinatario() {
		return cnpjCpfDestinatario;
	}

	public String getDescrNatOper() {
		return descrNatOper;
	}

	public Timestamp getDtAutorizacao() {
		return dtAutorizacao;
	}
	public String getPlacaVeiculo() {
		return placaVeiculo;
	}
	public String getCnpjCpfTransportadora() {
		return cnpjCpfTransportadora;
	}
	public BigDecimal getCodParcTransportadora() {
		return codParcTransportadora;
	}
	public BigDecimal getCodParcDestinatario() {
		return codParcDestinatario;
	}
	public String getCnpjCpfRemetente() {
		return cnpjCpfRemetente;
	}
	public BigDecimal getCodParcRemetente() {
		return codParcRemetente;
	}
	public String getCnpjCpfExpedidor() {
		return cnpjCpfExpedidor;
	}
	public BigDecimal getCodParcExpedidor() {
		return codParcExpedidor;
	}
	public String getCnpjCpfRecebedor() {
		return cnpjCpfRecebedor;
	}
	public BigDecimal getCodParcRecebedor() {
		return codParcRecebedor;
	}
	public String getCfops() {
		return cfops;
	}
	public Timestamp getDtVencimento() {
		return dtVencimento;
	}
	public BigDecimal getSerie() {
		return serie;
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

	public void setTipoEspecificoDoc(String tipoEspecificoDoc) {
		this.tipoEspecificoDoc = tipoEspecificoDoc;
	}

	public Element getChavesRef() {
		return chavesRef;
	}

  /**
   * Returns null unless setTpCte was called, since processarXml does not assign this field.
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
  
  /**
   * Null when the XML has no infProt/cStat or when processarXml has not run.
   */
  public BigDecimal getCodigoCStat() {
	  return codigoCStat;
  }
	
}
