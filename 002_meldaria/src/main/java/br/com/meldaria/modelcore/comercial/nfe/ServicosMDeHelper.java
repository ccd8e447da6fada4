/*
 * Drives the NF-e and CT-e distribution flows for a company: NSU-based distribution queries,
 * downloads by access key, recipient manifestation events, and storage of every result in the
 * import and event tables. The scheduler entry point processaConsultaNotas picks the companies and
 * asks validarConsulta and podeExecutar whether each query type may run. It then loops buscarDFe
 * or buscarDFeCTe, or the older buscarMDe when the configured version is 101 or lower, and finally
 * saves the next allowed run time. Each web-service reply goes through processaRetorno, which
 * stores each received document in EventosDfeRecebidos and hands it to tratarRetorno or
 * tratarRetornoDFeCTe according to its schema. Most methods share mutable instance state (the
 * current company, tipoConsulta, tipoServico, the last NSU values, counters and the pending key
 * lists), so prepararDados must run for a company before the query and manifestation methods use
 * it, and none of this state is synchronized.
 */
package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SASUtil;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;

import org.jdom.Document;
import org.jdom.Element;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.dfe.EventoDFe;
import br.com.meldaria.modelcore.comercial.dfe.EventoDFeCTe;
import br.com.meldaria.modelcore.comercial.dfe.EventoDFeNFe;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.util.Constants;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.io.ByteArrayInputStream;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.zip.GZIPInputStream;
import br.com.meldaria.modelcore.comercial.ImportacaoXMLNotasUtils;
import br.com.meldaria.modelcore.comercial.ImportacaoXmlNotaCompraHelper;
import br.com.meldaria.modelcore.util.enuns.TipoNota;
import java.util.Iterator;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import com.meldaria.util.FinalWrapper;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.sascomm.SASComm;
import java.util.Date;
import java.util.GregorianCalendar;
import br.com.meldaria.modelcore.comercial.CTeXMLUtils;
import br.com.meldaria.modelcore.log.LogIdUtils;

/**
 * Stateful helper. Most public entry points rely on fields filled by build() in the constructor
 * and by prepararDados, and they change tipoServico, tipoConsulta and chaveNFe as they run, so a
 * caller should not expect those fields to keep their values between calls.
 */
public class ServicosMDeHelper {

	/**
	 * Result of a download requested from the screen (telaOrigemMDe 1 with tipoServico 3). Only
	 * buildMsgRetornoDownload fills it, and getMsgRetornoServico turns it into the text shown to
	 * the user.
	 */
	private class MsgRetornoServico {
		private BigDecimal codEmp;
		private String chaveNFe;
		private BigDecimal codStatus;
		private StringBuilder mensagem;
		private int tipoServico;

		/**
		 * Messages are concatenated with no separator, so the empty-zip warning and the SEFAZ
		 * motive end up in one run of text. The builder is created on the first call.
		 */
		public void append(String newMsg) {
			if (mensagem == null) {
				mensagem = new StringBuilder(newMsg);
			} else {
				mensagem.append(newMsg);
			}
		}

		public BigDecimal getCodEmp() {
			return codEmp;
		}

		public BigDecimal getCodStatus() {
			return codStatus;
		}

		public String getChaveNFe() {
			return chaveNFe;
		}

		/**
		 * Returns an empty string rather than null when nothing was appended, which lets
		 * getMsgRetornoServico fall back to its success text.
		 */
		public String getMensagem() {
			return mensagem == null ? "" : mensagem.toString();
		}
	}
	/**
	 * Facade used for every entity lookup and JDBC session. It is set first in build() because
	 * getConfiguracaoExecucao, called right after, opens its connection through it.
	 */
	private EntityFacade dwfFacade;
	/**
	 * Web-service parameters for the current company. prepararDados rebuilds them only when the
	 * company changes, and buscarNotasEmitidas replaces them with the CT-e variant from
	 * buildParamsDFeCTe before the CT-e queries.
	 */
	private Map<String, String> param;
	/** Configurações salvas */
	private Element config;
	/**
	 * Current company wrapper. prepararDados compares its codigo with the incoming CODEMP to
	 * decide whether to rebuild this field and param.
	 */
	private Empresa empresa;
	/** Informações da empresa */
	private DynamicVO empresaVO;
	/**
	 * Never reassigned in this class; it is written into CODUSU of new NSUFaltante rows.
	 */
	private BigDecimal codUsuario = BigDecimal.ZERO;
	/**
	 * Last NSU of the NF-e distribution sequence. prepararDados loads it, processaRetorno advances
	 * it from the reply's ultNSU, and atualizarUltimoNSUEmpresa persists it to
	 * ConfiguracaoDFe.ULTNSU once the loop stops. The old buscarMDe service reads and advances it
	 * as well.
	 */
	private BigDecimal ultimoNSU = BigDecimal.ZERO;
	/**
	 * Not reassigned in this class, so the comparison with ultimoNSU in processaRetorno persists
	 * any NSU greater than zero.
	 */
	private BigDecimal startNSU = BigDecimal.ZERO;
	/**
	 * NSU being fetched on its own (tipoServico 2). It stays set after buscarNSUFaltante, so later
	 * queries sleep before going out, and atualizarNSUFaltante uses it to find the NSUFaltante row
	 * to close.
	 */
	private BigDecimal nsuFaltante;
	/**
	 * Pause in milliseconds between consecutive SEFAZ calls. It comes from the parameter
	 * intervalo.consulta.job.mde, with a floor of 1000.
	 */
	private int tempoEntreExec;
	/**
	 * Counts replies that repeat the same ultNSU. processaRetorno zeroes it at the start of every
	 * call, while buscarMDe keeps it across loop iterations.
	 */
	private int qtdConsultasUltNSU = 0;
	private int qtdNotasLocalizadas = 0;
	private int qtdNotasAtualizadas = 0;
	private int versaoMDe;
	/**
	 * 0 - NF-e
	 * 1 - CT-e
	 */
	private int tipoServico = 0;
	/**
	 * Threshold in minutes, compared with TimeUtils.getDifferenceInMinutes when the same NSU keeps
	 * coming back.
	 */
	private long ONE_MINUTE = 1L;
	/**
	 * Cached result of the last podeExecutar check. With tipo 1, a true value short-circuits later
	 * checks while tipoServico is 0 or downloads are pending.
	 */
	private boolean podeExecutar = false;
	private boolean temLicencaPortalImpXml = false;
	/**
	 * Set by processaRetorno when a 138 reply holds a lot element without docZip children, so that
	 * buildMsgRetornoDownload can warn that no XML came back.
	 */
	private boolean retornoZipVazio = false;
	/**
	 * Access key used by service type 3. downloadXMLNFeDFe sets it for one request only and clears
	 * it in its finally block. processaRetorno uses it in rejection handling and in logs.
	 */
	private String chaveNFe;
	private Timestamp startConsultaUltNSU;
	/** Formato de hora da próxima execução */
	private DateFormat FORMAT_HOUR = new SimpleDateFormat("HH:mm");
    /**
     * Keys waiting for a manifestation event. tratarRetorno adds keys for automatic
     * acknowledgement, and registrarManifestacao(codEmp, operacao, justificativa) sends one evento
     * per key and then clears the list.
     */
    private List<String> chavesNFeParaManifestar = new ArrayList<String>();
	/**
	 * Keys whose full XML should be downloaded later. registrarManifestacao fills it when the
	 * download cannot run at once, and processaChavesParaDownload drains it.
	 */
	private List<String> chavesNFeParaDownload = new ArrayList<>();
	/**
	 * Caller kind. With 0, podeExecutar throws a message with the next allowed time instead of
	 * returning false. With 2, processaChavesParaDownload pauses 30 seconds before the pending
	 * downloads.
	 */
	private int tipoJob;
	private MsgRetornoServico msgRetornoServico;
    //Tela de origem do evento
    private int telaOrigemMDe;
	//Guarda os parametros da chamada do servico. Utilizado para retornar ao cliente no xml da resposta.
	private Element paramsChamadaServico = null;
	/**
	 * Company being processed. Zero makes processaConsultaNotas walk all eligible companies. That
	 * method overwrites the field for each company so that ConfiguracaoDFe lookups target the
	 * right row.
	 */
	private BigDecimal codEmpresa = BigDecimal.ZERO;
	private BigDecimal ultimoNSUCTe = BigDecimal.ZERO;
	private BigDecimal startNSUCTe = BigDecimal.ZERO;
	private BigDecimal nsuCTeFaltante;
	private Timestamp startConsultaUltNSUCTe;
	// Tipo de consulta: N = NF-e, C = CT-e
	private String tipoConsulta = "N";
	/**
	 * CT-e operation type read from the import portal configuration. When it is null, new CT-e
	 * imports are created without CODTIPOPER.
	 */
	private BigDecimal codTipOperCTeTerceiro;
    /**
     * Chosen per company by processaConsultaNotas. buscarNotasEmitidas checks these flags before
     * each query loop, and envioServiceDFeEReturnSefaz calls the CT-e service only when
     * tipoConsulta is C and the CT-e flag is true.
     */
    private boolean executarConsultaCTe = true;
	private boolean executarConsultaNFe = true;
    /**
     * Set by registrarManifestacao(Element, boolean) for multi-record calls when a message was
     * produced, and reset to null at the start of each such call otherwise.
     */
    private Element retornoMultiManifestacoes = null;
	private ServiceContext ctx = null;
	private boolean prefImpNfeParaEmpresaTransp;
	private boolean prefValidarConfOperacaoNFe;
	private boolean prefImpCteParaEmpNaoTomadora;
	private boolean paramEnabledVersionDFeV3;
	private boolean paramConsidCStatXML;
	private boolean paramSalvarLogEmArquivo;
	private boolean paramDfeEmModoDebug;
	private boolean paramTratarCaracEsoDFE;
	/**
	 * Upper bound on the missing NSUs fetched in one buscarNSUFaltante call. It is applied with
	 * TOP for dialect 1 and ROWNUM for dialect 0, and not at all for any other dialect value.
	 */
	private int maxConsultasHora = 19;
	private boolean paramItNSeqEvento;
	/**
	 * Values of tipoConsulta, also stored in the TIPO column of NSUFaltante.
	 */
	private static final String NFE = "N";
	private static final String CTE = "C";
	private static final String RESOURCE_ID_PORTAL_IMPORTACAO_XML_CONFIG = "br.com.meldaria.cac.ImportacaoXMLNota.config";

	/**
	 * telaOrigemMDe 1 marks a request from the screen. podeExecutar then always allows the run,
	 * and a download builds a message readable through getMsgRetornoServico.
	 */
	public ServicosMDeHelper(int tipoJob, int telaOrigemMDe) throws Exception {
		this.tipoJob = tipoJob;
		this.telaOrigemMDe = telaOrigemMDe;
		build();
	}

	public ServicosMDeHelper(int tipoJob) throws Exception {
		this.tipoJob = tipoJob;
		build();
	}

	public ServicosMDeHelper() throws Exception {
		build();
	}

	/**
	 * Restricts processaConsultaNotas to this company. The other constructors leave it at zero,
	 * which means every eligible company.
	 */
	public ServicosMDeHelper(BigDecimal codEmpresa) throws Exception {
		this.codEmpresa = codEmpresa;
		build();
	}

	public void setCodEmpresa(BigDecimal codEmpresa) {
		this.codEmpresa = codEmpresa;
	}

