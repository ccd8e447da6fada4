/*
 * Builds the text printed on a DANFE for a note. Static helpers format postal codes, CPF/CNPJ,
 * phone numbers, note numbers and amounts, the 44-position NF-e key and a contingency key ending
 * in a check digit. Instance methods read note, item, product, title and configuration rows
 * through the JDBC connection passed to the constructor, and they share a private getParameter
 * that reads TSIPAR rows for user code zero. buildComplementoAdicionais chains a package total,
 * standard observations and the template text from getDadosAdicionaisNfe. getDescricaoItem chains
 * the item's configured complements, the product complements and a package quantity. No method
 * closes the connection, which the caller keeps.
 */
package br.com.meldaria.modelcore.comercial;

import static br.com.meldaria.util.troubleshooting.TSLevel.ERROR;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.processors.AmbienteImpressaoNotaHelper;
import br.com.meldaria.modelcore.comercial.processors.EnvironmentProcessor;
import br.com.meldaria.modelcore.comercial.processors.PrintConfigurator;
import br.com.meldaria.modelcore.comercial.processors.TextPlainProcessor;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.Extenso;
import com.meldaria.util.StringFormat;
import com.meldaria.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.ejb.FinderException;

public class DanfeUtils {
  /**
   * Emission-type codes compared with emissaoNfe.intValue() in getChaveNfe. Only DANFE_SEGURANCA
   * (2) and CONTINGENCIA_DPEC (4) are tested there, and they return the key without a status
   * check. Codes 1 and 3, and any other code, go through the status mapping.
   */
  public static final int SERVICO_SEFAZ = 1;
  public static final int DANFE_SEGURANCA = 2;
  public static final int SERVICO_SCAN = 3;
  public static final int CONTINGENCIA_DPEC = 4;
  /**
   * These three values are more than type tags: getParameter appends the chosen one as the column
   * name in "SELECT <tipo> FROM TSIPAR". Renaming a value therefore changes which TSIPAR column is
   * queried.
   */
  private static final String TEXTO = "TEXTO";
  private static final String LOGICO = "LOGICO";
  private static final String INTEIRO = "INTEIRO";
  /**
   * Null until getFaturas runs, which reloads it on each call from the "com.ufs.omite.v160b.nfe"
   * core parameter. That method searches it with indexOf for the company's UF.
   */
  private String paramUFsOmitemV160b = null;

  /**
   * Maps complement option names to the column names that hold them. LinkedHashMap keeps the
   * insertion order shown below when iterated.
   */
  private static Map<String, String> COMPLEMENTOS_ITEM = new LinkedHashMap<String, String>();

  static {
    COMPLEMENTOS_ITEM.put("CARACTERISTICAS", "CARACTERISTICAS");
    COMPLEMENTOS_ITEM.put("COMPLEMENTO", "COMPLDESC");
    COMPLEMENTOS_ITEM.put("MARCA", "MARCA");
    COMPLEMENTOS_ITEM.put("LOCAL", "DESCRLOCAL");
    COMPLEMENTOS_ITEM.put("CONTROLE", "CONTROLE");
  }

  /**
   * Every instance query runs on this connection. Methods close their statements, but none closes
   * the connection, so its lifetime stays with whoever built this object.
   */
  private final Connection dbConnection;

  public DanfeUtils(Connection dbConnection) {
    this.dbConnection = dbConnection;
  }

  /**
   * Only an input of exactly 8 characters is formatted, because the pattern has eight '#'
   * positions, one per digit. Any other length comes back unchanged. A null argument throws
   * NullPointerException at length().
   */
  public static String formatCEP(String cep) {
    StringFormat cepFormat = new StringFormat();
    cepFormat.setPattern("##.###-###");

    if (cep.length() == 8) {
      return cepFormat.format(cep);
    } else {
      return cep;
    }
  }

  /**
   * Chooses the mask by length: 14 characters go to the CNPJ formatter, 11 to the CPF formatter,
   * and anything else is returned as given. The input is expected without punctuation, since a
   * masked value has a different length and falls to the last branch.
   */
  public static String formatCgcCpf(String cgc_cpf) {
    if (cgc_cpf.length() == 14) {
      return com.meldaria.util.StringUtils.toCNPJ(cgc_cpf);
    } else if (cgc_cpf.length() == 11) {
      return com.meldaria.util.StringUtils.toCPF(cgc_cpf);
    } else {
      return cgc_cpf;
    }
  }

  /**
   * longValue() drops any fraction before formatting. The grouping symbol comes from the JVM
   * default locale, so 1234567 prints as "1,234,567" under English symbols and "1.234.567" under
   * pt-BR.
   */
  public static String formatNumeroNota(BigDecimal numeroNota) {
    DecimalFormat decFormat = new DecimalFormat("###,###,##0");

    return decFormat.format(numeroNota.longValue());
  }

  /**
   * 
   * Método criado para formatar a quantidade de volumes do CAB.QTDVOL para ser exibida no Danfe
   * 
   * @param quantTransp
   * @return quantidade formatada para exibição no Danfe
   */
  public String formataQtdeTransp(BigDecimal quantTransp) throws Exception {
    // Only the presence of the UNIPACITEDANFE parameter matters here; its value is never read.
    // When the parameter is absent, the result is BigDecimal's own toString. When it is present,
    // "##,###.00" gives two decimals with no forced integer digit, so 1234.5 becomes "1,234.50"
    // and 0.5 becomes ".50" under English symbols.
    String codigoVolumePcte = (String) getParameter("UNIPACITEDANFE", TEXTO);
    String qtdeFomatada = String.valueOf(quantTransp);

    if (codigoVolumePcte != null) {
      DecimalFormat df = new DecimalFormat("##,###.00");
      qtdeFomatada = df.format(quantTransp.doubleValue());
    }

    return qtdeFomatada;
  }

  /**
   * Formata a quantidade solicitada do produto.
   *
   * @param quantidade
   * @param casasDecimais
   */
  public String formatQuantidade(BigDecimal quantidade, int casasDecimais) throws Exception {
    // Null is rejected up front with a registered error, because doubleValue() below would
    // otherwise fail with a bare NullPointerException.
    if (quantidade == null) {
      throw SKError.registry(ERROR, "CORE_E04703", new RuntimeException(DanfeUtils.class.getName() + ".formatQuantidade: quantidade inválida!"));
    }

    // Caps precision at four places, so a request for 6 decimals yields the mask "#,##0.0000".
    if (casasDecimais > 4) {
      casasDecimais = 4;
    }

    String mascDecQtdProduto = null;
    // Zero or negative precision falls back to the system mask in the _MQTD parameter. When that
    // parameter is missing, the null is replaced by "##,###.00" in the DecimalFormat below.
    if (casasDecimais <= 0) {
      mascDecQtdProduto = (String) getParameter("_MQTD", TEXTO);
    } else {
      mascDecQtdProduto = buildMascara(casasDecimais);
    }

    DecimalFormat df = new DecimalFormat((mascDecQtdProduto == null ? "##,###.00" : mascDecQtdProduto));
    // DOWN truncates instead of rounding: 1.239 with 2 places prints "1.23", not "1.24".
    df.setRoundingMode(RoundingMode.DOWN);

    return df.format(quantidade.doubleValue());
  }

  public static String formatTelefone(String numeroTelefone) {
    return formatTelefone(null, numeroTelefone);
  }

  /**
   * Formata o número de telefone.
   *
   * @param label Fixo para mostrar antes do número do telefone.
   * @param numeroTelefone
   * @return Número formatado com o prefixo, ou string vazia.
   */
  public static String formatTelefone(String label, String numeroTelefone) {
    // Null, empty or all-blank input returns "" without building anything.
    if (numeroTelefone != null && numeroTelefone.trim().length() > 0) {
      // Removendo os 0s à esquerda
      int i = -1;
      do {
        i++;
      } while (i < numeroTelefone.length() && numeroTelefone.charAt(i) == '0');

      // Removendo espaços
      StringBuffer telefoneBuffer = new StringBuffer(16);
      for (; i < numeroTelefone.length(); i++) {
        if (numeroTelefone.charAt(i) == ' ') {
          continue;
        }

        telefoneBuffer.append(numeroTelefone.charAt(i));
      }

      // Null label becomes "", so the result never starts with the text "null".
      label = StringUtils.getNullAsEmpty(label);
      // Ten digits or fewer use the "##-####-####" mask and longer numbers use "##-#####-####".
      // The 10-digit "1133334444" above takes the shorter mask.
      return label + (new StringFormat().format(telefoneBuffer.toString(), (telefoneBuffer.length() <= 10 ? "##-####-####" : "##-#####-####")));
    } else {
      return "";
    }
  }

  /**
   * Constroi a máscara para formatação das quantidades.
   *
   * @param casasDecimais Numero de casas decimais.
   * @return
   */
  private static String buildMascara(int casasDecimais) {
    // Always starts with "#,##0", so at least one integer digit is shown with thousands grouping.
    // The loop then adds one '0' per decimal place.
    StringBuffer buf = new StringBuffer(16);

    buf.append("#,##0");

    for (int i = 0; i < casasDecimais; i++) {
      // The decimal point goes in only before the first zero, so 3 gives "#,##0.000" and 0 gives
      // "#,##0" with no point at all.
      if (i == 0) {
        buf.append(".");
      }

      buf.append("0");
    }

    return buf.toString();
  }

  /**
   * Formatar o valor de acordo com as casas decimais.
   *
   * @param valor
   * @param casasDecimais
   */
  public static String formatValor(BigDecimal valor, int casasDecimais) {
    // Null values and negative precision are rejected with distinct registered errors. Zero
    // precision is allowed and formats an integer.
    if (valor == null) {
      throw SKError.registry(ERROR, "CORE_E04704", new RuntimeException(DanfeUtils.class.getName() + ".formatValor: valor inválido!"));
    } else if (casasDecimais < 0) {
      throw SKError.registry(ERROR, "CORE_E04705", new RuntimeException(DanfeUtils.class.getName() + ".formatValor: número de casas decimais inválido!"));
    }

    DecimalFormat df = new DecimalFormat(buildMascara(casasDecimais));
    // Truncates like formatQuantidade: 10.999 with 2 places prints "10.99". Unlike that method,
    // precision is not capped at four.
    df.setRoundingMode(RoundingMode.DOWN);

    return df.format(valor.doubleValue());
  }

