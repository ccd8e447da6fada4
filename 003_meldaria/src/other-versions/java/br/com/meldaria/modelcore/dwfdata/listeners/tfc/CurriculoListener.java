/*
 * This listener validates curriculum records before insert and update. Each rule goes through
 * validate, which throws an Exception carrying a localized message at the first failure. On
 * update, a change to STATUS is checked first. The field checks in validation can be switched off
 * with the session property "pes.validacao.campos", which defaults to true. That switch does not
 * affect the status check.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tfc;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;

import com.meldaria.util.ValidadorCpfCnpj;
import com.meldaria.util.ValidadorEmail;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.log4j.Logger;

public class CurriculoListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(CurriculoListener.class);
    private static final String FIELD_STATUS = "STATUS";
    private static final int STATUS_CADASTRADO = 0;
    private static final int STATUS_REPROVADO = 1;
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		validation(event);
		super.beforeInsert(event);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
        final ModifingFields modifingFields = event.getModifingFields();
        if (modifingFields.isModifing(FIELD_STATUS)) {
            // Both the old and new STATUS values must be non-null BigDecimal for these casts.
            final int oldStatus = ((BigDecimal) modifingFields.getOldValue(FIELD_STATUS)).intValue();
            final int newStatus = ((BigDecimal) modifingFields.getNewValue(FIELD_STATUS)).intValue();
            // The check passes only when the change is from 0 to 1. Any other STATUS transition
            // fails with "erroValidacaoStatus", for example 1 to 0.
            this.validate((oldStatus == STATUS_CADASTRADO && newStatus == STATUS_REPROVADO),
                    "erroValidacaoStatus");
        }
		validation(event);
		super.beforeUpdate(event);
	}
	
	private void validation(PersistenceEvent event) throws Exception {
		boolean validaCampos = JapeSession.getPropertyAsBoolean("pes.validacao.campos", true);
		if (!validaCampos) {
			return;
		}
		DynamicVO curriculoVO = (DynamicVO) event.getVo();

		Timestamp dataNascimento = curriculoVO.asTimestamp("DTNASC");
		// DTNASC must be present and strictly before the current moment.
		validate(dataNascimento.before(new Date()), "erroValidacaoNascimento");

		String cpf = curriculoVO.asString("CPF");
		if (cpf != null) {
			validate(new ValidadorCpfCnpj(cpf).isValid(), "erroValidacaoCPF");
		}

		String email = curriculoVO.asString("EMAIL");
		if (email != null) {
			validate(ValidadorEmail.isValid(email), "erroValidacaoEMail");
		}

		BigDecimal psFinal = curriculoVO.asBigDecimal("PRETSALARIALFINAL");
		BigDecimal psInicial = curriculoVO.asBigDecimal("PRETSALARIALINICIAL");
		if (psFinal != null && psInicial != null) {
			// compareTo returning 1 means the final value must be strictly greater. Equal values
			// such as 3000 and 3000 fail; if either value is null, the check is skipped.
			validate(psFinal.compareTo(psInicial) == 1, "erroValidacaoPretensaoSalarial");
		}

	}

	/**
	 * On a false check, looks up the message by key in this class's bundle, logs it, and throws,
	 * which aborts the persistence operation.
	 */
	private void validate(boolean check, String exceptionKey) throws Exception {
		if (!check) {
			String msg = I18nServerSideBundle.getString(exceptionKey, CurriculoListener.class);
			logger.error(msg);
			throw new Exception(msg);
		}
	}
}
