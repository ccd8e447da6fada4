/*
 * Reverses the settlement of a Financeiro title and can merge each reversed title into a matching
 * open title. estornarTitulo sets session properties, checks permissions and blocking
 * dependencies, then takes one of three paths: a NUDEV reversal, an advance-acerto reversal, or
 * the general NUBCO path that validates the cash account, prepares the reversal and optionally
 * recomposes. prepararRecomposicao fills recomposicaoEstorno and nuAcerto, which
 * efetuaRecomposicao consumes, so preparation must run first on the same instance.
 * estornarCredACompensar sets a flag that tells the general path to skip its final adjustment.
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

/**
 * Holds state for one reversal. Nothing in this class clears recomposicaoEstorno, so it only
 * grows; a fresh instance per reversal keeps pairs from an earlier run from being replayed by
 * efetuaRecomposicao.
 */
public class EstornoHelper implements Serializable {

	/**
	 * Acerto number whose 'P' rows efetuaRecomposicao deletes. It is null until
	 * prepararRecomposicao resets it to zero, and afterwards holds the NUACERTO of the last 'P'
	 * acerto that found a destination title.
	 */
	private BigDecimal nuAcerto;
	/**
	 * Pairs of reversed title and destination title, built by prepararRecomposicao.
	 * efetuaRecomposicao walks the list twice, and isRecomposicao reports whether it is non-empty.
	 */
	private Collection recomposicaoEstorno;
	/**
	 * Value object of the reversed title, loaded in each efetuaRecomposicao iteration before that
	 * row is removed; its amounts are then added onto the destination title.
	 */
	private DynamicVO financeiroAntVO;

	/**
	 * Facade used by the helper methods. estornarTitulo receives its own facade argument, which
	 * shadows this field for the lookups written directly in that method.
	 */
	private EntityFacade dwfEntityFacade;
	/**
	 * Set by estornarCredACompensar from FinanceiroUtils.ajustarEstornoCredACompensar. When true,
	 * estornarTitulo skips FinanceiroUtils.ajustarEstorno at its end.
	 */
	private boolean ajustouEstornoCredACompensar;

	public EstornoHelper(EntityFacade dwfEntityFacade) {
		this.dwfEntityFacade = dwfEntityFacade;
		this.recomposicaoEstorno = new ArrayList();
	}

