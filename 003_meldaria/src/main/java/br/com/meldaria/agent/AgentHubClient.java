/*
 * Wraps the remote hub's agent endpoints: listing the agents that can be deployed, downloading one
 * agent, posting a deployment notification and uploading agent data. Each public method builds a
 * HubClientRequest under the "agent/" app path and attaches the app key and secret, plus the
 * database URL read through getDbInfo. It runs the request through a new HubClient and then turns
 * the HTTP status into a return value or an exception. Every method stores its reply in the shared
 * response field and reads it back in its status switch.
 */
package br.com.meldaria.agent;

import br.com.meldaria.hubclient.HubClient;
import br.com.meldaria.hubclient.HubClientRequest;
import br.com.meldaria.hubclient.HubClientResponse;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SystemProperties;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.sql.SQLException;

public class AgentHubClient {
	
	private static final String APP_KEY = "YOUR_APP_KEY";
	private static final String APP_SECRET = "YOUR_APP_SECRET";

	private static final String PATH_GET_DEPLOYABLE_AGENT_LIST = "rest/agent/aglist/";
	private static final String PATH_GET_AGENT = "rest/agent/getAgent/";
	private static final String PATH_POST_DEPLOYABLE_NOTIFICATION = "rest/agent/notification/";
	private static final String PATH_POST_AGENT_DATA = "rest/agent/sendData/";
	
	private static final String APP_NAME = "agent/";
	
	private static final String APPLICATION_OCTET_STREAM = "application/octet-stream";
	
	/**
	 * Holds the latest hub reply and is overwritten by every request method, so two calls
	 * overlapping on one instance would read each other's status and body.
	 */
	private HubClientResponse response;
	
	/**
	 * Returns the body on 200. Most other statuses return "Erro" plus a reason: 204 gives "Erro:
	 * Não foi obtido retorno do servidor", and an unlisted code such as 500 gives "Erro genérico".
	 * Only 401 and 400 throw.
	 */
	public String requestAgentList(String idCliente) throws Exception {

		HubClientRequest request = null;
		int responseCode = -1;
		
		try {
		
			request = new HubClientRequest(APP_NAME, PATH_GET_DEPLOYABLE_AGENT_LIST + idCliente);
			
			// These parameters describe the host: the product version, plus the OS name and
			// architecture URL-encoded, which are null when the property is unset.
			String versaoSnkW = SystemProperties.asString("versao");
			request.addQueryParameter("versaoSnkW", versaoSnkW);
			
			String so = getUrlEncodeProperty("os.name");
			request.addQueryParameter("so", so);
			
			String arch = getUrlEncodeProperty("os.arch");
			request.addQueryParameter("arch", arch);
			
			// Opens a database session here, so a SQLException is caught below and rethrown like
			// any request failure.
			DbInfo dbInfo = getDbInfo();
			request.addQueryParameter("db", encode(dbInfo.vendor));
			request.addQueryParameter("dbu", encode(dbInfo.urlConn));
			
			request.setAppKey(APP_KEY);
			request.setAppSecret(APP_SECRET);
			
			HubClient hc = new HubClient();
			
			response = hc.execute(request);
			
			responseCode = response.getResponseCode();
			
		} catch (Exception e) {
			
			// The original exception is kept as the cause, and a fixed text replaces a null or
			// empty message so callers always get some text.
			String msg = e.getMessage();
			
			if (msg == null || msg.isEmpty()) {
				
				msg = "[Erro interno";
			}
			
			Exception ex = new Exception(msg, e);

			throw ex;
		}
		
		String razaoErro = null;

		switch (responseCode) {
		
		case HttpURLConnection.HTTP_OK:
			
			try {
				
				return response.getStringBody();
				
			} catch (Exception e) {
				
				e.printStackTrace();
				
				// If the body can't be read, the switch breaks and the returned string carries
				// this message after "Erro".
				razaoErro = e.getLocalizedMessage();
			}

			break;

		case HttpURLConnection.HTTP_NO_CONTENT:
		case HttpURLConnection.HTTP_NOT_MODIFIED:
			
			razaoErro = ": Não foi obtido retorno do servidor";
			break;

		case HttpURLConnection.HTTP_UNAUTHORIZED:
			
			throw new RuntimeException("Erro na autenticação com o hub");

		case HttpURLConnection.HTTP_CONFLICT:
			
			// For 409 the server's explanation is returned inside the error string instead of
			// being thrown.
			razaoErro = ": " + response.getStringBody();
			break;

		case HttpURLConnection.HTTP_BAD_REQUEST: {
			
			String resp = response.getStringBody();
			
			// The 400 body is added in brackets only when present, e.g. body "x" gives "Erro na
			// requisição para hub [x]".
			String msg = resp != null ? " [" + resp + "]": "";
			
			throw new RuntimeException("Erro na requisição para hub" + msg);
		}
		
		default:
			
			razaoErro = " genérico";
			
			System.out.println("Falha ao receber informações do Meldaria Hub");
			
			break;
		}
		
		return "Erro" + razaoErro;
	}

