/*
 * Builds a stock projection and purchase suggestion for a purchase plan (NUPCA), then turns it
 * into orders. processarPlanejamento rejects plans that already have orders, loads three
 * operation-type parameters and the plan configuration, and deletes earlier results. It then loads
 * products with their sales per turnover period, builds lead-time, purchase-lot and safety-stock
 * periods, rolls stock forward through them and writes the results. The configuration and
 * operation-type codes it stores are read by the query builders and the inner Produto class.
 * carregarDadosProjecao returns one product's TGFPCP rows as an XML grid, and
 * gerarPedidosPlanejamento creates orders per transport mode from the stored plan.
 */
package br.com.meldaria.modelcore.comercial.planejamentocompra;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jdom.Element;

/**
 * Holds the per-run state: the JDBC wrapper and entity facade passed in, the plan configuration
 * and operation-type codes loaded by processarPlanejamento, and a cache of transport-mode records.
 * Those fields are overwritten on each processarPlanejamento call, so an instance reflects the
 * last plan processed.
 */
public class PlanejamentoCompraKIAHelper {
	
	/**
	 * TIPMOV written on every order header created by incluiCab and on the complementary order
	 * headers built in gerarPedidosPlanejamento.
	 */
	private static final String TIPO_MOV_PEDIDO_COMPRA = "O";
	private static final String TIPO_MOV_PEDIDO_VENDA = "P";
	/**
	 * Period type codes stored in TIPOPERIODO of TGFPCP. getSomaPeriodos filters by them, calcular
	 * skips its safety-stock block for the safety type, and carregarDadosProjecao picks column
	 * titles from them.
	 */
	private static final String TIPO_PERIODO_LEADTIME = "L";
	private static final String TIPO_PERIODO_LOTECOMPRA = "C";
	private static final String TIPO_PERIODO_ESTOQUE_SEGURANCA = "E";
	/**
	 * Entity names used for plan items, keyed by NUPCA and CODPROD, and for the plan header, keyed
	 * by NUPCA.
	 */
	private static final String ITENS_PLANEJAMENTO_COMPRA = "ItensPlanejamentoCompra";
	private static final String PLANEJAMENTO_COMPRA = "PlanejamentoCompra";
	
	/**
	 * DIAS_SEMANA turns a lead time in days into a period index in getPeriodo. DIAS_UTEIS is the
	 * number of working days counted per period: it scales daily turnover to per-period demand,
	 * converts safety-stock days to a quantity and weighs seasonal days.
	 */
	private static final BigDecimal DIAS_SEMANA = BigDecimal.valueOf(7);
	private static final BigDecimal DIAS_UTEIS = BigDecimal.valueOf(5);
	/**
	 * Divisions by turnover, days or group size pass this context, because BigDecimal.divide
	 * without one throws ArithmeticException when a result such as 1/3 does not terminate; 64
	 * digits with half-up rounding keep the projection precise.
	 */
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
	
	/**
	 * Column list and parameter list of the TGFPCP insert. incluirPeriodosProjecao splits the
	 * column list on comma plus space and binds a parameter of the same name for each column, so
	 * both strings must list the same names in the same order.
	 */
	private static final String camposTGFPCP = "NUPCA, CODPROD, SEQPERIODO, DTFINAL, ESTFISICO, PEDVENPEN, PEDCOMPEN, PEDCOMPLE, ESTDISPON, GIROMEDEST, SAZOMEDIA, SAZONALIDADE, DEMANDAAJU, ESTFINAL, ESTSEG, ESTSEGFINAL, ESTSEGFINALDIAS, ESTSEGFINALSEMA, TIPOPERIODO";
	private static final String parametrosTGFPCP = ":NUPCA, :CODPROD, :SEQPERIODO, :DTFINAL, :ESTFISICO, :PEDVENPEN, :PEDCOMPEN, :PEDCOMPLE, :ESTDISPON, :GIROMEDEST, :SAZOMEDIA, :SAZONALIDADE, :DEMANDAAJU, :ESTFINAL, :ESTSEG, :ESTSEGFINAL, :ESTSEGFINALDIAS, :ESTSEGFINALSEMA, :TIPOPERIODO";
	
	private EntityFacade dwfEntityFacade;
	private JdbcWrapper jdbc;
	
	/**
	 * Configuration of the plan being processed, set by processarPlanejamento. It is null until
	 * then, yet limparDadosPlanejamento, the query builders, the inserts and the SUGCOMPRA formula
	 * all read it.
	 */
	private PlanejamentoCompraKIAConfigUtil.PlanejamentoCompraKIAConfig planejamentoCompraKIAConfig;
	
	/**
	 * Operation-type codes read from parameters by the getTOP methods. The pending-purchase query
	 * binds all three, and processarPedidosCompraPendente compares each row's CODTIPOPER with the
	 * confirmed-order and invoice codes to pick a lead time.
	 */
	private BigDecimal paramTopKiaPO;
	private BigDecimal paramTopKiaCO;
	private BigDecimal paramTopKiaInvoice;
	
	/**
	 * Transport-mode records by code, filled lazily by getMeioTransporte for the life of the
	 * helper, so each mode is read once.
	 */
	private Map<BigDecimal, DynamicVO> meiosTransporte;
		
	/**
	 * Only stores the collaborators; nothing is loaded until processarPlanejamento runs.
	 */
	public PlanejamentoCompraKIAHelper(EntityFacade entityFacade, JdbcWrapper jdbc) throws Exception {
		this.jdbc = jdbc;
		this.dwfEntityFacade = entityFacade;
		meiosTransporte = new HashMap<BigDecimal, DynamicVO>();
	}
	
	/**
	 * Returns null for a null or zero code, and also when the lookup throws, since the exception
	 * is discarded. The three callers treat both cases alike and raise their own message.
	 */
	private DynamicVO getTOP(BigDecimal codTipOper) throws Exception {
		if (BigDecimalUtil.getValueOrZero(codTipOper).doubleValue() == 0) return null;
		DynamicVO topVO = null;
		try {
			topVO = ComercialUtils.getTipoOperacao(codTipOper);
		} catch (Exception e) {}
		
		return topVO;
	}
	
