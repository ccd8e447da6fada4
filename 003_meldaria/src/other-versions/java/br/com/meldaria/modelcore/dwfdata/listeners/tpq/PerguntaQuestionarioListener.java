/*
 * Before a question is linked to a questionnaire, requires it to have registered answers unless
 * its type is 9, then appends the link at the end of that questionnaire's order.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tpq;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class PerguntaQuestionarioListener extends PersistenceEventAdapter {


    @Override
    public void beforeInsert(final PersistenceEvent event) throws Exception {

        final DynamicVO perguntaQuestionarioVO = (DynamicVO) event.getVo();
        final JdbcWrapper jdbc = event.getJdbcWrapper();

        PreparedStatement pstm = jdbc.getPreparedStatement("SELECT TIPO FROM TPQPER WHERE CODPERG = ?");
        pstm.setBigDecimal(1, (BigDecimal)perguntaQuestionarioVO.getProperty("CODPERG"));
        ResultSet rs = pstm.executeQuery();

        // No answer check is made if the question is not found or its TIPO reads as 9.
        if (rs.next() && rs.getInt(1) != 9) {
            pstm = jdbc.getPreparedStatement("SELECT 1 FROM TPQRES WHERE CODPERG = ?");
            pstm.setBigDecimal(1, (BigDecimal)perguntaQuestionarioVO.getProperty("CODPERG"));
            rs = pstm.executeQuery();
            if (!rs.next())
                throw new PersistenceException("Não é possível vincular ao questionário uma pergunta sem respostas cadastradas.");
        }

        pstm = jdbc.getPreparedStatement("SELECT MAX(ORDEM) FROM TPQPEQ WHERE CODQUEST = ?");
        pstm.setBigDecimal(1, (BigDecimal)perguntaQuestionarioVO.getProperty("CODQUEST"));
        rs = pstm.executeQuery();
        int maiorOrdem = 0;
        // MAX gives NULL for a questionnaire with no links, which getInt reads as 0, so the first
        // link gets ORDEM 1. A highest ORDEM of 3 gives 4.
        if (rs.next())
            maiorOrdem = rs.getInt(1);
        perguntaQuestionarioVO.setProperty("ORDEM", BigDecimalUtil.valueOf((maiorOrdem + 1)));

    }

}
