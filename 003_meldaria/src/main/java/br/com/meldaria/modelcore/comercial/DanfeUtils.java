/*
 * Formats values for a printed invoice (postal codes, tax IDs, phone numbers, quantities, money
 * and the 44-digit access key). It also builds descriptive text for an invoice and its items by
 * querying tables through the JDBC connection passed to the constructor. Instance methods read
 * settings from TSIPAR through getParameter; those settings choose separators, the package unit,
 * which unit to compare and which extra blocks appear. An item description is built in a chain:
 * getDescricaoItem loads the item row, buildComplementosItem appends the entries listed in a
 * TSICONF configuration, and buildComplementoProduto appends product columns named by a parameter.
 * The nested ChaveContingencia builds a numeric key ending in a modulo 11 check digit. The
 * connection belongs to the caller and is never closed here.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.processors.AmbienteImpressaoNotaHelper;
import br.com.meldaria.modelcore.comercial.processors.EnvironmentProcessor;
import br.com.meldaria.modelcore.comercial.processors.PrintConfigurator;
import br.com.meldaria.modelcore.comercial.processors.TextPlainProcessor;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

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

/**
 * Static helpers only format their arguments; instance methods need the connection and read TSIPAR
 * settings with user code zero on every call, so setting changes show up without creating a new
 * instance.
 */
public class DanfeUtils
{
  /**
   * Emission type codes matched against the emissaoNfe argument of getChaveNfe; DANFE_SEGURANCA
   * and CONTINGENCIA_DPEC make it print the formatted key regardless of status.
   */
  public static final int SERVICO_SEFAZ = 1;
  public static final int DANFE_SEGURANCA = 2;
  public static final int SERVICO_SCAN = 3;
  public static final int CONTINGENCIA_DPEC = 4;
  
  /**
   * Accepted tipo values for getParameter; they also select the conversion: TEXTO gives a String,
   * INTEIRO a BigDecimal and LOGICO a Boolean.
   */
  private static final String TEXTO = "TEXTO";
  private static final String LOGICO = "LOGICO";
  private static final String INTEIRO = "INTEIRO";
  
  /**
   * Shared by every instance query; statements are opened on it and closed per method, while the
   * connection itself stays open.
   */
  private final Connection dbConnection;

  /**
   * Insertion-ordered map from configuration entry names to column names; it is static, so a
   * change made through it is seen by every instance.
   */
  private static Map<String, String> COMPLEMENTOS_ITEM = new LinkedHashMap<String, String>();
  static
  {
    COMPLEMENTOS_ITEM.put("CARACTERISTICAS", "CARACTERISTICAS");
    COMPLEMENTOS_ITEM.put("COMPLEMENTO", "COMPLDESC");
    COMPLEMENTOS_ITEM.put("MARCA", "MARCA");
    COMPLEMENTOS_ITEM.put("LOCAL", "DESCRLOCAL");
    COMPLEMENTOS_ITEM.put("CONTROLE", "CONTROLE");
  }
  
  /**
   * No query runs here; the connection is only stored and is used by later calls.
   */
  public DanfeUtils(final Connection dbConnection)
  {
    this.dbConnection = dbConnection;
  }
  
  /**
   * Only an input of exactly eight characters is masked, e.g. "12345678" fills the eight # slots
   * of the pattern; any other length is returned unchanged, and a null input throws
   * NullPointerException at length().
   */
  public static String formatCEP(final String cep)
  {
    StringFormat cepFormat = new StringFormat();
    cepFormat.setPattern("##.###-###");
    if (cep.length() == 8)
    {
      return cepFormat.format(cep);
    }
    return cep;
  }

  /**
   * The branch is chosen only by length: 14 characters go to the CNPJ formatter, 11 to the CPF
   * formatter, anything else (including already punctuated text) is returned as given; null throws
   * NullPointerException.
   */
  public static String formatCgcCpf(final String cgc_cpf)
  {
    if (cgc_cpf.length() == 14)
    {
      return StringUtils.toCNPJ(cgc_cpf);
    }
    else if (cgc_cpf.length() == 11)
    {
      return StringUtils.toCPF(cgc_cpf);
    }
    return cgc_cpf;
  }

  /**
   * longValue drops the fraction toward zero before formatting, so 1234567.9 prints as 1234567
   * with the default locale's grouping separator between each group of three digits.
   */
  public static String formatNumeroNota(final BigDecimal numeroNota)
  {
    DecimalFormat decFormat = new DecimalFormat("###,###,##0");
    return decFormat.format(numeroNota.longValue());
  }

  /**
   * The package unit setting only acts as a switch here: when it is set the value gets two fixed
   * decimals via "##,###.00" (0.5 prints ".50", with no leading zero), otherwise BigDecimal's own
   * text is returned, e.g. "12.500".
   */
  public String formataQtdeTransp(final BigDecimal quantTransp) throws Exception
  {
    String codigoVolumePcte = (String) getParameter(
        "UNIPACITEDANFE",
        TEXTO);
    String qtdeFomatada = String.valueOf(quantTransp);
    if (codigoVolumePcte != null)
    {
      DecimalFormat df = new DecimalFormat("##,###.00");
      qtdeFomatada = df.format(quantTransp.doubleValue());
    }

    return qtdeFomatada;
  }

  /**
   * Rejects null, caps the decimals at four, and takes the mask from the _MQTD setting when zero
   * or fewer decimals are asked for, falling back to "##,###.00" if that setting is absent.
   */
  public String formatQuantidade(BigDecimal quantidade, int casasDecimais) throws Exception
  {
    if (quantidade == null)
    {
      throw new RuntimeException(DanfeUtils.class.getName()
          + ".formatQuantidade: quantidade inv\u00e1lida!");
    }

    if (casasDecimais > 4)
    {
      casasDecimais = 4;
    }

    String mascDecQtdProduto;

    if (casasDecimais <= 0)
    {
      mascDecQtdProduto = (String) getParameter(
          "_MQTD",
          TEXTO);
    }
    else
    {
      // For 3 decimals buildMascara yields "#,##0.000", so 2.34567 prints as 2.345 after the
      // truncation set below.
      mascDecQtdProduto = buildMascara(casasDecimais);
    }

    DecimalFormat df = new DecimalFormat(mascDecQtdProduto == null ? "##,###.00"
        : mascDecQtdProduto);
    // DOWN truncates instead of rounding, e.g. 1.999 with two decimals prints 1.99; the value
    // passes through a double first, so very long values can lose precision before formatting.
    df.setRoundingMode(RoundingMode.DOWN);
    return df.format(quantidade.doubleValue());
  }

  /**
   * Same as the labelled form with no prefix; the null label turns into an empty string there.
   */
  public static String formatTelefone(final String numeroTelefone)
  {
    return formatTelefone(null, numeroTelefone);
  }

  /**
   * Blank or null input gives ""; otherwise leading zeros and all spaces are dropped, other
   * characters are kept, and the label is prefixed. Example: "011 3456 7890" becomes "1134567890",
   * which has 10 characters and so takes the "##-####-####" pattern; 11 or more characters take
   * the "##-#####-####" pattern.
   */
  public static String formatTelefone(String label, final String numeroTelefone)
  {
    if (numeroTelefone == null || numeroTelefone.trim().length() <= 0)
    {
      return "";
    }
    // skip leading zeros
    int i = -1;
    // Starting at -1 lets the first pass land on index 0; the loop stops at the first non-zero
    // character or at the end, so an all-zero input leaves an empty buffer.
    do
    {
      i++;
    } while (i < numeroTelefone.length() && numeroTelefone.charAt(i) == '0');
    StringBuffer telefoneBuffer = new StringBuffer(16);
    for (; i < numeroTelefone.length(); i++)
    {
      if (numeroTelefone.charAt(i) != ' ')
      {
        telefoneBuffer.append(numeroTelefone.charAt(i));
      }
    }
    label = StringUtils.getNullAsEmpty(label);
    return label
        + new StringFormat().format(
            telefoneBuffer.toString(),
            telefoneBuffer.length() <= 10 ? "##-####-####"
                : "##-#####-####");
  }

  /**
   * Builds an integer mask with grouping, then adds the decimal point only before the first zero:
   * 0 gives "#,##0", 2 gives "#,##0.00".
   */
  private static String buildMascara(final int casasDecimais)
  {
    StringBuffer buf = new StringBuffer(16);
    buf.append("#,##0");
    for (int i = 0; i < casasDecimais; i++)
    {
      if (i == 0)
      {
        buf.append(".");
      }
      buf.append("0");
    }
    return buf.toString();
  }

  /**
   * Unlike formatQuantidade there is no cap on the decimals; negative counts and null values throw
   * RuntimeException, and digits beyond the mask are truncated by RoundingMode.DOWN.
   */
  public static String formatValor(final BigDecimal valor, final int casasDecimais)
  {
    if (valor == null)
    {
      throw new RuntimeException(DanfeUtils.class.getName()
          + ".formatValor: valor inv\u00e1lido!");
    }

    if (casasDecimais < 0)
    {
      throw new RuntimeException(DanfeUtils.class.getName()
          + ".formatValor: n\u00famero de casas decimais inv\u00e1lido!");
    }

    DecimalFormat df = new DecimalFormat(buildMascara(casasDecimais));
    df.setRoundingMode(RoundingMode.DOWN);
    return df.format(valor.doubleValue());
  }

