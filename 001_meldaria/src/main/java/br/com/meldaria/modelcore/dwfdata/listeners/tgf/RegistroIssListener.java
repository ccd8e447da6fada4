/*
 * Before an ISS record is inserted, checks that its source document exists. No check is made while
 * the session property GERANDO_LIVRO_ISS is true.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;

public class RegistroIssListener extends PersistenceEventAdapter {

	public RegistroIssListener() {
		super();
	}

	public void beforeInsert(PersistenceEvent event) throws Exception {
		if (!JapeSession.getPropertyAsBoolean("GERANDO_LIVRO_ISS", Boolean.FALSE)) {
			DynamicVO vo = (DynamicVO) event.getVo();

			if (!existePkOrigem(vo)) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E05698", new Exception("Não foi possível localizar o documento de origem com número único " + vo.asBigDecimal("NUNOTA")));
			}
		}
	}

	public boolean existePkOrigem(DynamicVO vo) throws Exception {

		// ORIGEM picks the table and key column, always matched against the record's NUNOTA value:
		// C uses TGFCAN, E uses TGFCAB by NUNOTA, F uses TGFFIN by NUFIN, and Z uses TGFECF by
		// NUECF. E.g. ORIGEM F with NUNOTA 123 counts the TGFFIN rows with NUFIN 123.
		if ("C".equals(vo.getProperty("ORIGEM"))) {
			return NativeSql.getBigDecimal("COUNT(1)", "TGFCAN", "NUNOTA = ?", new Object[] { vo.asBigDecimal("NUNOTA") }).compareTo(BigDecimal.ZERO) > 0;
		} else if ("E".equals(vo.getProperty("ORIGEM"))) {
			return NativeSql.getBigDecimal("COUNT(1)", "TGFCAB", "NUNOTA = ?", new Object[] { vo.asBigDecimal("NUNOTA") }).compareTo(BigDecimal.ZERO) > 0;
		} else if ("F".equals(vo.getProperty("ORIGEM"))) {
			return NativeSql.getBigDecimal("COUNT(1)", "TGFFIN", "NUFIN = ?", new Object[] { vo.asBigDecimal("NUNOTA") }).compareTo(BigDecimal.ZERO) > 0;
		} else if ("Z".equals(vo.getProperty("ORIGEM"))) {
			return NativeSql.getBigDecimal("COUNT(1)", "TGFECF", "NUECF = ?", new Object[] { vo.asBigDecimal("NUNOTA") }).compareTo(BigDecimal.ZERO) > 0;
		}

		// Any other ORIGEM, including null, is treated as existing and passes.
		return true;
	}
}
