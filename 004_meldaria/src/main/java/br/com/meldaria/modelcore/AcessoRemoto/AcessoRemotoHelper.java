/*
 * Manages remote-access consent records (the TSIACR table, also reached as the AcessoRemoto
 * entity) and the local tunnel and SSH session that serve an active consent.
 * monitorRemoteAccessConnection drives the flow. It finds the active record with
 * verifyStatusConection, checks the environment with canStartRemoteAcess, builds the consent with
 * getAccessConsentCreateOrEdit, and then either tears down and deactivates an expired consent or
 * calls initConnect when no SSH session is live. initConnect and destroyConnect share the static
 * CONN_HUB process and SSH manager held by AcessoRemotoConnection, which killTunnel also closes.
 * The AUTH_LOGGER flag, filled by getAuthorizeLogger, turns on extra logging in several methods.
 */
package br.com.meldaria.modelcore.AcessoRemoto;

import br.com.meldaria.fog.account.Analytics;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.facades.AcessoRemotoSPBean;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SSHManager;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.RemoteAccessRunExe;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import console.ServerInfo;

import java.io.InputStream;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import license.LicenseResumeInfo;

public class AcessoRemotoHelper {

	private static final Logger LOGGER = Logger.getLogger(AcessoRemotoHelper.class.getName());
	
	/**
	 * Portuguese message saying remote access cannot start because the current environment could
	 * not be confirmed as non-production from the base registration and NFE settings.
	 */
	public static final String PRODUCTION_USE_ERROR_MSG = "Não foi possível validar que o ambiente atual não é de produção, o acesso remoto não pode ser iniciado nesse ambiente, verifique as informações de registro de base e ambiente NFE";
	
	/**
	 * Stays false until getAuthorizeLogger reads the parameter; when true, transformDate,
	 * generateHash and sistemVersion log their intermediate values.
	 */
	public static boolean AUTH_LOGGER;

	/**
	 * Starts null and is assigned by initConnect only after the SSH connect call returns without
	 * throwing, so it holds the consent of the last tunnel that opened.
	 */
	public static AcessoRemotoSPBean.ResponseAccessConsent RESP_ACCESS_CONSENT = null;

	/**
	 * Deletes every TSIACR row whose NUMOSACR is set; rows with a null NUMOSACR are kept. It runs
	 * on the caller's JdbcWrapper and neither opens nor closes its session, so the caller owns
	 * that session.
	 */
	public static void deleteTsiacrNumOsAcrNull(final JdbcWrapper jdbc) throws Exception{
		NativeSql sql = null;
		try{
			String hql = "DELETE FROM TSIACR WHERE NUMOSACR IS NOT NULL";
			sql = new NativeSql(jdbc);
			sql.appendSql(hql);
			sql.executeUpdate();
		}finally {
			// The null guard covers a NativeSql constructor that threw before sql was assigned;
			// release still runs when executeUpdate fails.
			if(sql != null)
				NativeSql.releaseResources(sql);
		}

	}

