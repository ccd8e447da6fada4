/*
 * Names five package prefixes as public static string fields for other code to reference.
 */
package br.com.meldaria.modelcore.util;

public class PackageI18n {

  public static String MODELCORE = "br.com.meldaria.modelcore";

  public static String FINANCEIRO = "br.com.meldaria.mgefin.model";

  public static String COMERCIAL = "br.com.meldaria.mgecomercial";

  public static String SERVICO = "br.com.meldaria.servico";

  public static String DWF = "br.com.meldaria.dwf";
}
