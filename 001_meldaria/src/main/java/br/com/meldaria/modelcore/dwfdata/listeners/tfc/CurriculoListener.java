/*
 * Rejects invalid curriculum records before insert or update by checking DTNASC, CPF, EMAIL and
 * the salary range on the record's DynamicVO. Each hook runs the checks first and only then calls
 * the adapter, so a failed check stops the save. Updates also limit how STATUS may change, and
 * that rule applies even when the field checks are switched off.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tfc;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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
		ModifingFields modifingFields = event.getModifingFields();
		
		// STATUS may only change from 0 to 1. Any other change, such as 1 back to 0, throws
		// erroValidacaoStatus before the field checks run.
		if (modifingFields.isModifing(FIELD_STATUS)) {
			int oldStatus = ((BigDecimal) modifingFields.getOldValue(FIELD_STATUS)).intValue();
			int newStatus = ((BigDecimal) modifingFields.getNewValue(FIELD_STATUS)).intValue();
			
			validate(oldStatus == STATUS_CADASTRADO && newStatus == STATUS_REPROVADO, "erroValidacaoStatus");
		}
		
		validation(event);
		super.beforeUpdate(event);
	}

	private void validation(PersistenceEvent event) throws Exception {

        // If the session property pes.validacao.campos is false, every field check below is
        // skipped. It defaults to true when unset.
        boolean validaCampos = JapeSession.getPropertyAsBoolean("pes.validacao.campos",true);
        if (!validaCampos) {
            return;
        }

		DynamicVO curriculoVO = (DynamicVO) event.getVo();

		Timestamp dataNascimento = curriculoVO.asTimestamp("DTNASC");

		// DTNASC must be strictly earlier than the current time. CPF and EMAIL are checked only
		// when they are present.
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
			// compareTo returns 1 only when the final value is larger, so equal values fail: an
			// initial and final value of 3000 give 0 and are rejected.
			validate(psFinal.compareTo(psInicial) == 1, "erroValidacaoPretensaoSalarial");
		}
	}

	/**
	 * Turns a failed check into an exception: it looks up the message for the key in this class's
	 * server-side bundle, logs it, and throws it registered under CORE_E02288.
	 */
	private void validate(boolean check, String exceptionKey) throws Exception {
		if (!check) {
			String msg = I18nServerSideBundle.getString(exceptionKey, CurriculoListener.class);
			logger.error(msg);
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02288", new Exception(msg));
		}
	}

}