	/**
	 * Loads all configuration once per instance inside its own session, and the order matters.
	 * dwfFacade must exist before getConfiguracaoExecucao, and config must be read before
	 * getVersaoMDe. The three preferences come from the configuration of the currently
	 * authenticated user, so they depend on who builds the helper.
	 */
	private void build() throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			// A negative value lifts the row limit for finders run in this session.
			hnd.setFindersMaxRows(-1);
			this.dwfFacade = EntityFacadeFactory.getDWFFacade();
			// A null result (no stored configuration) later makes podeExecutar refuse scheduled
			// runs and makes validarConsulta defer to podeExecutar.
			this.config = getConfiguracaoExecucao();
			getVersaoMDe();
			this.tempoEntreExec = ((BigDecimal) MGECoreParameter.getParameter("intervalo.consulta.job.mde")).intValue();
			// Example: a parameter of 500 becomes 1000 ms.
			this.tempoEntreExec = Math.max(1000, this.tempoEntreExec);
			resolveConfiguracaoPortalImportacaoXML();
			// True when either of the two licensed options is present. It controls whether
			// VLRNOTA, NUMNOTA and DHEMISS are filled on new import rows.
			this.temLicencaPortalImpXml = SASUtil.temOpcional(new String[] { "30655", "20493" });
			this.prefImpNfeParaEmpresaTransp = getPreferenciasDFe("importarNfeParaTransportadora");
			this.prefValidarConfOperacaoNFe = getPreferenciasDFe("validarManifConfOp");
			this.prefImpCteParaEmpNaoTomadora = getPreferenciasDFe("impCteParaEmpNaoTomadora");
			this.paramEnabledVersionDFeV3 = MGECoreParameter.getParameterAsBoolean("mge.enabled.version.url.evento.recepcao.dfe.3.0.0");
			this.paramConsidCStatXML = MGECoreParameter.getParameterAsBoolean("mge.consid.cstat.conforme.xml");
			this.paramSalvarLogEmArquivo = MGECoreParameter.getParameterAsBoolean("registra.logs.arquivo.mde");
			this.paramDfeEmModoDebug = MGECoreParameter.getParameterAsBoolean("dfe.em.modo.debug");
			this.paramTratarCaracEsoDFE = MGECoreParameter.getParameterAsBoolean("mge.core.converter.xml.dfe.utf8");
			this.paramItNSeqEvento = MGECoreParameter.getParameterAsBoolean("mge.core.itera.nseqevento.mde");
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Makes sure the company's ConfiguracaoDFe row has a value in each next-run column before
	 * scheduling reads it. A null column is seeded from the global ParametroSistema row with the
	 * same key (user 0). When that row does not exist, it is seeded from the current time with
	 * seconds and milliseconds cleared. Existing values are left untouched. Any error is printed
	 * and swallowed, and the method returns what execWithTX returns.
	 */
	private boolean verificaExistenciaParams() throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			return hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					try {
						EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
						PersistentLocalEntity persistent = null;
						DynamicVO parametroVO = null;
						PersistentLocalEntity persistentConfDfe = null;
						DynamicVO confDfeVO = null;
						try {
							// No row yet: a default value object is prepared, and it is created at
							// the end instead of updated.
							persistentConfDfe = dwfFacade.findEntityByPrimaryKey("ConfiguracaoDFe", codEmpresa);
							confDfeVO = (DynamicVO) persistentConfDfe.getValueObject();
						} catch (FinderException f) {
							confDfeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ConfiguracaoDFe");
							confDfeVO.setProperty("CODEMP", codEmpresa);
						}

						// One column per scheduled job: the NF-e query, the download and the CT-e
						// query.
						List<String> params = Arrays.asList("MDEPROXCONSULTA", "MDEPROXDOWNLOAD", "MDEPROXCONSCTE");
						for (String chave : params) {
							try {
								persistent = dwfFacade.findEntityByPrimaryKey("ParametroSistema", new Object[] { chave, BigDecimal.ZERO });
								parametroVO = (DynamicVO) persistent.getValueObject();
								if (confDfeVO.asTimestamp(chave) == null) {
									confDfeVO.setProperty(chave, parametroVO.asTimestamp("DATA"));
								}
							} catch (FinderException f) {
								Timestamp horarioExec = TimeUtils.clearFields(TimeUtils.getNow(), new int[] { Calendar.SECOND, Calendar.MILLISECOND });
								if (confDfeVO.asTimestamp(chave) == null) {
									confDfeVO.setProperty(chave, horarioExec);
								}
							}
						}

						// persistentConfDfe stays null only when the finder above failed, and that
						// choice selects an insert over an update.
						if (persistentConfDfe == null) {
							dwfFacade.createEntity("ConfiguracaoDFe", (EntityVO) confDfeVO);
						} else {
							persistentConfDfe.setValueObject((EntityVO) confDfeVO);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Reads codTipOpCte from the portal's stored configuration. A missing configuration row, or a
	 * missing or non-numeric attribute, is ignored and leaves codTipOperCTeTerceiro null.
	 */
	private void resolveConfiguracaoPortalImportacaoXML() throws Exception {
		try {
			DynamicVO confVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso",
					new Object[] { RESOURCE_ID_PORTAL_IMPORTACAO_XML_CONFIG, "T", BigDecimal.ZERO });
			if (confVO != null) {
				// CONFIG is stored as a character array, hence the cast before the text is parsed.
				Document doc = XMLUtils.buildDocumentFromString(new String((char[]) confVO.getProperty("CONFIG")));
				Element config = doc.detachRootElement();
				if (config != null) {
					try {
						this.codTipOperCTeTerceiro = XMLUtils.getContentChildAsBigDecimal(config, "codTipOpCte");
					} catch (IllegalArgumentException e) {
					}
				}
			}
		} catch (FinderException e) {
		}
	}

	/**
	 * Returns the given handle unchanged or, if it is null, opens a new session with unlimited
	 * finder rows.
	 */
	private JapeSession.SessionHandle verificaSessao(JapeSession.SessionHandle hnd) {
		if (hnd == null) {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
		}
		return hnd;
	}

	/**
	 * Reads the versaoMDe attribute of the saved configuration and caches it, defaulting to 200
	 * when there is no configuration or no attribute. Versions above 101 use the NSU distribution
	 * service. Versions of 101 or below use the older consNFeDest and downloadNFe services.
	 */
	private int getVersaoMDe() {
		if (this.config == null) {
			this.versaoMDe = 200;
		} else {
			BigDecimal versaoConfig = XMLUtils.getAttributeAsBigDecimal(this.config, "versaoMDe");

			this.versaoMDe = versaoConfig == null ? 200 : versaoConfig.intValue();
		}
		return this.versaoMDe;
	}

	/**
	 * Loads the Empresa row only if codEmp differs from the cached one, then runs the full
	 * preparation with it.
	 */
	private void prepararDados(BigDecimal codEmp) throws Exception {
		verificarEmpresa(codEmp);
		prepararDados(this.empresaVO);
	}

	/**
	 * Prepares per-company state before any query. Empresa and param are rebuilt only on a company
	 * change, but the last NSU values are reloaded from the database on every call, so in-memory
	 * progress from an earlier run is replaced by the stored values. For version 101 or below,
	 * both NSU values are reset to zero.
	 */
	private void prepararDados(DynamicVO empVO) throws Exception {
		if ((this.empresa == null) || ((this.empresa != null) && (this.empresa.codigo.intValue() != empVO.asInt("CODEMP")))) {
			this.empresaVO = empVO;
			this.empresa = new Empresa(empVO);
			this.param = buildParams(this.empresa, this.versaoMDe);
		}
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			DynamicVO emprVO = empVO;
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					PersistentLocalEntity persistent = null;
					DynamicVO confDfeVO = null;
					try {
						persistent = ServicosMDeHelper.this.dwfFacade.findEntityByPrimaryKey("ConfiguracaoDFe", emprVO.asBigDecimal("CODEMP"));
						confDfeVO = (DynamicVO) persistent.getValueObject();
						if (ServicosMDeHelper.this.versaoMDe > 101) {
							// ConfiguracaoDFe wins over EmpresaFinanceiro, and each NSU falls back
							// independently. Example: a null ULTNSU in ConfiguracaoDFe and 5000 in
							// EmpresaFinanceiro gives 5000, while any non-null text in
							// ConfiguracaoDFe is used as is.
							ServicosMDeHelper.this.ultimoNSU = BigDecimalUtil.valueOf(confDfeVO.asString("ULTNSU") != null ? confDfeVO.asString("ULTNSU") : emprVO.asString("EmpresaFinanceiro.ULTNSU"));
							ServicosMDeHelper.this.ultimoNSUCTe = BigDecimalUtil.valueOf(confDfeVO.asString("ULTNSUCTE") != null ? confDfeVO.asString("ULTNSUCTE") : emprVO.asString("EmpresaFinanceiro.ULTNSUCTE"));
						} else {
							ServicosMDeHelper.this.ultimoNSU = BigDecimal.ZERO;
							ServicosMDeHelper.this.ultimoNSUCTe = BigDecimal.ZERO;
						}
					} catch (FinderException f) {
						if (ServicosMDeHelper.this.versaoMDe > 101) {
							ServicosMDeHelper.this.ultimoNSU = BigDecimalUtil.valueOf(emprVO.asString("EmpresaFinanceiro.ULTNSU"));
							ServicosMDeHelper.this.ultimoNSUCTe = BigDecimalUtil.valueOf(emprVO.asString("EmpresaFinanceiro.ULTNSUCTE"));
						} else {
							ServicosMDeHelper.this.ultimoNSU = BigDecimal.ZERO;
							ServicosMDeHelper.this.ultimoNSUCTe = BigDecimal.ZERO;
						}
					}
					// Runs inside the same transaction after the NSU load and checks the company's
					// registration against its configured environment.
					RegistroBaseHelper.verificarAmbienteEmpresaRegistro(ServicosMDeHelper.this.empresa.codigo, ServicosMDeHelper.this.empresa.ambiente);
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Manifestation calls and the old download call use the version 101 rules, so
	 * resolveVersionDFe returns 3.00 or 4.00 for them whatever versaoMDe is configured.
	 */
	protected Map<String, String> buildParamsManifestos(Empresa empresa) {
		return buildParams(empresa, 101);
	}

	/**
	 * Builds the map consumed by the SanNFe service calls. If reading the debug parameter fails,
	 * debug.xml.log is simply left out.
	 */
	protected Map<String, String> buildParams(Empresa empresa, int versaoMDe) {
		Map<String, String> params = new HashMap<>();
		params.put("xmlAssinado", "true");
		params.put("uf", empresa.uf);
		params.put("cnpj", empresa.cgc);
		params.put("tipoAmbiente", empresa.ambiente);
		params.put("opcaoEnvio", "998");
		params.put("versao", resolveVersionDFe(versaoMDe));
		try {
			params.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
		} catch (Exception localException) {
		}
		return params;
	}

	/**
	 * Maps the internal version to the service layout version. Example: versaoMDe 200 gives 2.00.
	 * versaoMDe 101 gives 3.00 when the 3.0.0 URL parameter is on, and 4.00 otherwise.
	 */
	public static String resolveVersionDFe(int versaoMDe, boolean enabledVersionDFeV3) {
		String version = null;
		if (versaoMDe > 101) {
			version = "2.00";
		} else {
			if (enabledVersionDFeV3) {
				version = "3.00";
			} else {
				version = "4.00";
			}
		}
		return version;
	}

	private String resolveVersionDFe(int versaoMDe) {
		return resolveVersionDFe(versaoMDe, this.paramEnabledVersionDFeV3);
	}

	/**
	 * Runs the query loops for one company. Each loop calls the service until processaRetorno
	 * reports nothing more to fetch, sleeping tempoEntreExec between calls. For versions above
	 * 101, missing NSUs are fetched first, then rows left in error are reprocessed, and then the
	 * sequential query runs. The CT-e pass repeats the same three steps with the CT-e parameters.
	 */
	private void buscarNotasEmitidas(DynamicVO empVO) throws Exception {
		prepararDados(empVO);
		mensageDebug("Início buscarNotasEmitidas");
		if (this.versaoMDe > 101) {
			// NF-e distribution runs when UTILIZAMDE is S or T, or when the company uses DF-e as a
			// transporter. Only T adds the CT-e pass below.
			if ((Arrays.asList(new String[] { "S", "T" }).contains(empVO.asString("EmpresaFinanceiro.UTILIZAMDE")))
					|| ("S".equals(empVO.asString("EmpresaFinanceiro.UTILIZADFETRANSP")))) {
				this.tipoConsulta = "N";
				if (this.executarConsultaNFe) {
					buscarNSUFaltante();
					tratarDocumentoNaoProcessados();

					while (buscarDFe()) {
						Thread.sleep(this.tempoEntreExec);
					}
				}
				if ("T".equals(empVO.asString("EmpresaFinanceiro.UTILIZAMDE"))) {
					if (this.executarConsultaCTe) {
						this.tipoConsulta = "C";
						// param is replaced here and stays replaced afterwards. prepararDados
						// rebuilds the NF-e map only when a different company is prepared.
						this.param = buildParamsDFeCTe(this.empresa);
						buscarNSUFaltante();
						tratarDocumentoNaoProcessados();

						while (buscarDFeCTe()) {
							Thread.sleep(this.tempoEntreExec);
						}
					}
				}
			}
		} else {
			while (buscarMDe()) {
				Thread.sleep(this.tempoEntreExec);
			}
		}
		// The MD-e messages of the company are cleaned up after all the loops, whichever version
		// path was taken.
		MDeUtils.removerMensagensMDe(this.dwfFacade, empVO.asBigDecimal("CODEMP"));
		mensageDebug("Fim buscarNotasEmitidas");
	}

	/**
	 * Reprocesses the stored cancellation events (type 110111) for the given access keys. It uses
	 * the same path as rows left in error.
	 */
	public void prepararCancelamento(List<String> listaDocumentos) throws Exception {
		FinderWrapper finder = new FinderWrapper("EventosDfeRecebidos", "$IN{this.CHAVEACESSO}IN$ inCollection[0] AND TPEVENT = '110111'", new Object[] { listaDocumentos });
		tratarDocumentoNaoProcessados(finder);
	}

	public void prepararReprocessamento(String listaDocumentos) throws Exception {
		// The list is concatenated into the query, so only numbers separated by commas are accepted
		if (listaDocumentos != null && !listaDocumentos.matches("[0-9\\s,]*")) {
			throw new IllegalArgumentException("Lista de documentos inválida: " + listaDocumentos);
		}
		// Example: the list 10, 11,12 produces NUDFE IN (10, 11,12).
		FinderWrapper finder = new FinderWrapper("EventosDfeRecebidos", "NUDFE IN (" + listaDocumentos + ")");
		tratarDocumentoNaoProcessados(finder);
	}

	/**
	 * Selects this company's received rows of the current document type that are in status E and
	 * still carry content, that is, rows whose processing failed inside processaRetorno. TPDOC 0
	 * is NF-e and 1 is CT-e.
	 */
	private void tratarDocumentoNaoProcessados() throws Exception {
		FinderWrapper finder = new FinderWrapper("EventosDfeRecebidos", "STATUS = ? AND TPDOC = ? AND CODEMP = ? AND (DOCZIP IS NOT NULL OR XMLEVENTO IS NOT NULL)",
				new Object[] { "E", Integer.valueOf("N".equals(this.tipoConsulta) ? 0 : 1), this.empresa.codigo });

		tratarDocumentoNaoProcessados(finder);
	}

	/**
	 * Replays stored distribution documents through tratarRetorno or tratarRetornoDFeCTe, handling
	 * and saving each row independently. Success sets STATUS S with the key and event type.
	 * Failure sets STATUS T with the message. A row without any XML is saved unchanged. Rows
	 * marked T no longer match the status-E finder, so a document that fails again is not picked
	 * up by the next scheduled run.
	 */
	private void tratarDocumentoNaoProcessados(FinderWrapper finder) throws Exception {
		if (finder == null) {
			return;
		}
		// Callers such as prepararCancelamento can arrive without prepararDados, so the company is
		// loaded from codEmpresa here.
		if (empresa == null) {
			DynamicVO empresaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", codEmpresa);
			empresa = new Empresa(empresaVO);
		}
		Collection<PersistentLocalEntity> eventosDfeRecebidos = dwfFacade.findByDynamicFinder(finder);
		EventoDFe eventoDFe = null;
		for (PersistentLocalEntity eventosEntity : eventosDfeRecebidos) {
			DynamicVO eventoVO = null;
			try {
				eventoVO = (DynamicVO) eventosEntity.getValueObject();
				// tipoConsulta is switched for each row and keeps the last row's value afterwards,
				// which affects later uses of the field by this instance.
				if (eventoVO.asBigDecimal("TPDOC").compareTo(BigDecimal.ZERO) == 0) {
					eventoDFe = new EventoDFeNFe();
					tipoConsulta = "N";
				} else {
					eventoDFe = new EventoDFeCTe();
					tipoConsulta = "C";
				}
				eventoDFe.limparCamposReutilizaveis();
				// Rows saved before decompression keep only the base64 gzip payload. It is
				// inflated here and stored back as namespace-free XML text.
				if (StringUtils.isEmpty(eventoVO.asString("XMLEVENTO")) && StringUtils.isNotEmpty(eventoVO.asString("DOCZIP"))) {
					byte[] compressedData = Base64Impl.decode(eventoVO.asString("DOCZIP"));
					GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(compressedData));
					Element docZipEl = XMLUtils.buildDocumentFromStream(gis).getRootElement();
					XMLUtils.setNamespaceRecursively(docZipEl, null);
					eventoVO.setProperty("XMLEVENTO", XMLUtils.elementToString(docZipEl).toCharArray());
				}
				if (StringUtils.isNotEmpty(eventoVO.asString("XMLEVENTO"))) {
					eventoDFe.setNsu(StringUtils.getEmptyAsNull(eventoVO.asString("NSU")));
					eventoDFe.setSchema(StringUtils.getEmptyAsNull(eventoVO.asString("SCHEM")));
					Element xmlElement;
					// With the UTF-8 parameter on, the text is converted before accented
					// characters are replaced. Either way, trocaCaracterAcentuado runs before
					// parsing.
					if (paramTratarCaracEsoDFE) {
						String xml = eventoVO.asString("XMLEVENTO");
						xml = StringUtils.transformUTF8(xml);
						xml = ComercialNFEUtils.trocaCaracterAcentuado(xml);
						xmlElement = XMLUtils.stringToElement(xml);
					} else {
						xmlElement = XMLUtils.stringToElement(ComercialNFEUtils.trocaCaracterAcentuado(eventoVO.asString("XMLEVENTO")));
					}
					XMLUtils.setNamespaceRecursively(xmlElement, null);
					eventoDFe.setXmlEvento(xmlElement);
					if ("N".equals(tipoConsulta)) {
						tratarRetorno(eventoDFe);
					} else {
						tratarRetornoDFeCTe(eventoDFe);
					}
					eventoVO.setProperty("CHAVEACESSO", eventoDFe.getChaveAcesso());
					eventoVO.setProperty("TPEVENT", eventoDFe.getTipoEvento());
					eventoVO.setProperty("STATUS", "S");
				}
			} catch (Exception e) {
				e.printStackTrace();
				String msgErro = e.getMessage() != null ? e.getMessage() : "Sem mensagem de erro.";
				// eventoVO is null only if reading the value object itself failed, and then there
				// is nothing to mark or save.
				if (eventoVO != null) {
					try {
						eventoVO.setProperty("STATUS", "T");
						eventoVO.setProperty("MSGERRO", msgErro);
					} catch (Exception eDnp) {
						eDnp.printStackTrace();
						System.out.println("#DFe: Erro na tratativa de erro ao setar [eventoVO] - Chave [" + StringUtils.getEmptyAsNull(eventoDFe.getChaveAcesso() + "]"));
					}
				} else {
					System.out.println("#DFe: " + msgErro);
				}
			} finally {
				// Grava o evento em transação própria, com sucesso ou erro
				if (eventoVO != null) {
					JapeSession.SessionHandle hnd = null;
					// A clone is saved in a separate transaction, so a row that fails to persist
					// is printed and does not undo the others.
					final DynamicVO dynamicVO = eventoVO.buildClone();
					try {
						hnd = JapeSession.open();
						hnd.execWithTX(new JapeSession.TXBlock() {
							@Override
							public void doWithTx() throws Exception {
								dwfFacade.saveEntity("EventosDfeRecebidos", (EntityVO) dynamicVO);
							}
						});
					} catch (Exception eDnp) {
						eDnp.printStackTrace();
					} finally {
						JapeSession.close(hnd);
					}
				}
			}
		}
	}

	/**
	 * Grava o evento de cancelamento, caso ainda não exista um para a chave de acesso.
	 */
	private void gravarEventoCancelamento(final EventoDFe eventoDFe) throws Exception {
		// Writes at most one cancellation row per access key: if TGFDFEEC already has any row for
		// the key, the method returns. New rows start with STATUS and STATUSREPORT set to I.
		// Errors during the insert are printed and not rethrown.
		BigDecimal qtdCancel = NativeSql.getBigDecimal("COUNT(1)", "TGFDFEEC", "CHAVEACESSO = ?", new Object[] { eventoDFe.getChaveAcesso() });
		if (qtdCancel.compareTo(BigDecimal.ZERO) > 0) {
			return;
		}
		JapeSession.SessionHandle hnd = null;
		final DynamicVO dynamicVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("EventosDfeCancelamento");
		try {
			dynamicVO.setProperty("CODEMP", codEmpresa);
			dynamicVO.setProperty("CHAVEACESSO", eventoDFe.getChaveAcesso());
			dynamicVO.setProperty("NSU", eventoDFe.getNsu());
			dynamicVO.setProperty("XMLEVENTO", XMLUtils.elementToString(eventoDFe.getXmlEvento()).toCharArray());
			dynamicVO.setProperty("TPDOC", eventoDFe.getTipoDocumento());
			dynamicVO.setProperty("STATUS", "I");
			dynamicVO.setProperty("STATUSREPORT", "I");
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					dwfFacade.createEntity("EventosDfeCancelamento", (EntityVO) dynamicVO);
				}
			});
		} catch (Exception eDnp) {
			eDnp.printStackTrace();
		} finally {
			JapeSession.close(hnd);
		}
	}

	private void buscarNSUFaltante() throws Exception {
		// Somente para versões posteriores à 1.01
		if (this.versaoMDe > 101) {
			// Service type 2 makes getDocumentToService send a consNSU request for nsuFaltante or
			// nsuCTeFaltante.
			this.tipoServico = 2;
			ResultSet rsetNsuFaltantes = null;
			JdbcWrapper jdbc = null;
			NativeSql sqlNsuFaltantes = null;
			try {
				jdbc = dwfFacade.getJdbcWrapper();
				jdbc.openSession();

				sqlNsuFaltantes = new NativeSql(jdbc);
				// The row-limit syntax depends on the database dialect. The same maxConsultasHora
				// bound is applied as TOP or as ROWNUM.
				if (1 == jdbc.getDialect()) { // SQL Server
					sqlNsuFaltantes.appendSql("SELECT TOP " + this.maxConsultasHora + " NSU ");
				} else {
					sqlNsuFaltantes.appendSql("SELECT NSU ");
				}
				sqlNsuFaltantes.appendSql("FROM TGFNSUF ");
				sqlNsuFaltantes.appendSql("WHERE LOCALIZADO = 'N' ");
				// Only rows not yet found, whose consultation deadline set by adicionarNSUFaltante
				// has not passed.
				sqlNsuFaltantes.appendSql("\t  AND DHLIMCONSULTA >= DBDATE() ");
				sqlNsuFaltantes.appendSql("\t  AND TIPO = :TIPO");
				sqlNsuFaltantes.appendSql("\t  AND (CODEMP = :CODEMP)");

				if (0 == jdbc.getDialect()) { // Oracle
					sqlNsuFaltantes.appendSql("\t  AND ROWNUM <= " + this.maxConsultasHora);
				}
				sqlNsuFaltantes.setNamedParameter("TIPO", "N".equals(tipoConsulta) ? NFE : CTE);
				sqlNsuFaltantes.setNamedParameter("CODEMP", empresa.codigo);
				sqlNsuFaltantes.setScrollableResult(true);
				rsetNsuFaltantes = sqlNsuFaltantes.executeQuery();

				mensageDebug("buscarNSUFaltante antes do while");
				while (rsetNsuFaltantes.next()) {
					if ("N".equals(tipoConsulta)) {
						// The first query of the instance goes out at once. Every later one waits
						// tempoEntreExec, because the field stays non-null after its first
						// assignment.
						if (nsuFaltante != null) {
							Thread.sleep(tempoEntreExec);
						}
						mensageDebug(String.format("buscarNSUFaltante dentro do while NFE nsuFaltante %S", rsetNsuFaltantes.getBigDecimal("NSU")));
						nsuFaltante = rsetNsuFaltantes.getBigDecimal("NSU");
					} else {
						if (nsuCTeFaltante != null) {
							Thread.sleep(tempoEntreExec);
						}
						mensageDebug(String.format("buscarNSUFaltante dentro do while CTE nsuFaltante %S", rsetNsuFaltantes.getBigDecimal("NSU")));
						nsuCTeFaltante = rsetNsuFaltantes.getBigDecimal("NSU");
					}
					// Each missing NSU is a separate request. A 138 reply leads processaRetorno to
					// mark the row as found through atualizarNSUFaltante.
					Element xmlRetorno = envioServiceDFeEReturnSefaz();
					processaRetorno(xmlRetorno);
				}
			} finally {
				NativeSql.releaseResources(sqlNsuFaltantes);
				JdbcUtils.closeResultSet(rsetNsuFaltantes);
				JdbcWrapper.closeSession(jdbc);
			}
		}
		mensageDebug("Fim buscarNSUFaltante");
	}

	/**
	 * One sequential step from the last NSU. The returned flag tells buscarNotasEmitidas whether
	 * to call again.
	 */
	private boolean buscarDFe() throws Exception {
		this.tipoServico = 1;
		Element xmlRetorno = envioServiceDFeEReturnSefaz();
		return processaRetorno(xmlRetorno);
	}

	/**
	 * Sends the distribution request built from the current fields. The CT-e service is used only
	 * when tipoConsulta is C and CT-e querying is enabled, and every other case goes to the NF-e
	 * service. Namespaces are stripped from the reply so that processaRetorno can select elements
	 * by plain names such as retDistDFeInt.
	 */
	private Element envioServiceDFeEReturnSefaz() throws Exception{
		mensageDebug("envioServiceDFeEReturnSefaz início");
		NFeServiceReturn serviceReturn = null;
		if (CTE.equals(tipoConsulta) && executarConsultaCTe) {
            serviceReturn = SanNFe.validatorVersion().cteDistribuicaoDFe(getDocumentToService(), param);
        } else {
            serviceReturn = SanNFe.validatorVersion().nfeDistribuicaoDFe(getDocumentToService(), param);
        }
		
		Element xmlRetorno = serviceReturn.getElement();
		XMLUtils.setNamespaceRecursively(xmlRetorno, null);
		mensageDebug(String.format("envioServiceDFeEReturnSefaz XMLRETORNO: %s", (xmlRetorno != null ? XMLUtils.elementToString(xmlRetorno) : "XML NULO")));
		return xmlRetorno;
	}

	/**
	 * Monta o documento distDFeInt da consulta de distribuição de DF-e.
	 */
	@SuppressWarnings("deprecation")
	public static Document getDocumentToService(PreferenciasConsultaDFe preferenciasConsultaDFe) throws Exception{
		// NF-e requests use version 1.01 and accept service types 1, 2 and 3. CT-e requests use
		// version 1.00 and accept only 1 and 2, and any other value is registered as an error and
		// thrown. A document number longer than 11 characters is sent as CNPJ, otherwise as CPF.
		// Example: ultimo NSU 1234 becomes ultNSU 000000000001234 after left padding to 15 digits.
		Element distDFeIntEl = null;
		if ("N".equals(preferenciasConsultaDFe.getTipoConsulta())) {
			distDFeIntEl = new Element("distDFeInt");
			XMLUtils.setAttibuteValue(distDFeIntEl, "versao", "1.01");
			XMLUtils.addContentElement(distDFeIntEl, "tpAmb", preferenciasConsultaDFe.getEmpresa().ambiente);
			XMLUtils.addContentElement(distDFeIntEl, "cUFAutor", Estado.getCodigoEstado(preferenciasConsultaDFe.getEmpresa().getUf()));
			XMLUtils.addContentElement(distDFeIntEl, StringUtils.getNullAsEmpty(preferenciasConsultaDFe.getEmpresa().getCgc()).length() > 11 ? "CNPJ" : "CPF",
					preferenciasConsultaDFe.getEmpresa().getCgc());

			switch (preferenciasConsultaDFe.getTipoServico()) {
				case 1: // a partir do último NSU
					Element distNSUEl = new Element("distNSU");
					XMLUtils.addContentElement(distNSUEl, "ultNSU", StringUtils.padl(preferenciasConsultaDFe.getUltimoNSU().toString(), 15, '0'));
					distDFeIntEl.addContent(distNSUEl);
					break;
				case 2: // NSU específico
					Element consNSUEl = new Element("consNSU");
					XMLUtils.addContentElement(consNSUEl, "NSU", StringUtils.padl(preferenciasConsultaDFe.getNsuFaltante().toString(), 15, '0'));
					distDFeIntEl.addContent(consNSUEl);
					break;
				case 3: // chave de acesso
					Element consChNFeEl = new Element("consChNFe");
					XMLUtils.addContentElement(consChNFeEl, "chNFe", preferenciasConsultaDFe.getChaveNFe());
					distDFeIntEl.addContent(consChNFeEl);
					break;
				default:
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05654", new Exception("Não foi definido um tipo de serviço válido para o MD-e."));
			}
			// The namespace is applied last, after all children exist, so every child receives it.
			XMLUtils.setNamespaceRecursively(distDFeIntEl, Constants.NAMESPACE);
		} else {
			distDFeIntEl = new Element("distDFeInt");
			XMLUtils.setAttibuteValue(distDFeIntEl, "versao", "1.00");
			XMLUtils.addContentElement(distDFeIntEl, "tpAmb", preferenciasConsultaDFe.getEmpresa().getAmbiente());
			XMLUtils.addContentElement(distDFeIntEl, "cUFAutor", Estado.getCodigoEstado(preferenciasConsultaDFe.getEmpresa().getUf()));
			if (StringUtils.getNullAsEmpty(preferenciasConsultaDFe.getEmpresa().getCgc()).length() > 11) {
				XMLUtils.addContentElement(distDFeIntEl, "CNPJ", preferenciasConsultaDFe.getEmpresa().getCgc());
			} else {
				XMLUtils.addContentElement(distDFeIntEl, "CPF", preferenciasConsultaDFe.getEmpresa().getCgc());
			}
			switch (preferenciasConsultaDFe.getTipoServico()) {
				case 1: // a partir do último NSU
					Element distNSUEl = new Element("distNSU");
					XMLUtils.addContentElement(distNSUEl, "ultNSU", StringUtils.padl(preferenciasConsultaDFe.getUltimoNSU().toString(), 15, '0'));
					distDFeIntEl.addContent(distNSUEl);
					break;
				case 2: // NSU específico
					Element consNSUEl = new Element("consNSU");
					XMLUtils.addContentElement(consNSUEl, "NSU", StringUtils.padl(preferenciasConsultaDFe.getNsuFaltante().toString(), 15, '0'));
					distDFeIntEl.addContent(consNSUEl);
					break;
				default:
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05653", new Exception(
							"Não foi definido um tipo de serviço válido para o DF-e de consulta de CT-e."));
			}
			XMLUtils.setNamespaceRecursively(distDFeIntEl, Constants.NAMESPACE_CTE);
		}
		return new Document(distDFeIntEl);
	}

	/**
	 * Copies instance fields into PreferenciasConsultaDFe. The NSU values are chosen by
	 * tipoConsulta, and the key is passed even when the service type does not use it.
	 */
	private Document getDocumentToService() throws Exception{
		PreferenciasConsultaDFe preferenciasConsultaDFe = new PreferenciasConsultaDFe(empresa, tipoConsulta, tipoServico);
		preferenciasConsultaDFe.setUltimoNSU(NFE.equals(tipoConsulta) ? ultimoNSU : ultimoNSUCTe);
		preferenciasConsultaDFe.setNsuFaltante(NFE.equals(tipoConsulta) ? nsuFaltante : nsuCTeFaltante);
		preferenciasConsultaDFe.setChaveNFe(chaveNFe);
		return getDocumentToService(preferenciasConsultaDFe);
	}

	/**
	 * Interprets one distribution reply and returns true when the caller should query again. The
	 * status code chooses the path: 137 means nothing was found, 138 carries a lot of documents,
	 * and every other status is logged. The counters are reset on entry, so each reply is counted
	 * on its own. When the sequential loop ends (false with service type 1), the final NSU is
	 * persisted and, for NF-e, the pending downloads run.
	 */
	private boolean processaRetorno(Element xmlRetorno) throws Exception {

		mensageDebug("Início processaRetorno");

		retornoZipVazio = false;
		qtdNotasAtualizadas = 0;
		qtdNotasLocalizadas = 0;
		qtdConsultasUltNSU = 0;
		boolean continuarConsulta = false;

		Element retDistDFeInt = XMLUtils.SimpleXPath.selectSingleNode(xmlRetorno, "//retDistDFeInt");

		BigDecimal codStatusResposta = XMLUtils.getContentChildAsBigDecimal(retDistDFeInt, "cStat");

		Timestamp dhResposta = MDeUtils.getDataHoraTimestamp(retDistDFeInt, "dhResp");

		String motivoResp = "Motivo: " + XMLUtils.getContentChildAsString(retDistDFeInt, "xMotivo");

		// A missing ultNSU or maxNSU becomes zero. When both are missing they compare equal, and
		// the sequence ends.
		BigDecimal ultimoNSUDoRetorno = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(retDistDFeInt, "ultNSU"));
		BigDecimal maximoNSU = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(retDistDFeInt, "maxNSU"));
		BigDecimal ultNSUProcessado = null;

		EventoDFe eventoDFe = null;
		if( "N".equals(tipoConsulta) ) {
			// ultNSUProcessado starts at the stored NSU and is advanced document by document to
			// detect gaps.
			ultNSUProcessado = ultimoNSU;
			eventoDFe = new EventoDFeNFe();
		}
		else {
			ultNSUProcessado = ultimoNSUCTe;
			eventoDFe = new EventoDFeCTe();
		}

		eventoDFe.setTipoAmbiente(XMLUtils.getContentChildAsString(retDistDFeInt, "tpAmb"));
		eventoDFe.setCodEmp(empresa.codigo);
		// Number of days a missing NSU stays eligible for individual queries. It is zero when the
		// configuration lacks the attribute.
		int qtdDiasConsNSUFaltante = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(config, "qtdDiasConsNSUFaltante")).intValue();

		switch (codStatusResposta.intValue()) {
			case 137:
				// Nenhum documento localizado
				if (tipoServico == 1) {

					// An ultNSU different from maxNSU means SEFAZ still has more to deliver.
					if (ultimoNSUDoRetorno.compareTo(maximoNSU) != 0) {
						BigDecimal ultimoNSUAuxiliar = null;
						if( "N".equals(tipoConsulta) ) {
							ultimoNSUAuxiliar = ultimoNSU;
						}
						else {
							ultimoNSUAuxiliar = ultimoNSUCTe;
						}

						// Progress: the reply moved past the stored NSU, so the new value is
						// taken, the timer for this NSU restarts and the loop goes on.
						if (ultimoNSUAuxiliar.compareTo(ultimoNSUDoRetorno) != 0) {
							if( "N".equals(tipoConsulta) ) {
								startConsultaUltNSU = TimeUtils.getNow();
								ultimoNSU = ultimoNSUDoRetorno;
							}
							else {
								startConsultaUltNSUCTe = TimeUtils.getNow();
								ultimoNSUCTe = ultimoNSUDoRetorno;
							}
							qtdConsultasUltNSU = 0;
							continuarConsulta = true;
						} else {
							Timestamp inicioConsultaUltNSU = null;
							if( "N".equals(tipoConsulta) ) {
								inicioConsultaUltNSU = startConsultaUltNSU;
							}
							else {
								inicioConsultaUltNSU = startConsultaUltNSUCTe;
							}

							// Same NSU again. The loop stops and logs only once the counter
							// exceeds one and at least ONE_MINUTE has passed since this NSU was
							// first seen. Otherwise it counts the attempt and retries.
							if (qtdConsultasUltNSU > 1 && TimeUtils.getDifferenceInMinutes(inicioConsultaUltNSU, TimeUtils.getNow()) >= ONE_MINUTE) {
								if (qtdNotasLocalizadas != 0 || qtdNotasAtualizadas != 0) {
									MDeUtils.verificaMensagensProcessamento(dwfFacade, qtdNotasLocalizadas, qtdNotasAtualizadas, empresa, codStatusResposta, dhResposta, tipoServico);
								}
								String motivo = motivoResp + " - A SEFAZ retornou o mesmo NSU em várias tentativas.";
								MDeUtils.gravarLogMensagens(dwfFacade, empresa.codigo, codStatusResposta, dhResposta, motivo, null);
							} else {
								qtdConsultasUltNSU++;
								continuarConsulta = true;
							}
						}
					} else {
						// Caught up (ultNSU equals maxNSU): a log entry is written only when the
						// configuration enables logConsulta.
						if (config != null) {
							if (XMLUtils.getAttributeAsBoolean(config, "logConsulta")) {
								if (qtdNotasLocalizadas != 0 || qtdNotasAtualizadas != 0) {
									MDeUtils.verificaMensagensProcessamento(dwfFacade, qtdNotasLocalizadas, qtdNotasAtualizadas, empresa, codStatusResposta, dhResposta, tipoServico);
								}
								MDeUtils.gravarLogMensagens(dwfFacade, empresa.codigo, codStatusResposta, dhResposta, motivoResp, null);
							}
						}
					}
				}
				// The message for a screen download is prepared whichever branch was taken above.
				buildMsgRetornoDownload(codStatusResposta, motivoResp);
				break;

			case 138:
				// Documentos localizados
				Element loteDistDFeIntEl = XMLUtils.SimpleXPath.selectSingleNode(retDistDFeInt, "//loteDistDFeInt");
				if (loteDistDFeIntEl != null) {
					DynamicVO eventosDfeRecebidos = null;

					// Each docZip is inserted as its own EventosDfeRecebidos row, starting in
					// status I. TPDOC records whether it came from the NF-e or the CT-e pass.
					if (XMLUtils.SimpleXPath.selectNodes(loteDistDFeIntEl, "docZip") != null && XMLUtils.SimpleXPath.selectNodes(loteDistDFeIntEl, "docZip").size() > 0) {
						for (Element docZip : XMLUtils.SimpleXPath.selectNodes(loteDistDFeIntEl, "docZip")) {
							try {
								eventosDfeRecebidos = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("EventosDfeRecebidos");
								eventosDfeRecebidos.setProperty("DOCZIP", StringUtils.getEmptyAsNull(docZip.getText()).toCharArray());
								eventosDfeRecebidos.setProperty("STATUS", "I");
								eventosDfeRecebidos.setProperty("CODEMP", eventoDFe.getCodEmp());
								eventosDfeRecebidos.setProperty("TPDOC", "N".equals(tipoConsulta) ? BigDecimal.ZERO : BigDecimal.ONE);

								eventoDFe.limparCamposReutilizaveis();

								eventoDFe.setNsu(StringUtils.getEmptyAsNull(docZip.getAttributeValue("NSU")));
								eventosDfeRecebidos.setProperty("NSU", eventoDFe.getNsu());

								eventoDFe.setSchema(StringUtils.getEmptyAsNull(docZip.getAttributeValue("schema")));
								eventosDfeRecebidos.setProperty("SCHEM", eventoDFe.getSchema());

								String conteudoDocZip = StringUtils.getEmptyAsNull(docZip.getText());

								if (((tipoServico == 3 && telaOrigemMDe == 1) || (eventoDFe.getNsu() != null)) && eventoDFe.getSchema() != null && conteudoDocZip != null) {

									// Gap detection runs only for sequential queries with a known
									// starting NSU. Example: last processed 100 and this
									// document's NSU 104 record 101, 102 and 103 as missing.
									// ultNSUProcessado then becomes 104, and the next document is
									// compared with it.
									if (tipoServico == 1 && ultNSUProcessado.compareTo(BigDecimal.ZERO) != 0) {
										// Verifica se existe algum NSU faltante e adiciona na tabela de nsu faltante.
										for (ultNSUProcessado = ultNSUProcessado.add(BigDecimal.ONE); BigDecimalUtil.valueOf(eventoDFe.getNsu()).compareTo(ultNSUProcessado) > 0; ultNSUProcessado = ultNSUProcessado
												.add(BigDecimal.ONE)) {
											adicionarNSUFaltante(ultNSUProcessado.toString(), qtdDiasConsNSUFaltante);
										}
									}

									// The docZip content is base64 of a gzip stream. It is
									// inflated and parsed directly from memory.
									byte[] compressedData = Base64Impl.decode(conteudoDocZip);
									GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(compressedData));

									Document doc = XMLUtils.buildDocumentFromStream(gis);
									Element docZipEl = null;
									if (paramTratarCaracEsoDFE) {
										String xml = XMLUtils.documentToString(doc);
										xml = StringUtils.transformUTF8(xml);
										xml = ComercialNFEUtils.trocaCaracterAcentuado(xml);
										docZipEl = XMLUtils.stringToElement(xml);
									} else {
										docZipEl = doc.getRootElement();
									}

									XMLUtils.setNamespaceRecursively(docZipEl, null);
									eventoDFe.setXmlEvento(docZipEl);
									// Marks the document whose NSU equals maxNSU. This lets
									// tratarRetorno send the pending acknowledgement batch even
									// with fewer than 20 keys.
									eventoDFe.setMaxNSUAtingido(StringUtils.isEmpty(eventoDFe.getNsu()) ? false : BigDecimalUtil.valueOf(eventoDFe.getNsu()).compareTo(maximoNSU) == 0);

									eventosDfeRecebidos.setProperty("XMLEVENTO", XMLUtils.elementToString(eventoDFe.getXmlEvento()).toCharArray());

									if( "N".equals(tipoConsulta) ) {
										tratarRetorno(eventoDFe);
									}
									else {
										tratarRetornoDFeCTe(eventoDFe);
									}

									eventosDfeRecebidos.setProperty("CHAVEACESSO", eventoDFe.getChaveAcesso());
									eventosDfeRecebidos.setProperty("TPEVENT", eventoDFe.getTipoEvento());
									eventosDfeRecebidos.setProperty("STATUS", "S");
								}
							} catch (Exception e) {
								// On failure the row is kept in status E with the partial key, the
								// XML and the message, so tratarDocumentoNaoProcessados can retry
								// it on a later run.
								e.printStackTrace();
								String msgErro = e.getMessage() != null ? e.getMessage() : "Sem mensagem de erro.";

								if (eventosDfeRecebidos != null) {
									try {
										eventosDfeRecebidos.setProperty("STATUS", "E");
										eventosDfeRecebidos.setProperty("CHAVEACESSO", eventoDFe.getChaveAcesso());
										eventosDfeRecebidos.setProperty("XMLEVENTO", eventoDFe.getXmlEvento() != null ? XMLUtils.elementToString(eventoDFe.getXmlEvento()).toCharArray() : null);
										eventosDfeRecebidos.setProperty("MSGERRO", msgErro);
										eventosDfeRecebidos.setProperty("DHALTER", TimeUtils.getNow());
									} catch (Exception eDnp) {
										eDnp.printStackTrace();
										System.out.println("#DFe: Erro na tratativa de erro ao setar [eventosDfeRecebidosVO] - Chave [" + StringUtils.getEmptyAsNull(eventoDFe.getChaveAcesso() + "]"));
									}
								}
							} finally {
								if (eventosDfeRecebidos != null) {
									// Once the parsed XML is stored, the compressed copy is
									// dropped so that only one form is kept.
									if (eventosDfeRecebidos.getProperty("XMLEVENTO") != null) {
										eventosDfeRecebidos.setProperty("DOCZIP", null);
									}
									// Each row is inserted in its own transaction through a clone,
									// so a failed insert is printed and the rest of the lot
									// continues.
									final DynamicVO eventosDfeRecebidosVO = eventosDfeRecebidos.buildClone();
									JapeSession.SessionHandle hnd = null;
									try {
										hnd = JapeSession.open();
										hnd.execWithTX(new JapeSession.TXBlock() {
											public void doWithTx() throws Exception {
												dwfFacade.createEntity("EventosDfeRecebidos", (EntityVO) eventosDfeRecebidosVO);
											}
										});
									} catch (Exception eDnp) {
										eDnp.printStackTrace();
									} finally {
										JapeSession.close(hnd);
									}
								}
							}

							// Documents that were not processed still advance the gap baseline
							// when they carry an NSU.
							if (StringUtils.isNotEmpty(eventoDFe.getNsu())) {
								ultNSUProcessado = BigDecimalUtil.valueOf(eventoDFe.getNsu());
							}
						}
					} else {
						// A lot without docZip elements. buildMsgRetornoDownload uses this flag
						// for its warning.
						retornoZipVazio = true;
					}

					// A single missing NSU was found: only its NSUFaltante row changes, and the
					// sequential position is left alone.
					if (tipoServico == 2) {
						atualizarNSUFaltante();
					} else {
						if( "N".equals(tipoConsulta) ) {
							ultimoNSU = ultimoNSUDoRetorno;
						}
						else {
							ultimoNSUCTe = ultimoNSUDoRetorno;
						}

						// Stops at maxNSU, then writes the summary log of included and updated
						// documents.
						if (ultimoNSUDoRetorno.compareTo(maximoNSU) != 0) {
							continuarConsulta = true;
						} else {
							MDeUtils.verificaMensagensProcessamento(dwfFacade, qtdNotasLocalizadas, qtdNotasAtualizadas, empresa, codStatusResposta, dhResposta, tipoServico);
							buildMsgRetornoDownload(codStatusResposta, motivoResp);
						}
					}
				}

				break;

			// Cases 653 and 654 mark the import row for chaveNFe with SITUACAONFE 3. Control then
			// falls through into the 632 handling and the default logging.
			case 653:
			case 654:

				if( chaveNFe != null ) {
					final Collection<PersistentLocalEntity> importacoes = dwfFacade.findByDynamicFinder(new FinderWrapper("ImportacaoXMLNotas", "this.CHAVEACESSO = ? AND this.CODEMP = ? ", new Object[] { chaveNFe, empresa.codigo }));

					if( !importacoes.isEmpty() ) {
						JapeSession.SessionHandle hnd = null;
						try {
							hnd = JapeSession.open();
							hnd.execWithTX(new JapeSession.TXBlock() {
								public void doWithTx() throws Exception {
									PersistentLocalEntity importacao = importacoes.iterator().next();
									DynamicVO importacaoVO = (DynamicVO) importacao.getValueObject();
									importacaoVO.setProperty("SITUACAONFE", "3");
									importacao.setValueObject((EntityVO) importacaoVO);
								}
							});
						} catch (Exception eDnp) {
							eDnp.printStackTrace();
							System.out.println("#DFe: Erro na atualização da situação NFE. Retorno Sefaz[653, 654]  ");
						} finally {
							JapeSession.close(hnd);
						}
					}
				}

			// Only an import that still has no XML gets STATUS 3 and the explanatory observation.
			// Control then falls through into the default logging.
			case 632://Rejeição: Solicitação fora de prazo, a NF-e não esta mais disponível para download

				if( chaveNFe != null ) {
					final Collection<PersistentLocalEntity> importacoes = dwfFacade.findByDynamicFinder(new FinderWrapper("ImportacaoXMLNotas", "this.XML IS NULL AND this.CHAVEACESSO = ? AND this.CODEMP = ? ", new Object[] { chaveNFe, empresa.codigo }));

					if( !importacoes.isEmpty() ) {
						JapeSession.SessionHandle hnd = null;
						try {
							hnd = JapeSession.open();
							hnd.execWithTX(new JapeSession.TXBlock() {
								public void doWithTx() throws Exception {
									PersistentLocalEntity importacao = importacoes.iterator().next();
									DynamicVO importacaoVO = (DynamicVO) importacao.getValueObject();
									importacaoVO.setProperty("STATUS", 3);
									importacaoVO.setProperty("OBSERVACAODFE", "Rejeição: 632 - Solicitação fora de prazo, a NF-e não esta mais disponível para download");
									importacao.setValueObject((EntityVO) importacaoVO);
								}
							});
						} catch (Exception eDnp) {
							eDnp.printStackTrace();
							System.out.println("#DFe: Erro na atualização da situação NFE. Retorno Sefaz[632]  ");
						} finally {
							JapeSession.close(hnd);
						}
					}
				}

			// Reached by every status other than 137 and 138, including the fall-through from the
			// three rejection cases. All of them are logged with chaveNFe and prepared for the
			// screen message.
			default:
				MDeUtils.gravarLogMensagens(dwfFacade, empresa.codigo, codStatusResposta, dhResposta, motivoResp, chaveNFe);
				buildMsgRetornoDownload(codStatusResposta, motivoResp);
		}

		// Runs once, when the sequential loop decides to stop.
		if (!continuarConsulta && tipoServico == 1) {

			if( "N".equals(tipoConsulta) ) {
				// ULTNSU is persisted only here, after the loop, rather than after each reply. A
				// run that stops early therefore resumes from the last saved value, because
				// prepararDados reloads it.
				if (ultimoNSU.compareTo(startNSU) > 0) {
					atualizarUltimoNSUEmpresa();
				}

				// Procura quais NSu fazem lookup de chave da NFe completa para realizar o download.
				processaChavesParaDownload();
			}
			else {
				if (ultimoNSUCTe.compareTo(startNSUCTe) > 0) {
					atualizarUltimoNSUEmpresa();
				}
			}
		}

		mensageDebug(String.format("Fim processaRetorno continuarConsulta %S", continuarConsulta));

		return continuarConsulta;
	}

	/**
	 * Downloads every deferred key one at a time, each waiting tempoEntreExec inside
	 * downloadXMLNFeDFe, and then empties the list.
	 */
	private void processaChavesParaDownload() throws Exception {
		mensageDebug("Início processaChavesParaDownload");

		if (!chavesNFeParaDownload.isEmpty()) {
			// Jobs of kind 2 wait 30 seconds before the first download.
			if (tipoJob == 2) {
				Thread.sleep(30000);
			}

			for (String chaveNFe : chavesNFeParaDownload) {
				downloadXMLNFeDFe(chaveNFe);
			}

			chavesNFeParaDownload.clear();

		}

		mensageDebug("Fim processaChavesParaDownload");
	}

	/**
	 * Builds the screen message only for downloads requested from the screen, so scheduled runs
	 * leave msgRetornoServico untouched. The Motivo: prefix added by processaRetorno is stripped.
	 * Example: a 138 reply without docZip yields the empty-XML warning followed directly by the
	 * SEFAZ motive.
	 */
	private void buildMsgRetornoDownload(final BigDecimal codStatusResposta, final String motivoResp) {
		// Mensagem de retorno só é montada para o download de XML solicitado pela tela
		if (telaOrigemMDe == 1 && tipoServico == 3) {
			msgRetornoServico = new MsgRetornoServico();

			msgRetornoServico.chaveNFe = chaveNFe;
			msgRetornoServico.codEmp = empresa.codigo;
			msgRetornoServico.codStatus = codStatusResposta;
			msgRetornoServico.tipoServico = tipoServico;
			
			if (retornoZipVazio) {
				msgRetornoServico.append("Embora tenha retornado com sucesso, não possui xml na consulta! Aguarde e realize o download novamente");
			}
			
			if (StringUtils.isNotEmpty(motivoResp)) {
				msgRetornoServico.append(StringUtils.replaceString(motivoResp, "Motivo: ", ""));
			}
		}
	}

	/**
	 * Records a gap NSU once, keyed by NSU and type. An existing row is left as it is and keeps
	 * its original deadline. Example: qtdDiasConsNSUFaltante 5 sets DHLIMCONSULTA five days after
	 * the insertion time.
	 */
	private void adicionarNSUFaltante(final String nsu, final int qtdDiasConsNSUFaltante) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {

				public void doWithTx() throws Exception {
					DynamicVO nsuFaltanteVO = null;
					Timestamp dhInclusao = TimeUtils.getNow();
					Timestamp dhLimConsulta = new Timestamp(TimeUtils.add(dhInclusao.getTime(), qtdDiasConsNSUFaltante, Calendar.DAY_OF_MONTH));
					String tipo = "N".equals(tipoConsulta) ? "N" : "C";
					
					try {
						nsuFaltanteVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("NSUFaltante", new Object[] { nsu, tipo });

					} catch (FinderException e) {
						nsuFaltanteVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("NSUFaltante");
						nsuFaltanteVO.setProperty("NSU", nsu);
						nsuFaltanteVO.setProperty("DHINC", dhInclusao);
						nsuFaltanteVO.setProperty("DHLIMCONSULTA", dhLimConsulta);
						nsuFaltanteVO.setProperty("LOCALIZADO", "N");
						nsuFaltanteVO.setProperty("CODUSU", codUsuario);
						nsuFaltanteVO.setProperty("TIPO", tipo);
						nsuFaltanteVO.setProperty("CODEMP", empresa.codigo);
						dwfFacade.createEntity("NSUFaltante", (EntityVO) nsuFaltanteVO);
					}
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Closes the NSUFaltante row for the NSU just fetched by setting LOCALIZADO to S and moving
	 * the deadline to now. A row that no longer exists is ignored.
	 */
	private void atualizarNSUFaltante() throws Exception {

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {

				public void doWithTx() throws Exception {
					try {
						PersistentLocalEntity nsuFaltanteEntity = null;
						if ("N".equals(tipoConsulta)) {
							nsuFaltanteEntity = dwfFacade.findEntityByPrimaryKey("NSUFaltante", new Object[] { nsuFaltante.toString(), "N" });
						} else {
							nsuFaltanteEntity = dwfFacade.findEntityByPrimaryKey("NSUFaltante", new Object[] { nsuCTeFaltante.toString(), "C" });
						}
						DynamicVO nsuFaltanteVO = (DynamicVO) nsuFaltanteEntity.getValueObject();
						nsuFaltanteVO.setProperty("LOCALIZADO", "S");
						nsuFaltanteVO.setProperty("DHLIMCONSULTA", TimeUtils.getNow());
						nsuFaltanteEntity.setValueObject((EntityVO) nsuFaltanteVO);
					} catch (FinderException e) {
					}
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Writes the NSU of the current document type into ConfiguracaoDFe, creating the row when the
	 * company has none yet. prepararDados reads these columns first on the next run.
	 */
	private void atualizarUltimoNSUEmpresa() throws Exception {
		mensageDebug("Inicio atualizarUltimoNSUEmpresa");

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {

				public void doWithTx() throws Exception {
					try {
						PersistentLocalEntity confDfeEntity = dwfFacade.findEntityByPrimaryKey("ConfiguracaoDFe",
								new Object[] { empresa.codigo });

						DynamicVO confDfeVO = (DynamicVO) confDfeEntity.getValueObject();
						if ("N".equals(tipoConsulta)) { 
							confDfeVO.setProperty("ULTNSU", ultimoNSU.toString());
						} else {
							confDfeVO.setProperty("ULTNSUCTE", ultimoNSUCTe.toString());
						}
						confDfeEntity.setValueObject((EntityVO) confDfeVO);
					} catch (FinderException ignored) {

						DynamicVO confDfeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ConfiguracaoDFe");
						confDfeVO.setProperty("CODEMP", empresa.codigo);

						if ("N".equals(tipoConsulta)) { 
							confDfeVO.setProperty("ULTNSU", ultimoNSU.toString());
						} else {
							confDfeVO.setProperty("ULTNSUCTE", ultimoNSUCTe.toString());
						}
						dwfFacade.createEntity("ConfiguracaoDFe", (EntityVO) confDfeVO);

						try {
							mensageDebug(ignored.getMessage());
						} catch (Exception ignored2) {
						}
					}
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
		mensageDebug("Fim atualizarUltimoNSUEmpresa");
	}

	/**
	 * Query for versions 101 and below through the consNFeDest service, paged by ultimoNSU. It
	 * returns true while SEFAZ signals continuation (indCont 1) and the NSU keeps changing. Each
	 * summary creates an ImportacaoXMLNotas row or updates its MD-e and NF-e situations, and these
	 * are counted for the final log message.
	 */
	public boolean buscarMDe() throws Exception {
		mensageDebug("Início buscarMDe");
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

		switch (codStatusResposta.intValue()) {

		case 137:
			indicadorContinuacao = XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "indCont");

			// With continuation signalled, a new ultNSU resets the retry state. A repeated one is
			// retried until the counter exceeds one and a minute has passed, and is then logged.
			if (BigDecimal.ONE.equals(indicadorContinuacao)) {
				BigDecimal currentNSU = XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "ultNSU");

				/*
				 * O mesmo NSU pode retornar repetido; a consulta só é encerrada após mais de uma
				 * tentativa e pelo menos um minuto desde o início da consulta desse NSU.
				 */
				if (ultimoNSU.compareTo(currentNSU) != 0) {
					startConsultaUltNSU = TimeUtils.getNow();
					qtdConsultasUltNSU = 0;
					ultimoNSU = currentNSU;
					result = true;
				} else if (qtdConsultasUltNSU > 1 && TimeUtils.getDifferenceInMinutes(startConsultaUltNSU, TimeUtils.getNow()) >= ONE_MINUTE) {
					if (qtdNotasLocalizadas != 0 || qtdNotasAtualizadas != 0) {
						verificaMensagensProcessamento(codStatusResposta, dhResposta);
					}
					String motivo = motivoResp + " - A SEFAZ retornou o mesmo NSU em várias tentativas.";
					MDeUtils.gravarLogMensagens(dwfFacade, empresa.codigo, codStatusResposta, dhResposta, motivo, null);
				} else {
					++qtdConsultasUltNSU;
					result = true;
				}
			} else if (config != null && XMLUtils.getAttributeAsBoolean(config, "logConsulta")) {
				if (qtdNotasLocalizadas != 0 || qtdNotasAtualizadas != 0) {
					verificaMensagensProcessamento(codStatusResposta, dhResposta);
				}
				MDeUtils.gravarLogMensagens(dwfFacade, empresa.codigo, codStatusResposta, dhResposta, motivoResp, null);
			}
			break;
		case 138:

			indicadorContinuacao = XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "indCont");

			for (Element retorno : XMLUtils.SimpleXPath.selectNodes(xmlRetorno, "//ret")) {
				for (Element resumoNota : XMLUtils.SimpleXPath.selectNodes(retorno, "//resNFe")) {
					String chaveNfe = XMLUtils.getContentChildAsString(resumoNota, "chNFe");
					String codSituacaoNota = XMLUtils.getContentChildAsString(resumoNota, "cSitNFe");
					String situacaoMDe = XMLUtils.getContentChildAsString(resumoNota, "cSitConf");

					BigDecimal valorNota = XMLUtils.getContentChildAsBigDecimal(resumoNota, "vNF");
					// Characters 26 to 34 of the 44-digit access key hold the nine-digit document
					// number.
					BigDecimal numeroNota = BigDecimalUtil.valueOf(chaveNfe.substring(25, 34));
					String dhEmissao = XMLUtils.getContentChildAsString(resumoNota, "dEmi");

					Collection<PersistentLocalEntity> importacoes = dwfFacade.findByDynamicFinder(new FinderWrapper(
							"ImportacaoXMLNotas", "this.CHAVEACESSO = ?  AND this.CODEMP = ?", new Object[] { chaveNfe, empresa.codigo }));

					// Unknown key: a new import row is created in its own transaction and linked
					// to a purchase note (TIPMOV C) with the same key, if one exists.
					if (importacoes.size() == 0) {

						JapeSession.SessionHandle hnd = null;
						try {
							hnd = JapeSession.open();
							hnd.execWithTX(new JapeSession.TXBlock() {

								@Override
								public void doWithTx() throws Exception {
									DynamicVO importacaoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ImportacaoXMLNotas");

									Collection<PersistentLocalEntity> notas = dwfFacade.findByDynamicFinder(new FinderWrapper(
											"CabecalhoNota", "this.CHAVENFE = ? AND this.TIPMOV = 'C'  AND this.CODEMP = ?", new Object[] { chaveNfe, empresa.codigo }));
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
											// dEmi carries only the date, so midnight is appended
											// to fit the Timestamp.valueOf format.
											importacaoVO.setProperty("DHEMISS", Timestamp.valueOf(dhEmissao + " 00:00:00"));
										}
									}

									dwfFacade.createEntity("ImportacaoXMLNotas", (EntityVO) importacaoVO);
									MDeUtils.gravarLogRegistros(dwfFacade, importacaoVO, "C");
								}
							});
						} finally {
							JapeSession.close(hnd);
						}
						qtdNotasLocalizadas++;
					} else {

						// Known key: only a change to SITUACAOMDE or SITUACAONFE causes a save and
						// counts as an update.
						PersistentLocalEntity importacao = importacoes.iterator().next();
						final DynamicVO importacaoVO = (DynamicVO) importacao.getValueObject();

						boolean alterou = false;
						if (!StringUtils.getNullAsEmpty(situacaoMDe).equals(importacaoVO.asString("SITUACAOMDE"))) {
							alterou = true;
							importacaoVO.setProperty("SITUACAOMDE", situacaoMDe);
						}

						if (!StringUtils.getNullAsEmpty(codSituacaoNota).equals(importacaoVO.asString("SITUACAONFE"))) {
							alterou = true;
							importacaoVO.setProperty("SITUACAONFE", codSituacaoNota);
						}

						if (alterou) {
							JapeSession.SessionHandle hnd = null;
							try {
								hnd = JapeSession.open();
								hnd.execWithTX(new JapeSession.TXBlock() {

									@Override
									public void doWithTx() throws Exception {
										importacaoVO.setProperty("CODEMP", empresa.codigo);
										importacao.setValueObject((EntityVO) importacaoVO);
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

			// Continuation moves ultimoNSU to the reply's value. Otherwise the summary log is
			// written.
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

		mensageDebug("Fim buscarMDe");
		return result;
	}

	/**
	 * Downloads one key through the distribution service as service type 3. tipoServico and
	 * chaveNFe are swapped in for the request and restored in finally, so the caller's sequential
	 * state is kept even when the request fails. The reply then goes through processaRetorno like
	 * any other.
	 */
	private void downloadXMLNFeDFe(String chaveNFeDownload) throws Exception {

		int oldTipoServico = tipoServico;

		try {
			Thread.sleep(tempoEntreExec);
			// 3: download do XML da NF-e
			tipoServico = 3;
			chaveNFe = chaveNFeDownload;

			Element xmlRetorno = envioServiceDFeEReturnSefaz();

			mensageDebug(String.format("downloadXMLNFe CHAVENFE: %s XML: %s", chaveNFe, xmlRetorno != null ? XMLUtils.elementToString(xmlRetorno) : null));
			processaRetorno(xmlRetorno);

		} finally {
			chaveNFe = null;
			tipoServico = oldTipoServico;
		}
	}

	/**
	 * Default variant used by the query flows: the counters, the acknowledgement queue and the
	 * session closing all apply.
	 */
	public void tratarRetorno(final EventoDFe eventoDFe) throws Exception {
		tratarRetorno(eventoDFe, true);
	}

	/**
	 * Handles one NF-e distribution document according to its schema. resNFe summaries create or
	 * update the ImportacaoXMLNotas row. Event schemas go to processarRetornoEvento. procNFe full
	 * documents fill the existing row with the XML and the parsed fields. With
	 * atualizarVarInternas false, the counters are not touched and no key is queued for
	 * acknowledgement.
	 */
	public void tratarRetorno(final EventoDFe eventoDFe, boolean atualizarVarInternas) throws Exception {

		if (eventoDFe != null && eventoDFe.getCodEmp() == null) {
			eventoDFe.setCodEmp(empresa.codigo);
		}

		Collection<PersistentLocalEntity> importacoes;
		DynamicVO importacaoVO;
		PersistentLocalEntity importacao;
		
		if (eventoDFe.getSchema().contains("resNFe")) {
			eventoDFe.processaXml();
			// Companies identified by CNPJ look up the key within their own rows, while CPF
			// companies search it across all companies.
			if(empresa.getCgc().length() > 11) {
				importacoes = dwfFacade.findByDynamicFinder(new FinderWrapper("ImportacaoXMLNotas", "this.CHAVEACESSO = ? AND this.CODEMP = ? ", new Object[] {eventoDFe.getChaveAcesso(), empresa.codigo}));
			} else {
				importacoes = dwfFacade.findByDynamicFinder(new FinderWrapper("ImportacaoXMLNotas", "this.CHAVEACESSO = ?", new Object[] {eventoDFe.getChaveAcesso()}));
			}
			if (importacoes.size() == 0) {
				JapeSession.SessionHandle hnd = null;
				try {
					hnd = JapeSession.open();
						// Notes issued by the company itself are not imported as received
						// summaries.
						if (eventoDFe.getCnpjCpfEmitente() != null
								&& !eventoDFe.getCnpjCpfEmitente().equals(empresa.cgc)) {
								hnd.execEnsuringTX(new JapeSession.TXBlock() {
									public void doWithTx() throws Exception {
										final DynamicVO importacaoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ImportacaoXMLNotas");
										// Links the import to an existing purchase note with the
										// same key, when there is one.
										Collection<PersistentLocalEntity> notas = dwfFacade.findByDynamicFinder(new FinderWrapper("CabecalhoNota", "this.CHAVENFE = ? AND this.TIPMOV = 'C'", new Object[] {eventoDFe.getChaveAcesso()}));
										if (!notas.isEmpty()) {
											PersistentLocalEntity nota = notas.iterator().next();
											DynamicVO notaVO = (DynamicVO) nota.getValueObject();
											importacaoVO.setProperty("NUNOTA", notaVO.asBigDecimal("NUNOTA"));
										}
										importacaoVO.setProperty("IMPORTADOMDE", "S");
										importacaoVO.setProperty("NOMEARQUIVO", "Arquivo baixado pelo DF-e");
										importacaoVO.setProperty("CODEMP", empresa.codigo);
										importacaoVO.setProperty("SITUACAONFE", eventoDFe.getSituacao());
										importacaoVO.setProperty("CHAVEACESSO", eventoDFe.getChaveAcesso());
										importacaoVO.setProperty("TIPO", eventoDFe.getTipoDocFiscal());
										importacaoVO.setProperty("CODUSUIMP", BigDecimal.ZERO);
										importacaoVO.setProperty("DHIMPORT", TimeUtils.getNow());

										if (eventoDFe.getDescrEvento() != null) {
											importacaoVO.setProperty("ULTEVEDFE", eventoDFe.getDescrEvento());
										}
										if (temLicencaPortalImpXml) {
											importacaoVO.setProperty("VLRNOTA", eventoDFe.getVlrNota());
											importacaoVO.setProperty("NUMNOTA", eventoDFe.getNroNota());
											if (!StringUtils.isEmpty(eventoDFe.getDhEvento())) {
												importacaoVO.setProperty("DHEMISS", eventoDFe.getDhEvento());
											}
										}
										importacaoVO.setProperty("CNPJPARC", eventoDFe.getCnpjCpfEmitente());
										// Only the first partner returned is used.
										Collection<DynamicVO> parceiros = ImportacaoXMLNotasUtils
												.buscarParceiroFornecedor(eventoDFe.getCnpjCpfEmitente(),dwfFacade);
										if (!parceiros.isEmpty()) {
											for (Iterator iterator = parceiros.iterator(); iterator.hasNext();) {
												DynamicVO parcVO = (DynamicVO) iterator.next();
												BigDecimal codParc = parcVO.asBigDecimal("CODPARC");
												importacaoVO.setProperty("CODPARC", codParc);
												eventoDFe.setCodParcEmitente(codParc);
												break;
											}
										}								
										dwfFacade.createEntity("ImportacaoXMLNotas", (EntityVO) importacaoVO);
										// Status C is stored with the event after the import row
										// is created.
										eventoDFe.setStatus("C");
										MDeUtils.gravarEvento(dwfFacade, eventoDFe);
									}
								});
							}
					}finally {
					if (atualizarVarInternas) {
						JapeSession.close(hnd);
					}
				}
				
				if(atualizarVarInternas) {
					qtdNotasLocalizadas++;
				} 
			} else {
				importacao = importacoes.iterator().next();
				importacaoVO = (DynamicVO) importacao.getValueObject();

				// An existing row is touched only when the summary brings a different NF-e
				// situation, and that change is counted among the localized documents.
				if (!StringUtils.getNullAsEmpty(eventoDFe.getSituacao()).equals(importacaoVO.asString("SITUACAONFE"))) {
					importacaoVO.setProperty("SITUACAONFE", eventoDFe.getSituacao());
					alterarDadosImportacao(importacao, importacaoVO, eventoDFe);
					if(atualizarVarInternas) {
						qtdNotasLocalizadas++;
					}
				}
			}

			// Summaries in situation 1 are queued for automatic acknowledgement when the
			// configuration enables cienciaAutomatizada. The batch is sent at the end of this
			// method.
			if (atualizarVarInternas && 
					"1".equals(eventoDFe.getSituacao())
							&& XMLUtils.getAttributeAsBoolean(config, "cienciaAutomatizada")) {
				chavesNFeParaManifestar = MDeUtils.buildOrAddChavesNfe(eventoDFe.getChaveAcesso(), chavesNFeParaManifestar);
			}
		} else if (eventoDFe.getSchema().contains("resEvento")) {
			eventoDFe.processaXml();
			processarRetornoEvento(eventoDFe, atualizarVarInternas);
		} else if (eventoDFe.getSchema().contains("procEventoNFe")) {
			eventoDFe.processaXml();
			processarRetornoEvento(eventoDFe, atualizarVarInternas);
		} else if (eventoDFe.getSchema().contains("procNFe")) {
			eventoDFe.processaXml();
			// A full NF-e in which this company is the transporter is handled separately from the
			// recipient flow.
			final boolean isEmpresaTransportadora = isEmpresaTransportadora(eventoDFe, empresa);
			eventoDFe.setIsEventoParaEmpTransp(isEmpresaTransportadora);
			if(eventoDFe.getXmlEvento() != null) {
				Element infProt = XMLUtils.SimpleXPath.selectSingleNode(eventoDFe.getXmlEvento(), "//protNFe//infProt");
				// Full documents are processed only when they carry an authorization protocol and
				// a key.
				if(infProt != null && eventoDFe.getChaveAcesso() != null) {
					JapeSession.SessionHandle hnd = null;
					try {
						hnd = JapeSession.open();
							hnd.execWithTX(new JapeSession.TXBlock() {
							@Override
							public void doWithTx() throws Exception {
								final boolean importarNfeParaEmpTransp = importarNFeParaEmpTransportadora(eventoDFe.isEventoParaEmpTransp());
								// For the transporter, the XML is kept in EmailReciver with
								// situation 1, and an existing row gets its situation updated only
								// when it is not already 1. The event is recorded here unless the
								// preference also imports the note for the transporter, in which
								// case it is recorded later together with the import.
								if(eventoDFe.isEventoParaEmpTransp()) {
									Collection<PersistentLocalEntity> emailReciverCol = dwfFacade.findByDynamicFinder(new FinderWrapper("EmailReciver", "this.CHAVEDOC = ? ", new Object[] {eventoDFe.getChaveAcesso()}));
									eventoDFe.setSituacao("1");
									if(emailReciverCol.isEmpty()) {
										final DynamicVO emailReciverVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("EmailReciver");
										emailReciverVO.setProperty("DTDOWNLOAD", TimeUtils.getNow());
										emailReciverVO.setProperty("TIPONOTA", TipoNota.NFE.getValue());
										XMLUtils.setNamespaceRecursively(eventoDFe.getXmlEvento(), Constants.NAMESPACE);
										emailReciverVO.setProperty("XML", XMLUtils.elementToString(eventoDFe.getXmlEvento()).toCharArray());
										emailReciverVO.setProperty("CHAVEDOC", eventoDFe.getChaveAcesso());
										emailReciverVO.setProperty("SITUACAONFE", eventoDFe.getSituacao());
										dwfFacade.createEntity("EmailReciver", (EntityVO) emailReciverVO);
										eventoDFe.setStatus("C");
										if(!importarNfeParaEmpTransp) {
											MDeUtils.gravarEvento(dwfFacade, eventoDFe);											
										}
									} else {
										final PersistentLocalEntity emailReciverEntity = emailReciverCol.iterator().next();
										final DynamicVO emailReciverVO = (DynamicVO) emailReciverEntity.getValueObject();
										if(!("1".equals(emailReciverVO.asString("SITUACAONFE")))) {
											emailReciverVO.setProperty("SITUACAONFE", eventoDFe.getSituacao());
											emailReciverEntity.setValueObject((EntityVO) emailReciverVO);	
										}
									}
								}
								final Element infNFe = XMLUtils.SimpleXPath.selectSingleNode(eventoDFe.getXmlEvento(),".//infNFe");
								Collection<PersistentLocalEntity> importacoes = dwfFacade.findByDynamicFinder(new FinderWrapper("ImportacaoXMLNotas", "this.CHAVEACESSO = ? AND this.CODEMP = ? ", new Object[] {eventoDFe.getChaveAcesso(), empresa.codigo}));
								// With no earlier summary row, a transporter with the import
								// preference gets a new row created from this document.
								if(importacoes.isEmpty() && importarNfeParaEmpTransp) {
									importacoes = inserirDocParaEmpTransportadora(eventoDFe);
								}
								if (!importacoes.isEmpty()) {
									final PersistentLocalEntity importacao = importacoes.iterator().next();
									final DynamicVO importacaoVO = (DynamicVO) importacao.getValueObject();	
									BigDecimal codParc = null;
										// The emitter document read from the XML drives the
										// partner lookup. Unless the row is already marked B, the
										// NF-e purpose is stored as TIPONFE. Purpose D searches
										// any active partner with that document, lowest code
										// first; other purposes use the supplier lookup.
										final String cpfCnpjFileImportedEmit = ImportacaoXmlNotaCompraHelper.getCpfCnpjFileImported(infNFe, "E");
										final boolean tipoNfeDestinadaTransporte = "B".equals(importacaoVO.asString("TIPONFE"));
										if(!StringUtils.isEmpty(cpfCnpjFileImportedEmit)) {
											String finalidadeNFe = null;								
											if( !tipoNfeDestinadaTransporte) {
												finalidadeNFe = ImportacaoXMLNotasUtils.getTipoNFe(infNFe);	
												importacaoVO.setProperty("TIPONFE", finalidadeNFe);
											}
											Collection<DynamicVO> parceiros= null;							
											if("D".equals(finalidadeNFe)) {
												final FinderWrapper finder = new FinderWrapper("Parceiro", "this.CGC_CPF = ? AND this.ATIVO = 'S'", new Object[] {cpfCnpjFileImportedEmit});
												finder.setOrderBy("this.CODPARC ASC");
												parceiros =  dwfFacade.findByDynamicFinderAsVO(finder);
											} else {
												parceiros = ImportacaoXMLNotasUtils.buscarParceiroFornecedor(cpfCnpjFileImportedEmit, dwfFacade);												
											}
											if (!parceiros.isEmpty()) {
												for (Iterator iterator = parceiros.iterator(); iterator.hasNext();) {
													DynamicVO parcVO = (DynamicVO) iterator.next();
													codParc = parcVO.asBigDecimal("CODPARC");
													importacaoVO.setProperty("CODPARC", codParc);
													break;
												}
												// Operation type and seller are suggested only when
												// one of them is empty and no note is linked yet,
												// and only the empty fields are filled.
												if(empresa != null && (importacaoVO.getProperty("CODTIPOPER") == null || importacaoVO.getProperty("CODVEND") == null) && importacaoVO.getProperty("NUNOTA") == null) {
													Map<String,BigDecimal> mapTopComprador = ImportacaoXMLNotasUtils.buscarTopCompradorImportacao(infNFe, empresa.codigo,BigDecimalUtil.getValueOrZero(codParc),dwfFacade);
													
													if(mapTopComprador != null) {
														if(mapTopComprador.get("CODTIPOPER") != null && importacaoVO.getProperty("CODTIPOPER") == null) {
															importacaoVO.setProperty("CODTIPOPER", mapTopComprador.get("CODTIPOPER"));														
														}
														if(mapTopComprador.get("CODVEND") != null && importacaoVO.getProperty("CODVEND") == null) {
															importacaoVO.setProperty("CODVEND", mapTopComprador.get("CODVEND"));															
														}
													}
												}
												
											}
										}
										// The full XML and the parsed header, party and transport
										// fields are written in one save, followed by the
										// referenced keys in their own table.
										importacaoVO.setProperty("XML", XMLUtils.elementToString(eventoDFe.getXmlEvento()).toCharArray());
										getChavesReferenciadas(importacaoVO, eventoDFe);
										
										if (!StringUtils.isEmpty(eventoDFe.getDescrEvento())) {
											importacaoVO.setProperty("ULTEVEDFE", eventoDFe.getDescrEvento());
										}
										importacaoVO.setProperty("DTVENC", eventoDFe.getDtVencimento());
										importacaoVO.setProperty("SERIEDOC", eventoDFe.getSerie());
										importacaoVO.setProperty("NATUREZAOPER", eventoDFe.getDescrNatOper());
										importacaoVO.setProperty("DTAUTORIZACAO", eventoDFe.getDtAutorizacao());
										importacaoVO.setProperty("PLACAVEIC", eventoDFe.getPlacaVeiculo());
										importacaoVO.setProperty("CNPJTRANSP", eventoDFe.getCnpjCpfTransportadora());
										
										importacaoVO.setProperty("CODPARCTRANSP", eventoDFe.getCodParcTransportadora());
										
										importacaoVO.setProperty("CNPJPARC", eventoDFe.getCnpjCpfEmitente());
										importacaoVO.setProperty("CNPJREMET", eventoDFe.getCnpjCpfRemetente());
										importacaoVO.setProperty("CODPARCREMET", eventoDFe.getCodParcRemetente());
										
										importacaoVO.setProperty("CNPJDEST", eventoDFe.getCnpjCpfDestinatario());
										
										importacaoVO.setProperty("CNPJEXPED", eventoDFe.getCnpjCpfExpedidor());
										importacaoVO.setProperty("CODPARCEXPED", eventoDFe.getCodParcExpedidor());
										
										importacaoVO.setProperty("CNPJRECEB", eventoDFe.getCnpjCpfRecebedor());
										importacaoVO.setProperty("CODPARCRECEB", eventoDFe.getCodParcRecebedor());
										
										importacaoVO.setProperty("CFOPXML", eventoDFe.getCfops());
										importacaoVO.setProperty("ENTSAINFE", eventoDFe.getEntradaSaida());
										importacaoVO.setProperty("XNOMEEMIT", eventoDFe.getNomeEmitente());
										importacaoVO.setProperty("XNOMEDEST", eventoDFe.getNomeDestinatario());
										importacaoVO.setProperty("XNOMETRANSP", eventoDFe.getNomeTransportadora());
										importacaoVO.setProperty("XNOMETOMA", eventoDFe.getNomeTomador());
										importacao.setValueObject((EntityVO) importacaoVO);			
										MDeUtils.inserirDocsReferenciados(dwfFacade,
												importacaoVO.asBigDecimal("NUARQUIVO"), eventoDFe.getChavesRef());	
										// Status D is stored with the event once the XML has been
										// attached.
										eventoDFe.setStatus("D");
										MDeUtils.gravarEvento(dwfFacade, eventoDFe);
										if(tipoServico == 1) {
											MDeUtils.removeChaveNFeSeExisteNaLista(chavesNFeParaDownload, chaveNFe);												
										}
									
								} else {
									System.out.println("Retorno de MDe.procNFe de documento n\u00e3o localizado em consultas anteriores: [" + XMLUtils.elementToString(eventoDFe.getXmlEvento()) +"]");
								}
							}
						});
					} finally {
						JapeSession.close(hnd);
					}
				}
			}
		}
		// Sends the acknowledgement batch when 20 keys are queued or when the document at maxNSU
		// has been handled. Example: the 20th queued key triggers registrarManifestacao at once,
		// while 7 queued keys wait for more keys or the maxNSU document.
		if (atualizarVarInternas  && !chavesNFeParaManifestar.isEmpty() && (chavesNFeParaManifestar.size() == 20 || eventoDFe.isMaxNSUAtingido())) {
			registrarManifestacao(empresa.codigo, "210210", MDeUtils.TipoOperacaoMDe.NAO_TEM_JUSTIFICATIVA);
		}
	}

	/**
	 * True only for a transporter document when the user's importarNfeParaTransportadora
	 * preference is on.
	 */
	protected boolean importarNFeParaEmpTransportadora(boolean isEmpresaTransportadora) throws Exception{
		boolean importar = false;
		if (isEmpresaTransportadora) {
			importar = prefImpNfeParaEmpresaTransp;
		}
		return importar;
	}

	/**
	 * Applies an NF-e event to the stored rows, and every event is recorded with status C. A
	 * cancellation (110111) also sets situation 3 and writes the cancellation row. The
	 * EmailReciver copy and the import row are updated independently. When no import row exists,
	 * the event is only recorded.
	 */
	private void processarRetornoEvento(final EventoDFe eventoDFe, final boolean atualizarVarInternas) throws Exception {

		final String tpEvento = eventoDFe.getTipoEvento();
		eventoDFe.setStatus("C");

		if("110111".equals(tpEvento)) {
			eventoDFe.setSituacao("3");
			gravarEventoCancelamento(eventoDFe);
		}

		Collection<PersistentLocalEntity>  emailReciverCol = dwfFacade.findByDynamicFinder(new FinderWrapper(
				"EmailReciver",
				"this.CHAVEDOC = ? ", 
				new Object[]{ eventoDFe.getChaveAcesso() }
		));

		if(!emailReciverCol.isEmpty()) {
			PersistentLocalEntity emailReciverEntity =  emailReciverCol.iterator().next();
			final DynamicVO emailReciverVO = (DynamicVO)emailReciverEntity.getValueObject();
			JapeSession.SessionHandle hnd = null;
			try {
				hnd = JapeSession.open();
				String ultSituacaoNFe = emailReciverVO.asString("SITUACAONFE");
				final PersistentLocalEntity epleEmailReci = emailReciverEntity;
				// The EmailReciver row is updated when the event repeats its stored situation, or
				// when the event carries any situation other than 1.
				if (!StringUtils.isEmpty(ultSituacaoNFe) && ultSituacaoNFe.equals(eventoDFe.getSituacao()) ||
						!"1".equals(eventoDFe.getSituacao()) 
						) {
					hnd.execWithTX(new JapeSession.TXBlock() {
						@Override
						public void doWithTx() throws Exception {
							emailReciverVO.setProperty("SITUACAONFE", eventoDFe.getSituacao());
							epleEmailReci.setValueObject((EntityVO) emailReciverVO);
							MDeUtils.gravarEvento(dwfFacade, eventoDFe);
							if(atualizarVarInternas) qtdNotasAtualizadas++;
						}

					});
				}
			}finally {
				JapeSession.close(hnd);
			}						
		}

		Collection<PersistentLocalEntity>  importacoes = dwfFacade.findByDynamicFinder(new FinderWrapper(
				"ImportacaoXMLNotas", 
				"this.CHAVEACESSO = ? AND this.CODEMP = ? ",
				new Object[]{ eventoDFe.getChaveAcesso(), empresa.codigo }
		));

		if(!importacoes.isEmpty()) {

			PersistentLocalEntity importacao = importacoes.iterator().next();
			DynamicVO importacaoVO = (DynamicVO) importacao.getValueObject();
			boolean nfeDestinaTransporte = "B".equals(importacaoVO.asString("TIPONFE"));
			boolean importarNFeParaEmpTransp = importarNFeParaEmpTransportadora(nfeDestinaTransporte);

			// Import rows owned by the transporter flow are skipped unless the import preference
			// applies.
			if(emailReciverCol.isEmpty() || importarNFeParaEmpTransp){
				String ultEventoDfe = importacaoVO.asString("ULTEVEDFE");

				// An update happens only when an earlier event description exists and differs from
				// this one. The situation is copied only if the event brings a different non-empty
				// value.
				if(!StringUtils.isEmpty(ultEventoDfe) && (!ultEventoDfe.equals(eventoDFe.getDescrEvento()) )){
					String situacaoNFe = StringUtils.getNullAsEmpty(importacaoVO.asString("SITUACAONFE"));
					if(!StringUtils.isEmpty(eventoDFe.getSituacao()) && !situacaoNFe.equals(eventoDFe.getSituacao())) {
						importacaoVO.setProperty("SITUACAONFE", eventoDFe.getSituacao());
					}				
					alterarDadosImportacao(importacao, importacaoVO, eventoDFe);
					if(atualizarVarInternas) qtdNotasAtualizadas++;
				}
			}
		}else {
			JapeSession.SessionHandle hnd = null;
			try {
				hnd = JapeSession.open();
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						MDeUtils.gravarEvento(dwfFacade, eventoDFe);
					}

				});
			}finally {
				JapeSession.close(hnd);
			}
		}

	}

	/**
	 * In one transaction, saves importacaoVO with the company code and, when the event brings a
	 * new description, ULTEVEDFE, then records the event.
	 */
	private void alterarDadosImportacao(final PersistentLocalEntity importacao, final DynamicVO importacaoVO, final EventoDFe eventoDFe) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					importacaoVO.setProperty("CODEMP", empresa.codigo);
					boolean atualizarUltEvento = !StringUtils.isEmpty(eventoDFe.getDescrEvento()) 
							&& !StringUtils.getNullAsEmpty(importacaoVO.asString("ULTEVEDFE")).equals(eventoDFe.getDescrEvento());
					if(atualizarUltEvento) {
						importacaoVO.setProperty("ULTEVEDFE", eventoDFe.getDescrEvento());
					}
					importacao.setValueObject((EntityVO) importacaoVO);
					MDeUtils.gravarEvento(dwfFacade, eventoDFe);
				}
			});
		}finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Creates the import row for a transporter and returns it in a list. It returns an empty list
	 * when the emitter is missing or is the company itself, and the caller then skips the update.
	 */
	private Collection<PersistentLocalEntity> inserirDocParaEmpTransportadora(EventoDFe eventoDFe) throws Exception{
		Collection<PersistentLocalEntity> importacoes = new ArrayList<PersistentLocalEntity>();
		DynamicVO importacaoVO = null;
		if(eventoDFe.getCnpjCpfEmitente() != null && !eventoDFe.getCnpjCpfEmitente().equals(empresa.cgc)){
			importacaoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ImportacaoXMLNotas");
			importacaoVO.setProperty("IMPORTADOMDE", "S");
			importacaoVO.setProperty("NOMEARQUIVO", "Arquivo baixado pelo DF-e");
			importacaoVO.setProperty("CODEMP", empresa.codigo);
			importacaoVO.setProperty("SITUACAONFE", eventoDFe.getSituacao());
			importacaoVO.setProperty("CHAVEACESSO", eventoDFe.getChaveAcesso());
			importacaoVO.setProperty("TIPO", "N");
			importacaoVO.setProperty("CODUSUIMP", BigDecimal.ZERO);
			importacaoVO.setProperty("DHIMPORT", TimeUtils.getNow());
			// TIPONFE B is the value that later calls check to recognise transporter-owned rows.
			importacaoVO.setProperty("TIPONFE", "B");

			if(eventoDFe.getDescrEvento() != null) {
				importacaoVO.setProperty("ULTEVEDFE", eventoDFe.getDescrEvento());
			}
			if(temLicencaPortalImpXml) {
				importacaoVO.setProperty("VLRNOTA", eventoDFe.getVlrNota());
				importacaoVO.setProperty("NUMNOTA", eventoDFe.getNroNota());
				if(!StringUtils.isEmpty(eventoDFe.getDhEvento())) {
					importacaoVO.setProperty("DHEMISS", eventoDFe.getDhEvento());
				}
			}

			if(!StringUtils.isEmpty(eventoDFe.getCnpjCpfEmitente())) {	
				importacaoVO.setProperty("CNPJPARC", eventoDFe.getCnpjCpfEmitente());
				// Emitter and recipient are matched with buscarParceiroAtivo, and each keeps only
				// the first partner returned.
				Collection<DynamicVO> parceiros = ImportacaoXMLNotasUtils.buscarParceiroAtivo(eventoDFe.getCnpjCpfEmitente(), dwfFacade);
				if(!parceiros.isEmpty()) {
					for (DynamicVO parcVO : parceiros) {
						BigDecimal codParc = parcVO.asBigDecimal("CODPARC");
						importacaoVO.setProperty("CODPARC", codParc);
						break;
					}	
				}
			}

			if(!StringUtils.isEmpty(eventoDFe.getCnpjCpfDestinatario())) {
				importacaoVO.setProperty("CNPJDEST", eventoDFe.getCnpjCpfDestinatario());
				Collection<DynamicVO> parceirosDest = ImportacaoXMLNotasUtils.buscarParceiroAtivo(eventoDFe.getCnpjCpfDestinatario(), dwfFacade);
				if(!parceirosDest.isEmpty()) {
					for (DynamicVO parcVO : parceirosDest) {
						BigDecimal codParcDest = parcVO.asBigDecimal("CODPARC");
						importacaoVO.setProperty("CODPARCDEST", codParcDest);
						break;
					}	
				}
			}

			importacoes.add(dwfFacade.createEntity("ImportacaoXMLNotas", (EntityVO)importacaoVO));
		}
		return importacoes;
	}

	/**
	 * Public download by key. It sets codEmpresa, checks podeExecutar(1), prepares the company,
	 * and chooses the distribution download or the old downloadNFe service by version. When
	 * execution is refused and tipoJob is not 0, it returns without contacting SEFAZ.
	 */
	public void downloadXMLNFe(final BigDecimal codEmp, final String chaveNFe) throws Exception {	
		codEmpresa = codEmp;
		mensageDebug("Início downloadXMLNFe CODEMP: " + codEmp + " CHAVENFE: " + chaveNFe );
		if(podeExecutar(1)) {
			prepararDados(codEmp);
			if(versaoMDe > 101) {
				downloadXMLNFeDFe(chaveNFe);
			} else {
				downloadXMLNFeMDe(empresaVO, chaveNFe );
			}

		}
		mensageDebug("Fim downloadXMLNFe CODEMP: " + codEmp + " CHAVENFE: " + chaveNFe);
	}

	private void downloadXMLNFeMDe(final DynamicVO empresaVO, final String chaveNFe ) throws Exception {

		// Waits tempoEntreExec before every call, like the other request paths.
		Thread.sleep(tempoEntreExec);
		final BigDecimal codEmp = empresaVO.asBigDecimal("CODEMP");

		// The old download uses the version 101 parameter set.
		Map<String, String> params = buildParamsManifestos(empresa);

		final Element consNFeDestEl = new Element("downloadNFe");
		XMLUtils.setAttibuteValue(consNFeDestEl, "versao", "1.00");
		XMLUtils.addContentElement(consNFeDestEl, "tpAmb", empresa.ambiente);
		XMLUtils.addContentElement(consNFeDestEl, "xServ", "DOWNLOAD NFE");
		XMLUtils.addContentElement(consNFeDestEl, "CNPJ", empresa.cgc);
		XMLUtils.addContentElement(consNFeDestEl, "chNFe", chaveNFe);
		XMLUtils.setNamespaceRecursively(consNFeDestEl, Constants.NAMESPACE);
		try {
			NFeServiceReturn serviceReturn = SanNFe.validatorVersion().nfeDownloadNF(new Document(consNFeDestEl), params);
			Element xmlRetorno = serviceReturn.getElement();
			XMLUtils.setNamespaceRecursively(xmlRetorno, null);
			BigDecimal statusResposta = XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "cStat");
			Timestamp dhResposta = getDataHoraTimestamp(xmlRetorno, "dhResp");
			String motivoResp = "Download: " + XMLUtils.getContentChildAsString(xmlRetorno, "xMotivo");

			switch (statusResposta.intValue()) {
			// Only status 139 leads into per-document handling; every other status is logged. Each
			// retNFe then carries its own status.
			case 139:
				for (Element retorno : XMLUtils.SimpleXPath.selectNodes(xmlRetorno, "//retNFe")) {					
					final String chNFe = XMLUtils.getContentChildAsString(retorno, "chNFe");
					final BigDecimal codSituacao = XMLUtils.getContentChildAsBigDecimal(retorno, "cStat");
					final String xMotivo = "Download: " + XMLUtils.getContentChildAsString(retorno, "xMotivo");

					switch (codSituacao.intValue()) {
					case 140://XML de NF-e retornado com sucesso
						final Element nfeElem = XMLUtils.SimpleXPath.selectSingleNode(retorno,"//procNFe//nfeProc");
						// The XML is stored only when an nfeProc element is found. Otherwise this
						// case does nothing.
						if(nfeElem != null) {
							JapeSession.SessionHandle hnd = null;
							try {
								hnd = JapeSession.open();
								hnd.execWithTX(new JapeSession.TXBlock() {
									@Override
									public void doWithTx() throws Exception {
										Element info = XMLUtils.SimpleXPath.selectSingleNode(nfeElem, ".//infNFe");
										Collection<PersistentLocalEntity>  importacoes = dwfFacade.findByDynamicFinder(new FinderWrapper(
												"ImportacaoXMLNotas", 
												"this.CHAVEACESSO = ? ",
												new Object[] { chNFe }));
										// Takes the first import row for the key, across all
										// companies.
										PersistentLocalEntity importacao = importacoes.iterator().next();
										DynamicVO importacaoVO = (DynamicVO) importacao.getValueObject();
										BigDecimal codParc = null;
										BigDecimal codEmpCPF = null;
										// For a CPF company (CGC of 11 characters), the
										// recipient's state registration is used to find the
										// lowest company code among the active MD-e companies with
										// that registration. When found, that code takes
										// precedence when suggesting operation type and seller.
										if (empresaVO.asString("CGC").length() == 11) {
											String ieDest = ImportacaoXmlNotaCompraHelper.getIEFileImported(info, "D");
											if (StringUtils.isNotEmpty(ieDest)) {														
												String queyConsultaMDE = "AND CODEMP IN (SELECT CODEMP FROM TGFEMP WHERE (UTILIZAMDE  <> 'N' OR UTILIZADFETRANSP ='S') AND NFE <> 0 AND ATIVO = 'S')";
												codEmpCPF = NativeSql.getBigDecimal("MIN(CODEMP)", "TSIEMP", "INSCESTAD = ? " + queyConsultaMDE, new Object[] { ieDest});
											}
										}

										String cpfCnpjEmit = ImportacaoXmlNotaCompraHelper.getCpfCnpjFileImported(info, "E");
										if(!StringUtils.isEmpty(cpfCnpjEmit)) {													
											Collection<DynamicVO> parceiros = ImportacaoXMLNotasUtils.buscarParceiroFornecedor(cpfCnpjEmit, dwfFacade);
											if(!parceiros.isEmpty()) {
												for (DynamicVO parcVO : parceiros) {
													codParc = parcVO.asBigDecimal("CODPARC");
													importacaoVO.setProperty("CODPARC", codParc);
													break;
												}
												if (codEmp != null || codEmpCPF != null) {
													Map mapTopComprador = ImportacaoXMLNotasUtils.buscarTopCompradorImportacao(info,
															BigDecimalUtil.isNullOrZero(codEmpCPF) ? codEmp : codEmpCPF,
																	BigDecimalUtil.getValueOrZero(codParc), dwfFacade);
													// Operation type and seller are replaced, even with
													// null map values, only while no note is linked.
													if (mapTopComprador != null && importacaoVO.getProperty("NUNOTA") == null) {
														importacaoVO.setProperty("CODTIPOPER", mapTopComprador.get("CODTIPOPER"));
														importacaoVO.setProperty("CODVEND", mapTopComprador.get("CODVEND"));
													}
												}
											}
										}
										importacaoVO.setProperty("XML", XMLUtils.elementToString(nfeElem).toCharArray());
										importacao.setValueObject((EntityVO) importacaoVO);
										MDeUtils.gravarLogRegistros(dwfFacade, importacaoVO, "D", nfeElem);
									}
								});
							}finally {
								JapeSession.close(hnd);
							}
						}
						break;
					default:
						MDeUtils.gravarLogMensagens(dwfFacade, empresa.codigo, codSituacao, dhResposta, xMotivo, chNFe);
						break;
					}
				}
				if(config != null && XMLUtils.getAttributeAsBoolean(config, "logConsulta")) {
					MDeUtils.gravarLogMensagens(dwfFacade, empresa.codigo, statusResposta, dhResposta, motivoResp, chaveNFe);
				}
				break;
			default:
				MDeUtils.gravarLogMensagens(dwfFacade, empresa.codigo, statusResposta, dhResposta, motivoResp, chaveNFe);
				break;
			}
		} catch (Exception e) {

			// Any failure in the request or in its processing stores the request XML, the key and
			// the message in DocumentoNaoProcessadoMDe. If even that insert fails, the details are
			// printed. Either way the method returns normally.
			final String msgErro = e.getMessage() != null ? e.getMessage() : "Sem mensagem de erro.";

			JapeSession.SessionHandle hnd = null;
			try {
				hnd = JapeSession.open();
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						DynamicVO docNaoProcessadoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("DocumentoNaoProcessadoMDe");
						docNaoProcessadoVO.setProperty("CHAVEACESSO", chaveNFe);
						docNaoProcessadoVO.setProperty("CODEMP", codEmp);
						docNaoProcessadoVO.setProperty("TPDOC", "N".equals(tipoConsulta) ? BigDecimal.ZERO : BigDecimal.ONE);
						docNaoProcessadoVO.setProperty("XMLEVENTO", XMLUtils.elementToString(consNFeDestEl).toCharArray());
						docNaoProcessadoVO.setProperty("MSGERRO", msgErro);
						docNaoProcessadoVO.setProperty("DHALTER", TimeUtils.getNow());

						dwfFacade.createEntity("DocumentoNaoProcessadoMDe", (EntityVO) docNaoProcessadoVO);
					}
				});

			}catch (Exception eDnp) {
				StringBuilder sb = new StringBuilder();
				sb.append("#Documento não processado: não foi possível inserir a chave na tabela de documentos não processados.\n");
				sb.append("Chave: [" + chaveNFe + "]\n");
				sb.append("Erro: [" + msgErro + "]\n");
				System.out.println(sb.toString());
				eDnp.printStackTrace();
			}finally {
				JapeSession.close(hnd);
			}

			return;
		}

	}

	/**
	 * Reads the saved MD-e configuration XML (TSIPAR, key CONFIGURACAOMDE, user 0) and returns its
	 * detached root. It returns null when the row is missing or when any error occurs, because
	 * errors are printed and not thrown.
	 */
	public Element getConfiguracaoExecucao() throws Exception {
		Element configuration = null;
		NativeSql sqlParam = null;
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			sqlParam = new NativeSql(jdbc);
			sqlParam.appendSql("SELECT TEXTO FROM TSIPAR WHERE CHAVE = ? AND CODUSU = 0");
			sqlParam.addParameter("CONFIGURACAOMDE");
			rs = sqlParam.executeQuery();
			if (rs.next()) {		
				Document doc = XMLUtils.buildDocumentFromString(rs.getString(1));
				configuration = doc.detachRootElement();
			}	
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			if(rs != null) rs.close();
			NativeSql.releaseResources(sqlParam);
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
		}
		return configuration;
	}

	/**
	 * Single-record variant, which never builds retornoMultiManifestacoes.
	 */
	public String registrarManifestacao(Element paramsElem) throws Exception {
		return registrarManifestacao(paramsElem , false);
	}

    /**
     * Manifestation requested through an element of attributes. chaveNFe or chaveAcesso supplies
     * the key, with chaveNFe winning when present, and acao and codEmp are required. When the NDD
     * option and its structure are present, the request goes to the integration table instead of
     * SEFAZ. Otherwise action 5 is the CT-e disagreement event, and any other action goes through
     * podeManifestar and registrarManifestacao. Returns the message for the caller, which is empty
     * or null when nothing was reported.
     */
    public String registrarManifestacao(Element paramsElem, boolean multiRegistros) throws Exception {

        String mensagem = null;
        String chaveNfe = XMLUtils.getAttributeAsString(paramsElem, "chaveNFe");
        String chaveAcesso = XMLUtils.getAttributeAsString(paramsElem, "chaveAcesso");
        String chave = StringUtils.isEmpty(chaveNfe) ? chaveAcesso : chaveNfe;
        String acao = XMLUtils.getRequiredAttributeAsString(paramsElem, "acao");
        BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "codEmp");
        String justifOperNaoRealizada = XMLUtils.getAttributeAsString(paramsElem, "justificativa");
        BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimalOrZero(paramsElem, "nuNota");

        if (SASUtil.temOpcional("30428") && validarEstrutura()) {
            mensagem = registrarManifestacaoIntegracaoNDD(codEmp, chave, acao, justifOperNaoRealizada);
        } else {
            //Antes do evento 210200, registra também o evento 210210 quando permitido.
            if ("210200".equals(acao) && podeDarCiencia(chave)) {
                // A confirmation is refused outright when a cancellation row exists for the note
                // number.
                if (validaExisteRegistroCancelado(nuNota)) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07927", new Exception("Este documento fiscal foi cancelado," +
                            " não é possível realizar a confirmação desta operação"));
                }
                // The acknowledgement is registered first, through the same queue and batch path
                // as any other event.
                try {
                    registrarManifestacao(codEmp, chave, "210210", justifOperNaoRealizada);
                } catch (Exception e) {
                    //Uma falha no evento 210210 não impede o registro do evento solicitado
                }
            }
            String retornoSefaz = "Sim";
            if ("5".equals(acao)) {
                verificarEmpresa(codEmp);
                // A CGC shorter than 12 characters is treated as a CPF, which this event does not
                // allow. The message is returned and RETORNOSEFAZ becomes Não.
                if (StringUtils.getNullAsEmpty(empresaVO.asString("CGC")).length() < 12) {
                    //Pessoa Jurídica é de 14 e Pessoa Física é de 11
                    mensagem = "Evento Manifestação Serviço Desacordo para CT-e não é previsto para Tomador do Serviço Pessoa Física (CPF).";
                    retornoSefaz = "Não";
                } else {
                    InfoEventoPrestServDesacordo info = new InfoEventoPrestServDesacordo();
                    info.setCodEmp(codEmp);
                    info.setChaveCTe(chave);
                    info.setObservacao(justifOperNaoRealizada);
                    info.setCodUsu(AuthenticationInfo.getCurrent().getUserID());
                    info.setSequencia(BigDecimal.ONE);
                    info.setTelaOrigem("PORTALIMPORTACAOXML");

                    ServicosCTeHelper servicosCTeHelper = new ServicosCTeHelper();
                    Element retorno = servicosCTeHelper.eventoPrestacaoServicoDesarco(info);

                    if (retorno != null) {
                        // Only an explicit concluido N replaces the message. A null reply leaves
                        // mensagem null.
                        String resultado = XMLUtils.SimpleXPath.getNodeText(retorno, ".//concluido");
                        if (resultado != null && "N".equals(resultado)) {
                            String msg = XMLUtils.SimpleXPath.getNodeText(retorno, ".//mensagem");
                            if (!StringUtils.isEmpty(msg))
                                mensagem = msg;
                        }
                    }
                }
            } else {
                // When the preference requires it, a confirmation is blocked unless the note is
                // confirmed.
                if (podeManifestar(prefValidarConfOperacaoNFe, nuNota, acao))
                    mensagem = registrarManifestacao(codEmp, chave, acao, justifOperNaoRealizada);
                else {
                    mensagem = "Registro só pode ser manifestado como 'Operação confirmada' se a nota estiver " +
                            "confirmada no sistema, sendo possível visualiza-lá na Central de notas.";
                    retornoSefaz = "Não";
                }
            }
            retornoMultiManifestacoes = null;
            // For batch calls, a per-record result element is kept only when there is a message,
            // and getRetornoMultiManifestacoes returns it.
            if (multiRegistros && !StringUtils.isEmpty(mensagem)) {
                Element entity = new Element("entity");
                XMLUtils.addContentElement(entity, "CODEMP", codEmp);
                XMLUtils.addContentElement(entity, "CHAVEACESSO", chave);
                XMLUtils.addContentElement(entity, "ACAO", acao);
                XMLUtils.addContentElement(entity, "MSG", mensagem);
                XMLUtils.addContentElement(entity, "RETORNOSEFAZ", retornoSefaz);
                retornoMultiManifestacoes = entity;
            }
            // Downloads queued by an acknowledgement registration run before the method returns.
            processaChavesParaDownload();
        }
        return mensagem;
    }

    /**
     * True when any EventosDfeCancelamento row references the note number.
     */
    private boolean validaExisteRegistroCancelado(BigDecimal nuNota) throws Exception {

        Collection<?> nuNotaCancelados = dwfFacade.findByDynamicFinder(
                new FinderWrapper("EventosDfeCancelamento", "this.NUNOTA = ?", new Object[]{nuNota}));

        return !nuNotaCancelados.isEmpty() && nuNotaCancelados.size() > 0;
    }

    /**
     * Checks the NDD integration structure, and any error counts as invalid.
     */
    private boolean validarEstrutura() {
        JdbcWrapper jdbc = null;
        boolean estruturaValida = false;

        try {
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            estruturaValida = EntradaEMonitorHelper.validaEstrutura(jdbc, new StringBuilder());
        } catch (Exception e) {
            return estruturaValida;
        } finally {
            jdbc.closeSession();
        }

        return estruturaValida;
    }

    //Lê um atributo booleano das preferências de DF-e do usuário logado
    private Boolean getPreferenciasDFe(String atributo) throws Exception {
        boolean pref = false;
        BigDecimal userID = AuthenticationInfo.getCurrent().getUserID();
        // Preferences are stored per user. Without a row, or without the preferenciasDFe child,
        // every attribute reads as false.
        String config = NativeSql.getString("CONFIG", "TSICFG",
                " CHAVE = 'br.com.meldaria.cac.ImportacaoXMLNota.preferenciasDFe.config' AND CODUSU = ?",
                new Object[]{userID});

        if (!StringUtils.isEmpty(config)) {
            Element preferenciasDFe = XMLUtils.getChild(XMLUtils.stringToElement(config), "preferenciasDFe");
            if (preferenciasDFe != null) {
                pref = XMLUtils.getAttributeAsBoolean(preferenciasDFe, atributo);
            }
        }
        return pref;
    }

    /**
     * Queues the key, then sends the batch. Keys queued earlier by tratarRetorno travel in the
     * same batch.
     */
    public String registrarManifestacao(final BigDecimal codEmp, String chaveNFe, String operacao, String justificativa) throws Exception {
        MDeUtils.buildOrAddChavesNfe(chaveNFe, chavesNFeParaManifestar);
        return registrarManifestacao(codEmp, operacao, justificativa);
    }

    /**
     * Sends one envEvento holding one evento per queued key, all with the same operation and
     * justification, and interprets the reply. Status 128 is read per infEvento, and any other
     * batch status is logged for every queued key. Motives collected in retorno are joined with
     * line breaks and returned, and the queue is cleared after the reply is handled.
     */
    public String registrarManifestacao(BigDecimal codEmp, String operacao, String justificativa) throws Exception {
        prepararDados(codEmp);

        StringBuilder retorno = new StringBuilder();
        Map<String, String> params = buildParamsManifestos(empresa);

        if (!chavesNFeParaManifestar.isEmpty()) {
            Element envEventoElem = buildEnvEvento();
            justificativa = ComercialNFEUtils.trocaCaracterPorEspaco(justificativa);

            for (String chaveNFe : chavesNFeParaManifestar)
                envEventoElem.addContent(buildXmlEvento(empresa, operacao, justificativa, chaveNFe));

            Element xmlReturn = manifestacaoEnvioERetornoSefaz(params, envEventoElem);
            BigDecimal codStatusResposta = XMLUtils.getContentChildAsBigDecimal(xmlReturn, "cStat");
            // With sequence iteration enabled, one TGFEMDE row per key is stored with the batch
            // status. buildXmlEvento reads MAX(NSEQEVENTO) from this table for the next sequence
            // number.
            if (paramItNSeqEvento) {
                for (String chaveNFe : chavesNFeParaManifestar) {
                    insereEventoTgfemde(chaveNFe, codStatusResposta);
                }
            }
            Timestamp dhResposta = TimeUtils.getNow();
            String motivoResp = XMLUtils.getContentChildAsString(xmlReturn, "xMotivo");
            EventoDFe eventoDFe = new EventoDFeNFe();

            switch (codStatusResposta.intValue()) {
                case 128: {
                    // eventoDFe is reused for every infEvento, so its reusable fields are cleared
                    // first.
                    for (Element infEventoRet : XMLUtils.SimpleXPath.selectNodes(xmlReturn, "//retEvento//infEvento")) {
                        eventoDFe.limparCamposReutilizaveis();

                        final BigDecimal codStatusNota = XMLUtils.getContentChildAsBigDecimal(infEventoRet, "cStat");
                        String motivoNota = XMLUtils.getContentChildAsString(infEventoRet, "xMotivo");
                        final String chNFeNota = XMLUtils.getContentChildAsString(infEventoRet, "chNFe");
                        final String tipoEvento = XMLUtils.getContentChildAsString(infEventoRet, "tpEvento");

                        eventoDFe.setXmlEvento(infEventoRet);
                        // The situation code is derived from the event type before processaXml
                        // parses the rest.
                        eventoDFe.setSituacaoMDe(MDeUtils.TipoOperacaoMDe.getCodigo(tipoEvento));
                        eventoDFe.processaXml();
                        eventoDFe.setTipoEvento(tipoEvento);
                        eventoDFe.setCodEmp(empresa.codigo);
                        eventoDFe.setTipoAmbiente(XMLUtils.getContentChildAsString(infEventoRet, "tpAmb"));
                        eventoDFe.setJustificativaManifestacao(justificativa);

                        switch (codStatusNota.intValue()) {
                            //Evento registrado
                            case 135:
                            // Registered events (135 and 136) set status M and update SITUACAOMDE
                            // and ULTEVEDFE of the import row when one exists. Otherwise only the
                            // event is recorded.
                            case 136: {
                                final Collection<PersistentLocalEntity> importacoes = dwfFacade.findByDynamicFinder(
                                        new FinderWrapper("ImportacaoXMLNotas", "this.CHAVEACESSO = ? AND this.CODEMP = ? ", new Object[]{eventoDFe.getChaveAcesso(), empresa.codigo})
                                );
                                eventoDFe.setStatus("M");
                                if (importacoes.isEmpty()) {
                                    JapeSession.SessionHandle hnd = null;
                                    try {
                                        hnd = JapeSession.open();
                                        hnd.execWithTX(new JapeSession.TXBlock() {
                                            public void doWithTx() throws Exception {
                                                //Não encontrou nota, registra a manifestação
                                                DynamicVO importacaoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ImportacaoXMLNotas");
                                                importacaoVO.setProperty("CHAVEACESSO", chNFeNota);
                                                importacaoVO.setProperty("SITUACAOMDE", MDeUtils.TipoOperacaoMDe.getCodigo(tipoEvento));
                                                if (eventoDFe.getDescrEvento() != null) {
                                                    importacaoVO.setProperty("ULTEVEDFE", eventoDFe.getDescrEvento());
                                                }
                                                MDeUtils.gravarEvento(dwfFacade, eventoDFe);
                                            }
                                        });
                                    } finally {
                                        JapeSession.close(hnd);
                                    }

                                } else {
                                    JapeSession.SessionHandle hnd = null;
                                    try {
                                        hnd = JapeSession.open();
                                        hnd.execWithTX(
                                                new JapeSession.TXBlock() {
                                                    public void doWithTx() throws Exception {
                                                        PersistentLocalEntity importacao = importacoes.iterator().next();
                                                        DynamicVO importacaoVO = (DynamicVO) importacao.getValueObject();
                                                        importacaoVO.setProperty("SITUACAOMDE", MDeUtils.TipoOperacaoMDe.getCodigo(tipoEvento));
                                                        if (eventoDFe.getDescrEvento() != null) {
                                                            importacaoVO.setProperty("ULTEVEDFE", eventoDFe.getDescrEvento());
                                                        }
                                                        importacao.setValueObject(importacaoVO);
                                                        MDeUtils.gravarEvento(dwfFacade, eventoDFe);
                                                    }
                                                }
                                        );
                                    } finally {
                                        JapeSession.close(hnd);
                                    }
                                }

                                //No evento 210210, baixa o XML quando permitido
                                if ("210210".equals(operacao) && baixarNaConciencia()) {

                                    // Scheduled flows defer the download to
                                    // processaChavesParaDownload. A screen request, or a call made
                                    // before any query has set tipoServico, downloads at once.
                                    if (tipoServico != 0 && telaOrigemMDe != 1) {
                                        //As chaves são armazenadas e baixadas depois pelo método processaChavesParaDownload().
                                        chavesNFeParaDownload.add(chNFeNota);
                                    } else {
                                        downloadXMLNFe(empresa.codigo, chNFeNota);
                                    }
                                }
                                break;
                            }

                            // For status 573, only acknowledgement and confirmation are
                            // considered. The event is recorded unless a log with status M and the
                            // same MD-e situation already exists for the key. For 210210, the
                            // import row is also left alone when a logged situation 1, 2 or 3
                            // exists. When nothing is recorded, the motive is logged and returned.
                            case 573: {
                                final FinalWrapper<Boolean> registrouEvento = new FinalWrapper<>();
                                registrouEvento.setWrapperReference(false);

                                //Somente os eventos 210210 e 210200 podem atualizar o registro.
                                if ("210210".equals(operacao) || "210200".equals(operacao)) {

                                    final Collection<PersistentLocalEntity> importacoes = dwfFacade.findByDynamicFinder(
                                            new FinderWrapper("ImportacaoXMLNotas", "this.CHAVEACESSO = ? AND this.CODEMP = ? ", new Object[]{chNFeNota, empresa.codigo})
                                    );

                                    if (!importacoes.isEmpty()) {
                                        final String operacaoRej = operacao;
                                        JapeSession.SessionHandle hnd = null;
                                        try {
                                            hnd = JapeSession.open();
                                            hnd.execWithTX(
                                                    new JapeSession.TXBlock() {
                                                        public void doWithTx() throws Exception {
                                                            boolean podeAtualizarImportacao = true;

                                                            Collection<?> logNotasDuplicadas = dwfFacade.findByDynamicFinder(
                                                                    new FinderWrapper("LogRegistrosMDe", "this.CHAVEACESSO = ? AND nullValue(this.SITUACAOMDE,'0') = ? AND this.STATUS = 'M' AND this.CODEMP = ?", new Object[]{chNFeNota, eventoDFe.getSituacaoMDe(), empresa.codigo})
                                                            );

                                                            if (logNotasDuplicadas.isEmpty()) {
                                                                if ("210210".equals(operacaoRej)) {
                                                                    logNotasDuplicadas = dwfFacade.findByDynamicFinder(
                                                                            new FinderWrapper("LogRegistrosMDe", "this.CHAVEACESSO = ? AND this.SITUACAOMDE in('1', '2', '3') AND this.STATUS = 'M' AND this.CODEMP = ?", new Object[]{chNFeNota, empresa.codigo})
                                                                    );
                                                                    podeAtualizarImportacao = logNotasDuplicadas.isEmpty();
                                                                }

                                                                if (podeAtualizarImportacao) {
                                                                    PersistentLocalEntity importacao = importacoes.iterator().next();
                                                                    DynamicVO importacaoVO = (DynamicVO) importacao.getValueObject();
                                                                    importacaoVO.setProperty("SITUACAOMDE", StringUtils.getNullAsEmpty(
                                                                            eventoDFe.getSituacaoMDe()));

                                                                    if (eventoDFe.getDescrEvento() != null) {
                                                                        importacaoVO.setProperty("ULTEVEDFE", eventoDFe.getDescrEvento());
                                                                    }

                                                                    importacao.setValueObject(importacaoVO);
                                                                }

                                                                registrouEvento.setWrapperReference(true);
                                                                eventoDFe.setStatus("M");
                                                                MDeUtils.gravarEvento(dwfFacade, eventoDFe);
                                                            }
                                                        }
                                                    }
                                            );
                                        } finally {
                                            JapeSession.close(hnd);
                                        }
                                    }
                                }

                                if (!registrouEvento.getWrapperReference()) {
                                    gravarLogMsgPorEnvioDeServico(empresa, dhResposta, codStatusNota, motivoNota, chNFeNota, retorno);
                                }
                                break;
                            }

                            // Statuses 650 and 651 set NF-e situation 3 on the import row and
                            // record the event. The motive is logged and returned in both cases.
                            case 650:
                            case 651: {

                                final Collection<PersistentLocalEntity> importacoes = dwfFacade.findByDynamicFinder(
                                        new FinderWrapper("ImportacaoXMLNotas", "this.CHAVEACESSO = ? AND this.CODEMP = ?", new Object[]{chNFeNota, empresa.codigo})
                                );

                                if (!importacoes.isEmpty()) {
                                    JapeSession.SessionHandle hnd = null;
                                    try {
                                        hnd = JapeSession.open();
                                        hnd.execWithTX(
                                                new JapeSession.TXBlock() {
                                                    public void doWithTx() throws Exception {

                                                        PersistentLocalEntity importacao = importacoes.iterator().next();
                                                        DynamicVO importacaoVO = (DynamicVO) importacao.getValueObject();
                                                        eventoDFe.setSituacao("3");
                                                        importacaoVO.setProperty("SITUACAONFE", eventoDFe.getSituacao());
                                                        importacaoVO.setProperty("ULTEVEDFE", eventoDFe.getDescrEvento());
                                                        importacao.setValueObject(importacaoVO);
                                                        eventoDFe.setStatus("M");
                                                        MDeUtils.gravarEvento(dwfFacade, eventoDFe);

                                                    }
                                                }
                                        );
                                    } finally {
                                        JapeSession.close(hnd);
                                    }
                                }
                                gravarLogMsgPorEnvioDeServico(empresa, dhResposta, codStatusNota, motivoNota, chNFeNota, retorno);
                                break;
                            }
                            default:
                                gravarLogMsgPorEnvioDeServico(empresa, dhResposta, codStatusNota, motivoNota, chNFeNota, retorno);
                                break;
                        }
                    }
                    break;
                }
                // Batch-level status other than 128: the motive is logged once per queued key and
                // appended once to retorno.
                default:
                    gravarLogMsgPorEnvioDeServico(empresa, dhResposta, codStatusResposta, motivoResp, chavesNFeParaManifestar, retorno);
                    break;
            }
            if (!chavesNFeParaManifestar.isEmpty()) {
                chavesNFeParaManifestar.clear();
            }
        }
        return retorno.toString();
    }

    /**
     * chavesNFe is either one key (String) or the whole queue (List), and one log entry is written
     * per key. retorno, when given, collects the motive separated by line breaks.
     */
    private void gravarLogMsgPorEnvioDeServico(Empresa empresa, Timestamp dhResposta, BigDecimal codStatus, final String motivo,
                                               Object chavesNFe, StringBuilder retorno) throws Exception {
        if (retorno != null) {
            if (retorno.length() > 0)
                retorno.append("\n");
            retorno.append(motivo);
        }
        if (chavesNFe instanceof List) {
            for (String chaveNFe : (List<String>) chavesNFe)
                MDeUtils.gravarLogMensagens(dwfFacade, empresa.codigo, codStatus, dhResposta, motivo, chaveNFe);
        } else {
            MDeUtils.gravarLogMensagens(dwfFacade, empresa.codigo, codStatus, dhResposta, motivo, (String) chavesNFe);
        }
    }

	/**
	 * Alternative path through the NDD integration table. The last TGFMDELOG row for the key
	 * (highest sequencia) must exist, and with no row nothing is sent. A situation of 3 or a
	 * status of A raises a registered error. Otherwise the event XML is inserted with the next ID,
	 * and the import row gets the situation mapped from A plus a log. The returned buffer is never
	 * written to, so the result is an empty string.
	 */
	public String registrarManifestacaoIntegracaoNDD(final BigDecimal codEmp, final String chaveNfe, final String acao, 
			final String justifOperNaoRealizada) throws Exception {
		String sqlGetSituacaoNfeLog = "SELECT SITUACAONFE, STATUS "
				+ " FROM TGFMDELOG "
				+ " WHERE chaveacesso = :CHAVEACESSO " 
				+ " AND sequencia = "
				+ " (SELECT MAX (sequencia) "
				+ " FROM TGFMDELOG "
				+ " WHERE chaveacesso = " 
				+ " :CHAVEACESSO)";  
		StringBuffer retorno = new StringBuffer();
		JdbcWrapper jdbc = null;
		ResultSet rs = null;
		NativeSql sqlSelSituacaoStatus = null;
		try {
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			StringBuilder msgRet = new StringBuilder();
			if (!EntradaEMonitorHelper.validaEstrutura(jdbc, msgRet)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03283", new Exception(msgRet.toString())); 
			}
			
			sqlSelSituacaoStatus = new NativeSql(jdbc);
			sqlSelSituacaoStatus.appendSql(sqlGetSituacaoNfeLog);
			sqlSelSituacaoStatus.setNamedParameter("CHAVEACESSO", chaveNfe);
			rs = sqlSelSituacaoStatus.executeQuery();
			if (rs.next()) {
				if ("3".equals(rs.getString("SITUACAONFE")) || "A".equals(rs.getString("STATUS"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, 
							"CORE_E03284", 
							new Exception("O registros está aguardando um evento ser concluido ou 'Situação NF-e' é igual a 'NF-e cancelada'."));
				}
				
		        // The next ID is the current maximum plus one. Example: a maximum of 41 gives lote
		        // 42.
		        int idLote = Integer.valueOf(getIdLote()).intValue() + 1;
				String docXml = montaXmlDocData(chaveNfe, codEmp, acao, idLote);
				NativeSql sqlInsSaidaEmonitor = null;
				JapeSession.SessionHandle hnd = null;
				
				try {
					sqlInsSaidaEmonitor = new NativeSql(jdbc);
					sqlInsSaidaEmonitor.appendSql("INSERT INTO TBDATABASEINPUTENTRY ");
					sqlInsSaidaEmonitor.appendSql(" ( ID,STATUS,JOB,DOCUMENTUSER,KIND,DOCUMENTDATA ) ");
					sqlInsSaidaEmonitor.appendSql(" VALUES ( :ID, :STATUS, :JOB, :DOCUMENTUSER, :KIND, :DOCUMENTDATA ) ");
					sqlInsSaidaEmonitor.setNamedParameter("ID", idLote);
					sqlInsSaidaEmonitor.setNamedParameter("STATUS", BigDecimal.ZERO);
					// JOB comes from EmpresaFinanceiro.JOBMDENDDIGITAL of the loaded company.
					sqlInsSaidaEmonitor.setNamedParameter("JOB", getJobEmp());
					sqlInsSaidaEmonitor.setNamedParameter("DOCUMENTUSER", "0");
					sqlInsSaidaEmonitor.setNamedParameter("KIND", BigDecimal.ONE);
					sqlInsSaidaEmonitor.setNamedParameter("DOCUMENTDATA", docXml.getBytes());
					sqlInsSaidaEmonitor.executeUpdate();
					
					// The first import row for the key and company is updated.
					hnd = JapeSession.open();
					hnd.execWithTX(new JapeSession.TXBlock() {
						@Override
						public void doWithTx() throws Exception {
							Collection<PersistentLocalEntity> importacoes = dwfFacade.findByDynamicFinder(new FinderWrapper("ImportacaoXMLNotas",
									"this.CHAVEACESSO = ?  AND this.CODEMP = ? ",
									 new Object[]{ chaveNfe, empresa.codigo}));
							
							PersistentLocalEntity importacao = importacoes.iterator().next();
							DynamicVO importacaoVO = (DynamicVO) importacao.getValueObject();
							importacaoVO.setProperty("SITUACAOMDE", MDeUtils.TipoOperacaoMDe.getCodigo("A"));
							importacao.setValueObject((EntityVO) importacaoVO);
							MDeUtils.gravarLogRegistros(dwfFacade, importacaoVO, "A");
						}
					});
				} finally {
					NativeSql.releaseResources(sqlInsSaidaEmonitor);
					JapeSession.close(hnd);
				}
			} 
		} finally {
			if (rs != null) {
				rs.close();
			}
			NativeSql.releaseResources(sqlSelSituacaoStatus);
			JdbcWrapper.closeSession(jdbc);
		}
		return retorno.toString();
	}

	/**
	 * Builds the event text by string concatenation. Any environment other than 1 is written as 2,
	 * and dhEvento uses the ISO offset pattern. Example: idLote 42 is written as 000000000000042,
	 * and the Id attribute is ID, then the event type, then the key, then sequence 01.
	 */
	private String montaXmlDocData(String chaveNfe, BigDecimal codEmp, String tpEvento, int idLote)
			throws Exception {
		verificarEmpresa(codEmp);
		Empresa empresa = new Empresa(empresaVO);
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
		StringBuilder documentdata = new StringBuilder();
		String tpAmb = "1".equals(empresa.ambiente) ? "1" : "2";
		documentdata.append("<envEvento xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.00\">");
		documentdata.append("<idLote>").append(getZeroLeft(String.valueOf(idLote), 15)).append("</idLote>");
		documentdata.append("<evento xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.00\">");
		documentdata.append("<infEvento Id=\"").append("ID").append(tpEvento).append(chaveNfe).append("01").append("\">");
		documentdata.append("<cOrgao>").append("91").append("</cOrgao>");
		documentdata.append("<tpAmb>").append(tpAmb).append("</tpAmb>");
		documentdata.append(getEmpCGC(empresa.cgc));
		documentdata.append("<chNFe>").append(chaveNfe).append("</chNFe>");
		documentdata.append("<dhEvento>").append(sdf.format(TimeUtils.getNow())).append("</dhEvento>");
		documentdata.append("<tpEvento>").append(tpEvento).append("</tpEvento>");
		documentdata.append("<nSeqEvento>").append("1").append("</nSeqEvento>");
		documentdata.append("<verEvento>1.00</verEvento>");
		documentdata.append("<detEvento versao=\"1.00\">");
		documentdata.append("<descEvento>").append(MDeUtils.TipoOperacaoMDe.getDescricao(tpEvento)).append("</descEvento>");
		documentdata.append("</detEvento>");
		documentdata.append("</infEvento>");
		documentdata.append("</evento>");
		documentdata.append("</envEvento>");
		return documentdata.toString();
	}

	/**
	 * More than 11 characters produces a CNPJ element, otherwise CPF.
	 */
	private String getEmpCGC(String cgc) {
		if (cgc.length() > 11) {
			return "<CNPJ>" + cgc + "</CNPJ>";
		}
		return "<CPF>" + cgc + "</CPF>";
	}

    /**
     * Returns MAX(ID) of the integration table as text, with zero for an empty table. It returns
     * null only if the query yields no row.
     */
    private String getIdLote() throws Exception {
        NativeSql sqlParam = null;
        JdbcWrapper jdbc = null;
        ResultSet rs = null;
        try {
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            sqlParam = new NativeSql(jdbc);
            sqlParam.appendSql("SELECT NULLVALUE (MAX (ID), 0) AS ID FROM TBDATABASEINPUTENTRY");
            rs = sqlParam.executeQuery();
            if (!rs.next()) {
                return null;
            }
            return String.valueOf(rs.getInt("ID"));
        } finally {
            NativeSql.releaseResources(sqlParam);
            JdbcUtils.closeResultSet(rs);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Left-pads with zeros. Example: 42 with size 15 becomes 000000000000042, and a longer input
     * is returned unchanged.
     */
    private String getZeroLeft(String number, int size) {
        while (number.length() < size) {
            number = "0" + number;
        }
        return number;
    }

	private Object getJobEmp() throws Exception {
		return empresaVO.asString("EmpresaFinanceiro.JOBMDENDDIGITAL");
	}

    /**
     * Reads the baixarXml flag from TSIPAR on each call instead of using the config loaded in
     * build, so it reflects the stored value at the time of the registration. It is false when the
     * row is missing.
     */
    private boolean baixarNaConciencia() throws Exception {
        boolean podeBaixar = false;
        JdbcWrapper jdbc = null;
        ResultSet rs = null;
        NativeSql sqlParam = null;
        try {
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            sqlParam = new NativeSql(jdbc);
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
            NativeSql.releaseResources(sqlParam);
            JdbcWrapper.closeSession(jdbc);
        }
        return podeBaixar;
    }

    /**
     * Parses a date-time child with the MDeUtils pattern and returns null when it is absent or
     * cannot be parsed.
     */
    private Timestamp getDataHoraTimestamp(Element source, String elementName) {
        return getTimestamp(source, elementName, MDeUtils.yyyymmddThhmmss);
    }

    private Timestamp getTimestamp(Element source, String elementName, SimpleDateFormat sdf) {
        String content = XMLUtils.getContentChildAsString(source, elementName);
        Timestamp dataHora = null;
        if (content != null) {
            try {
                dataHora = new Timestamp(sdf.parse(content).getTime());
            } catch (Exception e) {
                // se houver erro retorna null
            }
        }
        return dataHora;
    }

    /**
     * Writes the closing log for the old query. With neither count, a fixed text says all
     * documents were processed before. Example: 3 included and 2 updated gives 3 documento(s)
     * incluído(s) e 2 documento(s) com statu(s) atualizado(s).
     */
    private void verificaMensagensProcessamento(final BigDecimal codStatusResposta, final Timestamp dhResposta) throws Exception {
        if (qtdNotasLocalizadas == 0 && qtdNotasAtualizadas == 0){
            String motivo = "Todos os documentos localizados já foram processados anteriormente.";
            MDeUtils.gravarLogMensagens(dwfFacade, empresa.codigo, codStatusResposta, dhResposta, motivo, null);
        } else {
            String msgParcial = "";
            String motivo ;

            if (qtdNotasLocalizadas > 0) {
                msgParcial = String.valueOf(qtdNotasLocalizadas) + " documento(s) incluído(s).";
            }
            if (qtdNotasAtualizadas > 0){
                // replace turns the full stop ending the first part into the joining word. When
                // there is no first part, the empty string stays as it is.
                msgParcial = msgParcial.replace(".", " e ") + String.valueOf(qtdNotasAtualizadas) + " documento(s) com statu(s) atualizado(s).";
            }
            motivo = msgParcial;
            MDeUtils.gravarLogMensagens(dwfFacade, empresa.codigo, codStatusResposta, dhResposta, motivo, null);
        }
    }

	/**
	 * Scheduler entry. It chooses the companies, then, for each company, seeds the missing
	 * schedule columns, decides which query types run, runs buscarNotasEmitidas and stores the
	 * next allowed time for each type that ran. A query error is logged for its company and does
	 * not stop the others. Refusals raised by validarConsulta or podeExecutar propagate out of the
	 * loop.
	 */
	public void processaConsultaNotas(boolean isForcarConsulta) throws Exception {
		Collection<DynamicVO> empresas = null;
        JapeSession.SessionHandle hnd = null;

        mensageDebug(String.format("Início do método processaConsultaNotas com o codEmpresa %S, TipoJob %S ", codEmpresa, tipoJob));
        try {
            hnd = JapeSession.open();
            if (codEmpresa.compareTo(BigDecimal.ZERO) != 0) {
                DynamicVO empresaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", codEmpresa);
                empresas = new ArrayList<>();
                empresas.add(empresaVO);
            } else {
                // One company per CGC: among active companies that use MD-e or DF-e as a
                // transporter and have NF-e enabled, the lowest code of each CGC group is taken.
                StringBuffer queryCodEmpMin = new StringBuffer();
                queryCodEmpMin.append("(SELECT MIN(TGF.CODEMP) ");
                queryCodEmpMin.append(" FROM TSIEMP TSI INNER JOIN TGFEMP TGF ON TGF.CODEMP = TSI.CODEMP ");
                queryCodEmpMin.append(" WHERE (TGF.UTILIZAMDE  <> 'N' OR TGF.UTILIZADFETRANSP ='S') AND TGF.NFE <> 0 AND TGF.ATIVO = 'S' ");
                queryCodEmpMin.append(" GROUP BY TSI.CGC)");
                empresas = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Empresa", "CODEMP IN (" + queryCodEmpMin + ")"));
            }

            for (DynamicVO empVO : empresas) {
                codEmpresa = empVO.asBigDecimal("CODEMP");
                verificaExistenciaParams();
                mensageDebug(String.format("Após verificaExistenciaParams codEmpresa %S", codEmpresa));

                // Se os parâmetros são informados então não será executado todas as consultas!
                if (paramsChamadaServico != null) {
                    // From the service call parameters, tipoDoc 1 runs NF-e and CT-e, 3 runs only
                    // CT-e, and any other value runs only NF-e. A failed CT-e check is rethrown,
                    // with extra guidance when both types were requested.
                    int tipoDoc = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(paramsChamadaServico, "tipoDoc")).intValue();
                    
                    executarConsultaNFe = true;
                    if (tipoDoc == 1 || tipoDoc == 3) {
	                    try {
	                    	executarConsultaCTe = validarConsulta(isForcarConsulta, 3) || podeExecutar(3);
	                    } catch (Exception e) {
	                        StringBuilder msg = new StringBuilder();
	                        if (tipoDoc == 1) {
	                            msg.append("Serviço de consulta NFe não executado, execute apenas o tipo de documento 'NF-e'.\n");
	                        }
	                        msg.append(e.getMessage());
	                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03285", new Exception(msg.toString()));
	                    }

	                    if (tipoDoc == 3) {
	                        executarConsultaNFe = false;
	                    }
                    } else {
                    	executarConsultaCTe = false;
                    }
                } else {
                    // validarConsulta returns true only for forced runs that pass its checks.
                    // Otherwise the schedule in podeExecutar decides.
                    executarConsultaCTe = validarConsulta(isForcarConsulta, 3) || podeExecutar(3);
                    executarConsultaNFe = validarConsulta(isForcarConsulta, 2) || podeExecutar(2);
                }

                if (executarConsultaNFe || executarConsultaCTe) {
                    mensageDebug("dentro do if executarConsultaNFe || executarConsultaCTe");
                    try {
                        buscarNotasEmitidas(empVO);
                    } catch (Exception e) {
                    	String msgException = null;
                        e.printStackTrace();
                        // A known parser message from a malformed SEFAZ reply is replaced by a
                        // text saying that the next schedule will retry.
                        if (e.getMessage().contains("White spaces are required between publicId and systemId")){
                            msgException = "Motivo: Ocorreu um erro no retorno por parte da SEFAZ e uma nova tentativa de consulta será realizada no próximo agendamento";
                        } else {
                        	msgException = e.getMessage();
                        }
                        MDeUtils.gravarLogMensagens(dwfFacade, empVO.asBigDecimal("CODEMP"), null, null, msgException, null);
                        if (paramSalvarLogEmArquivo) {
                        	MDeUtils.gravarLogEmArquivo(empVO.asBigDecimal("CODEMP"));
                        }
                    }

                    // The next run time is saved even when the query failed, so a failing company
                    // is retried on the normal schedule.
                    if (executarConsultaNFe) {
                        salvarProximaExecucao(2);
                    }

                    if (executarConsultaCTe) {
                        salvarProximaExecucao(3);
                    }
                }
            }
        } finally {
            JapeSession.close(hnd);
        }

        mensageDebug("Fim processaConsultaNotas");
    }

    /**
     * For forced runs with a configuration, checks the stored next-run time. It returns true when
     * the run may proceed and throws a registered error with the next allowed time otherwise. It
     * returns false for runs that are not forced or when there is no configuration, leaving the
     * decision to podeExecutar.
     */
    private boolean validarConsulta(boolean isForcarConsulta, int tipoExecucao) throws Exception {
		if(isForcarConsulta && config != null){
			mensageDebug("Inicio do validarConsulta");
			TipoExecucaoServicoMDe tipoExec = TipoExecucaoServicoMDe.getTipoExecucao(tipoExecucao);
    		Timestamp horaDaSolicitacaoServico = TimeUtils.getNow();
    		
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			PersistentLocalEntity persistent = null;
			DynamicVO confDfeVO = null;
			Timestamp proximaExecucao = null;
			
			try {
				persistent = dwfEntityFacade.findEntityByPrimaryKey("ConfiguracaoDFe", codEmpresa);
				confDfeVO = (DynamicVO) persistent.getValueObject();
				proximaExecucao = confDfeVO.asTimestamp(tipoExec.getChaveProximaExecucao());
			} catch (FinderException e) {
				//not found
			}
			
			// With no stored next-run time, a forced run is allowed.
			if(proximaExecucao != null){
				long proximaExecCalc = proximaExecucao.getTime();

				//zera os segundos
				horaDaSolicitacaoServico = TimeUtils.clearFields(horaDaSolicitacaoServico, new int[] { Calendar.SECOND, Calendar.MILLISECOND });
				Timestamp proxExecCalc = TimeUtils.clearFields(new Timestamp(proximaExecCalc), 
						new int[] { Calendar.SECOND, Calendar.MILLISECOND });
				boolean naoExecutar = false;
				
				// For service calls the stored time itself is not enforced; the run is refused
				// only until one hour after the previous scheduled run. Example: a next run at
				// 14:00 with an interval of 120 minutes gives a previous run at 12:00. A request
				// at 12:30 is then refused, and one at 13:05 proceeds.
				if(paramsChamadaServico != null){
					int intervaloExec = XMLUtils.getAttributeAsBigDecimalOrZero(config, tipoExec.getAtributoIntervalo()).intValue();
                    int diaAdicional = 1;
					Timestamp horaExecAnterior = recalculaHorario(XMLUtils.getAttributeAsString(config, tipoExec.getAtributoHora()),
							proxExecCalc, diaAdicional, -intervaloExec);
					int minutosAdicionais = 60;
					Timestamp umaHoraAposExecAnterior = recalculaHorario(XMLUtils.getAttributeAsString(config, tipoExec.getAtributoHora()), 
							horaExecAnterior, diaAdicional, minutosAdicionais);
					
					//deve ser uma hora depois da execucao anterior
					naoExecutar = horaDaSolicitacaoServico != null && horaDaSolicitacaoServico.before(umaHoraAposExecAnterior);
				}
				
				// Without service parameters, a forced run must wait for the stored time itself,
				// compared to the minute.
				if (naoExecutar || (paramsChamadaServico == null && horaDaSolicitacaoServico.before(proxExecCalc))) {
			        String consulta = tipoExecucao == 2 ? "NF-e" : "CT-e"; 
					throw (Exception) SKError.registry(TSLevel.ERROR, 
							"CORE_E03286",
							new Exception("Serviço de consulta " + consulta +" não executado. \n Próxima execução permitida a partir de: " +
									TimeUtils.formataDDMMYYYY(Long.valueOf(proximaExecCalc)) + " ás " +
									FORMAT_HOUR.format(Long.valueOf(proximaExecCalc))));
				}
			}
			mensageDebug("Fim do validarConsulta");
			return true;
    	}
    	
    	return false;
    }

	/**
	 * Stores the next allowed run for one job type in ConfiguracaoDFe. With an interval
	 * configured, the next run is now plus that many minutes; with none, it is tomorrow at the
	 * configured hour. Errors are printed and swallowed. Example: an interval of 60 at 10:17:45
	 * stores 11:17:00 once the seconds are cleared.
	 */
	public void salvarProximaExecucao(final int tipo) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					try {
						TipoExecucaoServicoMDe tipoExec = TipoExecucaoServicoMDe.getTipoExecucao(tipo);
						// recalcula a próxima execução e salva na configuração DF-e
						// recuperando o intervalo de tempo que deve ser aplicado
						int intervaloExec = XMLUtils.getAttributeAsBigDecimalOrZero(config, tipoExec.getAtributoIntervalo()).intValue();
						Timestamp horarioExec = getHorarioExec(XMLUtils.getAttributeAsString(config, tipoExec.getAtributoHora()), 1, intervaloExec);

						EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
						PersistentLocalEntity persistent = null;
						DynamicVO confDfeVO = null;

						try {
							persistent = dwfEntityFacade.findEntityByPrimaryKey("ConfiguracaoDFe", codEmpresa);
							confDfeVO = (DynamicVO) persistent.getValueObject();
						} catch (FinderException f) {
							confDfeVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ConfiguracaoDFe");
							confDfeVO.setProperty("CODEMP", codEmpresa);
						}

						horarioExec = TimeUtils.clearFields(horarioExec, new int[] { Calendar.SECOND, Calendar.MILLISECOND });
						confDfeVO.setProperty(tipoExec.getChaveProximaExecucao(), horarioExec);

						if (persistent == null) {
							dwfEntityFacade.createEntity("ConfiguracaoDFe", (EntityVO) confDfeVO);
						} else {
							persistent.setValueObject((EntityVO) confDfeVO);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Decides whether a job of type tipo (1 download, 2 NF-e query, 3 CT-e query) may run now, and
	 * caches the answer. Screen requests always may. Without a configuration, or without either
	 * licensed option when SAS is present, the answer is false. Otherwise, with no stored next
	 * run, today's configured time must have been reached; with one, the current time must be
	 * after it. For tipoJob 0 a refusal is thrown with the next allowed time.
	 */
	public boolean podeExecutar(int tipo) throws Exception {

		if (telaOrigemMDe == 1)
			return true;

		// A previous positive download check is reused while no query has set tipoServico or while
		// deferred downloads remain.
		if (podeExecutar && 1 == tipo) {
			if (tipoServico == 0 || !chavesNFeParaDownload.isEmpty())
				return podeExecutar;
		}

		if (config == null) {
			return false;
		}

		if (MGEUtils.isSasPresent()) {
			@SuppressWarnings("rawtypes")
			Map licences = SASComm.getLicensedProducts();

			final String MSG_BEMATECH = "30672";
			final String MSG_SEFAZ_DIST_DFE = "20493";

			if (!licences.containsKey(MSG_BEMATECH) && !licences.containsKey(MSG_SEFAZ_DIST_DFE)) {
				podeExecutar = false;
				return podeExecutar;
			}
		}

		TipoExecucaoServicoMDe tipoExec = TipoExecucaoServicoMDe.getTipoExecucao(tipo);
		Timestamp horarioExec = getHorarioExec(XMLUtils.getAttributeAsString(config, tipoExec.getAtributoHora()));

		// hora de configuração
		int configHour = getValueFieldTimestamp(horarioExec, Calendar.HOUR_OF_DAY);
		int configMinute = getValueFieldTimestamp(horarioExec, Calendar.MINUTE);

		// hora atual
		Timestamp agora = new Timestamp(System.currentTimeMillis());
		int hour = getValueFieldTimestamp(agora, Calendar.HOUR_OF_DAY);
		int minute = getValueFieldTimestamp(agora, Calendar.MINUTE);

		PersistentLocalEntity persistent = null;
		DynamicVO confDfeVO = null;
		Timestamp proximaExecucao = null;
		try {
			persistent = dwfFacade.findEntityByPrimaryKey("ConfiguracaoDFe", codEmpresa);
			confDfeVO = (DynamicVO) persistent.getValueObject();
			proximaExecucao = confDfeVO.asTimestamp(tipoExec.getChaveProximaExecucao());
		} catch (FinderException e) {
		}

		// For service calls, the stored next run only has to lie after the previous slot computed
		// from the configured interval.
		if (paramsChamadaServico != null) {
			int intervaloExec = XMLUtils.getAttributeAsBigDecimalOrZero(config, tipoExec.getAtributoIntervalo()).intValue();
			Timestamp horaExecAnterior = getHorarioExec(XMLUtils.getAttributeAsString(config, tipoExec.getAtributoHora()), 1, -intervaloExec);
			podeExecutar = proximaExecucao != null && proximaExecucao.after(horaExecAnterior);
		} else {
			// Example: with configured time 0800 and nothing stored, the job waits at 07:59 and
			// runs at 08:00.
			podeExecutar = (proximaExecucao == null && (hour > configHour || (hour == configHour && minute >= configMinute)))
					|| (proximaExecucao != null && agora.after(proximaExecucao));
		}

		mensageDebug(String.format("podeExecutar %S", proximaExecucao));

		if (!podeExecutar && tipoJob == 0) {
			Timestamp proximaExecCalc = proximaExecucao == null ? horarioExec : proximaExecucao;
			String servicoDesc = tipo == 2 ? "consulta" : (tipo == 3 ? "consulta CT-e" : "download");
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03287", new Exception("Serviço de " + servicoDesc + " não executado. \n Próxima " + "execução permitida a partir de: "
					+ TimeUtils.formataDDMMYYYY(proximaExecCalc) + " ás " + FORMAT_HOUR.format(proximaExecCalc)));
		}

		return podeExecutar;
	}

	/**
	 * Reads a calendar field in the JVM's default time zone.
	 */
	private int getValueFieldTimestamp(Timestamp timestamp, int field) throws Exception {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(timestamp.getTime());
		return calendar.get(field);
	}

	/**
	 * Calcula o horário de execução a partir do horário configurado (HHMM).
	 */
	private Timestamp recalculaHorario(String horarioExec, Timestamp horarioParaRecalculo, int diasAdicionais, int minutosAdicionais) throws Exception {
		// The configured HHMM text passes through stringZero before it is split. The last two
		// characters are the minutes and the rest the hours. Example: 0830 gives hour 08 and
		// minute 30.
		horarioExec = StringUtils.stringZero(horarioExec, 4, false);

		int split = horarioExec.length() - 2;
		String configHour = horarioExec.substring(0, split);
		String configMinute = horarioExec.substring(split);

		// Text longer than four characters, an hour above 23 or a minute above 59 is rejected with
		// a registered error.
		if (!(horarioExec.length() <= 4 && Integer.valueOf(configHour) <= 23 && Integer.valueOf(configMinute) <= 59))
			// horário de execução com formato inválido
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03288", new Exception("'Horário de execução' com formato inválido"));

		Calendar cal = new GregorianCalendar();
		// Without a base time, the current time is used.
		if (horarioParaRecalculo != null)
			cal.setTimeInMillis(horarioParaRecalculo.getTime());
		else
			cal.setTimeInMillis(System.currentTimeMillis());

		if (minutosAdicionais == 0) {
			// sem minutos adicionais, usa o horário configurado após os dias adicionais
			cal.add(Calendar.DATE, diasAdicionais);
			cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(configHour));
			cal.set(Calendar.MINUTE, Integer.valueOf(configMinute));
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
		} else {
			// With extra minutes, the configured time is used only for validation. The base time
			// is just shifted, backwards when the value is negative.
			cal.add(Calendar.MINUTE, minutosAdicionais);
		}

		return new Timestamp(cal.getTimeInMillis());
	}

	/**
	 * Same calculation based on the current time.
	 */
	private Timestamp getHorarioExec(String horarioExec, int diasAdicionais, int minutosAdicionais) throws Exception {
		return recalculaHorario(horarioExec, null, diasAdicionais, minutosAdicionais);
	}

	/**
	 * Today at the configured hour and minute, with seconds cleared.
	 */
	private Timestamp getHorarioExec(String horarioExec) throws Exception {
		return getHorarioExec(horarioExec, 0, 0);
	}

	// XML de Manifesta-se sobre a nota
	private Element buildXmlEvento(Empresa empresa, String operacao, String justificativa, String chaveNFe) throws Exception {

		// Builds one evento element for the batch. When sequence iteration is on, the sequence
		// number is one more than the TGFEMDE maximum for the key; otherwise it is 1. Example: two
		// stored events give 3, so Id becomes ID, then the operation, then the key, then 03.
		Element evento = new Element("evento");
		XMLUtils.setAttibuteValue(evento, "versao", "1.00");

		Element infEvento = new Element("infEvento");
		evento.addContent(infEvento);

		BigDecimal nSeqEvento = NativeSql.getBigDecimal("NULLVALUE(MAX(NSEQEVENTO), 0) + 1", "TGFEMDE", "CHAVENFE = ?", new Object[] { chaveNFe });
		String _nSeqEvento = String.format("%02d", nSeqEvento.intValue());
		_nSeqEvento = paramItNSeqEvento ? _nSeqEvento : "01";

		XMLUtils.setAttibuteValue(infEvento, "Id", "ID" + operacao + chaveNFe + _nSeqEvento);
		XMLUtils.addContentElement(infEvento, "cOrgao", "91");
		XMLUtils.addContentElement(infEvento, "tpAmb", empresa.ambiente);
		XMLUtils.addContentElement(infEvento, StringUtils.getNullAsEmpty(empresa.cgc).length() > 11 ? "CNPJ" : "CPF", empresa.cgc);
		XMLUtils.addContentElement(infEvento, "chNFe", chaveNFe);

		// dhEvento uses the clock and time-zone suffix of the company's state.
		Date dhEvento = new Date(NfeTimeZone.getInstance().getTimeByUf(empresa.uf));
		String data = MDeUtils.yyyymmddThhmmss.format(dhEvento) + NfeTimeZone.getInstance().getTimeZoneByUf(empresa.uf);
		XMLUtils.addContentElement(infEvento, "dhEvento", data);

		XMLUtils.addContentElement(infEvento, "tpEvento", operacao);
		XMLUtils.addContentElement(infEvento, "nSeqEvento", paramItNSeqEvento ? nSeqEvento.toString() : "1");

		String _version = "1.00";
		XMLUtils.addContentElement(infEvento, "verEvento", _version);

		Element detEvento = new Element("detEvento");
		infEvento.addContent(detEvento);
		XMLUtils.setAttibuteValue(detEvento, "versao", _version);
		XMLUtils.addContentElement(detEvento, "descEvento", MDeUtils.TipoOperacaoMDe.getDescricao(operacao));

		// Only operation 210240 carries xJust, which must be present and between 15 and 255
		// characters long. Otherwise a registered error aborts the whole batch before anything is
		// sent.
		if ("210240".equals(operacao)) {
			if (StringUtils.getEmptyAsNull(justificativa) == null)
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03289",
						new Exception("É obrigatório informar a justificativa de porque a operação não foi realizada."));

			if (justificativa.length() < 15 || justificativa.length() > 255)
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03290", new Exception("A justificativa deve conter entre 15 e 255 caracteres."));

			XMLUtils.addContentElement(detEvento, "xJust", justificativa);
		}

		return evento;
	}

	/**
	 * Sets the namespace on the whole batch, serializes it to UTF-8 text and parses it again, then
	 * signs the parsed document. The signed XML is sent, and the reply is returned without
	 * namespaces.
	 */
	private Element manifestacaoEnvioERetornoSefaz(Map<String, String> paramEmp, Element envEventoEl) throws Exception {

		XMLUtils.setNamespaceRecursively(envEventoEl, Constants.NAMESPACE);

		// recria o documento a partir do XML serializado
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
	 * Batch envelope, with idLote fixed at 1.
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
	 * A null codEmp keeps the cached company, and an equal code avoids a reload.
	 */
	private void verificarEmpresa(BigDecimal codEmp) throws Exception {
		if (codEmp != null && (empresaVO == null || empresaVO.asBigDecimal("CODEMP").compareTo(codEmp) != 0)) {
			empresaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[] { codEmp });
		}
	}

	/**
	 * Text for the screen: company, key, status, and either the SEFAZ motive or a success line.
	 * When no download message was built, it reports that the operation was not carried out.
	 */
	public String getMsgRetornoServico() {
		StringBuilder msgFinal = new StringBuilder("Download NF-e:");

		if (msgRetornoServico != null) {
			msgFinal.append("\nEmpresa:" + msgRetornoServico.getCodEmp());
			if (msgRetornoServico.getChaveNFe() != null)
				msgFinal.append("\nChave:" + msgRetornoServico.getChaveNFe());

			if (msgRetornoServico.getCodStatus() != null)
				msgFinal.append("\nCódigo status:" + msgRetornoServico.getCodStatus());

			if (StringUtils.isNotEmpty(msgRetornoServico.getMensagem()))
				msgFinal.append("\nMensagem:" + msgRetornoServico.getMensagem());
			else
				msgFinal.append("\nRealizado com sucesso!");
		} else {
			msgFinal.append("\nOperação não realizada!");
		}

		msgFinal.append("\nPara mais informações acesse a tela Configuração MD-e.");
		return msgFinal.toString();
	}

	/**
	 * Verifica se a empresa é transportadora
	 * 
	 * @param eventoDFe
	 * @param empresa
	 * @return boolean
	 * @throws Exception 
	 */
	private boolean isEmpresaTransportadora(EventoDFe eventoDFe, Empresa empresa) throws Exception {
		// Only companies with a CT-e environment that is not empty and not 0 can be transporters.
		boolean empresaUtilizaCte = empresa != null && StringUtils.isNotEmpty(empresa.ambienteCTe) && !"0".equals(StringUtils.trim(empresa.ambienteCTe));
		if (!empresaUtilizaCte)
			return false;

		boolean isEmpresaTransportadora = false;

		String cpfCpnjTransportadora = eventoDFe.getCnpjCpfTransportadora();
		// The company document is compared as an exact string with the transporter document from
		// the event.
		if (empresa.cgc.equals(cpfCpnjTransportadora)) {
			isEmpresaTransportadora = true;
		}

		return isEmpresaTransportadora;
	}

	/**
	 * Monta a struct params para consulta/download de CT-e
	 * @param empresa
	 * @return Map params
	 */
	protected Map<String, String> buildParamsDFeCTe(Empresa empresa) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("xmlAssinado", "true");
		params.put("uf", empresa.uf);
		params.put("cnpj", empresa.cgc);
		params.put("tipoAmbiente", empresa.ambiente);
		// Download Dfe de CT-e
		params.put("opcaoEnvio", "998");
		// CT-e distribution uses layout 1.00 whatever versaoMDe is configured.
		params.put("versao", "1.00");
		try {
			params.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
		} catch (Exception e) {
		}

		return params;
	}

	/**
	 * Faz a consulta/download de CT-e
	 * @return boolean - resultado do processamento do retorno
	 * @throws Exception
	 */
	private boolean buscarDFeCTe() throws Exception {
		// Same as buscarDFe. tipoConsulta, set to C by the caller, selects the CT-e request.
		tipoServico = 1;
		Element xmlRetorno = envioServiceDFeEReturnSefaz();
		return processaRetorno(xmlRetorno);
	}

	/**
	 * Trata o retorno do download de CT-e
	 * @param eventoDFe
	 * @throws Exception
	 */
	private void tratarRetornoDFeCTe(final EventoDFe eventoDFe) throws Exception {
		tratarRetornoDFeCTe(eventoDFe, true);
	}

	/**
	 * The company document and the single role it has in a CT-e. The role is null when the company
	 * has several roles or none.
	 */
	private class DadosPapelCTe {
		String cnpj;
		String papel;
	}

	/**
	 * Handles one CT-e distribution document. Full procCTe documents are imported, or update
	 * SITUACAOCTE, when the company is the service taker or the preference allows other roles.
	 * Event protocols update the situation and record cancellations. Documents without tpCTe,
	 * without tpServ, or with tpServ 4 are skipped without any record.
	 */
	public void tratarRetornoDFeCTe(final EventoDFe eventoDFe, boolean atualizarVarInternas) throws Exception {

		eventoDFe.processaXml();

		if (eventoDFe.getSchema().contains("procCTe")) {

			// Verifica o tipo do CTE ou tipo de serviço antes de gravar o documento.
			if (eventoDFe.getXmlEvento() != null) {
				String tpCte = XMLUtils.getContentAsString(XMLUtils.SimpleXPath.selectSingleNode(eventoDFe.getXmlEvento(), "//tpCTe"));
				if (tpCte == null) { return; }

				String tpServ = XMLUtils.getContentAsString(XMLUtils.SimpleXPath.selectSingleNode(eventoDFe.getXmlEvento(), "//tpServ"));
				if (tpServ == null || Integer.valueOf(tpServ) == 4) {
					// tpServ 4 nao e importado
					return;
				}

				Element infCte = XMLUtils.SimpleXPath.selectSingleNode(eventoDFe.getXmlEvento(), "//infCte");
				if (infCte != null) {
					DadosPapelCTe dados = resolveDadosPapelCTe(infCte);
					// The role is resolved before the taker check and stored as PAPELCTE on new
					// rows.
					boolean isEmpresaTomadora = CTeXMLUtils.isEmpresaTomadora(eventoDFe.getXmlEvento(), empresa.cgc);

					// Importa se a empresa for tomadora ou se a empresa não for tomadora e o parâmetro estiver ativo 
					if (isEmpresaTomadora || prefImpCteParaEmpNaoTomadora && !isEmpresaTomadora) {

						//Recupera o infProt do retorno da SEFAZ
						Element infProt = XMLUtils.SimpleXPath.selectSingleNode(eventoDFe.getXmlEvento(), "//protCTe//infProt");

						//Seta a chave de acesso desse retorno
						eventoDFe.setChaveAcesso(XMLUtils.getContentChildAsString(infProt, "chCTe"));

						//Se a chave nao tiver vazia, busca as importacoes relacionadas ao CTe
						if (StringUtils.isNotEmpty(eventoDFe.getChaveAcesso())) {

							Collection<PersistentLocalEntity> importacoes;

							// CNPJ companies match the key within their own rows, while CPF
							// companies match it across all companies.
							if (empresa.getCgc().length() > 11) {
								importacoes = dwfFacade.findByDynamicFinder(
									new FinderWrapper("ImportacaoXMLNotas", "this.CHAVEACESSO = ? AND this.CODEMP = ? ",
										new Object[] { eventoDFe.getChaveAcesso(), empresa.codigo }));
							} else {
								importacoes = dwfFacade.findByDynamicFinder(new FinderWrapper("ImportacaoXMLNotas",
									"this.CHAVEACESSO = ?", new Object[] { eventoDFe.getChaveAcesso() }));
							}

							//Verifica a situação do cte
							if (paramConsidCStatXML && eventoDFe.getXmlEvento() != null) {
								String cStat = XMLUtils.SimpleXPath.getNodeText(eventoDFe.getXmlEvento(), ".//infProt//cStat");
								// 301 - Indica CT-e denegado
								if ("301".equals(cStat)) {
									eventoDFe.setSituacao("D"); // Denegado
								} else {
									eventoDFe.setSituacao("A"); // Autorizado
								}
							} else {
								eventoDFe.setSituacao("A");
							}

							//Se não houver importacao, registra a nova
							if (importacoes.size() == 0) {
								JapeSession.SessionHandle hnd = null;
								try {
									hnd = JapeSession.open();
									hnd.execEnsuringTX(new JapeSession.TXBlock() {
										@Override
										public void doWithTx() throws Exception {
											DynamicVO importacaoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ImportacaoXMLNotas");

											// Links to a note in TGFCAB with the same key, when
											// one exists.
											BigDecimal nuNota = NativeSql.getBigDecimal("NUNOTA", "TGFCAB", "CHAVENFE = ?", new Object[] { eventoDFe.getChaveAcesso() });
											if (nuNota != null) {
												importacaoVO.setProperty("NUNOTA", nuNota);
											}

											importacaoVO.setProperty("IMPORTADOMDE", "S");
											importacaoVO.setProperty("NOMEARQUIVO", "Arquivo baixado pelo DF-e");// Usado no
											// lugar
											// de
											// nome/conteudo
											// de
											// arquivo
											// não
											// usados
											// no
											// CT-e
											importacaoVO.setProperty("CODEMP", empresa.codigo);
											importacaoVO.setProperty("CHAVEACESSO", eventoDFe.getChaveAcesso());
											importacaoVO.setProperty("TIPO", eventoDFe.getTipoDocFiscal());
											importacaoVO.setProperty("CODUSUIMP", BigDecimal.ZERO);
											importacaoVO.setProperty("DHIMPORT", TimeUtils.getNow());
											importacaoVO.setProperty("TIPIMPCTE", "T");// Identifica que a nota foi
											// importada como CT-e
											importacaoVO.setProperty("SITUACAOCTE", eventoDFe.getSituacao());
											importacaoVO.setProperty("PAPELCTE", dados.papel);
											importacaoVO.setProperty("ULTEVEDFE", eventoDFe.getDescrEvento());
											importacaoVO.setProperty("TIPOCTE", tpCte);
											importacaoVO.setProperty("DTAUTORIZACAO", eventoDFe.getDtAutorizacao());
											importacaoVO.setProperty("NATUREZAOPER", eventoDFe.getDescrNatOper());

											// DADOS DOS PARCEIROS

											importacaoVO.setProperty("CNPJREMET", eventoDFe.getCnpjCpfRemetente());
											importacaoVO.setProperty("CODPARCREMET", eventoDFe.getCodParcRemetente());

											importacaoVO.setProperty("CNPJDEST", eventoDFe.getCnpjCpfDestinatario());
											importacaoVO.setProperty("CODPARCDEST", eventoDFe.getCodParcDestinatario());

											importacaoVO.setProperty("CNPJEXPED", eventoDFe.getCnpjCpfExpedidor());
											importacaoVO.setProperty("CODPARCEXPED", eventoDFe.getCodParcExpedidor());

											importacaoVO.setProperty("CNPJRECEB", eventoDFe.getCnpjCpfRecebedor());
											importacaoVO.setProperty("CODPARCRECEB", eventoDFe.getCodParcRecebedor());

											// DADOS GERAIS
											importacaoVO.setProperty("CFOPXML", eventoDFe.getCfops());
											// TOMADORCTE records whether the company was the
											// taker, since the preference can import documents in
											// which it is not.
											importacaoVO.setProperty("TOMADORCTE", isEmpresaTomadora ? "S" : "N");

											// Nomes das empresas
											importacaoVO.setProperty("XNOMEEMIT", eventoDFe.getNomeEmitente());
											importacaoVO.setProperty("XNOMEDEST", eventoDFe.getNomeDestinatario());
											importacaoVO.setProperty("XNOMETRANSP", eventoDFe.getNomeTransportadora());
											importacaoVO.setProperty("XNOMETOMA", eventoDFe.getNomeTomador());

											//Se a licença do portal estiver ativa, preenche com as
											//informações nos respectivos campos
											if (temLicencaPortalImpXml) {

												// Characters 26 to 34 of the key hold the document
												// number, as in NF-e keys.
												BigDecimal numeroNota = BigDecimalUtil.valueOf(eventoDFe.getChaveAcesso().substring(25, 34));
												importacaoVO.setProperty("NUMNOTA", numeroNota);

												String dhEmissao = getDhEmissao(eventoDFe);
												if (!StringUtils.isEmpty(dhEmissao)) {
													// Only the first 19 characters are parsed, which
													// drops any time-zone offset.
													importacaoVO.setProperty("DHEMISS", new Timestamp(MDeUtils.yyyymmddThhmmss.parse(dhEmissao.substring(0, 19)).getTime()));
												}

												importacaoVO.setProperty("VLRNOTA", eventoDFe.getVlrNota());
											}

											// Se for possível localizar um fornecedor com este CNPJ/CPF, então
											// atualizar a importação com as informações deste fornecedor.
											if (StringUtils.isNotEmpty(eventoDFe.getCnpjCpfEmitente())) {
												Collection<DynamicVO> parceiros = ImportacaoXMLNotasUtils.buscarParceiroFornecedor(eventoDFe.getCnpjCpfEmitente(),
													dwfFacade);

												if (!parceiros.isEmpty()) {
													Iterator iterator = parceiros.iterator();
													if (iterator.hasNext()) {
														DynamicVO parcVO = (DynamicVO) iterator.next();
														BigDecimal codParc = parcVO.asBigDecimal("CODPARC");

														importacaoVO.setProperty("CODPARC", codParc);
														importacaoVO.setProperty("CNPJPARC", eventoDFe.getCnpjCpfEmitente());
													}
												}
											}

											// The portal's CT-e operation type is applied to every
											// new CT-e import when it is configured.
											if (codTipOperCTeTerceiro != null) {
												importacaoVO.setProperty("CODTIPOPER", codTipOperCTeTerceiro);
											}

											importacaoVO.setProperty("XML", XMLUtils.elementToString(eventoDFe.getXmlEvento()).toCharArray());
											importacaoVO.setProperty("DTVENC", eventoDFe.getDtVencimento());
											importacaoVO.setProperty("SERIEDOC", eventoDFe.getSerie());

											getChavesReferenciadas(importacaoVO, eventoDFe);
											dwfFacade.createEntity("ImportacaoXMLNotas", (EntityVO) importacaoVO);

											MDeUtils.inserirDocsReferenciados(dwfFacade, importacaoVO.asBigDecimal("NUARQUIVO"), eventoDFe.getChavesRef());

											eventoDFe.setStatus("C"); // Conclui e grava o evento
											MDeUtils.gravarEvento(dwfFacade, eventoDFe);
										}

										// Looks for dhEmi as a direct child first, then anywhere
										// in the document.
										private String getDhEmissao(final EventoDFe eventoDFe) {
											String dhEmissao = XMLUtils.getContentChildAsString(eventoDFe.getXmlEvento(), "dhEmi");
											if (dhEmissao == null) {
												dhEmissao = XMLUtils.SimpleXPath
													.getNodeText(eventoDFe.getXmlEvento(), ".//dhEmi");
											}
											return dhEmissao;
										}
									});
								} finally {
									if (atualizarVarInternas) {
										JapeSession.close(hnd);
									}
								}

								if (atualizarVarInternas) {
									qtdNotasLocalizadas++;
								}

							}
							//Senão, lanca o processo de atualizar a importacao existente
							else {

								//Seta as informacoes necessarias para o processo de atualizacao
								PersistentLocalEntity importacao = (PersistentLocalEntity) ((Collection) importacoes).iterator().next();
								DynamicVO importacaoVO = (DynamicVO) importacao.getValueObject();

								// An existing row already in situation A is not touched. Otherwise
								// the new situation is saved and counted.
								if (!"A".equals(importacaoVO.asString("SITUACAOCTE"))) {

									importacaoVO.setProperty("SITUACAOCTE", eventoDFe.getSituacao());

									//Chama o processo de atualizacao dos dados da importacao existente
									alterarDadosImportacao(importacao, importacaoVO, eventoDFe);

									if (atualizarVarInternas) {
										qtdNotasLocalizadas++;
									}
								}
							}
						}
					}

				}
			}
		}
		//Protocolo de evento
		else if (eventoDFe.getSchema().contains("procEventoCTe")) {
			// Event protocol: the key and type come from infEvento before the situation update.
			Element infEvento = XMLUtils.SimpleXPath.selectSingleNode(eventoDFe.getXmlEvento(), "//eventoCTe//infEvento");

			if (infEvento != null) {

				eventoDFe.setChaveAcesso(XMLUtils.getContentChildAsString(infEvento, "chCTe"));

				eventoDFe.setTipoEvento(XMLUtils.getContentChildAsString(infEvento, "tpEvento"));

				atualizarSituacaoCTe(eventoDFe, atualizarVarInternas);

				// evento 110111
				if ("110111".equals(eventoDFe.getTipoEvento())) {
					gravarEventoCancelamento(eventoDFe);
				}
			}
		}
	}

	/**
	 * Updates the situation and last event of an existing CT-e import row. The situation changes
	 * only when one is already stored, it differs from the event's, and it is neither C nor D. The
	 * last event changes only when the description is new and the stored situation is neither C
	 * nor D. Either change saves the row, records the event and counts one update.
	 */
	private void atualizarSituacaoCTe(EventoDFe eventoDFe, boolean atualizarVarInternas) throws Exception {

		Collection<PersistentLocalEntity> importacoes = dwfFacade.findByDynamicFinder(
			new FinderWrapper("ImportacaoXMLNotas", "this.CHAVEACESSO = ? AND this.CODEMP = ? ",
				new Object[] { eventoDFe.getChaveAcesso(), empresa.codigo }));

		/* Se encontrou a importação a partir da chave do CTE, faz a atualização da situação. */
		if (!importacoes.isEmpty()) {

			PersistentLocalEntity importacao = (PersistentLocalEntity) ((Collection) importacoes).iterator().next();

			DynamicVO importacaoVO = (DynamicVO) importacao.getValueObject();

			//Verifica se efetivamente precisa atualizar a situação
			String ultSituacaoCte = importacaoVO.asString("SITUACAOCTE");
			boolean atualizarSituacao = !StringUtils.isEmpty(ultSituacaoCte) && !ultSituacaoCte.equals(eventoDFe.getSituacao()) && !ultSituacaoCte.equals("C")
				&& !ultSituacaoCte.equals("D");
			boolean atualizarUltEvento = !StringUtils.isEmpty(eventoDFe.getDescrEvento())
				&& !StringUtils.getNullAsEmpty(importacaoVO.asString("ULTEVEDFE")).equals(eventoDFe.getDescrEvento())
				&& !"C".equals(ultSituacaoCte) && !"D".equals(ultSituacaoCte);

			mensageDebug(String.format(
				"Atualiza\u00e7\u00e3o Situa\u00e7\u00e3o CTe CODEMP: %s CHAVENFE: %s ULTIMASITUACAOCTE: %s NOVASITUACAO: %s ATUALIZARULTEVT: %b",
				empresa.codigo, eventoDFe.getChaveAcesso(), ultSituacaoCte, eventoDFe.getSituacao(), atualizarUltEvento));

			//Se for verdadeiro, então chama o processo de atualização 
			if (atualizarSituacao || atualizarUltEvento) {
				if (atualizarSituacao) {
					importacaoVO.setProperty("SITUACAOCTE", eventoDFe.getSituacao());
				}

				alterarDadosImportacao(importacao, importacaoVO, eventoDFe);

				if (atualizarVarInternas) {
					qtdNotasAtualizadas++;
				}
			}
		}
	}

	/**
	 * Compares the company document with the taker (toma4), sender, shipper, receiver and
	 * recipient. Example: a company that is both sender and recipient ends with two matches, so
	 * papel is null. Exactly one match keeps that role letter.
	 */
	private DadosPapelCTe resolveDadosPapelCTe(Element infCte) throws Exception {
		DadosPapelCTe dados = new DadosPapelCTe();
		int qtdPapeis = 0;

		String cnpjTomador = getCNPJFromSource(infCte, "//ide//toma4");
		String cnpjRemetente = getCNPJFromSource(infCte, "//rem");
		String cnpjExpedidor = getCNPJFromSource(infCte, "//exped");
		String cnpjRecebedor = getCNPJFromSource(infCte, "//receb");
		String cnpjDestinatario = getCNPJFromSource(infCte, "//dest");

		dados.cnpj = empresa.cgc;

		// Verificando cada um dos campos do XML.
		if (dados.cnpj.equals(cnpjTomador)) {
			dados.papel = "T"; // Tomador do serviço
			qtdPapeis++;

		}
		if (dados.cnpj.equals(cnpjRemetente)) {
			dados.papel = "R"; // Remetente
			qtdPapeis++;
		}
		if (dados.cnpj.equals(cnpjExpedidor)) {
			dados.papel = "E"; // Expedidor
			qtdPapeis++;
		}
		if (dados.cnpj.equals(cnpjRecebedor)) {
			dados.papel = "C"; // Recebedor
			qtdPapeis++;
		}
		if (dados.cnpj.equals(cnpjDestinatario)) {
			dados.papel = "D"; // Destinatário
			qtdPapeis++;
		}

		if (qtdPapeis > 1) {
			// Com mais de um papel, o papel fica indefinido.
			dados.papel = null;
		}

		return dados;
	}

	/**
	 * Returns the CNPJ, or else the CPF, of the element at source. It returns an empty string when
	 * neither exists.
	 */
	private String getCNPJFromSource(Element infCte, String source) throws Exception {
		String cpfCnpj = "";
		Element elem = XMLUtils.SimpleXPath.selectSingleNode(infCte, source);
		if (elem != null) {
			cpfCnpj = XMLUtils.getContentChildAsString(elem, "CNPJ");
			if (cpfCnpj == null) {
				cpfCnpj = XMLUtils.getContentChildAsString(elem, "CPF");
			}
		}

		return StringUtils.getNullAsEmpty(cpfCnpj);
	}

	/**
	 * True when the import for the key still has no XML and has an MD-e situation other than 4,
	 * with a null situation read as 0. It decides whether an acknowledgement precedes a
	 * confirmation.
	 */
	private boolean podeDarCiencia(String chaveNFe) throws Exception {

		boolean podeDarCiencia = false;

		NativeSql sqlImportacao = null;
		ResultSet rsetImportacao = null;
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			sqlImportacao = new NativeSql(jdbc);
			sqlImportacao.appendSql("SELECT 1 ");
			sqlImportacao.appendSql("FROM TGFIXN ");
			sqlImportacao.appendSql("WHERE CHAVEACESSO = :CHAVEACESSO");
			sqlImportacao.appendSql("	AND NULLVALUE(SITUACAOMDE, 0) <> 4 ");
			sqlImportacao.appendSql("	AND XML IS NULL ");
			sqlImportacao.setNamedParameter("CHAVEACESSO", chaveNFe);
			rsetImportacao = sqlImportacao.executeQuery();

			podeDarCiencia = rsetImportacao.next();

		} finally {
			NativeSql.releaseResources(sqlImportacao);
			JdbcUtils.closeResultSet(rsetImportacao);
			JdbcWrapper.closeSession(jdbc);
		}

		return podeDarCiencia;
	}

	/** Verifica se a acao do evento e confirmacao da operacao (210200), e caso seja,
	 * so permite manifestar se a nota estiver confirmada.*/
	private boolean podeManifestar(boolean validarManifConfOperacao, BigDecimal nuNota, String acao) throws Exception {
		// Example: with the preference on, action 210200 with nuNota 0 or null is refused, and
		// nuNota 150 passes only if TGFCAB holds it with STATUSNOTA L. Other actions, or the
		// preference off, always pass.
		boolean podeManifestar = true;

		if (validarManifConfOperacao && "210200".equals(acao)) {

			if (nuNota == null || nuNota.intValue() == 0) {
				podeManifestar = false;
			} else {
				boolean notaConfirmada = "L".equals(NativeSql.getString("STATUSNOTA", "TGFCAB", "STATUSNOTA = 'L' AND NUNOTA = " + nuNota));
				podeManifestar = notaConfirmada;
			}

		}

		return podeManifestar;
	}

	/**
	 * Parameters of a service call. When they are set, processaConsultaNotas, validarConsulta and
	 * podeExecutar follow their service-call rules.
	 */
	public void setParamsChamadaServico(Element parameters) {
		this.paramsChamadaServico = parameters;
	}

	/**
	 * Stores the referenced-keys element as text in DOCSREF when it is present.
	 */
	private void getChavesReferenciadas(DynamicVO importacaoVO, EventoDFe eventoDFe) throws Exception {
		Element chaves = eventoDFe.getChavesRef();
		if (!StringUtils.isEmpty(chaves)) {
			String docs = XMLUtils.elementToString(chaves);
			importacaoVO.setProperty("DOCSREF", docs.toCharArray());
		}
	}

	public void setEmpresa(Empresa empresa) {
		this.empresa = empresa;
	}

	public ServiceContext getCtx() {
		return ctx;
	}

	public void setCtx(ServiceContext ctx) {
		this.ctx = ctx;
	}

	public Element getRetornoMultiManifestacoes() {
		return retornoMultiManifestacoes;
	}

	/**
	 * Logs through LogIdUtils only when dfe.em.modo.debug is on. Callers still build the strings
	 * either way.
	 */
	private void mensageDebug(String debugText) {
		if (paramDfeEmModoDebug) {
			LogIdUtils.addLog("DFE", debugText);
		}
	}

	/**
	 * Inserts one EventoMDe row for the key with the batch status, in its own transaction.
	 */
	private void insereEventoTgfemde(final String chaveNFe, final BigDecimal codStatusResposta) throws Exception {

		JapeSession.SessionHandle hnd = null;
		final DynamicVO eventoMDeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("EventoMDe");

		try {
			eventoMDeVO.setProperty("CHAVENFE", chaveNFe);
			eventoMDeVO.setProperty("CODSTATUSRESPOSTA", codStatusResposta);
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					dwfFacade.createEntity("EventoMDe", (EntityVO) eventoMDeVO);
				}
			});
		}

		finally {
			JapeSession.close(hnd);
		}
	}
}
