/*
 * Validates and normalizes a Simples Nacional sharing record before it is inserted or updated. It
 * checks the TIPOSN code through SimplesNacionalUtils. It then zeroes each ALIQ* rate that the
 * chosen TIPOSN does not allow, and stores the sum of all eight rates in ALIQUOTA. The zeroing
 * runs only while the session property named by VALIDAR_ALIQUOTA_PELO_TIPO is true or unset. It
 * always runs before the sum, so a cleared rate never reaches the total.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.SimplesNacionalUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.Arrays;

public class PartilhaSimplesNacionalListener extends PersistenceEventAdapter
{

	/**
	 * Session property key. When it resolves to false, both hooks skip the per-type rate zeroing
	 * but still recompute ALIQUOTA.
	 */
	public static final String VALIDAR_ALIQUOTA_PELO_TIPO = "br.com.meldaria.comercial.validar.aliquota.pelo.tipo";

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception
	{
		DynamicVO newVO = (DynamicVO) event.getVo();

		SimplesNacionalUtils.validarTipoPartilhaAnexo(newVO.asBigDecimalOrZero("TIPOSN"));

		// A missing VLRRECBRUTA reads as zero, so absent and zero revenue are both rejected on
		// insert; updates do not repeat this check.
		if (newVO.asBigDecimalOrZero("VLRRECBRUTA").floatValue() == 0f)
		{
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00265",
					new Exception("Campo 'Receita Bruta' deve ter um valor."));
		}

		if (JapeSession.getPropertyAsBoolean(VALIDAR_ALIQUOTA_PELO_TIPO, Boolean.TRUE))
		{
			validarALIQICMS(newVO);
			validarALIQCPP(newVO);
			validarALIQIPI(newVO);
			validarALIQISS(newVO);
		}

		somarAliquotas(newVO);

	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception
	{
		DynamicVO newVO = (DynamicVO) event.getVo();
		ModifingFields modifingfields = event.getModifingFields();

		if (modifingfields.isModifingAny("TIPOSN"))
		{
			SimplesNacionalUtils.validarTipoPartilhaAnexo(newVO.asBigDecimalOrZero("TIPOSN"));
		}

		if (JapeSession.getPropertyAsBoolean(VALIDAR_ALIQUOTA_PELO_TIPO, Boolean.TRUE))
		{
			// Each rate is rechecked when it or TIPOSN changes, since a new TIPOSN can make an
			// untouched rate invalid.
			if (modifingfields.isModifingAny("ALIQCPP,TIPOSN"))
			{
				validarALIQCPP(newVO);
			}

			if (modifingfields.isModifingAny("ALIQICMS,TIPOSN"))
			{
				validarALIQICMS(newVO);
			}

			if (modifingfields.isModifingAny("ALIQIPI,TIPOSN"))
			{
				validarALIQIPI(newVO);
			}

			if (modifingfields.isModifingAny("ALIQISS,TIPOSN"))
			{
				validarALIQISS(newVO);
			}
		}

		// Requests reevaluation of the modified fields, because this hook itself may change ALIQ*
		// values and always rewrites ALIQUOTA.
		modifingfields.setReavaliate(true);

		somarAliquotas(newVO);
	}

	private void somarAliquotas(DynamicVO vo)
	{
		// Absent rates count as zero and the sum is done in float. For example, IRPJ 0.5, CSLL
		// 0.4, COFINS 1.2 and no other rates give an ALIQUOTA of about 2.1.
		float totalAliquotas = vo.asBigDecimalOrZero("ALIQIRPJ").floatValue() + 
				vo.asBigDecimalOrZero("ALIQCSLL").floatValue() + 
				vo.asBigDecimalOrZero("ALIQCOFINS").floatValue() + 
				vo.asBigDecimalOrZero("ALIQPISPASEP").floatValue() + 
				vo.asBigDecimalOrZero("ALIQCPP").floatValue() + 
				vo.asBigDecimalOrZero("ALIQICMS").floatValue() + 
				vo.asBigDecimalOrZero("ALIQIPI").floatValue() + 
				vo.asBigDecimalOrZero("ALIQISS").floatValue();
		
		vo.setProperty("ALIQUOTA", new BigDecimal(totalAliquotas));
	}

	private void validarALIQICMS(DynamicVO vo)
	{
		// ICMS is kept only for TIPOSN 1 or 2. For example, TIPOSN 3 with ALIQICMS 3 sets ALIQICMS
		// to zero.
		if (vo.asInt("TIPOSN") != 1 && vo.asInt("TIPOSN") != 2 && vo.asInt("ALIQICMS") != 0)
		{
			vo.setProperty("ALIQICMS", BigDecimal.ZERO);
		}
	}

	private void validarALIQCPP(DynamicVO vo)
	{
		// CPP is cleared for TIPOSN 4, 5 and 6 and kept for any other code.
		if (Arrays.asList(4, 5, 6).contains(vo.asInt("TIPOSN")) && vo.asInt("ALIQCPP") != 0)
		{
			vo.setProperty("ALIQCPP", BigDecimal.ZERO);
		}
	}

	private void validarALIQIPI(DynamicVO vo)
	{
		// IPI survives only when TIPOSN is 2.
		if (vo.asInt("TIPOSN") != 2 && vo.asInt("ALIQIPI") != 0)
		{
			vo.setProperty("ALIQIPI", BigDecimal.ZERO);
		}
	}

	private void validarALIQISS(DynamicVO vo)
	{
		// ISS is kept only for TIPOSN 3 through 7, so TIPOSN 1 or 2 clears it.
		if (!Arrays.asList(3, 4, 5, 6, 7).contains(vo.asInt("TIPOSN")) && vo.asInt("ALIQISS") != 0)
		{
			vo.setProperty("ALIQISS", BigDecimal.ZERO);
		}
	}
}