  /**
   * Returns a blank when either argument is null or when the trimmed freight type is "N" in any
   * case, e.g. "n " gives ""; any other type prints the value with two decimals.
   */
  public static String formatValorFrete(final BigDecimal valorFrete, final String tipoFrete)
  {
    DecimalFormat decimalFormat = new DecimalFormat("#,##0.00");

    if ((tipoFrete != null) && (valorFrete != null))
    {
      if (!"N".equalsIgnoreCase(tipoFrete.trim()))
      {
        return decimalFormat.format(valorFrete.doubleValue());
      }
    }

    return "";
  }

  /**
   * null passes through; otherwise every angle bracket is removed anywhere in the text and the
   * result is trimmed, e.g. " <abc> " becomes "abc".
   */
  public static String removeSinalMaiorMenor(String s)
  {
    if (s == null)
    {
      return null;
    }

    s = s.replaceAll("<", "");
    s = s.replaceAll(">", "");
    return s.trim();
  }

  /**
   * Builds the contingency key without a mask; the constructor throws IllegalArgumentException if
   * any argument is null.
   */
  public static String getChaveContigencia(final BigDecimal codigoUfIbge, final String cpfCnpj,
      final BigDecimal valorNota, final BigDecimal baseICMS, final BigDecimal baseST,
      final Timestamp dataEmissao)
  {
    ChaveContingencia chave = new ChaveContingencia(codigoUfIbge, cpfCnpj, valorNota, baseICMS,
        baseST, dataEmissao);
    return chave.toString();
  }

  /**
   * Same key as the unmasked overload, but the digits including the check digit are laid out with
   * the given StringFormat pattern.
   */
  public static String getChaveContigencia(final BigDecimal codigoUfIbge, final String cpfCnpj,
      final BigDecimal valorNota, final BigDecimal baseICMS, final BigDecimal baseST,
      final Timestamp dataEmissao, final String mascara)
  {
    ChaveContingencia chave = new ChaveContingencia(codigoUfIbge, cpfCnpj, valorNota, baseICMS,
        baseST, dataEmissao, mascara);
    return chave.toString();
  }

  /**
   * The 44-digit key is grouped in eleven blocks of four. Only when emissaoNfe is non-null and is
   * neither DANFE_SEGURANCA nor CONTINGENCIA_DPEC does the status decide the text: "A" returns the
   * key, E, D, R and V return fixed messages, and anything else returns the not-sent message.
   */
  public static String getChaveNfe(String chaveNfe, final BigDecimal emissaoNfe, String statusNfe)
  {
    StringFormat formatoChaveNfe = new StringFormat();
    formatoChaveNfe.setPattern("#### #### #### #### #### #### #### #### #### #### ####");
    String chaveNfeFormatada = formatoChaveNfe.format(chaveNfe);

    if ((emissaoNfe != null) && (emissaoNfe.intValue() != DANFE_SEGURANCA)
        && (emissaoNfe.intValue() != CONTINGENCIA_DPEC))
    {
      // Null becomes "", and case and surrounding spaces are ignored, so " a " is treated as "A";
      // an empty status reaches the final message.
      statusNfe = StringUtils.getNullAsEmpty(statusNfe).trim().toUpperCase();
      if ("A".equals(statusNfe))
      {
        return chaveNfeFormatada;
      }

      if ("E".equals(statusNfe))
      {
        return "AGUARDANDO AUTORIZA\u00c7\u00c3O";
      }

      if ("D".equals(statusNfe))
      {
        return "DENEGADA";
      }

      if ("R".equals(statusNfe))
      {
        return "REJEITADA";
      }

      if ("V".equals(statusNfe))
      {
        return "COM ERRO DE VALIDA\u00c7\u00c3O";
      }

      return "N\u00c3O ENVIADA PEDINDO AUTORIZA\u00c7\u00c3O";

    }

    return chaveNfeFormatada;
  }

  /**
   * Concatenates, in this order, the package total, the standard observations, the free-text
   * observation, tax base amounts and finally the text produced by the invoice's data template.
   * Each piece ends with the separator setting.
   */
  public String buildComplementoAdicionais(final BigDecimal nuRfe, final BigDecimal nuNota)
      throws Exception
  {
    // When SEPINFORMDANFE is set it is trimmed, so a stored " | " becomes "|"; only the default
    // keeps its surrounding spaces.
    String paramSEPARADOR = getParameter("SEPINFORMDANFE", TEXTO) != null ? ((String) getParameter(
        "SEPINFORMDANFE",
        TEXTO)).trim()
        : " | ";

    // ENVOBSPADNFE must hold S or N; any other value makes getParameter return null and the
    // unboxing throws NullPointerException.
    boolean paramENVOBSPADNFE = ((Boolean) getParameter(
        "ENVOBSPADNFE",
        LOGICO)).booleanValue();

    // Fixed pt-BR symbols give a decimal comma with no grouping regardless of the server locale,
    // e.g. 1234.5 prints as 1234,50.
    DecimalFormat vlrFormat = new DecimalFormat("###0.00", new DecimalFormatSymbols(new Locale(
        "pt",
        "BR")));
    String compAdicionais = "";


    // The sum comes from every item converted to the package unit; with a total of 12.5 the text
    // reads "(Totalizando 12,50 Pacotes)." followed by the separator.
    double totalPacotes = totalizaPacotes(nuNota);
    if (totalPacotes > 0)
    {
      compAdicionais = "(Totalizando " + vlrFormat.format(totalPacotes) + " Pacotes)."
          + paramSEPARADOR;
    }

    PreparedStatement pstm = null;
    ResultSet rset = null;

    try
    {
      StringBuffer sqlBuf = new StringBuffer(128);

      sqlBuf.append(" SELECT CAB.CODOBSPADRAO,CAB.OBSERVACAO,CAB.TIPMOV,ITE.BASESTANT,ITE.BASESTUFDEST,ITE.VLRICMSUFDEST");
      sqlBuf.append(" FROM");
      sqlBuf.append(" TGFCAB CAB");
      sqlBuf.append(" INNER JOIN TGFITE ITE ON (ITE.NUNOTA = CAB.NUNOTA)");
      sqlBuf.append(" WHERE");
      sqlBuf.append(" CAB.NUNOTA = ?");

      pstm = dbConnection.prepareStatement(
          sqlBuf.toString(),
          ResultSet.TYPE_FORWARD_ONLY,
          ResultSet.CONCUR_READ_ONLY);

      pstm.setBigDecimal(1, nuNota);
      rset = pstm.executeQuery();
      // Only the first row of the header-item join is read, so the three tax amounts come from
      // whichever item the database returns first; a note with no items adds nothing here.
      if (rset.next())
      {
        // getObservacaoPadrao re-reads ENVOBSPADNFE itself and returns "" when it is off, so this
        // call is harmless in that case.
        compAdicionais += getObservacaoPadrao(rset.getInt("CODOBSPADRAO"), nuNota);

        if (paramENVOBSPADNFE && !StringUtils.getNullAsEmpty(rset.getString("OBSERVACAO")).equals(
            ""))
        {
          compAdicionais += rset.getString("OBSERVACAO") + paramSEPARADOR;
        }

        // Movement type T uses different labels, and in that branch the destination-state base is
        // printed without a label; each amount is added only when it is non-zero.
        if (!rset.getString("TIPMOV").equals("T"))
        {
          if (rset.getDouble("BASESTANT") != 0)
          {
            compAdicionais += "Base ST Opera\u00e7\u00e3o Anterior "
                + vlrFormat.format(rset.getDouble("BASESTANT")) + paramSEPARADOR;
          }

          if (rset.getDouble("BASESTUFDEST") != 0)
          {
            compAdicionais += "Base ST em Favor da UF de Destino "
                + vlrFormat.format(rset.getDouble("BASESTUFDEST")) + paramSEPARADOR;
          }

          if (rset.getDouble("VLRICMSUFDEST") != 0)
          {
            compAdicionais += "ICMS Devido na UF de Destino "
                + vlrFormat.format(rset.getDouble("VLRICMSUFDEST")) + paramSEPARADOR;
          }
        }
        else
        {
          if (rset.getDouble("BASESTANT") != 0)
          {
            compAdicionais += "Base ICMS ST " + vlrFormat.format(rset.getDouble("BASESTANT"))
                + paramSEPARADOR;
          }

          if (rset.getDouble("BASESTUFDEST") != 0)
          {
            compAdicionais += vlrFormat.format(rset.getDouble("BASESTUFDEST")) + paramSEPARADOR;
          }

          if (rset.getDouble("VLRICMSUFDEST") != 0)
          {
            compAdicionais += "Valor ICMS " + vlrFormat.format(rset.getDouble("VLRICMSUFDEST"))
                + paramSEPARADOR;
          }
        }
      }
    }
    finally
    {
      // Closing the statement also closes the result set it produced, as JDBC defines.
      if (pstm != null)
      {
        pstm.close();
      }
    }

    // The template text is appended last, so it follows all separator-terminated pieces.
    compAdicionais += getDadosAdicionaisNfe(nuNota);

    return compAdicionais;
  }