	/**
	 * Reads the purchase-order code, treating an absent parameter as zero, and stops the run when
	 * no operation type exists for it. processarPlanejamento calls this before any deletion, so a
	 * misconfigured parameter leaves earlier results intact.
	 */
	private void getTOPPurchaseOrder() throws Exception {
		paramTopKiaPO = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("top.lancamento.pedido.po"));
		if (getTOP(paramTopKiaPO) == null) {
			throw new Exception("TOP para Purchase Order não encontrada ou não configurada. Verifique o parâmetro TOPKIAPO.");
		}
	}
	
	/**
	 * Same check for the confirmed-order code. In processarPedidosCompraPendente its value decides
	 * whether a pending purchase is split into backorder, processing and packing stages.
	 */
	private void getTOPConfirmedOrder() throws Exception {
		paramTopKiaCO = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("top.lancamento.pedido.co"));
		if (getTOP(paramTopKiaCO) == null) {
			throw new Exception("TOP para Confirmed Order não encontrada ou não configurada. Verifique o parâmetro TOPKIACO.");
		}
	}
	
	/**
	 * Same check for the invoice code; pending purchases of this type are dated with the despatch
	 * lead time.
	 */
	private void getTOPInvoice() throws Exception {
		paramTopKiaInvoice = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("top.lancamento.pedido.iv"));
		if (getTOP(paramTopKiaInvoice) == null) {
			throw new Exception("TOP para Invoice não encontrada ou não configurada. Verifique o parâmetro TOPKIAINVOICE.");
		}
	}
	
	/**
	 * With codProd null, every product of the plan is recomputed and items are inserted. With a
	 * code, only that item is recomputed from the turnover stored on it and updated in place. The
	 * order of steps matters: the existence and parameter checks come before any deletion, and the
	 * configuration must be loaded before limparPlanejamento because the deletes filter on its
	 * NUPCA. Periods must also exist before stock is projected and totals are evaluated.
	 */
	public void processarPlanejamento(BigDecimal nuPca, BigDecimal codProd) throws Exception {
		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Iniciando...");
		
		// A plan that already has order headers linked by NUPCA cannot be recalculated. The check
		// runs first, so nothing is deleted.
		Collection<DynamicVO> pedidosLigadosVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", "this.NUPCA = ?", nuPca));
		if (!pedidosLigadosVO.isEmpty()) {
			throw new PersistenceException("Existe pedidos de compra lançados para este planejamento.");
		}
		
		getTOPPurchaseOrder();
		getTOPConfirmedOrder();
		getTOPInvoice();
	
		BackgroundProcess.getInstance().isCanceledProcess();
		
		// Loaded into the field here; every later step reads NUPCA, filters and turnover periods
		// from it.
		planejamentoCompraKIAConfig = PlanejamentoCompraKIAConfigUtil.PlanejamentoCompraKIAConfig.load(dwfEntityFacade, nuPca);
		
		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Limpando planejamento...");
		
		limparPlanejamento(codProd);
		
		Map<BigDecimal, Produto> produtos = null;
		
		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Carregando giro do produto...");
		
		// A single product keeps the GIROMED, GIROMEDREC and DESVIO stored on its item, so
		// calcularGiroMedioDiario is skipped and no per-period sales are loaded for it.
		if (codProd != null) {
			produtos = carregarProdutoGiroByPK(codProd);
		} else {
			produtos = carregarProdutosGiro();
			
			BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Carregando giro médio diário...");
			
			calcularGiroMedioDiario(produtos);
		}
		
		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Criando períodos de projeção...");
		
		BackgroundProcess.getInstance().isCanceledProcess();
		
		// Periods are created before calcularPeriodosProjecao because pending and complementary
		// orders are only placed into periods that already exist.
		criarPeriodosProjecao(produtos);
		
		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Calculando períodos de projeção...");
		
		calcularPeriodosProjecao(produtos);
		
		// Product totals are evaluated after projection since they sum period values; their names
		// become the item columns written next.
		avaliarCamposCalculadosProduto(produtos);
		
		
		// Single-product runs update the existing plan item, while full runs insert rows into the
		// tables limparPlanejamento emptied.
		if (codProd != null) {
			BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Atualizando itens do planejamento...");
			atualizarItensPlanejamento(produtos);
		} else {
			BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Incluindo itens do planejamento...");
			incluirItensPlanejamento(produtos);
		}
		
		BackgroundProcess.getInstance().isCanceledProcess();
		
		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Finalizando...");
		
		BackgroundProcess.getInstance().getCurrent().info.setMsgResult("Processamento efetuado com sucesso!");
	}
	
	/**
	 * Stamps the plan header's DTPROCES with today's date, time cleared by TimeUtils.clearTime.
	 * gerarPedidosPlanejamento later uses that date as the negotiation date of the orders. Only
	 * full runs call it.
	 */
	private void atualizarDtProcessamentoPlanejamento() throws Exception {
		BackgroundProcess.getInstance().isCanceledProcess();
		
		PersistentLocalEntity itemPlanejamentoCompra = dwfEntityFacade.findEntityByPrimaryKey(PLANEJAMENTO_COMPRA, new Object[] { planejamentoCompraKIAConfig.nuPca });
		
		DynamicVO itemPlanejamentoCompraVO = (DynamicVO) itemPlanejamentoCompra.getValueObject();
		
		itemPlanejamentoCompraVO.setProperty("DTPROCES", TimeUtils.clearTime(TimeUtils.getNow()));
		
		itemPlanejamentoCompra.setValueObject((EntityVO) itemPlanejamentoCompraVO);
	}

	/**
	 * Products without projection periods are skipped, because the ESTFISICO and PEDVENPEN
	 * formulas read period 1 directly and would fail on an empty map.
	 */
	private void avaliarCamposCalculadosProduto(Map<BigDecimal, Produto> produtos) throws Exception {
		for (Map.Entry<BigDecimal, Produto> produtoEntrySet: produtos.entrySet()) {
			BackgroundProcess.getInstance().isCanceledProcess();
			Produto produto = produtoEntrySet.getValue();
			
			if (produto.projecaoEstoque.isEmpty()) continue;
			
			produto.avaliarCamposCalculados();
		}
	}

	/**
	 * A full run (codProd null) removes the rows of all five result tables for the plan. A
	 * single-product run removes only that product's TGFPCP and TGFPPD rows and keeps its TGFIPC,
	 * TGFIPA and TGFPCL rows. Requires planejamentoCompraKIAConfig to be loaded, since the delete
	 * filters on its NUPCA.
	 */
	public void limparPlanejamento(BigDecimal codProd) throws Exception {
		BackgroundProcess.getInstance().isCanceledProcess();
		if (codProd == null) {
			limparDadosPlanejamento("TGFPCP", null);
			BackgroundProcess.getInstance().isCanceledProcess();
			limparDadosPlanejamento("TGFPPD", null);
			BackgroundProcess.getInstance().isCanceledProcess();
			limparDadosPlanejamento("TGFPCL", null);
			BackgroundProcess.getInstance().isCanceledProcess();
			limparDadosPlanejamento("TGFIPA", null);
			BackgroundProcess.getInstance().isCanceledProcess();
			limparDadosPlanejamento("TGFIPC", null);
			BackgroundProcess.getInstance().isCanceledProcess();
		} else {
			limparDadosPlanejamento("TGFPCP", codProd);
			BackgroundProcess.getInstance().isCanceledProcess();
			limparDadosPlanejamento("TGFPPD", codProd);
			BackgroundProcess.getInstance().isCanceledProcess();
		}
	}
	
	/**
	 * The table name is concatenated into the statement text, while values are bound as named
	 * parameters. The CODPROD condition is added only when BigDecimalUtil.isEmpty reports a code,
	 * and the statement is released in finally even if the delete fails.
	 */
	private void limparDadosPlanejamento(String nomeTab, BigDecimal codProd) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		try {
			sql.appendSql("DELETE FROM ");
			sql.appendSql(nomeTab);
			sql.appendSql(" WHERE NUPCA = :NUPCA");
			if (!BigDecimalUtil.isEmpty(codProd)) {
				sql.appendSql(" AND CODPROD = :CODPROD");
				sql.setNamedParameter("CODPROD", codProd);
			}
			sql.setNamedParameter("NUPCA", planejamentoCompraKIAConfig.nuPca);
			sql.executeUpdate();
		} finally {
			NativeSql.releaseResources(sql);
		}
	}
	
	/**
	 * For each product, loads the existing plan item by NUPCA and CODPROD and overwrites it with
	 * every calculated field. It saves the item back through setValueObject, then re-inserts the
	 * product's periods and pending orders that limparPlanejamento deleted.
	 */
	private void atualizarItensPlanejamento(Map<BigDecimal, Produto> produtos) throws Exception {
		for (Map.Entry<BigDecimal, Produto> produtoEntrySet: produtos.entrySet()) {
			BackgroundProcess.getInstance().isCanceledProcess();
			Produto produto = produtoEntrySet.getValue();

			PersistentLocalEntity itemPlanejamentoCompra = dwfEntityFacade.findEntityByPrimaryKey(ITENS_PLANEJAMENTO_COMPRA, new Object[] { planejamentoCompraKIAConfig.nuPca, produto.campos.asBigDecimal("CODPROD") });
			
			DynamicVO itemPlanejamentoCompraVO = (DynamicVO) itemPlanejamentoCompra.getValueObject();
			
			for (String campo: produto.camposCalculados.columnsName()) {
				itemPlanejamentoCompraVO.setProperty(campo, produto.camposCalculados.getProperty(campo));
			}
			
			itemPlanejamentoCompra.setValueObject((EntityVO) itemPlanejamentoCompraVO);
			
			incluirPeriodosProjecao(produto);
		}
	}
	
	/**
	 * Full-run persistence in three passes: one TGFIPC row per product with its turnover values
	 * and calculated fields, then one TGFIPA row per product and turnover period, then the TGFPCP
	 * and TGFPPD rows through incluirPeriodosProjecao. It first stamps the plan's processing date.
	 */
	private void incluirItensPlanejamento(Map<BigDecimal, Produto> produtos) throws Exception {
		atualizarDtProcessamentoPlanejamento();
		
		// Statements are queued and sent 500 at a time, reusing prepared statements when the text
		// repeats.
		NativeSql insItemPlanej = new NativeSql(jdbc);
		insItemPlanej.setBatchUpdateSize(500);
		insItemPlanej.setReuseStatements(true);
		
		NativeSql infPeriodoAnt = new NativeSql(jdbc);
		infPeriodoAnt.setBatchUpdateSize(500);
		infPeriodoAnt.setReuseStatements(true);
		
		infPeriodoAnt.appendSql("INSERT INTO TGFIPA");
		infPeriodoAnt.appendSql(" (NUPCA, CODPROD, SEQPERIODO, QTDVENDIDO, DIASPERIODO, DTINCIAL, DTFINAL)");
		infPeriodoAnt.appendSql(" VALUES ");
		infPeriodoAnt.appendSql(" (:NUPCA, :CODPROD, :SEQPERIODO, :QTDVENDIDO, :DIASPERIODO, :DTINCIAL, :DTFINAL)");
		
		for (Map.Entry<BigDecimal, Produto> produtoEntrySet: produtos.entrySet()) {
			BackgroundProcess.getInstance().isCanceledProcess();
			Produto produto = produtoEntrySet.getValue();
			
			// The column and parameter lists come from the same iteration over the
			// calculated-field keys. Their order therefore matches, even though the key set of a
			// HashMap has no fixed order.
			String campos = null;
			String parametros = null;
			for (String campo: produto.camposCalculados.columnsName()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				if (campos == null) {
					campos = campo;
					parametros = new StringBuilder(":").append(campo).toString();
				} else {
					campos = new StringBuilder(campos).append(", ").append(campo).toString();
					parametros = new StringBuilder(parametros).append(", :").append(campo).toString();
				}
			}
			
			// The insert text is rebuilt for each product because its column list depends on that
			// product's calculated fields.
			insItemPlanej.resetSqlBuf();
			insItemPlanej.appendSql("INSERT INTO TGFIPC ");
			insItemPlanej.appendSql(" (NUPCA, CODPROD, GIROMED, GIROMEDREC, DESVIO, ");
			insItemPlanej.appendSql(campos);
			insItemPlanej.appendSql(") ");
			insItemPlanej.appendSql(" VALUES ");
			insItemPlanej.appendSql(" (:NUPCA, :CODPROD, :GIROMED, :GIROMEDREC, :DESVIO, ");
			insItemPlanej.appendSql(parametros);
			
			insItemPlanej.setNamedParameter("NUPCA", planejamentoCompraKIAConfig.nuPca);
			insItemPlanej.setNamedParameter("CODPROD", produto.campos.asBigDecimal("CODPROD"));
			insItemPlanej.setNamedParameter("GIROMED", produto.campos.asBigDecimal("GIROMED"));
			insItemPlanej.setNamedParameter("GIROMEDREC", produto.campos.asBigDecimal("GIROMEDREC"));
			insItemPlanej.setNamedParameter("DESVIO", produto.campos.asBigDecimal("DESVIO"));
			
			// Splitting the same list back into names binds each calculated value to the parameter
			// of the same name.
			for (String campo: campos.split(", ")) {
				BackgroundProcess.getInstance().isCanceledProcess();
				insItemPlanej.setNamedParameter(campo, produto.camposCalculados.getProperty(campo));
			}
			
			// The closing parenthesis is appended after binding; the text only has to be complete
			// when addBatch is called.
			insItemPlanej.appendSql(")");
			insItemPlanej.addBatch();
		}
		
		// Sends the rows left below the batch size before the statement is released.
		insItemPlanej.flushBatchTail();
		
		NativeSql.releaseResources(insItemPlanej);
		
		// Turnover-period rows carry the configured period id as SEQPERIODO, plus the sales
		// quantity, working days and date range of that period. A period in which the product sold
		// nothing still gets a row with zero quantity, since qtdVendas starts at zero.
		for (Map.Entry<BigDecimal, Produto> produtoEntrySet: produtos.entrySet()) {
			BackgroundProcess.getInstance().isCanceledProcess();
			Produto produto = produtoEntrySet.getValue();
			for (InformacaoPeriodoGiro informacaoPeriodoGiro: produto.informacoesPeriodoGiro) {
				BackgroundProcess.getInstance().isCanceledProcess();
				infPeriodoAnt.setNamedParameter("NUPCA", planejamentoCompraKIAConfig.nuPca);
				infPeriodoAnt.setNamedParameter("CODPROD", produto.campos.asBigDecimal("CODPROD"));
				infPeriodoAnt.setNamedParameter("SEQPERIODO", BigDecimal.valueOf(informacaoPeriodoGiro.periodo.id.intValue()));
				infPeriodoAnt.setNamedParameter("QTDVENDIDO", informacaoPeriodoGiro.qtdVendas);
				infPeriodoAnt.setNamedParameter("DIASPERIODO", informacaoPeriodoGiro.periodo.diasUteis);
				infPeriodoAnt.setNamedParameter("DTINCIAL", informacaoPeriodoGiro.periodo.data[0]);
				infPeriodoAnt.setNamedParameter("DTFINAL", informacaoPeriodoGiro.periodo.data[1]);
				infPeriodoAnt.addBatch();
			}
			
			// Flushed after each product, so each product's turnover rows are sent before the next
			// product's.
			infPeriodoAnt.flushBatchTail();
		}
		
		NativeSql.releaseResources(infPeriodoAnt);
		
		// Projection rows are written last, one product at a time, each call with its own
		// statements.
		for (Map.Entry<BigDecimal, Produto> produtoEntrySet: produtos.entrySet()) {
			BackgroundProcess.getInstance().isCanceledProcess();
			Produto produto = produtoEntrySet.getValue();
			incluirPeriodosProjecao(produto);
		}
	}	
	
	/**
	 * Writes one TGFPCP row per projection period, keyed by its sequence and carrying its end
	 * date, type and computed values. It then writes one TGFPPD row for every pending purchase and
	 * sale order placed in a period, and builds and releases its own two statements.
	 */
	private void incluirPeriodosProjecao(Produto produto) throws Exception {
		NativeSql insProjCompra = new NativeSql(jdbc);
		insProjCompra.setBatchUpdateSize(500);
		insProjCompra.setReuseStatements(true);
		insProjCompra.appendSql("INSERT INTO TGFPCP ");
		insProjCompra.appendSql(" ( ");
		insProjCompra.appendSql(camposTGFPCP);
		insProjCompra.appendSql(" ) ");
		insProjCompra.appendSql(" VALUES ");
		insProjCompra.appendSql(" ( ");
		insProjCompra.appendSql(parametrosTGFPCP);
		insProjCompra.appendSql(" ) ");
		
		NativeSql insPedPendente = new NativeSql(jdbc);
		insPedPendente.setBatchUpdateSize(500);
		insPedPendente.setReuseStatements(true);
		insPedPendente.appendSql("INSERT INTO TGFPPD ");
		insPedPendente.appendSql(" (NUPCA, CODPROD, NUNOTA, SEQUENCIA, SEQPERIODO, QTD, TIPMOV, DTPREVCHEGADA, NUMPEDIDO2) ");
		insPedPendente.appendSql(" VALUES ");
		insPedPendente.appendSql(" (:NUPCA, :CODPROD, :NUNOTA, :SEQUENCIA, :SEQPERIODO, :QTD, :TIPMOV, :DTPREVCHEGADA, :NUMPEDIDO2)");
		
		String[] arrCamposTGFPCP = camposTGFPCP.split(", ");
		
		for (Map.Entry<BigDecimal, PeriodoProjecao> periodoProjecaoEntrySet: produto.projecaoEstoque.entrySet()) {
			BackgroundProcess.getInstance().isCanceledProcess();
			BigDecimal periodoProjecaoID = periodoProjecaoEntrySet.getKey();
			PeriodoProjecao periodoProjecao = periodoProjecaoEntrySet.getValue();
			insProjCompra.setNamedParameter("NUPCA", planejamentoCompraKIAConfig.nuPca);
			insProjCompra.setNamedParameter("CODPROD", produto.campos.asBigDecimal("CODPROD"));
			insProjCompra.setNamedParameter("SEQPERIODO", periodoProjecaoID);
			insProjCompra.setNamedParameter("DTFINAL", periodoProjecao.data[1]);
			insProjCompra.setNamedParameter("TIPOPERIODO", periodoProjecao.tipo);
			
			// Values present in the period are bound, and any other column gets zero, except the
			// five columns already bound above. The substring test on the hyphen-joined names
			// excludes those five, so a new column whose name appears inside that string, such as
			// PERIODO, would also be skipped and left unbound. Safety-stock periods reach the zero
			// branch for ESTSEG, ESTSEGFINAL and the coverage columns.
			for (String campo: arrCamposTGFPCP) {
				if (periodoProjecao.campos.getProperty(campo) != null) {
					insProjCompra.setNamedParameter(campo, periodoProjecao.campos.getProperty(campo));
				} else {
					if (!"NUPCA-CODPROD-SEQPERIODO-DTFINAL-TIPOPERIODO".contains(campo)) {
						insProjCompra.setNamedParameter(campo, BigDecimal.ZERO);
					}					
				}
			}
			
			insProjCompra.addBatch();
		}
		
		insProjCompra.flushBatchTail();
		
		NativeSql.releaseResources(insProjCompra);
		
		// Pending-order rows go through a separate batch statement. Purchase and sale orders share
		// TGFPPD and are told apart by TIPMOV, O or P, as set when each Pedido was created.
		for (Map.Entry<BigDecimal, PeriodoProjecao> periodoProjecaoEntrySet: produto.projecaoEstoque.entrySet()) {
			BackgroundProcess.getInstance().isCanceledProcess();
			BigDecimal periodoProjecaoID = periodoProjecaoEntrySet.getKey();
			PeriodoProjecao periodoProjecao = periodoProjecaoEntrySet.getValue();

			for (Pedido pedidoCompraPendente: periodoProjecao.pedidosCompraPendente.values()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				incluirPedidoPendente(produto.campos.asBigDecimal("CODPROD"), periodoProjecaoID, pedidoCompraPendente, insPedPendente);
			}
			
			for (Pedido pedidoVendaPendente: periodoProjecao.pedidosVendaPendente.values()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				incluirPedidoPendente(produto.campos.asBigDecimal("CODPROD"), periodoProjecaoID, pedidoVendaPendente, insPedPendente);
			}
		}
		
		insPedPendente.flushBatchTail();
		
		NativeSql.releaseResources(insPedPendente);
	}
	
	/**
	 * Binds one pending order under the given period and queues it; the caller flushes and
	 * releases the statement.
	 */
	private void incluirPedidoPendente(BigDecimal codProd, BigDecimal periodoID, Pedido pedido, NativeSql insPedPendente) throws Exception {
		BackgroundProcess.getInstance().isCanceledProcess();
		insPedPendente.setNamedParameter("NUPCA", planejamentoCompraKIAConfig.nuPca);
		insPedPendente.setNamedParameter("CODPROD", codProd);
		insPedPendente.setNamedParameter("NUNOTA", pedido.nuNota);
		insPedPendente.setNamedParameter("SEQUENCIA", pedido.sequencia);
		insPedPendente.setNamedParameter("SEQPERIODO", periodoID);
		insPedPendente.setNamedParameter("QTD", pedido.qtde);
		insPedPendente.setNamedParameter("TIPMOV", pedido.tipo);
		insPedPendente.setNamedParameter("DTPREVCHEGADA", pedido.dtPrevisao);
		insPedPendente.setNamedParameter("NUMPEDIDO2", pedido.numPedido2);
		insPedPendente.addBatch();
	}
	
	/**
	 * Reads all seasonality rows once and groups them by product. For each product, pending sales
	 * go into period 1; physical stock, complementary orders and pending purchases are loaded when
	 * period 1 is reached; then the periods are calculated in order, each period's ending stock
	 * starting the next. Example: stock 100, 20 pending sales and GIROMED 4 give period 1
	 * available 80, demand 20 and ending stock 60, which becomes period 2's starting stock.
	 */
	private void calcularPeriodosProjecao(Map<BigDecimal, Produto> produtos) throws Exception {
		BackgroundProcess.getInstance().isCanceledProcess();
		
		NativeSql queEstoqueFisico = getQueryEstoqueFisico();
		NativeSql quePedidosVendaPendente = getQueryPedidosVendaPendente();
		NativeSql quePedidosComplementares = getQueryPedidosComplementares();
		NativeSql quePedidosCompraPendente = getQueryPedidosCompraPendente();
		NativeSql queSazonalidadesPeriodo = getQuerySazonalidadesPeriodo();
		
		queEstoqueFisico.setReuseStatements(true);
		quePedidosVendaPendente.setReuseStatements(true);
		quePedidosComplementares.setReuseStatements(true);
		quePedidosCompraPendente.setReuseStatements(true);
		queSazonalidadesPeriodo.setReuseStatements(true);
		
		// Seasonality entries grouped by CODPROD; each product's list keeps the order in which the
		// rows were read.
		Map<BigDecimal, Collection<Sazonalidade>> sazonalidades = new LinkedHashMap<BigDecimal, Collection<PlanejamentoCompraKIAHelper.Sazonalidade>>();
		
		ResultSet rsSazonalidadesPeriodo = queSazonalidadesPeriodo.executeQuery();
		
		while(rsSazonalidadesPeriodo.next()) {
			Sazonalidade sazonalidade = new Sazonalidade();
			sazonalidade.setCodTipSaz(rsSazonalidadesPeriodo.getBigDecimal("CODTIPSAZ"));
			sazonalidade.setDtInicio(rsSazonalidadesPeriodo.getTimestamp("DTINICIO"));
			sazonalidade.setDtFim(rsSazonalidadesPeriodo.getTimestamp("DTFIM"));
			sazonalidade.setPercentual(rsSazonalidadesPeriodo.getBigDecimal("PERCENTUAL"));
			
			// An existing list is appended to; otherwise a new one-element list is started for the
			// product.
			Collection<Sazonalidade> sazonal = sazonalidades.get(rsSazonalidadesPeriodo.getBigDecimal("CODPROD"));
			
			if(sazonal != null && !sazonal.isEmpty()) {
				sazonal.add(sazonalidade);
			} else {
				sazonal = new ArrayList<Sazonalidade>();
				sazonal.add(sazonalidade);
			}
			
			sazonalidades.put(rsSazonalidadesPeriodo.getBigDecimal("CODPROD"), sazonal);
		}
		
		NativeSql.releaseResources(queSazonalidadesPeriodo);
	 	
		try {
			for (Map.Entry<BigDecimal, Produto> produtoEntrySet: produtos.entrySet()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				Produto produto = produtoEntrySet.getValue();
				quePedidosVendaPendente.setNamedParameter("CODPROD", produto.campos.asBigDecimal("CODPROD"));
				ResultSet rsetPedidosVendaPendente = quePedidosVendaPendente.executeQuery();
				while (rsetPedidosVendaPendente.next()) {
					BackgroundProcess.getInstance().isCanceledProcess();
					// Every pending sale lands in period 1 whatever its date, so its whole
					// quantity reduces the first period's available stock.
					produto.projecaoEstoque.get(BigDecimal.ONE).addPedidoVenda(rsetPedidosVendaPendente.getBigDecimal("NUNOTA"),
														rsetPedidosVendaPendente.getBigDecimal("SEQUENCIA"), 
														BigDecimalUtil.getValueOrZero(rsetPedidosVendaPendente.getBigDecimal("QTDE")),
														rsetPedidosVendaPendente.getString("NUMPEDIDO2")
											  );
				}
				rsetPedidosVendaPendente.close();
				
				BigDecimal estoqueInicial = BigDecimal.ZERO;
				// Indexing by 1 to size relies on criarPeriodoProjecao numbering the periods
				// contiguously from 1.
				for (int i = 1; i <= produto.projecaoEstoque.size(); i++) {
					BackgroundProcess.getInstance().isCanceledProcess();
					PeriodoProjecao periodoProjecao = produto.projecaoEstoque.get(BigDecimal.valueOf(i));
					// Complementary orders and pending purchases are loaded before period 1 is
					// calculated. They add to PEDCOMPLE and PEDCOMPEN of any period, and those
					// values must be in place before each period's calculation reads them.
					if (i == 1) {
						estoqueInicial = produto.getEstoqueFisico(queEstoqueFisico);
						produto.processarPedidosComplementares(quePedidosComplementares);
						produto.processarPedidosCompraPendente(quePedidosCompraPendente);
					}
					periodoProjecao.calcular(estoqueInicial, sazonalidades);
					estoqueInicial = periodoProjecao.campos.asBigDecimalOrZero("ESTFINAL");
				}
			} 
		} finally {
			NativeSql.releaseResources(queEstoqueFisico);
			NativeSql.releaseResources(quePedidosVendaPendente);
			NativeSql.releaseResources(quePedidosComplementares);
			NativeSql.releaseResources(quePedidosCompraPendente);
		}
	}
	
	/**
	 * Returns the cached record, or reads it by primary key and stores it, so a mode already read
	 * is not read again for other products.
	 */
	private DynamicVO getMeioTransporte(BigDecimal codMeioTransporte) throws Exception {
		DynamicVO vo = meiosTransporte.get(codMeioTransporte);
		if (vo == null) {
			vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ViaTransporte", codMeioTransporte);
			meiosTransporte.put(codMeioTransporte, vo);
		}
		return vo;
	}
	
	/**
	 * For each product, picks its transport mode or, when that is empty, the plan's default. Once
	 * per mode it builds lead-time weeks starting today, failing when that mode's LEADTIME is
	 * zero. After those weeks it appends purchase-lot periods covering LOTECOMPRAS working days,
	 * then safety-stock periods covering five working days when a fixed ESTSEGQTD is set, or
	 * ESTSEGDIAS working days otherwise.
	 */
	private void criarPeriodosProjecao(Map<BigDecimal, Produto> produtos) throws Exception {
		BackgroundProcess.getInstance().isCanceledProcess();
		
		// Lead-time date lists per transport mode; products of the same mode reuse the same list
		// and the same Timestamp arrays.
		Map<BigDecimal, List<Timestamp[]>> periodosMeioTransp  = new HashMap<BigDecimal, List<Timestamp[]>>();
		
		for (Map.Entry<BigDecimal, Produto> produtoEntrySet : produtos.entrySet()) {
			BackgroundProcess.getInstance().isCanceledProcess();

			Produto produto = produtoEntrySet.getValue();

			BigDecimal meioTransp = produto.campos.asBigDecimalOrZero("CODVTP");

			if (BigDecimalUtil.isEmpty(meioTransp)) {
				meioTransp = planejamentoCompraKIAConfig.viaTransporte;
			}

			List<Timestamp[]> datasPeriodosLeadTime = periodosMeioTransp.get(meioTransp);

			if (datasPeriodosLeadTime == null) {

				DynamicVO viaTransporteVO = getMeioTransporte(meioTransp);
				BigDecimal diasLeadTime = viaTransporteVO.asBigDecimalOrZero("LEADTIME");
				// A zero LEADTIME, including an absent one read as zero, stops the run with the
				// mode's description in the message.
				if (BigDecimal.ZERO.compareTo(diasLeadTime) == 0) {
					throw new Exception("É necessário informar 'Lead Time' válido (> 0) para o meio de transporte '" + viaTransporteVO.asString("DESCRICAO") + "'.");
				}

				// periodos semanais a partir da data atual
				GregorianCalendar cal = new GregorianCalendar();
				TimeUtils.clearTime(cal);
				datasPeriodosLeadTime = getDatasDiasCorridos(cal, diasLeadTime.intValue());
				periodosMeioTransp.put(meioTransp, datasPeriodosLeadTime);
			}

			int diasUteisLoteCompra = produto.campos.asBigDecimalOrZero("LOTECOMPRAS").intValue();
			int diasUteisEstoqueSeguranca = 0;

			BigDecimal estoqueSegQtd = produto.campos.asBigDecimalOrZero("ESTSEGQTD");

			// A fixed safety quantity gets five working days of safety periods. Otherwise the span
			// is the ESTSEGDIAS working-day count, and zero days adds no safety period.
			if (estoqueSegQtd.doubleValue() > 0) {
				diasUteisEstoqueSeguranca = DIAS_UTEIS.intValue();
			} else {
				diasUteisEstoqueSeguranca = produto.campos.asBigDecimalOrZero("ESTSEGDIAS").intValue();
			}

			criarPeriodoProjecao(produto, datasPeriodosLeadTime, PlanejamentoCompraKIAHelper.TIPO_PERIODO_LEADTIME);

			Timestamp ultimaDataPeriodoLeadTime = datasPeriodosLeadTime.get(datasPeriodosLeadTime.size() - 1)[1];

			// configura data inicial
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTimeInMillis(ultimaDataPeriodoLeadTime.getTime());
			TimeUtils.clearTime(cal);

			// Each block starts the day after the previous one ends. getDatasDiasUteis leaves the
			// calendar on the last day it included, so adding one day moves to the next free date.
			if (diasUteisLoteCompra > 0) {
				cal.add(GregorianCalendar.DATE, 1);
				criarPeriodoProjecao(produto, getDatasDiasUteis(cal, diasUteisLoteCompra), PlanejamentoCompraKIAHelper.TIPO_PERIODO_LOTECOMPRA);
			}

			if (diasUteisEstoqueSeguranca > 0) {
				cal.add(GregorianCalendar.DATE, 1);
				criarPeriodoProjecao(produto, getDatasDiasUteis(cal, diasUteisEstoqueSeguranca), PlanejamentoCompraKIAHelper.TIPO_PERIODO_ESTOQUE_SEGURANCA);
			}
		}
	}
	
	/**
	 * Period ids continue after those already in the map, so lead-time, lot and safety periods
	 * share one numbering. For example, three lead-time weeks get 1 to 3, and two lot periods then
	 * get 4 and 5.
	 */
	private void criarPeriodoProjecao(Produto produto, List<Timestamp[]> datasPeriodo, String tipoPeriodo) throws Exception {
		BigDecimal periodoID = BigDecimal.valueOf(produto.projecaoEstoque.size()).add(BigDecimal.ONE);
		for (Timestamp[] dataPeriodo : datasPeriodo) {
			BackgroundProcess.getInstance().isCanceledProcess();
			produto.projecaoEstoque.put(periodoID, new PeriodoProjecao(tipoPeriodo, dataPeriodo, produto));
			periodoID = BigDecimal.ONE.add(periodoID);
		}
	}

	/**
	 * Splits the days from the calendar's date into blocks of seven calendar days until
	 * diasUteisRef weekdays, Monday to Friday, have been counted; the last block ends on the day
	 * the count is reached. Starting on a Monday with 8 days, the first block runs Monday to
	 * Sunday and the second Monday to Wednesday. The passed calendar is advanced and left on the
	 * last included day.
	 */
	private List<Timestamp[]> getDatasDiasUteis(GregorianCalendar cal, int diasUteisRef) throws Exception {
		List<Timestamp[]> result = new ArrayList<Timestamp[]>();

		int diasUteis = 0;

		Timestamp[] p = new Timestamp[2];

		p[0] = new Timestamp((cal.getTime()).getTime());

		result.add(p);

		int diasCorridos = 0;

		do {
			int weekDay = cal.get(Calendar.DAY_OF_WEEK);

			if (weekDay > Calendar.SUNDAY && weekDay < Calendar.SATURDAY) {
				diasUteis++;
			}

			diasCorridos++;

			// A block closes after seven calendar days unless the target was reached on that day,
			// which prevents an empty trailing block. Starting on a Tuesday with 5 days, the
			// seventh day is Monday, the count reaches 5 there, and a single Tuesday-to-Monday
			// block results.
			if (diasCorridos == 7 && diasUteis != diasUteisRef) {
				p[1] = new Timestamp((cal.getTime()).getTime());
				cal.add(Calendar.DATE, 1);
				p = new Timestamp[2];
				p[0] = new Timestamp((cal.getTime()).getTime());
				result.add(p);
				diasCorridos = 0;
			} else {
				cal.add(Calendar.DATE, 1);
			}

		} while (diasUteis < diasUteisRef);

		// The loop leaves the calendar one day past the last counted day, so it steps back before
		// closing the final block.
		cal.add(Calendar.DATE, -1);
		p[1] = new Timestamp((cal.getTime()).getTime());

		return result;
	}

	/**
	 * Splits dias calendar days from the calendar's date into seven-day blocks and trims the last
	 * block so the total is exactly dias. With dias 10, the loop makes blocks of days 0 to 6 and 7
	 * to 13 and sums 14. The final step moves the calendar from day 14 by 10 minus 15, to day 9,
	 * so the second block becomes days 7 to 9.
	 */
	private List<Timestamp[]> getDatasDiasCorridos(GregorianCalendar cal, int dias) throws Exception {

		List<Timestamp[]> result = new ArrayList<Timestamp[]>();

		int acumuladoDiasPeriodo = 0;

		Timestamp[] p = null;

		do {
			p = new Timestamp[2];
			p[0] = new Timestamp((cal.getTime()).getTime());
			cal.add(Calendar.WEEK_OF_YEAR, 1);
			cal.add(Calendar.DAY_OF_MONTH, -1);
			p[1] = new Timestamp((cal.getTime()).getTime());
			result.add(p);
			acumuladoDiasPeriodo += TimeUtils.getDifference(p[0], p[1]) + 1;
			cal.add(Calendar.DATE, 1);
		} while (acumuladoDiasPeriodo < dias);

		cal.add(Calendar.DATE, dias - (acumuladoDiasPeriodo + 1));
		p[1] = new Timestamp((cal.getTime()).getTime());

		return result;
	}
	
	/**
	 * For each product with turnover periods: GIROMED is total sales over the total working days
	 * of all periods, and GIROMEDREC is the same over the first qtdPeriodosGiroMedioRecente
	 * periods in configuration order. DESVIO is their relative difference in percent. For example,
	 * 200 units over 40 days gives 5, and 120 over the first 20 days gives 6, so DESVIO is (6 - 5)
	 * / 5 x 100 = 20.
	 */
	private void calcularGiroMedioDiario(Map<BigDecimal, Produto> produtos) throws Exception {

		for (Produto produto : produtos.values()) {
			BackgroundProcess.getInstance().isCanceledProcess();
			// Calculo Giro Geral
			BigDecimal qtdTotVendas = BigDecimal.ZERO;
			BigDecimal qtdTotDiasUteis = BigDecimal.ZERO;
			BigDecimal giroMedio = BigDecimal.ZERO;
			BigDecimal giroMedioRecente = BigDecimal.ZERO;
			
			// Products without turnover periods are left without the three turnover fields.
			if (produto.informacoesPeriodoGiro.isEmpty())
				continue;
			
			for (int i = 0; i < produto.informacoesPeriodoGiro.size(); i++) {
				BackgroundProcess.getInstance().isCanceledProcess();
				qtdTotVendas = qtdTotVendas.add(produto.informacoesPeriodoGiro.get(i).qtdVendas);
				qtdTotDiasUteis = qtdTotDiasUteis.add(produto.informacoesPeriodoGiro.get(i).periodo.diasUteis);
			}
			
			// Zero working days leaves the average at zero instead of dividing by zero.
			if (qtdTotDiasUteis.doubleValue() > 0)
				giroMedio = qtdTotVendas.divide(qtdTotDiasUteis, mathCtx);
			
			qtdTotVendas = BigDecimal.ZERO;
			qtdTotDiasUteis = BigDecimal.ZERO;
			// The recent-period count must not exceed the number of configured periods, otherwise
			// get(i) throws IndexOutOfBoundsException.
			for (int i = 0; i < planejamentoCompraKIAConfig.qtdPeriodosGiroMedioRecente; i++) {
				BackgroundProcess.getInstance().isCanceledProcess();
				qtdTotVendas = qtdTotVendas.add(produto.informacoesPeriodoGiro.get(i).qtdVendas);
				qtdTotDiasUteis = qtdTotDiasUteis.add(produto.informacoesPeriodoGiro.get(i).periodo.diasUteis);
			}
			
			if (qtdTotDiasUteis.doubleValue() > 0)
				giroMedioRecente = qtdTotVendas.divide(qtdTotDiasUteis, mathCtx);
			
			BigDecimal desvio = BigDecimal.ZERO;
			// Zero overall turnover leaves DESVIO at zero instead of dividing by it.
			if (giroMedio.doubleValue() > 0)
				desvio = giroMedioRecente.subtract(giroMedio).divide(giroMedio, mathCtx).multiply(BigDecimalUtil.CEM_VALUE);
			
			produto.campos.setProperty("DESVIO", desvio);
			produto.campos.setProperty("GIROMED", giroMedio);
			produto.campos.setProperty("GIROMEDREC", giroMedioRecente);
		}
		
	}	
	
	/**
	 * Builds the physical-stock query used by getEstoqueFisico. A custom query text in the
	 * configuration is used as is; it is bound with CODPROD, and only the first column of its
	 * first row is read. Otherwise the default sums TGFEST.ESTOQUE for the product, adding the
	 * FROM fragment and WHERE condition of the filtroQtdEstoque criteria when present.
	 */
	private NativeSql getQueryEstoqueFisico() throws Exception {
		BackgroundProcess.getInstance().isCanceledProcess();
		NativeSql queEstoqueFisico = new NativeSql(jdbc);
		
		String consultaPersonalizadaQtdEstoque = StringUtils.getEmptyAsNull(planejamentoCompraKIAConfig.consultaPersonalizadaQtdEstoque);
		
		if (consultaPersonalizadaQtdEstoque == null) {
			EntityDAO.CompiledCriteria personalizedCriteria = planejamentoCompraKIAConfig.getCriteria("filtroQtdEstoque");
			
			queEstoqueFisico.appendSql(" SELECT SUM(TGFEST.ESTOQUE) AS TOTAL ");
			queEstoqueFisico.appendSql(" FROM TGFEST ");
			
			if (personalizedCriteria != null && StringUtils.getEmptyAsNull(personalizedCriteria.getFrom()) != null) {
				queEstoqueFisico.appendSql(personalizedCriteria.getFrom());
			}
	
			queEstoqueFisico.appendSql(" WHERE TGFEST.CODPROD = :CODPROD ");
			
			String filtroEstoque = planejamentoCompraKIAConfig.getWhere(personalizedCriteria);
			
			if (filtroEstoque != null) {
				queEstoqueFisico.appendSql(" AND (").appendSql(filtroEstoque).appendSql(") ");
			}			
		} else {
			queEstoqueFisico.appendSql(consultaPersonalizadaQtdEstoque);
		}
		
		return queEstoqueFisico;
	}
	
	/**
	 * Selects pending sales items of the product: positive negotiated quantity, PENDENTE S,
	 * STATUSNOTA L, header TIPMOV P, and an operation-type version matching the header's (DHALTER
	 * = DHTIPOPER) with ATUALEST R. The quantity is what remains to deliver, QTDNEG - QTDENTREGUE.
	 * A custom FROM fragment is appended right after the fixed table list and must fit there
	 * syntactically.
	 */
	private NativeSql getQueryPedidosVendaPendente() throws Exception {
		 BackgroundProcess.getInstance().isCanceledProcess();
		 EntityDAO.CompiledCriteria personalizedCriteria = planejamentoCompraKIAConfig.getCriteria("filtroVendaPendente");
		 
		 NativeSql quePedidosVendaPendente = new NativeSql(jdbc);
		 
		 quePedidosVendaPendente.appendSql(" SELECT TGFITE.NUNOTA, TGFITE.SEQUENCIA, TGFITE.QTDNEG - TGFITE.QTDENTREGUE AS QTDE, TGFITE.NUMPEDIDO2 ");
		 quePedidosVendaPendente.appendSql(" FROM TGFITE, TGFCAB CAB, TGFTOP TPO");
		 
		 if (personalizedCriteria != null && StringUtils.getEmptyAsNull(personalizedCriteria.getFrom()) != null) {
			 quePedidosVendaPendente.appendSql(personalizedCriteria.getFrom());
		 }
		 
		 quePedidosVendaPendente.appendSql(" WHERE TGFITE.QTDNEG > 0 ");
		 quePedidosVendaPendente.appendSql(" AND TGFITE.PENDENTE = 'S' ");
		 quePedidosVendaPendente.appendSql(" AND TGFITE.STATUSNOTA = 'L' ");
		 quePedidosVendaPendente.appendSql(" AND TGFITE.CODPROD = :CODPROD ");
		 quePedidosVendaPendente.appendSql(" AND CAB.NUNOTA = TGFITE.NUNOTA ");
		 quePedidosVendaPendente.appendSql(" AND CAB.TIPMOV = 'P' ");
		 quePedidosVendaPendente.appendSql(" AND TPO.CODTIPOPER = CAB.CODTIPOPER ");
		 quePedidosVendaPendente.appendSql(" AND TPO.DHALTER = CAB.DHTIPOPER ");
		 quePedidosVendaPendente.appendSql(" AND TPO.ATUALEST = 'R' ");
		 
		 String filtroPedVdaPendente = planejamentoCompraKIAConfig.getWhere(personalizedCriteria);
		
		 if (filtroPedVdaPendente != null) {
			 quePedidosVendaPendente.appendSql(" AND (").appendSql(filtroPedVdaPendente).appendSql(") ");
		 }

		return quePedidosVendaPendente;
	}
	
	/**
	 * Loads the pending-purchase query from the resource quePedidosCompraPendente.sql next to this
	 * class and binds the three operation-type codes, so the getTOP methods must have run first.
	 * The custom FROM fragment and WHERE condition replace the FILTRO_COMPRA_PENDENTE
	 * placeholders; when a filter is absent its placeholder stays in the text as an SQL comment.
	 * The rows must supply the columns processarPedidosCompraPendente reads.
	 */
	private NativeSql getQueryPedidosCompraPendente() throws Exception {
		BackgroundProcess.getInstance().isCanceledProcess();
		EntityDAO.CompiledCriteria personalizedCriteria = planejamentoCompraKIAConfig.getCriteria("filtroCompraPendente");
		NativeSql quePedidosCompraPendente = new NativeSql(jdbc, this.getClass(), "quePedidosCompraPendente.sql");
		
		quePedidosCompraPendente.setNamedParameter("TOPKIAPO", paramTopKiaPO);
		quePedidosCompraPendente.setNamedParameter("TOPKIACO", paramTopKiaCO);
		quePedidosCompraPendente.setNamedParameter("TOPKIAINVOICE", paramTopKiaInvoice);

		if (personalizedCriteria != null && StringUtils.getEmptyAsNull(personalizedCriteria.getFrom()) != null) {
			StringUtils.replaceString("/*{FILTRO_COMPRA_PENDENTE_FROM}*/", personalizedCriteria.getFrom(), quePedidosCompraPendente.getSqlBuf());
		}

		String filtroPedCpaPendente = planejamentoCompraKIAConfig.getWhere(personalizedCriteria);
		
		if (filtroPedCpaPendente != null) {
			StringUtils.replaceString("/*{FILTRO_COMPRA_PENDENTE_WHERE}*/", new StringBuilder(" AND (").append(filtroPedCpaPendente).append(") ").toString(), quePedidosCompraPendente.getSqlBuf());
		}
		 
		return quePedidosCompraPendente;
	}
	
	/**
	 * Complementary orders of this plan and product, with the lead time of each order's transport
	 * mode. NUPCA is bound once here, and CODPROD per product by processarPedidosComplementares.
	 */
	private NativeSql getQueryPedidosComplementares() throws Exception {
		BackgroundProcess.getInstance().isCanceledProcess();
		NativeSql quePedidosComplementares = new NativeSql(jdbc);
		 
		quePedidosComplementares.appendSql(" SELECT PCL.QTD AS QTDE, VTP.LEADTIME ");
		quePedidosComplementares.appendSql(" FROM TGFPCL PCL ");
		quePedidosComplementares.appendSql(" JOIN TGFVTP VTP ON VTP.CODVTP = PCL.CODVTP ");
		quePedidosComplementares.appendSql(" WHERE PCL.CODPROD = :CODPROD AND ");
		quePedidosComplementares.appendSql(" PCL.NUPCA = :NUPCA ");
		quePedidosComplementares.setNamedParameter("NUPCA", planejamentoCompraKIAConfig.nuPca);
		 
		return quePedidosComplementares;
	}
	
	/**
	 * Reads every seasonality row without a filter; calcularPeriodosProjecao groups them by
	 * CODPROD in memory.
	 */
	private NativeSql getQuerySazonalidadesPeriodo() throws Exception {
		BackgroundProcess.getInstance().isCanceledProcess();
		NativeSql queSazonalidadesPeriodo = new NativeSql(jdbc);
		 
		queSazonalidadesPeriodo.appendSql(" SELECT * ");
		queSazonalidadesPeriodo.appendSql(" FROM TGFSAZ ");
		 
		return queSazonalidadesPeriodo;
	}
	
	/**
	 * Single-product load: reads the plan item by NUPCA and CODPROD together with its related
	 * product record and copies the product parameters, nulls as zero. GIROMED, GIROMEDREC and
	 * DESVIO come from the stored item instead of being recalculated, and the per-period sales
	 * list stays empty.
	 */
	private Map<BigDecimal, Produto> carregarProdutoGiroByPK(BigDecimal codProd) throws Exception {
		BackgroundProcess.getInstance().isCanceledProcess();
		Map<BigDecimal, Produto> produtos = new HashMap<BigDecimal, Produto>();
		DynamicVO itemPlanejamentoCompraVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(ITENS_PLANEJAMENTO_COMPRA, new Object[] { planejamentoCompraKIAConfig.nuPca, codProd });
		DynamicVO produtoVO = itemPlanejamentoCompraVO.asDymamicVO("Produto");
		Produto produto = new Produto();
		
		produto.campos.setProperty("CODPROD", produtoVO.asBigDecimal("CODPROD"));
		produto.campos.setProperty("ESTSEGQTD", produtoVO.asBigDecimalOrZero("ESTSEGQTD"));
		produto.campos.setProperty("ESTSEGDIAS", produtoVO.asBigDecimalOrZero("ESTSEGDIAS"));
		produto.campos.setProperty("ESTMAXQTD", produtoVO.asBigDecimalOrZero("ESTMAXQTD"));
		produto.campos.setProperty("ESTMAXDIAS", produtoVO.asBigDecimalOrZero("ESTMAXDIAS"));
		produto.campos.setProperty("DESVIOMAX", produtoVO.asBigDecimalOrZero("DESVIOMAX"));
		produto.campos.setProperty("ARREDAGRUP", produtoVO.asBigDecimalOrZero("ARREDAGRUP"));
		produto.campos.setProperty("AGRUPCOMPMINIMO", produtoVO.asBigDecimalOrZero("AGRUPCOMPMINIMO"));
		produto.campos.setProperty("APLICASAZO", produtoVO.asBoolean("APLICASAZO"));
		produto.campos.setProperty("LOTECOMPMINIMO", produtoVO.asBigDecimalOrZero("LOTECOMPMINIMO"));
		produto.campos.setProperty("DECQTD", produtoVO.asBigDecimalOrZero("DECQTD"));
		produto.campos.setProperty("LOTECOMPRAS", produtoVO.asBigDecimalOrZero("LOTECOMPRAS"));
		produto.campos.setProperty("CODVTP", produtoVO.asBigDecimalOrZero("CODVTP"));
		produto.campos.setProperty("GIROMED", itemPlanejamentoCompraVO.asBigDecimal("GIROMED"));
		produto.campos.setProperty("GIROMEDREC", itemPlanejamentoCompraVO.asBigDecimal("GIROMEDREC"));
		produto.campos.setProperty("DESVIO", itemPlanejamentoCompraVO.asBigDecimal("DESVIO"));
		
		produtos.put(produto.campos.asBigDecimal("CODPROD"), produto);
		
		return produtos;
	}
	
	
	/**
	 * Runs the grouped sales query once per configured turnover period with that period's dates. A
	 * product is created on its first appearance with one InformacaoPeriodoGiro per configured
	 * period, and the sales of period i are stored at index i. With two periods, a product that
	 * sold 10 units only in the second is created during the second pass and ends with quantities
	 * 0 and 10. The earliest start and latest end seen are kept for the no-sales query.
	 */
	private Map<BigDecimal, Produto> carregarProdutosGiro() throws Exception {
		BackgroundProcess.getInstance().isCanceledProcess();
		EntityDAO.CompiledCriteria personalizedCriteriaComGiro = planejamentoCompraKIAConfig.getCriteria("filtroComGiro");
		
		NativeSql queProdutos = new NativeSql(jdbc);
		queProdutos.appendSql(" SELECT PRO.CODPROD, PRO.ESTSEGQTD, PRO.ESTSEGDIAS, PRO.ESTMAXQTD, PRO.ESTMAXDIAS, PRO.DESVIOMAX, PRO.ARREDAGRUP, PRO.AGRUPCOMPMINIMO, PRO.APLICASAZO, PRO.LOTECOMPMINIMO, PRO.DECQTD, PRO.LOTECOMPRAS, PRO.CODVTP, SUM(TGFGIR1.QTDNEG) AS QTDE ");
		queProdutos.appendSql(" FROM TGFGIR1 ");
		queProdutos.appendSql(" INNER JOIN TGFPRO PRO ON PRO.CODPROD = TGFGIR1.CODPROD AND PRO.ATIVO = 'S'");
		
		if (personalizedCriteriaComGiro != null && StringUtils.getEmptyAsNull(personalizedCriteriaComGiro.getFrom()) != null) {
			queProdutos.appendSql(personalizedCriteriaComGiro.getFrom());
		}
		
		queProdutos.appendSql(" WHERE TGFGIR1.DTNEG >= :DATINI AND TGFGIR1.DTNEG <= :DATFIN ");
		
		String filtroComGiro = planejamentoCompraKIAConfig.getWhere(personalizedCriteriaComGiro);
		
		if (filtroComGiro != null) {
			queProdutos.appendSql(" AND (").appendSql(filtroComGiro).appendSql(") ");
		}
		
		queProdutos.appendSql(" GROUP BY PRO.CODPROD, PRO.ESTSEGQTD, PRO.ESTSEGDIAS, PRO.ESTMAXQTD, PRO.ESTMAXDIAS, PRO.DESVIOMAX, PRO.ARREDAGRUP, PRO.AGRUPCOMPMINIMO, PRO.APLICASAZO, PRO.LOTECOMPMINIMO, PRO.DECQTD, PRO.LOTECOMPRAS, PRO.CODVTP ");
		// Only products with positive sales in the period come back, so products without sales in
		// any period enter only through the no-sales query below.
		queProdutos.appendSql(" HAVING SUM(TGFGIR1.QTDNEG) > 0 ");
		queProdutos.setReuseStatements(true);
		
		Timestamp dtInicial = null;
		Timestamp dtFinal = null;
		
		List<PlanejamentoCompraKIAConfigUtil.PeriodoGiro> periodosGiroMedio = planejamentoCompraKIAConfig.periodosGiroMedio;
		
		Map<BigDecimal, Produto> produtos = new HashMap<BigDecimal, Produto>();

		try {
			for (int i = 0; i < periodosGiroMedio.size(); i++) {
				BackgroundProcess.getInstance().isCanceledProcess();
				PlanejamentoCompraKIAConfigUtil.PeriodoGiro periodoGiro = periodosGiroMedio.get(i);
				Timestamp dtInicioPeriodo = periodoGiro.data[0];
				Timestamp dtFimPeriodo = periodoGiro.data[1];
				
				if (dtInicial == null || (dtInicial.compareTo(dtInicioPeriodo) > 0))
					dtInicial = dtInicioPeriodo;
				
				if (dtFinal == null || (dtFinal.compareTo(dtFimPeriodo) < 0))
					dtFinal = dtFimPeriodo;
				
				queProdutos.setNamedParameter("DATINI", dtInicioPeriodo);
				queProdutos.setNamedParameter("DATFIN", dtFimPeriodo);
				
				ResultSet rsetProdutos = queProdutos.executeQuery();
				while (rsetProdutos.next()) {
					BackgroundProcess.getInstance().isCanceledProcess();
					BigDecimal codigoProduto = rsetProdutos.getBigDecimal("CODPROD");
					Produto produto = produtos.get(codigoProduto);
					if (produto == null) {
						produto = buildProdutoInfo(rsetProdutos);
						buildPeriodosGiroMedioProduto(produto, periodosGiroMedio);
						produtos.put(codigoProduto, produto);
					}
					produto.informacoesPeriodoGiro.get(i).qtdVendas = BigDecimalUtil.getValueOrZero(rsetProdutos.getBigDecimal("QTDE"));
				}
				rsetProdutos.close();
			}
		} finally {
			NativeSql.releaseResources(queProdutos);
		}

		// When the configuration includes products without sales, this adds active products whose
		// summed sales over the whole span, under the same with-sales filter, pass the
		// nullValue(..., 0) <= 0 test. Their period quantities stay at zero.
		if (planejamentoCompraKIAConfig.incluirSemGiro) {
			EntityDAO.CompiledCriteria personalizedCriteriaSemGiro = planejamentoCompraKIAConfig.getCriteria("filtroSemGiro");
			
			queProdutos = new NativeSql(jdbc);
			queProdutos.appendSql(" SELECT * ");
			queProdutos.appendSql(" FROM TGFPRO PRO");
			
			if (personalizedCriteriaSemGiro != null && StringUtils.getEmptyAsNull(personalizedCriteriaSemGiro.getFrom()) != null) {
				queProdutos.appendSql(personalizedCriteriaSemGiro.getFrom());
			}
			
			queProdutos.appendSql(" WHERE nullValue((SELECT SUM(QTDNEG) ");
			queProdutos.appendSql(" 			FROM TGFGIR1 ");
			
			if (personalizedCriteriaComGiro != null && StringUtils.getEmptyAsNull(personalizedCriteriaComGiro.getFrom()) != null) {
				queProdutos.appendSql(personalizedCriteriaComGiro.getFrom());
			}
			
			queProdutos.appendSql(" 			WHERE TGFGIR1.DTNEG >= :DATINI AND TGFGIR1.DTNEG <= :DATFIN AND ");
			
			if (filtroComGiro != null) {
				queProdutos.appendSql(" (").appendSql(filtroComGiro).appendSql(") AND ");
			}
			
			queProdutos.appendSql(" 			CODPROD = PRO.CODPROD), 0) <= 0 AND ");
			queProdutos.appendSql(" PRO.ATIVO = 'S' ");

			String filtroSemGiro = planejamentoCompraKIAConfig.getWhere(personalizedCriteriaSemGiro);
			
			if (filtroSemGiro != null) {
				// The main table is aliased PRO here, so references to TGFPRO in the no-sales
				// filter are rewritten to the alias.
				filtroSemGiro = filtroSemGiro.replaceAll("TGFPRO", "PRO");
				queProdutos.appendSql(" AND (").appendSql(filtroSemGiro).appendSql(") ");
			}
			
			queProdutos.setNamedParameter("DATINI", dtInicial);
			queProdutos.setNamedParameter("DATFIN", dtFinal);
			
			ResultSet rsetProdutos = queProdutos.executeQuery();
			while (rsetProdutos.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				BigDecimal codigoProduto = rsetProdutos.getBigDecimal("CODPROD");
				Produto produto = produtos.get(codigoProduto);
				if (produto == null) {
					produto = buildProdutoInfo(rsetProdutos);
					buildPeriodosGiroMedioProduto(produto, periodosGiroMedio);
					produtos.put(codigoProduto, produto);
				}
			}
			rsetProdutos.close();
		}
		return produtos;
	}
	
	/**
	 * Adds one entry per configured period in the same order, so index i of informacoesPeriodoGiro
	 * matches index i of periodosGiroMedio.
	 */
	private void buildPeriodosGiroMedioProduto(Produto produto, List<PlanejamentoCompraKIAConfigUtil.PeriodoGiro> periodosGiroMedio) throws Exception {
		for (PlanejamentoCompraKIAConfigUtil.PeriodoGiro periodoGiro: periodosGiroMedio) {
			BackgroundProcess.getInstance().isCanceledProcess();
			produto.informacoesPeriodoGiro.add(new InformacaoPeriodoGiro(periodoGiro));
		}
	}
	
	/**
	 * Copies product parameters from either product query, turning null numbers into zero and
	 * setting APLICASAZO to true only for S. Both queries return these columns.
	 */
	private Produto buildProdutoInfo(ResultSet rs) throws Exception {
		BackgroundProcess.getInstance().isCanceledProcess();
		Produto produto = new Produto();
		produto.campos.setProperty("CODPROD", rs.getBigDecimal("CODPROD"));
		produto.campos.setProperty("ESTSEGQTD", BigDecimalUtil.getValueOrZero(rs.getBigDecimal("ESTSEGQTD")));
		produto.campos.setProperty("ESTSEGDIAS", BigDecimalUtil.getValueOrZero(rs.getBigDecimal("ESTSEGDIAS")));
		produto.campos.setProperty("ESTMAXQTD", BigDecimalUtil.getValueOrZero(rs.getBigDecimal("ESTMAXQTD")));
		produto.campos.setProperty("ESTMAXDIAS", BigDecimalUtil.getValueOrZero(rs.getBigDecimal("ESTMAXDIAS")));
		produto.campos.setProperty("DESVIOMAX", BigDecimalUtil.getValueOrZero(rs.getBigDecimal("DESVIOMAX")));		
		produto.campos.setProperty("ARREDAGRUP", BigDecimalUtil.getValueOrZero(rs.getBigDecimal("ARREDAGRUP")));
		produto.campos.setProperty("AGRUPCOMPMINIMO", BigDecimalUtil.getValueOrZero(rs.getBigDecimal("AGRUPCOMPMINIMO")));
		produto.campos.setProperty("APLICASAZO", "S".equals(rs.getString("APLICASAZO")));
		produto.campos.setProperty("LOTECOMPMINIMO", BigDecimalUtil.getValueOrZero(rs.getBigDecimal("LOTECOMPMINIMO")));
		produto.campos.setProperty("DECQTD", BigDecimalUtil.getValueOrZero(rs.getBigDecimal("DECQTD")));
		produto.campos.setProperty("LOTECOMPRAS", BigDecimalUtil.getValueOrZero(rs.getBigDecimal("LOTECOMPRAS")));
		produto.campos.setProperty("CODVTP", BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODVTP")));
		return produto;
	}
	
	/**
	 * Creates an order header by copying a model header. The model's key, references, NUNOTA and
	 * movement and billing dates are cleared; company, transport mode, negotiation date, plan
	 * link, TIPMOV and STATUSNOTA P are then set before CACHelper inserts it. Callers read NUNOTA
	 * from the returned VO after the insert.
	 */
	private DynamicVO incluiCab(CACHelper cacHelper, ServiceContext ctx, BigDecimal modeloNota, BigDecimal codEmp, BigDecimal viaTrasp, Timestamp dtProcessamento, BigDecimal nuPca) throws Exception {
		BackgroundProcess.getInstance().isCanceledProcess();
		
		DynamicVO pedidoPrincipalVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{modeloNota});
		pedidoPrincipalVO.setPrimaryKey(null);
		pedidoPrincipalVO.clearReferences();
		pedidoPrincipalVO.setProperty("NUNOTA", null);
		pedidoPrincipalVO.setProperty("DTMOV", null);
		pedidoPrincipalVO.setProperty("HRMOV", null);
		pedidoPrincipalVO.setProperty("DTFATUR", null);
		pedidoPrincipalVO.setProperty("CODEMP", codEmp);
		pedidoPrincipalVO.setProperty("CODVTP", viaTrasp);
		pedidoPrincipalVO.setProperty("DTNEG", dtProcessamento);
		pedidoPrincipalVO.setProperty("NUPCA", nuPca);
		pedidoPrincipalVO.setProperty("TIPMOV", PlanejamentoCompraKIAHelper.TIPO_MOV_PEDIDO_COMPRA);

		pedidoPrincipalVO.setProperty("STATUSNOTA", "P");
		cacHelper.incluirAlterarCabecalho(ctx, PrePersistEntityState.build(dwfEntityFacade, "CabecalhoNota", pedidoPrincipalVO, null, null));
		
		return pedidoPrincipalVO;
	}
	
	/**
	 * Reads the product's TGFPCP rows ordered by SEQPERIODO and builds fifteen lines, one per
	 * metric, each with values periodo1 to periodoN. The metadata holds a label column plus one
	 * column per period, titled by period type: types L, L, C, E give Semana 1, Semana 2, Lote de
	 * Compra 1 and Estoque de Seg. 1.
	 */
	public Element carregarDadosProjecao(BigDecimal nuPca, BigDecimal codProd) throws Exception {
		BackgroundProcess.getInstance().isCanceledProcess();
		NativeSql sqlProjecao = new NativeSql(jdbc);
		sqlProjecao.appendSql(" SELECT * ");
		sqlProjecao.appendSql(" 	FROM TGFPCP ");
		sqlProjecao.appendSql(" WHERE NUPCA = :NUPCA ");
		sqlProjecao.appendSql(" 	AND CODPROD = :CODPROD ");
		sqlProjecao.appendSql(" 	ORDER BY SEQPERIODO ");
		sqlProjecao.setNamedParameter("NUPCA", nuPca);
		sqlProjecao.setNamedParameter("CODPROD", codProd);
		
		ResultSet rsetProjecao = sqlProjecao.executeQuery();
		
		AtributosPeriodo attPeriodo = new AtributosPeriodo();
		while (rsetProjecao.next()) {
			attPeriodo.loadByResultSet(rsetProjecao);
		}
		
		Element linhas = new Element("linhas");
		
		for (int i = 1; i <= 15; i++) {
			linhas.addContent(attPeriodo.buildElement(i));
		}
		
		Element metadata = new Element("metadata");
		
		Element field = new Element("field");
		field.setAttribute("name", "label");
		field.setAttribute("type", "S");
		field.setAttribute("description", "Informações");
		field.setAttribute("width", "26");
		metadata.addContent(field);
		
		int indiceLeadTime = 1;
		int indiceLoteCompra = 1;
		int indiceEstoqueSeguranca = 1;
		
		// indiceLeadTime counts every period and names the column; lead-time weeks are numbered
		// correctly because they come first. Lot and safety periods keep their own counters, and
		// any type other than L or C is titled as safety stock.
		for (String tipo: attPeriodo.tipo) {
			Element fieldPeriodo = new Element("field");
			fieldPeriodo.setAttribute("name", new StringBuilder("periodo").append(indiceLeadTime).toString());
			fieldPeriodo.setAttribute("type", "S");
			if (PlanejamentoCompraKIAHelper.TIPO_PERIODO_LEADTIME.equals(tipo)) {
				fieldPeriodo.setAttribute("description", new StringBuilder("Semana ").append(indiceLeadTime).toString());
				fieldPeriodo.setAttribute("width", "10");
			} else if (PlanejamentoCompraKIAHelper.TIPO_PERIODO_LOTECOMPRA.equals(tipo)) {
				fieldPeriodo.setAttribute("description", new StringBuilder("Lote de Compra ").append(indiceLoteCompra).toString());
				fieldPeriodo.setAttribute("width", "20");
				indiceLoteCompra++;
			} else {
				fieldPeriodo.setAttribute("description", new StringBuilder("Estoque de Seg. ").append(indiceEstoqueSeguranca).toString());
				fieldPeriodo.setAttribute("width", "16");
				indiceEstoqueSeguranca++;
			}			
			metadata.addContent(fieldPeriodo);			
			indiceLeadTime++;
		}
		
		Element infoElement = new Element("info");
		infoElement.addContent(linhas);
		infoElement.addContent(metadata);
		
		return infoElement;
	}
	
	/**
	 * Creates the plan's purchase orders. A main header is copied from the model order of the
	 * configured transport mode. Plan items whose product has another transport mode go to one
	 * extra header per mode, created on first need; the rest go to the main header. Items of
	 * products with PERMCOMPPROD N and items with a non-positive quantity are skipped, and the run
	 * stops when no item remains. Complementary orders are then grouped by transport mode, each
	 * group getting its own header.
	 */
	public void gerarPedidosPlanejamento(BigDecimal nuPca, ServiceContext ctx) throws Exception {
		BackgroundProcess.getInstance().isCanceledProcess();
		// Loads its own configuration; the instance field is not set by this method.
		PlanejamentoCompraKIAConfigUtil.PlanejamentoCompraKIAConfig config = PlanejamentoCompraKIAConfigUtil.PlanejamentoCompraKIAConfig.load(dwfEntityFacade, nuPca);
		DynamicVO viaTransportePrincipal = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ViaTransporte", BigDecimalUtil.getValueOrZero(config.viaTransporte));
		BigDecimal modeloNota = viaTransportePrincipal.asBigDecimal("CODMODPED");
		
		Collection<DynamicVO> notasPlanejamento = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", "this.NUPCA = ?", nuPca));
		// Same guard as in processarPlanejamento, so orders are generated only once per plan.
		if (!notasPlanejamento.isEmpty()) {
			throw new PersistenceException("Planejamento de compras ja possui pedidos lançados");
		}
		
		DynamicVO cabecalhoPlanejamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(PLANEJAMENTO_COMPRA, nuPca);
		
		BigDecimal codEmp = cabecalhoPlanejamentoVO.asBigDecimal("CODEMP");
		Timestamp dtProcessamento = cabecalhoPlanejamentoVO.asTimestamp("DTPROCES");
		
		CACHelper cacHelper = new CACHelper();
		DynamicVO pedidoPrincipalVO = incluiCab(cacHelper, ctx, modeloNota, codEmp, viaTransportePrincipal.asBigDecimal("CODVTP"), dtProcessamento, nuPca);
		
		Collection<DynamicVO> itensPlanejamento = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(ITENS_PLANEJAMENTO_COMPRA, "this.NUPCA = ?", nuPca));
		BigDecimal codProd;
		BigDecimal meioTransp;
		BigDecimal nuNota = null;
		BigDecimal nuNotaPlanej = null;
		BigDecimal qtdNeg;
			
		nuNotaPlanej = pedidoPrincipalVO.asBigDecimal("NUNOTA");
		Map<BigDecimal, BigDecimal> meiTranspPorNota = new HashMap<BigDecimal, BigDecimal>();
		Map<BigDecimal, Element> itensPorNota = new HashMap<BigDecimal, Element>();
		
		for (DynamicVO itemPlanejamentoVO : itensPlanejamento) {
			BackgroundProcess.getInstance().isCanceledProcess();
			codProd = itemPlanejamentoVO.asBigDecimal("CODPROD");
			DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codProd });
			if ("N".equals(prodVO.asString("PERMCOMPPROD"))) continue;
			meioTransp = prodVO.asBigDecimal("CODVTP");
			// A product with no transport mode, or with the main one, uses the main header, which
			// is also registered under the main mode's code.
			if (meioTransp != null && (meioTransp.compareTo(viaTransportePrincipal.asBigDecimal("CODVTP")) != 0)) {
				nuNota = null;
				if (meiTranspPorNota.containsKey(meioTransp)) {
					nuNota = meiTranspPorNota.get(meioTransp);
				}
				if (nuNota == null) {
					DynamicVO novaCab = incluiCab(cacHelper, ctx, modeloNota, codEmp, meioTransp, dtProcessamento, nuPca);
					nuNota = novaCab.asBigDecimal("NUNOTA");
					meiTranspPorNota.put(meioTransp, nuNota);
				}
			} else {
				nuNota = nuNotaPlanej;
				if (!meiTranspPorNota.containsKey(viaTransportePrincipal.asBigDecimal("CODVTP"))) {
					meiTranspPorNota.put(viaTransportePrincipal.asBigDecimal("CODVTP"), nuNota);
				}
			}
			// PEDEFETIVO wins whenever it is not null, even when it is zero: PEDEFETIVO 0 with
			// COMPRAPREVISTA 50 gives 0, and the item is skipped.
			if (itemPlanejamentoVO.asBigDecimal("PEDEFETIVO") == null) {
				qtdNeg = itemPlanejamentoVO.asBigDecimalOrZero("COMPRAPREVISTA");
			} else {
				qtdNeg = itemPlanejamentoVO.asBigDecimalOrZero("PEDEFETIVO");
			}
			if (qtdNeg.compareTo(BigDecimal.ZERO) <= 0) continue;
			Element itemElem = new Element("item");
			
			itemElem.addContent(new Element("NUNOTA").setText(nuNota.toString()));
			itemElem.addContent(new Element("SEQUENCIA").setText(null));
			itemElem.addContent(new Element("CODPROD").setText(codProd.toString()));
			itemElem.addContent(new Element("QTDNEG").setText(qtdNeg.toString()));
			itemElem.addContent(new Element("CONTROLE").setText(" "));			
			
			// Items are grouped by header number so each header receives all its items in one
			// incluirAlterarItem call.
			Element itensElem = itensPorNota.get(nuNota);
			if (itensElem == null) {
				itensElem = new Element("itens");
				itensPorNota.put(nuNota, itensElem);
			}
			itensElem.addContent(itemElem);
		}
		
		if (itensPorNota.isEmpty()) {
			throw new Exception("Não existem produtos com quantidade suficiente para lançamento do pedido");
		}
		
		for (Map.Entry<BigDecimal, Element> itens : itensPorNota.entrySet()) {
			BackgroundProcess.getInstance().isCanceledProcess();
			cacHelper.incluirAlterarItem(itens.getKey(), ctx, itens.getValue(), true);
		}
		
		
		// Complementary orders are grouped by CODVTP in a HashMap, so headers for different modes
		// are created in no fixed order.
		Collection<DynamicVO> pedidosComplementaresVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("PedidosComplementares", "this.NUPCA = ?", nuPca));
		
		Map<BigDecimal, Collection<DynamicVO>> pedidosComplementaresAgrupados = new HashMap<BigDecimal, Collection<DynamicVO>>();
		
		for (DynamicVO pedidoComplementarVO : pedidosComplementaresVO) {
			BackgroundProcess.getInstance().isCanceledProcess();
			BigDecimal codVtp = pedidoComplementarVO.asBigDecimal("CODVTP");
					
			if (!pedidosComplementaresAgrupados.containsKey(codVtp)) {
				pedidosComplementaresAgrupados.put(codVtp, new ArrayList<DynamicVO>());
			}
			
			pedidosComplementaresAgrupados.get(codVtp).add(pedidoComplementarVO);
		}
		
		for (Map.Entry<BigDecimal, Collection<DynamicVO>> entry : pedidosComplementaresAgrupados.entrySet()) {
			Collection<DynamicVO> itensPedidosComplementares;	
			BackgroundProcess.getInstance().isCanceledProcess();									
			itensPedidosComplementares = entry.getValue();
			BigDecimal codVtp = entry.getKey();
			DynamicVO viaTranspVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ViaTransporte", codVtp);
			// Each mode's header is copied from that mode's own model order, with the same fields
			// cleared and set as in incluiCab.
			DynamicVO pedidoComplementarVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { viaTranspVO.asBigDecimal("CODMODPED") });
			pedidoComplementarVO.setPrimaryKey(null);
			pedidoComplementarVO.clearReferences();
			pedidoComplementarVO.setProperty("NUNOTA", null);
			pedidoComplementarVO.setProperty("DTMOV", null);
			pedidoComplementarVO.setProperty("HRMOV", null);
			pedidoComplementarVO.setProperty("DTFATUR", null);
			pedidoComplementarVO.setProperty("CODEMP", codEmp);
			pedidoComplementarVO.setProperty("CODVTP", codVtp);
			pedidoComplementarVO.setProperty("DTNEG", dtProcessamento);
			pedidoComplementarVO.setProperty("NUPCA", nuPca);
			pedidoComplementarVO.setProperty("TIPMOV", PlanejamentoCompraKIAHelper.TIPO_MOV_PEDIDO_COMPRA);
			pedidoComplementarVO.setProperty("STATUSNOTA", "P");
			cacHelper.incluirAlterarCabecalho(ctx, PrePersistEntityState.build(dwfEntityFacade, "CabecalhoNota", pedidoComplementarVO, null, null));
			
			BigDecimal nuPedidoComplementar = pedidoComplementarVO.asBigDecimal("NUNOTA");
			Element itensComplementaresElem = new Element("itens");
			
			for (DynamicVO itemPedidoComplementar : itensPedidosComplementares) {
				BackgroundProcess.getInstance().isCanceledProcess();
				codProd = itemPedidoComplementar.asBigDecimal("CODPROD");
				qtdNeg = itemPedidoComplementar.asBigDecimalOrZero("QTD");
				
				// Only positive quantities become items.
				if (qtdNeg.doubleValue() > 0) {
					
					Element itemElem = new Element("item");
					itemElem.addContent(new Element("NUNOTA").setText(nuPedidoComplementar.toString()));
					itemElem.addContent(new Element("SEQUENCIA").setText(null));
					itemElem.addContent(new Element("CODPROD").setText(codProd.toString()));
					itemElem.addContent(new Element("QTDNEG").setText(qtdNeg.toString()));
					itemElem.addContent(new Element("CONTROLE").setText(" "));
					itensComplementaresElem.addContent(itemElem);
				}
			}
			
			cacHelper.incluirAlterarItem(nuPedidoComplementar, ctx, itensComplementaresElem, true);
		}
	}
	
	/**
	 * Per-product working state. campos holds product parameters and turnover values,
	 * camposCalculados the totals written to the plan item, informacoesPeriodoGiro the sales per
	 * turnover period, projecaoEstoque the periods keyed 1 to n, and pedidosComplementares the
	 * complementary quantity placed into periods. The TreeMap keeps periods in ascending numeric
	 * order, which the first-stock-out search relies on.
	 */
	private class Produto {
		Campos campos;
		Campos camposCalculados;
		List<InformacaoPeriodoGiro> informacoesPeriodoGiro;
		Map<BigDecimal, PeriodoProjecao> projecaoEstoque;
		BigDecimal pedidosComplementares;
		
		public Produto() {
			campos = new Campos();
			camposCalculados = new Campos();
			informacoesPeriodoGiro = new ArrayList<InformacaoPeriodoGiro>();
			projecaoEstoque = new TreeMap<BigDecimal, PeriodoProjecao>();
			pedidosComplementares = BigDecimal.ZERO;
		}
		
		/**
		 * Returns the first column of the first row, or zero when there is no row or the value is
		 * null.
		 */
		public BigDecimal getEstoqueFisico(NativeSql queEstoqueFisico) throws Exception {
			BackgroundProcess.getInstance().isCanceledProcess();
			BigDecimal result = BigDecimal.ZERO;
			queEstoqueFisico.setNamedParameter("CODPROD", campos.asBigDecimal("CODPROD"));
			ResultSet rsetEstoqueFisico = queEstoqueFisico.executeQuery();
			if (rsetEstoqueFisico.next()) {
				result = BigDecimalUtil.getValueOrZero(rsetEstoqueFisico.getBigDecimal(1));
			}
			rsetEstoqueFisico.close();
			return result;
		}
		
		// pedidos confirmados distribuem as quantidades de backorder, processamento e empacotamento pelos respectivos lead times
		private void processarPedidosCompraPendente(NativeSql quePedidosCompraPendente) throws Exception {
			BackgroundProcess.getInstance().isCanceledProcess();
			quePedidosCompraPendente.setNamedParameter("CODPROD", campos.asBigDecimal("CODPROD"));
			ResultSet rsetPedidosCompraPendentes = quePedidosCompraPendente.executeQuery();
			while (rsetPedidosCompraPendentes.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				int leadTimeTotal = rsetPedidosCompraPendentes.getInt("LEADTIME");
				int leadTimeConfirmacao = rsetPedidosCompraPendentes.getInt("LEADTIMECONF");
				int leadTimeProcessamento = rsetPedidosCompraPendentes.getInt("LEADTIMEPROC");
				int leadTimeEmpacotamento = rsetPedidosCompraPendentes.getInt("LEADTIMEEMPC");
				int leadTimeDespacho = rsetPedidosCompraPendentes.getInt("LEADTIMEDESP");
				BigDecimal nuNota = rsetPedidosCompraPendentes.getBigDecimal("NUNOTA");
				BigDecimal sequencia = rsetPedidosCompraPendentes.getBigDecimal("SEQUENCIA");
				BigDecimal codTipOper = rsetPedidosCompraPendentes.getBigDecimal("CODTIPOPER");
				BigDecimal qtde = BigDecimalUtil.getValueOrZero(rsetPedidosCompraPendentes.getBigDecimal("QTDNEG"));				
				BigDecimal qtdeBko = BigDecimalUtil.getValueOrZero(rsetPedidosCompraPendentes.getBigDecimal("QTDBKO"));
				BigDecimal qtdeProc = BigDecimalUtil.getValueOrZero(rsetPedidosCompraPendentes.getBigDecimal("QTDPROC"));
				BigDecimal qtdePac = BigDecimalUtil.getValueOrZero(rsetPedidosCompraPendentes.getBigDecimal("QTDPACK"));
				Timestamp dt = rsetPedidosCompraPendentes.getTimestamp("DT");
				String numPedido2 = rsetPedidosCompraPendentes.getString("NUMPEDIDO2");
				
				if (codTipOper.intValue() == paramTopKiaCO.intValue()) {
					if (qtdeBko.doubleValue() == 0 &&
							qtdeProc.doubleValue() == 0 &&
							qtdePac.doubleValue() == 0) {
						addPedidoCompraPendente(nuNota, sequencia, qtde, dt, leadTimeConfirmacao, numPedido2);
					} else {
						// When the staged quantities do not add up to QTDNEG they are adjusted.
						// Excess is taken from packing first, then processing, then backorder,
						// never below zero; a shortfall is added to packing. For example, QTDNEG
						// 60 with backorder 50, processing 20 and packing 10 sums to 80: packing
						// drops to 0, processing to 10, and backorder stays 50, totalling 60.
						// QTDNEG 100 with 20, 30 and 10 gives packing 50.
						BigDecimal qtdeTgfIco = qtdeBko.add(qtdeProc).add(qtdePac);
						int dif = qtdeTgfIco.compareTo(qtde);
						if (dif != 0) {
							BigDecimal qtdePacNew = BigDecimal.valueOf(Math.max(0, qtdePac.subtract((qtdeTgfIco.subtract(qtde))).doubleValue()));
							BigDecimal qtdeProcNew = null;
							BigDecimal qtdeBkoNew = null;
							if (dif > 0 && qtdePacNew.doubleValue() == 0) {								
								qtdeProcNew = BigDecimal.valueOf(Math.max(0, qtdeProc.subtract((qtdeTgfIco.subtract(qtde).subtract(qtdePac))).doubleValue()));
								if (qtdeProcNew.doubleValue() == 0) {
									qtdeBkoNew = BigDecimal.valueOf(Math.max(0, qtdeBko.subtract((qtdeTgfIco.subtract(qtde).subtract(qtdePac).subtract(qtdeProc))).doubleValue()));
								}
							}
							qtdePac = qtdePacNew;
							qtdeProc = qtdeProcNew != null ? qtdeProcNew : qtdeProc;
							qtdeBko = qtdeBkoNew != null ? qtdeBkoNew : qtdeBko;
						}
						// Each nonzero stage is placed separately with its own lead time; entries
						// of the same order that fall in the same period are merged by
						// addPedidoCompra.
						if (qtdeBko.doubleValue() != 0) {
							addPedidoCompraPendente(nuNota, sequencia, qtdeBko, dt, leadTimeConfirmacao, numPedido2);
						}
						if (qtdeProc.doubleValue() != 0) {
							addPedidoCompraPendente(nuNota, sequencia, qtdeProc, dt, leadTimeProcessamento, numPedido2);
						}
						if (qtdePac.doubleValue() != 0) {
							addPedidoCompraPendente(nuNota, sequencia, qtdePac, dt, leadTimeEmpacotamento, numPedido2);
						}
					}					
				} else {
					int leadTimePedido;
					if (codTipOper.intValue() == paramTopKiaInvoice.intValue()) {
						leadTimePedido = leadTimeDespacho;
					} else {
						leadTimePedido = leadTimeTotal;
					}
					addPedidoCompraPendente(nuNota, sequencia, qtde, dt, leadTimePedido, numPedido2);							
				}
			}
			rsetPedidosCompraPendentes.close();
		}
		
		
		/**
		 * Places each complementary order in the period given by its transport lead time through
		 * getPeriodo. Its quantity is added to that period's PEDCOMPLE and to the product total
		 * later subtracted from COMPRA. An order is ignored only when the product has no periods.
		 */
		private void processarPedidosComplementares(NativeSql quePedidosComplementares) throws Exception {
			BackgroundProcess.getInstance().isCanceledProcess();
			quePedidosComplementares.setNamedParameter("CODPROD", campos.asBigDecimal("CODPROD"));
			ResultSet rsetPedidosComplementares = quePedidosComplementares.executeQuery();
			while (rsetPedidosComplementares.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				BigDecimal qtdPedidoComplementar = BigDecimalUtil.getValueOrZero(rsetPedidosComplementares.getBigDecimal("QTDE"));
				BigDecimal leadTimePedido = BigDecimalUtil.getValueOrZero(rsetPedidosComplementares.getBigDecimal("LEADTIME"));
				
				BigDecimal periodo = getPeriodo(leadTimePedido.intValue());
				
				PeriodoProjecao periodoProjecao = projecaoEstoque.get(periodo);
				if (periodoProjecao != null) {
					periodoProjecao.campos.setProperty("PEDCOMPLE", periodoProjecao.campos.asBigDecimalOrZero("PEDCOMPLE").add(qtdPedidoComplementar));
					pedidosComplementares = pedidosComplementares.add(qtdPedidoComplementar);
				}
			}
			
			rsetPedidosComplementares.close();
		}
		
		/**
		 * Evaluates the formulas in definition order and stores each result before the next one
		 * runs, so later formulas read earlier results. A formula moved before its inputs would
		 * read them as zero.
		 */
		public void avaliarCamposCalculados() throws Exception {
			BackgroundProcess.getInstance().isCanceledProcess();
			for (Map.Entry<String, CampoCalculadoProduto> campoCalculadoEntrySet : getCamposCalculados().entrySet()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				camposCalculados.setProperty(campoCalculadoEntrySet.getKey(), campoCalculadoEntrySet.getValue().getValor());
			}
		}
		
		/**
		 * Defines the product totals in dependency order. Worked chain: lead-time demand 60, lot
		 * demand 40 and safety demand 20 give DEMANDA 120. Stock 100 plus pending purchases 30
		 * minus pending sales 20 give ESTPREVISTO 110, ESTFUTURO 50 and ESTFUTUROAJU 30. With a 10
		 * percent increase, SUGCOMPRA is (40 - 30) x 1.1 = 11.
		 */
		private Map<String, CampoCalculadoProduto> getCamposCalculados() throws Exception {
			BackgroundProcess.getInstance().isCanceledProcess();
			Map<String, CampoCalculadoProduto> result = new LinkedHashMap<String, PlanejamentoCompraKIAHelper.CampoCalculadoProduto>();
			
			result.put("LEADTIME", new CampoCalculadoProduto() {
				public Object getValor() throws Exception {
					return getSomaPeriodos("DEMANDAAJU", PlanejamentoCompraKIAHelper.TIPO_PERIODO_LEADTIME);
				}
			});
			
			result.put("LOTECOMPRAS", new CampoCalculadoProduto()  {
				public Object getValor() throws Exception {
					return getSomaPeriodos("DEMANDAAJU", PlanejamentoCompraKIAHelper.TIPO_PERIODO_LOTECOMPRA);
				}
			});
			
			result.put("ESTSEG", new CampoCalculadoProduto() {
				public Object getValor() throws Exception {
					return getSomaPeriodos("DEMANDAAJU", PlanejamentoCompraKIAHelper.TIPO_PERIODO_ESTOQUE_SEGURANCA);
				}
			});
			
			result.put("DEMANDA", new CampoCalculadoProduto() {
				public Object getValor() throws Exception {
					return camposCalculados.asBigDecimalOrZero("LEADTIME").add(camposCalculados.asBigDecimalOrZero("LOTECOMPRAS")).add(camposCalculados.asBigDecimalOrZero("ESTSEG"));
				}
			});
			
			// Period 1's ESTFISICO is the queried physical stock and period 1 holds all pending
			// sales, so both are read from it alone; pending purchases are spread over periods and
			// are summed instead.
			result.put("ESTFISICO", new CampoCalculadoProduto() {
				public Object getValor() throws Exception {
					return projecaoEstoque.get(BigDecimal.ONE).campos.asBigDecimalOrZero("ESTFISICO");
				}
			});
			
			result.put("PEDCOMPEN", new CampoCalculadoProduto() {
				public Object getValor() throws Exception {
					return getSomaPeriodos("PEDCOMPEN", null);
				}
			});
			
			result.put("PEDVENPEN", new CampoCalculadoProduto() {
				public Object getValor() throws Exception {
					return projecaoEstoque.get(BigDecimal.ONE).campos.asBigDecimalOrZero("PEDVENPEN");
				}
			});
			
			result.put("ESTPREVISTO", new CampoCalculadoProduto() {
				public Object getValor() throws Exception {
					return camposCalculados.asBigDecimalOrZero("ESTFISICO").add(camposCalculados.asBigDecimalOrZero("PEDCOMPEN")).subtract(camposCalculados.asBigDecimalOrZero("PEDVENPEN"));
				}
			});
			
			result.put("ESTFUTURO", new CampoCalculadoProduto() {
				public Object getValor() throws Exception {
					return camposCalculados.asBigDecimalOrZero("ESTPREVISTO").subtract(camposCalculados.asBigDecimalOrZero("LEADTIME"));
				}
			});
			
			result.put("ESTFUTUROAJU", new CampoCalculadoProduto() {
				public Object getValor() throws Exception {
					return camposCalculados.asBigDecimalOrZero("ESTFUTURO").subtract(camposCalculados.asBigDecimalOrZero("ESTSEG")); 
				}
			});
					
			result.put("SUGCOMPRA", new CampoCalculadoProduto() {
				public Object getValor() throws Exception {
					BigDecimal op1 = camposCalculados.asBigDecimalOrZero("LOTECOMPRAS").subtract(camposCalculados.asBigDecimalOrZero("ESTFUTUROAJU"));
					BigDecimal op2 = BigDecimal.ONE.add(planejamentoCompraKIAConfig.percentualAcrescimoSugestao.divide(BigDecimalUtil.CEM_VALUE));
					return op1.multiply(op2);
				}
			});
					
			// With a minimum group size, the suggestion becomes a whole number of groups: quantity
			// / group + (1 - ARREDAGRUP), truncated to zero decimals by BigDecimalUtil.truncate,
			// times the group. For 11 with groups of 12, ARREDAGRUP 0 gives 1.92, truncated to 1,
			// so 12; ARREDAGRUP 1 gives 0.92, so 0. A negative result then becomes zero, while
			// anything from zero up to below LOTECOMPMINIMO is raised to that minimum.
			result.put("COMPRA", new CampoCalculadoProduto() {
				public Object getValor() throws Exception {
					BigDecimal compra = camposCalculados.asBigDecimalOrZero("SUGCOMPRA");
					BigDecimal agrupamentoCompraMinimo = campos.asBigDecimalOrZero("AGRUPCOMPMINIMO");
					BigDecimal loteCompraMinimo = campos.asBigDecimalOrZero("LOTECOMPMINIMO");
					
					
					if (agrupamentoCompraMinimo.doubleValue() > 0) {
						
						BigDecimal op1 = compra.divide(agrupamentoCompraMinimo, mathCtx).add(BigDecimal.ONE.subtract(campos.asBigDecimalOrZero("ARREDAGRUP")));
						BigDecimal op2 = BigDecimalUtil.truncate(op1, 0);
						compra = agrupamentoCompraMinimo.multiply(op2);
					}
					
					if (compra.doubleValue() < 0) {
						compra = BigDecimal.ZERO;
					} else if (compra.doubleValue() < loteCompraMinimo.doubleValue()){
						compra = loteCompraMinimo;
					}
					
					return compra;
				}
			});
			
			// A stock-out total is the number of the first period whose ESTFINAL, or ESTSEGFINAL
			// for the acceptable one, is negative, or zero when none is. Periods are numbered from
			// 1, so zero means no stock-out.
			result.put("RUPCRITICA", new CampoCalculadoProduto() {
				public Object getValor() throws Exception {
					return getPeriodoRuptura("ESTFINAL");
				}
			});
			
			result.put("RUPACEITAVEL", new CampoCalculadoProduto() {
				public Object getValor() throws Exception {
					return getPeriodoRuptura("ESTSEGFINAL");
				}
			});
			
			// Complementary quantity already ordered is subtracted from the rounded purchase, so
			// the result can be negative; gerarPedidosPlanejamento skips non-positive values.
			result.put("COMPRAPREVISTA", new CampoCalculadoProduto() {
				public Object getValor() throws Exception {
					return camposCalculados.asBigDecimalOrZero("COMPRA").subtract(pedidosComplementares);
				}
			});			
			return result;
		}
		
		/**
		 * Sums a period field over the periods of the given type, or over all periods when the
		 * type is null; absent values count as zero.
		 */
		private BigDecimal getSomaPeriodos(String campo, String periodo) throws Exception {
			BigDecimal valor = BigDecimal.ZERO;
			for (Map.Entry<BigDecimal,PeriodoProjecao> periodoProjecaoEntrySet: projecaoEstoque.entrySet()) {
				PeriodoProjecao periodoProjecao = periodoProjecaoEntrySet.getValue();
				if ((periodo != null) && !periodoProjecao.tipo.equals(periodo)) continue;
				valor = valor.add(periodoProjecao.campos.asBigDecimalOrZero(campo));
			}
			return valor;
		}
		
		/**
		 * Scans in TreeMap order, so the earliest matching period is returned.
		 */
		private BigDecimal getPeriodoRuptura(String campo) throws Exception {
			BigDecimal valor = BigDecimal.ZERO;
			for (Map.Entry<BigDecimal,PeriodoProjecao> periodoProjecaoEntrySet: projecaoEstoque.entrySet()) {
				PeriodoProjecao periodoProjecao = periodoProjecaoEntrySet.getValue();
				if (periodoProjecao.campos.asBigDecimalOrZero(campo).doubleValue() < 0) {
					return periodoProjecaoEntrySet.getKey();		
				}
			}
			return valor;
		}
		
		/**
		 * Maps a lead time in days to a period number: one period per seven days, rounded up and
		 * clamped to 1 through the number of periods. Zero or any negative value gives 1, 7 gives
		 * 1, 8 gives 2, and 100 with six periods gives 6.
		 */
		public BigDecimal getPeriodo(int leadTime) throws Exception {
			BackgroundProcess.getInstance().isCanceledProcess();
			int periodo = (int) Math.max(1, Math.min(Math.ceil(leadTime / DIAS_SEMANA.doubleValue()), projecaoEstoque.size()));
			return BigDecimal.valueOf(periodo);
		}
		
		/**
		 * Expected delivery is the order date plus leadTimeBase days. The day difference between
		 * that date and now, from TimeUtils.getDifference, picks the period through getPeriodo, so
		 * a difference of seven days or less lands in period 1. The order is dropped only when the
		 * product has no periods.
		 */
		private void addPedidoCompraPendente(BigDecimal nuNota, BigDecimal sequencia, BigDecimal qtd, Timestamp dtPedido, int leadTimeBase, String numPedido2) throws Exception {
			BackgroundProcess.getInstance().isCanceledProcess();
			Timestamp dtPrevisaoEntrega = new Timestamp(TimeUtils.add(dtPedido.getTime(), leadTimeBase, Calendar.DAY_OF_MONTH));
			int leadTimePedido = TimeUtils.getDifference(dtPrevisaoEntrega, TimeUtils.getNow(), false);
			PeriodoProjecao periodoProjecao = projecaoEstoque.get(getPeriodo(leadTimePedido));
			if (periodoProjecao != null) {
				periodoProjecao.addPedidoCompra(nuNota, sequencia, qtd, dtPrevisaoEntrega, numPedido2);
			}
		}
	}
	
	/**
	 * One projection period of a product: data holds its start and end dates, tipo its period
	 * type, campos its computed values, and two maps the pending sales and purchases placed in it,
	 * keyed by NUNOTA. Lead-time periods of products sharing a transport mode share the same date
	 * arrays.
	 */
	private class PeriodoProjecao {
		Timestamp[] data;
		String tipo;
		Campos campos;
		Map<BigDecimal, Pedido> pedidosVendaPendente;
		Map<BigDecimal, Pedido> pedidosCompraPendente;
		Produto produto;
		
		public PeriodoProjecao(String tipoPeriodo, Timestamp[] data, Produto produto) {
			this.tipo = tipoPeriodo;
			this.data = data;
			this.produto = produto;
			this.campos = new Campos();
			this.pedidosVendaPendente = new HashMap<BigDecimal, Pedido>();
			this.pedidosCompraPendente = new HashMap<BigDecimal, Pedido>();
		}
		
		/**
		 * Sale entries carry type P and no forecast date, and PEDVENPEN accumulates their
		 * quantity.
		 */
		public void addPedidoVenda(BigDecimal nuNota, BigDecimal sequencia, BigDecimal qtde, String numPedido2) throws Exception {
			BackgroundProcess.getInstance().isCanceledProcess();
			Pedido pedidoVenda = new Pedido("P", nuNota, sequencia, qtde, null, numPedido2); 
			pedidosVendaPendente.put(nuNota, pedidoVenda);
			campos.setProperty("PEDVENPEN", campos.asBigDecimalOrZero("PEDVENPEN").add(qtde));
		}
		
		/**
		 * Purchase entries with the same NUNOTA in the same period are merged by adding
		 * quantities, keeping the first entry's SEQUENCIA and forecast date; PEDCOMPEN accumulates
		 * every quantity.
		 */
		public void addPedidoCompra(BigDecimal nuNota, BigDecimal sequencia, BigDecimal qtde, Timestamp dtPrevisao, String numPedido2) throws Exception {
			BackgroundProcess.getInstance().isCanceledProcess();
			Pedido pedidoCompra = pedidosCompraPendente.get(nuNota);
			if (pedidoCompra == null) {
				pedidoCompra = new Pedido("O", nuNota, sequencia, qtde, dtPrevisao, numPedido2); 
				pedidosCompraPendente.put(nuNota, pedidoCompra);
			} else {
				pedidoCompra.qtde = pedidoCompra.qtde.add(qtde);
			}
			campos.setProperty("PEDCOMPEN", campos.asBigDecimalOrZero("PEDCOMPEN").add(qtde));
		}
		
		/**
		 * Applies only product seasonality entries whose start date equals the period start or
		 * whose end date equals the period end, compared by date only. Each applicable nonzero
		 * entry gives an index of 1 + percent x overlapping weekdays / 5 / 100; the indexes are
		 * multiplied, and the product minus one is returned as a percentage rounded to two
		 * decimals, or zero when nothing applies. Entries of 10 and 20 percent with a full
		 * five-day overlap give 1.1 x 1.2 = 1.32, returned as 32.00.
		 */
		private BigDecimal getPercentualSazonalidadeMedia(Map<BigDecimal, Collection<Sazonalidade>> sazonalidades) throws Exception {

			BackgroundProcess.getInstance().isCanceledProcess();
			
			BigDecimal indiceSazonalidadeMedia = BigDecimal.ZERO;
			boolean isFirst = true;
			
			Collection<Sazonalidade> sazonalidade = sazonalidades.get(produto.campos.asBigDecimal("CODPROD"));
			
			if(sazonalidade == null || sazonalidade.isEmpty()) return indiceSazonalidadeMedia;
			
			for (Sazonalidade saz : sazonalidade) {
				if (TimeUtils.compareOnlyDates(saz.getDtInicio(), data[0]) == 0 || 
						TimeUtils.compareOnlyDates(saz.getDtFim(), data[1]) == 0) {
					BigDecimal percentualSazonalidade = BigDecimalUtil.getValueOrZero(saz.getPercentual());
					
					Timestamp dataInicioSazonalidade = saz.getDtInicio();
					Timestamp dataFimSazonalidade = saz.getDtFim();
					
					if(percentualSazonalidade.doubleValue() != 0) {
						BigDecimal diasImpactoSazonalidade = getDiasImpactoSazonalidade(data[0], data[1], dataInicioSazonalidade, dataFimSazonalidade);
						
						if (diasImpactoSazonalidade.doubleValue() != 0) {
							BigDecimal indiceSazonalidadePeriodo = percentualSazonalidade.multiply(diasImpactoSazonalidade).divide(DIAS_UTEIS, mathCtx);
							indiceSazonalidadePeriodo = (BigDecimal.ONE.add(indiceSazonalidadePeriodo.divide(BigDecimalUtil.CEM_VALUE), mathCtx));
							
							if (isFirst) {
								indiceSazonalidadeMedia = indiceSazonalidadePeriodo;
								isFirst = false;
								continue;
							}
							
							if (indiceSazonalidadePeriodo.doubleValue() != 0) {
								indiceSazonalidadeMedia = indiceSazonalidadeMedia.multiply(indiceSazonalidadePeriodo);
							}
						}
					}
				}
			}
					
			if (indiceSazonalidadeMedia.doubleValue() != 0) {
				indiceSazonalidadeMedia = BigDecimalUtil.getRounded(indiceSazonalidadeMedia.subtract(BigDecimal.ONE).multiply(BigDecimalUtil.CEM_VALUE), 2);
			}
			
			return indiceSazonalidadeMedia;
		}
		
		/**
		 * Counts Monday-to-Friday days in the overlap of the period and the seasonality range,
		 * both ends included. When the ranges do not overlap, the start falls after the end and
		 * the count is zero.
		 */
		private BigDecimal getDiasImpactoSazonalidade(Timestamp dataIniPeriodo, Timestamp dataFinPeriodo, Timestamp dataIniSazonalidade, Timestamp dataFinSazonalidade) throws Exception {

			BackgroundProcess.getInstance().isCanceledProcess();
			
			Timestamp[] p = new Timestamp[2];
			
			p[0] = (dataIniSazonalidade.getTime() >= dataIniPeriodo.getTime()) ? dataIniSazonalidade : dataIniPeriodo;
			p[1] = (dataFinSazonalidade.getTime() <= dataFinPeriodo.getTime()) ? dataFinSazonalidade : dataFinPeriodo;
			
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTimeInMillis(TimeUtils.clearTime(p[0].getTime()));

			int diasUteis = 0;
			
			while (cal.getTimeInMillis() <= TimeUtils.clearTime(p[1].getTime())) {
				if (cal.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY && cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
					diasUteis++;
				}
	        	
	        	cal.add(Calendar.DAY_OF_WEEK, 1);
	        }
			
			return new BigDecimal(diasUteis);	
		}
		
		/**
		 * Computes the period from its starting stock. ESTDISPON = start - PEDVENPEN + PEDCOMPEN +
		 * PEDCOMPLE; GIROMEDEST = GIROMED x 5; SAZONALIDADE = GIROMEDEST x seasonal percent / 100;
		 * DEMANDAAJU = GIROMEDEST + SAZONALIDADE; ESTFINAL = ESTDISPON - DEMANDAAJU. Demand uses
		 * five working days for every period, whatever dates the period spans.
		 */
		public void calcular(BigDecimal estoqueFisicoInicial, Map<BigDecimal, Collection<Sazonalidade>> sazonalidades) throws Exception {
			BackgroundProcess.getInstance().isCanceledProcess();
			
			campos.setProperty("ESTFISICO", estoqueFisicoInicial);
			
			BigDecimal estoqueDisponivel = estoqueFisicoInicial.subtract(campos.asBigDecimalOrZero("PEDVENPEN")).add(campos.asBigDecimalOrZero("PEDCOMPEN")).add(campos.asBigDecimalOrZero("PEDCOMPLE"));
			BigDecimal giroMedioEstendido = produto.campos.asBigDecimalOrZero("GIROMED").multiply(DIAS_UTEIS);
			// APLICASAZO must be set on the product, since asBoolean unboxes it; both product
			// loaders set it.
			BigDecimal sazonalidadeMedia = produto.campos.asBoolean("APLICASAZO") ? getPercentualSazonalidadeMedia(sazonalidades) : BigDecimal.ZERO;
			BigDecimal sazonalidade = giroMedioEstendido.multiply(sazonalidadeMedia).divide(BigDecimalUtil.CEM_VALUE, mathCtx);
			BigDecimal demandaAjustada = giroMedioEstendido.add(sazonalidade);
			BigDecimal estoqueFinal = estoqueDisponivel.subtract(demandaAjustada);
			
			campos.setProperty("ESTDISPON", estoqueDisponivel);
			campos.setProperty("GIROMEDEST", giroMedioEstendido);
			campos.setProperty("SAZOMEDIA", sazonalidadeMedia);
			campos.setProperty("SAZONALIDADE", sazonalidade);
			campos.setProperty("DEMANDAAJU", demandaAjustada);
			campos.setProperty("ESTFINAL", estoqueFinal);
			
			// Safety-stock periods get no safety fields, which are then written as zero. Otherwise
			// ESTSEG is the fixed ESTSEGQTD or, when that is zero, demand x ESTSEGDIAS / 5. With
			// demand 20, 10 days and ESTFINAL 60, ESTSEG is 40 and ESTSEGFINAL 20, giving
			// ESTSEGFINALSEMA 1 and ESTSEGFINALDIAS 5.
			if (!PlanejamentoCompraKIAHelper.TIPO_PERIODO_ESTOQUE_SEGURANCA.equals(tipo)) {
				BigDecimal estoqueSeg = produto.campos.asBigDecimalOrZero("ESTSEGQTD");
				
				if (estoqueSeg.doubleValue() == 0) {
					estoqueSeg = demandaAjustada.multiply(produto.campos.asBigDecimalOrZero("ESTSEGDIAS")).divide(DIAS_UTEIS, mathCtx);
				}
				
				BigDecimal estoqueSegFinal = estoqueFinal.subtract(estoqueSeg);
				
				// Coverage stays unset when either value is zero, which avoids dividing by zero
				// demand.
				if ((estoqueSegFinal.doubleValue() != 0) && (demandaAjustada.doubleValue() != 0)) {
					campos.setProperty("ESTSEGFINALDIAS", estoqueSegFinal.divide(demandaAjustada, mathCtx).multiply(DIAS_UTEIS));
					campos.setProperty("ESTSEGFINALSEMA", estoqueSegFinal.divide(demandaAjustada, mathCtx));
				}
				
				campos.setProperty("ESTSEGFINAL", estoqueSegFinal);
				campos.setProperty("ESTSEG", estoqueSeg);
			}
		}
	}
	
	/**
	 * Pending order placed in a period; tipo becomes TIPMOV in TGFPPD, and dtPrevisao is null for
	 * sales.
	 */
	private class Pedido {
		BigDecimal nuNota;
		BigDecimal sequencia;
		BigDecimal qtde;
		Timestamp dtPrevisao;
		String tipo;
		String numPedido2;
		
		public Pedido(String tipo, BigDecimal nuNota, BigDecimal sequencia, BigDecimal qtde, Timestamp dtPrevisao, String numPedido2) {
			this.tipo = tipo;
			this.nuNota = nuNota;
			this.sequencia = sequencia;
			this.qtde = qtde;
			this.dtPrevisao = dtPrevisao;
			this.numPedido2 = numPedido2;
		}
	}
	
	/**
	 * Untyped name-to-value map for product, period and calculated fields. asBigDecimal casts, so
	 * a value of another type throws ClassCastException. asBigDecimalOrZero reads absent values as
	 * zero, asBoolean unboxes and throws on an absent value, and columnsName returns the live key
	 * set, whose order is not fixed.
	 */
	private class Campos {
		Map dados;
		
		public Campos() {
			dados = new HashMap();
		}
		
		public void setProperty(String name, Object value) {
			dados.put(name, value);
		}
		
		public BigDecimal asBigDecimal(String prop) {
			return (BigDecimal) getProperty(prop);
		}
		
		public BigDecimal asBigDecimalOrZero(String prop) {
			return BigDecimalUtil.getValueOrZero((BigDecimal) getProperty(prop));
		}
		
		public int asInt(String prop) {
			BigDecimal b = asBigDecimal(prop);
			return b == null ? 0 : b.intValue();
		}
		
		public boolean asBoolean(String prop) {
			return ((Boolean) getProperty(prop)).booleanValue();
		}
		
		public Object getProperty(String name) {
			return dados.get(name);
		}
		
		public Set<String> columnsName() {
			return dados.keySet();
		}
	}

	/**
	 * Seasonality entry. calcularPeriodosProjecao fills the type code, start and end dates and
	 * percentage, while the product code is kept as the key of the grouping map.
	 */
	class Sazonalidade {
		BigDecimal codProd;
		BigDecimal codTipSaz;
		Timestamp dtInicio;
		Timestamp dtFim;
		BigDecimal percentual;
		String observacao;
		
		
		public BigDecimal getCodProd() {
			return codProd;
		}
		public void setCodProd(BigDecimal codProd) {
			this.codProd = codProd;
		}
		public BigDecimal getCodTipSaz() {
			return codTipSaz;
		}
		public void setCodTipSaz(BigDecimal codTipSaz) {
			this.codTipSaz = codTipSaz;
		}
		public Timestamp getDtInicio() {
			return dtInicio;
		}
		public void setDtInicio(Timestamp dtInicio) {
			this.dtInicio = dtInicio;
		}
		public Timestamp getDtFim() {
			return dtFim;
		}
		public void setDtFim(Timestamp dtFim) {
			this.dtFim = dtFim;
		}
		public BigDecimal getPercentual() {
			return percentual;
		}
		public void setPercentual(BigDecimal percentual) {
			this.percentual = percentual;
		}
		public String getObservacao() {
			return observacao;
		}
		public void setObservacao(String observacao) {
			this.observacao = observacao;
		}
	}
	
	/**
	 * Sales of one product in one configured turnover period. qtdVendas starts at zero, so a
	 * period without sales still adds its working days to the average.
	 */
	private class InformacaoPeriodoGiro {
		PlanejamentoCompraKIAConfigUtil.PeriodoGiro periodo;
		BigDecimal qtdVendas;
		public InformacaoPeriodoGiro(PlanejamentoCompraKIAConfigUtil.PeriodoGiro periodo) {
			this.periodo = periodo;
			this.qtdVendas = BigDecimal.ZERO;
		}
	}
	
	/**
	 * Collects TGFPCP rows column by column, one list per metric appended in row order, so
	 * position k of each list belongs to the k-th period. buildElement turns one metric, chosen by
	 * a key from 1 to 15, into a line with a label and values named periodo1 to periodoN. Any
	 * other key gives a line with no values.
	 */
	static class AtributosPeriodo {
		Collection<Timestamp> dtIni;
		Collection<BigDecimal> estFisico;
		Collection<BigDecimal> pedVendPend;
		Collection<BigDecimal> pedCompPend;
		Collection<BigDecimal> pedComplementar;
		Collection<BigDecimal> estoqueDisponivel;
		Collection<BigDecimal> girMedioEstendido;
		Collection<BigDecimal> sazonalidadeMedia;
		Collection<BigDecimal> sazonalidade;
		Collection<BigDecimal> demandaAjustada;
		Collection<BigDecimal> estoqueFinal;
		Collection<BigDecimal> estoqueSeguranca;
		Collection<BigDecimal> estoqueSegurancaFinal;
		Collection<BigDecimal> estoqueSegurancaFinalDias;
		Collection<BigDecimal> estoqueSegurancaFinalSemana;
		Collection<String> tipo;
		
		public AtributosPeriodo() {
			this.dtIni = new ArrayList<Timestamp>();
			this.estFisico = new ArrayList<BigDecimal>();
			this.pedVendPend = new ArrayList<BigDecimal>();
			this.pedCompPend = new ArrayList<BigDecimal>();
			this.pedComplementar = new ArrayList<BigDecimal>();
			this.estoqueDisponivel = new ArrayList<BigDecimal>();
			this.girMedioEstendido = new ArrayList<BigDecimal>();
			this.sazonalidadeMedia = new ArrayList<BigDecimal>();
			this.sazonalidade = new ArrayList<BigDecimal>();
			this.demandaAjustada = new ArrayList<BigDecimal>();
			this.estoqueFinal = new ArrayList<BigDecimal>();
			this.estoqueSeguranca = new ArrayList<BigDecimal>();
			this.estoqueSegurancaFinal = new ArrayList<BigDecimal>();
			this.estoqueSegurancaFinalDias = new ArrayList<BigDecimal>();
			this.estoqueSegurancaFinalSemana = new ArrayList<BigDecimal>();
			this.tipo = new ArrayList<String>();
		}
		
		public void loadByResultSet(ResultSet rset) throws SQLException {
			// The first line shows each period's end date, taken from DTFINAL.
			this.dtIni.add(rset.getTimestamp("DTFINAL"));
			this.estFisico.add(rset.getBigDecimal("ESTFISICO"));
			this.pedVendPend.add(rset.getBigDecimal("PEDVENPEN"));
			this.pedCompPend.add(rset.getBigDecimal("PEDCOMPEN"));
			this.pedComplementar.add(rset.getBigDecimal("PEDCOMPLE"));
			this.estoqueDisponivel.add(rset.getBigDecimal("ESTDISPON"));
			this.girMedioEstendido.add(rset.getBigDecimal("GIROMEDEST"));
			this.sazonalidadeMedia.add(rset.getBigDecimal("SAZOMEDIA"));
			this.sazonalidade.add(rset.getBigDecimal("SAZONALIDADE"));
			this.demandaAjustada.add(rset.getBigDecimal("DEMANDAAJU"));
			this.estoqueFinal.add(rset.getBigDecimal("ESTFINAL"));
			this.estoqueSeguranca.add(rset.getBigDecimal("ESTSEG"));
			this.estoqueSegurancaFinal.add(rset.getBigDecimal("ESTSEGFINAL"));
			this.estoqueSegurancaFinalDias.add(rset.getBigDecimal("ESTSEGFINALDIAS"));
			this.estoqueSegurancaFinalSemana.add(rset.getBigDecimal("ESTSEGFINALSEMA"));
			this.tipo.add(rset.getString("TIPOPERIODO"));
		}
		
		public Element buildElement(int chave) throws Exception {
			Element element = new Element("linha");
			
			int i = 1;
			
			switch (chave) {
				case 1: {
					XMLUtils.addContentElement(element, "label", "Data final");
					SimpleDateFormat sdt = new SimpleDateFormat("dd/MM/yyyy");
					for (Timestamp dt: dtIni) {
						XMLUtils.addContentElement(element, new StringBuilder("periodo").append(i).toString(), sdt.format(dt));
						i++;
					}
					break;
				}
				case 2: {
					XMLUtils.addContentElement(element, "label", "Estoque inicial");
					for (BigDecimal value: estFisico) {
						XMLUtils.addContentElement(element, new StringBuilder("periodo").append(i).toString(), BigDecimalUtil.toCurrency(value));
						i++;
					}
					break;
				}
				case 3: {
					XMLUtils.addContentElement(element, "label", "Pedidos de venda pendente");
					for (BigDecimal value: pedVendPend) {
						XMLUtils.addContentElement(element, new StringBuilder("periodo").append(i).toString(), BigDecimalUtil.toCurrency(value));
						i++;
					}
					break;
				}
				case 4: {
					XMLUtils.addContentElement(element, "label", "Pedidos de compra pendente");
					for (BigDecimal value: pedCompPend) {
						XMLUtils.addContentElement(element, new StringBuilder("periodo").append(i).toString(), BigDecimalUtil.toCurrency(value));
						i++;
					}
					break;
				}
				case 5: {
					XMLUtils.addContentElement(element, "label", "Pedido complementar");
					for (BigDecimal value: pedComplementar) {
						XMLUtils.addContentElement(element, new StringBuilder("periodo").append(i).toString(), BigDecimalUtil.toCurrency(value));
						i++;
					}
					break;
				}
				case 6: {
					XMLUtils.addContentElement(element, "label", "Estoque disponível");
					for (BigDecimal value: estoqueDisponivel) {
						XMLUtils.addContentElement(element, new StringBuilder("periodo").append(i).toString(), BigDecimalUtil.toCurrency(value));
						i++;
					}
					break;
				}
				case 7: {
					XMLUtils.addContentElement(element, "label", "Giro médio estendido");
					for (BigDecimal value: girMedioEstendido) {
						XMLUtils.addContentElement(element, new StringBuilder("periodo").append(i).toString(), BigDecimalUtil.toCurrency(value));
						i++;
					}
					break;
				}
				case 8: {
					XMLUtils.addContentElement(element, "label", "% Sazonalidade media");
					for (BigDecimal value: sazonalidadeMedia) {
						// The two seasonality lines show the raw decimal with a comma separator
						// and null as 0, while the other numeric lines go through
						// BigDecimalUtil.toCurrency.
						XMLUtils.addContentElement(element, new StringBuilder("periodo").append(i).toString(), BigDecimalUtil.getValueOrZero(value).toString().replace('.', ','));
						i++;
					}
					break;
				}
				case 9: {
					XMLUtils.addContentElement(element, "label", "Sazonalidade");
					for (BigDecimal value: sazonalidade) {
						XMLUtils.addContentElement(element, new StringBuilder("periodo").append(i).toString(), BigDecimalUtil.getValueOrZero(value).toString().replace('.', ','));
						i++;
					}
					break;
				}
				case 10: {
					XMLUtils.addContentElement(element, "label", "Demanda ajustada");
					for (BigDecimal value: demandaAjustada) {
						XMLUtils.addContentElement(element, new StringBuilder("periodo").append(i).toString(), BigDecimalUtil.toCurrency(value));
						i++;
					}
					break;
				}
				case 11: {
					XMLUtils.addContentElement(element, "label", "Estoque final");
					for (BigDecimal value: estoqueFinal) {
						XMLUtils.addContentElement(element, new StringBuilder("periodo").append(i).toString(), BigDecimalUtil.toCurrency(value));
						i++;
					}
					break;
				}
				case 12: {
					XMLUtils.addContentElement(element, "label", "Estoque segurança");
					for (BigDecimal value: estoqueSeguranca) {
						XMLUtils.addContentElement(element, new StringBuilder("periodo").append(i).toString(), BigDecimalUtil.toCurrency(value));
						i++;
					}
					break;
				}
				case 13: {
					XMLUtils.addContentElement(element, "label", "Estoque final - segurança");
					for (BigDecimal value: estoqueSegurancaFinal) {
						XMLUtils.addContentElement(element, new StringBuilder("periodo").append(i).toString(), BigDecimalUtil.toCurrency(value));
						i++;
					}
					break;
				}
				case 14: {
					XMLUtils.addContentElement(element, "label", "Estoque segurança final (dias)");
					for (BigDecimal value: estoqueSegurancaFinalDias) {
						XMLUtils.addContentElement(element, new StringBuilder("periodo").append(i).toString(), BigDecimalUtil.toCurrency(value));
						i++;
					}
					break;
				}
				case 15: {
					XMLUtils.addContentElement(element, "label", "Estoque segurança final (semana)");
					for (BigDecimal value: estoqueSegurancaFinalSemana) {
						XMLUtils.addContentElement(element, new StringBuilder("periodo").append(i).toString(), BigDecimalUtil.toCurrency(value));
						i++;
					}
					break;
				}
			}
			return element;
		}
	}
	
	/**
	 * Deferred formula for one product total, evaluated by avaliarCamposCalculados.
	 */
	public interface CampoCalculadoProduto {
		public Object getValor() throws Exception;			
	}
	
}
