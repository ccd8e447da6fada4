/*
 * Rejects inserts and updates of a record whose DTINICIAL is later than DTFINAL, or whose
 * DTINICIAL falls more than 60 days before the current moment. Both hooks run the same check
 * before the row is written. Each failure is registered through SKError and thrown as a
 * PersistenceException.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DescontoMaxGrupoTabPrecoListener extends PersistenceEventAdapter {
    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        final DynamicVO vo = (DynamicVO) event.getVo();
        validateFields(vo);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        final DynamicVO vo = (DynamicVO) event.getVo();
        validateFields(vo);
    }

    /**
     * Equal start and end timestamps pass the first check, so a one-instant range is allowed.
     */
    private void validateFields(final DynamicVO vo) throws Exception {

        if (vo.asTimestamp("DTINICIAL").after(vo.asTimestamp("DTFINAL")) || vo.asTimestamp("DTFINAL").before(vo.asTimestamp("DTINICIAL"))) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02480", new PersistenceException("Data Final deve ser maior ou igual a Data Inicial."));
        }

        // The 60-day cutoff keeps the current time of day. Run at 15:00, a start 60 days ago at
        // 09:00 is rejected, while one at 16:00 on that same day passes.
        final Calendar calSessentaDiasAtras = new GregorianCalendar();
        calSessentaDiasAtras.setTime(new Date());
        calSessentaDiasAtras.add(Calendar.DATE, -60);
        if (vo.asTimestamp("DTINICIAL").before(calSessentaDiasAtras.getTime())) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02481", new PersistenceException("A Data Inicial não pode ser anterior a 60 dias."));
        }
    }
}
