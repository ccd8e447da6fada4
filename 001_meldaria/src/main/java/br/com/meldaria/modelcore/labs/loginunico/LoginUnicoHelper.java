/*
 * Obtains a single-sign-on token for the logged-in user from a remote service, stores it, and
 * keeps the remote copy of user data in step with local user records. Logins (doLogin, run async
 * or blocking, and doLoginSync) load a Usuario from the local "Usuario" entity, post it to the
 * token path and store the returned body on the AuthenticationInfo. getAccessToken reads that
 * stored token and refreshes it once its exp time has passed. Response statuses drive follow-up
 * calls: 204 creates the remote user and 206 creates a contact, each followed by another login.
 * Failed updates go into a contingency table that synchronizeUsers later replays, and logins and
 * updates stop early unless the SAS connection is up.
 */
package br.com.meldaria.modelcore.labs.loginunico;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.labs.util.AsyncLabsAction;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.sascomm.SASComm;

import com.google.api.client.util.Base64;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.util.Collection;

public class LoginUnicoHelper {

	/**
	 * Path suffixes posted through LoginUnicoConnection; USUARIO_UPDATE is built from USUARIO, so
	 * changing USUARIO moves both.
	 */
	static final String TOKEN = "/token";
	static final String USUARIO = "/usuario";
	static final String USUARIO_UPDATE = USUARIO + "/update";
	static final String CONTATO = "/contato";

	/**
	 * Returns null when no authentication is bound to the current context. Otherwise it returns
	 * the stored token if its exp claim is still in the future, or else a freshly requested one,
	 * which is null when the blocking login fails.
	 */
	public static String getAccessToken() throws MGEModelException {
		AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();

		if (authInfo == null) {
			return null;
		}

		String token = authInfo.getLoginUnicoToken();
		// A null or unparsable token yields exp 0, which counts as expired, so such a token always
		// triggers a refresh instead of being returned as an empty string.
		return isTokenExpired(token) ? refreshToken(authInfo) : StringUtils.getNullAsEmpty(token);
	}

	private static String refreshToken(AuthenticationInfo authInfo) throws MGEModelException {
		return doLoginSync(authInfo);
	}

	/**
	 * Queues doLogin on the background task runner so the caller does not wait for the HTTP round
	 * trip; the outcome shows only as the token stored on authInfo and the log.
	 */
	public static void doLoginAsync(final AuthenticationInfo authInfo) throws Exception {
		AsyncLabsAction.AsyncLabsTask t = new AsyncLabsAction.AsyncLabsTask("LoginUnicoLogin", false, false);
		t.setTaskBody(new Runnable() {
			@Override
			public void run() {
				doLogin(authInfo);
			}
		});
		AsyncLabsAction.addTask(t);
	}

	public static void doLogin(AuthenticationInfo authInfo) {
		doLogin(authInfo, true);
	}

