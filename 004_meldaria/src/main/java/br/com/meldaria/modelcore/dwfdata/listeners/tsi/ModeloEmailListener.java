/*
 * Validates email-template rows before they are persisted and blocks deletes that would break a
 * collection configuration. Inserts and updates both run the template field checks and then the
 * SMTP-account check, while deletes only run the usage check. Each failure is registered through
 * SKError and thrown, which stops the write. The template check also rewrites CONTEUDO on the same
 * value object, so the stored text can differ from what was submitted.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.BusinessException;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.ValidadorEmail;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class ModeloEmailListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        // Template fields are checked first, so a row with several problems reports the reply-to,
        // subject or content error before the SMTP one.
        validaModeloEmail((DynamicVO) event.getVo());
        validaNfeSMTP((DynamicVO) event.getVo());

    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        validaModeloEmail((DynamicVO) event.getVo());
        validaNfeSMTP((DynamicVO) event.getVo());
    }

    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        validaLigacaoReguaCobranca(vo);
    }

    /**
     * Looks up TGFECB entries of TIPO 0 joined to their TGFRCB row, then reads the "modeloEmail"
     * code from the JSON kept in the CONFIG clob. If that code equals this row's CODMODELO, the
     * delete is rejected with a message naming the template and the RCB code and description.
     */
    public void validaLigacaoReguaCobranca(DynamicVO vo) throws Exception {
        BigDecimal codModelo = vo.asBigDecimal("CODMODELO");
        JdbcWrapper jdbc = null;

        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            NativeSql query = new NativeSql(jdbc);

            query.appendSql(" SELECT ");
            query.appendSql(" 	RCB.CODREGUA, ");
            query.appendSql("   RCB.DESCREGUA, ");
            query.appendSql("   ECB.CONFIG ");
            query.appendSql(" FROM ");
            query.appendSql("   TGFECB ECB ");
            query.appendSql(" 	INNER JOIN TGFRCB RCB ON RCB.CODREGUA = ECB.CODREGUA ");
            query.appendSql(" WHERE ");
            query.appendSql("   ECB.TIPO = :TIPO");

            query.setNamedParameter("TIPO", 0);

            ResultSet rs = query.executeQuery();

            // Only the first row of the result is examined.
            if (rs.next()) {
                BigDecimal codModeloEvento = JsonUtils.getBigDecimal(JsonUtils.convertStringToJsonObject(StringUtils.clobAsString(rs.getClob("CONFIG"))), "modeloEmail");
                // compareTo ignores scale, so a stored 5.0 still matches a CODMODELO of 5.
                if (codModelo.compareTo(codModeloEvento) == 0) {
                    Object[] params = {codModelo, vo.asString("DESCRICAO"), rs.getBigDecimal("CODREGUA"), rs.getString("DESCREGUA")};
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03140",
                        new Exception(I18nServerSideBundle.getString("emailNaoExcluirRegua", ModeloEmailListener.class, params)));
                }
            }
        } finally {
            // Runs even when the rejection is thrown, so the session is released on every path.
            JdbcWrapper.closeSession(jdbc);
        }
    }

    private void validaModeloEmail(DynamicVO vo) throws Exception {
        String responderPara = StringUtils.getEmptyAsNull(vo.asString("RESPONDERPARA"));
        if (responderPara != null) {
            String listaEmails[] = responderPara.toLowerCase().replace(",", ";").split(";");
            if (listaEmails.length > 1 || !ValidadorEmail.isValid(responderPara)) {
                throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E03141",
                    new BusinessException(I18nServerSideBundle.getString("emailinvalido", ModeloEmailListener.class, new Object[]{responderPara})));
            }
        }

        // A blank subject counts as missing because empty strings are turned into null first.
        if (StringUtils.getEmptyAsNull(vo.asString("ASSUNTO")) == null) {
            throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E03142",
                new BusinessException(I18nServerSideBundle.getString("informeassuntoemail", ModeloEmailListener.class)));
        }

        char[] conteudo = vo.asClob("CONTEUDO");

        if (conteudo == null) {
            // Shares error code CORE_E03142 with the subject check; only the message text tells
            // the two apart.
            throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E03142",
                new BusinessException(I18nServerSideBundle.getString("informeconteudoemail", ModeloEmailListener.class)));
        }

        // Unescapes "&amp;" in one pass, so "&amp;amp;" is stored as "&amp;"; the rewritten text
        // replaces CONTEUDO before the row is written.
        vo.setProperty("CONTEUDO", new String(conteudo).replaceAll("&amp;", "&").toCharArray());
    }

    private void validaNfeSMTP(DynamicVO vo) throws Exception {
        // A missing CODSMTP becomes zero, so for TIPO "NF" both a null and a non-positive account
        // code are rejected.
        BigDecimal codSmtp = BigDecimalUtil.getValueOrZero(vo.asBigDecimal("CODSMTP"));
        if ("NF".contentEquals(vo.asString("TIPO"))) {
            if (codSmtp.compareTo(BigDecimal.ZERO) <= 0) {
                throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E06550",
                    new BusinessException(I18nServerSideBundle.getString("informecontasmtp", ModeloEmailListener.class)));
            }
        }
    }

}
