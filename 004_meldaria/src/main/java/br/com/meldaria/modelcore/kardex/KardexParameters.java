/*
 * Turns an XML request node into a validated, mostly read-only set of kardex report parameters,
 * with one factory for the regular report and one for the production variant. Each factory copies
 * child elements into private fields and applies defaults. It then runs the same chain in a fixed
 * order: date check, company check, company lookup, and product-group range resolution. The
 * company check and the group range read system parameters and entities through
 * EntityFacadeFactory, and may rewrite codigoEmpresa and grupoProdutoFinal. Callers read the
 * result through getters; the setters can overwrite fields afterwards without re-running any
 * validation.
 */
package br.com.meldaria.modelcore.kardex;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.modelcore.util.PersonalFilter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

/**
 * Can only be created through the two static factories, because the constructor is private; fields
 * a factory does not read keep Java defaults (null, false, 0).
 */
public class KardexParameters {
	/**
	 * Holds the same value that incluiProdutosSemGiro compares tipoConsulta against.
	 */
	public static final int FILTRO_SEM_GIRO = 1;

	private PersonalFilter filtroComGiro;
	private PersonalFilter filtroSemGiro;
	private PersonalFilter filtroComGiroProducao;
	/**
	 * Becomes non-null once validaEmpresa has run; zero then means no single company. On the
	 * regular path with a nonzero isConferencia, validaEmpresa is skipped and this can stay null.
	 */
	private BigDecimal codigoEmpresa;
	private String nomeFantasiaEmpresa;
	/**
	 * Together with grupoProdutoFinal, this forms the inclusive group range set by
	 * calculaIntervaloGrupoProdutos; both are non-null after either factory returns.
	 */
	private BigDecimal grupoProdutoInicial;
	private BigDecimal grupoProdutoFinal;
	private BigDecimal codigoProduto;
	private String tipoControleProduto;
	private Timestamp dataInicial;
	private Timestamp dataFinal;
	private TipoCusto tipoCusto;
	private int tipoConsulta;
	private boolean carregarProdSGiro;
	private boolean usarHorarioOrdenacao;
	private boolean imprimirProdutoSemEstoque;
	private boolean usarZebra;
	private boolean paramKardexUsaTipMovOrdenacao;
	private boolean incluirNotaNaoConfirmada;
	private String razaoSocial;
	private String cgc;
	private String inscEstadual;
	private String descrProd;
	private boolean apresentaNotas;
	/**
	 * When the request gives a positive page, the stored value is one less than that page.
	 */
	private BigDecimal pgInicial;
	private boolean gravaPagina;
	/**
	 * Either an empty string or a complete "USOPROD NOT IN (...)" expression built by
	 * montaUsoProdNotIn.
	 */
	private String usuProdNotIn;
	private PersonalFilter filtroProducao;
	private boolean estoqueProprio;
	private boolean estoqueTerceiro;
	private boolean registroProducao;
	private BigDecimal qtdePaginasPorLivro;
	private boolean reservarNumPagTermoAbertura;
	private boolean reservarNumPagTermoEncerramento;
	private boolean reiniciarNumPagPorLivro;
	private boolean usaDescricaoProdNFe;
	private BigDecimal livroInicial;
	private boolean geraTermoAbertSomPrimLivro;
	private boolean usaNumeroLivro;
	private boolean gravaNumeroLivro;
	private boolean zerarSaldoAoZerarEstoque;
        /**
         * Filled only by buscaDadosEmpresa, so it stays null on the regular path.
         */
        private DynamicVO empresaVO;
        
	private KardexParameters() {
	}

