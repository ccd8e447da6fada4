package br.com.meldaria.modelcore.dashboard;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.comercial.gerenteonline.GerenteOnLineConfig;
import br.com.meldaria.modelcore.comercial.gerenteonline.GerenteOnLineHelper;
import br.com.meldaria.modelcore.comercial.gerenteonline.GerenteOnLineHelper.ResultadoPrazo;
import br.com.meldaria.modelcore.comercial.gerenteonline.GerenteOnLineHelper.ResultadoRecDesp;
import br.com.meldaria.modelcore.util.MGECoreParameter;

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
 * Static entry points for the dashboard gadgets. Each call builds its own GerenteOnLineHelper from
 * the user's configuration, so no filter state is shared between calls.
 */
public class ReceitasDespesasGadgetHelper {

    /**
     * A tipo of -1 asks getTitulosReceitasDespesasNoPeriodo for the lost/defaulted titles. Any
     * other value asks for the rest. tipo must not be null, because intValue() is called on it.
     */
    private static int PERDIDAS_INADIMPLENTES = -1;

    /**
     * Retorna as receitas e despesas no período (mês/anual) informado, com base nas informações de recebimento e pagamento
     * 
     * O valor RECEBIMENTOS deve ser uma informação apenas de Receitas e o Valor PAGAMENTOS deve ser uma informação apenas de Despesas
     * 
     * @param jdbc
     * @param codUsu
     * @param periodoInicial
     * @param periodoFinal
     * @return
     * @throws Exception
     */
    public static Collection<Object[]> getReceitasDespesasNoPeriodo(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp periodoInicial, Timestamp periodoFinal) throws Exception {
	// Alternativa 1: Recuperar valores no dia a da informação de data final do período; Esses valores são referentes ao acumulado do período
	GerenteOnLineHelper gerenteOnlineHelper = new GerenteOnLineHelper(jdbc, GerenteOnLineConfig.buildConfig(codUsu));
	ResultadoRecDesp resulReceitas = gerenteOnlineHelper.getReceitasPeriodo(periodoInicial, periodoFinal);
	ResultadoRecDesp resulDespesas = gerenteOnlineHelper.getDespesasPeriodo(periodoInicial, periodoFinal);

	Collection<Object[]> result = new ArrayList<Object[]>();
	// Row order is fixed: paid, received, to pay, to receive. Column 0 holds the value and column
	// 1 the label. Both Pagamentos and A Pagar are read from the despesas result.
	result.add(new Object[] { resulDespesas.dia, "Pagamentos" });
	result.add(new Object[] { resulReceitas.dia, "Recebimentos" });
	result.add(new Object[] { resulDespesas.vencDia, "A Pagar" });
	result.add(new Object[] { resulReceitas.vencDia, "A Receber" });

	return result;
    }

    /**
     * Retorna os títulos ainda em aberto para o fim do período (mês/anual) informado, diferencia os títulos que ainda estão dentro do prazo e os vencidos
     * 
     * O valor RECEITAS SÓ POR DEVER deve ser uma informação apenas de Receitas e o Valor DESPESAS SÓ POR DEVER deve ser uma informação apenas de Despesas
     * 
     * @param jdbc
     * @param codUsu
     * @param periodoInicial
     * @param periodoFinal
     * @return
     * @throws Exception
     */
    public static Collection<Object[]> getReceitasDespesasAbertas(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp periodoInicial, Timestamp periodoFinal) throws Exception {
	// Recuperar valores registrado no dia a da informação de data final do período
	GerenteOnLineHelper gerenteOnlineHelper = new GerenteOnLineHelper(jdbc, GerenteOnLineConfig.buildConfig(codUsu));
	ResultadoRecDesp resulReceitas = gerenteOnlineHelper.getReceitasPeriodo(periodoInicial, periodoFinal);
	ResultadoRecDesp resulDespesas = gerenteOnlineHelper.getDespesasPeriodo(periodoInicial, periodoFinal);

	Collection<Object[]> result = new ArrayList<Object[]>();
	// The rows have five slots. Receitas fills slots 1 and 2 and Despesas fills slots 3 and 4, so
	// the unused slots stay null. For example, totalDia 1000 with 200 lost gives 800 in slot 1 and
	// 200 in slot 2.
	Object[] linhaReceitas = new Object[5];
	linhaReceitas[0] = "Receitas";
	linhaReceitas[1] = resulReceitas.totalDia - resulReceitas.totalTitulosPerdidos;
	linhaReceitas[2] = resulReceitas.totalTitulosPerdidos;
	result.add(linhaReceitas);
	Object[] linhaDespesas = new Object[5];
	linhaDespesas[0] = "Despesas";
	linhaDespesas[3] = resulDespesas.totalDia - resulDespesas.totalTitulosPerdidos;
	linhaDespesas[4] = resulDespesas.totalTitulosPerdidos;
	result.add(linhaDespesas);

	return result;
    }

