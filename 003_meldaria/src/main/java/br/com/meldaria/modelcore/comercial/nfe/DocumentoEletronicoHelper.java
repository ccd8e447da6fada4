/*
 * Coordinates a run of electronic fiscal document services: it loads the selected notes grouped by
 * company, model and batch into `empresas`, then has subclasses load batches and XML, fetch
 * processing results and update note statuses. Afterwards it queues e-mails to recipients and
 * records notes rejected by basic XML validation. `buscaProcessamentoLote` sets the order of
 * calls, and its finally block persists validation errors even when an earlier step fails. Static
 * helpers confirm notes with compensation checks, move a denied note to its denial operation type,
 * and decide whether an approved note may still be cancelled.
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
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.CompensacaoDevolucaoHelper;
import br.com.meldaria.modelcore.comercial.ConfirmacaoNotaHelper;
import br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper;
import br.com.meldaria.modelcore.comercial.ImpressaoSolicitada;
import br.com.meldaria.modelcore.comercial.ServicosNFeHelper;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.centrais.NotaRemessaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.LockTableUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.exception.InvalidXMLException;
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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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

public abstract class DocumentoEletronicoHelper {
	/**
	 * Charset used by getXmlSizeInBytes when counting the bytes of serialized XML.
	 */
	protected static final String XML_NFE_ENCODING = "UTF-8";
	/**
	 * Format template that takes an integer status code and a text reason.
	 */
	protected static final String MSG_EVENTO_RETORNO_DEFAULT = "Status de retorno: %d, motivo: %s.";
	/**
	 * Client-event key under which validarCancelamentoNFE collects the notes past the 7-day
	 * window, so the client can ask for a cancellation protocol.
	 */
	public static final String CLIENT_ID_NFE_ACIMA_TOLERANCIA = "br.com.meldaria.mgecom.cancelamento.nfeAcimaTolerancia";
	protected static final String PERGUNTAR_USUARIO = "D";
	/**
	 * Used by parseDataRecebimento; the pattern has no zone part, and DateFormat.parse stops at
	 * the seconds, so any trailing offset text is ignored.
	 */
	protected static final SimpleDateFormat formatDhRecebimento = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	protected static final DateFormat anoFormat = new SimpleDateFormat("yy");
	/**
	 * PENDENTE and DENEGADA are the only accepted values of the tipo argument of
	 * validaTopDenegadaPendenteRetorno; they pick the status text and parameter name in its
	 * messages.
	 */
	protected static final int PENDENTE = 0;
	protected static final int DENEGADA = 1;
	protected static final String SERVICO_SEFAZ = "1";
	protected static final String AMBIENTE_NACIONAL = "998";
	protected static final String EPEC_NFCE_SP = "997";
	private static final String XML_CHAVE_TAG_NAME = "chNFe";
	/**
	 * Insertion order is kept, so montaRetornoConsulta's "first company" is the first one loaded.
	 */
	protected Set<Empresa> empresas = new LinkedHashSet<Empresa>();
	/**
	 * Keyed by note number (numeroUnico); registrarOcorrencias copies these messages into the
	 * report warnings and the note follow-ups.
	 */
	protected Map<BigDecimal, String> errosValidacaoBasica = new HashMap<BigDecimal, String>();
	/**
	 * Notes dropped by tratarXmlInvalido; registrarOcorrencias sets them to status "V".
	 */
	protected Set<DocumentoEletronico> notasComErroValidacaoBasica = new HashSet<DocumentoEletronico>();
	protected boolean aplicarValidacaoBasica;
	protected EntityFacade dwfFacade;
	/**
	 * Collects warnings and numbered service results for the caller through getRelatorioServicos.
	 */
	protected ServicosNFeHelper2.RelatorioServicosNfe relatorioServicos = new ServicosNFeHelper2.RelatorioServicosNfe();
	/**
	 * Raw format writes compact XML with no added indentation, so byte counts and stored XML match
	 * that compact form.
	 */
	protected XMLOutputter xmlOut;
	protected SAXBuilder xmlIn;
	protected Map<BigDecimal, String> contingenciasSelecionadasPeloUsuario = new HashMap<BigDecimal, String>();
	/**
	 * When true, the finally block of buscaProcessamentoLote calls resetStatusNotas after the
	 * occurrences are recorded.
	 */
	protected boolean houveFalhaConexao;

	protected DocumentoEletronicoHelper() {
		xmlOut = new XMLOutputter(Format.getRawFormat());
		xmlIn = new SAXBuilder();
	}

	protected String getChaveTagName() {
		return XML_CHAVE_TAG_NAME;
	}

	public ServicosNFeHelper2.RelatorioServicosNfe getRelatorioServicos() {
		return relatorioServicos;
	}

	/**
	 * Protocol elements indexed by access-key string.
	 */
	protected Map<String, Element> protocolosPorChave = new HashMap<String, Element>();
	protected Map<String, DocumentoEletronico> notasJaAutorizadas;
	protected CentralCabecalhoNota.CancelamentoNotaCtx cancelamentoContext;
	/**
	 * Incremented on each montaRetornoConsulta call to number the entries in the service report.
	 */
	protected int contadorServicos;
	protected NFeServiceReturn respostaServico;
	protected String versionId;
	protected int topPendenteDeRetorno;
	/**
	 * Default status filter, replaced by "D-A-P" at the start of buscaProcessamentoLote.
	 */
	protected String filtroStatus = "D-A-E-P";
	/**
	 * If already set, processarCompensacoes reuses this session and does not close it.
	 */
	protected JapeSession.SessionHandle japeSession;

	/**
	 * Notes that processarNotasRemessa turns into batches after the main flow; null or empty means
	 * nothing to do.
	 */
	protected Collection<BigDecimal> notasRemessa;

	/**
	 * Status from the last montaRetornoConsulta, mapped through NFeUtils.StatusServicoNFe.
	 */
	protected Integer cStatUltimaConsulta = null;

	protected boolean incluirStatusEnviada;

	protected boolean paramRemoverLogoMeldariaEmail = false;

	protected Collection<ImpressaoSolicitada> impressaoSolicitada;

	/**
	 * Same as the three-argument form with print requests turned on.
	 */
	public void buscaProcessamentoLote(Collection<BigDecimal> lisNotasSelecionadas, boolean incluirStatusEnviada) throws Exception {
		buscaProcessamentoLote(lisNotasSelecionadas, incluirStatusEnviada, true);
	}

	public void buscaProcessamentoLote(Collection<BigDecimal> lisNotasSelecionadas, boolean incluirStatusEnviada, boolean solicitarImpressao)
			throws Exception {
		JapeSession.SessionHandle hnd = null;
		// The license check runs before any session is opened, so a failure here leaves nothing to
		// close.
		validarLicencaDeUso();
		try {
			hnd = JapeSession.open();
			try {
				this.filtroStatus = "D-A-P";
				// Including sent notes swaps the last status letter of the filter: "I-E-R" instead
				// of "I-E-P".
				String filtroStatusNFE = incluirStatusEnviada ? "I-E-R" : "I-E-P";

				this.incluirStatusEnviada = incluirStatusEnviada;

				carregaEmpresasAgrupandoNotas(lisNotasSelecionadas, filtroStatusNFE);

				int loteCarregados = carregaLotes();

				// With no batch loaded the run stops before any XML is read; the inner finally
				// still records the validation errors gathered so far.
				if (loteCarregados < 1) {
					throw new Exception("Não foram selecionadas notas que estão aguardando autorização.");
				}

				carregarXmlNotas();

				buscarProcessamentoLotes();

				processaRetornoLotes();
				processarCompensacao();

				// Callers that print on their own pass false to skip the print requests.
				if (solicitarImpressao) {
					solicitaImpressoes();
				}

				// E-mails are queued in their own transaction, after all statuses have been
				// processed.
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						enviarEmails();
					}
				});
			} finally {
				// Runs whether or not the steps above threw, so notes with invalid XML are always
				// stored as "V", and statuses are reset after a connection failure.
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						registrarOcorrencias();
						if (houveFalhaConexao) {
							resetStatusNotas();
						}
					}
				});
			}

			// Only reached when the processing above did not throw; an exception skips the remessa
			// batches.
			processarNotasRemessa();
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Each remessa note gets a batch through NotaRemessaHelper, in the order of the collection.
	 */
	protected void processarNotasRemessa() throws Exception {
		if (this.notasRemessa == null || this.notasRemessa.isEmpty()) {
			return;
		}

		NotaRemessaHelper helper = new NotaRemessaHelper();
		for (BigDecimal nuNota : this.notasRemessa) {
			helper.gerarLote(nuNota, false);
		}
	}

	/**
	 * Empty hook; subclasses that group financial records override it.
	 */
	protected void processarAgrupamentoFinanceiro(boolean gerarBoletos) throws Exception {
	}

	protected void registrarOcorrencias() throws Exception {
		this.relatorioServicos.avisos.putAll(this.errosValidacaoBasica);
		// Each rejected note gets a follow-up entry holding its own message from
		// errosValidacaoBasica.
		adicionaAcompanhamentosNotas(this.notasComErroValidacaoBasica);
		updateStatusNotas(this.notasComErroValidacaoBasica, "V");
	}

	/**
	 * Opens a session of its own and delegates to confirmarCompensarNotas; the session is closed
	 * even when confirmation throws.
	 */
	protected static BarramentoRegra.DadosBarramento confirmarNotas(Collection<BigDecimal> notasSelecionadas,
			Collection<BigDecimal> notasConfirmadas) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			return confirmarCompensarNotas(hnd, notasSelecionadas, notasConfirmadas);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Unit of work for executeOnTransaction.
	 */
	protected interface BlocoExecucao {
		public void executa() throws Exception;
	}

	/**
	 * Joins the caller's transaction when the current session has one; otherwise opens a session,
	 * runs the block in a new transaction and closes that session.
	 */
	protected void executeOnTransaction(final BlocoExecucao r) throws Exception {
		if (JapeSession.getCurrentSession().hasTransaction()) {
			r.executa();
		} else {
			JapeSession.SessionHandle hnd = null;
			try {
				hnd = JapeSession.open();
				hnd.execWithTX(new JapeSession.TXBlock() {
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
	 * Confirms each selected note in its own redoable transaction and then validates compensation
	 * over the confirmed notes in a last transaction. A note is added to notasConfirmadas when its
	 * STATUSNOTA is already "L", or when confirmation requests no release. The returned data
	 * gathers the print requests, releases, messages and keys that the rule engine produced for
	 * every note. An empty selection throws before anything is read.
	 */
	public static BarramentoRegra.DadosBarramento confirmarCompensarNotas(final JapeSession.SessionHandle hnd,
			Collection<BigDecimal> notasSelecionadas, final Collection<BigDecimal> notasConfirmadas) throws Exception {
		if (notasSelecionadas.isEmpty()) {
			throw new Exception("Nenhuma nota foi selecionada.");
		}

		final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		final BarramentoRegra.DadosBarramento dadosBarramento = new BarramentoRegra.DadosBarramento();

		final BarramentoRegra bRegras = BarramentoRegra.build(CACHelper.class, "regrasConfirmacaoCAC.xml", AuthenticationInfo.getCurrent());

		for (final BigDecimal numeroNota : notasSelecionadas) {
			// Reset to "false" before each note so a previous note's "true" does not carry over to
			// this one.
			JapeSession.putProperty("central.notas.pode.compensar", "false");
			final DynamicVO cabecalhoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroNota);

			// Notes already in status "L" count as confirmed without opening a transaction or
			// running the rules.
			if ("L".equals(cabecalhoVO.asString("STATUSNOTA"))) {
				notasConfirmadas.add(numeroNota);
				continue;
			}

			hnd.execWithTX(new JapeSession.TXBlockRedoable() {
				public void doWithTx() throws Exception {
					// A redone transaction starts from a clean rule engine, so results from the
					// failed attempt are not counted twice.
					hnd.setTxBeforeRedoAction(new Runnable() {
						public void run() {
							bRegras.reset();
						}
					});

					LockTableUtils.lockNotaBD(numeroNota);

					// Permission checking is off unless the session property is set; when the
					// property is absent it defaults to FALSE.
					boolean validarPermissao = (Boolean) JapeSession.getProperty("br.com.meldaria.mgecom.validar.controle.acesso.confirmacao",
							Boolean.FALSE);

					if (validarPermissao) {
						ComercialUtils.TipoMovimentoAccess tipMovAcess = ComercialUtils.getTipoMovimentoWithAccess(cabecalhoVO.asString("TIPMOV"),
								AuthenticationInfo.getCurrent().getUserID());
						MGEAuthorizationManager.MGEResourceAuthorization autho = tipMovAcess.getAuthorization();

						// A null authorization means no restriction is configured; only an
						// explicit lack of "I" rejects the confirmation.
						if (autho != null && !autho.hasAuthorization("I")) {
							throw new IllegalStateException("O usuário logado não possui permissão para confirmar um documento " + "\""
									+ tipMovAcess.getTipoMovimento().getDescricao() + "\".");
						}
					}

					/**
					 * Marca que a nota atual pode ser compensada
					 */
					if (!ComercialUtils.ehNFE(cabecalhoVO) && !ComercialUtils.ehNFSE(cabecalhoVO)) {
						// Request entries are matched by their nuNota attribute; a missing
						// attribute reads as zero.
						Element notasCompensar = ServiceContext.getCurrent().getRequestBody().getChild("notas").getChild("notasCompensar");
						if (notasCompensar != null) {
							for (Iterator<?> ite = notasCompensar.getChildren("nota").iterator(); ite.hasNext();) {
								Element notaElement = (Element) ite.next();
								if (cabecalhoVO.asBigDecimal("NUNOTA")
										.equals(XMLUtils.getAttributeAsBigDecimalOrZero(notaElement, "nuNota"))) {
									JapeSession.putProperty("central.notas.pode.compensar", "true");
									break;
								}
							}
						}
					}

					ConfirmacaoNotaHelper.confirmarNota(cabecalhoVO.asBigDecimal("NUNOTA"), bRegras);

					// Notes waiting for a release stay out of notasConfirmadas, so the
					// compensation check below leaves them out.
					if (bRegras.getLiberacoesSolicitadas().isEmpty()) {
						notasConfirmadas.add(numeroNota);
					}

					dadosBarramento.addImpressaoSolicitada(bRegras.getDadosBarramento().getImpressoesSolicitadas());
					dadosBarramento.addLiberacaoSolicitada(bRegras.getDadosBarramento().getLiberacoesSolicitadas());
					dadosBarramento.addMensagem(bRegras.getDadosBarramento().getMensagens());
					dadosBarramento.getPksEnvolvidas().addAll(bRegras.getDadosBarramento().getPksEnvolvidas());
					// Cleared after copying, so the next note's results contain only its own data.
					bRegras.reset();
				}
			});

		}

		hnd.execWithTX(new JapeSession.TXBlockRedoable() {
			public void doWithTx() throws Exception {
				// The per-note flag is cleared before the compensation check over all the notes.
				JapeSession.putProperty("central.notas.pode.compensar", null);
				CompensacaoDevolucaoHelper compensacaoHelper = new CompensacaoDevolucaoHelper();
				compensacaoHelper.validarCompensacao(notasConfirmadas);
			}
		});

		return dadosBarramento;
	}

	/**
	 * Reads the request's notas/empresa entries into a map of company code to contingency text. A
	 * missing notas element gives an empty map, and a repeated company code keeps the last value.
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
	 * The map is keyed by company code (CODEMP), not by note, so notes that share a company
	 * collapse into one entry: notes 10 and 11 of company 1 give {1: that company's
	 * CONTINGENCIANFE}. The statement, result set and connection are released in finally.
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
	 * Only an InvalidXMLException anywhere in the cause chain is absorbed: the note is removed
	 * through the caller's iterator, which must be the one driving the current loop, and its
	 * message is recorded. Any other exception is rethrown unchanged.
	 */
	protected void tratarXmlInvalido(Iterator<DocumentoEletronico> ite, DocumentoEletronico nfe, Exception e) throws Exception {
		if (ExceptionIterator.isCausedBy(e, InvalidXMLException.class)) {
			ite.remove();
			String erros = formatErrorMessage(e.getMessage());
			notasComErroValidacaoBasica.add(nfe);
			errosValidacaoBasica.put(nfe.numeroUnico, erros);
		} else {
			throw e;
		}
	}

	protected String formatErrorMessage(String errorMessage) {
		// _CRLF_ markers become the platform line separator; the pattern holds no regex
		// metacharacters, so replaceAll works as a literal replace.
		String erros = errorMessage.replaceAll("_CRLF_", System.getProperty("line.separator"));
		// Capped at 4000 characters: a 4500-character message keeps its first 4000 characters,
		// trimmed.
		if (erros.length() > 4000) {
			erros = erros.substring(0, 4000).trim();
		}
		return erros;
	}

	public void setCancelamentoContext(CentralCabecalhoNota.CancelamentoNotaCtx cancelCtx) {
		this.cancelamentoContext = cancelCtx;
	}

	/**
	 * Applies one status to every note in turn.
	 */
	private void updateStatusNotas(Collection<DocumentoEletronico> notas, String status) throws Exception, PersistenceException {
		for (DocumentoEletronico nfe : notas) {
			updateStatusNota(nfe, status);
		}

	}

	/**
	 * Moves a denied note to the denial operation type (TOP) and undoes its side effects: it
	 * removes asset rows, points the header to the TOP, zeroes the attended quantity of linked
	 * order rows, turns off the stock, third-party and reservation flags on each item, and deletes
	 * the financial rows. CT-e takes the TOP from CODTOPDENEGCTE. Other notes take it from
	 * CODTIPOPERDENEG, falling back to the "top.nfe.denegada" parameter when that field is zero or
	 * negative. A non-positive code after that throws.
	 */
	static public void trocaTopDenegada(DynamicVO notaVO, EntityFacade dwfFacade, PersistentLocalEntity notaEntity) throws Exception {
		boolean ehCTe = ComercialUtils.ehCTE(notaVO);

		int codigoTop = ehCTe ? notaVO.asInt("TipoOperacao.CODTOPDENEGCTE") : notaVO.asInt("TipoOperacao.CODTIPOPERDENEG");

		if (!ehCTe && codigoTop <= 0) {
			BigDecimal paramTOPNFEDENEG = (BigDecimal) MGECoreParameter.getParameter("top.nfe.denegada");
			codigoTop = paramTOPNFEDENEG.intValue();
		}

		if (codigoTop <= 0) {
			if (ehCTe) {
				throw new Exception("A Top para CT-e denegada deve ser informada " + "no campo \"Tipo Operação CT-e Denegado\" da Top do CT-e.");
			} else {
				throw new IllegalStateException("Nota Denegada. Parâmetro TOPNFEDENEG deve ter uma TOP informada.");
			}
		}

		// The finder may return nothing, either because the code does not exist or because the
		// user cannot see it; the message covers both cases.
		FinderWrapper finder = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[] { BigDecimal.valueOf(codigoTop) });
		Collection<DynamicVO> tops = dwfFacade.findByDynamicFinderAsVO(finder);

		if (tops.isEmpty()) {
			StringBuffer msgErro = new StringBuffer();

			msgErro.append("A TOP ").append(codigoTop);
			msgErro.append(" configurada para ").append(ehCTe ? "CT-e" : "nota");
			msgErro.append(" denegada não existe ou não pode ser " + "utilizada pelo usuário logado.");

			throw new Exception(msgErro.toString());
		}

		DynamicVO topVO = tops.iterator().next();

		// Rejects a denial TOP that would move stock or raw-material stock, before any row is
		// changed.
		validaTopDenegadaPendenteRetorno(topVO, DENEGADA);

		dwfFacade.removeByCriteria(new FinderWrapper("BemNotafiscal", "this.NUNOTA = ?", new Object[] { notaVO.asBigDecimal("NUNOTA") }));

		notaVO.setProperty("CODTIPOPER", topVO.asBigDecimal("CODTIPOPER"));
		// DHTIPOPER takes the TOP's DHALTER, so the note refers to the TOP version it was moved
		// to.
		notaVO.setProperty("DHTIPOPER", topVO.asTimestamp("DHALTER"));

		// With no entity given, only the VO is changed, and persisting it is left to the caller.
		if (notaEntity != null) {
			notaEntity.setValueObject((EntityVO) notaVO);
		}

		FinderWrapper itensFinder = new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { notaVO.asBigDecimal("NUNOTA") });
		Collection<PersistentLocalEntity> itensNota = dwfFacade.findByDynamicFinder(itensFinder);

		// Matches link rows of this item whose origin is another note with attended quantity, and
		// only when the origin item belongs to a note in status "L" with delivered quantity; only
		// the first match is zeroed.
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
			DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
			FinderWrapper finderVar = new FinderWrapper("CompraVendavariosPedido", where.toString(), new Object[] {
					itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA") });

			Collection<?> variosPedidos = dwfFacade.findByDynamicFinder(finderVar);

			if (!variosPedidos.isEmpty()) {
				PersistentLocalEntity variosPedidosEntity = (PersistentLocalEntity) variosPedidos.iterator().next();
				DynamicVO variosPedidoVO = (DynamicVO) variosPedidosEntity.getValueObject();

				variosPedidoVO.setProperty("QTDATENDIDA", BigDecimal.ZERO);

				variosPedidosEntity.setValueObject((EntityVO) variosPedidoVO);
			}

			itemVO.setProperty("ATUALESTOQUE", BigDecimal.ZERO);
			itemVO.setProperty("ATUALESTTERC", "N");
			itemVO.setProperty("TERCEIROS", "N");
			itemVO.setProperty("RESERVA", "N");

			itemEntity.setValueObject((EntityVO) itemVO);
		}

		try {
			// The property is set only around the financial removal and is removed in finally,
			// even when the removal fails.
			JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);

			FinderWrapper financeiroFinder = new FinderWrapper("Financeiro", "this.NUNOTA = ? ", new Object[] { notaVO.asBigDecimal("NUNOTA") });
			dwfFacade.removeByCriteria(financeiroFinder);
		} finally {
			JapeSessionContext.removeProperty("br.com.meldaria.com.CentralCompraVenda");
		}
	}

	/**
	 * Rejects the TOP when ATUALEST is non-empty and not "N", or when ATUALESTMP is not zero;
	 * otherwise it returns the same VO. For example, tipo DENEGADA with ATUALEST "E" throws a
	 * message naming parameter TOPNFEDENEG.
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
			throw new IllegalArgumentException("Tipo inválido!");
		}

		if (!StringUtils.isEmpty(topAtualizaEstoque) && !"N".equals(topAtualizaEstoque)) {
			throw new Exception("Nota " + status + ". Parâmetro " + nomeParam + ", a TOP não pode atualizar estoque.");
		}

		if (tipoOperacaoVO.asInt("ATUALESTMP") != 0) {
			throw new Exception("Nota " + status + ". Parâmetro " + nomeParam + ", a TOP não pode atualizar estoque de MP.");
		}

		return tipoOperacaoVO;
	}

	/**
	 * Takes the note VO from the cancellation context and applies the full check.
	 */
	public static boolean validarCancelamentoNFE(CentralCabecalhoNota.CancelamentoNotaCtx cancelamentoContext) throws Exception {
		DynamicVO notaVO = cancelamentoContext.cabVO();

		return validarCancelamentoNFE(notaVO, cancelamentoContext);
	}

	/**
	 * Without a context the 7-day window is never checked, so an approved note always returns
	 * true.
	 */
	public static boolean validarCancelamentoNFE(DynamicVO notaVO) throws Exception {
		return validarCancelamentoNFE(notaVO, null);
	}

	/**
	 * Returns true when the note may be cancelled now. It returns false when the note was
	 * registered as a client event asking for a cancellation protocol, and it throws otherwise.
	 * CT-e reads STATUSCTE and DHPROTOCCTE; other notes read STATUSNFE and DHPROTOC. Both fall
	 * back to DTNEG when there is no protocol date.
	 */
	public static boolean validarCancelamentoNFE(DynamicVO notaVO, CentralCabecalhoNota.CancelamentoNotaCtx cancelamentoContext) throws Exception {
		boolean ehCTe = ComercialUtils.ehCTE(notaVO);

		// Status "D" is checked first so that a denied note gets its own message instead of the
		// generic "not approved" one.
		if ((!ehCTe && "D".equals(notaVO.asString("STATUSNFE"))) || (ehCTe && "D".equals(notaVO.asString("STATUSCTE")))) {
			throw new IllegalStateException("Nota " + notaVO.asBigDecimal("NUNOTA") + " DENEGADA não pode ser Cancelada.");
		}

		if ((!ehCTe && !"A".equals(notaVO.asString("STATUSNFE"))) || (ehCTe && !"A".equals(notaVO.asString("STATUSCTE")))) {
			throw new IllegalStateException(
					"Nota " + notaVO.asBigDecimal("NUNOTA") + " não está aprovada na SEFAZ, ela não pode ser cancelada.");
		}

		// Whole days between now and the protocol date, as computed by TimeUtils.getDifference.
		int qtdDiasNeg;
		if (ehCTe) {
			qtdDiasNeg = TimeUtils.getDifference(new Timestamp(System.currentTimeMillis()),
					notaVO.asTimestamp("DHPROTOCCTE") == null ? notaVO.asTimestamp("DTNEG") : notaVO.asTimestamp("DHPROTOCCTE"));
		} else {
			qtdDiasNeg = TimeUtils.getDifference(new Timestamp(System.currentTimeMillis()),
					notaVO.asTimestamp("DHPROTOC") == null ? notaVO.asTimestamp("DTNEG") : notaVO.asTimestamp("DHPROTOC"));
		}

		String ufOrigem = notaVO.asString("Empresa.Cidade.UnidadeFederativa.UF");
		// List of states read as one string; a state counts as allowed when its UF appears
		// anywhere in that text.
		String paramEstadosCancelamento7dias = (String) MGECoreParameter.getParameter("mge.comercial.nfe.estados.cancelamento.168h");

		// Example: a note approved 9 days ago, with a context but no protocol number, returns
		// false when its UF is listed; when it is not listed, it throws.
		if (qtdDiasNeg > 7 && cancelamentoContext != null) {
			CentralCabecalhoNota.ProtocoloCancelamentoNfeAcimaTolerancia protocolo = cancelamentoContext
					.getProtocoloCancelamento(notaVO.asBigDecimal("NUNOTA"));
			boolean cancelamentoCTePeloPortalImportacao = "S"
					.equals(JapeSession.getProperty("br.com.meldaria.mgecom.portalImportacao.cancelamentoCTe", "N"));
			if (protocolo == null || StringUtils.isEmpty(protocolo.getNumeroProtocolo())) {
				// Fora do prazo: nos estados permitidos, pede ao cliente o protocolo de cancelamento
				if (!StringUtils.isEmpty(paramEstadosCancelamento7dias) && paramEstadosCancelamento7dias.indexOf(ufOrigem) >= 0
						|| cancelamentoCTePeloPortalImportacao) {
					Element nota = new Element("nota");

					XMLUtils.setAttibuteValue(nota, "nuNota", notaVO.asBigDecimal("NUNOTA"));
					XMLUtils.setAttibuteValue(nota, "numeroNota", notaVO.asBigDecimal("NUMNOTA"));
					if (ehCTe) {
						XMLUtils.setAttibuteValue(nota, "ehCTe", Boolean.TRUE);
					}

					// Reuses the pending event element so several notes collect under one
					// "cancelamento" element.
					if (ServiceContext.getCurrent().hasClientEvent(CLIENT_ID_NFE_ACIMA_TOLERANCIA)) {
						Element cancelamento = (Element) ServiceContext.getCurrent().getClientEvents().get(CLIENT_ID_NFE_ACIMA_TOLERANCIA);
						cancelamento.addContent(nota);
					} else {
						Element cancelamento = new Element("cancelamento");

						cancelamento.addContent(nota);

						ServiceContext.getCurrent().addClientEvent(CLIENT_ID_NFE_ACIMA_TOLERANCIA, cancelamento);

					}
					return false;
				}

				throw new Exception("Cancelamento de NF-e só pode ser feito em até 7 dias a partir da autorização da nota.");
			}
		}

		return true;
	}

	/**
	 * Size of the compact UTF-8 serialization; multibyte characters count more than one byte each.
	 */
	protected int getXmlSizeInBytes(Element element) {
		try {
			return xmlOut.outputString(element).getBytes(XML_NFE_ENCODING).length;
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException("Erro ao estimar o tamanho do XML", e);
		}
	}

	/**
	 * Only the batch number is stored; the company argument is not used here.
	 */
	protected void persistirLote(Empresa empresa, LoteNFe novoLoteNFe) throws Exception {
		persistirLote(novoLoteNFe.numeroLote);
	}

	protected void persistirLote(BigDecimal nuLote) throws Exception {
		// Starts from the entity's default values and sets only NULOTE.
		DynamicVO loteVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("LoteNotaFiscalEletronica");

		loteVO.setProperty("NULOTE", nuLote);

		dwfFacade.createEntity("LoteNotaFiscalEletronica", (EntityVO) loteVO);
	}

	abstract protected Map<String, String> buildParams(Empresa empresa);

	abstract protected void addCustomParams(Map<String, String> params, int tipoEmissao, int codigoModelo) throws Exception;

	/**
	 * Delegates with no status filter and emission code -1.
	 */
	protected void carregaEmpresasAgrupandoNotas(Collection<BigDecimal> numerosNotas) throws Exception {
		carregaEmpresasAgrupandoNotas(numerosNotas, null, -1);
	}

	protected void carregaEmpresasAgrupandoNotas(Collection<BigDecimal> numerosNotas, String filtroStatusNFe) throws Exception {
		carregaEmpresasAgrupandoNotas(numerosNotas, filtroStatusNFe, -1);
	}

	protected abstract void removeEmpresasSemNotasValidas();

	abstract protected void validarXmlsNotas() throws Exception;

	abstract protected void gerarXmlNotas(boolean gerarNovos) throws Exception, SQLException;

	/**
	 * A note with no recorded error gets a null message in its follow-up.
	 */
	protected void adicionaAcompanhamentosNotas(Iterable<DocumentoEletronico> notas) throws Exception, PersistenceException {
		for (DocumentoEletronico nfe : notas) {
			adicionaAcompanhamento(nfe, errosValidacaoBasica.get(nfe.numeroUnico));
		}
	}

	protected void adicionaAcompanhamento(DocumentoEletronico nfe, String ocorrencia) throws Exception, PersistenceException {
		ComercialUtils.addAcompanhamentoNota(nfe.numeroUnico, ocorrencia);
	}

	protected abstract void resetStatusNotas() throws PersistenceException, Exception;

	protected abstract void updateStatusNota(DocumentoEletronico nfe, String status) throws Exception, PersistenceException;

	abstract public Element consultarStatusDaNota(BigDecimal nuNota) throws Exception;

	protected abstract void carregaEmpresasAgrupandoNotas(Collection<BigDecimal> numerosNotas, String filtroStatusNFe, int codigoEmissao)
			throws Exception;

	abstract protected int carregaLotes() throws Exception;

	protected abstract void processarCompensacao() throws Exception;

	protected abstract void processaRetornoLotes() throws ParseException, Exception, PersistenceException;

	abstract protected Namespace getNamespace();

	abstract protected void marcarStatusNotaComoAguardandoCorrecao(DocumentoEletronico nfe, Element retornoXml, DynamicVO notaVO)
			throws Exception;

	abstract protected String mensagemEmailNota(DynamicVO notaVO, int codModDoc) throws Exception;

	abstract protected String buildAssuntoEmailNota(DynamicVO notaVO, int codModDoc);

	protected Timestamp parseDataRecebimento(Element xmlRetorno) throws ParseException {
		// Searches the whole return tree; when dhRecbto is absent the result is null.
		Element dhRecbto = XMLUtils.SimpleXPath.selectSingleNode(xmlRetorno, ".//dhRecbto");

		if (dhRecbto != null) {
			return new Timestamp(formatDhRecebimento.parse(dhRecbto.getText()).getTime());
		}

		return null;
	}

	/**
	 * Walks companies, models, batches and notes, and queues e-mail for each note whose status is
	 * "A", reloading its header so the recipient and company fields are current.
	 */
	protected void enviarEmails() throws Exception {
		for (Empresa empresa : empresas) {
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				for (LoteNFe loteNFe : modeloDocumento.lotes) {
					for (DocumentoEletronico nfe : loteNFe.notas) {
						if (nfe.status == "A") {
							DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nfe.numeroUnico);

							enviarEmailNota(notaVO);
						}
					}
				}
			}
		}
	}

	abstract protected void buscarProcessamentoLotes() throws Exception;

	protected abstract void solicitaImpressoes() throws Exception;

	protected abstract void carregarXmlNotas() throws Exception;

	/**
	 * Wraps attachment generation in a session of its own; the session is closed whether or not
	 * generation throws.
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
	 * Each note is sent by the abstract per-note overload; an empty collection does nothing.
	 */
	public void enviarEmailXMLNota(Collection<BigDecimal> lisNotasSelecionadas) throws Exception {
		if (lisNotasSelecionadas.isEmpty()) {
			return;
		}

		Iterator<?> ite = lisNotasSelecionadas.iterator();
		while (ite.hasNext()) {
			BigDecimal nuNota = (BigDecimal) ite.next();
			enviarEmailXMLNota(nuNota);
		}
	}

	/**
	 * Null gives an empty string; _CRLF_ becomes "\n" with no length limit, unlike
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

	/**
	 * Queues one e-mail per note recipient, then one per carrier recipient. With no note recipient
	 * it returns before the carrier step, so the carrier gets nothing either.
	 */
	protected void enviarEmailNota(DynamicVO notaVO) throws Exception, PersistenceException {
		List<String> emailsDestinatarios = getDestinatarios(notaVO);
		if (emailsDestinatarios.isEmpty()) {
			return;
		}
		String tipoGerBoleto = (String) notaVO.asString("Parceiro.TIPGERBOLCENT");
		// Tests tipoGerBoleto with indexOf on "E-A": "E" and "A" attach boletos, "B" does not; "-"
		// would also match.
		boolean anexarBoletos = (StringUtils.getEmptyAsNull(tipoGerBoleto) != null && (("E-A").indexOf(tipoGerBoleto) != -1));

		int codModDoc = notaVO.asInt("TipoOperacao.CODMODDOC");
		String assunto = buildAssuntoEmailNota(notaVO, codModDoc);
		String mensagem = mensagemEmailNota(notaVO, codModDoc);

		Collection<BigDecimal> anexos = null;
		for (String mailDest : emailsDestinatarios) {
			// Attachments are rebuilt for each recipient because criaEmailNaFila adds the boleto
			// ids to the collection it receives.
			anexos = buildAnexosEmailNota(notaVO);
			criaEmailNaFila(mailDest, assunto, mensagem, anexos, notaVO.asBigDecimal("NUNOTA"), anexarBoletos,
					notaVO.asBigDecimal("Empresa.EmpresaFinanceiro.CODSMTP"));
		}
		// Envia o e-mail também para a transportadora da nota, se houver
		List<String> emailsDestinatariosTransportadora = getDestinatariosTransportadora(notaVO);
		if (emailsDestinatariosTransportadora.isEmpty()) {
			return;
		}

		for (String mailDestTransp : emailsDestinatariosTransportadora) {
			anexos = buildAnexosEmailNota(notaVO);
			// Carrier e-mails go through the overload that passes anexaBoleto false, so they never
			// carry boletos.
			criaEmailNaFila(mailDestTransp, assunto, mensagem, anexos, notaVO.asBigDecimal("NUNOTA"),
					notaVO.asBigDecimal("Empresa.EmpresaFinanceiro.CODSMTP"));
		}
	}

	/**
	 * With no carrier (CODPARCTRANSP 0) the list is empty. When the company's NFE setting is "2"
	 * the company e-mail is used; otherwise the carrier's EMAILNFE is used, with "," and ";" both
	 * accepted as separators. A missing e-mail adds a warning to the report.
	 */
	private List<String> getDestinatariosTransportadora(DynamicVO notaVO) {
		List<String> destinatarios = new ArrayList<String>();

		if (notaVO.asInt("CODPARCTRANSP") == 0) {
			return destinatarios;
		}
		if ("2".equals(notaVO.asString("Empresa.EmpresaFinanceiro.NFE"))) {
			String emailDest = notaVO.asString("Empresa.EMAIL");

			if (StringUtils.isEmpty(emailDest)) {
				relatorioServicos.addAviso(notaVO.asBigDecimal("NUNOTA"),
						"Amb.Homologação NFE: E-mail da empresa " + "\"" + notaVO.asBigDecimal("CODEMP") + "\" não foi definido.");
			} else {
				destinatarios.add(emailDest.trim());
			}
		} else {
			String emailDest = notaVO.asString("Transportadora.EMAILNFE");
			if (StringUtils.isEmpty(emailDest)) {
				relatorioServicos.addAviso(notaVO.asBigDecimal("NUNOTA"),
						"E-mail da transportadora " + "\"" + notaVO.asBigDecimal("CODPARCTRANSP") + "\" não foi definido.");
			} else {
				// Example: "x, ;y" becomes "x; ;y", which splits to "x", " ", "y"; the blank part
				// is skipped, giving [x, y].
				emailDest = emailDest.replace(",", ";");
				String[] emails = emailDest.split(";");
				for (String m : emails) {
					if (StringUtils.getEmptyAsNull(m) != null) {
						destinatarios.add(m.trim());
					}
				}
				return destinatarios;
			}
		}

		return destinatarios;
	}

	/**
	 * No boletos and no SMTP code.
	 */
	protected void criaEmailNaFila(String destinatario, String assunto, String mensagem, Collection<BigDecimal> anexos, BigDecimal nuNota)
			throws Exception, PersistenceException {
		criaEmailNaFila(destinatario, assunto, mensagem, anexos, nuNota, false);
	}

	protected abstract Collection<BigDecimal> buildAnexosEmailNota(DynamicVO notaVO) throws Exception;

	/**
	 * No SMTP code.
	 */
	protected void criaEmailNaFila(String destinatario, String assunto, String mensagem, Collection<BigDecimal> anexos, BigDecimal nuNota,
			boolean anexaBoleto) throws Exception, PersistenceException {
		criaEmailNaFila(destinatario, assunto, mensagem, anexos, nuNota, anexaBoleto, null);
	}

	/**
	 * No boletos.
	 */
	protected void criaEmailNaFila(String destinatario, String assunto, String mensagem, Collection<BigDecimal> anexos, BigDecimal nuNota,
			BigDecimal codSMTP) throws Exception, PersistenceException {
		criaEmailNaFila(destinatario, assunto, mensagem, anexos, nuNota, false, codSMTP);
	}

	/**
	 * Creates the queue row first, so its generated CODFILA exists for the attachment links. The
	 * message goes out as HTML, pending, with at most 3 send attempts and the note number in
	 * NUCHAVE. CODSMTP may be null.
	 */
	private void criaEmailNaFila(String destinatario, String assunto, String mensagem, Collection<BigDecimal> anexos, BigDecimal nuNota,
			boolean anexaBoleto, BigDecimal codSMTP) throws Exception, PersistenceException {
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

		// When the parameter is on, the logged-in user is stored as sender so replies go to that
		// user.
		boolean useReplyTo = (Boolean) MGECoreParameter.getParameter("mge.responder.email.usuario.logado");
		if (useReplyTo) {
			filaVO.setProperty("CODUSUREMET", AuthenticationInfo.getCurrent().getUserID());
		}

		PersistentLocalEntity filaEntity = dwfFacade.createEntity("MSDFilaMensagem", (EntityVO) filaVO);
		filaVO = (DynamicVO) filaEntity.getValueObject();

		BigDecimal codFila = filaVO.asBigDecimal("CODFILA");

		// Boleto attachment ids are appended to the caller's collection before the links are
		// created.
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
	 * Returns the VO read back from the created entity, so generated fields such as the attachment
	 * key are filled.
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
	 * Reads the note's existing XML row from the subclass's entity and stores the signed
	 * cancellation XML, compact, in XMLCANC.
	 */
	protected void salvarXmlCancelamento(BigDecimal numeroNota, Document xmlCancelamentoAssinado) throws Exception, PersistenceException {

		PersistentLocalEntity arquivoNotaEntity = dwfFacade.findEntityByPrimaryKey(getInstanceNameArquivosXML(), numeroNota);
		DynamicVO arquivoNotaVO = (DynamicVO) arquivoNotaEntity.getValueObject();

		arquivoNotaVO.setProperty("XMLCANC", xmlOut.outputString(xmlCancelamentoAssinado).toCharArray());

		arquivoNotaEntity.setValueObject((EntityVO) arquivoNotaVO);
	}

	abstract protected String getRootTagName();

	abstract protected String getProtocoloTagName();

	abstract protected String getTagVersao(String tagName, int codigoModelo, Empresa empresa) throws Exception;

	abstract protected String getColumnNameTipoEmissao();

	protected String getTipoAnexo(DynamicVO notaVO) {
		// A missing attachment type defaults to "X", and the result is always upper case.
		String tipoAnexo = notaVO.asString("Parceiro.TIPANEXONFE");

		if (tipoAnexo == null) {
			tipoAnexo = "X";
		}

		return tipoAnexo.toUpperCase();
	}

	/**
	 * Utiliza os seguintes campos da {@link br.com.meldaria.jape.vo.DynamicVO}:
	 * <ul>
	 * <li>Amb. de homologação: o campo {@code EMAIL} de {@code TSIEMP} da empresa
	 * da nota.</li>
	 * <li>Amb. de Produção: o campo EMAILNFE de TGFPAR do parceiro da nota,
	 * podendo conter vários e-mails separados por ; ou ,.</li>
	 * </ul>
	 * Quando o e-mail não está definido, registra um aviso no relatório de
	 * serviços.
	 *
	 * @return e-mails dos destinatários da nota.
	 */
	protected List<String> getDestinatarios(DynamicVO notaVO) {
		// Example for the production branch: "x,y; z" becomes [x, y, z] after the separators are
		// unified, blank parts are skipped and each part is trimmed.
		List<String> destinatarios = new ArrayList<String>();
		if ("2".equals(notaVO.asString("Empresa.EmpresaFinanceiro.NFE"))) {
			String emailDest = (String) notaVO.asString("Empresa.EMAIL");

			if (StringUtils.isEmpty(emailDest)) {
				relatorioServicos.addAviso(notaVO.asBigDecimal("NUNOTA"),
						"Amb.Homologação NFE: E-mail da empresa " + "\"" + notaVO.asBigDecimal("CODEMP") + "\" não foi definido.");
			} else {
				destinatarios.add(emailDest.trim());
			}
		} else {
			String emailDest = (String) notaVO.asString("Parceiro.EMAILNFE");

			if (StringUtils.isEmpty(emailDest)) {
				relatorioServicos.addAviso(notaVO.asBigDecimal("NUNOTA"),
						"Amb.Produção NFE: E-mail do parceiro " + "\"" + notaVO.asBigDecimal("CODPARC") + "\" não foi definido.");
			} else {
				emailDest = emailDest.replace(",", ";");
				String[] emails = emailDest.split(";");
				for (String m : emails) {
					if (StringUtils.getEmptyAsNull(m) != null) {
						destinatarios.add(m.trim());
					}
				}
				return destinatarios;
			}
		}

		return destinatarios;
	}

	abstract protected String getInstanceNameArquivosXML();

	abstract public void enviarEmailXMLNota(BigDecimal nuNota) throws Exception;

	/**
	 * Runs compensation for each note whose status is "A", each in its own transaction, so one
	 * note's rollback does not undo the others. A session is opened on first need only when none
	 * was set, and only a session opened here is closed. The compensation error e-mail is sent
	 * once, after all notes.
	 */
	protected void processarCompensacoes() throws Exception {
		boolean localSession = false;
		try {
			for (Empresa empresa : empresas) {
				for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
					for (LoteNFe loteNFe : modeloDocumento.lotes) {
						for (final DocumentoEletronico docEletronico : loteNFe.notas) {
							if (docEletronico.status == "A") {
								if (japeSession == null) {
									japeSession = JapeSession.open();
									localSession = true;
								}
								japeSession.execWithTX(new JapeSession.TXBlock() {
									public void doWithTx() throws Exception {
										DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
												docEletronico.numeroUnico);
										CompensacaoDevolucaoHelper compensacaoHelper = new CompensacaoDevolucaoHelper();
										// Set inside each transaction before compensation runs for
										// that note.
										JapeSession.putProperty("rollback.without.exception", true);
										compensacaoHelper.processarCompensacao(notaVO, relatorioServicos);
									}
								});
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
		}
	}

	abstract protected void validarLicencaDeUso();

	abstract protected void resolveTiposEmissao(Empresa empresa, ModeloDocumento modeloDocumento) throws Exception;

	/**
	 * Turns a service return into labelled report rows and stores the mapped status in
	 * cStatUltimaConsulta. The service label comes from the emission type: 3 gives "SCAN"; the
	 * type that SvcPorUf returns for the first company's UF gives "SVC-AN" when it is 6 and
	 * "SVC-RS" otherwise; any other type gives "SEFAZ - " followed by the UF.
	 */
	protected void montaRetornoConsulta(NFeServiceReturn nfeServiceReturn, String servico,
			ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe, int tpEmissao) {
		Empresa empresa = empresas.iterator().next();
		String consultarServico = null;
		if (tpEmissao == 3) {
			consultarServico = "SCAN";
		} else {
			if (tpEmissao == SvcPorUf.buscaSvcPorUf(empresa.uf)) {
				if (tpEmissao == 6) {
					consultarServico = "SVC-AN";
				} else {
					consultarServico = "SVC-RS";
				}
			} else {
				consultarServico = new StringBuilder("SEFAZ - ").append(empresa.uf).toString();
			}
		}

		Element nfeServiceReturnEl = nfeServiceReturn.getElement();

		// Fields are read from the first block found, in this order: infProt, then infInut, then
		// infCanc, then the root element.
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
			chNFeEl = infProtEl.getChild("chNFe", getNamespace());
			nProtEl = infProtEl.getChild("nProt", getNamespace());
		} else {
			// The infInut and infCanc branches read only environment, version, status and reason;
			// UF, key, date and protocol stay null and their rows are left out.
			if (infInutEl != null) {
				tpAmbEl = infInutEl.getChild("tpAmb", getNamespace());
				verAplicEl = infInutEl.getChild("verAplic", getNamespace());
				cStatEl = infInutEl.getChild("cStat", getNamespace());
				xMotivoEl = infInutEl.getChild("xMotivo", getNamespace());
			} else {
				if (infCancEl != null) {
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
					chNFeEl = nfeServiceReturnEl.getChild("chNFe", getNamespace());
					nProtEl = nfeServiceReturnEl.getChild("nProt", getNamespace());
				}
			}
		}

		// cStat is read before any null check, so every branch needs a cStat element.
		cStatUltimaConsulta = NFeUtils.StatusServicoNFe.getStatusServicoNFe(Integer.valueOf(cStatEl.getText()));

		Collection<ServicosNFeHelper.ResultadoServico> resultadoServico = new ArrayList<ServicosNFeHelper.ResultadoServico>();

		resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Resultado", servico));
		resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Consultar SEFAZ/SCAN/SVC/DPEC", consultarServico));

		// Only the fields present in the return become rows, after the fixed "Resultado" and
		// service label rows.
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

		// The incremented counter numbers this batch of rows, so several calls in one run add
		// separate entries to the report.
		contadorServicos++;
		relatorioServicosNfe.addRetornoServicos(contadorServicos, resultadoServico);

	}

	public abstract void inutilizarNumeracao(ServicosNFeHelper.InutilizaNFE inutilizacao) throws Exception;

	public abstract void consultarStatusDoServico(BigDecimal codigoEmpresa) throws Exception;
}
