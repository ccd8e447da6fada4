/*
 * Validates an ISS rate before it is saved: a municipal tax code needs a company and a product,
 * the city cannot be zero, and the service list code must pass
 * ServicoUtils.validarTipoServicoAnalitico. Insert runs all three checks; update always runs the
 * first two and the service check only when CODLST changes.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.ServicoUtils;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

public class AliquotaISSListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO aliqISSVO = (DynamicVO) event.getVo();
		validarCodTribMunicipio(aliqISSVO);
		validarCidade(aliqISSVO);
		ServicoUtils.validarTipoServicoAnalitico(aliqISSVO.asBigDecimal("CODLST"));
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO aliqISSVO = (DynamicVO) event.getVo();
		validarCodTribMunicipio(aliqISSVO);
		validarCidade(aliqISSVO);
		// An unchanged CODLST was already checked when it was stored, so it is not checked again.
		if (event.getModifingFields().isModifing("CODLST")) {
			ServicoUtils.validarTipoServicoAnalitico(aliqISSVO.asBigDecimal("CODLST"));
		}
	}

	private void validarCidade(DynamicVO aliqISSVO) throws Exception {
		if (aliqISSVO.asInt("CODCID") == 0) {
			throw new Exception("Cidade não pode ser zero.");
		}
	}

	/**
	 * An empty CODTRIBMUNISS counts as not filled in, so the checks below are skipped; a missing
	 * CODEMP or CODPROD is read as zero and is rejected like an explicit zero.
	 */
	private void validarCodTribMunicipio(DynamicVO vo) {
		String codTribMun = StringUtils.getEmptyAsNull(vo.asString("CODTRIBMUNISS"));
		if (codTribMun != null) {
			BigDecimal codEmp = vo.asBigDecimalOrZero("CODEMP");
			if (codEmp.intValue() == 0) {
				throw new IllegalStateException("Código da Empresa é obrigatório quando informando o campo Cód. de Tributação do Município.");
			}
			BigDecimal codProd = vo.asBigDecimalOrZero("CODPROD");
			if (codProd.longValue() == 0) {
				throw new IllegalStateException("Código do Produto é obrigatório quando informando o campo Cód. de Tributação do Município.");
			}
		}
	}
}
