package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.google.gson.JsonObject;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;

public class ArmazensGeraisHelper {

    /**
     * Builds the query for a contract's notes and weighings within the whole days of the given
     * range, ordered by movement date.
     */
    private static NativeSql getResultSetExpRecp(JdbcWrapper jdbc, Calendar dataInicio, Calendar dateFinal, BigDecimal numContrato) throws Exception {
        boolean armControlaEstTerc = MGECoreParameter.getParameterAsBoolean("mgearmazem.controla.estoque.terceiro");
        NativeSql sql = new NativeSql(jdbc);

        sql.appendSql(" SELECT ");
        sql.appendSql(" 	CAB.NUNOTA, ");
        sql.appendSql(" 	CON.NUMCONTRATO, ");
        sql.appendSql(" 	CAB.NUMNOTA, ");
        sql.appendSql(" 	CAB.DTMOV, ");
        sql.appendSql(" 	CLL.NUCLL, ");
        sql.appendSql(" 	CON.TABPRECUMI, ");
        sql.appendSql(" 	CON.TIPCOBR, ");
        sql.appendSql(" 	CON.UNICONVSC, ");
        sql.appendSql(" 	CON.FORMFATEXPREC, ");
        sql.appendSql(" 	ITE.QTDNEG, ");
        sql.appendSql(" 	ITE.CODPROD, PRO.DESCRPROD, ");
        sql.appendSql(" 	CON.CODPARC, ");
        sql.appendSql(" 	CON.PERCOBRA, CON.DIACARENCEX,");
        // TOTALCORR divides each item's QTDNEG by the contract's UNICONVSC, so UNICONVSC must be
        // nonzero; e.g. QTDNEG 600 with UNICONVSC 60 gives 10.
        sql.appendSql(" 	SUM( ITE.QTDNEG / CON.UNICONVSC ) AS TOTALCORR , SUM(PES.RETENCOES) AS RETENCAO, SUM(PES.PESOLIQ) AS PESLIQ,");
        sql.appendSql(" 	(SELECT NOMEPARC FROM TGFPAR WHERE CODPARC = CON.CODPARC) AS NOME, ");
        sql.appendSql(" 	(SELECT COUNT(*) FROM TGAPESI I WHERE I.NUMPESAGEM = PES.NUMPESAGEM) AS QTDPESAGEM, ");
        sql.appendSql(" 	CON.GRUPO ");
        sql.appendSql(" FROM ");
        sql.appendSql("  TGFCAB CAB ");
        sql.appendSql("  JOIN TGFITE ITE ON CAB.NUNOTA = ITE.NUNOTA ");
        sql.appendSql("  JOIN TGFPRO PRO ON ITE.CODPROD = PRO.CODPROD ");
        // Matching DHTIPOPER to DHALTER picks the operation-type version recorded on the note, so
        // ATUALEST is read from that version.
        sql.appendSql("  JOIN TGFTOP TIO ON CAB.CODTIPOPER = TIO.CODTIPOPER AND CAB.DHTIPOPER = TIO.DHALTER ");
        sql.appendSql("  JOIN TGAPESI PESI ON PESI.NUNOTA = CAB.NUNOTA ");
        sql.appendSql("  JOIN TGAPES PES ON PES.NUMPESAGEM = PESI.NUMPESAGEM ");
        sql.appendSql("  JOIN TGACLL CLL ON CLL.NUMPESAGEM = PES.NUMPESAGEM ");
        sql.appendSql("  JOIN TCSCON CON ON CON.NUMCONTRATO = CAB.NUMCONTRATO ");
        sql.appendSql(" WHERE ");
        sql.appendSql(" CAB.TIPMOV IN ('N', '1') ");
        sql.appendSql(" 	AND CAB.DTMOV >= :DATE1 AND CAB.DTMOV <= :DATE2 ");
        sql.appendSql(" 	AND CON.NUMCONTRATO = :NUMCONTRATO ");
        // With the third-party stock parameter on, operations that only update the contract
        // balance also qualify.
        if (armControlaEstTerc) {
            sql.appendSql(" 	AND (TIO.ATUALEST = 'E' OR TIO.ATUSALDOCONT = 'E') ");
        } else {
            sql.appendSql(" 	AND TIO.ATUALEST = 'E' ");
        }
        sql.appendSql(" GROUP BY ");
        sql.appendSql(" 	CAB.NUNOTA, ");
        sql.appendSql(" 	CON.NUMCONTRATO, ");
        sql.appendSql(" 	CAB.NUMNOTA, ");
        sql.appendSql(" 	PES.PESOLIQ, ");
        sql.appendSql(" 	PES.PESODESCONTO, ");
        sql.appendSql(" 	PES.PESOCORRIGIDO, ");
        sql.appendSql(" 	CAB.DTMOV, ");
        sql.appendSql(" 	CLL.NUCLL, ");
        sql.appendSql(" 	CON.TABPRECUMI, ");
        sql.appendSql(" 	CON.TIPCOBR, ");
        sql.appendSql(" 	CON.UNICONVSC, ");
        sql.appendSql(" 	CON.FORMFATEXPREC, ");
        sql.appendSql(" 	ITE.QTDNEG, ");
        sql.appendSql(" 	ITE.CODPROD, PRO.DESCRPROD, ");
        sql.appendSql(" 	CON.CODPARC, ");
        // Grouping includes PES.NUMPESAGEM, so a note linked to several weighings yields one row
        // per weighing and item.
        sql.appendSql(" 	CON.PERCOBRA,CON.DIACARENCEX , PES.NUMPESAGEM, ");
        sql.appendSql(" 	CON.GRUPO ");
        sql.appendSql(" ORDER BY ");
        sql.appendSql(" 	CAB.DTMOV ");

        // Start of the first day
        Date targetTime = dataInicio.getTime();
        // Any exception while moving the start to midnight is swallowed, and the unchanged start
        // time is then used.
        try {
            targetTime = DateUtils.setMinutes(targetTime, 0);
            targetTime = DateUtils.setHours(targetTime, 0);
            targetTime = DateUtils.setSeconds(targetTime, 0);
        } catch (Exception ignored) {
        }

        Timestamp dtInicio = new Timestamp(targetTime.getTime());
        sql.setNamedParameter("DATE1", dtInicio);

        // End of the last day
        targetTime = dateFinal.getTime();
        // Together with the <= bound, this makes the last day count through 23:59:59.
        targetTime = DateUtils.setHours(targetTime, 23);
        targetTime = DateUtils.setMinutes(targetTime, 59);
        targetTime = DateUtils.setSeconds(targetTime, 59);

        Timestamp dtFinal = new Timestamp(targetTime.getTime());
        sql.setNamedParameter("DATE2", dtFinal);

        sql.setNamedParameter("NUMCONTRATO", numContrato);

        return sql;
    }

    public static JsonObject getInfoFatCont(BigDecimal nuContrato, BigDecimal codParc, BigDecimal codEmpr,
                                            BigDecimal codSaf, String status, Timestamp dataInic, Timestamp dataFin, String optionsListGrupo) throws Exception {
        // Delegates to the wider overload, passing BigDecimal.ZERO in the position after codSaf.
        return getInfoFatCont(nuContrato, codParc, codEmpr, codSaf, BigDecimal.ZERO, status, dataInic, dataFin,
                optionsListGrupo);
    }

}