	/**
	 * URL-encodes as UTF-8, a charset every JVM must support, so the raw-string fallback is not
	 * expected to run.
	 */
	private String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	/**
	 * Downloads one agent version as a stream. The path puts the agent id before the client id,
	 * e.g. id "7" and client "42" give "rest/agent/getAgent/7/42". Request failures return null,
	 * and every non-200 status throws.
	 */
	public InputStream requestAgent(String idCliente, String id, String versao) {

		AgentRuntime.log("requestAgent " + id + " " + versao);
		
		HubClientRequest request = null;
		int responseCode = -1;
		
		try {
		
			request = new HubClientRequest(APP_NAME, PATH_GET_AGENT + id + "/" + idCliente);
			
			request.setAppKey(APP_KEY);
			request.setAppSecret(APP_SECRET);
			
			request.addQueryParameter("vag", versao);
			request.addQueryParameter("dbu", encode(getDbInfo().urlConn));
			
			HubClient hc = new HubClient();
			
			response = hc.execute(request);
			
			responseCode = response.getResponseCode();
			
			AgentRuntime.log(" respCode = " + responseCode);
			
		} catch (Exception e) {
			
			e.printStackTrace();
			return null;
		}
		
		switch (responseCode) {
		case HttpURLConnection.HTTP_OK:
			
			try {
				
				return response.getInputStream();
				
			} catch (Exception e) {
				
				e.printStackTrace();
			}

			break;

		case HttpURLConnection.HTTP_NO_CONTENT:
		case HttpURLConnection.HTTP_NOT_MODIFIED:
			
			throw new RuntimeException("Não foi obtido retorno do servidor");

		case HttpURLConnection.HTTP_UNAUTHORIZED:
			
			throw new RuntimeException("Erro na autenticação com o hub");

		case HttpURLConnection.HTTP_CONFLICT:
			
			// For 409 the exception message is the server's body text.
			throw new RuntimeException(response.getStringBody());

		default:
			
			System.out.println("Falha ao receber informações do Meldaria Hub");
			
			throw new RuntimeException("Erro genérico");
		}
		
		// Reached only when a 200 reply's stream could not be obtained.
		return null;
		
	}

	/**
	 * Reports an operation on an agent version. It returns the body parsed with
	 * Boolean.parseBoolean, so only "true" in any case gives true. A failure before a status
	 * arrives returns false, and non-200 statuses throw.
	 */
	public boolean requestNotification(String id, String idCliente,
			String operacao, String versao) {

		AgentRuntime.log("notificando...");
		
		HubClientRequest request = null;
		int responseCode = -1;
		
		try {
		
			request = new HubClientRequest(APP_NAME, PATH_POST_DEPLOYABLE_NOTIFICATION + id + "/" + idCliente);
			
			request.addQueryParameter("operacao", operacao);
			request.setAppKey(APP_KEY);
			request.setAppSecret(APP_SECRET);
			
			request.addQueryParameter("vag", versao);
			request.addQueryParameter("operacao", operacao);
			request.addQueryParameter("dbu", encode(getDbInfo().urlConn));
			
			HubClient hc = new HubClient();
			
			response = hc.execute(request);
			
			responseCode = response.getResponseCode();
			
		} catch (Exception e) {
			
			e.printStackTrace();
			
			return false;
		}
		
		AgentRuntime.log("   httpCode=" + responseCode);

		switch (responseCode) {
		
			case HttpURLConnection.HTTP_OK:
				
				try {
					
					// A null or unexpected body parses as false rather than throwing.
					return Boolean.parseBoolean(response.getStringBody());
					
				} catch (Exception e) {
					
					e.printStackTrace();
				}
				
				return false;
	
			case HttpURLConnection.HTTP_NO_CONTENT:
			case HttpURLConnection.HTTP_NOT_MODIFIED:
				
				throw new RuntimeException("Não foi obtido retorno do servidor");
	
			case HttpURLConnection.HTTP_UNAUTHORIZED:
				
				throw new RuntimeException("Erro na autenticação com o hub");
	
			case HttpURLConnection.HTTP_CONFLICT:
				
				throw new RuntimeException(response.getStringBody());
	
			default:
				
				System.out.println("Falha ao receber informações do Meldaria Hub");
				
				throw new RuntimeException("Erro genérico");
		}
	}