	/**
	 * Required elements are dataInicial, dataFinal, tipoConsulta and tipoCusto, and they must have
	 * content. filtroComGiro and filtroSemGiro must also be present, because their personalFilter
	 * child is read without a null check.
	 */
	public static KardexParameters buildFromXmlNode(Element kardexXMLNode) throws Exception {
		KardexParameters kardexParams = new KardexParameters();

		kardexParams.dataInicial = XMLUtils.getRequiredContentAsTimestamp(kardexXMLNode.getChild("dataInicial"));
		kardexParams.dataFinal = XMLUtils.getRequiredContentAsTimestamp(kardexXMLNode.getChild("dataFinal"));
		kardexParams.tipoConsulta = XMLUtils
				.getRequiredContentAsBigDecimal(kardexXMLNode.getChild("tipoConsulta")).intValue();
		kardexParams.imprimirProdutoSemEstoque = XMLUtils
				.getContentAsBoolean(kardexXMLNode.getChild("imprimirProdutoSemEstoque"));
		kardexParams.usarHorarioOrdenacao = XMLUtils
				.getContentAsBoolean(kardexXMLNode.getChild("usarHorarioOrdenacao"));

		// Can be null here; validaEmpresa decides whether null is allowed or is replaced by zero.
		kardexParams.codigoEmpresa = XMLUtils.getContentAsBigDecimal(kardexXMLNode.getChild("empresa"));
		// A missing produto element becomes zero rather than null.
		kardexParams.codigoProduto = BigDecimalUtil
				.getValueOrZero(XMLUtils.getContentAsBigDecimal(kardexXMLNode.getChild("produto")));
		kardexParams.grupoProdutoInicial = XMLUtils.getContentAsBigDecimal(kardexXMLNode.getChild("grupoProduto"));
		kardexParams.filtroComGiro = PersonalFilter
				.buildFromXml(kardexXMLNode.getChild("filtroComGiro").getChild("personalFilter"));
		kardexParams.filtroSemGiro = PersonalFilter
				.buildFromXml(kardexXMLNode.getChild("filtroSemGiro").getChild("personalFilter"));
		kardexParams.usarZebra = XMLUtils.getContentChildAsBoolean(kardexXMLNode, "usarZebra");
		kardexParams.incluirNotaNaoConfirmada = XMLUtils
				.getContentAsBoolean(kardexXMLNode.getChild("incluirNotaNaoConfirmada"));
		kardexParams.carregarProdSGiro = XMLUtils.getContentAsBoolean(kardexXMLNode.getChild("carregarProdSGiro"));
		// Both of these flags come from global system parameters, not from the request XML.
		kardexParams.paramKardexUsaTipMovOrdenacao = MGECoreParameter
				.getParameterAsBoolean("mgecom.kardex.usa.tipmov.ordenacao");
		kardexParams.zerarSaldoAoZerarEstoque = MGECoreParameter
				.getParameterAsBoolean("mge.kardex.zerar.saldo.ao.zerar.estoque");

		String tipoCustoStr = XMLUtils.getRequiredContentAsString(kardexXMLNode.getChild("tipoCusto"));
		// The text must match an enum constant name exactly, such as "COM_ICMS" and not the
		// description "Com ICMS"; any other text makes valueOf throw IllegalArgumentException.
		kardexParams.tipoCusto = TipoCusto.valueOf(tipoCustoStr);

		// The date range is checked first, so a reversed range fails before any database lookup.
		kardexParams.validaData();

		BigDecimal isConferencia = BigDecimalUtil
				.getValueOrZero(XMLUtils.getContentAsBigDecimal(kardexXMLNode.getChild("isConferencia")));
		// A zero or missing isConferencia runs the company validation and the name lookup. Any
		// other value skips both, leaving codigoEmpresa as read (possibly null) and
		// nomeFantasiaEmpresa null.
		if (isConferencia.compareTo(BigDecimal.ZERO) == 0) {
			kardexParams.validaEmpresa();
			kardexParams.buscaNomeFantasiaEmpresa();
		}

		// This must run after grupoProdutoInicial is read, because it derives grupoProdutoFinal
		// from it.
		kardexParams.calculaIntervaloGrupoProdutos();

		// tipoControle is optional, but if the element is present it must have content.
		if (kardexXMLNode.getChild("tipoControle") != null) {
			kardexParams.tipoControleProduto = XMLUtils
					.getRequiredContentAsString(kardexXMLNode.getChild("tipoControle"));
		}
		return kardexParams;
	}