	/**
	 * Builds a text report of each consent and, for each one, also writes it back to TSIACR
	 * through updateAccessConsents, appending that call's text. An empty list yields only the two
	 * header lines. A null list throws NullPointerException at the loop. The first failing update
	 * stops the loop, while updates already executed stay applied.
	 */
	public static String getAccessConsents(List<AcessoRemotoSPBean.ResponseAccessConsent> lista) throws Exception {
		StringBuilder message = new StringBuilder();
		try {
			message.append("------------------------------------------- \r\n");
			message.append(" [REMOTE ACCESS - getAccessConsents]: LISTA DE CONSENTIMENTOS \r\n");
			for (AcessoRemotoSPBean.ResponseAccessConsent responseAccessConsent: lista) {
				// Fields are concatenated as they are, so a null field prints as the word null.
				message.append(" [REMOTE ACCESS - getAccessConsents]: CONSENTIMENTO ID = "+responseAccessConsent.id +" \r\n")
				.append(" [REMOTE ACCESS - getAccessConsents]: CONSENTIMENTO SERVICE ORDER = "+responseAccessConsent.serviceOrder +" \r\n")
				.append(" [REMOTE ACCESS - getAccessConsents]: CONSENTIMENTO PURPOSE OF AUTHORISATION = "+responseAccessConsent.purposeOfAuthorisation +" \r\n")
				.append(" [REMOTE ACCESS - getAccessConsents]: CONSENTIMENTO USER = "+responseAccessConsent.user +" \r\n")
				.append(" [REMOTE ACCESS - getAccessConsents]: CONSENTIMENTO PASSWORD = "+responseAccessConsent.password +" \r\n")
				.append(" [REMOTE ACCESS - getAccessConsents]: CONSENTIMENTO AGREED SCIENCE TERM = "+responseAccessConsent.agreedScienceTerm +" \r\n")
				.append(" [REMOTE ACCESS - getAccessConsents]: CONSENTIMENTO REPEALED = "+responseAccessConsent.repealed +" \r\n")
				.append(" [REMOTE ACCESS - getAccessConsents]: CONSENTIMENTO REPEALED = "+responseAccessConsent.repealed +" \r\n")
				.append(" [REMOTE ACCESS - getAccessConsents]: CONSENTIMENTO OBSERVATION = "+responseAccessConsent.observation +" \r\n")
				.append(" [REMOTE ACCESS - getAccessConsents]: CONSENTIMENTO USUARIOQUEAUTORIZOU = "+responseAccessConsent.authorizedUser +" \r\n")
				.append(" [REMOTE ACCESS - getAccessConsents]: CONSENTIMENTO DATAHORALIMITE = "+responseAccessConsent.deadlineForAccess +" \r\n")
				.append(" [REMOTE ACCESS - getAccessConsents]: CONSENTIMENTO DATAAUTORIZACAO = "+responseAccessConsent.dateOfAuthorization +" \r\n")
				.append(" [REMOTE ACCESS - getAccessConsents]: CONSENTIMENTO DATADEEXPIRACAO = "+responseAccessConsent.expiryDate +" \r\n")
				.append(" [REMOTE ACCESS - getAccessConsents]: CONSENTIMENTO IDSAS = "+responseAccessConsent.idSas +" \r\n")
				.append(" [REMOTE ACCESS - getAccessConsents]: CONSENTIMENTO USERSAS = "+responseAccessConsent.userSas +" \r\n")
				.append(" [REMOTE ACCESS - getAccessConsents]: CONSENTIMENTO URLJDBC = "+responseAccessConsent.urlJdbc +" \r\n")
				.append(" [REMOTE ACCESS - getAccessConsents]: CONSENTIMENTO openConnect = "+responseAccessConsent.openConnect +" \r\n")
				.append(" [REMOTE ACCESS - getAccessConsents]: CONSENTIMENTO SENHAOM = "+responseAccessConsent.userOm +" \r\n")
				.append(" [REMOTE ACCESS - getAccessConsents]: CONSENTIMENTO USUARIOOM = "+responseAccessConsent.passwordOm +" \r\n")
				.append(" [REMOTE ACCESS - getAccessConsents]: CONSENTIMENTO ATIVO = "+responseAccessConsent.active +" \r\n");
				// The write-back happens inside the loop, right after that consent's lines. An
				// exception here leaves the method through the rethrow below, and the partly built
				// report is lost.
				message.append(AcessoRemotoHelper.updateAccessConsents(responseAccessConsent));
				}

		} catch (Exception ex) {
			throw ex;
		}
		return message.toString();
	}

	/**
	 * Loads the boolean parameter into AUTH_LOGGER. On an exception the previous value stays
	 * (false at startup) and the error is logged at INFO. The finally block logs only when the
	 * flag is true, so it prints SIM.
	 */
	public static void getAuthorizeLogger() {
		try {
			AUTH_LOGGER = MGECoreParameter.getParameterAsBoolean("br.com.meldaria.mge.authorizelogger");
		} catch(Exception e) {
			LOGGER.log(Level.INFO," [REMOTE ACCESS - getAuthorizeLogger]: " + e.toString(), e);
		} finally {
			if(AUTH_LOGGER)
				LOGGER.info(" [REMOTE ACCESS - getAuthorizeLogger]: " + (AUTH_LOGGER ? "SIM" : "NAO"));
		}

	}

	/**
	 * Reads the client ID from the license summary of the SASComm server info. Any exception
	 * leaves the literal string "NULL" as the result instead of a null reference.
	 */
	public static String getIdSas() {
		String idSas = "NULL";
		try {
			final ServerInfo srvInfo = br.com.meldaria.sascomm.SASComm.getServerInfo();
			final LicenseResumeInfo licenseResume = srvInfo.getLicenses();
			idSas = licenseResume.getClientID();
		} catch (Exception e) {
			LOGGER.log(Level.INFO," [REMOTE ACCESS ERROR - getIdSas]: " + idSas, e);
		}
		return idSas;
	}

	/**
	 * Same path as getIdSas, but returns the license client name, with the literal "NULL" on any
	 * exception.
	 */
	public static String getUserSas() {
		String userSas = "NULL";
		try {
			final ServerInfo srvInfo = br.com.meldaria.sascomm.SASComm.getServerInfo();
			final LicenseResumeInfo licenseResume = srvInfo.getLicenses();
			userSas = licenseResume.getClientName();
		} catch (Exception e) {
			LOGGER.log(Level.INFO," [REMOTE ACCESS ERROR - getUserSas]: " + userSas, e);
		}
		return userSas;
	}

	/**
	 * With a null wrapper it takes the DWF facade's JdbcWrapper and opens a session on it before
	 * reading. A caller-supplied wrapper must already have a usable connection. The URL comes from
	 * the connection metadata. On failure it returns the literal "NULL" and logs only that text,
	 * not the exception.
	 */
	public static String getUrlJdbc(JdbcWrapper jdbc) {
		String urlJdbc = "NULL";
		try {
			if(jdbc == null){
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfEntityFacade.getJdbcWrapper();
				jdbc.openSession();
			}
			urlJdbc = jdbc.getConnection().getMetaData().getURL();
		} catch (Exception e) {
			LOGGER.log(Level.INFO," [REMOTE ACCESS ERROR - getUrlJdbc]: " + urlJdbc);
		}
		return urlJdbc;
	}

