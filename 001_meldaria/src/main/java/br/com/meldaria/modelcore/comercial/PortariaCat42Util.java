/*
 * Helpers for records under a CAT 42 ordinance. One fills the REG code on a record that lacks one.
 * The other flags a record as typed in by hand.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.StringUtils;

public class PortariaCat42Util
{
  public static void preencherRegistroPortariaCat42(DynamicVO cat42RegistroVO, String registro)
  {
    // Keeps any REG that is already present, so only records with an empty code take the given
    // one.
    if (StringUtils.isEmpty(cat42RegistroVO.asString("REG"))) {
      cat42RegistroVO.setProperty("REG", registro);
    }
  }

  /**
   * Sets DIGITADO to "S" only when it isn't already "S", so a record already flagged isn't written
   * again.
   */
  public static void resolverEdicaoRegistroPortariaCat42(DynamicVO cat42RegistroVO) {
    if (!"S".equals(cat42RegistroVO.asString("DIGITADO")))
      cat42RegistroVO.setProperty("DIGITADO", "S");
  }

  /**
   * Record type codes used as the registro argument above.
   */
  public static abstract interface PortariaCat42Registro
  {
    public static final String R0000 = "0000";
    public static final String R0150 = "0150";
    public static final String R0200 = "0200";
    public static final String R1050 = "1050";
    public static final String R1100 = "1100";
    public static final String R1200 = "1200";
  }
}
