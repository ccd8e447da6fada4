package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.AvaliadorFormula;
import br.com.meldaria.modelcore.financeiro.util.MGEFinParameter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GeracaoRemessaHelper {

  private static final Pattern patternCamposTotalizadores = Pattern.compile("TOTALDETALHE", Pattern.CASE_INSENSITIVE);
  private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
  private BigDecimal codContaBancaria;
  private BigDecimal codLayout;
  private BigDecimal codUsuLogado;
  private BigDecimal valorTotalCheque;
  private BigDecimal tipoTitulo;
  private BigDecimal numeroRemessa;
  private boolean agruparPagamentos;
  private boolean gerarNossoNum;
  private boolean gerarLinhaDigitavel;
  private boolean registrarBancoConta;
  private int numLinhaLote;
  private int numLinhaAtual;
  private int numSeqLote;
  private BufferedWriter bufWriteArquivo;
  private String nomeArquivo;
  private String nomeArquivoAgendador;
  private AvaliadorFormula avaliador;
  private DynamicVO contaBancariaVO;
  private Map<BigDecimal, Collection<DynamicVO>> mapItensRemessa = new LinkedHashMap<BigDecimal, Collection<DynamicVO>>();
  private Collection<DynamicVO> afterProcessHeaderItensRemessa;
  private boolean layoutUtilizaSeqInfor;
  private BigDecimal pkLogRemessa;
  EntityDAO.CompiledCriteria compiledCriteriaFiltro;
  private Timestamp dataGeracaoArquivo;

  /**
   * Define a CodCtaBco à parte do Título
   */
  public void setContaBancaria(BigDecimal conta) {
    this.codContaBancaria = conta;
  }

  /**
   * Define o valor total do cheque, para não ser somado a partir dos títulos
   */
  public void setValorTotalCheque(BigDecimal valor) {
    this.valorTotalCheque = valor;
  }

  /**
   * Define compiledCriteriaFiltro, filtro usado na validação dos tipos de título
   */
  public void setCompiledCriteriaFiltro(EntityDAO.CompiledCriteria valor) {
    this.compiledCriteriaFiltro = valor;
  }

  public AvaliadorFormula getAvaliador() {
    return avaliador;
  }

  /**
   * Define o código do layout que deverá ser considerado
   */
  public void setCodLayout(BigDecimal layout) {
    this.codLayout = layout;
  }

  public void setCodUsuLogado(BigDecimal codUsu) {
    this.codUsuLogado = codUsu;
  }

  public void setAgruparPagamentos(boolean agrupar) {
    this.agruparPagamentos = agrupar;
  }

  public void setRegistrarBancoConta(boolean registrar) {
    this.registrarBancoConta = registrar;
  }

  /**
   * Define se deverá ser gerado registro de nosso número
   */
  public void setGerarNossoNum(boolean gerar) {
    this.gerarNossoNum = gerar;
  }

  /**
   * Define se deverá ser gerado linha digitável
   */
  public void setGerarLinhaDigitavel(boolean gerar) {
    this.gerarLinhaDigitavel = gerar;
  }

  /**
   * Define o tipo de título, recusando tipos inativos
   */
  public void setTipoTitulo(BigDecimal tipoTitulo) throws Exception {
    // A null type is accepted. An inactive type throws before assignment, so the previous value is
    // kept.
    if (tipoTitulo != null) {
      DynamicVO titVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoTitulo", new Object[] {tipoTitulo});
      if ("N".equals(titVO.asString("ATIVO"))) {
        throw new Exception("Tipo de título '" + titVO.asInt("CODTIPTIT") + "-" + titVO.asString("DESCRTIPTIT") + "' não está ativo.");
      }
    }
    this.tipoTitulo = tipoTitulo;
  }

  /**
   * Define o número da próxima remessa a ser usada.
   */
  private void gerarNumeroRemessa() throws Exception {
    PersistentLocalEntity contaRemessaEntity = null;
    DynamicVO contaRemessaVO = null;

    PersistentLocalEntity persistentLocalContaBancaria = dwfEntityFacade.findEntityByPrimaryKey("ContaBancaria", new Object[] {codContaBancaria});
    DynamicVO contaBancariaVO = (DynamicVO) persistentLocalContaBancaria.getValueObject();

    if (contaBancariaVO.asInt("CODCTABCOINTREM") != 0) {
      contaRemessaEntity = dwfEntityFacade.findEntityByPrimaryKey("ContaBancaria", new Object[] {contaBancariaVO.asBigDecimal("CODCTABCOINTREM")});
      contaRemessaVO = (DynamicVO) contaRemessaEntity.getValueObject();
    } else {
      contaRemessaEntity = persistentLocalContaBancaria;
      contaRemessaVO = contaBancariaVO;
    }

    PersistentLocalEntity formatadorRemessaEntity = dwfEntityFacade.findEntityByPrimaryKey("FormatadorRemessa", new Object[] {"B", codLayout});
    DynamicVO formatadorRemessaVO = (DynamicVO) formatadorRemessaEntity.getValueObject();

    layoutUtilizaSeqInfor = "S".equals(formatadorRemessaVO.asString("UTILIZASEQINFO"));

    if (layoutUtilizaSeqInfor) {
      numeroRemessa = gerarProximoNro("TSIREM", "SEQINFO", null, "MODULO = :PK0 AND CODIGO = :PK1", new Object[] {"B", codLayout});

      // The name must exist before the log row is created, because ARQUIVO is recorded in it. A
      // name set by setNomeArquivo is kept.
      if (nomeArquivo == null) {
        this.nomeArquivo = buildNomeArquivo();
      }

      formatadorRemessaVO.setProperty("SEQINFO", numeroRemessa);
      formatadorRemessaEntity.setValueObject((EntityVO) formatadorRemessaVO);
      DynamicVO logRemessaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("LogRemessa");

      logRemessaVO.setProperty("NUREMESSA", numeroRemessa);
      logRemessaVO.setProperty("CODLAYOUT", codLayout);
      logRemessaVO.setProperty("CODUSU", codUsuLogado);
      logRemessaVO.setProperty("ARQUIVO", this.nomeArquivo);
      logRemessaVO.setProperty("CODCTABCOINT", codContaBancaria);

      DynamicVO logRemessaVORetorno = (DynamicVO) dwfEntityFacade.createEntity("LogRemessa", (EntityVO) logRemessaVO).getValueObject();
      // Only the SEQINFO path creates a LogRemessa row, so pkLogRemessa stays unset on the other
      // paths.
      pkLogRemessa = logRemessaVORetorno.asBigDecimal("NUREM");
    } else if ("S".equals(formatadorRemessaVO.asString("UTILIZASEQALT")))

    {
      numeroRemessa = gerarProximoNro("TSICTA", "SEQREM2", "REMFINAL2", "CODCTABCOINT = :PK0", new Object[] {contaRemessaVO.asBigDecimal("CODCTABCOINT")});

      contaRemessaVO.setProperty("SEQREM2", numeroRemessa);
      contaRemessaEntity.setValueObject((EntityVO) contaRemessaVO);
    } else {
      numeroRemessa = gerarProximoNro("TSICTA", "SEQREM", "REMFINAL", "CODCTABCOINT = :PK0", new Object[] {contaRemessaVO.asBigDecimal("CODCTABCOINT")});

      contaRemessaVO.setProperty("SEQREM", numeroRemessa);
      contaRemessaEntity.setValueObject((EntityVO) contaRemessaVO);
    }
  }

  /**
   * Reads the counter plus one and locks its row, so two remessas generated at the same time
   * cannot take the same number. When nomeCampoLimite is given, the value wraps back to 1 once it
   * passes the limit. Throws if the WHERE matches no row.
   */
  private BigDecimal gerarProximoNro(String nomeTabela, String nomeCampo, String nomeCampoLimite, String where, Object[] params) throws Exception {
    NativeSql sql = null;
    JdbcWrapper jdbc = null;

    try {
      jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

      jdbc.openSession();

      // dialeto 0 = Oracle
      boolean ehOracle = jdbc.getDialect() == 0;

      sql = new NativeSql(jdbc);

      sql.appendSql("SELECT ").appendSql(nomeCampo).appendSql(" + 1 AS PROX ")
              .appendSql(nomeCampoLimite != null ? "," + nomeCampoLimite : "").appendSql(" FROM ")
              .appendSql(nomeTabela);

      // The lock hint must follow the table name and come before WHERE on non-Oracle dialects. On
      // Oracle, FOR UPDATE must come after WHERE. Keep this order of appends.
      if (!ehOracle) {
        sql.appendSql(" WITH(UPDLOCK,HOLDLOCK) ");
      }
      sql.appendSql(" WHERE ").appendSql(where);

      if (ehOracle) {
        sql.appendSql(" FOR UPDATE OF ").appendSql(nomeCampo);
      }
      for (int i = 0; i < params.length; i++) {
        sql.setNamedParameter("PK" + i, params[i]);
      }

      ResultSet rset = sql.executeQuery();

      long proxNro = 0L;
      long limite = 0L;

      if (rset.next()) {
        proxNro = rset.getLong("PROX");

        if (nomeCampoLimite != null) {

          limite = rset.getLong(nomeCampoLimite);

          // A limit of zero is treated as 999. For example, SEQREM 999 with REMFINAL 0 gives PROX
          // 1000, which exceeds 999, so the number becomes 1.
          if (limite == 0L) {
            limite = 999L;
          }
        }
        NativeSql.releaseResources(sql);
        // Only the account counters wrap; the SEQINFO counter in TSIREM has no limit column and
        // keeps growing.
        if ((nomeCampoLimite != null) && (proxNro > limite)) {
          proxNro = 1L;
        }
      } else {
        throw new Exception("Registro não encontrado para gerar próximo nro. de remessa: tabela = '" + nomeTabela);
      }
      return BigDecimal.valueOf(proxNro);
    } finally {
      JdbcWrapper.closeSession(jdbc);
    }
  }

  /**
   * Define o nome do arquivo de remessa.<br>
   * Obs.: Se for informado o mesmo não será substituido
   */
  public void setNomeArquivo(String nome) {
    this.nomeArquivo = nome;
  }

  /**
   * Define o nome do arquivo de remessa usado pelo agendador.
   */
  public void setNomeArquivoAgendador(String nome) {
    this.nomeArquivoAgendador = nome;
  }

  /**
   * Obtem o nome do arquivo de remessa.
   */
  public String getNomeArquivo() {
    return nomeArquivo;
  }

  /**
   * Obtem o número da remessa gerado.
   */
  public BigDecimal getNumeroRemessa() {
    return numeroRemessa;
  }

  /**
   * Retorna data da geração do arquivo da remessa.
   */
  public Timestamp getDataGeracaoArquivo() {
    return dataGeracaoArquivo;
  }


  /**
   * Obtém a soma do VLRCHEQUE dos títulos que estão sendo gerados.
   */
  private void somaValorTotalCheque(Collection<Long> titulosGeracaoArquivo) throws Exception {

    ResultSet rs = null;
    JdbcWrapper jdbc = null;
    try {

      // Starts at zero so an empty or null SUM leaves zero, not null.
      valorTotalCheque = BigDecimal.ZERO;

      jdbc = dwfEntityFacade.getJdbcWrapper();

      jdbc.openSession();

      NativeSql sql = new NativeSql(jdbc);
      sql.appendSql("SELECT SUM(VLRCHEQUE) FROM VGFFREM WHERE ").appendSql(SQLUtils.buildINClauseByValues("NUFIN",titulosGeracaoArquivo));

      rs = sql.executeQuery();

      if (rs.next()) {
        valorTotalCheque = BigDecimalUtil.getValueOrZero(rs.getBigDecimal(1));
      }

    } finally {
      JdbcWrapper.closeSession(jdbc);
    }

  }

  private void validarTipoTituloInativo(Collection<Long> titulosGeracaoArquivo) throws Exception {
    ResultSet rs;
    JdbcWrapper jdbc = null;

    try {
      jdbc = dwfEntityFacade.getJdbcWrapper();
      jdbc.openSession();

      NativeSql sql = new NativeSql(jdbc);
      sql.appendSql("SELECT TIT.CODTIPTIT, TIT.DESCRTIPTIT ");
      sql.appendSql(" FROM VGFFREM, ");
      sql.appendSql("   TGFTIT TIT ");
      if (compiledCriteriaFiltro != null && StringUtils.getEmptyAsNull(compiledCriteriaFiltro.getFrom()) != null) {
        sql.appendSql(compiledCriteriaFiltro.getFrom());
      }

      sql.appendSql(" WHERE VGFFREM.CODTIPTIT = TIT.CODTIPTIT ");
      sql.appendSql("   AND TIT.ATIVO = 'N'");
      // The filter's columns are rewritten from ViewFinanceiro to VGFFREM. Its parameters are
      // added before the account parameter, matching the order of the placeholders. Without a
      // filter, only the given NUFIN list is checked.
      if (compiledCriteriaFiltro != null) {
        sql.appendSql(" AND ( ");
        sql.appendSql(" ( ");
        sql.appendSql("  VGFFREM.TIPO = 'E' AND ");
        sql.appendSql(StringUtils.replaceString(compiledCriteriaFiltro.getWhere(), "ViewFinanceiro.", "VGFFREM."));
        sql.appendSql(" ) ");
        sql.appendSql(" \tOR ");
        sql.appendSql("     (VGFFREM.TIPO IN ('A','B') AND ");
        sql.appendSql("      VGFFREM.CODCTABCOINT = ? ) ) ");
        sql.addParameter(compiledCriteriaFiltro.getParams());
        sql.addParameter(codContaBancaria);
      } else {
        sql.appendSql("   AND ").appendSql(SQLUtils.buildINClauseByValues("NUFIN", titulosGeracaoArquivo));
      }

      rs = sql.executeQuery();

      // The first inactive type found aborts the whole generation.
      if (rs.next()) {
        throw new Exception("Tipo de título '" + rs.getInt("CODTIPTIT") + "-" + rs.getString("DESCRTIPTIT") + "' não está ativo.");
      }
    } finally {
      JdbcWrapper.closeSession(jdbc);
    }
  }

  /**
   * Rotina principal do gerador de arquivo. Percorre os registros do layout, gera headers,
   * detalhes e traillers e devolve o arquivo temporário gerado.
   *
   * @param titulosGeracaoArquivo
   * @return File arquivo
   */
  public File gerarArquivo(Collection<Long> titulosGeracaoArquivo) throws Exception {
    JapeSession.putProperty("br.com.meldaria.mgecore.ignorar.parametro.alterafin", Boolean.TRUE);

    dataGeracaoArquivo = TimeUtils.getNow();
    Map<String, Double> totalizadores = new HashMap<>();
    totalizadores.put("VLRDESDOB", 0.0);
    totalizadores.put("VLRLIQUIDO", 0.0);
    totalizadores.put("VLRJURO", 0.0);
    totalizadores.put("VLRDESC", 0.0);
    totalizadores.put("VLRMULTA", 0.0);
    totalizadores.put("VLRCHEQUE", 0.0);
    numSeqLote = 1;

    contaBancariaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", codContaBancaria);

    Collection<DynamicVO> titAgrupados = new ArrayList<>();
    Map<BigDecimal, Collection<BigDecimal>> agrupamentos = new HashMap<>();
    gerarNumeroRemessa();
    // The sum is computed only when no total was supplied through setValorTotalCheque.
    if (valorTotalCheque == null) {
      this.somaValorTotalCheque(titulosGeracaoArquivo);
    }

    // A type given through setTipoTitulo was already checked there; only without it are the types
    // of the selected titles checked.
    if (this.tipoTitulo == null) {
      this.validarTipoTituloInativo(titulosGeracaoArquivo);
    }
    // Adds ".REM" only when the name has no dot, e.g. "CNAB" becomes "CNAB.REM" while "CNAB.TXT"
    // is unchanged. A name built later, when still null, does not pass through this check.
    if ((nomeArquivo != null) && (nomeArquivo.indexOf(".") == -1)) {
      nomeArquivo += ".REM";
    }

    boolean agrupTitReceita = (Boolean) MGEFinParameter.getParameter("mgefin.agrupa.titulos.receita.geracao.remessa.edi");

    if (agruparPagamentos) {
      for (Long nuFin : titulosGeracaoArquivo) {
        DynamicVO finVO = getViewFinanceiroEDIVO(nuFin);
        titAgrupados.add(finVO);
      }
      agruparPagamentos(titAgrupados, agrupamentos);
    } else if (agrupTitReceita) {
      for (Long nuFin : titulosGeracaoArquivo) {
        FinderWrapper finderRegistroAlteracaoFinanceiro = new FinderWrapper("RegistroAlteracaoFinanceiro", "this.NUFIN = ?", new Object[] {BigDecimal.valueOf(nuFin)});
        Collection<DynamicVO> finRegAltFins = dwfEntityFacade.findByDynamicFinderAsVO(finderRegistroAlteracaoFinanceiro);
        // Grouped receivables cannot carry alteration records, so any title with one stops
        // generation.
        if (!finRegAltFins.isEmpty()) {
          throw new Exception("Existem títulos registrados para enviar alterações de campos dos títulos na remessa.\nNão pode ter agrupamento de receita!\nParâmetro: 'AGTITRECGERCEDI' ligado!");
        }
        DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ViewFinanceiroEDI", BigDecimal.valueOf(nuFin));
        titAgrupados.add(finVO);
      }

      agruparRecebimentos(titAgrupados, agrupamentos);
    }

    Map<Long, Collection<String>> financeirosEditados = new HashMap<>();
    // Edited fields are collected only when no grouping applies.
    if (!agruparPagamentos && !agrupTitReceita) {
      getFinEditados(titulosGeracaoArquivo, financeirosEditados);
    }

    Collection<DynamicVO> remessas = new ArrayList<>();
    getRemessas(codLayout, remessas);
    // Counts analytic records buffered since the last synthetic one; 1 means none are pending. For
    // the layout order header(N), detail(S), detail(S), trailer(N): the header is written, two
    // details are buffered (count 3), then the trailer writes the details before itself and closes
    // the lot.
    int qtdTitulos = 1;
    Object ocorrenciaEntrada = null;

    ocorrenciaEntrada = NativeSql.getColumnValue("OCORRENCIA_ENTRADA", "TGFCRAF", "CODCTABCOINT = ?", new Object[] { contaBancariaVO.asBigDecimal("CODCTABCOINT") }, dwfEntityFacade.getJdbcWrapper());

    if (ocorrenciaEntrada != null) {
      // Stored only when the account has a value, and cast to String.
      JapeSession.putProperty("br.com.meldaria.mgecore.cod.ocorrencia.entrada.remessa", (String) ocorrenciaEntrada);
    }

    // Garante um nome de arquivo quando nenhum foi definido até aqui
    if (nomeArquivo == null) {
      this.nomeArquivo = buildNomeArquivo();
    }

    // With no service context the folder is null and the system default temp directory is used.
    // The file is removed when the JVM exits.
    File arquivo = File.createTempFile("remessaBancaria", ".REM", getTempFolder());

    arquivo.deleteOnExit();

    bufWriteArquivo = new BufferedWriter(new FileWriter(arquivo));

    FinderWrapper finderItemRemessa = new FinderWrapper("ItemRemessa", "this.CODIGO = ? AND this.MODULO = 'B'", (Object[]) null);
    // Ordering by SEQUENCIA writes the fields in layout order.
    finderItemRemessa.setOrderBy("this.CODIGO, this.SEQUENCIA");

    for (DynamicVO remessaVO : remessas) {
      finderItemRemessa.setFinderArguments(new Object[] {remessaVO.asBigDecimal("CODIGO")});
      Collection<DynamicVO> itensRemessa = dwfEntityFacade.findByDynamicFinderAsVO(finderItemRemessa);

      int tamanhoRegistro = 0;

      for (DynamicVO itemVO : itensRemessa) {
        tamanhoRegistro += itemVO.asInt("TAMANHO");
      }

      // Item widths must add up to TAMREGISTRO, e.g. items of 100 and 140 need TAMREGISTRO 240.
      if (tamanhoRegistro != remessaVO.asInt("TAMREGISTRO")) {
        throw new Exception(String.format("O Tamanho do Registro %s, é diferente do especificado para o arquivo.", remessaVO.asBigDecimal("CODIGO").toString()));
      }
      if ("N".equals(remessaVO.asString("ANALITICO"))) {
        if (qtdTitulos == 1) {
          geraHeaderTrailler(totalizadores, titAgrupados, titulosGeracaoArquivo, itensRemessa);
          processHeaderItemRemessa(itensRemessa);
        } else {
          numLinhaAtual = 0;
          numLinhaLote = 0;
          boolean gerouDetalhe = geraDetail(totalizadores, titAgrupados, titulosGeracaoArquivo, financeirosEditados, agrupamentos);
          geraHeaderTrailler(totalizadores, titAgrupados, titulosGeracaoArquivo, itensRemessa);
          // The lot sequence advances only when a lot actually produced details.
          if (gerouDetalhe) {
            numSeqLote++;
          }
          numLinhaAtual = 0;
          numLinhaLote = 0;
          qtdTitulos = 1;

          // Clears the buffered analytic records so the next lot starts empty.
          mapItensRemessa.clear();
        }
      } else {
        // LinkedHashMap keeps the analytic records in layout order.
        mapItensRemessa.put(remessaVO.asBigDecimal("CODIGO"), itensRemessa); //->Layout Analitico
        qtdTitulos++;
      }
    }

    bufWriteArquivo.flush();
    bufWriteArquivo.close();

    //Se existe registro pendente para processamento regera pegando os valores dos totalizadores
    if (afterProcessHeaderItensRemessa != null) {
      gerarHeaderComTotalizadores(arquivo, totalizadores, titAgrupados, titulosGeracaoArquivo);
    }

    return arquivo;
  }

  private File getTempFolder() throws Exception {
    ServiceContext ctx = ServiceContext.getCurrent();

    if (ctx != null) {
      return ctx.getTempFolder();
    }

    return null;
  }

  /**
   * Keeps a header whose CAMPO contains TOTALDETALHE in any case; a later matching header replaces
   * an earlier one.
   */
  private void processHeaderItemRemessa(Collection<DynamicVO> itensRemessa) {
    for (DynamicVO itemVO : itensRemessa) {
      String campo = StringUtils.getNullAsEmpty(itemVO.asString("CAMPO"));

      if (!campo.isEmpty()) {
        Matcher mCamposTotalizadores;
        mCamposTotalizadores = patternCamposTotalizadores.matcher(campo);

        if (mCamposTotalizadores.find()) {
          afterProcessHeaderItensRemessa = itensRemessa;
          return;
        }
      }
    }
  }
}
