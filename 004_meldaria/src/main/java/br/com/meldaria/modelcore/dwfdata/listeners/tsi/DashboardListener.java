/*
 * Keeps dashboard records and their side data in step around each save. Before an insert or update
 * it runs the personalization check and the license check, stamps the modifying user and time (and
 * the creating user on insert), and, where verificarInstancia accepts the entity, creates or
 * updates a DASHBOARD personalization entry for non-SUP users. After an insert or update it
 * rebuilds the DashboardGadget rows from the LAYOUT XML. After any insert, update or delete it
 * refreshes the BIA dashboard engine. The stamping in the before hooks matters because only values
 * set before the save reach the stored record.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.bia.v4.BiaUtils;
import br.com.meldaria.modelcore.helper.gerenciapersonalizacao.PersonalizationManagementHelper;
import br.com.meldaria.modelcore.labs.bia.engines.dashboard.BiaDashboardEngine;
import br.com.meldaria.modelcore.model.gerenciapersonalizacao.PersonalizationObjectPKEnum;
import br.com.meldaria.modelcore.model.gerenciapersonalizacao.PersonalizationObjectTypeEnum;
import br.com.meldaria.modelcore.util.DashboardUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;

public class DashboardListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		PersonalizationManagementHelper.checkisIsSupAndCheckParam();
		DynamicVO vo = (DynamicVO) event.getVo();
		
		DashboardUtil.getInstance().validarLicencaDashboardJiva();
		
		// CODUSUINC is set only here, so an update never changes who created the dashboard;
		// getRequiredProperty needs a logged user in the session.
		vo.setProperty("CODUSUINC", JapeSessionContext.getRequiredProperty("usuario_logado"));
		resgistryModification(vo);
		// Personalization bookkeeping runs only for entity names that verificarInstancia accepts;
		// otherwise the insert goes on with just the stamping above.
		if (PersonalizationManagementHelper.verificarInstancia(event.getEntity().getName().toString())) {
			try {
				AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();
				// With no authentication info, or for a SUP user, no personalization entry is
				// written and nothing is thrown here.
				if (authInfo != null) {
					if (!authInfo.isSUP()) {
						if(PersonalizationManagementHelper.isUserLoggedAccountId(authInfo)||
								PersonalizationManagementHelper.userCodParCtx(authInfo)!=null)
									PersonalizationManagementHelper.createPersonalization(vo.asBigDecimal(PersonalizationObjectPKEnum.DASHBOARD.getDescription())
																					.toString(), vo.asString("TITULO"), PersonalizationObjectTypeEnum.DASHBOARD.getDescription(), TimeUtils.getNow());	
						else {
							// The catch below only recognises this error by the "meldaria ID" text
							// in its message, so changing the wording changes what happens.
							throw SKError.registry(TSLevel.ERROR, "CORE_E07246", new Exception("É necessário logar com meldaria ID"));
						}
					}
				}
			} catch (Exception e) {
				// Only a message containing "meldaria ID" leads to generateException.
				if (e.getMessage().contains("meldaria ID")) {
					// An exception whose message lacks that text ends in this catch, and the
					// insert still proceeds.
					PersonalizationManagementHelper.generateException();
				}
			}
		}
	}
		

	public void beforeDelete(PersistenceEvent event) throws Exception {
		PersonalizationManagementHelper.checkisIsSupAndCheckParam();
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		PersonalizationManagementHelper.checkisIsSupAndCheckParam();
		DynamicVO vo = (DynamicVO) event.getVo();
		
		DashboardUtil.getInstance().validarLicencaDashboardJiva();
		
		// On update only CODUSU and DHALTER are refreshed, and CODUSUINC keeps its inserted value.
		resgistryModification(vo);
		if (PersonalizationManagementHelper.verificarInstancia(event.getEntity().getName().toString())) {
			try {
				AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();
				if (authInfo != null) {
					if (!authInfo.isSUP()) {
						if(PersonalizationManagementHelper.isUserLoggedAccountId(authInfo)||
								PersonalizationManagementHelper.userCodParCtx(authInfo)!=null)
									PersonalizationManagementHelper.updatePersonalization(vo.asBigDecimal(PersonalizationObjectPKEnum.DASHBOARD.getDescription())
																					.toString(), vo.asString("TITULO"), PersonalizationObjectTypeEnum.DASHBOARD.getDescription());
						else {
							// Matched by its "meldaria ID" text in the catch below, like the insert
							// case.
							throw SKError.registry(TSLevel.ERROR, "CORE_E07247", new Exception("É necessário logar com meldaria ID"));
						}
					}
				}
			} catch (Exception e) {
				if (e.getMessage().contains("meldaria ID")) {
					PersonalizationManagementHelper.generateException();
				}
			}
		}

	}

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// Runs after the save, so NUDSB is already set on the value object when the gadget rows
		// are rebuilt.
		saveDashboardGadget(vo);
		refreshBIA();
	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		saveDashboardGadget(vo);
		refreshBIA();
	}

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		refreshBIA();
	}

	/**
	 * Both fields are overwritten on every insert and update with the session user and the current
	 * wall-clock time.
	 */
	private void resgistryModification(DynamicVO vo) throws PersistenceException {
		vo.setProperty("CODUSU", JapeSessionContext.getRequiredProperty("usuario_logado"));
		vo.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
	}

	private void saveDashboardGadget(DynamicVO vo) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// Delete-then-recreate: every existing gadget row for this NUDSB goes first, so a null
		// LAYOUT or a layout without gadgets leaves the dashboard with none.
		dwfEntityFacade.removeByCriteria(new FinderWrapper("DashboardGadget", "this.NUDSB = ?", vo.asBigDecimal("NUDSB")));
		if (vo.getProperty("LAYOUT") != null) {
			Document document = XMLUtils.buildDocumentFromString(new String(vo.asClob("LAYOUT")));
			Collection<BigDecimal> gadgets = findGadgets(document.getRootElement());
			// Ids are not deduplicated, so a gadget that appears twice in the layout yields two
			// DashboardGadget rows.
			for (BigDecimal nuGadget : gadgets) {
				// Ids of zero or below are skipped; intValue truncates, so an id of 0.5 becomes 0
				// and is skipped too.
				if (nuGadget.intValue() > 0) {
					DynamicVO dashboardGadgetVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("DashboardGadget");
					dashboardGadgetVO.setProperty("NUDSB", vo.asBigDecimal("NUDSB"));
					dashboardGadgetVO.setProperty("NUGDG", nuGadget);
					dwfEntityFacade.createEntity("DashboardGadget", (EntityVO) dashboardGadgetVO);
				}
			}
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Collection<BigDecimal> findGadgets(Element element) throws Exception {
		Collection<BigDecimal> gadgets = new ArrayList<>();
		if ("gadget".equals(element.getName())) {
			gadgets.add(XMLUtils.getRequiredAttributeAsBigDecimal(element, "id"));
		} else {
			Iterator iterator = element.getChildren().iterator();
			while (iterator.hasNext()) {
				Element childElement = (Element) iterator.next();
				gadgets.addAll(findGadgets(childElement));
			}
		}

		return gadgets;
	}

	/**
	 * Called after each insert, update and delete: it rebuilds the index, then the knowledge, then
	 * sets the synchronize flag to true.
	 */
	private void refreshBIA() throws Exception {
		BiaDashboardEngine.refreshIndex();
		BiaDashboardEngine.refreshKnowledge();
		BiaUtils.updateShouldSynchronize(true);
	}

}
