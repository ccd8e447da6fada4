package br.com.meldaria.modelcore.comercial.gerenteonline;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.dashboard.FiltersGOL;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/**
 * This class computes fixed cost, depreciation and provision totals for the contribution margin,
 * split into common, services, own manufacturing and third-party products.
 */
public class MargemContribuicaoHelper {

    private JdbcWrapper jdbc;
    private String valor;
    private String filtroData;  // string contendo o filtro por período
    private BigDecimal paramTipoCustoFixo;
    private FiltersGOL filtersGOL;

    /**
     * Each group total is the sum of its gasto fixo, depreciacao and provisao fields, and
     * totalPontoEquilibrio is the sum of all four group totals. A group whose filter is not
     * configured keeps 0.
     */
    private static class DadosGastoFixo {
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

    /**
     * Monta a NativeSql de gasto fixo
     */
    private NativeSql buildQueGastoFixo(EntityDAO.CompiledCriteria filtro, GerenteOnLineConfig config) throws Exception {
        // The query is built from four UNION ALL branches whose totals are summed by
        // executeQueDistGastoFixo.
        NativeSql sql = new NativeSql(jdbc);
        boolean fazJoinComTGFITE = filtersGOL.isFazJoinComTGFITE();
        // The TGFITE join is switched off while the four branches are built and restored at the
        // end. This call turns it off again for the same filtersGOL instance.
        filtersGOL.setFazJoinComTGFITE(false); // Desliga o join com TGFITE durante a montagem destas consultas
        // valor is inserted as a TGFFIN column name in all four SUMs.
        sql.appendSql("SELECT SUM(TGFFIN.").appendSql(valor).appendSql(") AS TOTAL");
        sql.appendSql(" FROM TGFFIN");
        // Each branch has its own marker, which is passed to addJoin and
        // adicionarFiltroPersonalizado for that branch only.
        sql.appendSql("/* ${tabelas}[0] */");
        sql.appendSql(" WHERE TGFFIN.PROVISAO = 'N'");
        sql.appendSql(" AND TGFFIN.RECDESP = -1");
        // Titles that have a rateio on the title (origin F), on its note (origin E) or an
        // automatic criterion are left out here, because the three following branches count them.
        // Each title enters the total through only one branch.
        sql.appendSql(" AND NOT EXISTS (SELECT RE.NUFIN FROM TGFRAT RE WHERE (RE.ORIGEM = 'F' AND RE.NUFIN = TGFFIN.NUFIN) OR (RE.ORIGEM = 'E' AND RE.NUFIN = TGFFIN.NUNOTA AND TGFFIN.NUNOTA IS NOT NULL))");
        sql.appendSql(" AND NOT EXISTS (SELECT CRI.CODNAT FROM TGFCRI CRI WHERE CRI.AUTOMATICO = 'S' AND CRI.CODNAT = TGFFIN.CODNAT AND CRI.CODCENCUS = TGFFIN.CODCENCUS AND CRI.CODPROJ = TGFFIN.CODPROJ)");
        GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFFIN", config.getUserID());
        if (filtersGOL != null) {
            filtersGOL.addJoin(sql, "/* ${tabelas}[0] */");
            filtersGOL.addWhereGastoFixo(sql, true);
        }
        sql.appendSql(filtroData);

        GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtro, "/* ${tabelas}[0] */");

        sql.appendSql(" UNION ALL ");

        // Nas consultas com rateio, as colunas comuns do filtro passam a apontar para a TGFRAT (alias RAT)
        if (filtro != null) {
        	// From here on the filter's TGFFIN columns are rewritten to RAT in the criteria object
        	// itself, so the first branch keeps TGFFIN and branches two to four see RAT. The
        	// caller's CompiledCriteria stays changed after this method returns.
        	String whereTGFRAT = replaceAliasFinToRat(filtro.getWhere());
        	filtro.setWhere(whereTGFRAT);
        }
  
