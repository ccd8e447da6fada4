/*
 * Validates a partner discount period before it is inserted, updated or deleted. Inserts and
 * updates check the date range and the percent and value limits. Like deletes, they then refuse
 * the change when the TGFDFA and TGFFIN tables already show this discount code applied to the same
 * partner within the period. Each failure is registered through SKError under its own CORE code
 * and thrown as a PersistenceException.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

import java.sql.ResultSet;
import java.sql.Timestamp;

public class DescontoFinanceiroParcPeriodoListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        validacoesBasicas(event);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        validacoesBasicas(event);
    }

    /**
     * Método que faz todas as validações básicas do Listener
     */
    private void validacoesBasicas(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        // When this session property is set, both date checks are skipped; the percent, value and
        // usage checks still run.
        if (JapeSession.getProperty("br.com.mgecom.duplicando.descontos.filiais") == null) {
            // after() is strict, so a period that starts and ends on the same instant passes.
            if (vo.asTimestamp("DTINICIO").after(vo.asTimestamp("DTFIM"))) {
                throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E00450", new PersistenceException("Data Final deve ser maior ou igual a Data Inicial."));
            }

            Timestamp dtLimiteRetroativo = new Timestamp(TimeUtils.add(System.currentTimeMillis(), -30, 5));
            // compareOnlyDates ignores the time of day; the error text gives the limit as 30 days
            // before today.
            if (TimeUtils.compareOnlyDates(vo.asTimestamp("DTINICIO"), dtLimiteRetroativo) < 0) {
                throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E00451", new PersistenceException("Data inicial não pode ser anterior a 30 dias a partir de hoje."));
            }
        }
        // Together with the next check, this keeps PERCDESC between 0 and 100 inclusive: 100
        // passes and 100.5 fails.
        if (vo.asDouble("PERCDESC") < 0) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E00452", new PersistenceException("% Desc. não pode ser negativo."));
        }
        if (vo.asDouble("PERCDESC") > 100) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E00453", new PersistenceException("% Desc. não pode ser maior que 100."));
        }
        if (vo.asDouble("VLRDESC") < 0) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E00454", new PersistenceException("Vlr Desconto não pode ser negativo."));
        }
        
        validarDescontoJaUtilizado(event);
    }

    public void beforeDelete(PersistenceEvent event) throws Exception {
        validarDescontoJaUtilizado(event);
    }

    /**
     * Valida se o desconto para o período já foi utilizado
     */
    private void validarDescontoJaUtilizado(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        NativeSql nativeSqValidarDescontoAplicado = new NativeSql(event.getJdbcWrapper());
        // Counts applications of this discount code on financial records of the same partner whose
        // DTNEG falls inside DTINICIO to DTFIM, both ends included.
        nativeSqValidarDescontoAplicado.appendSql("SELECT COUNT(1) from TGFDFA DFA, TGFFIN FIN"
                + "\twhere DFA.CODDESC = :CODDESC AND "
                + "DFA.NUFIN = FIN.NUFIN AND FIN.DTNEG >= :DTINICIO AND FIN.DTNEG <= :DTFIM AND FIN.CODPARC = :CODPARC");
        nativeSqValidarDescontoAplicado.setNamedParameter("CODDESC", vo.asBigDecimal("CODDESC"));
        nativeSqValidarDescontoAplicado.setNamedParameter("CODPARC", vo.asBigDecimal("CODPARC"));
        nativeSqValidarDescontoAplicado.setNamedParameter("DTINICIO", vo.asTimestamp("DTINICIO"));
        nativeSqValidarDescontoAplicado.setNamedParameter("DTFIM", vo.asTimestamp("DTFIM"));
        
        ResultSet resultValidarDescontoAplicado = nativeSqValidarDescontoAplicado.executeQuery();
        if (resultValidarDescontoAplicado.next()) {
            // Any count above zero blocks the change; on delete, this stops a period that was
            // already used from being removed.
            if(resultValidarDescontoAplicado.getInt(1) > 0)
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E00455", new PersistenceException("Já existe desconto aplicado para este período."));
        }
    }
}
