/*
 * Implements the OAuth 2 authorization-code flow for an external calendar service. A shared
 * instance reloads its client settings from system parameters every time it is fetched.
 * getRequestAuthURL builds the consent URL and embeds an OAuthStateData that names this provider
 * and the user. When that user comes back with a code, setAuthorizationResponse trades the code
 * for tokens, reads the user's mail address with the new access token, and saves the results in
 * the user's CalendarAcountData. All of this happens under that user's lock and inside a Jape
 * session.
 */
package br.com.meldaria.modelcore.oauth;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.sincagenda.SSLSocketTimeoutFactory;
import br.com.meldaria.modelcore.sincagenda.office.OfficeUrlBuilder;
import br.com.meldaria.modelcore.sincagenda.office.UserJson;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.ResourceLock;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.apache.oltu.oauth2.client.OAuthClient;
import org.apache.oltu.oauth2.client.URLConnectionClient;
import org.apache.oltu.oauth2.client.request.OAuthClientRequest;
import org.apache.oltu.oauth2.client.response.OAuthAccessTokenResponse;
import org.apache.oltu.oauth2.client.response.OAuthAuthzResponse;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;
import org.apache.oltu.oauth2.common.message.types.GrantType;

public class OAuthProviderOffice implements OAuthProvider {
	public static final String PROVIDER_NAME = "Office365";
	private static final long serialVersionUID = 3370037204756855832L;

	private String authorizationUrl, tokenLocatorUrl, appId, appSecret, appRedirectUrl;
	private static OAuthProviderOffice instance;

	private OAuthProviderOffice(){}

	/**
	 * initialize runs on every call, not only on first creation. Parameter changes are therefore
	 * picked up, and a missing required parameter throws here even when the instance already
	 * exists.
	 */
	public static OAuthProviderOffice getInstance() throws Exception {
		if(instance == null){
			instance = new OAuthProviderOffice();
		}
		instance.initialize();
		return instance;
	}

	@Override
	public void initialize() throws Exception {
		// Each required value counts as missing when it is empty. The checks run in order and stop
		// at the first missing value, so later parameters are not read once one fails.
		appId = MGECoreParameter.getParameter("mge.msagenda.app.id").toString();
		if(StringUtils.getEmptyAsNull(appId)==null){
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00834", new IllegalStateException("Parâmetro que especifica o ID do sistema para a Agenda Office365 não foi preenchido! (chave: 'MSAGENDAPPID' )"));
		}

		appSecret = MGECoreParameter.getParameter("mge.msagenda.secrets").toString();
		if(StringUtils.getEmptyAsNull(appSecret)==null){
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00835", new IllegalStateException("Parâmetro que especifica a chave de autorização do sistema para a Agenda Office365 não foi preenchido! (chave: 'MSAGENDASECRET' )"));
		}
		appRedirectUrl = MGECoreParameter.getParameter("mge.msagenda.redirect.url").toString();
		if(StringUtils.getEmptyAsNull(appRedirectUrl)==null){
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00836", new IllegalStateException("Parâmetro que especifica a URL de redirecionamento após a autenticação não foi preenchido! (chave: 'MSAGENDAREDURL' )"));
		}

		// Unlike the three values above, these two URLs are not checked for emptiness.
		authorizationUrl = MGECoreParameter.getParameter("mge.msagenda.autorizador.url").toString();
		tokenLocatorUrl = MGECoreParameter.getParameter("mge.msagenda.token.url").toString();
	}

	@Override
	public String getRequestAuthURL(BigDecimal codUsu) throws OAuthSystemException {

		// response_type=code with response_mode=query makes the service return the code in the
		// redirect's query string. offline_access in the scope asks for the refresh token that is
		// stored later.
		OAuthClientRequest.AuthenticationRequestBuilder requestBuilder = OAuthClientRequest.authorizationLocation(authorizationUrl);
		requestBuilder.setClientId(appId);
		requestBuilder.setParameter("scope", "https://outlook.office.com/Calendars.ReadWrite offline_access");
		requestBuilder.setParameter("response_type", "code");
		requestBuilder.setParameter("response_mode", "query");

		// OAuthStateData rejects an empty provider name or a null user code, so a null codUsu
		// throws before any URL is built.
		OAuthStateData stateData = new OAuthStateData(PROVIDER_NAME, codUsu);
		requestBuilder.setState(stateData.toTransportFormat());

		OAuthClientRequest cliRequest = requestBuilder.buildQueryMessage();
		return cliRequest.getLocationUri();
	}