  /**
   * Formata o valor do frete recebendo o mesmo e o tipo de frete.
   *
   * @param valorFrete
   * @param tipoFrete
   */
  public static String formatValorFrete(BigDecimal valorFrete, String tipoFrete) {
    DecimalFormat decimalFormat = new DecimalFormat("#,##0.00");
    // Returns "" when either argument is null or when the freight type, trimmed, equals "N" in any
    // case. For example, "n " suppresses the value, and any other type prints it with two
    // decimals.
    if (tipoFrete != null && (valorFrete != null) && !"N".equalsIgnoreCase(tipoFrete.trim())) {
      return (decimalFormat.format(valorFrete.doubleValue()));
    } else {
      return "";
    }
  }

  /**
   * Null passes through as null. Otherwise every '<' and '>' is stripped and the rest is trimmed,
   * so " <abc> " becomes "abc". Neither character is special in a regex, so replaceAll treats them
   * literally.
   */
  public static String removeSinalMaiorMenor(String s) {
    if (s == null) {
      return null;
    } else {
      s = s.replaceAll("<", "");
      s = s.replaceAll(">", "");
      return s.trim();
    }
  }

  /**
   * Immutable value that renders a digit-string key in toString. The key is the IBGE code in two
   * digits, a literal 2, the padded CPF/CNPJ, the note value without punctuation, one flag each
   * for the ICMS and ST bases, and the day of emission, followed by a mod-11 check digit. Each
   * instance creates its own format objects.
   */
  public static class ChaveContingencia {
    private final BigDecimal baseICMS;
    private final BigDecimal baseSubstituicaoTributaria;
    private final BigDecimal codigoUfIbge;
    private final BigDecimal valorNota;
    private final DecimalFormat formatoCodigoIBGE;
    private final DecimalFormat formatoValorNota;
    private final SimpleDateFormat formatoDataEmissao;
    private final String cpfCnpj;
    private final String mascara;
    private final Timestamp dataEmissao;


    /**
     * Delegates with a null mask, so toString returns the raw digits and check digit with no
     * formatting.
     */
    public ChaveContingencia(BigDecimal codigoIBGEParceiro, String cnpjCpfParceiro, BigDecimal valorNota, BigDecimal baseICMS,
                             BigDecimal baseST, Timestamp dataEmissao) {
        this(codigoIBGEParceiro, cnpjCpfParceiro, valorNota, baseICMS, baseST, dataEmissao,null);
    }

      /**
       * Every argument except mascara must be non-null; each null raises its own registered
       * IllegalArgumentException. All checks run before any field is assigned.
       */
      public ChaveContingencia(BigDecimal codigoIBGEParceiro, String cnpjCpfParceiro, BigDecimal valorNota, BigDecimal baseICMS,
      BigDecimal baseST, Timestamp dataEmissao, String mascara) {
                     
      if (codigoIBGEParceiro == null) {
        throw SKError.registry(ERROR, "CORE_E04713", new IllegalArgumentException("Código IBGE não pode ser nulo"));
      }

      if (cnpjCpfParceiro == null) {
        throw SKError.registry(ERROR, "CORE_E04714", new IllegalArgumentException("CPF/CNPJ não pode ser nulo"));
      }

      if (valorNota == null) {
        throw SKError.registry(ERROR, "CORE_E04715", new IllegalArgumentException("Valor da nota não pode ser nulo"));
      }

      if (baseICMS == null) {
        throw SKError.registry(ERROR, "CORE_E04716", new IllegalArgumentException("Base do ICMS não pode ser nulo"));
      }

      if (baseST == null) {
        throw SKError.registry(ERROR, "CORE_E04717", new IllegalArgumentException("Base da ST (substituição tributária) não pode ser nulo"));
      }

      if (dataEmissao == null) {
        throw SKError.registry(ERROR, "CORE_E04718", new IllegalArgumentException("Data de emissão não pode ser nulo"));
      }

      this.codigoUfIbge = codigoIBGEParceiro;
      this.cpfCnpj = cnpjCpfParceiro;
      this.valorNota = valorNota;
      this.baseICMS = baseICMS;
      this.baseSubstituicaoTributaria = baseST;
      this.dataEmissao = dataEmissao;
      this.formatoCodigoIBGE = new DecimalFormat("00");
      // Twelve integer and two fraction digits, with no grouping. StringUtils.removePontuacao
      // strips the punctuation in toString before the value joins the key.
      this.formatoValorNota = new DecimalFormat("000000000000.00");
      // Only the day of the month, in the JVM default time zone, goes into the key.
      this.formatoDataEmissao = new SimpleDateFormat("dd");
      this.mascara = mascara;
    }

    /**
     * Every character appended must be a decimal digit, because calculateDigitoVerificador parses
     * each one with Integer.parseInt. A CPF/CNPJ with dots or a negative value makes toString
     * throw NumberFormatException.
     */
    public String toString() {
      StringBuffer strBufChaveContigencia = new StringBuffer(128);

      strBufChaveContigencia.append(formatoCodigoIBGE.format(this.codigoUfIbge));
      // Fixed digit placed between the IBGE code and the CPF/CNPJ in every key.
      strBufChaveContigencia.append(2);
      strBufChaveContigencia.append(StringUtils.padr(cpfCnpj, 14, '0'));
      strBufChaveContigencia.append(StringUtils.removePontuacao(formatoValorNota.format(valorNota)));
      // Flag is 2 when the base is zero, including 0.00, and 1 otherwise. The ST flag on the next
      // line follows the same rule.
      strBufChaveContigencia.append((baseICMS.doubleValue() == 0 ? 2 : 1));
      strBufChaveContigencia.append((baseSubstituicaoTributaria.doubleValue() == 0 ? 2 : 1));
      strBufChaveContigencia.append(formatoDataEmissao.format(this.dataEmissao));

      // The check digit is computed over the unmasked digits. The mask, if any, is then applied to
      // those digits plus the check digit.
      int digitoVerificador = calculateDigitoVerificador(strBufChaveContigencia.toString());
      
      if(mascara != null){
        StringFormat formatoChave = new StringFormat();
                    formatoChave.setPattern(mascara);
        return formatoChave.format(strBufChaveContigencia.toString()+digitoVerificador);
      }else {
        return strBufChaveContigencia.toString()+digitoVerificador;
      }
    }

    /**
     * Weights run from the rightmost digit as 2, 3, …, 9 and then cycle back to 2 (j % 8 + 2). A
     * remainder of 0 or 1 yields 0, and any other remainder r yields 11 − r. For "123": 3×2 + 2×3
     * + 1×4 = 16, 16 % 11 = 5, so the digit is 6.
     */
    private int calculateDigitoVerificador(String chaveContigencia) {
      int somatorio = 0;

      for (int i = chaveContigencia.length() - 1, j = 0; i >= 0; i--, j++) {
        int digito = Integer.parseInt(chaveContigencia.substring(i, i + 1));
        somatorio += digito * ((j % 8) + 2);
      }

      int resto = somatorio % 11;
      return (resto > 1) ? 11 - resto : 0;
    }
  }

  /**
   * Formata uma chave de contingência para exibição no DANFE.
   *
   * @param codigoUfIbge Código UF do IBGE.
   * @param cpfCnpj      CPF/CNPJ do parceiro.
   * @param valorNota    Valor da nota.
   * @param baseICMS     Base do ICMS.
   * @param baseST       Base do ICMS ST.
   * @param dataEmissao  Data de emissão.
   * @return Chave formatada.
   */
  public static String getChaveContigencia(BigDecimal codigoUfIbge, String cpfCnpj, BigDecimal valorNota, BigDecimal baseICMS, BigDecimal baseST,
      Timestamp dataEmissao) {
    // Thin wrapper. Validation errors from the constructor and parse errors from toString
    // propagate to the caller unchanged.
    ChaveContingencia chave = new ChaveContingencia(codigoUfIbge, cpfCnpj, valorNota, baseICMS, baseST, dataEmissao);
    return chave.toString();
  }
  
  /**
   * Formata uma chave de contingência para exibição no DANFE, usando um formato específico {@code mascara}.
   *
   * @param codigoUfIbge Código UF do IBGE.
   * @param cpfCnpj      CPF/CNPJ do parceiro.
   * @param valorNota    Valor da nota.
   * @param baseICMS     Base do ICMS.
   * @param baseST       Base do ICMS ST.
   * @param dataEmissao  Data de emissão.
   * @param mascara  
   * @return Chave formatada.
   */
  public static String getChaveContigencia(BigDecimal codigoUfIbge, String cpfCnpj,
  BigDecimal valorNota, BigDecimal baseICMS, BigDecimal baseST,
  Timestamp dataEmissao, String mascara) {
   // Same as the six-argument form, but the finished key is passed through StringFormat with the
   // given pattern.
   ChaveContingencia chave = new ChaveContingencia(codigoUfIbge, cpfCnpj, valorNota, baseICMS, baseST, dataEmissao, mascara);
    return chave.toString();
  }

