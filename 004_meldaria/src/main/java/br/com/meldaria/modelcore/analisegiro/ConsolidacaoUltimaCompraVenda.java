/*
 * Consolidates last-purchase and last-sale data per date period by running two SQL scripts loaded
 * next to this class, and clears the TGFUVC table in whole or from a computed month onward.
 * consolidaUltCompraVenda reads TGFTOP flags to decide which scripts run and which marked blocks
 * they keep. It then picks a start date from TGFUVC or TGFCAB and runs each prepared update once
 * per period up to now. nextPeriod and nextCal share a Calendar and must get the same
 * tipoConsolidacao, since one builds the current period and the other moves to the next start.
 */
package br.com.meldaria.modelcore.analisegiro;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ConsolidacaoUltimaCompraVenda {
  private static final int MENSAL = 0;
  private static final int SEMANAL = 0;
  /**
   * Console logging stays on unless the system property parses as something other than true.
   */
  private static final boolean LOG = Boolean.parseBoolean(System.getProperty("log.consolidacao.ultima.compra.venda", "TRUE"));
  /**
   * These formatters are used only by log: SDFH for the timestamp prefix, SDF for period bounds.
   */
  private static final SimpleDateFormat SDFH = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
  private static final SimpleDateFormat SDF = new SimpleDateFormat("dd/MM/yyyy");


  /**
   * Zero months makes the other overload clear the whole table.
   */
  public static void limparUltCompraVenda(JdbcWrapper jdbc) throws Exception {
    limparUltCompraVenda(jdbc, 0);
  }

  public static void limparUltCompraVenda(JdbcWrapper jdbc, int meses) throws Exception {
    long maxTimeAutoRetry = TimeUtils.add(System.currentTimeMillis(), 5, 12);
    // With the default of 0 the loop below retries until a delete succeeds. A positive value ends
    // it only once both that many attempts and the maxTimeAutoRetry deadline have passed.
    int maxAutoRetry = Integer.parseInt(System.getProperty("skw.clear.tgfuvc.retry.max", "0"));
    // Indexes 0 and 1 remove every row, while index 2 removes only rows whose DTREF is on or after
    // the computed month.
    String[] cmdExclusao = new String[]{"TRUNCATE TABLE TGFUVC", "DELETE FROM TGFUVC", "DELETE FROM TGFUVC WHERE DTREF >= :DTREF"};
    int cmdPos = 0;
    Timestamp dtRef = null;

    if(meses > 0) {
      Timestamp maiorTGFUVC = getDataBaseParaExclusaoTGFUVC(jdbc);
      // An empty TGFUVC yields no base date, so nothing is deleted.
      if(maiorTGFUVC == null) return;

      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(maiorTGFUVC.getTime());
      // For example, meses 3 with a base in month M gives dtRef on day 1 of month M-3 at midnight.
      cal.add(Calendar.MONTH, meses * -1);
      cal.set(Calendar.DATE, 1);
      TimeUtils.clearTime(cal);
      dtRef = new Timestamp(cal.getTimeInMillis());
      cmdPos = 2;
    }

    for(int i = 0; maxAutoRetry == 0 || i < maxAutoRetry || System.currentTimeMillis() < maxTimeAutoRetry; i++) {
      NativeSql queUvc = new NativeSql(jdbc);

      try {
        queUvc.appendSql(cmdExclusao[cmdPos]);
        if(dtRef != null) queUvc.setNamedParameter("DTREF", dtRef);
        queUvc.executeUpdate();
        return;

      } catch(Exception ex) {
        if(maxAutoRetry != 0 && i >= maxAutoRetry && System.currentTimeMillis() >= maxTimeAutoRetry) {
          RuntimeException re = (RuntimeException)SKError.registry(TSLevel.ERROR,"CORE_E03344", new RuntimeException("Não foi possível limpar os registros da tabela TGFUVC.\n" + ex.toString() + "\nVocê pode tentar limpar manualmente usando a opção de limpeza na opção do Agendador de Consolidação."));
          re.initCause(ex);
          throw re;
        }

        // A date-bounded clear keeps retrying command 2. A full clear alternates between TRUNCATE
        // and DELETE, so a failed TRUNCATE is followed by a plain DELETE.
        cmdPos = (dtRef != null ? 2 : (cmdPos == 0 ? 1 : 0));
        Thread.sleep(5000);
      } finally {
        // Each attempt builds its own NativeSql, which is released whether it succeeded or failed.
        NativeSql.releaseResources(queUvc);
      }
    }
  }

  @SuppressWarnings("all")
  public static void consolidaUltCompraVenda(JdbcWrapper jdbc) throws Exception {
    // Sale consolidation applies only if some TGFTOP row has ATUALULTIMAVEND S, G or F, and
    // purchase only for ATUALULTIMACOMP E, G or M. With neither, the method returns before loading
    // any SQL.
    boolean temULtimaVenda = getQtdRegistros(jdbc, "TGFTOP", "ATUALULTIMAVEND IN ('S', 'G', 'F')") > 0;
    boolean temULtimaCompra = getQtdRegistros(jdbc, "TGFTOP", "ATUALULTIMACOMP IN ('E', 'G', 'M')") > 0;
    
    if (!(temULtimaVenda || temULtimaCompra)) return;
    
    NativeSql queUltVenda = null;
    NativeSql queUltCompra = null;

    try {
      queUltCompra = new NativeSql(jdbc);
      queUltCompra.loadSql(ConsolidacaoUltimaCompraVenda.class, "queUltCompra.sql");
      queUltCompra.setReuseStatements(true);

      if(getQtdRegistros(jdbc, "TGFTOP", "ATUALULTIMACOMP = 'E'") == 0) {
        StringUtils.replaceString("/* TEM_ENTSAI INICIO */","/* TEM_ENTSAI INICIO", queUltCompra.getSqlBuf());
        StringUtils.replaceString("/* TEM_ENTSAI FIM */"," TEM_ENTSAI FIM */", queUltCompra.getSqlBuf());
      }

      // The same trick drops the TEM_MOV block when no row uses purchase flag M.
      if(getQtdRegistros(jdbc, "TGFTOP", "ATUALULTIMACOMP = 'M'") == 0) {
        StringUtils.replaceString("/* TEM_MOV INICIO */","/* TEM_MOV INICIO", queUltCompra.getSqlBuf());
        StringUtils.replaceString("/* TEM_MOV FIM */"," TEM_MOV FIM */", queUltCompra.getSqlBuf());
      }

      queUltVenda = new NativeSql(jdbc);
      queUltVenda.loadSql(ConsolidacaoUltimaCompraVenda.class, "queUltVenda.sql");
      queUltVenda.setReuseStatements(true);

      // For the sale script, flag S controls the TEM_ENTSAI block and flag F controls the TEM_MOV
      // block.
      if(getQtdRegistros(jdbc, "TGFTOP", "ATUALULTIMAVEND = 'S'") == 0) {
        StringUtils.replaceString("/* TEM_ENTSAI INICIO */","/* TEM_ENTSAI INICIO", queUltVenda.getSqlBuf());
        StringUtils.replaceString("/* TEM_ENTSAI FIM */"," TEM_ENTSAI FIM */", queUltVenda.getSqlBuf());
      }

      if(getQtdRegistros(jdbc, "TGFTOP", "ATUALULTIMAVEND = 'F'") == 0) {
        StringUtils.replaceString("/* TEM_MOV INICIO */","/* TEM_MOV INICIO", queUltVenda.getSqlBuf());
        StringUtils.replaceString("/* TEM_MOV FIM */"," TEM_MOV FIM */", queUltVenda.getSqlBuf());
      }

      // A value of 0 (MENSAL) gives monthly periods; any other value takes the shorter-period
      // branch of nextPeriod and nextCal.
      int tipoConsolidacao = MGECoreParameter.getParameterAsInt("br.com.meldaria.tipo.consolidacao.compra.venda.giro");
      int mesesRetroagir = MGECoreParameter.getParameterAsInt("br.com.meldaria.meses.retroagir.consolidacao.compra.venda.giro");
      Timestamp hoje = TimeUtils.getNow();
      Timestamp dtRef = null;

      // With a retroactive window, the run resumes after the latest TGFUVC month. An empty TGFUVC
      // or no window falls back to the earliest TGFCAB month.
      if(mesesRetroagir > 0) {
        dtRef = getMaiorDataTGFUVC(jdbc);
        if(dtRef != null) dtRef = new Timestamp(TimeUtils.add(dtRef.getTime(), 1, 2));
      }

      if(dtRef == null) {
        dtRef = getDtMin(jdbc);
      }

      // dtRef stays null only when neither lookup found a date, and then no period is processed.
      if(dtRef != null) {
        Calendar cal = Calendar.getInstance();

        // The start is day 1 of the month mesesRetroagir months back, or dtRef when that is later.
        // For example, mesesRetroagir 2 in month M starts on day 1 of M-2.
        if(mesesRetroagir > 0) {
          cal.setTimeInMillis(System.currentTimeMillis());
          cal.add(Calendar.MONTH, mesesRetroagir * -1);
          cal.set(Calendar.DATE, 1);
          TimeUtils.clearTime(cal);
          if(dtRef.getTime() >= cal.getTimeInMillis()) cal.setTimeInMillis(dtRef.getTime());
        } else {
          cal.setTimeInMillis(dtRef.getTime());
        }

        // dtRef is reset from cal after each period, so the loop stops once the next start passes
        // the moment captured in hoje.
        while(dtRef.compareTo(hoje) <= 0) {
          Period period = nextPeriod(cal, tipoConsolidacao);
          Timestamp tempo = TimeUtils.getNow();

          log(period, true, false, "0");

          // Only DTINI and DTFIM change between runs of the prepared query. Within one period,
          // sale is consolidated before purchase.
          if(temULtimaVenda) {
            queUltVenda.setNamedParameter("DTINI", period.ini);
            queUltVenda.setNamedParameter("DTFIM", period.fim);
            queUltVenda.executeUpdate();
            log(period, true, true, TimeUtils.milisegundos2mmss((TimeUtils.getNow().getTime() - tempo.getTime())));
          }

          tempo =  TimeUtils.getNow();
          log(period, false, false, "0");

          if(temULtimaCompra) {
            queUltCompra.setNamedParameter("DTINI", period.ini);
            queUltCompra.setNamedParameter("DTFIM", period.fim);
            queUltCompra.executeUpdate();
            log(period, false, true, TimeUtils.milisegundos2mmss((TimeUtils.getNow().getTime() - tempo.getTime())));
          }

          nextCal(cal, tipoConsolidacao);
          dtRef = new Timestamp(cal.getTimeInMillis());
        }
      }
    } finally {
      // Both queries are released even when loading or an update throws.
      NativeSql.releaseResources(queUltCompra);
      NativeSql.releaseResources(queUltVenda);
    }
  }

  /**
   * Counts rows of tabela filtered by where; an empty where counts all rows, and no result row
   * gives 0. Both strings are concatenated into the SQL as is, and this class passes only constant
   * fragments.
   */
  private static Integer getQtdRegistros(JdbcWrapper jdbc, String tabela, String where) throws Exception {
    @SuppressWarnings("all")
    NativeSql query = null;
    ResultSet rs = null;

    try {
      query = new NativeSql(jdbc);
      query.appendSql("SELECT COUNT(1) AS QTD");
      query.appendSql(" FROM " + tabela);

      if(!"".equals(where)) {
        query.appendSql(" WHERE " + where);
      }

      rs = query.executeQuery();

      if(rs.next()) {
        return rs.getInt("QTD");
      }
    } finally {
      NativeSql.releaseResources(query);
    }

    return 0;
  }

  /**
   * Takes the latest truncMonth(DTREF) for each TIPMOV and returns the earliest of those, so the
   * partial clear is based on the type whose data ends soonest.
   */
  private static Timestamp getDataBaseParaExclusaoTGFUVC(JdbcWrapper jdbc) throws Exception {
    NativeSql query = null;
    ResultSet rs = null;

    try {
      query = new NativeSql(jdbc);
      query.appendSql("SELECT ");
      query.appendSql("    MIN(X.DTREF) AS DTREF");
      query.appendSql(" FROM");
      query.appendSql("    (SELECT TIPMOV, MAX(truncMonth(DTREF)) AS DTREF");
      query.appendSql("     FROM TGFUVC");
      query.appendSql(" \t  GROUP BY TIPMOV) X");
      rs = query.executeQuery();
      if(!rs.next()) return null;
      return rs.getTimestamp("DTREF");
    } finally {
      NativeSql.releaseResources(query);
    }
  }

  /**
   * Latest truncMonth(DTREF) over all TGFUVC rows, used as the resume point for retroactive
   * consolidation.
   */
  private static Timestamp getMaiorDataTGFUVC(JdbcWrapper jdbc) throws Exception {
    NativeSql query = null;
    ResultSet rs = null;

    try {
      query = new NativeSql(jdbc);
      query.appendSql("SELECT MAX(truncMonth(DTREF)) AS DTREF");
      query.appendSql(" FROM TGFUVC");
      rs = query.executeQuery();
      if(!rs.next()) return null;
      return rs.getTimestamp("DTREF");
    } finally {
      NativeSql.releaseResources(query);
    }
  }

  /**
   * Earliest of DTNEG, DTENTSAI and DTMOV across TGFCAB, with each null date counted as the
   * current database time.
   */
  private static Timestamp getDtMin(JdbcWrapper jdbc) throws Exception {
    @SuppressWarnings("all")
    NativeSql queNotasMensal = null;
    ResultSet rs = null;

    try {
      queNotasMensal = new NativeSql(jdbc);
      // Dialect 0 uses the NVL, LEAST and SYSDATE form. Other dialects take the row minimum
      // through a VALUES table constructor with ISNULL and GETDATE.
      if(jdbc.getDialect() == 0) {
        queNotasMensal.appendSql("SELECT");
        queNotasMensal.appendSql("     MIN(LEAST(NVL(DTNEG,SYSDATE),NVL(DTENTSAI,SYSDATE),NVL(DTMOV,SYSDATE))) AS DTREF");
        queNotasMensal.appendSql(" FROM TGFCAB");
      } else {
        queNotasMensal.appendSql("SELECT MIN(X.DTREF) AS DTREF FROM");
        queNotasMensal.appendSql(" (SELECT");
        queNotasMensal.appendSql("     (SELECT MIN(i) FROM (");
        queNotasMensal.appendSql("\t\tVALUES");
        queNotasMensal.appendSql("\t\t   (ISNULL(DTNEG,GETDATE())),");
        queNotasMensal.appendSql("\t\t   (ISNULL(DTENTSAI,GETDATE())),");
        queNotasMensal.appendSql("\t\t   (ISNULL(DTMOV,GETDATE()))");
        queNotasMensal.appendSql("     ) AS T(i)");
        queNotasMensal.appendSql("  ) AS DTREF");
        queNotasMensal.appendSql(" FROM TGFCAB) X");
      }
      rs = queNotasMensal.executeQuery();
      if(!rs.next()) return null;

      Timestamp t = rs.getTimestamp("DTREF");
      if(t != null) {
        // The result is moved to the first day of its month at midnight, so periods always begin
        // on a month boundary.
        t = TimeUtils.getMonthStart(t);
        t = TimeUtils.clearTime(t);
      }

      return t;
    } finally {
      NativeSql.releaseResources(queNotasMensal);
    }
  }

  /**
   * Prints a line such as "[INI-timestamp] Consolidação venda -> período: ini à fim" to standard
   * output. When finalizando is true, the prefix becomes FIM- and the elapsed tempo is appended.
   */
  private static void log(Period period, boolean venda, boolean finalizando, String tempo) throws Exception {
    if(LOG) {
      StringBuilder sb = new StringBuilder();
      sb.append("[").append(finalizando ? "FIM-" : "INI-").append(SDFH.format(TimeUtils.getNow())).append("] ");
      sb.append("Consolidação ").append(venda ? "venda" : "compra").append(" -> período: ").append(SDF.format(period.ini)).append(" à ").append(SDF.format(period.fim));
      if(finalizando) {
        sb.append(" [Tempo: ").append(tempo).append("]");
      }

      System.out.println(sb.toString());
    }
  }

  /**
   * Builds the period starting at cal without moving cal. A monthly period runs to the month end,
   * and a shorter period ends at the TimeUtils.add result.
   */
  private static Period nextPeriod(Calendar cal, int tipoConsolidacao) {
    Timestamp inicio, fim;

    if(tipoConsolidacao == MENSAL) {
      inicio = new Timestamp(cal.getTimeInMillis());
      fim = new Timestamp(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
    } else {
      inicio = new Timestamp(cal.getTimeInMillis());
      fim = new Timestamp(TimeUtils.add(cal.getTimeInMillis(), 10, 5));

      Calendar calFim = Calendar.getInstance();
      calFim.setTimeInMillis(fim.getTime());

      // A shorter period is clipped to its month end so that no period spans two months.
      if(cal.get(Calendar.MONTH) != calFim.get(Calendar.MONTH)) {
        fim = new Timestamp(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
      }
    }

    return new Period(inicio, fim);
  }

  /**
   * Monthly steps jump to the start of the next month. Other steps add 11 days and snap back to
   * day 1 whenever the month changes: from day 23 of a 31-day month, +11 lands on day 3 of the
   * next month and becomes day 1.
   */
  private static void nextCal(Calendar cal, int tipoConsolidacao) {
    if(tipoConsolidacao == MENSAL) {
      cal.add(Calendar.MONTH, 1);
      cal.setTimeInMillis(TimeUtils.getMonthStart(cal.getTimeInMillis()));
    } else {
      int month = cal.get(Calendar.MONTH);
      cal.add(Calendar.DATE, 11);
      if(month != cal.get(Calendar.MONTH)) cal.setTimeInMillis(TimeUtils.getMonthStart(cal.getTimeInMillis()));
    }
  }

  /**
   * Start and end bounds bound to DTINI and DTFIM for one run of the scripts.
   */
  private static class Period {
    Timestamp ini;
    Timestamp fim;

    Period(Timestamp ini, Timestamp fim) {
      this.ini = ini;
      this.fim = fim;
    }
  }
}
