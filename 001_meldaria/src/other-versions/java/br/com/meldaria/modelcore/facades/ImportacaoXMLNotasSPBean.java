/*
 * Imports fiscal document XML (NF-e, CT-e and CT-e cancellation events) into an import table, then
 * turns stored import records into notes and financial entries. The work itself is done by
 * ImportacaoXmlNotaCompraHelper and ImportacaoXMLCancelamentoCTeHelper. Each public service method
 * reads its options from the request's params element and opens a JapeSession that it closes in
 * finally. Most of them pass failures through MGEModelException.throwMe and answer by adding aviso
 * or result elements to the response body. The only instance state is the writer field, which
 * importarArquivo and gerarArquivoErro share to log rejected ZIP entries during one call.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CTeXMLUtils;
import br.com.meldaria.modelcore.comercial.CteOSXmlNotaCompra;
import br.com.meldaria.modelcore.comercial.CteXmlDocumentoAnterior;
import br.com.meldaria.modelcore.comercial.CteXmlEmissaoPropria;
import br.com.meldaria.modelcore.comercial.CteXmlNotaCompra;
import br.com.meldaria.modelcore.comercial.DanfeUtilsImportacao;
import br.com.meldaria.modelcore.comercial.ImportacaoXMLCancelamentoCTeHelper;
import br.com.meldaria.modelcore.comercial.ImportacaoXmlNotaCompraHelper;
import br.com.meldaria.modelcore.comercial.NfeXmlNotaCompra;
import br.com.meldaria.modelcore.comercial.NfeXmlNotaEmissaoPropria;
import br.com.meldaria.modelcore.comercial.TipoImportacaoCTe;
import br.com.meldaria.modelcore.comercial.XmlNotaCompra;
import br.com.meldaria.modelcore.comercial.dfe.DFeHelper;
import br.com.meldaria.modelcore.comercial.dfe.DFeImportacao;
import br.com.meldaria.modelcore.comercial.nfe.CTeUtils;
import br.com.meldaria.modelcore.comercial.nfe.ServicosMDeHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.modelcore.util.enuns.PrioridadeConfiguracaoDocumento;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import com.meldaria.util.XMLUtils.SimpleXPath;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.math.BigDecimal;
import java.security.Key;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.ejb.SessionBean;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.fileupload.FileItem;
import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.w3c.dom.NodeList;

/**
 * Session bean whose public methods are service endpoints taking a ServiceContext. Upload,
 * processing, validation, MD-e download and manifestation, DANFE rendering and the
 * referenced-document query are separate calls that share no data except through the database and
 * the writer field.
 */
public class ImportacaoXMLNotasSPBean implements SessionBean {

	/**
	 * Holds "T". It matches CTE_TERCEIROS and TIPO letters by value, but the shown code never
	 * reads this constant itself.
	 */
	private static final String TERMINATING_WITH = "T";

	private static final String BEGINNING_WITH = "B";

	/**
	 * Holds "C". Wherever a record's TIPO or the TIPODOC request attribute is checked for the CT-e
	 * case, it is compared with this constant. One example is the check that rejects a CT-e whose
	 * import type is undefined.
	 */
	private static final String CONTAINING = "C";

	private static final String CTE_COMPLEMENTAR = "1";

	private static final String CTE_ANULACAO = "2";

	/**
	 * Stored TIPIMPCTE letter for a third-party CT-e. getTipoImportacaoCTe maps it to
	 * TipoImportacaoCTe.TERCEIROS.
	 */
	private static final String CTE_TERCEIROS = "T";
	
	/**
	 * Stored TIPIMPCTE letter for an own-emission CT-e, mapped to EMISSAOPROPRIA. The same letter
	 * "E" also appears in the TIPONFE set that ehNFeEmissaoPropria checks.
	 */
	private static final String CTE_EMISSAO_PROPRIA = "E";
	
	/**
	 * Letter "D" is read in two places. As a TIPIMPCTE value it maps to DOCUMENTOANTERIOR. As a
	 * TIPONFE value it is one of the types that processarArquivo accepts.
	 */
	private static final String CTE_DOC_ANTERIOR = "D";
	
	/**
	 * TIPIMPCTE letter for a CT-e cancellation event. It is mapped to CANCELAMENTO, which sends
	 * processing to ImportacaoXMLCancelamentoCTeHelper instead of the note helper.
	 */
	private static final String CANCELAMENTO_CTE = "C";

	private static final String CTE = "C";
	
	/**
	 * Compared with the TIPO and TIPONFE columns to detect an NF-e record. It also selects the
	 * NF-e branch in processarResultSet.
	 */
	private static final String NFE = "N";
	
	/**
	 * Value of the TIPOCTE request attribute for a normal CT-e. getDocumentosReferenciados runs
	 * the CT-e reference query only when TIPOCTE differs from it.
	 */
	private static final String CTE_NORMAL = "0";
	
	private static final String VALIDAR = "N";	
	
	private static final String NAO_REALIZAR = "N";	
	
	/**
	 * Pattern for the per-batch rejection folder name. It uses underscores and hyphens instead of
	 * spaces and colons so the name is valid as a directory name.
	 */
	private static final SimpleDateFormat FORMATO = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
	
	/**
	 * Computed once when the class loads, from the repository base folder. Each failing ZIP import
	 * creates a timestamped subfolder here, and the warning text in importarArquivo points users
	 * to this path.
	 */
	private static final String PATH_XML_REJEITADO = SWRepositoryUtils.getBaseFolder() + File.separator + "Comercial" + File.separator + "Importação de XML" + File.separator + "XML Rejeitados"; 

	/**
	 * Container session context stored by setSessionContext. importarArquivo uses it to mark the
	 * transaction for rollback when the import fails.
	 */
	private javax.ejb.SessionContext context;
	
	
	/**
	 * Error log of the ZIP import in progress. gerarArquivoErro opens it at the first rejected
	 * entry, and the ZIP loop closes it in finally. Being non-null afterwards also tells
	 * importarArquivo to add the rejection warning. importarArquivo resets it to null so the next
	 * call on this bean starts without a log.
	 */
	private BufferedWriter writer = null;

	public ImportacaoXMLNotasSPBean() {
		super();
	}


	/**
	 * Returns the note's STATUSNOTA and STATUSNFE as attributes of a nota element, with nulls
	 * turned into empty strings. VALCONFOPDFE is "S" or "N" depending on the
	 * validar.confirmacao.dfe.nota.confirmada parameter.
	 */
	public void retornaNotaCentralInfo(ServiceContext ctx) throws Exception {
	    JapeSession.SessionHandle hnd = null;
	    try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nunota = XMLUtils.getAttributeAsBigDecimal(params, "nunota");
			DynamicVO nota = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nunota);

