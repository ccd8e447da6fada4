/*
 * Maintains dashboard records. Before insert or update it checks the dashboard license through
 * DashboardUtil and stamps the acting user and the change time. After insert or update it rebuilds
 * the DashboardGadget link rows from the gadgets named in the LAYOUT XML. After insert, update and
 * delete it refreshes the BiaDashboardEngine index and knowledge.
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
import br.com.meldaria.modelcore.labs.bia.engines.dashboard.BiaDashboardEngine;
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
		// CODUSUINC is set only on insert, so it keeps the creator, while resgistryModification
		// overwrites CODUSU and DHALTER on every save.
		vo.setProperty("CODUSUINC", JapeSessionContext.getRequiredProperty("usuario_logado"));
		resgistryModification(vo);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		DashboardUtil.getInstance().validarLicencaDashboardJiva();
		resgistryModification(vo);
	}

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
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
	
	private void resgistryModification(DynamicVO vo) throws PersistenceException {
		vo.setProperty("CODUSU", JapeSessionContext.getRequiredProperty("usuario_logado"));
		vo.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
	}
	
	/**
	 * Replaces the links rather than merging them: every link for this NUDSB is removed first, so
	 * a layout that drops a gadget, or a null LAYOUT, leaves no stale rows. Example: a layout
	 * holding gadget elements with ids 4 and 0 yields a single link, to gadget 4, because ids not
	 * above zero are skipped.
	 */
	private void saveDashboardGadget(DynamicVO vo) throws Exception{		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		//Deletando os registros caso já existam
		dwfEntityFacade.removeByCriteria(new FinderWrapper("DashboardGadget", "this.NUDSB = ?", vo.asBigDecimal("NUDSB")));
		
		if(vo.getProperty("LAYOUT") != null) {
			Document document = XMLUtils.buildDocumentFromString(new String(vo.asClob("LAYOUT")));
			
			Collection<BigDecimal> gadgets = findGadgets(document.getRootElement());
			
			for(BigDecimal nuGadget : gadgets)
				if(nuGadget.intValue() > 0){
					DynamicVO dashboardGadgetVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("DashboardGadget");
					
					dashboardGadgetVO.setProperty("NUDSB", vo.asBigDecimal("NUDSB"));
					dashboardGadgetVO.setProperty("NUGDG", nuGadget);	

					dwfEntityFacade.createEntity("DashboardGadget", (EntityVO) dashboardGadgetVO);
				}
		}
	}
	
	/**
	 * Depth-first walk that collects the id attribute of each element named "gadget", read with
	 * getRequiredAttributeAsBigDecimal. It does not descend into a gadget's own children, and ids
	 * found in several places are returned once per occurrence.
	 */
	private Collection<BigDecimal> findGadgets(Element element) throws Exception{
		Collection<BigDecimal> gadgets = new ArrayList<BigDecimal>();
		
		if("gadget".equals(element.getName()))
			gadgets.add(XMLUtils.getRequiredAttributeAsBigDecimal(element, "id"));
		else {
			Iterator iterator = element.getChildren().iterator();
			
			while(iterator.hasNext()){
				Element childElement = (Element)iterator.next();
				
				gadgets.addAll(findGadgets(childElement));
			}
		}
		
		return gadgets;
	}
	
	/**
	 * Called after every insert, update and delete, so the engine's index and knowledge follow the
	 * current dashboards.
	 */
	private void refreshBIA() {		
		BiaDashboardEngine.refreshIndex();
		BiaDashboardEngine.refreshKnowledge();
	}

}