    /**
     * Retorna os títulos ainda em aberto para o fim do período (mês/anual) informado, diferencia os títulos que ainda estão dentro do prazo e os vencidos
     * EXIBE informação agrupada a partir de CR/Parceiro/Vendedor a partir de receitas/despesas até a data registrada no campo. (igual a tela GOL).
     * 
     * O valor RECEITAS SÓ POR DEVER deve ser uma informação apenas de Receitas, o Valor DESPESAS SÓ POR DEVER deve ser uma informação apenas de Despesas.
     */
    public static Collection<Object[]> getReceitasDespesasAbertas(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp periodoInicial, Timestamp periodoFinal, String CRs, String TOPs,
	    String cidades, String estados, String empresas, String vendedores, String gerentes, String naturezas, String parceiros, String projetos, String regioesVenda,
	    String considerarProvisoes) throws Exception {
	GerenteOnLineHelper gerenteOnlineHelper = new GerenteOnLineHelper(jdbc, GerenteOnLineConfig.buildConfig(codUsu));

	gerenteOnlineHelper.setCRs(CRs).setTOPs(TOPs).setCidades(cidades).setEstados(estados);
	gerenteOnlineHelper.setEmpresas(empresas).setVendedores(vendedores).setGerentes(gerentes);
	gerenteOnlineHelper.setNaturezas(naturezas).setParceiros(parceiros);
	gerenteOnlineHelper.setProjetos(projetos).setRegioesVenda(regioesVenda);
	// Only the exact string "S" turns provisions on. Null, "s" or "N" all leave them off.
	gerenteOnlineHelper.setConsiderarProvisoes("S".equals(considerarProvisoes));

	// Recuperar valores registrado no dia a da informação de data final do período
	ResultadoRecDesp resulReceitas = gerenteOnlineHelper.getReceitasPeriodo(periodoInicial, periodoFinal);
	ResultadoRecDesp resulDespesas = gerenteOnlineHelper.getDespesasPeriodo(periodoInicial, periodoFinal);

	Collection<Object[]> result = new ArrayList<Object[]>();
	Object[] linhaReceitas = new Object[5];
	linhaReceitas[0] = "Receitas";
	// The value still within the deadline is the day total minus the lost titles. For example,
	// 1000 - 200 = 800.
	linhaReceitas[1] = resulReceitas.totalDia - resulReceitas.totalTitulosPerdidos;
	linhaReceitas[2] = resulReceitas.totalTitulosPerdidos;
	result.add(linhaReceitas);
	Object[] linhaDespesas = new Object[5];
	linhaDespesas[0] = "Despesas";
	linhaDespesas[3] = resulDespesas.totalDia - resulDespesas.totalTitulosPerdidos;
	linhaDespesas[4] = resulDespesas.totalTitulosPerdidos;
	result.add(linhaDespesas);

	return result;
    }

    /**
     * Retorna os títulos ainda em aberto para o fim do período (mês/anual) informado
     * 
     * @param jdbc
     * @param codUsu
     * @param periodoInicial
     * @param periodoFinal - Data referencia para todos os dados da COLLECTION
     * @return
     * @throws Exception
     */
    public static Collection<Object[]> getTitulosReceitasDespesasNoPeriodo(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp periodoInicial, Timestamp periodoFinal, BigDecimal tipo,
	    BigDecimal recDesp) throws Exception {
	// Every quick filter and considerarProvisoes is passed as null, so provisions are not
	// considered.
	return getTitulosReceitasDespesasNoPeriodo(jdbc, codUsu, periodoInicial, periodoFinal, tipo, recDesp, null, null, null, null, null, null, null, null, null, null, null, null);
    }

    /**
     * Retorna os títulos ainda em aberto para o fim do período (mês/anual) informado
     * 
     * @param jdbc
     * @param codUsu
     * @param periodoInicial
     * @param periodoFinal - Data referencia para todos os dados da COLLECTION
     * @param CRs - Campo para filtro rápido por Centro de Resultado
     * @param TOPs - Campo para filtro rápido por Tipo de Operação
     * @param cidades - Campo para filtro rápido por Cidades
     * @param estados - Campo para filtro por estados
     * @param empresas - Campo para filtro por Empresas
     * @param vendedores - Campo para filtro por vendedor
     * @param gerentes - Campo para filtro por gerentes
     * @param naturezas - Campo para filtro por Naturezas
     * @param parceiros - Campo para filtro por parceiros
     * @param projetos - Campo para filtro por Projetos
     * @param regioesVenda - Campo para filtro por Regioes de venda
     * @param considerarProvisoes - "S" para considerar provisões
     * @return
     * @throws Exception
     */
    public static Collection<Object[]> getTitulosReceitasDespesasNoPeriodo(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp periodoInicial, Timestamp periodoFinal, BigDecimal tipo,
	    BigDecimal recDesp, String CRs, String TOPs, String cidades, String estados, String empresas, String vendedores, String gerentes, String naturezas, String parceiros,
	    String projetos, String regioesVenda, String considerarProvisoes) throws Exception {
	GerenteOnLineHelper gerenteOnlineHelper = new GerenteOnLineHelper(jdbc, GerenteOnLineConfig.buildConfig(codUsu));

	gerenteOnlineHelper.setCRs(CRs).setTOPs(TOPs).setCidades(cidades).setEstados(estados);
	gerenteOnlineHelper.setEmpresas(empresas).setVendedores(vendedores).setGerentes(gerentes);
	gerenteOnlineHelper.setNaturezas(naturezas).setParceiros(parceiros);
	gerenteOnlineHelper.setProjetos(projetos).setRegioesVenda(regioesVenda);
	gerenteOnlineHelper.setConsiderarProvisoes("S".equals(considerarProvisoes));

	// The filters are applied to the helper before the query runs. Only tipo == -1 selects the
	// lost/defaulted titles.
	return gerenteOnlineHelper.getTitulosReceitasDespesasPeriodo(recDesp, periodoInicial, periodoFinal, (tipo.intValue() == PERDIDAS_INADIMPLENTES));
    }

    /**
     * Recupera o total a pagar e a receber, desconsiderando os títulos perdidos/inadimplentes
     * 
     * @param jdbc
     * @param codUsu
     * @param periodoInicial
     * @param periodoFinal
     * @return Coluna 0 - Valor, Coluna 1 - Tipo Movimento
     */
    public static Collection<Object[]> getReceitasDespesasPerdidos(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp periodoInicial, Timestamp periodoFinal) throws Exception {
	GerenteOnLineHelper gerenteOnlineHelper = new GerenteOnLineHelper(jdbc, GerenteOnLineConfig.buildConfig(codUsu));

	ResultadoRecDesp resulReceitas = gerenteOnlineHelper.getReceitasPeriodo(periodoInicial, periodoFinal);
	ResultadoRecDesp resulDespesas = gerenteOnlineHelper.getDespesasPeriodo(periodoInicial, periodoFinal);

	Collection<Object[]> result = new ArrayList<Object[]>();
	// The open total excludes lost titles. For example, totalGeral 5000 minus 300 lost gives 4700.
	// Despesas comes first, then Receitas.
	result.add(new Object[] { resulDespesas.totalGeral - resulDespesas.totalTitulosPerdidos, "A Pagar" });
	result.add(new Object[] { resulReceitas.totalGeral - resulReceitas.totalTitulosPerdidos, "A Receber" });

	return result;
    }

