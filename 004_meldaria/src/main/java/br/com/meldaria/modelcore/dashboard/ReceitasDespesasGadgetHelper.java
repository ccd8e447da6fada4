/*
 * Builds the row arrays that the manager dashboard gadgets and their drilldowns display: totals of
 * receivables and payables for a period, open amounts split into day ranges, punctuality ranges,
 * title lists and a ranking of partner notes. Most methods create a fresh GerenteOnLineHelper from
 * the user's configuration, push the screen filters into it through chained setters, call one or
 * two of its query methods and reshape the answers into Object[] rows whose column order the
 * caller depends on. A few methods build native SQL themselves, either from a SQL resource whose
 * comment placeholders are replaced or by appending fragments, and bind named parameters before
 * running it. Overloads without filters delegate with nulls, so both paths share one
 * implementation and differ only in which filters are set.
 */
package br.com.meldaria.modelcore.dashboard;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.comercial.gerenteonline.GerenteOnLineConfig;
import br.com.meldaria.modelcore.comercial.gerenteonline.GerenteOnLineHelper;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Classe helper com consultas de receitas e despesas utilizadas nos gadgets e nos drilldowns da GOL
 */
public class ReceitasDespesasGadgetHelper {

    /**
     * Compared with tipo.intValue() in the filtered title query: only a tipo of -1 asks the helper
     * for the lost and defaulted titles, and any other value sends false.
     */
    private static int PERDIDAS_INADIMPLENTES = -1;
    /**
     * Read by the title query that builds its own SQL: a recDesp whose int value equals this one
     * selects the receivables filter, and any other value selects the payables filter.
     */
    public static BigDecimal RECEITA          = BigDecimal.ONE;

    /**
     * Retorna um array contendo as linhas da consulta das receitas e despesas Líquidas de um determinado período
     * 
     * @param jdbc Wrapper de conexão com o banco de dados
     * @param codUsu
     * @param periodoInicial
     * @param periodoFinal
     */
    public static Collection<Object[]> getReceitasDespesasNoPeriodo(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp periodoInicial,
        Timestamp periodoFinal)
        throws Exception {
        // No filter setter is called here, so the helper runs with whatever its configuration
        // built from codUsu provides, and each call builds its own helper with no state shared
        // between calls.
        GerenteOnLineHelper gerenteOnlineHelper = new GerenteOnLineHelper(jdbc, GerenteOnLineConfig.buildConfig(codUsu));
        GerenteOnLineHelper.ResultadoRecDesp resulReceitas = gerenteOnlineHelper.getReceitasPeriodo(periodoInicial, periodoFinal);
        GerenteOnLineHelper.ResultadoRecDesp resulDespesas = gerenteOnlineHelper.getDespesasPeriodo(periodoInicial, periodoFinal);
        Collection<Object[]> result = new ArrayList<Object[]>();
        // Each row is {value, label}. The paid and received amounts come from the dia fields and
        // the due amounts come from vencDia, with the payables row before the receivables row in
        // each pair.
        result.add(new Object[] { resulDespesas.dia, "Pagamentos" });
        result.add(new Object[] { resulReceitas.dia, "Recebimentos" });
        result.add(new Object[] { resulDespesas.vencDia, "A Pagar" });
        result.add(new Object[] { resulReceitas.vencDia, "A Receber" });
        return result;
    }

    /**
     * Returns two five-column rows: label, receivables net of lost titles, receivables lost,
     * payables net of lost titles, payables lost. Each row fills only its own side and leaves the
     * other two cells null; for example totalDia 1000 with 150 lost gives 850 and 150.
     */
    public static Collection<Object[]> getReceitasDespesasAbertas(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp periodoInicial,
        Timestamp periodoFinal)
        throws Exception {
        GerenteOnLineHelper gerenteOnlineHelper = new GerenteOnLineHelper(jdbc, GerenteOnLineConfig.buildConfig(codUsu));
        GerenteOnLineHelper.ResultadoRecDesp resulReceitas = gerenteOnlineHelper.getReceitasPeriodo(periodoInicial, periodoFinal);
        GerenteOnLineHelper.ResultadoRecDesp resulDespesas = gerenteOnlineHelper.getDespesasPeriodo(periodoInicial, periodoFinal);
        Collection<Object[]> result = new ArrayList<Object[]>();
        result.add(new Object[] { "Receitas", resulReceitas.totalDia - resulReceitas.totalTitulosPerdidos,
                resulReceitas.totalTitulosPerdidos, null, null });
        result.add(new Object[] { "Despesas", null, null, resulDespesas.totalDia - resulDespesas.totalTitulosPerdidos,
                resulDespesas.totalTitulosPerdidos });

        return result;
    }

    /**
     * Same two rows as the unfiltered overload, but every screen filter is applied to the helper
     * before either query runs, so both totals see the same filters.
     */
    public static Collection<Object[]> getReceitasDespesasAbertas(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp periodoInicial,
        Timestamp periodoFinal, String CRs, String TOPs, String cidades, String estados, String empresas, String vendedores,
        String gerentes, String naturezas, String parceiros, String projetos, String regioesVenda, String considerarProvisoes)
        throws Exception {
        GerenteOnLineHelper gerenteOnlineHelper = new GerenteOnLineHelper(jdbc, GerenteOnLineConfig.buildConfig(codUsu));
        // Seta os filtros da tela
        gerenteOnlineHelper.setCRs(CRs).setTOPs(TOPs).setCidades(cidades).setEstados(estados);
        gerenteOnlineHelper.setEmpresas(empresas).setVendedores(vendedores).setGerentes(gerentes);
        gerenteOnlineHelper.setNaturezas(naturezas).setParceiros(parceiros);
        gerenteOnlineHelper.setProjetos(projetos).setRegioesVenda(regioesVenda);
        // Only the exact text "S" turns provisions on; null, "s", "N" or any other value leaves
        // them off.
        gerenteOnlineHelper.setConsiderarProvisoes("S".equals(considerarProvisoes) ? true : false);

        GerenteOnLineHelper.ResultadoRecDesp resulReceitas = gerenteOnlineHelper.getReceitasPeriodo(periodoInicial, periodoFinal);
        GerenteOnLineHelper.ResultadoRecDesp resulDespesas = gerenteOnlineHelper.getDespesasPeriodo(periodoInicial, periodoFinal);
        Collection<Object[]> result = new ArrayList<Object[]>();
        result.add(new Object[] { "Receitas", resulReceitas.totalDia - resulReceitas.totalTitulosPerdidos,
                resulReceitas.totalTitulosPerdidos, null, null });
        result.add(new Object[] { "Despesas", null, null, resulDespesas.totalDia - resulDespesas.totalTitulosPerdidos,
                resulDespesas.totalTitulosPerdidos });

        return result;
    }

