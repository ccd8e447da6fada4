package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.DanfeUtilsImportacao;
import br.com.meldaria.modelcore.comercial.ImportacaoXmlNotaCompraHelper;
import br.com.meldaria.modelcore.comercial.NfeXmlNotaCompra;
import br.com.meldaria.modelcore.comercial.XmlNotaCompra;
import br.com.meldaria.modelcore.comercial.dfe.DFeImportacao;
import br.com.meldaria.modelcore.comercial.nfe.ServicosMDeHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.io.CharArrayReader;
import java.io.InputStream;
import java.math.BigDecimal;
import java.security.Key;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import javax.ejb.SessionBean;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;
import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.w3c.dom.NodeList;

public class ImportacaoXMLNotasSPBean implements SessionBean {

	public void ajustarParaDRCST(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas");
			ImportacaoXmlNotaCompraHelper importacaoHelper = new ImportacaoXmlNotaCompraHelper(null, null, null, null,
					dwfEntityFacade);

			for (Element nota : XMLUtils.SimpleXPath.selectNodes(params, "nota")) {
				String chaveArquivo = XMLUtils.getContentChildAsString(nota, "chaveAcesso");
				BigDecimal codEmp = getContentChildAsBigDecimal(nota, "codEmp");
				BigDecimal codParc = getContentChildAsBigDecimal(nota, "codParc");
				BigDecimal numNota = getContentChildAsBigDecimal(nota, "numNota");
				BigDecimal nuArquivo = getContentChildAsBigDecimal(nota, "nuArquivo");
				String serieDoc = XMLUtils.getContentChildAsString(nota, "serieDoc");
				BigDecimal nuNota = getContentChildAsBigDecimal(nota, "nuNota");

				importacaoHelper.processarAjusteDRCST(chaveArquivo, numNota, serieDoc, nuArquivo, codEmp, codParc, dwfEntityFacade, nuNota);
			}
			Element aviso = new Element("aviso");
			XMLUtils.addCDATAContentElement(aviso, "AVISO", "Processo de ajuste para DRCST conclu\u00eddo!");
			ctx.getBodyElement().addContent(aviso);
		}catch(Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	// The literal text "null" is treated as an absent value.
	private BigDecimal getContentChildAsBigDecimal(Element source, String elementName) {
		return "null".equals(XMLUtils.getContentChildAsString(source, elementName)) ? null : XMLUtils.getContentChildAsBigDecimal(source, elementName);
	}

	private void validaUsoAutorizado(DynamicVO xmlNotasImportacaoVO) throws Exception {
		String situacaoCTe = xmlNotasImportacaoVO.asString("SITUACAOCTE");
		boolean paramUsaImpCteProDiv = MGECoreParameter.getParameterAsBoolean("br.com.meldaria.importa.cte.propria.diversos");
		boolean denegadoImpCteProDiv = paramUsaImpCteProDiv && "E".equals(xmlNotasImportacaoVO.asString("TIPIMPCTE")) && "D".equals(situacaoCTe);
		if (StringUtils.isNotEmpty(situacaoCTe) && !"A".equals(situacaoCTe) && !denegadoImpCteProDiv) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E00245", new Exception("Somente CT-e com situa\u00e7\u00e3o igual a \"Uso autorizado\" pode ser processado."));
		}

		String situacaoNFe = xmlNotasImportacaoVO.asString("SITUACAONFE");
		if (StringUtils.isNotEmpty(situacaoNFe) && !"1".equals(situacaoNFe)) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E00246", new Exception("Somente NF-e com situa\u00e7\u00e3o igual a \"Uso autorizado\" pode ser processada."));
		}
	}

	public void importarNota(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			BigDecimal nuArquivo = XMLUtils.getAttributeAsBigDecimal(params, "nuArquivo");
			DynamicVO xmlNotasImportacaoVO = (DynamicVO)
					dwfEntityFacade.findEntityByPrimaryKeyAsVO("ImportacaoXMLNotas", nuArquivo);

			SAXBuilder sax = new SAXBuilder();
			org.jdom.Document nfeDoc = sax.build(new CharArrayReader(xmlNotasImportacaoVO.asClob("XML")));
			Element validacoesElement = params.getChild("validacoes");
			Element infElement = nfeDoc.getRootElement();
			XmlNotaCompra xmlNota = null;
			if (StringUtils.isEmpty(xmlNotasImportacaoVO.asString("TIPO")) || "N".equals(xmlNotasImportacaoVO.asString("TIPO"))) {
				xmlNota = new NfeXmlNotaCompra(infElement);
			}
			ImportacaoXmlNotaCompraHelper importacaoHelper = new ImportacaoXmlNotaCompraHelper(xmlNota, nuArquivo,
					xmlNotasImportacaoVO.asBigDecimal("NUNOTA"), xmlNotasImportacaoVO.asString("CHAVEACESSO"), dwfEntityFacade, xmlNotasImportacaoVO.asBigDecimal("CODVEND"), xmlNotasImportacaoVO.asDymamicVO("TipoOperacao"));


			if(importacaoHelper.importarNota(validacoesElement)) {
				Element aviso = new Element("aviso");
				XMLUtils.addCDATAContentElement(aviso, "AVISO", String.format("Arquivo: %s - %s importado com sucesso!", xmlNotasImportacaoVO.asBigDecimal("NUARQUIVO"), xmlNotasImportacaoVO.asString("NOMEARQUIVO")));
				ctx.getBodyElement().addContent(aviso);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public static void verifySign(InputStream in, String nomeArquivo) throws Exception {
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// NF-e documents carry no DOCTYPE; rejecting it blocks external entity resolution.
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

		org.w3c.dom.Document doc = dbf.newDocumentBuilder().parse(in);

		NodeList elements = doc.getElementsByTagName("infNFe");
		org.w3c.dom.Element el = (org.w3c.dom.Element) elements.item(0);
		el.getAttribute("Id");
		el.setIdAttribute("Id", true);
		NodeList nl = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
		if (nl.getLength() == 0) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E00247", new Exception("Elemento de assinatura do XML n\u00e3o encontrado no arquivo: " + nomeArquivo));
		}

		DOMValidateContext valContext = new DOMValidateContext(new X509KeySelector(), nl.item(0));

		XMLSignature signature = fac.unmarshalXMLSignature(valContext);
		boolean coreValidity = signature.validate(valContext);
		if (!coreValidity) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E00248", new Exception("Assinatura de XML inv\u00e1lida. arquivo: " + nomeArquivo));
		}
	}

	// Selects the public key of the first embedded X.509 certificate whose algorithm matches the signature method.
	public static class X509KeySelector extends KeySelector {
		public KeySelectorResult select(KeyInfo keyInfo, KeySelector.Purpose purpose, AlgorithmMethod method, XMLCryptoContext context) throws KeySelectorException {
			Iterator ki = keyInfo.getContent().iterator();
			while (ki.hasNext()) {
				XMLStructure info = (XMLStructure) ki.next();
				if (!(info instanceof X509Data)) {
					continue;
				}
				X509Data x509Data = (X509Data) info;
				Iterator xi = x509Data.getContent().iterator();
				while (xi.hasNext()) {
					Object o = xi.next();
					if (!(o instanceof X509Certificate)) {
						continue;
					}
					X509Certificate x509 = (X509Certificate) o;
					try {
						x509.checkValidity();
					} catch (Exception e) {
					}
					final PublicKey key = ((X509Certificate) o).getPublicKey();

					if (algEquals(method.getAlgorithm(), key.getAlgorithm())) {
						return new KeySelectorResult() {
							public Key getKey() {
								return key;
							}
						};
					}
				}
			}
			throw SKError.registry(TSLevel.ERROR, "CORE_E00249", new KeySelectorException("No key found!"));
		}

		boolean algEquals(String algURI, String algName) {
			if (((algName.equalsIgnoreCase("DSA")) && (algURI.equalsIgnoreCase("http://www.w3.org/2000/09/xmldsig#dsa-sha1"))) || ((algName.equalsIgnoreCase("RSA")) && (algURI.equalsIgnoreCase("http://www.w3.org/2000/09/xmldsig#rsa-sha1")))) {
				return true;
			}
			return false;
		}
	}

	public void visualizarDanfe(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		byte[] pdfRelatorio = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			BigDecimal nuArquivo = XMLUtils.getAttributeAsBigDecimal(params, "nuArquivo");
			DynamicVO xmlNotasImportacaoVO = (DynamicVO)
					dwfEntityFacade.findEntityByPrimaryKeyAsVO("ImportacaoXMLNotas", nuArquivo);
			String chave = null;
			if(xmlNotasImportacaoVO != null){
				DFeImportacao danfeImportacao = new DanfeUtilsImportacao(dwfEntityFacade);
				pdfRelatorio = danfeImportacao.buildPdf(xmlNotasImportacaoVO);
				chave = danfeImportacao.putPdfIntoSession(ctx, pdfRelatorio, "danfe");
			}

			Element sessionKey = new Element("sessionKey");
			XMLUtils.addCDATAContentElement(sessionKey, "sessionKeyRelatorioPdf", chave);
			ctx.getBodyElement().addContent(sessionKey);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
			Element aviso = new Element("aviso");
			XMLUtils.addCDATAContentElement(aviso, "AVISO", e.getMessage().toString());
			ctx.getBodyElement().addContent(aviso);			
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void registrarManifestacao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			Boolean multiRegistros = XMLUtils.getAttributeAsBoolean(paramsElem, "multiRegistros");
			int semJob = 0;
			String mensagem = "";
			ServicosMDeHelper helper = new ServicosMDeHelper(semJob, 1);
			helper.setCtx(ctx);
			Element aviso = new Element("mensagem");

			if (multiRegistros) {
				Element entities = new Element("entities");
				for (Iterator<?> it = XMLUtils.SimpleXPath.selectNodes(paramsElem, "registro").iterator(); it.hasNext(); ) {
					Element registro = (Element) it.next();
					helper.registrarManifestacao(registro, multiRegistros);
					if (!StringUtils.isEmpty(helper.getRetornoMultiManifestacoes())) {
						Element retorno = (Element) helper.getRetornoMultiManifestacoes().clone();
						retorno.detach();
						entities.addContent(retorno);
					}
				}
				aviso.addContent(entities);
				ctx.getBodyElement().addContent(aviso);
			} else {
				mensagem = helper.registrarManifestacao(paramsElem);
				if(StringUtils.getEmptyAsNull(mensagem) != null){
					aviso.addContent(new CDATA(mensagem));
					ctx.getBodyElement().addContent(aviso);
				}
			}

		}catch(Exception e) {
			MGEModelException.throwMe(e);
		}finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void downloadNFeMDe(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			boolean isPortalImpXml = XMLUtils.getAttributeAsBoolean(paramsElem, "tela");
			int semJob = 0;
			String chaveNFe = null;
			BigDecimal codEmp = null;
			String nameElment = null;
			Element msgsDown = null;
			ServicosMDeHelper helper = new ServicosMDeHelper(semJob, 1);

			if (isPortalImpXml) {
				msgsDown = new Element("entities");
				nameElment = "entity";
				for (Iterator<?> it = XMLUtils.SimpleXPath.selectNodes(paramsElem, "registro").iterator(); it.hasNext(); ) {
					Element registro = (Element) it.next();
					chaveNFe = XMLUtils.getRequiredAttributeAsString(registro, "chaveNFe");
					codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(registro, "codEmp");
					helper.downloadXMLNFe(codEmp, chaveNFe);
					msgsDown.addContent(buildEntityMsgDownload(chaveNFe, codEmp.toString(), nameElment, helper.getMsgRetornoServico()));
				}
			} else {
				chaveNFe = XMLUtils.getRequiredAttributeAsString(paramsElem, "chaveNFe");
				codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "codEmp");
				helper.downloadXMLNFe(codEmp, chaveNFe);
				msgsDown = new Element("downloadNFe").setAttribute("msg", helper.getMsgRetornoServico());
			}

			ctx.getBodyElement().addContent(msgsDown);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	private Element buildEntityMsgDownload(String chaveNFe, String codEmp, String nameElement, String msg) {
		Element msgDown = new Element(nameElement);
		msgDown.addContent(new Element("CHAVEACESSO").setText(chaveNFe));
		msgDown.addContent(new Element("CODEMP").setText(codEmp));
		msgDown.addContent(new Element("MSG").setText(msg));
		msgDown.addContent(new Element("RETORNOSEFAZ").setText("N\u00e3o"));
		msgDown.addContent(new Element("ACAO").setText("DOWNLOAD"));
		return msgDown;
	}

}