    // ############################################################################################################################
    // ##################### Operações finalização gadget Receitas de Despesas #####################################################
    // ############################################################################################################################

    /**
     * Relaciona os dados referentes a períodos de vencidos e a vencer (configurado em parâmetro do sistema)
     */
    public static Collection<Object[]> getReceitasDespesasVencidasAVencer(JdbcWrapper jdbc, BigDecimal codUsu) throws Exception {
	// Every quick filter is passed as null, and "S".equals(null) is false, so provisions are off.
	return getReceitasDespesasVencidasAVencer(jdbc, codUsu, null, null, null, null, null, null, null, null, null, null, null, null);

    }

    /**
     * Relaciona os dados referentes a períodos de vencidos e a vencer (configurado em parâmetro do sistema), retorna/agrupa informações baseadas na visão consolidada e gráfica da
     * tela do GOL
     */
    public static Collection<Object[]> getReceitasDespesasVencidasAVencer(JdbcWrapper jdbc, BigDecimal codUsu, String CRs, String TOPs, String cidades, String estados, String empresas,
	    String vendedores, String gerentes, String naturezas, String parceiros, String projetos, String regioesVenda, String considerarProvisoes) throws Exception {
	GerenteOnLineHelper gerenteOnlineHelper = new GerenteOnLineHelper(jdbc, GerenteOnLineConfig.buildConfig(codUsu));

	gerenteOnlineHelper.setCRs(CRs).setTOPs(TOPs).setCidades(cidades).setEstados(estados);
	gerenteOnlineHelper.setEmpresas(empresas).setVendedores(vendedores).setGerentes(gerentes);
	gerenteOnlineHelper.setNaturezas(naturezas).setParceiros(parceiros);
	gerenteOnlineHelper.setProjetos(projetos).setRegioesVenda(regioesVenda);
	gerenteOnlineHelper.setConsiderarProvisoes("S".equals(considerarProvisoes));

	// Recuperar os períodos para busca dos valores, conforme parâmetro do sistema (recuperar do modelo do GOL)
	BigDecimal[] periodos = null;
	// The parameter must hold at least one comma, so a single period such as "30" is rejected by
	// the else branch. Each entry is trimmed and parsed as a BigDecimal, and a non-numeric entry
	// throws NumberFormatException.
	String paramPeriodo = (String) MGECoreParameter.getParameter("com.periodo.dias.titulos.em.aberto");
	if (paramPeriodo != null && paramPeriodo.indexOf(",") != -1) {
	    String[] arrPeriodo = paramPeriodo.split(",");
	    periodos = new BigDecimal[arrPeriodo.length];
	    for (int i = 0; i < arrPeriodo.length; i++) {
		periodos[i] = new BigDecimal(arrPeriodo[i].trim());
	    }
	    // Arrays.asList is backed by the periodos array, so sorting the list sorts the array in
	    // place. Both loops below depend on ascending order. Duplicates are kept.
	    Collections.sort(Arrays.asList(periodos), new Comparator<BigDecimal>() {
		public int compare(BigDecimal num1, BigDecimal num2) {
		    return num1.compareTo(num2);
		}
	    });
	} else {
	    throw new Exception("Per\u00edodos em dias de t\u00edtulos em aberto n\u00e3o definido.");
	}

	// The map keys are period strings: "-N" for overdue, "0" for today and "N" for upcoming. The
	// keys built below must match them exactly. A key with no entry becomes zero through
	// getValueOrZero.
	Map<String, BigDecimal> mapReceitas = gerenteOnlineHelper.getReceitasDespesas(GerenteOnLineHelper.RECEITA, periodos);
	Map<String, BigDecimal> mapDespesas = gerenteOnlineHelper.getReceitasDespesas(GerenteOnLineHelper.DESPESA, periodos);

	Collection<Object[]> result = new ArrayList<Object[]>();
	String descricao = null;
	String descricaoNivel2 = null;
	String key = null;

	// Recupera os títulos Vencidos
	for (int i = periodos.length; i >= 0; i--) {
	    // This loop runs from periodos.length down to 0, so there is one extra row for the oldest
	    // titles. With periods 30,60,90, the keys come out as -91 ("mais antigos"), -90 (61 to
	    // 90), -60 (31 to 60) and -30 (1 to 30).
	    if (i == periodos.length) {
		// Recuperar todos os títulos mais antigos que nesse caso seriam, todos que têm o vencimento era mais que a informação nativa na coluna PRAZO - ultimo período informado
		key = "-".concat(periodos[i - 1].add(BigDecimal.ONE).toString());
		descricao = "mais antigos";
		descricaoNivel2 = "com mais de " + periodos[i - 1] + " dias Vencidos";
	    } else {
		key = "-".concat(periodos[i].toString());
		descricao = key.concat(" dias");
		descricaoNivel2 = "entre " + (i == 0 ? "1" : periodos[i - 1].add(BigDecimal.ONE)) + " e " + periodos[i] + " Vencidos";
	    }

	    // Row layout: receitas value, despesas value, short label, lower bound of the band, key,
	    // long label, and a fixed string shared by every overdue row. For the first band the lower
	    // bound is "0". Otherwise it is the previous period as a negative String.
	    result.add(new Object[] { BigDecimalUtil.getValueOrZero(mapReceitas.get(key)), BigDecimalUtil.getValueOrZero(mapDespesas.get(key)), descricao,
		    (i == 0 ? "0" : "-".concat(periodos[i - 1].toString())), key, descricaoNivel2, "0XFF0000" });
	}

	// Títulos vencendo hoje
	descricao = "Hoje";
	// Today's row uses "0" both as the key and as the lower bound. Its last column holds a
	// different fixed string from the overdue and upcoming groups.
	key = "0";

	result.add(new Object[] { BigDecimalUtil.getValueOrZero(mapReceitas.get(key)), BigDecimalUtil.getValueOrZero(mapDespesas.get(key)), descricao, key, key,
		"com vencimento para Hoje", "0XFFFF00" });

	// Recupera os títulos A Vencer
	for (int i = 0; i <= periodos.length; i++) {
	    if (i == periodos.length) {
		// Recuperar todos os títulos com vencimento além do último período informado
		descricao = "mais de " + periodos[i - 1] + " dias";
		key = (periodos[i - 1].add(BigDecimal.ONE).toString());
		descricaoNivel2 = "com Vencimento em " + descricao;
	    } else {
		key = periodos[i].toString();
		descricao = "+" + key + " dias";
		descricaoNivel2 = "com Vencimento entre " + (i == 0 ? "1" : periodos[i - 1].add(BigDecimal.ONE)) + " e " + periodos[i] + " dias";
	    }

	    // Here the lower bound column is a BigDecimal (periodos[i - 1]), while the overdue rows
	    // store a String. Readers of column 3 must accept both types.
	    result.add(new Object[] { BigDecimalUtil.getValueOrZero(mapReceitas.get(key)), BigDecimalUtil.getValueOrZero(mapDespesas.get(key)), descricao, (i == 0 ? "0" : periodos[i - 1]), key,
		    descricaoNivel2, "0X0000FF" });
	}

	return result;
    }

