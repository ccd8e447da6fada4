/*
 * Converts quantities and values between a product's standard unit and an alternative unit, using
 * a factor and a direction flag where "D" means divide. A converter must be configured first,
 * either straight from an alternative-volume record or from an item record whose product and unit
 * select the factor. After that, converte works on single numbers and converteCamposVo works on
 * record fields, reversing the direction for value fields. getVolumePadrao wraps the same steps
 * for one quantity, looking up the alternative volume by product, unit and control.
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
	/**
	 * Gives 64 digits with HALF_UP so a quotient that never ends, such as 1/3, is cut off instead
	 * of throwing. The final rounding happens afterwards in converte.
	 */
	private MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
	/**
	 * Stays null until one of the configurar methods runs, and converte and converteCamposVo both
	 * depend on it.
	 */
	private BigDecimal fatorConversao;
	private String divideMultiplica;
	private boolean volumeAlternativo;

	public void configurarPeloVolumeAlternativoVO(DynamicVO volumeAlternativoVo) throws Exception {
		this.fatorConversao = volumeAlternativoVo.asBigDecimal("QUANTIDADE");
		this.divideMultiplica = volumeAlternativoVo.asString("DIVIDEMULTIPLICA");
		this.volumeAlternativo = true;
	}

	public void configurarPeloItemVO(DynamicVO itemNotaVo) throws Exception {
		configurarPeloItemVO(itemNotaVo, ConversorUnidadeProduto.CHAVE_PRODUTO);
	}

	public void configurarPeloItemVO(DynamicVO itemNotaVo, String chaveProduto) throws Exception {
		// Resets the flag on each call, so a reused converter does not keep the result of an
		// earlier configuration.
		this.volumeAlternativo = false;
		// An item with no product gets a factor of 1, so converteCamposVo leaves its fields
		// untouched.
		if (itemNotaVo.getProperty(chaveProduto) == null) {
			this.fatorConversao = BigDecimal.ONE;
		} else {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO produtoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { itemNotaVo.asBigDecimal(chaveProduto)});
			String codVolPad = produtoVO.asString("CODVOL");
			String codVolItem = itemNotaVo.asString("CODVOL");
			// An item with no unit of its own is treated as being in the product's standard unit,
			// which keeps the factor at 1.
			if (codVolItem == null) {
				codVolItem = codVolPad;
			}

			this.fatorConversao = BigDecimal.ONE;
			// A lookup happens only when the units differ; if no alternative volume is found, the
			// factor stays 1 and volumeAlternativo stays false.
			if (!codVolItem.equals(codVolPad)) {
				DynamicVO volumeAlternativoVo = UnidadeProdutoUtils.getVolumeAlternativo(produtoVO.asBigDecimal("CODPROD"), codVolItem, itemNotaVo.asString("CONTROLE"));
				if (volumeAlternativoVo != null) {
					this.volumeAlternativo = true;
					this.fatorConversao = volumeAlternativoVo.asBigDecimal("QUANTIDADE");
					this.divideMultiplica = volumeAlternativoVo.asString("DIVIDEMULTIPLICA");
				}
			}

		}
	}

	public BigDecimal converte(BigDecimal valor, boolean paraPadrao) throws Exception {
		// Going toward the standard unit divides when the flag is "D" and multiplies for any other
		// value, including null, and the reverse direction swaps that choice. With factor 12 and
		// "D", 24 converts to 2 toward the standard unit and 2 converts back to 24 going the other
		// way.
		boolean divide = "D".equals(this.divideMultiplica);
		if (!paraPadrao) {
			divide = !divide;
		}

		if (divide) {
			valor = valor.divide(this.fatorConversao, this.mathCtx);
		} else {
			valor = valor.multiply(this.fatorConversao, this.mathCtx);
		}

		// The exact result is rounded to the number of decimals from
		// UnidadeProdutoUtils.getDecimaisVOA.
		return BigDecimalUtil.getRounded(valor, UnidadeProdutoUtils.getDecimaisVOA());
	}

	public void converteCamposVo(DynamicVO vo, String[] camposQtd, String[] camposVlr, boolean paraPadrao) throws Exception {
		// A factor equal to 1 skips all work, since converting would only round the numbers.
		if (this.fatorConversao.doubleValue() != 1.0D) {
			String[] campos;
			int qtdCampos;
			int i;
			String campo;
			if (camposQtd != null) {
				campos = camposQtd;
				qtdCampos = camposQtd.length;

				for(i = 0; i < qtdCampos; ++i) {
					campo = campos[i];
					// Fields that are null stay null instead of being turned into zero.
					if (vo.getProperty(campo) != null) {
						vo.setProperty(campo, this.converte(vo.asBigDecimalOrZero(campo), paraPadrao));
					}
				}
			}

			// Campos de valor são convertidos no sentido inverso das quantidades
			if (camposVlr != null) {
				campos = camposVlr;
				qtdCampos = camposVlr.length;

				for(i = 0; i < qtdCampos; ++i) {
					campo = campos[i];
					if (vo.getProperty(campo) != null) {
						vo.setProperty(campo, this.converte(vo.asBigDecimalOrZero(campo), !paraPadrao));
					}
				}
			}

		}
	}

	public static BigDecimal getVolumePadrao(BigDecimal codProd, String controle, String codVol, BigDecimal qtdConferida) throws Exception {
		return getVolumePadrao(codProd, controle, codVol, qtdConferida, "I-S");
	}

	/**
	 * Returns qtdConferida unchanged when codVol is null or when no alternative volume is found.
	 */
	public static BigDecimal getVolumePadrao(BigDecimal codProd, String controle, String codVol, BigDecimal qtdConferida, String restricaoControle) throws Exception {
		BigDecimal qtdVolumePadrao = qtdConferida;
		DynamicVO volumeAlternativoVO = null;
		if (codVol != null) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			try {
				volumeAlternativoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("VolumeAlternativo", new Object[] { codProd, codVol, controle });
			} catch (FinderException finderException) {
				// Sem volume para o controle informado: tenta o volume sem controle
				DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codProd });
				// The fallback to the volume with blank control " " is tried only when the
				// product's TIPCONTEST does not occur in restricaoControle. With the default
				// "I-S", products of type "I" or "S" get no fallback. A second miss is ignored.
				if (restricaoControle.indexOf(prodVO.asString("TIPCONTEST")) == -1) {
					try {
						volumeAlternativoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("VolumeAlternativo", new Object[] { codProd, codVol, " " });
					} catch (FinderException ignore) {
					}
				}
			}

			if (volumeAlternativoVO != null) {
				ConversorUnidadeProduto conversor = new ConversorUnidadeProduto();
				conversor.configurarPeloVolumeAlternativoVO(volumeAlternativoVO);
				// Converts toward the standard unit using the factor and direction of the volume
				// that was found.
				qtdVolumePadrao = conversor.converte(qtdConferida, true);
			}
		}

		return qtdVolumePadrao;
	}

	public boolean isVolumeAlternativo() {
		return this.volumeAlternativo;
	}
}
