/*
 * Reverses the settlement of a financial title and, when asked, moves the reversed amounts back
 * onto open titles. estornarTitulo checks permissions, card-invoice and settlement dependencies,
 * then picks one of three paths: a returned cheque (estornoDevolucao), an advance settlement
 * (estornoAntecipacaoBaixa), or the regular path through the title's bank movement. The regular
 * path calls preparaEstorno, which calls prepararRecomposicao to fill recomposicaoEstorno and
 * nuAcerto; efetuaRecomposicao then reads both, so it must run after preparaEstorno on the same
 * instance. estornarCredACompensar records the titles it reopens in financeirosEstornados and sets
 * ajustouEstornoCredACompensar, which tells estornarTitulo whether to skip its own final
 * adjustment.
 */
package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.AcertoFreteVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.RelacionamentoCobrancaVO;
import br.com.meldaria.modelcore.financeiro.util.CalculoValorPresente;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.helper.CaixaHelper;
import br.com.meldaria.modelcore.helper.CivilHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FinanceiroHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.FinderException;

import org.jdom.Element;

/**
 * implementa que realiza o estorno de títulos financeiros, também responsável por realizar a recomposição de títulos originais no caso de títulos
 * tenha sido originado de um reparcelamento/negociação.
 */
public class EstornoHelper implements Serializable{
	
	/**
	 * Resource against which the Estorno, EstornoRec and EstornoDes permissions are checked when
	 * the caller passes no resource or passes the cargo-order settlement resource.
	 */
	private static final String RESOURCE_ID_MOVIMENTACAO_FINANCEIRA = "br.com.meldaria.fin.cad.movimentacaoFinanceira";
	/**
	 * Never used in a permission lookup itself: estornarTitulo replaces it with the movement
	 * resource before any check.
	 */
	private static final String RESOURCE_ID_ACERTO_ORDEM_CARGA = "br.com.meldaria.fin.mov.AcertoOrdemCarga";
	
	/**
	 * Settlement number found by prepararRecomposicao for type 'P' settlements; reset to zero
	 * there and read by efetuaRecomposicao. It stays null until prepararRecomposicao has run.
	 */
	private BigDecimal nuAcerto;
	/**
	 * ComposicaoRetorno entries built by prepararRecomposicao and consumed by efetuaRecomposicao
	 * and isRecomposicao. It is only ever appended to, so a second preparation on the same
	 * instance adds to the entries from the first.
	 */
	private Collection recomposicaoEstorno;
	/**
	 * Value object of the reversed title most recently loaded in efetuaRecomposicao; its amounts
	 * are added into the destination title after the reversed row is removed.
	 */
	private DynamicVO financeiroAntVO;
	/**
	 * Facade used by every helper method here; estornarTitulo and validaFaturaCartao also receive
	 * a facade parameter that shadows it inside their own bodies.
	 */
	private EntityFacade dwfEntityFacade;
	/**
	 * Result of the last FinanceiroUtils.ajustarEstornoCredACompensar call in
	 * estornarCredACompensar. When true, estornarTitulo skips FinanceiroUtils.ajustarEstorno. It
	 * is reset only when estornarCredACompensar starts.
	 */
	private boolean ajustouEstornoCredACompensar;
	/**
	 * NUFIN of every title reopened by estornarCredACompensar, in processing order;
	 * removerTransferenciaCheque walks this list.
	 */
	private Collection<BigDecimal> financeirosEstornados;

	/**
	 * The facade given here is the one all helper methods use. Both collections start empty, so
	 * isRecomposicao is false until prepararRecomposicao finds a destination title.
	 */
	public EstornoHelper(EntityFacade dwfEntityFacade) {
		this.dwfEntityFacade = dwfEntityFacade;
		recomposicaoEstorno = new ArrayList();
		financeirosEstornados = new ArrayList();
	}

	/**
	 * Utilizado por outras implementações para consultar os financeiros que foram estornados pela classe no estorno de um crédito a compensar.
	 */
	public Collection<BigDecimal> getFinanceirosEstornados() {
		// Returns the live list rather than a copy, so callers see titles added by later calls on
		// the same instance.
		return financeirosEstornados;
	}

	/**
	 * realiza o estorno de um título financeiro.
	 * 
	 * @param authInfo informações de autenticação do usuário logado
	 * @param dwfEntityFacade implementação de acesso ao DWF através de objetos DynamicVO
	 * @param jdbcWrapper conexão usada na consulta dos títulos renegociados
	 * @param params parâmetros do estorno: o número único (TGFFIN.NUFIN) do título; 'recompoe' para recompor os títulos originais (no caso de uma
	 *            renegociação); 'todosAntecipacao' para estornar todos os títulos referentes à antecipação; e o ID do recurso (tela) de onde a função
	 *            está sendo invocada. Quando o recurso é nulo ou igual a RESOURCE_ID_ACERTO_ORDEM_CARGA, é usado RESOURCE_ID_MOVIMENTACAO_FINANCEIRA.
	 * 
	 * @throws Exception
	 */
	public void estornarTitulo(AuthenticationInfo authInfo, EntityFacade dwfEntityFacade, JdbcWrapper jdbcWrapper, EstornoParam params) throws Exception {
		// The enclosing class reads the nested class's private fields directly. nuFin must already
		// be set, because getEstornoParam never fills it.
		BigDecimal nuFin = params.nuFin;
		boolean recompoe = params.recompoe;
		boolean todosAntecipacao = params.todosAntecipacao;
		String resourceID = params.resourceID;
		boolean ignorarValidacaoUsuarioCaixa = params.ignorarValidacaoUsuarioCaixa;
		BigDecimal contaParaCaixaAberto = params.contaParaCaixaAberto;
		
		// estornarCredACompensar later reads usuario_logado with getRequiredProperty, so calling
		// it without this step first fails.
		JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());
		// Marks the JAPE session as reversing. efetuaRecomposicao saves and restores this flag
		// around each title it deletes.
		JapeSession.putProperty("mov.financeiro.estornando",Boolean.TRUE);
		JapeSession.putProperty("ignorar.validacao.usuario.caixa", ignorarValidacaoUsuarioCaixa);
		JapeSession.putProperty("conta.para.caixa.aberto", contaParaCaixaAberto);

		// Example: resourceID null becomes the movement resource; any other non-null ID is kept
		// and checked as given.
		if (resourceID == null || resourceID.equals(RESOURCE_ID_ACERTO_ORDEM_CARGA)) {
			resourceID = RESOURCE_ID_MOVIMENTACAO_FINANCEIRA;
		}

