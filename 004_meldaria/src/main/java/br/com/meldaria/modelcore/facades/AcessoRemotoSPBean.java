/*
 * Remote-access service bean that talks to a hub over HTTP with Gson-built JSON, sending requests
 * through AcessoRemotoCalls. Service entry points write their result as an XML element into the
 * ServiceContext body. clearAndInit refuses to start in a production environment, calls
 * clearAndInsert to register this installation's identity with the hub, and stores the HTTP port
 * in the static AcessoRemotoConnection.HTTP_PORT. The add and remove consent methods push one
 * consent to the hub and, when the hub accepts it, start or tear down the local connection through
 * AcessoRemotoHelper. Each method builds a StringBuilder log that is written in finally, and only
 * when AcessoRemotoHelper.AUTH_LOGGER is set.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.AcessoRemoto.AcessoRemotoCalls;
import br.com.meldaria.modelcore.AcessoRemoto.AcessoRemotoConnection;
import br.com.meldaria.modelcore.AcessoRemoto.AcessoRemotoHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.labs.homologacao.InspetorUtils;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.SessionBean;

import org.jdom.Element;

public class AcessoRemotoSPBean extends BaseSPBean implements SessionBean {

	private static final Logger LOGGER = Logger.getLogger(AcessoRemotoSPBean.class.getName());

	/**
	 * Fills an "initAccessRemote" element with the user db, a success flag, the consent id and the
	 * port. The element is attached in finally, so the caller always gets one, carrying either
	 * these attributes or an error attribute.
	 */
	public void clearAndInit(ServiceContext ctx) throws MGEModelException {
		Element elmtRet = new Element("initAccessRemote");

		StringBuilder message = new StringBuilder();

		try {

			// HUB
			AcessoRemotoHelper.getAuthorizeLogger();

			// The environment check runs before anything is sent to the hub. Its registered error
			// is thrown as RemoteAccessInProductionExption, so the first catch below reports its
			// own message instead of the generic one.
			if (!AcessoRemotoHelper.canStartRemoteAcess()) {
				throw (AcessoRemotoHelper.RemoteAccessInProductionExption)
						SKError.registry(TSLevel.ERROR, "CORE_E07907",
								new AcessoRemotoHelper.RemoteAccessInProductionExption(
										"Não foi possível validar que o ambiente atual não é de produção, o acesso remoto não pode ser iniciado nesse ambiente, verifique as informações de registro de base e ambiente NFE"
								)
						);
			}

			message.append("------------------------------------------- \r\n");
			message.append(" [REMOTE ACCESS - clearAndInit]: getURLHub \r\n");

			elmtRet.setAttribute("codusu", "0");
			elmtRet.setAttribute("userdb", InspetorUtils.getUserDbCliente());
			elmtRet.setAttribute("success", String.valueOf(true));

			String mensagem = clearAndInsert();
			message.append(mensagem);

			// The process and cra attributes appear only when a hub connection object exists.
			// process is that object's hashCode and cra is the id of the consent held in
			// RESP_ACCESS_CONSENT.
			if (AcessoRemotoConnection.CONN_HUB != null) {
				elmtRet.setAttribute("process", Integer.toString(AcessoRemotoConnection.CONN_HUB.hashCode()));
				elmtRet.setAttribute("cra", AcessoRemotoHelper.RESP_ACCESS_CONSENT.id.toString());
			}

			// This is a static field, so every caller shares it and it is overwritten on each
			// call. It is only reached when clearAndInsert did not throw.
			AcessoRemotoConnection.HTTP_PORT = Integer.toString(ctx.getHttpRequest().getLocalPort());
			
			message.append(" [REMOTE ACCESS - clearAndInit]: HttpPort = " + AcessoRemotoConnection.HTTP_PORT);
			
		} catch (AcessoRemotoHelper.RemoteAccessInProductionExption raEx){
			raEx.printStackTrace();
			elmtRet.setAttribute("error", raEx.getMessage());
		} catch (Exception ex) {
			ex.printStackTrace();
			elmtRet.setAttribute("error", "No momento, o acesso remoto está temporariamente indisponível. Recomendamos que você tente novamente mais tarde.");
		} finally {
			ctx.getBodyElement().addContent(elmtRet);
			if (AcessoRemotoHelper.AUTH_LOGGER) LOGGER.info(message.toString());
		}
	}

	/**
	 * Requests the current term from the hub with no body and a fresh token. The response is
	 * parsed as TermoCiencia, and its texto goes into the success attribute of a "connectHub"
	 * element.
	 */
	public void getValidTerm(ServiceContext ctx) {
		AcessoRemotoConnection.HttpResponse response = null;
		Element elmtRet = new Element("connectHub");
		StringBuilder message = new StringBuilder();
		String jsonText;

		Gson gson = new Gson();

		try {

			message.append("------------------------------------------- \r\n");
			message.append(" [REMOTE ACCESS - getValidTerm]: INICIO \r\n");

			boolean mustGenerateToken = true;
			response = AcessoRemotoCalls.getValidTerm( "termociencia/getValidTerm", null, mustGenerateToken );

			jsonText = response.getResponseBody();

			message.append(" [REMOTE ACCESS - getValidTerm]: jsonText " + jsonText + " \r\n");

			// Gson returns null for an empty body, so the dereference on the next line throws and
			// the catch turns it into an error attribute.
			TermoCiencia termociencias = gson.fromJson(jsonText, TermoCiencia.class);

			message.append(" [REMOTE ACCESS - getValidTerm]: ret textTerm = " + termociencias.texto + " \r\n");

			elmtRet.setAttribute("success", termociencias.texto);
		} catch (Exception e) {
			elmtRet.setAttribute("error", e.getMessage());
			LOGGER.log( Level.SEVERE, " [REMOTE ACCESS ERROR - getValidTerm]: " + e.toString(), e);
		} finally {
			ctx.getBodyElement().addContent(elmtRet);
			if (AcessoRemotoHelper.AUTH_LOGGER) LOGGER.info(message.toString());
		}

	}

	//-------------- HUB

	public static class JwtRequest {
		public String username;
		public String password;
	}

	/**
	 * Posts idSas, userSas and the JDBC URL to "accessconsent/all". On HTTP 200 it parses the body
	 * as a list of consents and returns the log text from AcessoRemotoHelper.getAccessConsents.
	 * The return value is log text, not data.
	 */
	public static String clearAndInsert() throws Exception {
		StringBuilder message = new StringBuilder();
		JdbcWrapper jdbc = null;
		AcessoRemotoConnection.HttpResponse response;

		Gson gson = new Gson();

		try {
			message.append("------------------------------------------- \r\n");
			message.append(" [REMOTE ACCESS - clearAndInsert]: REGISTROS REMOVIDOS COM SUCESSO... \r\n");

			JsonObject jsonObj = new JsonObject();

			jsonObj.addProperty("idSas", AcessoRemotoHelper.getIdSas());
			jsonObj.addProperty("userSas", AcessoRemotoHelper.getUserSas());
			jsonObj.addProperty("urlJdbc", AcessoRemotoHelper.getUrlJdbc(null));

			message.append(" [REMOTE ACCESS - crudAccessConsentsHUB]: JSON MONTADO = " + jsonObj);

			boolean mustGenerateToken = true;
			response =  AcessoRemotoCalls.clearAndInsert("accessconsent/all", jsonObj, mustGenerateToken);

			// Only 200 counts as success here, whereas the add and remove methods also accept 201
			// and 204.
			if (response != null && response.getStatus() != HttpURLConnection.HTTP_OK) {
				JsonObject jsonError = (JsonObject) new JsonParser().parse(response.getResponseBody());
				// JsonElement.toString keeps JSON quoting. For a body {"error":"x"} the text is
				// "x" with its quote marks.
				String eMessage = jsonError.get("error").toString();
				// Throwable.toString puts the exception class name and ": " in front of the
				// message, so the registered text starts with the ConnectionException class name.
				eMessage = new AcessoRemotoConnection.ConnectionException("Erro ao retornar dados \r\n" + eMessage ).toString();
				AcessoRemotoHelper.buildAndPrintErrorMessage("clearAndInsert", eMessage );

				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06990", new Exception( eMessage ) );
			}

			// The anonymous TypeToken subclass captures the full generic type, so Gson builds
			// ResponseAccessConsent elements rather than maps.
			Type tipoLista = new TypeToken<List<ResponseAccessConsent >>(){}.getType();
			List<ResponseAccessConsent> lista = gson.fromJson(response.getResponseBody(), tipoLista);


			message.append(AcessoRemotoHelper.getAccessConsents(lista));

		} catch (IOException e) {
			String eMessage = "";
			if (e.getMessage().equals("ConexÃ¯Â¿Â½O recusada")) {
				eMessage = new IllegalStateException("Nao foi possivel conectar ao servidor remoto: conexao recusada").toString();
			} else {
				eMessage = new AcessoRemotoConnection.ConnectionException("Nao foi possivel conectar ao servidor remoto \r\n" + e.getMessage() ).toString();
			}
			AcessoRemotoHelper.buildAndPrintErrorMessage("clearAndInsert", eMessage );
			throw e;
		} finally {
			if (jdbc != null) JdbcWrapper.closeSession(jdbc);
		}

		return message.toString();
	}

	// Copy of the consent JSON without credentials, for logging only
	private static String maskSecrets(String json) {
		JsonObject logObj = (JsonObject) new JsonParser().parse(json);
		logObj.remove("password");
		logObj.remove("passwordOm");
		return logObj.toString();
	}

	/**
	 * Sends one consent to "accessconsent" using the given HTTP method, and accepts 200, 201 or
	 * 204 as success. It returns the hub's parsed reply, or an empty ResponseAccessConsent when
	 * the call gave no response.
	 */
	public static ResponseAccessConsent addAccessConsentsHUB(ResponseAccessConsent responseAccessConsentHUB, String method, boolean isModifyAtivo ) throws Exception {
		StringBuilder message = new StringBuilder();
		AcessoRemotoConnection.HttpResponse response = null;
		Gson gson = new Gson();
		ResponseAccessConsent resp = new ResponseAccessConsent();

		try {
			message.append("------------------------------------------- \r\n");
			message.append(" [REMOTE ACCESS - crudAccessConsentsHUB]: Inicio \r\n");

			StringBuilder spec = new StringBuilder( "accessconsent" );

			// The serialized string is parsed back into a JsonObject for the call and reused for
			// the masked log line. Gson leaves out null fields by default, so only fields that are
			// set are sent.
			String json = gson.toJson(responseAccessConsentHUB);
			JsonObject jsonObj = (JsonObject) new JsonParser().parse(json);

			boolean mustGenerateToken = true;
			response = AcessoRemotoCalls.crudAccessConsentsHUB( spec, method, jsonObj, mustGenerateToken);

			message.append(" [REMOTE ACCESS - crudAccessConsentsHUB]: JSON MONTADO = " + maskSecrets(json));

			if ( response != null ) {
				if ( (response.getStatus() != HttpURLConnection.HTTP_OK) && (response.getStatus() != HttpURLConnection.HTTP_CREATED) && (response.getStatus() != HttpURLConnection.HTTP_NO_CONTENT) ) {
					String errorMessage = AcessoRemotoHelper.buildAndPrintErrorMessage("crudAccessConsentsHUB", "Nao foi possivel salvar este registro no hub = " + response.getStatus() );
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06990", new Exception( errorMessage ));
				}

				// A 204 reply has an empty body, for which Gson returns null, so resp can be null
				// from here on.
				resp = new Gson().fromJson(response.getResponseBody(), ResponseAccessConsent.class );

				message.append(" [REMOTE ACCESS - crudAccessConsentsHUB]: Registro salvo no hub com sucesso: " + response.getStatus() + " \r\n");

				String active = responseAccessConsentHUB.active;
				// The check reads active from the caller's consent, not from the hub's reply. Only
				// an exact "S" starts the connection; null or any other value skips it.
				if (isModifyAtivo && "S".equals(active)) {
					AcessoRemotoHelper.initConnect(resp);
				}
			}

			return resp;
		} catch ( Exception e ) {
			// The exception is rethrown as is; the finally block still logs whatever message was
			// built before the failure.
			throw e;
		} finally {

			if (AcessoRemotoHelper.AUTH_LOGGER) LOGGER.info(message.toString());
		}
	}

	/**
	 * Posts the consent to "accessconsent/remove" through the same call as the add method, with
	 * the same accepted statuses. It then tears down the local connection for the consent that was
	 * passed in.
	 */
	public static void removeAccessConsentsHUB(ResponseAccessConsent responseAccessConsentHUB, String method) throws Exception {

		StringBuilder message = new StringBuilder();
		AcessoRemotoConnection.HttpResponse response = null;
		Gson gson = new Gson();
		try {
			message.append("------------------------------------------- \r\n");
			message.append(" [REMOTE ACCESS - removeAccessConsentsHUB]: Inicio \r\n");

			StringBuilder spec = new StringBuilder( "accessconsent/remove" );

			String json = gson.toJson(responseAccessConsentHUB);
			JsonObject jsonObj = (JsonObject) new JsonParser().parse(json);

			boolean mustGenerateToken = true;
			response = AcessoRemotoCalls.crudAccessConsentsHUB( spec, method, jsonObj, mustGenerateToken);

			message.append(" [REMOTE ACCESS - removeAccessConsentsHUB]: JSON MONTADO = " + maskSecrets(json));

			if ( ( response != null ) &&
					( (response.getStatus() != HttpURLConnection.HTTP_OK) && (response.getStatus() != HttpURLConnection.HTTP_CREATED) && (response.getStatus() != HttpURLConnection.HTTP_NO_CONTENT ) ) ) {
				String errorMessage = AcessoRemotoHelper.buildAndPrintErrorMessage("removeAccessConsentsHUB", "Nao foi possivel remover este registro no hub = " + response.getStatus() );
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06990", new Exception( errorMessage ) );
			}

			message.append(" [REMOTE ACCESS - removeAccessConsentsHUB]: Registro removido do hub com sucesso: " + response.getStatus() + " \r\n");

			// Teardown runs only after the hub accepted the removal. A rejected status throws
			// before this line, so the local connection stays up.
			AcessoRemotoHelper.destroyConnect(responseAccessConsentHUB);
		} catch ( Exception e ) {
			throw e;
		} finally {
			if (AcessoRemotoHelper.AUTH_LOGGER) LOGGER.info(message.toString());
		}

		return;
	}

	//--------------

	public static class ResponseAccessConsent {
		public Integer id;
		public String serviceOrder;
		public String purposeOfAuthorisation;
		public String deadlineForAccess;
		public String user;
		public String password;
		public String agreedScienceTerm;
		public String repealed;
		public String observation;
		public String dateOfAuthorization;
		public String expiryDate;
		public String authorizedUser;
		public String idSas;
		public String userSas;
		public String urlJdbc;
		public String httpPort;
		public String versionSankhyaom;
		public String versionSO;
		public String versionServer;
		public String memoria;
		public String binarioSystema;
		public String VersionDD;
		public String hash;
		public boolean openConnect;
		public String userOm;
		public String passwordOm;
		public String active;
		public String nameUserOm;
		public String version;
	}

	/**
	 * Shape of the getValidTerm reply; only texto is read in this class.
	 */
	public static class TermoCiencia {
		public Integer id;
		public String texto;
		public String dataInicio;
		public String dataFim;
	}

	/**
	 * Plain JSON record of connection details. The two-argument constructor stores the password in
	 * pass and leaves every other field null.
	 */
	public static class AccessConnet {
		public Integer id;
		public Integer idConsent;
		public Integer idServer;
		public String hostconn;
		public String user;
		public String pass;
		public String porthub01;
		public String porthub02;
		public String hostdb;
		public String portdb;
		public String instanciadb;
		public String portApp;
		/**
		 * Declaring the two-argument constructor removes the implicit one, so this no-argument
		 * form is written out.
		 */
		public AccessConnet() {}
		public AccessConnet(String user, String password) {
			this.user = user;
			this.pass = password;
		}
	}

	/**
	 * Parses the request JSON body as a consent and passes it to
	 * AcessoRemotoHelper.destroyConnect. Nothing is written to the response body.
	 */
	public void connectToServer(ServiceContext ctx) throws Exception {
		Gson gson = new Gson();
		ResponseAccessConsent accessConsen = gson.fromJson(ctx.getJsonRequestBody(), ResponseAccessConsent.class);
		AcessoRemotoHelper.destroyConnect( accessConsen );
		return;
	}

	public void isActivedSessionJsch(ServiceContext ctx) {
		Element elmtRet = new Element("connectHub");
		try {
			// A null SSH object is reported as a failed connection rather than throwing.
			boolean resp = AcessoRemotoConnection.SSH != null && AcessoRemotoConnection.SSH.isActivedSessionJsch();
			String result = resp ? "Connection Successful!" : "Connection Failed";
			elmtRet.setAttribute("success", result);
		} finally {
			ctx.getBodyElement().addContent(elmtRet);
		}
	}

	/**
	 * Checks in order: an existing session comes first (CORE_E07769), then the production check
	 * (CORE_E07908). When both pass, the method returns without writing anything.
	 */
	public void validateInitNewTunnel(ServiceContext ctx) throws Exception {

		JsonElement session = AcessoRemotoHelper.validateUniqueSession();

		if (session != null){
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E07769",
					new MGEModelException("__PRETTY_MSG__Apenas uma sessão de acesso remoto está permitida simultaneamente. " +
							"Para iniciar uma nova conexão, encerre a sessão " + session +
							" atual."));
		}

		if (!AcessoRemotoHelper.canStartRemoteAcess()) {
			throw (AcessoRemotoHelper.RemoteAccessInProductionExption)
					SKError.registry(
							TSLevel.ERROR,
							"CORE_E07908",
							new AcessoRemotoHelper.RemoteAccessInProductionExption(
									"Não foi possível validar que o ambiente atual não é de produção, o acesso remoto não pode ser iniciado nesse ambiente, verifique as informações de registro de base e ambiente NFE")
					);
		}
	}

}
