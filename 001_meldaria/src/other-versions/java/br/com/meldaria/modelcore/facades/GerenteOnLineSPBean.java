/*
 * Serves the Gerente On-Line and margin dashboards as session-bean operations, each taking a
 * ServiceContext and answering in that context's response body. Every operation reads its input
 * from the request (a named XML child element or the JSON body), opens a JapeSession, takes a
 * JdbcWrapper from the DWF entity facade and hands the work to helper classes. It then writes the
 * result as XML elements, as JSON inside a CDATA "json" element, or as the same JSON object echoed
 * back. The finally block of every operation closes the JapeSession, and every one that obtains a
 * JdbcWrapper closes that too. The only shared state is the SessionContext the container injects,
 * which the two cost operations use to mark the transaction rollback-only on failure.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.gerenteonline.GerenteOnLineConfig;
import br.com.meldaria.modelcore.comercial.gerenteonline.GerenteOnLineHelper;
import br.com.meldaria.modelcore.comercial.gerenteonline.GerenteOnLineHelper.Resultado;
import br.com.meldaria.modelcore.comercial.gerenteonline.GerenteOnLineHelper.ResultadoRecDesp;
import br.com.meldaria.modelcore.comercial.gerenteonline.ImpostosHelper;
import br.com.meldaria.modelcore.comercial.gerenteonline.ImpostosHelper.DadosLivrosFiscais;
import br.com.meldaria.modelcore.comercial.gerenteonline.ImpostosHelper.DadosPISCOFINS;
import br.com.meldaria.modelcore.comercial.gerenteonline.MargemContribuicaoHelper;
import br.com.meldaria.modelcore.comercial.gerenteonline.PainelGraficoHelper;
import br.com.meldaria.modelcore.dashboard.FiltersGOL;
import br.com.meldaria.modelcore.dashboard.PontoEquilibrioGadgetHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.UsuarioUtil.AcessosCadastroUsuario;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.StringTokenizer;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Apart from the injected SessionContext, no state survives between calls; each operation builds
 * its own config, filters and helpers from the current request and the authenticated user.
 */
public class GerenteOnLineSPBean implements SessionBean {
	/**
	 * Assigned only in setSessionContext and read only by throwsMGEExceptionRollingBack, so it
	 * must be set before either cost operation can fail cleanly.
	 */
	private SessionContext context;

	/**
	 * Builds one "resultadosGerais" element with up to four child sections. A section is computed
	 * only when its request flag is true and the user's access profile allows it. For example,
	 * vendas="true" and compras="false" produce at most a "vendas" child, and none if
	 * permitirVendas() is false.
	 */
	public void getResultadosGerais(ServiceContext ctx) throws Exception {
		Element golElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "gol");
		// Boolean.parseBoolean yields true only for "true" in any letter case, so "1" or "yes"
		// count as false; the attribute itself must still be present.
		boolean atualizarVendas = Boolean.parseBoolean(XMLUtils.getRequiredAttributeAsString(golElement, "vendas"));
		boolean atualizarCompras = Boolean.parseBoolean(XMLUtils.getRequiredAttributeAsString(golElement, "compras"));
		boolean atualizarReceitas = Boolean.parseBoolean(XMLUtils.getRequiredAttributeAsString(golElement, "rec"));
		boolean atualizarDespesas = Boolean.parseBoolean(XMLUtils.getRequiredAttributeAsString(golElement, "desp"));
		// The reference date is looked up under "dtRef", then under "DTREF", and falls back to
		// today when neither attribute is present.
		Timestamp dtRef = XMLUtils.getAttributeAsTimestamp(golElement, "dtRef");
		if (dtRef == null) {
			dtRef = XMLUtils.getAttributeAsTimestamp(golElement, "DTREF");
		}
		
