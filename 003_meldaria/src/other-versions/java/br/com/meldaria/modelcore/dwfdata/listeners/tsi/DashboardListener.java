/*
 * Keeps dashboard records stamped and indexed. Before insert or update it checks the dashboard
 * license through DashboardUtil and records the logged-in user and the change time. After the save
 * it rebuilds the DashboardGadget link rows from the gadget ids in the XML LAYOUT. The rebuild
 * deletes all links for the dashboard's NUDSB before recreating them, so the links follow the
 * current layout.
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
import br.com.meldaria.modelcore.util.DashboardUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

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
		DynamicVO vo = (DynamicVO) event.getVo();
		DashboardUtil.getInstance().validarLicencaDashboardJiva();
		// CODUSUINC is set only on insert, so it keeps the creating user, while CODUSU is
		// overwritten on every save.
		vo.setProperty("CODUSUINC", JapeSessionContext.getRequiredProperty("usuario_logado"));
		resgistryModification(vo);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		DashboardUtil.getInstance().validarLicencaDashboardJiva();
		resgistryModification(vo);
	}

	/**
	 * @see br.com.meldaria.jape.event.PersistenceEventAdapter#afterInsert(br.com.meldaria.jape.event.PersistenceEvent)
	 */
	public void afterInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		saveDashboardGadget(vo);
	}

	/**
	 * @see br.com.meldaria.jape.event.PersistenceEventAdapter#afterUpdate(br.com.meldaria.jape.event.PersistenceEvent)
	 */
	public void afterUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		saveDashboardGadget(vo);
	}

	private void resgistryModification(DynamicVO vo) throws PersistenceException {
		vo.setProperty("CODUSU", JapeSessionContext.getRequiredProperty("usuario_logado"));
		vo.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
	}

	/**
	 * Verifica quais são os gadgets utilizados no dashboard, atualizando a relação DashboardGadget
	 * 
	 * @param vo
	 * @throws Exception
	 */
	private void saveDashboardGadget(DynamicVO vo) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// Deleta a relação anterior entre Layout e Gadget
		dwfEntityFacade.removeByCriteria(new FinderWrapper("DashboardGadget", "this.NUDSB = ?", vo.asBigDecimal("NUDSB")));

		// With no LAYOUT, the dashboard is left with no links after the delete above.
		if (vo.getProperty("LAYOUT") != null) {
			Document document = XMLUtils.buildDocumentFromString(new String(vo.asClob("LAYOUT")));
			Collection<BigDecimal> gadgets = findGadgets(document.getRootElement());
			// Cria as novas relações entre Layout e Gadget
			for (BigDecimal nuGadget : gadgets) {
				// Ids of zero or below are skipped; for example, gadget ids 7 and 0 yield one link
				// row, for gadget 7.
				if (nuGadget.intValue() > 0) {
					DynamicVO dashboardGadgetVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("DashboardGadget");
					dashboardGadgetVO.setProperty("NUDSB", vo.asBigDecimal("NUDSB"));
					dashboardGadgetVO.setProperty("NUGDG", nuGadget);
					dwfEntityFacade.createEntity("DashboardGadget", (EntityVO) dashboardGadgetVO);
				}
			}
		}
	}

	/**
	 * Searches depth-first in document order. A "gadget" element ends the search on its branch, so
	 * its children are not searched. Each gadget element must carry an "id" attribute.
	 */
	private Collection<BigDecimal> findGadgets(Element element) throws Exception {
		Collection<BigDecimal> gadgets = new ArrayList<BigDecimal>();
		if (!"gadget".equals(element.getName())) {
			// Procurar dentro de children recursivamente
			Iterator iterator = element.getChildren().iterator();
			while (iterator.hasNext()) {
				Element childElement = (Element) iterator.next();
				gadgets.addAll(findGadgets(childElement));
			}
		} else {
			gadgets.add(XMLUtils.getRequiredAttributeAsBigDecimal(element, "id"));
		}
		return gadgets;
	}

}
