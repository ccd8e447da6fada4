/*
 * Builds the SQL for the sales dashboard gadgets and turns the raw codes in their result rows into
 * display text. Every query method follows the same path: it builds a GerenteOnLineConfig from the
 * user code, wraps it and the caller's JdbcWrapper in a fresh VendasHelper (adding FiltersGOL when
 * given), and returns the NativeSql that helper prepares; running it is left to the caller. The
 * second half resolves seller, partner, product-group and product codes to names through entity
 * lookups inside a JapeSession, maps numeric type codes to translated labels, and packages these
 * as CrossTabHelper.DataProcessor instances applied per field. dateCategoryToPeriod goes the other
 * way, parsing a formatted date category back into a begin/end Timestamp range.
 */
package br.com.meldaria.modelcore.dashboard;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.gerenteonline.GerenteOnLineConfig;
import br.com.meldaria.modelcore.comercial.gerenteonline.VendasHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.ObjectNotFoundException;

/**
 * Holds no instance state: every member is static, and each call builds its own config and
 * VendasHelper, so calls do not share objects apart from the JdbcWrapper the caller passes in.
 */
public class VendasGadgetHelper {
	
	
	
	//
	// Getters direto do VendasHelper
	//
	
	public static NativeSql getVendasSubTipo( JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim ) throws Exception {
		// The config is rebuilt from codUsu on every call, with nothing cached, so it reflects
		// that user's settings at call time.
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		// The two-argument constructor is used wherever no FiltersGOL is taken; methods that take
		// filters switch to the three-argument form.
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getVendasSubTipo(dtInicio, dtFim);
	}
	
