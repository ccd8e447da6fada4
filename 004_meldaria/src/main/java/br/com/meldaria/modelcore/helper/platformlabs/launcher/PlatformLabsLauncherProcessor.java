package br.com.meldaria.modelcore.helper.platformlabs.launcher;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.helper.workspace.WorkspaceHelper;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.skw.environment.upd.module.ModuleVersionPkgService;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.jboss.util.NotImplementedException;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Builds the launcher page for a labs app and rewrites menu onclick URLs so a screen opens either
 * in its V3 version or in its original one. The choice depends on screen status, gates, the
 * session flag and the user's saved choice.
 */
public class PlatformLabsLauncherProcessor {

    private static final String FORCE_USE_V3 = "forceusev3";

    private static final String IGNORE_USE_V3 = "ignorepartnerv3";
    private static final String IS_BETA_PARTNER = "isbetapartner";

    private static final String IS_BETA_PARTNER_CONVIVENCIA = "isbetapartnerconvivencia";

    private static final Gson GSON_PARSER = new Gson();

    private final static String REQUIRED_MESSAGE_ERROR = "\u00e9 necess\u00e1rio informar o %s";
    /**
     * Parametro de URL que indica tentativa de carregar novo layout
     */
    private final static String NEW_LAYOUT_URI_PARAM = "isPlatformLabs=true";

    private final static String NATIVE_V3_URI_PARAM = "nativeV3=true";

    /**
     * Parâmetro de URL que define se existe a possibilidade de o usuário alterar o layout para versões antigas.
     */
    private final static String CAN_CHANGE_LAYOUT_PARAM = "changeLayoutV3=";

    /**
     * Indica que a tela esta sendo acessada pela primeira vez com o gate de campanha ativa
     */
    private final static String FIRST_LOAD_V3_PARAM = "&firstLoadConv=";

    private final static String EXISTIS_V3_LAYOUT_PARAM = "&V3=";

    private final static String OLD_MODULE_NAME_PARAM = "&defaultModuleName=";

    private final static String NEW_MODULE_NAME_PARAM = "&V3ModuleName=";

    private final static String IS_USING_V3_PARAM = "&usingV3=";


    /**
     * Parâmetro de sessão para verificar se a tela deve ser carregada em uma versão anterior.
     */
    private final static String USE_OLD_LAYOUT_PARAM = ".useOldLayout";
    /**
     * parâmetro que indica que a tela deve carregar em uma nova versão, dado ação de alteração do usuário.
     */
    private final static String NEW_LAYOUT_V2 = "newLayoutSupChoice=";

    /**
     * Parâmetro que indica a versão em uso.
     */
    private final static String LEGACY_LAYOUT_IN_USE = "&legacyLayoutInUse=";

    /**
     * Módulo responsável por guardar os dados de direcionamento.
     */
    public final static String MODULE_REDIRECT_SCREEN = "designsystem_redirects";
    /**
     * Caminho para o arquivo contendo a lista de arquivos e seus checksum.
     * %s ira receber o nome do modulo ao buscar o arquivo manifest.
     */
    private String manifestTemplatePath = "";

    /**
     * Chave do arquivo principal de js.
     */
    private String mainJSKey = "";

    /**
     * Chave do arquivo principal de css.
     */
    private String mainCSSKey = "";

    /**
     * Conteúdo do template carregado
     */
    private StringBuffer launcherTemplate = null;

    /**
     * O processador vai agir com base nessa estrategia
     */
    private LaunchProcessorStrategy strategy = null;

    /**
     * Nome da aplicação
     */
    private String applicationName = null;

    /**
     * Nome do arquivo de template
     */
    private String templateName = null;

    /**
     * Servlet context para acessar bytes de algum arquivo na estrutura do projeto
     */
    private ServletContext servletContext;

    /**
     * Módulo de onde a ação ocorreu
     */
    private String moduleID;

    /**
     * Objeto que guarda a autenticação do usuário logado
     */
    private AuthenticationInfo authInfo;

    /**
     * Url original que invocou a ação
     */
    private String uri;

    /**
     * Classe base utilizada para carregar arquivos
     */
    private Class<?> baseClass;

    /**
     * Informe de querystring complementar da URL.
     */
    private String queryString;

    /**
     * ID da tela normalizado, sem variação ou adicional.
     */
    private String resourceID;

    /**
     * ID da original, sem tratamento de variação ou adicional para manter informação das telas filhas.
     */
    private String originalResourceID;

    /**
     * Construtor padrão
     *
     * @param processorStrategy estratégia de processamento
     * @throws Exception
     */
    public PlatformLabsLauncherProcessor(final LaunchProcessorStrategy processorStrategy) throws Exception {
        this.strategy = processorStrategy;


        if (this.strategy == processorStrategy) {
            this.initReactContext();
        } else {
            throw (NotImplementedException) SKError.registry(TSLevel.ERROR, "CORE_E07593",
                new NotImplementedException(String.format("Strategy %s ainda não implementado", this.strategy))
            );
        }
    }

