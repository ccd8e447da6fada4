/*
 * Normalizes the tax rates of a Simples Nacional sharing row by its TIPOSN and stores their sum in
 * ALIQUOTA. Inserts require a non-zero gross revenue, run all four rate rules and then sum.
 * Updates rerun a rule only when its rate or TIPOSN changed, but always recompute the sum. The
 * rules must run before the sum so that zeroed rates are left out of the total.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.util.Arrays;

public class PartilhaSimplesNacionalListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO newVO = (DynamicVO) event.getVo();

		// A missing VLRRECBRUTA reads as zero and is rejected like an explicit zero.
		if (newVO.asBigDecimalOrZero("VLRRECBRUTA").floatValue() == 0) {
			throw new Exception("Campo 'Receita Bruta' deve ter um valor.");
		}

		validarALIQICMS(newVO);
		validarALIQCPP(newVO);
		validarALIQIPI(newVO);
		validarALIQISS(newVO);

		somarAliquotas(newVO);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO newVO = (DynamicVO) event.getVo();
		ModifingFields modifingfields = event.getModifingFields();

		if (modifingfields.isModifingAny("ALIQCPP,TIPOSN")) {
			validarALIQCPP(newVO);
		}

		if (modifingfields.isModifingAny("ALIQICMS,TIPOSN")) {
			validarALIQICMS(newVO);
		}

		if (modifingfields.isModifingAny("ALIQIPI,TIPOSN")) {
			validarALIQIPI(newVO);
		}

		if (modifingfields.isModifingAny("ALIQISS,TIPOSN")) {
			validarALIQISS(newVO);
		}

		// The rate rules and the sum may change VO fields the user did not edit, so the modified
		// fields are marked for reevaluation.
		modifingfields.setReavaliate(true);

		somarAliquotas(newVO);
	}

	private void somarAliquotas(DynamicVO vo) {
		// Eight rates are added as floats, and each missing one counts as zero. For example, IRPJ
		// 0.5, CSLL 0.35 and COFINS 1.5 with the rest empty give about 2.35.
		float totalAliquotas = vo.asBigDecimalOrZero("ALIQIRPJ").floatValue()
							   + vo.asBigDecimalOrZero("ALIQCSLL").floatValue()
				               + vo.asBigDecimalOrZero("ALIQCOFINS").floatValue()
							   + vo.asBigDecimalOrZero("ALIQPISPASEP").floatValue()
				               + vo.asBigDecimalOrZero("ALIQCPP").floatValue()
				               + vo.asBigDecimalOrZero("ALIQICMS").floatValue()
				               + vo.asBigDecimalOrZero("ALIQIPI").floatValue()
				               + vo.asBigDecimalOrZero("ALIQISS").floatValue();

		vo.setProperty("ALIQUOTA", new BigDecimal(totalAliquotas));
	}

	private void validarALIQICMS(DynamicVO vo) {
		// ICMS is kept only for TIPOSN 1 or 2; any other type forces it to zero.
		if (vo.asInt("TIPOSN") != 1 && vo.asInt("TIPOSN") != 2) {
			if (vo.asInt("ALIQICMS") != 0) {
				vo.setProperty("ALIQICMS", BigDecimal.ZERO);
			}
		}
	}

	private void validarALIQCPP(DynamicVO vo) {
		// CPP is kept for TIPOSN up to 3 and zeroed from 4 upward.
		if (vo.asInt("TIPOSN") >= 4) {
			if (vo.asInt("ALIQCPP") != 0) {
				vo.setProperty("ALIQCPP", BigDecimal.ZERO);
			}
		}
	}

	private void validarALIQIPI(DynamicVO vo) {
		// IPI is kept only for TIPOSN 2.
		if (vo.asInt("TIPOSN") != 2) {
			if (vo.asInt("ALIQIPI") != 0) {
				vo.setProperty("ALIQIPI", BigDecimal.ZERO);
			}
		}
	}

	private void validarALIQISS(DynamicVO vo) {
		// ISS is kept only for TIPOSN 3 through 6; for example, type 2 zeroes it.
		if (!Arrays.asList(3, 4, 5, 6).contains(vo.asInt("TIPOSN"))) {
			if (vo.asInt("ALIQISS") != 0) {
				vo.setProperty("ALIQISS", BigDecimal.ZERO);
			}
		}
	}

}
