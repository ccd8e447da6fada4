/*
 * Checks a note item's tax rows before they are saved, with all field checks behind the session
 * property "validar.modificacao.nota.imposto.item", which defaults to false. When that property is
 * set, inserts fill blank numeric fields with zero and RETEMFIN/PERCVLR with "N"/"P". Inserts and
 * updates must also carry a tax code and an incidence that code allows. Every operation, deletes
 * included, then hands the parent CabecalhoNota to ComercialUtils.podeModificarNota. Separately,
 * insert and update run the special INSS calculation when the session property named by the
 * constant is true.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.impostos.OutrosImpostosUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

public class ImpostoItemNotaListener extends PersistenceEventAdapter {
    /**
     * Looked up with a default of false, so the INSS calculation runs only when this session key
     * has been set to true.
     */
    public static final String VALIDACAO_CALCULO_INSS_ESPECIAL_ORIGEM_POPUP_TGFDIN = "validacao.calculo.inss.especial.origem.poup.tgfdin";

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO impostoItemVO = (DynamicVO) event.getVo();

        // The flags tell validaModificacaoNota which operation is running: insert passes (false,
        // true), update (true, false) and delete (false, false).
        validaModificacaoNota(impostoItemVO, false, true);

        // Calculo imposto INSS Especial quando imposto digitado.
        if (JapeSession.getPropertyAsBoolean(VALIDACAO_CALCULO_INSS_ESPECIAL_ORIGEM_POPUP_TGFDIN, false)) {
            // Insert passes null where update passes the modified-field set.
            OutrosImpostosUtil.processarCalculoInssEspecial(impostoItemVO, null, "ImpostoItemNota");
        }

    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {

        DynamicVO impostoItemVO = (DynamicVO) event.getVo();

        validaModificacaoNota(impostoItemVO, true, false);

        // Calculo imposto INSS Especial quando imposto digitado.
        if (JapeSession.getPropertyAsBoolean(VALIDACAO_CALCULO_INSS_ESPECIAL_ORIGEM_POPUP_TGFDIN, false)) {

            ModifingFields modFields = event.getModifingFields();

            OutrosImpostosUtil.processarCalculoInssEspecial(impostoItemVO, modFields, "ImpostoItemNota");

        }
    }

    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO impostoItemVO = (DynamicVO) event.getVo();
        // With both flags false, a delete skips the defaulting and the code checks and reaches
        // only the parent-note lookup.
        validaModificacaoNota(impostoItemVO, false, false);
    }

    private void validaModificacaoNota(DynamicVO impostoItemVO, boolean editando, boolean inserindo) throws Exception {
        boolean validarModificacaoDeNota = JapeSession.getPropertyAsBoolean("validar.modificacao.nota.imposto.item",
                Boolean.FALSE);
        if (validarModificacaoDeNota) {
            // setado 0, N ou P, para evitar erro "Null"
            if (inserindo) {
                impostoItemVO.setProperty("BASE", impostoItemVO.asBigDecimalOrZero("BASE"));
                impostoItemVO.setProperty("BASERED", impostoItemVO.asBigDecimalOrZero("BASERED"));
                impostoItemVO.setProperty("VLRREPRED", impostoItemVO.asBigDecimalOrZero("VLRREPRED"));
                impostoItemVO.setProperty("PAUTA", impostoItemVO.asBigDecimalOrZero("PAUTA"));
                impostoItemVO.setProperty("ALIQUOTA", impostoItemVO.asBigDecimalOrZero("ALIQUOTA"));
                impostoItemVO.setProperty("VALOR", impostoItemVO.asBigDecimalOrZero("VALOR"));
                impostoItemVO.setProperty("TIPO", impostoItemVO.asBigDecimalOrZero("TIPO"));
                impostoItemVO.setProperty("CST", impostoItemVO.asBigDecimalOrZero("CST"));
                impostoItemVO.setProperty("VLRCRED", impostoItemVO.asBigDecimalOrZero("VLRCRED"));
                impostoItemVO.setProperty("IVA", impostoItemVO.asBigDecimalOrZero("IVA"));
                // RETEMFIN and PERCVLR are set only when null or empty, so an existing value is
                // kept.
                if (StringUtils.getEmptyAsNull(impostoItemVO.asString("RETEMFIN")) == null) {
                    impostoItemVO.setProperty("RETEMFIN", "N");
                }
                if (StringUtils.getEmptyAsNull(impostoItemVO.asString("PERCVLR")) == null) {
                    impostoItemVO.setProperty("PERCVLR", "P");
                }
            }

            if (inserindo || editando) {
                int imposto = impostoItemVO.asInt("CODIMP");
                // CODINC is turned into its decimal string so it can be matched against the pairs
                // below. A missing CODINC becomes null and is rejected as an undefined incidence.
                String incidencia = impostoItemVO.asBigDecimal("CODINC") != null
                        ? impostoItemVO.asBigDecimal("CODINC").toString() : null;

                // A tax code of 0 is rejected before the incidence is examined.
                if (imposto == 0) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E05199", new Exception("Defina o Imposto."));
                } else if (StringUtils.getEmptyAsNull(incidencia) == null) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E05200", new Exception("Defina a Incidência."));
                } else {
                    String msg = "Incidência de %s não pode ser %s ou %s";
                    // ICMS, ST e IPI não podem ter incidência Geral ou Serviço
                    if ("2-0".indexOf(incidencia) > -1) {
                        if (imposto == 1) {
                            throw SKError.registry(TSLevel.ERROR, "CORE_E05203",
                                    new Exception(String.format(msg, "ICMS", "Geral", "Serviço")));
                        } else if (imposto == 2) {
                            throw SKError.registry(TSLevel.ERROR, "CORE_E05202",
                                    new Exception(String.format(msg, "ST", "Geral", "Serviço")));
                        } else if (imposto == 3) {
                            throw SKError.registry(TSLevel.ERROR, "CORE_E05201",
                                    new Exception(String.format(msg, "IPI", "Geral", "Serviço")));
                        }
                    }

                    // INSS, PIS, COFINS e IRF não podem ter incidência Produto ou Serviço
                    if ("1-2".indexOf(incidencia) > -1) {
                        if (imposto == 5) {
                            throw SKError.registry(TSLevel.ERROR, "CORE_E05207",
                                    new Exception(String.format(msg, "INSS", "Produto", "Serviço")));
                        } else if (imposto == 6) {
                            throw SKError.registry(TSLevel.ERROR, "CORE_E05206",
                                    new Exception(String.format(msg, "PIS", "Produto", "Serviço")));
                        } else if (imposto == 7) {
                            throw SKError.registry(TSLevel.ERROR, "CORE_E05205",
                                    new Exception(String.format(msg, "COFINS", "Produto", "Serviço")));
                        } else if (imposto == 8) {
                            throw SKError.registry(TSLevel.ERROR, "CORE_E05204",
                                    new Exception(String.format(msg, "IRF", "Produto", "Serviço")));
                        }
                    }

                    // Codes named in no pair, and incidences outside 0 to 2 (for example 3), pass
                    // all three checks.
                    if ("0-1".indexOf(incidencia) > -1) {
                        if (imposto == 4) {
                            throw SKError.registry(TSLevel.ERROR, "CORE_E05209",
                                    new Exception(String.format(msg, "ISS", "Geral", "Produto")));
                        } else if (imposto == 9) {
                            throw SKError.registry(TSLevel.ERROR, "CORE_E05208",
                                    new Exception(String.format(msg, "CSSL", "Geral", "Produto")));
                        }
                    }
                }
            }

            // The parent header is looked up by the item's NUNOTA and passed with the editando
            // flag to podeModificarNota, which runs last, after the field checks have passed.
            DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
                    .findEntityByPrimaryKeyAsVO("CabecalhoNota", impostoItemVO.asBigDecimal("NUNOTA"));
            ComercialUtils.podeModificarNota(cabVO, "CabecalhoNota", editando, true);
        }
    }
}
