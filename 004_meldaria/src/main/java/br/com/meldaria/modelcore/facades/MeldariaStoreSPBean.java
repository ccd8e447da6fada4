/*
 * Serves a package store's requests: authenticating authors and publishing packages, listing and
 * describing store packages, installing downloaded package zips into the local database,
 * uninstalling them, and downloading extension files. Most public methods read a JSON or XML
 * request from the ServiceContext and write a JSON or XML response back to it. Installation runs
 * through doInstall, which checks the user's permission, works out the partner code and e-mail,
 * downloads the zip, and splits it into metadata and per-template bytes. It then records a
 * HistoricoMeldariaStore row, runs the template installers in two passes, and reports the
 * transaction outcome to the remote log service. The CHAVESS column of those history rows is the
 * list of installed package keys that several listing methods return. Extension downloads first
 * try a plug-and-play deploy and fall back to doDownloadExt when that throws MGEModelException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.evo.account.AccountConnection;
import br.com.meldaria.modelcore.evo.account.AccountHelper;
import br.com.meldaria.modelcore.evo.account.AccountInfo;
import br.com.meldaria.modelcore.framework.exception.AddonSolutionTypeOnlyViaDevportalException;
import br.com.meldaria.modelcore.helper.MapMsgResponseMeldariaStore;
import br.com.meldaria.modelcore.helper.MeldariaStoreHelper;
import br.com.meldaria.modelcore.helper.gerenciapersonalizacao.PersonalizationManagementHelper;
import br.com.meldaria.modelcore.helper.plugandplay.AddonInstallPlugAndPlayHelper;
import br.com.meldaria.modelcore.helper.store.SSImportHelper;
import br.com.meldaria.modelcore.helper.store.SSSearchHelper;
import br.com.meldaria.modelcore.helper.store.SSUninstallerHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldOption;
import br.com.meldaria.modelcore.place.dto.PacoteModel;
import br.com.meldaria.modelcore.snkstore.SSAplicativoInstaller;
import br.com.meldaria.modelcore.snkstore.SSConnectionStream;
import br.com.meldaria.modelcore.snkstore.SSScriptBDInstaller;
import br.com.meldaria.modelcore.snkstore.SSTemplateInstaller;
import br.com.meldaria.modelcore.snkstore.model.ItemPacoteDTO;
import br.com.meldaria.modelcore.snkstore.model.PacoteDTO;
import br.com.meldaria.modelcore.snkstore.model.PublicacaoDTO;
import br.com.meldaria.modelcore.util.AddonLegadoException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.InstalacaoPlaceException;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import console.ServerInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import license.LicenseResumeInfo;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.io.IOUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Service bean for Meldaria Store: publishing, installing and uninstalling packages, and
 * downloading extensions.
 */
public class MeldariaStoreSPBean extends BaseSPBean implements SessionBean
{
	/**
	 * Item type codes read by validatePackage: a package of type PACOTE_APLICATIVO may hold only
	 * items whose type is one of these five codes.
	 */
	private static final String EDI_RETORNO = "O";
	private static final String EDI_REMESSA = "E";
	private static final String TELA_ADICIONAL = "T";
	private static final String DASHBOARD = "D";
	private static final String IREPORT = "I";
	/**
	 * Used both as the package type code that sends publication to publicarAplicativo and as the
	 * zip entry name whose bytes doInstall hands to SSAplicativoInstaller.
	 */
	private static final String PACOTE_APLICATIVO = "AP";
	/**
	 * An item of this type inside a package whose type is not PACOTE_APLICATIVO makes
	 * validatePackage raise the "not app" alert.
	 */
	private static final String ITEM_APLICATIVO = "P";
	/**
	 * publicarPacote refuses this package type, matching it without regard to case, before any
	 * publishing call is made.
	 */
	private static final String EXTENSAO = "X";
	private static final long serialVersionUID = 1L;
	/**
	 * Compared with the TIPOUSUARIO attribute of the request's usuario element to choose the
	 * developer branch in verificaCriaUsuarioMeldariaStore.
	 */
	private static final String USU_TIPO_DESEN = "D";
	private static final String USU_TIPO_COMUM = "C";
	/**
	 * Used as the fallback for both the CLIENTID and the CLIENTNAME elements when SASComm pattern
	 * info is missing or returns null for them.
	 */
	private static final String DEFAULT_CLIENTID="2271";
	/**
	 * toBase64 turns the bytes of this string into a DESKeySpec; DESKeySpec reads the first eight
	 * bytes and throws if there are fewer.
	 */
	private static String BASE64PWTOKEN = "DES_KEY_PLACEHOLDER";
	/**
	 * Selects how doDownloadExt returns the bytes when no local manager folder is found:
	 * TYPE_PLACE sends them raw and TYPE_INTER wraps them in a JSON string property.
	 */
	private static final Integer TYPE_PLACE = 0;
	private static final Integer TYPE_INTER = 1;
	/**
	 * The same text appears as literals in doInstall and downloadExtInter, and the catch in
	 * doInstall matches on this exact wording, so every copy must change together.
	 */
	private static final String ERRO_USER_INSTALACAO_PACOTE = "Seu usuário não tem permissão para instalar pacotes. "
			+ "Solicite a liberação do acesso com o time responsável na sua empresa e tente novamente.";
	
	protected SessionContext context;
	
	/**
	 * Maps the params element's attributes onto a PublicacaoDTO and picks the helper by package
	 * type. The response is the e-mail and package id of the resulting PacoteModel. Except for the
	 * extension-type refusal, which is rethrown, any exception with a message is turned into a
	 * JSON error response. An exception whose message is null leaves no response at all.
	 */
	public void publicarPacote(ServiceContext ctx) throws Exception {
		try {
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			
			String token = params.getAttributeValue("token");
			
			AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();
			// A SUP session may publish only when the request names a partner through idParceiro.
			// With no current authentication the check is skipped.
			if (authInfo != null && authInfo.isSUP() && params.getAttributeValue("idParceiro") == null ) {
				throw (Exception) 
					SKError.registry(TSLevel.WARNING, 
							"CORE_F00008", 
							new Exception("Para publicar pacotes é necessário estar logado com um usuário do Meldaria OM que possua vínculo com o Meldaria ID. Realize o login com um usuário vinculado ao Meldaria ID para realizar as ações desejadas"));
			}
					
			PacoteModel pacoteModel = new PacoteModel();
			
			PublicacaoDTO publicacao = new PublicacaoDTO();
			
			// A missing or non-numeric nuPac throws here, and the generic catch below handles it.
			publicacao.setNuPac(new BigDecimal(params.getAttributeValue("nuPac")));
			publicacao.setEmail(params.getAttributeValue("email"));
			publicacao.setSenha(params.getAttributeValue("senha"));
			publicacao.setVersao(params.getAttributeValue("versao"));
			publicacao.setNuPacSS(params.getAttributeValue("nuPacSS"));
			publicacao.setDescrAlteracao(params.getChildText("descrAlteracao"));
			// Only the text "true", in any case, marks the publication as protected; an absent
			// attribute gives false.
			publicacao.setIsProtected("true".equalsIgnoreCase(params.getAttributeValue("criptografado")));
			publicacao.setIdParceiro(params.getAttributeValue("idParceiro"));
			publicacao.setTipoPac(params.getAttributeValue("tipoPac"));
			publicacao.setCnpjCpf(params.getAttributeValue("cnpjCpf"));
			publicacao.setExclusiva(params.getAttributeValue("exclusiva"));
			
			if (EXTENSAO.equalsIgnoreCase(publicacao.getTipoPac())) {
				throw (AddonSolutionTypeOnlyViaDevportalException) 
					SKError.registry(TSLevel.ERROR, 
							"CORE_E07989", 
							new AddonSolutionTypeOnlyViaDevportalException());
			}
			
			// This comparison is case-sensitive, so only the exact code "AP" publishes as an app;
			// "ap" goes through publicarPacote.
			if (PACOTE_APLICATIVO.equals(publicacao.getTipoPac())) {
				pacoteModel = MeldariaStoreHelper.publicarAplicativo(publicacao, token);				
			} else {
				pacoteModel = MeldariaStoreHelper.publicarPacote(publicacao, token);
			}

			ctx.setJsonResponse(setResponsePublicarPacote(pacoteModel));
		} catch (AddonSolutionTypeOnlyViaDevportalException e) {
			// Rethrown so that this refusal reaches the caller as an error instead of being
			// written out as a JSON message.
			throw e;
		} catch (Exception e) {
			// The message becomes a typed key/value pair through setJsonErrorResponse.
			if (e.getMessage() != null) {
				setJsonErrorResponse(e.getMessage() , ctx);
			}
		}
	}

	/**
	 * Reads email and senha from the JSON body. These reads sit outside the try, so a missing
	 * field throws before any wrapping. A response that is not OK with status 414 or 410 is
	 * reported as bad credentials, and any other failed status gets a retry-later message. Both
	 * are thrown as AuthenticationException and pass through unchanged. Any other failure, such as
	 * a body without data.access_token, is wrapped as MGEModelException CORE_E07868.
	 */
	public void autenticarAutor(ServiceContext ctx) throws MGEModelException
	{
		String token = null;
		String email = ctx.getJsonRequestBody().get("email").getAsString();
		String senha = ctx.getJsonRequestBody().get("senha").getAsString();
		
		try
		{
			AccountConnection.HttpResponse response = AccountHelper.authentication(9, email, senha);
			
			if (!response.isOk()) {
				if (response.getStatus() == 414 || response.getStatus() == 410) {
					throw (AuthenticationException) 
						SKError.registry(TSLevel.WARNING, 
								"CORE_F00008", 
								new AuthenticationException("Usuário/senha informados são inválidos. "
									+ "Confira as informações de login e tente novamente."));
				} else {					
					throw (AuthenticationException) 
						SKError.registry(TSLevel.WARNING, 
								"CORE_F00008", 
								new AuthenticationException("Ocorreu um erro ao autenticar. "
										+ "Tente novamente mais tarde."));
				}
			}
			
			// The token is taken from the path data.access_token of the response JSON. If an
			// element on that path is missing, the chain throws and the generic catch below wraps
			// the failure.
			token = response.getJsonBody().getAsJsonObject().get("data").getAsJsonObject().get("access_token").getAsString();
			// The response carries only the token, under the key "token".
			JsonObject obj = new JsonObject();
			obj.addProperty("token", token);
			ctx.setJsonResponse(obj);		
		} catch (AuthenticationException e) {
			throw e;
		}catch (Exception e) {
			throw (MGEModelException)  
			SKError.registry(TSLevel.ERROR, 
					"CORE_E07868", 
					new MGEModelException("Ocorreu um erro ao autenticar", e));
		}
		
	}
	
