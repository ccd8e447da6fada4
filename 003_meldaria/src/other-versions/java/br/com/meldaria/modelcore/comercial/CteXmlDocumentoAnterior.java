package br.com.meldaria.modelcore.comercial;

import com.meldaria.util.XMLUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom.Element;

public class CteXmlDocumentoAnterior extends CteXmlEmissaoPropria {
	private List<DocumentoAnteriorXML> documentosAnterioresXML;
	private Element infElement;
	
	/**
	 * infElement is also kept here because the overriding methods search it directly.
	 */
	public CteXmlDocumentoAnterior(  Element infElement,  Element paramsCte ) throws Exception {
		super( infElement, paramsCte );
		this.infElement = infElement;
	}
	
	@Override
	public CteXmlEmissaoPropria.PreferenciasCte getPreferencias() throws Exception {
		// The result is cached after the first call. Because the field is assigned before the
		// element check, a call after the exception returns the empty preferences instead of
		// throwing again.
		if ( this.preferenciasCTe != null ) return this.preferenciasCTe;
		
		this.preferenciasCTe = new CteXmlEmissaoPropria.PreferenciasCte();
		if ( this.preferenciasElem != null ) {
			// Only codTipNeg, codTopSubcontratacao, codTopRedespacho and codTopRedespachoInter are
			// filled; other fields of the new object are not set here.
			this.preferenciasCTe.codTipNeg = getElementBigDecimal( this.preferenciasElem, "codTipNegDocAnterior" );
			this.preferenciasCTe.codTopSubcontratacao = getElementBigDecimal( this.preferenciasElem, "codTopDocAnteriorSubContratacao" );
			this.preferenciasCTe.codTopRedespacho = getElementBigDecimal( this.preferenciasElem, "codTopDocAnteriorRedespacho" );
			this.preferenciasCTe.codTopRedespachoInter = getElementBigDecimal( this.preferenciasElem, "codTopDocAnteriorRedespachoInter" );
			return this.preferenciasCTe;
		}
		
		throw new Exception( "Preferencias para importar CTe não informada." );
	}
	
	@Override
	public XmlNotaCompra.ParceiroXmlCompra getParceiro() throws Exception {
		if ( this.parceiro != null ) return this.parceiro;
		
		this.parceiro = new XmlNotaCompra.ParceiroXmlCompra();
		// The partner is the CTe issuer. When the CNPJ element is missing, the CPF element is used
		// instead.
		Element emit = XMLUtils.SimpleXPath.selectSingleNode( this.infElement, ".//emit" );
		this.parceiro.cnpj = getElementText( emit, "CNPJ" );
		if ( this.parceiro.cnpj == null ) this.parceiro.cnpj = getElementText( emit, "CPF" );
		this.parceiro.ie = getElementText( emit, "IE" );
		this.parceiro.nome = getElementText( emit, "xNome" );
		
		Element enderecoEl = XMLUtils.SimpleXPath.selectSingleNode( emit, ".//enderEmit" );
		this.parceiro.logradouro = getElementText( enderecoEl, "xLgr" );
		this.parceiro.nro = getElementText( enderecoEl, "nro" );
		this.parceiro.bairro = getElementText( enderecoEl, "xBairro" );
		this.parceiro.cMunicipio = getElementText( enderecoEl, "cMun" );
		this.parceiro.xMunicipio = getElementText( enderecoEl, "xMun" );
		this.parceiro.uf = getElementText( enderecoEl, "UF" );
		this.parceiro.cep = getElementText( enderecoEl, "CEP" );
		this.parceiro.cPais = getElementBigDecimal( enderecoEl, "cPais" );
		this.parceiro.xPais = getElementText( enderecoEl, "xPais" );
		this.parceiro.fone = getElementText( enderecoEl, "fone" );
		
		return this.parceiro;
	}
	
	public List<DocumentoAnteriorXML> getDocumentosAnterioresXML() throws Exception {
		if ( this.documentosAnterioresXML != null ) return this.documentosAnterioresXML;
		
		this.documentosAnterioresXML = new ArrayList<DocumentoAnteriorXML>();
		
		// The CTe itself is added first, so the list has at least one entry even when there is no
		// emiDocAnt.
		buildCteOrigemComoDocAnterior( this.documentosAnterioresXML );
		
		 // Entries without an idDocAntEle child are skipped. The access key is read from that
		 // child, while the CNPJ comes from the enclosing emiDocAnt.
		 Collection<Element> docAnts = XMLUtils.SimpleXPath.selectNodes( this.infElement, ".//emiDocAnt" );
		if ( docAnts != null && !docAnts.isEmpty() ) {
			for ( Element docAnt : docAnts ) {
				 Element idDocAntEle = XMLUtils.SimpleXPath.selectSingleNode( docAnt, ".//idDocAntEle" );
				if ( idDocAntEle != null ) {
					 DocumentoAnteriorXML docAnteriorXML = new DocumentoAnteriorXML();
					docAnteriorXML.setCnpj( getElementText( docAnt, "CNPJ" ) );
					docAnteriorXML.setChave( getElementText( idDocAntEle, "chave" ) );
					this.documentosAnterioresXML.add( docAnteriorXML );
				}
			}
		}
		
		return this.documentosAnterioresXML;
	}
	
	private void buildCteOrigemComoDocAnterior(  List<DocumentoAnteriorXML> documentosAnterioresXML ) throws Exception {
		// getDocumentosAnterioresXML passes its non-null field, so the entry lands in the cached
		// list.
		if ( documentosAnterioresXML == null ) documentosAnterioresXML = new ArrayList<DocumentoAnteriorXML>();
		
		 Element emit = XMLUtils.SimpleXPath.selectSingleNode( this.infElement, ".//emit" );
		 DocumentoAnteriorXML documentoAnteriorXML = new DocumentoAnteriorXML();
		documentoAnteriorXML.setCnpj( getElementText( emit, "CNPJ" ) );
		// The access key comes from getDiversos, which calls super.getDiversos() again on each
		// call.
		documentoAnteriorXML.setChave( getDiversos().getChaveAcesso() );
		documentosAnterioresXML.add( documentoAnteriorXML );
	}
	
	@Override
	public XmlNotaCompra.DiversosXmlCompra getDiversos() throws Exception {
		// Not cached: super.getDiversos() runs each time, and prodPredominante is then written
		// onto its result.
		this.diversosCte = super.getDiversos();
		
		 Element infCTeNorm = XMLUtils.SimpleXPath.selectSingleNode( this.infElement, ".//infCTeNorm" );
		if ( infCTeNorm != null ) {
			 // infCarga is searched across the whole infElement; infCTeNorm only decides whether
			 // that search happens.
			 Element infCarga = XMLUtils.SimpleXPath.selectSingleNode( this.infElement, ".//infCarga" );
			if ( infCarga != null ) {
				this.diversosCte.prodPredominante = getElementText( infCarga, "proPred" );
			}
		}
		
		return this.diversosCte;
	}
}
