/*
 * Builds, parses and checks the 44-character NFCom access key. montaChaveNFCom assembles a key
 * from a note's company, date, model, series and number, plus a generated random code and a check
 * digit. parseChave reads the number, emission type, site code, random code and digit back from
 * fixed positions. validaChave compares a typed key with the note's partner data and returns a
 * text that lists the differences. Its wording depends on the com.valida.chave.nfe.terceiros
 * parameter, and it throws when the key length or required registrations are wrong.
 */
package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.util.ArrayList;

public class ChaveNFCom extends ChaveNFe {
   private static final int DEFAULT_N_SITE_AUTORIZ = 0;
   private static final int C_NF_SIZE = 7;
   private String chave;
   private BigDecimal numeroNota;
   private String numeroAleatorio;
   private int tipoEmissao;
   private int digitoVerificador;
   private int nSiteAutoriz;

   /**
    * Emission types below 1 are rejected before any lookup. The segments are appended in the same
    * order parseChave and validaChave read them. The site code is always written as 0, and the
    * check digit is computed over everything before it and then appended as the last character.
    */
   public static ChaveNFCom montaChaveNFCom(DynamicVO notaVO, int tipoEmissao) {
      if (tipoEmissao < 1) {
         throw new IllegalArgumentException("Tipo de Emissão de NFCom (" + tipoEmissao + "), é inválido para geração de chave");
      } else {
         ChaveNFCom chaveNFCom = new ChaveNFCom();
         chaveNFCom.numeroNota = notaVO.asBigDecimal("NUMNOTA");
         chaveNFCom.tipoEmissao = tipoEmissao;
         chaveNFCom.nSiteAutoriz = 0;
         // The note number formatted to width 7 is passed in, so the random code can be rejected
         // when it matches it.
         chaveNFCom.numeroAleatorio = resolveNumeroAleatorio(StringUtils.stringZero(chaveNFCom.numeroNota, 7));
         String codModDocGov = ComercialNFEUtils.getCodModDocGov(notaVO.asBigDecimal("TipoOperacao.CODMODDOC").intValue());
         StringBuilder chaveBuilder = new StringBuilder(64);
         chaveBuilder.append(StringUtils.stringZero(notaVO.asBigDecimal("Empresa.Cidade.UnidadeFederativa.CODIBGE"), 2));
         chaveBuilder.append(createSimpleDateFormat().format(notaVO.asTimestamp("DTNEG")));
         chaveBuilder.append(StringUtils.stringZero(notaVO.asString("Empresa.CGC"), 14));
         chaveBuilder.append(codModDocGov);
         chaveBuilder.append(StringUtils.stringZero(notaVO.asString("SERIENOTA"), 3));
         chaveBuilder.append(StringUtils.stringZero(chaveNFCom.numeroNota, 9));
         chaveBuilder.append(chaveNFCom.tipoEmissao);
         chaveBuilder.append(chaveNFCom.nSiteAutoriz);
         chaveBuilder.append(chaveNFCom.numeroAleatorio);
         chaveNFCom.digitoVerificador = Integer.valueOf(StringUtils.digitoVerificador(chaveBuilder.toString()));
         chaveBuilder.append(chaveNFCom.digitoVerificador);
         chaveNFCom.chave = chaveBuilder.toString();
         return chaveNFCom;
      }
   }

