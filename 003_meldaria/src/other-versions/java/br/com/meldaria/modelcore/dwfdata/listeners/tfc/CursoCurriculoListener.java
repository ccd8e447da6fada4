/*
 * This listener validates course entries of a curriculum on insert and update. DATINICIO must be
 * in the past, and when both dates are present, DATFIM must come strictly after DATINICIO. The
 * first failed rule throws an Exception with a localized message.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tfc;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;

import java.sql.Timestamp;
import java.util.Date;

import org.apache.log4j.Logger;

public class CursoCurriculoListener extends PersistenceEventAdapter {
    
    private static final Logger logger = Logger.getLogger(CursoCurriculoListener.class);
    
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

        Timestamp dataNascimento = curriculoVO.asTimestamp("DATINICIO");
        // DATINICIO is mandatory here and must be strictly before the current moment.
        this.validate(dataNascimento.before(new Date()), "erroValidacaoDataInicio");
        
        Timestamp dtFinal = curriculoVO.asTimestamp("DATFIM");
        Timestamp dtInicial = curriculoVO.asTimestamp("DATINICIO");
        if(dtFinal != null && dtInicial != null) {
            // The end must be strictly later than the start, so an equal timestamp fails with
            // "erroValidacaoPeriodoCurso". A missing end date skips the check.
            this.validate((dtFinal.compareTo(dtInicial) == 1), "erroValidacaoPeriodoCurso");
        }
        
    }

    private void validate(boolean check, String exceptionKey) throws Exception {
        if (!check) {
            // The message comes from this class's bundle by key, is logged as an error, and then
            // is thrown.
            String msg = I18nServerSideBundle.getString(exceptionKey, CursoCurriculoListener.class);
            logger.error(msg);
            throw new Exception(msg);
        }
    }
    
}
