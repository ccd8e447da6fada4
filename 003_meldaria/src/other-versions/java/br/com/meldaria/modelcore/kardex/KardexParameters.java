/*
 * Gathers and validates the options of a kardex report from an XML request node. One static
 * factory serves the regular report and one the production variant, and each fills a fresh
 * instance from child elements. Both then validate the date range, default the company code, look
 * up company data and derive the product-group range; the regular builder can also check the start
 * date against the company's kardex start. Callers read the result through getters, and some
 * setters let them adjust page, company and production fields afterwards. TipoCusto maps each cost
 * kind to the field names used for its cost values.
 */
package br.com.meldaria.modelcore.kardex;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.modelcore.util.PersonalFilter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

public class KardexParameters {
	
	/**
	 * Value of tipoConsulta that makes incluiProdutosSemGiro return true; any other value makes it
	 * return false.
	 */
	public static final int FILTRO_SEM_GIRO = 1;

	private PersonalFilter filtroComGiro;
	private PersonalFilter filtroSemGiro;
	private BigDecimal codigoEmpresa;
	private String nomeFantasiaEmpresa;
	private BigDecimal grupoProdutoInicial;
	private BigDecimal grupoProdutoFinal;
	private BigDecimal codigoProduto;
	private Timestamp dataInicial;
	private Timestamp dataFinal;
	private TipoCusto tipoCusto;
	private int tipoConsulta;
	private boolean usarHorarioOrdenacao;
	private boolean imprimirProdutoSemEstoque;
	private boolean usarZebra;
	private boolean paramKardexUsaTipMovOrdenacao;
	
	/**
	 * Read as a required string from the XML and kept unparsed.
	 */
	private String saldoInicial;
	
	private String razaoSocial;
	private String cgc;
	private String inscEstadual;
	private String descrProd;
	private boolean apresentaNotas;
	private BigDecimal pgInicial;
	private boolean gravaPagina;
	/**
	 * SQL fragment built by montaUsoProdNotIn; it is empty when every usage flag in the request is
	 * true.
	 */
	private String usuProdNotIn;
    private PersonalFilter filtroProducao;
    private boolean estoqueProprio;
    private boolean estoqueTerceiro;
    private boolean registroProducao;
	
	/**
	 * Assigned by getDtInicioKardex, whose finally block closes its session before returning.
	 */
	private JdbcWrapper jdbc;
	/**
	 * Filled only by buscaDadosEmpresa, so it stays null for the regular report and when the
	 * company code is zero.
	 */
	private DynamicVO empresaVO; 
	
	/**
	 * Compared ignoring case with the group's ANALITICO column to decide whether the group is
	 * synthetic.
	 */
	private static final String TIPO_OPERACAO_SINTETICO = "N";

	/**
	 * Each constant carries the names of the cost, average-cost, total and previous-total fields
	 * for its cost kind, plus the label that toString returns. GERENCIAL leaves both total-field
	 * names empty.
	 */
	static public enum TipoCusto {
		GERENCIAL("CUSGER", "CUSMED", "", "", "Gerencial"),
		COM_ICMS("ENTRADACOMICMS", "CUSMEDICM", "TOTALCOMICMS", "TOTALCOMICMSANT", "Com ICMS"),
		SEM_ICMS("ENTRADASEMICMS", "CUSSEMICM", "TOTALSEMICMS", "TOTALSEMICMSANT", "Sem ICMS");
		
		public final String campoCusto;
		public final String campoCustoMedio;
		public final String campoCustoTotal;
		public final String campoCustoTotalAnterior;
		public final String descricao; 
		
		private TipoCusto(String custo, String custoMedio, String custoTotal, String custoTotalAnterior, String descricao) {
			this.campoCusto = custo;
			this.campoCustoMedio = custoMedio;
			this.campoCustoTotal = custoTotal;
			this.campoCustoTotalAnterior = custoTotalAnterior;
			this.descricao = descricao;
		}
		
		public String toString() {
			return this.descricao;
		}
	}
	
	private KardexParameters() {}
	
