/*
 * Computes CMC7 check digits, either modulo 11 or modulo 10, and uses the modulo-10 digit to
 * validate a 30-character band by recomputing its three embedded digits.
 */
package br.com.meldaria.modelcore.helper;

import com.meldaria.util.StringUtils;

/**
 * Classe Responsavel por disponibilizar utilitarios para CMC7
 */
public class CMC7Helper {

  /**
   * Efetua o calculo do DV do CMC7 utilizando Modulo 11
   *
   */
  public static int getDVModulo11(String numerosCalculo) {
    int soma = 0;
    int fator = 2;
    // Digits are weighted from the rightmost one with factors cycling 2 to 9; for "12" the sum is
    // 2*2 + 1*3 = 7, giving 11 - 7 = 4.
    for (int i = numerosCalculo.length() - 1; i >= 0; i--) {
      soma = soma + Integer.valueOf(String.valueOf(numerosCalculo.charAt(i))) * fator;
      if (++fator == 10) {
        fator = 2;
      }
    }
    soma = 11 - (soma % 11);
    // Remainders 0 and 1 would yield 11 or 10, so both collapse to digit 0.
    if (soma >= 10) {
      soma = 0;
    }
    return soma;
  }


  /**
   * Retorna True se o codigo informado for valido.
   *
   */
  public static boolean ehBandaValida(String banda) {
    // A null band is treated as empty, so it fails the length check.
    if (StringUtils.getNullAsEmpty(banda).length() != 30) {
      return false;
    } else {
      String d1 = StringUtils.copy(banda, 19, 1);
      String d2 = StringUtils.copy(banda, 8, 1);
      String d3 = StringUtils.copy(banda, 30, 1);
      String dv1 = modulo10(StringUtils.copy(banda, 1, 7));
      String dv2 = modulo10(StringUtils.copy(banda, 9, 10));
      String dv3 = modulo10(StringUtils.copy(banda, 20, 10));
      if (d1.equals(dv1) && d2.equals(dv2) && d3.equals(dv3)) {
        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * Efetua o calculo do DV utilizando Modulo 10
   *
   */
  public static String modulo10(String banda) {
    int soma = 0;
    int fator = 2;
    String aux;
    int mult;

    for (int i = StringUtils.getNullAsEmpty(banda).length() - 1; i >= 0; i--) {
      // Factors alternate 2 and 1 from the right; a product above 9 is replaced by its digit sum,
      // e.g. 7*2 = 14 becomes 5.
      mult = Integer.valueOf(String.valueOf(banda.charAt(i))) * fator;
      if (mult > 9) {
        aux = String.valueOf(mult);
        mult = Integer.valueOf(String.valueOf(aux.charAt(0))) + Integer.valueOf(String.valueOf(aux.charAt(1)));
      }
      soma = soma + mult;
      if (--fator == 0) {
        fator = 2;
      }
    }
    soma = 10 - (soma % 10);

    // For "12" the sum is 4 + 1 = 5, so the digit is "5"; a sum divisible by 10 gives 10, returned
    // as "0".
    if (soma >= 10) {
      return "0";
    } else {
      return String.valueOf(soma);
    }
  }
}