	/**
	 * The request uses production element names (codEmp, dtInicio, dtFinal, codProd, ...). Unlike
	 * the regular path, company validation and the full company lookup always run here.
	 */
	public static KardexParameters buildFromXmlNodeProducao(Element kardexProducaoXMLNode) throws Exception {
		KardexParameters kardexProducaoParams = new KardexParameters();

		kardexProducaoParams.codigoEmpresa = XMLUtils.getContentAsBigDecimal(kardexProducaoXMLNode.getChild("codEmp"));

		// The start is moved back to midnight, so the whole first day is included.
		kardexProducaoParams.dataInicial = TimeUtils
				.clearTime(XMLUtils.getRequiredContentAsTimestamp(kardexProducaoXMLNode.getChild("dtInicio")));

		// The end is moved forward to the end of its day via TimeUtils.getDayEndNotMillisecond.
		// The range therefore covers whole days even when dtFinal carries an early time.
		kardexProducaoParams.dataFinal = new Timestamp(TimeUtils
				.getDayEndNotMillisecond(XMLUtils.getRequiredContentAsTimestamp(kardexProducaoXMLNode.getChild("dtFinal")).getTime()));

		kardexProducaoParams.apresentaNotas = XMLUtils
				.getContentAsBoolean(kardexProducaoXMLNode.getChild("apresentaNotas"));
		kardexProducaoParams.codigoProduto = BigDecimalUtil
				.getValueOrZero(XMLUtils.getContentAsBigDecimal(kardexProducaoXMLNode.getChild("codProd")));
		kardexProducaoParams.grupoProdutoInicial = XMLUtils
				.getContentAsBigDecimal(kardexProducaoXMLNode.getChild("codGrupoProd"));
		// Builds the excluded product-use clause from the fourteen use flags in this same node.
		kardexProducaoParams.usuProdNotIn = montaUsoProdNotIn(kardexProducaoXMLNode);
		kardexProducaoParams.pgInicial = BigDecimalUtil
				.getValueOrZero(XMLUtils.getContentAsBigDecimal(kardexProducaoXMLNode.getChild("pgInicial")));

		// Example: pgInicial 5 is stored as 4. A missing value (read as 0), zero, or a negative
		// value is kept unchanged.
		if (kardexProducaoParams.pgInicial.compareTo(BigDecimal.ZERO) > 0) {
			// Quando informado, o valor pgInicial e decrementado em 1 (UM).
			kardexProducaoParams.pgInicial = kardexProducaoParams.pgInicial.subtract(BigDecimal.ONE);
		}
		
		kardexProducaoParams.gravaPagina = XMLUtils.getContentAsBoolean(kardexProducaoXMLNode.getChild("gravaPagina"));
		kardexProducaoParams.qtdePaginasPorLivro = BigDecimalUtil
				.getValueOrZero(XMLUtils.getContentAsBigDecimal(kardexProducaoXMLNode.getChild("qtdePaginasPorLivro")));
		kardexProducaoParams.reservarNumPagTermoAbertura = XMLUtils
				.getContentAsBoolean(kardexProducaoXMLNode.getChild("reservarNumPagTermoAbertura"));
		kardexProducaoParams.reservarNumPagTermoEncerramento = XMLUtils
				.getContentAsBoolean(kardexProducaoXMLNode.getChild("reservarNumPagTermoEncerramento"));
		kardexProducaoParams.reiniciarNumPagPorLivro = XMLUtils
				.getContentAsBoolean(kardexProducaoXMLNode.getChild("reiniciarNumPagPorLivro"));
		// The filtros element is required here, since its personalFilter child is read without a
		// null check.
		kardexProducaoParams.filtroProducao = PersonalFilter
				.buildFromXml(kardexProducaoXMLNode.getChild("filtros").getChild("personalFilter"));
		kardexProducaoParams.carregarProdSGiro = XMLUtils
				.getContentAsBoolean(kardexProducaoXMLNode.getChild("carregarProdSGiro"));
		kardexProducaoParams.livroInicial = BigDecimalUtil
				.getValueOrZero(XMLUtils.getContentAsBigDecimal(kardexProducaoXMLNode.getChild("livroInicial")));
		kardexProducaoParams.usaDescricaoProdNFe = XMLUtils
				.getContentAsBoolean(kardexProducaoXMLNode.getChild("usaDescricaoProdNFe"));
		kardexProducaoParams.geraTermoAbertSomPrimLivro = XMLUtils
				.getContentAsBoolean(kardexProducaoXMLNode.getChild("geraTermoAbertSomPrimLivro"));
		kardexProducaoParams.usaNumeroLivro = XMLUtils
				.getContentAsBoolean(kardexProducaoXMLNode.getChild("usaNumeroLivro"));
		// The request element is named salvaNumeroLivro, but its value feeds gravaNumeroLivro and
		// isGravaLivro.
		kardexProducaoParams.gravaNumeroLivro = XMLUtils
				.getContentAsBoolean(kardexProducaoXMLNode.getChild("salvaNumeroLivro"));

		// When the element is absent, null is passed on to PersonalFilter.buildFromXml instead of
		// failing.
		kardexProducaoParams.filtroSemGiro = PersonalFilter
				.buildFromXml(kardexProducaoXMLNode.getChild("filtroSemGiro") != null
						? kardexProducaoXMLNode.getChild("filtroSemGiro").getChild("personalFilter")
						: null);

		kardexProducaoParams.filtroComGiroProducao = PersonalFilter
				.buildFromXml(kardexProducaoXMLNode.getChild("filtroComGiroProducao") != null
						? kardexProducaoXMLNode.getChild("filtroComGiroProducao").getChild("personalFilter")
						: null);

		// Valores padrao para o KardexProducao
		kardexProducaoParams.estoqueProprio = false;
		kardexProducaoParams.estoqueTerceiro = false;
		kardexProducaoParams.registroProducao = true;
		// The cost type is fixed for production and ignores any tipoCusto element in the request.
		kardexProducaoParams.tipoCusto = TipoCusto.SEM_ICMS;

		// Order matters here: validaEmpresa guarantees a non-null codigoEmpresa before
		// buscaDadosEmpresa calls intValue on it. filtroComGiro is never set on this path, so only
		// filtroSemGiro's expression is checked for CODEMP.
		kardexProducaoParams.validaData();
		kardexProducaoParams.validaEmpresa();
		kardexProducaoParams.buscaDadosEmpresa();
		kardexProducaoParams.calculaIntervaloGrupoProdutos();
		return kardexProducaoParams;
	}

