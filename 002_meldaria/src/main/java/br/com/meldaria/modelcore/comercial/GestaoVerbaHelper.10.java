package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.exceptions.DestinacaoVerbasException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jdom.Element;

public class GestaoVerbaHelper {
	/**
	 * Uses 64 digits with HALF_UP. BigDecimal.divide without a MathContext throws on
	 * non-terminating quotients such as 10 / 3.
	 */
	private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);

	private static void verificarPermissaoRebaixaCusto(DynamicVO cabModVO) throws Exception {
		if (cabModVO != null) {
			// Reads the flag from the newest TGFTOP version of the operation type, picked by the
			// highest DHALTER.
			String permDestVbaRebCus = NativeSql.getString("PERMDESTVBATPREBCUS", "TGFTOP", "CODTIPOPER = :CODTIPOPER AND TGFTOP.DHALTER = (SELECT MAX(TPO.DHALTER) FROM TGFTOP TPO WHERE TPO.CODTIPOPER = TGFTOP.CODTIPOPER) ", new Object[] { cabModVO.asBigDecimal("CODTIPOPER") });
			// Only an explicit "N" blocks the operation. An empty flag or any other value lets it
			// through, and a null header skips the check.
			if (StringUtils.isNotEmpty(permDestVbaRebCus) && permDestVbaRebCus.equals("N")) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00875", new DestinacaoVerbasException(I18nServerSideBundle.getString("msgErrParamModeloRebaixaTOP", GestaoVerbaHelper.class)));
			}
		}
	}
	
	/**
	 * Collectors.groupingBy throws NullPointerException if any item has a null DtRef.
	 */
	public static Map<Timestamp, List<DestinacaoVerbasParams>> agruparDestinacaoPorData(Collection<DestinacaoVerbasParams> items) {
		return items.stream().collect(Collectors.groupingBy(DestinacaoVerbasParams::getDtRef));
	}

	/**
	 * Takes the current cost and recomputes the average cost after the allocated amount leaves the
	 * stock value. For example, a balance of 10 at cost 5.00 minus 20.00 to allocate gives (50.00
	 * - 20.00) / 10 = 3.00.
	 */
	private static BigDecimal getNovoCustoMedio(DestinacaoVerbasParams destinacaoVerbasParams, BigDecimal saldoEstoque) throws Exception {
		BigDecimal ultimoCusto = ComercialUtils.obtemPrecoCusto("G", destinacaoVerbasParams.getControle(), destinacaoVerbasParams.getCodEmp(),
				destinacaoVerbasParams.getCodLocal(), destinacaoVerbasParams.getCodProd());
		BigDecimal valorEstoque = saldoEstoque.multiply(ultimoCusto, MATH_CTX);
		BigDecimal novoValorEstoque = valorEstoque.subtract(destinacaoVerbasParams.getVlrDestinar(), MATH_CTX);
		BigDecimal novoCustoMedio = BigDecimal.ZERO;
		// If the remaining stock value is zero or negative, the new average cost is zero rather
		// than a negative cost.
		if (novoValorEstoque.signum() > 0) {
			novoCustoMedio = novoValorEstoque.divide(saldoEstoque, MATH_CTX);
		}
		return novoCustoMedio;
	}

	private static void createDestinacaoMestre(EntityFacade dwfFacade, BigDecimal novoVinculoVerba, Timestamp horaAtualBD,
			BigDecimal tipoDestinacao, StatusDestinacaoEnum status) throws Exception {
		DynamicVO destinacaoMestreVO = ((DynamicVO) dwfFacade.getDefaultValueObjectInstance("DestinacaoVerbaMestre"));
		destinacaoMestreVO.setProperty("NUDESTINACAO", novoVinculoVerba);
		destinacaoMestreVO.setProperty("DHALTER", horaAtualBD);
		destinacaoMestreVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
		// A null status is stored as DESTINADO.
		destinacaoMestreVO.setProperty("STATUS", status != null ? status.getSigla() : StatusDestinacaoEnum.DESTINADO.getSigla());
		String tipoDest = TipoDestinacaoEnum.getSigla(tipoDestinacao);
		// TIPODEST is left at its default when the type code has no matching abbreviation.
		if (StringUtils.isNotEmpty(tipoDest)) {
			destinacaoMestreVO.setProperty("TIPODEST", tipoDest);
		}
		dwfFacade.createEntity("DestinacaoVerbaMestre", (EntityVO) destinacaoMestreVO);
	}
	
	/**
	 * Creates one DestinacaoPreco per DESCONTO child, each with the same descontoValor. A missing
	 * NUPROMOCAO is stored as zero, and no children means no rows.
	 */
	private static void createDestinacaoDesconto(EntityFacade dwfFacade, Element params, BigDecimal novoVinculoVerba, BigDecimal descontoValor) throws Exception { 
		Iterator<?> iterator = params.getChildren("DESCONTO").iterator();
		while (iterator.hasNext()) {
			Element desconto = (Element) iterator.next();
			BigDecimal nuPromocao = XMLUtils.getAttributeAsBigDecimalOrZero(desconto, "NUPROMOCAO");
			DynamicVO destinacaoDescontoVO = ((DynamicVO) dwfFacade.getDefaultValueObjectInstance("DestinacaoPreco"));
			destinacaoDescontoVO.setProperty("NUDESTINACAO", novoVinculoVerba);
			destinacaoDescontoVO.setProperty("NUPROMOCAO", nuPromocao);
			destinacaoDescontoVO.setProperty("VALOR", descontoValor);
			dwfFacade.createEntity("DestinacaoPreco", (EntityVO) destinacaoDescontoVO);
		}
	}
	
	private static void createDestinacaoFinanceiro(EntityFacade dwfFacade, Element params, BigDecimal novoVinculoVerba) throws Exception { 
		Iterator<?> iterator = params.getChildren("DESPESA").iterator();
		while (iterator.hasNext()) {
			Element despesa = (Element) iterator.next();
			BigDecimal nuFin = XMLUtils.getAttributeAsBigDecimalOrZero(despesa, "NUFIN");
			BigDecimal despesaValor = XMLUtils.getAttributeAsBigDecimalOrZero(despesa, "DESPESA_VLRUTILIZAR");
			DynamicVO destinacaoFinanceiroVO = ((DynamicVO) dwfFacade.getDefaultValueObjectInstance("DestinacaoFinanceiros"));
			destinacaoFinanceiroVO.setProperty("NUDESTINACAO", novoVinculoVerba);
			destinacaoFinanceiroVO.setProperty("NUFIN", nuFin);
			destinacaoFinanceiroVO.setProperty("VALOR", despesaValor);
			dwfFacade.createEntity("DestinacaoFinanceiros", (EntityVO) destinacaoFinanceiroVO);
		}
	}
	
	/**
	 * Sums VERBA_VLRDESTINAR without persisting anything; missing values count as zero.
	 * createDestinacaoVerba returns the same total while also creating the rows.
	 */
	private static BigDecimal getVlrVincular(List<Element> verbas) { 
		BigDecimal vlrVincularTotal = BigDecimal.ZERO;
		for (Element verba : verbas) {
			BigDecimal vlrVincular = XMLUtils.getAttributeAsBigDecimalOrZero(verba, "VERBA_VLRDESTINAR");
			vlrVincularTotal = vlrVincularTotal.add(vlrVincular);
		}
		return vlrVincularTotal;
	}
	
	/**
	 * Each VERBA child becomes one DestinacaoVerbas row, and the returned total is the sum of the
	 * stored values.
	 */
	private static BigDecimal createDestinacaoVerba(EntityFacade dwfFacade, Element params, BigDecimal novoVinculoVerba) throws Exception { 
		BigDecimal vlrVincularTotal = BigDecimal.ZERO;
		Iterator<?> iterator = params.getChildren("VERBA").iterator();
		while (iterator.hasNext()) {
			Element verba = (Element) iterator.next();
			BigDecimal nuVerba = XMLUtils.getAttributeAsBigDecimalOrZero(verba, "NUVERBA");
			BigDecimal vlrVincular = XMLUtils.getAttributeAsBigDecimalOrZero(verba, "VERBA_VLRDESTINAR");
			DynamicVO destinacaoVerbaVO = ((DynamicVO) dwfFacade.getDefaultValueObjectInstance("DestinacaoVerbas"));
			destinacaoVerbaVO.setProperty("NUDESTINACAO", novoVinculoVerba);
			destinacaoVerbaVO.setProperty("NUVERBA", nuVerba);
			destinacaoVerbaVO.setProperty("VALOR", vlrVincular);
			dwfFacade.createEntity("DestinacaoVerbas", (EntityVO) destinacaoVerbaVO);
			vlrVincularTotal = vlrVincularTotal.add(vlrVincular);
		}
		return vlrVincularTotal;
	}
	
	public static void desfazerDestinacaoVerba(ServiceContext ctx) throws Exception {
		Element params = XMLUtils.getChild(ctx.getRequestBody(), "params");
		
		BigDecimal nuDestinacao = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUDESTINACAO");
		BigDecimal tipoDestinacao = XMLUtils.getAttributeAsBigDecimal(params, "TIPO_DESTINACAO");
		// Nothing is undone when NUDESTINACAO is empty or TIPO_DESTINACAO is missing. compareTo is
		// used so that codes with a different scale, such as 1 and 1.0, still match.
		if (!BigDecimalUtil.isEmpty(nuDestinacao) && tipoDestinacao != null) {
			if (tipoDestinacao.compareTo(TipoDestinacaoEnum.FINANCEIRO.getCodigo()) == 0) {
				desfazerDestinacaoVerbaFinanceiro(nuDestinacao);
			}
			if (tipoDestinacao.compareTo(TipoDestinacaoEnum.REBAIXA_PRECO.getCodigo()) == 0) {
				// A price-reduction allocation cannot be undone once any of its promotions appears
				// on an order or sale item.
				if (isPromocaoUtilizada(nuDestinacao)) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07572", new Exception(I18nServerSideBundle.getString("msgNaoPodeDesfazerDestPromoUtilizada", GestaoVerbaHelper.class)));
				}
				desfazerDestinacaoVerbaRebaixaPreco(nuDestinacao);
			}
			if (tipoDestinacao.compareTo(TipoDestinacaoEnum.REBAIXA_CUSTO.getCodigo()) == 0) {
				desfazerDestinacaoVerbaRebaixaCusto(nuDestinacao);
			} 
			// Runs for every non-empty NUDESTINACAO with a type, even if the type matched none of
			// the branches above.
			removerLiberacaoSolicitada(nuDestinacao);
		}
	}

	/**
	 * Detail rows are removed one by one through their composite key (NUDESTINACAO plus NUVERBA or
	 * NUFIN) before the master row that shares their NUDESTINACAO.
	 */
	public static void desfazerDestinacaoVerbaFinanceiro(BigDecimal nuDestinacao) throws Exception {
		if (!BigDecimalUtil.isEmpty(nuDestinacao)) {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			Collection<DynamicVO> destinacoesVerba = getDestinacoes(nuDestinacao, "DestinacaoVerbas");
			for (DynamicVO destinacaoVerba : destinacoesVerba) {
				dwfFacade.removeEntity("DestinacaoVerbas", new Object[] { nuDestinacao, destinacaoVerba.asBigDecimal("NUVERBA")});
			}
			Collection<DynamicVO> destinacoesFinanceiro = getDestinacoes(nuDestinacao, "DestinacaoFinanceiros");
			for (DynamicVO destinacaoFinanceiro : destinacoesFinanceiro) {
				dwfFacade.removeEntity("DestinacaoFinanceiros", new Object[] { nuDestinacao, destinacaoFinanceiro.asBigDecimal("NUFIN") });
			}

			dwfFacade.removeEntity("DestinacaoVerbaMestre", new Object[] { nuDestinacao });
		}
	}
	
	public static void desfazerDestinacaoVerbaRebaixaPreco(BigDecimal nuDestinacao) throws Exception {
		if (!BigDecimalUtil.isEmpty(nuDestinacao)) {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			
			Collection<DynamicVO> destinacoesVerba = getDestinacoes(nuDestinacao, "DestinacaoVerbas");
			for (DynamicVO destinacaoVerba : destinacoesVerba) {
				dwfFacade.removeEntity("DestinacaoVerbas", new Object[] { nuDestinacao, destinacaoVerba.asBigDecimal("NUVERBA")});
			}
			
			Collection<DynamicVO> destinacoesPreco = getDestinacoes(nuDestinacao, "DestinacaoPreco");
			for (DynamicVO destinacaoPreco : destinacoesPreco) {
				dwfFacade.removeEntity("DestinacaoPreco", new Object[] { nuDestinacao, destinacaoPreco.asBigDecimal("NUPROMOCAO") });
			}
			
			dwfFacade.removeEntity("DestinacaoVerbaMestre", new Object[] { nuDestinacao });
		}
	}
	
	public static void desfazerDestinacaoVerbaRebaixaCusto(BigDecimal nuDestinacao) throws Exception {
		if (!BigDecimalUtil.isEmpty(nuDestinacao)) {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			
			Collection<DynamicVO> destinacoesVerba = getDestinacoes(nuDestinacao, "DestinacaoVerbas");
	        for (DynamicVO destinacaoVerba : destinacoesVerba) {
	        	dwfFacade.removeEntity("DestinacaoVerbas", new Object[] { nuDestinacao, destinacaoVerba.asBigDecimal("NUVERBA")});
	        }
	        
	        // These rows are read before excluirRebaixaCustoDestinada runs, so the list passed to
	        // excluirNotasVincRebaixaCusto holds the rows as they were before that deletion.
	        Collection<DynamicVO> destinacoesRebaixaCusto = getDestinacoes(nuDestinacao, "RebaixaDeCusto");
			excluirRebaixaCustoDestinada(nuDestinacao);
			excluirNotasVincRebaixaCusto(destinacoesRebaixaCusto);
	        dwfFacade.removeEntity("DestinacaoVerbaMestre", new Object[] { nuDestinacao });
		}
	}
	
	/**
	 * Counts items on notes with TIPMOV 'P' or 'V', excluding USOPROD 'D', that use a promotion
	 * tied to this allocation in TGFDVP. The WHERE filter on CAB makes the left join behave as an
	 * inner join.
	 */
	public static boolean isPromocaoUtilizada(BigDecimal nuDestinacao) throws Exception {
		int qtdPromoUsada = 0;
		if (!BigDecimalUtil.isEmpty(nuDestinacao)) {
			NativeSql quePromoUsada = null;
			JdbcWrapper jdbcWrapper = null;
			ResultSet rs = null;
			try {
				jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				quePromoUsada = new NativeSql(jdbcWrapper);
				quePromoUsada.appendSql(" SELECT COUNT(*) FROM TGFITE ITE ");
				quePromoUsada.appendSql(" LEFT JOIN TGFCAB CAB ON CAB.NUNOTA = ITE.NUNOTA ");
				quePromoUsada.appendSql(" WHERE CAB.TIPMOV IN ('P', 'V') AND ITE.USOPROD <> 'D' ");
				quePromoUsada.appendSql(" AND ITE.NUPROMOCAO IN ( SELECT DVP.NUPROMOCAO FROM TGFDVP DVP WHERE NUDESTINACAO = ? ) ");
				quePromoUsada.addParameter(nuDestinacao);
				rs = quePromoUsada.executeQuery();
				if (rs.next()) {
					qtdPromoUsada = rs.getInt(1);
				}
			} catch (Exception ignored) {
				ignored.printStackTrace();
				throw ignored;
			} finally {
				NativeSql.releaseResources(quePromoUsada);
				JdbcUtils.closeResultSet(rs);
				if (jdbcWrapper != null) {
					jdbcWrapper.closeSession();
				}
			}
		}
		// An empty NUDESTINACAO skips the query and reports the promotion as unused.
		return qtdPromoUsada > 0;
	}
	
	private static BigDecimal getUltimoDestinacaoVerba() throws Exception { 
		// Returns zero when TGFDVM has no rows.
		return BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("MAX(NUDESTINACAO)", "TGFDVM", "NUDESTINACAO IS NOT NULL"));
	}
	
	/**
	 * Any failure while reading the status falls back to DESTINADO, so such rows count as
	 * DESTINADO in filterDestinacoesByStatus.
	 */
	private static StatusDestinacaoEnum getStatusDestinacao(BigDecimal nuDestinacao) {
		try {
			String value = NativeSql.getString("STATUS", "TGFDVM", "NUDESTINACAO = ?", nuDestinacao);
			return StatusDestinacaoEnum.getStatus(value);
		} catch (Exception ignored) {
			ignored.printStackTrace();
			return StatusDestinacaoEnum.DESTINADO;
		}
	}

	public static Collection<DynamicVO> getDestinacoes(BigDecimal nuDestinacao, String entityName) throws Exception { 
		String entity = entityName;
	    FinderWrapper finder = new FinderWrapper(entity, " this.NUDESTINACAO = ? ", new Object[] { nuDestinacao });
	    return EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
	}
	
	private static Collection<DynamicVO> getDestinacoesPorVerba(Object[] values) throws Exception { 
	    FinderWrapper finder = new FinderWrapper("DestinacaoVerbas", " this.NUVERBA = ? ", values);
	    return EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
	}
	
	private static Collection<DynamicVO> getDestinacoesPorDespesa(Object[] values) throws Exception {
	    FinderWrapper finder = new FinderWrapper("DestinacaoFinanceiros", " this.NUFIN = ? ", values);
	    return EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
	}
	
	/**
	 * Issues one status query per element of the collection.
	 */
	private static Collection<DynamicVO> filterDestinacoesByStatus(Collection<DynamicVO> destinacoes, StatusDestinacaoEnum status) {
		return destinacoes.stream().filter(item -> getStatusDestinacao(item.asBigDecimal("NUDESTINACAO")) == status)
				.collect(Collectors.toList());
	}
	
	private static Collection<DynamicVO> getDestinacoesPorDesconto(Object[] values) throws Exception {
		FinderWrapper finder = new FinderWrapper("DestinacaoPreco", " this.NUPROMOCAO = ? ", values);
		return EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
	}
	
	private static Collection<DynamicVO> getDestinacoesPorProduto(Object[] values) throws Exception {
		// values must hold CODPROD first and DTREF second, matching the placeholder order.
		FinderWrapper finder = new FinderWrapper("RebaixaDeCusto", " this.CODPROD = ? AND this.DTREF = ? ", values);
		return EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
	}
	
	private static Collection<DynamicVO> getDestinacoesPorNota(Object[] values) throws Exception {
		FinderWrapper finder = new FinderWrapper("RebaixaDeCusto", " this.NUNOTA = ? ", values);
		return EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
	}
	
	/**
	 * chaveMsgErro both selects the lookup and is the message key. A key not listed here performs
	 * no check.
	 */
	public static void validarVinculoDestinacao(BigDecimal numero, String chaveMsgErro) throws Exception {
		Collection<DynamicVO> destinacoes = null;
		String msgError = "";
		if ("msgErrAlterarValorDestinacaoVerba".equals(chaveMsgErro)) {
			destinacoes = getDestinacoesPorVerba(new Object[] { numero });
			if (CollectionUtils.isNotEmpty(destinacoes)) {
				// Only the first linked allocation is named in the message. The budget message
				// gets just that number, while the other messages also receive the checked number.
				BigDecimal nuDestinacao = destinacoes.iterator().next().asBigDecimal("NUDESTINACAO");
				msgError = I18nServerSideBundle.getString(chaveMsgErro, GestaoVerbaHelper.class, null, new Object[] { nuDestinacao.toString() });
				throw (DestinacaoVerbasException) SKError.registry(TSLevel.ERROR, "CORE_E07573", new DestinacaoVerbasException(msgError));
			}
		}
		if ("msgErrAlterarValorDestinacaoDespesa".equals(chaveMsgErro)) {
			destinacoes = getDestinacoesPorDespesa(new Object[] { numero });
			if (CollectionUtils.isNotEmpty(destinacoes)) {
				BigDecimal nuDestinacao = destinacoes.iterator().next().asBigDecimal("NUDESTINACAO");
				msgError = I18nServerSideBundle.getString(chaveMsgErro, GestaoVerbaHelper.class, null, new Object[] { numero.toString(), nuDestinacao.toString() });
				throw (DestinacaoVerbasException) SKError.registry(TSLevel.ERROR, "CORE_E07573", new DestinacaoVerbasException(msgError));
			}
		}
		if ("msgErrAlterarValorDestinacaoDesconto".equals(chaveMsgErro)) {
			destinacoes = getDestinacoesPorDesconto(new Object[] { numero });
			if (CollectionUtils.isNotEmpty(destinacoes)) {
				BigDecimal nuDestinacao = destinacoes.iterator().next().asBigDecimal("NUDESTINACAO");
				msgError = I18nServerSideBundle.getString(chaveMsgErro, GestaoVerbaHelper.class, null, new Object[] { numero.toString(), nuDestinacao.toString() });
				throw (DestinacaoVerbasException) SKError.registry(TSLevel.ERROR, "CORE_E07573", new DestinacaoVerbasException(msgError));
			}
		}
		if ("msgErrExcluirDestinacaoProduto".equals(chaveMsgErro) || "msgErrAlterarDestinacaoProduto".equals(chaveMsgErro)) {
			destinacoes = getDestinacoesPorNota(new Object[] { numero });
			// The product check is skipped while isCreatingUpdatingDest() is true.
			if (CollectionUtils.isNotEmpty(destinacoes) && !isCreatingUpdatingDest()) {
				BigDecimal nuDestinacao = destinacoes.iterator().next().asBigDecimal("NUDESTINACAO");
				msgError = I18nServerSideBundle.getString(chaveMsgErro, GestaoVerbaHelper.class, null, new Object[] { numero.toString(), nuDestinacao.toString() });
				throw (DestinacaoVerbasException) SKError.registry(TSLevel.ERROR, "CORE_E07573", new DestinacaoVerbasException(msgError));
			}
		}
	}

}
