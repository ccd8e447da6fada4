package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.FinderException;

/**
 * Static validation helpers for commercial notes and their items. Each one signals a broken rule
 * by throwing, or by adding to the collections it is given, and never by a return value.
 */
public class ComercialUtils {
	
	private static MathContext mathCtx;

    /**
     * Runs stock validation for every item of the note. Release requests and messages go into the
     * rule bus lists of ctx rather than being thrown here.
     */
    public static void validarEstoque(BigDecimal nuNota, boolean atualServ, boolean mp, String novoStatusLote, DynamicVO topVO, ContextoRegra ctx) throws Exception {
	Collection<?> itens = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { nuNota }));
	Iterator<?> ite;
	EstoqueHelpper estoqueHelpper = new EstoqueHelpper();
	boolean editMPSomaApenasKit = ((BigDecimal) MGECoreParameter.getParameter("com.soma.preco.mp.apenas.kit")).intValue() != 0;
	for (ite = itens.iterator(); ite.hasNext();) {
	    DynamicVO iteVO = (DynamicVO) ite.next();
	    EstoqueHelpper.ParamValidaEstoque params = estoqueHelpper.new ParamValidaEstoque(iteVO.asBigDecimal("NUNOTA"), iteVO.asBigDecimal("SEQUENCIA"), iteVO.asBigDecimal("CODEMP"), iteVO.asBigDecimal("CODPROD"), iteVO.asBigDecimal("CODLOCALORIG"), iteVO.asString("CONTROLE"), iteVO.asBigDecimal("QTDNEG"), false, iteVO
		    .asBigDecimal("CabecalhoNota.CODCENCUS"), iteVO.asString("STATUSLOTE"), topVO, iteVO.asString("CabecalhoNota.STATUSNOTA"));
	    // && binds tighter than ||, so each clause is its own reason to skip. When mp is true only
	    // USOPROD "M" items are kept, and when false they are dropped. Service items need
	    // atualServ. RESERVA must be "S" and ATUALESTOQUE must not be -1. The VALEST test does not
	    // depend on the item, so if it is not "S", every item is skipped.
	    if (mp && !"M".equals(iteVO.asString("USOPROD")) || !mp && "M".equals(iteVO.asString("USOPROD")) || "S".equals(iteVO.asString("USOPROD")) && !atualServ || !"S".equals(iteVO.asString("RESERVA")) || iteVO.asInt("ATUALESTOQUE") == -1
		    || !"S".equals(topVO.asString("VALEST")))
		continue;
	    if (editMPSomaApenasKit)
		throw new IllegalArgumentException("Tipo de configura\u00e7\u00e3o no par\u00e2metro 'EDITMPSOMPRECO' com valor inteiro n\u00e3o suportado");
	    // These old and new values come from the entity being persisted, not from the item. The
	    // condition is therefore the same for every item, while setItemVO is refreshed on each
	    // pass.
	    String oldAtualEst = ctx.getPrePersistEntityState().getOldVO().asString("TipoOperacao.ATUALEST");
	    String newAtualEst = ctx.getPrePersistEntityState().getNewVO().asString("TipoOperacao.ATUALEST");
	    if ("N".equals(oldAtualEst) && "R".equals(newAtualEst)) {
		estoqueHelpper.setReservandoItem(true);
		estoqueHelpper.setItemVO(iteVO);
	    } else if (ctx.getPrePersistEntityState().getModifingFields().containsKey("CODEMP") && "R".equals(newAtualEst)) {
		estoqueHelpper.setReservandoItem(true);
		estoqueHelpper.setItemVO(iteVO);
	    }
	    // The helper is created once, before the loop, so any state set on it carries over between
	    // items.
	    estoqueHelpper.validarEstoque(params, ctx.getBarramentoRegra().getLiberacoesSolicitadas(), ctx.getBarramentoRegra().getMensagens(), null);
	    // The lot status is checked only after stock validation passes, and only when a new status
	    // is supplied.
	    if (novoStatusLote != null)
		EstoqueHelpper.validarStatusLote(iteVO, novoStatusLote);
	}

    }

    /**
     * A confirmed note ("L") with emission type 2 or 9 cannot be deleted. The NF-e status is
     * upper-cased and trimmed and then searched as a substring of the dash-separated list, so each
     * single letter listed matches.
     */
    public static void validaExclusaoNFE(DynamicVO cabVO) throws Exception {
	String statusNota = cabVO.asString("STATUSNOTA");
	String statusNfe = cabVO.asString("STATUSNFE");
	BigDecimal emissaoNFE = cabVO.asBigDecimal("TPEMISNFE");

	if (statusNota != null && "L".equalsIgnoreCase(statusNota) && emissaoNFE != null && emissaoNFE.intValue() == 2)
	    throw new IllegalStateException("Exclus\u00e3o proibida. Nota NF-e confirmada e marcada como Danfe de Seguran\u00e7a.");
	if (statusNota != null && "L".equalsIgnoreCase(statusNota) && emissaoNFE != null && emissaoNFE.intValue() == 9)
	    throw new IllegalStateException("Exclus\u00e3o proibida. Nota NFC-e confirmada e marcada como Conting.Off-Line NFC-e.");
	if (statusNfe != null)
	    if ("P-D-S-A".indexOf(statusNfe.toUpperCase().trim()) > -1)
		throw new IllegalStateException("NF-e n\u00e3o pode ser exclu\u00edda. S\u00f3 pode ser cancelada.");
	    else if ("E-I".indexOf(statusNfe.toUpperCase().trim()) > -1)
		throw new IllegalStateException("NF-e não pode ser excluída, pois ainda está em processamento na SEFAZ.");
    }

    /**
     * Unlike the NF-e check, this status is only trimmed and not upper-cased, so the letter case
     * must match.
     */
    public static void validaExclusaoNFSE(DynamicVO cabVO) throws Exception {
	String statusNFSE = cabVO.asString("STATUSNFSE");
	String statusNota = cabVO.asString("STATUSNOTA");
	BigDecimal emissaoNFSE = cabVO.asBigDecimal("TPEMISNFSE");

	if (statusNota != null && "L".equalsIgnoreCase(statusNota) && emissaoNFSE != null && emissaoNFSE.intValue() == 2)
	    throw new IllegalStateException("Exclus\u00e3o proibida. Nota NFS-e confirmada e marcada como RPS.");
	if (statusNFSE != null && "A-E-I".indexOf(statusNFSE.trim()) > -1)
	    throw new IllegalStateException("NFS-e n\u00e3o pode ser exclu\u00edda. S\u00f3 pode ser cancelada.");
    }

    /**
     * A DAV counts as billed when the operation type numbers by "A" and the note is no longer
     * pending ("N").
     */
    public static void validaAlteracaoDAV(DynamicVO cabVO, DynamicVO topVO) throws Exception {
	if ("A".equals(topVO.asString("BASENUMERACAO")) && "N".equals(cabVO.asString("PENDENTE")))
	    throw new Exception("Este DAV j\u00e1 foi FATURADO. Esta altera\u00e7\u00e3o n\u00e3o pode ser realizada.");
    }

    /**
     * Only EPI items moved as J/Q with ATUALEST "B", or as L with "E", are checked. params.tipMov
     * must not be null. params.codProd is overwritten per item, so afterwards params holds the
     * last checked product. It also holds the validity and return flags that validarEPI wrote.
     */
    public static void validarAlteracaoDadosEPI(ParametrosEPI params) throws Exception {
	EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
	for (Iterator<DynamicVO> ite = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { params.nuNota })).iterator(); ite.hasNext();) {
	    DynamicVO itemVO = (DynamicVO) ite.next();
	    BigDecimal codProd = (BigDecimal) itemVO.getProperty("CODPROD");
	    if (produtoEhEPI(codProd) && ("J-Q".indexOf(params.tipMov) > -1 && "B".equals(params.atualEst) || "L".equals(params.tipMov) && "E".equals(params.atualEst))) {
		params.codProd = codProd;
		validarEPI(params);
	    }
	}

    }

    /**
     * The checks run in order: a discount with no items at all, then a discount on a note that has
     * only services. Only after that is PERCDESC set.
     */
    public static void validarAlteracaoVlrDescTot(DynamicVO cabVO, BigDecimal vlrAnterior) throws Exception {
	ResumoItensNota resumoItensNota = getResumoItensNota(cabVO.asBigDecimal("NUNOTA"));
	if (cabVO.asDouble("VLRDESCTOT") > 0.0D && resumoItensNota.getQtdServicos() == 0.0D && resumoItensNota.getQtdMPs() == 0.0D && resumoItensNota.getQtdProdutos() == 0.0D)
	    throw new Exception("N\u00e3o existem itens na nota, Valor de desconto n\u00e3o pode ser informado.");
	boolean sohTemServico = resumoItensNota.getQtdProdutos() == 0.0D && resumoItensNota.getQtdMPs() == 0.0D;
	if (cabVO.asDouble("VLRDESCTOT") > 0.0D && sohTemServico)
	    throw new Exception("N\u00e3o existem produtos nos itens desta nota. Informe o valor de desconto no campo Desconto de servi\u00e7os.");
	EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	boolean distDescConfNota = ((Boolean) MGECoreParameter.getParameter("com.dist.desconto.confirmacao.nota")).booleanValue();
	boolean booEditMPSomaApenasKit;
	try {
	    // A missing EDITMPSOMPRECO row is treated as false instead of failing.
	    DynamicVO parVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[] { "EDITMPSOMPRECO", BigDecimal.ZERO });
	    booEditMPSomaApenasKit = parVO.asInt("INTEIRO") == 1;
	} catch (FinderException e) {
	    booEditMPSomaApenasKit = false;
	}
	boolean ehVenda = ehVenda(cabVO.asString("TIPMOV"));
	// A zero discount clears PERCDESC and skips every other check.
	if (cabVO.asDouble("VLRDESCTOT") == 0.0D)
	    cabVO.setProperty("PERCDESC", BigDecimal.ZERO);
	else if (booEditMPSomaApenasKit && ehVenda)
	    throw new Exception("booEditMPSomaApenasKit ainda n\u00e3o suportado.");
	else if (distDescConfNota && ehVenda) {
	    CentralCabecalhoNota centralCabecalhoNota = new CentralCabecalhoNota();
	    centralCabecalhoNota.inicializaNota(cabVO);
	    CentralCabecalhoNota.SomaDescontoInfo somaDescontoInfo = centralCabecalhoNota.somaDesconto(false);
	    // Items with SEQUENCIA <= 0 or USOPROD 'D' are left out. With no such items, a zero item
	    // discount total does not throw.
	    Collection<?> itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA > 0 AND this.USOPROD <> 'D'", new Object[] { cabVO.asBigDecimal("NUNOTA") }));
	    if (somaDescontoInfo.descTotalItens.doubleValue() == 0.0D && !itens.isEmpty())
		throw new Exception("Os produtos desta nota não permitem desconto.");
	    if (cabVO.asBigDecimalOrZero("VLRDESCTOT").compareTo(somaDescontoInfo.descMax) > 0)
		throw new IllegalStateException(new StringBuilder("Não temos produtos que permitam o rateio do desconto.\nDesconto Disponível: ").append(BigDecimalUtil.getRounded(somaDescontoInfo.descMax, 2)).toString());
	    // The percentage is taken over VLRNOTA plus vlrAnterior and rounded to 2 places. For
	    // example, 50 / (450 + 50) * 100 = 10.00. If the sum is zero, BigDecimal.divide throws
	    // ArithmeticException.
	    BigDecimal curPerc = BigDecimalUtil.getRounded(cabVO.asBigDecimalOrZero("VLRDESCTOT").divide(cabVO.asBigDecimalOrZero("VLRNOTA").add(vlrAnterior), mathCtx).multiply(BigDecimal.valueOf(100L)), 2);
	    cabVO.setProperty("PERCDESC", curPerc);
	} else
	    cabVO.setProperty("PERCDESC", BigDecimalUtil.getRounded(cabVO.asBigDecimalOrZero("VLRDESCTOT").divide(cabVO.asBigDecimalOrZero("VLRNOTA").add(vlrAnterior), mathCtx).multiply(BigDecimal.valueOf(100L)), 2));
    }

    /**
     * Only the first row of the last-movement query is used. With no row, epiDevolvido becomes
     * true when return is required, and epiVencido becomes true. epiVencido is false only when a
     * validity date exists and getDifference(dtNeg, dtValidade) is negative.
     */
    public static void validarDevolucaoEPI(ParametrosEPI params) throws Exception {
	Timestamp dtValidade;
	ResultSet rs;
	LiberacaoSolicitada liberacao;
	String msgErro;
	JdbcWrapper jdbcWrapper = null;
	try {
	    jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
	    jdbcWrapper.openSession();
	    NativeSql queUltimoMovEPI = new NativeSql(jdbcWrapper);
	    queUltimoMovEPI.loadSql(ComercialUtils.class, "queUltimoMovEPI.sql");
	    queUltimoMovEPI.setNamedParameter("CODEMP", params.codEmp);
	    queUltimoMovEPI.setNamedParameter("CODPROD", params.codProd);
	    queUltimoMovEPI.setNamedParameter("CODFUNC", params.codFunc);
	    rs = queUltimoMovEPI.executeQuery();
	    dtValidade = null;
	    String tipMov = null;
	    if (rs.next()) {
		dtValidade = rs.getTimestamp("DTVALIDADE");
		tipMov = rs.getString("TIPMOV");
	    }
	    if (params.exigeDevolucao)
		params.epiDevolvido = "L".equals(tipMov) || dtValidade == null;
	    else
		params.epiDevolvido = false;
	    if (dtValidade != null && TimeUtils.getDifference(params.dtNeg, dtValidade, false) < 0)
		params.epiVencido = false;
	    else
		params.epiVencido = true;
	    if (params.validarLiberacao) {
		liberacao = null;
		msgErro = null;
		// Releases are requested only for J/Q movements. If both conditions hold, the
		// missing-return release (event 37) replaces the early-renewal one (36), so at most one is
		// processed.
		if ("J-Q".indexOf(params.tipMov) > -1) {
		    DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", params.nuNota);
		    BigDecimal codRequisit = AuthenticationInfo.getCurrent().getUserID();
		    // The column is checked first because AD_REQUISIT is read only when TGFCAB has it.
		    // Otherwise the current user is the requester.
		    if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB") && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT")))
			codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
		    if (!params.epiVencido) {
			liberacao = new LiberacaoSolicitada(params.nuNota, "TGFITE", 36, params.numItem, "", BigDecimal.ZERO, BigDecimal.ZERO, params.qtdNeg, BigDecimal.ZERO, codRequisit);
			msgErro = "Requisi\u00e7\u00e3o de novo EPI antes do Vencimento exige libera\u00e7\u00e3o.";
		    }
		    if (params.exigeDevolucao && !params.epiDevolvido) {
			liberacao = new LiberacaoSolicitada(params.nuNota, "TGFITE", 37, params.numItem, "", BigDecimal.ZERO, BigDecimal.ZERO, params.qtdNeg, BigDecimal.ZERO, codRequisit);
			msgErro = "Requisi\u00e7\u00e3o de novo EPI sem Devolu\u00e7\u00e3o exige libera\u00e7\u00e3o.";
		    }
		}
		if (liberacao != null) {
		    liberacao.setCodTipOper(params.codTipOper);
		    liberacao.setCodCenCus(params.codCenCus);
		    LiberacaoAlcadaHelper.processarLiberacao(liberacao);
		    // Only releases still pending after processing reach params, together with their
		    // message.
		    if (liberacao.isPendente()) {
			params.addLiberacaoSolicitada(liberacao);
			params.addMsg(msgErro);
		    }
		}
	    }
	} finally {
	    // The session is closed even when a query or release throws.
	    JdbcWrapper.closeSession(jdbcWrapper);
	}
    }

    /**
     * Both loaded queries have their TFPFCA join rewritten so the EPI is matched by FUN.CODFUNCAO.
     * The three replacements must stay together, because removing the table alone would leave FCA
     * references behind.
     */
    public static void validarEPI(ParametrosEPI params) throws Exception {
	JdbcWrapper jdbcWrapper = null;
	try {
	    jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
	    jdbcWrapper.openSession();
	    NativeSql queDadosEPI = new NativeSql(jdbcWrapper);
	    NativeSql queExisteFuncaoEPI = new NativeSql(jdbcWrapper);
	    queDadosEPI.loadSql(ComercialUtils.class, "queDadosEPI.sql");
	    queExisteFuncaoEPI.loadSql(ComercialUtils.class, "queExisteFuncaoEPI.sql");
	    // Link the EPI directly to the employee's function instead of going through TFPFCA
	    StringBuffer queDadosEPISql = queDadosEPI.getSqlBuf();
	    StringUtils.replaceString(", TFPFCA FCA", "", queDadosEPISql, true);
	    StringUtils.replaceString("AND FUN.CODCARGO = FCA.CODCARGO", "AND EPI.CODFUNCAO = FUN.CODFUNCAO", queDadosEPISql, true);
	    StringUtils.replaceString("AND EPI.CODFUNCAO = FCA.CODFUNCAO", "", queDadosEPISql, true);
	    StringBuffer queExisteFuncaoEPISql = queExisteFuncaoEPI.getSqlBuf();
	    StringUtils.replaceString(", TFPFCA FCA", "", queExisteFuncaoEPISql, true);
	    StringUtils.replaceString("AND FUN.CODCARGO = FCA.CODCARGO", "AND EPI.CODFUNCAO = FUN.CODFUNCAO", queExisteFuncaoEPISql, true);
	    StringUtils.replaceString("AND EPI.CODFUNCAO = FCA.CODFUNCAO", "", queExisteFuncaoEPISql, true);
	    queExisteFuncaoEPI.setNamedParameter("CODEMP", params.codEmp);
	    queExisteFuncaoEPI.setNamedParameter("CODPROD", params.codProd);
	    queExisteFuncaoEPI.setNamedParameter("CODFUNC", params.codFunc);
	    // The function check runs before the cost-center query, so the error tells apart an EPI
	    // missing for the function from one missing for the cost center.
	    ResultSet rs = queExisteFuncaoEPI.executeQuery();
	    if (!rs.next()) {
		StringBuffer msg = new StringBuffer();
		msg.append("E.P.I: ");
		msg.append(params.codProd);
		msg.append(" n\u00e3o foi cadastrado para a fun\u00e7\u00e3o do funcion\u00e1rio: ");
		msg.append(params.codFunc);
		msg.append(". ");
		// The "will not be applied" notice is added only outside confirmation.
		if (!params.confirmando)
		    msg.append("Altera\u00e7\u00e3o da Requisi\u00e7\u00e3o n\u00e3o ser\u00e1 efetivada.");
		throw new IllegalStateException(msg.toString());
	    }
	    queDadosEPI.setNamedParameter("CODEMP", params.codEmp);
	    queDadosEPI.setNamedParameter("CODPROD", params.codProd);
	    queDadosEPI.setNamedParameter("CODFUNC", params.codFunc);
	    queDadosEPI.setNamedParameter("CODCENCUS", params.codCenCus);
	    rs = queDadosEPI.executeQuery();
	    if (!rs.next()) {
		StringBuffer msg = new StringBuffer();
		msg.append("E.P.I: ");
		msg.append(params.codProd);
		msg.append(" n\u00e3o foi cadastrado para o Centro de Resultado: ");
		msg.append(MGEUtils.applyMask(MGEUtils.getMascaraPorParametro("mge.mascara.centro.resultado"), params.codCenCus));
		msg.append(". ");
		if (!params.confirmando)
		    msg.append("Altera\u00e7\u00e3o da Requisi\u00e7\u00e3o n\u00e3o ser\u00e1 efetivada.");
		throw new IllegalStateException(msg.toString());
	    }
	    // Validity days and the return requirement come from the first matching row and feed
	    // validarDevolucaoEPI.
	    params.diasValidade = rs.getBigDecimal("DIASVALIDADE");
	    params.exigeDevolucao = "S".equals(rs.getString("EXIGEDEVOLUCAO"));
	} finally {
	    JdbcWrapper.closeSession(jdbcWrapper);
	}
    }

    /**
     * The status returned by loadNotaVO is compared with a fresh read from TGFCAB. Any difference
     * throws the "confirmed while typing" message, not only a change to confirmed.
     */
    public static void validarNotaConfirmada(BigDecimal nuNota) throws Exception {
	CabecalhoNotaVO notaVO = loadNotaVO(nuNota);
	JdbcWrapper jdbcWrapper = null;
	try {
	    jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
	    jdbcWrapper.openSession();
	    StringBuffer buf = new StringBuffer("SELECT STATUSNOTA FROM TGFCAB WHERE NUNOTA = ?");
	    PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
	    ps.setBigDecimal(1, notaVO.getNUNOTA());
	    ResultSet rs = ps.executeQuery();
	    if (rs.next()) {
		String statusNota = rs.getString(1);
		if (!statusNota.equals(notaVO.getSTATUSNOTA()))
		    throw new IllegalStateException("A nota foi CONFIRMADA enquanto voc\u00ea digitava.");
	    } else {
		throw new IllegalStateException("Nota n\u00e3o encontrada.");
	    }
	} finally {
	    JdbcWrapper.closeSession(jdbcWrapper);
	}
    }

    public static void validaAlteracaoCupom(DynamicVO cabVO, DynamicVO topVO) throws Exception {
	if (ehCupomFiscal(cabVO, topVO))
	    throw new Exception("N\u00e3o \u00e9 permitido a altera\u00e7\u00e3o de cupom fiscal pela Central.");
    }

    public static void validaGeracaoCupom(DynamicVO cabVO, DynamicVO topVO) throws Exception {
	boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE);
	boolean aprovando = JapeSession.getPropertyAsBoolean("CabecalhoNota.aprovando.nota", Boolean.FALSE);
	// During approval or confirmation the check is bypassed. Otherwise a fiscal receipt requires
	// TIPMOV "Z".
	if (!aprovando && !confirmando && ehCupomFiscal(cabVO, topVO) && !"Z".equals(cabVO.asString("TIPMOV")))
	    throw new Exception("Cupom fiscal s\u00f3 pode ser gerado por pedido de venda.");
    }

    /**
     * Item quantities are kept as doubles and compared with exactly 0.0 by the discount
     * validation.
     */
    public static class ResumoItensNota {
	private double qtdMPs;
	private double qtdProdutos;
	private double qtdServicos;

	public double getQtdMPs() {
	    return qtdMPs;
	}

	public double getQtdProdutos() {
	    return qtdProdutos;
	}

	public double getQtdServicos() {
	    return qtdServicos;
	}

	public void setQtdMPs(double qtdMPs) {
	    this.qtdMPs = qtdMPs;
	}

	public void setQtdProdutos(double qtdProdutos) {
	    this.qtdProdutos = qtdProdutos;
	}

	public void setQtdServicos(double qtdServicos) {
	    this.qtdServicos = qtdServicos;
	}
    }

}
