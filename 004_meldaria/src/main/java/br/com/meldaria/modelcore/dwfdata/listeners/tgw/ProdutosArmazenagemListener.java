/*
 * Validates product-to-storage-area links before persistence. Insert and update both reject a
 * start date after the end date. Insert also rejects a product and batch pair already linked to
 * the same area in TGWAXP. Failures are raised as registered SKError codes.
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

import org.apache.commons.lang.StringUtils;

public class ProdutosArmazenagemListener extends PersistenceEventAdapter {
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		validarData(vo);
		// The uniqueness check runs only on insert; updates only revalidate the dates.
		validarInsert(vo);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		validarData(vo);
	}

	private void validarData(DynamicVO vo) throws Exception {
		// after() is strict, so identical start and end timestamps are accepted.
		if (vo.asTimestamp("DTINI").after(vo.asTimestamp("DTFIM"))) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E07364", new Exception(
					"A data fim não pode ser anterior a data inicial."));
		}
	}

	private void validarInsert(DynamicVO vo) throws Exception {
		// A null CONTROLE is compared as a single space, so a product with no batch matches rows
		// stored with " ". Any match returns 1, which the next check treats as a duplicate.
		BigDecimal qtd = NativeSql.getBigDecimal("1", "TGWAXP",
				"NUAREA = ? AND CODPROD = ? AND CONTROLE = ?", new Object[] {
						vo.asBigDecimal("NUAREA"), vo.asBigDecimal("CODPROD"),
						StringUtils.defaultString(vo.asString("CONTROLE"), " ") });

		if (!BigDecimalUtil.isNullOrZero(qtd)) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E07365", new Exception(
					String.format("O Produto [%s] já está associado a Área de Armazenagem [%s]",
							vo.asBigDecimal("CODPROD"), vo.asBigDecimal("NUAREA"))));
		}
	}
}
