/*
 * Computes and stores product cost rows (TGFCUS and TGFCUSITE) and the table prices derived from
 * them, using SQL resources, stored procedures and the entity facade. The constructor reads
 * configuration once into instance flags. These flags later decide which key columns (company,
 * local, controle) take part in SQL fragments and which header date dates a cost. The
 * recalculation path runs excluirCustos, then walks note headers in calcularCustoEntrada: it
 * computes item costs, runs the daily average and production costs whenever the date or order
 * changes, and ends with generic-product costs; calcularCustoEntradaNota does the same for one
 * note and the notes it affects. Many steps open their own session inside their own transaction
 * while reading a result set the caller keeps open. Price helpers turn cost rows into table prices
 * through a formula or a profit margin.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.DataSourceDescriptor;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.regras.PrecoCusto;
import br.com.meldaria.modelcore.comercial.util.TipoCusto;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.ParametroSistemaVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ProcedureCaller;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An instance keeps the parameter values read by its constructor and the queries it builds lazily
 * for its whole life, so a configuration change is seen only by a new instance (a few parameters
 * are still read per call, such as controla.custo.empresa in calcularCustoEntrada and
 * calcularCustoMedio).
 */
public class PrecoCustoHelper {
   /**
    * Built by abreQueCusTresMeses on first use, with the key conditions trimmed by the flags and
    * the period clause fixed by strDtCusto; later calls reuse it after clearing its parameters, so
    * it stays tied to the JdbcWrapper passed on that first call.
    */
   private NativeSql queCusTresMeses;
   /**
    * Cached the same way by abreQueTGFCUS and shared by abreCusto and
    * getCustoMedioUltimosTresMeses, so a caller must finish with one result before the next call
    * clears and rebinds the parameters.
    */
   private NativeSql queTGFCUS;
   /**
    * Cached by abreQueCustoTOP; the list of operation types from
    * mge.top.para.procurar.cotacao.cst.devolucao is spliced in once, on the first build.
    */
   private NativeSql queCustoTOP;
   /**
    * Name of the header column that dates a cost, set once in inicializaParametros from
    * getNomeCampoDtCusto; it is spliced into the three-month query and read from the header in
    * getCustoMedioUltimosTresMeses.
    */
   private String strDtCusto;
   /**
    * When set, calcularCustoEntradaNota also recomputes the average cost after each item and, when
    * production notes exist, the production cost after the whole note loop.
    */
   private boolean booCalcCMCAF;
   /**
    * True only when com.data.para.atualizar.custo is 1 and com.calc.custo.dtentsai is on; in that
    * case getNomeCampoDtCusto returns HRENTSAI instead of DTENTSAI.
    */
   private boolean booCustoComHora;
   /**
    * Sent as DIMINUIPRECO ('S' or 'N') to the price variation query in getVariacaoPrecoCompra.
    */
   private boolean booDiminuiPreco;
   /**
    * When set, the item finder in calcularCustoEntradaNota stops skipping keys that already have a
    * later cost row, and atualizaTgfCus no longer returns early when the latest cost is newer than
    * the note date.
    */
   private boolean fCustoIndepDt;
   /**
    * When false, costs are kept under company 1 (see getCodEmp) and company conditions are cut out
    * of the cached queries; the other two cost flags do the same for local and controle.
    */
   private boolean fCustoPorEmpresa;
   private boolean fUsaControleCusto;
   /**
    * The two price flags below decide whether prices are kept per controle and per local; they
    * feed getControlePreco, getCodLocalPreco and abreQueSomaExc.
    */
   private boolean fUsaControlePreco;
   /**
    * Only its compiled criteria is read, by calcularPrecosTabela, which appends that criteria's
    * FROM, WHERE and parameters to the cost query.
    */
   private PrecoCustoHelper.PersonalizedFilter personalFilter;
   /**
    * When set, calcularPrecosTabela passes each cost row's ALTPRECO on to the price update;
    * otherwise an empty string is passed.
    */
   private boolean booAltPrecIgual;
   private boolean fUsaLocalCusto;
   private boolean fUsaLocalPreco;
   /**
    * The three flags below are filled at construction by probing TGFFAM, TGFCUS and TGFCAB, and
    * each result is cached in the JapeSession under a per-class key.
    */
   private boolean booTemFamilia;
   private boolean booTemCustoComHora;
   private boolean booTemProducao;
   /**
    * Number of decimals used to round costs and table prices; it is also passed to
    * InfoAvaliadorPrecoCusto and set as CasasDecimais in the formula evaluator.
    */
   private int fCustoDecimal;
   /**
    * Selects the cost date column in getNomeCampoDtCusto: 0 gives DTNEG, 1 DTENTSAI, 3 DTFATUR,
    * and any other value DTMOV.
    */
   private int fDtPAtuCust;
   /**
    * Zero selects the normal header SQL resources in calcularCustoEntrada and
    * calcularCustoEntradaNota; any other value selects the complement variants.
    */
   private int dtNotaComplemento;
   /**
    * Created on the first call that needs it, with that call's cache map; later calls only reset
    * it, so it keeps the cache map it was created with.
    */
   private AvaliadorPrecoCusto avalPrecoCusto;
   /**
    * Cached by abreQueSomaCusto, with its key conditions trimmed by the cost flags on first build.
    */
   private NativeSql queSomaCusto;
   /**
    * The CUSMEDAUT and CUSMEDSOMA entries of TSIPAR are each read into a flag (LOGICO = 'S') and a
    * list of company codes (TEXTO split on commas); for CUSMEDSOMA, atualizaTgfCus treats an empty
    * list as every company.
    */
   private boolean booCusMedAut;
   private List<String> empCusMedAutList;
   private boolean booCustoMedSoma;
   private List<String> empCustoMedSomaList;
   /**
    * Rebuilt on every call to abreQueSomaExc; unlike the other query fields, it is not reused
    * between calls.
    */
   private NativeSql queSomaExc;
   /**
    * atualizarPrecoVendaProducao does anything only when this is 0.
    */
   private int fTipAtualTab;
   /**
    * When false, calcularCustosProdutosGenericos returns at once without querying.
    */
   private boolean paramUsaProdutoGenerico;
   /**
    * Value of the asynchronous cost parameter: 2 runs the per-note blocks directly, any other
    * value wraps them in execEnsuringTX; it is also compared with the moment passed to
    * configuraProcessoAtualizacaoCustoAssinc.
    */
   private int calculoCustoAssincrono;
   /**
    * Same key that inicializaParametros reads into calculoCustoAssincrono; the three constants
    * below share the values 0, 1 and 2 that this field is compared with.
    */
   public static final String CALCULO_CUSTO_ASSINCRONO = "br.com.meldaria.mgecom.calculo.custo.assincrono";
   public static final int TRANSACAO_UNICA = 0;
   public static final int TRANSACAO_POR_NOTA = 1;
   public static final int TRANSACAO_POR_ITEM = 2;
   /**
    * Session property under which configuraProcessoAtualizacaoCusto stores the registered resource
    * id; configuraProcessoAtualizacaoCustoAssinc reads it back.
    */
   public static final String SESSIONKEY = "br.com.meldaria.configura.processo.atualizacao.custo";

   /**
    * Needs database access: it reads the parameters, probes the tables and, when a ServiceContext
    * is current, registers the cost update process.
    */
   public PrecoCustoHelper() throws Exception {
      this.inicializaParametros();
   }

   /**
    * Deletes the cost rows in the period, then the dated rows and the TGFCUSITE rows of the same
    * filter, all inside one ensured transaction on a session it opens itself, so the deletes
    * commit or fail together.
    */
   public void excluirCustos(final PrecoCustoHelper.DadosCusto dadosCusto, JdbcWrapper jdbc) throws Exception {
      final String DELETE_TGFCUS_WHERE = " DELETE TGFCUS WHERE ";
      JapeSession.execEnsuringTX(new JapeSession.TXBlock() {
         public void doWithTx() throws Exception {
            JdbcWrapper localJdbc = null;

            try {
               localJdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
               localJdbc.openSession();
               Queue<NativeSql> sqlsDelete = new ArrayDeque();
               // A null or zero company becomes 0, and 0 means every company: the CODEMP condition
               // is then left out entirely.
               BigDecimal codEmp = BigDecimalUtil.getValueOrZero(dadosCusto.getCodEmp());
               StringBuffer whereCusto = new StringBuffer();
               Collection<Object> params = new ArrayList();
               // The period is bound as strings from formataDDMMYYYY, and the company follows it,
               // so these parameters must stay first, in this order, before any filter parameters.
               whereCusto.append(" TGFCUS.DTATUAL BETWEEN ? AND ? ");
               params.add(TimeUtils.formataDDMMYYYY(dadosCusto.getDtIni()));
               params.add(TimeUtils.formataDDMMYYYY(dadosCusto.getDtFim()));
               if (codEmp.intValue() != 0) {
                  whereCusto.append(" AND TGFCUS.CODEMP = ? ");
                  params.add(codEmp);
               }

               // The AUTOMATICOINI and AUTOMATICOFIM marker comments wrap the automatic-flag
               // clause so that the TGFCUSITE delete below can turn the whole clause into an SQL
               // comment.
               whereCusto.append(" /*AUTOMATICOINI*/ AND TGFCUS.AUTOMATICO ");
               // Automatic runs delete rows flagged 'S' or 'P'; otherwise only manual rows ('N')
               // are deleted.
               if (dadosCusto.isAutomatico()) {
                  whereCusto.append(" IN ('S','P') ");
               } else {
                  whereCusto.append(" = 'N' ");
               }

               whereCusto.append(" /*AUTOMATICOFIM*/ ");
               // The caller's filter uses ALIAS.* placeholders and bare CODPROD; they are
               // rewritten to TGFCUS columns, and bare " CODPROD" (with a leading space) is
               // qualified last.
               PrecoCustoHelper.this.poeFiltroNaQuery(whereCusto, dadosCusto.getFiltro());
               StringUtils.replaceString("ALIAS.CODPROD", " TGFCUS.CODPROD", whereCusto, true);
               StringUtils.replaceString("ALIAS.CODEMP", " TGFCUS.CODEMP", whereCusto, true);
               StringUtils.replaceString("ALIAS.CODLOCAL", " TGFCUS.CODLOCAL", whereCusto, true);
               StringUtils.replaceString("ALIAS.CONTROLE", " TGFCUS.CONTROLE", whereCusto, true);
               StringUtils.replaceString(" CODPROD", " TGFCUS.CODPROD", whereCusto, true);
               // Filter parameters go after the dates and the optional company because the filter
               // is appended after those conditions.
               if (dadosCusto.getParamsFiltro() != null) {
                  params.addAll(dadosCusto.getParamsFiltro());
               }

               // With product families, a cost row of one family member cannot be deleted alone,
               // so the other members' rows are deleted too.
               if (PrecoCustoHelper.this.booTemFamilia) {
                  String selectCusto;
                  // The validation runs only when a filter exists: without a filter the whole
                  // family is already inside the period.
                  if (StringUtils.getEmptyAsNull(dadosCusto.getFiltro()) != null) {
                     NativeSql sqlFamilia = new NativeSql(localJdbc, this.getClass(), "PrecoCustoHelper_queValidarFamilia.sql");
                     StringUtils.replaceString("/*FILTRO_PRODUTO*/", " AND " + dadosCusto.getFiltro(), sqlFamilia.getSqlBuf(), true);
                     StringUtils.replaceString("ALIAS.CODEMP", " TGFCUS.CODEMP", sqlFamilia.getSqlBuf(), true);
                     StringUtils.replaceString("ALIAS.CODLOCAL", " TGFCUS.CODLOCAL", sqlFamilia.getSqlBuf(), true);
                     StringUtils.replaceString("ALIAS.CONTROLE", " TGFCUS.CONTROLE", sqlFamilia.getSqlBuf(), true);
                     StringUtils.replaceString("ALIAS.CODPROD", " TGFCUS.CODPROD", sqlFamilia.getSqlBuf(), true);
                     // The binding order (period twice, the filter parameters, the period again)
                     // must match the placeholders of PrecoCustoHelper_queValidarFamilia.sql after
                     // the filter is spliced in.
                     sqlFamilia.addParameter(TimeUtils.formataDDMMYYYY(dadosCusto.getDtIni()));
                     sqlFamilia.addParameter(TimeUtils.formataDDMMYYYY(dadosCusto.getDtFim()));
                     sqlFamilia.addParameter(TimeUtils.formataDDMMYYYY(dadosCusto.getDtIni()));
                     sqlFamilia.addParameter(TimeUtils.formataDDMMYYYY(dadosCusto.getDtFim()));
                     if (dadosCusto.getParamsFiltro() != null) {
                        sqlFamilia.addParameter(dadosCusto.getParamsFiltro());
                     }

                     sqlFamilia.addParameter(TimeUtils.formataDDMMYYYY(dadosCusto.getDtIni()));
                     sqlFamilia.addParameter(TimeUtils.formataDDMMYYYY(dadosCusto.getDtFim()));
                     ResultSet rs = null;

                     try {
                        rs = sqlFamilia.executeQuery();
                        // Any row means the filter splits a family, so the method stops with
                        // CORE_E00266, naming the first family found, before anything is deleted.
                        if (rs.next()) {
                           StringBuffer msgErro = new StringBuffer();
                           msgErro.append("Foi identificado que seu filtro est\u00e1 excluindo um ou mais produtos da fam\u00edlia.\n");
                           msgErro.append("N\u00e3o \u00e9 permitido calcular custo apenas de um produto ou alguns produtos de uma fam\u00edlia.\n");
                           msgErro.append("Deve-se calcular o custo de TODOS os produtos da fam\u00edlia.\n");
                           msgErro.append("Remova o filtro ou reformule-o de forma a n\u00e3o filtrar um ou mais produtos de uma fam\u00edlia.\n");
                           msgErro.append(rs.getBigDecimal("FAMILIA")).append(" - ").append(rs.getString("DESCRFAMILIA"));
                           throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E00266", new Exception(msgErro.toString()));
                        }
                     } finally {
                        JdbcUtils.closeResultSet(rs);
                     }
                  }

                  // The template is loaded with no connection only to obtain its text; the
                  // statement that runs is built from scratch further down.
                  StringBuffer whereFamilia = (new NativeSql((JdbcWrapper)null, this.getClass(), "PrecoCustoHelper_delCustoFamilia.sql")).getSqlBuf();
                  StringUtils.replaceString("/*DELETE PADRAO*/", whereCusto.toString(), whereFamilia, false);
                  // Selects the distinct cost keys matched by the main where, with the "this."
                  // alias rewritten to TGFCUS, for embedding into the family template.
                  selectCusto = "SELECT DISTINCT TGFCUS.CODEMP, TGFCUS.CODPROD, TGFCUS.CODLOCAL, TGFCUS.CONTROLE FROM TGFCUS WHERE " + whereCusto.toString().replaceAll("this.", "TGFCUS.");
                  ArrayList<Object> paramsFamilia = new ArrayList();
                  paramsFamilia.addAll(params);

                  // The loop runs while a PRODUTO_ORIGEM marker remains, embedding the select and
                  // adding params once more per pass, after the copy bound for the DELETE PADRAO
                  // part.
                  while(whereFamilia.indexOf("/*PRODUTO_ORIGEM*/") > -1) {
                     StringUtils.replaceString("/*PRODUTO_ORIGEM*/", selectCusto, whereFamilia, false);
                     paramsFamilia.addAll(params);
                  }

                  NativeSql sqlDelCustoFamilia = new NativeSql(localJdbc);
                  sqlDelCustoFamilia.appendSql(" DELETE TGFCUS WHERE ");
                  sqlDelCustoFamilia.appendSql(whereFamilia.toString());
                  sqlDelCustoFamilia.addParameter(paramsFamilia);
                  sqlsDelete.add(sqlDelCustoFamilia);
               }

               NativeSql sqlDelPrincipal = new NativeSql(localJdbc);
               sqlDelPrincipal.appendSql(" DELETE TGFCUS WHERE ");
               sqlDelPrincipal.appendSql(whereCusto.toString());
               sqlDelPrincipal.addParameter(params);
               sqlsDelete.add(sqlDelPrincipal);
               // Counting the whole table before and after the deletes lets the caller report how
               // many rows changed.
               int qtdLinhasBeforeDelete = ((BigDecimal)NativeSql.getColumnValue("COUNT(1)", "TGFCUS", (String)null)).intValue();

               // The queue is FIFO, so the family delete runs before the main delete, while the
               // main cost rows still exist for its embedded selects.
               while(!sqlsDelete.isEmpty()) {
                  ((NativeSql)sqlsDelete.remove()).executeUpdate();
               }

               int qtdLinhasAfterDelete = ((BigDecimal)NativeSql.getColumnValue("COUNT(1)", "TGFCUS", (String)null)).intValue();
               // With exclusao the count before the deletes is kept, otherwise the count after
               // them; DadosCusto.getQtdLinhas later returns the absolute difference from the
               // current count. Example: 1000 before, 940 after, exclusao true: the later read
               // gives |940 - 1000| = 60 deleted.
               if (dadosCusto.isExclusao()) {
                  dadosCusto.setQtdLinhas(qtdLinhasBeforeDelete);
               } else {
                  dadosCusto.setQtdLinhas(qtdLinhasAfterDelete);
               }

               // When dated cost rows exist (NUNOTA <> 0), they are deleted for the period and
               // company; the company is bound twice so that "? = 0" matches every company when it
               // is zero.
               if (PrecoCustoHelper.this.booTemCustoComHora) {
                  StringBuffer whereCustoComHora = new StringBuffer();
                  whereCustoComHora.append(" TGFCUS.NUNOTA <> 0 ");
                  whereCustoComHora.append(" AND TGFCUS.DTATUAL BETWEEN ? AND ? ");
                  whereCustoComHora.append(" AND ( ? = 0 OR CODEMP = ? ) ");
                  NativeSql sqlDelCustoComHora = new NativeSql(localJdbc);
                  sqlDelCustoComHora.appendSql(" DELETE TGFCUS WHERE ");
                  sqlDelCustoComHora.appendSql(whereCustoComHora.toString());
                  sqlDelCustoComHora.addParameter(Arrays.asList(new Serializable[]{TimeUtils.formataDDMMYYYY(dadosCusto.getDtIni()), TimeUtils.formataDDMMYYYY(dadosCusto.getDtFim()), codEmp, codEmp}));
                  sqlDelCustoComHora.executeUpdate();
               }

               String whereCustoItem = whereCusto.toString();
               whereCustoItem = whereCustoItem.replace("AUTOMATICOINI*/", "");
               whereCustoItem = whereCustoItem.replace("/*AUTOMATICOFIM", "");
               whereCustoItem = whereCustoItem.replace("TGFCUS", "TGFCUSITE");
               NativeSql sqlDelCusIte = new NativeSql(localJdbc);
               sqlDelCusIte.appendSql(" DELETE TGFCUSITE WHERE ");
               sqlDelCusIte.appendSql(whereCustoItem);
               sqlDelCusIte.addParameter(params);
               sqlDelCusIte.executeUpdate();
            } finally {
               JdbcWrapper.closeSession(localJdbc);
            }

         }
      });
   }

