/*
 * Queries the tax authority's NF-e services for documents addressed to each company, records them
 * as ImportacaoXMLNotas rows, registers manifestation events and downloads full XML.
 * processaConsultaNotas walks the enabled companies, and buscarNotasEmitidas picks a mode from
 * versaoMDe: the distribution service (envioServiceDFeEReturnSefaz plus ProcessaRetorno and
 * tratarRetorno) or the older consultation (buscarMDe). Replies steer the loop through shared
 * fields: ultimoNSU, nSUFaltante, tipoServico, chaveNFe, the counters and the pending-key lists.
 * Keys queued during a batch are sent by registrarManifestacao and downloaded at the end of a
 * round. The instance keeps this per-run state, so its calls must run one after another.
 */
package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ImportacaoXMLNotasUtils;
import br.com.meldaria.modelcore.comercial.ImportacaoXmlNotaCompraHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.modelcore.util.SASUtil;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.util.Constants;
import br.com.meldaria.sascomm.SASComm;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.ejb.FinderException;

import org.jdom.Document;
import org.jdom.Element;

/**
 * One instance serves one run. build loads the configuration and interval, and prepararDados must
 * select a company before any service call.
 */
public class ServicosMDeHelper {

	private EntityFacade dwfFacade;
	/**
	 * Most transaction helpers below open a fresh session into this field and close it in their
	 * finally block. After the first of them runs, the field no longer holds the session given to
	 * the constructor.
	 */
	private JapeSession.SessionHandle hnd;
	private JdbcWrapper jdbc;
	/**
	 * Request parameters for the current company, rebuilt by prepararDados only when the company
	 * code changes. Manifestation and download calls build their own map through
	 * buildParamsManifestos instead.
	 */
	private Map<String, String> param;
	/**
	 * Root element of the CONFIGURACAOMDE parameter text. It stays null when no row exists or
	 * parsing fails, and several methods read that as "not configured".
	 */
	private Element config;
	/**
	 * Cached company data (UF, CNPJ, environment, code) used in every request body; replaced only
	 * by prepararDados.
	 */
	private Empresa empresa;
	private DynamicVO empresaVO;

	/**
	 * Stored as CODUSU on new missing-NSU rows; always zero here.
	 */
	private BigDecimal codUsuario = BigDecimal.ZERO;
	/**
	 * NSU cursor sent with each cursor-mode request. prepararDados loads it from
	 * EmpresaFinanceiro.ULTNSU, replies move it forward, and atualizarUltimoNSUEmpresa writes it
	 * back.
	 */
	private BigDecimal ultimoNSU = BigDecimal.ZERO;
	/**
	 * Compared with ultimoNSU before the cursor is saved. Nothing here assigns it, so any cursor
	 * above zero gets persisted.
	 */
	private BigDecimal startNSU = BigDecimal.ZERO;
	/**
	 * NSU being queried in missing-NSU mode (tipoServico 2). It is never cleared, so after the
	 * first query every later one is preceded by a pause.
	 */
	private BigDecimal nSUFaltante;
	/**
	 * Milliseconds to sleep between consecutive service calls; build raises it to at least 1000.
	 */
	private int tempoEntreExec;
	/**
	 * Counts requests that returned the same cursor, used by the retry rule for repeated NSUs.
	 */
	private int qtdConsultasUltNSU = 0;
	/**
	 * Documents newly recorded for the current reply. They feed the summary written by
	 * verificaMensagensProcessamento.
	 */
	private int qtdNotasLocalizadas = 0;
	private int qtdNotasAtualizadas = 0;
	/**
	 * Above 101 selects the distribution service; 101 or below selects the older consultation and
	 * download services.
	 */
	private int versaoMDe;
	/**
	 * Request mode: 1 asks by cursor (distNSU), 2 by one missing NSU (consNSU), 3 by access key
	 * (consChNFe). Zero means no consultation is active, which getDocumentToService rejects and
	 * registrarManifestacao reads as "download at once".
	 */
	private int tipoServico = 0;
	/**
	 * Threshold, in minutes, for giving up on a cursor the service keeps repeating.
	 */
	private long ONE_MINUTE = 1;
	/**
	 * Cached answer of podeExecutar. Once true it stays true for the life of the instance.
	 */
	private boolean podeExecutar = false;
	private String chaveNFe;
	private Timestamp startConsultaUltNSU;
	private DateFormat FORMAT_HOUR = new SimpleDateFormat("HH:mm");
	/**
	 * Keys waiting for a manifestation event. tratarRetorno flushes them at 20 keys or at the last
	 * NSU of a batch, and registrarManifestacao clears them after sending.
	 */
	private List<String> chavesNFeParaManifestar = new ArrayList();
	/**
	 * Keys whose XML should be fetched by access key once the current cursor round ends. Entries
	 * are removed when a full procNFe for the key arrives during the round.
	 */
	private List<String> chavesNFeParaDownload = new ArrayList();
	/**
	 * Zero makes podeExecutar throw instead of returning false; 2 adds a 30-second pause before
	 * queued downloads.
	 */
	private int tipoJob;
	private MsgRetornoServico msgRetornoServico;
	/**
	 * Value 1 bypasses the schedule check in podeExecutar and lets buildMsgRetornoDownload keep a
	 * reply for getMsgRetornoServico.
	 */
	private int telaOrigemMDe;

	/**
	 * tipoJob and telaOrigemMDe default to zero in the shorter constructors, so those callers get
	 * the throwing schedule check and no stored download message.
	 */
	public ServicosMDeHelper(JapeSession.SessionHandle hnd, int tipoJob, int telaOrigemMDe) throws Exception {
		this.tipoJob = tipoJob;
		this.telaOrigemMDe = telaOrigemMDe;

		build(hnd);
	}

	public ServicosMDeHelper(JapeSession.SessionHandle hnd, int tipoJob) throws Exception {
		this.tipoJob = tipoJob;

		build(hnd);
	}

	public ServicosMDeHelper(JapeSession.SessionHandle hnd) throws Exception {
		build(hnd);
	}

	/**
	 * Order matters here: jdbc must exist before getConfiguracaoExecucao reuses it, and config
	 * must be loaded before getVersaoMDe reads it. A configured interval of 500 becomes 1000
	 * milliseconds.
	 */
	private void build(JapeSession.SessionHandle hnd) throws Exception {
		dwfFacade = EntityFacadeFactory.getDWFFacade();
		jdbc = dwfFacade.getJdbcWrapper();
		this.hnd = verificaSessao(hnd);
		config = getConfiguracaoExecucao();
		getVersaoMDe();
		tempoEntreExec = ((BigDecimal) MGECoreParameter.getParameter("intervalo.consulta.job.mde")).intValue();
		tempoEntreExec = Math.max(1000, tempoEntreExec);
	}

	/**
	 * With no session given, opens a new one whose finders return all rows (max rows -1).
	 */
	private JapeSession.SessionHandle verificaSessao(JapeSession.SessionHandle hnd) {
		if (hnd == null) {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
		}
		return hnd;
	}

	/**
	 * Defaults to 200, the distribution service, when there is no configuration or no versaoMDe
	 * attribute. A configured "101" switches to the older consultation.
	 */
	private int getVersaoMDe() {

		if (config == null) {
			versaoMDe = 200;
		} else {

			BigDecimal versaoConfig = XMLUtils.getAttributeAsBigDecimal(config, "versaoMDe");

			versaoMDe = (versaoConfig == null) ? 200 : versaoConfig.intValue();
		}

		return versaoMDe;
	}

	/**
	 * Usado nas conultas de manifestos
	 */
	private void prepararDados(BigDecimal codEmp) throws Exception {
		verificarEmpresa(codEmp);
		prepararDados(empresaVO);
	}

	/**
	 * Usado nas conultas das notas autorizadas
	 */
	private void prepararDados(DynamicVO empVO) throws Exception {

		// Company data and parameters are rebuilt only when the code changes. The cursor below is
		// reloaded on every call, even for the same company.
		if (empresa == null || (empresa != null && empresa.codigo.intValue() != empVO.asInt("CODEMP"))) {
			empresaVO = empVO;
			empresa = new Empresa(empVO);
			param = buildParams(empresa, versaoMDe);
		}

		// Reads the saved cursor through the EmpresaFinanceiro relation. The older consultation
		// always starts from zero.
		ultimoNSU = (versaoMDe > 101) ? BigDecimalUtil.valueOf(empVO.asString("EmpresaFinanceiro.ULTNSU"))
				: BigDecimal.ZERO;
	}

	/**
	 * Manifestation and download requests always pass 101, so their "versao" parameter is "3.00"
	 * whatever versaoMDe says.
	 */
	protected Map<String, String> buildParamsManifestos(Empresa empresa) {
		return buildParams(empresa, 101);
	}

	/**
	 * Every request is flagged as signed, with option 998 and the company's UF, CNPJ and
	 * environment. A version above 101 maps to "2.00" and any other to "3.00".
	 */
	protected Map<String, String> buildParams(Empresa empresa, int versaoMDe) {
		Map<String, String> params = new HashMap();
		params.put("xmlAssinado", "true");
		params.put("uf", empresa.uf);
		params.put("cnpj", empresa.cgc);
		params.put("tipoAmbiente", empresa.ambiente);
		params.put("opcaoEnvio", "998");
		params.put("versao", versaoMDe > 101 ? "2.00" : "3.00");

		return params;
	}

	/**
	 * Checks outstanding missing NSUs first, then repeats cursor requests while ProcessaRetorno
	 * asks to continue, sleeping tempoEntreExec between them. Company messages are cleaned up
	 * through MDeUtils at the end.
	 */
	private void buscarNotasEmitidas(DynamicVO empVO) throws Exception {
		prepararDados(empVO);

		if (versaoMDe > 101) {
			buscarNSUFaltante();

			while (buscarDFe()) {
				Thread.sleep(tempoEntreExec);
			}
		} else {
			while (buscarMDe()) {
				Thread.sleep(tempoEntreExec);
			}
		}
		MDeUtils.removerMensagensMDe(dwfFacade, empVO.asBigDecimal("CODEMP"));
	}

	/**
	 * Each unlocated row whose limit date has not passed is queried with its own consNSU request.
	 * The reply's batch handling then marks it located through atualizarNSUFaltante.
	 */
	private void buscarNSUFaltante() throws Exception {
		if (versaoMDe > 101) {
			tipoServico = 2;
			ResultSet rsetNsuFaltantes = null;
			// This local wrapper hides the field, so its session is opened and closed here without
			// touching the one getConfiguracaoExecucao used.
			JdbcWrapper jdbc = null;

			try {
				jdbc = dwfFacade.getJdbcWrapper();
				jdbc.openSession();

				NativeSql sqlNsuFaltantes = new NativeSql(jdbc);
				sqlNsuFaltantes.appendSql("SELECT NSU ");
				sqlNsuFaltantes.appendSql("FROM TGFNSUF ");
				sqlNsuFaltantes.appendSql("WHERE LOCALIZADO = 'N' ");
				sqlNsuFaltantes.appendSql("	  AND DHLIMCONSULTA >= DBDATE() ");
				sqlNsuFaltantes.setScrollableResult(true);

				rsetNsuFaltantes = sqlNsuFaltantes.executeQuery();

				while (rsetNsuFaltantes.next()) {
					// Pauses before every query except the first one on this instance, while
					// nSUFaltante is still null.
					if (nSUFaltante != null) {
						Thread.sleep(tempoEntreExec);
					}

					nSUFaltante = rsetNsuFaltantes.getBigDecimal("NSU");
					Element xmlRetorno = envioServiceDFeEReturnSefaz();
					ProcessaRetorno(xmlRetorno);
				}
			} finally {
				JdbcUtils.closeResultSet(rsetNsuFaltantes);
				JdbcWrapper.closeSession(jdbc);
			}
		}
	}

