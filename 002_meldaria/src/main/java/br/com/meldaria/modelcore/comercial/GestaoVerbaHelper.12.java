package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import org.jdom.Element;

public class GestaoVerbaHelper {

  /**
   * Number of days subtracted from today to get the closing date, so a closed promotion ends
   * yesterday rather than today.
   */
  private static final int DIAS_EXTRAS_ENCERRAMENTO = 1;

  /**
   * Flag value in the link's GERADO column; only links carrying it have their financial record
   * excluded after the reversal.
   */
  private static final BigDecimal GERADO = BigDecimal.valueOf(1);

  /**
   * Undoes every financial link of one link number. Each link goes through estornaFinanceiro, then
   * excluirFinanceiro if GERADO is set, then removal of the link row. An empty link set throws
   * CORE_E07580 instead of passing silently.
   */
  private static void desvincularFinanceiros(BigDecimal nuVinculo, EntityFacade dwfFacade) throws Exception {
    Collection<DynamicVO> vinculosFinanceiro = getVinculos(nuVinculo, "VinculoVerbaFinanceiro");
    if (CollectionUtils.isNotEmpty(vinculosFinanceiro)) {
      // Set once before the loop and not cleared here, so it stays on the current session for the
      // remaining work.
      JapeSession.putProperty("br.com.meldaria.desvincular.verba", true);
      for (DynamicVO dynamicVO : vinculosFinanceiro) {
        estornaFinanceiro(dynamicVO.asBigDecimal("NUFIN"), dwfFacade);

        if (GERADO.compareTo(dynamicVO.asBigDecimal("GERADO")) == 0) {
          excluirFinanceiro(dynamicVO.asBigDecimal("NUFIN"));
        }

        dwfFacade.removeEntity("VinculoVerbaFinanceiro", new Object[]{
          dynamicVO.asBigDecimal("NUVINCULO"),
          dynamicVO.asBigDecimal("NUFIN")
        });
      }
    } else {
      throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07580", new Exception(I18nServerSideBundle.getString("msgErrNuVinculo", GestaoVerbaHelper.class)));
    }

  }

  /**
   * Removes every budget link of the link number. An empty set throws CORE_E07563.
   */
  private static void desvincularVerba(BigDecimal nuVinculo, EntityFacade dwfFacade) throws Exception {
    Collection<DynamicVO> vinculosVerba = getVinculos(nuVinculo, "VinculoVerbaBonificacao");
    if (CollectionUtils.isNotEmpty(vinculosVerba)) {
      for (DynamicVO dynamicVO : vinculosVerba) {
        dwfFacade.removeEntity("VinculoVerbaBonificacao", new Object[]{
          dynamicVO.asBigDecimal("NUVINCULO"),
          dynamicVO.asBigDecimal("NUVERBA")
        });
      }
    } else {
      throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07563", new Exception(I18nServerSideBundle.getString("msgErrNuVinculo", GestaoVerbaHelper.class)));
    }

  }

  /**
   * Removes every note link of the link number. An empty set throws CORE_E07581.
   */
  private static void desvincularNota(BigDecimal nuVinculo, EntityFacade dwfFacade) throws Exception {
    Collection<DynamicVO> vinculosNota = getVinculos(nuVinculo, "VinculoBonificacaoVerba");
    if (CollectionUtils.isNotEmpty(vinculosNota)) {
      for (DynamicVO dynamicVO : vinculosNota) {
        dwfFacade.removeEntity("VinculoBonificacaoVerba", new Object[]{
          dynamicVO.asBigDecimal("NUVINCULO"),
          dynamicVO.asBigDecimal("NUNOTA")
        });
      }
    } else {
      throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07581", new Exception(I18nServerSideBundle.getString("msgErrNuVinculo", GestaoVerbaHelper.class)));
    }
  }

  /**
   * Missing NUDESTINACAO or NUPROMOCAO attributes arrive as zero, not null. The destination
   * balance is written before the promotion is closed.
   */
  public static void desvincularSaldoRestante(ServiceContext ctx) throws Exception {
    Element params = XMLUtils.getChild(ctx.getRequestBody(), "params");
    BigDecimal nuDestinacao = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUDESTINACAO");
    BigDecimal nuPromocao = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUPROMOCAO");

    atualizarSaldoUtilizadoDestinacao(nuDestinacao, nuPromocao);
    encerrarDescontoPromocional(nuPromocao);
  }

