package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.util.TipoCusto;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jdom.Element;

public class GestaoVerbaHelper {
	/**
	 * Shared by every caller of this class: validaVinculoDescontoPromocional appends warnings here
	 * and they stay until aplicarAvisos drains them.
	 */
	private static List<String> avisosGestaoVerba = new ArrayList<>();

	/**
	 * Only copies XML attributes; the controlaCustoLocal and controlaCustoControle flags are left
	 * unset and must be set by the caller before building stock queries.
	 */
	public static DestinacaoVerbasParams buildParamsParaEstoque(Element produto) throws Exception {

		BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(produto, "CODPROD");
		String codVol = XMLUtils.getAttributeAsString(produto, "CODVOL");
		String controle = XMLUtils.getAttributeAsString(produto, "CONTROLE", true);
		BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(produto, "CODEMP");
		BigDecimal codLocal = XMLUtils.getAttributeAsBigDecimal(produto, "CODLOCAL");
		Timestamp dtRef = XMLUtils.getAttributeAsTimestamp(produto, "DTREF");
		BigDecimal qtdEstoq = XMLUtils.getAttributeAsBigDecimal(produto, "QTDESTOQ");
		BigDecimal cusMedGeAn = XMLUtils.getAttributeAsBigDecimal(produto, "CUSMEGERAN");
		BigDecimal qtdEstAt = XMLUtils.getAttributeAsBigDecimal(produto, "QTDESTAT");
		BigDecimal vlrDestinar = XMLUtils.getAttributeAsBigDecimal(produto, "VLRDESTINAR");

		DestinacaoVerbasParams destinacaoVerbasParams = new DestinacaoVerbasParams();
		destinacaoVerbasParams.setCodEmp(codEmp);
		destinacaoVerbasParams.setCodLocal(codLocal);
		destinacaoVerbasParams.setCodProd(codProd);
		destinacaoVerbasParams.setCodVol(codVol);
		destinacaoVerbasParams.setControle(controle);
		destinacaoVerbasParams.setDtRef(dtRef);
		destinacaoVerbasParams.setQtdEstoq(qtdEstoq);
		destinacaoVerbasParams.setCusMedGenAn(cusMedGeAn);
		destinacaoVerbasParams.setQtdEstat(qtdEstAt);
		destinacaoVerbasParams.setVlrDestinar(vlrDestinar);

		return destinacaoVerbasParams;
	}

