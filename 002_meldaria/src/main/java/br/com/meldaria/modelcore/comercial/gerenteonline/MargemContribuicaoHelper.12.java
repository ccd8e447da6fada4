package br.com.meldaria.modelcore.comercial.gerenteonline;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.comissao.ComissaoFormulaHelper;
import br.com.meldaria.modelcore.dashboard.FiltersGOL;
import br.com.meldaria.modelcore.facades.VendasGOLSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MargemContribuicaoHelper
  {
    private JdbcWrapper jdbc;
    private String icms;
    private VendasGOLSPBean.TipoAnalise tipoAnalise;
    private boolean paramTemCusVarReg;
    private boolean paramTemCusVarParc;
    private boolean paramTemCusVarTit;
    private boolean paramRegiaoPorVend;
    private BigDecimal paramTipoCustoFixo;
    private BigDecimal paramPercCustoFixo;
    private BigDecimal paramDataMargem;
    private BigDecimal paramRateio;
    private FiltersGOL filtersGOL;
    private boolean agrupamentoDiario = false;
    private boolean buscarVendas = true;

    private boolean buscarCompras = false;
    private boolean isAnaliseGiroProduto;
    private String filtroDesempenhoProdutos;
    private MargemContribuicaoConfigurable margemContribuicaoConfigurable;

    public double ajustarValor(GerenteOnLineConfig config, Timestamp dtIni, Timestamp dtFin, double vlrFaturamento, double vlrMargemContribuicao, double valorAjustado, boolean calculaMargemContribuicao)
      throws Exception
    {
      if (this.paramTipoCustoFixo.intValue() > 0)
      {
        DadosGastoFixo dadosGF = processarGastoFixo(config, dtIni, dtFin);
        double perc = 0.0D;
        if (this.paramRateio.intValue() == 1) {
          perc = 0.0D;
        }
        else if (this.paramRateio.intValue() == 2) {
          perc = 0.0D;
        }
        else if (vlrFaturamento == 0.0D) {
          perc = 0.0D;
        }
        else {
          perc = dadosGF.totalPontoEquilibrio / vlrFaturamento;
        }

        if (calculaMargemContribuicao)
        {
          if (this.paramRateio.intValue() == 0)
            valorAjustado = vlrMargemContribuicao - vlrFaturamento * perc;
          else
            valorAjustado = vlrMargemContribuicao - dadosGF.totalPontoEquilibrio;
        }
        else if (this.paramRateio.intValue() == 0)
          valorAjustado = vlrFaturamento * perc;
        else {
          valorAjustado = dadosGF.totalPontoEquilibrio;
        }
      }
      return valorAjustado;
    }

    public static String getCusVarTit()
    {
      StringBuffer sb = new StringBuffer();

      sb.append(" LEFT JOIN (SELECT FIN.NUNOTA, SUM((nullValue(TIT.PERCCUSVAR,0) * FIN.VLRDESDOB) + (nullValue(TIT.VLRCUSVAR,0) * 100)) AS VALOR");
      sb.append("\t  FROM TGFFIN FIN");
      sb.append("\t\t  ,TGFTIT TIT");
      sb.append("   WHERE FIN.CODTIPTIT = TIT.CODTIPTIT");
      sb.append("   GROUP BY FIN.NUNOTA) CUSVARTIT ON CUSVARTIT.NUNOTA = TGFCAB.NUNOTA ");

      return sb.toString();
    }

    public boolean getParamTemCusVarTit() {
      return this.paramTemCusVarTit;
    }

    private static class DadosGastoFixo
    {
      public double totalPontoEquilibrio;
      public double totalServico;
      public double totalFabricacaoPropria;
      public double totalOutros;
      public double totalComum;
      public double gastoFixoComum;
      public double depreciacaoComum;
      public double provisaoComum;
      public double gastoFixoServico;
      public double depreciacaoServico;
      public double provisaoServico;
      public double gastoFixoFabricacaoPropria;
      public double depreciacaoFabricacaoPropria;
      public double provisaoFabricacaoPropria;
      public double gastoFixoOutros;
      public double depreciacaoOutros;
      public double provisaoOutros;
    }

    public String getIcms()
    {
      return this.icms;
    }

    private BigDecimal calculaComissao(DynamicVO notaVO)
      throws Exception
    {
      DynamicVO notaComComissaoVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", notaVO.asBigDecimal("NUNOTA"));
      BigDecimal percCom = notaComComissaoVO.asBigDecimal("COMISSAO");

      if ((percCom != null) && (percCom.doubleValue() > 0.0D)) {
        return percCom;
      }
      String tipoCalculo = notaVO.asString("TipoOperacao.ATUALCOM");
      Collection tipoVendedorCol = new ArrayList();

      if ((StringUtils.isEmpty(tipoCalculo)) || ("L-P".indexOf(tipoCalculo) < 0))
      {
        return null;
      }

      if ("L".equals(tipoCalculo))
        tipoVendedorCol = Arrays.asList(new ComissaoFormulaHelper.TipoVendedor[] { ComissaoFormulaHelper.TipoVendedor.VENDEDOR_NOTA });
      else if ("P".equals(tipoCalculo)) {
        tipoVendedorCol = Arrays.asList(new ComissaoFormulaHelper.TipoVendedor[] { ComissaoFormulaHelper.TipoVendedor.VENDEDOR_PARCEIRO });
      }

      Collection numerosNotas = Arrays.asList(new BigDecimal[] { notaVO.asBigDecimal("NUNOTA") });
      ComissaoFormulaHelper helper = new ComissaoFormulaHelper();
      helper.setApenasCalculo(true);
      helper.setNotas(numerosNotas);
      helper.setTiposVendedores(tipoVendedorCol);
      helper.setPeriodo(new Timestamp(0L), TimeUtils.getNow());
      java.util.Map mc = helper.calcularComissoes();

      if (mc != null) {
        ComissaoFormulaHelper.ComissaoNota cm = (ComissaoFormulaHelper.ComissaoNota)mc.get(notaVO.asBigDecimal("NUNOTA"));

        if (cm != null) {
          return cm.percComissao;
        }
      }
      return null;
    }

    public static String getLeftJoinImpostos(String nomeCampoData, boolean addFilterByDate, boolean useOnlyDate)
    {
      StringBuilder sb = new StringBuilder();
      sb.append(" LEFT JOIN ");
      sb.append(" (SELECT ");
      sb.append("     DIN.NUNOTA, ");
      sb.append(" \tDIN.SEQUENCIA, ");
      sb.append(" \tSUM(CASE WHEN DIN.CODIMP = 6 THEN 1 ELSE 0 END) AS PIS, ");
      sb.append(" \tSUM(CASE WHEN DIN.CODIMP = 7 THEN 1 ELSE 0 END) AS COFINS, ");
      sb.append(" \tSUM(CASE WHEN DIN.CODIMP = 9 THEN 1 ELSE 0 END) AS CSL, ");
      sb.append(" \tSUM(CASE WHEN DIN.CODIMP = 10 THEN 1 ELSE 0 END) AS IRPJ, ");
      sb.append(" \tSUM(CASE WHEN DIN.CODIMP = 11 THEN 1 ELSE 0 END) AS CPP, ");
      sb.append(" \tSUM(CASE WHEN DIN.CODIMP IN(4, 5, 6, 7, 8, 9, 10, 11) THEN DIN.VALOR ELSE 0 END) AS TOTIMP ");
      sb.append("  FROM TGFDIN DIN ");

      if (addFilterByDate)
      {
        sb.append("  INNER JOIN TGFCAB C ON(C.NUNOTA = DIN.NUNOTA) ");
        sb.append("  WHERE ");

        if (!useOnlyDate)
          sb.append(" C.").append(nomeCampoData).append(" >= :DT.INI AND C.").append(nomeCampoData).append(" <= :DT.FIN ");
        else {
          sb.append(" onlyDate(C.").append(nomeCampoData).append(") >= onlyDate(:DT.INI) AND onlyDate(C.").append(nomeCampoData).append(") <= onlyDate(:DT.FIN) ");
        }

        sb.append(" AND DIN.CODIMP IN(4, 5, 6, 7, 8, 9, 10, 11) ");
      }

      sb.append("  GROUP BY DIN.NUNOTA, DIN.SEQUENCIA ");
      sb.append(" ) TDIN ON(TDIN.NUNOTA = ITE.NUNOTA AND TDIN.SEQUENCIA = ITE.SEQUENCIA) ");

      return sb.toString();
    }

    public static String getLeftJoinImpostos(String nomeCampoData, String nomeCampoDtIni, String nomeCampoDtFin, boolean addFilterByDate, boolean useOnlyDate)
    {
      String leftJoin = getLeftJoinImpostos(nomeCampoData, addFilterByDate, useOnlyDate);

      return leftJoin.replace("DT.INI", nomeCampoDtIni).replace("DT.FIN", nomeCampoDtFin);
    }

    public static String getLeftJoinImpostos()
    {
      return getLeftJoinImpostos(null, false, false);
    }

    public static String getLeftJoinComissaoMultipla()
    {
      StringBuilder sb = new StringBuilder();
      sb.append(" LEFT JOIN ");
      sb.append(" \t( SELECT TGFCCM.NUNOTA, SUM(nullValue(TGFCCM.PERCCOM,0)) AS PERCCOM ");
      sb.append("\t      FROM TGFCCM ");
      sb.append("\t\t  GROUP by TGFCCM.NUNOTA");
      sb.append("\t\t ) CCM ON CCM.NUNOTA = TGFCAB.NUNOTA ");

      return sb.toString();
    }

    public void getFromCustoVariavel(NativeSql sql)
      throws Exception
    {
      if (EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1)
      {
        if ((this.paramTemCusVarReg) && (!this.paramRegiaoPorVend)) {
          sql.appendSql(", TGFPAR ");
          sql.appendSql(", TSIREG REG ");
        }
        else {
          if (this.paramTemCusVarParc) {
            sql.appendSql(", TGFPAR ");
          }
          if (this.paramTemCusVarReg)
            sql.appendSql(", TSIREG REG ");
        }
      }
    }

    public void getWhereCustoVariavel(NativeSql sql) throws Exception
    {
      if (EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1)
      {
        if ((this.paramTemCusVarReg) && (!this.paramRegiaoPorVend)) {
          sql.appendSql(" AND TGFPAR.CODPARC = TGFCAB.CODPARC ");
          sql.appendSql(" AND REG.CODREG = TGFPAR.CODREG ");
        }
        else {
          if (this.paramTemCusVarParc) {
            sql.appendSql(" AND TGFPAR.CODPARC = TGFCAB.CODPARC ");
          }
          if (this.paramTemCusVarReg)
            sql.appendSql(" AND REG.CODREG = TGFVEN.CODREG ");
        }
      }
    }

    public Map<String, Map> getMargemContribuicao(Timestamp dtIni, Timestamp dtFim, BigDecimal codUsu)
      throws Exception
    {
      GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);

      Map result = null;
      result = getMargemContribuicao(config, dtIni, dtFim, this.agrupamentoDiario ? "DIA" : "MES");

      for (Iterator iter = result.values().iterator(); iter.hasNext(); )
      {
        Map valores = (Map)iter.next();
        double mc = ((Double)valores.get("MARGEMCONTRIB")).doubleValue();
        double faturamento = ((Double)valores.get("FATURAMENTO")).doubleValue();

        if (faturamento != 0.0D)
          valores.put("%MARGEMCONTRIB_PELO_FATURAMENTO", mc / faturamento * 100.0D);
        else {
          valores.put("%MARGEMCONTRIB_PELO_FATURAMENTO", 100.0D);
        }
      }
      return result;
    }

    public Map<String, Map> getMargemContribuicaoConsolidada(Timestamp dtIni, Timestamp dtFim, BigDecimal codUsu)
      throws Exception
    {
      return getMargemContribuicaoConsolidada(dtIni, dtFim, codUsu, null);
    }

    public Map<String, Map> getMargemContribuicaoConsolidada(Timestamp dtIni, Timestamp dtFim, BigDecimal codUsu, String groupBy)
      throws Exception
    {
      GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);

      DynamicVO configConsolidacao = this.filtersGOL.getConfigConsolidacaoVO();
      if (configConsolidacao != null) {
        config.setCodConfigConsolidacao(this.filtersGOL.getCodConfigConsolidacao().longValue());
        this.paramTipoCustoFixo = (configConsolidacao.asBigDecimal("FORMGASTOFIX") == null ? this.paramTipoCustoFixo : configConsolidacao.asBigDecimal("FORMGASTOFIX"));
        this.paramPercCustoFixo = (configConsolidacao.asBigDecimal("PERCUSTOFIX") == null ? this.paramPercCustoFixo : configConsolidacao.asBigDecimal("PERCUSTOFIX"));
        this.paramRateio = (configConsolidacao.asBigDecimal("RATGASTOFIX") == null ? this.paramRateio : configConsolidacao.asBigDecimal("RATGASTOFIX"));
        this.paramDataMargem = (configConsolidacao.asBigDecimal("TIPDTGASTOFIX") == null ? this.paramDataMargem : configConsolidacao.asBigDecimal("TIPDTGASTOFIX"));
      }
      NativeSql sql = new NativeSql(this.jdbc);

      if ((!this.isAnaliseGiroProduto) && (this.margemContribuicaoConfigurable == null))
        sql.loadSql(getClass(), "queGridVendConsolidado.sql");
      else {
        sql.loadSql(getClass(), "queGridVendConsolidadoAnaliseGiro.sql");
      }
      String date = null;
      if (this.agrupamentoDiario)
        date = "onlydate(TGFMGC.REFERENCIA)";
      else {
        date = "truncMonth(TGFMGC.REFERENCIA)";
      }
      if (groupBy == null)
      {
        StringUtils.replaceString("yearMonth(TGFMGC.REFERENCIA) ANOMES", date + " DATA", sql.getSqlBuf());
      }
      else
        StringUtils.replaceString("yearMonth(TGFMGC.REFERENCIA) ANOMES,", "", sql.getSqlBuf());
      this.filtersGOL.setUsaTabelaConsolidada(true);
      Map configJoins;
      if (this.margemContribuicaoConfigurable != null) {
        configJoins = this.margemContribuicaoConfigurable.getConfigJoinsMC(this.tipoAnalise);
        this.filtersGOL.setConfigJoins(configJoins);
      }

      this.filtersGOL.addJoins(sql);
      this.filtersGOL.addWhere(sql);
      this.filtersGOL.addFiltroConfiguracaoConsolidacao(sql);
      sql.appendSql(" AND ").appendSql("TGFMGC.REFERENCIA").appendSql(" >= :DTINI ");
      sql.appendSql(" AND ").appendSql("TGFMGC.REFERENCIA").appendSql(" <= :DTFIN ");

      GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFMGC", config.getUserID());
      String camposGroupBy;
      if (groupBy != null)
      {
        if (groupBy.contains("TGFPAR")) {
          this.filtersGOL.addJoinWhereParceiro(sql);
        }
        if (groupBy.contains("CODPARCFORN")) {
          this.filtersGOL.addJoinWhereProduto(sql);
        }
        if ((groupBy.contains("TGFPRO")) || (this.isAnaliseGiroProduto)) {
          this.filtersGOL.addJoinWhereProduto(sql);
        }
        if (groupBy.contains("TGFGRU")) {
          this.filtersGOL.addJoinWhereGrupoProduto(sql);
        }
        if ((groupBy.contains("TGFVEN")) || (this.filtersGOL.filtraPorGerente())) {
          this.filtersGOL.addJoinWhereVendedor(sql, this.filtersGOL.filtraPorGerente());
        }
        if (groupBy.contains("TGFTPP")) {
          this.filtersGOL.joinWherePerfil(sql);
        }

        this.filtersGOL.conditionalJoinWhereTop(sql);

        if (this.margemContribuicaoConfigurable != null) {
          this.margemContribuicaoConfigurable.editQueryMC(sql, config, dtIni, dtFim, this.tipoAnalise, groupBy);
        }
        else {
          camposGroupBy = "trim(TGFPRO.MARCA)".equals(groupBy) ? "trim(TGFPRO.MARCA) as MARCA" : groupBy;

          StringUtils.replaceString("/* ${campos} */", (this.isAnaliseGiroProduto ? "" : ", ") + camposGroupBy + "/* ${campos} */", sql.getSqlBuf(), false);

          if ((groupBy != null) && (groupBy.contains("CODPARCFORN")))
            StringUtils.replaceString("/* ${campos} */", ", (SELECT NOMEPARC FROM TGFPAR PAR2 WHERE PAR2.CODPARC =  TGFPRO.CODPARCFORN) FORNPREFDESC /* ${campos} */", sql.getSqlBuf(), false);
          if (this.isAnaliseGiroProduto) {
            StringBuffer giroProdutoFields = buildGiroProdutosFieldsConsolidado();
            StringUtils.replaceString("/* ${campos} */", ", " + giroProdutoFields + "/* ${campos} */", sql.getSqlBuf(), false);
            sql.appendSql(this.filtroDesempenhoProdutos);

            sql.appendSql(" AND TGFMGC.RECDESP = 0 ");
            sql.appendSql(" AND TGFMGC.QTDNEGTOTAL > 0 ");
          }
        }
      }
      if (this.margemContribuicaoConfigurable == null) {
        if (groupBy == null)
        {
          sql.appendSql(" GROUP BY " + date);
          sql.appendSql(" ORDER BY " + date);
        } else {
          sql.appendSql(" GROUP BY " + groupBy);
        }
      }

      if (this.buscarCompras) {
        if (!this.isAnaliseGiroProduto) {
          sql.appendSql(", GOLSINAL ");
          StringUtils.replaceString("/* ${campos} */", ", GOLSINAL /* ${campos} */", sql.getSqlBuf(), false);
        }

        if (this.buscarVendas) {
          StringUtils.replaceString("TGFMGC.GOLSINAL = -1", "TGFMGC.GOLSINAL IN (-1, 1)", sql.getSqlBuf());
        }
        else {
          StringUtils.replaceString("TGFMGC.GOLSINAL = -1", "TGFMGC.GOLSINAL = 1", sql.getSqlBuf());
        }
      }

      if (this.isAnaliseGiroProduto) {
        if (this.tipoAnalise == VendasGOLSPBean.TipoAnalise.GRAFICO_EVOLUTIVO)
          sql.appendSql(" ORDER BY yearMonth(TGFMGC.REFERENCIA) ");
        else {
          sql.appendSql(" ORDER BY " + groupBy);
        }
        if (this.tipoAnalise == VendasGOLSPBean.TipoAnalise.GRUPO_PRODUTO) {
          String[] camposGeral = new String[] { "VALORCOMPRA", "QTDNEGCOMPRA", "VALORDEVCOMPRA", "QTDDEVCOMPRA", "PESOCOMPRA", "PESODEVCOMPRA", "VALORVENDA", "QTDNEGVENDA", "VALORDEVVENDA", "QTDDEVVENDA", "PESOVENDA", "PESODEVVENDA" };
          groupVendasGrupoGiroProdutos(sql, this.filtersGOL.getAgrupamentoMascara(), camposGeral, " (COUNT(DISTINCT CODPARC) * 1.0 / (SELECT COUNT(1) FROM TGFPAR WHERE ATIVO = 'S' AND CLIENTE = 'S'))*100 AS PERCQTDCLIENTES ");
        }
      }

      sql.setNamedParameter("DTINI", dtIni);
      sql.setNamedParameter("DTFIN", dtFim);

      ResultSet rset = sql.executeQuery();
      Map result = new LinkedHashMap();

      if (this.margemContribuicaoConfigurable != null) {
        this.margemContribuicaoConfigurable.buildResult(result, rset, dtIni, dtFim, config, this.tipoAnalise, groupBy);
      }
      else if (groupBy != null) {
        processMargemContribuicaoGroupBy(config, dtIni, dtFim, result, rset, groupBy);
      }
      else if (this.agrupamentoDiario) {
        getMargemContribuicaoDia(config, dtIni, dtFim, result, rset);
      }
      else {
        getMargemContribuicaoMes(config, dtIni, dtFim, result, rset);
      }

      if (groupBy != null) {
        return result;
      }
      for (Iterator iter = result.values().iterator(); iter.hasNext(); )
      {
        Map valores = (Map)iter.next();
        double mc = ((Double)valores.get("MARGEMCONTRIB")).doubleValue();
        double faturamento = ((Double)valores.get("FATURAMENTO")).doubleValue();

        if (faturamento != 0.0D)
          valores.put("%MARGEMCONTRIB_PELO_FATURAMENTO", mc / faturamento * 100.0D);
        else {
          valores.put("%MARGEMCONTRIB_PELO_FATURAMENTO", 100.0D);
        }
      }
      return result;
    }

    public Collection<Object[]> getDistribuicaoGF(Timestamp dtIni, Timestamp dtFim, BigDecimal codUsu) throws Exception
    {
      GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);

      return getDistribuicaoGastoFixo(config, dtIni, dtFim);
    }

    public Collection<Object[]> getDetalhamentoGF(Timestamp dtIni, Timestamp dtFim, BigDecimal codUsu, String tipo) throws Exception
    {
      GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
      return getDetalhamentoGastoFixo(config, dtIni, dtFim, tipo);
    }

    public void setAgrupamentoDiario(boolean agrupamentoDiario)
    {
      this.agrupamentoDiario = agrupamentoDiario;
    }

    public void setBuscarCompras(boolean buscarCompras)
    {
      this.buscarCompras = buscarCompras;
    }

    public void setBuscarVendas(boolean buscarVendas)
    {
      this.buscarVendas = buscarVendas;
    }

    public MargemContribuicaoConfigurable getMargemContribuicaoConfigurable() {
      return this.margemContribuicaoConfigurable;
    }
  }