	/**
	 * Dates, tipoConsulta, saldoInicial and tipoCusto go through the required-content helpers, and
	 * the other elements may be absent. An absent produto becomes zero, while empresa and
	 * grupoProduto stay null until validaEmpresa and calculaIntervaloGrupoProdutos default them.
	 * The filtroComGiro and filtroSemGiro elements are dereferenced directly, so each must be
	 * present with a personalFilter child.
	 */
	public static KardexParameters buildFromXmlNode(Element kardexXMLNode) throws Exception {
		KardexParameters kardexParams = new KardexParameters();
		
		kardexParams.dataInicial = XMLUtils.getRequiredContentAsTimestamp(kardexXMLNode.getChild("dataInicial"));
		kardexParams.dataFinal = XMLUtils.getRequiredContentAsTimestamp(kardexXMLNode.getChild("dataFinal"));
		kardexParams.tipoConsulta = XMLUtils.getRequiredContentAsBigDecimal(kardexXMLNode.getChild("tipoConsulta"))
				.intValue();
		kardexParams.imprimirProdutoSemEstoque = XMLUtils.getContentAsBoolean(kardexXMLNode.getChild("imprimirProdutoSemEstoque"));
		kardexParams.usarHorarioOrdenacao = XMLUtils.getContentAsBoolean(kardexXMLNode.getChild("usarHorarioOrdenacao"));
		kardexParams.codigoEmpresa = XMLUtils.getContentAsBigDecimal(kardexXMLNode.getChild("empresa"));
		kardexParams.codigoProduto = BigDecimalUtil.getValueOrZero(XMLUtils
				.getContentAsBigDecimal(kardexXMLNode.getChild("produto")));
		kardexParams.grupoProdutoInicial = XMLUtils.getContentAsBigDecimal(kardexXMLNode.getChild("grupoProduto"));
		kardexParams.filtroComGiro = PersonalFilter.buildFromXml(kardexXMLNode.getChild("filtroComGiro").getChild(
				"personalFilter"));
		kardexParams.filtroSemGiro = PersonalFilter.buildFromXml(kardexXMLNode.getChild("filtroSemGiro").getChild(
				"personalFilter"));
		kardexParams.usarZebra = XMLUtils.getContentChildAsBoolean(kardexXMLNode, "usarZebra");
		kardexParams.saldoInicial = XMLUtils.getRequiredContentAsString(kardexXMLNode.getChild("saldoInicial"));
		// Taken from a global parameter rather than from the request.
		kardexParams.paramKardexUsaTipMovOrdenacao = MGECoreParameter.getParameterAsBoolean("mgecom.kardex.usa.tipmov.ordenacao");
		String tipoCustoStr = XMLUtils.getRequiredContentAsString(kardexXMLNode.getChild("tipoCusto"));
		// valueOf needs the exact constant name, such as COM_ICMS. A label like "Com ICMS" or an
		// unknown name throws IllegalArgumentException.
		kardexParams.tipoCusto = KardexParameters.TipoCusto.valueOf(tipoCustoStr);
		
		// Order matters here: validaEmpresa must run before buscaNomeFantasiaEmpresa, which calls
		// intValue on codigoEmpresa and would fail on null.
		kardexParams.validaData();
		
		// só valida a data, se este parâmetro estiver habilitado
		boolean buscarSaldoPelaContagem = MGECoreParameter.getParameterAsBoolean("com.saldo.estoque.pela.contagem");		
		if ( buscarSaldoPelaContagem  ) {
			kardexParams.validaDataInicialKardexEmpresa();
		}
		
		kardexParams.validaEmpresa();
		kardexParams.buscaNomeFantasiaEmpresa();
		kardexParams.calculaIntervaloGrupoProdutos();
		
		return kardexParams;
	}

