/*
 * Blocks an insert or update of an address range in TGWEAC when the new range overlaps one already
 * recorded for any area in TGWARC. Both handlers hand the VO and the event's JDBC wrapper to the
 * same check. That check joins each stored range to its endpoint rows in TGWEND and compares their
 * ENDERECO values.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgw;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;

import java.sql.ResultSet;

public class EnderecoAreaConfListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO voAmostra = (DynamicVO) event.getVo();
        JdbcWrapper jdbc = event.getJdbcWrapper();
        validarFaixaEndereco(voAmostra, jdbc);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO voAmostra = (DynamicVO) event.getVo();
        JdbcWrapper jdbc = event.getJdbcWrapper();
        validarFaixaEndereco(voAmostra, jdbc);
    }

    private void validarFaixaEndereco(DynamicVO vo, JdbcWrapper jdbc) throws Exception {
        NativeSql sql = new NativeSql(jdbc);

        //@formatter:off
        sql.appendSql(" SELECT ARC.NOMEAREACONF");
        sql.appendSql(" , EAC.CODENDINI");
        sql.appendSql(" , EAC.CODENDFIM");
        sql.appendSql(" FROM TGWEAC EAC"); 
        sql.appendSql(" ,    TGWEND ED1"); 
        sql.appendSql(" ,    TGWEND ED2");
        sql.appendSql(" ,    TGWARC ARC");
        sql.appendSql(" WHERE EAC.CODAREACONF = ARC.CODAREACONF"); 
        sql.appendSql(" AND EAC.CODENDINI = ED1.CODEND");
        // These two conditions form the interval overlap test: a stored range is returned when its
        // start ENDERECO is not after the new end and its end ENDERECO is not before the new
        // start. With a stored 02.10..02.20, a new 02.15..02.30 is caught, while 02.21..02.30 is
        // not.
        sql.appendSql(" AND ED1.ENDERECO <= (SELECT ENDERECO FROM TGWEND WHERE CODEND = :ENDFIN)");
        sql.appendSql(" AND EAC.CODENDFIM = ED2.CODEND");
        sql.appendSql(" AND ED2.ENDERECO >= (SELECT ENDERECO FROM TGWEND WHERE CODEND = :ENDINI)");

        sql.setNamedParameter("ENDINI", vo.asBigDecimal("CODENDINI"));
        sql.setNamedParameter("ENDFIN", vo.asBigDecimal("CODENDFIM"));
        //@formatter:on

        ResultSet rset = null;
        rset = sql.executeQuery();
        // Only the first matching row is read, and its area name and endpoint codes fill the error
        // message.
        if (rset.next()) {
            throw new PersistenceException(String.format("A Área [%s] já contém a faixa de endereço de [%s] até [%s].", rset.getString("NOMEAREACONF"), rset.getString("CODENDINI"), rset.getString("CODENDFIM")));
        }
    }
}