	/**
	 * Sets cursor mode and returns ProcessaRetorno's decision on whether another cursor request is
	 * needed.
	 */
	private boolean buscarDFe() throws Exception {
		tipoServico = 1;
		Element xmlRetorno = envioServiceDFeEReturnSefaz();
		return ProcessaRetorno(xmlRetorno);
	}

	/**
	 * The namespace is stripped from the reply so the later XPath lookups can use bare element
	 * names.
	 */
	private Element envioServiceDFeEReturnSefaz() throws Exception {
		NFeServiceReturn serviceReturn = SanNFe.validatorVersion().nfeDistribuicaoDFe(getDocumentToService(), param);
		Element xmlRetorno = serviceReturn.getElement();
		XMLUtils.setNamespaceRecursively(xmlRetorno, null);

		return xmlRetorno;
	}

	/**
	 * Builds distDFeInt with the company data plus one selector that depends on tipoServico. NSUs
	 * are left-padded to 15 digits, so cursor 1234 is sent as 000000000001234. The namespace is
	 * applied after all children are added so that it reaches every element.
	 */
	private Document getDocumentToService() throws Exception {
		Element distDFeIntEl = new Element("distDFeInt");
		XMLUtils.setAttibuteValue(distDFeIntEl, "versao", "1.01");
		XMLUtils.addContentElement(distDFeIntEl, "tpAmb", empresa.ambiente);
		XMLUtils.addContentElement(distDFeIntEl, "cUFAutor", Estado.getCodigoEstado(empresa.uf));
		XMLUtils.addContentElement(distDFeIntEl, "CNPJ", empresa.cgc);

		switch (tipoServico) {
		case 1:
			Element distNSUEl = new Element("distNSU");
			XMLUtils.addContentElement(distNSUEl, "ultNSU", StringUtils.padl(ultimoNSU.toString(), 15, '0'));
			distDFeIntEl.addContent(distNSUEl);

			break;
		case 2:
			Element consNSUEl = new Element("consNSU");
			XMLUtils.addContentElement(consNSUEl, "NSU", StringUtils.padl(nSUFaltante.toString(), 15, '0'));
			distDFeIntEl.addContent(consNSUEl);

			break;
		case 3:
			Element consChNFeEl = new Element("consChNFe");
			XMLUtils.addContentElement(consChNFeEl, "chNFe", chaveNFe);
			distDFeIntEl.addContent(consChNFeEl);

			break;
		default:
			// Reached when tipoServico is still 0, meaning no consultation mode was set before the
			// request.
			throw new Exception("Não foi definido um tipo de serviço válido para o MD-e.");
		}

		XMLUtils.setNamespaceRecursively(distDFeIntEl, Constants.NAMESPACE);

		return new Document(distDFeIntEl);
	}

