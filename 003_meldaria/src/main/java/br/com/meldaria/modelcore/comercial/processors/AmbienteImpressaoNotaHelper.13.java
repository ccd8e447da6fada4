package br.com.meldaria.modelcore.comercial.processors;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.helper.AmbienteImpressaoHelper;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.Map;
import java.util.Set;

public class AmbienteImpressaoNotaHelper extends AmbienteImpressaoHelper {

	private static final Set<String> variaveisVendedor;
	/**
	 * Sixty-four significant digits with HALF_UP lets divisions with non-terminating results, such
	 * as 1/3, round instead of throwing.
	 */
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);


	private DynamicVO cabVO;
	private DynamicVO topVO;

	private EntityFacade dwfEntityFacade;

	private static final String VAZIO_15 = StringUtils.padr("", 15);

	private TextPlainProcessor.PreparedTextPlain pTextPlain;

	private String _mQTD;

	/**
	 * Fills the seller variables. All values are padded to fixed widths so the plain-text layout
	 * keeps its columns.
	 */
	private void variaveisVendedor() throws Exception {
		env.putVariable("codven", StringUtils.padl(Integer.valueOf(cabVO.asInt("CODVEND")), 3));

		// A CODVEND of 0 means no seller, so the nickname is fifteen blanks rather than a
		// looked-up value.
		if (cabVO.asInt("CODVEND") != 0) {
			env.putVariable("apelid", StringUtils.padr(cabVO.asString("Vendedor.APELIDO"), 15));
		} else {
			env.putVariable("apelid", VAZIO_15);
		}

		String sufixo = "ven";

		env.putVariable("nom" + sufixo, StringUtils.padr(cabVO.asString("Vendedor.Parceiro.NOMEPARC"), 36));
		env.putVariable("email" + sufixo, StringUtils.padr(cabVO.asString("Vendedor.Parceiro.EMAIL"), 40));
		env.putVariable("cgccpf" + sufixo, StringUtils.formataCgcCpf(cabVO.asString("Vendedor.Parceiro.CGC_CPF")));
		env.putVariable("telven" + sufixo, StringUtils.formataTelefone(cabVO.asString("Vendedor.Parceiro.TELEFONE")));
	}

	private static class Aliquota {
		BigDecimal aliquota = BigDecimalUtil.ZERO_VALUE;
		BigDecimal baseICMS = BigDecimalUtil.ZERO_VALUE;
		BigDecimal vlrICMS = BigDecimalUtil.ZERO_VALUE;
		boolean temSubst = false;
	}

	/**
	 * Running totals kept across the items of one note. variaveisVolAlternativo adds the converted
	 * quantity to acuqtd.
	 */
	private class TotalItem {
		BigDecimal acuqtd = BigDecimalUtil.ZERO_VALUE;
		BigDecimal liqser = BigDecimalUtil.ZERO_VALUE;
		BigDecimal pesbru = BigDecimalUtil.ZERO_VALUE;
		BigDecimal pesliq = BigDecimalUtil.ZERO_VALUE;
		BigDecimal subliq = BigDecimalUtil.ZERO_VALUE;
		BigDecimal subtot = BigDecimalUtil.ZERO_VALUE;
		BigDecimal totSub = BigDecimalUtil.ZERO_VALUE;
		BigDecimal totcus = BigDecimalUtil.ZERO_VALUE;
		BigDecimal totser = BigDecimalUtil.ZERO_VALUE;
		boolean temIse = false;
		boolean temRed = false;

	}

	private class DadosAliquota {
		BigDecimal aliq;
		BigDecimal redBase;
	}


	/**
	 * Fills one item's fields. When the product has an alternative volume, the quantity and unit
	 * price are converted to that volume.
	 */
	private void variaveisVolAlternativo(Map<String, Object> campoItem, ResultSet rsItem, TotalItem totItem) throws Exception {

		DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD")),
				rsItem.getString("CODVOL"), rsItem.getString("CONTROLE"));

		MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

		BigDecimal qtdNeg = BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG"));
		BigDecimal vlrUnit = BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRUNIT"));
		DynamicVO produtVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
				new Object[]{BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD"))});

		DynamicVO volumeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Volume", new Object[]{rsItem.getString("CODVOL")});
		boolean temSubst = rsItem.getDouble("BASESUBSTIT") != 0;

		// A leading "*" marks an item with a substitution base, and a negative QTDNEG adds
		// "DEVOLUÇÃO".
		String descrProd = (temSubst ? "*" : "");

		descrProd = descrProd + (rsItem.getDouble("QTDNEG") < 0 ? "DEVOLUÇÃO" : "");
		descrProd = descrProd + " " + produtVO.asString("DESCRPROD");

		if (volAltVO != null) {
			// A factor of 1 would change nothing, so the conversion and the factor suffix are
			// skipped.
			if (volAltVO.asInt("QUANTIDADE") != 1) {

				// "D" multiplies the quantity and divides the price; any other value does the
				// reverse. The item total is kept either way: with a factor of 12, quantity 2 at
				// 120 becomes 24 at 10.
				if ("D".equals(volAltVO.asString("DIVIDEMULTIPLICA"))) {
					qtdNeg = qtdNeg.multiply(BigDecimalUtil.getValueOrZero(volAltVO.asBigDecimalOrZero("QUANTIDADE")));

				} else {
					qtdNeg = qtdNeg.divide(BigDecimalUtil.getValueOrZero(volAltVO.asBigDecimalOrZero("QUANTIDADE")), mathCtx);
				}

				if ("D".equals(volAltVO.asString("DIVIDEMULTIPLICA"))) {

					vlrUnit = vlrUnit.divide(BigDecimalUtil.getValueOrZero(volAltVO.asBigDecimalOrZero("QUANTIDADE")), mathCtx);

				} else {

					vlrUnit = vlrUnit.multiply(BigDecimalUtil.getValueOrZero(volAltVO.asBigDecimalOrZero("QUANTIDADE")));

				}

				if ("D".equals(volAltVO.asString("DIVIDEMULTIPLICA"))) {
					campoItem.put("vnov01", StringUtils.padr(descrProd + " / " + volAltVO.asBigDecimalOrZero("QUANTIDADE"), 45));

				} else {
					campoItem.put("vnov01", StringUtils.padr(descrProd + " X " + volAltVO.asBigDecimalOrZero("QUANTIDADE"), 45));
				}

			} else {
				campoItem.put("vnov01", StringUtils.padr(descrProd + " X " + qtdNeg, 45));
			}
		} else {
			campoItem.put("vnov01", StringUtils.padr(descrProd + " X " + qtdNeg, 45));
		}

		campoItem.put("vvod01", StringUtils.padr(volumeVO.asString("DESCRVOL"), 15));

		campoItem.put("vvol01", StringUtils.padr(rsItem.getString("CODVOL"), 2));
		campoItem.put("vvoa01", StringUtils.padr(produtVO.asString("CODVOL"), 2));
		// vqta01 and vqt601 show the converted quantity, while vqtdd01, vqtd01 and vqtm01 show the
		// raw QTDNEG.
		campoItem.put("vqta01", StringUtils.formatNumeric(_mQTD, qtdNeg, 10));


		campoItem.put("vqt601", StringUtils.formatNumeric("###,##0.000000", qtdNeg));

		campoItem.put("vvla01", StringUtils.formatNumeric("###,##0.00", vlrUnit));

		// A zero QTDVOL makes the divide throw. The catch then falls back to the undivided
		// quantity.
		try {
			campoItem.put("vqtdd01", StringUtils.formatNumeric(_mQTD,
					BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG")).divide(cabVO.asBigDecimalOrZero("QTDVOL"), mathCtx), 10));
		} catch (Exception igException) {
			campoItem.put("vqtdd01", StringUtils.formatNumeric(_mQTD, BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG")), 10));
		}

		campoItem.put("vqtd01", StringUtils.formatNumeric(_mQTD, BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG")), 10));
		campoItem.put("vqtEx01", PrintModelFunctions.extenso(qtdNeg));
		campoItem.put("vqtm01", StringUtils.formatNumeric(_mQTD, BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG")), 6));
		if (produtVO.asDouble("DECVLR") > 0) {
			campoItem.put("vvlx01", StringUtils.padr(StringUtils.formatNumeric("###,##0." + StringUtils.stringZero("0", produtVO.asInt("DECVLR")), vlrUnit), 10));
		} else {
			campoItem.put("vvlx01", StringUtils.formatNumeric("###,##0.00", vlrUnit));
		}

		// Stays zero when the item has no discount, so vvlda01 and vvl3a01 show the plain unit
		// price.
		BigDecimal desIte = BigDecimalUtil.ZERO_VALUE;

		if (rsItem.getDouble("VLRDESC") == 0) {

			campoItem.put("vdes01", " 0.00");
			campoItem.put("vpde01", " %");
		} else {

			campoItem.put("vdes01", StringUtils
					.formatNumeric("#0.00", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESC")).divide(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRTOT")), mathCtx), 2)));


			campoItem.put("vdes01",
					StringUtils.formatNumeric("##.##", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESC")).divide(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRTOT")), mathCtx), 2))
							+ "%");



			// The discount is spread over the converted quantity to get a per-unit amount.
			desIte = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESC")).divide(qtdNeg, mathCtx), 2);
		}

		campoItem.put("vvlda01", StringUtils.formatNumeric("###,###,##0.00", vlrUnit.subtract(desIte)));
		campoItem.put("vvl3a01", StringUtils.formatNumeric("###,###,##0.000", vlrUnit.subtract(desIte)));


		totItem.acuqtd = totItem.acuqtd.add(qtdNeg);


	}

	private void variavelNomeUsuLogado() throws Exception {
		// The session must carry usuario_logado, since getRequiredProperty is used for the lookup.
		BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");
		env.putVariable("codusu", StringUtils.padl(Integer.valueOf(codUsuLogado.intValue()), 3));
		DynamicVO usuarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[]{codUsuLogado});
		env.putVariable("nomusu", usuarioVO.asString("NOMEUSU"));
	}

	private boolean retornouItens = false;

	public boolean getRetornouItens() {
		return retornouItens;
	}

	/**
	 * Any failure, such as a zero VLRCUS or QTDNEG, leaves vpdg01 at " 0.00 " instead of aborting
	 * the print.
	 */
	private void variveisDescontoGeral(Map<String, Object> campoItem, ResultSet rsItem) {


		if (pTextPlain.getCalculaPercDescGeral()) {
			try {


				BigDecimal somaVlrTotal = BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRTOT")).add(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRIPI"))
						.add(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRSUBST")).subtract(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESC")))));

				/***
				 * VLRCUS - (VLRTOT + VLRIPI + VLRSUBST - VLRDESC) * INDITENS / QTDNEG
				 * --------------------------------------------------------------------------------------------------------
				 * VLRCUS * 100
				 */

				BigDecimal vpdg01 = BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRCUS")).subtract(
								somaVlrTotal.multiply(getINDITENS()).divide(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG")), mathCtx))
						.divide(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRCUS")).multiply(BigDecimalUtil.valueOf(100L)), mathCtx);

				String formatVpdg01 = StringUtils.formatNumeric("#0.00", BigDecimalUtil.getRounded(vpdg01, 2));
				// A zero result gets a trailing blank in place of "%", so the field keeps the same
				// width.
				if (vpdg01.doubleValue() == 0) {
					campoItem.put("vpdg01", formatVpdg01 + " ");
				} else {
					campoItem.put("vpdg01", formatVpdg01 + "%");
				}

			} catch (Exception e) {
				campoItem.put("vpdg01", " 0.00 ");
			}
		} else {
			campoItem.put("vpdg01", " 0.00 ");
		}
	}


	/**
	 * Only sales movements (TIPMOV "V") can apply the law. A TOP value of "N" turns it off.
	 */
	private boolean temLeiTrasparencia() throws Exception {
		boolean result = false;

		DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");
		String tipoAplicLeiTranspNaTop = topVO.asString("APLICLEITRANSP");
		if ("V".equals(cabVO.asString("TIPMOV"))
				&& !"N".equals(tipoAplicLeiTranspNaTop)) {
			// "P" hands the decision to the partner: its own flag "S", or an ICMS classification
			// of C, P or X.
			if ("P".equals(tipoAplicLeiTranspNaTop)) {
				result = "S".equals(parceiroVO.asString("APLICLEITRANSP")) || "C-P-X".indexOf(parceiroVO.asString("CLASSIFICMS")) > -1;
			} else {
				result = "S".equals(tipoAplicLeiTranspNaTop);
			}
		}

		return result;
	}
}
