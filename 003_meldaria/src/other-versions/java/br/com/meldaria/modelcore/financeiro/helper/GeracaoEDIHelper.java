/*
 * Generates fixed-width EDI text files from layout records stored as "FormatadorRemessa" entities,
 * each with "ItemRemessa" field definitions. gerarArquivo loads a root layout and its active
 * sub-layouts, builds each one's SQL, binds its parameters and runs it. Every result row goes
 * through gerarLinha, which evaluates each field's expression with the shared AvaliadorFormula and
 * pads or cuts the value to the field width. Lines are written straight to a temp file, collected
 * for sorting and renumbering, or written one file per line and then zipped. The instance keeps
 * the evaluator, column aliases, file names and file sequence number between calls; other public
 * methods list a layout's variable parameters and lot-query columns and queue the output as an
 * e-mail attachment.
 */
package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.AvaliadorFormula;
import br.com.meldaria.modelcore.comercial.processors.ProcessorUtils;
import br.com.meldaria.modelcore.construtor.expressoes.ManutencaoVariaveis;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDFilaMensagemVO;
import br.com.meldaria.modelcore.util.ArquivoVazioException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.modelcore.util.ThreadProperties;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ExceptionNavigator;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GeracaoEDIHelper
{
  /**
   * Pairs a generated line with the code of the layout that produced it. Ordering compares the
   * line text only, so the sort in gerarArquivo orders lines by their leading characters, and
   * codEstrutura decides later which lines get renumbered.
   */
  private class DataRow implements Comparable<DataRow>
  {
    private String linha;
    private BigDecimal codEstrutura;

    public DataRow(String linha, BigDecimal codEstrutura)
    {
      this.linha = linha;
      this.codEstrutura = codEstrutura;
    }

    @Override
    public int compareTo(DataRow o)
    {
      return linha.compareTo(o.linha);
    }
  }

  /**
   * Where the _NUMREG field sits in a line: startPos is 1-based and counts the widths of all
   * printed fields before it. campoVO supplies the width and type, and the set holds the codes of
   * the layouts whose lines carry the field.
   */
  private class DadosCampoNumReg
  {
    int startPos;
    DynamicVO campoVO;
    Set<BigDecimal> utilizaNumeracaoRegistros = new HashSet<BigDecimal>();
  }

  /**
   * Matches three kinds of token in query order: a bare "?", a "__DATn" marker with n in group 1,
   * or a bracketed name with the name in group 2. For example, "A = ? AND B > [DATINI] AND C <
   * __DAT1" gives three matches in that order.
   */
  private static final Pattern paramPattern = Pattern.compile("\\?|__DAT(\\d+)|\\[([^]]+)\\]");

  /**
   * Group 1 captures text between colons that is followed somewhere by a "?" (the ":TABLE.FIELD:
   * >= ?" form); group 2 captures bracketed text (the "[NAME]" form).
   */
  private static final Pattern paramNamePattern = Pattern.compile("(:.+:).*\\?|(\\[.+\\])");

  /**
   * Bracketed word-character names; buscaMetadadosQuery replaces each one with NULL so the query
   * can run without bound values.
   */
  private static final Pattern entreColchetesPattern = Pattern.compile("\\[(\\w+)\\]");

  /**
   * Key of the parameter map that holds values shared by every sub-layout. It equals the
   * BigDecimal.ONE.negate() key used in getParametrosVariaveis because both have scale 0, which
   * BigDecimal.equals requires.
   */
  private static final BigDecimal MENOS_UM = BigDecimal.valueOf(-1);

  private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

  /**
   * These formatters feed getVariaveis and the Date branch of gerarLinha; each helper instance
   * owns its own set.
   */
  private SimpleDateFormat sdfddMMyyyy = new SimpleDateFormat("ddMMyyyy");

  private SimpleDateFormat sdfHHmmss = new SimpleDateFormat("HHmmss");

  private SimpleDateFormat sdfMM = new SimpleDateFormat("MM");

  private SimpleDateFormat sdfYYYY = new SimpleDateFormat("yyyy");

  /**
   * Shared evaluator for every expression. It holds the static variables, the per-row "Dados_Disp"
   * type and instance, and _NUMREG.
   */
  private AvaliadorFormula avaliador;

  private String nomeArquivo;

  private String nomeArquivoZip;

  /**
   * Maps upper-cased result column labels to the names produced by
   * ProcessorUtils.processColumnLabel; processarColunms rewrites expressions with it before
   * evaluation. It is filled on the first row of each sub-layout, and entries accumulate across
   * sub-layouts and calls.
   */
  private Map<String, String> mapAliases = new HashMap<String, String>();

  /**
   * Adds the computed field SEQ_ARQ to the "Dados_Disp" type, alongside the query columns.
   */
  private ProcessorUtils.RegistryInfo camposCalculados;

  /**
   * File sequence number exposed as SEQ_ARQ; set it with setSequenciaArquivo before generating.
   */
  private int seqArquivo;

  /**
   * Registers the getVariaveis fields as plain variables, so their date and time values are
   * captured once, when the helper is built. It then registers the static functions and the
   * variable-maintenance functions bound to "VARS_EDI".
   */
  public GeracaoEDIHelper() throws Exception
  {
    avaliador = new AvaliadorFormula();
    avaliador.setPlainFields(getVariaveis(), VariaveisFormulaEDI.class);
    avaliador.registryAllStaticFunctions();
    avaliador.registryInstanceFunctions(new ManutencaoVariaveis("VARS_EDI"));

    camposCalculados = new ProcessorUtils.RegistryInfo();
    // The resolver reads the seqArquivo field whenever SEQ_ARQ is resolved, so a later
    // setSequenciaArquivo call is seen without rebuilding the type.
    camposCalculados.addCalculatedField(new ProcessorUtils.CalculatedField("SEQ_ARQ", "int", new ProcessorUtils.CalculatedField.ResolverRset()
    {
      @Override
      public Object resolve(ResultSet rset) throws Exception
      {
        return seqArquivo;
      }
    }));
  }

  public void setSequenciaArquivo(int seqArquivo)
  {
    this.seqArquivo = seqArquivo;
  }

  public AvaliadorFormula getAvaliador()
  {
    return avaliador;
  }

  /**
   * Binds NUNOTA as a named parameter for the root layout and for each active sub-layout. All of
   * them share the same map. It then generates with no e-mail and no positional parameters, so the
   * file is returned.
   */
  public File gerarArquivo(BigDecimal nuNota, BigDecimal codLayout) throws Exception
  {
    Map<BigDecimal, Map<String, Object>> parametrosPorNome = new HashMap<BigDecimal, Map<String, Object>>();
    Map<String, Object> valorParametros = new HashMap<String, Object>();
    valorParametros.put("NUNOTA", nuNota);
    parametrosPorNome.put(codLayout, valorParametros);

    Collection<DynamicVO> remessasVOList = getRemessas(codLayout);
    for (DynamicVO remessaVO : remessasVOList)
    {
      parametrosPorNome.put(remessaVO.asBigDecimal("CODIGO"), valorParametros);
    }

    return gerarArquivo(codLayout, null, null, parametrosPorNome);
  }

  /**
   * Returns the generated temp file, or null when e-mail addresses are given and the file is
   * queued instead. Positional and named parameters are keyed by layout code, with -1 for named
   * values shared by all. It throws when the layout is inactive or has no file name, when a
   * sub-layout lacks a select or items, when a query fails, when a sub-layout returns no rows
   * (ArquivoVazioException), or when the output is empty.
   */
  public File gerarArquivo(BigDecimal codLayout, String strEmails, Map<BigDecimal, List<Object>> parameters, Map<BigDecimal, Map<String, Object>> parametrosPorNome) throws Exception
  {
    boolean ordenarArquivo;
    boolean usaModeloFicha;
    boolean umArquivoPorLinha;
    int tamCampoOrdenacao = 0;
    ArrayList<DataRow> linhasOrdenadas = null;
    Map<String, Object> mapNomeArquivosPorLinha = null;
    // The primary key is the module "C" plus the layout code.
    DynamicVO remessaOrigemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("FormatadorRemessa", new Object[]{"C", codLayout});
    nomeArquivo = remessaOrigemVO.asString("NOMEARQ");

    ordenarArquivo = remessaOrigemVO.asBoolean("ORDENAR");
    usaModeloFicha = remessaOrigemVO.asBoolean("FICHA");

    umArquivoPorLinha = remessaOrigemVO.asBoolean("ARQPORLINHA");
    ArrayList<File> arquivosPorLinha = null;

    // When both ordering and one-file-per-line are on, the row loop takes the per-line branch
    // first, so the ordered list stays empty.
    if (ordenarArquivo)
    {
      linhasOrdenadas = new ArrayList<GeracaoEDIHelper.DataRow>();
    }

    if (umArquivoPorLinha)
    {
      arquivosPorLinha = new ArrayList<File>();
      mapNomeArquivosPorLinha = new HashMap<String, Object>();
      // getNomeArquivo prefers this zip name once it is set. Example: title "Remessa Diaria" gives
      // "Remessa_Diaria.zip".
      nomeArquivoZip = remessaOrigemVO.asString("TITULO") + ".zip";
      nomeArquivoZip = nomeArquivoZip.replace(" ", "_");
    }

    if ("N".equals(remessaOrigemVO.asString("ATIVO")))
    {
      throw new Exception(String.format("Não é possível gerar o arquivo, pois o Layout \"%d - %s\" não está ATIVO.", codLayout.intValue(), remessaOrigemVO.asString("TITULO")));
    }

    if (StringUtils.getEmptyAsNull(nomeArquivo) == null)
    {
      throw new Exception(String.format("Geração Cancelada.\nO nome para o arquivo destino não foi definido para o Layout \"%d - %s\".", codLayout.intValue(), remessaOrigemVO.asString("TITULO")));
    }

    BufferedWriter bufWriteArquivo = null;
    FinderWrapper finderItemRemessa = new FinderWrapper("ItemRemessa", "this.CODIGO = ? AND this.MODULO = 'C'", (Object[]) null);
    finderItemRemessa.setOrderBy("this.SEQUENCIA");

    JdbcWrapper jdbc = null;
    // In per-line mode this temp file receives the zip instead of text lines.
    File arquivo = File.createTempFile("remessaEDI", ".txt", ServiceContext.getCurrent().getTempFolder());
    arquivo.deleteOnExit();

    try
    {
      jdbc = dwfEntityFacade.getJdbcWrapper();
      jdbc.openSession();
      bufWriteArquivo = new BufferedWriter(new FileWriter(arquivo));

      Collection<DynamicVO> remessas = getRemessas(codLayout);
      // With no active sub-layouts, the root layout itself is the only data source.
      if (remessas.isEmpty()) remessas.add(remessaOrigemVO);

      // Flattens every parameter map into one map with upper-cased names and publishes it as a
      // thread property. If a name appears in several maps, the one iterated last wins, and
      // HashMap iteration order is not defined.
      if (parametrosPorNome != null && parametrosPorNome.size() > 0)
      {
        Map<String, Object> variaveisPorNome = new HashMap<String, Object>();
        for (Entry<BigDecimal, Map<String, Object>> entry : parametrosPorNome.entrySet())
        {
          Map<String, Object> params = entry.getValue();
          for (Entry<String, Object> entryParam : params.entrySet())
          {
            variaveisPorNome.put(entryParam.getKey().toUpperCase(), entryParam.getValue());
          }
        }

        ThreadProperties.setThreadProperty("VARIAVEIS_POR_NOME_FILTRO", variaveisPorNome);
      }

      // Row counter shared by all sub-layouts and published as _NUMREG. It is incremented before
      // the filter items run, so rejected rows also use up a number.
      int numRegistro = 1;
      DadosCampoNumReg dadosCampoNumReg = null;

      for (DynamicVO remessaVO : remessas)
      {
        if (StringUtils.getEmptyAsNull(remessaVO.asString("COMSELECT")) == null) throw new Exception(String.format("O Layout \"%d - %s\" não possui os campos da query definidos.\n Geração do Arquivo foi cancelada.", remessaVO.asInt("CODIGO"), remessaVO.asString("TITULO")));

        // The finder is reused for each sub-layout with a new code. It sorts ascending by
        // SEQUENCIA, so assignment items (-2) and filter items (-1) are evaluated before the
        // printed fields.
        finderItemRemessa.setFinderArguments(new Object[]{remessaVO.asBigDecimal("CODIGO")});
        Collection<DynamicVO> itensRemessa = dwfEntityFacade.findByDynamicFinderAsVO(finderItemRemessa);
        if (itensRemessa.isEmpty()) throw new Exception(String.format("O Layout \"%d - %s\" não configurado.\n Geração do Arquivo foi cancelada.", remessaVO.asInt("CODIGO"), remessaVO.asString("TITULO")));

        // For "first column only for ordering", the width of the first printed field is taken from
        // each sub-layout, and all of them must match. Example: widths 8 and 8 pass; 8 then 10
        // throws.
        if (usaModeloFicha)
        {
          for (DynamicVO itemVO : itensRemessa)
          {
            // Negative sequences are assignment and filter items, which print nothing, so they are
            // skipped when looking for the first printed field.
            if (itemVO.asBigDecimalOrZero("SEQUENCIA").intValue() < 0) continue;

            if (tamCampoOrdenacao != 0 && tamCampoOrdenacao != itemVO.asInt("TAMANHO"))
            {
              throw new Exception("Não é possível utilizar tamanhos diferentes para o primeiro campo nos layouts, junto com a opção \"Primeira coluna somente p/ ordenação\".");
            }

            tamCampoOrdenacao = itemVO.asInt("TAMANHO");
            break;
          }
        }

        // The number-field data carries over from one sub-layout to the next, so every sub-layout
        // using _NUMREG is checked against the first one.
        dadosCampoNumReg = ordenarArquivo ? verificaCampoNumRegistro(itensRemessa, dadosCampoNumReg) : null;

        NativeSql sql = new NativeSql(jdbc);
        String strQuery = montarQueryFromRemessaVO(remessaVO);
        // Binding runs when either parameter source is non-empty (&& binds tighter than ||);
        // otherwise the query text is used as is.
        if (parameters != null && parameters.size() > 0 || parametrosPorNome != null && parametrosPorNome.size() > 0)
        {
          Map<String, Object> paramsByName = new HashMap<String, Object>();
          List<Object> params = new ArrayList<Object>();
          if (parameters != null)
          {
            // Empty when parameters are not given; null when they are given but hold no entry for
            // this layout.
            params = parameters.get(remessaVO.asBigDecimal("CODIGO"));
          }

          if (parametrosPorNome != null)
          {
            // Shared values go in first and layout-specific ones second, so a layout-specific
            // value overrides a shared one with the same name.
            if (parametrosPorNome.containsKey(MENOS_UM))
            {
              paramsByName.putAll(parametrosPorNome.get(MENOS_UM));
            }

            if (parametrosPorNome.containsKey(remessaVO.asBigDecimal("CODIGO")))
            {
              paramsByName.putAll(parametrosPorNome.get(remessaVO.asBigDecimal("CODIGO")));
            }
          }

          addParameters(sql, strQuery, params, paramsByName);
        }
        else
        {
          sql.appendSql(strQuery);
        }

        ResultSet rs = null;

        try
        {
          // Positional values for this layout are also published as a thread property before the
          // query runs.
          if (parameters != null)
          {
            Collection params = parameters.get(remessaVO.asBigDecimal("CODIGO"));
            if (params != null && !params.isEmpty())
            {
              ThreadProperties.setThreadProperty("VARIAVEIS_FILTRO", params);
            }
          }

          rs = sql.executeQuery();
        }
        catch (Exception e)
        {
          throw new Exception(String.format("Geração Cancelada.\nErro ao executar a consulta ao Banco de Dados para o layout \"%d - %s\".\n" + e.getMessage(), remessaVO.asInt("CODIGO"), remessaVO.asString("TITULO")));
        }

        boolean retornouLinhas = false;
        boolean registrouTipo = false;
        while (rs.next())
        {
          retornouLinhas = true;
          avaliador.set("_NUMREG", numRegistro++);
          // Runs on the first row of each sub-layout, because each sub-layout's query can have
          // different columns. It refreshes the aliases and re-registers "Dados_Disp" from that
          // query's metadata.
          if (!registrouTipo)
          {
            ResultSetMetaData rsmd = rs.getMetaData();
            for (int i = 1; i <= rsmd.getColumnCount(); i++)
            {
              String label = rsmd.getColumnLabel(i).toUpperCase();
              String value = ProcessorUtils.processColumnLabel(label);
              mapAliases.put(label, value);
            }

            avaliador.registryType("Dados_Disp", rsmd, true, camposCalculados);
            registrouTipo = true;
          }

          // gerarLinha returns null when a filter item rejects the row; null and empty lines are
          // both skipped.
          String linha = gerarLinha(itensRemessa, rs);
          if (StringUtils.getEmptyAsNull(linha) != null)
          {
            // The file name expression is evaluated for every row, so it must yield a distinct
            // name per row or gravaLinhaArquivo throws.
            if (umArquivoPorLinha)
            {
              nomeArquivo = avaliaNomeArquivo(remessaOrigemVO.asString("NOMEARQ"));
              gravaLinhaArquivo(mapNomeArquivosPorLinha, arquivosPorLinha, linha);
            }
            else if (ordenarArquivo)
            {
              linhasOrdenadas.add(new DataRow(linha, remessaVO.asBigDecimal("CODIGO")));
            }
            else
            {
              bufWriteArquivo.write(linha);
            }
          }
        }

        // Each sub-layout must return at least one row from the database, even if its filters then
        // reject every row.
        if (!retornouLinhas) throw new ArquivoVazioException(String.format("Geração Cancelada.\nO comando SELECT do Layout: \"%d - %s\" não encontrou informações no Banco de Bados!", remessaVO.asInt("CODIGO"), remessaVO.asString("TITULO")));
      }

      // Sorts, renumbers _NUMREG in output order, then strips the ordering prefix. Example with
      // prefix width 8: "00000042XYZ\r\n" becomes "XYZ\r\n". Renumbering runs first because
      // startPos counts the prefix field.
      if (ordenarArquivo)
      {
        Collections.sort(linhasOrdenadas);
        if (dadosCampoNumReg != null) refazerNumeracaoRegistros(dadosCampoNumReg, linhasOrdenadas);

        Iterator<DataRow> iteLinhas = linhasOrdenadas.iterator();
        while (iteLinhas.hasNext())
        {
          DataRow dr = iteLinhas.next();
          if (usaModeloFicha)
          {
            // The length test uses the trimmed line, so a line whose only non-blank text is the
            // prefix is rejected.
            if (tamCampoOrdenacao >= dr.linha.trim().length()) throw new Exception("Geração Cancelada.\nÉ necessário configurar mais de um campo para utilizar a opção \"Primeira coluna somente p/ ordenação\" por que o primeiro campo foi removido após a ordenação e não existem mais informações apresentadas na linha.");
            dr.linha = dr.linha.substring(tamCampoOrdenacao, dr.linha.length());
          }

          bufWriteArquivo.write(dr.linha);
        }
      }

      // Flushed here so the data is on disk before the temp file is zipped over or measured.
      bufWriteArquivo.flush();

      if (umArquivoPorLinha)
      {
        // Replaces the temp file's contents with a zip of all per-line files.
        ziparArquivos(arquivo, arquivosPorLinha);
      }
      else
      {
        // In single-file mode the name expression is evaluated once, after all rows.
        nomeArquivo = avaliaNomeArquivo(nomeArquivo);
      }
    }
    finally
    {
      if (bufWriteArquivo != null)
      {
        bufWriteArquivo.close();
      }

      // Clears the thread properties set above, so the next work on this thread does not see these
      // filter values.
      ThreadProperties.remove();
      JdbcWrapper.closeSession(jdbc);
    }

    // Checked after close so the length includes every buffered write; in per-line mode it is the
    // zip's size.
    if (arquivo.length() == 0)
    {
      throw new Exception("Arquivo gerado está vazio.");
    }

    if (StringUtils.getEmptyAsNull(strEmails) != null)
    {
      enviarArquivoPorEmail(strEmails, arquivo, remessaOrigemVO);
      return null;
    }

    return arquivo;
  }

  /**
   * Rewrites the _NUMREG column of the sorted lines so the numbers run 1, 2, 3 in output order,
   * counting only lines from layouts that use the field. Example: startPos 10, width 6, type C
   * replaces characters 10 to 15 of the first such line with "000001"; type D pads with spaces
   * instead.
   */
  private void refazerNumeracaoRegistros(DadosCampoNumReg dadosCampoNumReg, ArrayList<DataRow> linhasOrdenadas) throws Exception
  {
    int numRegistro = 1;
    int width = dadosCampoNumReg.campoVO.asInt("TAMANHO");
    int start = dadosCampoNumReg.startPos - 1;
    int end = start + width;
    char leftFillChar = "C".equals(dadosCampoNumReg.campoVO.asString("TIPO")) ? '0' : ' ';
    for (int i = 0; i < linhasOrdenadas.size(); i++)
    {
      DataRow dr = linhasOrdenadas.get(i);

      if (dadosCampoNumReg.utilizaNumeracaoRegistros.contains(dr.codEstrutura))
      {
        StringBuffer linha = new StringBuffer(dr.linha);
        linha.replace(dadosCampoNumReg.startPos - 1, end, StringUtils.padl(numRegistro, width, leftFillChar));
        dr.linha = linha.toString();
        numRegistro++;
      }
    }
  }

  /**
   * Walks the items in sequence order and adds up the widths of printed items to get each field's
   * 1-based start. The first _NUMREG field found creates the record, which is returned at once. On
   * calls for later sub-layouts, each _NUMREG field must match its type and width, and its layout
   * code is added. Item CODIGO equals the layout code because the item finder filters on it.
   */
  private DadosCampoNumReg verificaCampoNumRegistro(Collection<DynamicVO> itensRemessa, DadosCampoNumReg dadosCampoNumReg) throws Exception
  {
    int posInicialCampoNumReg = 1;
    Iterator ite2 = itensRemessa.iterator();
    while (ite2.hasNext())
    {
      DynamicVO itemVO = (DynamicVO) ite2.next();

      if (itemVO.asInt("SEQUENCIA") >= 0)
      {
        String expressao = StringUtils.getEmptyAsNull(itemVO.asString("CAMPO"));
        if (expressao != null)
        {
          if (expressao.equalsIgnoreCase("_NUMREG"))
          {
            // Only types C and D are allowed for the record number.
            if (!itemVO.asString("TIPO").equals("C") && !itemVO.asString("TIPO").equals("D"))
            {
              throw new IllegalStateException("Para utilizar numeração de registros o campo deve ser do tipo inteiro.");
            }

            if (dadosCampoNumReg == null)
            {
              dadosCampoNumReg = new DadosCampoNumReg();
              dadosCampoNumReg.campoVO = itemVO;
              dadosCampoNumReg.startPos = posInicialCampoNumReg;
              dadosCampoNumReg.utilizaNumeracaoRegistros.add(itemVO.asBigDecimal("CODIGO"));
              return dadosCampoNumReg;
            }

            if (!dadosCampoNumReg.campoVO.asString("TIPO").equals(itemVO.asString("TIPO"))
                || dadosCampoNumReg.campoVO.asInt("TAMANHO") != itemVO.asInt("TAMANHO"))
            {
              throw new Exception("Para arquivos ordenados, todos os campos que utilizam a variável _NUMREG devem ser do mesmo tipo e do mesmo tamanho.");
            }

            dadosCampoNumReg.utilizaNumeracaoRegistros.add(itemVO.asBigDecimal("CODIGO"));
          }
        }

        posInicialCampoNumReg += itemVO.asInt("TAMANHO");
      }
    }
    return dadosCampoNumReg;
  }

  /**
   * Writes one line to a file named by the current nomeArquivo; a relative name resolves against
   * the process working directory. The map serves as a set of names already used, and a repeated
   * name throws before anything is written.
   */
  private void gravaLinhaArquivo(Map<String, Object> mapNomeArquivosPorLinha, ArrayList<File> arquivosPorLinha, String linha) throws Exception, IOException
  {
    File file = new File(nomeArquivo);
    if (mapNomeArquivosPorLinha.containsKey(nomeArquivo))
    {
      throw new Exception("Geração Cancelada.\nAo gerar um arquivo para cada linha, o nome do arquivo deve ser diferente para cada linha.\nPode ser utilizado uma expressão que incremente o nome do arquivo a cada linha.");
    }
    else
    {
      mapNomeArquivosPorLinha.put(nomeArquivo, null);
    }

    BufferedWriter bufWrite = null;

    try
    {
      bufWrite = new BufferedWriter(new FileWriter(file));
      bufWrite.write(linha);
    }
    finally
    {
      if (bufWrite != null)
      {
        bufWrite.close();
      }
    }

    arquivosPorLinha.add(file);
  }

  /**
   * Rewrites the query into NativeSql's buffer while binding values, so the bind order follows
   * token order. A named token also advances the positional index, so the positional list is
   * indexed by token position. Example: "X = ? AND D >= [DATINI] AND E <= __DAT1" with positional
   * [5] and DATINI=t binds 5, t, t. A "?" after [DATINI] would take positional index 2. Named
   * lookup uses the bracket text exactly as written.
   */
  private void addParameters(NativeSql sql, String strQuery, List<Object> paramsByPlaceHolder, Map<String, Object> paramsByName)
  {
    List<Timestamp> parametrosDatas = new ArrayList<Timestamp>();
    Matcher paramMatcher = paramPattern.matcher(strQuery);
    int nextPlaceholder = 0;
    while (paramMatcher.find())
    {
      Object paramValue = null;
      if (StringUtils.isNotEmpty(paramMatcher.group(1)))
      {
        // __DATn refers back to the n-th date parameter already bound
        Integer dataIndex = Integer.valueOf(paramMatcher.group(1));
        // n is 1-based and refers to Timestamp values bound earlier in this same query.
        paramValue = parametrosDatas.get(dataIndex - 1);
      }
      else if (StringUtils.isNotEmpty(paramMatcher.group(2)))
      {
        String paramName = paramMatcher.group(2);
        paramValue = paramsByName.get(paramName);
        if (paramValue instanceof Timestamp)
        {
          parametrosDatas.add((Timestamp) paramValue);
        }

        nextPlaceholder++;
      }
      else
      {
        paramValue = paramsByPlaceHolder.get(nextPlaceholder++);
        if (paramValue instanceof Timestamp)
        {
          parametrosDatas.add((Timestamp) paramValue);
        }
      }

      sql.addParameter(paramValue);
      // appendReplacement copies the text since the last match and then a literal "?" (no "$" or
      // "\" to escape); appendTail adds what remains after the last token.
      paramMatcher.appendReplacement(sql.getSqlBuf(), "?");
    }

    paramMatcher.appendTail(sql.getSqlBuf());
  }

  /**
   * Child layouts are the codes strictly between codLayout and the next code at the same mask
   * level. When getProximoNivel returns zero, the upper bound is codLayout plus "1" followed by
   * (mask length - 1) zeros; a mask of length 3 adds 100. Only active module "C" layouts are
   * returned, ordered by code and without a result limit.
   */
  private Collection getRemessas(BigDecimal codLayout) throws Exception
  {
    int[] mascaraRemessa = MGEUtils.getMascaraPorParametro("mge.mascara.formatadoredi");
    BigDecimal codLayoutProxNivel = MGEUtils.getProximoNivel(mascaraRemessa, codLayout);

    if (codLayoutProxNivel.compareTo(BigDecimal.ZERO) == 0)
    {
      codLayoutProxNivel = codLayout.add(BigDecimalUtil.valueOf("1" + StringUtils.stringZero("", mascaraRemessa.length - 1)));
    }

    FinderWrapper finderRemessa = new FinderWrapper("FormatadorRemessa", "this.CODIGO > ? AND this.CODIGO < ? AND this.ATIVO = 'S' AND this.MODULO = 'C'", new Object[]{codLayout, codLayoutProxNivel});
    finderRemessa.setOrderBy("this.CODIGO");
    finderRemessa.setMaxResults(-1);
    Collection remessas = dwfEntityFacade.findByDynamicFinderAsVO(finderRemessa);
    return remessas;
  }

  /**
   * Maps each layout code to the variable parameters its filter needs, with lot-query parameters
   * under -1. LinkedHashMap keeps the -1 entry first and then layout-code order. Sub-layouts whose
   * filter has no "?" and no brackets get no entry.
   */
  public Map<BigDecimal, Collection<ParametrosEDI>> getParametrosVariaveis(BigDecimal codLayout) throws Exception
  {
    DynamicVO remessaOrigemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("FormatadorRemessa", new Object[]{"C", codLayout});
    Collection<DynamicVO> remessas = getRemessas(codLayout);
    if (remessas.isEmpty()) remessas.add(remessaOrigemVO);

    String queryGerLote = remessaOrigemVO.asString("CONSULTASQLLOTE");
    Map<BigDecimal, Collection<ParametrosEDI>> parameters = new LinkedHashMap<BigDecimal, Collection<ParametrosEDI>>();

    JdbcWrapper jdbc = null;
    try
    {
      jdbc = dwfEntityFacade.getJdbcWrapper();
      if (StringUtils.getEmptyAsNull(queryGerLote) != null)
      {
        Map<String, String> metadados = new HashMap<String, String>();
        buscaMetadadosQuery(queryGerLote, jdbc, metadados);

        List<ParametrosEDI> parametrosEDI = getParametrosVariaveis(queryGerLote, metadados, new HashSet<String>());
        if (!parametrosEDI.isEmpty()) parameters.put(BigDecimal.ONE.negate(), parametrosEDI);
      }

      Map<BigDecimal, Map<String, String>> cache = new HashMap<BigDecimal, Map<String, String>>();
      Map<String, String> metadados = null;
      for (DynamicVO remessaVO : remessas)
      {
        // The raw FILTRO text is parsed, not the montaFiltro output, because
        // getParametrosVariaveis relies on the ":...:" markers.
        String strFiltro = StringUtils.getNullAsEmpty(remessaVO.asString("FILTRO"));
        String strQuery = remessaVO.asString("COMSELECT");
        // The select runs with an always-false condition, so only its column types come back, and
        // it runs without the filter so no values need binding.
        if (temParametro(strFiltro) && StringUtils.getEmptyAsNull(strQuery) != null)
        {
          if (strQuery.toUpperCase().indexOf("WHERE") == -1)
          {
            strQuery += " WHERE 1 = 0";
          }
          else
          {
            strQuery += " AND 1 = 0";
          }

          if (StringUtils.getEmptyAsNull(remessaVO.asString("COMGROUPBY")) != null)
          {
            if (remessaVO.asString("COMGROUPBY").toUpperCase().indexOf("GROUP BY") == -1) strQuery += " GROUP BY ";
            strQuery += " " + remessaVO.asString("COMGROUPBY");
          }

          NativeSql sql = null;
          ResultSet rs = null;
          ResultSetMetaData rsMetaData = null;

          try
          {
            // Keyed by the hash code of the final query text, so sub-layouts with the same select
            // run it only once.
            BigDecimal chave = BigDecimal.valueOf(strQuery.hashCode());
            if (!cache.containsKey(chave))
            {
              sql = new NativeSql(jdbc);
              sql.appendSql(strQuery);
              rs = sql.executeQuery();
              rsMetaData = rs.getMetaData();

              metadados = new HashMap<String, String>();
              for (int i = 1; i <= rsMetaData.getColumnCount(); i++)
              {
                String type = getType(rsMetaData.getColumnType(i), i, rsMetaData);
                metadados.put(rsMetaData.getColumnName(i), type);
              }

              cache.put(chave, metadados);
            }
            else
            {
              metadados = cache.get(chave);
            }
          }
          finally
          {
            JdbcUtils.closeResultSet(rs);
            NativeSql.releaseResources(sql);
          }

          // A fresh set per filter means duplicate bracket names are dropped only within that one
          // filter.
          List<ParametrosEDI> params = getParametrosVariaveis(strFiltro, metadados, new HashSet<String>());
          parameters.put(remessaVO.asBigDecimal("CODIGO"), params);
        }
      }

      return parameters;
    }
    finally
    {
      JdbcWrapper.closeSession(jdbc);
    }
  }

  /**
   * Returns the lot query's column names in HashMap order, which is not defined. The list is empty
   * when the layout has no lot query.
   */
  public List<String> getColunasQueryLote(BigDecimal codLayout) throws Exception
  {
    DynamicVO remessaOrigemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("FormatadorRemessa", new Object[]{"C", codLayout});

    JdbcWrapper jdbc = null;
    List<String> colunas = new ArrayList<String>();

    try
    {
      jdbc = dwfEntityFacade.getJdbcWrapper();
      String queryGerLote = remessaOrigemVO.asString("CONSULTASQLLOTE");
      Map<String, String> metadados = new HashMap<String, String>();

      if (StringUtils.getEmptyAsNull(queryGerLote) != null)
      {
        buscaMetadadosQuery(queryGerLote, jdbc, metadados);

        for (Entry<String, String> entry : metadados.entrySet())
        {
          colunas.add(entry.getKey());
        }
      }

      return colunas;
    }
    finally
    {
      JdbcWrapper.closeSession(jdbc);
    }
  }

  /**
   * Wraps the query so it returns no rows and replaces each [name] with NULL. m.reset is needed
   * because the buffer changed under the matcher, so the scan restarts. Example: "SELECT A FROM T
   * WHERE D > [DATINI]" runs as "SELECT X_T.* FROM (SELECT A FROM T WHERE D > NULL) X_T WHERE 1 =
   * 2". It fills metadados with column name and type code.
   */
  private void buscaMetadadosQuery(String query, JdbcWrapper jdbc, Map<String, String> metadados) throws Exception
  {
    NativeSql sql = null;
    ResultSet rs = null;

    try
    {
      StringBuffer buf = new StringBuffer();
      sql = new NativeSql(jdbc);
      buf.append("SELECT X_T.* FROM (").append(query).append(") X_T WHERE 1 = 2");
      Matcher m = entreColchetesPattern.matcher(buf);
      while (m.find())
      {
        buf.replace(m.start(), m.end(), "NULL");
        m.reset();
      }

      sql.appendSql(buf.toString());
      rs = sql.executeQuery();

      ResultSetMetaData rsMetaData = rs.getMetaData();
      for (int i = 1; i <= rsMetaData.getColumnCount(); i++)
      {
        String type = getType(rsMetaData.getColumnType(i), i, rsMetaData);
        metadados.put(rsMetaData.getColumnName(i), type);
      }
    }
    finally
    {
      JdbcUtils.closeResultSet(rs);
      NativeSql.releaseResources(sql);
    }
  }

  /**
   * True when the filter has a "?" or contains both "[" and "]".
   */
  private boolean temParametro(String strFiltro)
  {
    if (!temPlaceholder(strFiltro) && !temNamedParam(strFiltro)) return false;
    return true;
  }

  private boolean temNamedParam(String strFiltro)
  {
    if (strFiltro.indexOf("[") > -1 && strFiltro.indexOf("]") > -1)
    {
      return true;
    }
    return false;
  }

  private boolean temPlaceholder(String strFiltro)
  {
    if (strFiltro.indexOf("?") > -1)
    {
      return true;
    }
    return false;
  }

  public static String getType(int columnType, int columnIndex, ResultSetMetaData metadata) throws Exception
  {
    String tipo = null;

    switch (columnType)
    {
      case Types.SMALLINT:
      case Types.INTEGER:
      {
        tipo = "I";
        break;
      }

      case Types.DECIMAL:
      case Types.FLOAT:
      case Types.DOUBLE:
      {
        tipo = "F";
        break;
      }

      case Types.NUMERIC:
      {
        tipo = metadata.getScale(columnIndex) == 0 ? "I" : "F";
        break;
      }

      case Types.DATE:
      case Types.TIMESTAMP:
      {
        tipo = "D";
        break;
      }

      default:
      {
        tipo = "S";
      }
    }

    return tipo;
  }

  /**
   * The matcher runs over the original text, while filtro is cut after each match so indexOf finds
   * the next occurrence. Colon form: ":P.DTNEG: >= ?" gives name "P.DTNEG", description "P.DTNEG
   * >=", and the type of column DTNEG, or null if the column is absent. Bracket form: "AND
   * :P.DTNEG: >= [DATINI]" gives name "DATINI", operator ">=" (text after the last colon minus its
   * last character), and type D from the prefix. Any parse error is rethrown with its message.
   */
  private List<ParametrosEDI> getParametrosVariaveis(String filtro, Map<String, String> metadados, Set<String> namedParams) throws Exception
  {
    List<ParametrosEDI> params = new ArrayList<ParametrosEDI>();
    Matcher matcher = paramNamePattern.matcher(filtro);

    while (matcher.find())
    {
      if (StringUtils.isNotEmpty(matcher.group(1)))
      {
        try
        {
          String campo = matcher.group(1);
          String sinal = filtro.substring(filtro.indexOf(campo) + campo.length(), filtro.indexOf("?"));
          sinal = sinal.replace("(", "");
          filtro = filtro.substring(filtro.indexOf("?") + 1);

          String nome = campo.substring(campo.indexOf(":") + 1, campo.lastIndexOf(":"));
          String descricao = nome + " " + sinal.trim();

          String tipo;
          if (nome.indexOf(".") > -1)
          {
            String nomeCampo = nome.substring(nome.indexOf(".") + 1, nome.length());
            tipo = metadados.get(nomeCampo);
          }
          else
          {
            tipo = metadados.get(nome);
          }

          ParametrosEDI param = new ParametrosEDI(nome, descricao, tipo);
          params.add(param);
        }
        catch (Exception e)
        {
          throw new Exception("Erro ao processar parâmetros variáveis. Utilize o assistente de filtro e evite erros.\nErro: " + e.getMessage());
        }
      }
      else if (StringUtils.isNotEmpty(matcher.group(2)))
      {
        try
        {
          String campo = matcher.group(2);

          String sinal = "";
          String beforeCampo = filtro.substring(0, filtro.indexOf(campo));
          filtro = filtro.substring(filtro.indexOf(campo) + campo.length(), filtro.length());
          if (beforeCampo.indexOf(":") > -1)
          {
            sinal = beforeCampo.substring(beforeCampo.lastIndexOf(":") + 1, beforeCampo.length() - 1);
            sinal = sinal.replace("(", "");
          }

          String nome = campo.substring(campo.indexOf("[") + 1, campo.indexOf("]")).trim();
          String descricao = nome + " " + sinal.trim();
          if (!namedParams.contains(nome))
          {
            String tipo = "S";

            // Type comes from the name prefix: DAT or DTH gives D, INT gives I, NUM gives F,
            // anything else S.
            if (nome.startsWith("DAT") || nome.startsWith("DTH"))
              tipo = "D";
            else if (nome.startsWith("INT"))
              tipo = "I";
            else if (nome.startsWith("NUM")) tipo = "F";

            ParametrosEDI param = new ParametrosEDI(nome, descricao, tipo);
            params.add(param);

            namedParams.add(nome);
          }
        }
        catch (Exception e)
        {
          throw new Exception("Erro ao processar parâmetros nomeados.\nErro: " + e.getMessage());
        }
      }
    }

    return params;
  }

  /**
   * Copies each per-line file into the zip through a 1 KB buffer, with the entry named after the
   * file's simple name. Opening the FileOutputStream truncates zipFile first.
   */
  private void ziparArquivos(File zipFile, ArrayList<File> arquivosPorLinha) throws IOException
  {
    ZipOutputStream out = null;

    try
    {
      out = new ZipOutputStream(new FileOutputStream(zipFile));
      byte[] buf = new byte[1024];

      Iterator<File> ite = arquivosPorLinha.iterator();
      while (ite.hasNext())
      {
        File file = ite.next();
        FileInputStream in = null;

        try
        {
          in = new FileInputStream(file);
          out.putNextEntry(new ZipEntry(file.getName()));

          int len;
          while ((len = in.read(buf)) > 0)
          {
            out.write(buf, 0, len);
          }

          out.closeEntry();
        }
        finally
        {
          if (in != null)
          {
            in.close();
          }
        }
      }
    }
    finally
    {
      if (out != null)
      {
        out.close();
      }
    }
  }

  /**
   * Substitutes column aliases, evaluates the expression and casts the result to String. A result
   * with no dot gets ".txt": "REM0001" becomes "REM0001.txt", while "REM.0001" is kept. An
   * evaluation error is rethrown with the expression text.
   */
  private String avaliaNomeArquivo(String nomeArquivo) throws Exception
  {
    try
    {
      nomeArquivo = (String) avaliador.avalia(processarColunms(nomeArquivo));
    }
    catch (Exception e)
    {
      throw new Exception("Erro ao calcular a expressão: \"" + nomeArquivo + "\"\n" + ExceptionNavigator.getFirstNotEmptyMessage(e));
    }

    if (nomeArquivo.indexOf(".") == -1)
    {
      nomeArquivo = nomeArquivo += ".txt";
    }

    return nomeArquivo;
  }

  /**
   * Creates one attachment record and reads back its generated NUANEXO, then queues one pending
   * e-mail per ";"-separated, trimmed address. Each e-mail points at that single attachment, uses
   * the layout title as subject and allows 3 send attempts. When arquivoBytes is given, those
   * bytes, the name "remessasEDI.zip" and the zip type are used instead of the file.
   */
  private void enviarArquivoPorEmail(String emails, File file, DynamicVO remessaVO, byte[] arquivoBytes) throws Exception
  {
    String msg = "O Arquivo gerado pelo Intercâmbio Eletrônico de Dados (EDI) em " + TimeUtils.getNow("dd/MM/yyyy HH:mm") + " está em anexo.";

    DynamicVO anexoMsgVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AnexoMensagem");

    // 2147483647 is Integer.MAX_VALUE, the largest length a byte array can have.
    if (file.length() > 2147483647L)
    {
      throw new Exception(String.format("Arquivo gerado a partir do layout \"%d - %s\", muito grande para ser anexado.", remessaVO.asInt("CODIGO"), remessaVO.asString("TITULO")));
    }

    byte[] buf;
    if (arquivoBytes == null)
    {
      buf = new byte[(int) file.length()];
      FileInputStream fi = new FileInputStream(file);
      fi.read(buf);
      fi.close();
    }
    else
    {
      buf = arquivoBytes;
    }

    // getNomeArquivo depends on a generation run having set the file names.
    anexoMsgVO.setProperty("NOMEARQUIVO", arquivoBytes == null ? getNomeArquivo() : "remessasEDI.zip");
    anexoMsgVO.setProperty("TIPO", arquivoBytes == null ? "application/pdf" : "application/zip");
    anexoMsgVO.setProperty("ANEXO", buf);
    PersistentLocalEntity anexoEntity = dwfEntityFacade.createEntity("AnexoMensagem", (EntityVO) anexoMsgVO);
    anexoMsgVO = (DynamicVO) anexoEntity.getValueObject();

    for (String email : emails.split(";"))
    {
      MSDFilaMensagemVO filaVO = (MSDFilaMensagemVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem", MSDFilaMensagemVO.class);
      filaVO.setCODCON(BigDecimalUtil.ZERO_VALUE);
      filaVO.setCODMSG(null);
      filaVO.setSTATUS("Pendente");
      filaVO.setTIPOENVIO("E");
      filaVO.setMAXTENTENVIO(BigDecimalUtil.valueOf(3L));
      filaVO.setMENSAGEM(msg.toCharArray());
      filaVO.setASSUNTO(remessaVO.asString("TITULO"));
      filaVO.setEMAIL(email.trim());
      filaVO.setMIMETYPE("text/html");
      filaVO.setNUANEXO(anexoMsgVO.asBigDecimal("NUANEXO"));
      dwfEntityFacade.createEntity("MSDFilaMensagem", filaVO);
    }
  }

  private void enviarArquivoPorEmail(String emails, File file, DynamicVO remessaVO) throws Exception
  {
    enviarArquivoPorEmail(emails, file, remessaVO, null);
  }

  /**
   * Public entry point that lets a caller supply ready-made bytes in place of the file's contents.
   */
  public void enviarPorEmail(String emails, File file, DynamicVO remessaVO, byte[] arquivoBytes) throws Exception
  {
    enviarArquivoPorEmail(emails, file, remessaVO, arquivoBytes);
  }

  /**
   * Runs the given query and registers "Dados_Disp" from its metadata, so later evaluations can
   * resolve that query's column names without generating a file. It does not fill the alias map.
   */
  public void setQueryAvalidador(String query) throws Exception
  {
    JdbcWrapper jdbc = null;

    try
    {
      jdbc = dwfEntityFacade.getJdbcWrapper();
      jdbc.openSession();
      NativeSql sql = new NativeSql(jdbc);
      sql.appendSql(query);
      ResultSet rs = sql.executeQuery();

      avaliador.registryType("Dados_Disp", rs.getMetaData(), true, camposCalculados);
    }
    finally
    {
      JdbcWrapper.closeSession(jdbc);
    }
  }

  /**
   * The zip name wins once set, and it stays on the instance for later calls.
   */
  public String getNomeArquivo()
  {
    if (StringUtils.getEmptyAsNull(nomeArquivoZip) != null)
    {
      return nomeArquivoZip;
    }
    return nomeArquivo;
  }

  /**
   * Replaces every alias key in the expression with its value, in HashMap order, which is not
   * defined.
   */
  private String processarColunms(String expressao) throws Exception
  {
    StringBuffer sbExpressao = new StringBuffer(expressao);

    for (Entry<String, String> entry : mapAliases.entrySet())
    {
      StringUtils.replaceString(entry.getKey(), entry.getValue(), sbExpressao, true);
    }

    return sbExpressao.toString();
  }

  /**
   * Binds the current row to the "Dados_Disp" instance, then walks the items in sequence order.
   * Sequence -2 holds ";"-separated expressions evaluated for their side effects, with errors
   * ignored. Sequence -1 must be a Boolean filter, and false returns null so the row is dropped.
   * Other items are evaluated, formatted and fitted to their width. An item with no type must have
   * sequence -1.
   */
  private String gerarLinha(Collection<DynamicVO> itensRemessa, ResultSet rs) throws Exception
  {
    avaliador.instantiateType("Dados_Disp", rs.getMetaData(), rs, camposCalculados);
    String strValor = "";
    Object valor = null;
    String campo = null;
    StringBuilder linha = new StringBuilder(256);

    Pattern p = Pattern.compile("^[0-9]{10,}$");
    for (DynamicVO itemRemessaVO : itensRemessa)
    {
      if (itemRemessaVO.asInt("SEQUENCIA") == -2)
      {
        // "&" characters are stripped from assignment and filter text before evaluation.
        campo = StringUtils.getNullAsEmpty(itemRemessaVO.asString("CAMPO")).replaceAll("&", "");

        if (StringUtils.getEmptyAsNull(campo) != null)
        {
          for (String expressao : campo.split(";"))
          {
            try
            {
              avaliador.avalia(processarColunms(expressao));
            }
            catch (Exception e)
            {
            }
          }
        }
      }
      else
      {
        String tipo = StringUtils.getEmptyAsNull(itemRemessaVO.asString("TIPO"));
        if (tipo == null && itemRemessaVO.asInt("SEQUENCIA") != -1)
        {
          StringBuffer buf = new StringBuffer();
          buf.append("Há um campo tipo Filtro cuja sequência não é '-1'.");
          buf.append("\nCampo [CODIGO: ").append(itemRemessaVO.asBigDecimal("CODIGO"));
          buf.append(", SEQUENCIA: ").append(itemRemessaVO.asBigDecimal("SEQUENCIA")).append("]");
          throw new IllegalStateException(buf.toString());
        }

        if (itemRemessaVO.asInt("SEQUENCIA") == -1)
        {
          campo = StringUtils.getNullAsEmpty(itemRemessaVO.asString("CAMPO")).replaceAll("&", "");
          try
          {
            valor = avaliador.avalia(processarColunms(campo.toUpperCase()));
          }
          catch (Exception e)
          {
            throw new Exception("Erro ao calcular a expressão: \"" + campo + "\"\n" + ExceptionNavigator.getFirstNotEmptyMessage(e));
          }

          if (!(valor instanceof Boolean))
          {
            throw new Exception("O conteúdo da linha de filtro deve ser uma expressão lógica. Layout: " + itemRemessaVO.asBigDecimal("CODIGO"));
          }

          if (!(Boolean) valor)
          {
            return null;
          }
        }
        else
        {
          campo = StringUtils.getNullAsEmpty(itemRemessaVO.asString("CAMPO"));

          Matcher m = p.matcher(campo);
          // A CAMPO made only of ten or more digits gets an "L" suffix before evaluation, so
          // "1234567890" becomes "1234567890L".
          if (m.matches())
          {
            campo += "L";
          }

          // This marker evaluates nothing and ignores the width: it calls StringUtils.rtrim on the
          // line built so far and then appends CRLF.
          if ("FIMLINHATRIMRIGHT".equals(campo.toUpperCase()))
          {
            StringUtils.rtrim(linha);
            linha.append("\r\n");
          }
          else
          {
            try
            {
              valor = avaliador.avalia(processarColunms(campo.toUpperCase()));
            }
            catch (Exception e)
            {
              throw new Exception("Erro ao calcular a expressão: \"" + campo + "\"\n" + ExceptionNavigator.getFirstNotEmptyMessage(e));
            }
            int qtdDecimais = itemRemessaVO.asInt("QTDDEC");

            if (valor == null)
            {
              strValor = "";
            }
            else if (valor instanceof Number)
            {
              // Rounding mode 4 is ROUND_HALF_UP, and the decimal point is removed, so the
              // decimals are implied. Example: 12.345 with QTDDEC 2 becomes 12.35 and then "1235";
              // 7 with QTDDEC 0 stays "7".
              strValor = BigDecimalUtil.valueOf(valor.toString()).setScale(qtdDecimais, 4).toString().replace(".", "");
            }
            else if (valor instanceof String)
            {
              strValor = preProcessaTexto(valor.toString());
            }
            else if (valor instanceof Date)
            {
              strValor = sdfddMMyyyy.format(valor);
            }

            int tamanho = itemRemessaVO.asInt("TAMANHO");

            // Types A, C and F are left-padded with zeros, E is right-padded with spaces, and
            // others are left-padded with spaces. Examples: "42" at width 5, type C gives "00042";
            // "AB" at width 4, type E gives "AB  ". Longer values are cut to the width, except
            // FIMLINHA, which is kept whole so the CRLF survives.
            if (strValor.length() < tamanho)
            {
              if ("A-C-F".indexOf(tipo) > -1)
                strValor = StringUtils.padl(strValor, tamanho, '0');
              else if ("E".equals(tipo))
                strValor = StringUtils.padr(strValor, tamanho, ' ');
              else
                strValor = StringUtils.padl(strValor, tamanho, ' ');
            }
            else if (strValor.length() > tamanho && !"FIMLINHA".equals(campo.toUpperCase()))
            {
              strValor = strValor.substring(0, tamanho);
            }

            linha.append(strValor);
          }
        }
      }
    }

    return linha.toString();
  }

  /**
   * Captures the current time once and formats it into the fields. All the date fields get the
   * same ddMMyyyy value and FIMLINHA is CRLF. FIMLINHATRIMRIGHT and _NUMREG stay null here;
   * _NUMREG is set per row through avaliador.set.
   */
  public VariaveisFormulaEDI getVariaveis() throws Exception
  {
    VariaveisFormulaEDI variaveis = new VariaveisFormulaEDI();

    Timestamp dataHoraAtual = new Timestamp(System.currentTimeMillis());
    variaveis.HORAATUAL = sdfHHmmss.format(dataHoraAtual);
    variaveis.DATE = sdfddMMyyyy.format(dataHoraAtual);
    variaveis.MESATUAL = sdfMM.format(dataHoraAtual);
    variaveis.ANOATUAL = sdfYYYY.format(dataHoraAtual);
    variaveis.DATAATUALPADRAO = sdfddMMyyyy.format(dataHoraAtual);
    variaveis.DATAVENCIMENTO = sdfddMMyyyy.format(dataHoraAtual);
    variaveis.DATANEGOCIAÇÃO = sdfddMMyyyy.format(dataHoraAtual);
    variaveis.DATAMOVIMENTO = sdfddMMyyyy.format(dataHoraAtual);
    variaveis.FIMLINHA = "\r\n";
    variaveis.DATAATUAL = sdfddMMyyyy.format(dataHoraAtual);

    return variaveis;
  }

  /**
   * Removes the slashes from strings shaped like dd/dd/dd or dd/dd/dddd, so "12/34/56" becomes
   * "123456"; other strings are returned unchanged.
   */
  private String preProcessaTexto(String value)
  {
    Pattern p = Pattern.compile("^(\\d{2})/(\\d{2})/(\\d{2}|\\d{4})$");
    Matcher m = p.matcher(value);

    if (m.matches())
    {
      value = m.group(1) + m.group(2) + m.group(3);
    }

    return value;
  }

  /**
   * Joins the select, filter, group by, having and order by, adding each keyword only when its
   * clause text lacks it. If the select contains "WHERE" anywhere, the filter is joined with AND.
   * Finally ":DATn" becomes "__DATn" and all other colons are removed, so ":P.DTNEG: >= ?" becomes
   * "P.DTNEG >= ?".
   */
  public static String montarQueryFromRemessaVO(DynamicVO remessaVO)
  {
    StringBuffer strQuery = new StringBuffer();
    strQuery.append(remessaVO.asString("COMSELECT"));

    String strFiltro = montaFiltro(remessaVO);
    if (StringUtils.getEmptyAsNull(strFiltro) != null)
    {
      if (strQuery.toString().toUpperCase().indexOf("WHERE") == -1)
      {
        strQuery.append(" WHERE ");
      }
      else
      {
        strQuery.append(" AND ");
      }

      strQuery.append(" ").append(strFiltro);
    }

    if (StringUtils.getEmptyAsNull(remessaVO.asString("COMGROUPBY")) != null)
    {
      if (remessaVO.asString("COMGROUPBY").toUpperCase().indexOf("GROUP BY") == -1) strQuery.append(" GROUP BY ");
      strQuery.append(" ").append(remessaVO.asString("COMGROUPBY"));
    }

    if (StringUtils.getEmptyAsNull(remessaVO.asString("COMHAVING")) != null)
    {
      if (remessaVO.asString("COMHAVING").toUpperCase().indexOf("HAVING") == -1) strQuery.append(" HAVING ");
      strQuery.append(" ").append(remessaVO.asString("COMHAVING"));
    }

    if (StringUtils.getEmptyAsNull(remessaVO.asString("COMORDERBY")) != null)
    {
      if (remessaVO.asString("COMORDERBY").toUpperCase().indexOf("ORDER BY") == -1) strQuery.append(" ORDER BY ");
      strQuery.append(" ").append(remessaVO.asString("COMORDERBY"));
    }

    String result = strQuery.toString();

    // :DATn becomes the __DATn marker resolved later in addParameters
    result = result.replaceAll("\\:DAT(\\d+)", "__DAT$1");
    result = result.replaceAll("\\:", "");

    return result;
  }

  /**
   * Translates .E./.e. to AND, .OU./.ou. to OR, 'NAO'/'SIM' to 'N'/'S', and line breaks to spaces,
   * then strips one leading and one trailing AND or OR. Example: ".E. A = 1 .E." becomes "AND  A =
   * 1  AND" after trimming, and then "A = 1".
   */
  private static String montaFiltro(DynamicVO remessaVO)
  {
    String strFiltro = StringUtils.getNullAsEmpty(remessaVO.asString("FILTRO"));
    strFiltro = StringUtils.replaceString(strFiltro, ".E.", " AND ");
    strFiltro = StringUtils.replaceString(strFiltro, ".e.", " AND ");
    strFiltro = StringUtils.replaceString(strFiltro, ".OU.", " OR ");
    strFiltro = StringUtils.replaceString(strFiltro, ".ou.", " OR ");
    strFiltro = StringUtils.replaceString(strFiltro, "'NAO'", "'N'");
    strFiltro = StringUtils.replaceString(strFiltro, "'SIM'", "'S'");
    strFiltro = StringUtils.replaceString(strFiltro, "\r", " ");
    strFiltro = StringUtils.replaceString(strFiltro, "\n", " ");
    strFiltro = strFiltro.toString().trim();

    if (strFiltro.startsWith("AND ")) strFiltro = strFiltro.substring("AND ".length()).trim();
    if (strFiltro.startsWith("OR ")) strFiltro = strFiltro.substring("OR ".length()).trim();
    if (strFiltro.endsWith(" AND")) strFiltro = strFiltro.substring(0, strFiltro.length() - " AND".length()).trim();
    if (strFiltro.endsWith(" OR")) strFiltro = strFiltro.substring(0, strFiltro.length() - " OR".length()).trim();

    return strFiltro;
  }

  /**
   * Its public fields are registered with the evaluator as named variables in the constructor;
   * getVariaveis fills them.
   */
  static public class VariaveisFormulaEDI
  {
    public String DATAVENCIMENTO;
    public String DATANEGOCIAÇÃO;
    public String DATAMOVIMENTO;
    public String FIMLINHA;
    public String FIMLINHATRIMRIGHT;
    public String DATAATUALPADRAO;
    public String HORAATUAL;
    public String DATAATUAL;
    public String DATE;
    public String MESATUAL;
    public String ANOATUAL;
    public String _NUMREG;
  }

  /**
   * Describes one variable parameter: its name, a description made of the name plus the operator,
   * and a type code I, F, D or S, which is null when a colon-form column has no metadata.
   */
  static public class ParametrosEDI
  {
    private String nome;
    private String descricao;
    private String tipo;

    public ParametrosEDI(String nome, String descricao, String tipo)
    {
      this.nome = nome;
      this.descricao = descricao;
      this.tipo = tipo;
    }

    public String getNome()
    {
      return nome;
    }

    public String getDescricao()
    {
      return descricao;
    }

    public String getTipo()
    {
      return tipo;
    }

    @Override
    public String toString()
    {
      return "[" + this.nome + ":" + this.descricao + "]";
    }
  }
}
