/*
 * Validates and numbers ICMS assessment adjustment records. Before insert it defaults CODUF to
 * zero and checks a non-empty adjustment code against the assessment type. It then sets SEQUENCIA
 * to one past the current maximum in TGFAJA for the same date, company, state, tax type and
 * assessment type, and applies the DIFAL rules. Before update the DIFAL rules run only when one of
 * four listed fields changes, and after update the code check runs again. Validation failures
 * throw registered IllegalArgumentExceptions.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Arrays;

public class AjusteApuracaoListener extends PersistenceEventAdapter {

    /**
     * These two tax-type codes skip the code-format and code/type check, and only they are subject
     * to the DIFAL rules.
     */
    private static final String ICMS_DIFAL = "D";
    private static final String ICMS_DIFAL_FCP = "F";
    /**
     * For the two DIFAL tax types, an assessment type equal to either of these two constants is
     * rejected.
     */
    private static final int CONTROLE_ICMS_EXTRA_APURACAO = 101;
    private static final int DEBITO_ESPECIAL = 100;

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO ajusteVO = (DynamicVO) event.getVo();

        // The default must be set before the sequence query, which filters on CODUF, and before
        // the DIFAL check. That check rejects zero, so a DIFAL insert without a state fails with
        // CORE_E01948.
        if (ajusteVO.asBigDecimal("CODUF") == null)
            ajusteVO.setProperty("CODUF", BigDecimal.ZERO);

        String codAjuste = StringUtils.getEmptyAsNull(ajusteVO.asString("CODAJUSTE"));
        if (codAjuste != null)
            validarCampoCodAjuste(ajusteVO);

        incrementeSequenciaAjuste(ajusteVO, event.getJdbcWrapper());
        validacoesDifal(ajusteVO);
    }

    @Override
    public void afterUpdate(PersistenceEvent event) throws Exception {
        // The code is checked again after the update, and an empty or null code skips the check.
        DynamicVO ajusteVO = (DynamicVO) event.getVo();

        String codAjuste = StringUtils.getEmptyAsNull(ajusteVO.asString("CODAJUSTE"));
        if (codAjuste != null)
            validarCampoCodAjuste(ajusteVO);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO ajusteVO = (DynamicVO) event.getVo();
        ModifingFields modFields = event.getModifingFields();

        // The list covers the three fields the DIFAL rules read plus CODAJUSTE, so an update that
        // touches none of them skips the rules.
        if (modFields.isModifingAny("TIPAPURACAO,TIPIMPOSTO,CODAJUSTE,CODUF"))
            validacoesDifal(ajusteVO);
    }

    /**
     * Applies only to tax types other than D and F. The code must be exactly 3 characters, and its
     * first two characters, read as a number, must equal TIPAPURACAO; type 12 instead expects
     * prefix 13. Example: "021" with type 2 passes, "121" with type 12 fails because 12 is not 13,
     * and "131" with type 12 passes.
     */
    private void validarCampoCodAjuste(DynamicVO ajusteVO) {
        String codAjuste = StringUtils.getNullAsEmpty(ajusteVO.asString("CODAJUSTE"));
        String tipImposto = StringUtils.getNullAsEmpty(ajusteVO.asString("TIPIMPOSTO"));

        StringBuffer message = new StringBuffer();
        message.append("02x p/Outros Débitos\n");
        message.append("03x p/Estornos de Crédito\n");
        message.append("06x p/Outros Créditos\n");
        message.append("07x p/Estornos de Débito\n");
        message.append("13x p/Deduções");

        if (!Arrays.asList(new String[] {ICMS_DIFAL, ICMS_DIFAL_FCP}).contains(tipImposto)) {
            if (codAjuste.length() != 3)
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01945",
                        new IllegalArgumentException("Cód.Ajuste deve ter 3 posições, sendo:\n".concat(message.toString())));

            int tipoApuracao = ajusteVO.asBigDecimal("TIPAPURACAO").intValue();

            if (tipoApuracao == 12)
                tipoApuracao = 13;

            int intCodAjuste = 0;
            try {
                intCodAjuste = Integer.parseInt(codAjuste.substring(0, 2));
            } catch (NumberFormatException e) {
                // a non-numeric prefix keeps zero and fails the comparison below
            }

            if (intCodAjuste != tipoApuracao)
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01946",
                        new IllegalArgumentException("Cód.Ajuste não confere com o Tipo Ajuste:\n".concat(message.toString())));
        }
    }

    /**
     * Stores the highest existing SEQUENCIA in the group plus one. MAX over an empty group is
     * null, which becomes zero, so the first record gets 1. Example: existing 1 to 4 gives 5.
     */
    private void incrementeSequenciaAjuste(DynamicVO ajusteVO, JdbcWrapper jdbcWrapper) throws Exception {
        NativeSql sql = new NativeSql(jdbcWrapper);

        sql.appendSql(" SELECT MAX(SEQUENCIA) AS SEQMAX ");
        sql.appendSql(" FROM TGFAJA ");
        sql.appendSql(" WHERE DTREF = :DTREF ");
        sql.appendSql(" AND CODEMP = :CODEMP ");
        sql.appendSql(" AND CODUF = :CODUF ");
        sql.appendSql(" AND TIPIMPOSTO = :TIPIMPOSTO ");
        sql.appendSql(" AND TIPAPURACAO = :TIPAPURACAO ");

        sql.setNamedParameter("DTREF", ajusteVO.asTimestamp("DTREF"));
        sql.setNamedParameter("CODEMP", ajusteVO.asBigDecimal("CODEMP"));
        sql.setNamedParameter("CODUF", ajusteVO.asBigDecimal("CODUF"));
        sql.setNamedParameter("TIPIMPOSTO", ajusteVO.asString("TIPIMPOSTO"));
        sql.setNamedParameter("TIPAPURACAO", ajusteVO.asInt("TIPAPURACAO"));

        ResultSet rset = sql.executeQuery();
        // MAX without GROUP BY always returns one row, so the result of next() is not checked.
        rset.next();

        ajusteVO.setProperty("SEQUENCIA", BigDecimalUtil.getValueOrZero(rset.getBigDecimal("SEQMAX")).add(BigDecimal.ONE));
    }

    /**
     * For tax types D or F, TIPAPURACAO must not be DEBITO_ESPECIAL or
     * CONTROLE_ICMS_EXTRA_APURACAO, and CODUF must be nonzero. Other tax types pass unchecked.
     * Messages come from the localized bundle for this class.
     */
    private void validacoesDifal(DynamicVO ajusteVO) throws Exception {
        if (Arrays.asList(new String[] {ICMS_DIFAL, ICMS_DIFAL_FCP}).contains(ajusteVO.asString("TIPIMPOSTO"))) {
            if (Arrays.asList(new Integer[] {DEBITO_ESPECIAL, CONTROLE_ICMS_EXTRA_APURACAO}).contains(ajusteVO.asInt("TIPAPURACAO")))
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01947",
                        new IllegalArgumentException(I18nServerSideBundle.getString("validaTipoApuracaoComDifal", AjusteApuracaoListener.class)));

            if (ajusteVO.asInt("CODUF") == 0)
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01948",
                        new IllegalArgumentException(I18nServerSideBundle.getString("exigeCodUF", AjusteApuracaoListener.class)));
        }
    }
}