	/**
	 * canTryCreateContact guards recursion: after createContact succeeds it calls back with false,
	 * so a second 206 is logged as a failure instead of creating the contact again.
	 */
	public static void doLogin(AuthenticationInfo authInfo, boolean canTryCreateContact) {
		if (authInfo == null) {
			log("Usuário não possui uma atenticação válida, o token não será gerado. authInfo= %s", authInfo);
			return;
		}

		// A user id of zero, or SAS being unreachable, ends the login silently with no log line.
		if (BigDecimal.ZERO.equals(authInfo.getUserID()) || !isSasConnected()) {
			return;
		}

		// getUser never returns null; on a lookup error it returns whatever fields were filled
		// before the failure, and isValid decides whether that is enough.
		Usuario usuario = getUser(authInfo.getUserID());

		if (!usuario.isValid()) {
			log("Informações incompletas, o token não será gerado. " + usuario);
			return;
		}

		long startTime = System.currentTimeMillis();
		// The request body carries only the user code and SAS id (UsuarioRequest), not e-mail or
		// CPF.
		LoginUnicoResponse loginUnicoResponse = LoginUnicoConnection.doPost(TOKEN, usuario.getUsuarioRequest());

		// On 200 the response body is the token itself; it is stored as-is on authInfo, where
		// getAccessToken later reads it.
		if (loginUnicoResponse.isOk()) {
			authInfo.setLoginUnicoToken(loginUnicoResponse.getResponseBody());

			log("Token gerado.");
			log("Finished in " + (System.currentTimeMillis() - startTime) + "ms");
		} else if (loginUnicoResponse.isNoContent()) {

			log("Usuário não existe na base do login unico. Retorno: " + loginUnicoResponse);
			// 204 means the remote service has no such user; createUser registers it and then logs
			// in again.
			createUser(usuario);
		} else if (loginUnicoResponse.isPartialContent() && canTryCreateContact) {
			log("Contato não existe na base do login unico. Retorno: " + loginUnicoResponse);
			// 206 means the user exists but has no contact; creation is attempted at most once per
			// outer call.
			createContact(usuario, authInfo);

		} else {

			log("Falha ao gerar um novo token. " + loginUnicoResponse);
		}
	}

	public static void log(String string) {
		System.out.println("[LoginUnico] " + string);
	}

	/**
	 * The prefix becomes part of the format string, so any % in string is read as a format
	 * specifier.
	 */
	public static void log(String string, Object... args) {
		System.out.println(String.format("[LoginUnico] " + string, args));
	}

	/**
	 * Blocking variant used for refresh. It makes the same checks and request as doLogin but
	 * returns the token or null, and it does not create missing users or contacts on 204 or 206.
	 * Unlike doLogin, authInfo must not be null here.
	 */
	public static String doLoginSync(AuthenticationInfo authInfo) {
		if (BigDecimal.ZERO.equals(authInfo.getUserID()) || !isSasConnected()) {
			return null;
		}

		Usuario usuario = getUser(authInfo.getUserID());

		if (!usuario.isValid()) {
			log("Informações incompletas, o token não será gerado. " + usuario);
			return null;
		}

		long startTime = System.currentTimeMillis();
		LoginUnicoResponse loginUnicoResponse = LoginUnicoConnection.doPost(TOKEN, usuario.getUsuarioRequest());

		if (loginUnicoResponse.isOk()) {
			authInfo.setLoginUnicoToken(loginUnicoResponse.getResponseBody());

			log("Token gerado.");
			return loginUnicoResponse.getResponseBody();
		}

		log("Erro ao fazer o login sincrono. O login unico retornou: " + loginUnicoResponse);
		// Elapsed time is logged only on this failure path.
		log("Finished in " + (System.currentTimeMillis() - startTime) + "ms");

		return null;
	}

	/**
	 * On 201 the follow-up login uses the current thread's AuthenticationInfo, not one held by the
	 * caller; if that is null, doLogin just logs and returns.
	 */
	private static void createUser(Usuario usuario) {

		LoginUnicoResponse createUserResponse = LoginUnicoConnection.doPost(USUARIO, usuario);

		if (createUserResponse.isCreated()) {
			doLogin(AuthenticationInfo.getCurrentOrNull());
		} else {
			log("Falha na criação do usuário. " + createUserResponse);
		}
	}

	public static void asyncUpdateUser(final Usuario usuario) throws Exception {
		AsyncLabsAction.AsyncLabsTask t = new AsyncLabsAction.AsyncLabsTask("LoginUnicoUpdateUser", false, true);
		t.setTaskBody(new Runnable() {

			@Override
			public void run() {
				updateUser(usuario);
			}
		});
		AsyncLabsAction.addTask(t);
	}