		if (dtRef == null) {
			dtRef = new Timestamp(TimeUtils.getToday());
		}
		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			// The dialect check decides how FiltersGOL builds its filters, so it must run before
			// the filters are created.
			boolean isSqlServer = jdbc.getDialect() == 1;
			// The config is built for the authenticated user, and the access profile below is
			// loaded for the user id the config carries.
			GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(((AuthenticationInfo) ctx.getAutentication()).getUserID());
			GerenteOnLineHelper gerenteOnLine = new GerenteOnLineHelper(jdbc, config);
			gerenteOnLine.setRemoveSQLCommentsGOL(true);
			AcessosCadastroUsuario acessos = AcessosCadastroUsuario.loadAcessos(config.getUserID(), entityFacade);
			// Every filter list parsed from the same gol element is copied into the helper before
			// any query runs. Vendas and compras also receive filtersGOL directly.
			FiltersGOL filtersGOL = new FiltersGOL(golElement, isSqlServer);
			gerenteOnLine.setEmpresas(filtersGOL.getEmpresas());
			gerenteOnLine.setParceiros(filtersGOL.getParceiros());
			gerenteOnLine.setCRs(filtersGOL.getCRs());
			gerenteOnLine.setTOPs(filtersGOL.getTOPs());
			gerenteOnLine.setCidades(filtersGOL.getCidades());
			gerenteOnLine.setEstados(filtersGOL.getEstados());
			gerenteOnLine.setGerentes(filtersGOL.getGerentes());
			gerenteOnLine.setGrupoProdutos(filtersGOL.getGrupoProdutos());
			gerenteOnLine.setProdutos(filtersGOL.getProdutos());
			gerenteOnLine.setNaturezas(filtersGOL.getNaturezas());
			gerenteOnLine.setProjetos(filtersGOL.getProjetos());
			gerenteOnLine.setRegioesVenda(filtersGOL.getRegioesVenda());
			gerenteOnLine.setVendedores(filtersGOL.getVendedores());
			
			// The container element is added even when no section qualifies, so callers always get
			// an empty "resultadosGerais" at minimum.
			Element resultadosGeraisElement = new Element("resultadosGerais");
			if (atualizarVendas && acessos.permitirVendas()) {
				Resultado vendas = gerenteOnLine.getVendas(dtRef, filtersGOL);
				resultadosGeraisElement.addContent(processarResultado(vendas, "vendas"));
			}
			
			if (atualizarCompras && acessos.permitirCompras()) {
				Resultado compras = gerenteOnLine.getCompras(dtRef, filtersGOL);
				resultadosGeraisElement.addContent(processarResultado(compras, "compras"));
			}
			
			// Receitas and despesas get only the reference date; none of the request filters are
			// passed to these two queries.
			if (atualizarReceitas && acessos.exibirReceitas()) {
				ResultadoRecDesp receitas = gerenteOnLine.getReceitas(dtRef);
				// ResultadoRecDesp selects the second processarResultado overload at compile time,
				// so receitas and despesas use the VLRDIA/TOTGERAL tag set rather than the
				// VISTA/TOTAL one.
				resultadosGeraisElement.addContent(processarResultado(receitas, "receitas"));
			}
			
			if (atualizarDespesas && acessos.exibirDespesas()) {
				ResultadoRecDesp despesas = gerenteOnLine.getDespesas(dtRef);
				resultadosGeraisElement.addContent(processarResultado(despesas, "despesas"));
			}
			
