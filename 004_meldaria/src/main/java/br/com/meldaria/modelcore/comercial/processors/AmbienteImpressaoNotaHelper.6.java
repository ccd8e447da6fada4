package br.com.meldaria.modelcore.comercial.processors;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.helper.AmbienteImpressaoHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AmbienteImpressaoNotaHelper extends AmbienteImpressaoHelper {

	/**
	 * 64 significant digits let divisions with non-terminating quotients (for example 1/3) finish
	 * instead of throwing ArithmeticException. Rounding to two places is applied only after
	 * multiplying by 100.
	 */
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
	/**
	 * Twelve blanks stand in for a zero discount amount, so the field keeps a fixed width instead
	 * of printing 0,00.
	 */
	private static final String VAZIO_12 = StringUtils.padr("", 12);

	private DynamicVO cabVO;
	private EntityFacade dwfEntityFacade;

	private boolean incluirFonte = MGECoreParameter.getParameter("nome.fonte.responsavel.calculo.carga.media") != "";

	// Fills the print-environment variables taken from the invoice header (values, dates, taxes,
	// discounts, ISS/ICMS percentages and NFS-e data).
	private void variaveisCabecalhoNota() throws Exception {
		env.putVariable("munserv", StringUtils.padr(cabVO.asString("Cidade.NOMECID"), tamDescricaoCidade));
		env.putVariable("estserv", StringUtils.padr(cabVO.asString("Cidade.UnidadeFederativa.UF"), 2));

		variaveisCResultado();
		variaveisParcDestinatario();
		variaveisTransportadora();

		int prazoMedio = ComercialUtils.prazoMedio(cabVO, this.dwfEntityFacade);

		// A zero average term prints five blanks instead of "0".
		if (prazoMedio == 0) {
			env.putVariable("przmed", StringUtils.padr("", 5));
		} else {
			env.putVariable("przmed", StringUtils.padr(Integer.valueOf(prazoMedio), 5));
		}

		variavelNomeUsuLogado();

		env.putVariable("qtdvol", StringUtils.formatNumeric("#####", Double.valueOf(cabVO.asDouble("QTDVOL"))));

		variaveisPlacaVeiculo();

		env.putVariable("codparc", String.valueOf(cabVO.asInt("CODPARC")));
		env.putVariable("codcontato", String.valueOf(cabVO.asInt("CODCONTATO")));
		env.putVariable("dataval", TimeUtils.formataDDMMYYYY(cabVO.asTimestamp("DTVAL")));
		env.putVariable("dataneg", TimeUtils.formataDDMMYYYY(cabVO.asTimestamp("DTNEG")));
		env.putVariable("dataes", TimeUtils.formataDDMMYYYY(cabVO.asTimestamp("DTENTSAI")));
		env.putVariable("datamov", TimeUtils.formataDDMMYYYY(cabVO.asTimestamp("DTMOV")));
		env.putVariable("datafat", TimeUtils.formataDDMMYYYY(cabVO.asTimestamp("DTFATUR")));
		// Each system-date variable reads the clock separately, so they can differ if a second
		// boundary is crossed between calls.
		env.putVariable("datasis", TimeUtils.formataDDMMYYYY(new Timestamp(System.currentTimeMillis())));
		env.putVariable("datval", TimeUtils.formataDDMMYY(cabVO.asTimestamp("DTVAL")));
		env.putVariable("datneg", TimeUtils.formataDDMMYY(cabVO.asTimestamp("DTNEG")));
		env.putVariable("dates", TimeUtils.formataDDMMYY(cabVO.asTimestamp("DTENTSAI")));
		env.putVariable("datmov", TimeUtils.formataDDMMYY(cabVO.asTimestamp("DTMOV")));
		env.putVariable("datfat", TimeUtils.formataDDMMYY(cabVO.asTimestamp("DTFATUR")));
		env.putVariable("datsis", TimeUtils.formataDDMMYY(new Timestamp(System.currentTimeMillis())));
		env.putVariable("datnegx", TimeUtils.dataPorExtenso(cabVO.asTimestamp("DTNEG")));
		env.putVariable("datfatx", TimeUtils.dataPorExtenso(cabVO.asTimestamp("DTMOV")));
		env.putVariable("datfatx", TimeUtils.dataPorExtenso(cabVO.asTimestamp("DTFATUR")));
		env.putVariable("datsisx", TimeUtils.dataPorExtenso(new Timestamp(System.currentTimeMillis())));
		env.putVariable("horasis", new SimpleDateFormat("HH:mm:ss").format(new Date()));
		env.putVariable("nunota", StringUtils.padl(cabVO.asBigDecimalOrZero("NUNOTA"), 9));
		env.putVariable("numnot", StringUtils.padl(cabVO.asBigDecimalOrZero("NUMNOTA"), 6));
		env.putVariable("sernot", StringUtils.padr(cabVO.asString("SERIENOTA"), 2));
		env.putVariable("sernot3", StringUtils.padr(cabVO.asString("SERIENOTA"), 3));
		// Order numbers up to 9999 fill 4 positions; larger ones get 9.
		env.putVariable("ordcar", StringUtils.padl(Integer.valueOf(cabVO.asInt("ORDEMCARGA")), (cabVO.asInt("ORDEMCARGA") > 9999 ? 9 : 4)));

		// Any exception while reading these freight fields is ignored. Those five variables may
		// then be left unset, while the rest of the header is still filled.
		try {
			env.putVariable("frepeso", StringUtils.formatNumeric("###,##0.00", Double.valueOf(cabVO.asDouble("PESO"))));
			env.putVariable("frevlrm", StringUtils.formatNumeric("###,###,##0.00", Double.valueOf(cabVO.asDouble("VLRMERCADORIA"))));
			env.putVariable("frenfs", StringUtils.padr(cabVO.asString("NOTASCF"), 35));
			env.putVariable("loccole", StringUtils.padr(cabVO.asString("LOCALCOLETA"), 40));
			env.putVariable("locentr", StringUtils.padr(cabVO.asString("LOCALENTREGA"), 40));

		} catch (Exception ex) {
		}

		env.putVariable("tipmov", cabVO.asString("TIPMOV"));
		env.putVariable("totnot", StringUtils.formatNumeric("###,###,##0.00", Double.valueOf(cabVO.asDouble("VLRNOTA"))));

		BigDecimal subtoi;
		// Note total minus insurance, freight and packaging. For example, 1000 - 20 - 50 - 10 =
		// 920.
		subtoi = cabVO.asBigDecimalOrZero("VLRNOTA").subtract(cabVO.asBigDecimalOrZero("VLRSEG")).subtract(cabVO.asBigDecimalOrZero("VLRFRETE"))
				.subtract(cabVO.asBigDecimalOrZero("VLREMB"));

		env.putVariable("subtoi", StringUtils.formatNumeric("###,###,##0.00", subtoi));
		env.putVariable("tipfre", cabVO.asString("TIPFRETE"));
		env.putVariable("totfre", StringUtils.formatNumeric("#####,##0.00", Double.valueOf(cabVO.asDouble("VLRFRETE"))));
		env.putVariable("totseg", StringUtils.formatNumeric("#####,##0.00", Double.valueOf(cabVO.asDouble("VLRSEG"))));
		env.putVariable("ipiemb", StringUtils.formatNumeric("#####,##0.00", Double.valueOf(cabVO.asDouble("IPIEMB"))));
		env.putVariable("tipiemb", cabVO.asString("TIPIPIEMB"));
		env.putVariable("eipiemb", StringUtils.formatNumeric("#####,##0.00", Double.valueOf(cabVO.asDouble("IPIEMB"))));
		env.putVariable("ipiemb", StringUtils.formatNumeric("#####,##0.00", Double.valueOf(cabVO.asDouble("IPIEMB"))));
		env.putVariable("evlremb", StringUtils.formatNumeric("#####,##0.00", Double.valueOf(cabVO.asDouble("VLREMB"))));
		env.putVariable("vlremb", StringUtils.formatNumeric("#####,##0.00", Double.valueOf(cabVO.asDouble("VLREMB"))));
		env.putVariable("eoutros", StringUtils.formatNumeric("#####,##0.00", Double.valueOf(cabVO.asDouble("VLROUTROS"))));
		env.putVariable("outros", StringUtils.formatNumeric("#####,##0.00", Double.valueOf(cabVO.asDouble("VLROUTROS"))));
		env.putVariable("destaq", StringUtils.formatNumeric("#####,##0.00", Double.valueOf(cabVO.asDouble("VLRDESTAQUE"))));
		env.putVariable("vendor", StringUtils.formatNumeric("#####,##0.00", Double.valueOf(cabVO.asDouble("VLRVENDOR"))));
		env.putVariable("vlrjur", StringUtils.formatNumeric("#####,##0.00", Double.valueOf(cabVO.asDouble("VLRJURO"))));
		env.putVariable("irfret", cabVO.asString("IRFRETIDO"));
		env.putVariable(
				"segfre",
				StringUtils.formatNumeric("#####,##0.00",
						Double.valueOf(cabVO.asDouble("VLRFRETE") + cabVO.asDouble("VLRSEG"))));
		// Prints a labelled amount when there is a discount; otherwise 22 blanks keep the layout
		// width.
		env.putVariable("descon", cabVO.asDouble("VLRDESCTOT") != 0.0 ? "Desconto: "
				+ StringUtils.formatNumeric("#####,##0.00", Double.valueOf(cabVO.asDouble("VLRDESCTOT"))) : StringUtils.padr("", 22));

		// Discount percentage relative to the pre-discount total: VLRDESCTOT / (VLRNOTA +
		// VLRDESCTOT) * 100, rounded to 2 places. For example, 10 / (90 + 10) gives 10.00%. A zero
		// or negative discount yields 0.
		BigDecimal perdes = (cabVO.asDouble("VLRDESCTOT") > 0.0
				? BigDecimalUtil.getRounded(cabVO.asBigDecimalOrZero("VLRDESCTOT")
						.divide(cabVO.asBigDecimalOrZero("VLRNOTA").add(cabVO.asBigDecimalOrZero("VLRDESCTOT")), mathCtx)
						.multiply(BigDecimal.valueOf(100L)), 2)
				: BigDecimalUtil.valueOf(0L));
		env.putVariable("perdes", StringUtils.formatNumeric("#####,##0.00", perdes) + "%");
		env.putVariable("destot", cabVO.asDouble("VLRDESCTOT") != 0.0 ? StringUtils.formatNumeric("#####,##0.00", Double.valueOf(cabVO.asDouble("VLRDESCTOT"))) : VAZIO_12);
		env.putVariable("desite", cabVO.asDouble("VLRDESCTOTITEM") != 0.0 ? StringUtils.formatNumeric("#####,##0.00", Double.valueOf(cabVO.asDouble("VLRDESCTOTITEM"))) : VAZIO_12);
		env.putVariable("desser", cabVO.asDouble("VLRDESCSERV") != 0.0 ? StringUtils.formatNumeric("#####,##0.00", Double.valueOf(cabVO.asDouble("VLRDESCSERV"))) : VAZIO_12);

		// Sum of header, item and service discounts. A zero total prints twelve blanks.
		BigDecimal totDesc = cabVO.asBigDecimalOrZero("VLRDESCTOT").add(cabVO.asBigDecimalOrZero("VLRDESCTOTITEM")).add(cabVO.asBigDecimalOrZero("VLRDESCSERV"));
		env.putVariable("desito", totDesc.doubleValue() != 0.0 ? StringUtils.formatNumeric("#####,##0.00", totDesc) : VAZIO_12);
		env.putVariable("basipi", StringUtils.formatNumeric("###,###,##0.00", Double.valueOf(cabVO.asDouble("BASEIPI"))));
		env.putVariable("evlripi", StringUtils.formatNumeric("#####,##0.00", Double.valueOf(cabVO.asDouble("VLRIPI"))));
		env.putVariable("vlripi", StringUtils.formatNumeric("#####,##0.00", Double.valueOf(cabVO.asDouble("VLRIPI"))));
		env.putVariable("basiss", StringUtils.formatNumeric("###,###,##0.00", Double.valueOf(cabVO.asDouble("BASEISS"))));
		env.putVariable("baseiss", StringUtils.formatNumeric("###,###,##0.00", Double.valueOf(cabVO.asDouble("BASEISS"))));
		env.putVariable("evlrirf", StringUtils.formatNumeric("###,###,##0.00", Double.valueOf(cabVO.asDouble("VLRIRF"))));
		env.putVariable("vlrirf", StringUtils.formatNumeric("###,###,##0.00", Double.valueOf(cabVO.asDouble("VLRIRF"))));
		env.putVariable("evlriss", StringUtils.formatNumeric("###,###,##0.00", Double.valueOf(cabVO.asDouble("VLRISS"))));
		env.putVariable("vlriss", StringUtils.formatNumeric("###,###,##0.00", Double.valueOf(cabVO.asDouble("VLRISS"))));
		env.putVariable("ebaseinss", StringUtils.formatNumeric("###,###,##0.00", Double.valueOf(cabVO.asDouble("BASEINSS"))));
		env.putVariable("baseinss", StringUtils.formatNumeric("###,###,##0.00", Double.valueOf(cabVO.asDouble("BASEINSS"))));
		env.putVariable("evlrinss", StringUtils.formatNumeric("###,###,##0.00", Double.valueOf(cabVO.asDouble("VLRINSS"))));
		env.putVariable("vlrinss", StringUtils.formatNumeric("###,###,##0.00", Double.valueOf(cabVO.asDouble("VLRINSS"))));
		env.putVariable("desred", StringUtils.formatNumeric("###,###,##0.00", Double.valueOf(cabVO.asDouble("VLRREPREDTOT"))));

		BigDecimal perIss = BigDecimalUtil.valueOf(0L);

		// The zero-base guard avoids division by zero. For example, VLRISS 5 over BASEISS 100
		// gives 5.00, which the "#0.0" mask prints as 5.0.
		if (cabVO.asDouble("BASEISS") != 0.0) {
			perIss = BigDecimalUtil.getRounded(cabVO.asBigDecimalOrZero("VLRISS").divide(cabVO.asBigDecimalOrZero("BASEISS"), mathCtx)
					.multiply(BigDecimal.valueOf(100L)), 2);
		}

		env.putVariable("periss", StringUtils.formatNumeric("#0.0", perIss));

		this.variaveisAliquotaIss();

		BigDecimal aliquo = BigDecimalUtil.valueOf(0L);

		// Effective ICMS rate from value over base. For example, 18 / 100 gives 18.00. A zero base
		// leaves 0.
		if (cabVO.asDouble("BASEICMS") != 0.0) {
			aliquo = BigDecimalUtil.getRounded(cabVO.asBigDecimalOrZero("VLRICMS").divide(cabVO.asBigDecimalOrZero("BASEICMS"), mathCtx)
					.multiply(BigDecimal.valueOf(100L)), 2);
		}

		env.putVariable("aliquo", StringUtils.formatNumeric("#0.00", aliquo));
		env.putVariable("vlricm", StringUtils.formatNumeric("#####,##0.00", Double.valueOf(cabVO.asDouble("VLRICMS"))));
		env.putVariable("basicm", StringUtils.formatNumeric("###,###,##0.00", Double.valueOf(cabVO.asDouble("BASEICMS"))));

		BigDecimal wicmfre = BigDecimalUtil.valueOf(0L);

		// Same rate derivation for freight ICMS. A zero freight base leaves 0.
		if (cabVO.asDouble("BASEICMSFRETE") != 0.0) {
			wicmfre = BigDecimalUtil.getRounded(cabVO.asBigDecimalOrZero("ICMSFRETE").divide(cabVO.asBigDecimalOrZero("BASEICMSFRETE"), mathCtx)
					.multiply(BigDecimal.valueOf(100L)), 2);
		}
		env.putVariable("picmfr", StringUtils.formatNumeric("#0.00", wicmfre));
		env.putVariable("icmfre", StringUtils.formatNumeric("#,###,##0.00", Double.valueOf(cabVO.asDouble("ICMSFRETE"))));

		// Each converted amount passes the currency code, DTNEG and the current time to
		// atualizarValorMoeda.
		env.putVariable(
				"mdestot",
				StringUtils.formatNumeric("#####,##0.00",
						ComercialUtils.atualizarValorMoeda(cabVO.asBigDecimalOrZero("VLRDESCTOT"), cabVO.asBigDecimalOrZero("CODMOEDA"), cabVO.asTimestamp("DTNEG"),
								new Timestamp(System.currentTimeMillis()))));
		env.putVariable("mtotnot",
				StringUtils.formatNumeric("#####,##0.00",
						ComercialUtils.atualizarValorMoeda(cabVO.asBigDecimalOrZero("VLRNOTA"), cabVO.asBigDecimalOrZero("CODMOEDA"), cabVO.asTimestamp("DTNEG"),
								new Timestamp(System.currentTimeMillis()))));
		// A missing quotation prints as zero.
		env.putVariable(
				"vlrmoeda",
				StringUtils.formatNumeric("#####,##0.00",
						BigDecimalUtil.getValueOrZero(ComercialUtils.getCotacaoMoeda(cabVO.asBigDecimalOrZero("CODMOEDA"), cabVO.asTimestamp("DTNEG")))));
		// "1" marks CIF freight; anything else prints "2".
		env.putVariable("ciffob", ComercialUtils.isFreteCIF(cabVO.asString("CIF_FOB")) ? "1" : "2");
		env.putVariable("subtri", StringUtils.formatNumeric("###,###,##0.00", Double.valueOf(cabVO.asDouble("BASESUBSTIT"))));
		env.putVariable("vlrsub", StringUtils.formatNumeric("###,###,##0.00", Double.valueOf(cabVO.asDouble("VLRSUBST"))));

		this.variaveisPedido();

		env.putVariable("numnfse", cabVO.asString("NUMNFSE"));
		env.putVariable("statusnfse", cabVO.asString("STATUSNFSE"));
		// A null emission type prints as an empty string instead of "null".
		env.putVariable("tpemisnfse", cabVO.asBigDecimal("TPEMISNFSE") != null ? cabVO.asBigDecimal("TPEMISNFSE").toString() : "");
		// A null NFS-e emission timestamp prints as an empty string instead of being formatted.
		env.putVariable(
				"dhemissnfse",
				cabVO.asTimestamp("ArquivoNFSe.DHEMISSNFSE") == null ? "" : TimeUtils.formataDDMMYYYY(cabVO.asTimestamp("ArquivoNFSe.DHEMISSNFSE")));
		env.putVariable("codverifnfse", StringUtils.getNullAsEmpty(cabVO.asString("ArquivoNFSe.CODVERIFNFSE")));

		// Always blank in this helper.
		env.putVariable("nrovol", "");

		// tottributos is only set when incluirFonte is false. It sums IPI, ICMS, substitution and
		// ISS with the getTGFDINValor results for codes 6 and 7.
		if (!incluirFonte) {
			double totTributos = cabVO.asBigDecimalOrZero("VLRIPI").doubleValue() + cabVO.asBigDecimalOrZero("VLRICMS").doubleValue()
					+ cabVO.asBigDecimalOrZero("VLRSUBST").doubleValue() + cabVO.asBigDecimalOrZero("VLRISS").doubleValue()
					+ ComercialUtils.getTGFDINValor(this.cabVO.asBigDecimal("NUNOTA"), BigDecimalUtil.ZERO_VALUE, 6)
					+ ComercialUtils.getTGFDINValor(this.cabVO.asBigDecimal("NUNOTA"), BigDecimalUtil.ZERO_VALUE, 7);

			env.putVariable("tottributos", StringUtils.formatNumeric("#####,##0.00", Double.valueOf(totTributos)));
		}

		// The parameters are loaded only when TIPMOV is a substring of "C-O", such as "C" or "O".
		// A null TIPMOV throws here. Otherwise taxaFinCpa and taxaJuro stay null and percCusFixo
		// stays zero, as set by their initializers.
		if ("C-O".indexOf(cabVO.asString("TIPMOV")) > -1) {
			taxaFinCpa = (BigDecimal) MGECoreParameter.getParameter("taxa.fin.calculo.preco.venda");
			taxaJuro = (BigDecimal) MGECoreParameter.getParameter("taxa.juro.deflacao");
			percCusFixo = (BigDecimal) MGECoreParameter.getParameter("com.custo.fixo");
		}
	}

	/**
	 * Fields are initialized at construction, before variaveisCabecalhoNota runs, even though they
	 * are declared after it.
	 */
	private BigDecimal percCusFixo = BigDecimalUtil.ZERO_VALUE;
	private BigDecimal taxaFinCpa;
	private BigDecimal taxaJuro;
	/**
	 * Used as the padding width for "munserv".
	 */
	private int tamDescricaoCidade = 0;
}