  /**
   * Retorna a chave da NFe formatada. Se a nota não estiver autorizada, retorna a mensagem correspondente ao
   * status da nota.
   *
   * @param chaveNfe     - Código identificador da NFe.
   * @param emissaoNfe   - Tipo de emissão da NFe. {@link DanfeUtils#SERVICO_SEFAZ}, {@link DanfeUtils#DANFE_SEGURANCA},
   *                     {@link DanfeUtils#SERVICO_SCAN},
   *                     {@link DanfeUtils#CONTINGENCIA_DPEC}.
   * @param statusNfe    - Status da NFe. A - autorizada, E - aguardando autorização, D - denegada, R -
   *                     rejeitada, V - com erro de validação.
   */
  public static String getChaveNfe(String chaveNfe, BigDecimal emissaoNfe, String statusNfe) {
    // The pattern has eleven groups of four positions, one per character of a 44-character NF-e
    // key.
    StringFormat formatoChaveNfe = new StringFormat();
    formatoChaveNfe.setPattern("#### #### #### #### #### #### #### #### #### #### ####");

    String chaveNfeFormatada = formatoChaveNfe.format(chaveNfe);
    // Null emission type, security DANFE and DPEC contingency skip the status check and always
    // return the formatted key.
    if (emissaoNfe == null || (emissaoNfe.intValue() == DANFE_SEGURANCA || emissaoNfe.intValue() == CONTINGENCIA_DPEC)) {
      //Em contingência e no documento RE, não certificar que o status da nota está autorizada pois ele fica nulo
      return chaveNfeFormatada;
    } else {
      // Status is normalized before matching: null becomes "", then it is trimmed and uppercased,
      // so " a " matches "A". An empty or unknown status falls to the final message.
      statusNfe = StringUtils.getNullAsEmpty(statusNfe).trim().toUpperCase();
      if ("A".equals(statusNfe)) {
        return chaveNfeFormatada;
      } else if ("E".equals(statusNfe)) {
        return "AGUARDANDO AUTORIZAÇÃO";
      } else if ("D".equals(statusNfe)) {
        return "DENEGADA";
      } else if ("R".equals(statusNfe)) {
        return "REJEITADA";
      }else if ("V".equals(statusNfe)) {
        return "COM ERRO DE VALIDAÇÃO";
      } else {
        //Prevendo que a nota não tenha seu processo iniciado
        return "NÃO ENVIADA PEDINDO AUTORIZAÇÃO";
      }
    }
  }

  /**
   * Constrói o complemento da parte adicional da NFe.
   *
   * @param nuRfe
   * @param nuNota
   * @return
   */
  public String buildComplementoAdicionais(BigDecimal nuRfe, BigDecimal nuNota) throws Exception {
    // The separator is trimmed, so a stored " | " becomes "|", and it defaults to " | " when the
    // parameter is missing. The parameter is queried twice when present.
    String paramSEPARADOR = ((String) getParameter("SEPINFORMDANFE", TEXTO)) != null ? ((String) getParameter("SEPINFORMDANFE", TEXTO)).trim() : " | ";
    // ENVOBSPADNFE must exist with "S" or "N". Any other value makes getParameter return null, and
    // booleanValue() then throws NullPointerException.
    boolean paramENVOBSPADNFE = ((Boolean) getParameter("ENVOBSPADNFE", LOGICO)).booleanValue();
    // pt-BR symbols and no grouping: 1234.5 prints as "1234,50" whatever the JVM locale.
    DecimalFormat vlrFormat = new DecimalFormat("###0.00", new DecimalFormatSymbols(new Locale("pt", "BR")));
    String compAdicionais = "";
    
    // Computed first, so the "(Totalizando …)" sentence always leads the text when the total is
    // above zero.
    double totalPacotes = totalizaPacotes(nuNota);
    if (totalPacotes > 0) {
      compAdicionais = "(Totalizando " + vlrFormat.format(totalPacotes) + " Pacotes)." + paramSEPARADOR;
    }

    PreparedStatement pstm = null;
    ResultSet rset = null;

    try {
      StringBuffer sqlBuf = new StringBuffer(128);

      sqlBuf.append(" SELECT CAB.CODOBSPADRAO,CAB.OBSERVACAO,CAB.TIPMOV,ITE.BASESTANT,ITE.BASESTUFDEST,ITE.VLRICMSUFDEST");
      sqlBuf.append(" FROM");
      sqlBuf.append(" TGFCAB CAB");
      sqlBuf.append(" INNER JOIN TGFITE ITE ON (ITE.NUNOTA = CAB.NUNOTA)");
      sqlBuf.append(" WHERE");
      sqlBuf.append(" CAB.NUNOTA = ?");

      // The note header is joined to its items, but only the first returned row is read.
      // BASESTANT, BASESTUFDEST and VLRICMSUFDEST therefore come from one item row and are not
      // summed across items.
      pstm = dbConnection.prepareStatement(sqlBuf.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

      pstm.setBigDecimal(1, nuNota);

      rset = pstm.executeQuery();

      if (rset.next()) {
        // getObservacaoPadrao appends the note's standard observation and each item's observation,
        // each followed by its own separator. A NULL CODOBSPADRAO reads as 0 through getInt.
        compAdicionais += getObservacaoPadrao(rset.getInt("CODOBSPADRAO"), nuNota);

        // The note's free-text observation is gated on the same ENVOBSPADNFE parameter as the
        // standard observations.
        if (paramENVOBSPADNFE && !StringUtils.getNullAsEmpty(rset.getString("OBSERVACAO")).equals("")) {
          compAdicionais += rset.getString("OBSERVACAO") + paramSEPARADOR;
        }

        // TIPMOV must be non-null here. Type "T" uses different labels, and its BASESTUFDEST
        // amount is appended with no label at all. Each branch adds a line only for non-zero
        // amounts.
        if (!rset.getString("TIPMOV").equals("T")) {
          if (rset.getDouble("BASESTANT") != 0) {
            compAdicionais += ("Base ST Operação Anterior " + vlrFormat.format(rset.getDouble("BASESTANT")) + paramSEPARADOR);
          }

          if (rset.getDouble("BASESTUFDEST") != 0) {
            compAdicionais += ("Base ST em Favor da UF de Destino " + vlrFormat.format(rset.getDouble("BASESTUFDEST")) + paramSEPARADOR);
          }

          if (rset.getDouble("VLRICMSUFDEST") != 0) {
            compAdicionais += ("ICMS Devido na UF de Destino " + vlrFormat.format(rset.getDouble("VLRICMSUFDEST")) + paramSEPARADOR);
          }
        } else {
          if (rset.getDouble("BASESTANT") != 0) {
            compAdicionais += ("Base ICMS ST " + vlrFormat.format(rset.getDouble("BASESTANT")) + paramSEPARADOR);
          }

          if (rset.getDouble("BASESTUFDEST") != 0) {
            compAdicionais += vlrFormat.format(rset.getDouble("BASESTUFDEST")) + paramSEPARADOR;
          }

          if (rset.getDouble("VLRICMSUFDEST") != 0) {
            compAdicionais += ("Valor ICMS " + vlrFormat.format(rset.getDouble("VLRICMSUFDEST")) + paramSEPARADOR);
          }
        }
      }
    } finally {
      // Closing the statement also closes its result set under JDBC rules, so rset needs no
      // separate close.
      if (pstm != null) {
        pstm.close();
      }
    }

    // Concatenando as informações adicionais da nota
    compAdicionais += getDadosAdicionaisNfe(nuNota);

    return compAdicionais;
  }

  /**
   * The "¤" sign is replaced by the currency symbol of the JVM default locale, so the prefix
   * depends on where the code runs. A null value is not checked here.
   */
  public static String getCurrency(BigDecimal valor) {
    DecimalFormat decFormat = new DecimalFormat("¤ #,##0.00");

    return decFormat.format(valor);
  }

  /**
   * Busca os dados adicionais do RFE baseado em algum modelo de DANFE.
   *
   * @param nuNota
   * @return
   * @throws Exception
   */
  public String getDadosAdicionaisNfe(BigDecimal nuNota) throws Exception {
    // The note header must exist. The template model code comes from the note's operation type,
    // and a missing or zero code skips all template processing.
    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
    String dadosAdicionais = null;
    BigDecimal modeloDadosAdicionais = cabVO.asBigDecimalOrZero("TipoOperacao.CODMODDAD");

    if (modeloDadosAdicionais.intValue() != 0) {
      DynamicVO modeloNotaVO = null;
      try {
        // A model code that points to no ModeloNotaFiscal row becomes a registered
        // IllegalStateException instead of a FinderException.
        modeloNotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ModeloNotaFiscal", modeloDadosAdicionais);
      } catch (FinderException e) {
        throw SKError.registry(ERROR, "CORE_E04706", new IllegalStateException("Não foi possível encontrar o Modelo de Danfe!"));
      }

      // Obtendo o arquivo de modelo do relatório
      String pastaModelos = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("os.diretorio.modelos"));
      // Only the file name of the stored CAMINHO is kept; the directory part is replaced by the
      // "os.diretorio.modelos" core parameter. If that parameter is empty, it becomes null, and
      // File(null, name) resolves against the working directory.
      File caminhoTxt = new File(modeloNotaVO.asString("CAMINHO"));

      InputStream in = null;
      try {
        in = new FileInputStream(new File(pastaModelos, caminhoTxt.getName()));

        // Processando os dados de configuração e escrevendo a mensagem final com os dados da nota
        TextPlainProcessor txtProcessor = TextPlainProcessor.newInstance(in);
        // Binds the note to the prepared template and yields the environment and macro listeners.
        // Configuration and listener registration must both happen before run(), since run
        // consumes them.
        AmbienteImpressaoNotaHelper ambImp = AmbienteImpressaoNotaHelper.build(nuNota, txtProcessor.getPreparedTextPlain());
        EnvironmentProcessor enviroment = ambImp.getEnvironment();

        // Realiza configurações no ambiente.
        PrintConfigurator.configure(enviroment, modeloNotaVO.asString("TIPOIMPRESSORA"));

        // Adiciona os eventos da macro para o processador da mensagem.
        txtProcessor.addAllMacroIterateEventListener(ambImp.getMacroEventLisneters());

        // Executa e recupera o documento gerado
        TextPlainProcessor.TextPlainResult txtResult = txtProcessor.run(enviroment);
        dadosAdicionais = txtResult.getDocument();
      } finally {
        // The template stream is closed even when processing throws, and the exception still
        // propagates.
        if (in != null) {
          in.close();
        }
      }
    }

    // Notes without a template model return "", so callers can append the result directly.
    return StringUtils.getNullAsEmpty(dadosAdicionais);
  }

