/*
 * Turns selected manifest rows into signed MDF-e XML, groups them into lots, sends them through
 * SanNFe and writes the replies back to the Manifesto, lot and occurrence rows; it also answers
 * status queries, exports XML files and sends cancellation, closing and driver-inclusion events.
 * The batch entry points fill the shared viagens set through setUp, then run fixed steps in order:
 * resolve type, generate, validate, number, sign, check earlier submissions, build lots, send,
 * fetch receipts and apply protocols. Each step reads the in-memory Viagem, Manifesto and
 * LoteManifesto state left by the one before, so the order cannot change.
 */
package br.com.meldaria.modelcore.comercial.mdfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ChaveMDFe;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ImpressaoSolicitada;
import br.com.meldaria.modelcore.comercial.ManifestoHelpper;
import br.com.meldaria.modelcore.comercial.nfe.EventNfeException;
import br.com.meldaria.modelcore.comercial.nfe.NFeUtils;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.modelcore.util.SASUtil;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.exception.InvalidXMLException;
import br.com.meldaria.nfe.exception.SanNFeException;
import br.com.meldaria.nfe.util.Estado;
import br.com.meldaria.sascomm.SASComm;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CustomByteArrayOutputStream;
import com.meldaria.util.ExceptionIterator;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ejb.FinderException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class MDFeHelper {

	/**
	 * Entity facade used for every lookup, insert and update on the Manifesto, lot, occurrence and
	 * event rows.
	 */
	private EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
	/**
	 * Trips of the current batch. setUp rebuilds it at each entry point and every later step reads
	 * it; manifestosEnviadosComSucesso also reads it after a run.
	 */
	private Set<Viagem> viagens;
	private SAXBuilder xmlIn = new SAXBuilder();
	/**
	 * Raw format leaves whitespace as it is, so the stored XML text and the byte sizes used to
	 * split lots match the element content with no added indentation.
	 */
	private XMLOutputter xmlOut = new XMLOutputter(Format.getRawFormat());
	/**
	 * Shared pattern for parsing dhRecbto and formatting dhEvento. It has no offset, so parsed
	 * text is read in the JVM default zone, and DateFormat.parse(String) ignores any trailing
	 * offset after the seconds.
	 */
	private static final DateFormat yyyymmddThhmmss = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * Collects validation errors and print requests across the batch; callers read it through
	 * getRelatorioServico after a run.
	 */
	private RelatorioServicoMdfe relatorioServico;

	/**
	 * License product codes. validarLicencaDeUso passes them to SASUtil, and possuiLicensaMDFe
	 * looks them up in the licensed products map.
	 */
	private static String[] produtosLicencaMDFe = { "30678", "20497" };

	private static final String XML_MDFE_ENCODING = "UTF-8";

	/**
	 * Construction goes through build; each instance starts with no trips and an empty report.
	 */
	private MDFeHelper() {
		viagens = new HashSet<Viagem>();
		this.relatorioServico = new RelatorioServicoMdfe();
	}

	public RelatorioServicoMdfe getRelatorioServico() {
		return relatorioServico;
	}

	/**
	 * Factory entry point, since the constructor is private.
	 */
	public static MDFeHelper build() throws Exception {
		MDFeHelper instance = new MDFeHelper();

		return instance;
	}

	private void validarLicencaDeUso() {
		SASUtil.checarLicencaDeUso(produtosLicencaMDFe,
				"O serviço de emissão de MDF-e não está presente em sua licença de uso do sistema, verifique.");
	}

	public static boolean possuiLicensaMDFe() throws Exception {
		if (MGEUtils.isSasPresent()) {
			Map licences = SASComm.getLicensedProducts();
			if (licences != null) {
				String[] produtos = produtosLicencaMDFe;
				int length = produtos.length;

				for (int i = 0; i < length; ++i) {
					String codProd = produtos[i];
					if (licences.containsKey(codProd)) {
						return true;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Runs the full batch and asks for printing afterwards.
	 */
	public void gerarLotes(Collection<DynamicVO> manifestos) throws Exception {
		gerarLotes(manifestos, true);
	}

	/**
	 * Full emission pipeline for the given manifest rows; setUp drops rows whose status is 3, 2,
	 * 7, 6 or 5. Each database step runs in its own transaction on one session, while validation,
	 * lot building and the network calls run outside them. The XML generation transaction writes
	 * DHEMISS and keys before validation begins. Validation errors are written in the inner
	 * finally even when a later step throws, and the processing session is always released.
	 */
	public void gerarLotes(Collection<DynamicVO> manifestos, boolean solicitarImpressao) throws Exception {
		if ((manifestos == null) || (manifestos.isEmpty()))
			return;
		JapeSession.SessionHandle hnd = null;
		String processamentoMDFesSessaoID = null;
		try {
			// Registers the batch before any work. The returned id is released in the outer
			// finally, even when setUp throws.
			processamentoMDFesSessaoID = MDFeProcessamentoUtils.registrarSessao(manifestos);
			hnd = JapeSession.open();
			setUp(manifestos, null);
			try {
				if (viagens.isEmpty()) {
					return;
				}
				// Resolves every trip's emission type first, so gerarXml finds tipoEmissao already
				// set and does not query the service status per manifest. This throws when the
				// status is not 107.
				determinarTipoEmissao();
				// gera XML, abre uma transação separada para isso.
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						MDFeHelper.this.gerarXml();
					}
				});
				// Validation runs before numbering, so XML carrying the placeholder number is
				// checked. A failure marks only that manifest as 8, and the batch continues.
				validarXml();

				// Numbering must come before signing: it rewrites the Id attribute and the ide
				// fields of the XML that signing then replaces with its signed copy.
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						MDFeHelper.this.numerarMdfe();
					}
				});

				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						MDFeHelper.this.assinarXml();
					}
				});

				// Checks manifests already assigned to a lot (status 1) by key before new lots are
				// built. A manifest found authorized becomes status 3 and is then skipped when
				// lots are filled.
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						MDFeHelper.this.consultarManifestosQueJaForamEnviados();
					}
				});

				// Builds lots outside any transaction of this session; gerarLotesAmbienteNacional
				// opens its own session for the lot and manifest rows.
				gerarLotes();

				// Sending stores the receipt number on each lot, which buscarRetornoEnvioLotes
				// needs next; a lot without one makes that step throw.
				enviarLotes();
				buscarRetornoEnvioLotes();

				// Applies the protocols that buscarRetornoEnvioLotes collected per key to the
				// Manifesto rows.
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						MDFeHelper.this.processaRetornoLotes();
					}
				});

				// Print requests go to relatorioServico. Only manifests in lots that ended at
				// status 3 are printed, and only when the user's configuration asks for it.
				if (solicitarImpressao) {
					hnd.execWithTX(new JapeSession.TXBlock() {
						public void doWithTx() throws Exception {
							MDFeHelper.this.solicitaImpressoes(false);
						}
					});
				}
			} finally {
				// Runs in finally, so manifests that failed validation get their occurrence and
				// status 8 even when sending or retrieval threw.
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						MDFeHelper.this.gravarManifestosComErroDeValidacao();
					}
				});
			}
		} finally {
			MDFeProcessamentoUtils.finalizaSessao(processamentoMDFesSessaoID);
			JapeSession.close(hnd);
		}
	}

	/**
	 * For each manifest in each lot, looks up the protocol stored under its key; a manifest with
	 * no protocol keeps its state. cStat 100 records the protocol number and receipt time, sets
	 * status 3 and stores the authorization XML. Any other cStat sets STATUSMDFE 4, the in-memory
	 * status R and an occurrence holding xMotivo.
	 */
	private void processaRetornoLotes() throws Exception {
		for (Viagem viagem : viagens) {
			if (2 == viagem.tipoEmissao)
				return;
			for (LoteManifesto loteManifesto : viagem.loteManifestos)
				for (Manifesto manifesto : loteManifesto.manifestos) {
					Element xmlProtocolo = viagem.protocolosPorChave.get(manifesto.chave.getChave());
					if (xmlProtocolo == null)
						continue;
					// dhRecbto may be absent; DHRECIBO is then written as null in the cStat 100
					// case.
					Timestamp dhRecebimento = parseDataRecebimento(xmlProtocolo);

					int codigoStatus = XMLUtils.getContentChildAsBigDecimal(xmlProtocolo, "cStat").intValue();
					String numeroProtocolo = XMLUtils.getContentChildAsString(xmlProtocolo, "nProt");

					PersistentLocalEntity manifestoEntity = MDFeHelper.this.dwfFacade.findEntityByPrimaryKey(
							"Manifesto", new Object[] { manifesto.nuViag, manifesto.seqMdfe });
					DynamicVO manifestoVO = (DynamicVO) manifestoEntity.getValueObject();
					switch (codigoStatus) {
					case 100:
						manifestoVO.setProperty("NRORECIBO", numeroProtocolo);
						manifestoVO.setProperty("DHRECIBO", dhRecebimento);
						manifestoVO.setProperty("STATUSMDFE", "3");
						setXmlAutorizacaoParaManifesto(manifestoVO, manifesto.xml, xmlProtocolo);
						manifesto.status = "3";
						break;
					default:
						manifestoVO.setProperty("STATUSMDFE", "4");
						manifesto.status = "R";
						adicionaOcorrencia(manifesto.nuViag, manifesto.seqMdfe,
								XMLUtils.getContentChildAsString(xmlProtocolo, "xMotivo"));
					}

					manifestoEntity.setValueObject(manifestoVO);
				}
		}
	}

	/**
	 * Builds the two stored authorization documents from the sent MDFe element and its infProt
	 * reply. XMLPROTAUT receives only the serialized infProt element. XMLENVCLI receives an
	 * mdfeProc root that holds a copy of the sent MDFe followed by protMDFe, with the MDF-e
	 * namespace applied to the whole tree.
	 */
	private void setXmlAutorizacaoParaManifesto(DynamicVO manifestoVO, Element xmlEnvio, Element xmlProtocolo)
			throws Exception {
		Element protMDFe = new Element("protMDFe", MDFeUtils.NAMESPACE_MDFE);
		String versaoMDFe = ComercialUtils.getVersaoMDFe(manifestoVO
				.asInt("Viagem.Empresa.EmpresaFinanceiro.VERSAOMDFE"));
		XMLUtils.setAttibuteValue(protMDFe, "versao", versaoMDFe);
		// The infProt element still belongs to the reply, and JDOM refuses to add an element that
		// already has a parent, so it is detached first.
		xmlProtocolo.detach();

		protMDFe.addContent(xmlProtocolo);

		String protocoloXml = this.xmlOut.outputString(xmlProtocolo);
		// The _&CR&_ and _&LF&_ markers are replaced with the platform line separator before
		// storing.
		protocoloXml = protocoloXml.replaceAll("(_&CR&_)|(_&LF&_)", System.getProperty("line.separator"));
		manifestoVO.setProperty("XMLPROTAUT", protocoloXml.toCharArray());

		org.jdom.Element mdfeProc = new org.jdom.Element("mdfeProc");
		XMLUtils.setAttibuteValue(mdfeProc, "versao", versaoMDFe);
		// The sent element is cloned, because adding it directly would give manifesto.xml a
		// parent.
		mdfeProc.addContent((Element) xmlEnvio.clone());
		mdfeProc.addContent(protMDFe);
		XMLUtils.setNamespaceRecursively(mdfeProc, MDFeUtils.NAMESPACE_MDFE);

		String xmlEnvCli = this.xmlOut.outputString(mdfeProc);
		xmlEnvCli = xmlEnvCli.replaceAll("(_&CR&_)|(_&LF&_)", System.getProperty("line.separator"));
		manifestoVO.setProperty("XMLENVCLI", xmlEnvCli.toCharArray());
	}

	/**
	 * Trips of type 1 send their lots, and trips of type 2 are marked status 9 without any
	 * transmission. Any other value falls through the switch with no action.
	 */
	private void enviarLotes() throws Exception {
		for (Viagem viagem : viagens) {
			Map<String, String> params = getSannfeParams(viagem);
			switch (viagem.tipoEmissao) {
			case 1:
				enviarLotesViagem(viagem, params);
				break;
			case 2:
				marcarComoEnviadaContingencia(viagem.manifestos);
			}
		}
	}

	/**
	 * For each lot, asks for the result of the receipt number stored by enviarLotesViagem or
	 * carregaLotes. The params map is shared by the trip's lots, so idLote, nRec and tMed are
	 * overwritten for each one.
	 */
	private void buscarRetornoEnvioLotes() throws Exception {
		for (Viagem viagem : viagens) {
			if (2 == viagem.tipoEmissao)
				return;
			Map<String, String> params = getSannfeParams(viagem);

			for (LoteManifesto loteManifesto : viagem.loteManifestos) {
				params.put("idLote", String.valueOf(loteManifesto.numeroLote));

				NFeServiceReturn retorno = null;

				// Only lots that got a receipt number can be queried; the else branch aborts the
				// whole retrieval.
				if (loteManifesto.numeroRecebimento != null) {
					params.put("nRec", loteManifesto.numeroRecebimento);
					params.put("tMed", loteManifesto.tempoMedio);

					Element consReciMDFe = new Element("consReciMDFe");
					XMLUtils.setAttibuteValue(consReciMDFe, "versao",
							ComercialUtils.getVersaoMDFe(viagem.empresaVersaoMDFe));
					XMLUtils.addContentElement(consReciMDFe, "tpAmb", viagem.ambiente);
					XMLUtils.addContentElement(consReciMDFe, "nRec", loteManifesto.numeroRecebimento);

					XMLUtils.setNamespaceRecursively(consReciMDFe, MDFeUtils.NAMESPACE_MDFE);

					retorno = SanNFe.getInstance().mdfeRetRecepcao(new Document(consReciMDFe), params);

					Element xmlRetorno = retorno.getElement();
					// Namespaces are stripped from the reply so that the unqualified getChildren
					// and getChild lookups below match.
					XMLUtils.setNamespaceRecursively(xmlRetorno, null);

					java.util.List<Element> xmlProtocolos = xmlRetorno.getChildren("protMDFe");

					// No protMDFe children means the lot was answered only at lot level. The lot
					// cStat, read as 0 when absent, decides whether all its manifests are rejected
					// or the run fails.
					if ((xmlProtocolos == null) || (xmlProtocolos.isEmpty())) {
						int codStatusLote = BigDecimalUtil.getValueOrZero(
								XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "cStat")).intValue();
						if (MDFeUtils.StatusServicoMDFe.rejeicao(codStatusLote)) {
							// Rejections are written in a separate session and transaction opened
							// just for this lot.
							JapeSession.SessionHandle hnd = null;
							try {
								hnd = JapeSession.open();
								hnd.execWithTX(new JapeSession.TXBlock() {
									public void doWithTx() throws Exception {
										for (MDFeHelper.Manifesto manifesto : loteManifesto.manifestos) {
											PersistentLocalEntity manifestoEntity = MDFeHelper.this.dwfFacade
													.findEntityByPrimaryKey("Manifesto", new Object[] { manifesto.nuViag,
															manifesto.seqMdfe });
											DynamicVO manifestoVO = (DynamicVO) manifestoEntity.getValueObject();
											manifestoVO.setProperty("STATUSMDFE", "4");
											manifesto.status = "R";
											MDFeHelper.this.adicionaOcorrencia(manifesto.nuViag, manifesto.seqMdfe,
													XMLUtils.getContentChildAsString(xmlRetorno, "xMotivo"));
											manifestoEntity.setValueObject(manifestoVO);
										}
									}
								});
							} finally {
								JapeSession.close(hnd);
							}
						} else {
							throw new IllegalStateException(
									"Erro no processamento do retorno lote. Não foi retornado um código de status reconhecido pelo sistema. Código de status retornado "
											+ codStatusLote + ".");
						}
					} else {
						// Each protocol is stored under the text of its chMDFe, so
						// processaRetornoLotes can match it to Manifesto.chave.
						for (Element xmlProtocolo : xmlProtocolos) {
							String chaveNfe = XMLUtils.getRequiredContentChildAsString(xmlProtocolo.getChild("infProt"),
									"chMDFe");
							viagem.protocolosPorChave.put(chaveNfe, xmlProtocolo.getChild("infProt"));
						}
					}
				} else {
					throw new IllegalStateException(
							"Não é possivel buscar processamento do lote sem número de recebimento!");
				}
			}
		}
	}

	/**
	 * Appends an OcorrenciasManifesto row stamped with the current time. A null ocorrencia fails
	 * at toCharArray.
	 */
	private void adicionaOcorrencia(BigDecimal nuViag, BigDecimal seqMdfe, String ocorrencia) throws Exception {
		DynamicVO ocorrenciasManifestoVO = (DynamicVO) this.dwfFacade
				.getDefaultValueObjectInstance("OcorrenciasManifesto");

		ocorrenciasManifestoVO.setProperty("NUVIAG", nuViag);
		ocorrenciasManifestoVO.setProperty("SEQMDFE", seqMdfe);
		ocorrenciasManifestoVO.setProperty("DHOCOR", TimeUtils.getNow());
		ocorrenciasManifestoVO.setProperty("OCORRENCIAS", ocorrencia.toCharArray());

		this.dwfFacade.createEntity("OcorrenciasManifesto", ocorrenciasManifestoVO);
	}

	/**
	 * Sends each lot of a type-1 trip as one enviMDFe envelope. The manifest elements sit in the
	 * envelope only for the call and are removed in finally, so they have no parent afterwards
	 * whether the call succeeds or fails. The reply is written in its own session. cStat 103
	 * stores the receipt number and average time on the lot and sets its manifests to status 2.
	 * Any other cStat leaves the manifests unchanged and records the observation on the lot.
	 */
	private void enviarLotesViagem(Viagem viagem, Map<String, String> params) throws Exception {
		for (final LoteManifesto loteManifesto : viagem.loteManifestos)

		{
			// An empty lot stops the whole send, including the lots after it.
			if (loteManifesto.manifestos.isEmpty()) {
				throw new IllegalStateException("Lote de MDF-e está vazio!");
			}
			final Element enviMDFe = new Element("enviMDFe");
			XMLUtils.setAttibuteValue(enviMDFe, "versao", ComercialUtils.getVersaoMDFe(viagem.empresaVersaoMDFe));
			XMLUtils.addContentElement(enviMDFe, "idLote", loteManifesto.numeroLote);
			XMLUtils.setNamespaceRecursively(enviMDFe, MDFeUtils.NAMESPACE_MDFE);
			for (Manifesto manifesto : loteManifesto.manifestos) {
				enviMDFe.addContent(manifesto.xml);
			}

			NFeServiceReturn retorno = null;
			try {
				Document mdfeDoc = new Document(enviMDFe);
				params.put("idLote", String.valueOf(loteManifesto.numeroLote));
				retorno = SanNFe.getInstance().mdfeRecepcao(mdfeDoc, params);
			} catch (Exception e) {
				// An XML schema failure anywhere in the cause chain is rethrown with the formatted
				// message; other errors pass through unchanged.
				if (ExceptionIterator.isCausedBy(e, InvalidXMLException.class)) {
					String errorMessage = formatErrorMessage(e.getMessage());
					throw new IllegalStateException(errorMessage);
				}
				throw e;
			} finally {
				enviMDFe.removeChildren("MDFe", MDFeUtils.NAMESPACE_MDFE);
			}

			// A null reply skips the lot, which keeps no receipt number.
			if (retorno == null) {
				continue;
			}

			final Element xmlRetorno = retorno.getElement();

			XMLUtils.setNamespaceRecursively(xmlRetorno, null);

			JapeSession.SessionHandle hnd = null;
			try {
				hnd = JapeSession.open();
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						int statusRetorno = XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "cStat").intValue();
						String numeroRecebimento = null;

						Timestamp dhRecebimento = parseDataRecebimento(xmlRetorno);
						String observacao = null;
						if (statusRetorno == 103) {
							Element infRec = xmlRetorno.getChild("infRec");
							numeroRecebimento = XMLUtils.getContentChildAsString(infRec, "nRec");

							loteManifesto.numeroRecebimento = numeroRecebimento;
							loteManifesto.tempoMedio = XMLUtils.getContentChildAsString(infRec, "tMed");

							for (MDFeHelper.Manifesto manifesto : loteManifesto.manifestos) {
								PersistentLocalEntity manifestoEntity = MDFeHelper.this.dwfFacade
										.findEntityByPrimaryKey("Manifesto", new Object[] { manifesto.nuViag,
												manifesto.seqMdfe });
								DynamicVO manifestoVO = (DynamicVO) manifestoEntity.getValueObject();
								manifestoVO.setProperty("STATUSMDFE", "2");
								manifestoEntity.setValueObject(manifestoVO);
								manifesto.status = "2";
							}
						} else {
							// Example: cStat 204 with xMotivo X gives the observation '204 - X'.
							observacao = statusRetorno + " - "
									+ XMLUtils.getContentChildAsString(xmlRetorno, "xMotivo");
						}

						// The lot row is updated in every case; NUMRECEB stays null when cStat was
						// not 103.
						PersistentLocalEntity loteEntity = MDFeHelper.this.dwfFacade.findEntityByPrimaryKey(
								"LoteNotaFiscalEletronica", loteManifesto.numeroLote);
						DynamicVO loteVO = (DynamicVO) loteEntity.getValueObject();
						loteVO.setProperty("NUMRECEB", numeroRecebimento);
						loteVO.setProperty("DHRECEB", dhRecebimento);
						loteVO.setProperty("OBSERVACAO", observacao);

						loteEntity.setValueObject(loteVO);
					}
				});
			} finally {
				JapeSession.close(hnd);
			}
		}
	}

	/**
	 * Searches the whole subtree for the first dhRecbto, so it works on a lot reply and on a
	 * single infProt alike. Returns null when none is present.
	 */
	private Timestamp parseDataRecebimento(Element xmlRetorno) throws ParseException {
		Element dhRecbto = XMLUtils.SimpleXPath.selectSingleNode(xmlRetorno, ".//dhRecbto");
		if (dhRecbto != null) {
			return new Timestamp(yyyymmddThhmmss.parse(dhRecbto.getText()).getTime());
		}
		return null;
	}

	/**
	 * Turns _CRLF_ markers into line separators and caps the text at 4000 characters, trimming the
	 * cut result. For example, a 4500-character message keeps its first 4000 characters, without
	 * any whitespace at either end.
	 */
	private String formatErrorMessage(String errorMessage) {
		String erros = errorMessage.replaceAll("_CRLF_", System.getProperty("line.separator"));
		if (erros.length() > 4000) {
			erros = erros.substring(0, 4000).trim();
		}
		return erros;
	}

	/**
	 * Builds lots only for trips that still have a manifest outside statuses 3 and 8. The check
	 * uses indexOf on '3-8', so status '3' is found at index 0 and '0' is not found. Only type-1
	 * trips get lots here.
	 */
	private void gerarLotes() throws Exception {

		String status = "3-8";
		for (Viagem viagem : viagens) {
			boolean mdfeAhEnviar = false;
			for (Manifesto manifesto : viagem.manifestos) {
				if (status.indexOf(manifesto.status) < 0) {
					mdfeAhEnviar = true;
					break;
				}
			}
			if (!mdfeAhEnviar)
				continue;
			switch (viagem.tipoEmissao) {
			case 1:
				gerarLotesAmbienteNacional(viagem);
				break;
			}
		}
	}

	/**
	 * Takes the lot number from ComercialUtils.pegaCodigoTGFNUM for NULOTE of
	 * LoteNotaFiscalEletronica; persistirLote creates the row separately.
	 */
	private LoteManifesto buildLoteManifesto() throws Exception {
		LoteManifesto lote = new LoteManifesto();
		lote.numeroLote = ComercialUtils.pegaCodigoTGFNUM("NULOTE", "LoteNotaFiscalEletronica", "TGFLNF");
		return lote;
	}

	/**
	 * Fills lots in manifest order, skipping statuses 8 and 3. A new lot starts when the current
	 * lot plus this XML would exceed 500000 bytes, or when the lot already holds maximoMDFePorLote
	 * manifests. With the limit of 1 set by Viagem, the first pending manifest goes into the
	 * initial lot and every later one opens a new lot. Each lot is persisted in its own
	 * transaction before manifests are assigned to it.
	 */
	private void gerarLotesAmbienteNacional(Viagem viagem) throws Exception {

		// Nothing is built when validation passed none of the trip's manifests.
		if ((viagem.manifestosValidos <= 0) || (viagem.manifestos.isEmpty()))
			return;
		// One-element array used as a mutable holder for the current lot, which the loop replaces.
		final LoteManifesto[] novoLoteManifesto = { null };
		final LoteManifesto loteManifesto = buildLoteManifesto();
		novoLoteManifesto[0] = loteManifesto;
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					MDFeHelper.this.persistirLote(loteManifesto.numeroLote);
				}
			});
			viagem.addLote(loteManifesto);
			for (final Manifesto manifesto : viagem.manifestos) {
				if (("8".equals(manifesto.status)) || ("3".equals(manifesto.status)))
					continue;
				// Example: a 120000-byte XML added to a lot already at 400000 bytes gives an
				// estimate of 520000, which is over the limit, so a new lot is opened first.
				int tamanhoXmlMDFeEmBytes = getXmlSizeInBytes(manifesto.xml);
				int tamanhoEstimado = tamanhoXmlMDFeEmBytes + novoLoteManifesto[0].tamanhoLote;
				boolean tamanhoMaximoExcedido = tamanhoEstimado > 500000;
				if ((tamanhoMaximoExcedido) || (novoLoteManifesto[0].manifestos.size() >= viagem.maximoMDFePorLote)) {
					final LoteManifesto loteManifesto2 = buildLoteManifesto();
					novoLoteManifesto[0] = loteManifesto2;
					hnd.execWithTX(new JapeSession.TXBlock() {
						public void doWithTx() throws Exception {
							MDFeHelper.this.persistirLote(loteManifesto2.numeroLote);
						}
					});
					viagem.addLote(novoLoteManifesto[0]);
				}
				novoLoteManifesto[0].addManifesto(manifesto, getXmlSizeInBytes(manifesto.xml));
				final LoteManifesto loteManifestoAux = novoLoteManifesto[0];
				// Each assignment writes NULOTEMDFE and status 1 in its own transaction.
				// consultarManifestosQueJaForamEnviados looks at status 1 on a later run.
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						PersistentLocalEntity manifestoEntity = MDFeHelper.this.dwfFacade.findEntityByPrimaryKey(
								"Manifesto", new Object[] { manifesto.nuViag, manifesto.seqMdfe });
						DynamicVO manifestoVO = (DynamicVO) manifestoEntity.getValueObject();
						manifestoVO.setProperty("NULOTEMDFE", loteManifestoAux.numeroLote);
						manifestoVO.setProperty("STATUSMDFE", "1");
						manifestoEntity.setValueObject(manifestoVO);
						manifesto.status = "1";
					}
				});
			}
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Creates the LoteNotaFiscalEletronica row with default values and the given NULOTE, so later
	 * updates by lot number find it.
	 */
	private void persistirLote(BigDecimal nuLote) throws Exception {
		DynamicVO loteVO = (DynamicVO) this.dwfFacade.getDefaultValueObjectInstance("LoteNotaFiscalEletronica");

		loteVO.setProperty("NULOTE", nuLote);

		this.dwfFacade.createEntity("LoteNotaFiscalEletronica", loteVO);
	}

	/**
	 * Asks the service by key about manifests left at status 1 by an earlier run. Rejected queries
	 * and replies without infProt leave the manifest as it is. An infProt with cStat 100 stores
	 * the protocol, receipt time and authorization XML and sets status 3; any other cStat changes
	 * nothing.
	 */
	private void consultarManifestosQueJaForamEnviados() throws Exception {
		for (Viagem viagem : viagens) {
			for (Manifesto manifesto : viagem.manifestos) {
				if (!"1".equals(manifesto.status))
					continue;
				DynamicVO manifestoVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("Manifesto",
						new Object[] { manifesto.nuViag, manifesto.seqMdfe });

				NFeServiceReturn ret = consultarStatusManifestoPelaChave(viagem, manifestoVO);

				Element retConsSitNFe = ret.getElement();

				// Removing namespaces lets the unqualified cStat and path lookups below match.
				XMLUtils.setNamespaceRecursively(retConsSitNFe, null);

				int status = XMLUtils.getContentChildAsBigDecimal(retConsSitNFe, "cStat").intValue();

				if (MDFeUtils.StatusServicoMDFe.rejeicao(status)) {
					continue;
				}

				Element infProtElem = XMLUtils.SimpleXPath.selectSingleNode(retConsSitNFe, ".//protMDFe/infProt");
				// InfProt? nao é obrigatoria

				if (infProtElem == null) {
					continue;
				}
				Timestamp dhRecebimento = parseDataRecebimento(infProtElem);

				int codigoStatus = XMLUtils.getContentChildAsBigDecimal(infProtElem, "cStat").intValue();
				String numeroProtocolo = XMLUtils.getContentChildAsString(infProtElem, "nProt");

				PersistentLocalEntity manifestoEntity = MDFeHelper.this.dwfFacade.findEntityByPrimaryKey("Manifesto",
						new Object[] { manifesto.nuViag, manifesto.seqMdfe });
				DynamicVO manifestoUptVO = (DynamicVO) manifestoEntity.getValueObject();
				switch (codigoStatus) {
				case 100:
					manifestoUptVO.setProperty("NRORECIBO", numeroProtocolo);
					manifestoUptVO.setProperty("DHRECIBO", dhRecebimento);
					manifestoUptVO.setProperty("STATUSMDFE", "3");
					setXmlAutorizacaoParaManifesto(manifestoUptVO, manifesto.xml, infProtElem);
					manifesto.status = "3";
					manifestoEntity.setValueObject(manifestoUptVO);
				}
				continue;

			}
		}
	}

	/**
	 * Builds a consSitMDFe query for the row's CHAVEMDFE with the trip's environment and version.
	 * The reply is returned with its namespace intact, and a null reply raises
	 * IllegalArgumentException.
	 */
	private NFeServiceReturn consultarStatusManifestoPelaChave(Viagem viagem, DynamicVO manifestoVO) throws Exception {
		Map<String, String> params = getSannfeParams(viagem);

		Element consSitMDFeElem = new Element("consSitMDFe", MDFeUtils.NAMESPACE_MDFE);
		XMLUtils.setAttibuteValue(consSitMDFeElem, "versao", ComercialUtils.getVersaoMDFe(viagem.empresaVersaoMDFe));
		XMLUtils.addContentElement(consSitMDFeElem, "tpAmb", viagem.ambiente);
		XMLUtils.addContentElement(consSitMDFeElem, "xServ", "CONSULTAR");
		XMLUtils.addContentElement(consSitMDFeElem, "chMDFe", manifestoVO.asString("CHAVEMDFE"));

		XMLUtils.setNamespaceRecursively(consSitMDFeElem, MDFeUtils.NAMESPACE_MDFE);

		NFeServiceReturn ret = SanNFe.getInstance().mdfeConsulta(new Document(consSitMDFeElem), params);

		if (ret == null) {
			throw new IllegalArgumentException("O serviço de consulta de situação de MDF-e não retornou uma resposta válida.");
		}
		return ret;
	}

	/**
	 * Signs each manifest that was not loaded already signed and is not at status 8. The unsigned
	 * MDFe is wrapped in a temporary enviMDFe with idLote 1 for the signing call. The signed MDFe
	 * child then replaces manifesto.xml and is saved with its key. An XML schema failure marks
	 * only that manifest as 8; any other error aborts.
	 */
	private void assinarXml() throws Exception {
		for (Viagem viagem : viagens) {
			Map<String, String> params = getSannfeParams(viagem);
			for (Manifesto manifesto : viagem.manifestos) {
				if ((manifesto.xmlAssinado) || ("8".equals(manifesto.status)))
					continue;
				Element enviMDFe = new Element("enviMDFe");
				XMLUtils.setAttibuteValue(enviMDFe, "versao", ComercialUtils.getVersaoMDFe(viagem.empresaVersaoMDFe));
				XMLUtils.addContentElement(enviMDFe, "idLote", "1");
				enviMDFe.addContent(manifesto.xml);
				XMLUtils.setNamespaceRecursively(enviMDFe, MDFeUtils.NAMESPACE_MDFE);

				NFeServiceReturn retornoServico = null;
				try {
					retornoServico = SanNFe.getInstance().mdfeAssinarXml(new Document(enviMDFe), params);
					if (retornoServico != null) {
						Element retorno = retornoServico.getXmlSigned().getRootElement();
						manifesto.xml = retorno.getChild("MDFe", MDFeUtils.NAMESPACE_MDFE);
						manifesto.xmlAssinado = true;
						salvarXml(manifesto);
					}
				} catch (Exception e) {
					tratarXmlInvalido(manifesto, e);
				} finally {
					// Detaching in finally frees manifesto.xml from the wrapper or from the signed
					// document, so it can be added to a lot envelope later; JDOM rejects elements
					// that already have a parent.
					manifesto.xml.detach();
				}
			}
		}
	}

	/**
	 * Stores the signed XML text and the key in the Manifesto row, where carregarXml reads them
	 * back on later runs.
	 */
	private void salvarXml(Manifesto manifesto) throws Exception {
		PersistentLocalEntity manifestoEntity = MDFeHelper.this.dwfFacade.findEntityByPrimaryKey("Manifesto",
				new Object[] { manifesto.nuViag, manifesto.seqMdfe });
		DynamicVO manifestoVO = (DynamicVO) manifestoEntity.getValueObject();
		manifestoVO.setProperty("XML", this.xmlOut.outputString(manifesto.xml).toCharArray());
		manifestoVO.setProperty("CHAVEMDFE", manifesto.chave.getChave());
		manifestoEntity.setValueObject(manifestoVO);
	}

	/**
	 * Gives the definitive number to each manifest whose stored NUMMDFE is still 0, skipping
	 * status 8. The number yields a new key built from the trip, DHEMISS and the trip's emission
	 * type. The key is saved with NUMALEATORIO and TIPEMISS, and the XML Id and the ide fields
	 * nMDF, cMDF, cDV and tpEmis are rewritten from it, so the XML and the row agree.
	 */
	private void numerarMdfe() throws Exception {
		ManifestoHelpper manifestoHelpper = new ManifestoHelpper();
		for (Viagem viagem : viagens)
			for (Manifesto manifesto : viagem.manifestos) {
				if ("8".equals(manifesto.status))
					continue;
				PersistentLocalEntity manifestoEntity = MDFeHelper.this.dwfFacade.findEntityByPrimaryKey("Manifesto",
						new Object[] { manifesto.nuViag, manifesto.seqMdfe });
				DynamicVO manifestoVO = (DynamicVO) manifestoEntity.getValueObject();

				if (manifestoVO.asInt("NUMMDFE") == 0) {
					BigDecimal numMDFe = manifestoHelpper.gerarUltNumTGFNUM(viagem.vo);
					manifestoVO.setProperty("NUMMDFE", numMDFe);
					manifesto.chave = ChaveMDFe.montachaveMDFe(viagem.vo, manifestoVO.asTimestamp("DHEMISS"), numMDFe,
							String.valueOf(viagem.tipoEmissao));
					setChaveMDFeParaManifesto(manifestoVO, manifesto);

					Element infMDFe = manifesto.xml.getChild("infMDFe", MDFeUtils.NAMESPACE_MDFE);
					// Example: a key K gives the Id 'MDFeK'.
					XMLUtils.setAttibuteValue(infMDFe, "Id", new StringBuilder().append("MDFe")
							.append(manifesto.chave.getChave()).toString());
					Element ide = infMDFe.getChild("ide", MDFeUtils.NAMESPACE_MDFE);

					XMLUtils.setText(ide.getChild("nMDF", MDFeUtils.NAMESPACE_MDFE), manifesto.chave.getnumeroMDFE());
					XMLUtils.setText(ide.getChild("cMDF", MDFeUtils.NAMESPACE_MDFE),
							manifesto.chave.getNumeroAleatorio());
					XMLUtils.setText(ide.getChild("cDV", MDFeUtils.NAMESPACE_MDFE),
							manifesto.chave.getDigitoVerificador());
					XMLUtils.setText(ide.getChild("tpEmis", MDFeUtils.NAMESPACE_MDFE), manifesto.chave.getTipoEmissao());

					manifestoEntity.setValueObject(manifestoVO);
				}
			}
	}

	/**
	 * Counts valid manifests per trip in manifestosValidos. Manifests loaded with a stored signed
	 * XML count without a check. The others are wrapped in a temporary enviMDFe and validated, and
	 * become status 0 on success. A schema failure sets status 8 through tratarXmlInvalido; other
	 * errors abort.
	 */
	private void validarXml() throws Exception {
		for (Viagem viagem : viagens) {
			Map<String, String> params = getSannfeParams(viagem);

			for (Manifesto manifesto : viagem.manifestos) {
				if (manifesto.xmlAssinado) {
					viagem.manifestosValidos += 1;
				} else {
					Element enviMDFe = new Element("enviMDFe");
					XMLUtils.setAttibuteValue(enviMDFe, "versao",
							ComercialUtils.getVersaoMDFe(viagem.empresaVersaoMDFe));
					XMLUtils.addContentElement(enviMDFe, "idLote", "1");
					enviMDFe.addContent(manifesto.xml);
					XMLUtils.setNamespaceRecursively(enviMDFe, MDFeUtils.NAMESPACE_MDFE);

					try {
						SanNFe.getInstance().validarMDFe(new Document(enviMDFe), params);

						viagem.manifestosValidos += 1;
						manifesto.status = "0";
					} catch (Exception e) {
						tratarXmlInvalido(manifesto, e);
					} finally {
						// Detached so that the same element can be wrapped again for signing.
						manifesto.xml.detach();
					}
				}
			}
		}
	}

	/**
	 * Keeps the batch going on XML schema failures: the formatted message is kept for
	 * gravarManifestosComErroDeValidacao and the status becomes 8. Any other exception is rethrown
	 * unchanged.
	 */
	private void tratarXmlInvalido(Manifesto manifesto, Exception e) throws Exception {
		if (ExceptionIterator.isCausedBy(e, InvalidXMLException.class)) {
			String erro = formatErrorMessage(e.getMessage());
			manifesto.erroValidacao = erro;
			manifesto.status = "8";
		} else {
			throw e;
		}
	}

	private void gerarXml() throws Exception {
		gerarXml(false);
	}

	/**
	 * Prepares manifesto.xml for every manifest and fills DHEMISS with the current time when it is
	 * empty. Rows whose TIPEMISS is not 2 and whose status is null, 0, 4 or 8 get new XML. Rows
	 * with TIPEMISS 2 in status 4 or 8 get new XML under their existing key. Every other row loads
	 * its stored XML and is treated as signed. The flag tells whether the caller already set each
	 * trip's tipoEmissao.
	 */
	private void gerarXml(boolean tipoEmissaoResolvido) throws Exception {
		GeradorXmlMDFe geradorXmlMdfe = GeradorXmlMDFe.getInstance();
		String statusParaGerarXML = "0-4-8";
		String statusParaGerarXMLContingencia = "4-8";
		for (Viagem viagem : viagens) {
			for (Manifesto manifesto : viagem.manifestos) {
				PersistentLocalEntity manifestoEntity = MDFeHelper.this.dwfFacade.findEntityByPrimaryKey("Manifesto",
						new Object[] { manifesto.nuViag, manifesto.seqMdfe });
				DynamicVO manifestoVO = (DynamicVO) manifestoEntity.getValueObject();
				if (manifestoVO.asTimestamp("DHEMISS") == null) {
					manifestoVO.setProperty("DHEMISS", TimeUtils.getNow());
					manifestoEntity.setValueObject(manifestoVO);
				}
				// indexOf on '0-4-8' matches the single-character statuses 0, 4 and 8; a null
				// status is treated like a new manifest.
				if (((manifesto.status == null) || (statusParaGerarXML.indexOf(manifesto.status) > -1))
						&& (Integer.valueOf(manifestoVO.asString("TIPEMISS")).intValue() != 2)) {
					boolean salvaChaveCab = true;
					// With no number yet, 1 is used only to build the XML. This branch does not
					// write the row back after the placeholder, and numerarMdfe later replaces the
					// number and rewrites the XML fields.
					if (manifestoVO.asInt("NUMMDFE") == 0) {
						salvaChaveCab = false;
						manifestoVO.setProperty("NUMMDFE", BigDecimal.ONE);
						manifesto.chave = null;
					}
					if (!tipoEmissaoResolvido) {
						resolveTiposEmissao(viagem);
					}
					// An existing key parsed from CHAVEMDFE is kept, so regenerated XML reuses it.
					if (manifesto.chave == null) {
						manifesto.chave = ChaveMDFe.montachaveMDFe(viagem.vo, manifestoVO.asTimestamp("DHEMISS"),
								manifestoVO.asBigDecimal("NUMMDFE"), String.valueOf(viagem.tipoEmissao));
					}
					if (manifesto.chave == null) {
						throw new IllegalStateException("Chave MDF-e não foi gerada.");
					}
					manifesto.xml = geradorXmlMdfe.gerar(viagem.vo, manifestoVO, manifesto.chave, true);
					if (salvaChaveCab) {
						setChaveMDFeParaManifesto(manifestoVO, manifesto);
						manifestoEntity.setValueObject(manifestoVO);
					}
				} else if ((Integer.valueOf(manifestoVO.asString("TIPEMISS")).intValue() == 2)
						&& (manifesto.status != null)
						&& (statusParaGerarXMLContingencia.indexOf(manifesto.status) > -1)) {
					// A contingency row must already carry its key, because its XML is regenerated
					// under that same key; the message names status 4 or 8.
					if (manifesto.chave == null) {
						String status = "4".equals(manifesto.status) ? "Aguardando Correção" : "Erro de Validação";
						throw new Exception(new StringBuilder().append("Erro interno: O manifesto para viagem ")
								.append(manifesto.nuViag).append(" e sequência ").append(manifesto.seqMdfe)
								.append(" está marcado como Contingência, possui status \"").append(status)
								.append("\" mas não tem uma chave MDFe.").toString());
					}
					if (!tipoEmissaoResolvido) {
						resolveTiposEmissao(viagem);
					}
					// Contingency rows are resent only while the trip resolved to type 1.
					if (viagem.tipoEmissao != 1) {
						throw new Exception(new StringBuilder().append("O manifesto para viagem ")
								.append(manifesto.nuViag).append(" e sequência ").append(manifesto.seqMdfe)
								.append(" marcado como Contingência só pode ser enviado se o serviço ativo for SEFAZ ")
								.append("e o serviço ativo no momento NÃO é SEFAZ.").toString());
					}
					manifesto.xml = geradorXmlMdfe.gerar(viagem.vo, manifestoVO, manifesto.chave, true);
				} else {
					// Rows in any other status, such as 1, reuse the stored XML; carregarXml
					// throws when none is stored.
					carregarXml(manifesto);
				}
			}
		}
	}

	/**
	 * Copies NUMALEATORIO, CHAVEMDFE and TIPEMISS from the key into the row; the caller persists
	 * the value object.
	 */
	private void setChaveMDFeParaManifesto(DynamicVO manifestoVO, Manifesto manifesto) {
		manifestoVO.setProperty("NUMALEATORIO", manifesto.chave.getNumeroAleatorio());
		manifestoVO.setProperty("CHAVEMDFE", manifesto.chave.getChave());
		manifestoVO.setProperty("TIPEMISS", manifesto.chave.getTipoEmissao());
	}

	/**
	 * Resolves a trip's type once: -1 means unresolved, and any other value is kept. The trip
	 * becomes type 1 only when the service status is 107. A failed status call yields -1 from
	 * getStatusAmbienteNacional and leads to the same error.
	 */
	private void resolveTiposEmissao(Viagem viagem) throws Exception {
		if (viagem.tipoEmissao != -1)
			return;
		int status = getStatusAmbienteNacional(viagem);
		if (status != 107) {
			throw new IllegalStateException(
					"O ambiente SEFAZ no momento não se encontra em operação. Tente novamente mais tarde ou se for o caso opte por Gerar o MDF-e em Contingência.");
		}
		viagem.tipoEmissao = 1;
	}

	/**
	 * Queries the service status for the trip. When the reply has dhRecbto, it passes that time to
	 * MDFeTimeZone for the company UF, and from version 300 on it also updates the timezone text.
	 * Type 2 is rejected up front, and a null reply raises IllegalArgumentException.
	 */
	private NFeServiceReturn consultaStatusServico(Viagem viagem, int tipoEmissao) throws Exception {
		if (2 == tipoEmissao) {
			throw new IllegalArgumentException(
					"O serviço de consulta de status do serviço de MDF-e NÃO está disponivel para tipo de emissão 'Contingência'.");
		}
		Element consStatServ = new Element("consStatServMDFe");
		XMLUtils.setAttibuteValue(consStatServ, "versao", ComercialUtils.getVersaoMDFe(viagem.empresaVersaoMDFe));
		XMLUtils.addContentElement(consStatServ, "tpAmb", viagem.ambiente);
		XMLUtils.addContentElement(consStatServ, "xServ", "STATUS");
		XMLUtils.setNamespaceRecursively(consStatServ, MDFeUtils.NAMESPACE_MDFE);

		Map<String, String> params = getSannfeParams(viagem);

		NFeServiceReturn ret = SanNFe.getInstance().mdfeStatusServico(new Document(consStatServ), params);

		if (ret == null) {
			throw new IllegalArgumentException("O serviço de consulta de status de serviço não retornou uma resposta válida.");
		}

		Element dhRecebElement = XMLUtils.SimpleXPath.selectSingleNode(ret.getElement(), ".//dhRecbto");

		if (dhRecebElement != null) {
			MDFeTimeZone.getInstance().updateUfTime(viagem.empresaUF,
					new Timestamp(yyyymmddThhmmss.parse(dhRecebElement.getText()).getTime()));

			if (viagem.empresaVersaoMDFe >= 300) {
				MDFeTimeZone.getInstance().updateUfTimeZone(viagem.empresaUF, dhRecebElement.getText());
			}
		}

		return ret;
	}

	/**
	 * Loads the stored XML of a manifest and marks it signed, so validarXml counts it without a
	 * check and assinarXml skips it. detachRootElement frees the element from its parsed document
	 * so it can go into envelopes.
	 */
	private void carregarXml(Manifesto manifesto) throws Exception {
		PersistentLocalEntity manifestoEntity = this.dwfFacade.findEntityByPrimaryKey("Manifesto", new Object[] {
				manifesto.nuViag, manifesto.seqMdfe });
		DynamicVO manifestoVO = (DynamicVO) manifestoEntity.getValueObject();

		if ((manifestoVO != null) && (manifestoVO.asClob("XML") != null) && (manifestoVO.asClob("XML").length > 0)) {
			Document mdfeDoc = this.xmlIn.build(new CharArrayReader(manifestoVO.asClob("XML")));
			manifesto.xmlAssinado = true;
			manifesto.xml = mdfeDoc.detachRootElement();
		} else {
			throw new IllegalStateException(new StringBuilder().append("Não foi encontrado XML para o MDF-e com Nro. Viagem ")
					.append(manifesto.nuViag).append(" e Sequência ").append(manifesto.seqMdfe).toString());
		}
	}

	/**
	 * Groups the rows into trips by NUVIAG, loading each Viagem row once. With no filter, rows in
	 * status 3, 2, 7, 6 or 5 are left out and a null status is kept. With a filter, only rows
	 * whose non-null status occurs in the filter string are kept. A trip is created for every
	 * NUVIAG seen even when all its rows are filtered out, so later loops may meet empty manifest
	 * lists.
	 */
	private void setUp(Collection<DynamicVO> manifestosVOList, String filtroStatus) throws Exception {
		String statusMdfeProcessados = "3-2-7-6-5";
		// Clearing makes each entry point start from the rows it was given, dropping trips from an
		// earlier run on the same instance.
		this.viagens.clear();
		Map<BigDecimal, Viagem> viagensMap = new HashMap<BigDecimal, Viagem>();
		Manifesto manifesto;
		for (DynamicVO manifestoVO : manifestosVOList) {
			manifesto = new Manifesto(manifestoVO);
			Viagem viagem = (Viagem) viagensMap.get(manifesto.nuViag);
			if (viagem == null) {
				DynamicVO viagemVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("Viagem",
						new Object[] { manifesto.nuViag });
				viagem = new Viagem(viagemVO);
				viagensMap.put(manifesto.nuViag, viagem);
			}
			if (filtroStatus != null) {
				if ((manifesto.status != null) && (filtroStatus.indexOf(manifesto.status) > -1))
					viagem.manifestos.add(manifesto);
				continue;
			}
			if ((manifesto.status == null) || (statusMdfeProcessados.indexOf(manifesto.status) < 0))
				viagem.manifestos.add(manifesto);
		}
		this.viagens.addAll(viagensMap.values());
	}

	/**
	 * In-memory state for one trip: its manifests, the company data sent with every request, the
	 * emission type (-1 until resolved, then 1 or 2), the lots built or loaded, and the protocols
	 * received, keyed by MDF-e key.
	 */
	private class Viagem {
		DynamicVO vo;
		List<MDFeHelper.Manifesto> manifestos;
		String empresaCNPJ;
		String empresaUF;
		BigDecimal empresaCodigoIbgeUF;
		int tipoEmissao;
		int manifestosValidos;
		List<MDFeHelper.LoteManifesto> loteManifestos;
		Map<String, Element> protocolosPorChave;
		final String ambiente;
		int maximoMDFePorLote;
		int empresaVersaoMDFe;
		private static final int DEFAULT_MAX_MDFE_LOTE = 1;

		/**
		 * Fails when the company's UF has no IBGE code; event messages send that code as cOrgao.
		 */
		Viagem(DynamicVO viagemVO) throws Exception {
			this.vo = viagemVO;
			this.manifestos = new ArrayList<MDFeHelper.Manifesto>();
			this.tipoEmissao = -1;
			this.loteManifestos = new ArrayList<MDFeHelper.LoteManifesto>();
			this.protocolosPorChave = new HashMap<String, Element>();
			this.ambiente = viagemVO.asString("TIPAMB");

			this.empresaUF = viagemVO.asString("Empresa.Cidade.UnidadeFederativa.UF");
			this.empresaCNPJ = viagemVO.asString("Empresa.CGC");
			this.empresaCodigoIbgeUF = viagemVO.asBigDecimal("Empresa.Cidade.UnidadeFederativa.CODIBGE");

			if (this.empresaCodigoIbgeUF == null) {
				throw new Exception(new StringBuilder().append("O código do municipio IBGE deve ser informado para o estado de ")
						.append(this.empresaUF).append(".").toString());
			}

			// Lots hold one manifest each; gerarLotesAmbienteNacional reads this limit.
			this.maximoMDFePorLote = 1;
			this.empresaVersaoMDFe = viagemVO.asInt("Empresa.EmpresaFinanceiro.VERSAOMDFE");
		}

		/**
		 * A lot takes the trip's emission type when it is attached.
		 */
		public void addLote(MDFeHelper.LoteManifesto lote) {
			this.loteManifestos.add(lote);
			lote.tipoEmissao = this.tipoEmissao;
		}
	}

	/**
	 * Per-row state copied from a Manifesto row. status and xml change as the steps run, and the
	 * key is parsed from CHAVEMDFE when one is stored.
	 */
	private class Manifesto {
		BigDecimal nuViag;
		BigDecimal seqMdfe;
		ChaveMDFe chave;
		org.jdom.Element xml;
		String status;
		boolean xmlAssinado;
		BigDecimal numeroLote;
		int tipoEmissao;
		String erroValidacao;

		Manifesto(DynamicVO manifestoVO) throws Exception {
			this.nuViag = manifestoVO.asBigDecimal("NUVIAG");
			this.seqMdfe = manifestoVO.asBigDecimal("SEQMDFE");
			this.status = manifestoVO.asString("STATUSMDFE");
			if (manifestoVO.asString("CHAVEMDFE") != null) {
				this.chave = ChaveMDFe.parseChave(manifestoVO.asString("CHAVEMDFE"));
			}
			this.numeroLote = manifestoVO.asBigDecimal("NULOTEMDFE");
			// TIPEMISS is parsed as an integer here, and carregarXmls compares it with the trip
			// type.
			this.tipoEmissao = Integer.valueOf(manifestoVO.asString("TIPEMISS")).intValue();
		}
	}

	/**
	 * A lot of manifests with its number, the receipt number and average time from the send reply,
	 * and the running byte total of its XML used for the size limit.
	 */
	private class LoteManifesto {
		List<MDFeHelper.Manifesto> manifestos = new ArrayList<MDFeHelper.Manifesto>();
		BigDecimal numeroLote;
		String numeroRecebimento;
		String tempoMedio;
		int tipoEmissao = -1;
		int tamanhoLote;

		public LoteManifesto() {
		}

		/**
		 * The second argument is the XML size of this one manifest, added to the running total; it
		 * is not a new total.
		 */
		public void addManifesto(MDFeHelper.Manifesto manifesto, int tamanhoLote) {
			this.manifestos.add(manifesto);
			this.tamanhoLote += tamanhoLote;
		}
	}

	/**
	 * Public status query: builds a Viagem from the row, queries with type 1 and returns a fresh
	 * report, leaving relatorioServico untouched.
	 */
	public RelatorioServicoMdfe consultaStatusServico(DynamicVO viagemVO) throws Exception {
		Viagem viagem = new Viagem(viagemVO);
		NFeServiceReturn ret = consultaStatusServico(viagem, 1);
		RelatorioServicoMdfe relatorioServico = new RelatorioServicoMdfe();
		montaRetornoConsulta(viagem, ret, relatorioServico, "consultarStatusDoServico", 1);
		return relatorioServico;
	}

	/**
	 * A row without CHAVEMDFE gets an occurrence in the returned report, and no query is made.
	 */
	public RelatorioServicoMdfe consultarStatusDoMDFe(DynamicVO manifestoVO, DynamicVO viagemVO) throws Exception {
		Viagem viagem = new Viagem(viagemVO);
		RelatorioServicoMdfe relatorioServico = new RelatorioServicoMdfe();

		String chave = manifestoVO.asString("CHAVEMDFE");
		if (chave == null) {
			relatorioServico.adicionaOcorrencia(manifestoVO.asBigDecimal("NUVIAG"),
					manifestoVO.asBigDecimal("SEQMDFE"), "O manifesto não tem Chave MDF-e.");
			return relatorioServico;
		}
		NFeServiceReturn ret = consultarStatusManifestoPelaChave(viagem, manifestoVO);

		montaRetornoConsulta(viagem, ret, relatorioServico, "consultarStatusDoMDFe", 1);

		return relatorioServico;
	}

	public void buscaProcessamentoLote(Collection<DynamicVO> manifestos) throws Exception {
		buscaProcessamentoLote(manifestos, true);
	}

	/**
	 * Rechecks manifests already at status 2. Only those rows pass setUp; their lots come from
	 * NULOTEMDFE and their stored XML is reloaded before the receipts are queried and applied. It
	 * fails when no lot or no XML could be loaded, and validation errors are still written in
	 * finally.
	 */
	public void buscaProcessamentoLote(Collection<DynamicVO> manifestos, boolean solicitarImpressao) throws Exception {
		if ((manifestos == null) || (manifestos.isEmpty()))
			return;
		JapeSession.SessionHandle hnd = null;
		String processamentoMDFesSessaoID = null;
		try {
			processamentoMDFesSessaoID = MDFeProcessamentoUtils.registrarSessao(manifestos);
			hnd = JapeSession.open();
			setUp(manifestos, "2");
			try {
				if (viagens.isEmpty()) {
					return;
				}

				int lotesCarregados = carregaLotes();
				if (lotesCarregados == 0) {
					throw new Exception(
							"Erro ao buscar processamento do lote: Não foi selecionado MDF-e(s) com status de Aguardando Autorização.");
				}

				int xmlsCarregados = carregarXmls();
				if (xmlsCarregados == 0) {
					throw new Exception(
							"Erro ao buscar processamento do lote: Não foi possivel carregar o XML de nenhum dos MDF-e(s) selecionados.\nIsso geralmente acontece quando o orgão que recebeu (SEFAZ) os MDF-e(s) está indisponivel no momento.");
				}
				buscarRetornoEnvioLotes();
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						MDFeHelper.this.processaRetornoLotes();
					}
				});
				if (solicitarImpressao) {
					hnd.execWithTX(new JapeSession.TXBlock() {
						public void doWithTx() throws Exception {
							MDFeHelper.this.solicitaImpressoes(false);
						}
					});
				}
			} finally {
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						MDFeHelper.this.gravarManifestosComErroDeValidacao();
					}
				});
			}
		} finally {
			MDFeProcessamentoUtils.finalizaSessao(processamentoMDFesSessaoID);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Reports each validation failure in three places: in relatorioServico, as an
	 * OcorrenciasManifesto row and as status 8 on the Manifesto row.
	 */
	private void gravarManifestosComErroDeValidacao() throws Exception {
		for (Viagem viagem : viagens)
			for (Manifesto manifesto : viagem.manifestos)
				if (manifesto.erroValidacao != null) {
					this.relatorioServico.adicionaOcorrencia(manifesto.nuViag, manifesto.seqMdfe,
							manifesto.erroValidacao);
					adicionaOcorrencia(manifesto.nuViag, manifesto.seqMdfe, manifesto.erroValidacao);
					updateStatusMDFe(manifesto, "8");
				}
	}

	private void updateStatusMDFe(Manifesto manifesto, String status) throws Exception {
		PersistentLocalEntity manifestoEntity = this.dwfFacade.findEntityByPrimaryKey("Manifesto", new Object[] {
				manifesto.nuViag, manifesto.seqMdfe });
		DynamicVO manifestoVO = (DynamicVO) manifestoEntity.getValueObject();
		manifestoVO.setProperty("STATUSMDFE", status);
		manifestoEntity.setValueObject(manifestoVO);
	}

	/**
	 * Resolves each trip's type, which must be type 1 or it throws. It then reloads stored XML for
	 * the manifests whose own TIPEMISS matches that type, so contingency manifests are skipped.
	 * Each loaded manifest counts as valid, and the returned count lets the caller fail when
	 * nothing was loaded.
	 */
	private int carregarXmls() throws Exception {
		int xmlsCarregados = 0;
		for (Viagem viagem : viagens) {
			resolveTiposEmissao(viagem);
			for (Manifesto manifesto : viagem.manifestos) {
				if (manifesto.tipoEmissao != viagem.tipoEmissao)
					continue;
				if (manifesto.chave == null) {
					throw new IllegalStateException(
							new StringBuilder().append("Erro ao carregar XML para o MDF-e com Nro. Viagem ")
									.append(manifesto.nuViag).append(" e Sequência ").append(manifesto.seqMdfe)
									.append(": MDF-e sem Chave.").toString());
				}

				carregarXml(manifesto);
				viagem.manifestosValidos += 1;
				xmlsCarregados++;
			}
		}
		return xmlsCarregados;
	}

	/**
	 * Rebuilds lots from each manifest's NULOTEMDFE, sharing one LoteManifesto per lot number
	 * across all trips. A lot is attached only to the trip of the first manifest that names it.
	 * Manifests without a lot are ignored, and tempoMedio is fixed at '1'. The returned count is
	 * the number of distinct lots.
	 */
	private int carregaLotes() throws Exception {
		int lotesCarregados = 0;
		Map<BigDecimal, LoteManifesto> lotesProcessados = new HashMap<BigDecimal, LoteManifesto>();
		for (Viagem viagem : viagens)
			for (Manifesto manifesto : viagem.manifestos) {
				if (manifesto.numeroLote == null) {
					continue;
				}

				LoteManifesto loteMDFe = (LoteManifesto) lotesProcessados.get(manifesto.numeroLote);
				if (loteMDFe == null) {
					DynamicVO loteVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO(
							"LoteNotaFiscalEletronica", manifesto.numeroLote);
					loteMDFe = new LoteManifesto();
					loteMDFe.numeroLote = loteVO.asBigDecimal("NULOTE");
					loteMDFe.numeroRecebimento = loteVO.asString("NUMRECEB");
					loteMDFe.tempoMedio = "1";
					loteMDFe.tipoEmissao = manifesto.tipoEmissao;
					lotesProcessados.put(loteMDFe.numeroLote, loteMDFe);
					viagem.loteManifestos.add(loteMDFe);
					lotesCarregados++;
				}
				loteMDFe.manifestos.add(manifesto);
			}

		return lotesCarregados;
	}

	/**
	 * Result of one service call or batch: label/value pairs from service replies, occurrence
	 * lists keyed 'nuViag:seqMdfe', and print requests.
	 */
	public static class RelatorioServicoMdfe {
		Collection<MDFeHelper.ResultadoServico> retornoServicos = new ArrayList<MDFeHelper.ResultadoServico>();

		Map<String, List<String>> ocorrenciasMap = new HashMap<String, List<String>>();
		Collection<ImpressaoSolicitada> impressoesSolicitadas = new ArrayList<ImpressaoSolicitada>();

		void adicionaRetornoServico(Collection<MDFeHelper.ResultadoServico> resultadoServico) {
			this.retornoServicos.addAll(resultadoServico);
		}

		Collection<MDFeHelper.ResultadoServico> getResultadoServico() {
			return this.retornoServicos;
		}

		/**
		 * Appends to the manifest's list, creating the list on first use; duplicate texts are
		 * kept.
		 */
		void adicionaOcorrencia(BigDecimal nuViag, BigDecimal seqMdfe, String ocorrencia) {
			String key = buildKey(nuViag, seqMdfe);
			List<String> ocorrencias = (List<String>) this.ocorrenciasMap.get(key);
			if (ocorrencias == null) {
				ocorrencias = new ArrayList<String>();
				this.ocorrenciasMap.put(key, ocorrencias);
			}
			ocorrencias.add(ocorrencia);
		}

		/**
		 * Example: trip 120 and sequence 1 give the key '120:1'.
		 */
		static String buildKey(BigDecimal nuViag, BigDecimal seqMdfe) {
			return new StringBuilder().append(nuViag).append(":").append(seqMdfe).toString();
		}

		public Map<String, List<String>> getOcorrencias() {
			return this.ocorrenciasMap;
		}

		/**
		 * Map.putAll replaces an existing list under the same key rather than merging the two.
		 */
		public void adicionaTodasOcorrencias(Map<String, List<String>> ocorrencias) {
			this.ocorrenciasMap.putAll(ocorrencias);
		}

		public void addImpressoesSolicitadas(Collection<ImpressaoSolicitada> c) {
			this.impressoesSolicitadas.addAll(c);
		}

		public Collection<ImpressaoSolicitada> getImpressoesSolicitadas() {
			return this.impressoesSolicitadas;
		}

		public void addImpressaoSolicitada(ImpressaoSolicitada impressao) {
			this.impressoesSolicitadas.add(impressao);
		}
	}

	/**
	 * Label/value pair shown in a service report.
	 */
	public static class ResultadoServico {
		String descricao;
		String valor;

		ResultadoServico() {
		}

		ResultadoServico(String descr, String vlr) {
			this.descricao = descr;
			this.valor = vlr;
		}

		String getDescricao() {
			return this.descricao;
		}

		String getValor() {
			return this.valor;
		}

		void setDescricao(String descricao) {
			this.descricao = descricao;
		}

		void setValor(String valor) {
			this.valor = valor;
		}
	}

	/**
	 * Flattens a reply into label/value pairs. The first of infProt, infInut or infCanc found
	 * anywhere in the reply supplies the fields; otherwise the root does. Children are read in the
	 * MDF-e namespace. Only the elements that are present produce rows, after the fixed
	 * 'Resultado' row carrying the service name and the row naming the company UF.
	 */
	private void montaRetornoConsulta(Viagem viagem, NFeServiceReturn mdfeServiceReturn,
			RelatorioServicoMdfe relatorioServico, String servico, int tpEmissao) {
		String nomeServico = new StringBuilder().append("SEFAZ - ").append(viagem.empresaUF).toString();

		Element mdfeServiceReturnEl = mdfeServiceReturn.getElement();
		Element infProtEl = XMLUtils.SimpleXPath.selectSingleNode(mdfeServiceReturnEl, ".//infProt");
		Element infInutEl = XMLUtils.SimpleXPath.selectSingleNode(mdfeServiceReturnEl, ".//infInut");
		Element infCancEl = XMLUtils.SimpleXPath.selectSingleNode(mdfeServiceReturnEl, ".//infCanc");

		Element tpAmbEl = null;
		Element verAplicEl = null;
		Element cStatEl = null;
		Element xMotivoEl = null;
		Element cUFEl = null;
		Element dhRecbtoEl = null;
		String strDhRecbto = null;
		Element chMDFeEl = null;
		Element nProtEl = null;

		Namespace namespace = MDFeUtils.NAMESPACE_MDFE;

		// Para consulta
		if (infProtEl != null) {
			tpAmbEl = infProtEl.getChild("tpAmb", namespace);
			verAplicEl = infProtEl.getChild("verAplic", namespace);
			cStatEl = infProtEl.getChild("cStat", namespace);
			xMotivoEl = infProtEl.getChild("xMotivo", namespace);
			cUFEl = infProtEl.getChild("cUF", namespace);
			dhRecbtoEl = infProtEl.getChild("dhRecbto", namespace);
			// Formats dhRecbto for display, passing an empty string when it is absent; the date
			// row is added whenever this result is not null.
			strDhRecbto = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRecbtoEl != null ? dhRecbtoEl.getText() : "");
			chMDFeEl = infProtEl.getChild("chMDFe", namespace);
			nProtEl = infProtEl.getChild("nProt", namespace);
			// Para inutilizacao
		} else if (infInutEl != null) {
			tpAmbEl = infInutEl.getChild("tpAmb", namespace);
			verAplicEl = infInutEl.getChild("verAplic", namespace);
			cStatEl = infInutEl.getChild("cStat", namespace);
			xMotivoEl = infInutEl.getChild("xMotivo", namespace);
			// Para cancelamento
		} else if (infCancEl != null) {
			tpAmbEl = infCancEl.getChild("tpAmb", namespace);
			verAplicEl = infCancEl.getChild("verAplic", namespace);
			cStatEl = infCancEl.getChild("cStat", namespace);
			xMotivoEl = infCancEl.getChild("xMotivo", namespace);
			// Para envio e status do servico.
		} else {
			tpAmbEl = mdfeServiceReturnEl.getChild("tpAmb", namespace);
			verAplicEl = mdfeServiceReturnEl.getChild("verAplic", namespace);
			cStatEl = mdfeServiceReturnEl.getChild("cStat", namespace);
			xMotivoEl = mdfeServiceReturnEl.getChild("xMotivo", namespace);
			cUFEl = mdfeServiceReturnEl.getChild("cUF", namespace);
			dhRecbtoEl = mdfeServiceReturnEl.getChild("dhRecbto", namespace);
			strDhRecbto = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRecbtoEl != null ? dhRecbtoEl.getText() : "");
			chMDFeEl = mdfeServiceReturnEl.getChild("chMDFe", namespace);
			nProtEl = mdfeServiceReturnEl.getChild("nProt", namespace);
		}

		Collection<ResultadoServico> resultadoServico = new ArrayList<ResultadoServico>();
		resultadoServico.add(new ResultadoServico("Resultado", servico));
		resultadoServico.add(new ResultadoServico("Consultar SEFAZ", nomeServico));

		if (tpAmbEl != null) {
			resultadoServico.add(new ResultadoServico("Identificação do ambiente", tpAmbEl.getText()));
		}
		if (verAplicEl != null) {
			resultadoServico.add(new ResultadoServico("Versão do aplicativo que processou a consulta", verAplicEl
					.getText()));
		}
		if (cStatEl != null) {
			resultadoServico.add(new ResultadoServico("Código do status da resposta", cStatEl.getText()));
		}
		if (xMotivoEl != null) {
			resultadoServico.add(new ResultadoServico("Descrição do status da resposta", xMotivoEl.getText()));
		}
		if (cUFEl != null) {
			resultadoServico.add(new ResultadoServico("Código da UF que atendeu a solicitação", cUFEl.getText()));
		}
		if (chMDFeEl != null) {
			resultadoServico.add(new ResultadoServico("Chave de Acesso", chMDFeEl.getText()));
		}
		if (strDhRecbto != null) {
			resultadoServico.add(new ResultadoServico("Data e hora de recebimento", strDhRecbto));
		}
		if (nProtEl != null) {
			resultadoServico.add(new ResultadoServico("Número do protocolo", nProtEl.getText()));
		}
		relatorioServico.adicionaRetornoServico(resultadoServico);
	}

	/**
	 * Returns the pretty-printed XML of one manifest. That is the stored XMLENVCLI document when
	 * present; otherwise XML is generated now from the rows, with a key built from DHEMISS,
	 * NUMMDFE and TIPEMISS, and it is not saved.
	 */
	public byte[] gerarXMLDaNotaEmArquivo(DynamicVO viagemVO, DynamicVO manifestoVO) throws Exception {

		Document docMdfe = null;
		if (manifestoVO.asClob("XMLENVCLI") != null) {
			docMdfe = this.xmlIn.build(new CharArrayReader(manifestoVO.asClob("XMLENVCLI")));
		} else {
			GeradorXmlMDFe geradorXml = GeradorXmlMDFe.getInstance();
			ChaveMDFe chaveMDFe = ChaveMDFe.montachaveMDFe(viagemVO, manifestoVO.asTimestamp("DHEMISS"), manifestoVO
					.asBigDecimal("NUMMDFE"), manifestoVO.asString("TIPEMISS"));
			Element mdfeElem = geradorXml.gerar(viagemVO, manifestoVO, chaveMDFe, true);
			docMdfe = new Document(mdfeElem);
		}
		XMLOutputter xmlOut = new XMLOutputter(Format.getPrettyFormat());
		CustomByteArrayOutputStream out = new CustomByteArrayOutputStream();
		xmlOut.output(docMdfe, out);
		return out.getInternalBuffer();
	}

	/**
	 * Zips the stored XML of each manifest that has one, pretty-printed. Entries are named
	 * NotaMDFE_ plus the key. When the key is empty, the name uses NUVIAG and SEQMDFE through
	 * StringUtils.stringZero with widths 10 and 5. Each name ends in .xml. With no XML at all it
	 * throws instead of returning an empty zip.
	 */
	public byte[] gerarXMLDaNotaEmArquivoParaConferencia(DynamicVO viagemVO, Collection<DynamicVO> manifestos)
			throws Exception {
		Collection<MDFeUtils.ZipEntryInfo> entryList = new ArrayList<MDFeUtils.ZipEntryInfo>();

		for (DynamicVO manifestoVO : manifestos)
			if (manifestoVO.asClob("XML") != null) {
				Document docMdfe = this.xmlIn.build(new CharArrayReader(manifestoVO.asClob("XML")));

				XMLOutputter xmlOut = new XMLOutputter(Format.getPrettyFormat());

				CustomByteArrayOutputStream out = new CustomByteArrayOutputStream();

				xmlOut.output(docMdfe, out);

				String nomeArquivo = "NotaMDFE_";
				if (StringUtils.isEmpty(manifestoVO.asString("CHAVEMDFE"))) {
					nomeArquivo = new StringBuilder()
							.append(nomeArquivo)
							.append(StringUtils.stringZero(manifestoVO.asBigDecimal("NUVIAG"), 10))
							.append("_")
							.append(StringUtils.stringZero(manifestoVO.asBigDecimal("SEQMDFE"), 5))
							.toString();
				} else {
					nomeArquivo = new StringBuilder().append(nomeArquivo).append(manifestoVO.asString("CHAVEMDFE"))
							.toString();
				}
				nomeArquivo = new StringBuilder().append(nomeArquivo).append(".xml").toString();
				entryList.add(new MDFeUtils.ZipEntryInfo(new ZipEntry(nomeArquivo), out.getInternalBuffer()));
			}

		if (entryList.isEmpty()) {
			throw new Exception("Não foi encontrado XML de MDF-e.");
		}
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		ZipOutputStream zipOut = new ZipOutputStream(output);
		for (MDFeUtils.ZipEntryInfo zipEntryInfo : entryList) {
			zipOut.putNextEntry(zipEntryInfo.zipEntry);
			zipOut.write(zipEntryInfo.content);
			zipOut.closeEntry();
		}

		// Closing the zip stream writes its central directory, so the bytes are read only after
		// this.
		zipOut.close();

		return output.toByteArray();
	}

	/**
	 * Each event call builds a fresh event object and runs its enviar, which opens and closes its
	 * own session.
	 */
	public void cancelarMDFe(DynamicVO viagemVO, DynamicVO manifestoVO, String justificativa) throws Exception {
		EventoCancelamentoMDFe eventoCancelamento = new EventoCancelamentoMDFe();
		eventoCancelamento.setJustificativa(justificativa);
		eventoCancelamento.enviar(viagemVO, manifestoVO);
	}

	public void encerrarMDFe(DynamicVO viagemVO, DynamicVO manifestoVO, BigDecimal codigoUf, BigDecimal codigoCidade)
			throws Exception {
		EventoEncerramentoMDFe eventoEncerramento = new EventoEncerramentoMDFe();
		eventoEncerramento.setCodigoCidade(codigoCidade);
		eventoEncerramento.setCodigoUf(codigoUf);
		eventoEncerramento.enviar(viagemVO, manifestoVO);
	}

	public void incluirCondutor(DynamicVO viagemVO, DynamicVO manifestoVO, BigDecimal codigoParceiroMotorista)
			throws Exception {
		EventoIncluirCondutorMDFe eventoIncluirCondutor = new EventoIncluirCondutorMDFe();
		eventoIncluirCondutor.setCodigoParceiroMotorista(codigoParceiroMotorista);
		eventoIncluirCondutor.enviar(viagemVO, manifestoVO);
	}

	/**
	 * Grava em TGFNMDFE.STATUSENVIO o status de envio dos documentos do manifesto (código de
	 * MDFeUtils.StatusEnvio; NORMAL grava nulo).
	 */
	public void atualizaStatusEnvioDocumentosMDF(DynamicVO viagemVO, DynamicVO manifestoVO, MDFeUtils.StatusEnvio statusEnvio)
			throws Exception {
		// The JDBC session is opened explicitly and closed in finally, together with the statement
		// resources.
		JdbcWrapper jdbcWrapper = this.dwfFacade.getJdbcWrapper();
		NativeSql sql = null;
		try {
			jdbcWrapper.openSession();
			sql = new NativeSql(jdbcWrapper);
			sql.appendSql("UPDATE TGFNMDFE SET STATUSENVIO = :STATUSENVIO WHERE NUVIAG = :NUVIAG AND SEQMDFE = :SEQMDFE");
			sql.setNamedParameter("STATUSENVIO", statusEnvio.getCodigo());
			sql.setNamedParameter("NUVIAG", viagemVO.asBigDecimal("NUVIAG"));
			sql.setNamedParameter("SEQMDFE", manifestoVO.asBigDecimal("SEQMDFE"));
			sql.executeUpdate();
		} finally {
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	/**
	 * Template for an MDF-e event. Subclasses give the event code, description, detail element,
	 * input checks and extra columns. They may also override the row lookup, the saving of sent
	 * data and the handling of a reply other than 135. The fields hold the state of one enviar
	 * call: the trip, the manifest row, the sent and reply XML, and the event sequence.
	 */
	private abstract class EventoMDFe {
		protected DynamicVO manifestoVO;
		protected org.jdom.Element retEventoElem;
		protected org.jdom.Element envEventoElem;
		protected JapeSession.SessionHandle hnd;
		protected MDFeHelper.Viagem viagem;
		/**
		 * Default sequence; enviar replaces it with the SEQEVE of the row it finds or creates.
		 */
		protected BigDecimal seqEvento = BigDecimal.ONE;
		protected static final String MSG_EVENTO_NAO_VINCULADO = "Evento para %s processado, mas o evento não foi vinculado ao MDF-e. Status de retorno: %d, motivo: %s.";

		protected abstract String getCodigoEvento();

		protected abstract org.jdom.Element getDetElemento() throws Exception;

		protected abstract String getDescricaoEvento();

		protected abstract void setPropriedadesAdicionaisParaEvento(DynamicVO paramDynamicVO);

		protected abstract void validarDados();

		/**
		 * Steps, in order: check the inputs, require service status 107, find or create the
		 * EventoMDF row, build and sign the event XML, save it, send it, check the reply and save
		 * the authorization. The signed XML is saved in its own transaction before the send. Any
		 * exception ends in MGEModelException.throwMe, and the session is closed in finally.
		 */
		public void enviar(DynamicVO viagemVO, DynamicVO manifestoVO) throws Exception {
			try {
				this.hnd = JapeSession.open();
				// Inputs are checked before any network call or row creation.
				validarDados();

				this.viagem = new MDFeHelper.Viagem(viagemVO);
				this.manifestoVO = manifestoVO;

				int statusServico = MDFeHelper.this.getStatusAmbienteNacional(this.viagem);
				determinaOpcaoServicoEnvio(statusServico);

				DynamicVO eventoVO = getORCreateEventoMDFe();

				this.seqEvento = eventoVO.asBigDecimal("SEQEVE");
				Element eventoMDFeElem = gerarXmlEnvioEvento();
				// The built element is detached, serialized as UTF-8 and parsed back, so the
				// signer receives a standalone parsed document.
				Document doc = new Document((Element) eventoMDFeElem.detach());
				String strXml = XMLUtils.documentToString(doc, "UTF-8");
				doc = XMLUtils.buildDocumentFromString(strXml);

				Map<String, String> params = MDFeHelper.this.getSannfeParams(this.viagem);
				NFeServiceReturn retAssEvento = SanNFe.getInstance().mdfeAssinarEventoXml(doc, params);
				Document docSign = retAssEvento.getXmlSigned();

				if (docSign == null) {
					throw new IllegalStateException(
							"Erro interno ao gravar xml de envio do evento: Não foi possivel obter o elemento 'eventoMDFe' assinado.");
				}

				this.envEventoElem = docSign.getRootElement();

				salvarDadosEnvio();

				NFeServiceReturn nfeRet = null;

				try {
					nfeRet = SanNFe.getInstance().mdfeRecepcaoEvento(docSign, params);
				} catch (Exception exception) {
					String ocorrencia = exception.getMessage() == null ? "Erro interno." : new StringBuilder()
							.append("Erro no envio do evento ").append(EventoMDFe.this.getDescricaoEvento())
							.append(": ").append(exception.getMessage()).toString();
					adicionaAcompanhamento(ocorrencia);
					EventNfeException eventException = new EventNfeException(exception.getMessage());
					eventException.initCause(exception.getCause());
					throw eventException;
				}

				// processaRetorno stores the reply before checking it, so adicionaAcompanhamento
				// can read cStat from it when the check throws.
				try {
					processaRetorno(nfeRet.getElement());
				} catch (Exception exception) {
					adicionaAcompanhamento(exception.getMessage());
					EventNfeException eventException = new EventNfeException(exception.getMessage());
					eventException.initCause(exception.getCause());
					throw eventException;
				}

				salvarDadosAutorizacao();
			} catch (Exception e) {
				MGEModelException.throwMe(e);
			} finally {
				JapeSession.close(this.hnd);
			}
		}

		/**
		 * Uses the row with SEQEVE 1 for this manifest and event code, creating it in its own
		 * transaction when the finder fails. A repeated send of the same event type therefore
		 * reuses that row.
		 */
		protected DynamicVO getORCreateEventoMDFe() throws Exception {
			DynamicVO result = null;
			try {
				result = (DynamicVO) MDFeHelper.this.dwfFacade.findEntityByPrimaryKeyAsVO("EventoMDF",
						new Object[] { this.manifestoVO.asBigDecimal("NUVIAG"), this.manifestoVO.asBigDecimal("SEQMDFE"),
								BigDecimal.ONE, getCodigoEvento() });
			} catch (FinderException e) {
				final DynamicVO eventoVO = (DynamicVO) MDFeHelper.this.dwfFacade
						.getDefaultValueObjectInstance("EventoMDF");
				eventoVO.setProperty("NUVIAG", this.manifestoVO.asBigDecimal("NUVIAG"));
				eventoVO.setProperty("SEQMDFE", this.manifestoVO.asBigDecimal("SEQMDFE"));
				eventoVO.setProperty("SEQEVE", BigDecimal.ONE);
				eventoVO.setProperty("CODEVE", getCodigoEvento());
				eventoVO.setProperty("DESCREVE", getDescricaoEvento());

				this.hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						MDFeHelper.this.dwfFacade.createEntity("EventoMDF", eventoVO);
					}
				});

				result = eventoVO;
			}
			return result;
		}

		/**
		 * Writes the reply's cStat, when present, and the given text to the current event row; a
		 * stored reply element is required.
		 */
		protected void adicionaAcompanhamento(String ocorrencia) throws Exception {
			if (this.retEventoElem == null) {
				throw new IllegalArgumentException(
						"Erro interno ao gravar a Descrição do Status do evento: É necessário informar um valor válido para o elemento 'retEventoMDFe'.");
			}
			PersistentLocalEntity eventoEntity = MDFeHelper.this.dwfFacade.findEntityByPrimaryKey("EventoMDF",
					new Object[] { this.manifestoVO.asBigDecimal("NUVIAG"), this.manifestoVO.asBigDecimal("SEQMDFE"),
							this.seqEvento, getCodigoEvento() });
			final DynamicVO eventoVO = (DynamicVO) eventoEntity.getValueObject();
			Element infEventoElem = XMLUtils.SimpleXPath.selectSingleNode(this.retEventoElem, ".//infEvento");
			Element cStatElem = XMLUtils.SimpleXPath.selectSingleNode(infEventoElem, ".//cStat");
			if (cStatElem != null) {
				eventoVO.setProperty("CODSTATUS", cStatElem.getText());
			}
			eventoVO.setProperty("DESCRSTATUS", ocorrencia);
			this.hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					eventoEntity.setValueObject(eventoVO);
				}
			});
		}

		/**
		 * Only cStat 135 is accepted without further checks. Any other code first refreshes the UF
		 * timezone for codes 634, 635 and 637, then goes to verificaStatusRetorno, which throws
		 * unless a subclass recovers.
		 */
		private void processaRetorno(Element retEnvEventoElem) throws Exception {
			this.retEventoElem = retEnvEventoElem;
			Element infRetornoElem = XMLUtils.SimpleXPath.selectSingleNode(retEnvEventoElem, ".//infEvento");
			Element cStatProcEventElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//cStat");

			if (cStatProcEventElem == null) {
				throw new Exception(
						new StringBuilder().append("Não foi retornado código de status do processamento do evento de ")
								.append(getDescricaoEvento()).append(".").toString());
			}
			int codStatusProcEvento = Integer.parseInt(cStatProcEventElem.getText());
			if (codStatusProcEvento != 135) {
				Element xMotivoElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//xMotivo");
				String motivo = xMotivoElem == null ? "Sem motivo" : xMotivoElem.getText();

				switch (codStatusProcEvento) {
				case 634:
				case 635:
				case 637:
					MDFeHelper.this.atualizarTimeZoneByUf(infRetornoElem);
					break;
				}

				verificaStatusRetorno(codStatusProcEvento, motivo, retEnvEventoElem);
			}
		}

		/**
		 * Builds eventoMDFe/infEvento without a namespace. The Id is 'ID' + event code + key +
		 * sequence through StringUtils.stringZero with width 2. dhEvento is the UF time from
		 * MDFeTimeZone, with the UF timezone text appended from version 300 on.
		 */
		private org.jdom.Element gerarXmlEnvioEvento() throws Exception {
			org.jdom.Element eventoMDFeElem = new org.jdom.Element("eventoMDFe");

			Element infEventoElem = new Element("infEvento");
			StringBuilder idBuf = new StringBuilder();
			String chave = this.manifestoVO.asString("CHAVEMDFE");
			idBuf.append("ID").append(getCodigoEvento()).append(chave).append(StringUtils.stringZero(this.seqEvento, 2));
			infEventoElem.setAttribute("Id", idBuf.toString());
			XMLUtils.addContentElement(infEventoElem, "cOrgao", this.viagem.empresaCodigoIbgeUF);
			XMLUtils.addContentElement(infEventoElem, "tpAmb", this.viagem.ambiente);
			XMLUtils.addContentElement(infEventoElem, "CNPJ", this.viagem.empresaCNPJ);
			XMLUtils.addContentElement(infEventoElem, "chMDFe", chave);

			if (this.viagem.empresaVersaoMDFe >= 300) {
				String timeZone = MDFeTimeZone.getInstance().getTimeZoneByUf(this.viagem.empresaUF);
				Date dhEvento = new Date(MDFeTimeZone.getInstance().getTimeByUf(this.viagem.empresaUF));
				XMLUtils.addContentElement(infEventoElem, "dhEvento",
						MDFeHelper.yyyymmddThhmmss.format(dhEvento) + timeZone);
			} else {
				Date dhEvento = new Date(MDFeTimeZone.getInstance().getTimeByUf(this.viagem.empresaUF));
				XMLUtils.addContentElement(infEventoElem, "dhEvento", MDFeHelper.yyyymmddThhmmss.format(dhEvento));
			}

			XMLUtils.addContentElement(infEventoElem, "tpEvento", getCodigoEvento());
			XMLUtils.addContentElement(infEventoElem, "nSeqEvento", this.seqEvento);
			infEventoElem.addContent(getDetElemento());

			eventoMDFeElem.addContent(infEventoElem);
			return eventoMDFeElem;
		}

		/**
		 * Stores the signed event XML in the event row before sending, in its own transaction.
		 */
		protected void salvarDadosEnvio() throws Exception {
			if (this.envEventoElem == null) {
				throw new IllegalArgumentException(
						"Erro interno ao gravar xml de envio do evento: É necessário informar um valor válido para o elemento 'eventoMDFe'.");
			}

			PersistentLocalEntity eventoEntity = MDFeHelper.this.dwfFacade.findEntityByPrimaryKey("EventoMDF",
					new Object[] { this.manifestoVO.asBigDecimal("NUVIAG"), this.manifestoVO.asBigDecimal("SEQMDFE"),
							this.seqEvento, getCodigoEvento() });
			final DynamicVO eventoVO = (DynamicVO) eventoEntity.getValueObject();
			eventoVO.setProperty("XML", XMLUtils.elementToString(this.envEventoElem).toCharArray());
			this.hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					eventoEntity.setValueObject(eventoVO);
				}
			});
		}

		/**
		 * Requires dhRegEvento, nProt, cStat and xMotivo in the reply. dhRegEvento is cut to its
		 * first 19 characters, which drops any offset, then formatted and turned into a Timestamp.
		 * The row gets the receipt, the status, both XMLs and the subclass columns.
		 */
		private void salvarDadosAutorizacao() throws Exception {
			if ((this.envEventoElem == null) || (this.retEventoElem == null)) {
				throw new IllegalArgumentException(
						"Erro interno ao gravar xml de autorização do evento: É necessário informar um valor válido para os elementos 'retEventoMDFe' e 'eventoMDFe'.");
			}
			Element infEventoElem = XMLUtils.SimpleXPath.selectSingleNode(this.retEventoElem, ".//infEvento");

			Element dhRegEventoElem = XMLUtils.SimpleXPath.selectSingleNode(infEventoElem, ".//dhRegEvento");

			if (dhRegEventoElem == null) {
				throw new Exception(new StringBuilder().append("Xml retornado para evento de ")
						.append(getDescricaoEvento()).append(" não é válido. Não possui o elemento 'dhRegEvento'.")
						.toString());
			}
			String dhRegEventoStr = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRegEventoElem.getText().substring(0, 19));
			Timestamp dhRegEvento = TimeUtils.buildTimestamp(dhRegEventoStr);

			Element nProtElem = XMLUtils.SimpleXPath.selectSingleNode(infEventoElem, ".//nProt");
			if (nProtElem == null)
				throw new Exception(new StringBuilder().append("Xml retornado para evento de ")
						.append(getDescricaoEvento()).append(" não é válido. Não possui o elemento 'nProt'.")
						.toString());
			String nProtRegEvento = nProtElem.getText();

			Element cStatElem = XMLUtils.SimpleXPath.selectSingleNode(infEventoElem, ".//cStat");
			if (cStatElem == null) {
				throw new Exception(new StringBuilder().append("Xml retornado para evento de ")
						.append(getDescricaoEvento()).append(" não é válido. Não possui o elemento 'cStat'.")
						.toString());
			}
			Element xMotivoElem = XMLUtils.SimpleXPath.selectSingleNode(infEventoElem, ".//xMotivo");
			if (xMotivoElem == null) {
				throw new Exception(new StringBuilder().append("Xml retornado para evento de ")
						.append(getDescricaoEvento()).append(" não é válido. Não possui o elemento 'xMotivo'.")
						.toString());
			}
			PersistentLocalEntity eventoEntity = MDFeHelper.this.dwfFacade.findEntityByPrimaryKey("EventoMDF",
					new Object[] { this.manifestoVO.asBigDecimal("NUVIAG"), this.manifestoVO.asBigDecimal("SEQMDFE"),
							this.seqEvento, getCodigoEvento() });
			final DynamicVO eventoVO = (DynamicVO) eventoEntity.getValueObject();
			eventoVO.setProperty("DHRECIBO", dhRegEvento);
			eventoVO.setProperty("NRORECIBO", nProtRegEvento);
			eventoVO.setProperty("CODSTATUS", cStatElem.getText());
			eventoVO.setProperty("DESCRSTATUS", xMotivoElem.getText());
			eventoVO.setProperty("XML", XMLUtils.elementToString(this.envEventoElem).toCharArray());
			eventoVO.setProperty("XMLPROT", XMLUtils.elementToString(this.retEventoElem).toCharArray());
			setPropriedadesAdicionaisParaEvento(eventoVO);

			this.hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					eventoEntity.setValueObject(eventoVO);
				}
			});
		}

		/**
		 * Default reaction to a code other than 135: it always throws, naming the event, the code
		 * and the reason.
		 */
		protected void verificaStatusRetorno(int codStatusProcEvento, String motivo, org.jdom.Element xmlRet)
				throws Exception {
			throw new Exception(String.format(
					"Evento para %s processado, mas o evento não foi vinculado ao MDF-e. Status de retorno: %d, motivo: %s.",
					new Object[] { getDescricaoEvento(), Integer.valueOf(codStatusProcEvento), motivo }));
		}

		/**
		 * Events are sent only while the service status is 107.
		 */
		private void determinaOpcaoServicoEnvio(int statusServico) throws Exception {
			if (statusServico != 107) {
				throw new Exception(getMsgErroEnvioSEFAZ());
			}
		}

		protected String getMsgErroEnvioSEFAZ() throws Exception {
			return new StringBuilder().append("O Evento ").append(getDescricaoEvento())
					.append(" de MDFe só pode ser enviado para a Receita Federal (SEFAZ), no momento essa não se encontra em operação.")
					.toString();
		}
	}

	/**
	 * Cancellation event 110111. It needs a justification of 15 to 255 characters, sends the
	 * authorization protocol NRORECIBO, and stores the justification together with the sent XML.
	 */
	private class EventoCancelamentoMDFe extends MDFeHelper.EventoMDFe {
		private String justificativa;

		private EventoCancelamentoMDFe() {
			super();
		}

		public void setJustificativa(String justificativa) {
			this.justificativa = justificativa;
		}

		protected String getCodigoEvento() {
			return "110111";
		}

		protected Element getDetElemento() throws Exception {
			org.jdom.Element detEventoElem = new org.jdom.Element("detEvento");
			detEventoElem.setAttribute("versaoEvento", ComercialUtils.getVersaoMDFe(this.viagem.empresaVersaoMDFe));

			org.jdom.Element evCancMDFeElem = new org.jdom.Element("evCancMDFe");
			XMLUtils.addContentElement(evCancMDFeElem, "descEvento", getDescricaoEvento());
			XMLUtils.addContentElement(evCancMDFeElem, "nProt", this.manifestoVO.asString("NRORECIBO"));

			// The justification is normalized by trocaCaracterPorEspaco before sending; the length
			// check applies to the raw text.
			String justificativaNormalizada = ComercialNFEUtils.trocaCaracterPorEspaco(this.justificativa);
			XMLUtils.addContentElement(evCancMDFeElem, "xJust", justificativaNormalizada);
			detEventoElem.addContent(evCancMDFeElem);
			return detEventoElem;
		}

		protected String getDescricaoEvento() {
			return "Cancelamento";
		}

		protected void setPropriedadesAdicionaisParaEvento(DynamicVO vo) {
		}

		/**
		 * Called at the start of enviar, before any service call.
		 */
		protected void validarDados() {
			if (this.justificativa == null) {
				throw new IllegalStateException("Justificativa para o evento de Cancelamento deve possuir um valor.");
			}
			if ((this.justificativa.length() < 15) || (this.justificativa.length() > 255))
				throw new IllegalArgumentException(
						"A justificativa do cancelamento deve ter pelo menos 15 e no máximo 255 caracteres.");
		}

		protected void salvarDadosEnvio() throws Exception {
			if (this.envEventoElem == null) {
				throw new IllegalArgumentException(
						"Erro interno ao gravar xml de envio do evento: É necessário informar um valor válido para o elemento 'eventoMDFe'.");
			}

			PersistentLocalEntity eventoEntity = MDFeHelper.this.dwfFacade.findEntityByPrimaryKey("EventoMDF",
					new Object[] { this.manifestoVO.asBigDecimal("NUVIAG"), this.manifestoVO.asBigDecimal("SEQMDFE"),
							this.seqEvento, getCodigoEvento() });
			final DynamicVO eventoVO = (DynamicVO) eventoEntity.getValueObject();
			eventoVO.setProperty("XML", XMLUtils.elementToString(this.envEventoElem).toCharArray());
			eventoVO.setProperty("JUSTEVE", this.justificativa);

			this.hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					eventoEntity.setValueObject(eventoVO);
				}
			});
		}

		/**
		 * Codes 218 and 631 are checked against the manifest's situation. If the reply holds a
		 * cancellation event for the same key with inner cStat 135, those sent and reply elements
		 * are adopted and enviar goes on to save them as the authorization. Every other code, and
		 * any missing element or key mismatch, throws with the detail appended.
		 */
		protected void verificaStatusRetorno(int codStatusProcEvento, String motivo, org.jdom.Element xmlRet)
				throws Exception {
			String msgErroEventoNaoVinculado = String.format(
					"Evento para %s processado, mas o evento não foi vinculado ao MDF-e. Status de retorno: %d, motivo: %s.",
					new Object[] { getDescricaoEvento(), Integer.valueOf(codStatusProcEvento), motivo });

			String msgErroEspecifico = "\nErro na consulta da situação de cancelamento por evento da nota: %s";
			switch (codStatusProcEvento) {
			case 218:
			case 631:
				try {
					NFeServiceReturn ret = MDFeHelper.this.consultarStatusManifestoPelaChave(this.viagem,
							this.manifestoVO);

					Element retConsSitNFe = ret.getElement();

					Element procEventoNFeElem = getProcEventoNFeCancelamentoElem(retConsSitNFe);

					if (procEventoNFeElem == null) {
						throw new Exception(new StringBuilder()
								.append(msgErroEventoNaoVinculado)
								.append(String.format(msgErroEspecifico,
										new Object[] { "Não foi retornado o elemento 'procEventoMDFe'." })).toString());
					}

					Element eventoElem = XMLUtils.SimpleXPath.selectSingleNode(procEventoNFeElem, ".//eventoMDFe");

					if (eventoElem == null) {
						throw new Exception(new StringBuilder()
								.append(msgErroEventoNaoVinculado)
								.append(String.format(msgErroEspecifico,
										new Object[] { "Não foi retornado o elemento 'eventoMDFe'." })).toString());
					}

					Element retornoEventoElem = XMLUtils.SimpleXPath.selectSingleNode(procEventoNFeElem,
							".//retEventoMDFe");

					if (retornoEventoElem == null) {
						throw new Exception(new StringBuilder()
								.append(msgErroEventoNaoVinculado)
								.append(String.format(msgErroEspecifico,
										new Object[] { "Não foi retornado o elemento 'retEventoMDFe'." })).toString());
					}

					Element chNFeElem = XMLUtils.SimpleXPath.selectSingleNode(retornoEventoElem,
							".//infEvento/chMDFe");

					if ((chNFeElem == null) || (!chNFeElem.getValue().equals(this.manifestoVO.asString("CHAVEMDFE")))) {
						throw new Exception(
								new StringBuilder()
										.append(msgErroEventoNaoVinculado)
										.append(String
												.format(msgErroEspecifico,
														new Object[] { "Não foi retornado o elemento 'chMDFe' ou a chave recebida não corresponde a chave enviada." }))
										.toString());
					}

					Element cStatEventoElem = XMLUtils.SimpleXPath.selectSingleNode(retornoEventoElem,
							".//infEvento/cStat");
					if (cStatEventoElem == null) {
						throw new Exception(new StringBuilder()
								.append(msgErroEventoNaoVinculado)
								.append(String.format(msgErroEspecifico,
										new Object[] { "Não foi retornado o elemento 'cStat'." })).toString());
					}

					int cStatusEvento = Integer.parseInt(cStatEventoElem.getText());
					if (cStatusEvento != 135) {
						Element xMotivoElem = XMLUtils.SimpleXPath.selectSingleNode(retornoEventoElem,
								".//infEvento/xMotivo");
						String xMotivo = xMotivoElem == null ? "Não foi retornado o elemento 'xMotivo'"
								: xMotivoElem.getText();
						throw new Exception(new StringBuilder().append(msgErroEventoNaoVinculado)
								.append(String.format(msgErroEspecifico, new Object[] { xMotivo })).toString());
					}

					// Replacing both elements makes salvarDadosAutorizacao record the cancellation
					// found in the situation reply instead of the rejected send.
					this.envEventoElem = eventoElem;
					this.retEventoElem = retornoEventoElem;
					return;
				} catch (Exception e) {
					throw e;
				}
			default:
				throw new Exception(msgErroEventoNaoVinculado);
			}
		}

		/**
		 * Searches the procEventoMDFe children in the reply's own namespace, since this reply is
		 * not namespace-stripped. The first match wins, either by tpEvento 110111 or by xEvento
		 * containing 'cancelamento' in any case. Returns null when nothing matches.
		 */
		private org.jdom.Element getProcEventoNFeCancelamentoElem(Element retConsSitNFe) {
			Namespace nameSpace = retConsSitNFe.getNamespace();

			Element retEvento = null;
			List<Element> procsEventoNFeElem = retConsSitNFe.getChildren("procEventoMDFe", nameSpace);
			if (procsEventoNFeElem != null) {
				for (Element procEventoNFeElem : procsEventoNFeElem) {
					Element retEventoElem = procEventoNFeElem.getChild("retEventoMDFe", nameSpace);
					if (retEventoElem != null) {
						Element infEventoElem = retEventoElem.getChild("infEvento", nameSpace);
						if (infEventoElem != null) {
							Element tpEventoElem = infEventoElem.getChild("tpEvento", nameSpace);
							if ((tpEventoElem != null) && ("110111".equals(tpEventoElem.getValue()))) {
								retEvento = procEventoNFeElem;
								break;
							}
							Element xEventoElem = infEventoElem.getChild("xEvento", nameSpace);
							if ((xEventoElem != null)
									&& (xEventoElem.getValue().toLowerCase().indexOf("cancelamento") >= 0)) {
								retEvento = procEventoNFeElem;
								break;
							}
						}
					}
				}
			}
			return retEvento;
		}
	}

	/**
	 * Closing event 110112. It sends today's date, the authorization protocol and the closing UF
	 * and city codes, and stores UFEVE and CODCIDEVE on the event row.
	 */
	private class EventoEncerramentoMDFe extends MDFeHelper.EventoMDFe {
		private final DateFormat yyyymmdd = new SimpleDateFormat("yyyy-MM-dd");
		private BigDecimal codigoUf;
		private BigDecimal codigoCidade;
		private static final int UNIDADE_FEDERATIVA_EXTERIOR = 99;

		private EventoEncerramentoMDFe() {
			super();
		}

		public void setCodigoUf(BigDecimal codigoUf) {
			this.codigoUf = codigoUf;
		}

		public void setCodigoCidade(BigDecimal codigoCidade) {
			this.codigoCidade = codigoCidade;
		}

		protected String getCodigoEvento() {
			return "110112";
		}

		protected Element getDetElemento() throws Exception {
			org.jdom.Element detEventoElem = new org.jdom.Element("detEvento");
			detEventoElem.setAttribute("versaoEvento", ComercialUtils.getVersaoMDFe(this.viagem.empresaVersaoMDFe));

			org.jdom.Element evCancMDFeElem = new org.jdom.Element("evEncMDFe");
			XMLUtils.addContentElement(evCancMDFeElem, "descEvento", getDescricaoEvento());
			XMLUtils.addContentElement(evCancMDFeElem, "nProt", this.manifestoVO.asString("NRORECIBO"));
			XMLUtils.addContentElement(evCancMDFeElem, "dtEnc", this.yyyymmdd.format(TimeUtils.getNow()));
			// UF 99 sends the fixed codes 99 and 9999999 and loads no rows. Otherwise the UF needs
			// a non-zero CODIBGE and the city a non-zero CODMUNFIS.
			if (this.codigoUf.intValue() == 99) {
				XMLUtils.addContentElement(evCancMDFeElem, "cUF", "99");
				XMLUtils.addContentElement(evCancMDFeElem, "cMun", "9999999");
			} else {
				DynamicVO unidadeFederativaVO = (DynamicVO) MDFeHelper.this.dwfFacade.findEntityByPrimaryKeyAsVO(
						"UnidadeFederativa", new Object[] { this.codigoUf });
				if (unidadeFederativaVO.asBigDecimalOrZero("CODIBGE").doubleValue() == 0.0D) {
					throw new IllegalArgumentException(
							"O campo 'Código IBGE' para a UF de Encerramento deve possuir valor válido.");
				}
				XMLUtils.addContentElement(evCancMDFeElem, "cUF", unidadeFederativaVO.asBigDecimal("CODIBGE"));

				DynamicVO cidadeVO = (DynamicVO) MDFeHelper.this.dwfFacade.findEntityByPrimaryKeyAsVO("Cidade",
						new Object[] { this.codigoCidade });
				if (cidadeVO.asBigDecimalOrZero("CODMUNFIS").doubleValue() == 0.0D) {
					throw new IllegalArgumentException(
							"O campo 'Mun. domicílio fiscal' para a Cidade de Encerramento deve possuir valor válido.");
				}
				XMLUtils.addContentElement(evCancMDFeElem, "cMun", cidadeVO.asBigDecimal("CODMUNFIS"));
			}
			detEventoElem.addContent(evCancMDFeElem);
			return detEventoElem;
		}

		protected String getDescricaoEvento() {
			return "Encerramento";
		}

		protected void setPropriedadesAdicionaisParaEvento(DynamicVO vo) {
			vo.setProperty("UFEVE", this.codigoUf);
			vo.setProperty("CODCIDEVE", this.codigoCidade);
		}

		protected void validarDados() {
		}
	}

	/**
	 * Driver inclusion event 110114. It sends the partner's name without special characters and
	 * its CGC_CPF, and stores CODMOTORISTA on the event row. Unlike the base class, it may create
	 * several rows per manifest with rising SEQEVE.
	 */
	private class EventoIncluirCondutorMDFe extends MDFeHelper.EventoMDFe {
		private BigDecimal codigoParceiroMotorista;

		private EventoIncluirCondutorMDFe() {
			super();
		}

		public void setCodigoParceiroMotorista(BigDecimal codigoParceiroMotorista) {
			this.codigoParceiroMotorista = codigoParceiroMotorista;
		}

		protected String getCodigoEvento() {
			return "110114";
		}

		protected Element getDetElemento() throws Exception {
			org.jdom.Element detEventoElem = new org.jdom.Element("detEvento");
			detEventoElem.setAttribute("versaoEvento", ComercialUtils.getVersaoMDFe(this.viagem.empresaVersaoMDFe));

			org.jdom.Element evIncCondutorMDFeElem = new org.jdom.Element("evIncCondutorMDFe");
			XMLUtils.addContentElement(evIncCondutorMDFeElem, "descEvento", getDescricaoEvento());

			org.jdom.Element condutorElem = new org.jdom.Element("condutor");
			DynamicVO parceiroMotoristaVO = (DynamicVO) MDFeHelper.this.dwfFacade.findEntityByPrimaryKeyAsVO(
					"Parceiro", new Object[] { this.codigoParceiroMotorista });
			String digitosCPF = parceiroMotoristaVO.asString("CGC_CPF");
			// The document must be present and at most 11 characters long; shorter values pass.
			if ((digitosCPF == null) || (digitosCPF.length() > 11)) {
				throw new IllegalArgumentException("Número de CPF não informado ou inválido.");
			}
			XMLUtils.addContentElement(condutorElem, "xNome",
					NFeUtils.removeCaracteresEspeciais(parceiroMotoristaVO.asString("NOMEPARC")));
			XMLUtils.addContentElement(condutorElem, "CPF", digitosCPF);
			evIncCondutorMDFeElem.addContent(condutorElem);

			detEventoElem.addContent(evIncCondutorMDFeElem);
			return detEventoElem;
		}

		protected String getDescricaoEvento() {
			return "Inclusao Condutor";
		}

		protected void setPropriedadesAdicionaisParaEvento(DynamicVO vo) {
			vo.setProperty("CODMOTORISTA", this.codigoParceiroMotorista);
		}

		protected void validarDados() {
		}

		/**
		 * Reuses the newest row of this event type that is not at status 135 and has no receipt,
		 * so a failed attempt is retried under the same SEQEVE; otherwise it creates a row with
		 * the next SEQEVE. getInt returns 0 for a SQL NULL maximum, which is how no match is
		 * detected. Example: row 1 at 135 with a receipt and row 2 at another status without one
		 * reuse 2; row 1 alone gives a new row 2.
		 */
		@Override
		protected DynamicVO getORCreateEventoMDFe() throws Exception {
			DynamicVO result = null;
			NativeSql queryMaiorSequenciaEvento = new NativeSql(MDFeHelper.this.dwfFacade.getJdbcWrapper());
			try {
				queryMaiorSequenciaEvento.appendSql("SELECT MAX(SEQEVE) ");
				queryMaiorSequenciaEvento.appendSql("FROM TGFEMDF EMDF ");
				queryMaiorSequenciaEvento.appendSql("WHERE EMDF.NUVIAG = :NUVIAG ");
				queryMaiorSequenciaEvento.appendSql("AND EMDF.SEQMDFE = :SEQMDFE ");
				queryMaiorSequenciaEvento.appendSql("AND EMDF.CODEVE = :CODEVE ");
				queryMaiorSequenciaEvento.appendSql("AND nullValue(EMDF.CODSTATUS, 0) <> :CODSTATUS ");
				queryMaiorSequenciaEvento.appendSql("AND EMDF.NRORECIBO IS NULL ");
				queryMaiorSequenciaEvento.appendSql("AND EMDF.DHRECIBO IS NULL ");
				queryMaiorSequenciaEvento.setNamedParameter("NUVIAG", this.manifestoVO.asBigDecimal("NUVIAG"));
				queryMaiorSequenciaEvento.setNamedParameter("SEQMDFE", this.manifestoVO.asBigDecimal("SEQMDFE"));
				queryMaiorSequenciaEvento.setNamedParameter("CODEVE", getCodigoEvento());
				queryMaiorSequenciaEvento.setNamedParameter("CODSTATUS", new BigDecimal(135));
				ResultSet rset = queryMaiorSequenciaEvento.executeQuery();
				if ((rset.next()) && (rset.getInt(1) != 0)) {
					result = (DynamicVO) MDFeHelper.this.dwfFacade.findEntityByPrimaryKeyAsVO("EventoMDF",
							new Object[] { this.manifestoVO.asBigDecimal("NUVIAG"),
									this.manifestoVO.asBigDecimal("SEQMDFE"), rset.getBigDecimal(1),
									getCodigoEvento() });
				} else {
					final DynamicVO eventoVO = (DynamicVO) MDFeHelper.this.dwfFacade
							.getDefaultValueObjectInstance("EventoMDF");
					eventoVO.setProperty("NUVIAG", this.manifestoVO.asBigDecimal("NUVIAG"));
					eventoVO.setProperty("SEQMDFE", this.manifestoVO.asBigDecimal("SEQMDFE"));
					eventoVO.setProperty("SEQEVE", getProximaSequenciaEvento());
					eventoVO.setProperty("CODEVE", getCodigoEvento());
					eventoVO.setProperty("DESCREVE", getDescricaoEvento());

					this.hnd.execWithTX(new JapeSession.TXBlock() {
						public void doWithTx() throws Exception {
							MDFeHelper.this.dwfFacade.createEntity("EventoMDF", eventoVO);
						}
					});

					result = eventoVO;
				}
				rset.close();
			} finally {
				NativeSql.releaseResources(queryMaiorSequenciaEvento);
			}
			return result;
		}

		/**
		 * Highest SEQEVE for this manifest and event code at any status, plus one; 1 when there is
		 * none.
		 */
		private BigDecimal getProximaSequenciaEvento() throws Exception {
			NativeSql queryMax = new NativeSql(MDFeHelper.this.dwfFacade.getJdbcWrapper());

			BigDecimal ultimoSeqEve = BigDecimal.ZERO;
			try {
				queryMax.appendSql("SELECT MAX(SEQEVE) ");
				queryMax.appendSql("FROM TGFEMDF EMDF ");
				queryMax.appendSql("WHERE EMDF.NUVIAG = :NUVIAG ");
				queryMax.appendSql("AND EMDF.SEQMDFE = :SEQMDFE ");
				queryMax.appendSql("AND EMDF.CODEVE = :CODEVE ");
				queryMax.setNamedParameter("NUVIAG", this.manifestoVO.asBigDecimal("NUVIAG"));
				queryMax.setNamedParameter("SEQMDFE", this.manifestoVO.asBigDecimal("SEQMDFE"));
				queryMax.setNamedParameter("CODEVE", getCodigoEvento());
				ResultSet rset = queryMax.executeQuery();
				if ((rset.next()) && (rset.getInt(1) != 0)) {
					ultimoSeqEve = rset.getBigDecimal(1);
				}
				rset.close();
			} finally {
				NativeSql.releaseResources(queryMax);
			}
			return ultimoSeqEve.add(BigDecimal.ONE);
		}
	}

	/**
	 * Finds the trip among those of the last batch on this instance and returns true only when
	 * every manifest in it is at in-memory status 3, which also holds for an empty list. An
	 * unknown trip throws. Trip numbers are compared through longValue, so 120 and 120.0 match.
	 */
	public boolean manifestosEnviadosComSucesso(BigDecimal nuViag) throws Exception {
		Viagem viagem = null;
		for (Viagem viagemProcessada : this.viagens) {
			if (viagemProcessada.vo.asBigDecimal("NUVIAG").longValue() == nuViag.longValue()) {
				viagem = viagemProcessada;
				break;
			}
		}

		if (viagem == null) {
			throw new Exception(new StringBuilder().append("Erro interno: Não foi possivel encontrar a viagem ")
					.append(nuViag).toString());
		}

		for (Manifesto manifesto : viagem.manifestos) {
			if (!"3".equals(manifesto.status)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * In contingency, every manifest of every trip is printed. Otherwise, manifests at status 3 in
	 * the lots are printed only when the user's imprimirNaConfirmacao attribute is S in any case.
	 * A missing configuration throws, and pending prints are added to relatorioServico.
	 */
	private void solicitaImpressoes(boolean ehContigencia) throws Exception {
		Element configElem = ConfigUtils.getConfigAsXML(AuthenticationInfo.getCurrent().getUserID(),
				"br.com.meldaria.Viagensdetransporte.configuracao.tela");

		if (configElem == null) {
			throw new Exception(
					"Não foi possivel obter a configuração de impressão. Verifique nas preferências.");
		}
		boolean imprimirNaConfirmacao = "S".equalsIgnoreCase(XMLUtils.getRequiredAttributeAsString(configElem,
				"imprimirNaConfirmacao"));

		ImpressaoMDFeHelper impressaoMDFeHelper = new ImpressaoMDFeHelper();
		if (ehContigencia) {
			for (Viagem viagem : this.viagens)
				for (Manifesto manifesto : viagem.manifestos)
					impressaoMDFeHelper.imprimir(manifesto.nuViag, manifesto.seqMdfe);
		} else if (imprimirNaConfirmacao) {
			for (Viagem viagem : this.viagens)
				for (LoteManifesto loteManifesto : viagem.loteManifestos)
					for (Manifesto manifesto : loteManifesto.manifestos)
						if ("3".equals(manifesto.status))
							impressaoMDFeHelper.imprimir(manifesto.nuViag, manifesto.seqMdfe);
		}
		if (impressaoMDFeHelper.hasImpressoesPendentes()) {
			this.relatorioServico.addImpressoesSolicitadas(impressaoMDFeHelper.getImpressoesSolicitadas());
		}
	}

	/**
	 * Returns the cStat of the status reply, read in the MDF-e namespace, or -1 when the call
	 * throws SanNFeException; other exceptions propagate.
	 */
	private int getStatusAmbienteNacional(Viagem viagem) throws Exception {
		int statusSEFAZ = -1;
		try {
			NFeServiceReturn ret = consultaStatusServico(viagem, 1);
			Element cStat = ret.getElement().getChild("cStat", MDFeUtils.NAMESPACE_MDFE);
			statusSEFAZ = Integer.valueOf(cStat.getText()).intValue();
		} catch (SanNFeException e) {
		}
		return statusSEFAZ;
	}

	/**
	 * Runs queBuscaContingenciaMDFe.sql, loaded relative to this class, and keeps rows with
	 * DIASCORRIDOS up to MDFeUtils.MAXIMO_DIAS_CONTINGENCIA. Status 2 rows go to the awaiting list
	 * and every other row to the contingency list. The facade argument, not the field, is used
	 * throughout.
	 */
	public void buscaContingenciaMDFe(EntityFacade dwfFacade, Collection<DynamicVO> notasContingencia,
			Collection<DynamicVO> notasAguardAutorizacao) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql sqlMdfe = null;
		ResultSet rsetMdfe = null;
		try {
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			sqlMdfe = new NativeSql(jdbc);
			sqlMdfe.loadSql(getClass(), "queBuscaContingenciaMDFe.sql");

			rsetMdfe = sqlMdfe.executeQuery();

			while (rsetMdfe.next()) {
				if (rsetMdfe.getBigDecimal("DIASCORRIDOS").compareTo(MDFeUtils.MAXIMO_DIAS_CONTINGENCIA) <= 0) {
					DynamicVO vo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Manifesto", new Object[] {
							rsetMdfe.getBigDecimal("NUVIAG"), rsetMdfe.getBigDecimal("SEQMDFE") });
					// Se o status do MDFE não for igual a "Aguardando Autorizacao" então trata-se de
					// uma contingencia
					if ("2".equals(vo.asString("STATUSMDFE")))
						notasAguardAutorizacao.add(vo);
					else
						notasContingencia.add(vo);
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rsetMdfe);
			NativeSql.releaseResources(sqlMdfe);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Puts the batch into contingency inside one transaction. Trips are forced to type 2 before
	 * gerarXml(true), so no status query is made; then validation, numbering and signing run as in
	 * the normal flow. Every manifest is then set to status 9 and TIPEMISS 2 and printed. The
	 * finally block runs after that loop, so manifests that failed validation end at status 8.
	 */
	public void marcarContigencia(Collection<DynamicVO> manifestos) throws Exception {
		if ((manifestos == null) || (manifestos.isEmpty()))
			return;
		JapeSession.SessionHandle hnd = null;
		try {
			setUp(manifestos, null);

			if (this.viagens.isEmpty()) {
				return;
			}

			hnd = JapeSession.open();

			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					try {
						for (MDFeHelper.Viagem viagem : viagens) {
							viagem.tipoEmissao = 2;
						}
						gerarXml(true);
						validarXml();

						numerarMdfe();

						assinarXml();

						for (MDFeHelper.Viagem viagem : viagens)
							for (MDFeHelper.Manifesto manifesto : viagem.manifestos) {
								PersistentLocalEntity manifestoEntity = MDFeHelper.this.dwfFacade
										.findEntityByPrimaryKey("Manifesto", new Object[] { manifesto.nuViag,
												manifesto.seqMdfe });
								DynamicVO manifestoVO = (DynamicVO) manifestoEntity.getValueObject();
								manifestoVO.setProperty("STATUSMDFE", "9");
								manifestoVO.setProperty("TIPEMISS", String.valueOf(2));
								manifestoEntity.setValueObject(manifestoVO);
							}
						solicitaImpressoes(true);
					} finally {
						gravarManifestosComErroDeValidacao();
					}
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Each call queries only trips still at -1, so the later resolveTiposEmissao calls in gerarXml
	 * do nothing.
	 */
	private void determinarTipoEmissao() throws Exception {
		for (Viagem viagem : this.viagens)
			resolveTiposEmissao(viagem);
	}

	/**
	 * Size of the raw serialization in UTF-8 bytes, so multibyte characters count more than once;
	 * for example, 'ç' counts 2.
	 */
	private int getXmlSizeInBytes(org.jdom.Element element) {
		try {
			return this.xmlOut.outputString(element).getBytes("UTF-8").length;
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException("Erro ao estimar o tamanho do XML", e);
		}
	}

	/**
	 * Builds a new map on each call with the trip's UF, CNPJ, environment, version and the
	 * national sending option. Callers add idLote, nRec or tMed to their own copy.
	 */
	private Map<String, String> getSannfeParams(Viagem viagem) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("uf", viagem.empresaUF);
		params.put("cnpj", viagem.empresaCNPJ);
		params.put("tipoAmbiente", viagem.ambiente);
		params.put("opcaoEnvio", MDFeUtils.OpcaoEnvio.AN.toString());
		params.put("tipo", "mdfe");
		params.put("versao", ComercialUtils.getVersaoMDFe(viagem.empresaVersaoMDFe));
		return params;
	}

	/**
	 * Marks the contingency trip's manifests as status 9 in a session of their own, in place of
	 * sending them.
	 */
	private void marcarComoEnviadaContingencia(final List<Manifesto> manifestos) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					for (MDFeHelper.Manifesto manifesto : manifestos)
						MDFeHelper.this.updateStatusMDFe(manifesto, "9");
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Updates the timezone of the UF named by cOrgao from the dhRegEvento text, and does nothing
	 * unless both elements exist. cOrgao is read as a number and mapped to the state code through
	 * Estado.getSiglaEstado.
	 */
	protected void atualizarTimeZoneByUf(Element infRetornoElem) throws Exception {
		Element dhRegEventoElement = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//dhRegEvento");
		Element cOrgaoElement = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//cOrgao");

		if ((dhRegEventoElement != null) && (cOrgaoElement != null)) {
			int codigoUf = new BigDecimal(cOrgaoElement.getText().trim()).intValue();
			MDFeTimeZone.getInstance().updateUfTimeZone(Estado.getSiglaEstado(codigoUf),
					dhRegEventoElement.getText());
		}
	}
}
