// Replacement for org.jboleto.JBoletoBean (bank-slip library, not served by any registry).
// The check digits follow the banks' published collection layouts (FEBRABAN modulo 10 and 11 and
// each bank's variant); JBoleto fills codigoBarras, linhaDigitavel and informacaoBanco.
package org.jboleto;

/**
 * The data of one bank slip (boleto) and the banks' check-digit routines.
 */
public class JBoletoBean {

	private String agencia;
	private String dvAgencia;
	private String contaCorrente;
	private String dvContaCorrente;
	private String carteira;
	private String nossoNumero;
	private String numConvenio;
	private String codCliente;
	private String codigoOperacao;
	private String codigoFornecidoAgencia;
	private String valorBoleto;
	private String dataVencimento;
	private String ios;
	private String modalidade;
	private String nroParcelas;
	private int tipoCampoLivre;
	private String campoLivre;
	private String codigoBarras;
	private String linhaDigitavel;
	private String informacaoBanco;

	public JBoletoBean() {
	}

	public String getAgencia() {
		return agencia;
	}

	public void setAgencia(String agencia) {
		this.agencia = agencia;
	}

	public String getDvAgencia() {
		return dvAgencia;
	}

	public void setDvAgencia(String dvAgencia) {
		this.dvAgencia = dvAgencia;
	}

	public String getContaCorrente() {
		return contaCorrente;
	}

	public void setContaCorrente(String contaCorrente) {
		this.contaCorrente = contaCorrente;
	}

	public String getDvContaCorrente() {
		return dvContaCorrente;
	}

	public void setDvContaCorrente(String dvContaCorrente) {
		this.dvContaCorrente = dvContaCorrente;
	}

	public String getCarteira() {
		return carteira;
	}

	public void setCarteira(String carteira) {
		this.carteira = carteira;
	}

	public String getNossoNumero() {
		return nossoNumero;
	}

	public void setNossoNumero(String nossoNumero) {
		this.nossoNumero = nossoNumero;
	}

	public String getNumConvenio() {
		return numConvenio;
	}

	public void setNumConvenio(String numConvenio) {
		this.numConvenio = numConvenio;
	}

	public String getCodCliente() {
		return codCliente;
	}

	public void setCodCliente(String codCliente) {
		this.codCliente = codCliente;
	}

	public String getCodigoOperacao() {
		return codigoOperacao;
	}

	public void setCodigoOperacao(String codigoOperacao) {
		this.codigoOperacao = codigoOperacao;
	}

	public String getCodigoFornecidoAgencia() {
		return codigoFornecidoAgencia;
	}

	public void setCodigoFornecidoAgencia(String codigoFornecidoAgencia) {
		this.codigoFornecidoAgencia = codigoFornecidoAgencia;
	}

	/** The amount, as "150.5" (a decimal point). */
	public String getValorBoleto() {
		return valorBoleto;
	}

	public void setValorBoleto(String valorBoleto) {
		this.valorBoleto = valorBoleto;
	}

	/** The due date, "dd/MM/yyyy" (empty: no due date). */
	public String getDataVencimento() {
		return dataVencimento;
	}

	public void setDataVencimento(String dataVencimento) {
		this.dataVencimento = dataVencimento;
	}

	public String getIos() {
		return ios;
	}

	public void setIos(String ios) {
		this.ios = ios;
	}

	public String getModalidade() {
		return modalidade;
	}

	public void setModalidade(String modalidade) {
		this.modalidade = modalidade;
	}

	public String getNroParcelas() {
		return nroParcelas;
	}

	public void setNroParcelas(String nroParcelas) {
		this.nroParcelas = nroParcelas;
	}

	/** The layout variant of the bank's campo livre (see JBoleto). */
	public int getTipoCampoLivre() {
		return tipoCampoLivre;
	}

	public void setTipoCampoLivre(int tipoCampoLivre) {
		this.tipoCampoLivre = tipoCampoLivre;
	}

	/** The 25-digit free field; when given, JBoleto uses it as it is. */
	public String getCampoLivre() {
		return campoLivre;
	}

	public void setCampoLivre(String campoLivre) {
		this.campoLivre = campoLivre;
	}

	public String getCodigoBarras() {
		return codigoBarras;
	}

	void setCodigoBarras(String codigoBarras) {
		this.codigoBarras = codigoBarras;
	}

