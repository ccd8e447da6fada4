/*
 * Abstract base for the helpers that handle electronic fiscal documents (NF-e, CT-e and related
 * models). It groups selected notes by company, document model and batch, queries their processing
 * status, applies the returns, runs compensation, requests printing and queues e-mails; subclasses
 * supply the XML, namespace, status updates and batch loading through abstract hooks.
 * buscaProcessamentoLote drives these steps in a fixed order and keeps its results in instance
 * state (empresas, errosValidacaoBasica, notasComErroValidacaoBasica, relatorioServicos,
 * houveFalhaConexao), which the shown code fills but never clears. Static methods also confirm
 * notes in one transaction per note and check cancellation deadlines, adding a client event when a
 * cancellation protocol is needed.
 */
package br.com.meldaria.modelcore.comercial.nfe;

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
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.call.service.CallServiceExecutor;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.CompensacaoDevolucaoHelper;
import br.com.meldaria.modelcore.comercial.ConfirmacaoNotaHelper;
import br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper;
import br.com.meldaria.modelcore.comercial.ImpressaoSolicitada;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.ServicosNFeHelper;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.centrais.NotaRemessaHelper;
import br.com.meldaria.modelcore.comercial.confirmacao.lote.ResumoConfirmacaoLote;
import br.com.meldaria.modelcore.comercial.nfe.util.BlocoExecucao;
import br.com.meldaria.modelcore.custommodule.CustomCallBackUtils;
import br.com.meldaria.modelcore.gateway.sincronizador.bmv.ComplianceRegistrosHelper;
import br.com.meldaria.modelcore.process.telemetry.Trace;
import br.com.meldaria.modelcore.util.AsyncAction;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.LockTableUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.exception.InvalidXMLException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ExceptionIterator;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Subclasses fill empresas through carregaEmpresasAgrupandoNotas. Each Empresa holds
 * ModeloDocumento entries, each with LoteNFe batches of DocumentoEletronico notes, and
 * enviarEmails and processarCompensacoes walk that four-level tree in the same nested order.
 */
public abstract class DocumentoEletronicoHelper {

	public static final String XML_REJEITADO_NAO_ALTERADO_DESEJA_CONTINUAR = "br.com.meldaria.mgecom.gera.lote.xmlRejeitado";
	public static final String GERA_XML_REJEITADO = "br.com.meldaria.com.confirmaGeracaoXmlRejeitado";
	public static final String HABILITA_CLIENT_EVENT = "br.com.meldaria.com.habilita.client.event";
	public static final String JAPESESSION_INTERROMPE_PROCESSAMENTO_ENVIO_LOTE = "nfe.para.processamento.apos.envio.lote";
	public static final int REJEICAO_AUSENCIA_TROCO = 866;
	public final static String MSG_REJEICAO_AUSENCIA_TROCO = "Rejeicao: Ausencia de troco quando o valor dos pagamentos informados for maior que o total da nota";
	public static final String MSG_REJEICAO_SEM_MOTIVO = "No foi retornado pela SEFAZ o motivo da rejeio do documento, contudo o cdigo da rejeio retornado foi:";
	protected static final String XML_NFE_ENCODING = "UTF-8";
	/**
	 * Format string that takes an integer status followed by a reason text, in that order.
	 */
	protected static final String MSG_EVENTO_RETORNO_DEFAULT = "Status de retorno: %d, motivo: %s.";
	/**
	 * Client event id used by both cancellation-deadline validators; notes that need a protocol
	 * are appended as <nota> children under one shared <cancelamento> element.
	 */
	public static final String CLIENT_ID_NFE_ACIMA_TOLERANCIA = "br.com.meldaria.mgecom.cancelamento.nfeAcimaTolerancia";

	protected static final String PERGUNTAR_USUARIO = "D";
	/**
	 * First pattern tried by parseDataRecebimento, for year-first timestamps with a literal T; the
	 * day-first pattern below is the fallback. Both are static and shared by every instance.
	 */
	protected static final SimpleDateFormat formatDhRecebimento = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	protected static final SimpleDateFormat formatDhRecebimentoPtBr = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
	protected static final DateFormat anoFormat = new SimpleDateFormat("yy");
	// Status do documento eletronico
	protected static final int PENDENTE = 0;
	protected static final int DENEGADA = 1;
	protected static final String SERVICO_SEFAZ = "1";
	protected static final String OFFLINE_NFCE = "9";
	protected static final String AMBIENTE_NACIONAL = "998";
	protected static final String EPEC_NFCE_SP = "997";

	/**
	 * LinkedHashSet keeps load order, so the batch walks run in that order and
	 * montaRetornoConsulta takes the first company that was loaded.
	 */
	protected Set<Empresa> empresas;
	/**
	 * Validation errors keyed by note numeroUnico; registrarOcorrencias copies them into the
	 * report's avisos and adicionaAcompanhamentosNotas uses them as the follow-up text.
	 */
	protected Map<BigDecimal, String> errosValidacaoBasica;
	/**
	 * Notes removed from their batch because of invalid XML (see tratarXmlInvalido);
	 * registrarOcorrencias sets their status to "V".
	 */
	protected Set<DocumentoEletronico> notasComErroValidacaoBasica;
	protected boolean aplicarValidacaoBasica;

	protected EntityFacade dwfFacade;
	protected ServicosNFeHelper2.RelatorioServicosNfe relatorioServicos;
	protected XMLOutputter xmlOut;
	protected SAXBuilder xmlIn;
	protected Map<BigDecimal, String> contingenciasSelecionadasPeloUsuario;
	/**
	 * When true at the end of buscaProcessamentoLote, resetStatusNotas runs in the final
	 * transaction.
	 */
	protected boolean houveFalhaConexao;
	protected Map<String, Element> protocolosPorChave;
	protected Map<String, DocumentoEletronico> notasJaAutorizadas;
	protected CentralCabecalhoNota.CancelamentoNotaCtx cancelamentoContext;
	/**
	 * Incremented once per montaRetornoConsulta call and used as the key for that call's report
	 * entry, so entries are numbered 1, 2, 3 in call order.
	 */
	protected int contadorServicos;
	protected NFeServiceReturn respostaServico;
	protected String versionId;
	protected int topPendenteDeRetorno;
	/**
	 * Hyphen-separated status letters; starts as "D-A-E-P" and is overwritten with "D-A-P" by
	 * buscaProcessamentoLote.
	 */
	protected String filtroStatus;
	/**
	 * Session reused by processarCompensacoes when already set; if null, that method opens one,
	 * stores it here and closes it at the end.
	 */
	protected JapeSession.SessionHandle japeSession;
	protected Collection<BigDecimal> notasRemessa;
	/**
	 * Set by montaRetornoConsulta from the cStat of the last parsed return; null until the first
	 * consultation.
	 */
	protected Integer cStatUltimaConsulta = null;
	protected boolean incluirStatusEnviada;
	protected boolean paramRemoverLogoMeldariaEmail = false;
	protected Collection<ImpressaoSolicitada> impressaoSolicitada;
	protected static final String NAO_USAR_CONTINGENCIA = "N";
	protected static final String ASYNC_TASK_DOCELETRONICO = "DocumentoEletronicoHelper.asyncTasksNFe";
	/**
	 * Reloaded from a parameter at the start of every enviarEmailNota call; it gates the console
	 * output of mensageDebug.
	 */
	private boolean paramGerarEmailModoDebug = false;
	private static final String XML_CHAVE_TAG_NAME = "chNFe";

	/**
	 * The raw XMLOutputter format adds no indentation, so getXmlSizeInBytes and
	 * salvarXmlCancelamento work on compact XML.
	 */
	protected DocumentoEletronicoHelper() {
		empresas = new LinkedHashSet<Empresa>();
		errosValidacaoBasica = new HashMap<BigDecimal, String>();
		notasComErroValidacaoBasica = new HashSet<DocumentoEletronico>();
		relatorioServicos = new ServicosNFeHelper2.RelatorioServicosNfe();
		contingenciasSelecionadasPeloUsuario = new HashMap<BigDecimal, String>();
		protocolosPorChave = new HashMap<String, Element>();
		filtroStatus = "D-A-E-P";
		xmlOut = new XMLOutputter(Format.getRawFormat());
		xmlIn = new SAXBuilder();
	}

	/**
	 * Subclasses can override this to read the access key from a different tag;
	 * montaRetornoConsulta uses it in the infProt branch, while its fallback branch reads the
	 * constant directly.
	 */
	protected String getChaveTagName() {
		return XML_CHAVE_TAG_NAME;
	}

	public ServicosNFeHelper2.RelatorioServicosNfe getRelatorioServicos() {
		return relatorioServicos;
	}

	/**
	 * Same as the three-argument form with solicitarImpressao set to true.
	 */
	public void buscaProcessamentoLote(Collection<BigDecimal> lisNotasSelecionadas, boolean incluirStatusEnviada) throws Exception {
		buscaProcessamentoLote(lisNotasSelecionadas, incluirStatusEnviada, true);
	}