    /**
     * Retorna o relacionamento dos títulos vencidos e a vencer dentro dos períodos configurados no parâmetro do sistema
     */
    public static Collection<Object[]> getTitulosReceitasDespesasPorPrazo(JdbcWrapper jdbc, BigDecimal codUsu, String prazoInicial, String prazoFinal, BigDecimal recDesp)
	    throws Exception {
	GerenteOnLineHelper gerenteOnlineHelper = new GerenteOnLineHelper(jdbc, GerenteOnLineConfig.buildConfig(codUsu));
	// This overload sets no quick filters and calls the four-argument helper method. The filtered
	// overload below passes an extra true. prazoInicial and prazoFinal must be numeric strings,
	// because null or text throws.
	return gerenteOnlineHelper.getTitulosReceitasDespesasPorPrazo(recDesp, new BigDecimal(prazoInicial), new BigDecimal(prazoFinal), false);
    }

    public static Collection<Object[]> getTitulosReceitasDespesasPorPrazo(JdbcWrapper jdbc, BigDecimal codUsu, String prazoInicial, String prazoFinal, BigDecimal recDesp,
	    boolean somenteNaoBaixados) throws Exception {
	return getTitulosReceitasDespesasPorPrazo(jdbc, codUsu, prazoInicial, prazoFinal, recDesp, somenteNaoBaixados, null, null, null, null, null, null, null, null, null, null, null, null);
    }

    public static Collection<Object[]> getTitulosReceitasDespesasPorPrazo(JdbcWrapper jdbc, BigDecimal codUsu, String prazoInicial, String prazoFinal, BigDecimal recDesp,
	    boolean somenteNaoBaixados, String CRs, String TOPs, String cidades, String estados, String empresas, String vendedores, String gerentes, String naturezas, String parceiros,
	    String projetos, String regioesVenda, String considerarProvisoes) throws Exception {
	GerenteOnLineHelper gerenteOnlineHelper = new GerenteOnLineHelper(jdbc, GerenteOnLineConfig.buildConfig(codUsu));

	gerenteOnlineHelper.setCRs(CRs).setTOPs(TOPs).setCidades(cidades).setEstados(estados);
	gerenteOnlineHelper.setEmpresas(empresas).setVendedores(vendedores).setGerentes(gerentes);
	gerenteOnlineHelper.setNaturezas(naturezas).setParceiros(parceiros);
	gerenteOnlineHelper.setProjetos(projetos).setRegioesVenda(regioesVenda);
	gerenteOnlineHelper.setConsiderarProvisoes("S".equals(considerarProvisoes));
	// The filters must be set on this helper before this call, because the helper reads them when
	// it builds the query.
	return gerenteOnlineHelper.getTitulosReceitasDespesasPorPrazo(recDesp, new BigDecimal(prazoInicial), new BigDecimal(prazoFinal), somenteNaoBaixados, true);
    }

    /**
     * Retorna um resumo dos títulos baixados com base na data de vencimento
     * 
     * @return Primeira Coluna - Dados de receitas, Segunda coluna - Dados de despesas, terceira coluna - Atraso/Faixa
     */
    public static Collection<Object[]> getPontualidadeNoRecebimentoPagamento(JdbcWrapper jdbc, BigDecimal codUsu, boolean mesAtual) throws Exception {
	// Same as the filtered overload, with every filter null and provisions off.
	return getPontualidadeNoRecebimentoPagamento(jdbc, codUsu, mesAtual, null, null, null, null, null, null, null, null, null, null, null, null);
    }

    /**
     * Retorna um resumo dos títulos baixados com base na data de vencimento, podendo considerar o mês atual ou o mês anterior
     * 
     * @return Primeira Coluna - Dados de receitas, Segunda coluna - Dados de despesas, terceira coluna - Atraso/Faixa
     */

