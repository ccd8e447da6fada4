/*
 * Serves the XML import portal for NF-e and CT-e documents: each public method reads a request
 * element, opens a JapeSession, and appends its answer to the response body. importarArquivo and
 * saveArquivo store one uploaded XML, or each XML entry of a ZIP, in the import entity, and log
 * rejected entries to a repository folder. processarArquivo and validarImportacao turn stored
 * imports into notes by configuring an ImportacaoXmlNotaCompraHelper, and reprocessar undoes that
 * work. Other methods cover MD-e, DANFE, signature checks and TGFVAR item links. The fields
 * queryInsertBatch, jdbcBatch, maxNuArquivo and writer are filled during a ZIP import and read by
 * its private helpers.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ImportacaoXmlNotaCompraHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.apache.commons.fileupload.FileItem;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.CTeXMLUtils;
import br.com.meldaria.modelcore.comercial.ImportacaoXMLCancelamentoCTeHelper;
import br.com.meldaria.modelcore.helper.ConferenciaHelper;
import br.com.meldaria.modelcore.util.enuns.PrioridadeConfiguracaoDocumento;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.CteXmlDocumentoAnterior;
import br.com.meldaria.modelcore.comercial.CteXmlEmissaoPropria;
import br.com.meldaria.modelcore.comercial.CteXmlNotaCompra;
import br.com.meldaria.modelcore.comercial.NfeXmlNotaCompra;
import br.com.meldaria.modelcore.comercial.NfeXmlNotaEmissaoPropria;
import br.com.meldaria.modelcore.comercial.TipoImportacaoCTe;
import br.com.meldaria.modelcore.comercial.XmlNotaCompra;
import br.com.meldaria.modelcore.facades.importacaoxml.SemaforoProcessamentoXML;
import com.meldaria.util.FinalWrapper;
import br.com.meldaria.modelcore.comercial.CteOSXmlNotaCompra;
import br.com.meldaria.modelcore.comercial.nfe.CTeUtils;
import java.io.CharArrayReader;
import br.com.meldaria.modelcore.comercial.DanfeUtilsImportacao;
import br.com.meldaria.modelcore.comercial.dfe.DFeImportacao;
import br.com.meldaria.modelcore.comercial.nfe.ServicosMDeHelper;
import java.io.InputStream;
import java.security.Key;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Iterator;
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
import org.w3c.dom.NodeList;
import br.com.meldaria.modelcore.comercial.dfe.DFeHelper;
import com.meldaria.util.JdbcUtils;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.sql.ResultSet;
import java.util.List;
import java.rmi.RemoteException;
import javax.ejb.EJBException;

/**
 * Session bean with empty activation, passivation and removal callbacks. Its instance fields carry
 * state between importarArquivo and the private helpers it calls while one ZIP upload is
 * processed, so those helpers must only run inside that call.
 */
public class ImportacaoXMLNotasSPBean implements SessionBean {

	private static final String TERMINATING_WITH = "T";
	private static final String BEGINNING_WITH = "B";
	private static final String CONTAINING = "C";

	private static final String CTE_COMPLEMENTAR = "1";
	private static final String CTE_ANULACAO = "2";
	private static final String CTE_TERCEIROS = "T";

	private static final String CTE_EMISSAO_PROPRIA = "E";
	private static final String CTE_DOC_ANTERIOR = "D";
	private static final String CANCELAMENTO_CTE = "C";

	private static final String CTE = "C";
	private static final String NFE = "N";

	private static final String CTE_NORMAL = "0";

	private static final String VALIDAR = "N";
	private static final String NAO_REALIZAR = "N";

	private static final String NULL_VALUE = "null";
	/**
	 * Produces the timestamp text that importarArquivo appends to both the rejected-XML folder
	 * name and the error log name. The pattern uses only digits, hyphens and an underscore, so the
	 * result can be used directly as a path segment on any file system.
	 */
	private static final SimpleDateFormat FORMATO = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
	/**
	 * Base name of the log for rejected ZIP entries. importarArquivo appends "_" plus the FORMATO
	 * timestamp, and createFile adds the ".error" extension. The name without the extension is
	 * what the response reports in the nomeLogErro element.
	 */
	private static final String NOME_ARQUIVO_LOG_ERROS_XML_REJEITADO = "Log_Erros_XML_Rej";

	/**
	 * Stored by setSessionContext.
	 */
	private SessionContext context;
	/**
	 * Numbering counter for fast ZIP mode. It is seeded from the largest NUARQUIVO in TGFIXN, with
	 * 0 for an empty table, and increased by one before each queued entry. For example, with a
	 * current maximum of 40, three XML entries are inserted as 41, 42 and 43.
	 */
	private BigDecimal maxNuArquivo;
	
	
	/**
	 * Prepared batch insert. It is non-null once fast ZIP mode has been set up. importarArquivo
	 * tests it to decide between queuing a raw insert through setInsertValues and a full
	 * transactional saveArquivo for each entry.
	 */
	private NativeSql queryInsertBatch = null;
	
	/**
	 * JDBC wrapper taken from the DWF facade on which queryInsertBatch is built, kept so the
	 * statement's connection stays referenced for the whole batch.
	 */
	private JdbcWrapper jdbcBatch;

	/**
	 * Error log opened lazily by gerarArquivoErro on the first rejected ZIP entry and kept open
	 * across later entries. A non-null value after the ZIP loop means at least one entry failed,
	 * which triggers the summary aviso. importarArquivo closes it and sets it back to null in its
	 * finally blocks.
	 */
	private BufferedWriter writer = null;



	/**
	 * Returns a "nota" element for the note whose NUNOTA comes from the "nunota" attribute.
	 * STATUSNOTA and STATUSNFE are sent as empty strings when null, and VALCONFOPDFE is "S" or "N"
	 * from the system parameter about validating DF-e confirmation of confirmed notes. The note is
	 * expected to exist for the given number.
	 */
	public void retornaNotaCentralInfo(ServiceContext serviceContext) throws Exception {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element params = XMLUtils.getRequiredChild(serviceContext.getRequestBody(), "params");

			BigDecimal nunota = XMLUtils.getAttributeAsBigDecimal(params, "nunota");

			DynamicVO nota = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nunota);

			Element info = new Element("nota");

			info.setAttribute("STATUSNOTA", StringUtils.getNullAsEmpty(nota.asString("STATUSNOTA")));
			info.setAttribute("STATUSNFE", StringUtils.getNullAsEmpty(nota.asString("STATUSNFE")));
			info.setAttribute("VALCONFOPDFE", MGECoreParameter.getParameterAsBoolean("validar.confirmacao.dfe.nota.confirmada") ? "S" : "N");
			serviceContext.getBodyElement().addContent(info);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Links a freight order to the import named by the NUARQUIVO attribute. When the
	 * pedidoFreteLigado element is absent, nothing is linked and the response stays empty.
	 */
	public void ligarPedidoFrete(ServiceContext serviceContext) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element params = XMLUtils.getRequiredChild(serviceContext.getRequestBody(), "params");
			BigDecimal nuArquivo = XMLUtils.getAttributeAsBigDecimal(params, "NUARQUIVO");
			Element pedidoLigadoFreteElem = XMLUtils.getChild(params, "pedidoFreteLigado");

			ImportacaoXmlNotaCompraHelper importacaoHelper = new ImportacaoXmlNotaCompraHelper(null, nuArquivo, null, null, dwfEntityFacade, null, null);

			BigDecimal nroPedidoFrete = BigDecimal.ZERO;
			BigDecimal vlrPedidoFrete = BigDecimal.ZERO;

			if (pedidoLigadoFreteElem != null) {
				// A missing or non-numeric nroPedidoFrete or vlrPedidoFrete attribute falls back
				// to zero through strToBigDecimalDef, so the helper always receives non-null
				// values.
				nroPedidoFrete = BigDecimalUtil.strToBigDecimalDef(pedidoLigadoFreteElem.getAttributeValue("nroPedidoFrete"), BigDecimal.ZERO);
				vlrPedidoFrete = BigDecimalUtil.strToBigDecimalDef(pedidoLigadoFreteElem.getAttributeValue("vlrPedidoFrete"), BigDecimal.ZERO);

				importacaoHelper.ligarPedidoFrete(nroPedidoFrete, vlrPedidoFrete);
			}

