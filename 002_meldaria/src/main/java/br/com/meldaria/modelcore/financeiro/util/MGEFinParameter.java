/*
 * Reads parameters from MGECoreParameter under the fixed "mge.fin" key, optionally for one user
 * code, and passes on any exception the lookup throws.
 */
package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.modelcore.util.MGECoreParameter;

public class MGEFinParameter
{
  public static Object getParameter(String parmName)
    throws Exception
  {
    return MGECoreParameter.getParameter("mge.fin", parmName);
  }

  public static Object getParameter(String parmName, int codusu)
    throws Exception
  {
    return MGECoreParameter.getParameter("mge.fin", parmName, codusu);
  }
}
