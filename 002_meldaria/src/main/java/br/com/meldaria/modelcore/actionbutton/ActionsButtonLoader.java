/*
 * Builds the XML list of actions an entity screen offers. loadActions gathers stored BotaoAcao
 * rows and dynamic buttons from DynamicActionButtonManager. It keeps those whose resource filter
 * fits the screen or its master, checks the "C" permission for rows that control access, then
 * appends embedded actions filtered by resource. getSource turns each kept row into an action
 * element, parsing its CONFIG XML and tagging ENTITY prompt parameters with hierarchy data.
 * EventoProgramavelCtx also calls getSource, with isEvento set, for event rows.
 */
package br.com.meldaria.modelcore.actionbutton;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.actionbutton.embedded.EmbeddedActionManager;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.menu.ResourceIdFilter;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.micromodules.DynamicActionButtonManager;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom.Element;

public class ActionsButtonLoader {
	
	/**
	 * Codes held in the TIPO column; within this class only LAUNCHER is tested.
	 */
	public static final String LAUNCHER = "LC";
	public static final String STORED_PROCEDURE = "SP";
	public static final String SCRIPT = "SC";
	public static final String ROTINA_JAVA = "RJ";
	
	public static Element getSource(DynamicVO vo) throws Exception {
		return getSource(vo, false);
	}
	 
	
	public static Element getSource(DynamicVO vo, boolean isEvento) throws Exception {
		String tipo = vo.asString("TIPO");
		Element source = new Element("action");
		source.setAttribute("description", vo.asString("DESCRICAO"));
		source.setAttribute("type", tipo);
		// Event rows get no actionID or teclaAtalho attribute, so they need no IDBTNACAO; a null
		// shortcut is written as an empty attribute.
		if(!isEvento){
			source.setAttribute("actionID", vo.asBigDecimal("IDBTNACAO").toString());
			source.setAttribute("teclaAtalho", StringUtils.getNullAsEmpty(vo.asString("TECLAATALHO")));	
		}
		// When CONFIG is null the action element carries only its attributes.
		char[] sourceConfig = (char[])vo.getProperty("CONFIG");
		if(sourceConfig != null){
			Element configElem = XMLUtils.buildDocumentFromString(new String(sourceConfig)).getRootElement();
			if(LAUNCHER.equals(tipo)){
				// The config is read through getRequiredChild for the child named laucher, and its
				// resourceID is copied onto the action.
				Element launcherElem = XMLUtils.getRequiredChild(configElem, "laucher");	
				source.setAttribute("resourceID", XMLUtils.getRequiredAttributeAsString(launcherElem, "resourceID"));				
			}
			Element params = XMLUtils.getChild(configElem, "params");
			if(params!=null){
				for(Element e: (List<Element>) params.getChildren("promptParam")){
					if("ENTITY".equals(e.getAttributeValue("paramType"))){
						String entityName = e.getAttributeValue("entityName");
						// An ENTITY parameter is hierarchical when a mask parameter exists for its
						// entity. In that case, the first primary key field from the entity's
						// pt_BR instance metadata for the current user becomes entityPK. Every
						// ENTITY parameter gets hierarchyEntity set to true or false.
						boolean isHierarchyEntity = entityName != null && DataDictionaryUtils.getMaskParameterByEntity(entityName) != null; 
						if(isHierarchyEntity){
							AuthenticationInfo auth = AuthenticationInfo.getCurrentOrNull();
							DataDictionaryUtils.InstanceInformationMetadata instanceMD = DataDictionaryUtils.getInstanceMetadata(entityName, "pt_BR", null, auth.getUserID());
							if(instanceMD!=null && instanceMD.pk != null && instanceMD.pk.size() > 0){
								e.setAttribute("entityPK", instanceMD.pk.get(0));
							}
						}
						e.setAttribute("hierarchyEntity", String.valueOf(isHierarchyEntity));
					}
				}
			}
			// detach is needed because a JDOM element may have only one parent, and the config
			// root still belongs to its parsed document.
			source.addContent(configElem.detach());
		}
		return source;
	}
	
