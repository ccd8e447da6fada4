package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.keygen.tgf.FinanceiroKeyGen;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.MovimentoBancarioVO;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

public class BaixaHelper implements Serializable{
    private BigDecimal nuBcoReceitaAntecipaBx;
    private BigDecimal numFreAntecipaBx;
    private BigDecimal usuarioLogado;
    private DadosBaixa dadosBaixa;
    private FinanceiroVO tituloEmBaixaVO;
    private boolean ehBaixaConvencional = true;
    private EntityFacade dwfFacade;
    private BigDecimal codTipoPerCredCompensar;
    private BigDecimal codNatCredCompensar;
    private BigDecimal codProjCredCompensar;
    private BigDecimal codCencusCredCompensar;
    private BigDecimal codTipTitCompCredito;
    
    /**
     * Builds an unsaved credit-to-compensate title from the title in baixa: same company, partner,
     * currency and contact, all charges and taxes zero. Needs dwfFacade, tituloEmBaixaVO,
     * dadosBaixa and the preferences loaded by carregarPreferenciasCredCompensar.
     */
    private FinanceiroVO criaFinanceiro() throws Exception {
        FinanceiroVO financeiroVO = (FinanceiroVO) dwfFacade.getDefaultValueObjectInstance("Financeiro", FinanceiroVO.class);
        Timestamp dhAtual = TimeUtils.getNow();
        FinanceiroKeyGen finKeyGen = new FinanceiroKeyGen();
        // NUFIN is generated here rather than on insert because it is also written to NUMNOTA at
        // the end.
        BigDecimal nuFin = (BigDecimal) finKeyGen.generateKey(new KeyGenerateEvent(dwfFacade.getDAOInstance("Financeiro"), dwfFacade.getJdbcWrapper(),
            null));
        financeiroVO.setNUFIN(nuFin);
        financeiroVO.setCODEMP(tituloEmBaixaVO.getCODEMP());
        // The time is cleared, and the entry, initial due and due dates copy it, so the credit
        // falls due on the baixa day itself.
        financeiroVO.setDTNEG(TimeUtils.clearTime(dadosBaixa.getDataBaixa()));
        financeiroVO.setDTENTSAI(financeiroVO.getDTNEG());
        financeiroVO.setDTVENCINIC(financeiroVO.getDTNEG());
        financeiroVO.setDTVENC(financeiroVO.getDTNEG());
        financeiroVO.setCODPARC(tituloEmBaixaVO.getCODPARC());
        financeiroVO.setCODVEND(BigDecimal.ZERO);
        financeiroVO.setCODMOEDA(tituloEmBaixaVO.getCODMOEDA());
        financeiroVO.setPROVISAO("N");
        financeiroVO.setORIGEM("F");
        financeiroVO.setCODEMPBAIXA(financeiroVO.getCODEMP());
        financeiroVO.setCODTIPOPERBAIXA(BigDecimal.ZERO);
        financeiroVO.setBASEICMS(BigDecimal.ZERO);
        financeiroVO.setALIQICMS(BigDecimal.ZERO);
        financeiroVO.setVLRIRF(BigDecimal.ZERO);
        financeiroVO.setIRFRETIDO("S");
        financeiroVO.setVLRINSS(BigDecimal.ZERO);
        financeiroVO.setVLRISS(BigDecimal.ZERO);
        financeiroVO.setVLRVENDOR(BigDecimal.ZERO);
        financeiroVO.setVLRMULTA(BigDecimal.ZERO);
        financeiroVO.setVLRJURO(BigDecimal.ZERO);
        financeiroVO.setVLRDESC(BigDecimal.ZERO);
        financeiroVO.setCARTAODESC(BigDecimal.ZERO);
        financeiroVO.setDESPCART(BigDecimal.ZERO);
        financeiroVO.setVLRJURONEGOC(BigDecimal.ZERO);
        financeiroVO.setVLRMULTANEGOC(BigDecimal.ZERO);
        financeiroVO.setVLRJUROLIB(BigDecimal.ZERO);
        financeiroVO.setVLRMULTALIB(BigDecimal.ZERO);
        financeiroVO.setVLRJUROEMBUT(BigDecimal.ZERO);
        financeiroVO.setVLRMULTAEMBUT(BigDecimal.ZERO);
        financeiroVO.setTIPMARCCHEQ("I");
        financeiroVO.setDTALTER(dhAtual);
        financeiroVO.setDHMOV(dhAtual);
        financeiroVO.setCODUSU(usuarioLogado);
        // The history records the source title, as in "Compensação NUFIN=1234".
        financeiroVO.setHISTORICO("Compensação NUFIN=" + tituloEmBaixaVO.getNUFIN());
        financeiroVO.setCODTIPTIT(codTipTitCompCredito);
        financeiroVO.setProperty("VLRFATCARTAO", tituloEmBaixaVO.asBigDecimal("VLRFATCARTAO"));
        financeiroVO.setProperty("NUFTC", tituloEmBaixaVO.asBigDecimal("NUFTC"));

        // Copia o contato do título original para o crédito a compensar
        if (tituloEmBaixaVO.asBigDecimal("CODCONTATO") != null) {
            financeiroVO.setCODCONTATO(tituloEmBaixaVO.getCODCONTATO());
        }

        // Recupera a TOP que será usada na criação do título de crédito de pagamento
        boolean configurado = true;
        // Fails only when all four preferences are null or zero. One non-zero value, such as only
        // the nature, passes. A null or zero TOP then fails the lookup below with CORE_E01717.
        if (BigDecimalUtil.getValueOrZero(codTipoPerCredCompensar).intValue() == 0
                && BigDecimalUtil.getValueOrZero(codNatCredCompensar).intValue() == 0 && BigDecimalUtil.getValueOrZero(codProjCredCompensar).intValue() == 0
                && BigDecimalUtil.getValueOrZero(codCencusCredCompensar).intValue() == 0) {
            configurado = false;
        }
        if (!configurado) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01716", new Exception("As Preferências para Crédito a Compensar não foram configuradas."));
        }
        // TOP rows are versioned by DHALTER. The subquery keeps the latest version not after the
        // title's DHBAIXA, so the credit uses the TOP as it stood at the baixa, not a later edit.
        // Example: with versions at T1 < T2 and DHBAIXA between them, T1 is chosen.
        FinderWrapper finder = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ? AND this.DHALTER = (SELECT MAX(T.DHALTER) FROM TGFTOP T WHERE T.CODTIPOPER = this.CODTIPOPER "
                + "AND T.DHALTER <= ?)", new Object[] { codTipoPerCredCompensar, tituloEmBaixaVO.getDHBAIXA() });
        finder.setIgnoreEntityCriteria(true);
        Collection tiposOperacao = dwfFacade.findByDynamicFinderAsVO(finder);
        if (tiposOperacao.isEmpty()) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01717", new Exception("TOP informada nas Preferências para Crédito a Compensar não encontrada."));
        }

        financeiroVO.setCODTIPOPER(codTipoPerCredCompensar);

        financeiroVO.setDESDOBDUPL("ZZ");
        financeiroVO.setCODTIPOPER(codTipoPerCredCompensar);
        // The MAX subquery allows only one version per CODTIPOPER, so the first element is that
        // version.
        financeiroVO.setDHTIPOPER(((DynamicVO) tiposOperacao.iterator().next()).asTimestamp("DHALTER"));

        financeiroVO.setCODNAT(codNatCredCompensar);
        financeiroVO.setCODPROJ(codProjCredCompensar);
        financeiroVO.setCODCENCUS(codCencusCredCompensar);
        financeiroVO.setNUMNOTA(nuFin);
        return financeiroVO;
    }

    private static class DespesaPendenteParam {
        private BigDecimal nuAcerto;
        private BigDecimal vlrDesdob;
        private String nossoNum;
        boolean ehVariosTipTitulos;
    }

    /**
     * Persists a pending expense (RECDESP -1) for vlrDesdob. It is provisioned at the full value
     * with nothing paid, and the stored row is returned.
     */
    private FinanceiroVO gerarDespesaPendente(DespesaPendenteParam param) throws Exception {
        BigDecimal nuAcerto = param.nuAcerto;
        BigDecimal vlrDesdob = param.vlrDesdob;
        boolean ehVariosTipTitulos = param.ehVariosTipTitulos;

        String nossoNum = null;
        // Com vários tipos de título, usa o nosso número do parâmetro ou, na falta dele, o original da baixa
        if (ehVariosTipTitulos) {
            if (param.nossoNum != null) {
                nossoNum = param.nossoNum;
            } else {
                nossoNum = dadosBaixa.getNossoNumOrig();
            }
        } else {
            // Com um só tipo de título, usa o nosso número do parâmetro
            nossoNum = param.nossoNum;
        }

        FinanceiroVO financeiroVO = criaFinanceiro();
        // Listener 2 runs before the fields below are set, so these values override anything it
        // put in the same fields. Listener 3 gets the persisted VO instead.
        executeListener(2, financeiroVO);
        // RECDESP -1 marks an expense, and a zero VLRBAIXA leaves it open.
        financeiroVO.setRECDESP(BigDecimal.ONE.negate());
        financeiroVO.setVLRBAIXA(BigDecimal.ZERO);
        financeiroVO.setVLRCHEQUE(BigDecimal.ZERO);
        financeiroVO.setVLRDESDOB(vlrDesdob);
        financeiroVO.setVLRPROV(vlrDesdob);
        financeiroVO.setCODBCO(tituloEmBaixaVO.getCODBCO());
        financeiroVO.setCODCTABCOINT(tituloEmBaixaVO.getCODCTABCOINT());
        financeiroVO.setNOSSONUM(nossoNum);
        financeiroVO.setORDEMCARGA(tituloEmBaixaVO.getORDEMCARGA());
        financeiroVO.setProperty("VLRFATCARTAO", tituloEmBaixaVO.asBigDecimal("VLRFATCARTAO"));
        financeiroVO.setProperty("NUFTC", tituloEmBaixaVO.asBigDecimal("NUFTC"));

        // A null or zero nuAcerto leaves NUCOMPENS and NUMDUPL at their defaults. intValue
        // truncates, so an nuAcerto of 0.5 also counts as zero here.
        if (BigDecimalUtil.getValueOrZero(nuAcerto).intValue() != 0) {
            financeiroVO.setNUCOMPENS(BigDecimalUtil.getValueOrZero(nuAcerto));
            financeiroVO.setNUMDUPL(BigDecimalUtil.getValueOrZero(nuAcerto));
        }

        PersistentLocalEntity persistentDespesa = dwfFacade.createEntity("Financeiro", financeiroVO);
        DynamicVO pendenciaVO = (DynamicVO) persistentDespesa.getValueObject();
        executeListener(3, pendenciaVO);
        return (FinanceiroVO) pendenciaVO.wrapInterface(FinanceiroVO.class);
    }

    /**
     * Preferences are read for the logged user, so usuarioLogado must be non-null. This must run
     * before criaFinanceiro, or all four are null and creation fails with CORE_E01716.
     */
    private void carregarPreferenciasCredCompensar() throws Exception {
        codTipoPerCredCompensar = (BigDecimal) MGECoreParameter.getParameter("fin.credito.a.compensar.tipo.operacao", usuarioLogado.intValue());
        codNatCredCompensar = (BigDecimal) MGECoreParameter.getParameter("fin.credito.a.compensar.natureza", usuarioLogado.intValue());
        codProjCredCompensar = (BigDecimal) MGECoreParameter.getParameter("fin.credito.a.compensar.projeto", usuarioLogado.intValue());
        codCencusCredCompensar = (BigDecimal) MGECoreParameter.getParameter("fin.credito.a.compensar.centro.resultado", usuarioLogado.intValue());
        codTipTitCompCredito = (BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.comp.credito", usuarioLogado.intValue());
    }
    /**
     * When the title in baixa has an advance with a non-zero fee, this creates a revenue title for
     * VLRTAXA, cloned from that title and already settled. It then links both titles under one
     * freight settlement number.
     */
    private void incluirReceitaDaAntecipacao() throws Exception {
        DynamicVO adiantamentoVO = null;
        // Busca a antecipação de baixa do título para obter a taxa
        FinderWrapper finderAdiantamento = new FinderWrapper("AdiantamentoBaixaFinanceiro", "NUFIN = ?", new Object[] { tituloEmBaixaVO.asBigDecimal("NUFIN") });
        finderAdiantamento.setMaxResults(-1);
        Collection<?> adiantamentos = dwfFacade.findByDynamicFinderAsVO(finderAdiantamento);

        // Sem antecipação registrada não há como lançar a receita
        if (adiantamentos.isEmpty()) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01718",
                    new Exception("O título de número único " + tituloEmBaixaVO.asBigDecimal("NUFIN")
                            + " não foi encontrado na Antecipação de Baixa para o lançamento da receita."));
        }
       
        // Only the first advance found for this NUFIN is used.
        adiantamentoVO = (DynamicVO) adiantamentos.iterator().next();
        

        // Se não houver taxa, não criar receita
        if (adiantamentoVO.asBigDecimal("VLRTAXA").doubleValue() == 0) {
            return;
        }
        // The clone carries every field of the original. Clearing NUFIN, the primary key and
        // references makes createEntity insert a new row with its own key.
        FinanceiroVO receitaAdiantamentoBxVO = (FinanceiroVO) ((DynamicVO) tituloEmBaixaVO).buildClone();
        receitaAdiantamentoBxVO.setNUFIN(null);
        ((DynamicVO) receitaAdiantamentoBxVO).setPrimaryKey(null);
        ((DynamicVO) receitaAdiantamentoBxVO).clearReferences();
        // Today at midnight, used for negotiation, due, baixa and alteration dates alike.
        Timestamp agora = new Timestamp(TimeUtils.clearTime(System.currentTimeMillis()));

        receitaAdiantamentoBxVO.setRECDESP(BigDecimal.ONE);
        receitaAdiantamentoBxVO.setDTNEG(agora);
        receitaAdiantamentoBxVO.setDTVENC(agora);
        receitaAdiantamentoBxVO.setDTVENCINIC(agora);
        receitaAdiantamentoBxVO.setNUNOTA(null);

        DynamicVO codTipoPerAntBxVO = buscaTipoOperacao(dadosBaixa.getAntBxTop());
        receitaAdiantamentoBxVO.setCODTIPOPER(dadosBaixa.getAntBxTop());
        receitaAdiantamentoBxVO.setDHTIPOPER(codTipoPerAntBxVO.asTimestamp("DHALTER"));
        receitaAdiantamentoBxVO.setCODTIPTIT(dadosBaixa.getAntBxTipTit());
        receitaAdiantamentoBxVO.setCODNAT(dadosBaixa.getAntBxNatureza());
        receitaAdiantamentoBxVO.setCODCENCUS(dadosBaixa.getAntBxCenCus());
        receitaAdiantamentoBxVO.setVLRDESDOB(adiantamentoVO.asBigDecimal("VLRTAXA"));
        // The revenue is inserted open, with no baixa value, baixa TOP or baixa date. It is marked
        // as settled only after the insert, further down.
        receitaAdiantamentoBxVO.setVLRBAIXA(null);
        receitaAdiantamentoBxVO.setCODTIPOPERBAIXA(null);
        receitaAdiantamentoBxVO.setDHTIPOPERBAIXA(null);
        receitaAdiantamentoBxVO.setDHBAIXA(null);
        receitaAdiantamentoBxVO.setNUBCO(null);
        receitaAdiantamentoBxVO.setDTALTER(agora);

        receitaAdiantamentoBxVO.setBASEICMS(BigDecimal.ZERO);
        receitaAdiantamentoBxVO.setALIQICMS(BigDecimal.ZERO);
        receitaAdiantamentoBxVO.setVLRIRF(BigDecimal.ZERO);
        receitaAdiantamentoBxVO.setVLRINSS(BigDecimal.ZERO);
        receitaAdiantamentoBxVO.setVLRISS(BigDecimal.ZERO);
        receitaAdiantamentoBxVO.setVLRVENDOR(BigDecimal.ZERO);
        receitaAdiantamentoBxVO.setVLRMULTA(BigDecimal.ZERO);
        receitaAdiantamentoBxVO.setVLRJURO(BigDecimal.ZERO);
        receitaAdiantamentoBxVO.setVLRDESC(BigDecimal.ZERO);
        receitaAdiantamentoBxVO.setCARTAODESC(BigDecimal.ZERO);
        receitaAdiantamentoBxVO.setCARTAODESC(BigDecimal.ZERO);
        receitaAdiantamentoBxVO.setDESPCART(BigDecimal.ZERO);
        receitaAdiantamentoBxVO.setVLRCHEQUE(null);

        DynamicVO codTopBaixaAntBxVO = buscaTipoOperacao(dadosBaixa.getAntBxTopBaixa());

        MovimentoBancarioVO movBancoVO = null;
        // A conventional baixa posts its own bank movement for the fee. Otherwise the bank record
        // is the nuBcoReceitaAntecipaBx already held by this instance.
        if (ehBaixaConvencional) {
            movBancoVO = incluirMovimentoBancarioAntBx(adiantamentoVO.asBigDecimal("VLRTAXA"), dadosBaixa.getAntBxTopBaixa(), codTopBaixaAntBxVO
                    .asTimestamp("DHALTER"), agora, BigDecimal.ZERO, agora);

            receitaAdiantamentoBxVO.setNUBCO(movBancoVO.getNUBCO());
        } else {
            receitaAdiantamentoBxVO.setNUBCO(nuBcoReceitaAntecipaBx);
        }

        // The baixa fields go onto the VO returned by the insert, which holds the new NUFIN.
        // setValueObject then writes them to the stored row.
        PersistentLocalEntity receitaAdiantamentoBx = dwfFacade.createEntity("Financeiro", receitaAdiantamentoBxVO);
        receitaAdiantamentoBxVO = (FinanceiroVO) ((DynamicVO) receitaAdiantamentoBx.getValueObject()).wrapInterface(FinanceiroVO.class);
        receitaAdiantamentoBxVO.setCODTIPOPERBAIXA(dadosBaixa.getAntBxTopBaixa());
        receitaAdiantamentoBxVO.setDHTIPOPERBAIXA(codTopBaixaAntBxVO.asTimestamp("DHALTER"));
        receitaAdiantamentoBxVO.setDHBAIXA(agora);
        receitaAdiantamentoBxVO.setVLRBAIXA(adiantamentoVO.asBigDecimal("VLRTAXA"));
        receitaAdiantamentoBx.setValueObject(receitaAdiantamentoBxVO);
        // Vincula o título e a receita num mesmo acerto de frete
        BigDecimal numFreAnt;
        // A conventional baixa takes a fresh settlement number. Otherwise it reuses
        // numFreAntecipaBx, so several titles can share it.
        if (ehBaixaConvencional) {
            numFreAnt = getProximoNumeroAcertoFrete(dwfFacade);
        } else {
            numFreAnt = numFreAntecipaBx;
        }
        registraAcertoFreteAntBx(numFreAnt, tituloEmBaixaVO.getNUFIN(), null);
        // The revenue is registered with the original title's NUFIN as its link, while the
        // original is registered with null.
        registraAcertoFreteAntBx(numFreAnt, receitaAdiantamentoBxVO.getNUFIN(), tituloEmBaixaVO.getNUFIN());
    }
    
    /**
     * Persists a revenue bank movement (RECDESP 1, origin F) whose account, launch code and
     * history come from the advance settings in dadosBaixa. The returned VO carries the NUBCO of
     * the stored row.
     */
    private MovimentoBancarioVO incluirMovimentoBancarioAntBx(BigDecimal vlrLanc, BigDecimal codTipoPer, Timestamp dhTipoper, Timestamp dtLanc, BigDecimal numDoc, Timestamp dtAlter) throws Exception {
        MovimentoBancarioVO movBancoVO = (MovimentoBancarioVO) dwfFacade.getDefaultValueObjectInstance("MovimentoBancario", MovimentoBancarioVO.class);
        movBancoVO.setORIGMOV("F");
        movBancoVO.setVLRLANC(vlrLanc);
        movBancoVO.setCODTIPOPER(codTipoPer);
        movBancoVO.setDHTIPOPER(dhTipoper);
        movBancoVO.setDTLANC(dtLanc);
        movBancoVO.setCODLANC(dadosBaixa.getAntBxLancBaixa());
        movBancoVO.setCODCTABCOINT(dadosBaixa.getAntBxContaBaixa());
        movBancoVO.setHISTORICO(dadosBaixa.getAntBxHistBaixa());
        movBancoVO.setRECDESP(BigDecimal.ONE);
        movBancoVO.setNUMDOC(numDoc);
        movBancoVO.setCODUSU(usuarioLogado);
        movBancoVO.setDTALTER(dtAlter);

        PersistentLocalEntity movBanco = dwfFacade.createEntity("MovimentoBancario", movBancoVO);


        return (MovimentoBancarioVO) ((DynamicVO) movBanco.getValueObject()).wrapInterface(MovimentoBancarioVO.class);

    }

}
