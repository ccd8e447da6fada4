/*
 * Exception carrying a message, a DadosBaixa object and a numeric difference; both extras are
 * filled through setters after construction, so getDadosBaixa returns null and getValorDiferenca
 * 0.0 until then.
 */
package br.com.meldaria.modelcore.financeiro.exceptions;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;

public class ValorBaixaMenorException extends MGEModelException {

	private DadosBaixa dadosBaixa;
	private double valorDiferenca;

	public ValorBaixaMenorException(String msg) {
		super(msg);
	}

	public void setDadosBaixa(DadosBaixa dados) {
		dadosBaixa = dados;
	}

	public DadosBaixa getDadosBaixa() {
		return dadosBaixa;
	}

	public void setValorDiferenca(double valordif) {
		valorDiferenca = valordif;
	}

	public double getValorDiferenca() {
		return valorDiferenca;
	}

}
