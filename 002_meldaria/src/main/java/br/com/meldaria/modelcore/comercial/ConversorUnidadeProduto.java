/*
 * Converts quantities and values between a product's standard unit and an alternative unit, using
 * a factor and a divide-or-multiply flag. One of the configurar methods must run first to set that
 * state; converte and converteCamposVo then apply it. getVolumePadrao builds a temporary converter
 * to bring a counted quantity to the standard unit.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

import javax.ejb.FinderException;

public class ConversorUnidadeProduto {
	private static final String CHAVE_PRODUTO = "CODPROD";

	private BigDecimal fatorConversao;

	/**
	 * With 64 digits and HALF_UP, divisions such as 1/3 do not throw for a non-terminating result.
	 * Rounding to the final scale happens later, in converte.
	 */
	private MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

	/**
	 * Only "D" means divide on the way to the standard unit. Any other value, null included, means
	 * multiply.
	 */
	private String divideMultiplica;

	private boolean volumeAlternativo;

	public void configurarPeloVolumeAlternativoVO(DynamicVO volumeAlternativoVo) throws Exception {
		this.fatorConversao = volumeAlternativoVo.asBigDecimal("QUANTIDADE");
		this.divideMultiplica = volumeAlternativoVo.asString("DIVIDEMULTIPLICA");
		this.volumeAlternativo = true;
	}

	public void configurarPeloItemVO(DynamicVO itemNotaVo) throws Exception {
		configurarPeloItemVO(itemNotaVo, "CODPROD");
	}

	public void configurarPeloItemVO(DynamicVO itemNotaVo, String chaveProduto) throws Exception {
		this.volumeAlternativo = false;
		// With no product code the factor is one, so converte only rounds and converteCamposVo
		// does nothing.
		if (itemNotaVo.getProperty(chaveProduto) == null) {
			this.fatorConversao = BigDecimal.ONE;
			return;
		}

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO produtoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto",
				new Object[] { itemNotaVo.asBigDecimal(chaveProduto) });

		String codVolPad = produtoVO.asString("CODVOL");
		String codVolItem = itemNotaVo.asString("CODVOL");
		if (codVolItem == null) {
			codVolItem = codVolPad;
		}
		// The factor stays one when the units match or when no alternative-unit row exists for the
		// product, unit and control.
		this.fatorConversao = BigDecimal.ONE;
		if (!codVolItem.equals(codVolPad)) {
			DynamicVO volumeAlternativoVo = UnidadeProdutoUtils.getVolumeAlternativo(
					produtoVO.asBigDecimal("CODPROD"), codVolItem, itemNotaVo.asString("CONTROLE"));
			if (volumeAlternativoVo != null) {
				this.volumeAlternativo = true;
				this.fatorConversao = volumeAlternativoVo.asBigDecimal("QUANTIDADE");
				this.divideMultiplica = volumeAlternativoVo.asString("DIVIDEMULTIPLICA");
			}
		}
	}

	public BigDecimal converte(BigDecimal valor, boolean paraPadrao) throws Exception {
		return converte(valor, paraPadrao, -1);
	}

	public BigDecimal converte(BigDecimal valor, boolean paraPadrao, int precisao) throws Exception {
		// With factor 12 and flag D, converting to the standard unit gives 24 / 12 = 2, and
		// converting back gives 2 * 12 = 24. Any other flag swaps the operations. A zero factor
		// makes the divide throw ArithmeticException.
		boolean divide = "D".equals(this.divideMultiplica);
		if (!paraPadrao)
			divide = !divide;
		if (divide) {
			valor = valor.divide(this.fatorConversao, this.mathCtx);
		} else {
			valor = valor.multiply(this.fatorConversao, this.mathCtx);
		}
		// A negative precisao takes the decimal count from UnidadeProdutoUtils.getDecimaisVOA().
		return BigDecimalUtil.getRounded(valor,
				(precisao >= 0) ? precisao : UnidadeProdutoUtils.getDecimaisVOA());
	}

	public void converteCamposVo(DynamicVO vo, String[] camposQtd, String[] camposVlr, boolean paraPadrao)
			throws Exception {
		converteCamposVo(vo, camposQtd, camposVlr, paraPadrao, -1);
	}

	public void converteCamposVo(DynamicVO vo, String[] camposQtd, String[] camposVlr, boolean paraPadrao, int precisao)
			throws Exception {
		// A factor equal to one leaves the VO untouched. Quantities convert in the requested
		// direction and values in the opposite one. With factor 12 and flag D toward the standard
		// unit, a quantity of 24 becomes 2 while a value of 5 becomes 60. Null fields are skipped.
		if (this.fatorConversao.doubleValue() != 1.0D) {
			if (camposQtd != null) {
				for (String campo : camposQtd) {
					if (vo.getProperty(campo) != null)
						vo.setProperty(campo, converte(vo.asBigDecimalOrZero(campo), paraPadrao, precisao));
				}
			}
			if (camposVlr != null) {
				for (String campo : camposVlr) {
					if (vo.getProperty(campo) != null)
						vo.setProperty(campo, converte(vo.asBigDecimalOrZero(campo), !paraPadrao, precisao));
				}
			}
		}
	}

	public static BigDecimal getVolumePadrao(BigDecimal codProd, String controle, String codVol,
			BigDecimal qtdConferida) throws Exception {
		return getVolumePadrao(codProd, controle, codVol, qtdConferida, "I-S");
	}

	public static BigDecimal getVolumePadrao(BigDecimal codProd, String controle, String codVol,
			BigDecimal qtdConferida, String restricaoControle) throws Exception {
		BigDecimal qtdVolumePadrao = qtdConferida;

		DynamicVO volumeAlternativoVO = null;
		// Without a unit, the counted quantity is returned unchanged.
		if (codVol != null) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			try {
				volumeAlternativoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("VolumeAlternativo",
						new Object[] { codProd, codVol, controle });
			} catch (FinderException finderException) {
				// When no row exists for the given control, the product's TIPCONTEST decides
				// whether a row stored under a single-space control may be tried. The retry is
				// skipped when that value occurs inside restricaoControle.
				DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
						new Object[] { codProd });
				if (restricaoControle.indexOf(prodVO.asString("TIPCONTEST")) == -1)
					try {
						volumeAlternativoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("VolumeAlternativo",
								new Object[] { codProd, codVol, " " });
					} catch (FinderException e) {
					}
			}
			// Conversion happens only when a row was found, always toward the standard unit with
			// default rounding. If both lookups failed, the counted quantity comes back as is.
			if (volumeAlternativoVO != null) {
				ConversorUnidadeProduto conversor = new ConversorUnidadeProduto();
				conversor.configurarPeloVolumeAlternativoVO(volumeAlternativoVO);
				qtdVolumePadrao = conversor.converte(qtdConferida, true);
			}
		}
		return qtdVolumePadrao;
	}

	public boolean isVolumeAlternativo() {
		return this.volumeAlternativo;
	}
}
