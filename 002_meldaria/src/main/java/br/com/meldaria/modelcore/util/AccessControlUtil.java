/*
 * Builds an XML "actions" element telling which action buttons of the invoice and order screens a
 * user may run for each movement type. Buttons are read for three instance names, and for every
 * button each of the ten movement types is checked against the authorization manager using a
 * resource id made of the movement's resource path and the button id. The movement-type table is a
 * static map filled when the single instance is created. A user code of 0 returns null instead of
 * an element.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

public class AccessControlUtil {

	/**
	 * User code compared against in getAccessButtonAction; a match skips every lookup.
	 */
	private static BigDecimal SUP = BigDecimal.ZERO;
	private static AccessControlUtil accessControlUtil;
	/**
	 * Maps each one-letter movement-type code to the resource path used to build its authorization
	 * resource id.
	 */
	private static Map<String, String> typeOfMovements;
	
	public static AccessControlUtil getInstance() {
		
		if(accessControlUtil == null) {
			accessControlUtil = new AccessControlUtil();
		}
		
		return accessControlUtil;
	}
	
	private AccessControlUtil() {
		this.initializeTypeOfMovements();
	}
	
	/**
	 * codUsu must not be null, since BigDecimal.compareTo throws a NullPointerException on null.
	 */
	public Element getAccessButtonAction(BigDecimal codUsu) throws Exception {
		
		if(SUP.compareTo(codUsu) == 0) {
			return null;
		}
		
		Collection<AccessButtonAction> access = this.getAccessButtonsAction(codUsu);
		Element accessElem = this.buildAccessButtonsActionElem(access);
		
		return accessElem;
	}
	
	/**
	 * Returns one entry per button found, including buttons for which no movement type is granted,
	 * or null if anything throws.
	 */
	private Collection<AccessButtonAction> getAccessButtonsAction(BigDecimal codUsu) {
		
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			FinderWrapper finder = new FinderWrapper("BotaoAcao", null, "this.NOMEINSTANCIA IN('CabecalhoNota', 'ItemNota', 'NotaCancelada')");
			Collection<DynamicVO> botoesAcaoVO = dwfFacade.findByDynamicFinderAsVO(finder);
			Collection<AccessButtonAction> accessCollection = new ArrayList<AccessButtonAction>();
			
			for(DynamicVO botaoAcaoVO : botoesAcaoVO) {
				AccessButtonAction access = new AccessButtonAction();
				access.setIdAction(botaoAcaoVO.asBigDecimal("IDBTNACAO"));
				access.setControlsAccess(botaoAcaoVO.asBoolean("CONTROLAACESSO"));
				
				for(Map.Entry<String, String> entry : typeOfMovements.entrySet()) {
					// The resource id is the movement resource plus the button id, for example
					// "br.com.meldaria.com.cac.Notas.12" for button 12.
					String movimentoAcao = (String)entry.getValue()+"."+String.valueOf(botaoAcaoVO.asBigDecimal("IDBTNACAO"));
					MGEAuthorizationManager.MGEResourceAuthorization auth = MGEAuthorizationManager.getMGEResourceAuthorization(movimentoAcao, codUsu);
					// A type is granted when domain "C" exists and either it or its group domain
					// has permission; a missing domain means no grant.
					MGEAuthorizationManager.Dominio dominio = auth.getDominio("C");
					
					if(dominio != null && ((dominio.permissao) || (dominio.dominioGrupo != null && dominio.dominioGrupo.permissao))) {
						access.addTypeOfMovements(entry.getKey(), entry.getValue());
					}
				}
				
				accessCollection.add(access);
			}
			
			return accessCollection;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Produces, for example, actions containing one action with idAction 12, controlsAccess true
	 * and typeOfMovements "V,P"; a null or empty collection gives an actions element with no
	 * children.
	 */
	private Element buildAccessButtonsActionElem(Collection<AccessButtonAction> acessos) throws Exception {
		Element actionsElem = new Element("actions");
		
		if(acessos != null && !acessos.isEmpty()) {
			
			for(AccessButtonAction acessoBotaoAcaoPortal : acessos) {
				Element actionElem = new Element("action");
				
				XMLUtils.addAttributeElement(actionElem, "idAction", acessoBotaoAcaoPortal.getIdAction());
				XMLUtils.addAttributeElement(actionElem, "controlsAccess", acessoBotaoAcaoPortal.isControlsAccess());
				
				// Joins the granted type codes with commas and no trailing comma; the order
				// follows HashMap iteration, so it is not fixed.
				StringBuilder typeOfMovements = new StringBuilder();
				Iterator<Map.Entry<String, String>> iterator = acessoBotaoAcaoPortal.getTypeOfMovements().entrySet().iterator();
				
				while(iterator.hasNext()) {
					Map.Entry<String, String> entry = iterator.next();
					typeOfMovements.append(entry.getKey());
					
					if(iterator.hasNext()) {
						typeOfMovements.append(",");
					}
				}
				
				XMLUtils.addAttributeElement(actionElem, "typeOfMovements", typeOfMovements.toString());
				actionsElem.addContent(actionElem);
			}
		}
		
		return actionsElem;
	}
	
	/**
	 * Ten codes: E, C and O map to caf resources, D, V and P to cac resources, and L, J, Q and T
	 * to cai resources.
	 */
	private void initializeTypeOfMovements() {
		AccessControlUtil.typeOfMovements = new HashMap<String, String>();
		
		AccessControlUtil.typeOfMovements.put("E", "br.com.meldaria.com.caf.Devolucoes");
		AccessControlUtil.typeOfMovements.put("C", "br.com.meldaria.com.caf.Notas");
		AccessControlUtil.typeOfMovements.put("O", "br.com.meldaria.com.caf.Pedidos");
		
		AccessControlUtil.typeOfMovements.put("D", "br.com.meldaria.com.cac.Devolucoes");
		AccessControlUtil.typeOfMovements.put("V", "br.com.meldaria.com.cac.Notas");
		AccessControlUtil.typeOfMovements.put("P", "br.com.meldaria.com.cac.Pedidos");
		
		AccessControlUtil.typeOfMovements.put("L", "br.com.meldaria.com.cai.DevolucaoRequisicao");
		AccessControlUtil.typeOfMovements.put("J", "br.com.meldaria.com.cai.PedidosRequisicao");
		AccessControlUtil.typeOfMovements.put("Q", "br.com.meldaria.com.cai.Requisicao");
		AccessControlUtil.typeOfMovements.put("T", "br.com.meldaria.com.cai.Transferencia");
		
	}
	
	/**
	 * Per-button result: the button id, its CONTROLAACESSO flag, and the movement types granted to
	 * the user keyed by code.
	 */
	private static class AccessButtonAction {

		private BigDecimal idAction;
		private boolean controlsAccess;
		private Map<String, String> typeOfMovements = new HashMap<String, String>();
		
		public AccessButtonAction() {}

		public BigDecimal getIdAction() {
			return idAction;
		}

		public void setIdAction(BigDecimal idAction) {
			this.idAction = idAction;
		}

		public boolean isControlsAccess() {
			return controlsAccess;
		}

		public void setControlsAccess(boolean controlsAccess) {
			this.controlsAccess = controlsAccess;
		}

		public Map<String, String> getTypeOfMovements() {
			return typeOfMovements;
		}

		public void addTypeOfMovements(String key, String typeOfMovement) {
			this.typeOfMovements.put(key, typeOfMovement);
		}
	}
}
