/*
 * Integer codes for tax kinds; calculaPartilhaItem compares against ICMS to decide whether the
 * origin DIFAL share is set.
 */
package br.com.meldaria.modelcore.comercial.impostos;

public interface TipoImposto {
	public static final int ICMS = 1;
	public static final int ST = 2;
	public static final int IPI = 3;
	public static final int ISS = 4;
	public static final int INSS = 5;
	public static final int PIS = 6;
	public static final int COFINS = 7;
	public static final int IRF = 8;
	public static final int CSSL = 9;
}