	@Override
	public void setAuthorizationResponse(OAuthAuthzResponse authResponseFromRequestAuth, OAuthStateData stateData) throws Exception {
		ResourceLock.LockHandle lock = null;
		JapeSession.SessionHandle hnd = null;

		String authCode = authResponseFromRequestAuth.getCode();
		try {
			// The session is opened before the lock is taken. If open throws, hnd stays null and
			// the finally block still closes and clears.
			hnd = JapeSession.open();

			//Trava o recurso do usuario
			lock = CalendarAcountData.getLock(stateData.getCodUsu());

			// The 30-second limit is set before both network calls below and is removed in
			// finally, whether or not they succeed.
			SSLSocketTimeoutFactory.createSocketTimeoutFactory(30000L);

			// The time is taken before the token request. The stored DHTOKEN therefore never comes
			// after the moment the server began counting expires_in.
			long dhToken = System.currentTimeMillis();

			// Create the OAuth token request.
			OAuthClientRequest.TokenRequestBuilder tokenReqBuilder = OAuthClientRequest.tokenLocation(tokenLocatorUrl);
			tokenReqBuilder.setGrantType(GrantType.AUTHORIZATION_CODE);
			tokenReqBuilder.setClientId(appId);
			tokenReqBuilder.setClientSecret(appSecret);
			tokenReqBuilder.setCode(authCode);

			// buildBodyMessage sends the grant type, client credentials and code form-encoded in
			// the POST body, not in the URL.
			OAuthClientRequest cliRequest = tokenReqBuilder.buildBodyMessage();

			// Create the OAuth client.
			OAuthClient oAuthClient = new OAuthClient(new URLConnectionClient());

			//Pede o Token
			OAuthAccessTokenResponse oAuthResponse = oAuthClient.accessToken(cliRequest);

			//Pega ou começa uma conta nova
			CalendarAcountData contaAgenda = new CalendarAcountData(stateData.getCodUsu());
			contaAgenda.setAuthCode(authCode);
			contaAgenda.setAccessToken(oAuthResponse.getAccessToken());
			//TODO: Revisar: Usar appserver time
			contaAgenda.setDhToken(new Timestamp(dhToken));
			// expires_in is a number of seconds from the token response. For example, a value of
			// 3600 is stored as EXPIREIN 3600 beside the DHTOKEN taken above.
			contaAgenda.setExpireIn(new BigDecimal(oAuthResponse.getExpiresIn().longValue()));
			contaAgenda.setRefreshToken(oAuthResponse.getRefreshToken());
			contaAgenda.setSiglaAgenda(CalendarAcountData.TIPO_SINCAGENDA_OFFICE365);

			OfficeCalendarAcess office = new OfficeCalendarAcess(appId, appSecret, tokenLocatorUrl);
			// The freshly issued access token is used right away. The mail address it returns
			// becomes the account's EMAIL.
			UserJson userInfo = office.serviceGET(OfficeUrlBuilder.getUserInfo(), contaAgenda.getAccessToken(), UserJson.class);

			contaAgenda.setEmailAddress(userInfo.getMail());

			// Saving happens only after both remote calls succeed. Any failure before this point
			// leaves the stored account unchanged.
			contaAgenda.save(hnd);
		} finally {
			// The lock is released only if it was obtained, and always before the session closes.
			if (lock != null){
				lock.release();
			}
			JapeSession.close(hnd);
			SSLSocketTimeoutFactory.clearTimeout();
		}
	}

	@Override
	public String getErrorPageUrl() {
		//Implementar página de erro e retornar
		return null;
	}

	@Override
	public String getSucessPageUrl() {
		//Implementar página de sucesso e retornar
		return null;
	}

	/**
	 * These getters return the values read by the most recent initialize.
	 */
	@Override
	public String getAuthorizationUrl() {
		return authorizationUrl;
	}

	@Override
	public String getTokenLocatorUrl() {
		return tokenLocatorUrl;
	}

	@Override
	public String getAppId() {
		return appId;
	}

	@Override
	public String getAppSecret() {
		return appSecret;
	}

	@Override
	public String getAppRedirectUrl() {
		return appRedirectUrl;
	}

}