   /**
    * Recomputes costs after a note is deleted: it starts from dtRef and runs to now, filtering to
    * keys that share family, company, local and controle with the deleted note's items recorded in
    * TGFITE_EXC.
    */
   public void calcularCustoNotaExcluida(BigDecimal nuNota, Timestamp dtRef) throws Exception {
      JdbcWrapper jdbc = null;

      try {
         EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
         jdbc = dwfEntityFacade.getJdbcWrapper();
         jdbc.openSession();
         StringBuffer strFiltroExclusaoNota = new StringBuffer();
         strFiltroExclusaoNota.append(" EXISTS( SELECT 1 FROM TGFITE_EXC X ");
         strFiltroExclusaoNota.append("         WHERE snk_get_familia(X.CODPROD) = snk_get_familia(ALIAS.CODPROD) ");
         strFiltroExclusaoNota.append("           AND X.CODEMP = Get_Empresa_Custo(  X.CODEMP, ALIAS.CODEMP ) ");
         strFiltroExclusaoNota.append("           AND X.CODLOCALORIG = Get_Local_Custo(  X.CODLOCALORIG, ALIAS.CODLOCAL ) ");
         strFiltroExclusaoNota.append("           AND X.CONTROLE = Get_Controle_Custo(  X.CONTROLE, ALIAS.CONTROLE ) ");
         strFiltroExclusaoNota.append("           AND X.NUNOTA = %s ) ");
         // On dialect 1 the helper functions are qualified with the connection's user name, and
         // each Get_*_Custo call gets an extra first argument 'S' or 'N' from the matching cost
         // flag.
         if (jdbc.getDialect() == 1) {
            StringUtils.replaceString("snk_get_familia", "${user.name}.snk_get_familia", strFiltroExclusaoNota, true);
            StringUtils.replaceString("Get_Empresa_Custo(", "${user.name}.Get_Empresa_Custo('" + (this.fCustoPorEmpresa ? "S" : "N") + "',", strFiltroExclusaoNota, true);
            StringUtils.replaceString("Get_Local_Custo(", "${user.name}.Get_Local_Custo('" + (this.fUsaLocalCusto ? "S" : "N") + "',", strFiltroExclusaoNota, true);
            StringUtils.replaceString("Get_Controle_Custo(", "${user.name}.Get_Controle_Custo('" + (this.fUsaControleCusto ? "S" : "N") + "',", strFiltroExclusaoNota, true);
            String userName = jdbc.getConnection().getMetaData().getUserName();
            StringUtils.replaceString("${user.name}", userName, strFiltroExclusaoNota, true);
         }

         PrecoCustoHelper.DadosCusto dadosCusto = new PrecoCustoHelper.DadosCusto();
         dadosCusto.dtIni = dtRef;
         dadosCusto.dtFim = TimeUtils.getNow();
         // The note number is inserted into %s as text by String.format; the filter carries no
         // bind parameters.
         dadosCusto.setFiltro(String.format(strFiltroExclusaoNota.toString(), nuNota));
         this.calcularCustoEntrada(dadosCusto, jdbc);
      } finally {
         JdbcWrapper.closeSession(jdbc);
      }

   }

   /**
    * Main recalculation: it clears or counts costs, walks the note headers of the period in SQL
    * order, computes each note's item costs, runs average and production costs at each change of
    * date or order, and ends with generic products.
    */
   public void calcularCustoEntrada(final PrecoCustoHelper.DadosCusto dadosCusto, final JdbcWrapper jdbc) throws Exception {
      // The clone is taken before any change because calcularCustoMedio and
      // calcularProducaoCustoMedio later overwrite dtIni and dtFim on dadosCusto; the clone keeps
      // the caller's period and filter for the generic products.
      PrecoCustoHelper.DadosCusto dadosCustoProdGenerico = dadosCusto.buildClone();
      // Cleared so that the row count kept by excluirCustos is the count after the deletes, which
      // makes getQtdLinhas report rows added by this run.
      dadosCusto.setExclusao(false);
      if (dadosCusto.isExcluirCustos()) {
         this.excluirCustos(dadosCusto, jdbc);
      } else {
         // Without deletion the current count is kept as the baseline for getQtdLinhas.
         dadosCusto.setQtdLinhas(((BigDecimal)NativeSql.getColumnValue("COUNT(1)", "TGFCUS", (String)null)).intValue());
      }

      NativeSql sqlCab = null;
      final EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();
      StringBuffer whereItens = new StringBuffer();
      // The first parameter is the note, and TIPMOV is bound twice: type 'T' takes only negative
      // SEQUENCIA items and every other type only positive ones.
      whereItens.append(" this.NUNOTA = ? ");
      whereItens.append(" AND ((? = 'T' AND this.SEQUENCIA < 0) OR (? <> 'T' AND this.SEQUENCIA > 0)) ");
      if (this.dtNotaComplemento == 0) {
         sqlCab = new NativeSql(jdbc, this.getClass(), "PrecoCustoHelper_queCabNormal.sql");
      } else {
         sqlCab = new NativeSql(jdbc, this.getClass(), "PrecoCustoHelper_queCabComp.sql");
      }

      if (jdbc.getDialect() == 1) {
         StringUtils.replaceString("TRUNC(", "${user.name}.TRUNC(", sqlCab.getSqlBuf(), true);
      }

      // Operation types listed in mge.com.tops.desprezadas.calculo.custo are excluded from the
      // header query by a NOT IN spliced into the FILTRO_TOPS_NAOMOVIMENTO marker.
      String topsDesprezar = (String)MGECoreParameter.getParameter("mge.com.tops.desprezadas.calculo.custo");
      if (!StringUtils.isEmpty(topsDesprezar)) {
         StringUtils.replaceString("/*FILTRO_TOPS_NAOMOVIMENTO*/", " AND C.CODTIPOPER NOT IN  (".concat(topsDesprezar).concat(") "), sqlCab.getSqlBuf(), true);
      }

      String filtroItens;
      // The same filter is rewritten twice: with the ITE alias for the header SQL, mapping
      // ALIAS.CODLOCAL to CODLOCALORIG, and with "this." for the item finder.
      if (StringUtils.getEmptyAsNull(dadosCusto.getFiltro()) != null) {
         filtroItens = dadosCusto.getFiltro();
         filtroItens = filtroItens.replaceAll("ALIAS.CODPROD", " ITE.CODPROD");
         filtroItens = filtroItens.replaceAll("ALIAS.CODEMP", " ITE.CODEMP");
         filtroItens = filtroItens.replaceAll("ALIAS.CODLOCAL", " ITE.CODLOCALORIG");
         filtroItens = filtroItens.replaceAll("ALIAS.CONTROLE", " ITE.CONTROLE");
         filtroItens = filtroItens.replaceAll(" CODPROD", " ITE.CODPROD");
         StringUtils.replaceString("/*FILTRO_ITENS*/", " AND " + filtroItens, sqlCab.getSqlBuf(), true);
         filtroItens = dadosCusto.getFiltro();
         filtroItens = filtroItens.replaceAll("ALIAS.CODPROD", " this.CODPROD");
         filtroItens = filtroItens.replaceAll("ALIAS.CODEMP", " this.CODEMP");
         filtroItens = filtroItens.replaceAll("ALIAS.CODLOCAL", " this.CODLOCALORIG");
         filtroItens = filtroItens.replaceAll("ALIAS.CONTROLE", " this.CONTROLE");
         filtroItens = filtroItens.replaceAll(" CODPROD", " this.CODPROD");
         this.poeFiltroNaQuery(whereItens, filtroItens);
         // Six copies are bound in a row; their number and order must match the placeholders the
         // filter leaves in the loaded header SQL after the FILTRO_ITENS replacement.
         if (dadosCusto.getParamsFiltro() != null) {
            sqlCab.addParameter(dadosCusto.getParamsFiltro());
            sqlCab.addParameter(dadosCusto.getParamsFiltro());
            sqlCab.addParameter(dadosCusto.getParamsFiltro());
            sqlCab.addParameter(dadosCusto.getParamsFiltro());
            sqlCab.addParameter(dadosCusto.getParamsFiltro());
            sqlCab.addParameter(dadosCusto.getParamsFiltro());
         }
      }

      // The period is written into the SQL as SNK_TODATE literals rather than bound, so these
      // markers take no parameters.
      StringUtils.replaceString("/*:DTINI*/", " ${user.name}.SNK_TODATE('" + TimeUtils.formataDDMMYYYY(dadosCusto.getDtIni()) + "') ", sqlCab.getSqlBuf(), true);
      StringUtils.replaceString("/*:DTFIM*/", " ${user.name}.SNK_TODATE('" + TimeUtils.formataDDMMYYYY(dadosCusto.getDtFim()) + "') ", sqlCab.getSqlBuf(), true);
      // The company is inlined only when costs are kept per company; otherwise 0 is written.
      if (MGECoreParameter.getParameterAsBoolean("controla.custo.empresa")) {
         StringUtils.replaceString("/*:CODEMP*/", " " + BigDecimalUtil.getValueOrZero(dadosCusto.getCodEmp()) + " ", sqlCab.getSqlBuf(), true);
      } else {
         StringUtils.replaceString("/*:CODEMP*/", "0", sqlCab.getSqlBuf(), true);
      }

      // With descending production ordering, production notes (TIPMOV 'F') get priority 1 in
      // PRIORMPCUSPROD, and the previous-order holder starts at -1 instead of 0 so that the first
      // order read counts as a change.
      boolean ordenacao = MGECoreParameter.getParameterAsBoolean("mgecom.ordenacao.desc.codprod.producao");
      StringUtils.replaceString("/*:PRIORMPCUSPROD*/", ordenacao ? "CASE WHEN TIPMOV = 'F' THEN 1 ELSE 0 END" : "0", sqlCab.getSqlBuf(), true);
      // One-element arrays act as mutable holders: the anonymous blocks below can capture only
      // effectively final locals, yet the blocks must update the previous date and order between
      // rows.
      ResultSet[] rsCab = new ResultSet[1];
      final Timestamp[] dtAnt = new Timestamp[1];
      final int[] ordemAnterior = new int[]{ordenacao ? -1 : 0};
      final Map<String, Object> cacheAvaliador = new HashMap();
      final Collection<BigDecimal> nuNotaCollection = new ArrayList();

      try {
         rsCab[0] = sqlCab.executeQuery();

         // Each header row is handled in its own block while the outer result set stays open on
         // the caller's jdbc.
         while(rsCab[0].next()) {
            PrecoCustoHelper.ExecutionBlock block = new PrecoCustoHelper.ExecutionBlock() {
               public void run() throws Exception {
                  JdbcWrapper localJdbc = null;

                  try {
                     // Time is cleared so that notes from the same day compare equal in
                     // calcularProducaoCustoMedio.
                     Timestamp dtRef = rsCab[0].getTimestamp("DTREF") == null ? null : TimeUtils.clearTime(rsCab[0].getTimestamp("DTREF"));
                     int ordem = rsCab[0].getInt("ORDEM");
                     localJdbc = dwfEntity.getJdbcWrapper();
                     localJdbc.openSession();
                     PrecoCustoHelper.this.configuraProcessoAtualizacaoCustoAssinc(1);
                     // Runs the average and production costs for the previous date before this
                     // note is processed, when the date or the order changed.
                     PrecoCustoHelper.this.calcularProducaoCustoMedio(dadosCusto, localJdbc, dtAnt[0], dtRef, ordemAnterior[0], ordem);
                     // Production headers only trigger the flush above; items are costed for every
                     // other movement type.
                     if (!"F".equals(rsCab[0].getString("TIPMOV"))) {
                        FinderWrapper finderItens = new FinderWrapper("ItemNota", whereItens.toString());
                        finderItens.setMaxResults(-1);
                        finderItens.setOrderBy("this.CODPROD,this.CONTROLE,this.CODLOCALORIG");
                        Collection<Object> params = new ArrayList();
                        params.add(rsCab[0].getBigDecimal("NUNOTA"));
                        params.add(rsCab[0].getString("TIPMOV"));
                        params.add(rsCab[0].getString("TIPMOV"));
                        if (StringUtils.getEmptyAsNull(dadosCusto.getFiltro()) != null && dadosCusto.getParamsFiltro() != null) {
                           params.addAll(dadosCusto.getParamsFiltro());
                        }

                        finderItens.setFinderArguments(params.toArray());
                        Collection<PersistentLocalEntity> itens = dwfEntity.findByDynamicFinder(finderItens);
                        // calcularCustosNormais reads the note number and reference date from
                        // dadosCusto, so they must be set before the call.
                        dadosCusto.setNuNota(rsCab[0].getBigDecimal("NUNOTA"));
                        dadosCusto.setDtRef(dtRef);
                        PrecoCustoHelper.this.calcularCustosNormais(dadosCusto, localJdbc, itens, cacheAvaliador);
                        nuNotaCollection.add(rsCab[0].getBigDecimal("NUNOTA"));
                     }

                     // Updated only after the note is processed, so the next row compares against
                     // this note's date and order.
                     dtAnt[0] = dtRef;
                     ordemAnterior[0] = ordem;
                  } finally {
                     JdbcWrapper.closeSession(localJdbc);
                  }

               }
            };
            // Mode 2 runs the block in the caller's transaction context; other modes give each
            // note its own ensured transaction.
            if (this.calculoCustoAssincrono == 2) {
               block.run();
            } else {
               JapeSession.execEnsuringTX(block);
            }
         }
      } finally {
         JdbcUtils.closeResultSet(rsCab[0]);
      }

      // Final flush: passing a null note date and order -2 makes calcularProducaoCustoMedio run
      // for the last date seen, then generic products are recalculated from the untouched clone.
      JapeSession.execEnsuringTX(new JapeSession.TXBlock() {
         public void doWithTx() throws Exception {
            PrecoCustoHelper.this.calcularProducaoCustoMedio(dadosCusto, jdbc, dtAnt[0], (Timestamp)null, ordemAnterior[0], -2);
            PrecoCustoHelper.this.calcularCustosProdutosGenericos(dadosCustoProdGenerico, nuNotaCollection, jdbc, true);
         }
      });
   }

   /**
    * Runs only after a first date exists and the date or order changes. Example: rows dated D, D,
    * D+1 with equal order run nothing on the first two and the D computation on the third; the
    * final call with a null date then computes D+1.
    */
   private void calcularProducaoCustoMedio(PrecoCustoHelper.DadosCusto dadosCusto, JdbcWrapper jdbc, Timestamp dtAtual, Timestamp dtNota, int ordemAtual, int OrdemNota) throws Exception {
      if (dtAtual != null && (dtNota == null || dtAtual.compareTo(dtNota) != 0 || OrdemNota != ordemAtual)) {
         // Overwrites the shared dadosCusto period with the single day being closed.
         dadosCusto.setDtIni(dtAtual);
         dadosCusto.setDtFim(dtAtual);
         this.calcularCustoMedio(dadosCusto, jdbc);
         if (this.booTemProducao) {
            // Production cost is computed only after the average, for the same day, and only when
            // production notes exist.
            this.calcularCustoProducao(dadosCusto, jdbc);
         }
      }

   }

   /**
    * Calls STP_CALCULARCUSTOPRODUCAO in its own ensured transaction and session, passing the start
    * date, the company (0 when null), the filter as text and a 'G' or 'P' flag.
    */
   private void calcularCustoProducao(final PrecoCustoHelper.DadosCusto dadosCusto, JdbcWrapper jdbc) throws Exception {
      JapeSession.execEnsuringTX(new JapeSession.TXBlock() {
         public void doWithTx() throws Exception {
            JdbcWrapper localJdbc = null;

            try {
               localJdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
               localJdbc.openSession();
               Connection conn = localJdbc.getConnection();
               PrecoCustoHelper.this.configuraProcessoAtualizacaoCustoAssinc(PrecoCustoHelper.this.calculoCustoAssincrono);
               ProcedureCaller procedureCaller = new ProcedureCaller("STP_CALCULARCUSTOPRODUCAO");
               procedureCaller.addInputParameter(TimeUtils.formataDDMMYYYY(dadosCusto.getDtIni()));
               procedureCaller.addInputParameter(BigDecimalUtil.getValueOrZero(dadosCusto.getCodEmp()));
               // With no filter, the always-true text "0 = 0" is passed so that the procedure
               // always receives a condition.
               if (StringUtils.getEmptyAsNull(dadosCusto.getFiltro()) == null) {
                  procedureCaller.addInputParameter("0 = 0");
               } else {
                  StringBuffer filtro = new StringBuffer();
                  filtro.append(dadosCusto.getFiltro());
                  StringUtils.replaceString("ALIAS.CODPROD", " I.CODPROD", filtro, true);
                  StringUtils.replaceString("ALIAS.CODEMP", " I.CODEMP", filtro, true);
                  StringUtils.replaceString("ALIAS.CODLOCAL", " I.CODLOCALORIG", filtro, true);
                  StringUtils.replaceString("ALIAS.CONTROLE", " I.CONTROLE", filtro, true);
                  StringUtils.replaceString(" CODPROD", " I.CODPROD", filtro, true);
                  // The procedure takes the filter as text and cannot bind parameters, so each "?"
                  // is replaced by an ACT_*_PARAM call keyed by the execution id and a name Pn,
                  // and the value is stored under that name through addDBInputParameter. Example:
                  // " I.CODPROD = ?" with a BigDecimal 10 becomes " I.CODPROD =
                  // ACT_DEC_PARAM('<id>', 'P0')".
                  Matcher m = Pattern.compile("\\?").matcher(filtro.toString());
                  StringBuffer buf = new StringBuffer();
                  if (dadosCusto.getParamsFiltro() != null) {
                     int indexParam = 0;
                     String paramNumeric = "ACT_DEC_PARAM('%s', '%s')";
                     String paramDate = "ACT_DTA_PARAM('%s', '%s')";
                     String paramString = "ACT_TXT_PARAM('%s', '%s')";
                     EntityDAO dao = EntityFacadeFactory.getDWFFacade().getDAOInstance("Usuario");
                     DataSourceDescriptor dsDescriptor = dao.getDataSourceDescriptor();
                     // On dialect 1 the ACT_* functions are prefixed with the database user name.
                     if (dsDescriptor.getDialect() == 1) {
                        String userName = dsDescriptor.getDatabaseUserName();
                        paramNumeric = userName + "." + paramNumeric;
                        paramDate = userName + "." + paramDate;
                        paramString = userName + "." + paramString;
                     }

                     while(m.find()) {
                        String typeParam = null;
                        String nameParam = "P" + indexParam;
                        Object param = dadosCusto.getParamsFiltro().get(indexParam);
                        // BigDecimal maps to type F, Timestamp to D and String to S; the index
                        // advances once per "?" found, so parameters must appear in the same order
                        // as the placeholders.
                        if (param instanceof BigDecimal) {
                           typeParam = "F";
                           m.appendReplacement(buf, String.format(paramNumeric, procedureCaller.getExecucutionId(), nameParam));
                        } else if (param instanceof Timestamp) {
                           typeParam = "D";
                           m.appendReplacement(buf, String.format(paramDate, procedureCaller.getExecucutionId(), nameParam));
                        } else if (param instanceof String) {
                           typeParam = "S";
                           m.appendReplacement(buf, String.format(paramString, procedureCaller.getExecucutionId(), nameParam));
                        }

                        procedureCaller.addDBInputParameter(conn, typeParam, nameParam, param);
                        ++indexParam;
                     }
                  }

                  // appendTail copies the text after the last match; without parameters it copies
                  // the whole rewritten filter.
                  m.appendTail(buf);
                  procedureCaller.addInputParameter(buf.toString());
               }

               // 'P' when either calcCstProdSemMP or calcCstProdOrdem is set, otherwise 'G'.
               procedureCaller.addInputParameter(!dadosCusto.isCalcCstProdSemMP() && !dadosCusto.isCalcCstProdOrdem() ? "G" : "P");
               // The procedure runs only when PrecoCusto.podeExecutarFila accepts this dadosCusto.
               if (PrecoCusto.podeExecutarFila(dadosCusto)) {
                  procedureCaller.execute(conn);
               }
            } finally {
               JdbcWrapper.closeSession(localJdbc);
            }

         }
      });
   }

   /**
    * Same as the three-argument form with no previous entry date.
    */
   public Collection<String> calcularCustoEntradaNota(BigDecimal nuNota, JdbcWrapper jdbc) throws Exception {
      return this.calcularCustoEntradaNota(nuNota, jdbc, (Timestamp)null);
   }

