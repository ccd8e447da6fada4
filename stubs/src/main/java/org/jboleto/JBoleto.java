// Replacement for org.jboleto.JBoleto (bank-slip library, not served by any registry).
// Bar code and digitable line as FEBRABAN lays them out; the campo livre of each bank as its
// published collection layout describes it.
package org.jboleto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

/**
 * Checks a JBoletoBean and fills its bar code (44 digits) and digitable line. Building it is the
 * whole work: new JBoleto(bean, bankCode).
 */
public class JBoleto {

	/** Bank code that means "take the bean's campo livre as it is". */
	public static final int BANCO_GENERICO = 9999;

	private static final LocalDate BASE_FATOR = LocalDate.of(1997, 10, 7);

	private final JBoletoBean bean;
	private final int codigoBanco;

	public JBoleto(JBoletoBean bean, int codigoBanco) {
		this(bean, codigoBanco, codigoBanco);
	}

	/**
	 * @param codBancoPadrao the layout to use: BANCO_GENERICO (9999) takes the bean's campo livre.
	 */
	public JBoleto(JBoletoBean bean, int codigoBanco, int codBancoPadrao) {
		this.bean = bean;
		this.codigoBanco = codigoBanco;
		String livre = bean.getCampoLivre() != null && !bean.getCampoLivre().isEmpty() ? bean.getCampoLivre() : campoLivre(codBancoPadrao);
		if (livre == null || livre.length() != 25 || !livre.chars().allMatch(Character::isDigit)) {
			throw new IllegalArgumentException("Campo livre must have 25 digits: " + livre);
		}
		String banco = pad(String.valueOf(codigoBanco), 3);
		String semDv = banco + "9" + fatorVencimento(bean.getDataVencimento()) + valor(bean.getValorBoleto()) + livre;
		int dv = dvCodigoBarras(semDv);
		String barras = semDv.substring(0, 4) + dv + semDv.substring(4);
		bean.setCodigoBarras(barras);
		bean.setLinhaDigitavel(linhaDigitavel(barras));
	}

	public JBoletoBean getBean() {
		return bean;
	}

	public int getCodigoBanco() {
		return codigoBanco;
	}

	// ------------------------------------------------------------------ FEBRABAN layout

	/**
	 * Days from 07/10/1997 to the due date; after 9999 the count starts again at 1000 (22/02/2025).
	 */
	static String fatorVencimento(String data) {
		if (data == null || data.trim().isEmpty()) {
			return "0000";
		}
		LocalDate d = LocalDate.parse(data.trim(), DateTimeFormatter.ofPattern("dd/MM/yyyy"));
		long days = ChronoUnit.DAYS.between(BASE_FATOR, d);
		if (days < 0) {
			throw new IllegalArgumentException("Due date before 07/10/1997: " + data);
		}
		while (days > 9999) {
			days -= 9000;
		}
		return pad(String.valueOf(days), 4);
	}

	static String valor(String valor) {
		if (valor == null || valor.trim().isEmpty()) {
			return "0000000000";
		}
		BigDecimal v = new BigDecimal(valor.trim()).movePointRight(2).setScale(0, java.math.RoundingMode.HALF_UP);
		if (v.signum() < 0 || v.toPlainString().length() > 10) {
			throw new IllegalArgumentException("Amount out of range for a bank slip: " + valor);
		}
		return pad(v.toPlainString(), 10);
	}

	/** Modulo 11 with weights 2..9; results 0, 10 and 11 give 1. */
	static int dvCodigoBarras(String d43) {
		int dv = 11 - JBoletoBean.sum11(d43, 9) % 11;
		return (dv == 0 || dv == 10 || dv == 11) ? 1 : dv;
	}

	static String linhaDigitavel(String barras) {
		String livre = barras.substring(19);
		String c1 = barras.substring(0, 4) + livre.substring(0, 5);
		c1 = c1 + JBoletoBean.mod10(c1);
		String c2 = livre.substring(5, 15);
		c2 = c2 + JBoletoBean.mod10(c2);
		String c3 = livre.substring(15, 25);
		c3 = c3 + JBoletoBean.mod10(c3);
		return c1.substring(0, 5) + "." + c1.substring(5) + " " + c2.substring(0, 5) + "." + c2.substring(5) + " " + c3.substring(0, 5) + "." + c3.substring(5)
				+ " " + barras.charAt(4) + " " + barras.substring(5, 19);
	}