	public String getLinhaDigitavel() {
		return linhaDigitavel;
	}

	void setLinhaDigitavel(String linhaDigitavel) {
		this.linhaDigitavel = linhaDigitavel;
	}

	/**
	 * A bank-specific value of the layouts that have one; no layout of this build sets it, so it is
	 * an IllegalStateException to ask for it.
	 */
	public String getInformacaoBanco() {
		if (informacaoBanco == null) {
			throw new IllegalStateException("The bank information of this layout is not available");
		}
		return informacaoBanco;
	}

	// ------------------------------------------------------------------ generic routines

	static String digits(String s) {
		if (s == null) {
			throw new IllegalArgumentException("No number to compute a check digit of");
		}
		String d = s.trim();
		for (int i = 0; i < d.length(); i++) {
			if (!Character.isDigit(d.charAt(i))) {
				throw new NumberFormatException("Not a number: " + s);
			}
		}
		return d;
	}

	/** Modulo 10: weights 2,1,2,... from the right, digits of the products added; (10 - sum mod 10) mod 10. */
	static int mod10(String s) {
		String d = digits(s);
		int sum = 0;
		int w = 2;
		for (int i = d.length() - 1; i >= 0; i--) {
			int p = (d.charAt(i) - '0') * w;
			sum += p / 10 + p % 10;
			w = w == 2 ? 1 : 2;
		}
		return (10 - sum % 10) % 10;
	}

	/** Sum of modulo 11: weights 2..maxWeight from the right, cycling. */
	static int sum11(String s, int maxWeight) {
		String d = digits(s);
		int sum = 0;
		int w = 2;
		for (int i = d.length() - 1; i >= 0; i--) {
			sum += (d.charAt(i) - '0') * w;
			w = w == maxWeight ? 2 : w + 1;
		}
		return sum;
	}

	/** 11 - (sum mod 11), 0 when that is 10 or 11. */
	static int dv11(String s, int maxWeight) {
		int r = sum11(s, maxWeight) % 11;
		return r <= 1 ? 0 : 11 - r;
	}

	/**
	 * Modulo 11 with weights 2..base from the right; a result of 10 or 11 gives 0. The last argument
	 * is the first weight (2 in the usual layouts).
	 */
	public String getModulo11_dv(String numero, int base, int pesoInicial) {
		String d = digits(numero);
		int sum = 0;
		int w = pesoInicial;
		for (int i = d.length() - 1; i >= 0; i--) {
			sum += (d.charAt(i) - '0') * w;
			w = w >= base ? pesoInicial : w + 1;
		}
		int dv = 11 - sum % 11;
		return String.valueOf(dv > 9 ? 0 : dv);
	}

	/**
	 * Modulo 11 with weights 2..base from the right: remainder 0 or 1 gives 0, remainder 10 gives 1
	 * (0 with restoDezZero).
	 */
	public String getModulo11_dv2(String numero, int base, boolean restoDezZero) {
		return getModulo11_dv2(numero, base, restoDezZero, true);
	}

	/**
	 * As getModulo11_dv2(String, int, boolean); with aceitaZero false a digit 0 (remainder 0 or 1)
	 * becomes 1.
	 */
	public String getModulo11_dv2(String numero, int base, boolean restoDezZero, boolean aceitaZero) {
		int r = sum11(numero, base) % 11;
		int dv;
		if (r == 10) {
			dv = restoDezZero ? 0 : 1;
		} else if (r <= 1) {
			dv = aceitaZero ? 0 : 1;
		} else {
			dv = 11 - r;
		}
		return String.valueOf(dv);
	}

	// ------------------------------------------------------------------ banks

	/** Banco do Brasil: weights 9..2 from the right (cycling); the remainder itself, 10 as "X". */
	public String getModulo11_BancoBrasil(String numero) {
		String d = digits(numero);
		int sum = 0;
		int w = 9;
		for (int i = d.length() - 1; i >= 0; i--) {
			sum += (d.charAt(i) - '0') * w;
			w = w == 2 ? 9 : w - 1;
		}
		int r = sum % 11;
		return r == 10 ? "X" : String.valueOf(r);
	}

	/** Banestes: weights 2..9; remainder 0 or 1 gives 0. */
	public String getModulo11_Banestes(String numero) {
		return String.valueOf(dv11(numero, 9));
	}