	/**
	 * Expects a non-null codigoEmpresa, which validaEmpresa ensures. A zero code skips the lookup
	 * and leaves the name null.
	 */
	private void buscaNomeFantasiaEmpresa() throws Exception {
		if (this.codigoEmpresa.intValue() != 0) {
			DynamicVO empresaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
					.findEntityByPrimaryKeyAsVO("Empresa", this.codigoEmpresa);
			this.nomeFantasiaEmpresa = empresaVO.asString("NOMEFANTASIA");
		}
	}

	/**
	 * Whether cost is kept per company comes from ControleCusto, built from system parameters. If
	 * it is, a null code is rejected with CORE_E03964 and a zero code is accepted. If it is not,
	 * any company filter is rejected with CORE_E03963 and the code is forced to zero.
	 */
	private void validaEmpresa() throws Exception {
		boolean custoPorEmpresa = ControleCusto.buildControleCustoFromMGECoreParams().controlaCustoPorEmpresa();
		if ((this.codigoEmpresa == null) && (custoPorEmpresa)) {
			throw ((IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03964",
					new IllegalArgumentException("Código da empresa é obrigatório!")));
		}
		if (!custoPorEmpresa) {
			// A company filter is a positive code, or "CODEMP" in either filter expression,
			// matched case-insensitively. Example: code 3, or an expression "codemp = 1" with no
			// code, both raise the error. A negative code counts as no filter.
			boolean temFiltroEmpresa = BigDecimalUtil.getValueOrZero(this.codigoEmpresa).compareTo(BigDecimal.ZERO) > 0;
			if (!temFiltroEmpresa) {
				if ((this.filtroComGiro != null) && (StringUtils.getNullAsEmpty(this.filtroComGiro.getExpression())
						.toUpperCase().contains("CODEMP"))) {
					temFiltroEmpresa = true;
				}
			}
			if (!temFiltroEmpresa) {
				if ((this.filtroSemGiro != null) && (StringUtils.getNullAsEmpty(this.filtroSemGiro.getExpression())
						.toUpperCase().contains("CODEMP"))) {
					temFiltroEmpresa = true;
				}
			}
			if (temFiltroEmpresa) {
				throw ((Exception) SKError.registry(TSLevel.ERROR, "CORE_E03963", new Exception(
						"Não é permitido filtro por empresa quando o custo não é por empresa.")));
			}
			// Reaching this line means no company filter was found, so the code is normalised from
			// null (or a non-positive value) to zero.
			this.codigoEmpresa = BigDecimal.ZERO;
		} else if (this.codigoEmpresa == null) {
			this.codigoEmpresa = BigDecimal.ZERO;
		}
	}

