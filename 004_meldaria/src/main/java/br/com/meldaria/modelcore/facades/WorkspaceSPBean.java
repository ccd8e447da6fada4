/*
 * Answers workspace requests from the web client. Each public method reads an XML or JSON body
 * from the ServiceContext, opens a JapeSession and usually a JDBC session from an entity facade,
 * hands the work to WorkspaceHelper or another helper, and writes the answer back, mostly as Gson
 * JSON inside a CDATA element named json. Sessions and helpers are local to each call and are
 * released in finally blocks, and most errors are rethrown through MGEModelException.throwMe.
 * getStartupData is the widest path: it gathers user, parameter, account, server and database data
 * into a StartupInfo, using the private query and account methods. Other methods read and save
 * per-user screen settings, menu items and history, close screens, route signature requests, and
 * send an encrypted error report over HTTP after checking a user's credentials.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.hubclient.HubClient;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.ejbcontainer.SessionManager;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.assinaturadigital.ISignatureManager;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.nfe.NFeUtils;
import br.com.meldaria.modelcore.evo.AccessedScreens;
import br.com.meldaria.modelcore.evo.account.AccountHelper;
import br.com.meldaria.modelcore.evo.account.TokenJWT;
import br.com.meldaria.modelcore.evo.corpclub.CorpclubHelper;
import br.com.meldaria.modelcore.evo.smartcard.CardGadget;
import br.com.meldaria.modelcore.evo.smartcard.SmartCardsHelper;
import br.com.meldaria.modelcore.helper.ClassificacaoLgpdHelper;
import br.com.meldaria.modelcore.helper.ConfiguracaoRecursoHelper;
import br.com.meldaria.modelcore.helper.DAPHelper;
import br.com.meldaria.modelcore.helper.ManagementAlertsHelper;
import br.com.meldaria.modelcore.helper.MeldariaStoreHelper;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper;
import br.com.meldaria.modelcore.helper.platformlabs.launcher.ScreenRedirect;
import br.com.meldaria.modelcore.helper.platformlabs.launcher.ScreenStatus;
import br.com.meldaria.modelcore.helper.workspace.WallpaperHelper;
import br.com.meldaria.modelcore.helper.workspace.WorkspaceHelper;
import br.com.meldaria.modelcore.helper.workspace.WorkspaceHelper.CategoryMenuResult;
import br.com.meldaria.modelcore.helper.workspace.WorkspaceHelper.ItemMenu;
import br.com.meldaria.modelcore.helper.workspace.WorkspaceHelper.ItensMenuResult;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.modelcore.module.BFFModulesAdministration;
import br.com.meldaria.modelcore.module.ModulesManager;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.AsyncAction;
import br.com.meldaria.modelcore.util.AuthorizationLayerUtil;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.LoginConfiguration;
import br.com.meldaria.modelcore.util.LoginOption;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.modelcore.util.MGEUtils.InfoBloqueioControle;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.skw.environment.SystemBinaryInfo;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.skw.environment.utils.MBeanUtils;
import br.com.meldaria.util.FlexToHtml5Util;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.PasswordFormat;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.servlet.http.HttpSession;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.jdom.Document;
import org.jdom.Element;

import meldaria.crypt.CryptedOutputStream;

/**
 * Session bean whose public methods are service entry points that take a ServiceContext. No
 * per-request state is kept in fields, so each call builds its own helper, sessions and response.
 * The only instance field is the LGPD helper that getStartupData uses.
 */
public class WorkspaceSPBean extends BaseSPBean implements SessionBean {
	
	/**
	 * Pattern that getStartupData uses to render the user's last access as day/month/year.
	 * hrFormat on the next line renders the matching time of day, and both read the same
	 * Timestamp.
	 */
	private static final SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
	private static final SimpleDateFormat hrFormat = new SimpleDateFormat("HH:mm:ss");
	/**
	 * Per-user configuration key that getChooseUserMultiAbas reads through ConfigUtils. The stored
	 * value is parsed as an XML element, and its text decides whether that user works with
	 * multiple tabs.
	 */
	private static final String ID_MultiAbas = "workspace:startupData";
	private static final String TOUR_MULTIABAS = "workspace:tourMultiAbas";
	/**
	 * Values of the parameter mge.ativa.multi.abas. 0 turns multiple tabs on for everyone, 1
	 * leaves the decision to each user through the configuration stored under ID_MultiAbas, and
	 * any other value makes getChooseUserMultiAbas return false.
	 */
	private static final int UTILIZA_MULTI_ABAS = 0; 
	private static final int MULTI_ABAS_POR_USUARIO = 1; 
	/**
	 * Product code passed to isSasLicensedProduct in isProfileJivaMigratingToMeldaria. Together
	 * with SAS_MELDARIA it decides whether the welcome-after-migration parameter is consulted at
	 * all during startup.
	 */
	private static final String PRODUTO_JIVA_W = "20459";
	
	/**
	 * Compared with SASComm.getId() in isProfileJivaMigratingToMeldaria. An installation that
	 * reports this id never counts as migrating, even when the product above is licensed.
	 */
	private static final String SAS_MELDARIA = "03030ed40c6908460ab306c209046d3b4a85773050"; //SAS da própria empresa. Serve para identificar uma instalação interna
	
	/**
	 * Used only by getStartupData, which asks it whether the logged user accepted the LGPD policy
	 * and passes the user id as a string together with the acceptance log type.
	 */
	private ClassificacaoLgpdHelper helper = new ClassificacaoLgpdHelper();
    
    /**
     * Stores a per-HTTP-session flag that tells the client to use the old layout of one screen.
     * The JSON body must carry resourceID and useOldLayout; if a member is missing, the call fails
     * and the exception is wrapped by throwMe. The key is the resource id plus a fixed suffix, so
     * resourceID "mov.Pedidos" gives the attribute "mov.Pedidos.useOldLayout".
     */
    public void saveUseOldLayoutSession(ServiceContext ctx) throws MGEModelException {
        try {
            final JsonObject requestBody = ctx.getJsonRequestBody();
            final String resourceID = requestBody.get("resourceID").getAsString();
            final Boolean useOldLayout = requestBody.get("useOldLayout").getAsBoolean();

            final String chave = resourceID + ".useOldLayout";

            final HttpSession session = ctx.getHttpRequest().getSession();

            // True stores the attribute and false removes it. Readers therefore treat absence as
            // the new layout and never find a stored false value.
            if (useOldLayout) {
                session.setAttribute(chave, true);
            } else {
                session.removeAttribute(chave);
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        }
    }

    /**
     * Atualiza os atributos de configuração da tela no banco a partir do XML recebido
     * 
     * @param ctx
     * @throws MGEModelException
     */
    public void atualizarConfiguracaoTela(ServiceContext ctx) throws MGEModelException {
    	
    	// Upserts one dd.ConfiguracaoControle row per atributo child of configTela, keyed by
    	// control number, attribute name and logged user. Empty element content is stored as null.
    	// This method uses the core facade rather than the DWF facade, and any failure goes to
    	// throwExceptionRollingBack instead of throwMe.
    	JapeSession.SessionHandle hnd = null;

    	try {
    		
	        Element configTelaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "configTela");
    		BigDecimal nuControle = XMLUtils.getRequiredAttributeAsBigDecimal(configTelaElem, "nuControle");
    		hnd = JapeSession.open();
	    	
	    	EntityFacade dwfEntityFacade = EntityFacadeFactory.getCoreFacade();
	    	
	    	BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
	    	
	    	List<Element> atributosList = configTelaElem.getChildren("atributo");
	    	
	    	for(Element atributoElem : atributosList) {
	    		
	    		String nomeAtributo = XMLUtils.getRequiredAttributeAsString(atributoElem, "nome");
	    		String valorAtributo = StringUtils.getEmptyAsNull(XMLUtils.getContentAsString(atributoElem));
	    		
	    		try {
	    			
	    			// The key order nuControle, nomeAtributo, codUsuLogado must match the entity's
	    			// composite key. When no row exists, the finder throws FinderException and the
	    			// catch below creates one with the same three key values plus the value. A
	    			// second request with the same attribute name therefore updates the row
	    			// instead of adding another.
	    			PersistentLocalEntity configControleEntity = dwfEntityFacade.findEntityByPrimaryKey("dd.ConfiguracaoControle", new Object[] {nuControle, nomeAtributo, codUsuLogado});
	    			DynamicVO configControleVO = (DynamicVO) configControleEntity.getValueObject();
	    			
	    			configControleVO.setProperty("valor", valorAtributo);
	    			configControleEntity.setValueObject((EntityVO)configControleVO);
	    			
	    		} catch (FinderException ignored) {
	    			
	    			DynamicVO configControleVO = (DynamicVO) dwfEntityFacade.getDAOInstance("dd.ConfiguracaoControle").getDefaultValueObjectInstance();
	    			configControleVO.setProperty("numeroControle", nuControle);
	    			configControleVO.setProperty("codUsu", codUsuLogado);
	    			configControleVO.setProperty("nome", nomeAtributo);
	    			configControleVO.setProperty("valor", valorAtributo);
	    			dwfEntityFacade.createEntity("dd.ConfiguracaoControle", (EntityVO)configControleVO);
	    			
	    		}
	    		
	    	}
	    	
    	} catch (Exception e) {
    		
    		throwExceptionRollingBack(e);
    		
    	} finally {

    		JapeSession.close(hnd);
        
    	}

    }
    
