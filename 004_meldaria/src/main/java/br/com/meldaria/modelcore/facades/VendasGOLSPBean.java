/*
 * Serves sales-dashboard requests. Each public method reads its parameters from a child element of
 * the XML request body, opens a JapeSession and a JDBC session, and hands the query to
 * VendasGOLHelper or a related helper. The answer goes back as a CDATA "json" element, an XML
 * element or a JSON response. The TIPO attribute, parsed as TipoAnalise, picks which helper call
 * runs, and unsupported values raise a registered error. Several methods hold the shared read lock
 * from GerenteOnLineHelper, and the sales-total methods store the user's GerenteOnLineConfig in
 * the config field, whose quantity limits are sent with the result.
 */
package br.com.meldaria.modelcore.facades;

import static br.com.meldaria.modelcore.util.MGECoreParameter.getParameter;
import static com.meldaria.util.TimeUtils.formataDDMMYYYY;
import static com.meldaria.util.XMLUtils.addCDATAContentElement;
import static com.meldaria.util.XMLUtils.getAttributeAsBigDecimal;
import static com.meldaria.util.XMLUtils.getAttributeAsBoolean;
import static com.meldaria.util.XMLUtils.getAttributeAsString;
import static com.meldaria.util.XMLUtils.getRequiredAttributeAsBigDecimal;
import static com.meldaria.util.XMLUtils.getRequiredAttributeAsString;
import static com.meldaria.util.XMLUtils.getRequiredAttributeAsTimestamp;
import static com.meldaria.util.XMLUtils.getRequiredChild;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.gerenteonline.DesempenhoProdutosComprasVendasFilter;
import br.com.meldaria.modelcore.comercial.gerenteonline.DesempenhoProdutosComprasVendasNotas;
import br.com.meldaria.modelcore.comercial.gerenteonline.GerenteOnLineConfig;
import br.com.meldaria.modelcore.comercial.gerenteonline.GerenteOnLineHelper;
import br.com.meldaria.modelcore.comercial.gol.VendasGOLHelper;
import br.com.meldaria.modelcore.comercial.gol.VendasGOLHelper.DataProviderGOL;
import br.com.meldaria.modelcore.dashboard.FiltersGOL;
import br.com.meldaria.modelcore.dashboard.VendasGadgetHelper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import javax.ejb.SessionBean;
import javax.servlet.http.HttpSession;

import org.jdom.Element;

