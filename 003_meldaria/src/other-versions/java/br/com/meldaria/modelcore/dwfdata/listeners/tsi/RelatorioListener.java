/*
 * Maintains report rows. On insert and update, it requires a logged-in user code in the session
 * and rejects a row that sets both a nonzero NUINSTANCIA and a non-empty IDTELA. It then stamps
 * CODUSU with that user and DHALTER with the current time. Update also forbids NURFE equal to
 * NURFEDEPENDENTE and flags the modified fields for reevaluation after the stamps. Deleting a
 * CH-type report is refused while any ContaBancaria row refers to it through NURFEMODCHEQG.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

public class RelatorioListener extends PersistenceEventAdapter {
	
	public RelatorioListener() {
	}
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		
		var relatorioVO = ((DynamicVO) event.getVo()); 
		
		BigDecimal codUsuLog = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
		
		if (codUsuLog == null) {
			throw new IllegalArgumentException("Usuário logado não definido!");
		}

		// Example: NUINSTANCIA 5 with an empty IDTELA passes, and NUINSTANCIA 5 with IDTELA set
		// fails. A null NUINSTANCIA reads as 0 and passes.
		if (relatorioVO.asBigDecimalOrZero("NUINSTANCIA").intValue() != 0
			&& StringUtils.getEmptyAsNull(relatorioVO.asString("IDTELA")) != null) {
			throw new Exception("\"Tela/Instância\" e \"Id da tela\" não podem ser utilizados em conjunto.\"");
		}
		
		relatorioVO.setProperty("CODUSU", codUsuLog);
		relatorioVO.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
		
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		var relatorioVO = ((DynamicVO) event.getVo()); 
		
		BigDecimal codUsuLog = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
		
		if (codUsuLog == null) {
			throw new IllegalArgumentException("Usuário logado não definido!");
		}
		
		if (relatorioVO.asInt("NURFE") == relatorioVO.asInt("NURFEDEPENDENTE")) {
			throw new IllegalStateException("Nâo é permitido auto-dependência de relatórios.");
		}
		
		ModifingFields modFields = event.getModifingFields();
		// The conflict check runs only when one of the two fields is changing, so a stored row
		// that already holds both can still be updated in its other fields.
		if (
			(modFields.isModifing("NUINSTANCIA") || modFields.isModifing("IDTELA"))
			&&
			(relatorioVO.asBigDecimalOrZero("NUINSTANCIA").intValue() != 0
			&& StringUtils.getEmptyAsNull(relatorioVO.asString("IDTELA")) != null)
		) {
			throw new Exception("\"Tela/Instância\" e \"Id da tela\" não podem ser utilizados em conjunto.\"");
		}
		
		
		
		relatorioVO.setProperty("CODUSU", codUsuLog);
		relatorioVO.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
		
		event.getModifingFields().setReavaliate(true);
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		
		DynamicVO relatorioVO = (DynamicVO) event.getVo();
		
		// Only TIPO CH rows are checked, and other report types are deleted without a lookup.
		if ("CH".equals(relatorioVO.asString("TIPO"))) {
			String where = "this.NURFEMODCHEQG = ?"; 
			Object[] params = {relatorioVO.asBigDecimal("NURFE")};
			FinderWrapper finder = new FinderWrapper("ContaBancaria", where, params);
			Collection<EntityVO> contaBcriaVOCol = dwfFacade.findByDynamicFinderAsVO(finder);
			
			if (contaBcriaVOCol.isEmpty() == false) {
				String msg = "Existem conta vinculadas a este modelo.\nRemova as contas vinculadas e tente novamente";
				throw new PersistenceException(msg);
			}
		}
	}
}
