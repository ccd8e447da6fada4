/*
 * Validates substitute-field records of a goal configuration before they are inserted, updated or
 * deleted. Each handler loads the parent ConfiguracaoMeta by the record's CODMETA and hands both
 * VOs to validaCampoSubstituto. That method rejects the change once the configuration has current
 * goal rows or an approval date. It then normalises CAMPOSUBSTITUTO and, for a non-zero GRAU,
 * requires a rounding function over the code column that matches CODCAMPO. Updates first pass
 * ConfiguracaoMetasUtils.validaMetaSimplicada and are refused for an active single-interval
 * configuration. Error texts come from the ConfiguracaoMetasListener message bundle.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.cfg.metas.util.ConfiguracaoMetasUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.BusinessException;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

public class CampoSubstitutoListener extends PersistenceEventAdapter {

    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO campoVO = (DynamicVO) event.getVo();
        // The parent configuration is looked up by the CODMETA carried on the field record being
        // deleted.
        DynamicVO configMetaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ConfiguracaoMeta", new Object[]{campoVO.asBigDecimal("CODMETA")});
        validaCampoSubstituto(campoVO, configMetaVO);
    }

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO campoVO = (DynamicVO) event.getVo();
        DynamicVO configMetaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ConfiguracaoMeta", new Object[]{campoVO.asBigDecimal("CODMETA")});
        validaCampoSubstituto(campoVO, configMetaVO);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO campoVO = (DynamicVO) event.getVo();
        DynamicVO configMetaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ConfiguracaoMeta", new Object[]{campoVO.asBigDecimal("CODMETA")});
        ConfiguracaoMetasUtils.validaMetaSimplicada(configMetaVO);

        // An active configuration with a single interval cannot have its fields changed; this
        // check runs only on update, so inserts and deletes skip it.
        if (configMetaVO.asBoolean("ATIVO") && ConfiguracaoMetasUtils.ehIntervaloUnico(configMetaVO)) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E02764", new BusinessException(I18nServerSideBundle.getString("msgNaoAlteraMetaAtiva", ConfiguracaoMetasListener.class) + "."));
        }

        validaCampoSubstituto(campoVO, configMetaVO);
    }

    private void validaCampoSubstituto(DynamicVO campoVO, DynamicVO configMetaVO) throws Exception {
        // Once any MetaAtual row exists for the configuration, its substitute fields are frozen,
        // whatever the operation.
        if (!configMetaVO.asCollection("MetaAtual").isEmpty()) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E02765", new Exception(I18nServerSideBundle.getString("msgCampoSubstMetaCadastrada", ConfiguracaoMetasListener.class) + "."));
        }
        // A filled DTAPROV means the configuration was approved, which also blocks the change.
        if (configMetaVO.asTimestamp("DTAPROV") != null) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E02766", new Exception(I18nServerSideBundle.getString("msgCampoSubstMetaAprovada", ConfiguracaoMetasListener.class) + "."));
        }

        // The value gets accent replacement, then a trim, then each inner space becomes an
        // underscore, e.g. " ROUND(CODNAT / 100) " becomes "ROUND(CODNAT_/_100)".
        String campoSubstituto = StringUtils.replaceAccentuatedChars(campoVO.asString("CAMPOSUBSTITUTO")).trim().replaceAll(" ", "_");
        // asBigDecimalOrZero treats a null GRAU as zero, and zero skips the expression check
        // entirely.
        if (BigDecimal.ZERO.compareTo(campoVO.asBigDecimalOrZero("GRAU")) != 0 && !ehSubstitutoValido(campoSubstituto, campoVO.asString("CODCAMPO"))) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E02767", new Exception(I18nServerSideBundle.getString("msgCamposNGrauZero", ConfiguracaoMetasListener.class) + "."));
        }

        // The normalised form is written back onto the VO, so the stored value is the underscored
        // one.
        campoVO.setProperty("CAMPOSUBSTITUTO", campoSubstituto);
    }

    /**
     * Only the expression is upper-cased; CODCAMPO is matched with equalsIgnoreCase below.
     */
    private boolean ehSubstitutoValido(String campoSubstituto, String campo) {
        campoSubstituto = campoSubstituto.toUpperCase();

        // Both halves must hold: some rounding function and the code column paired with CODCAMPO.
        // For example "TRUNC(CODNAT_/_10)" with CODCAMPO "natureza" passes, while "CODNAT" alone,
        // or "ROUND(CODPROJ)" with CODCAMPO "NATUREZA", fails.
        return (campoSubstituto.indexOf("TRUNC") > -1 ||
                campoSubstituto.indexOf("FLOOR") > -1 ||
                campoSubstituto.indexOf("ROUND") > -1) &&

                (campoSubstituto.indexOf("CODNAT") > -1 && "NATUREZA".equalsIgnoreCase(campo)
                        || campoSubstituto.indexOf("CODGRUPONAT") > -1 && "GRUPONAT".equalsIgnoreCase(campo)
                        || campoSubstituto.indexOf("CODPROJ") > -1 && "PROJETO".equalsIgnoreCase(campo)
                        || campoSubstituto.indexOf("CODCENCUS") > -1 && "CENTRORESULTADO".equalsIgnoreCase(campo)
                        || campoSubstituto.indexOf("CODLOCAL") > -1 && "LOCAL".equalsIgnoreCase(campo)
                        || campoSubstituto.indexOf("CODGRUPOPROD") > -1 && "GRUPO".equalsIgnoreCase(campo));
    }
}