	/**
	 * Steps run in order: license check, grouping of notes, batch loading, XML loading, status
	 * query, return processing, compensation, optional printing, then e-mails in their own
	 * transaction. Occurrence recording and the status reset run in a finally, and remittance
	 * notes and financial grouping run only after all of that succeeded.
	 */
	public void buscaProcessamentoLote(Collection<BigDecimal> lisNotasSelecionadas, boolean incluirStatusEnviada, boolean solicitarImpressao) throws Exception {
		JapeSession.SessionHandle hnd = null;
		// Runs before the trace span and the session are opened, so a licence failure leaves
		// nothing to close.
		validarLicencaDeUso();
		Trace.Span buscaProcessamentoLoteTracer = Trace.start("MGE-Modelcore", null,
				"br.com.meldaria.modelcore.comercial.nfe.DocumentoEletronicoHelper.buscaProcessamentoLote");
		buscaProcessamentoLoteTracer.setContext("BuscarAutorizacao");
		buscaProcessamentoLoteTracer.markAsParent();
		try {
			
			hnd = JapeSession.open();
			try {
				// Example: with incluirStatusEnviada true, notes are loaded with NF-e status
				// filter "I-E-R-P"; with false, "R" is left out and the filter is "I-E-P".
				filtroStatus = "D-A-P";
				String filtroStatusNFE = incluirStatusEnviada ? "I-E-R-P" : "I-E-P";
				this.incluirStatusEnviada = incluirStatusEnviada;
				carregaEmpresasAgrupandoNotas(lisNotasSelecionadas, filtroStatusNFE);
				final int loteCarregados = carregaLotes();

				// Zero loaded batches raises CORE_E01226; the inner finally still runs
				// registrarOcorrencias, so validation errors gathered while loading are recorded
				// even in that case.
				if (loteCarregados < 1) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E01226",
						new Exception("Não foram selecionadas notas que estão aguardando autorização."));
				}
				// The XML must be in memory before the batches are queried, and the returns must
				// be applied before compensation, which in processarCompensacoes acts only on
				// documents whose status is "A".
				carregarXmlNotas();
				buscarProcessamentoLotes();
				processaRetornoLotes();
				processarCompensacao();
				if (solicitarImpressao) {
					solicitaImpressoes();
				}
				
				// Only collects the authorized notes and queues an async task; the messages
				// themselves are created later by that task.
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						enviarEmails();
					}
				});
			} finally {
				// Runs in its own transaction even when a step above threw, so notes that failed
				// basic validation are still recorded and, after a connection failure, statuses
				// are reset.
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						registrarOcorrencias();
						if (houveFalhaConexao) {
							resetStatusNotas();
						}
					}
				});
			}
			// Outside the inner try, so these run only when every earlier step succeeded and the
			// inner transactions have completed.
			processarNotasRemessa();
			processarAgrupamentoFinanceiro(solicitarImpressao);
			
		} finally {
			JapeSession.close(hnd);
			buscaProcessamentoLoteTracer.end();
		}
	}

	/**
	 * Does nothing when notasRemessa is null or empty; the counter passed to the span counts notes
	 * attempted, including one whose gerarLote threw.
	 */
	protected void processarNotasRemessa() throws Exception {
		Trace.Span processarNotasRemessaTracer = Trace.start("MGE-Modelcore", null,
				"br.com.meldaria.modelcore.comercial.nfe.DocumentoEletronicoHelper.processarNotasRemessa");
		int notasContador = 0;
		try {
			if (notasRemessa != null && !notasRemessa.isEmpty()) {
				NotaRemessaHelper helper = new NotaRemessaHelper();
				for (BigDecimal nuNota : notasRemessa) {
					notasContador++;
					helper.gerarLote(nuNota, false);
				}
			}
		} finally {
			processarNotasRemessaTracer.end(notasContador);
		}
	}

	/**
	 * Hook with an empty body; buscaProcessamentoLote passes its solicitarImpressao flag as
	 * gerarBoletos.
	 */
	protected void processarAgrupamentoFinanceiro(boolean gerarBoletos) throws Exception {
	}

	/**
	 * Called inside a transaction: merges validation errors into the report, adds one follow-up
	 * entry per rejected note with its error text, then sets those notes to status "V".
	 */
	protected void registrarOcorrencias() throws Exception {
		Trace.Span registrarOcorrenciasTracer = Trace.start("MGE-Modelcore", null,
				"br.com.meldaria.modelcore.comercial.nfe.DocumentoEletronicoHelper.registrarOcorrencias");
		try {
			relatorioServicos.avisos.putAll(errosValidacaoBasica);

			adicionaAcompanhamentosNotas(notasComErroValidacaoBasica);
			updateStatusNotas(notasComErroValidacaoBasica, "V");
		} finally {
			registrarOcorrenciasTracer.end();
		}
	}
	
	
	/**
	 * Opens a session only to supply the handle confirmarCompensarNotas needs, and closes it in
	 * finally even when confirmation throws.
	 */
	protected static BarramentoRegra.DadosBarramento confirmarNotas(final Collection<BigDecimal> notasSelecionadas, final Collection<BigDecimal> notasConfirmadas) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			
			hnd = JapeSession.open();
			return confirmarCompensarNotas(hnd, notasSelecionadas, notasConfirmadas);
			
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * When the current session already has a transaction the block joins it, so its changes commit
	 * or roll back with the caller's work; otherwise a new session and transaction are opened just
	 * for the block and the session is closed afterwards.
	 */
	protected void executeOnTransaction(final BlocoExecucao r) throws Exception {

		if (JapeSession.getCurrentSession().hasTransaction()) {
			r.executa();
		} else {

			JapeSession.SessionHandle hnd = null;

			try {
				
				hnd = JapeSession.open();
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						r.executa();
					}
				});
			} finally {
				JapeSession.close(hnd);
			}
		}

	}
	
	/**
	 * Confirms each selected note in its own redoable transaction, collecting the rule-bus output
	 * into one DadosBarramento, then validates compensation over notasConfirmadas.
	 * notasConfirmadas is filled as an output and must accept add. Notes already released ("L")
	 * are counted as confirmed without a transaction.
	 */
	public static BarramentoRegra.DadosBarramento confirmarCompensarNotas(final JapeSession.SessionHandle hnd, final Collection<BigDecimal> notasSelecionadas, final Collection<BigDecimal> notasConfirmadas) throws Exception {
		

		// An empty selection raises CORE_E01227 before the compliance check or any database work.
		if (notasSelecionadas.isEmpty()) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01227",
					new Exception("Nenhuma nota foi selecionada."));
		}

		
		// Compliance block check over the whole selection, before any note is confirmed.
		ComplianceRegistrosHelper.isMovBloq("CAB", notasSelecionadas);

		final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		final BarramentoRegra.DadosBarramento dadosBarramento = new BarramentoRegra.DadosBarramento();
		// One rule bus serves every note; it is reset after each note and before a redo, so output
		// from one note never reaches the next.
		final BarramentoRegra bRegras = BarramentoRegra.build(CACHelper.class, "regrasConfirmacaoCAC.xml", AuthenticationInfo.getCurrent());
		
		
		// Whether a batch summary is in the session decides how failures behave: without one,
		// exceptions propagate unchanged; with one, each failure is written to the summary and
		// turned into a canceled-transaction error.
		final ResumoConfirmacaoLote resumoConfLote = (ResumoConfirmacaoLote) JapeSession.getProperty("br.com.meldaria.modelcore.comercial.confirmacao.lote.RESUMO_CONFIRMACAO_LOTE");

		final String msgErroPadrao = "Não foi possível confirmar o documento tente a confirmação pela central de notas."; 
		
		// Set once for the whole loop from the parameter, not per note.
		JapeSession.putProperty("force.disable.procedure.tgfnum.numnota", 
				MGECoreParameter.getParameterAsBoolean("confirmacao.em.lote.disable.procedure.tgfnum.numnota"));
		
		for (final BigDecimal numeroNota : notasSelecionadas) {

			// Cleared to "false" for every note so a permission granted to the previous note does
			// not carry over.
			JapeSession.putProperty("central.notas.pode.compensar", "false");

			// The header is read outside the transaction; a note already in status "L" goes
			// straight into notasConfirmadas and is not confirmed again.
			DynamicVO cabecalhoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroNota);

			if ("L".equals(cabecalhoVO.asString("STATUSNOTA"))) {
				notasConfirmadas.add(numeroNota);
				continue;
			}

			hnd.execWithTX(new JapeSession.TXBlockRedoable(){

				@Override
				public void doWithTx() throws Exception {

					try {
						// If the framework repeats the transaction, this runs first: it resets the
						// rule bus and drops anything the summary already holds for this note, so
						// a retry does not double-count.
						hnd.setTxBeforeRedoAction(new Runnable() {
							@Override
							public void run() {
								bRegras.reset();
								if (resumoConfLote != null) {
									resumoConfLote.limpar(cabecalhoVO.asBigDecimal("NUNOTA"));	
								}
							}
						});

						// Locks the note before any check or update so concurrent confirmations of
						// the same note wait for this one.
						LockTableUtils.lockNotaBD(numeroNota);
						// Access check only when the session flag is true; the user needs "I" on
						// the movement type, and a null authorization lets the note through.
						if ((Boolean)JapeSession.getProperty("br.com.meldaria.mgecom.validar.controle.acesso.confirmacao", Boolean.FALSE)) {

							ComercialUtils.TipoMovimentoAccess tipMovAcess = ComercialUtils.getTipoMovimentoWithAccess(cabecalhoVO.asString("TIPMOV"), AuthenticationInfo.getCurrent().getUserID());
							MGEAuthorizationManager.MGEResourceAuthorization autho = tipMovAcess.getAuthorization();

							if (autho != null && !autho.hasAuthorization("I")) {
								throw SKError.registry(TSLevel.ERROR, "CORE_E01229",
									new IllegalStateException("O usuário logado não possui permissão para confirmar um documento \"" + tipMovAcess.getTipoMovimento().getDescricao() + "\"."));
							}
						}
						// Only for notes that are not NF-e, NFS-e or NFCom: if the request body
						// lists this note under notas/notasCompensar, compensation is allowed for
						// it. The loop stops at the first match.
						if (!ComercialUtils.ehNFE(cabecalhoVO) && !ComercialUtils.ehNFSE(cabecalhoVO) && !ComercialUtils.ehNFCom(cabecalhoVO)) {
							Element notasCompensar = null;
							notasCompensar = (Element) ServiceContext.getCurrent().getRequestBody().getChild("notas").getChild("notasCompensar");

							if (notasCompensar != null) {
								Iterator<?> ite = notasCompensar.getChildren("nota").iterator();
								while (ite.hasNext()) {
									Element notaElement = (Element) ite.next();
									if (cabecalhoVO.asBigDecimal("NUNOTA").equals(XMLUtils.getAttributeAsBigDecimalOrZero(notaElement, "nuNota"))) {
										JapeSession.putProperty("central.notas.pode.compensar", "true");
										break;
									}
								}
							}
						}

						BigDecimal nuNota = cabecalhoVO.asBigDecimal("NUNOTA");

						Throwable error = null;

						boolean statusNotaLib = false;
						try {
							// The before/after callbacks bracket the confirmation; the after
							// callback runs in finally with the exception, or null when
							// confirmation succeeded.
							CustomCallBackUtils.fire("central.confirmacao_portal.before", new Object[] { "nunota", nuNota, "bregras", bRegras });
							ConfirmacaoNotaHelper.confirmarNota(cabecalhoVO.asBigDecimal("NUNOTA"), bRegras);

							// Success is judged by reading STATUSNOTA back from TGFCAB after
							// confirmation; only a note that reached "L" is added to
							// notasConfirmadas and, for non-electronic models, gets remittance
							// notes generated.
							statusNotaLib = "L".equals(NativeSql.getString("STATUSNOTA", "TGFCAB", "NUNOTA = " + nuNota));

							if (!ComercialUtils.ehNFE(cabecalhoVO) && !ComercialUtils.ehNFSE(cabecalhoVO) && statusNotaLib && !ComercialUtils.ehNFCom(cabecalhoVO)) {
								NotaRemessaHelper remessaHelper = new NotaRemessaHelper();
								remessaHelper.gerarNotasRemessa(Arrays.asList(nuNota));
							}

						} catch (Exception e) {
							error = e;
							throw e;
						} finally {
							CustomCallBackUtils.fire("central.confirmacao_portal.after", new Object[] { "nunota", nuNota, "bregras", bRegras, "error", error });
						}

						if (statusNotaLib) {
							notasConfirmadas.add(numeroNota);
						}

						// Each note's rule-bus output (print requests, releases, messages,
						// involved keys) is appended to the shared result before the bus is reset.
						Collection<LiberacaoSolicitada> liberacoesSolicitada = bRegras.getDadosBarramento().getLiberacoesSolicitadas();

						dadosBarramento.addImpressaoSolicitada(bRegras.getDadosBarramento().getImpressoesSolicitadas());
						dadosBarramento.addLiberacaoSolicitada(liberacoesSolicitada);
						dadosBarramento.addMensagem(bRegras.getDadosBarramento().getMensagens());
						dadosBarramento.getPksEnvolvidas().addAll(bRegras.getDadosBarramento().getPksEnvolvidas());

						// With a summary, a note with requested releases is recorded once per
						// release; a note without any is recorded as confirmed.
						if (resumoConfLote != null) {
							if (!liberacoesSolicitada.isEmpty()) {
								for (LiberacaoSolicitada liberacao : liberacoesSolicitada) {
									resumoConfLote.addLiberacoes(cabecalhoVO.asBigDecimal("NUNOTA"), liberacao);
								}
							} else {
								resumoConfLote.addDocConfirmado(cabecalhoVO.asBigDecimal("NUNOTA"));
							}
						}

						bRegras.reset();

					} catch (ServiceCanceledException e) {
						// Centraliza a exceção para fazer o rollback da transação na thread de confirmação do lote.
						if (resumoConfLote == null) {
							throw e;
						}

						ServiceContext ctx = ServiceContext.getCurrent();
						if (ctx != null) {
							ctx.removeAllClientEvent();
						}

						// A null or empty exception message falls back to msgErroPadrao.
						String msg = StringUtils.getEmptyAsNull(e.getMessage()) != null ? e.getMessage() : msgErroPadrao;
						resumoConfLote.addDocNaoConfirmado(cabecalhoVO.asBigDecimal("NUNOTA"),
								new ResumoConfirmacaoLote.Mensagem(ResumoConfirmacaoLote.TipoMensagem.ERRO, msg));
						throw SKError.registry(TSLevel.ERROR, "CORE_E01228",
							new JapeSession.CanceledTransactionException());
					} catch (Exception e) {
						// Centraliza a exceção para fazer o rollback da transação na thread de confirmação do lote.
						if (resumoConfLote == null) {
							throw e;
						}
						String msg = StringUtils.getEmptyAsNull(e.getMessage()) != null ? e.getMessage() : msgErroPadrao;
						resumoConfLote.addDocNaoConfirmado(cabecalhoVO.asBigDecimal("NUNOTA"),
								new ResumoConfirmacaoLote.Mensagem(ResumoConfirmacaoLote.TipoMensagem.ERRO, msg));
						throw SKError.registry(TSLevel.ERROR, "CORE_E01228",
							new JapeSession.CanceledTransactionException());
					}
				}});

		}

		// Compensation validation runs when there is no batch summary, or when there is one and
		// the session property enables automatic compensation. It covers notasConfirmadas,
		// including notes that were already "L" on entry.
		if (resumoConfLote == null ||
				(resumoConfLote != null && JapeSession.getPropertyAsBoolean("liberacao.limites.compensar.automatico", false))) {

			hnd.execWithTX(new JapeSession.TXBlockRedoable() {

				@Override
				public void doWithTx() throws Exception {
					// Removes the per-note permission flag set inside the loop before compensation
					// is validated for the whole set.
					JapeSession.putProperty("central.notas.pode.compensar", null);
					CompensacaoDevolucaoHelper compensacaoHelper = new CompensacaoDevolucaoHelper();

					compensacaoHelper.validarCompensacao(notasConfirmadas);
				}});
		}

		return dadosBarramento;
	}

	/**
	 * Builds company code → contingency from notas/empresa elements in the request body; a missing
	 * notas element gives an empty map, and a repeated company code keeps the last value.
	 */
	protected static Map<BigDecimal, String> buildContingenciasPorEmpresa(ServiceContext ctx) throws Exception {
		Map<BigDecimal, String> contingenciasPorEmpresa = new HashMap<BigDecimal, String>();
		Element notasElement = ctx.getRequestBody().getChild("notas");

		if (notasElement != null) {
			List<Element> empresas = notasElement.getChildren("empresa");
			if (empresas != null) {
				for (Element empresaXml : empresas) {
					BigDecimal codigo = XMLUtils.getContentChildAsBigDecimal(empresaXml, "codigo");
					String contingencia = XMLUtils.getContentChildAsString(empresaXml, "contingencia");
					contingenciasPorEmpresa.put(codigo, contingencia);
				}
			}
		}
		return contingenciasPorEmpresa;
	}

	/**
	 * The map is keyed by CODEMP, so several notes of the same company give one entry. The
	 * statement, result set and JDBC session are released in finally even when the query fails.
	 */
	protected static Map<BigDecimal, String> buildContingenciasPorNota(Collection<BigDecimal> numerosNotas) throws Exception {
		Map<BigDecimal, String> contingenciasPorNotas = new HashMap<BigDecimal, String>();

		JdbcWrapper jdbc = null;
		NativeSql sql = null;

		ResultSet rset = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT ");
			sql.appendSql("EMP.CODEMP AS CODEMP, ");
			sql.appendSql("EMP.CONTINGENCIANFE AS CONTINGENCIANFE ");
			sql.appendSql("FROM TGFCAB CAB ");
			sql.appendSql("INNER JOIN TGFEMP EMP ON EMP.CODEMP = CAB.CODEMP ");
			sql.appendSql("WHERE ");
			sql.appendSql(SQLUtils.buildINClauseByValues("CAB.NUNOTA", numerosNotas));

			rset = sql.executeQuery();

			while (rset.next()) {
				contingenciasPorNotas.put(rset.getBigDecimal("CODEMP"), rset.getString("CONTINGENCIANFE"));
			}
		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}

		return contingenciasPorNotas;
	}

	/**
	 * Only errors with InvalidXMLException in their cause chain are handled: the note is removed
	 * through the caller's iterator, so the caller must be iterating that batch's notes. Any other
	 * exception is rethrown.
	 */
	protected void tratarXmlInvalido(Iterator<DocumentoEletronico> ite, final DocumentoEletronico nfe, Exception e) throws Exception {
		if (ExceptionIterator.isCausedBy(e, InvalidXMLException.class)) {
			// Remove a nota do lote.
			ite.remove();

			String erros = formatErrorMessage(e.getMessage());
			notasComErroValidacaoBasica.add(nfe);
			errosValidacaoBasica.put(nfe.numeroUnico, erros);
		} else {
			throw e;
		}
	}

	/**
	 * Replaces _CRLF_ markers with the platform line separator, then cuts to 4000 characters and
	 * trims. Example: a 4500-character result keeps its first 4000 characters, and trailing
	 * whitespace at the cut makes it shorter still.
	 */
	protected String formatErrorMessage(String errorMessage) {
		String erros = errorMessage.replaceAll("_CRLF_", System.getProperty("line.separator"));
		if (erros.length() > 4000) {
			erros = erros.substring(0, 4000).trim();
		}
		return erros;
	}

	public void setCancelamentoContext(CentralCabecalhoNota.CancelamentoNotaCtx cancelCtx) {
		this.cancelamentoContext = cancelCtx;
	}

	/**
	 * Applies the subclass's updateStatusNota to each note with the same status.
	 */
	private void updateStatusNotas(Collection<DocumentoEletronico> notas, String status) throws Exception, PersistenceException {
		for (DocumentoEletronico nfe : notas) {
			updateStatusNota(nfe, status);
		}
	}

	/**
	 * Moves a denied note to the denial TOP and neutralizes it: a CT-e reads CODTOPDENEGCTE, other
	 * notes read CODTIPOPERDENEG and fall back to the top.nfe.denegada parameter. The chosen TOP
	 * must exist and must not move stock. Asset rows are removed, items stop affecting stock and
	 * the note's financial entries are deleted.
	 */
	public static void trocaTopDenegada(DynamicVO notaVO, EntityFacade dwfFacade, PersistentLocalEntity notaEntity) throws Exception {
		boolean ehCTe = ComercialUtils.ehCTE(notaVO);
		int codigoTop = ehCTe ? notaVO.asInt("TipoOperacao.CODTOPDENEGCTE") : notaVO.asInt("TipoOperacao.CODTIPOPERDENEG");

		Collection<DynamicVO> notasSelecaoVOs = new ArrayList<DynamicVO>();
		notasSelecaoVOs.add(notaVO);

		// The list holds only this note, so the external call receives one parameter at index 0.
		if (!ehCTe && CallServiceExecutor.isCallServices()) {

			int i = 0;
			CallServiceExecutor executor = new CallServiceExecutor();
			for (final DynamicVO cabVO : notasSelecaoVOs) {
				executor.addParam("I", i++, "NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			}

			executor.call("PRE_DENEGACAO");
		}

		// The parameter fallback applies only to non-CT-e notes; a CT-e without its own denial TOP
		// fails with CORE_E01231.
		if (!ehCTe && codigoTop <= 0) {
			int paramTOPNFEDENEG = ((BigDecimal) MGECoreParameter.getParameter("top.nfe.denegada")).intValue();
			codigoTop = paramTOPNFEDENEG;
		}

		if (codigoTop <= 0) {
			if (ehCTe) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E01231",
					new Exception("A Top para CT-e denegada deve ser informada no campo \"Tipo Operação CT-e Denegado\" da Top do CT-e."));
			} else {
				throw SKError.registry(TSLevel.ERROR, "CORE_E01230",
					new IllegalStateException("Nota Denegada. Parâmetro TOPNFEDENEG deve ter uma TOP informada."));
			}

		}

		FinderWrapper finder = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[] { BigDecimal.valueOf(codigoTop) });
		Collection<DynamicVO> tops = (Collection<DynamicVO>) dwfFacade.findByDynamicFinderAsVO(finder);

		// An empty result, for example when the user cannot see that TOP, raises CORE_E01232
		// naming the code and whether it was for CT-e or note.
		if (tops.isEmpty()) {
			StringBuffer msgErro = new StringBuffer();
			msgErro.append("A TOP ").append(codigoTop);
			msgErro.append(" configurada para ").append(ehCTe ? "CT-e" : "nota");
			msgErro.append(" denegada não existe ou não pode ser utilizada pelo usuário logado.");
			throw SKError.registry(TSLevel.ERROR, "CORE_E01232",
				new Exception(msgErro.toString()));
		}

		DynamicVO topVO = tops.iterator().next();
		validaTopDenegadaPendenteRetorno(topVO, DENEGADA);

		// Asset rows for the note are removed before the TOP changes.
		dwfFacade.removeByCriteria(new FinderWrapper("BemNotafiscal", "this.NUNOTA = ?", new Object[] { notaVO.asBigDecimal("NUNOTA") }));

		notaVO.setProperty("CODTIPOPER", topVO.asBigDecimal("CODTIPOPER"));
		notaVO.setProperty("DHTIPOPER", topVO.asTimestamp("DHALTER"));

		// With a null entity only the VO changes, and persisting it is left to the caller.
		if (notaEntity != null) {
			notaEntity.setValueObject((EntityVO) notaVO);
		}

		FinderWrapper itensFinder = new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { notaVO.asBigDecimal("NUNOTA") });
		Collection<PersistentLocalEntity> itensNota = dwfFacade.findByDynamicFinder(itensFinder);

		// Matches order-link rows for this item whose source is another note, whose attended
		// quantity is positive, and whose source item belongs to a released note with a positive
		// delivered quantity.
		StringBuffer where = new StringBuffer();
		where.append("this.NUNOTA = ? AND this.SEQUENCIA = ? AND ");
		where.append("this.NUNOTA <> this.NUNOTAORIG AND this.QTDATENDIDA > 0 AND ");
		where.append("EXISTS( ");
		where.append("SELECT 1 FROM TGFITE ITE, TGFCAB CAB ");
		where.append("WHERE CAB.NUNOTA = ITE.NUNOTA AND ");
		where.append("CAB.STATUSNOTA = 'L' AND ");
		where.append("ITE.NUNOTA = this.NUNOTAORIG AND ");
		where.append("ITE.SEQUENCIA = this.SEQUENCIAORIG AND ");
		where.append("ITE.QTDENTREGUE > 0)");

		for (PersistentLocalEntity itemEntity : itensNota) {
			DynamicVO itemVO = ((DynamicVO) itemEntity.getValueObject());
			// When the parameter is true, the attended quantity of the first matching link is
			// zeroed so the source order shows as pending again.
			if (MGECoreParameter.getParameterAsBoolean("mgecom.nota.denegada.deixa.pedido.pendente")) {

				FinderWrapper finderVar = new FinderWrapper("CompraVendavariosPedido", where.toString(),
						new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA") });

				Collection<?> variosPedidos = dwfFacade.findByDynamicFinder(finderVar);

				if (!variosPedidos.isEmpty()) {
					PersistentLocalEntity variosPedidosEntity = (PersistentLocalEntity) variosPedidos.iterator().next();
					DynamicVO variosPedidoVO = (DynamicVO) variosPedidosEntity.getValueObject();
					variosPedidoVO.setProperty("QTDATENDIDA", BigDecimal.ZERO);
					variosPedidosEntity.setValueObject((EntityVO) variosPedidoVO);
				}
			}

			// Every item is changed so it no longer adjusts stock, third-party stock or
			// reservations and carries no surcharge/discount or retention values.
			itemVO.setProperty("VLRACRESCDESC", BigDecimal.ZERO);
			itemVO.setProperty("VLRRETENCAO", BigDecimal.ZERO);
			itemVO.setProperty("ATUALESTOQUE", BigDecimal.ZERO);
			itemVO.setProperty("ATUALESTTERC", "N");
			itemVO.setProperty("TERCEIROS", "N");
			itemVO.setProperty("RESERVA", "N");

			itemEntity.setValueObject((EntityVO) itemVO);
		}

		try {
			// The property is set only while the financial rows are removed and is removed in
			// finally even if that fails.
			JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
			FinderWrapper financeiroFinder = new FinderWrapper("Financeiro", "this.NUNOTA = ? ", new Object[] { notaVO.asBigDecimal("NUNOTA") });
			dwfFacade.removeByCriteria(financeiroFinder);
		} finally {
			JapeSessionContext.removeProperty("br.com.meldaria.com.CentralCompraVenda");
		}
	}

	/**
	 * Returns the same VO when the TOP is usable; ATUALEST must be empty or "N" and ATUALESTMP
	 * must be 0. Example: tipo DENEGADA with ATUALEST "B" gives "Nota Denegada. Parâmetro
	 * TOPNFEDENEG, a TOP não pode atualizar estoque."
	 */
	protected static DynamicVO validaTopDenegadaPendenteRetorno(DynamicVO tipoOperacaoVO, int tipo) throws Exception {
		String topAtualizaEstoque = tipoOperacaoVO.asString("ATUALEST");
		String status = null;
		String nomeParam = null;

		switch (tipo) {
		case PENDENTE:
			status = "Aguardando Autoriz";
			nomeParam = "TOPNFEPENRET";
			break;
		case DENEGADA:
			status = "Denegada";
			nomeParam = "TOPNFEDENEG";
			break;
		default:
			throw SKError.registry(TSLevel.ERROR, "CORE_E05617",
				new IllegalArgumentException("Tipo inválido!"));
		}

		if (!StringUtils.isEmpty(topAtualizaEstoque) && !"N".equals(topAtualizaEstoque)) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01233",
				new Exception("Nota " + status + ". Parâmetro " + nomeParam + ", a TOP não pode atualizar estoque."));
		}

		if (tipoOperacaoVO.asInt("ATUALESTMP") != 0) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01234",
				new Exception("Nota " + status + ". Parâmetro " + nomeParam + ", a TOP não pode atualizar estoque de MP."));
		}

		return tipoOperacaoVO;
	}

	/**
	 * Reads the note from the context and applies the full check, deadline included.
	 */
	public static boolean validarCancelamentoNFE(CentralCabecalhoNota.CancelamentoNotaCtx cancelamentoContext) throws Exception {
		DynamicVO notaVO = cancelamentoContext.cabVO();
		return validarCancelamentoNFE(notaVO, cancelamentoContext);
	}

	/**
	 * Passing no context skips the deadline check, so an approved note returns true.
	 */
	public static boolean validarCancelamentoNFE(DynamicVO notaVO) throws Exception {
		return validarCancelamentoNFE(notaVO, null);
	}

	/**
	 * CT-e and CT-e OS read STATUSCTE, other models STATUSNFE; "D" raises CORE_E01235 and any
	 * status other than "A" raises CORE_E01236.
	 */
	public static boolean validarCancelamentoNFE(DynamicVO notaVO, CentralCabecalhoNota.CancelamentoNotaCtx cancelamentoContext) throws Exception {

		boolean ehCTeOrCteOS = ComercialUtils.ehCTE(notaVO) || ComercialUtils.ehCTeOS(notaVO);

		if (!ehCTeOrCteOS && "D".equals(notaVO.asString("STATUSNFE")) || (ehCTeOrCteOS && "D".equals(notaVO.asString("STATUSCTE")))) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01235",
				new IllegalStateException("Nota " + notaVO.asBigDecimal("NUNOTA") + " DENEGADA não pode ser Cancelada."));
		}

		if (!ehCTeOrCteOS && !"A".equals(notaVO.asString("STATUSNFE")) || (ehCTeOrCteOS && !"A".equals(notaVO.asString("STATUSCTE")))) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01236",
				new IllegalStateException("Nota " + notaVO.asBigDecimal("NUNOTA") + " não está aprovada na SEFAZ, ela não pode ser cancelada."));
		}
		return validaPeriodoDeCancelamento(notaVO, ehCTeOrCteOS, cancelamentoContext);
	}

	/**
	 * Returns true when cancellation can go ahead now, and false when a protocol has to be
	 * supplied by the client first.
	 */
	public static boolean validaPeriodoDeCancelamento(DynamicVO notaVO, boolean ehCTeOrCteOS, CentralCabecalhoNota.CancelamentoNotaCtx cancelamentoContext) throws Exception {

		if (cancelamentoContext == null) {
			return true;
		}

		// Days since authorization, taken from the protocol timestamp or, when that is null, from
		// the negotiation date.
		int qtdDiasNeg;
		if (ehCTeOrCteOS) {
			qtdDiasNeg = TimeUtils.getDifference(new Timestamp(System.currentTimeMillis()), notaVO.asTimestamp("DHPROTOCCTE") == null ? notaVO.asTimestamp("DTNEG") : notaVO.asTimestamp("DHPROTOCCTE"));
		} else {
			qtdDiasNeg = TimeUtils.getDifference(new Timestamp(System.currentTimeMillis()), notaVO.asTimestamp("DHPROTOC") == null ? notaVO.asTimestamp("DTNEG") : notaVO.asTimestamp("DHPROTOC"));
		}
		BigDecimal qtdHorasNeg = new BigDecimal(TimeUtils.getDifferenceInHour(TimeUtils.getNow(),
				notaVO.asTimestamp("DHPROTOCCTE") == null ? notaVO.asTimestamp("DTNEG") : notaVO.asTimestamp("DHPROTOCCTE")));

		BigDecimal prazoRegulamentarCancelamento = notaVO.asBigDecimalOrZero("Empresa.EmpresaFinanceiro.PRAZORCANCCTE");
		BigDecimal prazoToleranciaCancelamento = notaVO.asBigDecimalOrZero("Empresa.EmpresaFinanceiro.PRAZOTCANCCTE");
		boolean temDenunciaEspontanea = notaVO.asBoolean("Empresa.EmpresaFinanceiro.DENUNCESPCTE");

		// When the company sets neither limit, up to 7 days returns true; past that, the per-state
		// rule decides.
		if (prazoRegulamentarCancelamento.compareTo(BigDecimal.ZERO) <= 0 && prazoToleranciaCancelamento.compareTo(BigDecimal.ZERO) <= 0) {
			if (qtdDiasNeg > 7) {
				return validaCancelCTePorPrazoEstado(cancelamentoContext, ehCTeOrCteOS, notaVO.asString("Empresa.Cidade.UnidadeFederativa.UF"), notaVO.asBigDecimal("NUNOTA"),
						notaVO.asBigDecimal("NUMNOTA"));
			}
			return true;

		} else {
			return validaCancelCTePorPrazoToleraRegula(cancelamentoContext, ehCTeOrCteOS, prazoRegulamentarCancelamento, prazoToleranciaCancelamento, temDenunciaEspontanea, qtdHorasNeg,
					notaVO.asBigDecimal("NUNOTA"), notaVO.asBigDecimal("NUMNOTA"));
		}
	}

	/**
	 * Returns true when the hours are within both limits or a protocol was already entered for the
	 * note. Otherwise it raises CORE_E07932 or CORE_E07931, or queues the note for a protocol and
	 * returns false. Example: regulatory 24, tolerance 48, 20 hours → true; 30 hours with no
	 * protocol → the limit checks below decide.
	 */
	private static boolean validaCancelCTePorPrazoToleraRegula(CentralCabecalhoNota.CancelamentoNotaCtx cancelamentoContext, boolean ehCTeOrCteOS, BigDecimal prazoRegulamentarCancelamento,
			BigDecimal prazoToleranciaCancelamento, boolean temDenunciaEspontanea, BigDecimal qtdHorasNeg, BigDecimal nuNota, BigDecimal numNota) throws Exception {

		if (qtdHorasNeg.compareTo(prazoRegulamentarCancelamento) <= 0 && qtdHorasNeg.compareTo(prazoToleranciaCancelamento) <= 0) {
			return true;
		}

		CentralCabecalhoNota.ProtocoloCancelamentoNfeAcimaTolerancia protocolo = cancelamentoContext.getProtocoloCancelamento(nuNota);
		if (protocolo != null && !StringUtils.isEmpty(protocolo.getNumeroProtocolo())) {
			return true;
		}

		// When cancellation with a protocol is not possible, the two branches below throw; other
		// limit combinations throw nothing and fall through to return false.
		if (!ComercialNFEUtils.ehPossivelCancelarComProtocolo(qtdHorasNeg, prazoRegulamentarCancelamento, prazoToleranciaCancelamento, temDenunciaEspontanea)) {
			if (prazoToleranciaCancelamento.compareTo(BigDecimal.ZERO) > 0 && qtdHorasNeg.compareTo(prazoToleranciaCancelamento) > 0) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E07932",
					new Exception("O cancelamento do CT-e não pode ser efetuado devido o Prazo de Tolerância para cancelamento de CT-e (horas) foi excedido"));
			} else if (prazoToleranciaCancelamento.compareTo(BigDecimal.ZERO) == 0 && prazoRegulamentarCancelamento.compareTo(BigDecimal.ZERO) > 0
					&& qtdHorasNeg.compareTo(prazoRegulamentarCancelamento) > 0) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E07931",
					new Exception("O cancelamento do CT-e não pode ser efetuado pois o Prazo Regulamentar para cancelamento de CT-e (horas) foi excedido"));
			}

		} else {
			// Adds this note to the shared cancellation client event, creating it on the first
			// note, so one response can list every note that needs a protocol.
			Element nota = new Element("nota");
			XMLUtils.setAttibuteValue(nota, "nuNota", nuNota);
			XMLUtils.setAttibuteValue(nota, "numeroNota", numNota);
			XMLUtils.setAttibuteValue(nota, "ehCTe", ehCTeOrCteOS);

			if (ServiceContext.getCurrent().hasClientEvent(CLIENT_ID_NFE_ACIMA_TOLERANCIA)) {
				Element cancelamento = ((Element) ServiceContext.getCurrent().getClientEvents().get(CLIENT_ID_NFE_ACIMA_TOLERANCIA));
				cancelamento.addContent(nota);
			} else {
				Element cancelamento = new Element("cancelamento");
				cancelamento.addContent(nota);
				ServiceContext.getCurrent().addClientEvent(CLIENT_ID_NFE_ACIMA_TOLERANCIA, cancelamento);
			}

		}

		return false;
	}

	/**
	 * A note past 7 days returns true once a protocol is recorded. It is queued for a protocol
	 * when its state appears in the parameter or the import-portal flag is "S"; otherwise
	 * CORE_E01237 is raised.
	 */
	private static boolean validaCancelCTePorPrazoEstado(CentralCabecalhoNota.CancelamentoNotaCtx cancelamentoContext, boolean ehCTeOrCteOS, String ufOrigem, BigDecimal nuNota, BigDecimal numNota)
			throws Exception {

		String paramEstadosCancelamento7dias = (String) MGECoreParameter.getParameter("mge.comercial.nfe.estados.cancelamento.168h");
		CentralCabecalhoNota.ProtocoloCancelamentoNfeAcimaTolerancia protocolo = cancelamentoContext.getProtocoloCancelamento(nuNota);
		boolean cancelamentoCTePeloPortalImportacao = "S".equals(JapeSession.getProperty("br.com.meldaria.mgecom.portalImportacao.cancelamentoCTe", "N"));
		if (protocolo != null && !StringUtils.isEmpty(protocolo.getNumeroProtocolo())) {
			return true;
		}

		// The state check is a substring search, so the parameter can hold several state codes in
		// one string with any separator.
		if ((!StringUtils.isEmpty(paramEstadosCancelamento7dias) && paramEstadosCancelamento7dias.indexOf(ufOrigem) >= 0) || cancelamentoCTePeloPortalImportacao) {
			Element nota = new Element("nota");
			XMLUtils.setAttibuteValue(nota, "nuNota", nuNota);
			XMLUtils.setAttibuteValue(nota, "numeroNota", numNota);
			if (ehCTeOrCteOS) {
				XMLUtils.setAttibuteValue(nota, "ehCTe", Boolean.TRUE);
			}

			if (ServiceContext.getCurrent().hasClientEvent(CLIENT_ID_NFE_ACIMA_TOLERANCIA)) {
				Element cancelamento = ((Element) ServiceContext.getCurrent().getClientEvents().get(CLIENT_ID_NFE_ACIMA_TOLERANCIA));
				cancelamento.addContent(nota);
			} else {
				Element cancelamento = new Element("cancelamento");
				cancelamento.addContent(nota);
				ServiceContext.getCurrent().addClientEvent(CLIENT_ID_NFE_ACIMA_TOLERANCIA, cancelamento);
			}
		} else {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01237",
				new Exception("Cancelamento de NF-e só pode ser feito em até 7 dias a partir da autorização da nota."));
		}

		return false;
	}

	/**
	 * Counts bytes after UTF-8 encoding of the compact XML, so each non-ASCII character counts two
	 * or more bytes.
	 */
	protected int getXmlSizeInBytes(Element element) {
		try {
			return xmlOut.outputString(element).getBytes(XML_NFE_ENCODING).length;
		} catch (UnsupportedEncodingException e) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01238",
				new IllegalStateException("Erro ao estimar o tamanho do XML", e));
		}
	}
	
	protected abstract String getTagVersao(String servico, int tpEmissao, Empresa empresa) throws Exception;

	/**
	 * The base version ignores the company and persists only the batch number.
	 */
	protected void persistirLote(Empresa empresa, LoteNFe novoLoteNFe) throws Exception {
		persistirLote(novoLoteNFe.numeroLote);
	}

	/**
	 * Creates a LoteNotaFiscalEletronica row from default values with the given NULOTE.
	 */
	protected void persistirLote(BigDecimal nuLote) throws Exception {
		DynamicVO loteVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("LoteNotaFiscalEletronica");
		loteVO.setProperty("NULOTE", nuLote);
		dwfFacade.createEntity("LoteNotaFiscalEletronica", (EntityVO) loteVO);
	}

	protected abstract String getProtocoloTagName();

	protected abstract String getRootTagName();

	protected abstract Namespace getNamespace();

	protected abstract String getColumnNameTipoEmissao();

	protected abstract Map<String, String> buildParams(Empresa empresa);

	protected abstract String getInstanceNameArquivosXML();

	protected abstract void addCustomParams(Map<String, String> params, int inicio, int fim) throws Exception;

	/**
	 * Passes no status filter and -1 as the number of notes to fetch.
	 */
	protected void carregaEmpresasAgrupandoNotas(Collection<BigDecimal> numerosNotas) throws Exception {
		carregaEmpresasAgrupandoNotas(numerosNotas, null, -1);
	}

	protected void carregaEmpresasAgrupandoNotas(Collection<BigDecimal> numerosNotas, String filtroStatusNFe) throws Exception {
		carregaEmpresasAgrupandoNotas(numerosNotas, filtroStatusNFe, -1);
	}

	protected abstract void carregaEmpresasAgrupandoNotas(Collection<BigDecimal> numerosNotas, String filtroStatusNFe, int qtdeBuscarNotas) throws Exception;
	
	/**
	 * The follow-up text comes from errosValidacaoBasica and is null for a note without an entry
	 * there.
	 */
	protected void adicionaAcompanhamentosNotas(Iterable<DocumentoEletronico> notas) throws Exception, PersistenceException {
		for (DocumentoEletronico nfe : notas) {
			adicionaAcompanhamento(nfe, errosValidacaoBasica.get(nfe.numeroUnico));
		}
	}
	protected void adicionaAcompanhamento(DocumentoEletronico nfe, String ocorrencia) throws Exception, PersistenceException {
		ComercialUtils.addAcompanhamentoNota(nfe.numeroUnico, ocorrencia);
	}

	
	
	protected abstract void updateStatusNota(DocumentoEletronico nfe, String status) throws Exception, PersistenceException;

	
	
	/**
	 * Finds the first dhRecbto at any depth and parses it year-first. On failure it swaps T for a
	 * space and slashes for dashes and parses day-first; if both fail the second exception is
	 * thrown with the first as its cause. Returns null when no dhRecbto is present.
	 */
	protected Timestamp parseDataRecebimento(Element xmlRetorno) throws ParseException {
		Element dhRecbto = XMLUtils.SimpleXPath.selectSingleNode(xmlRetorno, ".//dhRecbto");
		if (dhRecbto != null) {
			try {
				return new Timestamp(formatDhRecebimento.parse(dhRecbto.getText()).getTime());
			} catch (ParseException e) {
				try {
					return new Timestamp(formatDhRecebimentoPtBr.parse(dhRecbto.getText().replaceAll("T", " ").replaceAll("/", "-")).getTime());
				} catch (ParseException ex) {
					ex.initCause(e);
					throw ex;
				}
			}
		}

		return null;
	}

	/**
	 * Loads the header of each note whose status is "A" now, inside the caller's transaction, and
	 * sends the e-mails from one async task registered with AsyncAction.
	 */
	protected void enviarEmails() throws Exception {

		Trace.Span enviarEmailsTracer = Trace.start("MGE-Modelcore", null, "br.com.meldaria.modelcore.comercial.nfe.DocumentoEletronicoHelper.enviarEmails");

		try {
			final Collection<DynamicVO> notasEnviarEmail = new ArrayList<DynamicVO>();

			for (Empresa empresa : empresas) {
				for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {

					for (LoteNFe loteNFe : modeloDocumento.lotes) {
						for (final DocumentoEletronico nfe : loteNFe.notas) {

							if (nfe.status == "A") {
								DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nfe.numeroUnico);
								notasEnviarEmail.add(notaVO);
							}
						}
					}
				}
			}

			// The current login is copied into a new AuthenticationInfo made current on the task
			// thread, so code run by enviarEmailNota sees the same user.
			final AuthenticationInfo authenticationInfo = AuthenticationInfo.getCurrentOrNull();
			AsyncAction.AsyncTask taskEnviarEmails = new AsyncAction.AsyncTask(ASYNC_TASK_DOCELETRONICO, true, true);
			taskEnviarEmails.setTaskBody(new Runnable() {
				@Override
				public void run() {
					if (authenticationInfo != null) {
						AuthenticationInfo authAsync = new AuthenticationInfo(authenticationInfo.getName(), authenticationInfo.getUserID(), authenticationInfo.getGroupID(), authenticationInfo
								.getAuthenticationID());
						authAsync.makeCurrent();
					}
					for (DynamicVO notaVO : notasEnviarEmail) {
						try {
							enviarEmailNota(notaVO);
						} catch (Exception e) {
							StringBuffer msg = new StringBuffer();
							msg.append("Não foi possível enviar o email para a nota : ");
							msg.append(notaVO.asBigDecimal("NUNOTA"));
							msg.append(".");
							if (e.getMessage() != null) {
								msg.append(" Erro: ");
								msg.append(e.getMessage());
								msg.append(".");
							}
							IllegalStateException e1 = SKError.registry(TSLevel.ERROR, "CORE_E05715", new IllegalStateException(msg.toString()));
							e1.initCause(e);
							throw e1;
						}
					}
				}
			});

			AsyncAction.addTask("DocumentoEletronicoHelper.enviarEmails", taskEnviarEmails);
		} finally {
			enviarEmailsTracer.end();
		}

	}

	public abstract void enviarEmailXMLNota(final BigDecimal nuNota) throws Exception;

	/**
	 * Opens its own session for the print helper and closes it in finally; errors pass to the
	 * caller.
	 */
	public Collection<DynamicVO> gerarJasperPrintAnexo(BigDecimal nuNota) throws Exception {
		JapeSession.SessionHandle hnd = null;
		
		Collection<DynamicVO> anexosVO;
		
		try {
			hnd = JapeSession.open();
			ImpressaoNotaHelpper impressaoNotaHelpper = new ImpressaoNotaHelpper();
			impressaoNotaHelpper.inicializaNota(nuNota);
			anexosVO = impressaoNotaHelpper.gerarJasperPrintAnexo();
		} catch (Exception e) {
			throw e;
		} finally {
			JapeSession.close(hnd);
		}
		
		return anexosVO;
	}

	/**
	 * Returns at once on an empty collection; otherwise each note goes to the single-note abstract
	 * version in iteration order.
	 */
	public void enviarEmailXMLNota(Collection<BigDecimal> lisNotasSelecionadas) throws Exception {
		if (lisNotasSelecionadas.isEmpty()) {
			return;
		}

		Iterator<?> ite = lisNotasSelecionadas.iterator();
		BigDecimal nuNota;
		while (ite.hasNext()) {
			nuNota = (BigDecimal) ite.next();
			enviarEmailXMLNota(nuNota);
		}
	}

	/**
	 * Null gives an empty string; _CRLF_ markers become "\n", not the platform separator used by
	 * formatErrorMessage.
	 */
	protected String analisaErros(String message) {
		StringBuffer bufErros = new StringBuffer();

		if (message != null) {
			bufErros.append(message);
			StringUtils.replaceString("_CRLF_", "\n", bufErros, true);
		}
		return bufErros.toString();
	}

	// ---------------------------------------------------------------------------------------
	// EMAIL
	protected void enviarEmailNota(DynamicVO notaVO) throws Exception, PersistenceException {

		List<String> emailsDestinatarios = getDestinatarios(notaVO);
		List<String> emailsDestinatariosTransportadora = getDestinatariosTransportadora(notaVO);

		paramGerarEmailModoDebug = MGECoreParameter.getParameterAsBoolean("mge.email.gerar.modo.debug");

		if (emailsDestinatarios.isEmpty() && emailsDestinatariosTransportadora.isEmpty()) {
			mensageDebug("DocumentoEletronicoHelper - E-mails destinatários vazio: NUNOTA:" + notaVO.asBigDecimal("NUNOTA"), true);
			return;
		}

		String tipoGerBoleto = notaVO.asString("Parceiro.TIPGERBOLCENT");

		// Example: TIPGERBOLCENT "E" or "A" is found in "E-A" and enables boleto attachments; "B"
		// gives -1 and does not.
		boolean anexarBoletos = StringUtils.getEmptyAsNull(tipoGerBoleto) != null && "E-A".indexOf(tipoGerBoleto) != -1;

		int codModDoc = notaVO.asInt("TipoOperacao.CODMODDOC");
		String assunto = null;
		String mensagem = null;

		if (notaVO.asBigDecimal("Empresa.EmpresaFinanceiro.CODMODEMAILNFE") != null) {
			assunto = buildAssuntoEmailNotaModelo(notaVO, notaVO.asBigDecimal("Empresa.EmpresaFinanceiro.CODMODEMAILNFE"));
			mensagem = mensagemEmailNotaModelo(notaVO, notaVO.asBigDecimal("Empresa.EmpresaFinanceiro.CODMODEMAILNFE"));
		} else {
			assunto = buildAssuntoEmailNota(notaVO, codModDoc);
			mensagem = mensagemEmailNota(notaVO, codModDoc);
		}

		Collection<BigDecimal> anexos = null;

		for (String mailDest : emailsDestinatarios) {
			// Attachments are rebuilt per recipient because criaEmailNaFila adds boleto
			// attachments into the collection it receives.
			anexos = buildAnexosEmailNota(notaVO);
			mensageDebug("DocumentoEletronicoHelper - E-mails destinatários: NUNOTA:" + notaVO.asBigDecimal("NUNOTA"), true);
			criaEmailNaFila(mailDest, assunto, mensagem, anexos, notaVO.asBigDecimal("NUNOTA"), anexarBoletos, notaVO.asBigDecimal("Empresa.EmpresaFinanceiro.CODSMTP"));
		}

		for (String mailDestTransp : emailsDestinatariosTransportadora) {
			anexos = buildAnexosEmailNota(notaVO);
			mensageDebug("DocumentoEletronicoHelper - E-mails Destinatários Transportadora: NUNOTA:" + notaVO.asBigDecimal("NUNOTA"), true);
			// Carrier recipients use the overload without boletos, so they never get boleto
			// attachments.
			criaEmailNaFila(mailDestTransp, assunto, mensagem, anexos, notaVO.asBigDecimal("NUNOTA"), notaVO.asBigDecimal("Empresa.EmpresaFinanceiro.CODSMTP"));
		}

	}

	/**
	 * Replaces template variables in the model's subject; any exception leaves the subject as the
	 * empty string.
	 */
	protected String buildAssuntoEmailNotaModelo(DynamicVO notaVO, BigDecimal codModEmailNfe) {

		String modeloEmailAssunto = "";
		try {
			EntityFacade dwfEntityFacade;
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO modeloEmailVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ModeloEmail", new Object[] { codModEmailNfe });

			DynamicVO empresaVO = notaVO.asDymamicVO("Empresa");
			DynamicVO parceiroVO = notaVO.asDymamicVO("Parceiro");

			HashMap<String, String> vars = new HashMap<String, String>();
			vars.put("NOMEFANTASIA_EMPRESA", empresaVO.asString("NOMEFANTASIA"));
			vars.put("NUMNOTA", notaVO.asBigDecimal("NUMNOTA").toString());
			vars.put("EMAIL_REMETENTE", modeloEmailVO.asString("ServidorSMTP.REMETENTE"));
			vars.put("NOMEPARCEIRO_DESTINATARIO", parceiroVO.asString("NOMEPARC"));
			vars.put("RAZAOSOCIAL_EMITENTE", StringUtils.getNullAsEmpty(empresaVO.asString("RAZAOSOCIAL")));
			vars.put("SERIE", notaVO.asString("SERIENOTA"));

			modeloEmailAssunto = StringUtils.replaceVars(vars, modeloEmailVO.asString("ASSUNTO"));
			
		} catch (Exception e) {
		}
		return modeloEmailAssunto;

	}

	/**
	 * Fills the model's body from note, company, partner and both states' UF records; any
	 * exception leaves the body as the empty string.
	 */
	protected String mensagemEmailNotaModelo(DynamicVO notaVO, BigDecimal codModEmailNfe) {
		String modeloEmailConteudo = "";
		try {
			EntityFacade dwfEntityFacade;
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO modeloEmailVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ModeloEmail", new Object[] { codModEmailNfe });

			DynamicVO empresaVO = notaVO.asDymamicVO("Empresa");
			DynamicVO UfEmpresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("UnidadeFederativa", new Object[] { empresaVO.asBigDecimal("Cidade.UF") });
			DynamicVO parceiroVO = notaVO.asDymamicVO("Parceiro");
			DynamicVO UfParceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("UnidadeFederativa", new Object[] { parceiroVO.asBigDecimal("Cidade.UF") });

			HashMap<String, String> vars = new HashMap<String, String>();

			vars.put("CHAVE_ACESSO", notaVO.asString("CHAVENFE"));
			vars.put("NUMNOTA", BigDecimalUtil.getValueOrZero(notaVO.asBigDecimal("NUMNOTA")).toString());
			vars.put("SERIE", notaVO.asString("SERIENOTA"));
			vars.put("DATAEMISSAO", TimeUtils.formataDDMMYYYY(notaVO.asTimestamp("DTNEG")));
			vars.put("AUTORIZACAO", resolveAutorizacao(notaVO));
			vars.put("AMBIENTE_ENVIO", getAmbienteNFe(notaVO.asString("TPAMBNFE")));
			vars.put("TP_EMISAO", getTipoEmissao(notaVO.asBigDecimalOrZero("TPEMISNFE")));
			// Formats the note value with thousands separators and two decimals.
			vars.put("VLRNOTA", StringUtils.formatNumeric("###,###,###,##0.00", notaVO.asBigDecimal("VLRNOTA").toString()));
			vars.put("RAZAOSOCIAL_EMITENTE", StringUtils.getNullAsEmpty(empresaVO.asString("RAZAOSOCIAL")));
			vars.put("NOMEFANTASIA_EMITENTE", StringUtils.getNullAsEmpty(empresaVO.asString("NOMEFANTASIA")));
			vars.put("CNPJCPF_EMITENTE", StringUtils.getNullAsEmpty(empresaVO.asString("CGC")));
			vars.put("MUNICIPIO_EMITENTE", StringUtils.getNullAsEmpty(empresaVO.asString("Cidade.NOMECID")));
			vars.put("UF_EMITENTE", StringUtils.getNullAsEmpty(UfEmpresaVO.asString("UF")));
			vars.put("ENDERECO_EMITENTE", StringUtils.getNullAsEmpty(empresaVO.asString("Endereco.TIPO") + " " + empresaVO.asString("Endereco.NOMEEND")));
			vars.put("TELEFONE_EMITENTE", StringUtils.getNullAsEmpty(empresaVO.asString("TELEFONE")));
			vars.put("EMAIL_EMITENTE", StringUtils.getNullAsEmpty((empresaVO.asString("EMAIL"))));
			vars.put("NOMEPARCEIRO_DESTINATARIO", StringUtils.getNullAsEmpty(parceiroVO.asString("NOMEPARC")));
			vars.put("RAZAOSOCIAL_DESTINATARIO", StringUtils.getNullAsEmpty(parceiroVO.asString("RAZAOSOCIAL")));
			vars.put("CNPJCPF_DESTINATARIO", parceiroVO.asString("CGC_CPF"));
			vars.put("MUNICIPIO_DESTINATARIO", StringUtils.getNullAsEmpty(parceiroVO.asString("Cidade.NOMECID")));
			vars.put("UF_DESTINATARIO", StringUtils.getNullAsEmpty(UfParceiroVO.asString("UF")));
			vars.put("ENDERECO_DESTINATARIO", StringUtils.getNullAsEmpty(parceiroVO.asString("Endereco.TIPO") + " " + parceiroVO.asString("Endereco.NOMEEND")));
			vars.put("TELEFONE_DESTINATARIO", StringUtils.getNullAsEmpty(parceiroVO.asString("TELEFONE")));
			vars.put("EMAIL_DESTINATARIO", StringUtils.getNullAsEmpty(parceiroVO.asString("EMAIL")));
			vars.put("EMAIL_REMETENTE", modeloEmailVO.asString("ServidorSMTP.REMETENTE"));

			modeloEmailConteudo = StringUtils.replaceVars(vars, modeloEmailVO.asString("CONTEUDO"));
			
		} catch (Exception e) {
		}

		return modeloEmailConteudo;
	}

	/**
	 * "2" gives Homologação, "1" gives Produção, and any other value an empty string.
	 */
	private String getAmbienteNFe(String tpAmbiente) {
		if ("2".equals(tpAmbiente)) {
			return "Homologação";
		} else if ("1".equals(tpAmbiente)) {
			return "Produção";
		}
		return "";
	}

	/**
	 * Only 1 gives Normal; every other value, including the 0 produced for a null TPEMISNFE, gives
	 * Contingência.
	 */
	private String getTipoEmissao(BigDecimal tipoEmissao) {

		if (tipoEmissao.intValue() == 1) {
			return "Normal";
		}

		return "Contingência";
	}

	/**
	 * With no carrier the list stays empty. When the company's NFE setting is "2" the company
	 * e-mail is used instead of the carriers; otherwise the carrier's addresses are used, plus the
	 * redispatch partner's when one exists and is flagged to receive the NF-e.
	 */
	private List<String> getDestinatariosTransportadora(DynamicVO notaVO) {

		List<String> destinatarios = new ArrayList<String>();

		// Encerrando pois não existe transportadora.
		if (notaVO.asInt("CODPARCTRANSP") == 0) {
			return destinatarios;
		}

		if ("2".equals(notaVO.asString("Empresa.EmpresaFinanceiro.NFE"))) {
			String emailDest = notaVO.asString("Empresa.EMAIL");
			if (StringUtils.isEmpty(emailDest)) {
				relatorioServicos.addAviso(notaVO.asBigDecimal("NUNOTA"), "Amb.Homologação NFE: E-mail da empresa \"" + notaVO.asBigDecimal("CODEMP") + "\" não foi definido.");
			} else {
				destinatarios.add(emailDest.trim());
			}
		} else {
			buscaEmailTransportadoras(destinatarios, notaVO, "Transportadora", "CODPARCTRANSP");
			if (notaVO.asInt("CODPARCREDESPACHO") != 0 && notaVO.asBoolean("ParceiroRedespacho.ENVIADANFEREDESPACHO")) {
				buscaEmailTransportadoras(destinatarios, notaVO, "ParceiroRedespacho", "CODPARCREDESPACHO");
			}
		}

		return destinatarios;
	}

	/**
	 * Same as the full form with no boletos and no SMTP server.
	 */
	protected void criaEmailNaFila(String destinatario, String assunto, String mensagem, Collection<BigDecimal> anexos, BigDecimal nuNota) throws Exception, PersistenceException {
		criaEmailNaFila(destinatario, assunto, mensagem, anexos, nuNota, false);
	}

	protected void criaEmailNaFila(String destinatario, String assunto, String mensagem, Collection<BigDecimal> anexos, final BigDecimal nuNota, boolean anexaBoleto) throws Exception,
			PersistenceException {
		criaEmailNaFila(destinatario, assunto, mensagem, anexos, nuNota, anexaBoleto, null);
	}

	protected void criaEmailNaFila(String destinatario, String assunto, String mensagem, Collection<BigDecimal> anexos, final BigDecimal nuNota, BigDecimal codSMTP) throws Exception,
			PersistenceException {
		criaEmailNaFila(destinatario, assunto, mensagem, anexos, nuNota, false, codSMTP);
	}

	/**
	 * Queues one pending HTML message with up to 3 send attempts and reads its generated CODFILA
	 * back from the created entity. Boleto attachments are added to the caller's anexos, which
	 * therefore must be mutable and non-null, and then one AnexoPorMensagem row links each
	 * attachment to the message.
	 */
	private void criaEmailNaFila(String destinatario, String assunto, String mensagem, Collection<BigDecimal> anexos, final BigDecimal nuNota, boolean anexaBoleto, BigDecimal codSMTP)
			throws Exception, PersistenceException {
		DynamicVO filaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
		filaVO.setProperty("EMAIL", destinatario);
		filaVO.setProperty("CODCON", BigDecimal.ZERO);
		filaVO.setProperty("CODMSG", null);
		filaVO.setProperty("STATUS", "Pendente");
		filaVO.setProperty("TIPOENVIO", "E");
		filaVO.setProperty("MAXTENTENVIO", BigDecimalUtil.valueOf(3L));
		filaVO.setProperty("ASSUNTO", assunto);
		filaVO.setProperty("MIMETYPE", "text/html");
		filaVO.setProperty("MENSAGEM", mensagem.toCharArray());
		filaVO.setProperty("NUCHAVE", nuNota);
		filaVO.setProperty("TIPODOC", "N");
		filaVO.setProperty("CODSMTP", codSMTP);
		filaVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());

		// When the parameter is true, the logged-in user is also stored as sender so replies go to
		// them.
		boolean useReplyTo = ((Boolean) MGECoreParameter.getParameter("mge.responder.email.usuario.logado")).booleanValue();

		if (useReplyTo) {
			filaVO.setProperty("CODUSUREMET", AuthenticationInfo.getCurrent().getUserID());
		}

		mensageDebug("DocumentoEletronicoHelper - Antes de criar FilaEmail: NUNOTA:" + nuNota, true);

		PersistentLocalEntity filaEntity = dwfFacade.createEntity("MSDFilaMensagem", (EntityVO) filaVO);
		filaVO = (DynamicVO) filaEntity.getValueObject();
		BigDecimal codFila = filaVO.asBigDecimal("CODFILA");

		mensageDebug("DocumentoEletronicoHelper - Gerou codFila: NUNOTA:" + nuNota, true);

		if (anexaBoleto) {
			for (BigDecimal nuAnexo : ComercialUtils.getAnexosBoletos(dwfFacade, nuNota)) {
				anexos.add(nuAnexo);
			}
		}

		for (BigDecimal nuAnexo : anexos) {
			DynamicVO anexoPorMsgVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AnexoPorMensagem");
			anexoPorMsgVO.setProperty("CODFILA", codFila);
			anexoPorMsgVO.setProperty("NUANEXO", nuAnexo);

			dwfFacade.createEntity("AnexoPorMensagem", (EntityVO) anexoPorMsgVO);
		}
	}

	/**
	 * Splits the partner's EMAILNFE on commas or semicolons, skipping blanks and addresses already
	 * in the list. Example: "a@x, b@x;a@x" adds a@x and b@x once each. A blank field adds a
	 * warning instead.
	 */
	private void buscaEmailTransportadoras(List<String> destinatarios, DynamicVO notaVO, String entidadeTransportadoraNotaVO, String campoTransportadora) {
		if (notaVO.asInt(campoTransportadora) != 0) {
			String emailDest = notaVO.asString(entidadeTransportadoraNotaVO + ".EMAILNFE");
			if (StringUtils.isEmpty(emailDest)) {
				relatorioServicos.addAviso(notaVO.asBigDecimal("NUNOTA"), "E-mail da transportadora \"" + notaVO.asBigDecimal(campoTransportadora) + "\" não foi definido.");
			} else {
				emailDest = emailDest.replace(",", ";");
				String[] emails = emailDest.split(";");
				for (String m : emails) {
					if (StringUtils.getEmptyAsNull(m) != null && !destinatarios.contains(m.trim())) {
						destinatarios.add(m.trim());
					}
				}
			}
		}
	}

	/**
	 * Returns the created entity's value object, so generated keys such as NUANEXO can be read
	 * from it.
	 */
	protected DynamicVO salvarAnexo(String nomeXml, byte[] conteudoXml) throws Exception {
		DynamicVO anexoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AnexoMensagem");
		anexoVO.setProperty("TIPO", "application/octet-stream");
		anexoVO.setProperty("NOMEARQUIVO", nomeXml);
		anexoVO.setProperty("ANEXO", conteudoXml);

		PersistentLocalEntity anexoEntity = dwfFacade.createEntity("AnexoMensagem", (EntityVO) anexoVO);
		anexoVO = (DynamicVO) anexoEntity.getValueObject();

		return anexoVO;
	}

	/**
	 * The XML-files row for the note must already exist; the signed cancellation XML is stored
	 * compact as a char array in XMLCANC.
	 */
	protected void salvarXmlCancelamento(BigDecimal numeroNota, Document xmlCancelamentoAssinado) throws Exception, PersistenceException {
		PersistentLocalEntity arquivoNotaEntity = dwfFacade.findEntityByPrimaryKey(getInstanceNameArquivosXML(), numeroNota);
		DynamicVO arquivoNotaVO = (DynamicVO) arquivoNotaEntity.getValueObject();
		arquivoNotaVO.setProperty("XMLCANC", xmlOut.outputString(xmlCancelamentoAssinado).toCharArray());
		arquivoNotaEntity.setValueObject((EntityVO) arquivoNotaVO);
	}

	/**
	 * A partner with no attachment type gets "X"; the result is always uppercase.
	 */
	protected String getTipoAnexo(DynamicVO notaVO) {
		String tipoAnexo = notaVO.asString("Parceiro.TIPANEXONFE");
		if (tipoAnexo == null) {
			tipoAnexo = "X";
		}
		return tipoAnexo.toUpperCase();
	}

	protected abstract Collection<BigDecimal> buildAnexosEmailNota(DynamicVO notaVO) throws Exception;

	/**
	 * A HashSet removes duplicates but not order. When the company's NFE setting is "2" only the
	 * company e-mail is used; otherwise the partner's addresses, split on commas or semicolons.
	 * When the parameter is on, the stored procedure's output adds more addresses. Any exception
	 * from it is printed and what was already gathered is returned.
	 */
	protected List<String> getDestinatarios(DynamicVO notaVO) throws Exception {
		Set<String> destinatarios = new HashSet<String>();

		if ("2".equals(notaVO.asString("Empresa.EmpresaFinanceiro.NFE"))) {
			String emailDest = notaVO.asString("Empresa.EMAIL");
			if (StringUtils.isEmpty(emailDest)) {
				relatorioServicos.addAviso(notaVO.asBigDecimal("NUNOTA"), "Amb.Homologação NFE: E-mail da empresa \"" + notaVO.asBigDecimal("CODEMP") + "\" não foi definido.");
			} else {
				destinatarios.add(emailDest.trim());
			}
		} else {
			String emailDest = notaVO.asString("Parceiro.EMAILNFE");
			if (StringUtils.isEmpty(emailDest)) {
				relatorioServicos.addAviso(notaVO.asBigDecimal("NUNOTA"), "Amb.Produção NFE: E-mail do parceiro \"" + notaVO.asBigDecimal("CODPARC") + "\" não foi definido.");
			} else {
				emailDest = emailDest.replace(",", ";");
				String[] emails = emailDest.split(";");
				for (String m : emails) {
					if (StringUtils.getEmptyAsNull(m) != null) {
						destinatarios.add(m.trim());
					}
				}
			}

		}
		
		if (MGECoreParameter.getParameterAsBoolean("mgecom.pega.destinatario.procedure")) {
			
			JdbcWrapper jdbc = null;
			try {
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				jdbc.openSession();
				CallableStatement cstm = jdbc.getConnection().prepareCall("{call STP_GET_EMAIL_DESTINATARIO(?,?)}");
				cstm.setBigDecimal(1, notaVO.asBigDecimal("NUNOTA"));
				cstm.registerOutParameter(2,java.sql.Types.VARCHAR);
				cstm.execute();
			
				if (!"".equals(StringUtils.getNullAsEmpty(cstm.getString(2)).trim())) {
					String emailDest = cstm.getString(2).trim().replace(",", ";");
					String[] emails = emailDest.split(";");
					for (String m : emails) {
						if (StringUtils.getEmptyAsNull(m) != null) {
							destinatarios.add(m.trim());
						}
					}
			
					destinatarios.add(cstm.getString(2).trim());
				}
			} catch (Exception e) {
				e.printStackTrace();	
			} finally { 
				JdbcWrapper.closeSession(jdbc);
			}
		}
		return new ArrayList<String>(destinatarios);
	}

	protected abstract String mensagemEmailNota(DynamicVO notaVO, int codModDoc) throws Exception;

	protected abstract String buildAssuntoEmailNota(DynamicVO notaVO, int codModDoc);

	protected abstract void processarCompensacao() throws Exception;

	/**
	 * Walks every document of every batch and, for each with status "A", runs the compensation
	 * helper in its own transaction with rollback.without.exception set. Compensation error
	 * e-mails are sent once after the walk, and a session opened here is closed in finally.
	 */
	protected void processarCompensacoes() throws Exception {
		Trace.Span processarCompensacoesTracer = Trace.start("MGE-Modelcore", null, "br.com.meldaria.modelcore.comercial.nfe.DocumentoEletronicoHelper.processarCompensacoes");
		processarCompensacoesTracer.markAsParent();
		int notasContador = 0;
		boolean localSession = false;
		try {
			for (Empresa empresa : empresas) {
				for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
					for (LoteNFe loteNFe : modeloDocumento.lotes) {
						for (final DocumentoEletronico docEletronico : loteNFe.notas) {
							notasContador++;
							Trace.Span processarCompensacoesNotasTracer = Trace.start("MGE-Modelcore", null,
									"br.com.meldaria.modelcore.comercial.nfe.DocumentoEletronicoHelper.processarCompensacao");
							try {
								if (docEletronico.status == "A") {
									if (japeSession == null) {
										japeSession = JapeSession.open();
										localSession = true;
									}
									japeSession.execWithTX(new JapeSession.TXBlock() {
										@Override
										public void doWithTx() throws Exception {
											DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", docEletronico.numeroUnico);
											CompensacaoDevolucaoHelper compensacaoHelper = new CompensacaoDevolucaoHelper();

											JapeSession.putProperty("rollback.without.exception", true);
											compensacaoHelper.processarCompensacao(notaVO, relatorioServicos);
										}
									});
								}
							} finally {
								processarCompensacoesNotasTracer.end();
							}
						}
					}
				}
			}
			CompensacaoDevolucaoHelper.enviarEmailErrosCompensacao();
		} finally {
			if (localSession) {
				JapeSession.close(japeSession);
			}
			processarCompensacoesTracer.end(notasContador);
		}
	}

	// ---------------------------------------------------------------------------------------
	// TRATAMENTO DOS EXTERNAL SERVICE
	protected abstract int carregaLotes() throws Exception;

	/**
	 * Adds one numbered report entry describing a SEFAZ return. The target label comes from the
	 * first loaded company: when tpEmissao equals that state's SVC type it is "SVC-AN" for 6 and
	 * "SVC-RS" otherwise, else "SEFAZ - " plus the state.
	 */
	protected void montaRetornoConsulta(NFeServiceReturn nfeServiceReturn, String servico, ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe, int tpEmissao) {
		Empresa empresa = empresas.iterator().next();
		String consultarServico = null;
		if (tpEmissao == SvcPorUf.buscaSvcPorUf(empresa.uf)) {
			if (tpEmissao == 6) {
				consultarServico = "SVC-AN";
			} else {
				consultarServico = "SVC-RS";
			}
		} else {
			consultarServico = "SEFAZ - " + empresa.uf;
		}
		// Fields are read from the first of infProt, infInut or infCanc found, otherwise from the
		// root element; only the infProt and root branches provide UF, timestamp, key and
		// protocol.
		Element nfeServiceReturnEl = nfeServiceReturn.getElement();
		Element infProtEl = XMLUtils.SimpleXPath.selectSingleNode(nfeServiceReturnEl, ".//infProt");
		Element infInutEl = XMLUtils.SimpleXPath.selectSingleNode(nfeServiceReturnEl, ".//infInut");
		Element infCancEl = XMLUtils.SimpleXPath.selectSingleNode(nfeServiceReturnEl, ".//infCanc");
		Element tpAmbEl = null;
		Element verAplicEl = null;
		Element cStatEl = null;
		Element xMotivoEl = null;
		Element cUFEl = null;
		Element dhRecbtoEl = null;
		String strDhRecbto = null;
		Element chNFeEl = null;
		Element nProtEl = null;
		if (infProtEl != null) {
			tpAmbEl = infProtEl.getChild("tpAmb", getNamespace());
			verAplicEl = infProtEl.getChild("verAplic", getNamespace());
			cStatEl = infProtEl.getChild("cStat", getNamespace());
			xMotivoEl = infProtEl.getChild("xMotivo", getNamespace());
			cUFEl = infProtEl.getChild("cUF", getNamespace());
			dhRecbtoEl = infProtEl.getChild("dhRecbto", getNamespace());
			strDhRecbto = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRecbtoEl != null ? dhRecbtoEl.getText() : "");
			chNFeEl = infProtEl.getChild(getChaveTagName(), getNamespace());
			nProtEl = infProtEl.getChild("nProt", getNamespace());
		} else if (infInutEl != null) {
			tpAmbEl = infInutEl.getChild("tpAmb", getNamespace());
			verAplicEl = infInutEl.getChild("verAplic", getNamespace());
			cStatEl = infInutEl.getChild("cStat", getNamespace());
			xMotivoEl = infInutEl.getChild("xMotivo", getNamespace());
		} else if (infCancEl != null) {
			tpAmbEl = infCancEl.getChild("tpAmb", getNamespace());
			verAplicEl = infCancEl.getChild("verAplic", getNamespace());
			cStatEl = infCancEl.getChild("cStat", getNamespace());
			xMotivoEl = infCancEl.getChild("xMotivo", getNamespace());
		} else {
			tpAmbEl = nfeServiceReturnEl.getChild("tpAmb", getNamespace());
			verAplicEl = nfeServiceReturnEl.getChild("verAplic", getNamespace());
			cStatEl = nfeServiceReturnEl.getChild("cStat", getNamespace());
			xMotivoEl = nfeServiceReturnEl.getChild("xMotivo", getNamespace());
			cUFEl = nfeServiceReturnEl.getChild("cUF", getNamespace());
			dhRecbtoEl = nfeServiceReturnEl.getChild("dhRecbto", getNamespace());
			strDhRecbto = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRecbtoEl != null ? dhRecbtoEl.getText() : "");
			chNFeEl = nfeServiceReturnEl.getChild(XML_CHAVE_TAG_NAME, getNamespace());
			nProtEl = nfeServiceReturnEl.getChild("nProt", getNamespace());
		}
		// cStat is parsed unconditionally, so each branch must find a cStat with an integer value.
		cStatUltimaConsulta = NFeUtils.StatusServicoNFe.getStatusServicoNFe(Integer.valueOf(cStatEl.getText()));
		Collection<ServicosNFeHelper.ResultadoServico> resultadoServico = new ArrayList<ServicosNFeHelper.ResultadoServico>();
		resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Resultado", servico));
		resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Consultar SEFAZ/SCAN/SVC/DPEC", consultarServico));
		// Each optional field is added only when present, so entries vary in length while keeping
		// this fixed order.
		if (tpAmbEl != null) {
			resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Identificação do ambiente", tpAmbEl.getText()));
		}
		if (verAplicEl != null) {
			resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Versão do aplicativo que processou a consulta", verAplicEl.getText()));
		}
		if (cStatEl != null) {
			resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Código do status da resposta", cStatEl.getText()));
		}
		if (xMotivoEl != null) {
			resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Descrição do status da resposta", xMotivoEl.getText()));
		}
		if (cUFEl != null) {
			resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Código da UF que atendeu a solicitação", cUFEl.getText()));
		}
		if (chNFeEl != null) {
			resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Chave de Acesso", chNFeEl.getText()));
		}
		if (strDhRecbto != null) {
			resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Data e hora de recebimento", strDhRecbto));
		}
		if (nProtEl != null) {
			resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Número do protocolo", nProtEl.getText()));
		}
		contadorServicos++;
		relatorioServicosNfe.addRetornoServicos(contadorServicos, resultadoServico);
	}

	public abstract void inutilizarNumeracao(ServicosNFeHelper.InutilizaNFE inutiliza) throws Exception;

	public abstract Element consultarStatusDaNota(BigDecimal nuNota) throws Exception;

	public abstract void consultarStatusDoServico(BigDecimal nuNota) throws Exception;

	protected abstract void removeEmpresasSemNotasValidas();

	protected abstract void validarXmlsNotas() throws Exception;

	protected abstract void gerarXmlNotas(boolean reprocessar) throws Exception, SQLException;

	protected abstract void resetStatusNotas() throws PersistenceException, Exception;

	
	protected abstract void validarLicencaDeUso();
	
	protected abstract void carregarXmlNotas() throws Exception;

	protected abstract void buscarProcessamentoLotes() throws Exception;

	protected abstract void processaRetornoLotes() throws ParseException, Exception, PersistenceException;

	protected abstract void marcarStatusNotaComoAguardandoCorrecao(DocumentoEletronico nfe, Element retorno, DynamicVO notaVO) throws Exception;

	protected abstract void resolveTiposEmissao(Empresa empresa, ModeloDocumento modeloDocumento) throws Exception;

	protected abstract void solicitaImpressoes() throws Exception;

	/**
	 * Prints to standard output only when debug mode was enabled for the current e-mail run,
	 * optionally adding the current time.
	 */
	private void mensageDebug(String mensage, boolean withTime) {
		if (paramGerarEmailModoDebug) {
			mensage = "#Envio Email: " + mensage + (withTime ? ": " + TimeUtils.getNow() : "");
			System.out.println(mensage);
		}
	}
	
	// Protocolo de autorizacao conforme o modelo do documento (62 = NFCom)
	private static String resolveAutorizacao(DynamicVO notaVO) {
		return notaVO.asString(notaVO.asInt("TipoOperacao.CODMODDOC") == 62 ? "NUMPROTOCNFCOM" : "NUMPROTOC");
	}
		
}