	/**
	 * Builds the publication response from the two PacoteModel fields, email and pacoteId.
	 */
	private JsonObject setResponsePublicarPacote(PacoteModel pacoteModel) 
	{
		JsonObject jsonResponse = new JsonObject();
		
		jsonResponse.addProperty("email", pacoteModel.getEmail());
		jsonResponse.addProperty("pacoteId", pacoteModel.getPacoteId());
		
		return jsonResponse;
	}
	
	/**
	 * MapMsgResponseMeldariaStore classifies the raw message. Its type becomes the property key
	 * and its rewritten message the value, so the response has exactly one property.
	 */
	private void setJsonErrorResponse(String message, ServiceContext ctx) throws MGEModelException
	{
		MapMsgResponseMeldariaStore mapMsgResponse = MapMsgResponseMeldariaStore.validAndReturnMapMsgResponse(message);
		JsonObject res = new JsonObject();
		res.addProperty(mapMsgResponse.getType(), mapMsgResponse.getNewMessage());
		ctx.setJsonResponse(res);
	}
	
	/**
	 * Reports isParamAtivo, which is true exactly when
	 * PersonalizationManagementHelper.isCheckParameters() returns true. Any exception is replaced
	 * by the generic CORE_E00832 error, with the original exception not attached to it.
	 */
	public void buscaParametro( ServiceContext ctx ) throws MGEModelException
	{
		boolean meldariaIdConnected = false;
		
		try {		
			if (PersonalizationManagementHelper.isCheckParameters()) {
				meldariaIdConnected = true;
			}				
			JsonObject res = new JsonObject();
			res.addProperty("isParamAtivo",meldariaIdConnected);
			ctx.setJsonResponse(res);				
		} catch ( Exception e ) {
				throw (MGEModelException)
				SKError.registry(TSLevel.ERROR, 
						"CORE_E00832", 
						new MGEModelException("Ocorreu um erro desconhecido"));
		}	
	}
	
	/**
	 * Looks up the partner accounts linked to an e-mail using the caller's token. A missing token
	 * yields an error message response instead of a call. The partners array is sent as its JSON
	 * text inside a string property, or as null when the helper returns null.
	 */
	public void buscarParceiroPorEmail(ServiceContext ctx) throws MGEModelException {
		try {
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			String email = XMLUtils.getAttributeAsString(params, "email");
			String token = XMLUtils.getAttributeAsString(params, "token");
			
			if (token == null) {
				throw (Exception) 
					SKError.registry(TSLevel.WARNING, 
							"CORE_F00008", 
							new Exception("Ocorreu um erro ao recuperar os parceiros vinculados a este e-mail."));
			}

			JsonArray partners = AccountHelper.getAccountIdByEmail(email, token);
			JsonObject res = new JsonObject();
			res.addProperty("partners", partners != null ? partners.toString() : null);
			ctx.setJsonResponse(res);
		} catch (Exception e) {
			if (e.getMessage() != null) {
				setJsonErrorResponse(e.getMessage() , ctx);
			}
		}
	}
	
	/**
	 * Collects CHAVESS from every HistoricoMeldariaStore row ("1=1" matches all rows) and returns
	 * List.toString of the keys. Two rows give "[K1, K2]", no rows give "[]", and a null key
	 * appears as "null". Failures are rethrown through MGEModelException.throwMe, and the session
	 * is closed in every case.
	 */
	public String retornaPacotesInstalados() throws MGEModelException {

		JapeSession.SessionHandle hnd = null;
		List<String> pacotesInstalados = new ArrayList<>();

		try {
			hnd = JapeSession.open();
			JapeWrapper historicoDAO = JapeFactory.dao("HistoricoMeldariaStore");
			Collection<DynamicVO> historicoVO = historicoDAO.find("1=1");
			
			for(DynamicVO itemHistorico: historicoVO) {
				pacotesInstalados.add(itemHistorico.asString("CHAVESS"));
			}

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
		
		return pacotesInstalados.toString();
	}
	
	/**
	 * Returns the same installed-key string as retornaPacotesInstalados, together with the
	 * database name taken from the JDBC dialect.
	 */
	public void retornaPacotesInstaladosV2(ServiceContext ctx) throws MGEModelException {
		
		JapeSession.SessionHandle hnd = null;
		List<String> pacotesInstalados = new ArrayList<>();
		String banco = null;
		// The facade is fetched outside the try, so a failure here is not converted by throwMe.
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		try {
			hnd = JapeSession.open();
			JapeWrapper historicoDAO = JapeFactory.dao("HistoricoMeldariaStore");
			Collection<DynamicVO> historicoVO = historicoDAO.find("1=1");
			
			for(DynamicVO itemHistorico: historicoVO) {
				pacotesInstalados.add(itemHistorico.asString("CHAVESS"));
			}
			
			// Dialect 0 is reported as "ORACLE" and 1 as "MSSQL"; any other dialect leaves banco
			// null in the response.
			if (dwfEntityFacade.getJdbcWrapper().getDialect() == 0) {
				banco = "ORACLE";
			} else if (dwfEntityFacade.getJdbcWrapper().getDialect() == 1) {
				banco = "MSSQL";
			}

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);			
		}
		
		JsonObject result = new JsonObject();
		result.addProperty("pacotesInstalados", pacotesInstalados.toString());
		result.addProperty("banco", banco);
		ctx.setJsonResponse(result);
	}
	