			ctx.getBodyElement().addContent(resultadosGeraisElement);
		} finally {
			// jdbc stays null if opening the session or the facade failed, hence the guard before
			// closing it.
			if (jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
			}
			
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns the four cycle indicators pme, pmpc, pmrv and vendasDia for one reference date.
	 * Unlike getResultadosGerais, dtRef is required here and has no fallback.
	 */
	public void getCicloOperacional(ServiceContext ctx) throws Exception {
		Element golElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "gol");
		Timestamp dtRef = XMLUtils.getRequiredAttributeAsTimestamp(golElement, "dtRef");
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(((AuthenticationInfo) ctx.getAutentication()).getUserID());
			PainelGraficoHelper painelGrafico = new PainelGraficoHelper(jdbc, config);
			PainelGraficoHelper.DadosCicloOperacional dadosCicloOperacional = painelGrafico.getDadosCicloOperacional(dtRef);
			Element cicloOperacionalElement = new Element("cicloOperacional");
			XMLUtils.addContentElement(cicloOperacionalElement, "pme", dadosCicloOperacional.pme);
			XMLUtils.addContentElement(cicloOperacionalElement, "pmpc", dadosCicloOperacional.pmpc);
			XMLUtils.addContentElement(cicloOperacionalElement, "pmrv", dadosCicloOperacional.pmrv);
			XMLUtils.addContentElement(cicloOperacionalElement, "vendasDia", dadosCicloOperacional.vendasDia);
			ctx.getBodyElement().addContent(cicloOperacionalElement);
		} finally {
			if (jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
			}

			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns the fiscal-book data for a date range, serialized by XMLUtils from the
	 * DadosLivrosFiscais object under a "livros" root.
	 */
	public void getLivrosFiscais(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			boolean isSqlServer = jdbc.getDialect() == 1;
			Element golElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "gol");
			Timestamp dtInicial = XMLUtils.getRequiredAttributeAsTimestamp(golElement, "dtIni");
			Timestamp dtFinal = XMLUtils.getRequiredAttributeAsTimestamp(golElement, "dtFin");
			// The end date is moved in place to the end of its own day, so records timestamped
			// during the final day fall inside the range.
			dtFinal.setTime(TimeUtils.getDayEndNotMillisecond(dtFinal.getTime()));
			FiltersGOL filtersGOL = new FiltersGOL(golElement, isSqlServer);
			GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(((AuthenticationInfo) ctx.getAutentication()).getUserID());
			ImpostosHelper impostos = new ImpostosHelper(jdbc, config, filtersGOL);
			DadosLivrosFiscais livrosFiscais = impostos.getLivrosFiscais(dtInicial, dtFinal);
			ctx.getBodyElement().addContent(XMLUtils.buildXMLElementFromObject(livrosFiscais, "livros"));
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Same range handling as getLivrosFiscais, but the dates are parsed before the session opens,
	 * so a missing or malformed date fails without opening anything. The result is serialized
	 * under "impostos".
	 */
	public void getPISCOFINS(ServiceContext ctx) throws Exception {
		Element golElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "gol");
		Timestamp dtInicial = XMLUtils.getRequiredAttributeAsTimestamp(golElement, "dtIni");
		Timestamp dtFinal = XMLUtils.getRequiredAttributeAsTimestamp(golElement, "dtFin");
		// As above, this widens dtFinal to cover its whole last day before it is passed to
		// ImpostosHelper.
		dtFinal.setTime(TimeUtils.getDayEndNotMillisecond(dtFinal.getTime()));
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			boolean isSqlServer = jdbc.getDialect() == 1;
			GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(((AuthenticationInfo) ctx.getAutentication()).getUserID());
			FiltersGOL filtersGOL = new FiltersGOL(golElement, isSqlServer);
			ImpostosHelper impostos = new ImpostosHelper(jdbc, config, filtersGOL);
			DadosPISCOFINS livrosFiscais = impostos.getPISCOFINS(dtInicial, dtFinal);
			ctx.getBodyElement().addContent(XMLUtils.buildXMLElementFromObject(livrosFiscais, "impostos"));
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Splits the sellers into "disponiveis" and "selecionados". The selected codes come from the
	 * user parameter "com.gol.vendedores.selecionados" as dash-separated numbers, for example
	 * "3-12-7". Sellers not in that list go straight to "disponiveis" in finder order.
	 * "selecionados" keeps the parameter's order and lists only codes that matched a loaded seller
	 * with a non-null APELIDO. No JdbcWrapper is used here, only the entity facade.
	 */
	public void getVendedores(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			String paramSelecionados = (String) MGECoreParameter.getParameter("com.gol.vendedores.selecionados", ((AuthenticationInfo) ctx.getAutentication()).getUserID().intValue());
			StringTokenizer tokenizer = new StringTokenizer(paramSelecionados, "-");
			// LinkedHashMap keeps the parameter's order for the "selecionados" output, and the
			// null values mark codes not yet matched.
			Map<BigDecimal, String> selecionados = new LinkedHashMap<BigDecimal, String>();
			
			while (tokenizer.hasMoreTokens()) {
				// The lookup below uses BigDecimal.equals, which also compares scale, so a token
				// matches a CODVEND only when both have the same scale.
				selecionados.put(new BigDecimal(tokenizer.nextToken()), null);
			}
			
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			// The finder targets the Vendedor entity with a null second argument, and each
			// returned record is sorted below by whether its code was selected.
			FinderWrapper finder = new FinderWrapper("Vendedor", null);
			Collection<DynamicVO> vendedores = entityFacade.findByDynamicFinderAsVO(finder);
			Element vendedoresElement = new Element("vendedores");
			Element disponiveisElement = new Element("disponiveis");
			
			Element vendedorElement;
			BigDecimal codVend;
			String apelido;
			for (DynamicVO vendedorVO : vendedores) {
				codVend = vendedorVO.asBigDecimal("CODVEND");
				apelido = vendedorVO.asString("APELIDO");
				// A selected seller only records its APELIDO here; it is emitted later so the
				// output follows the parameter's order rather than the finder's.
				if (selecionados.containsKey(codVend)) {
					selecionados.put(codVend, apelido);
				} else {
					vendedorElement = new Element("vendedor");
					// Codes are left-padded with zeros to five characters, so 12 becomes "00012".
					XMLUtils.addContentElement(vendedorElement, "CODVEND", StringUtils.padl(codVend, 5, '0'));
					XMLUtils.addContentElement(vendedorElement, "APELIDO", apelido);
					disponiveisElement.addContent(vendedorElement);
				}
			}
			
			vendedoresElement.addContent(disponiveisElement);
			Element selecionadosElement = new Element("selecionados");
			
			for (Entry<BigDecimal, String> entry : selecionados.entrySet()) {
				// A null value means no loaded seller matched the code (or its APELIDO was null),
				// so that code is left out of the output.
				if (entry.getValue() != null) {
					vendedorElement = new Element("vendedor");
					XMLUtils.addContentElement(vendedorElement, "CODVEND", StringUtils.padl(entry.getKey(), 5, '0'));
					XMLUtils.addContentElement(vendedorElement, "APELIDO", entry.getValue());
					selecionadosElement.addContent(vendedorElement);
				}
			}
			
			vendedoresElement.addContent(selecionadosElement);
			ctx.getBodyElement().addContent(vendedoresElement);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Takes the JSON request body, lets MargemContribuicaoHelper fill in the products without
	 * cost, and returns that same object as the response. The JDBC session is opened explicitly
	 * before the helper runs.
	 */
	public void getProdutosSemCusto(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			MargemContribuicaoHelper margemContribuicao = new MargemContribuicaoHelper(jdbc);
			JsonObject requestBody = ctx.getJsonRequestBody();
			margemContribuicao.getProdutosSemCusto(requestBody);
			ctx.setJsonResponse(requestBody);
		} catch (Exception e) {
			// A failure marks the container transaction rollback-only before rethrowing, so no
			// work done in it is committed.
			throwsMGEExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Runs the cost update and reports how many costs changed in the "atualizados" attribute of a
	 * "resultado" element.
	 */
	public void atualizarCustosProdutosSemCusto(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			MargemContribuicaoHelper margemContribuicao = new MargemContribuicaoHelper(jdbc);
			int custosAtualizados = margemContribuicao.atualizarCustos();
			Element resultElement = new Element("resultado");
			XMLUtils.setAttibuteValue(resultElement, "atualizados", custosAtualizados);
			ctx.getBodyElement().addContent(resultElement);
		} catch (Exception e) {
			// Any exception marks the transaction rollback-only, so updates already made in this
			// call are undone rather than partially committed.
			throwsMGEExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * The helper fills the user's Gerente On-Line configuration into the JSON request object,
	 * which is then returned unchanged as the response. Errors are wrapped by
	 * MGEModelException.throwMe without marking rollback.
	 */
	public void getConfig(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			BigDecimal codUsu = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			JsonObject requestBody = ctx.getJsonRequestBody();
			GerenteOnLineHelper.buildConfig(dwfFacade, jdbc, requestBody, codUsu);
			ctx.setJsonResponse(requestBody);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Same request-in, response-out pattern as getConfig, but the helper fills in the user's
	 * personalized dashboards.
	 */
	public void getDashboardsPersonalizados(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			BigDecimal codUsu = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			JsonObject requestBody = ctx.getJsonRequestBody();
			GerenteOnLineHelper.buildDashboardsPersonalizados(dwfFacade, jdbc, requestBody, codUsu);
			ctx.setJsonResponse(requestBody);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Stores one group-access entry from the JSON fields CODGRUPO, NUDSB and CONS. Nothing is
	 * written to the response.
	 */
	public void saveAcessoGrupo(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			
			// Gson's getAsJsonPrimitive returns null for a missing member, so an absent field
			// fails on getAsInt and reaches throwMe through the catch.
			int codGrupo = ctx.getJsonRequestBody().getAsJsonObject().getAsJsonPrimitive("CODGRUPO").getAsInt();
			int nuDsb = ctx.getJsonRequestBody().getAsJsonObject().getAsJsonPrimitive("NUDSB").getAsInt();
			String cons = ctx.getJsonRequestBody().getAsJsonObject().getAsJsonPrimitive("CONS").getAsString();

			GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(((AuthenticationInfo) ctx.getAutentication()).getUserID());
			GerenteOnLineHelper gerenteOnLineHelper = new GerenteOnLineHelper(jdbc, config);
			gerenteOnLineHelper.saveAcessoGrupo(nuDsb, codGrupo, cons);
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Computes contribution margin for the PERIODO.INI to PERIODO.FIN range. It chooses the
	 * consolidated or the regular query from the filters and returns the map as JSON in a CDATA
	 * "json" element.
	 */
	public void getMargemContribuicao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			boolean isSqlServer = jdbc.getDialect() == 1;
			
			Element mcElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "mcElem");
			BigDecimal codUsu = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			Timestamp dtIni = XMLUtils.getRequiredAttributeAsTimestamp(mcElem, "PERIODO.INI");
			Timestamp dtFim = XMLUtils.getRequiredAttributeAsTimestamp(mcElem, "PERIODO.FIN");
			// LISTA is optional here; only the exact value "D" turns on daily grouping, and a
			// missing attribute leaves grouping as the helper's default.
			String agrupamento = XMLUtils.getAttributeAsString(mcElem, "LISTA");
			
			FiltersGOL filtersGOL = new FiltersGOL(mcElem, isSqlServer);
			MargemContribuicaoHelper helper = new MargemContribuicaoHelper(jdbc, filtersGOL);
			if ("D".equals(agrupamento)) {
				helper.setAgrupamentoDiario(true);
			}
			
			Gson gson = new GsonBuilder().setDateFormat("dd/mm/yyyy").create();
			
			Map<String, Map> result = null;
			
			//usa a tabela consolidada quando o filtro pede
			if (filtersGOL.isUsaTabelaConsolidada()) {
				result = helper.getMargemContribuicaoConsolidada(dtIni, dtFim, codUsu);
			} else {
				result = helper.getMargemContribuicao(dtIni, dtFim, codUsu);
			}
			
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(result));
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Computes break-even rows through PontoEquilibrioGadgetHelper for the period and filters;
	 * each Object[] row serializes as a JSON array.
	 */
	public void getPontoEquilibrio(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			boolean isSqlServer = jdbc.getDialect() == 1;

			Element pontoEquilibrioElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "pontoEquilibrioElem");
			BigDecimal codUsu = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			Timestamp dtIni = XMLUtils.getRequiredAttributeAsTimestamp(pontoEquilibrioElem, "PERIODO.INI");
			Timestamp dtFim = XMLUtils.getRequiredAttributeAsTimestamp(pontoEquilibrioElem, "PERIODO.FIN");
			
			FiltersGOL filtersGOL = new FiltersGOL(pontoEquilibrioElem, isSqlServer);
			
			Collection<Object[]> pontoEquilibrioData = PontoEquilibrioGadgetHelper.processarPontoEquilibrio(jdbc, codUsu, dtIni, dtFim, filtersGOL);
			
			Gson gson = new GsonBuilder().create();
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(pontoEquilibrioData));
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Returns the GF distribution as JSON rows. LISTA is required here and also fixes the date
	 * range.
	 */
	public void getDistribuicaoGF(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			boolean isSqlServer = jdbc.getDialect() == 1;
			
			Element mcElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "distribuicaoGFElem");
			BigDecimal codUsu = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			String agrupamento = XMLUtils.getRequiredAttributeAsString(mcElem, "LISTA");
			
			Timestamp dtIni = null;
			Timestamp dtFim = null;
			// With LISTA="D" the range is the single day given in "dia": dtIni is that parsed
			// timestamp and dtFim is the end of the same day. Any other LISTA value reads the
			// PERIODO.INI/PERIODO.FIN pair instead.
			if ("D".equals(agrupamento)) {
				String dia = XMLUtils.getRequiredAttributeAsString(mcElem, "dia");
				dtIni = TimeUtils.toTimestamp(dia);
				dtFim = new Timestamp(TimeUtils.getDayEndNotMillisecond(dtIni.getTime()));
			} else {
				dtIni = XMLUtils.getRequiredAttributeAsTimestamp(mcElem, "PERIODO.INI");
				dtFim = XMLUtils.getRequiredAttributeAsTimestamp(mcElem, "PERIODO.FIN");
			}
			
			FiltersGOL filtersGOL = new FiltersGOL(mcElem, isSqlServer);
			
			MargemContribuicaoHelper helper = new MargemContribuicaoHelper(jdbc, filtersGOL); 
			// Daily grouping is set from the same LISTA test, so a one-day range is always grouped
			// daily.
			if ("D".equals(agrupamento)) {
				helper.setAgrupamentoDiario(true);
			}
			
			Collection<Object[]> distribuicaoGF = helper.getDistribuicaoGF(dtIni, dtFim, codUsu);
			
			Gson gson = new GsonBuilder().create();
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(distribuicaoGF));
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Same range and grouping rules as getDistribuicaoGF, plus a required TIPO_GF that picks which
	 * GF category the helper details.
	 */
	public void getDetalhamentoGF(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			boolean isSqlServer = jdbc.getDialect() == 1;
			
			Element mcElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "detalhamentoGFElem");
			BigDecimal codUsu = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			String agrupamento = XMLUtils.getRequiredAttributeAsString(mcElem, "LISTA");
			
			Timestamp dtIni = null;
			Timestamp dtFim = null;
			if ("D".equals(agrupamento)) {
				String dia = XMLUtils.getRequiredAttributeAsString(mcElem, "dia");
				dtIni = TimeUtils.toTimestamp(dia);
				dtFim = new Timestamp(TimeUtils.getDayEndNotMillisecond(dtIni.getTime()));
			} else {
				dtIni = XMLUtils.getRequiredAttributeAsTimestamp(mcElem, "PERIODO.INI");
				dtFim = XMLUtils.getRequiredAttributeAsTimestamp(mcElem, "PERIODO.FIN");
			}
			
			String tipo = XMLUtils.getRequiredAttributeAsString(mcElem, "TIPO_GF");
			FiltersGOL filtersGOL = new FiltersGOL(mcElem, isSqlServer);
			
			MargemContribuicaoHelper helper = new MargemContribuicaoHelper(jdbc, filtersGOL); 
			if ("D".equals(agrupamento)) {
				helper.setAgrupamentoDiario(true);
			}
			
			Collection<Object[]> distribuicaoGF = helper.getDetalhamentoGF(dtIni, dtFim, codUsu, tipo);
			
			Gson gson = new GsonBuilder().create();
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(distribuicaoGF));
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * NUDSB is read optionally from the XML request root, while the helper fills the JSON request
	 * body, which is then returned as the response.
	 */
	public void getControleAcessoGrupo(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			BigDecimal nuDsb = XMLUtils.getAttributeAsBigDecimal(ctx.getRequestBody(), "NUDSB");
			
			GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(((AuthenticationInfo) ctx.getAutentication()).getUserID());
			GerenteOnLineHelper gerenteOnLineHelper = new GerenteOnLineHelper(jdbc, config);
			gerenteOnLineHelper.buildControleAcessoGrupo(nuDsb, ctx.getJsonRequestBody());
			
			ctx.setJsonResponse(ctx.getJsonRequestBody());
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * setRollbackOnly must come first because throwMe throws. It relies on the injected context,
	 * so it only works after setSessionContext has run.
	 */
	private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
		context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}
	
	/**
	 * The bean holds no resources between calls, so the activation, passivation and removal
	 * callbacks have nothing to do.
	 */
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	/**
	 * Called by the container before any business method; the stored context is what the rollback
	 * helper uses.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		context = ctx;
	}

	/**
	 * Each non-zero amount becomes a child tag, and zero amounts are omitted rather than written
	 * as 0. The difference tags appear when either operand is non-zero and are rounded to two
	 * places. For example, totalDia 1500.456 and totalDevDia 200 give TOTAL 1500.456, DEVOLUCOES
	 * 200 and DIFTOTDEV 1300.46.
	 */
	private Element processarResultado(Resultado resultado, String xmlRoot) throws Exception {
		Element resultadoElement = new Element(xmlRoot);
		if (resultado.vista != 0) {
			XMLUtils.addContentElement(resultadoElement, "VISTA", resultado.vista);
		}

		if (resultado.prazo != 0) {
			XMLUtils.addContentElement(resultadoElement, "PRAZO", resultado.prazo);
		}

		if (resultado.parcelado != 0) {
			XMLUtils.addContentElement(resultadoElement, "PARCELADO", resultado.parcelado);
		}

		if (resultado.chequePreDatado != 0) {
			XMLUtils.addContentElement(resultadoElement, "CHEQUEPRE", resultado.chequePreDatado);
		}

		if (resultado.crediario != 0) {
			XMLUtils.addContentElement(resultadoElement, "CREDIARIO", resultado.crediario);
		}

		if (resultado.financeira != 0) {
			XMLUtils.addContentElement(resultadoElement, "FINANCEIRA", resultado.financeira);
		}

		if (resultado.cartao != 0) {
			XMLUtils.addContentElement(resultadoElement, "CARTAO", resultado.cartao);
		}

		if (resultado.cartaoDebito != 0) {
			XMLUtils.addContentElement(resultadoElement, "CARTAODEBITO", resultado.cartaoDebito);
		}

		if (resultado.voucher != 0) {
			XMLUtils.addContentElement(resultadoElement, "VOUCHER", resultado.voucher);
		}

		if (resultado.totalDia != 0) {
			XMLUtils.addContentElement(resultadoElement, "TOTAL", resultado.totalDia);
		}

		if (resultado.totalDevDia != 0) {
			XMLUtils.addContentElement(resultadoElement, "DEVOLUCOES", resultado.totalDevDia);
		}

		// Testing both operands keeps the difference when only returns exist: totalDia 0 and
		// totalDevDia 50 omit TOTAL but still write DIFTOTDEV -50.
		if ((resultado.totalDia != 0) || (resultado.totalDevDia != 0)) {
			XMLUtils.addContentElement(resultadoElement, "DIFTOTDEV", BigDecimalUtil.getRounded(resultado.totalDia - resultado.totalDevDia, 2));
		}

		if (resultado.totalMes != 0) {
			XMLUtils.addContentElement(resultadoElement, "ACUMMES", resultado.totalMes);
		}

		if (resultado.totalDevMes != 0) {
			XMLUtils.addContentElement(resultadoElement, "DEVMES", resultado.totalDevMes);
		}

		// Monthly counterpart of DIFTOTDEV: ACUMMES minus DEVMES, emitted under the same
		// either-non-zero rule.
		if ((resultado.totalMes != 0) || (resultado.totalDevMes != 0)) {
			XMLUtils.addContentElement(resultadoElement, "DIFACUMDEV", BigDecimalUtil.getRounded(resultado.totalMes - resultado.totalDevMes, 2));
		}

		return resultadoElement;
	}

	/**
	 * Renders revenue or expense totals with the same omit-zero rule. Both differences subtract
	 * the lost titles: DIFVLRDIATITPERD uses the day total and DIFTOTGERALTITPERD the grand total.
	 */
	private Element processarResultado(ResultadoRecDesp resultado, String xmlRoot) throws Exception {
		Element resultadoElement = new Element(xmlRoot);
		if (resultado.dia != 0) {
			XMLUtils.addContentElement(resultadoElement, "VLRDIA", resultado.dia);
		}

		if (resultado.acumuladoMes != 0) {
			XMLUtils.addContentElement(resultadoElement, "VLRACUMMES", resultado.acumuladoMes);
		}

		if (resultado.vencDia != 0) {
			XMLUtils.addContentElement(resultadoElement, "VLRVENCDIA", resultado.vencDia);
		}

		if (resultado.acumuladoVencMes != 0) {
			XMLUtils.addContentElement(resultadoElement, "VLRVENCMES", resultado.acumuladoVencMes);
		}

		if (resultado.totalDia != 0) {
			XMLUtils.addContentElement(resultadoElement, "TOTDIA", resultado.totalDia);
		}

		if (resultado.totalTitulosPerdidos != 0) {
			XMLUtils.addContentElement(resultadoElement, "TOTTITPERD", resultado.totalTitulosPerdidos);
		}

		if ((resultado.totalDia != 0) || (resultado.totalTitulosPerdidos != 0)) {
			XMLUtils.addContentElement(resultadoElement, "DIFVLRDIATITPERD", BigDecimalUtil.getRounded(resultado.totalDia - resultado.totalTitulosPerdidos, 2));
		}

		if (resultado.totalGeral != 0) {
			XMLUtils.addContentElement(resultadoElement, "TOTGERAL", resultado.totalGeral);
		}

		// For example, totalGeral 1000 and totalTitulosPerdidos 120.5 give DIFTOTGERALTITPERD
		// 879.5; with totalGeral 0 it still writes -120.5.
		if ((resultado.totalGeral != 0) || (resultado.totalTitulosPerdidos != 0)) {
			XMLUtils.addContentElement(resultadoElement, "DIFTOTGERALTITPERD", BigDecimalUtil.getRounded(resultado.totalGeral - resultado.totalTitulosPerdidos, 2));
		}

		return resultadoElement;
	}
}