	/**
	 * The check uses a strict before, so equal start and end timestamps pass. Both dates must
	 * already be set.
	 */
	private void validaData() {
		if (this.dataFinal.before(this.dataInicial)) {
			throw ((IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03965",
					new IllegalArgumentException("A Data Final deve ser posterior à Data Inicial!")));
		}
	}

	/**
	 * With no group, the range is 0 to 9999999999. With a synthetic group, the end is the next
	 * sibling code at the mask level, or 9999999999 when getProximoNivel gives null or zero. With
	 * an analytic group, the range is that single code.
	 */
	private void calculaIntervaloGrupoProdutos() throws Exception {
		if (this.grupoProdutoInicial == null) {
			this.grupoProdutoInicial = BigDecimal.ZERO;
			this.grupoProdutoFinal = BigDecimal.valueOf(9999999999L);
		} else if (grupoProdutoInicialEhSintetico()) {
			int[] mascara = MGEUtils.getMascaraPorParametro("mge.mascara.grupoproduto");
			this.grupoProdutoFinal = MGEUtils.getProximoNivel(mascara, this.grupoProdutoInicial);
			if (BigDecimalUtil.getValueOrZero(this.grupoProdutoFinal).compareTo(BigDecimal.ZERO) == 0) {
				this.grupoProdutoFinal = BigDecimal.valueOf(9999999999L);
			}
		} else {
			this.grupoProdutoFinal = this.grupoProdutoInicial;
		}
	}

