/*
 * Guards SMS account records. Before insert and update it checks credentials by platform and
 * encrypts the password. Before delete it refuses removal while any TGFECB event configuration
 * still references the account's CODCONTASMS. validaPlataforma runs first in both write hooks, so
 * for the EMBARCADO platform the password is nulled and never encrypted, while other platforms
 * must carry a user and a password.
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
import com.meldaria.util.PasswordFormat;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class ContasSMSListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {

        DynamicVO vo = (DynamicVO)event.getVo();
        validaPlataforma(vo);

        // SENHA is null here for EMBARCADO accounts, because validaPlataforma has just cleared it.
        if(vo.getProperty("SENHA") != null) {
            vo.setProperty("SENHA", PasswordFormat.cryptSmtpPassword(vo.asString("SENHA")));
        }
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {

        DynamicVO vo = (DynamicVO)event.getVo();
        validaPlataforma(vo);

        if(vo.getProperty("SENHA") != null) {
            // An unchanged SENHA still holds the stored, already encrypted value. Encrypting it
            // again would store a doubly encrypted password.
            if(event.getModifingFields().isModifing("SENHA")) {
                vo.setProperty("SENHA", PasswordFormat.cryptSmtpPassword(vo.asString("SENHA")));
            }
        }
    }

    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        validaLigacaoReguaCobranca(vo);
    }

    /**
     * Reads every TGFECB row of TIPO 1 joined to its TGFRCB row and parses the CONFIG CLOB as
     * JSON. Its codContaSMS is compared with the account being deleted, and the first match aborts
     * with CORE_E00925, naming the account together with CODREGUA and DESCREGUA.
     */
    public void validaLigacaoReguaCobranca(DynamicVO vo) throws Exception {

        BigDecimal codContaSMS = vo.asBigDecimal("CODCONTASMS");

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
            query.setNamedParameter("TIPO", 1);

            ResultSet rs = query.executeQuery();

            // Every SMS event of every rule must be checked, not only the first one
            while(rs.next()) {

                BigDecimal codContaSmsEvento = JsonUtils.getBigDecimal(JsonUtils.convertStringToJsonObject(StringUtils.clobAsString(rs.getClob("CONFIG"))), "codContaSMS");

                // compareTo ignores scale, so 5 and 5.00 count as the same account. Configurations
                // with no codContaSMS are skipped.
                if (codContaSmsEvento != null && codContaSMS.compareTo(codContaSmsEvento) == 0) {
                    Object[] params = {codContaSMS, vo.asString("DESCRICAO"), rs.getBigDecimal("CODREGUA"), rs.getString("DESCREGUA")};
                    throw SKError.registry(TSLevel.ERROR, "CORE_E00925", new Exception(I18nServerSideBundle.getString("contaSMSNaoExcluirRegua", ContasSMSListener.class, params)));
                }
            }
        } finally {
            // Runs both on the normal path and when the error is thrown, so the session is
            // released either way.
            JdbcWrapper.closeSession(jdbc);
        }
    }


    /**
     * Changes the VO as well as checking it: for EMBARCADO the three credential fields are cleared
     * before saving.
     */
    public void validaPlataforma(DynamicVO vo) throws Exception {

        if("EMBARCADO".equals(vo.asString("PLATAFORMA"))) {
            vo.setProperty("SENHA", null);
            vo.setProperty("USUARIO", null);
            vo.setProperty("NOMEREMETENTE", null);
        } else {
            // getEmptyAsNull makes an empty USUARIO fail the same way a null one does. SENHA below
            // is checked the same way.
            if (StringUtils.getEmptyAsNull(vo.asString("USUARIO")) == null) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E00926", new BusinessException(I18nServerSideBundle.getString("informeusuario", ContasSMSListener.class)));
            }

            if (StringUtils.getEmptyAsNull(vo.asString("SENHA")) == null) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E00927", new BusinessException(I18nServerSideBundle.getString("informesenha", ContasSMSListener.class)));
            }
        }
    }
}