	/**
	 * Monthly variant of getVendasSubTipo: the same VendasHelper query is requested after
	 * switching on grouping by month.
	 */
	public static NativeSql getVendasSubTipoPorMes( JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim, FiltersGOL filtersGOL ) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config, filtersGOL);
		// Must be set before getVendasSubTipo is called, because the flag is read from the helper
		// instance when the query is built; setting it afterwards would not affect the returned
		// NativeSql.
		vendas.setAgruparPorMes(true);
		return vendas.getVendasSubTipo(dtInicio, dtFim);
	}
	
	/**
	 * The sub-type arrives here as a String and is forwarded unchanged, whereas getNotasVendas
	 * below takes an Integer together with filters.
	 */
	public static NativeSql getNotasVendasSubTipo( JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim, String subTipoVenda ) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getNotasVendasSubTipo(dtInicio, dtFim, subTipoVenda);
	}
	
	/**
	 * Filtered note listing: the filters travel inside the VendasHelper, not as a call argument.
	 */
	public static NativeSql getNotasVendas( JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim, Integer subTipoVenda, FiltersGOL filtersGOL ) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config, filtersGOL);
		return vendas.getNotasVendas(dtInicio, dtFim, subTipoVenda);
	}
	
	/**
	 * The seller, partner, group and product families each pair a summary query with a Notas query
	 * that takes the code of one row (codVend, codParc, codGrupoProd or codProd) and forwards it
	 * as the third argument.
	 */
	public static NativeSql getVendasVendedorFaturamento( JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim ) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getVendasVendedorFaturamento(dtInicio, dtFim);
	}
	
	public static NativeSql getNotasVendasVendedorFaturamento( JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim, BigDecimal codVend ) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getNotasVendasVendedorFaturamento(dtInicio, dtFim, codVend);
	}
	
	public static NativeSql getVendasVendedorMargemContribuicao( JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim ) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getVendasVendedorMargemContribuicao(dtInicio, dtFim);
	}
	
	public static NativeSql getNotasVendasVendedorMargemContribuicao( JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim, BigDecimal codVend ) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getNotasVendasVendedorMargemContribuicao(dtInicio, dtFim, codVend);
	}
	
	public static NativeSql getVendasVendedorLucro( JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim ) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getVendasVendedorLucro(dtInicio, dtFim);
	}
	
	public static NativeSql getNotasVendasVendedorLucro( JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim, BigDecimal codVend ) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getNotasVendasVendedorLucro(dtInicio, dtFim, codVend);
	}

	/**
	 * Geral variants take only the date range; the Rentabilidade counterpart also forwards a
	 * seller code.
	 */
	public static NativeSql getVendasVendedorGeralFaturamento( JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim ) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getVendasVendedorGeralFaturamento(dtInicio, dtFim);
	}

	/**
	 * codVend is handed straight to VendasHelper as its third argument; no check is made on it
	 * here.
	 */
	public static NativeSql getVendasVendedorGeralRentabilidade( JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim, BigDecimal codVend ) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getVendasVendedorGeralRentabilidade(dtInicio, dtFim, codVend);
	}



	public static NativeSql getVendasVendedorTelemarketingLigacoes( JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim ) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getVendasVendedorTelemarketingLigacoes(dtInicio, dtFim);
	}
	
	/**
	 * Unlike the other telemarketing query, this one always passes true as the third argument, so
	 * callers cannot choose that flag.
	 */
	public static NativeSql getVendasVendedorTelemarketingParceiros( JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim ) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getVendasVendedorTelemarketingParceiros(dtInicio, dtFim, true);
	}
	
	/**
	 * Overload pairs for partner, group and product differ only in whether FiltersGOL reaches the
	 * VendasHelper constructor; the query method called is the same.
	 */
	public static NativeSql getVendasParceiroFaturamento( JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim, FiltersGOL filtersGOL ) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config, filtersGOL);
		return vendas.getVendasParceiroFaturamento(dtInicio, dtFim);
	}
	
	/**
	 * Unfiltered form: VendasHelper is built without FiltersGOL, so any filtering comes only from
	 * the config.
	 */
	public static NativeSql getVendasParceiroFaturamento( JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim ) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getVendasParceiroFaturamento(dtInicio, dtFim);
	}
	
	public static NativeSql getNotasVendasParceiroFaturamento( JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim, BigDecimal codParc ) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getNotasVendasParceiroFaturamento(dtInicio, dtFim, codParc);
	}
	
	public static NativeSql getVendasParceiroMargemContribuicao( JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim, FiltersGOL filtersGOL ) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config, filtersGOL);
		return vendas.getVendasParceiroMargemContribuicao(dtInicio, dtFim);
	}
	
	public static NativeSql getVendasParceiroMargemContribuicao( JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim ) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getVendasParceiroMargemContribuicao(dtInicio, dtFim);
	}
	
	public static NativeSql getNotasVendasParceiroMargemContribuicao( JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim, BigDecimal codParc ) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getNotasVendasParceiroMargemContribuicao(dtInicio, dtFim, codParc);
	}
	
	public static NativeSql getVendasParceiroLucro( JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim, FiltersGOL filtersGOL ) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config, filtersGOL);
		return vendas.getVendasParceiroLucro(dtInicio, dtFim);
	}
	
	public static NativeSql getVendasParceiroLucro( JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim ) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getVendasParceiroLucro(dtInicio, dtFim);
	}
	
	public static NativeSql getNotasVendasParceiroLucro( JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim, BigDecimal codParc ) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getNotasVendasParceiroLucro(dtInicio, dtFim, codParc);
	}
	
	public static NativeSql getVendasParceiroGeralFaturamento( JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim ) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getVendasParceiroGeralFaturamento(dtInicio, dtFim);
	}

	/**
	 * The parameter named codVend is forwarded as the third argument of the partner profitability
	 * query, as in the group and product counterparts.
	 */
	public static NativeSql getVendasParceiroGeralRentabilidade( JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim, BigDecimal codVend ) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getVendasParceiroGeralRentabilidade(dtInicio, dtFim, codVend);
	}
	
	public static NativeSql getVendasGrupoFaturamento( JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim, FiltersGOL filtersGOL ) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config, filtersGOL);
		return vendas.getVendasGrupoFaturamento(dtInicio, dtFim);
	}
	
	public static NativeSql getVendasGrupoFaturamento( JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim ) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getVendasGrupoFaturamento(dtInicio, dtFim);
	}
	
	public static NativeSql getNotasVendasGrupoFaturamento( JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim, BigDecimal codGrupoProd ) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getNotasVendasGrupoFaturamento(dtInicio, dtFim, codGrupoProd);
	}
	
	public static NativeSql getVendasGrupoMargemContribuicao( JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim, FiltersGOL filtersGOL ) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config, filtersGOL);
		return vendas.getVendasGrupoMargemContribuicao(dtInicio, dtFim);
	}
	
	public static NativeSql getVendasGrupoMargemContribuicao( JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim ) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getVendasGrupoMargemContribuicao(dtInicio, dtFim);
	}
	
	public static NativeSql getNotasVendasGrupoMargemContribuicao( JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim, BigDecimal codGrupoProd ) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getNotasVendasGrupoMargemContribuicao(dtInicio, dtFim, codGrupoProd);
	}
	
	public static NativeSql getVendasGrupoLucro( JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim, FiltersGOL filtersGOL ) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config, filtersGOL);
		return vendas.getVendasGrupoLucro(dtInicio, dtFim);
	}
	
	public static NativeSql getVendasGrupoLucro( JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim ) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getVendasGrupoLucro(dtInicio, dtFim);
	}
	
	public static NativeSql getNotasVendasGrupoLucro( JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim, BigDecimal codGrupoProd ) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getNotasVendasGrupoLucro(dtInicio, dtFim, codGrupoProd);
	}
	
	public static NativeSql getVendasGrupoGeralFaturamento( JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim ) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getVendasGrupoGeralFaturamento(dtInicio, dtFim);
	}

	public static NativeSql getVendasGrupoGeralRentabilidade( JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim, BigDecimal codVend ) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getVendasGrupoGeralRentabilidade(dtInicio, dtFim, codVend);
	}

	/**
	 * The brand queries exist only in the filtered form; there is no overload without FiltersGOL
	 * and no Notas companion.
	 */
	public static NativeSql getVendasMarcaFaturamento( JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim, FiltersGOL filtersGOL ) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config, filtersGOL);
		return vendas.getVendasMarcaFaturamento(dtInicio, dtFim);
	}
	
	public static NativeSql getVendasMarcaMargemContribuicao( JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim, FiltersGOL filtersGOL ) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config, filtersGOL);
		return vendas.getVendasMarcaMargemContribuicao(dtInicio, dtFim);
	}
	
	public static NativeSql getVendasMarcaLucro( JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim, FiltersGOL filtersGOL ) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config, filtersGOL);
		return vendas.getVendasMarcaLucro(dtInicio, dtFim);
	}
	
	

	
	/**
	 * Product queries follow the same filtered/unfiltered/Notas triple as partner and group.
	 */
	public static NativeSql getVendasProdutoFaturamento( JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim, FiltersGOL filtersGOL ) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config, filtersGOL);
		return vendas.getVendasProdutoFaturamento(dtInicio, dtFim);
	}
	
	public static NativeSql getVendasProdutoFaturamento( JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim ) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getVendasProdutoFaturamento(dtInicio, dtFim);
	}
	
	public static NativeSql getNotasVendasProdutoFaturamento( JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim, BigDecimal codProd ) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getNotasVendasProdutoFaturamento(dtInicio, dtFim, codProd);
	}
	
	public static NativeSql getVendasProdutoMargemContribuicao( JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim, FiltersGOL filtersGOL ) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config, filtersGOL);
		return vendas.getVendasProdutoMargemContribuicao(dtInicio, dtFim);
	}
	
	public static NativeSql getVendasProdutoMargemContribuicao( JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim ) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getVendasProdutoMargemContribuicao(dtInicio, dtFim);
	}
	
	public static NativeSql getNotasVendasProdutoMargemContribuicao( JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim, BigDecimal codProd ) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getNotasVendasProdutoMargemContribuicao(dtInicio, dtFim, codProd);
	}
	
	public static NativeSql getVendasProdutoLucro( JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim, FiltersGOL filtersGOL ) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config, filtersGOL);
		return vendas.getVendasProdutoLucro(dtInicio, dtFim);
	}
	
	public static NativeSql getVendasProdutoLucro( JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim ) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getVendasProdutoLucro(dtInicio, dtFim);
	}
	
	public static NativeSql getNotasVendasProdutoLucro( JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim, BigDecimal codGrupoProd ) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getNotasVendasProdutoLucro(dtInicio, dtFim, codGrupoProd);
	}
	
	public static NativeSql getVendasProdutoGeralFaturamento( JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim ) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getVendasProdutoGeralFaturamento(dtInicio, dtFim);
	}

	public static NativeSql getVendasProdutoGeralRentabilidade( JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim, BigDecimal codVend ) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getVendasProdutoGeralRentabilidade(dtInicio, dtFim, codVend);
	}
	
	//
	// Funções auxiliares de transformação dos dados
	// 
	
	public static String getApelidoVendedor( BigDecimal codVend ) throws Exception {
		// Resolves a seller code to its APELIDO. The code 999999 short-circuits to "OUTROS"
		// without touching the database; any other code is looked up by primary key in the
		// Vendedor entity.
		String apelido = null;
		// The code is compared by its string form, so 999999 matches but a value carrying a scale,
		// such as 999999.00 (string "999999.00"), does not and goes on to the lookup; a null
		// codVend throws NullPointerException here.
		if ( "999999".equals(codVend.toString()) ) {
			apelido = "OUTROS";
		}
		else {
			JapeSession.SessionHandle hnd = null;
	        try {
	            // The Jape session wraps only the lookup and is closed in the finally block
	            // whether the lookup returns or throws.
	            hnd = JapeSession.open();
	            DynamicVO vendedorVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Vendedor", codVend);
	            apelido = vendedorVO.asString("APELIDO");
	        }
	        catch ( ObjectNotFoundException e) {
	        	// A missing seller falls back to the code as text, e.g. 42 becomes "42"; any other
	        	// exception propagates to the caller after the session is closed.
	        	apelido = codVend.toString();
	        }
	        finally {
	            JapeSession.close(hnd);
	        }
		}

        return apelido;
	}
	
	/**
	 * Maps a sale sub-type code to a translated label: "1" to "8" each map to an I18nManager key
	 * with a built-in default text, and any other value, null included, is returned unchanged
	 * since equals on a literal never matches it.
	 */
	public static String getLabelSubTipoVenda( String subTipo ) throws Exception {
		String label;
		JdbcWrapper jdbc = null;
		
		I18nManager i18n = I18nManager.getInstance();
		
		try {
            // A JDBC session is opened only because getDescricao needs one to read translations;
            // it is opened even when the code matches none of the cases.
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();

			if ( "1".equals(subTipo) )
				label = i18n.getDescricao(jdbc, "lblAvista", "À Vista");
			else if ( "2".equals(subTipo) )
				label =  i18n.getDescricao(jdbc, "lblAprazo", "A Prazo");
			else if ( "3".equals(subTipo) )
				label = i18n.getDescricao(jdbc, "lblParcelada", "Parcelada");
			else if ( "4".equals(subTipo) )
				label = i18n.getDescricao(jdbc, "lblPredatado", "Pré-datado");
			else if ( "5".equals(subTipo) )
				label = i18n.getDescricao(jdbc, "lblCrediario", "Crediário");
			else if ( "6".equals(subTipo) )
				label = i18n.getDescricao(jdbc, "lblFinanceira", "Financeira");
			else if ( "7".equals(subTipo) )
				label = i18n.getDescricao(jdbc, "lblC_credito", "C. Crédito");
			else if ( "8".equals(subTipo) )
				label = i18n.getDescricao(jdbc, "lblC_debito", "C. Débito");
			else
				label = subTipo;
		}
		finally {
			// Closed in finally so a failing translation lookup does not leave the session open.
			JdbcWrapper.closeSession(jdbc);
		}
		
		return label;
	}
	
	/**
	 * Same scheme as getLabelSubTipoVenda for telemarketing row types, covering codes "1" to "7";
	 * unknown codes, null included, come back as given.
	 */
	public static String getLabelTipoVendaTelemarketing( String tipo ) throws Exception {
		String label;
		JdbcWrapper jdbc = null;
		
		I18nManager i18n = I18nManager.getInstance();
		
		try {
            // Each call opens and closes its own session, so labelling many rows costs one session
            // per row.
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();

			if ( "1".equals(tipo) )
				label = i18n.getDescricao(jdbc, "lblAtivas", "Ativas");
			else if ( "2".equals(tipo) )
				label =  i18n.getDescricao(jdbc, "lblReceptivas", "Receptivas");
			else if ( "3".equals(tipo) )
				label = i18n.getDescricao(jdbc, "lblTotLig", "Tot. Lig.");
			else if ( "4".equals(tipo) )
				label = i18n.getDescricao(jdbc, "lblAtivos", "Ativos");
			else if ( "5".equals(tipo) )
				label = i18n.getDescricao(jdbc, "lblInativos", "Inativos");
			else if ( "6".equals(tipo) )
				label = i18n.getDescricao(jdbc, "lblNovos", "Novos");
			else if ( "7".equals(tipo) )
				label = i18n.getDescricao(jdbc, "lblIteCpa", "Ite. Cpa.");
			else
				label = tipo;
		}
		finally {
			JdbcWrapper.closeSession(jdbc);
		}
		
		return label;
	}
	
	/**
	 * Resolves a partner code to its RAZAOSOCIAL, with 999999 mapped to "OUTROS" by the same
	 * string comparison as the seller lookup.
	 */
	public static String getNomeParceiro( BigDecimal codParc ) throws Exception {
		String nome = null;
		if ( "999999".equals(codParc.toString()) ) {
			nome = "OUTROS";
		}
		else {
			JapeSession.SessionHandle hnd = null;
			// Here the fallback lives in finally rather than in the catch block, which differs
			// from the other lookups.
			try {
	            hnd = JapeSession.open();
	            DynamicVO parceiroVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Parceiro", codParc);
	            nome = parceiroVO.asString("RAZAOSOCIAL");
	        }
	        catch ( ObjectNotFoundException e) {
	        	// parceiro não encontrado: o código é usado como nome
	        }
	        finally {
	        	// Because this runs in finally, the code-as-name fallback also covers a lookup
	        	// that returned a null name, e.g. code 7 yields "7"; if a different exception is
	        	// propagating, the assignment still happens but the exception continues to the
	        	// caller.
	        	if ( null == nome )
	        		nome = codParc.toString();
				JapeSession.close(hnd);
	        }
		}
		
		return nome;
	}
	
	/**
	 * Resolves a product group code to DESCRGRUPOPROD, mapping 999999 to "OUTROS" and a missing
	 * group to its code as text.
	 */
	public static String getDescricaoGrupoProduto( BigDecimal codGrupoProd ) throws Exception {
		String desc = null;
		if ( "999999".equals(codGrupoProd.toString()) ) {
			desc = "OUTROS";
		}
		else {
			JapeSession.SessionHandle hnd = null;
	        try {
	            hnd = JapeSession.open();
	            DynamicVO grupoProdutoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("GrupoProduto", codGrupoProd);
	            desc = grupoProdutoVO.asString("DESCRGRUPOPROD");
	        }
	        catch ( ObjectNotFoundException e) {
	        	// Only ObjectNotFoundException is turned into the fallback; other lookup failures
	        	// propagate after the session closes.
	        	desc = codGrupoProd.toString();
	        }
	        finally {
				JapeSession.close(hnd);
	        }
		}

        return desc;
	}
	
	/**
	 * Resolves a product code to DESCRPROD with the same "OUTROS" and code-as-text fallbacks as
	 * the group lookup.
	 */
	public static String getDescricaoProduto( BigDecimal codProd ) throws Exception {
		String desc = null;
		if ( "999999".equals(codProd.toString()) ) {
			desc = "OUTROS";
		}
		else {
			JapeSession.SessionHandle hnd = null;
	        try {
	            hnd = JapeSession.open();
	            DynamicVO produtoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", codProd);
	            desc = produtoVO.asString("DESCRPROD");
	        }
	        catch ( ObjectNotFoundException e) {
	        	desc = codProd.toString();
	        }
	        finally {
				JapeSession.close(hnd);
	        }
		}

        return desc;
	}
	
	/**
	 * Returns a processor that reformats only the column named dateField and passes every other
	 * column through untouched. Values that are already Dates are formatted directly; anything
	 * else is parsed from its string form with inputPattern first.
	 */
	public static CrossTabHelper.DataProcessor buildDateProcessor( final String dateField, final String inputPattern, final String outputPattern ) {
		return new CrossTabHelper.DataProcessor() {
			// One SimpleDateFormat per processor is reused across calls by switching its pattern,
			// so the instance carries pattern state between calls and one processor should not be
			// driven from several threads at once.
			SimpleDateFormat dtFormat = new SimpleDateFormat();
			@Override
			public Object process( Object data, String field ) {
				Object processedData;

				if ( dateField.equals(field) ) {
					try {
						Date date = null;
						// java.sql.Timestamp extends Date, so timestamps from a ResultSet take
						// this branch and skip parsing.
						if ( data instanceof Date ) {
							date = (Date) data;
						}
						else {
							// The input pattern has to be reapplied on every call because the
							// previous call left the formatter set to outputPattern.
							dtFormat.applyPattern(inputPattern);
							// A null value in the date column throws NullPointerException from
							// toString, which this catch does not cover.
							date = dtFormat.parse(data.toString());
						}

						dtFormat.applyPattern(outputPattern);
						processedData = dtFormat.format(date);
					}
					catch (ParseException e) {
						processedData = data;
					}
				}
				else {
					processedData = data;
				}

				return processedData;
			}
		};
	}
	
	/**
	 * Returns a processor that replaces values of typeField with their telemarketing label and
	 * passes other columns through.
	 */
	public static CrossTabHelper.DataProcessor buildVendaTelemarketingProcessor( final String typeField ) {
		return new CrossTabHelper.DataProcessor() {
			@Override
			public Object process( Object data, String field ) {
				Object processedData = null;
				
				if ( typeField.equals(field) ) {
					try {
						// The cast sits inside the try, so a non-String value raises
						// ClassCastException, is caught with the other exceptions, and leaves
						// processedData null for that cell.
						processedData = getLabelTipoVendaTelemarketing((String) data);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				else {
					processedData = data;
				}
				
				return processedData;
			}
		};
	}
	
	/**
	 * Returns a processor that replaces seller codes in codVendField with their APELIDO using a
	 * map loaded once per processor instance.
	 */
	public static CrossTabHelper.DataProcessor buildVendedorProcessor( final String codVendField ) {
		return new CrossTabHelper.DataProcessor() {
			private Map<BigDecimal,String> vendedores;
			
			@Override
			public Object process( Object data, String field ) {
				// The cache is filled lazily on the first process call of any column, so creating
				// the processor costs nothing until it is used.
				if ( null == vendedores )
					buildCacheVendedores();
				
				Object processedData;
				
				// Lookup uses BigDecimal equality, which compares scale as well as value: 5 and
				// 5.0 are different keys, and a value of another type simply misses and is
				// returned unchanged.
				if ( codVendField.equals(field) && vendedores.containsKey(data) )
					processedData = vendedores.get(data);
				else
					processedData = data;
				
				return processedData;
			}
			
			// Loads every seller code and nickname in one query instead of one entity lookup per
			// row.
			private void buildCacheVendedores() {
				vendedores = new HashMap<BigDecimal,String>();
				
				JdbcWrapper jdbc = null;
				try {
		            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
					NativeSql sql = new NativeSql(jdbc);
					sql.appendSql(
						"SELECT CODVEND, APELIDO " +
						"FROM TGFVEN"
					);
					// Rows are added as they are read, so a failure midway leaves the entries
					// loaded so far in the map.
					ResultSet rset = sql.executeQuery();
		            
					while ( rset.next() )
						vendedores.put(rset.getBigDecimal(1), rset.getString(2));
				}
				catch ( Exception e ) {
					// falha ao carregar: os códigos ficam sem apelido
				}
				finally {
					// The session is closed even when the query fails, and the 999999 entry below
					// is added in either case, so the map is never left without it.
					JdbcWrapper.closeSession(jdbc);
				}
				
				/* Vendedor padrão para representar vendedor não cadastrado */
				vendedores.put(BigDecimal.valueOf(999999), "OUTROS");
			}
		};
	}

	
	/**
	 * Convenience form that assumes monthly categories look like "MMM/yyyy", whose month
	 * abbreviation comes from the default locale of SimpleDateFormat.
	 */
	public static Period dateCategoryToPeriod( String dateCategory, Timestamp dtInicio, Timestamp dtFim ) throws Exception {
		return dateCategoryToPeriod(dateCategory, dtInicio, dtFim, "MMM/yyyy");
	}
	
	/**
	 * Turns a chart category label back into the Timestamp range it stands for, so a clicked
	 * category can be queried in detail.
	 */
	public static Period dateCategoryToPeriod( String dateCategory, Timestamp dtInicio, Timestamp dtFim, String patternDate ) throws Exception {
		// The range counts as monthly when dtInicio and dtFim fall in different year-months; a
		// range within one month means categories are single days.
		boolean isMonthly = TimeUtils.getYearMonth(dtInicio).intValue() != TimeUtils.getYearMonth(dtFim).intValue();
		
		SimpleDateFormat dtFormat = new SimpleDateFormat();
		// The category must use the same pattern that produced it: patternDate for monthly ranges,
		// "dd/MM/yyyy" otherwise; a mismatch throws ParseException out of this method.
		if ( isMonthly )
			dtFormat.applyPattern(patternDate);
		else
			dtFormat.applyPattern("dd/MM/yyyy");
		
		Date dtBase = dtFormat.parse(dateCategory);
		
		Period period = new Period();
		
		if ( isMonthly ) {
			Calendar cal = new GregorianCalendar();
			cal.setTime(dtBase);
			
			/* Retorna inicio e fim do mesmo mês */
			period.begin = new Timestamp(TimeUtils.getMonthStart(dtBase.getTime()));
			// For a monthly category the period covers that whole month, from TimeUtils month
			// start to month end.
			period.end = new Timestamp(TimeUtils.getMonthEnd(dtBase.getTime()));
		}
		else {
			/* Usa a data passada como inicio e fim do período */
			period.begin = new Timestamp(TimeUtils.clearTime(dtBase.getTime()));
			// For a daily category the period runs from the day with its time cleared to the end
			// of the same day.
			period.end = new Timestamp(TimeUtils.getDayEnd(dtBase.getTime()));
		}
		
		return period;
	}
	
	/**
	 * Plain holder for the range returned by dateCategoryToPeriod; its public fields are null
	 * until that method assigns them.
	 */
	public static class Period {
		public Timestamp begin;
		public Timestamp end;
	}
	
}
