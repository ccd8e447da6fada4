/*
 * Exception that carries a numeric difference alongside its message; getValorDiferenca returns 0.0
 * until setValorDiferenca is called.
 */
package br.com.meldaria.modelcore.financeiro.exceptions;

import br.com.meldaria.modelcore.MGEModelException;

public class ValorBaixaMaiorException extends MGEModelException {

	private double valorDiferenca;

	public ValorBaixaMaiorException(String msg) {
		super(msg);
	}

	public void setValorDiferenca(double valordif) {
		valorDiferenca = valordif;
	}

	public double getValorDiferenca() {
		return valorDiferenca;
	}

}