   /**
    * Recomputes costs after one note is confirmed: for each header row of the loaded query it
    * costs the items related to that note, then generic products, and may recompute production
    * costs from the earliest date; returns the warnings gathered by the evaluator.
    */
   public Collection<String> calcularCustoEntradaNota(final BigDecimal nuNota, final JdbcWrapper jdbc, Timestamp dtEntSaiAnt) throws Exception {
      Collection<String> avisos = new ArrayList();
      NativeSql sqlCabNotas = new NativeSql(jdbc);
      if (this.dtNotaComplemento == 0) {
         sqlCabNotas.loadSql(this.getClass(), "PrecoCustoHelper_queCabNotas.sql");
      } else {
         sqlCabNotas.loadSql(this.getClass(), "PrecoCustoHelper_queCabNotasComp.sql");
      }

      if (jdbc.getDialect() == 1) {
         StringUtils.replaceString("TRUNC(", "${user.name}.TRUNC(", sqlCabNotas.getSqlBuf(), true);
      }

      BigDecimal codEmp = null;
      Timestamp dtCusto = null;
      Timestamp dtHoje = new Timestamp(TimeUtils.getToday());
      // The flags are bound as 'S'/'N' strings together with the note number.
      sqlCabNotas.setNamedParameter("CUSTOPOREMP", this.fCustoPorEmpresa ? "S" : "N");
      sqlCabNotas.setNamedParameter("CUSTOPORLOC", this.fUsaLocalCusto ? "S" : "N");
      sqlCabNotas.setNamedParameter("CUSTOPORCONT", this.fUsaControleCusto ? "S" : "N");
      sqlCabNotas.setNamedParameter("NUNOTA", nuNota);
      ResultSet rsCab = null;

      try {
         rsCab = sqlCabNotas.executeQuery();
         final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
         final Map<String, Object> cacheAvaliador = new HashMap();
         // The finder takes the header's items that share product or family (parent, child or
         // sibling through TGFFAM) with an item of the original note, matching company, local and
         // controle only when the flag is 'S' ("CASE WHEN 'N' = ?" compares a column with itself
         // otherwise), and skips keys that already have a cost after DTREF unless costs ignore
         // dates.
         StringBuffer where = new StringBuffer();
         where.append(" this.NUNOTA = ? ");
         where.append(" AND ( ( ? = 'T' AND this.SEQUENCIA < 0) OR ( ? <> 'T' AND this.SEQUENCIA > 0) ) ");
         where.append(" AND EXISTS(");
         where.append("            SELECT 1 ");
         where.append("            FROM TGFITE I ");
         where.append("            WHERE (I.CODPROD = this.CODPROD OR this.CODPROD IN (SELECT CODPRODPAI ");
         where.append("                                                                FROM TGFFAM F ");
         where.append("                                                                WHERE (F.CODPRODFILHO = I.CODPROD) ");
         where.append("                                                                UNION");
         where.append("                                                                SELECT CODPRODFILHO ");
         where.append("                                                                FROM TGFFAM F ");
         where.append("                                                                WHERE (F.CODPRODPAI = I.CODPROD ");
         where.append("                                                                    OR F.CODPRODPAI = (SELECT FAM.CODPRODPAI FROM TGFFAM FAM WHERE FAM.CODPRODFILHO = I.CODPROD)))) ");
         where.append("              AND I.CODEMP = CASE WHEN 'N' = ? THEN I.CODEMP ELSE this.CODEMP END ");
         where.append("              AND I.CODLOCALORIG = CASE WHEN 'N' = ? THEN I.CODLOCALORIG ELSE this.CODLOCALORIG END ");
         where.append("              AND I.CONTROLE = CASE WHEN 'N' = ? THEN I.CONTROLE ELSE this.CONTROLE END ");
         where.append("              AND I.NUNOTA = ? ) ");
         where.append(" AND ( ? = 'S' OR NOT EXISTS(");
         where.append("                             SELECT 1 ");
         where.append("                             FROM TGFCUS CUS ");
         where.append("                             WHERE CUS.CODPROD = this.CODPROD ");
         where.append("                               AND CUS.CODEMP = CASE WHEN 'N' = ? THEN CUS.CODEMP ELSE this.CODEMP END ");
         where.append("                               AND CUS.CODLOCAL = CASE WHEN 'N' = ? THEN CUS.CODLOCAL ELSE this.CODLOCALORIG END ");
         where.append("                               AND CUS.CONTROLE = CASE WHEN 'N' = ? THEN CUS.CONTROLE ELSE this.CONTROLE END ");
         where.append("                               AND CUS.DTATUAL > ? ) ");
         where.append("      ) ");

         // The company is taken from the first header only: TIPMOV 'T' uses CODEMPNEGOC, others
         // CODEMP, and 1 is used when costs are not per company.
         while(rsCab.next()) {
            if (codEmp == null) {
               if (this.fCustoPorEmpresa) {
                  if ("T".equals(rsCab.getString("TIPMOV"))) {
                     codEmp = rsCab.getBigDecimal("CODEMPNEGOC");
                  } else {
                     codEmp = rsCab.getBigDecimal("CODEMP");
                  }
               } else {
                  codEmp = BigDecimal.ONE;
               }
            }

            // dtEntSaiAnt is recorded as the previous reference so that average costs can restart
            // from the earlier of the two dates.
            final PrecoCustoHelper.DadosCusto dadosCusto = new PrecoCustoHelper.DadosCusto(jdbc);
            dadosCusto.setNuNota(rsCab.getBigDecimal("NUNOTA"));
            dadosCusto.setTipMov(rsCab.getString("TIPMOV"));
            dadosCusto.setDtRef(rsCab.getTimestamp("DTREF") == null ? null : TimeUtils.clearTime(rsCab.getTimestamp("DTREF")));
            dadosCusto.setDtRefAnt(dtEntSaiAnt);
            dadosCusto.setCustoIndependeDt(this.fCustoIndepDt ? "S" : "N");
            final boolean booPrecifica = "S".equals(rsCab.getString("PRECIFICA"));
            // Twelve values in the placeholder order of the where: note, TIPMOV twice, three
            // flags, the original note, the date-independence flag, three flags again, and DTREF.
            Collection params = new ArrayList();
            params.add(dadosCusto.getNuNota());
            params.add(dadosCusto.getTipMov());
            params.add(dadosCusto.getTipMov());
            params.add(this.fCustoPorEmpresa ? "S" : "N");
            params.add(this.fUsaLocalCusto ? "S" : "N");
            params.add(this.fUsaControleCusto ? "S" : "N");
            params.add(nuNota);
            params.add(dadosCusto.getCustoIndependeDt());
            params.add(this.fCustoPorEmpresa ? "S" : "N");
            params.add(this.fUsaLocalCusto ? "S" : "N");
            params.add(this.fUsaControleCusto ? "S" : "N");
            params.add(dadosCusto.getDtRef());
            // Keeps the earliest reference date of all headers as the start of the production cost
            // run.
            if (dtCusto == null || dtCusto.getTime() > dadosCusto.getDtRef().getTime()) {
               dtCusto = dadosCusto.getDtRef();
            }

            FinderWrapper itensFinder = new FinderWrapper("ItemNota", where.toString(), params.toArray());
            itensFinder.setMaxResults(-1);
            itensFinder.setOrderBy("this.CODPROD,this.CONTROLE,this.CODLOCALORIG");
            // Items are copied into a new list before the block runs, detached from the finder's
            // result.
            final Collection<PersistentLocalEntity> itensNota = new ArrayList(dwfEntityFacade.findByDynamicFinder(itensFinder));
            PrecoCustoHelper.ExecutionBlock executionBlock = new PrecoCustoHelper.ExecutionBlock() {
               public void run() throws Exception {
                  JdbcWrapper localJdbc = null;

                  try {
                     localJdbc = dwfEntityFacade.getJdbcWrapper();
                     localJdbc.openSession();
                     PrecoCustoHelper.this.configuraProcessoAtualizacaoCustoAssinc(1);
                     avisos.addAll(PrecoCustoHelper.this.calcularCustosNormais(dadosCusto, localJdbc, itensNota, cacheAvaliador, booPrecifica, PrecoCustoHelper.this.booCalcCMCAF));
                     // Clears the filter so that the generic product query is not restricted by a
                     // filter from an earlier step.
                     dadosCusto.setFiltro((String)null);
                     dadosCusto.setParamsFiltro((ArrayList)null);
                     PrecoCustoHelper.this.calcularCustosProdutosGenericos(dadosCusto, Arrays.asList(nuNota), localJdbc, PrecoCustoHelper.this.booCalcCMCAF);
                  } finally {
                     JdbcWrapper.closeSession(localJdbc);
                  }

               }
            };
            if (this.calculoCustoAssincrono == 2) {
               executionBlock.run();
            } else {
               JapeSession.execEnsuringTX(executionBlock);
            }
         }

         // codEmp is non-null only when at least one header was read, so a note with no headers
         // skips this step.
         if (this.booTemProducao && this.booCalcCMCAF && codEmp != null) {
            PrecoCustoHelper.DadosCusto dadosCusto = new PrecoCustoHelper.DadosCusto(jdbc);
            dadosCusto.setDtIni(dtCusto);
            // The end date is today, or dtCusto when that is later, so the range is never
            // reversed.
            dadosCusto.setDtFim(dtHoje.getTime() < dtCusto.getTime() ? dtCusto : dtHoje);
            dadosCusto.setCodEmp(codEmp);
            this.calcularCustoProducao(dadosCusto, jdbc);
         }
      } finally {
         JdbcUtils.closeResultSet(rsCab);
      }

      return avisos;
   }

   /**
    * Selects the cost keys and days of the period from queTGFCusMed.sql and, for each one, calls a
    * daily average procedure in its own transaction; returns how many calls completed.
    */
   public int calcularCustoMedio(PrecoCustoHelper.DadosCusto dadosCusto, final JdbcWrapper jdbc) throws Exception {
      final int[] qtdLinhas = new int[1];
      NativeSql queTGFCusMed = new NativeSql(jdbc);
      queTGFCusMed.loadSql(this.getClass(), "queTGFCusMed.sql");
      // The filter is inserted before ORDER BY, and its parameters are added before the named ones
      // are set.
      this.poeFiltroNaQuery(queTGFCusMed.getSqlBuf(), dadosCusto.getFiltro());
      if (dadosCusto.getParamsFiltro() != null) {
         queTGFCusMed.addParameter(dadosCusto.getParamsFiltro());
      }

      StringUtils.replaceString("ALIAS.CODEMP", " CUS.CODEMP", queTGFCusMed.getSqlBuf(), true);
      StringUtils.replaceString("ALIAS.CODPROD", " CUS.CODPROD", queTGFCusMed.getSqlBuf(), true);
      StringUtils.replaceString("ALIAS.CODLOCAL", " CUS.CODLOCAL", queTGFCusMed.getSqlBuf(), true);
      StringUtils.replaceString("ALIAS.CONTROLE", " CUS.CONTROLE", queTGFCusMed.getSqlBuf(), true);
      StringUtils.replaceString(" CODPROD", " CUS.CODPROD", queTGFCusMed.getSqlBuf(), true);
      queTGFCusMed.setNamedParameter("DTINI", TimeUtils.formataDDMMYYYY(dadosCusto.getDtIni()));
      queTGFCusMed.setNamedParameter("DTFIM", TimeUtils.formataDDMMYYYY(dadosCusto.getDtFim()));
      // The company is bound only when costs are per company; 0 is bound otherwise.
      if (MGECoreParameter.getParameterAsBoolean("controla.custo.empresa")) {
         queTGFCusMed.setNamedParameter("CODEMP", BigDecimalUtil.getValueOrZero(dadosCusto.getCodEmp()));
      } else {
         queTGFCusMed.setNamedParameter("CODEMP", BigDecimalUtil.ZERO_VALUE);
      }

      ResultSet[] rsQueTGFCusMed = new ResultSet[1];

      try {
         rsQueTGFCusMed[0] = queTGFCusMed.executeQuery();
         // The count-based procedure is used only on dialect 0 with
         // com.saldo.estoque.pela.contagem on; every other case uses STP_CALCULARCUSTOMEDIODIA.
         boolean buscarSaldoPelaContagem = MGECoreParameter.getParameterAsBoolean("com.saldo.estoque.pela.contagem");
         final boolean calcularCustoMedioContagem = jdbc.getDialect() == 0 && buscarSaldoPelaContagem;

         // A separate transaction per row means a failure on one key leaves the earlier keys'
         // averages committed.
         while(rsQueTGFCusMed[0].next()) {
            JapeSession.execEnsuringTX(new JapeSession.TXBlock() {
               public void doWithTx() throws Exception {
                  JdbcWrapper localJdbc = null;
                  CallableStatement cstmt = null;

                  try {
                     localJdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                     localJdbc.openSession();
                     PrecoCustoHelper.this.configuraProcessoAtualizacaoCustoAssinc(PrecoCustoHelper.this.calculoCustoAssincrono);
                     if (calcularCustoMedioContagem) {
                        cstmt = localJdbc.getConnection().prepareCall("{call STP_CALCCUSMEDIOCONTAGEM(?,?,?,?,?)}");
                     } else {
                        cstmt = localJdbc.getConnection().prepareCall("{call STP_CALCULARCUSTOMEDIODIA(?,?,?,?,?)}");
                     }

                     // The outer result set is read from inside the block, so it must stay
                     // positioned on the current row until the block returns.
                     ResultSet extRset = rsQueTGFCusMed[0];
                     cstmt.setTimestamp(1, extRset.getTimestamp("DTATUAL"));
                     cstmt.setBigDecimal(2, extRset.getBigDecimal("CODEMP"));
                     cstmt.setBigDecimal(3, extRset.getBigDecimal("CODPROD"));
                     cstmt.setBigDecimal(4, extRset.getBigDecimal("CODLOCAL"));
                     cstmt.setString(5, extRset.getString("CONTROLE"));
                     cstmt.execute();
                     cstmt.close();
                     // Incremented only after execute succeeds, so the return value counts
                     // completed calls.
                     qtdLinhas[0]++;
                  } finally {
                     JdbcUtils.closeStatement(cstmt);
                     JdbcWrapper.closeSession(localJdbc);
                  }

               }
            });
         }
      } finally {
         JdbcUtils.closeResultSet(rsQueTGFCusMed[0]);
      }

      return qtdLinhas[0];
   }

   /**
    * Adds " AND filtro " before the first "ORDER BY", or at the end when there is none; a null or
    * empty filter leaves the query unchanged. Example: "... WHERE X = 1 ORDER BY A" with "CODPROD
    * = 5" becomes "... WHERE X = 1  AND CODPROD = 5 ORDER BY A".
    */
   private void poeFiltroNaQuery(StringBuffer query, String filtro) {
      if (StringUtils.getEmptyAsNull(filtro) != null) {
         int indexOrder = query.indexOf("ORDER BY");
         filtro = " AND " + filtro + " ";
         if (indexOrder == -1) {
            query.append(filtro);
         } else {
            query.insert(indexOrder, filtro);
         }
      }

   }

   /**
    * Same as the full form without pricing and without average cost.
    */
   private Collection<String> calcularCustosNormais(PrecoCustoHelper.DadosCusto dadosCusto, JdbcWrapper jdbc, Collection<PersistentLocalEntity> itensNota, Map<String, Object> cache) throws Exception {
      return this.calcularCustosNormais(dadosCusto, jdbc, itensNota, cache, false, false);
   }

   /**
    * For each item of the note it computes the item's cost in its own transaction and, if asked,
    * the average cost for the item's key and related family members from the reference date to
    * today, then the sale price; returns the evaluator's warnings.
    */
   private Collection<String> calcularCustosNormais(final PrecoCustoHelper.DadosCusto dadosCusto, final JdbcWrapper jdbc, Collection<PersistentLocalEntity> itensNota, Map<String, Object> cache, final boolean booPrecifica, final boolean calcularCustoMedio) throws Exception {
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      // The header cache is cleared so that the header is reread from the database rather than
      // taken from an earlier cached copy.
      dwfEntityFacade.clearSessionCache("CabecalhoNota");
      final DynamicVO cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", dadosCusto.getNuNota());
      final BigDecimal[] codEmp = new BigDecimal[1];
      codEmp[0] = BigDecimal.ONE;
      if (this.avalPrecoCusto == null) {
         this.avalPrecoCusto = new AvaliadorPrecoCusto(cache);
      } else {
         this.avalPrecoCusto.reset();
      }

      // The evaluator's indices are prepared for this header before any item is costed.
      this.avalPrecoCusto.inicializaIndices(cabVO, jdbc);
      // With costs per company, type 'T' notes use the negotiation company and the others the note
      // company; otherwise company 1 is used.
      if (this.fCustoPorEmpresa) {
         if ("T".equals(cabVO.asString("TIPMOV"))) {
            codEmp[0] = cabVO.asBigDecimal("CODEMPNEGOC");
         } else {
            codEmp[0] = cabVO.asBigDecimal("CODEMP");
         }
      }

      final Timestamp[] dtCusto = new Timestamp[1];
      final Timestamp[] dtHoje = new Timestamp[1];
      dtHoje[0] = new Timestamp(TimeUtils.getToday());
      dtCusto[0] = dadosCusto.getDtRef();
      // dtHoje becomes the later of today and the reference date, so a future-dated note still has
      // dtIni <= dtFim.
      if (dtHoje[0].getTime() < dtCusto[0].getTime()) {
         dtHoje[0] = dtCusto[0];
      }

      final AvaliadorPrecoCusto.InfoAvaliadorPrecoCusto[] infoAvalPrecoCus = new AvaliadorPrecoCusto.InfoAvaliadorPrecoCusto[1];
      BigDecimal codProdAnt = null;
      BigDecimal codLocalAnt = null;
      String controleAnt = null;

      // Items arrive ordered by product, controle and origin local from the caller's finder.
      for (PersistentLocalEntity itemNota : itensNota) {
         final DynamicVO itemNotaVO = (DynamicVO)itemNota.getValueObject();
         JapeSession.execEnsuringTX(new JapeSession.TXBlock() {
            public void doWithTx() throws Exception {
               JdbcWrapper localJdbc = null;

               try {
                  localJdbc = dwfEntityFacade.getJdbcWrapper();
                  localJdbc.openSession();
                  // In cost simulation mode QTDNEG is recomputed as VLRTOT / VLRUNIT before
                  // costing. Example: 150 / 30 gives 5.
                  if (JapeSession.getPropertyAsBoolean("br.com.meldaria.cotacao.simulacao.custos", false)) {
                     itemNotaVO.setProperty("QTDNEG", itemNotaVO.asBigDecimal("VLRTOT").divide(itemNotaVO.asBigDecimal("VLRUNIT"), BigDecimalUtil.MATH_CTX));
                  }

                  // A fresh info object is made per item and stored in a holder so that the
                  // average and price steps below use the same values.
                  infoAvalPrecoCus[0] = new AvaliadorPrecoCusto.InfoAvaliadorPrecoCusto(PrecoCustoHelper.this.fCustoDecimal);
                  infoAvalPrecoCus[0].setCodEmp(codEmp[0]);
                  infoAvalPrecoCus[0].setCodLocal(PrecoCustoHelper.this.getCodLocal(itemNotaVO.asBigDecimalOrZero("CODLOCALORIG")));
                  infoAvalPrecoCus[0].setItemNotaVO(itemNotaVO);
                  infoAvalPrecoCus[0].setDtCusto(dtCusto[0]);
                  infoAvalPrecoCus[0].setDtCustoAnt(dadosCusto.getDtRefAnt());
                  infoAvalPrecoCus[0].setControle(PrecoCustoHelper.this.getControle(itemNotaVO.asString("CONTROLE")));
                  infoAvalPrecoCus[0].setRecalcularCustos(dadosCusto.isRecalcular());
                  infoAvalPrecoCus[0].setAtualEstTerc(itemNotaVO.asString("ATUALESTTERC"));
                  infoAvalPrecoCus[0].setAtualEst(itemNotaVO.asBigDecimal("ATUALESTOQUE"));
                  // Moment 2 re-registers the update process when the asynchronous mode is 2.
                  PrecoCustoHelper.this.configuraProcessoAtualizacaoCustoAssinc(2);
                  PrecoCustoHelper.this.avalPrecoCusto.calcularCustoItem(infoAvalPrecoCus[0], localJdbc, false);
               } finally {
                  JdbcWrapper.closeSession(localJdbc);
               }

            }
         });
         StringBuffer strFiltro;
         if (calcularCustoMedio) {
            strFiltro = new StringBuffer();
            // With families, the filter covers the product plus its children, its parent and its
            // siblings under the same parent, excluding itself inside the union; the leading "
            // CODPROD" references are later qualified by calcularCustoMedio.
            if (this.booTemFamilia) {
               strFiltro.append(" ( CODPROD = :CODPROD");
               strFiltro.append(" OR CODPROD IN ( ");
               strFiltro.append(" SELECT PRODUTOS FROM ");
               strFiltro.append(" (SELECT FAM.CODPRODFILHO AS PRODUTOS ");
               strFiltro.append("  FROM TGFFAM FAM ");
               strFiltro.append("  WHERE FAM.CODPRODPAI = :CODPROD ");
               strFiltro.append(" UNION ");
               strFiltro.append(" \tSELECT FAM.CODPRODPAI AS PRODUTOS ");
               strFiltro.append(" \tFROM TGFFAM FAM ");
               strFiltro.append("  WHERE FAM.CODPRODFILHO = :CODPROD ");
               strFiltro.append(" UNION ");
               strFiltro.append("  SELECT FAM.CODPRODFILHO AS PRODUTOS ");
               strFiltro.append("  FROM TGFFAM FAM ");
               strFiltro.append("  WHERE FAM.CODPRODPAI = (SELECT FAM.CODPRODPAI FROM TGFFAM FAM WHERE FAM.CODPRODFILHO = :CODPROD) ");
               strFiltro.append(" ) T WHERE T.PRODUTOS <> :CODPROD ");
               strFiltro.append(" )) ");
               // The product code is written directly into the text wherever :CODPROD appears, so
               // the filter needs no bind parameters.
               StringUtils.replaceString(":CODPROD", itemNotaVO.asBigDecimal("CODPROD").toString(), strFiltro, true);
            } else {
               strFiltro.append(" CODPROD = ").append(itemNotaVO.asBigDecimal("CODPROD"));
            }

            if (this.fCustoPorEmpresa) {
               strFiltro.append(" AND ALIAS.CODEMP = ").append(codEmp[0]);
            }

            if (this.fUsaLocalCusto) {
               strFiltro.append(" AND ALIAS.CODLOCAL = ").append(infoAvalPrecoCus[0].getCodLocal());
            }

            if (this.fUsaControleCusto) {
               // Single quotes in the controle are doubled before quoting. Example: O'B becomes
               // 'O''B'.
               strFiltro.append(" AND ALIAS.CONTROLE = '").append(StringUtils.duplicarAspasSimples(infoAvalPrecoCus[0].getControle())).append("'");
            }

            // When the previous reference date is earlier than the current one, the average
            // restarts from that earlier date.
            if (dadosCusto.getDtRefAnt() != null && TimeUtils.compareOnlyDates(dadosCusto.getDtRef(), dadosCusto.getDtRefAnt()) > 0) {
               dtCusto[0] = dadosCusto.getDtRefAnt();
            }

            dadosCusto.setCodEmp(codEmp[0]);
            dadosCusto.setDtIni(dtCusto[0]);
            dadosCusto.setDtFim(dtHoje[0]);
            dadosCusto.setFiltro(strFiltro.toString());
            dadosCusto.setParamsFiltro((ArrayList)null);
            // Restored to the reference date so that the next item does not inherit the earlier
            // start chosen above.
            dtCusto[0] = dadosCusto.getDtRef();
            this.calcularCustoMedio(dadosCusto, jdbc);
            // Copies the newly computed average into the info used by the price step below.
            this.avalPrecoCusto.setCustoMedio(infoAvalPrecoCus[0]);
         }

         // Prices use the later of today and the reference date as the change date and take the
         // effective date from the header through ComercialUtils.getDataVigorParaPrecoTabela.
         if (booPrecifica) {
            JapeSession.execEnsuringTX(new JapeSession.TXBlock() {
               public void doWithTx() throws Exception {
                  infoAvalPrecoCus[0].setDtAlter(dtHoje[0]);
                  infoAvalPrecoCus[0].setDtVigor(ComercialUtils.getDataVigorParaPrecoTabela(cabVO));
                  infoAvalPrecoCus[0].setAlteraPreco(itemNotaVO.asString("ALTPRECO"));
                  PrecoCustoHelper.this.configuraProcessoAtualizacaoCustoAssinc(2);
                  PrecoCustoHelper.this.calcularPreco(infoAvalPrecoCus[0], PrecoCustoHelper.this.avalPrecoCusto);
               }
            });
         }

         codProdAnt = itemNotaVO.asBigDecimal("CODPROD");
         codLocalAnt = infoAvalPrecoCus[0].getCodLocal();
         controleAnt = infoAvalPrecoCus[0].getControle();
      }

      return this.avalPrecoCusto.getMsgAvisos();
   }

