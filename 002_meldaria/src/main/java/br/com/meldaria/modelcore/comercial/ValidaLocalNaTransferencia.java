/*
 * Checks stock locations and batch controls on note items, rejecting bad input by throwing an
 * IllegalArgumentException registered through SKError with a CORE_E007xx code. validaItensNota
 * runs only for movement type "T": it loads the note's items with SEQUENCIA above zero and passes
 * each one to valida. valida compares origin with destination only within one company.
 * validaInformacaoLocal checks separately whether location fields are filled or empty, and writes
 * zero into null ones. Both read the com.utiliza.local parameter and the product's USALOCAL flag
 * to pick their branch.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

public class ValidaLocalNaTransferencia {

	public static void validaItensNota(DynamicVO cabVO) throws Exception {
		// Any other movement type returns before any lookup, so past this point
		// validaTransferencia equals the negation of duplicandoNota.
		boolean booTransferencia = "T".equals(cabVO.asString("TIPMOV"));

		if (!booTransferencia) {
			return;
		}

		// Any non-null value of this session property marks the note as being duplicated, which
		// turns off every item check in valida.
		boolean duplicandoNota = ((BigDecimal) JapeSession.getProperty("Cabecalho.nunota.duplicando")) != null;
		boolean validaTransferencia = (booTransferencia && !duplicandoNota);

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Collection<DynamicVO> itens;

		itens = dwfEntityFacade.findByDynamicFinderAsVO(
				new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA > 0", new Object[] {cabVO.asBigDecimal("NUNOTA")}));

		for (Iterator iterator = itens.iterator(); iterator.hasNext();) {
			DynamicVO iteVO = (DynamicVO) iterator.next();
			valida(iteVO, cabVO, validaTransferencia);
		}
	}

	public static void valida(DynamicVO iteVO, DynamicVO cabVO, boolean validaTransferencia) throws Exception {
		// Takes the product from the item's Produto relation; callers already holding the product
		// can use the four-argument form.
		valida(iteVO, cabVO, iteVO.asDymamicVO("Produto"), validaTransferencia);
	}

	public static void valida(DynamicVO iteVO, DynamicVO cabVO, DynamicVO proVO, boolean validaTransferencia)
		throws Exception {

		boolean fUtilizaLocal = (Boolean) MGECoreParameter.getParameter("com.utiliza.local");

		// Only same-company transfers are compared: with CODEMP 1 and CODEMPNEGOC 2 the method
		// returns without any check.
		if (validaTransferencia && cabVO.asInt("CODEMP") == cabVO.asInt("CODEMPNEGOC")) {

			String tipoControleEstoque = ComercialUtils.getTipoControleEstoque(cabVO.asBigDecimal("CODEMP"),
					proVO.asBigDecimal("CODPROD"));

			if (fUtilizaLocal && proVO.asBoolean("USALOCAL")) {
				// With control type "N" only the locations matter: origin 3 with destination 3 is
				// rejected, while 3 with 4 passes.
				if ("N".equals(tipoControleEstoque)) {

					if (iteVO.asInt("CODLOCALORIG") == iteVO.asInt("CODLOCALDEST")) {
						throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E00775", new IllegalArgumentException(
								"Sequência: " + iteVO.asBigDecimal("SEQUENCIA") + ".\n" +
								"Local de Destino não pode ser o mesmo da Origem."));
					}
				} else {
					// Otherwise the item is rejected only when the locations match and a non-empty
					// CONTROLE equals CONTROLEDEST after trimming, so the same location with
					// different controls passes.
					if (iteVO.asInt("CODLOCALORIG") == iteVO.asInt("CODLOCALDEST") &&
							StringUtils.getEmptyAsNull(iteVO.asString("CONTROLE")) != null &&
								iteVO.asString("CONTROLE").trim().equals(iteVO.asString("CONTROLEDEST").trim())) {
						throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E00774", new IllegalArgumentException(
								"Sequência: " + iteVO.asBigDecimal("SEQUENCIA") + ".\n" +
								"Local/Controle de Destino não podem ser os mesmos da Origem."));
					}
				}

			} else {
				// Without location use only controls are compared; null or empty values become a
				// single space first, so an item with no control on either side is rejected.
				if (! "N".equals(tipoControleEstoque)) {
					String controle = (StringUtils.getEmptyAsNull(iteVO.asString("CONTROLE")) == null) ? " "
							: iteVO.asString("CONTROLE");
					String controleDest = (StringUtils.getEmptyAsNull(iteVO.asString("CONTROLEDEST")) == null) ? " "
							: iteVO.asString("CONTROLEDEST");
					if (controle.equals(controleDest)) {
						throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E00773", new IllegalArgumentException(
								"Sequência: " + iteVO.asBigDecimal("SEQUENCIA") + ".\n" +
								"Controle de Destino não pode ser o mesmo da Origem."));
					}
				}
			}
		}
	}

	public static void validaInformacaoLocal(DynamicVO iteVO, DynamicVO cabVO, DynamicVO proVO,
			boolean duplicandoNota, boolean validaTransferencia) throws Exception {
		DynamicVO topVO;

		boolean fUtilizaLocal = (Boolean) MGECoreParameter.getParameter("com.utiliza.local");
		if (fUtilizaLocal && proVO.asBoolean("USALOCAL")) {

			// This session flag skips every check below for location-using products, including the
			// destination check.
			if (JapeSession.getPropertyAsBoolean("ignorar.validacao.local.simulacao.importacao.xml", Boolean.FALSE)){
				return;
			}
			// For USOPROD "S" with this session flag set, a missing origin is accepted, but the
			// destination check further down still runs.
			boolean ignorarValidacaoLocal = "S".equals(iteVO.asString("USOPROD"))
					&& JapeSession.getPropertyAsBoolean("ignorar.validacao.local.faturamento.contratos", Boolean.FALSE);
			boolean validaLocalMpKit = MGECoreParameter.getParameterAsBoolean("mge.valida.local.mp.kit");

			// An origin of zero counts as missing; items with USOPROD "D" are exempt unless the
			// mge.valida.local.mp.kit parameter is on.
			if (!ignorarValidacaoLocal &&
					iteVO.asInt("CODLOCALORIG") == 0 && (!"D".equals(iteVO.asString("USOPROD")) || validaLocalMpKit)) {

				if (!duplicandoNota) {
					if (validaTransferencia) {
						// On a transfer a missing origin is always an error; for other movements
						// the operation type's PERMDESTVBATPREBCUS flag "S" lets it pass.
						throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00778",
								new IllegalArgumentException("Local Origem deve ser informado para o produto " + iteVO.asBigDecimal("CODPROD") + "."));
					}

					topVO = cabVO.asDymamicVO("TipoOperacao");

					boolean isTopTipoRebaixaCusto = "S".equals(topVO.asString("PERMDESTVBATPREBCUS"));

					if (!isTopTipoRebaixaCusto) {
						throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00778",
								new IllegalArgumentException("Local deve ser informado para o produto " + iteVO.asBigDecimal("CODPROD") + "."));
					}

				}
			}
			if (validaTransferencia) {
				if (iteVO.asInt("CODLOCALDEST") == 0) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00779",
							new IllegalArgumentException("Local de Destino deve ser informado para o produto " + iteVO.asBigDecimal("CODPROD") + "."));
				}
			}

		} else {
			// True for USOPROD "M" or "D"; indexOf also matches "-" and the empty string, whose
			// index is 0.
			boolean fMP = (iteVO.asString("USOPROD") != null
					&& "M-D".indexOf(iteVO.asString("USOPROD")) != -1);
			boolean fDescIndenizacao = (Boolean) MGECoreParameter.getParameter("com.calcular.desconto.indenizacao");
			// An origin location is tolerated on TIPMOV "P" items with M or D usage when the
			// indemnity discount parameter is on.
			boolean booTroca = (fMP && fDescIndenizacao && "P".equals(cabVO.asString("TIPMOV")));

			// A null origin is written back as zero on iteVO, so the caller's item object is
			// changed.
			if (iteVO.getProperty("CODLOCALORIG") == null) {
				iteVO.setProperty("CODLOCALORIG", BigDecimal.ZERO);
			} else if (iteVO.asInt("CODLOCALORIG") != 0 && !booTroca) {
				topVO = cabVO.asDymamicVO("TipoOperacao");

				boolean isTopTipoRebaixaCusto = "S".equals(topVO.asString("PERMDESTVBATPREBCUS"));
				if (!isTopTipoRebaixaCusto) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00776",
							new IllegalArgumentException("Local não pode ser informado para o produto " + iteVO.asBigDecimal("CODPROD") + "."));
				}

			}

			if (validaTransferencia) {
				// On transfers the destination gets the same treatment, with no exemption for type
				// "P" items.
				if (iteVO.getProperty("CODLOCALDEST") == null) {
					iteVO.setProperty("CODLOCALDEST", BigDecimal.ZERO);
				} else if (iteVO.asInt("CODLOCALDEST") != 0) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00777",
							new IllegalArgumentException("Local de Destino não pode ser informado para o produto " + iteVO.asBigDecimal("CODPROD") + "."));
				}

			}
		}
	}
}
