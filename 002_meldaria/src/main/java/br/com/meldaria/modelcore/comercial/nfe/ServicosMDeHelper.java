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

public class ServicosMDeHelper {

	private class MsgRetornoServico {
		private BigDecimal codEmp;
		private String chaveNFe;
		private BigDecimal codStatus;
		private StringBuilder mensagem;
		private int tipoServico;

		/**
		 * The buffer is created on the first append. getMensagem returns an empty string until
		 * something has been appended.
		 */
		public void append(String newMsg) {
			if (mensagem == null) mensagem = new StringBuilder(newMsg);
			else mensagem.append(newMsg);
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

		public String getMensagem() {
			return mensagem == null ? "" : mensagem.toString();
		}
	}
	private EntityFacade dwfFacade;
	private Map<String, String> param;
	private Element config;
	private Empresa empresa;
	private DynamicVO empresaVO;
	private BigDecimal codUsuario = BigDecimal.ZERO;
	private BigDecimal ultimoNSU = BigDecimal.ZERO;
	private BigDecimal startNSU = BigDecimal.ZERO;
	private BigDecimal nsuFaltante;
	private int tempoEntreExec;
	private int qtdConsultasUltNSU = 0;
	private int qtdNotasLocalizadas = 0;
	private int qtdNotasAtualizadas = 0;
	private int versaoMDe;
	private int tipoServico = 0;
	private long ONE_MINUTE = 1L;
	private boolean podeExecutar = false;
	private boolean temLicencaPortalImpXml = false;
	private boolean retornoZipVazio = false;
	private String chaveNFe;
	private Timestamp startConsultaUltNSU;
	private DateFormat FORMAT_HOUR = new SimpleDateFormat("HH:mm");
	private List<String> chavesNFeParaManifestar = new ArrayList<>();
	private List<String> chavesNFeParaDownload = new ArrayList<>();
	private int tipoJob;
	private MsgRetornoServico msgRetornoServico;
	private int telaOrigemMDe;
	private Element paramsChamadaServico = null;
	private BigDecimal codEmpresa = BigDecimal.ZERO;
	private BigDecimal ultimoNSUCTe = BigDecimal.ZERO;
	private BigDecimal startNSUCTe = BigDecimal.ZERO;
	private BigDecimal nsuCTeFaltante;
	private Timestamp startConsultaUltNSUCTe;
	private String tipoConsulta = "N";
	private BigDecimal codTipOperCTeTerceiro;
	private boolean executarConsultaCTe = true;
	private boolean executarConsultaNFe = true;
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
	private int maxConsultasHora = 19;
	private boolean paramItNSeqEvento;
	private static final String NFE = "N";
	private static final String CTE = "C";
	private static final String RESOURCE_ID_PORTAL_IMPORTACAO_XML_CONFIG = "br.com.meldaria.cac.ImportacaoXMLNota.config";

	/**
	 * Every constructor calls build, which opens a session and reads configuration and parameters,
	 * so construction needs database access.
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
	 * codEmpresa is the key that verificaExistenciaParams uses to find or create the
	 * ConfiguracaoDFe row.
	 */
	public ServicosMDeHelper(BigDecimal codEmpresa) throws Exception {
		this.codEmpresa = codEmpresa;
		build();
	}

	public void setCodEmpresa(BigDecimal codEmpresa) {
		this.codEmpresa = codEmpresa;
	}

