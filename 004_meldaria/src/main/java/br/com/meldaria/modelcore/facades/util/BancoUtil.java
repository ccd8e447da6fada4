/*
 * Translates an integer bank code into a Banco constant by checking seven fixed codes in turn.
 */
package br.com.meldaria.modelcore.facades.util;

import br.com.meldaria.snkpixclient.enums.Banco;

public class BancoUtil {
	public static Banco getEnumBanco(int codBanco) {
		if (codBanco == 1)
			return Banco.BANCO_DO_BRASIL;

		if (codBanco == 341)
			return Banco.ITAU;

		if (codBanco == 237)
			return Banco.BRADESCO;

		if (codBanco == 353)
			return Banco.SANTANDER;

		if (codBanco == 104)
			return Banco.CAIXA;

		if (codBanco == 422)
			return Banco.SAFRA;
		
		if (codBanco == 208)
			return Banco.BTG_PACTUAL;

		// Any other code, including 0 or a negative number, yields null, so callers must handle a
		// missing bank.
		return null;
	}
}
