/*
 * Serves account-linking and account-query requests, each method reading the ServiceContext's JSON
 * body, HTTP headers or authenticated user, calling the remote account service through
 * AccountCalls or AccountHelper, and writing a JSON reply back into the same context. The
 * session's AccountInfo, held on AuthenticationInfo, is the shared state: setIdInfo and
 * updateAccountInfo build it from a JWT and both attach it to the session and store it through
 * AccountHelper. Most query methods read it from the session and skip the call when it is absent.
 * Every failure is handed to MGEModelException.throwMe.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.evo.account.AccountCalls;
import br.com.meldaria.modelcore.evo.account.AccountConnection.HttpResponse;
import br.com.meldaria.modelcore.evo.account.AccountHelper;
import br.com.meldaria.modelcore.evo.account.AccountInfo;
import br.com.meldaria.modelcore.evo.account.TokenJWT;
import br.com.meldaria.modelcore.helper.gerenciapersonalizacao.PersonalizationManagementHelper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;

import javax.ejb.SessionBean;

/**
 * Each public method takes the ServiceContext as both input (authentication, request body, HTTP
 * request) and output (setJsonResponse) and returns nothing.
 */
public class AccountSPBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	/**
	 * Links the logged user to a remote account using the JWT in body field "token": its email
	 * goes into a device-create request, and on status 200 the access token sent back is decoded
	 * into the AccountInfo kept for the session.
	 */
	public void setIdInfo(ServiceContext ctx) throws MGEModelException {

		try {

			AuthenticationInfo auth = (AuthenticationInfo) ctx.getAutentication();
			BigDecimal codUsu = auth.getUserID();
			String nomeUsu = auth.getName();

			JsonObject requestBody = ctx.getJsonRequestBody();

			String accountToken = requestBody.get("token").getAsString();

			TokenJWT token = new TokenJWT(accountToken);
			JsonObject bodyToken = token.getBodyJson();
			String accountEmail = bodyToken.get("email").getAsString();

			JsonObject json = new JsonObject();
			// Keeps the Referer text before "/mge", so a Referer whose path starts at "/mge"
			// yields just the server root; if "/mge" is absent, indexOf gives -1 and substring
			// throws, ending in the catch.
			String urlReferer = ctx.getHttpRequest().getHeader("Referer");
			int urlEnd = urlReferer.indexOf("/mge");
			String environmentUrl = urlReferer.substring(0, urlEnd);

			// Same payload shape as in create; only the source of email and token differs between
			// the two.
			json.addProperty("role_id", 28);
			json.addProperty("email", accountEmail);
			json.addProperty("cod_usu", codUsu);
			json.addProperty("nome_usu", nomeUsu);
			json.addProperty("name", "OM");
			json.addProperty("environment", AccountHelper.ENVIRONMENT);
			json.addProperty("base_nickname", AccountHelper.BASE_NICKNAME);
			json.addProperty("environment_url", environmentUrl);
			json.addProperty("token", accountToken);

			HttpResponse responseCreate = AccountCalls.createAccountDevice(json);
			// Read before the status check so both branches can report it; a body without
			// response.error raises here even on a 200.
			Boolean error = responseCreate.getJsonBody().getAsJsonObject().get("response").getAsJsonObject().get("error").getAsBoolean();
			if (responseCreate.getStatus() == 200) {
				JsonObject dataCreate = responseCreate.getJsonBody().getAsJsonObject().get("data")
						.getAsJsonObject();

				String fullToken = dataCreate.get("access_token").getAsString();

				// The returned token is decoded again, and its email and id, not the request
				// token's, go into AccountInfo together with the full token as a char array.
				TokenJWT tokenMeldariaOm = new TokenJWT(fullToken);
				JsonObject bodyTokenMeldariaOm = tokenMeldariaOm.getBodyJson();
				String emailTokenMeldariaOm = bodyTokenMeldariaOm.get("email").getAsString();
				String accountIdTokenMeldariaOm = bodyTokenMeldariaOm.get("id").getAsString();

				AccountInfo accountInfo = new AccountInfo(codUsu, nomeUsu, accountIdTokenMeldariaOm, fullToken.toCharArray(), emailTokenMeldariaOm);

				// The session copy is what getChatConfigs, getApplications, getPartners and the
				// other readers use; the stored copy goes through AccountHelper separately.
				auth.setAccountInfo(accountInfo);
				AccountHelper.storeAccountInfo(accountInfo);

				// DETERMINA NOME DO USUÁRIO
				String userName;
				// With user_name absent, first_name A and last_name B give "A B"; with both absent
				// the result is a single space, since each missing part becomes "".
				if (bodyTokenMeldariaOm.get("user_name") == null) {
					String firstName = (bodyTokenMeldariaOm.get("first_name") != null)
							? bodyTokenMeldariaOm.get("first_name").getAsString() : "";
					String lastName = (bodyTokenMeldariaOm.get("last_name") != null)
							? bodyTokenMeldariaOm.get("last_name").getAsString() : "";
					userName = firstName + " " + lastName;
				} else {
					userName = bodyTokenMeldariaOm.get("user_name").getAsString();
				}

				JsonObject responseBody = new JsonObject();
				responseBody.addProperty("user_name", userName);
				responseBody.addProperty("email", emailTokenMeldariaOm);
				responseBody.addProperty("accountId", accountIdTokenMeldariaOm);
				responseBody.addProperty("accountToken", fullToken);
				responseBody.addProperty("error", error);

				// Only the first partner decides isAccountSupport; a missing "partners" key or an
				// empty array raises, and a partner without "support" counts as false.
				JsonArray partnersArray = bodyTokenMeldariaOm.get("partners").getAsJsonArray();
				JsonObject partner = partnersArray.get(0).getAsJsonObject();
				responseBody
						.addProperty(
								"isAccountSupport", (partner.get("support") != null ? partner
										.get("support").getAsBoolean() : false));

				ctx.setJsonResponse(responseBody);
			} else {
				JsonObject responseBody = new JsonObject();
				responseBody.addProperty("error", error);
				ctx.setJsonResponse(responseBody);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}

	}
	
	/**
	 * Like setIdInfo, but the token comes from the AccountInfo already held by AccountHelper for
	 * this user code and the email from the request body; a null AccountInfo raises when its token
	 * is read.
	 */
	public void create(ServiceContext ctx) throws MGEModelException {

		try {
			AuthenticationInfo auth = (AuthenticationInfo) ctx.getAutentication();
			BigDecimal codUsu = auth.getUserID();
			String nomeUsu = auth.getName();
			AccountInfo accountInfo = AccountHelper.getAccountInfo(codUsu);
						
			JsonObject requestBody = ctx.getJsonRequestBody();
						
			JsonObject json = new JsonObject();
			String urlReferer = ctx.getHttpRequest().getHeader("Referer");
			int urlEnd = urlReferer.indexOf("/mge");
			String environmentUrl = urlReferer.substring(0, urlEnd);
						
			json.addProperty("role_id", 28);
			json.addProperty("email", (requestBody.get("email") != null ? requestBody.get("email").getAsString() : null));
			json.addProperty("cod_usu", codUsu);
			json.addProperty("nome_usu", nomeUsu);
			json.addProperty("name", "OM");
			json.addProperty("environment", AccountHelper.ENVIRONMENT);
			json.addProperty("base_nickname", AccountHelper.BASE_NICKNAME);
			json.addProperty("environment_url", environmentUrl);
			json.addProperty("token", accountInfo.getAccountTokenAsString());
			
			HttpResponse response = AccountCalls.createAccountDevice(json);
			if(response.getStatus() == 200) {

				// Here the account id comes from data.id rather than from decoding the token, and
				// only the AccountHelper store is updated, not the session's AccountInfo; the
				// whole remote body is returned, and a non-200 status sets no reply.
				JsonObject data = response.getJsonBody().getAsJsonObject().get("data").getAsJsonObject();
				
				BigDecimal accountId = data.get("id").getAsBigDecimal();
				String token = data.get("access_token").getAsString();
				String email = data.get("email").getAsString();

				accountInfo = new AccountInfo(codUsu, nomeUsu, accountId.toString(),
						token.toCharArray(), email);
				
				AccountHelper.storeAccountInfo(accountInfo);
				
				JsonObject jsonResponse = response.getJsonBody().getAsJsonObject();

				ctx.setJsonResponse(jsonResponse);
			}

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}

	}

	/**
	 * Sends an invite for the body's email with the fixed role_id and returns the remote
	 * "response" object.
	 */
	public void admUserInvite(ServiceContext ctx) throws MGEModelException {

		try {

			JsonObject requestBody = ctx.getJsonRequestBody();
			
			JsonObject json = new JsonObject();
	
			json.addProperty("role_id", 28);
			json.addProperty("email", (requestBody.get("email") != null ? requestBody.get("email").getAsString() : null));
			
			HttpResponse response = AccountCalls.admUserInvite(json);
			// 200, 205 and 207 are all treated as success; any other status leaves the context
			// without a reply.
			if(response.getStatus() == 200 || response.getStatus() == 205 || response.getStatus() == 207) {

				JsonObject data = response.getJsonBody().getAsJsonObject().get("response").getAsJsonObject();
				
				ctx.setJsonResponse(data);
			}

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}

	}

	/**
	 * Takes user code and name from the request body rather than the session, and passes
	 * AccountHelper.updateAccountInfo an AccountInfo whose account id, token and email are null;
	 * no reply is set.
	 */
	public void cancelLinkAccount(ServiceContext ctx) throws MGEModelException {

		try {
			JsonObject requestBody = ctx.getJsonRequestBody();

			// Absent keys become null instead of failing, so AccountInfo may also carry a null
			// user code or name.
			BigDecimal codUsu = (requestBody.get("cod_usu") != null ? requestBody.get("cod_usu").getAsBigDecimal() : null);

			String nomeUsu = (requestBody.get("nome_usu") != null ? requestBody.get("nome_usu").getAsString() : null);

			AccountInfo accountInfo = new AccountInfo(codUsu, nomeUsu, null, null, null);

			AccountHelper.updateAccountInfo(accountInfo);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}

	}		

	/**
	 * Unlinks the device of the session's own account; with no AccountInfo on the session nothing
	 * is called and no reply is set.
	 */
	public void unlinkLoggedDevice(ServiceContext ctx) throws MGEModelException {

		try {

			AuthenticationInfo auth = (AuthenticationInfo) ctx.getAutentication();
			BigDecimal codUsu = auth.getUserID();
			String nomeUsu = auth.getName();

			AccountInfo accountInfo = auth.getAccountInfo();
			if (accountInfo != null) {
				HttpResponse response = AccountHelper.unlinkUserDevice(accountInfo);

				JsonParser jsonParser = new JsonParser();

				// Only 222 and 200 count as success; then both the helper and the session get an
				// AccountInfo without id, token or email, so later readers in this session see no
				// linked account. The remote body is returned whatever the status.
				if (response.getStatus() == 222 || response.getStatus() == 200) {
					accountInfo = new AccountInfo(codUsu, nomeUsu, null, null, null);

					AccountHelper.updateAccountInfo(accountInfo);

					auth.setAccountInfo(accountInfo);

				}
				ctx.setJsonResponse(jsonParser.parse(response.getResponseBody()).getAsJsonObject());
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}

	/**
	 * Unlinks the device of any user named by body field cod_usu, looked up through the "Usuario"
	 * DAO inside a JapeSession that the finally block closes on every path.
	 */
	public void unlinkDevice(ServiceContext ctx) throws MGEModelException {

		SessionHandle hnd = null;

		try {

			hnd = JapeSession.open();

			JsonObject requestBody = ctx.getJsonRequestBody();

			// Registered under its own error code before being thrown, so a missing cod_usu is
			// recorded rather than passed on as a bare exception.
			if (requestBody.get("cod_usu") == null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E06601",
						new IllegalArgumentException("Campo cod_usu é obrigatório!"));
			}

			// Uses the raw JSON text with quotes removed, so both 5 and "5" in the body give
			// BigDecimal 5; non-numeric text throws NumberFormatException.
			BigDecimal codUsu = new BigDecimal((requestBody.get("cod_usu").toString()).replaceAll("\"", ""));

			JapeWrapper jape = JapeFactory.dao("Usuario");

			DynamicVO usuarioVO = jape.findByPK(codUsu);

			// A null AccountInfo from the user record means no remote call and no reply.
			AccountInfo accountInfo = AccountHelper.createAccountInfo(usuarioVO);
			if (accountInfo != null) {
				HttpResponse response = AccountHelper.unlinkUserDevice(accountInfo);

				JsonParser jsonParser = new JsonParser();

				ctx.setJsonResponse(jsonParser.parse(response.getResponseBody()).getAsJsonObject());
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Same user lookup as unlinkDevice, but the partner unlink is called without checking for a
	 * null AccountInfo.
	 */
	public void unlinkPartner(ServiceContext ctx) throws MGEModelException {

		SessionHandle hnd = null;

		try {

			hnd = JapeSession.open();

			JsonObject requestBody = ctx.getJsonRequestBody();

			if (requestBody.get("cod_usu") == null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E06602",
						new IllegalArgumentException("Campo cod_usu é obrigatório!"));
			}
			
			BigDecimal codUsu = new BigDecimal((requestBody.get("cod_usu").toString()).replaceAll("\"", ""));

			JapeWrapper jape = JapeFactory.dao("Usuario");
			
			DynamicVO usuarioVO = jape.findByPK(codUsu);
						
			AccountInfo accountInfo = AccountHelper.createAccountInfo(usuarioVO);

			HttpResponse response = AccountHelper.unlinkAccountPartner(accountInfo);

			JsonParser jsonParser = new JsonParser();

			ctx.setJsonResponse(jsonParser.parse(response.getResponseBody()).getAsJsonObject());

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Fetches the chat and ticket settings for the session's account and, on an OK reply, replaces
	 * "data" with a reduced object of open_chat, open_ticket, msg_blocked and queue ids; other
	 * replies pass through unchanged.
	 */
	public void getChatConfigs(ServiceContext ctx) throws MGEModelException {

		try {

			AuthenticationInfo auth = (AuthenticationInfo) ctx.getAutentication();

			AccountInfo accountInfo = auth.getAccountInfo();
			if (accountInfo != null) {
				HttpResponse response = AccountCalls.accessSdQueues(accountInfo.getAccountId());

				JsonParser jsonParser = new JsonParser();
				JsonObject jsonResponse = jsonParser.parse(response.getResponseBody()).getAsJsonObject();

				if (response.isOk()) {

					JsonObject data = jsonResponse.get("data").getAsJsonObject();

					JsonObject accountInfoJson = new JsonObject();
					accountInfoJson.addProperty("open_chat", data.get("open_chat").getAsBoolean());
					accountInfoJson.addProperty("open_ticket", data.get("open_ticket").getAsBoolean());
					accountInfoJson.addProperty("msg_blocked", data.get("msg_blocked").getAsString());

					JsonArray queuesArray = data.get("queues").getAsJsonArray();

					JsonArray queuesOnlyNumber = new JsonArray();
					// Keeps just each queue's queue_id, e.g. [{queue_id:3,...},{queue_id:7,...}]
					// becomes [3,7]; an entry without queue_id adds JSON null, since get returns
					// null and Gson stores it as JsonNull.
					for (final JsonElement queue : queuesArray) {
						JsonObject queueObj = queue.getAsJsonObject();

						final JsonElement queueId = queueObj.get("queue_id");

						queuesOnlyNumber.add(queueId);

					}
					accountInfoJson.add("queues", queuesOnlyNumber);
					jsonResponse.add("data", accountInfoJson);
				}

				ctx.setJsonResponse(jsonResponse);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}
	
	/**
	 * Passes the session's AccountInfo to the remote application list and returns its body; with
	 * no AccountInfo no reply is set.
	 */
	public void getApplications(ServiceContext ctx) throws MGEModelException {

		try {

			AuthenticationInfo auth = (AuthenticationInfo) ctx.getAutentication();

			AccountInfo accountInfo = auth.getAccountInfo();
			if (accountInfo != null) {

				HttpResponse response = AccountCalls.getApplications(accountInfo);
				JsonParser jsonParser = new JsonParser();
				ctx.setJsonResponse(jsonParser.parse(response.getResponseBody()).getAsJsonObject());
				
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}
	
	/**
	 * Same pattern as getApplications, for the account's partners.
	 */
	public void getPartners(ServiceContext ctx) throws MGEModelException {

		try {

			AuthenticationInfo auth = (AuthenticationInfo) ctx.getAutentication();

			AccountInfo accountInfo = auth.getAccountInfo();
			
			if (accountInfo != null) {
				HttpResponse response = AccountCalls.getPartners(accountInfo);
				JsonParser jsonParser = new JsonParser();
				ctx.setJsonResponse(jsonParser.parse(response.getResponseBody()).getAsJsonObject());
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}
	
	/**
	 * Reports whether the session has a usable account id and, if so, its partners; isAccountId is
	 * sent as the strings "true"/"false", while isCheckParameters is a boolean.
	 */
	public void checkAccountId(ServiceContext ctx) throws MGEModelException {

		try {

			AuthenticationInfo auth = (AuthenticationInfo) ctx.getAutentication();

			AccountInfo accountInfo = auth.getAccountInfo();

			// For a SUP user no account check or remote call is made and isCheckParameters is
			// forced to false.
			if (auth.isSUP()) {
				JsonObject jsonResponse = new JsonObject();
				// Gson stores a null value as JsonNull, so "partners" is present in the reply with
				// value null.
				jsonResponse.add("partners", null);
				jsonResponse.addProperty("isAccountId", "false");
				jsonResponse.addProperty("isCheckParameters", false);
				ctx.setJsonResponse(jsonResponse);
			} else {

				boolean isAccountId = AccountHelper
						.isAccountId(accountInfo);

				// Partners are fetched only when AccountHelper.isAccountId accepts the session's
				// AccountInfo.
				if (isAccountId) {
					HttpResponse response = AccountCalls.getPartners(accountInfo);

					JsonParser jsonParser = new JsonParser();

					JsonObject jsonResponse = new JsonObject();
					jsonResponse.add("partners", jsonParser.parse(response.getResponseBody()).getAsJsonObject());
					jsonResponse.addProperty("isAccountId", "true");
					jsonResponse.addProperty("isCheckParameters", PersonalizationManagementHelper.isCheckParameters());
					ctx.setJsonResponse(jsonResponse);

				} else {
					JsonObject jsonResponse = new JsonObject();
					jsonResponse.add("partners", null);
					jsonResponse.addProperty("isAccountId", "false");
					jsonResponse.addProperty("isCheckParameters", PersonalizationManagementHelper.isCheckParameters());
					ctx.setJsonResponse(jsonResponse);
				}
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}

	/**
	 * Sends body field "param" as the new account picture and returns the remote body.
	 */
	public void updatePictureAccount(ServiceContext ctx) throws MGEModelException {

		try {
			AuthenticationInfo auth = (AuthenticationInfo) ctx.getAutentication();
			BigDecimal codUsu = auth.getUserID();

			JsonObject requestBody = ctx.getJsonRequestBody();
			String value = requestBody.get("param").getAsString();

			HttpResponse response = AccountCalls.updatePictureAccount(value);

			JsonParser jsonParser = new JsonParser();
			JsonObject jsonResponse = jsonParser.parse(response.getResponseBody()).getAsJsonObject();
			// Stores the picture URL and its base-64 form for this user code only on status 200
			// with error false; a reply lacking "error" raises here.
			if (response.getStatus() == 200 && !jsonResponse.get("error").getAsBoolean()) {
				AccountHelper.pictureAccount(codUsu, jsonResponse.getAsJsonObject("data").get("picture").getAsString(),
						jsonResponse.getAsJsonObject("data").get("picture-base-64").getAsString());
			}

			ctx.setJsonResponse(jsonParser.parse(response.getResponseBody()).getAsJsonObject());
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}
	
	/**
	 * Replaces the session's AccountInfo with one built from a client-supplied token and account
	 * id, then replies with the user name, email and support flag taken from the decoded token.
	 */
	public void updateAccountInfo(ServiceContext ctx) throws MGEModelException {

		try {

			AuthenticationInfo auth = (AuthenticationInfo) ctx.getAutentication();
			BigDecimal codusu = auth.getUserID();
			String nomeusu = auth.getName();

			JsonObject requestBody = ctx.getJsonRequestBody();

			// Absent keys become null; a null token fails later when decoded or turned into a char
			// array.
			String accountToken = (requestBody.get("account_token") != null ? requestBody.get("account_token").getAsString() : null);

			String accountId = (requestBody.get("account_id") != null ? requestBody.get("account_id").getAsString() : null);

			TokenJWT token = new TokenJWT(accountToken);

			JsonObject body = token.getBodyJson();

			JsonObject responseBody = new JsonObject();

			String accountEmail = body.get("email").getAsString();

			// The account id is used exactly as sent; only the email comes from the token.
			AccountInfo accountInfo = new AccountInfo(codusu, nomeusu, accountId, accountToken.toCharArray(),
					accountEmail);

			auth.setAccountInfo(accountInfo);

			AccountHelper.storeAccountInfo(accountInfo);

			// DETERMINA NOME DO USUÁRIO
			String userName;
			// Same naming rule as setIdInfo: user_name if present, else "first last" with missing
			// parts empty.
			if (body.get("user_name") == null) {
				String firstName = (body.get("first_name") != null) ? body.get("first_name").getAsString() : "";
				String lastName = (body.get("last_name") != null) ? body.get("last_name").getAsString() : "";
				userName = firstName + " " + lastName;
			} else {
				userName = body.get("user_name").getAsString();
			}

			responseBody.addProperty("user_name", userName);
			responseBody.addProperty("email", body.get("email").getAsString());
			
			// As in setIdInfo, only the first partner decides isAccountSupport, and an empty array
			// raises.
			JsonArray partnersArray = body.get("partners").getAsJsonArray();
			JsonObject partner = partnersArray.get(0).getAsJsonObject();
			responseBody
					.addProperty("isAccountSupport", (partner.get("support") != null ? partner.get("support").getAsBoolean() : false));

			ctx.setJsonResponse(responseBody);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}

	/**
	 * Forwards the token and applicationId from the body to the exchange call and returns the
	 * remote body parsed as an object.
	 */
	public void exchangeToken(ServiceContext ctx) throws MGEModelException {
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();

			String applicationId = requestBody.get("applicationId").getAsString();
			String token = requestBody.get("token").getAsString();
			
			HttpResponse response = AccountCalls.exchangeAccount(token, applicationId);
			
			JsonParser jsonParser = new JsonParser();
			ctx.setJsonResponse(jsonParser.parse(response.getResponseBody()).getAsJsonObject());

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}
	
	/**
	 * Forwards body field "token" and returns the remote body parsed as an object; a missing field
	 * raises before any call.
	 */
	public void getFullTokenAccount(ServiceContext ctx) throws MGEModelException {
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();

			String token = requestBody.get("token").getAsString();
			
			HttpResponse response = AccountCalls.getFullTokenAccount(token);
			
			JsonParser jsonParser = new JsonParser();
			ctx.setJsonResponse(jsonParser.parse(response.getResponseBody()).getAsJsonObject());

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}
	
	/**
	 * Returns the session AccountInfo's user code, name, account id and token as a string; with no
	 * AccountInfo no reply is set.
	 */
	public void getAccountInfo(ServiceContext ctx) throws MGEModelException {

		try {

			AuthenticationInfo auth = (AuthenticationInfo) ctx.getAutentication();

			AccountInfo accountInfo = auth.getAccountInfo();
			if (accountInfo != null) {
				JsonObject accountInfoJson = new JsonObject();
				accountInfoJson.addProperty("codusu", accountInfo.getCodusu());
				accountInfoJson.addProperty("nomeusu", accountInfo.getNomeusu());
				accountInfoJson.addProperty("accountId", accountInfo.getAccountId());
				accountInfoJson.addProperty("token", accountInfo.getAccountTokenAsString());
				ctx.setJsonResponse(accountInfoJson);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}

	/**
	 * Unlike the guarded readers, a session without AccountInfo raises here when the account id is
	 * read.
	 */
	public void invalidateTokenAccount(ServiceContext ctx) throws MGEModelException {
		try {

			AuthenticationInfo auth = (AuthenticationInfo) ctx.getAutentication();
			
			AccountInfo accountInfo = auth.getAccountInfo();
			String userId = accountInfo.getAccountId();
			
			JsonObject requestBody = ctx.getJsonRequestBody();

			JsonObject json = new JsonObject();
			json.addProperty("user_id", userId);
			// The applicationId array is copied as is into application_id; a missing or non-array
			// value raises.
			json.add("application_id", (requestBody.get("applicationId").getAsJsonArray() != null ? requestBody.get("applicationId").getAsJsonArray() : null));
			
			HttpResponse response = AccountCalls.invalidateTokenAccount(json);
			
			JsonParser jsonParser = new JsonParser();
			ctx.setJsonResponse(jsonParser.parse(response.getResponseBody()).getAsJsonObject());

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}
	
	/**
	 * Same pass-through as getFullTokenAccount, for invalidating the given token.
	 */
	public void invalidateToken(ServiceContext ctx) throws MGEModelException {
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();

			String token = requestBody.get("token").getAsString();
			
			HttpResponse response = AccountCalls.invalidateToken(token);
			
			JsonParser jsonParser = new JsonParser();
			ctx.setJsonResponse(jsonParser.parse(response.getResponseBody()).getAsJsonObject());

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}

	/**
	 * Same pass-through as getFullTokenAccount, calling AccountCalls.tokenZendesk.
	 */
	public void tokenZendesk(ServiceContext ctx) throws MGEModelException {
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();

			String token = requestBody.get("token").getAsString();
			
			HttpResponse response = AccountCalls.tokenZendesk(token);
			
			JsonParser jsonParser = new JsonParser();
			ctx.setJsonResponse(jsonParser.parse(response.getResponseBody()).getAsJsonObject());

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}

	/**
	 * Lists devices for the session's account id; no AccountInfo on the session raises, as in
	 * invalidateTokenAccount.
	 */
	public void getDevicesByAccountId(ServiceContext ctx) throws MGEModelException {
		try {

			AuthenticationInfo auth = (AuthenticationInfo) ctx.getAutentication();
			
			AccountInfo accountInfo = auth.getAccountInfo();
			String accountId = accountInfo.getAccountId();
			
			HttpResponse response = AccountCalls.getDevicesByUser(accountId);
			
			JsonParser jsonParser = new JsonParser();
			ctx.setJsonResponse(jsonParser.parse(response.getResponseBody()).getAsJsonObject());

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}
	
	/**
	 * Records the partner code from body field "partner" (null when absent) for the session
	 * account's user code; no reply is set.
	 */
	public void insereAccountPartner(ServiceContext ctx) throws MGEModelException {

		try {

			AuthenticationInfo auth = (AuthenticationInfo) ctx.getAutentication();

			AccountInfo accountInfo = auth.getAccountInfo();

			JsonObject requestBody = ctx.getJsonRequestBody();
			
			String codParc = (requestBody.get("partner") != null ? requestBody.get("partner").getAsString() : null);

			PersonalizationManagementHelper.insereAccountPartner(accountInfo.getCodusu(), codParc);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}

	}
	
	/**
	 * Succeeds with accountTokenExists true only when the user is logged in with an account id;
	 * otherwise a registered exception carries the message shown to the user.
	 */
	public void accountTokenExists(ServiceContext ctx) throws MGEModelException {
		try {
			AuthenticationInfo auth = (AuthenticationInfo) ctx.getAutentication();
			
			boolean isAccountTokenExists = PersonalizationManagementHelper.isUserLoggedAccountId(auth);

			if (!isAccountTokenExists) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_F00006",
						new Exception(
								"Para fazer o download desta solução é necessário estar logado com o Nuvem ID. Faça o login ou procure o seu gestor de TI para a criação do seu acesso."));
			} else {
				JsonObject responseBody = new JsonObject();
				responseBody.addProperty("accountTokenExists", true);
				ctx.setJsonResponse(responseBody);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}

}
