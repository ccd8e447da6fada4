/*
 * After a result loads, fills the blank classification fields of each row (nature, cost center,
 * project, partner and, for origin "E", site) from one source record. The source key and origin
 * come from JapeSession properties. Origin "E" loads CabecalhoNota and "F" loads Financeiro. A
 * missing property, an unknown origin or a source not found leaves every row untouched.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

public class RateioPanelCrudListener extends CRUDServiceListenerAdapter {

	@Override
	public void afterResult(Collection result) throws Exception {
		// Returns before any session or database lookup when there is nothing to fill.
		if (result == null || result.isEmpty()) {
			return;
		}
		BigDecimal nuFin = JapeSession.getPropertyAsBigDecimal("rateio.panel.crudlistener.cfg.nufin");
		String origem = JapeSession.getPropertyAsString("rateio.panel.crudlistener.cfg.origem");
		if (nuFin == null || origem == null) {
			return;
		}
		DynamicVO fonteVO = null;
		if("E".equals(origem)) {
			// The same nuFin value is used as the primary key for either entity.
			fonteVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuFin });
		}else if("F".equals(origem)) {
			fonteVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Financeiro", new Object[] { nuFin });
		}
		if(fonteVO == null) {
			return;
		}		
		Iterator ite = result.iterator();
		DynamicVO critVO = null;
		while (ite.hasNext()) {
			critVO = (DynamicVO) ite.next();
			// A zero code counts as unset. The code and its related object are copied together so
			// they stay consistent. For example, CODNAT 0 with source CODNAT 1010 gives the row
			// 1010 and the source's Natureza.
			if(critVO.asInt("CODNAT") == 0) {
				critVO.setProperty("CODNAT",fonteVO.asBigDecimal("CODNAT"));
				critVO.setProperty("Natureza",fonteVO.getProperty("Natureza"));
			}
			if(critVO.asLong("CODCENCUS") == 0) {
				critVO.setProperty("CODCENCUS",fonteVO.asBigDecimal("CODCENCUS"));
				critVO.setProperty("CentroResultado",fonteVO.getProperty("CentroResultado"));
			}
			if(critVO.asInt("CODPROJ") == 0) {
				critVO.setProperty("CODPROJ",fonteVO.asBigDecimal("CODPROJ"));
				critVO.setProperty("Projeto",fonteVO.getProperty("Projeto"));
			}
			if(critVO.asInt("CODPARC") == 0) {
				critVO.setProperty("CODPARC",fonteVO.asBigDecimal("CODPARC"));
				critVO.setProperty("Parceiro",fonteVO.getProperty("Parceiro"));
			}
			// Site is copied only for origin "E" and only when the source has a CODSITE, so a null
			// site is never written.
			if("E".equals(origem) && critVO.asInt("CODSITE") == 0 && fonteVO.getProperty("CODSITE") != null) {
				critVO.setProperty("CODSITE",fonteVO.asBigDecimal("CODSITE"));
				critVO.setProperty("Site",fonteVO.getProperty("Site"));
			}
		}
			
	}

}
