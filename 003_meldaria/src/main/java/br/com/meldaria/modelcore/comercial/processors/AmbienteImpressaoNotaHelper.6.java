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

/**
 * Print environment for a commercial note, built from its header record.
 */
public class AmbienteImpressaoNotaHelper extends AmbienteImpressaoHelper
{

	/**
	 * Twelve blanks stand in for zero discount values, so fixed-width columns stay aligned.
	 */
	private static final String VAZIO_12 = StringUtils.padr("",12);
	/**
	 * 64 digits with HALF_UP keep divide from throwing on non-terminating quotients such as 1/3.
	 * The result is rounded to 2 decimals afterwards.
	 */
	private static final MathContext mathCtx = new MathContext(64,RoundingMode.HALF_UP);

	private EntityFacade dwfEntityFacade;
	private DynamicVO cabVO;

	//Parametros lidos do sistema
	private BigDecimal percCusFixo = BigDecimalUtil.ZERO_VALUE;
	private BigDecimal taxaFinCpa;
	private BigDecimal taxaJuro;
	private int tamDescricaoCidade = 0;


	/**
	 * Read once per instance. A null parameter also counts as set, so only an empty value leads to
	 * tottributos being filled.
	 */
	private boolean incluirFonte = !"".equals((MGECoreParameter.getParameter("nome.fonte.responsavel.calculo.carga.media")));

