/*
 * Reverses the settlement of a financial title. estornarTitulo checks the user's reversal rights
 * and then takes one of three paths: a devolution reversal, an advance-settlement reversal, or a
 * bank-movement reversal that can also recompose split titles. On the bank-movement path,
 * preparaEstorno calls prepararRecomposicao, which fills the recomposicaoEstorno list with pairs
 * of a title being reversed and its destination title. efetuaRecomposicao later reads that list,
 * so the prepare step has to run first on the same instance. The nuAcerto and
 * ajustouEstornoCredACompensar fields also carry state between steps, and JapeSession properties
 * tell code run later in the same session that a reversal is in progress.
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
import br.com.meldaria.modelcore.financeiro.util.CalculoValorPresente;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.helper.CaixaHelper;
import br.com.meldaria.modelcore.helper.CivilHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FinanceiroHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;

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
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.FinderException;

/**
 * Instance state is reset only in part. nuAcerto is zeroed at the start of prepararRecomposicao
 * and ajustouEstornoCredACompensar at the start of estornarCredACompensar, but recomposicaoEstorno
 * only ever grows. A second preparaEstorno on the same instance therefore appends to the pairs
 * already collected.
 */
public class EstornoHelper implements Serializable {
    /**
     * Set to zero by prepararRecomposicao and then to the settlement number of the last 'P' row
     * matched there. efetuaRecomposicao uses it to pick the AcertoFrete rows it deletes. It stays
     * null until prepararRecomposicao has run on this instance.
     */
    private BigDecimal nuAcerto;
    /**
     * Holds ComposicaoRetorno pairs (title being reversed, destination title).
     * prepararRecomposicao adds them, and efetuaRecomposicao walks the list twice: once to move
     * data onto each destination, once to clean up renegotiation and settlement rows.
     * isRecomposicao reports whether any pair was collected.
     */
    private Collection recomposicaoEstorno;
    /**
     * Value object of the title being reversed, captured in efetuaRecomposicao just before that
     * title is removed so its amounts can be added to the destination afterwards. It is assigned
     * only when the primary-key lookup succeeds.
     */
    private DynamicVO financeiroAntVO;
    private EntityFacade dwfEntityFacade;
    /**
     * Becomes true when estornarCredACompensar has already adjusted the reversal through
     * FinanceiroUtils.ajustarEstornoCredACompensar. estornarTitulo then skips its own
     * ajustarEstorno call, so the adjustment is not applied twice.
     */
    private boolean ajustouEstornoCredACompensar;

    /**
     * Most instance methods use the facade stored here. estornarTitulo and validaFaturaCartao take
     * a facade argument of their own, while estornarMovimentoCaixaDevolucao, estornoDevolucao and
     * validarEstornoAcerto fetch one from EntityFacadeFactory.
     */
    public EstornoHelper(EntityFacade dwfEntityFacade) {
        this.dwfEntityFacade = dwfEntityFacade;
        recomposicaoEstorno = new ArrayList<>();
    }