	/**
	 * Returns true only on a 200 from the update path. A 204 registers the user remotely and
	 * returns false without recording contingency. Any other status stores the user code for a
	 * later retry. Exceptions are logged and return false with nothing recorded.
	 */
	public static boolean updateUser(Usuario usuario) {
		try {
			// BigDecimal.ZERO.equals(null) is false, so a null code passes here and is caught by
			// the check below.
			if (BigDecimal.ZERO.equals(usuario.getCodUsuario()) || !isSasConnected()) {
				return false;
			}

			// The SAS id is always overwritten with the current one, even if the caller set it.
			usuario.setIdSas(SASComm.getId());

			if ("".equals(StringUtils.getNullAsEmpty(usuario.getIdSas())) || (usuario.getCodUsuario() == null)) {
				log("Usuário com codigo %s e idsas %s não será atualizado pois as informações estão incompletas.",
						usuario.getCodUsuario(), usuario.getIdSas());
				return false;
			}

			LoginUnicoResponse updateResponse = LoginUnicoConnection.doPost(USUARIO_UPDATE, usuario);

			if (updateResponse.isNoContent()) {
				// complementUser fills only fields that are still empty from the local record, so
				// values the caller supplied are kept in the create request.
				createUser(complementUser(usuario));
				return false;
			}

			if (updateResponse.isOk()) {
				return true;
			}

			saveContingency(usuario.getCodUsuario());
			return false;

		} catch (Exception e) {
			log("Erro ao atualizar as informações do usuário no login unico");
			e.printStackTrace();

			return false;
		}

	}

	/**
	 * Replays every row of the contingency table: each user is reloaded from local data and pushed
	 * again. A row is deleted only when updateUser returns true, so failures stay for the next
	 * run. One session stays open for the whole loop.
	 */
	public static void synchronizeUsers() {

		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			JapeWrapper contingenciaLoginUnicoDAO = JapeFactory.dao("ContingenciaLoginUnico");
			Collection<DynamicVO> dynamicVOs = contingenciaLoginUnicoDAO.find("");
			for (DynamicVO dynamicVO : dynamicVOs) {
				BigDecimal codUsu = dynamicVO.asBigDecimal("CODUSU");
				Usuario usuario = getUser(codUsu);

				if (updateUser(usuario)) {
					// The key pairs the user code with the literal "TIPO", the same key that
					// saveContingency writes.
					contingenciaLoginUnicoDAO.delete(new Object[] { codUsu, "TIPO" });
				}
			}

		} catch (Exception e) {
			log("Erro ao sincronizar os usuários na tabela de contingência");
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Keeps at most one pending row per user: the findByPK check skips the insert when a row
	 * exists, so repeated failures keep the first DHOCORRENCIA timestamp.
	 */
	private static void saveContingency(BigDecimal codUsu) {

		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			JapeWrapper contingenciaLoginUnicoDAO = JapeFactory.dao("ContingenciaLoginUnico");

			if (contingenciaLoginUnicoDAO.findByPK(new Object[] { codUsu, "TIPO" }) == null) {
				((FluidCreateVO) ((FluidCreateVO) ((FluidCreateVO) contingenciaLoginUnicoDAO.create()
						.set("CODUSU", codUsu)).set("TIPO", "TIPO")).set("DHOCORRENCIA", TimeUtils.getNow())).save();
			}

		} catch (Exception e) {
			log("Erro ao salvar o codigo do usuario na tabela de contingência");
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Builds a Usuario from the local "Usuario" entity plus the current SAS id. Errors are logged,
	 * and the object is returned with whatever was set before the failure.
	 */
	private static Usuario getUser(BigDecimal userID) {
		Usuario usuario = new Usuario();
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO usuarioVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Usuario", userID);

			usuario.setIdSas(SASComm.getId());
			usuario.setCodUsuario(usuarioVO.asBigDecimal("CODUSU"));
			usuario.setEmail(usuarioVO.asString("EMAIL"));
			usuario.setCpf(usuarioVO.asString("CPF"));
			// The name prefers NOMEUSUCPLT and falls back to NOMEUSU; e.g. NOMEUSUCPLT null and
			// NOMEUSU "ANA" gives "ANA", and if both are null the name becomes "".
			usuario.setNomeUsu(!"".equals(StringUtils.getNullAsEmpty(usuarioVO.asString("NOMEUSUCPLT")))
					? StringUtils.getNullAsEmpty(usuarioVO.asString("NOMEUSUCPLT"))
					: StringUtils.getNullAsEmpty(usuarioVO.asString("NOMEUSU")));

		} catch (Exception e) {
			log("Erro ao obter o usuário para solicitar o token");
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
		}

		return usuario;

	}

	/**
	 * Fills only blank fields and leaves any set by the caller; the entity is read even when
	 * nothing is blank.
	 */
	private static Usuario complementUser(Usuario usuario) {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO usuarioVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Usuario",
					usuario.getCodUsuario());

			if ("".equals(StringUtils.getNullAsEmpty(usuario.getIdSas())))
				usuario.setIdSas(SASComm.getId());
			if ("".equals(StringUtils.getNullAsEmpty(usuario.getEmail())))
				usuario.setEmail(usuarioVO.asString("EMAIL"));
			if ("".equals(StringUtils.getNullAsEmpty(usuario.getCpf())))
				usuario.setCpf(usuarioVO.asString("CPF"));
			if ("".equals(StringUtils.getNullAsEmpty(usuario.getNomeUsu())))
				usuario.setNomeUsu(!"".equals(StringUtils.getNullAsEmpty(usuarioVO.asString("NOMEUSUCPLT")))
						? StringUtils.getNullAsEmpty(usuarioVO.asString("NOMEUSUCPLT"))
						: StringUtils.getNullAsEmpty(usuarioVO.asString("NOMEUSU")));

		} catch (Exception e) {
			log("Erro ao complementar as informações do usuário");
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
		}