	/** Bradesco: weights 2..7; remainder 0 gives "0", remainder 1 gives "P". */
	public String getModulo11_Bradesco(String numero) {
		int r = sum11(numero, 7) % 11;
		return r == 0 ? "0" : r == 1 ? "P" : String.valueOf(11 - r);
	}

	/** Itau: modulo 10. */
	public String getDv_Itau(String numero) {
		return String.valueOf(mod10(numero));
	}

	/** Santander: weights 2..9; remainder 0 or 1 gives 0, remainder 10 gives 1. */
	public String getModulo11_Santander(String numero) {
		return getModulo11_dv2(numero, 9, false, true);
	}

	/** Citibank: weights 2..9; remainder 0 or 1 gives 0. */
	public String getModulo11_Citibank(String numero) {
		return String.valueOf(dv11(numero, 9));
	}

	/** HSBC: weights 2..9; remainder 0 or 1 gives 0. */
	public String getModulo11_Hsbc(String numero) {
		return String.valueOf(dv11(numero, 9));
	}

	/** Sicredi: weights 2..9; 11 - remainder, 0 when above 9. */
	public String getModulo11BanSicredi(String numero) {
		int dv = 11 - sum11(numero, 9) % 11;
		return String.valueOf(dv > 9 ? 0 : dv);
	}

	/** Sicoob: weights 3,1,9,7 repeated from the left; remainder 0 or 1 gives 0. */
	public String getModulo11_Bancoob(String numero) {
		String d = digits(numero);
		int[] w = { 3, 1, 9, 7 };
		int sum = 0;
		for (int i = 0; i < d.length(); i++) {
			sum += (d.charAt(i) - '0') * w[i % 4];
		}
		int r = sum % 11;
		return String.valueOf(r <= 1 ? 0 : 11 - r);
	}

	/** HSBC registered collection: weights 2..7; remainder 0 or 1 gives 0. */
	public String getDv_Bamerindus(String numero) {
		return String.valueOf(dv11(numero, 7));
	}

	/**
	 * Unibanco: modulo 11 as (sum x 10) mod 11, 10 giving 0; weights 2..9, or 2..7 when pesosAteNove
	 * is false.
	 */
	public String getModulo11_Unibanco(String numero, boolean pesosAteNove) {
		int r = (sum11(numero, pesosAteNove ? 9 : 7) * 10) % 11;
		return String.valueOf(r == 10 ? 0 : r);
	}

	/**
	 * HSBC non-registered collection (CNR): first digit modulo 11 of the number; then the type
	 * (4: with due date, 5: without); then modulo 11 of the sum of number+digit+type, the client code
	 * and the date (ddMMyy). Gives the three characters.
	 */
	public String getDv_Hsbc(String nossoNumero, String codigoCedente, String dataVencimento, int tipo) {
		String n = digits(nossoNumero);
		String first = String.valueOf(dv11(n, 9));
		String completo = n + first + tipo;
		java.math.BigInteger soma = new java.math.BigInteger(completo).add(new java.math.BigInteger(digits(codigoCedente)));
		if (tipo == 4 && dataVencimento != null && !dataVencimento.isEmpty()) {
			soma = soma.add(new java.math.BigInteger(digits(dataVencimento)));
		}
		return first + tipo + dv11(soma.toString(), 9);
	}

	/**
	 * Two check digits (Banrisul): modulo 10, then modulo 11 with weights 2..7 over number + first
	 * digit; a remainder 1 adds one to the first digit (10 becoming 0) and the second is computed again.
	 */
	public String getDivBanrisul(String numero) {
		return doisDigitos(numero);
	}

	/** Banco de Brasilia: the two check digits of the key, as getDivBanrisul. */
	public String getModulo_BancoBrasilia(String numero) {
		return doisDigitos(numero);
	}

	private static String doisDigitos(String numero) {
		String d = digits(numero);
		int d1 = mod10(d);
		for (int tries = 0; tries < 10; tries++) {
			int r = sum11(d + d1, 7) % 11;
			if (r != 1) {
				return "" + d1 + (r == 0 ? 0 : 11 - r);
			}
			d1 = (d1 + 1) % 10;
		}
		throw new IllegalArgumentException("No check digits for " + numero);
	}
}
