/*
 * Validates work-experience records on insert and update before the adapter's hook runs. An EMAIL,
 * when present, must pass ValidadorEmail. DATADM must be strictly in the past, and when DATDEM is
 * set it must come strictly after DATADM. The first failing check throws, so later checks are not
 * reached.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tfc;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.ValidadorEmail;

import java.sql.Timestamp;
import java.util.Date;

import org.apache.log4j.Logger;

public class ExperienciaProfissionalListener extends PersistenceEventAdapter {
    private static final Logger logger = Logger
            .getLogger(ExperienciaProfissionalListener.class);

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

        String email = curriculoVO.asString("EMAIL");
        // A null EMAIL skips the e-mail check entirely.
        if (email != null) {
            validate(ValidadorEmail.isValid(email), "erroValidacaoEMail");
        }

        Timestamp dataNascimento = curriculoVO.asTimestamp("DATADM");
        // A failing DATADM reports erroValidacaoDataInicio, the same key the course listener uses
        // for its start date.
        validate(dataNascimento.before(new Date()), "erroValidacaoDataInicio");

        Timestamp dtFinal = curriculoVO.asTimestamp("DATDEM");
        Timestamp dtInicial = curriculoVO.asTimestamp("DATADM");

        if (dtFinal != null && dtInicial != null) {
            // An end date equal to DATADM gives compareTo 0 and fails with
            // erroValidacaoPeriodoTrabalho.
            validate(dtFinal.compareTo(dtInicial) == 1, "erroValidacaoPeriodoTrabalho");
        }
    }

    /**
     * Errors from this class are logged and registered under CORE_E00957.
     */
    private void validate(boolean check, String exceptionKey) throws Exception {
        if (!check) {
            String msg = I18nServerSideBundle.getString(exceptionKey, getClass());
            logger.error(msg);
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00957", new Exception(msg));
        }
    }
}
