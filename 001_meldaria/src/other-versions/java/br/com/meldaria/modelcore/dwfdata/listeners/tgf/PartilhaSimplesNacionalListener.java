/*
 * Validates Simples Nacional partition rows and keeps ALIQUOTA as the sum of eight rate fields.
 * Insert validates TIPOSN and requires a non-zero VLRRECBRUTA. When the session property named by
 * VALIDAR_ALIQUOTA_PELO_TIPO is true, it also zeroes the rates that do not apply to the TIPOSN
 * value. Update repeats the TIPOSN and rate checks only for fields being changed. Both paths zero
 * rates before summing, so the total never includes a rate that was just cleared.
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

public class PartilhaSimplesNacionalListener extends PersistenceEventAdapter {
    /**
     * Session property key, read with Boolean.TRUE passed as the default in both hooks.
     */
    public static final String VALIDAR_ALIQUOTA_PELO_TIPO = "br.com.meldaria.comercial.validar.aliquota.pelo.tipo";

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO newVO = (DynamicVO) event.getVo();

        SimplesNacionalUtils.validarTipoPartilhaAnexo(newVO.asBigDecimalOrZero("TIPOSN"));

        // Null counts as zero, so a missing gross revenue also fails.
        if (newVO.asBigDecimalOrZero("VLRRECBRUTA").floatValue() == 0) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00265", new Exception("Campo \'Receita Bruta\' deve ter um valor."));
        }

        if (JapeSession.getPropertyAsBoolean(VALIDAR_ALIQUOTA_PELO_TIPO, Boolean.TRUE)) {
            validarALIQICMS(newVO);
            validarALIQCPP(newVO);
            validarALIQIPI(newVO);
            validarALIQISS(newVO);
        }

        somarAliquotas(newVO);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO newVO = (DynamicVO) event.getVo();
        ModifingFields modifingfields = event.getModifingFields();

        if (modifingfields.isModifingAny("TIPOSN")) {
            SimplesNacionalUtils.validarTipoPartilhaAnexo(newVO.asBigDecimalOrZero("TIPOSN"));
        }

        if (JapeSession.getPropertyAsBoolean(VALIDAR_ALIQUOTA_PELO_TIPO, Boolean.TRUE)) {
            // Changing TIPOSN alone re-runs every rate check, because a new type can make an
            // existing rate inapplicable.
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
        }

        // Flags re-evaluation on every update, because somarAliquotas below always rewrites
        // ALIQUOTA.
        modifingfields.setReavaliate(true);
        somarAliquotas(newVO);
    }

    /**
     * Nulls count as zero. For example, IRPJ 0.5 plus CSLL 0.5 plus CPP 2 gives an ALIQUOTA of 3.
     * The sum is taken in float and then wrapped in a BigDecimal.
     */
    private void somarAliquotas(DynamicVO vo) {
        float totalAliquotas = vo.asBigDecimalOrZero("ALIQIRPJ").floatValue() + vo.asBigDecimalOrZero("ALIQCSLL").floatValue() + vo.asBigDecimalOrZero("ALIQCOFINS").floatValue() + vo.asBigDecimalOrZero("ALIQPISPASEP").floatValue() + vo.asBigDecimalOrZero("ALIQCPP").floatValue() + vo.asBigDecimalOrZero("ALIQICMS").floatValue() + vo.asBigDecimalOrZero("ALIQIPI").floatValue() + vo.asBigDecimalOrZero("ALIQISS").floatValue();
        vo.setProperty("ALIQUOTA", new BigDecimal(totalAliquotas));
    }


    /**
     * ICMS is kept only for TIPOSN 1 or 2. For example, TIPOSN 3 with ALIQICMS 2 is reset to 0.
     */
    private void validarALIQICMS(DynamicVO vo) {
        if (vo.asInt("TIPOSN") != 1 && vo.asInt("TIPOSN") != 2 && vo.asInt("ALIQICMS") != 0) {
            vo.setProperty("ALIQICMS", BigDecimal.ZERO);
        }
    }

    /**
     * CPP is cleared for TIPOSN 4 and above.
     */
    private void validarALIQCPP(DynamicVO vo) {
        if (vo.asInt("TIPOSN") >= 4 && vo.asInt("ALIQCPP") != 0) {
            vo.setProperty("ALIQCPP", BigDecimal.ZERO);
        }
    }

    /**
     * IPI is kept only for TIPOSN 2.
     */
    private void validarALIQIPI(DynamicVO vo) {
        if (vo.asInt("TIPOSN") != 2 && vo.asInt("ALIQIPI") != 0) {
            vo.setProperty("ALIQIPI", BigDecimal.ZERO);
        }
    }

    /**
     * ISS is kept only for TIPOSN 3 through 6.
     */
    private void validarALIQISS(DynamicVO vo) {
        if (!Arrays.asList(new Integer[] { 3, 4, 5, 6}).contains(vo.asInt("TIPOSN")) && vo.asInt("ALIQISS") != 0) {
            vo.setProperty("ALIQISS", BigDecimal.ZERO);
        }
    }

}