        // Each rateio row carries a share of the title. For example, a value of 1000 with
        // PERCRATEIO 30 contributes 300.
        sql.appendSql("SELECT SUM(TGFFIN.").appendSql(valor).appendSql(" * RAT.PERCRATEIO / 100) AS TOTAL");
        sql.appendSql(" FROM TGFFIN");
        sql.appendSql(" , TGFRAT RAT");
        sql.appendSql("/* ${tabelas}[1] */");
        sql.appendSql(" WHERE TGFFIN.PROVISAO = 'N'");
        sql.appendSql(" AND TGFFIN.RECDESP = -1");
        sql.appendSql(" AND RAT.ORIGEM = 'F'");
        sql.appendSql(" AND RAT.NUFIN = TGFFIN.NUFIN");
        GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFFIN", config.getUserID());
        if (filtersGOL != null) {
            filtersGOL.addJoin(sql, "/* ${tabelas}[1] */");
            filtersGOL.addWhereGastoFixo(sql, true);
        }
        sql.appendSql(filtroData);

        GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtro, "/* ${tabelas}[1] */");

        sql.appendSql(" UNION ALL ");

        sql.appendSql("SELECT SUM(TGFFIN.").appendSql(valor).appendSql(" * RAT.PERCRATEIO / 100) AS TOTAL");
        sql.appendSql(" FROM TGFFIN");
        sql.appendSql(", TGFRAT RAT");
        sql.appendSql("/* ${tabelas}[2] */");
        sql.appendSql(" WHERE TGFFIN.PROVISAO = 'N'");
        sql.appendSql(" AND TGFFIN.RECDESP = -1");
        sql.appendSql(" AND TGFFIN.NUNOTA IS NOT NULL");
        // Origin E is used only when the title has no origin F rateio of its own, so the title
        // rateio takes precedence over the note rateio.
        sql.appendSql(" AND NOT EXISTS (SELECT RE.NUFIN FROM TGFRAT RE WHERE RE.ORIGEM = 'F' AND RE.NUFIN = TGFFIN.NUFIN)");
        sql.appendSql(" AND RAT.ORIGEM = 'E'");
        sql.appendSql(" AND RAT.NUFIN = TGFFIN.NUNOTA");
        GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFFIN", config.getUserID());
        if (filtersGOL != null) {
            filtersGOL.addJoin(sql, "/* ${tabelas}[2] */");
            filtersGOL.addWhereGastoFixo(sql, true);
        }
        sql.appendSql(filtroData);

        GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtro, "/* ${tabelas}[2] */");

        sql.appendSql(" UNION ALL ");

        sql.appendSql("SELECT SUM(TGFFIN.").appendSql(valor).appendSql(" * RAT.PERCRATEIO / 100) AS TOTAL");
        sql.appendSql(" FROM TGFFIN");
        sql.appendSql(", TGFCRI CRI");
        sql.appendSql(", TGFRAT RAT");
        sql.appendSql("/* ${tabelas}[3] */");
        sql.appendSql(" WHERE TGFFIN.PROVISAO = 'N'");
        sql.appendSql(" AND TGFFIN.RECDESP = -1");
        // The criterion rateio (origin C) applies only when neither an F nor an E rateio exists
        // for the title.
        sql.appendSql(" AND NOT EXISTS (SELECT RE.NUFIN FROM TGFRAT RE WHERE (RE.ORIGEM = 'F' AND RE.NUFIN = TGFFIN.NUFIN) OR (RE.ORIGEM = 'E' AND RE.NUFIN = TGFFIN.NUNOTA))");
        sql.appendSql(" AND CRI.AUTOMATICO = 'S'");
        sql.appendSql(" AND CRI.CODNAT = TGFFIN.CODNAT");
        sql.appendSql(" AND CRI.CODCENCUS = TGFFIN.CODCENCUS");
        sql.appendSql(" AND CRI.CODPROJ = TGFFIN.CODPROJ");
        sql.appendSql(" AND RAT.ORIGEM = 'C'");
        sql.appendSql(" AND RAT.NUFIN = CRI.CODCRITERIO");
        GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFFIN", config.getUserID());
        if (filtersGOL != null) {
            filtersGOL.addJoin(sql, "/* ${tabelas}[3] */");
            filtersGOL.addWhereGastoFixo(sql, true);
        }
        sql.appendSql(filtroData);
        GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtro, "/* ${tabelas}[3] */");

        // Volta o valor original do atributo filtersGOL.fazJoinComTGFITE
        filtersGOL.setFazJoinComTGFITE(fazJoinComTGFITE);

        return sql;
    }

    /**
     * These are columns that exist in both TGFRAT and TGFFIN. The names are matched as plain text
     * after the "TGFFIN." prefix.
     */
    private static String[] colunasTGFRATeTGFFIN = { "CODCENCUS", "CODNAT", "CODPARC", "CODPROJ", "CODUSU", "DTALTER", "NUFIN", "NUMCONTRATO", "ORIGEM" };

    /**
     * Returns the expression with every "TGFFIN.<column>" from the list replaced by
     * "RAT.<column>". Null or empty input is returned as is.
     */
    private String replaceAliasFinToRat(String expression) {
        if (StringUtils.isEmpty(expression)) {
            return expression;
        }
        StringBuffer buf = new StringBuffer(expression);
        for (String column : colunasTGFRATeTGFFIN) {
            StringUtils.replaceString("TGFFIN." + column, "RAT." + column, buf);
        }
        return buf.toString();
    }

    /**
     * The query sums the TCBLAN entries over DTINI..DTFIN for the filter's accounts, restricted to
     * the selected empresas, CRs and projetos.
     */
    private NativeSql buildQueDepreciacaoProvisao(EntityDAO.CompiledCriteria filtro) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        StringBuffer where = new StringBuffer();
        sql.appendSql("SELECT SUM(CASE ");
        // A CASE with no ELSE yields NULL for accounts outside groups 01 to 04, and SUM ignores
        // those rows.
        sql.appendSql(" WHEN PLA.CODGRUPOCTA = '01' THEN (CASE WHEN TCBLAN.TIPLANC = 'R' THEN (TCBLAN.VLRLANC * 1) ELSE (TCBLAN.VLRLANC * -1) END) ");
        sql.appendSql(" WHEN PLA.CODGRUPOCTA = '02' THEN (CASE WHEN TCBLAN.TIPLANC = 'R' THEN (TCBLAN.VLRLANC * 1) ELSE (TCBLAN.VLRLANC * -1) END) ");
        sql.appendSql(" WHEN PLA.CODGRUPOCTA = '03' THEN (CASE WHEN TCBLAN.TIPLANC = 'R' THEN (TCBLAN.VLRLANC * 1) ELSE (TCBLAN.VLRLANC * -1) END) ");
        sql.appendSql(" WHEN PLA.CODGRUPOCTA = '04' THEN (CASE WHEN TCBLAN.TIPLANC = 'R' THEN (TCBLAN.VLRLANC * -1) ELSE (TCBLAN.VLRLANC * 1) END) ");
        sql.appendSql(" END) AS TOTAL"); // no grupo '04' o sinal é o inverso dos demais
        sql.appendSql(" FROM TCBLAN, TCBPLA PLA");  // TCBPLA -> entidade PlanoConta
        sql.appendSql(" ").appendSql("/* ${tabelas} */");
        // DTINI and DTFIN are bound by executeQueDistGastoFixo, so this query must run through it.
        sql.appendSql(" WHERE TCBLAN.REFERENCIA >= :DTINI AND TCBLAN.REFERENCIA <= :DTFIN");
        sql.appendSql("/* ${filtersGOL} */");  // substituído pelos filtros de empresa, CR e projeto
        sql.appendSql(" AND TCBLAN.CODCTACTB = PLA.CODCTACTB");
        /* Adiciona filtros de empresa, CR e projeto */
        if (filtersGOL.getEmpresas() != null) {
            where.append(" AND " + SQLUtils.buildINClauseByValuesWithQuotes("TCBLAN.CODEMP", filtersGOL.getEmpresas()));
        }
        if (filtersGOL.getCRs() != null) {
            where.append(" AND " + SQLUtils.buildINClauseByValuesWithQuotes("TCBLAN.CODCENCUS", filtersGOL.getCRs()));
        }
        if (filtersGOL.getProjetos() != null) {
            where.append(" AND " + SQLUtils.buildINClauseByValuesWithQuotes("TCBLAN.CODPROJ", filtersGOL.getProjetos()));
        }
        // The marker is replaced by whatever filters were built. When empresas, CRs and projetos
        // are all null it becomes an empty string.
        StringUtils.replaceString("/* ${filtersGOL} */", where.toString(), sql.getSqlBuf());

        GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtro);
        return sql;
    }

    /**
     * The dates are widened to whole months before the query is run.
     */
    private double executeQueDistGastoFixo(NativeSql sql, Timestamp dtInicial, Timestamp dtFinal) throws Exception {
        // Aqui a data inicial e final ajustadas conforme o tipo de custo fixo
        Timestamp dtIni = new Timestamp(TimeUtils.getMonthStart(dtInicial.getTime()));
        Timestamp dtFin = null;

        // With type 1 the period moves back one month. For example, an input from the 15th of
        // March to the 20th of May gives DTINI on the 1st of February and DTFIN on the day before
        // the 1st of May. Any other value runs from the 1st of March to the end of May.
        if (paramTipoCustoFixo.intValue() == 1) {
            // Tipo 1: período deslocado para o mês anterior
            Calendar cal = new GregorianCalendar();
            cal.setTime(dtIni);
            cal.add(Calendar.DAY_OF_MONTH, -1);
            dtIni = new Timestamp(TimeUtils.getMonthStart(cal.getTimeInMillis()));
            
            cal.setTimeInMillis(TimeUtils.getMonthStart(dtFinal.getTime()));
            cal.add(Calendar.DAY_OF_MONTH, -1);
            dtFin = new Timestamp(cal.getTimeInMillis());
        } else {
            dtFin = new Timestamp(TimeUtils.getMonthEnd(dtFinal.getTime()));
        }
        sql.setNamedParameter("DTINI", dtIni);

        sql.setNamedParameter("DTFIN", dtFin);

        double total = 0;
        ResultSet rset = sql.executeQuery();
        // The gasto fixo query returns one row per UNION ALL branch and the depreciation query
        // returns a single row, so every row is added. getDouble gives 0 for a NULL SUM when
        // nothing matches.
        while (rset.next()) {
            total += rset.getDouble(1);
        }
        return total;
    }

    /**
     * Every query receives the same dtInicial and dtFinal. Only the type of custo fixo changes the
     * month range.
     */
    private DadosGastoFixo processarGastoFixo(GerenteOnLineConfig config, Timestamp dtInicial, Timestamp dtFinal) throws Exception {
        DadosGastoFixo dados = new DadosGastoFixo();

        // The gasto fixo filters refer to the rateio and criterion tables through the aliases RAT
        // and CRI used in buildQueGastoFixo.
        Map<String, String> manualAliasGastoFixo = new HashMap<String, String>();
        manualAliasGastoFixo.put("RateioRecDesp", "RAT");
        manualAliasGastoFixo.put("CriterioRateio", "CRI");

        // The depreciation and provision filters use PLA, the alias given to TCBPLA in
        // buildQueDepreciacaoProvisao.
        Map<String, String> manualAliasDepreciacao = new HashMap<String, String>();
        manualAliasDepreciacao.put("PlanoConta", "PLA");

        EntityDAO.CompiledCriteria filtroGastoFixo = config.loadFilter("_filtro.gasto.fixo", config.getCodConfigConsolidacao(), manualAliasGastoFixo);
        EntityDAO.CompiledCriteria filtroGastoFixoServicos = config.loadFilter("_filtro.gasto.fixo.servicos", config.getCodConfigConsolidacao(), manualAliasGastoFixo);
        EntityDAO.CompiledCriteria filtroGastoFixoFabricacaoPropria = config.loadFilter("_filtro.gasto.fixo.fabricacao.propria", config.getCodConfigConsolidacao(), manualAliasGastoFixo);
        EntityDAO.CompiledCriteria filtroGastoFixoProdutosDeOutros = config.loadFilter("_filtro.gasto.fixo.produtos.de.outros", config.getCodConfigConsolidacao(), manualAliasGastoFixo);

        EntityDAO.CompiledCriteria filtroDepreciacao = config.loadFilter("_filtro.depreciacao", config.getCodConfigConsolidacao(), manualAliasDepreciacao);
        EntityDAO.CompiledCriteria filtroDepreciacaoServicos = config.loadFilter("_filtro.depreciacao.servicos", config.getCodConfigConsolidacao(), manualAliasDepreciacao);
        EntityDAO.CompiledCriteria filtroDepreciacaoFabricacaoPropria = config.loadFilter("_filtro.depreciacao.fabricacao.propria", config.getCodConfigConsolidacao(), manualAliasDepreciacao);
        EntityDAO.CompiledCriteria filtroDepreciacaoProdutosDeOutros = config.loadFilter("_filtro.depreciacao.produtos.de.outros", config.getCodConfigConsolidacao(), manualAliasDepreciacao);

        EntityDAO.CompiledCriteria filtroProvisao = config.loadFilter("_filtro.provisao", config.getCodConfigConsolidacao(), manualAliasDepreciacao);
        EntityDAO.CompiledCriteria filtroProvisaoServicos = config.loadFilter("_filtro.provisao.servicos", config.getCodConfigConsolidacao(), manualAliasDepreciacao);
        EntityDAO.CompiledCriteria filtroProvisaoFabricacaoPropria = config.loadFilter("_filtro.provisao.fabricacao.propria", config.getCodConfigConsolidacao(), manualAliasDepreciacao);
        EntityDAO.CompiledCriteria filtroProvisaoProdutosDeOutros = config.loadFilter("_filtro.provisao.produtos.de.outros", config.getCodConfigConsolidacao(), manualAliasDepreciacao);
        // filtros de depreciacao e provisao -> tabela com alias 'PLA' (TCBPLA)

        // Gasto Fixo comum
        NativeSql sqlGastoFixo = buildQueGastoFixo(filtroGastoFixo, config);
        // The common gasto fixo always runs, even when its filter is null, because
        // buildQueGastoFixo accepts a null filter. The other blocks run only when their filter is
        // configured.
        double resultadoGastoFixo = executeQueDistGastoFixo(sqlGastoFixo, dtInicial, dtFinal);
        dados.totalPontoEquilibrio += resultadoGastoFixo;
        dados.totalComum += resultadoGastoFixo;
        dados.gastoFixoComum = resultadoGastoFixo;

        // Depreciacao comum
        if (filtroDepreciacao != null) {
            NativeSql sqlDepreciacao = buildQueDepreciacaoProvisao(filtroDepreciacao);
            double resultadoDepreciacao = executeQueDistGastoFixo(sqlDepreciacao, dtInicial, dtFinal);
            dados.totalPontoEquilibrio += resultadoDepreciacao;
            dados.totalComum += resultadoDepreciacao;
            dados.depreciacaoComum = resultadoDepreciacao;
        }

        // Provisao comum
        if (filtroProvisao != null) {
            NativeSql sqlProvisao = buildQueDepreciacaoProvisao(filtroProvisao);
            double resultadoProvisao = executeQueDistGastoFixo(sqlProvisao, dtInicial, dtFinal);
            dados.totalPontoEquilibrio += resultadoProvisao;
            dados.totalComum += resultadoProvisao;
            dados.provisaoComum = resultadoProvisao;
        }

        // Gasto Fixo de servicos
        if (filtroGastoFixoServicos != null) {
            NativeSql sqlGastoFixoServicos = buildQueGastoFixo(filtroGastoFixoServicos, config);
            double resultadoGastoFixoServicos = executeQueDistGastoFixo(sqlGastoFixoServicos, dtInicial, dtFinal);
            dados.totalPontoEquilibrio += resultadoGastoFixoServicos;
            dados.totalServico += resultadoGastoFixoServicos;
            dados.gastoFixoServico = resultadoGastoFixoServicos;
        }

        // Depreciacao de servicos
        if (filtroDepreciacaoServicos != null) {
            NativeSql sqlDepreciacaoServicos = buildQueDepreciacaoProvisao(filtroDepreciacaoServicos);
            double resultadoDepreciacaoServicos = executeQueDistGastoFixo(sqlDepreciacaoServicos, dtInicial, dtFinal);
            dados.totalPontoEquilibrio += resultadoDepreciacaoServicos;
            dados.totalServico += resultadoDepreciacaoServicos;
            dados.depreciacaoServico = resultadoDepreciacaoServicos;
        }

        // Provisao de servicos
        if (filtroProvisaoServicos != null) {
            NativeSql sqlProvisaoServicos = buildQueDepreciacaoProvisao(filtroProvisaoServicos);
            double resultadoProvisaoServicos = executeQueDistGastoFixo(sqlProvisaoServicos, dtInicial, dtFinal);
            dados.totalPontoEquilibrio += resultadoProvisaoServicos;
            dados.totalServico += resultadoProvisaoServicos;
            dados.provisaoServico = resultadoProvisaoServicos;
        }

        // Gasto Fixo de fabricacao propria
        if (filtroGastoFixoFabricacaoPropria != null) {
            NativeSql sqlFabricacaoPropria = buildQueGastoFixo(filtroGastoFixoFabricacaoPropria, config);
            double resultadoGastoFixoFabricacaoPropria = executeQueDistGastoFixo(sqlFabricacaoPropria, dtInicial, dtFinal);
            dados.totalPontoEquilibrio += resultadoGastoFixoFabricacaoPropria;
            dados.totalFabricacaoPropria += resultadoGastoFixoFabricacaoPropria;
            dados.gastoFixoFabricacaoPropria = resultadoGastoFixoFabricacaoPropria;
        }

        // Depreciacao fabricacao propria
        if (filtroDepreciacaoFabricacaoPropria != null) {
            NativeSql sqlDepreciacaoFabricacaoPropria = buildQueDepreciacaoProvisao(filtroDepreciacaoFabricacaoPropria);
            double resultadoDepreciacaoFabricacaoPropria = executeQueDistGastoFixo(sqlDepreciacaoFabricacaoPropria, dtInicial, dtFinal);
            dados.totalPontoEquilibrio += resultadoDepreciacaoFabricacaoPropria;
            dados.totalFabricacaoPropria += resultadoDepreciacaoFabricacaoPropria;
            dados.depreciacaoFabricacaoPropria = resultadoDepreciacaoFabricacaoPropria;
        }

        // Provisao fabricacao propria
        if (filtroProvisaoFabricacaoPropria != null) {
            NativeSql sqlProvisaoFabricacaoPropria = buildQueDepreciacaoProvisao(filtroProvisaoFabricacaoPropria);
            double reultadoProvisaoFabricacaoPropria = executeQueDistGastoFixo(sqlProvisaoFabricacaoPropria, dtInicial, dtFinal);
            dados.totalPontoEquilibrio += reultadoProvisaoFabricacaoPropria;
            dados.totalFabricacaoPropria += reultadoProvisaoFabricacaoPropria;
            dados.provisaoFabricacaoPropria = reultadoProvisaoFabricacaoPropria;
        }

        // Gasto Fixo de produto de outros
        if (filtroGastoFixoProdutosDeOutros != null) {
            NativeSql sqlGastoFixoProdutosOutros = buildQueGastoFixo(filtroGastoFixoProdutosDeOutros, config);
            double resultadoGastoFixoProdutosOutros = executeQueDistGastoFixo(sqlGastoFixoProdutosOutros, dtInicial, dtFinal);
            dados.totalPontoEquilibrio += resultadoGastoFixoProdutosOutros;
            dados.totalOutros += resultadoGastoFixoProdutosOutros;
            dados.gastoFixoOutros = resultadoGastoFixoProdutosOutros;
        }

        // Depreciacao de produtos de outros
        if (filtroDepreciacaoProdutosDeOutros != null) {
            NativeSql sqlDepreciacaoProdutosDeOutros = buildQueDepreciacaoProvisao(filtroDepreciacaoProdutosDeOutros);
            double resultadoDepreciacaoProdutosOutros = executeQueDistGastoFixo(sqlDepreciacaoProdutosDeOutros, dtInicial, dtFinal);
            dados.totalPontoEquilibrio += resultadoDepreciacaoProdutosOutros;
            dados.totalOutros += resultadoDepreciacaoProdutosOutros;
            dados.depreciacaoOutros = resultadoDepreciacaoProdutosOutros;
        }

        // Provisao de produtos de outros
        if (filtroProvisaoProdutosDeOutros != null) {
            NativeSql sqlProvisaoProdutosDeOutros = buildQueDepreciacaoProvisao(filtroProvisaoProdutosDeOutros);
            double resultadoProvisaoProdutosOutros = executeQueDistGastoFixo(sqlProvisaoProdutosDeOutros, dtInicial, dtFinal);
            dados.totalPontoEquilibrio += resultadoProvisaoProdutosOutros;
            dados.totalOutros += resultadoProvisaoProdutosOutros;
            dados.provisaoOutros = resultadoProvisaoProdutosOutros;
        }

        return dados;
    }
}