  /**
   * The currency sign in the pattern is replaced by the default locale's currency symbol, and the
   * value gets two decimals with grouping.
   */
  public static String getCurrency(final BigDecimal valor)
  {
    DecimalFormat decFormat = new DecimalFormat("\u00a4 #,##0.00");
    return decFormat.format(valor);
  }

  /**
   * A zero template code on the operation type (TipoOperacao.CODMODDAD) means no template, and ""
   * is returned. Otherwise the template row is loaded, its file is run through the text processor
   * for this invoice, and the generated document is returned. A missing template row becomes
   * IllegalStateException, while a failed header lookup propagates as is.
   */
  public String getDadosAdicionaisNfe(final BigDecimal nuNota) throws Exception
  {
    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
    String dadosAdicionais = null;
    BigDecimal modeloDadosAdicionais = cabVO.asBigDecimalOrZero("TipoOperacao.CODMODDAD");

    if (modeloDadosAdicionais.intValue() != 0)
    {
      DynamicVO modeloNotaVO = null;
      try
      {
        modeloNotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
            "ModeloNotaFiscal",
            modeloDadosAdicionais);
      }
      catch (FinderException e)
      {
        throw new IllegalStateException("N\u00e3o foi poss\u00edvel encontrar o Modelo de Danfe!");
      }

      // An empty or missing models folder becomes null; File with a null parent resolves the name
      // like the one-argument constructor, i.e. against the working directory.
      String pastaModelos = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("os.diretorio.modelos"));
      // Only the file name of CAMINHO is used below, e.g. "/modelos/antigos/nota.txt" is read as
      // "nota.txt" inside the models folder.
      File caminhoTxt = new File(modeloNotaVO.asString("CAMINHO"));
      InputStream in = null;

