/*
 * Guards number-control records in TGFNUM on insert and update. An insert requires ARQUIVO and,
 * when a session flag is present, derives the next SERIE for the company. It then runs the same
 * model/base check used by updates. Updates are checked only when the numbering screen has marked
 * the session. For models 55 and 65, ULTCOD and AUTOMATICO cannot change unless user 0 is logged
 * in. Both paths store an empty SERIE as a single space.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class ControleNumeracaoListener extends PersistenceEventAdapter {
    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO newVo = (DynamicVO) event.getVo();
        if (newVo.asString("ARQUIVO") == null) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E05136", new Exception("Não é possível inserir um registro sem informar uma TOP"));
        }

        // With this session flag, SERIE becomes the highest SERIE for the same ARQUIVO and CODEMP
        // plus one, kept as text; for example a maximum of 3 gives "4".
        if (JapeSession.getProperty("cadastro.controlenumeracao.empresax") != null) {
            NativeSql nativeSqlControleNumeracao = new NativeSql(event.getJdbcWrapper());
            nativeSqlControleNumeracao.appendSql("SELECT MAX(SERIE) AS SERIE FROM TGFNUM WHERE ARQUIVO= :ARQUIVO AND CODEMP= :CODEMP");
            nativeSqlControleNumeracao.setNamedParameter("ARQUIVO", newVo.asString("ARQUIVO"));
            nativeSqlControleNumeracao.setNamedParameter("CODEMP", newVo.asBigDecimal("CODEMP"));
            ResultSet controleNumeracaoResultSet = nativeSqlControleNumeracao.executeQuery();
            // MAX yields one row even with no match, and its null is treated as zero, so the first
            // series becomes "1".
            if (controleNumeracaoResultSet.next()) {
                newVo.setProperty("SERIE", "" + BigDecimalUtil.getValueOrZero(controleNumeracaoResultSet.getBigDecimal("SERIE")).add(BigDecimal.ONE));
            } else {
                newVo.setProperty("SERIE", "" + BigDecimal.ZERO);
            }
        }
        //validar o campo CODMODDOC
        this.validaModDocFiscalSerie(newVo);

        //SERIE não pode ser null
        if (StringUtils.getEmptyAsNull(newVo.asString("SERIE")) == null) {
            newVo.setProperty("SERIE", " ");
        }
    }

    /**
     * Valida as alterações feitas pela tela de controle de numeração.
     */
    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {

        // se não veio pela tela "numeração"
        if (JapeSession.getProperty("br.com.meldaria.mgecom.cad.ControleNumeracao") == null) return;

        // The model is read from the old VO, so the lock depends on the stored CODMODDOC even if
        // this update changes it.
        DynamicVO oldVO = (DynamicVO) event.getOldVO();
        DynamicVO newVO = (DynamicVO) event.getVo();
        ModifingFields mod = event.getModifingFields();

        BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");

        int codModDoc = oldVO.asInt("CODMODDOC");

        if (codModDoc == 55 || codModDoc == 65) {
            // User ID 0 is exempt from the ULTCOD/AUTOMATICO lock.
            if (codUsuLogado.intValue() != 0) {
                if (mod.isModifingAny("ULTCOD,AUTOMATICO")) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E05137", new Exception(String.format("Mod.Doc.Fiscal %s não pode alterar o campo \"Numeração Automática\" e nem o campo \"Último Código\".", codModDoc)));
                }
            }
        }

        //validar o campo CODMODDOC
        this.validaModDocFiscalSerie(newVO);

        //SERIE não pode ser null
        if (mod.isModifing("SERIE") && StringUtils.getEmptyAsNull(newVO.asString("SERIE")) == null) {
            // Only a SERIE changed by this update is replaced, and the VO is then flagged for
            // reevaluation.
            newVO.setProperty("SERIE", " ");
            mod.setReavaliate(true);
        }
    }

    /**
     * Valida que o Mod.Doc.Fiscal diferente de zero só é usado nas bases de numeração VENDA ou TGFMDFE.
     */
    private void validaModDocFiscalSerie(DynamicVO newVO) throws Exception {
        // Passes when CODMODDOC is 0 or ARQUIVO is VENDA or TGFMDFE; for example model 55 with any
        // other base fails with CORE_E05138.
        if (!(newVO.asInt("CODMODDOC") == 0 || "VENDA".equals(newVO.asString("ARQUIVO")) || "TGFMDFE".equals(newVO.asString("ARQUIVO"))))
            throw SKError.registry(TSLevel.ERROR, "CORE_E05138", new Exception("Mod.Doc.Fiscal diferente de zero é permitido somente para Base de Numeração igual a \"Venda\"."));
    }
}