  /**
   * Opens its own Jape session and JDBC session and closes both even when the update fails.
   */
  private static void encerrarDescontoPromocional(BigDecimal nuPromocao) throws Exception {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    NativeSql queUpdateDescontoPromocional = null;
    try {
      hnd = JapeSession.open();
      jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
      queUpdateDescontoPromocional = buildUpdateDescPromoQuery(jdbc, nuPromocao);
      queUpdateDescontoPromocional.executeUpdate();
    } finally {
      NativeSql.releaseResources(queUpdateDescontoPromocional);
      JapeSession.close(hnd);
      if (jdbc != null) {
        jdbc.closeSession();
      }
    }
  }

  /**
   * The ligacoes element is attached only after the query succeeds and resources are released. A
   * query with no rows still adds an empty ligacoes element.
   */
  public static void filtrarLigacoes(ServiceContext ctx) throws Exception {
    Element params = XMLUtils.getChild(ctx.getRequestBody(), "params");
    NativeSql queryLig = null;
    ResultSet rs = null;
    JdbcWrapper jdbc = null;
    Element ligacoes = new Element("ligacoes");

    try {
      jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
      queryLig = buildSqlPesquisaLigacao(jdbc, params);
      rs = queryLig.executeQuery();

      while (rs.next()) {
        Element lig = buildElement(rs, "ligacao");
        ligacoes.addContent(lig);
      }

    } finally {
      NativeSql.releaseResources(queryLig);
      JdbcUtils.closeResultSet(rs);
      if (jdbc != null) {
        jdbc.closeSession();
      }
    }

    ctx.getBodyElement().addContent(ligacoes);
  }

  /**
   * Sets DTFINAL to yesterday. If DTINICIAL is today or later, it is moved to the same day so the
   * range does not end before it starts. Example: today the 10th and start the 12th gives both
   * dates as the 9th. A start on the 5th keeps the 5th and only the end becomes the 9th.
   */
  private static NativeSql buildUpdateDescPromoQuery(JdbcWrapper jdbc, BigDecimal nuPromocao) throws Exception {
    PersistentLocalEntity entityDesconto = EntityFacadeFactory.getDWFFacade()
      .findEntityByPrimaryKey("Desconto", nuPromocao);
    DynamicVO descontoVO = (DynamicVO) entityDesconto.getValueObject();

    Timestamp hoje = new Timestamp(TimeUtils.getToday());
    Timestamp dataEncerramento = TimeUtils.dataAdd(hoje, -DIAS_EXTRAS_ENCERRAMENTO, Calendar.DAY_OF_MONTH);

    NativeSql queUpdateDescontoPromocional = new NativeSql(jdbc);
    queUpdateDescontoPromocional.appendSql(" UPDATE TGFDES SET DTFINAL = :DTFINAL ");
    if (TimeUtils.compareOnlyDates(descontoVO.asTimestamp("DTINICIAL"), hoje) >= 0) {
      queUpdateDescontoPromocional.appendSql(" , DTINICIAL = :DTINICIAL ");
      queUpdateDescontoPromocional.setNamedParameter("DTINICIAL", dataEncerramento);
    }

    queUpdateDescontoPromocional.appendSql(" WHERE NUPROMOCAO = :NUPROMOCAO ");
    queUpdateDescontoPromocional.setNamedParameter("DTFINAL", dataEncerramento);
    queUpdateDescontoPromocional.setNamedParameter("NUPROMOCAO", nuPromocao);
    return queUpdateDescontoPromocional;
  }

  /**
   * Both destination entities receive the same consumed total, each written in its own session.
   */
  private static void atualizarSaldoUtilizadoDestinacao(BigDecimal nuDestinacao, BigDecimal nuPromocao)
    throws Exception {

    BigDecimal totalVerbaUtilizado = getTotalConsumoPromocao(EntityFacadeFactory.getDWFFacade(), nuPromocao);

    atualizarSaldoUtilizadoNaDest("DestinacaoVerbas", nuDestinacao, totalVerbaUtilizado);
    atualizarSaldoUtilizadoNaDest("DestinacaoPreco", nuDestinacao, totalVerbaUtilizado);
  }

  /**
   * Closes the session of the wrapper it is given, so the caller must not use that wrapper
   * afterwards.
   */
  private static void atualizaStatusDestinacao(JdbcWrapper jdbc, BigDecimal nuDestinacao, String status)
    throws Exception {
    NativeSql query = null;

    try {
      query = new NativeSql(jdbc);
      query.appendSql("UPDATE TGFDVM SET STATUS = :STATUS WHERE NUDESTINACAO = :NUDESTINACAO");
      query.setNamedParameter("NUDESTINACAO", nuDestinacao);
      query.setNamedParameter("STATUS", status);
      query.executeUpdate();
    } finally {
      NativeSql.releaseResources(query);
      if (jdbc != null) {
        jdbc.closeSession();
      }
    }
  }

