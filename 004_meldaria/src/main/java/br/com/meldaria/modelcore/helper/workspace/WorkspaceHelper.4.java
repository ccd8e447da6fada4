package br.com.meldaria.modelcore.helper.workspace;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.evo.remoteparamcontrol.CoreRuntimeParameter;
import br.com.meldaria.modelcore.gateway.sincronizador.bmv.BMVCache;
import br.com.meldaria.modelcore.gateway.sincronizador.bmv.ComplianceRegistrosHelper;
import br.com.meldaria.modelcore.helper.ClassificacaoLgpdHelper;
import br.com.meldaria.modelcore.helper.platformlabs.launcher.PlatformLabsLauncherProcessor;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.FNVHash;
import com.meldaria.util.StringUtils;
import com.meldaria.util.UserAgentUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;

public class WorkspaceHelper {

	private static final Pattern patternRuntimeUrlVariables   = Pattern.compile("\\$\\{([^}]+)\\}");
	private static final Pattern patternDynaformFlex          = Pattern.compile("(DynaformLauncher.flex)");
	/**
	 * For "${dynaform: Parceiro}" group 4 is "Parceiro". The whole onclick must be the
	 * placeholder.
	 */
	private static final Pattern patternDynaform             = Pattern.compile("^(\\$\\{)(dynaform:)( *)(.+)(\\})$");
	private static final Pattern patternScript               = Pattern.compile("^((\\bjavascript:{1})(( )*{1}))(.+$)");
	private static final Pattern patternHierarchyDynaform    = Pattern.compile("^(\\$\\{)(hierarchyDynaform:)( *)(.+)(\\})$");
	/**
	 * For "javascript:lancarTela(123);" group 5 is "123". The pattern is not anchored, so it can
	 * match anywhere in the onclick.
	 */
	private static final Pattern patternPuramenteDinamico    = Pattern.compile("((javascript:( )*lancarTela\\(){1})((\\d+){1})((\\)(;)*){1})");

	private static final Set<String> newHtml5ScreensPath;

	// Telas HTML5 permitidas apenas usando beta
	private static final Set<String> newHtml5ScreensPathBETA;

	/**
	 * Shared by all instances. It must be filled before processOnclick runs, because
	 * processReplaceOnclick reads it without a null check.
	 */
	public static Map<String, ItemMenuInfo> itensMenuInfo;
	private BigDecimal codUsuLogado;
	private boolean ignoreV3OnClick;
	private boolean naoSupSelectLayout;
	
	public static class ItensMenuResult {
		List<ItemMenu> itens = new ArrayList<ItemMenu>();
		boolean hasMoreResult;
	}

	public static class ItemMenuInfo {
		String resourceFlex;
		String resourceHtml5;
		Map<String, String> params;

		/**
		 *  resourceID que sofreu o replace
		 */
		String resourceID;

		public String getResourceFlex() {
			return resourceFlex;
		}

		public void setResourceFlex(String resourceFlex) {
			this.resourceFlex = resourceFlex;
		}

		public String getResourceHtml5() {
			return resourceHtml5;
		}

		public void setResourceHtml5(String resourceHtml5) {
			this.resourceHtml5 = resourceHtml5;
		}

		public Map<String, String> getParams() {
			return params;
		}

		public void setParams(Map<String, String> params) {
			this.params = params;
		}

		public String getResourceID() {
			return resourceID;
		}

		public void setResourceID(String resourceID) {
			this.resourceID = resourceID;
		}
	}

	public static class Controle {

		BigDecimal nuControle;
		String nome;
		String descricao;
		String descricaoOriginal;
		String onclick;
		boolean visivel;
		boolean canLaunchByPk;
		boolean adicional;
		boolean temFilhos;
		Map<String, String> propriedades = new HashMap<String, String>();
		Map<String, String> configuracoes = new HashMap<String, String>();
		String controle;


		
		public String getConfiguracao(String nome) {
			return configuracoes.get(nome);
		}


		public String getPropriedade(String nome) {
			return propriedades.get(nome);
		}

		public BigDecimal getNuControle() {
			return nuControle;
		}