			Element info = new Element("nota");
			info.setAttribute("STATUSNOTA", StringUtils.getNullAsEmpty(nota.asString("STATUSNOTA")));
			info.setAttribute("STATUSNFE", StringUtils.getNullAsEmpty(nota.asString("STATUSNFE")));
			info.setAttribute("VALCONFOPDFE", MGECoreParameter.getParameterAsBoolean("validar.confirmacao.dfe.nota.confirmada") ? "S" : "N");
			ctx.getBodyElement().addContent(info);
	    } catch (Exception e) {
	    	MGEModelException.throwMe(e);
		} finally {
	      JapeSession.close(hnd);
	    } 
	}

	/**
	 * Handles an upload stored earlier in the request session under the given fileKey. A ZIP is
	 * unpacked and each .xml/.XML entry is saved separately. A single file is accepted only when
	 * its content type is text/xml. With multiplosAvisos the warnings are collected and returned
	 * together, otherwise each one is appended to the body as soon as it is produced.
	 */
	public void importarArquivo(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			// The JDBC session stays open for the whole import and is closed in finally after the
			// JapeSession, so every saveArquivo call shares it.
			jdbc.openSession();

			Element source = XMLUtils.getRequiredChild(ctx.getRequestBody(), "chave");
			String fileKey = XMLUtils.getAttributeAsString(source, "fileKey");
			boolean multiplosAvisos = XMLUtils.getAttributeAsBoolean(source, "multiplosAvisos");
			FileItem file = (FileItem) ServiceContext.getCurrent().getRequestSessionAttribute(fileKey);

			Collection<Element> avisos = new ArrayList<Element>();

			Element paramsNFe = XMLUtils.getChild(source, "paramsNFe");

			// The extension check is an exact, case-sensitive match on ".zip" or ".ZIP". A name
			// like "lote.Zip" falls through to the content-type branch.
			if (file.getName().endsWith(".zip") || file.getName().endsWith(".ZIP")) {
				ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file.get()));
				ZipEntry zipEntry;
				File folderTemp = null;
				try {
					// Entries whose names do not end in .xml or .XML are skipped silently; they
					// are neither saved nor logged as rejected.
					while ((zipEntry = zip.getNextEntry()) != null) {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						try {
							if (zipEntry.getName().endsWith(".xml") || zipEntry.getName().endsWith(".XML")) {
								byte[] buffer = new byte[1024];
								int count;
								// Copies the current entry in 1024-byte chunks until read returns
								// zero or less, which marks the end of that entry.
								while ((count = zip.read(buffer)) > 0)
									baos.write(buffer, 0, count);

								// nuArquivo is null here, so the helper creates a new import
								// record for every entry. The ZIP name and the entry name are both
								// passed so the record can show where the XML came from.
								Element aviso = saveArquivo(baos.toByteArray(), file.getName(), zipEntry.getName(), dwfEntityFacade, null, source, paramsNFe);
								if (aviso != null) {
									if (multiplosAvisos)
										avisos.add(aviso);
									else
										ctx.getBodyElement().addContent(aviso);
								}
							}
						} catch (Exception e) {
							// The timestamped folder is created at most once per call, at the
							// first failure, so all rejected entries of one ZIP end up together.
							if (folderTemp == null) {
								folderTemp = new File(PATH_XML_REJEITADO, FORMATO.format(TimeUtils.getNow()));

								if (!folderTemp.exists()) {
									folderTemp.mkdirs();
								}
							}
							// Keeps only the last path segment. For example "lote/notas/a.xml" is
							// stored as "a.xml", so entries with the same file name in different
							// ZIP folders overwrite each other.
							String[] nomeArquivo = zipEntry.getName().split("/");
							copiarXmlParaRepositorio(folderTemp, nomeArquivo[nomeArquivo.length - 1], baos.toByteArray());
							gerarArquivoErro(folderTemp, nomeArquivo[nomeArquivo.length - 1], e.getMessage());
						}
					}
				} finally {
					// Flushing and closing in finally makes sure the log is complete even when the
					// loop exits with an exception. The field still holds the closed writer, which
					// is what the check below relies on.
					if (writer != null) {
						writer.flush();
						writer.close();
					}
				}
			} else {
				if ("text/xml".equals(file.getContentType())) {
					Element aviso = saveArquivo(file.get(), file.getName(), null, dwfEntityFacade, null, source, paramsNFe);
					if (aviso != null) {
						if (multiplosAvisos)
							avisos.add(aviso);
						else
							ctx.getBodyElement().addContent(aviso);
					}
				} else {
					// Any upload that is neither a ZIP by name nor text/xml by content type ends
					// the call with this registered error.
					throw SKError.registry(TSLevel.ERROR, "CORE_E00231",
							new PersistenceException("Extensões válidas: .XML ou .ZIP"));
				}
			}
            // writer is non-null only if gerarArquivoErro ran, meaning at least one ZIP entry was
            // rejected. In that case one extra warning is added that points to the rejection
            // folder.
            if(writer != null) {
            	Element aviso = new Element("aviso");
            	aviso.addContent("Um ou mais arquivos XML foram rejeitados na importação do lote. Para consultar quais arquivos e quais problemas veja no Repositório de Arquivos no seguinte caminho:\nComercial/Importação de XML/XML Rejeitados.");
            	if (multiplosAvisos)
					avisos.add(aviso);
				else
					ctx.getBodyElement().addContent(aviso);
            }
			

			// With multiplosAvisos, two or more warnings are wrapped in one avisos element, a
			// single warning is appended bare, and none adds nothing. For example, two saved
			// entries plus one rejection give one avisos element with three children.
			if (multiplosAvisos) {
				if (avisos.size() > 1) {
					Element avisosElement = new Element("avisos");
					for (Element avisoElement : avisos)
						avisosElement.addContent(avisoElement);
					ctx.getBodyElement().addContent(avisosElement);
				} else if (avisos.size() == 1) {
					ctx.getBodyElement().addContent(avisos.iterator().next());
				}
			}

		} catch (Exception e) {
			// Marks the container transaction for rollback before the exception is rethrown in the
			// platform's wrapped form.
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			// Cleared on every exit, success or failure, so a later call on the same bean instance
			// never writes to this call's closed log.
			writer = null;
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Parses one XML payload and stores it as an import record. It returns an element for the
	 * caller to show, or null. A payload containing a CT-e cancellation event (infEvento) goes to
	 * the cancellation helper, and everything else goes to
	 * ImportacaoXmlNotaCompraHelper.saveArquivo. nuArquivo is null for uploads and holds the
	 * existing record number when processarArquivo re-saves an MD-e download.
	 */
	private Element saveArquivo(byte[] bytes, String nomeArquivoZIP, String nomeXML, EntityFacade dwfEntityFacade, BigDecimal nuArquivo, Element source, Element paramsNFe) throws Exception {
		Document doc = null;

		try {
			SAXBuilder builder = newSAXBuilder();
			// The first attempt uses the SAX builder with external entities and external DTDs
			// turned off.
			doc = builder.build(new ByteArrayInputStream(bytes));
		} catch (Exception e) {
			try {
				// Fallback when SAX parsing fails: the bytes are decoded with the platform default
				// charset and parsed from a string. If that also fails, the caller gets a single
				// "malformed XML" error.
				doc = XMLUtils.buildDocumentFromString(new String(bytes));
			} catch (Exception e2) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E00232", new Exception("XML mal formado ou inválido!"));
			}
		}
		// Looks for the event element anywhere under the root. CTeXMLUtils decides from it whether
		// the payload is a CT-e cancellation.
		Element info = SimpleXPath.selectSingleNode(doc.getRootElement(), ".//infEvento");
		Element root = doc.getRootElement();
		boolean ehCancelamentoCTe = CTeXMLUtils.xmlCancelamentoCTe(info);

		Element aviso = null;

		if (ehCancelamentoCTe) {
			// The cancellation XML is validated before anything is stored. A validation failure
			// surfaces as an exception, which the ZIP loop in importarArquivo treats as a rejected
			// entry.
			CTeXMLUtils.validarXMLCancelamentoCTe(root);
			AuthenticationInfo auth = AuthenticationInfo.getCurrent();
			XMLOutputter xmlOut = new XMLOutputter(Format.getCompactFormat());

			// The whole document is stored in compact form, together with the ZIP name and the
			// current user's ID.
			String xml = xmlOut.outputString(doc);
			ImportacaoXMLCancelamentoCTeHelper impCancelamentoCTeHelper = new ImportacaoXMLCancelamentoCTeHelper(root, dwfEntityFacade);
			BigDecimal nuArquivoRetorno = impCancelamentoCTeHelper.salvarArquivo(nomeArquivoZIP, xml, auth.getUserID());

			// For a cancellation the answer is always a nuarquivo element carrying the new record
			// number.
			aviso = new Element("nuarquivo");
			aviso.addContent(nuArquivoRetorno.toString());
		} else {
			// The helper is built only with the facade and nuArquivo. The remaining constructor
			// arguments are null because nothing is known about an existing note at save time.
			ImportacaoXmlNotaCompraHelper importacaoHelper = new ImportacaoXmlNotaCompraHelper(null, nuArquivo, null, null, dwfEntityFacade, null, null);
			// Each empty paramsNFe option falls back to a PrioridadeConfiguracaoDocumento default.
			// Cost centre, nature and project default to MODELO, buyer to
			// PEDIDO_XML_PEDIDO_LIGADO_MANUAL, and negotiation type to
			// PEDIDO_XML_PEDIDO_LIGADO_MANUAL_MODELO.
			String paramCentroDoResultado = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "centroDoResultado")) ? PrioridadeConfiguracaoDocumento.MODELO.getValue() : XMLUtils.getContentChildAsString(paramsNFe, "centroDoResultado");
			String paramNatureza = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "natureza")) ? PrioridadeConfiguracaoDocumento.MODELO.getValue() : XMLUtils.getContentChildAsString(paramsNFe, "natureza");
			String paramProjeto = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "projeto")) ? PrioridadeConfiguracaoDocumento.MODELO.getValue() : XMLUtils.getContentChildAsString(paramsNFe, "projeto");
			String paramComprador = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "comprador")) ? PrioridadeConfiguracaoDocumento.PEDIDO_XML_PEDIDO_LIGADO_MANUAL.getValue() : XMLUtils.getContentChildAsString(paramsNFe, "comprador");
			String paramTipoDeNegociacao = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "tipoDeNegociacao")) ? PrioridadeConfiguracaoDocumento.PEDIDO_XML_PEDIDO_LIGADO_MANUAL_MODELO.getValue() : XMLUtils.getContentChildAsString(paramsNFe, "tipoDeNegociacao");
	        // The CFOP model configuration and the rural-producer model note number are read from
	        // source itself, not from paramsNFe.
	        Element paramsConfiguracaoModeloCFOP = XMLUtils.getChild(source, "paramsModeloPorCFOPs");
			BigDecimal nuNotaModeloProdutorRural = XMLUtils.getContentChildAsBigDecimal(source, "nuNotaModeloProdutorRural");
			importacaoHelper.setConfigCentroDoResultado(paramCentroDoResultado);
			importacaoHelper.setConfigNatureza(paramNatureza);
			importacaoHelper.setConfigProjeto(paramProjeto);
			importacaoHelper.setConfigComprador(paramComprador);
			importacaoHelper.setConfigTipoDeNegociacao(paramTipoDeNegociacao);
			importacaoHelper.setConfiguracaoModeloCFOP(paramsConfiguracaoModeloCFOP);
			importacaoHelper.setNuNotaModeloProdutorRural(nuNotaModeloProdutorRural);
			
			aviso = importacaoHelper.saveArquivo(doc, nomeArquivoZIP, nomeXML, source, nuArquivo);

			// A mensagem child in the helper's answer is moved into the service status. Status 2
			// and the message text go to the ServiceContext, and the child is removed so it is not
			// returned a second time in the body.
			if (aviso != null) {
				Element mensagem = SimpleXPath.selectSingleNode(aviso, "mensagem");
				if (mensagem != null) {
					ServiceContext ctx = ServiceContext.getCurrent();
					ctx.setStatus(2);
					ctx.setStatusMessage(XMLUtils.getContentAsString(mensagem));
					aviso.removeChild("mensagem");
				}

				// When the helper reports inserido="S", the answer is replaced by a bare nuarquivo
				// element holding the new record number, the same shape as the cancellation branch
				// returns.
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
	 * Every SAX parse in this class goes through this builder. It turns off external general
	 * entities, external parameter entities and loading of external DTDs, so a DOCTYPE that
	 * references outside files is not fetched.
	 */
	private static SAXBuilder newSAXBuilder() {
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return builder;
	}


	/**
	 * Undoes an earlier processing in one transaction. Any linked note and its financial rows are
	 * deleted, a directly linked financial entry is deleted, and the import record's links are
	 * cleared with STATUS reset to zero. The record can then be processed again.
	 */
	private void reprocessar(final BigDecimal arquivo, final EntityFacade dwfEntityFacade) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() { public void doWithTx() throws Exception {
				PersistentLocalEntity importacaoEntity = dwfEntityFacade.findEntityByPrimaryKey("ImportacaoXMLNotas", arquivo);
				DynamicVO importacaoVO = (DynamicVO) importacaoEntity.getValueObject();

				BigDecimal nuNota = importacaoVO.asBigDecimal("NUNOTA");

				// The import record is updated before the note is deleted, so the record never
				// points at a note that no longer exists, even for a moment.
				if (nuNota != null) {
					importacaoVO.setProperty("NUNOTA", null);
					importacaoVO.setProperty("STATUS", BigDecimal.ZERO);
					importacaoEntity.setValueObject((EntityVO) importacaoVO);

					FinderWrapper finderForRemove = new FinderWrapper("CabecalhoNota", " this.NUNOTA = ?");
					finderForRemove.setFinderArguments(new Object[] { nuNota });
					// Financeiro rows are removed by NUNOTA as well, so entries generated for the
					// note do not survive it.
					dwfEntityFacade.removeByCriteria(finderForRemove);

					finderForRemove = new FinderWrapper("Financeiro", " this.NUNOTA = ?");
					finderForRemove.setFinderArguments(new Object[] { nuNota });
					dwfEntityFacade.removeByCriteria(finderForRemove);
				}

				// NUFIN is read from the same value object, which the first branch changed only in
				// NUNOTA and STATUS. A record linked to both a note and a separate financial entry
				// therefore has both cleared.
				BigDecimal nuFin = importacaoVO.asBigDecimal("NUFIN");
				if (nuFin != null) {
					importacaoVO.setProperty("NUFIN", null);
					importacaoVO.setProperty("STATUS", BigDecimal.ZERO);
					importacaoEntity.setValueObject((EntityVO) importacaoVO);

					FinderWrapper finderForRemove = new FinderWrapper("Financeiro", " this.NUFIN = ?");
					finderForRemove.setFinderArguments(new Object[] { nuFin });
					dwfEntityFacade.removeByCriteria(finderForRemove);
				}
			}});
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Processes one or more stored import records listed as NUARQUIVO children. All options are
	 * read once before the loop. For each file the method checks its type, the CT-e settings, the
	 * MD-e situation, the presence of XML and authorised use. It then re-saves MD-e downloads and
	 * either processes a CT-e cancellation or builds an XmlNotaCompra and runs
	 * ImportacaoXmlNotaCompraHelper.validarXML. Each file's outcome is collected into warnings.
	 */
	public void processarArquivo(ServiceContext ctx) throws Exception {
		
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			// Sets the CentralCompraVenda flag in the Jape session context before any helper runs.
			JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			boolean reprocessar = XMLUtils.getAttributeAsBoolean(params, "reprocessar");
			boolean multiplosAvisos = XMLUtils.getAttributeAsBoolean(params, "multiplosAvisos");
			Element paramsCte = XMLUtils.getChild(params, "paramsCte");
			Element paramsLibDivergencia = XMLUtils.getChild(params, "paramsLibDivergencia");
			Element paramsNFe = XMLUtils.getChild(params, "paramsNFe");
			Element paramsNFeEmissaoPropria = XMLUtils.getChild(params, "paramsNFeEmissaoPropria");
			Element paramsConfiguracaoModeloCFOP = XMLUtils.getChild(params, "paramsModeloPorCFOPs");
			// Flags read with "S".equals(...) are true only for exactly "S". A missing or
			// different value, including "s", gives false.
			boolean exigeLiberacaoImposto = "S".equals(XMLUtils.getContentChildAsString(paramsLibDivergencia, "exigeLiberacaoImposto"));
			boolean exigeConverterOrig = "S".equals(XMLUtils.getContentChildAsString(paramsLibDivergencia, "exigeConverterOrig"));
			String tipoLiberacaoCadProduto = XMLUtils.getContentChildAsString(paramsLibDivergencia, "tipoLiberacaoCadProduto");
			boolean exigeVinculoNota = XMLUtils.getContentChildAsBoolean(paramsCte, "exigeVinculoNota");
			boolean exigePedFrete = XMLUtils.getContentChildAsBoolean(paramsCte, "exigePedFrete");
			boolean vinculaNotaNaoEletronica = XMLUtils.getContentChildAsBoolean(paramsCte, "vinculaNotaNaoEletronica");
			boolean exigeCteComplementado = XMLUtils.getContentChildAsBoolean(paramsCte, "exigeCteComplementado");
			String tipoCriterioRateio = XMLUtils.getContentChildAsString(paramsCte, "criterioRateio");
			BigDecimal toleranciaPedFreteCTe = XMLUtils.getContentChildAsBigDecimal(paramsCte, "tolerancia");
			String importarTransportadora = XMLUtils.getContentChildAsString(paramsNFe, "importarTransportadora");
			boolean atualizarCodAnvisa = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "atualizarCodAnvisa"));
			boolean atualizarInfoCombustivel = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "atualizarDescrANP"));
			boolean usarTributacaoSistema = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "usarTributacaoSistema"));
			boolean converterCSTParaCSTAnt = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "converterCSTParaCSTAnt"));
			boolean desconsiderarValidacao = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "desconsiderarValidacao"));
			BigDecimal nuNotaModeloProdutorRural = XMLUtils.getContentChildAsBigDecimal(paramsNFe, "nuNotaModeloProdutorRural");
			String usarComoDtFaturamento = XMLUtils.getContentChildAsString(paramsNFe, "usarComoDtFaturamento");
			String dtPrevEntr = XMLUtils.getContentChildAsString(paramsNFe, "dtPrevEntr");
			// An empty variacaoMaxQtd becomes zero instead of null.
			BigDecimal paramVariacaoMaxQtd = BigDecimalUtil.isEmpty(XMLUtils.getContentChildAsBigDecimal(paramsNFe, "variacaoMaxQtd")) ? BigDecimal.ZERO : XMLUtils.getContentChildAsBigDecimal(paramsNFe, "variacaoMaxQtd");
			String paramCentroDoResultado = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "centroDoResultado")) ? PrioridadeConfiguracaoDocumento.MODELO.getValue() : XMLUtils.getContentChildAsString(paramsNFe, "centroDoResultado");
			String paramNatureza = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "natureza")) ? PrioridadeConfiguracaoDocumento.MODELO.getValue() : XMLUtils.getContentChildAsString(paramsNFe, "natureza");
			String paramProjeto = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "projeto")) ? PrioridadeConfiguracaoDocumento.MODELO.getValue() : XMLUtils.getContentChildAsString(paramsNFe, "projeto");
			String paramComprador = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "comprador")) ? PrioridadeConfiguracaoDocumento.PEDIDO_XML_PEDIDO_LIGADO_MANUAL.getValue() : XMLUtils.getContentChildAsString(paramsNFe, "comprador");
			String paramTipoDeNegociacao = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "tipoDeNegociacao")) ? PrioridadeConfiguracaoDocumento.PEDIDO_XML_PEDIDO_LIGADO_MANUAL_MODELO.getValue() : XMLUtils.getContentChildAsString(paramsNFe, "tipoDeNegociacao");
			// Financial validation and rateio copy default to "N" when the option is absent or
			// empty.
			String paramValidacaoDoFinanceiro = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "validacaoDoFinanceiro")) ? "N" : XMLUtils.getContentChildAsString(paramsNFe, "validacaoDoFinanceiro"); 
			String paramCopiaDeRateio = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "copiaDeRateio")) ? "N" : XMLUtils.getContentChildAsString(paramsNFe, "copiaDeRateio");
			// Unlike the other flags, this one defaults to true when absent. When present, it is
			// true only for "S".
			boolean permiteAlteracaoNotaNaCentral = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "permiteAlteracaoNotaNaCentral")) ? true : "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "permiteAlteracaoNotaNaCentral"));
			boolean priorizaDescricaoVinculacaoProdutos = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "priorizaDescricaoVinculacaoProdutos"));
			Element paramsTipImportacaoCTe = XMLUtils.getChild(params, "paramsTipImpCTe");
			Collection<BigDecimal> arquivos = XMLUtils.getChildrenContentAsBigDecimalCollection(params, "NUARQUIVO");
			Element avisos = new Element("avisos");
			String ultimoAviso = "";
			BigDecimal codParc = null;
			// codParceiro is optional. Any failure while reading it leaves codParc null instead of
			// aborting the call.
			try {
				codParc = XMLUtils.getContentChildAsBigDecimal(params, "codParceiro");
			} catch (Exception ignored) {} 
			for (final BigDecimal nuArquivo : arquivos) {
				// With reprocessar set, the method reprocesses the first listed file and returns
				// at once, without adding anything to the response.
				if (reprocessar) {
					reprocessar(nuArquivo, dwfEntityFacade);
					return;
				}

				// Message buffer for the current file. It is final so the MD-e transaction block
				// below can append to it.
				final StringBuffer msgBuf = new StringBuffer();
				Element aviso = new Element("aviso");

				DynamicVO xmlNotasImportacaoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ImportacaoXMLNotas", nuArquivo);
				String tipoNFe = xmlNotasImportacaoVO.asString("TIPONFE");
				boolean ehNFeEmissaoPropria = ehNFeEmissaoPropria(tipoNFe);
				
				// A record passes this check when its TIPONFE is null, "N", "D", or one of the
				// own-emission letters V, E, L, C or J. Any other value raises an error that stops
				// the whole call.
				if ((tipoNFe != null && !NFE.equals(tipoNFe)) && !CTE_DOC_ANTERIOR.equals(tipoNFe) && !ehNFeEmissaoPropria) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E00233", new Exception("Tipo de NF-e não preparado para processamento no portal de importação de XML."));
				}
				
				String strTipImpCTe = xmlNotasImportacaoVO.asString("TIPIMPCTE");
				final String tipoDocumento = xmlNotasImportacaoVO.asString("TIPO");
				String tipoServicoCTe = null;
				BigDecimal codEmp = BigDecimal.ZERO;
				TipoImportacaoCTe tipoImportacaoCTe = getTipoImportacaoCTe(strTipImpCTe);

				// Importing as "previous document" requires the importarCTeDocAnterior option. The
				// company and service type then come from paramsTipImpCTe. For other import types
				// codEmp stays zero and tipoServicoCTe stays null.
				if (tipoImportacaoCTe.equals(TipoImportacaoCTe.DOCUMENTOANTERIOR)) {
					boolean importaCTeDocAnterior = XMLUtils.getContentChildAsBoolean(paramsCte, "importarCTeDocAnterior");
					if (tipoImportacaoCTe.equals(TipoImportacaoCTe.DOCUMENTOANTERIOR)) {
						if (importaCTeDocAnterior == false) {
							throw SKError.registry(TSLevel.ERROR, "CORE_E00234", new Exception("Configurações para importar CT-e como Documento Anterior não informada. Acesse Outras Opções > Preferências para Importar CT-e > CT-e como Documento Anterior"));
						}
						codEmp = XMLUtils.getContentChildAsBigDecimal(paramsTipImportacaoCTe, "codEmp");
						tipoServicoCTe = XMLUtils.getContentChildAsString(paramsTipImportacaoCTe, "tipServico");
					}
				}
				// A CT-e record (TIPO "C") must have an import type set. For example, TIPIMPCTE
				// null maps to INDEFINIDO and stops the call with the file number in the message.
				if (CONTAINING.equals(tipoDocumento) && TipoImportacaoCTe.INDEFINIDO.equals(tipoImportacaoCTe)) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E00235", new Exception("Informe o 'Tipo de Importação de CTe' para o arquivo: " + nuArquivo.toString() + "."));
				}
				
				// SITUACAOMDE "3" blocks processing, as the error message explains.
				if ("3".equals(xmlNotasImportacaoVO.asString("SITUACAOMDE"))) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E00236", new Exception("Não é possível processar esta importação, pois foi indicado através do MD-e que esta operação não foi realizada."));
				}

				if (xmlNotasImportacaoVO.asClob("XML") == null) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E00237", new Exception("Não é possível processar esta importação, pois ela não possui XML."));
				}
				// Runs before the XML is parsed, so a record that is not in authorised use fails
				// without any parsing work.
				validaUsoAutorizado(xmlNotasImportacaoVO);

				// The stored CLOB is parsed through XMLUtils here. validarImportacao and
				// importarNota use the hardened SAX builder instead.
				Document nfeDoc = XMLUtils.buildDocumentFromString(new String(xmlNotasImportacaoVO.asClob("XML")));
				Element infElement = nfeDoc.getRootElement();

				boolean importadoMDe = xmlNotasImportacaoVO.asBoolean("IMPORTADOMDE");
				final FinalWrapper<Boolean> erroAoSalvarArquivoMDe = new FinalWrapper<Boolean>(false);

				// For a record downloaded through MD-e, the stored XML is serialised and re-saved
				// through saveArquivo in its own transaction, passing nuArquivo so the helper
				// works on the existing record. Any text in the returned element counts as a
				// failure for this file and goes into the file's message.
				if (importadoMDe) {
					final byte[] b = XMLUtils.getXMLString(infElement, "UTF8").getBytes();
					final BigDecimal nuArquivoFinal = nuArquivo;
					hnd.execWithTX(new JapeSession.TXBlock() {
						public void doWithTx() throws Exception {
							JdbcWrapper jdbc = null;
							try {
								jdbc = dwfEntityFacade.getJdbcWrapper();
								jdbc.openSession();

								// Marks params with importadoMDe before passing it to saveArquivo
								// as the source element. The attribute stays on params for later
								// files in the loop.
								params.setAttribute("importadoMDe", String.valueOf(importadoMDe));
								Element avisoArquivo = saveArquivo(b, "Arquivo baixado pelo MD-e", null, dwfEntityFacade, nuArquivoFinal, params, paramsNFe);
								if ((avisoArquivo != null) && (StringUtils.getEmptyAsNull(XMLUtils.getContentAsString(avisoArquivo)) != null)) {
									msgBuf.append(XMLUtils.getContentAsString(avisoArquivo));
									erroAoSalvarArquivoMDe.setWrapperReference(true);
								}
							} finally {
								JdbcWrapper.closeSession(jdbc);
							}
						}
					});
					// Re-reads the record because saveArquivo may have changed it in the separate
					// transaction. Without this, the steps below would work with stale values.
					xmlNotasImportacaoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ImportacaoXMLNotas", nuArquivo);
				}

				// Processing goes ahead when the file was not downloaded by MD-e, or when its MD-e
				// re-save produced no message.
				if ((!importadoMDe) || (!erroAoSalvarArquivoMDe.getWrapperReference())) 
					if (TipoImportacaoCTe.CANCELAMENTO.equals(tipoImportacaoCTe)) {
						ImportacaoXMLCancelamentoCTeHelper importacaoXMLCancelamentoCTeHelper = new ImportacaoXMLCancelamentoCTeHelper(null, dwfEntityFacade);
						// Processes the cancellation by the record's own NUARQUIVO and the current
						// user. A true result only changes the wording of this file's message.
						boolean possuiDivergencia = importacaoXMLCancelamentoCTeHelper.processar(AuthenticationInfo.getCurrent().getUserID(), xmlNotasImportacaoVO.asBigDecimal("NUARQUIVO"));
						if (possuiDivergencia) {
							if (msgBuf.length() > 0) msgBuf.append("\r\n");
							msgBuf.append(String.format("Divergências na importação. Arquivo: %s - %s", xmlNotasImportacaoVO.asBigDecimal("NUARQUIVO"), xmlNotasImportacaoVO.asString("NOMEARQUIVO")));
						} else {
							msgBuf.append(String.format("Processamento do cancelamento do CT-e do arquivo: %s - %s concluído com sucesso!", xmlNotasImportacaoVO.asBigDecimal("NUARQUIVO"), xmlNotasImportacaoVO.asString("NOMEARQUIVO")));
						}
					} else {
						XmlNotaCompra xmlNota = null;
						boolean ehNFe = NFE.equals(xmlNotasImportacaoVO.asString("TIPO"));
						
						// When an MD-e record has no note yet but a purchase note with the same
						// access key exists, the record is linked to that note. The method then
						// returns with just this warning, so files later in the list are not
						// processed in this call.
						DynamicVO notaVinculadaVO = vinculaNotaExistenteMDE(xmlNotasImportacaoVO, hnd, dwfEntityFacade);
						if (notaVinculadaVO != null) {
							// A note with STATUSNOTA "L" gets the wording for a confirmed note.
							// Any other status gets a message telling the user to delete the note
							// before importing again.
							if ("L".equals(notaVinculadaVO.asString("STATUSNOTA"))) {
								XMLUtils.addCDATAContentElement(aviso, "AVISO",
										"Para a chave NF-e " + notaVinculadaVO.asString("CHAVENFE") + " já existe uma nota com número único " + notaVinculadaVO.asLong("NUNOTA") + " confirmada.\n\nPor isso o XML processado foi vinculado a esta nota, e seu status foi alterado para \"Importado\".");
							} else {
								XMLUtils.addCDATAContentElement(aviso, "AVISO",
										"Para a chave NF-e " + notaVinculadaVO.asString("CHAVENFE") + " já existe uma nota com número único " + notaVinculadaVO.asLong("NUNOTA") + ".\n\nO XML processado foi vinculado à esta nota, e seu status foi alterado para \"Importado\".\n\nCaso deseje processar o XML pelo portal de importação, é preciso excluir a nota da central de compras e importá-la novamente.");
							}
							ctx.getBodyElement().addContent(aviso);
							return;
						}
						
						// Unlike the upload path, the helper here gets the record's existing
						// NUNOTA, access key, seller and operation type.
						ImportacaoXmlNotaCompraHelper importacaoHelper = new ImportacaoXmlNotaCompraHelper(null, nuArquivo, xmlNotasImportacaoVO.asBigDecimal("NUNOTA"), xmlNotasImportacaoVO.asString("CHAVEACESSO"), dwfEntityFacade, xmlNotasImportacaoVO.asBigDecimal("CODVEND"), xmlNotasImportacaoVO.asDymamicVO("TipoOperacao"));
						importacaoHelper.setImportacaoXmlNotaVO(xmlNotasImportacaoVO);
						
						// An NF-e uses the own-emission model for the TIPONFE letters V, E, L, C
						// and J, and the purchase model otherwise. A CT-e is modelled as previous
						// document, own emission, or third-party purchase.
						if (ehNFe) {
							if (ehNFeEmissaoPropria) {
								xmlNota = new NfeXmlNotaEmissaoPropria(infElement, paramsNFeEmissaoPropria, tipoNFe);
							} else {
								xmlNota = new NfeXmlNotaCompra(infElement);
							}
						} else {
							if (TipoImportacaoCTe.DOCUMENTOANTERIOR.equals(tipoImportacaoCTe)) {
								xmlNota = new CteXmlDocumentoAnterior(infElement, paramsCte);
								importacaoHelper.setCodEmp(codEmp);
								importacaoHelper.setStrTipoServicoCTe(tipoServicoCTe);
							} else if (TipoImportacaoCTe.EMISSAOPROPRIA.equals(tipoImportacaoCTe)) {
								// paramsCte is required only for own-emission and third-party CT-e
								// here. The previous-document branch reads it without this check.
								if (paramsCte == null) {
									throw SKError.registry(TSLevel.ERROR, "CORE_E00238", new Exception("Não foram encontradas configurações para importação do CT-e. Acesse 'Outras Opções' e preencha esssas informações."));
								}
								xmlNota = new CteXmlEmissaoPropria(infElement, paramsCte);
								// An own-emission CT-e that is a substitution CT-e is rejected
								// once its model has been built.
								if (xmlNota.getDiversos().isCteSubstituicao()) {
									throw SKError.registry(TSLevel.ERROR, "CORE_E00239", new Exception("Sistema não esta preparado para importar CTe de Substituição como Emissão Própria"));
								}
							} else {
								if (paramsCte == null) {
									throw SKError.registry(TSLevel.ERROR, "CORE_E00238", new Exception("Não foram encontradas configurações para importação do CT-e. Acesse 'Outras Opções' e preencha esssas informações."));
								}
								// paramsCte is the same element for every file in the loop.
								// Removing dtVencDigitado first stops one file's due date from
								// being carried over to the next; the due date is added back only
								// when this record has DTVENC.
								if (XMLUtils.getChild(paramsCte, "dtVencDigitado") != null) {
									paramsCte.removeChild("dtVencDigitado");
								}
								if (!StringUtils.isEmpty(xmlNotasImportacaoVO.asTimestamp("DTVENC"))) {
									XMLUtils.addContentElement(paramsCte, "dtVencDigitado", xmlNotasImportacaoVO.asTimestamp("DTVENC"));
								}
								xmlNota = new CteXmlNotaCompra(infElement, paramsCte);
							}
						}
						importacaoHelper.setXmlNotaCompra(xmlNota);
						importacaoHelper.setExigeLiberacaoImposto(exigeLiberacaoImposto);
						importacaoHelper.setExigeConverterOrig(exigeConverterOrig);
						// Defaults when the options are absent: "NN" for product-registration
						// release, "V" for the rateio criterion, and zero tolerance for the
						// freight order.
						importacaoHelper.setTipoLiberacaoCadProduto(tipoLiberacaoCadProduto == null ? "NN" : tipoLiberacaoCadProduto);
						importacaoHelper.setExigeVinculoNota(exigeVinculoNota);
						importacaoHelper.setExigePedFrete(exigePedFrete);
						importacaoHelper.setVinculaNotaNaoEletronica(vinculaNotaNaoEletronica);
						importacaoHelper.setExigeCteComplementado(exigeCteComplementado);
						importacaoHelper.setTipoCriterioRateio(tipoCriterioRateio == null ? "V" : tipoCriterioRateio);
						importacaoHelper.setToleranciaPedFreteCTe(toleranciaPedFreteCTe == null ? BigDecimal.ZERO : toleranciaPedFreteCTe);
						importacaoHelper.setImportarTransportadora(importarTransportadora);
						importacaoHelper.setAtualizarCodAnvisa(atualizarCodAnvisa);
						importacaoHelper.setAtualizarInfoCombustivel(atualizarInfoCombustivel);
						importacaoHelper.setUsarTributacaoSistema(usarTributacaoSistema);
						importacaoHelper.setConverterCSTParaCSTAnt(converterCSTParaCSTAnt);
						importacaoHelper.setDesconsiderarValidacaoParaGarantidoIntegral(desconsiderarValidacao);
						importacaoHelper.setNuNotaModeloProdutorRural(nuNotaModeloProdutorRural);
						importacaoHelper.setConfiguracaoModeloCFOP(paramsConfiguracaoModeloCFOP);
						importacaoHelper.setUsarComoDtFaturamento(usarComoDtFaturamento);
						importacaoHelper.setPermiteAlteracaoNotaNaCentral(permiteAlteracaoNotaNaCentral);
						importacaoHelper.setPriorizaDescricaoVinculacaoProdutos(priorizaDescricaoVinculacaoProdutos);
						importacaoHelper.setDtPrevEntr(dtPrevEntr);
						importacaoHelper.setParamVariacaoMaxQtd(paramVariacaoMaxQtd);
						importacaoHelper.setConfigCentroDoResultado(paramCentroDoResultado);
						importacaoHelper.setConfigNatureza(paramNatureza);
						importacaoHelper.setConfigProjeto(paramProjeto);
						importacaoHelper.setConfigComprador(paramComprador);
						importacaoHelper.setConfigTipoDeNegociacao(paramTipoDeNegociacao);
						importacaoHelper.setParamValidacaoDoFinanceiro(paramValidacaoDoFinanceiro);
						importacaoHelper.setParamCopiaDeRateio(paramCopiaDeRateio);
						importacaoHelper.setCodParcPedidos(codParc);
	
						// validarXML returns true when divergences were found. The null
						// validations element means no validation list from the request is passed
						// here, unlike in validarImportacao.
						boolean possuiDivergencia = importacaoHelper.validarXML(null, tipoImportacaoCTe);
						if (possuiDivergencia) {
							if (msgBuf.length() > 0) msgBuf.append("\r\n");
							msgBuf.append(String.format("Divergências na importação. Arquivo: %s - %s", xmlNotasImportacaoVO.asBigDecimal("NUARQUIVO"), xmlNotasImportacaoVO.asString("NOMEARQUIVO")));
						} else {
							// Messages from earlier steps for the same file, such as MD-e text,
							// are kept and separated from the result line by a line break.
							if (msgBuf.length() > 0) msgBuf.append("\r\n");
							if(ehNFe) {
								msgBuf.append(String.format("Arquivo NF-e: %s - %s importado com sucesso!", xmlNotasImportacaoVO.asBigDecimal("NUARQUIVO"), xmlNotasImportacaoVO.asString("NOMEARQUIVO")));
							} else {
								msgBuf.append(String.format("Arquivo CT-e:\n %s - %s \nde número único: %s \ninserido com sucesso!", xmlNotasImportacaoVO.asBigDecimal("NUARQUIVO"), xmlNotasImportacaoVO.asString("NOMEARQUIVO"), importacaoHelper.getNroUnicoImportado()));
							}
							
							// For NF-e version 4, lot-tracking notes depend on which items were
							// imported with or without lot data. For other versions the
							// medicine-lot checks are used, and only the first one that applies is
							// reported.
							if(importacaoHelper.ehNFeVersao4()) {
								if(importacaoHelper.temInfRastroEstoqueNaoImportadas()) {
									msgBuf.append("\n\nXML contém itens com rastreamento de lote e os produtos equivalentes não possuem rastreamento de lote configurado. Estes produtos foram importados sem os dados dos lotes, datas de validade e de fabricação.");
								} 
								if(importacaoHelper.temInfRastroEstoqueImportadas()) {
									msgBuf.append("\n\nXML contém itens com rastreamento de lote e os mesmos foram importados e podem ser visualizados na central de notas.");
								}
							} else if (importacaoHelper.isProdSemLoteMedicamento()) {
								msgBuf.append("\n\nXML contém item(ns) com lote(s) de medicamento(s) e o(s) produto(s) cadastrado(s) não é(são) controlado(s) por lote. Este(s) produto(s) serão importados sem os dados do(s) lote(s)");
							} else if (importacaoHelper.hasLoteMedicamentoImportado()) {
								msgBuf.append("\n\nXML contém item(ns) com lote(s) de medicamento(s) e o(s) mesmo(s) foi(ram) importado(s) e pode(m) ser vizualizado(s) na Central de Notas.");
							}
						}
						
						// Added whether or not divergences were found, whenever the helper
						// replaced the original negotiation type.
						if(importacaoHelper.isTipoNegociacaoAlterado()) {
							msgBuf.append("\n\nTipo de negociação alterado. Isso ocorreu por que o Tipo de Negociação original esta inativado ou com vencimento fixo.");
						}
					}
				// With multiplosAvisos, each file's message becomes its own aviso element and also
				// the latest value of ultimoAviso. Without it, messages are concatenated into one
				// string with no separator between files.
				if (StringUtils.isNotEmpty(msgBuf.toString())) {
					if (multiplosAvisos) {
						ultimoAviso = msgBuf.toString();
						XMLUtils.addCDATAContentElement(avisos, "aviso", ultimoAviso);
					} else {
						ultimoAviso += msgBuf.toString();
					}
				}
			}

			if (StringUtils.isNotEmpty(ultimoAviso)) {
				// With multiplosAvisos and more than one file, the avisos list is returned. With
				// exactly one file, or without multiplosAvisos, a single aviso/AVISO with the text
				// is returned. No message adds nothing to the response.
				if (multiplosAvisos && arquivos.size() != 1) {
					ctx.getBodyElement().addContent(avisos);
					return;
				} else {
					Element aviso = new Element("aviso");
					XMLUtils.addCDATAContentElement(aviso, "AVISO", ultimoAviso);
					ctx.getBodyElement().addContent(aviso);
				}
			}

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * True only for the TIPONFE letters V, E, L, C and J. A null or any other value gives false.
	 */
	private boolean ehNFeEmissaoPropria(String tipoNFe) {
		boolean ehNFeEmissaoPropria = "V".equals(tipoNFe) || "E".equals(tipoNFe) || "L".equals(tipoNFe) || "C".equals(tipoNFe) || "J".equals(tipoNFe) ? true : false;
		return ehNFeEmissaoPropria;
	}

	/**
	 * Validates and processes a single import record given by the nuArquivo attribute. It follows
	 * the same steps as one pass of processarArquivo, with these differences: the request's
	 * validacoes element is passed to validarXML, paramsCte is required for every CT-e, a CT-e OS
	 * is recognised by its model, and every outcome is returned as one aviso.
	 */
	public void validarImportacao(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			Element paramsCte = XMLUtils.getChild(params, "paramsCte");
			Element paramsLibDivergencia = XMLUtils.getChild(params, "paramsLibDivergencia");
			Element paramsTipImportacaoCTe = XMLUtils.getChild(params, "paramsTipImpCTe");
			Element paramsNFe = XMLUtils.getChild(params, "paramsNFe");
			Element paramsNFeEmissaoPropria = XMLUtils.getChild(params, "paramsNFeEmissaoPropria");
			Element paramsConfiguracaoModeloCFOP = XMLUtils.getChild(params, "paramsModeloPorCFOPs");
			TipoImportacaoCTe tipoImportacaoCTe = TipoImportacaoCTe.INDEFINIDO;
			BigDecimal codEmpTipImpCTe = null;
			String tipServicoImpCTe = null;
			BigDecimal nuArquivo = XMLUtils.getAttributeAsBigDecimal(params, "nuArquivo");

			boolean reprocessar = XMLUtils.getAttributeAsBoolean(params, "reprocessar");

			// Reprocessing replaces validation completely; the method returns right after undoing
			// the earlier processing.
			if (reprocessar) {
				reprocessar(nuArquivo, dwfEntityFacade);
				return;
			}

			DynamicVO xmlNotasImportacaoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ImportacaoXMLNotas", nuArquivo);
			String strTipImpCTe = xmlNotasImportacaoVO.asString("TIPIMPCTE");
			String tipoDocumento = xmlNotasImportacaoVO.asString("TIPO");
			xmlNotasImportacaoVO.asString("TIPONFE");

			// Read up front for every record, but it only matters when the import type turns out
			// to be DOCUMENTOANTERIOR.
			final boolean importaCTeDocAnterior = XMLUtils.getContentChildAsBoolean(paramsCte, "importarCTeDocAnterior");

			tipoImportacaoCTe = getTipoImportacaoCTe(strTipImpCTe);

			Element aviso = new Element("aviso");
			StringBuilder msg = new StringBuilder();

			if (xmlNotasImportacaoVO.asClob("XML") == null) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E00240", new Exception("Não é possível processar esta importação, pois ela não possui XML."));
			}

			validaUsoAutorizado(xmlNotasImportacaoVO);
			
			// For a cancellation, a success message is built only when there are no divergences.
			// With divergences the method ends without adding any aviso.
			if (TipoImportacaoCTe.CANCELAMENTO.equals(tipoImportacaoCTe)) {
				ImportacaoXMLCancelamentoCTeHelper importacaoXMLCancelamentoCTeHelper = new ImportacaoXMLCancelamentoCTeHelper(null, dwfEntityFacade);
				boolean possuiDivergencias = importacaoXMLCancelamentoCTeHelper.processar(AuthenticationInfo.getCurrent().getUserID(), xmlNotasImportacaoVO.asBigDecimal("NUARQUIVO"));
				if (possuiDivergencias == false) {
					msg.append(String.format("Processamento do cancelamento do CT-e do arquivo: %s - %s concluído com sucesso!", xmlNotasImportacaoVO.asBigDecimal("NUARQUIVO"), xmlNotasImportacaoVO.asString("NOMEARQUIVO")));
				}
			} else {
				if (tipoImportacaoCTe.equals(TipoImportacaoCTe.DOCUMENTOANTERIOR)) {
					if (importaCTeDocAnterior == false) { throw SKError.registry(TSLevel.ERROR, "CORE_E00241", new Exception("Configurações para importar CT-e como Documento Anterior não informada. Acesse Outras Opções > Preferências para Importar CT-e > CT-e como Documento Anterior")); }
					codEmpTipImpCTe = XMLUtils.getContentChildAsBigDecimal(paramsTipImportacaoCTe, "codEmp");
					tipServicoImpCTe = XMLUtils.getContentChildAsString(paramsTipImportacaoCTe, "tipServico");
				}
				if (CONTAINING.equals(tipoDocumento) && TipoImportacaoCTe.INDEFINIDO.equals(tipoImportacaoCTe)) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E00242", new Exception("Informe o 'Tipo de Importação de CTe'"));
				}
				boolean exigeLiberacaoImposto = "S".equals(XMLUtils.getContentChildAsString(paramsLibDivergencia, "exigeLiberacaoImposto"));
				boolean exigeConverterOrig = "S".equals(XMLUtils.getContentChildAsString(paramsLibDivergencia, "exigeConverterOrig"));
				String tipoLiberacaoCadProduto = XMLUtils.getContentChildAsString(paramsLibDivergencia, "tipoLiberacaoCadProduto");
				final boolean exigeVinculoNota = XMLUtils.getContentChildAsBoolean(paramsCte, "exigeVinculoNota");
				final boolean exigePedFrete = XMLUtils.getContentChildAsBoolean(paramsCte, "exigePedFrete");
				final boolean vinculaNotaNaoEletronica = XMLUtils.getContentChildAsBoolean(paramsCte, "vinculaNotaNaoEletronica");
				boolean exigeCteComplementado = XMLUtils.getContentChildAsBoolean(paramsCte, "exigeCteComplementado");
				String tipoCriterioRateio = XMLUtils.getContentChildAsString(paramsCte, "criterioRateio");
				BigDecimal toleranciaPedFreteCTe = XMLUtils.getContentChildAsBigDecimal(paramsCte, "tolerancia");
				String importarTransportadora = XMLUtils.getContentChildAsString(paramsNFe, "importarTransportadora");
				boolean atualizarCodAnvisa = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "atualizarCodAnvisa"));
				boolean atualizarInfoCombustivel = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "atualizarInfoCombustivel"));
				boolean usarTributacaoSistema = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "usarTributacaoSistema"));
				boolean converterCSTParaCSTAnt = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "converterCSTParaCSTAnt"));  
				boolean desconsiderarValidacao = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "desconsiderarValidacao"));
				BigDecimal nuNotaModeloProdutorRural = XMLUtils.getContentChildAsBigDecimal(paramsNFe, "nuNotaModeloProdutorRural");
				String usarComoDtFaturamento = XMLUtils.getContentChildAsString(paramsNFe, "usarComoDtFaturamento");
				String dtPrevEntr = XMLUtils.getContentChildAsString(paramsNFe, "dtPrevEntr");
				BigDecimal paramVariacaoMaxQtd = BigDecimalUtil.isEmpty(XMLUtils.getContentChildAsBigDecimal(paramsNFe, "variacaoMaxQtd")) ? BigDecimal.ZERO : XMLUtils.getContentChildAsBigDecimal(paramsNFe, "variacaoMaxQtd");
				String paramCentroDoResultado = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "centroDoResultado")) ? PrioridadeConfiguracaoDocumento.MODELO.getValue() : XMLUtils.getContentChildAsString(paramsNFe, "centroDoResultado");
				String paramNatureza = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "natureza")) ? PrioridadeConfiguracaoDocumento.MODELO.getValue() : XMLUtils.getContentChildAsString(paramsNFe, "natureza");
				String paramProjeto = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "projeto")) ? PrioridadeConfiguracaoDocumento.MODELO.getValue() : XMLUtils.getContentChildAsString(paramsNFe, "projeto");
				String paramComprador = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "comprador")) ? PrioridadeConfiguracaoDocumento.PEDIDO_XML_PEDIDO_LIGADO_MANUAL.getValue() : XMLUtils.getContentChildAsString(paramsNFe, "comprador");
				String paramTipoDeNegociacao = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "tipoDeNegociacao")) ? PrioridadeConfiguracaoDocumento.PEDIDO_XML_PEDIDO_LIGADO_MANUAL_MODELO.getValue() : XMLUtils.getContentChildAsString(paramsNFe, "tipoDeNegociacao");
				String paramValidacaoDoFinanceiro = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "validacaoDoFinanceiro")) ? "N" : XMLUtils.getContentChildAsString(paramsNFe, "validacaoDoFinanceiro");
				String paramCopiaDeRateio = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "copiaDeRateio")) ? "N" : XMLUtils.getContentChildAsString(paramsNFe, "copiaDeRateio");
				boolean permiteAlteracaoNotaNaCentral = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "permiteAlteracaoNotaNaCentral")) ? true : "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "permiteAlteracaoNotaNaCentral"));
				boolean priorizaDescricaoVinculacaoProdutos = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "priorizaDescricaoVinculacaoProdutos"));
				// Optional validations element from the request, passed through to validarXML.
				Element validacoesElement = params.getChild("validacoes");
				SAXBuilder sax = newSAXBuilder();
				// Parses the stored CLOB directly as characters with the hardened SAX builder.
				Document nfeDoc = sax.build(new CharArrayReader(xmlNotasImportacaoVO.asClob("XML")));
				Element infElement = nfeDoc.getRootElement();
				XmlNotaCompra xmlNota = null;
				// The MD-e link check runs before any model is built. A linked note ends the call
				// with the link warning only.
				DynamicVO notaVinculadaVO = vinculaNotaExistenteMDE(xmlNotasImportacaoVO, hnd, dwfEntityFacade);
				BigDecimal codParc = null;
				try {
					// codParceiro is optional here too; any read failure leaves it null.
					codParc = XMLUtils.getContentChildAsBigDecimal(params, "codParceiro");
				} catch (Exception ignored) {} 
				if (notaVinculadaVO != null) {
					if ("L".equals(notaVinculadaVO.asString("STATUSNOTA"))) {
						XMLUtils.addCDATAContentElement(aviso, "AVISO", "Para a chave NF-e " + notaVinculadaVO.asString("CHAVENFE") + " já existe uma nota com número único " + notaVinculadaVO.asLong("NUNOTA") + " confirmada.\n\nPor isso o XML processado foi vinculado a esta nota, e seu status foi alterado para \"Importado\".");
					} else {
						XMLUtils.addCDATAContentElement(aviso, "AVISO", "Para a chave NF-e " + notaVinculadaVO.asString("CHAVENFE") + " já existe uma nota com número único " + notaVinculadaVO.asLong("NUNOTA") + ".\n\nO XML processado foi vinculado à esta nota, e seu status foi alterado para \"Importado\".\n\nCaso deseje processar o XML pelo portal de importação, é preciso excluir a nota da central de compras e importá-la novamente.");
					}
					ctx.getBodyElement().addContent(aviso);
					return;
				}
				
				boolean ehNFe = NFE.equals(xmlNotasImportacaoVO.asString("TIPO"));
				boolean ehNFeEmissaoPropria = ehNFeEmissaoPropria(xmlNotasImportacaoVO.asString("TIPONFE"));
				ImportacaoXmlNotaCompraHelper importacaoHelper = new ImportacaoXmlNotaCompraHelper(null, nuArquivo, xmlNotasImportacaoVO.asBigDecimal("NUNOTA"), xmlNotasImportacaoVO.asString("CHAVEACESSO"), dwfEntityFacade, xmlNotasImportacaoVO.asBigDecimal("CODVEND"), xmlNotasImportacaoVO.asDymamicVO("TipoOperacao"));
				importacaoHelper.setImportacaoXmlNotaVO(xmlNotasImportacaoVO);
				
				if (ehNFe) {
					if (ehNFeEmissaoPropria) {
						xmlNota = new NfeXmlNotaEmissaoPropria(infElement, paramsNFeEmissaoPropria, xmlNotasImportacaoVO.asString("TIPONFE"));
					} else {
						xmlNota = new NfeXmlNotaCompra(infElement);
					}
				} else {
					// Every CT-e path in this method needs paramsCte, including previous-document
					// imports.
					if (paramsCte == null) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E00243", new Exception("Não foram encontradas configurações para importação do CT-e. Acesse 'Outras Opções' e preencha esssas informações."));
					}
					if (TipoImportacaoCTe.DOCUMENTOANTERIOR.equals(tipoImportacaoCTe)) {
						xmlNota = new CteXmlDocumentoAnterior(infElement, paramsCte);
						importacaoHelper.setCodEmp(codEmpTipImpCTe);
						importacaoHelper.setStrTipoServicoCTe(tipServicoImpCTe);
					} else if (TipoImportacaoCTe.EMISSAOPROPRIA.equals(tipoImportacaoCTe)) {
						xmlNota = new CteXmlEmissaoPropria(infElement, paramsCte);
						if (xmlNota.getDiversos().isCteSubstituicao()) {
							throw SKError.registry(TSLevel.ERROR, "CORE_E00244", new Exception("Sistema não esta preparado para importar CTe de Substituição como Emissão Própria"));
						}
					} else {
						// The record's DTVENC, when present, is added to the request's paramsCte
						// as dtVencDigitado for the third-party CT-e model.
						if (!StringUtils.isEmpty(xmlNotasImportacaoVO.asTimestamp("DTVENC"))) {
							XMLUtils.addContentElement(paramsCte, "dtVencDigitado", xmlNotasImportacaoVO.asTimestamp("DTVENC"));
						}
						// The document model read from .//ide/mod decides between the CT-e OS
						// model and the regular CT-e purchase model.
						if (CTeUtils.ehCTeOS(SimpleXPath.getNodeText(infElement, ".//ide/mod"))) {
							xmlNota = new CteOSXmlNotaCompra(infElement, paramsCte);
						} else {
							xmlNota = new CteXmlNotaCompra(infElement, paramsCte);
						}
					}
				}
				importacaoHelper.setXmlNotaCompra(xmlNota);
				importacaoHelper.setExigeLiberacaoImposto(exigeLiberacaoImposto);
				importacaoHelper.setExigeConverterOrig(exigeConverterOrig);
				importacaoHelper.setTipoLiberacaoCadProduto(tipoLiberacaoCadProduto == null ? "NN" : tipoLiberacaoCadProduto);
				importacaoHelper.setExigeVinculoNota(exigeVinculoNota);
				importacaoHelper.setExigePedFrete(exigePedFrete);
				importacaoHelper.setVinculaNotaNaoEletronica(vinculaNotaNaoEletronica);
				importacaoHelper.setExigeCteComplementado(exigeCteComplementado);
				importacaoHelper.setTipoCriterioRateio(tipoCriterioRateio == null ? "V" : tipoCriterioRateio);
				importacaoHelper.setToleranciaPedFreteCTe(toleranciaPedFreteCTe == null ? BigDecimal.ZERO : toleranciaPedFreteCTe);
				importacaoHelper.setImportarTransportadora(importarTransportadora);
				importacaoHelper.setAtualizarCodAnvisa(atualizarCodAnvisa);
				importacaoHelper.setAtualizarInfoCombustivel(atualizarInfoCombustivel);
				importacaoHelper.setUsarTributacaoSistema(usarTributacaoSistema);
				importacaoHelper.setConverterCSTParaCSTAnt(converterCSTParaCSTAnt);
				importacaoHelper.setDesconsiderarValidacaoParaGarantidoIntegral(desconsiderarValidacao);
				importacaoHelper.setNuNotaModeloProdutorRural(nuNotaModeloProdutorRural);
				importacaoHelper.setConfiguracaoModeloCFOP(paramsConfiguracaoModeloCFOP);
				importacaoHelper.setUsarComoDtFaturamento(usarComoDtFaturamento);
				importacaoHelper.setPermiteAlteracaoNotaNaCentral(permiteAlteracaoNotaNaCentral);
				importacaoHelper.setPriorizaDescricaoVinculacaoProdutos(priorizaDescricaoVinculacaoProdutos);
				importacaoHelper.setDtPrevEntr(dtPrevEntr);
				importacaoHelper.setParamVariacaoMaxQtd(paramVariacaoMaxQtd);
				importacaoHelper.setConfigCentroDoResultado(paramCentroDoResultado);
				importacaoHelper.setConfigNatureza(paramNatureza);
				importacaoHelper.setConfigProjeto(paramProjeto);
				importacaoHelper.setConfigComprador(paramComprador);
				importacaoHelper.setConfigTipoDeNegociacao(paramTipoDeNegociacao);
				importacaoHelper.setParamValidacaoDoFinanceiro(paramValidacaoDoFinanceiro);
				importacaoHelper.setParamCopiaDeRateio(paramCopiaDeRateio);
				importacaoHelper.setCodParcPedidos(codParc);
				
				boolean possuiDivergencias = importacaoHelper.validarXML(validacoesElement, tipoImportacaoCTe);
				
				// Success messages are built only when there are no divergences. Version-4 NF-e
				// can also report products that track lots but have no lot data in the XML.
				if (possuiDivergencias == false) {
					if(ehNFe) {
						msg.append(String.format("Arquivo NF-e: %s - %s importado com sucesso!", xmlNotasImportacaoVO.asBigDecimal("NUARQUIVO"), xmlNotasImportacaoVO.asString("NOMEARQUIVO")));						
					}else {
						msg.append(String.format("Arquivo CT-e:\n %s - %s\n de número único: %s \ninserido com sucesso!", xmlNotasImportacaoVO.asBigDecimal("NUARQUIVO"), xmlNotasImportacaoVO.asString("NOMEARQUIVO"), importacaoHelper.getNroUnicoImportado()));						
					}
					
					// Appended when the helper could not derive the CFOP for the CT-e financial
					// entry and used the TOP's CFOP. The message quotes the imported unique
					// number.
					if(!importacaoHelper.isCfopCalculado())
						msg.append("\n\nNão foi possível converter automaticamente o CFOP para o financeiro do CT-e. "
								+ "Foi utilizado o CFOP configurado na TOP. Caso necessário, informe manualmente o CFOP para o financeiro com número único " + importacaoHelper.getNroUnicoImportado() + ".");
					if(importacaoHelper.isTipoNegociacaoAlterado()) 
						msg.append("\n\nTipo de negociação alterado. Isso ocorreu por que o Tipo de Negociação original esta inativado ou com vencimento fixo.");

					if(importacaoHelper.ehNFeVersao4()) {
						if(importacaoHelper.temInfRastroEstoqueNaoImportadas()) {
							msg.append("\n\nXML contém itens com rastreamento de lote e os produtos equivalentes não possuem rastreamento de lote configurado. Estes produtos foram importados sem os dados dos lotes, datas de validade e de fabricação.");
						} 
						if(importacaoHelper.temInfRastroEstoqueImportadas()) {
							msg.append("\n\nXML contém itens com rastreamento de lote e os mesmos foram importados e podem ser visualizados na central de notas.");
						}
						if(importacaoHelper.altertaProdutoComRastroSemInfXml()) {
							msg.append("\n\nAlguns produtos possuem rastreamento de lote configurado e não foram encontradas informações do rastreamento no XML. "
									+ "Estes produtos foram importados sem os dados dos lotes, datas de validade e de fabricação. Os dados dos lotes "
									+ "e as datas de validade e de fabricação devem ser informados na central de notas.");
						}
					} else if (importacaoHelper.isProdSemLoteMedicamento()) {
						msg.append("\n\nXML contém itens com lotes de medicamentos e os produtos cadastrados não são controlados por lote. Estes produtos foram importados sem os dados dos lotes");
					} else if (importacaoHelper.hasLoteMedicamentoImportado()) {
						msg.append("\n\nXML contém item(ns) com lote(s) de medicamento(s) e o(s) mesmo(s) foi(ram) importado(s) e pode(m) ser vizualizado(s) na Central de Notas.");
					}
				}
				
				// When divergences exist, these two notes go straight into the aviso element as
				// AVISO children instead of into msg.
				if(possuiDivergencias && importacaoHelper.isProdSemLoteMedicamento()) {
					XMLUtils.addCDATAContentElement(aviso, "AVISO", "XML contém itens com lotes de medicamento e os produtos cadastrados não são controlados por lote. Estes produtos serão importados sem os dados dos lotes");
				}
				
				if(possuiDivergencias && importacaoHelper.isTipoNegociacaoAlterado()) {
					XMLUtils.addCDATAContentElement(aviso, "AVISO", "Tipo de negociação alterado. Isso ocorreu por que o Tipo de Negociação original esta inativado ou com vencimento fixo.");
				}
			}

			// The aviso is added to the response only when msg has text; msg is built mainly on
			// the success paths above.
			if (!msg.toString().isEmpty()) {
				XMLUtils.addCDATAContentElement(aviso, "AVISO", msg);
				ctx.getBodyElement().addContent(aviso);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Blocks processing unless the document is in authorised use. A non-empty SITUACAOCTE must be
	 * "A" and a non-empty SITUACAONFE must be "1". Null or empty values pass, so records without a
	 * stored situation are not blocked here.
	 */
	private void validaUsoAutorizado(DynamicVO xmlNotasImportacaoVO) throws Exception {
		String situacaoCTe = xmlNotasImportacaoVO.asString("SITUACAOCTE");
		
		if(StringUtils.isNotEmpty(situacaoCTe) && !"A".equals(situacaoCTe)) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E00245", new Exception("Somente CT-e com situação igual a \"Uso autorizado\" pode ser processado."));
		}
				
		String situacaoNFe = xmlNotasImportacaoVO.asString("SITUACAONFE");
		
		if(StringUtils.isNotEmpty(situacaoNFe) && !"1".equals(situacaoNFe)) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E00246", new Exception("Somente NF-e com situação igual a \"Uso autorizado\" pode ser processada."));
		}
	}

	/**
	 * Imports one stored record through ImportacaoXmlNotaCompraHelper.importarNota with the
	 * request's validations. An NF-e model is built only when TIPO is empty or "N"; otherwise the
	 * helper is given a null model. A success aviso is added only when the helper returns true.
	 */
	public void importarNota(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuArquivo = XMLUtils.getAttributeAsBigDecimal(params, "nuArquivo");

			DynamicVO xmlNotasImportacaoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ImportacaoXMLNotas", nuArquivo);

			SAXBuilder sax = newSAXBuilder();
			Document nfeDoc = sax.build(new CharArrayReader(xmlNotasImportacaoVO.asClob("XML")));
			Element validacoesElement = params.getChild("validacoes");
			Element infElement = nfeDoc.getRootElement();
			XmlNotaCompra xmlNota = null;
			if(StringUtils.isEmpty(xmlNotasImportacaoVO.asString("TIPO")) || NFE.equals(xmlNotasImportacaoVO.asString("TIPO"))) {
				xmlNota = new NfeXmlNotaCompra(infElement);
			}
			
			ImportacaoXmlNotaCompraHelper importacaoHelper = new ImportacaoXmlNotaCompraHelper(xmlNota, nuArquivo, xmlNotasImportacaoVO.asBigDecimal("NUNOTA"), xmlNotasImportacaoVO.asString("CHAVEACESSO"), dwfEntityFacade, xmlNotasImportacaoVO.asBigDecimal("CODVEND"), xmlNotasImportacaoVO.asDymamicVO("TipoOperacao"));

			if (importacaoHelper.importarNota(validacoesElement)) {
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

	/** Valida a assinatura digital do elemento infNFe do XML recebido. */
	@SuppressWarnings("unchecked")
	public static void verifySign(InputStream in, String nomeArquivo) throws Exception {
		// DOM-based XML signature factory, used to unmarshal the Signature element found in the
		// parsed document.
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");

		// Instantiate the document to be validated
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for the lookup of Signature in the XML Signature namespace
		// below.
		dbf.setNamespaceAware(true);
		// Rejeita DOCTYPE para impedir a resolução de entidades externas
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		// A document that contains a DOCTYPE fails to parse here, before any signature work.
		org.w3c.dom.Document doc = dbf.newDocumentBuilder().parse(in);

		NodeList elements = doc.getElementsByTagName("infNFe");
		// Only the first infNFe element is used. Its Id attribute is registered as an XML ID so
		// that the signature's reference URI (for example "#NFe123") resolves to it during
		// validation.
		org.w3c.dom.Element el = (org.w3c.dom.Element) elements.item(0);
		el.getAttribute("Id");
		el.setIdAttribute("Id", true);

		// The first element named Signature in the XML Signature namespace is the one validated. A
		// document without one stops with a registered error naming the file.
		NodeList nl = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		if (nl.getLength() == 0) { throw SKError.registry(TSLevel.ERROR, "CORE_E00247", new Exception("Elemento de assinatura do XML não encontrado no arquivo: " + nomeArquivo)); }

		// Create a DOMValidateContext and specify a KeySelector
		// and document context
		DOMValidateContext valContext = new DOMValidateContext(new X509KeySelector(), nl.item(0));

		// unmarshal the XMLSignature
		XMLSignature signature = fac.unmarshalXMLSignature(valContext);

		// Validate the XMLSignature
		boolean coreValidity = signature.validate(valContext);

		// validate returns false when the signature value or any reference digest does not match.
		// The call then ends with an error naming the file.
		if (!coreValidity) { throw SKError.registry(TSLevel.ERROR, "CORE_E00248", new Exception("Assinatura de XML inválida. arquivo: " + nomeArquivo)); }
	}

	// Seleciona a chave pública do certificado X509 contido na assinatura
	public static class X509KeySelector extends KeySelector {
		/**
		 * Walks the KeyInfo X509Data entries in order and returns the public key of the first X509
		 * certificate whose key algorithm matches the signature method. Other KeyInfo content and
		 * non-certificate X509 data are skipped.
		 */
		public KeySelectorResult select(KeyInfo keyInfo, KeySelector.Purpose purpose,
				AlgorithmMethod method, XMLCryptoContext context) throws KeySelectorException {
			Iterator ki = keyInfo.getContent().iterator();
			while (ki.hasNext()) {
				XMLStructure info = (XMLStructure) ki.next();
				if (!(info instanceof X509Data))
					continue;
				X509Data x509Data = (X509Data) info;
				Iterator xi = x509Data.getContent().iterator();
				while (xi.hasNext()) {
					Object o = xi.next();
					if (!(o instanceof X509Certificate))
						continue;
					X509Certificate x509 = (X509Certificate) o;
					try {
						x509.checkValidity();
					} catch (Exception e) {
					}
					final PublicKey key = ((X509Certificate) o).getPublicKey();
					// Make sure the algorithm is compatible
					if (algEquals(method.getAlgorithm(), key.getAlgorithm())) { return new KeySelectorResult() {
						public Key getKey() {
							return key;
						}
					}; }
				}
			}
			// Reached when no certificate in the KeyInfo has a compatible key; the
			// KeySelectorException is registered and thrown.
			throw SKError.registry(TSLevel.ERROR, "CORE_E00249", new KeySelectorException("No key found!"));
		}

		/**
		 * Only two pairs count as compatible: a DSA key with the DSA-SHA1 URI, and an RSA key with
		 * the RSA-SHA1 URI, compared case-insensitively. For example, an RSA key with an
		 * RSA-SHA256 signature method returns false, which leads to "No key found!".
		 */
		boolean algEquals(String algURI, String algName) {
			if ((algName.equalsIgnoreCase("DSA") && algURI.equalsIgnoreCase(SignatureMethod.DSA_SHA1)) || (algName.equalsIgnoreCase("RSA") && algURI.equalsIgnoreCase(SignatureMethod.RSA_SHA1))) { return true; }
			return false;
		}
	}

	/**
	 * Builds the DANFE PDF for one import record and stores it in the session under the name
	 * "danfe". The response carries the session key in sessionKey/sessionKeyRelatorioPdf. When the
	 * record is not found, the element is still returned, with a null key.
	 */
	public void visualizarDanfe(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		byte[] pdfRelatorio = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuArquivo = XMLUtils.getAttributeAsBigDecimal(params, "nuArquivo");
			DynamicVO xmlNotasImportacaoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ImportacaoXMLNotas", nuArquivo);

			String chave = null;
			if (xmlNotasImportacaoVO != null) {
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

	/**
	 * Registers MD-e manifestations through ServicosMDeHelper. With multiRegistros, each registro
	 * child is processed in turn and the helper's per-record result is copied into an entities
	 * list. Otherwise a single manifestation is registered from params, and its message is
	 * returned only when it is not empty.
	 */
	public void registrarManifestacao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			// Read into a Boolean and unboxed by the if below, so the attribute reader must return
			// a non-null value.
			Boolean multiRegistros = XMLUtils.getAttributeAsBoolean(paramsElem, "multiRegistros");
			int semJob = 0;
			String mensagem = "";

			ServicosMDeHelper helper = new ServicosMDeHelper(hnd, semJob, 1);
			helper.setCtx(ctx);

			Element aviso = new Element("mensagem");			
			if (multiRegistros) {		
				Element entities = new Element("entities");
				for (Element registro : SimpleXPath.selectNodes(paramsElem, "registro")) {
					helper.registrarManifestacao(registro, multiRegistros);
					if(!StringUtils.isEmpty(helper.getRetornoMultiManifestacoes())) {
						// The helper's result element is cloned and detached before being added,
						// so the element the helper keeps is never moved into this response.
						Element retorno = (Element) helper.getRetornoMultiManifestacoes().clone();
						retorno.detach();
						entities.addContent(retorno);
					}
				}				
				aviso.addContent(entities);
				ctx.getBodyElement().addContent(aviso);
			} else {
				mensagem = helper.registrarManifestacao(paramsElem);
				if (StringUtils.getEmptyAsNull(mensagem) != null) {
					// The message is wrapped in CDATA so its text goes into the response
					// unchanged.
					aviso.addContent(new CDATA(mensagem));
					ctx.getBodyElement().addContent(aviso);
				}
			}

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Downloads NF-e XML through MD-e for one company and access key, or for each registro child
	 * when the "tela" attribute is true. The helper's service message is returned per key.
	 */
	public void downloadNFeMDe(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			boolean isPortalImpXml = XMLUtils.getAttributeAsBoolean(paramsElem, "tela");
			int semJob = 0;
			String chaveNFe = null;
			BigDecimal codEmp = null;
			
			String nameElment = null;
			Element msgsDown = null;

			ServicosMDeHelper helper = new ServicosMDeHelper(hnd, semJob, 1);

			// In batch mode, every registro must carry chaveNFe and codEmp, and each one adds one
			// entity row built by buildEntityMsgDownload. In single mode the message goes into the
			// msg attribute of a downloadNFe element.
			if (isPortalImpXml) {
				msgsDown = new Element("entities");
				nameElment = "entity";
				for (Element registro : SimpleXPath.selectNodes(paramsElem, "registro")) {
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
	
	
	/**
	 * Builds one result row for a download: access key, company, the service message, and fixed
	 * RETORNOSEFAZ "Não" and ACAO "DOWNLOAD" values, all as child elements of the given name.
	 */
	private Element buildEntityMsgDownload(String chaveNFe, String codEmp, String nameElement,String msg) {
		Element msgDown = new Element(nameElement);
		msgDown.addContent(new Element("CHAVEACESSO").setText(chaveNFe));
		msgDown.addContent(new Element("CODEMP").setText(codEmp));
		msgDown.addContent(new Element("MSG").setText(msg));
		msgDown.addContent(new Element("RETORNOSEFAZ").setText("Não"));
		msgDown.addContent(new Element("ACAO").setText("DOWNLOAD"));
		
		return msgDown;
	}

	/**
	 * Vincula a nota com o XML de importação para o caso da nota ter sido inserida na central de compras POSTERIORMENTE a importação do
	 * XML pelo MD-e.
	 */
	private DynamicVO vinculaNotaExistenteMDE(final DynamicVO importacaoVO, final JapeSession.SessionHandle hnd, final EntityFacade dwfFacade) throws Exception {
		// Se existe um vínculo deste arquivo com alguma nota, não há por que
		// executar a busca na base de dados.
		if (importacaoVO.asBoolean("IMPORTADOMDE") && importacaoVO.asBigDecimal("NUNOTA") == null) {
			// FinalWrapper carries the note found inside the anonymous transaction block back to
			// this method.
			final FinalWrapper<DynamicVO> notaWrapper = new FinalWrapper<DynamicVO>();
			// Runs the link in the current transaction when there is one, and otherwise opens a
			// transaction just for it, so the record update is always written inside a
			// transaction.
			if (JapeSession.getCurrentSession().hasTransaction()) {
				notaWrapper.setWrapperReference(processaVinculoNotaMDE(importacaoVO, dwfFacade));
			} else {
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						notaWrapper.setWrapperReference(processaVinculoNotaMDE(importacaoVO, dwfFacade));
					}
				});
			}
			return notaWrapper.getWrapperReference();
		}
		return null;
	}

	/**
	 * Processa vinculo do xml com a nota.
	 */
	private DynamicVO processaVinculoNotaMDE(final DynamicVO importacaoVO, final EntityFacade dwfFacade) throws Exception {
		// Looks for a note with the same CHAVENFE and TIPMOV 'C'. If several match, the first one
		// the finder returns is used.
		Collection<?> notas = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", "this.CHAVENFE = ? AND this.TIPMOV = 'C'", new Object[] { importacaoVO.asString("CHAVEACESSO") }));
		if (!notas.isEmpty()) {
			DynamicVO notaVO = (DynamicVO) notas.iterator().next();

			// Alteramos o processto da importação para que não seja realizado uma nova
			// importação pelo arquivo posteriormente.
			PersistentLocalEntity importacaoEntity = dwfFacade.findEntityByPrimaryKey("ImportacaoXMLNotas", importacaoVO.asBigDecimal("NUARQUIVO"));
			// The caller's value object itself is changed and written back: NUNOTA points to the
			// found note, STATUS becomes 2, and the user and time of processing are recorded. The
			// caller's copy therefore reflects the link afterwards.
			importacaoVO.setProperty("NUNOTA", notaVO.asBigDecimal("NUNOTA"));
			importacaoVO.setProperty("STATUS", java.math.BigDecimal.valueOf(2));
			importacaoVO.setProperty("CODUSUPROC", AuthenticationInfo.getCurrent().getUserID());
			importacaoVO.setProperty("DHPROCESS", TimeUtils.getNow());
			importacaoEntity.setValueObject((EntityVO) importacaoVO);

			return notaVO;
		}
		return null;
	}

	/**
	 * Maps the stored TIPIMPCTE letter to the enum: "D" to DOCUMENTOANTERIOR, "E" to
	 * EMISSAOPROPRIA, "T" to TERCEIROS and "C" to CANCELAMENTO. Null or any other value gives
	 * INDEFINIDO, which the callers reject for CT-e records.
	 */
	public TipoImportacaoCTe getTipoImportacaoCTe(String tipo) {
		TipoImportacaoCTe tipoImportacaoCTe = TipoImportacaoCTe.INDEFINIDO;
		if (CTE_DOC_ANTERIOR.equals(tipo)) {
			tipoImportacaoCTe = TipoImportacaoCTe.DOCUMENTOANTERIOR;
		} else if (CTE_EMISSAO_PROPRIA.equals(tipo)) {
			tipoImportacaoCTe = TipoImportacaoCTe.EMISSAOPROPRIA;
		} else if (CTE_TERCEIROS.equals(tipo)) {
			tipoImportacaoCTe = TipoImportacaoCTe.TERCEIROS;
		} else if (CANCELAMENTO_CTE.equals(tipo)) {
			tipoImportacaoCTe = TipoImportacaoCTe.CANCELAMENTO;
		}
		return tipoImportacaoCTe;
	}

	public void ejbRemove() throws javax.ejb.EJBException, java.rmi.RemoteException {
	}

	public void ejbActivate() throws javax.ejb.EJBException, java.rmi.RemoteException {
	}

	public void ejbPassivate() throws javax.ejb.EJBException, java.rmi.RemoteException {
	}

	/**
	 * Stores the container context; importarArquivo depends on it to mark rollback.
	 */
	public void setSessionContext(javax.ejb.SessionContext ctx) throws javax.ejb.EJBException, java.rmi.RemoteException {
		context = ctx;
	}
	
	/**
	 * Writes the rejected entry's bytes under its own name in the batch folder and replaces any
	 * file already there with that name. The stream is flushed and closed in finally when it was
	 * opened.
	 */
	private void copiarXmlParaRepositorio(File folderTemp, String fileName, byte[] bytes) throws Exception {		
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(new File(folderTemp, fileName));
			fileOutputStream.write(bytes);
		} finally {
			if(fileOutputStream != null) {
				fileOutputStream.flush();
				fileOutputStream.close();
			}
		}
	}
	
	/**
	 * Appends one rejected entry's name and message to the batch log. At the first call per
	 * import, it also creates the log file "Log de Erros.error" in the folder and writes a header.
	 * Text stays buffered until importarArquivo flushes and closes the writer. A null message is
	 * written as "Erro: null".
	 */
	private void gerarArquivoErro(File folder, String fileName, String messageError) throws Exception{
		StringBuilder buff = new StringBuilder();
		
		if(writer == null) {			
			writer = new BufferedWriter(new FileWriter(createFile(folder, "Log de Erros", ".error")));			
			buff.append("=============================================\n");
			buff.append("Erros ao importar o aquivo zipado\n");
			buff.append("=============================================\n");
		}
		
		buff.append("\nNome Arquivo: " + fileName);
		buff.append("\nErro: " + messageError + "\n");		
		writer.write(buff.toString());
	}
	
	/**
	 * Returns a new empty file: an existing file with that name is deleted and recreated, so a log
	 * never carries text from an earlier run.
	 */
	private File createFile(File folder, String fileName, String extensao) throws Exception {
		File file = new File(folder, fileName + extensao);
		if (file.exists()) {
			file.delete();
			file.createNewFile();
		} else if (!file.exists()) {
			file.createNewFile();
		}
		return file;
	}

	
	/**
	 * Delegates completely to DFeHelper, which writes its own response into ctx. Exceptions are
	 * not wrapped here; they propagate after the session is closed.
	 */
	public void visualizarDocsDFe(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DFeHelper dfeHelper = new DFeHelper(ctx, dwfEntityFacade);
			dfeHelper.visualizarDocsDFe();			
		}  finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Same pattern as visualizarDocsDFe: DFeHelper builds the export response, and only session
	 * opening and closing happen here.
	 */
	public void exportXmlDocsFiscais(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DFeHelper dfeHelper = new DFeHelper(ctx, dwfEntityFacade);
			dfeHelper.exportXmlDocsFiscais();			
		}  finally {
			JapeSession.close(hnd);
		}
		
	}
	
	/**
	 * Lists the documents referenced by one import record. A CT-e that is not normal (TIPODOC "C"
	 * and TIPOCTE other than "0") uses queDadosDocRefCTe.sql, and everything else uses
	 * queDadosDocRefNFe.sql. For example, TIPODOC "C" with TIPOCTE "1" takes the CT-e query, while
	 * TIPOCTE "0" takes the NF-e query.
	 */
	public void getDocumentosReferenciados(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {			
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();		
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();			
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");			
			String tipoDoc = XMLUtils.getAttributeAsString(params, "TIPODOC");
			String tipoCTe = XMLUtils.getAttributeAsString(params, "TIPOCTE");
			BigDecimal nuArquivo = XMLUtils.getAttributeAsBigDecimal(params, "NUARQUIVO");
			
			Element resultado = new Element("resultado");
			NativeSql sqlDadosDocs = null;
			ResultSet rsetDadosDoc = null;
			
			try {
				if(CONTAINING.equals(tipoDoc) && !CTE_NORMAL.equals(tipoCTe)) {
					sqlDadosDocs = new NativeSql(jdbc);
					sqlDadosDocs.loadSql(this.getClass(), "queDadosDocRefCTe.sql");
					sqlDadosDocs.setNamedParameter("NUARQUIVO",  nuArquivo);
					rsetDadosDoc = sqlDadosDocs.executeQuery();
					processarResultSet(resultado, rsetDadosDoc, CONTAINING);
				} else {
					sqlDadosDocs = new NativeSql(jdbc);					
					sqlDadosDocs.loadSql(this.getClass(), "queDadosDocRefNFe.sql");
					sqlDadosDocs.setNamedParameter("NUARQUIVO",  nuArquivo);
					rsetDadosDoc = sqlDadosDocs.executeQuery();
					processarResultSet(resultado, rsetDadosDoc, NFE);
				}
				
			} finally {
				// The statement and result set are released in the inner finally, before the JDBC
				// session is closed in the outer finally.
				NativeSql.releaseResources(sqlDadosDocs);
				JdbcUtils.closeResultSet(rsetDadosDoc);
			}			

			ctx.getBodyElement().addContent(resultado);
		} catch (Exception error) {
			MGEModelException.throwMe(error);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
 		}
	}
	
	/**
	 * Adds one docsRef element per result row. Columns shared by both queries come first. The CT-e
	 * query adds only NUFIN, while the NF-e query adds the note number and the recipient, carrier,
	 * final carrier and sender parties plus the CT-e key. Dates are formatted dd/MM/yyyy, and a
	 * null date becomes an empty string.
	 */
	private void processarResultSet(Element resultado, ResultSet rsetDadosDoc, String tipo) throws Exception {
		while(rsetDadosDoc.next()) {
			Element docsRef = new Element("docsRef");

			XMLUtils.addAttributeElement(docsRef, "NUARQUIVO", rsetDadosDoc.getBigDecimal("NUARQUIVO"));
			XMLUtils.addAttributeElement(docsRef, "CHAVEREF", getStringValue(rsetDadosDoc.getString("CHAVEREF")));
			XMLUtils.addAttributeElement(docsRef, "CODPARC", rsetDadosDoc.getBigDecimal("CODPARC"));
			XMLUtils.addAttributeElement(docsRef, "NOMEPARC",  getStringValue(rsetDadosDoc.getString("NOMEPARC")));
			XMLUtils.addAttributeElement(docsRef, "CODEMP",  rsetDadosDoc.getBigDecimal("CODEMP"));
			XMLUtils.addAttributeElement(docsRef, "NOMEFANTASIA",  getStringValue(rsetDadosDoc.getString("NOMEFANTASIA")));
			XMLUtils.addAttributeElement(docsRef, "DTNEG", rsetDadosDoc.getTimestamp("DTNEG") != null ? StringUtils.formatTimestamp(rsetDadosDoc.getTimestamp("DTNEG"), "dd/MM/yyyy") : "");
			XMLUtils.addAttributeElement(docsRef, "DTENTSAI", rsetDadosDoc.getTimestamp("DTENTSAI") != null ? StringUtils.formatTimestamp(rsetDadosDoc.getTimestamp("DTENTSAI"), "dd/MM/yyyy") : "");
			XMLUtils.addAttributeElement(docsRef, "CODTIPOPER",  rsetDadosDoc.getBigDecimal("CODTIPOPER"));
			XMLUtils.addAttributeElement(docsRef, "DESCROPER",  getStringValue(rsetDadosDoc.getString("DESCROPER")));
			XMLUtils.addAttributeElement(docsRef, "RAZAOSOCIAL",  getStringValue(rsetDadosDoc.getString("RAZAOSOCIAL")));
			
			// The tipo argument has to match the query that ran, because each branch reads columns
			// that only that query returns.
			if(CONTAINING.equals(tipo)) {
				XMLUtils.addAttributeElement(docsRef, "NUFIN", rsetDadosDoc.getBigDecimal("NUFIN"));	
			} else {
				XMLUtils.addAttributeElement(docsRef, "NUNOTA", rsetDadosDoc.getBigDecimal("NUNOTA"));	
				XMLUtils.addAttributeElement(docsRef, "CODPARCDEST", rsetDadosDoc.getBigDecimal("CODPARCDEST"));
				XMLUtils.addAttributeElement(docsRef, "NOMEPARCDEST", getStringValue(rsetDadosDoc.getString("NOMEPARCDEST")));
				XMLUtils.addAttributeElement(docsRef, "CODPARCTRANSP", rsetDadosDoc.getBigDecimal("CODPARCTRANSP"));
				XMLUtils.addAttributeElement(docsRef, "NOMEPARCTRANSP", getStringValue(rsetDadosDoc.getString("NOMEPARCTRANSP")));
				
				XMLUtils.addAttributeElement(docsRef, "CODPARCTRANSPFINAL", rsetDadosDoc.getBigDecimal("CODPARCTRANSPFINAL"));
				XMLUtils.addAttributeElement(docsRef, "NOMEPARCTRANSFINAL", getStringValue(rsetDadosDoc.getString("NOMEPARCTRANSFINAL")));
				
				XMLUtils.addAttributeElement(docsRef, "CODPARCREMETENTE", rsetDadosDoc.getBigDecimal("CODPARCREMETENTE"));
				XMLUtils.addAttributeElement(docsRef, "NOMEPARCREMETENTE", getStringValue(rsetDadosDoc.getString("NOMEPARCREMETENTE")));
				XMLUtils.addAttributeElement(docsRef, "CHAVECTE",  getStringValue(rsetDadosDoc.getString("CHAVECTE")));	
			}
 
			resultado.addContent(docsRef);
		}
	}
	
	/**
	 * Turns empty values into null and trims the rest. For example, "  abc  " becomes "abc", and a
	 * string StringUtils.isEmpty treats as empty becomes null.
	 */
	private  String getStringValue(String value) throws Exception{
		if(StringUtils.isEmpty(value))
			return null;
		else
			return value.trim();
	}


}
