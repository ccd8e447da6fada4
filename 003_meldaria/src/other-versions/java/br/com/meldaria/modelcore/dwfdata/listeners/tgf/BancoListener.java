/*
 * Validates bank records: the bank code must be present and no greater than 32767, and the CMC7
 * account positions must form a valid start and end pair. Insert runs both checks; update runs
 * each only when one of its fields changes.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.I18nManager;

import java.math.BigDecimal;

public class BancoListener extends PersistenceEventAdapter {

	public BancoListener() {
		super();
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		final DynamicVO vo = (DynamicVO) event.getVo();
		validaCodBanco(vo.asBigDecimal("CODBCO"));
		validaCtaCmc7(vo.asBigDecimal("CTACMC7INI"), vo.asBigDecimal("CTACMC7FIM"));
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		final ModifingFields mf = event.getModifingFields();
		DynamicVO bancoVO = (DynamicVO) event.getVo();

		if (mf.isModifing("CODBCO")) {
			validaCodBanco(bancoVO.asBigDecimal("CODBCO"));
		}

		// Either position changing triggers the check, which always compares the pair as it now
		// stands.
		if (mf.isModifing("CTACMC7INI") || mf.isModifing("CTACMC7FIM")) {
			validaCtaCmc7(bancoVO.asBigDecimal("CTACMC7INI"), bancoVO.asBigDecimal("CTACMC7FIM"));
		}
	}

	private void validaCodBanco(BigDecimal codBanco) {
		I18nManager.getInstance();
		if (codBanco == null) {
			throw new IllegalArgumentException("Código do Banco deve ser informado.");
		} else if (codBanco.intValue() > 32767) {
			throw new IllegalArgumentException("O Código do Banco informado não é válido.");
		}
	}

	private void validaCtaCmc7(BigDecimal ctaCmc7Ini, BigDecimal ctaCmc7Fim) {
		// When either position is null, the pair is not checked at all.
		if (ctaCmc7Ini != null && ctaCmc7Fim != null) {
			// Order is checked before the ranges, so a start of 24 with an end of 24 fails here
			// even though both lie within range.
			if (ctaCmc7Ini.intValue() >= ctaCmc7Fim.intValue()) {
				throw new IllegalArgumentException(" A Pos. Inicial (Conta CMC7) deve ser menor que a Pos. Final.");
			} else if (ctaCmc7Ini.intValue() < 23 || ctaCmc7Ini.intValue() > 28) {
				throw new IllegalArgumentException(" A Pos. Inicial (Conta CMC7) deve estar entre 23 e 28.");
			} else if (ctaCmc7Fim.intValue() < 25 || ctaCmc7Fim.intValue() > 30) {
				throw new IllegalArgumentException(" A Pos. Final (Conta CMC7) deve estar entre 25 e 30.");
			}
		}
	}
}