		public String getNome() {
			return nome;
		}

		public String getDescricao() {
			return descricao;
		}

		public String getOnclick() {
			return onclick;
		}

		public boolean isTemFilhos() {
			return temFilhos;
		}
		
	
		public void setTemFilhos(boolean temFilhos) {
			this.temFilhos = temFilhos;
		}

		public String getControle() {
			return controle;
		}

	}

	private boolean isResourceIDOnHtml5Param(String resourceID) {
		return isResourceIDOnHtml5Param(resourceID, "mge.core.ids.telas.html5");
	}

	/**
	 * Verifica se um resourceID está no parâmetro pasado
	 * 
	 * @param resourceID
	 * @param param : Parâmetro que contêm os resourceIDs
	 * @return
	 */
	private boolean isResourceIDOnHtml5Param(String resourceID, String param) {
		try {
			String telasHtml5 = (String) MGECoreParameter.getParameter(param, codUsuLogado.intValue());
			// Spaces and newlines are stripped and matching is case-insensitive and exact. For
			// example, "A, b\nC" becomes ["a","b","c"].
			String[] telasHtml5List = telasHtml5.replaceAll(" ", "").replaceAll("\n", "").toLowerCase().split(",");
			for (int i = 0; i < telasHtml5List.length; i++) {
				if (telasHtml5List[i].equals(resourceID.toLowerCase()))
					return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}


	private StringBuffer replaceLinkFromFlexToDynaform(StringBuffer buffer) {
		buffer.toString();

		// Takes the first entityName value up to the next '&' and strips quotes. For example,
		// "...?entityName=Parceiro&a=1" yields "${dynaform:Parceiro}". Without an entityName,
		// "${dynaform:}" does not match patternDynaform.
		Pattern entityNamePattern = Pattern.compile("entityName=[^\\&]+", Pattern.DOTALL);
		Matcher entityNameMatcher = entityNamePattern.matcher(buffer);
		String entityName = "";

		if (entityNameMatcher.find()) {
			entityName = entityNameMatcher.group(0);
			entityName = entityName.replaceAll("entityName=", "");
			entityName = entityName.replaceAll("\"", "");
		}

		return new StringBuffer("${dynaform:" + entityName + "}");
	}
	

	private String processOnclick(ItemMenu itemMenu) {

		if (StringUtils.getEmptyAsNull(itemMenu.onclick) == null) {
			return null;
		}

		StringBuffer bufOnclick = new StringBuffer();
		bufOnclick.append(itemMenu.onclick);

		// Needs a current ServiceContext with an HTTP request. The session id is embedded in the
		// URLs.
		String mgeSession = ServiceContext.getCurrent().getHttpRequest().getSession().getId();
		String contexto = itemMenu.contexto;
		String resourceID = StringUtils.getNullAsEmpty(itemMenu.resourceID);
		
		// Patterns are tried in this order: lancarTela(n) first, then any other javascript: link,
		// then dynaform and hierarchyDynaform placeholders.
		Matcher m = patternPuramenteDinamico.matcher(bufOnclick.toString());
		if (m.find()) {
			bufOnclick.setLength(0);
			bufOnclick.append("/");
			if (contexto != null) {
				// Only the part of the context before the first comma is used, e.g. "mge, x"
				// becomes "mge".
				int virgulaPos = contexto.indexOf(',');
				if(virgulaPos > -1) {
					contexto = contexto.substring(0 , virgulaPos);
				}				
				bufOnclick.append(contexto.trim());
			}
			bufOnclick.append("/dwfStandAlone.jsp?idTela=");
			bufOnclick.append(m.group(5));
			bufOnclick.append("&mgeSession=");
			bufOnclick.append(mgeSession);
		} else {
			m = patternScript.matcher(bufOnclick.toString());
			if (m.find()) {
				bufOnclick.setLength(0);
				bufOnclick.append("/");
				if (contexto != null) {
					int virgulaPos = contexto.indexOf(',');
					if(virgulaPos > -1) {
						contexto = contexto.substring(0 , virgulaPos);
					}
					bufOnclick.append(contexto.trim());
				}
				bufOnclick.append("/dwfStandAlone.jsp?numControle=");
				bufOnclick.append(itemMenu.id);
				bufOnclick.append("&mgeSession=");
				bufOnclick.append(mgeSession);
			} else {
				// Mobile detection relies on the User-Agent header.
				boolean isMobile = UserAgentUtils.isMobile(ServiceContext.getCurrent().getHttpRequest().getHeader("User-Agent").toLowerCase());

				// The Flex launcher link is rewritten into a ${dynaform:...} placeholder so that
				// patternDynaform below picks it up.
				if (itemMenu.variacaoDeTela) {
					boolean patternFlexMatch = patternDynaformFlex.matcher(bufOnclick.toString()).find();

					if (patternFlexMatch) {
						bufOnclick = replaceLinkFromFlexToDynaform(bufOnclick);
					}
				}
				
				m = patternDynaform.matcher(bufOnclick.toString());
				if (m.find()) {
					bufOnclick.setLength(0);
					bufOnclick.append("/mge/DynaformLauncher.");
					bufOnclick.append(getLauncherExtension(resourceID, isMobile, itemMenu.onlyHtml5));
					bufOnclick.append("?mgeSession=");
					bufOnclick.append(mgeSession);
					bufOnclick.append("&resourceID=");
					bufOnclick.append(resourceID);
					bufOnclick.append("&entityName=");
					bufOnclick.append(m.group(4));
					bufOnclick.append("&pureDynaform=true");
					if(itemMenu.onlyHtml5) {
						bufOnclick.append("&onlyHtml5=true");
					} else {
						bufOnclick = new StringBuffer(addNewLayoutInfo(bufOnclick.toString(), null, true));
					}
				} else {
					m = patternHierarchyDynaform.matcher(bufOnclick.toString());
					if (m.find()) {
						bufOnclick.setLength(0);
						bufOnclick.append("/mge/HierarchyDynaformLauncher.");
						bufOnclick.append(getLauncherExtension(resourceID, isMobile, itemMenu.onlyHtml5));
						bufOnclick.append("?mgeSession=");
						bufOnclick.append(mgeSession);
						bufOnclick.append("&resourceID=");
						bufOnclick.append(resourceID);
						bufOnclick.append("&entityName=");
						bufOnclick.append(m.group(4));
						bufOnclick.append("&pureDynaform=true");
						if(itemMenu.onlyHtml5) {
							bufOnclick.append("&onlyHtml5=true");
						} else {
							bufOnclick = new StringBuffer(addNewLayoutInfo(bufOnclick.toString(), null, true));
						}
					}
				}
			}
		}

		m = patternRuntimeUrlVariables.matcher(bufOnclick.toString());
		// Clearing the buffer is safe because the matcher reads the String copy made above.
		// Variables other than the two below are not replaced and stay literally in the output.
		bufOnclick.setLength(0);

		while (m.find()) {
			String variable = m.group(1);

			if ("resourceID".equals(variable)) {
				m.appendReplacement(bufOnclick, resourceID);
			} else if ("mge.session.id".equals(variable)) {
				m.appendReplacement(bufOnclick, mgeSession);
			}
		}

		m.appendTail(bufOnclick);

		// se não se encontrou a variável de resourceID, acrescenta o resourceID
		// à querystring
		if (resourceID != null && bufOnclick.indexOf("resourceID") == -1) {
			bufOnclick.append(bufOnclick.indexOf("?") > -1 ? "&" : "?");
			bufOnclick.append("resourceID=").append(resourceID);
		}

		if (!itemMenu.resourceID.equals(itemMenu.controlResourceID)) {
			bufOnclick.append(bufOnclick.indexOf("?") > -1 ? "&" : "?");
			bufOnclick.append("workspaceResourceID=").append(itemMenu.controlResourceID);
		}

		// Order matters: the HTML5 step needs the resourceID already in the URL, and the replace
		// step works on its output.
		String onclick = processDashboardOnclick(bufOnclick.toString());
		onclick = processHtml5Onclick(onclick, resourceID, itemMenu);
		onclick = processReplaceOnclick(onclick, resourceID);

		if (!ignoreV3OnClick) {
			onclick = PlatformLabsLauncherProcessor.processDsOnclick(getClass(), onclick, itemMenu);
		}
		return onclick;
	}

	private String processReplaceOnclick(String onclick, String resourceID) {
		ItemMenuInfo itemMenuInfo = itensMenuInfo.get(resourceID);
		if (itemMenuInfo != null) {
			StringBuffer bufOnclick = new StringBuffer(onclick);
			StringUtils.replaceString(itemMenuInfo.resourceFlex, itemMenuInfo.resourceHtml5, bufOnclick);
			// Parameters are always joined with '&', so the onclick is expected to already carry a
			// query string.
			for (Map.Entry<String, String> param : itemMenuInfo.params.entrySet()) {
				bufOnclick.append("&" + param.getKey() + "=" + param.getValue());
			}
			onclick = bufOnclick.toString();
		}

		return onclick;

	}

	private void processMensagemLgpd(ItemMenu itemMenu) throws Exception {

		// Se a tela contém vazamento de dados, verifica se a mensagem precisa ser apresentada, verificando com ClassificacaoLgpdHelper

		if (itemMenu.contemVazamentoDeDados) {
			ClassificacaoLgpdHelper lgpdHelper  = new ClassificacaoLgpdHelper();
			String resourceID = itemMenu.getResourceID();
			BigDecimal codusu = AuthenticationInfo.getCurrent().getUserID();
			boolean deveExibir = lgpdHelper.deveExibirMensagemParaUsuario(resourceID, codusu);
			//Se a mensagem deve ser apresentada, então usar o getter da classe lgpdHelper.getMensagemTarjaLgpd() no campo
			if (deveExibir) {
				itemMenu.mensagemLgpd = lgpdHelper.getMensagemTarjaLgpd();
			}
		}
	}

	private void processRegNaoIdentificados(ItemMenu itemMenu) {
		if (itemMenu.resourceID != null) {
			itemMenu.exibeMensagemRegNaoIdentificados = ComplianceRegistrosHelper.exibeTarja(itemMenu.resourceID);
			// The message and status are filled only when the banner is shown.
			if (itemMenu.exibeMensagemRegNaoIdentificados) {
				itemMenu.mensagemTarjaRegNaoIdentificados = ComplianceRegistrosHelper.mensagemTarja();
				itemMenu.statusRegNaoIdentificados = BMVCache.getStatus().name();
			}
		}
	}

	/**
	 * Verifica qual launcher e extensão usar
	 * 
	 * @param resourceID
	 * @param isMobile
	 * @return
	 */
	private String getLauncherExtension(String resourceID, boolean isMobile, boolean onlyHtml5) {

		int paramUtilizaTelaHtml5 = getParamUtilizaTelaHtml5();
		boolean disableHtml5 = html5IsDisable();

		// xhtml5 is used when the global parameter is 1, on mobile, or for onlyHtml5, unless HTML5
		// is disabled. Otherwise flex is used only if HTML5 is disabled, or if the screen is
		// unlisted and the stored choice is "N". A missing choice reads as "S".
		if ((paramUtilizaTelaHtml5 == 1 || isMobile || onlyHtml5) && !disableHtml5)
			return "xhtml5";
		else {

			// Retorno da config de escolha da tela
			String html5ScreenChoiceConfig = getHtml5ScreenChoiceConfig(resourceID);

			// Verificação para evitar que no DS do workspace colocar uma tela que não tem
			// na lista
			if ((!isResourceIDOnHtml5Param(resourceID) && "N".equals(html5ScreenChoiceConfig)) || (disableHtml5))
				return "flex";
			else
				return "xhtml5";

		}

	}

	/**
	 * verifica se uma tela pode ser usada em HTML5
	 * 
	 * @param appName
	 * @return
	 */
	private boolean canUseAppInHtml5(String appName) {
		// Beta screens count only while the beta parameter is on.
		return (newHtml5ScreensPath.contains(appName) || (newHtml5ScreensPathBETA.contains(appName) && getParamUtilizaTelaHtml5Beta()));
	}

	private boolean isHtml5AppBeta(String appName) {
		return newHtml5ScreensPathBETA.contains(appName);
	}

	/**
	 * 
	 * @param bufOnclick
	 * @param resourceID : resourceID da tela
	 * @return onclick que considera a config ao independente se na lista ou não
	 */
	private String processHtml5Onclick(String bufOnclick, String resourceID, ItemMenu itemMenu) {

		// Tela utilizada
		String appName = bufOnclick.substring(0, bufOnclick.indexOf("."));
		
		// resourceID de extensões que podem ser executados dentro do onClick
		Boolean extensionUseHtml5 = isResourceIDOnHtml5Param(resourceID, "mge.core.ids.extensoes.html5");

		int paramUtilizaTelaHtml5 = getParamUtilizaTelaHtml5();
		boolean html5Disable = html5IsDisable();

		// Para a tela de checkout de produtos da CentralNotasStack, o html5 é considerado desabilitado
		if(bufOnclick.indexOf("CentralNotasStack") > -1 && bufOnclick.indexOf("telaInicial=CheckoutProdutos") > -1)
			html5Disable = true;

		String resourdIDUse = itemMenu.controlResourceID != null ? itemMenu.controlResourceID : resourceID;

		// Retorno da config de escolha de tela
		String html5ScreenChoiceConfig = getHtml5ScreenChoiceConfig(resourdIDUse);

		if (html5ScreenChoiceConfig != null)
			bufOnclick += (bufOnclick.indexOf("?") > -1 ? "&" : "?") + "html5ScreenChoice=" + StringUtils.getValueOrDefault(html5ScreenChoiceConfig, "N");

		// Htm5 selecionado pelo usuário
		boolean html5ScreenChoice = canUseAppInHtml5(appName) ? "S".equals(getHtml5ScreenChoiceConfig(resourdIDUse, "N")) : false;
		boolean isForcaTelaHTML5 ;
		
		
		/*
		 *  Caso a tela possua a opção de trocar de layout, então será aberto html5 ao invés de flex ou web
		 *
		 *  O extensionUseHtml5 identifica se a tela pode ser executada de Html5 no onClick
		 */
		if (!canUseAppInHtml5(appName) && !extensionUseHtml5 && !html5ScreenChoice || html5Disable) {
			isForcaTelaHTML5 = forcaTelaHTML5(resourceID);
			/*
			 * tela existe no flex --> Caso entrou na condição do if é pq não tem html5
			 * newHtml5ScreensPath -> Lista de telas que existem em html5 mas ainda pode ser escolhido flex
			 */

			if ((newHtml5ScreensPath.contains(appName) || newHtml5ScreensPathBETA.contains(appName)) && !html5Disable && !isForcaTelaHTML5) {
				bufOnclick = addFlexInfo(bufOnclick, appName, resourceID);
			}
			bufOnclick += (bufOnclick.indexOf("?") > -1 ? "&" : "?") + "isExt=" + (isExtensao(resourceID) ? "S" : "N");
			bufOnclick = addChoicesConfig(bufOnclick, resourceID);
			
			//condição exceção para telas do flex que já existem no html, para instanciar somente o html
			if ( isForcaTelaHTML5 &&
					(newHtml5ScreensPath.contains(appName) || newHtml5ScreensPathBETA.contains(appName) ||
					"/mge/DynaformLauncher".equalsIgnoreCase(appName) || 
					"/mge/HierarchyDynaformLauncher".equalsIgnoreCase(appName))) {
				
				bufOnclick = buildBufOnclick(bufOnclick, appName, true);
				
				// A forced HTML5 screen never opens as the beta app.
				if(bufOnclick.contains("&betaApp=true")) {
					bufOnclick = bufOnclick.replace("&betaApp=true", "&betaApp=false");
				}
				
				itemMenu.forcaHtml = true;
			}else {
				itemMenu.forcaHtml = false;
			}
			
			return bufOnclick;
		} else if (StringUtils.isEmpty(appName)) {
			isForcaTelaHTML5 = forcaTelaHTML5(resourceID);
			//condição exceção para telas que não possuem onClick, para forçar o html, salvar no html5PreferenceSelect de acordo com html5ScreenChoice;
			if (isForcaTelaHTML5) {
				
				bufOnclick = buildBufOnclick(bufOnclick, null, true); 

				if(bufOnclick.contains("&betaApp=true")) {
					bufOnclick = bufOnclick.replace("&betaApp=true", "&betaApp=false");
				}
				
				itemMenu.forcaHtml = true;
			} else {
				itemMenu.forcaHtml = false;
			}
			return bufOnclick;
		}

		// sempre será true se o host for mobile, ou sempre remotas na config, ou a tela
		// existir no parametro/atributo
		boolean isMobile = UserAgentUtils.isMobile(ServiceContext.getCurrent().getHttpRequest().getHeader("User-Agent").toLowerCase());

		boolean useHtml5 = false;

		if(extensionUseHtml5) {// Para extensões forçar a escolha do usuário ser html5
			useHtml5 = true;
		}else if (paramUtilizaTelaHtml5 == 1 || "S".equals(html5ScreenChoiceConfig) || isMobile || isResourceIDOnHtml5Param(resourdIDUse)) {
			useHtml5 = true;
		} else if (paramUtilizaTelaHtml5 == 0 && canUseAppInHtml5(appName)) {
			useHtml5 = "S".equals(html5ScreenChoiceConfig);
		} else if (isResourceIDOnHtml5Param(resourdIDUse)) {
			useHtml5 = true;
		}

		bufOnclick = addChoicesConfig(bufOnclick, resourceID);

		isForcaTelaHTML5 = forcaTelaHTML5(resourceID);
		
		//adicinar a opção mandar forcar para html5
		if (!isForcaTelaHTML5) {
			if (useHtml5) {
				bufOnclick = buildBufOnclick(bufOnclick, appName, useHtml5);
			} else if (canUseAppInHtml5(appName)) {
				bufOnclick = addNewLayoutInfo(bufOnclick, appName, useHtml5);
			}
			itemMenu.forcaHtml = false;
		}else {
			//condição exceção para telas do flex que já existem no html, para instanciar somente o html
			bufOnclick = buildBufOnclick(bufOnclick, appName, useHtml5);
			
			if(bufOnclick.contains("&betaApp=true")) {
				bufOnclick = bufOnclick.replace("&betaApp=true", "&betaApp=false");
			}
			
			itemMenu.forcaHtml = true;
		}

		return bufOnclick;
	}
	
	private String buildBufOnclick(String bufOnclick, String appName, boolean useHtml5) {
		// Every ".flex" in the onclick is replaced, not only the launcher's extension.
		StringBuffer sb = new StringBuffer(bufOnclick.replace(".flex", ".xhtml5"));
		bufOnclick = sb.toString();
		bufOnclick = addNewLayoutInfo(bufOnclick, appName, useHtml5);
		
		return bufOnclick;
	}
	private boolean forcaTelaHTML5(String resourceID) {
		boolean isForcaHtml5 = false;
		try {
			isForcaHtml5 = (Boolean) CoreRuntimeParameter.getInstance().getParameter("FORCAHTML5");
		} catch (Exception e) {
			isForcaHtml5 = false;
		}
		boolean isForcaHtml5TelasSelecionadas = false;
		try {
			isForcaHtml5TelasSelecionadas = (Boolean) CoreRuntimeParameter.getInstance().getParameter("FORCATELASHTML5");
		} catch (Exception e) {
			isForcaHtml5TelasSelecionadas = false;
		}
		boolean paramTela = false;
		try {
			paramTela = getParamTelaByResourceID(resourceID);
		} catch (Exception e) {
			paramTela = false;
		}
		
		// FORCAHTML5 takes precedence and turns the per-screen flag into an exclusion list. Only
		// when it is off does FORCATELASHTML5 turn the same flag into an inclusion list. Any
		// failed lookup counts as false.
		if (isForcaHtml5){
			if(paramTela) {
				return false;
			}else {
				return true;
			}
		} else if(isForcaHtml5TelasSelecionadas){
			if(paramTela) {
				return true;
			}else {
				return false;
			}
		}
		return false;
	}

	// forçar html para telas selecionadas
	private boolean getParamTelaByResourceID(String resourceID) throws Exception{
		// The parameter name is the 32-bit FNV hash of the resourceID in uppercase hex, so a hash
		// of 0x1A2B3C4D looks up "1A2B3C4D". toHexString drops leading zeros, so 0x0000ABCD gives
		// "ABCD". A missing or non-Boolean value throws, and forcaTelaHTML5 reads that as false.
		String param = Integer.toHexString(FNVHash.hash32(resourceID)).toUpperCase();
		return (Boolean) CoreRuntimeParameter.getInstance().getParameter(param);
	}
	
	private String isFirstAccessHtml5() {

		try {
			DynamicVO confVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[] { "isFirstAccessHtml5", "T", AuthenticationInfo.getCurrent().getUserID() });

			Document doc = XMLUtils.buildDocumentFromString(new String((char[]) ((char[]) confVO.getProperty("CONFIG"))));
			Element root = doc.detachRootElement();

			// "S" when the stored config has no attributes, or when it cannot be read at all.
			if (root.getAttributes() == null || root.getAttributes().size() <= 0)
				return "S";
			else
				return "N";
		} catch (Exception e) {
			return "S";
		}
	}

	/**
	 * 
	 * @param resourceID
	 * @return - html5ScreenChoiceConfig: S , N ou null
	 */
	private String getHtml5ScreenChoiceConfig(String resourceID) {
		return getHtml5ScreenChoiceConfig(resourceID, null);
	}

	/**
	 * 
	 * @param resourceID
	 * @param defaultValue
	 * @return - html5ScreenChoiceConfig: S , N ou null
	 */
	private String getHtml5ScreenChoiceConfig(String resourceID, String defaultValue) {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getCoreFacade();
		PersistentLocalEntity entity = null;
		String controleSufix = getResourceIDControle(resourceID);
		// The suffix runs from the first '_' to the end, so it can occur only once. For
		// "br.Tela_2" the control is looked up as "br.Tela" with key "newLayoutSupChoice_2".
		resourceID = resourceID.replace(controleSufix, "");

		BigDecimal codusu = AuthenticationInfo.getCurrent().getUserID();

		try {
			// Side effect: refreshes the instance field on every call.
			naoSupSelectLayout = MGECoreParameter.getParameterAsBoolean("com.usuario.salva.layout.selecionado");

			Controle controle = getControleByID(resourceID);

			// When the parameter is set, the user's own choice is tried first. Otherwise, or if it
			// is not found, the record of user 0 is used.
			if (naoSupSelectLayout) {
				try {
					entity = dwfEntityFacade.findEntityByPrimaryKey("dd.ConfiguracaoControle", new Object[] { controle.nuControle, "newLayoutSupChoice" + controleSufix, codusu });
				} catch (Exception e) {
					// Ingorado
				}
			}

			if (entity == null)
				entity = dwfEntityFacade.findEntityByPrimaryKey("dd.ConfiguracaoControle", new Object[] { controle.nuControle, "newLayoutSupChoice" + controleSufix, BigDecimal.valueOf(0) });

			DynamicVO vo = (DynamicVO) entity.getValueObject();

			return vo.asString("valor");
		} catch (Exception e) {
			// Any failure, including an unknown control or no record, yields defaultValue or "S".
			// So with the one-argument overload, null comes only from a stored null valor.
			return defaultValue != null ? defaultValue : "S";
		}
	}

	/**
	 * Retorna o sufixo de controle do resourceID
	 * 
	 * @param resourceID
	 * @return
	 */
	private String getResourceIDControle(String resourceID) {

		// Names containing "AD_" never yield a suffix, even if they have other underscores.
		if (resourceID.indexOf("_") > -1 && resourceID.indexOf("AD_") == -1) {
			return resourceID.substring(resourceID.indexOf("_"), resourceID.length());
		}

		return "";
	}

	/**
	 * Same as the three-argument overload with null as the last argument.
	 */
	public ItensMenuResult getItensMenuDashboard(int limit, int offset) throws Exception {
		return getItensMenuDashboard(limit, offset, null);
	}
}