    /**
     * Método retorna um array contendo os títulos de receitas e despesas de um determinado período
     * 
     * @param jdbc Wrapper de conexão com o banco de dados
     * @param periodoInicial
     * @param periodoFinal
     */
    public static Collection<Object[]> getTitulosReceitasDespesasNoPeriodo(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp periodoInicial,
        Timestamp periodoFinal, BigDecimal tipo, BigDecimal recDesp)
        throws Exception {
        // Passes twelve nulls: eleven screen filters plus considerarProvisoes, so no filter is
        // applied and provisions are not considered.
        return getTitulosReceitasDespesasNoPeriodo(jdbc, codUsu, periodoInicial, periodoFinal, tipo, recDesp, null, null, null, null, null,
                null, null, null, null, null, null, null);
    }

    /**
     * Método retorna um array contendo os títulos de receitas e despesas de um determinado período
     * 
     * @param jdbc Wrapper de conexão com o banco de dados
     * @param periodoInicial
     * @param periodoFinal
     */
    public static Collection<Object[]> getTitulosReceitasDespesasNoPeriodo(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp periodoInicial,
        Timestamp periodoFinal, BigDecimal tipo, BigDecimal recDesp, String CRs, String TOPs, String cidades, String estados,
        String empresas, String vendedores, String gerentes, String naturezas, String parceiros, String projetos, String regioesVenda,
        String considerarProvisoes)
        throws Exception {
        GerenteOnLineHelper gerenteOnlineHelper = new GerenteOnLineHelper(jdbc, GerenteOnLineConfig.buildConfig(codUsu));
        // Seta os filtros da tela
        gerenteOnlineHelper.setCRs(CRs).setTOPs(TOPs).setCidades(cidades).setEstados(estados);
        gerenteOnlineHelper.setEmpresas(empresas).setVendedores(vendedores).setGerentes(gerentes);
        gerenteOnlineHelper.setNaturezas(naturezas).setParceiros(parceiros);
        gerenteOnlineHelper.setProjetos(projetos).setRegioesVenda(regioesVenda);
        gerenteOnlineHelper.setConsiderarProvisoes("S".equals(considerarProvisoes) ? true : false);
        // tipo must be non-null because intValue() is called on it. The last argument is true only
        // when tipo is -1, matching PERDIDAS_INADIMPLENTES.
        return gerenteOnlineHelper.getTitulosReceitasDespesasPeriodo(recDesp, periodoInicial, periodoFinal,
                tipo.intValue() == PERDIDAS_INADIMPLENTES);
    }
    
    /**
     * Uses totalGeral rather than totalDia, minus the lost titles, giving {value, label} rows with
     * payables first and receivables second.
     */
    public static Collection<Object[]> getReceitasDespesasPerdidos(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp periodoInicial,
        Timestamp periodoFinal)
        throws Exception {
        GerenteOnLineHelper gerenteOnlineHelper = new GerenteOnLineHelper(jdbc, GerenteOnLineConfig.buildConfig(codUsu));
        GerenteOnLineHelper.ResultadoRecDesp resulReceitas = gerenteOnlineHelper.getReceitasPeriodo(periodoInicial, periodoFinal);
        GerenteOnLineHelper.ResultadoRecDesp resulDespesas = gerenteOnlineHelper.getDespesasPeriodo(periodoInicial, periodoFinal);
        Collection<Object[]> result = new ArrayList<Object[]>();
        result.add(new Object[] { resulDespesas.totalGeral - resulDespesas.totalTitulosPerdidos, "A Pagar" });
        result.add(new Object[] { resulReceitas.totalGeral - resulReceitas.totalTitulosPerdidos, "A Receber" });
        return result;
    }

    /**
     * Retorna um array contendo as linhas da consulta das receitas e despesas vencidas e a vencer, agrupadas por faixas de dias
     * 
     * @param jdbc Wrapper de conexão com o banco de dados
     * @param codUsu
     */
    public static Collection<Object[]> getReceitasDespesasVencidasAVencer(JdbcWrapper jdbc, BigDecimal codUsu) throws Exception {
        // Passes fifteen nulls: the eleven filters, considerarProvisoes, agrupamento and both
        // dates. Because agrupamento is null, the day-range branch runs, so the day-range
        // parameter must be configured or this call throws.
        return getReceitasDespesasVencidasAVencer(jdbc, codUsu, null, null, null, null, null, null, null, null, null, null, null, null,
                null, null, null);
    }