    public static Collection<Object[]> getPontualidadeNoRecebimentoPagamento(JdbcWrapper jdbc, BigDecimal codUsu, boolean mesAtual, String CRs, String TOPs, String cidades, String estados,
	    String empresas, String vendedores, String gerentes, String naturezas, String parceiros, String projetos, String regioesVenda, String considerarProvisoes) throws Exception {
	GerenteOnLineHelper gerenteOnlineHelper = new GerenteOnLineHelper(jdbc, GerenteOnLineConfig.buildConfig(codUsu));

	gerenteOnlineHelper.setCRs(CRs).setTOPs(TOPs).setCidades(cidades).setEstados(estados);
	gerenteOnlineHelper.setEmpresas(empresas).setVendedores(vendedores).setGerentes(gerentes);
	gerenteOnlineHelper.setNaturezas(naturezas).setParceiros(parceiros);
	gerenteOnlineHelper.setProjetos(projetos).setRegioesVenda(regioesVenda);
	gerenteOnlineHelper.setConsiderarProvisoes("S".equals(considerarProvisoes));

	ResultadoPrazo pontualidadeRecebimento = gerenteOnlineHelper.getPontualidadeNoRecebimentoPagamento(GerenteOnLineHelper.RECEITA, mesAtual);
	ResultadoPrazo pontualidadePagamento = gerenteOnlineHelper.getPontualidadeNoRecebimentoPagamento(GerenteOnLineHelper.DESPESA, mesAtual);

	Collection<Object[]> result = new ArrayList<Object[]>();
	// Ordem das informações no collection: Valor pontualidade recebimento, valor pontualidade pagamento, Valor chave (Descrição NAO HTML), label (Descrição HTML),
	// Primeiro/início da faixa em dias, segundo/final da faixa em dias
	result.add(new Object[] { pontualidadeRecebimento.vlrRestante, pontualidadePagamento.vlrRestante, "mais de 60 dias de atraso", "com mais de 60 dias de atraso", new BigDecimal(60),
		new BigDecimal(61) });
	result.add(new Object[] { pontualidadeRecebimento.vlr60dias, pontualidadePagamento.vlr60dias, "at\u00e9 60 dias de atraso", "entre 31 e 60 dias de atraso", new BigDecimal(30),
		new BigDecimal(60) });
	result.add(new Object[] { pontualidadeRecebimento.vlr30dias, pontualidadePagamento.vlr30dias, "at\u00e9 30 dias de atraso", "entre 16 e 30 dias de atraso", new BigDecimal(15),
		new BigDecimal(30) });
	result.add(new Object[] { pontualidadeRecebimento.vlr15dias, pontualidadePagamento.vlr15dias, "at\u00e9 15 dias de atraso", "entre 8 e 15 dias de atraso", new BigDecimal(7),
		new BigDecimal(15) });
	result.add(new Object[] { pontualidadeRecebimento.vlr7dias, pontualidadePagamento.vlr7dias, "at\u00e9 7 dias de atraso", "entre 1 e 7 dias de atraso", new BigDecimal(0), new BigDecimal(7) });
	result.add(new Object[] { pontualidadeRecebimento.vlrAvista, pontualidadePagamento.vlrAvista, "A Vista", "A Vista", new BigDecimal(0), new BigDecimal(0) });
	// "A Vista" is stored as 0,0 and "Antecipado" as 0,-1. These pairs tell the two rows apart
	// from the "até 7 dias" band (0,7).
	result.add(new Object[] { pontualidadeRecebimento.vlrAntecip, pontualidadePagamento.vlrAntecip, "Antecipado", "Antecipado", new BigDecimal(0), new BigDecimal("-1") });

	return result;
    }

    // #############################################################################################################################
    // FIM OPERAÇÕES GADGETS DASHBOARD
    // #############################################################################################################################

    // #############################################################################################################################
    // METODOS GERENTE ON LINE
    // #############################################################################################################################

    /**
     * Retorna os títulos com base no grupo de períodos baixados com base na data de vencimento, permite intervalo de períodos
     */
    public static Collection<Object[]> getTitulosComPontualidadeNoRecebimentoPagamento(JdbcWrapper jdbc, BigDecimal codUsu, BigDecimal prazoIni, BigDecimal prazoFin, BigDecimal recDesp,
	    String isMesAtual) throws Exception {
	// Every filter is passed as null. isMesAtual is passed through unchanged to the helper.
	return getTitulosComPontualidadeNoRecebimentoPagamento(jdbc, codUsu, prazoIni, prazoFin, recDesp, isMesAtual, null, null, null, null, null, null, null, null, null, null, null, null);
    }

    /**
     * Retorna os títulos com base no grupo de períodos baixados com base na data de vencimento, permite intervalo de períodos
     */
    public static Collection<Object[]> getTitulosComPontualidadeNoRecebimentoPagamento(JdbcWrapper jdbc, BigDecimal codUsu, BigDecimal prazoIni, BigDecimal prazoFin, BigDecimal recDesp,
	    String isMesAtual, String CRs, String TOPs, String cidades, String estados, String empresas, String vendedores, String gerentes, String naturezas, String parceiros,
	    String projetos, String regioesVenda, String considerarProvisoes) throws Exception {
	GerenteOnLineHelper gerenteOnlineHelper = new GerenteOnLineHelper(jdbc, GerenteOnLineConfig.buildConfig(codUsu));

	gerenteOnlineHelper.setCRs(CRs).setTOPs(TOPs).setCidades(cidades).setEstados(estados);
	gerenteOnlineHelper.setEmpresas(empresas).setVendedores(vendedores).setGerentes(gerentes);
	gerenteOnlineHelper.setNaturezas(naturezas).setParceiros(parceiros);
	gerenteOnlineHelper.setProjetos(projetos).setRegioesVenda(regioesVenda);
	gerenteOnlineHelper.setConsiderarProvisoes("S".equals(considerarProvisoes));
	return gerenteOnlineHelper.getTitulosComPontualidadeNoRecebimentoPagamento(recDesp, prazoIni, prazoFin, isMesAtual);
    }

    /**
     * Retorna para cada período de tempo informado (período) as receitas e despesas registradas nesse momento
     * 
     * @param jdbc
     * @param dtIni - Data inicial para o relatório
     * @param dtFim - Data limite do relatório
     * @param agrupamento - Tipo de agrupamento do relatório
     * @param codUsu - Código do usuário logado para avaliação dos parâmetros configurados para o mesmo
     * @return
     */
    public static Collection<Object[]> getReceitasDespesasNoPeriodo(JdbcWrapper jdbc, Timestamp dtIni, Timestamp dtFim, String agrupamento, BigDecimal codUsu) throws Exception {
	// Every filter is passed as null, so no joins or quick-filter clauses are added and provisions
	// are off.
	return getReceitasDespesasNoPeriodo(jdbc, dtIni, dtFim, agrupamento, codUsu, null, null, null, null, null, null, null, null, null, null, null, null);
    }