    /**
     * Atualiza a foto do perfil de usuário de acordo com a requisição.
     * 
     * @param ctx contexto que possui os dados do usuário logado
     */
    public void atualizarFotoPerfil(ServiceContext ctx) throws MGEModelException {
    	
    	// Loads the logged user's Usuario row through the DWF facade, changes only FOTO, and
    	// writes the value object back in the same Jape session. Errors go through
    	// throwExceptionRollingBack.
    	JapeSession.SessionHandle hnd = null;

    	try {
    		
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element fotoElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "foto");
			String fotoID = XMLUtils.getAttributeAsString(fotoElem, "sessionID");
			boolean limparFoto = XMLUtils.getAttributeAsBoolean(fotoElem, "limpar");
			
			BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
			PersistentLocalEntity usuarioEntity = dwfEntityFacade.findEntityByPrimaryKey("Usuario", new Object[] {codUsuLogado});
			DynamicVO usuarioVO = (DynamicVO) usuarioEntity.getValueObject();
			
			// limpar clears the photo first, and a sessionID then overwrites it. A request with
			// both therefore ends with the new photo, and a request with neither saves the row
			// unchanged.
			if (limparFoto) {
				usuarioVO.setProperty("FOTO", null);
			}
			
			if (fotoID != null) {
				// The temporary upload is read into FOTO before it is deleted; swapping these two
				// calls would lose the uploaded image.
				usuarioVO.setProperty("FOTO", LimpadorArquivosTemporariosJobBean.TempFileUtil.getFile(fotoID).get());
				LimpadorArquivosTemporariosJobBean.TempFileUtil.deleteFile(fotoID);
			}
			
			usuarioEntity.setValueObject((EntityVO)usuarioVO);
			
    	} catch (Exception e) {
    		throwExceptionRollingBack(e);
    		
    	} finally {
    		JapeSession.close(hnd);
    	}
    	
    }
    
    /**
     * Releases screens the client closed. When SAS is present, each resource id is normalized and
     * reported to SASComm together with the HTTP session id. Afterwards, every resource element
     * that carries a globalID has its server-side resources closed through SessionManager.
     */
    public void closeItemMenu(ServiceContext ctx) throws MGEModelException {
    	
    	try {
    		
    		Element resourcesElem = null;
    		List<Element> resourcesList = null;

			if(MGEUtils.isSasPresent()) {
				resourcesElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "resources");
				resourcesList = resourcesElem.getChildren("resource");

				for (Element resourceElem : resourcesList) {

					String resourceId = XMLUtils.getRequiredAttributeAsString(resourceElem, "id");
					// Ids containing the CentralNotasPW id collapse to that id, and dynaform
					// variations resolve to their base id, so SASComm receives the id it tracks. A
					// failure on one id is swallowed so the remaining ids are still reported.
					resourceId = validaCentralNotasPW(resourceId);
					try {
						if (DynaformInitializeHelper.isVariation(resourceId)) {
							resourceId = DynaformInitializeHelper.resolveVariationResourceId(resourceId);
						}
						SASComm.resourceClosed(resourceId, ctx.getHttpRequest().getSession().getId());
					} catch (Exception ignore) {
	
					}
				}
			}

			// Without SAS the resource list has not been read yet, so it is read here. Both
			// branches end with the same list of resource elements for the globalID pass below.
			if(resourcesElem == null || resourcesList == null) {
				resourcesElem = ctx.getRequestBody().getChild("resources");
				resourcesList = resourcesElem.getChildren("resource");
			}

			// Resources without a globalID attribute are skipped. The false argument is passed
			// unchanged to SessionManager.closeResources for every globalID found.
			if(resourcesList != null && !resourcesList.isEmpty()) {
				for(Element resourceElem : resourcesList) {
					String globalID = resourceElem.getAttributeValue("globalID");
					if(globalID != null) {
						SessionManager.closeResources(globalID, false);
					}
				}
			}
    		
    	} catch (Exception e) {
    		MGEModelException.throwMe(e);
    	}
    	
    }
    
    /**
     * Looks up a Usuario by primary key as a value object inside its own Jape session. The return
     * after throwMe is there because the compiler requires a return on every path.
     */
    public DynamicVO getUsuarioByID(BigDecimal codUsu) throws MGEModelException {
    	
    	JapeSession.SessionHandle hnd = null;
    	
    	try {
    		
    		hnd = JapeSession.open();
    		
    	    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    	    
    	    return (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario",codUsu);
    		
    	} catch (Exception e) {
    		MGEModelException.throwMe(e);
    		return null;
    	} finally {
    		JapeSession.close(hnd);
    	}
    	
    }
    
    /**
     * Case-insensitive lookup by user name: the name is upper-cased here and compared with
     * upper(NOMEUSU) in the filter. Returns null when nothing matches and the last entity iterated
     * when several rows match.
     */
    public DynamicVO getUsuarioByName(String nomeUsu) throws MGEModelException {
    	
    	JapeSession.SessionHandle hnd = null;
    	
    	if (nomeUsu!=null) nomeUsu = nomeUsu.toUpperCase();
    	
    	try {
    	
			hnd = JapeSession.open();
		
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade(); 
			
			DynamicVO usuarioVO = null;
		    
		    // escapa aspas simples para que o nome não altere o filtro
		    String nomeUsuFiltro = nomeUsu != null ? nomeUsu.replace("'", "''") : null;
		    // Doubling single quotes keeps the whole value inside the SQL literal. For example,
		    // A'B becomes A''B, and the filter reads upper(this.NOMEUSU) = 'A''B'.
		    Collection<PersistentLocalEntity> usuarioEntityes = dwfEntityFacade.findByDynamicFilter("Usuario", "upper(this.NOMEUSU) = '"+nomeUsuFiltro+"'");
		    for (PersistentLocalEntity usuario : usuarioEntityes) {
		    	usuarioVO = (DynamicVO) usuario.getValueObject();
		    }
		    
		    return usuarioVO;
	    
    	} catch (Exception e) {
    		MGEModelException.throwMe(e);
    		return null;
    	} finally {
    		JapeSession.close(hnd);
    	}
    	
    }
    
    /**
     * Returns the wallpaper names found by WallpaperHelper in the servlet context as a JSON array
     * of strings.
     */
    public void getWallpapers(ServiceContext ctx) throws MGEModelException {
    	
    	try {

    		List<String> wallpapersList = WallpaperHelper.getWallpaperNames(ctx.getServletContext());
    		Gson gson = new Gson();
    		XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(wallpapersList));
    		
    	} catch (Exception e) {
    		MGEModelException.throwMe(e);
    	}
    	
    }
    
    /**
     * Devolve os menus que o usuário abriu recentemente
     * 
     * @param ctx
     * @throws MGEModelException
     */
    public void getAbertasRecentemente(ServiceContext ctx) throws MGEModelException {
    	
    	// Same resource pattern as the other menu readers: a Jape session, then a JDBC session
    	// from the DWF facade for WorkspaceHelper. The finally block releases the helper before
    	// closing the two sessions.
    	JapeSession.SessionHandle hnd = null;
    	JdbcWrapper jdbc = null;
    	WorkspaceHelper workspaceHelper = null;
    	
    	try {
    		
    		hnd = JapeSession.open();
    		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    		jdbc = dwfEntityFacade.getJdbcWrapper();
    		jdbc.openSession();
    		
    		workspaceHelper = new WorkspaceHelper(jdbc);
    		
    		List<ItemMenu> itensMenu = workspaceHelper.getItensMenuAbertosRecente();
    		
    		Gson gson = new Gson();
    		XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(itensMenu));
    		
    	} catch (Exception e) {
    		MGEModelException.throwMe(e);
    	} finally {
    		WorkspaceHelper.releaseResources(workspaceHelper);
    		JapeSession.close(hnd);
    		JdbcWrapper.closeSession(jdbc);
    	}
    	
    }

    /**
     * Devolve os menus mais utilizados e os abertos recentemente pelo usuário
     *
     * @param ctx
     * @throws MGEModelException
     */
    public void getHistoricoAcesso(ServiceContext ctx) throws MGEModelException {

        // Combines the most used and the most recently opened items into one HistoryAccess object,
        // which Gson writes as {"hot": [...], "latest": [...]}.
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        WorkspaceHelper workspaceHelper = null;

        try {

            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            workspaceHelper = new WorkspaceHelper(jdbc);

            List<ItemMenu> topItems = workspaceHelper.getItensMenuMaisUtilizados();
            List<ItemMenu> latestItems = workspaceHelper.getItensMenuAbertosRecente();

            HistoryAccess historyAccess = new HistoryAccess();
            historyAccess.hot = topItems;
            historyAccess.latest = latestItems;

            Gson gson = new Gson();
            XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(historyAccess));

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            WorkspaceHelper.releaseResources(workspaceHelper);
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Devolve os menus que o usuário mais utiliza
     * 
     * @param ctx
     * @throws MGEModelException
     */
    public void getMaisUtilizadas(ServiceContext ctx) throws MGEModelException {
    	
    	JapeSession.SessionHandle hnd = null;
    	JdbcWrapper jdbc = null;
    	WorkspaceHelper workspaceHelper = null;
    	
    	try {
    		
    		hnd = JapeSession.open();
    		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    		jdbc = dwfEntityFacade.getJdbcWrapper();
    		jdbc.openSession();
    		
    		workspaceHelper = new WorkspaceHelper(jdbc);
    		
    		List<ItemMenu> topItens = workspaceHelper.getItensMenuMaisUtilizados();
    		
    		Gson gson = new Gson();
    		XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(topItens));
    		
    	} catch (Exception e) {
    		MGEModelException.throwMe(e);
    	} finally {
    		WorkspaceHelper.releaseResources(workspaceHelper);
    		JapeSession.close(hnd);
    		JdbcWrapper.closeSession(jdbc);
    	}
    	
    }
    
    /**
     * Builds the StartupInfo the workspace needs after login. Fields come from the authentication
     * info, core parameters, helpers and direct queries, and the object is then serialized with
     * Gson into the json CDATA element. Most lookups let an exception abort the whole answer. A
     * few (store package setting, club welcome update, database and server info, accessed screens,
     * credit notice) catch and print their own errors so startup still answers.
     */
    public void getStartupData(ServiceContext ctx) throws MGEModelException {
    	
    	JapeSession.SessionHandle hnd = null;
    	JdbcWrapper jdbc = null;
    	WorkspaceHelper workspaceHelper = null;
    	
    	try {
    		
    		ctx.getResponseData();

    		hnd = JapeSession.open();
    		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    		jdbc = dwfEntityFacade.getJdbcWrapper();
        	jdbc.openSession();
        	
    		AuthenticationInfo auth = (AuthenticationInfo)ctx.getAutentication();
    		
    		// Falls back to the current time when the user has no recorded last access, so the
    		// three last-access fields below are always filled.
    		Timestamp dtUltAcesso = auth.getUsuVO().getDTULTACESSO() != null
    				? auth.getUsuVO().getDTULTACESSO() 
    				: new Timestamp(new Date().getTime());
    		
    		StartupInfo startupInfo = new StartupInfo();
    		
    		startupInfo.sid = ctx.getHttpSessionId();
    		
    		startupInfo.userID = auth.getUserID().intValue();
    		startupInfo.locale = auth.getLocale();
    		startupInfo.userName = auth.getName();
    		// codParc stays 0 when the logged user has no partner code.
    		if(auth.getCodParc() != null)
    		startupInfo.codParc = auth.getCodParc().intValue();
    		startupInfo.dtLastAccessLong = dtUltAcesso.getTime();
    		startupInfo.dtLastAccess = dtFormat.format(dtUltAcesso);
    		startupInfo.hrLastAccess = hrFormat.format(dtUltAcesso);
    		startupInfo.isCaixa = auth.userIsCaixa();
    		startupInfo.isB2B = auth.isB2B();
    		
    		// Contact code and name are read only for B2B connections; otherwise they stay 0 and
    		// null.
    		if(startupInfo.isB2B) {
    			startupInfo.b2BContactCode = auth.getCodContato().intValue();
    			startupInfo.b2BContactName = auth.getNomeContato();
    		}
    		
    		LoginConfiguration loginConfig = LoginConfiguration.getConfiguration();
    		
    		// The password-change prompt requires the user flag and a non-B2B connection. When a
    		// login configuration exists, the login option must also equal the PADRAO value.
    		// setupAccountInfo may later clear this flag, so it must run after this line.
    		startupInfo.isAlterarSenha = loginConfig == null ?
    			auth.isAlteraSenha() && ! startupInfo.isB2B :
    			auth.isAlteraSenha() && ! startupInfo.isB2B && loginConfig.getValueOptionLogin().equals(Integer.toString(LoginOption.PADRAO.value));
    					
    		startupInfo.isBloqMovContaPDV = auth.isBloqMovContaPDV();
    		
    		// Per-user Boolean parameter. A null from the parameter would make booleanValue throw
    		// and abort startup.
    		Boolean usaprimsistema = (Boolean) MGECoreParameter.getParameter("mge.usa.aprimoramento.sistema", startupInfo.userID); 
    		startupInfo.usaprimsistema = usaprimsistema.booleanValue();
    		
    		// Analytics is reported as enabled whenever its id parameter holds a non-empty string.
    		// The id itself is not sent.
    		startupInfo.clientGoogleAnalyticsEnabled = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("mge.id.google.analytics")) != null;
    		
    		startupInfo.redirectCallAssist = MGECoreParameter.getParameterAsBoolean("global.direciona.call.assist");
    		
    		// Defaults to false and keeps that value if the store helper throws, so this optional
    		// preference never blocks startup.
    		startupInfo.isMostrarPacotesNabuscaAtivo = false;
    		try {
    				startupInfo.isMostrarPacotesNabuscaAtivo = MeldariaStoreHelper.wantToSeePackagePlace();
    		} catch (Exception e) {
    				e.printStackTrace();
    		}

    		// Tab settings are computed only for this profile. multiAbasPorUsuario becomes 1 only
    		// when the parameter is 1 and otherwise stays 0, while utilizaMultiAbas follows
    		// getChooseUserMultiAbas.
    		if(ApplicationProfileManager.getInstance().isMeldariaW()) {
    			if (MGECoreParameter.getParameterAsInt("mge.ativa.multi.abas") == MULTI_ABAS_POR_USUARIO) {
    				startupInfo.multiAbasPorUsuario = MGECoreParameter.getParameterAsInt("mge.ativa.multi.abas");
    			}
    			startupInfo.utilizaMultiAbas = getChooseUserMultiAbas(MGECoreParameter.getParameterAsInt("mge.ativa.multi.abas"));
    		}
    		
    		workspaceHelper = new WorkspaceHelper(jdbc);
    		
    		startupInfo.telasInicializacao = workspaceHelper.getTelasInicializacao();
    		
    		// Build information is optional. With no SystemBinaryInfo the revision stays 0 and
    		// buildDate stays null, and a missing build date also leaves buildDate null.
    		SystemBinaryInfo sbInfo = EnvironmentUtil.getSystemBinaryInfo(jdbc.getConnection());
    		
    		if (sbInfo != null) {
    			
				startupInfo.revisionNumber = sbInfo.getRevisionNumber();
				startupInfo.buildDate = sbInfo.getBuildDate() != null ? EnvironmentUtil.getStdDateFormat().format(sbInfo.getBuildDate()) : null;
				
    		}
    		
    		// The single-login token is copied only when present, so tokenLoginUnico stays null,
    		// and is left out of the JSON, for normal logins.
    		if(auth.getLoginUnicoToken() != null) {
    			startupInfo.tokenLoginUnico = auth.getLoginUnicoToken();
    		}

    		Element requestBody = ctx.getRequestBody();
    		
    		// Reopens the screens listed in the request. Each resourceIDs child's text is resolved
    		// once, duplicates are skipped through the set, and ids that no longer resolve to a
    		// menu item are dropped. For children A, B, A, only A and B are resolved, in that
    		// order.
    		if (requestBody != null) {
    			Element configXML = XMLUtils.getChild(requestBody, "resourceIDs");
    			if (configXML != null) {
    				List<Element> resourceIDs = configXML.getChildren();
    				
    				Set<String> idsStr = new HashSet<String>();
    				for(Element element : resourceIDs) {
    					String resourceID = XMLUtils.getContentAsString(element);
    					
    					if(idsStr.contains(resourceID)) continue;
    					
    					idsStr.add(resourceID);
    					
    					ItemMenu itemMenu = workspaceHelper.resolveItemMenuByID(resourceID);
        				if(itemMenu != null)
        					startupInfo.telasInCookie.add(itemMenu);
    				} 
    			}
    		}
    		
    		// isAdministrator is true when the user holds any authorization on the server
    		// administration resource.
    		startupInfo.isAdministrator = MGEAuthorizationManager.getMGEResourceAuthorization("br.com.meldaria.core.cfg.AdministracaoServidor", auth.getUserID()).hasAnyAuthorization();
    		
    		
    		// The random-wallpaper id is replaced by a randomly chosen file name. If no file is
    		// found the id itself is kept, and isRandomWallpaper is set either way. A missing or
    		// empty parameter falls back to the default wallpaper id.
    		String wallpaper = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("mge.workspace.wallpaper", startupInfo.userID));
    		if(WallpaperHelper.RANDOM_WALLPAPER_ID.equals(wallpaper)) {
    			File fWallpaper = WallpaperHelper.getRandomWallpaper(ctx.getServletContext());
    			if(fWallpaper != null) wallpaper = fWallpaper.getName();
    			startupInfo.isRandomWallpaper = true;
    		}
    		
    		startupInfo.wallpaper = wallpaper != null ? 
    				wallpaper
    				: WallpaperHelper.DEFAULT_WALLPAPER_ID;
    		
    		// String.valueOf turns a null parameter into the text "null", so launchMode and
    		// viewMenuMode are never null in the JSON.
    		String launchMode = String.valueOf(MGECoreParameter.getParameter("mge.workspace.modo.lancamento.tela", startupInfo.userID));
    		
    		startupInfo.launchMode = launchMode;
    		String viewMenuMode = String.valueOf(MGECoreParameter.getParameter("mge.workspace.modo.visualizacao.menu", startupInfo.userID));
    		startupInfo.viewMenuMode = viewMenuMode;
    		
    		// Both tip flags are the negation of per-user "understood" parameters, so each tip
    		// keeps showing until the user confirms it.
    		startupInfo.isShowMeldariaStoreTip = ! (Boolean) MGECoreParameter.getParameter("mge.workspace.entendi.dica.sankhyastore", startupInfo.userID);
    		startupInfo.isShowJivaPlaceTip = ! (Boolean) MGECoreParameter.getParameter("mge.workspace.entendi.dica.jivaplace", startupInfo.userID);
    		
    		startupInfo.isShowJivaWelcomeToMeldaria = isShowJivaWelcomeToMeldaria(startupInfo.userID);
    		
    		// This profile always counts as Evo; every other profile reads the enabling parameter.
    		startupInfo.isEvo = ApplicationProfileManager.getInstance().isJivaW() ? true : (Boolean) MGECoreParameter.getParameter("br.com.meldaria.mge.habilitar.evo");
    		
    		// The Evo path loads hot and latest history with ignoreV3OnClick switched on, then
    		// switches it off, so the flag affects only these two queries. It also fills the tour
    		// flag, credentials completeness (CPF and e-mail both non-empty) and the smart cards.
    		if(startupInfo.isEvo) {
    			
    			workspaceHelper.setIgnoreV3OnClick(true);
    			
    			startupInfo.isShowEvoTour = (Boolean) MGECoreParameter.getParameter("br.com.meldaria.mge.show.tour.evo", startupInfo.userID);
    			startupInfo.credentialsCompleted = !StringUtils.isEmpty(auth.getCpf()) && !StringUtils.isEmpty(auth.getEmail());
	    		startupInfo.cards = SmartCardsHelper.getCards();
	    	    List<ItemMenu> topItems = workspaceHelper.getItensMenuMaisUtilizados();
	    		List<ItemMenu> latestItems = workspaceHelper.getItensMenuAbertosRecente();

	    		HistoryAccess historyAccess = new HistoryAccess();
	    		historyAccess.hot = topItems;
	    		historyAccess.latest = latestItems;
	    		
    			startupInfo.historyAccess = historyAccess;
    			
    			workspaceHelper.setIgnoreV3OnClick(false);
    		}
    		
			// Each call receives a comma-separated routine list; mostarAvisoSobreRotina turns it
			// into a query for matching notices of the logged user.
			startupInfo.showOpcaoGapsGestao = mostarAvisoSobreRotina(jdbc, auth.getUserID(), "AGENDA_FINANCEIRA,FLUXO_CAIXA,CONCILIACAO_BANCARIA");
			startupInfo.showAvisoSistemas = mostarAvisoSobreRotina(jdbc, auth.getUserID(), "METAS_ORCAMENTO");
			
			startupInfo.isAccountEnabled = AccountHelper.isAccountEnabled(auth);
			// The credit-portal query runs only when its global parameter is on; otherwise the
			// flag is false without touching the database.
			startupInfo.hasCreditPortalNotice = ((Boolean) MGECoreParameter.getParameter("br.com.meldaria.mge.portal.credit.notice")).booleanValue() ? hasCreditPortalNotice(auth.getUserID()) : false;
			// Account data is filled only for enabled accounts. sorteado receives the encoded
			// internal password of the logged user.
			if(startupInfo.isAccountEnabled) {
				setupAccountInfo(startupInfo, auth);
				
				startupInfo.sorteado = AccountHelper.getEncodedInternalPassword(new BigDecimal(auth.getUserID().intValue()));
			}
			
			startupInfo.isManagementAlertsEnabled = ManagementAlertsHelper.isManagementAlertsEnabled();

			startupInfo.isAcceptPolitic = helper.isAcceptPolitic(Integer.toString(startupInfo.userID) , ClassificacaoLgpdSPBean.TipoLogLGPD.ACEITEPOLITICASLGPD.getValor());
			
			// A failure while updating the club welcome state is printed and ignored, and startup
			// continues.
			try {
				CorpclubHelper.UpdateCanShowWelcome();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			startupInfo.canUseWalkme = DAPHelper.canUseDAP(auth);

			startupInfo.isGestor = CorpclubHelper.isGestor(startupInfo.userID);
			startupInfo.corpclubWelcomeTries = ((BigDecimal) MGECoreParameter.getParameter("br.com.meldaria.mge.corpclub.welcome.tries", startupInfo.userID)).intValue();
			// Unlike the neighbouring parameters, this one is read for user code 0 rather than for
			// the logged user.
			startupInfo.corpclubShowWelcome = (Boolean) MGECoreParameter.getParameter("br.com.meldaria.mge.corpclub.welcome.show", 0);
			startupInfo.corpclubShowTimeValid = CorpclubHelper.isShowTimeValid(startupInfo.userID);

			startupInfo.sas = AccountHelper.getSasId();
			startupInfo.osName = System.getProperty("os.name");

			SASComm.PatternInfo patternInfo = SASComm.getPatternInfo();
			// tradingName and clientId are empty strings unless SAS is present and the pattern
			// info has a non-empty client name or client id.
			startupInfo.tradingName = (MGEUtils.isSasPresent() && patternInfo != null && ! StringUtils.isEmpty(patternInfo.getClientName())) ? patternInfo.getClientName() : "";
			startupInfo.isShowCustomScreenTour = MGECoreParameter.getParameterAsBoolean("mge.workspace.info.tela.personalizada", startupInfo.userID);

			startupInfo.clientId = (MGEUtils.isSasPresent() && patternInfo != null && ! StringUtils.isEmpty(patternInfo.getClientId())) ? patternInfo.getClientId() : "";
			// Maps the database registration to a label: production gives producao, test gives
			// teste, training gives treinamento, and any other case also gives teste.
			startupInfo.environment = br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper.isProducao() ? "producao" : (RegistroBaseHelper.isTeste() ? "teste" : (RegistroBaseHelper.isTreinamento() ? "treinamento" : "teste"));

			// Both info maps may lack keys after a caught error, so each absent value becomes an
			// empty string instead of null.
			Map<String, String> applicationServerInfo = this.getApplicationServerInfo();
			startupInfo.applicationServerName = applicationServerInfo.get("name") != null ? applicationServerInfo.get("name") : "";
			startupInfo.applicationServerVersion = applicationServerInfo.get("version") != null ? applicationServerInfo.get("version") : "";

			Map<String, String> dbInfo = this.getDbInfo(hnd, jdbc);
			startupInfo.dbName = dbInfo.get("dbName") != null ? dbInfo.get("dbName") : "";
			startupInfo.dbVersion = dbInfo.get("dbVersion") != null ? dbInfo.get("dbVersion") : "";
			startupInfo.dbId = dbInfo.get("dbId") != null ? dbInfo.get("dbId") : "";
			startupInfo.dbScriptVersion = dbInfo.get("dbScriptVersion") != null ? dbInfo.get("dbScriptVersion") : "";
			startupInfo.accessedScreens = this.getAccessedScreens(hnd, jdbc, auth.getUserID());

			startupInfo.canUpdateBFFModules = BFFModulesAdministration.canLoggedUserUpdateBFFModules();

			// Gson writes StartupInfo fields under their Java names and by default leaves null
			// fields out. Renaming a field therefore changes the key the client reads.
			Gson gson = new Gson();
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(startupInfo));
    		
    	} catch (Exception e) {
    		MGEModelException.throwMe(e);
    	} finally {
    		WorkspaceHelper.releaseResources(workspaceHelper);
    		JapeSession.close(hnd);
    		JdbcWrapper.closeSession(jdbc);
    	}
    	
    }
    
    /**
     * Returns the module version info as JSON produced by a fresh ModulesManager, inside the json
     * CDATA element.
     */
    public void getModulesVersionInfo(ServiceContext ctx) throws MGEModelException {
    	
    	try {
    		
    		XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", new ModulesManager().fetchModuleVersionInfoAsJson());
    		
    	} catch (Exception e) {
    		MGEModelException.throwMe(e);
    	}
    	
    }
    
    /**
     * The per-user welcome parameter is consulted only for an installation detected as migrating;
     * every other installation gets false.
     */
    private boolean isShowJivaWelcomeToMeldaria(int userID) throws Exception {
    	
    	if (isProfileJivaMigratingToMeldaria()) {
    		return (Boolean) MGECoreParameter.getParameter("br.com.meldaria.mge.show.jiva.welcome.meldaria", userID);
    	} else {
    		return false;
    	}
    }
    
    /**
     * Any exception while checking the license or the SAS id counts as not migrating.
     */
    private boolean isProfileJivaMigratingToMeldaria() {
		boolean wasJiva = false;
		
		try {
			wasJiva = 
				ApplicationProfileManager.getInstance().isSasLicensedProduct(PRODUTO_JIVA_W) && ! SAS_MELDARIA.equals(SASComm.getId());
		} catch (Exception e) {}

		return wasJiva;
    }
    
    /**
     * Copies account id and token from the authentication info when present. A non-empty account
     * token turns off the password-change prompt set earlier in getStartupData.
     */
    private void setupAccountInfo(StartupInfo startupInfo, AuthenticationInfo auth) throws Exception {
    	if (auth.getAccountInfo() != null) {
    		startupInfo.accountId = auth.getAccountInfo().getAccountId();
    		startupInfo.accountToken = auth.getAccountInfo().getAccountTokenAsString();
    		if(StringUtils.getEmptyAsNull(startupInfo.accountToken) != null) {
        		startupInfo.isAlterarSenha = false;
        	}
    	}
    	
    	startupInfo.accountLastShowedWelcome = String.valueOf(MGECoreParameter.getParameter("br.com.meldaria.mge.show.account.welcome", startupInfo.userID));

		// When a token exists, its JWT body supplies the e-mail and user name. The e-mail is ""
		// when absent or JSON null, and the user name is "" when absent.
		if(startupInfo.accountToken != null) {
			TokenJWT token = new TokenJWT(startupInfo.accountToken);
			JsonObject body = token.getBodyJson();
			
			
    		startupInfo.accountEmail = (body.get("email") != null && ! body.get("email").isJsonNull()) ? (body.get("email").getAsString()) : "";
    		startupInfo.accountUserName = body.get("user_name") != null ? (body.get("user_name").getAsString()) : "";
			
			List<String> accountUserRoles = new ArrayList<String>();
			JsonArray partners = body.get("partners") != null ? body.get("partners").getAsJsonArray() : new JsonArray();
			// Only partners whose sas equals this installation's SAS id are used. isAccountSupport
			// takes the support flag of the last matching partner (false when absent), and role
			// names from every matching partner accumulate. A matching partner must have a roles
			// array.
			for(JsonElement partner : partners) {
				JsonObject partnerObject = partner.getAsJsonObject();
				String partnerSAS = partnerObject.get("sas").getAsString();
				
				if(partnerSAS != null && partnerSAS.equals(AccountHelper.getSasId())) {
						startupInfo.isAccountSupport = partnerObject.get("support") != null ? partnerObject.get("support").getAsBoolean() : false;
						
						JsonArray roles = partnerObject.get("roles").getAsJsonArray();
						for(JsonElement rolesObject : roles) {
							JsonObject role = rolesObject.getAsJsonObject();
							accountUserRoles.add(role.get("role_name").getAsString());
						}
				}
			}
			// accountRoles is an empty list when no partner matched, and stays null when there is
			// no token at all.
			startupInfo.accountRoles = accountUserRoles;
		}
		
		// String.valueOf yields the text "null" when these per-user reminder parameters are unset.
		startupInfo.accountInfoRememberDate = String.valueOf(MGECoreParameter.getParameter("br.com.meldaria.mge.account.info.remember.date", startupInfo.userID));
		startupInfo.accountInfoRememberClick = String.valueOf(MGECoreParameter.getParameter("br.com.meldaria.mge.account.info.remember.click", startupInfo.userID));
    }
    
    /**
     * Flips the package-place preference and answers with a param element whose exibir attribute
     * holds the new value; for example, true becomes false and is stored as 0. Errors are printed
     * and the caller receives a body without that element.
     */
    public void alternaExibicaoDePacotesNaBusca(ServiceContext ctx) {
    	try {
    		Boolean exibir = MeldariaStoreHelper.wantToSeePackagePlace();
    		
    		exibir = ! exibir;
    		
    		MeldariaStoreHelper.seePackagePlace(exibir?1:0);
    		
    		Element param = new Element("param");
    		param.setAttribute("exibir", exibir.toString());
    		
    		ctx.getBodyElement().addContent(param);
    		
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }

	/**
	 * Collapses any id that contains the CentralNotasPW resource id to that bare id, so an id made
	 * of it plus a suffix such as _2 returns the bare id. Other ids return unchanged.
	 */
	public String validaCentralNotasPW(String resourceID) {
	
		String resourceIDPW = "br.com.meldaria.com.mov.CentralNotasPW";

		if(resourceID != resourceIDPW && (resourceID.indexOf(resourceIDPW) > -1)) {
			resourceID = resourceIDPW;
		}

		return resourceID;
	}
	
	/**
	 * Returns true when at least one type 'I' notice of the user has a TSINGG row with
	 * IGNORARPROXIMAS 'S' for any routine in the list. Only existence is checked, through the
	 * first rs.next(). The statement is released in finally whether or not the query succeeds.
	 */
	private boolean mostarAvisoSobreRotina(JdbcWrapper jdbc, BigDecimal codUsuLogado, String rotinas) throws Exception {
		
		NativeSql sql = null;
		boolean mostar = false;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ");
			sql.appendSql("     AVI.NUAVISO AS NUAVISO");
			sql.appendSql(" FROM ");
			sql.appendSql("     TSIAVI AVI ");
			sql.appendSql("     INNER JOIN TSINGG NGG ");
			sql.appendSql("     ON NGG.NUAVISO = AVI.NUAVISO ");
			sql.appendSql(" WHERE ");
			sql.appendSql("     AVI.CODUSU = :CODUSU ");
			sql.appendSql("     AND AVI.TIPO = 'I' ");
			sql.appendSql("     AND NGG.IGNORARPROXIMAS  = 'S' ");
			// SQLUtils turns the comma-separated list into a quoted IN condition on NGG.ROTINA, so
			// "A,B" matches routine A or routine B.
			sql.appendSql("     AND ").appendSql(SQLUtils.buildINClauseByValuesWithQuotes("NGG.ROTINA", rotinas));
			sql.setNamedParameter("CODUSU", codUsuLogado);
			
			ResultSet rs = sql.executeQuery();
			mostar = rs.next();
		} finally {
			NativeSql.releaseResources(sql);
			
		}
		return mostar;
	}
	
	/**
	 * Returns the desktop shortcuts. App icons are resolved only when params carries appicons
	 * true, and a request without params uses false.
	 */
	public void getDesktopShortcuts(ServiceContext ctx) throws MGEModelException {
    	
    	JapeSession.SessionHandle hnd = null;
    	JdbcWrapper jdbc = null;
    	WorkspaceHelper workspaceHelper = null;
    	
    	try {
    		
    		hnd = JapeSession.open();
    		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    		jdbc = dwfEntityFacade.getJdbcWrapper();
    		jdbc.openSession();
    		
    		Element paramsElem = ctx.getRequestBody().getChild("params");
    		boolean resolveAppIcons = false;
    		if(paramsElem != null)
    			resolveAppIcons = XMLUtils.getAttributeAsBoolean(paramsElem, "appicons");
    		
    		workspaceHelper = new WorkspaceHelper(jdbc);
    		
    		List<ItemMenu> shortcuts = workspaceHelper.getDesktopShortcuts(resolveAppIcons);
    		
    		Gson gson = new Gson();
    		XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(shortcuts));
    		
    	} catch (Exception e) {
    		MGEModelException.throwMe(e);
    	} finally {
    		WorkspaceHelper.releaseResources(workspaceHelper);
    		JapeSession.close(hnd);
    		JdbcWrapper.closeSession(jdbc);
    	}
    	
    }
	
	/**
     * Devolve a configuração de uma tela com base no ID da tela
     * 
     * @param ctx
     * @throws MGEModelException
     */
    public void getConfiguracaoTela(ServiceContext ctx) throws MGEModelException {
    	
    	// Describes one screen's configuration as a JSON map: alias, shortcut, startup flag, HTML5
    	// support and choice, and global id. adicional appears only when the control has an
    	// entityName.
    	JapeSession.SessionHandle hnd = null;
    	JdbcWrapper jdbc = null;
    	WorkspaceHelper workspaceHelper = null;
    	
    	try {
    		
    		Element configTelaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "configTela");
	        String resourceID = XMLUtils.getRequiredAttributeAsString(configTelaElem, "resourceID");
	        String controleResorce = XMLUtils.getAttributeAsString(configTelaElem, "controleResorce");
    		
    		hnd = JapeSession.open();
    		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    		jdbc = dwfEntityFacade.getJdbcWrapper();
    		jdbc.openSession();
    		
    		workspaceHelper = new WorkspaceHelper(jdbc);
    		
    		String globalID = workspaceHelper.getGlobalIDByResourceID(resourceID);
    		WorkspaceHelper.Controle controle = workspaceHelper.getControleByID(resourceID);
    		
    		String entityName = controle.getPropriedade("entityName");
    		Map<String,Object> data = new HashMap<String,Object>();
    		if (entityName!=null) {
    			boolean telaAdicional = false;
    			
    			telaAdicional = verificaTelaAdicional(entityName, jdbc);
    			
    			data.put("adicional", telaAdicional);
    		}
    		data.put("apelido", controle.getConfiguracao("apelido"));
    		data.put("atalho", controle.getConfiguracao("atalho"));
    		data.put("inicializar", "S".equals(controle.getConfiguracao("inicializar")));
    		data.put("supportsHtml5", workspaceHelper.supportsHtml5(controle.getOnclick(), resourceID));
    		data.put("html5", "S".equals(controle.getConfiguracao("html5")));
    		data.put("globalid", globalID);
    		
    		// The layout choice key gets the optional controleResorce suffix; controleResorce
    		// "grid" gives newLayoutSupChoicegrid. The entry is written only when that
    		// configuration exists, so the client can tell "no choice" from false.
    		String useNewLayoutKey = "newLayoutSupChoice" + (controleResorce != null ? controleResorce : "");
    		if(controle.getConfiguracao(useNewLayoutKey) != null)
    			data.put("newLayoutSupChoice", "S".equals(controle.getConfiguracao(useNewLayoutKey)));
    		
    		Gson gson = new Gson();
    		XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(data));
    		
    	} catch (Exception e) {
    		MGEModelException.throwMe(e);
    	} finally {
    		WorkspaceHelper.releaseResources(workspaceHelper);
    		JapeSession.close(hnd);
    	}
    	
    }
    
    /**
     * Decides whether tabs are used from the parameter value: 0 gives true, 1 reads the logged
     * user's stored choice, and anything else gives false.
     */
    private boolean getChooseUserMultiAbas(int userChoose) throws MGEModelException {
    	if (userChoose == MULTI_ABAS_POR_USUARIO) {
    		
    		try {
    			
    			BigDecimal codUsu = ((AuthenticationInfo)ServiceContext.getCurrent().getAutentication()).getUserID();
    			String atributo = ConfigUtils.getConfigAsString(codUsu, ID_MultiAbas);
    			
    			// No stored choice means tabs off. Otherwise the stored text is parsed as an XML
    			// element, and only a value of exactly S turns tabs on.
    			if (StringUtils.getEmptyAsNull(atributo) == null) {
    				return false;
    			}
    	    	
             	Element utilizaMultiAbas = XMLUtils.stringToElement(atributo);

             	String chooseUser = utilizaMultiAbas.getValue();

             	if (chooseUser.equals("S")) {
             		return true;
             	} else {
             		return false;
             	}
    			
    			
    		} catch (Exception e) {
        		MGEModelException.throwMe(e);
        		
        		return false;
        	}
    	}
    	
    	if (userChoose == UTILIZA_MULTI_ABAS) {
    		return true;
    	}
    	
    	return false;
    	
    }
    
    /**
     * Runs the query loaded from WorkspaceSPBean_queVerificaAdicional.sql for one instance name.
     * No row raises a registered IllegalStateException, and ADICIONAL 'S' marks the screen as
     * additional.
     */
    private boolean verificaTelaAdicional(String nomeInstancia, JdbcWrapper jdbc) throws Exception {
    	
    	NativeSql queVerificaTelaAdicional = new NativeSql(jdbc);
		queVerificaTelaAdicional.setReuseStatements(true);
		
		queVerificaTelaAdicional.loadSql(this.getClass(), "WorkspaceSPBean_queVerificaAdicional.sql");
		queVerificaTelaAdicional.setNamedParameter("NOMEINS", nomeInstancia);
		ResultSet rs = queVerificaTelaAdicional.executeQuery();
		
		if (! rs.next()) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01184", new IllegalStateException("N\u00ef\u00bf\u00bdo foi encontrado nenhum registro com NOMEINSTANCIA <b>'" + nomeInstancia+ "</b>'!"));
		}
    	
    	boolean telaAdicional = "S".equals(rs.getString("ADICIONAL"));
    	
    	return telaAdicional;
    }
    
    /**
     * Dado um ID de iten de menu, devolve o item correspondente
     * 
     * @param ctx
     * @throws Exception
     */
    public void getItemMenuByResourceId(ServiceContext ctx) throws Exception {
    	
    	// Fetches one menu item in access mode and fails with a registered
    	// IllegalArgumentException when the id does not resolve. There is no catch here, so
    	// exceptions leave unwrapped, unlike in most methods.
    	JapeSession.SessionHandle hnd = null;
    	WorkspaceHelper workspaceHelper = null;
    	
    	try {
    		
		    hnd = JapeSession.open();
		    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    		JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
    		jdbc.openSession();
		    
		    Element itemMenuElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "itemMenu");
		    String resourceID = XMLUtils.getRequiredAttributeAsString(itemMenuElem, "resourceID");

		    workspaceHelper = new WorkspaceHelper(jdbc);
		    workspaceHelper.setAccessMode(true);
		    
		    ItemMenu itemMenu = workspaceHelper.getItemMenuByID(resourceID);
		    
		    if (null == itemMenu) {
		    	throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E06766", new IllegalArgumentException("N\u00ef\u00bf\u00bdo encontramos um item de menu com esse resourceId: " + resourceID));
		    }
		    
		    Gson gson = new Gson();
		    XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(itemMenu));
    		
    	} finally {
    		WorkspaceHelper.releaseResources(workspaceHelper);
    		JapeSession.close(hnd);
    	}
    	
    }
    
    /**
     * Dado o ID do item de menu e, quando for o caso, a PK codificada, devolve os dados do menu
     * e indica se a tela está na lista de bloqueio de layout
     * 
     * @param ctx
     * @throws Exception
     */
    public void openItemMenu(ServiceContext ctx) throws Exception {
    	
    	// Returns the menu item for a resource, optionally bound to a record key, plus an
    	// isLayoutBlackList attribute. It then queues an asynchronous count of the opening.
    	JapeSession.SessionHandle hnd = null;
    	JdbcWrapper jdbc = null;
    	ItemMenu itemMenu = null;
    	WorkspaceHelper workspaceHelper = null;
    	
    	try {

    		Gson gson = new Gson();

			Element itemMenuElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "itemMenu");
    		String resourceID = XMLUtils.getRequiredAttributeAsString(itemMenuElem, "resourceID");
    		String pkHashEncoded = XMLUtils.getAttributeAsString(itemMenuElem, "pk");
    		Map<String, String> pkMap = null;

    		// The pk attribute is Base64-encoded JSON of a key map, and non-string values are
    		// rewritten as strings. Gson parses untyped numbers as Double, so {"CODPROD": 10}
    		// becomes "10.0". Any decoding failure is swallowed, and the item is loaded with a
    		// null or partly converted map.
    		try {
    			if(pkHashEncoded != null) {
    				String pkHash = new String(Base64Impl.decode(pkHashEncoded));
    				pkMap = gson.fromJson(pkHash, Map.class);

    				Iterator it = pkMap.entrySet().iterator();
    				while(it.hasNext()){
						Map.Entry pair = (Map.Entry) it.next();
						if(pair.getValue() != null && ! (pair.getValue() instanceof String)){
							pkMap.put((String)pair.getKey(), pair.getValue().toString());
						}
    				}
    			}
    		}catch (Exception ignored){}

    		hnd = JapeSession.open();
    		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    		jdbc = dwfEntityFacade.getJdbcWrapper();
    		jdbc.openSession();

    		workspaceHelper = new WorkspaceHelper(jdbc);
			// setPk and setLoadPksItemsMenu must be called before getItemMenuByID so the key takes
			// part in building the item.
			workspaceHelper.setPk(pkMap);
			workspaceHelper.setLoadPksItemsMenu(true);
    		itemMenu = workspaceHelper.getItemMenuByID(resourceID);

    		XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(itemMenu));

    		try{
    			PersistentLocalEntity configBlackList = null;
    			BigDecimal codUsu = ((AuthenticationInfo)ctx.getAutentication()).getUserID();

		      	configBlackList = ConfiguracaoRecursoHelper.getConfig(itemMenu.getResourceID() + ".showBlackListMessage", codUsu);

				// The blacklist message is shown only when the screen is blacklisted, the user has
				// no showBlackListMessage configuration for it, and isMaxDateFlex is false. Any
				// error, including a missing item, answers false.
				Boolean isBlackList = WorkspaceHelper.isBlackList(itemMenu.getResourceID()) && configBlackList == null && !FlexToHtml5Util.isMaxDateFlex();

				XMLUtils.addAttributeElement(ctx.getBodyElement(), "isLayoutBlackList", isBlackList);
    		} catch (Exception ignored){
				XMLUtils.addAttributeElement(ctx.getBodyElement(), "isLayoutBlackList", false);
    		}
			
		    
    	} finally {
    		WorkspaceHelper.releaseResources(workspaceHelper);
    		JapeSession.close(hnd);
    	}
    	
    	//realiza a contagem da abertura de forma assíncrona, após a resposta já ter sido montada
    	ServiceContext contexto = ServiceContext.getCurrent();
    	// This point is reached only when the try block finished, since an exception leaves
    	// through finally first, so failed openings are never counted. The context is captured
    	// here and made current inside the task because the body runs on another thread after the
    	// response is built.
    	AuthenticationInfo authInfo = (AuthenticationInfo) ServiceContext.getCurrent().getAutentication();
		final Object[] keys = authInfo.getCodigoAcesso();
		final ItemMenu finalItemMenu = itemMenu;
		final BigDecimal codUsu = ((AuthenticationInfo) ServiceContext.getCurrent().getAutentication()).getUserID();
		AsyncAction.AsyncTask t = new AsyncAction.AsyncTask("WorkspaceHelper.contabilizarAbertura", true, true);
		t.setTaskBody(new Runnable(){
			public void run() {
				try {
					ServiceContext.makeCurrent(contexto);
					WorkspaceHelper.contabilizarAbertura(finalItemMenu, codUsu, keys);
				} catch (Exception e) {
					// A failure inside the task is registered and rethrown on the worker thread;
					// it never reaches the caller of openItemMenu.
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01185", new IllegalStateException(e));				}
			}
		});
				
		AsyncAction.addTask(t);
    	
    }
    
    /**
     * Devolve os itens de menu do módulo especificado e os mais utilizados dele.
     * O atributo "moduleID" do elemento "criteria" da requisição é obrigatório.
     * 
     * @param ctx
     * @throws MGEModelException
     */
    public void getItensMenu(ServiceContext ctx) throws MGEModelException {
    	
    	// Requires criteria.moduleID and answers {"itens": ..., "topItens": ...} with the module's
    	// items and its most used ones.
    	JapeSession.SessionHandle hnd = null;
    	JdbcWrapper jdbc = null;
    	WorkspaceHelper workspaceHelper = null;
    	
    	try {
    		
    		Element criteriaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criteria");
    		BigDecimal moduleID = XMLUtils.getRequiredAttributeAsBigDecimal(criteriaElem, "moduleID");
    		
    		hnd = JapeSession.open();
    		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    		jdbc = dwfEntityFacade.getJdbcWrapper();
    		jdbc.openSession();
    		
    		workspaceHelper = new WorkspaceHelper(jdbc);
    		
    		Map<String, Object> result = new HashMap<String, Object>();
    		result.put("itens", workspaceHelper.getItensMenu(moduleID));
    		result.put("topItens", workspaceHelper.getItensMenuMaisUtilizadosPorModulo(moduleID));
    		
    		Gson gson = new Gson();
    		XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(result));
    		
    	} catch (Exception e) {
    		MGEModelException.throwMe(e);
    	} finally {
    		WorkspaceHelper.releaseResources(workspaceHelper);
    		JapeSession.close(hnd);
    	}
    	
    }
    
    /**
     * Devolve os itens de menu e a quantidade deles para montar o dashboard.
     * O elemento "params" do XML da requisição deve possuir os seguintes atributos:
     * limit - limite da paginação
     * offset - offset da paginação
     * search - texto da pesquisa com o filtro de iten de menu
     * 
     * @param ctx
     * @throws MGEModelException
     */
    public void getItensMenuDashboard(ServiceContext ctx) throws MGEModelException {
    	
    	JapeSession.SessionHandle hnd = null;
    	JdbcWrapper jdbc = null;
    	WorkspaceHelper workspaceHelper = null;
    	
    	try {
    		
    		Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
    		// A missing limit or offset becomes 0; what 0 means for paging is decided by
    		// WorkspaceHelper.getItensMenuDashboard.
    		int limit = XMLUtils.getAttributeAsBigDecimalOrZero(paramsElem, "limit").intValue();
    		int offset = XMLUtils.getAttributeAsBigDecimalOrZero(paramsElem, "offset").intValue();
    		String search = XMLUtils.getAttributeAsString(paramsElem, "search");
    		
    		hnd = JapeSession.open();
    		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    		jdbc = dwfEntityFacade.getJdbcWrapper();
    		jdbc.openSession();
    		
    		workspaceHelper = new WorkspaceHelper(jdbc);
    		
    		ItensMenuResult result = workspaceHelper.getItensMenuDashboard(limit, offset, search);
    		
    		Gson gson = new Gson();
    		XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(result));
    		
    	} catch (Exception e) {
    		MGEModelException.throwMe(e);
    	} finally {
    		WorkspaceHelper.releaseResources(workspaceHelper);
    		JapeSession.close(hnd);
    		JdbcWrapper.closeSession(jdbc);
    	}
    	
    }

	public void getItensMenuAtLevel(ServiceContext ctx) throws MGEModelException {
    	
    	JapeSession.SessionHandle hnd = null;
    	JdbcWrapper jdbc = null;
    	WorkspaceHelper workspaceHelper = null;
    	
    	try {
    		
    		// Without a level element, the root level is read (parent null) with access mode off.
    		Element levelElem = ctx.getRequestBody().getChild("level");
    		BigDecimal nuControlePai = null;
    		boolean accessMode = false;
    		
    		if (levelElem != null) { //Se nao for null tenho um nivel especifico
    			nuControlePai = XMLUtils.getAttributeAsBigDecimal(levelElem, "id");
    			accessMode = XMLUtils.getAttributeAsBoolean(levelElem, "accessMode");
    		}
    		
    		hnd = JapeSession.open();
    		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    		jdbc = dwfEntityFacade.getJdbcWrapper();
    		jdbc.openSession();
    		
    		workspaceHelper = new WorkspaceHelper(jdbc);
    		workspaceHelper.setAccessMode(accessMode);
    		
    		List<ItemMenu> itensMenu = workspaceHelper.getItensMenuAtLevel(nuControlePai);

    		// Serializes only the whitelisted ItemMenu fields. String.matches needs the whole name
    		// to match, so a field such as idExtra is skipped while id is kept. shouldSkipClass
    		// never skips a class.
    		GsonBuilder bgson = new GsonBuilder();
			bgson.setExclusionStrategies(new ExclusionStrategy() {

				@Override
				public boolean shouldSkipClass(Class<?> arg0) {
					return false;
				}

				@Override
				public boolean shouldSkipField(FieldAttributes field) {
					return !field.getName().matches("id|resourceID|iconType|descricao|apelido|onclick|temFilhos|contexto|path|iconURL|adicional|controle|showInfoTelaPersonalizada");
				}
			});
			
    		Gson gson = bgson.create();
    		
    		XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(itensMenu));
    		// Only the root request triggers syncViewsForAccessScreen, and it runs after the JSON
    		// has already been added.
    		if (nuControlePai == null) {
				AuthorizationLayerUtil.syncViewsForAccessScreen();
			}
    		
    	} catch (Exception e) {
    		MGEModelException.throwMe(e);
    	} finally {
    		WorkspaceHelper.releaseResources(workspaceHelper);
    		JapeSession.close(hnd);
    	}
    	
    }
    
    public void findItensMenu(ServiceContext ctx) throws MGEModelException {
    	
    	JapeSession.SessionHandle hnd = null;
    	JdbcWrapper jdbc = null;
    	WorkspaceHelper workspaceHelper = null;
    	
    	try {
    		
    		// The text child is required, limit defaults to 0 when absent, and controlePai may be
    		// null.
    		Element criteriaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criteria");
    		String textCriteria = XMLUtils.getRequiredContentChildAsString(criteriaElem, "text");
    		BigDecimal limit = XMLUtils.getAttributeAsBigDecimalOrZero(criteriaElem, "limit");
    		BigDecimal nuControlePai = XMLUtils.getAttributeAsBigDecimal(criteriaElem, "controlePai");
    		boolean accessMode = XMLUtils.getAttributeAsBoolean(criteriaElem, "accessMode");
    		
    		hnd = JapeSession.open();
    		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    		jdbc = dwfEntityFacade.getJdbcWrapper();
    		jdbc.openSession();
    		
    		workspaceHelper = new WorkspaceHelper(jdbc);
    		workspaceHelper.setAccessMode(accessMode);
    		
    		ItensMenuResult result = workspaceHelper.findItensMenu(textCriteria, limit.intValue(), nuControlePai);
    		
    		Gson gson = new Gson();
    		XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(result));
    		
    	} catch (Exception e) {
    		MGEModelException.throwMe(e);
    	} finally {
    		WorkspaceHelper.releaseResources(workspaceHelper);
    		JapeSession.close(hnd);
    	}
    	
    }
    
    public void findItensMenuV2(ServiceContext ctx) throws MGEModelException {
    	
    	JapeSession.SessionHandle hnd = null;
    	JdbcWrapper jdbc = null;
    	WorkspaceHelper workspaceHelper = null;
    	
    	try {
    		
    		Element criteriaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criteria");
    		String textCriteria = XMLUtils.getRequiredContentChildAsString(criteriaElem, "text");
    		BigDecimal limit = XMLUtils.getAttributeAsBigDecimalOrZero(criteriaElem, "limit");
    		BigDecimal nuControlePai = XMLUtils.getAttributeAsBigDecimal(criteriaElem, "controlePai");
    		boolean accessMode = XMLUtils.getAttributeAsBoolean(criteriaElem, "accessMode");
    		
    		hnd = JapeSession.open();
    		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    		jdbc = dwfEntityFacade.getJdbcWrapper();
    		jdbc.openSession();
    		
    		workspaceHelper = new WorkspaceHelper(jdbc);
    		workspaceHelper.setAccessMode(accessMode);
    		// V2 differs from findItensMenu by switching on ignoreV3OnClick and returning items
    		// grouped in a CategoryMenuResult.
    		workspaceHelper.setIgnoreV3OnClick(true);
    		
    		CategoryMenuResult result = workspaceHelper.findItensMenuV2(textCriteria, limit.intValue(), nuControlePai);
    		
    		Gson gson = new Gson();
    		XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(result));
    		
    	} catch (Exception e) {
    		MGEModelException.throwMe(e);
    	} finally {
    		WorkspaceHelper.releaseResources(workspaceHelper);
    		JapeSession.close(hnd);
    	}
    	
    }
    
    /**
     * Método para obter o motivo do bloqueio do controle
     * 
     * @param ctx
     * @throws MGEModelException
     */
    public void getBloqueioControle (ServiceContext ctx) throws MGEModelException {
    	
    	JapeSession.SessionHandle hnd = null;
    	JdbcWrapper jdbc = null;
    	
    	try {
    		Element configTelaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
	        String resourceID = XMLUtils.getRequiredAttributeAsString(configTelaElem, "resourceID");
	        
    		hnd = JapeSession.open();
    		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    		jdbc = dwfEntityFacade.getJdbcWrapper();
    		jdbc.openSession();
    		
    		// With no block info the answer is an empty JSON object; otherwise it holds the
    		// message and the blocking user's code.
    		InfoBloqueioControle info = MGEUtils.validaBloqueioControle(resourceID);
    		
    		Map<String,Object> data = new HashMap<String,Object>();
    		
    		if (info != null) {
    			data.put("mensagem", info.getMsg());
        		data.put("codUsu", info.getCodUsu());
    		}
    		
    		Gson gson = new Gson();
    		XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(data));
    		
    	} catch (Exception e) {
    		MGEModelException.throwMe(e);
    	} finally {
    		JapeSession.close(hnd);
    	}
    	
    }
    
    /**
     * Alias entry point. This method and the two that follow only forward to the public
     * implementations below.
     */
    public void saveHtml5PopUpChoice (ServiceContext ctx) throws MGEModelException {
    	changeHtml5ScreenConfig(ctx);
    }

    public void saveHtml5UseNewLayout (ServiceContext ctx) throws MGEModelException {
        saveHtml5UseNewLayoutChoice(ctx);
    }
    
    public void removeHtml5UseNewLayoutPopUpChoice (ServiceContext ctx) throws MGEModelException {
    	removeHtml5UseNewLayoutChoice(ctx);
    }
    
    /**
     * Grava a escolha do usuário sobre o uso da versão HTML5 de uma tela
     * 
     * @param ctx
     * @throws MGEModelException
     */
    public void changeHtml5ScreenConfig(ServiceContext ctx) throws MGEModelException {
    	
    	// Saves the user's HTML5 choice for a resource through WorkspaceHelper, using the core
    	// facade's JDBC wrapper rather than the DWF one.
    	JapeSession.SessionHandle hnd = null;
    	JdbcWrapper jdbc = null;
    	WorkspaceHelper workspaceHelper = null;
    	
    	try {
    		
    		Element configTelaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
	        String choice = XMLUtils.getRequiredAttributeAsString(configTelaElem, "choice");
	        String resourceID = XMLUtils.getRequiredAttributeAsString(configTelaElem, "resourceID");

    		hnd = JapeSession.open();
    		EntityFacade dwfCoreFacade = EntityFacadeFactory.getCoreFacade();
    		jdbc = dwfCoreFacade.getJdbcWrapper();
    		jdbc.openSession();
    		
    		workspaceHelper = new WorkspaceHelper(jdbc);
    		
    		workspaceHelper.saveHtml5PopUpChoice(choice, resourceID);
    		
    	} catch (Exception e) {
    		MGEModelException.throwMe(e);
    	} finally {
    		WorkspaceHelper.releaseResources(workspaceHelper);
    		JapeSession.close(hnd);
    	}
    	
    }
    
    /**
     * Removes the stored new-layout choice for a resource, through the core facade's JDBC wrapper.
     */
    public void removeHtml5UseNewLayoutChoice(ServiceContext ctx) throws MGEModelException {
    	
    	JapeSession.SessionHandle hnd = null;
    	JdbcWrapper jdbc = null;
    	WorkspaceHelper workspaceHelper = null;
    	
    	try {
    		
    		Element configTelaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
	        String resourceID = XMLUtils.getRequiredAttributeAsString(configTelaElem, "resourceID");

    		hnd = JapeSession.open();
    		EntityFacade dwfCoreFacade = EntityFacadeFactory.getCoreFacade();
    		jdbc = dwfCoreFacade.getJdbcWrapper();
    		jdbc.openSession();
    		
    		workspaceHelper = new WorkspaceHelper(jdbc);
    		
    		workspaceHelper.removeHtml5PopUpChoiceNewLayout(resourceID);
    		
    	} catch (Exception e) {
    		MGEModelException.throwMe(e);
    	} finally {
    		WorkspaceHelper.releaseResources(workspaceHelper);
    		JapeSession.close(hnd);
    	}
    	
    }
    
    /**
     * Saves the new-layout choice. controleResorce is optional and is forwarded as given, matching
     * the key suffix that getConfiguracaoTela reads.
     */
    public void saveHtml5UseNewLayoutChoice(ServiceContext ctx) throws MGEModelException {
    	
    	JapeSession.SessionHandle hnd = null;
    	JdbcWrapper jdbc = null;
    	WorkspaceHelper workspaceHelper = null;
    	
    	try {
    		
    		Element configTelaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
	        String choice = XMLUtils.getRequiredAttributeAsString(configTelaElem, "choice");
	        String resourceID = XMLUtils.getRequiredAttributeAsString(configTelaElem, "resourceID");
	        String controleResorce = XMLUtils.getAttributeAsString(configTelaElem, "controleResorce");
			
    		hnd = JapeSession.open();
    		EntityFacade dwfCoreFacade = EntityFacadeFactory.getCoreFacade();
    		jdbc = dwfCoreFacade.getJdbcWrapper();
    		jdbc.openSession();
    		
    		workspaceHelper = new WorkspaceHelper(jdbc);
    		
    		workspaceHelper.saveHtml5PopUpChoiceNewLayout(choice, resourceID, controleResorce);
    		
    	} catch (Exception e) {
    		MGEModelException.throwMe(e);
    	} finally {
    		WorkspaceHelper.releaseResources(workspaceHelper);
    		JapeSession.close(hnd);
    	}
    	
    }
    
    /**
     * Saves a generic choice for a resource; choiceKey is optional and is forwarded as null when
     * absent.
     */
    public void saveChoiceOption(ServiceContext ctx) throws MGEModelException {
    	
    	JapeSession.SessionHandle hnd = null;
    	JdbcWrapper jdbc = null;
    	WorkspaceHelper workspaceHelper = null;
    	
    	try {
    		
    		Element configTelaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
	        String choice = XMLUtils.getRequiredAttributeAsString(configTelaElem, "choice");
	        String resourceID = XMLUtils.getRequiredAttributeAsString(configTelaElem, "resourceID");
	        String choiceKey = XMLUtils.getAttributeAsString(configTelaElem, "choiceKey");

    		hnd = JapeSession.open();
    		EntityFacade dwfCoreFacade = EntityFacadeFactory.getCoreFacade();
    		jdbc = dwfCoreFacade.getJdbcWrapper();
    		jdbc.openSession();
    		
    		workspaceHelper = new WorkspaceHelper(jdbc);
    		
    		workspaceHelper.saveChoiceOption(choice, resourceID, choiceKey);
    		
    	} catch (Exception e) {
    		MGEModelException.throwMe(e);
    	} finally {
    		WorkspaceHelper.releaseResources(workspaceHelper);
    		JapeSession.close(hnd);
    	}
    	
    }
    
    /**
     * Loads the class named in the request through the context class loader and requires it to
     * implement ISignatureManager. newInstance needs an accessible no-argument constructor.
     * isRevoking must be exactly "true" to revoke; any other value requests a signature.
     */
    public void invokeSignatureManager(ServiceContext ctx) throws Exception {
    	
    	Element requestElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "request");
    	String className = XMLUtils.getRequiredAttributeAsString(requestElem, "className");
    	String message = XMLUtils.getRequiredAttributeAsString(requestElem, "message");
    	String params = XMLUtils.getRequiredAttributeAsString(requestElem, "params");
    	
    	boolean isRevoking = "true".equals(XMLUtils.getRequiredAttributeAsString(requestElem, "isRevoking"));

    	Class<?> signatureManagerClass = ClasspathUtils.getClassFromContextClassLoader(className);
    	
    	if (signatureManagerClass == null || !ISignatureManager.class.isAssignableFrom(signatureManagerClass)) {
    		throw new IllegalArgumentException("Classe inv\u00e1lida para assinatura digital: " + className);
    	}
    	
    	ISignatureManager signatureManager = (ISignatureManager) signatureManagerClass.newInstance();
    
    	if(isRevoking) {
    		signatureManager.revokeSignature(ctx, message, params);
    	} else {
    		signatureManager.requestSignature(ctx, message, params);
    	}
    	
    }
    
    /**
     * Obtém as informações de customização de um certo instanceName
     * 
     * @param ctx
     * @throws MGEModelException
     */
    public void getCustomizationInformation(ServiceContext ctx) throws MGEModelException {
    	
    	// Reads customization for an instance name or resource id and sends it as the JSON
    	// response. No Jape session is opened here, and the wrapper from the DWF facade is closed
    	// in finally.
    	JdbcWrapper jdbc = null;
    	
    	try {
    		
    		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
    		jdbc = dwfFacade.getJdbcWrapper();
    		
    		Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
    		
    		String nomeInstancia = XMLUtils.getAttributeAsString(params, "nomeInstancia");
    		String resourceID = XMLUtils.getAttributeAsString(params, "resourceID");
    		
    		JsonObject result = WorkspaceHelper.getCustomization(jdbc, nomeInstancia, resourceID);
    		
    		ctx.setJsonResponse(result);
    		
    	} catch (Exception e) {
    		MGEModelException.throwMe(e);
    	} finally {
    		JdbcWrapper.closeSession(jdbc);
    	}
    	
    }
    
    public void getRedirectRules(ServiceContext ctx) throws MGEModelException {
    	
    	try {

    		// Requires originResourceID, appName and toCheck in the JSON body; a missing member
    		// fails before any redirect is checked.
    		JsonObject requestBody = ctx.getJsonRequestBody();
    		String resourceID = requestBody.get("originResourceID").getAsString();
    		String appName = requestBody.get("appName").getAsString();
    		JsonArray resourcesToCheck = requestBody.get("toCheck").getAsJsonArray();

    		ScreenStatus screenStatus = ScreenStatus.getInstance("designsystem_redirects");

    		Set<String> resourceIdsToClose = new HashSet<String>();
    		// Collects each candidate whose redirect rule for this origin and app points back to
    		// the origin. With origin A, candidates B and C, and a rule from B to A, the answer is
    		// {"result": ["B"]}. The set drops repeated candidates.
    		for(JsonElement resourceToCheck : resourcesToCheck) {
				ScreenRedirect screenRedirect =
					screenStatus.getScreenRedirect(resourceID, appName, resourceToCheck.getAsString());

				if(screenRedirect != null && resourceID.equals(screenRedirect.getTo())) {
					resourceIdsToClose.add(resourceToCheck.getAsString());
				}
			}

    		JsonElement jsonElement = new Gson().toJsonTree(resourceIdsToClose);
    		JsonObject result = new JsonObject();

    		result.add("result", jsonElement);

    		ctx.setJsonResponse(result);

    	} catch (Exception e) {
    		e.printStackTrace();
    		MGEModelException.throwMe(e);
    	}
    	
    }
    
    /**
     * Envia um relatório de erro ao servidor de relatórios de erros
     * @param ctx Contexto atual
     * @throws MGEModelException caso haja algum erro
     */
    public void enviarRelatorioErro(ServiceContext ctx) throws MGEModelException {
    	
    	// Checks that user, password and problem are present, authenticates that user, and builds
    	// an ocorrencia XML with license, user, screen, version and screenshots. It then encrypts
    	// the XML, posts it, and puts the returned OS number on the response. Errors go through
    	// throwExceptionRollingBack.
    	JapeSession.SessionHandle hnd = null;
    	JdbcWrapper jdbc = null;
    	WorkspaceHelper workspaceHelper = null;

    	try {
    		
    		hnd = JapeSession.open();
    		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    		jdbc = dwfEntityFacade.getJdbcWrapper();
    		jdbc.openSession();
    		
    		Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
    		
    		String usuario = XMLUtils.getAttributeAsString(params, "usuario");
    		
    		if (StringUtils.isEmpty(usuario)) {
    			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01186", new Exception(I18nServerSideBundle.getString("msgIncluirOSInformarUsuario", WorkspaceSPBean.class)));
    		}
    		
    		String senha = XMLUtils.getAttributeAsString(params, "senha");
    		
    		if (StringUtils.isEmpty(senha)) {
    			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01187", new Exception(I18nServerSideBundle.getString("msgIncluirOSInformarSenha", WorkspaceSPBean.class)));
    		}
    		
    		// The password arrives Base64-encoded and is decoded here, before validarUsuario
    		// compares it with the stored value.
    		senha = new String(Base64Impl.decode(senha));
    		
    		String problema = XMLUtils.getContentChildAsString(params, "problema");
    		
    		if (StringUtils.isEmpty(problema)) {
    			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01188", new Exception(I18nServerSideBundle.getString("msgIncluirOSInformarProblema", WorkspaceSPBean.class)));
    		}
    		
    		validarUsuario(dwfEntityFacade, usuario, senha);
    		
    		AuthenticationInfo authenticationInfo = (AuthenticationInfo)ctx.getAutentication();
    		
    		Timestamp now = new Timestamp(System.currentTimeMillis());
    		DateFormat ddmmyyyyhhmmssBarra = new SimpleDateFormat("dd/MM/yyyy' 'HH:mm:ss");
    		
    		String parceiroLicensa = "";
    		String nomeParceiroLicensa = "";
    		
    		SASComm.PatternInfo patternInfo = SASComm.getPatternInfo();
    		if (patternInfo != null) {
    			parceiroLicensa = patternInfo.getClientId();
    			nomeParceiroLicensa = patternInfo.getClientName();
    		}
    		
    		String resourceID = XMLUtils.getAttributeAsString(params, "resourceID");
    		
    		String telaOcorrencia = "";
    		String menuOcorrencia = "";
    		
    		// Screen name and menu location are filled only when a resourceID is sent. The »
    		// separator is replaced, so path "Comercial" and screen "Pedidos" give "Comercial >>
    		// Pedidos".
    		if (StringUtils.isNotEmpty(resourceID)) {
    			workspaceHelper = new WorkspaceHelper(jdbc);
    			WorkspaceHelper.Controle controle = workspaceHelper.getControleByID(resourceID);
    			telaOcorrencia = StringUtils.getNullAsEmpty(controle.getDescricao());
    			
    			ItemMenu itemMenu = workspaceHelper.getItemMenuByID(resourceID);
    			menuOcorrencia = (itemMenu.getPath() != null ? itemMenu.getPath() + " \u00bb " : "") + telaOcorrencia;
    			menuOcorrencia = StringUtils.replaceString(menuOcorrencia, " \u00bb ", " >> ");
    		}
    		
    		String parameterId = "CFGRPRERRORSKW";
    		
    		// parametroId tells the report server which configuration applies; this profile sends
    		// CFGRPRERRORJVW instead of the default value.
    		if (ApplicationProfileManager.getInstance().isJivaW()) {
    			parameterId = "CFGRPRERRORJVW";
    		}
    		
    		String descProblema = XMLUtils.getContentChildAsString(params, "descProblema");
    		String imageBase64Tela = XMLUtils.getContentChildAsString(params, "imageBase64Tela");
    		String imageBase64Workspace = XMLUtils.getContentChildAsString(params, "imageBase64Workspace");
    		
    		Element ocorrenciaElem = new Element("ocorrencia");
    		XMLUtils.addAttributeElement(ocorrenciaElem, "parceiro", parceiroLicensa);
    		XMLUtils.addAttributeElement(ocorrenciaElem, "nomeParceiro", nomeParceiroLicensa);
    		XMLUtils.addAttributeElement(ocorrenciaElem, "usuario", authenticationInfo.getUserID());
    		XMLUtils.addAttributeElement(ocorrenciaElem, "nomeUsuario", authenticationInfo.getName());
    		// Free-text fields pass through removeCaracteresEspeciais, while the Base64
    		// screenshots go into CDATA unchanged.
    		XMLUtils.addCDATAContentElement(ocorrenciaElem, "telaOcorrencia", NFeUtils.removeCaracteresEspeciais(telaOcorrencia));
    		XMLUtils.addCDATAContentElement(ocorrenciaElem, "localizacaoTela", NFeUtils.removeCaracteresEspeciais(menuOcorrencia));
    		XMLUtils.addAttributeElement(ocorrenciaElem, "resourceID", resourceID);
    		XMLUtils.addAttributeElement(ocorrenciaElem, "versaoSistema", getVersaoSistema());
    		XMLUtils.addAttributeElement(ocorrenciaElem, "dataHoraOcorrencia", ddmmyyyyhhmmssBarra.format(now));
    		XMLUtils.addAttributeElement(ocorrenciaElem, "parametroId", parameterId);
    		XMLUtils.addCDATAContentElement(ocorrenciaElem, "problema", NFeUtils.removeCaracteresEspeciais(problema));
    		XMLUtils.addCDATAContentElement(ocorrenciaElem, "descProblema", NFeUtils.removeCaracteresEspeciais(descProblema));
    		XMLUtils.addCDATAContentElement(ocorrenciaElem, "imageBase64Tela", imageBase64Tela);
    		XMLUtils.addCDATAContentElement(ocorrenciaElem, "imageBase64Workspace", imageBase64Workspace);
    		
    		Element requestBodyElem = new Element("requestBody");
    		requestBodyElem.addContent(ocorrenciaElem);
    		
    		Element serviceRequestElem = new Element("serviceRequest");
    		serviceRequestElem.addContent(requestBodyElem);
    		
    		String serviceRequestCodificado = codificarRequisicao(serviceRequestElem);
    		// The system property overrides the report server address; when it is empty, the hub
    		// host is used.
    		String enderecoServidor = System.getProperty("endereco.servidor.relatorio.erros");
    		
    		if (StringUtils.isEmpty(enderecoServidor)) {
    			enderecoServidor = HubClient.getHost();
    		}
    		
    		// Whether or not the address ends in a slash, the final URL has exactly one slash
    		// before errorReport.
    		StringBuffer url = new StringBuffer();
    		url.append(enderecoServidor);
    		
    		//Verifica se já possuía uma barra no final do endereço que deve ser utilizado, se não possuir é incluida
    		url.append(enderecoServidor.charAt(enderecoServidor.length() - 1) == '/' ? "errorReport" : "/errorReport");
    		
    		HttpClient hc = new HttpClient();
    		PostMethod postMethod = null;
    		
    		try {
    			
    			postMethod = new PostMethod(url.toString());
    			postMethod.setRequestHeader("Content-Type", "application/xml");
    			
    			// The body is sent as application/xml in ISO-8859-1. A connection error and any
    			// status other than 200 become two distinct registered errors.
    			RequestEntity requestEntity = new StringRequestEntity(serviceRequestCodificado, "application/xml", "ISO-8859-1");
    			
    			postMethod.setRequestEntity(requestEntity);
    			int result = 0;
    			
    			try {
    				result = hc.executeMethod(postMethod);
    			} catch (Exception e) {
    				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01189", new Exception(I18nServerSideBundle.getString("msgErroConexaoServidor", WorkspaceSPBean.class)));
    			}
    			
    			if (result != HttpStatus.SC_OK) {
    				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01190", new Exception(I18nServerSideBundle.getString("msgErroExecutarServico", WorkspaceSPBean.class, result)));
    			}
    			
    			//Grava a OS no response
    			byte[] response = postMethod.getResponseBody();
    			
    			// An empty response body leaves the answer without numOS. Otherwise numOS is
    			// copied from responseBody when that element exists.
    			if (response.length > 0) {
    				Document doc = XMLUtils.buildDocumentFromStream(new ByteArrayInputStream(response));
    				Element responseElem = doc.getRootElement();
    				Element responseBodyElem = XMLUtils.getChild(responseElem, "responseBody");
    				
    				if(responseBodyElem != null) {
    					String numOS = XMLUtils.getAttributeAsString(responseBodyElem, "numOS");
    					ctx.getBodyElement().setAttribute("numOS", numOS);
    				}
    			}
    			
    		} finally {
    			// The HTTP connection is released whether the post succeeded or failed.
    			if(postMethod != null) postMethod.releaseConnection();
    		}
    		
    	} catch (Exception e) {
    		throwExceptionRollingBack(e);
    	} finally {
    		WorkspaceHelper.releaseResources(workspaceHelper);
    		JdbcWrapper.closeSession(jdbc);
    		JapeSession.close(hnd);
    	}
    	
    }
    
    /**
     * Faz a autenticação do usuário recebido na requisição
     * @param dwfEntityFacade Façade dwf
     * @param usuario Usuário
     * @param senha Senha
     * @throws Exception caso haja impedimento
     */
    @SuppressWarnings("unchecked")
	private void validarUsuario(EntityFacade dwfEntityFacade, String usuario, String senha) throws Exception {
    	
    	// Case-insensitive lookup through a bound parameter; when several users match, only the
    	// first one returned is checked.
    	FinderWrapper finderUsuario = new FinderWrapper("Usuario", "upper(this.NOMEUSU) = ?", new Object[] { usuario.toUpperCase() });
    	Collection<DynamicVO> usuarios = dwfEntityFacade.findByDynamicFinderAsVO(finderUsuario);

    	DynamicVO usuarioVO = null;
    	
        if (usuarios.isEmpty()) {
        	throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01191", new Exception(I18nServerSideBundle.getString("msgUsuarioInexistente", WorkspaceSPBean.class)));
        }
        
        usuarioVO = usuarios.iterator().next();

        String interno = usuarioVO.asString("INTERNO");
        
        // A user with no stored INTERNO value is compared against the formatted empty string.
        if (interno == null) {
        	interno = PasswordFormat.format("");
        }
        
        String msgErro = I18nServerSideBundle.getString("msgUsuarioInvalido", WorkspaceSPBean.class);
        
        // Two stored formats exist. A 10-character value is compared with PasswordFormat.format of
        // the password; any other length is compared with getSenhaHexMD5 of the stored user name
        // and the password. Both mismatches raise the same registered error.
        if (interno.length() == 10) {
        	if (!PasswordFormat.format(senha).equals(interno)) {
        		throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01192", new IllegalArgumentException(msgErro));
        	}
        } else {
        	String senhaHex = PasswordFormat.getSenhaHexMD5(usuarioVO.asString("NOMEUSU"), senha);        	
        	if (!interno.equals(senhaHex)) {
        		throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01192", new IllegalArgumentException(msgErro));
        	}
        }
        
        // Correct credentials are not enough: PERMREPERRO must also be true before the report is
        // sent.
        boolean permReportaErro = usuarioVO.asBoolean("PERMREPERRO");

    	if (!permReportaErro) {
    		throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01193", new IllegalArgumentException(I18nServerSideBundle.getString("msgSemAutorizacaoReportarErros", WorkspaceSPBean.class)));
        }
        
    }
    
    /**
     * Devolve a versão configurada no servidor
     * @return String versão do sistema
     * @throws Exception caso não tenha sido possível obter a versão 
     */
    private String getVersaoSistema() throws Exception {
    	
    	// An empty parameter defaults to "1.0" before ComercialNFEUtils.modificaStrVersao reshapes
    	// it.
    	String paramVersaoSistema = (String) MGECoreParameter.getParameter("sankhyaw.core.version");
    	
    	if (StringUtils.isEmpty(paramVersaoSistema)) {
    		paramVersaoSistema = "1.0";
    	}
    	
    	return ComercialNFEUtils.modificaStrVersao(paramVersaoSistema);
    	
    }
    
    /**
     * Codifica um elemento xml; a versão de bytes é criptografada pelo CryptedOutputStream e
     * após criptografados os bytes são convertidos para um novo objeto String 
     * @param requisicaoElem OS em formato <serviceRequest>
     * @return OS codificada
     * @throws Exception caso ocorra algum erro de codificação
     */
    private String codificarRequisicao(Element requisicaoElem) throws Exception {
    	
    	// The writer must be closed before toByteArray is read; otherwise bytes still buffered in
    	// the PrintWriter or the encrypting stream would be missing. new String(byte[]) decodes
    	// the encrypted bytes with the platform default charset.
    	String requisicao = XMLUtils.elementToString(requisicaoElem);
    	
    	ByteArrayOutputStream byteArrayOutput = new ByteArrayOutputStream(requisicao.length());
    	CryptedOutputStream cryptedOutput = new CryptedOutputStream(byteArrayOutput);
    	
    	PrintWriter writer = new PrintWriter(cryptedOutput);
    	
    	writer.print(requisicao);
    	
    	writer.flush();
    	writer.close();
    	
		cryptedOutput.flush();
		cryptedOutput.close();
		
    	String serviceRequestCodificado = new String(byteArrayOutput.toByteArray());
    	
    	return serviceRequestCodificado;
    	
    }
	
	/**
	 * Gson writes this as hot (most used items) and latest (recently opened items); the field
	 * names are the JSON keys.
	 */
	public static class HistoryAccess {
		List<ItemMenu> hot;
		List<ItemMenu> latest;
	}
    
    /**
     * Representa as informações de Startup importantes
     */
    public static class StartupInfo {
    	
    	
    	/**
    	 * Both come from SystemBinaryInfo. buildDate is formatted with EnvironmentUtil's standard
    	 * date format and stays null without build data.
    	 */
    	String buildDate;
    	long revisionNumber;
    	
    	boolean clientGoogleAnalyticsEnabled;
    	
    	boolean isEvo;
    	
    	boolean isAdministrator; //Indica que o usuário logado tem acesso à tela de administração de servidores
    	
    	boolean isAlterarSenha; //Indica que o usuário logado deve alterar a senha
    	
    	boolean isB2B; //Indica se a conexão atual é um cliente B2B
    	int codParc; //Código do parceiro do usuário logado
    	int b2BContactCode; //Código do contato do cliente B2B
    	String b2BContactName; //Nome do contato do cliente B2B
    	
    	boolean isShowMeldariaStoreTip;
    	boolean isShowJivaPlaceTip;
    	
    	int userID; //Código do usuário logado
    	String locale; //Localização do usuário logado (ex.: pt_BR)
    	String userName; //Nome do usuário logado
    	
    	long dtLastAccessLong; //Data do último acesso
    	String dtLastAccess; //Data do último acesso formatada
    	String hrLastAccess; //Hora do último acesso formatada
    	
    	String systemVersion;
    	
    	boolean isCaixa; //Indica se o usuário logado é caixa
    	boolean isBloqMovContaPDV;
    	boolean isShowJivaWelcomeToMeldaria;
    	
    	boolean isShowEvoTour;
    	
    	boolean isRandomWallpaper; //Se TRUE indica que o wallpaper está configurado como "Aleatório" e o valor retornado em "wallpaper" corresponde ao wallpaper sorteado para o usuário logado
    	
    	boolean usaprimsistema; //Se TRUE indica que o usuário logado prefere utilizar aprimoramentos quando estiver utilizando o sistema.
    	boolean redirectCallAssist; //Se TRUE indica que os pedidos de suporte devem ser redirecionados à assistência remota.
    	
    	/**
    	 * 1 when the parameter leaves tabs to each user, otherwise 0; filled only for the profile
    	 * checked in getStartupData.
    	 */
    	int multiAbasPorUsuario;
    	boolean utilizaMultiAbas;
    	
    	String wallpaper; //Nome do wallpaper do usuário logado
    	
    	String launchMode;
    	
    	String viewMenuMode;
    	
    	List<ItemMenu> telasInicializacao; //Os itens de menu que estão configurados para uma abertura automática quando o usuário logar
    	
    	List<ItemMenu> telasInCookie = new ArrayList<ItemMenu>(); //As telas informadas na requisição, que estavam abertas quando o usuário deslogou
    	
    	boolean showVersaoEncerradaIcon;
    	
    	boolean showOpcaoGapsGestao; // Indica que o usuário não ignorou o aviso de que há rotinas de gestão com novas opções.

		boolean showAvisoSistemas; // Indica que o usuário não ignorou o aviso de que há novas opções nas rotinas de sistemas.
    	
    	
    	String tokenLoginUnico; //Se "!= null" indica que o usuário foi logado através do login único.
    	
    	List<String> userProfiles;
    	List<String> userProcesses;
    	
    	boolean credentialsCompleted;
    	
    	HistoryAccess historyAccess;
    	
	    List<CardGadget> cards;
	    
	    boolean isSingleSingOn; // Se o acesso atual possui single sign-on
		
		/**
		 * HTTP session id of the startup request.
		 */
		String sid;

		String accountId;
		String accountToken;
		String accountLastShowedWelcome;
		boolean isAccountSupport; // Usuário da empresa é suporte realizado através da conta
		List<String> accountRoles; // Papéis do usuário da empresa na conta
		String accountUserName;
		String accountEmail;
		boolean isAccountEnabled;
		boolean isMostrarPacotesNabuscaAtivo;
		boolean isAcceptPolitic;
		boolean showPopupRegisterDB;
		
	    boolean isGestor;
	    int corpclubWelcomeTries;
	    boolean corpclubShowWelcome;
		boolean corpclubShowTimeValid;
		
		boolean canUseWalkme;
		String sas;
		String tradingName;
		String osName;
		boolean isManagementAlertsEnabled;
		boolean hasCreditPortalNotice;
		boolean isShowCustomScreenTour;
		String accountInfoRememberDate;
		String accountInfoRememberClick;
		
		/**
		 * Encoded internal password from AccountHelper; filled only for enabled accounts.
		 */
		String sorteado;

		String clientId;

		/**
		 * One of producao, teste or treinamento.
		 */
		String environment;

		String applicationServerName;
		String applicationServerVersion;
		String dbName;
		String dbVersion;
		String dbId;
		String dbScriptVersion;
		/**
		 * Per-resource access counts from getAccessedScreens; empty when the query fails.
		 */
		List<AccessedScreens> accessedScreens;
		boolean canUpdateBFFModules;
    }
    
    /**
     * True when the user has a TSIAVI notice with identifier PORTAL_CREDITO_1 and no TSIRAV row
     * for that notice. It opens its own wrapper from the DWF facade and closes it in finally. Any
     * error is printed and answered with false.
     */
    public boolean hasCreditPortalNotice(BigDecimal codUsu) throws MGEModelException {
    	NativeSql sql= null;
    	JdbcWrapper jdbc = null;
    	boolean result = false;
    	    	
    	try {
    		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        	jdbc = dwfEntityFacade.getJdbcWrapper();

    		sql = new NativeSql(jdbc);
    		
    		sql.appendSql(" SELECT ");
    		sql.appendSql("     NUAVISO ");
    		sql.appendSql(" FROM  ");
    		sql.appendSql(" \tTSIAVI AVI");
    		sql.appendSql(" WHERE ");
    		sql.appendSql("     IDENTIFICADOR = 'PORTAL_CREDITO_1' ");
    		sql.appendSql(" AND CODUSU = :CODUSU ");
    		sql.appendSql(" AND NOT EXISTS (SELECT  ");
    		sql.appendSql(" \t\t\t\t\tRAV.NUAVISO ");
    		sql.appendSql(" \t\t\t\tFROM ");
    		sql.appendSql(" \t\t\t\t\tTSIRAV RAV ");
    		sql.appendSql(" \t\t\t\tWHERE ");
    		sql.appendSql(" \t\t\t\t\tRAV.NUAVISO = AVI.NUAVISO ");
    		sql.appendSql(" \t\t\t\tAND CODUSU = :CODUSU) ");
    		
    		sql.setNamedParameter("CODUSU", codUsu);

    		ResultSet resultSet = sql.executeQuery();

    		if(resultSet.next()) {
    			result = true;
    		}

    	}catch(Exception e){
    		e.printStackTrace();
			
    		return result;
		} finally {
			NativeSql.releaseResources(sql);
    		JdbcWrapper.closeSession(jdbc);
		}
    	return result;  
    }
    
	/**
	 * Product name and version come from JDBC metadata. dbId is filled only in production and is
	 * "" otherwise. The script version comes from TSIPAR key VERSAOATUALDB when non-null. An error
	 * stops filling and keeps the keys already set.
	 */
	private Map<String, String> getDbInfo(JapeSession.SessionHandle hnd, JdbcWrapper jdbc) {
		Map<String, String> infoMap = new HashMap<String, String>();
		try {

			DatabaseMetaData dbMetadata = jdbc.getConnection().getMetaData();
			infoMap.put("dbName", dbMetadata.getDatabaseProductName());
			infoMap.put("dbVersion", dbMetadata.getDatabaseProductVersion());
			String dbUUId = RegistroBaseHelper.isProducao() ? RegistroBaseHelper.getUUId().toString() : "";
			infoMap.put("dbId", dbUUId);

			NativeSql nativeSql = new NativeSql(jdbc);
			nativeSql.appendSql("SELECT INTEIRO FROM TSIPAR WHERE CHAVE = 'VERSAOATUALDB'");
			ResultSet rs =  nativeSql.executeQuery();
			if (rs.next() && rs.getString(1) != null) {
				infoMap.put("dbScriptVersion", rs.getString(1));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return infoMap;
	}

    /**
     * Picks name and version from the Java version: a version starting with 1.7 yields a fixed
     * pair, and any other reads the version through MBeanUtils. An error leaves the map partly or
     * fully empty.
     */
    private Map<String, String> getApplicationServerInfo() {
		Map<String, String> infoMap = new HashMap<String, String>();
		try {

			if (EnvironmentUtil.getJavaVersion().startsWith("1.7")){
				infoMap.put("name", "JBoss");
				infoMap.put("version", "4.0.5");
			} else {
				infoMap.put("name", "Wildfly");
				infoMap.put("version", MBeanUtils.getApplicationServerVersion());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
    	return infoMap;
	}

	/**
	 * Counts the user's accesses per resource in TSIACM since dbDate() minus 60, excluding user
	 * code 0, ordered by resource id. Rows A, A, B give (A, 2) and (B, 1). An error is printed,
	 * and the entries read so far are returned.
	 */
	private List<AccessedScreens> getAccessedScreens(JapeSession.SessionHandle hnd, JdbcWrapper jdbc, BigDecimal codUsu) {
		List<AccessedScreens> accessedScreens = new ArrayList<AccessedScreens>();
		try {

			NativeSql nativeSql = new NativeSql(jdbc);
			nativeSql.appendSql(" SELECT ");
			nativeSql.appendSql(" \tA.RESOURCEID, ");
			nativeSql.appendSql("\tcount(1) as ACCESSCOUNT ");
			nativeSql.appendSql(" FROM ");
			nativeSql.appendSql(" \tTSIACM A ");
			nativeSql.appendSql(" WHERE ");
			nativeSql.appendSql(" \tA.DHACESSO >= dbDate() -60 ");
			nativeSql.appendSql(" \tAND A.CODUSU = :CODUSU ");
			nativeSql.appendSql(" \tAND A.CODUSU != 0 ");
			nativeSql.appendSql(" GROUP BY ");
			nativeSql.appendSql(" \tA.RESOURCEID ");
			nativeSql.appendSql(" ORDER BY ");
			nativeSql.appendSql(" \tA.RESOURCEID ");

			nativeSql.setNamedParameter("CODUSU", codUsu);

			ResultSet rs = nativeSql.executeQuery();

			while (rs.next()) {

				String resourceId = rs.getString("RESOURCEID");
				int accessCount = rs.getInt("ACCESSCOUNT");

				accessedScreens.add(new AccessedScreens(resourceId, accessCount));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return accessedScreens;
	}
    
	
}
