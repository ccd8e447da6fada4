/*
 * Validates dock rows only when the session property cadastroDoca is true; it defaults to false.
 * Inserts and updates both require TIPDOCA "S" whenever BALCAO is "S". Updates also refuse any
 * change to TIPDOCA or CODEND.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgw;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class DocaListener extends PersistenceEventAdapter {
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		if (ehTelaCadastroDoca()) {
			validaTipoDoca((DynamicVO) event.getVo());
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		// The order decides the message: a BALCAO conflict reports CORE_E01474 before the
		// field-change errors are checked.
		if (ehTelaCadastroDoca()) {
			validaTipoDoca((DynamicVO) event.getVo());
			
			if (event.getModifingFields().isModifing("TIPDOCA")) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E01472", new Exception("O campo 'Tipo doca' não pode ser alterado."));
			}
			
			if (event.getModifingFields().isModifing("CODEND")) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E01473", new Exception("O campo 'Endereço' não pode ser alterado."));
			}
		}
	}

	private void validaTipoDoca(DynamicVO vo) throws Exception {
		// Example: TIPDOCA "N" with BALCAO "S" fails. A null TIPDOCA with BALCAO "S" fails as
		// well, because the literal is the receiver of equals.
		if (!"S".equals(vo.asString("TIPDOCA")) && "S".equals(vo.asString("BALCAO"))) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01474", new Exception("A opção de balcão só pode ser configurada para o tipo de doca 'Saída'."));
		}
	}
	
	private boolean ehTelaCadastroDoca() {
		return JapeSession.getPropertyAsBoolean("cadastroDoca", Boolean.FALSE);
	}
}
