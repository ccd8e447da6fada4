/*
 * Computes the money figures of a commercial proposal, identified by project number and version,
 * and keeps its stored records in step: per-item discounted FOB price, purchase taxes, CIF cost
 * with internment, final price with margin and sales taxes, spare cost folded into equipment
 * items, then header totals, commissions and net profit. Most item calculations come in pairs: a
 * DynamicVO overload copies fields into an ItemKitPropostaComercial holder, calls the holder
 * overload that does the arithmetic, and writes the results back. The CIF step runs the
 * purchase-tax step first. Instances come from build(), which stores the entity facade and the
 * dollar price table code that later methods share. Some methods set JapeSession flags before
 * changing entities, and every method that takes a JdbcWrapper from the facade closes that session
 * in a finally block.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.List;

import org.jdom.Element;

public class CalculoPrecosCustosHelper {

	/**
	 * Key strings shared through the session or client events; in this class only the item-kit
	 * listener, delete-rateio and proposal listener IGNORAR keys are set, each to Boolean.TRUE,
	 * before entities are changed.
	 */
	public static final String CLIENT_EVENT_CONFIRMA_DELETE_RATEIO = "br.com.meldaria.mgecom.confirma.delecao.rateio";
	public static final String IGNORAR_DELETE_RATEIO_ALTERACAO_EQUIPAMENTO = "ignorar.delete.rateio.alteracao.equipamento";
	public static final String IGNORAR_PROCESSAMENTO_LISTENER_ITEM_KIT = "ignorar.processamento.listener.item.kit";
	public static final String IGNORAR_PROCESSAMENTO_LISTENER_PROPOSTA_COMERCIAL = "ignorar.processamento.listener.proposta.comercial";
	public static final String IGNORAR_PROCESSAMENTO_LISTENER_KIT_PROPOSTA_COMERCIAL = "ignorar.processamento.listener.kit.proposta.comercial";
	public static final String IGNORAR_PROCESSAMENTO_LISTENER_FINANCEIRO_PROPOSTA_COMERCIAL = "ignorar.processamento.listener.financeiro.proposta.comercial";
	public static final String NIVEL_ACESSO_DIRETORIA_COMERCIAL = "D";
	public static final String NIVEL_ACESSO_DIRETORIA = "G";
	public static final String GERANDO_PEDIDO_PROPOSTA_COMERCIAL = "gerando.pedido.proposta.comercial";
	
	
	/**
	 * Descrições padrões de Kit para a importação dos itens de Proposta Comercial
	 */
	public static final String DESC_KIT_EQUIPAMENTO = "Equipamentos";
	public static final String DESC_KIT_OUTROS_CUSTOS = "Outros Custos";
	public static final String DESC_KIT_GARANTIA_SOFTWARE = "Garantia - Software";
	public static final String DESC_KIT_SPARE_HARDWARE = "Spare - Hardware";
	public static final String DESC_KIT_TREINAMENTO = "Treinamento";
	public static final String DESC_KIT_INSTALACAO = "Instalação";

	/**
	 * Tipo dos Kits para a importação dos itens de Proposta Comercial
	 */
	public static final String KIT_OUTROS_CUSTOS = "O";
	/**
	 * These codes are matched against the TIPKIT field: distribuirCustos processes only
	 * KIT_EQUIPAMENTO items, and calculaValorUnitItemKit sends KIT_OUTROS_CUSTOS items down the
	 * CIF-only path instead of the price-table lookup.
	 */
	public static final String KIT_GARANTIA_SOFTWARE = "S";
	public static final String KIT_SPARE_HARDWARE = "H";
	public static final String KIT_EQUIPAMENTO = "E";
	public static final String KIT_TREINAMENTO = "T";
	public static final String KIT_INSTALACAO = "I";


	/**
	 * Format template with a single %s for the product code; calculaValorUnitItemKit throws it
	 * when the dollar price row has no AD_VLRVENDADESC value.
	 */
	private static final String ERRO_PRODUTO_VLRVENDADESC = "Produto '%s' não possui o campo 'VLRVENDADESC' informado na tabela de preço.\nNão será possível incluí-lo.";

	/**
	 * The code is put into the template with String.format, so a null code shows as the text null
	 * instead of failing.
	 */
	public static String getErroVlrVendaDesc(BigDecimal codProd) {
		return String.format(ERRO_PRODUTO_VLRVENDADESC, codProd);
	}

	/**
	 * Holds the header values the item calculations need: vlrMoeda scales item prices into the
	 * final currency, and nuProjeto and versaoProjeto only feed the spare-cost query; -1 and the
	 * empty string are the defaults for values not copied in.
	 */
	public static class CabecalhoPropostaComercial {

		public BigDecimal nuProjeto = BigDecimal.valueOf(-1);
		public String versaoProjeto = "";
		public BigDecimal vlrMoeda = BigDecimal.ZERO;
	}

	/**
	 * Mutable holder for one kit item, passed between the calculation methods and changed in
	 * place. Numeric fields start at zero, so any field a wrapper does not copy in adds zero to
	 * the sums and multiplies results to zero. Each wrapper fills only the inputs its step reads
	 * and copies back only the outputs that step writes.
	 */
	public static class ItemKitPropostaComercial {

		public BigDecimal percCSSL = BigDecimal.ZERO;
		public String codNBM = "";
		public BigDecimal codProd = BigDecimal.ZERO;
		public BigDecimal vlrTotImpostosCom = BigDecimal.ZERO;
		public BigDecimal vlrImpostosCom = BigDecimal.ZERO;
		public BigDecimal percImpostosCom = BigDecimal.ZERO;
		public BigDecimal aliqICMS = BigDecimal.ZERO;
		public BigDecimal vlrUnitICMS = BigDecimal.ZERO;
		public BigDecimal percCofins = BigDecimal.ZERO;
		public BigDecimal vlrUnitCofins = BigDecimal.ZERO;
		public BigDecimal percPIS = BigDecimal.ZERO;
		public BigDecimal vlrUnitPIS = BigDecimal.ZERO;
		public BigDecimal aliqII = BigDecimal.ZERO;
		public BigDecimal vlrUnitII = BigDecimal.ZERO;
		public BigDecimal aliqIPI = BigDecimal.ZERO;
		public BigDecimal vlrUnitIPI = BigDecimal.ZERO;
		public BigDecimal percFrete = BigDecimal.ZERO;
		public BigDecimal vlrUnitFrete = BigDecimal.ZERO;
		public BigDecimal vlrTotCIF = BigDecimal.ZERO;
		public BigDecimal vlrTotInternacao = BigDecimal.ZERO;
		public BigDecimal vlrInternacao = BigDecimal.ZERO;
		public BigDecimal percInternacao = BigDecimal.ZERO;
		public BigDecimal percDesc = BigDecimal.ZERO;
		public BigDecimal vlrTotFOB = BigDecimal.ZERO;
		public BigDecimal vlrTotDesc = BigDecimal.ZERO;
		public BigDecimal vlrDesconto = BigDecimal.ZERO;
		public BigDecimal vlrUnitFOBDesc = BigDecimal.ZERO;
		public BigDecimal vlrUnitFOB = BigDecimal.ZERO;
		public BigDecimal vlrTotFinalArred = BigDecimal.ZERO;
		public BigDecimal vlrUnitFinalArred = BigDecimal.ZERO;
		public BigDecimal vlrUnitComSpare = BigDecimal.ZERO;
		public BigDecimal vlrTotComSpare = BigDecimal.ZERO;
		/**
		 * -1 defaults for the kit and item sequences; refazVlrFinalItemKit sends these values to
		 * the spare-cost query, so a caller using the holder overload directly must set them.
		 */
		public BigDecimal seqItem = BigDecimal.valueOf(-1);
		public BigDecimal seqKit = BigDecimal.valueOf(-1);
		public BigDecimal percMargemProp = BigDecimal.ZERO;
		public BigDecimal percImpostosVen = BigDecimal.ZERO;
		public BigDecimal vlrUnitComMargem = BigDecimal.ZERO;
		public BigDecimal vlrUnitCIF = BigDecimal.ZERO;
		public BigDecimal vlrUnitFinal = BigDecimal.ZERO;
		public BigDecimal vlrImpostosVen = BigDecimal.ZERO;
		public BigDecimal vlrTotImpostosVen = BigDecimal.ZERO;
		public BigDecimal qtd = BigDecimal.ZERO;
		public BigDecimal vlrMargem = BigDecimal.ZERO;
		public BigDecimal vlrTotMargem = BigDecimal.ZERO;
		public BigDecimal vlrTotFinal = BigDecimal.ZERO;
		public BigDecimal vlrTotComMargem = BigDecimal.ZERO;
		public String tipKit = "";
		/**
		 * The DynamicVO wrappers set this to true when Produto.USOPROD is anything but "S". It
		 * defaults to false, which makes refazVlrFOBItemKit zero the discounted FOB price.
		 */
		public boolean isProduto;
	}

	/**
	 * 64-digit HALF_UP context used for the FOB subtraction and the discount division. Dividing
	 * with a MathContext keeps BigDecimal.divide from throwing ArithmeticException on a
	 * non-terminating quotient such as 1/3.
	 */
	private static MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
	/**
	 * Facade filled by build(); the methods that read this field share it, while some methods
	 * fetch their own facade into a local variable of the same name.
	 */
	private EntityFacade dwfFacade;
	/**
	 * Code of the dollar purchase price table read from the com.tab.preco.compra.dolar parameter;
	 * calculaValorUnitItemKit calls doubleValue() on it and queries prices only when it is above
	 * zero, so the field must not be null.
	 */
	private BigDecimal codTabDolar;

	/**
	 * Cria o helper, carregando a fachada de entidades e a tabela de preço em dólar
	 * 
	 * @throws Exception
	 */
	public static CalculoPrecosCustosHelper build() throws Exception {
		// Only way to get an instance, because the constructor is private; the parameter is cast
		// to BigDecimal, so a parameter of another type fails here with ClassCastException.
		CalculoPrecosCustosHelper helper = new CalculoPrecosCustosHelper();
		helper.dwfFacade = EntityFacadeFactory.getDWFFacade();
		helper.codTabDolar = BigDecimalUtil.getValueOrZero((BigDecimal) br.com.meldaria.modelcore.util.MGECoreParameter.getParameter("com.tab.preco.compra.dolar"));
		return helper;
	}

	/**
	 * Private so that callers go through build(); an instance made any other way would have a null
	 * facade and price table code.
	 */
	private CalculoPrecosCustosHelper() {
	}

	
	/**
	 * Distribui custos entre equipamentos e packs acessórios
	 * 
	 * @param nuProjeto
	 * @param versaoProjeto
	 * @throws Exception
	 */
	public void distribuirCustos(BigDecimal nuProjeto, String versaoProjeto) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql queCustoIncorporar = null;
		try {
			// Seta flags no session para indicar para os eventos que o processamento deve
			// ignorar os eventos dos mesmos
			JapeSession.putProperty(IGNORAR_PROCESSAMENTO_LISTENER_ITEM_KIT, Boolean.TRUE);
			JapeSession.putProperty(CalculoPrecosCustosHelper.IGNORAR_DELETE_RATEIO_ALTERACAO_EQUIPAMENTO, Boolean.TRUE);
			// Distribui custos entre equipamentos e packs acessórios
			FinderWrapper finderItemsKit = new FinderWrapper("ItemKitPropostaComercial", "this.NUPROJETO = ? and this.VERSAOPROJETO = ? and this.TIPKIT = ?");
			finderItemsKit.setFinderArguments(new Object[] { nuProjeto, versaoProjeto, KIT_EQUIPAMENTO });
			// Loads every equipment-kit item of the given project version; the loop below updates
			// each one and does nothing when the collection is empty.
			Collection<PersistentLocalEntity> itensKit = dwfFacade.findByDynamicFinder(finderItemsKit);
			jdbc = dwfFacade.getJdbcWrapper();
			// The SQL text is loaded from the queCustoIncorporar.sql resource next to this class;
			// reusing statements lets the one prepared statement serve all loop iterations with
			// new named parameters.
			queCustoIncorporar = new NativeSql(jdbc, getClass(), "queCustoIncorporar.sql");
			queCustoIncorporar.setReuseStatements(true);
			for (PersistentLocalEntity itemKit : itensKit) {
				DynamicVO itemKitVO = (DynamicVO) itemKit.getValueObject();
				queCustoIncorporar.setNamedParameter("NUPROJETO", itemKitVO.getProperty("NUPROJETO"));
				queCustoIncorporar.setNamedParameter("VERSAOPROJETO", itemKitVO.getProperty("VERSAOPROJETO"));
				queCustoIncorporar.setNamedParameter("SEQKIT", itemKitVO.getProperty("SEQKIT"));
				queCustoIncorporar.setNamedParameter("SEQITEM", itemKitVO.getProperty("SEQITEM"));
				ResultSet rsetCustoIncorporar = queCustoIncorporar.executeQuery();
				try {
					// Spare cost is added only when the query returns a row with a non-zero
					// VLRCUSTO. Example: VLRTOTFINAL 1000, VLRCUSTO 200, QTD 4 gives
					// VLRTOTCOMSPARE 1200 and VLRUNITCOMSPARE 1200 / 4 = 300.00. The unit value
					// divides by QTD in double arithmetic, so QTD is assumed non-zero on this
					// path.
					if (rsetCustoIncorporar.next() && BigDecimalUtil.getValueOrZero(rsetCustoIncorporar.getBigDecimal("VLRCUSTO")).compareTo(BigDecimal.ZERO) != 0) {
						itemKitVO.setProperty("VLRTOTCOMSPARE", itemKitVO.asBigDecimalOrZero("VLRTOTFINAL").add(rsetCustoIncorporar.getBigDecimal("VLRCUSTO")));
						itemKitVO.setProperty("VLRUNITCOMSPARE", BigDecimalUtil.getRounded(
								(itemKitVO.asBigDecimalOrZero("VLRTOTFINAL").doubleValue() + rsetCustoIncorporar.getBigDecimal("VLRCUSTO").doubleValue()) / itemKitVO.asBigDecimalOrZero("QTD").doubleValue(), 2));
					} else {
						// Without spare cost, the com-spare totals simply mirror the final totals.
						itemKitVO.setProperty("VLRTOTCOMSPARE", itemKitVO.getProperty("VLRTOTFINAL"));
						itemKitVO.setProperty("VLRUNITCOMSPARE", itemKitVO.getProperty("VLRUNITFINAL"));
					}
					// The rounded final fields are overwritten with the com-spare values, so
					// whatever they held before this method is lost.
					itemKitVO.setProperty("VLRUNITFINALARRED", itemKitVO.getProperty("VLRUNITCOMSPARE"));
					itemKitVO.setProperty("VLRTOTFINALARRED", itemKitVO.getProperty("VLRTOTCOMSPARE"));
					// Pushes the changed value object back into the entity; the session flags set
					// above are there so listeners on this entity skip their own processing.
					itemKit.setValueObject((EntityVO) itemKitVO);
				} finally {
					// The result set is closed on every iteration, while the reused statement
					// stays open until the outer finally.
					JdbcUtils.closeResultSet(rsetCustoIncorporar);
				}
			}
		} finally {
			// The statement is released before the session that owns it is closed; both calls run
			// even when the finder or a query fails.
			NativeSql.releaseResources(queCustoIncorporar);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Recalcula o valor de cada rateio dos itens de kit após alterar valor
	 * da proposta comercial
	 * 
	 * @throws Exception
	 */
	public void refazValorRateio(DynamicVO itemKitVO, BigDecimal vlrTotFinalOld) throws Exception {
		// Holds the last allocation row visited, which absorbs any rounding difference after the
		// loop.
		PersistentLocalEntity ultimoRateio = null;
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		// Selects the item's allocation rows with TIPO = the item's TIPKIT and CHAVE = its
		// SEQITEM, only those marked RATEADO = 'S' and with a non-zero PERCRATEIO.
		FinderWrapper finderRateios = new FinderWrapper("RateioPropostaComercial",
				"this.NUPROJETO = ? and this.VERSAOPROJETO = ? and this.TIPO = ? and this.CHAVE = ? and this.RATEADO = 'S' and this.PERCRATEIO <> 0");
		finderRateios.setFinderArguments(new Object[] { itemKitVO.getProperty("NUPROJETO"), itemKitVO.getProperty("VERSAOPROJETO"), itemKitVO.getProperty("TIPKIT"),
				itemKitVO.getProperty("SEQITEM") });
		Collection<PersistentLocalEntity> rateios = dwfFacade.findByDynamicFinder(finderRateios);
		BigDecimal totalRateado = BigDecimal.ZERO;
		BigDecimal percRateio = BigDecimal.ZERO;
		BigDecimal totalRatAnterior = BigDecimal.ZERO;
		// Each row is recalculated as VLRTOTFINAL * PERCRATEIO / 100 rounded to 2 places, while
		// the old row values and the new ones are summed separately.
		for (PersistentLocalEntity rateio : rateios) {
			DynamicVO rateioVO = (DynamicVO) rateio.getValueObject();
			totalRatAnterior = totalRatAnterior.add(rateioVO.asBigDecimalOrZero("VLRRATEIO"));
			// Refaz o valor do rateio de acordo com o percentual de rateio
			rateioVO.setProperty("VLRRATEIO",
					BigDecimalUtil.getRounded(itemKitVO.asBigDecimalOrZero("VLRTOTFINAL").doubleValue() * rateioVO.asBigDecimalOrZero("PERCRATEIO").doubleValue() / 100, 2));
			totalRateado = totalRateado.add(rateioVO.asBigDecimalOrZero("VLRRATEIO"));
			percRateio = percRateio.add(rateioVO.asBigDecimalOrZero("PERCRATEIO"));
			rateio.setValueObject((EntityVO) rateioVO);
			ultimoRateio = rateio;
		}
		// Ajusta o valor total do rateio
		if ((totalRatAnterior.compareTo(vlrTotFinalOld) == 0) && (totalRateado.compareTo(BigDecimal.ZERO) > 0) && (totalRateado.compareTo(itemKitVO.asBigDecimalOrZero("VLRTOTFINAL")) != 0)) {
			DynamicVO ultimoRateioVO = (DynamicVO) ultimoRateio.getValueObject();
			// Either branch brings the row sum to exactly VLRTOTFINAL: add the shortfall when the
			// total is larger, otherwise subtract the excess.
			if (itemKitVO.asBigDecimalOrZero("VLRTOTFINAL").compareTo(totalRateado) > 0) {
				ultimoRateioVO.setProperty("VLRRATEIO", ultimoRateioVO.asBigDecimalOrZero("VLRRATEIO").add(itemKitVO.asBigDecimalOrZero("VLRTOTFINAL").subtract(totalRateado)));
			} else {
				ultimoRateioVO.setProperty("VLRRATEIO", ultimoRateioVO.asBigDecimalOrZero("VLRRATEIO").subtract(totalRateado.subtract(itemKitVO.asBigDecimalOrZero("VLRTOTFINAL"))));
			}
			ultimoRateio.setValueObject((EntityVO) ultimoRateioVO);
		}
	}

	/**
	 * Recalcula o valor de cada rateio dos itens financeiro após alterar a despesa
	 * da proposta comercial
	 * 
	 * @throws Exception
	 */
	public void refazValorRateioFinanceiro(DynamicVO itemFinanceiroVO, BigDecimal vlrDespOld, BigDecimal vlrMoeda) throws Exception {
		// Financial counterpart of refazValorRateio. Rows are keyed by the item's TIPFIN and
		// CODNAT, and amounts are converted with vlrMoeda before being split.
		PersistentLocalEntity ultimoRateio = null;
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper finderRateios = new FinderWrapper("RateioPropostaComercial",
				"this.NUPROJETO = ? and this.VERSAOPROJETO = ? and this.TIPO = ? and this.CHAVE = ? and this.RATEADO = 'S' and this.PERCRATEIO <> 0");
		finderRateios.setFinderArguments(new Object[] { itemFinanceiroVO.getProperty("NUPROJETO"), itemFinanceiroVO.getProperty("VERSAOPROJETO"),
				itemFinanceiroVO.getProperty("TIPFIN"), itemFinanceiroVO.getProperty("CODNAT") });
		Collection<PersistentLocalEntity> rateios = dwfFacade.findByDynamicFinder(finderRateios);
		BigDecimal totalRateado = BigDecimal.ZERO;
		BigDecimal totalRatAnterior = BigDecimal.ZERO;
		BigDecimal valorDespesas = BigDecimal.ZERO;
		BigDecimal valorRealAnterior = BigDecimal.ZERO;
		for (PersistentLocalEntity rateio : rateios) {
			DynamicVO rateioVO = (DynamicVO) rateio.getValueObject();
			// The expense value is the same on every pass; it is set inside the loop, so with no
			// rows it stays zero. Example: VLRDESP 1000 and vlrMoeda 5.2 give 5200, and two rows
			// of 50% become 2600.00 each.
			valorDespesas = itemFinanceiroVO.asBigDecimalOrZero("VLRDESP").multiply(vlrMoeda);
			totalRatAnterior = totalRatAnterior.add(rateioVO.asBigDecimalOrZero("VLRRATEIO"));
			// Refaz o valor do rateio de acordo com o percentual de rateio
			rateioVO.setProperty("VLRRATEIO", BigDecimalUtil.getRounded(valorDespesas.doubleValue() * rateioVO.asBigDecimalOrZero("PERCRATEIO").doubleValue() / 100, 2));
			totalRateado = totalRateado.add(rateioVO.asBigDecimalOrZero("VLRRATEIO"));
			rateio.setValueObject((EntityVO) rateioVO);
			ultimoRateio = rateio;
		}
		// Ajusta o valor total do rateio
		valorRealAnterior = vlrDespOld.multiply(vlrMoeda);
		// Same remainder rule as refazValorRateio: adjust the last row only when the old rows
		// covered the whole old expense and the new, non-zero sum differs from the converted
		// expense. It is skipped with no rows, because totalRateado is then zero.
		if ((totalRatAnterior.compareTo(valorRealAnterior) == 0) && (totalRateado.compareTo(BigDecimal.ZERO) > 0) && (totalRateado.compareTo(valorDespesas) != 0)) {
			DynamicVO ultimoRateioVO = (DynamicVO) ultimoRateio.getValueObject();
			if (valorDespesas.compareTo(totalRateado) > 0) {
				ultimoRateioVO.setProperty("VLRRATEIO", ultimoRateioVO.asBigDecimalOrZero("VLRRATEIO").add(valorDespesas.subtract(totalRateado)));
			} else {
				ultimoRateioVO.setProperty("VLRRATEIO", ultimoRateioVO.asBigDecimalOrZero("VLRRATEIO").subtract(totalRateado.subtract(valorDespesas)));
			}
			ultimoRateio.setValueObject((EntityVO) ultimoRateioVO);
		}
	}

	/**
	 * Recalcula os valores totais do cabecalho da proposta comercial
	 * 
	 * @throws Exception
	 */
	public void totalizarPropostaComercial(BigDecimal nuProjeto, String versaoProjeto) throws Exception {
		// Set before the header is changed so the proposal listener skips its own processing of
		// this update; it is not removed by this method.
		JapeSession.putProperty(IGNORAR_PROCESSAMENTO_LISTENER_PROPOSTA_COMERCIAL, Boolean.TRUE);
		// The header is loaded by its two-part primary key, project number and version.
		PersistentLocalEntity cabecalho = dwfFacade.findEntityByPrimaryKey("CabecalhoPropostaComercial", new Object[] { nuProjeto, versaoProjeto });
		DynamicVO cabecalhoVO = (DynamicVO) cabecalho.getValueObject();
		// All five result sets are declared up front so the finally block can close whichever were
		// opened, even when a later query fails.
		ResultSet rsetTotalGeral = null, rsetTotalEquip = null, rsetTotalHARD = null, rsetTotalSOFT = null, rsetTotalCustos = null;
		JdbcWrapper jdbc = null;
		try {
			// Totalizar Geral
			jdbc = dwfFacade.getJdbcWrapper();
			rsetTotalGeral = buildResultSetTotalGeral(nuProjeto, versaoProjeto, jdbc);
			BigDecimal totDescontoGeral = BigDecimal.ZERO;
			BigDecimal totMargemGeral = BigDecimal.ZERO;
			BigDecimal totInternacaoGeral = BigDecimal.ZERO;
			BigDecimal totFobCDesc = BigDecimal.ZERO;
			BigDecimal totImpostosVen = BigDecimal.ZERO;
			// Each total query is read for at most one row; when it returns no row, or a null
			// column, the matching totals stay zero.
			if (rsetTotalGeral.next()) {
				totDescontoGeral = BigDecimalUtil.getValueOrZero(rsetTotalGeral.getBigDecimal("TOTDESCONTO"));
				totMargemGeral = BigDecimalUtil.getValueOrZero(rsetTotalGeral.getBigDecimal("TOTMARGEM"));
				totInternacaoGeral = BigDecimalUtil.getValueOrZero(rsetTotalGeral.getBigDecimal("TOTINTERNACAO"));
				totFobCDesc = BigDecimalUtil.getValueOrZero(rsetTotalGeral.getBigDecimal("TOTFOBCDESC"));
				totImpostosVen = BigDecimalUtil.getValueOrZero(rsetTotalGeral.getBigDecimal("TOTIMPOSTOSVEN"));
			}
			// Totalizar Equipamentos
			rsetTotalEquip = buildResultSetTotalEquip(nuProjeto, versaoProjeto, jdbc);
			BigDecimal totalFOBEquip = BigDecimal.ZERO;
			BigDecimal totalCIFEquip = BigDecimal.ZERO;
			BigDecimal totalMargemEquip = BigDecimal.ZERO;
			BigDecimal totalComSpareEquip = BigDecimal.ZERO;
			BigDecimal totalArredEquip = BigDecimal.ZERO;
			if (rsetTotalEquip.next()) {
				totalFOBEquip = BigDecimalUtil.getValueOrZero(rsetTotalEquip.getBigDecimal("TOTALFOB"));
				totalCIFEquip = BigDecimalUtil.getValueOrZero(rsetTotalEquip.getBigDecimal("TOTALCIF"));
				totalMargemEquip = BigDecimalUtil.getValueOrZero(rsetTotalEquip.getBigDecimal("TOTALMARGEM"));
				totalComSpareEquip = BigDecimalUtil.getValueOrZero(rsetTotalEquip.getBigDecimal("TOTALCOMSPARE"));
				totalArredEquip = BigDecimalUtil.getValueOrZero(rsetTotalEquip.getBigDecimal("TOTALARRED"));
			}
			// Totalizar Garantia - Hardware
			rsetTotalHARD = buildResultSetTotalHARD(nuProjeto, versaoProjeto, jdbc);
			BigDecimal totalFOBHard = BigDecimal.ZERO;
			BigDecimal totalCIFHard = BigDecimal.ZERO;
			BigDecimal totalMargemHard = BigDecimal.ZERO;
			if (rsetTotalHARD.next()) {
				totalFOBHard = BigDecimalUtil.getValueOrZero(rsetTotalHARD.getBigDecimal("TOTALFOB"));
				totalCIFHard = BigDecimalUtil.getValueOrZero(rsetTotalHARD.getBigDecimal("TOTALCIF"));
				totalMargemHard = BigDecimalUtil.getValueOrZero(rsetTotalHARD.getBigDecimal("TOTALMARGEM"));
			}
			// Totalizar Garantia - Software
			rsetTotalSOFT = buildResultSetTotalSOFT(nuProjeto, versaoProjeto, jdbc);
			BigDecimal totalFOBSoft = BigDecimal.ZERO;
			BigDecimal totalCIFSoft = BigDecimal.ZERO;
			BigDecimal totalMargemSoft = BigDecimal.ZERO;
			if (rsetTotalSOFT.next()) {
				totalFOBSoft = BigDecimalUtil.getValueOrZero(rsetTotalSOFT.getBigDecimal("TOTALFOB"));
				totalCIFSoft = BigDecimalUtil.getValueOrZero(rsetTotalSOFT.getBigDecimal("TOTALCIF"));
				totalMargemSoft = BigDecimalUtil.getValueOrZero(rsetTotalSOFT.getBigDecimal("TOTALMARGEM"));
			}
			// Totalizar Outros Custos
			rsetTotalCustos = buildResultSetTotalCustos(nuProjeto, versaoProjeto, jdbc);
			BigDecimal totalCIFCustos = BigDecimal.ZERO;
			BigDecimal totalMargemCustos = BigDecimal.ZERO;
			if (rsetTotalCustos.next()) {
				totalCIFCustos = BigDecimalUtil.getValueOrZero(rsetTotalCustos.getBigDecimal("TOTALCIF"));
				totalMargemCustos = BigDecimalUtil.getValueOrZero(rsetTotalCustos.getBigDecimal("TOTALMARGEM"));
			}
			// Copies the query totals into the header before the derived totals below read them
			// back from the header.
			cabecalhoVO.setProperty("VLRDESCONTO", totDescontoGeral);
			cabecalhoVO.setProperty("VLRMARGEMPROP", totMargemGeral);
			cabecalhoVO.setProperty("VLRINTERNACAO", totInternacaoGeral);
			cabecalhoVO.setProperty("VLRCUSEQUIPFOB", totalFOBEquip);
			cabecalhoVO.setProperty("VLRGARHARDFOB", totalFOBHard);
			cabecalhoVO.setProperty("VLRGARSOFTFOB", totalFOBSoft);
			cabecalhoVO.setProperty("VLRCUSEQUIPCIF", totalCIFEquip);
			cabecalhoVO.setProperty("VLRGARHARDCIF", totalCIFHard);
			cabecalhoVO.setProperty("VLRGARSOFTCIF", totalCIFSoft);
			cabecalhoVO.setProperty("VLROUTROSCUSCIF", totalCIFCustos);
			cabecalhoVO.setProperty("VLRCUSEQUIPMARGEM", totalMargemEquip);
			cabecalhoVO.setProperty("VLRGARHARDMARGEM", totalMargemHard);
			cabecalhoVO.setProperty("VLRGARSOFTMARGEM", totalMargemSoft);
			cabecalhoVO.setProperty("VLROUTROSCUSMARGEM", totalMargemCustos);
			// VLRTOTALFOB sums the equipment, hardware and software FOB totals; VLRTOTALCIF also
			// includes other costs.
			cabecalhoVO.setProperty("VLRTOTALFOB", cabecalhoVO.asBigDecimalOrZero("VLRCUSEQUIPFOB").add(cabecalhoVO.asBigDecimalOrZero("VLRGARHARDFOB"))
					.add(cabecalhoVO.asBigDecimalOrZero("VLRGARSOFTFOB")));
			cabecalhoVO.setProperty("VLRTOTALCIF", cabecalhoVO.asBigDecimalOrZero("VLRCUSEQUIPCIF").add(cabecalhoVO.asBigDecimalOrZero("VLRGARHARDCIF"))
					.add(cabecalhoVO.asBigDecimalOrZero("VLROUTROSCUSCIF")).add(cabecalhoVO.asBigDecimalOrZero("VLRGARSOFTCIF")));
			// Service values are read from the header as they were entered; this method does not
			// recalculate them.
			BigDecimal vlrTreinamento = cabecalhoVO.asBigDecimalOrZero("VLRTREINAMENTO");
			BigDecimal vlrInstalacao = cabecalhoVO.asBigDecimalOrZero("VLRINSTALACAO");
			BigDecimal vlrViagemNAC = cabecalhoVO.asBigDecimalOrZero("VLRVIAGEMNAC");
			BigDecimal vlrViagemINT = cabecalhoVO.asBigDecimalOrZero("VLRVIAGEMINT");
			BigDecimal vlrGarantiaTecnico = cabecalhoVO.asBigDecimalOrZero("VLRGARANTIATECNICO");
			// VLRTOTAL adds the four margin totals to the five service values, all before
			// conversion by VLRMOEDA.
			cabecalhoVO.setProperty("VLRTOTAL", cabecalhoVO.asBigDecimalOrZero("VLRCUSEQUIPMARGEM").add(cabecalhoVO.asBigDecimalOrZero("VLRGARHARDMARGEM"))
					.add(cabecalhoVO.asBigDecimalOrZero("VLRGARSOFTMARGEM")).add(vlrTreinamento).add(vlrInstalacao).add(vlrViagemNAC).add(vlrViagemINT)
					.add(vlrGarantiaTecnico).add(cabecalhoVO.asBigDecimalOrZero("VLROUTROSCUSMARGEM")));
			// Travel and technician warranty are converted with VLRMOEDA, then training and
			// installation are added, also converted. The service tax is taken off that sum, and
			// converted total CIF is added to give VLRTOTALCUS. Example: services of 100, VLRMOEDA
			// 5 and PERCIMPOSTOSERV 10 give 500 less 50.0000 tax; with CIF 1000, VLRTOTALCUS is
			// 450 + 5000 = 5450.
			BigDecimal vlrViagemGarantia = vlrViagemNAC.add(vlrViagemINT).add(vlrGarantiaTecnico).multiply(cabecalhoVO.asBigDecimalOrZero("VLRMOEDA"));
			BigDecimal vlrServicoReal = vlrViagemGarantia.add(vlrTreinamento.add(vlrInstalacao).multiply(cabecalhoVO.asBigDecimalOrZero("VLRMOEDA")));
			BigDecimal vlrImpostoServico = BigDecimalUtil.getRounded(vlrServicoReal.doubleValue() * cabecalhoVO.asBigDecimalOrZero("PERCIMPOSTOSERV").doubleValue() / 100, 4);
			cabecalhoVO.setProperty("VLRTOTALCUS", vlrServicoReal.subtract(vlrImpostoServico).add(cabecalhoVO.asBigDecimalOrZero("VLRTOTALCIF").multiply(cabecalhoVO.asBigDecimalOrZero("VLRMOEDA"))));
			// The com-spare total adds the converted travel and warranty amount to the equipment
			// total; the rounded total comes from equipment alone.
			cabecalhoVO.setProperty("VLRTOTALCOMSPARE", totalComSpareEquip.add(vlrViagemGarantia));
			cabecalhoVO.setProperty("VLRTOTALARREDONDADO", totalArredEquip);
			// Sales taxes from the general query are converted here, and the commission base below
			// uses this converted value.
			cabecalhoVO.setProperty("VLRIMPOSTOSVEN", totImpostosVen.multiply(cabecalhoVO.asBigDecimalOrZero("VLRMOEDA")));
			BigDecimal vlrTotalArredondado = cabecalhoVO.asBigDecimalOrZero("VLRTOTALARREDONDADO");
			BigDecimal vlrImpostosVen = cabecalhoVO.asBigDecimalOrZero("VLRIMPOSTOSVEN");
			// Five separate commission percentages, each applied to the same base. Example:
			// rounded total 10000, sales taxes 1500 and a percentage of 2 give 8500 * 2 / 100 =
			// 170.00; a zero percentage adds zero.
			BigDecimal valorComissao1 = getValorComissao(vlrTotalArredondado, vlrImpostosVen, cabecalhoVO.asBigDecimalOrZero("PERCCOMISSAO1"));
			BigDecimal valorComissao2 = getValorComissao(vlrTotalArredondado, vlrImpostosVen, cabecalhoVO.asBigDecimalOrZero("PERCCOMISSAO2"));
			BigDecimal valorComissao3 = getValorComissao(vlrTotalArredondado, vlrImpostosVen, cabecalhoVO.asBigDecimalOrZero("PERCCOMISSAO3"));
			BigDecimal valorComissao4 = getValorComissao(vlrTotalArredondado, vlrImpostosVen, cabecalhoVO.asBigDecimalOrZero("PERCCOMISSAO4"));
			BigDecimal valorComissao5 = getValorComissao(vlrTotalArredondado, vlrImpostosVen, cabecalhoVO.asBigDecimalOrZero("PERCCOMISSAO5"));
			cabecalhoVO.setProperty("VLRTOTALCOMISSAO", valorComissao1.add(valorComissao2).add(valorComissao3).add(valorComissao4).add(valorComissao5));
			// VLRTOTALFOB is already net of discount, so FOB + discount rebuilds the gross amount.
			// Example: FOB 900 and discount 100 give 100 / 1000 * 100 = 10.0000%. The guard skips
			// the division when the sum is zero, which leaves the previous percentage in place.
			if ((cabecalhoVO.asBigDecimalOrZero("VLRTOTALFOB").add(cabecalhoVO.asBigDecimalOrZero("VLRDESCONTO"))).doubleValue() != 0) {
				cabecalhoVO.setProperty("PERCDESCONTO", BigDecimalUtil.getRounded(
						cabecalhoVO.asBigDecimalOrZero("VLRDESCONTO").doubleValue() / (cabecalhoVO.asBigDecimalOrZero("VLRTOTALFOB").add(cabecalhoVO.asBigDecimalOrZero("VLRDESCONTO"))).doubleValue() * 100, 4));
			}
			// The internment percentage is measured against the discounted FOB total from the
			// general query, not against the header FOB fields.
			if (totFobCDesc.doubleValue() != 0) {
				cabecalhoVO.setProperty("PERCINTERNACAO", BigDecimalUtil.getRounded(cabecalhoVO.asBigDecimalOrZero("VLRINTERNACAO").doubleValue() / totFobCDesc.doubleValue() * 100, 4));
			}
			// The margin percentage is the margin total over VLRTOTAL, both before currency
			// conversion.
			if (cabecalhoVO.asBigDecimalOrZero("VLRTOTAL").doubleValue() != 0) {
				cabecalhoVO.setProperty("PERCMARGEMPROP", BigDecimalUtil.getRounded(cabecalhoVO.asBigDecimalOrZero("VLRMARGEMPROP").doubleValue() / cabecalhoVO.asBigDecimalOrZero("VLRTOTAL").doubleValue() * 100, 4));
			}
			// A zero amount forces its percentage to zero, which also clears a stale value left
			// when one of the guards above skipped the division.
			if (cabecalhoVO.asBigDecimalOrZero("VLRDESCONTO").doubleValue() == 0) {
				cabecalhoVO.setProperty("PERCDESCONTO", BigDecimal.ZERO);
			}
			if (cabecalhoVO.asBigDecimalOrZero("VLRINTERNACAO").doubleValue() == 0) {
				cabecalhoVO.setProperty("PERCINTERNACAO", BigDecimal.ZERO);
			}
			if (cabecalhoVO.asBigDecimalOrZero("VLRMARGEMPROP").doubleValue() == 0) {
				cabecalhoVO.setProperty("PERCMARGEMPROP", BigDecimal.ZERO);
			}
			// Total converted into the final currency; the net profit percentage below is measured
			// against it.
			cabecalhoVO.setProperty("VLRTOTALREAL", cabecalhoVO.asBigDecimalOrZero("VLRTOTAL").multiply(cabecalhoVO.asBigDecimalOrZero("VLRMOEDA")));
			// Net profit is the rounded total less sales taxes, total cost and total commission; a
			// zero result sets PERCLUCROLIQUIDO to zero instead of dividing.
			cabecalhoVO.setProperty("VLRLUCROLIQUIDOREAL", cabecalhoVO.asBigDecimalOrZero("VLRTOTALARREDONDADO").subtract(cabecalhoVO.asBigDecimalOrZero("VLRIMPOSTOSVEN"))
					.subtract(cabecalhoVO.asBigDecimalOrZero("VLRTOTALCUS")).subtract(cabecalhoVO.asBigDecimalOrZero("VLRTOTALCOMISSAO")));
			if (cabecalhoVO.asBigDecimalOrZero("VLRLUCROLIQUIDOREAL").doubleValue() != 0) {
				cabecalhoVO.setProperty("PERCLUCROLIQUIDO",
						BigDecimalUtil.getRounded(cabecalhoVO.asBigDecimalOrZero("VLRLUCROLIQUIDOREAL").doubleValue() / cabecalhoVO.asBigDecimalOrZero("VLRTOTALREAL").doubleValue() * 100, 4));
			} else {
				cabecalhoVO.setProperty("PERCLUCROLIQUIDO", BigDecimal.ZERO);
			}
			// Writes the updated header back through the entity; the listener flag set at the
			// start keeps that listener from processing this change.
			cabecalho.setValueObject((EntityVO) cabecalhoVO);
		} finally {
			JdbcUtils.closeResultSet(rsetTotalGeral);
			JdbcUtils.closeResultSet(rsetTotalEquip);
			JdbcUtils.closeResultSet(rsetTotalHARD);
			JdbcUtils.closeResultSet(rsetTotalSOFT);
			JdbcUtils.closeResultSet(rsetTotalCustos);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Totaliza outros custos
	 * 
	 * @param nuProjeto
	 * @param versaoProjeto
	 * @throws Exception
	 */
	private ResultSet buildResultSetTotalCustos(BigDecimal nuProjeto, String versaoProjeto, JdbcWrapper jdbc) throws Exception {
		// Runs queTotalCustos.sql for the project version and returns the open ResultSet; the
		// caller closes it and the JDBC session it was opened on.
		NativeSql queTotalCustos = new NativeSql(jdbc, getClass(), "queTotalCustos.sql");
		queTotalCustos.setNamedParameter("NUPROJETO", nuProjeto);
		queTotalCustos.setNamedParameter("VERSAOPROJETO", versaoProjeto);
		ResultSet rsetTotalCustos = queTotalCustos.executeQuery();
		return rsetTotalCustos;
	}

	/**
	 * Totaliza garantia software
	 * 
	 * @param nuProjeto
	 * @param versaoProjeto
	 * @throws Exception
	 */
	private ResultSet buildResultSetTotalSOFT(BigDecimal nuProjeto, String versaoProjeto, JdbcWrapper jdbc) throws Exception {
		// Runs queTotalSOFT.sql for the project version; the caller closes the returned ResultSet
		// and the session.
		NativeSql queTotalSOFT = new NativeSql(jdbc, getClass(), "queTotalSOFT.sql");
		queTotalSOFT.setNamedParameter("NUPROJETO", nuProjeto);
		queTotalSOFT.setNamedParameter("VERSAOPROJETO", versaoProjeto);
		ResultSet rsetTotalSOFT = queTotalSOFT.executeQuery();
		return rsetTotalSOFT;
	}

	/**
	 * Totaliza garantia hardware
	 * 
	 * @param nuProjeto
	 * @param versaoProjeto
	 * @throws Exception
	 */
	private ResultSet buildResultSetTotalHARD(BigDecimal nuProjeto, String versaoProjeto, JdbcWrapper jdbc) throws Exception {
		// Runs queTotalHARD.sql for the project version; the caller closes the returned ResultSet
		// and the session.
		NativeSql queTotalHARD = new NativeSql(jdbc, getClass(), "queTotalHARD.sql");
		queTotalHARD.setNamedParameter("NUPROJETO", nuProjeto);
		queTotalHARD.setNamedParameter("VERSAOPROJETO", versaoProjeto);
		ResultSet rsetTotalHARD = queTotalHARD.executeQuery();
		return rsetTotalHARD;
	}

	/**
	 * Totaliza geral
	 * 
	 * @param nuProjeto
	 * @param versaoProjeto
	 * @throws Exception
	 */
	private ResultSet buildResultSetTotalGeral(BigDecimal nuProjeto, String versaoProjeto, JdbcWrapper jdbc) throws Exception {
		// Runs queTotalGeral.sql for the project version; callers read TOTDESCONTO, TOTMARGEM,
		// TOTINTERNACAO, TOTFOBCDESC and TOTIMPOSTOSVEN from its first row.
		NativeSql queTotalGeral = new NativeSql(jdbc, getClass(), "queTotalGeral.sql");
		queTotalGeral.setNamedParameter("NUPROJETO", nuProjeto);
		queTotalGeral.setNamedParameter("VERSAOPROJETO", versaoProjeto);
		ResultSet rsetTotalGeral = queTotalGeral.executeQuery();
		return rsetTotalGeral;
	}

	/**
	 * Totaliza equipamento
	 * 
	 * @param nuProjeto
	 * @param versaoProjeto
	 * @throws Exception
	 */
	private ResultSet buildResultSetTotalEquip(BigDecimal nuProjeto, String versaoProjeto, JdbcWrapper jdbc) throws Exception {
		// Runs queTotalEquip.sql for the project version; callers read TOTALFOB, TOTALCIF,
		// TOTALMARGEM, TOTALCOMSPARE and TOTALARRED from its first row.
		NativeSql queTotalEquip = new NativeSql(jdbc, getClass(), "queTotalEquip.sql");
		queTotalEquip.setNamedParameter("NUPROJETO", nuProjeto);
		queTotalEquip.setNamedParameter("VERSAOPROJETO", versaoProjeto);
		ResultSet rsetTotalEquip = queTotalEquip.executeQuery();
		return rsetTotalEquip;
	}

	/**
	 * Commission is taken on the rounded total less sales taxes, with the percentage given in
	 * percent and the result rounded to 2 places; both methods that total the header call this
	 * helper.
	 */
	private BigDecimal getValorComissao(BigDecimal vlrTotalArredondado, BigDecimal vlrImpostosVen, BigDecimal percComissao) throws Exception {
		BigDecimal baseComissao = vlrTotalArredondado.subtract(vlrImpostosVen);
		return BigDecimalUtil.getRounded(baseComissao.doubleValue() * percComissao.doubleValue() / 100, 2);
	}

	/**
	 * Recalcula o total geral do cabeçalho da proposta comercial
	 * 
	 * @throws Exception
	 */
	public void recalcularTotalGeralPropostaComercial(DynamicVO cabecalhoVO) throws Exception {
		// Works on the given value object in memory and does not save it, so the caller must
		// persist it. Commissions are computed here from the sales-tax value the object holds on
		// entry, before VLRIMPOSTOSVEN is refreshed at the end.
		BigDecimal vlrTotalArredondado = cabecalhoVO.asBigDecimalOrZero("VLRTOTALARREDONDADO");
		BigDecimal vlrImpostosVen = cabecalhoVO.asBigDecimalOrZero("VLRIMPOSTOSVEN");
		BigDecimal valorComissao1 = getValorComissao(vlrTotalArredondado, vlrImpostosVen, cabecalhoVO.asBigDecimalOrZero("PERCCOMISSAO1"));
		BigDecimal valorComissao2 = getValorComissao(vlrTotalArredondado, vlrImpostosVen, cabecalhoVO.asBigDecimalOrZero("PERCCOMISSAO2"));
		BigDecimal valorComissao3 = getValorComissao(vlrTotalArredondado, vlrImpostosVen, cabecalhoVO.asBigDecimalOrZero("PERCCOMISSAO3"));
		BigDecimal valorComissao4 = getValorComissao(vlrTotalArredondado, vlrImpostosVen, cabecalhoVO.asBigDecimalOrZero("PERCCOMISSAO4"));
		BigDecimal valorComissao5 = getValorComissao(vlrTotalArredondado, vlrImpostosVen, cabecalhoVO.asBigDecimalOrZero("PERCCOMISSAO5"));
		ResultSet rsetTotalEquip = null, rsetTotalGeral = null;
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfFacade.getJdbcWrapper();
			// Both queries share one session; an unset NUPROJETO is sent as zero through
			// asBigDecimalOrZero.
			rsetTotalEquip = buildResultSetTotalEquip(cabecalhoVO.asBigDecimalOrZero("NUPROJETO"), cabecalhoVO.asString("VERSAOPROJETO"), jdbc);
			rsetTotalGeral = buildResultSetTotalGeral(cabecalhoVO.asBigDecimalOrZero("NUPROJETO"), cabecalhoVO.asString("VERSAOPROJETO"), jdbc);
			// Totalizar Equipamentos
			if (rsetTotalEquip.next()) {
				cabecalhoVO.setProperty("VLRTOTAL",
						cabecalhoVO.asBigDecimalOrZero("VLRCUSEQUIPMARGEM").add(cabecalhoVO.asBigDecimalOrZero("VLRGARHARDMARGEM")).add(cabecalhoVO.asBigDecimalOrZero("VLRGARSOFTMARGEM"))
								.add(cabecalhoVO.asBigDecimalOrZero("VLROUTROSCUSMARGEM")).add(cabecalhoVO.asBigDecimalOrZero("VLRTREINAMENTO")).add(cabecalhoVO.asBigDecimalOrZero("VLRINSTALACAO"))
								.add(cabecalhoVO.asBigDecimalOrZero("VLRVIAGEMNAC")).add(cabecalhoVO.asBigDecimalOrZero("VLRVIAGEMINT")).add(cabecalhoVO.asBigDecimalOrZero("VLRGARANTIATECNICO")));
				cabecalhoVO.setProperty("VLRTOTALREAL", cabecalhoVO.asBigDecimalOrZero("VLRTOTAL").multiply(cabecalhoVO.asBigDecimalOrZero("VLRMOEDA")));
				BigDecimal vlrViagemGarantia = cabecalhoVO.asBigDecimalOrZero("VLRVIAGEMNAC").add(cabecalhoVO.asBigDecimalOrZero("VLRVIAGEMINT"))
						.add(cabecalhoVO.asBigDecimalOrZero("VLRGARANTIATECNICO")).multiply(cabecalhoVO.asBigDecimalOrZero("VLRMOEDA"));
				BigDecimal vlrServicoReal = vlrViagemGarantia
						.add(cabecalhoVO.asBigDecimalOrZero("VLRTREINAMENTO").add(cabecalhoVO.asBigDecimalOrZero("VLRINSTALACAO")).multiply(cabecalhoVO.asBigDecimalOrZero("VLRMOEDA")));
				BigDecimal vlrImpostoServico = BigDecimalUtil.getRounded(vlrServicoReal.doubleValue() * cabecalhoVO.asBigDecimalOrZero("PERCIMPOSTOSERV").doubleValue() / 100, 4);
				cabecalhoVO.setProperty("VLRTOTALCUS",
						vlrServicoReal.subtract(vlrImpostoServico).add(cabecalhoVO.asBigDecimalOrZero("VLRTOTALCIF").multiply(cabecalhoVO.asBigDecimalOrZero("VLRMOEDA"))));
				cabecalhoVO.setProperty("VLRTOTALCOMSPARE", BigDecimalUtil.getValueOrZero(rsetTotalEquip.getBigDecimal("TOTALCOMSPARE")).add(vlrViagemGarantia));
				cabecalhoVO.setProperty("VLRTOTALCOMISSAO", valorComissao1.add(valorComissao2).add(valorComissao3).add(valorComissao4).add(valorComissao5));
				cabecalhoVO.setProperty("VLRLUCROLIQUIDOREAL", cabecalhoVO.asBigDecimalOrZero("VLRTOTALARREDONDADO").subtract(cabecalhoVO.asBigDecimalOrZero("VLRIMPOSTOSVEN"))
						.subtract(cabecalhoVO.asBigDecimalOrZero("VLRTOTALCUS")).subtract(cabecalhoVO.asBigDecimalOrZero("VLRTOTALCOMISSAO")));
				// Reset first so the percentage is zero whenever net profit is zero.
				cabecalhoVO.setProperty("PERCLUCROLIQUIDO", BigDecimal.ZERO);
				if (cabecalhoVO.asBigDecimalOrZero("VLRLUCROLIQUIDOREAL").doubleValue() != 0) {
					cabecalhoVO.setProperty("PERCLUCROLIQUIDO",
							BigDecimalUtil.getRounded(
									cabecalhoVO.asBigDecimalOrZero("VLRLUCROLIQUIDOREAL").doubleValue() / cabecalhoVO.asBigDecimalOrZero("VLRTOTALREAL").doubleValue() * 100, 4));
				}
			}
			// Totalizar Geral
			if (rsetTotalGeral.next()) {
				cabecalhoVO.setProperty("VLRIMPOSTOSVEN",
						BigDecimalUtil.getValueOrZero(rsetTotalGeral.getBigDecimal("TOTIMPOSTOSVEN")).multiply(cabecalhoVO.asBigDecimalOrZero("VLRMOEDA")));
			}
		} finally {
			JdbcUtils.closeResultSet(rsetTotalEquip);
			JdbcUtils.closeResultSet(rsetTotalGeral);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Calcula os valores finais (margem, impostos de venda e spare) para os itens de kit
	 * 
	 * @throws Exception
	 */
	public void refazVlrFinalItemKit(DynamicVO cabecalhoVO, DynamicVO itemKitVO) throws Exception {
		// Copies the header values and item fields into holders, runs the holder calculation, then
		// writes twelve result fields back to itemKitVO without saving the entity.
		CabecalhoPropostaComercial cabecalhoPropostaComercial = new CabecalhoPropostaComercial();
		cabecalhoPropostaComercial.nuProjeto = cabecalhoVO.asBigDecimalOrZero("NUPROJETO");
		cabecalhoPropostaComercial.versaoProjeto = cabecalhoVO.asString("VERSAOPROJETO");
		cabecalhoPropostaComercial.vlrMoeda = cabecalhoVO.asBigDecimalOrZero("VLRMOEDA");
		ItemKitPropostaComercial itemKitPropostaComercial = new ItemKitPropostaComercial();
		itemKitPropostaComercial.tipKit = itemKitVO.asString("TIPKIT");
		itemKitPropostaComercial.seqKit = itemKitVO.asBigDecimalOrZero("SEQKIT");
		itemKitPropostaComercial.seqItem = itemKitVO.asBigDecimalOrZero("SEQITEM");
		itemKitPropostaComercial.vlrTotFinalArred = itemKitVO.asBigDecimalOrZero("VLRTOTFINALARRED");
		itemKitPropostaComercial.vlrUnitFinalArred = itemKitVO.asBigDecimalOrZero("VLRUNITFINALARRED");
		itemKitPropostaComercial.vlrUnitComSpare = itemKitVO.asBigDecimalOrZero("VLRUNITCOMSPARE");
		itemKitPropostaComercial.vlrTotComSpare = itemKitVO.asBigDecimalOrZero("VLRTOTCOMSPARE");
		itemKitPropostaComercial.percMargemProp = itemKitVO.asBigDecimalOrZero("PERCMARGEMPROP");
		itemKitPropostaComercial.percImpostosVen = itemKitVO.asBigDecimalOrZero("PERCIMPOSTOSVEN");
		itemKitPropostaComercial.vlrUnitComMargem = itemKitVO.asBigDecimalOrZero("VLRUNITCOMMARGEM");
		itemKitPropostaComercial.vlrUnitCIF = itemKitVO.asBigDecimalOrZero("VLRUNITCIF");
		itemKitPropostaComercial.vlrUnitFinal = itemKitVO.asBigDecimalOrZero("VLRUNITFINAL");
		itemKitPropostaComercial.vlrImpostosVen = itemKitVO.asBigDecimalOrZero("VLRIMPOSTOSVEN");
		itemKitPropostaComercial.vlrTotImpostosVen = itemKitVO.asBigDecimalOrZero("VLRTOTIMPOSTOSVEN");
		itemKitPropostaComercial.qtd = itemKitVO.asBigDecimalOrZero("QTD");
		itemKitPropostaComercial.vlrMargem = itemKitVO.asBigDecimalOrZero("VLRMARGEM");
		itemKitPropostaComercial.vlrTotMargem = itemKitVO.asBigDecimalOrZero("VLRTOTMARGEM");
		itemKitPropostaComercial.vlrTotFinal = itemKitVO.asBigDecimalOrZero("VLRTOTFINAL");
		itemKitPropostaComercial.vlrTotComMargem = itemKitVO.asBigDecimalOrZero("VLRTOTCOMMARGEM");
		// A product is anything whose USOPROD is not "S"; the final-value calculation does not
		// read this flag.
		itemKitPropostaComercial.isProduto = !"S".equals(itemKitVO.asString("Produto.USOPROD"));
		refazVlrFinalItemKit(cabecalhoPropostaComercial, itemKitPropostaComercial);
		itemKitVO.setProperty("VLRUNITCOMMARGEM", itemKitPropostaComercial.vlrUnitComMargem);
		itemKitVO.setProperty("VLRUNITFINAL", itemKitPropostaComercial.vlrUnitFinal);
		itemKitVO.setProperty("VLRIMPOSTOSVEN", itemKitPropostaComercial.vlrImpostosVen);
		itemKitVO.setProperty("VLRTOTIMPOSTOSVEN", itemKitPropostaComercial.vlrTotImpostosVen);
		itemKitVO.setProperty("VLRMARGEM", itemKitPropostaComercial.vlrMargem);
		itemKitVO.setProperty("VLRTOTMARGEM", itemKitPropostaComercial.vlrTotMargem);
		itemKitVO.setProperty("VLRTOTCOMMARGEM", itemKitPropostaComercial.vlrTotComMargem);
		itemKitVO.setProperty("VLRTOTFINAL", itemKitPropostaComercial.vlrTotFinal);
		itemKitVO.setProperty("VLRTOTCOMSPARE", itemKitPropostaComercial.vlrTotComSpare);
		itemKitVO.setProperty("VLRUNITCOMSPARE", itemKitPropostaComercial.vlrUnitComSpare);
		itemKitVO.setProperty("VLRUNITFINALARRED", itemKitPropostaComercial.vlrUnitFinalArred);
		itemKitVO.setProperty("VLRTOTFINALARRED", itemKitPropostaComercial.vlrTotFinalArred);
	}

	/**
	 * Calcula os valores finais (margem, impostos de venda e spare) para os itens de kit
	 * 
	 * @throws Exception
	 */
	public void refazVlrFinalItemKit(CabecalhoPropostaComercial cabecalhoPropostaComercial, ItemKitPropostaComercial itemKitPropostaComercial) throws Exception {
		// The CIF cost is grossed up so margin and sales tax are percentages of the selling price.
		// Example: CIF 100, margin 20 and tax 10 give a factor of 0.7000 and a price of 142.86.
		// Tax is 14.2860 and margin is 142.86 - 100 - 14.286 = 28.574. When the factor is zero,
		// vlrUnitComMargem keeps its incoming value.
		BigDecimal fatorTotal = BigDecimalUtil.getRounded(1 - (itemKitPropostaComercial.percMargemProp.doubleValue() + itemKitPropostaComercial.percImpostosVen.doubleValue()) / 100, 4);
		if (fatorTotal.doubleValue() != 0) {
			itemKitPropostaComercial.vlrUnitComMargem = BigDecimalUtil.getRounded(itemKitPropostaComercial.vlrUnitCIF.doubleValue() / fatorTotal.doubleValue(), 2);
		}
		// The final unit value converts the margin price with the header's vlrMoeda and is not
		// rounded here; vlrTotFinal below is rounded to 2 places.
		itemKitPropostaComercial.vlrUnitFinal = itemKitPropostaComercial.vlrUnitComMargem.multiply(cabecalhoPropostaComercial.vlrMoeda);
		BigDecimal curVlrImpostos = BigDecimalUtil.getRounded(itemKitPropostaComercial.vlrUnitComMargem.doubleValue() * itemKitPropostaComercial.percImpostosVen.doubleValue() / 100, 4);
		itemKitPropostaComercial.vlrImpostosVen = curVlrImpostos;
		itemKitPropostaComercial.vlrTotImpostosVen = curVlrImpostos.multiply(itemKitPropostaComercial.qtd);
		// The margin is whatever is left of the price after CIF cost and sales tax, so it soaks up
		// the rounding of the gross-up.
		BigDecimal curVlrMargem = itemKitPropostaComercial.vlrUnitComMargem.subtract(itemKitPropostaComercial.vlrUnitCIF).subtract(curVlrImpostos);
		itemKitPropostaComercial.vlrMargem = curVlrMargem;
		itemKitPropostaComercial.vlrTotMargem = curVlrMargem.multiply(itemKitPropostaComercial.qtd);
		itemKitPropostaComercial.vlrTotComMargem = BigDecimalUtil.getRounded(itemKitPropostaComercial.qtd.doubleValue() * itemKitPropostaComercial.vlrUnitComMargem.doubleValue(), 2);
		itemKitPropostaComercial.vlrTotFinal = BigDecimalUtil.getRounded(itemKitPropostaComercial.qtd.doubleValue() * itemKitPropostaComercial.vlrUnitFinal.doubleValue(), 2);
		// Same spare-cost rule as distribuirCustos, applied to one item with a new statement: add
		// VLRCUSTO when it is non-zero, otherwise copy the final values.
		JdbcWrapper jdbc = null;
		NativeSql queCustoIncorporar = null;
		try {
			jdbc = dwfFacade.getJdbcWrapper();
			queCustoIncorporar = new NativeSql(jdbc, getClass(), "queCustoIncorporar.sql");
			queCustoIncorporar.setNamedParameter("NUPROJETO", cabecalhoPropostaComercial.nuProjeto);
			queCustoIncorporar.setNamedParameter("VERSAOPROJETO", cabecalhoPropostaComercial.versaoProjeto);
			queCustoIncorporar.setNamedParameter("SEQKIT", itemKitPropostaComercial.seqKit);
			queCustoIncorporar.setNamedParameter("SEQITEM", itemKitPropostaComercial.seqItem);
			ResultSet rsetCustoIncorporar = queCustoIncorporar.executeQuery();
			if (rsetCustoIncorporar.next() && BigDecimalUtil.getValueOrZero(rsetCustoIncorporar.getBigDecimal("VLRCUSTO")).compareTo(BigDecimal.ZERO) != 0) {
				itemKitPropostaComercial.vlrTotComSpare = itemKitPropostaComercial.vlrTotFinal.add(rsetCustoIncorporar.getBigDecimal("VLRCUSTO"));
				itemKitPropostaComercial.vlrUnitComSpare = BigDecimalUtil
						.getRounded((itemKitPropostaComercial.vlrTotFinal.doubleValue() + rsetCustoIncorporar.getBigDecimal("VLRCUSTO").doubleValue()) / itemKitPropostaComercial.qtd.doubleValue(), 2);
			} else {
				itemKitPropostaComercial.vlrTotComSpare = itemKitPropostaComercial.vlrTotFinal;
				itemKitPropostaComercial.vlrUnitComSpare = itemKitPropostaComercial.vlrUnitFinal;
			}
			// The rounded final fields are set to the com-spare values, as in distribuirCustos.
			itemKitPropostaComercial.vlrUnitFinalArred = itemKitPropostaComercial.vlrUnitComSpare;
			itemKitPropostaComercial.vlrTotFinalArred = itemKitPropostaComercial.vlrTotComSpare;
			rsetCustoIncorporar.close();
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Calcula os valores de figura FOB para os itens de kit
	 * 
	 * @param itemKitVO
	 * @throws Exception
	 */
	public void refazVlrFOBItemKit(DynamicVO itemKitVO) throws Exception {
		// Copies the discount inputs into a holder, recalculates, then writes the discounted unit
		// price, the discount and the totals back to itemKitVO.
		ItemKitPropostaComercial itemKitPropostaComercial = new ItemKitPropostaComercial();
		itemKitPropostaComercial.percDesc = itemKitVO.asBigDecimalOrZero("PERCDESC");
		itemKitPropostaComercial.vlrUnitFOB = itemKitVO.asBigDecimalOrZero("VLRUNITFOB");
		itemKitPropostaComercial.vlrUnitFOBDesc = itemKitVO.asBigDecimalOrZero("VLRUNITFOBDESC");
		itemKitPropostaComercial.qtd = itemKitVO.asBigDecimalOrZero("QTD");
		itemKitPropostaComercial.isProduto = !"S".equals(itemKitVO.asString("Produto.USOPROD"));
		refazVlrFOBItemKit(itemKitPropostaComercial);
		itemKitVO.setProperty("VLRUNITFOBDESC", itemKitPropostaComercial.vlrUnitFOBDesc);
		itemKitVO.setProperty("VLRDESCONTO", itemKitPropostaComercial.vlrDesconto);
		itemKitVO.setProperty("VLRTOTDESC", itemKitPropostaComercial.vlrTotDesc);
		itemKitVO.setProperty("VLRTOTFOB", itemKitPropostaComercial.vlrTotFOB);
	}

	/**
	 * Calcula os valores de figura FOB para os itens de kit
	 * 
	 * @param itemKitPropostaComercial
	 * @throws Exception
	 */
	public void refazVlrFOBItemKit(ItemKitPropostaComercial itemKitPropostaComercial) throws Exception {
		// Only products with a non-zero FOB price get a discounted price. Example: FOB 200 and
		// discount 12.5 give a discount of 25.0000 and a result of 175. new BigDecimal(double)
		// keeps the double's exact binary value, so results that are not exact in binary carry
		// long fractions.
		if (itemKitPropostaComercial.vlrUnitFOB.doubleValue() != 0 && itemKitPropostaComercial.isProduto) {
			itemKitPropostaComercial.vlrUnitFOBDesc = new BigDecimal(
					itemKitPropostaComercial.vlrUnitFOB.doubleValue() - BigDecimalUtil.getRounded(itemKitPropostaComercial.vlrUnitFOB.doubleValue() * (itemKitPropostaComercial.percDesc.doubleValue() / 100), 4).doubleValue());
		} else {
			itemKitPropostaComercial.vlrUnitFOBDesc = BigDecimal.ZERO;
		}
		// For non-products the discounted price is zero, so the whole FOB price counts as discount
		// and vlrTotFOB ends up zero.
		itemKitPropostaComercial.vlrDesconto = itemKitPropostaComercial.vlrUnitFOB.subtract(itemKitPropostaComercial.vlrUnitFOBDesc, mathCtx);
		itemKitPropostaComercial.vlrTotDesc = itemKitPropostaComercial.vlrDesconto.multiply(itemKitPropostaComercial.qtd);
		// Total FOB is the quantity times the discounted unit price, rounded to 2 places.
		itemKitPropostaComercial.vlrTotFOB = BigDecimalUtil.getRounded(itemKitPropostaComercial.qtd.doubleValue() * itemKitPropostaComercial.vlrUnitFOBDesc.doubleValue(), 2);
	}

	/**
	 * Calcula os valores de figura CIF para os itens de kit
	 * 
	 * @param itemKitVO
	 * @throws Exception
	 */
	public void refazVlrCIFItemKit(DynamicVO itemKitVO) throws Exception {
		// Copies the tax and internment inputs into a holder, recalculates, then writes the
		// purchase-tax and CIF fields back to itemKitVO.
		ItemKitPropostaComercial itemKitPropostaComercial = new ItemKitPropostaComercial();
		itemKitPropostaComercial.vlrUnitFOBDesc = itemKitVO.asBigDecimalOrZero("VLRUNITFOBDESC");
		itemKitPropostaComercial.percFrete = itemKitVO.asBigDecimalOrZero("PERCFRETE");
		itemKitPropostaComercial.vlrUnitFrete = itemKitVO.asBigDecimalOrZero("VLRUNITFRETE");
		itemKitPropostaComercial.aliqIPI = itemKitVO.asBigDecimalOrZero("ALIQIPI");
		itemKitPropostaComercial.aliqII = itemKitVO.asBigDecimalOrZero("ALIQII");
		itemKitPropostaComercial.vlrUnitIPI = itemKitVO.asBigDecimalOrZero("VLRUNITIPI");
		itemKitPropostaComercial.vlrUnitII = itemKitVO.asBigDecimalOrZero("VLRUNITII");
		itemKitPropostaComercial.percPIS = itemKitVO.asBigDecimalOrZero("PERCPIS");
		itemKitPropostaComercial.percCofins = itemKitVO.asBigDecimalOrZero("PERCCOFINS");
		itemKitPropostaComercial.vlrUnitPIS = itemKitVO.asBigDecimalOrZero("VLRUNITPIS");
		itemKitPropostaComercial.vlrUnitCofins = itemKitVO.asBigDecimalOrZero("VLRUNITCOFINS");
		itemKitPropostaComercial.vlrUnitICMS = itemKitVO.asBigDecimalOrZero("VLRUNITICMS");
		itemKitPropostaComercial.aliqICMS = itemKitVO.asBigDecimalOrZero("ALIQICMS");
		itemKitPropostaComercial.percImpostosCom = itemKitVO.asBigDecimalOrZero("PERCIMPOSTOSCOM");
		itemKitPropostaComercial.percInternacao = itemKitVO.asBigDecimalOrZero("PERCINTERNACAO");
		itemKitPropostaComercial.vlrUnitCIF = itemKitVO.asBigDecimalOrZero("VLRUNITCIF");
		itemKitPropostaComercial.qtd = itemKitVO.asBigDecimalOrZero("QTD");
		itemKitPropostaComercial.isProduto = !"S".equals(itemKitVO.asString("Produto.USOPROD"));
		refazVlrCIFItemKit(itemKitPropostaComercial);
		itemKitVO.setProperty("VLRUNITFRETE", itemKitPropostaComercial.vlrUnitFrete);
		itemKitVO.setProperty("VLRUNITIPI", itemKitPropostaComercial.vlrUnitIPI);
		itemKitVO.setProperty("VLRUNITII", itemKitPropostaComercial.vlrUnitII);
		itemKitVO.setProperty("VLRUNITPIS", itemKitPropostaComercial.vlrUnitPIS);
		itemKitVO.setProperty("VLRUNITCOFINS", itemKitPropostaComercial.vlrUnitCofins);
		itemKitVO.setProperty("VLRUNITICMS", itemKitPropostaComercial.vlrUnitICMS);
		itemKitVO.setProperty("PERCIMPOSTOSCOM", itemKitPropostaComercial.percImpostosCom);
		itemKitVO.setProperty("VLRIMPOSTOSCOM", itemKitPropostaComercial.vlrImpostosCom);
		itemKitVO.setProperty("VLRTOTIMPOSTOSCOM", itemKitPropostaComercial.vlrTotImpostosCom);
		itemKitVO.setProperty("VLRUNITCIF", itemKitPropostaComercial.vlrUnitCIF);
		itemKitVO.setProperty("VLRINTERNACAO", itemKitPropostaComercial.vlrInternacao);
		itemKitVO.setProperty("VLRTOTINTERNACAO", itemKitPropostaComercial.vlrTotInternacao);
		itemKitVO.setProperty("VLRTOTCIF", itemKitPropostaComercial.vlrTotCIF);
	}

	/**
	 * Calcula os valores de figura CIF para os itens de kit
	 * 
	 * @param itemKitPropostaComercial
	 * @throws Exception
	 */
	public void refazVlrCIFItemKit(ItemKitPropostaComercial itemKitPropostaComercial) throws Exception {
		// Purchase taxes are refreshed first so the wrapper can write them back, but the CIF value
		// below depends only on the discounted FOB price and the internment percentage.
		refazVlrImpostosItemKit(itemKitPropostaComercial);
		BigDecimal vlrCIF = BigDecimal.ZERO;
		// With a zero internment percentage, CIF equals the discounted FOB price. Example: FOB 175
		// and 40% give internment 70.0000 and CIF 245.
		if (itemKitPropostaComercial.percInternacao.doubleValue() != 0) {
			vlrCIF = BigDecimalUtil.getRounded(itemKitPropostaComercial.vlrUnitFOBDesc.doubleValue() * itemKitPropostaComercial.percInternacao.doubleValue() / 100, 4);
		}
		itemKitPropostaComercial.vlrUnitCIF = itemKitPropostaComercial.vlrUnitFOBDesc.add(vlrCIF);
		itemKitPropostaComercial.vlrInternacao = vlrCIF;
		itemKitPropostaComercial.vlrTotInternacao = vlrCIF.multiply(itemKitPropostaComercial.qtd);
		// Total CIF is the quantity times the unit CIF, rounded to 2 places, while the internment
		// total is not rounded.
		itemKitPropostaComercial.vlrTotCIF = BigDecimalUtil.getRounded(itemKitPropostaComercial.qtd.doubleValue() * itemKitPropostaComercial.vlrUnitCIF.doubleValue(), 2);
	}

	/**
	 * Calcula os valores de Impostos Compras para os itens de kit
	 * 
	 * @throws Exception
	 */
	public void refazVlrImpostosItemKit(DynamicVO itemKitVO) throws Exception {
		// Copies the discounted price, rates and current tax values into a holder, recalculates,
		// then writes the tax fields back.
		ItemKitPropostaComercial itemKitPropostaComercial = new ItemKitPropostaComercial();
		itemKitPropostaComercial.vlrUnitFOBDesc = itemKitVO.asBigDecimalOrZero("VLRUNITFOBDESC");
		itemKitPropostaComercial.percFrete = itemKitVO.asBigDecimalOrZero("PERCFRETE");
		itemKitPropostaComercial.vlrUnitFrete = itemKitVO.asBigDecimalOrZero("VLRUNITFRETE");
		itemKitPropostaComercial.aliqIPI = itemKitVO.asBigDecimalOrZero("ALIQIPI");
		itemKitPropostaComercial.aliqII = itemKitVO.asBigDecimalOrZero("ALIQII");
		itemKitPropostaComercial.vlrUnitIPI = itemKitVO.asBigDecimalOrZero("VLRUNITIPI");
		itemKitPropostaComercial.vlrUnitII = itemKitVO.asBigDecimalOrZero("VLRUNITII");
		itemKitPropostaComercial.percPIS = itemKitVO.asBigDecimalOrZero("PERCPIS");
		itemKitPropostaComercial.percCofins = itemKitVO.asBigDecimalOrZero("PERCCOFINS");
		itemKitPropostaComercial.vlrUnitPIS = itemKitVO.asBigDecimalOrZero("VLRUNITPIS");
		itemKitPropostaComercial.vlrUnitCofins = itemKitVO.asBigDecimalOrZero("VLRUNITCOFINS");
		itemKitPropostaComercial.vlrUnitICMS = itemKitVO.asBigDecimalOrZero("VLRUNITICMS");
		itemKitPropostaComercial.aliqICMS = itemKitVO.asBigDecimalOrZero("ALIQICMS");
		itemKitPropostaComercial.percImpostosCom = itemKitVO.asBigDecimalOrZero("PERCIMPOSTOSCOM");
		itemKitPropostaComercial.qtd = itemKitVO.asBigDecimalOrZero("QTD");
		itemKitPropostaComercial.isProduto = !"S".equals(itemKitVO.asString("Produto.USOPROD"));
		refazVlrImpostosItemKit(itemKitPropostaComercial);
		itemKitVO.setProperty("VLRUNITFRETE", itemKitPropostaComercial.vlrUnitFrete);
		itemKitVO.setProperty("VLRUNITIPI", itemKitPropostaComercial.vlrUnitIPI);
		itemKitVO.setProperty("VLRUNITII", itemKitPropostaComercial.vlrUnitII);
		itemKitVO.setProperty("VLRUNITPIS", itemKitPropostaComercial.vlrUnitPIS);
		itemKitVO.setProperty("VLRUNITCOFINS", itemKitPropostaComercial.vlrUnitCofins);
		itemKitVO.setProperty("VLRUNITICMS", itemKitPropostaComercial.vlrUnitICMS);
		itemKitVO.setProperty("PERCIMPOSTOSCOM", itemKitPropostaComercial.percImpostosCom);
		itemKitVO.setProperty("VLRIMPOSTOSCOM", itemKitPropostaComercial.vlrImpostosCom);
		itemKitVO.setProperty("VLRTOTIMPOSTOSCOM", itemKitPropostaComercial.vlrTotImpostosCom);
	}

	/**
	 * Calcula os valores de Impostos Compras para os itens de kit
	 * 
	 * @throws Exception
	 */
	public void refazVlrImpostosItemKit(ItemKitPropostaComercial itemKitPropostaComercial) throws Exception {
		// Taxes build on each other. Freight is a share of the discounted FOB price, and IPI and
		// II share the base FOB + freight. PIS and COFINS add IPI and II to that base, and ICMS
		// adds PIS and COFINS too. Example: FOB 100 and freight 10% give 10, so the base is 110.
		// IPI 10% is 11.00 and II 20% is 22.00, giving a base of 143. PIS 2% is 2.86 and COFINS 9%
		// is 12.87. ICMS 18% of 158.73 is 28.57.
		BigDecimal baseIPI = BigDecimal.ZERO, basePIS = BigDecimal.ZERO, baseICMS = BigDecimal.ZERO, vlrImpCom = BigDecimal.ZERO, totalImpostos = BigDecimal.ZERO;
		itemKitPropostaComercial.vlrUnitFrete = BigDecimalUtil.getRounded(itemKitPropostaComercial.vlrUnitFOBDesc.doubleValue() * itemKitPropostaComercial.percFrete.doubleValue() / 100, 4);
		baseIPI = itemKitPropostaComercial.vlrUnitFOBDesc.add(itemKitPropostaComercial.vlrUnitFrete);
		itemKitPropostaComercial.vlrUnitIPI = BigDecimalUtil.getRounded(baseIPI.doubleValue() * itemKitPropostaComercial.aliqIPI.doubleValue() / 100, 2);
		itemKitPropostaComercial.vlrUnitII = BigDecimalUtil.getRounded(baseIPI.doubleValue() * itemKitPropostaComercial.aliqII.doubleValue() / 100, 2);
		// Base de cálculo PIS/COFINS
		basePIS = itemKitPropostaComercial.vlrUnitFOBDesc.add(itemKitPropostaComercial.vlrUnitFrete).add(itemKitPropostaComercial.vlrUnitIPI).add(itemKitPropostaComercial.vlrUnitII);
		itemKitPropostaComercial.vlrUnitPIS = BigDecimalUtil.getRounded(basePIS.doubleValue() * itemKitPropostaComercial.percPIS.doubleValue() / 100, 2);
		itemKitPropostaComercial.vlrUnitCofins = BigDecimalUtil.getRounded(basePIS.doubleValue() * itemKitPropostaComercial.percCofins.doubleValue() / 100, 2);
		baseICMS = itemKitPropostaComercial.vlrUnitFOBDesc.add(itemKitPropostaComercial.vlrUnitFrete).add(itemKitPropostaComercial.vlrUnitIPI).add(itemKitPropostaComercial.vlrUnitII)
				.add(itemKitPropostaComercial.vlrUnitPIS).add(itemKitPropostaComercial.vlrUnitCofins);
		itemKitPropostaComercial.vlrUnitICMS = BigDecimalUtil.getRounded(baseICMS.doubleValue() * itemKitPropostaComercial.aliqICMS.doubleValue() / 100, 2);
		// The purchase-tax total includes freight. In the example above it is 87.30, which makes
		// percImpostosCom 87.3000.
		totalImpostos = itemKitPropostaComercial.vlrUnitFrete.add(itemKitPropostaComercial.vlrUnitIPI).add(itemKitPropostaComercial.vlrUnitII).add(itemKitPropostaComercial.vlrUnitPIS)
				.add(itemKitPropostaComercial.vlrUnitCofins).add(itemKitPropostaComercial.vlrUnitICMS);
		// Both checks keep the division from running on a zero price and make the percentage zero
		// when there is nothing to express.
		if ((itemKitPropostaComercial.vlrUnitFOBDesc.doubleValue() != 0) && (totalImpostos.doubleValue() != 0)) {
			itemKitPropostaComercial.percImpostosCom = BigDecimalUtil.getRounded(totalImpostos.doubleValue() / itemKitPropostaComercial.vlrUnitFOBDesc.doubleValue() * 100, 4);
		} else {
			itemKitPropostaComercial.percImpostosCom = BigDecimal.ZERO;
		}
		// The tax value is rebuilt from the rounded percentage, so it can differ from
		// totalImpostos by the 4-decimal rounding of that percentage.
		if (itemKitPropostaComercial.percImpostosCom.doubleValue() != 0) {
			vlrImpCom = BigDecimalUtil.getRounded(itemKitPropostaComercial.vlrUnitFOBDesc.doubleValue() * itemKitPropostaComercial.percImpostosCom.doubleValue() / 100, 4);
		}
		itemKitPropostaComercial.vlrImpostosCom = vlrImpCom;
		itemKitPropostaComercial.vlrTotImpostosCom = vlrImpCom.multiply(itemKitPropostaComercial.qtd);
	}

	/**
	 * Passar as propriedades passadas por parâmetro para o sessionHandle desta
	 * transação.
	 * 
	 * @param parentElem O elemento XML Pai do elemento <txProperties>
	 */
	public static void putTxPropertiesOnSession(Element parentElem) throws Exception {
		// Returns without changes when the element has no txProperties child.
		Element txPropElem = parentElem.getChild("txProperties");
		if (txPropElem == null) {
			return;
		}
		// Each prop child's name and value attributes become a session property stored as a
		// String; the cast is needed because JDOM's getChildren returns a raw List.
		for (Element propElem : (List<Element>) txPropElem.getChildren("prop")) {
			JapeSession.putProperty(XMLUtils.getRequiredAttributeAsString(propElem, "name"), XMLUtils.getRequiredAttributeAsString(propElem, "value"));
		}
	}

	/**
	 * Atualiza os valores unitários do item kit: Unit. FOB e Unit. CIF
	 * 
	 * @throws Exception
	 */
	public void calculaValorUnitItemKit(ItemKitPropostaComercial itemKitPropostaComercial) throws Exception {
		// Other-cost items keep their stored discounted FOB price and only get taxes and CIF
		// recalculated.
		if (KIT_OUTROS_CUSTOS.equals(itemKitPropostaComercial.tipKit)) {
			refazVlrCIFItemKit(itemKitPropostaComercial);
		} else {
			// The dollar price table is read only when a positive table code was configured;
			// otherwise the item's current FOB fields go straight to the FOB recalculation.
			if (codTabDolar.doubleValue() > 0) {
				ResultSet rsetPrecoTabDolar = null;
				JdbcWrapper jdbc = null;
				try {
					jdbc = dwfFacade.getJdbcWrapper();
					rsetPrecoTabDolar = getResultSetVlrUnitItem(itemKitPropostaComercial.codProd, jdbc);
					// When no price row exists for the product, the FOB fields and discount stay
					// as they were.
					if (rsetPrecoTabDolar.next()) {
						// A row with no AD_VLRVENDADESC value aborts the calculation with the
						// formatted product message, before any field is changed.
						if (rsetPrecoTabDolar.getBigDecimal("AD_VLRVENDADESC") == null) {
							throw new Exception(getErroVlrVendaDesc(itemKitPropostaComercial.codProd));
						}
						itemKitPropostaComercial.vlrUnitFOB = BigDecimalUtil.getValueOrZero(rsetPrecoTabDolar.getBigDecimal("VLRVENDA"));
						itemKitPropostaComercial.vlrUnitFOBDesc = BigDecimalUtil.getValueOrZero(rsetPrecoTabDolar.getBigDecimal("AD_VLRVENDADESC"));
						// The discount percentage is rebuilt from the two table prices so that
						// refazVlrFOBItemKit reproduces the discounted price. Example: VLRVENDA
						// 200 and AD_VLRVENDADESC 175 give a fraction of 0.125, which is scaled by
						// CEM_VALUE. When either price is zero, percDesc keeps its previous value.
						if ((itemKitPropostaComercial.vlrUnitFOBDesc.doubleValue() != 0) && (itemKitPropostaComercial.vlrUnitFOB.doubleValue() != 0)) {
							itemKitPropostaComercial.percDesc = BigDecimal.ONE.subtract(itemKitPropostaComercial.vlrUnitFOBDesc.divide(itemKitPropostaComercial.vlrUnitFOB, mathCtx))
									.multiply(BigDecimalUtil.CEM_VALUE);
						}
					}
				} finally {
					JdbcUtils.closeResultSet(rsetPrecoTabDolar);
					JdbcWrapper.closeSession(jdbc);
				}
			}
			// Runs for every non-other-cost item, whether or not a price row was found, and
			// recomputes vlrUnitFOBDesc from vlrUnitFOB and percDesc.
			refazVlrFOBItemKit(itemKitPropostaComercial);
		}
	}

	/**
	 * Looks up the product in the configured dollar table at today's date with the time cleared;
	 * the caller closes the returned ResultSet and the JDBC session.
	 */
	public ResultSet getResultSetVlrUnitItem(BigDecimal codProd, JdbcWrapper jdbc) throws Exception {
		NativeSql quePrecoTabDolar = new NativeSql(jdbc, getClass(), "quePrecoTabDolar.sql");
		quePrecoTabDolar.setNamedParameter("CODPROD", codProd);
		quePrecoTabDolar.setNamedParameter("CODTAB", codTabDolar);
		quePrecoTabDolar.setNamedParameter("DTVIGOR", TimeUtils.clearTime(TimeUtils.getNow()));
		return quePrecoTabDolar.executeQuery();
	}

	public BigDecimal getCodTabDolar() {
		return codTabDolar;
	}

	/**
	 * Inicializa a NBM do item a partir do Produto
	 */
	public void inicializaNBMItemKit(ItemKitPropostaComercial itemKitPropostaComercial) throws Exception {
		// Loads the product by primary key and takes its NBM code from the related AliquotaIPI
		// record; with no code, the item is left unchanged.
		DynamicVO produto = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { itemKitPropostaComercial.codProd });
		if (StringUtils.isNotEmpty(produto.asString("AliquotaIPI.CODFISIPI"))) {
			itemKitPropostaComercial.codNBM = produto.asString("AliquotaIPI.CODFISIPI");
			// Inicializa os impostos do item do kit, baseando-se na NBM
			inicializaImpostosItemKit(itemKitPropostaComercial);
		}
	}

	/**
	 * Inicializa o campo aliquota* e percentual* do
	 * ItemKitPropostaComercial de acordo com o codNBM
	 * 
	 * @param itemKitPropostaComercial
	 * @throws Exception 
	 */
	public void inicializaImpostosItemKit(ItemKitPropostaComercial itemKitPropostaComercial) throws Exception {
		// Only the first AliquotaIPI row with this code is used; with no match, the rates and
		// taxes stay as they were.
		if (StringUtils.isNotEmpty(itemKitPropostaComercial.codNBM)) {
			FinderWrapper finderAliquotaIPI = new FinderWrapper("AliquotaIPI", "this.CODFISIPI = ?", new Object[] { itemKitPropostaComercial.codNBM });
			Collection<DynamicVO> aliquotaNBM = dwfFacade.findByDynamicFinderAsVO(finderAliquotaIPI);
			if (!aliquotaNBM.isEmpty()) {
				DynamicVO aliquotaIPI = aliquotaNBM.iterator().next();
				itemKitPropostaComercial.aliqIPI = aliquotaIPI.asBigDecimalOrZero("PERCENTUAL");
				itemKitPropostaComercial.aliqII = aliquotaIPI.asBigDecimalOrZero("ALIQII");
				itemKitPropostaComercial.aliqICMS = aliquotaIPI.asBigDecimalOrZero("ALIQICMS");
				itemKitPropostaComercial.percPIS = aliquotaIPI.asBigDecimalOrZero("PERCPIS");
				itemKitPropostaComercial.percCofins = aliquotaIPI.asBigDecimalOrZero("PERCCOFINS");
				// Rates are copied before refazVlrImpostosItemKit runs, because that method
				// computes every tax value from these rates and the current discounted FOB price.
				itemKitPropostaComercial.percCSSL = aliquotaIPI.asBigDecimalOrZero("PERCCSSL");
				// Atualiza impostos de compra do ItemKitPropostaComercial
				refazVlrImpostosItemKit(itemKitPropostaComercial);
			}
		}
	}

	/**
	 * Método responsável por incluir uma nova NBM na entidade AliquotaIPI.
	 * 
	 * @param itemKitPropostaComercial
	 * @throws Exception 
	 */
	private void incluirNovoIPI(ItemKitPropostaComercial itemKitPropostaComercial) throws Exception {
		// Creates an AliquotaIPI record from the entity's default values, setting only the item's
		// NBM code.
		DynamicVO aliquotaIPI = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AliquotaIPI");
		aliquotaIPI.setProperty("CODFISIPI", itemKitPropostaComercial.codNBM);
		dwfFacade.createEntity("AliquotaIPI", (EntityVO) aliquotaIPI);
	}

	/**
	 * Método responsável por excluir um rateio especificado de uma proposta (TGIRAT).
	 * 
	 * @param nuProjeto
	 * @param versaoProjeto
	 * @param tipo
	 * @param chave
	 * @throws Exception
	 */
	public void excluirRateio(BigDecimal nuProjeto, String versaoProjeto, String tipo, BigDecimal chave) throws Exception {
		// Deletes every allocation row matching the four keys, including rows not marked RATEADO
		// or with a zero percentage, which the recalculation finders skip.
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper finderRemoveRateioItemKit = new FinderWrapper("RateioPropostaComercial", "this.NUPROJETO = ? and this.VERSAOPROJETO = ? and this.TIPO = ? and this.CHAVE = ?");
		finderRemoveRateioItemKit.setFinderArguments(new Object[] { nuProjeto, versaoProjeto, tipo, chave });
		dwfFacade.removeByCriteria(finderRemoveRateioItemKit);
	}

	/**
	 * Método responsável por excluir todos os rateios de produtos e financeiros de
	 * uma proposta (TGIRAT).
	 * 
	 * @param nuProjeto
	 * @param versaoProjeto
	 * @throws Exception
	 */
	public void excluirRateio(BigDecimal nuProjeto, String versaoProjeto) throws Exception {
		// Deletes all allocation rows of the project version, both item and financial ones.
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper finderRemoveRateioItemKit = new FinderWrapper("RateioPropostaComercial", "this.NUPROJETO = ? and this.VERSAOPROJETO = ?");
		finderRemoveRateioItemKit.setFinderArguments(new Object[] { nuProjeto, versaoProjeto });
		dwfFacade.removeByCriteria(finderRemoveRateioItemKit);
	}

	/**
	 * Método responsável por verificar se existe registro de rateio para a proposta
	 * especificada (TGIRAT).
	 * 
	 * @param jdbc
	 * @param nuProjeto
	 * @param versaoProjeto
	 * @return
	 * @throws Exception
	 */
	public boolean propostaPossuiRateio(JdbcWrapper jdbc, BigDecimal nuProjeto, String versaoProjeto) throws Exception {
		// The caller owns the JDBC session, and this method does not close it.
		ResultSet rsRateio = null;
		try {
			NativeSql sql = new NativeSql(jdbc);
			sql.addParameter(nuProjeto);
			sql.addParameter(versaoProjeto);
			// Counts the project version's rows in TGIRAT with positional parameters bound in the
			// order added.
			rsRateio = sql.executeQuery("SELECT COUNT(1) FROM TGIRAT WHERE NUPROJETO = ? AND VERSAOPROJETO = ?");
			if (rsRateio.next()) {
				if (rsRateio.getInt(1) > 0) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			JdbcUtils.closeResultSet(rsRateio);
			return false;
		}
	}

	public boolean propostaComercialPossuiPedidosGerados(BigDecimal nuProjeto, String versaoProjeto) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfFacade.getJdbcWrapper();
			NativeSql queItensComPedidoGerado = new NativeSql(jdbc, getClass(), "queItensComPedidoGerado.sql");
			queItensComPedidoGerado.setNamedParameter("NUPROJETO", nuProjeto);
			queItensComPedidoGerado.setNamedParameter("VERSAOPROJETO", versaoProjeto);
			ResultSet rsetItensComPedidoGerado = queItensComPedidoGerado.executeQuery();
			boolean itensComPedidoGerado = false;
			// The result is true when the query returns at least one row; the columns are not
			// read.
			itensComPedidoGerado = rsetItensComPedidoGerado.next();
			return itensComPedidoGerado;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Método responsável por criar uma configuração de impressao de proposta
	 * comercial.
	 * 
	 * @param cabecalhoVO (CabecalhoPropostaComercial)
	 * @throws Exception
	 */
	public void criarConfiguracaoImpressao(DynamicVO cabecalhoVO) throws Exception {
		// Builds a print configuration from the entity's default values plus the proposal keys,
		// partner, seller and print status, and saves it at once.
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO configuracaoImpressaoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ConfiguracaoImpressaoProposta");
		configuracaoImpressaoVO.setProperty("NUPROJETO", cabecalhoVO.getProperty("NUPROJETO"));
		configuracaoImpressaoVO.setProperty("VERSAOPROJETO", cabecalhoVO.getProperty("VERSAOPROJETO"));
		// The partner code and name are copied only when the header has a non-zero CODPARC;
		// otherwise the defaults stay.
		if (cabecalhoVO.asBigDecimalOrZero("CODPARC").doubleValue() != 0) {
			DynamicVO parceiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { cabecalhoVO.getProperty("CODPARC") });
			configuracaoImpressaoVO.setProperty("CODPARC", parceiroVO.getProperty("CODPARC"));
			configuracaoImpressaoVO.setProperty("NOMEPARC", parceiroVO.getProperty("NOMEPARC"));
		}
		// The seller is the logged-in user taken from the session property usuario_logado, whose
		// user code, name and e-mail fill the seller fields.
		BigDecimal codUsuarioLogado = ((BigDecimal) JapeSessionContext.getProperty("usuario_logado"));
		DynamicVO usuarioVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] { codUsuarioLogado });
		configuracaoImpressaoVO.setProperty("CODVEND", usuarioVO.getProperty("CODUSU"));
		configuracaoImpressaoVO.setProperty("NOMEVENDEDOR", usuarioVO.getProperty("NOMEUSU"));
		configuracaoImpressaoVO.setProperty("EMAILVENDEDOR", usuarioVO.getProperty("EMAIL"));
		// New configurations start as not printed, with a print count of zero.
		configuracaoImpressaoVO.setProperty("IMPRESSO", "N");
		configuracaoImpressaoVO.setProperty("NROIMPRESSAO", BigDecimal.ZERO);
		dwfFacade.createEntity("ConfiguracaoImpressaoProposta", (EntityVO) configuracaoImpressaoVO);
	}
}
