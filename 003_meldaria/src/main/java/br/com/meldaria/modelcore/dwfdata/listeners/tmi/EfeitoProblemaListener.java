/*
 * Rejects a second EfeitoProblema analysis with the same CODEXE, NUMET and PERINI. Every insert
 * runs the check. An update runs it only when one of those three fields changes, so edits to other
 * fields do not query again.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tmi;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.TimeUtils;

import java.util.Collection;

/**
 * Listener de EfeitoProblema.
 */
public class EfeitoProblemaListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		validaDuplicidadeRegistro((DynamicVO) event.getVo());
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modFields = event.getModifingFields();
		// The three names are passed as one comma-separated string, "CODEXE,NUMET,PERINI".
		if (modFields.isModifingAny("CODEXE" + "," + "NUMET" + "," + "PERINI")) {
			validaDuplicidadeRegistro((DynamicVO) event.getVo());
		}
	}

	/**
	 * Valida duplicidade de análises para a mesma meta, exercício e período.
	 */
	@SuppressWarnings({ "unchecked" })
	private void validaDuplicidadeRegistro(DynamicVO vo) throws Exception {

		// Periodo e Meta tem que estar preenchido
		if (vo.asTimestamp("PERINI") != null && vo.asBigDecimal("NUMET") != null) {
			
		// The check is skipped unless PERINI and NUMET are both set. CODEXE is not part of that
		// guard and is bound as it stands.
		Collection<DynamicVO> analisesVO = EntityFacadeFactory.getDWFFacade()
				.findByDynamicFinderAsVO(
						new FinderWrapper("EfeitoProblema", "this."+ "CODEXE" +" = ? AND " +
								"this."+ "NUMET" +" = ? AND " +
								"this."+ "PERINI" +" = ?", new Object[] {
										vo.asBigDecimal("CODEXE"), 
										vo.asBigDecimal("NUMET"),
										vo.asTimestamp("PERINI")
						}));
			// Any match aborts the save. The message lists meta, exercício and the PERINI
			// timestamp, formatted as day/month/year hour:minute through the dd/MM/yyyy HH:mm
			// pattern.
			if (!analisesVO.isEmpty()) {
				throw new PersistenceException(String.format("Já existe Análise para a Meta: %s, Exercício: %s, Período: %s", 
						vo.asBigDecimal("NUMET"), 
						vo.asBigDecimal("CODEXE"), 
						TimeUtils.buildPrintableTimestamp(vo.asTimestamp("PERINI").getTime(), "dd/MM/yyyy HH:mm")));
			}
		}
	}
}
