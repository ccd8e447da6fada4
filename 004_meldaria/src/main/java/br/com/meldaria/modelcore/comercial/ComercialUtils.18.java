package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.RowSet;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FeriadoUtil;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.parameter.client.ListBuilder;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;

public class ComercialUtils {

    private static boolean fieldsPermiteStatusAlteracaoNFeNFSe(ModifingFields fieldModifields)
    {
      // Only these two fields may change on a locked NFe.
      List<String> fieldsPermiteAlteracao = Arrays.asList("DTENTSAIINFO,CODVEND".split(","));

      // An empty map returns true. Any single other key returns false.
      for (Map.Entry field : fieldModifields.entrySet()) {
        if (!(fieldsPermiteAlteracao.contains(field.getKey()))) {
          return false;
        }
      }
      return true;
    }

    public static void validarStatusAlteracaoNFeNFSe(DynamicVO cabVO, ModifingFields fieldModifields)
      throws Exception
    {
      boolean ehAlteracaoExtemporanea = JapeSession.getPropertyAsBoolean("nfe.alteracao.extemporanea", false);

      // A NFe whose status blocks changes may still be edited, but only in DTENTSAIINFO and/or
      // CODVEND. A null field map (the one-argument overload) always fails here.
      if ((ehNFE(cabVO)) && (!(podeAlterarNFe(cabVO))) && (!(ehAlteracaoExtemporanea)))
      {
        if ((fieldModifields == null) || (!(fieldsPermiteStatusAlteracaoNFeNFSe(fieldModifields))))
        {
          throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02707", new Exception("NFe com status de " + 
            ComercialNFEUtils.getDescricaoStatusNFe(cabVO.asString("STATUSNFE")) + " " + I18nServerSideBundle.getString("naoPodeSerAlterada", ComercialUtils.class)));
        }