		return usuario;

	}

	/**
	 * Requires both a working connection and non-null pattern info.
	 */
	private static boolean isSasConnected() {
		return SASComm.isConnectionOK() && SASComm.getPatternInfo() != null;
	}

	/**
	 * Returns without a request if e-mail or name is blank; only a 201 leads to a second login,
	 * with contact creation disabled.
	 */
	private static void createContact(final Usuario usuario, AuthenticationInfo authInfo) {
		if (usuario == null || StringUtils.isEmpty(usuario.getEmail()) || StringUtils.isEmpty(usuario.getNomeUsu())) {
			return;
		}

		LoginUnicoResponse createUserResponse = LoginUnicoConnection.doPost(CONTATO, usuario);
		if (createUserResponse.isCreated()) {
			doLogin(authInfo, false);
		}
	}

	/**
	 * exp is in seconds, so the clock is converted from milliseconds; e.g. exp 1500 at 1,600,000
	 * ms (1600 s) is expired, while exp 1600 at that same moment still counts as valid.
	 */
	private static boolean isTokenExpired(String token) {
		return getTimeFromTroken(token) < (System.currentTimeMillis() / 1000L);
	}

	/**
	 * Reads the exp claim from the middle segment of a dot-separated JWT-style token, which is
	 * Base64-decoded JSON. A null token, a token with no second segment, bad JSON or a missing exp
	 * all yield 0, which isTokenExpired treats as expired.
	 */
	private static Long getTimeFromTroken(String token) {

		if (token == null)
			return 0L;
		try {
			String[] split_string = token.split("\\.");

			String base64EncodedBody = split_string[1];
			String body = new String(Base64.decodeBase64(base64EncodedBody), "UTF-8");
			JsonObject jsonObject = (JsonObject) new JsonParser().parse(body);
			return jsonObject.get("exp").getAsLong();
		} catch (Exception e) {
			log("Erro ao obter a data do token");
			e.printStackTrace();
			return 0L;
		}

	}

}
