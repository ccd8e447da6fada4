/*
 * Validates partner-to-storage-area links before they are persisted, raising registered SKError
 * codes on failure. Insert and update both reject a start date later than the end date. Insert
 * also rejects a partner already linked to the same area in TGWAXPAR.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgw;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

public class ParceirosArmazenagemListener extends PersistenceEventAdapter {
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		validarData(vo);
		// The duplicate check runs only on insert, so an update that moves a partner to another
		// area is not re-checked here.
		validarInsert(vo);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		validarData(vo);
	}

	private void validarData(DynamicVO vo) throws Exception {
		// after() is strict, so equal DTINI and DTFIM pass.
		if (vo.asTimestamp("DTINI").after(vo.asTimestamp("DTFIM"))) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E07478", new Exception(
					"A data fim não pode ser anterior a data inicial."));
		}
	}

	private void validarInsert(DynamicVO vo) throws Exception {
		// A matching NUAREA/CODPARC row returns the constant 1; isNullOrZero treats a null or zero
		// result as no existing link.
		BigDecimal qtd = NativeSql.getBigDecimal("1", "TGWAXPAR",
				"NUAREA = ? AND CODPARC = ?", new Object[] {
						vo.asBigDecimal("NUAREA"), vo.asBigDecimal("CODPARC") });

		if (!BigDecimalUtil.isNullOrZero(qtd)) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E07479", new Exception(
					String.format("Parceiro [%s] já está associado a Área de Armazenagem",
							vo.asBigDecimal("CODPARC"))));
		}
	}
}