    /**
     * Retorna um array contendo as linhas da consulta das receitas e despesas vencidas e a vencer, agrupadas por faixas de dias
     * ou pelo período informado quando o agrupamento for 'T'
     * 
     * @param jdbc Wrapper de conexão com o banco de dados
     * @param periodoInicial
     * @param periodoFinal
     */
    public static Collection<Object[]> getReceitasDespesasVencidasAVencer(JdbcWrapper jdbc, BigDecimal codUsu, String CRs, String TOPs,
        String cidades, String estados, String empresas, String vendedores, String gerentes, String naturezas, String parceiros,
        String projetos, String regioesVenda, String considerarProvisoes, String agrupamento, Timestamp periodoInicial, Timestamp periodoFinal)
        throws Exception {
        GerenteOnLineHelper gerenteOnlineHelper = new GerenteOnLineHelper(jdbc, GerenteOnLineConfig.buildConfig(codUsu));
        // Seta os filtros da tela
        gerenteOnlineHelper.setCRs(CRs).setTOPs(TOPs).setCidades(cidades).setEstados(estados);
        gerenteOnlineHelper.setEmpresas(empresas).setVendedores(vendedores).setGerentes(gerentes);
        gerenteOnlineHelper.setNaturezas(naturezas).setParceiros(parceiros);
        gerenteOnlineHelper.setProjetos(projetos).setRegioesVenda(regioesVenda);
        gerenteOnlineHelper.setConsiderarProvisoes("S".equals(considerarProvisoes) ? true : false);

        // periodos is only filled in the day-range branch; the whole-period branch leaves it null
        // and hands null to the helper.
        BigDecimal[] periodos = null;
        Map<String, BigDecimal> mapReceitas = null;
        Map<String, BigDecimal> mapDespesas = null;
        Collection<Object[]> result = new ArrayList<Object[]>();
        String descricao = null;
        String descricaoNivel2 = null;
        String key = null;

        // Any case of "T" yields a single row for the whole period instead of day ranges. Each row
        // has seven columns: receivables value, payables value, short label, other range bound,
        // map key, drilldown label, and a fixed string that depends on the group the row belongs
        // to.
        if ("T".equalsIgnoreCase(agrupamento)) {
            // The grouping mode and both dates must be set on the helper before
            // getReceitasDespesas is called, because that call receives no dates of its own here.
            gerenteOnlineHelper.setAgrupamento(agrupamento);
            gerenteOnlineHelper.setPerIni(periodoInicial);
            gerenteOnlineHelper.setPerFin(periodoFinal);
            SimpleDateFormat ddMMyyyy = new SimpleDateFormat("dd/MM/yyyy");
            mapReceitas = gerenteOnlineHelper.getReceitasDespesas(GerenteOnLineHelper.RECEITA, null);
            mapDespesas = gerenteOnlineHelper.getReceitasDespesas(GerenteOnLineHelper.DESPESA, null);
            // The label joins both dates in day/month/year form; a null periodoInicial or
            // periodoFinal would make format throw.
            descricao = ddMMyyyy.format(periodoInicial) + " a " + ddMMyyyy.format(periodoFinal);
            descricaoNivel2 = "com Vencimento entre " + ddMMyyyy.format(periodoInicial) + " e " + ddMMyyyy.format(periodoFinal);
            // Key "0" is used both for the map lookup and for the bound column. getValueOrZero
            // turns a missing key into zero, so an empty result still produces one row.
            key = "0";

            result.add(new Object[] { BigDecimalUtil.getValueOrZero(mapReceitas.get(key)), BigDecimalUtil.getValueOrZero(mapDespesas.get(key)),
                    descricao, key, key, descricaoNivel2, "0XFFFF00" });
        } else {
            // The parameter must be a comma-separated list of day counts. A null value, or a value
            // with no comma (so a single number alone), raises the registered error CORE_E03080
            // instead of building ranges.
            String paramPeriodo = (String) MGECoreParameter.getParameter("com.periodo.dias.titulos.em.aberto");
            if (paramPeriodo == null || paramPeriodo.indexOf(",") == -1) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03080",
                        new Exception("Períodos em dias de títulos em aberto não definido."));
            }

            String[] arrPeriodo = paramPeriodo.split(",");
            periodos = new BigDecimal[arrPeriodo.length];
            for (int i = 0; i < arrPeriodo.length; i++) {
                // Each entry is trimmed before parsing, so "30, 60" is accepted. A non-numeric or
                // empty entry, for example from a trailing comma, makes the BigDecimal constructor
                // throw NumberFormatException.
                periodos[i] = new BigDecimal(arrPeriodo[i].trim());
            }

            // Arrays.asList is a fixed-size view backed by the array, so sorting the list reorders
            // periodos itself into ascending order. Every range computed below relies on that
            // order, whatever order the parameter lists the days in.
            Collections.sort(Arrays.asList(periodos), new Comparator<BigDecimal>() {
                public int compare(BigDecimal o1, BigDecimal o2) {
                    BigDecimal num1 = o1;
                    BigDecimal num2 = o2;
                    return num1.compareTo(num2);
                }
            });

            // Both maps are looked up by text keys: overdue ranges use a leading "-", today uses
            // "0", and upcoming ranges use the bare number. The keys built below must match that
            // format exactly, or the cell silently becomes zero.
            mapReceitas = gerenteOnlineHelper.getReceitasDespesas(GerenteOnLineHelper.RECEITA, periodos);
            mapDespesas = gerenteOnlineHelper.getReceitasDespesas(GerenteOnLineHelper.DESPESA, periodos);

            // Walks from periodos.length down to 0, so it emits length+1 overdue rows, oldest
            // first. With days 30,60,90 the keys are -91, -90, -60, -30, and the bound column is
            // -90, -60, -30, "0".
            for (int i = periodos.length; i >= 0; i--) {
                if (i == periodos.length) {
                    // The oldest range has no upper limit, so its key is one past the largest day
                    // count. With a largest count of 90 the key is "-91" and the drilldown text
                    // reads more than 90 days overdue.
                    key = "-" + periodos[i - 1].add(BigDecimal.ONE);
                    descricao = "mais antigos";
                    descricaoNivel2 = "com mais de " + periodos[i - 1] + " dias Vencidos";
                } else {
                    key = "-" + periodos[i];
                    descricao = key + " dias";
                    // The range starts at 1 for the first entry, and otherwise one past the
                    // previous day count. With 30,60 the second row reads between 31 and 60.
                    descricaoNivel2 = "entre " + ((i == 0) ? "1" : periodos[i - 1].add(BigDecimal.ONE)) + " e " + periodos[i] + " Vencidos";
                }

                result.add(new Object[] { BigDecimalUtil.getValueOrZero(mapReceitas.get(key)), BigDecimalUtil.getValueOrZero(mapDespesas.get(key)),
                        descricao, (i == 0) ? "0" : "-" + periodos[i - 1], key, descricaoNivel2, "0XFF0000" });
            }
            // The due-today row sits between the overdue and upcoming groups, so the rows come out
            // in order from oldest overdue to furthest ahead.
            descricao = "Hoje";
            key = "0";
            result.add(new Object[] { BigDecimalUtil.getValueOrZero(mapReceitas.get(key)), BigDecimalUtil.getValueOrZero(mapDespesas.get(key)),
                    descricao, key, key, "com vencimento para Hoje", "0XFFFF00" });

