/*
 * Guards and extends export information records keyed by a note number (NUNOTA). On insert, the
 * note must exist in TGFCAB with TIPMOV 'V'. On both insert and update, a NROCONHEC already used
 * by another note must carry the same DTCONHEC and TIPOCONHEC. After a successful insert, one
 * InformacaoNotaExportacaoInd row is created for each distinct CODCFO found on the note's TGFITE
 * items. The validations use the event's JdbcWrapper, while the post-insert step opens its own
 * JapeSession and takes its wrapper from the DWF facade.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;

public class InformacaoNotaExportacaoListener extends PersistenceEventAdapter
{

    final int tipoDeclaracaoUnica = 2;

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO infNotaExpVO = (DynamicVO) event.getVo();
        if(!validaNotaVenda(event.getJdbcWrapper(), infNotaExpVO)){
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04700", new Exception(I18nServerSideBundle.getString("msgValidaNunota", InformacaoNotaExportacaoListener.class)));
        } else {
            validaConhecimento(event.getJdbcWrapper(), infNotaExpVO);
        }
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO infNotaExpVO = (DynamicVO) event.getVo();
        validaConhecimento(event.getJdbcWrapper(), infNotaExpVO);
    }
    
    @Override
    public void afterInsert(PersistenceEvent event) throws Exception {
        DynamicVO infNotaExpVO = (DynamicVO) event.getVo();
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        ResultSet rs = null;
        NativeSql sql = null;

        try {
            // The detail rows are created through the DWF facade inside a newly opened
            // JapeSession, and the wrapper from that facade, not the event's, runs the CODCFO
            // query.
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            BigDecimal nuNota = infNotaExpVO.asBigDecimal("NUNOTA");
            String nroRe = infNotaExpVO.asString("NRORE");
            String nroDeclaracao = infNotaExpVO.asString("NRODECLARACAO");
            sql = new NativeSql(jdbcWrapper);
            // DISTINCT keeps one row per CODCFO, so a note with three items sharing CODCFO 5101
            // and one item with 7501 produces two detail rows.
            sql.appendSql("SELECT DISTINCT CODCFO FROM TGFITE WHERE NUNOTA = :NUNOTA ");
            sql.setNamedParameter("NUNOTA", nuNota);
            rs= sql.executeQuery();
            while (rs.next()){
                // Reset for every row: CODCFO 7501 gets NATUREZA "2", and any other code, for
                // example 5101, gets "1".
                String natureza = "1";
                if (rs.getInt("CODCFO") == 7501){
                    natureza = "2";
                }
                DynamicVO infNotaExpIndVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("InformacaoNotaExportacaoInd");
                infNotaExpIndVO.setProperty("NUNOTA",nuNota);
                infNotaExpIndVO.setProperty("NRORE",nroRe);
                infNotaExpIndVO.setProperty("NRODECLARACAO", nroDeclaracao);
                infNotaExpIndVO.setProperty("CODCFO", rs.getBigDecimal("CODCFO"));
                infNotaExpIndVO.setProperty("NATUREZA", natureza);
                dwfEntityFacade.createEntity("InformacaoNotaExportacaoInd",(EntityVO) infNotaExpIndVO);
            }
        }catch (Exception e){
            // Any failure while querying or creating detail rows is rethrown through
            // MGEModelException.throwMe, and the finally block below still runs.
            MGEModelException.throwMe(e);
        }finally {
            // Releases the statement, the result set, the wrapper and then the session opened
            // above, whether or not creation succeeded.
            NativeSql.releaseResources(sql);
            JdbcUtils.closeResultSet(rs);
            JdbcWrapper.closeSession(jdbcWrapper);
            JapeSession.close(hnd);
        }
    }

    /**
     * Does nothing when NROCONHEC is null. Otherwise it looks for another export record (different
     * NUNOTA) with the same NROCONHEC and requires its DTCONHEC and TIPOCONHEC to match this
     * record's. A date mismatch is tested first and reported with CORE_E04701, a type mismatch
     * with CORE_E04702.
     */
    private void validaConhecimento(JdbcWrapper jdbc, DynamicVO notaVO) throws Exception {
        ResultSet rsetExpNota = null;
        NativeSql sqlNota = new NativeSql(jdbc);

        if (notaVO.asString("NROCONHEC") != null) {
            try {
                // Excluding the record's own NUNOTA lets an update of the same note pass, while
                // reuse of the number by a different note is compared field by field.
                sqlNota.appendSql("SELECT NRODECLARACAO, NRORE, DTCONHEC, NUNOTA, TIPOCONHEC FROM TGFEXPN EXPN WHERE EXPN.NROCONHEC = :NROCONHEC AND EXPN.NUNOTA <> :NUNOTA ");
                sqlNota.setNamedParameter("NROCONHEC", notaVO.asString("NROCONHEC"));
                sqlNota.setNamedParameter("NUNOTA", notaVO.asBigDecimal("NUNOTA"));
                rsetExpNota = sqlNota.executeQuery();
                // Only the first matching row is compared; further rows with the same NROCONHEC
                // are not read.
                if (rsetExpNota.next()) {
                    String nroConhecimento = notaVO.asString("NROCONHEC");
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                    // The other note's date is formatted as dd/MM/yyyy only for the error message
                    // text.
                    String dtConhecimento = sdf.format(rsetExpNota.getDate("DTCONHEC"));
                    String registro = rsetExpNota.getString("NRORE");
                    String declaracao = rsetExpNota.getString("NRODECLARACAO");
                    BigDecimal nunota = rsetExpNota.getBigDecimal("NUNOTA");

                    // Timestamps are compared with equals, so the same day with a different time
                    // part still counts as a mismatch.
                    if (!rsetExpNota.getTimestamp("DTCONHEC").equals(notaVO.asTimestamp("DTCONHEC"))) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04701", new Exception(I18nServerSideBundle.getString("msgValidaDataConhecimento", InformacaoNotaExportacaoListener.class, nunota, nroConhecimento, dtConhecimento, registro, declaracao)));
                    } else if (rsetExpNota.getLong("TIPOCONHEC") != notaVO.asLong("TIPOCONHEC")) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04702", new Exception(I18nServerSideBundle.getString("msgValidaTipoConhecimento", InformacaoNotaExportacaoListener.class, nunota, nroConhecimento, registro, declaracao)));
                    }
                }
            } finally {
                JdbcUtils.closeResultSet(rsetExpNota);
            }
        }
    }

    /**
     * Returns true only when NUNOTA is set and a TGFCAB row with that NUNOTA has TIPMOV 'V'. A
     * null NUNOTA skips the query and returns false, which makes beforeInsert reject the record.
     */
    private boolean validaNotaVenda(JdbcWrapper jdbc, DynamicVO notaVO) throws Exception {
        boolean isNotaVenda = false;
        ResultSet rsetCabNota = null;
        NativeSql sqlNota = new NativeSql(jdbc);

        if (notaVO.asBigDecimal("NUNOTA") != null) {
            try {
                sqlNota.appendSql("SELECT 1 FROM TGFCAB CAB WHERE CAB.TIPMOV = 'V' AND CAB.NUNOTA = :EXPNUNOTA ");
                sqlNota.setNamedParameter("EXPNUNOTA", notaVO.asBigDecimal("NUNOTA"));
                rsetCabNota = sqlNota.executeQuery();
                if (rsetCabNota.next()) {
                    isNotaVenda = true;
                }
            } finally {
                JdbcUtils.closeResultSet(rsetCabNota);
            }
        }
        return isNotaVenda;
    }

    private void validaNatureza(JdbcWrapper jdbc, DynamicVO notaVO) throws Exception {
        ResultSet rsetExpDeclaracao = null;
        NativeSql sqlNota = new NativeSql(jdbc);

        if (notaVO.asString("NRODECLARACAO") != null && StringUtils.getEmptyAsNull(notaVO.asString("NATUREZA")) == null) {
            try {
                sqlNota.appendSql("SELECT NRODECLARACAO, TIPODEC FROM TGFEXPD EXPD WHERE EXPD.NRODECLARACAO = :NRODECLARACAO AND EXPD.TIPODEC = :TIPODEC ");
                sqlNota.setNamedParameter("NRODECLARACAO", notaVO.asString("NRODECLARACAO"));
                sqlNota.setNamedParameter("TIPODEC", tipoDeclaracaoUnica);
                rsetExpDeclaracao = sqlNota.executeQuery();
                if (rsetExpDeclaracao.next()) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05749", new Exception(I18nServerSideBundle.getString("msgValidaNaturezaNota", InformacaoNotaExportacaoListener.class, new Object[] { rsetExpDeclaracao.getString("NRODECLARACAO") })));
                }
            } finally {
                JdbcUtils.closeResultSet(rsetExpDeclaracao);
            }
        }
    }

}
