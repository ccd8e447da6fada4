package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SystemEnvironmentStats;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;

import javax.ejb.FinderException;

/**
 * Static helpers for commercial lookups such as price table, currency rate, discounts and cost
 * keys. Most of them read system parameters through MGECoreParameter.
 */
public class ComercialUtils {

    /**
     * Resolves the price table code for the given context. tipoTabela chooses the source: 0 means
     * the default table, which is zero. Any code not listed below throws. The result is cached per
     * transaction. It can be null when the chosen source has no row.
     */
    public static BigDecimal getCodTabelaPreco(BigDecimal codEmp, BigDecimal codParcOuRegOuPerf, BigDecimal codVendedor, BigDecimal codTipoVenda, BigDecimal codLocal, Timestamp dataVigor, int tipoTabela) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            // The key is built from the raw arguments, before nulls are turned into zero and
            // before the date defaults to today. A null and a zero argument therefore get separate
            // cache entries. Only the day of dataVigor is in the key, so times on the same day
            // share one entry.
            String txCacheKey = codEmp + ":" + codParcOuRegOuPerf + ":" + codVendedor + ":" + codTipoVenda + ":" + codLocal + ":" + TimeUtils.formataDDMMYYYY(dataVigor) + ":" + tipoTabela;
            JapeSession.TXCacheEntry tce = JapeSession.getFromTXCache(txCacheKey);
            // The entry is checked rather than its value, because a null table is a valid cached
            // answer (see the put below). An early return leaves jdbc null, so the finally block
            // skips closeSession.
            if (tce != null)
                return (BigDecimal) tce.get();

            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();

            codParcOuRegOuPerf = BigDecimalUtil.getValueOrZero(codParcOuRegOuPerf);
            codVendedor = BigDecimalUtil.getValueOrZero(codVendedor);
            codTipoVenda = BigDecimalUtil.getValueOrZero(codTipoVenda);
            codLocal = BigDecimalUtil.getValueOrZero(codLocal);
            codEmp = BigDecimalUtil.getValueOrZero(codEmp);

            if (dataVigor == null) {
                dataVigor = new Timestamp(TimeUtils.getToday());
            }

