/*
 * Shared constants for electronic invoice handling: contingency and service codes, buffer and
 * batch limits, a TIME_TICK value and the temporary directory path.
 */
package br.com.meldaria.modelcore.comercial;

import java.io.Serializable;

public abstract interface ConstantesNFE
  extends Serializable
{
  /**
   * Evaluated once, when the interface is initialized, from system properties, and ends with the
   * platform file separator.
   */
  public static final String DIR_TMP = System.getProperty("java.io.tmpdir") + System.getProperty("file.separator");
  public static final String UF_DPEC = "DPEC";
  public static final String UF_SCAN = "SCAN";
  public static final int CONTINGENCIA_DPEC = 4;
  public static final int DANFE_SEGURANCA = 2;
  public static final int MAX_BUFFER = 500000;
  public static final int MAX_NOTAS = 50;
  public static final int SERVICO_SCAN = 3;
  public static final int CONTINGENCIA_OFF_NFCE = 9;
  public static final int SERVICO_SEFAZ = 1;
  public static final int TIME_TICK = 1000;
}
