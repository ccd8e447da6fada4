/*
 * Integer codes for the tax situations named by the constants, running from 0 to 90; most are
 * multiples of ten, with 41 and 51 placed just after 40 and 50.
 */
package br.com.meldaria.modelcore.comercial.nfe;

public interface SituacaoTributariaICMS {
	  public static final int TRIBUTADO_INTEGRAL = 0;
	  public static final int TRIBUTADO_COM_COBRANCA_ST = 10;
	  public static final int COM_REDUCAO_BASE_CALCULO = 20;
	  public static final int ISENTA_NAO_TRIBUTADA_COM_ST = 30;
	  public static final int ISENTA = 40;
	  public static final int NAO_TRIBUTADO = 41;
	  public static final int SUSPENSAO = 50;
	  public static final int DIFERIMENTO = 51;
	  public static final int COBR_ANTERIOR_POR_ST = 60;
	  public static final int COM_REDUCAO_BASE_COM_ST = 70;
	  public static final int OUTRAS = 90;
	}