  /**
   * Constrói a descrição do produto no item com seus complementos, indicados através da configuração
   * 'FINUPREF_CPIT', um por linha. Os complementos possíveis são:
   * <ul>
   * <li>CARACTERISTICAS
   * <li>COMPLEMENTO
   * <li>MARCA
   * <li>LOCAL
   * <li>CONTROLE
   * <li>NÚMERO DO PEDIDO
   * <li>NRO. PEDIDO VENDA
   * <li>NRO. PEDIDO COMPRA
   * <li>SÉRIE
   * <li>SAFRA
   * </ul>
   * <p>
   * Os complementos são exibidos na ordem da configuração.
   *
   * @param numeroNota    Número da nota.
   * @param sequenciaItem Sequência do item.
   * @return
   */
  public String getDescricaoItem(BigDecimal numeroNota, BigDecimal sequenciaItem) throws SQLException {
    StringBuffer descricaoItemBuf = new StringBuffer(512);
    Statement sqlStatement = null;
    ResultSet rset = null;

    try {
      StringBuffer sqlBuf = new StringBuffer(512);

      sqlBuf.append(" SELECT");
      sqlBuf.append("\t\tCAB.CODEMP \t\t\t AS CABCODEMP,");
      sqlBuf.append("\t\tCAB.TIPMOV \t\t\t AS CABTIPMOV,");
      sqlBuf.append("\t\tCAB.NUMCONTRATO \t AS CABNUMCONTRATO,");

      sqlBuf.append("\t\tITE.NUNOTA \t\t\t AS ITENUNOTA,");
      sqlBuf.append("\t\tITE.SEQUENCIA\t\t AS ITESEQUENCIA,");
      sqlBuf.append("\t\tITE.CODEMP \t\t\t AS ITECODEMP,");
      sqlBuf.append("\t\tITE.CODLOCALORIG \t AS ITECODLOCALORIG,");
      sqlBuf.append("\t\tITE.CONTROLE\t\t AS ITECONTROLE,");
      sqlBuf.append("\t\tITE.CODVOL \t\t\t AS ITECODVOL,");
      sqlBuf.append("\t\tITE.QTDNEG\t\t\t AS ITEQTDNEG,");

      sqlBuf.append("\t\tPROD.DESCRPROD\t\t AS PRODDESCRPROD,");
      sqlBuf.append("\t\tPROD.CODPROD \t\t AS PRODCODPROD,");
      sqlBuf.append("\t\tPROD.CODVOL \t\t AS PRODCODVOL,");
      sqlBuf.append("\t\tPROD.CARACTERISTICAS AS PRODCARACTERISTICAS,");
      sqlBuf.append("\t\tPROD.COMPLDESC\t\t AS PRODCOMPLDESC,");
      sqlBuf.append("\t\tPROD.MARCA\t\t\t AS PRODMARCA,");
      sqlBuf.append("\t\tPROD.TIPCONTEST\t\t AS PRODTIPCONTEST,");

      sqlBuf.append("\t\tCASE");
      sqlBuf.append("\t\t\tWHEN ITE.CODLOCALORIG <> 0 THEN");
      sqlBuf.append("\t\t\t\tLOC.DESCRLOCAL");
      sqlBuf.append("\t\t\tELSE NULL");
      sqlBuf.append("\t\tEND AS DESCRLOCAL");

      sqlBuf.append(" FROM TGFITE ITE");
      sqlBuf.append(" INNER JOIN TGFPRO PROD ON (ITE.CODPROD = PROD.CODPROD)");
      // The inner join needs a TGFLOC row for CODLOCALORIG, code 0 included, or the item is
      // reported as not found. The CASE above only blanks the description when the code is 0.
      sqlBuf.append(" INNER JOIN TGFLOC LOC ON (ITE.CODLOCALORIG = LOC.CODLOCAL)");
      sqlBuf.append(" INNER JOIN TGFCAB CAB ON (ITE.NUNOTA = CAB.NUNOTA)");

      sqlBuf.append(" WHERE");
      sqlBuf.append(" \tITE.NUNOTA = " + numeroNota + " AND");
      sqlBuf.append(" \tITE.SEQUENCIA = " + sequenciaItem);

      sqlStatement = dbConnection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
      rset = sqlStatement.executeQuery(sqlBuf.toString());

      if (rset.next()) {
        String codigoVolume = null;
        String complementosItem = null;
        String pacotes = null;
        // USARUNIDPADNFE must hold "S" or "N". When true, the product's default unit decides
        // package conversion; otherwise the unit on the item is used.
        boolean usarVolumePadraoNfe = ((Boolean) getParameter("USARUNIDPADNFE", LOGICO)).booleanValue();

        if (usarVolumePadraoNfe) {
          codigoVolume = rset.getString("PRODCODVOL");
        } else {
          codigoVolume = rset.getString("ITECODVOL");
        }

        // Complements are read from the same open row before the package quantity is looked up.
        complementosItem = buildComplementosItem(rset);
        pacotes = getQuantidadePacotes(rset.getBigDecimal("PRODCODPROD"), rset.getString("ITECONTROLE"), rset.getDouble("ITEQTDNEG"), codigoVolume);

        descricaoItemBuf = new StringBuffer(512);
        descricaoItemBuf.append(rset.getString("PRODDESCRPROD"));
        // A space always follows the description, even when the package text is empty, and the
        // complements begin with their own " SEP " prefix.
        descricaoItemBuf.append(" " + (pacotes != null ? pacotes : ""));
        descricaoItemBuf.append(complementosItem);

        return descricaoItemBuf.toString();
      } else {
        // This not-found error is caught by the handler below and registered again as CORE_E04707,
        // with this one as the cause.
        throw SKError.registry(ERROR, "CORE_E04708", new SQLException("Item [" + numeroNota + "," + sequenciaItem + "] não encontrado."));
      }
    } catch (Exception e) {
      // Any failure in the block, SQL or formatting, is wrapped in a RuntimeException registered
      // as CORE_E04707.
      throw SKError.registry(ERROR, "CORE_E04707", new RuntimeException(getClass().getName() + ": erro ao formatar descrição de item da nota", e));
    } finally {
      if (sqlStatement != null) {
        sqlStatement.close();
      }
    }
  }

  /**
   * Busca por extenso o valor informado.
   *
   * @param valor
   * @return
   */
  public static String getExtenso(BigDecimal valor) {
    // The uppercase conversion uses the JVM default locale.
    Extenso ext = new Extenso(valor);

    return ext.toString().toUpperCase();
  }

  public String getComplementoProduto(BigDecimal codigoProduto) throws Exception {
    StringBuffer buffer = new StringBuffer(128);

    // buildComplementoProduto prefixes each value with " SEP ", and the trim below removes only
    // the outer blanks. A separator "|" therefore leaves "| value".
    buildComplementoProduto(codigoProduto, buffer);

    return buffer.toString().trim();
  }

  /**
   * Busca e retorna as faturas de uma nota para o danfe.
   *
   * @param numeroNota
   * @param descTipoVenda
   * @param codEmp
   * @return
   * @throws SQLException
   */
  public String getFaturas(BigDecimal numeroNota, String descTipoVenda, BigDecimal codEmp) throws SQLException {

    StringBuffer fatura = new StringBuffer(256);

    Statement sqlStatement = null;
    ResultSet resultSet = null;
    // Both parameters are unboxed, so TIPTITCREDCLI must exist with a numeric value and
    // DESFINPGCOMPDNF with "S" or "N", or NullPointerException is thrown before the query runs.
    int paramTIPTITCREDCLI = ((BigDecimal) getParameter("TIPTITCREDCLI", INTEIRO)).intValue();
    boolean paramDESFINPGCOMPDNF = ((Boolean) getParameter("DESFINPGCOMPDNF", LOGICO)).booleanValue();

    try {
      StringBuffer sqlBuf = new StringBuffer(256);

      // Reloaded on every call into the instance field that the numbering rule below reads.
      paramUFsOmitemV160b = com.meldaria.util.StringUtils.getNullAsEmpty((String) MGECoreParameter.getParameter("com.ufs.omite.v160b.nfe"));

      sqlBuf.append("SELECT TIT.INDTIT,");
      sqlBuf.append(" FIN.NUFIN,");
      sqlBuf.append(" FIN.DESDOBRAMENTO,");
      sqlBuf.append(" FIN.VLRDESDOB,");
      sqlBuf.append(" FIN.DTVENC,");
      sqlBuf.append(" FIN.NUMNOTA,");
      sqlBuf.append(" FIN.CODTIPTIT,");
      sqlBuf.append(" EM.VERSAONT, ");
      sqlBuf.append(" FIN.DHBAIXA");
      // These scalar subqueries repeat on every row and return the same document model, NF-e
      // version and company UF each time.
      sqlBuf.append(",(SELECT TPO.CODMODDOC FROM TGFCAB CAB, TGFTOP TPO WHERE CAB.NUNOTA = " + numeroNota + " AND TPO.CODTIPOPER = CAB.CODTIPOPER AND TPO.DHALTER = CAB.DHTIPOPER) AS CODMODDOC");
      sqlBuf.append(",(SELECT VERSAONFE FROM TGFEMP WHERE CODEMP = " + codEmp + ") AS VERSAONFE");
      sqlBuf.append(",(SELECT UFS.UF FROM TSIEMP EMP, TSICID CID, TSIUFS UFS WHERE EMP.CODEMP = " + codEmp + " AND EMP.CODCID = CID.CODCID AND CID.UF = UFS.CODUF) AS UFEMP");
      sqlBuf.append(" FROM TGFFIN FIN, TGFTIT TIT, TGFEMP EM");
      sqlBuf.append(" WHERE FIN.NUNOTA = " + numeroNota);
      sqlBuf.append(" AND FIN.CODEMP = " + codEmp);
      sqlBuf.append(" AND EM.CODEMP = FIN.CODEMP");
      sqlBuf.append(" AND FIN.CODTIPTIT = TIT.CODTIPTIT");
      // Titles whose DESDOBDUPL is 'F' or 'K' are left out. NULL is kept explicitly, because NOT
      // IN alone would exclude NULL rows.
      sqlBuf.append(" AND (FIN.DESDOBDUPL IS NULL OR FIN.DESDOBDUPL NOT IN ('F', 'K'))");
      // Parcels are numbered in this order, so installment 1 is always the earliest due date.
      sqlBuf.append(" ORDER BY FIN.DTVENC, TIT.INDTIT");

      sqlStatement = dbConnection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
      resultSet = sqlStatement.executeQuery(sqlBuf.toString());

      // Starts with the sale type and a " | " separator. The last '|' in the buffer is blanked
      // after the loop.
      fatura.append(descTipoVenda + " | ");

      int parcela = 0;
      int versaoNFe = 0;
      String numeroDuplicata = "";

      while (resultSet.next()) {
        StringBuffer linhaFatura = new StringBuffer(32);

        parcela++;
        // Computed once from the first row, since the subqueries give the same values on every
        // row. It is recomputed only while the helper keeps returning 0.
        if (versaoNFe == 0) versaoNFe = ComercialUtils.getVersaoNFeEmpresa(resultSet.getInt("CODMODDOC"), resultSet.getInt("VERSAONFE"));
        // getInt returns 0 for a NULL VERSAONT, and 0 is turned into 9999, the value meaning no
        // note version is set for the company.
        int versaoNT = resultSet.getInt("VERSAONT") == 0 ? 9999 : resultSet.getInt("VERSAONT");

        // Numera a duplicata só pela parcela na NFe versão 600 ou maior, sem versão de NT informada na empresa
        // e fora das UFs indicadas no parâmetro com.ufs.omite.v160b.nfe; senão usa o número da nota e a parcela.
        if ((versaoNFe >= 600) && (paramUFsOmitemV160b.indexOf(resultSet.getString("UFEMP")) == -1) && (versaoNT == 9999)) {
          numeroDuplicata = StringUtils.stringZero(parcela, 3);
        } else {
          // Positional indices follow the SELECT list: 4 is VLRDESDOB, 5 is DTVENC and 6 is
          // NUMNOTA. Reordering the columns silently changes these values.
          numeroDuplicata = StringUtils.stringZero(resultSet.getBigDecimal(6), 9) + '-' + StringUtils.stringZero(parcela, 2);
        }

        linhaFatura.append(" Dup=" + numeroDuplicata);
        linhaFatura.append(" Venc=" + StringUtils.formatTimestamp(resultSet.getTimestamp(5), "dd/MM/yyyy"));
        linhaFatura.append(" Valor=" + BigDecimalUtil.toCurrency(BigDecimalUtil.getValueOrZero(resultSet.getBigDecimal(4))));
        // Only this branch adds a " | " after a line. Lines for titles that are not marked paid
        // are appended directly after the previous line with no separator.
        if (paramDESFINPGCOMPDNF && resultSet.getTimestamp("DHBAIXA") != null && resultSet.getInt("CODTIPTIT") == paramTIPTITCREDCLI) {
          linhaFatura.append("[pago] | ");
        }

        fatura.append(linhaFatura);
      }

      // There is always a '|' to replace, because the header carries one. With no titles, or no
      // "[pago]" line, that replaced '|' is the header's own separator.
      fatura.setCharAt(fatura.lastIndexOf("|"), ' ');

      return fatura.toString();
    } catch (Exception e) {
      // Wraps any failure, including the unboxing errors above, as CORE_E04709 with the cause
      // kept.
      throw SKError.registry(ERROR, "CORE_E04709", new RuntimeException(getClass().getName() + ": erro ao processar faturas da nota.", e));
    } finally {
      if (sqlStatement != null) {
        sqlStatement.close();
      }
    }
  }