	private void build() throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			this.dwfFacade = EntityFacadeFactory.getDWFFacade();
			this.config = getConfiguracaoExecucao();
			getVersaoMDe();
			this.tempoEntreExec = ((BigDecimal) MGECoreParameter.getParameter("intervalo.consulta.job.mde")).intValue();
			// The interval is in milliseconds because it is passed to Thread.sleep, and it is
			// never less than 1000. A parameter of 200 becomes 1000, so the polling loops always
			// wait at least one second between calls.
			this.tempoEntreExec = Math.max(1000, this.tempoEntreExec);
			resolveConfiguracaoPortalImportacaoXML();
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
			// Closing in finally ensures the session does not stay open when a configuration or
			// parameter read throws.
			JapeSession.close(hnd);
		}
	}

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
							persistentConfDfe = dwfFacade.findEntityByPrimaryKey("ConfiguracaoDFe", codEmpresa);
							confDfeVO = (DynamicVO) persistentConfDfe.getValueObject();
						} catch (FinderException f) {
							// When the company has no ConfiguracaoDFe row, a default value object
							// is filled in and then created at the end instead of updated.
							confDfeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ConfiguracaoDFe");
							confDfeVO.setProperty("CODEMP", codEmpresa);
						}

						List<String> params = Arrays.asList("MDEPROXCONSULTA", "MDEPROXDOWNLOAD", "MDEPROXCONSCTE");
						for (String chave : params) {
							try {
								// Each schedule key takes its DATA from the ParametroSistema row
								// with code 0. It only fills a column that is still empty, so
								// values already set for the company are kept.
								persistent = dwfFacade.findEntityByPrimaryKey("ParametroSistema", new Object[] { chave, BigDecimal.ZERO });
								parametroVO = (DynamicVO) persistent.getValueObject();
								if (confDfeVO.asTimestamp(chave) == null) {
									confDfeVO.setProperty(chave, parametroVO.asTimestamp("DATA"));
								}
							} catch (FinderException f) {
								// If the parameter is missing, the current time is used with
								// seconds and milliseconds cleared. For example, 14:35:27.812
								// becomes 14:35:00.000.
								Timestamp horarioExec = TimeUtils.clearFields(TimeUtils.getNow(), new int[] { Calendar.SECOND, Calendar.MILLISECOND });
								if (confDfeVO.asTimestamp(chave) == null) {
									confDfeVO.setProperty(chave, horarioExec);
								}
							}
						}

						// A null persistent entity means the finder failed above, so the row is
						// created. Otherwise the existing row is updated.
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

	private void resolveConfiguracaoPortalImportacaoXML() throws Exception {
		try {
			// If the configuration row or the codTipOpCte entry is missing, codTipOperCTeTerceiro
			// stays null.
			DynamicVO confVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso",
					new Object[] { RESOURCE_ID_PORTAL_IMPORTACAO_XML_CONFIG, "T", BigDecimal.ZERO });
			if (confVO != null) {
				// The CONFIG column is read as a char array and parsed as XML.
				Document doc = XMLUtils.buildDocumentFromString(new String((char[]) confVO.getProperty("CONFIG")));
				Element config = doc.detachRootElement();
				if (config != null) {
					try {
						// An IllegalArgumentException while reading codTipOpCte is ignored and
						// leaves the value null.
						this.codTipOperCTeTerceiro = XMLUtils.getContentChildAsBigDecimal(config, "codTipOpCte");
					} catch (IllegalArgumentException e) {
					}
				}
			}
		} catch (FinderException e) {
		}
	}

	/**
	 * A new session is opened only when none is given. The caller must close the handle that is
	 * returned.
	 */
	private JapeSession.SessionHandle verificaSessao(JapeSession.SessionHandle hnd) {
		if (hnd == null) {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
		}
		return hnd;
	}

	private int getVersaoMDe() {
		if (this.config == null) {
			// Without configuration, or without a versaoMDe attribute, the version defaults to
			// 200.
			this.versaoMDe = 200;
		} else {
			BigDecimal versaoConfig = XMLUtils.getAttributeAsBigDecimal(this.config, "versaoMDe");

			this.versaoMDe = versaoConfig == null ? 200 : versaoConfig.intValue();
		}
		return this.versaoMDe;
	}

	private void prepararDados(BigDecimal codEmp) throws Exception {
		verificarEmpresa(codEmp);
		prepararDados(this.empresaVO);
	}

	private void prepararDados(DynamicVO empVO) throws Exception {
		// Company data and request parameters are rebuilt only when the company changes. Repeated
		// calls for the same company keep the existing empresa and param.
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
						// Versions above 101 resume from the last NSU saved in ConfiguracaoDFe.
						// When that column is null they use the EmpresaFinanceiro column. Version
						// 101 and below always start at zero.
						if (ServicosMDeHelper.this.versaoMDe > 101) {
							ServicosMDeHelper.this.ultimoNSU = BigDecimalUtil.valueOf(confDfeVO.asString("ULTNSU") != null ? confDfeVO.asString("ULTNSU") : emprVO.asString("EmpresaFinanceiro.ULTNSU"));
							ServicosMDeHelper.this.ultimoNSUCTe = BigDecimalUtil.valueOf(confDfeVO.asString("ULTNSUCTE") != null ? confDfeVO.asString("ULTNSUCTE") : emprVO.asString("EmpresaFinanceiro.ULTNSUCTE"));
						} else {
							ServicosMDeHelper.this.ultimoNSU = BigDecimal.ZERO;
							ServicosMDeHelper.this.ultimoNSUCTe = BigDecimal.ZERO;
						}
					} catch (FinderException f) {
						// With no ConfiguracaoDFe row for the company, the last NSU comes only
						// from EmpresaFinanceiro.
						if (ServicosMDeHelper.this.versaoMDe > 101) {
							ServicosMDeHelper.this.ultimoNSU = BigDecimalUtil.valueOf(emprVO.asString("EmpresaFinanceiro.ULTNSU"));
							ServicosMDeHelper.this.ultimoNSUCTe = BigDecimalUtil.valueOf(emprVO.asString("EmpresaFinanceiro.ULTNSUCTE"));
						} else {
							ServicosMDeHelper.this.ultimoNSU = BigDecimal.ZERO;
							ServicosMDeHelper.this.ultimoNSUCTe = BigDecimal.ZERO;
						}
					}
					// The environment check runs inside the same transaction, after the NSU values
					// are loaded.
					RegistroBaseHelper.verificarAmbienteEmpresaRegistro(ServicosMDeHelper.this.empresa.codigo, ServicosMDeHelper.this.empresa.ambiente);
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	protected Map<String, String> buildParamsManifestos(Empresa empresa) {
		// Manifest parameters always use version 101, so their version is "3.00" or "4.00" and
		// never "2.00".
		return buildParams(empresa, 101);
	}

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
	 * Versions above 101 always get "2.00". Otherwise the flag chooses "3.00" over "4.00". For
	 * example, 200 gives "2.00", and 101 gives "4.00" unless the flag is on.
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

	private void buscarNotasEmitidas(DynamicVO empVO) throws Exception {
		prepararDados(empVO);
		mensageDebug("Início buscarNotasEmitidas");
		if (this.versaoMDe > 101) {
			// The NFe query runs when UTILIZAMDE is S or T, or when UTILIZADFETRANSP is S. The CTe
			// query below also requires UTILIZAMDE to be T.
			if ((Arrays.asList(new String[] { "S", "T" }).contains(empVO.asString("EmpresaFinanceiro.UTILIZAMDE")))
					|| ("S".equals(empVO.asString("EmpresaFinanceiro.UTILIZADFETRANSP")))) {
				this.tipoConsulta = "N";
				if (this.executarConsultaNFe) {
					buscarNSUFaltante();
					tratarDocumentoNaoProcessados();

					// Each loop keeps calling the service while the call returns true and pauses
					// tempoEntreExec between calls.
					while (buscarDFe()) {
						Thread.sleep(this.tempoEntreExec);
					}
				}
				if ("T".equals(empVO.asString("EmpresaFinanceiro.UTILIZAMDE"))) {
					if (this.executarConsultaCTe) {
						// tipoConsulta must be switched before tratarDocumentoNaoProcessados runs,
						// because its finder uses it to pick TPDOC 1 instead of 0. param is also
						// replaced here with the CTe parameters.
						this.tipoConsulta = "C";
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
			// Versions 101 and below use the older buscarMDe loop instead of the NFe/CTe
			// distribution queries.
			while (buscarMDe()) {
				Thread.sleep(this.tempoEntreExec);
			}
		}
		// MDe messages are removed for the company on every path, after all queries have finished.
		MDeUtils.removerMensagensMDe(this.dwfFacade, empVO.asBigDecimal("CODEMP"));
		mensageDebug("Fim buscarNotasEmitidas");
	}

	public void prepararCancelamento(List<String> listaDocumentos) throws Exception {
		FinderWrapper finder = new FinderWrapper("EventosDfeRecebidos", "$IN{this.CHAVEACESSO}IN$ inCollection[0] AND TPEVENT = '110111'", new Object[] { listaDocumentos });
		tratarDocumentoNaoProcessados(finder);
	}

	public void prepararReprocessamento(String listaDocumentos) throws Exception {
		// The list is concatenated into the query, so only numbers separated by commas are accepted
		if (listaDocumentos != null && !listaDocumentos.matches("[0-9\\s,]*")) {
			throw new IllegalArgumentException("Lista de documentos inválida: " + listaDocumentos);
		}
		FinderWrapper finder = new FinderWrapper("EventosDfeRecebidos", "NUDFE IN (" + listaDocumentos + ")");
		tratarDocumentoNaoProcessados(finder);
	}

	private void tratarDocumentoNaoProcessados() throws Exception {
		// Only rows with status E that still hold a DOCZIP or XMLEVENTO payload are reprocessed.
		// TPDOC 0 selects NFe and any other query type selects 1.
		FinderWrapper finder = new FinderWrapper("EventosDfeRecebidos", "STATUS = ? AND TPDOC = ? AND CODEMP = ? AND (DOCZIP IS NOT NULL OR XMLEVENTO IS NOT NULL)",
				new Object[] { "E", Integer.valueOf("N".equals(this.tipoConsulta) ? 0 : 1), this.empresa.codigo });

		tratarDocumentoNaoProcessados(finder);
	}
}
