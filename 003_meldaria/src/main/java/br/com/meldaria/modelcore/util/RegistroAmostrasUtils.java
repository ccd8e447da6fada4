/*
 * Looks up the note items for a sample record's product and lot control, joining items with their
 * note headers of movement type C, O or F and returning them newest first. When the record names a
 * positive note and sequence, only that one item is sought. Otherwise every matching item from
 * notes negotiated within a configured number of past days is returned. The caller gets the open
 * ResultSet and must close it.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;

import com.meldaria.util.TimeUtils;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;

public class RegistroAmostrasUtils {

    public static ResultSet getItensAmostra(JdbcWrapper jdbc, DynamicVO registroAmostraVO) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        sql.appendSql(" SELECT ITE.NUNOTA, ITE.SEQUENCIA, CAB.CODEMP, CAB.CODEMPNEGOC, ITE.CODLOCALORIG ");
        sql.appendSql(" FROM TGFITE ITE");
        sql.appendSql(" , TGFCAB CAB ");
        sql.appendSql(" WHERE ITE.CONTROLE = :CONTROLE ");
        sql.appendSql(" AND ITE.CODPROD = :CODPROD ");
        sql.appendSql(" AND ITE.NUNOTA = CAB.NUNOTA ");
        sql.appendSql(" AND CAB.TIPMOV IN ('C', 'O', 'F') ");
        // A NUNOTA of 0 is the switch between the two modes: at 0 the date window applies and the
        // item filter is off, while any other value does the reverse.
        sql.appendSql(" AND (:NUNOTA <> 0 OR CAB.DTNEG >= :DATAREF) ");
        sql.appendSql(" AND (:NUNOTA = 0 OR ITE.NUNOTA = :NUNOTA AND ITE.SEQUENCIA = :SEQUENCIA) ");
        sql.appendSql(" ORDER BY CAB.DTNEG DESC");

        // Both values must be positive for the exact item. If only one is, for example note 150
        // with sequence 0, both are bound as 0 and the date-window search runs.
        if(registroAmostraVO.asInt("NUNOTA") > 0 && registroAmostraVO.asInt("SEQUENCIA") > 0) {
            sql.setNamedParameter("NUNOTA", registroAmostraVO.asInt("NUNOTA"));
            sql.setNamedParameter("SEQUENCIA", registroAmostraVO.asInt("SEQUENCIA"));
        } else {
            sql.setNamedParameter("NUNOTA", 0);
            sql.setNamedParameter("SEQUENCIA", 0);
        }

        sql.setNamedParameter("CODPROD", registroAmostraVO.asBigDecimal("CODPROD"));
        sql.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(registroAmostraVO.asString("CONTROLE")));

        // The configured day count is subtracted from the current time. A parameter of 30 gives a
        // cutoff 30 days back. It is computed even when a note is given, though the SQL then
        // ignores it.
        Timestamp dataRef = new Timestamp(TimeUtils.add(System.currentTimeMillis(), MGECoreParameter.getParameterAsInt("mge.com.producao.dias.buscar.lote.amostras") * -1, Calendar.DATE));
        sql.setNamedParameter("DATAREF", dataRef);
        return sql.executeQuery();
    }
}