    /**
     * Retorna para cada período de tempo informado (período) as receitas e despesas registradas nesse momento
     * 
     * @param jdbc
     * @param dtIni - Data inicial para o relatório
     * @param dtFim - Data limite do relatório
     * @param agrupamento - Tipo de agrupamento do relatório
     * @param codUsu - Código do usuário logado para avaliação dos parâmetros configurados para o mesmo
     * @param CRs - Campo para filtro rápido por Centro de Resultado
     * @param TOPs - Campo para filtro rápido por Tipo de Operação
     * @param cidades - Campo para filtro rápido por Cidades
     * @param estados - Campo para filtro por estados
     * @param empresas - Campo para filtro por Empresas
     * @param vendedores - Campo para filtro por vendedor
     * @param gerentes - Campo para filtro por gerentes
     * @param naturezas - Campo para filtro por Naturezas
     * @param parceiros - Campo para filtro por parceiros
     * @param projetos - Campo para filtro por Projetos
     * @param regioesVenda - Campo para filtro por Regioes de venda
     * @param considerarProvisoes - "S" para considerar provisões
     * @return
     * @throws Exception
     */
    public static Collection<Object[]> getReceitasDespesasNoPeriodo(JdbcWrapper jdbc, Timestamp dtIni, Timestamp dtFim, String agrupamento, BigDecimal codUsu, String CRs, String TOPs,
	    String cidades, String estados, String empresas, String vendedores, String gerentes, String naturezas, String parceiros, String projetos, String regioesVenda,
	    String considerarProvisoes) throws Exception {

	// The SQL is read from a resource next to this class. The placeholders replaced below must
	// exist in that file, or the replacements add nothing.
	NativeSql sql = new NativeSql(jdbc, ReceitasDespesasGadgetHelper.class, "queReceitasDespesasPeriodo.sql");

	if ("S".equals(considerarProvisoes)) {
	    // Uncommenting the JOIN_PROVISOES block is the only change made for provisions. Without
	    // "S" that block stays commented out.
	    sql.removeSQLComment("JOIN_PROVISOES");
	}

	// Se houver filtros de cabeçalho na config, adicioná-los à query
	GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
	Map<String, String> manualAlias = new HashMap<String, String>();
	// This maps the entity name used in the saved filters to the TGFFIN alias in the query, so the
	// compiled criteria refer to the right table.
	manualAlias.put("Financeiro", "TGFFIN");
	EntityDAO.CompiledCriteria filtroDespesas = config.loadFilter("_filtro.despesas", manualAlias);
	if (filtroDespesas != null) {
	    // The despesas filter goes into its own table and where markers. The receitas filter below
	    // uses separate markers, so each filter only touches its own branch of the query.
	    GerenteOnLineHelper.adicionarFiltroPersonalizado(sql.getSqlBuf(), filtroDespesas, "/* ${tabelas1} */", "/*FILTRO_DESPESAS*/");
	}
	EntityDAO.CompiledCriteria filtroReceitas = config.loadFilter("_filtro.receitas", manualAlias);
	if (filtroReceitas != null) {
	    GerenteOnLineHelper.adicionarFiltroPersonalizado(sql.getSqlBuf(), filtroReceitas, "/* ${tabelas2} */", "/*FILTRO_RECEITAS*/");
	}
	// se houver algum filtro por cidade, estado ou regiao de venda, acrescentar TGFPAR
	String joins = "";
	// TGFPAR is needed whenever a city, state or sales-region filter is present. TSICID is added
	// only for states. When no filter is given, the placeholder is replaced by an empty string.
	if (cidades != null || estados != null || regioesVenda != null) {
	    joins += ", TGFPAR ";
	}
	if (estados != null) {
	    joins += ", TSICID ";
	}
	StringUtils.replaceString("/* ${tabelas} */", joins, sql.getSqlBuf());

	// Instruções para o filtro rápido:
	StringBuilder whereFiltroRapdidoGOL = new StringBuilder();

	GerenteOnLineHelper.adicionarFiltroRapidoGOL(whereFiltroRapdidoGOL, false, true, CRs, TOPs, cidades, estados, empresas, vendedores, gerentes, naturezas, null, null, parceiros, projetos,
		regioesVenda, null);
	StringUtils.replaceString("/*FILTRO_GOL*/", whereFiltroRapdidoGOL.toString(), sql.getSqlBuf());

	// Inicio e fim do período
	sql.setNamedParameter("DATINI", dtIni);
	sql.setNamedParameter("DATFIM", dtFim);
	// Rows come back grouped by day. The two calls below turn them into per-period accumulated
	// values and then fill in the periods up to dtFim.
	ResultSet rs = sql.executeQuery();

	// Processar informação agrupada por dia qualquer:
	Collection<Object[]> resultadoOriginal = GerenteOnLineHelper.getCollectionFromResultSet(rs);
	// Processar informações agrupadas por período - Acumulado
	Map<String, Object[]> dadosAcumulados = GerenteOnLineHelper.montaDadosAcumulados(resultadoOriginal, dtIni, dtFim, agrupamento);
	// Preencher periodos futuros e recuperar os valores no collection final
	return GerenteOnLineHelper.adicionaDadosNaoAcumulados(resultadoOriginal, dadosAcumulados, dtIni, dtFim, agrupamento);
    }

    // #############################################################################################################################
    // FIM METODOS GERENTE ON LINE
    // #############################################################################################################################

    /**
     * Retorna a lista de títulos baixados no período especificado
     * 
     * @param jdbc
     * @param dtIni
     * @param dtFim
     * @param recDesp - -1 para Despesas e 1 para Receitas
     * @return
     * @throws Exception
     */
    public static Collection<Object[]> getTitulosReceitasDespesasNoPeriodo(JdbcWrapper jdbc, Timestamp dtIni, Timestamp dtFim, BigDecimal recDesp, BigDecimal codUsu)
	    throws Exception {
	// Every filter is passed as null and provisions are off.
	return getTitulosReceitasDespesasNoPeriodo(jdbc, dtIni, dtFim, recDesp, codUsu, null, null, null, null, null, null, null, null, null, null, null, null);
    }

