/*
 * Builds an XML "actions" element for the action buttons of the CabecalhoNota, ItemNota and
 * NotaCancelada instances. For each button it records the ID, whether the button controls access,
 * and which movement type codes the user may use. A code counts when authorization for the
 * resource "<prefix>.<buttonID>" grants permission in its "C" domain, either directly or through
 * the group domain. User 0 gets null instead. The lazy singleton's constructor fills the static
 * map of ten movement codes.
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
	 * Compared with compareTo, so any zero value matches regardless of scale (for example 0 and
	 * 0.00).
	 */
	private static BigDecimal SUP = BigDecimal.ZERO;

	private static AccessControlUtil accessControlUtil;

	private static Map<String, String> typeOfMovements;

	/**
	 * Creates the single instance on the first call; creating it also fills the static
	 * movement-type map.
	 */
	public static AccessControlUtil getInstance() {
		if(accessControlUtil == null)
			accessControlUtil = new AccessControlUtil();
		return accessControlUtil;
	}

	private AccessControlUtil() {
		initializeTypeOfMovements();
	}

	public Element getAccessButtonAction(BigDecimal codUsu) throws Exception {
		// o usuario SUP dispensa a verificacao de acessos
		if(AccessControlUtil.SUP.compareTo(codUsu) == 0)
			return null;
		Collection<AccessButtonAction> access = getAccessButtonsAction(codUsu);
		Element accessElem = buildAccessButtonsActionElem(access);
		return accessElem;
	}

	/**
	 * Returns null if anything throws. buildAccessButtonsActionElem turns that null into an empty
	 * actions element, so a failed lookup reads as "no buttons".
	 */
	private Collection<AccessButtonAction> getAccessButtonsAction(BigDecimal codUsu) {
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			FinderWrapper finder = new FinderWrapper("BotaoAcao", null, "this.NOMEINSTANCIA IN('CabecalhoNota', 'ItemNota', 'NotaCancelada')");
			Collection<DynamicVO> botoesAcaoVO = dwfFacade.findByDynamicFinderAsVO(finder);
			Collection<AccessButtonAction> accessCollection = new ArrayList<AccessButtonAction>();
			for(DynamicVO botaoAcaoVO: botoesAcaoVO) {
				AccessButtonAction access = new AccessButtonAction();
				access.setIdAction(botaoAcaoVO.asBigDecimal("IDBTNACAO"));
				access.setControlsAccess(botaoAcaoVO.asBoolean("CONTROLAACESSO"));
				for(Map.Entry<String, String> entry: typeOfMovements.entrySet()) {
					// Resource is the movement prefix plus "." plus the button ID. Example: button
					// 12 for "V" gives "br.com.meldaria.com.cac.Notas.12".
					String movimentoAcao = new StringBuilder().append(entry.getValue()).append(".").append(botaoAcaoVO.asBigDecimal("IDBTNACAO")).toString();
					MGEAuthorizationManager.MGEResourceAuthorization auth = MGEAuthorizationManager.getMGEResourceAuthorization(movimentoAcao, codUsu);
					// A null domain grants nothing; otherwise either the user's own permission or
					// the group domain's permission is enough.
					MGEAuthorizationManager.Dominio dominio = auth.getDominio("C");
					if((dominio != null) && (dominio.permissao || ((dominio.dominioGrupo != null) && dominio.dominioGrupo.permissao)))
						access.addTypeOfMovements(entry.getKey(), entry.getValue());
				}//for(Map.Entry<String, String> entry : typeOfMovements.entrySet())
				accessCollection.add(access);
			}//for(DynamicVO botaoAcaoVO : botoesAcaoVO)
			return accessCollection;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Emits one action element per button with idAction, controlsAccess and typeOfMovements
	 * attributes; a null or empty collection gives an empty actions element.
	 */
	private Element buildAccessButtonsActionElem(Collection<AccessButtonAction> acessos) throws Exception {
		Element actionsElem = new Element("actions");
		if((acessos == null) || (acessos.isEmpty()))
			return actionsElem;
		for(AccessButtonAction acessoBotaoAcaoPortal: acessos) {
			Element actionElem = new Element("action");
			XMLUtils.addAttributeElement(actionElem, "idAction", acessoBotaoAcaoPortal.getIdAction());
			XMLUtils.addAttributeElement(actionElem, "controlsAccess", acessoBotaoAcaoPortal.isControlsAccess());
			StringBuilder typeOfMovements = new StringBuilder();
			// Joins the granted codes with commas, so V and P give "V,P" or "P,V" because HashMap
			// order is unspecified. A button with no granted codes gets an empty string.
			for(Iterator<Map.Entry<String, String>> iterator = acessoBotaoAcaoPortal.getTypeOfMovements().entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<String, String> entry = iterator.next();
				typeOfMovements.append(entry.getKey());
				if(iterator.hasNext())
					typeOfMovements.append(",");
			}//for(Iterator<Map.Entry<String, String>> iterator = acessoBotaoAcaoPortal.getTypeOfMovements().entrySet().iterator(); iterator.hasNext();)
			XMLUtils.addAttributeElement(actionElem, "typeOfMovements", typeOfMovements.toString());
			actionsElem.addContent(actionElem);
		}//for(AccessButtonAction acessoBotaoAcaoPortal : acessos)
		return actionsElem;
	}

	/**
	 * Maps each movement code to the resource prefix that getAccessButtonsAction combines with a
	 * button ID.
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
	 * Holds one button's result: its ID, its CONTROLAACESSO flag, and each granted movement code
	 * mapped to its resource prefix.
	 */
	private static class AccessButtonAction {
		private BigDecimal idAction;

		private boolean controlsAccess;

		private Map<String, String> typeOfMovements;

		public AccessButtonAction() {
			typeOfMovements = new HashMap<String, String>();
		}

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
			typeOfMovements.put(key, typeOfMovement);
		}
	}
}
