package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CTeXMLUtils;
import br.com.meldaria.modelcore.comercial.ImportacaoXMLCancelamentoCTeHelper;
import br.com.meldaria.modelcore.comercial.ImportacaoXmlNotaCompraHelper;
import br.com.meldaria.modelcore.helper.ConferenciaHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.enuns.PrioridadeConfiguracaoDocumento;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import javax.ejb.SessionBean;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class ImportacaoXMLNotasSPBean implements SessionBean {

	/**
	 * Parses one uploaded XML and routes it. CTe cancellation events are stored through the
	 * cancellation helper; everything else goes to the purchase-note import helper. Returns a
	 * reply element, which may be null.
	 */
	private Element saveArquivo(byte[] bytes, String nomeArquivoZIP, String nomeXML, EntityFacade dwfEntityFacade, BigDecimal nuArquivo, Element source, Element paramsNFe) throws Exception {
		Document doc = null;
		try {
			SAXBuilder builder = new SAXBuilder();
			// External general and parameter entities are not resolved while parsing.
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			doc = builder.build(new ByteArrayInputStream(bytes));
		} catch (Exception e) {
			try {
				// Fallback parse after the SAX build fails, using the bytes decoded with the
				// platform default charset.
				doc = XMLUtils.buildDocumentFromString(new String(bytes));
			} catch (Exception e2) {
				// Both parsers failed, so the registered error CORE_E00232 is raised.
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00232", new Exception("XML mal formado ou inválido!"));
			}
		}
		// This is null when the document has no infEvento element.
		final Element info = XMLUtils.SimpleXPath.selectSingleNode(doc.getRootElement(), ".//infEvento");
														
		final Element root = doc.getRootElement();
		final boolean ehCancelamentoCTe = CTeXMLUtils.xmlCancelamentoCTe(info);		
		Element aviso = null;
		if (ehCancelamentoCTe) {			
			CTeXMLUtils.validarXMLCancelamentoCTe(root);	
		
			AuthenticationInfo auth = AuthenticationInfo.getCurrent();
			XMLOutputter xmlOut = new XMLOutputter(Format.getCompactFormat());
			String xml = xmlOut.outputString(doc);
			ImportacaoXMLCancelamentoCTeHelper impCancelamentoCTeHelper = new ImportacaoXMLCancelamentoCTeHelper(root, dwfEntityFacade);			
			BigDecimal nuArquivoRetorno = impCancelamentoCTeHelper.salvarArquivo(nomeArquivoZIP, xml, auth.getUserID());				
			aviso = new Element("nuarquivo");			
			aviso.addContent(nuArquivoRetorno.toString());
		} else {						
			ImportacaoXmlNotaCompraHelper importacaoHelper = new ImportacaoXmlNotaCompraHelper(null, nuArquivo, null, null, dwfEntityFacade, null, null);			
			// A missing or empty value falls back to a PrioridadeConfiguracaoDocumento default.
			// The default differs per field.
			String paramCentroDoResultado = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe,"centroDoResultado")) ? PrioridadeConfiguracaoDocumento.MODELO.getValue() : XMLUtils.getContentChildAsString(paramsNFe,"centroDoResultado");
			String paramNatureza = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe,"natureza")) ? PrioridadeConfiguracaoDocumento.MODELO.getValue() : XMLUtils.getContentChildAsString(paramsNFe,"natureza");
			String paramProjeto = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe,"projeto")) ? PrioridadeConfiguracaoDocumento.MODELO.getValue() : XMLUtils.getContentChildAsString(paramsNFe,"projeto");
			String paramComprador = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe,"comprador")) ? PrioridadeConfiguracaoDocumento.PEDIDO_XML_PEDIDO_LIGADO_MANUAL.getValue() : XMLUtils.getContentChildAsString(paramsNFe,"comprador");			
			String paramTipoDeNegociacao = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe,"tipoDeNegociacao")) ? PrioridadeConfiguracaoDocumento.PEDIDO_XML_PEDIDO_LIGADO_MANUAL_MODELO.getValue() : XMLUtils.getContentChildAsString(paramsNFe,"tipoDeNegociacao");			
			String paramNumCotacao = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe,"numCotacao")) ? PrioridadeConfiguracaoDocumento.PEDIDO_XML_PEDIDO_LIGADO_MANUAL_MODELO.getValue() : XMLUtils.getContentChildAsString(paramsNFe,"numCotacao");		
			String paramObservacao = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe,"observacao")) ? PrioridadeConfiguracaoDocumento.XML.getValue() : XMLUtils.getContentChildAsString(paramsNFe,"observacao");			
			// Only "S", in any case, counts as true. A missing element gives false.
			boolean paramObservacaoItem = "S".equalsIgnoreCase(XMLUtils.getContentChildAsString(paramsNFe,"observacaoItem"));						
			Element paramsConfiguracaoModeloCFOP = XMLUtils.getChild(source, "paramsModeloPorCFOPs");
			BigDecimal nuNotaModeloProdutorRural = XMLUtils.getContentChildAsBigDecimal(source, "nuNotaModeloProdutorRural");		
			Element paramsparamsNFeEmissaoPropriaConsiIE = XMLUtils.getChild(source, "paramsNFeEmissaoPropria");
			boolean paramconsideraIEBuscaParceiroNaImportacaoXML = "S".equalsIgnoreCase(XMLUtils.getContentChildAsString(paramsparamsNFeEmissaoPropriaConsiIE,"chkvalidaCadastroParceiroNaImportacaoXML"));
			Element paramsCte = XMLUtils.getChild(source, "paramsCte");
			boolean paramConsiderarParcDestParcEntrega = XMLUtils.getContentChildAsBoolean(paramsCte, "considerarParcDestParcEntrega");	

			importacaoHelper.setConfigCentroDoResultado(paramCentroDoResultado);
			importacaoHelper.setConfigNatureza(paramNatureza);
			importacaoHelper.setConfigProjeto(paramProjeto);
			importacaoHelper.setConfigComprador(paramComprador);
			importacaoHelper.setConfigTipoDeNegociacao(paramTipoDeNegociacao);
			importacaoHelper.setConfigNumCotacao(paramNumCotacao);		
			importacaoHelper.setConfigObservacao(paramObservacao);			
			importacaoHelper.setConfigObservacaoItem(paramObservacaoItem);			
			importacaoHelper.setConfiguracaoModeloCFOP(paramsConfiguracaoModeloCFOP);
			importacaoHelper.setNuNotaModeloProdutorRural(nuNotaModeloProdutorRural);
			importacaoHelper.setConsideraIEParaBuscaParceiro(paramconsideraIEBuscaParceiroNaImportacaoXML);	
			importacaoHelper.setConsiderarParcDestParcEntrega(paramConsiderarParcDestParcEntrega);
			
			aviso = importacaoHelper.saveArquivo(doc, nomeArquivoZIP, nomeXML, source, nuArquivo);
			
			if (aviso != null) {
				final Element mensagem = XMLUtils.SimpleXPath.selectSingleNode(aviso, "mensagem");
				if (mensagem != null) {
					final ServiceContext ctx = ServiceContext.getCurrent();
					// A helper message is reported as status 2 on the service context. It is
					// removed so it is not returned inside the reply.
					ctx.setStatus(2);
					ctx.setStatusMessage(XMLUtils.getContentAsString(mensagem));
					aviso.removeChild("mensagem");
				}
		
				// On a successful insert, the reply becomes a bare nuarquivo element, the same
				// shape the cancellation branch returns.
				if ("S".equals(XMLUtils.getAttributeAsString(aviso, "inserido"))) {
					String numero = XMLUtils.getContentChildAsString(aviso, "nuarquivo");
					aviso = new Element("nuarquivo");
					aviso.addContent(numero);
				}
			}
		}
		
		return aviso;
	}
	
	/**
	 * Undoes a previous import of the given file. The deletions and the import-record reset happen
	 * in one transaction, and the session is closed even on failure.
	 */
	private void reprocessar(final BigDecimal arquivo, final EntityFacade dwfEntityFacade) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					PersistentLocalEntity importacaoEntity = dwfEntityFacade.findEntityByPrimaryKey("ImportacaoXMLNotas", arquivo);
					DynamicVO importacaoVO = (DynamicVO) importacaoEntity.getValueObject();

					BigDecimal nuNota = importacaoVO.asBigDecimal("NUNOTA");
					BigDecimal nuFin = importacaoVO.asBigDecimal("NUFIN");
					
					// When the CTe parameter is not already S, it is switched to S for the
					// removals below and set back to N at the end of the block.
					boolean manterTFGIXN = false;
					if (nuNota != null && nuFin != null && 
							StringUtils.getNullAsEmpty(importacaoVO.asString("TIPIMPCTE")).equalsIgnoreCase("T") && 
							"-C-O-".indexOf(StringUtils.getNullAsEmpty(importacaoVO.asString("TIPO"))) > 0) {
							
							manterTFGIXN = MGECoreParameter.getParameterAsBoolean("br.com.meldaria.manter.xmlimportacao.cte");
							if (!manterTFGIXN) {	
								MGECoreParameter.saveParameter("br.com.meldaria.manter.xmlimportacao.cte", "S");
							}
					}

					if (nuNota != null) {
						DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
						ConferenciaHelper confHelper = new ConferenciaHelper(cabVO);
						// This check runs before any import row is cleared or any note row is
						// removed.
						confHelper.validaConferenciaIniciada();
						
						// The import record is detached from the note and reset to status zero
						// before the note rows are removed.
						importacaoVO.setProperty("NUNOTA", null);
						importacaoVO.setProperty("STATUS", BigDecimal.ZERO);
						importacaoEntity.setValueObject((EntityVO) importacaoVO);

						// Rows keyed by NUNOTA are removed before the CabecalhoNota header they
						// refer to.
						FinderWrapper finderForRemove = new FinderWrapper("UnidadeMedida", " this.NUNOTA = ?");
						finderForRemove.setFinderArguments(new Object[] { nuNota });
						dwfEntityFacade.removeByCriteria(finderForRemove);

						finderForRemove = new FinderWrapper("DocumentoAnterior", " this.NUNOTA = ?");
						finderForRemove.setFinderArguments(new Object[] { nuNota });
						dwfEntityFacade.removeByCriteria(finderForRemove);
						
						// This flag is set before the CabecalhoNota removal so it is already in
						// the session context when that removal runs.
						JapeSessionContext.putProperty("br.com.meldaria.mgecom.delecao.nota.importada.portal.importacao.xml", Boolean.TRUE);

						finderForRemove = new FinderWrapper("CabecalhoNota", " this.NUNOTA = ?");
						finderForRemove.setFinderArguments(new Object[] { nuNota });
						dwfEntityFacade.removeByCriteria(finderForRemove);
						
						finderForRemove = new FinderWrapper("Financeiro", " this.NUNOTA = ?");
						finderForRemove.setFinderArguments(new Object[] { nuNota });
						dwfEntityFacade.removeByCriteria(finderForRemove);
					}

					if (nuFin != null) {
						importacaoVO.setProperty("NUFIN", null);
						importacaoVO.setProperty("STATUS", BigDecimal.ZERO);
						importacaoEntity.setValueObject((EntityVO) importacaoVO);
						
						FinderWrapper finderForRemove = new FinderWrapper("Financeiro", " this.NUFIN = ?");
						finderForRemove.setFinderArguments(new Object[] { nuFin });
						dwfEntityFacade.removeByCriteria(finderForRemove);
					}
					// This also runs when the condition above was false. In that case it writes N
					// whatever the parameter held before.
					if (!manterTFGIXN) {
						MGECoreParameter.saveParameter("br.com.meldaria.manter.xmlimportacao.cte", "N");
					}
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

}
