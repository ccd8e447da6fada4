/*
 * Blocks a change to a natureza group's TIPNAT when it no longer matches the TIPNAT of the
 * naturezas in that group, then hands the event on to the inherited hierarchy handling. The check
 * queries Natureza rows by the group's CODGRUPONAT and compares the new value with the first row
 * returned.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.listeners.HierarquiaListener;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

import java.util.Collection;

public class GrupoNaturezaListener extends HierarquiaListener {
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modifingFields = event.getModifingFields();
		DynamicVO newVO = (DynamicVO) event.getVo();
		
		if(modifingFields.isModifingAny("TIPNAT")) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			// The group code comes from the updated VO. An empty result means the group has no
			// naturezas, so the change is allowed.
			Collection<DynamicVO> naturezasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Natureza", "this.CODGRUPONAT = ?", new Object[] {newVO.asBigDecimal("CODGRUPONAT")}));
			
			if(!naturezasVO.isEmpty()) {
				DynamicVO naturezaVO = naturezasVO.iterator().next();
	
				String tipoNatureza = StringUtils.getNullAsEmpty(naturezaVO.asString("TIPNAT"));
				String tipoNaturezaGrupo = StringUtils.getNullAsEmpty((Object) modifingFields.getNewValue("TIPNAT"));
				if (naturezaVO != null && !tipoNaturezaGrupo.equals(tipoNatureza)) {
					// The message turns any value other than R, including empty, into Despesa. For
					// example, R against an empty TIPNAT reads Receita versus Despesa.
					tipoNaturezaGrupo = tipoNaturezaGrupo.equals("R") ? "Receita" : "Despesa";
					tipoNatureza = tipoNatureza.equals("R") ? "Receita" : "Despesa";
					throw new Exception("Tipo de natureza do grupo (" + tipoNaturezaGrupo + ") incompativel com o da(s) natureza(s) (" + tipoNatureza + ").");
				}
			}
		}
		
		super.beforeUpdate(event);
	}

}
