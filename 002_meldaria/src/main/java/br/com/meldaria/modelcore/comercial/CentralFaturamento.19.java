package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.ejb.FinderException;

@SuppressWarnings({"rawtypes", "deprecation", "unused", "unchecked" })
public class CentralFaturamento {

	private ConfiguracaoFaturamento cfg;
	private DynamicVO topFaturaVO;
	private EntityFacade dwfEntityFacade;
	private JdbcWrapper jdbcWrapper;

	private boolean paramUtilizaLocal;
	private int paramDecParaDesimbutImp;
	private BigDecimal paramCodLocalCuringa;

	private Map<BigDecimal, BigDecimal> mapLocaisComEstoque = null;

	private boolean paramBloqAgrupamentoKitDistintoFaturamento;

	private boolean paramGeraPercALIQIPI;

	// 64 digits with HALF_UP are used for intermediate divisions; rounding to field decimals
	// happens afterwards.
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);


	
	
	private boolean validarAgrupamentoComponentesKit(BigDecimal nuNota) throws Exception {
		
		// With the parameter off, any grouping is accepted.
		if (!paramBloqAgrupamentoKitDistintoFaturamento)
			return true;
		
		NativeSql sql = null;
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT CODPROD_COMP, COUNT(CODPROD_KIT) AS NRO_KITS ");
			sql.appendSql(" FROM ( ");
			sql.appendSql("   SELECT DISTINCT ITECOMP.CODPROD as CODPROD_COMP, ITEKIT.CODPROD as CODPROD_KIT ");
			sql.appendSql("   FROM TGFITE ITECOMP ");
			sql.appendSql("   INNER JOIN TGFVAR VAR ON VAR.NUNOTA = ITECOMP.NUNOTA AND VAR.NUNOTAORIG = ITECOMP.NUNOTA AND VAR.SEQUENCIA = ITECOMP.SEQUENCIA ");
			sql.appendSql("   INNER JOIN TGFITE ITEKIT ON ITEKIT.NUNOTA = VAR.NUNOTA AND ITEKIT.SEQUENCIA = VAR.SEQUENCIAORIG ");
			sql.appendSql("   WHERE ");
			sql.appendSql("   ITECOMP.NUNOTA = :NUNOTA ");
			sql.appendSql(" ) X ");
			sql.appendSql(" GROUP BY CODPROD_COMP ");
			sql.appendSql(" HAVING COUNT(CODPROD_KIT) > 1 ");
			sql.setNamedParameter("NUNOTA", nuNota);

			rs = sql.executeQuery();
			// HAVING already keeps only components linked to more than one kit, so any row makes
			// the check fail.
			if (rs.next()) {
				if (rs.getInt("NRO_KITS") > 1)
					return false;
			}
		}

		finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
		}
		return true;
	}
	
	private void desembutirIpi(BigDecimal qtdNeg, DynamicVO cabVO, DynamicVO itemVO, DynamicVO prodVO) throws Exception {
		ImpostosHelpper impostosHelpper = new ImpostosHelpper();
		impostosHelpper.setAtualizaImpostos(false);
		impostosHelpper.setCalcularTudo(false);
		// A separate item receives the tax calculation, so the real item changes only through the
		// properties copied back below.
		ItemNotaVO itemFakeVO = (ItemNotaVO) ((DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota")).wrapInterface(ItemNotaVO.class);
		itemFakeVO.setNUNOTA(itemVO.asBigDecimal("NUNOTA"));
		itemFakeVO.setCODEMP(cabVO.asBigDecimal("CODEMP"));
		itemFakeVO.setCODPROD(itemVO.asBigDecimal("CODPROD"));
		itemFakeVO.setVLRUNIT(itemVO.asBigDecimal("VLRUNIT"));
		itemFakeVO.setQTDNEG(itemVO.asBigDecimal("QTDNEG"));
		itemFakeVO.setALIQIPI(itemVO.asBigDecimal("ALIQIPI"));
		itemFakeVO.setVLRDESC(BigDecimalUtil.getValueOrZero(itemVO.asBigDecimal("VLRDESC")));
		itemFakeVO.setVLRTOT(BigDecimalUtil.getRounded(itemFakeVO.getVLRUNIT().multiply(itemFakeVO.getQTDNEG()), 2));
		itemFakeVO.setProperty("Produto", itemVO.asDymamicVO("Produto"));
		
		// Calcula o IPI do item auxiliar com a flag de desembutimento ativa
		JapeSession.putProperty("item.desembutir.ipi", true);
		// The desembutir flag is on only around this call, so later tax calculations in the same
		// session run with it false.
		impostosHelpper.calcularImpostosItem(itemFakeVO, BigDecimal.ZERO);
		JapeSession.putProperty("item.desembutir.ipi", false);

		if (itemFakeVO.asDouble("VLRIPI") > 0) {
			// QTDNEG must be non-zero here, because BigDecimal.divide throws ArithmeticException
			// on zero.
			BigDecimal vlrIpiUnit = itemFakeVO.asBigDecimal("VLRIPI").divide(itemFakeVO.asBigDecimal("QTDNEG"), mathCtx);
			BigDecimal vlrDescUnit = itemFakeVO.asBigDecimal("VLRDESC").divide(itemFakeVO.asBigDecimal("QTDNEG"), mathCtx);

			// Em alguns casos o desconto pode nao entrar na base de calculo
			if (impostosHelpper.ehIpiSemDescontoNaBase()) 
				vlrDescUnit = BigDecimal.ZERO;
			
			BigDecimal vlrUnitSemDesc = itemFakeVO.getVLRUNIT().subtract(vlrDescUnit);

			// The unit value without IPI is vlrUnitSemDesc squared divided by vlrUnitComIpi,
			// worked in double. For example, 100 with 10 of IPI per unit gives 100 * 100 / 110 =
			// 90.909...; the base then uses 90.91 per unit and VLRIPI is that base times ALIQIPI /
			// 100.
			BigDecimal vlrUnitComIpi = vlrUnitSemDesc.add(vlrIpiUnit);
			// Read before VLRUNIT is overwritten below, because the VLRUNITMOE ratio needs the
			// value from before the split.
			BigDecimal vlrUnitOriginal = itemVO.asBigDecimalOrZero("VLRUNIT"); // Para o proporcional do VLRUNITMOE
			
			// Obtem o valor sem IPI proporcional
			BigDecimal vlrUnitProporcionalAoIpi = 
				BigDecimalUtil.getValueOrZero(BigDecimalUtil.getBigDecimal((vlrUnitSemDesc.doubleValue() * vlrUnitSemDesc.doubleValue()) / vlrUnitComIpi.doubleValue()));
			BigDecimal vlrBaseIPIprop = BigDecimalUtil.getRounded(BigDecimalUtil.getRounded(vlrUnitProporcionalAoIpi, 2).multiply(itemFakeVO.asBigDecimalOrZero("QTDNEG"), mathCtx), 2);

			itemVO.setProperty("BASEIPI", vlrBaseIPIprop);
			itemVO.setProperty("VLRIPI", BigDecimalUtil.getRounded(vlrBaseIPIprop.multiply(itemFakeVO.asBigDecimalOrZero("ALIQIPI").divide(BigDecimalUtil.CEM_VALUE, mathCtx), mathCtx), 2));
			
			if (paramGeraPercALIQIPI)
				itemVO.setProperty("ALIQIPI", itemFakeVO.getALIQIPI());

			// A positive parameter sets the decimals for the unit value; otherwise the item's own
			// unit decimals apply.
			if (paramDecParaDesimbutImp > 0)
				vlrUnitProporcionalAoIpi = BigDecimalUtil.getRounded(vlrUnitProporcionalAoIpi, paramDecParaDesimbutImp);
			else
				vlrUnitProporcionalAoIpi = BigDecimalUtil.getRounded(vlrUnitProporcionalAoIpi, getDecVlrUnit(itemVO, prodVO));

			// The unit discount is added back, so VLRUNIT stays gross of discount, as on the
			// source item.
			itemVO.setProperty("VLRUNIT", vlrUnitProporcionalAoIpi.add(vlrDescUnit));
			itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, qtdNeg, itemVO.asBigDecimalOrZero("VLRUNIT")));
			
			if (itemVO.asDouble("VLRUNITMOE") > 0) {
				// The ratio of the new VLRUNIT to the original one scales the currency values by
				// the same amount. An original VLRUNIT of zero makes this divide throw.
				BigDecimal indicePropVlrUnit = itemVO.asBigDecimal("VLRUNIT").divide(vlrUnitOriginal, mathCtx);
				itemVO.setProperty("VLRUNITMOE", BigDecimalUtil.getRounded(itemVO.asDouble("VLRUNITMOE") * indicePropVlrUnit.doubleValue(), getDecVlrUnit(itemVO, prodVO)));
				itemVO.setProperty("VLRDESCMOE", BigDecimalUtil.getRounded(itemVO.asDouble("VLRDESCMOE") * indicePropVlrUnit.doubleValue(), getDecVlrUnit(itemVO, prodVO)));
				itemVO.setProperty("VLRTOTMOE", getVlrTotal(cabVO, qtdNeg, itemVO.asBigDecimalOrZero("VLRUNITMOE")));
			}
		}

	}
	
	private void distribuiValorSTAoFaturar(DynamicVO topOrigemVO, DynamicVO cabVO, DynamicVO prodVO, DynamicVO itemVO) throws Exception {

		// Só deve funcionar quando indicado na TOP de origem, se for pedido e a TOP de destino for nota de venda
		if ("S".equals(topOrigemVO.asString("DISTSTVLRUNITFAT")) && "P".equals(topOrigemVO.asString("TIPMOV")) && "V".equals(cabVO.asString("TIPMOV"))) {
			try {
				// Obtém o itemVO do pedido original
				PersistentLocalEntity persistentItemNota = dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA") });
				// The parameter is replaced by the persisted item, so changes are saved through
				// the entity at the end.
				itemVO = (DynamicVO) persistentItemNota.getValueObject();
				// The unit ST value is moved into VLRUNIT and the ST fields are zeroed. For
				// example, VLRUNIT 10 with VLRSUBST 6 on QTDNEG 3 gives 2 per unit and a VLRUNIT
				// of 12.
				if (itemVO.asBigDecimalOrZero("VLRSUBST").compareTo(BigDecimal.ZERO) > 0) { //Distribui se tiver ST
					int decimaisParaValor = prodVO.asInt("DECVLR");
					BigDecimal baseSTUnitPedOrig = itemVO.asBigDecimalOrZero("BASESUBSTIT").divide(itemVO.asBigDecimalOrZero("QTDNEG"), BigDecimalUtil.MATH_CTX);
					BigDecimal vlrSTUnitPedOrig = itemVO.asBigDecimalOrZero("VLRSUBST").divide(itemVO.asBigDecimalOrZero("QTDNEG"), BigDecimalUtil.MATH_CTX);
					BigDecimal vlrUnitRecalculado = itemVO.asBigDecimalOrZero("VLRUNIT").add(vlrSTUnitPedOrig);
					itemVO.setProperty("BASESUBSTITUNITORIG", BigDecimalUtil.getRounded(baseSTUnitPedOrig, decimaisParaValor));
					itemVO.setProperty("VLRSUBSTUNITORIG", BigDecimalUtil.getRounded(vlrSTUnitPedOrig, decimaisParaValor));
					itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(vlrUnitRecalculado, decimaisParaValor));
					itemVO.setProperty("BASESUBSTIT", BigDecimal.ZERO);
					itemVO.setProperty("VLRSUBST", BigDecimal.ZERO);
					itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, itemVO.asBigDecimalOrZero("QTDNEG"), itemVO.asBigDecimalOrZero("VLRUNIT")));
					
					persistentItemNota.setValueObject((EntityVO) itemVO);
				}
			}
			catch (FinderException e) {
				// Nao encontrou o item original
			}
		}

	}

	
	private void recalcularValoresEmMoeda(DynamicVO itemVO) throws Exception {
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { itemVO.asBigDecimalOrZero("NUNOTA") });
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		if (topVO == null) {
			return;
		}

		CACHelper helper = new CACHelper();
		helper.validarTabelaDePrecoEmMoeda(dwfEntityFacade, itemVO.asBigDecimalOrZero("NUNOTA"), topVO, itemVO.asBigDecimalOrZero("CODPROD"), itemVO.asBigDecimalOrZero("NUTAB"));

		CACHelper.DecimaisGerais decimaisGerais = null;

		// Nothing is recalculated when the exchange value is zero.
		if (cfg.getVlrMoeda().compareTo(BigDecimal.ZERO) != 0) {
			decimaisGerais = CACHelper.DecimaisGerais.build(cabVO, itemVO);

			if (itemVO.asDouble("VLRTOTMOE") > 0 && itemVO.asDouble("VLRDESCMOE") > 0) {
				// The discount percentage is kept at full precision before recalculating. For
				// example, 5 of discount on 40 gives 12.5.
				BigDecimal percDescMaxPrecisaoMoe = itemVO.asBigDecimal("VLRDESCMOE").divide(itemVO.asBigDecimal("VLRTOTMOE"), mathCtx);
				percDescMaxPrecisaoMoe = percDescMaxPrecisaoMoe.multiply(BigDecimalUtil.valueOf(100L), mathCtx);
				itemVO.setAceptTransientProperties(true);
				itemVO.setProperty("__PERCDESCMOE_MAX_PRECISAO", percDescMaxPrecisaoMoe);
			}

			if (itemVO.asDouble("VLRTOT") > 0 && itemVO.asDouble("VLRDESC") != 0) {
				BigDecimal percDescMaxPrecisao = itemVO.asBigDecimal("VLRDESC").divide(itemVO.asBigDecimal("VLRTOT"), mathCtx);
				percDescMaxPrecisao = percDescMaxPrecisao.multiply(BigDecimalUtil.valueOf(100L), mathCtx);
				itemVO.setAceptTransientProperties(true);
				itemVO.setProperty("__PERCDESC_MAX_PRECISAO", percDescMaxPrecisao);
			}

			///recalcula com o máximo de decimais primeiro para preservar o percentual p/ os próximos cálculo
			CACHelper.DecimaisGerais decimaisAux = new CACHelper.DecimaisGerais();
			// Intermediate values use 9 decimals, so the percentage survives; totals and PERCDESC
			// then use the note's decimals.
			decimaisAux.decimaisQtdNegociada = 9;
			decimaisAux.decimaisVlrDesconto = 9;
			decimaisAux.decimaisVlrUnitario = 9;

			// VLRUNIT is rebuilt from the currency value only when the unit value in currency is
			// zero or the TOP does not operate in currency.
			if (itemVO.asBigDecimalOrZero("VLRUNITMOE").compareTo(BigDecimal.ZERO) == 0 || !"S".equals(topVO.asString("OPERCOMMOEDA"))) {
				CACHelper.recalcularValoresMoeda(cabVO, itemVO, "VLRUNIT", cfg.getVlrMoeda(), decimaisAux);
			}

			CACHelper.recalcularValoresMoeda(cabVO, itemVO, "VLRUNITMOE", cfg.getVlrMoeda(), decimaisAux);
			CACHelper.recalcularValoresMoeda(cabVO, itemVO, "VLRDESCMOE", cfg.getVlrMoeda(), decimaisAux);
			CACHelper.recalcularValoresMoeda(cabVO, itemVO, "VLRTOTMOE", cfg.getVlrMoeda(), decimaisGerais);
			CACHelper.recalcularValoresMoeda(cabVO, itemVO, "PERCDESC", cfg.getVlrMoeda(), decimaisGerais);

			if (cfg.getVlrMoeda().doubleValue() > 0) {
				JapeSession.putProperty("mge.recalc.imposto.para.vlr.moeda.alterado", true);
			}
		}
	}

	private String getKeySequenciaFaturada(ResultSet queSomaIte) throws SQLException {
		// The key has the form "NUNOTA:SEQUENCIA", for example "150:2".
		return new StringBuffer().append(queSomaIte.getBigDecimal("NUNOTA")).append(":").append(queSomaIte.getBigDecimal("SEQUENCIA")).toString();
	}

	private void zerarIPI(DynamicVO itemVO) {
		itemVO.setProperty("ALIQIPI", BigDecimal.ZERO);
		itemVO.setProperty("BASEIPI", BigDecimal.ZERO);
		itemVO.setProperty("VLRIPI", BigDecimal.ZERO);
	}

	private void zeraICMS(DynamicVO itemVO) {
		itemVO.setProperty("ALIQICMS", BigDecimal.ZERO);
		itemVO.setProperty("ALIQICMSRED", BigDecimal.ZERO);
		itemVO.setProperty("BASEICMS", BigDecimal.ZERO);
		itemVO.setProperty("VLRICMS", BigDecimal.ZERO);
		itemVO.setProperty("BASESUBSTIT", BigDecimal.ZERO);
		itemVO.setProperty("VLRSUBST", BigDecimal.ZERO);
		// The modality fields are cleared to null rather than set to zero.
		itemVO.setProperty("BASICMMOD", null);
		itemVO.setProperty("BASICMSTMOD", null);
	}

	private boolean tratarPrecoCusto(DynamicVO topOrigemVO) throws Exception {

		// Cost price handling applies only when the dialect is 0. It returns true only when the
		// origin TOP is "P" and the invoicing TOP is neither "N" nor "P".
		if (dwfEntityFacade.getJdbcWrapper().getDialect() != 0) {
			return false;
		}

		if ("N".equals(topFaturaVO.asString("USARPRECOCUSTO"))) {
			return false;
		}

		if (!"P".equals(topOrigemVO.asString("USARPRECOCUSTO"))) {
			return false;
		}

		// A null value on the invoicing TOP counts as empty, so it differs from "P".
		if (StringUtils.getNullAsEmpty(topFaturaVO.asString("USARPRECOCUSTO")).equals(topOrigemVO.asString("USARPRECOCUSTO"))) {
			return false;
		}

		return true;
	}

	private boolean tratarLocalCuringa(DynamicVO prodVO, DynamicVO itemVO, DynamicVO cabVO, ResultSet queSomaIte, boolean avanca) throws Exception {
		
		if (ehTopBaixa(itemVO)) {

			if (paramUtilizaLocal && itemVO.asBigDecimal("CODLOCALORIG").compareTo(BigDecimal.ZERO) != 0 && (paramCodLocalCuringa != null) && (paramCodLocalCuringa.compareTo(itemVO.asBigDecimal("CODLOCALORIG")) == 0)) {

				String tipoMovDest = cabVO.asString("TIPMOV");
				if ("V".equals(tipoMovDest)) {
					
					DynamicVO newTopVO = cabVO.asDymamicVO("TipoOperacao");
					boolean isSerieGlobal = NumeroSerieGlobalHelper.usaSerieGlobal() && NumeroSerieGlobalHelper.produtoUsaSerieGlobal(prodVO) && NumeroSerieGlobalHelper.ehNotaVenda(tipoMovDest, newTopVO);
					BigDecimal codLocal = null;
					BigDecimal newQtdNeg = null;
					BigDecimal qtdNegTotal = itemVO.asBigDecimal("QTDNEG");
					if(isSerieGlobal) {
						Map<BigDecimal, Map<String, String>> locais = NumeroSerieGlobalHelper.getSeriesPorLocal(jdbcWrapper, itemVO, qtdNegTotal.intValue());
						if(locais.isEmpty()) 
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04671",new Exception(String.format("Não foram encontradas séries disponíveis para o produto %s", itemVO.asBigDecimal("CODPROD"))));
						Map.Entry<BigDecimal, Map<String, String>> entryLocais = locais.entrySet().iterator().next();
						codLocal = entryLocais.getKey();
						newQtdNeg = BigDecimal.valueOf(entryLocais.getValue().size()); 
						if (codLocal.intValue() == paramCodLocalCuringa.intValue()) throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04672", new Exception(String.format("As séries encontradas estão cadastradas com o local %s que está configurado como curinga.\nNão é possível utilizar este local como curinga, pois o local curinga não pode ser utilizado para armazenar produtos controlados por série.", paramCodLocalCuringa)));
					}
					else {
						// Products whose group does not validate stock keep their local and
						// advance unchanged.
						if ("N".equals(prodVO.asString("GrupoProduto.VALEST"))) return true;
						// Loaded once per row and reused until the quantity is fully placed; it is
						// reset to null when advancing.
						if(mapLocaisComEstoque==null) mapLocaisComEstoque = getLocaisComEstoque(itemVO, qtdNegTotal, cabVO.asBigDecimal("CODEMP"), prodVO.asBigDecimal("CODGRUPOPROD"));
						if(mapLocaisComEstoque.isEmpty()) throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04669",new Exception(String.format("Não foi encontrado local com estoque disponível para o produto %s.", itemVO.asBigDecimal("CODPROD"))));
						Map.Entry<BigDecimal, BigDecimal> entryLocais = mapLocaisComEstoque.entrySet().iterator().next();
						
						codLocal = entryLocais.getKey();
						//A Qtd disponivel pode ser maior que qtndNegotiada
						newQtdNeg = entryLocais.getValue();
						// The available stock may exceed what is still needed, so the quantity is
						// capped at the remainder.
						if(newQtdNeg.compareTo(qtdNegTotal) > 0) newQtdNeg = qtdNegTotal;
						// The used local is removed, so the next pass over the same row takes a
						// different one.
						mapLocaisComEstoque.remove(codLocal);
						if (codLocal.intValue() == paramCodLocalCuringa.intValue())	throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04670",new Exception(String.format("O local encontrado está configurado como curinga.\nNão é possível utilizar este local como curinga, pois o local curinga não pode ser utilizado para armazenar produtos.", paramCodLocalCuringa)));
					}
					
					itemVO.setProperty("CODLOCALORIG", codLocal);
					itemVO.setProperty("QTDNEG", newQtdNeg);
					itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, newQtdNeg, itemVO.asBigDecimalOrZero("VLRUNIT")));
					qtdNegTotal = qtdNegTotal.subtract(newQtdNeg);
					
					// The remaining quantity and value are written back to the row so the next
					// pass places them in another local.
					if(qtdNegTotal.doubleValue() != 0) { //Adiciona a diferenca de qtd para ser avaliada
						queSomaIte.updateBigDecimal("QTDNEG", qtdNegTotal);
						queSomaIte.updateBigDecimal("VLRTOT", BigDecimalUtil.getValueOrZero(queSomaIte.getBigDecimal("VLRTOT")).subtract(itemVO.asBigDecimalOrZero("VLRTOT")));
					}
				
					// Advances only when the whole quantity has been placed. Otherwise the same
					// result-set row is processed again with the remainder. For example, QTDNEG 10
					// with 6 in the first local gives this item 6 and leaves 4 on the row.
					avanca = qtdNegTotal.intValue() == 0;
					if (avanca) mapLocaisComEstoque = null;  
				}
			}
		}
		// When no rule applies, the caller's avanca value is returned as given.
		return avanca;
	}

}
