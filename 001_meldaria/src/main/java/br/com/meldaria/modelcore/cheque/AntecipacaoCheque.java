package br.com.meldaria.modelcore.cheque;

import java.sql.Timestamp;

/**
 * Classe que representa o evento de antecipação do cheque.<br>
 * 
 * Informações do evento:
 * <ul>
 *   <li>- {@link #getFinVO()} -> FIN financeiro associado ao cheque</li>
 *   <li>- {@link #getAuthenticationInfo()} -> AutenticationInfo com info do usuário/empresa</li>
 *   <li>- {@link #getDhDesconto()} -> Data de desconto do cheque</li>
 * </ul>
 */
public class AntecipacaoCheque extends EventoCheque {

	/**
	 * Discount date for this early-settlement event. It stays null until setDhDesconto is called
	 * by whoever builds the event.
	 */
	private Timestamp dhDesconto;

	public Timestamp getDhDesconto() {
		return dhDesconto;
	}	

	public void setDhDesconto(Timestamp dhDesconto) {
		this.dhDesconto = dhDesconto;
	}

	@Override
	public String getTipo() {
		return TipoEventoCheque.ANTECIPACAO.getValue();
	}
}