    /**
     * Main entry point. The path is chosen from the title's NUBCO and NUDEV, with null treated as
     * zero. Example: NUBCO null and NUDEV 7 gives nuBco 0 and nuDev 7, so validarEstornoAcerto
     * runs and then estornoDevolucao(7). A title with NUBCO 50 that belongs to an advance
     * settlement goes to estornoAntecipacaoBaixa. Any other title goes through the bank-movement
     * path, which validates, prepares, reverses and optionally recomposes.
     */
    public void estornarTitulo(AuthenticationInfo authInfo, EntityFacade dwfEntityFacade, JdbcWrapper jdbcWrapper, EstornoParam params) throws Exception {

        BigDecimal nuFin = params.nuFin;
        boolean recompoe = params.recompoe;
        boolean todosAntecipacao = params.todosAntecipacao;
        String resourceID = params.resourceID;
        boolean ignorarValidacaoUsuarioCaixa = params.ignorarValidacaoUsuarioCaixa;
        BigDecimal contaParaCaixaAberto = params.contaParaCaixaAberto;
        
        // The logged user and flags are stored before any lookup so that code run later in the
        // same session can read them. estornarCredACompensar reads usuario_logado through
        // getRequiredProperty. This method never clears these properties.
        JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());
        JapeSession.putProperty("mov.financeiro.estornando", Boolean.TRUE);
        JapeSession.putProperty("ignorar.validacao.usuario.caixa", ignorarValidacaoUsuarioCaixa);
        JapeSession.putProperty("conta.para.caixa.aberto", contaParaCaixaAberto);
        // A caller that sends no resource is checked against the financial-movement screen
        // resource in the permission tests below.
        if (resourceID == null) {
            resourceID = "br.com.meldaria.fin.cad.movimentacaoFinanceira";
        }
        // This snapshot is read before anything changes. NUBCO, NUDEV, NUFIN and NURENEG are all
        // taken from it, even after later steps have modified the stored title.
        FinanceiroVO tituloEstornoVO = (FinanceiroVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", nuFin, FinanceiroVO.class);

        // Não permite estornar sem ter a permissão 'Estorno'
        if (!new MGEAuthorizationManager().possuiAcesso(resourceID, "Estorno", authInfo.getUserID())) {
            // Sem a permissão geral, exige a permissão específica de receita ou de despesa
            if (tituloEstornoVO.getRECDESP().intValue() == 1
                    && !new MGEAuthorizationManager().possuiAcesso(resourceID, 
                                                                   "EstornoRec", 
                                                                   authInfo.getUserID())) {
                // Reached only when the user lacks both the general right and the receita-specific
                // right, and the title has RECDESP 1.
                throw new Exception("Usuário não tem permissão para estornar títulos de Receita!");
            } else if (tituloEstornoVO.getRECDESP().intValue() == -1
                        && !new MGEAuthorizationManager().possuiAcesso(resourceID, 
                                                                       "EstornoDes", 
                                                                       authInfo.getUserID())) {
    // Same rule for despesa titles (RECDESP -1). A title whose RECDESP is neither 1 nor -1 passes
    // with no specific right once the general right is missing.
    throw new Exception("Usuário não tem permissão para estornar títulos de Despesa!");
    }
        }        

        // Null links become zero, so the zero tests below read as "no bank movement" and "no
        // devolution".
        BigDecimal nuBco = BigDecimalUtil.getValue(tituloEstornoVO.getNUBCO(), BigDecimalUtil.ZERO_VALUE);
        BigDecimal nuDev = BigDecimalUtil.getValue(tituloEstornoVO.getNUDEV(), BigDecimalUtil.ZERO_VALUE);

        // Null when the title belongs to no advance settlement. A non-null result selects the
        // advance branch below, unless the devolution branch applies first.
        FinanceiroUtils.Acerto acertoAntecipacao = FinanceiroUtils.verificaAntecipacao(tituloEstornoVO.getNUFIN(), dwfEntityFacade);

        // Runs before any change. A card-invoice title whose partner already has a later invoice
        // fails here, with nothing modified yet.
        validaFaturaCartao(tituloEstornoVO, dwfEntityFacade);

        // Applies only to titles with no bank movement. Any AcertoFrete row for the title makes
        // validarEstornoAcerto throw, so such a title never reaches the branches below.
        if (nuBco.intValue() == 0) {
            validarEstornoAcerto(tituloEstornoVO.getNUFIN());
        }

        // The devolution path wins only when there is no bank movement. A title with both NUBCO
        // and NUDEV set goes to the later branches.
        if (nuBco.intValue() == 0 && nuDev.intValue() != 0) {
            estornoDevolucao(nuDev);
        } else if (acertoAntecipacao != null) {
            // Passing zero as nufin makes the query in estornoAntecipacaoBaixa cover every 'N' row
            // of the settlement. Otherwise only rows for this title, or rows that originated from
            // it, are reversed.
            if (todosAntecipacao) {
                estornoAntecipacaoBaixa(BigDecimal.ZERO, acertoAntecipacao.acerto);
            } else {
                estornoAntecipacaoBaixa(tituloEstornoVO.getNUFIN(), acertoAntecipacao.acerto);
            }
        } else {
            // Bank-movement path. The newest AcertoFrete row, ordered by DHALTER and then
            // TIPACERTO descending, decides whether the title is part of an 'X' settlement. If it
            // is, estornarCredACompensar runs first and may set the flag checked at the end of
            // this branch.
            FinderWrapper finder = new FinderWrapper("AcertoFrete", "this.NUFIN = ?", new Object[]{nuFin});
            finder.setOrderBy("DHALTER DESC, TIPACERTO DESC");
            Collection acertos = dwfEntityFacade.findByDynamicFinderAsVO(finder);
            if (!acertos.isEmpty()) {
                DynamicVO acertoVO = (DynamicVO) acertos.iterator().next();
                if ("X".equals(acertoVO.asString("TIPACERTO"))) {
                    estornarCredACompensar(tituloEstornoVO, nuBco);
                }
            }
            // Validation comes before preparaEstorno, and preparaEstorno also collects the
            // recomposition pairs. The collection returned by estornoFinanceirosPorNubco is kept
            // for ajustarEstorno at the end of this branch.
            validarEstornoMovimentoCaixa(nuBco, false);
            preparaEstorno(nuBco, authInfo.getUserID());
            FinanceiroUtils.removeImpostosMensais(nuBco);
            Collection copyEstornos = FinanceiroUtils.estornoFinanceirosPorNubco(tituloEstornoVO.getNURENEG(),
                    nuBco);
            // Recomposition reads the pairs gathered by preparaEstorno above. Running it before
            // that call would find an empty list.
            if (recompoe) {
                efetuaRecomposicao(authInfo.getUserID());
            }

            // Cleans up a renegotiation. It counts titles whose NURENEG equals the value or its
            // negation; example: 40 counts rows with 40 or -40. When exactly one such title
            // remains, its NURENEG is set to null, which detaches it from the renegotiation.
            BigDecimal nuReneg = BigDecimalUtil.getValue(tituloEstornoVO.getNURENEG(), BigDecimalUtil.ZERO_VALUE);
            if (nuReneg.intValue() != 0) {
                StringBuffer buf = new StringBuffer("SELECT COUNT(1) AS CONT FROM TGFFIN FIN ");
                buf.append(" WHERE FIN.NURENEG IN (?, ?)");
                PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
                ps.setBigDecimal(1, nuReneg);
                ps.setBigDecimal(2, nuReneg.negate());

                ResultSet rs = ps.executeQuery();

                // A count of exactly 1 triggers the cleanup. A count of 0 or of 2 and more leaves
                // every NURENEG as it was.
                if (rs.next() && rs.getInt(1) == 1) {
                    FinderWrapper finderFin = new FinderWrapper("Financeiro", null, "this.NURENEG IN (?, ?)", new Object[]{nuReneg, nuReneg.negate()});

                    for (Iterator iteFin = dwfEntityFacade.findByDynamicFinder(finderFin).iterator();
                         iteFin.hasNext();) {
                        PersistentLocalEntity entity = (PersistentLocalEntity) iteFin.next();
                        FinanceiroVO vo = (FinanceiroVO) ((DynamicVO) entity.getValueObject()).wrapInterface(FinanceiroVO.class);
                        vo.setNURENEG(null);
                        entity.setValueObject(vo);
                    }
                }
            }

            // Skipped when the credit-to-compensate reversal already ran its own adjustment for
            // this movement.
            if (!isAjustouEstornoCredACompensar()) {
                FinanceiroUtils.ajustarEstorno(nuBco, dwfEntityFacade, copyEstornos);
            }
        }


    }

