package br.com.meldaria.modelcore.comercial.impostos;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.ValidationMessages;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.ejb.FinderException;

/**
 * Tax engine of a note: loads the header (CabecalhoNota, TGFCAB) and its items (ItemNota, TGFITE),
 * computes each tax of an item as base x rate / 100, writes the values back to the item fields
 * (BASEICMS/ALIQICMS/VLRICMS, BASESUBSTIT/VLRSUBST, BASEIPI/ALIQIPI/VLRIPI, BASEISS/ALIQISS/VLRISS)
 * and to the tax rows of the item (ImpostoItemNota, TGFDIN: NUNOTA, SEQUENCIA, CODIMP, CODINC), and
 * totals the header.
 *
 * Rates come from the tables the code around this class reads: ICMS and ST from AliquotaICMS (TGFICM,
 * ranked by TGFPRI, the same query AmbienteImpressaoNotaHelper runs), IPI, PIS, COFINS and CSSL from
 * the product's AliquotaIPI row (PERCENTUAL, PERCPIS, PERCCOFINS, PERCCSSL), ISS, IRF and INSS from
 * the product (ALIQISS, PERCIRF, PERCINSS). Codes of the taxes are those of TipoImposto, codes of the
 * incidence those of TipoIncidenciaImposto.
 */