    private void initReactContext() {
        this.templateName = "PlatformLabsLauncherTemplate.html";
        this.manifestTemplatePath = "labsApps/%s/build/asset-manifest.json";
        this.mainJSKey = "main.js";
        this.mainCSSKey = "main.css";
    }

    /**
     * Obtem o nome da aplicação, via URI
     *
     * @param itemMenu
     * @return
     */
    private static String getAppName(final WorkspaceHelper.ItemMenu itemMenu) {
        if (itemMenu == null) {
            return "";
        }
        String uri = itemMenu.getOnclick();
        // Keeps the file name between the last '/' and the last '.' of the path before '?'. For
        // example, "/mge/cad.flex?a=1" gives "cad". Without a '?', substring throws.
        uri = uri.substring(0, uri.indexOf('?'));
        return uri.substring(uri.lastIndexOf("/") + 1, uri.lastIndexOf("."));
    }

    /**
     * Processa se existe uma instrução de redirecionamento de tela para V3
     *
     * @param itemMenu e seu atributo ID
     * @param controlResourceId  resourceID de controle
     */
    public static ScreenRedirect proccessRedirect(WorkspaceHelper.ItemMenu itemMenu, final String controlResourceId) {
        JdbcWrapper jdbc = null;
        WorkspaceHelper wHelper = null;
        WorkspaceHelper.ItemMenu itemMenuRedirect = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            ScreenStatus screenStatus = ScreenStatus.getInstance(MODULE_REDIRECT_SCREEN);
            ScreenRedirect screenRedirect = screenStatus.getScreenRedirect(itemMenu.getResourceID(), getAppName(itemMenu), controlResourceId);
            if (screenRedirect == null) return null;
            wHelper = new WorkspaceHelper(jdbc);
            wHelper.setAccessMode(true);
            itemMenuRedirect = wHelper.getItemMenuByIdOrNull(screenRedirect.getTo());
            if (itemMenuRedirect == null) return null;
            String onClick = itemMenuRedirect.getOnclick();
            // A redirect is used only when the target menu item exists and its onclick already
            // opens in V3 (usingV3=S). Otherwise null is returned.
            boolean hasNewLayout = (onClick.indexOf(IS_USING_V3_PARAM + "S") > -1);
            if (hasNewLayout == false) return null;
            return screenRedirect;
        } catch (Exception ex) {
            // Any failure, including a missing '?' in the onclick, gives no redirect.
            ex.printStackTrace();
            return null;
        } finally {
            // Runs on the early returns too, so the helper and the JDBC session are released on
            // every path.
            WorkspaceHelper.releaseResources(wHelper);
            JdbcWrapper.closeSession(jdbc);
        }

    }


    /**
     * Processa o onClick para verificar se existe uma versão da tela em javascript, se houver, verificar se o usuario
     * participa de pilotos específicos para acesso, se nao, carregar a tela em sua versão de origin.
     *
     * @param onClick  onClick a ser tratado
     * @param itemMenu e seu atributo ID
     * @return
     */
    public static String processDsOnclick(final Class<?> baseClass, String onClick, final WorkspaceHelper.ItemMenu itemMenu) {
        String originalOnClick = onClick;
        String moduleName = "";
        try {

            String uri = onClick;
            moduleName = getMgeModuleNameFromURI(uri);
            uri = uri.substring(0, uri.indexOf('?'));
            final String originalResourceID = itemMenu.getResourceID();
            final String resourceID = normalizeResourceID(originalResourceID);
            // When a module named "<module>-bff" exists, V3 loads from that module.
            // markAppToOpenInNewLayout then also sets the item's framework version to "3".
            boolean isUsingBffModule = ModuleVersionPkgService.existByName(moduleName + "-bff");
            final String newModuleName = isUsingBffModule ? moduleName + "-bff" : moduleName;
            final String appName = getAppName(itemMenu);
            final PlatformLabsLauncherProcessor launcherLabsProcessor = new PlatformLabsLauncherProcessor(
                    LaunchProcessorStrategy.REACT_APP
            ).moduleID(appName).uri(uri).baseClass(baseClass).queryString(onClick).resourceID(resourceID).originalResourceID(originalResourceID);
            // Identifica se a URL ja  tenta carregar um botão que SEMPRE deve carregar a nova versão de React
            if(launcherLabsProcessor.containsNativeV3Param()){
                onClick = launcherLabsProcessor.markAppToOpenInNewLayout(onClick,moduleName,moduleName,itemMenu,false,isUsingBffModule);
                return normalizeUrlAfterParameter(onClick);
            }

            // Identifica se a URL ja  tenta carregar a nova versão de React
            if (launcherLabsProcessor.containsNewLayoutParam()) {
                onClick = launcherLabsProcessor.markAppToOpenInNewLayout(onClick,moduleName,newModuleName,itemMenu,false,isUsingBffModule);
                return normalizeUrlAfterParameter(onClick);
            }
            // Existence and status are looked up in the module V3 would load from, which is the
            // "-bff" one when present.
            ScreenStatus screenStatusService = ScreenStatus.getInstance(newModuleName);
        
            // Segue fluxo de decisao se existe ou não uma versão do módulo em desenho v3.
            if (screenStatusService.existsOnModule(appName) == false) {
                return normalizeUrlAfterParameter(onClick);
            }
            // Added before the status checks, so every URL returned from here on carries V1 for a
            // .flex screen and V2 otherwise.
            onClick += LEGACY_LAYOUT_IN_USE + ((onClick.indexOf(".flex") > -1) ? "V1" : "V2");
            // Guarda status da tela, objetivo é verificar a partir do backend em qual estado a tela esta e fazer o observer seguir esta regra
            ScreenStatus.SCREEN_STATUS screenStatus = screenStatusService.getScreenStatus(resourceID, appName, originalResourceID);
            // Frontend carrega a versão original,
            // Caso a versão v3 seja acessada,
            // o frontend deixa de observar o botão que troca as versões visualmente.
            // Caso seja importado por um v2, a aplicação vai carregar a versão v3 e o frontend vai verificar se deve ou não
            // mostrar o botão para alterar as versões.
            if (screenStatus == ScreenStatus.SCREEN_STATUS.NOT_FOUND) {
                return normalizeUrlAfterParameter(onClick);
            }

            // Tested before the gates. This status always lets the user switch versions, and it
            // opens V3 only when the user's saved choice is V3.
            if (screenStatus == ScreenStatus.SCREEN_STATUS.STATE_NOT_ACCESSIBLE) {
                onClick = launcherLabsProcessor.addNewLayoutInfo(onClick, moduleName, newModuleName);
                onClick = launcherLabsProcessor.setCanChangeLayout(onClick, true);
                if (launcherLabsProcessor.isUserChoiceV3()) {
                    onClick = launcherLabsProcessor.markAppToOpenInNewLayout(onClick,moduleName,newModuleName,itemMenu,true,isUsingBffModule);
                }
                return normalizeUrlAfterParameter(onClick);
            }


            // Controla se o GA esta ativo
            // Configura URL para abrir versao v3
            if (launcherLabsProcessor.isIgnoreV3(moduleName)) {
                return normalizeUrlAfterParameter(onClick);
            }

            // The force gate opens V3 for any status that reaches this point, not only GA.
            if (screenStatus == ScreenStatus.SCREEN_STATUS.GA || launcherLabsProcessor.isForceUseV3(moduleName)) {
                String onClickTemp = launcherLabsProcessor.markAppToOpenInNewLayout(onClick,moduleName,newModuleName,itemMenu,false,isUsingBffModule);
                return normalizeUrlAfterParameter(onClickTemp);
            }

            //Controla se a tela em em modo da convivencia
            // Se houver instruçao de direcionamento para alterar tela para nova entao carregar contexto v3.
            // Se a sessao ainda nao tiver aberto na versao atual, entao carregar em v3
            if (screenStatus == ScreenStatus.SCREEN_STATUS.CONVIVENCIA) {
                String onClickTemp = handleScreenInConvivencia(onClick, itemMenu, moduleName, isUsingBffModule, newModuleName, launcherLabsProcessor, false);
                return normalizeUrlAfterParameter(onClickTemp);
            }

            boolean isBetaPartner = launcherLabsProcessor.isBetaPartner(moduleName);

            boolean isBetaPartConvivencia = launcherLabsProcessor.isBetaPartnerConvivencia(moduleName);
            if (screenStatus == ScreenStatus.SCREEN_STATUS.BETA && true == (isBetaPartner || isBetaPartConvivencia)) {
                String onClickTemp = "";
                if (isBetaPartConvivencia) {

                    // Starts again from the URL as received, so this result never carries the
                    // legacyLayoutInUse marker added above.
                    onClickTemp = handleScreenInConvivencia(originalOnClick, itemMenu, moduleName, isUsingBffModule, newModuleName, launcherLabsProcessor, isBetaPartConvivencia);
                    return normalizeUrlAfterParameter(onClickTemp);

                }
                onClickTemp = launcherLabsProcessor.markAppToOpenInNewLayout(onClick,moduleName,newModuleName,itemMenu,false,isUsingBffModule);
                return normalizeUrlAfterParameter(onClickTemp);

            }

        } catch (Exception ex) {
            log(String.format("Erro ao processar onClick V3: %s", ex.getMessage()));
            // Any failure, including a URL without '?', falls back to the unchanged onclick.
            return normalizeUrlAfterParameter(originalOnClick);
        }
        // Reached only for BETA screens without a partner gate, or for a status not handled above.
        // The URL keeps the original layout plus the legacyLayoutInUse marker.
        return normalizeUrlAfterParameter(onClick);
    }



    /**
     * Controla o comportamento quando a tela esta em convivencia, sob efeito do gate de caompnha
     *
     * @param onClick
     * @param itemMenu
     * @param moduleName
     * @param isUsingBffModule
     * @param newModuleName
     * @param launcherLabsProcessor
     * @return
     */
    private static String handleScreenInConvivencia(String onClick, final WorkspaceHelper.ItemMenu itemMenu, final String moduleName, boolean isUsingBffModule, final String newModuleName,
            final PlatformLabsLauncherProcessor launcherLabsProcessor, boolean isBetaPartnerInConvivencia) {
        // Once the session asked for the old layout, the path is left on the old module. Only the
        // first-load marker and the can-change flag are added.
        if (launcherLabsProcessor.sessionHasToUseOldLayout()) {
            onClick = handleSessionHasToUseOldLayout(onClick, itemMenu, launcherLabsProcessor);
        } else {

            boolean userNotSelectedLayout = launcherLabsProcessor.getUserChoiceConfig() == null;
            boolean showFirstLoadLayout = userNotSelectedLayout || !launcherLabsProcessor.isUserChoiceV3();
            boolean isBetaPartner = launcherLabsProcessor.isBetaPartner(moduleName);
            // Beta partners may not switch layouts unless they also have the convivencia beta
            // gate.
            boolean canChangeLayout = !isBetaPartner || isBetaPartnerInConvivencia;

            onClick = launcherLabsProcessor.markAppToOpenInNewLayout(onClick,moduleName,newModuleName,itemMenu,canChangeLayout,isUsingBffModule);
            // The first-load marker goes only to non-partners who have no saved choice, or whose
            // choice is not V3. An error while reading the choice counts as no choice.
            if (showFirstLoadLayout && !isBetaPartner) {
                onClick += FIRST_LOAD_V3_PARAM + "S";
            }
        }
        // Runs on both branches, so the old and new module names are always appended last.
        onClick = launcherLabsProcessor.addNewLayoutInfo(onClick, moduleName, newModuleName);
        return onClick;
    }



    /**
     * Controla o comportamento quando a tela esta em convivencia, sob efeito do gate de caompnha e quando a sessao indicar que o usuario deve usar a tela em sua versao original.
     *
     * @param onClick
     * @param itemMenu
     * @param launcherLabsProcessor
     * @return URL da tela
     */
    private static String handleSessionHasToUseOldLayout(String onClick, final WorkspaceHelper.ItemMenu itemMenu, final PlatformLabsLauncherProcessor launcherLabsProcessor) {
        onClick += FIRST_LOAD_V3_PARAM + "S";
        onClick = launcherLabsProcessor.setCanChangeLayout(onClick, true);
        // For an item marked isForcaHtml, removes a "newLayoutSupChoice=N" left in the URL.
        if (itemMenu.isForcaHtml()) {
            onClick = replaceLayoutParameter(onClick, NEW_LAYOUT_V2 + "N");
        }
        return onClick;
    }

    /**
     * Remove quaisquer especificidades da tela (variação e adicional).
     *
     * @param resourceID resourceID obtido da tela
     * @return resourceID normalizado.
     */
    private static String normalizeResourceID(final String resourceID) {
        String newResourceID = resourceID;
        newResourceID = removeVariation(resourceID);
        newResourceID = removeAdditional(newResourceID);
        return newResourceID;
    }

    /**
     * Remove variaçao da tela, que incluem o __ no final do RESOURCEID
     *
     * @param resourceID RESOURCE ID
     * @return String com resource ID sem variacao
     */

    private static String removeVariation(final String resourceID) {
        if (resourceID.indexOf("__") == -1)
            return resourceID;
        return StringUtils.getValueOrDefault(resourceID.substring(0, resourceID.indexOf("__")), resourceID);
    }

    /**
     * Remove adicional da tela, que incluem a string .AD_ no RESOURCEID
     *
     * @param resourceID
     * @return String com o resourceId normalizado.
     */
    private static String removeAdditional(final String resourceID) {
        if (resourceID.indexOf(".AD_") == -1)
            return resourceID;

        return StringUtils.getValueOrDefault(resourceID.substring(0, resourceID.indexOf(".AD_")), resourceID);
    }

    /**
     * Verifica se a sessao foi previamente marcada como em uso V2, via botao
     *
     * @return True se a sessao foi alterada através do botao de altereção do layout (V3->V2)
     */
    private Boolean sessionHasToUseOldLayout() {
        ServiceContext context = ServiceContext.getCurrent();
        HttpServletRequest httpRequest = context.getHttpRequest();
        // Needs a current ServiceContext with an HTTP request. getSession() creates a session if
        // none exists.
        HttpSession session = httpRequest.getSession();
        // The key uses the normalized resourceID, so variations and additionals of a screen share
        // one flag.
        Object useOldLayoutAttribute = session.getAttribute(this.resourceID + USE_OLD_LAYOUT_PARAM);
        // The attribute may hold any type. Its text form is parsed, so only a value reading "true"
        // (any case) counts.
        return (useOldLayoutAttribute != null && Boolean.valueOf(String.valueOf(useOldLayoutAttribute)));
    }

    /**
     * Adiciona à URL os parâmetros para abrir a tela no novo layout
     * 
     * @param onClick
     * @param oldModuleName
     * @param newModuleName
     * @return URL da tela
     */
    private String markAppToOpenInNewLayout(String onClick, String oldModuleName, String newModuleName, WorkspaceHelper.ItemMenu itemMenu,Boolean canChangeLayout, boolean isUsingBffModule) {
        // Mutates the caller's itemMenu. The context is always set to the new module, and the
        // framework version is set only for a "-bff" module.
        if(isUsingBffModule == true){
            itemMenu.setFrameworkVersion("3");
        }
        itemMenu.setContexto(newModuleName);
        // Rewrites the path and the extension. For example, "/mge/cad.flex?a=1" with old "mge" and
        // new "mge-bff" becomes "/mge-bff/cad.xhtml5?a=1", and then "&V3=true&usingV3=S" is
        // appended. The module name is put into the pattern as given, so it is read as a regex.
        onClick = onClick.replaceAll("\\/" + oldModuleName + "\\/", "/" + newModuleName + "/");
        onClick = onClick.replaceAll("\\.flex", "\\.xhtml5");
        // V3=true is appended only if missing, but usingV3=S is appended on every call.
        onClick = onClick.indexOf(EXISTIS_V3_LAYOUT_PARAM + "true") > -1 ? onClick : (onClick + EXISTIS_V3_LAYOUT_PARAM + "true");
        onClick = onClick + IS_USING_V3_PARAM + "S";
        onClick = replaceLayoutParameter(onClick, NEW_LAYOUT_V2 + "S");
        // A null value leaves any existing changeLayoutV3 parameter untouched.
        if(canChangeLayout != null){
            onClick = setCanChangeLayout(onClick, canChangeLayout);
        }
        
        return onClick;
    }

    /**
     * Remove a chamada new layout informada por parâmetro na url e ajusta as '&' e '?'
     * 
     * @param expression
     *            - Expressão onde se deve realizar o replace
     * @param parameter
     *            - Parametro a ser removido da expressão
     * @return String correspondente a expressão informada com o parâmetro removido
     */
    private static String replaceLayoutParameter(String expression, String parameter) {
        if (expression != null && parameter != null) {
            String result = expression;

            // Removes the parameter together with its leading separator, trying '?' first, then
            // '&', then the bare text. Every occurrence is removed. For example,
            // "a.xhtml5?newLayoutSupChoice=S&x=1" becomes "a.xhtml5&x=1", which the normalizer
            // turns into "a.xhtml5?x=1".
            if (expression.indexOf("?" + parameter) > -1) {
                result = expression.replace("?" + parameter, "");
            } else if (expression.indexOf("&" + parameter) > -1) {
                result = expression.replace("&" + parameter, "");
            } else {
                result = expression.replace(parameter, "");
            }

            return normalizeUrlAfterParameter(result);
        }
        return expression;

    }
    /**
     * Normaliza a url quando a segunda  e demais entradas de parâmetro não possuem o &
     * @param url
     * @return URL normalizada
     */
    private static String normalizeUrlAfterParameter(String url){
        if(url == null){
            return url;
        }
        // Each replace is a single pass, so "&&&" collapses only to "&&".
        url = url.replace("&&","&");

        url = url.replace("??","?");

      int indexOfFirstParam = url.indexOf("&");
      // When no '?' is left, the first '&' becomes the query start. For example,
      // "/mge/a.flex&V3=true" becomes "/mge/a.flex?V3=true". This lets the other methods always
      // append with '&'.
      if(indexOfFirstParam > -1 && !url.contains("?")){
        url = url.replaceFirst("&","?");
      }
        return url;
    }

    /**
     * Adiciona ao final dos parâmetros, o nome das páginas relativas a versão antiga e nova
     *
     * @param onClick           url da tela que deve ser carregada
     * @param moduleName        nome da tela antiga
     * @param newModuleLabsName nome da tela nova
     * @return URLL da tela
     */
    private String addNewLayoutInfo(String onClick, String moduleName, String newModuleLabsName) {

        // Like markAppToOpenInNewLayout, this adds V3=true only once. The module names are
        // appended on every call.
        onClick = onClick.indexOf(EXISTIS_V3_LAYOUT_PARAM + "true") > -1 ? onClick : (onClick + EXISTIS_V3_LAYOUT_PARAM + "true");

        onClick = onClick + OLD_MODULE_NAME_PARAM + moduleName;
        onClick = onClick + NEW_MODULE_NAME_PARAM + newModuleLabsName;

        return onClick;
    }

    /**
     * Altera a string da url, adiciona ou substitui o parâmetro que determina se pode ou não alterar o layout da tela.
     *
     * @param onClick   Url da tela
     * @param canChange booleano que determina se pode ou não trocar layout.
     * @return URL da tela
     */
    private String setCanChangeLayout(String onClick, final Boolean canChange) {

        // canChange is unboxed here, so it must not be null.
        String value = canChange == true ? "S" : "N";
        if (onClick.indexOf(CAN_CHANGE_LAYOUT_PARAM) > -1) {
            // The '.' in the pattern matches exactly one character, so only a one-letter value
            // such as S or N is replaced. If the parameter is absent, it is appended with '&' and
            // the normalizer fixes the separator later.
            onClick = onClick.replaceAll(CAN_CHANGE_LAYOUT_PARAM + ".", CAN_CHANGE_LAYOUT_PARAM + value);
        } else {
            onClick += "&" + CAN_CHANGE_LAYOUT_PARAM + value;
        }

        return onClick;
    }

    /**
     * Verifica se a tela é em uma versão nova de layout
     *
     * @return
     */
    public boolean isNewLayout() {
        // True only when the onclick handed in already carries usingV3=S.
        if (this.queryString == null)
            return false;
        return (this.queryString.indexOf(IS_USING_V3_PARAM + "S") > -1);
    }

    /**
     * Retorna true se o gate forceusev3 estiver ativo para o usuario
     *
     * @param moduleName Nome do módulo.
     * @return
     */
    private boolean isForceUseV3(String moduleName) {
        // Any error in the gate lookup counts as the gate being off. All four gate checks key on
        // resourceID, applicationName and originalResourceID, so those must be set first.
        try {
            return ScreenV3Manager.isFeatureActive(FORCE_USE_V3, this.resourceID, false, this.applicationName,
                    this.originalResourceID);
        } catch (Exception ex) {
            log(String.format("Default false sera retornado para o gate %s", FORCE_USE_V3));
            return false;
        }

    }

    /**
     * Retorna true se o gate ignorepartnerv3 estiver ativo para o usuario
     *
     * @param moduleName Nome do módulo.
     * @return
     */
    private boolean isIgnoreV3(String moduleName) {
        try {
            return ScreenV3Manager.isFeatureActive(IGNORE_USE_V3, this.resourceID, false, this.applicationName,
                    this.originalResourceID);
        } catch (Exception ex) {
            log(String.format("Default false sera retornado para o gate %s", IGNORE_USE_V3));
            return false;
        }

    }

    /*
     * Válida se o gate isbetapartner estiver ativo
     */
    private boolean isBetaPartner(String moduleName) {
        try {
            return ScreenV3Manager.isFeatureActive(IS_BETA_PARTNER, this.resourceID, false, this.applicationName,
                    this.originalResourceID);
        } catch (Exception ex) {
            log(String.format("Default false sera retornado para o gate %s", IS_BETA_PARTNER));
            return false;
        }
    }

    /*
     * Válida se o gate isbetapartnerconvivencia esta ativo
     */
    private boolean isBetaPartnerConvivencia(String moduleName) {
        try {
            return ScreenV3Manager.isFeatureActive(IS_BETA_PARTNER_CONVIVENCIA, this.resourceID, false, this.applicationName,
                    this.originalResourceID);
        } catch (Exception ex) {
            log(String.format("Default false sera retornado para o gate %s", IS_BETA_PARTNER_CONVIVENCIA));
            return false;
        }
    }

    private boolean isUserChoiceV3() {
        try {
            String config = getUserChoiceConfig();
            if (config == null) {
                return false;
            }
            Element content = XMLUtils.stringToElement(config);

            // The saved config is XML. Only selectedVersion equal to "V3", ignoring case, counts
            // as choosing V3. A missing config or any parse error gives false.
            return "V3".equalsIgnoreCase(XMLUtils.getAttributeAsString(content, "selectedVersion"));
        } catch (final Exception e) {
            log(String.format("Erro ao obter configuração selecionada pelo usuário: [%s] default false será retornado", e.getMessage()));
        }
        return false;
    }

    private String getUserChoiceConfig() {
        try {
            // The choice is stored per user under "<resourceID>.layoutVersion", using the
            // normalized resourceID.
            return ConfigUtils.getConfigAsString(this.getUserID(), this.buildLayoutVersionChave());
        } catch (final Exception e) {
            log(String.format("Erro ao obter configuração selecionada pelo usuário: [%s] default false será retornado", e.getMessage()));
        }

        return null;
    }

    /**
     * Retorna o id do usuário logado:
     *
     * @return
     */
    private BigDecimal getUserID() {
        // processDsOnclick never sets authInfo, so that path takes the user from the current
        // ServiceContext.
        if (this.authInfo == null) {
            AuthenticationInfo auth = (AuthenticationInfo) ServiceContext.getCurrent().getAutentication();
            return auth.getUserID();
        }
        return this.authInfo.getUserID();
    }

    private String buildLayoutVersionChave() {
        return this.resourceID + ".layoutVersion";
    }

    /**
     * Servlet context para acessar bytes de algum arquivo na estrutura do projeto
     *
     * @param servletContext intancia do servletContext
     */
    public PlatformLabsLauncherProcessor servletContext(final ServletContext servletContext) {
        this.servletContext = servletContext;
        return this;
    }

    /**
     * Módulo de onde a ação ocorreu
     *
     * @param moduleID
     */
    public PlatformLabsLauncherProcessor moduleID(final String moduleID) {
        this.moduleID = moduleID;
        // applicationName is the text before the first '.'; for example, "foo.bar" gives "foo".
        // moduleID must not be null. This must run before the gate checks, which read
        // applicationName.
        this.applicationName = (moduleID.split("\\.") != null && moduleID.split("\\.").length > 0) ? moduleID.split("\\.")[0] : null;
        return this;
    }

    /**
     * Objeto que guarda a autenticação do usuário logado
     *
     * @param authInfo
     */
    public PlatformLabsLauncherProcessor authInfo(final AuthenticationInfo authInfo) {
        this.authInfo = authInfo;
        return this;
    }

    /**
     * Url original que invocou a ação
     *
     * @param uri
     */
    public PlatformLabsLauncherProcessor uri(final String uri) {
        this.uri = uri;
        return this;
    }

    /**
     * Classe base utilizada para carregar arquivos
     *
     * @param baseClass instance da classe percursora, utilizada para invcar seu loader de classes afim de carregar arquivos
     */
    public PlatformLabsLauncherProcessor baseClass(final Class<?> baseClass) {
        this.baseClass = baseClass;
        return this;
    }

    /**
     * String que descreve a querysting informada pelo usuário ao acessar a tela
     *
     * @param queryString
     */
    public PlatformLabsLauncherProcessor queryString(final String queryString) {
        this.queryString = queryString;
        return this;
    }

    /**
     * Informa os dados de resourceID da tela.
     *
     * @param resourceID
     */
    public PlatformLabsLauncherProcessor resourceID(final String resourceID) {
        this.resourceID = resourceID;
        return this;
    }

    /**
     * Informa os dados de resourceID da tela, sem tratamento de variacao ou adicionais.
     *
     * @param originalResourceID
     */
    public PlatformLabsLauncherProcessor originalResourceID(final String originalResourceID) {
        this.originalResourceID = originalResourceID;
        return this;
    }

    public Document buildLauncherTemplate() throws Exception {
        // Valida campos obrigatórios do template
        this.validateTemplateRequiredParams();

        return this.buildTemplate();
    }

    /**
     * Verifica se o parâmetro que indica a tentativa de acesso a nova versão ja está presente
     *
     * @return
     */
    private boolean containsNewLayoutParam() {
        if (StringUtils.isEmpty(this.queryString))
            return false;
        return (this.queryString.indexOf(NEW_LAYOUT_URI_PARAM) > -1);
    }

    /**
     * Verifica se o parâmetro que indica o acesso nativo a versão V3 ja está presente
     *
     * @return
     */
    private boolean containsNativeV3Param() {
        if (StringUtils.isEmpty(this.queryString))
            return false;
        return (this.queryString.indexOf(NATIVE_V3_URI_PARAM) > -1);
    }


    /**
     * Monta o documento do launcher a partir do template, substituindo módulo, idioma, arquivos principais e variáveis de ambiente.
     *
     * @return documento gerado a partir do template
     */
    private Document buildTemplate() {

        try {
            this.loadTemplate();
            String locale = this.authInfo.getLocale();
            // Replacements edit the cached buffer in place, so a second build on the same instance
            // starts from text that is already filled.
            StringUtils.replaceString("{MODULE_ID}", this.moduleID, this.launcherTemplate, true);
            StringUtils.replaceString("{MGE_MODULE_NAME}", getMgeModuleNameFromURI(this.uri), this.launcherTemplate, true);
            // The template's lang="en" is swapped for the user's locale. authInfo is required
            // here, which validation ensures.
            StringUtils.replaceString("lang=\"en\"", "lang=\"" + locale + "\"", this.launcherTemplate, true);
            this.injectMainFiles();
            try {
                this.injectEnvironmentVariables();
            } catch (Exception ex) {
                log(String.format("Erro ao injetar variaveis de ambiente: %s", ex.getMessage()));

            }
            return XMLUtils.buildDocumentFromString(XMLUtils.escapeInvalidXMLChars(this.launcherTemplate.toString()));

        } catch (Exception e) {
            // Every other failure, including a missing template or manifest, is rethrown as an
            // IllegalStateException with the original as its cause.
            IllegalStateException error = (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E07594",
                new IllegalStateException("Não foi possível carregar o " + this.applicationName
                ));
            error.initCause(e);
            throw error;
        }
    }

    private void loadTemplate() throws Exception {
        // The template is read only once per instance.
        if (this.launcherTemplate != null)
            return;
        InputStream is = null;
        try {
            is = this.baseClass.getResourceAsStream(this.templateName);

            StringBuffer source = new StringBuffer();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));

            String line = null;
            String newLine = System.getProperty("line.separator");
            // Lines are re-joined with the platform separator, with one extra separator at the
            // start and one at the end.
            source.append(newLine);
            while ((line = reader.readLine()) != null) {
                source.append(line);
                source.append(newLine);
            }
            source.append(newLine);
            this.launcherTemplate = source;
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    private void injectMainFiles() throws Exception {
        Map<String, String> mainFiles = this.resolveMainFiles();
        StringUtils.replaceString("{MAIN_JS}", mainFiles.get(this.mainJSKey), this.launcherTemplate, true);
        StringUtils.replaceString("{MAIN_CSS}", mainFiles.get(this.mainCSSKey), this.launcherTemplate, true);
    }

    private Map<String, String> resolveMainFiles() throws Exception {
        ManifestFile manifestFile = this.resolveManifest();
        if (manifestFile == null)
            throw (FileNotFoundException) SKError.registry(TSLevel.ERROR, "CORE_E07595",
                new FileNotFoundException("Não foi possivel encontrar o arquivo de manifesto da aplicação"));
        return manifestFile.getFiles(this.applicationName);
    }

    private ManifestFile resolveManifest() throws Exception {
        InputStream is = null;
        try {
            is = this.resolveResourceStreamFromModule();
            // ServletContext returns null for a missing resource, and this turns that into a
            // FileNotFoundException.
            if (is == null)
                throw (FileNotFoundException) SKError.registry(TSLevel.ERROR, "CORE_E07596",
                    new FileNotFoundException("Não foi possivel encontrar o arquivo de manifesto da aplicação"));
            // Read with the platform default charset, unlike the template, which is read as UTF-8.
            String descriptorStr = IOUtils.toString(is);

            return GSON_PARSER.fromJson(descriptorStr, ManifestFile.class);
        } finally {
            if (is != null) {
                is.close();
            }
        }

    }

    private InputStream resolveResourceStreamFromModule() {
        // For example, applicationName "foo" gives "labsApps/foo/build/asset-manifest.json",
        // resolved in the web application.
        String manifestFilePath = String.format(this.manifestTemplatePath, this.applicationName);
        return this.servletContext.getResourceAsStream(manifestFilePath);
    }

    private void injectEnvironmentVariables() {
        final Map<String, String> envVariables = ScreenV3Manager.buildEnvironmentVariables(getMgeModuleNameFromURI(this.uri));
        for (final Map.Entry<String, String> entry : envVariables.entrySet()) {
            // Single quotes are escaped with a backslash so a value cannot end a single-quoted
            // string in the template. Keys are used verbatim as placeholders.
            final String valuePasersed = entry.getValue().replace("'", "\\'");
            StringUtils.replaceString(entry.getKey(), valuePasersed, this.launcherTemplate, true);
        }
    }

    /**
     * Obtem o nome do módulo do Mge a partir da URL
     * 
     * @param uriInformed
     * @return
     */
    private static String getMgeModuleNameFromURI(String uriInformed) {
        try{
        // Returns the text between the first and the last '/'. For example, "/mge/cad.flex" gives
        // "mge". Slashes after '?' also count. With fewer than two slashes, substring throws and
        // "" is returned.
        return uriInformed.substring(uriInformed.indexOf("/") + 1, uriInformed.lastIndexOf("/"));
        }catch (Exception ex){
            return "";
        }
    }



    private void validateTemplateRequiredParams() throws Exception {
        if (Objects.isNull(this.servletContext))
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07597", new Exception(String.format(REQUIRED_MESSAGE_ERROR, "servletContext")));
        if (Objects.isNull(this.moduleID))
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07598", new Exception(String.format(REQUIRED_MESSAGE_ERROR, "moduleID")));
        if (Objects.isNull(this.authInfo))
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07599", new Exception(String.format(REQUIRED_MESSAGE_ERROR, "authInfo")));
        if (Objects.isNull(this.uri))
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07600", new Exception(String.format(REQUIRED_MESSAGE_ERROR, "uri")));
        if (Objects.isNull(this.baseClass))
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07601", new Exception(String.format(REQUIRED_MESSAGE_ERROR, "baseClass")));
    }

    private static void log(final String info) {
        // Goes to standard output only.
        System.out.println(String.format("%s %s", "[PlatformLabsLauncherProcessor]", info));
    }

}
