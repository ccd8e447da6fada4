/*
 * Records login events for one user in the access log entity and enforces a lockout after repeated
 * failed logins. A caller builds a ValidadorLogin around an AcessoSistema, which loads the lockout
 * parameters once. It then calls validarBloqueioAcesso before checking credentials, and
 * registrarSenhaErrada or registrarAcessoLogin afterwards. Failure and block counts come from SQL
 * loaded from resource files and filtered by a time window built from the parameters. Every log
 * row needs a SEQACESSO value, produced by one of three strategies chosen through JVM system
 * properties. Blocking a user also queues a notification e-mail.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.call.service.ServiceCallLogin;
import br.com.meldaria.modelcore.custommodule.CustomModuleLoader;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDFilaMensagemVO;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Holds per-attempt state: codigoAcesso is filled only after a successful login is logged, and
 * usuarioBloqueado only after registrarSenhaErrada runs.
 */
public class ValidadorLogin {

	/**
	 * Codes written to the EVENTO column of each log row: successful login, block, unblock and
	 * failed login.
	 */
	public static final String SUCESSO_LOGIN = "L";
	public static final String ACESSO_BLOQUEADO = "B";
	public static final String ACESSO_DESBLOQUEADO = "D";
	public static final String FALHA_LOGIN = "F";
	
	/**
	 * Values of the strategy property that buildSeqAcesso recognises; any other value falls back
	 * to the timestamp hash.
	 */
	private static final int DATETIME_STRATEGY = 0;
	private static final int RANDOM_STRATEGY = 1;
	private static final int PERSONALIZED_STRATEGY = 2;
	
	/**
	 * Read once at class load; a non-integer value makes class initialisation fail with
	 * NumberFormatException.
	 */
	private static final int STRATEGY_TYPE_SEQACESSO = Integer.parseInt(System.getProperty("mge.estrategia.calculo.id.acesso.login", "0"));
	
	/**
	 * Expected as "moduleID@className", split in builSeqAcessoPersonalized.
	 */
	private static final String PERSONALIZED_MODULO_CLASS = System.getProperty("mge.modulo.personalizado.calculo.id.acesso.login", "");

	private AcessoSistema acessoSistema;
	private Object[] codigoAcesso;
	private boolean usuarioBloqueado;
	
	/**
	 * Copied from MGECoreParameter by inicializarParametros when the object is built, so later
	 * parameter changes need a new instance.
	 */
	private int paramNumMaxTentativaAcesso;
	private int paramTmpTentAcesso;
	private int paramTempBlqAcesso;
	private String paramEmailParaAvisoRestricaoAcesso;
	
	/**
	 * Shared by all instances and threads; sequence wraps to zero in the random strategy.
	 */
	private static Random rand = new Random();
	private static BigInteger sequence = BigInteger.ZERO;
	
	public ValidadorLogin(AcessoSistema acessoSistema) throws Exception {
		this.acessoSistema = acessoSistema;
		inicializarParametros();
	}
	
	public AcessoSistema getAcessoSistema() {
		return acessoSistema;
	}
	public Object[] getCodigoAcesso() {
		return codigoAcesso;
	}
	public boolean isUsuarioBloqueado() {
		return usuarioBloqueado;
	}

	public void registrarAcessoLogin() throws Exception {
		registrarAcesso(SUCESSO_LOGIN, true);
	}
	
	private void registrarAcessoFalhaLogin() throws Exception {
		registrarAcesso(FALHA_LOGIN, false);
	}
	private void registrarAcessoBloqueado() throws Exception {
		registrarAcesso(ACESSO_BLOQUEADO, false);
	}
	