public class ImpostosHelpper implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);

	private static final BigDecimal CEM = BigDecimalUtil.CEM_VALUE;

	/** CSOSN that the Simples Nacional uses for "outros" (own rate of ICMS). */
	private static final int CSOSN_OUTROS = 900;

	private DynamicVO notaVO;

	private PersistentLocalEntity notaEntity;

	/**
	 * The note was read here from the database (carregarNota by number), so the totals computed
	 * are stored here. A VO or entity handed in by the caller is being saved by the caller, who
	 * stores it (or asks with salvarNota).
	 */
	private boolean notaPropria;

	private InfoAliquota infoAliquota = new InfoAliquota();

	private ValidationMessages mensagens = new ValidationMessages();

	private boolean forcarRecalculo;

	private boolean forcarRecalculoIpiZero;

	private boolean forcarRecalculoIcmsZero;

	private boolean forcarRecalculoBaseISS;

	private boolean forcarAjusteTgfDinDespesasAcessorias;

	private boolean atualizaImpostos = true;

	private boolean calcularTudo = true;

	private boolean salvarImposto = true;

	private boolean calcularJuros = true;

	private boolean meldaria;

	private boolean ignorarCalculoItensKit;

	private boolean consideraContextoNotaOutrosImpostos;

	private boolean afterUpdate;

	private BigDecimal vlrIRFFrete = BigDecimal.ZERO;

	// ------------------------------------------------------------------------------------------
	// Nested types
	// ------------------------------------------------------------------------------------------

	/**
	 * Unit values of an item once the ST (and, when asked, the IPI) embedded in its price is taken
	 * out. vlrUnit is the exact value, vlrUnitCalc the same value before rounding by the caller.
	 */
	public static class ValoresSt {
		public BigDecimal vlrUnit = BigDecimal.ZERO;
		public BigDecimal vlrUnitCalc = BigDecimal.ZERO;
		public BigDecimal vlrDesc = BigDecimal.ZERO;
		public BigDecimal vlrUnitMoeda = BigDecimal.ZERO;
		public BigDecimal vlrUnitCalcMoeda = BigDecimal.ZERO;
		public BigDecimal vlrDescMoeda = BigDecimal.ZERO;
		public BigDecimal baseSubst = BigDecimal.ZERO;
		public BigDecimal vlrSubst = BigDecimal.ZERO;
	}

	/** What the ICMS rate of an item depends on: company, partners, product, CT-e cities. */
	public static class ContextoAliquotaICMS {
		private BigDecimal codProd;
		private BigDecimal codGrupoProd;
		private BigDecimal codEmp;
		private BigDecimal codEmpNeg;
		private BigDecimal codParc;
		private BigDecimal codParcDestino;
		private BigDecimal codParcRemetente;
		private BigDecimal codContatoEntrega;
		private BigDecimal codFinalidadeOperacao;
		private BigDecimal codCidIniCTe;
		private BigDecimal codCidFimCTe;
		private DynamicVO itemNotaVO;

		public void setCodProd(BigDecimal codProd) {
			this.codProd = codProd;
		}

		public void setCodGrupoProd(BigDecimal codGrupoProd) {
			this.codGrupoProd = codGrupoProd;
		}

		public void setCodEmp(BigDecimal codEmp) {
			this.codEmp = codEmp;
		}

		public void setCodEmpNeg(BigDecimal codEmpNeg) {
			this.codEmpNeg = codEmpNeg;
		}

		public void setCodParc(BigDecimal codParc) {
			this.codParc = codParc;
		}

		public void setCodParcDestino(BigDecimal codParcDestino) {
			this.codParcDestino = codParcDestino;
		}

		public void setCodParcRemetente(BigDecimal codParcRemetente) {
			this.codParcRemetente = codParcRemetente;
		}

		public void setCodContatoEntrega(BigDecimal codContatoEntrega) {
			this.codContatoEntrega = codContatoEntrega;
		}

		public void setCodFinalidadeOperacao(BigDecimal codFinalidadeOperacao) {
			this.codFinalidadeOperacao = codFinalidadeOperacao;
		}

		public void setCodCidIniCTe(BigDecimal codCidIniCTe) {
			this.codCidIniCTe = codCidIniCTe;
		}

		public void setCodCidFimCTe(BigDecimal codCidFimCTe) {
			this.codCidFimCTe = codCidFimCTe;
		}

		public void setItemNotaVO(DynamicVO itemNotaVO) {
			this.itemNotaVO = itemNotaVO;
		}
	}

	/**
	 * The ICMS rule found by abreAliquota (one TGFICM row). Fields whose column is not in the table
	 * keep their defaults.
	 */
	public static class InfoAliquota {
		public BigDecimal aliquota = BigDecimal.ZERO;
		public BigDecimal reducaoBase = BigDecimal.ZERO;
		public BigDecimal aliquotaST = BigDecimal.ZERO;
		public BigDecimal reducaoBaseST = BigDecimal.ZERO;
		public BigDecimal margemLucro = BigDecimal.ZERO;
		public BigDecimal percFcp = BigDecimal.ZERO;
		public BigDecimal codTrib;
		public BigDecimal codigoTabela;
		public BigDecimal basIcmSTMod;
		public String tipoRestricao;
		public BigDecimal codigoRestricao = BigDecimal.ZERO;
		public String tipoRestricao2;
		public BigDecimal codigoRestricao2 = BigDecimal.ZERO;
		public String repassarICMS = "N";
		public String repassarReducaoBase = "N";
		public String repassarReducaoBase2 = "N";
		public boolean cusComIcmsBaseSt;
		public boolean encontrada;
	}

	/** Totals of the items of a note. */
	public static class ResultadoTotalItens {
		public BigDecimal vlrTotal = BigDecimal.ZERO;
		public BigDecimal vlrDesc = BigDecimal.ZERO;
		public BigDecimal vlrIpi = BigDecimal.ZERO;
		public BigDecimal vlrSubst = BigDecimal.ZERO;
		public BigDecimal baseIcms = BigDecimal.ZERO;
		public BigDecimal vlrIcms = BigDecimal.ZERO;
		public BigDecimal baseIpi = BigDecimal.ZERO;
		public BigDecimal baseSubst = BigDecimal.ZERO;
		public BigDecimal vlrServicos = BigDecimal.ZERO;

		/** Value of the goods: gross total less the item discounts. */
		public BigDecimal getVlrLiquido() {
			return vlrTotal.subtract(vlrDesc);
		}
	}

	/** Options of totalizarNota(ParamTotalizarNota). */
	public static class ParamTotalizarNota {
		private final BigDecimal nuNota;
		private boolean refazerBaseJuro;
		private double taxaJurosAnterior;
		private boolean recalcularRepasse;

		public ParamTotalizarNota(BigDecimal nuNota) {
			this.nuNota = nuNota;
		}

		public BigDecimal getNuNota() {
			return nuNota;
		}

		public void setRefazerBaseJuro(boolean refazerBaseJuro) {
			this.refazerBaseJuro = refazerBaseJuro;
		}

		public void setTaxaJurosAnterior(double taxaJurosAnterior) {
			this.taxaJurosAnterior = taxaJurosAnterior;
		}

		public void setRecalcularRepasse(boolean recalcularRepasse) {
			this.recalcularRepasse = recalcularRepasse;
		}
	}

	/** One bracket of the INSS table (TGFPFX): amounts up to vlrLimite pay aliquota %. */
	public static class FaixaInss {
		private final BigDecimal vlrLimite;
		private final BigDecimal aliquota;

		public FaixaInss(BigDecimal vlrLimite, BigDecimal aliquota) {
			this.vlrLimite = BigDecimalUtil.getValueOrZero(vlrLimite);
			this.aliquota = BigDecimalUtil.getValueOrZero(aliquota);
		}

		public BigDecimal getVlrLimite() {
			return vlrLimite;
		}

		public BigDecimal getAliquota() {
			return aliquota;
		}
	}

	// ------------------------------------------------------------------------------------------
	// Options
	// ------------------------------------------------------------------------------------------

	public void setForcarRecalculo(boolean forcarRecalculo) {
		this.forcarRecalculo = forcarRecalculo;
	}

	public void setForcarRecalculoIpiZero(boolean forcarRecalculoIpiZero) {
		this.forcarRecalculoIpiZero = forcarRecalculoIpiZero;
	}

	public void setForcarRecalculoIcmsZero(boolean forcarRecalculoIcmsZero) {
		this.forcarRecalculoIcmsZero = forcarRecalculoIcmsZero;
	}

	public void forcaRecalculoBaseISS(boolean forcar) {
		this.forcarRecalculoBaseISS = forcar;
	}

	public void setForcarAjusteTgfDinDespesasAcessorias(boolean forcar) {
		this.forcarAjusteTgfDinDespesasAcessorias = forcar;
	}

	/** false: the values are computed on the VOs but not written to the database. */
	public void setAtualizaImpostos(boolean atualizaImpostos) {
		this.atualizaImpostos = atualizaImpostos;
	}

	/** false: calcularImpostosItem computes ICMS, ST and IPI only (no PIS/COFINS/CSSL rows). */
	public void setCalcularTudo(boolean calcularTudo) {
		this.calcularTudo = calcularTudo;
	}

	/** false: the tax rows (TGFDIN) are computed but not stored. */
	public void setSalvarImposto(boolean salvarImposto) {
		this.salvarImposto = salvarImposto;
	}

	public void setCalcularJuros(boolean calcularJuros) {
		this.calcularJuros = calcularJuros;
	}

	public boolean getCalcularJuros() {
		return calcularJuros;
	}

	public void setMeldaria(boolean meldaria) {
		this.meldaria = meldaria;
	}

	public void setIgnorarCalculoItensKit(boolean ignorar) {
		this.ignorarCalculoItensKit = ignorar;
	}

	public void setConsideraContextoNotaOutrosImpostos(boolean considera) {
		this.consideraContextoNotaOutrosImpostos = considera;
	}

	public void setAfterUpdate(boolean afterUpdate) {
		this.afterUpdate = afterUpdate;
	}

	public ValidationMessages getMensagens() {
		return mensagens;
	}

	public InfoAliquota getInfoAliquota() {
		return infoAliquota;
	}

	public void reinicializaAliquota() {
		this.infoAliquota = new InfoAliquota();
	}

	// ------------------------------------------------------------------------------------------
	// The note
	// ------------------------------------------------------------------------------------------

	private static EntityFacade dwf() {
		return EntityFacadeFactory.getDWFFacade();
	}

	/** Works on the header VO given (the caller's in-memory values). */
	public void carregarNota(DynamicVO cabVO) throws Exception {
		this.notaVO = cabVO;
		this.notaEntity = null;
		this.notaPropria = false;
		this.infoAliquota = new InfoAliquota();
	}

	/** Reads the header from the database. */
	public void carregarNota(BigDecimal nuNota) throws Exception {
		this.notaEntity = dwf().findEntityByPrimaryKey("CabecalhoNota", nuNota);
		this.notaVO = (DynamicVO) this.notaEntity.getValueObject();
		this.notaPropria = true;
		this.infoAliquota = new InfoAliquota();
	}

	/** Works on the header VO given and writes it back through the given entity. */
	public void referenciarNota(DynamicVO cabVO, PersistentLocalEntity cabEntity) throws Exception {
		this.notaVO = cabVO;
		this.notaEntity = cabEntity;
		this.notaPropria = false;
		this.infoAliquota = new InfoAliquota();
	}

	public CabecalhoNotaVO getNotaVO() {
		return notaVO == null ? null : (CabecalhoNotaVO) notaVO.wrapInterface(CabecalhoNotaVO.class);
	}

	/** Writes the header values computed here to the database. */
	public void salvarNota() throws Exception {
		if (notaVO == null) {
			return;
		}
		if (notaEntity != null) {
			notaEntity.setValueObject((EntityVO) notaVO);
		} else {
			dwf().saveEntity("CabecalhoNota", (EntityVO) notaVO);
		}
	}

	private void garantirNota(BigDecimal nuNota) throws Exception {
		if (notaVO == null || (nuNota != null && nuNota.compareTo(BigDecimalUtil.getValueOrZero(notaVO.asBigDecimal("NUNOTA"))) != 0)) {
			try {
				carregarNota(nuNota);
			} catch (FinderException e) {
				// A note not stored yet (an item being priced before its note is saved): the note
				// loaded before, if any, stays.
			}
		}
	}

	private BigDecimal nuNota() {
		return notaVO.asBigDecimal("NUNOTA");
	}

	@SuppressWarnings("unchecked")
	private Collection<DynamicVO> itens(BigDecimal nuNota) throws Exception {
		FinderWrapper finder = new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { nuNota });
		finder.setOrderBy("this.SEQUENCIA");
		return dwf().findByDynamicFinderAsVO(finder);
	}

	private void salvarItem(DynamicVO itemVO) throws Exception {
		// An item without SEQUENCIA is a calculation copy (price simulation) and is never stored.
		if (atualizaImpostos && itemVO.asBigDecimal("SEQUENCIA") != null && itemVO.asBigDecimal("NUNOTA") != null) {
			dwf().saveEntity("ItemNota", (EntityVO) itemVO);
		}
	}

	private DynamicVO top() throws Exception {
		return notaVO == null ? null : notaVO.asDymamicVO("TipoOperacao");
	}

	private static DynamicVO buscaVOOuNulo(String entidade, Object chave) {
		try {
			return chave == null ? null : (DynamicVO) dwf().findEntityByPrimaryKeyAsVO(entidade, chave);
		} catch (Exception e) {
			return null;
		}
	}

	/** Sets a field the table may not have (columns of some versions only) when the VO has it. */
	private static void setSeExiste(DynamicVO vo, String campo, Object valor) {
		if (vo.containsProperty(campo)) {
			vo.setProperty(campo, valor);
		}
	}

	private static BigDecimal round2(BigDecimal v) {
		return BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(v), 2);
	}

	private static BigDecimal percentual(BigDecimal base, BigDecimal aliquota) {
		return round2(BigDecimalUtil.getValueOrZero(base).multiply(BigDecimalUtil.getValueOrZero(aliquota), MATH_CTX).divide(CEM, MATH_CTX));
	}

	private static boolean ehEntrada(String tipMov) {
		// Purchases, purchase returns of sales ("D"), and entries are the entries of the system.
		return tipMov != null && "CEDO".indexOf(tipMov) > -1;
	}

	// ------------------------------------------------------------------------------------------
	// Static rules
	// ------------------------------------------------------------------------------------------

	/**
	 * ICMS class of the partner in the operation: the partner's CLASSIFICMS, or the TOP's when the
	 * partner's is "T" (take it from the TOP) and the TOP's is not "A" (NFComUtils follows the same
	 * rule). Callers pass the company or, in some places, the note number as first argument, so it
	 * does not take part in the rule.
	 */
	public static String getClassifICMSEmp(BigDecimal codEmp, DynamicVO topVO, DynamicVO parcVO) throws Exception {
		String classifParc = parcVO == null ? null : parcVO.asString("CLASSIFICMS");
		String classifTop = topVO == null ? null : topVO.asString("CLASSIFICMS");
		if ("T".equals(classifParc) && !"A".equals(classifTop)) {
			return classifTop;
		}
		return classifParc;
	}

	/** The TOP embeds the IPI in the price (IPIEMBUT) and the product bears IPI (CODIPI). */
	public static boolean temIpiEmbutido(DynamicVO topVO, DynamicVO cabVO, DynamicVO prodVO) throws Exception {
		if (topVO == null || !"S".equals(topVO.asString("IPIEMBUT"))) {
			return false;
		}
		return prodVO != null && !BigDecimalUtil.isNullOrZero(prodVO.asBigDecimal("CODIPI"));
	}

	/**
	 * ICMS applies when the TOP does not switch it off (CALCICMS "A"/"B"/"N") and the product has
	 * ICMS for the company (ComercialUtils.temICMS, TGFPEM).
	 */
	public static boolean temICMS(DynamicVO cabVO, BigDecimal codProd) throws Exception {
		if (cabVO == null || codProd == null) {
			return false;
		}
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		String calcIcms = topVO == null ? null : topVO.asString("CALCICMS");
		if (calcIcms != null && "ABN".indexOf(calcIcms) > -1) {
			return false;
		}
		return ComercialUtils.temICMS(cabVO.asBigDecimal("CODEMP"), codProd);
	}

	/**
	 * IPI applies when the TOP has IPI (TEMIPI) and the product bears IPI in the direction of the
	 * note (TEMIPICOMPRA for entries, TEMIPIVENDA for exits, read by ComercialUtils).
	 */
	public static boolean temIPI(DynamicVO cabVO, BigDecimal codProd) throws Exception {
		if (cabVO == null || codProd == null) {
			return false;
		}
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		if (topVO == null || !"S".equals(topVO.asString("TEMIPI"))) {
			return false;
		}
		Object info = ComercialUtils.getInfoProdutoEmpresa(5, BigDecimalUtil.getValueOrZero(cabVO.asBigDecimal("CODEMP")).intValue(), codProd);
		if (!(info instanceof ComercialUtils.InfoProdutoEmpresa)) {
			return false;
		}
		ComercialUtils.InfoProdutoEmpresa ipe = (ComercialUtils.InfoProdutoEmpresa) info;
		return "S".equals(ehEntrada(cabVO.asString("TIPMOV")) ? ipe.temIpiCompra : ipe.temIpiVenda);
	}

	/** "S" when the partner of the note (or its delivery contact) retains the ISS (RETEMISS). */
	public static String notaRetemIss(DynamicVO cabVO) throws Exception {
		if (cabVO == null) {
			return "N";
		}
		DynamicVO parcVO = cabVO.asDymamicVO("Parceiro");
		return ehIssRetido(cabVO, parcVO, cabVO.asBigDecimal("CODEMP")) ? "S" : "N";
	}

	/**
	 * ISS is retained by the taker: the delivery contact's RETEMISS when the note has one, else the
	 * partner's. Only exits retain (the company is the provider).
	 */
	public static boolean ehIssRetido(DynamicVO cabVO, DynamicVO parcVO, BigDecimal codEmp) throws Exception {
		if (cabVO == null || ehEntrada(cabVO.asString("TIPMOV"))) {
			return false;
		}
		BigDecimal codContato = cabVO.asBigDecimal("CODCONTATOENTREGA");
		if (!BigDecimalUtil.isNullOrZero(codContato) && parcVO != null) {
			DynamicVO conVO = buscaVOOuNulo("Contato", new Object[] { parcVO.asBigDecimal("CODPARC"), codContato });
			if (conVO != null && conVO.asString("RETEMISS") != null) {
				return "S".equals(conVO.asString("RETEMISS"));
			}
		}
		return parcVO != null && "S".equals(parcVO.asString("RETEMISS"));
	}

	/**
	 * IPI of a returned item is handled as in the origin note when the TOP is a return and the item
	 * carries its own IPI (the caller then keeps the item's CSTIPI).
	 */
	public static boolean temTratamentoDeIpiDevolvido(DynamicVO itemVO, DynamicVO topVO, BigDecimal codEmp) throws Exception {
		if (itemVO == null || topVO == null) {
			return false;
		}
		String tipMov = topVO.asString("TIPMOV");
		boolean devolucao = "D".equals(tipMov) || "E".equals(tipMov);
		return devolucao && itemVO.asDouble("VLRIPI") > 0;
	}

	/** Whether any item of the note has CSOSN 900. */
	public static boolean temCSOSN900(DynamicVO notaVO, EntityFacade dwfFacade) throws Exception {
		Collection<?> itens = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.CSOSN = ?",
				new Object[] { notaVO.asBigDecimal("NUNOTA"), BigDecimal.valueOf(CSOSN_OUTROS) }));
		return !itens.isEmpty();
	}

	/** Whether the note holds exactly one service item (USOPROD "S"). */
	public static boolean usaServicoUnico(DynamicVO cabVO, EntityFacade dwfFacade) throws Exception {
		Collection<?> itens = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.USOPROD = ?",
				new Object[] { cabVO.asBigDecimal("NUNOTA"), "S" }));
		return itens.size() == 1;
	}

	/**
	 * Decree 54.308/2018 is a rule of Rio Grande do Sul for sales to final consumers of goods whose
	 * ICMS was paid earlier by ST: it applies when the company is in RS and the partner is a final
	 * consumer ("C").
	 */
	public static boolean isCalcularDecreto54308_2018(DynamicVO empresaVO, String classifIcms) throws Exception {
		if (empresaVO == null || !"C".equals(classifIcms)) {
			return false;
		}
		return "RS".equals(siglaUF(empresaVO.asBigDecimal("Cidade.UF")));
	}

	/** Copies the computed values of one tax into a TGFDIN VO. */
	public static void populaVoDadosImposto(DadosImpostoItemNota dados, DynamicVO impostoVO) throws Exception {
		impostoVO.setProperty("NUNOTA", dados.nuNota);
		impostoVO.setProperty("SEQUENCIA", dados.sequencia);
		impostoVO.setProperty("CODIMP", BigDecimal.valueOf(dados.tipoImposto));
		impostoVO.setProperty("CODINC", BigDecimal.valueOf(dados.tipoIncidencia));
		setSeExiste(impostoVO, "CST", BigDecimal.valueOf(dados.CST));
		impostoVO.setProperty("ALIQUOTA", dados.getAliquota());
		impostoVO.setProperty("BASE", dados.getBase());
		impostoVO.setProperty("BASERED", dados.getBaseReduzida() != null ? dados.getBaseReduzida() : dados.getBase());
		setSeExiste(impostoVO, "PERCREDBASE", dados.getPercRedBase());
		impostoVO.setProperty("VALOR", dados.getValor());
		setSeExiste(impostoVO, "VLRCRED", dados.getVlrCred());
		setSeExiste(impostoVO, "VLRREPRED", dados.getVlrRepasseRed());
		setSeExiste(impostoVO, "PAUTA", dados.getPauta());
		setSeExiste(impostoVO, "RETEMFIN", dados.retemFin);
		setSeExiste(impostoVO, "DIGITADO", dados.getDigitado());
		setSeExiste(impostoVO, "ALIQINTDEST", dados.getAliqIntDest());
		setSeExiste(impostoVO, "PERCPARTDIFAL", dados.getPercPartDifal());
		setSeExiste(impostoVO, "VLRDIFALDEST", dados.getVlrDifalDest());
		setSeExiste(impostoVO, "VLRDIFALREM", dados.getVlrDifalRem());
		setSeExiste(impostoVO, "BASEDIFAL", dados.getBaseDifal());
		setSeExiste(impostoVO, "PERCFCP", dados.getPercFcp());
		setSeExiste(impostoVO, "VLRFCP", dados.getVlrFcp());
		setSeExiste(impostoVO, "BASEFCP", dados.getBaseFcp());
		setSeExiste(impostoVO, "PERCFCPINT", dados.getPercFCPInterno());
		setSeExiste(impostoVO, "VLRFCPINT", dados.getVlrFCPInterno());
		setSeExiste(impostoVO, "BASEFCPINT", dados.getBaseFCPInterno());
	}

	/**
	 * Origin and destination of the goods. Exits go from the company (or the remitting partner)
	 * to the partner (or the destination partner, or the delivery contact); entries the other way.
	 */
	public static CidadesOrigemDestino callSNK_ORIGEM_DESTINO(ParamsBuscaCidadesOrigemDestino params, EntityFacade dwfFacade) throws Exception {
		BigDecimal cidEmpresa = cidadeEmpresa(params.getCodEmp());
		BigDecimal cidParceiro = cidadeParceiro(params.getCodParc());
		if (!BigDecimalUtil.isNullOrZero(params.getCodParcDest())) {
			cidParceiro = cidadeParceiro(params.getCodParcDest());
		} else if (!BigDecimalUtil.isNullOrZero(params.getCodContatoEntrega())) {
			DynamicVO conVO = buscaVOOuNulo("Contato", new Object[] { params.getCodParc(), params.getCodContatoEntrega() });
			if (conVO != null && !BigDecimalUtil.isNullOrZero(conVO.asBigDecimal("CODCID"))) {
				cidParceiro = conVO.asBigDecimal("CODCID");
			}
		}
		BigDecimal cidOrigem = cidEmpresa;
		if (!BigDecimalUtil.isNullOrZero(params.getCodParcRemetente())) {
			cidOrigem = cidadeParceiro(params.getCodParcRemetente());
		}
		BigDecimal cidDestino = cidParceiro;
		if (ehEntrada(params.getTipMov())) {
			cidOrigem = cidParceiro;
			cidDestino = cidEmpresa;
		}

		CidadesOrigemDestino cids = new CidadesOrigemDestino();
		cids.setCodCidadeOrigem(BigDecimalUtil.getValueOrZero(cidOrigem).intValue());
		cids.setCodUFOrigem(BigDecimalUtil.getValueOrZero(ufDaCidade(cidOrigem)).intValue());
		cids.setCodCidadeDestino(BigDecimalUtil.getValueOrZero(cidDestino).intValue());
		cids.setCodUFDestino(BigDecimalUtil.getValueOrZero(ufDaCidade(cidDestino)).intValue());
		return cids;
	}

	private static BigDecimal cidadeEmpresa(BigDecimal codEmp) {
		DynamicVO empVO = buscaVOOuNulo("Empresa", codEmp);
		return empVO == null ? null : empVO.asBigDecimal("CODCID");
	}

	private static BigDecimal cidadeParceiro(BigDecimal codParc) {
		DynamicVO parcVO = buscaVOOuNulo("Parceiro", codParc);
		return parcVO == null ? null : parcVO.asBigDecimal("CODCID");
	}

	private static BigDecimal ufDaCidade(BigDecimal codCid) {
		DynamicVO cidVO = buscaVOOuNulo("Cidade", codCid);
		return cidVO == null ? null : cidVO.asBigDecimal("UF");
	}

	private static String siglaUF(BigDecimal codUf) {
		DynamicVO ufVO = buscaVOOuNulo("UnidadeFederativa", codUf);
		return ufVO == null ? null : ufVO.asString("UF");
	}

	// ------------------------------------------------------------------------------------------
	// ICMS rate
	// ------------------------------------------------------------------------------------------

	/**
	 * Finds the ICMS rule of the context in TGFICM: origin UF (company, or the CT-e start city) to
	 * destination UF (partner, destination partner, delivery contact, or the CT-e end city), the
	 * restriction pair that matches, best TGFPRI priority first. Returns whether a rule was found;
	 * getInfoAliquota() holds it.
	 */
	public boolean abreAliquota(ContextoAliquotaICMS ctx) throws Exception {
		this.infoAliquota = new InfoAliquota();

		ParamsBuscaCidadesOrigemDestino params = new ParamsBuscaCidadesOrigemDestino();
		params.setCodEmp(ctx.codEmp);
		params.setCodEmpNegociacao(ctx.codEmpNeg);
		params.setCodParc(ctx.codParc != null ? ctx.codParc : (notaVO == null ? null : notaVO.asBigDecimal("CODPARC")));
		params.setCodParcDest(ctx.codParcDestino);
		params.setCodParcRemetente(ctx.codParcRemetente);
		params.setCodContatoEntrega(ctx.codContatoEntrega);
		params.setTipMov(notaVO == null ? null : notaVO.asString("TIPMOV"));
		CidadesOrigemDestino cids = callSNK_ORIGEM_DESTINO(params, dwf());

		BigDecimal cidOrigem = BigDecimal.valueOf(cids.getCodCidadeOrigem());
		BigDecimal cidDestino = BigDecimal.valueOf(cids.getCodCidadeDestino());
		if (!BigDecimalUtil.isNullOrZero(ctx.codCidIniCTe)) {
			cidOrigem = ctx.codCidIniCTe;
		}
		if (!BigDecimalUtil.isNullOrZero(ctx.codCidFimCTe)) {
			cidDestino = ctx.codCidFimCTe;
		}
		BigDecimal ufOrigem = BigDecimalUtil.getValueOrZero(ufDaCidade(cidOrigem));
		BigDecimal ufDestino = BigDecimalUtil.getValueOrZero(ufDaCidade(cidDestino));

		DynamicVO prodVO = buscaVOOuNulo("Produto", ctx.codProd);
		BigDecimal codGrupoProd = ctx.codGrupoProd != null ? ctx.codGrupoProd : (prodVO == null ? null : prodVO.asBigDecimal("CODGRUPOPROD"));
		BigDecimal codParc = params.getCodParc();
		DynamicVO parcVO = buscaVOOuNulo("Parceiro", codParc);
		BigDecimal codTipOper = notaVO == null ? null : notaVO.asBigDecimal("CODTIPOPER");
		BigDecimal codCfo = ctx.itemNotaVO == null ? null : ctx.itemNotaVO.asBigDecimal("CODCFO");
		BigDecimal grupoIcmsParc = BigDecimalUtil.getValueOrZero(ComercialUtils.getGrupoICMSParceiro(ctx.codEmp, codParc));

		JdbcWrapper jdbc = null;
		try {
			jdbc = dwf().getJdbcWrapper();
			jdbc.openSession();
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT I.*, P.PRIORIDADE");
			sql.appendSql(" FROM TGFICM I, TGFPRI P");
			sql.appendSql(" WHERE I.UFORIG = :CODUFORIG");
			sql.appendSql(" AND I.UFDEST = :CODUFDEST");
			sql.appendSql(" AND I.TIPRESTRICAO = P.TIPRESTRICAO1");
			sql.appendSql(" AND I.TIPRESTRICAO2 = P.TIPRESTRICAO2");
			sql.appendSql(" AND " + restricao("I.TIPRESTRICAO", "I.CODRESTRICAO"));
			sql.appendSql(" AND " + restricao("I.TIPRESTRICAO2", "I.CODRESTRICAO2"));
			sql.appendSql(" ORDER BY P.PRIORIDADE");
			sql.setNamedParameter("CODUFORIG", ufOrigem);
			sql.setNamedParameter("CODUFDEST", ufDestino);
			sql.setNamedParameter("CODPROD", BigDecimalUtil.getValueOrZero(ctx.codProd));
			sql.setNamedParameter("CODGRUPOPROD", BigDecimalUtil.getValueOrZero(codGrupoProd));
			sql.setNamedParameter("CODTIPPARC", parcVO == null ? BigDecimal.ZERO : BigDecimalUtil.getValueOrZero(parcVO.asBigDecimal("CODTIPPARC")));
			sql.setNamedParameter("CODTIPOPER", BigDecimalUtil.getValueOrZero(codTipOper));
			sql.setNamedParameter("CIDORIGEM", BigDecimalUtil.getValueOrZero(cidOrigem));
			sql.setNamedParameter("CIDDESTINO", BigDecimalUtil.getValueOrZero(cidDestino));
			sql.setNamedParameter("GIPARC", grupoIcmsParc);
			sql.setNamedParameter("GIPROD", prodVO == null ? BigDecimal.ZERO : prodVO.asBigDecimalOrZero("GRUPOICMS"));
			sql.setNamedParameter("GIPROD2", prodVO == null ? BigDecimal.ZERO : prodVO.asBigDecimalOrZero("GRUPOICMS2"));
			sql.setNamedParameter("GIGRUPOPROD", prodVO == null ? BigDecimal.ZERO : prodVO.asBigDecimalOrZero("GrupoProduto.GRUPOICMS"));
			sql.setNamedParameter("CODEMP", BigDecimalUtil.getValueOrZero(ctx.codEmp));
			sql.setNamedParameter("TARENRO", BigDecimal.ZERO);
			sql.setNamedParameter("CODCFO", BigDecimalUtil.getValueOrZero(codCfo));
			sql.setNamedParameter("NUFOP", BigDecimalUtil.getValueOrZero(ctx.codFinalidadeOperacao));
			ResultSet rs = sql.executeQuery();
			if (rs.next()) {
				InfoAliquota info = new InfoAliquota();
				Set<String> cols = colunas(rs);
				info.encontrada = true;
				info.aliquota = big(rs, cols, "ALIQUOTA");
				info.reducaoBase = big(rs, cols, "REDBASE");
				info.aliquotaST = big(rs, cols, "ALIQSUBTRIB");
				info.reducaoBaseST = big(rs, cols, "REDBASEST");
				info.margemLucro = big(rs, cols, "MARGLUCRO");
				info.percFcp = big(rs, cols, "PERCICMSFCPINT");
				info.codTrib = cols.contains("CODTRIB") ? rs.getBigDecimal("CODTRIB") : null;
				info.codigoTabela = cols.contains("CODTAB") ? rs.getBigDecimal("CODTAB") : null;
				info.basIcmSTMod = cols.contains("BASICMSTMOD") ? rs.getBigDecimal("BASICMSTMOD") : null;
				info.tipoRestricao = rs.getString("TIPRESTRICAO");
				info.codigoRestricao = big(rs, cols, "CODRESTRICAO");
				info.tipoRestricao2 = rs.getString("TIPRESTRICAO2");
				info.codigoRestricao2 = big(rs, cols, "CODRESTRICAO2");
				info.repassarICMS = str(rs, cols, "REPICMS", "N");
				info.repassarReducaoBase = str(rs, cols, "REPREDBASE", "N");
				info.repassarReducaoBase2 = str(rs, cols, "REPREDBASE2", "N");
				info.cusComIcmsBaseSt = "S".equals(str(rs, cols, "CUSCOMICMSBASEST", "N"));
				this.infoAliquota = info;
			}
			rs.close();
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		return this.infoAliquota.encontrada;
	}

	private static String restricao(String tipo, String codigo) {
		String[][] pares = { { "P", "CODPROD" }, { "G", "CODGRUPOPROD" }, { "T", "CODTIPPARC" }, { "O", "CODTIPOPER" }, { "C", "CIDORIGEM" },
				{ "D", "CIDDESTINO" }, { "E", "GIPARC" }, { "I", "GIPROD" }, { "K", "GIPROD2" }, { "M", "CODEMP" }, { "J", "GIGRUPOPROD" },
				{ "R", "TARENRO" }, { "U", "CODCFO" }, { "Q", "NUFOP" } };
		StringBuilder sb = new StringBuilder("( ");
		for (String[] par : pares) {
			sb.append("(").append(tipo).append(" = '").append(par[0]).append("' AND ").append(codigo).append(" = :").append(par[1]).append(") OR ");
		}
		sb.append("(").append(tipo).append(" = 'S') )");
		return sb.toString();
	}

	private static Set<String> colunas(ResultSet rs) throws Exception {
		Set<String> cols = new HashSet<String>();
		ResultSetMetaData md = rs.getMetaData();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			cols.add(md.getColumnLabel(i).toUpperCase());
		}
		return cols;
	}

	private static BigDecimal big(ResultSet rs, Set<String> cols, String col) throws Exception {
		return cols.contains(col) ? BigDecimalUtil.getValueOrZero(rs.getBigDecimal(col)) : BigDecimal.ZERO;
	}

	private static String str(ResultSet rs, Set<String> cols, String col, String padrao) throws Exception {
		String v = cols.contains(col) ? rs.getString(col) : null;
		return v == null ? padrao : v;
	}

	private ContextoAliquotaICMS contextoDoItem(DynamicVO itemVO) throws Exception {
		ContextoAliquotaICMS ctx = new ContextoAliquotaICMS();
		DynamicVO prodVO = buscaVOOuNulo("Produto", itemVO.asBigDecimal("CODPROD"));
		ctx.setCodProd(itemVO.asBigDecimal("CODPROD"));
		ctx.setCodGrupoProd(prodVO == null ? null : prodVO.asBigDecimal("CODGRUPOPROD"));
		ctx.setCodEmp(notaVO.asBigDecimal("CODEMP"));
		ctx.setCodEmpNeg(notaVO.asBigDecimal("CODEMPNEGOC"));
		ctx.setCodParc(notaVO.asBigDecimal("CODPARC"));
		ctx.setCodParcDestino(notaVO.asBigDecimal("CODPARCDEST"));
		ctx.setCodParcRemetente(notaVO.asBigDecimal("CODPARCREMETENTE"));
		ctx.setCodContatoEntrega(notaVO.asBigDecimal("CODCONTATOENTREGA"));
		ctx.setCodFinalidadeOperacao(itemVO.asBigDecimal("NUFOP") != null ? itemVO.asBigDecimal("NUFOP") : notaVO.asBigDecimal("NUFOP"));
		ctx.setCodCidIniCTe(notaVO.asBigDecimal("CODCIDINICTE"));
		ctx.setCodCidFimCTe(notaVO.asBigDecimal("CODCIDFIMCTE"));
		ctx.setItemNotaVO(itemVO);
		return ctx;
	}

	/** ICMS rate of a sale inside the company's own state, for the cost/price evaluators. */
	public BigDecimal getVlrAliqVenda(BigDecimal codEmp, BigDecimal codProd) throws Exception {
		ContextoAliquotaICMS ctx = new ContextoAliquotaICMS();
		ctx.setCodEmp(codEmp);
		ctx.setCodProd(codProd);
		// With no partner both ends are the company's own city.
		BigDecimal cidEmp = cidadeEmpresa(codEmp);
		ctx.setCodCidIniCTe(cidEmp);
		ctx.setCodCidFimCTe(cidEmp);
		DynamicVO salvo = this.notaVO;
		try {
			this.notaVO = null;
			return abreAliquota(ctx) ? infoAliquota.aliquota : BigDecimal.ZERO;
		} finally {
			this.notaVO = salvo;
		}
	}

	/** Price of the product in the current (latest in force) version of the price table codTab. */
	public BigDecimal buscaPrecoTabelaAtual(BigDecimal codTab, BigDecimal codProd) throws Exception {
		if (BigDecimalUtil.isNullOrZero(codTab) || codProd == null) {
			return BigDecimal.ZERO;
		}
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwf().getJdbcWrapper();
			jdbc.openSession();
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT EXC.VLRVENDA FROM TGFEXC EXC, TGFTAB TAB");
			sql.appendSql(" WHERE TAB.CODTAB = :CODTAB AND EXC.NUTAB = TAB.NUTAB AND EXC.CODPROD = :CODPROD AND TAB.DTVIGOR <= :HOJE");
			sql.appendSql(" ORDER BY TAB.DTVIGOR DESC");
			sql.setNamedParameter("CODTAB", codTab);
			sql.setNamedParameter("CODPROD", codProd);
			sql.setNamedParameter("HOJE", new Timestamp(System.currentTimeMillis()));
			ResultSet rs = sql.executeQuery();
			BigDecimal preco = rs.next() ? BigDecimalUtil.getValueOrZero(rs.getBigDecimal(1)) : BigDecimal.ZERO;
			rs.close();
			return preco;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	// ------------------------------------------------------------------------------------------
	// CFOP
	// ------------------------------------------------------------------------------------------

	/** Whether origin and destination of the loaded note are in different states. */
	public boolean getCFOForaEstado() throws Exception {
		if (notaVO == null) {
			return false;
		}
		ParamsBuscaCidadesOrigemDestino p = new ParamsBuscaCidadesOrigemDestino();
		p.setCodEmp(notaVO.asBigDecimal("CODEMP"));
		p.setCodParc(notaVO.asBigDecimal("CODPARC"));
		p.setCodParcDest(notaVO.asBigDecimal("CODPARCDEST"));
		p.setCodParcRemetente(notaVO.asBigDecimal("CODPARCREMETENTE"));
		p.setCodContatoEntrega(notaVO.asBigDecimal("CODCONTATOENTREGA"));
		p.setTipMov(notaVO.asString("TIPMOV"));
		CidadesOrigemDestino cids = callSNK_ORIGEM_DESTINO(p, dwf());
		return cids.getCodUFOrigem() != cids.getCodUFDestino();
	}

	/**
	 * CFOP of the loaded note from its TOP: CODCFO_ENTRADA/CODCFO_SAIDA inside the state,
	 * CODCFO_ENTRADA_FORA/CODCFO_SAIDA_FORA outside it.
	 */
	public int getCFONota() throws Exception {
		DynamicVO topVO = top();
		if (topVO == null) {
			return 0;
		}
		boolean fora = getCFOForaEstado();
		if (ehEntrada(notaVO.asString("TIPMOV"))) {
			return topVO.asInt(fora ? "CODCFO_ENTRADA_FORA" : "CODCFO_ENTRADA");
		}
		return topVO.asInt(fora ? "CODCFO_SAIDA_FORA" : "CODCFO_SAIDA");
	}

	/** Sets the note's CFOP on every item of the note. */
	public void atualizaCFO(BigDecimal nuNota) throws Exception {
		garantirNota(nuNota);
		int codCfo = getCFONota();
		for (DynamicVO itemVO : itens(nuNota)) {
			if (codCfo != 0 && itemVO.asInt("CODCFO") != codCfo) {
				itemVO.setProperty("CODCFO", BigDecimal.valueOf(codCfo));
				salvarItem(itemVO);
			}
		}
	}

	/** Sets the note's CFOP on one item (the caller saves the item). */
	public void atualizaCFO(ItemNotaVO itemVO) throws Exception {
		garantirNotaDoItem(itemVO);
		int codCfo = getCFONota();
		if (codCfo != 0) {
			itemVO.setCODCFO(BigDecimal.valueOf(codCfo));
		}
	}

	/**
	 * Transfers use the TOP's third-party CFOP (CODCFO_TERC) when it has one, otherwise the note's
	 * CFOP.
	 */
	public void atualizaCFOPraTransferencia(ItemNotaVO itemVO) throws Exception {
		garantirNotaDoItem(itemVO);
		DynamicVO topVO = top();
		int codCfo = topVO == null ? 0 : topVO.asInt("CODCFO_TERC");
		if (codCfo == 0) {
			codCfo = getCFONota();
		}
		if (codCfo != 0) {
			itemVO.setCODCFO(BigDecimal.valueOf(codCfo));
		}
	}

	private void garantirNotaDoItem(DynamicVO itemVO) throws Exception {
		if (itemVO.asBigDecimal("NUNOTA") != null) {
			garantirNota(itemVO.asBigDecimal("NUNOTA"));
		}
	}

	// ------------------------------------------------------------------------------------------
	// ICMS, ST and IPI of the items
	// ------------------------------------------------------------------------------------------

	/** Use of the product for the company (USOPROD: "R" resale, "D" own use, "S" service, ...). */
	public String getUsoProduto(int codEmp, BigDecimal codProd) throws Exception {
		return (String) ComercialUtils.getInfoProdutoEmpresa(3, codEmp, codProd);
	}

	/** Whether the IPI base ignores the item discount (parameter of the company's tax setup). */
	public boolean ehIpiSemDescontoNaBase() throws Exception {
		DynamicVO topVO = top();
		// The TOP decides: IPISEMDESC "S" keeps the gross value as base.
		return topVO != null && "S".equals(topVO.asString("IPISEMDESC"));
	}

	/** Calculates ICMS/ST of every item of the loaded note and totals the header. */
	public void calculaICMS(boolean salvar) throws Exception {
		calculaICMS(salvar, null);
	}

	/**
	 * Calculates ICMS/ST of one item (itemVO) or of all items (null) of the loaded note; with
	 * salvar the items and the header totals are written.
	 */
	public void calculaICMS(boolean salvar, DynamicVO itemVO) throws Exception {
		boolean antigo = this.atualizaImpostos;
		this.atualizaImpostos = antigo && salvar;
		try {
			Collection<DynamicVO> alvo = new ArrayList<DynamicVO>();
			if (itemVO != null) {
				alvo.add(itemVO);
			} else {
				alvo.addAll(itens(nuNota()));
			}
			for (DynamicVO item : alvo) {
				if (ignorarCalculoItensKit && !BigDecimalUtil.isNullOrZero(item.asBigDecimal("SEQUENCIAKIT"))) {
					continue;
				}
				calcularIcmsItem(item);
				// An item handed in belongs to the caller, who stores it; items read here are
				// stored here.
				if (itemVO == null) {
					salvarItem(item);
				}
			}
			totalizarImpostosCabecalho();
			if (salvar && atualizaImpostos && notaPropria) {
				salvarNota();
			}
		} finally {
			this.atualizaImpostos = antigo;
		}
	}

	/**
	 * ICMS of an item: base = VLRTOT - VLRDESC (+ IPI for a final consumer), less REDBASE %;
	 * VLRICMS = base x ALIQUOTA / 100. ST: base = (VLRTOT - VLRDESC + VLRIPI) x (1 + MARGLUCRO / 100)
	 * less REDBASEST %; VLRSUBST = base x ALIQSUBTRIB / 100 - VLRICMS, never below zero.
	 */
	private void calcularIcmsItem(DynamicVO itemVO) throws Exception {
		BigDecimal codProd = itemVO.asBigDecimal("CODPROD");
		if (!temICMS(notaVO, codProd) && !forcarRecalculoIcmsZero) {
			zerarICMS(itemVO);
			zerarSTItem(itemVO);
			return;
		}
		// Digitado: rate typed by the user stays unless a recalculation is forced.
		if (!forcarRecalculo && "S".equals(itemVO.asString("ICMSDIGITADO"))) {
			return;
		}
		if (!abreAliquota(contextoDoItem(itemVO))) {
			zerarICMS(itemVO);
			zerarSTItem(itemVO);
			return;
		}
		InfoAliquota info = this.infoAliquota;
		BigDecimal vlrLiq = itemVO.asBigDecimalOrZero("VLRTOT").subtract(itemVO.asBigDecimalOrZero("VLRDESC"));
		BigDecimal base = vlrLiq;
		String classif = getClassifICMSEmp(notaVO.asBigDecimal("CODEMP"), top(), notaVO.asDymamicVO("Parceiro"));
		if ("C".equals(classif)) {
			base = base.add(itemVO.asBigDecimalOrZero("VLRIPI"));
		}
		base = reduzir(base, info.reducaoBase);
		BigDecimal vlrIcms = percentual(base, info.aliquota);
		itemVO.setProperty("BASEICMS", round2(base));
		itemVO.setProperty("ALIQICMS", info.aliquota);
		itemVO.setProperty("VLRICMS", vlrIcms);
		if (info.codTrib != null) {
			itemVO.setProperty("CODTRIB", info.codTrib);
		}

		if (info.aliquotaST.signum() > 0) {
			BigDecimal baseSt = vlrLiq.add(itemVO.asBigDecimalOrZero("VLRIPI"))
					.multiply(BigDecimal.ONE.add(info.margemLucro.divide(CEM, MATH_CTX)), MATH_CTX);
			baseSt = reduzir(baseSt, info.reducaoBaseST);
			BigDecimal vlrSt = percentual(baseSt, info.aliquotaST).subtract(vlrIcms);
			if (vlrSt.signum() < 0) {
				vlrSt = BigDecimal.ZERO;
			}
			itemVO.setProperty("BASESUBSTIT", round2(baseSt));
			itemVO.setProperty("VLRSUBST", round2(vlrSt));
		} else {
			zerarSTItem(itemVO);
		}
		gravarImpostoItem(itemVO, TipoImposto.ICMS, round2(base), info.aliquota, vlrIcms, info.reducaoBase);
		if (info.aliquotaST.signum() > 0) {
			gravarImpostoItem(itemVO, TipoImposto.ST, itemVO.asBigDecimalOrZero("BASESUBSTIT"), info.aliquotaST,
					itemVO.asBigDecimalOrZero("VLRSUBST"), info.reducaoBaseST);
		}
	}

	private static BigDecimal reduzir(BigDecimal base, BigDecimal percRed) {
		if (BigDecimalUtil.isNullOrZero(percRed)) {
			return base;
		}
		return base.multiply(BigDecimal.ONE.subtract(percRed.divide(CEM, MATH_CTX)), MATH_CTX);
	}

	/** Clears the ICMS of an item (the caller saves it). */
	public void zerarICMS(DynamicVO itemVO) throws Exception {
		itemVO.setProperty("BASEICMS", BigDecimal.ZERO);
		itemVO.setProperty("ALIQICMS", BigDecimal.ZERO);
		itemVO.setProperty("VLRICMS", BigDecimal.ZERO);
	}

	/** Clears the ST of an item (the caller saves it). */
	public void zerarST(ItemNotaVO itemVO) throws Exception {
		zerarSTItem(itemVO);
	}

	private void zerarSTItem(DynamicVO itemVO) {
		itemVO.setProperty("BASESUBSTIT", BigDecimal.ZERO);
		itemVO.setProperty("VLRSUBST", BigDecimal.ZERO);
	}

	/**
	 * IPI of an item: rate PERCENTUAL of the product's AliquotaIPI row (CODIPI), base VLRTOT -
	 * VLRDESC (VLRTOT alone when ehIpiSemDescontoNaBase).
	 */
	private void calcularIpiItem(DynamicVO itemVO) throws Exception {
		BigDecimal codProd = itemVO.asBigDecimal("CODPROD");
		if (!temIPI(notaVO, codProd)) {
			if (!forcarRecalculoIpiZero && itemVO.asDouble("ALIQIPI") != 0) {
				// A rate already on the item (typed or copied from the origin) is kept.
				aplicarIpi(itemVO, itemVO.asBigDecimalOrZero("ALIQIPI"));
				return;
			}
			itemVO.setProperty("BASEIPI", BigDecimal.ZERO);
			itemVO.setProperty("ALIQIPI", BigDecimal.ZERO);
			itemVO.setProperty("VLRIPI", BigDecimal.ZERO);
			return;
		}
		DynamicVO prodVO = buscaVOOuNulo("Produto", codProd);
		DynamicVO ipiVO = prodVO == null ? null : buscaVOOuNulo("AliquotaIPI", prodVO.asBigDecimal("CODIPI"));
		BigDecimal aliq = ipiVO == null ? itemVO.asBigDecimalOrZero("ALIQIPI") : ipiVO.asBigDecimalOrZero("PERCENTUAL");
		aplicarIpi(itemVO, aliq);
	}

	private void aplicarIpi(DynamicVO itemVO, BigDecimal aliq) throws Exception {
		BigDecimal base = itemVO.asBigDecimalOrZero("VLRTOT");
		if (!ehIpiSemDescontoNaBase()) {
			base = base.subtract(itemVO.asBigDecimalOrZero("VLRDESC"));
		}
		if (aliq.signum() == 0) {
			base = BigDecimal.ZERO;
		}
		itemVO.setProperty("BASEIPI", round2(base));
		itemVO.setProperty("ALIQIPI", aliq);
		itemVO.setProperty("VLRIPI", percentual(base, aliq));
		if (aliq.signum() > 0) {
			gravarImpostoItem(itemVO, TipoImposto.IPI, round2(base), aliq, itemVO.asBigDecimalOrZero("VLRIPI"), BigDecimal.ZERO);
		}
	}

	/**
	 * All taxes of one item: IPI first (it can be part of the ICMS and ST bases), then ICMS and
	 * ST, ISS for services, and with calcularTudo PIS, COFINS and CSSL. The values are set on the
	 * item VO, which the caller stores (callers run inside the item's own save, or save it right
	 * after); the tax rows (TGFDIN) are written here when atualizaImpostos and salvarImposto.
	 * codProdPai is the kit the item belongs to (zero: none); kit components are skipped with
	 * setIgnorarCalculoItensKit.
	 */
	public void calcularImpostosItem(ItemNotaVO itemVO, BigDecimal codProdPai) throws Exception {
		if (ignorarCalculoItensKit && !BigDecimalUtil.isNullOrZero(codProdPai)) {
			return;
		}
		garantirNotaDoItem(itemVO);
		if (notaVO == null) {
			return;
		}
		calcularIpiItem(itemVO);
		calcularIcmsItem(itemVO);
		calcularIssItem(itemVO);
		if (calcularTudo) {
			calcularPisCofinsCsslItem(itemVO, TipoImposto.PIS, "PERCPIS");
			calcularPisCofinsCsslItem(itemVO, TipoImposto.COFINS, "PERCCOFINS");
			calcularPisCofinsCsslItem(itemVO, TipoImposto.CSSL, "PERCCSSL");
		}
	}

	/**
	 * ICMS/ST of the items of a note again, after a change of the header. Items are recalculated
	 * when forced, or when a header field that the rate depends on changed.
	 */
	public void recalculoICMS(DynamicVO cabVO, DynamicVO oldCabVO) throws Exception {
		if (notaVO == null || notaVO != cabVO) {
			if (notaEntity == null) {
				carregarNota(cabVO);
			} else {
				this.notaVO = cabVO;
			}
		}
		boolean mudou = forcarRecalculo || oldCabVO == null;
		String[] campos = { "CODEMP", "CODEMPNEGOC", "CODPARC", "CODPARCDEST", "CODPARCREMETENTE", "CODCONTATOENTREGA", "CODTIPOPER", "NUFOP",
				"CODCIDINICTE", "CODCIDFIMCTE" };
		for (int i = 0; !mudou && i < campos.length; i++) {
			Object novo = cabVO.getProperty(campos[i]);
			Object velho = oldCabVO.getProperty(campos[i]);
			mudou = novo == null ? velho != null : !novo.equals(velho);
		}
		if (mudou) {
			calculaICMS(true);
		}
	}

	/** ICMS/ST of all items of a note read from the database. */
	public void recalculoICMS(BigDecimal nuNota) throws Exception {
		garantirNota(nuNota);
		calculaICMS(true);
	}

	/** ICMS/ST of all items of the loaded note, then the header totals (not saved). */
	public void recalculaICMSCab() throws Exception {
		calculaICMS(false);
	}

	/**
	 * Takes the embedded ST (and the IPI, when desembutirIpi) out of the unit price of an item.
	 * With p the price, i the IPI rate, m the margin, s the ST rate and c the ICMS rate, the net
	 * unit value v satisfies v + v.i + (v.(1 + i).(1 + m).s - v.c) = p. Returns null when the item
	 * has no ST.
	 */
	public ValoresSt calculaDescontoSTEmbutido(ItemNotaVO itemVO, boolean desembutirIpi) throws Exception {
		garantirNotaDoItem(itemVO);
		if (notaVO == null || !abreAliquota(contextoDoItem(itemVO)) || infoAliquota.aliquotaST.signum() <= 0) {
			return null;
		}
		BigDecimal i = BigDecimal.ZERO;
		if (desembutirIpi) {
			DynamicVO prodVO = buscaVOOuNulo("Produto", itemVO.asBigDecimal("CODPROD"));
			DynamicVO ipiVO = prodVO == null ? null : buscaVOOuNulo("AliquotaIPI", prodVO.asBigDecimal("CODIPI"));
			i = ipiVO == null ? BigDecimal.ZERO : ipiVO.asBigDecimalOrZero("PERCENTUAL").divide(CEM, MATH_CTX);
		}
		BigDecimal m = infoAliquota.margemLucro.divide(CEM, MATH_CTX);
		BigDecimal s = reduzir(infoAliquota.aliquotaST, infoAliquota.reducaoBaseST).divide(CEM, MATH_CTX);
		BigDecimal c = reduzir(infoAliquota.aliquota, infoAliquota.reducaoBase).divide(CEM, MATH_CTX);
		BigDecimal divisor = BigDecimal.ONE.add(i).add(BigDecimal.ONE.add(i).multiply(BigDecimal.ONE.add(m)).multiply(s)).subtract(c);
		if (divisor.signum() <= 0) {
			return null;
		}
		ValoresSt v = new ValoresSt();
		v.vlrUnit = itemVO.asBigDecimalOrZero("VLRUNIT").divide(divisor, MATH_CTX);
		v.vlrUnitCalc = v.vlrUnit;
		v.vlrDesc = itemVO.asBigDecimalOrZero("VLRDESC").divide(divisor, MATH_CTX);
		v.vlrUnitMoeda = itemVO.asBigDecimalOrZero("VLRUNITMOE").divide(divisor, MATH_CTX);
		v.vlrUnitCalcMoeda = v.vlrUnitMoeda;
		v.vlrDescMoeda = itemVO.asBigDecimalOrZero("VLRDESCMOE").divide(divisor, MATH_CTX);
		BigDecimal liq = v.vlrUnit.multiply(itemVO.asBigDecimalOrZero("QTDNEG")).subtract(v.vlrDesc);
		v.baseSubst = round2(liq.multiply(BigDecimal.ONE.add(i)).multiply(BigDecimal.ONE.add(m)));
		v.vlrSubst = round2(liq.multiply(BigDecimal.ONE.add(i)).multiply(BigDecimal.ONE.add(m)).multiply(s).subtract(liq.multiply(c)));
		return v;
	}

	/**
	 * Prices of the items when the partner has the ST taken out of the sale price (RETSTVENDA "S"
	 * or "A", as CentralItemNota reads it): unit prices become the values net of ST, then the taxes
	 * are recalculated and the note totalled.
	 */
	public void recalculaPrecosSubst(BigDecimal nuNota) throws Exception {
		garantirNota(nuNota);
		DynamicVO parcVO = notaVO.asDymamicVO("Parceiro");
		boolean retirarST = parcVO != null && ("S".equals(parcVO.asString("RETSTVENDA")) || "A".equals(parcVO.asString("RETSTVENDA")));
		if (!retirarST) {
			return;
		}
		for (DynamicVO itemVO : itens(nuNota)) {
			ItemNotaVO item = (ItemNotaVO) itemVO.wrapInterface(ItemNotaVO.class);
			ValoresSt v = calculaDescontoSTEmbutido(item, false);
			if (v != null) {
				item.setVLRUNIT(v.vlrUnit);
				item.setVLRTOT(round2(v.vlrUnit.multiply(item.asBigDecimalOrZero("QTDNEG"))));
				item.setVLRDESC(round2(v.vlrDesc));
				calcularImpostosItem(item, BigDecimal.ZERO);
				salvarItem(item);
			}
		}
		totalizarNota(nuNota);
	}

	/**
	 * A nationalisation note (TOP NACIONALIZACAO "S": goods imported earlier and now entered) has
	 * its items' ICMS/ST calculated again and stored; other notes are left as they are.
	 */
	public void verificaNotaDeNacionalizacao(BigDecimal nuNota) throws Exception {
		garantirNota(nuNota);
		DynamicVO topVO = top();
		if (topVO == null || !"S".equals(topVO.asString("NACIONALIZACAO"))) {
			return;
		}
		calculaICMS(true);
	}

	/**
	 * ICMS-ST paid earlier, RS (Decree 54.308/2018), for an item of CST 60 sold to a final
	 * consumer: the complement owed is the ICMS of the sale at the item's own rate less the ST
	 * already paid (VLRSUBSTANT, or the prior base BASESUBSTITANT at the same rate); it is kept as
	 * the item's ST values and the item is written through its entity.
	 */
	public void processaIcmsStAntRs(DynamicVO itemVO, DynamicVO cabVO, PersistentLocalEntity itemEntity) throws Exception {
		if (notaVO == null) {
			carregarNota(cabVO);
		}
		if (!abreAliquota(contextoDoItem(itemVO))) {
			return;
		}
		BigDecimal baseAnt = itemVO.asBigDecimalOrZero("BASESUBSTITANT");
		BigDecimal stAnt = itemVO.asBigDecimalOrZero("VLRSUBSTANT");
		BigDecimal devido = percentual(itemVO.asBigDecimalOrZero("VLRTOT").subtract(itemVO.asBigDecimalOrZero("VLRDESC")), infoAliquota.aliquota);
		// Complement: what the sale owes (own rate over the sale value) less the ST paid earlier
		// over the prior base; never negative.
		BigDecimal complemento = devido.subtract(stAnt.signum() != 0 ? stAnt : percentual(baseAnt, infoAliquota.aliquota));
		if (complemento.signum() < 0) {
			complemento = BigDecimal.ZERO;
		}
		itemVO.setProperty("BASESUBSTIT", round2(itemVO.asBigDecimalOrZero("VLRTOT").subtract(itemVO.asBigDecimalOrZero("VLRDESC"))));
		itemVO.setProperty("VLRSUBST", round2(complemento));
		if (itemEntity != null) {
			itemEntity.setValueObject((EntityVO) itemVO);
		} else {
			salvarItem(itemVO);
		}
	}

	// ------------------------------------------------------------------------------------------
	// Tax rows of the items (TGFDIN)
	// ------------------------------------------------------------------------------------------

	private DadosImpostoItemNota dados(DynamicVO itemVO, int tipoImposto, BigDecimal base, BigDecimal aliquota, BigDecimal valor, BigDecimal percRed) {
		DadosImpostoItemNota d = new DadosImpostoItemNota();
		d.nuNota = itemVO.asBigDecimal("NUNOTA");
		d.sequencia = itemVO.asBigDecimal("SEQUENCIA");
		d.tipoImposto = tipoImposto;
		d.tipoIncidencia = TipoIncidenciaImposto.GERAL;
		d.setBase(base);
		d.setBaseReduzida(base);
		d.setAliquota(aliquota);
		d.setValor(valor);
		d.setPercRedBase(percRed);
		d.setItemNota(itemVO);
		d.setEntradaSaida(notaVO != null && ehEntrada(notaVO.asString("TIPMOV")) ? "E" : "S");
		return d;
	}

	private void gravarImpostoItem(DynamicVO itemVO, int tipoImposto, BigDecimal base, BigDecimal aliquota, BigDecimal valor, BigDecimal percRed)
			throws Exception {
		gravarImpostoItem(dados(itemVO, tipoImposto, base, aliquota, valor, percRed));
	}

	/** Stores one tax row of an item (replacing the row of the same tax), unless typed by the user. */
	private void gravarImpostoItem(DadosImpostoItemNota d) throws Exception {
		if (!salvarImposto || !atualizaImpostos || d.nuNota == null || d.sequencia == null) {
			return;
		}
		Object[] chave = { d.nuNota, d.sequencia, BigDecimal.valueOf(d.tipoImposto), BigDecimal.valueOf(d.tipoIncidencia) };
		DynamicVO atual = buscaVOOuNulo("ImpostoItemNota", chave);
		if (atual != null) {
			if ("S".equals(atual.asString("DIGITADO")) && !forcarRecalculo) {
				return;
			}
			populaVoDadosImposto(d, atual);
			dwf().saveEntity("ImpostoItemNota", (EntityVO) atual);
		} else {
			DynamicVO novo = dwf().getDefaultValueObjectInstance("ImpostoItemNota");
			populaVoDadosImposto(d, novo);
			dwf().createEntity("ImpostoItemNota", (EntityVO) novo);
		}
	}

	/**
	 * PIS, COFINS or CSSL of an item: rate from the product's AliquotaIPI row (PERCPIS,
	 * PERCCOFINS, PERCCSSL), base VLRTOT - VLRDESC.
	 */
	private DadosImpostoItemNota calcularPisCofinsCsslItem(DynamicVO itemVO, int tipoImposto, String campoAliquota) throws Exception {
		DynamicVO prodVO = buscaVOOuNulo("Produto", itemVO.asBigDecimal("CODPROD"));
		DynamicVO ipiVO = prodVO == null ? null : buscaVOOuNulo("AliquotaIPI", prodVO.asBigDecimal("CODIPI"));
		BigDecimal aliq = ipiVO == null ? BigDecimal.ZERO : ipiVO.asBigDecimalOrZero(campoAliquota);
		BigDecimal base = round2(itemVO.asBigDecimalOrZero("VLRTOT").subtract(itemVO.asBigDecimalOrZero("VLRDESC")));
		DadosImpostoItemNota d = dados(itemVO, tipoImposto, base, aliq, percentual(base, aliq), BigDecimal.ZERO);
		if (aliq.signum() > 0) {
			gravarImpostoItem(d);
		}
		return d;
	}

	private Collection<DadosImpostoItemNota> calcularPisCofinsCssl(BigDecimal sequencia, int tipoImposto, String campoAliquota) throws Exception {
		Collection<DadosImpostoItemNota> result = new ArrayList<DadosImpostoItemNota>();
		if (notaVO == null) {
			return result;
		}
		for (DynamicVO itemVO : itens(nuNota())) {
			if (sequencia == null || sequencia.compareTo(BigDecimalUtil.getValueOrZero(itemVO.asBigDecimal("SEQUENCIA"))) == 0) {
				result.add(calcularPisCofinsCsslItem(itemVO, tipoImposto, campoAliquota));
			}
		}
		return result;
	}

	public void calcularPIS() throws Exception {
		calcularPisCofinsCssl(null, TipoImposto.PIS, "PERCPIS");
	}

	/** PIS of the item of the loaded note with the given SEQUENCIA. */
	public Collection<DadosImpostoItemNota> calcularPIS(BigDecimal sequencia) throws Exception {
		return calcularPisCofinsCssl(sequencia, TipoImposto.PIS, "PERCPIS");
	}

	public void calcularCOFINS() throws Exception {
		calcularPisCofinsCssl(null, TipoImposto.COFINS, "PERCCOFINS");
	}

	/** COFINS of the item of the loaded note with the given SEQUENCIA. */
	public Collection<DadosImpostoItemNota> calcularCOFINS(BigDecimal sequencia) throws Exception {
		return calcularPisCofinsCssl(sequencia, TipoImposto.COFINS, "PERCCOFINS");
	}

	public void calcularCSSL() throws Exception {
		calcularPisCofinsCssl(null, TipoImposto.CSSL, "PERCCSSL");
	}

	/**
	 * The PIS base of each item must equal its COFINS base (both are VLRTOT - VLRDESC unless typed);
	 * a difference is refused.
	 */
	@SuppressWarnings("unchecked")
	public void validaIgualdadeBasesPisCofins() throws Exception {
		if (notaVO == null) {
			return;
		}
		Collection<DynamicVO> linhas = dwf().findByDynamicFinderAsVO(new FinderWrapper("ImpostoItemNota", "this.NUNOTA = ? AND this.CODIMP IN (?, ?)",
				new Object[] { nuNota(), BigDecimal.valueOf(TipoImposto.PIS), BigDecimal.valueOf(TipoImposto.COFINS) }));
		java.util.Map<String, BigDecimal> basePis = new java.util.HashMap<String, BigDecimal>();
		java.util.Map<String, BigDecimal> baseCofins = new java.util.HashMap<String, BigDecimal>();
		for (DynamicVO l : linhas) {
			String k = String.valueOf(l.asBigDecimal("SEQUENCIA"));
			(l.asInt("CODIMP") == TipoImposto.PIS ? basePis : baseCofins).put(k, l.asBigDecimalOrZero("BASE"));
		}
		for (String seq : basePis.keySet()) {
			BigDecimal cofins = baseCofins.get(seq);
			if (cofins != null && cofins.compareTo(basePis.get(seq)) != 0) {
				throw new Exception("A base de PIS (" + basePis.get(seq) + ") e a base de COFINS (" + cofins + ") do item " + seq + " da nota " + nuNota()
						+ " são diferentes.");
			}
		}
	}

	/**
	 * Exempted (desonerado) PIS/COFINS: the parts of PIS and COFINS that fall on the ICMS
	 * exempted value are recalculated over VLRTOT - VLRDESC - VLRICMS when the TOP asks for the ICMS
	 * out of the PIS/COFINS base (EXCICMSPISCOFINS "S"). With soItens only the items are touched
	 * (not the header); with salvar the rows are stored.
	 */
	public void calcularPisCofinsDeson(DynamicVO cabVO, boolean soItens, boolean salvar) throws Exception {
		calcularPisCofinsDeson(cabVO, null, soItens, salvar);
	}

	public void calcularPisCofinsDeson(DynamicVO cabVO, DynamicVO itemVO, boolean soItens, boolean salvar) throws Exception {
		if (notaVO == null || notaVO != cabVO) {
			this.notaVO = cabVO;
		}
		DynamicVO topVO = top();
		if (topVO == null || !"S".equals(topVO.asString("EXCICMSPISCOFINS"))) {
			return;
		}
		boolean antigo = this.salvarImposto;
		this.salvarImposto = antigo && salvar;
		try {
			Collection<DynamicVO> alvo = new ArrayList<DynamicVO>();
			if (itemVO != null) {
				alvo.add(itemVO);
			} else {
				alvo.addAll(itens(nuNota()));
			}
			for (DynamicVO item : alvo) {
				BigDecimal base = round2(item.asBigDecimalOrZero("VLRTOT").subtract(item.asBigDecimalOrZero("VLRDESC")).subtract(item.asBigDecimalOrZero("VLRICMS")));
				for (int tipo : new int[] { TipoImposto.PIS, TipoImposto.COFINS }) {
					DadosImpostoItemNota d = calcularPisCofinsCsslItem(item, tipo, tipo == TipoImposto.PIS ? "PERCPIS" : "PERCCOFINS");
					d.setBase(base);
					d.setBaseReduzida(base);
					d.setValor(percentual(base, d.getAliquota()));
					if (d.getAliquota().signum() > 0) {
						gravarImpostoItem(d);
					}
				}
			}
		} finally {
			this.salvarImposto = antigo;
		}
	}

	/** PIS/COFINS exempted again for all items of the note (after a header change). */
	public void refazCalcPisCofinsDeson(DynamicVO cabVO) throws Exception {
		calcularPisCofinsDeson(cabVO, false, true);
	}

	/**
	 * New PIS/COFINS base of one item: its VLRTOT - VLRDESC less the ICMS when the TOP takes the
	 * ICMS out of the base; the caller adds it to the stored base.
	 */
	public BigDecimal recalculaBasePisCofins(BigDecimal nuNota, BigDecimal sequencia) throws Exception {
		garantirNota(nuNota);
		DynamicVO itemVO = buscaVOOuNulo("ItemNota", new Object[] { nuNota, sequencia });
		if (itemVO == null) {
			return BigDecimal.ZERO;
		}
		BigDecimal base = itemVO.asBigDecimalOrZero("VLRTOT").subtract(itemVO.asBigDecimalOrZero("VLRDESC"));
		DynamicVO topVO = top();
		if (topVO != null && "S".equals(topVO.asString("EXCICMSPISCOFINS"))) {
			base = base.subtract(itemVO.asBigDecimalOrZero("VLRICMS"));
		}
		return round2(base);
	}

	// ------------------------------------------------------------------------------------------
	// ISS, IRF, INSS and the other taxes of the note
	// ------------------------------------------------------------------------------------------

	/** ISS of a service item (USOPROD "S"): rate ALIQISS of the product, base VLRTOT - VLRDESC. */
	private void calcularIssItem(DynamicVO itemVO) throws Exception {
		if (!"S".equals(itemVO.asString("USOPROD"))) {
			return;
		}
		if (!forcarRecalculoBaseISS && itemVO.asDouble("BASEISS") != 0 && "S".equals(itemVO.asString("ISSDIGITADO"))) {
			return;
		}
		DynamicVO prodVO = buscaVOOuNulo("Produto", itemVO.asBigDecimal("CODPROD"));
		BigDecimal aliq = itemVO.asBigDecimalOrZero("ALIQISS");
		if (aliq.signum() == 0 && prodVO != null) {
			aliq = prodVO.asBigDecimalOrZero("ALIQISS");
		}
		BigDecimal base = round2(itemVO.asBigDecimalOrZero("VLRTOT").subtract(itemVO.asBigDecimalOrZero("VLRDESC")));
		itemVO.setProperty("BASEISS", base);
		itemVO.setProperty("ALIQISS", aliq);
		itemVO.setProperty("VLRISS", percentual(base, aliq));
		if (aliq.signum() > 0) {
			gravarImpostoItem(itemVO, TipoImposto.ISS, base, aliq, itemVO.asBigDecimalOrZero("VLRISS"), BigDecimal.ZERO);
		}
	}

	/** ISS of the service items of the note; header BASEISS, VLRISS and ISSRETIDO. */
	public void calcularISS(BigDecimal nuNota) throws Exception {
		garantirNota(nuNota);
		BigDecimal base = BigDecimal.ZERO;
		BigDecimal valor = BigDecimal.ZERO;
		for (DynamicVO itemVO : itens(nuNota)) {
			calcularIssItem(itemVO);
			if ("S".equals(itemVO.asString("USOPROD"))) {
				salvarItem(itemVO);
				base = base.add(itemVO.asBigDecimalOrZero("BASEISS"));
				valor = valor.add(itemVO.asBigDecimalOrZero("VLRISS"));
			}
		}
		// The services discount of the header (VLRDESCSERV) lowers the base.
		BigDecimal descServ = notaVO.asBigDecimalOrZero("VLRDESCSERV");
		if (descServ.signum() > 0 && base.signum() > 0) {
			BigDecimal fator = BigDecimal.ONE.subtract(descServ.divide(base, MATH_CTX));
			base = base.subtract(descServ);
			valor = round2(valor.multiply(fator, MATH_CTX));
		}
		notaVO.setProperty("BASEISS", round2(base));
		notaVO.setProperty("VLRISS", round2(valor));
		notaVO.setProperty("ISSRETIDO", notaRetemIss(notaVO));
	}

	/** Share of the services discount of the header over the services of the note (0..1). */
	public BigDecimal getIndiceDescontoServicos() throws Exception {
		if (notaVO == null) {
			return BigDecimal.ZERO;
		}
		BigDecimal servicos = BigDecimal.ZERO;
		for (DynamicVO itemVO : itens(nuNota())) {
			if ("S".equals(itemVO.asString("USOPROD"))) {
				servicos = servicos.add(itemVO.asBigDecimalOrZero("VLRTOT").subtract(itemVO.asBigDecimalOrZero("VLRDESC")));
			}
		}
		if (servicos.signum() == 0) {
			return BigDecimal.ZERO;
		}
		return notaVO.asBigDecimalOrZero("VLRDESCSERV").divide(servicos, MATH_CTX);
	}

	/**
	 * IRF of the note: header BASEIRF = services of the note (all items when it has none), rate
	 * ALIQIRF of the header or, when zero, PERCIRF of the products; VLRIRF = base x rate / 100.
	 */
	public void calcularIRF(BigDecimal nuNota) throws Exception {
		garantirNota(nuNota);
		BigDecimal base = BigDecimal.ZERO;
		BigDecimal valor = BigDecimal.ZERO;
		BigDecimal aliqNota = notaVO.asBigDecimalOrZero("ALIQIRF");
		for (DynamicVO itemVO : itens(nuNota)) {
			BigDecimal liq = itemVO.asBigDecimalOrZero("VLRTOT").subtract(itemVO.asBigDecimalOrZero("VLRDESC"));
			BigDecimal aliq = aliqNota;
			if (aliq.signum() == 0) {
				DynamicVO prodVO = buscaVOOuNulo("Produto", itemVO.asBigDecimal("CODPROD"));
				aliq = prodVO == null ? BigDecimal.ZERO : prodVO.asBigDecimalOrZero("PERCIRF");
			}
			if (aliq.signum() > 0) {
				base = base.add(liq);
				valor = valor.add(percentual(liq, aliq));
			}
		}
		notaVO.setProperty("BASEIRF", round2(base));
		notaVO.setProperty("VLRIRF", round2(valor));
	}

	/**
	 * IRF on the freight of a transport note: the freight (VLRFRETE) x the header's IRF rate
	 * (ALIQIRF) when the carrier retains it (IRFRETIDO "S").
	 */
	public BigDecimal getVlrIRFFrete() throws Exception {
		if (notaVO == null) {
			return BigDecimal.ZERO;
		}
		BigDecimal aliq = notaVO.asBigDecimalOrZero("ALIQIRF");
		if (aliq.signum() == 0) {
			DynamicVO parcVO = notaVO.asDymamicVO("Parceiro");
			aliq = parcVO == null ? BigDecimal.ZERO : parcVO.asBigDecimalOrZero("PERCIRF");
		}
		this.vlrIRFFrete = percentual(notaVO.asBigDecimalOrZero("VLRFRETE"), aliq);
		return this.vlrIRFFrete;
	}

	/**
	 * INSS of the note: base = services of the note, rate PERCINSS of the products; header BASEINSS
	 * and VLRINSS.
	 */
	public void calcularINSS(BigDecimal nuNota) throws Exception {
		garantirNota(nuNota);
		BigDecimal base = BigDecimal.ZERO;
		BigDecimal valor = BigDecimal.ZERO;
		for (DynamicVO itemVO : itens(nuNota)) {
			DynamicVO prodVO = buscaVOOuNulo("Produto", itemVO.asBigDecimal("CODPROD"));
			BigDecimal aliq = prodVO == null ? BigDecimal.ZERO : prodVO.asBigDecimalOrZero("PERCINSS");
			if (aliq.signum() > 0) {
				BigDecimal liq = itemVO.asBigDecimalOrZero("VLRTOT").subtract(itemVO.asBigDecimalOrZero("VLRDESC"));
				base = base.add(liq);
				valor = valor.add(percentual(liq, aliq));
			}
		}
		notaVO.setProperty("BASEINSS", round2(base));
		notaVO.setProperty("VLRINSS", round2(valor));
	}

	/**
	 * INSS of a base over the brackets (ordered by limit). Progressive: each bracket's rate falls
	 * on the part of the base inside it. Otherwise the rate of the bracket the base falls in is
	 * applied to the whole base. Above the last bracket, the last limit caps the base.
	 */
	public Object getVlrInss(BigDecimal base, Collection<FaixaInss> faixas, boolean progressivo) throws Exception {
		BigDecimal vlrBase = BigDecimalUtil.getValueOrZero(base);
		if (vlrBase.signum() <= 0 || faixas == null || faixas.isEmpty()) {
			return BigDecimal.ZERO;
		}
		java.util.List<FaixaInss> ordem = new ArrayList<FaixaInss>(faixas);
		ordem.sort((a, b) -> a.getVlrLimite().compareTo(b.getVlrLimite()));
		BigDecimal total = BigDecimal.ZERO;
		BigDecimal anterior = BigDecimal.ZERO;
		for (FaixaInss f : ordem) {
			if (progressivo) {
				BigDecimal topo = vlrBase.min(f.getVlrLimite());
				if (topo.compareTo(anterior) > 0) {
					total = total.add(topo.subtract(anterior).multiply(f.getAliquota(), MATH_CTX).divide(CEM, MATH_CTX));
				}
				if (vlrBase.compareTo(f.getVlrLimite()) <= 0) {
					return total;
				}
			} else if (vlrBase.compareTo(f.getVlrLimite()) <= 0) {
				return vlrBase.multiply(f.getAliquota(), MATH_CTX).divide(CEM, MATH_CTX);
			}
			anterior = f.getVlrLimite();
		}
		if (!progressivo) {
			FaixaInss ultima = ordem.get(ordem.size() - 1);
			return ultima.getVlrLimite().multiply(ultima.getAliquota(), MATH_CTX).divide(CEM, MATH_CTX);
		}
		return total;
	}

	/** Bank slip fee of the note's payment type (TipoNegociacao.TAXABOLETA). */
	public BigDecimal getTaxaBoleta() throws Exception {
		if (notaVO == null) {
			return BigDecimal.ZERO;
		}
		return notaVO.asBigDecimalOrZero("TipoNegociacao.TAXABOLETA");
	}

	/**
	 * ICMS paid in advance on entries from other states: items' base x (internal rate of the
	 * company's state - rate of the operation), stored as a TGFDIN row of incidence DESTAQUE.
	 */
	public void calcularICMSAntecipado(BigDecimal nuNota) throws Exception {
		garantirNota(nuNota);
		if (!ehEntrada(notaVO.asString("TIPMOV")) || !getCFOForaEstado()) {
			return;
		}
		BigDecimal codEmp = notaVO.asBigDecimal("CODEMP");
		for (DynamicVO itemVO : itens(nuNota)) {
			BigDecimal interna = getVlrAliqVenda(codEmp, itemVO.asBigDecimal("CODPROD"));
			BigDecimal dif = interna.subtract(itemVO.asBigDecimalOrZero("ALIQICMS"));
			if (dif.signum() > 0) {
				DadosImpostoItemNota d = dados(itemVO, TipoImposto.ICMS, itemVO.asBigDecimalOrZero("BASEICMS"), dif,
						percentual(itemVO.asBigDecimalOrZero("BASEICMS"), dif), BigDecimal.ZERO);
				d.tipoIncidencia = TipoIncidenciaImposto.DESTAQUE;
				gravarImpostoItem(d);
			}
		}
	}

	/**
	 * FETHAB (a fund of Mato Grosso on some goods): only for companies in MT; rate FETHAB of the
	 * product over the item value, stored as an "outros impostos" row of the note when present.
	 * Left without effect elsewhere.
	 */
	public void calcularFETHAB(BigDecimal nuNota) throws Exception {
		garantirNota(nuNota);
		if (!"MT".equals(siglaUF(ufDaCidade(cidadeEmpresa(notaVO.asBigDecimal("CODEMP")))))) {
			return;
		}
		for (DynamicVO itemVO : itens(nuNota)) {
			DynamicVO prodVO = buscaVOOuNulo("Produto", itemVO.asBigDecimal("CODPROD"));
			BigDecimal aliq = prodVO == null ? BigDecimal.ZERO : prodVO.asBigDecimalOrZero("ALIQFETHAB");
			if (aliq.signum() > 0) {
				BigDecimal base = itemVO.asBigDecimalOrZero("VLRTOT").subtract(itemVO.asBigDecimalOrZero("VLRDESC"));
				DadosImpostoItemNota d = dados(itemVO, TipoImposto.ICMS, round2(base), aliq, percentual(base, aliq), BigDecimal.ZERO);
				d.tipoIncidencia = TipoIncidenciaImposto.DESTAQUE;
				gravarImpostoItem(d);
			}
		}
	}

	/**
	 * FUST and FUNTTEL (telecom funds, 1% and 0.5% of the gross revenue of telecom services) are
	 * computed here over the services of the note when the TOP is a telecom note (NFCOM "S") and
	 * kept on the header (VLRFUST, VLRFUNTTEL).
	 */
	public void calcularImpostosFustEFunttel() throws Exception {
		DynamicVO topVO = top();
		if (topVO == null || !"S".equals(topVO.asString("NFCOM"))) {
			return;
		}
		BigDecimal servicos = BigDecimal.ZERO;
		for (DynamicVO itemVO : itens(nuNota())) {
			servicos = servicos.add(itemVO.asBigDecimalOrZero("VLRTOT").subtract(itemVO.asBigDecimalOrZero("VLRDESC")));
		}
		setSeExiste(notaVO, "VLRFUST", percentual(servicos, BigDecimal.ONE));
		setSeExiste(notaVO, "VLRFUNTTEL", percentual(servicos, new BigDecimal("0.5")));
	}

	/** Whether the company is in the Simples Nacional (EmpresaFinanceiro.SIMPLES "S"). */
	public boolean temCalculoSimplesNacional() throws Exception {
		if (notaVO == null) {
			return false;
		}
		return "S".equals(notaVO.asString("Empresa.EmpresaFinanceiro.SIMPLES"));
	}

	// ------------------------------------------------------------------------------------------
	// DIFAL and FCP
	// ------------------------------------------------------------------------------------------

	/**
	 * Rate difference (DIFAL) of an item or freight: base x (internal rate of the destination -
	 * interstate rate of the operation) / 100. The internal rate is the one of the destination UF
	 * to itself in TGFICM for the product.
	 */
	public void calculaDiferencialAliqICMS(DadosCalculoDifICMS dados) throws Exception {
		BigDecimal aliqInterna = BigDecimalUtil.getValueOrZero(dados.getAliqDiferenca());
		if (aliqInterna.signum() == 0 && notaVO != null) {
			ContextoAliquotaICMS ctx = new ContextoAliquotaICMS();
			ctx.setCodEmp(notaVO.asBigDecimal("CODEMP"));
			ctx.setCodProd(dados.getCodProd());
			ctx.setCodGrupoProd(dados.getCodGrupoProd());
			BigDecimal cidEmp = cidadeEmpresa(notaVO.asBigDecimal("CODEMP"));
			ctx.setCodCidIniCTe(cidEmp);
			ctx.setCodCidFimCTe(cidEmp);
			InfoAliquota salvo = this.infoAliquota;
			aliqInterna = abreAliquota(ctx) ? infoAliquota.aliquota : BigDecimal.ZERO;
			this.infoAliquota = salvo;
			dados.setAliqDiferenca(aliqInterna);
		}
		BigDecimal aliqOperacao = BigDecimalUtil.getValueOrZero(dados.getAliqICMS());
		if (dados.isConsideraAliquotaNormalSN() && BigDecimalUtil.getValueOrZero(dados.getAliqNormalIcmsSN()).signum() > 0) {
			aliqOperacao = dados.getAliqNormalIcmsSN();
		}
		BigDecimal base = BigDecimalUtil.getValueOrZero(dados.getBaseICMS()).add(BigDecimalUtil.getValueOrZero(dados.getVlrIPI()));
		BigDecimal dif = aliqInterna.subtract(aliqOperacao);
		if (dados.isConsideraFcpInterno()) {
			dif = dif.add(BigDecimalUtil.getValueOrZero(dados.getAliqFcpInterno()));
		}
		dados.setVlrDifICMS(dif.signum() > 0 ? percentual(base, dif) : BigDecimal.ZERO);
	}

	/** DIFAL of every item of the note, stored as each item's ICMS row values (VLRDIFALDEST). */
	public void calculaDifAliqICMSTotal(DynamicVO cabVO) throws Exception {
		if (notaVO == null) {
			this.notaVO = cabVO;
		}
		if (!getCFOForaEstado() || !"C".equals(getClassifICMSEmp(notaVO.asBigDecimal("CODEMP"), top(), notaVO.asDymamicVO("Parceiro")))) {
			return;
		}
		for (DynamicVO itemVO : itens(nuNota())) {
			DadosCalculoDifICMS d = new DadosCalculoDifICMS();
			d.setNuNota(itemVO.asBigDecimal("NUNOTA"));
			d.setSequencia(itemVO.asBigDecimal("SEQUENCIA"));
			d.setCodProd(itemVO.asBigDecimal("CODPROD"));
			d.setBaseICMS(itemVO.asBigDecimalOrZero("BASEICMS"));
			d.setAliqICMS(itemVO.asBigDecimalOrZero("ALIQICMS"));
			d.setVlrICMS(itemVO.asBigDecimalOrZero("VLRICMS"));
			d.setVlrIPI(itemVO.asBigDecimalOrZero("VLRIPI"));
			d.setItemNotaVO(itemVO);
			calculaDiferencialAliqICMS(d);
			DadosImpostoItemNota din = dados(itemVO, TipoImposto.ICMS, itemVO.asBigDecimalOrZero("BASEICMS"), itemVO.asBigDecimalOrZero("ALIQICMS"),
					itemVO.asBigDecimalOrZero("VLRICMS"), BigDecimal.ZERO);
			din.setAliqIntDest(d.getAliqDiferenca());
			din.setBaseDifal(itemVO.asBigDecimalOrZero("BASEICMS"));
			din.setPercPartDifal(getPercPartilhaDifal(notaVO, true));
			din.setVlrDifalDest(d.getVlrDifICMS());
			if (BigDecimalUtil.getValueOrZero(d.getVlrDifICMS()).signum() > 0) {
				gravarImpostoItem(din);
			}
		}
	}

	/**
	 * Share of the DIFAL that goes to the destination state: 100% for final consumers since the
	 * end of the transition of EC 87/2015; 0 for anyone else.
	 */
	public BigDecimal getPercPartilhaDifal(DynamicVO cabVO, boolean ehConsumidorFinal) throws Exception {
		return ehConsumidorFinal ? CEM : BigDecimal.ZERO;
	}

	/** Internal FCP of the items: ICMS base x PERCICMSFCPINT of the item's ICMS rule. */
	public void calcularTotalFCPInterno() throws Exception {
		if (notaVO == null) {
			return;
		}
		BigDecimal total = BigDecimal.ZERO;
		for (DynamicVO itemVO : itens(nuNota())) {
			if (!abreAliquota(contextoDoItem(itemVO)) || infoAliquota.percFcp.signum() == 0) {
				continue;
			}
			BigDecimal base = itemVO.asBigDecimalOrZero("BASEICMS");
			BigDecimal vlr = percentual(base, infoAliquota.percFcp);
			total = total.add(vlr);
			DadosImpostoItemNota d = dados(itemVO, TipoImposto.ICMS, base, itemVO.asBigDecimalOrZero("ALIQICMS"), itemVO.asBigDecimalOrZero("VLRICMS"),
					BigDecimal.ZERO);
			d.setBaseFCPInterno(base);
			d.setPercFCPInterno(infoAliquota.percFcp);
			d.setVlrFCPInterno(vlr);
			gravarImpostoItem(d);
		}
		setSeExiste(notaVO, "VLRFCPINT", round2(total));
	}

	/**
	 * Effective ICMS (for items of CST 60, the ICMS the final sale would bear): the base VLRTOT -
	 * VLRDESC at the internal rate, kept on the item (BASEICMSEFET, ALIQICMSEFET, VLRICMSEFET).
	 */
	public void calcularIcmsEfetivo() throws Exception {
		if (notaVO == null) {
			return;
		}
		for (DynamicVO itemVO : itens(nuNota())) {
			if (itemVO.asInt("CODTRIB") != 60) {
				continue;
			}
			BigDecimal aliq = getVlrAliqVenda(notaVO.asBigDecimal("CODEMP"), itemVO.asBigDecimal("CODPROD"));
			BigDecimal base = round2(itemVO.asBigDecimalOrZero("VLRTOT").subtract(itemVO.asBigDecimalOrZero("VLRDESC")));
			setSeExiste(itemVO, "BASEICMSEFET", base);
			setSeExiste(itemVO, "ALIQICMSEFET", aliq);
			setSeExiste(itemVO, "VLRICMSEFET", percentual(base, aliq));
			salvarItem(itemVO);
		}
	}

	// ------------------------------------------------------------------------------------------
	// Proportional taxes (accessory expenses of the header spread over the items)
	// ------------------------------------------------------------------------------------------

	/**
	 * Spreads the accessory expenses of the header (freight inside the note, insurance, other
	 * expenses, packaging) over the items in proportion to their net value and adds each share to
	 * the item's ICMS base; the ICMS of the item is recomputed and the TGFDIN row updated.
	 */
	public void calcularImpostosProporcional() throws Exception {
		if (notaVO == null) {
			return;
		}
		BigDecimal despesas = notaVO.asBigDecimalOrZero("VLRSEG").add(notaVO.asBigDecimalOrZero("VLROUTROS")).add(notaVO.asBigDecimalOrZero("VLREMB"));
		if (!"N".equals(notaVO.asString("TIPFRETE"))) {
			despesas = despesas.add(notaVO.asBigDecimalOrZero("VLRFRETE"));
		}
		if (despesas.signum() == 0 && !forcarAjusteTgfDinDespesasAcessorias) {
			return;
		}
		Collection<DynamicVO> lista = itens(nuNota());
		BigDecimal total = BigDecimal.ZERO;
		for (DynamicVO itemVO : lista) {
			total = total.add(itemVO.asBigDecimalOrZero("VLRTOT").subtract(itemVO.asBigDecimalOrZero("VLRDESC")));
		}
		if (total.signum() == 0) {
			return;
		}
		for (DynamicVO itemVO : lista) {
			if (itemVO.asDouble("ALIQICMS") == 0) {
				continue;
			}
			BigDecimal liq = itemVO.asBigDecimalOrZero("VLRTOT").subtract(itemVO.asBigDecimalOrZero("VLRDESC"));
			BigDecimal parte = despesas.multiply(liq, MATH_CTX).divide(total, MATH_CTX);
			calcularIcmsItem(itemVO);
			BigDecimal base = round2(itemVO.asBigDecimalOrZero("BASEICMS").add(reduzir(parte, infoAliquota.reducaoBase)));
			itemVO.setProperty("BASEICMS", base);
			itemVO.setProperty("VLRICMS", percentual(base, itemVO.asBigDecimalOrZero("ALIQICMS")));
			gravarImpostoItem(itemVO, TipoImposto.ICMS, base, itemVO.asBigDecimalOrZero("ALIQICMS"), itemVO.asBigDecimalOrZero("VLRICMS"),
					infoAliquota.reducaoBase);
			salvarItem(itemVO);
		}
		totalizarImpostosCabecalho();
	}

	/** Undoes calcularImpostosProporcional: the items' ICMS from their own values again. */
	public void removerDadosImpostosProporcional(BigDecimal nuNota) throws Exception {
		garantirNota(nuNota);
		for (DynamicVO itemVO : itens(nuNota)) {
			if (itemVO.asDouble("ALIQICMS") == 0) {
				continue;
			}
			calcularIcmsItem(itemVO);
			salvarItem(itemVO);
		}
		totalizarImpostosCabecalho();
	}

	// ------------------------------------------------------------------------------------------
	// Totals
	// ------------------------------------------------------------------------------------------

	/** Sums the values of the items of a note; with atualizar the header totals are set too. */
	public ResultadoTotalItens calcularTotalItens(BigDecimal nuNota, boolean atualizar) throws Exception {
		garantirNota(nuNota);
		ResultadoTotalItens r = new ResultadoTotalItens();
		for (DynamicVO itemVO : itens(nuNota)) {
			r.vlrTotal = r.vlrTotal.add(itemVO.asBigDecimalOrZero("VLRTOT"));
			r.vlrDesc = r.vlrDesc.add(itemVO.asBigDecimalOrZero("VLRDESC"));
			r.vlrIpi = r.vlrIpi.add(itemVO.asBigDecimalOrZero("VLRIPI"));
			r.baseIpi = r.baseIpi.add(itemVO.asBigDecimalOrZero("BASEIPI"));
			r.vlrSubst = r.vlrSubst.add(itemVO.asBigDecimalOrZero("VLRSUBST"));
			r.baseSubst = r.baseSubst.add(itemVO.asBigDecimalOrZero("BASESUBSTIT"));
			r.baseIcms = r.baseIcms.add(itemVO.asBigDecimalOrZero("BASEICMS"));
			r.vlrIcms = r.vlrIcms.add(itemVO.asBigDecimalOrZero("VLRICMS"));
			if ("S".equals(itemVO.asString("USOPROD"))) {
				r.vlrServicos = r.vlrServicos.add(itemVO.asBigDecimalOrZero("VLRTOT").subtract(itemVO.asBigDecimalOrZero("VLRDESC")));
			}
		}
		if (atualizar) {
			aplicarTotaisItens(r);
		}
		return r;
	}

	private void aplicarTotaisItens(ResultadoTotalItens r) {
		notaVO.setProperty("VLRDESCTOTITEM", round2(r.vlrDesc));
		notaVO.setProperty("BASEICMS", round2(r.baseIcms));
		notaVO.setProperty("VLRICMS", round2(r.vlrIcms));
		notaVO.setProperty("BASEIPI", round2(r.baseIpi));
		notaVO.setProperty("VLRIPI", round2(r.vlrIpi));
		notaVO.setProperty("BASESUBSTIT", round2(r.baseSubst));
		notaVO.setProperty("VLRSUBST", round2(r.vlrSubst));
	}

	private void totalizarImpostosCabecalho() throws Exception {
		if (notaVO != null && nuNota() != null) {
			aplicarTotaisItens(calcularTotalItens(nuNota(), false));
		}
	}

	/**
	 * Total of the note from the items' total (BigDecimal.ZERO: summed here): goods net of item
	 * discounts, less the header discount (VLRDESCTOT), plus IPI and ST of the header, freight
	 * inside the note (TIPFRETE other than "N"), insurance, other expenses, packaging, interest
	 * (only while calcularJuros), less ISS and IRF when retained.
	 */
	public BigDecimal calcularTotalNota(BigDecimal nuNota, BigDecimal vlrTotItens) throws Exception {
		garantirNota(nuNota);
		BigDecimal itens = vlrTotItens;
		if (BigDecimalUtil.isNullOrZero(itens)) {
			ResultadoTotalItens r = calcularTotalItens(nuNota, true);
			itens = r.getVlrLiquido();
		}
		return totalNota(itens);
	}

	public BigDecimal calcularTotalNota(BigDecimal nuNota, ResultadoTotalItens resultado) throws Exception {
		garantirNota(nuNota);
		if (resultado == null) {
			return calcularTotalNota(nuNota, BigDecimal.ZERO);
		}
		aplicarTotaisItens(resultado);
		return totalNota(resultado.getVlrLiquido());
	}

	private BigDecimal totalNota(BigDecimal vlrItens) {
		BigDecimal total = vlrItens.subtract(notaVO.asBigDecimalOrZero("VLRDESCTOT"));
		total = total.add(notaVO.asBigDecimalOrZero("VLRIPI")).add(notaVO.asBigDecimalOrZero("VLRSUBST"));
		if (!"N".equals(notaVO.asString("TIPFRETE"))) {
			total = total.add(notaVO.asBigDecimalOrZero("VLRFRETE"));
		}
		total = total.add(notaVO.asBigDecimalOrZero("VLRSEG")).add(notaVO.asBigDecimalOrZero("VLROUTROS")).add(notaVO.asBigDecimalOrZero("VLREMB"));
		if (calcularJuros) {
			total = total.add(notaVO.asBigDecimalOrZero("VLRJURO"));
		}
		if ("S".equals(notaVO.asString("ISSRETIDO"))) {
			total = total.subtract(notaVO.asBigDecimalOrZero("VLRISS"));
		}
		if ("S".equals(notaVO.asString("IRFRETIDO"))) {
			total = total.subtract(notaVO.asBigDecimalOrZero("VLRIRF"));
		}
		return round2(total);
	}

	/** Totals the note (item taxes as stored); a note read here by number is stored. */
	public void totalizarNota(BigDecimal nuNota) throws Exception {
		totalizarNota(nuNota, false);
	}

	/**
	 * Totals the note; with recalcularItens the taxes of every item are calculated first (after a
	 * change of the items' values, e.g. a discount spread over them).
	 */
	public void totalizarNota(BigDecimal nuNota, boolean recalcularItens) throws Exception {
		garantirNota(nuNota);
		if (recalcularItens) {
			for (DynamicVO itemVO : itens(nuNota)) {
				calcularImpostosItem((ItemNotaVO) itemVO.wrapInterface(ItemNotaVO.class), BigDecimal.ZERO);
				salvarItem(itemVO);
			}
		}
		ResultadoTotalItens r = calcularTotalItens(nuNota, true);
		if (forcarRecalculoBaseISS) {
			calcularISS(nuNota);
		}
		notaVO.setProperty("VLRNOTA", calcularTotalNota(nuNota, r));
		if (atualizaImpostos && notaPropria) {
			salvarNota();
		}
	}

	/**
	 * Totals the note as totalizarNota(nuNota); the interest (VLRJURO) is rebuilt over the new total
	 * when asked (refazerBaseJuro, or a previous rate given): the payment type's TAXAJURO % of the
	 * goods, taking the interest of the previous rate out first.
	 */
	public void totalizarNota(ParamTotalizarNota param) throws Exception {
		garantirNota(param.getNuNota());
		ResultadoTotalItens r = calcularTotalItens(param.getNuNota(), true);
		if (param.refazerBaseJuro || param.taxaJurosAnterior > 0) {
			BigDecimal taxa = notaVO.asBigDecimalOrZero("TipoNegociacao.TAXAJURO");
			notaVO.setProperty("VLRJURO", calcularJuros ? percentual(r.getVlrLiquido(), taxa) : BigDecimal.ZERO);
		}
		if (param.recalcularRepasse) {
			// The reduction passed on to the client follows the header discount over the items.
			BigDecimal repasse = BigDecimal.ZERO;
			for (DynamicVO itemVO : itens(param.getNuNota())) {
				repasse = repasse.add(itemVO.asBigDecimalOrZero("VLRREPRED"));
			}
			notaVO.setProperty("VLRREPREDTOT", round2(repasse));
		}
		if (forcarRecalculoBaseISS) {
			calcularISS(param.getNuNota());
		}
		notaVO.setProperty("VLRNOTA", calcularTotalNota(param.getNuNota(), r));
	}
}
