/*
 * Validates e-mail templates on insert and update, and blocks deletion of a template that a
 * collection rule still uses. validaModeloEmail checks the reply-to address, requires a subject
 * and a body, and rewrites the body with escaped ampersands restored. validaLigacaoReguaCobranca
 * reads every TGFECB step of TIPO 0 joined to its TGFRCB rule and parses the JSON stored in
 * CONFIG. It throws on the first step whose modeloEmail equals the template's CODMODELO.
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

import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.ValidadorEmail;

import java.math.BigDecimal;
import java.sql.ResultSet;

/**
 * Listener da entidade {@link ModeloEmail}.
 */
public class ModeloEmailListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent persistenceEvent) throws Exception {
        validaModeloEmail((DynamicVO) persistenceEvent.getVo());
    }

    @Override
    public void beforeUpdate(PersistenceEvent persistenceEvent) throws Exception {
        validaModeloEmail((DynamicVO) persistenceEvent.getVo());
    }

    @Override
    public void beforeDelete(PersistenceEvent persistenceEvent) throws Exception {
        DynamicVO vo = (DynamicVO) persistenceEvent.getVo();
        this.validaLigacaoReguaCobranca(vo);
    }

    /**
     * Método que realiza validação da existência do modelo de e-mail na régua de cobrança, caso já exista, não permite a
     * exclusão registro.
     */
    public void validaLigacaoReguaCobranca(DynamicVO vo) throws Exception {
        // The match below uses compareTo, so a scale difference such as 5 versus 5.0 still counts
        // as the same template.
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
            // Only steps of TIPO 0 are scanned; steps of other types are never examined for
            // template references.
            query.setNamedParameter("TIPO", 0);
            ResultSet rs = query.executeQuery();
            while (rs.next()) {
                // The CONFIG CLOB is turned into text and parsed as JSON, and its modeloEmail
                // value is read. Steps where that value comes back null are skipped.
                BigDecimal codModeloEvento = JsonUtils.getBigDecimal(JsonUtils.convertStringToJsonObject(StringUtils.clobAsString(rs.getClob("CONFIG"))), "modeloEmail");
                if (codModeloEvento != null && codModelo.compareTo(codModeloEvento) == 0) {
                    // The message parameters name the template and the first matching rule, so the
                    // user sees which rule blocks the deletion.
                    Object[] params = { codModelo, vo.asString("DESCRICAO"), rs.getBigDecimal("CODREGUA"), rs.getString("DESCREGUA") };
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03140",
                            new Exception(I18nServerSideBundle.getString("emailNaoExcluirRegua", ModeloEmailListener.class, params)));
                }
            }
        } finally {
            // This also runs when a match throws, so the wrapper taken from the DWF facade is
            // released on both outcomes.
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Método responsável por validar o modelo de e-mail antes da efetivação do INSERT ou UPDATE
     *
     * @throws BusinessException Caso o E-mail de resposta seja diferente de nulo e inválido.
     */
    private void validaModeloEmail(DynamicVO vo) throws Exception {

        // Empty and null both mean there is no reply-to address, which is allowed.
        String responderPara = StringUtils.getEmptyAsNull(vo.asString("RESPONDERPARA"));
        if (responderPara != null) {
            String[] listaEmails = responderPara.toLowerCase().replace(",", ";").split(";");
            if (listaEmails.length > 1 || !ValidadorEmail.isValid(responderPara)) {
                throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E03141",
                        new BusinessException(I18nServerSideBundle.getString("emailinvalido", ModeloEmailListener.class, new Object[] { responderPara })));
            }
        }

        // A blank subject is rejected even when a body is present.
        if (StringUtils.getEmptyAsNull(vo.asString("ASSUNTO")) == null) {
            throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E03142", new BusinessException(I18nServerSideBundle.getString("informeassuntoemail", ModeloEmailListener.class)));
        }

        // A null body is rejected under the same CORE_E03142 code and message key used for the
        // subject check.
        char[] conteudo = vo.asClob("CONTEUDO");
        if (conteudo == null) {
            throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E03142", new BusinessException(I18nServerSideBundle.getString("informeassuntoemail", ModeloEmailListener.class)));
        }

        // Escaped ampersands in the body are turned back into plain ones, so "A &amp; B" becomes
        // "A & B".
        vo.setProperty("CONTEUDO", new String(conteudo).replaceAll("&amp;", "&").toCharArray());

    }

}
