/*
 * Builds dashboard data for sales and purchases split by payment type, and lists the notes of a
 * period. Each public method creates a GerenteOnLineHelper from a config built for the user code,
 * optionally sets fourteen filter strings through its chained setters, and then runs one period
 * query on it. The sales and purchases totals go through montaResultadoTipo, which turns the
 * helper's Resultado into a fixed list of rows; getNotasPeriodo returns the helper's own
 * collection unchanged. A new helper is created on every call, so no filter state carries over
 * between calls.
 */
package br.com.meldaria.modelcore.dashboard;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.comercial.gerenteonline.GerenteOnLineConfig;
import br.com.meldaria.modelcore.comercial.gerenteonline.GerenteOnLineHelper;
import br.com.meldaria.modelcore.comercial.gerenteonline.GerenteOnLineHelper.Resultado;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

public class ComprasVendasPorTipoGadgetHelper {

	/**
	 * Unfiltered sales query: no setter is called, so the helper runs with only the settings that
	 * come from the user's config.
	 */
	public static Collection<Object[]> vendasPorTipoNegociacao(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp periodoInicial, Timestamp periodoFinal) throws Exception {
		GerenteOnLineHelper gerenteOnlineHelper = new GerenteOnLineHelper(jdbc, GerenteOnLineConfig.buildConfig(codUsu));
		Resultado resultado = gerenteOnlineHelper.getVendasPeriodo(periodoInicial, periodoFinal);
		return montaResultadoTipo(resultado);
	}
	
	/**
	 * All setters run on the same helper before getVendasPeriodo, so the filters are already in
	 * place when the query is made; each filter string is handed over unchanged.
	 */
	public static Collection<Object[]> vendasPorTipoNegociacao(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp periodoInicial, Timestamp periodoFinal, 
			String CRs, String TOPs, String cidades, String estados, String empresas, String vendedores, String gerentes, String naturezas, 
			String produtos, String grupoProdutos, String parceiros, String projetos, String regioesVenda, String marcas) throws Exception {
		GerenteOnLineHelper gerenteOnlineHelper = new GerenteOnLineHelper(jdbc, GerenteOnLineConfig.buildConfig(codUsu));
		gerenteOnlineHelper.setCRs(CRs).setTOPs(TOPs).setCidades(cidades).setEstados(estados);
		gerenteOnlineHelper.setEmpresas(empresas).setVendedores(vendedores).setGerentes(gerentes);
		gerenteOnlineHelper.setNaturezas(naturezas).setProdutos(produtos).setGrupoProdutos(grupoProdutos).setMarcas(marcas);
		gerenteOnlineHelper.setParceiros(parceiros).setProjetos(projetos).setRegioesVenda(regioesVenda);

        Resultado resultado = gerenteOnlineHelper.getVendasPeriodo(periodoInicial, periodoFinal);
		return montaResultadoTipo(resultado);
	}

	/**
	 * Purchases counterpart of the unfiltered sales query; only the helper method called differs.
	 */
	public static Collection<Object[]> comprasPorTipoNegociacao(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp periodoInicial, Timestamp periodoFinal) throws Exception {
		GerenteOnLineHelper gerenteOnlineHelper = new GerenteOnLineHelper(jdbc, GerenteOnLineConfig.buildConfig(codUsu));
		Resultado resultado = gerenteOnlineHelper.getComprasPeriodo(periodoInicial, periodoFinal);
		return montaResultadoTipo(resultado);
	}
	