  /**
   * Busca o número do pedido.
   *
   * @param numeroNota
   * @param sequencia
   * @return
   * @throws Exception
   */
  public BigDecimal getNumeroPedido(BigDecimal numeroNota, BigDecimal sequencia) throws Exception {
    // Returns the first origin note number linked to the item, or null when the item has no
    // qualifying origin.
    return buildNumeroPedido(numeroNota, sequencia);
  }

  /**
   * Constroi a observação no campo padrão.
   *
   * @param codObsPadrao
   * @return
   * @throws Exception
   */
  public String getObservacaoPadrao(int codObsPadrao, BigDecimal nuNota) throws Exception {
    String result = "";
    // Re-reads the separator and the flag on its own, so this method gives the same output whether
    // it is called here or from buildComplementoAdicionais.
    String paramSEPARADOR = ((String) getParameter("SEPINFORMDANFE", TEXTO)) != null ? ((String) getParameter("SEPINFORMDANFE", TEXTO)).trim() : " | ";
    boolean paramENVOBSPADNFE = ((Boolean) getParameter("ENVOBSPADNFE", LOGICO)).booleanValue();

    // When ENVOBSPADNFE is false, nothing is looked up and "" is returned, for both the note-level
    // and item-level observations.
    if (paramENVOBSPADNFE) {
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      // The lookup runs even for code 0. The zero and null checks on the next condition decide
      // whether its text is used.
      DynamicVO observacaoNFVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais", new Object[]{BigDecimalUtil.valueOf(codObsPadrao)});

      if ((codObsPadrao != 0) && (observacaoNFVO != null)) {
        // The regex "\\n\\r" splits only on a line feed followed by a carriage return. Text
        // without that pair stays a single entry and gets a single separator.
        String[] lisObs = (observacaoNFVO.asString("OBSERVACAO") != null ? observacaoNFVO.asString("OBSERVACAO").split("\\n\\r") : ("").split("\\n\\r"));
        for (int i = 0; i < lisObs.length; i++) {
          result += lisObs[i].trim() + paramSEPARADOR;
        }
      }

      // Scans every item of the note. Items sharing the same observation code append that
      // observation again, once per item.
      FinderWrapper finder = new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[]{nuNota});

      Collection<?> itens = dwfEntityFacade.findByDynamicFinderAsVO(finder);

      Iterator<?> iterator = itens.iterator();
      while (iterator.hasNext()) {
        DynamicVO itemVO = (DynamicVO) iterator.next();

        if (itemVO.asInt("CODOBSPADRAO") != 0) {
          observacaoNFVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais", new Object[]{itemVO.asBigDecimal("CODOBSPADRAO")});
          if (observacaoNFVO != null) {

            String[] lisObs = (observacaoNFVO.asString("OBSERVACAO") != null ? observacaoNFVO.asString("OBSERVACAO").split("\\n\\r") : ("").split("\\n\\r"));
            // split drops trailing empty strings, so length 0 happens only when the text is made
            // entirely of "\n\r" pairs. In that case it is split again on "\r" alone.
            if (lisObs.length == 0) {
              lisObs = (observacaoNFVO.asString("OBSERVACAO") != null ? observacaoNFVO.asString("OBSERVACAO").split("\r") : ("").split("\r"));
            }
            for (int i = 0; i < lisObs.length; i++) {
              result += lisObs[i].trim() + paramSEPARADOR;
            }
          }
        }
      }
    }
    return result;
  }

  /**
   * Busca as series do produto.
   *
   * @param numeroNota
   * @param sequencia  Número da nota e sequência do item.
   * @return As séries para a nota e produto.
   * @throws Exception
   */
  public String getSerieProduto(BigDecimal numeroNota, BigDecimal sequencia) throws Exception {
    return buildSerieProduto(numeroNota, sequencia);
  }

  /**
   * Constrói a data de validade do produto.
   *
   * @param codigoProduto
   * @param codigoEmpresa
   * @param codigoLocal
   * @param controle
   * @return
   * @throws SQLException
   */
  private String builDataValidade(BigDecimal codigoProduto, BigDecimal codigoEmpresa, BigDecimal codigoLocal, String controle) throws SQLException {
    // Returns the first non-null validity date for the lot as dd/MM/yyyy, or null when stock has
    // none.
    PreparedStatement sqlStatement = null;
    ResultSet rsetData = null;

    try {
      StringBuffer sql = new StringBuffer(128);

      sql.append(" SELECT DTVAL ");
      sql.append(" FROM TGFEST ");
      sql.append(" WHERE ");
      sql.append(" \tCODEMP   = ? AND ");
      sql.append(" \tCODPROD  = ? AND ");
      sql.append(" \tCODLOCAL = ? AND ");
      sql.append(" \tCONTROLE = ? AND ");
      sql.append(" \tDTVAL IS NOT NULL ");

      sqlStatement = dbConnection.prepareStatement(sql.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
      // Bind order follows the SQL (company, product, local, lot), not the order of the method
      // arguments.
      sqlStatement.setBigDecimal(1, codigoEmpresa);
      sqlStatement.setBigDecimal(2, codigoProduto);
      sqlStatement.setBigDecimal(3, codigoLocal);
      sqlStatement.setString(4, controle);

      rsetData = sqlStatement.executeQuery();

      if (!rsetData.next()) {
        return null;
      }

      SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

      return dateFormat.format(rsetData.getTimestamp("DTVAL"));
    } finally {
      if (sqlStatement != null) {
        sqlStatement.close();
      }
    }
  }

  /**
   * Constrói os dados complementares do produto.
   *
   * @param codigoProduto
   * @param result
   */
  private void buildComplementoProduto(BigDecimal codigoProduto, StringBuffer result) throws Exception, Exception {
    PreparedStatement pstm = null;
    StringBuffer sqlBuf = new StringBuffer(64);

    // Unlike the note-level text, the default separator here is a single space when SEPINFORMDANFE
    // is absent.
    String SEPARADOR = ((String) getParameter("SEPINFORMDANFE", TEXTO)) != null ? ((String) getParameter("SEPINFORMDANFE", TEXTO)).trim() : " ";

    // A null product code adds nothing. buildComplementosItem passes null when no complement
    // configuration was found.
    if (codigoProduto != null) {
      sqlBuf.setLength(0);

      sqlBuf.append("SELECT * FROM TGFPRO WHERE CODPROD = ?");
      pstm = dbConnection.prepareStatement(sqlBuf.toString());
      pstm.setBigDecimal(1, codigoProduto);
      ResultSet rsProd = pstm.executeQuery();

      if (rsProd.next()) {
        ResultSetMetaData metadata = rsProd.getMetaData();

        // OBTÉM DO PARÂMETRO DO SISTEMA OS CAMPOS PREDEFINIDOS QUE DEVEM IMPRIMIR NO DANFE APÓS A DESCRIÇÃO DO PRODUTO
        // PARA CADA PRODUTO.
        String complementoProdDanfe = ((String) getParameter("CPLPRODDANFE", TEXTO));
        if (complementoProdDanfe != null) {
          // All spaces are removed before splitting, so "MARCA, PESO" becomes the two column names
          // "MARCA" and "PESO". They are printed in the order listed.
          complementoProdDanfe = StringUtils.replaceString(complementoProdDanfe, " ", "");
          DecimalFormat format = new DecimalFormat("#,##0.00");
          String[] campos = complementoProdDanfe.split(",");

          for (int i = 0; i < campos.length; i++) {
            int indiceCampo = -1;

            try {
              // findColumn throws for a name not in TGFPRO, and that is turned into a registered
              // error naming the column and the CPLPRODDANFE parameter.
              indiceCampo = rsProd.findColumn(campos[i]);
            } catch (SQLException e) {
              throw SKError.registry(ERROR, "CORE_E04710", new IllegalStateException("Não foi possível encontrar o campo " + campos[i]
                  + " na tabela TGFPRO."
                  + " O campo foi informado como complemento DANFE através do parâmetro 'CPLPRODDANFE'."));
            }

            if (indiceCampo > 0) {
              Object valorCampo = rsProd.getObject(campos[i]);

              if (valorCampo != null) {
                int tipoColuna = metadata.getColumnType(indiceCampo);

                // Only FLOAT columns get the two-decimal mask. Numeric, text and date values are
                // appended through their toString, and NULL values are skipped.
                if ((tipoColuna == Types.FLOAT) && (valorCampo != null)) {
                  result.append(" " + SEPARADOR + " " + format.format(valorCampo));
                } else {
                  result.append(" " + SEPARADOR + " " + valorCampo);
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Constrói a descrição do produto no item com seus complementos, indicados através da configuração
   * "FINUPREF_CPIT" (por empresa ou geral), com um complemento por linha. Os complementos possíveis são:
   * <ul>
   * <li>CARACTERISTICAS
   * <li>COMPLEMENTO
   * <li>MARCA
   * <li>LOCAL
   * <li>CONTROLE
   * <li>NÚMERO DO PEDIDO
   * <li>NRO. PEDIDO VENDA
   * <li>NRO. PEDIDO COMPRA
   * <li>SÉRIE
   * <li>SAFRA
   * </ul>
   * <p>
   * Os complementos são exibidos na ordem da configuração.
   *
   * @param rsetItensNota
   * @return
   * @throws Exception
   */
  private String buildComplementosItem(ResultSet rsetItensNota) throws Exception {
    PreparedStatement pstm = null;
    ResultSet rsetConfig = null;
    StringBuffer result = new StringBuffer(512);

    try {
      // Separator rule as in buildComplementoProduto: trimmed when set, a single space when
      // missing.
      String SEPARADOR = ((String) getParameter("SEPINFORMDANFE", TEXTO)) != null ? ((String) getParameter("SEPINFORMDANFE", TEXTO)).trim() : " ";

      BigDecimal codigoEmpresa = rsetItensNota.getBigDecimal("CABCODEMP");
      String tipoMovimento = rsetItensNota.getString("CABTIPMOV");

      String chave = "FINUPREF_CPIT";

      // 1. Verifica se há complementos para exibir
      StringBuffer sqlBuf = new StringBuffer(64);

      sqlBuf.append(" SELECT CONF");
      sqlBuf.append(" FROM TSICONF");
      sqlBuf.append(" WHERE CODUSU = ? AND FORM = ? ");

      pstm = dbConnection.prepareStatement(sqlBuf.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
      // First lookup is for user code 0 and the form key suffixed with the company code in three
      // positions, e.g. FINUPREF_CPIT_ plus the padded code.
      pstm.setBigDecimal(1, BigDecimal.ZERO);
      pstm.setString(2, chave + '_' + StringUtils.stringZero(codigoEmpresa, 3));

      rsetConfig = pstm.executeQuery();

      boolean hasNext = rsetConfig.next();

      // Fallback reuses the same statement, binding the company code as CODUSU and the bare key as
      // FORM. Re-executing closes the earlier result set under JDBC rules.
      if (!hasNext) {
        pstm.setBigDecimal(1, codigoEmpresa);
        pstm.setString(2, chave);

        rsetConfig = pstm.executeQuery();
        hasNext = rsetConfig.next();
      }

      // Stays null when no configuration row is found, which also suppresses the CPLPRODDANFE
      // product complements at the end.
      BigDecimal codigoProduto = null;

      if (hasNext) {
        String configuracao = null;
        // CONF is read as a character stream in 512-char chunks, so values longer than a plain
        // getString would return still arrive whole.
        Reader reader = rsetConfig.getCharacterStream("CONF");

        if (reader != null) {
          StringBuffer stb = new StringBuffer();

          try {
            char[] buffer3 = new char[512];
            int numRead = 0;
            while ((numRead = reader.read(buffer3)) != -1) {
              stb.append(buffer3, 0, numRead);
            }
          } finally {
            if (reader != null) {
              reader.close();
            }
          }

          configuracao = stb.toString();
        }

        // 1.1 Recupera as informações complementares que serão exibidas
        String[] listaInfoComplementares = null;
        if (configuracao != null) {
          // Lines must be separated by "\r\n". A configuration saved with bare "\n" stays one
          // entry that matches no option.
          listaInfoComplementares = configuracao.split("\r\n");
        } else {
          listaInfoComplementares = new String[0];
        }

        // 1.2 Armazéns gerais sempre considerados
        boolean temArmGerais = true;

        // 2. Adiciona os complementos à descrição do item, na ordem correta.
        BigDecimal numeroNota = rsetItensNota.getBigDecimal("ITENUNOTA");
        codigoProduto = rsetItensNota.getBigDecimal("PRODCODPROD");
        BigDecimal numeroContrato = rsetItensNota.getBigDecimal("CABNUMCONTRATO");

        // Each line is compared with equalsIgnoreCase without trimming, so "marca" matches but
        // "MARCA " does not. Unknown lines add nothing, and output follows the configured line
        // order.
        for (int i = 0; i < listaInfoComplementares.length; i++) {
          StringBuffer comp = new StringBuffer(512);

          if ("CARACTERISTICAS".equalsIgnoreCase(listaInfoComplementares[i])) {
            String caracteristicas = StringUtils.getEmptyAsNull(rsetItensNota.getString("PRODCARACTERISTICAS"));

            if (caracteristicas != null) {
              comp.append(caracteristicas);
            }
          } else if ("COMPLEMENTO".equalsIgnoreCase(listaInfoComplementares[i])) {
            String complemento = StringUtils.getEmptyAsNull(rsetItensNota.getString("PRODCOMPLDESC"));

            if (complemento != null) {
              comp.append(complemento);
            }
          } else if ("MARCA".equalsIgnoreCase(listaInfoComplementares[i])) {
            String marca = StringUtils.getEmptyAsNull(rsetItensNota.getString("PRODMARCA"));

            if (marca != null) {
              comp.append(marca);
            }
          } else if ("LOCAL".equalsIgnoreCase(listaInfoComplementares[i])) {
            String local = StringUtils.getEmptyAsNull(rsetItensNota.getString("DESCRLOCAL"));

            if (local != null) {
              comp.append(local);
            }
          } else if ("CONTROLE".equalsIgnoreCase(listaInfoComplementares[i])) {
            String controle = StringUtils.getEmptyAsNull(rsetItensNota.getString("ITECONTROLE"));
            String tipContEst = rsetItensNota.getString("PRODTIPCONTEST");

            // The lot text appears only for products whose TIPCONTEST is "L" and only when the
            // item has a lot. Fabrication and validity dates are added only when found.
            if ((controle != null) && "L".equalsIgnoreCase(tipContEst)) {
              comp.append("Lote: " + controle);

              String dataFabricacao = buildDataFabricacao(rsetItensNota.getBigDecimal("PRODCODPROD"), rsetItensNota.getBigDecimal("ITECODEMP"),
                  rsetItensNota.getBigDecimal("ITECODLOCALORIG"), rsetItensNota.getString("ITECONTROLE"));

              if (dataFabricacao != null) {
                comp.append(" D.Fab: " + dataFabricacao);
              }

              String dataValidade = builDataValidade(rsetItensNota.getBigDecimal("PRODCODPROD"), rsetItensNota.getBigDecimal("ITECODEMP"), rsetItensNota.getBigDecimal("ITECODLOCALORIG"),
                  rsetItensNota.getString("ITECONTROLE"));

              if (dataValidade != null) {
                comp.append(" D. Val: " + dataValidade);
              }
            }
          } else if ("SAFRA".equalsIgnoreCase(listaInfoComplementares[i]) && (temArmGerais && (numeroContrato.intValue() != 0))) {
            String descricaoSafra = getDescricaoSafra(numeroNota, codigoProduto);

            if (descricaoSafra != null) {
              comp.append(descricaoSafra);
            }
          } else if ((("NÚMERO DO PEDIDO".equalsIgnoreCase(listaInfoComplementares[i]) && ("C-V".indexOf(tipoMovimento) > -1)) || ("NRO. PEDIDO VENDA".equalsIgnoreCase(listaInfoComplementares[i])) && ("V".indexOf(tipoMovimento) > -1))
              || ("NRO. PEDIDO COMPRA".equalsIgnoreCase(listaInfoComplementares[i]) && ("C".indexOf(tipoMovimento) > -1))) {
            BigDecimal numeroPedido = buildNumeroPedido(numeroNota, rsetItensNota.getBigDecimal("ITESEQUENCIA"));
            if (numeroPedido != null) {
              comp.append("Ped: " + numeroPedido);
            }
          } else if ("SÉRIE".equalsIgnoreCase(listaInfoComplementares[i])) {
            String serie = buildSerieProduto(numeroNota, rsetItensNota.getBigDecimal("ITESEQUENCIA"));

            // buildSerieProduto returns "" rather than null when there are no series, so this
            // equals check is enough.
            if (!serie.equals("")) {
              comp.append("Série(s): " + serie);
            }
          }

          // Empty complements are skipped, so no doubled separators appear in the description.
          if (StringUtils.getEmptyAsNull(comp.toString()) != null) {
            result.append(" " + SEPARADOR + " " + comp.toString());
          }
        }
      }

      // Product complements always come after the configured item complements, in the same buffer.
      buildComplementoProduto(codigoProduto, result);

      // Remove quebras de linhas
      StringUtils.replaceString("\r", " ", result, true);
      StringUtils.replaceString("\n", " ", result, true);

      return result.toString();
    } finally {
      if (pstm != null) {
        pstm.close();
      }
    }
  }

  /**
   * Constroi a data de fabricação do produto.
   *
   * @param codigoProduto
   * @param codigoEmpresa
   * @param codigoLocal
   * @param controle
   * @return
   * @throws SQLException
   */
  private String buildDataFabricacao(BigDecimal codigoProduto, BigDecimal codigoEmpresa, BigDecimal codigoLocal, String controle) throws SQLException {
    PreparedStatement sqlStatement = null;
    ResultSet rsetData = null;

    try {
      // TOPPEDBENEF must hold "S" or "N". Unless it is true, the lot date is looked up at local 0
      // instead of the item's source local.
      if (!((Boolean) getParameter("TOPPEDBENEF", LOGICO)).booleanValue()) {
        codigoLocal = BigDecimal.ZERO;
      }

      StringBuffer sql = new StringBuffer(512);

      sql.append(" SELECT DATA");
      sql.append(" FROM TGFLOT");
      sql.append(" WHERE");
      sql.append(" \tCODPROD  = ? AND");
      sql.append(" \tCODEMP   = ? AND");
      sql.append(" \tCODLOCAL = ? AND");
      sql.append(" \tCONTROLE = ? AND");
      sql.append(" \tDATA IS NOT NULL");

      sqlStatement = dbConnection.prepareStatement(sql.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
      // Bind order here is product, company, local, lot, which differs from builDataValidade. Each
      // order must match its own SQL.
      sqlStatement.setBigDecimal(1, codigoProduto);
      sqlStatement.setBigDecimal(2, codigoEmpresa);
      sqlStatement.setBigDecimal(3, codigoLocal);
      sqlStatement.setString(4, controle);

      rsetData = sqlStatement.executeQuery();

      if (!rsetData.next()) {
        return null;
      }

      SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

      return dateFormat.format(rsetData.getTimestamp("DATA"));
    } finally {
      if (sqlStatement != null) {
        sqlStatement.close();
      }
    }
  }

  /**
   * Constroi o número do pedido baseado em uma nota e algum item.
   *
   * @param numeroNota
   * @param sequencia  Número da nota e sequência do item.
   * @return Número do pedido.
   * @throws Exception
   */
  private BigDecimal buildNumeroPedido(BigDecimal numeroNota, BigDecimal sequencia) throws Exception {
    Statement sqlStatement = null;
    ResultSet resultSet = null;

    try {
      StringBuffer sqlBuf = new StringBuffer(128);

      // Follows TGFVAR links from the item back to origin items in other notes, ignoring origins
      // whose USOPROD is 'S'. Only the first distinct origin NUMNOTA is returned, even when there
      // are several.
      sqlBuf.append(" SELECT DISTINCT CAB.NUMNOTA");
      sqlBuf.append(" FROM TGFVAR VAR,");
      sqlBuf.append(" \t TGFITE ITE,");
      sqlBuf.append(" \t TGFCAB CAB");
      sqlBuf.append(" WHERE VAR.NUNOTA = " + numeroNota + " AND");
      sqlBuf.append(" \tVAR.SEQUENCIA = " + sequencia + " AND");
      sqlBuf.append(" \tVAR.NUNOTAORIG = ITE.NUNOTA AND");
      sqlBuf.append(" \tVAR.SEQUENCIAORIG = ITE.SEQUENCIA AND");
      sqlBuf.append(" \tVAR.NUNOTA <> VAR.NUNOTAORIG AND");
      sqlBuf.append(" \tITE.USOPROD <> 'S' AND");
      sqlBuf.append(" \tITE.NUNOTA = CAB.NUNOTA");

      sqlStatement = dbConnection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

      resultSet = sqlStatement.executeQuery(sqlBuf.toString());

      if (resultSet.next()) {
        return resultSet.getBigDecimal(1);
      } else {
        return null;
      }
    } finally {
      if (sqlStatement != null) {
        sqlStatement.close();
      }
    }
  }

  /**
   * Busca as series do produto.
   *
   * @param numeroNota
   * @param sequencia  Número da nota e sequência do item.
   * @return As séries para a nota e produto.
   */
  private String buildSerieProduto(BigDecimal numeroNota, BigDecimal sequencia) throws Exception {
    Statement sqlStatement = null;
    ResultSet resultSet = null;
    StringBuffer bufSerie = new StringBuffer(512);

    try {
      StringBuffer sqlBuf = new StringBuffer(128);

      sqlBuf.append(" SELECT SERIE");
      sqlBuf.append(" FROM TGFSER");
      sqlBuf.append(" \tWHERE NUNOTA = " + numeroNota + " AND");
      sqlBuf.append(" \tSEQUENCIA = " + sequencia);

      sqlStatement = dbConnection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
      resultSet = sqlStatement.executeQuery(sqlBuf.toString());

      // Series are joined with commas, and the trailing comma is cut below, so "A1" and "B2" give
      // "A1,B2". With no rows the result is "".
      while (resultSet.next()) {
        bufSerie.append(resultSet.getString(1) + ",");
      }

      if (bufSerie.length() > 0) {
        bufSerie.setLength(bufSerie.length() - 1);
      }
    } finally {
      if (sqlStatement != null) {
        sqlStatement.close();
      }
    }

    return bufSerie.toString();
  }

  /**
   * Busca a descrição da safra do contrato da nota para o produto.
   *
   * @param numeroNota
   * @param codigoProduto
   * @return
   * @throws SQLException
   */
  private String getDescricaoSafra(BigDecimal numeroNota, BigDecimal codigoProduto) throws SQLException {
    PreparedStatement sqlStatement = null;
    ResultSet rset = null;

    try {
      StringBuffer sqlBuf = new StringBuffer(128);

      sqlBuf.append(" SELECT  ");
      sqlBuf.append(" \tSAF.DESCRICAO ");
      sqlBuf.append(" FROM ");
      sqlBuf.append(" \tTGFCAB CAB, ");
      sqlBuf.append(" \tTGFITE ITE, ");
      sqlBuf.append(" \tTCSCON CON, ");
      sqlBuf.append(" \tTGASAF SAF, ");
      sqlBuf.append(" \tTCSPSC PSC ");
      sqlBuf.append(" WHERE ");
      sqlBuf.append(" \tITE.NUNOTA = CAB.NUNOTA AND ");
      sqlBuf.append(" \tCON.NUMCONTRATO = CAB.NUMCONTRATO AND ");
      sqlBuf.append(" \tCON.CODPARC = CAB.CODPARC AND ");
      sqlBuf.append(" \tPSC.NUMCONTRATO = CAB.NUMCONTRATO AND ");
      sqlBuf.append(" \tPSC.CODPROD = ITE.CODPROD AND ");
      sqlBuf.append(" \tSAF.CODSAF = CON.CODSAF AND ");
      sqlBuf.append(" \tCAB.NUMCONTRATO IS NOT NULL AND ");
      sqlBuf.append(" \tCAB.NUNOTA = ? AND ");
      sqlBuf.append(" \tITE.CODPROD = ? AND ");
      sqlBuf.append(" \tCAB.NUMCONTRATO <> 0 AND ");
      sqlBuf.append(" \tCON.CODSAF IS NOT NULL ");

      // Returns null both when no contract, harvest or product link matches and when the harvest
      // description is blank.
      sqlStatement = dbConnection.prepareStatement(sqlBuf.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
      sqlStatement.setBigDecimal(1, numeroNota);
      sqlStatement.setBigDecimal(2, codigoProduto);
      rset = sqlStatement.executeQuery();

      if (!rset.next()) {
        return null;
      }

      return StringUtils.getEmptyAsNull(rset.getString(1));
    } finally {
      if (sqlStatement != null) {
        sqlStatement.close();
      }
    }
  }

  /**
   * Shortcut for the system-wide value stored under user code 0.
   */
  private Object getParameter(String chave, String tipo) throws IllegalArgumentException, SQLException {
    return getParameter(chave, BigDecimal.ZERO, tipo);
  }

  /**
   * Recupera o parâmetro do sistema através da chave e do tipo dela.
   *
   * @param chave  Chave do parâmetro do sistema. @see tipo
   * @param tipo   Constante que indica o tipo de parâmetro do sistema. São permitidos os tipos:
   *               {@link DanfeUtils#TEXTO}, {@link DanfeUtils#INTEIRO} e {@link DanfeUtils#LOGICO}.
   * @param codigoUsuario
   * @throws java.lang.IllegalArgumentException Se os tipos de parâmetros passados forem
   *                                            inválidos.
   * @throws java.sql.SQLException              Caso ocorra algum problema com o acesso ao banco de
   *                                            dados
   * @return Retorna o tipo correto para o parâmetro, sendo "TEXTO - String, INTEIRO - BigDecimal e
   *         LOGICO - Boolean" ou null se o parâmetro não existir.
   */
  private Object getParameter(String chave, BigDecimal codigoUsuario, String tipo) throws IllegalArgumentException, SQLException {
    if (StringUtils.getEmptyAsNull(tipo) == null) {
      throw SKError.registry(ERROR, "CORE_E04712", new IllegalArgumentException("DanfeUtils.getParameter: 'tipo' não pode ser nulo ou vazio!"));
    } else if ("TEXTO-LOGICO-INTEIRO".indexOf(tipo) < 0) {
      throw SKError.registry(ERROR, "CORE_E04711", new IllegalArgumentException("DanfeUtils.getParameter: o tipo '" + tipo + "' é inválido atualmente!"));
    }

    Statement sqlStatement = null;

    ResultSet rset = null;
    Object returnValue = null;

    try {
      StringBuffer sqlBuf = new StringBuffer(128);

      sqlBuf.append(" SELECT ");
      // The type name becomes the selected column, so TEXTO, LOGICO and INTEIRO must be real
      // TSIPAR columns.
      sqlBuf.append(StringUtils.rtrim(tipo));
      sqlBuf.append(" FROM TSIPAR");
      sqlBuf.append(" WHERE");
      sqlBuf.append(" CHAVE = '" + chave + "' AND CODUSU = " + codigoUsuario);

      sqlStatement = dbConnection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

      rset = sqlStatement.executeQuery(sqlBuf.toString());

      // A missing row leaves the result null. Callers that cast to Boolean or BigDecimal and unbox
      // will then throw NullPointerException.
      if (rset.next()) {
        if (TEXTO.equalsIgnoreCase(tipo)) {
          returnValue = rset.getString(1);
        } else if (INTEIRO.equalsIgnoreCase(tipo)) {
          returnValue = rset.getBigDecimal(1);
        } else if (LOGICO.equalsIgnoreCase(tipo)) {
          // Only "S" or "N", in any case, map to a Boolean. An empty or any other value also
          // returns null.
          String valorLogico = StringUtils.getEmptyAsNull(rset.getString(1));

          if ("S".equalsIgnoreCase(valorLogico)) {
            returnValue = Boolean.TRUE;
          } else if ("N".equalsIgnoreCase(valorLogico)) {
            returnValue = Boolean.FALSE;
          }
        }
      }
    } finally {
      if (sqlStatement != null) {
        sqlStatement.close();
      }
    }

    return returnValue;
  }

  /**
   * Verifica nas configurações complementares do item, se existe alguma especificação de volume
   * para o item e retorna a quantidade.
   *
   * @param codigoProduto
   * @param controleItem
   * @param quantidadeNegociada
   * @param codigoVolume
   * @return Retorna quantidade de volumes.
   */
  private String getQuantidadePacotes(BigDecimal codigoProduto, String controleItem, double quantidadeNegociada, String codigoVolume) throws IllegalArgumentException, SQLException {
    // The configured unit is only bound as the CODVOL filter. Comparing it with the item's unit
    // happens after the query.
    String codigoVolumePcte = (String) getParameter("UNIPACITEDANFE", TEXTO);
    PreparedStatement pstm = null;
    ResultSet rset = null;

    try {
      StringBuffer sqlBuf = new StringBuffer(128);

      sqlBuf.append(" SELECT");
      sqlBuf.append(" \tQUANTIDADE,");
      sqlBuf.append(" \tATIVO,");
      sqlBuf.append(" \tRTRIM(DIVIDEMULTIPLICA),");
      sqlBuf.append(" \tMULTIPVLR,");
      sqlBuf.append(" \tM3");
      sqlBuf.append(" FROM");
      sqlBuf.append(" \tTGFVOA");
      sqlBuf.append(" WHERE");
      sqlBuf.append(" \tCODPROD = ? AND");
      sqlBuf.append(" \tCODVOL = ? AND");
      sqlBuf.append(" \tCONTROLE = ? AND");
      sqlBuf.append(" \tATIVO = 'S'");

      pstm = dbConnection.prepareStatement(sqlBuf.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
      pstm.setBigDecimal(1, codigoProduto);
      pstm.setString(2, codigoVolumePcte);
      // An item without a lot is queried with a single space, the value stored for rows that are
      // not tied to a lot.
      pstm.setString(3, StringUtils.getEmptyAsNull(controleItem) != null ? controleItem : " ");

      rset = pstm.executeQuery();

      boolean hasNext = rset.next();

      // When no active row exists for the item's lot, the query is retried with the
      // lot-independent " " row.
      if (!hasNext && (StringUtils.getEmptyAsNull(controleItem) != null)) {
        pstm.setString(3, " ");
        rset = pstm.executeQuery();
        hasNext = rset.next();
      }

      // Conversion applies only when a row exists, the package unit is set and differs (ignoring
      // case) from the item's unit, and QUANTIDADE is positive and not 1. A factor of 1 would only
      // repeat the quantity.
      if (hasNext
          && (StringUtils.getEmptyAsNull(codigoVolumePcte) != null)
          && !codigoVolumePcte.equalsIgnoreCase(codigoVolume)
          && (rset.getDouble(1) > 0)
          && ((rset.getDouble(1) - 1) != 0)) {
        double quantidadePacotes;
        // Column 3 is RTRIM(DIVIDEMULTIPLICA), trimmed in SQL so "D " still matches.
        String operacao = rset.getString(3);

        // "D" divides and anything else multiplies: 120 units with factor 12 give 10 packages
        // ("10,00"), and 5 with factor 12 give 60 ("60,00").
        if ("D".equalsIgnoreCase(operacao) && (rset.getDouble(1) != 0)) {
          quantidadePacotes = (quantidadeNegociada / rset.getDouble(1));
        } else {
          quantidadePacotes = (quantidadeNegociada * rset.getDouble(1));
        }

        DecimalFormat qtdFormat = new DecimalFormat("###0.00", new DecimalFormatSymbols(new Locale("pt", "BR")));
        String stringQtdPctes = qtdFormat.format(quantidadePacotes);
        // The pt-BR amount is left-padded to six positions by StringUtils.padl and wrapped as
        // "(…Pct)".
        return "(" + StringUtils.padl(stringQtdPctes, 6) + "Pct)";
      } else {
        return "";
      }
    } finally {
      if (pstm != null) {
        pstm.close();
      }
    }

  }

  /**
   * Método para o totalizar o numero de pacotes
   *
   * @param nuNota - Nùmero da nota
   * @return - Valor total de pacotes dos itens da nota
   */
  private double totalizaPacotes(BigDecimal nuNota)
      throws Exception {

    Statement sqlStatement = null;
    ResultSet rsTGFITE = null;
    double acumQtdVolAlt = 0;

    try {
      StringBuffer sqlBuf = new StringBuffer(128);
      sqlBuf.append(" SELECT"
          + " ITE.CONTROLE AS ITECONTROLE,"
          + " ITE.CODVOL AS ITECODVOL,"
          + " ITE.QTDNEG\tAS ITEQTDNEG,"
          + " PROD.DESCRPROD AS PRODDESCRPROD,"
          + " PROD.CODPROD AS PRODCODPROD,"
          + " PROD.CODVOL  AS PRODCODVOL,"
          + " CASE"
          + " WHEN ITE.CODLOCALORIG <> 0 THEN"
          + " LOC.DESCRLOCAL"
          + " ELSE NULL"
          + " END AS DESCRLOCAL"
      );

      sqlBuf.append(" FROM TGFITE ITE");
      sqlBuf.append(" INNER JOIN TGFPRO PROD ON (ITE.CODPROD = PROD.CODPROD)");
      sqlBuf.append(" INNER JOIN TGFLOC LOC ON (ITE.CODLOCALORIG = LOC.CODLOCAL)");
      // Uses the same inner join on TGFLOC as getDescricaoItem, so items without a matching local
      // row are not counted.
      sqlBuf.append(" WHERE ITE.NUNOTA = " + nuNota);

      sqlStatement = dbConnection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
      rsTGFITE = sqlStatement.executeQuery(sqlBuf.toString());
      boolean hasTGFITE = rsTGFITE.next();

      while (hasTGFITE) {
        String codigoVolume = null;
        // Both parameters are read again for each item row. USARUNIDPADNFE must hold "S" or "N" or
        // the unboxing throws.
        String paramUNIPACITEDANTE = (String) getParameter("UNIPACITEDANFE", TEXTO);
        paramUNIPACITEDANTE = paramUNIPACITEDANTE == null ? "" : paramUNIPACITEDANTE;
        boolean paramUSARUNIDPADNFE = ((Boolean) getParameter("USARUNIDPADNFE", LOGICO)).booleanValue();

        if (paramUSARUNIDPADNFE) {
          codigoVolume = rsTGFITE.getString("PRODCODVOL");
        } else {
          codigoVolume = rsTGFITE.getString("ITECODVOL");
        }
        String controle = rsTGFITE.getString("ITECONTROLE");

        // The lot must be non-null. A blank lot becomes the single-space value used for rows that
        // are not tied to a lot.
        if ("".equals(controle.trim())) {
          controle = " ";
        }

        // Items already in the package unit, and every item when UNIPACITEDANFE is unset, add
        // nothing to the total.
        if (!"".equals(paramUNIPACITEDANTE) && !paramUNIPACITEDANTE.equals(codigoVolume)) {
          DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(rsTGFITE.getBigDecimal("PRODCODPROD"), paramUNIPACITEDANTE, controle);

          // Same factor rule as getQuantidadePacotes: the factor must be positive and not 1.
          if (volAltVO != null && volAltVO.asDouble("QUANTIDADE") > 0 && volAltVO.asDouble("QUANTIDADE") != 1) {
            // A bounded MathContext is needed because BigDecimal.divide without one throws
            // ArithmeticException on a non-terminating result such as 10 / 3. Here it gives 3.333…
            // to 64 digits.
            MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
            BigDecimal qtdNeg = BigDecimalUtil.getValueOrZero(rsTGFITE.getBigDecimal("ITEQTDNEG"));

            // Unlike getQuantidadePacotes, this comparison is case-sensitive, so only an uppercase
            // "D" divides.
            if ("D".equals(volAltVO.asString("DIVIDEMULTIPLICA"))) {
              qtdNeg = qtdNeg.divide(BigDecimalUtil.getValueOrZero(volAltVO.asBigDecimal("QUANTIDADE")), mathCtx);
            } else {
              qtdNeg = qtdNeg.multiply(BigDecimalUtil.getValueOrZero(volAltVO.asBigDecimal("QUANTIDADE")));
            }

            // Totals are summed as double. Two items converting to 10 and 2.5 packages give 12.5,
            // printed by the caller as "12,50".
            acumQtdVolAlt += qtdNeg.doubleValue();
          }
        }

        hasTGFITE = rsTGFITE.next();
      }
    } finally {
      if (sqlStatement != null) {
        sqlStatement.close();
      }
    }

    return acumQtdVolAlt;
  }

  /**
   * Retorna a expressão de ordenação dos itens conforme a opção informada.
   *
   * @param paramORDITENS
   * @return Expressão de ordenação, ou null se a opção não for reconhecida.
   */
  public static String getOrdItens(int paramORDITENS) {
    // The fragments use the aliases ITE and PRO, so the caller's query must alias items and
    // products that way. Any option outside 0–7 returns null.
    String orderBYItens = null;

    switch (paramORDITENS) {
      case 0:
        orderBYItens = "ITE.SEQUENCIA";
        break;
      case 1:
        orderBYItens = "PRO.DESCRPROD";
        break;
      case 2:
        orderBYItens = "PRO.LOCALIZACAO, PRO.DESCRPROD";
        break;
      case 3:
        orderBYItens = "ITE.CODPROD";
        break;
      case 4:
        orderBYItens = "PRO.CODGRUPOPROD, ITE.CODPROD";
        break;
      case 5:
        orderBYItens = "ITE.CODLOCALORIG, ITE.CODPROD";
        break;
      case 6:
        orderBYItens = "ITE.CODEXEC, ITE.SEQUENCIA";
        break;
      case 7:
        orderBYItens = "ITE.CODLOCALORIG, ITE.SEQUENCIA";
        break;
    }

    return orderBYItens;
  }
}
