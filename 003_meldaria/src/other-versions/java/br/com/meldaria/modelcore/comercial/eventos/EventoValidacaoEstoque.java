/*
 * Stock-shortage event keyed by note and sequence. validar registers a release request if none
 * exists, then throws unless a release exists and validarLiberacao accepts the given limits; both
 * failures share one message.
 */
package br.com.meldaria.modelcore.comercial.eventos;

import br.com.meldaria.modelcore.comercial.EstoqueException;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

public class EventoValidacaoEstoque extends Evento {
	private static final int EVENTO = 10;
	
	public EventoValidacaoEstoque(BigDecimal chave, BigDecimal sequencia) {
		super(chave, "TGFCAB", BigDecimalUtil.valueOf(EVENTO), sequencia);
	}
	
	public void validar(ParamLimite params) throws EstoqueException, Exception {
		if (!temSolicitacao()) {
			inserirSolicitacao(params);
		}

		if (temLiberacao()) {
			boolean liberado = validarLiberacao(params);
			if (!liberado) {
				throw new EventoLimiteException("Estoque insuficiente. Aguardando liberação.");				
			}
		}
		else {
			throw new EventoLimiteException("Estoque insuficiente. Aguardando liberação.");
		}
	}
	
	
}