	/**
	 * Same filter setup as the filtered sales variant, but the period query is getComprasPeriodo.
	 */
	public static Collection<Object[]> comprasPorTipoNegociacao(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp periodoInicial, Timestamp periodoFinal, 
			String CRs, String TOPs, String cidades, String estados, String empresas, String vendedores, String gerentes, String naturezas, 
			String produtos, String grupoProdutos, String parceiros, String projetos, String regioesVenda, String marcas) throws Exception {
		GerenteOnLineHelper gerenteOnlineHelper = new GerenteOnLineHelper(jdbc, GerenteOnLineConfig.buildConfig(codUsu));
		gerenteOnlineHelper.setCRs(CRs).setTOPs(TOPs).setCidades(cidades).setEstados(estados);
		gerenteOnlineHelper.setEmpresas(empresas).setVendedores(vendedores).setGerentes(gerentes);
		gerenteOnlineHelper.setNaturezas(naturezas).setProdutos(produtos).setGrupoProdutos(grupoProdutos).setMarcas(marcas);
		gerenteOnlineHelper.setParceiros(parceiros).setProjetos(projetos).setRegioesVenda(regioesVenda);


        Resultado resultado = gerenteOnlineHelper.getComprasPeriodo(periodoInicial, periodoFinal);
		return montaResultadoTipo(resultado);
	}
	
	/**
	 * Always returns exactly eight rows, in a fixed order, shaped {amount, label, code}, with
	 * codes 1 to 8. For example, resultado.prazo becomes {prazo, "A Prazo", 2}. A payment type is
	 * never dropped, whatever its amount, so the row positions and codes stay stable for the
	 * gadget.
	 */
	private static Collection<Object[]> montaResultadoTipo(Resultado resultado) {
		Collection<Object[]> result = new ArrayList<Object[]>();
		
		result.add(new Object[] {resultado.vista,"À Vista",BigDecimal.ONE});
		result.add(new Object[] {resultado.prazo,"A Prazo",BigDecimal.valueOf(2)});
		result.add(new Object[] {resultado.parcelado,"Parcelada",BigDecimal.valueOf(3)});
		result.add(new Object[] {resultado.chequePreDatado,"Pré-datado",BigDecimal.valueOf(4)});
		result.add(new Object[] {resultado.crediario,"Crediário",BigDecimal.valueOf(5)});
		result.add(new Object[] {resultado.financeira,"Financeira",BigDecimal.valueOf(6)});
		result.add(new Object[] {resultado.cartao,"Cartão de Crédito",BigDecimal.valueOf(7)});
		result.add(new Object[] {resultado.cartaoDebito,"Cartão de Débito",BigDecimal.valueOf(8)});
		
		return result;
	}

	/**
	 * Convenience form that passes null for all fourteen filters.
	 */
	public static Collection<Object[]> getNotasPeriodo(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp periodoInicial, Timestamp periodoFinal, BigDecimal subTipo, BigDecimal tipo) throws Exception {
		return getNotasPeriodo(jdbc,  codUsu,  periodoInicial,  periodoFinal,  subTipo,  tipo, null,  null,  null,  null,  null,  null,  null,  null,  null,  null,  null,  null,  null, null);
	}
	
	/**
	 * tipo and subTipo are passed through unchanged, but in a different order: tipo comes first
	 * and subTipo last in the helper call.
	 */
	public static Collection<Object[]> getNotasPeriodo(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp periodoInicial, Timestamp periodoFinal, BigDecimal subTipo, BigDecimal tipo,
															   String CRs, String TOPs, String cidades, String estados, String empresas, String vendedores, String gerentes, String naturezas, 
															   String produtos, String grupoProdutos, String parceiros, String projetos, String regioesVenda, String marcas
			) throws Exception {
		GerenteOnLineHelper gerenteOnlineHelper = new GerenteOnLineHelper(jdbc, GerenteOnLineConfig.buildConfig(codUsu));
		gerenteOnlineHelper.setCRs(CRs).setTOPs(TOPs).setCidades(cidades).setEstados(estados);
		gerenteOnlineHelper.setEmpresas(empresas).setVendedores(vendedores).setGerentes(gerentes);
		gerenteOnlineHelper.setNaturezas(naturezas).setProdutos(produtos).setGrupoProdutos(grupoProdutos).setMarcas(marcas);
		gerenteOnlineHelper.setParceiros(parceiros).setProjetos(projetos).setRegioesVenda(regioesVenda);


		return gerenteOnlineHelper.getNotasComprasOuVendasPeriodo(tipo, periodoInicial, periodoFinal, subTipo);
	}
}