    /**
     * Retorna a lista de títulos baixados no período especificado
     * 
     * @param jdbc
     * @param dtIni
     * @param dtFim
     * @param recDesp - -1 para Despesas e 1 para Receitas
     * @param codUsu - Código do usuário logado para avaliação dos parâmetros configurados para o mesmo
     * @param CRs - Campo para filtro rápido por Centro de Resultado
     * @param TOPs - Campo para filtro rápido por Tipo de Operação
     * @param cidades - Campo para filtro rápido por Cidades
     * @param estados - Campo para filtro por estados
     * @param empresas - Campo para filtro por Empresas
     * @param vendedores - Campo para filtro por vendedor
     * @param gerentes - Campo para filtro por gerentes
     * @param naturezas - Campo para filtro por Naturezas
     * @param parceiros - Campo para filtro por parceiros
     * @param projetos - Campo para filtro por Projetos
     * @param regioesVenda - Campo para filtro por Regioes de venda
     * @param considerarProvisoes - "S" para considerar provisões
     * @return Ordem das informações: 0-Nro Finança, 1-Data de Vencimento, 2-Valor, 3-Código do Parceiro, 4-Nome Parceiro, 5-Data de Negociacao, 6-Código natureza, 7-Nome natureza,
     *         8-Código centro de resultado, 9-Nome centro de resultado, 10-Data baixa, 11-Valor baixado, 12-Quantidade de dias de atraso
     * @throws Exception
     */
    public static Collection<Object[]> getTitulosReceitasDespesasNoPeriodo(JdbcWrapper jdbc, Timestamp dtIni, Timestamp dtFim, BigDecimal recDesp, BigDecimal codUsu,
	    String CRs, String TOPs, String cidades, String estados, String empresas, String vendedores, String gerentes, String naturezas, String parceiros, String projetos,
	    String regioesVenda, String considerarProvisoes) throws Exception {
	Map<String, String> manualAlias = new HashMap<String, String>();
	manualAlias.put("Financeiro", "TGFFIN");
	GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
	// The SELECT lists both NOMEPARC and RAZAOSOCIAL, because the parameter read after the query
	// decides which one is returned.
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
	// The day count is computed on date-only values from the database's current date and the due
	// date, so the time of day has no effect.
	sql.appendSql("     diffdays([onlydate(dbDate())], [onlydate(TGFFIN.DTVENC)]) QTD_DIAS_VENCIMENTO ");
	sql.appendSql(" FROM TGFFIN, TGFPAR TGFPAR, TGFNAT NAT, TSICUS ");
	if (estados != null) {
	    sql.appendSql(", TSICID ");
	}
	sql.appendSql(" /* ${tabelas} */ ");
	sql.appendSql(" WHERE TGFFIN.CODPARC = TGFPAR.CODPARC ");
	sql.appendSql("     AND TGFFIN.CODNAT = NAT.CODNAT ");
	sql.appendSql("     AND TGFFIN.CODCENCUS = TSICUS.CODCENCUS ");
	sql.appendSql("     AND TGFFIN.RECDESP = :RECDESP ");
	// With "S", only provisional titles that are settled and have ORIGEM 'E' are excluded.
	// Otherwise only non-provisional titles are kept.
	if ("S".equals(considerarProvisoes)) {
	    sql.appendSql("     AND NOT (PROVISAO = 'S' AND DHBAIXA IS NOT NULL AND ORIGEM = 'E')");
	} else {
	    sql.appendSql(" AND PROVISAO = 'N' ");
	}// Caso não queira considerar provisões
	// Only settled titles are listed: the baixa date must fall inside the closed range [DATINI,
	// DATFIM].
	sql.appendSql("     AND DHBAIXA >= :DATINI AND DHBAIXA <= :DATFIM ");
	GerenteOnLineHelper.adicionarFiltroRapidoGOL(sql, false, true, CRs, TOPs, cidades, estados, empresas, vendedores, gerentes, naturezas, null, null, parceiros, projetos, regioesVenda,
		null);
	// Only recDesp equal to 1 uses the receitas filter. Every other value, including -1, uses the
	// despesas filter. recDesp must not be null.
	if (recDesp.intValue() == RECEITA.intValue()) {
	    GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.receitas", manualAlias));
	} else {
	    GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.despesas", manualAlias));
	}

	sql.setNamedParameter("DATINI", dtIni);
	sql.setNamedParameter("DATFIM", dtFim);
	sql.setNamedParameter("RECDESP", recDesp);
	ResultSet rs = sql.executeQuery();

	Collection<Object[]> result = new ArrayList<Object[]>();
	BigDecimal nomeRazaoParc = (BigDecimal) MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social");
	String parceiroNormalized = null;
	while (rs.next()) {
	    // Evitar erro em consultas quando houver caracteres sensíveis a HTML (o JPV converte esses caracteres e provoca diferença com o original)
	    if (nomeRazaoParc == null || nomeRazaoParc.compareTo(BigDecimal.ZERO) != 0) {
		// "<" and ">" are replaced with entities so the later HTML conversion keeps the value
		// equal to what was sent. For example, "A<B" becomes "A&lsaquo;B".
		parceiroNormalized = StringUtils.getNullAsEmpty(rs.getString("RAZAOSOCIAL")).replaceAll("<", "&lsaquo;").replaceAll(">", "&rsaquo;");
	    } else {
		parceiroNormalized = StringUtils.getNullAsEmpty(rs.getString("NOMEPARC")).replaceAll("<", "&lsaquo;").replaceAll(">", "&rsaquo;");
	    }

	    // The column order matches the javadoc. Slot 4 holds the escaped name and never the raw
	    // database value.
	    result.add(new Object[] { rs.getBigDecimal("NUFIN"), rs.getTimestamp("DTVENC"), rs.getBigDecimal("VLRDESDOB"), rs.getBigDecimal("CODPARC"), parceiroNormalized,
		    rs.getTimestamp("DTNEG"), rs.getBigDecimal("CODNAT"), rs.getString("DESCRNAT"), rs.getBigDecimal("CODCENCUS"), rs.getString("DESCRCENCUS"), rs.getTimestamp("DHBAIXA"),
		    rs.getBigDecimal("VLRBAIXA"), rs.getBigDecimal("QTD_DIAS_VENCIMENTO") });
	}

	return result;
    }

    /**
     * Retorna o mês anterior ao mês atual
     */
    public static String getMesAnterior() {
	return getMesFormatado(-1);
    }

    /**
     * Retorna o mês atual
     */
    public static String getMesAtual() {
	return getMesFormatado(0);
    }

