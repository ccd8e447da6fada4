/*
 * This listener validates dependent records on insert and update, requiring a birth date DTNASC
 * that lies before the current moment. A failure throws an Exception with a localized message.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tfc;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;

import java.sql.Timestamp;
import java.util.Date;

import org.apache.log4j.Logger;

public class DependentesListener extends PersistenceEventAdapter {
    
    private static final Logger logger = Logger.getLogger(DependentesListener.class);
    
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
        // DTNASC must be present and strictly earlier than now; a date equal to or after now fails
        // with "erroValidacaoNascimento".
        this.validate(dataNascimento.before(new Date()), "erroValidacaoNascimento");

    }

    private void validate(boolean check, String exceptionKey) throws Exception {
        if (!check) {
            // The bundle is resolved through getClass, so a subclass would look up messages in its
            // own bundle.
            String msg = I18nServerSideBundle.getString(exceptionKey, this.getClass());
            logger.error(msg);
            throw new Exception(msg);
        }
    }
}
