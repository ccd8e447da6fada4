/*
 * Validates the CPF/CNPJ of a client account on insert, and on update only when CGC_CPF changes;
 * an empty or null value is accepted.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.StringUtils;
import com.meldaria.util.ValidadorCpfCnpj;

public class ContaClienteListener extends PersistenceEventAdapter {
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		validarCgcCpf((DynamicVO) event.getVo());
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modField = event.getModifingFields();
		
		if (modField.isModifing("CGC_CPF")) {
			validarCgcCpf((DynamicVO) event.getVo());
		}
	}
	
	private void validarCgcCpf(DynamicVO contaVO)
			throws Exception {
		String cgcCpf = contaVO.asString("CGC_CPF");

		// Empty strings are treated as null and skipped.
		if (StringUtils.getEmptyAsNull(cgcCpf) != null) {
			ValidadorCpfCnpj validador = new ValidadorCpfCnpj();
			validador.setNumber(cgcCpf);
			// The length picks the document type: exactly 11 characters is validated as type 1,
			// and any other length, e.g. 14 characters, as type 2.
			validador.setTypenumber(cgcCpf.length() == 11 ? 1 : 2);
			if (!validador.isValid()) {
				throw new PersistenceException("CPF/CNPJ inválido.");
			}
		}
	}

}