			serviceContext.getBodyElement();
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Imports the file that the upload step stored in the request session under fileKey. A plain
	 * XML is saved in one transaction, and any failure aborts the call. In a ZIP, each XML entry
	 * is saved or queued on its own, and a failing entry is counted, copied to the repository and
	 * logged while the loop continues. Avisos are collected and wrapped at the end when
	 * multiplosAvisos is set, otherwise they go straight to the response body.
	 */
	public void importarArquivo(final ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			Element source = XMLUtils.getRequiredChild(ctx.getRequestBody(), "chave");
			String fileKey = XMLUtils.getAttributeAsString(source, "fileKey");
			final boolean multiplosAvisos = XMLUtils.getAttributeAsBoolean(source, "multiplosAvisos");
			final FileItem file = (FileItem) ServiceContext.getCurrent().getRequestSessionAttribute(fileKey);
			final Collection<Element> avisos = new ArrayList<Element>();
			final Element paramsNFe = XMLUtils.getChild(source, "paramsNFe");
			
			// Counters for XML entries found, saved and rejected inside a ZIP. They appear in the
			// summary aviso, which is built only when at least one entry was rejected.
			Integer countXmlHaProcessar = BigDecimalUtil.ZERO_VALUE.intValue();
			Integer countXmlSucesso = BigDecimalUtil.ZERO_VALUE.intValue();
			Integer countXmlErro = BigDecimalUtil.ZERO_VALUE.intValue();
			String nomeCompletoArqLogErrosXmlRej = NOME_ARQUIVO_LOG_ERROS_XML_REJEITADO;
			
			
			// ZIP detection is by file-name suffix only, accepting ".zip" and ".ZIP". A name such
			// as "lote.Zip" takes the single-XML branch and is then rejected unless its content
			// type is text/xml. That check uses the content type, not the name.
			if (!(file.getName().endsWith(".zip") || file.getName().endsWith(".ZIP"))) {
				if (!"text/xml".equals(file.getContentType())) {
					throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E00231", new PersistenceException("Extensões válidas: .XML ou .ZIP"));
				}

				// The single XML is saved inside its own execWithTX block. Any exception from
				// saveArquivo leaves the block and reaches the outer catch, so there is no
				// partial-success reporting for this branch.
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						Element aviso = saveArquivo(file.get(), file.getName(), null, EntityFacadeFactory.getDWFFacade(), null, source, paramsNFe);
						if (aviso != null) {
							if (multiplosAvisos)
								avisos.add(aviso);
							else
								ctx.getBodyElement().addContent(aviso);
						}
					}
				});

			} else {

				// The whole upload is already in memory through file.get(), so entries are read
				// from a byte array rather than from disk.
				ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file.get()));

				ZipEntry zipEntry;
				
				File folderTemp = null;
				
				boolean processouZip = false;
				
				// Fast mode skips per-entry business processing. Entries are only parsed and
				// inserted as raw import rows through one reusable batch statement, numbered from
				// the current table maximum. NULLVALUE maps an empty table to 0, so the first row
				// gets NUARQUIVO 1.
				if (MGECoreParameter.getParameterAsBoolean("mge.imp.zip.modo.fast")) {
					this.preparaQueryInsertBatch();
					
					this.maxNuArquivo = NativeSql.getBigDecimal("NULLVALUE(MAX(NUARQUIVO), 0)", "TGFIXN", "1 = 1");
				}

				try {
					while ((zipEntry = zip.getNextEntry()) != null) {
						
						// A fresh buffer per entry, declared outside the try, lets the catch block
						// copy to the repository exactly the bytes read for the entry that failed.
						final ByteArrayOutputStream baos = new ByteArrayOutputStream();
						
						try {
							// Entries whose names do not end in ".xml" or ".XML", such as
							// directories or other files, are skipped without being counted as
							// found, saved or rejected.
							if (zipEntry.getName().endsWith(".xml") || zipEntry.getName().endsWith(".XML")) {
								
								countXmlHaProcessar++;
								// processouZip turns true at the first XML entry. If the loop ends
								// without one, the finally block raises CORE_E06471, including for
								// an empty or unreadable ZIP.
								processouZip = true;
								byte[] buffer = new byte[1024];
								int count;

								// Reading continues until read returns zero or less, which for a
								// ZipInputStream marks the end of the current entry, not of the
								// archive.
								while ((count = zip.read(buffer)) > 0) {
									baos.write(buffer, 0, count);
								}
	
								final String filaName = file.getName();
								final String zipEntryName = zipEntry.getName();
								
								// In fast mode the counter is advanced before it is used, so no
								// number is reused within this call. The entry is parsed and
								// queued but not committed per entry; pending rows are sent by
								// flushBatchTail after the loop.
								if (this.queryInsertBatch != null) {
									this.maxNuArquivo = this.maxNuArquivo.add(BigDecimal.ONE);
									
									this.setInsertValues(baos.toByteArray(), zipEntryName, this.maxNuArquivo);
								} else {
									// Outside fast mode each entry gets its own execWithTX call.
									// An exception thrown from it is caught below, so the loop
									// goes on with the next entry.
									hnd.execWithTX(new JapeSession.TXBlock() {
										public void doWithTx() throws Exception {
											Element aviso = saveArquivo(baos.toByteArray(), filaName, zipEntryName, EntityFacadeFactory.getDWFFacade(), null, source, paramsNFe);
											if (aviso != null) {
												if (multiplosAvisos)
													avisos.add(aviso);
												else
													ctx.getBodyElement().addContent(aviso);
											}
										}
									});
								}
	
		
								// Reached only when no exception was thrown for the entry. In fast
								// mode that means the row was queued, not yet written.
								countXmlSucesso++;
							}
						} catch (Exception e) {
							// The first rejection creates a folder named after the current
							// timestamp under the repository path
							// Comercial/Importacao_de_XML/XML_Rejeitados, and extends the log name
							// with that same timestamp. All rejections of one upload therefore
							// share one folder and one log.
							countXmlErro++;
							
							if (folderTemp == null) {
								String dataHoraAtual = FORMATO.format(TimeUtils.getNow());
								nomeCompletoArqLogErrosXmlRej += "_" + dataHoraAtual;
								
								folderTemp = new File(
										SWRepositoryUtils.getBaseFolder() + 
										File.separator + 
										"Comercial" + 
										File.separator +
										"Importacao_de_XML" + 
										File.separator + 
										"XML_Rejeitados", dataHoraAtual);
								
								if (!folderTemp.exists()) {
									folderTemp.mkdirs();
								}
							}
							
							// Only the last path segment is kept as the saved file name. For
							// example, "lote/notas/a.xml" is saved as "a.xml", and two entries
							// with the same last segment in different folders write to the same
							// file.
							String[] nomeArquivo = zipEntry.getName().split("/");
							
							this.copiarXmlParaRepositorio(folderTemp, nomeArquivo[nomeArquivo.length - 1], baos.toByteArray());
							this.gerarArquivoErro(folderTemp, nomeArquivo[nomeArquivo.length - 1], e.getMessage(), nomeCompletoArqLogErrosXmlRej);
						}

					}

					// Sends the rows still pending in the batch after the last entry has been
					// queued.
					if (this.queryInsertBatch != null) {
						this.queryInsertBatch.flushBatchTail();
					}
				} finally {
					// The log is flushed and closed even when the loop throws. The missing-XML
					// check follows in the same finally, so its exception takes the place of any
					// exception that was leaving the try block.
					if (this.writer != null) {
						this.writer.flush();
						this.writer.close();
					}
					
					if (!processouZip) {
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E06471", new IllegalStateException("Não foi possível processar o arquivo " + file.getName() + ". Possíveis causas, não possuir XMLs ou formato inválido. Recrie o arquivo compactando novamente os XMLs em formato .zip."));
					}
				}
			}
			// writer is non-null only when some entry was rejected. For example, a ZIP with 10 XML
			// entries and 2 failures yields "localizado 10", "importado 8", "rejeitado 2" and the
			// repository path. nomeLogErro carries the timestamped log name without the ".error"
			// extension.
			if (this.writer != null) {
				Element aviso = new Element("aviso");
				aviso = aviso.addContent("Para a importação do lote." + "\n"
						+ "Foi localizado " + countXmlHaProcessar.toString() + " arquivo(s) XML para importar." + "\n"
						+ "Foi importado " + countXmlSucesso.toString() + " arquivo(s) XML." + "\n"
						+ "Foi rejeitado " + countXmlErro.toString() + " arquivo(s) XML." + "\n"
						+ "Para consultar quais arquivos e quais problemas veja no Repositório de Arquivos no seguinte caminho:" + "\n"
						+  "Comercial/Importacao_de_XML/XML_Rejeitados."
						);
				if (multiplosAvisos) {
					avisos.add(aviso);
				} else {
					ctx.getBodyElement().addContent(aviso);
				}
				
				Element nomeLogErro = new Element("nomeLogErro").addContent(nomeCompletoArqLogErrosXmlRej);
				ctx.getBodyElement().addContent(nomeLogErro);
			}
			
			// With multiplosAvisos, two or more collected avisos are wrapped in one "avisos"
			// element, a single aviso is added bare, and none adds nothing.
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
			MGEModelException.throwMe(e);
			
		} finally {
			// Clears the log writer so a later call on the same bean instance opens a new log
			// instead of writing to a closed one.
			this.writer = null;
			JapeSession.close(hnd);
		}
	}

	/**
	 * Prepares one fast-mode row. The bytes are parsed with external general and parameter
	 * entities disabled; if that fails, XMLUtils.buildDocumentFromString is tried on the bytes
	 * decoded with the platform charset. If both fail, CORE_E00232 is raised, which
	 * importarArquivo counts as a rejection. The document is then bound to the batch insert and
	 * queued with addBatch.
	 */
	private void setInsertValues(byte[] bytes, String nomeXML, BigDecimal nuArquivo) throws Exception {
		Document doc = null;

		try {
			SAXBuilder builder = new SAXBuilder();
			// entidades externas não são resolvidas no XML enviado
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			doc = builder.build(new ByteArrayInputStream(bytes));
		} catch (Exception e) {
			
			try {
				doc = XMLUtils.buildDocumentFromString(new String(bytes));
			} catch (Exception e2) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00232", new Exception("XML mal formado ou inválido!"));
			}
		}

		// Compact output removes formatting whitespace, so the stored XML column holds the
		// document as one compact string regardless of how the uploaded file was indented.
		XMLOutputter xmlOut = new XMLOutputter(Format.getCompactFormat());
		String xml = xmlOut.outputString(doc);
		
		this.queryInsertBatch.setNamedParameter("NOMEARQUIVO", nomeXML);
		this.queryInsertBatch.setNamedParameter("NUARQUIVO", nuArquivo);
		this.queryInsertBatch.setNamedParameter("XML", xml);
		// The importing user and the current time are captured for each entry, so rows of one ZIP
		// can differ in DHIMPORT.
		this.queryInsertBatch.setNamedParameter("CODUSUIMP", AuthenticationInfo.getCurrent().getUserID());
		this.queryInsertBatch.setNamedParameter("DHIMPORT", TimeUtils.getNow());

		this.queryInsertBatch.addBatch();
	}

	/**
	 * Builds the fast-mode INSERT into TGFIXN on the DWF facade's JDBC wrapper, using named
	 * parameters for the per-entry values. STATUS and STATUSZIP are fixed to 0 and 1 in the SQL
	 * text. The statement is reused across entries with a batch size of 100, and the object is
	 * both stored in queryInsertBatch and returned.
	 */
	private NativeSql preparaQueryInsertBatch() throws Exception {
		this.jdbcBatch = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		this.queryInsertBatch = new NativeSql(this.jdbcBatch);
		
		//@formatter:off

		this.queryInsertBatch.appendSql("INSERT INTO TGFIXN (NOMEARQUIVO, NUARQUIVO, XML, CODUSUIMP, DHIMPORT, STATUS, STATUSZIP)");
		this.queryInsertBatch.appendSql("VALUES (:NOMEARQUIVO, :NUARQUIVO, :XML, :CODUSUIMP, :DHIMPORT, 0, 1)");
		
		//@formatter:on
		
		this.queryInsertBatch.setReuseStatements(true);
		this.queryInsertBatch.setBatchUpdateSize(100);

		return this.queryInsertBatch;
	}

	/**
	 * Saves one XML given as text through saveArquivo, inside a new session and transaction. The
	 * "params" and "paramsNFe" elements come from the request of the passed context, and the ZIP
	 * name is passed as an empty string. Exceptions are printed with printStackTrace and not
	 * rethrown.
	 */
	public void saveArquivoFast(String xmlFile, final String nomeXML, final BigDecimal nuArquivo, final ServiceContext ctx) throws Exception {
		final Element source = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
		final Element paramsNFe = XMLUtils.getChild(source, "paramsNFe");
		// getBytes without a charset encodes with the platform default charset, and saveArquivo
		// parses these bytes.
		final byte[] bytes = xmlFile.getBytes();
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					saveArquivo(bytes, "", nomeXML, EntityFacadeFactory.getDWFFacade(), nuArquivo, source, paramsNFe);
				}
			});
			
		} catch (Exception eDnp) {
			eDnp.printStackTrace();
		} finally {
			JapeSession.close(hnd);
		}

	}

	

	/**
	 * Parses the XML and routes it. A CT-e cancellation event is validated and stored by
	 * ImportacaoXMLCancelamentoCTeHelper, and the new number is returned in a "nuarquivo" element.
	 * Any other document is stored by ImportacaoXmlNotaCompraHelper.saveArquivo, configured from
	 * paramsNFe and source. The returned aviso is then reshaped: a "mensagem" child becomes the
	 * service status message, and an inserted record becomes a bare "nuarquivo" element.
	 */
	private Element saveArquivo(byte[] bytes, String nomeArquivoZIP, String nomeXML, EntityFacade dwfEntityFacade, BigDecimal nuArquivo, Element source, Element paramsNFe) throws Exception {
		Document doc = null;
		try {
			SAXBuilder builder = new SAXBuilder();
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			doc = builder.build(new ByteArrayInputStream(bytes));
		} catch (Exception e) {
			// The fallback parse decodes the bytes with the platform charset. Only when both
			// parsers fail is the generic CORE_E00232 error raised, so the original parser message
			// is not reported.
			try {
				doc = XMLUtils.buildDocumentFromString(new String(bytes));
			} catch (Exception e2) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00232", new Exception("XML mal formado ou inválido!"));
			}
		}
		// The ".//infEvento" search may return null for documents that are not events;
		// CTeXMLUtils.xmlCancelamentoCTe receives that value as is to decide whether this is a
		// CT-e cancellation.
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
			// Each blank preference falls back to a PrioridadeConfiguracaoDocumento default:
			// MODELO for centro de resultado, natureza and projeto;
			// PEDIDO_XML_PEDIDO_LIGADO_MANUAL for comprador;
			// PEDIDO_XML_PEDIDO_LIGADO_MANUAL_MODELO for tipo de negociação and cotação; and XML
			// for observação.
			String paramCentroDoResultado = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe,"centroDoResultado")) ? PrioridadeConfiguracaoDocumento.MODELO.getValue() : XMLUtils.getContentChildAsString(paramsNFe,"centroDoResultado");
			String paramNatureza = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe,"natureza")) ? PrioridadeConfiguracaoDocumento.MODELO.getValue() : XMLUtils.getContentChildAsString(paramsNFe,"natureza");
			String paramProjeto = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe,"projeto")) ? PrioridadeConfiguracaoDocumento.MODELO.getValue() : XMLUtils.getContentChildAsString(paramsNFe,"projeto");
			String paramComprador = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe,"comprador")) ? PrioridadeConfiguracaoDocumento.PEDIDO_XML_PEDIDO_LIGADO_MANUAL.getValue() : XMLUtils.getContentChildAsString(paramsNFe,"comprador");			
			String paramTipoDeNegociacao = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe,"tipoDeNegociacao")) ? PrioridadeConfiguracaoDocumento.PEDIDO_XML_PEDIDO_LIGADO_MANUAL_MODELO.getValue() : XMLUtils.getContentChildAsString(paramsNFe,"tipoDeNegociacao");			
			String paramNumCotacao = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe,"numCotacao")) ? PrioridadeConfiguracaoDocumento.PEDIDO_XML_PEDIDO_LIGADO_MANUAL_MODELO.getValue() : XMLUtils.getContentChildAsString(paramsNFe,"numCotacao");		
			String paramObservacao = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe,"observacao")) ? PrioridadeConfiguracaoDocumento.XML.getValue() : XMLUtils.getContentChildAsString(paramsNFe,"observacao");			
			// Only "S", in any letter case, enables item observations; a missing element or any
			// other value leaves it off.
			boolean paramObservacaoItem = "S".equalsIgnoreCase(XMLUtils.getContentChildAsString(paramsNFe,"observacaoItem"));						
			Element paramsConfiguracaoModeloCFOP = XMLUtils.getChild(source, "paramsModeloPorCFOPs");
			// Unlike processarArquivo, which reads it from paramsNFe, the producer-rural model
			// note number is read here directly from the source element.
			BigDecimal nuNotaModeloProdutorRural = XMLUtils.getContentChildAsBigDecimal(source, "nuNotaModeloProdutorRural");		
			Element paramsparamsNFeEmissaoPropriaConsiIE = XMLUtils.getChild(source, "paramsNFeEmissaoPropria");
			// The partner-by-IE flag comes from paramsNFeEmissaoPropria and is on only for "S" in
			// any case, matching how the processing methods read it.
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
			
			// The helper receives the parsed document and both names. nuArquivo is null for
			// uploads, and an existing number comes from saveArquivoFast or the MD-e re-save in
			// processarArquivo.
			aviso = importacaoHelper.saveArquivo(doc, nomeArquivoZIP, nomeXML, source, nuArquivo);
			
			if (aviso != null) {
				final Element mensagem = XMLUtils.SimpleXPath.selectSingleNode(aviso, "mensagem");
				if (mensagem != null) {
					final ServiceContext ctx = ServiceContext.getCurrent();
					// A "mensagem" child sets the service status to 2 with its text as the status
					// message. It is then removed so the text is not also sent inside the aviso.
					ctx.setStatus(2);
					ctx.setStatusMessage(XMLUtils.getContentAsString(mensagem));
					aviso.removeChild("mensagem");
				}
		
				// When the helper marks the record as inserted with "S", the aviso is replaced by
				// a new element holding only the nuarquivo text, and any other children are
				// dropped.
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
	 * Undoes the processing of one import in a single transaction. It clears NUNOTA and NUFIN on
	 * the import record, resets STATUS to 0, and removes the records created from it. Those are
	 * UnidadeMedida, DocumentoAnterior, CabecalhoNota and Financeiro by note number, and
	 * Financeiro by NUFIN. The CT-e retention parameter is saved around this work.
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
					
					boolean manterTFGIXN = false;
					// Applies to third-party CT-e imports (TIPIMPCTE "T") that have both a note
					// and a financial record, with TIPO found after position 0 in "-C-O-". "C" is
					// at index 1 and "O" at index 3, so both qualify, while an empty TIPO gives
					// index 0 and does not. In that case the CT-e retention parameter is read and,
					// if off, switched on for this transaction.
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
						// The conference check runs on the note before any record is changed or
						// removed.
						confHelper.validaConferenciaIniciada();
						
						// The import record is detached from the note first, then the dependent
						// records are removed by note number in this order: UnidadeMedida,
						// DocumentoAnterior, CabecalhoNota and Financeiro.
						importacaoVO.setProperty("NUNOTA", null);
						importacaoVO.setProperty("STATUS", BigDecimal.ZERO);
						importacaoEntity.setValueObject((EntityVO) importacaoVO);

						FinderWrapper finderForRemove = new FinderWrapper("UnidadeMedida", " this.NUNOTA = ?");
						finderForRemove.setFinderArguments(new Object[] { nuNota });
						dwfEntityFacade.removeByCriteria(finderForRemove);

						finderForRemove = new FinderWrapper("DocumentoAnterior", " this.NUNOTA = ?");
						finderForRemove.setFinderArguments(new Object[] { nuNota });
						dwfEntityFacade.removeByCriteria(finderForRemove);
						
						// This session property is set just before the CabecalhoNota removal, so
						// only that removal and the Financeiro removal after it run with the
						// import-portal deletion flag present.
						JapeSessionContext.putProperty("br.com.meldaria.mgecom.delecao.nota.importada.portal.importacao.xml", Boolean.TRUE);

						finderForRemove = new FinderWrapper("CabecalhoNota", " this.NUNOTA = ?");
						finderForRemove.setFinderArguments(new Object[] { nuNota });
						dwfEntityFacade.removeByCriteria(finderForRemove);
						
						finderForRemove = new FinderWrapper("Financeiro", " this.NUNOTA = ?");
						finderForRemove.setFinderArguments(new Object[] { nuNota });
						dwfEntityFacade.removeByCriteria(finderForRemove);
					}

					// A financial record linked directly through NUFIN is removed as well, and the
					// import returns to STATUS 0 even when it had no note.
					if (nuFin != null) {
						importacaoVO.setProperty("NUFIN", null);
						importacaoVO.setProperty("STATUS", BigDecimal.ZERO);
						importacaoEntity.setValueObject((EntityVO) importacaoVO);
						
						FinderWrapper finderForRemove = new FinderWrapper("Financeiro", " this.NUFIN = ?");
						finderForRemove.setFinderArguments(new Object[] { nuFin });
						dwfEntityFacade.removeByCriteria(finderForRemove);
					}
					// The retention parameter is written as "N" unless it was already on before
					// this run. This also happens when the CT-e condition above did not hold.
					if (!manterTFGIXN) {
						MGECoreParameter.saveParameter("br.com.meldaria.manter.xmlimportacao.cte", "N");
					}
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Processes every NUARQUIVO child of "params" in order, after reading all preferences once.
	 * For each file it checks type, MD-e situation, XML presence and access key, re-saves MD-e
	 * downloads, and then either processes a CT-e cancellation or configures an
	 * ImportacaoXmlNotaCompraHelper and runs validarXML. The result or divergence text is added to
	 * the response. Calls that are not from a job register a screen-processing entry, which is
	 * removed in finally.
	 */
	public void processarArquivo(ServiceContext ctx) throws Exception {
		String IDProcessoJob = null;
		br.com.meldaria.jape.core.JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", true);

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			// Only calls without jobProcessamento register with SemaforoProcessamentoXML, and only
			// then is IDProcessoJob non-empty for the removal in finally.
			if (!XMLUtils.getContentChildAsBoolean(params, "jobProcessamento")) {
				IDProcessoJob = SemaforoProcessamentoXML.registraProcessamentoTela();
			}
			boolean reprocessar = XMLUtils.getAttributeAsBoolean(params, "reprocessar");
			boolean multiplosAvisos = XMLUtils.getAttributeAsBoolean(params, "multiplosAvisos");
			Element paramsCte = XMLUtils.getChild(params, "paramsCte");
			Element paramsLibDivergencia = XMLUtils.getChild(params,"paramsLibDivergencia");
			Element paramsNFe = XMLUtils.getChild(params,"paramsNFe");
			Element paramsNFeEmissaoPropria = XMLUtils.getChild(params, "paramsNFeEmissaoPropria");
			Element paramsConfiguracaoModeloCFOP = XMLUtils.getChild(params,"paramsModeloPorCFOPs");
			boolean isFiltraSomentePedidos = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "filtraSomentePedidos"));
			boolean isImportDadosIntermed = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "importarDadosDoInterm"));
			boolean isImportDadosIntermedEp = "S".equals(XMLUtils.getContentChildAsString(paramsNFeEmissaoPropria, "chkImportarDadosDoInterm"));
			Element pedidoLigadoFreteElem = XMLUtils.getChild(params, "pedidoFreteLigado");
			BigDecimal pedidoFreteLigado = BigDecimal.ZERO;
			if(pedidoLigadoFreteElem != null) {
				pedidoFreteLigado = BigDecimalUtil.strToBigDecimalDef(pedidoLigadoFreteElem.getAttributeValue("nroPedidoFrete"),BigDecimal.ZERO);
			}
			
			boolean exigeLiberacaoImposto = "S".equals(XMLUtils.getContentChildAsString(paramsLibDivergencia, "exigeLiberacaoImposto"));
			boolean exigeConverterOrig = "S".equals(XMLUtils.getContentChildAsString(paramsLibDivergencia, "exigeConverterOrig"));
			String tipoLiberacaoCadProduto = XMLUtils.getContentChildAsString(paramsLibDivergencia, "tipoLiberacaoCadProduto");
			String tipoLiberacaoCadProdutoNcm = XMLUtils.getContentChildAsString(paramsLibDivergencia, "tipoLiberacaoCadProdutoNcm");
			String tipoLiberacaoCadProdutoCest = XMLUtils.getContentChildAsString(paramsLibDivergencia, "tipoLiberacaoCadProdutoCest");
			String tipoLiberacaoCadProdutoOrigem = XMLUtils.getContentChildAsString(paramsLibDivergencia, "tipoLiberacaoCadProdutoOrigem");
			String tipoLiberacaoCadProdutoFci = XMLUtils.getContentChildAsString(paramsLibDivergencia, "tipoLiberacaoCadProdutoFci");

			String exigeVinculoNota = XMLUtils.getContentChildAsString(paramsCte, "exigeVinculoNota");
			boolean exigePedFrete = XMLUtils.getContentChildAsBoolean(paramsCte, "exigePedFrete");
			boolean vinculaNotaNaoEletronica = XMLUtils.getContentChildAsBoolean(paramsCte, "vinculaNotaNaoEletronica");
			boolean exigeCteComplementado = XMLUtils.getContentChildAsBoolean(paramsCte, "exigeCteComplementado");
			String tipoCriterioRateio = XMLUtils.getContentChildAsString(paramsCte, "criterioRateio");
			BigDecimal toleranciaPedFreteCTe = XMLUtils.getContentChildAsBigDecimal(paramsCte, "tolerancia");
			String movPrioriVinChaveDuplic = XMLUtils.getContentChildAsString(paramsCte, "movPrioriVinChaveDuplic");
			boolean vincularCTeComplOrigem = XMLUtils.getContentChildAsBoolean(paramsCte, "vincularCTeComplOrigem");
			boolean considerarParcDestParcEntrega = XMLUtils.getContentChildAsBoolean(paramsCte, "considerarParcDestParcEntrega");
			
			
			String importarTransportadora = XMLUtils.getContentChildAsString(paramsNFe, "importarTransportadora");
			boolean atualizarCodAnvisa = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "atualizarCodAnvisa"));
			boolean atualizarInfoCombustivel = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "atualizarDescrANP"));
			boolean atualizarCodEAN = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "atualizarCodEAN"));
			boolean usarTributacaoSistema = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "usarTributacaoSistema"));
			boolean converterCSTParaCSTAnt = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "converterCSTParaCSTAnt"));
			boolean desconsiderarValidacao = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "desconsiderarValidacao"));
			BigDecimal nuNotaModeloProdutorRural = XMLUtils.getContentChildAsBigDecimal(paramsNFe, "nuNotaModeloProdutorRural");
			BigDecimal codTipOperSimulacaoNotaCompra = XMLUtils.getContentChildAsBigDecimal(paramsNFe, "topSimulacaoNotaCompra");
			String usarComoDtFaturamento = XMLUtils.getContentChildAsString(paramsNFe, "usarComoDtFaturamento");
			String dtPrevEntr = XMLUtils.getContentChildAsString(paramsNFe, "dtPrevEntr");
			BigDecimal qtdDiasDtExtemporanea = XMLUtils.getContentChildAsBigDecimal(paramsNFe, "qtdDiasDtExtemporaneaCompra");
			// An empty or missing maximum quantity variation or ST divergence limit becomes zero
			// before it reaches the helper.
			BigDecimal paramVariacaoMaxQtd = BigDecimalUtil.isEmpty(XMLUtils.getContentChildAsBigDecimal(paramsNFe, "variacaoMaxQtd")) ? BigDecimal.ZERO : XMLUtils.getContentChildAsBigDecimal(paramsNFe, "variacaoMaxQtd");
			BigDecimal paramLimiteDivergST = BigDecimalUtil.isEmpty(XMLUtils.getContentChildAsBigDecimal(paramsNFe, "limiteDivergST")) ? BigDecimal.ZERO : XMLUtils.getContentChildAsBigDecimal(paramsNFe, "limiteDivergST");
			String paramCentroDoResultado = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "centroDoResultado")) ? PrioridadeConfiguracaoDocumento.MODELO.getValue() : XMLUtils.getContentChildAsString(paramsNFe, "centroDoResultado");
			String paramNatureza = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "natureza")) ? PrioridadeConfiguracaoDocumento.MODELO.getValue() : XMLUtils.getContentChildAsString(paramsNFe, "natureza");
			String paramProjeto = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "projeto")) ? PrioridadeConfiguracaoDocumento.MODELO.getValue() : XMLUtils.getContentChildAsString(paramsNFe, "projeto");
			String paramComprador = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "comprador")) ? PrioridadeConfiguracaoDocumento.PEDIDO_XML_PEDIDO_LIGADO_MANUAL.getValue() : XMLUtils.getContentChildAsString(paramsNFe, "comprador");
			String paramTipoDeNegociacao = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "tipoDeNegociacao")) ? PrioridadeConfiguracaoDocumento.PEDIDO_XML_PEDIDO_LIGADO_MANUAL_MODELO.getValue() : XMLUtils.getContentChildAsString(paramsNFe, "tipoDeNegociacao");
			String paramNumCotacao = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "numCotacao")) ? PrioridadeConfiguracaoDocumento.PEDIDO_XML_PEDIDO_LIGADO_MANUAL_MODELO.getValue() : XMLUtils.getContentChildAsString(paramsNFe, "numCotacao");
			String paramObservacao = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "observacao")) ? PrioridadeConfiguracaoDocumento.XML.getValue() : XMLUtils.getContentChildAsString(paramsNFe, "observacao");
			boolean paramObservacaoItem = "S".equalsIgnoreCase(XMLUtils.getContentChildAsString(paramsNFe, "observacaoItem"));			
			boolean paramconsideraIEBuscaParceiroNaImportacaoXML = "S".equalsIgnoreCase(XMLUtils.getContentChildAsString(paramsNFeEmissaoPropria, "chkvalidaCadastroParceiroNaImportacaoXML"));
			String paramCopiaDeRateio = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "copiaDeRateio")) ? "N" : XMLUtils.getContentChildAsString(paramsNFe, "copiaDeRateio");
			// The three permission flags have different defaults when the element is blank.
			// Editing the note in the central defaults to allowed (true), selecting a partner with
			// the same CNPJ defaults to false for NF-e and CT-e, and validaControleAd also
			// defaults to true.
			boolean permiteAlteracaoNotaNaCentral = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "permiteAlteracaoNotaNaCentral")) ? true : "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "permiteAlteracaoNotaNaCentral"));
			boolean permiteSelectParceiroMesmoCnpj = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "permiteSelectParceiroMesmoCnpj")) ? false : "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "permiteSelectParceiroMesmoCnpj"));
			boolean permiteSelectParceiroMesmoCnpjCte = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsCte, "permiteSelectParceiroMesmoCnpjCte")) ? false : "S".equals(XMLUtils.getContentChildAsString(paramsCte, "permiteSelectParceiroMesmoCnpjCte"));
			boolean priorizaDescricaoVinculacaoProdutos = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "priorizaDescricaoVinculacaoProdutos"));
			boolean apuraDivergenciaICMSST = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "apuraDivergenciaICMSST"));
			boolean paramValidaControleAdicional = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "validaControleAd")) ? true : "S".equalsIgnoreCase(XMLUtils.getContentChildAsString(paramsNFe, "validaControleAd"));
			boolean vinculoManualDevol = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "vinculoManualDevol"));
			boolean realizarConvCSTdeIPI = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "realizarConvCSTdeIPI"));
			boolean considerarValoresIPIDevolVenda = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "considerarValoresIPIDevolVenda"));
			boolean considerarCFOPdeBonificacaoImportacaoXML = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "considerarCFOPdeBonificacaoImportacaoXML"));

			boolean gravaChaveRefInexistente = "S"
					.equals(XMLUtils.getContentChildAsString(paramsNFe, "gravaChaveRefInexistente"));
			boolean gravaCsonFornecSN = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "gravaCsonFornecSN"));
			Element paramsTipImportacaoCTe = XMLUtils.getChild(params, "paramsTipImpCTe");
			
			Collection<BigDecimal> arquivos = XMLUtils.getChildrenContentAsBigDecimalCollection(params, "NUARQUIVO");
			Element avisos = new Element("avisos");
			String ultimoAviso = "";
			BigDecimal codParc = null;
			// codParceiro is optional. A parse failure leaves codParc null, and it is later passed
			// to the helper as the partner for orders.
			try{
				codParc = XMLUtils.getContentChildAsBigDecimal(params, "codParceiro");
			}catch(Exception e){
				// codParceiro é opcional; a falha na leitura é ignorada.
			}
			for (final BigDecimal nuArquivo : arquivos) {
				// With reprocessar set, only the first listed file is reprocessed and the method
				// returns at once. Later files are not touched, and no aviso is produced.
				if (reprocessar) {
					reprocessar(nuArquivo, dwfEntityFacade);
					return;
				}
				// Each file gets its own message buffer and aviso element. The buffer is a
				// StringBuffer because the MD-e transaction block below appends to it.
				final StringBuffer msgBuf = new StringBuffer();
				Element aviso = new Element("aviso");
				DynamicVO xmlNotasImportacaoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ImportacaoXMLNotas", nuArquivo);

				String tipoNFe = xmlNotasImportacaoVO.asString("TIPONFE");
				
				boolean ehNFeEmissaoPropria = ehNFeEmissaoPropria(tipoNFe);
				
				// The finance validation preference comes from paramsNFe for third-party NF-e and
				// from paramsNFeEmissaoPropria for own-emission types, and a blank value becomes
				// "N" in both cases.
				final String paramValidacaoDoFinanceiro = !ehNFeEmissaoPropria ? StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "validacaoDoFinanceiro")) ? "N" : XMLUtils.getContentChildAsString(paramsNFe, "validacaoDoFinanceiro") : StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFeEmissaoPropria, "validacaoDoFinanceiroEmissaoPropria")) ? "N" : XMLUtils.getContentChildAsString(paramsNFeEmissaoPropria, "validacaoDoFinanceiroEmissaoPropria");

				// Accepted TIPONFE values are null, "N", "D" and the own-emission codes V, E, L,
				// C, J and P. Any other value stops the whole request with CORE_E00233.
				if (tipoNFe != null && !"N".equals(tipoNFe) && !"D".equals(tipoNFe) && !ehNFeEmissaoPropria) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00233", new Exception("Tipo de NF-e não preparado para processamento no portal de importação de XML."));
				}
				String strTipImpCTe = xmlNotasImportacaoVO.asString("TIPIMPCTE");
                String tipoDocumento = xmlNotasImportacaoVO.asString("TIPO");
				String tipoServicoCTe = null;
				BigDecimal codEmp = BigDecimal.ZERO;
				
				TipoImportacaoCTe tipoImportacaoCTe = getTipoImportacaoCTe(strTipImpCTe);
				
				// Document-anterior CT-e imports require the importarCTeDocAnterior preference.
				// The company and service type then come from paramsTipImpCTe and are passed to
				// the helper only in that branch.
				if (tipoImportacaoCTe.equals(TipoImportacaoCTe.DOCUMENTOANTERIOR)) {
					boolean importaCTeDocAnterior = XMLUtils.getContentChildAsBoolean(paramsCte, "importarCTeDocAnterior");
					if(tipoImportacaoCTe.equals(TipoImportacaoCTe.DOCUMENTOANTERIOR)) {
						
						if (!importaCTeDocAnterior) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00234", new Exception("Configurações para importar CT-e como Documento Anterior não informada. Acesse Outras Opções > Preferências para Importar CT-e > CT-e como Documento Anterior"));
						}
						
						codEmp = XMLUtils.getContentChildAsBigDecimal(paramsTipImportacaoCTe, "codEmp");
						tipoServicoCTe = XMLUtils.getContentChildAsString(paramsTipImportacaoCTe, "tipServico");
					}
				}
				
				// A CT-e (TIPO "C") whose TIPIMPCTE maps to INDEFINIDO, such as a null or unknown
				// code, cannot be processed and names the file in the error.
				if( "C".equals(tipoDocumento) && TipoImportacaoCTe.INDEFINIDO.equals(tipoImportacaoCTe)) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00235", new Exception("Informe o 'Tipo de Importação de CTe' para o arquivo: " + nuArquivo.toString() + "."));
				}

				// SITUACAOMDE "3" is rejected with the message that the MD-e recorded the
				// operation as not performed. Other values pass.
				if ("3".equals(xmlNotasImportacaoVO.asString("SITUACAOMDE"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00236", new Exception("Não é possível processar esta importação, pois foi indicado através do MD-e que esta operação não foi realizada."));
				}

				// The stored XML and the access key must both be present before the situation
				// check and parsing. An empty CHAVEACESSO also blocks the existing-note search
				// that relies on it.
				if (xmlNotasImportacaoVO.asClob("XML") == null) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00237", new Exception("Não é possível processar esta importação, pois ela não possui XML."));
				}
				
				if (StringUtils.isEmpty(xmlNotasImportacaoVO.asString("CHAVEACESSO"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06472", new Exception("Não é possível processar esta importação, pois não possui a Chave da Nota."));
				}

				validaUsoAutorizado(xmlNotasImportacaoVO);
				
				Document nfeDoc = XMLUtils.buildDocumentFromString(new String(xmlNotasImportacaoVO.asClob("XML")));
				Element infElement = nfeDoc.getRootElement();

				
				// For MD-e downloads, the stored XML is re-serialized and saved again through
				// saveArquivo with the same NUARQUIVO, inside a transaction and an open JDBC
				// session. Any non-empty aviso text counts as an error and skips processing for
				// this file. The record is then reloaded so the next steps see the columns that
				// saveArquivo changed.
				boolean importadoMDe = xmlNotasImportacaoVO.asBoolean("IMPORTADOMDE");
				final FinalWrapper<Boolean> erroAoSalvarArquivoMDe = new FinalWrapper<>(false);
				
				if(importadoMDe){
					final byte[] b = XMLUtils.getXMLString(infElement, "UTF8").getBytes();
					final BigDecimal nuArquivoFinal = nuArquivo;
					hnd.execWithTX(new JapeSession.TXBlock() {
						@Override
						public void doWithTx() throws Exception {
							JdbcWrapper jdbc = null;
							try {
								jdbc = dwfEntityFacade.getJdbcWrapper();
								jdbc.openSession();
								// The importadoMDe attribute stays on the shared params element,
								// so files processed later in the loop also see it.
								params.setAttribute("importadoMDe", String.valueOf(importadoMDe));
								Element avisoArquivo = saveArquivo(b, "Arquivo baixado pelo MD-e",null, dwfEntityFacade, nuArquivoFinal,params,paramsNFe);
								if (avisoArquivo != null && StringUtils.getEmptyAsNull(XMLUtils.getContentAsString(avisoArquivo)) != null) {
									msgBuf.append(XMLUtils.getContentAsString(avisoArquivo));
									erroAoSalvarArquivoMDe.setWrapperReference(true);
								}
							}
							finally
							{
								JdbcWrapper.closeSession(jdbc);
							}
						}
					});
					xmlNotasImportacaoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ImportacaoXMLNotas", nuArquivo);
				}
				// Processing continues when the file was not an MD-e download, or when its re-save
				// returned no message text.
				if(!importadoMDe || !erroAoSalvarArquivoMDe.getWrapperReference()){
					if ( TipoImportacaoCTe.CANCELAMENTO.equals(tipoImportacaoCTe) ) {
						ImportacaoXMLCancelamentoCTeHelper importacaoXMLCancelamentoCTeHelper = new ImportacaoXMLCancelamentoCTeHelper(null, dwfEntityFacade);
						boolean possuiDivergencia = importacaoXMLCancelamentoCTeHelper.processar(AuthenticationInfo.getCurrent().getUserID(), xmlNotasImportacaoVO.asBigDecimal("NUARQUIVO"));
						if (possuiDivergencia) {
							if (msgBuf.length() > 0) {
								msgBuf.append("\r\n");
							}
							msgBuf.append(String.format("Divergências na importação. Arquivo: %s - %s", xmlNotasImportacaoVO.asBigDecimal("NUARQUIVO"), xmlNotasImportacaoVO.asString("NOMEARQUIVO")));
						} else {
							msgBuf.append(String.format("Processamento do cancelamento do CT-e do arquivo: %s - %s concluído com sucesso!", xmlNotasImportacaoVO.asBigDecimal("NUARQUIVO"), xmlNotasImportacaoVO.asString("NOMEARQUIVO")));
						}
					} else {
						XmlNotaCompra xmlNota = null;
						boolean ehNFe = "N".equals(xmlNotasImportacaoVO.asString("TIPO"));
						// Se já existe uma nota para a chave, o XML é vinculado a ela e o processamento termina com um aviso.
						DynamicVO notaVinculadaVO = vinculaNotaExistenteMDE(xmlNotasImportacaoVO, hnd, dwfEntityFacade);
						
						if (notaVinculadaVO != null){
							if ("L".equals(notaVinculadaVO.asString("STATUSNOTA"))){
								XMLUtils.addCDATAContentElement(aviso, "AVISO", "Para a chave NF-e " + notaVinculadaVO.asString("CHAVENFE") + " já existe uma nota com número único " + notaVinculadaVO.asLong("NUNOTA") + " confirmada.\n\n" +"Por isso o XML processado foi vinculado a esta nota, e seu status foi alterado para \"Importado\".");
							}
							else{
								XMLUtils.addCDATAContentElement(aviso, "AVISO", "Para a chave NF-e " + notaVinculadaVO.asString("CHAVENFE") + " já existe uma nota com número único " + notaVinculadaVO.asLong("NUNOTA") + ".\n\n" + "O XML processado foi vinculado à esta nota, e seu status foi alterado para \"Importado\".\n\n" + "Caso deseje processar o XML pelo portal de importação, é preciso excluir a nota da central de compras e importá-la novamente.");
							}
							
							ctx.getBodyElement().addContent(aviso);
							return;
						}
						
						// Se tem que simular impostos, devo ler a TOP de simulação define no parametro de entrada.
						DynamicVO topSimulacaoVO = null;
						boolean usaTopSimulacaoImpostos = false;
						// The simulation operation type is used only when the record has a
						// TipoOperacao whose CALCICMS occurs in "A-B", as "A" or "B" do, and the
						// requested simulation code is greater than zero. A null or zero code
						// leaves usaTopSimulacaoImpostos false.
						if ( xmlNotasImportacaoVO.asDymamicVO("TipoOperacao") != null && ("A-B".indexOf(xmlNotasImportacaoVO.asString("TipoOperacao.CALCICMS")) > -1) && (BigDecimalUtil.getValueOrZero(codTipOperSimulacaoNotaCompra).compareTo(BigDecimal.ZERO) > 0) ) {
							topSimulacaoVO = ComercialUtils.getTipoOperacao(codTipOperSimulacaoNotaCompra);
							usaTopSimulacaoImpostos = true;
						}						
						
						ImportacaoXmlNotaCompraHelper importacaoHelper = new ImportacaoXmlNotaCompraHelper(null, nuArquivo, xmlNotasImportacaoVO.asBigDecimal("NUNOTA"), xmlNotasImportacaoVO.asString("CHAVEACESSO"), dwfEntityFacade, xmlNotasImportacaoVO.asBigDecimal("CODVEND"), xmlNotasImportacaoVO.asDymamicVO("TipoOperacao"), topSimulacaoVO, xmlNotasImportacaoVO.asDymamicVO("TipoNegociacao"));
						importacaoHelper.setUsaTopParaSimulacaoImpostos(usaTopSimulacaoImpostos);
						importacaoHelper.setImportacaoXmlNotaVO(xmlNotasImportacaoVO);

						// The XML wrapper is chosen by document kind. NF-e uses the own-emission
						// or the third-party purchase class. CT-e uses document-anterior, own
						// emission (which needs paramsCte and rejects substitution CT-e), or the
						// third-party purchase class.
						if (ehNFe) {
							if (ehNFeEmissaoPropria) {
								xmlNota = new NfeXmlNotaEmissaoPropria(infElement, paramsNFeEmissaoPropria, tipoNFe);
							} else {
								xmlNota = new NfeXmlNotaCompra(infElement);
								xmlNota.setRealizarConvCSTdeIPI(realizarConvCSTdeIPI);
							}
						} else {
							if (TipoImportacaoCTe.DOCUMENTOANTERIOR.equals(tipoImportacaoCTe)) {
								xmlNota = new CteXmlDocumentoAnterior(infElement, paramsCte);
								importacaoHelper.setCodEmp(codEmp);
								importacaoHelper.setStrTipoServicoCTe(tipoServicoCTe);
							} else if (TipoImportacaoCTe.EMISSAOPROPRIA.equals(tipoImportacaoCTe)) {
								if (paramsCte == null) {
									throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00238", new Exception("Não foram encontradas configurações para importação do CT-e. Acesse 'Outras Opções' e preencha esssas informações."));
								}
								xmlNota = new CteXmlEmissaoPropria(infElement, paramsCte);
								
								if (xmlNota.getDiversos().isCteSubstituicao()) {
									throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00239", new Exception("Sistema não esta preparado para importar CTe de Substituição como Emissão Própria"));
								}
							}
							else{
								if (paramsCte == null) {
									throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00238", new Exception("Não foram encontradas configurações para importação do CT-e. Acesse 'Outras Opções' e preencha esssas informações."));
								}
								
								// paramsCte is shared by every file in the loop, so the previous
								// file's dtVencDigitado is removed before this file's DTVENC, if
								// any, is added. Otherwise a due date could carry over to the next
								// CT-e.
								if(XMLUtils.getChild(paramsCte, "dtVencDigitado") != null) {
								    paramsCte.removeChild("dtVencDigitado");
								}
								if(!StringUtils.isEmpty(xmlNotasImportacaoVO.asTimestamp("DTVENC"))){
									XMLUtils.addContentElement(paramsCte, "dtVencDigitado", xmlNotasImportacaoVO.asTimestamp("DTVENC"));
								}
								xmlNota = new CteXmlNotaCompra(infElement, paramsCte);
							}
						}

						importacaoHelper.setXmlNotaCompra(xmlNota);
						importacaoHelper.setExigeLiberacaoImposto(exigeLiberacaoImposto);
						importacaoHelper.setExigeConverterOrig(exigeConverterOrig);
						// A missing product-registration liberation type defaults to "NN", a
						// missing allocation criterion to "V", and a missing freight tolerance to
						// zero, so the helper never receives null for these.
						importacaoHelper.setTipoLiberacaoCadProduto(tipoLiberacaoCadProduto==null ? "NN" :tipoLiberacaoCadProduto);
						importacaoHelper.setTipoLiberacaoCadProdutoNcm(tipoLiberacaoCadProdutoNcm==null ? "NN" :tipoLiberacaoCadProdutoNcm);
						importacaoHelper.setTipoLiberacaoCadProdutoCest(tipoLiberacaoCadProdutoCest==null ? "NN" :tipoLiberacaoCadProdutoCest);
						importacaoHelper.setTipoLiberacaoCadProdutoOrigem(tipoLiberacaoCadProdutoOrigem==null ? "NN" :tipoLiberacaoCadProdutoOrigem);
						importacaoHelper.setTipoLiberacaoCadProdutoFci(tipoLiberacaoCadProdutoFci==null ? "NN" :tipoLiberacaoCadProdutoFci);
						importacaoHelper.setExigeVinculoNota(exigeVinculoNota);
						importacaoHelper.setExigePedFrete(exigePedFrete);
						importacaoHelper.setVinculaNotaNaoEletronica(vinculaNotaNaoEletronica);
						importacaoHelper.setExigeCteComplementado(exigeCteComplementado);
						importacaoHelper.setTipoCriterioRateio(tipoCriterioRateio==null?"V":tipoCriterioRateio);
						importacaoHelper.setToleranciaPedFreteCTe(toleranciaPedFreteCTe==null?BigDecimal.ZERO:toleranciaPedFreteCTe);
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
						importacaoHelper.setPermiteSelectParceiroMesmoCnpj(permiteSelectParceiroMesmoCnpj);
						importacaoHelper.setPermiteSelectParceiroMesmoCnpjCte(permiteSelectParceiroMesmoCnpjCte);
						importacaoHelper.setFiltraSomentePedidos(isFiltraSomentePedidos);
						importacaoHelper.setImportDadosIntermed(isImportDadosIntermed);
						importacaoHelper.setImportDadosIntermedEp(isImportDadosIntermedEp);
						importacaoHelper.setPriorizaDescricaoVinculacaoProdutos(priorizaDescricaoVinculacaoProdutos);
						importacaoHelper.setApuraDivergenciaICMSST(apuraDivergenciaICMSST);
						importacaoHelper.setDtPrevEntr(dtPrevEntr);
						importacaoHelper.setQtdDiasDtExtemporanea(qtdDiasDtExtemporanea);
						importacaoHelper.setParamVariacaoMaxQtd(paramVariacaoMaxQtd);
						importacaoHelper.setParamLimiteDivergST(paramLimiteDivergST);
						importacaoHelper.setConfigCentroDoResultado(paramCentroDoResultado);
						importacaoHelper.setConfigNatureza(paramNatureza);
						importacaoHelper.setConfigProjeto(paramProjeto);
						importacaoHelper.setConfigComprador(paramComprador);
						importacaoHelper.setConfigTipoDeNegociacao(paramTipoDeNegociacao);
						importacaoHelper.setConfigNumCotacao(paramNumCotacao);
						importacaoHelper.setConfigObservacao(paramObservacao);
						importacaoHelper.setConfigObservacaoItem(paramObservacaoItem);
						importacaoHelper.setParamValidacaoDoFinanceiro(paramValidacaoDoFinanceiro);
						importacaoHelper.setParamCopiaDeRateio(paramCopiaDeRateio);
						importacaoHelper.setCodParcPedidos(codParc);
						importacaoHelper.setConsideraIEParaBuscaParceiro(paramconsideraIEBuscaParceiroNaImportacaoXML);
						importacaoHelper.setValidaControleAdicional(paramValidaControleAdicional);
						importacaoHelper.setCodEmpTela(xmlNotasImportacaoVO.asBigDecimalOrZero("CODEMP"));
						importacaoHelper.setMovPrioriChaveDuplic(movPrioriVinChaveDuplic);
						importacaoHelper.setVincularCTeComplOrigem(vincularCTeComplOrigem);
						importacaoHelper.setConsiderarParcDestParcEntrega(considerarParcDestParcEntrega);
						importacaoHelper.setVinculoManualDevol(vinculoManualDevol);
						importacaoHelper.setRealizarConvCSTdeIPI(realizarConvCSTdeIPI);
						importacaoHelper.setConsiderarValoresIPIDevolVenda(considerarValoresIPIDevolVenda);
						importacaoHelper.setConsiderarCFOPdeBonificacaoImportacaoXML(considerarCFOPdeBonificacaoImportacaoXML);
						importacaoHelper.setGravaChaveRefInexistente(gravaChaveRefInexistente);
						importacaoHelper.setAtualizarCodEAN(atualizarCodEAN);
						importacaoHelper.setgravaCsonFornecSN(gravaCsonFornecSN);

						boolean validacaoCpfConfirmada = XMLUtils.getContentChildAsBoolean(params,"ACEITACPFSEMIE");
						
						// Sets the first-validation session flag from this record's NUNOTA just
						// before validarXML, which runs in the same session.
						putIsPrimeiraValidacaoDevolucao(xmlNotasImportacaoVO);
						
						// Runs without a validacoes element. A true result means divergences were
						// recorded, and the message then names the file instead of reporting
						// success.
						boolean possuiDivergencia = importacaoHelper.validarXML(null, tipoImportacaoCTe, validacaoCpfConfirmada);
						if (possuiDivergencia) {
							if (msgBuf.length() > 0) {
								msgBuf.append("\r\n");
							}
							msgBuf.append(String.format("Divergências na importação. Arquivo: %s - %s", xmlNotasImportacaoVO.asBigDecimal("NUARQUIVO"), xmlNotasImportacaoVO.asString("NOMEARQUIVO")));
						} else {
							if (msgBuf.length() > 0) {
								msgBuf.append("\r\n");
							}
							// Success text depends on the document. NF-e shows the note number
							// from the import record when it is non-zero. CT-e shows the financial
							// number and the note number that the helper reports as imported, each
							// only when present.
							if (ehNFe) {
								StringBuilder strBuilder = new StringBuilder();
								strBuilder.append(String.format("Arquivo NF-e:\n %s - %s \n", xmlNotasImportacaoVO.asBigDecimal("NUARQUIVO"), xmlNotasImportacaoVO.asString("NOMEARQUIVO")));
								if (xmlNotasImportacaoVO.asBigDecimalOrZero("NUNOTA").compareTo(BigDecimal.ZERO) != 0) {
									strBuilder.append(String.format("Nro. Único Nota: %s\n", xmlNotasImportacaoVO.asBigDecimalOrZero("NUNOTA").toPlainString() ));
								}								
								strBuilder.append("importado com sucesso!");
								msgBuf.append(strBuilder.toString());
							} else {
								StringBuilder strBuilder = new StringBuilder();
								strBuilder.append(String.format("Arquivo CT-e:\n %s - %s \n", xmlNotasImportacaoVO.asBigDecimal("NUARQUIVO"), xmlNotasImportacaoVO.asString("NOMEARQUIVO")));
								if (StringUtils.isNotEmpty(importacaoHelper.getNroUnicoImportado())) {
									strBuilder.append(String.format("Nro. Único Financeiro: %s\n", importacaoHelper.getNroUnicoImportado() ));
								}
								if (importacaoHelper.getNroUnicoNotaImportado().compareTo(BigDecimal.ZERO) != 0) {
									strBuilder.append(String.format("Nro. Único Nota: %s\n", importacaoHelper.getNroUnicoNotaImportado().toPlainString() ));
								}								
								strBuilder.append("inserido com sucesso!");
								msgBuf.append(strBuilder.toString());
							}
							
							// Lot-tracking notices depend on the NF-e version. Version 4 reports
							// rastro data imported or not imported, and referenced keys missing
							// from the system. Older versions report medicine lots instead.
							if (importacaoHelper.ehNFeVersao4()) {
								if(importacaoHelper.temInfRastroEstoqueNaoImportadas()) {
									msgBuf.append("\n\nXML contém itens com rastreamento de lote e os produtos equivalentes não possuem rastreamento de lote configurado. Estes produtos foram importados sem os dados dos lotes, datas de validade e de fabricação.");
								}
								if(importacaoHelper.temInfRastroEstoqueImportadas()) {
									msgBuf.append("\n\nXML contém itens com rastreamento de lote e os mesmos foram importados e podem ser visualizados na central de notas.");
								}
								
								if (importacaoHelper.isChaveInexistenteRef() && gravaChaveRefInexistente){
									msgBuf.append("\n\nInformar os dados referente a Data Documento e Tipo de Operação das Chaves Referenciadas inexistentes no sistema, para devida integração das informações.");
								}
							} else {
								if (importacaoHelper.isProdSemLoteMedicamento()) {
									msgBuf.append("\n\nXML contém item(ns) com lote(s) de medicamento(s) e o(s) produto(s) cadastrado(s) não é(são) controlado(s) por lote. Este(s) produto(s) serão importados sem os dados do(s) lote(s)");
								} else if (importacaoHelper.hasLoteMedicamentoImportado()) {
									msgBuf.append("\n\nXML contém item(ns) com lote(s) de medicamento(s) e o(s) mesmo(s) foi(ram) importado(s) e pode(m) ser vizualizado(s) na Central de Notas.");
								}
							}
					
							// When an own-emission NF-e with several items could not be linked to
							// all referenced notes, the text points to the purchase central for
							// TIPONFE "L" and to the sales central otherwise. It is followed by
							// the list of note numbers.
							if (importacaoHelper.isNFeEmissaoPropriaComVariosItens()) {

								if ("L".equals(tipoNFe)) {
									msgBuf.append("\n\nA NFe importada de Devolução de Compra(Emissão Própria) possui múltiplos itens e não foi possível vinculá-los a todas as notas referenciadas no XML. É necessário realizar essa ligação manualmente através da Central de Compras. Nota Nro. Único: ");
								} else {
									msgBuf.append("\n\nA NFe importada de Devolução de Venda(Emissão Própria) possui múltiplos itens e não foi possível vinculá-los a todas as notas referenciadas no XML. É necessário realizar essa ligação manualmente através da Central de Vendas. Nota Nro. Único: ");
								}

								populaChavesReferenciadas(msgBuf,importacaoHelper.getNotasReferenciadasLigadasANFeEmissaoPropria());
							} else if (!importacaoHelper.getNotasReferenciadasLigadasANFeEmissaoPropria().isEmpty()) {
								msgBuf.append("\n\nForam encontradas chaves referenciadas no XML importado cujas notas possuem vários itens, não sendo possível resolver a ligação dos mesmos (TGFVAR). Essa ligação deverá ser realizada manualmente através da Central de Notas. Nro. Único: ");
								populaChavesReferenciadas(msgBuf,importacaoHelper.getNotasReferenciadasLigadasANFeEmissaoPropria());
							}
						}
					
						if (importacaoHelper.isTipoNegociacaoAlterado()) {
							msgBuf.append("\n\nTipo de negociação alterado. Isso ocorreu por que o Tipo de Negociação original esta inativado ou com vencimento fixo.");
						}
					}
				}
				// With multiplosAvisos, each file's text becomes its own CDATA "aviso" inside
				// "avisos", and ultimoAviso keeps only the latest. Without it, the texts of all
				// files are concatenated into ultimoAviso with no separator.
				if (StringUtils.isNotEmpty(msgBuf.toString())){
					if(multiplosAvisos){
						ultimoAviso = msgBuf.toString();
						XMLUtils.addCDATAContentElement(avisos, "aviso", ultimoAviso);
						continue;
					}
					ultimoAviso += msgBuf.toString();
				}
			}

			// The response gets the "avisos" list when multiplosAvisos is set and more than one
			// file was requested. Otherwise it gets one "aviso" with an AVISO CDATA child. For
			// example, multiplosAvisos with one file gives that file's text as a single AVISO.
			if (StringUtils.isNotEmpty(ultimoAviso)) {
				if(multiplosAvisos && arquivos.size() != 1){
					ctx.getBodyElement().addContent(avisos);
					return;
				}
				Element aviso = new Element("aviso");
				XMLUtils.addCDATAContentElement(aviso, "AVISO", ultimoAviso);
				ctx.getBodyElement().addContent(aviso);
				return;
			}
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// The screen-processing entry is removed on every exit path, including early returns
			// and exceptions, so later screen or job runs are not blocked by this call.
			if (StringUtils.isNotEmpty(IDProcessoJob)) {
				SemaforoProcessamentoXML.removeProcessamentoTela(IDProcessoJob);
			}
			
			JapeSession.close(hnd); // finaliza a sessão criada pela propria chamada.
		}
	}

	/**
	 * Método que verifica se a NF-e é de Emissão Propria, isso afeta as regras de importação de XML.
	 */
	private boolean ehNFeEmissaoPropria(String tipoNFe) {
		// Own-emission NF-e types are V, E, L, C, J and P. A null or any other code, including "N"
		// and "D", counts as third-party.
		boolean ehNFeEmissaoPropria = "V".equals(tipoNFe) || "E".equals(tipoNFe) || "L".equals(tipoNFe) || "C".equals(tipoNFe) || "J".equals(tipoNFe) || "P".equals(tipoNFe);
		return ehNFeEmissaoPropria;
	}

	/**
	 * Validates and processes the single import named by the nuArquivo attribute. It supports
	 * reprocessing, CT-e cancellation, linking an MD-e import to an existing note, and full
	 * validation through ImportacaoXmlNotaCompraHelper with the request's validacoes element.
	 * Non-job calls register with SemaforoProcessamentoXML like processarArquivo. The response
	 * gets an aviso only when a success message was built.
	 */
	public void validarImportacao(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		String IDProcessoJob = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			// Evento disparado por um usuário, diferente de um job
			if (!XMLUtils.getContentChildAsBoolean(params, "jobProcessamento")) {
				// Registra que a tela está processando XML para não deixar o job processar ao mesmo tempo.
				IDProcessoJob = SemaforoProcessamentoXML.registraProcessamentoTela();
			}

			Element paramsCte = XMLUtils.getChild(params, "paramsCte");
			Element paramsLibDivergencia = XMLUtils.getChild(params, "paramsLibDivergencia");
			Element paramsTipImportacaoCTe = XMLUtils.getChild(params, "paramsTipImpCTe");
			Element paramsNFe = XMLUtils.getChild(params, "paramsNFe");
			Element paramsNFeEmissaoPropria = XMLUtils.getChild(params, "paramsNFeEmissaoPropria");
			Element paramsConfiguracaoModeloCFOP = XMLUtils.getChild(params, "paramsModeloPorCFOPs");

			boolean isFiltraSomentePedidos = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "filtraSomentePedidos"));
			
			boolean gravaChaveRefInexistente = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "gravaChaveRefInexistente"));
			
			boolean gravaCsonFornecSN = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "gravaCsonFornecSN"));
			
			TipoImportacaoCTe tipoImportacaoCTe = TipoImportacaoCTe.INDEFINIDO;
			BigDecimal codEmpTipImpCTe = null;
			String tipServicoImpCTe = null;

			BigDecimal nuArquivo = XMLUtils.getAttributeAsBigDecimal(params, "nuArquivo");

			// Reprocessing happens before the record is loaded or checked, and returns without any
			// response content.
			boolean reprocessar = XMLUtils.getAttributeAsBoolean(params, "reprocessar");
			
			if (reprocessar) {
				reprocessar(nuArquivo, dwfEntityFacade);
				return;
			}

			// Código do pedido de frete ligado a nota fiscal (se houver)
			Element pedidoLigadoFreteElem = XMLUtils.getChild(params, "pedidoFreteLigado");
			BigDecimal pedidoFreteLigado = BigDecimal.ZERO;
			BigDecimal vlrPedidoFrete = BigDecimal.ZERO;
			if (pedidoLigadoFreteElem != null) {
				pedidoFreteLigado = BigDecimalUtil.strToBigDecimalDef(pedidoLigadoFreteElem.getAttributeValue("nroPedidoFrete"), BigDecimal.ZERO);
				vlrPedidoFrete = BigDecimalUtil.strToBigDecimalDef(pedidoLigadoFreteElem.getAttributeValue("vlrPedidoFrete"), BigDecimal.ZERO);
			}

			DynamicVO xmlNotasImportacaoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ImportacaoXMLNotas", nuArquivo);

			String strTipImpCTe = xmlNotasImportacaoVO.asString("TIPIMPCTE");
			String tipoDocumento = xmlNotasImportacaoVO.asString("TIPO");
			xmlNotasImportacaoVO.asString("TIPONFE");

			// Read before the import type is known and used only if the record turns out to be a
			// document-anterior CT-e.
			boolean importaCTeDocAnterior = XMLUtils.getContentChildAsBoolean(paramsCte, "importarCTeDocAnterior");

			tipoImportacaoCTe = getTipoImportacaoCTe(strTipImpCTe);

			// Objeto que será utilizado para exibir avisos
			Element aviso = new Element("aviso");

			StringBuilder msg = new StringBuilder();

			if (xmlNotasImportacaoVO.asClob("XML") == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00240", new Exception("Não é possível processar esta importação, pois ela não possui XML."));
			}

			validaUsoAutorizado(xmlNotasImportacaoVO);
			

			// For a cancellation, success text is produced only when processar reports no
			// divergences. With divergences, the response stays without an aviso.
			if (TipoImportacaoCTe.CANCELAMENTO.equals(tipoImportacaoCTe)) {
				ImportacaoXMLCancelamentoCTeHelper importacaoXMLCancelamentoCTeHelper = new ImportacaoXMLCancelamentoCTeHelper(null, dwfEntityFacade);
				boolean possuiDivergencias = importacaoXMLCancelamentoCTeHelper.processar(AuthenticationInfo.getCurrent().getUserID(), xmlNotasImportacaoVO.asBigDecimal("NUARQUIVO"));
				if (!possuiDivergencias) {
					msg.append(String.format("Processamento do cancelamento do CT-e do arquivo: %s - %s concluído com sucesso!", xmlNotasImportacaoVO.asBigDecimal("NUARQUIVO"), xmlNotasImportacaoVO.asString("NOMEARQUIVO")));
				}
			} else {
				if (tipoImportacaoCTe.equals(TipoImportacaoCTe.DOCUMENTOANTERIOR)) {
					if (!importaCTeDocAnterior) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00241", new Exception("Configurações para importar CT-e como Documento Anterior não informada. Acesse Outras Opções > Preferências para Importar CT-e > CT-e como Documento Anterior"));
					}

					codEmpTipImpCTe = XMLUtils.getContentChildAsBigDecimal(paramsTipImportacaoCTe, "codEmp");
					tipServicoImpCTe = XMLUtils.getContentChildAsString(paramsTipImportacaoCTe, "tipServico");
				}

				// The CT-e import type must be set. Unlike processarArquivo, this message does not
				// name the file, because only one file is involved.
				if ("C".equals(tipoDocumento) && TipoImportacaoCTe.INDEFINIDO.equals(tipoImportacaoCTe)) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00242", new Exception("Informe o 'Tipo de Importação de CTe'"));
				}

				boolean ehNFeEmissaoPropria = ehNFeEmissaoPropria(xmlNotasImportacaoVO.asString("TIPONFE"));

				boolean exigeLiberacaoImposto = "S".equals(XMLUtils.getContentChildAsString(paramsLibDivergencia, "exigeLiberacaoImposto"));
				boolean exigeConverterOrig = "S".equals(XMLUtils.getContentChildAsString(paramsLibDivergencia, "exigeConverterOrig"));
				String tipoLiberacaoCadProduto = XMLUtils.getContentChildAsString(paramsLibDivergencia, "tipoLiberacaoCadProduto");
				String tipoLiberacaoCadProdutoNcm = XMLUtils.getContentChildAsString(paramsLibDivergencia, "tipoLiberacaoCadProdutoNcm");
				String tipoLiberacaoCadProdutoCest = XMLUtils.getContentChildAsString(paramsLibDivergencia, "tipoLiberacaoCadProdutoCest");
				String tipoLiberacaoCadProdutoOrigem = XMLUtils.getContentChildAsString(paramsLibDivergencia, "tipoLiberacaoCadProdutoOrigem");
				String tipoLiberacaoCadProdutoFci = XMLUtils.getContentChildAsString(paramsLibDivergencia, "tipoLiberacaoCadProdutoFci");

				String exigeVinculoNota = XMLUtils.getContentChildAsString(paramsCte, "exigeVinculoNota");
				boolean exigePedFrete = XMLUtils.getContentChildAsBoolean(paramsCte, "exigePedFrete");
				boolean vinculaNotaNaoEletronica = XMLUtils.getContentChildAsBoolean(paramsCte, "vinculaNotaNaoEletronica");
				boolean exigeCteComplementado = XMLUtils.getContentChildAsBoolean(paramsCte, "exigeCteComplementado");
				String tipoCriterioRateio = XMLUtils.getContentChildAsString(paramsCte, "criterioRateio");
				BigDecimal toleranciaPedFreteCTe = XMLUtils.getContentChildAsBigDecimal(paramsCte, "tolerancia");
				String movPrioriVinChaveDuplic = XMLUtils.getContentChildAsString(paramsCte, "movPrioriVinChaveDuplic");
				boolean vincularCTeComplOrigem = XMLUtils.getContentChildAsBoolean(paramsCte, "vincularCTeComplOrigem");
				boolean considerarParcDestParcEntrega = XMLUtils.getContentChildAsBoolean(paramsCte, "considerarParcDestParcEntrega");

				boolean permiteSelectParceiroMesmoCnpjCte = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsCte, "permiteSelectParceiroMesmoCnpjCte")) ? false : "S".equals(XMLUtils.getContentChildAsString(paramsCte, "permiteSelectParceiroMesmoCnpjCte"));
				String importarTransportadora = XMLUtils.getContentChildAsString(paramsNFe, "importarTransportadora");
				boolean atualizarCodAnvisa = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "atualizarCodAnvisa"));
				boolean atualizarInfoCombustivel = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "atualizarInfoCombustivel"));
				boolean usarTributacaoSistema = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "usarTributacaoSistema"));
				boolean converterCSTParaCSTAnt = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "converterCSTParaCSTAnt"));
				boolean desconsiderarValidacao = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "desconsiderarValidacao"));
				BigDecimal nuNotaModeloProdutorRural = XMLUtils.getContentChildAsBigDecimal(paramsNFe, "nuNotaModeloProdutorRural");
				String usarComoDtFaturamento = XMLUtils.getContentChildAsString(paramsNFe,"usarComoDtFaturamento");
				String dtPrevEntr = XMLUtils.getContentChildAsString(paramsNFe,"dtPrevEntr");
				BigDecimal paramVariacaoMaxQtd = BigDecimalUtil.isEmpty(XMLUtils.getContentChildAsBigDecimal(paramsNFe, "variacaoMaxQtd")) ? BigDecimal.ZERO : XMLUtils.getContentChildAsBigDecimal(paramsNFe,"variacaoMaxQtd");
				BigDecimal paramLimiteDivergST = BigDecimalUtil.isEmpty(XMLUtils.getContentChildAsBigDecimal(paramsNFe,"limiteDivergST")) ? BigDecimal.ZERO : XMLUtils.getContentChildAsBigDecimal(paramsNFe,"limiteDivergST");
				boolean paramValidaControleAdicional = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "validaControleAd")) ? true : "S".equalsIgnoreCase(XMLUtils.getContentChildAsString(paramsNFe, "validaControleAd"));
				boolean atualizarCodEAN = "S".equals(XMLUtils.getContentChildAsString(paramsNFe,"atualizarCodEAN"));
				String paramCentroDoResultado = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "centroDoResultado")) ? PrioridadeConfiguracaoDocumento.MODELO.getValue() : XMLUtils.getContentChildAsString(paramsNFe, "centroDoResultado");
				String paramNatureza = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "natureza")) ? PrioridadeConfiguracaoDocumento.MODELO.getValue() : XMLUtils.getContentChildAsString(paramsNFe, "natureza");
				String paramProjeto = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "projeto")) ? PrioridadeConfiguracaoDocumento.MODELO.getValue() : XMLUtils.getContentChildAsString(paramsNFe, "projeto");
				String paramComprador = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "comprador")) ? PrioridadeConfiguracaoDocumento.PEDIDO_XML_PEDIDO_LIGADO_MANUAL.getValue() : XMLUtils.getContentChildAsString(paramsNFe, "comprador");
				String paramTipoDeNegociacao = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "tipoDeNegociacao")) ? PrioridadeConfiguracaoDocumento.PEDIDO_XML_PEDIDO_LIGADO_MANUAL_MODELO.getValue() : XMLUtils.getContentChildAsString(paramsNFe, "tipoDeNegociacao");
				String paramNumCotacao = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "numCotacao")) ? PrioridadeConfiguracaoDocumento.PEDIDO_XML_PEDIDO_LIGADO_MANUAL_MODELO.getValue() : XMLUtils.getContentChildAsString(paramsNFe, "numCotacao");
				String paramObservacao = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "observacao")) ? PrioridadeConfiguracaoDocumento.XML.getValue() : XMLUtils.getContentChildAsString(paramsNFe, "observacao");
				boolean paramObservacaoItem = "S".equalsIgnoreCase(XMLUtils.getContentChildAsString(paramsNFe, "observacaoItem"));
				boolean paramConsideraIENaImportacao = "S".equalsIgnoreCase(XMLUtils.getContentChildAsString(paramsNFeEmissaoPropria, "chkvalidaCadastroParceiroNaImportacaoXML"));
				String paramValidacaoDoFinanceiro = !ehNFeEmissaoPropria ? (StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "validacaoDoFinanceiro")) ? "N" : XMLUtils.getContentChildAsString(paramsNFe, "validacaoDoFinanceiro")) : (StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFeEmissaoPropria, "validacaoDoFinanceiroEmissaoPropria")) ? "N" : XMLUtils.getContentChildAsString(paramsNFeEmissaoPropria, "validacaoDoFinanceiroEmissaoPropria"));
				String paramCopiaDeRateio = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "copiaDeRateio")) ? "N" : XMLUtils.getContentChildAsString(paramsNFe, "copiaDeRateio");
				boolean permiteAlteracaoNotaNaCentral = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "permiteAlteracaoNotaNaCentral")) ? true : "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "permiteAlteracaoNotaNaCentral"));
				boolean permiteSelectParceiroMesmoCnpj = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "permiteSelectParceiroMesmoCnpj")) ? false : "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "permiteSelectParceiroMesmoCnpj"));
				boolean priorizaDescricaoVinculacaoProdutos = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "priorizaDescricaoVinculacaoProdutos"));
				
				boolean apuraDivergenciaICMSST = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "apuraDivergenciaICMSST"));
				boolean vinculoManualDevol = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "vinculoManualDevol"));
				
				boolean realizarConvCSTdeIPI = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "realizarConvCSTdeIPI"));

				boolean considerarValoresIPIDevolVenda = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "considerarValoresIPIDevolVenda"));

				boolean considerarCFOPdeBonificacaoImportacaoXML = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "considerarCFOPdeBonificacaoImportacaoXML"));

				Element validacoesElement = params.getChild("validacoes");

				// The stored XML is read straight from the CLOB characters, with external general
				// entities, parameter entities and external DTD loading all turned off.
				SAXBuilder sax = new SAXBuilder();
				// O XML vem de fora: entidades e DTDs externos não são carregados
				sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
				sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				sax.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				Document nfeDoc = sax.build(new CharArrayReader(xmlNotasImportacaoVO.asClob("XML")));
				
				Element infElement = nfeDoc.getRootElement();

				XmlNotaCompra xmlNota = null;
				
				// The existing-note link is checked before the helper is built. A match returns
				// immediately with the aviso and skips validation.
				DynamicVO notaVinculadaVO = vinculaNotaExistenteMDE(xmlNotasImportacaoVO, hnd, dwfEntityFacade);

				BigDecimal codParc = null;

				// codParceiro is optional here too. A parse failure leaves codParc null.
				try {
					codParc = XMLUtils.getContentChildAsBigDecimal(params, "codParceiro");
				}catch (Exception e){}

				if(notaVinculadaVO != null) {
					if("L".equals(notaVinculadaVO.asString("STATUSNOTA"))) {
						XMLUtils.addCDATAContentElement(aviso, "AVISO", "Para a chave NF-e " + notaVinculadaVO.asString("CHAVENFE") + " já existe uma nota com número único " + notaVinculadaVO.asLong("NUNOTA") + " confirmada.\n\nPor isso o XML processado foi vinculado a esta nota, e seu status foi alterado para \"Importado\".");
					} else {
						XMLUtils.addCDATAContentElement(aviso, "AVISO", "Para a chave NF-e " + notaVinculadaVO.asString("CHAVENFE") + " já existe uma nota com número único " + notaVinculadaVO.asLong("NUNOTA") + ".\n\nO XML processado foi vinculado à esta nota, e seu status foi alterado para \"Importado\".\n\nCaso deseje processar o XML pelo portal de importação, é preciso excluir a nota da central de compras e importá-la novamente.");
					}

					ctx.getBodyElement().addContent(aviso);

					return;
				}

				boolean ehNFe = "N".equals(xmlNotasImportacaoVO.asString("TIPO"));
				// Unlike processarArquivo, the helper is built without a simulation operation type
				// or negotiation type.
				ImportacaoXmlNotaCompraHelper importacaoHelper = new ImportacaoXmlNotaCompraHelper(null, nuArquivo, xmlNotasImportacaoVO.asBigDecimal("NUNOTA"), xmlNotasImportacaoVO.asString("CHAVEACESSO"), dwfEntityFacade, xmlNotasImportacaoVO.asBigDecimal("CODVEND"), xmlNotasImportacaoVO.asDymamicVO("TipoOperacao"));

				importacaoHelper.setImportacaoXmlNotaVO(xmlNotasImportacaoVO);

				if (ehNFe) {
					if (ehNFeEmissaoPropria) {
						xmlNota = new NfeXmlNotaEmissaoPropria(infElement, paramsNFeEmissaoPropria, xmlNotasImportacaoVO.asString("TIPONFE"));
					} else {
						xmlNota = new NfeXmlNotaCompra(infElement);
						xmlNota.setRealizarConvCSTdeIPI(realizarConvCSTdeIPI);
					}
				} else {
					// Every non-NF-e document requires paramsCte, checked before the CT-e subtype
					// is chosen.
					if (paramsCte == null) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00243", new Exception("Não foram encontradas configurações para importação do CT-e. Acesse 'Outras Opções' e preencha esssas informações."));
					} else if (TipoImportacaoCTe.DOCUMENTOANTERIOR.equals(tipoImportacaoCTe)) {
						xmlNota = new CteXmlDocumentoAnterior(infElement, paramsCte);
						importacaoHelper.setCodEmp(codEmpTipImpCTe);
						importacaoHelper.setStrTipoServicoCTe(tipServicoImpCTe);
					} else if (TipoImportacaoCTe.EMISSAOPROPRIA.equals(tipoImportacaoCTe)) {
						xmlNota = new CteXmlEmissaoPropria(infElement, paramsCte);
						if (xmlNota.getDiversos().isCteSubstituicao()) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00244", new Exception("Sistema não esta preparado para importar CTe de Substituição como Emissão Própria"));
						}
					} else {
						// DTVENC is added as dtVencDigitado without removing an earlier entry.
						// Since only one file is handled per call, paramsCte comes fresh from this
						// request.
						if (!StringUtils.isEmpty(xmlNotasImportacaoVO.asTimestamp("DTVENC"))) {
							XMLUtils.addContentElement(paramsCte, "dtVencDigitado", xmlNotasImportacaoVO.asTimestamp("DTVENC"));
						}

						// Third-party CT-e are split by the model in ide/mod: CT-e OS models use
						// CteOSXmlNotaCompra and all others use CteXmlNotaCompra.
						if (CTeUtils.ehCTeOS(XMLUtils.SimpleXPath.getNodeText(infElement, ".//ide/mod"))) {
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
				importacaoHelper.setTipoLiberacaoCadProdutoNcm(tipoLiberacaoCadProdutoNcm == null ? "NN" : tipoLiberacaoCadProdutoNcm);
				importacaoHelper.setTipoLiberacaoCadProdutoCest(tipoLiberacaoCadProdutoCest == null ? "NN" : tipoLiberacaoCadProdutoCest);
				importacaoHelper.setTipoLiberacaoCadProdutoOrigem(tipoLiberacaoCadProdutoOrigem == null ? "NN" : tipoLiberacaoCadProdutoOrigem);
				importacaoHelper.setTipoLiberacaoCadProdutoFci(tipoLiberacaoCadProdutoFci == null ? "NN" : tipoLiberacaoCadProdutoFci);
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
				importacaoHelper.setPermiteSelectParceiroMesmoCnpj(permiteSelectParceiroMesmoCnpj);
				importacaoHelper.setPermiteSelectParceiroMesmoCnpjCte(permiteSelectParceiroMesmoCnpjCte);
				importacaoHelper.setPriorizaDescricaoVinculacaoProdutos(priorizaDescricaoVinculacaoProdutos);
				importacaoHelper.setApuraDivergenciaICMSST(apuraDivergenciaICMSST);
				importacaoHelper.setMovPrioriChaveDuplic(movPrioriVinChaveDuplic);
				importacaoHelper.setVincularCTeComplOrigem(vincularCTeComplOrigem);
				importacaoHelper.setConsiderarParcDestParcEntrega(considerarParcDestParcEntrega);
				importacaoHelper.setVinculoManualDevol(vinculoManualDevol);
				importacaoHelper.setRealizarConvCSTdeIPI(realizarConvCSTdeIPI);
				importacaoHelper.setConsiderarValoresIPIDevolVenda(considerarValoresIPIDevolVenda);
				importacaoHelper.setConsiderarCFOPdeBonificacaoImportacaoXML(considerarCFOPdeBonificacaoImportacaoXML);

				importacaoHelper.setAtualizarCodEAN(atualizarCodEAN);
				importacaoHelper.setDtPrevEntr(dtPrevEntr);
				importacaoHelper.setParamVariacaoMaxQtd(paramVariacaoMaxQtd);
				importacaoHelper.setParamLimiteDivergST(paramLimiteDivergST);
				importacaoHelper.setConfigCentroDoResultado(paramCentroDoResultado);
				importacaoHelper.setConfigNatureza(paramNatureza);
				importacaoHelper.setConfigProjeto(paramProjeto);
				importacaoHelper.setConfigComprador(paramComprador);
				importacaoHelper.setConfigTipoDeNegociacao(paramTipoDeNegociacao);
				importacaoHelper.setConfigNumCotacao(paramNumCotacao);
				importacaoHelper.setConfigObservacao(paramObservacao);
				importacaoHelper.setConfigObservacaoItem(paramObservacaoItem);
				importacaoHelper.setParamValidacaoDoFinanceiro(paramValidacaoDoFinanceiro);
				importacaoHelper.setParamCopiaDeRateio(paramCopiaDeRateio);
				importacaoHelper.setCodParcPedidos(codParc);
				importacaoHelper.setConsideraIEParaBuscaParceiro(paramConsideraIENaImportacao);
				importacaoHelper.setValidaControleAdicional(paramValidaControleAdicional);
				importacaoHelper.setFiltraSomentePedidos(isFiltraSomentePedidos);
				importacaoHelper.setGravaChaveRefInexistente(gravaChaveRefInexistente);
				importacaoHelper.setgravaCsonFornecSN(gravaCsonFornecSN);

				boolean validacaoCpfConfirmada = XMLUtils.getContentChildAsBoolean(params, "ACEITACPFSEMIE");

				putIsPrimeiraValidacaoDevolucao(xmlNotasImportacaoVO);

				// This call passes the request's validacoes element and an extra true argument, in
				// contrast to the processarArquivo call, which passes null validations and no
				// flag.
				boolean possuiDivergencias = importacaoHelper.validarXML(validacoesElement, tipoImportacaoCTe, validacaoCpfConfirmada, true);

				if (!possuiDivergencias) {
					if (ehNFe) {
						msg.append(String.format("Arquivo NF-e:\n %s - %s\n", xmlNotasImportacaoVO.asBigDecimal("NUARQUIVO"), xmlNotasImportacaoVO.asString("NOMEARQUIVO")));

						if (xmlNotasImportacaoVO.asBigDecimalOrZero("NUNOTA").compareTo(BigDecimal.ZERO) != 0) {
							msg.append(String.format("Nro. Único Nota: %s\n", xmlNotasImportacaoVO.asBigDecimalOrZero("NUNOTA").toPlainString()));
						}

						msg.append("importado com sucesso!");

						if (importacaoHelper.altertaXmlSemInformacaoCSTIPI()) {
							msg.append("\n\nObs: A opção \"Realizar conversão do CST de IPI do XML\" nas Preferências para importação de NF-e está marcada e não foi possível encontrar CST de IPI no XML. Verifique a opção marcada.");
						}

					} else {
						// The CT-e success text shows the financial number when the helper has one
						// and the imported note number otherwise.
						msg.append(String.format("Arquivo CT-e:\n %s - %s\n de número único: %s \ninserido com sucesso!", xmlNotasImportacaoVO.asBigDecimal("NUARQUIVO"), xmlNotasImportacaoVO.asString("NOMEARQUIVO"), StringUtils.isNotEmpty(importacaoHelper.getNroUnicoImportado()) ? importacaoHelper.getNroUnicoImportado() : importacaoHelper.getNroUnicoNotaImportado()));
					}

					if (importacaoHelper.isTipoNegociacaoAlterado()) {
						msg.append("\n\nTipo de negociação alterado. Isso ocorreu por que o Tipo de Negociação original esta inativado ou com vencimento fixo.");
					}

					if (importacaoHelper.ehNFeVersao4()) {
						if (importacaoHelper.temInfRastroEstoqueNaoImportadas()) {
							msg.append("\n\nXML contém itens com rastreamento de lote e os produtos equivalentes não possuem rastreamento de lote configurado. Estes produtos foram importados sem os dados dos lotes, datas de validade e de fabricação.");
						}
						
						// The missing-referenced-key notice appears only when such keys exist, the
						// preference to record them is on, and their data has not already been
						// filled in.
						if(importacaoHelper.isChaveInexistenteRef() && gravaChaveRefInexistente && !importacaoHelper.isChaveIneRefPreenchido()) { 
							msg.append("\n\nInformar os dados referente a Data Documento e Tipo de Operação das Chaves Referenciadas inexistentes no sistema, para devida integração das informações.");
						}
						
						if (importacaoHelper.temInfRastroEstoqueImportadas()) {
							msg.append("\n\nXML contém itens com rastreamento de lote e os mesmos foram importados e podem ser visualizados na central de notas.");
						}

						if (importacaoHelper.altertaProdutoComRastroSemInfXml()) {
							msg.append("\n\nAlguns produtos possuem rastreamento de lote configurado e não foram encontradas informações do rastreamento no XML. Estes produtos foram importados sem os dados dos lotes, datas de validade e de fabricação. Os dados dos lotes e as datas de validade e de fabricação devem ser informados na central de notas.");
						}
					} else if (importacaoHelper.isProdSemLoteMedicamento()) {
						msg.append("\n\nXML contém itens com lotes de medicamentos e os produtos cadastrados não são controlados por lote. Estes produtos foram importados sem os dados dos lotes");
					} else if (importacaoHelper.hasLoteMedicamentoImportado()) {
						msg.append("\n\nXML contém item(ns) com lote(s) de medicamento(s) e o(s) mesmo(s) foi(ram) importado(s) e pode(m) ser vizualizado(s) na Central de Notas.");
					}
				}

				// On divergence, notices about medicine lots and changed negotiation type go into
				// the aviso as separate AVISO entries. The aviso is added to the response only
				// when msg has text.
				if (possuiDivergencias && importacaoHelper.isProdSemLoteMedicamento()) {
					XMLUtils.addCDATAContentElement(aviso, "AVISO", "XML contém itens com lotes de medicamento e os produtos cadastrados não são controlados por lote. Estes produtos serão importados sem os dados dos lotes");
				}

				if (possuiDivergencias && importacaoHelper.isTipoNegociacaoAlterado()) {
					XMLUtils.addCDATAContentElement(aviso, "AVISO", "Tipo de negociação alterado. Isso ocorreu por que o Tipo de Negociação original esta inativado ou com vencimento fixo.");
				}

			}

			if (!msg.toString().isEmpty()) {
				XMLUtils.addCDATAContentElement(aviso, "AVISO", msg);
				ctx.getBodyElement().addContent(aviso);
			}

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			if (StringUtils.isNotEmpty(IDProcessoJob)) {
				// Garante que sempre remove o registro de processamento da tela, para não bloquear processamentos futuros
				SemaforoProcessamentoXML.removeProcessamentoTela(IDProcessoJob);
			}
			JapeSession.close(hnd);
		}
	}

	/**
	 * Runs the DRCST adjustment for each "nota" child of "notas", using one shared helper. The
	 * literal text "null" in a numeric field is read as absent. After all notes, a single
	 * completion aviso is returned; a failure on any note stops the loop.
	 */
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

	/**
	 * A non-empty CT-e situation must be "A". The exception is a denied ("D") own-emission CT-e
	 * (TIPIMPCTE "E") while the parameter for importing own-emission CT-e for diverse cases is on.
	 * A non-empty NF-e situation must be "1". For example, SITUACAOCTE "D" with TIPIMPCTE "E"
	 * passes only with that parameter on; otherwise CORE_E00245 is raised.
	 */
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

	/**
	 * Imports the note of one import record through ImportacaoXmlNotaCompraHelper.importarNota
	 * with the request's validacoes element, and reports success when it returns true. An
	 * NfeXmlNotaCompra wrapper is built only when TIPO is empty or "N"; any other type passes a
	 * null wrapper to the helper.
	 */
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

	/**
	 * Checks the XML digital signature of an NF-e. The stream is parsed with namespace awareness
	 * and DOCTYPE declarations rejected. The first infNFe element's Id is registered as an XML ID,
	 * and the first ds:Signature is validated with keys from X509KeySelector. A missing signature
	 * raises CORE_E00247 and a failed validation CORE_E00248, both naming the file.
	 */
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
		// Without schema information the DOM does not treat "Id" as an ID attribute. Registering
		// it lets the signature's same-document reference to that Id resolve during validation.
		el.setIdAttribute("Id", true);
		NodeList nl = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
		if (nl.getLength() == 0) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E00247", new Exception("Elemento de assinatura do XML n\u00e3o encontrado no arquivo: " + nomeArquivo));
		}

		// The validation context is anchored on the first Signature element found. Any further
		// signatures in the document are not checked.
		DOMValidateContext valContext = new DOMValidateContext(new X509KeySelector(), nl.item(0));

		XMLSignature signature = fac.unmarshalXMLSignature(valContext);
		boolean coreValidity = signature.validate(valContext);
		if (!coreValidity) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E00248", new Exception("Assinatura de XML inv\u00e1lida. arquivo: " + nomeArquivo));
		}
	}

	// Selects the public key of the first embedded X.509 certificate whose algorithm matches the signature method.
	public static class X509KeySelector extends KeySelector {
		/**
		 * Walks the KeyInfo in order and looks at X509Certificate entries inside X509Data only. It
		 * returns the public key of the first certificate whose key algorithm fits the signature
		 * method URI. If none fits, CORE_E00249 wraps a KeySelectorException.
		 */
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

		/**
		 * Matches only two pairs, ignoring letter case: DSA keys with the xmldsig dsa-sha1 URI and
		 * RSA keys with the rsa-sha1 URI. For example, an RSA key with an rsa-sha256 method URI
		 * returns false, and the selector moves on to the next certificate.
		 */
		boolean algEquals(String algURI, String algName) {
			if (((algName.equalsIgnoreCase("DSA")) && (algURI.equalsIgnoreCase("http://www.w3.org/2000/09/xmldsig#dsa-sha1"))) || ((algName.equalsIgnoreCase("RSA")) && (algURI.equalsIgnoreCase("http://www.w3.org/2000/09/xmldsig#rsa-sha1")))) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Builds a DANFE PDF from the import record with DanfeUtilsImportacao and stores it in the
	 * session under the name "danfe". The resulting key is returned in
	 * sessionKey/sessionKeyRelatorioPdf. When no record exists for nuArquivo, the key is null.
	 */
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

	/**
	 * Registers MD-e manifestations through ServicosMDeHelper. With multiRegistros, each
	 * "registro" is sent on its own and every non-empty return element is gathered under
	 * "entities" inside a "mensagem" element. Otherwise the single result text is sent as CDATA,
	 * and only when it is not empty. The JDBC session is closed before the Jape session.
	 */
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
						// A JDOM element can belong to only one parent, so the helper's return
						// element is cloned and detached before it is added to the response tree.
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

	/**
	 * Downloads NF-e XML through MD-e for one or many access keys. With the "tela" attribute,
	 * every "registro" produces an "entity" row carrying the helper's message. Otherwise a single
	 * "downloadNFe" element carries it in its msg attribute. chaveNFe and codEmp are required
	 * attributes, and a missing one fails the whole call.
	 */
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

	/**
	 * Builds one result row for the portal grid. RETORNOSEFAZ is always "Não" and ACAO is always
	 * "DOWNLOAD", whatever the message says.
	 */
	private Element buildEntityMsgDownload(String chaveNFe, String codEmp, String nameElement, String msg) {
		Element msgDown = new Element(nameElement);
		msgDown.addContent(new Element("CHAVEACESSO").setText(chaveNFe));
		msgDown.addContent(new Element("CODEMP").setText(codEmp));
		msgDown.addContent(new Element("MSG").setText(msg));
		msgDown.addContent(new Element("RETORNOSEFAZ").setText("N\u00e3o"));
		msgDown.addContent(new Element("ACAO").setText("DOWNLOAD"));
		return msgDown;
	}

	/**
	 * Acts only on MD-e imports that have no NUNOTA yet. It reuses the current transaction when
	 * the session already has one and otherwise opens one through the given handle. It returns the
	 * linked note, or null when there was nothing to link or no matching note.
	 */
	private DynamicVO vinculaNotaExistenteMDE(final DynamicVO importacaoVO, JapeSession.SessionHandle hnd, final EntityFacade dwfFacade) throws Exception {
        if (importacaoVO.asBoolean("IMPORTADOMDE") && importacaoVO.asBigDecimal("NUNOTA") == null) {
            final FinalWrapper<DynamicVO> notaWrapper = new FinalWrapper<>();
            if (JapeSession.getCurrentSession().hasTransaction()) {
                notaWrapper.setWrapperReference(processaVinculoNotaMDE(importacaoVO, dwfFacade));
            } else {
                hnd.execWithTX(new JapeSession.TXBlock() {
                    @Override
                    public void doWithTx() throws Exception {
                    	notaWrapper.setWrapperReference(processaVinculoNotaMDE(importacaoVO, dwfFacade));
                    }
                });	
            }
            
            return notaWrapper.getWrapperReference();
    	}
        
        return null;
    }

	private DynamicVO processaVinculoNotaMDE(DynamicVO importacaoVO, EntityFacade dwfFacade) throws Exception {
        // Looks for a purchase note (TIPMOV 'C') whose CHAVENFE equals the import's access key.
        // When several match, the first one returned by the finder is used.
        Collection<?> notas = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", "this.CHAVENFE = ? AND this.TIPMOV = 'C'", new Object[]{importacaoVO.asString("CHAVEACESSO")}));
		if (!notas.isEmpty()) {
			DynamicVO notaVO = (DynamicVO) notas.iterator().next();
	    		// The import record is updated through the entity rather than the passed VO alone.
	    		// It gets the note number, STATUS 2, the current user as processor and the current
	    		// time.
	    		PersistentLocalEntity importacaoEntity = dwfFacade.findEntityByPrimaryKey("ImportacaoXMLNotas", importacaoVO.asBigDecimal("NUARQUIVO"));
	    		importacaoVO.setProperty("NUNOTA", notaVO.asBigDecimal("NUNOTA"));
	    		importacaoVO.setProperty("STATUS", BigDecimal.valueOf(2));
	    		importacaoVO.setProperty("CODUSUPROC", AuthenticationInfo.getCurrent().getUserID());
			importacaoVO.setProperty("DHPROCESS", TimeUtils.getNow());
	    		importacaoEntity.setValueObject((EntityVO) importacaoVO);
			return notaVO;
		}
		return null;
	}

	/**
	 * Maps the stored CT-e import code: "D" document anterior, "E" own emission, "T" third party,
	 * "C" cancellation. Null or any other code gives INDEFINIDO, which the callers reject for CT-e
	 * documents.
	 */
	public TipoImportacaoCTe getTipoImportacaoCTe(String tipo) {
		if ("D".equals(tipo)) { return TipoImportacaoCTe.DOCUMENTOANTERIOR; }
		else if ("E".equals(tipo)) { return TipoImportacaoCTe.EMISSAOPROPRIA; }
		else if ("T".equals(tipo)) { return TipoImportacaoCTe.TERCEIROS; }
		else if ("C".equals(tipo)) { return TipoImportacaoCTe.CANCELAMENTO; }
		else return TipoImportacaoCTe.INDEFINIDO;
	}

	/**
	 * Writes the raw bytes of a rejected entry into the rejection folder, replacing any file of
	 * the same name. The stream is flushed and closed in finally even if the write fails.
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
	 * Appends one rejection to the shared log. The first call creates the file, emptying any
	 * existing one through createFile, and writes a header. Every call then adds the entry name
	 * and message, so a null message is logged as "Erro: null". The writer stays open for later
	 * entries and is closed by importarArquivo.
	 */
	private void gerarArquivoErro(File folder, String fileName, String messageError, final String nomeArquivoErro) throws Exception {
		StringBuilder buff = new StringBuilder();
		if(writer == null) {
			writer = new BufferedWriter(new FileWriter(createFile(folder, nomeArquivoErro, ".error")));
			buff.append("=============================================\n");
			buff.append("Erros ao importar o aquivo zipado\n");
			buff.append("=============================================\n");
		}
		
		buff.append("\nNome Arquivo: " + fileName);
		buff.append("\nErro: " + messageError + "\n");
		
		writer.write(buff.toString());
		
	}

	/**
	 * An existing file is deleted and recreated, so the log always starts empty.
	 */
	private File createFile(File folder, String fileName, String extensao) throws Exception {
		File file = new File(folder, fileName + extensao);
		if(file.exists()) {
			file.delete();
			file.createNewFile();
		} else if(!file.exists()) {
			file.createNewFile();
		}
		
		return file;
	}

	/**
	 * Opens a Jape session and delegates DF-e document viewing entirely to DFeHelper, which reads
	 * and answers through the given context.
	 */
	public void visualizarDocsDFe(ServiceContext ctx) throws Exception {
	    JapeSession.SessionHandle hnd = null;
		try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            DFeHelper dfeHelper = new DFeHelper(ctx, dwfEntityFacade);
            dfeHelper.visualizarDocsDFe();
        } finally {
            JapeSession.close(hnd);
        }
    }

	/**
	 * Opens a Jape session and delegates the export of fiscal-document XML to DFeHelper with the
	 * given context.
	 */
	public void exportXmlDocsFiscais(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            DFeHelper dfeHelper = new DFeHelper(ctx, dwfEntityFacade);
            dfeHelper.exportXmlDocsFiscais();
		} finally {
            JapeSession.close(hnd);
		}
	}

	/**
	 * Lists the documents referenced by one import. CT-e (TIPODOC "C") with a TIPOCTE other than
	 * "0" uses queDadosDocRefCTe.sql, and every other case uses queDadosDocRefNFe.sql. For
	 * example, TIPODOC "C" with TIPOCTE "0" runs the NF-e query. Rows become "docsRef" elements
	 * under "resultado".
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
				if ("C".equals(tipoDoc) && !"0".equals(tipoCTe)) {
					sqlDadosDocs = new NativeSql(jdbc);  
					sqlDadosDocs.loadSql(this.getClass(), "queDadosDocRefCTe.sql");					
					sqlDadosDocs.setNamedParameter("NUARQUIVO", nuArquivo);
						
					rsetDadosDoc = sqlDadosDocs.executeQuery();
					
					processarResultSet(resultado, rsetDadosDoc, "C");
					
				} else {
				
					sqlDadosDocs = new NativeSql(jdbc);  
					sqlDadosDocs.loadSql(this.getClass(), "queDadosDocRefNFe.sql");					
					sqlDadosDocs.setNamedParameter("NUARQUIVO", nuArquivo);
						
					rsetDadosDoc = sqlDadosDocs.executeQuery();
					processarResultSet(resultado, rsetDadosDoc, "N");
										
				}
			} finally {
				// Statement and result set are released in the inner finally before the response
				// is filled. The JDBC session opened above is closed in the outer finally.
				NativeSql.releaseResources(sqlDadosDocs);
				JdbcUtils.closeResultSet(rsetDadosDoc);			
			}
							
			ctx.getBodyElement().addContent(resultado);	
		
		} catch (Exception error){				
			MGEModelException.throwMe(error);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}		
	}

	/**
	 * Turns each row into a "docsRef" element. Text columns are trimmed, and empty ones become
	 * null through getStringValue. Dates are formatted as dd/MM/yyyy or sent as "". CT-e rows add
	 * only NUFIN, while NF-e rows add the note number, the destination, carrier, final carrier and
	 * sender partners, and CHAVECTE.
	 */
	private void processarResultSet(Element resultado, ResultSet rsetDadosDoc, String tipo) throws Exception {
		while (rsetDadosDoc.next()) {
			Element docsRef = new Element("docsRef");
					
			XMLUtils.addAttributeElement(docsRef, "NUARQUIVO", rsetDadosDoc.getBigDecimal("NUARQUIVO"));
					
			XMLUtils.addAttributeElement(docsRef, "CHAVEREF", getStringValue(rsetDadosDoc.getString("CHAVEREF")));
					
			XMLUtils.addAttributeElement(docsRef, "CODPARC", rsetDadosDoc.getBigDecimal("CODPARC"));
					
			XMLUtils.addAttributeElement(docsRef, "NOMEPARC", getStringValue(rsetDadosDoc.getString("NOMEPARC")));
					
			XMLUtils.addAttributeElement(docsRef, "CODEMP", rsetDadosDoc.getBigDecimal("CODEMP"));
					
			XMLUtils.addAttributeElement(docsRef, "NOMEFANTASIA", getStringValue(rsetDadosDoc.getString("NOMEFANTASIA")));
					
			XMLUtils.addAttributeElement(docsRef, "DTNEG", (rsetDadosDoc.getTimestamp("DTNEG") != null) ? StringUtils.formatTimestamp(rsetDadosDoc.getTimestamp("DTNEG"), "dd/MM/yyyy") : "");
					
			XMLUtils.addAttributeElement(docsRef, "DTENTSAI", (rsetDadosDoc.getTimestamp("DTENTSAI") != null) ? StringUtils.formatTimestamp(rsetDadosDoc.getTimestamp("DTENTSAI"), "dd/MM/yyyy") : "");
					
			XMLUtils.addAttributeElement(docsRef, "CODTIPOPER", rsetDadosDoc.getBigDecimal("CODTIPOPER"));
					
			XMLUtils.addAttributeElement(docsRef, "DESCROPER", getStringValue(rsetDadosDoc.getString("DESCROPER")));
					
			XMLUtils.addAttributeElement(docsRef, "RAZAOSOCIAL", getStringValue(rsetDadosDoc.getString("RAZAOSOCIAL")));
					
			if ("C".equals(tipo)) {		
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
						
				XMLUtils.addAttributeElement(docsRef, "CHAVECTE", getStringValue(rsetDadosDoc.getString("CHAVECTE")));
														
			}
			resultado.addContent(docsRef);
		}
	}

	/**
	 * For example, "  ABC " becomes "ABC", while null or empty text becomes null, so empty columns
	 * produce null attribute values.
	 */
	private String getStringValue(String value) throws Exception {
        if (StringUtils.isEmpty(value)) {
            return null;
        }
        return value.trim();
	}

	/**
	 * Acrescenta ao buffer os números das notas referenciadas, separados por vírgula e terminados com ponto.
	 */
	private void populaChavesReferenciadas(StringBuffer msgBuf, List<BigDecimal> notasReferenciadas) throws Exception {
		int cont = 1;
		for (BigDecimal nuNota : notasReferenciadas) {
			msgBuf.append(nuNota);
			
			// Every number except the last is followed by ", " and the last by "." For example,
			// [10, 20, 30] appends "10, 20, 30."; an empty list appends nothing.
			if (cont != notasReferenciadas.size()) {
				msgBuf.append(", ");
			} else {				
				msgBuf.append(".");
			}
			cont = cont + 1;
		}
	}

	/**
	 * Rotina que removera vinculo entre os itens importados da nota de devolução e da nota de venda.
	 */
	public void removerAssociacao(final ServiceContext ctx) throws Exception {
		Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
		
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			if (paramsElem != null) {
				BigDecimal nunotaDev = XMLUtils.getContentChildAsBigDecimal(paramsElem, "NUNOTADEV");
					
				// Notas
				List<Element> listNotas = XMLUtils.getChild(paramsElem, "notas").getChildren();
				for (Element nota : listNotas) {
					
					BigDecimal nuNotaVenda = XMLUtils.getContentChildAsBigDecimal(nota, "NUNOTAVENDA");
	
					// Itens
					List<Element> listItens = XMLUtils.getChild(nota, "itens").getChildren();
					if (!listItens.isEmpty()) {
						for (final Element item : listItens) {							
							hnd.execWithTX(new JapeSession.TXBlock() {
									
								@Override
								public void doWithTx() throws Exception {
										
									EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
									JdbcWrapper jdbcWrapper = null;
									BigDecimal codProd = XMLUtils.getContentChildAsBigDecimal(item, "CODPROD");
									NativeSql sql = null;
									ResultSet rs = null;
									
									try {
										jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
										jdbcWrapper.openSession();
										
					                    sql = new NativeSql(jdbcWrapper);
					                    // MIN and SUM without GROUP BY always return one row.
					                    // SEQUENCIA is null when the product has no item on the
					                    // devolution note, which means the file has not been
					                    // processed yet.
					                    sql.appendSql(" SELECT MIN(SEQUENCIA) AS SEQUENCIA, SUM(QTDNEG) AS QTDNEG FROM TGFITE WHERE NUNOTA = :NUNOTA AND CODPROD = :CODPROD");
					                    sql.setNamedParameter("NUNOTA", nunotaDev);
					                    sql.setNamedParameter("CODPROD", codProd);
					                    rs = sql.executeQuery();
					                    if (rs.next()) {
					                    	BigDecimal sequencia = rs.getBigDecimal("SEQUENCIA");
											BigDecimal qtdNeg = rs.getBigDecimal("QTDNEG");
											
											if (sequencia == null ) {
												throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06473", new Exception("Antes de realizar a remoção da vinculação, realize o processamento do arquivo."));
											}
											
											BigDecimal sequenciaOrig = XMLUtils.getContentChildAsBigDecimal(item, "SEQUENCIA");
											// The TGFVAR link is keyed by devolution note,
											// devolution sequence, sale note and sale sequence. It
											// is removed only when found.
											PersistentLocalEntity varEntity = dwfEntityFacade.findEntityByPrimaryKey("CompraVendavariosPedido", new Object[] { nunotaDev, sequencia, nuNotaVenda, sequenciaOrig });
											if (varEntity != null) {
												varEntity.remove();
											}
											// Passing zero as qtdDev matters only when no links
											// remain for the item. The remaining quantity then
											// equals the full negotiated quantity.
											calculaValorRestanteParaAssociar(nunotaDev, sequencia, qtdNeg, BigDecimal.ZERO, ctx, jdbcWrapper, false);
					                    }		                    
										
									} catch (Exception e) {
										
									} finally {
										NativeSql.releaseResources(sql);
										JdbcUtils.closeResultSet(rs);
										JdbcWrapper.closeSession(jdbcWrapper);
									}
									
								}							
							});
						}						
					}					
				}		
			}			
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Associa itens da nota de devolução a itens das notas de venda
	 * 
	 * @param ctx - ações executadas pelo usuário
	 * @throws Exception - exceção
	 */
	public void associarNota(final ServiceContext ctx) throws Exception {
		Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			if (paramsElem != null) {
				final BigDecimal nunotaDev = XMLUtils.getContentChildAsBigDecimal(paramsElem, "NUNOTADEV");
				List<Element> listNotas = XMLUtils.getChild(paramsElem, "notas").getChildren();
				boolean possuiNotas = false;				
				for (Element nota : listNotas) {
					final BigDecimal nuNotaVenda = XMLUtils.getContentChildAsBigDecimal(nota, "NUNOTAVENDA");
					List<Element> listItens = XMLUtils.getChild(nota, "itens").getChildren();
					if(!listItens.isEmpty()) {
						possuiNotas = true;
						for (Element item : listItens) {
							final Element finalItem = item;
							hnd.execWithTX(new JapeSession.TXBlock() {
								@Override
								public void doWithTx() 
										throws Exception {
									EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
									JdbcWrapper jdbcWrapper = null;
									BigDecimal codProd = XMLUtils.getContentChildAsBigDecimal(finalItem, "CODPROD");
									NativeSql sql = null;
									ResultSet rs = null;
									try {
										jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
										jdbcWrapper.openSession();
										sql = new NativeSql(jdbcWrapper);
										// The product's first sequence and total quantity on the
										// devolution note identify the item. For example, a
										// product on items 2 and 5 with quantities 3 and 4 gives
										// SEQUENCIA 2 and QTDNEG 7.
										sql.appendSql(" SELECT MIN(SEQUENCIA) AS SEQUENCIA, SUM(QTDNEG) AS QTDNEG FROM TGFITE WHERE NUNOTA = :NUNOTA AND CODPROD = :CODPROD");
										sql.setNamedParameter("NUNOTA", nunotaDev);
										sql.setNamedParameter("CODPROD", codProd);
										rs = sql.executeQuery();
										if (rs.next()) {
											BigDecimal sequencia = rs.getBigDecimal("SEQUENCIA");
											if (sequencia == null) {
												throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E06473", new Exception("Antes de realizar a associação dos itens da nota, realize o processamento do arquivo."));
											} else {
												BigDecimal qtdNeg = rs.getBigDecimal("QTDNEG");
												ResultSet rsQuantidade = null;
												ResultSet rsQuantidadeTotalJaAtendida = null;
												ResultSet rsQtdNegItemAssociacao = null;
												NativeSql sqlQuantidade = null;
												NativeSql sqlQuantidadeTotalJaAtendida = null;
												NativeSql sqlQtdNegItemAssociacao = null;
												BigDecimal sequenciaOrig = XMLUtils.getContentChildAsBigDecimal(finalItem, "SEQUENCIA");
												BigDecimal qtdDev = XMLUtils.getContentChildAsBigDecimal(finalItem, "QTDDEV");
												DynamicVO varVO = null;
												boolean erro = false;
												try {
													sqlQuantidade = new NativeSql(jdbcWrapper);
													// Rule one: the quantity already attended by other
													// sale notes plus the new quantity may not exceed
													// the devolution quantity. For example, 5 attended
													// elsewhere plus 3 requested is 8, which exceeds 7
													// and sets erro.
													sqlQuantidade.appendSql(" SELECT SUM(QTDATENDIDA) AS QTDATENDIDA FROM TGFVAR WHERE NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA AND NUNOTAORIG <> :NUNOTAORIG");
													sqlQuantidade.setNamedParameter("NUNOTA", nunotaDev);
													sqlQuantidade.setNamedParameter("SEQUENCIA", sequencia);
													sqlQuantidade.setNamedParameter("NUNOTAORIG", nuNotaVenda);
													rsQuantidade = sqlQuantidade.executeQuery();
													//Mensagens de aviso para exibir ao usuário
													StringBuilder avisos = new StringBuilder();																										
													if (((rsQuantidade.next() && rsQuantidade.getBigDecimal("QTDATENDIDA") != null) ?
															rsQuantidade.getBigDecimal("QTDATENDIDA") : BigDecimal.ZERO).add(qtdDev).compareTo(qtdNeg) > 0) {
														erro = true;
														avisos.append("A quantidade informada excede a quantidade disponível no XML.");
													}
													//Verifica a quantidade já atendida da nota de venda
													sqlQuantidadeTotalJaAtendida = new NativeSql(jdbcWrapper);
													sqlQuantidadeTotalJaAtendida.appendSql(" SELECT SUM(QTDATENDIDA) AS QTDJAATENDIDA FROM TGFVAR WHERE SEQUENCIAORIG = :SEQUENCIAORIG AND NUNOTAORIG = :NUNOTAORIG");
													sqlQuantidadeTotalJaAtendida.setNamedParameter("SEQUENCIAORIG", sequenciaOrig);
													sqlQuantidadeTotalJaAtendida.setNamedParameter("NUNOTAORIG", nuNotaVenda);
													rsQuantidadeTotalJaAtendida = sqlQuantidadeTotalJaAtendida.executeQuery();
													//Verifica se a quantidade informada para associação é maior que o QTDNEG do item da nota de venda
													sqlQtdNegItemAssociacao = new NativeSql(jdbcWrapper);
													// Rule two: the requested quantity may not exceed
													// the sale item's own quantity. When both rules
													// fail, the second text is appended to the first as
													// a continuation.
													sqlQtdNegItemAssociacao.appendSql("SELECT QTDNEG FROM TGFITE WHERE NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA");
													sqlQtdNegItemAssociacao.setNamedParameter("NUNOTA", nuNotaVenda);
													sqlQtdNegItemAssociacao.setNamedParameter("SEQUENCIA", sequenciaOrig);
													rsQtdNegItemAssociacao = sqlQtdNegItemAssociacao.executeQuery();
													BigDecimal qtdNegNotaVenda = null;
													if (rsQtdNegItemAssociacao.next()) {
														qtdNegNotaVenda = rsQtdNegItemAssociacao.getBigDecimal("QTDNEG");
														if (qtdDev.compareTo(rsQtdNegItemAssociacao.getBigDecimal("QTDNEG")) > 0) {
															erro = true;
															if (avisos.length() > 0) {
																avisos.append(" e a quantidade da nota de venda.");
															} else {
																avisos.append("Quantidade informada extrapola a quantidade da nota de venda.");
															}
														}
													}
													//Verifica se ainda há quantidade disponível no item da nota de venda
													if (rsQuantidadeTotalJaAtendida.next() && (rsQuantidadeTotalJaAtendida.getBigDecimal("QTDJAATENDIDA") != null) &&
															qtdNegNotaVenda.compareTo(rsQuantidadeTotalJaAtendida.getBigDecimal("QTDJAATENDIDA")) <= 0) {
														erro = true;
														if (avisos.length() > 0) {
															avisos.append("\n\n Item sem quantidade disponível.");
														} else {
															avisos = new StringBuilder();
															avisos.append("Item sem quantidade disponível.");
														}
														
													}
													//verifica mensagens de aviso
													if (avisos.length() > 0) {
														// registra a mensagem de aviso no corpo da resposta
														Element aviso = new Element("mensagem");
														aviso.addContent(avisos.toString());
														ctx.getBodyElement().addContent(aviso);
													}
													//busca o VO de TGFVAR
													varVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
														"CompraVendavariosPedido", new Object[]{ nunotaDev, sequencia, nuNotaVenda, sequenciaOrig });
													//Atualiza a quantidade atendida se mudou e não houve erro
													if (varVO.asBigDecimalOrZero("QTDATENDIDA").compareTo(qtdDev) != 0 && !erro) {
														varVO.setProperty("QTDATENDIDA", qtdDev);
														dwfEntityFacade.saveEntity("CompraVendavariosPedido", (EntityVO)varVO);
													}
													// The remaining quantity is reported in both the
													// update path and the create path, including when a
													// rule failed.
													calculaValorRestanteParaAssociar(nunotaDev, sequencia, qtdNeg, qtdDev, ctx, jdbcWrapper, erro);
												} catch (Exception e) {
													if (!erro) {
														// Creates the TGFVAR link from default values with
														// the four key fields and the requested quantity,
														// only when no quantity rule failed.
														varVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");
														varVO.setProperty("NUNOTA",nunotaDev);
														varVO.setProperty("SEQUENCIA",sequencia);
														varVO.setProperty("NUNOTAORIG",nuNotaVenda);
														varVO.setProperty("SEQUENCIAORIG",sequenciaOrig);
														varVO.setProperty("QTDATENDIDA",qtdDev);
														dwfEntityFacade.createEntity("CompraVendavariosPedido", (EntityVO)varVO);														
													}
													calculaValorRestanteParaAssociar(nunotaDev, sequencia, qtdNeg, qtdDev, ctx, jdbcWrapper, erro);
												} finally {
												NativeSql.releaseResources(sqlQuantidade);
												NativeSql.releaseResources(sqlQuantidadeTotalJaAtendida);
												NativeSql.releaseResources(sqlQtdNegItemAssociacao);
												JdbcUtils.closeResultSet(rsQuantidade);
												JdbcUtils.closeResultSet(rsQuantidadeTotalJaAtendida);
												JdbcUtils.closeResultSet(rsQtdNegItemAssociacao);
												}												
											}
										}
									}
									finally {
										NativeSql.releaseResources(sql);
										JdbcWrapper.closeSession(jdbcWrapper);
									}
								}
							});
						}
					}
				}			
				if (!possuiNotas) {
					throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E06474", new Exception("Nenhum item com quantidade digitada."));	
				}				

			}
		} finally {
			System.out.println("Close setLogsLGPD");
			JapeSession.close(hnd);
		}
	}

	/**
	 * Debita o valor negociado no XML para exibir um valor amigável ao usuário
	 * 
	 * @param nunotaDev - NUNOTA da devolução gerada após a importação do XML
	 * @param sequencia - SEQUENCIA da devolução gerada após a importação do XML
	 * @param qtdNeg	- Qauntidade Negociado (item do XML)
	 * @param qtdDev	- Quantidade a ser atendida
	 * @param ctx		- ações executadas pelo usuário
	 * @throws Exception - exceção
	 */
	private void calculaValorRestanteParaAssociar(BigDecimal nunotaDev, BigDecimal sequencia, BigDecimal qtdNeg, BigDecimal qtdDev, ServiceContext ctx, JdbcWrapper jdbcWrapper, boolean erro) throws Exception {
		NativeSql sqlQtdTotalAtendida = new NativeSql(jdbcWrapper);
		sqlQtdTotalAtendida.appendSql("SELECT SUM(VAR.QTDATENDIDA) AS QTDATENDIDA FROM TGFVAR VAR WHERE VAR.NUNOTA = :NUNOTA and VAR.SEQUENCIA = :SEQUENCIA");
		sqlQtdTotalAtendida.setNamedParameter("NUNOTA", nunotaDev);
		sqlQtdTotalAtendida.setNamedParameter("SEQUENCIA", sequencia);
		ResultSet rsQtdTotalAtendida = sqlQtdTotalAtendida.executeQuery();
		if (rsQtdTotalAtendida.next()) {
			BigDecimal valorRestanteParaAssociar = BigDecimal.ZERO;
			// SUM over no rows is null, so an item without links falls back to qtdNeg minus
			// qtdDev.
			if (rsQtdTotalAtendida.getBigDecimal("QTDATENDIDA") == null) {
				valorRestanteParaAssociar = qtdNeg.subtract(qtdDev);
			} else {
				valorRestanteParaAssociar = qtdNeg.subtract(rsQtdTotalAtendida.getBigDecimal("QTDATENDIDA"));
			}
			
			Element vlrRestanteElement = new Element("valorRestanteParaAssociar");
			if (valorRestanteParaAssociar.compareTo(BigDecimal.ZERO) > 0) {
				vlrRestanteElement.addContent("Quantidade restante a ser associada: "
							+ BigDecimalUtil.getRounded(valorRestanteParaAssociar,0).toString()
							+ " itens");
			} else {
				vlrRestanteElement.addContent("Quantidade negociada associada totalmente");
			}
			ctx.getBodyElement().addContent(vlrRestanteElement);
		}
	}

	//Devolução manual
	/* Atualiza a chave da NFe de devolução manual no cabeçalho
	 * a partir do CHAVEFORMATADA
	 * */
	public void atualizaChaveNfeIneCab(final ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {

			hnd = JapeSession.open();
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() 
						throws Exception {
					// Parameters are read inside the transaction block, so a missing "params"
					// element fails within the transaction.
					Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(),"params");
					BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(params,"NUNOTA");
					String chaveFormatada = XMLUtils.getAttributeAsString(params,"CHAVEFORMATADA");
					// The helper is built only with the note number and facade.
					// atualizaCabVoChaveRefIne then writes the formatted key for that note.
					ImportacaoXmlNotaCompraHelper importacaoHelper = new ImportacaoXmlNotaCompraHelper(null, null, nuNota, null, dwfEntityFacade, null, null);
					importacaoHelper.atualizaCabVoChaveRefIne(nuNota, chaveFormatada); 
				}
			});            
			ctx.getBodyElement();
		}
		catch (Exception e) {
			MGEModelException.throwMe(e);
		}
		finally {
			JapeSession.close(hnd);
		}			
	}

	/**
	 * Marca se é a primeira validação da devolução: true quando o registro ainda não tem NUNOTA.
	 */
	private void putIsPrimeiraValidacaoDevolucao(DynamicVO xmlNotasImportacaoVO) {
		// A null or zero NUNOTA gives TRUE. Both callers set this session flag right before
		// validarXML, so validation code running later in the same session can read it.
		if (xmlNotasImportacaoVO.asBigDecimalOrZero("NUNOTA").compareTo(BigDecimal.ZERO) > 0) {
			JapeSession.putProperty("primeira.validacao.devolucao", Boolean.FALSE);			
		} else {
			JapeSession.putProperty("primeira.validacao.devolucao", Boolean.TRUE);
		}
	}

	@Override
	public void ejbActivate() throws EJBException, RemoteException {
        // intentionally empty
    }

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
        // intentionally empty
    }

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
        // intentionally empty
    }

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		// Keeps the container's context in the context field.
		context = ctx;
	}
}