   /**
    * Convenience form with no period or filter: company 0 and no date restriction.
    */
   private void calcularCustosProdutosGenericos(BigDecimal nuNota, JdbcWrapper jdbc, boolean calcularCustoMedio) throws Exception {
      this.calcularCustosProdutosGenericos((PrecoCustoHelper.DadosCusto)null, Arrays.asList(nuNota), jdbc, calcularCustoMedio);
   }

   /**
    * For generic products it finds the specific products on the given notes that map to a generic
    * one (TGFGXE.CODPRODESP) and computes the generic cost for each TGFCUSITE row; with
    * calcularCustoMedio, it then runs the average for each distinct generic key.
    */
   private void calcularCustosProdutosGenericos(final PrecoCustoHelper.DadosCusto dadosCusto, Collection<BigDecimal> nuNotaCollection, final JdbcWrapper jdbc, final boolean calcularCustoMedio) throws Exception {
      if (this.paramUsaProdutoGenerico && !CollectionUtils.isEmpty(nuNotaCollection)) {
         NativeSql queCusProdGenerico = null;

         try {
            queCusProdGenerico = new NativeSql(jdbc);
            queCusProdGenerico.appendSql("SELECT");
            queCusProdGenerico.appendSql("     PRG.CODPROD");
            queCusProdGenerico.appendSql("   , C.CODEMP");
            queCusProdGenerico.appendSql("   , C.CODLOCAL");
            queCusProdGenerico.appendSql("   , C.DTATUAL");
            queCusProdGenerico.appendSql("   , C.CONTROLE");
            queCusProdGenerico.appendSql(" FROM");
            queCusProdGenerico.appendSql("    TGFCUSITE C");
            queCusProdGenerico.appendSql("       INNER JOIN TGFGXE PRG ON(PRG.CODPRODESP = C.CODPROD)");
            queCusProdGenerico.appendSql(" WHERE ");
            queCusProdGenerico.appendSql("    C.CODPROD IN(");
            queCusProdGenerico.appendSql("          SELECT ITE.CODPROD FROM TGFITE ITE WHERE ");
            // The note numbers are written into an IN clause by value, so they take no bind
            // parameters.
            queCusProdGenerico.appendSql(SQLUtils.buildINClauseByValues("ITE.NUNOTA", nuNotaCollection)).appendSql(")");
            queCusProdGenerico.appendSql("    AND ( ? = 0 OR C.CODEMP = ? ) ");
            // Company 0 matches every company in "( ? = 0 OR C.CODEMP = ? )"; a null dadosCusto
            // also gives 0.
            BigDecimal codEmp = dadosCusto != null ? BigDecimalUtil.getValueOrZero(dadosCusto.getCodEmp()) : BigDecimal.ZERO;
            queCusProdGenerico.addParameter(codEmp);
            queCusProdGenerico.addParameter(codEmp);
            if (dadosCusto != null) {
               if (dadosCusto.getDtIni() != null && dadosCusto.getDtFim() != null) {
                  queCusProdGenerico.appendSql(" AND onlydate(C.DTATUAL) BETWEEN ? AND ? ");
                  queCusProdGenerico.addParameter(TimeUtils.formataDDMMYYYY(dadosCusto.getDtIni()));
                  queCusProdGenerico.addParameter(TimeUtils.formataDDMMYYYY(dadosCusto.getDtFim()));
               }

               if (StringUtils.getEmptyAsNull(dadosCusto.getFiltro()) != null) {
                  queCusProdGenerico.appendSql(" AND ").appendSql(dadosCusto.getFiltro());
                  StringUtils.replaceString("ALIAS.CODEMP", " C.CODEMP", queCusProdGenerico.getSqlBuf(), true);
                  StringUtils.replaceString("ALIAS.CODPROD", " C.CODPROD", queCusProdGenerico.getSqlBuf(), true);
                  StringUtils.replaceString("ALIAS.CODLOCAL", " C.CODLOCAL", queCusProdGenerico.getSqlBuf(), true);
                  StringUtils.replaceString("ALIAS.CONTROLE", " C.CONTROLE", queCusProdGenerico.getSqlBuf(), true);
                  StringUtils.replaceString(" CODPROD", " C.CODPROD", queCusProdGenerico.getSqlBuf(), true);
               }

               if (dadosCusto.getParamsFiltro() != null && dadosCusto.getParamsFiltro().size() > 0) {
                  queCusProdGenerico.addParameter(dadosCusto.getParamsFiltro());
               }
            }

            // Rows are processed by ascending date so that earlier generic costs exist before
            // later ones are computed.
            queCusProdGenerico.appendSql(" ORDER BY C.DTATUAL");
            final ResultSet[] rs = new ResultSet[1];

            try {
               rs[0] = queCusProdGenerico.executeQuery();
               ArrayList<PrecoCustoHelper.DadosCusto> dadosCustosMediosProdutosGenericos = new ArrayList();

               while(rs[0].next()) {
                  JapeSession.execEnsuringTX(new JapeSession.TXBlock() {
                     public void doWithTx() throws Exception {
                        CallableStatement cstmt = null;
                        JdbcWrapper localJdbc = null;

                        try {
                           localJdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                           localJdbc.openSession();
                           PrecoCustoHelper.this.configuraProcessoAtualizacaoCustoAssinc(PrecoCustoHelper.this.calculoCustoAssincrono);
                           cstmt = localJdbc.getConnection().prepareCall("{call STP_CALCULARCUSTOPRODGENERICO(?,?,?,?,?)}");
                           ResultSet extRs = rs[0];
                           cstmt.setTimestamp(1, extRs.getTimestamp("DTATUAL"));
                           cstmt.setBigDecimal(2, extRs.getBigDecimal("CODEMP"));
                           cstmt.setBigDecimal(3, extRs.getBigDecimal("CODPROD"));
                           cstmt.setBigDecimal(4, extRs.getBigDecimal("CODLOCAL"));
                           cstmt.setString(5, extRs.getString("CONTROLE"));
                           cstmt.execute();
                        } finally {
                           JdbcUtils.closeStatement(cstmt);
                           JdbcWrapper.closeSession(localJdbc);
                        }

                     }
                  });
                  if (calcularCustoMedio) {
                     Timestamp dtHoje = new Timestamp(TimeUtils.getToday());
                     Timestamp dtCusto = dadosCusto.getDtRef();
                     // The first row fills a missing reference date, and later rows reuse it.
                     if (dtCusto == null) {
                        dtCusto = rs[0].getTimestamp("DTATUAL");
                        dadosCusto.setDtRef(dtCusto);
                     }

                     if (dtHoje.getTime() < dtCusto.getTime()) {
                        dtHoje = dtCusto;
                     }

                     // The filter names the generic product and, per the cost flags, its company,
                     // local and controle; calcularCustosMediosProdutosGenericos later qualifies "
                     // CODPROD" as PRG.CODPROD.
                     StringBuffer strFiltro = new StringBuffer();
                     strFiltro.append(" CODPROD = ").append(rs[0].getBigDecimal("CODPROD"));
                     if (this.fCustoPorEmpresa) {
                        strFiltro.append(" AND ALIAS.CODEMP = ").append(codEmp);
                     }

                     if (this.fUsaLocalCusto) {
                        strFiltro.append(" AND ALIAS.CODLOCAL = ").append(rs[0].getBigDecimal("CODLOCAL"));
                     }

                     if (this.fUsaControleCusto) {
                        strFiltro.append(" AND ALIAS.CONTROLE = '").append(StringUtils.duplicarAspasSimples(rs[0].getString("CONTROLE"))).append("'");
                     }

                     if (dadosCusto.getDtRefAnt() != null && TimeUtils.compareOnlyDates(dadosCusto.getDtRef(), dadosCusto.getDtRefAnt()) > 0) {
                        dtCusto = dadosCusto.getDtRefAnt();
                     }

                     dadosCusto.setCodProd(rs[0].getBigDecimal("CODPROD"));
                     dadosCusto.setCodEmp(codEmp);
                     dadosCusto.setDtIni(dtCusto);
                     dadosCusto.setDtFim(dtHoje);
                     dadosCusto.setFiltro(strFiltro.toString());
                     dadosCusto.setParamsFiltro((ArrayList)null);
                     // DadosCusto.equals compares flags, keys, dates and filter, so rows for the
                     // same generic key and period collapse to one entry; a clone is stored
                     // because dadosCusto is overwritten on the next row.
                     if (!dadosCustosMediosProdutosGenericos.contains(dadosCusto)) {
                        dadosCustosMediosProdutosGenericos.add(dadosCusto.buildClone());
                     }
                  }
               }

               // Averages run only after every generic cost row is written.
               for (PrecoCustoHelper.DadosCusto dc : dadosCustosMediosProdutosGenericos) {
                  this.calcularCustosMediosProdutosGenericos(dc, jdbc);
               }
            } finally {
               JdbcUtils.closeResultSet(rs[0]);
            }
         } finally {
            NativeSql.releaseResources(queCusProdGenerico);
         }

      }
   }

   /**
    * Calls the generic average procedure in its own transaction for each date and generic key
    * among the cost rows of the specific products in the period.
    */
   private void calcularCustosMediosProdutosGenericos(PrecoCustoHelper.DadosCusto dadosCusto, final JdbcWrapper jdbc) throws Exception {
      NativeSql queCusMedioProdGenerico = null;

      try {
         queCusMedioProdGenerico = new NativeSql(jdbc);
         queCusMedioProdGenerico.appendSql("SELECT DISTINCT");
         queCusMedioProdGenerico.appendSql("     C.DTATUAL");
         queCusMedioProdGenerico.appendSql("   , C.CODEMP");
         queCusMedioProdGenerico.appendSql("   , PRG.CODPROD");
         queCusMedioProdGenerico.appendSql("   , C.CODLOCAL");
         queCusMedioProdGenerico.appendSql("   , C.CONTROLE");
         queCusMedioProdGenerico.appendSql(" FROM");
         queCusMedioProdGenerico.appendSql("    TGFCUS C");
         queCusMedioProdGenerico.appendSql("       INNER JOIN TGFGXE PRG ON(PRG.CODPRODESP = C.CODPROD)");
         queCusMedioProdGenerico.appendSql(" WHERE");
         queCusMedioProdGenerico.appendSql("    ( ? = 0 OR C.CODEMP = ? )");
         // Manual rows (AUTOMATICO 'N') that already hold any nonzero average or cost are left
         // out, so user-entered costs are not recomputed.
         queCusMedioProdGenerico.appendSql("    AND NOT ( C.AUTOMATICO = 'N' AND ( C.CUSMEDICM <> 0 OR C.CUSSEMICM <> 0 OR C.CUSMED <> 0 ) )");
         BigDecimal codEmp = dadosCusto != null ? BigDecimalUtil.getValueOrZero(dadosCusto.getCodEmp()) : BigDecimal.ZERO;
         queCusMedioProdGenerico.addParameter(codEmp);
         queCusMedioProdGenerico.addParameter(codEmp);
         if (dadosCusto != null) {
            if (dadosCusto.getDtIni() != null && dadosCusto.getDtFim() != null) {
               queCusMedioProdGenerico.appendSql(" AND onlydate(C.DTATUAL) BETWEEN ? AND ? ");
               queCusMedioProdGenerico.addParameter(TimeUtils.formataDDMMYYYY(dadosCusto.getDtIni()));
               queCusMedioProdGenerico.addParameter(TimeUtils.formataDDMMYYYY(dadosCusto.getDtFim()));
            }

            if (dadosCusto.getFiltro() != null) {
               queCusMedioProdGenerico.appendSql(" AND ").appendSql(dadosCusto.getFiltro());
               StringUtils.replaceString("ALIAS.CODEMP", " C.CODEMP", queCusMedioProdGenerico.getSqlBuf(), true);
               StringUtils.replaceString("ALIAS.CODPROD", " C.CODPROD", queCusMedioProdGenerico.getSqlBuf(), true);
               StringUtils.replaceString("ALIAS.CODLOCAL", " C.CODLOCAL", queCusMedioProdGenerico.getSqlBuf(), true);
               StringUtils.replaceString("ALIAS.CONTROLE", " C.CONTROLE", queCusMedioProdGenerico.getSqlBuf(), true);
               // Here the bare " CODPROD" maps to the generic product PRG.CODPROD, unlike other
               // methods where it maps to the cost row's own product.
               StringUtils.replaceString(" CODPROD", " PRG.CODPROD", queCusMedioProdGenerico.getSqlBuf(), true);
            }

            if (dadosCusto.getParamsFiltro() != null) {
               queCusMedioProdGenerico.addParameter(dadosCusto.getParamsFiltro());
            }
         }

         queCusMedioProdGenerico.appendSql(" ORDER BY C.DTATUAL");
         final ResultSet[] rs = new ResultSet[1];

         try {
            rs[0] = queCusMedioProdGenerico.executeQuery();

            while(rs[0].next()) {
               JapeSession.execEnsuringTX(new JapeSession.TXBlock() {
                  public void doWithTx() throws Exception {
                     CallableStatement cstmt = null;
                     JdbcWrapper localJdbc = null;

                     try {
                        localJdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                        localJdbc.openSession();
                        PrecoCustoHelper.this.configuraProcessoAtualizacaoCustoAssinc(PrecoCustoHelper.this.calculoCustoAssincrono);
                        cstmt = localJdbc.getConnection().prepareCall("{call STP_CALCCUSTOMEDIOPRODGENERICO(?,?,?,?,?)}");
                        ResultSet extRs = rs[0];
                        cstmt.setTimestamp(1, extRs.getTimestamp("DTATUAL"));
                        cstmt.setBigDecimal(2, extRs.getBigDecimal("CODEMP"));
                        cstmt.setBigDecimal(3, extRs.getBigDecimal("CODPROD"));
                        cstmt.setBigDecimal(4, extRs.getBigDecimal("CODLOCAL"));
                        cstmt.setString(5, extRs.getString("CONTROLE"));
                        cstmt.execute();
                     } finally {
                        JdbcUtils.closeStatement(cstmt);
                        JdbcWrapper.closeSession(localJdbc);
                     }

                  }
               });
            }
         } finally {
            JdbcUtils.closeResultSet(rs[0]);
         }
      } finally {
         NativeSql.releaseResources(queCusMedioProdGenerico);
      }

   }

   /**
    * Builds the price for one item and passes it to the evaluator, which writes it to the table
    * and to family members. The table and formula come from the company when costs are per
    * company, with the product's formula used when the company has none.
    */
   private void calcularPreco(AvaliadorPrecoCusto.InfoAvaliadorPrecoCusto info, AvaliadorPrecoCusto avalPrecoCusto) throws Exception {
      BigDecimal codForm = null;
      BigDecimal codTab = BigDecimal.ZERO;
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      DynamicVO itemNotaVO = info.getItemNotaVO();
      DynamicVO prodVO = itemNotaVO.asDymamicVO("Produto");
      if (this.fCustoPorEmpresa) {
         DynamicVO empVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[]{info.getCodEmp()});
         codTab = empVO.asBigDecimalOrZero("CODTABCALC");
         if (empVO.asBigDecimal("CODFORMPREC") == null) {
            codForm = prodVO.asBigDecimalOrZero("CODFORMPREC");
         } else {
            codForm = empVO.asBigDecimalOrZero("CODFORMPREC");
         }
      } else {
         codForm = prodVO.asBigDecimalOrZero("CODFORMPREC");
      }

