/*
 * Builds the sales dashboard's queries and the labels shown on its charts. Each query method
 * builds a GerenteOnLineConfig from the user code and puts it, with the caller's JdbcWrapper, into
 * a new VendasHelper, optionally with FiltersGOL, then returns the NativeSql that helper prepares,
 * so calls share no state. The name lookups turn seller, partner, product-group and product codes
 * into text through JapeSession entity lookups. The code 999999 maps to "OUTROS", and the code's
 * own text is used when no entity is found. The DataProcessor factories give CrossTabHelper cell
 * rewriters, and dateCategoryToPeriod turns a chart category string back into a Timestamp range.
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
 * Every method here is static and the class has no fields, so any call can be made on its own
 * without setup. Period is the only nested data holder.
 */
public class VendasGadgetHelper {

	/**
	 * Same pattern as every query method below: a fresh config and helper are built on each call,
	 * so the settings for codUsu are read again each time and nothing is cached between dashboard
	 * requests.
	 */
	public static NativeSql getVendasSubTipo(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim)
			throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getVendasSubTipo(dtInicio, dtFim);
	}

	/**
	 * The only wrapper that turns on monthly grouping; apart from that flag and the filters, it
	 * asks for the same sub-type query as getVendasSubTipo.
	 */
	public static NativeSql getVendasSubTipoPorMes(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio,
			Timestamp dtFim, FiltersGOL filtersGOL) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config, filtersGOL);
		// The flag is set on the helper before the query call, because the NativeSql is obtained
		// only in the next line from this same instance.
		vendas.setAgruparPorMes(true);
		return vendas.getVendasSubTipo(dtInicio, dtFim);
	}

	/**
	 * subTipoVenda arrives here as a String, while getNotasVendas takes it as an Integer; each is
	 * passed on unchanged in its own type.
	 */
	public static NativeSql getNotasVendasSubTipo(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio,
			Timestamp dtFim, String subTipoVenda) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getNotasVendasSubTipo(dtInicio, dtFim, subTipoVenda);
	}

	// /////////////////
	//
	// DASHBOARD VENDAS
	//
	// /////////////////
	public static NativeSql getNotasVendas(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim,
			Integer subTipoVenda, FiltersGOL filtersGOL) throws Exception {
		// Unlike getNotasVendasSubTipo, this variant applies FiltersGOL through the three-argument
		// constructor, and the Integer sub-type is passed straight to the helper.
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config, filtersGOL);
		return vendas.getNotasVendas(dtInicio, dtFim, subTipoVenda);
	}

	public static NativeSql getVendasVendedorFaturamento(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio,
			Timestamp dtFim) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getVendasVendedorFaturamento(dtInicio, dtFim);
	}

	public static NativeSql getNotasVendasVendedorFaturamento(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio,
			Timestamp dtFim, BigDecimal codVend) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getNotasVendasVendedorFaturamento(dtInicio, dtFim, codVend);
	}

	public static NativeSql getVendasVendedorMargemContribuicao(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio,
			Timestamp dtFim) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getVendasVendedorMargemContribuicao(dtInicio, dtFim);
	}

	public static NativeSql getNotasVendasVendedorMargemContribuicao(JdbcWrapper jdbc, BigDecimal codUsu,
			Timestamp dtInicio, Timestamp dtFim, BigDecimal codVend) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getNotasVendasVendedorMargemContribuicao(dtInicio, dtFim, codVend);
	}

	public static NativeSql getVendasVendedorLucro(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio,
			Timestamp dtFim) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getVendasVendedorLucro(dtInicio, dtFim);
	}

	public static NativeSql getNotasVendasVendedorLucro(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio,
			Timestamp dtFim, BigDecimal codVend) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getNotasVendasVendedorLucro(dtInicio, dtFim, codVend);
	}

	/**
	 * The Geral queries take no FiltersGOL and no code, and they return the overall figures for
	 * the range as VendasHelper builds them.
	 */
	public static NativeSql getVendasVendedorGeralFaturamento(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio,
			Timestamp dtFim) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getVendasVendedorGeralFaturamento(dtInicio, dtFim);
	}

	public static NativeSql getVendasVendedorGeralRentabilidade(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio,
			Timestamp dtFim, BigDecimal codVend) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getVendasVendedorGeralRentabilidade(dtInicio, dtFim, codVend);
	}

	public static NativeSql getVendasVendedorTelemarketingLigacoes(JdbcWrapper jdbc, BigDecimal codUsu,
			Timestamp dtInicio, Timestamp dtFim) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getVendasVendedorTelemarketingLigacoes(dtInicio, dtFim);
	}

	public static NativeSql getVendasVendedorTelemarketingParceiros(JdbcWrapper jdbc, BigDecimal codUsu,
			Timestamp dtInicio, Timestamp dtFim) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getVendasVendedorTelemarketingParceiros(dtInicio, dtFim);
	}

	/**
	 * The partner, group, product and overloaded queries come in pairs that differ only in whether
	 * FiltersGOL reaches the VendasHelper constructor. The two-argument constructor is used when
	 * no filters are given.
	 */
	public static NativeSql getVendasParceiroFaturamento(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio,
			Timestamp dtFim, FiltersGOL filtersGOL) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config, filtersGOL);
		return vendas.getVendasParceiroFaturamento(dtInicio, dtFim);
	}

	public static NativeSql getVendasParceiroFaturamento(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio,
			Timestamp dtFim) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getVendasParceiroFaturamento(dtInicio, dtFim);
	}

	public static NativeSql getNotasVendasParceiroFaturamento(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio,
			Timestamp dtFim, BigDecimal codParc) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getNotasVendasParceiroFaturamento(dtInicio, dtFim, codParc);
	}

	public static NativeSql getVendasParceiroMargemContribuicao(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio,
			Timestamp dtFim, FiltersGOL filtersGOL) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config, filtersGOL);
		return vendas.getVendasParceiroMargemContribuicao(dtInicio, dtFim);
	}

	public static NativeSql getVendasParceiroMargemContribuicao(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio,
			Timestamp dtFim) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getVendasParceiroMargemContribuicao(dtInicio, dtFim);
	}

	public static NativeSql getNotasVendasParceiroMargemContribuicao(JdbcWrapper jdbc, BigDecimal codUsu,
			Timestamp dtInicio, Timestamp dtFim, BigDecimal codParc) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getNotasVendasParceiroMargemContribuicao(dtInicio, dtFim, codParc);
	}

	public static NativeSql getVendasParceiroLucro(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio,
			Timestamp dtFim, FiltersGOL filtersGOL) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config, filtersGOL);
		return vendas.getVendasParceiroLucro(dtInicio, dtFim);
	}

	public static NativeSql getVendasParceiroLucro(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio,
			Timestamp dtFim) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getVendasParceiroLucro(dtInicio, dtFim);
	}

	public static NativeSql getNotasVendasParceiroLucro(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio,
			Timestamp dtFim, BigDecimal codParc) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getNotasVendasParceiroLucro(dtInicio, dtFim, codParc);
	}

	public static NativeSql getVendasParceiroGeralFaturamento(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio,
			Timestamp dtFim) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getVendasParceiroGeralFaturamento(dtInicio, dtFim);
	}

	public static NativeSql getVendasParceiroGeralRentabilidade(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio,
			Timestamp dtFim, BigDecimal codVend) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getVendasParceiroGeralRentabilidade(dtInicio, dtFim, codVend);
	}

	public static NativeSql getVendasGrupoFaturamento(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio,
			Timestamp dtFim, FiltersGOL filtersGOL) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config, filtersGOL);
		return vendas.getVendasGrupoFaturamento(dtInicio, dtFim);
	}

	public static NativeSql getVendasGrupoFaturamento(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio,
			Timestamp dtFim) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getVendasGrupoFaturamento(dtInicio, dtFim);
	}

	public static NativeSql getNotasVendasGrupoFaturamento(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio,
			Timestamp dtFim, BigDecimal codGrupoProd) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getNotasVendasGrupoFaturamento(dtInicio, dtFim, codGrupoProd);
	}

	public static NativeSql getVendasGrupoMargemContribuicao(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio,
			Timestamp dtFim, FiltersGOL filtersGOL) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config, filtersGOL);
		return vendas.getVendasGrupoMargemContribuicao(dtInicio, dtFim);
	}

	public static NativeSql getVendasGrupoMargemContribuicao(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio,
			Timestamp dtFim) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getVendasGrupoMargemContribuicao(dtInicio, dtFim);
	}

	public static NativeSql getNotasVendasGrupoMargemContribuicao(JdbcWrapper jdbc, BigDecimal codUsu,
			Timestamp dtInicio, Timestamp dtFim, BigDecimal codGrupoProd) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getNotasVendasGrupoMargemContribuicao(dtInicio, dtFim, codGrupoProd);
	}

	public static NativeSql getVendasGrupoLucro(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio,
			Timestamp dtFim, FiltersGOL filtersGOL) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config, filtersGOL);
		return vendas.getVendasGrupoLucro(dtInicio, dtFim);
	}

	public static NativeSql getVendasGrupoLucro(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio,
			Timestamp dtFim) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getVendasGrupoLucro(dtInicio, dtFim);
	}

	public static NativeSql getNotasVendasGrupoLucro(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio,
			Timestamp dtFim, BigDecimal codGrupoProd) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getNotasVendasGrupoLucro(dtInicio, dtFim, codGrupoProd);
	}

	public static NativeSql getVendasGrupoGeralFaturamento(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio,
			Timestamp dtFim) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getVendasGrupoGeralFaturamento(dtInicio, dtFim);
	}

	public static NativeSql getVendasGrupoGeralRentabilidade(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio,
			Timestamp dtFim, BigDecimal codVend) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getVendasGrupoGeralRentabilidade(dtInicio, dtFim, codVend);
	}

	/**
	 * The brand queries exist only in the filtered form; there is no overload without FiltersGOL
	 * for them.
	 */
	public static NativeSql getVendasMarcaFaturamento(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio,
			Timestamp dtFim, FiltersGOL filtersGOL) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config, filtersGOL);
		return vendas.getVendasMarcaFaturamento(dtInicio, dtFim);
	}

	public static NativeSql getVendasMarcaMargemContribuicao(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio,
			Timestamp dtFim, FiltersGOL filtersGOL) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config, filtersGOL);
		return vendas.getVendasMarcaMargemContribuicao(dtInicio, dtFim);
	}

	public static NativeSql getVendasMarcaLucro(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio, Timestamp dtFim,
			FiltersGOL filtersGOL) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config, filtersGOL);
		return vendas.getVendasMarcaLucro(dtInicio, dtFim);
	}

	public static NativeSql getVendasProdutoFaturamento(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio,
			Timestamp dtFim, FiltersGOL filtersGOL) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config, filtersGOL);
		return vendas.getVendasProdutoFaturamento(dtInicio, dtFim);
	}

	public static NativeSql getVendasProdutoFaturamento(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio,
			Timestamp dtFim) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getVendasProdutoFaturamento(dtInicio, dtFim);
	}

	public static NativeSql getNotasVendasProdutoFaturamento(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio,
			Timestamp dtFim, BigDecimal codProd) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getNotasVendasProdutoFaturamento(dtInicio, dtFim, codProd);
	}

	public static NativeSql getVendasProdutoMargemContribuicao(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio,
			Timestamp dtFim, FiltersGOL filtersGOL) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config, filtersGOL);
		return vendas.getVendasProdutoMargemContribuicao(dtInicio, dtFim);
	}

	public static NativeSql getVendasProdutoMargemContribuicao(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio,
			Timestamp dtFim) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getVendasProdutoMargemContribuicao(dtInicio, dtFim);
	}

	public static NativeSql getNotasVendasProdutoMargemContribuicao(JdbcWrapper jdbc, BigDecimal codUsu,
			Timestamp dtInicio, Timestamp dtFim, BigDecimal codProd) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getNotasVendasProdutoMargemContribuicao(dtInicio, dtFim, codProd);
	}

	public static NativeSql getVendasProdutoLucro(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio,
			Timestamp dtFim, FiltersGOL filtersGOL) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config, filtersGOL);
		return vendas.getVendasProdutoLucro(dtInicio, dtFim);
	}

	public static NativeSql getVendasProdutoLucro(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio,
			Timestamp dtFim) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getVendasProdutoLucro(dtInicio, dtFim);
	}

	public static NativeSql getNotasVendasProdutoLucro(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio,
			Timestamp dtFim, BigDecimal codGrupoProd) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getNotasVendasProdutoLucro(dtInicio, dtFim, codGrupoProd);
	}

	public static NativeSql getVendasProdutoGeralFaturamento(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio,
			Timestamp dtFim) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getVendasProdutoGeralFaturamento(dtInicio, dtFim);
	}

	public static NativeSql getVendasProdutoGeralRentabilidade(JdbcWrapper jdbc, BigDecimal codUsu, Timestamp dtInicio,
			Timestamp dtFim, BigDecimal codVend) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		VendasHelper vendas = new VendasHelper(jdbc, config);
		return vendas.getVendasProdutoGeralRentabilidade(dtInicio, dtFim, codVend);
	}

	/**
	 * The special code is recognised by comparing toString text, so the value's scale matters:
	 * 999999 gives "OUTROS", but 999999.00 prints as "999999.00" and is looked up as an ordinary
	 * seller. A null codVend throws before any session is opened.
	 */
	public static String getApelidoVendedor(BigDecimal codVend) throws Exception {
		String apelido = null;
		if ("999999".equals(codVend.toString())) {
			apelido = "OUTROS";
		} else {
			JapeSession.SessionHandle hnd = null;
			try {
				// The session is opened before the lookup and closed in finally. It is released on
				// every path: success, not-found, or any other exception that propagates to the
				// caller.
				hnd = JapeSession.open();
				DynamicVO vendedorVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
						.findEntityByPrimaryKeyAsVO("Vendedor", codVend);
				// When the seller exists its APELIDO is returned, even if that field reads as
				// null.
				apelido = vendedorVO.asString("APELIDO");
			} catch (ObjectNotFoundException e) {
				// Only ObjectNotFoundException is turned into a fallback: an unknown seller 42
				// yields the text "42", while other lookup errors still propagate.
				apelido = codVend.toString();
			} finally {
				JapeSession.close(hnd);
			}
		}
		return apelido;
	}

	/**
	 * Maps the sale sub-type codes "1" to "8" to translated captions, passing getDescricao a
	 * message key and a Portuguese text. Any other value, including null, is returned as given,
	 * since "1".equals(null) is false.
	 */
	public static String getLabelSubTipoVenda(String subTipo) throws Exception {
		JdbcWrapper jdbc = null;
		I18nManager i18n = I18nManager.getInstance();
		String label;
		try {
			// The JDBC session is opened before the code is examined, so even an unmapped code
			// costs one session open and close.
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			if ("1".equals(subTipo)) {
				label = i18n.getDescricao(jdbc, "lblAvista", "À Vista");
			} else if ("2".equals(subTipo)) {
				label = i18n.getDescricao(jdbc, "lblAprazo", "A Prazo");
			} else if ("3".equals(subTipo)) {
				label = i18n.getDescricao(jdbc, "lblParcelada", "Parcelada");
			} else if ("4".equals(subTipo)) {
				label = i18n.getDescricao(jdbc, "lblPredatado", "Pré-datado");
			} else if ("5".equals(subTipo)) {
				label = i18n.getDescricao(jdbc, "lblCrediario", "Crediário");
			} else if ("6".equals(subTipo)) {
				label = i18n.getDescricao(jdbc, "lblFinanceira", "Financeira");
			} else if ("7".equals(subTipo)) {
				label = i18n.getDescricao(jdbc, "lblC_credito", "C. Crédito");
			} else if ("8".equals(subTipo)) {
				label = i18n.getDescricao(jdbc, "lblC_debito", "C. Débito");
			} else {
				label = subTipo;
			}
		} finally {
			// Closing in finally releases the session whether a translation lookup succeeds or
			// throws; the exception then reaches the caller.
			JdbcWrapper.closeSession(jdbc);
		}
		return label;
	}

	/**
	 * Same scheme as the sub-type labels but for telemarketing codes "1" to "7". "3" asks for key
	 * lblTotLig with text "Tot. Lig.", and "9" or null come back unchanged.
	 */
	public static String getLabelTipoVendaTelemarketing(String tipo) throws Exception {
		JdbcWrapper jdbc = null;
		I18nManager i18n = I18nManager.getInstance();
		String label;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			if ("1".equals(tipo)) {
				label = i18n.getDescricao(jdbc, "lblAtivas", "Ativas");
			} else if ("2".equals(tipo)) {
				label = i18n.getDescricao(jdbc, "lblReceptivas", "Receptivas");
			} else if ("3".equals(tipo)) {
				label = i18n.getDescricao(jdbc, "lblTotLig", "Tot. Lig.");
			} else if ("4".equals(tipo)) {
				label = i18n.getDescricao(jdbc, "lblAtivos", "Ativos");
			} else if ("5".equals(tipo)) {
				label = i18n.getDescricao(jdbc, "lblInativos", "Inativos");
			} else if ("6".equals(tipo)) {
				label = i18n.getDescricao(jdbc, "lblNovos", "Novos");
			} else if ("7".equals(tipo)) {
				label = i18n.getDescricao(jdbc, "lblIteCpa", "Ite. Cpa.");
			} else {
				label = tipo;
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		return label;
	}

	/**
	 * The fallback differs from the other lookups: the empty catch lets finally decide. Finally
	 * puts in the code text whenever nome is still null, which covers both a missing partner and a
	 * partner whose RAZAOSOCIAL reads as null.
	 */
	public static String getNomeParceiro(BigDecimal codParc) throws Exception {
		String nome = null;
		if ("999999".equals(codParc.toString())) {
			nome = "OUTROS";
		} else {
			JapeSession.SessionHandle hnd = null;
			try {
				hnd = JapeSession.open();
				DynamicVO parceiroVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
						.findEntityByPrimaryKeyAsVO("Parceiro", codParc);
				nome = parceiroVO.asString("RAZAOSOCIAL");
			} catch (ObjectNotFoundException e) {
			} finally {
				// This runs on every path, including other exceptions. In that case the assignment
				// has no effect because the exception still leaves the method.
				if (nome == null) {
					nome = codParc.toString();
				}
				JapeSession.close(hnd);
			}
		}
		return nome;
	}

	/**
	 * Product-group names follow the seller rule: 999999 by its text gives "OUTROS", a missing
	 * group gives its code text, and the DESCRGRUPOPROD value is returned as read.
	 */
	public static String getDescricaoGrupoProduto(BigDecimal codGrupoProd) throws Exception {
		String desc = null;
		if ("999999".equals(codGrupoProd.toString())) {
			desc = "OUTROS";
		} else {
			JapeSession.SessionHandle hnd = null;
			try {
				hnd = JapeSession.open();
				DynamicVO grupoProdutoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
						.findEntityByPrimaryKeyAsVO("GrupoProduto", codGrupoProd);
				desc = grupoProdutoVO.asString("DESCRGRUPOPROD");
			} catch (ObjectNotFoundException e) {
				desc = codGrupoProd.toString();
			} finally {
				JapeSession.close(hnd);
			}
		}
		return desc;
	}

	/**
	 * Product descriptions use the same three outcomes, read from DESCRPROD. The JapeSession is
	 * closed in finally whichever branch runs.
	 */
	public static String getDescricaoProduto(BigDecimal codProd) throws Exception {
		String desc = null;
		if ("999999".equals(codProd.toString())) {
			desc = "OUTROS";
		} else {
			JapeSession.SessionHandle hnd = null;
			try {
				hnd = JapeSession.open();
				DynamicVO produtoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
						.findEntityByPrimaryKeyAsVO("Produto", codProd);
				desc = produtoVO.asString("DESCRPROD");
			} catch (ObjectNotFoundException e) {
				desc = codProd.toString();
			} finally {
				JapeSession.close(hnd);
			}
		}
		return desc;
	}

	/**
	 * The returned processor rewrites only cells of dateField. A Date value is formatted directly;
	 * any other value is first parsed with inputPattern and then formatted with outputPattern.
	 */
	public static CrossTabHelper.DataProcessor buildDateProcessor(final String dateField, final String inputPattern,
			final String outputPattern) {
		return new CrossTabHelper.DataProcessor() {
			// One SimpleDateFormat is kept per processor and its pattern is switched inside each
			// call, so a single processor must not run process from several threads at once.
			SimpleDateFormat dtFormat = new SimpleDateFormat();

			@Override
			public Object process(Object data, String field) {
				Object processedData;
				// Cells of any other field pass through unchanged, so one processor can be given
				// every cell of a row.
				if (dateField.equals(field)) {
					try {
						Date date = null;
						if (data instanceof Date) {
							date = (Date) data;
						} else {
							// The input pattern is applied again on each call because the previous
							// call left the output pattern in place.
							dtFormat.applyPattern(inputPattern);
							// Parsing uses toString, so a null value in the date field is not
							// caught here and fails with a NullPointerException. Only
							// ParseException falls back to the original value.
							date = dtFormat.parse(data.toString());
						}
						dtFormat.applyPattern(outputPattern);
						processedData = dtFormat.format(date);
					} catch (ParseException e) {
						processedData = data;
					}
				} else {
					processedData = data;
				}
				return processedData;
			}
		};
	}

	/**
	 * Cells of typeField are replaced by getLabelTipoVendaTelemarketing's caption. Each such cell
	 * opens its own JDBC session through that method.
	 */
	public static CrossTabHelper.DataProcessor buildVendaTelemarketingProcessor(final String typeField) {
		return new CrossTabHelper.DataProcessor() {
			@Override
			public Object process(Object data, String field) {
				// Starting at null means any failure leaves the cell empty. That includes a
				// non-String value that fails the cast, since ClassCastException is caught with
				// the rest.
				Object processedData = null;
				if (typeField.equals(field)) {
					try {
						processedData = VendasGadgetHelper.getLabelTipoVendaTelemarketing((String) data);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					processedData = data;
				}
				return processedData;
			}
		};
	}

	/**
	 * The returned processor swaps seller codes in codVendField for their APELIDO, loading every
	 * TGFVEN seller once, on the first process call of this processor instance.
	 */
	public static CrossTabHelper.DataProcessor buildVendedorProcessor(final String codVendField) {
		return new CrossTabHelper.DataProcessor() {
			private Map<BigDecimal, String> vendedores;

			@Override
			public Object process(Object data, String field) {
				// The map is non-null after the first build even if the query failed, so the cache
				// is never reloaded for the life of the processor.
				if (vendedores == null) {
					buildCacheVendedores();
				}
				Object processedData;
				// containsKey relies on BigDecimal.equals, which compares scale: a cell holding
				// 5.0 does not match key 5, and an unmatched or non-BigDecimal value is returned
				// unchanged.
				if (codVendField.equals(field) && vendedores.containsKey(data)) {
					processedData = vendedores.get(data);
				} else {
					processedData = data;
				}
				return processedData;
			}

			// Fills the seller cache with one CODVEND to APELIDO entry per TGFVEN row. Later rows
			// with the same code overwrite earlier ones.
			private void buildCacheVendedores() {
				vendedores = new HashMap<BigDecimal, String>();
				JdbcWrapper jdbc = null;
				try {
					jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
					NativeSql sql = new NativeSql(jdbc);
					// The query takes no parameters and loads the whole seller table, so the cost
					// is one query per processor rather than one per cell.
					sql.appendSql("SELECT CODVEND, APELIDO FROM TGFVEN");
					ResultSet rset = sql.executeQuery();
					while (rset.next()) {
						vendedores.put(rset.getBigDecimal(1), rset.getString(2));
					}
				} catch (Exception e) {
				} finally {
					JdbcWrapper.closeSession(jdbc);
				}
				// Added after the loop, this entry is present even when the query failed, and it
				// replaces any TGFVEN row whose code is 999999.
				vendedores.put(BigDecimal.valueOf(999999), "OUTROS");
			}
		};
	}

	/**
	 * Mutable holder filled field by field by dateCategoryToPeriod. Both bounds are public and are
	 * set before the instance is returned.
	 */
	public static class Period {
		public Timestamp begin;
		public Timestamp end;
	}

	/**
	 * Corresdenciado a categoria do gráfico que está sendo disposto para o usuário
	 * e convertida para um período de busca.
	 */
	public static Period dateCategoryToPeriod(String dateCategory, Timestamp dtInicio, Timestamp dtFim)
			throws Exception {
		// Uses "MMM/yyyy" as the monthly category pattern. The daily case ignores the pattern and
		// always uses "dd/MM/yyyy".
		return dateCategoryToPeriod(dateCategory, dtInicio, dtFim, "MMM/yyyy");
	}

	/**
	 * Corresdenciado a categoria do gráfico que está sendo disposto para o usuário
	 * e convertida para um período de busca.
	 * 
	 * @param patternDate
	 *            Padrão da data formatada
	 */
	public static Period dateCategoryToPeriod(String dateCategory, Timestamp dtInicio, Timestamp dtFim,
			String patternDate) throws Exception {
		// The granularity is inferred from the original range: if its start and end fall in the
		// same year-month the chart categories are days; if they differ, the categories are
		// months.
		boolean isMonthly = TimeUtils.getYearMonth(dtInicio).intValue() != TimeUtils.getYearMonth(dtFim).intValue();
		// The no-argument constructor uses the default locale, so month abbreviations under "MMM"
		// must be in that locale's language to parse.
		SimpleDateFormat dtFormat = new SimpleDateFormat();
		if (isMonthly) {
			dtFormat.applyPattern(patternDate);
		} else {
			dtFormat.applyPattern("dd/MM/yyyy");
		}
		// The category text must match the chosen pattern exactly enough to parse; otherwise
		// ParseException leaves the method, because no catch is present.
		Date dtBase = dtFormat.parse(dateCategory);
		Period period = new Period();
		if (isMonthly) {
			Calendar cal = new GregorianCalendar();
			cal.setTime(dtBase);
			// A monthly category yields TimeUtils' start and end of the parsed date's month. The
			// parsed date is the first of that month, because the pattern carries no day.
			period.begin = new Timestamp(TimeUtils.getMonthStart(dtBase.getTime()));
			period.end = new Timestamp(TimeUtils.getMonthEnd(dtBase.getTime()));
		} else {
			// A daily category becomes the span from the cleared time of that day to TimeUtils'
			// end of the same day, so a single chart bar maps to one calendar day.
			period.begin = new Timestamp(TimeUtils.clearTime(dtBase.getTime()));
			period.end = new Timestamp(TimeUtils.getDayEnd(dtBase.getTime()));
		}
		return period;
	}

}