    /**
     * For each collected pair, runs STP_SET_RECOMPOSICAO and then repoints the reversed title's
     * links onto the destination: AcertoFrete NUFIN and NUFINORIG, non-monthly taxes, commissions,
     * cheque devolutions and the card invoice item. It removes the reversed title and adds its
     * amounts to the destination. A second pass then removes leftover renegotiation movements and
     * 'P' settlement rows. Any exception goes to MGEModelException.throwMe, and the JDBC session
     * is closed in finally.
     */
    public void efetuaRecomposicao(BigDecimal codUsu) throws MGEModelException, Exception {
        JdbcWrapper jdbc = null;
        try {
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            CallableStatement stpSetRecomp = null;
            Connection connection = jdbc.getConnection();
            // Prepared once and executed again for each pair with that pair's two title numbers.
            stpSetRecomp = connection.prepareCall("{call STP_SET_RECOMPOSICAO(?,?)}");
            Iterator ite = recomposicaoEstorno.iterator();
            
            while (ite.hasNext()) {
                ComposicaoRetorno recomp = (ComposicaoRetorno) ite.next();

                // Checked per pair, inside the loop, after any earlier pairs in the list have
                // already been processed.
                if (FinanceiroHelper.validarExclusaoDevolucaoCheque(recomp.tituloEmEstorno)) {
                    throw new Exception("O título em estorno pertence a uma devolução de cheque e por isso não é possível realizar a recomposição do mesmo.");
                }

                stpSetRecomp.setBigDecimal(1, recomp.tituloEmEstorno);
                stpSetRecomp.setBigDecimal(2, recomp.tituloDestino);
                stpSetRecomp.execute();
                // The 'P' rows that tie the reversed title to the current nuAcerto are deleted
                // first. Only the remaining AcertoFrete rows are repointed to the destination
                // below.
                FinderWrapper finderVariosTit = new FinderWrapper("AcertoFrete", null, "this.NUFIN = ? AND this.TIPACERTO = 'P' AND this.NUACERTO = ?", new Object[]{recomp.getTituloEmEstorno(), nuAcerto});

                dwfEntityFacade.removeByCriteria(finderVariosTit);

                // Rows that carry the reversed title in NUFIN are moved to the destination title.
                // The next block does the same for rows that carry it in NUFINORIG.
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

                // Only taxes whose CODIMP is not flagged CALCBASEMENSAL = 'S' in TGFIMC are
                // carried over. If the destination has no row with the same CODIMP and TIPIMP, a
                // copy is created. Otherwise BASE and VALOR are summed; example: destination 100
                // and 5 plus reversed 50 and 2.5 gives 150 and 7.5.
                FinderWrapper finderImpAnt = new FinderWrapper("ImpostoFinanceiro", null, "this.NUFIN = ? AND CODIMP NOT IN ( SELECT CODIMP FROM TGFIMC WHERE CALCBASEMENSAL = 'S')", recomp.getTituloEmEstorno());

                Iterator iteImp = dwfEntityFacade.findByDynamicFinderAsVO(finderImpAnt).iterator();
                
                while (iteImp.hasNext()) {
                    DynamicVO impVO = (DynamicVO) iteImp.next();

                    FinderWrapper finderImp = new FinderWrapper("ImpostoFinanceiro", null, "this.NUFIN = ? AND this.CODIMP = ? AND this.TIPIMP = ?", new Object[]{recomp.getTituloDestino(), impVO.getProperty("CODIMP"), impVO.getProperty("TIPIMP")});

                    Collection impFinanceiros = dwfEntityFacade.findByDynamicFinder(finderImp);

                    if (impFinanceiros.isEmpty()) {
                        // A new tax row starts from the entity's default value object, and only
                        // the seven listed properties are copied from the reversed title's row.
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

                // For each commission whose NUFINORIG is the reversed title, the first row
                // matching CODVEND, NUNOTAORIG, TIPO and NUFIN equal to the reversed title is
                // loaded. Its NUFINORIG is set to the destination, and the other properties are
                // written back with the values read from the commission found by NUFINORIG.
                FinderWrapper finderComAnt = new FinderWrapper("ValorComissaoVendedor", null, "this.NUFINORIG = ?", recomp.getTituloEmEstorno());

                Iterator iteCom = dwfEntityFacade.findByDynamicFinderAsVO(finderComAnt).iterator();
                
                while (iteCom.hasNext()) {
                    DynamicVO comissaoVO = (DynamicVO) iteCom.next();
                    FinderWrapper finderCom = new FinderWrapper("ValorComissaoVendedor", null, "this.CODVEND = ? AND this.NUNOTAORIG = ? AND this.NUFIN = ? AND this.TIPO = ?", new Object[]{comissaoVO.getProperty("CODVEND"), comissaoVO.getProperty("NUNOTAORIG"), recomp.getTituloEmEstorno(), comissaoVO.getProperty("TIPO")});

                    Collection comFinanceiros = dwfEntityFacade.findByDynamicFinder(finderCom);
                    PersistentLocalEntity comEdit = (PersistentLocalEntity) comFinanceiros.iterator().next();
                    DynamicVO comFinanceiroVO = (DynamicVO) comEdit.getValueObject();

                    comFinanceiroVO.setProperty("NUFINORIG", recomp.getTituloDestino());
                    comFinanceiroVO.setProperty("CODVEND", comissaoVO.getProperty("CODVEND"));
                    comFinanceiroVO.setProperty("VLRCOM", comissaoVO.getProperty("VLRCOM"));
                    comFinanceiroVO.setProperty("NUFIN", comissaoVO.getProperty("NUFIN"));
                    comFinanceiroVO.setProperty("TIPO", comissaoVO.getProperty("TIPO"));
                    comEdit.setValueObject((EntityVO) comFinanceiroVO);
                }

                // Each cheque-devolution row found gets NUFINANT set to the reversed title and
                // NUFINNOVO set to the destination title.
                FinderWrapper finderTGFMdc = new FinderWrapper("DevolucaoCheque", null, "this.NUFINREC  = ? AND this.NUFINREC = ?", new Object[]{recomp.getTituloDestino(), recomp.getTituloEmEstorno()});

                Collection tgfMdc = dwfEntityFacade.findByDynamicFinder(finderTGFMdc);

                Iterator iteTGFMdc = tgfMdc.iterator();
                
                while (iteTGFMdc.hasNext()) {
                    PersistentLocalEntity tgfMdcEdit = (PersistentLocalEntity) iteTGFMdc.next();
                    DynamicVO tgfMdcVO = (DynamicVO) tgfMdcEdit.getValueObject();

                    tgfMdcVO.setProperty("NUFINANT", recomp.getTituloEmEstorno());
                    tgfMdcVO.setProperty("NUFINNOVO", recomp.getTituloDestino());
                    tgfMdcEdit.setValueObject((EntityVO) tgfMdcVO);
                }
                
                // Holds a clone of the card invoice item removed below. It is re-created pointing
                // at the destination only after the destination has been saved.
                DynamicVO atualizaItemFaturaCartaoVO = null;

                try {
                    // A FinderException here is swallowed. If the reversed title no longer exists,
                    // its card-item handling and removal are skipped, and the destination update
                    // still runs with the last captured financeiroAntVO.
                    PersistentLocalEntity entity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[]{recomp.getTituloEmEstorno()});
                    financeiroAntVO = (DynamicVO) entity.getValueObject();
                    
                    // Only titles with VLRFATCARTAO set have their card invoice item looked up.
                    // The first item found is cloned and then removed before the title itself is
                    // removed.
                    if (financeiroAntVO.asBigDecimal("VLRFATCARTAO") != null) {
                        Collection<DynamicVO> itemFaturaCartao = dwfEntityFacade
                                .findByDynamicFinderAsVO(new FinderWrapper("ItemFaturaCartao", new StringBuilder(" this.NUFIN = ").append(financeiroAntVO.asBigDecimal("NUFIN")).toString()));
                        
                        if (!itemFaturaCartao.isEmpty()) {
                            DynamicVO itemFaturaCartaoVO = (DynamicVO) itemFaturaCartao.iterator().next();
                            atualizaItemFaturaCartaoVO = itemFaturaCartaoVO.buildClone();
                            PersistentLocalEntity entityItemFatura = dwfEntityFacade
                                    .findEntityByPrimaryKey("ItemFaturaCartao", new Object[]{itemFaturaCartaoVO.asBigDecimal("NUFTC"), itemFaturaCartaoVO.asBigDecimal("NUFIN")});
                            entityItemFatura.remove();
                        }
                    }
                    
                    // Exclui as informação de integração feita com API de VP
                    CalculoValorPresente.removeIntegracaoFin(financeiroAntVO);

                    // Forces the reversal flag to true around the removal and then restores the
                    // previous value, so the caller's setting is kept.
                    boolean ehEstornoOld = (Boolean) JapeSession.getProperty("mov.financeiro.estornando", Boolean.FALSE);
                    JapeSession.putProperty("mov.financeiro.estornando", Boolean.TRUE);
                    entity.remove();
                    JapeSession.putProperty("mov.financeiro.estornando", ehEstornoOld);
                } catch (FinderException e) {
                }

                // The destination title must exist. Each amount field gets the reversed title's
                // value added, with nulls counted as zero; example: VLRDESDOB 300 plus 200 becomes
                // 500.
                PersistentLocalEntity estRecompoe = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[]{recomp.getTituloDestino()});

                DynamicVO estRecompoeVO = (DynamicVO) estRecompoe.getValueObject();
                estRecompoeVO.setProperty("VLRDESDOB", estRecompoeVO.asBigDecimalOrZero("VLRDESDOB").add(financeiroAntVO.asBigDecimalOrZero("VLRDESDOB")));
                
                // The parameter decides the exchange fields. When it is true, VLRVARCAMBIAL is
                // summed like the other amounts. When it is false, both VLRVARCAMBIAL and
                // VLRMOEDABAIXA are zeroed.
                if ((Boolean) MGECoreParameter.getParameter("fin.utiliza.sankhyacivil")) {
                    estRecompoeVO.setProperty("VLRVARCAMBIAL", estRecompoeVO.asBigDecimalOrZero("VLRVARCAMBIAL").add(financeiroAntVO.asBigDecimalOrZero("VLRVARCAMBIAL")));
                } else {
                    estRecompoeVO.setProperty("VLRVARCAMBIAL", BigDecimal.ZERO);
                    estRecompoeVO.setProperty("VLRMOEDABAIXA", BigDecimal.ZERO);
                }
                
                // The destination is left with no settled value and takes the reversed title's
                // CODUSU, with the current time as its change date.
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

                estRecompoeVO.setProperty("M2", estRecompoeVO.asBigDecimalOrZero("M2").add(financeiroAntVO.asBigDecimalOrZero("M2")));

                // A nossoNum carried in the pair overwrites the destination's. History then comes
                // from the pair if it has one. Otherwise the fixed "difference not received" text
                // is blanked and any other history is kept. Without a nossoNum, a history in the
                // pair still overwrites. Only pairs built from settlement rows ever carry these
                // two values.
                if (StringUtils.getEmptyAsNull(recomp.getNossoNum()) != null) {
                    estRecompoeVO.setProperty("NOSSONUM", recomp.getNossoNum());
                    if (StringUtils.getEmptyAsNull(recomp.getHistorico()) != null) {
                        estRecompoeVO.setProperty("HISTORICO", recomp.getHistorico());
                    } else if ("Diferença não recebida em pagto bancário".equals(estRecompoeVO.asString("HISTORICO"))) {
                        estRecompoeVO.setProperty("HISTORICO", "");
                    } else {
                        estRecompoeVO.setProperty("HISTORICO", estRecompoeVO.asString("HISTORICO"));
                    }
                } else if (StringUtils.getEmptyAsNull(recomp.getHistorico()) != null) {
                    estRecompoeVO.setProperty("HISTORICO", recomp.getHistorico());
                }

                // The destination is saved before the civil-history call and before the card item
                // is re-created, and the item takes its NUFIN from this saved value object.
                estRecompoe.setValueObject((EntityVO) estRecompoeVO);

                if ((Boolean) MGECoreParameter.getParameter("fin.utiliza.sankhyacivil")) {
                    CivilHelper.histFinanceiro(estRecompoeVO);
                }

                // Set only when a card invoice item was removed above. Its clone gets the
                // destination's NUFIN and is created as a new ItemFaturaCartao row.
                if (atualizaItemFaturaCartaoVO != null) {
                    atualizaItemFaturaCartaoVO.setProperty("NUFIN", estRecompoeVO.asBigDecimal("NUFIN"));
                    atualizaItemFaturaCartaoVO.clearReferences();
        dwfEntityFacade.createEntity("ItemFaturaCartao", (EntityVO) atualizaItemFaturaCartaoVO);
                }

                CalculoValorPresente.alteraVlrLancTCBINT(estRecompoeVO);
            }

            // Second pass, run after every pair is done. Both statements are prepared once and
            // re-executed per pair.
            PreparedStatement psReneg = jdbc.getPreparedStatement("SELECT COUNT(1) AS CONT FROM TGFFIN FIN WHERE FIN.NURENEG = ?");
            PreparedStatement psAcerto = jdbc.getPreparedStatement("SELECT COUNT(1) AS QTD, MIN(NUFIN) AS NUFIN FROM TGFFRE FRE WHERE FRE.NUACERTO = ? AND FRE.TIPACERTO = 'P'");
            Iterator ite1 = recomposicaoEstorno.iterator();

            while (ite1.hasNext()) {
                ComposicaoRetorno recomp = (ComposicaoRetorno) ite1.next();
                // Counts titles that still carry the pair's NURENEG. When exactly one remains, the
                // MovimentoBancario whose key equals that number is removed, and a missing row is
                // ignored.
                psReneg.setBigDecimal(1, recomp.getNuReneg());
                ResultSet rs = psReneg.executeQuery();

                if (rs.next() && rs.getInt(1) == 1) {
                    try {
                        dwfEntityFacade.findEntityByPrimaryKey("MovimentoBancario", recomp.getNuReneg()).remove();
                    } catch (FinderException e) {
                    }
                }

                rs.close();

                // A zero nuAcerto means prepararRecomposicao matched no 'P' row, so this step is
                // skipped. When QTD is 1 for the settlement, every 'P' AcertoFrete row of that
                // settlement is deleted.
                if (nuAcerto.intValue() != 0) {
                    psAcerto.setBigDecimal(1, nuAcerto);
                    ResultSet rsAcerto = psAcerto.executeQuery();

                    if (rsAcerto.next() && rsAcerto.getInt(1) == 1) {
                        FinderWrapper removeTgfFre = new FinderWrapper("AcertoFrete", null, "this.NUACERTO = ? AND this.TIPACERTO = 'P'", nuAcerto);
                        dwfEntityFacade.removeByCriteria(removeTgfFre);
                    }
                    rsAcerto.close();
                }
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Records one cash movement for every title of the devolution, using the title's RECDESP
     * negated and its VLRBAIXA as the amount. Example: a receita title with RECDESP 1 and VLRBAIXA
     * 80 is recorded with -1 and 80, under the current user.
     */
    public void estornarMovimentoCaixaDevolucao(BigDecimal numDev) throws Exception {
        Collection financeiros = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("Financeiro", " this.NUDEV = ? ", new Object[]{numDev}));
        Iterator ite = financeiros.iterator();
        while (ite.hasNext()) {
            DynamicVO financeiroVO = (DynamicVO) ite.next();
            CaixaHelper.gravarMovimentoCaixa(financeiroVO.asBigDecimal("NUFIN"),
                    financeiroVO.asBigDecimal("RECDESP").negate(),
                    BigDecimal.ZERO,
                    "F",
                    financeiroVO.asBigDecimal("VLRBAIXA"),
                    AuthenticationInfo.getCurrent().getUserID()
            );
        }
    }

    /**
     * Cash validation and cash movements happen only when the current user has an open cash
     * register. Every title of the devolution is then reset to unsettled and loses its NUDEV, so
     * running the method again finds no titles.
     */
    public void estornoDevolucao(BigDecimal nuDev) throws Exception {
        BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
        DynamicVO caixaVO = CaixaHelper.getVOCaixaAberto(codUsuLogado);
        if (caixaVO != null) {
            // The devolution number is passed where the bank-movement number is expected, with
            // devolucao true. This skips the check that compares the movement's account with the
            // register's.
            validarEstornoMovimentoCaixa(nuDev, true);
            estornarMovimentoCaixaDevolucao(nuDev);
        }

        Collection financeiros = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUDEV = ? ", new Object[]{nuDev}));
        Iterator iterator = financeiros.iterator();
        while (iterator.hasNext()) {
            PersistentLocalEntity financeiroLocalEntity = (PersistentLocalEntity) iterator.next();
            DynamicVO financeiroVO = (DynamicVO) financeiroLocalEntity.getValueObject();

            // Reset values for an unsettled title: the settlement company falls back to CODEMP,
            // the operation type becomes zero with a fixed timestamp, and the settlement date and
            // value are cleared. The current user is recorded as CODUSUBAIXA.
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
     * True once prepararRecomposicao has added at least one pair. It stays true for the lifetime
     * of the instance, because the list is never emptied.
     */
    public boolean isRecomposicao() {
        return !recomposicaoEstorno.isEmpty();
    }

    /**
     * Reads the bank movement joined to its account and builds an Estorno from the launch value,
     * the currency code (nulls become zero) and CONCILIADO. It then checks that the launch date
     * falls in a period the user may settle, blocks movements that include cheque transfers, and
     * collects recomposition pairs. Failures are handed to MGEModelException.throwMe.
     */
    public Estorno preparaEstorno(BigDecimal nuBco, BigDecimal codUsu) throws MGEModelException {
        JdbcWrapper jdbc = null;
        Estorno estornoHelperBean = null;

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
            // Only the first row of the join is read.
            rs.next();

            BigDecimal vlrLanc = BigDecimalUtil.getValue(rs.getBigDecimal("VLRLANC"), BigDecimalUtil.ZERO_VALUE);
            BigDecimal codMoeda = BigDecimalUtil.getValue(rs.getBigDecimal("CODMOEDA"), BigDecimalUtil.ZERO_VALUE);

            estornoHelperBean = new Estorno(vlrLanc, codMoeda, rs.getString("CONCILIADO"));

            // The launch date is stripped of its time before the period check. The user code is
            // passed as an int.
            FinanceiroUtils.validaBaixaNoPeriodoPermitido(TimeUtils.clearTime(rs.getTimestamp("DTLANC")), codUsu.intValue());
            // The cheque-transfer check runs before pairs are collected, so a blocked movement
            // adds nothing to recomposicaoEstorno.
            transferenciaCheque(nuBco);
            prepararRecomposicao(nuBco);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
        return estornoHelperBean;
    }

    /**
     * Looks at titles of the bank movement that have no TGFCOM row. Titles with no AcertoFrete
     * rows are matched to a destination through quePreparaRecomposicaoFin.sql, using their
     * descriptive fields. Titles with settlement rows consider only 'P' rows, matched through
     * quePreparaRecomposicaoFre.sql. Each match adds one pair to recomposicaoEstorno. Errors go to
     * MGEModelException.throwMe.
     */
    public void prepararRecomposicao(BigDecimal nuBco) throws Exception {
        JdbcWrapper jdbc = null;
        
        try {
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            // Reset on every call, unlike the list of pairs, so only matches from this call can
            // set it.
            nuAcerto = BigDecimalUtil.ZERO_VALUE;

            FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUBCO = ? AND NOT EXISTS (SELECT C.NUFIN FROM TGFCOM C WHERE C.NUFIN = this.NUFIN)", new Object[]{nuBco});

            Collection financeirosRecompoe = dwfEntityFacade.findByDynamicFinderAsVO(finder, FinanceiroVO.class);

            NativeSql sqlPreparaRecompFin = new NativeSql(jdbc);
            sqlPreparaRecompFin.loadSql(EstornoHelper.class, "quePreparaRecomposicaoFin.sql");
            // Statement reuse lets the same prepared query run once per title, with only the named
            // parameters changed.
            sqlPreparaRecompFin.setReuseStatements(true);

            NativeSql sqlPreparaRecompFre = new NativeSql(jdbc);
            sqlPreparaRecompFre.loadSql(EstornoHelper.class, "quePreparaRecomposicaoFre.sql");
            sqlPreparaRecompFre.setReuseStatements(true);
            Iterator ite = financeirosRecompoe.iterator();

            while (ite.hasNext()) {
                FinanceiroVO finVO = (FinanceiroVO) ite.next();
                FinderWrapper finderFret = new FinderWrapper("AcertoFrete", "this.NUFIN = ?", new Object[]{finVO.getNUFIN()});
                Collection acertosFretes = dwfEntityFacade.findByDynamicFinderAsVO(finderFret, AcertoFreteVO.class);
                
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

                    // Only the first row is used. It supplies the destination NUFIN and the
                    // NURENEG recorded in the pair, and the current title is the one being
                    // reversed.
                    if (rsFin.next()) {
                        recomposicaoEstorno.add(new ComposicaoRetorno(rsFin
                        .getBigDecimal("NUFIN"), finVO.getVLRDESDOB(), finVO.getNUFIN(), 
                                                                      rsFin
                        .getBigDecimal("NURENEG")));
                    }

                    rsFin.close();
                } else {
                    for (Iterator ite2 = acertosFretes.iterator(); ite2.hasNext(); ) {
                        AcertoFreteVO acertoFreteVO = (AcertoFreteVO) ite2.next();
                        
                        // Settlement rows of any type other than 'P' are ignored here.
                        if (!"P".equals(acertoFreteVO.getTIPACERTO())) {
                            continue;
                        }
                        
                        sqlPreparaRecompFre.setNamedParameter("NUACERTO", acertoFreteVO.getNUACERTO());
                        sqlPreparaRecompFre.setNamedParameter("NUFIN", finVO.getNUFIN());
                        sqlPreparaRecompFre.setNamedParameter("RECDESP", finVO.getRECDESP());
                        sqlPreparaRecompFre.setNamedParameter("CODPARC", finVO.getCODPARC());

                        ResultSet rsFre = sqlPreparaRecompFre.executeQuery();

                        if (rsFre.next()) {
                            // Overwritten on each match, so when a title has several matching 'P'
                            // rows the last one matched is the settlement number
                            // efetuaRecomposicao uses.
                            nuAcerto = BigDecimalUtil.getValue(acertoFreteVO.getNUACERTO(), 
                                                               BigDecimalUtil
                            .ZERO_VALUE);
                            ComposicaoRetorno composicaoRetorno = new ComposicaoRetorno(rsFre.getBigDecimal("NUFIN"), finVO.getVLRDESDOB(), finVO.getNUFIN(), rsFre.getBigDecimal("NURENEG"));

                            rsFre.close();

                            // This query is built anew for each match. It supplies the nossoNum
                            // and history adjustments for the pair.
                            NativeSql sqlPreparaRecompFinFre = new NativeSql(jdbc);
                            sqlPreparaRecompFinFre.loadSql(EstornoHelper.class, "quePreparaRecomposicaoFinFre.sql");
                            sqlPreparaRecompFinFre.setNamedParameter("NUACERTO", acertoFreteVO.getNUACERTO());
                            sqlPreparaRecompFinFre.setNamedParameter("NUFIN", finVO.getNUFIN());
                            sqlPreparaRecompFinFre.setNamedParameter("RECDESP", finVO.getRECDESP());
                            ResultSet rsFinFre = sqlPreparaRecompFinFre.executeQuery();

                            if (rsFinFre.next()) {
                                PersistentLocalEntity estornoRecompoe = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", finVO.getNUFIN());
                                DynamicVO estRecompoeVO = (DynamicVO) estornoRecompoe.getValueObject();

                                // The reversed title's nossoNum is carried into the pair only when
                                // the row returned by the query has none and the title has one.
                                if (StringUtils.getEmptyAsNull(rsFinFre.getString("NOSSONUM")) == null && StringUtils.getEmptyAsNull(estRecompoeVO.asString("NOSSONUM")) != null) {
                                    composicaoRetorno.setNossoNum(estRecompoeVO.getProperty("NOSSONUM").toString());
                                }
                                // When the returned history is the fixed "difference not received"
                                // text, the reversed title's own history is carried into the pair,
                                // so efetuaRecomposicao writes it onto the destination.
                                if ("Diferença não recebida em pagto bancário".equals(rsFinFre.getString("HISTORICO"))) {
                                    composicaoRetorno.setHistorico(estRecompoeVO.getProperty("HISTORICO").toString());
                                }
                            }
                            rsFinFre.close();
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
     * Blocks the reversal if any title of the movement has a TGFTRC row with NUBCOORIG set. The
     * message names the first such title found.
     */
    public void transferenciaCheque(BigDecimal nuBCO) throws MGEModelException {
        JdbcWrapper jdbc = null;
        try {
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            NativeSql natSql = new NativeSql(jdbc);
            natSql.appendSql("SELECT FIN.NUFIN FROM TGFFIN FIN, TGFTRC TRC");
            natSql.appendSql(" WHERE FIN.NUBCO = :NUBCO");
            natSql.appendSql(" AND FIN.NUFIN = TRC.NUFIN");
            natSql.appendSql(" AND TRC.NUBCOORIG IS NOT NULL");
            natSql.setNamedParameter("NUBCO", nuBCO);

            ResultSet rs = natSql.executeQuery();

            if (rs.next()) {
                throw new MGEModelException(new StringBuilder("O título número ").append(rs.getString("NUFIN")).append(" foi movimentado por uma transferência de cheque. Não pode ser estornado.").toString());
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Runs validarBloqMovContaPDV first. If the user has an open cash register, the movement's
     * account must match the register's, except for devolutions; example: register account 12 and
     * movement account 15 throws. Titles whose NUDEV equals numBCO are then checked with
     * queValidaEstornoFIN.sql, and any row returned means the title was settled by another
     * register. With no register open, a movement on an account of implantation class "Z" is
     * refused.
     */
    public void validarEstornoMovimentoCaixa(BigDecimal numBCO, boolean devolucao) throws Exception {
        CaixaHelper.validarBloqMovContaPDV(numBCO, true);
        DynamicVO caixaVO = CaixaHelper.getVOCaixaAberto(AuthenticationInfo.getCurrent().getUserID());

        JdbcWrapper jdbc;
        
        if (caixaVO != null) {
            BigDecimal contaCaixa = caixaVO.asBigDecimal("CODCTABCOINT");

            if (!devolucao) {
                DynamicVO movimentoBancarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("MovimentoBancario", new Object[]{numBCO});

                // The accounts are compared as int values.
                if (movimentoBancarioVO.asInt("CODCTABCOINT") != contaCaixa.intValue()) {
                    throw new Exception("A movimentação bancária não é da conta do caixa que está aberto!");
                }
            }

            Collection financeiros = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Financeiro", "this.NUDEV = ? ", new Object[]{numBCO}));
            jdbc = null;
            try {
                jdbc = dwfEntityFacade.getJdbcWrapper();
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
                        throw new Exception(new StringBuilder("O título número ").append(financeiroVO.asBigDecimal("NUFIN")).append(" foi baixado no caixa ").append(rs.getBigDecimal("NUCAIXA")).append(", na conta ").append(rs.getBigDecimal("CODCTABCOINT")).append(". Somente o Caixa que tem a Conta da baixa pode fazer o Estorno.").toString());
                    }

                    // Closed on each iteration, because the statement is reused for the next
                    // title.
                    JdbcUtils.closeResultSet(rs);
                }
            } finally {
                JdbcWrapper.closeSession(jdbc);
            }

        } else {
            DynamicVO movimentoBancario = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("MovimentoBancario", new Object[]{numBCO});

            if ("Z".equals(movimentoBancario.asString("ImplantacaoSaldoConta.CLASSE"))) {
                throw new Exception(new StringBuilder("A movimentação bancária a ser estornada foi feita na conta ").append(movimentoBancario.asBigDecimal("CODCTABCOINT")).append(" e somente o caixa desta conta pode estorná-la.").toString());
            }
        }
    }

    /**
     * Pair record built by prepararRecomposicao: tituloEmEstorno is the title being reversed,
     * tituloDestino the title that absorbs it, nuReneg comes from the matching query, and
     * historico and nossoNum are set only on the settlement path.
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
     * Selects the 'N' settlement rows of nuAcerto: all of them when nufin is zero, otherwise those
     * whose NUFIN or NUFINORIG equals nufin. Receitas come first, then rows are ordered by NUBCO.
     * When the NUBCO differs from the previous row's, the bank movement is validated,
     * period-checked, stripped of monthly taxes, reversed and adjusted. Every row then loses its
     * 'N' settlement row, and receita titles are deleted.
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

            // Example: rows with NUBCO 10, 10 and 11 run the movement steps twice, once for 10 and
            // once for 11. A row whose NUBCO matches the previous row's only loses its settlement
            // row and, for receitas, its title.
            if (rs.next()) {
                do {
                    if (nubco.intValue() == 0 || nubco.intValue() != rs.getBigDecimal("NUBCO").intValue()) {
                        nubco = rs.getBigDecimal("NUBCO");
                        validarEstornoMovimentoCaixa(nubco, false);
                        DynamicVO movimentoBancarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("MovimentoBancario", new Object[]{nubco});
                        FinanceiroUtils.validaBaixaNoPeriodoPermitido(movimentoBancarioVO.asTimestamp("DTLANC"), codUsuLogado.intValue());
                        FinanceiroUtils.removeImpostosMensais(rs.getBigDecimal("NUBCO"));
                        Collection copyEstornos = FinanceiroUtils.estornoFinanceirosPorNubco(rs.getBigDecimal("NURENEG"), rs.getBigDecimal("NUBCO"));
                        FinanceiroUtils.ajustarEstorno(nubco, dwfEntityFacade, copyEstornos);
                    }

                    dwfEntityFacade.removeByCriteria(new FinderWrapper("AcertoFrete", "this.NUACERTO = ? AND this.NUFIN = ? AND this.TIPACERTO = 'N'", new Object[]{nuAcerto, rs.getBigDecimal("NUFIN")}));

                    // Only receita titles (RECDESP 1) are removed. A title that is already gone is
                    // ignored.
                    if (rs.getInt("RECDESP") == 1) {
                        try {
                            dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[]{rs.getBigDecimal("NUFIN")}).remove();
                        } catch (FinderException e) {
                        }
                    }
                } while (rs.next());
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Refuses when the given title is itself the credit to compensate. Otherwise it sets a session
     * flag and reads each settlement linked to nuBco. A despesa of the credit that is already
     * settled or renegotiated stops the reversal. Each row from queCredACompExc.sql is then
     * undone: settled titles are reset, other movements deleted and the adjustment applied. The
     * row's 'X' link and title are removed and its TGFFIN_EXC row is stamped with the user. The
     * JDBC session is closed in finally.
     */
    public void estornarCredACompensar(DynamicVO finVO, BigDecimal nuBco) throws Exception {
        if (isCreditoACompensar(finVO)) {
            throw new Exception("Este é o Crédito a Compensar, estorne o título original.");
        }

        JapeSession.putProperty("br.com.meldaria.com.AdiantamentoEmprestimo", Boolean.TRUE);
        // Reset first, so a run with no settled rows leaves it false and estornarTitulo then
        // applies its own ajustarEstorno.
        ajustouEstornoCredACompensar = false;

        JdbcWrapper jdbc = null;
        try {
            jdbc = dwfEntityFacade.getJdbcWrapper();
            NativeSql sqlCredAComp = new NativeSql(jdbc);
            sqlCredAComp.loadSql(getClass(), "EstornoHelper_queCredAComp.sql");
            sqlCredAComp.setNamedParameter("NUBCO", nuBco);
            ResultSet rs = sqlCredAComp.executeQuery();
            Timestamp dhTipoPerBaixa = TimeUtils.buildTimestamp("01/01/1998");
            // Requires usuario_logado in the session context, which estornarTitulo sets. Calling
            // this method without that property fails here.
            BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");
            Timestamp agora = TimeUtils.getNow();
            while (rs.next()) {
                NativeSql sqlCredACompDesp = new NativeSql(jdbc);
                sqlCredACompDesp.loadSql(getClass(), "EstornoHelper_queCredACompDesp.sql");
                sqlCredACompDesp.setNamedParameter("NUACERTO", rs.getBigDecimal("NUACERTO"));
                ResultSet rsDesp = sqlCredACompDesp.executeQuery();
                // Only the first despesa row is checked. Either condition throws before anything
                // is deleted for this settlement.
                if (rsDesp.next()) {
                    if (rsDesp.getTimestamp("DHBAIXA") != null) {
                        throw new Exception(new StringBuilder("Despesa do Crédito a Compensar já foi baixada, estorne-a primeiro. \nNro Único: \"")
                                .append(rsDesp.getBigDecimal("NUFIN")).append("\".").toString());
                    }
                    if (BigDecimalUtil.getValueOrZero(rsDesp.getBigDecimal("NURENEG")).intValue() != 0) {
                        throw new Exception(new StringBuilder(
                                "Despesa do Crédito a Compensar foi renegociada, desfaça a renegociação primeiro. Nro Único: \"")
                                .append(rsDesp.getBigDecimal("NUFIN")).append("\".").toString());
                    }
                }
                NativeSql sqlCredACompExc = new NativeSql(jdbc);
                sqlCredACompExc.loadSql(getClass(), "EstornoHelper_queCredACompExc.sql");
                sqlCredACompExc.setNamedParameter("NUACERTO", rs.getBigDecimal("NUACERTO"));
                sqlCredACompExc.setNamedParameter("NUFIN", finVO.asBigDecimal("NUFIN"));
                ResultSet rsExc = sqlCredACompExc.executeQuery();
                // Processed for every row, settled or not. Only settled rows first reset the
                // titles of their bank movement and adjust the reversal.
                while (rsExc.next()) {
                    if (rsExc.getTimestamp("DHBAIXA") != null) {
                        Collection financeiros =
                                dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUBCO = ?", new Object[]{
                                        rsExc.getBigDecimal("NUBCO")

                                }));
                        Collection financeirosCredACompensar = new ArrayList();
                        Iterator ite = financeiros.iterator();
                        while (ite.hasNext()) {
                            PersistentLocalEntity persistentFinanceiroEstorno = (PersistentLocalEntity) ite.next();
                            DynamicVO financeiroEstornoVO = (DynamicVO) persistentFinanceiroEstorno.getValueObject();
                            // The clone is taken before the reset, so ajustarEstornoCredACompensar
                            // receives the titles with their settled values.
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
                            // NURENEG is cleared only on titles without a card invoice (NUFTC
                            // null). NUBCO is cleared on all of them.
                            if (financeiroEstornoVO.asBigDecimal("NUFTC") == null) {
                                financeiroEstornoVO.setProperty("NURENEG", null);
                            }
                            financeiroEstornoVO.setProperty("NUBCO", null);
                            persistentFinanceiroEstorno.setValueObject((EntityVO) financeiroEstornoVO);
                        }
                        // Only a movement that is non-zero and different from the one being
                        // reversed is deleted here. The movement being reversed is left to the
                        // caller's path.
                        if (rsExc.getInt("NUBCO") != 0 && rsExc.getInt("NUBCO") != nuBco.intValue()) {
                            excluiMBC(rsExc.getBigDecimal("NUBCO"), jdbc);
                        }
                        if (!financeirosCredACompensar.isEmpty()) {
                            // The value from the last settled row processed overwrites any earlier
                            // one.
                            ajustouEstornoCredACompensar = FinanceiroUtils.ajustarEstornoCredACompensar(nuBco, dwfEntityFacade,
                                    financeirosCredACompensar);
                        }
                    }
                    dwfEntityFacade.removeByCriteria(new FinderWrapper("AcertoFrete", "this.NUFIN = ? AND this.TIPACERTO = 'X'", new Object[]{
                            rsExc.getBigDecimal("NUFIN")

                    }));
                    dwfEntityFacade.removeByCriteria(new FinderWrapper("Financeiro", "this.NUFIN = ?", new Object[]{
                            rsExc.getBigDecimal("NUFIN")

                    }));
                    // After the title is removed, its TGFFIN_EXC row with the same NUFIN gets the
                    // logged user.
                    NativeSql finanExcSql = new NativeSql(jdbc);
                    finanExcSql.appendSql("UPDATE TGFFIN_EXC SET CODUSU = ? ");
                    finanExcSql.appendSql("WHERE NUFIN = ? ");
                    finanExcSql.addParameter(codUsuLogado);
                    finanExcSql.addParameter(rsExc.getBigDecimal("NUFIN"));
                    finanExcSql.executeUpdate();
                }
            }
            // Finally drops the 'X' link of the original title itself, which makes the next
            // estornarTitulo run see it without that settlement type.
            dwfEntityFacade.removeByCriteria(new FinderWrapper("AcertoFrete", "this.NUFIN = ? AND this.TIPACERTO = 'X'", new Object[]{
                    finVO.asBigDecimal("NUFIN")

            }));
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Reads the movement through queMBC.sql using the caller's JDBC wrapper, which this method
     * does not close. For a despesa (RECDESP -1) in a non-zero currency, the SaldoMoeda rows tied
     * to it through NUBCODESP are deleted first. The movement is deleted in every case.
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
     * Applies only to titles attached to a card invoice (NUFTC set). Any invoice of the same
     * partner with a reference date later than this title's invoice blocks the reversal.
     */
    public void validaFaturaCartao(FinanceiroVO tituloEstornoVO, EntityFacade dwfEntityFacade) throws Exception {
        if (tituloEstornoVO.asBigDecimal("NUFTC") != null) {
            Collection faturasComVencimentoPosterior = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("FaturaCartao", "this.CODPARC = ? AND this.DTREFERENCIA > ?", new Object[]{
                    tituloEstornoVO.asBigDecimal("CODPARC"), tituloEstornoVO.asTimestamp("FaturaCartao.DTREFERENCIA")
            }));
            if (!faturasComVencimentoPosterior.isEmpty()) {
                throw new Exception(String.format("Não é permitido estornar este financeiro de fatura de cartão ( %s ), existe uma ou mais faturas geradas com vencimento posterior a esta.", new Object[]{tituloEstornoVO.asBigDecimal("NUFIN")}));
            }
        }
    }

    public boolean isAjustouEstornoCredACompensar() {
        return ajustouEstornoCredACompensar;
    }

    /**
     * True only when RECDESP is 1, DESDOBDUPL is "ZZ" and CODTIPTIT equals a non-zero title-type
     * parameter. Example: parameter 30 and a receita title with CODTIPTIT 30 and DESDOBDUPL "ZZ"
     * gives true, while a null parameter becomes zero and gives false. With no authenticated user,
     * the parameter is read for user 0.
     */
    private boolean isCreditoACompensar(DynamicVO finVO) throws Exception {
        BigDecimal codUsuLogado = BigDecimal.ZERO;

        if (AuthenticationInfo.getCurrentOrNull() != null) {
            codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
        }

        BigDecimal codTipTitCompCredito = (BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.comp.credito", codUsuLogado.intValue());
        boolean ehTipTitCreditoACompensar = BigDecimalUtil.getValueOrZero(codTipTitCompCredito).intValue() != 0
                && finVO.asBigDecimalOrZero("CODTIPTIT").compareTo(codTipTitCompCredito) == 0;

        if (finVO.asInt("RECDESP") == 1 && "ZZ".equals(finVO.asString("DESDOBDUPL")) && ehTipTitCreditoACompensar) {
            return true;
        }
        return false;
    }

    /**
     * Looks at the first AcertoFrete row for the title, and any row at all blocks the reversal.
     * TIPACERTO only picks the message: null or "F", "C", "V", or any other value. The exception
     * thrown inside the try is caught and passed on through MGEModelException.throwMe.
     */
    private void validarEstornoAcerto(BigDecimal nuFin) throws MGEModelException {
        FinderWrapper finder = new FinderWrapper("AcertoFrete", null, "NUFIN=?", new Object[]{nuFin});
        AcertoFreteVO acertoFreteVO = null;

        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Collection acertos = dwfEntityFacade.findByDynamicFinder(finder);
            if (!acertos.isEmpty()) {
                PersistentLocalEntity acerto = (PersistentLocalEntity) acertos.iterator().next();
                acertoFreteVO = (AcertoFreteVO) ((DynamicVO) acerto.getValueObject()).wrapInterface(AcertoFreteVO.class);
                String msg = null;
                String tipoAcerto = acertoFreteVO.getTIPACERTO();

                if (tipoAcerto == null || "F".equals(tipoAcerto)) {
                    msg = "Acerto de Frete.";
                } else if ("C".equals(tipoAcerto)) {
                    msg = "Compensação Financeira.";
                } else if ("V".equals(tipoAcerto)) {
                    msg = "Compensação de Devolução.\nRealize o estorno pela Central de Notas do documento de devolução em 'Outras Opções -> Compensar Devolução'.";
                } else {
                    msg = "Tipo de Acerto não definido.";
                }
                throw new MGEModelException(new StringBuilder("Título não pode ser estornado porque existe dependência de ").append(msg).toString());
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        }

    }
    /**
     * Input bundle for estornarTitulo, which reads the private fields directly. Booleans default
     * to false, and a null resourceID is replaced by a default resource.
     */
    public static class EstornoParam {
        private BigDecimal nuFin;
        private boolean recompoe;
        private boolean todosAntecipacao;
        private String resourceID;
        /**
         * Copied into the ignorar.validacao.usuario.caixa session property by estornarTitulo.
         */
        private boolean ignorarValidacaoUsuarioCaixa;
        /**
         * Copied into the conta.para.caixa.aberto session property by estornarTitulo, with null
         * passed on as is.
         */
        private BigDecimal contaParaCaixaAberto;
              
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
}