      DynamicVO formulaPrecifVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("FormulaPrecificacao", new Object[]{codForm});
      String formulaPrecoTab = formulaPrecifVO.asString("FORPRECOTAB");
      AvaliadorPrecoCusto.InfoAtualizacaoPreco infoPreco = new AvaliadorPrecoCusto.InfoAtualizacaoPreco();
      infoPreco.codTab = codTab;
      infoPreco.altPreco = info.getAlteraPreco();
      infoPreco.codProd = prodVO.asBigDecimal("CODPROD");
      infoPreco.nuNota = itemNotaVO.asBigDecimal("NUNOTA");
      infoPreco.numItem = itemNotaVO.asBigDecimal("SEQUENCIA");
      infoPreco.codLocal = this.getCodLocalPreco(info.getCodLocal());
      infoPreco.controle = info.getControle();
      infoPreco.dtVigor = info.getDtVigor();
      infoPreco.dtAlter = info.getDtAlter();
      double preco;
      // Without a table price formula, the price is the general cost divided by (1 - margin /
      // 100), rounded to the product's DECVLR. Example: cost 80 with margin 20 gives 80 / 0.8 =
      // 100.
      if (StringUtils.getEmptyAsNull(formulaPrecoTab) == null) {
         double margLucro = prodVO.asDouble("MARGLUCRO");
         // A margin of 100 or more would make the divisor zero or negative, so it is rejected with
         // CORE_E05956.
         if (margLucro >= 100.0D) {
            StringBuilder msgConfigMargemLucroProd = new StringBuilder();
            JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            I18nManager i18n = I18nManager.getInstance();
            msgConfigMargemLucroProd.append(i18n.getDescricao(jdbc, "msgProdutoMargemLucro1", "O produto "));
            msgConfigMargemLucroProd.append(infoPreco.codProd);
            msgConfigMargemLucroProd.append(i18n.getDescricao(jdbc, "msgProdutoMargemLucro2", " está com uma margem de lucro incorreta. A margem de lucro representa o percentual do preço que é reservado ao lucro e o preço não pode ser composto exclusivamente pelo lucro. Defina uma margem menor que 100%."));
            throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E05956", new MGEModelException(msgConfigMargemLucroProd.toString()));
         }

         preco = BigDecimalUtil.getRoundedDouble(info.getCusGerCal() / (1.0D - margLucro / 100.0D), prodVO.asInt("DECVLR"));
      } else {
         preco = 0.0D;

         // A formula result that is not numeric leaves the price at 0.
         try {
            preco = BigDecimalUtil.valueOf(avalPrecoCusto.avaliarFormula(formulaPrecoTab).toString()).doubleValue();
         } catch (NumberFormatException e) {
         }

         preco = BigDecimalUtil.getRoundedDouble(preco, prodVO.asInt("DECVLR"));
      }

