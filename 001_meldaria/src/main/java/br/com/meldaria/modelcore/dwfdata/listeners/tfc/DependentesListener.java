/*
 * Rejects records whose DTNASC is not strictly before the current time, on both insert and update.
 * The check runs before the adapter's hook, so a failure aborts the save without reaching it.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tfc;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.sql.Timestamp;
import java.util.Date;

import org.apache.log4j.Logger;

public class DependentesListener extends PersistenceEventAdapter {
    private static final Logger logger = Logger
            .getLogger(DependentesListener.class);

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        validation(event);
        super.beforeInsert(event);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        validation(event);
        super.beforeUpdate(event);
    }

    private void validation(PersistenceEvent event) throws Exception {
        DynamicVO curriculoVO = (DynamicVO) event.getVo();
        Timestamp dataNascimento = curriculoVO.asTimestamp("DTNASC");
        // A birth date equal to or later than now fails; for example, a date set for tomorrow
        // throws erroValidacaoNascimento.
        validate(dataNascimento.before(new Date()), "erroValidacaoNascimento");
    }


    private void validate(boolean check, String exceptionKey) throws Exception {
        if (!check) {
            // getClass() selects the message bundle by runtime class, which is DependentesListener
            // unless the class is subclassed. The error is registered as CORE_E00752.
            String msg = I18nServerSideBundle.getString(exceptionKey, getClass());
            logger.error(msg);
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00752", new Exception(msg));
        }
    }
}
