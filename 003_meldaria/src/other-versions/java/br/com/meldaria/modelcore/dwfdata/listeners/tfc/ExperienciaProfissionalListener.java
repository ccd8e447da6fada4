/*
 * This listener validates professional-experience entries on insert and update. EMAIL is checked
 * if present, DATADM must lie in the past, and DATDEM, when given, must come strictly after
 * DATADM. The first failed rule throws an Exception with a localized message.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tfc;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;

import com.meldaria.util.ValidadorEmail;

import java.sql.Timestamp;
import java.util.Date;

import org.apache.log4j.Logger;

public class ExperienciaProfissionalListener extends PersistenceEventAdapter {

    private static final Logger logger = Logger.getLogger(ExperienciaProfissionalListener.class);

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
        // EMAIL is optional; only a non-null value is checked for format.
        String email = curriculoVO.asString("EMAIL");
        if (email != null) {
            this.validate(ValidadorEmail.isValid(email), "erroValidacaoEMail");
        }
        
        Timestamp dataNascimento = curriculoVO.asTimestamp("DATADM");
        // DATADM is mandatory and must be strictly before the current moment.
        this.validate(dataNascimento.before(new Date()), "erroValidacaoDataInicio");
        
        Timestamp dtFinal = curriculoVO.asTimestamp("DATDEM");
        Timestamp dtInicial = curriculoVO.asTimestamp("DATADM");
        if(dtFinal != null && dtInicial != null) {
            // Leaving DATDEM empty skips this check. Otherwise an end equal to the start fails
            // with "erroValidacaoPeriodoTrabalho".
            this.validate((dtFinal.compareTo(dtInicial) == 1), "erroValidacaoPeriodoTrabalho");
        }
    }

    private void validate(boolean check, String exceptionKey) throws Exception {
        if (!check) {
            // The message comes from the bundle by key, is logged as an error, and is thrown to
            // abort the operation.
            String msg = I18nServerSideBundle.getString(exceptionKey, this.getClass());
            logger.error(msg);
            throw new Exception(msg);
        }
    }

}
