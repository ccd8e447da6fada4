/*
 * Decides when lots of raw-material or packaging products are numbered automatically, and when
 * editing such a lot on a purchase is refused. Both public decisions and the edit check combine
 * the same private tests: the product's stock control type is "L" for the company, the TOP's
 * MPNUMAUTLOTE matches the product's USOPROD, and two system parameters. These are the edit
 * permission and numbering when the TOP defers the stock update.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.NumeracaoNotaHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

public class NumeracaoMPUtils {
	
	/**
	 * The product comes from the item's "Produto" relation. CORE_E06747 is raised only when all
	 * hold: the product is present, editing is not allowed by parameter, TIPMOV is a purchase, the
	 * product is lot-controlled and numbering is automatic.
	 */
	public static void validarAlteracaoLoteMPCompra(DynamicVO cabVO, DynamicVO topVO, DynamicVO itemVO) throws Exception {
		DynamicVO prodVO = itemVO.asDymamicVO("Produto");
		
		if(prodVO != null && !isPermiteEdicaoLoteMPCompra() && ComercialUtils.ehCompra(cabVO.asString("TIPMOV")) && isControlePorLote(cabVO, itemVO) && isNumeracaoAutomatica(topVO, prodVO)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06747", new Exception(
					 "Não é permitido alterar o Lote do item " + itemVO.asBigDecimal("SEQUENCIA") + ", produto " + itemVO.asBigDecimal("CODPROD") + "."));
		}
		
	}

	public static boolean isNumeraLoteAutomatico(DynamicVO cabVO, DynamicVO topVO, DynamicVO prodVO, String controle) throws Exception {
		// A null or empty control counts as not yet numbered.
		boolean itemSemControle = StringUtils.getEmptyAsNull(controle) == null;
		// The stock update comes from the TOP alone: ATUALEST must be "E", and ADIARATUALEST must
		// be "N", or "S" with the deferral parameter enabled.
		boolean atualizaEstoque = (("E".equals(topVO.asString("ATUALEST")) && ("N".equals(topVO.asString("ADIARATUALEST")) || ("S".equals(topVO.asString("ADIARATUALEST")) && isNumerarMPquandoTOPAdiaAtualizacaoEstoque()))));

		if(itemSemControle && atualizaEstoque && isControlePorLote(cabVO.asBigDecimal("CODEMP"), prodVO.asBigDecimal("CODPROD")) && isNumeracaoAutomatica(topVO, prodVO)) {
			return true;
		}
		return false;
	}

	public static void numerarLote(DynamicVO cabVO, DynamicVO topVO, DynamicVO itemVO, DynamicVO prodVO) throws Exception {
		boolean itemSemControle = StringUtils.getEmptyAsNull(itemVO.asString("CONTROLE")) == null;
		// Unlike isNumeraLoteAutomatico, a non-deferring TOP relies here on the item's
		// ATUALESTOQUE being 1 rather than on the TOP's ATUALEST.
		boolean atualizaEstoque = (("N".equals(topVO.asString("ADIARATUALEST")) && itemVO.asInt("ATUALESTOQUE") == 1) || (("S".equals(topVO.asString("ADIARATUALEST")) && "E".equals(topVO.asString("ATUALEST")) && isNumerarMPquandoTOPAdiaAtualizacaoEstoque())));
			
		if(itemSemControle && atualizaEstoque && isNumeracaoAutomatica(topVO, prodVO) && isControlePorLote(cabVO, itemVO)) {
			// CONTROLE is filled only when blank, so a lot already present is never overwritten.
			itemVO.setProperty("CONTROLE", NumeracaoNotaHelper.buscarNroLoteMPAutom());
		}
		
	}
	
	private static boolean isNumeracaoAutomatica(DynamicVO topVO, DynamicVO prodVO) throws Exception {
		return isNumeracaoAutomaticaMateriaPrima(topVO, prodVO) || isNumeracaoAutomaticaEmbalagem(topVO, prodVO);
	}
	
	private static boolean isNumeracaoAutomaticaMateriaPrima(DynamicVO topVO, DynamicVO prodVO) throws Exception {
		// The indexOf test accepts any substring of "S-A", so MPNUMAUTLOTE "S" or "A" enables raw
		// material ("M").
		return "M".equals(prodVO.asString("USOPROD")) && "S-A".indexOf(topVO.asString("MPNUMAUTLOTE")) > -1;
	}
	
	private static boolean isNumeracaoAutomaticaEmbalagem(DynamicVO topVO, DynamicVO prodVO) throws Exception {
		// Likewise "E" or "A" enables packaging ("E"), so "A" turns on numbering for both uses.
		return "E".equals(prodVO.asString("USOPROD")) && "E-A".indexOf(topVO.asString("MPNUMAUTLOTE")) > -1;
	}
	
	private static boolean isControlePorLote(DynamicVO cabVO, DynamicVO itemVO) throws Exception {
		return isControlePorLote(cabVO.asBigDecimal("CODEMP"), itemVO.asBigDecimal("CODPROD"));
	}
	
	private static boolean isControlePorLote(BigDecimal codEmp, BigDecimal codProd) throws Exception {
		return "L".equals(ComercialUtils.getTipoControleEstoque(codEmp, codProd));
	}
	
	private static boolean isNumerarMPquandoTOPAdiaAtualizacaoEstoque() throws Exception {
		return MGECoreParameter.getParameterAsBoolean("mgecom.numerar.lote.mp.automaticamente.quando.top.atualiza.estoque.confirmacao");
	}
	
	private static boolean isPermiteEdicaoLoteMPCompra() throws Exception {
		return MGECoreParameter.getParameterAsBoolean("mgecom.permite.edicao.lote.em.compra.de.MPs");
	}
}