	/**
	 * Reports only the database name, using the same dialect mapping. An exception is printed and
	 * the response is still written, with banco null.
	 */
	public void getBancoUsuario(ServiceContext ctx) throws MGEModelException {
		
		String banco = null;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
						
		try {
			if (dwfEntityFacade.getJdbcWrapper().getDialect() == 0) {
				banco = "ORACLE";
			} else if (dwfEntityFacade.getJdbcWrapper().getDialect() == 1) {
				banco = "MSSQL";
			}

		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		JsonObject result = new JsonObject();		
		result.addProperty("banco", banco);		
		ctx.setJsonResponse(result);			
	}
	
	/**
	 * Installs by pkgKey with no caller transaction, so doInstall asks the store for its own
	 * transaction id. For DASHBOARD and RELATORIO_IREPORT packages the response is then replaced
	 * with the installed resource id. A null resource id leaves the response doInstall built.
	 */
	public void internoInstalarPacote(ServiceContext ctx) throws MGEModelException {
		
		String pkgKey = ctx.getJsonRequestBody().get("pkgKey").getAsString();
		String tipo = ctx.getJsonRequestBody().get("tipo").getAsString();
		String resourceID = null;
		
		// doInstall throws on any failure, so the resource lookup below runs only after a
		// completed install.
		doInstall(ctx, pkgKey, null);
		
		if (tipo.equals("DASHBOARD") || tipo.equals("RELATORIO_IREPORT")) {
			resourceID = SSSearchHelper.getResourceID(pkgKey);
		}
		
		if (resourceID != null) {
			JsonObject res = new JsonObject();
			res.addProperty("resourceID", resourceID);
			ctx.setJsonResponse(res);
		}
	}
	
	/**
	 * Passes a caller-supplied transaction number. When nuTra is non-null, doInstall skips
	 * requesting an internalization transaction and reports status against nuTra.
	 */
	public void instalarPacote(ServiceContext serviceContext, String pkgKey, String nuTra)
			throws MGEModelException {
		doInstall(serviceContext, pkgKey, nuTra);
	}
	
	/**
	 * Asks the store to open an install transaction and returns the response body as the
	 * transaction id. The path is
	 * /rest/PkgDownload/{pkgKey}/instalar/{codParc}/{email}/{nomeUsuario}/{meldariaId}, with null
	 * parts written as "null". All whitespace is removed afterwards, so "SUP ADMIN" becomes
	 * "SUPADMIN".
	 */
	private static String getNutraInternalizacao(String pkgKey, String meldariaId, String nomeUsuario, String email,
			String codParc) {
		StringBuilder path = new StringBuilder();
		
		path.append("/rest/PkgDownload/");
		path.append(pkgKey);
		path.append("/");
		path.append("instalar").append("/");
		path.append(codParc);
		path.append("/").append(email).append("/");
		path.append(nomeUsuario);
		path.append("/").append(meldariaId);
		String idTransacaoInternalizacao = null;		
		
		SSConnectionStream conn;
		try {
			// The request is a POST with an empty JSON entity, built with the connection mode
			// argument 4.
			conn = new SSConnectionStream(path.toString().replaceAll("\\s", ""), 4);
			conn.setRequestEntity(new StringRequestEntity("", "application/json", "UTF-8"));
			conn.executeMethod();
			
			// return the transaction ID
			idTransacaoInternalizacao = new String(conn.getResponseBody());
			
			conn.throwErrosIfAny();
			conn.releaseConnection();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return idTransacaoInternalizacao;
	}
	
	/**
	 * Asks the store for the occurrence action code of a license and reports two flags. Code 4
	 * gives isDegustacao true and isPaidDownload true. Code 1 gives both false. Any other code
	 * gives isDegustacao false and isPaidDownload true.
	 */
	public void verificaSeDegustacaoOcorreu(ServiceContext ctx) throws Exception {
		Integer codAcaoOcorrenciaCanc = 4;
		Integer codAcaoOcorrenciaAtiv = 1;
		
		String codLic = ctx.getJsonRequestBody().get("codLic").getAsString();
		
		SSConnectionStream connectionSS = new SSConnectionStream();
		
		// The partner code comes from MeldariaStoreHelper.getCodParcFromSas, and the string the
		// store returns is parsed as an Integer, so a non-numeric reply throws
		// NumberFormatException.
		Integer codAcao = Integer.valueOf(connectionSS.checkOccurrence(MeldariaStoreHelper.getCodParcFromSas(), codLic));
		
		JsonObject res = new JsonObject();
		res.addProperty("isDegustacao", codAcao == codAcaoOcorrenciaCanc);
		res.addProperty("isPaidDownload", codAcao != codAcaoOcorrenciaAtiv);		
		ctx.setJsonResponse(res);
	}
	
	/**
	 * Downloads a store package zip and installs it. The order is: permission check, partner and
	 * e-mail resolution, optional transaction id, download, unzip, database type check, then a
	 * history row committed in its own transaction. T, A, S and C templates install first outside
	 * any explicit transaction; the app payload or the remaining templates install inside a second
	 * transaction. Success reports the transaction and appends the package metadata to the
	 * response body. Failure deletes the history row, reports the error message, and rethrows.
	 */
	@SuppressWarnings("unchecked")
	private void doInstall(ServiceContext serviceContext, String pkgKey, String nuTra) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		String codParc = "";
		String numTransacao = null;
		String meldariaId = null;
		Boolean isPacoteInternalizacaoGratis = null;
		// Stays null until the history VO has been built. A failure before that point reaches
		// deleteHistorico with null, and the outer catch prints that secondary error and ignores
		// it.
		DynamicVO pacoteHistoricoVO = null;

		// JSON requests supply the route flag and meldariaId. XML requests always use the plain
		// route.
		if (serviceContext.isJsonRequest()) {
			// Only Boolean.FALSE selects the v2 download route below; true or null both take the
			// plain route.
			isPacoteInternalizacaoGratis = JsonUtils.getBoolean(serviceContext.getJsonRequestBody(),
					"isPacoteInternalizacaoPago");
			meldariaId = JsonUtils.getString(serviceContext.getJsonRequestBody(), "meldariaId");
		} else {
			isPacoteInternalizacaoGratis = true;
			meldariaId = XMLUtils.getContentChildAsString(serviceContext.getBodyElement(), "meldariaId");
		}

		try {

			hnd = JapeSession.open();
			// Timeouts are disabled because installing every template of a package can run long.
			hnd.setCanTimeout(false);

			// The service context is made current so that code reached through this request sees
			// it as the current one during installation.
			setupContext(serviceContext);
			serviceContext.makeCurrent();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			
			AuthenticationInfo auth = (AuthenticationInfo) serviceContext.getAutentication();
			auth.makeCurrent();

			DynamicVO userVo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Usuario", auth.getUserID());
			
			// The user must have INSTALAPACOTESS = "S", except for user id 0, which bypasses the
			// check. This runs before any transaction or history row exists, so there is nothing
			// to undo when it fails.
			if (!"S".equals(userVo.asString("INSTALAPACOTESS")) && !auth.getUserID().equals(BigDecimalUtil.ZERO_VALUE)) {
				String mensagemErro = "Seu usuário não tem permissão para instalar pacotes. "
						+ "Solicite a liberação do acesso com o time responsável na sua empresa e tente novamente.";

				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E00831",
						new MGEModelException(mensagemErro));
			}
			
			// The partner code comes from the SASComm pattern client id. If that is null or empty,
			// the license client id from the server info is used instead. With neither available
			// it stays "", which the outer catch reports as a license-server connection problem.
			SASComm.PatternInfo patternInfo = SASComm.getPatternInfo();
			
			if(patternInfo != null) {
				codParc = patternInfo.getClientId();
			}
			
			if(StringUtils.getNullAsEmpty(codParc).isEmpty()) {
				ServerInfo serverInfo = SASComm.getServerInfo();
				if (serverInfo != null)
				{
					LicenseResumeInfo licenseResume = serverInfo.getLicenses();
					codParc = licenseResume.getClientID();
				}
			}

			String accountEmail = userVo.asString("ACCOUNTEMAIL");
			// A blank ACCOUNTEMAIL, meaning null or only spaces, falls back to the user's EMAIL
			// column.
			String email = StringUtils.getNullAsEmpty(accountEmail).trim().isEmpty() ? 
					userVo.asString("EMAIL") : userVo.asString("ACCOUNTEMAIL");
					
			String nomeUsuario =  userVo.asString("NOMEUSU");
			
			// The internalization transaction is requested only when the caller passed no nuTra.
			// It is sent with the e-mail as resolved so far, before the fallback below fills in a
			// blank e-mail.
			if (nuTra == null) {
				numTransacao = getNutraInternalizacao(pkgKey, meldariaId, nomeUsuario, email, codParc);
			}
							
			// Links the user to the partner code for every user except id 0.
			if(!auth.getUserID().equals(BigDecimalUtil.ZERO_VALUE)) {
				PersonalizationManagementHelper.insereAccountPartner(auth.getUserID(), codParc);
			}
			
			
			if (StringUtils.getNullAsEmpty(email).trim().isEmpty()) {
				email = StringUtils.getNullAsEmpty(nomeUsuario) + "@" + StringUtils.getNullAsEmpty(codParc) + ".com.br"; 
			}
			
			StringBuilder path = (Boolean.FALSE == isPacoteInternalizacaoGratis) ? 
					new StringBuilder("/rest/PkgDownload/v2/") : new StringBuilder("/rest/PkgDownload/");
			path.append(StringUtils.getNullAsEmpty(pkgKey).isEmpty() ? "pkgKey" : pkgKey).append("/");
			path.append(StringUtils.getNullAsEmpty(codParc).isEmpty() ? "codParc" : codParc).append("/");
			path.append(email).append("/");
			path.append(StringUtils.getNullAsEmpty(nomeUsuario).isEmpty() ? "nomeUsuario" : nomeUsuario);
			if (Boolean.FALSE == isPacoteInternalizacaoGratis) {
				path.append("/");
				// When the caller supplied nuTra, numTransacao is still null, so the v2 path
				// carries the literal "numTransacao" in that slot.
				path.append(StringUtils.getNullAsEmpty(numTransacao).isEmpty() ? "numTransacao" : numTransacao).append("/");
				path.append(StringUtils.getNullAsEmpty(meldariaId).isEmpty() ? "meldariaId" : meldariaId);
			}
			
			path.append("/").append(true);

			// All whitespace is stripped from the whole path, including the e-mail and user name,
			// before the request is sent with mode 1.
			SSConnectionStream conn = new SSConnectionStream(path.toString().replaceAll("\\s", ""), 1);

			conn.executeMethod();

			byte[] response = conn.getResponseBody();
			conn.throwErrosIfAny();
			conn.releaseConnection();

			// Reads the zip into memory. The metadata.xml entry is decoded as ISO-8859-1 text,
			// directory entries are skipped, and every other entry's bytes are stored under its
			// full entry name.
			ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(response));
			ZipEntry zipEntry;
			String metadata = null;
			HashMap<String, byte[]> zipContent = new HashMap<>();

			while ((zipEntry = zip.getNextEntry()) != null) {
				if (zipEntry.getName().equals("metadata.xml")) {
					long size = zipEntry.getSize();
					if (size > Integer.MAX_VALUE) {
						throw (IOException) 
							SKError.registry(TSLevel.ERROR, 
									"CORE_E00832", 
									new IOException(
											"File too large: " + zipEntry.getName()));
					}

					// ZipEntry.getSize() returns -1 when the size is unknown; in that case the
					// buffer starts at 8192 bytes and grows while copying.
					int reserved = size == -1 ? 8192 : (int) size;

					ByteArrayOutputStream baos = new ByteArrayOutputStream(reserved);
					IOUtils.copy(zip, baos);

					zip.closeEntry();

					metadata = new String(baos.toByteArray(), "ISO-8859-1");

					baos.close();
				} else if (zipEntry.isDirectory()) {
					zip.closeEntry();
					// The continue goes straight back to getNextEntry, skipping the closeEntry
					// call at the end of the loop.
					continue;
				} else {
					long size = zipEntry.getSize();
					if (size > Integer.MAX_VALUE) {
						throw (IOException) 
							SKError.registry(TSLevel.ERROR, 
									"CORE_E00832", 
									new IOException(
											"File too large: " + zipEntry.getName()));
					}

					int reserved = size == -1 ? 8192 : (int) size;

					ByteArrayOutputStream baos = new ByteArrayOutputStream(reserved);
					IOUtils.copy(zip, baos);

					zip.closeEntry();

					// Entries are keyed by their full zip name, and template bytes are later
					// looked up by the metadata element's name. An element <ITEM1> therefore finds
					// only an entry named exactly "ITEM1".
					zipContent.put(zipEntry.getName(), baos.toByteArray());
					baos.flush();
					baos.close();
				}
				zip.closeEntry();
			}

			zip.close();

			// When the zip has no metadata.xml entry, metadata is null and this parse throws,
			// which sends control to the outer catch.
			Document doc = (new SAXBuilder()).build(new StringReader(metadata));
			Element docRoot = doc.getRootElement();
			// pkginfo holds the package fields; every other child of the root describes one
			// template.
			Element pkgInfo = docRoot.getChild("pkginfo");

			JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();

			String tipoBD = XMLUtils.getRequiredChild(pkgInfo, "TIPOBD").getValue();
			String appKey = XMLUtils.getRequiredChild(pkgInfo, "APPKEY").getValue();
			
			// Rejects a package built for another database type before any row is written.
			if (!verificaTipoBanco(jdbc, tipoBD)) {
				throw (MGEModelException) 
					SKError.registry(TSLevel.ERROR, 
							"CORE_E00831", 
							new MGEModelException("Este pacote não é válido para seu tipo de banco "));
			}
			
			// Later steps read CODHIS back from this same VO after createEntity, so they rely on
			// the create to fill the key in.
			DynamicVO historicoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("HistoricoMeldariaStore");

			String chavePacoteSS = XMLUtils.getRequiredChild(pkgInfo, "CHAVE").getValue();
			historicoVO.setProperty("CHAVESS", chavePacoteSS);
			historicoVO.setProperty("NOMEPAC", XMLUtils.getRequiredChild(pkgInfo, "NOMEPAC").getValue());
			historicoVO.setProperty("APPKEY", appKey);

			// Final copies let the anonymous TXBlock classes below capture these values.
			final DynamicVO finalHistoricoVO = historicoVO;
			final EntityFacade finalDwfFacade = dwfFacade;
			
			pacoteHistoricoVO = historicoVO;

			JapeSession.SessionHandle hnd2 = null;

			// The history row is committed before any template installs, so it exists even when an
			// installer fails. The catch blocks delete it for that reason.
			try {
				hnd2 = JapeSession.open();
				hnd2.execWithTX(new JapeSession.TXBlock() {

					@Override
					public void doWithTx() throws Exception {
						finalDwfFacade.createEntity("HistoricoMeldariaStore", (EntityVO) finalHistoricoVO);

					}
				});
			} finally {
				JapeSession.close(hnd2);
				// Closes the facade's JDBC session along with the JAPE session.
				JdbcWrapper.closeSession(jdbc);
			}

			// After pkginfo is removed, getChildren() returns only template elements. pkgInfo
			// stays readable after removal, which the reads below rely on.
			docRoot.removeChild("pkginfo");
			final List<Element> templatesMetadata = docRoot.getChildren();
			
			final String tipoPAC = XMLUtils.getRequiredChild(pkgInfo, "TIPOPAC").getValue();
			final String nuPac = XMLUtils.getRequiredChild(pkgInfo, "NUPACSS").getValue();
			
			try {
				// First pass, used for non-app packages: only types T, A, S and C are installed
				// here, each one without an enclosing transaction.
				if (!"APLICATIVO".equals(tipoPAC)) {
					for (Element template : templatesMetadata) {
						String templateType = template.getChildText("TIPO");
						
						if ("T".equals(templateType) || "A".equals(templateType) 
								|| "S".equals(templateType) || "C".equals(templateType)) {
							// These session properties are overwritten for each template, so code
							// running inside an installer sees the values of the template being
							// installed.
							JapeSession.putProperty("eh.instalacao.ss", true );
							JapeSession.putProperty("chave.pacote.ss", chavePacoteSS );
							JapeSession.putProperty("sequencia.ss", template.getChildText("SEQUENCIA"));
							JapeSession.putProperty("nomeitem.ss", template.getChildText("NOMEITEM"));
							JapeSession.putProperty("codhis.ss", historicoVO.getProperty("CODHIS").toString());

							// INSTALLERS maps a type code to an installer class, and the
							// six-argument constructor is found reflectively. A type code with no
							// map entry throws here, which the catch below handles by deleting the
							// history row.
							Constructor<SSTemplateInstaller> cons = (Constructor<SSTemplateInstaller>) SSTemplateInstaller.INSTALLERS
									.get(templateType).getConstructor(EntityFacade.class, BigDecimal.class, String.class,
											String.class, String.class, String.class);

							SSTemplateInstaller installer = (SSTemplateInstaller) cons.newInstance(dwfFacade,
									auth.getUserID(), 
									chavePacoteSS, 
									template.getChildText("SEQUENCIA"),
									template.getChildText("NOMEITEM"), 
									historicoVO.getProperty("CODHIS").toString());

							
							if ("S".equals(template.getChildText("CRIPTOGRAFADO"))) {
								installer.setIsCript(true);
								// Once any encrypted template has been seen, eh.protegido.ss stays
								// true for the rest of the loop.
								JapeSession.putProperty( "eh.protegido.ss", true );
							}

							// Holds null when the zip has no entry named after this element.
							byte[] templateContent = zipContent.get(template.getName());

							// Script templates also need the target database type and the
							// stop-on-error flag before install runs.
							if ("S".equals(templateType)) {
								((SSScriptBDInstaller) installer).setTipoBD(template.getChildText("TIPO_BD"));
								((SSScriptBDInstaller) installer).setStopOnError(template.getChildText("STOPONERROR"));
							}
							
							installer.install(templateContent);	
						}
					}
				}
			} catch (Exception e) {
				// Deletes the history row and rethrows. The outer catch then tries the same delete
				// again and only prints the failure of that second attempt.
				deleteHistorico(historicoVO);
				throw e;
			}

			try {
				hnd2 = JapeSession.open();
				hnd2.setCanTimeout(false);
				final ServiceContext finalServiceContext = serviceContext;
				// Second pass, run in one transaction: an app package installs the single AP
				// payload, and other packages install every template whose type is not T, A, S or
				// C.
				hnd2.execWithTX(new JapeSession.TXBlock() {

					@Override
					public void doWithTx() throws Exception {
						
						if ("APLICATIVO".equals(tipoPAC)) {
							byte[] templateContent = zipContent.get(PACOTE_APLICATIVO);
							
							// The app installer always gets sequence "1", and the package number
							// comes from NUPACSS, so a non-numeric value throws
							// NumberFormatException.
							SSAplicativoInstaller installer = 
									new SSAplicativoInstaller(
											finalDwfFacade,
											((AuthenticationInfo) finalServiceContext.getAutentication()).getUserID(), 
											chavePacoteSS, 
											"1",
											finalHistoricoVO.getProperty("NOMEPAC").toString(), 
											finalHistoricoVO.getProperty("CODHIS").toString(), 
											new BigDecimal(nuPac));
							
							installer.install(templateContent);
						} else {
							for (Element template : templatesMetadata) {
								XMLUtils.elementToString(template, "UTF-8");

								String templateType = template.getChildText("TIPO");
								
								// The substring test excludes the four types already installed by
								// the first pass.
								if ("T-A-S-C".indexOf(templateType) == -1) {
									Constructor<SSTemplateInstaller> cons = (Constructor<SSTemplateInstaller>) SSTemplateInstaller.INSTALLERS
											.get(templateType).getConstructor(EntityFacade.class, BigDecimal.class, String.class,
													String.class, String.class, String.class);

									SSTemplateInstaller installer = (SSTemplateInstaller) cons.newInstance(finalDwfFacade,
											((AuthenticationInfo) finalServiceContext.getAutentication()).getUserID(), 
											chavePacoteSS, 
											template.getChildText("SEQUENCIA"),
											template.getChildText("NOMEITEM"), 
											finalHistoricoVO.getProperty("CODHIS").toString());

									byte[] templateContent = zipContent.get(template.getName());
									
									// Unlike the first pass, this pass sets no session properties
									// before installing.
									if ("S".equals(template.getChildText("CRIPTOGRAFADO"))) {
										installer.setIsCript(true);
									}

									installer.install(templateContent);
								}
							}	
						}
					}
				});
				
			} finally {
				JapeSession.close(hnd2);
			}
			
			// Reports success against nuTra when it is present, otherwise against numTransacao.
			alteraStatusTransacao(nuTra, numTransacao, null);
			// The metadata is parsed again so that its root, pkginfo excluded, can be detached and
			// appended to the response body for the caller.
			Document requestMetadata = XMLUtils.buildDocumentFromString(metadata);
			serviceContext.getBodyElement().addContent(requestMetadata.getRootElement().detach());
		} catch (Exception e) {
			// A permission failure is recognized by its exact message and rethrown as is. It
			// happens before the history row and transaction id exist, so no cleanup runs.
			if ("Seu usuário não tem permissão para instalar pacotes. Solicite a liberação do acesso com o time responsável na sua empresa e tente novamente."
					.equals(e.getMessage())) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E00831",
						new MGEModelException("Seu usuário não tem permissão para instalar pacotes. "
								+ "Solicite a liberação do acesso com o time responsável na sua empresa e tente novamente."));
			} else {
				// Deletar registro de histórico caso o erro seja outro				
				try {		
					// Guarded so that a failed delete cannot hide the original error.
					deleteHistorico(pacoteHistoricoVO);										
				} catch (Exception historicoException) {
					historicoException.printStackTrace();
				}	
				
				// Reports the failure message. An exception thrown by alteraStatusTransacao
				// propagates from here and replaces e.
				alteraStatusTransacao(nuTra, numTransacao, e.getMessage());
				
				// With no partner code resolved, the caller gets a license-server connection error
				// instead of the original exception.
				if (codParc.isEmpty()) {
					MGEModelException
							.throwMe((Exception) 
									SKError.registry(TSLevel.ERROR, 
											"CORE_E06603",
									new Exception("Servidor de licença com problemas de conexão.")));
					 return;
				}
				MGEModelException.throwMe(e);
				return;
			}
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Deletes the history row by its CODHIS primary key in a separate transaction. A null VO
	 * throws before the delete runs.
	 */
	private void deleteHistorico(final DynamicVO historicoVO) throws Exception {
		JapeSession.SessionHandle sessionHandle = null; 
		
		try {
			sessionHandle = JapeSession.open();
			sessionHandle.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					JapeWrapper empresaDAO = JapeFactory.dao("HistoricoMeldariaStore"); 
					empresaDAO.delete(new Object[] { historicoVO.asBigDecimal("CODHIS") });
				}
			});
		} finally {
			JapeSession.close(sessionHandle);
		}
	}
	
	/**
	 * Accepts the package when its TIPOBD equals the local database type or is "A". An exception
	 * while reading the local type is printed and the package is accepted.
	 */
	private boolean verificaTipoBanco(JdbcWrapper jdbc, String tipoBD) {
		try {
			String thisDatabaseType = SSUninstallerHelper.retornaTipoBanco();
			if (thisDatabaseType.equals(tipoBD) || "A".equals(tipoBD)) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Posts one XML element to LogDownloadService. For example, nuTra "12" with error "a<b" sends
	 * <transacao nuTra='12' errorMsg =" a&lt;b"  />. When both ids are given, nuTra wins because
	 * its buffer replaces the other one. Any failure is printed and rethrown through throwMe.
	 */
	private void alteraStatusTransacao(String nuTra, String numTransacaoInternalizacao, String errorMsg)
			throws MGEModelException {
		StringBuffer infosTransacaoAsXml = null;
		try {
			SSConnectionStream conn = new SSConnectionStream("/restxml/services/LogDownloadService", 3);

			if (numTransacaoInternalizacao != null) {
				infosTransacaoAsXml = new StringBuffer("<transacao numTransacao='").append(numTransacaoInternalizacao)
						.append("' ");
			}

			if (nuTra != null) {
				infosTransacaoAsXml = new StringBuffer("<transacao nuTra='").append(nuTra).append("' ");
			}

			if (errorMsg != null) {
				// & is escaped first so that the entities added by the later replacements are not
				// escaped again. Double quotes become single quotes because the attribute is
				// delimited by double quotes.
				errorMsg = errorMsg.replaceAll("&", "&amp;");
				errorMsg = errorMsg.replaceAll("\"", "'");
				errorMsg = errorMsg.replaceAll(">", "&gt;");
				errorMsg = errorMsg.replaceAll("<", "&lt;");
				infosTransacaoAsXml.append("errorMsg =\" ");
				infosTransacaoAsXml.append(errorMsg);
				infosTransacaoAsXml.append("\" ");
			}

			infosTransacaoAsXml.append(" />");

			conn.setRequestEntity(new StringRequestEntity(infosTransacaoAsXml.toString(), "application/xml", "UTF-8"));

			conn.executeMethod();
			conn.throwErrosIfAny();
			conn.releaseConnection();

		} catch (Exception e) {
			e.printStackTrace();
			MGEModelException.throwMe(e);
		}
	}
	
	/**
	 * Loads the logged user's row with the query file plus a CODUSU filter, and fills the
	 * request's usuario element and the response body. Developer users only resolve a photo. Other
	 * users get the profile fields, client data, an encrypted CHAVESKW and tokens added. The
	 * result set, query, session and JDBC session are all released in finally.
	 */
	public void verificaCriaUsuarioMeldariaStore( ServiceContext ctx ) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		ResultSet rset = null;
		NativeSql queUsuInfos = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			BigDecimal codUsu = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			
			queUsuInfos = new NativeSql(jdbc, getClass(), "MeldariaStoreSPBean_queUsuInfos.sql");
			queUsuInfos.appendSql(" WHERE USU.CODUSU = ");
			// The user id is a BigDecimal from the session and is appended directly after
			// "USU.CODUSU = ".
			queUsuInfos.appendSql(codUsu.toString());
			
			byte[] fotoUsu = null;
			
			rset = queUsuInfos.executeQuery();
			Element usuarioElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "usuario");
			boolean isUsuDesenv = USU_TIPO_DESEN.equals(usuarioElem
					.getAttributeValue("TIPOUSUARIO"));
			
			if( rset.next() ) {	
				if( isUsuDesenv ) {
					// An uploaded photo is used when the session holds a FileItem; otherwise the
					// stored FOTO column is used.
					Object file = ctx.getRequestSessionAttribute("ssCadastroUsuario_ssFotoUsuario");
					
					if( file instanceof FileItem ) {
						fotoUsu = ((FileItem) file).get();
					}
					
					// The attribute is removed whatever its type, so a later call cannot reuse the
					// same upload.
					ctx.removeRequestSessionAttribute("ssCadastroUsuario_ssFotoUsuario");
					
					if( fotoUsu == null ) {
						fotoUsu = rset.getBytes("FOTO");
					}
				} else {
					fotoUsu = rset.getBytes("FOTO");
					
					Element usuarioInfo = new Element("CODUSUSKW" );
					usuarioInfo.setText(rset.getString("CODUSU"));
					usuarioElem.addContent(usuarioInfo);
					ctx.getBodyElement().setAttribute("CODUSU", rset.getString("CODUSU"));
					
					usuarioInfo = new Element("NOME" );
					usuarioInfo.setText(rset.getString("NOME"));
					usuarioElem.addContent(usuarioInfo);
					
					usuarioInfo = new Element("EMAIL" );
					usuarioInfo.setText(rset.getString("EMAIL"));
					usuarioElem.addContent(usuarioInfo);
					
					usuarioInfo = new Element("INSTALAPACOTESS" );
					// User id 0 is always reported as allowed, matching the bypass in doInstall.
					if (BigDecimalUtil.ZERO_VALUE.equals(codUsu)) {
						usuarioInfo.setText("S");
						ctx.getBodyElement().setAttribute("INSTALAPACOTESS", "S");
					} else {
						usuarioInfo.setText(rset.getString("INSTALAPACOTESS"));
						ctx.getBodyElement().setAttribute("INSTALAPACOTESS", rset.getString("INSTALAPACOTESS"));
					}
					usuarioElem.addContent(usuarioInfo);

					usuarioInfo = new Element("DHALTER" );
					// The element is named DHALTER while the column read is DTALTER.
					usuarioInfo.setText(rset.getString("DTALTER"));
					usuarioElem.addContent(usuarioInfo);
					
					usuarioInfo = new Element("SETOR" );
					usuarioInfo.setText(rset.getString("SETOR"));
					usuarioElem.addContent(usuarioInfo);
					
					usuarioInfo = new Element("CARGO" );
					usuarioInfo.setText(rset.getString("CARGO"));
					usuarioElem.addContent(usuarioInfo);
					
					String cnpj = rset.getString("CNPJ");
					usuarioInfo = new Element("CHAVESKW");
					usuarioInfo.setText(cnpj);
					usuarioElem.addContent(usuarioInfo);
					
					usuarioInfo = new Element("NOMEEMPRESA");
					usuarioInfo.setText(rset.getString("NOMEEMPRESA"));
					usuarioElem.addContent(usuarioInfo);
					
					SASComm.PatternInfo patternInfo = SASComm.getPatternInfo();
					
					usuarioInfo = new Element("CLIENTID");
					String clientId = patternInfo == null ? null : patternInfo.getClientId();
					clientId = clientId != null ? clientId : DEFAULT_CLIENTID;
					usuarioInfo.setText(clientId);
					usuarioElem.addContent(usuarioInfo);
					
					usuarioInfo = new Element("CLIENTNAME");
					String clientName = patternInfo == null ? null : patternInfo.getClientName();
					clientName = clientName != null ? clientName : DEFAULT_CLIENTID;
					usuarioInfo.setText(clientName);
					usuarioElem.addContent(usuarioInfo);
					
					
					String versionId = MeldariaStoreHelper.getVersionID();
					usuarioInfo = new Element("ULTIMAVERSAOSKW");
					usuarioInfo.setText(versionId);
					usuarioElem.addContent(usuarioInfo);
					
					// The key has the form "<cnpj>_<clientId>_<versionId>", and a null CNPJ
					// appears as "null". It is DES-encrypted, Base64-encoded and prefixed with "_"
					// before being set as a body attribute.
					String chaveSkw = new StringBuffer().
							append(cnpj).append("_")
							.append(clientId).append("_")
							.append(versionId).toString();
					
					ctx.getBodyElement().setAttribute("CHAVESKW", "_"+toBase64(chaveSkw));
					
					// Uses the thread's current authentication rather than the one on ctx; without
					// it no package list or token attributes are added.
					AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();
					if (authInfo != null) {
						String token = authInfo.getLoginUnicoToken();
						String pacotesInstalados = retornaPacotesInstalados();
						ctx.getBodyElement().setAttribute("PACOTESINSTALADOS", pacotesInstalados);
						if (token != null) {
							ctx.getBodyElement().setAttribute("TOKENLOGINUNICO", token);
						}
						AccountInfo accountInfo = authInfo.getAccountInfo();
						// TOKENACCOUNT is set only when the account info has a token.
						if (accountInfo != null && accountInfo.getAccountToken() != null) {
							String accountToken = accountInfo.getAccountTokenAsString();
							ctx.getBodyElement().setAttribute("TOKENACCOUNT", accountToken);
						}
					}	
				}
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(queUsuInfos);
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Imports the store catalogue only when TSSPCT has no rows, so repeated calls do nothing once
	 * it is populated. Errors are printed and not rethrown.
	 */
	public void popularPacoteStore(ServiceContext ctx) throws MGEModelException {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
		ResultSet rs = null;
		NativeSql nSql = new NativeSql(jdbc);
		
		try {			
			nSql.appendSql("SELECT COUNT(*) AS QUANTIDADE FROM TSSPCT");
			rs = nSql.executeQuery();
			if (rs.next()){
				Integer quantidade = rs.getInt("QUANTIDADE");
				if (quantidade == 0) {
					importaPacotesDaStore(ctx);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(nSql);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Uninstalls by the CHAVESS key in the JSON body and returns the helper's boolean result as
	 * "deletado".
	 */
	public void desinstalarPacote(ServiceContext ctx) throws MGEModelException {
		JsonObject body = ctx.getJsonRequestBody();	
		String chavesObjeto = body.get("CHAVESS").getAsString();
		SSUninstallerHelper helperStore = new SSUninstallerHelper();
		Boolean deletado = helperStore.deletarPacote(chavesObjeto);
		JsonObject resp = new JsonObject();
		resp.addProperty("deletado", deletado);
		ctx.setJsonResponse(resp);
	}	
	
	/**
	 * Fetches the store's package list and inserts it under the controller number from
	 * getNuControllerLaucher, which is 0 when that lookup finds nothing. Failures are printed
	 * only.
	 */
	public void importaPacotesDaStore(ServiceContext ctx) {
		try {
			SSConnectionStream connectionSS = new SSConnectionStream();
			List<PacoteDTO> pacotesDTO = connectionSS.importarPacotesStore();
			SSImportHelper importHelper = new SSImportHelper();
			
			BigDecimal nuControle = getNuControllerLaucher();
			
			importHelper.inserirPacotes(pacotesDTO, nuControle.intValue());	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Fetches a package's details as JSON text and returns it parsed under "result". On failure no
	 * response is set.
	 */
	public void detalhesPacote(ServiceContext ctx) {
		try {
			SSConnectionStream connectionSS = new SSConnectionStream();
			String id = ctx.getJsonRequestBody().get("id").getAsString();
			JsonParser jp = new JsonParser();
			JsonElement jsonDetalhes = jp.parse(connectionSS.getDetalhesPacote(id));	
			JsonObject result = new JsonObject();
			result.add("result", jsonDetalhes);
			ctx.setJsonResponse(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Serializes the helper's packages as a Set<PacoteDTO> under "pacotes". The installed keys go
	 * in "pacotesJaInstalados" as the bracketed string from retornaPacotesInstalados.
	 */
	public void listarSolucoes(ServiceContext ctx) throws MGEModelException {
		String tipo = ctx.getJsonRequestBody().get("tipo").getAsString();
		SSSearchHelper searchHelper = new SSSearchHelper();
		Gson gson = new Gson();
		Type type = new TypeToken<Set<PacoteDTO>>(){}.getType();
		String pacoteInstalados = retornaPacotesInstalados();		
		JsonObject result = new JsonObject();		
		JsonElement pacotesJson = gson.toJsonTree(searchHelper.buscarPacotes(tipo), type);		
		result.add("pacotes", pacotesJson);
		result.addProperty("pacotesJaInstalados" ,pacoteInstalados);		
		ctx.setJsonResponse(result);		
	}
	
	/**
	 * Copies seven columns of the user's row into a usuinfo element, turning nulls into empty
	 * strings. With no matching row the element stays empty. The session e-mail is added
	 * separately as an "email" child.
	 */
	public void getInfosUsuario( ServiceContext ctx ) throws MGEModelException
	{
		ResultSet rset = null;
		JdbcWrapper jdbc = null;
		
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			String emailUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getEmail();
			String codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID().toString();
			
			NativeSql queSSUsuInfo = new NativeSql(jdbc, getClass(), "MeldariaStoreSPBean_queUsuInfos.sql");
			
			queSSUsuInfo.appendSql(" WHERE ");
			queSSUsuInfo.appendSql(" USU.CODUSU =  ");
			queSSUsuInfo.appendSql(codUsuLogado);
			
			rset = queSSUsuInfo.executeQuery();

			Element usuInfoElem = new Element("usuinfo");
			
			if (rset.next()) {
				String[] columns = { "CODUSU", "NOME", "EMAIL", "SETOR", "CARGO", "CNPJ", "NOMEEMPRESA" };

				for (int i = 0; i < columns.length; i++) {
					String columnValue = StringUtils.getNullAsEmpty(rset.getString(columns[i]));
					Element usuElem = new Element(columns[i]);
					usuElem.setText(columnValue);
					usuInfoElem.addContent(usuElem);
				}
			}
			
			XMLUtils.addContentElement(ctx.getBodyElement(), "email", emailUsuLogado);
			ctx.getBodyElement().addContent(usuInfoElem);
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Posts an empty body to ListaInstanciasService and copies the text of the reply's instancias
	 * child into the response body text. A reply without that child throws, and throwMe converts
	 * the error.
	 */
	public void getInstancias(ServiceContext ctx) throws MGEModelException {
		SSConnectionStream conn = null;
		
		try {
			conn = new SSConnectionStream("/restxml/services/ListaInstanciasService", 3);
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			OutputStreamWriter wout = new OutputStreamWriter(out, "ISO-8859-1");
			
			wout.write(StringUtils.getNullAsEmpty(null));
			wout.flush();
			conn.setRequestEntity(new ByteArrayRequestEntity(out.toByteArray()));
			
			conn.executeMethod();
			
			byte[] response = conn.getResponseBody();
			conn.throwErrosIfAny();
			conn.releaseConnection();
			
			Document doc = XMLUtils.buildDocumentFromStream(new ByteArrayInputStream(response));
			
			Element rootElement = doc.detachRootElement();
			
			ctx.getBodyElement().setText(rootElement.getChild("instancias").getText());
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}
	
	/**
	 * Forwards the first child of pipeRequest, as ISO-8859-1 XML, to the store service named by
	 * serviceName. A reply with success="false" becomes an error carrying its mensagem attribute.
	 * Otherwise the reply root's first child is detached and appended to the response body. A
	 * pipeRequest with no children throws IndexOutOfBoundsException.
	 */
	public void pipeSS(ServiceContext ctx) throws MGEModelException {
		SSConnectionStream conn = null;
		
		try {
			Element pipeRequest = XMLUtils.getRequiredChild(ctx.getRequestBody(), "pipeRequest");
			String serviceName = pipeRequest.getAttributeValue("serviceName");
			conn = new SSConnectionStream("/restxml/services/" + serviceName, 3);
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			OutputStreamWriter wout = new OutputStreamWriter(out, "ISO-8859-1");
			
			wout.write(StringUtils.getNullAsEmpty(XMLUtils.getXMLString((Element)pipeRequest.getChildren().get(0), "ISO-8859-1")));
			wout.flush();
			conn.setRequestEntity(new ByteArrayRequestEntity(out.toByteArray()));
			
			conn.executeMethod();
			
			byte[] response = conn.getResponseBody();
			conn.throwErrosIfAny();
			conn.releaseConnection();
			
			Document doc = XMLUtils.buildDocumentFromStream(new ByteArrayInputStream(response));
			
			if ("false".equals(doc.getRootElement().getAttributeValue("success"))) {
				throw (MGEModelException) 
					SKError.registry(TSLevel.ERROR, 
							"CORE_E00833", 
							new MGEModelException(doc.getRootElement().getAttributeValue("mensagem")));
			} else {
				if (doc.getRootElement().getChildren().size() > 0) {
					Element reponseElement = (Element)((Element) doc.getRootElement().getChildren().get(0)).detach();
			
					ctx.getBodyElement().addContent(reponseElement);	
				}
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
		
	}
	
	/**
	 * Returns the data-dictionary options of a table column as child elements named by each option
	 * value, with the description as text, for example <A>desc</A>. JDOM rejects values that are
	 * not valid XML names, and throwMe converts that error.
	 */
	public void getOpcoesCampo( ServiceContext ctx ) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			
			String nomeTab = params.getAttributeValue("nomeTab");
			String nomeCampo = params.getAttributeValue("nomeCampo");
			
			Collection<FieldOption> options = DataDictionaryUtils.getFieldOptions(nomeTab, nomeCampo);
			
			Element opcoesItensPacote = new Element("opcoesItensPacote");
			
			
			for ( FieldOption opcao : options ) {
				Element opcaoElem = new Element(opcao.getValue());
				opcaoElem.setText(opcao.getDescription());
				opcoesItensPacote.addContent(opcaoElem);
			}
			
			ctx.getBodyElement().addContent(opcoesItensPacote);
			
		} catch (Exception e ) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Encrypts the UTF-8 bytes with the provider's default "DES" transformation using the
	 * BASE64PWTOKEN key, then Base64-encodes the ciphertext and trims the result.
	 */
	private static String toBase64(String str) throws Exception {
        
        Cipher cip = Cipher.getInstance("DES");
        SecretKeyFactory fac = SecretKeyFactory.getInstance("DES");
        DESKeySpec des = new DESKeySpec(BASE64PWTOKEN.getBytes());
        cip.init(Cipher.ENCRYPT_MODE, fac.generateSecret(des));
        byte[] bytesBase64 = str.getBytes("UTF8");
        byte[] bytesBase64Enc = cip.doFinal(bytesBase64);
        String finalStr = Base64Impl.encode(bytesBase64Enc);
        return finalStr.trim();
	}
	
	/**
	 * Returns the NUCONTROLE of the first TRDCON row matching the fixed NOME filter. It returns 0
	 * when there is no row or when any exception occurs, since the catch is empty.
	 */
	public static BigDecimal getNuControllerLaucher() {
		JapeSession.SessionHandle hnd = null;
		EntityFacade dwfEntityFacade;
		JdbcWrapper jdbcWrapper = null;
		BigDecimal codNuControle = BigDecimal.valueOf(0);
		
		try {		
			hnd = JapeSession.open();
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			
			jdbcWrapper.openSession();
			
			NativeSql sqlExecutante = new NativeSql(jdbcWrapper);
			sqlExecutante.appendSql("SELECT NUCONTROLE FROM TRDCON WHERE NOME = '----'");								
			ResultSet rsExecutante = sqlExecutante.executeQuery();
			
			if (rsExecutante.next()) {
				codNuControle = rsExecutante.getBigDecimal(1);
			}
			
			rsExecutante.close();
			return codNuControle;
		} catch(Exception ex) {
			
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}
		return codNuControle;
	}
	
	/**
	 * Reports "chechekd" true when a ConfiguracaoUsuario row exists with FORM 'PLACELOG' for the
	 * given codusu. This is the same row inserirHistoricoStatus creates. Errors are printed and
	 * leave no response.
	 */
	public void buscarUsuario(ServiceContext ctx) throws MGEModelException {
			
		JsonObject requestBody = ctx.getJsonRequestBody();
		
		BigDecimal codusu = JsonUtils.getBigDecimal(requestBody, "codusu");
		
		JapeSession.SessionHandle hnd = null;
		
		DynamicVO usuario = null;
		
		try {
			
			boolean chechekd = true;
			
			hnd = JapeSession.open();
			
			hnd = JapeSession.open();
			JapeWrapper dao = JapeFactory.dao("ConfiguracaoUsuario");
			usuario = dao.findOne(" FORM = 'PLACELOG' AND CODUSU = " + codusu);
			
			if (usuario == null) {
				chechekd = false;
			}
			
			JsonObject jsonResponse = new JsonObject();
			
			jsonResponse.addProperty("chechekd", chechekd);
			
			ctx.setJsonResponse(jsonResponse);


		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
		}		
	}
	
	/**
	 * Creates the ConfiguracaoUsuario row (FORM 'PLACELOG', the given CODUSU, CONF null) that
	 * buscarUsuario looks for. Exceptions do not reach the caller.
	 */
	public void inserirHistoricoStatus(ServiceContext ctx) throws MGEModelException {
		JsonObject requestBody = ctx.getJsonRequestBody();
		
		BigDecimal codusu = JsonUtils.getBigDecimal(requestBody, "codusu");
		
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			hnd.setCanTimeout(false);
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					final JapeWrapper dao = JapeFactory.dao("ConfiguracaoUsuario");
					((FluidCreateVO) ((FluidCreateVO) ((FluidCreateVO) dao.create()
					.set("FORM", "PLACELOG"))
					.set("CODUSU", codusu))
					.set("CONF", null))
					.save();
				}
			});
		} catch (Exception e) {
			e.getStackTrace();
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Finds the DESCRCONTROLE of the highest NUCONTROLE whose TRDPCO parameter resourceID equals
	 * the request's destination. The result goes back under the same "destination" key, or as ""
	 * when no row matches.
	 */
	public void getScreenName(ServiceContext ctx) throws MGEModelException {
		
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		
		String screenName = "";
		
		ResultSet result = null;
		
		JsonObject requestBody = ctx.getJsonRequestBody();
		
		String resourceID = JsonUtils.getString(requestBody, "destination");
		
		try {
			hnd = JapeSession.open();
			
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			
			NativeSql sql = new NativeSql(jdbc);
			
			sql.appendSql(												
	                "SELECT DESCRCONTROLE FROM TRDCON WHERE NUCONTROLE = (\r\n" + 
					"SELECT MAX(NUCONTROLE)\r\n" + 
					"FROM TRDPCO\r\n" + 
					"WHERE NOME = 'resourceID' AND VALOR = :RESOURCEID" 
	                + 
					")"
	                );
			sql.setNamedParameter("RESOURCEID", resourceID);
			
			result = sql.executeQuery();
			
			// The subquery yields at most one control number, so the loop keeps the last matching
			// description.
			while (result.next()) {
				screenName = result.getString("DESCRCONTROLE");
			}
			
			JsonObject responseBody = new JsonObject();
			
			responseBody.addProperty("destination", screenName);
			
			ctx.setJsonResponse(responseBody);
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JdbcUtils.closeResultSet(result);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
		
	}
	
	/**
	 * Builds order data (a new order number, the partner for the account token, the account e-mail
	 * and id) only when the session has account info. Otherwise no response is set.
	 */
	public void getPaymentOrderInformation(ServiceContext ctx) throws MGEModelException {
		try {
			AuthenticationInfo auth = (AuthenticationInfo) ctx.getAutentication();
			AccountInfo accountInfo = auth.getAccountInfo();
			
			if (accountInfo != null) {
				JsonObject order = new JsonObject();
		
				order.addProperty("nrPedido", MeldariaStoreHelper.generateOrderNumber());
				order.addProperty("empresa", AccountHelper.getPartnerByAccountToken(accountInfo.getAccountTokenAsString()));
				order.addProperty("accountEmail", accountInfo.getAccountEmail());
				order.addProperty("accountId", accountInfo.getAccountId());		
		
				ctx.setJsonResponse(order);
			}
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}
	
	/**
	 * Loads the item types of package nuPac and checks them against its package type. The first
	 * offending item sets the alert and stops the loop. An AP package holding, say, a type "P"
	 * item raises msgAlertValidationApp. A non-AP package holding a "P" item raises
	 * msgAlertValidationNotApp. A package with no items gives hasAlert false and an empty message.
	 */
	public void validatePackage(ServiceContext ctx) throws Exception {
		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
	
		BigDecimal nuPac = new BigDecimal(params.getAttributeValue("nuPac"));
		
		boolean hasAlert = false;
		String msgAlert = new String();
		
		try {
	
			hnd = JapeSession.open();
	
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT T.TIPOPAC, T.NOMEPAC, T2.TIPO, T2.NOMEITEM ");
			sql.appendSql(" FROM TSSPAC T, TSSITP T2 ");
			sql.appendSql(" WHERE T.NUPAC = T2.NUPAC AND T.NUPAC = :NUPAC ");
			sql.setNamedParameter("NUPAC", nuPac);
			
			ResultSet result = sql.executeQuery();
			
			List<ItemPacoteDTO> itens = new ArrayList<>();
			
			while (result.next()) {
				ItemPacoteDTO item = new ItemPacoteDTO();
				
				item.setTipoPacote(result.getString("TIPOPAC"));
				item.setNomePacote(result.getString("NOMEPAC"));
				item.setTipoItemAssociado(result.getString("TIPO"));
				item.setNomeItem(result.getString("NOMEITEM"));
				
				itens.add(item);
			}
			
			// The query resources are released before the checks run, since the items are already
			// copied into DTOs.
			NativeSql.releaseResources(sql);
			
			
			for (ItemPacoteDTO itemPacote : itens) {
				
				if (PACOTE_APLICATIVO.equals(itemPacote.getTipoPacote())
						&& !IREPORT.equals(itemPacote.getTipoItemAssociado())
						&& !DASHBOARD.equals(itemPacote.getTipoItemAssociado())
						&& !TELA_ADICIONAL.equals(itemPacote.getTipoItemAssociado())
						&& !EDI_REMESSA.equals(itemPacote.getTipoItemAssociado())
						&& !EDI_RETORNO.equals(itemPacote.getTipoItemAssociado())) {
					hasAlert = true;
					msgAlert = I18nServerSideBundle.getString("msgAlertValidationApp", MeldariaStoreSPBean.class);
					break;
				} else if (!PACOTE_APLICATIVO.equals(itemPacote.getTipoPacote()) 
						&& ITEM_APLICATIVO.equals(itemPacote.getTipoItemAssociado())) {
					hasAlert = true;
					msgAlert = I18nServerSideBundle.getString("msgAlertValidationNotApp", MeldariaStoreSPBean.class);
					break;
				}
			}
			
			Element element = new Element("hasAlertValidation");
			XMLUtils.addAttributeElement(element, "hasAlert", hasAlert);
			XMLUtils.addAttributeElement(element, "msgAlert", msgAlert);
			
			ctx.getBodyElement().addContent(element);	
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Returns the partner code from MeldariaStoreHelper.getCodParcFromSas as "codparc_sas". Any
	 * failure becomes CORE_E01832.
	 */
	public void getCodparcSAS(ServiceContext ctx) throws MGEModelException 
	{		
		try {
			JsonObject res = new JsonObject();
			res.addProperty("codparc_sas", MeldariaStoreHelper.getCodParcFromSas());
			ctx.setJsonResponse(res);
		} catch (Exception e) {
			throw (MGEModelException)
			SKError.registry(TSLevel.ERROR, 
					"CORE_E01832", 
					new MGEModelException("Ocorreu um erro ao recuperar o codparc do SAS"));	
		}
	}

	/**
	 * Validates the download request against the session user's account e-mail and account name,
	 * then fetches the unprotected extension. The bytes are returned as a JSON string decoded with
	 * the platform default charset. On failure the status is set to 500, the JSON response is
	 * cleared, and the error is rethrown.
	 */
	public void donwloadExtUnprotected(ServiceContext serviceContext) 
			throws MGEModelException {
		
		try {
			JsonObject request = serviceContext.getJsonRequestBody().get("dadosDownload").getAsJsonObject();

			// The logged user's id comes from the session property "usuario_logado", not from the
			// service context's authentication.
			DynamicVO userVO = MeldariaStoreHelper.getLoggedUser((BigDecimal)JapeSessionContext.getProperty("usuario_logado"));

			MeldariaStoreHelper.validateRequestDownloadExt(
					request.get("nomeArquivo").getAsString(),
					request.get("pacoteId").getAsString(), 
					request.get("chave").getAsString(),
					userVO.asString("ACCOUNTEMAIL"),
					AccountHelper.getNameByAccountToken(userVO.asString("ACCOUNTTOKEN")),
					request.get("tipoExtensao").getAsString());
			
			JsonObject requestBody = new JsonObject();
			requestBody.addProperty("nomeArquivo", request.get("nomeArquivo").getAsString());
			requestBody.addProperty("pacoteId", request.get("pacoteId").getAsString());
			requestBody.addProperty("chave", request.get("chave").getAsString());
			requestBody.addProperty("emailUser", userVO.asString("ACCOUNTEMAIL"));
			requestBody.addProperty("nomeUser", AccountHelper.getNameByAccountToken(userVO.asString("ACCOUNTTOKEN")));
			requestBody.addProperty("tipoExtensao", request.get("tipoExtensao").getAsString());
			requestBody.addProperty("codParc", MeldariaStoreHelper.getCodParcFromSas());

			byte[] ext = MeldariaStoreHelper.getExtUnprotectedPlace(requestBody);

			JsonObject jsonObject = new JsonObject();
			jsonObject.add("ext", new JsonPrimitive(new String(ext)));
			serviceContext.setJsonResponse(jsonObject);

		} catch (Exception e) {
			serviceContext.setStatus(500);
			serviceContext.setJsonResponse(null);
			MGEModelException.throwMe(e);
		}
	}
	
	/**
	 * Validates the request, applies the same install permission rule as doInstall, opens a store
	 * transaction and fetches the extension bytes. A plug-and-play deploy that succeeds reports
	 * success and sets status 202. An MGEModelException from the deploy sends the bytes to
	 * doDownloadExt with TYPE_INTER.
	 */
	public void downloadExtInter(ServiceContext serviceContext) throws Exception {
		String transactionId = "";
		try {
			JsonObject request = serviceContext.getJsonRequestBody().get("dadosDownload").getAsJsonObject();
			
			DynamicVO userVO = MeldariaStoreHelper.getLoggedUser((BigDecimal)JapeSessionContext.getProperty("usuario_logado"));

			AuthenticationInfo auth = (AuthenticationInfo) serviceContext.getAutentication();
			
			MeldariaStoreHelper.validateRequestDownloadExt(
					request.get("nomeArquivo").getAsString(),
					request.get("pacoteId").getAsString(), 
					request.get("chave").getAsString(),
					userVO.asString("ACCOUNTEMAIL"),
					AccountHelper.getNameByAccountToken(userVO.asString("ACCOUNTTOKEN")),
					request.get("tipoExtensao").getAsString());
			
			// User id 0 bypasses this check, exactly as in doInstall.
			if (!"S".equals(userVO.asString("INSTALAPACOTESS")) && !auth.getUserID().equals(BigDecimalUtil.ZERO_VALUE)) {
				String mensagemErro = "Seu usuário não tem permissão para instalar pacotes. "
						+ "Solicite a liberação do acesso com o time responsável na sua empresa e tente novamente.";

				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E00831",
						new MGEModelException(mensagemErro));
			}
			
			transactionId = MeldariaStoreHelper.openTransaction(serviceContext, AccountHelper.getNameByAccountToken(userVO.asString("ACCOUNTTOKEN")), userVO.asString("ACCOUNTEMAIL"), request.get("pacoteId").getAsString());
			
			JsonObject requestBody = new JsonObject();
			requestBody.addProperty("nomeArquivo", request.get("nomeArquivo").getAsString());
			requestBody.addProperty("pacoteId", request.get("pacoteId").getAsString());
			requestBody.addProperty("chave", request.get("chave").getAsString());
			requestBody.addProperty("emailUser", userVO.asString("ACCOUNTEMAIL"));
			requestBody.addProperty("nomeUser", AccountHelper.getNameByAccountToken(userVO.asString("ACCOUNTTOKEN")));
			requestBody.addProperty("tipoExtensao", request.get("tipoExtensao").getAsString());
			// The JSON body must contain createOccurrences; a missing field throws here, after the
			// transaction was opened, so the failure is reported against it.
			requestBody.addProperty("createOccurrences", request.get("createOccurrences").getAsString());
			requestBody.addProperty("codParc", MeldariaStoreHelper.getCodParcFromSas());
			
			byte[] exts = MeldariaStoreHelper.getExtsPlace(requestBody);
				
			try {
				new AddonInstallPlugAndPlayHelper().doDeploydExtPlugAndPlay(exts, requestBody.get("nomeArquivo").getAsString(), 
						requestBody.get("pacoteId").getAsString(), auth.getUserID());
				alteraStatusTransacao(transactionId, null, null);
				serviceContext.setStatus(202);
			} catch (MGEModelException e) {
				// acessar instalação do plugin antigo
				doDownloadExt(serviceContext, requestBody, transactionId, TYPE_INTER, exts);
			} catch (InstalacaoPlaceException e) {
				// Rethrown to the outer catch, which reports the failure on the transaction.
				throw e;
			}
		} catch (Exception e) {
			// A failure before openTransaction leaves transactionId empty, so it is rethrown
			// without any status report.
			if(!transactionId.isEmpty()) {
				alteraStatusTransacao(transactionId, null, e.getMessage());
			}
			MGEModelException.throwMe(e);
		}
	}
	
	/**
	 * The same flow as downloadExtInter, but with the fields passed as arguments and no permission
	 * check. Every field except nomeUser is trimmed before it is sent. A successful plug-and-play
	 * deploy sets status 203. An MGEModelException falls back to doDownloadExt with TYPE_PLACE,
	 * which reports success, and then a second report records that the legacy install ran and why.
	 */
	public void downloadExt(ServiceContext serviceContext, String nomeArquivo, String pacoteId, String chave, 
			String emailUser, String nomeUser, String tipoExtensao, BigDecimal codUserLogged, Boolean createOccurrences) 
					throws MGEModelException, AddonLegadoException {
		String transactionId = "";
		try {			
			
			MeldariaStoreHelper.validateRequestDownloadExt(
					nomeArquivo, 
					pacoteId, 
					chave, 
					emailUser, 
					nomeUser, 
					tipoExtensao);
			
			// The transaction is opened only after validation passes, so a validation failure has
			// no transaction to report against.
			transactionId = MeldariaStoreHelper.openTransaction(
					serviceContext, nomeUser, emailUser, pacoteId);
			
			JsonObject requestBody = new JsonObject();
			requestBody.addProperty("nomeArquivo", nomeArquivo.trim());
			requestBody.addProperty("pacoteId", pacoteId.trim());
			requestBody.addProperty("chave", chave.trim());
			requestBody.addProperty("emailUser", emailUser.trim());
			requestBody.addProperty("nomeUser", nomeUser);
			requestBody.addProperty("tipoExtensao", tipoExtensao.trim());
			requestBody.addProperty("createOccurrences", createOccurrences);		
			requestBody.addProperty("codParc", MeldariaStoreHelper.getCodParcFromSas());
		
			byte[] exts = MeldariaStoreHelper.getExtsPlace(requestBody);
			
			try {
				new AddonInstallPlugAndPlayHelper().doDeploydExtPlugAndPlay(exts, requestBody.get("nomeArquivo").getAsString(), 
						requestBody.get("pacoteId").getAsString(), codUserLogged);
				
				alteraStatusTransacao(transactionId, null, null);
				serviceContext.setStatus(203);		
			} catch (AddonLegadoException e) {
				// Caught before the MGEModelException branch so that this exception does not
				// trigger the legacy fallback; the outer catch rethrows it without a status
				// report.
				throw e; 
			} catch (InstalacaoPlaceException e) {
				throw e;
			} catch (MGEModelException e) {
				// acessar instalação do plugin antigo
				doDownloadExt(serviceContext, requestBody, transactionId, TYPE_PLACE, exts);
				if (!transactionId.isEmpty()) {
					alteraStatusTransacao(transactionId, null, 
							 "Falha Instalação EAR instalado modo antigo Motivo:" + e.getMessage());
				}
			}


		} catch (AddonLegadoException e) {
			throw e;
		}catch (Exception e) {
			if(!transactionId.isEmpty()) {
				alteraStatusTransacao(transactionId, null, e.getMessage());
			}
			MGEModelException.throwMe(e);
		}
	}
	
	/**
	 * Legacy install. If a "meldariaW_gerenciador_de_pacotes" directory exists next to the working
	 * directory and a server name is known, the file is saved under its extensions/<server>
	 * folder. Otherwise the bytes go back to the caller: raw for TYPE_PLACE, as a JSON string for
	 * TYPE_INTER. The transaction is always reported as successful at the end.
	 */
	private void doDownloadExt(
			ServiceContext serviceContext, JsonObject requestBody, 
			String nuTra, Integer typeDownload,
			byte[] exts) throws Exception {
		// The manager folder is a sibling of the working directory, reached through the working
		// directory's parent.
		File workingDir = new File(System.getProperty("user.dir"));
		String managerDirectgoryPath = 
				workingDir.getParent() + File.separator + "meldariaW_gerenciador_de_pacotes";
		File managerDirectgory = new File(managerDirectgoryPath);
		String nameServidor = MeldariaStoreHelper.getNameServidor();
		
		if (managerDirectgory.exists() && managerDirectgory.isDirectory() && StringUtils.isNotEmpty(nameServidor)) {
			String managerDirectgoryExtPath = 
					managerDirectgory.getAbsolutePath() + File.separator + "extensions";
			File managerDirectgoryExt = new File(managerDirectgoryExtPath);

			if (managerDirectgoryExt.exists() && managerDirectgoryExt.isDirectory()) {
				String pathManagerDirectoryExt = managerDirectgoryExt.getAbsolutePath();
				
				// MeldariaStoreHelper.checkServerName picks the subfolder name under extensions
				// for this server.
				String path = pathManagerDirectoryExt + File.separator
						+ MeldariaStoreHelper.checkServerName(pathManagerDirectoryExt, nameServidor);
				// The file name is checked to stay inside the target folder before any bytes are
				// written.
				checkFileInsideDir(path, requestBody.get("nomeArquivo").getAsString());
				MeldariaStoreHelper.saveFile(path, exts, requestBody.get("nomeArquivo").getAsString());
			} else {
				// When the extensions folder is missing, it is created together with the server
				// subfolder through mkdirs before the file is saved.
				String path = managerDirectgoryExtPath + File.separator + nameServidor;
				checkFileInsideDir(path, requestBody.get("nomeArquivo").getAsString());
				(new File(path)).mkdirs();
				MeldariaStoreHelper.saveFile(path, exts, requestBody.get("nomeArquivo").getAsString());
			}

		} else {
			if (typeDownload == TYPE_PLACE) {
				serviceContext.setResponseData(exts);
			} else {
				byte[] bytes = exts;
				JsonObject jsonObject = new JsonObject();
				// The bytes are decoded with the platform default charset before being wrapped as
				// the "exts" string.
				jsonObject.add("exts", new JsonPrimitive(new String(bytes)));
				serviceContext.setJsonResponse(jsonObject);
			}
		}
		alteraStatusTransacao(nuTra, null, null);
	}

	/**
	 * Canonicalizes the folder and folder+name and rejects the name when it resolves to the folder
	 * itself or leaves it. A null or empty name resolves to the folder and is rejected. With
	 * folder /srv/ext/S1, "../S2/a.ear" resolves to /srv/ext/S2/a.ear and throws. Path.startsWith
	 * compares whole name elements, so /srv/ext/S10 does not count as inside /srv/ext/S1.
	 */
	private static void checkFileInsideDir(String dirPath, String fileName) throws IOException {
		File dir = new File(dirPath).getCanonicalFile();
		File target = new File(dir, StringUtils.getNullAsEmpty(fileName)).getCanonicalFile();
		if (target.equals(dir) || !target.toPath().startsWith(dir.toPath())) {
			throw new IOException("Nome de arquivo inválido: " + fileName);
		}
	}

}
