/*
 * Rejects an account record whose CGC_CPF is present but is reported invalid by ValidadorCpfCnpj.
 * The check runs before every insert, and before an update only when that update touches the
 * field. A rejection is registered through SKError under CORE_E05537 and thrown as a
 * PersistenceException.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.ValidadorCpfCnpj;

public class ContaClienteListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert( PersistenceEvent event ) throws Exception {
		DynamicVO contaVO = ( DynamicVO ) event.getVo();
		validarCgcCpf( contaVO );
	}

	@Override
	public void beforeUpdate( PersistenceEvent event ) throws Exception {
		ModifingFields modField = event.getModifingFields();
		// Updates that leave CGC_CPF unchanged skip validation entirely.
		if ( modField.isModifing( "CGC_CPF" ) ) {
			DynamicVO contaVO = ( DynamicVO ) event.getVo();
			validarCgcCpf( contaVO );
		}

	}

	private void validarCgcCpf( DynamicVO contaVO ) throws Exception {
		String cgcCpf = contaVO.asString( "CGC_CPF" );
		// Null or empty values pass without any check, so the field stays optional.
		if ( StringUtils.getEmptyAsNull( cgcCpf ) != null ) {
			ValidadorCpfCnpj validador = new ValidadorCpfCnpj();
			validador.setNumber( cgcCpf );
			// 1 = CPF (11 dígitos), 2 = CNPJ
			validador.setTypenumber( cgcCpf.length() == 11 ? 1 : 2 );
			if ( ! validador.isValid() ) {
				throw (PersistenceException) SKError.registry( TSLevel.ERROR, "CORE_E05537", new PersistenceException( "CPF/CNPJ inválido." ) );
			}
		}
	}

}