	/**
	 * Returns ZERO without touching the database when possuiParametrosConsultaEstoque rejects the
	 * params.
	 */
	public static BigDecimal getEstoqueTGFEST(DestinacaoVerbasParams params) throws Exception {
		if (!possuiParametrosConsultaEstoque(params, false)) {
			return BigDecimal.ZERO;
		}

		NativeSql queEstoqueTGFEST = null;
		ResultSet result = null;
		JdbcWrapper jdbc = params.getDwfFacade().getJdbcWrapper();
		try {
			queEstoqueTGFEST = buildQueryEstoque(params, "queGetEstoqueTGFEST.sql");
			result = queEstoqueTGFEST.executeQuery();

			// Stays zero when the query returns no row; a SQL NULL in ESTOQUE comes back from JDBC
			// as null, not zero.
			BigDecimal estoque = BigDecimalUtil.ZERO_VALUE;
			if (result.next()) {
				estoque = result.getBigDecimal("ESTOQUE");
			}

			return estoque;
		} finally {
			// The query, the result set and the JDBC session are all released here, even when the
			// query throws.
			NativeSql.releaseResources(queEstoqueTGFEST);
			JdbcUtils.closeResultSet(result);
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
	}

	/**
	 * The location and control filters are enabled and bound only when their cost flags are on;
	 * otherwise CODLOCAL and CONTROLE are never set. The caller owns the returned query and must
	 * release it.
	 */
	public static NativeSql buildQueryEstoque(DestinacaoVerbasParams params, String queryName) throws Exception {
		NativeSql queryEstoque = new NativeSql(params.getDwfFacade().getJdbcWrapper());
		queryEstoque.loadSql(GestaoVerbaHelper.class, queryName);
		queryEstoque.setNamedParameter("CODPROD", params.getCodProd());
		queryEstoque.setNamedParameter("CODEMP", params.getCodEmp());
		if (params.isControlaCustoLocal()) {
			queryEstoque.removeSQLComment("FILTRO_LOCAL");
			queryEstoque.setNamedParameter("CODLOCAL", params.getCodLocal());
		}
		if (params.isControlaCustoControle()) {
			queryEstoque.removeSQLComment("FILTRO_CONTROLE");
			queryEstoque.setNamedParameter("CONTROLE", params.getControle());
		}
		return queryEstoque;
	}

	/**
	 * Unlike getEstoqueTGFEST, the check is made with true, and this query also binds DTREF.
	 */
	public static BigDecimal getEstoqueTGFESE(DestinacaoVerbasParams params) throws Exception {
		if (!possuiParametrosConsultaEstoque(params, true)) {
			return BigDecimal.ZERO;
		}

		NativeSql queEstoqueTGFESE = null;
		ResultSet result = null;
		JdbcWrapper jdbc = params.getDwfFacade().getJdbcWrapper();
		try {
			queEstoqueTGFESE = buildQueryEstoque(params, "queGetEstoqueTGFESE.sql");
			queEstoqueTGFESE.setNamedParameter("DTREF", params.getDtRef());
			result = queEstoqueTGFESE.executeQuery();

			BigDecimal estoque = BigDecimalUtil.ZERO_VALUE;
			if (result.next()) {
				// Same no-row and NULL rules as getEstoqueTGFEST, read from the MOVIMENTO column.
				estoque = result.getBigDecimal("MOVIMENTO");
			}

			return estoque;
		} finally {
			NativeSql.releaseResources(queEstoqueTGFESE);
			JdbcUtils.closeResultSet(result);
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
	}

	/**
	 * Monta o Xml de retorno para uma tabela do dicionário com relacionamentos com outras tabelas
	 *
	 * @param ctx ServiceContext
	 */
	public static void filtrarProduto(ServiceContext ctx) throws Exception {
		Element params = XMLUtils.getChild(ctx.getRequestBody(), "params");
		Element filtros = XMLUtils.getChild(params, "filtros");
		NativeSql queProduto = null;
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		Element produtos = new Element("produtos");
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			// A missing NUDESTINACAO filter is bound as zero.
			BigDecimal nuDest = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "NUDESTINACAO");
			queProduto = buildNativeSql(jdbc, "RebaixaDeCusto");
			queProduto.setNamedParameter("NUDESTINACAO", nuDest);
			if (queProduto != null) {
				Map<String, String> descrFKs = fillRelationship(EntityFacadeFactory.getDWFFacade(), "RebaixaDeCusto");
				GestaoVerbaParams paramsGV = new GestaoVerbaParams();
				paramsGV.setEntityName("RebaixaDeCusto");
				paramsGV.setElemName("prod");
				paramsGV.setFks(descrFKs);

				rs = queProduto.executeQuery();

				while (rs.next()) {
					Element row = buildElement(rs, "row");
					Element produto = atualizarRelacoes(row, paramsGV);
					produtos.addContent(produto);
				}
			}
		} catch (Exception e) {
			// Errors are only printed; the produtos element is still added to the body, empty or
			// partial.
			e.printStackTrace();
		} finally {
			NativeSql.releaseResources(queProduto);
			JdbcUtils.closeResultSet(rs);
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
		ctx.getBodyElement().addContent(produtos);
	}

	public static void excluirRebaixaCustoDestinada(BigDecimal nuDestinacao) throws Exception {
		NativeSql deleteTGFDRC = null;
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			deleteTGFDRC = new NativeSql(jdbc);
			// The number of deleted rows is not checked, so an unknown destination is not an
			// error.
			deleteTGFDRC.appendSql("DELETE FROM TGFDRC WHERE NUDESTINACAO = ?");
			deleteTGFDRC.addParameter(nuDestinacao);
			deleteTGFDRC.executeUpdate();
		} finally {
			NativeSql.releaseResources(deleteTGFDRC);
		}
	}

