/*
 * Runs before a question is linked to a questionnaire. It first rejects the link when the
 * question's TIPO in TPQPER is anything but 9 and TPQRES holds no answer for it. It then places
 * the new link after the last one of that questionnaire by setting ORDEM. A question with no
 * TPQPER row skips the answer check.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tpq;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class PerguntaQuestionarioListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO perguntaQuestionarioVO = (DynamicVO) event.getVo();
        JdbcWrapper jdbc = event.getJdbcWrapper();

        PreparedStatement pstm = jdbc.getPreparedStatement("SELECT TIPO FROM TPQPER WHERE CODPERG = ?");
        pstm.setBigDecimal(1, (BigDecimal) perguntaQuestionarioVO.getProperty("CODPERG"));
        ResultSet rs = pstm.executeQuery();
        if (rs.next()) {
            if (rs.getInt(1) != 9) {
                pstm = jdbc.getPreparedStatement("SELECT 1 FROM TPQRES WHERE CODPERG = ?");
                pstm.setBigDecimal(1, (BigDecimal) perguntaQuestionarioVO.getProperty("CODPERG"));
                rs = pstm.executeQuery();
                if (!rs.next()) {
                    throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E03392", new PersistenceException("Não é possível vincular ao questionário uma pergunta sem respostas cadastradas."));
                }
            }
        }

        // ORDEM is one above the current highest ORDEM in TPQPEQ for the same CODQUEST, so with
        // links at 1 through 4 the new one gets 5.
        pstm = jdbc.getPreparedStatement("SELECT MAX(ORDEM) FROM TPQPEQ WHERE CODQUEST = ?");
        pstm.setBigDecimal(1, (BigDecimal) perguntaQuestionarioVO.getProperty("CODQUEST"));
        rs = pstm.executeQuery();
        int maiorOrdem = 0;
        if (rs.next()) {
            // MAX over no rows yields SQL NULL, which getInt reads as 0, so the first link of a
            // questionnaire gets ORDEM 1.
            maiorOrdem = rs.getInt(1);
        }
        perguntaQuestionarioVO.setProperty("ORDEM", BigDecimalUtil.valueOf(maiorOrdem + 1));
    }
}