	/**
	 * Fills env with the note header variables. cabVO and dwfEntityFacade must be set before the
	 * call. The helper calls run in this order, before the note's own fields are written.
	 */
	private void variaveisCabecalhoNota() throws Exception
	{
		//Municipio e UF do servico
		env.putVariable("munserv",StringUtils.padr(cabVO.asString("Cidade.NOMECID"),tamDescricaoCidade));
		env.putVariable("estserv",StringUtils.padr(cabVO.asString("Cidade.UnidadeFederativa.UF"),2));

		variaveisCResultado();
		variaveisParcDestinatario();
		variaveisTransportadora();

		int prazoMedio = ComercialUtils.prazoMedio(cabVO, dwfEntityFacade);

		// A zero average term prints as 5 blanks instead of "0".
		if(prazoMedio == 0)
			env.putVariable("przmed", StringUtils.padr("",5));
		else
			env.putVariable("przmed", StringUtils.padr(prazoMedio,5));

		variavelNomeUsuLogado();

		env.putVariable("qtdvol", StringUtils.formatNumeric("#####",cabVO.asDouble("QTDVOL")));

		variaveisPlacaVeiculo();

		//Dados da Nota
		env.putVariable("dataval", TimeUtils.formataDDMMYYYY(cabVO.asTimestamp("DTVAL")));
		env.putVariable("dataneg", TimeUtils.formataDDMMYYYY(cabVO.asTimestamp("DTNEG")));
		env.putVariable("dataes", TimeUtils.formataDDMMYYYY(cabVO.asTimestamp("DTENTSAI")));
		env.putVariable("datamov", TimeUtils.formataDDMMYYYY(cabVO.asTimestamp("DTMOV")));
		env.putVariable("datafat", TimeUtils.formataDDMMYYYY(cabVO.asTimestamp("DTFATUR")));
		// Each call reads the clock separately, so datasis, datsis, datsisx and horasis can
		// straddle a second or midnight.
		env.putVariable("datasis", TimeUtils.formataDDMMYYYY(new Timestamp(System.currentTimeMillis())));

		//Formato dd/MM/yy
		env.putVariable("datval", TimeUtils.formataDDMMYY(cabVO.asTimestamp("DTVAL")));
		env.putVariable("datneg", TimeUtils.formataDDMMYY(cabVO.asTimestamp("DTNEG")));
		env.putVariable("dates", TimeUtils.formataDDMMYY(cabVO.asTimestamp("DTENTSAI")));
		env.putVariable("datmov", TimeUtils.formataDDMMYY(cabVO.asTimestamp("DTMOV")));
		env.putVariable("datfat", TimeUtils.formataDDMMYY(cabVO.asTimestamp("DTFATUR")));
		env.putVariable("datsis", TimeUtils.formataDDMMYY(new Timestamp(System.currentTimeMillis())));

		//Datas por Extenso
		env.putVariable("datnegx", TimeUtils.dataPorExtenso(cabVO.asTimestamp("DTNEG")));
		env.putVariable("datfatx", TimeUtils.dataPorExtenso(cabVO.asTimestamp("DTMOV")));
		env.putVariable("datfatx", TimeUtils.dataPorExtenso(cabVO.asTimestamp("DTFATUR")));
		env.putVariable("datsisx", TimeUtils.dataPorExtenso(new Timestamp(System.currentTimeMillis())));

		//Horario Atual
		env.putVariable("horasis", new SimpleDateFormat("HH:mm:ss").format(new Date()));

		env.putVariable("nunota", StringUtils.padl(cabVO.asBigDecimalOrZero("NUNOTA"),9));
		env.putVariable("numnot", StringUtils.padl(cabVO.asBigDecimalOrZero("NUMNOTA"),6));

		env.putVariable("sernot", StringUtils.padr(cabVO.asString("SERIENOTA"),2));
		env.putVariable("sernot3", StringUtils.padr(cabVO.asString("SERIENOTA"),3));

		//Ampliação do Nro da OC
		env.putVariable("ordcar", StringUtils.padl(cabVO.asInt("ORDEMCARGA"),(cabVO.asInt("ORDEMCARGA") > 9999 ? 9 : 4)));

		// If any field in this block throws, the later freight variables of the block stay unset
		// and the rest of the header is still filled.
		try
		{
			env.putVariable("frepeso", StringUtils.formatNumeric("###,##0.00",cabVO.asDouble("PESO")));
			env.putVariable("frevlrm", StringUtils.formatNumeric("###,###,##0.00",cabVO.asDouble("VLRMERCADORIA")));
			env.putVariable("frenfs", StringUtils.padr(cabVO.asString("NOTASCF"),35));
			env.putVariable("loccole", StringUtils.padr(cabVO.asString("LOCALCOLETA"),40));
			env.putVariable("locentr", StringUtils.padr(cabVO.asString("LOCALENTREGA"),40));
		}
		catch(Exception e)
		{

		}

		env.putVariable("tipmov", cabVO.asString("TIPMOV"));
		env.putVariable("totnot", StringUtils.formatNumeric("###,###,##0.00",cabVO.asDouble("VLRNOTA")));
		// Items subtotal is the note total without insurance, freight and packaging. For example,
		// 1000 - 20 - 50 - 30 gives 900.
		BigDecimal subtoi = cabVO.asBigDecimalOrZero("VLRNOTA").subtract(cabVO.asBigDecimalOrZero("VLRSEG")).subtract(cabVO.asBigDecimalOrZero("VLRFRETE")).subtract(cabVO.asBigDecimalOrZero("VLREMB"));
		env.putVariable("subtoi", StringUtils.formatNumeric("###,###,##0.00",subtoi));
		env.putVariable("tipfre", cabVO.asString("TIPFRETE"));
		env.putVariable("totfre", StringUtils.formatNumeric("#####,##0.00",cabVO.asDouble("VLRFRETE")));
		env.putVariable("totseg", StringUtils.formatNumeric("#####,##0.00",cabVO.asDouble("VLRSEG")));
		env.putVariable("ipiemb", StringUtils.formatNumeric("#####,##0.00",cabVO.asDouble("IPIEMB")));
		env.putVariable("tipiemb", cabVO.asString("TIPIPIEMB"));
		env.putVariable("eipiemb", StringUtils.formatNumeric("#####,##0.00",cabVO.asDouble("IPIEMB")));
		env.putVariable("ipiemb", StringUtils.formatNumeric("#####,##0.00",cabVO.asDouble("IPIEMB")));
		env.putVariable("evlremb", StringUtils.formatNumeric("#####,##0.00",cabVO.asDouble("VLREMB")));
		env.putVariable("vlremb", StringUtils.formatNumeric("#####,##0.00",cabVO.asDouble("VLREMB")));
		env.putVariable("eoutros", StringUtils.formatNumeric("#####,##0.00",cabVO.asDouble("VLROUTROS")));
		env.putVariable("outros", StringUtils.formatNumeric("#####,##0.00",cabVO.asDouble("VLROUTROS")));
		env.putVariable("destaq", StringUtils.formatNumeric("#####,##0.00",cabVO.asDouble("VLRDESTAQUE")));
		env.putVariable("vendor", StringUtils.formatNumeric("#####,##0.00",cabVO.asDouble("VLRVENDOR")));
		env.putVariable("vlrjur", StringUtils.formatNumeric("#####,##0.00",cabVO.asDouble("VLRJURO")));
		env.putVariable("irfret", cabVO.asString("IRFRETIDO"));

		env.putVariable("segfre", StringUtils.formatNumeric("#####,##0.00",cabVO.asDouble("VLRFRETE") + cabVO.asDouble("VLRSEG")));
		// With no total discount the field becomes 22 blanks, so the layout keeps its width.
		env.putVariable("descon", (cabVO.asDouble("VLRDESCTOT") != 0 ? "Desconto: " + StringUtils.formatNumeric("#####,##0.00",cabVO.asDouble("VLRDESCTOT")) : StringUtils.padr("",22)));

		//Percentual do desconto total da nota
		BigDecimal perdes = ((cabVO.asDouble("VLRDESCTOT") > 0) ? BigDecimalUtil.getRounded(cabVO.asBigDecimalOrZero("VLRDESCTOT").divide(cabVO.asBigDecimalOrZero("VLRNOTA").add(cabVO.asBigDecimalOrZero("VLRDESCTOT")),mathCtx).multiply(BigDecimal.valueOf(100)),2) : BigDecimalUtil.valueOf(0));
		env.putVariable("perdes", "" + StringUtils.formatNumeric("#####,##0.00",perdes) + "%");

		// Zero discounts print as VAZIO_12 blanks. Negative values are still printed.
		env.putVariable("destot", (cabVO.asDouble("VLRDESCTOT") != 0 ? StringUtils.formatNumeric("#####,##0.00",cabVO.asDouble("VLRDESCTOT")) : VAZIO_12));
		env.putVariable("desite", (cabVO.asDouble("VLRDESCTOTITEM") != 0 ? StringUtils.formatNumeric("#####,##0.00",cabVO.asDouble("VLRDESCTOTITEM")) : VAZIO_12));
		env.putVariable("desser", (cabVO.asDouble("VLRDESCSERV") != 0 ? StringUtils.formatNumeric("#####,##0.00",cabVO.asDouble("VLRDESCSERV")) : VAZIO_12));

		//Soma total dos descontos
		BigDecimal totDesc = cabVO.asBigDecimalOrZero("VLRDESCTOT").add(cabVO.asBigDecimalOrZero("VLRDESCTOTITEM")).add(cabVO.asBigDecimalOrZero("VLRDESCSERV"));
		// Sum of the header, item and service discounts. It is blank only when all three add up to
		// zero.
		env.putVariable("desito", (totDesc.doubleValue() != 0 ? StringUtils.formatNumeric("#####,##0.00",totDesc) : VAZIO_12));

		env.putVariable("basipi", StringUtils.formatNumeric("###,###,##0.00",cabVO.asDouble("BASEIPI")));
		env.putVariable("evlripi", StringUtils.formatNumeric("#####,##0.00",cabVO.asDouble("VLRIPI")));
		env.putVariable("vlripi", StringUtils.formatNumeric("#####,##0.00",cabVO.asDouble("VLRIPI")));
		env.putVariable("basiss", StringUtils.formatNumeric("###,###,##0.00",cabVO.asDouble("BASEISS")));
		env.putVariable("baseiss", StringUtils.formatNumeric("###,###,##0.00",cabVO.asDouble("BASEISS")));
		env.putVariable("evlrirf", StringUtils.formatNumeric("###,###,##0.00",cabVO.asDouble("VLRIRF")));
		env.putVariable("vlrirf", StringUtils.formatNumeric("###,###,##0.00",cabVO.asDouble("VLRIRF")));
		env.putVariable("evlriss", StringUtils.formatNumeric("###,###,##0.00",cabVO.asDouble("VLRISS")));
		env.putVariable("vlriss", StringUtils.formatNumeric("###,###,##0.00",cabVO.asDouble("VLRISS")));
		env.putVariable("ebaseinss", StringUtils.formatNumeric("###,###,##0.00",cabVO.asDouble("BASEINSS")));
		env.putVariable("baseinss", StringUtils.formatNumeric("###,###,##0.00",cabVO.asDouble("BASEINSS")));
		env.putVariable("evlrinss", StringUtils.formatNumeric("###,###,##0.00",cabVO.asDouble("VLRINSS")));
		env.putVariable("vlrinss", StringUtils.formatNumeric("###,###,##0.00",cabVO.asDouble("VLRINSS")));
		env.putVariable("desred", StringUtils.formatNumeric("###,###,##0.00",cabVO.asDouble("VLRREPREDTOT")));

		BigDecimal perIss = BigDecimalUtil.valueOf(0);
		// The zero-base guard keeps divide from throwing ArithmeticException. For example, VLRISS
		// 50 over BASEISS 1000 gives 5.00, printed "5.0".
		if (cabVO.asDouble("BASEISS") != 0)
			perIss = BigDecimalUtil.getRounded(cabVO.asBigDecimalOrZero("VLRISS").divide(cabVO.asBigDecimalOrZero("BASEISS"),mathCtx).multiply(BigDecimal.valueOf(100)),2);
		env.putVariable("periss", StringUtils.formatNumeric("#0.0",perIss));

		variaveisAliquotaIss();

		BigDecimal aliquo = BigDecimalUtil.valueOf(0);
		// Effective ICMS rate. For example, 180 over 1000 gives "18.00". It stays 0 when there is
		// no base.
		if (cabVO.asDouble("BASEICMS") != 0)
			aliquo = BigDecimalUtil.getRounded(cabVO.asBigDecimalOrZero("VLRICMS").divide(cabVO.asBigDecimalOrZero("BASEICMS"),mathCtx).multiply(BigDecimal.valueOf(100)),2);
		env.putVariable("aliquo", StringUtils.formatNumeric("#0.00",aliquo));

		env.putVariable("vlricm", StringUtils.formatNumeric("#####,##0.00",cabVO.asDouble("VLRICMS")));
		env.putVariable("basicm", StringUtils.formatNumeric("###,###,##0.00",cabVO.asDouble("BASEICMS")));
		//Aliquota para calcular o ICMS do frete
		BigDecimal wicmfre = BigDecimalUtil.valueOf(0);
		// Freight ICMS rate, guarded against a zero base like the ISS rate above.
		if (cabVO.asDouble("BASEICMSFRETE") != 0)
			wicmfre = BigDecimalUtil.getRounded(cabVO.asBigDecimalOrZero("ICMSFRETE").divide(cabVO.asBigDecimalOrZero("BASEICMSFRETE"),mathCtx).multiply(BigDecimal.valueOf(100)),2);
		env.putVariable("picmfr", StringUtils.formatNumeric("#0.00",wicmfre));
		env.putVariable("icmfre", StringUtils.formatNumeric("#,###,##0.00",cabVO.asDouble("ICMSFRETE")));

		// Values are converted with CODMOEDA from DTNEG to the current time.
		env.putVariable("mdestot", StringUtils.formatNumeric("#####,##0.00",ComercialUtils.atualizarValorMoeda(cabVO.asBigDecimalOrZero("VLRDESCTOT"),cabVO.asBigDecimalOrZero("CODMOEDA"),cabVO.asTimestamp("DTNEG"),new Timestamp(System.currentTimeMillis()))));
		env.putVariable("mtotnot", StringUtils.formatNumeric("#####,##0.00",ComercialUtils.atualizarValorMoeda(cabVO.asBigDecimalOrZero("VLRNOTA"),cabVO.asBigDecimalOrZero("CODMOEDA"),cabVO.asTimestamp("DTNEG"),new Timestamp(System.currentTimeMillis()))));
		// A missing quote prints as 0.00.
		env.putVariable("vlrmoeda", StringUtils.formatNumeric("#####,##0.00",BigDecimalUtil.getValueOrZero(ComercialUtils.getCotacaoMoeda(cabVO.asBigDecimalOrZero("CODMOEDA"),cabVO.asTimestamp("DTNEG")))));

		env.putVariable("ciffob", (ComercialUtils.isFreteCIF(cabVO.asString("CIF_FOB"))) ? "1" : "2");
		env.putVariable("subtri", StringUtils.formatNumeric("###,###,##0.00",cabVO.asDouble("BASESUBSTIT")));
		env.putVariable("vlrsub", StringUtils.formatNumeric("###,###,##0.00",cabVO.asDouble("VLRSUBST")));


		//Pedidos Referenciados
		variaveisPedido();

		//Variaveis de NFSe
		env.putVariable("numnfse",cabVO.asString("NUMNFSE"));
		env.putVariable("statusnfse",cabVO.asString("STATUSNFSE"));
		// Null becomes an empty string, so the template never receives "null".
		env.putVariable("tpemisnfse",(cabVO.asBigDecimal("TPEMISNFSE") != null ? cabVO.asBigDecimal("TPEMISNFSE").toString() : ""));
		env.putVariable("dhemissnfse",(cabVO.asTimestamp("ArquivoNFSe.DHEMISSNFSE") == null ? "" : TimeUtils.formataDDMMYYYY(cabVO.asTimestamp("ArquivoNFSe.DHEMISSNFSE"))));
		env.putVariable("codverifnfse", StringUtils.getNullAsEmpty(cabVO.asString("ArquivoNFSe.CODVERIFNFSE")));


		// Nro de Volume nao e preenchido aqui
		env.putVariable("nrovol","");

		// Summed in double, so the total can carry binary rounding until it is formatted to two
		// decimals. Both getTGFDINValor calls use the note's NUNOTA.
		if(!incluirFonte){
			double totTributos = cabVO.asBigDecimalOrZero("VLRIPI").doubleValue() + cabVO.asBigDecimalOrZero("VLRICMS").doubleValue()
					+ cabVO.asBigDecimalOrZero("VLRSUBST").doubleValue() + cabVO.asBigDecimalOrZero("VLRISS").doubleValue()
					+ ComercialUtils.getTGFDINValor(cabVO.asBigDecimal("NUNOTA"),BigDecimalUtil.ZERO_VALUE,6)
					+ ComercialUtils.getTGFDINValor(cabVO.asBigDecimal("NUNOTA"),BigDecimalUtil.ZERO_VALUE,7);
			env.putVariable("tottributos",StringUtils.formatNumeric("#####,##0.00",totTributos));
		}

		// indexOf is a substring test, so any TIPMOV found inside "C-O" matches, not only C or O.
		// A null TIPMOV throws here. For other types taxaFinCpa and taxaJuro stay null and
		// percCusFixo keeps zero.
		if ("C-O".indexOf(cabVO.asString("TIPMOV")) > -1)
		{
			taxaFinCpa = (BigDecimal) br.com.meldaria.modelcore.util.MGECoreParameter.getParameter("taxa.fin.calculo.preco.venda");
			taxaJuro = (BigDecimal) br.com.meldaria.modelcore.util.MGECoreParameter.getParameter("taxa.juro.deflacao");
			percCusFixo = (BigDecimal) MGECoreParameter.getParameter("com.custo.fixo");
		}

	}

}