	/**
	 * Only formats and returns the text; nothing is printed here. For example, ("initConnect",
	 * "x") gives "[REMOTE ACCESS ERROR - initConnect]: x".
	 */
	public static String buildAndPrintErrorMessage(String method,String message) {
		String errorMessage = "[REMOTE ACCESS ERROR - "+method+"]: " + message ;
		return errorMessage;
	}

	/**
	 * Writes every consent column back to the TSIACR row whose CODACR equals the consent id. It
	 * returns a log text that includes the full assembled statement. It uses its own DWF
	 * JdbcWrapper and closes that session in finally.
	 */
	private static String updateAccessConsents(AcessoRemotoSPBean.ResponseAccessConsent responseAccessConsent) throws Exception{

		StringBuilder message = new StringBuilder();
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		System.out.println(responseAccessConsent.active);
		try {

			message.append("------------------------------------------- \r\n");
			// All three dates are parsed before any database work, so a malformed date throws
			// ParseException and no update is sent.
			final Timestamp deadlineForAccess = transformDate(responseAccessConsent.deadlineForAccess);
			final Timestamp dateOfAuthorization = transformDate(responseAccessConsent.dateOfAuthorization);
			final Timestamp expiryDate = transformDate(responseAccessConsent.expiryDate);

			StringBuilder builder = new StringBuilder();
			// The three dates are bound as named parameters, and the text columns go through
			// SQLUtils.escapeQuotes. USUARIOOM is numeric: userOm is converted with
			// BigDecimalUtil.strToBigDecimalDef using a ZERO default, and the WHERE clause uses
			// the int id.
			builder.append(" UPDATE TSIACR SET")
			.append(" NUMOSACR = '" + responseAccessConsent.serviceOrder + "' ,")
			.append(" FINALIAUTORIZACAO = '" + SQLUtils.escapeQuotes(responseAccessConsent.purposeOfAuthorisation) + "' ,")
			.append(" USUARIO = '" + SQLUtils.escapeQuotes(responseAccessConsent.user) + "' ,")
			.append(" SENHA = '" + SQLUtils.escapeQuotes(responseAccessConsent.password) + "' ,")
			.append(" TERMODECIENCIA = '" + responseAccessConsent.agreedScienceTerm + "' ,")
			.append(" OBSERVACAO = '" + SQLUtils.escapeQuotes(responseAccessConsent.observation) + "' ,")
			.append(" REVOGADO = '" + responseAccessConsent.repealed + "' ,")
			.append(" USUARIOQUEAUTORIZOU = '" + SQLUtils.escapeQuotes(responseAccessConsent.authorizedUser) + "' ,")
			.append(" DATAHORALIMITE = :DATAHORALIMITE ,")
			.append(" DATAAUTORIZACAO = :DATAAUTORIZACAO ,")
			.append(" DATADEEXPIRACAO = :DATADEEXPIRACAO ,")
			.append(" IDSAS = '" + responseAccessConsent.idSas + "' ,")
			.append(" USERSAS = '" + responseAccessConsent.userSas + "' ,")
			.append(" URLJDBC = '" + responseAccessConsent.urlJdbc + "' ,")
			.append(" HTTPPORT = '" + responseAccessConsent.httpPort + "' ,")
			.append(" HASH = '" + responseAccessConsent.hash + "' ,")
			.append(" SENHAOM = '"+ SQLUtils.escapeQuotes(responseAccessConsent.passwordOm) + "' ,")
			.append(" USUARIOOM = "+ BigDecimalUtil.strToBigDecimalDef(responseAccessConsent.userOm, BigDecimal.ZERO) + " ")
			.append(" WHERE CODACR = "+responseAccessConsent.id);
			message.append(" [REMOTE ACCESS - updateAccessConsents]: UPDATE MONTADO = "+builder + " \r\n");
			final EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			sql = new NativeSql(jdbc);
			sql.appendSql(builder.toString());
			// A null Timestamp is bound when the source string was empty, so the column is set to
			// null.
			sql.setNamedParameter("DATAHORALIMITE", deadlineForAccess);
			sql.setNamedParameter("DATAAUTORIZACAO", dateOfAuthorization);
			sql.setNamedParameter("DATADEEXPIRACAO", expiryDate);
			sql.executeUpdate();
			message.append(" [REMOTE ACCESS - updateAccessConsents]: REGISTRO ATUALIZADO COM SUCESSO \r\n");

		} catch (Exception e) {
			buildAndPrintErrorMessage("updateAccessConsents",e.toString());
			throw e;
		} finally {
			// The statement is released before the session is closed, on both the success path and
			// the failure path.
			if(sql != null)
				NativeSql.releaseResources(sql);
			if(jdbc != null)
				JdbcWrapper.closeSession(jdbc);
			// The closing separator is appended even after a failure, but the text is then
			// discarded because the exception propagates.
			message.append("------------------------------------------- \r\n");
		}
		return message.toString();
	}

