/*
 * Static helpers that prepare data for a service-order entry. One method fills a LancamentoOS with
 * fixed and configured codes, and three look up the contract, cost center and contact for a
 * partner. Two more compute a due time by adding a configured service time to a given timestamp.
 * Each lookup opens its own Jape session and JDBC session, runs one native query and closes
 * everything in finally. When nothing matches or any exception occurs, the lookup returns null.
 * The contract returned by getContrato has the type getCodCenCusByContrato expects.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.os.model.dto.LancamentoOS;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ParameterUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class LancamentoOsHelper {

    /**
     * Mutates and returns the same object: the requesting, sending and attending user all get one
     * fixed code, the status is zero, and the remaining codes come from parameters. A parameter
     * that is not a BigDecimal fails the cast with ClassCastException, while a null parameter is
     * passed through unchecked.
     */
    public static LancamentoOS getParametrosSistema(LancamentoOS lancamentoOs) throws Exception {
        BigDecimal codUsuMeldariaPlace = BigDecimal.valueOf(1747);
        BigDecimal codUsuVisita = (BigDecimal) ParameterUtils.getParameter("core.usuario.convidado");
        BigDecimal codExecutante = (BigDecimal) MGECoreParameter.getParameter("mge.portal-homologacao", "br.com.meldaria.modelcore.parametro.os.executante");
        BigDecimal codProduto = (BigDecimal) MGECoreParameter.getParameter("mge.portal-homologacao", "br.com.meldaria.modelcore.parametro.os.produto");
        BigDecimal codServico = (BigDecimal) MGECoreParameter.getParameter("mge.portal-homologacao", "br.com.meldaria.modelcore.parametro.os.servico");
        BigDecimal codOAt = (BigDecimal) MGECoreParameter.getParameter("mge.portal-homologacao", "br.com.meldaria.modelcore.parametro.os.origem.atendimento");
        BigDecimal codSitSubOS = (BigDecimal) MGECoreParameter.getParameter("mge.portal-homologacao", "br.com.meldaria.modelcore.parametro.os.situacao.subos");
        BigDecimal codMotivo = (BigDecimal) MGECoreParameter.getParameter("mge.portal-homologacao", "br.com.meldaria.modelcore.parametro.os.motivo");

        lancamentoOs.setCodUsuSolicitante(codUsuMeldariaPlace);
        lancamentoOs.setCodUsuRemetente(codUsuMeldariaPlace);
        lancamentoOs.setCodUsuAtend(codUsuMeldariaPlace);
        lancamentoOs.setCodOAt(codOAt);
        lancamentoOs.setCodExecutante(codExecutante);
        lancamentoOs.setCodServico(codServico);
        lancamentoOs.setCodProduto(codProduto);
        lancamentoOs.setCodSitSubOS(codSitSubOS);
        lancamentoOs.setCodStatus(BigDecimal.ZERO);
        lancamentoOs.setCodMotivo(codMotivo);

        return lancamentoOs;
    }

    /**
     * Returns the cost center of the given contract number. It returns null when no row matches,
     * when the column is null, or when any exception is raised.
     */
    public static BigDecimal getCodCenCusByContrato(BigDecimal contrato) {
        JapeSession.SessionHandle hnd = null;
        NativeSql nsql = null;
        ResultSet resultSet = null;
        JdbcWrapper jdbcWrapper = null;
        BigDecimal codCenCus = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwfFacade.getJdbcWrapper();
            // The session is opened explicitly before the query and closed in finally through
            // closeSession, together with the Jape session handle.
            jdbcWrapper.openSession();

            nsql = new NativeSql(jdbcWrapper);
            nsql.appendSql(
                    "SELECT CON.CODCENCUS AS CODCENCUS FROM TCSCON CON WHERE CON.NUMCONTRATO = :CODCONTRATO"
            );

            nsql.setNamedParameter("CODCONTRATO", contrato);
            resultSet = nsql.executeQuery();
            if (resultSet.next()) {
                codCenCus = resultSet.getBigDecimal("CODCENCUS");
            }
            return codCenCus;
        } catch (Exception e) {
            // Any failure, including a failure to open the session, is swallowed here and reported
            // only as a null result.
            return codCenCus;
        } finally {
            NativeSql.releaseResources(nsql);
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            JdbcWrapper.closeSession(jdbcWrapper);
            JapeSession.close(hnd);
        }
    }

    /**
     * Picks the partner's most frequent contract by counting service orders per contract and
     * taking the first row of the descending order. The inner join with VCSCOS keeps only
     * contracts that also appear there. When two contracts have equal counts, the query does not
     * decide which one comes first.
     */
    public static BigDecimal getContrato(BigDecimal codParc) {
        JapeSession.SessionHandle hnd = null;
        NativeSql nsql = null;
        ResultSet resultSet = null;
        JdbcWrapper jdbcWrapper = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwfFacade.getJdbcWrapper();
            jdbcWrapper.openSession();

            // Contract most used by the partner in service orders of the last 30 days
            nsql = new NativeSql(jdbcWrapper);
            nsql.appendSql(" SELECT OSE.NUMCONTRATO, COUNT(OSE.NUMCONTRATO) AS FREQUENCIA ");
            nsql.appendSql(" FROM TCSOSE OSE INNER JOIN VCSCOS ON OSE.NUMCONTRATO = VCSCOS.NUMCONTRATO  ");
            nsql.appendSql("  WHERE OSE.CODPARC = :CODPARC ");
            nsql.appendSql("   AND OSE.DHCHAMADA BETWEEN :DTINI AND :DTFIN ");
            nsql.appendSql(" GROUP BY OSE.NUMCONTRATO ");
            nsql.appendSql(" ORDER BY COUNT(OSE.NUMCONTRATO) DESC ");

            // The window starts 30 days before the current time of the default Calendar and ends
            // at TimeUtils.getNow, so calls made at different moments cover different windows.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_YEAR, -30);
            long oneMonthAgo = cal.getTimeInMillis();

            nsql.setNamedParameter("DTINI", new Timestamp(oneMonthAgo));
            nsql.setNamedParameter("DTFIN", TimeUtils.getNow());
            nsql.setNamedParameter("CODPARC", codParc);
            resultSet = nsql.executeQuery();
            if (resultSet.next()) {
                return resultSet.getBigDecimal("NUMCONTRATO");
            }
        } catch (Exception e) {
            return null;
        } finally {
            NativeSql.releaseResources(nsql);
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            JdbcWrapper.closeSession(jdbcWrapper);
            JapeSession.close(hnd);
        }
        // Reached when the window holds no service orders for the partner.
        return null;
    }

    /**
     * Returns the lowest code among the partner's active contacts. MIN always yields one row, so
     * when no contact matches, the null comes from reading a NULL value rather than from a missing
     * row.
     */
    public static BigDecimal getContato(BigDecimal codParc) {
        JapeSession.SessionHandle hnd = null;
        NativeSql nsql = null;
        ResultSet resultSet = null;
        JdbcWrapper jdbcWrapper = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwfFacade.getJdbcWrapper();
            jdbcWrapper.openSession();

            nsql = new NativeSql(jdbcWrapper);
            nsql.appendSql(
                    "SELECT MIN(CODCONTATO) AS CONTATO FROM TGFCTT WHERE ATIVO = 'S' AND CODPARC = :CODPARC"
            );
            nsql.setNamedParameter("CODPARC", codParc);
            resultSet = nsql.executeQuery();
            if (resultSet.next()) {
                return resultSet.getBigDecimal("CONTATO");
            }
        } catch (Exception e) {
            return null;
        } finally {
            NativeSql.releaseResources(nsql);
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            JdbcWrapper.closeSession(jdbcWrapper);
            JapeSession.close(hnd);
        }
        return null;
    }

    /**
     * Adds the configured service time as hours, for example 10:00 plus 4 gives 14:00, and 22:00
     * plus 4 rolls over to 02:00 the next day. intValue drops any fraction, so 2.5 adds 2 hours. A
     * missing parameter is registered as error CORE_E06750 and thrown.
     */
    public static Timestamp calculaDtPrevistaByHoras(Timestamp horaAtual) throws Exception {
        BigDecimal tempoAtendimento = (BigDecimal) MGECoreParameter.getParameter("mge.portal-homologacao", "br.com.meldaria.modelcore.parametro.os.tempo.atendimento");
        if (tempoAtendimento == null) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E06750", new IllegalArgumentException("O parâmetro: 'Tempo previsto para atendimento' não foi cadastrado no sistema."));
        }
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(horaAtual.getTime());
        cal.add(Calendar.HOUR_OF_DAY, tempoAtendimento != null ? tempoAtendimento.intValue() : 4);
        return new Timestamp(cal.getTimeInMillis());
    }

    /**
     * Reads the same parameter but treats it as days. Adding to DAY_OF_WEEK through Calendar.add
     * moves whole days across week boundaries, so a Friday plus 3 lands on Monday at the same time
     * of day. A missing parameter raises CORE_E06751.
     */
    public static Timestamp calculaDtPrevistaByDias(Timestamp horaAtual) throws Exception {
        BigDecimal tempoAtendimento = (BigDecimal) MGECoreParameter.getParameter("mge.portal-homologacao", "br.com.meldaria.modelcore.parametro.os.tempo.atendimento");
        if (tempoAtendimento == null) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E06751", new IllegalArgumentException("O parâmetro: 'Tempo previsto para atendimento' não foi cadastrado no sistema."));
        }
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(horaAtual.getTime());
        cal.add(Calendar.DAY_OF_WEEK, tempoAtendimento.intValue());
        return new Timestamp(cal.getTimeInMillis());
    }

}
