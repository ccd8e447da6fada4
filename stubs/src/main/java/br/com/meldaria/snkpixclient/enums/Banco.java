// Stand-in for br.com.meldaria.snkpixclient.enums.Banco (client of the banks' PIX services, not served by any registry).
package br.com.meldaria.snkpixclient.enums;

/**
 * The banks whose PIX services the client knows, with their bank codes.
 */
public enum Banco {
	BANCO_DO_BRASIL(1), ITAU(341), BRADESCO(237), SANTANDER(33), CAIXA(104), SAFRA(422), BTG_PACTUAL(208);

	private final int codigo;

	Banco(int codigo) {
		this.codigo = codigo;
	}

	public int getCodigo() {
		return codigo;
	}
}
