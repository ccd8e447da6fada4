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
	private static final SimpleDateFormat FORMATO = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
	private static final String NOME_ARQUIVO_LOG_ERROS_XML_REJEITADO = "Log_Erros_XML_Rej";

	private SessionContext context;
	private BigDecimal maxNuArquivo;
	
	
	private NativeSql queryInsertBatch = null;
	
	private JdbcWrapper jdbcBatch;

	private BufferedWriter writer = null;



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
			// VALCONFOPDFE is S or N, following the parameter
			// validar.confirmacao.dfe.nota.confirmada.
			info.setAttribute("VALCONFOPDFE", MGECoreParameter.getParameterAsBoolean("validar.confirmacao.dfe.nota.confirmada") ? "S" : "N");
			serviceContext.getBodyElement().addContent(info);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

	}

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

			// Without pedidoFreteLigado nothing is linked. Missing or unparseable attributes
			// become zero.
			if (pedidoLigadoFreteElem != null) {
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
			
			Integer countXmlHaProcessar = BigDecimalUtil.ZERO_VALUE.intValue();
			Integer countXmlSucesso = BigDecimalUtil.ZERO_VALUE.intValue();
			Integer countXmlErro = BigDecimalUtil.ZERO_VALUE.intValue();
			String nomeCompletoArqLogErrosXmlRej = NOME_ARQUIVO_LOG_ERROS_XML_REJEITADO;
			
			
			// Only .zip or .ZIP names take the zip path. Any other name must arrive with content
			// type text/xml, whatever its extension.
			if (!(file.getName().endsWith(".zip") || file.getName().endsWith(".ZIP"))) {
				if (!"text/xml".equals(file.getContentType())) {
					throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E00231", new PersistenceException("Extensões válidas: .XML ou .ZIP"));
				}

				// A single XML is saved in one transaction, and its errors propagate to the caller
				// instead of being logged as rejected.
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

				ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file.get()));

				ZipEntry zipEntry;
				
				File folderTemp = null;
				
				boolean processouZip = false;
				
				if (MGECoreParameter.getParameterAsBoolean("mge.imp.zip.modo.fast")) {
					this.preparaQueryInsertBatch();
					
					this.maxNuArquivo = NativeSql.getBigDecimal("NULLVALUE(MAX(NUARQUIVO), 0)", "TGFIXN", "1 = 1");
				}

				try {
					while ((zipEntry = zip.getNextEntry()) != null) {
						
						final ByteArrayOutputStream baos = new ByteArrayOutputStream();
						
						try {
							// Non-XML entries are skipped without being counted.
							if (zipEntry.getName().endsWith(".xml") || zipEntry.getName().endsWith(".XML")) {
								
								countXmlHaProcessar++;
								processouZip = true;
								byte[] buffer = new byte[1024];
								int count;

								while ((count = zip.read(buffer)) > 0) {
									baos.write(buffer, 0, count);
								}
	
								final String filaName = file.getName();
								final String zipEntryName = zipEntry.getName();
								
								// queryInsertBatch is non-null only after fast mode prepared it at
								// 188. In that case entries are queued for the batch insert
								// instead of going through saveArquivo.
								if (this.queryInsertBatch != null) {
									// NUARQUIVO is assigned in memory from the MAX read at 190. If
									// the table's max is 40, entries get 41, 42 and so on, in zip
									// order.
									this.maxNuArquivo = this.maxNuArquivo.add(BigDecimal.ONE);
									
									this.setInsertValues(baos.toByteArray(), zipEntryName, this.maxNuArquivo);
								} else {
									// Each entry gets its own transaction, so a failing entry does
									// not roll back the ones before it.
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
	
		
								// In fast mode this counts the row as queued, not inserted. Rows
								// go to the database in groups of 100 and at flushBatchTail.
								countXmlSucesso++;
							}
						} catch (Exception e) {
							// A failure in one entry is counted and logged, and the loop moves on
							// to the next entry. Entries already saved, each in its own
							// transaction, stay saved. baos may hold only part of the entry if
							// reading failed.
							countXmlErro++;
							
							// The folder and the log name are built once per import, at the first
							// rejected entry. Both share one timestamp in the yyyy-MM-dd_HH-mm-ss
							// pattern, which is also appended to Log_Erros_XML_Rej.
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
							
							// Only the last path segment is kept, so entries with the same name in
							// different zip folders map to the same file name.
							String[] nomeArquivo = zipEntry.getName().split("/");
							
							this.copiarXmlParaRepositorio(folderTemp, nomeArquivo[nomeArquivo.length - 1], baos.toByteArray());
							this.gerarArquivoErro(folderTemp, nomeArquivo[nomeArquivo.length - 1], e.getMessage(), nomeCompletoArqLogErrosXmlRej);
						}

					}

					// Sends the last queued rows, those that did not fill a group of 100.
					if (this.queryInsertBatch != null) {
						this.queryInsertBatch.flushBatchTail();
					}
				} finally {
					if (this.writer != null) {
						this.writer.flush();
						this.writer.close();
					}
					
					// Thrown when no entry ended in .xml or .XML. Because it is thrown from
					// finally, it replaces any exception raised in the try.
					if (!processouZip) {
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E06471", new IllegalStateException("Não foi possível processar o arquivo " + file.getName() + ". Possíveis causas, não possuir XMLs ou formato inválido. Recrie o arquivo compactando novamente os XMLs em formato .zip."));
					}
				}
			}
			// writer stays non-null here until the finally at 310. That is how the summary knows
			// entries were rejected.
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
			
			// A single aviso is added as is. Two or more are wrapped in one avisos element.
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
			// Resets the writer so a later call on this bean does not see the previous import's
			// log.
			this.writer = null;
			JapeSession.close(hnd);
		}
	}

	private void setInsertValues(byte[] bytes, String nomeXML, BigDecimal nuArquivo) throws Exception {
		Document doc = null;

		try {
			SAXBuilder builder = new SAXBuilder();
			// entidades externas não são resolvidas no XML enviado
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// External entities are disabled, so a DOCTYPE cannot pull in outside content.
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			doc = builder.build(new ByteArrayInputStream(bytes));
		} catch (Exception e) {
			
			try {
				// Fallback parse decodes the bytes with the platform default charset. If this also
				// fails, the entry is rejected with CORE_E00232.
				doc = XMLUtils.buildDocumentFromString(new String(bytes));
			} catch (Exception e2) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00232", new Exception("XML mal formado ou inválido!"));
			}
		}

		// The XML is stored in compact form, not as it was uploaded.
		XMLOutputter xmlOut = new XMLOutputter(Format.getCompactFormat());
		String xml = xmlOut.outputString(doc);
		
		this.queryInsertBatch.setNamedParameter("NOMEARQUIVO", nomeXML);
		this.queryInsertBatch.setNamedParameter("NUARQUIVO", nuArquivo);
		this.queryInsertBatch.setNamedParameter("XML", xml);
		this.queryInsertBatch.setNamedParameter("CODUSUIMP", AuthenticationInfo.getCurrent().getUserID());
		this.queryInsertBatch.setNamedParameter("DHIMPORT", TimeUtils.getNow());

		this.queryInsertBatch.addBatch();
	}

	private NativeSql preparaQueryInsertBatch() throws Exception {
		this.jdbcBatch = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		this.queryInsertBatch = new NativeSql(this.jdbcBatch);
		
		//@formatter:off

		this.queryInsertBatch.appendSql("INSERT INTO TGFIXN (NOMEARQUIVO, NUARQUIVO, XML, CODUSUIMP, DHIMPORT, STATUS, STATUSZIP)");
		// Rows enter with STATUS 0 and STATUSZIP 1.
		this.queryInsertBatch.appendSql("VALUES (:NOMEARQUIVO, :NUARQUIVO, :XML, :CODUSUIMP, :DHIMPORT, 0, 1)");
		
		//@formatter:on
		
		this.queryInsertBatch.setReuseStatements(true);
		this.queryInsertBatch.setBatchUpdateSize(100);

		return this.queryInsertBatch;
	}

	/**
	 * Saves one XML under nuArquivo in its own transaction. Failures are only printed and never
	 * reach the caller. The bytes come from the platform default charset.
	 */
	public void saveArquivoFast(String xmlFile, final String nomeXML, final BigDecimal nuArquivo, final ServiceContext ctx) throws Exception {
		final Element source = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
		final Element paramsNFe = XMLUtils.getChild(source, "paramsNFe");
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

	
}