	// ------------------------------------------------------------------ campo livre by bank

	private String campoLivre(int layout) {
		switch (layout) {
		case 1:
			return bancoDoBrasil();
		case 33:
		case 353:
			return "9" + num(bean.getCodCliente(), 7) + num(bean.getNossoNumero(), 13) + num(def(bean.getIos(), "0"), 1) + num(bean.getCarteira(), 3);
		case 237:
			return num(bean.getAgencia(), 4) + num(bean.getCarteira(), 2) + num(bean.getNossoNumero(), 11) + num(bean.getContaCorrente(), 7) + "0";
		case 341:
			return itau();
		case 748:
			return sicredi();
		case 756:
			return num(def(bean.getCarteira(), "1"), 1) + num(bean.getAgencia(), 4) + num(def(bean.getModalidade(), "01"), 2) + num(bean.getNumConvenio(), 7)
					+ num(bean.getNossoNumero(), 8) + num(def(bean.getNroParcelas(), "001"), 3);
		case BANCO_GENERICO:
			throw new IllegalArgumentException("No campo livre given for a slip of bank " + codigoBanco);
		// Layouts not in this switch throw here and need a campo livre set on the bean, though the
		// library also lays out further banks itself, such as HSBC, Unibanco and Banrisul (the
		// bean keeps their check-digit routines).
		default:
			throw new IllegalArgumentException("The campo livre layout of bank " + layout + " is not available: give the campo livre");
		}
	}

	private String bancoDoBrasil() {
		switch (bean.getTipoCampoLivre()) {
		case 1:
			return "000000" + num(bean.getNumConvenio(), 7) + num(bean.getNossoNumero(), 10) + num(bean.getCarteira(), 2);
		case 2:
		case 4:
			return num(bean.getNumConvenio(), 6) + num(bean.getNossoNumero(), 17) + "21";
		default:
			return num(bean.getNossoNumero(), 11) + num(bean.getAgencia(), 4) + num(bean.getContaCorrente(), 8) + num(bean.getCarteira(), 2);
		}
	}

	private String itau() {
		String nn = onlyDigits(bean.getNossoNumero());
		String carteira = bean.getCarteira();
		if (carteira == null && nn.length() >= 11) {
			carteira = nn.substring(0, 3);
		}
		if (nn.length() >= 11) {
			nn = nn.substring(3, 11);
		}
		String ag = num(bean.getAgencia(), 4);
		String cc = num(bean.getContaCorrente(), 5);
		String cart = num(carteira, 3);
		String n8 = num(nn, 8);
		return cart + n8 + JBoletoBean.mod10(ag + cc + cart + n8) + ag + cc + JBoletoBean.mod10(ag + cc) + "000";
	}

	private String sicredi() {
		String tipoCobranca = bean.getTipoCampoLivre() == 3 ? "3" : "1";
		boolean comValor = valor(bean.getValorBoleto()).chars().anyMatch(c -> c != '0');
		String s = tipoCobranca + num(def(bean.getCarteira(), "1"), 1) + num(bean.getNossoNumero(), 9) + num(bean.getAgencia(), 4) + num(bean.getNumConvenio(), 2)
				+ num(bean.getContaCorrente(), 5) + (comValor ? "1" : "0") + "0";
		return s + bean.getModulo11BanSicredi(s);
	}

	// ------------------------------------------------------------------ helpers

	private static String def(String v, String d) {
		return v == null || v.trim().isEmpty() ? d : v;
	}

	private static String onlyDigits(String s) {
		return s == null ? "" : s.replaceAll("\\D", "");
	}

	/** The digits of the value, left-padded with zeros (or cut on the left) to the size. */
	private static String num(String v, int size) {
		String d = onlyDigits(v);
		if (d.length() > size) {
			return d.substring(d.length() - size);
		}
		return pad(d, size);
	}

	private static String pad(String s, int size) {
		StringBuilder sb = new StringBuilder();
		for (int i = s.length(); i < size; i++) {
			sb.append('0');
		}
		return sb.append(s).toString();
	}
}