	/**
	 * Turns a "yyyy-MM-dd HH:mm:ss" string into a Timestamp in the default time zone. A null or
	 * empty input returns null. A 16-character value of the form yyyy-MM-dd HH:mm gets ":00"
	 * appended first. A Timestamp string with a fraction such as ".0" also parses, because
	 * parse(String) stops after the pattern. A date-only value throws ParseException.
	 */
	private static Timestamp transformDate(String dateTimeRequest) throws ParseException{

		Timestamp dateTimeResponse = null;
		if(StringUtils.isNotEmpty(dateTimeRequest)) {
			StringBuilder message = new StringBuilder();
			message.append("------------------------------------------- \r\n");
			message.append(" [REMOTE ACCESS - transformDate]: DATE RESULT= "+dateTimeRequest +" \r\n");
			int QTD_CARACTERS_ERRO_FORMAT = 16;
			if(dateTimeRequest.length() == QTD_CARACTERS_ERRO_FORMAT)
				dateTimeRequest += ":00";
			// A new SimpleDateFormat is created on every call, so no formatter is shared between
			// threads.
			dateTimeResponse = new Timestamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateTimeRequest).getTime());
			message.append(" [REMOTE ACCESS - transformDate]: DATE RESPONSE = "+dateTimeResponse +" \r\n");
			if(AUTH_LOGGER)
				LOGGER.info(message.toString());
		}
		return dateTimeResponse;

	}

	/**
	 * Takes the SHA-256 digest of "idUser:idSnk:ticket:millis" (platform default charset) and
	 * Base64-encodes it. The 32 digest bytes give a 44-character string ending in "=". The current
	 * millisecond is part of the input, so repeated calls with the same arguments normally give
	 * different hashes. getAccessConsentCreateOrEdit passes userSas, idSas and the service order.
	 */
	public static String generateHash(String idUser, String idSnk,String ticket) throws Exception {

		String encode = null;
		try {
			final StringBuilder hsh = new StringBuilder();
			hsh.append(idUser).append(":").append(idSnk).append(":")
			.append(ticket).append(":").append(Long.toString(System.currentTimeMillis()));
			encode = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(hsh.toString().getBytes()));
			encode = encode.replaceAll("[\\s\\\\]+",""); // remove whitespaces and backslashes
			encode = encode.replaceAll("\r\n", ""); // remove breakline rn
			encode = encode.replaceAll("\n", ""); // remove breakline \n
		} catch (Exception ex) {
			throw ex;
		} finally {
			if(AUTH_LOGGER && StringUtils.isNotEmpty(encode))
				LOGGER.info(" [REMOTE ACCESS - generateHash]: encode " + encode);
		}
		return encode;
	}

	/**
	 * Maps os.name to one of three labels. A name containing Windows gives WINDOWS, one containing
	 * Linux gives LINUX, and any other name, not only macOS, gives "Mac OS X". initConnect
	 * lowercases the result to pick the bundled WsTunnel file name.
	 */
	public static String sistemVersion() {
		String version = "NULL";
		try {
			final String resp = System.getProperty("os.name");
			version = (resp.contains("Windows"))? "WINDOWS":
				(resp.contains("Linux"))? "LINUX":"Mac OS X";
		} catch(Exception ex) {
			LOGGER.log(Level.INFO," [REMOTE ACCESS ERROR - sistemVersion]: " + version);
		} finally {
			if(AUTH_LOGGER && !version.equals("NULL"))
				LOGGER.info("OS: " + version);
		}
		return version;
	}

	/**
	 * Opens a Jape session, queries AcessoRemoto rows with ATIVO = 'S', and returns the first
	 * whose ATIVO reads as true, or null when there is none. The session is closed in finally even
	 * on the early return. Errors are rethrown through MGEModelException.throwMe.
	 */
	public static DynamicVO verifyStatusConection() throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		DynamicVO vo = null;

		try {
			hnd = JapeSession.open();
			final JapeWrapper acessoRemotoDAO = JapeFactory.dao("AcessoRemoto");
			Collection<DynamicVO> dynamicVOs = acessoRemotoDAO.find("ATIVO = ?",new Object[] {"S"});
			for(DynamicVO acessoRemotoVo : dynamicVOs) {
				if(acessoRemotoVo.asBoolean("ATIVO")) {
					return acessoRemotoVo;
				}
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);

		}
		return vo;
	}

	/**
	 * Monitora a conexão de acesso remoto, para fechar/abrir um tunel SSH caso necessário
	 * @throws Exception
	 */
	public static void monitorRemoteAccessConnection() throws Exception{
		// Stays null when no branch runs, so the finally log then prints null.
		String message = null;
		boolean isExpirationDate = false;
		try {
			DynamicVO acessoRemoteVo = AcessoRemotoHelper.verifyStatusConection();
			// The SSH state is read once, before any branch can start or stop a session.
			boolean isActivedSessionJsch = AcessoRemotoConnection.SSH != null && AcessoRemotoConnection.SSH.isActivedSessionJsch();
			AcessoRemotoSPBean.ResponseAccessConsent responseAccessConsent = null;
			// With no active record, or an environment that is not allowed, a live SSH session is
			// torn down through killTunnel. Otherwise an expired consent is destroyed and
			// deactivated, or a missing session is started.
			if(acessoRemoteVo != null && canStartRemoteAcess()) {
				// Passing false keeps the IDSAS, USERSAS and URLJDBC stored on the record and
				// leaves the hash empty.
				responseAccessConsent = AcessoRemotoHelper.getAccessConsentCreateOrEdit(acessoRemoteVo, false);
				isExpirationDate = verifyExpirationDate(acessoRemoteVo);
				if(isExpirationDate){
					message = AcessoRemotoHelper.destroyConnect(responseAccessConsent);
					// Runs only if destroyConnect returned. If it throws, the record keeps ATIVO =
					// 'S', and the next monitor run finds it again.
					updateRemoteAccess(acessoRemoteVo);
				}else if(!isActivedSessionJsch && canStartRemoteAcess()){
					message = AcessoRemotoHelper.initConnect(responseAccessConsent);
				}
			}else if(isActivedSessionJsch){
				AcessoRemotoHelper.killTunnel();
			}
		}finally {
			LOGGER.info("[REMOTE ACCESS - monitorRemoteAccessConnection]: " + message);
		}

	}

	/**
	 * Sets ATIVO to 'N' and DATADEEXPIRACAO to now on the record's primary key inside a
	 * transaction. Exceptions from the transaction are printed and not rethrown, so the caller
	 * does not see them. A failing JapeSession.open propagates, because it sits outside the try.
	 */
	private static void updateRemoteAccess(DynamicVO acessoRemoteVo) throws Exception {
			JapeSession.SessionHandle hnd = null;
			hnd = JapeSession.open();
			try {
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						JapeWrapper wrapper = JapeFactory.dao("AcessoRemoto");
						((FluidUpdateVO)((FluidUpdateVO)wrapper.prepareToUpdateByPK(new Object[] {acessoRemoteVo.getPrimaryKey() })
							.set("ATIVO", "N"))
							.set("DATADEEXPIRACAO", TimeUtils.getNow()))
						.update();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}finally {
				JapeSession.close(hnd);
			}
	}

	/**
	 * Expects DATAHORALIMITE to print in Timestamp form with exactly one fraction digit, such as
	 * "...:00.0". A differently shaped value throws the unchecked DateTimeParseException, and a
	 * null property throws NullPointerException. Returns true when the limit is strictly before
	 * the current local time.
	 */
	private static boolean verifyExpirationDate(DynamicVO acessoRemoteVo) throws ParseException {
		String limitDate = acessoRemoteVo.getProperty("DATAHORALIMITE").toString();
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.S");
		LocalDateTime expirationDate = LocalDateTime.parse(limitDate, formatter);
		return expirationDate.isBefore(LocalDateTime.now());
	}

	/**
	 * Sends the consent as Gson JSON to the "remoteaccess" service and accepts status 200, 201 or
	 * 204; any other status raises CORE_E06990. It then reads the tunnel target hostconn from the
	 * response, starts WsTunnel and opens the SSH manager through it. A null response returns just
	 * the header line.
	 */
	public static String initConnect(AcessoRemotoSPBean.ResponseAccessConsent accessConsent) throws Exception{
		StringBuilder message = new StringBuilder();
		AcessoRemotoConnection.HttpResponse response = null;
		Gson gson = new Gson();
		// Set only when starting the executable or the tunnel fails. It makes the finally block
		// call destroyConnect; a rejected status does not set it.
		boolean hasError = false;
		try {
			message.append("------------------------------------------- \r\n");
			boolean mustGenerateToken = true;
			final String json = gson.toJson(accessConsent);
			final JsonObject jsonObj = (JsonObject) new JsonParser().parse(json);
			response = AcessoRemotoCalls.initConnect("remoteaccess", jsonObj,mustGenerateToken);
			if(response != null){
				if(response.getStatus() != 200 && response.getStatus() != 201 && response.getStatus() != 204){
					String errorMessage = buildAndPrintErrorMessage("initConnect", "Nao foi possivel iniciar a conexão = " + response.getStatus());
					throw SKError.registry(TSLevel.ERROR, "CORE_E06990", new Exception(errorMessage));
				}
				final AcessoRemotoSPBean.AccessConnet accessconnet = gson.fromJson(response.getResponseBody(), AcessoRemotoSPBean.AccessConnet.class);
				message.append(" [REMOTE ACCESS - initConnect]: jsonText "+response + " \r\n");

				// When isPortAvailable is false the method returns with only the response lines
				// logged and no tunnel started.
				final boolean isRuning = AcessoRemotoCalls.isPortAvailable();

				if(isRuning){
					message.append(" [REMOTE ACCESS - initConnect]: return isPortAvailable "+AcessoRemotoConnection.PORT_HUB + " \r\n");
					String dirWS = "wstunnel",pcs01 = null;
					final String OS = sistemVersion().toLowerCase().trim();
					boolean existWS = false;

					// Probes for an installed WsTunnel by running it with --version. Exit code 0
					// counts as present, and then dirWS keeps its default command name. A launch
					// exception leaves existWS false.
					try {
						Process process = Runtime.getRuntime().exec("WsTunnel --version");
						existWS = (process.waitFor() == 0);
					}catch (Exception ex) {
						message.append("[Exception WsTunnel] - Não foi encontrado nenhuma versão do WsTunnel instalado no servidor local, sera necessário extrair a lib de dentro do pacote fechado do meldariaUtil!");
					}

					// Extracts the bundled binary through RemoteAccessRunExe. On Linux the archive
					// is wstunnel_linux_x64.zip and the file is wstunnel_linux_x64, and on Windows
					// ".exe" is appended to the file name. The file is made executable on Linux,
					// run once, and followed by a 3-second wait.
					if(!existWS){
						RemoteAccessRunExe exe = new RemoteAccessRunExe();
						final String name = "wstunnel_"+OS+"_x64";
						final String typeDir = ".zip";
						final String typeFile = (OS.equals("windows"))? ".exe":"";
						final String dir = exe.getJarURI(name + typeDir);
						dirWS = exe.getFile(dir,name + typeFile);
						try {
							if("linux".equalsIgnoreCase(OS))
								Runtime.getRuntime().exec("chmod +x "+dirWS);
							Runtime.getRuntime().exec( dirWS);
							Thread.sleep(3000L);
						}catch (Exception e) {
							e.printStackTrace();
							hasError = true;
							throw SKError.registry(TSLevel.ERROR, "CORE_E07649", new MGEModelException("Erro ao executar a lib do WsTunnel!"));
						}
					}
					try {
						final String[] tunnelCommand = new String[] {
								dirWS,
								"-L",
								AcessoRemotoConnection.PORT_HUB + ":127.0.0.1:2278",
								String.valueOf(accessconnet.hostconn)
						};
						pcs01 = String.join(" ", tunnelCommand);
						message.append(" [REMOTE ACCESS - initConnect]: processo01 = "+pcs01 +" \r\n");
						message.append(" [REMOTE ACCESS - initConnect]: inciando processo WsTunnel.... \r\n");
						// CONN_HUB is stored before SSH is created, so a later failure can still
						// reach the process for cleanup.
						AcessoRemotoConnection.CONN_HUB = Runtime.getRuntime().exec(tunnelCommand);
						// The 5-second pause gives the tunnel process time to bind PORT_HUB before
						// SSH connects to it on 127.0.0.1.
						Thread.sleep(5000L);
						message.append(" [REMOTE ACCESS - initConnect]: WsTunnel iniciado com sucesso! \r\n");
						AcessoRemotoConnection.SSH = new SSHManager(accessconnet,"127.0.0.1", "LOCALHOST", AcessoRemotoConnection.PORT_HUB.intValue());
						message.append(AcessoRemotoConnection.SSH.connect());
						AcessoRemotoHelper.RESP_ACCESS_CONSENT = accessConsent;
					}catch (Exception e) {
						hasError = true;
						throw SKError.registry(TSLevel.ERROR, "CORE_E07650", new MGEModelException("Não foi possível executar a abertura do túnel de acesso remoto, consulte a central de ajuda para mais informações",e));
					}
				}
			}
		} catch (Exception ex) {
			// Any failure logs the response body, if a response exists, and then rethrows the same
			// exception.
			if(response != null)
				LOGGER.log(Level.SEVERE, response.getResponseBody());
			throw ex;
		} finally {
			// If destroyConnect throws here, its exception replaces the one already propagating.
			if(hasError) {
				AcessoRemotoHelper.destroyConnect(accessConsent);
			}
		}
		return message.toString();
	}


	/**
	 * Maps a record to a consent. CODACR, NUMOSACR, FINALIAUTORIZACAO, DATAHORALIMITE,
	 * TERMODECIENCIA, USUARIOQUEAUTORIZOU and DATAAUTORIZACAO are read with toString, so a null in
	 * any of them throws NullPointerException. OBSERVACAO defaults to "", REVOGADO to "N", and
	 * DATADEEXPIRACAO to null. With isInsertOrUpdate true, the license and JDBC values are read
	 * live instead of from the record.
	 */
	public static AcessoRemotoSPBean.ResponseAccessConsent getAccessConsentCreateOrEdit(DynamicVO vo, boolean isInsertOrUpdate) throws Exception{
		final int id = BigDecimalUtil.valueOf(vo.getProperty("CODACR").toString()).intValue();
		final BigDecimal userID = (BigDecimal) vo.getProperty("USUARIOOM");
		AcessoRemotoSPBean.ResponseAccessConsent responseAccessConsent = new AcessoRemotoSPBean.ResponseAccessConsent();
		responseAccessConsent.id = id;
		responseAccessConsent.serviceOrder = vo.getProperty("NUMOSACR").toString();
		responseAccessConsent.purposeOfAuthorisation = vo.getProperty("FINALIAUTORIZACAO").toString();
		responseAccessConsent.deadlineForAccess = vo.getProperty("DATAHORALIMITE").toString();
		responseAccessConsent.user = StringUtils.getNullAsEmpty(vo.getProperty("USUARIO"));
		responseAccessConsent.password = StringUtils.getNullAsEmpty(vo.getProperty("SENHA"));
		
		// With USUARIOOM set, the user's name comes from that Usuario record, and a missing record
		// there would fail on asString. Without it, the name of the current authenticated user is
		// used if there is one, and userOm is not assigned.
		if(userID != null) {
			responseAccessConsent.userOm = userID.toString();
			DynamicVO usuarioVO = getUsuarioVO(userID);
			responseAccessConsent.nameUserOm = usuarioVO.asString("NOMEUSU");
		} else {
			AuthenticationInfo auth = AuthenticationInfo.getCurrentOrNull();
			if(auth != null)
				responseAccessConsent.nameUserOm = auth.getName();
		}
		
		responseAccessConsent.passwordOm = StringUtils.getNullAsEmpty(vo.getProperty("SENHAOM"));
		responseAccessConsent.active = StringUtils.getNullAsEmpty(vo.getProperty("ATIVO"));
		if(vo.getProperty("OBSERVACAO") != null)
			responseAccessConsent.observation = vo.getProperty("OBSERVACAO").toString();
		else
			responseAccessConsent.observation = "";
		responseAccessConsent.agreedScienceTerm = vo.getProperty("TERMODECIENCIA").toString();
		if(vo.getProperty("REVOGADO") != null)
			responseAccessConsent.repealed = vo.getProperty("REVOGADO").toString();
		else
			responseAccessConsent.repealed = "N";
		responseAccessConsent.authorizedUser = vo.getProperty("USUARIOQUEAUTORIZOU").toString();
		responseAccessConsent.dateOfAuthorization = vo.getProperty("DATAAUTORIZACAO").toString();
		if(vo.getProperty("DATADEEXPIRACAO") != null)
			responseAccessConsent.expiryDate = vo.getProperty("DATADEEXPIRACAO").toString();
		else
			responseAccessConsent.expiryDate = null;
		responseAccessConsent.idSas = (isInsertOrUpdate)? AcessoRemotoHelper.getIdSas():vo.asString("IDSAS");
		responseAccessConsent.userSas = (isInsertOrUpdate)? AcessoRemotoHelper.getUserSas():vo.asString("USERSAS");
		responseAccessConsent.urlJdbc = (isInsertOrUpdate)? AcessoRemotoHelper.getUrlJdbc(null):vo.asString("URLJDBC");
		// A null HTTPPORT falls back to AcessoRemotoCalls.getHttpPort whatever the flag.
		responseAccessConsent.httpPort = (vo.getProperty("HTTPPORT") == null) ? AcessoRemotoCalls.getHttpPort() : vo.asString("HTTPPORT");
		responseAccessConsent.hash = "";
		// Only an active record on the create or edit path gets a hash. The live values are copied
		// into the passed VO, and this method does not save it.
		if("S".equals(StringUtils.getNullAsEmpty(vo.getProperty("ATIVO"))) && isInsertOrUpdate ) {
			responseAccessConsent.hash = AcessoRemotoHelper.generateHash(responseAccessConsent.userSas, responseAccessConsent.idSas, responseAccessConsent.serviceOrder);
			vo.setProperty("IDSAS", responseAccessConsent.idSas);
			vo.setProperty("USERSAS", responseAccessConsent.userSas);
			vo.setProperty("URLJDBC", responseAccessConsent.urlJdbc);
			vo.setProperty("HTTPPORT", responseAccessConsent.httpPort);
		}
		return responseAccessConsent;
	}

	/**
	 * Looks up the Usuario entity by its primary key through the DWF facade and casts the result
	 * to DynamicVO.
	 */
	public static DynamicVO getUsuarioVO(BigDecimal codUsu) throws Exception {
		EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
		return  (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("Usuario", new Object[] { codUsu });
	}

	/**
	 * Tells the "remoteaccess" service to close the consent, then destroys the CONN_HUB process
	 * and closes the SSH manager, appending the close text.
	 */
	public static String destroyConnect(AcessoRemotoSPBean.ResponseAccessConsent accessConsent) throws Exception{

		StringBuilder message = new StringBuilder();
		AcessoRemotoConnection.HttpResponse response = null;
		InputStream is = null;
		boolean hasResponse = false;
		Gson gson = new Gson();
		try {
			message.append("------------------------------------------- \r\n");
			String json = gson.toJson(accessConsent);
			final JsonObject jsonObj = (JsonObject) new JsonParser().parse(json);
			boolean mustGenerateToken = true;
			response = AcessoRemotoCalls.destroyConnect("remoteaccess", jsonObj,mustGenerateToken);
			// The status is only logged, so a non-success status still lets the local teardown
			// continue.
			message.append(" [REMOTE ACCESS - destroyConnect]: [DELETE] - jsonText "+response.getStatus() + " \r\n");
			if(AcessoRemotoConnection.CONN_HUB != null){
				message.append(" [REMOTE ACCESS - destroyConnect]: Destroy process = " +AcessoRemotoConnection.CONN_HUB.hashCode() + " \r\n");
				AcessoRemotoConnection.CONN_HUB.destroy();
			}if(AcessoRemotoConnection.SSH != null){
				message.append(AcessoRemotoConnection.SSH.close());
			}
			hasResponse = true;
		} catch (Exception ex) {
			String error = ex.toString();
			buildAndPrintErrorMessage((error.contains("SSHManager"))? "":" [REMOTE ACCESS ERROR - destroyConnect]: ",error.toString());
			throw ex;
		} finally {
			// Runs on both success and failure, so local resources are released even when the
			// remote call throws. If it throws, that exception replaces any earlier one.
			AcessoRemotoHelper.killTunnel();
			if(is != null)
				is.close();
			// The shared references are cleared only after the whole try succeeded. After a
			// failure they stay set, so a later monitor run still sees them.
			if(hasResponse){
				AcessoRemotoConnection.CONN_HUB = null;
				AcessoRemotoConnection.SSH = null;
			}
		}

		return message.toString();
	}

	/**
	 * Closes the SSH manager and then force-kills the CONN_HUB process, waiting up to 10 seconds
	 * for it to exit. Both steps are guarded by SSH being non-null, so the process step expects
	 * CONN_HUB to be set alongside SSH. Neither reference is cleared here, and failures are raised
	 * as CORE_E07681 and CORE_E07682.
	 */
	public static void killTunnel() throws Exception{
		if(AcessoRemotoConnection.SSH != null){
			try {
				AcessoRemotoConnection.SSH.close();
			}catch (Exception e) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E07681",new Exception("Houve um erro ao finalizar a sua sessão SSH, para contornar será necessário reinicializar a aplicação, contacte o administrador do meldaria da sua empresa.",e));
			}
		}
		if(AcessoRemotoConnection.SSH != null){
			try {
				AcessoRemotoConnection.CONN_HUB.destroyForcibly();
	            AcessoRemotoConnection.CONN_HUB.waitFor(10, TimeUnit.SECONDS);
			}catch (Exception e) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E07682",new Exception("Houve um erro ao finalizar a sua sessão, para contornar será necessário reinicializar a aplicação, contacte o administrador do meldaria da sua empresa.",e));
			}
		}
	}

	/**
	 * Returns the CODACR of the first active AcessoRemoto row, converted with
	 * JsonUtils.parserString, or null when none is active. Further active rows are ignored. The
	 * Jape session is closed in finally.
	 */
	public static JsonElement validateUniqueSession() throws Exception {

		JapeSession.SessionHandle hnd = null;
		Collection<DynamicVO> sessionVOs = null;
		JsonElement session = null;

		try {
			hnd = JapeSession.open();

			FinderWrapper finderWrapper = new FinderWrapper("AcessoRemoto", "ATIVO = ?", new Object[] {"S"});
			sessionVOs = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderWrapper);

			if(!sessionVOs.isEmpty()) {
				Iterator<DynamicVO> iterator = sessionVOs.iterator();
				if(iterator.hasNext()) {
					DynamicVO vo = iterator.next();
					String pk = vo.asBigDecimal("CODACR").toString();
					session = JsonUtils.parserString(pk);
				}
			}
		} finally {
			JapeSession.close(hnd);
		}

		return session;
	}

	/**
	 * Prepends the fixed PASSWDCRYPT marker to what Analytics.e returns for the value's
	 * default-charset bytes; a null value throws NullPointerException.
	 */
	public static String p(String value) {
		value = "PASSWDCRYPT" + Analytics.e(value.getBytes());
		return value;
	}

	/**
	 * Unchecked exception carrying only a message.
	 */
	public static class RemoteAccessInProductionExption extends IllegalStateException {

		private static final long serialVersionUID = -558462512233358119L;

		public RemoteAccessInProductionExption(String msg) {
			super(msg);
		}
	}
	
	/**
	 * Allows remote access only on a base registered as training or test, and only when no company
	 * counts as an NFE production environment. For example, a test base with one TGFEMP row whose
	 * NFE is 1 returns false.
	 */
	public static boolean canStartRemoteAcess() {
		boolean isTypeDbValid = RegistroBaseHelper.isTreinamento() || RegistroBaseHelper.isTeste();
		return isTypeDbValid && !isNFeEnvProd();
	}

	/**
	 * Counts TGFEMP rows whose NFE, with null read as 0, equals 1; a positive count means
	 * production. The flag starts true, so a failed query is treated as production and blocks
	 * remote access.
	 */
	private static boolean isNFeEnvProd() {
		boolean isEnvNfeProd = true;
		try {
			isEnvNfeProd =
					BigDecimalUtil.getValueOrZero(
							NativeSql.getBigDecimal("COUNT(*)", "TGFEMP", "nullvalue(NFE, 0) = 1")).compareTo(BigDecimal.ZERO) > 0;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Erro ao recuperar ambiente da empresa", e);
		}
		return isEnvNfeProd;
	}
	
}