        // Marks the session so that later calls in the same session skip this NFe status check.
        // The NFSe, EPEC, NFCom and CT-e checks below still run every time.
        JapeSession.putProperty("nfe.alteracao.extemporanea", true);
      }

      if ((ehNFSE(cabVO)) && (!(podeAlterarNFSe(cabVO)))) {
        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02708", new Exception("NFSe com status de " + 
          ComercialNFEUtils.getDescricaoStatusNFe(cabVO.asString("STATUSNFSE")) + " " + I18nServerSideBundle.getString("naoPodeSerAlterada", ComercialUtils.class)));
      }
      if ((ehNFE(cabVO)) && (validaAlteracaoStausEpec(cabVO)))
        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07937", new Exception("NFe enviada em ambiente de conting\u00eancia - EPEC da Sefaz, n\u00e3o permitindo altera\u00e7\u00e3o."));

      if ((ehNFCom(cabVO)) && (!(podeAlterarNFe(cabVO)))) {
        throw new Exception(new StringBuilder().append("NFCom com status de ").append(ComercialNFEUtils.getDescricaoStatusNFe(cabVO.asString("STATUSNFCOM"))).append(" ").append(I18nServerSideBundle.getString("naoPodeSerAlterada", ComercialUtils.class)).toString());
      }
      validarStatusAlteracaoCTe(cabVO);
    }

    private static boolean validaAlteracaoStausEpec(DynamicVO cabVO) {
      // Blocks a NFe with STATUSNFE "S". It also blocks one with "R" when all three DPEC fields
      // (number, registration time, emission time) are filled.
      return (("S".equals(cabVO.asString("STATUSNFE"))) || ((cabVO.asString("NUMREGDPEC") != null) && (cabVO.asTimestamp("DHREGDPEC") != null) && (cabVO.asTimestamp("DHEMISSEPEC") != null) && ("R".equals(cabVO.asString("STATUSNFE")))));
    }

    public static void validarStatusAlteracaoNFeNFSe(DynamicVO cabVO) throws Exception
    {
      validarStatusAlteracaoNFeNFSe(cabVO, null);
    }

    public static void validarStatusAlteracaoCTe(DynamicVO cabVO) throws Exception {
      if ((ehCTE(cabVO)) && (!(podeAlterarCTe(cabVO))))
        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02709", new Exception("CT-e com status \"" + ComercialNFEUtils.getDescricaoStatusNFe(cabVO.asString("STATUSCTE")) + "\"" + I18nServerSideBundle.getString("naoPodeSerAlterado", ComercialUtils.class)));
    }

    public static Timestamp vctSegunda(Timestamp dtVenc, DynamicVO cabVO, BigDecimal parceiro)
      throws Exception
    {
      // With the parameter off, the due date comes back untouched, time of day included. With it
      // on, the date is moved forward to the next business day.
      boolean transfVenc = ((Boolean)MGECoreParameter.getParameter("com.transf.venc.fimsemfer")).booleanValue();
      if (!(transfVenc))
      {
        return dtVenc;
      }

      return vencimentoDiaUtil(dtVenc, cabVO, parceiro, true);
    }

    private static boolean ehDiaUtil(Calendar cal, BigDecimal codParc, boolean fimSemanaUtil, NativeSql queryFeriado, JdbcWrapper jdbc) throws Exception
    {
      if ((!(fimSemanaUtil)) && (TimeUtils.isWeekend(cal.getTimeInMillis()))) {
        return false;
      }
      BigDecimal codEmp = JapeSession.getPropertyAsBigDecimal("CODEMP");
      // The location is cached per session, keyed by company when CODEMP is set and by partner
      // otherwise. A lookup that finds no row still caches an empty map.
      String sessionKey = new StringBuilder().append("LOCAL_PARCEIRO_OU_EMPRESA_FERIADO_COMERCIAL_UTILS_").append(codEmp == null ? codParc : codEmp).toString();
      Map<String, Object> atributosFeriado = (Map)JapeSession.getProperty(sessionKey);
      if (atributosFeriado == null) {
        atributosFeriado = new HashMap<String, Object>();
        NativeSql sql = new NativeSql(jdbc);
        sql.appendSql("SELECT ");
        sql.appendSql("UFS.CODUF AS ESTADO ");
        sql.appendSql(",UFS.CODPAIS AS PAIS ");
        sql.appendSql(",CID.CODCID AS CIDADE ");
        sql.appendSql("FROM ");
        sql.appendSql("TSIUFS UFS ");
        sql.appendSql(",TSICID CID ");
        if (codEmp == null) {
          sql.appendSql(",TGFPAR PAR ");
          sql.appendSql("WHERE PAR.CODPARC = ? ");
          sql.appendSql("AND PAR.CODCID = CID.CODCID ");
          sql.appendSql("AND CID.UF = UFS.CODUF ");
          sql.addParameter(codParc);
        } else {
          sql.appendSql(",TSIEMP EMP ");
          sql.appendSql("WHERE EMP.CODEMP = ? ");
          sql.appendSql("AND EMP.CODCID = CID.CODCID ");
          sql.appendSql("AND CID.UF = UFS.CODUF ");
          sql.addParameter(codEmp);
        }
        ResultSet rset = sql.executeQuery();
        if (rset.next()) {
          atributosFeriado.put("PAIS", rset.getBigDecimal("PAIS"));
          atributosFeriado.put("ESTADO", rset.getBigDecimal("ESTADO"));
          atributosFeriado.put("CIDADE", rset.getBigDecimal("CIDADE"));
        }
        rset.close();
        JapeSession.putProperty(sessionKey, atributosFeriado);
      }
      // With no cached location all three are null. Under SQL rules a comparison with null never
      // matches, so only rows with NACIONAL = 'I' can match.
      queryFeriado.setNamedParameter("PAIS", atributosFeriado.get("PAIS"));
      queryFeriado.setNamedParameter("ESTADO", atributosFeriado.get("ESTADO"));
      queryFeriado.setNamedParameter("CIDADE", atributosFeriado.get("CIDADE"));
      queryFeriado.setNamedParameter("DATA", new Timestamp(cal.getTimeInMillis()));
      queryFeriado.setNamedParameter("RECORRENTE", "N");
      ResultSet rs = queryFeriado.executeQuery();
      boolean ehFeriado = false;
      if (rs.next()) {
        ehFeriado = true;
      }
      rs.close();
      if (!(ehFeriado)) {
        int mes = cal.get(2);
        int dia = cal.get(5);

        // Month 1 is February. Recurring dates are looked up in 1900, which is not a leap year, so
        // day 29 would roll over to March 1. It is clamped to 28.
        if ((mes == 1) && (dia > 28)) {
          dia = 28;
        }

        // recurring holidays are stored with the year 1900
        Calendar calRecorrente = new GregorianCalendar();
        calRecorrente.set(5, dia);
        calRecorrente.set(2, mes);
        calRecorrente.set(1, 1900);
        // A new GregorianCalendar carries the current time of day. Clearing it makes the lookup
        // hit the stored midnight date.
        TimeUtils.clearTime(calRecorrente);
        queryFeriado.setNamedParameter("DATA", new Timestamp(calRecorrente.getTimeInMillis()));
        queryFeriado.setNamedParameter("RECORRENTE", "S");
        rs = queryFeriado.executeQuery();

        if (rs.next()) {
          ehFeriado = true;
        }
        rs.close();
      }

      return (!(ehFeriado));
    }

    public static Timestamp vencimentoDiaUtil(Timestamp dtVenc, DynamicVO cabVO, BigDecimal parceiro, boolean postergar)
      throws Exception
    {
      return vencimentoDiaUtil(dtVenc, cabVO, parceiro, postergar, false);
    }

    public static Timestamp vencimentoDiaUtil(Calendar cal, DynamicVO cabVO, BigDecimal parceiro, boolean postergar, boolean fimSemanaUtil)
      throws Exception
    {
      JdbcWrapper jdbc = null;
      try
      {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        jdbc = dwfEntityFacade.getJdbcWrapper();
        NativeSql queryFeriado = new NativeSql(jdbc);
        queryFeriado.appendSql(" SELECT ");
        queryFeriado.appendSql("       1 ");
        queryFeriado.appendSql(" FROM ");
        queryFeriado.appendSql("       TSIFER ");
        queryFeriado.appendSql(" WHERE ");
        queryFeriado.appendSql("       DTFERIADO = :DATA AND ");
        queryFeriado.appendSql("       RECORRENTE = :RECORRENTE AND ");
        queryFeriado.appendSql("       (CODPAIS = :PAIS OR CODUF = :ESTADO OR CODCID = :CIDADE OR NACIONAL = 'I')");

        // The same statement runs twice per day checked and once more per day stepped, so it is
        // kept open for reuse.
        queryFeriado.setReuseStatements(true);
        if (cabVO != null) {
          // Weekends count as business days when the due date falls on the negotiation date or
          // TIPMOV is "D". The equality only holds if cal has its time cleared, as the Timestamp
          // overload does.
          fimSemanaUtil = (TimeUtils.clearTime(cabVO.asTimestamp("DTNEG")).getTime() == cal.getTimeInMillis()) || 
            ("D".equals(cabVO.getProperty("TIPMOV")));

          boolean transfVenc = ((Boolean)MGECoreParameter.getParameter("com.transf.venc.fimsemfer")).booleanValue();
          boolean utilizaDomicilioEmpresaTransfVencCompra = ((Boolean)MGECoreParameter.getParameter("utiliza.domicilio.emp.transf.venc.compra")).booleanValue();

          // The company's location decides holidays only when both parameters are on and TIPMOV is
          // O, C or E. Otherwise CODEMP is cleared, so ehDiaUtil falls back to the partner. When
          // cabVO is null, CODEMP keeps whatever an earlier call left in the session.
          if ((!(transfVenc)) || (!(utilizaDomicilioEmpresaTransfVencCompra)) || ("O-C-E".indexOf(cabVO.asString("TIPMOV")) == -1))
          {
            JapeSession.putProperty("CODEMP", null);
          } else JapeSession.putProperty("CODEMP", cabVO.asBigDecimal("CODEMP"));
        }

        // Moves one day per pass, forward or back, until a business day is found. The caller's
        // Calendar is changed in place.
        while (!(ehDiaUtil(cal, parceiro, fimSemanaUtil, queryFeriado, jdbc))) {
          cal.add(7, ((postergar) ? 1 : -1));
        }
      }
      finally {
        JdbcWrapper.closeSession(jdbc);
      }
      return new Timestamp(cal.getTimeInMillis());
    }

    public static Timestamp vencimentoDiaUtil(Timestamp dtVenc, DynamicVO cabVO, BigDecimal parceiro, boolean postergar, boolean fimSemanaUtil)
      throws Exception
    {
      Calendar cal = new GregorianCalendar();
      cal.setTimeInMillis(dtVenc.getTime());
      // Drops the time so the DTNEG comparison and the holiday dates match on the day alone.
      TimeUtils.clearTime(cal);

      return vencimentoDiaUtil(cal, cabVO, parceiro, postergar, fimSemanaUtil);
    }

    private static boolean ehTopDeAmostra(BigDecimal codTop)
      throws Exception
    {
      List topsAmostra = ListBuilder.buildNumericListFromParameter(StringUtils.getEmptyAsNull((String)MGECoreParameter.getParameter("lista.tops.envio.amostras")));

      int topAmostraComparar = codTop.intValue();
      Iterator ite = topsAmostra.iterator();
      while (ite.hasNext()) {
        BigDecimal topAmostra = (BigDecimal)ite.next();
        // Compares whole-number values, so any fractional part of either code is ignored.
        if (topAmostraComparar == topAmostra.intValue()) {
          return true;
        }
      }
      return false;
    }

    private static BigDecimal empresaCusto(BigDecimal codEmp)
      throws Exception
    {
      boolean paramCustoPorEmprsa = ((Boolean)MGECoreParameter.getParameter("controla.custo.empresa")).booleanValue();
      if (paramCustoPorEmprsa)
      {
        return codEmp;
      }

      // Without per-company costing, every cost is kept under company 1.
      return BigDecimal.ONE;
    }

    private static boolean existeCampoAdicionalMGE(String campo, String tabela, EntityFacade dwfEntityFacade)
      throws Exception
    {
      JdbcWrapper jdbcWrapper = null;
      try {
        jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
        jdbcWrapper.openSession();
        // Only the column metadata is read, so one row is enough. The name match is
        // case-sensitive.
        jdbcWrapper.setMaxRows(1);

        PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch("SELECT *  FROM " + tabela);
        RowSet rowSet = RowSet.buildFromResultSet(pstm.executeQuery());
        Collection<RowSet.ColumnMetadata> colsMd = rowSet.getColumnsMetadata();
        for (RowSet.ColumnMetadata col : colsMd) {
          String colName = col.getName();
          if (campo.equals(colName))
            return true;
        }
      }
      finally {
        JdbcWrapper.closeSession(jdbcWrapper);
      }

      return false;
    }

    private static BigDecimal getCodLocal(BigDecimal codLocal) throws Exception {
      boolean paramUsaLocalCusto = ((Boolean)MGECoreParameter.getParameter("controla.custo.local")).booleanValue();
      if (paramUsaLocalCusto)
      {
        return codLocal;
      }

      // Without per-location costing, local 0 is used.
      return BigDecimal.ZERO;
    }

    private static int getCodTab(EntityFacade dwfEntityFacade, ParametrosPercentualPromocao params) throws Exception {
      int codTab = -1;
      // NUTAB wins over recuperaCodTab. -1 means no table given or none found.
      if ((params.getNutab() != null) || (params.recuperaCodTab != null)) {
        DynamicVO tabVo = null;
        try {
          tabVo = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("TabelaPreco", (params.getNutab() != null) ? params.getNutab() : params.recuperaCodTab.getNuTab());
          codTab = tabVo.asInt("CODTAB");
        }
        catch (FinderException e) {
        }
      }
      return codTab;
    }

    public static int getCodTab(EntityFacade dwfEntityFacade, BigDecimal nuTab) throws Exception
    {
      // -1 when no price table has this NUTAB.
      int codTab = -1;
      DynamicVO tabVo = null;
      try {
        tabVo = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("TabelaPreco", nuTab);
        codTab = tabVo.asInt("CODTAB");
      }
      catch (FinderException e) {
      }
      return codTab;
    }

    private static String getControle(String controle) throws Exception {
      boolean paramUsaControleCusto = ((Boolean)MGECoreParameter.getParameter("controla.custo.controle")).booleanValue();
      if ((paramUsaControleCusto) && (StringUtils.getEmptyAsNull(controle) != null))
      {
        return controle;
      }

      // A single space stands for "no control", the same placeholder trimControleEstoque returns.
      return " ";
    }

    private static void qtdDigitosPorGrau(String mascara, long[] vetGraus) {
      int vez = 0;
      long noves = 0L;
      // Records the length of each run of '9' when a non-'9' character ends it. Example:
      // "99.999.9" stores {2, 3}. The last run has no separator after it and is not stored. Runs
      // beyond vetGraus.length are dropped, and consecutive separators add no entry.
      for (int i = 0; i < mascara.length(); ++i) {
        if (mascara.charAt(i) == '9')
          ++noves;
        else if (noves > 0L) {
          if (vez < vetGraus.length) {
            vetGraus[vez] = noves;
          }
          ++vez;
          noves = 0L;
        }
      }
    }

    private static void reservarEstoquePorOrdemCarga(BigDecimal codEmp, BigDecimal ordemCarga) throws Exception
    {
      JdbcWrapper jdbc = null;
      try {
        jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
        NativeSql queTGFCAB = new NativeSql(jdbc);
        queTGFCAB.loadSql(ComercialUtils.class, "queTGFCAB_OC.sql");
        queTGFCAB.setNamedParameter("CODEMP", codEmp);
        queTGFCAB.setNamedParameter("ORDEMCARGA", ordemCarga);

        NativeSql queTGFTOP = new NativeSql(jdbc);
        queTGFTOP.loadSql(ComercialUtils.class, "queTGFTOP_OC.sql");

        ResultSet rsetCab = queTGFCAB.executeQuery();

        while (rsetCab.next()) {
          // Sample operation types never block the reservation.
          if (ehTopDeAmostra(rsetCab.getBigDecimal("CODTIPOPER"))) {
            continue;
          }
          // Clears the previous order's binding before the next CODTIPOPER is set.
          queTGFTOP.cleanParameters();
          queTGFTOP.setNamedParameter("CODTIPOPER", rsetCab.getBigDecimal("CODTIPOPER"));
          ResultSet rsetTop = queTGFTOP.executeQuery();

          // A single matching operation type for any non-sample order aborts the whole load.
          if (rsetTop.next())
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02710", new Exception(I18nServerSideBundle.getString("reservaEstOrdCargaNaoImp", ComercialUtils.class)));
        }
      }
      finally
      {
        JdbcWrapper.closeSession(jdbc);
      }
    }

    private static boolean temPedidosPendentesOrdemCarga(BigDecimal codEmp, BigDecimal ordemCarga)
      throws Exception
    {
      JdbcWrapper jdbc = null;
      try {
        jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
        NativeSql queTGFCAB = new NativeSql(jdbc);
        queTGFCAB.loadSql(ComercialUtils.class, "queTGFCAB_OC.sql");
        queTGFCAB.setNamedParameter("CODEMP", codEmp);
        queTGFCAB.setNamedParameter("ORDEMCARGA", ordemCarga);

        ResultSet rset = queTGFCAB.executeQuery();

        while (rset.next()) {
          // The first non-sample order is enough; the rest are not read.
          if (!(ehTopDeAmostra(rset.getBigDecimal("CODTIPOPER"))))
            return true;
        }
      }
      finally {
        JdbcWrapper.closeSession(jdbc);
      }

      return false;
    }

    public static String trimControleEstoque(String controle) {
      String result = (controle == null) ? " " : controle.trim();
      // Null, empty or blank input becomes " ", never an empty string.
      return ((result.length() > 0) ? result : " ");
    }

    public static Collection<String> getLisContEst(String lisContEst) {
      if (StringUtils.getEmptyAsNull(lisContEst) == null)
      {
        return null;
      }

      // Normalising CRLF keeps '\r' out of the entries. String.split also drops trailing empty
      // lines.
      lisContEst = lisContEst.replaceAll("\r\n", "\n");
      return Arrays.asList(lisContEst.split("\n"));
    }

    private static void validarExclusaoDoCaixa(FinderWrapper critMovCaixa, BigDecimal codUsuLogado, DynamicVO financeiroVO, EntityFacade entityFacade)
      throws Exception
    {
      Collection<PersistentLocalEntity> movCaixaEntities = entityFacade.findByDynamicFinder(critMovCaixa);

      boolean permitirGerenteExcluir = JapeSession.getPropertyAsBoolean("central.cabecalho.nota.permitir.gerente.excluir.movimento.caixa", false);
      for (PersistentLocalEntity movCaixa : movCaixaEntities) {
        DynamicVO movCaixaVO = (DynamicVO)movCaixa.getValueObject();
        DynamicVO controleCaixaVO = movCaixaVO.asDymamicVO("ControleCaixa");

        // A movement in a closed cash register cannot be deleted, whoever asks.
        if (controleCaixaVO.getProperty("DTFECHAMENTO") != null) {
          throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02712", new IllegalStateException(I18nServerSideBundle.getString("caixaCupomJaFechado", ComercialUtils.class)));
        }

        // The owner of the movement may always delete it. Another user is refused when they are
        // not a stock manager. They are also refused when the entry is already settled (DHBAIXA
        // set) and it either has a bank (NUBCO) or the manager override is off.
        if ((codUsuLogado.intValue() != movCaixaVO.asBigDecimal("CODUSU").intValue()) && ((((movCaixaVO.getProperty("NUBCO") != null) || (!(permitirGerenteExcluir))) && 
          (financeiroVO.asTimestamp("DHBAIXA") != null)) || 
          (!(isGerenteEstoque(codUsuLogado)))))
          throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02711", new IllegalStateException(new StringBuilder().append(I18nServerSideBundle.getString("cupomOutroUsu", ComercialUtils.class)).append(movCaixaVO.asBigDecimal("CODUSU").toString()).toString()));
      }
    }

    private static Timestamp vctAjustado(Timestamp dtVenc, int maximoMinimo)
      throws Exception
    {
      if (maximoMinimo == 0) {
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(dtVenc.getTime());
        cal.add(5, -1);
        // Day of week 1 is Sunday. Stepping back from Sunday skips two more days, to Friday.
        if (cal.get(7) == 1) {
          cal.add(5, -2);
        }
        Timestamp dtAtual = new Timestamp(cal.getTimeInMillis());
        if (FeriadoUtil.isFeriado(dtAtual))
        {
          return vctAjustado(dtAtual, maximoMinimo);
        }
        // Undoes the one-day step taken above.
        cal.add(5, 1);

        return new Timestamp(cal.getTimeInMillis());
      }
      Calendar cal = new GregorianCalendar();
      cal.setTimeInMillis(dtVenc.getTime());
      if ((cal.get(7) == 1) || (cal.get(7) == 7)) {
        cal.setTimeInMillis(TimeUtils.weekendFoward(cal.getTimeInMillis()));
      }
      // A holiday advances one day and re-checks, so this branch returns only a non-holiday.
      if (FeriadoUtil.isFeriado(new Timestamp(cal.getTimeInMillis()))) {
        cal.add(5, 1);
        return vctAjustado(new Timestamp(cal.getTimeInMillis()), maximoMinimo);
      }

      return new Timestamp(cal.getTimeInMillis());
    }
}