            // Emits length+1 upcoming rows in ascending order. With 30,60,90 the keys are 30, 60,
            // 90 and 91, the last one labelled as more than 90 days. A full result therefore has
            // 2*(n+1)+1 rows, for example 9 rows for three day counts.
            for (int i = 0; i <= periodos.length; i++) {
                if (i == periodos.length) {
                    descricao = "mais de " + periodos[i - 1] + " dias";
                    key = periodos[i - 1].add(BigDecimal.ONE).toString();
                    descricaoNivel2 = "com Vencimento em " + descricao;
                } else {
                    key = periodos[i].toString();
                    descricao = "+" + key + " dias";
                    descricaoNivel2 = "com Vencimento entre " + ((i == 0) ? "1" : periodos[i - 1].add(BigDecimal.ONE)) + " e " + periodos[i]
                            + " dias";
                }

                // The bound column mixes types: the first upcoming row holds the String "0" while
                // later ones hold the BigDecimal previous day count, unlike the overdue rows,
                // which always hold Strings.
                result.add(new Object[] { BigDecimalUtil.getValueOrZero(mapReceitas.get(key)), BigDecimalUtil.getValueOrZero(mapDespesas.get(key)),
                        descricao, (i == 0) ? "0" : periodos[i - 1], key, descricaoNivel2, "0X0000FF" });
            }
        }
        return result;
    }

    /**
     * Método retorna um array contendo os títulos de receitas e despesas de uma faixa de prazo para o gadget de
     * Períodos em Aberto
     * 
     * @param jdbc Wrapper de conexão com o banco de dados
     * @param prazoInicial
     * @param prazoFinal
     * @param recDesp
     */
    public static Collection<Object[]> getTitulosReceitasDespesasPorPrazo(JdbcWrapper jdbc, BigDecimal codUsu, String prazoInicial,
        String prazoFinal, BigDecimal recDesp)
        throws Exception {
        // Both prazo strings are parsed with new BigDecimal, so a null throws NullPointerException
        // and non-numeric text throws NumberFormatException. No filters are set, and the
        // four-argument helper overload is used with false for the last argument.
        GerenteOnLineHelper gerenteOnlineHelper = new GerenteOnLineHelper(jdbc, GerenteOnLineConfig.buildConfig(codUsu));
        return gerenteOnlineHelper.getTitulosReceitasDespesasPorPrazo(recDesp, new BigDecimal(prazoInicial), new BigDecimal(prazoFinal), false);
    }

    /**
     * Método retorna um array contendo os títulos de receitas e despesas de uma faixa de prazo para o gadget de
     * Períodos em Aberto
     * 
     * @param jdbc Wrapper de conexão com o banco de dados
     * @param prazoInicial
     * @param prazoFinal
     * @param recDesp
     * @param somenteNaoBaixados
     */
    public static Collection<Object[]> getTitulosReceitasDespesasPorPrazo(JdbcWrapper jdbc, BigDecimal codUsu, String prazoInicial,
        String prazoFinal, BigDecimal recDesp, boolean somenteNaoBaixados)
        throws Exception {
        // Passes fifteen nulls: the eleven filters, considerarProvisoes, agrupamento and both
        // dates, so the call ends at the filtered overload below.
        return getTitulosReceitasDespesasPorPrazo(jdbc, codUsu, prazoInicial, prazoFinal, recDesp, somenteNaoBaixados, null, null, null, null,
                null, null, null, null, null, null, null, null, null, null, null);

    }
    
    public static Collection<Object[]> getTitulosReceitasDespesasPorPrazo(JdbcWrapper jdbc, BigDecimal codUsu, String prazoInicial,
            String prazoFinal, BigDecimal recDesp, boolean somenteNaoBaixados, String CRs, String TOPs, String cidades,
            String estados, String empresas, String vendedores, String gerentes, String naturezas, String parceiros,
            String projetos, String regioesVenda, String considerarProvisoes, String agrupamento, Timestamp periodoInicial, Timestamp periodoFinal)
            throws Exception {
        GerenteOnLineHelper gerenteOnlineHelper = new GerenteOnLineHelper(jdbc, GerenteOnLineConfig.buildConfig(codUsu));
        // Seta os filtros da tela
        gerenteOnlineHelper.setCRs(CRs).setTOPs(TOPs).setCidades(cidades).setEstados(estados);
        gerenteOnlineHelper.setEmpresas(empresas).setVendedores(vendedores).setGerentes(gerentes);
        gerenteOnlineHelper.setNaturezas(naturezas).setParceiros(parceiros);
        gerenteOnlineHelper.setProjetos(projetos).setRegioesVenda(regioesVenda);
        gerenteOnlineHelper.setConsiderarProvisoes("S".equals(considerarProvisoes) ? true : false);
        
        // The dates reach the helper only in "T" mode; with any other agrupamento, periodoInicial
        // and periodoFinal are ignored.
        if ("T".equalsIgnoreCase(agrupamento)) {
            gerenteOnlineHelper.setAgrupamento(agrupamento);
            gerenteOnlineHelper.setPerIni(periodoInicial);
            gerenteOnlineHelper.setPerFin(periodoFinal);
        }

        // Unlike the simplest overload, this path calls the helper's five-argument query with a
        // trailing true, so callers going through the boolean overload get that variant even when
        // every filter is null.
        return gerenteOnlineHelper.getTitulosReceitasDespesasPorPrazo(recDesp, new BigDecimal(prazoInicial), new BigDecimal(prazoFinal),
                somenteNaoBaixados, true);
    }

    /**
     * Retorna um array contendo os valores de receitas e despesas agrupados por pontualidade no recebimento/pagamento
     * 
     * @param jdbc Wrapper de conexão com o banco de dados
     * @param codUsu
     * @param mesAtual
     */
    public static Collection<Object[]> getPontualidadeNoRecebimentoPagamento(JdbcWrapper jdbc, BigDecimal codUsu, boolean mesAtual)
        throws Exception {
        // Passes twelve nulls: the eleven screen filters plus considerarProvisoes.
        return getPontualidadeNoRecebimentoPagamento(jdbc, codUsu, mesAtual, null, null, null, null, null, null, null, null, null, null, null,
                null);
    }

    /**
     * Retorna um array contendo os valores de receitas e despesas agrupados por pontualidade no recebimento/pagamento
     * 
     * @param jdbc Wrapper de conexão com o banco de dados
     * @param codUsu
     * @param mesAtual
     */
    public static Collection<Object[]> getPontualidadeNoRecebimentoPagamento(JdbcWrapper jdbc, BigDecimal codUsu, boolean mesAtual,
        String CRs, String TOPs, String cidades, String estados, String empresas, String vendedores, String gerentes, String naturezas,
        String parceiros, String projetos, String regioesVenda, String considerarProvisoes)
        throws Exception {
        GerenteOnLineHelper gerenteOnlineHelper = new GerenteOnLineHelper(jdbc, GerenteOnLineConfig.buildConfig(codUsu));
        // Seta os filtros da tela
        gerenteOnlineHelper.setCRs(CRs).setTOPs(TOPs).setCidades(cidades).setEstados(estados);
        gerenteOnlineHelper.setEmpresas(empresas).setVendedores(vendedores).setGerentes(gerentes);
        gerenteOnlineHelper.setNaturezas(naturezas).setParceiros(parceiros);
        gerenteOnlineHelper.setProjetos(projetos).setRegioesVenda(regioesVenda);
        gerenteOnlineHelper.setConsiderarProvisoes("S".equals(considerarProvisoes) ? true : false);

        // Both queries run on the same helper with the same filters and month flag; only the
        // receivables/payables selector differs.
        GerenteOnLineHelper.ResultadoPrazo pontualidadeRecebimento = gerenteOnlineHelper
                .getPontualidadeNoRecebimentoPagamento(GerenteOnLineHelper.RECEITA, mesAtual);
        GerenteOnLineHelper.ResultadoPrazo pontualidadePagamento = gerenteOnlineHelper
                .getPontualidadeNoRecebimentoPagamento(GerenteOnLineHelper.DESPESA, mesAtual);
        Collection<Object[]> result = new ArrayList<Object[]>();

        // Seven six-column rows in fixed order from most late to paid in advance: receivables
        // value, payables value, short label, drilldown label and two BigDecimal bounds. The bound
        // pairs are 60/61, 30/60, 15/30, 7/15, 0/7, 0/0 and 0/-1, and the order and pairs must
        // stay aligned with the labels.
        result.add(new Object[] { pontualidadeRecebimento.vlrRestante, pontualidadePagamento.vlrRestante, "mais de 60 dias de atraso",
                "com mais de 60 dias de atraso", new BigDecimal("60"), new BigDecimal("61") });
        result.add(new Object[] { pontualidadeRecebimento.vlr60dias, pontualidadePagamento.vlr60dias, "até 60 dias de atraso",
                "entre 31 e 60 dias de atraso", new BigDecimal("30"), new BigDecimal("60") });
        result.add(new Object[] { pontualidadeRecebimento.vlr30dias, pontualidadePagamento.vlr30dias, "até 30 dias de atraso",
                "entre 16 e 30 dias de atraso", new BigDecimal("15"), new BigDecimal("30") });
        result.add(new Object[] { pontualidadeRecebimento.vlr15dias, pontualidadePagamento.vlr15dias, "até 15 dias de atraso",
                "entre 8 e 15 dias de atraso", new BigDecimal("7"), new BigDecimal("15") });
        result.add(new Object[] { pontualidadeRecebimento.vlr7dias, pontualidadePagamento.vlr7dias, "até 7 dias de atraso",
                "entre 1 e 7 dias de atraso", new BigDecimal("0"), new BigDecimal("7") });
        result.add(new Object[] { pontualidadeRecebimento.vlrAvista, pontualidadePagamento.vlrAvista, "A Vista", "A Vista",
                new BigDecimal("0"), new BigDecimal("0") });
        result.add(new Object[] { pontualidadeRecebimento.vlrAntecip, pontualidadePagamento.vlrAntecip, "Antecipado", "Antecipado",
                new BigDecimal("0"), new BigDecimal("-1") });

        return result;
    }

    /**
     * Retorna os títulos de receitas e despesas de uma faixa de pontualidade no recebimento/pagamento
     * 
     * @param jdbc Wrapper de conexão com o banco de dados
     * @param prazoIni
     * @param prazoFin
     * @param recDesp
     * @param isMesAtual
     */
    public static Collection<Object[]> getTitulosComPontualidadeNoRecebimentoPagamento(JdbcWrapper jdbc, BigDecimal codUsu, BigDecimal prazoIni,
        BigDecimal prazoFin, BigDecimal recDesp, String isMesAtual)
        throws Exception {
        // Passes twelve nulls: the eleven filters plus considerarProvisoes.
        return getTitulosComPontualidadeNoRecebimentoPagamento(jdbc, codUsu, prazoIni, prazoFin, recDesp, isMesAtual, null, null, null, null,
                null, null, null, null, null, null, null, null);
    }

    /**
     * Retorna os títulos de receitas e despesas de uma faixa de pontualidade no recebimento/pagamento
     * 
     * @param jdbc Wrapper de conexão com o banco de dados
     * @param prazoIni
     * @param prazoFin
     * @param recDesp
     * @param isMesAtual
     */
    public static Collection<Object[]> getTitulosComPontualidadeNoRecebimentoPagamento(JdbcWrapper jdbc, BigDecimal codUsu, BigDecimal prazoIni,
        BigDecimal prazoFin, BigDecimal recDesp, String isMesAtual, String CRs, String TOPs, String cidades, String estados, String empresas,
        String vendedores, String gerentes, String naturezas, String parceiros, String projetos, String regioesVenda,
        String considerarProvisoes)
        throws Exception {
        GerenteOnLineHelper gerenteOnlineHelper = new GerenteOnLineHelper(jdbc, GerenteOnLineConfig.buildConfig(codUsu));
        // Seta os filtros da tela
        gerenteOnlineHelper.setCRs(CRs).setTOPs(TOPs).setCidades(cidades).setEstados(estados);
        gerenteOnlineHelper.setEmpresas(empresas).setVendedores(vendedores).setGerentes(gerentes);
        gerenteOnlineHelper.setNaturezas(naturezas).setParceiros(parceiros);
        gerenteOnlineHelper.setProjetos(projetos).setRegioesVenda(regioesVenda);
        gerenteOnlineHelper.setConsiderarProvisoes("S".equals(considerarProvisoes) ? true : false);

        // Here the month flag travels as a String, while the summary method takes a boolean, so
        // callers pass the drilldown value through unchanged.
        return gerenteOnlineHelper.getTitulosComPontualidadeNoRecebimentoPagamento(recDesp, prazoIni, prazoFin, isMesAtual);
    }

    /**
     * Resgata os totais agrupados a partir do período de acordo com o agrupamento selecionado
     * 
     * @param jdbc
     * @param dtIni
     * @param dtFim
     * @param agrupamento
     */
    public static Collection<Object[]> getReceitasDespesasNoPeriodo(JdbcWrapper jdbc, Timestamp dtIni, Timestamp dtFim, String agrupamento,
        BigDecimal codUsu)
        throws Exception {
        // Passes twelve nulls: the eleven filters plus considerarProvisoes.
        return getReceitasDespesasNoPeriodo(jdbc, dtIni, dtFim, agrupamento, codUsu, null, null, null, null, null, null, null, null, null,
                null, null, null);
    }

    /**
     * Resgata os totais agrupados a partir do período de acordo com o agrupamento selecionado
     * 
     * @param jdbc
     * @param dtIni
     * @param dtFim
     * @param agrupamento
     */
    public static Collection<Object[]> getReceitasDespesasNoPeriodo(JdbcWrapper jdbc, Timestamp dtIni, Timestamp dtFim, String agrupamento,
        BigDecimal codUsu, String CRs, String TOPs, String cidades, String estados, String empresas, String vendedores, String gerentes,
        String naturezas, String parceiros, String projetos, String regioesVenda, String considerarProvisoes)
        throws Exception {
        // Loads the query text from a resource next to this class. The placeholders replaced below
        // are SQL comments in that text, so any placeholder left untouched stays inert.
        NativeSql sql = new NativeSql(jdbc, ReceitasDespesasGadgetHelper.class, "queReceitasDespesasPeriodo.sql");

        /* Ao considerar provisões, habilita o trecho JOIN_PROVISOES da consulta */
        if ("S".equals(considerarProvisoes)) {
            sql.removeSQLComment("JOIN_PROVISOES");
        }

        GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);

        // Maps the entity name used in the stored user filters to the table name of this query, so
        // compiled filter conditions refer to TGFFIN.
        Map<String, String> manualAlias = new HashMap<String, String>();
        manualAlias.put("Financeiro", "TGFFIN");

        // Filtro de despesas
        EntityDAO.CompiledCriteria filtroDespesas = config.loadFilter("_filtro.despesas", manualAlias);
        // loadFilter can return null; then the placeholder for that side stays a comment and that
        // side of the query is left unfiltered.
        if (filtroDespesas != null) {
            GerenteOnLineHelper.adicionarFiltroPersonalizado(sql.getSqlBuf(), filtroDespesas, "/* ${tabelas1} */", "/*FILTRO_DESPESAS*/");
        }

        // Filtro de receitas
        EntityDAO.CompiledCriteria filtroReceitas = config.loadFilter("_filtro.receitas", manualAlias);
        if (filtroReceitas != null) {
            GerenteOnLineHelper.adicionarFiltroPersonalizado(sql.getSqlBuf(), filtroReceitas, "/* ${tabelas2} */", "/*FILTRO_RECEITAS*/");
        }

        String joins = "";

        // TGFPAR is added to the FROM list as a comma join whenever a city, state or sales-region
        // filter is present, and TSICID is added on top of it for a state filter.
        if ((cidades != null) || (estados != null) || (regioesVenda != null)) {
            joins += ", TGFPAR ";
        }

        if (estados != null) {
            joins += ", TSICID ";
        }

        // Replaced even when joins is empty, which just removes the placeholder.
        StringUtils.replaceString("/* ${tabelas} */", joins, sql.getSqlBuf());

        StringBuilder whereFiltroRapdidoGOL = new StringBuilder();
        // Builds the quick-filter conditions into a separate buffer first, because the resource
        // query receives them by replacing a placeholder rather than by appending.
        GerenteOnLineHelper.adicionarFiltroRapidoGOL(whereFiltroRapdidoGOL, false, true, CRs, TOPs, cidades, estados, empresas, vendedores,
                gerentes, naturezas, null, null, parceiros, projetos, regioesVenda, null);

        StringUtils.replaceString("/*FILTRO_GOL*/", whereFiltroRapdidoGOL.toString(), sql.getSqlBuf());
        // DATINI and DATFIM are bound after every text replacement, so the final SQL text is
        // complete before parameters are set.
        sql.setNamedParameter("DATINI", dtIni);
        sql.setNamedParameter("DATFIM", dtFim);

        // When certification rules exist for the user on TGFFIN they are added as an extra AND
        // condition at their placeholder; a null filter leaves the query unrestricted by them.
        CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils.buildConjuntoRegrasCentral("TGFFIN", "TGFFIN", config.getUserID());
        if (filtro != null) {
            StringUtils.replaceString("/*CERTIFICACAO*/", " AND " + filtro.getWhere(), sql.getSqlBuf());
        }

        ResultSet rs = sql.executeQuery();
        // The raw rows are read once into a collection because both steps below need them.
        Collection<Object[]> resultadoOriginal = GerenteOnLineHelper.getCollectionFromResultSet(rs);
        // Totals are accumulated by the chosen grouping across the period first, then the per-row
        // data is merged with those totals to form the returned rows.
        Map<String, Object[]> dadosAcumulados = GerenteOnLineHelper.montaDadosAcumulados(resultadoOriginal, dtIni, dtFim, agrupamento);
        return GerenteOnLineHelper.adicionaDadosNaoAcumulados(resultadoOriginal, dadosAcumulados, dtIni, dtFim, agrupamento);
    }

    /**
     * Passes twelve nulls: the eleven filters plus considerarProvisoes.
     */
    public static Collection<Object[]> getTitulosReceitasDespesasNoPeriodo(JdbcWrapper jdbc, Timestamp dtIni, Timestamp dtFim, BigDecimal recDesp,
        BigDecimal codUsu)
        throws Exception {
        return getTitulosReceitasDespesasNoPeriodo(jdbc, dtIni, dtFim, recDesp, codUsu, null, null, null, null, null, null, null, null, null,
                null, null, null);
    }

    public static Collection<Object[]> getTitulosReceitasDespesasNoPeriodo(JdbcWrapper jdbc, Timestamp dtIni, Timestamp dtFim, BigDecimal recDesp,
        BigDecimal codUsu, String CRs, String TOPs, String cidades, String estados, String empresas, String vendedores, String gerentes,
        String naturezas, String parceiros, String projetos, String regioesVenda, String considerarProvisoes)
        throws Exception {
        Map<String, String> manualAlias = new HashMap<String, String>();
        manualAlias.put("Financeiro", "TGFFIN");

        GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
        NativeSql sql = new NativeSql(jdbc);
        sql.appendSql(" SELECT ");
        sql.appendSql("     TGFFIN.NUFIN, ");
        sql.appendSql("     TGFFIN.DTVENC, ");
        sql.appendSql("     TGFFIN.VLRDESDOB, ");
        sql.appendSql("     TGFFIN.CODPARC, ");
        sql.appendSql("     TGFPAR.NOMEPARC, ");
        sql.appendSql("     TGFPAR.RAZAOSOCIAL, ");
        sql.appendSql("     TGFFIN.DTNEG, ");
        sql.appendSql("     TGFFIN.CODNAT, ");
        sql.appendSql("     NAT.DESCRNAT, ");
        sql.appendSql("     TGFFIN.CODCENCUS, ");
        sql.appendSql("     TSICUS.DESCRCENCUS, ");
        sql.appendSql("     TGFFIN.DHBAIXA, ");
        sql.appendSql("     TGFFIN.VLRBAIXA, ");
        // QTD_DIAS_VENCIMENTO is the day difference between today and the due date, both truncated
        // to the date, written in the NativeSql function notation in brackets.
        sql.appendSql("     diffdays([onlydate(dbDate())], [onlydate(TGFFIN.DTVENC)]) QTD_DIAS_VENCIMENTO ");
        // Comma joins with equality conditions below behave as inner joins, so a title without a
        // matching partner, nature or cost center is left out.
        sql.appendSql(" FROM TGFFIN, TGFPAR TGFPAR, TGFNAT NAT, TSICUS ");

        // TGFPAR is always in this FROM list, so only TSICID needs adding for a state filter.
        if (estados != null) {
            sql.appendSql(", TSICID ");
        }

        sql.appendSql(" /* ${tabelas} */ ");
        sql.appendSql(" WHERE TGFFIN.CODPARC = TGFPAR.CODPARC ");
        sql.appendSql("     AND TGFFIN.CODNAT = NAT.CODNAT ");
        sql.appendSql("     AND TGFFIN.CODCENCUS = TSICUS.CODCENCUS ");
        sql.appendSql("     AND TGFFIN.RECDESP = :RECDESP ");

        /* Tratamento para provisões */
        if ("S".equals(considerarProvisoes)) {
            // With provisions considered, only provisions that are written off and of origin 'E'
            // are excluded; otherwise every provision is left out.
            sql.appendSql("     AND NOT (PROVISAO = 'S' AND DHBAIXA IS NOT NULL AND ORIGEM = 'E')");
        } else {
            /* Não traz provisão */
            sql.appendSql(" AND PROVISAO = 'N' ");
        }

        /* Filtra pela data de baixa (DHBAIXA) e não pela data de negociação */
        sql.appendSql("     AND DHBAIXA >= :DATINI AND DHBAIXA <= :DATFIM ");

        // The quick-filter conditions are appended straight onto the SQL being built, after the
        // write-off date condition, so each one must begin with its own connector.
        GerenteOnLineHelper.adicionarFiltroRapidoGOL(sql, false, true, CRs, TOPs, cidades, estados, empresas, vendedores, gerentes, naturezas,
                null, null, parceiros, projetos, regioesVenda, null);

        // Filtro personalizado de receitas ou despesas
        if (recDesp.intValue() == RECEITA.intValue()) {
            GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.receitas", manualAlias));
        } else {
            GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.despesas", manualAlias));
        }

        sql.setNamedParameter("DATINI", dtIni);
        sql.setNamedParameter("DATFIM", dtFim);
        // The same recDesp value both selects the custom filter and binds RECDESP, so the rows and
        // the filter always refer to the same side.
        sql.setNamedParameter("RECDESP", recDesp);

        CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils.buildConjuntoRegrasCentral("TGFFIN", "TGFFIN", config.getUserID());
        if (filtro != null) {
            // Appended last so the certification condition joins the WHERE clause after every
            // other condition.
            sql.appendSql(" AND ");
            sql.appendSql(filtro.getWhere());
        }

        ResultSet rs = sql.executeQuery();
        Collection<Object[]> result = new ArrayList<Object[]>();

        // Parametro para definir o que exibir nome ou razao social
        BigDecimal nomeRazaoParc = (BigDecimal) MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social");
        String parceiroNormalized = null;
        while (rs.next()) {
            // Only a parameter value equal to zero shows NOMEPARC. A null or any other value shows
            // RAZAOSOCIAL. A null name becomes an empty string before "<" and ">" are replaced
            // with &lsaquo; and &rsaquo;.
            if (nomeRazaoParc != null && BigDecimal.ZERO.compareTo(nomeRazaoParc) == 0) {
                parceiroNormalized = StringUtils.getNullAsEmpty(rs.getString("NOMEPARC")).replaceAll("<", "&lsaquo;").replaceAll(">", "&rsaquo;");
            } else {
                parceiroNormalized = StringUtils.getNullAsEmpty(rs.getString("RAZAOSOCIAL")).replaceAll("<", "&lsaquo;").replaceAll(">",
                        "&rsaquo;");
            }

            // Thirteen columns in fixed order: NUFIN, due date, value, partner code, partner name,
            // negotiation date, nature code and description, cost center code and description,
            // write-off date, write-off value and days to due date.
            result.add(new Object[] { rs.getBigDecimal("NUFIN"), rs.getTimestamp("DTVENC"), rs.getBigDecimal("VLRDESDOB"),
                    rs.getBigDecimal("CODPARC"), parceiroNormalized, rs.getTimestamp("DTNEG"), rs.getBigDecimal("CODNAT"),
                    rs.getString("DESCRNAT"), rs.getBigDecimal("CODCENCUS"), rs.getString("DESCRCENCUS"), rs.getTimestamp("DHBAIXA"),
                    rs.getBigDecimal("VLRBAIXA"), rs.getBigDecimal("QTD_DIAS_VENCIMENTO") });
        }

        return result;
    }

    /**
     * Retorna o mês anterior ao atual, formatado abreviadamente (jan, fev, mar etc...)
     */
    public static String getMesAnterior() {
        // Calendar.add rolls the year, so in January this yields December of the previous year.
        return getMesFormatado(-1);
    }

    /**
     * Retorna o mês atual formatado abreviadamente (jan, fev, mar etc...)
     */
    public static String getMesAtual() {
        return getMesFormatado(0);
    }

    /**
     * Formata o mês com base no valor a ser adicionado
     * 
     * @param numberOfMonthsToAdd
     */
    private static String getMesFormatado(int numberOfMonthsToAdd) {
        // The pattern gives the abbreviated month plus a two-digit year, using the default locale,
        // so the month text depends on the JVM's language. A new formatter is made on each call,
        // so no formatter is shared between threads.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM/yy");
        GregorianCalendar cal = new GregorianCalendar();
        // Uses the current time in the default time zone; near midnight at the month boundary, the
        // month depends on that zone.
        cal.setTime(new Date(System.currentTimeMillis()));
        cal.add(Calendar.MONTH, numberOfMonthsToAdd);

        return sdf.format(cal.getTime());
    }

    /**
     * Monta linha a linha as informações utilizadas no gráfico de parceiros
     * 
     * @param jdbc Jdbc Wraper
     * @param periodoInicial período inicial do filtro
     * @param periodoFinal período final do filtro
     * @param tipo tipo do filtro: 'V' - Vendas | outros - Compras
     * @param deduzirDevolucoes se deve deduzir as devoluções do total ou nao
     * @param todos traz todos os registros, ou apenas um limitado de registros?
     * @param somenteDevolucoes traz somente as devoluções, ao invés de vendas ou compras?
     * @return result Lista de parceiros, de acordo com o filtro selecionado
     */
    public static Collection<Object[]> processaGraficoParceiros(JdbcWrapper jdbc, Timestamp periodoInicial, Timestamp periodoFinal, String tipo,
        String deduzirDevolucoes, boolean todos, boolean somenteDevolucoes) {
        // Any exception inside the try is printed and swallowed, so callers receive whatever rows
        // were collected so far, which is an empty list if the failure happens before the query
        // runs.
        Collection<Object[]> result = new ArrayList<Object[]>();

        try {
            // Only "V" counts as a sale; null or any other value takes the purchase path.
            boolean ehVenda = "V".equals(tipo);
            // PARÂMETRO DE DATA DE COMPRA
            int valueParaTipoDataCompra = ((BigDecimal) MGECoreParameter.getParameter("com.gol.data.compra")).intValue();
            // PARÂMETRO DE DATA DE VENDA
            int valueParamTipoDataVenda = ((BigDecimal) MGECoreParameter.getParameter("com.gol.data.venda")).intValue();

            // constante das datas de venda
            String dataVenda = "onlyDate(" + GerenteOnLineHelper.TIPO_DATA_QUERY.get(GerenteOnLineHelper.TipoData.values()[valueParamTipoDataVenda])
                    + ")";
            // constante das datas de compra
            String dataCompra = "onlyDate(" + GerenteOnLineHelper.TIPO_DATA_QUERY.get(GerenteOnLineHelper.TipoData.values()[valueParaTipoDataCompra])
                    + ")";

            NativeSql natSql = new NativeSql(jdbc);

            natSql.appendSql(" SELECT ");
            // The outer SELECT only wraps the grouped inner query, aliased CABTOP, so the row
            // limit applies after grouping and ordering.
            natSql.appendSql("   CABTOP.* ");

            natSql.appendSql(" FROM ");

            natSql.appendSql("  (SELECT ");

            adicionaCamposQuery(natSql);

            // With "S", each note's value is multiplied by GOLDEV, which is restricted to 1 or -1,
            // so return notes carry a negative total; a return of 200 shows as -200. Any other
            // value keeps all totals positive.
            natSql.appendSql("     ,SUM(TGFCAB.VLRNOTA ").appendSql("S".equals(deduzirDevolucoes) ? " * TGFTOP.GOLDEV" : "").appendSql(") AS TOTAL ");

            natSql.appendSql("   FROM ");

            natSql.appendSql("     TGFCAB, ");
            natSql.appendSql("     TGFTOP, ");
            natSql.appendSql("     TGFPAR, ");
            natSql.appendSql("     TSIEMP ");

            natSql.appendSql("   WHERE TGFCAB.CODTIPOPER = TGFTOP.CODTIPOPER ");
            natSql.appendSql("     AND TGFCAB.DHTIPOPER = TGFTOP.DHALTER ");
            natSql.appendSql("     AND (TGFTOP.GOLDEV = 1 OR TGFTOP.GOLDEV = -1) ");
            // GOLSINAL is bound to -1 for sales and 1 for purchases, further down.
            natSql.appendSql("     AND TGFTOP.GOLSINAL = :GOLSINAL ");
            // Only notes with status 'L' are counted.
            natSql.appendSql("     AND TGFCAB.STATUSNOTA = 'L' ");
            natSql.appendSql("     AND TGFCAB.CODPARC = TGFPAR.CODPARC ");
            natSql.appendSql("     AND TGFCAB.CODEMP = TSIEMP.CODEMP ");
            natSql.appendSql("     AND ");

            // The same date expression is used for both bounds so the range is checked on one
            // column.
            if (ehVenda) {
                natSql.appendSql(dataVenda);
            } else {
                natSql.appendSql(dataCompra);
            }

            natSql.appendSql(" >= :PERIODOINICIAL ");
            natSql.appendSql(" AND ");

            if (ehVenda) {
                natSql.appendSql(dataVenda);
            } else {
                natSql.appendSql(dataCompra);
            }

            natSql.appendSql(" <= :PERIODOFINAL ");

            /* Caso se queira trazer somente as notas de devolução */
            if (somenteDevolucoes) {
                // Restricts to GOLDEV -1 on top of the 1/-1 condition above.
                natSql.appendSql(" AND TGFTOP.GOLDEV = -1 ");
            }

            natSql.appendSql(" GROUP BY ");

            // SELECT and GROUP BY share this method so both column lists stay identical; adding a
            // field there changes both clauses.
            adicionaCamposQuery(natSql);

            // Ordinal 6 is TOTAL only because adicionaCamposQuery emits exactly five columns
            // before it; changing that count shifts the sort column.
            natSql.appendSql(" ORDER BY 6 DESC) CABTOP ");

            natSql.setNamedParameter("PERIODOINICIAL", periodoInicial);
            natSql.setNamedParameter("PERIODOFINAL", periodoFinal);

            if (ehVenda) {
                natSql.setNamedParameter("GOLSINAL", BigDecimal.ONE.negate());
            } else {
                natSql.setNamedParameter("GOLSINAL", BigDecimal.ONE);
            }

            // When not all rows are wanted, at most ten are read, following the descending order
            // by total.
            if (!todos) {
                natSql.setMaxRows(10);
            }

            ResultSet rs = natSql.executeQuery();

            while (rs.next()) {
                // Six columns per row: note number, partner code, partner name, company code,
                // company trade name and total.
                result.add(new Object[] { rs.getBigDecimal("NUNOTA"), rs.getBigDecimal("CODPARC"), rs.getString("NOMEPARC"), rs.getBigDecimal("CODEMP"),
                        rs.getString("NOMEFANTASIA"), rs.getBigDecimal("TOTAL") });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Método helper que adiciona os campos padrão do SELECT/GROUP BY do gráfico de parceiros
     * 
     * @param sql
     */
    private static void adicionaCamposQuery(NativeSql sql) {
        // The last field has no trailing comma, so the caller can add ",SUM(...)" in the SELECT
        // list and the GROUP BY list ends cleanly.
        sql.appendSql("     TGFCAB.NUNOTA, ");
        sql.appendSql("     TGFCAB.CODPARC, ");
        sql.appendSql("     TGFPAR.NOMEPARC, ");
        sql.appendSql("     TGFCAB.CODEMP, ");
        sql.appendSql("     TSIEMP.NOMEFANTASIA ");
    }
}