	/**
	 * Unlike the regular builder, this one requires the company code and fixes tipoCusto to
	 * SEM_ICMS. It forces the stock flags to own and third-party off with the production register
	 * on, and it loads full company details through buscaDadosEmpresa. It does not compare the
	 * start date with the company's kardex start.
	 */
	public static KardexParameters buildFromXmlNodeProducao(Element kardexProducaoXMLNode) throws Exception {
		KardexParameters kardexProducaoParams = new KardexParameters();
		
		kardexProducaoParams.codigoEmpresa = XMLUtils.getRequiredContentAsBigDecimal(kardexProducaoXMLNode.getChild("codEmp"));
		kardexProducaoParams.dataInicial = XMLUtils.getRequiredContentAsTimestamp(kardexProducaoXMLNode.getChild("dtInicio"));
		kardexProducaoParams.dataFinal = XMLUtils.getRequiredContentAsTimestamp(kardexProducaoXMLNode.getChild("dtFinal"));
		kardexProducaoParams.apresentaNotas = XMLUtils.getContentAsBoolean(kardexProducaoXMLNode.getChild("apresentaNotas"));
		kardexProducaoParams.codigoProduto = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(kardexProducaoXMLNode.getChild("codProd")));
		kardexProducaoParams.grupoProdutoInicial = XMLUtils.getContentAsBigDecimal(kardexProducaoXMLNode.getChild("codGrupoProd"));
		kardexProducaoParams.usuProdNotIn = montaUsoProdNotIn(kardexProducaoXMLNode);
		kardexProducaoParams.pgInicial = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(kardexProducaoXMLNode.getChild("pgInicial")));
		// A positive page number is lowered by one, so 5 becomes 4. Zero, including an absent
		// element already turned into zero above, is left as is, and so is a negative value.
		if (kardexProducaoParams.pgInicial.compareTo(BigDecimal.ZERO) > 0) {
			kardexProducaoParams.pgInicial = kardexProducaoParams.pgInicial.subtract(BigDecimal.ONE);
		}
		kardexProducaoParams.gravaPagina = XMLUtils.getContentAsBoolean(kardexProducaoXMLNode.getChild("gravaPagina"));
		kardexProducaoParams.filtroProducao = PersonalFilter.buildFromXml(kardexProducaoXMLNode.getChild("filtros").getChild("personalFilter"));
		kardexProducaoParams.estoqueProprio = false;
		kardexProducaoParams.estoqueTerceiro = false;
		kardexProducaoParams.registroProducao = true;
		kardexProducaoParams.tipoCusto = KardexParameters.TipoCusto.SEM_ICMS;
		
		kardexProducaoParams.validaData();
		kardexProducaoParams.validaEmpresa();
		kardexProducaoParams.buscaDadosEmpresa();
		kardexProducaoParams.calculaIntervaloGrupoProdutos();
		
		return kardexProducaoParams;
	}


	/**
	 * A code of zero, which validaEmpresa sets when none was given, skips the lookup and leaves
	 * the name null. intValue drops any fraction, so a code such as 0.5 also counts as zero.
	 */
	private void buscaNomeFantasiaEmpresa() throws Exception {
		if (codigoEmpresa.intValue() != 0) {
			DynamicVO empresaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa",
					codigoEmpresa);
			nomeFantasiaEmpresa = empresaVO.asString("NOMEFANTASIA");
		}
	}
	
	/**
	 * Rejects a start date earlier than the company's kardex start. An equal date passes because
	 * before is strict.
	 */
	private void validaDataInicialKardexEmpresa() throws Exception {
		Timestamp dtKardexEmpresa = getDtInicioKardex();
		
		if (dtKardexEmpresa != null && this.dataInicial.before(dtKardexEmpresa)) {
			throw new IllegalArgumentException("A data inicial do período de emissão deve ser maior que a data inicial do kardex nas" +
		" preferências da empresa.");
		}
	}
	
	/**
	 * Opens its own JDBC session and runs queTGFEMP.sql, loaded relative to this class with CODEMP
	 * bound, then reads DTINICIOKARDEX from the first row. The finally block closes the result set
	 * and the session on every path. If no row comes back, the column is null, or the query
	 * throws, a fixed fallback timestamp is returned; a thrown exception is printed, not rethrown.
	 */
	private Timestamp getDtInicioKardex () throws Exception {
		Timestamp dataInicioKardex = null;
		this.jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		jdbc.openSession();
		NativeSql sqlEmpresaKardex = new NativeSql(jdbc);
		sqlEmpresaKardex.setReuseStatements(true);
		sqlEmpresaKardex.loadSql(getClass(), "queTGFEMP.sql");
		sqlEmpresaKardex.setNamedParameter("CODEMP", codigoEmpresa);
		
		ResultSet rsQueTGFEMP = null;

		try {
			rsQueTGFEMP = sqlEmpresaKardex.executeQuery();
			if (rsQueTGFEMP.next()) {
				dataInicioKardex = rsQueTGFEMP.getTimestamp("DTINICIOKARDEX");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JdbcUtils.closeResultSet(rsQueTGFEMP);
			JdbcWrapper.closeSession(jdbc);
		}	
		// data padrão quando o campo DTINICIOKARDEX não estiver preenchido
		if(dataInicioKardex == null){
			dataInicioKardex = new Timestamp(TimeUtils.toDate("30/12/1900 00:00:00"));
		}
		return dataInicioKardex;
	}

	/**
	 * A missing code is an error only when cost is controlled per company; otherwise it becomes
	 * zero, which makes the company lookups skip. Because && short-circuits, ControleCusto is
	 * built only when the code is null.
	 */
	private void validaEmpresa() throws Exception {
		if (this.codigoEmpresa == null && ControleCusto.buildControleCustoFromMGECoreParams().controlaCustoPorEmpresa()) {
			throw new IllegalArgumentException("Código da empresa é obrigatório!");
		} else if (this.codigoEmpresa == null) {
			this.codigoEmpresa = BigDecimal.ZERO;
		}
	}

	/**
	 * Only a final date strictly before the initial one is rejected, so equal dates pass. Both
	 * dates must already be non-null here.
	 */
	private void validaData() {
		if (this.dataFinal.before(this.dataInicial)) {
			throw new IllegalArgumentException("A Data Final deve ser posterior à Data Inicial!");
		}
	}

	/**
	 * No group gives the range from zero to a large fixed bound. A synthetic group gives the next
	 * code at its level under the group mask, or the fixed bound when that result is null or zero.
	 * Any other group gives a one-code range whose two ends are equal.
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
	 * Only an ANALITICO value equal to TIPO_OPERACAO_SINTETICO, ignoring case, counts as
	 * synthetic. Any other value, including null, returns false.
	 */
	private boolean grupoProdutoInicialEhSintetico() throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO grupoProdutoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("GrupoProduto",
				this.grupoProdutoInicial);
		return KardexParameters.TIPO_OPERACAO_SINTETICO.equalsIgnoreCase(grupoProdutoVO.asString("ANALITICO"));
	}
	
	
	/**
	 * Maps 14 XML flags to usage codes through getUsoProd and collects the codes of the false
	 * flags into a quoted, comma-separated NOT IN clause. For example, if only consumo and brinde
	 * are false, the result is USOPROD NOT IN ('C','B'). If all flags are true, the result is the
	 * empty string.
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
		
		// Codes follow map iteration order, which does not change the meaning of the clause.
		for(Map.Entry<Integer, Boolean> map : mapUsarComo.entrySet()) {
			if (!map.getValue()) {
				// A comma goes before every code except the first, detected by result still being
				// empty.
				if (StringUtils.isNotEmpty(result)) {
					result += ",";
				}
				
				result += "'" + getUsoProd(map.getKey()) + "'";
			}
		}
		
		if (StringUtils.isNotEmpty(result)) {
			result = "USOPROD NOT IN (" + result + ")";
		}
		
		return result;
	}
	
	/**
	 * Translates the keys 1 to 14 used by montaUsoProdNotIn into one-character USOPROD codes; any
	 * other key yields the empty string.
	 */
	private static String getUsoProd(Integer key) {
		String result = "";
		
		switch (key) {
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
	 * Production counterpart of buscaNomeFantasiaEmpresa: it keeps the whole company record in
	 * empresaVO and copies the RAZAOSOCIAL, NOMEFANTASIA, CGC and INSCESTAD columns. With code
	 * zero, all of these stay null.
	 */
	private void buscaDadosEmpresa() throws Exception {
		if (codigoEmpresa.intValue() != 0) {
			this.empresaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa",
					this.codigoEmpresa);
			this.razaoSocial = this.empresaVO.asString("RAZAOSOCIAL");
			this.nomeFantasiaEmpresa = this.empresaVO.asString("NOMEFANTASIA");
			this.cgc = this.empresaVO.asString("CGC");
			this.inscEstadual = this.empresaVO.asString("INSCESTAD");
		}
	}

	/**
	 * Only the regular builder sets tipoConsulta, so a production instance keeps zero and returns
	 * false.
	 */
	public boolean incluiProdutosSemGiro() {
		if (this.tipoConsulta == FILTRO_SEM_GIRO) {
			return true;
		} else {
			return false;
		}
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

	public boolean imprimirProdutoSemEstoque() {
		return this.imprimirProdutoSemEstoque;
	}
	
	public boolean isUsarZebra() {
		return this.usarZebra;
	}

	/**
	 * Skips validaData and validaDataInicialKardexEmpresa, so a start date after dataFinal is
	 * accepted here without error.
	 */
	public void setDataInicial(Timestamp dataInicial) {
		this.dataInicial = dataInicial;
	}
	
	public boolean usaTipMovOrdenacao() {
		return this.paramKardexUsaTipMovOrdenacao;
	}
	
	public String getSaldoInicial() {
		return saldoInicial;
	}

	
	public void setSaldoInicial(String saldoInicial) {
		this.saldoInicial = saldoInicial;
	}

	public String getRazaoSocial() {
		return razaoSocial;
	}

	public String getCgc() {
		return cgc;
	}

	public String getInscEstadual() {
		return inscEstadual;
	}

	/**
	 * Neither builder sets this, so it stays null until setDescrProd is called.
	 */
	public String getDescrProd() {
		return descrProd;
	}

	public boolean isApresentaNotas() {
		return apresentaNotas;
	}

	/**
	 * Returns the value the production builder already lowered by one, or whatever setPgInicial
	 * stored.
	 */
	public BigDecimal getPgInicial() {
		return pgInicial;
	}

	public boolean isGravaPagina() {
		return gravaPagina;
	}

	public String getUsuProdNotIn() {
		return usuProdNotIn;
	}

	public PersonalFilter getFiltroProducao() {
		return filtroProducao;
	}

	/**
	 * A production instance starts with both stock flags false and isRegistroProducao true until a
	 * setter changes them. A regular instance leaves all three false.
	 */
	public boolean isEstoqueProprio() {
		return estoqueProprio;
	}

	public boolean isEstoqueTerceiro() {
		return estoqueTerceiro;
	}

	public boolean isRegistroProducao() {
		return registroProducao;
	}

	public void setRazaoSocial(String razaoSocial) {
		this.razaoSocial = razaoSocial;
	}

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
	
}