    private static String getMesFormatado(int numberOfMonthsToAdd) {
	// A new formatter is made on every call, so no SimpleDateFormat instance is shared between
	// threads. The output uses the default locale's month abbreviation and a two-digit year.
	SimpleDateFormat sdf = new SimpleDateFormat("MMM/yy");
	GregorianCalendar cal = new GregorianCalendar();
	cal.setTime(new Date(System.currentTimeMillis()));
	// Calendar.add carries into the year, so going back one month from January gives December with
	// the year part one lower.
	cal.add(Calendar.MONTH, numberOfMonthsToAdd);
	return sdf.format(cal.getTime());
    }

    /**
     * Relaciona as notas com o total por parceiro e empresa no período informado. Parâmetro tipo - V para Vendas, demais valores para Compras.
     */
    public static Collection<Object[]> processaGraficoParceiros(JdbcWrapper jdbc, Timestamp periodoInicial, Timestamp periodoFinal, String tipo, String deduzirDevolucoes, boolean todos,
	    boolean somenteDevolucoes) {
	Collection<Object[]> result = new ArrayList<Object[]>();
	try {
	    // Se o tipo for diferente de venda ("V") define como compra ("C")
	    boolean ehVenda = "V".equals(tipo);

	    // Both parameters must be non-null BigDecimals whose values are valid TipoData ordinals.
	    // Otherwise the exception is caught below and an empty list is returned.
	    int valueParaTipoDataCompra = ((BigDecimal) MGECoreParameter.getParameter("com.gol.data.compra")).intValue();
	    int valueParamTipoDataVenda = ((BigDecimal) MGECoreParameter.getParameter("com.gol.data.venda")).intValue();
	    String dataVenda = "onlyDate(" + GerenteOnLineHelper.TIPO_DATA_QUERY.get(GerenteOnLineHelper.TipoData.values()[valueParamTipoDataVenda]) + ")";
	    String dataCompra = "onlyDate(" + GerenteOnLineHelper.TIPO_DATA_QUERY.get(GerenteOnLineHelper.TipoData.values()[valueParaTipoDataCompra]) + ")";

	    NativeSql natSql = new NativeSql(jdbc);
	    natSql.appendSql(" SELECT ");
	    natSql.appendSql("   CABTOP.* ");
	    natSql.appendSql(" FROM ");
	    natSql.appendSql("  (SELECT ");
	    adicionaCamposQuery(natSql);
	    // With "S", each note total is multiplied by GOLDEV (1 or -1), so returns subtract from
	    // the sum.
	    natSql.appendSql("     ,SUM(TGFCAB.VLRNOTA ").appendSql(("S".equals(deduzirDevolucoes)) ? " * TGFTOP.GOLDEV" : "").appendSql(") AS TOTAL ");
	    natSql.appendSql("   FROM ");
	    natSql.appendSql("     TGFCAB, ");
	    natSql.appendSql("     TGFTOP, ");
	    natSql.appendSql("     TGFPAR, ");
	    natSql.appendSql("     TSIEMP ");
	    natSql.appendSql("   WHERE TGFCAB.CODTIPOPER = TGFTOP.CODTIPOPER ");
	    // Both the operation code and its change date must match, so each note joins only the TOP
	    // version it was issued with.
	    natSql.appendSql("     AND TGFCAB.DHTIPOPER = TGFTOP.DHALTER ");
	    natSql.appendSql("     AND (TGFTOP.GOLDEV = 1 OR TGFTOP.GOLDEV = -1) ");
	    natSql.appendSql("     AND TGFTOP.GOLSINAL = :GOLSINAL ");
	    natSql.appendSql("     AND TGFCAB.STATUSNOTA = 'L' ");
	    natSql.appendSql("     AND TGFCAB.CODPARC = TGFPAR.CODPARC ");
	    natSql.appendSql("     AND TGFCAB.CODEMP = TSIEMP.CODEMP ");
	    natSql.appendSql("     AND ");
	    if (ehVenda) {
		// The same date expression must be used on both sides of the range. It is wrapped in
		// onlyDate so the period bounds compare by date only.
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
	    if (somenteDevolucoes) {
		natSql.appendSql(" AND TGFTOP.GOLDEV = -1 ");
	    }
	    natSql.appendSql(" GROUP BY ");
	    adicionaCamposQuery(natSql);
	    // Column 6 is TOTAL, because adicionaCamposQuery writes exactly five columns before it.
	    // Adding a column there changes what is sorted.
	    natSql.appendSql(" ORDER BY 6 DESC) CABTOP ");

	    natSql.setNamedParameter("PERIODOINICIAL", periodoInicial);
	    natSql.setNamedParameter("PERIODOFINAL", periodoFinal);
	    if (ehVenda) {
		// Sales match GOLSINAL -1 and every other tipo matches 1.
		natSql.setNamedParameter("GOLSINAL", BigDecimal.ONE.negate());
	    } else {
		natSql.setNamedParameter("GOLSINAL", BigDecimal.ONE);
	    }
	    if (!todos) {
		natSql.setMaxRows(10);
	    }
	    ResultSet rs = natSql.executeQuery();

	    while (rs.next()) {
		result.add(new Object[] { rs.getBigDecimal("NUNOTA"), rs.getBigDecimal("CODPARC"), rs.getString("NOMEPARC"), rs.getBigDecimal("CODEMP"), rs.getString("NOMEFANTASIA"),
			rs.getBigDecimal("TOTAL") });
	    }

	} catch (Exception e) {
	    // Any failure, including a bad parameter or an SQL error, is only printed. The caller gets
	    // whatever rows were collected, which may be none.
	    e.printStackTrace();
	}
	return result;
    }

    /**
     * This is used for both the SELECT list and the GROUP BY, so the two always match. It ends
     * without a comma because the next fragment starts with ",SUM".
     */
    private static void adicionaCamposQuery(NativeSql sql) {
	sql.appendSql("     TGFCAB.NUNOTA, ");
	sql.appendSql("     TGFCAB.CODPARC, ");
	sql.appendSql("     TGFPAR.NOMEPARC, ");
	sql.appendSql("     TGFCAB.CODEMP, ");
	sql.appendSql("     TSIEMP.NOMEFANTASIA ");
    }

    /**
     * This matches the recDesp value 1 that the javadoc above gives for receitas.
     */
    public static BigDecimal RECEITA = BigDecimal.ONE;
}