	/**
	 * Only an ANALITICO value of "N" (any case) counts as synthetic. Any other value, including
	 * null, selects the single-group branch.
	 */
	private boolean grupoProdutoInicialEhSintetico() throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO grupoProdutoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("GrupoProduto",
				this.grupoProdutoInicial);
		return "N".equalsIgnoreCase(grupoProdutoVO.asString("ANALITICO"));
	}

	/**
	 * Keys 1 to 14 stand for the fourteen use flags. Each flag that is false adds its code from
	 * getUsoProd to the exclusion list. Example: only consumo and brinde false gives "USOPROD NOT
	 * IN ('C','B')". All flags true gives an empty string, and the list follows HashMap iteration
	 * order.
	 */
	private static String montaUsoProdNotIn(Element kardexProducaoXMLNode) throws Exception {
		String result = "";
		Map<Integer, Boolean> mapUsarComo = new HashMap<Integer, Boolean>();
		mapUsarComo.put(1, XMLUtils.getContentAsBoolean(kardexProducaoXMLNode.getChild("materiaPrima")));
		mapUsarComo.put(2, XMLUtils.getContentAsBoolean(kardexProducaoXMLNode.getChild("consumo")));
		mapUsarComo.put(3, XMLUtils.getContentAsBoolean(kardexProducaoXMLNode.getChild("revenda")));
		mapUsarComo.put(4, XMLUtils.getContentAsBoolean(kardexProducaoXMLNode.getChild("terceiros")));
		mapUsarComo.put(5, XMLUtils.getContentAsBoolean(kardexProducaoXMLNode.getChild("venda")));
		mapUsarComo.put(6, XMLUtils.getContentAsBoolean(kardexProducaoXMLNode.getChild("brindeNF")));
		mapUsarComo.put(7, XMLUtils.getContentAsBoolean(kardexProducaoXMLNode.getChild("brinde")));
		mapUsarComo.put(8, XMLUtils.getContentAsBoolean(kardexProducaoXMLNode.getChild("revendaFormula")));
		mapUsarComo.put(9, XMLUtils.getContentAsBoolean(kardexProducaoXMLNode.getChild("imobilizado")));
		mapUsarComo.put(10, XMLUtils.getContentAsBoolean(kardexProducaoXMLNode.getChild("embalagem")));
		mapUsarComo.put(11, XMLUtils.getContentAsBoolean(kardexProducaoXMLNode.getChild("emProcesso")));
		mapUsarComo.put(12, XMLUtils.getContentAsBoolean(kardexProducaoXMLNode.getChild("subProduto")));
		mapUsarComo.put(13, XMLUtils.getContentAsBoolean(kardexProducaoXMLNode.getChild("prodIntermediario")));
		mapUsarComo.put(14, XMLUtils.getContentAsBoolean(kardexProducaoXMLNode.getChild("outrosInsumos")));

		for (Map.Entry<Integer, Boolean> map : mapUsarComo.entrySet()) {
			// Unboxing the stored Boolean means each value put into the map must be non-null.
			if (!map.getValue()) {
				if (StringUtils.isNotEmpty(result)) {
					result = result + ",";
				}
				result = result + "'" + getUsoProd(map.getKey()) + "'";
			}
		}

		if (StringUtils.isNotEmpty(result)) {
			result = "USOPROD NOT IN (" + result + ")";
		}

		return result;
	}

	/**
	 * A key outside 1 to 14 falls through the switch and yields an empty string.
	 */
	private static String getUsoProd(Integer key) {
		String result = "";

		switch (key.intValue()) {
		case 1:
			result = "M";
			break;

		case 2:
			result = "C";
			break;

		case 3:
			result = "R";
			break;

		case 4:
			result = "T";
			break;

		case 5:
			result = "V";
			break;

		case 6:
			result = "F";
			break;

		case 7:
			result = "B";
			break;

		case 8:
			result = "D";
			break;

		case 9:
			result = "I";
			break;

		case 10:
			result = "E";
			break;

		case 11:
			result = "P";
			break;

		case 12:
			result = "1";
			break;

		case 13:
			result = "2";
			break;

		case 14:
			result = "0";
			break;
		}

		return result;
	}

        /**
         * Besides the trade name, this also loads the legal name, CGC and state registration, and
         * keeps the whole entity. A zero code skips the lookup and leaves all of them null.
         */
        private void buscaDadosEmpresa() throws Exception {
        if ( this.codigoEmpresa.intValue() != 0 ){
            this.empresaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa", this.codigoEmpresa);
            this.razaoSocial = empresaVO.asString("RAZAOSOCIAL");
            this.nomeFantasiaEmpresa = empresaVO.asString("NOMEFANTASIA");
            this.cgc = empresaVO.asString("CGC");
            this.inscEstadual = empresaVO.asString("INSCESTAD");
        }
    }
    
	/**
	 * The production factory never sets tipoConsulta, so it stays 0 there and this returns false.
	 */
	public boolean incluiProdutosSemGiro() {
		return this.tipoConsulta == 1;
	}

	/**
	 * Independent of tipoConsulta: this returns the carregarProdSGiro flag read from the request.
	 */
	public boolean carregaProdutosSemGiro() {
		return this.carregarProdSGiro;
	}

	public PersonalFilter getFiltroComGiro() {
		return this.filtroComGiro;
	}

	public PersonalFilter getFiltroSemGiro() {
		return this.filtroSemGiro;
	}

	public BigDecimal getCodigoEmpresa() {
		return this.codigoEmpresa;
	}

	public String getNomeFantasiaEmpresa() {
		return this.nomeFantasiaEmpresa;
	}

	public BigDecimal getGrupoProdutoInicial() {
		return this.grupoProdutoInicial;
	}

	public BigDecimal getGrupoProdutoFinal() {
		return this.grupoProdutoFinal;
	}

	public BigDecimal getCodigoProduto() {
		return this.codigoProduto;
	}

	public Timestamp getDataInicial() {
		return this.dataInicial;
	}

	public Timestamp getDataFinal() {
		return this.dataFinal;
	}

	public TipoCusto getTipoCusto() {
		return this.tipoCusto;
	}

	public boolean usarHorarioOrdenacao() {
		return this.usarHorarioOrdenacao;
	}

	public boolean incluirNotaNaoConfirmada() {
		return this.incluirNotaNaoConfirmada;
	}

	public boolean imprimirProdutoSemEstoque() {
		return this.imprimirProdutoSemEstoque;
	}

	public boolean isUsarZebra() {
		return this.usarZebra;
	}

	/**
	 * Replacing the start date here does not re-run validaData, so the caller must keep the range
	 * ordered.
	 */
	public void setDataInicial(Timestamp dataInicial) {
		this.dataInicial = dataInicial;
	}

	public boolean usaTipMovOrdenacao() {
		return this.paramKardexUsaTipMovOrdenacao;
	}

	/**
	 * Each cost type names the value fields the report reads for unit cost, average cost, total
	 * and previous total. GERENCIAL has no total fields, so those two are empty strings.
	 */
	public enum TipoCusto {
		GERENCIAL("CUSGER", "CUSMED", "", "", "Gerencial"), COM_ICMS("ENTRADACOMICMS", "CUSMEDICM", "TOTALCOMICMS",
				"TOTALCOMICMSANT", "Com ICMS"), SEM_ICMS("ENTRADASEMICMS", "CUSSEMICM", "TOTALSEMICMS",
						"TOTALSEMICMSANT", "Sem ICMS");

		public final String campoCusto;
		public final String campoCustoMedio;
		public final String campoCustoTotal;
		public final String campoCustoTotalAnterior;
		public final String descricao;

		TipoCusto(String custo, String custoMedio, String custoTotal, String custoTotalAnterior, String descricao) {
			this.campoCusto = custo;
			this.campoCustoMedio = custoMedio;
			this.campoCustoTotal = custoTotal;
			this.campoCustoTotalAnterior = custoTotalAnterior;
			this.descricao = descricao;
		}

		/**
		 * Returns the display description, so TipoCusto.valueOf(toString()) does not round-trip;
		 * buildFromXmlNode expects the constant name instead.
		 */
		@Override
		public String toString() {
			return descricao;
		}
	}

	public String getRazaoSocial() {
		return this.razaoSocial;
	}

	public String getCgc() {
		return this.cgc;
	}

	public String getInscEstadual() {
		return this.inscEstadual;
	}

	public String getDescrProd() {
		return this.descrProd;
	}

	public boolean isApresentaNotas() {
		return this.apresentaNotas;
	}

	public BigDecimal getPgInicial() {
		return this.pgInicial;
	}

	public boolean isGravaPagina() {
		return this.gravaPagina;
	}

	public BigDecimal getQtdePaginasPorLivro() {
		return this.qtdePaginasPorLivro;
	}

	public boolean isReservarNumPagTermoAbertura() {
		return this.reservarNumPagTermoAbertura;
	}

	public boolean isReservarNumPagTermoEncerramento() {
		return this.reservarNumPagTermoEncerramento;
	}

	public boolean isReiniciarNumPagPorLivro() {
		return this.reiniciarNumPagPorLivro;
	}

	/**
	 * Returns an empty string when every use flag was set, meaning no products are excluded by
	 * use.
	 */
	public String getUsuProdNotIn() {
		return this.usuProdNotIn;
	}

	public PersonalFilter getFiltroProducao() {
		return this.filtroProducao;
	}

	public boolean isEstoqueProprio() {
		return this.estoqueProprio;
	}

	public boolean isEstoqueTerceiro() {
		return this.estoqueTerceiro;
	}

	public boolean isRegistroProducao() {
		return this.registroProducao;
	}

	/**
	 * Returns the flag read from the salvaNumeroLivro element.
	 */
	public boolean isGravaLivro() {
		return this.gravaNumeroLivro;
	}

	public BigDecimal getLivroInicial() {
		return this.livroInicial;
	}

	public boolean isGeraTermoAbertSomPrimLivro() {
		return this.geraTermoAbertSomPrimLivro;
	}

	public boolean isUsaNumeroLivro() {
		return this.usaNumeroLivro;
	}

	public boolean isUsaDescricaoProdNFe() {
		return this.usaDescricaoProdNFe;
	}

	public void setRazaoSocial(String razaoSocial) {
		this.razaoSocial = razaoSocial;
	}

	/**
	 * The parameter name differs, but the value is stored in the cgc field returned by getCgc.
	 */
	public void setCgc(String cnpj) {
		this.cgc = cnpj;
	}

	public void setInscEstadual(String inscEstadual) {
		this.inscEstadual = inscEstadual;
	}

	public void setDescrProd(String descrProd) {
		this.descrProd = descrProd;
	}

	public void setApresentaNotas(boolean apresentaNotas) {
		this.apresentaNotas = apresentaNotas;
	}

	public void setPgInicial(BigDecimal pgInicial) {
		this.pgInicial = pgInicial;
	}

	public void setGravaPagina(boolean gravaPagina) {
		this.gravaPagina = gravaPagina;
	}

	public void setQtdePaginasPorLivro(BigDecimal qtdePaginasPorLivro) {
		this.qtdePaginasPorLivro = qtdePaginasPorLivro;
	}

	public void setReservarNumPagTermoAbertura(boolean reservarNumPagTermoAbertura) {
		this.reservarNumPagTermoAbertura = reservarNumPagTermoAbertura;
	}

	public void setReservarNumPagTermoEncerramento(boolean reservarNumPagTermoEncerramento) {
		this.reservarNumPagTermoEncerramento = reservarNumPagTermoEncerramento;
	}

	public void setUsuProdNotIn(String usuProdNotIn) {
		this.usuProdNotIn = usuProdNotIn;
	}

	public void setFiltroProducao(PersonalFilter filtros) {
		this.filtroProducao = filtros;
	}

	public void setEstoqueProprio(boolean estoqueProprio) {
		this.estoqueProprio = estoqueProprio;
	}

	public void setEstoqueTerceiro(boolean estoqueTerceiro) {
		this.estoqueTerceiro = estoqueTerceiro;
	}

	public void setRegistroProducao(boolean registroProducao) {
		this.registroProducao = registroProducao;
	}

	public void setReiniciarNumPagPorLivro(boolean reiniciarNumPagPorLivro) {
		this.reiniciarNumPagPorLivro = reiniciarNumPagPorLivro;
	}

	public void setUsaDescricaoProdNFe(boolean usaDescricaoProdNFe) {
		this.usaDescricaoProdNFe = usaDescricaoProdNFe;
	}

	public void setGeraTermoAbertSomPrimLivro(boolean geraTermoAbertSomPrimLivro) {
		this.geraTermoAbertSomPrimLivro = geraTermoAbertSomPrimLivro;
	}

	public void setUsaNumeroLivro(boolean usaNumeroLivro) {
		this.usaNumeroLivro = usaNumeroLivro;
	}

	public void setGravaNumeroLivro(boolean gravaNumeroLivro) {
		this.gravaNumeroLivro = gravaNumeroLivro;
	}

	public void setLivroInicial(BigDecimal livroInicial) {
		this.livroInicial = livroInicial;
	}

	public boolean isZerarSaldoAoZerarEstoque() {
		return this.zerarSaldoAoZerarEstoque;
	}

	public String getTipoControleProduto() {
		return this.tipoControleProduto;
	}

	public void setTipoControleProduto(String tipoControleProduto) {
		this.tipoControleProduto = tipoControleProduto;
	}

	public PersonalFilter getFiltroComGiroProducao() {
		return filtroComGiroProducao;
	}

	public void setFiltroComGiroProducao(PersonalFilter filtroComGiroProducao) {
		this.filtroComGiroProducao = filtroComGiroProducao;
	}
}
