/*
 * Validates dependent records the same way on insert and update. The CPF is checked first, for its
 * format and for uniqueness across TGFDPP, and then the validity dates. Every failure is
 * registered under error code CORE_E05374 and thrown as a PersistenceException, which stops the
 * save.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.ValidadorCpfCnpj;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class DependenteIRListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validaCpfDependente(vo);
		validaDatas(vo);
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validaCpfDependente(vo);
		validaDatas(vo);
	}
	
	/**
	 * A start date without an end date is accepted, but an end date alone is rejected. Equal dates
	 * pass because after is strict, while a start one day past the end fails.
	 */
	private void validaDatas(DynamicVO vo) throws Exception {
		Timestamp dtIni = vo.asTimestamp("DTINIVIG");
		Timestamp dtFim = vo.asTimestamp("DTFIMVIG");
		
		if (dtFim != null && dtIni == null) {
			throw (PersistenceException) SKError.registry( TSLevel.ERROR, "CORE_E05374", new PersistenceException("Preencher data de inicio vigência."));
		}
		
		if (dtIni != null && dtFim != null && dtIni.after(dtFim)) {
			throw (PersistenceException) SKError.registry( TSLevel.ERROR, "CORE_E05374", new PersistenceException("Data de inicio vigência não pode ser maior que a data final."));
		}
	}

	private void validaCpfDependente(DynamicVO vo) throws Exception {
		String cpf = StringUtils.getEmptyAsNull(vo.asString("CPF"));
		// Empty strings are treated as absent, so a dependent without a CPF skips both checks.
		if (cpf != null) {
            ValidadorCpfCnpj validador = new ValidadorCpfCnpj();
            // 1 = validação como CPF
            validador.setTypenumber( 1 );
            validador.setNumber( cpf );
            if (!validador.isValid()) {
                throw (PersistenceException) SKError.registry( TSLevel.ERROR, "CORE_E05374", new PersistenceException("CPF inválido."));
            }
            
            // Counts other dependents (different CODDEPEND) that already hold this CPF. Any count
            // above zero rejects the record.
            if (NativeSql.getBigDecimal("COUNT(1)", "TGFDPP", "CODDEPEND <> ? AND CPF = ?", new Object[] {vo.asBigDecimal("CODDEPEND"), vo.asString("CPF")}).compareTo(BigDecimal.ZERO) > 0) {
            	throw (PersistenceException) SKError.registry( TSLevel.ERROR, "CORE_E05374", new PersistenceException("CPF já existe."));
            }
		}			
	}
}