      try
      {
        // the template is read from the models folder, by file name only
        in = new FileInputStream(new File(pastaModelos, caminhoTxt.getName()));
        // The processor is built from the stream, and the helper is built from the prepared text
        // for this invoice. The printer type and the macro listeners are set up before run, which
        // produces the document.
        TextPlainProcessor txtProcessor = TextPlainProcessor.newInstance(in);
        AmbienteImpressaoNotaHelper ambImp = AmbienteImpressaoNotaHelper.build(
            nuNota,
            txtProcessor.getPreparedTextPlain());
        EnvironmentProcessor enviroment = ambImp.getEnvironment();
        PrintConfigurator.configure(enviroment, modeloNotaVO.asString("TIPOIMPRESSORA"));
        txtProcessor.addAllMacroIterateEventListener(ambImp.getMacroEventLisneters());
        TextPlainProcessor.TextPlainResult txtResult = txtProcessor.run(enviroment);
        dadosAdicionais = txtResult.getDocument();
      }
      finally
      {
        // The template stream is closed even when processing throws.
        if (in != null)
        {
          in.close();
        }
      }
    }

    return StringUtils.getNullAsEmpty(dadosAdicionais);
  }

  /**
   * Returns the product name, a space, the package text (possibly empty) and the configured
   * complements. Every failure is wrapped in RuntimeException, including the not-found case.
   */
  public String getDescricaoItem(final BigDecimal numeroNota, final BigDecimal sequenciaItem)
      throws SQLException
  {
    StringBuffer descricaoItemBuf = new StringBuffer(512);
    Statement sqlStatement = null;
    ResultSet rset = null;

    try
    {
      StringBuffer sqlBuf = new StringBuffer(512);

      sqlBuf.append(" SELECT");
      sqlBuf.append("		CAB.CODEMP 		 		AS CABCODEMP,");
      sqlBuf.append("		CAB.TIPMOV 		 		AS CABTIPMOV,");
      sqlBuf.append("		CAB.NUMCONTRATO 	AS CABNUMCONTRATO,");
      sqlBuf.append("		ITE.NUNOTA 		 			AS ITENUNOTA,");
      sqlBuf.append("		ITE.SEQUENCIA		 		AS ITESEQUENCIA,");
      sqlBuf.append("		ITE.CODEMP 		 			AS ITECODEMP,");
      sqlBuf.append("		ITE.CODLOCALORIG 	AS ITECODLOCALORIG,");
      sqlBuf.append("		ITE.CONTROLE		 		AS ITECONTROLE,");
      sqlBuf.append("		ITE.CODVOL 		 			AS ITECODVOL,");
      sqlBuf.append("		ITE.QTDNEG			 		AS ITEQTDNEG,");
      sqlBuf.append("		PROD.DESCRPROD		 	AS PRODDESCRPROD,");
      sqlBuf.append("		PROD.CODPROD 		 		AS PRODCODPROD,");
      sqlBuf.append("		PROD.CODVOL 		 		AS PRODCODVOL,");
      sqlBuf.append("		PROD.CARACTERISTICAS AS PRODCARACTERISTICAS,");
      sqlBuf.append("		PROD.COMPLDESC		 	AS PRODCOMPLDESC,");
      sqlBuf.append("		PROD.MARCA			 	AS PRODMARCA,");
      sqlBuf.append("		PROD.TIPCONTEST		 	AS PRODTIPCONTEST,");
      sqlBuf.append("		CASE");
      sqlBuf.append("			WHEN ITE.CODLOCALORIG <> 0 THEN");
      sqlBuf.append("				LOC.DESCRLOCAL");
      sqlBuf.append("			ELSE NULL");
      sqlBuf.append("		END AS DESCRLOCAL");
      sqlBuf.append(" FROM TGFITE ITE");
      sqlBuf.append(" INNER JOIN TGFPRO PROD ON (ITE.CODPROD = PROD.CODPROD)");
      // Inner joins are used, so an item whose origin location has no TGFLOC row is reported as
      // not found.
      sqlBuf.append(" INNER JOIN TGFLOC LOC ON (ITE.CODLOCALORIG = LOC.CODLOCAL)");
      sqlBuf.append(" INNER JOIN TGFCAB CAB ON (ITE.NUNOTA = CAB.NUNOTA)");
      sqlBuf.append(" WHERE");
      sqlBuf.append(" 	ITE.NUNOTA = " + numeroNota + " AND");
      sqlBuf.append(" 	ITE.SEQUENCIA = " + sequenciaItem);

      sqlStatement = dbConnection.createStatement(
          ResultSet.TYPE_FORWARD_ONLY,
          ResultSet.CONCUR_READ_ONLY);

      rset = sqlStatement.executeQuery(sqlBuf.toString());

      if (!rset.next())
      {
        // This SQLException is caught by the block below and rethrown as a RuntimeException
        // carrying it as its cause.
        throw new SQLException("Item [" + numeroNota + "," + sequenciaItem + "] n\u00e3o encontrado.");
      }

      String codigoVolume = null;

      // USARUNIDPADNFE decides whether the product's default unit or the item's own unit is
      // compared with the package unit, e.g. with S an item sold in a unit other than the product
      // default is judged by the default.
      boolean usarVolumePadraoNfe = ((Boolean) getParameter(
          "USARUNIDPADNFE",
          LOGICO)).booleanValue();

      if (usarVolumePadraoNfe)
      {
        codigoVolume = rset.getString("PRODCODVOL");
      }
      else
      {
        codigoVolume = rset.getString("ITECODVOL");
      }

      String complementosItem = buildComplementosItem(rset);

      // The quantity is passed as a double and converted to packages only when the compared unit
      // differs from the configured package unit.
      String pacotes = getQuantidadePacotes(rset.getBigDecimal("PRODCODPROD"), rset.getString("ITECONTROLE"), rset.getDouble("ITEQTDNEG"), codigoVolume);

      descricaoItemBuf = new StringBuffer(512);
      descricaoItemBuf.append(rset.getString("PRODDESCRPROD"));
      descricaoItemBuf.append(" " + (pacotes != null ? pacotes
          : ""));
      descricaoItemBuf.append(complementosItem);

      return descricaoItemBuf.toString();
    }
    catch (Exception e)
    {
      throw new RuntimeException(getClass().getName()
          + ": erro ao formatar descri\u00e7\u00e3o de item da nota", e);
    }
    finally
    {
      if (sqlStatement != null)
      {
        sqlStatement.close();
      }
    }
  }

  /**
   * The words come from Extenso and are uppercased as a whole.
   */
  public static String getExtenso(final BigDecimal valor)
  {
    Extenso ext = new Extenso(valor);
    return ext.toString().toUpperCase();
  }

  /**
   * The builder writes each value as space, separator, space, value, so trimming removes the
   * leading space of the first one; null product codes give "".
   */
  public String getComplementoProduto(final BigDecimal codigoProduto) throws Exception
  {
    StringBuffer buffer = new StringBuffer(128);

    buildComplementoProduto(codigoProduto, buffer);

    return buffer.toString().trim();
  }

  /**
   * Output starts with the sale type and " | ". Each financial row adds " Dup=<note number padded
   * to 9>-<installment padded to 2> Venc=dd/MM/yyyy Valor=<amount>", numbered 01, 02 and so on in
   * title-indicator and due-date order. Rows flagged paid get "[pago] | ". The last "|" is then
   * blanked; the one after the sale type always exists, so lastIndexOf never returns -1.
   */
  public String getFaturas(final BigDecimal numeroNota, final String descTipoVenda,
      final BigDecimal codEmp) throws SQLException
  {
    StringBuffer fatura = new StringBuffer(256);
    Statement sqlStatement = null;
    ResultSet resultSet = null;

    // TIPTITCREDCLI must exist, or intValue on null throws; DESFINPGCOMPDNF must be S or N for the
    // same reason.
    int paramTIPTITCREDCLI = ((BigDecimal) getParameter(
        "TIPTITCREDCLI",
        INTEIRO)).intValue();
    boolean paramDESFINPGCOMPDNF = ((Boolean) getParameter(
        "DESFINPGCOMPDNF",
        LOGICO)).booleanValue();

    try
    {
      StringBuffer sqlBuf = new StringBuffer(256);

      sqlBuf.append("SELECT TIT.INDTIT,");
      sqlBuf.append(" FIN.NUFIN,");
      sqlBuf.append(" FIN.DESDOBRAMENTO,");
      sqlBuf.append(" FIN.VLRDESDOB,");
      sqlBuf.append(" FIN.DTVENC,");
      sqlBuf.append(" FIN.NUMNOTA,");
      sqlBuf.append(" FIN.CODTIPTIT,");
      sqlBuf.append(" FIN.DHBAIXA");
      sqlBuf.append(" FROM TGFFIN FIN, TGFTIT TIT");
      sqlBuf.append(" WHERE FIN.NUNOTA = " + numeroNota);
      sqlBuf.append(" AND FIN.CODEMP = " + codEmp);
      sqlBuf.append(" AND FIN.CODTIPTIT = TIT.CODTIPTIT");
      // Rows whose split type is F or K are left out, while a null split type is kept.
      sqlBuf.append(" AND (FIN.DESDOBDUPL IS NULL OR FIN.DESDOBDUPL NOT IN ('F', 'K'))");
      sqlBuf.append(" ORDER BY TIT.INDTIT, FIN.DTVENC");

      sqlStatement = dbConnection.createStatement(
          ResultSet.TYPE_FORWARD_ONLY,
          ResultSet.CONCUR_READ_ONLY);
      resultSet = sqlStatement.executeQuery(sqlBuf.toString());

      fatura.append(descTipoVenda + " | ");
      int parcela = 1;

      while (resultSet.next())
      {
        StringBuffer linhaFatura = new StringBuffer(32);
        // Columns are read by position: 6 is NUMNOTA, 5 DTVENC and 4 VLRDESDOB, so the select list
        // order must stay as built above.
        linhaFatura.append(" Dup=" + StringUtils.stringZero(resultSet.getBigDecimal(6), 9) + "-"
            + StringUtils.stringZero(parcela++, 2));

        linhaFatura.append(" Venc="
            + StringUtils.formatTimestamp(resultSet.getTimestamp(5), "dd/MM/yyyy"));

        linhaFatura.append(" Valor="
            + BigDecimalUtil.toCurrency(BigDecimalUtil.getValueOrZero(resultSet.getBigDecimal(4))));

        // The paid mark needs three things: the setting enabled, a settlement date present and the
        // title type equal to TIPTITCREDCLI; other rows end without a separator and are joined
        // only by the leading space of " Dup=".
        if ((paramDESFINPGCOMPDNF)
            && (resultSet.getTimestamp("DHBAIXA") != null)
            && (resultSet.getInt("CODTIPTIT") == paramTIPTITCREDCLI))
        {
          linhaFatura.append("[pago] | ");
        }

        fatura.append(linhaFatura);
      }

      fatura.setCharAt(fatura.lastIndexOf("|"), ' ');

      return fatura.toString();
    }
    catch (Exception e)
    {
      throw new RuntimeException(getClass().getName()
          + ": erro ao processar faturas da nota.", e);
    }
    finally
    {
      if (sqlStatement != null)
      {
        sqlStatement.close();
      }
    }
  }

  /**
   * Returns the number of the origin order linked to the item, or null when there is no link.
   */
  public BigDecimal getNumeroPedido(final BigDecimal numeroNota, final BigDecimal sequencia)
      throws Exception
  {
    return buildNumeroPedido(numeroNota, sequencia);
  }


  /**
   * Returns "" unless ENVOBSPADNFE is on. Otherwise it adds the header's standard observation
   * (when the code is non-zero and found) and then the observation of each item whose code is
   * non-zero, each line trimmed and followed by the separator. A code used by several items is
   * added once per item.
   */
  public String getObservacaoPadrao(final int codObsPadrao, final BigDecimal nuNota)
      throws Exception
  {
    String result = "";

    String paramSEPARADOR = getParameter("SEPINFORMDANFE", TEXTO) != null ? ((String) getParameter(
        "SEPINFORMDANFE",
        TEXTO)).trim()
        : " | ";

    boolean paramENVOBSPADNFE = ((Boolean) getParameter(
        "ENVOBSPADNFE",
        LOGICO)).booleanValue();

    if (paramENVOBSPADNFE)
    {
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

      DynamicVO observacaoNFVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
          "ObservacaoNotasFiscais",
          new Object[] { BigDecimalUtil.valueOf(codObsPadrao) });

      if ((codObsPadrao != 0) && (observacaoNFVO != null))
      {
        // The split pattern matches a line feed followed by a carriage return, so text broken only
        // by carriage returns stays as one piece; a null observation yields one empty piece, i.e.
        // just a separator.
        String[] lisObs = (observacaoNFVO.asString("OBSERVACAO") != null ? observacaoNFVO.asString(
            "OBSERVACAO").split("\\n\\r")
            : "".split("\\n\\r"));

        for (int i = 0; i < lisObs.length; i++)
        {
          result += lisObs[i].trim() + paramSEPARADOR;
        }
      }

      FinderWrapper finder = new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { nuNota });
      Collection itens = dwfEntityFacade.findByDynamicFinderAsVO(finder);
      Iterator iterator = itens.iterator();
      DynamicVO itemVO;
      while (iterator.hasNext())
      {
        itemVO = (DynamicVO) iterator.next();
        if (itemVO.asInt("CODOBSPADRAO") != 0)
        {
          observacaoNFVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
              "ObservacaoNotasFiscais",
              new Object[] { itemVO.asBigDecimal("CODOBSPADRAO") });

          if (observacaoNFVO != null)
          {
            String[] lisObs = observacaoNFVO.asString("OBSERVACAO") != null ? observacaoNFVO.asString("OBSERVACAO").split("\\n\\r")
                : "".split("\\n\\r");
            // split returns an empty array only when the text consists solely of delimiter pairs,
            // e.g. "\n\r"; splitting that on "\r" gives a single "\n", which trims to "" and so
            // adds only a separator.
            if (lisObs.length == 0)
            {
              lisObs = observacaoNFVO.asString("OBSERVACAO") != null ? observacaoNFVO.asString(
                  "OBSERVACAO").split("\r")
                  : "".split("\r");
            }

            for (int i = 0; i < lisObs.length; i++)
            {
              result += lisObs[i].trim() + paramSEPARADOR;
            }
          }
        }
      }

    }

    return result;
  }

  /**
   * Returns the item's serial numbers joined by commas, or "" when there are none.
   */
  public String getSerieProduto(final BigDecimal numeroNota, final BigDecimal sequencia)
      throws Exception
  {
    return buildSerieProduto(numeroNota, sequencia);
  }

  /**
   * Looks up a stock validity date for the company, product, location and control in TGFEST,
   * skipping null dates; only the first matching row is used and returned as dd/MM/yyyy, or null
   * when no row matches.
   */
  private String builDataValidade(final BigDecimal codigoProduto, final BigDecimal codigoEmpresa,
      final BigDecimal codigoLocal, final String controle) throws SQLException
  {
    PreparedStatement sqlStatement = null;
    ResultSet rsetData = null;

    try
    {
      StringBuffer sql = new StringBuffer(128);

      sql.append(" SELECT DTVAL ");
      sql.append(" FROM TGFEST ");
      sql.append(" WHERE ");
      sql.append(" 	CODEMP   = ? AND ");
      sql.append(" 	CODPROD  = ? AND ");
      sql.append(" 	CODLOCAL = ? AND ");
      sql.append(" 	CONTROLE = ? AND ");
      sql.append(" 	DTVAL IS NOT NULL ");

      sqlStatement = dbConnection.prepareStatement(
          sql.toString(),
          ResultSet.TYPE_FORWARD_ONLY,
          ResultSet.CONCUR_READ_ONLY);
      // Placeholder order here is company then product, matching this query's WHERE clause and
      // unlike buildDataFabricacao's.
      sqlStatement.setBigDecimal(1, codigoEmpresa);
      sqlStatement.setBigDecimal(2, codigoProduto);
      sqlStatement.setBigDecimal(3, codigoLocal);
      sqlStatement.setString(4, controle);
      rsetData = sqlStatement.executeQuery();

      if (!rsetData.next())
      {
        return null;
      }

      SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
      return dateFormat.format(rsetData.getTimestamp("DTVAL"));
    }
    finally
    {
      if (sqlStatement != null)
      {
        sqlStatement.close();
      }
    }

  }

  /**
   * Appends " <separator> <value>" for each non-null TGFPRO column named in CPLPRODDANFE, in the
   * order listed. A null product code, a missing product row or an unset parameter appends
   * nothing. The separator defaults to a single space here, not " | ".
   */
  private void buildComplementoProduto(final BigDecimal codigoProduto, final StringBuffer result)
      throws Exception, Exception
  {
    PreparedStatement pstm = null;
    StringBuffer sqlBuf = new StringBuffer(64);

    String SEPARADOR = getParameter("SEPINFORMDANFE", TEXTO) != null ? ((String) getParameter(
        "SEPINFORMDANFE",
        TEXTO)).trim()
        : " ";

    if (codigoProduto != null)
    {
      sqlBuf.setLength(0);
      sqlBuf.append("SELECT * FROM TGFPRO WHERE CODPROD = ?");
      pstm = dbConnection.prepareStatement(sqlBuf.toString());
      pstm.setBigDecimal(1, codigoProduto);
      ResultSet rsProd = pstm.executeQuery();
      if (rsProd.next())
      {
        ResultSetMetaData metadata = rsProd.getMetaData();
        String complementoProdDanfe = (String) getParameter(
            "CPLPRODDANFE",
            TEXTO);

        if (complementoProdDanfe != null)
        {
          // Removing all spaces lets "MARCA, REFERENCIA" split cleanly into two column names.
          complementoProdDanfe = StringUtils.replaceString(complementoProdDanfe, " ", "");
          DecimalFormat format = new DecimalFormat("#,##0.00");
          String[] campos = complementoProdDanfe.split(",");
          for (int i = 0; i < campos.length; i++)
          {
            int indiceCampo = -1;
            try
            {
              indiceCampo = rsProd.findColumn(campos[i]);
            }
            catch (SQLException e)
            {
              // A name that is not a TGFPRO column aborts the whole description with
              // IllegalStateException instead of being skipped.
              throw new IllegalStateException("N\u00e3o foi poss\u00edvel encontrar o campo "
                  + campos[i]
                  + " na tabela TGFPRO. O campo foi informado como complemento DANFE atrav\u00e9s do par\u00e2metro 'CPLPRODDANFE'.");
            }
            if (indiceCampo > 0)
            {
              Object valorCampo = rsProd.getObject(campos[i]);
              if (valorCampo != null)
              {
                int tipoColuna = metadata.getColumnType(indiceCampo);
                // Only columns reported as Types.FLOAT get "#,##0.00"; other numeric types such as
                // DECIMAL are appended with their own toString.
                if (tipoColuna == Types.FLOAT)
                {
                  if (valorCampo != null)
                  {
                    result.append(" " + SEPARADOR + " " + format.format(valorCampo));
                  }
                }
                else
                {
                  result.append(" " + SEPARADOR + " " + valorCampo);
                }
              }
            }
          }
          return;
        }
      }
    }
  }

  /**
   * Reads a list of entry names, one per CRLF-separated line, from a stored configuration and
   * appends text for each entry recognised case-insensitively; an empty result is skipped, so no
   * bare separators appear. Product columns from buildComplementoProduto follow. The result set
   * passed in must be positioned on the item row with the aliases used by getDescricaoItem.
   */
  private String buildComplementosItem(final ResultSet rsetItensNota) throws Exception
  {
    PreparedStatement pstm = null;
    ResultSet rsetConfig = null;
    StringBuffer result = new StringBuffer(512);

    try
    {

      String SEPARADOR = getParameter("SEPINFORMDANFE", TEXTO) != null ? ((String) getParameter(
          "SEPINFORMDANFE",
          TEXTO)).trim()
          : " ";
      BigDecimal codigoEmpresa = rsetItensNota.getBigDecimal("CABCODEMP");
      String tipoMovimento = rsetItensNota.getString("CABTIPMOV");
      String chave = "FINUPREF_CPIT";

      StringBuffer sqlBuf = new StringBuffer(64);
      sqlBuf.append(" SELECT CONF");
      sqlBuf.append(" FROM TSICONF");
      sqlBuf.append(" WHERE CODUSU = ? AND FORM = ? ");

      pstm = dbConnection.prepareStatement(
          sqlBuf.toString(),
          ResultSet.TYPE_FORWARD_ONLY,
          ResultSet.CONCUR_READ_ONLY);
      // configuration per company first, then the general one
      pstm.setBigDecimal(1, BigDecimal.ZERO);
      // The form key carries the company padded to three digits, e.g. company 1 gives
      // "FINUPREF_CPIT_001" with user code zero; the fallback below queries "FINUPREF_CPIT" with
      // the company code placed in the user column.
      pstm.setString(2, chave + "_" + StringUtils.stringZero(codigoEmpresa, 3));
      rsetConfig = pstm.executeQuery();
      boolean hasNext = rsetConfig.next();
      if (!hasNext)
      {
        pstm.setBigDecimal(1, codigoEmpresa);
        pstm.setString(2, chave);
        // Re-executing the same prepared statement replaces the previous result set, which JDBC
        // closes on re-execution.
        rsetConfig = pstm.executeQuery();
        hasNext = rsetConfig.next();
      }

      // Stays null when neither configuration row exists, so the product complements at the end
      // are then skipped as well.
      BigDecimal codigoProduto = null;
      if (hasNext)
      {
        String configuracao = null;
        // CONF is read as a character stream in 512-character chunks; a null stream leaves the
        // configuration null and gives an empty entry list.
        Reader reader = rsetConfig.getCharacterStream("CONF");
        if (reader != null)
        {
          StringBuffer stb = new StringBuffer();
          try
          {
            char[] buffer3 = new char[512];
            int numRead = 0;
            while ((numRead = reader.read(buffer3)) != -1)
            {
              stb.append(buffer3, 0, numRead);
            }
          }
          finally
          {
            if (reader != null)
            {
              reader.close();
            }
          }

          configuracao = stb.toString();
        }

        String[] listaInfoComplementares = null;
        if (configuracao != null)
        {
          // Only CRLF line breaks separate entries, so a configuration saved with bare line feeds
          // is read as a single entry that matches no name.
          listaInfoComplementares = configuracao.split("\r\n");
        }
        else
        {
          listaInfoComplementares = new String[0];
        }

        boolean temArmGerais = true;


        BigDecimal numeroNota = rsetItensNota.getBigDecimal("ITENUNOTA");
        codigoProduto = rsetItensNota.getBigDecimal("PRODCODPROD");
        BigDecimal numeroContrato = rsetItensNota.getBigDecimal("CABNUMCONTRATO");

        for (int i = 0; i < listaInfoComplementares.length; i++)
        {
          StringBuffer comp = new StringBuffer(512);
          if ("CARACTERISTICAS".equalsIgnoreCase(listaInfoComplementares[i]))
          {
            String caracteristicas = StringUtils.getEmptyAsNull(rsetItensNota.getString("PRODCARACTERISTICAS"));
            if (caracteristicas != null)
            {
              comp.append(caracteristicas);
            }
          }

          else if ("COMPLEMENTO".equalsIgnoreCase(listaInfoComplementares[i]))
          {
            String complemento = StringUtils.getEmptyAsNull(rsetItensNota.getString("PRODCOMPLDESC"));
            if (complemento != null)
            {
              comp.append(complemento);
            }
          }

          else if ("MARCA".equalsIgnoreCase(listaInfoComplementares[i]))
          {
            String marca = StringUtils.getEmptyAsNull(rsetItensNota.getString("PRODMARCA"));
            if (marca != null)
            {
              comp.append(marca);
            }
          }

          else if ("LOCAL".equalsIgnoreCase(listaInfoComplementares[i]))
          {
            String local = StringUtils.getEmptyAsNull(rsetItensNota.getString("DESCRLOCAL"));
            if (local != null)
            {
              comp.append(local);
            }

          }

          else if ("CONTROLE".equalsIgnoreCase(listaInfoComplementares[i]))
          {
            String controle = StringUtils.getEmptyAsNull(rsetItensNota.getString("ITECONTROLE"));
            String tipContEst = rsetItensNota.getString("PRODTIPCONTEST");

            // Lot text is added only when the item has a non-blank control and the product's
            // control type is L; the fabrication and validity dates follow when found.
            if ((controle != null) && ("L".equalsIgnoreCase(tipContEst)))
            {
              comp.append("Lote: " + controle);


              String dataFabricacao = buildDataFabricacao(
                  rsetItensNota.getBigDecimal("PRODCODPROD"),
                  rsetItensNota.getBigDecimal("ITECODEMP"),
                  rsetItensNota.getBigDecimal("ITECODLOCALORIG"),
                  rsetItensNota.getString("ITECONTROLE"));

              if (dataFabricacao != null)
              {
                comp.append(" D.Fab: " + dataFabricacao);
              }

              String dataValidade = builDataValidade(
                  rsetItensNota.getBigDecimal("PRODCODPROD"),
                  rsetItensNota.getBigDecimal("ITECODEMP"),
                  rsetItensNota.getBigDecimal("ITECODLOCALORIG"),
                  rsetItensNota.getString("ITECONTROLE"));

              if (dataValidade != null)
              {
                comp.append(" D. Val: " + dataValidade);
              }
            }
          }

          else if (("SAFRA".equalsIgnoreCase(listaInfoComplementares[i])) && (temArmGerais)
              && (numeroContrato.intValue() != 0))
          {
            String descricaoSafra = getDescricaoSafra(numeroNota, codigoProduto);
            if (descricaoSafra != null)
            {
              comp.append(descricaoSafra);
            }
          }

          else if ((("N\u00daMERO DO PEDIDO".equalsIgnoreCase(listaInfoComplementares[i])) && ("C-V".indexOf(tipoMovimento) > -1))
              || (("NRO. PEDIDO VENDA".equalsIgnoreCase(listaInfoComplementares[i])) && ("V".indexOf(tipoMovimento) > -1))
              || (("NRO. PEDIDO COMPRA".equalsIgnoreCase(listaInfoComplementares[i])) && ("C".indexOf(tipoMovimento) > -1)))
          {

            BigDecimal numeroPedido = buildNumeroPedido(
                numeroNota,
                rsetItensNota.getBigDecimal("ITESEQUENCIA"));
            if (numeroPedido != null)
            {
              comp.append("Ped: " + numeroPedido);

            }
          }

          else if ("S\u00c9RIE".equalsIgnoreCase(listaInfoComplementares[i]))
          {

            // buildSerieProduto never returns null, so the equals check only screens out the empty
            // case.
            String serie = buildSerieProduto(numeroNota, rsetItensNota.getBigDecimal("ITESEQUENCIA"));
            if (!serie.equals(""))
            {
              comp.append("S\u00e9rie(s): " + serie);

            }
          }

          // Empty pieces are skipped, so an entry with no data leaves no separator behind.
          if (StringUtils.getEmptyAsNull(comp.toString()) != null)
          {
            result.append(" " + SEPARADOR + " " + comp.toString());
          }
        }
      }

      // Runs whether or not any entries matched, but needs codigoProduto, which is set only inside
      // the configuration branch above.
      buildComplementoProduto(codigoProduto, result);

      // The replacements run after every piece, including the product columns, has been appended,
      // so line breaks from any of them are covered.
      StringUtils.replaceString(
          "\r",
          " ",
          result,
          true);

      StringUtils.replaceString(
          "\n",
          " ",
          result,
          true);

      return result.toString();
    }
    finally
    {
      if (pstm != null)
      {
        pstm.close();
      }
    }
  }

  /**
   * Returns the lot's fabrication date from TGFLOT as dd/MM/yyyy, or null when there is no dated
   * lot row; only the first row is used.
   */
  private String buildDataFabricacao(final BigDecimal codigoProduto,
      final BigDecimal codigoEmpresa, BigDecimal codigoLocal, final String controle)
      throws SQLException
  {
    PreparedStatement sqlStatement = null;
    ResultSet rsetData = null;

    try
    {
      boolean paramTOPPEDBENEF = ((Boolean) getParameter(
          "TOPPEDBENEF",
          LOGICO)).booleanValue();

      // With TOPPEDBENEF off, the lookup uses location zero instead of the item's origin location;
      // the setting must be S or N or unboxing throws.
      if (!paramTOPPEDBENEF)
      {
        codigoLocal = BigDecimal.ZERO;
      }

      StringBuffer sql = new StringBuffer(512);

      sql.append(" SELECT DATA");
      sql.append(" FROM TGFLOT");
      sql.append(" WHERE");
      sql.append(" 	CODPROD  = ? AND");
      sql.append(" 	CODEMP   = ? AND");
      sql.append(" 	CODLOCAL = ? AND");
      sql.append(" 	CONTROLE = ? AND");
      sql.append(" 	DATA IS NOT NULL");

      sqlStatement = dbConnection.prepareStatement(
          sql.toString(),
          ResultSet.TYPE_FORWARD_ONLY,
          ResultSet.CONCUR_READ_ONLY);
      sqlStatement.setBigDecimal(1, codigoProduto);
      sqlStatement.setBigDecimal(2, codigoEmpresa);
      sqlStatement.setBigDecimal(3, codigoLocal);
      sqlStatement.setString(4, controle);
      rsetData = sqlStatement.executeQuery();

      if (!rsetData.next())
      {
        return null;
      }

      SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
      return dateFormat.format(rsetData.getTimestamp("DATA"));
    }
    finally
    {
      if (sqlStatement != null)
      {
        sqlStatement.close();
      }
    }

  }

  /**
   * Follows TGFVAR links from this item to an item of a different note, ignoring origin items with
   * USOPROD 'S', and returns that origin note's NUMNOTA. With several distinct origins only the
   * first row returned is used; none gives null.
   */
  private BigDecimal buildNumeroPedido(final BigDecimal numeroNota, final BigDecimal sequencia)
      throws Exception
  {
    Statement sqlStatement = null;
    ResultSet resultSet = null;

    try
    {
      StringBuffer sqlBuf = new StringBuffer(128);

      sqlBuf.append(" SELECT DISTINCT CAB.NUMNOTA");
      sqlBuf.append(" FROM TGFVAR VAR,");
      sqlBuf.append(" 	 TGFITE ITE,");
      sqlBuf.append(" 	 TGFCAB CAB");
      sqlBuf.append(" WHERE VAR.NUNOTA = " + numeroNota + " AND");
      sqlBuf.append(" 	VAR.SEQUENCIA = " + sequencia + " AND");
      sqlBuf.append(" 	VAR.NUNOTAORIG = ITE.NUNOTA AND");
      sqlBuf.append(" 	VAR.SEQUENCIAORIG = ITE.SEQUENCIA AND");
      sqlBuf.append(" 	VAR.NUNOTA <> VAR.NUNOTAORIG AND");
      sqlBuf.append(" 	ITE.USOPROD <> 'S' AND");
      sqlBuf.append(" 	ITE.NUNOTA = CAB.NUNOTA");

      sqlStatement = dbConnection.createStatement(
          ResultSet.TYPE_FORWARD_ONLY,
          ResultSet.CONCUR_READ_ONLY);

      resultSet = sqlStatement.executeQuery(sqlBuf.toString());
      if (!resultSet.next())
      {
        return null;
      }
      return resultSet.getBigDecimal(1);
    }
    finally
    {
      if (sqlStatement != null)
      {
        sqlStatement.close();
      }
    }
  }

  /**
   * Joins every serial of the item with commas and removes the trailing one, e.g. rows A1 and B2
   * give "A1,B2"; no rows give "".
   */
  private String buildSerieProduto(final BigDecimal numeroNota, final BigDecimal sequencia)
      throws Exception
  {
    Statement sqlStatement = null;
    ResultSet resultSet = null;
    StringBuffer bufSerie = new StringBuffer(512);

    try
    {

      StringBuffer sqlBuf = new StringBuffer(128);

      sqlBuf.append(" SELECT SERIE");
      sqlBuf.append(" FROM TGFSER");
      sqlBuf.append(" 	WHERE NUNOTA = " + numeroNota + " AND");
      sqlBuf.append(" 	SEQUENCIA = " + sequencia);

      sqlStatement = dbConnection.createStatement(
          ResultSet.TYPE_FORWARD_ONLY,
          ResultSet.CONCUR_READ_ONLY);
      resultSet = sqlStatement.executeQuery(sqlBuf.toString());

      while (resultSet.next())
      {
        bufSerie.append(resultSet.getString(1) + ",");
      }

      if (bufSerie.length() > 0)
      {
        bufSerie.setLength(bufSerie.length() - 1);
      }
    }
    finally
    {
      if (sqlStatement != null)
      {
        sqlStatement.close();
      }
    }

    return (bufSerie.toString());
  }

  /**
   * Finds the harvest description through the note's contract, which must be non-zero and list the
   * product, and whose harvest code must be set. The first row is used, and a blank description
   * becomes null like a missing row.
   */
  private String getDescricaoSafra(final BigDecimal numeroNota, final BigDecimal codigoProduto)
      throws SQLException
  {
    PreparedStatement sqlStatement = null;
    ResultSet rset = null;

    try
    {
      StringBuffer sqlBuf = new StringBuffer(128);
      sqlBuf.append(" SELECT  ");
      sqlBuf.append(" 	SAF.DESCRICAO ");
      sqlBuf.append(" FROM ");
      sqlBuf.append(" 	TGFCAB CAB, ");
      sqlBuf.append(" 	TGFITE ITE, ");
      sqlBuf.append(" 	TCSCON CON, ");
      sqlBuf.append(" 	TGASAF SAF, ");
      sqlBuf.append(" 	TCSPSC PSC ");
      sqlBuf.append(" WHERE ");
      sqlBuf.append(" 	ITE.NUNOTA = CAB.NUNOTA AND ");
      sqlBuf.append(" 	CON.NUMCONTRATO = CAB.NUMCONTRATO AND ");
      sqlBuf.append(" 	CON.CODPARC = CAB.CODPARC AND ");
      sqlBuf.append(" 	PSC.NUMCONTRATO = CAB.NUMCONTRATO AND ");
      sqlBuf.append(" 	PSC.CODPROD = ITE.CODPROD AND ");
      sqlBuf.append(" 	SAF.CODSAF = CON.CODSAF AND ");
      sqlBuf.append(" 	CAB.NUMCONTRATO IS NOT NULL AND ");
      sqlBuf.append(" 	CAB.NUNOTA = ? AND ");
      sqlBuf.append(" 	ITE.CODPROD = ? AND ");
      sqlBuf.append(" 	CAB.NUMCONTRATO <> 0 AND ");
      sqlBuf.append(" 	CON.CODSAF IS NOT NULL ");

      sqlStatement = dbConnection.prepareStatement(
          sqlBuf.toString(),
          ResultSet.TYPE_FORWARD_ONLY,
          ResultSet.CONCUR_READ_ONLY);
      sqlStatement.setBigDecimal(1, numeroNota);
      sqlStatement.setBigDecimal(2, codigoProduto);
      rset = sqlStatement.executeQuery();

      if (!rset.next())
      {
        return null;
      }

      return StringUtils.getEmptyAsNull(rset.getString(1));
    }
    finally
    {
      if (sqlStatement != null)
      {
        sqlStatement.close();
      }
    }
  }

  /**
   * Reads the setting stored for user code zero.
   */
  private Object getParameter(final String chave, final String tipo)
      throws IllegalArgumentException, SQLException
  {
    return getParameter(chave, BigDecimal.ZERO, tipo);
  }

  /**
   * Returns null when no row exists for the key and user, and also for LOGICO values other than S
   * or N (including blank), so callers that unbox need the row present and valid.
   */
  private Object getParameter(final String chave, final BigDecimal codigoUsuario, final String tipo)
      throws IllegalArgumentException, SQLException
  {
    if (StringUtils.getEmptyAsNull(tipo) == null)
    {
      throw new IllegalArgumentException("DanfeUtils.getParameter: 'tipo' n\u00e3o pode ser nulo ou vazio!");
    }
    // The check is a substring test against the combined list; the three constants pass it.
    if ("TEXTO-LOGICO-INTEIRO".indexOf(tipo) < 0)
    {
      throw new IllegalArgumentException(
          "DanfeUtils.getParameter: o tipo '" + tipo
              + "' \u00e9 inv\u00e1lido atualmente!");
    }

    Statement sqlStatement = null;
    ResultSet rset = null;
    Object returnValue = null;

    try
    {
      // the type name is also the TSIPAR column holding the value
      StringBuffer sqlBuf = new StringBuffer(128);
      sqlBuf.append(" SELECT ");
      sqlBuf.append(StringUtils.rtrim(tipo));
      sqlBuf.append(" FROM TSIPAR");
      sqlBuf.append(" WHERE");
      sqlBuf.append(" CHAVE = '" + chave + "' AND CODUSU = " + codigoUsuario);

      sqlStatement = dbConnection.createStatement(
          ResultSet.TYPE_FORWARD_ONLY,
          ResultSet.CONCUR_READ_ONLY);
      rset = sqlStatement.executeQuery(sqlBuf.toString());

      // Only the first matching row is read; a null INTEIRO or TEXTO column is returned as null.
      if (rset.next())
      {
        if (TEXTO.equalsIgnoreCase(tipo))
        {
          returnValue = rset.getString(1);
        }
        else if (INTEIRO.equalsIgnoreCase(tipo))
        {
          returnValue = rset.getBigDecimal(1);
        }
        else if (LOGICO.equalsIgnoreCase(tipo))
        {
          String valorLogico = StringUtils.getEmptyAsNull(rset.getString(1));
          if ("S".equalsIgnoreCase(valorLogico))
          {
            returnValue = Boolean.TRUE;
          }
          else if ("N".equalsIgnoreCase(valorLogico))
          {
            returnValue = Boolean.FALSE;
          }
        }
      }

      return returnValue;
    }
    finally
    {
      if (sqlStatement != null)
      {
        sqlStatement.close();
      }
    }
  }

  /**
   * Returns "" unless all of these hold: an active TGFVOA row exists, the package unit setting is
   * set and differs from codigoVolume (ignoring case), and its factor is positive and not 1.
   * Otherwise it converts the quantity, e.g. 25 with factor 2 and operation D gives 12.5, printed
   * as "12,50" inside "(…Pct)".
   */
  private String getQuantidadePacotes(final BigDecimal codigoProduto, final String controleItem,
      final double quantidadeNegociada, final String codigoVolume) throws IllegalArgumentException,
      SQLException
  {
    String codigoVolumePcte = (String) getParameter(
        "UNIPACITEDANFE",
        TEXTO);

    PreparedStatement pstm = null;
    ResultSet rset = null;

    try
    {
      StringBuffer sqlBuf = new StringBuffer(128);

      sqlBuf.append(" SELECT");
      sqlBuf.append(" 	QUANTIDADE,");
      sqlBuf.append(" 	ATIVO,");
      sqlBuf.append(" 	RTRIM(DIVIDEMULTIPLICA),");
      sqlBuf.append(" 	MULTIPVLR,");
      sqlBuf.append(" 	M3");
      sqlBuf.append(" FROM");
      sqlBuf.append(" 	TGFVOA");
      sqlBuf.append(" WHERE");
      sqlBuf.append(" 	CODPROD = ? AND");
      sqlBuf.append(" 	CODVOL = ? AND");
      sqlBuf.append(" 	CONTROLE = ? AND");
      sqlBuf.append(" 	ATIVO = 'S'");

      pstm = dbConnection.prepareStatement(sqlBuf.toString(),
          ResultSet.TYPE_FORWARD_ONLY,
          ResultSet.CONCUR_READ_ONLY);

      // try with the item's control first, then without control
      pstm.setBigDecimal(1, codigoProduto);
      pstm.setString(2, codigoVolumePcte);
      // A blank item control is stored as a single space in TGFVOA, so that is what is matched.
      pstm.setString(3, StringUtils.getEmptyAsNull(controleItem) != null ? controleItem : " ");
      rset = pstm.executeQuery();
      boolean hasNext = rset.next();
      // The retry with a space only happens when the item has a real control; an item without one
      // was already queried with a space.
      if (!hasNext && StringUtils.getEmptyAsNull(controleItem) != null)
      {
        pstm.setString(3, " ");
        rset = pstm.executeQuery();
        hasNext = rset.next();
      }

      // The factor must be positive and different from 1; a factor of exactly 1 would only repeat
      // the original quantity.
      if ((!hasNext) || (StringUtils.getEmptyAsNull(codigoVolumePcte) == null)
          || (codigoVolumePcte.equalsIgnoreCase(codigoVolume)) || (!(rset.getDouble(1) > 0))
          || (rset.getDouble(1) - 1.00 == 0.00))
      {
        return "";
      }

      String operacao = rset.getString(3);
      double quantidadePacotes;
      // D divides by the factor; any other value, including null, multiplies. The non-zero test
      // always holds here because of the positive check above.
      if ("D".equalsIgnoreCase(operacao) && (rset.getDouble(1) != 0))
      {
        quantidadePacotes = quantidadeNegociada / rset.getDouble(1);
      }
      else
      {
        quantidadePacotes = quantidadeNegociada * rset.getDouble(1);
      }
      DecimalFormat qtdFormat = new DecimalFormat(
          "###0.00",
          new DecimalFormatSymbols(
              new Locale(
                  "pt",
                  "BR")));
      String stringQtdPctes = qtdFormat.format(quantidadePacotes);
      return "(" + StringUtils.padl(
          stringQtdPctes,
          6)
          + "Pct)";
    }
    finally
    {
      if (pstm != null)
      {
        pstm.close();
      }
    }
  }

  /**
   * Sums, over every item of the note, the quantity converted to the package unit, counting only
   * items whose compared unit differs from the package unit. For example, 10 units with factor 4
   * and D give 2.5, and 6 units with factor 2 and M give 12, for a total of 14.5. An empty or
   * unset package unit gives 0.
   */
  private double totalizaPacotes(final BigDecimal nuNota) throws Exception
  {
    Statement sqlStatement = null;
    ResultSet rsTGFITE = null;
    double acumQtdVolAlt = 0;

    try
    {
      StringBuffer sqlBuf = new StringBuffer(128);
      sqlBuf.append(" SELECT");
      sqlBuf.append(" ITE.CONTROLE AS ITECONTROLE,");
      sqlBuf.append(" ITE.CODVOL AS ITECODVOL,");
      sqlBuf.append(" ITE.QTDNEG	AS ITEQTDNEG,");
      sqlBuf.append(" PROD.DESCRPROD AS PRODDESCRPROD,");
      sqlBuf.append(" PROD.CODPROD AS PRODCODPROD,");
      sqlBuf.append(" PROD.CODVOL  AS PRODCODVOL,");
      sqlBuf.append(" CASE");
      sqlBuf.append(" WHEN ITE.CODLOCALORIG <> 0 THEN");
      sqlBuf.append(" LOC.DESCRLOCAL");
      sqlBuf.append(" ELSE NULL");
      sqlBuf.append(" END AS DESCRLOCAL");
      sqlBuf.append(" FROM TGFITE ITE");
      sqlBuf.append(" INNER JOIN TGFPRO PROD ON (ITE.CODPROD = PROD.CODPROD)");
      // The same inner join to TGFLOC as in getDescricaoItem, so items without a matching location
      // row are not counted.
      sqlBuf.append(" INNER JOIN TGFLOC LOC ON (ITE.CODLOCALORIG = LOC.CODLOCAL)");
      sqlBuf.append(" WHERE ITE.NUNOTA = " + nuNota);

      sqlStatement = dbConnection.createStatement(
          ResultSet.TYPE_FORWARD_ONLY,
          ResultSet.CONCUR_READ_ONLY);

      rsTGFITE = sqlStatement.executeQuery(sqlBuf.toString());

      boolean hasTGFITE = rsTGFITE.next();

      while (hasTGFITE)
      {
        String codigoVolume = null;

        // Both settings are read again for every item, each with its own query.
        String paramUNIPACITEDANTE = (String) getParameter(
            "UNIPACITEDANFE",
            TEXTO);
        paramUNIPACITEDANTE = paramUNIPACITEDANTE == null ? "" : paramUNIPACITEDANTE;

        boolean paramUSARUNIDPADNFE = ((Boolean) getParameter(
            "USARUNIDPADNFE",
            LOGICO)).booleanValue();
        if (paramUSARUNIDPADNFE)
        {
          codigoVolume = rsTGFITE.getString("PRODCODVOL");
        }
        else
        {
          codigoVolume = rsTGFITE.getString("ITECODVOL");
        }

        String controle = rsTGFITE.getString("ITECONTROLE");
        // A blank control becomes a single space, the form used for lookups without a control.
        if ("".equals(controle.trim()) == true)
        {
          controle = " ";
        }

        // Here the unit comparison is case-sensitive, while getQuantidadePacotes ignores case, so
        // "un" and "UN" can count here yet print no package text there.
        if (("".equals(paramUNIPACITEDANTE) == false)
            && (paramUNIPACITEDANTE.equals(codigoVolume) == false))
        {

          DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(
              rsTGFITE.getBigDecimal("PRODCODPROD"),
              paramUNIPACITEDANTE,
              controle);

          if ((volAltVO != null) && (volAltVO.asDouble("QUANTIDADE") > 0)
              && (volAltVO.asDouble("QUANTIDADE") != 1))
          {

            // Division uses 64 significant digits with HALF_UP, so a factor like 3 does not throw
            // for a non-terminating quotient.
            MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
            BigDecimal qtdNeg = BigDecimalUtil.getValueOrZero(rsTGFITE.getBigDecimal("ITEQTDNEG"));

            if ("D".equals(volAltVO.asString("DIVIDEMULTIPLICA")))
            {
              qtdNeg = qtdNeg.divide(BigDecimalUtil.getValueOrZero(volAltVO.asBigDecimal("QUANTIDADE")), mathCtx);
            }
            else
            {
              qtdNeg = qtdNeg.multiply(BigDecimalUtil.getValueOrZero(volAltVO.asBigDecimal("QUANTIDADE")));
            }

            // The sum is kept as a double, so large totals can lose precision.
            acumQtdVolAlt += qtdNeg.doubleValue();
          }
        }
        hasTGFITE = rsTGFITE.next();
      }
    }
    finally
    {
      if (sqlStatement != null)
      {
        sqlStatement.close();
      }
    }
    return acumQtdVolAlt;
  }

  /**
   * Holds the inputs of a contingency key and renders it on demand in toString. Every field except
   * the mask is checked for null in the constructor, and all fields are final.
   */
  public static class ChaveContingencia
  {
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
     * Rejects a null value in every argument except mascara with IllegalArgumentException. Each
     * instance gets its own formatters.
     */
    public ChaveContingencia(final BigDecimal codigoIBGEParceiro, final String cnpjCpfParceiro,
        final BigDecimal valorNota, final BigDecimal baseICMS, final BigDecimal baseST,
        final Timestamp dataEmissao, final String mascara)
    {

      if (codigoIBGEParceiro == null)
      {
        throw new IllegalArgumentException("C\u00f3digo IBGE n\u00e3o pode ser nulo");
      }

      if (cnpjCpfParceiro == null)
      {
        throw new IllegalArgumentException("CPF/CNPJ n\u00e3o pode ser nulo");
      }

      if (valorNota == null)
      {
        throw new IllegalArgumentException("Valor da nota n\u00e3o pode ser nulo");
      }

      if (baseICMS == null)
      {
        throw new IllegalArgumentException("Base do ICMS n\u00e3o pode ser nulo");
      }

      if (baseST == null)
      {
        throw new IllegalArgumentException("Base da ST (substitui\u00e7\u00e3o tribut\u00e1ria) n\u00e3o pode ser nulo");
      }

      if (dataEmissao == null)
      {
        throw new IllegalArgumentException("Data de emiss\u00e3o n\u00e3o pode ser nulo");
      }

      codigoUfIbge = codigoIBGEParceiro;
      this.cpfCnpj = cnpjCpfParceiro;
      this.valorNota = valorNota;
      this.baseICMS = baseICMS;
      baseSubstituicaoTributaria = baseST;
      this.dataEmissao = dataEmissao;

      this.formatoCodigoIBGE = new DecimalFormat("00");
      this.formatoValorNota = new DecimalFormat("000000000000.00");
      // Only the day of month from the emission timestamp enters the key.
      this.formatoDataEmissao = new SimpleDateFormat("dd");

      this.mascara = mascara;
    }

    /**
     * Same as the full constructor with a null mask, so toString returns the plain digits.
     */
    public ChaveContingencia(final BigDecimal codigoIBGEParceiro, final String cnpjCpfParceiro,
        final BigDecimal valorNota, final BigDecimal baseICMS, final BigDecimal baseST,
        final Timestamp dataEmissao)
    {
      this(
          codigoIBGEParceiro,
          cnpjCpfParceiro,
          valorNota,
          baseICMS,
          baseST,
          dataEmissao,
          null);
    }

    /**
     * Layout: two-digit state code, "2", CPF/CNPJ right-padded with zeros to 14, the value as
     * twelve integer and two decimal digits with punctuation removed, a 1/2 flag for the ICMS
     * base, a 1/2 flag for the ST base, the two-digit day, then the check digit. Example value:
     * 150.75 formats as "000000000150.75" and becomes "00000000015075".
     */
    @Override
    public String toString()
    {
      StringBuffer strBufChaveContigencia = new StringBuffer(128);
      strBufChaveContigencia.append(formatoCodigoIBGE.format(codigoUfIbge));
      strBufChaveContigencia.append(2);
      strBufChaveContigencia.append(StringUtils.padr(
          cpfCnpj,
          14,
          '0'));
      strBufChaveContigencia.append(StringUtils.removePontuacao(formatoValorNota.format(valorNota)));
      // A zero base gives 2 and any other base gives 1; the ST flag below follows the same rule.
      strBufChaveContigencia.append(baseICMS.doubleValue() == 0 ? 2 : 1);
      strBufChaveContigencia.append(baseSubstituicaoTributaria.doubleValue() == 0 ? 2 : 1);
      strBufChaveContigencia.append(formatoDataEmissao.format(dataEmissao));

      // Every character must be a decimal digit; a CPF/CNPJ with punctuation makes
      // Integer.parseInt throw NumberFormatException.
      int digitoVerificador = calculateDigitoVerificador(strBufChaveContigencia.toString());

      // The mask is applied to the full key including the check digit.
      if (mascara != null)
      {
        StringFormat formatoChave = new StringFormat();
        formatoChave.setPattern(mascara);
        return formatoChave.format(strBufChaveContigencia.toString() + digitoVerificador);
      }
      return strBufChaveContigencia.toString() + digitoVerificador;
    }

    // modulo 11 check digit, weights 2 to 9 from right to left
    private int calculateDigitoVerificador(final String chaveContigencia)
    {
      int somatorio = 0;

      // Worked example "123": from the right, 3×2 + 2×3 + 1×4 = 16, and 16 mod 11 = 5, giving a
      // digit of 11 − 5 = 6. After weight 9 the weights wrap back to 2.
      for (int i = chaveContigencia.length() - 1, j = 0; i >= 0; i--, j++)
      {
        int digito = Integer.parseInt(chaveContigencia.substring(
            i,
            i + 1));
        somatorio += digito * (j % 8 + 2);
      }

      int resto = somatorio % 11;

      // Remainders 0 and 1 give digit 0, so the digit is always a single figure.
      return (resto > 1) ? 11 - resto : 0;
    }
  }
  /**
   * Maps the item ordering setting 0 to 7 to an ORDER BY list that uses the aliases ITE and PRO,
   * so it fits only queries using those aliases. Any other value returns null.
   */
  public static String getOrdItens(int paramORDITENS){
    String orderBYItens = null;
    switch(paramORDITENS){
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
      default:
        break;
    }
    return orderBYItens;
  }
}