	public static Element loadActions(EntityFacade dwfFacade, String resourceID, String entityName, String accessResourceID) throws Exception {
		return loadActions(dwfFacade, resourceID, entityName, accessResourceID, false);
	}	
	
	public static Element loadActions(EntityFacade dwfFacade, String resourceID, String entityName, String accessResourceID, boolean ignoreControleAcesso) throws Exception {
		Element actionsElem = new Element("actions");
		
		// A null entity name returns an empty actions element; otherwise button actions come
		// before embedded ones.
		if(entityName != null){
			fillButtonActions(actionsElem, dwfFacade, resourceID, entityName, accessResourceID, ignoreControleAcesso);
			fillEmbeddedActions(actionsElem, resourceID, entityName);
		}
		
		return actionsElem;
	}


	private static void fillEmbeddedActions(Element actionsElem, String resourceID, String entityName) throws Exception {
		Element source = EmbeddedActionManager.loadActions(entityName);
		
		if(source != null){
			// The children are copied because detach removes each one from the live list being
			// iterated.
			List<Element> children = new ArrayList<Element>((List<Element>)source.getChildren());
			for (Element act : children) {
				ResourceIdFilter filter = new ResourceIdFilter(StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(act, "resourceID")));
				if(filter.acept(resourceID)){
					actionsElem.addContent(act.detach());
				}
			}
		}
	}


	private static void fillButtonActions(Element actionsElem, EntityFacade dwfFacade, String resourceID,
			String entityName, String accessResourceID, boolean ignoreControleAcesso) throws Exception {
		FinderWrapper finder = new FinderWrapper("BotaoAcao", " this.NOMEINSTANCIA = ? ", new Object[]{entityName});
		finder.setOrderBy("ORDEM");
		Collection<DynamicVO> actions = dwfFacade.findByDynamicFinderAsVO(finder);
		// Stored buttons arrive ordered by ORDEM, and dynamic buttons are appended after them.
		actions.addAll(DynamicActionButtonManager.getAll(entityName));
		for (DynamicVO act : actions) {
			try {
				ResourceIdFilter filter = new ResourceIdFilter(StringUtils.getEmptyAsNull(act.asString("RESOURCEID")));
				
				boolean hasMaster = (accessResourceID!=null);
				boolean acceptItself = filter.acept(resourceID);
				boolean acceptMaster = filter.acept(accessResourceID);
				// A row is kept when its filter accepts the master resource if one is given, or
				// the screen's own resource otherwise. It is also kept when it accepts the
				// screen's resource and has a non-empty RESOURCEID, even under a master.
				if(hasMaster && acceptMaster || 
						!hasMaster && acceptItself || 
						(acceptItself && !StringUtils.getEmptyAsNull(act.asString("RESOURCEID")).isEmpty())){
					//verifica se acao controla acesso
					if( !ignoreControleAcesso && act.asBoolean("CONTROLAACESSO")){
						//resourceID.idAcao								
						String resourceAccess = (accessResourceID!=null ? accessResourceID : resourceID) + "." + act.asInt("IDBTNACAO");
						//verifica autorizacao
						br.com.meldaria.modelcore.auth.MGEAuthorizationManager.MGEResourceAuthorization auth = MGEAuthorizationManager.getMGEResourceAuthorization(resourceAccess, AuthenticationInfo.getCurrent().getUserID());
						// The access key is the master resource, or the screen's when there is
						// none, plus "." and IDBTNACAO. For example, screen "tela" with button 12
						// gives "tela.12", and the action is added only if the current user holds
						// "C" on it.
						if(auth.hasAuthorization("C")){
							actionsElem.addContent(getSource(act));
						}
					}
					else{
						// Rows without access control, or any row when ignoreControleAcesso is
						// true, are added unchecked.
						actionsElem.addContent(getSource(act));	
					}
				}
			} catch (Exception e) {
				// A failure on one row is printed and the loop continues, so only that row is left
				// out.
				e.printStackTrace();
			}
		}
	}
}