  /**
   * Expects at least one DestinacaoPreco row for the destination and promotion. With none, next()
   * throws; with several, only the first is updated.
   */
  public static void atualizaValorDestinacaoRebPreco(BigDecimal nuDestinacao, BigDecimal vlrVincular, Element desconto)
    throws Exception {
    JapeSession.SessionHandle hnd = null;
    try {
      hnd = JapeSession.open();
      BigDecimal nuPromocao = XMLUtils.getAttributeAsBigDecimalOrZero(desconto, "NUPROMOCAO");
      Collection<PersistentLocalEntity> entities = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper(
        "DestinacaoPreco", "this.NUDESTINACAO = ? AND this.NUPROMOCAO = ?", new Object[]{nuDestinacao, nuPromocao}));
      PersistentLocalEntity entity = entities.iterator().next();
      DynamicVO vo = (DynamicVO) entity.getValueObject();
      vo.setProperty("VALOR", vlrVincular);
      entity.setValueObject((EntityVO) vo);

    } finally {
      JapeSession.close(hnd);
    }
  }

  /**
   * For each product element, every matching RebaixaDeCusto row gets the new value. A missing
   * attribute is written or matched as zero, and no match leaves nothing changed.
   */
  public static void atualizaValorDestinacaoRebCusto(BigDecimal nuDestinacao, List<Element> produtos)
    throws Exception {
    JapeSession.SessionHandle hnd = null;
    try {
      hnd = JapeSession.open();
      for (Element elemento : produtos) {
        BigDecimal codProd = XMLUtils.getAttributeAsBigDecimalOrZero(elemento, "CODPROD");
        BigDecimal novoValorUtilizar = XMLUtils.getAttributeAsBigDecimalOrZero(elemento, "VLRDESTINAR");

        Collection<PersistentLocalEntity> entities = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(
          new FinderWrapper("RebaixaDeCusto", "this.NUDESTINACAO = ? AND this.CODPROD = ?",
            new Object[]{nuDestinacao, codProd}));

        for (PersistentLocalEntity entity : entities) {
          DynamicVO vo = (DynamicVO) entity.getValueObject();
          vo.setProperty("VLRDESTINAR", novoValorUtilizar);
          entity.setValueObject((EntityVO) vo);
        }
      }
    } finally {
      JapeSession.close(hnd);
    }
  }

  /**
   * Same pattern per financial record: all matching DestinacaoFinanceiros rows get
   * DESPESA_VLRUTILIZAR, with a missing value written as zero.
   */
  public static void atualizaValorDestinacaoFinanceiros(BigDecimal nuDestinacao, List<Element> financeiros)
    throws Exception {
    JapeSession.SessionHandle hnd = null;
    try {
      hnd = JapeSession.open();
      for (Element elemento : financeiros) {
        BigDecimal nuFin = XMLUtils.getAttributeAsBigDecimalOrZero(elemento, "NUFIN");
        BigDecimal novoValorUtilizar = XMLUtils.getAttributeAsBigDecimalOrZero(elemento, "DESPESA_VLRUTILIZAR");

        Collection<PersistentLocalEntity> entities = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(
          new FinderWrapper("DestinacaoFinanceiros", "this.NUDESTINACAO = ? AND this.NUFIN = ?",
            new Object[]{nuDestinacao, nuFin}));

        for (PersistentLocalEntity entity : entities) {
          DynamicVO vo = (DynamicVO) entity.getValueObject();
          vo.setProperty("VALOR", novoValorUtilizar);
          entity.setValueObject((EntityVO) vo);
        }
      }
    } finally {
      JapeSession.close(hnd);
    }
  }

  /**
   * Same pattern per budget: all matching DestinacaoVerbas rows get VERBA_VLRDESTINAR.
   */
  public static void atualizaValorDestinacaoVerbas(BigDecimal nuDestinacao, List<Element> verbas)
    throws Exception {
    JapeSession.SessionHandle hnd = null;
    try {
      hnd = JapeSession.open();
      for (Element elemento : verbas) {
        BigDecimal nuVerba = XMLUtils.getAttributeAsBigDecimalOrZero(elemento, "NUVERBA");
        BigDecimal novoValorDestinar = XMLUtils.getAttributeAsBigDecimalOrZero(elemento, "VERBA_VLRDESTINAR");

        Collection<PersistentLocalEntity> entities = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(
          new FinderWrapper("DestinacaoVerbas", "this.NUDESTINACAO = ? AND this.NUVERBA = ?",
            new Object[]{nuDestinacao, nuVerba}));

        for (PersistentLocalEntity entity : entities) {
          DynamicVO vo = (DynamicVO) entity.getValueObject();
          vo.setProperty("VALOR", novoValorDestinar);
          entity.setValueObject((EntityVO) vo);
        }
      }
    } finally {
      JapeSession.close(hnd);
    }
  }


  /**
   * Overwrites VALOR on every row of the destination with one total; it does not add to the
   * previous value.
   */
  private static void atualizarSaldoUtilizadoNaDest(String entityName, BigDecimal nuDestinacao,
                                                    BigDecimal totalVerbaUtilizado) throws Exception {
    JapeSession.SessionHandle hnd = null;
    try {
      hnd = JapeSession.open();

      Collection<PersistentLocalEntity> entities = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(
        new FinderWrapper(entityName, "this.NUDESTINACAO = ?", new Object[]{nuDestinacao}));

      for (PersistentLocalEntity entity : entities) {
        DynamicVO vo = (DynamicVO) entity.getValueObject();
        vo.setProperty("VALOR", totalVerbaUtilizado);
        entity.setValueObject((EntityVO) vo);
      }
    } finally {
      JapeSession.close(hnd);
    }
  }

  /**
   * Placeholders for columns and tables are always filled. Filter placeholders are touched only
   * when a filtros element exists.
   */
  private static NativeSql buildSqlPesquisaLigacao(JdbcWrapper jdbc, Element params) throws Exception {
    boolean isVinculacao = XMLUtils.getAttributeAsBoolean(params, "isVinculacao");

    NativeSql queLigacoes = new NativeSql(jdbc);
    queLigacoes.setReuseStatements(true);
    queLigacoes.loadSql(GestaoVerbaHelper.class, "queConsultarLigacoes.sql");

    replaceSQLCommentsFromColumnsAndTables(queLigacoes, isVinculacao);

    Element filtros = XMLUtils.getChild(params, "filtros");

    if (filtros != null) {
      replaceSQLCommentsFromWhere(queLigacoes, filtros);
      replaceSQLCommentsFromMainFilter(queLigacoes, isVinculacao, filtros);
    }

    return queLigacoes;
  }

  private static void replaceSQLCommentsFromColumnsAndTables(NativeSql queLigacoes, boolean isVinculacao) {
    if (queLigacoes != null) {
      queLigacoes.removeSQLComment("OTHER_COLUMNS");
      queLigacoes.removeSQLComment("MAIN_TABLE");

      if (isVinculacao) {
        // nullValue makes a row with no VALOR report 0. The link mode reads TGFVVV keyed by
        // NUVINCULO, the destination mode reads TGFDVV keyed by NUDESTINACAO.
        StringUtils.replaceString("${OTHER_COLUMNS}", " MAIN.NUVINCULO, nullValue(MAIN.VALOR, 0) AS VALOR ",
          queLigacoes.getSqlBuf(), true);
        StringUtils.replaceString("${MAIN_TABLE}", " TGFVVV MAIN ", queLigacoes.getSqlBuf(), true);
      } else {
        StringUtils.replaceString("${OTHER_COLUMNS}", " MAIN.NUDESTINACAO, nullValue(MAIN.VALOR, 0) AS VALOR ",
          queLigacoes.getSqlBuf(), true);
        StringUtils.replaceString("${MAIN_TABLE}", " TGFDVV MAIN ", queLigacoes.getSqlBuf(), true);
      }
    }
  }

  private static void replaceSQLCommentsFromWhere(NativeSql queLigacoes, Element filtros) throws Exception {
    if (queLigacoes != null) {
      // Each filter applies only for a positive value, so zero or an absent attribute means no
      // restriction.
      BigDecimal nuVerba = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "NUVERBA");
      if (nuVerba.compareTo(BigDecimal.ZERO) > 0) {
        queLigacoes.removeSQLComment("FILTRO_NUVERBA");
        StringUtils.replaceString("${FILTRO_NUVERBA}", " AND GEV.NUVERBA = :NUVERBA ",
          queLigacoes.getSqlBuf(), true);
        queLigacoes.setNamedParameter("NUVERBA", nuVerba);
      }

      BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "CODEMP");
      if (codEmp.compareTo(BigDecimal.ZERO) > 0) {
        queLigacoes.removeSQLComment("FILTRO_CODEMP");
        StringUtils.replaceString("${FILTRO_CODEMP}", " AND GEV.CODEMP = :CODEMP ",
          queLigacoes.getSqlBuf(), true);
        queLigacoes.setNamedParameter("CODEMP", codEmp);
      }


      BigDecimal codParc = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "CODPARC");
      if (codParc.compareTo(BigDecimal.ZERO) > 0) {
        queLigacoes.removeSQLComment("FILTRO_CODPARC");
        StringUtils.replaceString("${FILTRO_CODPARC}", " AND GEV.CODPARC = :CODPARC ",
          queLigacoes.getSqlBuf(), true);
        queLigacoes.setNamedParameter("CODPARC", codParc);
      }

      String status = XMLUtils.getAttributeAsString(filtros, "STATUS");
      if (!StringUtils.isEmpty(status)) {
        // The status condition uses the DVM alias, so the join must be added before the filter or
        // the query would reference an unknown table.
        replaceSQLCommentsFromJoin(queLigacoes, false);

        queLigacoes.removeSQLComment("FILTRO_STATUS");
        StringUtils.replaceString("${FILTRO_STATUS}", " AND DVM.STATUS = :STATUS",
          queLigacoes.getSqlBuf(), true);
        queLigacoes.setNamedParameter("STATUS", status);
      }

    }
  }

  /**
   * PKCOLUMN filters the main table's key: NUVINCULO in link mode, NUDESTINACAO otherwise. Only
   * positive values apply.
   */
  private static void replaceSQLCommentsFromMainFilter(NativeSql queLigacoes, boolean isVinculacao, Element filtros)
    throws Exception {
    if (queLigacoes != null) {
      BigDecimal pkColumn = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "PKCOLUMN");
      if (pkColumn.compareTo(BigDecimal.ZERO) > 0) {
        if (isVinculacao) {
          queLigacoes.removeSQLComment("FILTRO_NUVINCULO");
          StringUtils.replaceString("${FILTRO_NUVINCULO}", " AND MAIN.NUVINCULO = :NUVINCULO ",
            queLigacoes.getSqlBuf(), true);
          queLigacoes.setNamedParameter("NUVINCULO", pkColumn);
        } else {
          queLigacoes.removeSQLComment("FILTRO_NUDESTINACAO");
          StringUtils.replaceString("${FILTRO_NUDESTINACAO}", " AND MAIN.NUDESTINACAO = :NUDESTINACAO ",
            queLigacoes.getSqlBuf(), true);
          queLigacoes.setNamedParameter("NUDESTINACAO", pkColumn);
        }
      }
    }
  }

  /**
   * Boxed flag is unboxed here, so it must not be null. In link mode nothing is joined.
   */
  private static void replaceSQLCommentsFromJoin(NativeSql queLigacoes, Boolean isVinculacao) {
    if (!isVinculacao) {
      queLigacoes.removeSQLComment("JOIN_DVM");
      StringUtils.replaceString("${JOIN_DVM}", " LEFT JOIN TGFDVM DVM ON DVM.NUDESTINACAO = MAIN.NUDESTINACAO",
        queLigacoes.getSqlBuf(), true);
    }
  }

  /**
   * Returns without action when there is no promotion, no destination for it, or the destination
   * is not DESTINADO.
   */
  public static void validarSaldoVerbaUtilizado(DynamicVO itemVO) throws Exception {
    BigDecimal nuPromocao = itemVO.asBigDecimal("NUPROMOCAO");
    if (BigDecimalUtil.isNullOrZero(nuPromocao)) {
      return;
    }

    BigDecimal nuDestinacao = NativeSql.getBigDecimal("NUDESTINACAO", "TGFDVP", "NUPROMOCAO = " + nuPromocao.toString());
    if (BigDecimalUtil.isNullOrZero(nuDestinacao)) {
      return;
    }

    StatusDestinacaoEnum status = getStatusDestinacao(nuDestinacao);
    if (StatusDestinacaoEnum.DESTINADO != status) {
      return;
    }

    BigDecimal totalVerbaUtilizado = BigDecimalUtil.getValueOrZero(getTotalConsumoPromocao(EntityFacadeFactory.getDWFFacade(), nuPromocao));
    BigDecimal totalDestinado = getTotalPromocaoDestinacao(nuPromocao);

    // The promotion is closed only on an exact match. compareTo ignores scale, so 10.0 and 10.00
    // count as equal, while any difference leaves it open.
    if (totalDestinado.compareTo(totalVerbaUtilizado) == 0) {
      encerrarDescontoPromocional(nuPromocao);
    }
  }

  private static class FinanceiroVinculado {
    private BigDecimal nuFin;
    private BigDecimal gerado;
    private BigDecimal valor;

    public FinanceiroVinculado(BigDecimal nuFin, BigDecimal gerado, BigDecimal valor) {
      this.nuFin = nuFin;
      this.gerado = gerado;
      this.valor = valor;
    }
  }
}
