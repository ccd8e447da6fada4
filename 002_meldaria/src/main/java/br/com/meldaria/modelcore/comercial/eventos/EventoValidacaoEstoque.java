/*
 * Handles the stock-shortage event, keyed by note and sequence. validar inserts a request when
 * none exists. It then returns normally only if a release exists and validarLiberacao accepts
 * params. Otherwise it throws CORE_E03377 with an EventoLimiteException.
 */
package br.com.meldaria.modelcore.comercial.eventos;

import br.com.meldaria.modelcore.comercial.EstoqueBusinessException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

public class EventoValidacaoEstoque extends Evento {

	private static final int EVENTO = 10;

	public EventoValidacaoEstoque(BigDecimal chave, BigDecimal sequencia) {
		super(chave, "TGFCAB", BigDecimalUtil.valueOf(EVENTO), sequencia);
	}

	public void validar(Evento.ParamLimite params) throws EstoqueBusinessException, Exception {

		if (!temSolicitacao()) {
			inserirSolicitacao(params);
		}
		
		if (temLiberacao()) {
			boolean liberado = validarLiberacao(params);
			
			if (!liberado) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E03377",
						new EventoLimiteException("Estoque insuficiente. Aguardando liberação."));
			}

		} else {
			throw SKError.registry(TSLevel.ERROR, "CORE_E03377",
					new EventoLimiteException("Estoque insuficiente. Aguardando liberação."));
		}
	}

}