	/**
	 * Entry point of a reversal. The title is loaded by params.nuFin, and its NUBCO and NUDEV
	 * values decide the path. The params object supplies the flags for recomposition, advance
	 * scope, permission resource and cash validation.
	 */
	public void estornarTitulo(AuthenticationInfo authInfo, EntityFacade dwfEntityFacade, JdbcWrapper jdbcWrapper,
							   EstornoParam params) throws Exception {

		BigDecimal nuFin = params.nuFin;
		boolean recompoe = params.recompoe;
		boolean todosAntecipacao = params.todosAntecipacao;
		String resourceID = params.resourceID;
		boolean ignorarValidacaoUsuarioCaixa = params.ignorarValidacaoUsuarioCaixa;
		BigDecimal contaParaCaixaAberto = params.contaParaCaixaAberto;

		// The logged user and the reversal flags go into the session before any change, because
		// later steps read them: estornarCredACompensar requires usuario_logado, and
		// efetuaRecomposicao saves and restores the estornando flag. Nothing in this method resets
		// them afterwards.
		JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());
		JapeSession.putProperty("mov.financeiro.estornando", Boolean.TRUE);
		JapeSession.putProperty("ignorar.validacao.usuario.caixa", ignorarValidacaoUsuarioCaixa);
		JapeSession.putProperty("conta.para.caixa.aberto", contaParaCaixaAberto);
		// A null resource falls back to the default resource used by the permission checks below.
		if (resourceID == null) {
			resourceID = "br.com.meldaria.fin.cad.movimentacaoFinanceira";
		}
		FinanceiroVO tituloEstornoVO = (FinanceiroVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", nuFin, FinanceiroVO.class);
		// Holders of the general Estorno permission pass directly. Otherwise RECDESP 1 needs
		// EstornoRec and RECDESP -1 needs EstornoDes. Example: RECDESP -1 with EstornoRec but no
		// EstornoDes throws, while a RECDESP other than 1 or -1 passes without either permission.
		if (!(new MGEAuthorizationManager()).possuiAcesso(resourceID, "Estorno", authInfo.getUserID())) {
			if (tituloEstornoVO.getRECDESP().intValue() == 1 && !(new MGEAuthorizationManager()).possuiAcesso(resourceID, "EstornoRec", authInfo.getUserID())) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01772", new Exception("Usuário não tem permissão para estornar títulos de Receita!"));
			}

			if (tituloEstornoVO.getRECDESP().intValue() == -1 && !(new MGEAuthorizationManager()).possuiAcesso(resourceID, "EstornoDes", authInfo.getUserID())) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01771", new Exception("Usuário não tem permissão para estornar títulos de Despesa!"));
			}
		}
		// A null NUBCO or NUDEV becomes zero, so the comparisons below treat a missing value the
		// same as zero.
		BigDecimal nuBco = BigDecimalUtil.getValue(tituloEstornoVO.getNUBCO(), BigDecimalUtil.ZERO_VALUE);
		BigDecimal nuDev = BigDecimalUtil.getValue(tituloEstornoVO.getNUDEV(), BigDecimalUtil.ZERO_VALUE);
		FinanceiroUtils.Acerto acertoAntecipacao = FinanceiroUtils.verificaAntecipacao(tituloEstornoVO.getNUFIN(), dwfEntityFacade);
		// Both checks run before anything is changed. validarEstornoAcerto runs only when the
		// title has no NUBCO, and it rejects the title if any AcertoFrete row references it.
		validaFaturaCartao( tituloEstornoVO, dwfEntityFacade);
		if (nuBco.intValue() == 0) {
			validarEstornoAcerto(tituloEstornoVO.getNUFIN());
		}

		// Paths are tried in priority order. NUBCO zero with NUDEV set reverses the devolution; an
		// advance acerto reverses its 'N' entries; everything else takes the NUBCO path. Example:
		// NUBCO 0 and NUDEV 7 go to estornoDevolucao even if an advance acerto exists.
		if (nuBco.intValue() == 0 && nuDev.intValue() != 0) {
			estornoDevolucao(nuDev);
		} else if (acertoAntecipacao != null) {
			if (todosAntecipacao) {
				// Passing zero makes the query in estornoAntecipacaoBaixa match every title of the
				// acerto, instead of only this one.
				estornoAntecipacaoBaixa(BigDecimal.ZERO, acertoAntecipacao.acerto);
			} else {
				estornoAntecipacaoBaixa(tituloEstornoVO.getNUFIN(), acertoAntecipacao.acerto);
			}
		} else {
			// Only the most recent acerto of the title is checked, taking the highest DHALTER and
			// then TIPACERTO. When it is type 'X', the credit reversal runs first and may set
			// ajustouEstornoCredACompensar.
			FinderWrapper finder = new FinderWrapper("AcertoFrete", "this.NUFIN = ?", new Object[]{nuFin});

			finder.setOrderBy("DHALTER DESC, TIPACERTO DESC");
			Collection acertos = dwfEntityFacade.findByDynamicFinderAsVO(finder);

			if (!acertos.isEmpty()) {
				DynamicVO acertoVO = (DynamicVO) acertos.iterator().next();
				if( "X".equals(acertoVO.asString("TIPACERTO"))){
					estornarCredACompensar(tituloEstornoVO, nuBco);
				}
			}

			// Validation comes before preparaEstorno, so a rejected cash account stops the
			// reversal before any recomposition pairs are collected.
			validarEstornoMovimentoCaixa(nuBco, false);
			// Besides the period and cheque-transfer checks, this fills recomposicaoEstorno and
			// nuAcerto, which efetuaRecomposicao below depends on.
			preparaEstorno(nuBco, authInfo.getUserID());

			FinanceiroUtils.removeImpostosMensais(nuBco);

			// The collection returned here is kept for FinanceiroUtils.ajustarEstorno at the end
			// of this path.
			Collection copyEstornos = FinanceiroUtils.estornoFinanceirosPorNubco(tituloEstornoVO.getNURENEG(), nuBco);


			// Recomposition runs only on request and only after the reversal, consuming the pairs
			// collected by preparaEstorno.
			if (recompoe) {
				efetuaRecomposicao(authInfo.getUserID());
			}

			BigDecimal nuReneg = BigDecimalUtil.getValue(tituloEstornoVO.getNURENEG(), BigDecimalUtil.ZERO_VALUE);

			// Counts the titles whose NURENEG equals the value or its negation; when exactly one
			// remains, its NURENEG is cleared. Example: NURENEG 50, with one title at -50 and none
			// at 50, gives a count of 1, so that title loses NURENEG. With two matches nothing
			// changes.
			if (nuReneg.intValue() != 0) {
				StringBuffer buf = new StringBuffer("SELECT COUNT(1) AS CONT FROM TGFFIN FIN ");

				buf.append(" WHERE FIN.NURENEG IN (?, ?)");

				PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());

				ps.setBigDecimal(1, nuReneg);
				ps.setBigDecimal(2, nuReneg.negate());
				ResultSet rs = ps.executeQuery();

				if (rs.next() && rs.getInt(1) == 1) {
					FinderWrapper finderFin = new FinderWrapper("Financeiro", null, "this.NURENEG IN (?, ?)", new Object[]{nuReneg, nuReneg.negate()});
					Iterator iteFin = dwfEntityFacade.findByDynamicFinder(finderFin).iterator();

					while (iteFin.hasNext()) {
						PersistentLocalEntity entity = (PersistentLocalEntity) iteFin.next();
						FinanceiroVO vo = (FinanceiroVO) ((DynamicVO) entity.getValueObject()).wrapInterface(FinanceiroVO.class);

						vo.setNURENEG(null);

						entity.setValueObject((EntityVO) vo);
					}
				}
			}

			// When the credit-to-compensate reversal has already adjusted the entries, this
			// general adjustment is skipped, so only one of the two runs for this reversal.
			if (!isAjustouEstornoCredACompensar()) {
				FinanceiroUtils.ajustarEstorno(nuBco, dwfEntityFacade, copyEstornos);
			}
		}
	}

	/**
	 * Merges each reversed title into its destination. It runs STP_SET_RECOMPOSICAO, moves the
	 * acerto, tax, commission, cheque and collection links, deletes the reversed title and adds
	 * its amounts to the destination. A second pass then removes renegotiation movements and
	 * leftover 'P' acertos. prepararRecomposicao must run first, since nuAcerto is read here. Any
	 * exception is rethrown through MGEModelException.throwMe, and the JDBC session is closed in
	 * finally.
	 */
	public void efetuaRecomposicao(BigDecimal codUsu) throws MGEModelException, Exception {

		JdbcWrapper jdbc = null;

		try {

			jdbc = this.dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();


			CallableStatement stpSetRecomp = null;
			                Connection connection = jdbc.getConnection();
			                // One callable statement is prepared once and rebound for every pair.
			                stpSetRecomp = connection.prepareCall("{call STP_SET_RECOMPOSICAO(?,?)}");

			Iterator ite = this.recomposicaoEstorno.iterator();

			while (ite.hasNext()) {

				ComposicaoRetorno recomp = (ComposicaoRetorno) ite.next();

				// A title that belongs to a cheque devolution stops the whole recomposition; pairs
				// processed earlier in the loop have already been changed by then.
				if (FinanceiroHelper.validarExclusaoDevolucaoCheque(recomp.tituloEmEstorno)) {

					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01773", new Exception(

							"O título em estorno pertence a uma devolução de cheque e por isso não é possível realizar a recomposição do mesmo."));
				}

				stpSetRecomp.setBigDecimal(1, recomp.tituloEmEstorno);
				stpSetRecomp.setBigDecimal(2, recomp.tituloDestino);
				stpSetRecomp.execute();


				// eliminando acertos gerados pela composição

				FinderWrapper finderVariosTit = new FinderWrapper("AcertoFrete", null,

						"this.NUFIN = ? AND this.TIPACERTO = 'P' AND this.NUACERTO = ?",

						new Object[]{recomp.getTituloEmEstorno(), this.nuAcerto});

				// Removes the reversed title's 'P' rows under the acerto recorded by
				// prepararRecomposicao, before the remaining rows are repointed below.
				this.dwfEntityFacade.removeByCriteria(finderVariosTit);




				// atualiza o relacionamento do financeiro

				FinderWrapper finderTGFFREnuFim = new FinderWrapper("AcertoFrete", null, "this.NUFIN = ?",

						recomp.getTituloEmEstorno());

				// Every remaining AcertoFrete row of the reversed title is repointed to the
				// destination: by NUFIN here, and by NUFINORIG in the next block.
				Iterator iteFRE = this.dwfEntityFacade.findByDynamicFinder(finderTGFFREnuFim).iterator();

				while (iteFRE.hasNext()) {

					PersistentLocalEntity entity = (PersistentLocalEntity) iteFRE.next();

					AcertoFreteVO vo = (AcertoFreteVO) ((DynamicVO) entity.getValueObject())

							.wrapInterface(AcertoFreteVO.class);

					vo.setNUFIN(recomp.getTituloDestino());

					entity.setValueObject((EntityVO) vo);
				}


				// atualiza o relacionamento original do financeiro

				FinderWrapper finderTGFFREnuOrig = new FinderWrapper("AcertoFrete", null, "this.NUFINORIG = ?",

						recomp.getTituloEmEstorno());

				Iterator updFreOrig = this.dwfEntityFacade.findByDynamicFinder(finderTGFFREnuOrig).iterator();

				while (updFreOrig.hasNext()) {

					PersistentLocalEntity entity = (PersistentLocalEntity) updFreOrig.next();

					AcertoFreteVO vo = (AcertoFreteVO) ((DynamicVO) entity.getValueObject())

							.wrapInterface(AcertoFreteVO.class);

					vo.setNUFINORIG(recomp.getTituloDestino());

					entity.setValueObject((EntityVO) vo);
				}


				// recompoe os impostos

				FinderWrapper finderImpAnt = new FinderWrapper("ImpostoFinanceiro", null,

						"this.NUFIN = ? AND CODIMP NOT IN ( SELECT CODIMP FROM TGFIMC WHERE CALCBASEMENSAL = 'S')",

						recomp.getTituloEmEstorno());

				// Copies the reversed title's taxes, except codes whose TGFIMC row has
				// CALCBASEMENSAL 'S', matching on NUFIN, CODIMP and TIPIMP. A tax missing on the
				// destination is created; an existing one gets BASE and VALOR summed and keeps its
				// ALIQUOTA. Example: destination BASE 100 and VALOR 5, plus reversed BASE 40 and
				// VALOR 2, gives BASE 140 and VALOR 7.
				Iterator iteImp = this.dwfEntityFacade.findByDynamicFinderAsVO(finderImpAnt).iterator();

				while (iteImp.hasNext()) {

					DynamicVO impVO = (DynamicVO) iteImp.next();

					FinderWrapper finderImp = new FinderWrapper("ImpostoFinanceiro", null,

							"this.NUFIN = ? AND this.CODIMP = ? AND this.TIPIMP = ?",

							new Object[]{recomp.getTituloDestino(), impVO.getProperty("CODIMP"),

									impVO.getProperty("TIPIMP")});

					Collection impFinanceiros = this.dwfEntityFacade.findByDynamicFinder(finderImp);

					if (impFinanceiros.isEmpty()) {

						DynamicVO impFinanceiroVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("ImpostoFinanceiro");

						impFinanceiroVO.setProperty("NUFIN", recomp.getTituloDestino());

						impFinanceiroVO.setProperty("CODIMP", impVO.getProperty("CODIMP"));

						impFinanceiroVO.setProperty("TIPIMP", impVO.getProperty("TIPIMP"));

						impFinanceiroVO.setProperty("BASE", impVO.getProperty("BASE"));

						impFinanceiroVO.setProperty("VALOR", impVO.getProperty("VALOR"));

						impFinanceiroVO.setProperty("ALIQUOTA", impVO.getProperty("ALIQUOTA"));

						impFinanceiroVO.setProperty("DIGITADO", impVO.getProperty("DIGITADO"));

						this.dwfEntityFacade.createEntity("ImpostoFinanceiro", (EntityVO) impFinanceiroVO);

					} else {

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


				// recompoe o relacionamento de comissão

				FinderWrapper finderComAnt = new FinderWrapper("ValorComissaoVendedor", null, "this.NUFINORIG = ?",

						recomp.getTituloEmEstorno());

				// For each commission whose NUFINORIG is the reversed title, the first row with
				// the same CODVEND, NUNOTAORIG and TIPO, and NUFIN equal to the reversed title,
				// gets NUFINORIG pointed at the destination. At least one such row is expected,
				// since next() throws NoSuchElementException on an empty collection.
				Iterator iteCom = this.dwfEntityFacade.findByDynamicFinderAsVO(finderComAnt).iterator();

				while (iteCom.hasNext()) {

					DynamicVO comissaoVO = (DynamicVO) iteCom.next();

					FinderWrapper finderCom = new FinderWrapper("ValorComissaoVendedor", null,

							"this.CODVEND = ? AND this.NUNOTAORIG = ? AND this.NUFIN = ? AND this.TIPO = ?",

							new Object[]{comissaoVO.getProperty("CODVEND"), comissaoVO.getProperty("NUNOTAORIG"),

									recomp.getTituloEmEstorno(), comissaoVO.getProperty("TIPO")});

					Collection comFinanceiros = this.dwfEntityFacade.findByDynamicFinder(finderCom);

					PersistentLocalEntity comEdit = (PersistentLocalEntity) comFinanceiros.iterator().next();

					DynamicVO comFinanceiroVO = (DynamicVO) comEdit.getValueObject();

					comFinanceiroVO.setProperty("NUFINORIG", recomp.getTituloDestino());

					comFinanceiroVO.setProperty("CODVEND", comissaoVO.getProperty("CODVEND"));

					comFinanceiroVO.setProperty("VLRCOM", comissaoVO.getProperty("VLRCOM"));

					comFinanceiroVO.setProperty("NUFIN", comissaoVO.getProperty("NUFIN"));

					comFinanceiroVO.setProperty("TIPO", comissaoVO.getProperty("TIPO"));

					comEdit.setValueObject((EntityVO) comFinanceiroVO);
				}


				// cheques devolvidos recompostos

				FinderWrapper finderTGFMdc = new FinderWrapper("DevolucaoCheque", null,

						"this.NUFINREC  = ? AND this.NUFINREC = ?",

						new Object[]{recomp.getTituloDestino(), recomp.getTituloEmEstorno()});

				Collection tgfMdc = this.dwfEntityFacade.findByDynamicFinder(finderTGFMdc);

				Iterator iteTGFMdc = tgfMdc.iterator();

				while (iteTGFMdc.hasNext()) {

					PersistentLocalEntity tgfMdcEdit = (PersistentLocalEntity) iteTGFMdc.next();

					DynamicVO tgfMdcVO = (DynamicVO) tgfMdcEdit.getValueObject();

					tgfMdcVO.setProperty("NUFINANT", recomp.getTituloEmEstorno());

					tgfMdcVO.setProperty("NUFINNOVO", recomp.getTituloDestino());

					tgfMdcEdit.setValueObject((EntityVO) tgfMdcVO);
				}


				// Moves a collection relationship only when the destination does not already have
				// the same NUREL, so no NUREL appears twice on the destination. The delete below
				// then drops the duplicates left on the reversed title.
				FinderWrapper finderTGFREF = new FinderWrapper("RelacionamentoCobranca", null,

						"this.NUFIN = ? AND NOT EXISTS (SELECT 1 FROM TGFREF R WHERE R.NUFIN = ? AND R.NUREL = this.NUREL)",

						new Object[]{recomp.getTituloEmEstorno(), recomp.getTituloDestino()});

				Iterator iteREF = this.dwfEntityFacade.findByDynamicFinder(finderTGFREF).iterator();

				while (iteREF.hasNext()) {

					PersistentLocalEntity entity = (PersistentLocalEntity) iteREF.next();

					RelacionamentoCobrancaVO vo = (RelacionamentoCobrancaVO) ((DynamicVO) entity.getValueObject())

							.wrapInterface(RelacionamentoCobrancaVO.class);

					vo.setNUFIN(recomp.getTituloDestino());

					entity.setValueObject((EntityVO) vo);
				}


				finderTGFREF = new FinderWrapper("RelacionamentoCobranca", null, "this.NUFIN = ?",

						recomp.getTituloEmEstorno());

				this.dwfEntityFacade.removeByCriteria(finderTGFREF);

				DynamicVO atualizaItemFaturaCartaoVO = null;

				try {

					// If the reversed title no longer exists, the FinderException is swallowed and
					// the removal steps are skipped for this pair.
					PersistentLocalEntity entity = this.dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[]{recomp.getTituloEmEstorno()});

					this.financeiroAntVO = (DynamicVO) entity.getValueObject();


					// When VLRFATCARTAO is set, the first card invoice item is cloned and deleted
					// here, then re-created under the destination NUFIN after the title update.
					// Its primary key includes NUFIN, so it is re-created rather than edited.
					if (this.financeiroAntVO.asBigDecimal("VLRFATCARTAO") != null) {

						Collection<DynamicVO> itemFaturaCartao = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemFaturaCartao", " this.NUFIN = " + 
								
								this.financeiroAntVO.asBigDecimal("NUFIN")));

						if (!itemFaturaCartao.isEmpty()) {

							DynamicVO itemFaturaCartaoVO = itemFaturaCartao.iterator().next();

							atualizaItemFaturaCartaoVO = itemFaturaCartaoVO.buildClone();

							PersistentLocalEntity entityItemFatura = this.dwfEntityFacade.findEntityByPrimaryKey("ItemFaturaCartao", new Object[]{

									itemFaturaCartaoVO.asBigDecimal("NUFTC"), itemFaturaCartaoVO.asBigDecimal("NUFIN")});

							entityItemFatura.remove();
						}
					}


					// The present-value integration of the reversed title is removed before the
					// title itself is deleted.
					CalculoValorPresente.removeIntegracaoFin(this.financeiroAntVO);

					// The estornando flag is forced on for the delete and then put back to its
					// earlier value, so the caller's setting survives this step.
					boolean ehEstornoOld = ((Boolean) JapeSession.getProperty("mov.financeiro.estornando", Boolean.FALSE)).booleanValue();

					JapeSession.putProperty("mov.financeiro.estornando", Boolean.TRUE);

					try {

						// The database ignore flag is set to S only around the delete, and the
						// finally resets it to N even when the delete fails.
						ignorarValidacaoEstornoMovimentoCaixa(true);
						entity.remove();

					} finally {

						ignorarValidacaoEstornoMovimentoCaixa(false);
					}

					JapeSession.putProperty("mov.financeiro.estornando", Boolean.valueOf(ehEstornoOld));

				} catch (FinderException finderexception) {
				}


				// Adds the reversed title's amounts onto the destination, treating nulls as zero.
				// Example: destination VLRDESDOB 300 plus reversed 200 gives 500. VLRMOEDA and
				// CODUSU are taken over rather than summed, and VLRBAIXA is reset to zero.
				PersistentLocalEntity estRecompoe = this.dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[]{recomp.getTituloDestino()});

				DynamicVO estRecompoeVO = (DynamicVO) estRecompoe.getValueObject();

				estRecompoeVO.setProperty("VLRDESDOB", estRecompoeVO.asBigDecimalOrZero("VLRDESDOB").add(this.financeiroAntVO.asBigDecimalOrZero("VLRDESDOB")));

				// With this core parameter on, VLRVARCAMBIAL is summed like the other amounts;
				// otherwise the destination's VLRVARCAMBIAL and VLRMOEDABAIXA are zeroed.
				if (((Boolean) MGECoreParameter.getParameter("fin.utiliza.sankhyacivil")).booleanValue()) {

					estRecompoeVO.setProperty("VLRVARCAMBIAL", estRecompoeVO.asBigDecimalOrZero("VLRVARCAMBIAL").add(this.financeiroAntVO.asBigDecimalOrZero("VLRVARCAMBIAL")));
				} else {

					estRecompoeVO.setProperty("VLRVARCAMBIAL", BigDecimal.ZERO);

					estRecompoeVO.setProperty("VLRMOEDABAIXA", BigDecimal.ZERO);
				}

				estRecompoeVO.setProperty("VLRMOEDA", this.financeiroAntVO.asBigDecimalOrZero("VLRMOEDA"));

				estRecompoeVO.setProperty("VLRBAIXA", BigDecimalUtil.ZERO_VALUE);

				estRecompoeVO.setProperty("CODUSU", this.financeiroAntVO.asBigDecimalOrZero("CODUSU"));

				estRecompoeVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));

				estRecompoeVO.setProperty("VLRDESC", estRecompoeVO.asBigDecimalOrZero("VLRDESC").add(this.financeiroAntVO.asBigDecimalOrZero("VLRDESC")));

				estRecompoeVO.setProperty("VLRJURO", estRecompoeVO.asBigDecimalOrZero("VLRJURO").add(this.financeiroAntVO.asBigDecimalOrZero("VLRJURO")));

				estRecompoeVO.setProperty("VLRMULTA", estRecompoeVO.asBigDecimalOrZero("VLRMULTA").add(this.financeiroAntVO.asBigDecimalOrZero("VLRMULTA")));

				estRecompoeVO.setProperty("VLRDESCEMBUT", estRecompoeVO.asBigDecimalOrZero("VLRDESCEMBUT").add(this.financeiroAntVO.asBigDecimalOrZero("VLRDESCEMBUT")));

				estRecompoeVO.setProperty("VLRJUROEMBUT", estRecompoeVO.asBigDecimalOrZero("VLRJUROEMBUT").add(this.financeiroAntVO.asBigDecimalOrZero("VLRJUROEMBUT")));

				estRecompoeVO.setProperty("VLRMULTAEMBUT", estRecompoeVO.asBigDecimalOrZero("VLRMULTAEMBUT").add(this.financeiroAntVO.asBigDecimalOrZero("VLRMULTAEMBUT")));

				estRecompoeVO.setProperty("VLRVENDOR", estRecompoeVO.asBigDecimalOrZero("VLRVENDOR").add(this.financeiroAntVO.asBigDecimalOrZero("VLRVENDOR")));

				estRecompoeVO.setProperty("VLRIRF", estRecompoeVO.asBigDecimalOrZero("VLRIRF").add(this.financeiroAntVO.asBigDecimalOrZero("VLRIRF")));

				estRecompoeVO.setProperty("VLRISS", estRecompoeVO.asBigDecimalOrZero("VLRISS").add(this.financeiroAntVO.asBigDecimalOrZero("VLRISS")));

				estRecompoeVO.setProperty("BASEICMS", estRecompoeVO.asBigDecimalOrZero("BASEICMS").add(this.financeiroAntVO.asBigDecimalOrZero("BASEICMS")));

				estRecompoeVO.setProperty("ALIQICMS", estRecompoeVO.asBigDecimalOrZero("ALIQICMS").add(this.financeiroAntVO.asBigDecimalOrZero("ALIQICMS")));

				estRecompoeVO.setProperty("DESPCART", estRecompoeVO.asBigDecimalOrZero("DESPCART").add(this.financeiroAntVO.asBigDecimalOrZero("DESPCART")));

				estRecompoeVO.setProperty("VLRINSS", estRecompoeVO.asBigDecimalOrZero("VLRINSS").add(this.financeiroAntVO.asBigDecimalOrZero("VLRINSS")));

				estRecompoeVO.setProperty("VLRPROV", estRecompoeVO.asBigDecimalOrZero("VLRPROV").add(this.financeiroAntVO.asBigDecimalOrZero("VLRPROV")));

				estRecompoeVO.setProperty("CARTAODESC", estRecompoeVO.asBigDecimalOrZero("CARTAODESC").add(this.financeiroAntVO.asBigDecimalOrZero("CARTAODESC")));

				estRecompoeVO.setProperty("VLRJURONEGOC", estRecompoeVO.asBigDecimalOrZero("VLRJURONEGOC").add(this.financeiroAntVO.asBigDecimalOrZero("VLRJURONEGOC")));

				estRecompoeVO.setProperty("VLRMULTANEGOC", estRecompoeVO.asBigDecimalOrZero("VLRMULTANEGOC").add(this.financeiroAntVO.asBigDecimalOrZero("VLRMULTANEGOC")));

				estRecompoeVO.setProperty("M2", estRecompoeVO.asBigDecimalOrZero("M2").add(this.financeiroAntVO.asBigDecimalOrZero("M2")));

				// The destination must arrive with NOSSONUM, LINHADIGITAVEL and CODIGOBARRA all
				// null, because the next lines overwrite them with the reversed title's values.
				if (estRecompoeVO.asString("NOSSONUM") != null || estRecompoeVO.asString("LINHADIGITAVEL") != null || estRecompoeVO.asString("CODIGOBARRA") != null)
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01774", new Exception("O título (Nro. Único: " + recomp.getTituloDestino() + ") em aberto que será usado na recomposição tem os campos 'Nosso Número' e/ou 'Linha Dig. Receb.' e/ou 'Cód. Barras Receb.' já preenchidos. Para prosseguir com o estorno utilizando a recomposição é necessário que esses campos estejam limpos."));

				estRecompoeVO.setProperty("NOSSONUM", this.financeiroAntVO.asString("NOSSONUM"));

				estRecompoeVO.setProperty("LINHADIGITAVEL", this.financeiroAntVO.asString("LINHADIGITAVEL"));

				estRecompoeVO.setProperty("CODIGOBARRA", this.financeiroAntVO.asString("CODIGOBARRA"));

				// A nossoNum carried by the pair replaces the copied one. HISTORICO then takes the
				// pair's historico if there is one; failing that, the fixed 'Diferença não
				// recebida' text is blanked and any other text is kept. Without a nossoNum, only a
				// non-empty historico is applied.
				if (StringUtils.getEmptyAsNull(recomp.getNossoNum()) != null) {

					estRecompoeVO.setProperty("NOSSONUM", recomp.getNossoNum());
					if (StringUtils.getEmptyAsNull(recomp.getHistorico()) != null)
					{

							estRecompoeVO.setProperty("HISTORICO", recomp.getHistorico());
					}
					else if ("Diferença não recebida em pagto bancário".equals(estRecompoeVO.asString("HISTORICO")))
					{

							estRecompoeVO.setProperty("HISTORICO", "");
					}
					else
					{
							estRecompoeVO.setProperty("HISTORICO", estRecompoeVO.asString("HISTORICO"));
					}

				}
				else
				{
						if (StringUtils.getEmptyAsNull(recomp.getHistorico()) != null) {

								estRecompoeVO.setProperty("HISTORICO", recomp.getHistorico());
						}
				}

				estRecompoe.setValueObject((EntityVO) estRecompoeVO);

				if (((Boolean) MGECoreParameter.getParameter("fin.utiliza.sankhyacivil")).booleanValue())
				{

					CivilHelper.histFinanceiro(estRecompoeVO);
				}

				// Re-creates the card item saved earlier, now pointing at the destination, with
				// its references cleared before creation.
				if (atualizaItemFaturaCartaoVO != null) {
					atualizaItemFaturaCartaoVO.setProperty("NUFIN", estRecompoeVO.asBigDecimal("NUFIN"));
					atualizaItemFaturaCartaoVO.clearReferences();
					dwfEntityFacade.createEntity("ItemFaturaCartao", (EntityVO) atualizaItemFaturaCartaoVO);
				}

				// CalculoValorPresente is called again with the updated destination values.
				CalculoValorPresente.alteraVlrLancTCBINT(estRecompoeVO);
			}

			// Second pass. Both count queries are prepared once and rebound for each pair.
			PreparedStatement psReneg = jdbc.getPreparedStatement(
					"SELECT COUNT(1) AS CONT FROM TGFFIN FIN WHERE FIN.NURENEG IN (?, ?)");

			PreparedStatement psAcerto = jdbc.getPreparedStatement(
					"SELECT COUNT(1) AS QTD, MIN(NUFIN) AS NUFIN FROM TGFFRE FRE WHERE FRE.NUACERTO = ? AND FRE.TIPACERTO = 'P'");

			Iterator ite1 = this.recomposicaoEstorno.iterator();

			while (ite1.hasNext()) {
				ComposicaoRetorno recomp = (ComposicaoRetorno) ite1.next();


				// When exactly one title still carries the pair's NURENEG or its negation, the
				// MovimentoBancario keyed by that NURENEG value is removed. If no such movement
				// exists, the FinderException is ignored.
				if (recomp.getNuReneg() != null) {
					psReneg.setBigDecimal(1, recomp.getNuReneg());
					psReneg.setBigDecimal(2, recomp.getNuReneg().negate());

					ResultSet rs = psReneg.executeQuery();
					if (rs.next() && rs.getInt(1) == 1) {
						try {
							this.dwfEntityFacade.findEntityByPrimaryKey("MovimentoBancario", recomp.getNuReneg()).remove();
						} catch (FinderException finderexception) {
						}
					}
					rs.close();
				}

				// Leftover 'P' rows under nuAcerto are deleted only when exactly one remains.
				// Example: a count of 1 deletes it, while a count of 2 keeps both. A zero
				// nuAcerto, meaning no 'P' match was found, skips the query.
				if (this.nuAcerto.intValue() != 0) {
					psAcerto.setBigDecimal(1, this.nuAcerto);
					ResultSet rsAcerto = psAcerto.executeQuery();

					if (rsAcerto.next() && rsAcerto.getInt(1) == 1) {


						FinderWrapper removeTgfFre = new FinderWrapper("AcertoFrete", null, "this.NUACERTO = ? AND this.TIPACERTO = 'P'", this.nuAcerto);

						this.dwfEntityFacade.removeByCriteria(removeTgfFre);
					}

					rsAcerto.close();
				}
			}

		} catch (Exception ex) {

			MGEModelException.throwMe(ex);

		} finally {

			JdbcWrapper.closeSession(jdbc);

		}

	}


	/**
	 * Calls STP_V_IGNORE_VALID_EST_MOV with S or N in a session of its own. An SQLException is
	 * printed and not rethrown, so the caller carries on whether or not the flag was set.
	 */
	private void ignorarValidacaoEstornoMovimentoCaixa(boolean ignorar) {
		JdbcWrapper jdbc = null;
		CallableStatement cstm = null;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Connection conn = jdbc.getConnection();

			cstm = conn.prepareCall("{call STP_V_IGNORE_VALID_EST_MOV(?)}");
			cstm.setString(1, (ignorar) ? "S" : "N");
			cstm.execute();

		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			JdbcUtils.closeStatement(cstm);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Writes one cash movement per title with this NUDEV, of type F, for the amount VLRBAIXA and
	 * with RECDESP negated; a RECDESP 1 title therefore produces a -1 movement. Uses the facade
	 * from EntityFacadeFactory rather than the field.
	 */
	public void estornarMovimentoCaixaDevolucao(BigDecimal numDev) throws Exception {

		Collection financeiros = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("Financeiro", " this.NUDEV = ? ", new Object[]{numDev}));

		Iterator ite = financeiros.iterator();

		while (ite.hasNext()) {
			DynamicVO financeiroVO = (DynamicVO) ite.next();

			CaixaHelper.gravarMovimentoCaixa(financeiroVO.asBigDecimal("NUFIN"), financeiroVO.asBigDecimal("RECDESP").negate(), BigDecimal.ZERO, "F", financeiroVO.asBigDecimal("VLRBAIXA"), AuthenticationInfo.getCurrent().getUserID());
		}


	}

	/**
	 * Cash checks and movements run only when the logged user has an open cash. They come before
	 * the loop because estornarMovimentoCaixaDevolucao reads VLRBAIXA, which the loop then sets to
	 * zero.
	 */
	public void estornoDevolucao(BigDecimal nuDev) throws Exception {
		BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
		DynamicVO caixaVO = CaixaHelper.getVOCaixaAberto(codUsuLogado);
		if (caixaVO != null) {
			validarEstornoMovimentoCaixa(nuDev, true);
			estornarMovimentoCaixaDevolucao(nuDev);
		}

		Collection financeiros = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUDEV = ? ", new Object[]{nuDev}));

		java.util.Iterator iterator = financeiros.iterator();
		while (iterator.hasNext()) {
			PersistentLocalEntity financeiroLocalEntity = (PersistentLocalEntity) iterator.next();
			DynamicVO financeiroVO = (DynamicVO) financeiroLocalEntity.getValueObject();
			// Each title loses its settlement. CODEMPBAIXA takes CODEMP, the operation type
			// becomes zero with a fixed timestamp, DHBAIXA is cleared and VLRBAIXA zeroed, and
			// NUDEV becomes null so the title no longer belongs to the devolution.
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


	public boolean isRecomposicao() {
		return !this.recomposicaoEstorno.isEmpty();
	}


	/**
	 * Reads the TGFMBC row together with its account currency, checks the launch date against the
	 * allowed period, rejects cheque transfers and then collects recomposition pairs. A missing
	 * row makes the column reads fail, and the error surfaces through throwMe. The returned
	 * Estorno is built from VLRLANC, CODMOEDA and CONCILIADO.
	 */
	public Estorno preparaEstorno(BigDecimal nuBco, BigDecimal codUsu) throws MGEModelException {

		Estorno estornoHelperBean = null;

		JdbcWrapper jdbc = null;


		try {
			jdbc = this.dwfEntityFacade.getJdbcWrapper();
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

			estornoHelperBean = new Estorno(vlrLanc, codMoeda, rs.getString("CONCILIADO"));


			// Only the date part of DTLANC is validated, together with the user id.
			FinanceiroUtils.validaBaixaNoPeriodoPermitido(TimeUtils.clearTime(rs.getTimestamp("DTLANC")), codUsu.intValue());


			transferenciaCheque(nuBco);


			prepararRecomposicao(nuBco);


		} catch (Exception ex) {
			MGEModelException.throwMe(ex);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

		return estornoHelperBean;
	}

	/**
	 * Resets nuAcerto to zero, then searches a destination title for each title under the NUBCO
	 * that has no TGFCOM row. Titles without AcertoFrete use quePreparaRecomposicaoFin.sql with
	 * the title's own fields; titles with acertos try each 'P' acerto through
	 * quePreparaRecomposicaoFre.sql. Each match adds one pair, and the last matching 'P' acerto
	 * decides nuAcerto.
	 */
	public void prepararRecomposicao(BigDecimal nuBco) throws Exception {

		JdbcWrapper jdbc = null;


		try {

			jdbc = this.dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			this.nuAcerto = BigDecimalUtil.ZERO_VALUE;

			FinderWrapper finder =

					new FinderWrapper("Financeiro", "this.NUBCO = ? AND NOT EXISTS (SELECT C.NUFIN FROM TGFCOM C WHERE C.NUFIN = this.NUFIN)",

							new Object[]{nuBco});


			Collection financeirosRecompoe = this.dwfEntityFacade.findByDynamicFinderAsVO(finder, FinanceiroVO.class);

			NativeSql sqlPreparaRecompFin = new NativeSql(jdbc);

			sqlPreparaRecompFin.loadSql(EstornoHelper.class, "quePreparaRecomposicaoFin.sql");

			// Both statements are marked for reuse because each runs once per title with new
			// parameters.
			sqlPreparaRecompFin.setReuseStatements(true);

			NativeSql sqlPreparaRecompFre = new NativeSql(jdbc);

			sqlPreparaRecompFre.loadSql(EstornoHelper.class, "quePreparaRecomposicaoFre.sql");

			sqlPreparaRecompFre.setReuseStatements(true);

			Iterator ite = financeirosRecompoe.iterator();

			while (ite.hasNext()) {

				FinanceiroVO finVO = (FinanceiroVO) ite.next();


				FinderWrapper finderFret = new FinderWrapper("AcertoFrete", "this.NUFIN = ?", new Object[]{finVO.getNUFIN()});


				Collection acertosFretes = this.dwfEntityFacade.findByDynamicFinderAsVO(finderFret, AcertoFreteVO.class);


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

					ResultSet rsFin = sqlPreparaRecompFin.executeQuery();

					// Only the first row returned is used as the destination.
					if (rsFin.next()) {

						this.recomposicaoEstorno.add(new ComposicaoRetorno(rsFin.getBigDecimal("NUFIN"),

								finVO.getVLRDESDOB(), finVO.getNUFIN(), rsFin.getBigDecimal("NURENEG")));
					}
					rsFin.close();

				} else {


					Iterator ite2 = acertosFretes.iterator();

					while (ite2.hasNext()) {

						AcertoFreteVO acertoFreteVO = (AcertoFreteVO) ite2.next();

						// Acerto rows of any other type are skipped; only 'P' rows can yield a
						// pair on this branch.
						if (!"P".equals(acertoFreteVO.getTIPACERTO())) {

							continue;
						}

						sqlPreparaRecompFre.setNamedParameter("NUACERTO", acertoFreteVO.getNUACERTO());

						sqlPreparaRecompFre.setNamedParameter("NUFIN", finVO.getNUFIN());

						sqlPreparaRecompFre.setNamedParameter("RECDESP", finVO.getRECDESP());

						sqlPreparaRecompFre.setNamedParameter("CODPARC", finVO.getCODPARC());

						ResultSet rsFre = sqlPreparaRecompFre.executeQuery();


						if (rsFre.next()) {

							this.nuAcerto = BigDecimalUtil.getValue(acertoFreteVO.getNUACERTO(), BigDecimalUtil.ZERO_VALUE);

							ComposicaoRetorno composicaoRetorno = new ComposicaoRetorno(rsFre.getBigDecimal("NUFIN"),

									finVO.getVLRDESDOB(), finVO.getNUFIN(), rsFre.getBigDecimal("NURENEG"));

							rsFre.close();


							// A third query decides whether the pair carries the reversed title's
							// NOSSONUM and HISTORICO over to the destination.
							NativeSql sqlPreparaRecompFinFre = new NativeSql(jdbc);

							sqlPreparaRecompFinFre.loadSql(EstornoHelper.class, "quePreparaRecomposicaoFinFre.sql");

							sqlPreparaRecompFinFre.setNamedParameter("NUACERTO", acertoFreteVO.getNUACERTO());

							sqlPreparaRecompFinFre.setNamedParameter("NUFIN", finVO.getNUFIN());

							sqlPreparaRecompFinFre.setNamedParameter("RECDESP", finVO.getRECDESP());

							ResultSet rsFinFre = sqlPreparaRecompFinFre.executeQuery();


							if (rsFinFre.next()) {

								PersistentLocalEntity estornoRecompoe = this.dwfEntityFacade.findEntityByPrimaryKey("Financeiro", finVO.getNUFIN());

								DynamicVO estRecompoeVO = (DynamicVO) estornoRecompoe.getValueObject();

								// The reversed title's NOSSONUM is carried only when the row found
								// has an empty NOSSONUM and the reversed title has one. Its
								// HISTORICO is carried only when the row's HISTORICO is the fixed
								// 'Diferença não recebida' text. efetuaRecomposicao applies both
								// to the destination.
								if (

										StringUtils.getEmptyAsNull(rsFinFre.getString("NOSSONUM")) == null && StringUtils.getEmptyAsNull(

												estRecompoeVO.asString("NOSSONUM")) != null) {

									composicaoRetorno.setNossoNum(estRecompoeVO.getProperty("NOSSONUM").toString());
								}

								if ("Diferença não recebida em pagto bancário".equals(rsFinFre.getString("HISTORICO"))) {

									composicaoRetorno.setHistorico(estRecompoeVO.getProperty("HISTORICO").toString());
								}
							}

							rsFinFre.close();


							this.recomposicaoEstorno.add(composicaoRetorno);
						}
					}
				}
			}
		} catch (Exception ex) {

			MGEModelException.throwMe(ex);

		} finally {

			JdbcWrapper.closeSession(jdbc);

		}
	}


	/**
	 * Rejects the reversal if any title under this NUBCO has a TGFTRC row with NUBCOORIG set. The
	 * first such NUFIN goes into the message, and the exception is passed back out through
	 * throwMe.
	 */
	public void transferenciaCheque(BigDecimal nuBCO) throws MGEModelException {

		JdbcWrapper jdbc = null;


		try {

			jdbc = this.dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			NativeSql natSql = new NativeSql(jdbc);

			natSql.appendSql("SELECT FIN.NUFIN FROM TGFFIN FIN, TGFTRC TRC");

			natSql.appendSql(" WHERE FIN.NUBCO = :NUBCO");

			natSql.appendSql(" AND FIN.NUFIN = TRC.NUFIN");

			natSql.appendSql(" AND TRC.NUBCOORIG IS NOT NULL");

			natSql.setNamedParameter("NUBCO", nuBCO);

			ResultSet rs = natSql.executeQuery();

			if (rs.next())
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E01775",
						new MGEModelException("O título número " + rs.getString("NUFIN") + " foi movimentado por uma transferência de cheque. Não pode ser estornado."));
		} catch (Exception ex) {
			MGEModelException.throwMe(ex);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}


	/**
	 * Checks PDV blocking, then branches on whether the current user has an open cash. With one, a
	 * non-devolution movement must belong to the cash account, and each title whose NUDEV equals
	 * numBCO is checked with queValidaEstornoFIN.sql, where any returned row blocks the reversal.
	 * Without one, a movement whose ImplantacaoSaldoConta.CLASSE is Z is rejected.
	 */
	public void validarEstornoMovimentoCaixa(BigDecimal numBCO, boolean devolucao) throws Exception {
		CaixaHelper.validarBloqMovContaPDV(numBCO, true);
		DynamicVO caixaVO = CaixaHelper.getVOCaixaAberto(AuthenticationInfo.getCurrent().getUserID());

		if (caixaVO != null) {
			BigDecimal contaCaixa = caixaVO.asBigDecimal("CODCTABCOINT");
			if (!devolucao) {
				DynamicVO movimentoBancarioVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("MovimentoBancario", new Object[]{numBCO});

				// Accounts are compared as int values, so 12 and 12.0 count as the same account.
				if (movimentoBancarioVO.asInt("CODCTABCOINT") != contaCaixa.intValue()) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01777", new Exception("A movimentação bancária não é da conta do caixa que está aberto!"));
				}
			}

			Collection financeiros = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Financeiro", "this.NUDEV = ? ", new Object[]{numBCO}));

			JdbcWrapper jdbc = null;

			try {
				jdbc = this.dwfEntityFacade.getJdbcWrapper();

				NativeSql sqlValidaEstornoFinanceiro = new NativeSql(jdbc);
				sqlValidaEstornoFinanceiro.loadSql(EstornoHelper.class, "queValidaEstornoFIN.sql");
				sqlValidaEstornoFinanceiro.setReuseStatements(true);

				Iterator ite = financeiros.iterator();

				while (ite.hasNext()) {
					DynamicVO financeiroVO = (DynamicVO) ite.next();

					sqlValidaEstornoFinanceiro.setNamedParameter("NUFIN", financeiroVO.asBigDecimal("NUFIN"));
					sqlValidaEstornoFinanceiro.setNamedParameter("CODCTABCOINT", contaCaixa);

					ResultSet rs = sqlValidaEstornoFinanceiro.executeQuery();

					if (rs.next()) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01778", new Exception("O título número " + financeiroVO.asBigDecimal("NUFIN") + " foi baixado no caixa " + rs.getBigDecimal("NUCAIXA") + ", na conta " + rs
								.getBigDecimal("CODCTABCOINT") + ". Somente o Caixa que tem a Conta da baixa pode fazer o Estorno."));
					}
					JdbcUtils.closeResultSet(rs);
				}
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}
		} else {
			DynamicVO movimentoBancario = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("MovimentoBancario", new Object[]{numBCO});

			if ("Z".equals(movimentoBancario.asString("ImplantacaoSaldoConta.CLASSE"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01776", new Exception("A movimentação bancária a ser estornada foi feita na conta " + movimentoBancario.asBigDecimal("CODCTABCOINT") + " e somente o caixa desta conta pode estorná-la."));
			}
		}
	}

	/**
	 * Links a reversed title to the open title that will absorb it, together with the NURENEG from
	 * the match query. The optional NOSSONUM and HISTORICO overrides are set only on the acerto
	 * branch of prepararRecomposicao.
	 */
	private class ComposicaoRetorno {

		private BigDecimal nuReneg;
		private BigDecimal tituloDestino;
		private BigDecimal tituloEmEstorno;
		private BigDecimal vlrDesdob;
		private String historico;
		private String nossoNum;

		public ComposicaoRetorno(BigDecimal tituloDestino, BigDecimal vlrDesdob, BigDecimal tituloEmEstorno, BigDecimal nuReneg) {
			this.tituloDestino = tituloDestino;
			this.vlrDesdob = vlrDesdob;
			this.tituloEmEstorno = tituloEmEstorno;
			this.nuReneg = nuReneg;
		}

		public String getHistorico() {
			return this.historico;
		}

		public String getNossoNum() {
			return this.nossoNum;
		}

		public BigDecimal getNuReneg() {
			return this.nuReneg;
		}

		public BigDecimal getTituloDestino() {
			return this.tituloDestino;
		}

		public BigDecimal getTituloEmEstorno() {
			return this.tituloEmEstorno;
		}

		public BigDecimal getVlrDesdob() {
			return this.vlrDesdob;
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
	 * Reverses the 'N' entries of an advance acerto. A nufin of zero selects every entry;
	 * otherwise only entries whose NUFIN or NUFINORIG equals nufin are selected. Rows come ordered
	 * by RECDESP descending and then by NUBCO, so rows sharing a NUBCO within the same RECDESP are
	 * adjacent and each NUBCO is reversed once.
	 */
	public void estornoAntecipacaoBaixa(BigDecimal nufin, BigDecimal nuAcerto) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql natSql = new NativeSql(jdbc);
			natSql.appendSql("SELECT FRE.NUFIN, FIN.RECDESP, FIN.NUBCO, FIN.NURENEG ");
			natSql.appendSql("FROM TGFFRE FRE, TGFFIN FIN ");
			natSql.appendSql("WHERE NUACERTO = :NUACERTO ");
			natSql.appendSql("AND (:NUFIN = 0 OR FRE.NUFIN = :NUFIN OR (FRE.NUFINORIG IS NOT NULL AND FRE.NUFINORIG = :NUFIN)) ");
			natSql.appendSql("AND FRE.TIPACERTO = 'N' ");
			natSql.appendSql("AND FRE.NUFIN <> 0  ");
			natSql.appendSql("AND FIN.NUFIN = FRE.NUFIN  ");
			natSql.appendSql("ORDER BY FIN.RECDESP DESC, FIN.NUBCO  ");

			natSql.setNamedParameter("NUACERTO", nuAcerto);
			natSql.setNamedParameter("NUFIN", nufin);

			ResultSet rs = natSql.executeQuery();
			BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
			BigDecimal nubco = BigDecimal.ZERO;
			if (rs.next()) {
				do {
					// Example: rows with NUBCO 10, 10 and 12 validate and reverse 10 once and 12
					// once. The starting value of zero forces the first row through.
					if (nubco.intValue() == 0 || nubco.intValue() != rs.getBigDecimal("NUBCO").intValue()) {
						nubco = rs.getBigDecimal("NUBCO");
						validarEstornoMovimentoCaixa(nubco, false);
						DynamicVO movimentoBancarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("MovimentoBancario", new Object[]{nubco});
						FinanceiroUtils.validaBaixaNoPeriodoPermitido(movimentoBancarioVO.asTimestamp("DTLANC"), codUsuLogado.intValue());
						FinanceiroUtils.removeImpostosMensais(rs.getBigDecimal("NUBCO"));
						Collection copyEstornos = FinanceiroUtils.estornoFinanceirosPorNubco(rs.getBigDecimal("NURENEG"), rs.getBigDecimal("NUBCO"));
						FinanceiroUtils.ajustarEstorno(nubco, dwfEntityFacade, copyEstornos);

					}

					// Every row loses its 'N' acerto entry, but only RECDESP 1 titles are deleted;
					// a missing title is ignored.
					dwfEntityFacade.removeByCriteria(new FinderWrapper("AcertoFrete", "this.NUACERTO = ? AND this.NUFIN = ? AND this.TIPACERTO = 'N'", new Object[]{nuAcerto, rs.getBigDecimal("NUFIN")}));
					if (rs.getInt("RECDESP") == 1) {
						try {
							dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[]{rs.getBigDecimal("NUFIN")}).remove();
						} catch (FinderException finderException) {

						}
					}
				} while (rs.next());
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}


	/**
	 * Undoes a credit-to-compensate, and fails if the given title is itself the credit. For each
	 * acerto found by NUBCO, the linked expense must be neither settled nor renegotiated. Each
	 * linked row is then un-settled where needed, its separate movement removed, and its 'X'
	 * acerto and Financeiro row deleted. Finally the original title's 'X' rows are removed.
	 */
	public void estornarCredACompensar(DynamicVO finVO, BigDecimal nuBco) throws Exception {
		if( isCreditoACompensar(finVO) ){
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01779", new Exception("Este é o Crédito a Compensar, estorne o título original."));
		}

		JapeSession.putProperty("br.com.meldaria.com.AdiantamentoEmprestimo", Boolean.TRUE);
		// Reset so that a previous call's result does not carry into estornarTitulo's final check.
		// Later loop iterations overwrite it, so the last adjustment decides.
		ajustouEstornoCredACompensar = false;
		JdbcWrapper jdbc = null;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql sqlCredAComp = new NativeSql(jdbc);
			sqlCredAComp.loadSql(getClass(), "EstornoHelper_queCredAComp.sql");
			sqlCredAComp.setNamedParameter("NUBCO", nuBco);
			ResultSet rs = sqlCredAComp.executeQuery();
			Timestamp dhTipoPerBaixa = TimeUtils.buildTimestamp("01/01/1998");
			// Needs usuario_logado, which estornarTitulo puts into the session before it calls
			// here.
			BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");
			Timestamp agora = TimeUtils.getNow();

			while (rs.next()) {
				NativeSql sqlCredACompDesp = new NativeSql(jdbc);
				sqlCredACompDesp.loadSql(getClass(), "EstornoHelper_queCredACompDesp.sql");
				sqlCredACompDesp.setNamedParameter("NUACERTO", rs.getBigDecimal("NUACERTO"));
				ResultSet rsDesp = sqlCredACompDesp.executeQuery();

				// Only the first expense row is checked; a DHBAIXA or a nonzero NURENEG blocks the
				// reversal.
				if (rsDesp.next()) {
					if ( rsDesp.getTimestamp("DHBAIXA") != null ) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01780", new Exception("Despesa do Crédito a Compensar já foi baixada, estorne-a primeiro. \nNro Único: \"" + rsDesp.getBigDecimal("NUFIN") + "\"."));
					}

					if ( BigDecimalUtil.getValueOrZero(rsDesp.getBigDecimal("NURENEG")).intValue() != 0 ) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01781", new Exception("Despesa do Crédito a Compensar foi renegociada, desfaça a renegociação primeiro. Nro Único: \"" + rsDesp.getBigDecimal("NUFIN") + "\"."));
					}
				}

				NativeSql sqlCredACompExc = new NativeSql(jdbc);
				sqlCredACompExc.loadSql(getClass(), "EstornoHelper_queCredACompExc.sql");
				sqlCredACompExc.setNamedParameter("NUACERTO", rs.getBigDecimal("NUACERTO"));
				sqlCredACompExc.setNamedParameter("NUFIN", finVO.asBigDecimal("NUFIN"));
				ResultSet rsExc = sqlCredACompExc.executeQuery();

				while (rsExc.next()) {
					// For a settled row, every title under its NUBCO is cloned before being
					// changed and then un-settled. The clones feed ajustarEstornoCredACompensar.
					if ( rsExc.getTimestamp("DHBAIXA") != null ) {
						Collection financeiros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUBCO = ?", new Object[]{rsExc.getBigDecimal("NUBCO")}));
						Collection financeirosCredACompensar = new ArrayList();

						Iterator ite = financeiros.iterator();

						while (ite.hasNext()) {
							PersistentLocalEntity persistentFinanceiroEstorno = (PersistentLocalEntity) ite.next();
							DynamicVO financeiroEstornoVO = (DynamicVO) persistentFinanceiroEstorno.getValueObject();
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

							// NURENEG is kept for titles with NUFTC and cleared for all the
							// others.
							if (financeiroEstornoVO.asBigDecimal("NUFTC") == null) {
								financeiroEstornoVO.setProperty("NURENEG", null);
							}

							financeiroEstornoVO.setProperty("NUBCO", null);
							persistentFinanceiroEstorno.setValueObject((EntityVO) financeiroEstornoVO);
						}

						// The movement is deleted only when it exists and is not the one the
						// caller is reversing. Example: with nuBco 30, a row with NUBCO 30 is kept
						// and a row with NUBCO 31 is deleted.
						if (rsExc.getInt("NUBCO") != 0 && (rsExc.getInt("NUBCO") != nuBco.intValue())) {
							excluiMBC(rsExc.getBigDecimal("NUBCO"), jdbc);
						}

						if (!financeirosCredACompensar.isEmpty()) {
							ajustouEstornoCredACompensar = FinanceiroUtils.ajustarEstornoCredACompensar(nuBco, dwfEntityFacade, financeirosCredACompensar);
						}
					}

					dwfEntityFacade.removeByCriteria( new FinderWrapper("AcertoFrete", "this.NUFIN = ? AND this.TIPACERTO = 'X'", new Object[]{rsExc.getBigDecimal("NUFIN")}) );
					dwfEntityFacade.removeByCriteria( new FinderWrapper("Financeiro", "this.NUFIN = ?", new Object[]{rsExc.getBigDecimal("NUFIN")}) );

					// After the Financeiro row is deleted, the TGFFIN_EXC row with the same NUFIN
					// gets the logged user as its CODUSU.
					NativeSql finanExcSql = new NativeSql(jdbc);
					finanExcSql.appendSql("UPDATE TGFFIN_EXC SET CODUSU = ? ");
					finanExcSql.appendSql("WHERE NUFIN = ? ");
					finanExcSql.addParameter(codUsuLogado);
					finanExcSql.addParameter(rsExc.getBigDecimal("NUFIN"));
					finanExcSql.executeUpdate();
				}
			}

			dwfEntityFacade.removeByCriteria( new FinderWrapper("AcertoFrete", "this.NUFIN = ? AND this.TIPACERTO = 'X'", new Object[]{finVO.asBigDecimal("NUFIN")}) );
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}


	/**
	 * Deletes the SaldoMoeda rows tied to the movement when queMBC reports a nonzero CODMOEDA and
	 * RECDESP -1, then always deletes the MovimentoBancario row with that NUBCO.
	 */
	public void excluiMBC(BigDecimal nuBco, JdbcWrapper jdbc) throws Exception {
		NativeSql sqlMovBancario = new NativeSql(jdbc);
		sqlMovBancario.loadSql(getClass(), "EstornoHelper_queMBC.sql");
		sqlMovBancario.setNamedParameter("NUBCO", nuBco);
		ResultSet rs = sqlMovBancario.executeQuery();

		if (rs.next() && rs.getInt("CODMOEDA") != 0 && rs.getInt("RECDESP") == -1) {
			dwfEntityFacade.removeByCriteria(new FinderWrapper("SaldoMoeda", "this.NUBCODESP = ?", new Object[]{nuBco}));
		}

		dwfEntityFacade.removeByCriteria(new FinderWrapper("MovimentoBancario", "this.NUBCO = ?", new Object[]{nuBco}));
	}


	/**
	 * Input bundle for estornarTitulo, which reads the private fields directly.
	 * contaParaCaixaAberto starts at zero, and a null resourceID is replaced there by the default
	 * resource.
	 */
	public static class EstornoParam {
		private BigDecimal nuFin;
		private boolean recompoe;
		private boolean todosAntecipacao;
		private String resourceID;
		private boolean ignorarValidacaoUsuarioCaixa;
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
	 * Applies only to titles with NUFTC. Rejects the reversal when the same CODPARC has a
	 * FaturaCartao whose DTREFERENCIA is later than this title's invoice reference date.
	 */
	public void validaFaturaCartao(FinanceiroVO tituloEstornoVO, EntityFacade dwfEntityFacade) throws Exception{

		if (tituloEstornoVO.asBigDecimal("NUFTC") != null) {
			Collection faturasComVencimentoPosterior = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("FaturaCartao",
					"this.CODPARC = ? AND this.DTREFERENCIA > ?",
					new Object[]{tituloEstornoVO.asBigDecimal("CODPARC"), tituloEstornoVO.asTimestamp("FaturaCartao.DTREFERENCIA")}));

			if (!faturasComVencimentoPosterior.isEmpty()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01782", new Exception(String.format("Não é permitido estornar este financeiro de fatura de cartão ( %s ), existe uma ou mais faturas geradas com vencimento posterior a esta.",
						tituloEstornoVO.asBigDecimal("NUFIN") )));
			}
		}
	}

	public boolean isAjustouEstornoCredACompensar() {
		return ajustouEstornoCredACompensar;
	}

	/**
	 * True only when RECDESP is 1, DESDOBDUPL is ZZ and CODTIPTIT equals the configured credit
	 * title type. A zero or missing parameter never matches, so the result is then false. Without
	 * a current user, the parameter is read for user id zero.
	 */
	private boolean isCreditoACompensar(DynamicVO finVO) throws Exception{
		BigDecimal codUsuLogado = BigDecimal.ZERO;

		if(AuthenticationInfo.getCurrentOrNull() != null){
			codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
		}
		BigDecimal codTipTitCompCredito = (BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.comp.credito", codUsuLogado.intValue());
		boolean ehTipTitCreditoACompensar =  BigDecimalUtil.getValueOrZero(codTipTitCompCredito).intValue() != 0  && finVO.asBigDecimalOrZero("CODTIPTIT").compareTo(codTipTitCompCredito) == 0;

		return finVO.asInt("RECDESP") == 1 && "ZZ".equals(finVO.asString("DESDOBDUPL")) && ehTipTitCreditoACompensar;
	}
	
	/**
	 * Rejects the reversal whenever any AcertoFrete row references the title. The newest row by
	 * NUACERTO picks the message: null or F, C, V, or else a generic one. The throw inside the try
	 * is caught and raised again through throwMe.
	 */
	private void validarEstornoAcerto(BigDecimal nuFin) throws MGEModelException {
        AcertoFreteVO acertoFreteVO = null;
        FinderWrapper finder = new FinderWrapper("AcertoFrete", null, "NUFIN=?", new Object[] { nuFin });
        finder.setOrderBy("NUACERTO DESC");
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Collection acertos = dwfEntityFacade.findByDynamicFinder(finder);
            if(!acertos.isEmpty()) {
                PersistentLocalEntity acerto = (PersistentLocalEntity) acertos.iterator().next();
                acertoFreteVO = (AcertoFreteVO) ((DynamicVO) acerto.getValueObject()).wrapInterface(AcertoFreteVO.class);                
                String msg = null;
                String tipoAcerto = acertoFreteVO.getTIPACERTO();
                if(tipoAcerto == null || "F".equals(tipoAcerto)) {
                    msg = "Acerto de Frete.";
                }else if("C".equals(tipoAcerto)) {
                    msg = "Compensação Financeira.";
                }else if("V".equals(tipoAcerto)) {
                    msg = "Compensação de Devolução.\nRealize o estorno pela Central de Notas do documento de devolução em 'Outras Opções -> Compensar Devolução'.";
                }else {
                    msg = "Tipo de Acerto não definido.";
                }
                throw ((MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E01783",
                        new MGEModelException("Título não pode ser estornado porque existe dependência de " + msg)));                
            }
        }catch(Exception e) {
            MGEModelException.throwMe(e);
        }
    }
}
