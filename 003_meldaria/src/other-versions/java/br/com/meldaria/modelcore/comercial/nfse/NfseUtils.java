package br.com.meldaria.modelcore.comercial.nfse;

import br.com.meldaria.modelcore.comercial.nfse.enuns.Numeros;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class NfseUtils {

	public final DateFormat yyyymmddsemtracinho = new SimpleDateFormat("yyyyMMdd");
	/**
	 * US symbols fix the decimal point as "." whatever the default locale: 1234.5 gives "1234.50".
	 */
	public final DecimalFormat decformat2casas = new DecimalFormat("0.00",
			new DecimalFormatSymbols(new Locale("en", "US")));

	/***
	 * Método responsável por validar se o cpfCnpj informado é um CNPJ
	 * 
	 * @param cnpj
	 *            - validação a ser efetuada
	 */
	public boolean ehCnpj(String cnpj) {
		// Decided by length alone; check digits are not verified, and null is never a CNPJ.
		if (cnpj != null && cnpj.length() >= Numeros.QUARTOZE.getValue()) {
			return true;
		}
		return false;
	}
}