   /**
    * The key is stripped of '.', '-' and '/' before the length check, so a formatted key still
    * counts as 44 digits. The expected values come from the partner (Parceiro), not the company.
    * An empty return means no check added any text.
    */
   public static String validaChave(String chaveNFCom, DynamicVO notaVO) throws Exception {
      chaveNFCom = chaveNFCom.replaceAll("[.\\-/]", "");
      boolean erro = false;
      StringBuilder msgErroValidaChave = new StringBuilder();
      if (chaveNFCom.length() == 44) {
         String cUF = StringUtils.stringZero(notaVO.asBigDecimal("Parceiro.Cidade.UnidadeFederativa.CODIBGE"), 2, false);
         String AAMM = createSimpleDateFormat().format(notaVO.asTimestamp("DTNEG"));
         String CNPJ = notaVO.asString("Parceiro.CGC_CPF");
         String mod = ComercialNFEUtils.getCodModDocGov(notaVO.asBigDecimal("TipoOperacao.CODMODDOC").intValue());
         String serie = StringUtils.stringZero(notaVO.asString("SERIENOTA"), 3);
         String nNF = StringUtils.stringZero(notaVO.asBigDecimal("NUMNOTA"), 9);
         // The typed key's emission type and random code are reused to compute the expected check
         // digit. That digit therefore tests only the other segments and skips position 35.
         String tpEmis = chaveNFCom.substring(34, 35);
         String cNF = chaveNFCom.substring(36, 43);

         try {
            Integer.parseInt(mod);
         } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Código do modelo de documento configurado na TOP, é inválido para NFCom");
         }

         if (cUF.trim().replace("0", "").equals("")) {
            throw new InvalidParameterException("Código IBGE de UF não cadastrado.");
         } else if (StringUtils.isEmpty(CNPJ)) {
            throw new InvalidParameterException("CNPJ/CPF de parceiro não cadastrado.");
         } else {
            // A CNPJ that is not numeric becomes "0". It is padded to 14 for the check digit but
            // compared unpadded below.
            if (StringUtils.isEmpty(CNPJ) || !StringUtils.isNumeric(CNPJ)) {
               CNPJ = "0";
            }

            String cDV = StringUtils.digitoVerificador(cUF + AAMM + StringUtils.padl(CNPJ, 14, '0') + mod + serie + nNF + tpEmis + cNF);
            if (!cUF.equals(chaveNFCom.substring(0, 2))) {
               erro = true;
               msgErroValidaChave.append("cUF (Chave) = ").append(chaveNFCom.substring(0, 2)).append("\nCódigo IBGE (Sistema) = ").append(cUF).append("\n\n");
            }

            if (!AAMM.equals(chaveNFCom.substring(2, 6))) {
               erro = true;
               msgErroValidaChave.append("AAMM (Chave) = ").append(chaveNFCom.substring(2, 6)).append("\nDt. Neg. (Sistema) = ").append(AAMM).append("\n\n");
            }

            int iserieNota = 0;

            // A series that cannot be parsed stays 0. That places it outside the 890–899 range
            // that skips the CNPJ and check-digit comparisons.
            try {
               iserieNota = Integer.parseInt(notaVO.asString("SERIENOTA"));
            } catch (NumberFormatException e) {
               // non-numeric series is treated as 0
            }

            // The CNPJ passes if it matches all 14 positions, or if positions 6–9 are "000" and it
            // matches the 11 that follow. Example: partner 12345678901 against key segment
            // 00012345678901 passes.
            if (!CNPJ.equals(chaveNFCom.substring(6, 20)) && (!"000".equals(chaveNFCom.substring(6, 9)) || !CNPJ.equals(chaveNFCom.substring(9, 20))) && (iserieNota < 890 || iserieNota > 899)) {
               erro = true;
               msgErroValidaChave.append("CNPJ (Chave) = ").append(chaveNFCom.substring(6, 20)).append("\nCNPJ do Parceiro (Sistema) = ").append(CNPJ).append("\n\n");
            }

            if (!mod.equals(chaveNFCom.substring(20, 22))) {
               erro = true;
               msgErroValidaChave.append("mod (Chave) = ").append(chaveNFCom.substring(20, 22)).append("\nModelo do Documento (Sistema) = ").append(mod).append("\n\n");
            }

            if (!serie.equals(chaveNFCom.substring(22, 25))) {
               erro = true;
               msgErroValidaChave.append("serie (Chave) = ").append(chaveNFCom.substring(22, 25)).append("\nSérie da Nota (Sistema) = ").append(serie).append("\n\n");
            }

            if (!nNF.equals(chaveNFCom.substring(25, 34))) {
               erro = true;
               msgErroValidaChave.append("nNF (Chave) = ").append(chaveNFCom.substring(25, 34)).append("\nNro. Nota (Sistema) = ").append(nNF).append("\n\n");
            }

            // A wrong check digit with no earlier difference only adds a note about the random
            // code and leaves erro false. After earlier differences it lists both digits instead.
            if (!cDV.equals(chaveNFCom.substring(43, 44)) && (iserieNota < 890 || iserieNota > 899)) {
               if (!erro) {
                  msgErroValidaChave.append("O número aleatório da chave de acesso digitada está divergente do número aleatório da NF-e. Favor verificar e corrigir a digitação da chave de acesso no sistema.\n");
               } else {
                  msgErroValidaChave.append("cDV (Chave) = ").append(chaveNFCom.substring(43, 44)).append("\nDígito Verificador Chave NF-e (Sistema) = ").append(cDV).append("\n\n");
                  erro = true;
               }
            }

            // Mode 1 ends any non-empty text with a confirmation question and prefixes a header
            // when erro is set. Mode 2 adds only the header, and only when erro is set. Any other
            // value returns the text as built.
            if (MGECoreParameter.getParameterAsInt("com.valida.chave.nfe.terceiros") == 1) {
               if (!erro && msgErroValidaChave.length() > 0) {
                  msgErroValidaChave.append("Estas informações devem ser verificadas, deseja continuar mesmo assim com a confirmação?");
               } else if (erro) {
                  msgErroValidaChave.insert(0, "Existem divergências entre a chave de acesso da nota e seus dados:\n");
                  msgErroValidaChave.append("Estas informações devem ser verificadas, deseja continuar mesmo assim com a confirmação?");
               }
            } else if (MGECoreParameter.getParameterAsInt("com.valida.chave.nfe.terceiros") == 2 && erro) {
               msgErroValidaChave.insert(0, "Existem divergências entre a chave de acesso da nota e seus dados:\n");
            }

            return msgErroValidaChave.toString();
         }
      } else {
         throw new IllegalStateException("Quantidade incorreta de dígitos para Chave NFCom.");
      }
   }

   /**
    * No length or digit check is done. A key shorter than 44 throws
    * StringIndexOutOfBoundsException, and a non-digit in positions 34, 35 or 43 throws
    * NumberFormatException. Positions 0–25 are kept only inside chave.
    */
   public static ChaveNFCom parseChave(String chave) {
      ChaveNFCom chaveNFCom = new ChaveNFCom();
      chaveNFCom.chave = chave;
      chaveNFCom.numeroNota = BigDecimalUtil.valueOf(chave.substring(25, 34));
      chaveNFCom.tipoEmissao = Integer.valueOf(chave.substring(34, 35));
      chaveNFCom.nSiteAutoriz = Integer.valueOf(chave.substring(35, 36));
      chaveNFCom.numeroAleatorio = chave.substring(36, 43);
      chaveNFCom.digitoVerificador = Integer.valueOf(chave.substring(43, 44));
      return chaveNFCom;
   }

   private static ArrayList<String> getNumsAleatorioInvalidos() {
      ArrayList<String> numAleatorioInvalidos = new ArrayList<>();
      numAleatorioInvalidos.add("00000000");
      numAleatorioInvalidos.add("11111111");
      numAleatorioInvalidos.add("22222222");
      numAleatorioInvalidos.add("33333333");
      numAleatorioInvalidos.add("44444444");
      numAleatorioInvalidos.add("55555555");
      numAleatorioInvalidos.add("66666666");
      numAleatorioInvalidos.add("77777777");
      numAleatorioInvalidos.add("88888888");
      numAleatorioInvalidos.add("99999999");
      numAleatorioInvalidos.add("12345678");
      numAleatorioInvalidos.add("23456789");
      numAleatorioInvalidos.add("34567890");
      numAleatorioInvalidos.add("45678901");
      numAleatorioInvalidos.add("56789012");
      numAleatorioInvalidos.add("67890123");
      numAleatorioInvalidos.add("78901234");
      numAleatorioInvalidos.add("89012345");
      numAleatorioInvalidos.add("90123456");
      numAleatorioInvalidos.add("01234567");
      return numAleatorioInvalidos;
   }

   private static boolean ehNumeroAleatorioValido(ArrayList<String> numAleatorioInvalidos, String numeroAleatorio, String numNota) {
      return !numAleatorioInvalidos.contains(numeroAleatorio) && !numeroAleatorio.equals(numNota);
   }

   /**
    * nextInt(9999999) + 1 yields 1 to 9999999, formatted to width 7. It redraws until the
    * candidate is neither in the listed set nor equal to the formatted note number.
    */
   private static String resolveNumeroAleatorio(String numNota) {
      SecureRandom rand = new SecureRandom();
      String numeroAleatorio = StringUtils.stringZero(Integer.valueOf(rand.nextInt(9999999) + 1), 7);
      ArrayList<String> numAleatorioInvalidos = getNumsAleatorioInvalidos();
      if (!ehNumeroAleatorioValido(numAleatorioInvalidos, numeroAleatorio, numNota)) {
         do {
            numeroAleatorio = StringUtils.stringZero(Integer.valueOf(rand.nextInt(9999999) + 1), 7);
         } while(!ehNumeroAleatorioValido(numAleatorioInvalidos, numeroAleatorio, numNota));
      }

      return numeroAleatorio;
   }

   @Override
   public String getChave() {
      return this.chave;
   }

   @Override
   public BigDecimal getNumeroNota() {
      return this.numeroNota;
   }

   @Override
   public String getNumeroAleatorio() {
      return this.numeroAleatorio;
   }

   @Override
   public int getTipoEmissao() {
      return this.tipoEmissao;
   }

   @Override
   public int getDigitoVerificador() {
      return this.digitoVerificador;
   }

   public int getNSiteAutoriz() {
      return this.nSiteAutoriz;
   }

   @Override
   public String toString() {
      return this.chave;
   }
}
