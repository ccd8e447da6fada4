/*
 * Fills blank apportionment criteria on listed rows with values from a source document whose key
 * and origin are read from JapeSession properties. Origin E loads a CabecalhoNota and origin F
 * loads a Financeiro, both by primary key nuFin; any other origin, or a missing property, leaves
 * the rows untouched. Nature, cost centre, project and partner are each copied only when the row's
 * code is 0, together with the related entity property, so the description stays matched to the
 * code.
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
		// With no rows there is nothing to fill, so the session properties are not read at all.
		if (result == null || result.isEmpty()) {
			return;
		}
		
		BigDecimal nuFin = JapeSession.getPropertyAsBigDecimal("rateio.panel.crudlistener.cfg.nufin");
		String origem = JapeSession.getPropertyAsString("rateio.panel.crudlistener.cfg.origem");
		
		if (nuFin != null && origem != null) {
			DynamicVO fonteVO = null;
			if( "E".equals(origem) ) {
				fonteVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuFin });
			} else if( "F".equals(origem) ){
				fonteVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Financeiro", new Object[] { nuFin });
			}
			if( fonteVO != null ) {
				DynamicVO critVO = null;
				for (Iterator ite = result.iterator(); ite.hasNext();) {
		            critVO = (DynamicVO) ite.next();
		            
		            // Rows are changed in place. A row with CODNAT 5 keeps it, and a row with 0
		            // takes the source's code and Natureza.
		            if( critVO.asInt("CODNAT") == 0 ) {
		            	critVO.setProperty("CODNAT", fonteVO.asBigDecimal("CODNAT"));
		            	critVO.setProperty("Natureza", fonteVO.getProperty("Natureza"));
		            }
		            
		            if( critVO.asLong("CODCENCUS") == 0 ) {
		            	critVO.setProperty("CODCENCUS", fonteVO.asBigDecimal("CODCENCUS"));
		            	critVO.setProperty("CentroResultado", fonteVO.getProperty("CentroResultado"));
		            }
		            
		            if( critVO.asInt("CODPROJ") == 0 ) {
		            	critVO.setProperty("CODPROJ", fonteVO.asBigDecimal("CODPROJ"));
		            	critVO.setProperty("Projeto", fonteVO.getProperty("Projeto"));
		            }
		            
		            if( critVO.asInt("CODPARC") == 0 ) {
		            	critVO.setProperty("CODPARC", fonteVO.asBigDecimal("CODPARC"));
		            	critVO.setProperty("Parceiro", fonteVO.getProperty("Parceiro"));
		            }
		            
		            // Only CabecalhoNota sources supply a site, and a null source site is not
		            // copied over a blank one.
		            if( "E".equals(origem) && critVO.asInt("CODSITE") == 0 && fonteVO.getProperty("CODSITE") != null ) {
		            	critVO.setProperty("CODSITE", fonteVO.asBigDecimal("CODSITE"));
		            	critVO.setProperty("Site", fonteVO.getProperty("Site"));
		            }
				}
			}
		}
		
		
	}
	
}
