/*
 * Reports gadget license usage to the client. When the application profile check passes, loading a
 * gadget stores its count of used analyses in QTDANALISESUTILIZADAS. Every result, insert, update
 * and delete then pushes a client event with the total licenses for a fixed resource and the
 * number of gadgets in use.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.DashboardUtil;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.ws.ServiceContext;

import java.util.Collection;

import org.jdom.Element;

public class GadgetCRUDListener extends CRUDServiceListenerAdapter {

	@Override
	public void beforeLoadRecord(DynamicVO gadgetVO) throws Exception {
		
		// Outside that profile the property is left unset.
		if (ApplicationProfileManager.getInstance().isJivaW()) {
			gadgetVO.setProperty("QTDANALISESUTILIZADAS", DashboardUtil.getInstance().countLicencasGdg(gadgetVO));
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void afterResult(Collection result) throws Exception {
		updateInfoLicencas();
	}

	@Override
	public void afterInsert(DynamicVO vo) throws Exception {
		updateInfoLicencas();
	}

	@Override
	public void afterUpdate(DynamicVO vo) throws Exception {
		updateInfoLicencas();
	}

	@Override
	public void afterDelete(DynamicVO vo) throws Exception {
		updateInfoLicencas();
	}
	
	/**
	 * Runs after each listed event and computes both counts fresh each time; nothing is sent when
	 * the profile check fails.
	 */
	private void updateInfoLicencas() {
		if (ApplicationProfileManager.getInstance().isJivaW()) {
			Element eventElement = new Element("event");
			eventElement.setAttribute("qtdLicencasTotal", String.valueOf(SASComm.getLicensesByResource(Integer.valueOf("20495"))));
			eventElement.setAttribute("qtdLicencasUtilizadas", String.valueOf(DashboardUtil.getInstance().getQtdGdgsUtilizados()));
			ServiceContext.getCurrent().addClientEvent("client.event.info.licenca.jiva", eventElement);
			
		}
	}

}
