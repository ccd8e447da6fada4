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
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.ParametroSistemaVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ProcedureCaller;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrecoCustoHelper {

    /**
     * Cached query built by abreQueCusTresMeses on first use; later calls clear its parameters and
     * reuse it, so its text keeps the flags and strDtCusto read at construction.
     */
    private NativeSql queCusTresMeses;
    /**
     * Cached cost lookup built by abreQueTGFCUS and shared by abreCusto and
     * getCustoMedioUltimosTresMeses; its key conditions depend on the per-company, location and
     * control flags.
     */
    private NativeSql queTGFCUS;
    /**
     * Cached query built by abreQueCustoTOP, used as the quote fallback when no return cost is
     * found.
     */
    private NativeSql queCustoTOP;
    /**
     * Name of the header column that dates costs, fixed in inicializaParametros from
     * getNomeCampoDtCusto; abreQueCusTresMeses and getCustoMedioUltimosTresMeses read it.
     */
    private String strDtCusto;
    /**
     * Value of com.calc.custo.ca.confirmacao; calcularCustoEntradaNota passes it as the flag that
     * turns on per-item average cost and the average cost of generic products.
     */
    private boolean booCalcCMCAF;
    /**
     * True only when the cost date setting is 1 and com.calc.custo.dtentsai is on; it makes
     * getNomeCampoDtCusto return HRENTSAI.
     */
    private boolean booCustoComHora;
    private boolean booDiminuiPreco;
    /**
     * When set, atualizaTgfCus writes costs even if a later cost already exists, and
     * calcularCustoEntradaNota does not filter out items that have later costs.
     */
    private boolean fCustoIndepDt;
    /**
     * Per-company costing: when off, getCodEmp maps every company to 1 and the company conditions
     * are cut out of the cached queries.
     */
    private boolean fCustoPorEmpresa;
    /**
     * Control-level costing: when off, getControle returns a single space and control conditions
     * are dropped from the queries.
     */
    private boolean fUsaControleCusto;
    /**
     * Price by control: getControlePreco and abreQueSomaExc use it to decide whether prices are
     * kept per control.
     */
    private boolean fUsaControlePreco;
    /**
     * Optional extra criteria set through setPersonalFilter and merged into the cost query of
     * calcularPrecosTabela.
     */
    private PersonalizedFilter personalFilter;
    /**
     * When set, calcularPrecosTabela copies ALTPRECO from the cost row into the price update;
     * otherwise it sends an empty string.
     */
    private boolean booAltPrecIgual;
    /**
     * Location-level costing: when off, getCodLocal returns zero and location conditions are
     * removed from the cached cost queries.
     */
    private boolean fUsaLocalCusto;
    /**
     * Price by location, read by getCodLocalPreco and abreQueSomaExc.
     */
    private boolean fUsaLocalPreco;
    /**
     * True when TGFFAM has any row; it enables the family check and the child deletions in
     * excluirCustos.
     */
    private boolean booTemFamilia;
    /**
     * True when TGFCUS holds any row with NUNOTA above zero; excluirCustos then also deletes such
     * rows in the range.
     */
    private boolean booTemCustoComHora;
    /**
     * True when any header has TIPMOV 'F'; it enables the production procedure at each day change
     * of calcularCustoEntrada.
     */
    private boolean booTemProducao;
    /**
     * Decimal places for costs, used to round cost values and the prices of calcularPrecosTabela.
     */
    private int fCustoDecimal;
    /**
     * Selects the header date column: 0 gives DTNEG, 1 DTENTSAI, 3 DTFATUR and anything else
     * DTMOV.
     */
    private int fDtPAtuCust;
    /**
     * Zero selects the normal header queries in calcularCustoEntrada and calcularCustoEntradaNota;
     * any other value selects the complement variants.
     */
    private int dtNotaComplemento;
    /**
     * Evaluator shared across invoices on this instance; it is created on first use and reset
     * before each invoice or produced item.
     */
    private AvaliadorPrecoCusto avalPrecoCusto;
    /**
     * Cached query of abreQueSomaCusto, giving the summed costs for one production item.
     */
    private NativeSql queSomaCusto;
    /**
     * CUSMEDAUT flag; together with empCusMedAutList it decides whether
     * calcularCustoProducao(DynamicVO) recomputes average cost per produced item.
     */
    private boolean booCusMedAut;
    /**
     * Company codes from the CUSMEDAUT text; an empty list means the flag applies to every
     * company.
     */
    private List<String> empCusMedAutList;
    /**
     * CUSMEDSOMA flag; when it applies to the company, atualizaTgfCus fills CUSREP from the summed
     * average cost instead of the summed replacement cost.
     */
    private boolean booCustoMedSoma;
    /**
     * Company codes from the CUSMEDSOMA text; empty means every company.
     */
    private List<String> empCustoMedSomaList;
    /**
     * ATUCUSMEDPRO flag; when it applies to the company, a production invoice triggers a full cost
     * recalculation instead of a direct cost row update.
     */
    private boolean fAtualizaCustoMedioProducao;
    /**
     * Company codes from the ATUCUSMEDPRO text; empty means every company.
     */
    private List<String> empCusMedAtuList;
    /**
     * Cached query of abreQueSomaExc that sums the sale values used to price produced items.
     */
    private NativeSql queSomaExc;
    /**
     * Price update type; only the value 0 lets atualizarPrecoVendaProducao change prices.
     */
    private int fTipAtualTab;
    /**
     * When on, calcularCustosProdutosGenericos derives costs of generic products from their
     * specific products.
     */
    private boolean paramUsaProdutoGenerico;

    /**
     * All parameter fields and database probes are loaded here, so a long-lived instance keeps the
     * settings read at construction.
     */
    public PrecoCustoHelper() throws Exception {
        inicializaParametros();
    }

    /**
     * Deletes the cost rows of the range before a recalculation. The WHERE is built once with ?
     * placeholders, and its values go into params in the same order: dtIni, dtFim, then the
     * company when it is not zero, then the filter values. The same text is reused for family
     * children, for the row count and, after edits, for CustoItem rows.
     */
    public void excluirCustos(DadosCusto dadosCusto, JdbcWrapper jdbc) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        // A null company is read as zero, and zero leaves the company condition out, so every
        // company in the range is deleted.
        BigDecimal codEmp = BigDecimalUtil.getValueOrZero(dadosCusto.getCodEmp());
        int qtdLinhasExcluidas = 0;
        StringBuffer whereCusto = new StringBuffer();
        Collection params = new ArrayList();
        whereCusto.append(" this.DTATUAL BETWEEN ? AND ? ");
        params.add(dadosCusto.getDtIni());
        params.add(dadosCusto.getDtFim());
        if (codEmp.intValue() != 0) {
            whereCusto.append(" AND this.CODEMP = ? ");
            params.add(codEmp);
        }
        // The markers around the automatic clause let it be disabled later for CustoItem rows
        // without rebuilding the text.
        whereCusto.append(" /*AUTOMATICOINI*/ AND this.AUTOMATICO ");
        // Automatic runs delete rows flagged S or P; manual runs delete only rows flagged N, so
        // manual costs survive an automatic recalculation.
        if (dadosCusto.isAutomatico()) {
            whereCusto.append(" IN ('S','P') ");
        } else {
            whereCusto.append(" = 'N' ");
        }
        whereCusto.append(" /*AUTOMATICOFIM*/ ");
        // The caller's filter uses ALIAS.xxx names; it is appended first, and the names are then
        // rewritten to the entity's this alias, including a bare CODPROD preceded by a space.
        poeFiltroNaQuery(whereCusto, dadosCusto.getFiltro());
        StringUtils.replaceString("ALIAS.CODPROD", " this.CODPROD", whereCusto, true);
        StringUtils.replaceString("ALIAS.CODEMP", " this.CODEMP", whereCusto, true);
        StringUtils.replaceString("ALIAS.CODLOCAL", " this.CODLOCAL", whereCusto, true);
        StringUtils.replaceString("ALIAS.CONTROLE", " this.CONTROLE", whereCusto, true);
        StringUtils.replaceString(" CODPROD", " this.CODPROD", whereCusto, true);
        // Filter values come last because the filter text is appended after every other
        // placeholder.
        if (dadosCusto.getParamsFiltro() != null) {
            params.addAll(dadosCusto.getParamsFiltro());
        }
        // With families, costing must cover whole families, so a filter that leaves out part of a
        // family is rejected before anything is deleted.
        if (booTemFamilia) {
            // VERIFICA SE O FILTRO DEIXA DE FORA ALGUM PRODUTO DA FAMÍLIA
            if (StringUtils.getEmptyAsNull(dadosCusto.getFiltro()) != null) {
                // The validation query gets the filter with its aliases bound to TGFCUS; any row
                // it returns names a family that the filter splits, and the run aborts with that
                // family in the message.
                NativeSql sqlFamilia = new NativeSql(jdbc, getClass(), "PrecoCustoHelper_queValidarFamilia.sql");
                StringUtils.replaceString("/*FILTRO_PRODUTO*/", new StringBuilder(" AND ").append(dadosCusto.getFiltro()).toString(), sqlFamilia.getSqlBuf(), true);
                StringUtils.replaceString("ALIAS.CODEMP", " TGFCUS.CODEMP", sqlFamilia.getSqlBuf(), true);
                StringUtils.replaceString("ALIAS.CODLOCAL", " TGFCUS.CODLOCAL", sqlFamilia.getSqlBuf(), true);
                StringUtils.replaceString("ALIAS.CONTROLE", " TGFCUS.CONTROLE", sqlFamilia.getSqlBuf(), true);
                StringUtils.replaceString("ALIAS.CODPROD", " TGFCUS.CODPROD", sqlFamilia.getSqlBuf(), true);
                // The values are added in the order the loaded SQL's placeholders expect: two date
                // pairs, the filter values, then a last date pair; changing that file means
                // changing this list.
                sqlFamilia.addParameter(dadosCusto.getDtIni());
                sqlFamilia.addParameter(dadosCusto.getDtFim());
                sqlFamilia.addParameter(dadosCusto.getDtIni());
                sqlFamilia.addParameter(dadosCusto.getDtFim());
                if (dadosCusto.getParamsFiltro() != null) {
                    sqlFamilia.addParameter(dadosCusto.getParamsFiltro());
                }
                sqlFamilia.addParameter(dadosCusto.getDtIni());
                sqlFamilia.addParameter(dadosCusto.getDtFim());
                ResultSet rs = null;
                try {
                    rs = sqlFamilia.executeQuery();
                    if (rs.next()) {
                        StringBuffer msgErro = new StringBuffer();
                        msgErro.append("Foi identificado que seu filtro está excluindo um ou mais produtos da família.\n");
                        msgErro.append("Não é permitido calcular custo apenas de um produto ou alguns produtos de uma família.\n");
                        msgErro.append("Deve-se calcular o custo de TODOS os produtos da família.\n");
                        msgErro.append("Remova o filtro ou reformule-o de forma a não filtrar um ou mais produtos de uma família.\n");
                        msgErro.append(rs.getBigDecimal("FAMILIA")).append(" - ").append(rs.getString("DESCRFAMILIA"));
                        throw new Exception(msgErro.toString());
                    }
                } finally {
                    JdbcUtils.closeResultSet(rs);
                }
            }
            // EXCLUI PRODUTO FILHO

            StringBuffer whereFamilia = new NativeSql(null, getClass(), "PrecoCustoHelper_delCustoFamilia.sql").getSqlBuf();
            // The family delete template is loaded only for its text; its DELETE PADRAO marker
            // receives the standard WHERE, so children of the selected costs are removed along
            // with them.
            StringUtils.replaceString("/*DELETE PADRAO*/", whereCusto.toString(), whereFamilia, false);
            // Subselect of the cost keys matched by the standard WHERE, rewritten from the this
            // alias to TGFCUS and spliced into the template wherever PRODUTO_ORIGEM appears.
            String selectCusto = new StringBuilder("SELECT DISTINCT TGFCUS.CODEMP, TGFCUS.CODPROD, TGFCUS.CODLOCAL, TGFCUS.CONTROLE FROM TGFCUS WHERE ").append(whereCusto.toString().replaceAll("this.", "TGFCUS.")).toString();
            // paramsFamilia starts with one copy of params for the DELETE PADRAO part; each pass
            // of the loop below splices in one more subselect and adds one more copy, so the
            // values line up with the placeholders.
            ArrayList paramsFamilia = new ArrayList();
            paramsFamilia.addAll(params);
            while (whereFamilia.indexOf("/*PRODUTO_ORIGEM*/") > -1) {
                StringUtils.replaceString("/*PRODUTO_ORIGEM*/", selectCusto, whereFamilia, false);
                paramsFamilia.addAll(params);
            }

            FinderWrapper finder = new FinderWrapper("Custo", whereFamilia.toString(), paramsFamilia.toArray());
            // Family children are removed before the standard delete, while the subselect can
            // still find the parent cost keys.
            qtdLinhasExcluidas += dwfEntityFacade.removeByCriteria(finder);

        }

        FinderWrapper finder = new FinderWrapper("Custo", whereCusto.toString(), params.toArray());

        qtdLinhasExcluidas += dwfEntityFacade.removeByCriteria(finder);

        // Counts the TGFCUS rows left after deleting. For an exclusion run the deleted count is
        // added back, so qtdLinhas holds the count before deleting; otherwise it holds the count
        // after. DadosCusto.getQtdLinhas later returns the distance to the then current count:
        // with 1000 rows and 200 deleted, an exclusion stores 1000, finds 800 later and reports
        // 200; a recalculation stores 800 and, after inserting 150, reports 150.
        NativeSql sqlQtdCus = null;
        try {
            sqlQtdCus = new NativeSql(jdbc);
            sqlQtdCus.appendSql("SELECT COUNT(1) FROM TGFCUS");
            ResultSet rsQtd = sqlQtdCus.executeQuery();
            if (rsQtd.next()) {
                if (dadosCusto.isExclusao()) {
                    dadosCusto.setQtdLinhas(rsQtd.getInt(1) + qtdLinhasExcluidas);
                } else {
                    dadosCusto.setQtdLinhas(rsQtd.getInt(1));
                }
            }
        } finally {
            NativeSql.releaseResources(sqlQtdCus);
        }
        // Rows tied to an invoice (NUNOTA not zero) are deleted for the range and company
        // regardless of the filter and the automatic flag; a company of zero matches every company
        // through the ? = 0 test.
        if (booTemCustoComHora) {
            StringBuffer whereCustoComHora = new StringBuffer();
            whereCustoComHora.append(" this.NUNOTA <> 0 ");
            whereCustoComHora.append(" AND this.DTATUAL BETWEEN ? AND ? ");
            whereCustoComHora.append(" AND ( ? = 0 OR CODEMP = ? ) ");
            dwfEntityFacade.removeByCriteria(new FinderWrapper("Custo", whereCustoComHora.toString(), new Object[]{dadosCusto.getDtIni(), dadosCusto.getDtFim(), codEmp, codEmp}));
        }

        String whereCustoItem = whereCusto.toString();
        whereCustoItem = whereCustoItem.replace("AUTOMATICOINI*/", "");
        whereCustoItem = whereCustoItem.replace("/*AUTOMATICOFIM", "");
        whereCustoItem = whereCustoItem.replace("TGFCUS", "TGFCUSITE");
        dwfEntityFacade.removeByCriteria(new FinderWrapper("CustoItem", whereCustoItem, params.toArray()));
    }

    /**
     * Recalculates costs from dtRef up to now for the products affected by a deleted invoice, as
     * recorded in TGFITE_EXC. Products match by family and, through the Get_*_Custo functions, by
     * company, location and control. The work runs on its own session, opened here and closed in
     * the finally block.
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
            // The %s receives the invoice number through String.format once the text is final.
            strFiltroExclusaoNota.append("           AND X.NUNOTA = %s ) ");

            // For dialect 1 the functions are qualified with the connection's user name, and each
            // Get_*_Custo call gets a leading 'S' or 'N' argument from the matching flag: with
            // per-company costing, Get_Empresa_Custo( X.CODEMP, ALIAS.CODEMP ) becomes
            // <user>.Get_Empresa_Custo('S', X.CODEMP, ALIAS.CODEMP ). Other dialects call them
            // with the two arguments written above.
            if (jdbc.getDialect() == 1) {
                StringUtils.replaceString("snk_get_familia", "${user.name}.snk_get_familia", strFiltroExclusaoNota, true);
                StringUtils.replaceString("Get_Empresa_Custo(", new StringBuilder("${user.name}.Get_Empresa_Custo('").append(fCustoPorEmpresa ? "S" : "N").append("',").toString(), strFiltroExclusaoNota, true);
                StringUtils.replaceString("Get_Local_Custo(", new StringBuilder("${user.name}.Get_Local_Custo('").append(fUsaLocalCusto ? "S" : "N").append("',").toString(), strFiltroExclusaoNota, true);
                StringUtils.replaceString("Get_Controle_Custo(", new StringBuilder("${user.name}.Get_Controle_Custo('").append(fUsaControleCusto ? "S" : "N").append("',").toString(), strFiltroExclusaoNota, true);
                String userName = jdbc.getConnection().getMetaData().getUserName();
                StringUtils.replaceString("${user.name}", userName, strFiltroExclusaoNota, true);
            }

            // A fresh DadosCusto is automatic and has no company, so the deletion and
            // recalculation cover every company; the filter keeps the ALIAS names that
            // calcularCustoEntrada rewrites for each query.
            DadosCusto dadosCusto = new DadosCusto();
            dadosCusto.dtIni = dtRef;
            dadosCusto.dtFim = TimeUtils.getNow();
            dadosCusto.setFiltro(String.format(strFiltroExclusaoNota.toString(), nuNota));
            calcularCustoEntrada(dadosCusto, jdbc);

        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Batch recalculation of entry costs for a range. The range's costs are deleted first, and
     * then the items of each header returned by the header query are evaluated. Whenever the
     * reference date changes, the previous day's average cost and, if enabled, its production cost
     * are computed before moving on, and the last day is closed after the loop. Generic products
     * are done last, from all invoices processed.
     */
    public void calcularCustoEntrada(DadosCusto dadosCusto, JdbcWrapper jdbc) throws Exception {
        // The clone keeps the original range and filter, because the loop and
        // calcularProducaoCustoMedio overwrite dtIni, dtFim, nuNota and dtRef on dadosCusto; the
        // generic-product step needs the original values.
        DadosCusto dadosCustoProdGenerico = dadosCusto.buildClone();
        // Not an exclusion, so excluirCustos stores the row count left after deleting.
        dadosCusto.setExclusao(false);
        excluirCustos(dadosCusto, jdbc);

        NativeSql sqlCab = null;
        EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();
        StringBuffer whereItens = new StringBuffer();
        // Item finder condition; its ? values are bound per header below, in this order: NUNOTA,
        // TIPMOV twice, then the filter values.
        whereItens.append(" this.NUNOTA = ? ");
        // TRANSFERÊNCIA USA OS ITENS DE SEQUÊNCIA NEGATIVA; DEMAIS MOVIMENTOS, OS DE SEQUÊNCIA POSITIVA
        whereItens.append(" AND ((? = 'T' AND this.SEQUENCIA < 0) OR (? <> 'T' AND this.SEQUENCIA > 0)) ");
        // SEPARA O SELECT DE CAB DE ACORDO COM O PARAMETRO DE DATA
        if (dtNotaComplemento == 0) {
            // The header query comes from a file chosen by dtNotaComplemento; the loop reads
            // DTREF, TIPMOV and NUNOTA from either one.
            sqlCab = new NativeSql(jdbc, getClass(), "PrecoCustoHelper_queCabNormal.sql");
        } else {
            sqlCab = new NativeSql(jdbc, getClass(), "PrecoCustoHelper_queCabComp.sql");
        }
        // NO DIALETO 1, QUALIFICA A FUNÇÃO TRUNC COM O USUÁRIO DO BANCO
        if (jdbc.getDialect() == 1) {
            StringUtils.replaceString("TRUNC(", "${user.name}.TRUNC(", sqlCab.getSqlBuf(), true);
        }
        // TOPS DESPREZADAS NO CÁLCULO DE CUSTO
        String topsDesprezar = (String) MGECoreParameter.getParameter("mge.com.tops.desprezadas.calculo.custo");
        if (!StringUtils.isEmpty(topsDesprezar)) {
            StringUtils.replaceString("/*FILTRO_TOPS_NAOMOVIMENTO*/", " AND C.CODTIPOPER NOT IN  (".concat(topsDesprezar).concat(") "), sqlCab.getSqlBuf(), true);
        }
        // The filter is rewritten twice from the original: with the ITE alias for the header
        // query, and with this for the item finder. ALIAS.CODLOCAL maps to CODLOCALORIG because
        // items store the location under that column. Its values go into the header query here and
        // into the item finder for each header.
        if (StringUtils.getEmptyAsNull(dadosCusto.getFiltro()) != null) {
            String filtroItens = dadosCusto.getFiltro();
            filtroItens = filtroItens.replaceAll("ALIAS.CODPROD", " ITE.CODPROD");
            filtroItens = filtroItens.replaceAll("ALIAS.CODEMP", " ITE.CODEMP");
            filtroItens = filtroItens.replaceAll("ALIAS.CODLOCAL", " ITE.CODLOCALORIG");
            filtroItens = filtroItens.replaceAll("ALIAS.CONTROLE", " ITE.CONTROLE");
            filtroItens = filtroItens.replaceAll(" CODPROD", " ITE.CODPROD");
            StringUtils.replaceString("/*FILTRO_ITENS*/", new StringBuilder(" AND ").append(filtroItens).toString(), sqlCab.getSqlBuf(), true);

            filtroItens = dadosCusto.getFiltro();
            filtroItens = filtroItens.replaceAll("ALIAS.CODPROD", " this.CODPROD");
            filtroItens = filtroItens.replaceAll("ALIAS.CODEMP", " this.CODEMP");
            filtroItens = filtroItens.replaceAll("ALIAS.CODLOCAL", " this.CODLOCALORIG");
            filtroItens = filtroItens.replaceAll("ALIAS.CONTROLE", " this.CONTROLE");
            filtroItens = filtroItens.replaceAll(" CODPROD", " this.CODPROD");
            poeFiltroNaQuery(whereItens, filtroItens);
            if (dadosCusto.getParamsFiltro() != null) {
                sqlCab.addParameter(dadosCusto.getParamsFiltro());
            }

        }

        // A null company becomes zero, which the header query receives as its CODEMP value.
        sqlCab.setNamedParameter("DTINI", dadosCusto.getDtIni());
        sqlCab.setNamedParameter("DTFIM", dadosCusto.getDtFim());
        sqlCab.setNamedParameter("CODEMP", BigDecimalUtil.getValueOrZero(dadosCusto.getCodEmp()));

        ResultSet rsCab = null;
        Timestamp dtAnt = null;
        // One evaluator cache is shared by every invoice of this run.
        Map cacheAvaliador = new HashMap();
        // Collects the invoices whose items were evaluated, for the generic-product step.
        Collection nuNotaCollection = new ArrayList();
        try {
            rsCab = sqlCab.executeQuery();
            while (rsCab.next()) {

                // DTREF is cut to the date so that invoices of the same day compare equal. Before
                // this header's items are handled, calcularProducaoCustoMedio closes the previous
                // day if the date differs: headers dated 1st, 1st, 2nd trigger it only at the
                // third header, for the 1st; the first header has no previous date and triggers
                // nothing.
                Timestamp dtRef = rsCab.getTimestamp("DTREF") == null ? null : TimeUtils.clearTime(rsCab.getTimestamp("DTREF"));

                // ANTES DE TROCAR DE DIA, CALCULA CUSTO MÉDIO E PRODUÇÃO
                calcularProducaoCustoMedio(dadosCusto, jdbc, dtAnt, dtRef);

                // Production headers (TIPMOV 'F') are not sent to the item evaluator; their date
                // is still tracked, and production costing runs in calcularProducaoCustoMedio when
                // booTemProducao is set.
                if (!"F".equals(rsCab.getString("TIPMOV"))) {
                    FinderWrapper finderItens = new FinderWrapper("ItemNota", whereItens.toString());
                    finderItens.setMaxResults(-1);
                    Collection params = new ArrayList();
                    params.add(rsCab.getBigDecimal("NUNOTA"));
                    // TIPMOV is bound twice, for the two ? of the transfer/sequence clause.
                    params.add(rsCab.getString("TIPMOV"));
                    params.add(rsCab.getString("TIPMOV"));
                    // Filter values are added only when the filter was merged into whereItens.
                    if (StringUtils.getEmptyAsNull(dadosCusto.getFiltro()) != null && dadosCusto.getParamsFiltro() != null) {
                        params.addAll(dadosCusto.getParamsFiltro());
                    }
                    finderItens.setFinderArguments(params.toArray());
                    Collection itens = dwfEntity.findByDynamicFinder(finderItens);
                    // The current invoice and date travel on dadosCusto into
                    // calcularCustosNormais.
                    dadosCusto.setNuNota(rsCab.getBigDecimal("NUNOTA"));
                    dadosCusto.setDtRef(dtRef);
                    calcularCustosNormais(dadosCusto, jdbc, itens, cacheAvaliador);
                    nuNotaCollection.add(rsCab.getBigDecimal("NUNOTA"));
                }

                // dtAnt holds the date of the header just handled, production headers included.
                dtAnt = dtRef;
            }
        } finally {
            JdbcUtils.closeResultSet(rsCab);
        }
        // CALCULA O CUSTO MÉDIO E A PRODUÇÃO DO ÚLTIMO DIA PROCESSADO
        calcularProducaoCustoMedio(dadosCusto, jdbc, dtAnt, null);

        // Generic products use the untouched clone and every invoice whose items were evaluated,
        // with average cost turned on.
        calcularCustosProdutosGenericos(dadosCustoProdGenerico, nuNotaCollection, jdbc, true);
    }

    /**
     * Closes a day. It runs when there is a previous date and either the date changed or dtRef is
     * null, which is the call made after the loop. It narrows dadosCusto to that single day before
     * calling the procedures, so callers see dtIni and dtFim overwritten.
     */
    private void calcularProducaoCustoMedio(DadosCusto dadosCusto, JdbcWrapper jdbc, Timestamp dtAnterior, Timestamp dtRef) throws Exception {
        // SE TROCOU A DATA, CALCULA CUSTO MÉDIO DA DATA ANTERIOR
        if (dtAnterior != null && (dtRef == null || dtAnterior.compareTo(dtRef) != 0)) {
            dadosCusto.setDtIni(dtAnterior);
            dadosCusto.setDtFim(dtAnterior);
            calcularCustoMedio(dadosCusto, jdbc);
            // Production cost runs after the average cost of the same day.
            if (booTemProducao) {
                calcularCustoProducao(dadosCusto, jdbc);
            }

        }
    }

    /**
     * Runs STP_CALCULARCUSTOPRODUCAO for dtIni, with the company (zero when unset), a filter
     * condition as text and a mode. The procedure receives the filter as text and not its ?
     * values, so each value is registered as a named database parameter under this execution's id,
     * and its ? is replaced by a call that reads it back.
     */
    private void calcularCustoProducao(DadosCusto dadosCusto, JdbcWrapper jdbc) throws Exception {
        Connection conn = jdbc.getConnection();
        ProcedureCaller procedureCaller = new ProcedureCaller("STP_CALCULARCUSTOPRODUCAO");
        procedureCaller.addInputParameter(dadosCusto.getDtIni());
        procedureCaller.addInputParameter(BigDecimalUtil.getValueOrZero(dadosCusto.getCodEmp()));
        if (StringUtils.getEmptyAsNull(dadosCusto.getFiltro()) == null) {
            // No filter is sent as the condition 0 = 0, which holds for every row.
            procedureCaller.addInputParameter("0 = 0");
        } else {
            StringBuffer filtro = new StringBuffer();
            filtro.append(dadosCusto.getFiltro());
            // Aliases are rewritten to the item alias I, with the location mapped to CODLOCALORIG.
            StringUtils.replaceString("ALIAS.CODPROD", " I.CODPROD", filtro, true);
            StringUtils.replaceString("ALIAS.CODEMP", " I.CODEMP", filtro, true);
            StringUtils.replaceString("ALIAS.CODLOCAL", " I.CODLOCALORIG", filtro, true);
            StringUtils.replaceString("ALIAS.CONTROLE", " I.CONTROLE", filtro, true);
            StringUtils.replaceString(" CODPROD", " I.CODPROD", filtro, true);

            // Each ? found is replaced by a typed reader call, and its value is registered by
            // position under P0, P1 and so on. For ' I.CODPROD = ? AND I.CONTROLE = ?' with values
            // [10, 'A'], the text becomes ' I.CODPROD = ACT_DEC_PARAM('<id>', 'P0') AND I.CONTROLE
            // = ACT_TXT_PARAM('<id>', 'P1')', with 10 stored as type F and 'A' as type S.
            Matcher m = Pattern.compile("\\?").matcher(filtro.toString());
            StringBuffer buf = new StringBuffer();
            if (dadosCusto.getParamsFiltro() != null) {
                int indexParam = 0;
                String paramNumeric = "ACT_DEC_PARAM('%s', '%s')";
                String paramDate = "ACT_DTA_PARAM('%s', '%s')";
                String paramString = "ACT_TXT_PARAM('%s', '%s')";
                EntityDAO dao = EntityFacadeFactory.getDWFFacade().getDAOInstance("Usuario");
                DataSourceDescriptor dsDescriptor = dao.getDataSourceDescriptor();
                // For dialect 1 the reader functions are qualified with the database user name
                // from the Usuario DAO's data source.
                if (dsDescriptor.getDialect() == 1) {
                    String userName = dsDescriptor.getDatabaseUserName();
                    paramNumeric = new StringBuilder(String.valueOf(userName)).append(".").append(paramNumeric).toString();
                    paramDate = new StringBuilder(String.valueOf(userName)).append(".").append(paramDate).toString();
                    paramString = new StringBuilder(String.valueOf(userName)).append(".").append(paramString).toString();
                }
                String typeParam = null;
                String nameParam = null;
                Object param = null;
                while (m.find()) {
                    typeParam = null;
                    nameParam = new StringBuilder("P").append(indexParam).toString();
                    param = dadosCusto.getParamsFiltro().get(indexParam);
                    // BigDecimal maps to type F, Timestamp to D and String to S.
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
                    indexParam++;
                }
            }

            // appendTail copies the text after the last replaced ?; when there are no filter
            // values no ? is replaced, and the whole filter is copied as it is.
            m.appendTail(buf);
            procedureCaller.addInputParameter(buf.toString());
        }

        // Mode P when either production flag is set on dadosCusto, otherwise G.
        procedureCaller.addInputParameter(dadosCusto.isCalcCstProdSemMP() || dadosCusto.isCalcCstProdOrdem() ? "P" : "G");
        procedureCaller.execute(conn);

    }

    /**
     * Same as the three-argument form, without a previous date.
     */
    public Collection<String> calcularCustoEntradaNota(BigDecimal nuNota, JdbcWrapper jdbc) throws Exception {
        return calcularCustoEntradaNota(nuNota, jdbc, null);
    }

    /**
     * Computes costs for the items of one invoice. The header query takes the invoice number and
     * the three key flags and may return several headers. For each header, it picks the items that
     * share the product with an item of the given invoice, and also company, location and control
     * where the flags ask for them. Warnings from the evaluator are gathered for all headers and
     * returned.
     */
    public Collection<String> calcularCustoEntradaNota(BigDecimal nuNota, JdbcWrapper jdbc, Timestamp dtEntSaiAnt) throws Exception {
        Collection<String> avisos = new ArrayList();
        NativeSql sqlCabNotas = new NativeSql(jdbc);
        if (dtNotaComplemento == 0) {
            sqlCabNotas.loadSql(getClass(), "PrecoCustoHelper_queCabNotas.sql");
        } else {
            sqlCabNotas.loadSql(getClass(), "PrecoCustoHelper_queCabNotasComp.sql");
        }
        // NO DIALETO 1, QUALIFICA A FUNÇÃO TRUNC COM O USUÁRIO DO BANCO
        if (jdbc.getDialect() == 1) {
            StringUtils.replaceString("TRUNC(", "${user.name}.TRUNC(", sqlCabNotas.getSqlBuf(), true);
        }
        sqlCabNotas.setNamedParameter("CUSTOPOREMP", fCustoPorEmpresa ? "S" : "N");
        sqlCabNotas.setNamedParameter("CUSTOPORLOC", fUsaLocalCusto ? "S" : "N");
        sqlCabNotas.setNamedParameter("CUSTOPORCONT", fUsaControleCusto ? "S" : "N");
        sqlCabNotas.setNamedParameter("NUNOTA", nuNota);

        ResultSet rsCab = null;
        try {
            rsCab = sqlCabNotas.executeQuery();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Map cacheAvaliador = new HashMap();
            // In the CASE tests a flag of 'N' compares a column with itself and so drops that key
            // part: with per-location costing off, I.CODLOCALORIG = I.CODLOCALORIG holds for every
            // row. The NOT EXISTS skips items that already have a cost dated after the reference
            // date, unless costs do not depend on the date ('S').
            StringBuffer where = new StringBuffer();
            where.append(" this.NUNOTA = ? ");
            // TRANSFERÊNCIA USA OS ITENS DE SEQUÊNCIA NEGATIVA; DEMAIS MOVIMENTOS, OS DE SEQUÊNCIA POSITIVA
            where.append(" AND ( ( ? = 'T' AND this.SEQUENCIA < 0) OR ( ? <> 'T' AND this.SEQUENCIA > 0) ) ");
            where.append(" AND EXISTS(");
            where.append("            SELECT 1 ");
            where.append("            FROM TGFITE I ");
            where.append("            WHERE I.CODPROD = this.CODPROD ");
            where.append("              AND I.CODEMP = CASE WHEN 'N' = ? THEN I.CODEMP ELSE this.CODEMP END ");
            where.append("              AND I.CODLOCALORIG = CASE WHEN 'N' = ? THEN I.CODLOCALORIG ELSE this.CODLOCALORIG END ");
            where.append("              AND I.CONTROLE = CASE WHEN 'N' = ? THEN I.CONTROLE ELSE this.CONTROLE END ");
            where.append("              AND I.NUNOTA = ? ) ");
            // SALVO QUANDO O CUSTO INDEPENDE DA DATA, SÓ CONSIDERA ITENS SEM CUSTO POSTERIOR À DATA DE REFERÊNCIA
            where.append(" AND ( ? = 'S' OR NOT EXISTS(");
            where.append("                             SELECT 1 ");
            where.append("                             FROM TGFCUS CUS ");
            where.append("                             WHERE CUS.CODPROD = this.CODPROD ");
            where.append("                               AND CUS.CODEMP = CASE WHEN 'N' = ? THEN CUS.CODEMP ELSE this.CODEMP END ");
            where.append("                               AND CUS.CODLOCAL = CASE WHEN 'N' = ? THEN CUS.CODLOCAL ELSE this.CODLOCALORIG END ");
            where.append("                               AND CUS.CONTROLE = CASE WHEN 'N' = ? THEN CUS.CONTROLE ELSE this.CONTROLE END ");
            where.append("                               AND CUS.DTATUAL > ? ) ");
            where.append("      ) ");
            // Parameters follow the placeholders in order: header NUNOTA, TIPMOV twice, the three
            // flags, the given invoice number, the date-independence flag, the three flags again,
            // then the reference date.
            while (rsCab.next()) {

                DadosCusto dadosCusto = new DadosCusto(jdbc);
                dadosCusto.setNuNota(rsCab.getBigDecimal("NUNOTA"));
                dadosCusto.setTipMov(rsCab.getString("TIPMOV"));
                dadosCusto.setDtRef(rsCab.getTimestamp("DTREF") == null ? null : TimeUtils.clearTime(rsCab.getTimestamp("DTREF")));
                // The previous date, when given, is passed to the evaluator and widens the
                // average-cost range in calcularCustosNormais.
                dadosCusto.setDtRefAnt(dtEntSaiAnt);
                dadosCusto.setCustoIndependeDt(fCustoIndepDt ? "S" : "N");
                // PRECIFICA 'S' on the header makes calcularCustosNormais also update prices.
                boolean booPrecifica = "S".equals(rsCab.getString("PRECIFICA"));
                Collection params = new ArrayList();

                params.add(dadosCusto.getNuNota());
                params.add(dadosCusto.getTipMov());
                params.add(dadosCusto.getTipMov());
                params.add(fCustoPorEmpresa ? "S" : "N");
                params.add(fUsaLocalCusto ? "S" : "N");
                params.add(fUsaControleCusto ? "S" : "N");
                params.add(nuNota);
                params.add(dadosCusto.getCustoIndependeDt());
                params.add(fCustoPorEmpresa ? "S" : "N");
                params.add(fUsaLocalCusto ? "S" : "N");
                params.add(fUsaControleCusto ? "S" : "N");
                params.add(dadosCusto.getDtRef());

                FinderWrapper itensFinder = new FinderWrapper("ItemNota", where.toString(), params.toArray());
                itensFinder.setMaxResults(-1);
                Collection<PersistentLocalEntity> itensNota = dwfEntityFacade.findByDynamicFinder(itensFinder);
                // booCalcCMCAF turns on per-item average cost.
                avisos.addAll(calcularCustosNormais(dadosCusto, jdbc, itensNota, cacheAvaliador, booPrecifica, booCalcCMCAF));
                // calcularCustosNormais leaves a single-product filter on dadosCusto when average
                // cost is on; it is cleared so the generic-product step is not limited to that
                // product.
                dadosCusto.setFiltro(null);
                dadosCusto.setParamsFiltro(null);
                // The generic step receives the invoice number given to this method, not the
                // header row's NUNOTA.
                calcularCustosProdutosGenericos(dadosCusto, Arrays.asList(nuNota), jdbc, booCalcCMCAF);

            }

            return avisos;
        } finally {
            JdbcUtils.closeResultSet(rsCab);
        }
    }

    /**
     * Recomputes daily average costs. queTGFCusMed.sql lists the cost keys and dates to handle;
     * the filter and its values are merged in, and each returned row is passed to a stored
     * procedure, one call per row. Returns the number of procedure calls.
     */
    public int calcularCustoMedio(DadosCusto dadosCusto, JdbcWrapper jdbc) throws Exception {
        int qtdLinhas = 0;

        NativeSql queTGFCusMed = new NativeSql(jdbc);
        queTGFCusMed.loadSql(getClass(), "queTGFCusMed.sql");
        // The filter is merged before the alias rewrite, so its ALIAS names are bound to CUS as
        // well.
        poeFiltroNaQuery(queTGFCusMed.getSqlBuf(), dadosCusto.getFiltro());

        if (dadosCusto.getParamsFiltro() != null) {
            queTGFCusMed.addParameter(dadosCusto.getParamsFiltro());
        }

        StringUtils.replaceString("ALIAS.CODEMP", " CUS.CODEMP", queTGFCusMed.getSqlBuf(), true);
        StringUtils.replaceString("ALIAS.CODPROD", " CUS.CODPROD", queTGFCusMed.getSqlBuf(), true);
        StringUtils.replaceString("ALIAS.CODLOCAL", " CUS.CODLOCAL", queTGFCusMed.getSqlBuf(), true);
        StringUtils.replaceString("ALIAS.CONTROLE", " CUS.CONTROLE", queTGFCusMed.getSqlBuf(), true);
        StringUtils.replaceString(" CODPROD", " CUS.CODPROD", queTGFCusMed.getSqlBuf(), true);

        // The dates are sent as text produced by TimeUtils.formataDDMMYYYY, not as timestamps.
        queTGFCusMed.setNamedParameter("DTINI", TimeUtils.formataDDMMYYYY(dadosCusto.getDtIni()));
        queTGFCusMed.setNamedParameter("DTFIM", TimeUtils.formataDDMMYYYY(dadosCusto.getDtFim()));
        queTGFCusMed.setNamedParameter("CODEMP", BigDecimalUtil.getValueOrZero(dadosCusto.getCodEmp()));

        ResultSet rsQueTGFCusMed = null;
        try {

            rsQueTGFCusMed = queTGFCusMed.executeQuery();
            Connection conn = jdbc.getConnection();
            CallableStatement cstmt = null;
            // The counting variant is used only for dialect 0 with com.saldo.estoque.pela.contagem
            // set; otherwise STP_CALCULARCUSTOMEDIODIA runs.
            boolean buscarSaldoPelaContagem = MGECoreParameter.getParameterAsBoolean("com.saldo.estoque.pela.contagem");
            boolean calcularCustoMedioContagem = jdbc.getDialect() == 0 && buscarSaldoPelaContagem;
            while (rsQueTGFCusMed.next()) {
                if (calcularCustoMedioContagem) {
                    // A statement is prepared and closed for each row.
                    cstmt = conn.prepareCall("{call STP_CALCCUSMEDIOCONTAGEM(?,?,?,?,?)}");
                } else {
                    cstmt = conn.prepareCall("{call STP_CALCULARCUSTOMEDIODIA(?,?,?,?,?)}");
                }
                // Procedure arguments are date, company, product, location and control, in that
                // order.
                cstmt.setTimestamp(1, rsQueTGFCusMed.getTimestamp("DTATUAL"));
                cstmt.setBigDecimal(2, rsQueTGFCusMed.getBigDecimal("CODEMP"));
                cstmt.setBigDecimal(3, rsQueTGFCusMed.getBigDecimal("CODPROD"));
                cstmt.setBigDecimal(4, rsQueTGFCusMed.getBigDecimal("CODLOCAL"));
                cstmt.setString(5, rsQueTGFCusMed.getString("CONTROLE"));
                cstmt.execute();
                cstmt.close();
                qtdLinhas++;
            }

            return qtdLinhas;
        } finally {
            JdbcUtils.closeResultSet(rsQueTGFCusMed);
        }

    }

    /**
     * Adds ' AND filter ' before the first ORDER BY, or at the end when there is none; a null or
     * empty filter leaves the query unchanged. 'SELECT ... WHERE X = 1 ORDER BY A' with filter 'B
     * = 2' becomes 'SELECT ... WHERE X = 1 AND B = 2 ORDER BY A'. The query must already have a
     * WHERE, because the fragment starts with AND.
     */
    private void poeFiltroNaQuery(StringBuffer query, String filtro) {
        if (StringUtils.getEmptyAsNull(filtro) != null) {
            int indexOrder = query.indexOf("ORDER BY");
            filtro = new StringBuilder(" AND ").append(filtro).append(" ").toString();
            if (indexOrder == -1) {
                query.append(filtro);
            } else {
                query.insert(indexOrder, filtro);
            }
        }
    }

    /**
     * Evaluates items without pricing or average cost.
     */
    private Collection<String> calcularCustosNormais(DadosCusto dadosCusto, JdbcWrapper jdbc, Collection<PersistentLocalEntity> itensNota, Map cache) throws Exception {
        return calcularCustosNormais(dadosCusto, jdbc, itensNota, cache, false, false);
    }

    /**
     * Evaluates the items of the invoice in dadosCusto through the shared evaluator, optionally
     * recomputing average cost per item and updating prices, and returns the evaluator's warnings.
     * dadosCusto must carry nuNota and dtRef.
     */
    private Collection<String> calcularCustosNormais(DadosCusto dadosCusto, JdbcWrapper jdbc, Collection<PersistentLocalEntity> itensNota, Map cache, boolean booPrecifica, boolean calcularCustoMedio) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", dadosCusto.getNuNota());
        // Without per-company costing every item is costed under company 1, as getCodEmp does.
        BigDecimal codEmp = BigDecimal.ONE;
        // The evaluator is created once per instance, with the cache of the first call; later
        // calls reset it and do not use their own cache map.
        if (avalPrecoCusto == null) {
            avalPrecoCusto = new AvaliadorPrecoCusto(cache);
        } else {
            avalPrecoCusto.reset();
        }
        avalPrecoCusto.inicializaIndices(cabVO, jdbc);
        if (fCustoPorEmpresa) {
            // Transfers are costed under CODEMPNEGOC; other movements under the header's company.
            if ("T".equals(cabVO.asString("TIPMOV"))) {
                codEmp = cabVO.asBigDecimal("CODEMPNEGOC");
            } else {
                codEmp = cabVO.asBigDecimal("CODEMP");
            }
        }
        Timestamp dtCusto = dadosCusto.getDtRef();
        // dtHoje is today, raised to the cost date when that date is later; it ends the
        // average-cost range and dates price changes.
        Timestamp dtHoje = new Timestamp(TimeUtils.getToday());
        if (dtHoje.getTime() < dtCusto.getTime()) {
            dtHoje = dtCusto;
        }
        for (final PersistentLocalEntity itemNota : itensNota) {
            DynamicVO itemNotaVO = (DynamicVO) itemNota.getValueObject();

            // In cost simulation sessions QTDNEG is recomputed on the item value object as VLRTOT
            // / VLRUNIT: 150 / 7.5 gives 20.
            if (JapeSession.getPropertyAsBoolean("br.com.meldaria.cotacao.simulacao.custos", false)) {
                itemNotaVO.setProperty("QTDNEG", itemNotaVO.asBigDecimal("VLRTOT").divide(itemNotaVO.asBigDecimal("VLRUNIT"), BigDecimalUtil.MATH_CTX));
            }

            // Item keys are normalized with getCodLocal and getControle, so they match the keys of
            // stored cost rows.
            AvaliadorPrecoCusto.InfoAvaliadorPrecoCusto infoAvalPrecoCus = new AvaliadorPrecoCusto.InfoAvaliadorPrecoCusto(fCustoDecimal);
            infoAvalPrecoCus.setCodEmp(codEmp);
            infoAvalPrecoCus.setCodLocal(getCodLocal(itemNotaVO.asBigDecimalOrZero("CODLOCALORIG")));
            infoAvalPrecoCus.setItemNotaVO(itemNotaVO);
            infoAvalPrecoCus.setDtCusto(dtCusto);
            infoAvalPrecoCus.setDtCustoAnt(dadosCusto.getDtRefAnt());
            infoAvalPrecoCus.setControle(getControle(itemNotaVO.asString("CONTROLE")));
            infoAvalPrecoCus.setRecalcularCustos(dadosCusto.isRecalcular());
            infoAvalPrecoCus.setAtualEstTerc(itemNotaVO.asString("ATUALESTTERC"));
            infoAvalPrecoCus.setAtualEst(itemNotaVO.asBigDecimal("ATUALESTOQUE"));

            avalPrecoCusto.calcularCustoItem(infoAvalPrecoCus, jdbc);
            // Per-item average cost uses a filter written as literal SQL, with quotes in the
            // control doubled. With all three flags on, product 10, company 2, location 101 and
            // control O'X give ' CODPROD = 10 AND ALIAS.CODEMP = 2 AND ALIAS.CODLOCAL = 101 AND
            // ALIAS.CONTROLE = 'O''X''.
            if (calcularCustoMedio) {
                StringBuffer strFiltro = new StringBuffer();
                strFiltro.append(" CODPROD = ").append(itemNotaVO.asBigDecimal("CODPROD"));
                if (fCustoPorEmpresa) {
                    strFiltro.append(" AND ALIAS.CODEMP = ").append(codEmp);
                }
                if (fUsaLocalCusto) {
                    strFiltro.append(" AND ALIAS.CODLOCAL = ").append(infoAvalPrecoCus.getCodLocal());
                }
                if (fUsaControleCusto) {
                    strFiltro.append(" AND ALIAS.CONTROLE = '").append(StringUtils.duplicarAspasSimples(infoAvalPrecoCus.getControle())).append("'");
                }
                // When the previous date is earlier than the reference date, the range starts at
                // the previous date, so the days in between are recomputed too.
                if (dadosCusto.getDtRefAnt() != null && TimeUtils.compareOnlyDates(dadosCusto.getDtRef(), dadosCusto.getDtRefAnt()) > 0) {
                    dtCusto = dadosCusto.getDtRefAnt();
                }
                // These fields stay on dadosCusto after the call, so the caller sees the last
                // item's company, range and filter.
                dadosCusto.setCodEmp(codEmp);
                dadosCusto.setDtIni(dtCusto);
                dadosCusto.setDtFim(dtHoje);
                dadosCusto.setFiltro(strFiltro.toString());
                dadosCusto.setParamsFiltro(null);
                calcularCustoMedio(dadosCusto, jdbc);
                // dtCusto goes back to the reference date for the next item, and the evaluator
                // then reads the new average cost into the item's info.
                dtCusto = dadosCusto.getDtRef();
                avalPrecoCusto.setCustoMedio(infoAvalPrecoCus);
            }

            // The price takes effect on DTENTSAI, or on the date ComercialUtils derives from the
            // header when DTENTSAI is null.
            if (booPrecifica) {
                infoAvalPrecoCus.setDtAlter(dtHoje);
                infoAvalPrecoCus.setDtVigor(cabVO.asTimestamp("DTENTSAI") == null ? ComercialUtils.getDataVigorParaPrecoTabela(cabVO) : cabVO.asTimestamp("DTENTSAI"));
                infoAvalPrecoCus.setAlteraPreco(itemNotaVO.asString("ALTPRECO"));
                calcularPreco(infoAvalPrecoCus, avalPrecoCusto);
            }
        }
        return avalPrecoCusto.getMsgAvisos();
    }

    /**
     * Single-invoice form with no DadosCusto, so no company, date range or filter is added to the
     * query.
     */
    private void calcularCustosProdutosGenericos(BigDecimal nuNota, JdbcWrapper jdbc, boolean calcularCustoMedio) throws Exception {
        calcularCustosProdutosGenericos(null, Arrays.asList(nuNota), jdbc, calcularCustoMedio);
    }

    /**
     * Derives costs of generic products from the CustoItem rows of specific products in the given
     * invoices. TGFGXE maps each specific product (CODPRODESP) to its generic one, and
     * STP_CALCULARCUSTOPRODGENERICO runs for each row in date order. With calcularCustoMedio, one
     * DadosCusto per distinct product and range is gathered, and the generic average cost runs
     * after all rows. Nothing happens when the parameter is off or the list is empty.
     */
    private void calcularCustosProdutosGenericos(DadosCusto dadosCusto, Collection<BigDecimal> nuNotaCollection, JdbcWrapper jdbc, boolean calcularCustoMedio) throws Exception {
        if (paramUsaProdutoGenerico && !CollectionUtils.isEmpty(nuNotaCollection)) {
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
                // The invoice numbers are written into the SQL as an IN list built by SQLUtils.
                queCusProdGenerico.appendSql(SQLUtils.buildINClauseByValues("ITE.NUNOTA", nuNotaCollection)).appendSql(")");
                // A company of zero matches every company; the value is bound twice, for the two
                // ?.
                queCusProdGenerico.appendSql("    AND ( ? = 0 OR C.CODEMP = ? ) ");

                BigDecimal codEmp = dadosCusto != null ? BigDecimalUtil.getValueOrZero(dadosCusto.getCodEmp()) : BigDecimal.ZERO;

                queCusProdGenerico.addParameter(codEmp);
                queCusProdGenerico.addParameter(codEmp);

                if (dadosCusto != null) {

                    if (dadosCusto.getDtIni() != null && dadosCusto.getDtFim() != null) {
                        // Values are added in the order their clauses are appended: the company
                        // twice, the dates, then the filter values.
                        queCusProdGenerico.appendSql(" AND onlydate(C.DTATUAL) BETWEEN ? AND ? ");
                        queCusProdGenerico.addParameter(dadosCusto.getDtIni());
                        queCusProdGenerico.addParameter(dadosCusto.getDtFim());
                    }

                    // Filter aliases map to the CustoItem alias C, including a bare CODPROD.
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

                queCusProdGenerico.appendSql(" ORDER BY C.DTATUAL");

                Connection conn = jdbc.getConnection();
                ResultSet rs = null;
                CallableStatement cstmt = null;

                try {
                    rs = queCusProdGenerico.executeQuery();

                    // One prepared call serves every row; only its arguments change.
                    cstmt = conn.prepareCall("{call STP_CALCULARCUSTOPRODGENERICO(?,?,?,?,?)}");

                    ArrayList<DadosCusto> dadosCustosMediosProdutosGenericos = new ArrayList<DadosCusto>();
                    while (rs.next()) {
                        cstmt.setTimestamp(1, rs.getTimestamp("DTATUAL"));
                        cstmt.setBigDecimal(2, rs.getBigDecimal("CODEMP"));
                        cstmt.setBigDecimal(3, rs.getBigDecimal("CODPROD"));
                        cstmt.setBigDecimal(4, rs.getBigDecimal("CODLOCAL"));
                        cstmt.setString(5, rs.getString("CONTROLE"));
                        cstmt.execute();

                        if (calcularCustoMedio) {

                            Timestamp dtHoje = new Timestamp(TimeUtils.getToday());
                            // When dtRef is null, as on the batch path's clone, the first row's
                            // DTATUAL is stored on dadosCusto and reused for later rows: rows
                            // dated the 5th and the 9th both start their range on the 5th.
                            Timestamp dtCusto = dadosCusto.getDtRef();
                            if (dtCusto == null) {
                                dtCusto = rs.getTimestamp("DTATUAL");
                                dadosCusto.setDtRef(dtCusto);
                            }

                            // The range ends today, or at the cost date when that is later.
                            if (dtHoje.getTime() < dtCusto.getTime()) {
                                dtHoje = dtCusto;
                            }
                            // The average-cost filter targets the row's generic product as literal
                            // SQL; the company is the value bound above, which is zero when
                            // dadosCusto had none.
                            StringBuffer strFiltro = new StringBuffer();
                            strFiltro.append(" CODPROD = ").append(rs.getBigDecimal("CODPROD"));

                            if (fCustoPorEmpresa) {
                                strFiltro.append(" AND ALIAS.CODEMP = ").append(codEmp);
                            }

                            if (fUsaLocalCusto) {
                                strFiltro.append(" AND ALIAS.CODLOCAL = ").append(rs.getBigDecimal("CODLOCAL"));
                            }
                            if (fUsaControleCusto) {
                                strFiltro.append(" AND ALIAS.CONTROLE = '").append(StringUtils.duplicarAspasSimples(rs.getString("CONTROLE"))).append("'");
                            }

                            if (dadosCusto.getDtRefAnt() != null && TimeUtils.compareOnlyDates(dadosCusto.getDtRef(), dadosCusto.getDtRefAnt()) > 0) {
                                dtCusto = dadosCusto.getDtRefAnt();
                            }

                            dadosCusto.setCodProd(rs.getBigDecimal("CODPROD"));
                            dadosCusto.setCodEmp(codEmp);
                            dadosCusto.setDtIni(dtCusto);
                            dadosCusto.setDtFim(dtHoje);
                            dadosCusto.setFiltro(strFiltro.toString());
                            dadosCusto.setParamsFiltro(null);

                            // contains uses DadosCusto.equals, so a product with the same range
                            // and filter is queued once; a clone is stored because dadosCusto is
                            // overwritten on the next row.
                            if (!dadosCustosMediosProdutosGenericos.contains(dadosCusto)) {
                                dadosCustosMediosProdutosGenericos.add(dadosCusto.buildClone());
                            }

                        }
                    }

                    // Average costs run only after every generic cost row has been written.
                    for (DadosCusto dc : dadosCustosMediosProdutosGenericos) {
                        calcularCustosMediosProdutosGenericos(dc, jdbc);
                    }

                } finally {
                    JdbcUtils.closeStatement(cstmt);
                    JdbcUtils.closeResultSet(rs);
                }

            } finally {
                NativeSql.releaseResources(queCusProdGenerico);
            }

        }
    }

    /**
     * Runs STP_CALCCUSTOMEDIOPRODGENERICO for each distinct date and key of the TGFCUS rows of
     * specific products, in date order, passing the generic product in place of the specific one.
     */
    private void calcularCustosMediosProdutosGenericos(DadosCusto dadosCusto, JdbcWrapper jdbc) throws Exception {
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
            // Manual rows (AUTOMATICO 'N') that already hold any non-zero average cost are left
            // out; automatic rows, and manual rows whose three averages are all zero, are
            // included.
            queCusMedioProdGenerico.appendSql("    AND NOT ( C.AUTOMATICO = 'N' AND ( C.CUSMEDICM <> 0 OR C.CUSSEMICM <> 0 OR C.CUSMED <> 0 ) )");

            // With a null dadosCusto only the company test, with zero, is applied.
            BigDecimal codEmp = dadosCusto != null ? BigDecimalUtil.getValueOrZero(dadosCusto.getCodEmp()) : BigDecimal.ZERO;
            queCusMedioProdGenerico.addParameter(codEmp);
            queCusMedioProdGenerico.addParameter(codEmp);

            if (dadosCusto != null) {

                if (dadosCusto.getDtIni() != null && dadosCusto.getDtFim() != null) {
                    queCusMedioProdGenerico.appendSql(" AND onlydate(C.DTATUAL) BETWEEN ? AND ? ");
                    queCusMedioProdGenerico.addParameter(dadosCusto.getDtIni());
                    queCusMedioProdGenerico.addParameter(dadosCusto.getDtFim());
                }

                // ALIAS names map to C, but a bare CODPROD maps to PRG.CODPROD, so the filter '
                // CODPROD = 7' built in calcularCustosProdutosGenericos selects rows whose generic
                // product is 7.
                if (dadosCusto.getFiltro() != null) {
                    queCusMedioProdGenerico.appendSql(" AND ").appendSql(dadosCusto.getFiltro());
                    StringUtils.replaceString("ALIAS.CODEMP", " C.CODEMP", queCusMedioProdGenerico.getSqlBuf(), true);
                    StringUtils.replaceString("ALIAS.CODPROD", " C.CODPROD", queCusMedioProdGenerico.getSqlBuf(), true);
                    StringUtils.replaceString("ALIAS.CODLOCAL", " C.CODLOCAL", queCusMedioProdGenerico.getSqlBuf(), true);
                    StringUtils.replaceString("ALIAS.CONTROLE", " C.CONTROLE", queCusMedioProdGenerico.getSqlBuf(), true);
                    StringUtils.replaceString(" CODPROD", " PRG.CODPROD", queCusMedioProdGenerico.getSqlBuf(), true);
                }

                if (dadosCusto.getParamsFiltro() != null) {
                    queCusMedioProdGenerico.addParameter(dadosCusto.getParamsFiltro());
                }

            }

            queCusMedioProdGenerico.appendSql(" ORDER BY C.DTATUAL");

            Connection conn = jdbc.getConnection();
            ResultSet rs = null;
            CallableStatement cstmt = null;

            try {
                rs = queCusMedioProdGenerico.executeQuery();

                cstmt = conn.prepareCall("{call STP_CALCCUSTOMEDIOPRODGENERICO(?,?,?,?,?)}");

                while (rs.next()) {
                    cstmt.setTimestamp(1, rs.getTimestamp("DTATUAL"));
                    cstmt.setBigDecimal(2, rs.getBigDecimal("CODEMP"));
                    cstmt.setBigDecimal(3, rs.getBigDecimal("CODPROD"));
                    cstmt.setBigDecimal(4, rs.getBigDecimal("CODLOCAL"));
                    cstmt.setString(5, rs.getString("CONTROLE"));
                    cstmt.execute();
                }

            } finally {
                JdbcUtils.closeStatement(cstmt);
                JdbcUtils.closeResultSet(rs);
            }

        } finally {
            NativeSql.releaseResources(queCusMedioProdGenerico);
        }

    }

    /**
     * Prices one evaluated item. The formula comes from the company when per-company costing is on
     * and the company defines one, otherwise from the product; the target table is the company's
     * CODTABCALC, or 0 without per-company costing.
     */
    private void calcularPreco(AvaliadorPrecoCusto.InfoAvaliadorPrecoCusto info, AvaliadorPrecoCusto avalPrecoCusto) throws Exception {
        BigDecimal codForm = null;
        BigDecimal codTab = BigDecimal.ZERO;
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO itemNotaVO = info.getItemNotaVO();
        DynamicVO prodVO = itemNotaVO.asDymamicVO("Produto");
        // SE CALCULA MÚLTIPLAS EMPRESAS, TEM QUE BUSCAR A FORMULA DA TAB
        // DA EMPRESA CORRETA
        if (fCustoPorEmpresa) {
            DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[]{info.getCodEmp()});
            codTab = empVO.asBigDecimalOrZero("CODTABCALC");
            if (empVO.asBigDecimal("CODFORMPREC") == null) {
                codForm = prodVO.asBigDecimalOrZero("CODFORMPREC");
            } else {
                codForm = empVO.asBigDecimalOrZero("CODFORMPREC");
            }
        } else {
            codForm = prodVO.asBigDecimalOrZero("CODFORMPREC");
        }

        DynamicVO formulaPrecifVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("FormulaPrecificacao", new Object[]{codForm});
        String formulaPrecoTab = formulaPrecifVO.asString("FORPRECOTAB");

        AvaliadorPrecoCusto.InfoAtualizacaoPreco infoPreco = new AvaliadorPrecoCusto.InfoAtualizacaoPreco();
        infoPreco.codTab = codTab;
        infoPreco.altPreco = info.getAlteraPreco();
        infoPreco.codProd = prodVO.asBigDecimal("CODPROD");
        infoPreco.nuNota = itemNotaVO.asBigDecimal("NUNOTA");
        infoPreco.numItem = itemNotaVO.asBigDecimal("SEQUENCIA");
        infoPreco.codLocal = getCodLocalPreco(info.getCodLocal());
        infoPreco.controle = info.getControle();
        infoPreco.dtVigor = info.getDtVigor();
        infoPreco.dtAlter = info.getDtAlter();

        // Without a table-price formula the price is cost / (1 - margin / 100), rounded to the
        // product's DECVLR places: cost 60 and margin 25 give 60 / 0.75 = 80.
        if (StringUtils.getEmptyAsNull(formulaPrecoTab) == null) {
            double margLucro = prodVO.asDouble("MARGLUCRO");
            infoPreco.preco = BigDecimalUtil.getRoundedDouble(info.getCusGerCal() / (1 - margLucro / 100), prodVO.asInt("DECVLR"));
        } else {
            double preco = 0;
            try {
                // The formula result is parsed from its text; a NumberFormatException leaves the
                // price at 0.
                preco = BigDecimalUtil.valueOf(avalPrecoCusto.avaliarFormula(formulaPrecoTab).toString()).doubleValue();
            } catch (NumberFormatException nmfe) {
            }
            infoPreco.preco = BigDecimalUtil.getRoundedDouble(preco, prodVO.asInt("DECVLR"));
        }
        // The price is written for the product and then passed on to its family.
        avalPrecoCusto.atualizarPreco(infoPreco);
        avalPrecoCusto.atualizarPrecoFamilia(infoPreco);
    }

    /**
     * Returns CUSGER of the cost row for the key at the latest DTATUAL not after dtAtual, or 0
     * when there is none. The key parts are normalized first, so without per-company costing
     * company 1 is searched whatever codEmp is passed.
     */
    public double getCusto(BigDecimal codProd, BigDecimal codEmp, BigDecimal codLocal, String controle, Timestamp dtAtual) throws Exception {
        Collection<Object> params = new ArrayList<Object>();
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
        // Values follow the placeholders: product, company, location, control, date.
        params.add(codProd);
        params.add(getCodEmp(codEmp));
        params.add(getCodLocal(codLocal));
        params.add(getControle(controle));
        params.add(dtAtual);

        FinderWrapper finder = new FinderWrapper("Custo", where.toString(), params.toArray());
        Collection<DynamicVO> custos = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
        if (!custos.isEmpty()) {
            return custos.iterator().next().asDouble("CUSGER");
        }
        return 0;
    }

    /**
     * Maps fDtPAtuCust to the header column that dates costs; the value 2 and any value not listed
     * give DTMOV.
     */
    public String getNomeCampoDtCusto() {
        String strDtCusto = null;
        // DATA PARA ATUALIZAR CUSTO
        switch (fDtPAtuCust) {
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
                break;
        }

        // CUSTO COM HORA USA A HORA DE ENTRADA/SAÍDA
        if (booCustoComHora) {
            strDtCusto = "HRENTSAI";
        }
        return strDtCusto;
    }

    /**
     * Builds a new query on each call, without caching. When a key part is off, its join
     * conditions are blanked out by exact text, so the SQL file must contain these strings exactly
     * as written here or the conditions stay.
     */
    public NativeSql abreQueSomaCustoFormula(JdbcWrapper jdbc) throws Exception {
        NativeSql queSomaCustoFormula = new NativeSql(jdbc);
        queSomaCustoFormula.setReuseStatements(true);
        queSomaCustoFormula.loadSql(getClass(), "queSomaCustoFormula.sql");
        if (!fUsaLocalCusto) {
            StringUtils.replaceString("AND CUS.CODLOCAL = ICP.CODLOCALMP", " ", queSomaCustoFormula.getSqlBuf(), false);
            StringUtils.replaceString("AND CN.CODLOCAL = CUS.CODLOCAL", " ", queSomaCustoFormula.getSqlBuf(), false);
        }
        if (!fUsaControleCusto) {
            StringUtils.replaceString("AND CUS.CONTROLE = ICP.CONTROLEMP", " ", queSomaCustoFormula.getSqlBuf(), false);
            StringUtils.replaceString("AND CN.CONTROLE = CUS.CONTROLE", " ", queSomaCustoFormula.getSqlBuf(), false);
        }
        if (!fCustoPorEmpresa) {
            StringUtils.replaceString("AND CN.CODEMP = CUS.CODEMP", " ", queSomaCustoFormula.getSqlBuf(), false);
        }
        return queSomaCustoFormula;
    }

    /**
     * Same approach as abreQueSomaCustoFormula, for queUltCus.sql, also new on each call; named
     * parameters of the removed conditions need no values.
     */
    public NativeSql abreQueUltCus(JdbcWrapper jdbc) throws Exception {
        NativeSql queUltCus = new NativeSql(jdbc);
        queUltCus.setReuseStatements(true);
        queUltCus.loadSql(getClass(), "queUltCus.sql");
        if (!fUsaLocalCusto) {
            StringUtils.replaceString("AND CUS.CODLOCAL = :CODLOCAL", " ", queUltCus.getSqlBuf(), false);
            StringUtils.replaceString("AND CN.CODLOCAL = :CODLOCAL", " ", queUltCus.getSqlBuf(), false);
        }
        if (!fUsaControleCusto) {
            StringUtils.replaceString("AND CUS.CONTROLE = :CONTROLE", " ", queUltCus.getSqlBuf(), false);
            StringUtils.replaceString("AND CN.CONTROLE = :CONTROLE", " ", queUltCus.getSqlBuf(), false);
        }

        if (!fCustoPorEmpresa) {
            StringUtils.replaceString("AND CUS.CODEMP = :CODEMP", " ", queUltCus.getSqlBuf(), false);
            StringUtils.replaceString("AND CN.CODEMP = :CODEMP", " ", queUltCus.getSqlBuf(), false);
        }
        return queUltCus;
    }

    /**
     * Built on the first call with that call's JdbcWrapper and reused afterwards with its
     * parameters cleared. Callers bind CODEMP, CODLOCAL and CONTROLE only when the matching flag
     * is on, because otherwise those conditions were cut out of the text here.
     */
    public NativeSql abreQueTGFCUS(JdbcWrapper jdbc) throws Exception {
        if (queTGFCUS == null) {
            queTGFCUS = new NativeSql(jdbc);
            queTGFCUS.loadSql(getClass(), "PrecoCustoHelper_queTgfCus.sql");
            queTGFCUS.setReuseStatements(true);

            if (!fUsaLocalCusto) {
                StringUtils.replaceString("AND CUS.CODLOCAL = :CODLOCAL", " ", queTGFCUS.getSqlBuf(), false);
                StringUtils.replaceString("AND CN.CODLOCAL = :CODLOCAL", " ", queTGFCUS.getSqlBuf(), false);
            }

            if (!fUsaControleCusto) {
                StringUtils.replaceString("AND CUS.CONTROLE = :CONTROLE", " ", queTGFCUS.getSqlBuf(), false);
                StringUtils.replaceString("AND CN.CONTROLE = :CONTROLE", " ", queTGFCUS.getSqlBuf(), false);
            }

            if (!fCustoPorEmpresa) {
                StringUtils.replaceString("AND CUS.CODEMP = :CODEMP", " ", queTGFCUS.getSqlBuf(), false);
                StringUtils.replaceString("AND CN.CODEMP = :CODEMP", " ", queTGFCUS.getSqlBuf(), false);
            }
        } else {
            queTGFCUS.cleanParameters();
        }
        return queTGFCUS;
    }

    /**
     * Cached like abreQueTGFCUS. Besides dropping key conditions, it swaps the condition
     * CAB.CODTIPOPER = 0 for the operation types listed in
     * mge.top.para.procurar.cotacao.cst.devolucao, when that parameter is not empty.
     */
    public NativeSql abreQueCustoTOP(JdbcWrapper jdbc) throws Exception {

        if (queCustoTOP == null) {
            queCustoTOP = new NativeSql(jdbc);
            queCustoTOP.loadSql(getClass(), "PrecoCustoHelper_queCustoTOP.sql");

            if (!fUsaLocalCusto) {
                StringUtils.replaceString("AND ITE.CODLOCALORIG = :CODLOCAL", " ", queCustoTOP.getSqlBuf(), false);
            }

            if (!fUsaControleCusto) {
                StringUtils.replaceString("AND ITE.CONTROLE = :CONTROLE", " ", queCustoTOP.getSqlBuf(), false);
            }

            if (!fCustoPorEmpresa) {

                StringUtils.replaceString("AND ITE.CODEMP = :CODEMP", " ", queCustoTOP.getSqlBuf(), false);
            }

            String topsParaBuscarCotacao = MGECoreParameter.getParameter("mge.top.para.procurar.cotacao.cst.devolucao").toString();

            if (StringUtils.getEmptyAsNull(topsParaBuscarCotacao) != null) {
                StringUtils.replaceString("AND CAB.CODTIPOPER = 0", new StringBuilder("AND CAB.CODTIPOPER IN (").append(topsParaBuscarCotacao).append(")").toString(), queCustoTOP.getSqlBuf(), false);
            }
        } else {
            queCustoTOP.cleanParameters();
        }

        return queCustoTOP;

    }

    /**
     * Cached like abreQueTGFCUS. The PERIODO marker becomes a range on DTNEG, or on the configured
     * date column passed with DTNEG to nullValue; strDtCusto is fixed at construction, so the
     * cached text stays consistent.
     */
    public NativeSql abreQueCusTresMeses(JdbcWrapper jdbc) throws Exception {
        if (queCusTresMeses == null) {
            queCusTresMeses = new NativeSql(jdbc);
            queCusTresMeses.loadSql(getClass(), "PrecoCustoHelper_queCusTresMeses.sql");
            if (!fUsaLocalCusto) {
                StringUtils.replaceString("AND ITE.CODLOCALORIG = :CODLOCAL", " ", queCusTresMeses.getSqlBuf(), false);
            }
            if (!fUsaControleCusto) {
                StringUtils.replaceString("AND ITE.CONTROLE = :CONTROLE", " ", queCusTresMeses.getSqlBuf(), false);
            }
            if (!fCustoPorEmpresa) {
                StringUtils.replaceString("AND ITE.CODEMP = :CODEMP", " ", queCusTresMeses.getSqlBuf(), false);
            }
            if ("DTNEG".equals(strDtCusto)) {
                StringUtils.replaceString("/*PERIODO*/", "DTNEG BETWEEN :DTINIC AND :DTFIM", queCusTresMeses.getSqlBuf(), false);
            } else {
                // The column name is placed in double quotes, giving nullValue( "DTENTSAI" ,DTNEG)
                // when the date setting is 1 without hour costing.
                StringUtils.replaceString("/*PERIODO*/", String.format("nullValue( \"%s\" ,DTNEG) BETWEEN :DTINIC AND :DTFIM", strDtCusto), queCusTresMeses.getSqlBuf(), false);
            }
        } else {
            queCusTresMeses.cleanParameters();
        }
        return queCusTresMeses;
    }

    /**
     * Later calls to calcularPrecosTabela use this filter's compiled criteria.
     */
    public void setPersonalFilter(PersonalizedFilter filter) {
        personalFilter = filter;
    }

    /**
     * Rebuilds table prices from one company's costs in a date range and returns how many price
     * rows atualizarPreco reported as changed. Rows are ordered by product, location and control,
     * newest date first, so the first row of each key holds the newest cost and later rows of that
     * key are skipped. Runs on its own session.
     */
    public int calcularPrecosTabela(InfoPrecoTabela info) throws Exception {
        JdbcWrapper jdbc = null;
        I18nManager i18n = I18nManager.getInstance();
        int changedLines = 0;
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            EntityDAO.CompiledCriteria compiledCriteria = null;
            if (personalFilter != null) {
                compiledCriteria = personalFilter.compiledCriteria;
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
            // The custom criteria may add tables to FROM and conditions to WHERE; its values are
            // added after the named parameters.
            if (compiledCriteria != null && !StringUtils.isEmpty(compiledCriteria.getFrom())) {
                natSql.appendSql(compiledCriteria.getFrom());
            }
            natSql.appendSql(" WHERE ");
            natSql.appendSql(" \t\tCUS.CODPROD <> 0");
            natSql.appendSql(" \t\tAND CUS.CODPROD = TGFPRO.CODPROD");
            natSql.appendSql(" \t\tAND CUS.DTATUAL BETWEEN :DTINI AND :DTFIM");
            natSql.appendSql(" \t\tAND CUS.CODEMP = :CODEMP");
            // With usaCusProdPai, family children are left out, so only parent and standalone
            // products are priced here.
            if (info.usaCusProdPai) {
                natSql.appendSql(" AND NOT EXISTS (SELECT 1 FROM TGFFAM FAM WHERE FAM.CODPRODFILHO = CUS.CODPROD) ");
            }
            if (compiledCriteria != null && !StringUtils.isEmpty(compiledCriteria.getWhere())) {
                natSql.appendSql(" AND ");
                natSql.appendSql(compiledCriteria.getWhere());
            }
            natSql.appendSql(" ORDER BY");
            natSql.appendSql(" \t\tCUS.CODPROD, CUS.CODLOCAL, CUS.CONTROLE, CUS.DTATUAL DESC");

            natSql.setNamedParameter("DTINI", info.dtIni);
            natSql.setNamedParameter("DTFIM", info.dtFim);
            natSql.setNamedParameter("CODEMP", info.codEmp);
            if (compiledCriteria != null) {
                natSql.addParameter(compiledCriteria.getParams());
            }
            ResultSet rs = null;
            try {
                rs = natSql.executeQuery();
                BigDecimal codProd = BigDecimal.ZERO;
                BigDecimal codLocal = BigDecimal.ZERO;
                String controle = "";
                String formPrecUsu = null;
                // A formula chosen by the caller, when it has text, overrides the products' own
                // formulas.
                if (info.codForm != null && info.codForm.intValue() != 0) {
                    DynamicVO formPrecVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("FormulaPrecificacao", info.codForm);
                    if (!StringUtils.isEmpty(formPrecVO.asString("FORPRECOTAB"))) {
                        formPrecUsu = formPrecVO.asString("FORPRECOTAB");
                    }
                }
                // The evaluator knows QUEGRUPO, QUEEMP and QUEPROD as entity types and
                // CasasDecimais as the cost decimals; the other variables are set for each row.
                AvaliadorFormula aval = new AvaliadorFormula();
                Map cacheAvaliador = new HashMap();
                EntityDAO produtoDAO = dwfEntityFacade.getDAOInstance("Produto");
                EntityDAO empresaDAO = dwfEntityFacade.getDAOInstance("EmpresaFinanceiro");
                EntityDAO grupoProdutoDAO = dwfEntityFacade.getDAOInstance("GrupoProduto");
                aval.registryType("QUEGRUPO", grupoProdutoDAO);
                aval.registryType("QUEEMP", empresaDAO);
                aval.registryType("QUEPROD", produtoDAO);
                aval.set("CasasDecimais", fCustoDecimal);

                // Deduplication compares the price-level keys: without price by location or
                // control, locations and controls collapse to 0 and a space, so only the first row
                // of a product is used. Rows (5, location 1, day 2), (5, location 1, day 1) and
                // (5, location 2, day 3) keep only the first.
                while (rs.next()) {
                    // VAI BUSCAR PRIMEIRO O ULTIMO REGISTRO E IGNORAR OS REPETIDOS
                    if (rs.getBigDecimal("CODPROD").equals(codProd) && getControlePreco(rs.getString("CONTROLE")).equals(controle) && getCodLocalPreco(rs.getBigDecimal("CODLOCAL")).equals(codLocal)) {
                        continue;
                    } else {
                        codProd = rs.getBigDecimal("CODPROD");
                        codLocal = getCodLocalPreco(rs.getBigDecimal("CODLOCAL"));
                        controle = getControlePreco(rs.getString("CONTROLE"));
                    }
                    // Without a caller formula the product's CODFORMPREC formula is used when it
                    // has text; otherwise the margin calculation below applies.
                    String formPrec = formPrecUsu;
                    if (formPrec == null) {
                        BigDecimal codFormProd = rs.getBigDecimal("CODFORMPREC");
                        if (codFormProd != null) {
                            DynamicVO formPrecVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("FormulaPrecificacao", codFormProd);
                            if (!StringUtils.isEmpty(formPrecVO.asString("FORPRECOTAB"))) {
                                formPrec = formPrecVO.asString("FORPRECOTAB");
                            }
                        }
                    }
                    DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", codProd);
                    DynamicVO grupoProdVO = produtoVO.asDymamicVO("GrupoProduto");
                    DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", rs.getBigDecimal("CODEMP"));
                    double preco = 0;
                    if (formPrec != null) {
                        // Formula aliases are normalized to the registered type names: queGrupo.
                        // becomes QUEGRUPO., queEmp. becomes QUEEMP., and queProd., QUETGFPRO. and
                        // queTGFPRO. become QUEPROD.
                        formPrec = formPrec.replaceAll("queGrupo\\.", "QUEGRUPO.");
                        formPrec = formPrec.replaceAll("queEmp\\.", "QUEEMP.");
                        formPrec = formPrec.replaceAll("queProd\\.", "QUEPROD.");
                        formPrec = formPrec.replaceAll("QUETGFPRO\\.", "QUEPROD.");
                        formPrec = formPrec.replaceAll("queTGFPRO\\.", "QUEPROD.");
                        aval.instantiateType("QUEPROD", produtoDAO, produtoVO);
                        aval.instantiateType("QUEGRUPO", grupoProdutoDAO, grupoProdVO);
                        aval.instantiateType("QUEEMP", empresaDAO, empresaVO);
                        // The cost columns of the current row are exposed to the formula under
                        // these variable names.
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
                        // A margin of 100% or more is rejected because the divisor 1 - margin /
                        // 100 would be zero or negative; 100 would mean division by zero.
                        if (rs.getDouble("MARGLUCRO") >= 100.0D) {
                            StringBuilder msgConfigMargemLucroProd = new StringBuilder();
                            msgConfigMargemLucroProd.append(i18n.getDescricao(jdbc, "msgProdutoMargemLucro1", "O produto "));
                            msgConfigMargemLucroProd.append(codProd);
                            msgConfigMargemLucroProd.append(i18n.getDescricao(jdbc, "msgProdutoMargemLucro2", " está com uma margem de lucro incorreta. A margem de lucro representa o percentual do preço que é reservado ao lucro e o preço não pode ser composto exclusivamente pelo lucro. Defina uma margem menor que 100%."));
                            throw new MGEModelException(msgConfigMargemLucroProd.toString());
                        }
                        // Cost 60 and margin 25 give 60 / 0.75 = 80.
                        preco = rs.getDouble("CUSGER") / (1 - rs.getDouble("MARGLUCRO") / 100);
                    }

                    // Prices here are rounded to the cost decimals, not to the product's DECVLR
                    // used by calcularPreco.
                    preco = BigDecimalUtil.getRoundedDouble(preco, fCustoDecimal);

                    String strAltPreco = "";

                    if (booAltPrecIgual) {
                        strAltPreco = rs.getString("ALTPRECO");
                    }

                    // A new evaluator for each row, sharing one cache for the whole run.
                    AvaliadorPrecoCusto avalPrecoCusto = new AvaliadorPrecoCusto(cacheAvaliador);
                    AvaliadorPrecoCusto.InfoAtualizacaoPreco infoAtualPreco = new AvaliadorPrecoCusto.InfoAtualizacaoPreco();
                    infoAtualPreco.codProd = codProd;
                    infoAtualPreco.codLocal = codLocal;
                    infoAtualPreco.preco = preco;
                    infoAtualPreco.controle = controle;
                    infoAtualPreco.dtVigor = info.dtVigor;
                    infoAtualPreco.dtAlter = info.dtAlter;
                    infoAtualPreco.altPreco = strAltPreco;
                    infoAtualPreco.codTab = info.codTab;
                    // Only updates that atualizarPreco reports as done are counted.
                    if (avalPrecoCusto.atualizarPreco(infoAtualPreco)) {
                        changedLines++;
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
     * Returns the cost basis of a returned item, unit cost times QTDNEG rounded to the cost
     * decimals, or zero when the operation type does not set USACUSMEDBASEST. The item's earlier
     * CustoDevolucao rows are removed, and the latest variable cost of the key is weighted by the
     * entries of the three months before the header date, with each entry recorded as a
     * CustoDevolucao row. Without a positive result the first quote row of abreQueCustoTOP is
     * used, and an exception is raised when there is none.
     */
    public BigDecimal getCustoMedioUltimosTresMeses(ItemNotaVO itemVO, DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception {
        if (!cabVO.asDymamicVO("TipoOperacao").asBoolean("USACUSMEDBASEST")) {
            return BigDecimal.ZERO;
        }
        JdbcWrapper jdbc = null;
        try {
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            // Earlier records of this item are removed first, so a recalculation does not
            // duplicate them.
            dwfEntityFacade.removeByCriteria(new FinderWrapper("CustoDevolucao", "this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[]{itemVO.getNUNOTA(), itemVO.getSEQUENCIA()}));
            double custo = 0;
            double custoTotal = 0;
            double qtdEntradaTotal = 0;
            NativeSql queTGFCUS = abreQueTGFCUS(jdbc);
            queTGFCUS.setNamedParameter("CODPROD", itemVO.getCODPROD());
            // Only the key parts that stay in the query text get values.
            if (fCustoPorEmpresa) {
                queTGFCUS.setNamedParameter("CODEMP", cabVO.asBigDecimalOrZero("CODEMP"));
            }
            if (fUsaLocalCusto) {
                queTGFCUS.setNamedParameter("CODLOCAL", itemVO.getCODLOCALORIG());
            }
            if (fUsaControleCusto) {
                queTGFCUS.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(itemVO.getCONTROLE()));
            }
            ResultSet rsetQueTGFCUS = null;
            ResultSet rsetCusTresMeses = null;
            try {
                rsetQueTGFCUS = queTGFCUS.executeQuery();
                if (rsetQueTGFCUS.next()) {

                    // CUSVARIAVEL comes from the first row of the cost query and weighs every
                    // entry alike.
                    double custoVariavel = rsetQueTGFCUS.getDouble("CUSVARIAVEL");
                    NativeSql queCusTresMeses = abreQueCusTresMeses(jdbc);
                    queCusTresMeses.setNamedParameter("CODPROD", itemVO.getCODPROD());
                    Timestamp dtFim = null;
                    // The window ends on the configured date column, or on DTNEG when DTNEG is the
                    // configured one or the header has no value in that column, and starts three
                    // months earlier.
                    if ("DTNEG".equals(strDtCusto) || cabVO.asTimestamp(strDtCusto) == null) {
                        queCusTresMeses.setNamedParameter("DTINIC", new Timestamp(TimeUtils.add(cabVO.asTimestamp("DTNEG").getTime(), -3, Calendar.MONTH)));
                        dtFim = cabVO.asTimestamp("DTNEG");
                    } else {
                        queCusTresMeses.setNamedParameter("DTINIC", new Timestamp(TimeUtils.add(cabVO.asTimestamp(strDtCusto).getTime(), -3, Calendar.MONTH)));
                        dtFim = cabVO.asTimestamp(strDtCusto);
                    }

                    // A date at midnight is widened to the end of that day so the whole day's
                    // entries count: 10/03 00:00 becomes the end of 10/03.
                    if (dtFim.getTime() == TimeUtils.clearTime(dtFim.getTime())) {
                        queCusTresMeses.setNamedParameter("DTFIM", new Timestamp(TimeUtils.getDayEnd(dtFim.getTime())));
                    } else {
                        queCusTresMeses.setNamedParameter("DTFIM", dtFim);
                    }

                    if (fCustoPorEmpresa) {
                        queCusTresMeses.setNamedParameter("CODEMP", cabVO.asBigDecimalOrZero("CODEMP"));
                    }
                    if (fUsaLocalCusto) {
                        queCusTresMeses.setNamedParameter("CODLOCAL", itemVO.getCODLOCALORIG());
                    }
                    if (fUsaControleCusto) {
                        queCusTresMeses.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(itemVO.getCONTROLE()));
                    }
                    rsetCusTresMeses = queCusTresMeses.executeQuery();
                    while (rsetCusTresMeses.next()) {
                        // Each row's quantity is ENTRADAS plus ENTCOMPLEM. Since the same variable
                        // cost weighs every row, the average equals that cost once any positive
                        // quantity is found: cost 12 with entries 5 and 3 gives 96 / 8 = 12.
                        double qtdEntradas = rsetCusTresMeses.getDouble("ENTRADAS") + rsetCusTresMeses.getDouble("ENTCOMPLEM");
                        custoTotal += custoVariavel * qtdEntradas;
                        qtdEntradaTotal += qtdEntradas;

                        // One CustoDevolucao row per entry links the return item to the entry's
                        // invoice and item, dated by the cost row.
                        DadosCustoDevolucao dadosCustoDev = new DadosCustoDevolucao();
                        dadosCustoDev.nuNota = itemVO.getNUNOTA();
                        dadosCustoDev.sequencia = itemVO.getSEQUENCIA();
                        dadosCustoDev.nuNotaOrig = rsetCusTresMeses.getBigDecimal("NUNOTA");
                        dadosCustoDev.sequenciaOrig = rsetCusTresMeses.getBigDecimal("SEQUENCIA");
                        dadosCustoDev.dhCusto = rsetQueTGFCUS.getTimestamp("DTATUAL");
                        dadosCustoDev.vlrCus = BigDecimal.valueOf(custoVariavel);
                        saveCustoDevolucao(dwfEntityFacade, dadosCustoDev, itemVO);
                    }
                }
            } finally {
                JdbcUtils.closeResultSet(rsetQueTGFCUS);
                JdbcUtils.closeResultSet(rsetCusTresMeses);
            }
            if (qtdEntradaTotal > 0) {
                custo = custoTotal / qtdEntradaTotal;
            }

            // Fallback when no positive cost came out: the quote query looks back the number of
            // days in mge.dias.para.procurar.cotacao.cst.devolucao from the header's configured
            // date column and takes VLRUNIT of its first row.
            if (custo <= 0) {
                int diasProcurarCotacao = MGECoreParameter.getParameterAsInt("mge.dias.para.procurar.cotacao.cst.devolucao");
                NativeSql sqlQueCustoTOP = abreQueCustoTOP(jdbc);
                sqlQueCustoTOP.setNamedParameter("DATINI", new Timestamp(TimeUtils.add(cabVO.asTimestamp(strDtCusto).getTime(), -1 * diasProcurarCotacao, Calendar.DATE)));
                sqlQueCustoTOP.setNamedParameter("CODEMP", cabVO.asBigDecimalOrZero("CODEMP"));
                sqlQueCustoTOP.setNamedParameter("CODPROD", itemVO.getCODPROD());
                ResultSet rsetQueCustoTOP = null;
                try {
                    rsetQueCustoTOP = sqlQueCustoTOP.executeQuery();
                    if (rsetQueCustoTOP.next()) {
                        custo = rsetQueCustoTOP.getDouble("VLRUNIT");
                    }
                    // Without a cost or a quote the operation fails, and the message names the
                    // parameters to check.
                    if (custo <= 0) {
                        throw new PersistenceException("Não encontramos o Custo ou a Cotação para calcular a Base da ST. Verifique os custos do produto ou os parâmetros COTCSTDEVTOP e COTCSTDEVDIA");
                    }
                    DadosCustoDevolucao dadosCustoDev = new DadosCustoDevolucao();
                    dadosCustoDev.nuNota = itemVO.getNUNOTA();
                    dadosCustoDev.sequencia = itemVO.getSEQUENCIA();
                    // A quote record has no original invoice or item (both zero) and carries the
                    // quote's invoice in numCotacao.
                    dadosCustoDev.nuNotaOrig = BigDecimal.ZERO;
                    dadosCustoDev.sequenciaOrig = BigDecimal.ZERO;
                    dadosCustoDev.dhCusto = rsetQueCustoTOP.getTimestamp(strDtCusto);
                    dadosCustoDev.vlrCus = BigDecimal.valueOf(custo);
                    dadosCustoDev.numCotacao = rsetQueCustoTOP.getBigDecimal("NUNOTA");
                    saveCustoDevolucao(dwfEntityFacade, dadosCustoDev, itemVO);
                } finally {
                    JdbcUtils.closeResultSet(rsetQueCustoTOP);
                }
            }
            // Unit cost 12 and QTDNEG 4 give 48, rounded to the cost decimals.
            return BigDecimalUtil.getRounded(custo * itemVO.getQTDNEG().doubleValue(), fCustoDecimal);
        } finally {
            if (jdbc != null) {
                jdbc.closeSession();
            }
        }
    }

    /**
     * Writes one CustoDevolucao. When the item is not yet persisted (no primary key), the record
     * is added to the item's CustoDevolucao collection, created if missing, so it is saved with
     * the item; otherwise, or when itemVO is null, the entity is created directly.
     */
    private void saveCustoDevolucao(EntityFacade dwfEntityFacade, DadosCustoDevolucao dadosCustoDev, ItemNotaVO itemVO) throws Exception {
        DynamicVO custoDevolucaoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CustoDevolucao");
        custoDevolucaoVO.setProperty("NUNOTA", dadosCustoDev.nuNota);
        custoDevolucaoVO.setProperty("SEQUENCIA", dadosCustoDev.sequencia);
        custoDevolucaoVO.setProperty("NUNOTAORIG", dadosCustoDev.nuNotaOrig);
        custoDevolucaoVO.setProperty("SEQUENCIAORIG", dadosCustoDev.sequenciaOrig);
        custoDevolucaoVO.setProperty("DHCUSTO", dadosCustoDev.dhCusto);
        custoDevolucaoVO.setProperty("VLRCUS", dadosCustoDev.vlrCus);
        if (dadosCustoDev.numCotacao != null) {
            custoDevolucaoVO.setProperty("NUNOTACOTACAO", dadosCustoDev.numCotacao);
        }
        // ITEM AINDA SEM CHAVE PRIMÁRIA: ANEXA O CUSTO À COLEÇÃO DO ITEM EM VEZ DE GRAVAR
        if (itemVO != null && itemVO.getPrimaryKey() == null) {
            Collection custoDev = itemVO.asCollection("CustoDevolucao");
            if (custoDev == null) {
                custoDev = new ArrayList();
                itemVO.setProperty("CustoDevolucao", custoDev);
            }
            custoDev.add(custoDevolucaoVO);
        } else {
            dwfEntityFacade.createEntity("CustoDevolucao", (EntityVO) custoDevolucaoVO);
        }
    }

    /**
     * Cost company key: the given company with per-company costing, otherwise 1.
     */
    private BigDecimal getCodEmp(BigDecimal codEmp) {
        if (fCustoPorEmpresa) {
            return codEmp;
        }
        return BigDecimal.ONE;
    }

    /**
     * Cost location key: the given location with per-location costing, otherwise 0.
     */
    private BigDecimal getCodLocal(BigDecimal codLocal) {
        if (fUsaLocalCusto) {
            return codLocal;
        }
        return BigDecimal.ZERO;
    }

    /**
     * Price location key: follows com.preco.por.local instead of the cost flag.
     */
    private BigDecimal getCodLocalPreco(BigDecimal codLocal) {
        if (fUsaLocalPreco) {
            return codLocal;
        }
        return BigDecimal.ZERO;
    }

    /**
     * Cost control key: the given control with per-control costing, otherwise, or when the control
     * is null, a single space.
     */
    private String getControle(String controle) {
        if (fUsaControleCusto && controle != null) {
            return controle;
        }
        return " ";
    }

    /**
     * Price control key, same rule with the price flag.
     */
    private String getControlePreco(String controle) {
        if (fUsaControlePreco && controle != null) {
            return controle;
        }
        return " ";
    }

    /**
     * Loads the settings once per instance. strDtCusto is computed only after fDtPAtuCust and
     * booCustoComHora are set, since getNomeCampoDtCusto reads both. The database probes are
     * cached in the current JapeSession when there is one.
     */
    private void inicializaParametros() throws Exception {
        fDtPAtuCust = ((BigDecimal) MGECoreParameter.getParameter("com.data.para.atualizar.custo")).intValue();
        fCustoDecimal = ((BigDecimal) MGECoreParameter.getParameter("com.decimais.custo")).intValue();
        fTipAtualTab = MGECoreParameter.getParameterAsInt("com.tipo.atualizacao.tab.preco");
        // Hour costing needs the date setting 1 (DTENTSAI) and com.calc.custo.dtentsai.
        booCustoComHora = fDtPAtuCust == 1 && (Boolean) MGECoreParameter.getParameter("com.calc.custo.dtentsai");
        fCustoPorEmpresa = (Boolean) MGECoreParameter.getParameter("controla.custo.empresa");
        fUsaLocalCusto = (Boolean) MGECoreParameter.getParameter("controla.custo.local");
        fUsaControleCusto = (Boolean) MGECoreParameter.getParameter("controla.custo.controle");
        fCustoIndepDt = (Boolean) MGECoreParameter.getParameter("com.atual.custo.indep.data");
        booCalcCMCAF = (Boolean) MGECoreParameter.getParameter("com.calc.custo.ca.confirmacao");
        fUsaLocalPreco = (Boolean) MGECoreParameter.getParameter("com.preco.por.local");
        fUsaControlePreco = (Boolean) MGECoreParameter.getParameter("com.preco.por.controle");
        booAltPrecIgual = (Boolean) MGECoreParameter.getParameter("com.altera.preco.igual");
        booDiminuiPreco = MGECoreParameter.getParameterAsBoolean("com.calc.preco.menor.vigor");
        dtNotaComplemento = MGECoreParameter.getParameterAsInt("mge.data.calculo.custo.nota.complemento");
        paramUsaProdutoGenerico = MGECoreParameter.getParameterAsBoolean("mgecom.usa.produto.generico");

        strDtCusto = getNomeCampoDtCusto();
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbcWrapper = dwfFacade.getJdbcWrapper();
        booTemFamilia = temFamilia(jdbcWrapper);
        booTemCustoComHora = temCustoComHora(jdbcWrapper);
        booTemProducao = temProducao(jdbcWrapper);

        // TSIPAR entries: LOGICO 'S' turns the feature on and TEXTO lists the companies it applies
        // to; a missing entry gives false and an empty list.
        ParametroSistemaVO parametroSistema = getValorTSIPAR("CUSMEDAUT");
        booCusMedAut = getParameterValueAsBoolean(parametroSistema);
        empCusMedAutList = getParameterValueAsList(parametroSistema);

        parametroSistema = getValorTSIPAR("CUSMEDSOMA");
        booCustoMedSoma = getParameterValueAsBoolean(parametroSistema);
        empCustoMedSomaList = getParameterValueAsList(parametroSistema);

        parametroSistema = getValorTSIPAR("ATUCUSMEDPRO");
        fAtualizaCustoMedioProducao = getParameterValueAsBoolean(parametroSistema);
        empCusMedAtuList = getParameterValueAsList(parametroSistema);
        // Last, the cost update process is registered for the current service resource, at most
        // once per session.
        configuraProcessoAtualizacaoCusto();
    }

    public int getDecimaisCusto() {
        return fCustoDecimal;
    }

    /**
     * Lists the price changes an invoice causes for the given effective date. The
     * price-by-location and price-by-control settings are read again here instead of from the
     * fields; missing numeric values become zero and the control is trimmed.
     */
    public Collection<VariacaoPrecoCompra> getVariacaoPrecoCompra(BigDecimal nuNota, Timestamp dtVigor) throws Exception {
        Collection<VariacaoPrecoCompra> variacoesPreco = new ArrayList<VariacaoPrecoCompra>();
        JdbcWrapper jdbc = null;

        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            NativeSql queVariacaoPreco = new NativeSql(jdbc);
            queVariacaoPreco.loadSql(getClass(), "queVariacaoPreco.sql");
            boolean usaLocalPreco = MGECoreParameter.getParameterAsBoolean("com.preco.por.local");
            boolean usaControlePreco = MGECoreParameter.getParameterAsBoolean("com.preco.por.controle");

            queVariacaoPreco.setNamedParameter("NUNOTA", nuNota);
            queVariacaoPreco.setNamedParameter("DTVIGOR", dtVigor);
            // DIMINUIPRECO comes from com.calc.preco.menor.vigor and is passed as 'S' or 'N'.
            queVariacaoPreco.setNamedParameter("DIMINUIPRECO", booDiminuiPreco ? "S" : "N");
            queVariacaoPreco.setNamedParameter("PRECOPORLOCAL", usaLocalPreco ? "S" : "N");
            queVariacaoPreco.setNamedParameter("PRECOPORCONTROLE", usaControlePreco ? "S" : "N");

            ResultSet rset = null;

            try {

                rset = queVariacaoPreco.executeQuery();

                while (rset.next()) {
                    VariacaoPrecoCompra varPreco = new VariacaoPrecoCompra();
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
     * Values for one CustoDevolucao row; numCotacao is set only on the quote fallback.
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
     * Read-only result row of getVariacaoPrecoCompra; the outer class fills its fields directly.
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
            return codProd;
        }

        public String getDescrProd() {
            return descrProd;
        }

        public String getComplemento() {
            return complemento;
        }

        public String getControle() {
            return controle;
        }

        public BigDecimal getCodTab() {
            return codTab;
        }

        public Timestamp getDtVigor() {
            return dtVigor;
        }

        public BigDecimal getPreco() {
            return preco;
        }

        public BigDecimal getPercVariacao() {
            return percVariacao;
        }

        public BigDecimal getPrecoAnterior() {
            return precoAnterior;
        }

        public BigDecimal getVariacaoPreco() {
            return variacaoPreco;
        }

    }

    /**
     * Mutable holder for an int result.
     */
    public static class Resultado {
        private int resultado;

        public Resultado() {
        }

        public void setResultado(int resultado) {
            this.resultado = resultado;
        }

        public int getResultado() {
            return resultado;
        }
    }

    /**
     * Parameters and running state of a cost calculation; callers and the helper overwrite its
     * range, filter, invoice and date as the work goes on. filtro is an SQL condition written with
     * the ALIAS.CODPROD, ALIAS.CODEMP, ALIAS.CODLOCAL and ALIAS.CONTROLE names, and paramsFiltro
     * holds the values for its ? placeholders, in order.
     */
    public static class DadosCusto {
        private boolean calcCstProdOrdem;
        private boolean calcCstProdSemMP;
        private boolean recalcular;
        /**
         * Automatic by default, so excluirCustos deletes rows flagged S or P.
         */
        private boolean automatico = true;
        /**
         * Exclusion by default; calcularCustoEntrada switches it off before deleting.
         */
        private boolean exclusao = true;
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
        /**
         * Row count stored by excluirCustos and turned into a difference by getQtdLinhas.
         */
        private int qtdLinhas;
        private JdbcWrapper jdbc;
        private Timestamp dtRefAnt;

        public DadosCusto() {
        }

        public DadosCusto(JdbcWrapper jdbc) {
            setJdbc(jdbc);
        }

        public void setCodEmp(BigDecimal codEmp) {
            this.codEmp = codEmp;
        }

        public BigDecimal getCodEmp() {
            return codEmp;
        }

        public void setDtIni(Timestamp dtIni) {
            this.dtIni = dtIni;
        }

        public Timestamp getDtIni() {
            return dtIni;
        }

        public void setDtFim(Timestamp dtFim) {
            this.dtFim = dtFim;
        }

        public Timestamp getDtFim() {
            return dtFim;
        }

        public void setQtdLinhas(int qtdLinhas) {
            this.qtdLinhas = qtdLinhas;
        }

        /**
         * Needs jdbc set. Returns the absolute difference between the current TGFCUS count and the
         * stored count, and stores that difference in place of the count: a stored 800 and a
         * current 950 give 150.
         */
        public int getQtdLinhas() throws Exception {
            NativeSql sqlQtdCus = new NativeSql(getJdbc());
            sqlQtdCus.appendSql("SELECT COUNT(1) FROM TGFCUS");
            ResultSet rsQtd = null;
            try {
                rsQtd = sqlQtdCus.executeQuery();
                if (rsQtd.next()) {
                    qtdLinhas = Math.abs(rsQtd.getInt(1) - qtdLinhas);
                }
            } finally {
                JdbcUtils.closeResultSet(rsQtd);
            }

            return qtdLinhas;
        }

        public void setCodProd(BigDecimal codProd) {
            this.codProd = codProd;
        }

        public BigDecimal getCodProd() {
            return codProd;
        }

        public void setNuNota(BigDecimal nuNota) {
            this.nuNota = nuNota;
        }

        public BigDecimal getNuNota() {
            return nuNota;
        }

        public void setDtRef(Timestamp dtRef) {
            this.dtRef = dtRef;
        }

        public Timestamp getDtRef() {
            return dtRef;
        }

        public void setAutomatico(boolean automatico) {
            this.automatico = automatico;
        }

        public boolean isAutomatico() {
            return automatico;
        }

        public void setTipMov(String tipMov) {
            this.tipMov = tipMov;
        }

        public String getTipMov() {
            return tipMov;
        }

        public void setFiltro(String filtro) {
            this.filtro = filtro;
        }

        public String getFiltro() {
            return filtro;
        }

        public void setParamsFiltro(ArrayList<Object> paramsFiltro) {
            this.paramsFiltro = paramsFiltro;
        }

        public ArrayList<Object> getParamsFiltro() {
            return paramsFiltro;
        }

        public void setCalcCstProdSemMP(boolean calcCstProdSemMP) {
            this.calcCstProdSemMP = calcCstProdSemMP;
        }

        public boolean isCalcCstProdSemMP() {
            return calcCstProdSemMP;
        }

        public void setCalcCstProdOrdem(boolean calcCstProdOrdem) {
            this.calcCstProdOrdem = calcCstProdOrdem;
        }

        public boolean isCalcCstProdOrdem() {
            return calcCstProdOrdem;
        }

        public void setJdbc(JdbcWrapper jdbc) {
            this.jdbc = jdbc;
        }

        public JdbcWrapper getJdbc() {
            return jdbc;
        }

        public void setCustoIndependeDt(String custoIndependeDt) {
            this.custoIndependeDt = custoIndependeDt;
        }

        public String getCustoIndependeDt() {
            return custoIndependeDt;
        }

        public void setRecalcular(boolean recalcular) {
            this.recalcular = recalcular;
        }

        public boolean isRecalcular() {
            return recalcular;
        }

        public void setExclusao(boolean exclusao) {
            this.exclusao = exclusao;
        }

        public boolean isExclusao() {
            return exclusao;
        }

        public void setDtRefAnt(Timestamp dtRefAnt) {
            this.dtRefAnt = dtRefAnt;
        }

        public Timestamp getDtRefAnt() {
            return dtRefAnt;
        }

        /**
         * Copies every field; the filter values go into a new list, so later changes to either
         * list stay apart, though the values themselves are shared.
         */
        public DadosCusto buildClone() {
            DadosCusto clone = new DadosCusto();
            clone.automatico = automatico;
            clone.calcCstProdOrdem = calcCstProdOrdem;
            clone.calcCstProdSemMP = calcCstProdSemMP;
            clone.codEmp = codEmp;
            clone.codProd = codProd;
            clone.custoIndependeDt = custoIndependeDt;
            clone.dtFim = dtFim;
            clone.dtIni = dtIni;
            clone.dtRef = dtRef;
            clone.dtRefAnt = dtRefAnt;
            clone.exclusao = exclusao;
            clone.filtro = filtro;
            clone.jdbc = jdbc;
            clone.nuNota = nuNota;
            clone.paramsFiltro = paramsFiltro != null ? new ArrayList(paramsFiltro) : paramsFiltro;
            clone.qtdLinhas = qtdLinhas;
            clone.recalcular = recalcular;
            clone.tipMov = tipMov;
            return clone;
        }

        /**
         * Equality over the flags, company, product, invoice, dates, filter, tipMov and the
         * date-independence flag; numbers and dates compare by compareTo, so 1.0 equals 1.00.
         * paramsFiltro, qtdLinhas and jdbc are ignored. calcularCustosProdutosGenericos relies on
         * it through List.contains.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            DadosCusto other = (DadosCusto) obj;
            if (other.automatico != automatico || other.calcCstProdOrdem != calcCstProdOrdem || other.calcCstProdSemMP != calcCstProdSemMP || other.recalcular != recalcular || other.exclusao != exclusao || !(other.codEmp == null && codEmp == null || other.codEmp.compareTo(codEmp) == 0) || !(other.codProd == null && codProd == null || other.codProd.compareTo(codProd) == 0) || !(other.nuNota == null && nuNota == null || other.nuNota.compareTo(nuNota) == 0) || !(other.custoIndependeDt == null && custoIndependeDt == null || other.custoIndependeDt.equals(custoIndependeDt)) || !(dtFim == null && other.dtFim == null || other.dtFim.compareTo(dtFim) == 0) || !(dtIni == null && other.dtIni == null || other.dtIni.compareTo(dtIni) == 0) || !(dtRef == null && other.dtRef == null || other.dtRef.compareTo(dtRef) == 0) || !(dtRefAnt == null && other.dtRefAnt == null || other.dtRefAnt.compareTo(dtRefAnt) == 0) || !(other.filtro == null && filtro == null || other.filtro.equals(filtro)) || !(other.tipMov == null && tipMov == null || other.tipMov.equals(tipMov))) {
                return false;
            }

            return true;

        }

    }

    /**
     * Inputs of calcularPrecosTabela, which reads the fields directly; usaCusProdPai leaves family
     * children out of the cost query.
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

        public BigDecimal getCodEmp() {
            return codEmp;
        }

        public BigDecimal getCodForm() {
            return codForm;
        }

        public BigDecimal getCodTab() {
            return codTab;
        }

        public Timestamp getDtAlter() {
            return dtAlter;
        }

        public Timestamp getDtFim() {
            return dtFim;
        }

        public Timestamp getDtIni() {
            return dtIni;
        }

        public Timestamp getDtVigor() {
            return dtVigor;
        }

        public boolean isUsaCusProdPai() {
            return usaCusProdPai;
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

    }

    /**
     * Extra criteria for calcularPrecosTabela, which takes the FROM, the WHERE and the values of
     * compiledCriteria.
     */
    public static class PersonalizedFilter {
        private BigDecimal codLocal;
        private EntityDAO.CompiledCriteria compiledCriteria;
        private String controle;

        public BigDecimal getCodLocal() {
            return codLocal;
        }

        public EntityDAO.CompiledCriteria getCompiledCriteria() {
            return compiledCriteria;
        }

        public String getControle() {
            return controle;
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
     * Updates costs and prices for a production invoice. When ATUCUSMEDPRO does not apply to the
     * cost company, each produced item gets its cost row written by atualizaTgfCus and, if the
     * operation type prices, its sale price set by atualizarPrecoVendaProducao. When it applies,
     * costs are recalculated in full from the invoice date, and prices are updated afterwards.
     */
    public void calcularCustoProducao(DynamicVO cabVO, JdbcWrapper jdbc) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        NativeSql queProducao = null;
        ResultSet rsProducao = null;
        try {
            // Company key as used in cost rows: 1 without per-company costing.
            BigDecimal empresaCusto = getCodEmp(cabVO.asBigDecimal("CODEMP"));
            DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

            // The price table is the company's CODTABCALC with per-company costing, else 0.
            BigDecimal codTab = BigDecimal.ZERO;
            if (fCustoPorEmpresa) {
                DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[]{empresaCusto});
                codTab = empVO.asBigDecimalOrZero("CODTABCALC");
            }

            if (!atualizaCustoMedioProducao(empresaCusto.toString())) {
                queProducao = new NativeSql(jdbc, getClass(), "PrecoCustoHelper_queProducao.sql");
                queProducao.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
                rsProducao = queProducao.executeQuery();

                // CUSMEDAUT applies when it is on and its company list is empty or holds this
                // company; codes compare as text, so company 1 matches '1'.
                boolean calcularCustoMedio = booCusMedAut && (empCusMedAutList.isEmpty() || empCusMedAutList.contains(empresaCusto.toString()));
                while (rsProducao.next()) {
                    atualizaTgfCus(jdbc
                            , calcularCustoMedio
                            , cabVO.asBigDecimal("CODEMP")
                            , cabVO.asTimestamp("DTNEG")
                            , cabVO.asBigDecimal("NUNOTA")
                            , rsProducao.getBigDecimal("SEQUENCIA")
                            , rsProducao.getBigDecimal("CODPROD")
                            , rsProducao.getString("CONTROLE")
                            , BigDecimalUtil.getValueOrZero(rsProducao.getBigDecimal("CODLOCALORIG"))
                            , BigDecimalUtil.getValueOrZero(rsProducao.getBigDecimal("QTDNEG")));
                    if ("S".equals(topVO.asString("PRECIFICA"))) {
                        atualizarPrecoVendaProducao(jdbc
                                , cabVO
                                , codTab
                                , rsProducao.getBigDecimal("SEQUENCIA")
                                , rsProducao.getBigDecimal("CODPROD")
                                , rsProducao.getString("CONTROLE")
                                , BigDecimalUtil.getValueOrZero(rsProducao.getBigDecimal("CODLOCALORIG"))
                                , BigDecimalUtil.getValueOrZero(rsProducao.getBigDecimal("QTDNEG"))
                                , rsProducao.getString("ALTPRECO"));
                    }
                }
            } else {

                DadosCusto dadosCusto = new DadosCusto(jdbc);
                // The full recalculation covers every company when costs are not kept per company.
                dadosCusto.setCodEmp(fCustoPorEmpresa ? cabVO.asBigDecimal("CODEMP") : BigDecimal.ZERO);
                // Starts at DTENTSAI, or at DTNEG when DTENTSAI is null, and ends today unless the
                // start is later.
                dadosCusto.setDtIni(cabVO.asTimestamp("DTENTSAI") == null ? cabVO.asTimestamp("DTNEG") : cabVO.asTimestamp("DTENTSAI"));
                dadosCusto.setDtFim(TimeUtils.getToday() < dadosCusto.getDtIni().getTime() ? dadosCusto.getDtIni() : new Timestamp(TimeUtils.getToday()));

                calcularCustoEntrada(dadosCusto, jdbc);

                if ("S".equals(topVO.asString("PRECIFICA"))) {

                    // The produced items are read only after the recalculation has finished.
                    queProducao = new NativeSql(jdbc, getClass(), "PrecoCustoHelper_queProducao.sql");
                    queProducao.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
                    rsProducao = queProducao.executeQuery();

                    while (rsProducao.next()) {
                        atualizarPrecoVendaProducao(jdbc
                                , cabVO
                                , codTab
                                , rsProducao.getBigDecimal("SEQUENCIA")
                                , rsProducao.getBigDecimal("CODPROD")
                                , rsProducao.getString("CONTROLE")
                                , BigDecimalUtil.getValueOrZero(rsProducao.getBigDecimal("CODLOCALORIG"))
                                , BigDecimalUtil.getValueOrZero(rsProducao.getBigDecimal("QTDNEG"))
                                , rsProducao.getString("ALTPRECO"));
                    }
                }

            }

        } finally {
            JdbcUtils.closeResultSet(rsProducao);
            NativeSql.releaseResources(queProducao);
        }

    }

    /**
     * Writes the cost row of one produced item from the summed costs of its inputs. Nothing is
     * written when a cost dated after dtNeg exists, unless costs are independent of date. A row of
     * the same date is updated; otherwise a new row is created with normalized keys, and an
     * average cost for the key on that day may follow.
     */
    private void atualizaTgfCus(JdbcWrapper jdbc, boolean calcularCustoMedio, BigDecimal codEmp, Timestamp dtNeg, BigDecimal nuNota, BigDecimal sequencia, BigDecimal codProd, String controleProd, BigDecimal codLocalOrig, BigDecimal qtdNeg) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        ResultSet rsetQueTGFCUS = null;
        ResultSet rsetSomaCusto = null;
        try {
            rsetQueTGFCUS = abreCusto(jdbc, codEmp, codProd, codLocalOrig, controleProd);
            boolean queTGFCUSisEmpty = !rsetQueTGFCUS.next();

            // The first row of the cost query decides: with that row dated the 15th and dtNeg on
            // the 10th, the item is skipped unless fCustoIndepDt is set; an empty result goes
            // ahead.
            if (fCustoIndepDt || queTGFCUSisEmpty || !rsetQueTGFCUS.getTimestamp("DTATUAL").after(dtNeg)) {
                PersistentLocalEntity custoEntity = null;
                DynamicVO custoVO = null;
                BigDecimal empresaCusto = getCodEmp(codEmp);
                // A same-date row is loaded by its full key, with the control trimmed as it is
                // stored.
                if (!queTGFCUSisEmpty && rsetQueTGFCUS.getTimestamp("DTATUAL").compareTo(dtNeg) == 0) {
                    custoEntity = dwfEntityFacade.findEntityByPrimaryKey("Custo", new Object[]{rsetQueTGFCUS.getBigDecimal("CODPROD"), rsetQueTGFCUS.getBigDecimal("CODEMP"), rsetQueTGFCUS.getTimestamp("DTATUAL"), rsetQueTGFCUS.getBigDecimal("CODLOCAL"), ComercialUtils.trimControleEstoque(rsetQueTGFCUS.getString("CONTROLE")), rsetQueTGFCUS.getBigDecimal("NUNOTA"), rsetQueTGFCUS.getBigDecimal("SEQUENCIA")});
                    custoVO = (DynamicVO) custoEntity.getValueObject();
                } else {
                    custoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Custo");
                    custoVO.setProperty("CODEMP", empresaCusto);
                    custoVO.setProperty("CODPROD", codProd);
                    custoVO.setProperty("DTATUAL", dtNeg);
                    custoVO.setProperty("CODLOCAL", getCodLocal(codLocalOrig));
                    custoVO.setProperty("CONTROLE", getControle(controleProd));
                }
                // The summed totals for the item are divided by its quantity and rounded to the
                // cost decimals: CUSGER 500 for 20 units gives 25.
                rsetSomaCusto = abreSomaCusto(jdbc, dtNeg, nuNota, sequencia);
                if (rsetSomaCusto.next()) {
                    // With CUSMEDSOMA applying to this company, CUSREP takes the summed average
                    // cost; otherwise the summed replacement cost.
                    if (booCustoMedSoma && (empCustoMedSomaList.isEmpty() || empCustoMedSomaList.contains(empresaCusto.toString()))) {
                        custoVO.setProperty("CUSREP", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetSomaCusto.getBigDecimal("CUSMED")).divide(qtdNeg, BigDecimalUtil.MATH_CTX), fCustoDecimal));
                    } else {
                        custoVO.setProperty("CUSREP", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetSomaCusto.getBigDecimal("CUSREP")).divide(qtdNeg, BigDecimalUtil.MATH_CTX), fCustoDecimal));
                    }
                    custoVO.setProperty("VLRVENDAFIXO", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetSomaCusto.getBigDecimal("VLRVENDAFIXO")).divide(qtdNeg, BigDecimalUtil.MATH_CTX), fCustoDecimal));
                    custoVO.setProperty("CUSGER", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetSomaCusto.getBigDecimal("CUSGER")).divide(qtdNeg, BigDecimalUtil.MATH_CTX), fCustoDecimal));
                    custoVO.setProperty("CUSVARIAVEL", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetSomaCusto.getBigDecimal("CUSVARIAVEL")).divide(qtdNeg, BigDecimalUtil.MATH_CTX), fCustoDecimal));
                }

                if (custoEntity != null) {
                    custoEntity.setValueObject((EntityVO) custoVO);
                } else {
                    dwfEntityFacade.createEntity("Custo", (EntityVO) custoVO);
                }

                // The average-cost filter names location and control in every case, using the
                // normalized keys, which are 0 and a space when those key parts are off.
                if (calcularCustoMedio) {
                    StringBuffer strFiltro = new StringBuffer();
                    strFiltro.append(" (").append("ALIAS.CODPROD = ").append(codProd);
                    strFiltro.append(" AND ALIAS.CODLOCAL = ").append(getCodLocal(codLocalOrig));
                    strFiltro.append(" AND ALIAS.CONTROLE = '").append(StringUtils.duplicarAspasSimples(getControle(controleProd))).append("'").append(") ");

                    DadosCusto dadosCusto = new DadosCusto();
                    dadosCusto.setCodEmp(fCustoPorEmpresa ? empresaCusto : BigDecimal.ZERO);
                    dadosCusto.setDtIni(dtNeg);
                    dadosCusto.setDtFim(dtNeg);
                    dadosCusto.setFiltro(strFiltro.toString());
                    dadosCusto.setParamsFiltro(null);
                    calcularCustoMedio(dadosCusto, jdbc);
                }

            }

        } finally {
            JdbcUtils.closeResultSet(rsetQueTGFCUS);
            JdbcUtils.closeResultSet(rsetSomaCusto);
        }
    }

    /**
     * Binds only the key parts that abreQueTGFCUS kept in the query text.
     */
    private ResultSet abreCusto(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codProd, BigDecimal codLocalOrig, String controleProd) throws Exception {
        NativeSql queTGFCUS = abreQueTGFCUS(jdbc);
        queTGFCUS.setNamedParameter("CODPROD", codProd);
        if (fCustoPorEmpresa) {
            queTGFCUS.setNamedParameter("CODEMP", codEmp);
        }
        if (fUsaLocalCusto) {
            queTGFCUS.setNamedParameter("CODLOCAL", codLocalOrig);
        }
        if (fUsaControleCusto) {
            queTGFCUS.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(controleProd));
        }
        return queTGFCUS.executeQuery();
    }

    /**
     * HOJE is bound to the invoice date.
     */
    private ResultSet abreSomaCusto(JdbcWrapper jdbc, Timestamp dtNeg, BigDecimal nuNota, BigDecimal sequencia) throws Exception {
        NativeSql queSomaCusto = abreQueSomaCusto(jdbc);
        queSomaCusto.setNamedParameter("HOJE", dtNeg);
        queSomaCusto.setNamedParameter("NUNOTA", nuNota);
        queSomaCusto.setNamedParameter("SEQUENCIA", sequencia);
        return queSomaCusto.executeQuery();
    }

    /**
     * Cached like abreQueTGFCUS; key conditions are dropped by exact text when the matching flag
     * is off.
     */
    private NativeSql abreQueSomaCusto(JdbcWrapper jdbc) throws Exception {
        if (queSomaCusto == null) {
            queSomaCusto = new NativeSql(jdbc);
            queSomaCusto.setReuseStatements(true);
            queSomaCusto.loadSql(getClass(), "PrecoCustoHelper_queSomaCusto.sql");
            if (!fUsaLocalCusto) {
                StringUtils.replaceString("AND CUS.CODLOCAL = ITE.CODLOCALORIG", " ", queSomaCusto.getSqlBuf(), false);
                StringUtils.replaceString("AND C.CODLOCAL = CUS.CODLOCAL", " ", queSomaCusto.getSqlBuf(), false);
            }
            if (!fUsaControleCusto) {
                StringUtils.replaceString("AND CUS.CONTROLE = ITE.CONTROLE", " ", queSomaCusto.getSqlBuf(), false);
                StringUtils.replaceString("AND C.CONTROLE = CUS.CONTROLE", " ", queSomaCusto.getSqlBuf(), false);
            }
            if (!fCustoPorEmpresa) {
                StringUtils.replaceString("AND CUS.CODEMP = ITE.CODEMP", " ", queSomaCusto.getSqlBuf(), false);
                StringUtils.replaceString("AND C.CODEMP = CUS.CODEMP", " ", queSomaCusto.getSqlBuf(), false);
            }
        } else {
            queSomaCusto.cleanParameters();
        }
        return queSomaCusto;
    }

    /**
     * Reads the raw TSIPAR record for the key.
     */
    private ParametroSistemaVO getValorTSIPAR(String chave) throws Exception {
        MGECoreParameter paramDataSource = new MGECoreParameter();
        return paramDataSource.getRawParam(chave, BigDecimal.ZERO);
    }

    /**
     * Splits a comma list and trims the parts: '1, 2,3' gives [1, 2, 3]. StringTokenizer skips
     * empty parts, and null gives an empty list.
     */
    private List<String> buildStringListFromParameter(String s) {
        List<String> result = new ArrayList();
        if (s != null) {
            StringTokenizer tokenizer = new StringTokenizer(s, ",");
            while (tokenizer.hasMoreTokens()) {
                result.add(tokenizer.nextToken().trim());
            }

            return result;
        }
        return result;
    }

    /**
     * 'S' in LOGICO means on; a missing record means off.
     */
    private boolean getParameterValueAsBoolean(ParametroSistemaVO parametroSistema) throws Exception {
        if (parametroSistema == null) {
            return false;
        }
        return "S".equals(parametroSistema.getLOGICO());
    }

    private List<String> getParameterValueAsList(ParametroSistemaVO parametroSistema) throws Exception {
        if (parametroSistema == null) {
            return Collections.emptyList();
        }
        return buildStringListFromParameter(parametroSistema.getTEXTO());
    }

    /**
     * True when ATUCUSMEDPRO is on and its list is empty or names the company.
     */
    private boolean atualizaCustoMedioProducao(String codEmp) throws Exception {
        if (fAtualizaCustoMedioProducao && (empCusMedAtuList.isEmpty() || empCusMedAtuList.contains(codEmp))) {
            return true;
        }
        return false;
    }

    /**
     * Cached like abreQueTGFCUS, but the dropped conditions follow the price flags, and the
     * company condition is kept.
     */
    private NativeSql abreQueSomaExc(JdbcWrapper jdbc) throws Exception {
        if (queSomaExc == null) {
            queSomaExc = new NativeSql(jdbc);
            queSomaExc.setReuseStatements(true);
            queSomaExc.loadSql(getClass(), "PrecoCustoHelper_queSomaExc.sql");
            if (!fUsaLocalPreco) {
                StringUtils.replaceString("AND EXC.CODLOCAL = ITE.CODLOCALORIG", " ", queSomaExc.getSqlBuf(), false);
                StringUtils.replaceString("AND ME.CODLOCAL = EXC.CODLOCAL", " ", queSomaExc.getSqlBuf(), false);
            }
            if (!fUsaControlePreco) {
                StringUtils.replaceString("AND EXC.CONTROLE = ITE.CONTROLE", " ", queSomaExc.getSqlBuf(), false);
                StringUtils.replaceString("AND ME.CONTROLE = EXC.CONTROLE", " ", queSomaExc.getSqlBuf(), false);
            }
        } else {
            queSomaExc.cleanParameters();
        }
        return queSomaExc;
    }

    private ResultSet abreSomaExc(JdbcWrapper jdbc, Timestamp dtNeg, BigDecimal nuNota, BigDecimal sequencia) throws Exception {
        NativeSql queSomaExc = abreQueSomaExc(jdbc);
        queSomaExc.setNamedParameter("HOJE", dtNeg);
        queSomaExc.setNamedParameter("NUNOTA", nuNota);
        queSomaExc.setNamedParameter("SEQUENCIA", sequencia);
        return queSomaExc.executeQuery();
    }

    /**
     * Sets the sale price of a produced item from the summed sale values of its invoice item, only
     * when the update type is 0 and the sum is positive. The unit price is the sum divided by the
     * quantity, so 900 for 30 units gives 30; it takes effect and is dated on DTNEG, and its keys
     * use the cost normalization.
     */
    private void atualizarPrecoVendaProducao(JdbcWrapper jdbc, DynamicVO cabVO, BigDecimal codTab, BigDecimal sequencia, BigDecimal codProd, String controleProd, BigDecimal codLocalOrig, BigDecimal qtdNeg, String altPreco) throws Exception {
        ResultSet rsetSomaExc = null;
        try {
            if (fTipAtualTab == 0) {
                rsetSomaExc = abreSomaExc(jdbc, cabVO.asTimestamp("DTNEG"), cabVO.asBigDecimal("NUNOTA"), sequencia);
                if (rsetSomaExc.next() && rsetSomaExc.getDouble("VLRVENDA") > 0) {
                    if (avalPrecoCusto == null) {
                        avalPrecoCusto = new AvaliadorPrecoCusto(new HashMap());
                    } else {
                        avalPrecoCusto.reset();
                    }
                    avalPrecoCusto.inicializaIndices(cabVO, jdbc);
                    AvaliadorPrecoCusto.InfoAtualizacaoPreco infoPreco = new AvaliadorPrecoCusto.InfoAtualizacaoPreco();
                    infoPreco.codProd = codProd;
                    infoPreco.codLocal = getCodLocal(codLocalOrig);
                    infoPreco.controle = getControle(controleProd);
                    infoPreco.dtVigor = cabVO.asTimestamp("DTNEG");
                    infoPreco.dtAlter = cabVO.asTimestamp("DTNEG");
                    infoPreco.preco = rsetSomaExc.getBigDecimal("VLRVENDA").divide(qtdNeg, BigDecimalUtil.MATH_CTX).doubleValue();
                    infoPreco.codTab = codTab;
                    infoPreco.altPreco = altPreco;
                    avalPrecoCusto.atualizarPreco(infoPreco);
                    avalPrecoCusto.atualizarPrecoFamilia(infoPreco);
                }
            }
        } finally {
            JdbcUtils.closeResultSet(rsetSomaExc);
        }
    }

    /**
     * Checks once per JapeSession whether TGFCUS has a row with NUNOTA above zero, storing the
     * answer under a key built from the class name; without a session the query runs on every
     * call. Dialect 0 limits the query with ROWNUM, other dialects with TOP(1).
     */
    private boolean temCustoComHora(JdbcWrapper jdbcWrapper) throws Exception {
        String cacheKey = new StringBuilder(String.valueOf(this.getClass().getName())).append(":temCustoComHora_cache").toString();
        if (JapeSession.hasCurrentSession() && JapeSession.getProperties().containsKey(cacheKey)) {
            return JapeSession.getPropertyAsBoolean(cacheKey, false);
        }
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

    /**
     * Same caching; true when TGFFAM has any row.
     */
    private boolean temFamilia(JdbcWrapper jdbcWrapper) throws Exception {
        String cacheKey = new StringBuilder(String.valueOf(this.getClass().getName())).append(":temFamilia_cache").toString();
        if (JapeSession.hasCurrentSession() && JapeSession.getProperties().containsKey(cacheKey)) {
            return JapeSession.getPropertyAsBoolean(cacheKey, false);
        }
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

    /**
     * Same caching; true when any TGFCAB header has TIPMOV 'F'.
     */
    private boolean temProducao(JdbcWrapper jdbcWrapper) throws Exception {
        String cacheKey = new StringBuilder(String.valueOf(this.getClass().getName())).append(":temProducao_cache").toString();
        if (JapeSession.hasCurrentSession() && JapeSession.getProperties().containsKey(cacheKey)) {
            return JapeSession.getPropertyAsBoolean(cacheKey, false);
        }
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

    /**
     * Uses the resource id of the current ServiceContext; without a context nothing runs.
     */
    public static void configuraProcessoAtualizacaoCusto() throws Exception {
        ServiceContext ctx = ServiceContext.getCurrent();
        if (ctx != null) {
            configuraProcessoAtualizacaoCusto(ctx.getResourceId());
        }
    }

    /**
     * Calls STP_PROCESSOATUALCUSTO with the resource id on its own session. A session flag limits
     * it to one call per JapeSession; without a session it runs on every call, and an empty id
     * skips it.
     */
    public static void configuraProcessoAtualizacaoCusto(String resourceId) throws Exception {
        String calcKeySession = "br.com.meldaria.configura.processo.atualizacao.custo";
        if (StringUtils.getEmptyAsNull(resourceId) != null && (!JapeSession.hasCurrentSession() || JapeSession.getPropertyAsBoolean(calcKeySession, false) == false)) {
            JdbcWrapper jdbc = null;
            CallableStatement cstm = null;
            try {
                jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                jdbc.openSession();
                cstm = jdbc.getConnection().prepareCall("{call STP_PROCESSOATUALCUSTO(?)}");
                cstm.setString(1, resourceId);
                cstm.execute();
                if (JapeSession.hasCurrentSession()) {
                    JapeSession.putProperty(calcKeySession, true);
                }
            } finally {
                JdbcUtils.closeStatement(cstm);
                JdbcWrapper.closeSession(jdbc);
            }
        }
    }
}
