/*
 * Validates bank rows. Inserts check CODBCO and the CMC7 account positions, while updates recheck
 * only the fields that changed. The bank code must be present and at most 32767. When both
 * positions are given, the start must be below the end, the start must lie in 23..28 and the end
 * in 25..30.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.I18nManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;

public class BancoListener extends PersistenceEventAdapter{

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		validaCodBanco(vo.asBigDecimal("CODBCO"));
		validaCtaCmc7(vo.asBigDecimal("CTACMC7INI"), vo.asBigDecimal("CTACMC7FIM"));
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields mf = event.getModifingFields();
		DynamicVO bancoVO = (DynamicVO) event.getVo();

		if (mf.isModifing("CODBCO")) {
			validaCodBanco(bancoVO.asBigDecimal("CODBCO"));
		}
		// When either position changes, both are validated together because the rules relate them.
		if (mf.isModifing("CTACMC7INI") || mf.isModifing("CTACMC7FIM")) {
			validaCtaCmc7(bancoVO.asBigDecimal("CTACMC7INI"), bancoVO.asBigDecimal("CTACMC7FIM"));
		}
	}

	private void validaCodBanco(BigDecimal codBanco){

		I18nManager.getInstance();
		
		if(codBanco == null){
			throw SKError.registry(TSLevel.ERROR, "CORE_E02057", new IllegalArgumentException("Código do Banco deve ser informado."));
		}

		if(codBanco.intValue() > 32767){
			throw SKError.registry(TSLevel.ERROR, "CORE_E02058", new IllegalArgumentException("O Código do Banco informado não é válido."));
		}
	}

	private void validaCtaCmc7(BigDecimal ctaCmc7Ini, BigDecimal ctaCmc7Fim){

		// When either position is null, no rule applies; for example, a start of 23 with no end
		// passes.
		if(ctaCmc7Ini != null && ctaCmc7Fim != null){

			// Order of checks: a start of 28 with an end of 26 fails here before the ranges are
			// tested, while a start of 24 with an end of 27 passes all three.
			if(ctaCmc7Ini.intValue() >= ctaCmc7Fim.intValue()){
				throw SKError.registry(TSLevel.ERROR, "CORE_E02059", new IllegalArgumentException(" A Pos. Inicial (Conta CMC7) deve ser menor que a Pos. Final."));
			}

			if(ctaCmc7Ini.intValue() < 23 || ctaCmc7Ini.intValue() > 28){
				throw SKError.registry(TSLevel.ERROR, "CORE_E02060", new IllegalArgumentException(" A Pos. Inicial (Conta CMC7) deve estar entre 23 e 28."));
			}

			if(ctaCmc7Fim.intValue() < 25 || ctaCmc7Fim.intValue() > 30){
				throw SKError.registry(TSLevel.ERROR, "CORE_E02061", new IllegalArgumentException(" A Pos. Final (Conta CMC7) deve estar entre 25 e 30."));
			}
		}
	}
}
