/*
 * Blocks a note until its limit release is granted: always when the caller demands a release, or
 * when discount-indemnity calculation is on and a request already exists. Otherwise the note
 * passes.
 */
package br.com.meldaria.modelcore.comercial.eventos;

import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

public class EventoLiberacaoConfirmacao extends Evento {
	private static final int EVENTO = 18;
	
	private boolean exigeLiberacao;
	
	private Boolean calcularDescontoIndenizacao = null;
		
	public EventoLiberacaoConfirmacao(BigDecimal chave, boolean exigeLiberacao) throws Exception {
		super(chave, "TGFCAB", BigDecimalUtil.valueOf(EVENTO));
		this.exigeLiberacao = exigeLiberacao;
		calcularDescontoIndenizacao = (Boolean) MGECoreParameter.getParameter("com.calcular.desconto.indenizacao");
	}
	
	public void validarLiberacaoConfirmacao() throws EventoLimiteException, Exception {
		boolean liberado = true;
		if (exigeLiberacao) {
			liberado = validarLiberacao(new ParamLimite(0, 1, 1, null));
		}
		else if (calcularDescontoIndenizacao && temSolicitacao()) {
			liberado = validarLiberacao(new ParamLimite(0, 1, 1, null));
		}
		
		if (!liberado) {
			throw new EventoLimiteException("Nota exige liberação.");
		}
	}

	public boolean getExigeLiberacao() {
		return exigeLiberacao;
	}

	public void setExigeLiberacao(boolean exigeLiberacao) {
		this.exigeLiberacao = exigeLiberacao;
	}
}