	/**
	 * POSTs the given stream as an octet-stream body to a path ending in the alias, with the agent
	 * and client ids as query parameters. The result is read as a boolean the same way as in
	 * requestNotification.
	 */
	public boolean requestSendData(String alias, String id,
			String idCliente, InputStream data) {

		HubClientRequest request = null;
		int responseCode = -1;
		
		try {
		
			request = new HubClientRequest(APP_NAME, PATH_POST_AGENT_DATA + alias);
			
			request.addQueryParameter("idAgente", id);
			request.addQueryParameter("idCliente", idCliente);
			
			DbInfo db = getDbInfo();
			request.addQueryParameter("dbu", db.urlConn);
			
			request.setMethod("POST");
			
			request.setAppKey(APP_KEY);
			request.setAppSecret(APP_SECRET);
			
			request.setInputStreamBody(data);
			request.setContentType(APPLICATION_OCTET_STREAM);
			
			HubClient hc = new HubClient();
			
			response = hc.execute(request);
			
			responseCode = response.getResponseCode();
	
		} catch (Exception e) {
			
			System.out.println("agentHubCli error" + e.getMessage());
			
			// The stack trace is printed only when agent logging is on, while the short message is
			// always printed.
			if (AgentRuntime.isLog()) {
				
				e.printStackTrace();
			}
			
			return false;
		}
		
		switch (responseCode) {
			case HttpURLConnection.HTTP_OK:
				
				try {
					
					return Boolean.parseBoolean(response.getStringBody());
					
				} catch (Exception e) {
					
					e.printStackTrace();
				}
				
				return false;
	
			case HttpURLConnection.HTTP_NO_CONTENT:
			case HttpURLConnection.HTTP_NOT_MODIFIED:
				
				throw new RuntimeException("Não foi obtido retorno do servidor");
	
			case HttpURLConnection.HTTP_UNAUTHORIZED:
				
				throw new RuntimeException("Erro na autenticação com o hub");
	
			case HttpURLConnection.HTTP_CONFLICT:
				
				throw new RuntimeException(response.getStringBody());
	
			default:
				
				System.out.println("Falha ao enviar informações pro Meldaria Hub");
					
				throw new RuntimeException("Erro genérico");
		}
	}

	/**
	 * Returns null instead of encoding when the system property is absent.
	 */
	private String getUrlEncodeProperty(String name) throws UnsupportedEncodingException {
		
		String p = System.getProperty(name);
		
		if (p == null) {
	
			return null;
		}
		
		return URLEncoder.encode(p, "UTF-8");
	}


	/**
	 * Carries the database vendor and JDBC URL, filled only by getDbInfo.
	 */
	private class DbInfo {
		String vendor;
		String urlConn;
	}

	/**
	 * Opens a JapeSession, then a JDBC session, and reads the vendor and the connection's metadata
	 * URL. The finally block closes them in reverse order even when a read throws.
	 */
	private DbInfo getDbInfo() throws SQLException {
		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		DbInfo db = new DbInfo();
		
		try {
			
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			
			jdbc.openSession();
			
			db.vendor = jdbc.getDatabaseVendor();
			
			db.urlConn = jdbc.getConnection().getMetaData().getURL();
			
		} finally {
		
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	
		return db;
	}

}