            boolean usaTabelaEmpresa = (Boolean) MGECoreParameter.getParameter("com.usar.tabela.preco.empresa");
            BigDecimal codTabela = null;
            BigDecimal codTabEmpresa = null;
            //Busca a tabela de preço específica por empresa, caso o parâmetro esteja atribuído
            if (usaTabelaEmpresa) {
                try {
                    // A company with no EmpresaFinanceiro row is not an error. codTabEmpresa stays
                    // null and the tipoTabela lookup is used instead.
                    DynamicVO empVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[] { codEmp });
                    codTabEmpresa = empVO.asBigDecimal("CODTAB");
                } catch (FinderException e) {
                }
            }
            // When the parameter is on, a company table overrides every tipoTabela, including 0.
            if (usaTabelaEmpresa && codTabEmpresa != null) {
                codTabela = codTabEmpresa;
            } else {
                // se o tipo de tabela for padrao a tabela neh zero
                if (tipoTabela == 0) {
                    codTabela = BigDecimalUtil.ZERO_VALUE;
                } else {
                    StringBuffer buf = new StringBuffer();
                    NativeSql sql = new NativeSql(jdbc);

                    switch (tipoTabela) {
                        // tabela da regiao do vendedor
                        case 1: {
                            buf.append(" SELECT R.CODTAB ");
                            buf.append(" FROM TGFVEN V , TSIREG R ");
                            buf.append(" WHERE V.CODVEND = ? ");
                            buf.append("   AND V.CODREG = R.CODREG ");

                            sql.addParameter(codVendedor);
                            break;
                        }

                        // tabela da regiao informada
                        case 1000: {
                            buf.append(" SELECT R.CODTAB ");
                            buf.append(" FROM TSIREG R ");
                            buf.append(" WHERE ");
                            buf.append(" R.CODREG = ? ");
                            sql.addParameter(codParcOuRegOuPerf);
                            break;
                        }

                        // tabela da regiao do parceiro
                        case 2: {
                            buf.append(" SELECT R.CODTAB ");
                            buf.append(" FROM TGFPAR V , TSIREG R ");
                            buf.append(" WHERE V.CODPARC = ? ");
                            buf.append(" AND V.CODREG = R.CODREG ");
                            sql.addParameter(codParcOuRegOuPerf);
                            break;
                        }

                        // tabela do tipo do parceiro
                        case 3: {
                            buf.append(" SELECT T.CODTAB ");
                            buf.append(" FROM TGFPAR P , TGFTPP T ");
                            buf.append(" WHERE P.CODPARC = ? ");
                            buf.append(" AND P.CODTIPPARC = T.CODTIPPARC ");
                            sql.addParameter(codParcOuRegOuPerf);
                            break;
                        }

                        // tabela do tipo de parceiro informado
                        case 1001: {
                            buf.append(" SELECT T.CODTAB ");
                            buf.append(" FROM TGFTPP T ");
                            buf.append(" WHERE T.CODTIPPARC = ?");
                            sql.addParameter(codParcOuRegOuPerf);
                            break;
                        }

                        // tabela do proprio parceiro
                        case 4: {
                            buf.append(" SELECT P.CODTAB ");
                            buf.append(" FROM TGFPAR P ");
                            buf.append(" WHERE P.CODPARC = ? ");
                            sql.addParameter(codParcOuRegOuPerf);
                            break;
                        }

                        // tabela do tipo de venda
                        case 5: {
                            buf.append(" SELECT TPV1.CODTAB ");
                            buf.append(" FROM TGFTPV TPV1");
                            buf.append(" WHERE TPV1.CODTIPVENDA = ? ");
                            // Several TGFTPV rows may exist for one sale type. Only the one with
                            // the latest DHALTER is used. The code is bound twice because the
                            // subquery has its own placeholder.
                            buf.append(" AND TPV1.DHALTER = (SELECT MAX(TPV2.DHALTER) ");
                            buf.append("                  FROM TGFTPV TPV2");
                            buf.append("                 WHERE TPV2.CODTIPVENDA = ?)");

                            sql.addParameter(codTipoVenda);
                            sql.addParameter(codTipoVenda);
                            break;
                        }

                        // tabela do local
                        case 6: {
                            buf.append(" SELECT L.CODTAB ");
                            buf.append(" FROM TGFLOC L ");
                            buf.append(" WHERE L.CODLOCAL = ? ");

                            sql.addParameter(codLocal);
                            break;
                        }

                        // tabela da negociacao por vendedor
                        case 7: {
                            buf.append(" SELECT T.CODTAB ");
                            buf.append(" FROM TGFNPV T ");
                            buf.append(" WHERE T.CODTIPVENDA = ? ");
                            buf.append("   AND T.CODVEND = ?");

                            sql.addParameter(codTipoVenda);
                            sql.addParameter(codVendedor);
                            break;
                        }

                        // parceiro, depois negociacao por vendedor, na ordem de preferencia
                        case 8: {
                            // The partner row is always returned, with a rank of 1 if the partner
                            // has a table and 3 if not. The negotiation row has rank 2. ORDER BY 2
                            // puts the preferred one first. Example: partner table null,
                            // negotiation table 15 gives rows (0,3) and (15,2), so 15 is read.
                            // With neither present, the partner row yields 0.
                            buf.append("   SELECT");
                            buf.append("   nullValue(P.CODTAB,0), ");
                            buf.append("   CASE");
                            buf.append("      WHEN CODTAB IS NULL THEN 3");
                            buf.append("      ELSE 1");
                            buf.append("   END");
                            buf.append("   FROM TGFPAR P");
                            buf.append("   WHERE");
                            buf.append("   P.CODPARC = ?");
                            buf.append(" UNION");
                            buf.append("   SELECT");
                            buf.append("   T.CODTAB, 2");
                            buf.append("   FROM TGFNPV T");
                            buf.append("   WHERE");
                            buf.append("   T.CODTIPVENDA = ?");
                            buf.append("   AND T.CODVEND = ?");
                            buf.append(" ORDER BY 2");

                            sql.addParameter(codParcOuRegOuPerf);
                            sql.addParameter(codTipoVenda);
                            sql.addParameter(codVendedor);
                            break;
                        }
                        // tabela do parceiro na empresa
                        case 9: {
                            buf.append(" SELECT E.CODTAB");
                            buf.append(" FROM TGFPAEM E ");
                            buf.append(" WHERE E.CODPARC = ?");
                            buf.append(" AND E.CODEMP = ?");

                            sql.addParameter(codParcOuRegOuPerf);
                            sql.addParameter(codEmp);
                            break;
                        }

                        default: {
                            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05650", new IllegalArgumentException(I18nServerSideBundle.getString("TipTabDesconhecido", ComercialUtils.class) + tipoTabela));
                        }
                    }
                    // Only the first row is read. When there is no row, codTabela stays null.
                    ResultSet rset = sql.executeQuery(buf);
                    if (rset.next()) {
                        codTabela = rset.getBigDecimal(1);
                    }
                }
            }

            // Null results are cached too, so a missing table is not queried again in this
            // transaction. A thrown error is never cached.
            JapeSession.putOnTXCache(txCacheKey, codTabela);

            return codTabela;
        } finally {
            if (jdbc != null) {
                jdbc.closeSession();
            }
        }
    }

    /**
     * Returns a single space, not null or empty, when cost is not tracked per control or no
     * control is given.
     */
    public static String getControleParaCusto(String controle) throws Exception {
        boolean custoPorControle = (Boolean) MGECoreParameter.getParameter("controla.custo.controle");
        return (custoPorControle && controle != null && controle.length() > 0) ? controle : " ";
    }

    public static BigDecimal getCotacaoMoeda(BigDecimal codMoeda, Timestamp dataNeg) throws Exception {
        return getCotacaoMoeda(codMoeda, dataNeg, null);
    }

    /**
     * Returns the rate of codMoeda for a date chosen by parameter. When valor is given, it returns
     * valor converted by that rate. If no rate is found, valor comes back unchanged.
     */
    public static BigDecimal getCotacaoMoeda(BigDecimal codMoeda, Timestamp dataNeg, BigDecimal valor) throws Exception {
        BigDecimal result = BigDecimalUtil.ZERO_VALUE;

        JdbcWrapper jdbc = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

            int procMoe = ((BigDecimal) MGECoreParameter.getParameter("procedimento.com.moeda")).intValue();
            int procMoeInex = ((BigDecimal) MGECoreParameter.getParameter("procedimento.com.moeda.inexistente")).intValue();

            Timestamp dataMoeda = null;
            // Settings 0 and 1 use the negotiation date when there is one. Any other setting, or a
            // null dataNeg, starts from today. Settings 3 and 4 move that to the start or end of
            // the current month.
            if ((procMoe < 2) && (dataNeg != null)) {
                dataMoeda = dataNeg;
            } else {
                dataMoeda = new Timestamp(TimeUtils.getToday());
                if (procMoe == 3) // Primeiro dia do mes atual
                    dataMoeda = new Timestamp(TimeUtils.getMonthStart(dataMoeda.getTime()));
                else if (procMoe == 4) // Ultimo dia do mes atual
                    dataMoeda = new Timestamp(TimeUtils.getMonthEnd(dataMoeda.getTime()));
            }

            NativeSql sql = new NativeSql(jdbc);
            StringBuffer buf = new StringBuffer();
            buf.append(" SELECT COTACAO");
            buf.append(" FROM TSICOT");
            buf.append(" WHERE CODMOEDA = ?");
            // The first lookup needs a rate on exactly that day. The fallbacks below apply only
            // when it finds nothing.
            buf.append(" AND DTMOV = ?");
            sql.addParameter(codMoeda);
            sql.addParameter(dataMoeda);

            ResultSet rset = sql.executeQuery(buf);
            if (rset.next()) {
                result = rset.getBigDecimal(1);
            } else {
                StringBuffer bufAnt = new StringBuffer();
                bufAnt.append(" SELECT COTACAO");
                bufAnt.append(" FROM TSICOT C1");
                bufAnt.append(" WHERE CODMOEDA = ?");
                bufAnt.append(" AND DTMOV =");
                bufAnt.append("  (SELECT MAX(C2.DTMOV) FROM TSICOT C2");
                bufAnt.append("   WHERE C2.CODMOEDA = ?");
                bufAnt.append("   AND C2.DTMOV < ?)");

                StringBuffer bufProx = new StringBuffer();
                bufProx.append(" SELECT COTACAO");
                bufProx.append(" FROM TSICOT C1");
                bufProx.append(" WHERE CODMOEDA = ?");
                bufProx.append(" AND DTMOV =");
                bufProx.append(" (SELECT MIN(C2.DTMOV) FROM TSICOT C2");
                bufProx.append(" WHERE C2.CODMOEDA = ?");
                bufProx.append(" AND C2.DTMOV > ?)");

                // 0 takes the nearest earlier rate, 1 the nearest later one, and 2 their average.
                // Any other value leaves the result at zero.
                switch (procMoeInex) {
                    // cotacao para a data anterior
                    case 0:
                        // The statement is reused, so the parameters of the exact-day query must
                        // be cleared first. Both fallback queries bind the currency twice and then
                        // the date, in that order.
                        sql.cleanParameters();
                        sql.addParameter(codMoeda);
                        sql.addParameter(codMoeda);
                        sql.addParameter(dataMoeda);
                        rset = sql.executeQuery(bufAnt);
                        if (rset.next()) {
                            result = rset.getBigDecimal(1);
                        }
                        break;
                    // cotacao para a data posterior
                    case 1:
                        sql.cleanParameters();
                        sql.addParameter(codMoeda);
                        sql.addParameter(codMoeda);
                        sql.addParameter(dataMoeda);
                        rset = sql.executeQuery(bufProx);
                        if (rset.next()) {
                            result = rset.getBigDecimal(1);
                        }
                        break;
                    // cotacao media
                    case 2:
                        sql.cleanParameters();
                        sql.addParameter(codMoeda);
                        sql.addParameter(codMoeda);
                        sql.addParameter(dataMoeda);
                        rset = sql.executeQuery(bufAnt);
                        double cotacaoAnt = 0;
                        if (rset.next()) {
                            cotacaoAnt = rset.getDouble(1);
                        }
                        // The same three parameters fit bufProx as well, so they are not rebound.
                        rset = sql.executeQuery(bufProx);
                        double cotacaoProx = 0;
                        if (rset.next()) {
                            cotacaoProx = rset.getDouble(1);
                        }

                        // A missing side counts as 0 and is left out of the average. Example: 5.20
                        // and 5.40 give 5.30. Only 5.40 found gives 5.40. Neither found gives 0.
                        // The math runs in double, so the last digits may differ from exact
                        // decimal.
                        if (cotacaoAnt == 0) {
                            result = BigDecimalUtil.valueOf(cotacaoProx);
                        } else if (cotacaoProx == 0) {
                            result = BigDecimalUtil.valueOf(cotacaoAnt);
                        } else {
                            result = BigDecimalUtil.valueOf((cotacaoAnt + cotacaoProx) / 2);
                        }
                        break;
                }
            }

            if (valor == null) {
                // COTACAO may be SQL NULL, which JDBC returns as null. Callers without valor get
                // zero in that case.
                if (result == null) {
                    return BigDecimal.ZERO;
                } else {
                    return result;
                }
            }
            // A null or zero rate leaves valor untouched. Example: valor 100 at rate 5.2 returns
            // 520. The product passes through double before becoming a BigDecimal again.
            if (BigDecimalUtil.getValueOrZero(result).doubleValue() != 0) {
                return BigDecimal.valueOf(valor.multiply(result).doubleValue());
            } else {
                if (valor == null) {
                    return BigDecimal.ZERO;
                } else {
                    return valor;
                }
            }
        } finally {
            if (jdbc != null) {
                jdbc.closeSession();
            }
        }
    }

    /**
     * Decimal places for prices. More than 4 is kept only if ST is embedded in the price, or the
     * database type is not 1, or VLRUNIT has column type 6 or 8. Otherwise it is cut to 4. Zero or
     * negative gives 2. Example: a setting of 6, ST not embedded, type 1 and another column type
     * gives 4.
     */
    public static int getDecimaisPrecoGlobal() throws Exception {
        int parDecimaisCusto = ((BigDecimal) MGECoreParameter.getParameter("com.decimais.custo")).intValue();
        if (parDecimaisCusto > 4) {
            boolean parSTEmbutido = ((Boolean) MGECoreParameter.getParameter("com.usa.st.embutido.no.preco")).booleanValue();
            if (!parSTEmbutido) {
                EntityDAO dao = EntityFacadeFactory.getDWFFacade().getDAOInstance("ItemNota");
                if (dao.getDatabaseType() == 1) {
                    EntityPropertyDescriptor epd = (EntityPropertyDescriptor) dao.getSQLProvider().getPersistentFieldsByName().get("VLRUNIT");
                    if (epd.getColumnMetadata().getSqlDataType() != 6 && epd.getColumnMetadata().getSqlDataType() != 8) {
                        parDecimaisCusto = 4;
                    }
                }
            }
        }

        return (parDecimaisCusto > 0) ? parDecimaisCusto : 2;
    }

    public static BigDecimal getDescontoFOB(BigDecimal codEmp, BigDecimal codGrupoProd, BigDecimal codProd) throws Exception {
        BigDecimal result = BigDecimalUtil.ZERO_VALUE;

        JdbcWrapper jdbc = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

            NativeSql sql = new NativeSql(jdbc);
            StringBuffer buf = new StringBuffer();

            buf.append(" SELECT VLRDESC");
            buf.append(" FROM TGFDFO");
            buf.append(" WHERE CODEMP = ?");
            buf.append(" AND CODGRUPOPROD = ?");
            buf.append(" AND (CODPROD = 0 OR CODPROD = ?)");
            // A row for the exact product sorts before the group-wide row with CODPROD 0, when
            // codProd is positive. No row gives zero.
            buf.append(" ORDER BY CODPROD DESC");

            sql.addParameter(codEmp);
            sql.addParameter(codGrupoProd);
            sql.addParameter(codProd);

            ResultSet rset = sql.executeQuery(buf);
            if (rset.next())
                result = rset.getBigDecimal(1);
        } finally {
            if (jdbc != null) {
                jdbc.closeSession();
            }
        }

        return result;
    }

    public static BigDecimal getDescontoFOBRegiao(BigDecimal codParc) throws Exception {
        BigDecimal result = BigDecimalUtil.ZERO_VALUE;

        JdbcWrapper jdbc = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

            NativeSql sql = new NativeSql(jdbc);
            StringBuffer buf = new StringBuffer();

            buf.append(" SELECT REG.PERCDESCFOB");
            buf.append(" FROM TSIREG REG");
            buf.append(" , TGFPAR PAR");
            buf.append(" WHERE PAR.CODPARC = ?");
            buf.append(" AND REG.CODREG = PAR.CODREG");

            sql.addParameter(codParc);

            ResultSet rset = sql.executeQuery(buf);

            // No row gives zero, but a row with a null PERCDESCFOB returns null.
            if (rset.next())
                result = rset.getBigDecimal(1);
        } finally {
            if (jdbc != null) {
                jdbc.closeSession();
            }
        }

        return result;
    }

    public static BigDecimal getDescontoMaximoGrupoProduto(BigDecimal codEmp, BigDecimal codGrupoProd, Timestamp data, BigDecimal nuTab) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

            NativeSql queDescMaxGrupo = new NativeSql(jdbc);

            queDescMaxGrupo.appendSql(" SELECT DESCMAX");
            queDescMaxGrupo.appendSql(" FROM TGFDMG");
            queDescMaxGrupo.appendSql(" WHERE CODEMP = :CODEMP");
            queDescMaxGrupo.appendSql(" AND CODGRUPOPROD = :CODGRUPOPROD");
            // The table is the lowest CODTAB that has this NUTAB.
            queDescMaxGrupo.appendSql(" AND CODTAB = (SELECT MIN(CODTAB) FROM TGFTAB WHERE NUTAB = :NUTAB)");
            // DTNEG is bound once and used twice. Both range ends are inclusive.
            queDescMaxGrupo.appendSql(" AND DTINICIAL <= :DTNEG");
            queDescMaxGrupo.appendSql(" AND DTFINAL >= :DTNEG");
            // Ascending order means that, when ranges overlap, the smallest maximum discount wins.
            // No row or a null value gives zero.
            queDescMaxGrupo.appendSql(" ORDER BY DESCMAX");
            queDescMaxGrupo.setNamedParameter("CODEMP", codEmp);
            queDescMaxGrupo.setNamedParameter("CODGRUPOPROD", codGrupoProd);
            queDescMaxGrupo.setNamedParameter("NUTAB", nuTab);
            queDescMaxGrupo.setNamedParameter("DTNEG", data);

            ResultSet rset = queDescMaxGrupo.executeQuery();
            BigDecimal result = BigDecimal.ZERO;
            if (rset.next()) {
                result = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1));
            }

            return result;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Settings 1, 2 and 3 select DTENTSAI, DTMOV and DTFATUR. Any other value, including 0,
     * selects DTNEG.
     */
    public static String getCampoDataVigorPrecoTabela() throws Exception {
        int dtPDtVigor = MGECoreParameter.getParameterAsInt("com.campo.calculo.data.vigor.tab.preco");
        String campo = "";
        switch (dtPDtVigor) {
            case 1:
                campo = "DTENTSAI";
                break;
            case 2:
                campo = "DTMOV";
                break;
            case 3:
                campo = "DTFATUR";
                break;
            default:
                campo = "DTNEG";
        }
        return campo;
    }
    public static Timestamp getDataVigorParaPrecoTabela(DynamicVO cabVO) throws Exception {
        Timestamp dtVigor = (Timestamp) cabVO.asTimestamp("DTENTSAI");
        Timestamp dtVigorOld = (Timestamp) cabVO.asTimestamp("DTENTSAI");

        String campo = ComercialUtils.getCampoDataVigorPrecoTabela();
        dtVigor = (Timestamp) cabVO.asTimestamp(campo);
        // DTENTSAI is the fallback when the configured field is empty. The method throws only when
        // both are null.
        if (dtVigor == null)
        	if(dtVigorOld==null){
        	 throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02667", new Exception("O campo \"" + campo + "\" deve ser informado."));
        	}else {
        		dtVigor = dtVigorOld;
        	}

        return dtVigor;
    }

    public static BigDecimal getEmpresaParaCusto(BigDecimal codEmpresa, BigDecimal codEmpresaNegociacao, String tipoMovimento) throws Exception {
        boolean custoPorEmpresa = (Boolean) MGECoreParameter.getParameter("controla.custo.empresa");
        if (custoPorEmpresa) {
            boolean custoPorEmpresaTransf = (Boolean) MGECoreParameter.getParameter("controla.custo.empresa.trans");
            // tipoMovimento must not be null. "T" is matched in any case. Transfers use the
            // negotiating company only when both parameters are on.
            if (("T".equals(tipoMovimento.toUpperCase())) && (custoPorEmpresaTransf)) {
                return codEmpresaNegociacao;
            } else {
                return codEmpresa;
            }
        } else {
            // Without per-company cost, every movement uses company 1.
            return BigDecimalUtil.valueOf(1L);
        }
    }

    public static BigDecimal getGrupoICMSParceiro(BigDecimal codEmp, BigDecimal codParc) throws Exception {
        boolean paramImpostosPorEmpresa = (Boolean) MGECoreParameter.getParameter("com.impostos.por.empresa");
        DynamicVO paemVO = null;
        try {
            // The lookup runs even when the parameter is off. A missing row is not an error and
            // yields zero.
            paemVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ParceiroEmpresGrupoIcms", new Object[] { codEmp, codParc });
        } catch (FinderException e) {
            // NAO EXISTE DADO PARA O PAEM
        }

        if (paemVO != null && paramImpostosPorEmpresa) {
            return BigDecimalUtil.getValueOrZero(paemVO.asBigDecimal("GRUPOICMS"));
        } else {
            return BigDecimal.ZERO;
        }
    }

    public static Object getInfoProdutoEmpresa(int tipo, int codEmp, BigDecimal codProd) throws Exception {
        return ComercialUtils.getInfoProdutoEmpresa(tipo, codEmp, codProd, null);
    }

    public static Object getInfoProdutoEmpresa(int tipo, int codEmp, DynamicVO produtoVO) throws Exception {
        return ComercialUtils.getInfoProdutoEmpresa(tipo, codEmp, null, produtoVO);
    }

    /**
     * The two shorter overloads pass only one of codProd or produtoVO and leave the other null.
     * Per-company taxes are always off on this path.
     */
    public static Object getInfoProdutoEmpresa(int tipo, int codEmp, BigDecimal codProd, DynamicVO produtoVO) throws Exception {
        InfoProdutoEmpresaParam param = new InfoProdutoEmpresaParam();

        param.codEmp = codEmp;
        param.tipo = tipo;
        param.codProd = codProd;
        param.produtoVO = produtoVO;
        param.usarImpostosPorEmpresa = false;

        return getInfoProdutoEmpresa(param);
    }

    public static boolean usaCacheICMS() throws Exception {
        // A null setting counts as 0. 1 always enables the cache, and 3 enables it only when
        // hasEnoughHeap(3000L) is true. Any other value disables it.
        int paramUsaCacheCalcImp = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter
                .getParameter("com.utilizar.cache.para.calculo.de.impostos")).intValue();
        return (paramUsaCacheCalcImp == 1 || (paramUsaCacheCalcImp == 3 && SystemEnvironmentStats.hasEnoughHeap(
                3000L)));
    }
}