	private static void excluirNotasVincRebaixaCusto(
			Collection<DynamicVO> destinacoesPreco
	) throws Exception {

		// Each note is deleted once even when several destinations share it; for NUNOTA values 10,
		// 10, null, 12, notes 10 and 12 are deleted.
		List<BigDecimal> listaNuNotas = destinacoesPreco.stream()
				.map(destinacao -> destinacao.asBigDecimal("NUNOTA"))
				.distinct()
				.collect(Collectors.toList());

		CACHelper cHelper = new CACHelper();
		for (BigDecimal nunota : listaNuNotas) {
			if (nunota == null) continue;
			cHelper.excluirNota(nunota);
		}
	}

	/**
	 * Returns the discount unchanged when it is null, has no destinations, has at least one
	 * destination with status DESTINADO, or the lookup throws. Returns null and queues a warning
	 * only when destinations exist and none is DESTINADO.
	 */
	public static ComercialUtils.DescontoPromocao validaVinculoDescontoPromocional(ComercialUtils.DescontoPromocao desconto, BigDecimal codProd) {
		try {
			if (desconto == null) return desconto;

			Collection<DynamicVO> destinacoes = getDestinacoesPorDesconto(new Object[]{desconto.getNuPromocao()});

			if (CollectionUtils.isEmpty(destinacoes)) {
				return desconto;
			}

			Collection<DynamicVO> destinacoesConcretizadas = filterDestinacoesByStatus(destinacoes, StatusDestinacaoEnum.DESTINADO);

			if (CollectionUtils.isNotEmpty(destinacoesConcretizadas)) {
				return desconto;
			}

			String mensagemAviso = I18nServerSideBundle.getString("msgErrVinculoPendente", GestaoVerbaHelper.class, codProd, desconto.getNuPromocao());
			addAviso(mensagemAviso);
			return null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return desconto;
	}

	private static void addAviso(String aviso) {
		avisosGestaoVerba.add(aviso);
	}

	public static void aplicarAvisos(BarramentoRegra.DadosBarramento dadosBarramento) {
		// Duplicate messages are sent once; the list is then cleared so the same warnings are not
		// repeated on the next call.
		dadosBarramento.addMensagem(avisosGestaoVerba.stream().distinct().collect(Collectors.toList()));
		avisosGestaoVerba.clear();
	}

	public static BigDecimal getCustoEstoquePorReferencia(ServiceContext ctx) throws Exception {
		DestinacaoVerbasParams destinacaoVerbasParams = buildParamsParaEstoque(ctx);

		// The flags come from system parameters and are set before the parameter check.
		destinacaoVerbasParams.setControlaCustoControle(MGECoreParameter.getParameterAsBoolean("controla.custo.controle"));
		destinacaoVerbasParams.setControlaCustoLocal(MGECoreParameter.getParameterAsBoolean("controla.custo.local"));

		if (!possuiParametrosConsultaEstoque(destinacaoVerbasParams, true)) {
			return BigDecimal.ZERO;
		}

		PrecoCustoHelper precoCustoHelper = new PrecoCustoHelper();
		// Always asks for the average cost (CUSTO_MEDIO) at the reference date.
		BigDecimal custo = precoCustoHelper.getCusto(destinacaoVerbasParams.getCodProd(), destinacaoVerbasParams.getCodEmp(), destinacaoVerbasParams.getCodLocal(), destinacaoVerbasParams.getControle(), destinacaoVerbasParams.getDtRef(), TipoCusto.CUSTO_MEDIO);

		return custo;
	}

	public static void criarAcerto(BigDecimal nuAcerto, BigDecimal nuFin) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		final DynamicVO acertoFreteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AcertoFrete");
		acertoFreteVO.setProperty("NUACERTO", nuAcerto);
		acertoFreteVO.setProperty("NUFIN", nuFin);
		// The record is stamped with the logged-in user and today's date.
		acertoFreteVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
		acertoFreteVO.setProperty("DHALTER", new Timestamp(TimeUtils.getToday()));
		acertoFreteVO.setProperty("TIPACERTO", "Z");
		dwfEntityFacade.createEntity("AcertoFrete", (EntityVO) acertoFreteVO);
	}

}