	/**
	 * Opens a session under the user's name and writes one log row inside a transaction. Any
	 * exception is passed to MGEModelException.throwMe, and the session is closed in finally even
	 * when opening it failed.
	 */
	private void registrarAcesso(final String evento, final boolean gravarCodigoAcesso) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open(acessoSistema.getUsuarioVO().getNOMEUSU());
			hnd.execWithTX(new JapeSession.TXBlock(){
				public void doWithTx() throws Exception {

					// If the first save fails, the thrown SKError is caught at once and the retry
					// loop below takes over. Each retry sleeps for the configured milliseconds and
					// tries again. It stops on success or once tentativas reaches the tent.reg
					// parameter, so with tent.reg = 3 there are at most three retries after the
					// first attempt.
					int tentativas = 0;
					boolean isSavedLog = false;
					try {
						isSavedLog = salvarLogAcesso(evento, gravarCodigoAcesso);

						if (!isSavedLog) {
							throw SKError.registry(TSLevel.ERROR, "CORE_E07332", new Exception("Erro ao registrar na tabela: TSIRLG"));
						}
					} catch(Exception e) {
						while (!isSavedLog) {
							tentativas++;
							TimeUnit.MILLISECONDS.sleep(MGECoreParameter.getParameterAsInt("br.com.meldaria.validador.login.time.sleep"));
							isSavedLog = salvarLogAcesso(evento, gravarCodigoAcesso);

							if(isSavedLog || tentativas >= MGECoreParameter.getParameterAsInt("br.com.meldaria.validador.login.tent.reg")) break;
						}
					}					
				}

				// Reports failure by returning false rather than throwing, so the retry loop above
				// can decide. A new SEQACESSO is built on every call, so a retry does not reuse
				// the key of a failed insert.
				private boolean salvarLogAcesso(final String evento, final boolean gravarCodigoAcesso) throws Exception {
					try {
						EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
						DynamicVO logAcessoVO  = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("LogAcessos");
						logAcessoVO.setProperty("CODUSU", acessoSistema.getUsuarioVO().getCODUSU());
						logAcessoVO.setProperty("SEQACESSO", buildSeqAcesso());
						logAcessoVO.setProperty("LOGIN", TimeUtils.getNow());
						logAcessoVO.setProperty("IP", acessoSistema.getIp());
						logAcessoVO.setProperty("AGENTE", acessoSistema.getUserAgent());
						logAcessoVO.setProperty("EVENTO", evento);
						logAcessoVO.setProperty("SESSIONID", JapeSession.getProperty("br.com.meldaria.login.sessionid"));
						dwfEntityFacade.createEntity("LogAcessos", (EntityVO)logAcessoVO);
						// Only the success path asks for the key. Callers read it later through
						// getCodigoAcesso as {CODUSU, SEQACESSO}.
						if(gravarCodigoAcesso) {
							codigoAcesso = new Object[] { logAcessoVO.asBigDecimal("CODUSU"), logAcessoVO.asBigDecimal("SEQACESSO")};
						}
						return true;
					} catch(Exception e) {
						e.printStackTrace();
						return false;
					}

				}
			});
		} catch(Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Logs the failure first, so the count below already includes this attempt. With
	 * num.max.tentativa.acesso = 5, a count of 4 throws the last-chance warning and a count of 5
	 * or more blocks the user. A maximum of zero or less turns the lockout off and only the F row
	 * is written.
	 */
	public void registrarSenhaErrada(AcessoSistema acessoSistema) throws Exception {
		registrarAcessoFalhaLogin();

		if (paramNumMaxTentativaAcesso <= 0) { 
			return;
		}
		
		// Reset on every call, so the flag reflects only the latest failed attempt.
		usuarioBloqueado = false;
		TentativaLogin login = getTentativaLogin(FALHA_LOGIN);
		if(login.qtdTentativas >= paramNumMaxTentativaAcesso) {
			usuarioBloqueado = true;
			registrarAcessoBloqueado();
			enviarEmail();
		} else if ((paramNumMaxTentativaAcesso - login.qtdTentativas) == 1) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E05420", new IllegalArgumentException("Atenção: Você tem apenas mais uma tentativa para logar no sistema, na próxima seu usuário será bloqueado."));
		}
	}
	
	
	/**
	 * Throws CORE_E05421 while the most recent block is still in force. With tmp.bloqueio.acesso =
	 * 2 and a block starting 10/03 14:00, logins are refused until 12/03 14:00. With zero or less
	 * days the block never expires by time, and the message only suggests asking the
	 * administrator.
	 */
	public void validarBloqueioAcesso() throws Exception {
		
		if (paramNumMaxTentativaAcesso <= 0) { 
			return;
		}
		
		TentativaLogin login = getTentativaLogin(ACESSO_BLOQUEADO);
		if(login.qtdTentativas > 0) {
			Timestamp dtInicialDoBloqueioCorrente = login.dataEvento;
			Calendar calFinalBloq = new GregorianCalendar();
			// If the query gives no date, the block is treated as starting now, so a positive
			// duration keeps it active.
			if(dtInicialDoBloqueioCorrente == null) dtInicialDoBloqueioCorrente = TimeUtils.getNow();
			calFinalBloq.setTimeInMillis(dtInicialDoBloqueioCorrente.getTime());
			calFinalBloq.add(Calendar.DATE, (int)paramTempBlqAcesso);
			if(paramTempBlqAcesso <= 0 || calFinalBloq.getTimeInMillis() > System.currentTimeMillis()) {
				SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
				StringBuffer msg = new StringBuffer();
				msg.append("Usuário está bloqueado desde ").append(df.format(dtInicialDoBloqueioCorrente)).append(".");
				msg.append("\nFavor solicitar o desbloqueio ao administrador do sistema");
				if(paramTempBlqAcesso <= 0) {
					msg.append(".");
				} else {
					msg.append("\nou aguarde o desbloqueio automático programado para ");
					msg.append(df.format(calFinalBloq.getTime())).append(".");
				}
				throw SKError.registry(TSLevel.ERROR, "CORE_E05421", new IllegalArgumentException(msg.toString())); 
			}
		}
	}
	
		
	/**
	 * Static and session-free: it writes the D row through the caller's current context. Unlike
	 * registrarAcesso it sets no IP or session id and does no retry.
	 */
	public static void desbloquearUsuario(BigDecimal codUsu) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO logAcessoVO  = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("LogAcessos");
		logAcessoVO.setProperty("CODUSU", codUsu);
		logAcessoVO.setProperty("SEQACESSO", buildSeqAcesso());
		logAcessoVO.setProperty("LOGIN", TimeUtils.getNow());
		logAcessoVO.setProperty("AGENTE", "SISTEMA: ACESSO DESBLOQUEADO");
		logAcessoVO.setProperty("EVENTO", ACESSO_DESBLOQUEADO);
		dwfEntityFacade.createEntity("LogAcessos", (EntityVO)logAcessoVO);
	}
	
	/**
	 * Picks the window start in this order: the last tmp.min.cont.tentativa.acesso minutes if
	 * positive, else the last tmp.bloqueio.acesso days, else a date in 1900 that covers the whole
	 * history. For example, 30 minutes counts events since now minus 30 minutes. With no result
	 * row it returns zero attempts and a null date.
	 */
	private TentativaLogin getTentativaLogin(String evento) throws Exception {
		TentativaLogin login = new TentativaLogin();
		Timestamp dtInicio = null;
		Calendar cal = new GregorianCalendar();
		if(paramTmpTentAcesso > 0) {
			cal.add(Calendar.MINUTE, -paramTmpTentAcesso);
			dtInicio = new Timestamp(cal.getTimeInMillis());
		} else if(paramTempBlqAcesso > 0) {
			cal.add(Calendar.DAY_OF_MONTH, -paramTempBlqAcesso);
			dtInicio = new Timestamp(cal.getTimeInMillis());
		} else {
			dtInicio = TimeUtils.buildTimestamp("01/01/1900 00:00:00");
		}
		
		EntityFacade dwfEntityFacade = null;
		JdbcWrapper jdbcWrapper = null;
		ResultSet rsLogin = null;
		try {
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			UsuarioVO usuarioVO = acessoSistema.getUsuarioVO();
			NativeSql sql = null;
			if(ACESSO_BLOQUEADO.equals(evento)) {
				sql = getSqlBloqueioAcesso(jdbcWrapper);
			} else {
				sql = getSqlTentativasAcesso(jdbcWrapper);
			}
			sql.setNamedParameter("CODUSU", usuarioVO.getCODUSU());
			sql.setNamedParameter("DTINI", dtInicio);
			sql.setNamedParameter("EVENTO", evento);
			// dialect 0: Oracle
			if(dwfEntityFacade.getDSDescriptor().getDialect() == 0) {
				StringUtils.replaceString("/* ${MAX_LINES_ORACLE} */", " AND ROWNUM <= " + paramNumMaxTentativaAcesso + " ", sql.getSqlBuf(), false);
			} else {
				StringUtils.replaceString("/* ${MAX_LINES_SQLSERVER} */", " TOP " + paramNumMaxTentativaAcesso + " ", sql.getSqlBuf(), true);
			}
			rsLogin = sql.executeQuery();
			if(rsLogin.next()) {
				login.qtdTentativas = rsLogin.getInt("NUMTENTATIVAS");
				login.dataEvento = rsLogin.getTimestamp("DATAEVENTO");
			}
		} finally {
			// Closing here keeps the JDBC session from staying open when the query throws.
			JdbcUtils.closeResultSet(rsLogin);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
		return login;
 	}

	private NativeSql getSqlTentativasAcesso(JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql sql = new NativeSql(jdbcWrapper);
		sql.loadSql(getClass(), "ValidadorLogin_queTentativasAcesso.sql");
		return sql;
	}

	private NativeSql getSqlBloqueioAcesso(JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql sql = new NativeSql(jdbcWrapper);
		sql.loadSql(getClass(), "ValidadorLogin_queBloqueioAcesso.sql");
		return sql;
	}
	
	/**
	 * Builds the e-mail body from the parameters. With max 3, 30 minutes and 2 days, it says the
	 * user exceeded 3 attempts in 30 minutes and is blocked for 2 days. Optional parts are left
	 * out when their parameter is zero or less.
	 */
	private String getMensagem() throws Exception {
		StringBuilder msg = new StringBuilder();
		UsuarioVO usuarioVO = acessoSistema.getUsuarioVO();
		
		msg.append("Usuário Bloqueado - Número Máximo de Tentativas de Acesso\n");
		msg.append("Usuário ").append(usuarioVO.getNOMEUSU()).append(" excedeu o limite de ");
		msg.append(paramNumMaxTentativaAcesso).append(" tentativa(s)");
		if(paramTmpTentAcesso > 0) {
			msg.append(" num período de ").append(paramTmpTentAcesso).append(" minuto(s)");
		}
		msg.append(" e seu acesso ao Sistema está bloqueado");
		if(paramTempBlqAcesso > 0) {
			msg.append(" por ").append(paramTempBlqAcesso).append(" dia(s).");
		} else {
			msg.append(".");
		}
		
		return msg.toString();
	}
	
	
	/**
	 * Queues the notice in its own transaction only when an address is configured; an empty
	 * parameter was turned into null, so nothing is queued. The queue row is pending, of type E,
	 * with at most 3 send attempts.
	 */
	private void enviarEmail() throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open(acessoSistema.getUsuarioVO().getNOMEUSU());
			hnd.execWithTX(new JapeSession.TXBlock(){
				public void doWithTx() throws Exception {
					if(paramEmailParaAvisoRestricaoAcesso != null) {
						EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
						MSDFilaMensagemVO filaVO = (MSDFilaMensagemVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem", MSDFilaMensagemVO.class);
						filaVO.setCODCON(BigDecimalUtil.ZERO_VALUE);
						filaVO.setCODMSG(null);
						filaVO.setSTATUS("Pendente");
						filaVO.setTIPOENVIO("E");
						filaVO.setMAXTENTENVIO(BigDecimalUtil.valueOf(3L));
						filaVO.setMENSAGEM(getMensagem().toCharArray());
						filaVO.setEMAIL(paramEmailParaAvisoRestricaoAcesso);
						filaVO.setASSUNTO("Usuário Bloqueado");
						dwfEntityFacade.createEntity("MSDFilaMensagem", (EntityVO)filaVO);
					}
				}
			});
		} catch(Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Numeric parameters come through getParameterAsInt. The e-mail address is kept as null when
	 * blank, which is what enviarEmail checks.
	 */
	private void inicializarParametros() throws Exception {
		paramNumMaxTentativaAcesso = MGECoreParameter.getParameterAsInt("num.max.tentativa.acesso");
		paramTmpTentAcesso = MGECoreParameter.getParameterAsInt("tmp.min.cont.tentativa.acesso");
		paramTempBlqAcesso = MGECoreParameter.getParameterAsInt("tmp.bloqueio.acesso");
		paramEmailParaAvisoRestricaoAcesso = StringUtils.getEmptyAsNull((String)MGECoreParameter.getParameter("email.aviso.restricao.acesso"));
	}
	
	/**
	 * Every strategy yields a String hashCode, so the key fits in an int and may be negative. The
	 * random strategy adds a random number below 10000 and a counter so that calls in the same
	 * timestamp tick differ. The personalized strategy keeps the timestamp hash when no module
	 * class is configured.
	 */
	private static BigDecimal buildSeqAcesso() throws Exception {
		BigDecimal seqAcesso = BigDecimal.valueOf(TimeUtils.getNow().toString().hashCode());
		switch (STRATEGY_TYPE_SEQACESSO) {
			case RANDOM_STRATEGY:
				sequence = sequence.add(BigInteger.ONE);
				if (sequence.compareTo(BigInteger.valueOf(9999999999L)) >= 0) sequence = BigInteger.ZERO;

				StringBuffer sb = new StringBuffer();
				sb.append(TimeUtils.getNow().toString());
				sb.append(":").append(rand.nextInt(10000));
				sb.append(":").append(sequence);
				seqAcesso = BigDecimal.valueOf(sb.toString().hashCode());
				break;

			case PERSONALIZED_STRATEGY:
				if (StringUtils.getEmptyAsNull(PERSONALIZED_MODULO_CLASS) != null) {
					seqAcesso = builSeqAcessoPersonalized();
				}
				break;
		}

		return seqAcesso;
	}
	
	/**
	 * Loads the named class from the custom module and asks it for the key. Any exception inside,
	 * such as a value with no "@" or a class that cannot be loaded or cast, is replaced by
	 * CORE_E06794, which names both system properties to check.
	 */
	private static BigDecimal builSeqAcessoPersonalized() throws Exception {
		try {		
			String[] moduleClass = PERSONALIZED_MODULO_CLASS.split("@");
			
			String moduleID = StringUtils.getEmptyAsNull(moduleClass[0]);
			String className = StringUtils.getEmptyAsNull(moduleClass[1]);
		
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			Class clazz = CustomModuleLoader.getClass(dwfFacade, BigDecimalUtil.valueOf(moduleID), className);
			ServiceCallLogin call = (ServiceCallLogin) clazz.newInstance();
			return call.execute();
			
		} catch (Exception e) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E06794", new Exception(String.format("Não foi possível gerar o sequenciador de acesso. Verifique os argumentos %s e %s.", "-Dmge.estrategia.calculo.id.acesso.login","-Dmge.modulo.personalizado.calculo.id.acesso.login")));
		}
	}
	
	
	/**
	 * Result of the attempt query: zero and null when no row came back.
	 */
	private static class TentativaLogin {
		int qtdTentativas;		
		Timestamp dataEvento;
	}

	/**
	 * Carries the data of one login request. ValidadorLogin reads only the user VO, IP and user
	 * agent from it; the other fields are carried for callers.
	 */
	public static class AcessoSistema {
		private UsuarioVO usuarioVO;
		private DynamicVO contatoVO;
		private String nomeUsuario;
		private String senha;
		private String hostName;
		private String ip;
		private String userAgent;
		private boolean validarSenha;
		private boolean login;
		private String authID;
		private boolean autenticaLdap;
		private boolean hasKeepIdConnection;
		
		public UsuarioVO getUsuarioVO() {
			return usuarioVO;
		}
		public void setUsuarioVO(UsuarioVO usuarioVO) {
			this.usuarioVO = usuarioVO;
		}
		public DynamicVO getContatoVO() {
			return contatoVO;
		}
		public void setContatoVO(DynamicVO contatoVO) {
			this.contatoVO = contatoVO;
		}
		public String getNomeUsuario() {
			return nomeUsuario;
		}
		public void setNomeUsuario(String nomeUsuario) {
			this.nomeUsuario = nomeUsuario;
		}
		public String getSenha() {
			return senha;
		}
		public void setSenha(String senha) {
			this.senha = senha;
		}
		public String getHostName() {
			return hostName;
		}
		public void setHostName(String hostName) {
			this.hostName = hostName;
		}
		public String getIp() {
			return ip;
		}
		public void setIp(String ip) {
			this.ip = ip;
		}
		public String getUserAgent() {
			return userAgent;
		}
		public void setUserAgent(String userAgent) {
			this.userAgent = userAgent;
		}
		public boolean isValidarSenha() {
			return validarSenha;
		}
		public void setValidarSenha(boolean validarSenha) {
			this.validarSenha = validarSenha;
		}
		public boolean isLogin() {
			return login;
		}
		public void setLogin(boolean login) {
			this.login = login;
		}
		public String getAuthID() {
			return authID;
		}
		public void setAuthID(String authID) {
			this.authID = authID;
		}
		public boolean isAutenticaLdap() {
			return autenticaLdap;
		}
		public void setAutenticaLdap(boolean autenticaLdap) {
			this.autenticaLdap = autenticaLdap;
		}
				
		public void setHasKeepIdConnection(boolean keepIdConnection) {
			this.hasKeepIdConnection = keepIdConnection;
		}
		
		public boolean getHasKeepIdConnection() {
			return hasKeepIdConnection;
		}
		
	}	
}