		// Loaded through the facade parameter, not the field. The title's RECDESP, NUBCO, NUDEV
		// and NURENEG drive every branch below.
		FinanceiroVO tituloEstornoVO = (FinanceiroVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", nuFin, FinanceiroVO.class);

		// The type-specific permissions are consulted only when the general Estorno permission is
		// missing.
		if(!new MGEAuthorizationManager().possuiAcesso(resourceID, "Estorno", authInfo.getUserID())) {
			// Example: a revenue title (RECDESP 1) needs EstornoRec and an expense (RECDESP -1)
			// needs EstornoDes. A RECDESP with any other value passes without either check.
			if (tituloEstornoVO.getRECDESP().intValue() == 1 && !new MGEAuthorizationManager().possuiAcesso(resourceID, "EstornoRec", authInfo.getUserID())) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E01772", new Exception("Usuário não tem permissão para estornar títulos de Receita!"));
			} else if (tituloEstornoVO.getRECDESP().intValue() == -1 && !new MGEAuthorizationManager().possuiAcesso(resourceID, "EstornoDes", authInfo.getUserID())) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E01771", new Exception("Usuário não tem permissão para estornar títulos de Despesa!"));
			}
		}

		// A null NUBCO or NUDEV is treated as zero, so the branch tests below can compare with
		// zero safely.
		BigDecimal nuBco = BigDecimalUtil.getValue(tituloEstornoVO.getNUBCO(), BigDecimalUtil.ZERO_VALUE);
		BigDecimal nuDev = BigDecimalUtil.getValue(tituloEstornoVO.getNUDEV(), BigDecimalUtil.ZERO_VALUE);

		/*Verifica se o título é de antecipação*/
		FinanceiroUtils.Acerto acertoAntecipacao = FinanceiroUtils.verificaAntecipacao(tituloEstornoVO.getNUFIN(), dwfEntityFacade);

		// Throws when a later card invoice exists for the same partner; it runs before any data is
		// changed.
		validaFaturaCartao(tituloEstornoVO, dwfEntityFacade);

		// Only titles without a bank movement get the settlement-dependency check. It throws if
		// any AcertoFrete row references the title.
		if (nuBco.intValue() == 0) {
			validarEstornoAcerto(tituloEstornoVO.getNUFIN());
		}

		// Example: NUBCO 0 and NUDEV 8 take the returned-cheque path. NUBCO 0 and NUDEV 0 fall
		// through to the advance test and then to the regular path.
		if (nuBco.intValue() == 0 && nuDev.intValue() != 0) { // devolução de cheque
			estornoDevolucao(nuDev);
		} else if (acertoAntecipacao != null) {
			// A zero NUFIN makes the advance query match every type 'C' row of the settlement, not
			// just this title.
			if(todosAntecipacao) {
				estornoAntecipacaoBaixa(BigDecimal.ZERO, acertoAntecipacao.acerto);
			} else {
				estornoAntecipacaoBaixa(tituloEstornoVO.getNUFIN(), acertoAntecipacao.acerto);
			}
		} else {
			// The newest settlement row decides the case: rows are ordered by change time and then
			// by type, both descending, and only the first is examined.
			FinderWrapper finder = new FinderWrapper("AcertoFrete", "this.NUFIN = ?", new Object[] { nuFin });
			finder.setOrderBy("DHALTER DESC, TIPACERTO DESC");
			Collection acertos = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			if (!acertos.isEmpty()) {
				DynamicVO acertoVO = (DynamicVO) acertos.iterator().next();
				// A first row of type 'X' means the title generated a credit to compensate, which
				// must be undone before the bank movement is reversed.
				if ("X".equals(acertoVO.asString("TIPACERTO"))) {
					estornarCredACompensar(tituloEstornoVO, nuBco);
				}
			}
			// Passing false enables the check that the movement belongs to the open cash account.
			validarEstornoMovimentoCaixa(nuBco, false);
			// Besides validating the posting period and cheque transfers, this fills
			// recomposicaoEstorno and nuAcerto, which efetuaRecomposicao below needs.
			preparaEstorno(nuBco, authInfo.getUserID());
			// The monthly and daily tax records tied to this movement are removed before the
			// titles are reversed by NUBCO.
			FinanceiroUtils.removeImpostosMensais(nuBco);
			FinanceiroUtils.removeImpostosDiarios(nuBco);

			// The returned collection holds the titles as they were before reversal;
			// ajustarEstorno below receives it.
			Collection copyEstornos = FinanceiroUtils.estornoFinanceirosPorNubco(tituloEstornoVO.getNURENEG(), nuBco);

			// Recomposition runs before the NURENEG cleanup, so its second pass still sees the
			// renegotiation rows.
			if (recompoe) {
				efetuaRecomposicao(authInfo.getUserID());
			}
			// Example: NURENEG 57 counts rows with NURENEG 57 or -57; when exactly one is left,
			// its NURENEG is cleared, so no lone title keeps a renegotiation link.
			BigDecimal nuReneg = BigDecimalUtil.getValue(tituloEstornoVO.getNURENEG(), BigDecimalUtil.ZERO_VALUE);
			if (nuReneg.intValue() != 0) {
				StringBuffer buf = new StringBuffer("SELECT COUNT(1) AS CONT FROM TGFFIN FIN ");
				buf.append(" WHERE FIN.NURENEG IN (?, ?)");
				PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
				ps.setBigDecimal(1, nuReneg);
				ps.setBigDecimal(2, nuReneg.negate());
				ResultSet rs = ps.executeQuery();
				if (rs.next() && rs.getInt(1) == 1) {
					FinderWrapper finderFin = new FinderWrapper("Financeiro", null, "this.NURENEG IN (?, ?)", new Object[] { nuReneg, nuReneg.negate() });
					Iterator iteFin = dwfEntityFacade.findByDynamicFinder(finderFin).iterator();
					while (iteFin.hasNext()) {
						PersistentLocalEntity entity = (PersistentLocalEntity) iteFin.next();
						FinanceiroVO vo = (FinanceiroVO) ((DynamicVO) entity.getValueObject()).wrapInterface(FinanceiroVO.class);
						vo.setNURENEG(null);
						entity.setValueObject(vo);
					}
				}
			}

			// Skipped when estornarCredACompensar has already adjusted the reversal, so the
			// adjustment is not applied twice.
			if (!isAjustouEstornoCredACompensar()) {
				FinanceiroUtils.ajustarEstorno(nuBco, dwfEntityFacade, copyEstornos);
			}

		}

	}

	/**
	 * Recompõe os títulos de destino a partir dos títulos em estorno levantados em prepararRecomposicao, transferindo acertos, impostos, comissões e
	 * relacionamentos de cobrança e somando os valores do título em estorno ao título de destino.
	 * 
	 * @throws MGEModelException
	 */
	public void efetuaRecomposicao(BigDecimal codUsu) throws MGEModelException, Exception {

		// Uses its own JDBC session, always closed in the finally block. Any exception is rethrown
		// through MGEModelException.throwMe.
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			CallableStatement stpSetRecomp = null;
			Connection connection = jdbc.getConnection();
			// One prepared call is reused for every pair; each execution is bound to the reversed
			// title and its destination.
			stpSetRecomp = connection.prepareCall("{call STP_SET_RECOMPOSICAO(?,?)}");

			// Depends on prepararRecomposicao having run: without it the list is empty and nothing
			// below happens.
			Iterator ite = recomposicaoEstorno.iterator();
			while (ite.hasNext()) {
				ComposicaoRetorno recomp = (ComposicaoRetorno) ite.next();
				// Stops the whole recomposition at the first reversed title that belongs to a
				// returned cheque. Pairs handled earlier in the loop have already been processed.
				if (FinanceiroHelper.validarExclusaoDevolucaoCheque(recomp.tituloEmEstorno)) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E01773", new Exception(
							"O título em estorno pertence a uma devolução de cheque e por isso não é possível realizar a recomposição do mesmo."));
				}
				stpSetRecomp.setBigDecimal(1, recomp.tituloEmEstorno);
				stpSetRecomp.setBigDecimal(2, recomp.tituloDestino);
				stpSetRecomp.execute();

				// Removes the reversed title's type 'P' row of the settlement prepararRecomposicao
				// matched, before the remaining settlement rows are moved to the destination.
				FinderWrapper finderVariosTit = new FinderWrapper("AcertoFrete", null, "this.NUFIN = ? AND this.TIPACERTO = 'P' AND this.NUACERTO = ?",
						new Object[] { recomp.getTituloEmEstorno(), nuAcerto });
				dwfEntityFacade.removeByCriteria(finderVariosTit);

				// Every remaining settlement row of the reversed title, and every row whose
				// NUFINORIG points to it, is repointed to the destination title.
				FinderWrapper finderTGFFREnuFim = new FinderWrapper("AcertoFrete", null, "this.NUFIN = ?", recomp.getTituloEmEstorno());
				Iterator iteFRE = dwfEntityFacade.findByDynamicFinder(finderTGFFREnuFim).iterator();
				while (iteFRE.hasNext()) {
					PersistentLocalEntity entity = (PersistentLocalEntity) iteFRE.next();
					AcertoFreteVO vo = (AcertoFreteVO) ((DynamicVO) entity.getValueObject()).wrapInterface(AcertoFreteVO.class);
					vo.setNUFIN(recomp.getTituloDestino());
					entity.setValueObject(vo);
				}

				FinderWrapper finderTGFFREnuOrig = new FinderWrapper("AcertoFrete", null, "this.NUFINORIG = ?", recomp.getTituloEmEstorno());
				Iterator updFreOrig = dwfEntityFacade.findByDynamicFinder(finderTGFFREnuOrig).iterator();
				while (updFreOrig.hasNext()) {
					PersistentLocalEntity entity = (PersistentLocalEntity) updFreOrig.next();
					AcertoFreteVO vo = (AcertoFreteVO) ((DynamicVO) entity.getValueObject()).wrapInterface(AcertoFreteVO.class);
					vo.setNUFINORIG(recomp.getTituloDestino());
					entity.setValueObject(vo);
				}

				// Taxes flagged with a monthly base are left out here; they are the ones
				// FinanceiroUtils.removeImpostosMensais handles.
				FinderWrapper finderImpAnt = new FinderWrapper("ImpostoFinanceiro", null,
						"this.NUFIN = ? AND CODIMP NOT IN ( SELECT CODIMP FROM TGFIMC WHERE CALCBASEMENSAL = 'S')", recomp.getTituloEmEstorno());
				Iterator iteImp = dwfEntityFacade.findByDynamicFinderAsVO(finderImpAnt).iterator();
				while (iteImp.hasNext()) {
					DynamicVO impVO = (DynamicVO) iteImp.next();
					FinderWrapper finderImp = new FinderWrapper("ImpostoFinanceiro", null, "this.NUFIN = ? AND this.CODIMP = ? AND this.TIPIMP = ?",
							new Object[] { recomp.getTituloDestino(), impVO.getProperty("CODIMP"), impVO.getProperty("TIPIMP") });
					Collection impFinanceiros = dwfEntityFacade.findByDynamicFinder(finderImp);
					// If the destination has no tax of the same code and type, a new tax row
					// copies base, value, rate and the typed flag.
					if (impFinanceiros.isEmpty()) {
						DynamicVO impFinanceiroVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ImpostoFinanceiro");
						impFinanceiroVO.setProperty("NUFIN", recomp.getTituloDestino());
						impFinanceiroVO.setProperty("CODIMP", impVO.getProperty("CODIMP"));
						impFinanceiroVO.setProperty("TIPIMP", impVO.getProperty("TIPIMP"));
						impFinanceiroVO.setProperty("BASE", impVO.getProperty("BASE"));
						impFinanceiroVO.setProperty("VALOR", impVO.getProperty("VALOR"));
						impFinanceiroVO.setProperty("ALIQUOTA", impVO.getProperty("ALIQUOTA"));
						impFinanceiroVO.setProperty("DIGITADO", impVO.getProperty("DIGITADO"));
						dwfEntityFacade.createEntity("ImpostoFinanceiro", (EntityVO) impFinanceiroVO);
					} else {
						// Otherwise base and value are added. Example: destination BASE 100 and
						// VALOR 5 plus reversed BASE 40 and VALOR 2 give BASE 140 and VALOR 7; the
						// rate stays unchanged.
						PersistentLocalEntity impEdit = (PersistentLocalEntity) impFinanceiros.iterator().next();
						DynamicVO impEditVO = (DynamicVO) impEdit.getValueObject();
						BigDecimal base = impEditVO.asBigDecimal("BASE");
						BigDecimal baseAnt = impVO.asBigDecimal("BASE");
						BigDecimal valor = impEditVO.asBigDecimal("VALOR");
						BigDecimal valorAnt = impVO.asBigDecimal("VALOR");
						impEditVO.setProperty("BASE", base.add(baseAnt));
						impEditVO.setProperty("VALOR", valor.add(valorAnt));
						impEdit.setValueObject((EntityVO) impEditVO);
					}
				}

				// Each commission originating from the reversed title is looked up by seller,
				// source note, NUFIN and type, and only the first match is rewritten to originate
				// from the destination.
				FinderWrapper finderComAnt = new FinderWrapper("ValorComissaoVendedor", null, "this.NUFINORIG = ?", recomp.getTituloEmEstorno());
				Iterator iteCom = dwfEntityFacade.findByDynamicFinderAsVO(finderComAnt).iterator();
				while (iteCom.hasNext()) {
					DynamicVO comissaoVO = (DynamicVO) iteCom.next();
					FinderWrapper finderCom = new FinderWrapper("ValorComissaoVendedor", null,
							"this.CODVEND = ? AND this.NUNOTAORIG = ? AND this.NUFIN = ? AND this.TIPO = ?", new Object[] { comissaoVO.getProperty("CODVEND"),
									comissaoVO.getProperty("NUNOTAORIG"), recomp.getTituloEmEstorno(), comissaoVO.getProperty("TIPO") });
					Collection comFinanceiros = dwfEntityFacade.findByDynamicFinder(finderCom);
					if (!comFinanceiros.isEmpty()) {
						PersistentLocalEntity comEdit = (PersistentLocalEntity) comFinanceiros.iterator().next();
						DynamicVO comFinanceiroVO = (DynamicVO) comEdit.getValueObject();
						comFinanceiroVO.setProperty("NUFINORIG", recomp.getTituloDestino());
						comFinanceiroVO.setProperty("CODVEND", comissaoVO.getProperty("CODVEND"));
						comFinanceiroVO.setProperty("VLRCOM", comissaoVO.getProperty("VLRCOM"));
						comFinanceiroVO.setProperty("NUFIN", comissaoVO.getProperty("NUFIN"));
						comFinanceiroVO.setProperty("TIPO", comissaoVO.getProperty("TIPO"));

						comEdit.setValueObject((EntityVO) comFinanceiroVO);

					}

				}

				// Any returned-cheque rows found are relinked, with NUFINANT set to the reversed
				// title and NUFINNOVO to the destination.
				FinderWrapper finderTGFMdc = new FinderWrapper("DevolucaoCheque", null, "this.NUFINREC  = ? AND this.NUFINREC = ?", new Object[] { recomp.getTituloDestino(),
						recomp.getTituloEmEstorno() });
				Collection tgfMdc = dwfEntityFacade.findByDynamicFinder(finderTGFMdc);
				for (Iterator iteTGFMdc = tgfMdc.iterator(); iteTGFMdc.hasNext();) {
					PersistentLocalEntity tgfMdcEdit = (PersistentLocalEntity) iteTGFMdc.next();
					DynamicVO tgfMdcVO = (DynamicVO) tgfMdcEdit.getValueObject();
					tgfMdcVO.setProperty("NUFINANT", recomp.getTituloEmEstorno());
					tgfMdcVO.setProperty("NUFINNOVO", recomp.getTituloDestino());
					tgfMdcEdit.setValueObject((EntityVO) tgfMdcVO);
				}

				// Only collection relationships whose NUREL the destination lacks are moved, so
				// the destination never ends up with two rows for the same NUREL.
				FinderWrapper finderTGFREF = new FinderWrapper("RelacionamentoCobranca", null, "this.NUFIN = ? AND NOT EXISTS " + "(SELECT 1 FROM TGFREF R "
						+ "WHERE R.NUFIN = ? AND R.NUREL = this.NUREL)", new Object[] { recomp.getTituloEmEstorno(), recomp.getTituloDestino() });
				Iterator iteREF = dwfEntityFacade.findByDynamicFinder(finderTGFREF).iterator();
				while (iteREF.hasNext()) {
					PersistentLocalEntity entity = (PersistentLocalEntity) iteREF.next();
					RelacionamentoCobrancaVO vo = (RelacionamentoCobrancaVO) ((DynamicVO) entity.getValueObject()).wrapInterface(RelacionamentoCobrancaVO.class);
					vo.setNUFIN(recomp.getTituloDestino());
					entity.setValueObject(vo);
				}

				// Whatever is still linked to the reversed title at this point duplicates a
				// relationship the destination already had, and is deleted.
				finderTGFREF = new FinderWrapper("RelacionamentoCobranca", null, "this.NUFIN = ?", recomp.getTituloEmEstorno());
				dwfEntityFacade.removeByCriteria(finderTGFREF);

				DynamicVO atualizaItemFaturaCartaoVO = null;
				// If the reversed title no longer exists, the FinderException is swallowed:
				// card-item handling and the deletion are skipped and the summing below proceeds.
				try {
					PersistentLocalEntity entity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[] { recomp.getTituloEmEstorno() });
					// Kept in the field so the summing below can read it after the row itself has
					// been removed.
					financeiroAntVO = (DynamicVO) entity.getValueObject();
					/*
					 * O item da fatura de cartao referencia o NUFIN do titulo em estorno. Guarda-se uma copia do item, que e removido aqui e recriado
					 * para o titulo de destino ao final da recomposicao.
					 */
					if (financeiroAntVO.asBigDecimal("VLRFATCARTAO") != null) {
						Collection<DynamicVO> itemFaturaCartao = dwfEntityFacade
								.findByDynamicFinderAsVO(new FinderWrapper("ItemFaturaCartao", " this.NUFIN = " + financeiroAntVO.asBigDecimal("NUFIN")));
						if (!itemFaturaCartao.isEmpty()) {
							DynamicVO itemFaturaCartaoVO = itemFaturaCartao.iterator().next();
							// The clone keeps the card item's data after removal, so it can be
							// recreated for the destination once that title is saved.
							atualizaItemFaturaCartaoVO = itemFaturaCartaoVO.buildClone();

							PersistentLocalEntity entityItemFatura = dwfEntityFacade.findEntityByPrimaryKey("ItemFaturaCartao",
									new Object[] { itemFaturaCartaoVO.asBigDecimal("NUFTC"), itemFaturaCartaoVO.asBigDecimal("NUFIN") });
							entityItemFatura.remove();
						}
					}
					// Removes the present-value integration of the reversed title before the title
					// row is deleted.
					CalculoValorPresente.removeIntegracaoFin(financeiroAntVO);
					// Saves the current flag and forces it to TRUE for the deletion, then restores
					// the saved value after it.
					boolean ehEstornoOld = (Boolean)JapeSession.getProperty("mov.financeiro.estornando",Boolean.FALSE);
					JapeSession.putProperty("mov.financeiro.estornando",Boolean.TRUE);
					try {
						// The skip-validation procedure is switched on only for the delete, and
						// the finally block switches it off even when the delete throws.
						ignorarValidacaoEstornoMovimentoCaixa(true);
						entity.remove();
					} finally {
						ignorarValidacaoEstornoMovimentoCaixa(false);
					}
					JapeSession.putProperty("mov.financeiro.estornando",ehEstornoOld);
				} catch (javax.ejb.FinderException sqle) {
				}

				// The destination title must exist; a FinderException here is not caught and
				// aborts the recomposition.
				PersistentLocalEntity estRecompoe = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[] { recomp.getTituloDestino() });
				DynamicVO estRecompoeVO = (DynamicVO) estRecompoe.getValueObject();

				// Example: destination VLRDESDOB 300 plus reversed 200 gives 500. Null amounts
				// count as zero on both sides.
				estRecompoeVO.setProperty("VLRDESDOB", estRecompoeVO.asBigDecimalOrZero("VLRDESDOB").add(financeiroAntVO.asBigDecimalOrZero("VLRDESDOB")));
				// When this boolean core parameter is true the exchange variation is summed;
				// otherwise both foreign-currency variation and settled amounts are reset to zero.
				if ((Boolean) MGECoreParameter.getParameter("fin.utiliza.sankhyacivil")) {
					estRecompoeVO.setProperty("VLRVARCAMBIAL", estRecompoeVO.asBigDecimalOrZero("VLRVARCAMBIAL").add(financeiroAntVO.asBigDecimalOrZero("VLRVARCAMBIAL")));
				} else {
					estRecompoeVO.setProperty("VLRVARCAMBIAL", BigDecimal.ZERO);
					estRecompoeVO.setProperty("VLRMOEDABAIXA", BigDecimal.ZERO);
				}

				// These fields are replaced rather than summed: currency amount and user come from
				// the reversed title, the settled value is zeroed and the change time is now.
				estRecompoeVO.setProperty("VLRMOEDA", financeiroAntVO.asBigDecimalOrZero("VLRMOEDA"));
				estRecompoeVO.setProperty("VLRBAIXA", BigDecimalUtil.ZERO_VALUE);
				estRecompoeVO.setProperty("CODUSU", financeiroAntVO.asBigDecimalOrZero("CODUSU"));
				estRecompoeVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
				estRecompoeVO.setProperty("VLRDESC", estRecompoeVO.asBigDecimalOrZero("VLRDESC").add(financeiroAntVO.asBigDecimalOrZero("VLRDESC")));
				estRecompoeVO.setProperty("VLRJURO", estRecompoeVO.asBigDecimalOrZero("VLRJURO").add(financeiroAntVO.asBigDecimalOrZero("VLRJURO")));
				estRecompoeVO.setProperty("VLRMULTA", estRecompoeVO.asBigDecimalOrZero("VLRMULTA").add(financeiroAntVO.asBigDecimalOrZero("VLRMULTA")));
				estRecompoeVO.setProperty("VLRDESCEMBUT", estRecompoeVO.asBigDecimalOrZero("VLRDESCEMBUT").add(financeiroAntVO.asBigDecimalOrZero("VLRDESCEMBUT")));
				estRecompoeVO.setProperty("VLRJUROEMBUT", estRecompoeVO.asBigDecimalOrZero("VLRJUROEMBUT").add(financeiroAntVO.asBigDecimalOrZero("VLRJUROEMBUT")));
				estRecompoeVO.setProperty("VLRMULTAEMBUT", estRecompoeVO.asBigDecimalOrZero("VLRMULTAEMBUT").add(financeiroAntVO.asBigDecimalOrZero("VLRMULTAEMBUT")));
				estRecompoeVO.setProperty("VLRVENDOR", estRecompoeVO.asBigDecimalOrZero("VLRVENDOR").add(financeiroAntVO.asBigDecimalOrZero("VLRVENDOR")));
				estRecompoeVO.setProperty("VLRIRF", estRecompoeVO.asBigDecimalOrZero("VLRIRF").add(financeiroAntVO.asBigDecimalOrZero("VLRIRF")));
				estRecompoeVO.setProperty("VLRISS", estRecompoeVO.asBigDecimalOrZero("VLRISS").add(financeiroAntVO.asBigDecimalOrZero("VLRISS")));
				estRecompoeVO.setProperty("BASEICMS", estRecompoeVO.asBigDecimalOrZero("BASEICMS").add(financeiroAntVO.asBigDecimalOrZero("BASEICMS")));
				estRecompoeVO.setProperty("ALIQICMS", estRecompoeVO.asBigDecimalOrZero("ALIQICMS").add(financeiroAntVO.asBigDecimalOrZero("ALIQICMS")));
				estRecompoeVO.setProperty("DESPCART", estRecompoeVO.asBigDecimalOrZero("DESPCART").add(financeiroAntVO.asBigDecimalOrZero("DESPCART")));
				estRecompoeVO.setProperty("VLRINSS", estRecompoeVO.asBigDecimalOrZero("VLRINSS").add(financeiroAntVO.asBigDecimalOrZero("VLRINSS")));
				estRecompoeVO.setProperty("VLRPROV", estRecompoeVO.asBigDecimalOrZero("VLRPROV").add(financeiroAntVO.asBigDecimalOrZero("VLRPROV")));
				estRecompoeVO.setProperty("CARTAODESC", estRecompoeVO.asBigDecimalOrZero("CARTAODESC").add(financeiroAntVO.asBigDecimalOrZero("CARTAODESC")));
				estRecompoeVO.setProperty("VLRJURONEGOC", estRecompoeVO.asBigDecimalOrZero("VLRJURONEGOC").add(financeiroAntVO.asBigDecimalOrZero("VLRJURONEGOC")));
				estRecompoeVO.setProperty("VLRMULTANEGOC", estRecompoeVO.asBigDecimalOrZero("VLRMULTANEGOC").add(financeiroAntVO.asBigDecimalOrZero("VLRMULTANEGOC")));
				estRecompoeVO.setProperty("M2", estRecompoeVO.asBigDecimalOrZero("M2").add(financeiroAntVO.asBigDecimalOrZero("M2")));
				// The destination must have no bank slip number, payment line or barcode, because
				// the reversed title's values overwrite them next. The check comes after the
				// amounts are set on the value object but before setValueObject is called.
				if (estRecompoeVO.asString("NOSSONUM") != null || estRecompoeVO.asString("LINHADIGITAVEL") != null || estRecompoeVO.asString("CODIGOBARRA") != null) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E01774", new Exception("O título (Nro. Único: " + recomp.getTituloDestino()
							+ ") em aberto que será usado na recomposição tem os campos 'Nosso Número' e/ou 'Linha Dig. Receb.' e/ou 'Cód. Barras Receb.' já preenchidos. Para prosseguir com o estorno utilizando a recomposição é necessário que esses campos estejam limpos."));
				}

				// Due dates are also taken from the reversed title, so the reopened amount keeps
				// its original schedule.
				estRecompoeVO.setProperty("NOSSONUM", financeiroAntVO.asString("NOSSONUM"));
				estRecompoeVO.setProperty("LINHADIGITAVEL", financeiroAntVO.asString("LINHADIGITAVEL"));
				estRecompoeVO.setProperty("CODIGOBARRA", financeiroAntVO.asString("CODIGOBARRA"));
				estRecompoeVO.setProperty("DTVENC", financeiroAntVO.getProperty("DTVENC"));
				estRecompoeVO.setProperty("DTVENCINIC", financeiroAntVO.getProperty("DTVENCINIC"));
				// A bank slip number carried over by prepararRecomposicao overrides the one just
				// copied from the reversed title.
				if (StringUtils.getEmptyAsNull(recomp.getNossoNum()) != null) {
					estRecompoeVO.setProperty("NOSSONUM", recomp.getNossoNum());
					if (StringUtils.getEmptyAsNull(recomp.getHistorico()) != null) {
						estRecompoeVO.setProperty("HISTORICO", recomp.getNossoNum());
					} else if ("Diferença não recebida em pagto bancário".equals(estRecompoeVO.asString("HISTORICO"))) {
						estRecompoeVO.setProperty("HISTORICO", "");
					} else {
						estRecompoeVO.setProperty("HISTORICO", estRecompoeVO.asString("HISTORICO"));
					}
				} else if (StringUtils.getEmptyAsNull(recomp.getHistorico()) != null) {
					// Without a carried bank slip number, a carried history replaces the
					// destination's history.
					estRecompoeVO.setProperty("HISTORICO", recomp.getHistorico());
				}
				// Only now is the destination written, in a single update that includes all the
				// sums and copied fields.
				estRecompoe.setValueObject((EntityVO) estRecompoeVO);
				// Same core parameter as above; the extra history record is written only after the
				// destination is saved.
				if ((Boolean) MGECoreParameter.getParameter("fin.utiliza.sankhyacivil")) {
					CivilHelper.histFinanceiro(estRecompoeVO);
				}

				//Atualiza o item da fatura de cartao de credito a partir do objeto utilizado no trecho anterior.
				if(atualizaItemFaturaCartaoVO != null){					
					// The cloned card item is recreated pointing at the destination NUFIN, and
					// clearReferences is called before it is created as a new entity.
					atualizaItemFaturaCartaoVO.setProperty("NUFIN", estRecompoeVO.asBigDecimal("NUFIN"));
					atualizaItemFaturaCartaoVO.clearReferences();
					dwfEntityFacade.createEntity("ItemFaturaCartao", (EntityVO) atualizaItemFaturaCartaoVO);
				}
				// Updates the present-value postings from the destination's new amounts.
				CalculoValorPresente.alteraVlrLancTCBINT(estRecompoeVO);
			}

			// Both statements are prepared once and reused for every pair in the second pass.
			PreparedStatement psReneg = jdbc.getPreparedStatement("SELECT COUNT(1) AS CONT FROM TGFFIN FIN WHERE FIN.NURENEG IN (?, ?)");
			PreparedStatement psAcerto = jdbc.getPreparedStatement("SELECT COUNT(1) AS QTD, MIN(NUFIN) AS NUFIN FROM TGFFRE FRE WHERE FRE.NUACERTO = ? AND FRE.TIPACERTO = 'P'");

			ResultSet rs;
			Iterator ite1 = recomposicaoEstorno.iterator();
			while (ite1.hasNext()) {
				ComposicaoRetorno recomp = (ComposicaoRetorno) ite1.next();
				// Example: NuReneg 12 with exactly one row carrying NURENEG 12 or -12 deletes the
				// bank movement whose key is 12. A missing movement is ignored.
				if (recomp.getNuReneg() != null) {
					psReneg.setBigDecimal(1, recomp.getNuReneg());
					psReneg.setBigDecimal(2, recomp.getNuReneg().negate());
					rs = psReneg.executeQuery();
					if (rs.next() && rs.getInt(1) == 1) {
						try {
							PersistentLocalEntity entity = dwfEntityFacade.findEntityByPrimaryKey("MovimentoBancario", recomp.getNuReneg());
							entity.remove();
						} catch (FinderException sqle) {
						}
					}
					rs.close();
				}
				// nuAcerto is the field set by prepararRecomposicao. When exactly one type 'P' row
				// of that settlement is left, it is removed as well.
				if (nuAcerto.intValue() != 0) {
					psAcerto.setBigDecimal(1, nuAcerto);
					ResultSet rsAcerto = psAcerto.executeQuery();
					if (rsAcerto.next()) {
						if (rsAcerto.getInt(1) == 1) {
							FinderWrapper removeTgfFre = new FinderWrapper("AcertoFrete", null, "this.NUACERTO = ? AND this.TIPACERTO = 'P'", nuAcerto);
							dwfEntityFacade.removeByCriteria(removeTgfFre);
						}
					}
					rsAcerto.close();
				}
			}
		} catch (Exception e) {
			// Wraps any failure, including the SKError thrown above, as an MGEModelException.
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

	}

	/**
	 * Runs on a separate JDBC session and passes 'S' to enable or 'N' to disable. A SQLException
	 * is printed and not rethrown, so the caller keeps going.
	 */
	private void ignorarValidacaoEstornoMovimentoCaixa(boolean ignorar) {
		JdbcWrapper jdbc = null;
		CallableStatement cstm = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			Connection conn = jdbc.getConnection();
			cstm = conn.prepareCall("{call STP_V_IGNORE_VALID_EST_MOV(?)}");
			cstm.setString(1, (ignorar?"S":"N"));
			cstm.execute();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			JdbcUtils.closeStatement(cstm);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Writes one cash movement per title of the returned cheque, with RECDESP negated. Example: a
	 * revenue title (1) is written as -1, using its settled value VLRBAIXA.
	 */
	public void estornarMovimentoCaixaDevolucao(BigDecimal numDev) throws Exception {
		Collection financeiros = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("Financeiro", " this.NUDEV = ? ", new Object[] { numDev }));
		Iterator ite = financeiros.iterator();
		while (ite.hasNext()) {
			DynamicVO financeiroVO = (DynamicVO) ite.next();
			CaixaHelper.gravarMovimentoCaixa(financeiroVO.asBigDecimal("NUFIN"), financeiroVO.asBigDecimal("RECDESP").negate(), BigDecimal.ZERO, "F",
					financeiroVO.asBigDecimal("VLRBAIXA"), AuthenticationInfo.getCurrent().getUserID());
		}
	}

	/**
	 * The cash steps run only when the logged user has an open cash. The devolution flag skips the
	 * check that the movement is from the cash's own account.
	 */
	public void estornoDevolucao(BigDecimal nuDev) throws Exception {
		BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
		DynamicVO caixaVO = CaixaHelper.getVOCaixaAberto(codUsuLogado);
		if (caixaVO != null) {
			validarEstornoMovimentoCaixa(nuDev, true);
			// This runs before the loop below zeroes VLRBAIXA, because the cash movement reads
			// that value.
			estornarMovimentoCaixaDevolucao(nuDev);
		}
		// Each title of the returned cheque is reopened: settlement fields are reset, the logged
		// user is recorded as the reversing user, and NUDEV is cleared so it no longer points to
		// the devolution.
		Collection financeiros = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUDEV = ? ", new Object[] { nuDev }));
		Iterator iterator = financeiros.iterator();
		while (iterator.hasNext()) {
			PersistentLocalEntity financeiroLocalEntity = (PersistentLocalEntity)iterator.next();
			DynamicVO financeiroVO = (DynamicVO) financeiroLocalEntity.getValueObject();
			financeiroVO.setProperty("CODEMPBAIXA", financeiroVO.asBigDecimal("CODEMP"));
			financeiroVO.setProperty("CODTIPOPERBAIXA", BigDecimal.ZERO);
			financeiroVO.setProperty("DHTIPOPERBAIXA", TimeUtils.buildTimestamp("01/01/1998 00:00:00"));
			financeiroVO.setProperty("DHBAIXA", null);
			financeiroVO.setProperty("VLRBAIXA", BigDecimal.ZERO);
			financeiroVO.setProperty("CODUSUBAIXA", codUsuLogado);
			financeiroVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
			financeiroVO.setProperty("NUDEV", null);
			financeiroLocalEntity.setValueObject((EntityVO) financeiroVO);
		}
	}

	/**
	 * True once prepararRecomposicao has found at least one destination title.
	 */
	public boolean isRecomposicao() {
		return !recomposicaoEstorno.isEmpty();
	}

	/**
	 * Builds an Estorno bean from the movement joined with its bank account, then runs the period
	 * and cheque-transfer checks and the recomposition preparation, in that order.
	 */
	public Estorno preparaEstorno(BigDecimal nuBco, BigDecimal codUsu) throws MGEModelException {
		Estorno estornoHelperBean = null;
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			NativeSql natSql = new NativeSql(jdbc);
			natSql.appendSql("SELECT MBC.CONCILIADO, MBC.VLRLANC, MBC.DTLANC, CTA.CODMOEDA, MBC.RECDESP");
			natSql.appendSql(" FROM TGFMBC MBC  , TSICTA CTA");
			natSql.appendSql(" WHERE MBC.NUBCO = :NUBCO");
			natSql.appendSql(" AND MBC.CODCTABCOINT = CTA.CODCTABCOINT");
			natSql.setNamedParameter("NUBCO", nuBco);
			ResultSet rs = natSql.executeQuery();
			rs.next();
			BigDecimal vlrLanc = BigDecimalUtil.getValue(rs.getBigDecimal("VLRLANC"), BigDecimalUtil.ZERO_VALUE);
			BigDecimal codMoeda = BigDecimalUtil.getValue(rs.getBigDecimal("CODMOEDA"), BigDecimalUtil.ZERO_VALUE);
			// Null amount and currency fall back to zero; the reconciliation flag is passed
			// through as read.
			estornoHelperBean = new Estorno(vlrLanc, codMoeda, rs.getString("CONCILIADO"));
			// The posting date is stripped of its time before the user's allowed-period check.
			FinanceiroUtils.validaBaixaNoPeriodoPermitido(TimeUtils.clearTime(rs.getTimestamp("DTLANC")), codUsu.intValue());
			// Passing true lets a transfer be reversed when it has a movement with this same
			// NUBCO.
			transferenciaCheque(nuBco, true);
			// Fills recomposicaoEstorno and nuAcerto for efetuaRecomposicao.
			prepararRecomposicao(nuBco);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		return estornoHelperBean;
	}

	public void prepararRecomposicao(BigDecimal nuBco) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			// Resets the settlement to zero first; it changes only if a type 'P' settlement yields
			// a destination below.
			nuAcerto = BigDecimalUtil.ZERO_VALUE;
			// Titles of the movement that have a TGFCOM row are excluded from recomposition.
			FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUBCO = ? AND NOT EXISTS (SELECT C.NUFIN FROM TGFCOM C WHERE C.NUFIN = this.NUFIN)",
					new Object[] { nuBco });
			Collection financeirosRecompoe = dwfEntityFacade.findByDynamicFinderAsVO(finder, FinanceiroVO.class);

			NativeSql sqlPreparaRecompFin = new NativeSql(jdbc);
			sqlPreparaRecompFin.loadSql(EstornoHelper.class, "quePreparaRecomposicaoFin.sql");
			// Both queries are loaded once and reused for every title; only their named parameters
			// are rebound inside the loop.
			sqlPreparaRecompFin.setReuseStatements(true);

			NativeSql sqlPreparaRecompFre = new NativeSql(jdbc);
			sqlPreparaRecompFre.loadSql(EstornoHelper.class, "quePreparaRecomposicaoFre.sql");
			sqlPreparaRecompFre.setReuseStatements(true);

			ResultSet rsFin, rsFre, rsFinFre;
			Iterator ite = financeirosRecompoe.iterator();
			while (ite.hasNext()) {
				FinanceiroVO finVO = (FinanceiroVO) ite.next();

				FinderWrapper finderFret = new FinderWrapper("AcertoFrete", "this.NUFIN = ?", new Object[] { finVO.getNUFIN() });
				Collection acertosFretes = dwfEntityFacade.findByDynamicFinderAsVO(finderFret, AcertoFreteVO.class);

				// A title with no settlement rows is matched by its note, partner, dates,
				// operation, split and classification fields. The first row returned becomes the
				// destination.
				if (acertosFretes.isEmpty()) {
					sqlPreparaRecompFin.setNamedParameter("NUMNOTA", finVO.getNUMNOTA());
					sqlPreparaRecompFin.setNamedParameter("DTNET", finVO.getDTNEG());
					sqlPreparaRecompFin.setNamedParameter("CODPARC", finVO.getCODPARC());
					sqlPreparaRecompFin.setNamedParameter("DTVENCINIC", finVO.getDTVENCINIC());
					sqlPreparaRecompFin.setNamedParameter("CODTIPOPER", finVO.getCODTIPOPER());
					sqlPreparaRecompFin.setNamedParameter("DHTIPOPER", finVO.getDHTIPOPER());
					sqlPreparaRecompFin.setNamedParameter("DESDOBRAMENTO", finVO.getDESDOBRAMENTO());
					sqlPreparaRecompFin.setNamedParameter("CODEMP", finVO.getCODEMP());
					sqlPreparaRecompFin.setNamedParameter("CODNAT", finVO.getCODNAT());
					sqlPreparaRecompFin.setNamedParameter("RECDESP", finVO.getRECDESP());
					sqlPreparaRecompFin.setNamedParameter("PROVISAO", finVO.getPROVISAO());
					sqlPreparaRecompFin.setNamedParameter("CODTIPTIT", finVO.getCODTIPTIT());
					sqlPreparaRecompFin.setNamedParameter("CODCENCUS", finVO.getCODCENCUS());
					sqlPreparaRecompFin.setNamedParameter("CODPROJ", finVO.getCODPROJ());
					sqlPreparaRecompFin.setNamedParameter("CODBCO", finVO.getCODBCO());
					sqlPreparaRecompFin.setNamedParameter("CODVEND", finVO.getCODVEND());
					sqlPreparaRecompFin.setNamedParameter("CODMOEDA", finVO.getCODMOEDA());
					sqlPreparaRecompFin.setNamedParameter("NUMDUPL", finVO.getNUMDUPL());
					rsFin = sqlPreparaRecompFin.executeQuery();

					if (rsFin.next()) {
						// Arguments are in the constructor's order: destination NUFIN from the
						// query, the title's split value, the reversed title, then the query's
						// NURENEG.
						recomposicaoEstorno.add(new ComposicaoRetorno(rsFin.getBigDecimal("NUFIN"), finVO.getVLRDESDOB(), finVO.getNUFIN(), rsFin
								.getBigDecimal("NURENEG")));
					}
					rsFin.close();
				} else {
					Iterator ite2 = acertosFretes.iterator();
					while (ite2.hasNext()) {						
						AcertoFreteVO acertoFreteVO = (AcertoFreteVO) ite2.next();
						// Only type 'P' settlement rows can produce a destination; rows of any
						// other type are skipped.
						if (!"P".equals(acertoFreteVO.getTIPACERTO())) {
							continue;
						}

						sqlPreparaRecompFre.setNamedParameter("NUACERTO", acertoFreteVO.getNUACERTO());
						sqlPreparaRecompFre.setNamedParameter("NUFIN", finVO.getNUFIN());
						sqlPreparaRecompFre.setNamedParameter("RECDESP", finVO.getRECDESP());
						sqlPreparaRecompFre.setNamedParameter("CODPARC", finVO.getCODPARC());
						rsFre = sqlPreparaRecompFre.executeQuery();

						if (rsFre.next()) {
							// If several 'P' settlements match, nuAcerto ends up holding the last
							// one processed.
							nuAcerto = BigDecimalUtil.getValue(acertoFreteVO.getNUACERTO(), BigDecimalUtil.ZERO_VALUE);
							ComposicaoRetorno composicaoRetorno = new ComposicaoRetorno(rsFre.getBigDecimal("NUFIN"), finVO.getVLRDESDOB(), finVO.getNUFIN(), rsFre
									.getBigDecimal("NURENEG"));
							rsFre.close();

							// This third query is built per match; it supplies the destination's
							// bank slip number and history, used to decide what to carry over.
							NativeSql sqlPreparaRecompFinFre = new NativeSql(jdbc);
							sqlPreparaRecompFinFre.loadSql(EstornoHelper.class, "quePreparaRecomposicaoFinFre.sql");
							sqlPreparaRecompFinFre.setNamedParameter("NUACERTO", acertoFreteVO.getNUACERTO());
							sqlPreparaRecompFinFre.setNamedParameter("NUFIN", finVO.getNUFIN());
							sqlPreparaRecompFinFre.setNamedParameter("RECDESP", finVO.getRECDESP());

							rsFinFre = sqlPreparaRecompFinFre.executeQuery();
							if (rsFinFre.next()) {
								PersistentLocalEntity estornoRecompoe = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", finVO.getNUFIN());
								DynamicVO estRecompoeVO = (DynamicVO) estornoRecompoe.getValueObject();
								// The reversed title's bank slip number is carried over only when
								// the destination has none and the title has one.
								if (StringUtils.getEmptyAsNull(rsFinFre.getString("NOSSONUM")) == null
										&& StringUtils.getEmptyAsNull(estRecompoeVO.asString("NOSSONUM")) != null) {
									composicaoRetorno.setNossoNum(estRecompoeVO.getProperty("NOSSONUM").toString());
								}
								// When the destination's history is this fixed marker text, the
								// reversed title's history is carried over instead.
								if ("Diferença não recebida em pagto bancário".equals(rsFinFre.getString("HISTORICO"))) {
									composicaoRetorno.setHistorico(estRecompoeVO.getProperty("HISTORICO").toString());
								}
							}
							rsFinFre.close();
							// The pair is added even when the third query returns no row; it then
							// carries no bank slip number or history.
							recomposicaoEstorno.add(composicaoRetorno);
						}
					}
				}
			}

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * verifica se o título "foi" movimentado por uma transferência de cheques (se sim, o mesmo não pode ser estornado)
	 */
	public void transferenciaCheque(BigDecimal nuBCO) throws MGEModelException {
		// Runs with isEstorno false, so any cheque transfer found throws.
		transferenciaCheque(nuBCO, false);
	}

	/**
	 * verifica se o título "está sendo" movimentado por uma transferência de cheques (se sim, o mesmo não pode ser estornado)
	 */
	public void transferenciaCheque(BigDecimal nuBCO, boolean isEstorno) throws MGEModelException {
		JdbcWrapper jdbc = null;
		NativeSql natSql = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			natSql = new NativeSql(jdbc);
			// Looks for titles of this movement that have a cheque transfer with an origin
			// movement. Only the first row found is examined.
			natSql.appendSql("SELECT FIN.NUFIN, TRC.NUMTRANSF FROM TGFFIN FIN, TGFTRC TRC");
			natSql.appendSql(" WHERE FIN.NUBCO = :NUBCO");
			natSql.appendSql(" AND FIN.NUFIN = TRC.NUFIN");
			natSql.appendSql(" AND TRC.NUBCOORIG IS NOT NULL");
			natSql.setNamedParameter("NUBCO", nuBCO);
			ResultSet rs = natSql.executeQuery();
			if (rs.next()) {
				if (isEstorno) {
					// Checks whether the transfer number has a movement row with this same NUBCO.
					boolean existeTransferenciaTitulo = BigDecimal.ONE.compareTo(BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("1", "TGFMBC",
							"NUMTRANSF = ? AND NUBCO = ?", new Object[] { BigDecimalUtil.getValueOrZero(rs.getBigDecimal("NUMTRANSF")), nuBCO }))) == 0;
					if (existeTransferenciaTitulo) {
						// During a reversal, a transfer whose movement is the one being reversed
						// is allowed.
						return;
					}
				}
				// Raised inside the try and rethrown by the catch through
				// MGEModelException.throwMe.
				throw SKError.registry(TSLevel.ERROR, "CORE_E01775",
						new MGEModelException("O título número " + rs.getString("NUFIN") + " foi movimentado por uma transferência de cheque. Não pode ser estornado."));
			}

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			NativeSql.releaseResources(natSql);
			JdbcWrapper.closeSession(jdbc);
		}

	}

	/**
	 * validar se o movimento caixa pode ser estornado - não permite estornar movimentos de outra conta/caixa
	 */
	public void validarEstornoMovimentoCaixa(BigDecimal numBCO, boolean devolucao) throws Exception {
		// The PDV account-block check runs first, whatever the cash state.
		CaixaHelper.validarBloqMovContaPDV(numBCO, true);
		
		DynamicVO caixaVO = CaixaHelper.getVOCaixaAberto(AuthenticationInfo.getCurrent().getUserID());
		DynamicVO movimentoBancarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("MovimentoBancario", new Object[] { numBCO });
		BigDecimal contaCaixa = null;
		if (caixaVO != null) {
			contaCaixa = caixaVO.asBigDecimal("CODCTABCOINT");
		}
		DynamicVO caixaVOPdv = null;
		// When the user has no open cash, or it is on another account, an open PDV-identified cash
		// ends the check with no further validation.
		if ((contaCaixa == null) || (contaCaixa != null && movimentoBancarioVO.asInt("CODCTABCOINT") != contaCaixa.intValue())) {
			caixaVOPdv = CaixaHelper.getVOCaixaAbertoPdvIdentificado(AuthenticationInfo.getCurrent().getUserID());
			if (caixaVOPdv != null) {
				return;
			}
		}

		/*
		 * Se o caixa estiver aberto verifica se a conta bancária do movimento sendo estornado é a mesma da conta do caixa. Se não for a mesma, não pode
		 * estornar o movimento.
		 */
		if (caixaVO != null) {
			// For a returned cheque the account match is not required, but the per-title check
			// below still runs.
			if (!devolucao) {
				if (movimentoBancarioVO.asInt("CODCTABCOINT") != contaCaixa.intValue()) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E01777",
							new Exception("A movimentação bancária não é da conta do caixa que está aberto!"));
				}
			}

			// Each title of the movement is checked against the open cash's account; any row from
			// the query aborts with the cash and account where the title was settled.
			Collection financeiros = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Financeiro", "this.NUBCO = ? ", new Object[] { numBCO }));
			JdbcWrapper jdbc = null;
			try {
				jdbc = dwfEntityFacade.getJdbcWrapper();
				NativeSql sqlValidaEstornoFinanceiro = new NativeSql(jdbc);
				sqlValidaEstornoFinanceiro.loadSql(EstornoHelper.class, "queValidaEstornoFIN.sql");
				sqlValidaEstornoFinanceiro.setReuseStatements(true);

				ResultSet rs;
				Iterator ite = financeiros.iterator();
				while (ite.hasNext()) {
					DynamicVO financeiroVO = (DynamicVO) ite.next();
					sqlValidaEstornoFinanceiro.setNamedParameter("NUFIN", financeiroVO.asBigDecimal("NUFIN"));
					sqlValidaEstornoFinanceiro.setNamedParameter("CODCTABCOINT", contaCaixa);
					rs = sqlValidaEstornoFinanceiro.executeQuery();
					if (rs.next()) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E01778",
								new Exception("O título número " + financeiroVO.asBigDecimal("NUFIN") + " foi baixado no caixa " + rs.getBigDecimal("NUCAIXA") + ", na conta "
										+ rs.getBigDecimal("CODCTABCOINT") + ". Somente o Caixa que tem a Conta da baixa pode fazer o Estorno."));
					}
					JdbcUtils.closeResultSet(rs);
				}
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}

		} else {
			DynamicVO movimentoBancario = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("MovimentoBancario", new Object[] { numBCO });
			// With no open cash, a movement whose account has class "Z" in its balance-opening
			// setup is refused.
			if ("Z".equals(movimentoBancario.asString("ImplantacaoSaldoConta.CLASSE")))
			{
				throw SKError.registry(TSLevel.ERROR, "CORE_E01776",
						new Exception("A movimentação bancária a ser estornada foi feita na conta " + movimentoBancario.asBigDecimal("CODCTABCOINT")
								+ " e somente o caixa desta conta pode estorná-la."));
			}

		}
	}

	/**
	 * Pairs a title being reversed with the open title that receives its amounts. nossoNum and
	 * historico are optional carry-overs set by prepararRecomposicao.
	 */
	private class ComposicaoRetorno {
		private BigDecimal nuReneg;
		private BigDecimal tituloDestino;
		private BigDecimal tituloEmEstorno;
		private BigDecimal vlrDesdob;
		private String historico;
		private String nossoNum;

		/**
		 * The argument order differs from the field names' natural reading: destination first,
		 * reversed title third.
		 */
		public ComposicaoRetorno(BigDecimal tituloDestino, BigDecimal vlrDesdob, BigDecimal tituloEmEstorno, BigDecimal nuReneg) {
			this.tituloDestino = tituloDestino;
			this.vlrDesdob = vlrDesdob;
			this.tituloEmEstorno = tituloEmEstorno;
			this.nuReneg = nuReneg;
		}

		public String getHistorico() {
			return historico;
		}

		public String getNossoNum() {
			return nossoNum;
		}

		public BigDecimal getNuReneg() {
			return nuReneg;
		}

		public BigDecimal getTituloDestino() {
			return tituloDestino;
		}

		public BigDecimal getTituloEmEstorno() {
			return tituloEmEstorno;
		}

		public BigDecimal getVlrDesdob() {
			return vlrDesdob;
		}

		public void setHistorico(String historico) {
			this.historico = historico;
		}

		public void setNossoNum(String nossoNum) {
			this.nossoNum = nossoNum;
		}

		public void setNuReneg(BigDecimal nuReneg) {
			this.nuReneg = nuReneg;
		}

		public void setTituloDestino(BigDecimal tituloDestino) {
			this.tituloDestino = tituloDestino;
		}

		public void setTituloEmEstorno(BigDecimal tituloEmEstorno) {
			this.tituloEmEstorno = tituloEmEstorno;
		}

		public void setVlrDesdob(BigDecimal vlrDesdob) {
			this.vlrDesdob = vlrDesdob;
		}
	}

	/**
	 * The nuAcerto parameter shadows the field of the same name. A nufin of zero selects every
	 * type 'C' title of the settlement.
	 */
	public void estornoAntecipacaoBaixa(BigDecimal nufin, BigDecimal nuAcerto) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql natSql = new NativeSql(jdbc);
			natSql.appendSql("SELECT FRE.NUFIN, FIN.RECDESP, FIN.NUBCO, FIN.NURENEG ");
			natSql.appendSql("FROM TGFFRE FRE, TGFFIN FIN ");
			natSql.appendSql("WHERE NUACERTO = :NUACERTO ");
			// A row matches either directly on NUFIN or through NUFINORIG, so titles derived from
			// the selected one are reversed too.
			natSql.appendSql("AND (:NUFIN = 0 OR FRE.NUFIN = :NUFIN OR (FRE.NUFINORIG IS NOT NULL AND FRE.NUFINORIG = :NUFIN)) ");
			natSql.appendSql("AND FRE.TIPACERTO = 'C' ");
			natSql.appendSql("AND FRE.NUFIN <> 0  ");
			natSql.appendSql("AND FIN.NUFIN = FRE.NUFIN  ");
			// Ordering by NUBCO within each RECDESP group places equal movements next to each
			// other, so the check below reverses each such run once.
			natSql.appendSql("ORDER BY FIN.RECDESP DESC, FIN.NUBCO  ");
			
			natSql.setNamedParameter("NUACERTO", nuAcerto);
			natSql.setNamedParameter("NUFIN", nufin);			
			ResultSet rs = natSql.executeQuery();
			BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();

			BigDecimal nubco = BigDecimal.ZERO;
			while (rs.next()) {
				// Example: rows with NUBCO 10, 10, 12 reverse movement 10 on the first row and 12
				// on the third. Rows with a null or zero NUBCO are skipped.
				if ((nubco.longValue() != BigDecimalUtil.getValueOrZero(rs.getBigDecimal("NUBCO")).longValue())
						&& (BigDecimalUtil.getValueOrZero(rs.getBigDecimal("NUBCO")).longValue() > 0)) {
					nubco = rs.getBigDecimal("NUBCO");
					validarEstornoMovimentoCaixa(nubco, false);

					DynamicVO movimentoBancarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("MovimentoBancario", new Object[] { nubco });
					FinanceiroUtils.validaBaixaNoPeriodoPermitido(movimentoBancarioVO.asTimestamp("DTLANC"), codUsuLogado.intValue());
					// Reads this movement's taxes, renegotiation and reversal adjustment from the
					// current row, before the cursor moves on.
					FinanceiroUtils.removeImpostosMensais(rs.getBigDecimal("NUBCO"));
					Collection copyEstornos = FinanceiroUtils.estornoFinanceirosPorNubco(rs.getBigDecimal("NURENEG"), rs.getBigDecimal("NUBCO"));
					FinanceiroUtils.ajustarEstorno(nubco, dwfEntityFacade, copyEstornos);
				}
				// Every selected row, including those without a movement, has its type 'N'
				// settlement row for this acerto removed.
				dwfEntityFacade.removeByCriteria(new FinderWrapper("AcertoFrete", "this.NUACERTO = ? AND this.NUFIN = ? AND this.TIPACERTO = 'N'", new Object[] {
						nuAcerto, rs.getBigDecimal("NUFIN") }));
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public void estornarCredACompensar(DynamicVO finVO, BigDecimal nuBco) throws Exception {
		// The generated credit cannot be reversed directly; only the originating title can.
		if (isCreditoACompensar(finVO)) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01779", new Exception("Este é o Crédito a Compensar, estorne o título original."));
		}

		// Puts this property in the JAPE session for the remaining calls of the reversal.
		JapeSession.putProperty("br.com.meldaria.com.AdiantamentoEmprestimo", Boolean.TRUE);
		// Reset here so the result reflects only this call's adjustments.
		ajustouEstornoCredACompensar = false;

		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql sqlCredAComp = new NativeSql(jdbc);
			// Each returned row names a settlement (NUACERTO) linked to this movement.
			sqlCredAComp.loadSql(this.getClass(), "EstornoHelper_queCredAComp.sql");
			sqlCredAComp.setNamedParameter("NUBCO", nuBco);
			ResultSet rs = sqlCredAComp.executeQuery();

			Timestamp dhTipoPerBaixa = TimeUtils.buildTimestamp("01/01/1998");
			// Requires estornarTitulo, or another caller, to have put usuario_logado in the
			// session context.
			BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");
			Timestamp agora = TimeUtils.getNow();

			while (rs.next()) {
				NativeSql sqlCredACompDesp = new NativeSql(jdbc);
				sqlCredACompDesp.loadSql(this.getClass(), "EstornoHelper_queCredACompDesp.sql");
				sqlCredACompDesp.setNamedParameter("NUACERTO", rs.getBigDecimal("NUACERTO"));
				ResultSet rsDesp = sqlCredACompDesp.executeQuery();
				// The settlement's expense title must be neither settled nor renegotiated; either
				// case aborts before anything is changed for that settlement.
				if (rsDesp.next()) {
					if (rsDesp.getTimestamp("DHBAIXA") != null) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E01780", new Exception("Despesa do Crédito a Compensar já foi baixada, estorne-a primeiro."
								+ " \nNro Único: \"" + rsDesp.getBigDecimal("NUFIN") + "\"."));
					}

					if (BigDecimalUtil.getValueOrZero(rsDesp.getBigDecimal("NURENEG")).intValue() != 0) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E01781", new Exception("Despesa do Crédito a Compensar foi renegociada, desfaça "
								+ "a renegociação primeiro. Nro Único: \"" + rsDesp.getBigDecimal("NUFIN") + "\"."));
					}
				}

				NativeSql sqlCredACompExc = new NativeSql(jdbc);
				sqlCredACompExc.loadSql(this.getClass(), "EstornoHelper_queCredACompExc.sql");
				sqlCredACompExc.setNamedParameter("NUACERTO", rs.getBigDecimal("NUACERTO"));
				sqlCredACompExc.setNamedParameter("NUFIN", finVO.asBigDecimal("NUFIN"));
				ResultSet rsExc = sqlCredACompExc.executeQuery();

				// Each row is a credit title generated by the settlement, to be removed.
				while (rsExc.next()) {
					// A settled credit title first has the settlement of every title on its
					// movement undone.
					if (rsExc.getTimestamp("DHBAIXA") != null) {
						Collection financeiros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUBCO = ?",
								new Object[] { rsExc.getBigDecimal("NUBCO") }));
						Collection financeirosCredACompensar = new ArrayList();
						Iterator ite = financeiros.iterator();
						while (ite.hasNext()) {
							PersistentLocalEntity persistentFinanceiroEstorno = (PersistentLocalEntity) ite.next();
							DynamicVO financeiroEstornoVO = (DynamicVO) persistentFinanceiroEstorno.getValueObject();

							// The clone keeps the values before the reversal, and these are what
							// ajustarEstornoCredACompensar receives.
							financeirosCredACompensar.add(financeiroEstornoVO.buildClone());

							financeiroEstornoVO.setProperty("CODEMPBAIXA", financeiroEstornoVO.asBigDecimal("CODEMP"));
							financeiroEstornoVO.setProperty("VLRVARCAMBIAL", BigDecimal.ZERO);
							financeiroEstornoVO.setProperty("CODTIPOPERBAIXA", BigDecimal.ZERO);
							financeiroEstornoVO.setProperty("DHTIPOPERBAIXA", dhTipoPerBaixa);
							financeiroEstornoVO.setProperty("DHBAIXA", null);
							financeiroEstornoVO.setProperty("VLRBAIXA", BigDecimal.ZERO);
							financeiroEstornoVO.setProperty("VLRMOEDABAIXA", BigDecimal.ZERO);
							financeiroEstornoVO.setProperty("CODUSUBAIXA", codUsuLogado);
							financeiroEstornoVO.setProperty("DTALTER", agora);
							financeiroEstornoVO.setProperty("VLRMULTA", BigDecimal.ZERO);

							// NUBCO is cleared as well, which unlinks the title from the movement
							// that may be deleted below.
							financeiroEstornoVO.setProperty("NUBCO", null);

							persistentFinanceiroEstorno.setValueObject((EntityVO) financeiroEstornoVO);
							financeirosEstornados.add(financeiroEstornoVO.asBigDecimal("NUFIN"));
						}

						// The movement being reversed by the caller is not deleted here; only
						// other, non-zero movements are.
						if ((rsExc.getInt("NUBCO") != 0) && (rsExc.getInt("NUBCO") != nuBco.intValue())) {
							excluiMBC(rsExc.getBigDecimal("NUBCO"), jdbc);
						}

						if (!financeirosCredACompensar.isEmpty()) {
							// When several credit titles are processed, the flag keeps the result
							// of the last one adjusted.
							ajustouEstornoCredACompensar = FinanceiroUtils.ajustarEstornoCredACompensar(nuBco, dwfEntityFacade, financeirosCredACompensar);
						}
					}

					// The generated title's 'X' settlement row is removed before the title itself.
					dwfEntityFacade.removeByCriteria(new FinderWrapper("AcertoFrete", "this.NUFIN = ? AND this.TIPACERTO = 'X'", new Object[] { rsExc.getBigDecimal("NUFIN") }));
					dwfEntityFacade.removeByCriteria(new FinderWrapper("Financeiro", "this.NUFIN = ?", new Object[] { rsExc.getBigDecimal("NUFIN") }));
					NativeSql finanExcSql = new NativeSql(jdbc);

					// Records the logged user on the TGFFIN_EXC row of the removed NUFIN.
					finanExcSql.appendSql("UPDATE TGFFIN_EXC SET CODUSU = ? ");
					finanExcSql.appendSql("WHERE NUFIN = ? ");
					finanExcSql.addParameter(codUsuLogado);
					finanExcSql.addParameter(rsExc.getBigDecimal("NUFIN"));
					finanExcSql.executeUpdate();
				}
			}
			// Finally removes the original title's own 'X' settlement rows, so estornarTitulo no
			// longer finds this case.
			dwfEntityFacade.removeByCriteria(new FinderWrapper("AcertoFrete", "this.NUFIN = ? AND this.TIPACERTO = 'X'", new Object[] { finVO.asBigDecimal("NUFIN") }));
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Uses the caller's JDBC wrapper and does not close it.
	 */
	public void excluiMBC(BigDecimal nuBco, JdbcWrapper jdbc) throws Exception {
		// Movimento Bancário
		NativeSql sqlMovBancario = new NativeSql(jdbc);
		sqlMovBancario.loadSql(this.getClass(), "EstornoHelper_queMBC.sql");

		sqlMovBancario.setNamedParameter("NUBCO", nuBco);
		ResultSet rs = sqlMovBancario.executeQuery();
		if (rs.next()) {
			// The currency balance is removed before the movement row.
			if ((rs.getInt("CODMOEDA") != 0) && (rs.getInt("RECDESP") == -1)) { // Se tiver moeda e for despesa, remove o saldo da moeda
				dwfEntityFacade.removeByCriteria(new FinderWrapper("SaldoMoeda", "this.NUBCODESP = ?", new Object[] { nuBco }));
			}
		}

		// The movement is removed even when the query returned no row.
		dwfEntityFacade.removeByCriteria(new FinderWrapper("MovimentoBancario", "this.NUBCO = ?", new Object[] { nuBco }));
	}

	/**
	 * Utilizado para validar se o financeiro pertence a uma fatura de cartao, verifica se existem faturas com vencimento (DTREFERENCIA) posterior a esta.
	 * Eh possivel estornar um financeiro da fatura cartao somente se nao existir uma fatura gerada com vencimento posterior a esta.
	 */
	public void validaFaturaCartao(FinanceiroVO tituloEstornoVO, EntityFacade dwfEntityFacade) throws Exception {
		// Titles without an invoice (NUFTC null) skip the check.
		if (tituloEstornoVO.asBigDecimal("NUFTC") != null) {

			// Compares with the reference date of the title's own invoice, reached through the
			// FaturaCartao relation, for the same partner.
			Collection faturasComVencimentoPosterior = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("FaturaCartao",
					"this.CODPARC = ? AND this.DTREFERENCIA > ?", new Object[] { tituloEstornoVO.asBigDecimal("CODPARC"),
							tituloEstornoVO.asTimestamp("FaturaCartao.DTREFERENCIA") }));

			if (!faturasComVencimentoPosterior.isEmpty()) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E01782", new Exception(String.format("Não é permitido estornar este financeiro de fatura de cartão ( %s ), existe uma ou mais faturas geradas com vencimento posterior a esta.", tituloEstornoVO.asBigDecimal("NUFIN"))));
			}
		}
	}

	public boolean isAjustouEstornoCredACompensar() {
		return ajustouEstornoCredACompensar;
	}

	/**
	 * With no authenticated user, the parameter is read for user 0.
	 */
	private boolean isCreditoACompensar(DynamicVO finVO) throws Exception {
		BigDecimal codUsuLogado = BigDecimal.ZERO;
		if (AuthenticationInfo.getCurrentOrNull() != null) {
			codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
		}
		BigDecimal codTipTitCompCredito = (BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.comp.credito", codUsuLogado.intValue());
		boolean ehTipTitCreditoACompensar = BigDecimalUtil.getValueOrZero(codTipTitCompCredito).intValue() != 0
				&& finVO.asBigDecimalOrZero("CODTIPTIT").compareTo(codTipTitCompCredito) == 0;

		// All three conditions must hold: revenue, DESDOBDUPL "ZZ", and a non-zero configured
		// title type equal to CODTIPTIT.
		return finVO.asInt("RECDESP") == 1 && "ZZ".equals(finVO.asString("DESDOBDUPL")) && ehTipTitCreditoACompensar;
	}

	private void validarEstornoAcerto(BigDecimal nuFin) throws MGEModelException {
		// Ordered by descending settlement number, so the message describes the newest settlement.
		FinderWrapper finder = new FinderWrapper("AcertoFrete", null, "NUFIN=?", new Object[] { nuFin });
		finder.setOrderBy("NUACERTO DESC");
		AcertoFreteVO acertoFreteVO = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Collection acertos = dwfEntityFacade.findByDynamicFinder(finder);
			// Any settlement row blocks the reversal; the type only chooses the message. Example:
			// type "V" points the user to the devolution screen.
			if (!acertos.isEmpty()) {
				PersistentLocalEntity acerto = (PersistentLocalEntity) acertos.iterator().next();
				acertoFreteVO = (AcertoFreteVO) ((DynamicVO) acerto.getValueObject()).wrapInterface(AcertoFreteVO.class);
				String msg = null;
				String tipoAcerto = acertoFreteVO.getTIPACERTO();
				// A null type is reported the same way as type "F".
				if (tipoAcerto != null && !"F".equals(tipoAcerto)) {
					if ("C".equals(tipoAcerto)) // Compensação Financeira
						msg = "Compensação Financeira.";
					else if ("V".equals(tipoAcerto)) { // Compensação Devolução
						msg = "Compensação de Devolução.\nRealize o estorno pela Central de Notas do documento de devolução em 'Outras Opções -> Compensar Devolução'.";
					} else {
						msg = "Tipo de Acerto não definido.";
					}
				} else
					// Acerto de Frete
					msg = "Acerto de Frete.";

				throw SKError.registry(TSLevel.ERROR, "CORE_E01783",
						new MGEModelException("Título não pode ser estornado porque existe dependência de " + msg));
			}
		} catch (Exception e) {
			// Rethrows the SKError above, or any lookup failure, as an MGEModelException.
			MGEModelException.throwMe(e);
		}
	}

	
	/**
	 * Reads the reversal options from the XML element. contaParaCaixaAberto becomes zero when
	 * missing. NUFIN is never taken from the element.
	 */
	public EstornoParam getEstornoParam(Element parameters) {
		String resourceID = XMLUtils.getAttributeAsString(parameters, "resourceID");
		boolean recomporOriginais = XMLUtils.getAttributeAsBoolean(parameters, "recomporOriginais");
		boolean todosAntecipacao = XMLUtils.getAttributeAsBoolean(parameters, "antecipacaoBaixa");
		boolean ignorarValidacaoUsuarioCaixa = XMLUtils.getAttributeAsBoolean(parameters, "ignorarValidacaoUsuarioCaixa");
		BigDecimal contaParaCaixaAberto = XMLUtils.getAttributeAsBigDecimalOrZero(parameters, "contaParaCaixaAberto");

		EstornoParam params = new EstornoParam();
		params.setResourceID(resourceID);
		params.setContaParaCaixaAberto(contaParaCaixaAberto);
		params.setIgnorarValidacaoUsuarioCaixa(ignorarValidacaoUsuarioCaixa);
		params.setRecompoe(recomporOriginais);
		params.setTodosAntecipacao(todosAntecipacao);
		
		return params;
	}

	/**
	 * Options for estornarTitulo; callers must set nuFin before passing it.
	 */
	public static class EstornoParam {
		private BigDecimal nuFin;
		private boolean recompoe;
		private boolean todosAntecipacao;
		private String resourceID;
		private boolean ignorarValidacaoUsuarioCaixa;
		/**
		 * Defaults to zero, so a caller that never sets it still passes a non-null account.
		 */
		private BigDecimal contaParaCaixaAberto = BigDecimal.ZERO;

		public BigDecimal getNuFin() {
			return nuFin;
		}
		public void setNuFin(BigDecimal nuFin) {
			this.nuFin = nuFin;
		}
		public boolean isRecompoe() {
			return recompoe;
		}
		public void setRecompoe(boolean recompoe) {
			this.recompoe = recompoe;
		}
		public boolean isTodosAntecipacao() {
			return todosAntecipacao;
		}
		public void setTodosAntecipacao(boolean todosAntecipacao) {
			this.todosAntecipacao = todosAntecipacao;
		}
		public String getResourceID() {
			return resourceID;
		}
		public void setResourceID(String resourceID) {
			this.resourceID = resourceID;
		}
		public boolean isIgnorarValidacaoUsuarioCaixa() {
			return ignorarValidacaoUsuarioCaixa;
		}
		public void setIgnorarValidacaoUsuarioCaixa(boolean ignorarValidacaoUsuarioCaixa) {
			this.ignorarValidacaoUsuarioCaixa = ignorarValidacaoUsuarioCaixa;
		}
		public BigDecimal getContaParaCaixaAberto() {
			return contaParaCaixaAberto;
		}
		public void setContaParaCaixaAberto(BigDecimal contaParaCaixaAberto) {
			this.contaParaCaixaAberto = contaParaCaixaAberto;
		}
	}

	/**
	 * Meant to run after estornarCredACompensar on the same instance, because it walks the titles
	 * that call recorded.
	 */
	public void removerTransferenciaCheque(JdbcWrapper  jdbcWrapper) throws Exception {
		for (Iterator<?> iteratorFinEstornado = getFinanceirosEstornados().iterator(); iteratorFinEstornado.hasNext();) {
			BigDecimal nuFinEstornado = (BigDecimal) iteratorFinEstornado.next();
			
			// Each reopened title's cheque transfers are examined one by one.
			Collection<?> transferencias = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TransferenciaCheque", "this.NUFIN = ?", new Object[] { nuFinEstornado }));
			
			for (Iterator<?> iteratorTransf = transferencias.iterator(); iteratorTransf.hasNext();) {
				PersistentLocalEntity transfEntity = (PersistentLocalEntity) iteratorTransf.next();
				DynamicVO transfVO = (DynamicVO) transfEntity.getValueObject();
				BigDecimal nuBcoOrig = transfVO.asBigDecimal("NUBCOORIG");
				BigDecimal nuBcoDest = transfVO.asBigDecimal("NUBCODEST");
				// The transfer's links are cleared and saved before the two movements are deleted.
				transfVO.setProperty("NUBCOORIG", null);
				transfVO.setProperty("NUBCODEST", null);
				transfEntity.setValueObject((EntityVO) transfVO);

				// Both the origin and destination movements of the transfer are deleted through
				// excluiMBC, using the caller's JDBC wrapper.
				excluiMBC(nuBcoOrig, jdbcWrapper);
				excluiMBC(nuBcoDest, jdbcWrapper);
				
				// Removes every transfer row of that title; the collection being iterated was
				// loaded before this removal.
				dwfEntityFacade.removeByCriteria(new FinderWrapper("TransferenciaCheque", "this.NUFIN = ?", new Object[] { transfVO.asBigDecimal("NUFIN") }));
			}		
		}
	}	
}