	/**
	 * Interprets one distribution reply and returns true when another cursor request should
	 * follow. It may also persist the cursor, record missing NSUs, update import rows and run
	 * queued downloads.
	 */
	private boolean ProcessaRetorno(Element xmlRetorno) throws Exception {
		qtdNotasAtualizadas = 0;
		qtdNotasLocalizadas = 0;
		qtdConsultasUltNSU = 0;
		boolean continuarConsulta = false;
		Element retDistDFeInt = (Element) XMLUtils.SimpleXPath.selectSingleNode(xmlRetorno, "//retDistDFeInt");
		BigDecimal codStatusResposta = XMLUtils.getContentChildAsBigDecimal(retDistDFeInt, "cStat");
		Timestamp dhResposta = MDeUtils.getDataHoraTimestamp(retDistDFeInt, "dhResp");
		String motivoResp = "Motivo: " + XMLUtils.getContentChildAsString(retDistDFeInt, "xMotivo");

		// A missing ultNSU or maxNSU counts as zero. The two are compared to decide whether the
		// service has more documents.
		BigDecimal ultimoNSUDoRetorno = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(
				retDistDFeInt, "ultNSU"));
		BigDecimal maximoNSU = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(retDistDFeInt,
				"maxNSU"));
		// Starts from the cursor that was sent, so gaps between consecutive NSUs in the batch can
		// be detected.
		BigDecimal ultNSUProcessado = ultimoNSU;
		// Days a missing NSU stays eligible for consultation; zero when the attribute is absent.
		int qtdDiasConsNSUFaltante = BigDecimalUtil.getValueOrZero(
				XMLUtils.getAttributeAsBigDecimal(config, "qtdDiasConsNSUFaltante")).intValue();

		switch (codStatusResposta.intValue()) {
		// Reply without a document batch. Only cursor mode acts on it: if the cursor moved it is
		// adopted and the loop continues, a repeated cursor is retried, and at maxNSU with
		// logConsulta on the reply is logged.
		case 137:
			if (tipoServico == 1) {
				if (ultimoNSUDoRetorno.compareTo(maximoNSU) != 0) {

					if (ultimoNSU.compareTo(ultimoNSUDoRetorno) != 0) {
						startConsultaUltNSU = TimeUtils.getNow();
						qtdConsultasUltNSU = 0;
						ultimoNSU = ultimoNSUDoRetorno;
						continuarConsulta = true;
					} else {
						// After more than one repeat, and once at least ONE_MINUTE has passed
						// since the cursor last moved, the loop stops with a logged message.
						// Otherwise it counts another attempt and continues.
						if (qtdConsultasUltNSU > 1) {

							if (TimeUtils.getDifferenceInMinutes(startConsultaUltNSU, TimeUtils.getNow()) >= ONE_MINUTE) {
								if (qtdNotasLocalizadas != 0 || qtdNotasAtualizadas != 0) {
									MDeUtils.verificaMensagensProcessamento(dwfFacade, qtdNotasLocalizadas,
											qtdNotasAtualizadas, empresa, codStatusResposta, dhResposta, tipoServico);
								}

								String motivo = motivoResp + " - A SEFAZ retornou o mesmo NSU em várias tentativas.";
								MDeUtils.gravarLogMensagens(dwfFacade, empresa.codigo, codStatusResposta, dhResposta,
										motivo, null);
							} else {
								qtdConsultasUltNSU++;
								continuarConsulta = true;
							}
						} else {
							qtdConsultasUltNSU++;
							continuarConsulta = true;
						}
					}
				} else if (config != null && XMLUtils.getAttributeAsBoolean(config, "logConsulta")) {
					if (qtdNotasLocalizadas != 0 || qtdNotasAtualizadas != 0) {
						MDeUtils.verificaMensagensProcessamento(dwfFacade, qtdNotasLocalizadas, qtdNotasAtualizadas,
								empresa, codStatusResposta, dhResposta, tipoServico);
					}

					MDeUtils.gravarLogMensagens(dwfFacade, empresa.codigo, codStatusResposta, dhResposta, motivoResp,
							null);
				}
			}
			// Only keeps a message when the call came from screen origin 1 in access-key mode.
			buildMsgRetornoDownload(codStatusResposta, motivoResp);
			break;
		// Reply carrying loteDistDFeInt: each docZip is a base64, gzip-compressed XML document
		// tagged with its NSU and schema.
		case 138:

			Element loteDistDFeIntEl = (Element) XMLUtils.SimpleXPath.selectSingleNode(retDistDFeInt,
					"//loteDistDFeInt");

			if (loteDistDFeIntEl != null) {
				boolean maxNSUAtingido = false;

				for (Element docZip : XMLUtils.SimpleXPath.selectNodes(loteDistDFeIntEl, "docZip")) {
					String nsu = StringUtils.getEmptyAsNull(docZip.getAttributeValue("NSU"));
					String schema = StringUtils.getEmptyAsNull(docZip.getAttributeValue("schema"));
					String conteudoDocZip = StringUtils.getEmptyAsNull(docZip.getText());

					// An entry missing its NSU, schema or content is skipped without moving
					// ultNSUProcessado.
					if (nsu != null && schema != null && conteudoDocZip != null) {
						// Gap detection runs only in cursor mode and only when the starting cursor
						// is not zero. From 100 with an entry at NSU 104, the counter moves to
						// 101, then 101, 102 and 103 are stored as missing, and the counter stops
						// at 104.
						if ((tipoServico == 1) && (ultNSUProcessado.compareTo(BigDecimal.ZERO) != 0)) {
							ultNSUProcessado = ultNSUProcessado.add(BigDecimal.ONE);

							// registra os NSUs pulados entre o último processado e o atual
							while (BigDecimalUtil.valueOf(nsu).compareTo(ultNSUProcessado) > 0) {
								adicionarNSUFaltante(ultNSUProcessado.toString(), qtdDiasConsNSUFaltante);
								ultNSUProcessado = ultNSUProcessado.add(BigDecimal.ONE);
							}
						}

						// Decoding order is base64, then gunzip, then XML parsing. The stream is
						// read fully by buildDocumentFromStream.
						byte[] compressedData = Base64Impl.decode(conteudoDocZip);
						GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(compressedData));

						Document doc = XMLUtils.buildDocumentFromStream(gis);

						Element docZipEl = doc.getRootElement();
						XMLUtils.setNamespaceRecursively(docZipEl, null);

						// True for the entry whose NSU equals maxNSU. tratarRetorno uses it to
						// send any pending manifestation before the batch ends.
						maxNSUAtingido = BigDecimalUtil.valueOf(nsu).compareTo(maximoNSU) == 0;

						tratarRetorno(schema, docZipEl, maxNSUAtingido);
						ultNSUProcessado = BigDecimalUtil.valueOf(nsu);
					}
				}

				// In missing-NSU mode the queried row is marked located. In cursor mode the
				// reply's ultNSU is adopted, and the loop continues until it equals maxNSU, when
				// the summary is logged.
				if (tipoServico == 2) {
					atualizarNSUFaltante();
				} else {
					ultimoNSU = ultimoNSUDoRetorno;

					if (ultimoNSUDoRetorno.compareTo(maximoNSU) != 0) {
						continuarConsulta = true;
					} else {
						MDeUtils.verificaMensagensProcessamento(dwfFacade, qtdNotasLocalizadas, qtdNotasAtualizadas,
								empresa, codStatusResposta, dhResposta, tipoServico);
						buildMsgRetornoDownload(codStatusResposta, motivoResp);
					}
				}
			}
			break;
		// For an access-key request, sets the matching import row's SITUACAONFE to "3" in its own
		// transaction. The reply is then logged against the key.
		case 653:
		case 654:
			if (this.chaveNFe != null) {
				final Collection<PersistentLocalEntity> importacoes = this.dwfFacade
						.findByDynamicFinder(new FinderWrapper("ImportacaoXMLNotas",
								"this.CHAVEACESSO = ? ", new Object[] { this.chaveNFe }));
				if (!importacoes.isEmpty()) {
					try {
						this.hnd = JapeSession.open();
						this.hnd.execWithTX(new JapeSession.TXBlock() {

							public void doWithTx() throws Exception {
								PersistentLocalEntity importacao = (PersistentLocalEntity) importacoes.iterator()
										.next();
								DynamicVO importacaoVO = (DynamicVO) importacao.getValueObject();
								importacaoVO.setProperty("SITUACAONFE", "3");
								importacao.setValueObject(importacaoVO);
							}
						});
					} finally {
						JapeSession.close(hnd);
					}
				}
			}

			MDeUtils.gravarLogMensagens(dwfFacade, empresa.codigo, codStatusResposta, dhResposta, motivoResp,
					this.chaveNFe);
			buildMsgRetornoDownload(codStatusResposta, motivoResp);
			break;

		default:
			MDeUtils.gravarLogMensagens(dwfFacade, empresa.codigo, codStatusResposta, dhResposta, motivoResp,
					this.chaveNFe);
			buildMsgRetornoDownload(codStatusResposta, motivoResp);
		}

		// Runs only when a cursor round ends. The cursor is saved first, then queued keys are
		// downloaded, each switching to access-key mode through downloadXMLNFeDFe and back. Job
		// type 2 waits 30 seconds before downloading.
		if (!continuarConsulta && tipoServico == 1) {
			if (ultimoNSU.compareTo(startNSU) > 0) {
				atualizarUltimoNSUEmpresa();
			}

			if (!chavesNFeParaDownload.isEmpty()) {
				if (tipoJob == 2) {
					Thread.sleep(30000);
				}

				for (String chaveNFe : chavesNFeParaDownload) {
					downloadXMLNFeDFe(chaveNFe);
				}

				chavesNFeParaDownload.clear();
				return continuarConsulta;
			}
		}

		return continuarConsulta;
	}

	/**
	 * Each qualifying reply replaces the previous message object, so getMsgRetornoServico reports
	 * only the last one. The "Motivo: " prefix is removed from the stored text.
	 */
	private void buildMsgRetornoDownload(BigDecimal codStatusResposta, String motivoResp) {

		if ((telaOrigemMDe == 1) && (tipoServico == 3)) {
			msgRetornoServico = new MsgRetornoServico();
			msgRetornoServico.chaveNFe = chaveNFe;
			msgRetornoServico.codEmp = empresa.codigo;
			msgRetornoServico.codStatus = codStatusResposta;
			msgRetornoServico.tipoServico = tipoServico;

			if (StringUtils.isNotEmpty(motivoResp)) {
				msgRetornoServico.append(StringUtils.replaceString(motivoResp, "Motivo: ", ""));
			}
		}
	}

	/**
	 * Looks the NSU up by primary key. An existing row is left unchanged, so an NSU can be
	 * recorded any number of times; otherwise a new unlocated row is created with a consultation
	 * limit derived from qtdDiasConsNSUFaltante.
	 */
	private void adicionarNSUFaltante(final String nsu, final int qtdDiasConsNSUFaltante) throws Exception {
		hnd = JapeSession.open();

		try {
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					DynamicVO nsuFaltanteVO = null;
					Timestamp dhInclusao = TimeUtils.getNow();
					Timestamp dhLimConsulta = new Timestamp(TimeUtils.add(dhInclusao.getTime(), qtdDiasConsNSUFaltante,
							5));

					try {
						nsuFaltanteVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("NSUFaltante",
								new Object[] { nsu });
					} catch (FinderException e) {
						nsuFaltanteVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("NSUFaltante");
						nsuFaltanteVO.setProperty("NSU", nsu);
						nsuFaltanteVO.setProperty("DHINC", dhInclusao);
						nsuFaltanteVO.setProperty("DHLIMCONSULTA", dhLimConsulta);
						nsuFaltanteVO.setProperty("LOCALIZADO", "N");
						nsuFaltanteVO.setProperty("CODUSU", codUsuario);
						dwfFacade.createEntity("NSUFaltante", nsuFaltanteVO);
					}
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Marks nSUFaltante located and moves its limit to now. A missing row is ignored.
	 */
	private void atualizarNSUFaltante() throws Exception {
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					DynamicVO nsuFaltanteVO = null;

					try {
						PersistentLocalEntity nsuFaltanteEntity = dwfFacade.findEntityByPrimaryKey("NSUFaltante",
								new Object[] { nSUFaltante.toString() });

						nsuFaltanteVO = (DynamicVO) nsuFaltanteEntity.getValueObject();
						nsuFaltanteVO.setProperty("LOCALIZADO", "S");
						nsuFaltanteVO.setProperty("DHLIMCONSULTA", TimeUtils.getNow());
						nsuFaltanteEntity.setValueObject(nsuFaltanteVO);
					} catch (FinderException e) {
					}
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Stores the cursor as text in EmpresaFinanceiro.ULTNSU, where prepararDados reads it on the
	 * next run. A missing company row is ignored.
	 */
	private void atualizarUltimoNSUEmpresa() throws Exception {
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					DynamicVO empresaVO = null;

					try {
						PersistentLocalEntity empresaEntity = dwfFacade.findEntityByPrimaryKey("EmpresaFinanceiro",
								new Object[] { empresa.codigo });

						empresaVO = (DynamicVO) empresaEntity.getValueObject();
						empresaVO.setProperty("ULTNSU", ultimoNSU.toString());
						empresaEntity.setValueObject(empresaVO);
					} catch (FinderException e) {
					}
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Older consultation: sends the cursor unpadded and returns true while indCont is 1.
	 * prepararDados must have set empresa and param before the call.
	 */
	public boolean buscarMDe() throws Exception {
		boolean result = false;

		Element consNFeDestEl = new Element("consNFeDest");
		XMLUtils.setAttibuteValue(consNFeDestEl, "versao", "1.01");
		XMLUtils.addContentElement(consNFeDestEl, "tpAmb", empresa.ambiente);
		XMLUtils.addContentElement(consNFeDestEl, "xServ", "CONSULTAR NFE DEST");
		XMLUtils.addContentElement(consNFeDestEl, "CNPJ", empresa.cgc);
		XMLUtils.addContentElement(consNFeDestEl, "indNFe", "0");
		XMLUtils.addContentElement(consNFeDestEl, "indEmi", "0");
		XMLUtils.addContentElement(consNFeDestEl, "ultNSU", ultimoNSU.toString());
		XMLUtils.setNamespaceRecursively(consNFeDestEl, Constants.NAMESPACE);

		NFeServiceReturn serviceReturn = SanNFe.validatorVersion().nfeConsultaDest(new Document(consNFeDestEl), param);
		Element xmlRetorno = serviceReturn.getElement();
		XMLUtils.setNamespaceRecursively(xmlRetorno, null);

		BigDecimal codStatusResposta = XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "cStat");
		Timestamp dhResposta = getDataHoraTimestamp(xmlRetorno, "dhResp");
		String motivoResp = "Consulta: " + XMLUtils.getContentChildAsString(xmlRetorno, "xMotivo");
		BigDecimal indicadorContinuacao = BigDecimal.ZERO;
		// The license check runs once per request. When true, value, number and issue date are
		// also stored on new import rows.
		boolean temLicencaPortalImpXml = SASUtil.temOpcional(new String[] { "30655", "20493" });

		switch (codStatusResposta.intValue()) {
		case 137:
			indicadorContinuacao = XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "indCont");
			if (BigDecimal.ONE.equals(indicadorContinuacao)) {

				// Same retry rule as the distribution path: a new cursor is adopted, and a
				// repeated one is retried until the one-minute limit passes.
				BigDecimal currentNSU = XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "ultNSU");

				if (ultimoNSU.compareTo(currentNSU) != 0) {
					startConsultaUltNSU = TimeUtils.getNow();
					qtdConsultasUltNSU = 0;
					ultimoNSU = currentNSU;
					result = true;
				} else {
					if (qtdConsultasUltNSU > 1) {
						if (TimeUtils.getDifferenceInMinutes(startConsultaUltNSU, TimeUtils.getNow()) >= ONE_MINUTE) {
							if (qtdNotasLocalizadas != 0 || qtdNotasAtualizadas != 0) {
								verificaMensagensProcessamento(codStatusResposta, dhResposta);
							}

							String motivo = motivoResp + " - A SEFAZ retornou o mesmo NSU em várias tentativas.";
							MDeUtils.gravarLogMensagens(dwfFacade, empresa.codigo, codStatusResposta, dhResposta,
									motivo, null);
						} else {
							qtdConsultasUltNSU++;
							result = true;
						}
					} else {
						qtdConsultasUltNSU++;
						result = true;
					}
				}
			} else if (config != null && XMLUtils.getAttributeAsBoolean(config, "logConsulta")) {
				if (qtdNotasLocalizadas != 0 || qtdNotasAtualizadas != 0) {
					verificaMensagensProcessamento(codStatusResposta, dhResposta);
				}

				MDeUtils.gravarLogMensagens(dwfFacade, empresa.codigo, codStatusResposta, dhResposta, motivoResp,
						null);
			}
			break;
		case 138:
			indicadorContinuacao = XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "indCont");

			for (Element retorno : XMLUtils.SimpleXPath.selectNodes(xmlRetorno, "//ret")) {
				for (Element resumoNota : XMLUtils.SimpleXPath.selectNodes(retorno, "//resNFe")) {
					String chaveNfe = XMLUtils.getContentChildAsString(resumoNota, "chNFe");

					String codSituacaoNota = XMLUtils.getContentChildAsString(resumoNota, "cSitNFe");
					String situacaoMDe = XMLUtils.getContentChildAsString(resumoNota, "cSitConf");
					final BigDecimal valorNota = XMLUtils.getContentChildAsBigDecimal(resumoNota, "vNF");
					// Characters 25 to 33 of the access key become the note number; a 44-digit key
					// yields a 9-digit number.
					BigDecimal numeroNota = BigDecimalUtil.valueOf(chaveNfe.substring(25, 34));
					final String dhEmissao = XMLUtils.getContentChildAsString(resumoNota, "dEmi");
					final Collection<PersistentLocalEntity> importacoes = this.dwfFacade
							.findByDynamicFinder(new FinderWrapper("ImportacaoXMLNotas",
									"this.CHAVEACESSO = ? ", new Object[] { chaveNfe }));

					// Unknown key: create an import row linked to an existing purchase header
					// (TIPMOV 'C') when one matches. Known key: update it only if a situation
					// changed.
					if (importacoes.size() == 0) {
						try {
							hnd = JapeSession.open();
							hnd.execWithTX(new JapeSession.TXBlock() {
								public void doWithTx() throws Exception {
									DynamicVO importacaoVO = (DynamicVO) dwfFacade
											.getDefaultValueObjectInstance("ImportacaoXMLNotas");

									Collection<PersistentLocalEntity> notas = dwfFacade
											.findByDynamicFinder(new FinderWrapper(
													"CabecalhoNota",
													"this.CHAVENFE = ? AND this.TIPMOV = 'C'",
													new Object[] { chaveNfe }));

									if (!notas.isEmpty()) {
										PersistentLocalEntity nota = (PersistentLocalEntity) notas.iterator().next();
										DynamicVO notaVO = (DynamicVO) nota.getValueObject();
										importacaoVO.setProperty("NUNOTA", notaVO.asBigDecimal("NUNOTA"));
									}

									importacaoVO.setProperty("IMPORTADOMDE", "S");
									importacaoVO.setProperty("NOMEARQUIVO", "Arquivo baixado pelo MD-e");
									importacaoVO.setProperty("CODEMP", empresa.codigo);
									importacaoVO.setProperty("SITUACAOMDE", situacaoMDe);
									importacaoVO.setProperty("SITUACAONFE", codSituacaoNota);
									importacaoVO.setProperty("CHAVEACESSO", chaveNfe);
									importacaoVO.setProperty("TIPO", "N");
									importacaoVO.setProperty("CODUSUIMP", BigDecimal.ZERO);
									importacaoVO.setProperty("DHIMPORT", TimeUtils.getNow());

									if (temLicencaPortalImpXml) {
										importacaoVO.setProperty("VLRNOTA", valorNota);
										importacaoVO.setProperty("NUMNOTA", numeroNota);

										if (!StringUtils.isEmpty(dhEmissao)) {
											// dEmi must be in yyyy-MM-dd form, since
											// Timestamp.valueOf needs "yyyy-mm-dd hh:mm:ss". Any
											// other shape throws IllegalArgumentException.
											importacaoVO.setProperty(
													"DHEMISS",
													Timestamp.valueOf(dhEmissao + " 00:00:00"));
										}
									}

									dwfFacade.createEntity("ImportacaoXMLNotas", importacaoVO);
									MDeUtils.gravarLogRegistros(dwfFacade, importacaoVO, "C");
								}
							});
						} finally {
							JapeSession.close(hnd);
						}

						qtdNotasLocalizadas++;
					} else {
						PersistentLocalEntity importacao = (PersistentLocalEntity) importacoes.iterator().next();
						DynamicVO importacaoVO = (DynamicVO) importacao.getValueObject();

						boolean alterou = false;
						// Null situations compare as empty strings, so a null reply value against
						// an empty stored value counts as unchanged.
						if (!StringUtils.getNullAsEmpty(situacaoMDe).equals(importacaoVO.asString("SITUACAOMDE"))) {
							alterou = true;
							importacaoVO.setProperty("SITUACAOMDE", situacaoMDe);
						}

						if (!StringUtils.getNullAsEmpty(codSituacaoNota).equals(
								importacaoVO.asString("SITUACAONFE"))) {
							alterou = true;
							importacaoVO.setProperty("SITUACAONFE", codSituacaoNota);
						}

						// Writes and logs only when a value changed, so the updated-count reflects
						// real changes.
						if (alterou) {
							try {
								hnd = JapeSession.open();
								hnd.execWithTX(new JapeSession.TXBlock() {
									public void doWithTx() throws Exception {
										importacaoVO.setProperty("CODEMP", empresa.codigo);
										importacao.setValueObject(importacaoVO);
										MDeUtils.gravarLogRegistros(dwfFacade, importacaoVO, "C");
									}
								});
							} finally {
								JapeSession.close(hnd);
							}

							qtdNotasAtualizadas++;
						}
					}
				}

				retorno.getChildren("resCanc");
			}

			// With more to fetch, the reply's ultNSU becomes the next cursor; otherwise the
			// summary message is logged.
			if (BigDecimal.ONE.equals(indicadorContinuacao)) {
				ultimoNSU = XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "ultNSU");
				result = true;
			} else {
				verificaMensagensProcessamento(codStatusResposta, dhResposta);
			}
			break;
		default:
			MDeUtils.gravarLogMensagens(dwfFacade, empresa.codigo, codStatusResposta, dhResposta, motivoResp, null);
		}

		return result;
	}

	/**
	 * Saves and restores tipoServico and clears chaveNFe in finally, so a failed download does not
	 * leave the instance in access-key mode.
	 */
	private void downloadXMLNFeDFe(String chaveNFe2) throws Exception {
		int oldTipoServico = tipoServico;
		try {
			tipoServico = 3;
			chaveNFe = chaveNFe2;
			Element xmlRetorno = envioServiceDFeEReturnSefaz();
			ProcessaRetorno(xmlRetorno);
		} finally {
			chaveNFe = null;
			tipoServico = oldTipoServico;
		}
	}

	/**
	 * Dispatches on the first matching substring of the schema name: summaries, event summaries,
	 * processed events and full processed NF-e. After any entry it sends the pending
	 * manifestations when 20 keys are queued or the batch's last NSU was reached.
	 */
	private void tratarRetorno(final String schema, final Element retornoElement, boolean maxNSUAtingido) throws Exception {
		if (schema.contains("resNFe")) {
			final String chaveNfe = XMLUtils.getContentChildAsString(retornoElement, "chNFe");
			final String dhEmissao = XMLUtils.getContentChildAsString(retornoElement, "dhEmi");
			final BigDecimal valorNota = XMLUtils.getContentChildAsBigDecimal(retornoElement, "vNF");
			final String codSituacaoNota = XMLUtils.getContentChildAsString(retornoElement, "cSitNFe");
			// Same key slice as buscarMDe: characters 25 to 33 give the note number.
			BigDecimal numeroNota = BigDecimalUtil.valueOf(chaveNfe.substring(25, 34));
			String cpfCnpjEmit;
			// The emitter's CNPJ is used when present, otherwise its CPF; it is later matched
			// against partners.
			if (!StringUtils.isEmpty(XMLUtils.getContentChildAsString(retornoElement, "CNPJ"))) {
				cpfCnpjEmit = XMLUtils.getContentChildAsString(retornoElement, "CNPJ");
			} else {
				cpfCnpjEmit = XMLUtils.getContentChildAsString(retornoElement, "CPF");
			}

			boolean temLicencaPortalImpXml = SASUtil.temOpcional(new String[] { "30655", "20493" });
			Collection<PersistentLocalEntity> importacoes = this.dwfFacade.findByDynamicFinder(new FinderWrapper(
					"ImportacaoXMLNotas", "this.CHAVEACESSO = ? ", new Object[] { chaveNfe }));

			if (importacoes.size() == 0) {
				try {
					hnd = JapeSession.open();
					// Documents whose emitter matches the company's own CNPJ are not recorded.
					if (!cpfCnpjEmit.equals(empresa.cgc)) {
						hnd.execWithTX(new JapeSession.TXBlock() {
							public void doWithTx() throws Exception {
								DynamicVO importacaoVO = (DynamicVO) dwfFacade
										.getDefaultValueObjectInstance("ImportacaoXMLNotas");

								Collection<PersistentLocalEntity> notas = dwfFacade.findByDynamicFinder(new FinderWrapper(
										"CabecalhoNota", "this.CHAVENFE = ? AND this.TIPMOV = 'C'",
										new Object[] { chaveNfe }));

								if (!notas.isEmpty()) {
									PersistentLocalEntity nota = (PersistentLocalEntity) notas.iterator().next();
									DynamicVO notaVO = (DynamicVO) nota.getValueObject();
									importacaoVO.setProperty("NUNOTA", notaVO.asBigDecimal("NUNOTA"));
								}

								importacaoVO.setProperty("IMPORTADOMDE", "S");
								importacaoVO.setProperty("NOMEARQUIVO", "Arquivo baixado pelo MD-e");
								importacaoVO.setProperty("CODEMP", empresa.codigo);
								importacaoVO.setProperty("SITUACAONFE", codSituacaoNota);
								importacaoVO.setProperty("CHAVEACESSO", chaveNfe);
								importacaoVO.setProperty("TIPO", "N");
								importacaoVO.setProperty("CODUSUIMP", BigDecimal.ZERO);
								importacaoVO.setProperty("DHIMPORT", TimeUtils.getNow());

								if (temLicencaPortalImpXml) {
									importacaoVO.setProperty("VLRNOTA", valorNota);
									importacaoVO.setProperty("NUMNOTA", numeroNota);

									if (!StringUtils.isEmpty(dhEmissao)) {
										// Only the first 19 characters are parsed, which drops any
										// time-zone offset after the seconds.
										importacaoVO.setProperty("DHEMISS", new Timestamp(
												MDeUtils.yyyymmddThhmmss.parse(dhEmissao.substring(0, 19)).getTime()));
									}
								}

								// With several matching partners, the first one returned by
								// buscarParceiroFornecedor is used.
								if (!StringUtils.isEmpty(cpfCnpjEmit)) {
									Collection<DynamicVO> parceiros = ImportacaoXMLNotasUtils.buscarParceiroFornecedor(
											cpfCnpjEmit, dwfFacade);

									if (!parceiros.isEmpty()) {
										Iterator iterator = parceiros.iterator();
										if (iterator.hasNext()) {
											DynamicVO parcVO = (DynamicVO) iterator.next();
											BigDecimal codParc = parcVO.asBigDecimal("CODPARC");
											importacaoVO.setProperty("CODPARC", codParc);
										}
									}
								}

								dwfFacade.createEntity("ImportacaoXMLNotas", importacaoVO);
								MDeUtils.gravarLogRegistros(dwfFacade, importacaoVO, "C");
							}
						});
					}
				} finally {
					JapeSession.close(hnd);
				}

				qtdNotasLocalizadas++;
			} else {
				PersistentLocalEntity importacao = (PersistentLocalEntity) importacoes.iterator().next();
				DynamicVO importacaoVO = (DynamicVO) importacao.getValueObject();

				boolean alterou = false;
				if (!StringUtils.getNullAsEmpty(codSituacaoNota).equals(
						importacaoVO.asString("SITUACAONFE"))) {
					alterou = true;
					importacaoVO.setProperty("SITUACAONFE", codSituacaoNota);
				}

				if (alterou) {
					alterarDadosImportacao(importacao, importacaoVO);

					qtdNotasAtualizadas++;
				}
			}
			// Summaries with situation "1" are queued for manifestation only when the
			// cienciaAutomatizada attribute is set.
			if (("1".equals(codSituacaoNota)) && (XMLUtils.getAttributeAsBoolean(config, "cienciaAutomatizada"))) {
				chavesNFeParaManifestar = MDeUtils.buildOrAddChavesNfe(chaveNfe, chavesNFeParaManifestar);
			}
		} else if (schema.contains("resEvento")) {
			processarRetornoEvento(retornoElement);
		} else if (schema.contains("procEventoNFe")) {
			// Processed events carry the event data under evento/infEvento, which is what
			// processarRetornoEvento expects.
			Element infEvento = (Element) XMLUtils.SimpleXPath.selectSingleNode(retornoElement, "//evento//infEvento");
			processarRetornoEvento(infEvento);
		} else if (schema.contains("procNFe") && retornoElement != null) {
			Element infProt = (Element) XMLUtils.SimpleXPath.selectSingleNode(retornoElement, "//protNFe//infProt");
			if (infProt != null) {
				final String chaveNFe = XMLUtils.getContentChildAsString(infProt, "chNFe");

				if (chaveNFe != null) {
					try {
						hnd = JapeSession.open();
						hnd.execWithTX(new JapeSession.TXBlock() {
							public void doWithTx() throws Exception {
								Element infNFe = (Element) XMLUtils.SimpleXPath.selectSingleNode(retornoElement,
										".//infNFe");
								Collection<PersistentLocalEntity> importacoes = dwfFacade
										.findByDynamicFinder(new FinderWrapper("ImportacaoXMLNotas",
												"this.CHAVEACESSO = ? ", new Object[] { chaveNFe }));

								if (!importacoes.isEmpty()) {
									PersistentLocalEntity importacao = (PersistentLocalEntity) importacoes.iterator()
											.next();
									DynamicVO importacaoVO = (DynamicVO) importacao.getValueObject();
									BigDecimal codParc = null;
									String cpfCnpjEmit = ImportacaoXmlNotaCompraHelper.getCpfCnpjFileImported(infNFe,
											"E");

									String finalidadeNFe = ImportacaoXMLNotasUtils.getTipoNFe(infNFe);
									importacaoVO.setProperty("TIPONFE", finalidadeNFe);

									if (!StringUtils.isEmpty(cpfCnpjEmit)) {
										Collection<DynamicVO> parceiros = null;
										// For finality "D" the partner is any active one with the
										// same CGC_CPF, lowest CODPARC first; otherwise supplier
										// lookup rules apply.
										if ("D".equals(finalidadeNFe)) {
											FinderWrapper finder = new FinderWrapper("Parceiro",
													"this.CGC_CPF = ? AND this.ATIVO = 'S'",
													new Object[] { cpfCnpjEmit });
											finder.setOrderBy("this.CODPARC ASC");
											parceiros = dwfFacade.findByDynamicFinderAsVO(finder);
										} else {
											parceiros = ImportacaoXMLNotasUtils.buscarParceiroFornecedor(cpfCnpjEmit,
													dwfFacade);
										}

										if (!parceiros.isEmpty()) {
											Iterator iterator = parceiros.iterator();
											if (iterator.hasNext()) {
												DynamicVO parcVO = (DynamicVO) iterator.next();
												codParc = parcVO.asBigDecimal("CODPARC");
												importacaoVO.setProperty("CODPARC", codParc);
											}

											// Operation type and seller come from
											// buscarTopCompradorImportacao, using zero as partner
											// when none was found.
											if (empresa != null) {
												Map mapTopComprador = ImportacaoXMLNotasUtils
														.buscarTopCompradorImportacao(infNFe, empresa.codigo,
																BigDecimalUtil.getValueOrZero(codParc), dwfFacade);

												if (mapTopComprador != null) {
													importacaoVO.setProperty("CODTIPOPER",
															mapTopComprador.get("CODTIPOPER"));
													importacaoVO.setProperty("CODVEND",
															mapTopComprador.get("CODVEND"));
												}
											}
										}
									}

									// The whole processed document is stored as a character array
									// in the XML column.
									importacaoVO.setProperty("XML", XMLUtils.elementToString(retornoElement)
											.toCharArray());
									importacao.setValueObject(importacaoVO);
									MDeUtils.gravarLogRegistros(dwfFacade, importacaoVO, "D");

									// Only in cursor mode is the key dropped from the pending
									// downloads, since its XML has already arrived.
									if (tipoServico == 1) {
										MDeUtils.removeChaveNFeSeExisteNaLista(chavesNFeParaDownload, chaveNFe);
									}

								} else {
									// A full document with no earlier import row is only printed
									// to standard output.
									System.out
											.println("Retorno de MDe.procNFe de documento não localizado em consultas anteriores: ["
													+ XMLUtils.elementToString(retornoElement) + "]");
								}
							}
						});
					} finally {
						JapeSession.close(hnd);
					}
				}
			}
		}

		// The operation code is passed with no justification. registrarManifestacao calls
		// prepararDados, which reloads ultimoNSU from EmpresaFinanceiro.ULTNSU.
		if ((!chavesNFeParaManifestar.isEmpty()) && ((chavesNFeParaManifestar.size() == 20) || (maxNSUAtingido))) {
			registrarManifestacao(empresa.codigo, "210210", MDeUtils.TipoOperacaoMDe.NAO_TEM_JUSTIFICATIVA);
		}
	}

	/**
	 * Shared update path: forces CODEMP to the current company, saves the entity and logs it with
	 * type "C", all in one transaction.
	 */
	private void alterarDadosImportacao(final PersistentLocalEntity importacao, final DynamicVO importacaoVO)
			throws Exception {
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					importacaoVO.setProperty("CODEMP", empresa.codigo);
					importacao.setValueObject(importacaoVO);
					MDeUtils.gravarLogRegistros(dwfFacade, importacaoVO, "C");
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Only event type "110111" changes anything: the import row's SITUACAONFE becomes "3". Other
	 * types and unknown keys are ignored.
	 */
	private void processarRetornoEvento(Element retornoEventoEl) throws Exception {
		final String chaveNFe = XMLUtils.getContentChildAsString(retornoEventoEl, "chNFe");
		String tpEvento = XMLUtils.getContentChildAsString(retornoEventoEl, "tpEvento");

		if ("110111".equals(tpEvento)) {

			final Collection<PersistentLocalEntity> importacoes = this.dwfFacade.findByDynamicFinder(new FinderWrapper(
					"ImportacaoXMLNotas", "this.CHAVEACESSO = ? ", new Object[] { chaveNFe }));

			if (!importacoes.isEmpty()) {
				PersistentLocalEntity importacao = (PersistentLocalEntity) importacoes.iterator().next();
				DynamicVO importacaoVO = (DynamicVO) importacao.getValueObject();
				importacaoVO.setProperty("SITUACAONFE", "3");

				alterarDadosImportacao(importacao, importacaoVO);
				qtdNotasAtualizadas++;
			}
		}
	}

	/**
	 * Public download entry point. It needs the schedule check for type 1, then picks the
	 * access-key distribution request or the older download service from versaoMDe.
	 */
	public void downloadXMLNFe(BigDecimal codEmp, String chaveNFe) throws Exception {
		if (podeExecutar(1)) {
			prepararDados(codEmp);

			if (versaoMDe > 101) {
				downloadXMLNFeDFe(chaveNFe);
			} else {
				downloadXMLNFeMDe(empresaVO, chaveNFe);
			}
		}
	}

	/**
	 * Older download: the outer status 139 wraps one retNFe per key, and per-key status 140
	 * carries nfeProc, whose XML and partner data are stored on the existing import row. Any other
	 * per-key status is logged against that key.
	 */
	private void downloadXMLNFeMDe(DynamicVO empresaVO, final String chaveNFe) throws Exception {
		final BigDecimal codEmp = empresaVO.asBigDecimal("CODEMP");

		Map<String, String> params = buildParamsManifestos(empresa);

		Element consNFeDestEl = new Element("downloadNFe");
		XMLUtils.setAttibuteValue(consNFeDestEl, "versao", "1.00");
		XMLUtils.addContentElement(consNFeDestEl, "tpAmb", empresa.ambiente);
		XMLUtils.addContentElement(consNFeDestEl, "xServ", "DOWNLOAD NFE");
		XMLUtils.addContentElement(consNFeDestEl, "CNPJ", empresa.cgc);
		XMLUtils.addContentElement(consNFeDestEl, "chNFe", chaveNFe);
		XMLUtils.setNamespaceRecursively(consNFeDestEl, Constants.NAMESPACE);

		NFeServiceReturn serviceReturn = SanNFe.validatorVersion().nfeDownloadNF(new Document(consNFeDestEl), params);
		Element xmlRetorno = serviceReturn.getElement();
		XMLUtils.setNamespaceRecursively(xmlRetorno, null);

		BigDecimal statusResposta = XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "cStat");
		Timestamp dhResposta = getDataHoraTimestamp(xmlRetorno, "dhResp");
		String motivoResp = "Download: " + XMLUtils.getContentChildAsString(xmlRetorno, "xMotivo");

		switch (statusResposta.intValue()) {
		case 139:
			for (Element retorno : XMLUtils.SimpleXPath.selectNodes(xmlRetorno, "//retNFe")) {
				final String chNFe = XMLUtils.getContentChildAsString(retorno, "chNFe");
				BigDecimal codSituacao = XMLUtils.getContentChildAsBigDecimal(retorno, "cStat");
				String xMotivo = "Download: " + XMLUtils.getContentChildAsString(retorno, "xMotivo");

				switch (codSituacao.intValue()) {
				case 140:
					Element nfeElem = (Element) XMLUtils.SimpleXPath.selectSingleNode(retorno, "//procNFe//nfeProc");
					if (nfeElem != null) {
						try {
							final Element nfeElem2 = nfeElem;
							hnd = JapeSession.open();
							hnd.execWithTX(new JapeSession.TXBlock() {
								public void doWithTx() throws Exception {
									Element info = (Element) XMLUtils.SimpleXPath.selectSingleNode(nfeElem2, ".//infNFe");

									final Collection<PersistentLocalEntity> importacoes = dwfFacade
											.findByDynamicFinder(new FinderWrapper("ImportacaoXMLNotas",
													"this.CHAVEACESSO = ? ", new Object[] { chNFe }));

									// An import row for the key must already exist; an empty
									// result makes iterator().next() throw NoSuchElementException.
									PersistentLocalEntity importacao = (PersistentLocalEntity) importacoes.iterator()
											.next();
									DynamicVO importacaoVO = (DynamicVO) importacao.getValueObject();
									BigDecimal codParc = null;
									String cpfCnpjEmit = ImportacaoXmlNotaCompraHelper
											.getCpfCnpjFileImported(info, "E");

									if (!StringUtils.isEmpty(cpfCnpjEmit)) {
										Collection<DynamicVO> parceiros = ImportacaoXMLNotasUtils
												.buscarParceiroFornecedor(cpfCnpjEmit, dwfFacade);

										if (!parceiros.isEmpty()) {
											Iterator iterator = parceiros.iterator();
											if (iterator.hasNext()) {
												DynamicVO parcVO = (DynamicVO) iterator.next();
												codParc = parcVO.asBigDecimal("CODPARC");
												importacaoVO.setProperty("CODPARC", codParc);
											}

											if (codEmp != null) {
												Map mapTopComprador = ImportacaoXMLNotasUtils
														.buscarTopCompradorImportacao(info, codEmp,
																BigDecimalUtil.getValueOrZero(codParc), dwfFacade);

												if (mapTopComprador != null) {
													importacaoVO.setProperty("CODTIPOPER",
															mapTopComprador.get("CODTIPOPER"));
													importacaoVO.setProperty("CODVEND",
															mapTopComprador.get("CODVEND"));
												}
											}
										}
									}

									importacaoVO.setProperty("XML", XMLUtils.elementToString(nfeElem2).toCharArray());
									importacao.setValueObject(importacaoVO);
									MDeUtils.gravarLogRegistros(dwfFacade, importacaoVO, "D");
								}
							});
						} finally {
							JapeSession.close(hnd);
						}
					}

					break;
				default:
					MDeUtils.gravarLogMensagens(dwfFacade, empresa.codigo, codSituacao, dhResposta, xMotivo, chNFe);
				}
			}

			// The outer reply is logged only when logConsulta is set, while per-key failures above
			// are always logged.
			if ((config != null) && XMLUtils.getAttributeAsBoolean(config, "logConsulta")) {
				MDeUtils.gravarLogMensagens(dwfFacade, empresa.codigo, statusResposta, dhResposta, motivoResp, chaveNFe);
			}

			break;
		default:
			MDeUtils.gravarLogMensagens(dwfFacade, empresa.codigo, statusResposta, dhResposta, motivoResp, chaveNFe);
		}
	}

	/**
	 * Reads the CONFIGURACAOMDE text stored for user 0 and returns its detached root element.
	 * Errors are printed and yield null, and the session opened by verifyJdbc is always closed.
	 */
	public Element getConfiguracaoExecucao() throws Exception {
		Element configuration = null;
		verifyJdbc();
		ResultSet rs = null;

		try {
			NativeSql sqlParam = new NativeSql(jdbc);
			sqlParam.appendSql("SELECT TEXTO FROM TSIPAR WHERE CHAVE = ? AND CODUSU = 0");
			sqlParam.addParameter("CONFIGURACAOMDE");
			rs = sqlParam.executeQuery();

			if (rs.next()) {
				Document doc = XMLUtils.buildDocumentFromString(rs.getString(1));
				configuration = doc.detachRootElement();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				rs.close();
			}
			JdbcWrapper.closeSession(jdbc);
		}

		return configuration;
	}

	/**
	 * Opens a session on the field wrapper, which getConfiguracaoExecucao closes when done.
	 */
	private void verifyJdbc() throws Exception {
		jdbc = dwfFacade.getJdbcWrapper();
		jdbc.openSession();
	}

	/**
	 * Adds the key to any keys already pending, then sends them all in one batch.
	 */
	public String registrarManifestacao(BigDecimal codEmp, String chaveNFe, String operacao, String justificativa)
			throws Exception {
		MDeUtils.buildOrAddChavesNfe(chaveNFe, chavesNFeParaManifestar);
		return registrarManifestacao(codEmp, operacao, justificativa);
	}

	/**
	 * Sends one envEvento holding an evento per pending key. Status 128 carries a per-key
	 * infEvento: 135 or 136 updates SITUACAOMDE, 650 or 651 sets SITUACAONFE to "3", and others
	 * are logged. Returns the accumulated per-key reasons joined by newlines, and clears the
	 * pending list only if no exception occurs.
	 */
	public String registrarManifestacao(BigDecimal codEmp, String operacao, String justificativa) throws Exception {
		prepararDados(codEmp);

		StringBuilder retorno = new StringBuilder();
		Map<String, String> params = buildParamsManifestos(empresa);

		if (!chavesNFeParaManifestar.isEmpty()) {
			Element envEventoElem = buildEnvEvento();

			for (String chaveNFe : chavesNFeParaManifestar) {
				envEventoElem.addContent(buildXmlEvento(empresa, operacao, justificativa, chaveNFe));
			}

			Element xmlReturn = manifestacaoEnvioERetornoSefaz(params, envEventoElem);

			BigDecimal codStatusResposta = XMLUtils.getContentChildAsBigDecimal(xmlReturn, "cStat");
			Timestamp dhResposta = TimeUtils.getNow();
			String motivoResp = XMLUtils.getContentChildAsString(xmlReturn, "xMotivo");

			switch (codStatusResposta.intValue()) {
			case 128:
				for (Element infEventoRet : XMLUtils.SimpleXPath.selectNodes(xmlReturn, "//retEvento//infEvento")) {
					BigDecimal codStatusNota = XMLUtils.getContentChildAsBigDecimal(infEventoRet, "cStat");
					final String motivoNota = XMLUtils.getContentChildAsString(infEventoRet, "xMotivo");
					final String chNFeNota = XMLUtils.getContentChildAsString(infEventoRet, "chNFe");
					final String tipoEvento = XMLUtils.getContentChildAsString(infEventoRet, "tpEvento");

					switch (codStatusNota.intValue()) {
					case 135:
					case 136:
						final Collection<PersistentLocalEntity> importacoes = dwfFacade
								.findByDynamicFinder(new FinderWrapper("ImportacaoXMLNotas",
										"this.CHAVEACESSO = ? ", new Object[] { chNFeNota }));
						if (importacoes.isEmpty()) {
							try {
								hnd = JapeSession.open();
								hnd.execWithTX(new JapeSession.TXBlock() {
									public void doWithTx() throws Exception {
										DynamicVO importacaoVO = (DynamicVO) dwfFacade
												.getDefaultValueObjectInstance("ImportacaoXMLNotas");

										importacaoVO.setProperty("CHAVEACESSO", chNFeNota);
										importacaoVO.setProperty("SITUACAOMDE",
												MDeUtils.TipoOperacaoMDe.getCodigo(tipoEvento));
										MDeUtils.gravarLogRegistros(dwfFacade, importacaoVO, "M");
									}
								});
							} finally {
								JapeSession.close(hnd);
							}
						} else {
							try {
								hnd = JapeSession.open();
								hnd.execWithTX(new JapeSession.TXBlock() {
									public void doWithTx() throws Exception {
										PersistentLocalEntity importacao = (PersistentLocalEntity) importacoes
												.iterator().next();
										DynamicVO importacaoVO = (DynamicVO) importacao.getValueObject();
										importacaoVO.setProperty("SITUACAOMDE",
												MDeUtils.TipoOperacaoMDe.getCodigo(tipoEvento));
										importacao.setValueObject(importacaoVO);
										MDeUtils.gravarLogRegistros(dwfFacade, importacaoVO, "M");
									}
								});
							} finally {
								JapeSession.close(hnd);
							}
						}

						// A download follows only for operation "210210" with the baixarXml
						// setting on. Outside a consultation (tipoServico 0) it runs at once
						// through downloadXMLNFe; during a round the key waits for the round's
						// end.
						if (("210210".equals(operacao)) && (baixarNaConciencia())) {

							if (this.tipoServico == 0) {
								downloadXMLNFe(empresa.codigo, chNFeNota);
							} else {
								chavesNFeParaDownload.add(chNFeNota);
							}

						}

						break;
					case 650:
					case 651:
						final Collection<PersistentLocalEntity> importacoes2 = dwfFacade
								.findByDynamicFinder(new FinderWrapper("ImportacaoXMLNotas",
										"this.CHAVEACESSO = ? ", new Object[] { chNFeNota }));
						if (!importacoes2.isEmpty()) {
							try {
								hnd = JapeSession.open();
								hnd.execWithTX(new JapeSession.TXBlock() {
									public void doWithTx() throws Exception {
										PersistentLocalEntity importacao = (PersistentLocalEntity) importacoes2
												.iterator().next();
										DynamicVO importacaoVO = (DynamicVO) importacao.getValueObject();
										importacaoVO.setProperty("SITUACAONFE", "3");
										importacao.setValueObject(importacaoVO);
										MDeUtils.gravarLogRegistros(dwfFacade, importacaoVO, "M");
									}
								});
							} finally {
								JapeSession.close(hnd);
							}
						}
						gravarLogMsgPorEnvioDeServico(empresa, dhResposta, codStatusNota, motivoNota, chNFeNota,
								retorno);
						break;
					default:
						gravarLogMsgPorEnvioDeServico(empresa, dhResposta, codStatusNota, motivoNota, chNFeNota,
								retorno);
					}
				}

				break;
			default:
				gravarLogMsgPorEnvioDeServico(empresa, dhResposta, codStatusResposta, motivoResp,
						chavesNFeParaManifestar, retorno);
			}

			if (!chavesNFeParaManifestar.isEmpty()) {
				chavesNFeParaManifestar.clear();
			}
		}
		return retorno.toString();
	}

	/**
	 * chavesNFe is either a single key or a list, logged once per key. Reasons append to retorno
	 * with newline separators, so "A" then "B" gives "A\nB".
	 */
	@SuppressWarnings("unchecked")
	private void gravarLogMsgPorEnvioDeServico(Empresa empresa, Timestamp dhResposta, BigDecimal codStatus,
			String motivo, Object chavesNFe, StringBuilder retorno) throws Exception {

		if (retorno != null) {
			if (retorno.length() > 0) {
				retorno.append("\n");
			}

			retorno.append(motivo);
		}

		if (chavesNFe instanceof List) {
			for (String chaveNFe : ((List<String>) chavesNFe)) {
				MDeUtils.gravarLogMensagens(dwfFacade, empresa.codigo, codStatus, dhResposta, motivo, chaveNFe);
			}

			return;
		}

		MDeUtils.gravarLogMensagens(dwfFacade, empresa.codigo, codStatus, dhResposta, motivo, (String) chavesNFe);
	}

	/**
	 * Uses the latest TGFMDELOG entry for the key, the highest sequencia, and refuses when
	 * SITUACAONFE is "3" or STATUS is "A". It then queues an event document in
	 * TBDATABASEINPUTENTRY and updates the import row. With no log entry nothing happens, and the
	 * returned buffer is always empty.
	 */
	@SuppressWarnings("deprecation")
	public String registrarManifestacaoIntegracaoNDD(BigDecimal codEmp, String chaveNfe, String acao,
			String justifOperNaoRealizada) throws Exception {
		StringBuffer retorno = new StringBuffer();

		String sqlGetSituacaoNfeLog = "";
		sqlGetSituacaoNfeLog = "SELECT SITUACAONFE, STATUS  FROM TGFMDELOG  WHERE chaveacesso = ? "
				+ " AND sequencia = " + " (SELECT MAX (sequencia) " + " FROM TGFMDELOG " + " WHERE chaveacesso = "
				+ " ?)";

		JdbcWrapper jdbc = null;
		ResultSet rs = null;
		try {
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			StringBuilder msgRet = new StringBuilder();

			if (!EntradaEMonitorHelper.validaEstrutura(jdbc, msgRet))
				throw new Exception(msgRet.toString());

			NativeSql sqlSelSituacaoStatus = new NativeSql(jdbc);
			sqlSelSituacaoStatus.appendSql(sqlGetSituacaoNfeLog);
			sqlSelSituacaoStatus.addParameter(chaveNfe);
			sqlSelSituacaoStatus.addParameter(chaveNfe);

			rs = sqlSelSituacaoStatus.executeQuery();

			if (rs.next()) {
				if (("3".equals(rs.getString("SITUACAONFE"))) || ("A".equals(rs.getString("STATUS")))) {
					throw new Exception(
							"O registros está aguardando um evento ser concluido ou 'Situação NF-e' é igual a 'NF-e cancelada'.");
				}
				// The new entry ID is the table's highest ID plus one: with 41 stored, 42 is used
				// both as the row ID and as the document's idLote.
				int idLote = Integer.valueOf(getIdLote(jdbc)).intValue() + 1;
				String docXml = montaXmlDocData(chaveNfe, codEmp, acao, idLote);

				NativeSql sqlInsSaidaEmonitor = new NativeSql(jdbc);
				sqlInsSaidaEmonitor.appendSql("INSERT INTO TBDATABASEINPUTENTRY ");
				sqlInsSaidaEmonitor.appendSql(" ( ID,STATUS,JOB,DOCUMENTUSER,KIND,DOCUMENTDATA ) ");
				sqlInsSaidaEmonitor.appendSql(" VALUES ( :ID, :STATUS, :JOB, :DOCUMENTUSER, :KIND, :DOCUMENTDATA ) ");
				sqlInsSaidaEmonitor.setNamedParameter("ID", Integer.valueOf(idLote));
				sqlInsSaidaEmonitor.setNamedParameter("STATUS", 
						BigDecimal.ZERO);
				sqlInsSaidaEmonitor.setNamedParameter("JOB", getJobEmp());
				sqlInsSaidaEmonitor.setNamedParameter("DOCUMENTUSER", "0");
				sqlInsSaidaEmonitor.setNamedParameter("KIND", 
						BigDecimal.ONE);
				sqlInsSaidaEmonitor.setNamedParameter("DOCUMENTDATA", docXml.getBytes());
				sqlInsSaidaEmonitor.executeUpdate();

				try {
					hnd = br.com.meldaria.jape.core.JapeSession.open();

					hnd.execWithTX(new JapeSession.TXBlock() {
						public void doWithTx() throws Exception {
							Collection<PersistentLocalEntity> importacoes = dwfFacade.findByDynamicFinder(new FinderWrapper("ImportacaoXMLNotas",
									"this.CHAVEACESSO = ? ", new Object[] { chaveNfe }));
							PersistentLocalEntity importacao = (PersistentLocalEntity) importacoes.iterator().next();
							DynamicVO importacaoVO = (DynamicVO) importacao.getValueObject();
							importacaoVO.setProperty("SITUACAOMDE", MDeUtils.TipoOperacaoMDe.getCodigo("A"));
							importacao.setValueObject(importacaoVO);
							MDeUtils.gravarLogRegistros(dwfFacade, importacaoVO, "A");
						}
					});
				} finally {
					br.com.meldaria.jape.core.JapeSession.close(hnd);
				}
			}

			NativeSql.releaseResources(sqlSelSituacaoStatus);
		} finally {
			if (rs != null) {
				rs.close();
			}

			JdbcWrapper.closeSession(jdbc);
		}
		return retorno.toString();
	}

	/**
	 * Builds the event document as text. Id is "ID" + event type + key + "01", the environment
	 * becomes "1" only when the company's is "1" (otherwise "2"), and dhEvento carries an ISO
	 * offset such as -03:00 from the XXX pattern.
	 */
	private String montaXmlDocData(String chaveNfe, BigDecimal codEmp, String tpEvento, int idLote) throws Exception {
		verificarEmpresa(codEmp);

		Empresa empresa = new Empresa(empresaVO);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");

		StringBuilder documentdata = new StringBuilder();
		String tpAmb = "1".equals(empresa.ambiente) ? "1" : "2";

		documentdata.append("<envEvento xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.00\">");
		documentdata.append("<idLote>").append(getZeroLeft(String.valueOf(idLote), 15)).append("</idLote>");
		documentdata.append("<evento xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.00\">");
		documentdata.append("<infEvento Id=\"").append("ID").append(tpEvento).append(chaveNfe).append("01")
				.append("\">");
		documentdata.append("<cOrgao>").append("91").append("</cOrgao>");
		documentdata.append("<tpAmb>").append(tpAmb).append("</tpAmb>");
		documentdata.append(getEmpCGC(empresa.cgc));
		documentdata.append("<chNFe>").append(chaveNfe).append("</chNFe>");
		documentdata.append("<dhEvento>").append(sdf.format(TimeUtils.getNow())).append("</dhEvento>");
		documentdata.append("<tpEvento>").append(tpEvento).append("</tpEvento>");
		documentdata.append("<nSeqEvento>").append("1").append("</nSeqEvento>");
		documentdata.append("<verEvento>1.00</verEvento>");
		documentdata.append("<detEvento versao=\"1.00\">");
		documentdata.append("<descEvento>").append(MDeUtils.TipoOperacaoMDe.getDescricao(tpEvento)).append(
				"</descEvento>");
		documentdata.append("</detEvento>");
		documentdata.append("</infEvento>");
		documentdata.append("</evento>");
		documentdata.append("</envEvento>");

		return documentdata.toString();
	}

	/**
	 * Lengths above 11 are tagged as CNPJ: a 14-digit document gives CNPJ and an 11-digit one
	 * gives CPF.
	 */
	private String getEmpCGC(String cgc) {
		if (cgc.length() > 11) {
			return "<CNPJ>" + cgc + "</CNPJ>";
		}
		return "<CPF>" + cgc + "</CPF>";
	}

	/**
	 * NVL turns an empty table into 0, so the first entry gets ID 1; null is returned only if the
	 * query yields no row.
	 */
	private String getIdLote(JdbcWrapper jdbc) throws Exception {
		NativeSql sqlParam = new NativeSql(jdbc);
		sqlParam.appendSql("SELECT NVL (MAX (ID), 0) AS ID FROM TBDATABASEINPUTENTRY");
		ResultSet rs = sqlParam.executeQuery();

		if (rs.next()) {
			return String.valueOf(rs.getInt("ID"));
		}

		return null;
	}

	/**
	 * Left-pads with zeros to the given size, so "42" with size 15 becomes "000000000000042".
	 * Longer input is returned unchanged.
	 */
	private String getZeroLeft(String number, int size) {
		while (number.length() < size) {
			number = new StringBuilder("0").append(number).toString();
		}

		return number;
	}

	/**
	 * Reads the job code from the company loaded by verificarEmpresa, so montaXmlDocData must run
	 * first.
	 */
	private Object getJobEmp() throws Exception {
		return empresaVO.asString("EmpresaFinanceiro.JOBMDENDDIGITAL");
	}

	/**
	 * Reads the baixarXml attribute directly from the database on each call instead of from
	 * config, so a change applies without a new instance.
	 */
	private boolean baixarNaConciencia() throws Exception {
		boolean podeBaixar = false;
		JdbcWrapper jdbc = null;
		ResultSet rs = null;

		try {
			jdbc = this.dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			NativeSql sqlParam = new NativeSql(jdbc);
			sqlParam.appendSql("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'CONFIGURACAOMDE' AND CODUSU = 0");
			rs = sqlParam.executeQuery();

			if (rs.next()) {
				Document doc = XMLUtils.buildDocumentFromString(rs.getString(1));
				Element resultConfig = doc.detachRootElement();
				podeBaixar = XMLUtils.getAttributeAsBoolean(resultConfig, "baixarXml");
			}
		} finally {
			if (rs != null) {
				rs.close();
			}

			JdbcWrapper.closeSession(jdbc);
		}

		return podeBaixar;
	}

	private Timestamp getDataHoraTimestamp(Element source, String elementName) {
		return getTimestamp(source, elementName, MDeUtils.yyyymmddThhmmss);
	}

	/**
	 * Returns null when the element is missing or does not match the format; parse errors are
	 * discarded.
	 */
	private Timestamp getTimestamp(Element source, String elementName, SimpleDateFormat sdf) {
		String content = XMLUtils.getContentChildAsString(source, elementName);
		Timestamp dataHora = null;
		if (content != null) {
			try {
				dataHora = new Timestamp(sdf.parse(content).getTime());
			} catch (Exception localException) {
			}
		}
		return dataHora;
	}

	/**
	 * With 3 found and 2 updated, the found text "3 documento(s) incluído(s)." has its period
	 * replaced by " e " and the updated text appended. With nothing new, a fixed "already
	 * processed" message is logged.
	 */
	private void verificaMensagensProcessamento(BigDecimal codStatusResposta, Timestamp dhResposta) throws Exception {
		if (qtdNotasLocalizadas == 0 && qtdNotasAtualizadas == 0) {
			String motivo = "Todos os documentos localizados já foram processados anteriormente.";
			MDeUtils.gravarLogMensagens(dwfFacade, empresa.codigo, codStatusResposta, dhResposta,
					"Todos os documentos localizados já foram processados anteriormente.", null);
		} else {
			String msgParcial = "";
			if (qtdNotasLocalizadas > 0) {
				msgParcial = new StringBuilder(String.valueOf(qtdNotasLocalizadas)).append(" documento(s) incluído(s).").toString();
			}

			if (qtdNotasAtualizadas > 0) {
				msgParcial = new StringBuilder(
											(String.valueOf(
												(msgParcial.replace(".", " e ")
											))
										)).append(String.valueOf(qtdNotasAtualizadas))
										.append(" documento(s) com statu(s) atualizado(s).")
										.toString();
			}

			String motivo = msgParcial;

			MDeUtils.gravarLogMensagens(dwfFacade, empresa.codigo, codStatusResposta, dhResposta, motivo, null);
		}
	}

	/**
	 * Runs when a forced request passes validarConsulta or the schedule allows type 2. A failure
	 * for one company is logged against its code and the loop moves on; the next execution time is
	 * saved afterward.
	 */
	public void processaConsultaNotas(boolean isForcarConsulta) throws Exception {
		if (validarConsulta(isForcarConsulta) || podeExecutar(2)) {

			Collection<DynamicVO> empresas = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Empresa",
					"EmpresaFinanceiro->UTILIZAMDE = 'S' AND EmpresaFinanceiro->NFE <> 0 AND EmpresaFinanceiro->ATIVO = 'S'"));

			for (DynamicVO empVO : empresas) {
				try {
					buscarNotasEmitidas(empVO);
				} catch (Exception e) {
					MDeUtils.gravarLogMensagens(dwfFacade, (BigDecimal) empVO.asBigDecimal("CODEMP"), null, null,
							e.getMessage(), null);
				}
			}
			salvarProximaExecucao(2);
		}
	}

	/**
	 * Only applies to forced runs with configuration present. The stored next-execution time is
	 * moved back by interval − 1 (or by 23 when the attribute is missing) through TimeUtils.add
	 * with field code 11. A request earlier than that result throws with the permitted date and
	 * time.
	 */
	@SuppressWarnings("deprecation")
	private boolean validarConsulta(boolean isForcarConsulta) throws Exception {

		if ((!isForcarConsulta) || (config == null)) {
			return false;
		}

		TipoExecucaoServicoMDe tipoExec = TipoExecucaoServicoMDe.getTipoExecucao(2);

		BigDecimal intervaloExecucao = XMLUtils.getAttributeAsBigDecimal(config, tipoExec.getAtributoIntervalo());
		Timestamp horaDaSolicitacaoServico = TimeUtils.getNow();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		PersistentLocalEntity persistent = null;
		DynamicVO parametroVO = null;
		Timestamp proximaExecucao = null;

		try {
			persistent = dwfEntityFacade.findEntityByPrimaryKey("ParametroSistema", new Object[] {
					tipoExec.getChaveProximaExecucao(), BigDecimal.ZERO });
			parametroVO = (DynamicVO) persistent.getValueObject();
			proximaExecucao = parametroVO.asTimestamp("DATA");
		} catch (FinderException localFinderException) {
		}
		if (proximaExecucao != null) {
			long proximaExecCalc;
			if (intervaloExecucao != null) {
				proximaExecCalc = TimeUtils.add(proximaExecucao.getTime(), BigDecimal.ONE.subtract(intervaloExecucao)
						.intValue(), 11);
			} else
				proximaExecCalc = TimeUtils.add(proximaExecucao.getTime(), -23, 11);
			if (horaDaSolicitacaoServico.getTime() < proximaExecCalc) {
				throw new Exception(
						new StringBuilder("Serviço de consulta não executado. \nPor determinação da SEFAZ o serviço de consulta deve ser executado de uma em uma hora. Próxima execução permitida: ").append(TimeUtils.formataDDMMYYYY(Long.valueOf(proximaExecCalc))).append(" ás ").append(FORMAT_HOUR.format(Long.valueOf(proximaExecCalc))).toString());
			}
		}

		return true;
	}

	/**
	 * Stores the next execution in ParametroSistema under (chave, 0), creating the row if absent.
	 * A nonzero interval gives now plus that many hours; zero gives tomorrow at the configured
	 * hour. Errors inside are printed and swallowed.
	 */
	public void salvarProximaExecucao(int tipo) throws Exception {
		hnd = JapeSession.open();

		hnd.execWithTX(new JapeSession.TXBlock() {
			public void doWithTx() throws Exception {

				try {

					TipoExecucaoServicoMDe tipoExec = TipoExecucaoServicoMDe.getTipoExecucao(tipo);

					int intervaloExec = XMLUtils
							.getAttributeAsBigDecimalOrZero(config, tipoExec.getAtributoIntervalo())
							.intValue();
					Timestamp horarioExec = getHorarioExec(XMLUtils.getAttributeAsString(config,
							tipoExec.getAtributoHora()), 1, intervaloExec);
					EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
					PersistentLocalEntity persistent = null;
					DynamicVO parametroVO = null;

					try {
						persistent = dwfEntityFacade.findEntityByPrimaryKey("ParametroSistema", new Object[] {
								tipoExec.getChaveProximaExecucao(), BigDecimal.ZERO });
						parametroVO = (DynamicVO) persistent.getValueObject();
					} catch (FinderException f) {
						parametroVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ParametroSistema");
					}

					parametroVO.setProperty("DATA", horarioExec);

					if (persistent == null) {
						parametroVO.setProperty("CHAVE", tipoExec.getChaveProximaExecucao());
						parametroVO.setProperty("CODUSU", BigDecimal.ZERO);
						parametroVO.setProperty("DESCRICAO", "Parâmetro do sistema(não alterar)");
						parametroVO.setProperty("TIPO", "D");
						dwfEntityFacade.createEntity("ParametroSistema", parametroVO);
					} else
						persistent.setValueObject(parametroVO);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Candidates for download: rows with company and key but no XML yet, MD-e situation "1" or "4"
	 * and NF-e situation 1, ordered by company.
	 */
	public Collection<DynamicVO> getNotasParaDownload() throws Exception {
		FinderWrapper finder = new FinderWrapper("ImportacaoXMLNotas",
				"this.CODEMP IS NOT NULL AND this.CHAVEACESSO IS NOT NULL AND this.XML IS NULL AND this.SITUACAOMDE IN ('1', '4') AND this.SITUACAONFE = 1");
		finder.setOrderBy("this.CODEMP");

		return dwfFacade.findByDynamicFinderAsVO(finder);
	}

	/**
	 * Screen origin 1 or an earlier success always allows. Otherwise it needs configuration and,
	 * when SAS is present, one of two licenses. Without a stored next time it allows once the
	 * clock reaches the configured hour and minute: "0830" allows at 08:45 but not at 08:15. With
	 * a stored time, now must be after it.
	 */
	@SuppressWarnings("deprecation")
	public boolean podeExecutar(int tipo) throws Exception {
		if (this.telaOrigemMDe == 1) {
			this.podeExecutar = true;
		}
		if (this.podeExecutar) {
			return this.podeExecutar;
		}
		if (this.config == null) {
			return false;
		}
		if (MGEUtils.isSasPresent()) {
			Map licences = SASComm.getLicensedProducts();

			if ((!licences.containsKey("30672")) && (!licences.containsKey("20493"))) {
				this.podeExecutar = false;
				return this.podeExecutar;
			}

		}

		TipoExecucaoServicoMDe tipoExec = TipoExecucaoServicoMDe.getTipoExecucao(tipo);

		Timestamp horarioExec = getHorarioExec(XMLUtils.getAttributeAsString(this.config,
				tipoExec.getAtributoHora()));
		// Fields 11 and 12 are Calendar.HOUR_OF_DAY and Calendar.MINUTE.
		int configHour = getValueFieldTimestamp(horarioExec, 11);
		int configMinute = getValueFieldTimestamp(horarioExec, 12);
		Timestamp agora = new Timestamp(System.currentTimeMillis());
		int hour = getValueFieldTimestamp(agora, 11);
		int minute = getValueFieldTimestamp(agora, 12);
		PersistentLocalEntity persistent = null;
		DynamicVO parametroVO = null;
		Timestamp proximaExecucao = null;
		try {
			persistent = this.dwfFacade.findEntityByPrimaryKey("ParametroSistema", new Object[] {
					tipoExec.getChaveProximaExecucao(), BigDecimal.ZERO });
			parametroVO = (DynamicVO) persistent.getValueObject();
			proximaExecucao = parametroVO.asTimestamp("DATA");
		} catch (FinderException localFinderException) {
		}
		this.podeExecutar = (((proximaExecucao == null) && ((hour > configHour) || ((hour == configHour) && (minute >= configMinute)))) || ((proximaExecucao != null) && (agora.after(proximaExecucao))));

		// Not allowed and tipoJob 0 means an interactive caller, which gets an exception naming
		// the next permitted time instead of a false return.
		if ((!this.podeExecutar) && (this.tipoJob == 0)) {
			Timestamp proximaExecCalc = proximaExecucao == null ? horarioExec : proximaExecucao;

			throw new Exception(
					new StringBuilder("Serviço de consulta não executado. \nPor determinação da SEFAZ o serviço de consulta deve ser executado de uma em uma hora. Próxima execução permitida: ").append(TimeUtils.formataDDMMYYYY(proximaExecCalc)).append(" ás ").append(FORMAT_HOUR.format(proximaExecCalc)).toString());
		}

		return this.podeExecutar;
	}

	private int getValueFieldTimestamp(Timestamp timestamp, int field) throws Exception {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(timestamp.getTime());
		return calendar.get(field);
	}

	/**
	 * The last two characters are minutes and the rest are hours, so "0830" gives 08 and 30; hour
	 * above 23, minute above 59 or more than four characters throws. With zero hours added, the
	 * result is today plus diasAdicionais at HH:MM:00.000; otherwise it is now plus
	 * horasAdicionais hours. Calendar fields 5, 11, 12, 13 and 14 are day of month, hour of day,
	 * minute, second and millisecond.
	 */
	private Timestamp getHorarioExec(String horarioExec, int diasAdicionais, int horasAdicionais) throws Exception {
		horarioExec = StringUtils.stringZero(horarioExec, 4, false);
		int split = horarioExec.length() - 2;

		String configHour = horarioExec.substring(0, split);
		String configMinute = horarioExec.substring(split);

		if ((horarioExec.length() <= 4) && (Integer.valueOf(configHour).intValue() <= 23)
				&& (Integer.valueOf(configMinute).intValue() <= 59)) {
			Calendar cal = new GregorianCalendar();

			cal.setTimeInMillis(System.currentTimeMillis());

			if (horasAdicionais == 0) {
				cal.add(5, diasAdicionais);
				cal.set(11, Integer.valueOf(configHour).intValue());
				cal.set(12, Integer.valueOf(configMinute).intValue());
				cal.set(13, 0);
				cal.set(14, 0);
			} else {
				cal.add(11, horasAdicionais);
			}

			return new Timestamp(cal.getTimeInMillis());
		}
		throw new Exception("'Horário de execução' com formato inválido");
	}

	private Timestamp getHorarioExec(String horarioExec) throws Exception {
		return getHorarioExec(horarioExec, 0, 0);
	}

	/**
	 * Builds one evento: Id is "ID" + operation + key + "01", the sequence is always 1, and
	 * dhEvento uses the company UF's time and zone. Operation "210240" requires a justification
	 * that, after trocaCaracterPorEspaco, has 15 to 255 characters.
	 */
	private Element buildXmlEvento(Empresa empresa, String operacao, String justificativa, String chaveNFe)
			throws Exception {
		Element evento = new Element("evento");
		XMLUtils.setAttibuteValue(evento, "versao", "1.00");

		Element infEvento = new Element("infEvento");
		evento.addContent(infEvento);
		XMLUtils.setAttibuteValue(infEvento, "Id",
				new StringBuilder("ID").append(operacao).append(chaveNFe).append("01").toString());
		XMLUtils.addContentElement(infEvento, "cOrgao", "91");
		XMLUtils.addContentElement(infEvento, "tpAmb", empresa.ambiente);
		XMLUtils.addContentElement(infEvento, "CNPJ", empresa.cgc);
		XMLUtils.addContentElement(infEvento, "chNFe", chaveNFe);

		Date dhEvento = new Date(NfeTimeZone.getInstance().getTimeByUf(empresa.uf));
		String data = new StringBuilder(String.valueOf(MDeUtils.yyyymmddThhmmss.format(dhEvento))).append(NfeTimeZone.getInstance().getTimeZoneByUf(empresa.uf)).toString();
		XMLUtils.addContentElement(infEvento, "dhEvento", data);
		XMLUtils.addContentElement(infEvento, "tpEvento", operacao);
		XMLUtils.addContentElement(infEvento, "nSeqEvento", "1");
		XMLUtils.addContentElement(infEvento, "verEvento", "1.00");

		Element detEvento = new Element("detEvento");
		infEvento.addContent(detEvento);
		XMLUtils.setAttibuteValue(detEvento, "versao", "1.00");
		XMLUtils.addContentElement(detEvento, "descEvento", MDeUtils.TipoOperacaoMDe.getDescricao(operacao));

		if ("210240".equals(operacao)) {
			if (StringUtils.getEmptyAsNull(justificativa) == null) {
				throw new Exception(
						"É obrigatório informar a justificativa de porque a operação não foi realizada.");
			}

			justificativa = ComercialNFEUtils.trocaCaracterPorEspaco(justificativa);

			if ((justificativa.length() < 15) || (justificativa.length() > 255)) {
				throw new Exception(
						"A justificativa deve conter entre 15 e 255 caracteres.");
			}

			XMLUtils.addContentElement(detEvento, "xJust", justificativa);
		}
		return evento;
	}

	/**
	 * The namespace is applied, then the element is detached, serialized as UTF-8 and parsed again
	 * so signing works on a fresh document. The signed document is sent, and the reply's namespace
	 * is removed for XPath use.
	 */
	private Element manifestacaoEnvioERetornoSefaz(Map<String, String> paramEmp, Element envEventoEl) throws Exception {
		XMLUtils.setNamespaceRecursively(envEventoEl, Constants.NAMESPACE);
		Document xml = new Document((Element) envEventoEl.detach());
		String strXml = XMLUtils.documentToString(xml, "UTF-8");

		xml = XMLUtils.buildDocumentFromString(strXml);

		NFeServiceReturn nfeRet = SanNFe.validatorVersion().assinarXmlEventoMDe(xml, paramEmp);

		Document xmlSig = nfeRet.getXmlSigned();
		NFeServiceReturn serviceReturn = SanNFe.validatorVersion().nfeRecepcaoEvento(xmlSig, paramEmp);
		Element xmlRetorno = serviceReturn.getElement();
		XMLUtils.setNamespaceRecursively(xmlRetorno, null);

		return xmlRetorno;
	}

	/**
	 * The batch id is always "1", however many events are added.
	 */
	private Element buildEnvEvento() {
		Element envEventoElem = new Element("envEvento");
		XMLUtils.setAttibuteValue(envEventoElem, "versao", "1.00");

		Element idLoteElem = new Element("idLote");
		idLoteElem.setText("1");
		envEventoElem.addContent(idLoteElem);

		return envEventoElem;
	}

	/**
	 * Loads the company only when a code is given and differs from the cached one. A null code
	 * keeps the current empresaVO, and the empresa field is not touched here.
	 */
	private void verificarEmpresa(BigDecimal codEmp) throws Exception {
		if ((codEmp != null)
				&& ((empresaVO == null) || (empresaVO.asBigDecimal("CODEMP").compareTo(codEmp) != 0)))
			empresaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[] { codEmp });
	}

	/**
	 * Gives a multi-line summary of the last stored reply: company, key, status and message, or
	 * "Operação não realizada!" when none was stored. An empty message appends the success text
	 * directly after the status line, with no newline.
	 */
	public String getMsgRetornoServico() {

		StringBuilder msgFinal = new StringBuilder();
		msgFinal.append("Download NF-e:");

		if (this.msgRetornoServico != null) {
			msgFinal.append(new StringBuilder("\nEmpresa:").append(msgRetornoServico.getCodEmp()).toString());

			if (this.msgRetornoServico.getChaveNFe() != null) {
				msgFinal.append(new StringBuilder("\nChave:").append(msgRetornoServico.getChaveNFe()).toString());
			}

			if (this.msgRetornoServico.getCodStatus() != null) {
				msgFinal.append(new StringBuilder("\nCódigo status:").append(msgRetornoServico.getCodStatus()).toString());
			}

			if (StringUtils.isNotEmpty(this.msgRetornoServico.getMensagem())) {
				msgFinal.append(new StringBuilder("\nMensagem:").append(msgRetornoServico.getMensagem()).toString());
			} else {
				msgFinal.append("Realizado com sucesso!");
			}
		} else {
			msgFinal.append("\nOperação não realizada!");
		}

		msgFinal.append("\nPara mais informações acesse a tela Configuração MD-e.");

		return msgFinal.toString();
	}

	/**
	 * Holds the last access-key reply for screen origin 1; tipoServico is stored but has no
	 * getter.
	 */
	private class MsgRetornoServico {
		private BigDecimal codEmp;
		private String chaveNFe;
		private BigDecimal codStatus;
		private StringBuilder mensagem;
		private int tipoServico;

		/**
		 * Concatenates messages without a separator; the first call creates the builder.
		 */
		public void append(String newMsg) {
			if (this.mensagem == null)
				this.mensagem = new StringBuilder(newMsg);
			else
				this.mensagem.append(newMsg);
		}

		public BigDecimal getCodEmp() {
			return this.codEmp;
		}

		public BigDecimal getCodStatus() {
			return this.codStatus;
		}

		public String getChaveNFe() {
			return this.chaveNFe;
		}

		/**
		 * Returns an empty string rather than null when nothing was appended, which
		 * getMsgRetornoServico tests with isNotEmpty.
		 */
		public String getMensagem() {
			return this.mensagem == null ? "" : this.mensagem.toString();
		}
	}
}
