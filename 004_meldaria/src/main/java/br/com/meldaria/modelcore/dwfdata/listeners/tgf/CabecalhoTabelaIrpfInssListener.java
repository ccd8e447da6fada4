/*
 * Checks the INSS options on a progressive IRPF/INSS table header before insert and update, and on
 * insert can fill the new header with partner rows copied from the latest competence. Both hooks
 * apply the same rule: USAPARCINSSFUNRURAL = "S" is rejected unless USACALCINSSPROG = "S". Only
 * the registered error code differs between the two hooks. Copying runs only when the session
 * property copiar.parceiros.servicos.competencia.anterior is true; it defaults to false.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.Collection;

public class CabecalhoTabelaIrpfInssListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO cabecalhoVO = (DynamicVO) event.getVo();
		// A null or any non-"S" value of USACALCINSSPROG counts as unmarked, so "S" in the
		// FUNRURAL flag alone is enough to fail.
		if(!"S".equals(cabecalhoVO.asString("USACALCINSSPROG")) && "S".equals(cabecalhoVO.asString("USAPARCINSSFUNRURAL"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06975", new Exception("Para Considerar Parceiro FUNRURAL/INSS é necessário marcar opção Utilizar cálculo INSS cumulativo."));
		}
		
		boolean copiaParceirosCompetenciaAnterior = JapeSession.getPropertyAsBoolean("copiar.parceiros.servicos.competencia.anterior", Boolean.FALSE);
		if(copiaParceirosCompetenciaAnterior){
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			// The subquery takes the highest COMPETENCIA over all of TGFPFX, so every partner row
			// of that single latest competence is selected, whichever header it came from.
			String where = "this.COMPETENCIA = (SELECT MAX (PTPM.COMPETENCIA) FROM TGFPFX PTPM)";
			Collection<DynamicVO> parceirosUltimaCompetencia = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ParceiroTabelaProgressiva", where, new Object[0]));
			for(DynamicVO parceiroVO : parceirosUltimaCompetencia){
				// Clearing references, primary key and COMPETENCIA means each copy carries no
				// identity or period of its source row.
				parceiroVO.clearReferences();
				parceiroVO.setPrimaryKey(null);
				parceiroVO.setProperty("COMPETENCIA", null);
			}
			// The copies are handed to the header under the ParceiroTabelaProgressiva relation
			// name.
			cabecalhoVO.setProperty("ParceiroTabelaProgressiva", parceirosUltimaCompetencia);
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO cabecalhoVO = (DynamicVO) event.getVo();
		if(!"S".equals(cabecalhoVO.asString("USACALCINSSPROG")) && "S".equals(cabecalhoVO.asString("USAPARCINSSFUNRURAL"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06976", new Exception("Para Considerar Parceiro FUNRURAL/INSS é necessário marcar opção Utilizar cálculo INSS cumulativo."));
		}
	}
}