      infoPreco.preco = preco;
      avalPrecoCusto.atualizarPreco(infoPreco);
      avalPrecoCusto.atualizarPrecoFamilia(infoPreco);
   }

   /**
    * Returns CUSGER of the latest cost row dated on or before dtAtual for the normalized key, or 0
    * when there is none. Example: with costs per company off, any company is looked up as 1, local
    * as 0 and controle as " ".
    */
   public double getCusto(BigDecimal codProd, BigDecimal codEmp, BigDecimal codLocal, String controle, Timestamp dtAtual) throws Exception {
      Collection<Object> params = new ArrayList();
      StringBuffer where = this.buildWhereCusto();
      params.add(codProd);
      params.add(this.getCodEmp(codEmp));
      params.add(this.getCodLocal(codLocal));
      params.add(this.getControle(controle));
      params.add(dtAtual);
      FinderWrapper finder = new FinderWrapper("Custo", where.toString(), params.toArray());
      Collection<DynamicVO> custos = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
      if (!custos.isEmpty()) {
         return ((DynamicVO)custos.iterator().next()).asDouble("CUSGER");
      } else {
         return 0.0D;
      }
   }

   /**
    * Same lookup as the double form, but returns the column named by tipoCusto, or zero.
    */
   public BigDecimal getCusto(BigDecimal codProd, BigDecimal codEmp, BigDecimal codLocal, String controle, Timestamp dtAtual, TipoCusto tipoCusto) throws Exception {
      Collection<Object> params = new ArrayList();
      StringBuffer where = this.buildWhereCusto();
      params.add(codProd);
      params.add(this.getCodEmp(codEmp));
      params.add(this.getCodLocal(codLocal));
      params.add(this.getControle(controle));
      params.add(dtAtual);
      FinderWrapper finder = new FinderWrapper("Custo", where.toString(), params.toArray());
      Collection<DynamicVO> custos = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
      if (!custos.isEmpty()) {
         return ((DynamicVO)custos.iterator().next()).asBigDecimal(tipoCusto.getValue());
      } else {
         return BigDecimal.ZERO;
      }
   }

   /**
    * Five placeholders in order: product, company, local, controle and the limit date for the
    * MAX(DTATUAL) subquery.
    */
   private StringBuffer buildWhereCusto() {
      StringBuffer where = new StringBuffer();
      where.append(" this.CODPROD = ? AND ");
      where.append(" this.CODEMP = ? AND ");
      where.append(" this.CODLOCAL = ? AND ");
      where.append(" this.CONTROLE = ? AND ");
      where.append(" this.DTATUAL = (\tSELECT MAX(M.DTATUAL)");
      where.append(" \t\t\t\t\tFROM TGFCUS M ");
      where.append(" \t\t\t\t\tWHERE ");
      where.append(" \t\t\t\t\t\tM.CODPROD = this.CODPROD AND ");
      where.append(" \t\t\t\t\t\tM.CODEMP = this.CODEMP AND ");
      where.append(" \t\t\t\t\t\tM.CODLOCAL = this.CODLOCAL AND ");
      where.append(" \t\t\t\t\t\tM.CONTROLE = this.CONTROLE AND ");
      where.append(" \t\t\t\t\t\tM.DTATUAL <= ? ) ");
      return where;
   }

   /**
    * Maps fDtPAtuCust to a header column; booCustoComHora overrides the result with HRENTSAI.
    */
   public String getNomeCampoDtCusto() {
      String strDtCusto = null;
      switch (this.fDtPAtuCust) {
         case 0:
            strDtCusto = "DTNEG";
            break;
         case 1:
            strDtCusto = "DTENTSAI";
            break;
         case 3:
            strDtCusto = "DTFATUR";
            break;
         default:
            strDtCusto = "DTMOV";
      }

      if (this.booCustoComHora) {
         strDtCusto = "HRENTSAI";
      }

      return strDtCusto;
   }

   /**
    * Builds a fresh statement on every call; key conditions are removed when local, controle or
    * company is not part of the cost key.
    */
   public NativeSql abreQueSomaCustoFormula(JdbcWrapper jdbc) throws Exception {
      NativeSql queSomaCustoFormula = new NativeSql(jdbc);
      queSomaCustoFormula.setReuseStatements(true);
      queSomaCustoFormula.loadSql(this.getClass(), "queSomaCustoFormula.sql");
      if (!this.fUsaLocalCusto) {
         StringUtils.replaceString("AND CUS.CODLOCAL = ICP.CODLOCALMP", " ", queSomaCustoFormula.getSqlBuf(), false);
         StringUtils.replaceString("AND CN.CODLOCAL = CUS.CODLOCAL", " ", queSomaCustoFormula.getSqlBuf(), false);
      }

      if (!this.fUsaControleCusto) {
         StringUtils.replaceString("AND CUS.CONTROLE = ICP.CONTROLEMP", " ", queSomaCustoFormula.getSqlBuf(), false);
         StringUtils.replaceString("AND CN.CONTROLE = CUS.CONTROLE", " ", queSomaCustoFormula.getSqlBuf(), false);
      }

      if (!this.fCustoPorEmpresa) {
         StringUtils.replaceString("AND CN.CODEMP = CUS.CODEMP", " ", queSomaCustoFormula.getSqlBuf(), false);
      }

      return queSomaCustoFormula;
   }

   /**
    * Same trimming of conditions as the formula sum query, applied to queUltCus.sql, whose
    * company, local and controle conditions are named parameters.
    */
   public NativeSql abreQueUltCus(JdbcWrapper jdbc) throws Exception {
      NativeSql queUltCus = new NativeSql(jdbc);
      queUltCus.setReuseStatements(true);
      queUltCus.loadSql(this.getClass(), "queUltCus.sql");
      if (!this.fUsaLocalCusto) {
         StringUtils.replaceString("AND CUS.CODLOCAL = :CODLOCAL", " ", queUltCus.getSqlBuf(), false);
         StringUtils.replaceString("AND CN.CODLOCAL = :CODLOCAL", " ", queUltCus.getSqlBuf(), false);
      }

      if (!this.fUsaControleCusto) {
         StringUtils.replaceString("AND CUS.CONTROLE = :CONTROLE", " ", queUltCus.getSqlBuf(), false);
         StringUtils.replaceString("AND CN.CONTROLE = :CONTROLE", " ", queUltCus.getSqlBuf(), false);
      }

      if (!this.fCustoPorEmpresa) {
         StringUtils.replaceString("AND CUS.CODEMP = :CODEMP", " ", queUltCus.getSqlBuf(), false);
         StringUtils.replaceString("AND CN.CODEMP = :CODEMP", " ", queUltCus.getSqlBuf(), false);
      }

      return queUltCus;
   }

   /**
    * The first call builds and trims the query; later calls reuse it with cleared parameters, so
    * callers must bind every named parameter again.
    */
   public NativeSql abreQueTGFCUS(JdbcWrapper jdbc) throws Exception {
      if (this.queTGFCUS == null) {
         this.queTGFCUS = new NativeSql(jdbc);
         this.queTGFCUS.loadSql(this.getClass(), "PrecoCustoHelper_queTgfCus.sql");
         this.queTGFCUS.setReuseStatements(true);
         if (!this.fUsaLocalCusto) {
            StringUtils.replaceString("AND CUS.CODLOCAL = :CODLOCAL", " ", this.queTGFCUS.getSqlBuf(), false);
            StringUtils.replaceString("AND CN.CODLOCAL = :CODLOCAL", " ", this.queTGFCUS.getSqlBuf(), false);
         }

         if (!this.fUsaControleCusto) {
            StringUtils.replaceString("AND CUS.CONTROLE = :CONTROLE", " ", this.queTGFCUS.getSqlBuf(), false);
            StringUtils.replaceString("AND CN.CONTROLE = :CONTROLE", " ", this.queTGFCUS.getSqlBuf(), false);
         }

         if (!this.fCustoPorEmpresa) {
            StringUtils.replaceString("AND CUS.CODEMP = :CODEMP", " ", this.queTGFCUS.getSqlBuf(), false);
            StringUtils.replaceString("AND CN.CODEMP = :CODEMP", " ", this.queTGFCUS.getSqlBuf(), false);
         }
      } else {
         this.queTGFCUS.cleanParameters();
      }

      return this.queTGFCUS;
   }

   /**
    * On first build, the default "CAB.CODTIPOPER = 0" is replaced by an IN list of the configured
    * operation types when that parameter is not empty.
    */
   public NativeSql abreQueCustoTOP(JdbcWrapper jdbc) throws Exception {
      if (this.queCustoTOP == null) {
         this.queCustoTOP = new NativeSql(jdbc);
         this.queCustoTOP.loadSql(this.getClass(), "PrecoCustoHelper_queCustoTOP.sql");
         if (!this.fUsaLocalCusto) {
            StringUtils.replaceString("AND ITE.CODLOCALORIG = :CODLOCAL", " ", this.queCustoTOP.getSqlBuf(), false);
         }

         if (!this.fUsaControleCusto) {
            StringUtils.replaceString("AND ITE.CONTROLE = :CONTROLE", " ", this.queCustoTOP.getSqlBuf(), false);
         }

         if (!this.fCustoPorEmpresa) {
            StringUtils.replaceString("AND ITE.CODEMP = :CODEMP", " ", this.queCustoTOP.getSqlBuf(), false);
         }

         String topsParaBuscarCotacao = MGECoreParameter.getParameter("mge.top.para.procurar.cotacao.cst.devolucao").toString();
         if (StringUtils.getEmptyAsNull(topsParaBuscarCotacao) != null) {
            StringUtils.replaceString("AND CAB.CODTIPOPER = 0", "AND CAB.CODTIPOPER IN (" + topsParaBuscarCotacao + ")", this.queCustoTOP.getSqlBuf(), false);
         }
      } else {
         this.queCustoTOP.cleanParameters();
      }

      return this.queCustoTOP;
   }

   /**
    * The period clause uses DTNEG directly, or the configured date column with nullValue falling
    * back to DTNEG when that column is null.
    */
   public NativeSql abreQueCusTresMeses(JdbcWrapper jdbc) throws Exception {
      if (this.queCusTresMeses == null) {
         this.queCusTresMeses = new NativeSql(jdbc);
         this.queCusTresMeses.loadSql(this.getClass(), "PrecoCustoHelper_queCusTresMeses.sql");
         if (!this.fUsaLocalCusto) {
            StringUtils.replaceString("AND ITE.CODLOCALORIG = :CODLOCAL", " ", this.queCusTresMeses.getSqlBuf(), false);
         }

         if (!this.fUsaControleCusto) {
            StringUtils.replaceString("AND ITE.CONTROLE = :CONTROLE", " ", this.queCusTresMeses.getSqlBuf(), false);
         }

         if (!this.fCustoPorEmpresa) {
            StringUtils.replaceString("AND ITE.CODEMP = :CODEMP", " ", this.queCusTresMeses.getSqlBuf(), false);
         }

         if ("DTNEG".equals(this.strDtCusto)) {
            StringUtils.replaceString("/*PERIODO*/", "CAB.DTNEG BETWEEN :DTINIC AND :DTFIM", this.queCusTresMeses.getSqlBuf(), false);
         } else {
            StringUtils.replaceString("/*PERIODO*/", String.format("nullValue( \"%s\" , CAB.DTNEG) BETWEEN :DTINIC AND :DTFIM", this.strDtCusto), this.queCusTresMeses.getSqlBuf(), false);
         }
      } else {
         this.queCusTresMeses.cleanParameters();
      }

      return this.queCusTresMeses;
   }

   public void setPersonalFilter(PrecoCustoHelper.PersonalizedFilter filter) {
      this.personalFilter = filter;
   }

   /**
    * Recomputes table prices from the cost rows of the period and company, taking the first
    * (latest) row per product, local and controle, and returns how many price rows the evaluator
    * reported as changed.
    */
   public int calcularPrecosTabela(PrecoCustoHelper.InfoPrecoTabela info) throws Exception {
      JdbcWrapper jdbc = null;
      I18nManager i18n = I18nManager.getInstance();
      int changedLines = 0;

      try {
         EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
         jdbc = dwfEntityFacade.getJdbcWrapper();
         jdbc.openSession();
         EntityDAO.CompiledCriteria compiledCriteria = null;
         if (this.personalFilter != null) {
            compiledCriteria = this.personalFilter.compiledCriteria;
         }

         NativeSql natSql = new NativeSql(jdbc);
         natSql.appendSql(" SELECT");
         natSql.appendSql(" \t\tCUS.CODPROD");
         natSql.appendSql(" \t\t,CUS.CODEMP");
         natSql.appendSql(" \t\t,CUS.CODLOCAL");
         natSql.appendSql(" \t\t,CUS.CONTROLE");
         natSql.appendSql(" \t\t,CUS.DTATUAL");
         natSql.appendSql(" \t\t,CUS.CUSGER");
         natSql.appendSql(" \t\t,CUS.ENTRADACOMICMS");
         natSql.appendSql(" \t\t,CUS.ENTRADASEMICMS");
         natSql.appendSql(" \t\t,CUS.CUSVARIAVEL");
         natSql.appendSql(" \t\t,CUS.CUSREP");
         natSql.appendSql(" \t\t,CUS.ALTPRECO ");
         natSql.appendSql(" \t\t,TGFPRO.CODFORMPREC");
         natSql.appendSql(" \t\t,TGFPRO.MARGLUCRO");
         natSql.appendSql(" \t\t,TGFPRO.DECVLR");
         natSql.appendSql(" \t\t,CUS.CUSMED");
         natSql.appendSql(" \t\t,CUSMEDICM");
         natSql.appendSql("\t\t,CUSSEMICM");
         natSql.appendSql(" FROM");
         natSql.appendSql(" \t\tTGFCUS CUS");
         natSql.appendSql(" \t\t,TGFPRO");
         // The personal criteria's FROM part is appended after TGFPRO, and its WHERE part after
         // the fixed conditions; its parameters are added after the named ones.
         if (compiledCriteria != null && !StringUtils.isEmpty(compiledCriteria.getFrom())) {
            natSql.appendSql(compiledCriteria.getFrom());
         }

         natSql.appendSql(" WHERE ");
         natSql.appendSql(" \t\tCUS.CODPROD <> 0");
         natSql.appendSql(" \t\tAND CUS.CODPROD = TGFPRO.CODPROD");
         natSql.appendSql(" \t\tAND CUS.DTATUAL BETWEEN :DTINI AND :DTFIM");
         natSql.appendSql(" \t\tAND CUS.CODEMP = :CODEMP");
         // With usaCusProdPai, products that are a child in TGFFAM are skipped, leaving parents
         // and products outside families.
         if (info.usaCusProdPai) {
            natSql.appendSql(" AND NOT EXISTS (SELECT 1 FROM TGFFAM FAM WHERE FAM.CODPRODFILHO = CUS.CODPROD) ");
         }

         if (compiledCriteria != null && !StringUtils.isEmpty(compiledCriteria.getWhere())) {
            natSql.appendSql(" AND ");
            natSql.appendSql(compiledCriteria.getWhere());
         }

         // A given product narrows the query to that product and controle.
         if (info.codProd != null) {
            natSql.appendSql(" \t\tAND CUS.CODPROD = :CODPROD");
            natSql.appendSql(" \t\tAND CUS.CONTROLE = :CONTROLE");
         }

         // DTATUAL DESC puts the newest row of each key first, so the skip below keeps the latest
         // cost.
         natSql.appendSql(" ORDER BY");
         natSql.appendSql(" \t\tCUS.CODPROD, CUS.CODLOCAL, CUS.CONTROLE, CUS.DTATUAL DESC");
         natSql.setNamedParameter("DTINI", info.dtIni);
         natSql.setNamedParameter("DTFIM", info.dtFim);
         natSql.setNamedParameter("CODEMP", info.codEmp);
         if (compiledCriteria != null) {
            natSql.addParameter(compiledCriteria.getParams());
         }

         if (info.codProd != null) {
            natSql.setNamedParameter("CODPROD", info.codProd);
            natSql.setNamedParameter("CONTROLE", info.controle);
         }

         ResultSet rs = null;

         try {
            rs = natSql.executeQuery();
            BigDecimal codProd = BigDecimal.ZERO;
            BigDecimal codLocal = BigDecimal.ZERO;
            String controle = "";
            String formPrecUsu = null;
            // A form chosen by the caller, when it has a table price formula, overrides every
            // product's own formula.
            if (info.codForm != null && info.codForm.intValue() != 0) {
               DynamicVO formPrecVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("FormulaPrecificacao", info.codForm);
               if (!StringUtils.isEmpty(formPrecVO.asString("FORPRECOTAB"))) {
                  formPrecUsu = formPrecVO.asString("FORPRECOTAB");
               }
            }

            AvaliadorFormula aval = new AvaliadorFormula();
            Map<String, Object> cacheAvaliador = new HashMap();
            EntityDAO produtoDAO = dwfEntityFacade.getDAOInstance("Produto");
            EntityDAO empresaDAO = dwfEntityFacade.getDAOInstance("EmpresaFinanceiro");
            EntityDAO grupoProdutoDAO = dwfEntityFacade.getDAOInstance("GrupoProduto");
            aval.registryType("QUEGRUPO", grupoProdutoDAO);
            aval.registryType("QUEEMP", empresaDAO);
            aval.registryType("QUEPROD", produtoDAO);
            aval.set("CasasDecimais", this.fCustoDecimal);

            while(rs.next()) {
               // A row is skipped when product, price controle and price local equal those of the
               // previous row, so only the first row of each run of equal keys is priced.
               if (rs.getBigDecimal("CODPROD").equals(codProd) && this.getControlePreco(rs.getString("CONTROLE")).equals(controle) && this.getCodLocalPreco(rs.getBigDecimal("CODLOCAL")).equals(codLocal)) {
                  continue;
               }

               codProd = rs.getBigDecimal("CODPROD");
               codLocal = this.getCodLocalPreco(rs.getBigDecimal("CODLOCAL"));
               controle = this.getControlePreco(rs.getString("CONTROLE"));
               String formPrec = formPrecUsu;
               if (formPrec == null) {
                  BigDecimal codFormProd = rs.getBigDecimal("CODFORMPREC");
                  if (codFormProd != null) {
                     DynamicVO formPrecVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("FormulaPrecificacao", codFormProd);
                     if (!StringUtils.isEmpty(formPrecVO.asString("FORPRECOTAB"))) {
                        formPrec = formPrecVO.asString("FORPRECOTAB");
                     }
                  }
               }

               DynamicVO produtoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", codProd);
               DynamicVO grupoProdVO = produtoVO.asDymamicVO("GrupoProduto");
               DynamicVO empresaVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", rs.getBigDecimal("CODEMP"));
               // A new evaluator is made per row but shares cacheAvaliador, and it loads the
               // company's TGFCGM data for the cost date.
               AvaliadorPrecoCusto avalPrecoCusto = new AvaliadorPrecoCusto(cacheAvaliador);
               avalPrecoCusto.carregarDadosTGFCGM(jdbc, empresaVO, rs.getTimestamp("DTATUAL"));
               double preco = 0.0D;
               if (formPrec != null) {
                  // Lower-case and legacy aliases in the formula are rewritten to the QUEGRUPO,
                  // QUEEMP and QUEPROD names registered above.
                  formPrec = formPrec.replaceAll("queGrupo\\.", "QUEGRUPO.");
                  formPrec = formPrec.replaceAll("queEmp\\.", "QUEEMP.");
                  formPrec = formPrec.replaceAll("queProd\\.", "QUEPROD.");
                  formPrec = formPrec.replaceAll("QUETGFPRO\\.", "QUEPROD.");
                  formPrec = formPrec.replaceAll("queTGFPRO\\.", "QUEPROD.");
                  aval.instantiateType("QUEPROD", produtoDAO, produtoVO);
                  aval.instantiateType("QUEGRUPO", grupoProdutoDAO, grupoProdVO);
                  aval.instantiateType("QUEEMP", empresaDAO, empresaVO);
                  aval.set("CUSSEMICM", rs.getDouble("ENTRADASEMICMS"));
                  aval.set("CUSCOMICM", rs.getDouble("ENTRADACOMICMS"));
                  aval.set("CUSVAR", rs.getDouble("CUSVARIAVEL"));
                  aval.set("CUSREP", rs.getDouble("CUSREP"));
                  aval.set("CUSGER", rs.getDouble("CUSGER"));
                  aval.set("CUSMED", rs.getDouble("CUSMED"));
                  aval.set("CUSMEDCOMICM", rs.getDouble("CUSMEDICM"));
                  aval.set("CUSMEDSEMICM", rs.getDouble("CUSSEMICM"));
                  preco = BigDecimalUtil.valueOf(aval.avalia(formPrec).toString()).doubleValue();
               } else {
                  // Same margin rule as calcularPreco, rejected here with CORE_E00267.
                  if (rs.getDouble("MARGLUCRO") >= 100.0D) {
                     StringBuilder msgConfigMargemLucroProd = new StringBuilder();
                     msgConfigMargemLucroProd.append(i18n.getDescricao(jdbc, "msgProdutoMargemLucro1", "O produto "));
                     msgConfigMargemLucroProd.append(codProd);
                     msgConfigMargemLucroProd.append(i18n.getDescricao(jdbc, "msgProdutoMargemLucro2", " está com uma margem de lucro incorreta. A margem de lucro representa o percentual do preço que é reservado ao lucro e o preço não pode ser composto exclusivamente pelo lucro. Defina uma margem menor que 100%."));
                     throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E00267", new MGEModelException(msgConfigMargemLucroProd.toString()));
                  }

                  preco = rs.getDouble("CUSGER") / (1.0D - rs.getDouble("MARGLUCRO") / 100.0D);
               }

               // Rounded to the cost decimals rather than the product's DECVLR.
               preco = BigDecimalUtil.getRoundedDouble(preco, this.fCustoDecimal);
               String strAltPreco = "";
               if (this.booAltPrecIgual) {
                  strAltPreco = rs.getString("ALTPRECO");
               }

               AvaliadorPrecoCusto.InfoAtualizacaoPreco infoAtualPreco = new AvaliadorPrecoCusto.InfoAtualizacaoPreco();
               infoAtualPreco.codProd = codProd;
               infoAtualPreco.codLocal = codLocal;
               infoAtualPreco.preco = preco;
               infoAtualPreco.controle = controle;
               infoAtualPreco.dtVigor = info.dtVigor;
               infoAtualPreco.dtAlter = info.dtAlter;
               infoAtualPreco.altPreco = strAltPreco;
               infoAtualPreco.codTab = info.codTab;
               // atualizarPreco returns whether a price row changed; family members are updated
               // either way.
               if (avalPrecoCusto.atualizarPreco(infoAtualPreco)) {
                  ++changedLines;
               }

               avalPrecoCusto.atualizarPrecoFamilia(infoAtualPreco);
            }
         } finally {
            JdbcUtils.closeResultSet(rs);
         }
      } finally {
         JdbcWrapper.closeSession(jdbc);
      }

      return changedLines;
   }

   /**
    * Returns the cost base for a return item: the latest variable cost weighted over the entries
    * of the last three months, or a quotation price when that gives nothing, times the quantity;
    * it records the origins as CustoDevolucao rows.
    */
   public BigDecimal getCustoMedioUltimosTresMeses(ItemNotaVO itemVO, DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception {
      if (!cabVO.asDymamicVO("TipoOperacao").asBoolean("USACUSMEDBASEST")) {
         return BigDecimal.ZERO;
      } else {
         JdbcWrapper jdbc = null;

         try {
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            // Existing CustoDevolucao rows of the item are removed first, so a rerun does not
            // duplicate them.
            dwfEntityFacade.removeByCriteria(new FinderWrapper("CustoDevolucao", "this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[]{itemVO.getNUNOTA(), itemVO.getSEQUENCIA()}));
            double custo = 0.0D;
            double custoTotal = 0.0D;
            double qtdEntradaTotal = 0.0D;
            NativeSql queTGFCUS = this.abreQueTGFCUS(jdbc);
            queTGFCUS.setNamedParameter("CODPROD", itemVO.getCODPROD());
            if (this.fCustoPorEmpresa) {
               queTGFCUS.setNamedParameter("CODEMP", cabVO.asBigDecimalOrZero("CODEMP"));
            }

            if (this.fUsaLocalCusto) {
               queTGFCUS.setNamedParameter("CODLOCAL", itemVO.getCODLOCALORIG());
            }

            if (this.fUsaControleCusto) {
               queTGFCUS.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(itemVO.getCONTROLE()));
            }

            ResultSet rsetQueTGFCUS = null;
            ResultSet rsetCusTresMeses = null;

            try {
               rsetQueTGFCUS = queTGFCUS.executeQuery();
               // Only the newest cost row of the key is read, and its variable cost applies to
               // every entry.
               if (rsetQueTGFCUS.next()) {
                  double custoVariavel = rsetQueTGFCUS.getDouble("CUSVARIAVEL");
                  NativeSql queCusTresMeses = this.abreQueCusTresMeses(jdbc);
                  queCusTresMeses.setNamedParameter("CODPROD", itemVO.getCODPROD());
                  Timestamp dtFim = null;
                  // The configured date is used when it is filled, otherwise DTNEG; the start is
                  // that date shifted by -3 through TimeUtils.add.
                  if (!"DTNEG".equals(this.strDtCusto) && cabVO.asTimestamp(this.strDtCusto) != null) {
                     queCusTresMeses.setNamedParameter("DTINIC", new Timestamp(TimeUtils.add(cabVO.asTimestamp(this.strDtCusto).getTime(), -3, 2)));
                     dtFim = cabVO.asTimestamp(this.strDtCusto);
                  } else {
                     queCusTresMeses.setNamedParameter("DTINIC", new Timestamp(TimeUtils.add(cabVO.asTimestamp("DTNEG").getTime(), -3, 2)));
                     dtFim = cabVO.asTimestamp("DTNEG");
                  }

                  // A date without time is moved to the end of its day, so entries on that day
                  // stay inside the range.
                  if (dtFim.getTime() == TimeUtils.clearTime(dtFim.getTime())) {
                     queCusTresMeses.setNamedParameter("DTFIM", new Timestamp(TimeUtils.getDayEnd(dtFim.getTime())));
                  } else {
                     queCusTresMeses.setNamedParameter("DTFIM", dtFim);
                  }

                  if (this.fCustoPorEmpresa) {
                     queCusTresMeses.setNamedParameter("CODEMP", cabVO.asBigDecimalOrZero("CODEMP"));
                  }

                  if (this.fUsaLocalCusto) {
                     queCusTresMeses.setNamedParameter("CODLOCAL", itemVO.getCODLOCALORIG());
                  }

                  if (this.fUsaControleCusto) {
                     queCusTresMeses.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(itemVO.getCONTROLE()));
                  }

                  rsetCusTresMeses = queCusTresMeses.executeQuery();

                  // Since every entry uses the same variable cost, the weighted average equals
                  // that cost whenever entries exist. Example: cost 12.5 with entries 10 and 5
                  // gives 187.5 / 15 = 12.5.
                  while(rsetCusTresMeses.next()) {
                     double qtdEntradas = rsetCusTresMeses.getDouble("ENTRADAS") + rsetCusTresMeses.getDouble("ENTCOMPLEM");
                     custoTotal += custoVariavel * qtdEntradas;
                     qtdEntradaTotal += qtdEntradas;
                     PrecoCustoHelper.DadosCustoDevolucao dadosCustoDev = new PrecoCustoHelper.DadosCustoDevolucao();
                     dadosCustoDev.nuNota = itemVO.getNUNOTA();
                     dadosCustoDev.sequencia = itemVO.getSEQUENCIA();
                     dadosCustoDev.nuNotaOrig = rsetCusTresMeses.getBigDecimal("NUNOTA");
                     dadosCustoDev.sequenciaOrig = rsetCusTresMeses.getBigDecimal("SEQUENCIA");
                     dadosCustoDev.dhCusto = rsetQueTGFCUS.getTimestamp("DTATUAL");
                     dadosCustoDev.vlrCus = BigDecimal.valueOf(custoVariavel);
                     this.saveCustoDevolucao(dwfEntityFacade, dadosCustoDev, itemVO);
                  }
               }
            } finally {
               JdbcUtils.closeResultSet(rsetQueTGFCUS);
               JdbcUtils.closeResultSet(rsetCusTresMeses);
            }

            if (qtdEntradaTotal > 0.0D) {
               custo = custoTotal / qtdEntradaTotal;
            }

            // Without entries or with a non-positive cost, it looks for a unit value within the
            // configured number of days before the cost date, and fails with CORE_E00268 when none
            // is positive.
            if (custo <= 0.0D) {
               int diasProcurarCotacao = MGECoreParameter.getParameterAsInt("mge.dias.para.procurar.cotacao.cst.devolucao");
               NativeSql sqlQueCustoTOP = this.abreQueCustoTOP(jdbc);
               sqlQueCustoTOP.setNamedParameter("DATINI", new Timestamp(TimeUtils.add(cabVO.asTimestamp(this.strDtCusto).getTime(), -1 * diasProcurarCotacao, 5)));
               sqlQueCustoTOP.setNamedParameter("CODEMP", cabVO.asBigDecimalOrZero("CODEMP"));
               sqlQueCustoTOP.setNamedParameter("CODPROD", itemVO.getCODPROD());
               ResultSet rsetQueCustoTOP = null;

               try {
                  rsetQueCustoTOP = sqlQueCustoTOP.executeQuery();
                  if (rsetQueCustoTOP.next()) {
                     custo = rsetQueCustoTOP.getDouble("VLRUNIT");
                  }

                  if (custo <= 0.0D) {
                     throw (PersistenceException)SKError.registry(TSLevel.ERROR, "CORE_E00268", new PersistenceException("Não encontramos o Custo ou a Cotação para calcular a Base da ST. Verifique os custos do produto ou os parâmetros COTCSTDEVTOP e COTCSTDEVDIA"));
                  }

                  PrecoCustoHelper.DadosCustoDevolucao dadosCustoDev = new PrecoCustoHelper.DadosCustoDevolucao();
                  dadosCustoDev.nuNota = itemVO.getNUNOTA();
                  dadosCustoDev.sequencia = itemVO.getSEQUENCIA();
                  dadosCustoDev.nuNotaOrig = BigDecimal.ZERO;
                  dadosCustoDev.sequenciaOrig = BigDecimal.ZERO;
                  dadosCustoDev.dhCusto = rsetQueCustoTOP.getTimestamp(this.strDtCusto);
                  dadosCustoDev.vlrCus = BigDecimal.valueOf(custo);
                  dadosCustoDev.numCotacao = rsetQueCustoTOP.getBigDecimal("NUNOTA");
                  this.saveCustoDevolucao(dwfEntityFacade, dadosCustoDev, itemVO);
               } finally {
                  JdbcUtils.closeResultSet(rsetQueCustoTOP);
               }
            }

            // Example: cost 12.5 and QTDNEG 4 give 50, rounded to the cost decimals.
            return BigDecimalUtil.getRounded(custo * itemVO.getQTDNEG().doubleValue(), this.fCustoDecimal);
         } finally {
            if (jdbc != null) {
               jdbc.closeSession();
            }

         }
      }
   }

   /**
    * An item that has no primary key yet gets the VO appended to its CustoDevolucao collection;
    * otherwise the entity is created at once.
    */
   private void saveCustoDevolucao(EntityFacade dwfEntityFacade, PrecoCustoHelper.DadosCustoDevolucao dadosCustoDev, ItemNotaVO itemVO) throws Exception {
      DynamicVO custoDevolucaoVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("CustoDevolucao");
      custoDevolucaoVO.setProperty("NUNOTA", dadosCustoDev.nuNota);
      custoDevolucaoVO.setProperty("SEQUENCIA", dadosCustoDev.sequencia);
      custoDevolucaoVO.setProperty("NUNOTAORIG", dadosCustoDev.nuNotaOrig);
      custoDevolucaoVO.setProperty("SEQUENCIAORIG", dadosCustoDev.sequenciaOrig);
      custoDevolucaoVO.setProperty("DHCUSTO", dadosCustoDev.dhCusto);
      custoDevolucaoVO.setProperty("VLRCUS", dadosCustoDev.vlrCus);
      if (dadosCustoDev.numCotacao != null) {
         custoDevolucaoVO.setProperty("NUNOTACOTACAO", dadosCustoDev.numCotacao);
      }

      if (itemVO != null && itemVO.getPrimaryKey() == null) {
         Collection custoDev = itemVO.asCollection("CustoDevolucao");
         if (custoDev == null) {
            custoDev = new ArrayList();
            itemVO.setProperty("CustoDevolucao", custoDev);
         }

         ((Collection)custoDev).add(custoDevolucaoVO);
      } else {
         dwfEntityFacade.createEntity("CustoDevolucao", (EntityVO)custoDevolucaoVO);
      }

   }

   /**
    * The three normalizers below map a value that is not part of the cost key to 1 for company, 0
    * for local and " " for controle, so lookups and writes agree on keys.
    */
   private BigDecimal getCodEmp(BigDecimal codEmp) {
      if (this.fCustoPorEmpresa) {
         return codEmp;
      } else {
         return BigDecimal.ONE;
      }
   }

   private BigDecimal getCodLocal(BigDecimal codLocal) {
      return this.fUsaLocalCusto ? codLocal : BigDecimal.ZERO;
   }

   /**
    * Same rule as getCodLocal, but driven by the per-local price flag.
    */
   private BigDecimal getCodLocalPreco(BigDecimal codLocal) {
      if (this.fUsaLocalPreco) {
         return codLocal;
      } else {
         return BigDecimal.ZERO;
      }
   }

   /**
    * A null controle also becomes " ".
    */
   private String getControle(String controle) {
      if (this.fUsaControleCusto && controle != null) {
         return controle;
      } else {
         return " ";
      }
   }

   /**
    * Same rule as getControle, but driven by the per-controle price flag.
    */
   private String getControlePreco(String controle) {
      if (this.fUsaControlePreco && controle != null) {
         return controle;
      } else {
         return " ";
      }
   }

   /**
    * Reads the parameters into fields, computes strDtCusto, probes the tables and registers the
    * process; strDtCusto must come after fDtPAtuCust and booCustoComHora, which it reads.
    */
   private void inicializaParametros() throws Exception {
      this.fDtPAtuCust = ((BigDecimal)MGECoreParameter.getParameter("com.data.para.atualizar.custo")).intValue();
      this.fCustoDecimal = ((BigDecimal)MGECoreParameter.getParameter("com.decimais.custo")).intValue();
      this.fTipAtualTab = MGECoreParameter.getParameterAsInt("com.tipo.atualizacao.tab.preco");
      this.booCustoComHora = this.fDtPAtuCust == 1 && (Boolean)MGECoreParameter.getParameter("com.calc.custo.dtentsai");
      this.fCustoPorEmpresa = (Boolean)MGECoreParameter.getParameter("controla.custo.empresa");
      this.fUsaLocalCusto = (Boolean)MGECoreParameter.getParameter("controla.custo.local");
      this.fUsaControleCusto = (Boolean)MGECoreParameter.getParameter("controla.custo.controle");
      this.fCustoIndepDt = (Boolean)MGECoreParameter.getParameter("com.atual.custo.indep.data");
      this.booCalcCMCAF = (Boolean)MGECoreParameter.getParameter("com.calc.custo.ca.confirmacao");
      this.fUsaLocalPreco = (Boolean)MGECoreParameter.getParameter("com.preco.por.local");
      this.fUsaControlePreco = (Boolean)MGECoreParameter.getParameter("com.preco.por.controle");
      this.booAltPrecIgual = (Boolean)MGECoreParameter.getParameter("com.altera.preco.igual");
      this.booDiminuiPreco = MGECoreParameter.getParameterAsBoolean("com.calc.preco.menor.vigor");
      this.dtNotaComplemento = MGECoreParameter.getParameterAsInt("mge.data.calculo.custo.nota.complemento");
      this.paramUsaProdutoGenerico = MGECoreParameter.getParameterAsBoolean("mgecom.usa.produto.generico");
      this.calculoCustoAssincrono = MGECoreParameter.getParameterAsInt("br.com.meldaria.mgecom.calculo.custo.assincrono");
      this.strDtCusto = this.getNomeCampoDtCusto();
      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      JdbcWrapper jdbcWrapper = dwfFacade.getJdbcWrapper();
      this.booTemFamilia = this.temFamilia(jdbcWrapper);
      this.booTemCustoComHora = this.temCustoComHora(jdbcWrapper);
      this.booTemProducao = this.temProducao(jdbcWrapper);
      // Raw TSIPAR entries: a missing entry gives false and an empty list.
      ParametroSistemaVO parametroSistema = this.getValorTSIPAR("CUSMEDAUT");
      this.booCusMedAut = this.getParameterValueAsBoolean(parametroSistema);
      this.empCusMedAutList = this.getParameterValueAsList(parametroSistema);
      parametroSistema = this.getValorTSIPAR("CUSMEDSOMA");
      this.booCustoMedSoma = this.getParameterValueAsBoolean(parametroSistema);
      this.empCustoMedSomaList = this.getParameterValueAsList(parametroSistema);
      configuraProcessoAtualizacaoCusto();
   }

   public int getDecimaisCusto() {
      return this.fCustoDecimal;
   }

   /**
    * Lists the price variations caused by a note's purchase for the given effective date; a null
    * variation, price, previous price or value variation becomes zero.
    */
   public Collection<PrecoCustoHelper.VariacaoPrecoCompra> getVariacaoPrecoCompra(BigDecimal nuNota, Timestamp dtVigor) throws Exception {
      Collection<PrecoCustoHelper.VariacaoPrecoCompra> variacoesPreco = new ArrayList();
      JdbcWrapper jdbc = null;

      try {
         EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
         jdbc = dwfEntityFacade.getJdbcWrapper();
         NativeSql queVariacaoPreco = new NativeSql(jdbc);
         queVariacaoPreco.loadSql(this.getClass(), "queVariacaoPreco.sql");
         // These flags are read from the parameters on each call rather than from the instance
         // fields.
         boolean usaLocalPreco = MGECoreParameter.getParameterAsBoolean("com.preco.por.local");
         boolean usaControlePreco = MGECoreParameter.getParameterAsBoolean("com.preco.por.controle");
         queVariacaoPreco.setNamedParameter("NUNOTA", nuNota);
         queVariacaoPreco.setNamedParameter("DTVIGOR", dtVigor);
         queVariacaoPreco.setNamedParameter("DIMINUIPRECO", this.booDiminuiPreco ? "S" : "N");
         queVariacaoPreco.setNamedParameter("PRECOPORLOCAL", usaLocalPreco ? "S" : "N");
         queVariacaoPreco.setNamedParameter("PRECOPORCONTROLE", usaControlePreco ? "S" : "N");
         ResultSet rset = null;

         try {
            rset = queVariacaoPreco.executeQuery();

            while(rset.next()) {
               PrecoCustoHelper.VariacaoPrecoCompra varPreco = new PrecoCustoHelper.VariacaoPrecoCompra();
               varPreco.codTab = rset.getBigDecimal("CODTAB");
               varPreco.codProd = rset.getBigDecimal("CODPROD");
               varPreco.descrProd = rset.getString("DESCRPROD");
               varPreco.complemento = rset.getString("COMPLDESC");
               varPreco.controle = ComercialUtils.trimControleEstoque(rset.getString("CONTROLE"));
               varPreco.dtVigor = rset.getTimestamp("DTVIGOR");
               varPreco.percVariacao = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VARIACAO"));
               varPreco.preco = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRVENDA"));
               varPreco.precoAnterior = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRANTERIOR"));
               varPreco.variacaoPreco = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VARIACAOVLR"));
               variacoesPreco.add(varPreco);
            }
         } finally {
            JdbcUtils.closeResultSet(rset);
         }
      } finally {
         JdbcWrapper.closeSession(jdbc);
      }

      return variacoesPreco;
   }

   /**
    * Values of one CustoDevolucao row; numCotacao is set only on the quotation fallback path.
    */
   private class DadosCustoDevolucao {
      BigDecimal nuNota;
      BigDecimal sequencia;
      BigDecimal nuNotaOrig;
      BigDecimal sequenciaOrig;
      Timestamp dhCusto;
      BigDecimal vlrCus;
      BigDecimal numCotacao;
   }

   /**
    * Input of calcularPrecosTabela, which reads the fields directly; codProd with controle narrows
    * the run to one product.
    */
   public static class InfoPrecoTabela {
      private BigDecimal codEmp;
      private BigDecimal codForm;
      private BigDecimal codTab;
      private Timestamp dtAlter;
      private Timestamp dtFim;
      private Timestamp dtIni;
      private Timestamp dtVigor;
      private boolean usaCusProdPai;
      private BigDecimal codProd;
      private String controle;

      public BigDecimal getCodEmp() {
         return this.codEmp;
      }

      public BigDecimal getCodForm() {
         return this.codForm;
      }

      public BigDecimal getCodTab() {
         return this.codTab;
      }

      public Timestamp getDtAlter() {
         return this.dtAlter;
      }

      public Timestamp getDtFim() {
         return this.dtFim;
      }

      public Timestamp getDtIni() {
         return this.dtIni;
      }

      public Timestamp getDtVigor() {
         return this.dtVigor;
      }

      public boolean isUsaCusProdPai() {
         return this.usaCusProdPai;
      }

      public void setCodEmp(BigDecimal codEmp) {
         this.codEmp = codEmp;
      }

      public void setCodForm(BigDecimal codForm) {
         this.codForm = codForm;
      }

      public void setCodTab(BigDecimal codTab) {
         this.codTab = codTab;
      }

      public void setDtAlter(Timestamp dtAlter) {
         this.dtAlter = dtAlter;
      }

      public void setDtFim(Timestamp dtFim) {
         this.dtFim = dtFim;
      }

      public void setDtIni(Timestamp dtIni) {
         this.dtIni = dtIni;
      }

      public void setDtVigor(Timestamp dtVigor) {
         this.dtVigor = dtVigor;
      }

      public void setUsaCusProdPai(boolean usaCusProdPai) {
         this.usaCusProdPai = usaCusProdPai;
      }

      public void setCodProd(BigDecimal codProd) {
         this.codProd = codProd;
      }

      public BigDecimal getCodProd() {
         return this.codProd;
      }

      public void setControle(String controle) {
         this.controle = controle;
      }

      public String getControle() {
         return this.controle;
      }
   }

   /**
    * One row of getVariacaoPrecoCompra; it has getters only and is filled by the outer class.
    */
   public static class VariacaoPrecoCompra {
      private BigDecimal codProd;
      private String descrProd;
      private String complemento;
      private String controle;
      private BigDecimal codTab;
      private Timestamp dtVigor;
      private BigDecimal preco;
      private BigDecimal percVariacao;
      private BigDecimal precoAnterior;
      private BigDecimal variacaoPreco;

      public BigDecimal getCodProd() {
         return this.codProd;
      }

      public String getDescrProd() {
         return this.descrProd;
      }

      public String getComplemento() {
         return this.complemento;
      }

      public String getControle() {
         return this.controle;
      }

      public BigDecimal getCodTab() {
         return this.codTab;
      }

      public Timestamp getDtVigor() {
         return this.dtVigor;
      }

      public BigDecimal getPreco() {
         return this.preco;
      }

      public BigDecimal getPercVariacao() {
         return this.percVariacao;
      }

      public BigDecimal getPrecoAnterior() {
         return this.precoAnterior;
      }

      public BigDecimal getVariacaoPreco() {
         return this.variacaoPreco;
      }
   }

   public static class Resultado {
      private int resultado;

      public void setResultado(int resultado) {
         this.resultado = resultado;
      }

      public int getResultado() {
         return this.resultado;
      }
   }

   /**
    * Parameters and working state of a cost run; several methods overwrite its period, filter and
    * company as they go, so a caller that needs the original values keeps a buildClone copy.
    */
   public static class DadosCusto {
      private boolean calcCstProdOrdem;
      private boolean calcCstProdSemMP;
      private boolean recalcular;
      private boolean automatico;
      private boolean exclusao;
      private boolean excluirCustos;
      private BigDecimal codProd;
      private BigDecimal codEmp;
      private BigDecimal nuNota;
      private Timestamp dtRef;
      private Timestamp dtFim;
      private Timestamp dtIni;
      private String custoIndependeDt;
      private String tipMov;
      private String filtro;
      private ArrayList<Object> paramsFiltro;
      private int qtdLinhas;
      private JdbcWrapper jdbc;
      private Timestamp dtRefAnt;
      private Timestamp dhInclusaoCCA;
      private String tipoCCA;

      /**
       * New instances are automatic, count the deletion as exclusion and delete costs before
       * recalculating.
       */
      public DadosCusto() {
         this.automatico = true;
         this.exclusao = true;
         this.excluirCustos = true;
      }

      public DadosCusto(JdbcWrapper jdbc) {
         this.automatico = true;
         this.exclusao = true;
         this.excluirCustos = true;
         this.setJdbc(jdbc);
      }

      public void setCodEmp(BigDecimal codEmp) {
         this.codEmp = codEmp;
      }

      public BigDecimal getCodEmp() {
         return this.codEmp;
      }

      public void setDtIni(Timestamp dtIni) {
         this.dtIni = dtIni;
      }

      public Timestamp getDtIni() {
         return this.dtIni;
      }

      public void setDtFim(Timestamp dtFim) {
         this.dtFim = dtFim;
      }

      public Timestamp getDtFim() {
         return this.dtFim;
      }

      public void setQtdLinhas(int qtdLinhas) {
         this.qtdLinhas = qtdLinhas;
      }

      /**
       * Returns the absolute difference between the current TGFCUS count and the stored baseline,
       * and keeps that difference as the new value. Example: baseline 940, current 1010 gives 70.
       * A second call compares against 70, not against the baseline.
       */
      public int getQtdLinhas() throws Exception {
         NativeSql sqlQtdCus = new NativeSql(this.getJdbc());
         sqlQtdCus.appendSql("SELECT COUNT(1) FROM TGFCUS");
         ResultSet rsQtd = null;

         try {
            rsQtd = sqlQtdCus.executeQuery();
            if (rsQtd.next()) {
               this.qtdLinhas = Math.abs(rsQtd.getInt(1) - this.qtdLinhas);
            }
         } finally {
            JdbcUtils.closeResultSet(rsQtd);
         }

         return this.qtdLinhas;
      }

      public void setCodProd(BigDecimal codProd) {
         this.codProd = codProd;
      }

      public BigDecimal getCodProd() {
         return this.codProd;
      }

      public void setNuNota(BigDecimal nuNota) {
         this.nuNota = nuNota;
      }

      public BigDecimal getNuNota() {
         return this.nuNota;
      }

      public void setDtRef(Timestamp dtRef) {
         this.dtRef = dtRef;
      }

      public Timestamp getDtRef() {
         return this.dtRef;
      }

      public void setAutomatico(boolean automatico) {
         this.automatico = automatico;
      }

      public boolean isAutomatico() {
         return this.automatico;
      }

      public void setTipMov(String tipMov) {
         this.tipMov = tipMov;
      }

      public String getTipMov() {
         return this.tipMov;
      }

      public void setFiltro(String filtro) {
         this.filtro = filtro;
      }

      public String getFiltro() {
         return this.filtro;
      }

      public void setParamsFiltro(ArrayList<Object> paramsFiltro) {
         this.paramsFiltro = paramsFiltro;
      }

      public ArrayList<Object> getParamsFiltro() {
         return this.paramsFiltro;
      }

      public void setCalcCstProdSemMP(boolean calcCstProdSemMP) {
         this.calcCstProdSemMP = calcCstProdSemMP;
      }

      public boolean isCalcCstProdSemMP() {
         return this.calcCstProdSemMP;
      }

      public void setCalcCstProdOrdem(boolean calcCstProdOrdem) {
         this.calcCstProdOrdem = calcCstProdOrdem;
      }

      public boolean isCalcCstProdOrdem() {
         return this.calcCstProdOrdem;
      }

      public void setJdbc(JdbcWrapper jdbc) {
         this.jdbc = jdbc;
      }

      public JdbcWrapper getJdbc() {
         return this.jdbc;
      }

      public void setCustoIndependeDt(String custoIndependeDt) {
         this.custoIndependeDt = custoIndependeDt;
      }

      public String getCustoIndependeDt() {
         return this.custoIndependeDt;
      }

      public void setRecalcular(boolean recalcular) {
         this.recalcular = recalcular;
      }

      public boolean isRecalcular() {
         return this.recalcular;
      }

      public void setExclusao(boolean exclusao) {
         this.exclusao = exclusao;
      }

      public boolean isExclusao() {
         return this.exclusao;
      }

      public void setExcluirCustos(boolean excluirCustos) {
         this.excluirCustos = excluirCustos;
      }

      public boolean isExcluirCustos() {
         return this.excluirCustos;
      }

      public void setDtRefAnt(Timestamp dtRefAnt) {
         this.dtRefAnt = dtRefAnt;
      }

      public Timestamp getDtRefAnt() {
         return this.dtRefAnt;
      }

      public Timestamp getDhInclusaoCCA() {
         return this.dhInclusaoCCA;
      }

      public void setDhInclusaoCCA(Timestamp dhInclusaoCCA) {
         this.dhInclusaoCCA = dhInclusaoCCA;
      }

      public String getTipoCCA() {
         return this.tipoCCA;
      }

      public void setTipoCCA(String tipoCCA) {
         this.tipoCCA = tipoCCA;
      }

      /**
       * Copies every field except dhInclusaoCCA and tipoCCA; paramsFiltro gets a new list, while
       * the JdbcWrapper is shared.
       */
      public PrecoCustoHelper.DadosCusto buildClone() {
         PrecoCustoHelper.DadosCusto clone = new PrecoCustoHelper.DadosCusto();
         clone.automatico = this.automatico;
         clone.calcCstProdOrdem = this.calcCstProdOrdem;
         clone.calcCstProdSemMP = this.calcCstProdSemMP;
         clone.codEmp = this.codEmp;
         clone.codProd = this.codProd;
         clone.custoIndependeDt = this.custoIndependeDt;
         clone.dtFim = this.dtFim;
         clone.dtIni = this.dtIni;
         clone.dtRef = this.dtRef;
         clone.dtRefAnt = this.dtRefAnt;
         clone.exclusao = this.exclusao;
         clone.excluirCustos = this.excluirCustos;
         clone.filtro = this.filtro;
         clone.jdbc = this.jdbc;
         clone.nuNota = this.nuNota;
         clone.paramsFiltro = this.paramsFiltro != null ? new ArrayList(this.paramsFiltro) : this.paramsFiltro;
         clone.qtdLinhas = this.qtdLinhas;
         clone.recalcular = this.recalcular;
         clone.tipMov = this.tipMov;
         return clone;
      }

      /**
       * BigDecimal and Timestamp values are compared with compareTo, so 1.0 equals 1.00;
       * paramsFiltro, qtdLinhas, jdbc and the CCA fields are ignored.
       */
      public boolean equals(Object obj) {
         if (this == obj) {
            return true;
         } else if (obj == null) {
            return false;
         } else if (this.getClass() != obj.getClass()) {
            return false;
         } else {
            PrecoCustoHelper.DadosCusto other = (PrecoCustoHelper.DadosCusto)obj;
            return other.automatico == this.automatico && other.calcCstProdOrdem == this.calcCstProdOrdem && other.calcCstProdSemMP == this.calcCstProdSemMP && other.recalcular == this.recalcular && other.exclusao == this.exclusao && other.excluirCustos == this.excluirCustos && ((other.codEmp == null && this.codEmp == null || other.codEmp.compareTo(this.codEmp) == 0) && ((other.codProd == null && this.codProd == null || other.codProd.compareTo(this.codProd) == 0) && ((other.nuNota == null && this.nuNota == null || other.nuNota.compareTo(this.nuNota) == 0) && ((other.custoIndependeDt == null && this.custoIndependeDt == null || other.custoIndependeDt.equals(this.custoIndependeDt)) && ((this.dtFim == null && other.dtFim == null || other.dtFim.compareTo(this.dtFim) == 0) && ((this.dtIni == null && other.dtIni == null || other.dtIni.compareTo(this.dtIni) == 0) && ((this.dtRef == null && other.dtRef == null || other.dtRef.compareTo(this.dtRef) == 0) && ((this.dtRefAnt == null && other.dtRefAnt == null || other.dtRefAnt.compareTo(this.dtRefAnt) == 0) && ((other.filtro == null && this.filtro == null || other.filtro.equals(this.filtro)) && (other.tipMov == null && this.tipMov == null || other.tipMov.equals(this.tipMov)))))))))));
         }
      }
   }

   /**
    * Only compiledCriteria is read by the shown code, in calcularPrecosTabela.
    */
   public static class PersonalizedFilter {
      private BigDecimal codLocal;
      private EntityDAO.CompiledCriteria compiledCriteria;
      private String controle;

      public BigDecimal getCodLocal() {
         return this.codLocal;
      }

      public EntityDAO.CompiledCriteria getCompiledCriteria() {
         return this.compiledCriteria;
      }

      public String getControle() {
         return this.controle;
      }

      public void setCodLocal(BigDecimal codLocal) {
         this.codLocal = codLocal;
      }

      public void setCompiledCriteria(EntityDAO.CompiledCriteria compiledCriteria) {
         this.compiledCriteria = compiledCriteria;
      }

      public void setControle(String controle) {
         this.controle = controle;
      }
   }

   /**
    * Same as the four-argument form with no CCA inclusion time or type.
    */
   public void calcularCustoProducao(DynamicVO cabVO, JdbcWrapper jdbc) throws Exception {
      this.calcularCustoProducao(cabVO, jdbc, (Timestamp)null, (String)null);
   }

   /**
    * Computes production costs from the note date to today and, when the note's operation type
    * prices items, updates the prices of the produced items, either by a table run per product or
    * by the production sale value.
    */
   public void calcularCustoProducao(final DynamicVO cabVO, final JdbcWrapper jdbc, Timestamp dhInclusao, String tipoCCA) throws Exception {
      final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      NativeSql queProducao = null;
      final ResultSet[] rsProducao = new ResultSet[1];

      try {
         BigDecimal empresaCusto = this.getCodEmp(cabVO.asBigDecimal("CODEMP"));
         DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
         DynamicVO empVO = null;
         if (this.fCustoPorEmpresa) {
            empVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[]{empresaCusto});
         }

         final BigDecimal codTab = this.fCustoPorEmpresa && empVO != null ? empVO.asBigDecimalOrZero("CODTABCALC") : BigDecimal.ZERO;
         PrecoCustoHelper.DadosCusto dadosCusto = new PrecoCustoHelper.DadosCusto(jdbc);
         // The company is 0 when costs are not per company; the start date is DTENTSAI, or DTNEG
         // when it is missing, and the end is the later of today and the start.
         dadosCusto.setCodEmp(this.fCustoPorEmpresa ? cabVO.asBigDecimal("CODEMP") : BigDecimal.ZERO);
         dadosCusto.setDtIni(cabVO.asTimestamp("DTENTSAI") == null ? cabVO.asTimestamp("DTNEG") : cabVO.asTimestamp("DTENTSAI"));
         dadosCusto.setDtFim(TimeUtils.getToday() < dadosCusto.getDtIni().getTime() ? dadosCusto.getDtIni() : new Timestamp(TimeUtils.getToday()));
         dadosCusto.setDhInclusaoCCA(dhInclusao);
         dadosCusto.setTipoCCA(tipoCCA);
         this.calcularCustoProducao(dadosCusto, jdbc);
         if ("S".equals(topVO.asString("PRECIFICA"))) {
            queProducao = new NativeSql(jdbc, this.getClass(), "PrecoCustoHelper_queProducao.sql");
            queProducao.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
            rsProducao[0] = queProducao.executeQuery();

            while(rsProducao[0].next()) {
               // With IGNORAMPPVPA, prices are rebuilt from the product's cost history from the
               // zero date to today through calcularPrecosTabela.
               if (topVO.asBoolean("IGNORAMPPVPA")) {
                  PrecoCustoHelper.InfoPrecoTabela info = new PrecoCustoHelper.InfoPrecoTabela();
                  Timestamp dtIni = new Timestamp(TimeUtils.getZeroDate());
                  Timestamp hoje = new Timestamp(TimeUtils.getToday());
                  BigDecimal codForm = this.fCustoPorEmpresa && empVO != null ? empVO.asBigDecimalOrZero("CODFORMPREC") : BigDecimal.ZERO;
                  info.setCodEmp(empresaCusto);
                  info.setCodForm(codForm);
                  info.setCodTab(codTab);
                  info.setDtAlter(hoje);
                  info.setDtFim(hoje);
                  info.setDtIni(dtIni);
                  info.setDtVigor(hoje);
                  info.setCodProd(rsProducao[0].getBigDecimal("CODPROD"));
                  info.setControle(this.getControle(rsProducao[0].getString("CONTROLE")));
                  this.calcularPrecosTabela(info);
               } else {
                  // Otherwise each produced item gets its price from the production sale value in
                  // its own transaction.
                  JapeSession.execEnsuringTX(new JapeSession.TXBlock() {
                     public void doWithTx() throws Exception {
                        JdbcWrapper localJdbc = null;

                        try {
                           localJdbc = dwfEntityFacade.getJdbcWrapper();
                           localJdbc.openSession();
                           PrecoCustoHelper.this.configuraProcessoAtualizacaoCustoAssinc(2);
                           PrecoCustoHelper.this.atualizarPrecoVendaProducao(localJdbc, cabVO, codTab, rsProducao[0].getBigDecimal("SEQUENCIA"), rsProducao[0].getBigDecimal("CODPROD"), rsProducao[0].getString("CONTROLE"), BigDecimalUtil.getValueOrZero(rsProducao[0].getBigDecimal("CODLOCALORIG")), BigDecimalUtil.getValueOrZero(rsProducao[0].getBigDecimal("QTDNEG")), rsProducao[0].getString("ALTPRECO"));
                        } finally {
                           JdbcWrapper.closeSession(localJdbc);
                        }

                     }
                  });
               }
            }
         }
      } finally {
         JdbcUtils.closeResultSet(rsProducao[0]);
         NativeSql.releaseResources(queProducao);
      }

   }

   /**
    * Writes one cost row from a note item's summed costs divided by the quantity, then optionally
    * runs the day's average. Returns early when dates matter and the latest cost is newer than
    * dtNeg; a row on the same date is updated, and otherwise a new row is created.
    */
   private void atualizaTgfCus(JdbcWrapper jdbc, boolean calcularCustoMedio, BigDecimal codEmp, Timestamp dtNeg, BigDecimal nuNota, BigDecimal sequencia, BigDecimal codProd, String controleProd, BigDecimal codLocalOrig, BigDecimal qtdNeg) throws Exception {
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      ResultSet rsetQueTGFCUS = null;
      ResultSet rsetSomaCusto = null;

      try {
         rsetQueTGFCUS = this.abreCusto(jdbc, codEmp, codProd, codLocalOrig, controleProd);
         boolean queTGFCUSisEmpty = !rsetQueTGFCUS.next();
         if (!this.fCustoIndepDt && !queTGFCUSisEmpty && rsetQueTGFCUS.getTimestamp("DTATUAL").after(dtNeg)) {
            return;
         }

         PersistentLocalEntity custoEntity = null;
         DynamicVO custoVO = null;
         BigDecimal empresaCusto = this.getCodEmp(codEmp);
         if (!queTGFCUSisEmpty && rsetQueTGFCUS.getTimestamp("DTATUAL").compareTo(dtNeg) == 0) {
            custoEntity = dwfEntityFacade.findEntityByPrimaryKey("Custo", new Object[]{rsetQueTGFCUS.getBigDecimal("CODPROD"), rsetQueTGFCUS.getBigDecimal("CODEMP"), rsetQueTGFCUS.getTimestamp("DTATUAL"), rsetQueTGFCUS.getBigDecimal("CODLOCAL"), ComercialUtils.trimControleEstoque(rsetQueTGFCUS.getString("CONTROLE")), rsetQueTGFCUS.getBigDecimal("NUNOTA"), rsetQueTGFCUS.getBigDecimal("SEQUENCIA")});
            custoVO = (DynamicVO)custoEntity.getValueObject();
         } else {
            custoVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("Custo");
            custoVO.setProperty("CODEMP", empresaCusto);
            custoVO.setProperty("CODPROD", codProd);
            custoVO.setProperty("DTATUAL", dtNeg);
            custoVO.setProperty("CODLOCAL", this.getCodLocal(codLocalOrig));
            custoVO.setProperty("CONTROLE", this.getControle(controleProd));
         }

         rsetSomaCusto = this.abreSomaCusto(jdbc, dtNeg, nuNota, sequencia);
         if (rsetSomaCusto.next()) {
            // With CUSMEDSOMA on for this company (an empty list means every company), CUSREP
            // takes the summed average instead of the summed replacement cost.
            if (this.booCustoMedSoma && (this.empCustoMedSomaList.isEmpty() || this.empCustoMedSomaList.contains(empresaCusto.toString()))) {
               custoVO.setProperty("CUSREP", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetSomaCusto.getBigDecimal("CUSMED")).divide(qtdNeg, BigDecimalUtil.MATH_CTX), this.fCustoDecimal));
            } else {
               custoVO.setProperty("CUSREP", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetSomaCusto.getBigDecimal("CUSREP")).divide(qtdNeg, BigDecimalUtil.MATH_CTX), this.fCustoDecimal));
            }

            // Each sum is divided by the quantity and rounded. Example: CUSGER sum 300 with
            // quantity 4 gives 75.
            custoVO.setProperty("VLRVENDAFIXO", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetSomaCusto.getBigDecimal("VLRVENDAFIXO")).divide(qtdNeg, BigDecimalUtil.MATH_CTX), this.fCustoDecimal));
            custoVO.setProperty("CUSGER", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetSomaCusto.getBigDecimal("CUSGER")).divide(qtdNeg, BigDecimalUtil.MATH_CTX), this.fCustoDecimal));
            custoVO.setProperty("CUSVARIAVEL", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetSomaCusto.getBigDecimal("CUSVARIAVEL")).divide(qtdNeg, BigDecimalUtil.MATH_CTX), this.fCustoDecimal));
         }

         if (custoEntity != null) {
            custoEntity.setValueObject((EntityVO)custoVO);
         } else {
            dwfEntityFacade.createEntity("Custo", (EntityVO)custoVO);
         }

         // The average filter always names local and controle, using the normalized values, so it
         // also matches rows kept under 0 and " ".
         if (calcularCustoMedio) {
            StringBuffer strFiltro = new StringBuffer();
            strFiltro.append(" (").append("ALIAS.CODPROD = ").append(codProd);
            strFiltro.append(" AND ALIAS.CODLOCAL = ").append(this.getCodLocal(codLocalOrig));
            strFiltro.append(" AND ALIAS.CONTROLE = '").append(StringUtils.duplicarAspasSimples(this.getControle(controleProd))).append("'").append(") ");
            PrecoCustoHelper.DadosCusto dadosCusto = new PrecoCustoHelper.DadosCusto();
            dadosCusto.setCodEmp(this.fCustoPorEmpresa ? empresaCusto : BigDecimal.ZERO);
            dadosCusto.setDtIni(dtNeg);
            dadosCusto.setDtFim(dtNeg);
            dadosCusto.setFiltro(strFiltro.toString());
            dadosCusto.setParamsFiltro((ArrayList)null);
            this.calcularCustoMedio(dadosCusto, jdbc);
         }
      } finally {
         JdbcUtils.closeResultSet(rsetQueTGFCUS);
         JdbcUtils.closeResultSet(rsetSomaCusto);
      }

   }

   /**
    * Binds only the keys that belong to the cost key; the others were cut out of the SQL by
    * abreQueTGFCUS.
    */
   private ResultSet abreCusto(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codProd, BigDecimal codLocalOrig, String controleProd) throws Exception {
      NativeSql queTGFCUS = this.abreQueTGFCUS(jdbc);
      queTGFCUS.setNamedParameter("CODPROD", codProd);
      if (this.fCustoPorEmpresa) {
         queTGFCUS.setNamedParameter("CODEMP", codEmp);
      }

      if (this.fUsaLocalCusto) {
         queTGFCUS.setNamedParameter("CODLOCAL", codLocalOrig);
      }

      if (this.fUsaControleCusto) {
         queTGFCUS.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(controleProd));
      }

      return queTGFCUS.executeQuery();
   }

   /**
    * Binds the note date, note and item into the cached sum query and runs it.
    */
   private ResultSet abreSomaCusto(JdbcWrapper jdbc, Timestamp dtNeg, BigDecimal nuNota, BigDecimal sequencia) throws Exception {
      NativeSql queSomaCusto = this.abreQueSomaCusto(jdbc);
      queSomaCusto.setNamedParameter("HOJE", dtNeg);
      queSomaCusto.setNamedParameter("NUNOTA", nuNota);
      queSomaCusto.setNamedParameter("SEQUENCIA", sequencia);
      return queSomaCusto.executeQuery();
   }

   private NativeSql abreQueSomaCusto(JdbcWrapper jdbc) throws Exception {
      if (this.queSomaCusto == null) {
         this.queSomaCusto = new NativeSql(jdbc);
         this.queSomaCusto.setReuseStatements(true);
         this.queSomaCusto.loadSql(this.getClass(), "PrecoCustoHelper_queSomaCusto.sql");
         if (!this.fUsaLocalCusto) {
            StringUtils.replaceString("AND CUS.CODLOCAL = ITE.CODLOCALORIG", " ", this.queSomaCusto.getSqlBuf(), false);
            StringUtils.replaceString("AND C.CODLOCAL = CUS.CODLOCAL", " ", this.queSomaCusto.getSqlBuf(), false);
         }

         if (!this.fUsaControleCusto) {
            StringUtils.replaceString("AND CUS.CONTROLE = ITE.CONTROLE", " ", this.queSomaCusto.getSqlBuf(), false);
            StringUtils.replaceString("AND C.CONTROLE = CUS.CONTROLE", " ", this.queSomaCusto.getSqlBuf(), false);
         }

         if (!this.fCustoPorEmpresa) {
            StringUtils.replaceString("AND CUS.CODEMP = ITE.CODEMP", " ", this.queSomaCusto.getSqlBuf(), false);
            StringUtils.replaceString("AND C.CODEMP = CUS.CODEMP", " ", this.queSomaCusto.getSqlBuf(), false);
         }
      } else {
         this.queSomaCusto.cleanParameters();
      }

      return this.queSomaCusto;
   }

   /**
    * Reads the raw system parameter for the key, passing zero as the second argument.
    */
   private ParametroSistemaVO getValorTSIPAR(String chave) throws Exception {
      MGECoreParameter paramDataSource = new MGECoreParameter();
      return paramDataSource.getRawParam(chave, BigDecimal.ZERO);
   }

   /**
    * Splits on commas and trims each token; empty tokens are dropped. Example: "1, 2,,3" gives
    * ["1", "2", "3"], and null gives an empty list.
    */
   private List<String> buildStringListFromParameter(String s) {
      List<String> result = new ArrayList();
      if (s != null) {
         StringTokenizer tokenizer = new StringTokenizer(s, ",");

         while(tokenizer.hasMoreTokens()) {
            result.add(tokenizer.nextToken().trim());
         }
      }

      return result;
   }

   private boolean getParameterValueAsBoolean(ParametroSistemaVO parametroSistema) throws Exception {
      if (parametroSistema == null) {
         return false;
      } else {
         return "S".equals(parametroSistema.getLOGICO());
      }
   }

   private List<String> getParameterValueAsList(ParametroSistemaVO parametroSistema) throws Exception {
      if (parametroSistema == null) {
         return Collections.emptyList();
      } else {
         return this.buildStringListFromParameter(parametroSistema.getTEXTO());
      }
   }

   /**
    * Unlike the cost queries, local and controle are trimmed by the price flags here, because the
    * result feeds a sale price.
    */
   private NativeSql abreQueSomaExc(JdbcWrapper jdbc) throws Exception {
      this.queSomaExc = new NativeSql(jdbc);
      this.queSomaExc.loadSql(this.getClass(), "PrecoCustoHelper_queSomaExc.sql");
      if (!this.fUsaLocalPreco) {
         StringUtils.replaceString("AND EXC.CODLOCAL = ITE.CODLOCALORIG", " ", this.queSomaExc.getSqlBuf(), false);
         StringUtils.replaceString("AND ME.CODLOCAL = ITE.CODLOCALORIG", " ", this.queSomaExc.getSqlBuf(), false);
      }

      if (!this.fUsaControlePreco) {
         StringUtils.replaceString("AND EXC.CONTROLE = ITE.CONTROLE", " ", this.queSomaExc.getSqlBuf(), false);
         StringUtils.replaceString("AND ME.CONTROLE = ITE.CONTROLE", " ", this.queSomaExc.getSqlBuf(), false);
      }

      return this.queSomaExc;
   }

   private ResultSet abreSomaExc(JdbcWrapper jdbc, Timestamp dtNeg, BigDecimal nuNota, BigDecimal sequencia) throws Exception {
      NativeSql queSomaExc = this.abreQueSomaExc(jdbc);
      queSomaExc.setNamedParameter("HOJE", dtNeg);
      queSomaExc.setNamedParameter("NUNOTA", nuNota);
      queSomaExc.setNamedParameter("SEQUENCIA", sequencia);
      return queSomaExc.executeQuery();
   }

   /**
    * Only when fTipAtualTab is 0 and the summed sale value is positive, the price is that sum
    * divided by the quantity, dated at DTNEG. Example: 500 / 4 gives 125.
    */
   private void atualizarPrecoVendaProducao(JdbcWrapper jdbc, DynamicVO cabVO, BigDecimal codTab, BigDecimal sequencia, BigDecimal codProd, String controleProd, BigDecimal codLocalOrig, BigDecimal qtdNeg, String altPreco) throws Exception {
      ResultSet rsetSomaExc = null;

      try {
         if (this.fTipAtualTab == 0) {
            rsetSomaExc = this.abreSomaExc(jdbc, cabVO.asTimestamp("DTNEG"), cabVO.asBigDecimal("NUNOTA"), sequencia);
            if (rsetSomaExc.next() && rsetSomaExc.getDouble("VLRVENDA") > 0.0D) {
               if (this.avalPrecoCusto == null) {
                  this.avalPrecoCusto = new AvaliadorPrecoCusto(new HashMap());
               } else {
                  this.avalPrecoCusto.reset();
               }

               this.avalPrecoCusto.inicializaIndices(cabVO, jdbc);
               AvaliadorPrecoCusto.InfoAtualizacaoPreco infoPreco = new AvaliadorPrecoCusto.InfoAtualizacaoPreco();
               infoPreco.codProd = codProd;
               infoPreco.codLocal = this.getCodLocal(codLocalOrig);
               infoPreco.controle = this.getControle(controleProd);
               infoPreco.dtVigor = cabVO.asTimestamp("DTNEG");
               infoPreco.dtAlter = cabVO.asTimestamp("DTNEG");
               infoPreco.preco = rsetSomaExc.getBigDecimal("VLRVENDA").divide(qtdNeg, BigDecimalUtil.MATH_CTX).doubleValue();
               infoPreco.codTab = codTab;
               infoPreco.altPreco = altPreco;
               this.avalPrecoCusto.atualizarPreco(infoPreco);
               this.avalPrecoCusto.atualizarPrecoFamilia(infoPreco);
            }
         }
      } finally {
         JdbcUtils.closeResultSet(rsetSomaExc);
      }

   }

   /**
    * The existence probe uses ROWNUM on dialect 0 and TOP(1) otherwise; the result is cached under
    * a key built from the runtime class name, so a subclass probes on its own.
    */
   private boolean temCustoComHora(JdbcWrapper jdbcWrapper) throws Exception {
      String cacheKey = this.getClass().getName() + ":temCustoComHora_cache";
      if (JapeSession.hasCurrentSession() && JapeSession.getProperties().containsKey(cacheKey)) {
         return JapeSession.getPropertyAsBoolean(cacheKey, false);
      } else {
         boolean temCustoComHora = false;
         NativeSql queTGFCUS = null;
         ResultSet rset = null;

         try {
            queTGFCUS = new NativeSql(jdbcWrapper);
            if (jdbcWrapper.getDialect() == 0) {
               queTGFCUS.appendSql("SELECT 1 FROM TGFCUS WHERE NUNOTA > 0 AND ROWNUM < 2");
            } else {
               queTGFCUS.appendSql("SELECT TOP(1) 1 FROM TGFCUS WHERE NUNOTA > 0");
            }

            rset = queTGFCUS.executeQuery();
            temCustoComHora = rset.next();
            if (JapeSession.hasCurrentSession()) {
               JapeSession.putProperty(cacheKey, temCustoComHora);
            }
         } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(queTGFCUS);
         }

         return temCustoComHora;
      }
   }

   /**
    * A count above zero marks that families exist; the session cache works as in temCustoComHora.
    */
   private boolean temFamilia(JdbcWrapper jdbcWrapper) throws Exception {
      String cacheKey = this.getClass().getName() + ":temFamilia_cache";
      if (JapeSession.hasCurrentSession() && JapeSession.getProperties().containsKey(cacheKey)) {
         return JapeSession.getPropertyAsBoolean(cacheKey, false);
      } else {
         boolean temFamilia = false;
         NativeSql queTGFFAM = null;
         ResultSet rset = null;

         try {
            queTGFFAM = new NativeSql(jdbcWrapper);
            queTGFFAM.appendSql("SELECT COUNT(1) QTD FROM TGFFAM");
            rset = queTGFFAM.executeQuery();
            if (rset.next()) {
               temFamilia = rset.getInt("QTD") > 0;
            }

            if (JapeSession.hasCurrentSession()) {
               JapeSession.putProperty(cacheKey, temFamilia);
            }
         } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(queTGFFAM);
         }

         return temFamilia;
      }
   }

   /**
    * Looks for any production header (TIPMOV 'F'), with the same dialect handling and cache as the
    * other probes.
    */
   private boolean temProducao(JdbcWrapper jdbcWrapper) throws Exception {
      String cacheKey = this.getClass().getName() + ":temProducao_cache";
      if (JapeSession.hasCurrentSession() && JapeSession.getProperties().containsKey(cacheKey)) {
         return JapeSession.getPropertyAsBoolean(cacheKey, false);
      } else {
         boolean temProducao = false;
         NativeSql queTGFCAB = null;
         ResultSet rset = null;

         try {
            queTGFCAB = new NativeSql(jdbcWrapper);
            if (jdbcWrapper.getDialect() == 0) {
               queTGFCAB.appendSql("SELECT 1 FROM TGFCAB WHERE TIPMOV = 'F' AND ROWNUM < 2");
            } else {
               queTGFCAB.appendSql("SELECT TOP(1) 1 FROM TGFCAB WHERE TIPMOV = 'F'");
            }

            rset = queTGFCAB.executeQuery();
            temProducao = rset.next();
            if (JapeSession.hasCurrentSession()) {
               JapeSession.putProperty(cacheKey, temProducao);
            }
         } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(queTGFCAB);
         }

         return temProducao;
      }
   }

   /**
    * Does nothing when no ServiceContext is current.
    */
   public static void configuraProcessoAtualizacaoCusto() throws Exception {
      ServiceContext ctx = ServiceContext.getCurrent();
      if (ctx != null) {
         configuraProcessoAtualizacaoCusto(ctx.getResourceId());
      }

   }

   /**
    * Calls STP_PROCESSOATUALCUSTO on a session of its own and stores the resource id in the
    * session so that asynchronous steps can register it again; an empty id does nothing.
    */
   public static void configuraProcessoAtualizacaoCusto(String resourceId) throws Exception {
      if (StringUtils.getEmptyAsNull(resourceId) != null) {
         JdbcWrapper jdbc = null;
         CallableStatement cstm = null;

         try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            cstm = jdbc.getConnection().prepareCall("{call STP_PROCESSOATUALCUSTO(?)}");
            cstm.setString(1, resourceId);
            cstm.execute();
            if (JapeSession.hasCurrentSession()) {
               JapeSession.putProperty("br.com.meldaria.configura.processo.atualizacao.custo", resourceId);
            }
         } finally {
            JdbcUtils.closeStatement(cstm);
            JdbcWrapper.closeSession(jdbc);
         }

      }
   }

   /**
    * Mode 0 registers from the current context on every call. Other modes register the stored id
    * again only when one exists and the moment equals the mode. Example: in mode 1, calls made
    * with moment 1 register and calls made with moment 2 do not.
    */
   public void configuraProcessoAtualizacaoCustoAssinc(int momento) throws Exception {
      if (this.calculoCustoAssincrono == 0) {
         configuraProcessoAtualizacaoCusto();
      } else if (JapeSession.hasCurrentSession() && JapeSession.getProperty("br.com.meldaria.configura.processo.atualizacao.custo", null) != null && momento == this.calculoCustoAssincrono) {
         configuraProcessoAtualizacaoCusto(JapeSession.getPropertyAsString("br.com.meldaria.configura.processo.atualizacao.custo"));
      }

   }

   /**
    * Adapter that lets one block either run directly or be passed to execEnsuringTX, where
    * doWithTx calls run.
    */
   public abstract static class ExecutionBlock implements JapeSession.TXBlock {
      public abstract void run() throws Exception;

      public void doWithTx() throws Exception {
         this.run();
      }
   }
}