public class VendasGOLSPBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = -7459671906045707300L;

	/**
	 * Shared message for every unsupported-analysis branch. Each branch registers it under its own
	 * error code, so the code in the log tells which entry point rejected the request.
	 */
	private static final String ANALISE_NAO_SUPORTADA = "Tipo de análise não suportada.";
	/**
	 * Instance state overwritten by getVendasFaturamento, getVendasMC, getVendasLucro and
	 * getVendasGeral with the calling user's configuration. It is then read a few lines later to
	 * fill the quantity limits of the returned EntityMap.
	 */
	private GerenteOnLineConfig config;

	/**
	 * Values must match the request's TIPO attribute exactly, since valueOf is case-sensitive and
	 * an unknown name throws IllegalArgumentException. That exception ends up in
	 * MGEModelException.throwMe. Each entry point supports only a subset of these constants and
	 * rejects the rest in its default branch.
	 */
	public enum TipoAnalise {
		VENDEDOR, PARCEIRO, PARCEIRO_MATRIZ, PRODUTO, GRUPO_PRODUTO, GRUPO_ECONOMICO, FORNECEDOR_PREFERENCIAL,
		PERFIL_CLIENTE, PERFIL_CLIENTE_MATRIZ, GERENTE, MARCA, FORNECEDOR, TIPO_MOVIMENTO, TIPO_OPERACAO,
		SUBTIPO_NEGOCIACAO, GRAFICO_EVOLUTIVO, EMPRESA, CIDADE, ESTADO, DESEMPENHO_PRODUTOS_COMPRAS_VENDAS_NOTAS
	}

	/**
	 * Builds the code-to-description list for one analysis type. The list is loaded only when the
	 * "show records without sales" parameter is on and the request does not ask to skip it.
	 * Otherwise an empty map is sent together with the parameter value, so the client can still
	 * learn the setting.
	 */
	public void getDescriptionList(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			Map<BigDecimal, String> result = new HashMap<>();

			Element paramsElem = getRequiredChild(ctx.getRequestBody(), "params");
			String tipoAnalise = getRequiredAttributeAsString(paramsElem, "TIPO");
			// When true, the entity list is not loaded even if the parameter allows it, and the
			// response carries an empty result.
			boolean skipLoadingEntityList = getAttributeAsBoolean(paramsElem, "SKIP_LOADING_ENTITY_LIST");

			// System parameter read on each call, so changing it takes effect on the next request
			// without a restart.
			boolean showRegistrosSemVenda = MGECoreParameter
					.getParameterAsBoolean("com.gol.vendas.exibir.registros.sem.venda");

			// Both conditions must hold; if either fails, result stays the empty HashMap created
			// above rather than null.
			if (showRegistrosSemVenda && !skipLoadingEntityList) {
				VendasGOLHelper helper = new VendasGOLHelper(jdbc);
				// TIPO is parsed only inside this branch, so an unknown TIPO raises an error only
				// when the list is actually being loaded.
				switch (TipoAnalise.valueOf(tipoAnalise)) {
				case VENDEDOR:
					result = helper.getVendedores();
					break;
				case PARCEIRO:
					result = helper.getParceiros();
					break;
				case PARCEIRO_MATRIZ:
					result = helper.getParceirosMatriz();
					break;
				case PRODUTO:
					result = helper.getProdutos();
					break;
				case GRUPO_PRODUTO:
					// Required only for GRUPO_PRODUTO; other types never read it, and a missing
					// value here aborts the whole request.
					String nivelGrupoProduto = getRequiredAttributeAsString(paramsElem, "AGRUPAMENTO_GRUPO_PRODUTO");
					result = helper.getGrupoProdutos(nivelGrupoProduto);
					break;
				case GERENTE:
					result = helper.getGerentes();
					break;
				case MARCA:
					result = helper.getMarcas();
					break;
				// Types such as FORNECEDOR or CIDADE have no description list and end here.
				default:
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05666", new Exception(ANALISE_NAO_SUPORTADA));
				}
			}

			// Gson writes the fields under their Java names, so the JSON keys are
			// paramExibeRegistrosSemVenda and result. The BigDecimal map keys become JSON object
			// keys as strings.
			EntityDescription entityDescription = new EntityDescription();
			entityDescription.paramExibeRegistrosSemVenda = showRegistrosSemVenda;
			entityDescription.result = result;

			addCDATAContentElement(ctx.getBodyElement(), "json", new Gson().toJson(entityDescription));
		} catch (Exception e) {
			// Every failure, including the registered unsupported-type error, is rethrown through
			// MGEModelException.throwMe so callers see one exception type.
			MGEModelException.throwMe(e);
		} finally {
			// Both closes run even when opening failed partway, with hnd or jdbc still null.
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	// classes utilizadas p/ converter as informações em JSON
	class EntityDescription {
		/**
		 * Echoes the parameter value so the client knows whether records without sales were
		 * considered.
		 */
		boolean paramExibeRegistrosSemVenda;
		Map<BigDecimal, String> result;
	}

	/**
	 * Payload of the sales-total methods. The three counts come from GerenteOnLineConfig and
	 * travel with the result map keyed by Long.
	 */
	class EntityMap {
		int paramQtdProdutos;
		int paramQtdParceiros;
		int paramQtdMarcas;
		Map<Long, DataProviderGOL> result;
	}

	/**
	 * Payload of getVendasTelemarketing; unlike EntityMap it carries no quantity limits and its
	 * map is keyed by Integer.
	 */
	class EntityTelemarketing {
		Map<Integer, DataProviderGOL> result;
	}

	/**
	 * Método para retornar as vendas por Subtipo Negócio
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */

	public void getVendasSubTipo(ServiceContext ctx) throws MGEModelException {

		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			// True only when the wrapper reports dialect code 1. The flag is passed to FiltersGOL,
			// which receives the same value in every method of this class.
			boolean isSqlServer = jdbc.getDialect() == 1;

			Element vendasPorSubtipoElem = getRequiredChild(ctx.getRequestBody(), "vendasPorSubtipoElem");

			// The authenticated user's id is passed to the helper, which receives it with each
			// query it runs for this request.
			BigDecimal codUsu = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			Timestamp dtIni = getRequiredAttributeAsTimestamp(vendasPorSubtipoElem, "PERIODO.INI");
			Timestamp dtFim = getRequiredAttributeAsTimestamp(vendasPorSubtipoElem, "PERIODO.FIN");
			// The filters are parsed from the same request element that holds the period, so the
			// client sends filters and dates together.
			FiltersGOL filtersGOL = new FiltersGOL(vendasPorSubtipoElem, isSqlServer);

			VendasGOLHelper helper = new VendasGOLHelper(jdbc, filtersGOL, codUsu);
			Gson gson = new Gson();

			// The helper's return value is serialized as-is; its JSON shape is whatever that
			// object's fields produce under Gson.
			addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(helper.getVendasSubTipo(codUsu, dtIni, dtFim)));

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Método para retornar as Notas de venda por Subtipo Negócio
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void getNotasVendasSubtipo(ServiceContext ctx) throws MGEModelException {

		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		// Created before the try so that rows are appended to a single element, which is added to
		// the body only after the whole result set has been read.
		Element result = new Element("NOTAS");

		try {
			// Read before any session is opened. Its intValue below decides which title columns
			// each NOTA element carries.
			BigDecimal paramVendasSubTipoTipoTitulo = ((BigDecimal) getParameter("com.gol.vendas.subtipo.tipotitulo"));
			Element notasVendasElem = getRequiredChild(ctx.getRequestBody(), "notasVendasElem");
			String periodoIni = getRequiredAttributeAsString(notasVendasElem, "PERIODO.INI");
			String periodoFin = getRequiredAttributeAsString(notasVendasElem, "PERIODO.FIN");
			BigDecimal subTipoVenda = getAttributeAsBigDecimal(notasVendasElem, "SUBTIPOVENDA");
			// Unlike the other methods, the period arrives as strings and is converted here rather
			// than through getRequiredAttributeAsTimestamp.
			Timestamp dataIni = TimeUtils.buildTimestamp(periodoIni);
			Timestamp dataFin = TimeUtils.buildTimestamp(periodoFin);
			BigDecimal usuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			boolean isSqlServer = jdbc.getDialect() == 1;

			FiltersGOL filtersGOL = new FiltersGOL(notasVendasElem, isSqlServer);

			// SUBTIPOVENDA is optional. When present, its integer part is passed, so 3.7 becomes
			// 3; when absent, null is passed.
			NativeSql sql = VendasGadgetHelper.getNotasVendas(jdbc, usuarioLogado, dataIni, dataFin,
					(subTipoVenda != null) ? Integer.valueOf(subTipoVenda.intValue()) : null, filtersGOL);
			// Chooses which partner column is shown. A null or non-zero value selects RAZAOSOCIAL,
			// and only an exact zero selects NOMEPARC.
			BigDecimal nomeRazaoParc = ((BigDecimal) getParameter("fin.apresenta.nome.ou.razao.social"));
			String parceiroNormalized = null;
			ResultSet rs = sql.executeQuery();
			while (rs.next()) {
				Element nota = new Element("NOTA");

				// compareTo is used instead of equals so that 0, 0.0 and 0.00 all count as zero.
				// BigDecimal.equals would also compare scale.
				if (nomeRazaoParc == null || BigDecimal.ZERO.compareTo(nomeRazaoParc) != 0) {
					// A null column becomes an empty string, and angle brackets are replaced, so
					// "A<B>" becomes "A&lsaquo;B&rsaquo;".
					parceiroNormalized = StringUtils.getNullAsEmpty(rs.getString("RAZAOSOCIAL")).replaceAll("<",
							"&lsaquo;").replaceAll(">", "&rsaquo;");
				} else {
					parceiroNormalized = StringUtils.getNullAsEmpty(rs.getString("NOMEPARC")).replaceAll("<", "&lsaquo;")
							.replaceAll(">", "&rsaquo;");
				}

				nota.setAttribute("nuNota", rs.getString("NUNOTA"));
				nota.setAttribute("numNota", rs.getString("NUMNOTA"));
				nota.setAttribute("parceiro", parceiroNormalized);
				// DTNEG is read as a date and formatted day-month-year by formataDDMMYYYY.
				nota.setAttribute("data", formataDDMMYYYY(rs.getDate("DTNEG")));
				nota.setAttribute("valor", rs.getString("VLRNOTA"));

				// A value of 1 adds the installment value and installment label; any other value
				// adds the retained value instead.
				if (paramVendasSubTipoTipoTitulo.intValue() == 1) {
					nota.setAttribute("valorDesdob", rs.getString("VLRDESDOB"));
					// A null label is written as an empty attribute so every NOTA in this mode has
					// the same attributes.
					if (rs.getString("DESDOBRAMENTO") != null) {
						nota.setAttribute("desdob", rs.getString("DESDOBRAMENTO"));
					} else {
						nota.setAttribute("desdob", "");
					}

				} else {
					nota.setAttribute("valorRetido", rs.getString("VLRRETIDO"));
				}
				result.addContent(nota);
			}
			// The NOTAS element is added even when the query returns no rows, giving the client an
			// empty list rather than a missing element.
			ctx.getBodyElement().addContent(result);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Método para retornar as Notas de venda por Faturamento
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void getNotasVendas(ServiceContext ctx) throws MGEModelException {

		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			boolean isSqlServer = jdbc.getDialect() == 1;

			Element notasVendasElem = getRequiredChild(ctx.getRequestBody(), "NOTAS_VENDAS_ELEM");
			Timestamp dtIni = getRequiredAttributeAsTimestamp(notasVendasElem, "PERIODO.INI");
			Timestamp dtFim = getRequiredAttributeAsTimestamp(notasVendasElem, "PERIODO.FIN");
			String mmmYYYY = getAttributeAsString(notasVendasElem, "MMMYYYY");

			// MMMYYYY narrows the requested period to a single month. When it is absent, the
			// period is used as received.
			if (mmmYYYY != null) {
				try {
					// The month abbreviation is parsed with the JVM's default locale, so the
					// client must send names in that locale's form.
					DateFormat mmmyyyy = new SimpleDateFormat("MMM/yyyy");
					long month = mmmyyyy.parse(mmmYYYY).getTime();
					// The end is pushed to the end of its day before any shift or clamp, so the
					// last day of the period is included in full.
					dtFim = new Timestamp(TimeUtils.getDayEnd(dtFim.getTime()));

					// Moves the period and the chosen month back one year together, so the month
					// clamp below works inside the previous year's range.
					if (getAttributeAsBoolean(notasVendasElem, "IS_ANO_ANTERIOR")) {
						dtIni = new Timestamp(TimeUtils.add(dtIni.getTime(), -1, Calendar.YEAR));

						dtFim = new Timestamp(TimeUtils.add(dtFim.getTime(), -1, Calendar.YEAR));
						month = TimeUtils.add(month, -1, Calendar.YEAR);
					}
					// Clamp example: the period runs from the 10th of month M to the 20th of month
					// M+2. If MMMYYYY names M+1, the result spans the first to the last day of
					// M+1. If it names M, the start stays the 10th and the end becomes M's last
					// day.
					Timestamp dtIniMonth = new Timestamp(TimeUtils.getMonthStart(month));
					Timestamp dtFimMonth = new Timestamp(TimeUtils.getDayEnd(TimeUtils.getMonthEnd(month)));
					dtIni = dtIni.after(dtIniMonth) ? dtIni : dtIniMonth;
					dtFim = dtFim.before(dtFimMonth) ? dtFim : dtFimMonth;
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			String tipoAnalise = getRequiredAttributeAsString(notasVendasElem, "TIPO");
			BigDecimal codigo = getAttributeAsBigDecimal(notasVendasElem, "CODIGO");
			// The description is used only by the MARCA case, which looks up invoices by brand
			// text rather than by code.
			String descricao = StringUtils.replaceHtmlEntities(getAttributeAsString(notasVendasElem, "DESCRICAO"));
			BigDecimal codUsu = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			FiltersGOL filtersGOL = new FiltersGOL(notasVendasElem, isSqlServer);

			// Applied after the month narrowing, so a consolidation start date can still move the
			// start later than the narrowed month start.
			dtIni = changeDtIniConsolidacao(dtIni, filtersGOL);

			Element notasElem = null;

			VendasGOLHelper helper = new VendasGOLHelper(jdbc, filtersGOL, codUsu);
			switch (TipoAnalise.valueOf(tipoAnalise)) {
			case VENDEDOR:
				notasElem = helper.getNotasVendasVendedor(dtIni, dtFim, codigo);
				break;
			case PARCEIRO:
				notasElem = helper.getNotasParceiroFaturamento(dtIni, dtFim, codigo);
				break;
			case PRODUTO:
				notasElem = helper.getNotasProdutoFaturamento(dtIni, dtFim, codigo);
				break;
			case GRUPO_PRODUTO:
				notasElem = helper.getNotasGrupoFaturamento(dtIni, dtFim, codigo);
				break;
			case MARCA:
				notasElem = helper.getNotasMarcaFaturamento(dtIni, dtFim, descricao);
				break;
			// This case builds its own filter from the same element and filters. IS_COMPRAS
			// chooses the purchase or sales side, and the helper's configuration is passed along.
			case DESEMPENHO_PRODUTOS_COMPRAS_VENDAS_NOTAS:
				DesempenhoProdutosComprasVendasNotas desempenhoProdutosNotas = new DesempenhoProdutosComprasVendasNotas(
						jdbc, new DesempenhoProdutosComprasVendasFilter(notasVendasElem, filtersGOL),
						XMLUtils.getAttributeAsBoolean(notasVendasElem, "IS_COMPRAS"));
				notasElem = desempenhoProdutosNotas.getNotas(dtIni, dtFim, helper.getConfig());
				break;
			default:
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05667", new Exception(ANALISE_NAO_SUPORTADA));
			}

			ctx.getBodyElement().addContent(notasElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Moves the start date forward to the consolidation start when a consolidation configuration
	 * is selected. The date is never moved earlier. Without a configuration, or when no
	 * consolidation start is available, dtIni is returned unchanged.
	 */
	private Timestamp changeDtIniConsolidacao(Timestamp dtIni, FiltersGOL filtersGOL) {
		DynamicVO consolidacao = filtersGOL.getConfigConsolidacaoVO();
		if (consolidacao != null) {
			Timestamp dtIniCons = null;
			int tipConfig = consolidacao.asInt("TIPCONFIG");

			// TIPCONFIG 0 uses the fixed date stored in DTCONS; any other value derives the date
			// from the current time.
			if (tipConfig == 0) {
				dtIniCons = consolidacao.asTimestamp("DTCONS");
			} else {
				// Example: with QTDMESESCONSOLIDAR = 3 and the current day in the middle of month
				// M, the consolidation start is the first day of month M-3.
				int qtdmesesconsolidar = consolidacao.asInt("QTDMESESCONSOLIDAR");
				dtIniCons = new Timestamp(TimeUtils.getMonthStart(TimeUtils.add(TimeUtils.getNow().getTime(),
						-(qtdmesesconsolidar), Calendar.MONTH)));
			}

			// Only a start earlier than the consolidation start is replaced. A later start is
			// already inside the allowed range and is kept.
			if (dtIniCons != null && dtIni.before(dtIniCons)) {
				dtIni = dtIniCons;
			}
		}

		return dtIni;
	}

	/**
	 * Método para retornar os produtos de uma nota
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void getProdutosNota(ServiceContext ctx) throws MGEModelException {

		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			Element notasVendasElem = getRequiredChild(ctx.getRequestBody(), "PRODUTOS_POR_NOTA");
			BigDecimal nuNota = getRequiredAttributeAsBigDecimal(notasVendasElem, "NUNOTA");
			BigDecimal codUsu = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			// This helper is built without FiltersGOL, since listing one invoice's products needs
			// only the invoice number and the user.
			VendasGOLHelper helper = new VendasGOLHelper(jdbc, codUsu);
			ctx.getBodyElement().addContent(helper.getProdutosNota(nuNota));

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns billing totals per analysis type, paired with the user's quantity limits. When the
	 * selected consolidation does not group by vendor or partner, it adds a
	 * CONSOLIDACAO_NAO_COMPATIVEL flag and still sends the EntityMap with an empty result.
	 */
	public void getVendasFaturamento(ServiceContext ctx) throws MGEModelException {

		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		// The lock is taken before the try, so a failure inside lock() never reaches the finally's
		// unlock. Read holders run concurrently with each other and are excluded only while the
		// write side is held.
		Lock lock = GerenteOnLineHelper.readWriteLock.readLock();
		lock.lock();

		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			boolean isSqlServer = jdbc.getDialect() == 1;

			Element vendasElem = getRequiredChild(ctx.getRequestBody(), "vendas");
			BigDecimal codUsu = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			Timestamp dtIni = getRequiredAttributeAsTimestamp(vendasElem, "PERIODO.INI");
			Timestamp dtFim = getRequiredAttributeAsTimestamp(vendasElem, "PERIODO.FIN");
			String tipoAnalise = getRequiredAttributeAsString(vendasElem, "TIPO");
			// Overwrites the shared config field; the same call's values are used to build the
			// EntityMap below.
			config = GerenteOnLineConfig.buildConfig(codUsu);

			Map<Long, DataProviderGOL> result = new HashMap<>();
			FiltersGOL filtersGOL = new FiltersGOL(vendasElem, isSqlServer);
			VendasGOLHelper helper = new VendasGOLHelper(jdbc, filtersGOL, codUsu);

			switch (TipoAnalise.valueOf(tipoAnalise)) {
			case VENDEDOR:
				// The vendor breakdown is computed only when there is no consolidation or the
				// consolidation groups by vendor.
				if (isAgrupamentoConsolidacao(filtersGOL, "AGRUPAVENDEDOR")) {
					result = helper.getVendasPorVendedor(dtIni, dtFim);
				} else {
					// Writes the JSON value true under its own element; the "json" element is
					// still added below with an empty result map.
					addCDATAContentElement(ctx.getBodyElement(), "CONSOLIDACAO_NAO_COMPATIVEL", new Gson().toJson(Boolean.TRUE));
				}
				break;
			case PARCEIRO:
				if (isAgrupamentoConsolidacao(filtersGOL, "AGRUPAPARC")) {
					result = helper.getVendasParceiroFaturamento(dtIni, dtFim, codUsu);
				} else {
					addCDATAContentElement(ctx.getBodyElement(), "CONSOLIDACAO_NAO_COMPATIVEL", new Gson().toJson(Boolean.TRUE));
				}
				break;
			case PRODUTO:
				result = helper.getVendasProdutoFaturamento(dtIni, dtFim, codUsu);
				break;
			case GRUPO_PRODUTO:
				result = helper.getVendasGrupoFaturamento(dtIni, dtFim, codUsu);
				break;
			case MARCA:
				result = helper.getVendasMarcaFaturamento(dtIni, dtFim, codUsu);
				break;
			default:
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05668", new Exception(ANALISE_NAO_SUPORTADA));
			}

			EntityMap entity = new EntityMap();
			entity.paramQtdParceiros = config.getQtdParceiros();
			entity.paramQtdProdutos = config.getQtdProdutos();
			entity.paramQtdMarcas = config.getQtdMarcas();
			entity.result = result;

			addCDATAContentElement(ctx.getBodyElement(), "json", new Gson().toJson(entity));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// Released first in the finally, so the lock is freed even if closing the sessions
			// throws.
			lock.unlock();
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Tells whether the selected consolidation keeps the given grouping column. With no
	 * configuration code there is no consolidation, so any grouping is allowed.
	 */
	private boolean isAgrupamentoConsolidacao(FiltersGOL filtersGOL, String columnGroupName)
			throws Exception, MGEModelException {
		if (filtersGOL.getCodConfigConsolidacao() == null)
			return true;

		// Reads the ConsolidacaoConfig row by primary key and returns its boolean column, for
		// example AGRUPAVENDEDOR or AGRUPAPARC.
		DynamicVO entityVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
				.findEntityByPrimaryKeyAsVO("ConsolidacaoConfig", filtersGOL.getCodConfigConsolidacao());
		return entityVO.asBoolean(columnGroupName);
	}

	/**
	 * Same flow as getVendasFaturamento, including the lock, config and consolidation checks, but
	 * it calls the helper's MC variants and uses a different error code.
	 */
	public void getVendasMC(ServiceContext ctx) throws MGEModelException {

		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		Lock lock = GerenteOnLineHelper.readWriteLock.readLock();
		lock.lock();

		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			boolean isSqlServer = jdbc.getDialect() == 1;

			Element vendasElem = getRequiredChild(ctx.getRequestBody(), "vendas");
			BigDecimal codUsu = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			Timestamp dtIni = getRequiredAttributeAsTimestamp(vendasElem, "PERIODO.INI");
			Timestamp dtFim = getRequiredAttributeAsTimestamp(vendasElem, "PERIODO.FIN");
			String tipoAnalise = getRequiredAttributeAsString(vendasElem, "TIPO");
			config = GerenteOnLineConfig.buildConfig(codUsu);

			Map<Long, DataProviderGOL> result = new HashMap<>();

			FiltersGOL filtersGOL = new FiltersGOL(vendasElem, isSqlServer);
			VendasGOLHelper helper = new VendasGOLHelper(jdbc, filtersGOL, codUsu);

			switch (TipoAnalise.valueOf(tipoAnalise)) {
			case VENDEDOR:
				if (isAgrupamentoConsolidacao(filtersGOL, "AGRUPAVENDEDOR")) {
					result = helper.getVendasPorVendedorMC(dtIni, dtFim);
				} else {
					addCDATAContentElement(ctx.getBodyElement(), "CONSOLIDACAO_NAO_COMPATIVEL", new Gson().toJson(Boolean.TRUE));
				}
				break;
			case PARCEIRO:
				if (isAgrupamentoConsolidacao(filtersGOL, "AGRUPAPARC")) {
					result = helper.getVendasParceiroMC(dtIni, dtFim, codUsu);
				} else {
					addCDATAContentElement(ctx.getBodyElement(), "CONSOLIDACAO_NAO_COMPATIVEL", new Gson().toJson(Boolean.TRUE));
				}
				break;
			case PRODUTO:
				result = helper.getVendasProdutoMC(dtIni, dtFim, codUsu);
				break;
			case GRUPO_PRODUTO:
				result = helper.getVendasGrupoMC(dtIni, dtFim, codUsu);
				break;
			case MARCA:
				result = helper.getVendasMarcaMC(dtIni, dtFim, codUsu);
				break;
			default:
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05669", new Exception(ANALISE_NAO_SUPORTADA));
			}

			EntityMap entity = new EntityMap();
			entity.paramQtdParceiros = config.getQtdParceiros();
			entity.paramQtdProdutos = config.getQtdProdutos();
			entity.paramQtdMarcas = config.getQtdMarcas();
			entity.result = result;

			addCDATAContentElement(ctx.getBodyElement(), "json", new Gson().toJson(entity));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			lock.unlock();
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Same flow as getVendasFaturamento, but it calls the helper's profit variants.
	 */
	public void getVendasLucro(ServiceContext ctx) throws MGEModelException {

		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		Lock lock = GerenteOnLineHelper.readWriteLock.readLock();
		lock.lock();

		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			boolean isSqlServer = jdbc.getDialect() == 1;

			Element vendasElem = getRequiredChild(ctx.getRequestBody(), "vendas");
			BigDecimal codUsu = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			Timestamp dtIni = getRequiredAttributeAsTimestamp(vendasElem, "PERIODO.INI");
			Timestamp dtFim = getRequiredAttributeAsTimestamp(vendasElem, "PERIODO.FIN");
			String tipoAnalise = getRequiredAttributeAsString(vendasElem, "TIPO");
			config = GerenteOnLineConfig.buildConfig(codUsu);

			Map<Long, DataProviderGOL> result = new HashMap<>();
			FiltersGOL filtersGOL = new FiltersGOL(vendasElem, isSqlServer);
			VendasGOLHelper helper = new VendasGOLHelper(jdbc, filtersGOL, codUsu);

			switch (TipoAnalise.valueOf(tipoAnalise)) {
			case VENDEDOR:
				if (isAgrupamentoConsolidacao(filtersGOL, "AGRUPAVENDEDOR")) {
					result = helper.getVendasPorVendedorLucro(dtIni, dtFim);
				} else {
					addCDATAContentElement(ctx.getBodyElement(), "CONSOLIDACAO_NAO_COMPATIVEL", new Gson().toJson(Boolean.TRUE));
				}
				break;
			case PARCEIRO:
				if (isAgrupamentoConsolidacao(filtersGOL, "AGRUPAPARC")) {
					result = helper.getVendasParceiroLucro(dtIni, dtFim, codUsu);
				} else {
					addCDATAContentElement(ctx.getBodyElement(), "CONSOLIDACAO_NAO_COMPATIVEL", new Gson().toJson(Boolean.TRUE));
				}
				break;
			case PRODUTO:
				result = helper.getVendasProdutoLucro(dtIni, dtFim, codUsu);
				break;
			case GRUPO_PRODUTO:
				result = helper.getVendasGrupoLucro(dtIni, dtFim, codUsu);
				break;
			case MARCA:
				result = helper.getVendasMarcaLucro(dtIni, dtFim, codUsu);
				break;
			default:
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05670", new Exception(ANALISE_NAO_SUPORTADA));
			}

			EntityMap entity = new EntityMap();
			entity.paramQtdParceiros = config.getQtdParceiros();
			entity.paramQtdProdutos = config.getQtdProdutos();
			entity.paramQtdMarcas = config.getQtdMarcas();
			entity.result = result;

			addCDATAContentElement(ctx.getBodyElement(), "json", new Gson().toJson(entity));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			lock.unlock();
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Same flow as getVendasFaturamento, but it calls the helper's general variants. Apart from
	 * the vendor case, these receive only the period and not the user id.
	 */
	public void getVendasGeral(ServiceContext ctx) throws MGEModelException {

		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		Lock lock = GerenteOnLineHelper.readWriteLock.readLock();
		lock.lock();

		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			boolean isSqlServer = jdbc.getDialect() == 1;

			Element vendasElem = getRequiredChild(ctx.getRequestBody(), "vendas");
			BigDecimal codUsu = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			Timestamp dtIni = getRequiredAttributeAsTimestamp(vendasElem, "PERIODO.INI");
			Timestamp dtFim = getRequiredAttributeAsTimestamp(vendasElem, "PERIODO.FIN");
			String tipoAnalise = getRequiredAttributeAsString(vendasElem, "TIPO");
			config = GerenteOnLineConfig.buildConfig(codUsu);

			Map<Long, DataProviderGOL> result = new HashMap<>();
			FiltersGOL filtersGOL = new FiltersGOL(vendasElem, isSqlServer);
			VendasGOLHelper helper = new VendasGOLHelper(jdbc, filtersGOL, codUsu);

			switch (TipoAnalise.valueOf(tipoAnalise)) {
			case VENDEDOR:
				if (isAgrupamentoConsolidacao(filtersGOL, "AGRUPAVENDEDOR")) {
					result = helper.getVendasPorVendedorGeral(dtIni, dtFim);
				} else {
					addCDATAContentElement(ctx.getBodyElement(), "CONSOLIDACAO_NAO_COMPATIVEL", new Gson().toJson(Boolean.TRUE));
				}
				break;
			case PARCEIRO:
				if (isAgrupamentoConsolidacao(filtersGOL, "AGRUPAPARC")) {
					result = helper.getVendasParceiroGeral(dtIni, dtFim);
				} else {
					addCDATAContentElement(ctx.getBodyElement(), "CONSOLIDACAO_NAO_COMPATIVEL", new Gson().toJson(Boolean.TRUE));
				}
				break;
			case PRODUTO:
				result = helper.getVendasProdutoGeral(dtIni, dtFim);
				break;

			case GRUPO_PRODUTO:
				result = helper.getVendasGrupoGeral(dtIni, dtFim);
				break;
			case MARCA:
				result = helper.getVendasMarcaGeral(dtIni, dtFim);
				break;
			default:
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05671", new Exception(ANALISE_NAO_SUPORTADA));
			}

			EntityMap entity = new EntityMap();
			entity.paramQtdParceiros = config.getQtdParceiros();
			entity.paramQtdProdutos = config.getQtdProdutos();
			entity.paramQtdMarcas = config.getQtdMarcas();
			entity.result = result;

			addCDATAContentElement(ctx.getBodyElement(), "json", new Gson().toJson(entity));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			lock.unlock();
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Returns vendor totals only; every other TIPO is rejected. It takes no read lock and sends no
	 * quantity limits.
	 */
	public void getVendasTelemarketing(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			boolean isSqlServer = jdbc.getDialect() == 1;

			Element vendasElem = getRequiredChild(ctx.getRequestBody(), "vendas");
			BigDecimal codUsu = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			Timestamp dtIni = getRequiredAttributeAsTimestamp(vendasElem, "PERIODO.INI");
			Timestamp dtFim = getRequiredAttributeAsTimestamp(vendasElem, "PERIODO.FIN");
			String tipoAnalise = getRequiredAttributeAsString(vendasElem, "TIPO");
			Map<Integer, DataProviderGOL> result = new HashMap<>();

			FiltersGOL filtersGOL = new FiltersGOL(vendasElem, isSqlServer);
			// The consolidation code and the consolidated-table flag are both cleared before the
			// helper is built. Any consolidation sent in the request is therefore ignored for this
			// query.
			filtersGOL.setCodConfigConsolidacao(null);
			filtersGOL.setUsaTabelaConsolidada(false);

			VendasGOLHelper helper = new VendasGOLHelper(jdbc, filtersGOL, codUsu);
			switch (TipoAnalise.valueOf(tipoAnalise)) {
			case VENDEDOR:
				result = helper.getVendasPorVendedorTelemarketing(dtIni, dtFim);
				EntityTelemarketing entity = new EntityTelemarketing();

				entity.result = result;

				addCDATAContentElement(ctx.getBodyElement(), "json", new Gson().toJson(entity));
				break;
			default:
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05672", new Exception(ANALISE_NAO_SUPORTADA));
			}

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Builds the product ranking chart data. Timeouts are turned off for this request, and the
	 * HTTP session lifetime is extended while the ranking is computed.
	 */
	public void getRankingProdutos(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		Lock lock = GerenteOnLineHelper.readWriteLock.readLock();
		lock.lock();

		try {
			hnd = JapeSession.open();
			// Both the session handle's timeout and the JapeSession query timeout are disabled, so
			// a long ranking query is not cut off by either one.
			hnd.setCanTimeout(false);
			JapeSession.putProperty("jape.session.no.query.timeout", Boolean.TRUE);

			HttpSession session = ctx.getHttpRequest().getSession();
			// The argument is in seconds, so 3600 keeps the HTTP session alive through one hour of
			// inactivity.
			session.setMaxInactiveInterval(3600);

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			boolean isSqlServer = jdbc.getDialect() == 1;

			Element vendasElem = getRequiredChild(ctx.getRequestBody(), "vendas");
			BigDecimal codUsu = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			Timestamp dtIni = getRequiredAttributeAsTimestamp(vendasElem, "PERIODO.INI");
			Timestamp dtFim = getRequiredAttributeAsTimestamp(vendasElem, "PERIODO.FIN");
			String tipoAnalise = getRequiredAttributeAsString(vendasElem, "TIPO");
			// ORDERBY is optional and defaults to "Faturamento".
			String orderByField = getAttributeAsString(vendasElem, "ORDERBY") != null
					? getAttributeAsString(vendasElem, "ORDERBY")
					: "Faturamento";

			FiltersGOL filtersGOL = new FiltersGOL(vendasElem, isSqlServer);
			VendasGOLHelper helper = new VendasGOLHelper(jdbc, filtersGOL, codUsu);
			Map<String, Object> chartData = helper.getRankingProdutos(dtIni, dtFim, tipoAnalise, orderByField, codUsu);
			// Gson turns a Map into a JSON object tree, which is why the cast to JsonObject holds
			// here.
			ctx.setJsonResponse((JsonObject) new Gson().toJsonTree(chartData));

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// Unlike the other methods, any exception from unlock is swallowed, so the sessions
			// below are still closed.
			try {
				if (lock != null) {
					lock.unlock();
				}
			} catch (Exception e) {

			}

			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Computes product turnover for the period. It accepts two optional field/value filter pairs,
	 * and absent attributes are passed as null.
	 */
	public void getGiroProdutos(ServiceContext ctx) throws MGEModelException {

		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		Lock lock = GerenteOnLineHelper.readWriteLock.readLock();
		lock.lock();

		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			boolean isSqlServer = jdbc.getDialect() == 1;
			Element vendasElem = getRequiredChild(ctx.getRequestBody(), "config");
			BigDecimal codUsu = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			Timestamp dtIni = getRequiredAttributeAsTimestamp(vendasElem, "PERIODO.INI");
			Timestamp dtFim = getRequiredAttributeAsTimestamp(vendasElem, "PERIODO.FIN");
			// Extends the end to the end of its day so the whole last day counts.
			dtFim = new Timestamp(TimeUtils.getDayEnd(dtFim.getTime()));
			// TIPO is parsed before the filters are built, so an unknown type fails before any
			// filter parsing happens.
			TipoAnalise tipoAnalise = TipoAnalise.valueOf(getRequiredAttributeAsString(vendasElem, "TIPO"));
			String field = getAttributeAsString(vendasElem, "FILTER_FIELD");
			String value = getAttributeAsString(vendasElem, "FILTER_VALUE");

			FiltersGOL filtersGOL = new FiltersGOL(vendasElem, isSqlServer);
			VendasGOLHelper helper = new VendasGOLHelper(jdbc, filtersGOL, codUsu);
			
			// Second, independent filter pair; either member may be null.
			String field2 = getAttributeAsString(vendasElem, "FILTER_DS_PRINCIPAL_FIELD");
			String value2 = getAttributeAsString(vendasElem, "FILTER_DS_PRINCIPAL_VALUE");
			
			JsonObject result = helper.getGiroProdutos(dtIni, dtFim, tipoAnalise, codUsu, field, value, field2, value2);

			ctx.setJsonResponse((JsonObject) new Gson().toJsonTree(result));

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			lock.unlock();
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Returns product purchase and sales performance. IS_PERFIL_MIX switches to the mix-profile
	 * query, which ignores IS_COMPRAS.
	 */
	public void getDesempenhoProdutosComprasVendas(ServiceContext ctx) throws MGEModelException {

		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		Lock lock = GerenteOnLineHelper.readWriteLock.readLock();
		lock.lock();

		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			boolean isSqlServer = jdbc.getDialect() == 1;
			Element vendasElem = getRequiredChild(ctx.getRequestBody(), "config");
			BigDecimal codUsu = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			Timestamp dtIni = getRequiredAttributeAsTimestamp(vendasElem, "PERIODO.INI");
			Timestamp dtFim = getRequiredAttributeAsTimestamp(vendasElem, "PERIODO.FIN");
			// Uses getDayEndNotMillisecond rather than getDayEnd, so the end-of-day value used
			// here differs from the one used by getGiroProdutos.
			dtFim = new Timestamp(TimeUtils.getDayEndNotMillisecond(dtFim.getTime()));
			TipoAnalise tipoAnalise = TipoAnalise.valueOf(getRequiredAttributeAsString(vendasElem, "TIPO"));
			boolean isCompras = getAttributeAsBoolean(vendasElem, "IS_COMPRAS");
			boolean isPerfilMix = getAttributeAsBoolean(vendasElem, "IS_PERFIL_MIX");

			FiltersGOL filtersGOL = new FiltersGOL(vendasElem, isSqlServer);
			VendasGOLHelper helper = new VendasGOLHelper(jdbc, filtersGOL, codUsu);
			JsonObject result = null;
			if (!isPerfilMix) {
				result = helper.getDesempenhoProdutosComprasVendas(dtIni, dtFim, tipoAnalise, isCompras, codUsu);
			} else {
				result = helper.getDesempenhoProdutosPerfilMix(dtIni, dtFim, tipoAnalise, codUsu);
			}

			ctx.setJsonResponse((JsonObject) new Gson().toJsonTree(result));

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			lock.unlock();
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Detail view of getDesempenhoProdutosComprasVendas. The analysis type comes from the filter's
	 * details field rather than a TIPO attribute, and the helper's result is sent directly as the
	 * JSON response.
	 */
	public void getDesempenhoProdutosComprasVendasDetalhes(ServiceContext ctx) throws MGEModelException {

		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		Lock lock = GerenteOnLineHelper.readWriteLock.readLock();
		lock.lock();

		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			boolean isSqlServer = jdbc.getDialect() == 1;
			Element vendasElem = getRequiredChild(ctx.getRequestBody(), "config");
			BigDecimal codUsu = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			Timestamp dtIni = getRequiredAttributeAsTimestamp(vendasElem, "PERIODO.INI");
			Timestamp dtFim = getRequiredAttributeAsTimestamp(vendasElem, "PERIODO.FIN");
			dtFim = new Timestamp(TimeUtils.getDayEndNotMillisecond(dtFim.getTime()));
			boolean isCompras = getAttributeAsBoolean(vendasElem, "IS_COMPRAS");
			boolean isPerfilMix = getAttributeAsBoolean(vendasElem, "IS_PERFIL_MIX");

			FiltersGOL filtersGOL = new FiltersGOL(vendasElem, isSqlServer);
			VendasGOLHelper helper = new VendasGOLHelper(jdbc, filtersGOL, codUsu);
			DesempenhoProdutosComprasVendasFilter desempenhoProdutosVendasFilter = new DesempenhoProdutosComprasVendasFilter(
					vendasElem, filtersGOL);
			// The details filter value must name a TipoAnalise constant exactly, or valueOf throws
			// before any query runs.
			TipoAnalise tipoAnalise = TipoAnalise
					.valueOf(desempenhoProdutosVendasFilter.getFilterVendasDetalhes());
			// Only the exact lowercase string "true" enables chart mode; "TRUE", "1" or a missing
			// attribute leave it false.
			boolean isChart = XMLUtils.getAttributeAsString(vendasElem, "IS_CHART") != null
					&& "true".equals(XMLUtils.getAttributeAsString(vendasElem, "IS_CHART"));

			JsonObject result = null;
			if (!isPerfilMix) {
				result = helper.getDesempenhoProdutosComprasVendasDetalhes(dtIni, dtFim, tipoAnalise, codUsu,
						desempenhoProdutosVendasFilter, isChart, isCompras);
			} else {
				result = helper.getDesempenhoProdutosPerfilMixDetalhes(dtIni, dtFim, tipoAnalise, codUsu,
						desempenhoProdutosVendasFilter, isChart);
			}

			ctx.setJsonResponse(result);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			lock.unlock();
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

}
