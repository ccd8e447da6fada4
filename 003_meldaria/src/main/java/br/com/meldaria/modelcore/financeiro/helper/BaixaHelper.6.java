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
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

public class BaixaHelper implements Serializable {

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

    private static class DespesaPendenteParam {
        private BigDecimal nuAcerto;
        private BigDecimal vlrDesdob;
        private String nossoNum;
        boolean ehVariosTipTitulos;
    }

    private FinanceiroVO criaFinanceiro() throws Exception {
        FinanceiroVO financeiroVO = (FinanceiroVO) this.dwfFacade.getDefaultValueObjectInstance("Financeiro", FinanceiroVO.class);
        Timestamp dhAtual = TimeUtils.getNow();
        FinanceiroKeyGen finKeyGen = new FinanceiroKeyGen();
        // The key is generated before the entity is created because the same number is also stored
        // as NUMNOTA at the end of this method.
        BigDecimal nuFin = (BigDecimal) finKeyGen.generateKey(new KeyGenerateEvent(this.dwfFacade.getDAOInstance("Financeiro"), this.dwfFacade.getJdbcWrapper(), null));
        financeiroVO.setNUFIN(nuFin);
        financeiroVO.setCODEMP(this.tituloEmBaixaVO.getCODEMP());
        // The time part is cleared so that negotiation, entry and due dates all fall on the
        // settlement day.
        financeiroVO.setDTNEG(TimeUtils.clearTime(this.dadosBaixa.getDataBaixa()));
        financeiroVO.setDTENTSAI(financeiroVO.getDTNEG());
        financeiroVO.setDTVENCINIC(financeiroVO.getDTNEG());
        financeiroVO.setDTVENC(financeiroVO.getDTNEG());
        financeiroVO.setCODPARC(this.tituloEmBaixaVO.getCODPARC());
        financeiroVO.setCODVEND(BigDecimal.ZERO);
        financeiroVO.setCODMOEDA(this.tituloEmBaixaVO.getCODMOEDA());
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
        financeiroVO.setCODUSU(this.usuarioLogado);
        financeiroVO.setHISTORICO(new StringBuilder().append("Compensa\u00e7\u00e3o NUFIN=").append(this.tituloEmBaixaVO.getNUFIN()).toString());
        financeiroVO.setCODTIPTIT(this.codTipTitCompCredito);
        financeiroVO.setProperty("VLRFATCARTAO", this.tituloEmBaixaVO.asBigDecimal("VLRFATCARTAO"));
        financeiroVO.setProperty("NUFTC", this.tituloEmBaixaVO.asBigDecimal("NUFTC"));
        // CODCONTATO is copied only when the settled title has one, so a null never replaces the
        // default.
        if (this.tituloEmBaixaVO.asBigDecimal("CODCONTATO") != null) {
            financeiroVO.setCODCONTATO(this.tituloEmBaixaVO.getCODCONTATO());
        }

        // Fails only when all four credit-to-compensate preferences are null or zero, so any one
        // of them set lets creation go on.
        if ((BigDecimalUtil.getValueOrZero(this.codTipoPerCredCompensar).intValue() == 0)
                && (BigDecimalUtil.getValueOrZero(this.codNatCredCompensar).intValue() == 0)
                && (BigDecimalUtil.getValueOrZero(this.codProjCredCompensar).intValue() == 0)
                && (BigDecimalUtil.getValueOrZero(this.codCencusCredCompensar).intValue() == 0)) {
            throw new Exception("As Prefer\u00eancias para Cr\u00e9dito a Compensar n\u00e3o foram configuradas.");
        }

        // Picks the TOP version in effect when the title was settled, meaning the latest DHALTER
        // not after DHBAIXA. Entity criteria are ignored so the subquery alone decides which
        // version is found.
        FinderWrapper finder = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ? AND this.DHALTER = (SELECT MAX(T.DHALTER) FROM TGFTOP T WHERE T.CODTIPOPER = this.CODTIPOPER AND T.DHALTER <= ?)", new Object[]{this.codTipoPerCredCompensar, this.tituloEmBaixaVO.getDHBAIXA()});
        finder.setIgnoreEntityCriteria(true);
        Collection tiposOperacao = this.dwfFacade.findByDynamicFinderAsVO(finder);

        // With no TOP version on or before DHBAIXA, DHTIPOPER cannot be filled, so creation stops
        // here.
        if (tiposOperacao.isEmpty()) {
            throw new Exception("TOP informada nas Prefer\u00eancias para Cr\u00e9dito a Compensar n\u00e3o encontrada.");
        }
        financeiroVO.setCODTIPOPER(this.codTipoPerCredCompensar);
        financeiroVO.setDESDOBDUPL("ZZ");
        financeiroVO.setCODTIPOPER(this.codTipoPerCredCompensar);
        financeiroVO.setDHTIPOPER(((DynamicVO) tiposOperacao.iterator().next()).asTimestamp("DHALTER"));
        financeiroVO.setCODNAT(this.codNatCredCompensar);
        financeiroVO.setCODPROJ(this.codProjCredCompensar);
        financeiroVO.setCODCENCUS(this.codCencusCredCompensar);
        financeiroVO.setNUMNOTA(nuFin);
        return financeiroVO;
    }

    private FinanceiroVO gerarDespesaPendente(DespesaPendenteParam param) throws Exception {
        BigDecimal nuAcerto = param.nuAcerto;
        BigDecimal vlrDesdob = param.vlrDesdob;
        boolean ehVariosTipTitulos = param.ehVariosTipTitulos;
        String nossoNum = null;
        // With several title types, a missing nosso número falls back to the one from the original
        // settlement. With one type, the given value is used even when it is null.
        if (ehVariosTipTitulos) {
            if (param.nossoNum != null) {
                nossoNum = param.nossoNum;
            } else {
                nossoNum = this.dadosBaixa.getNossoNumOrig();
            }

        } else {
            nossoNum = param.nossoNum;
        }
        FinanceiroVO financeiroVO = criaFinanceiro();
        // Listener 2 runs on the unsaved VO and listener 3 on the persisted one. Fields set
        // between them are not seen by listener 2.
        executeListener(2, financeiroVO);
        // -1 marks the new title as a payable. VLRPROV is set equal to VLRDESDOB and nothing is
        // settled yet.
        financeiroVO.setRECDESP(BigDecimal.ONE.negate());
        financeiroVO.setVLRBAIXA(BigDecimal.ZERO);
        financeiroVO.setVLRCHEQUE(BigDecimal.ZERO);
        financeiroVO.setVLRDESDOB(vlrDesdob);
        financeiroVO.setVLRPROV(vlrDesdob);
        financeiroVO.setCODBCO(this.tituloEmBaixaVO.getCODBCO());
        financeiroVO.setCODCTABCOINT(this.tituloEmBaixaVO.getCODCTABCOINT());
        financeiroVO.setNOSSONUM(nossoNum);
        financeiroVO.setORDEMCARGA(this.tituloEmBaixaVO.getORDEMCARGA());
        financeiroVO.setProperty("VLRFATCARTAO", this.tituloEmBaixaVO.asBigDecimal("VLRFATCARTAO"));
        financeiroVO.setProperty("NUFTC", this.tituloEmBaixaVO.asBigDecimal("NUFTC"));
        // intValue() truncates, so a null, 0 or 0.4 leaves NUCOMPENS and NUMDUPL at their
        // defaults.
        if (BigDecimalUtil.getValueOrZero(nuAcerto).intValue() != 0) {
            financeiroVO.setNUCOMPENS(BigDecimalUtil.getValueOrZero(nuAcerto));
            financeiroVO.setNUMDUPL(BigDecimalUtil.getValueOrZero(nuAcerto));
        }
        PersistentLocalEntity persistentDespesa = this.dwfFacade.createEntity("Financeiro", financeiroVO);
        DynamicVO pendenciaVO = (DynamicVO) persistentDespesa.getValueObject();
        executeListener(3, pendenciaVO);
        return (FinanceiroVO) pendenciaVO.wrapInterface(FinanceiroVO.class);
    }

    /**
     * Preferences are read for the logged-in user, so usuarioLogado must be set before this is
     * called.
     */
    private void carregarPreferenciasCredCompensar() throws Exception {
        this.codTipoPerCredCompensar = (BigDecimal) MGECoreParameter.getParameter("fin.credito.a.compensar.tipo.operacao", this.usuarioLogado.intValue());
        this.codNatCredCompensar = (BigDecimal) MGECoreParameter.getParameter("fin.credito.a.compensar.natureza", this.usuarioLogado.intValue());
        this.codProjCredCompensar = (BigDecimal) MGECoreParameter.getParameter("fin.credito.a.compensar.projeto", this.usuarioLogado.intValue());
        this.codCencusCredCompensar = (BigDecimal) MGECoreParameter.getParameter("fin.credito.a.compensar.centro.resultado", this.usuarioLogado.intValue());
        this.codTipTitCompCredito = (BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.comp.credito", this.usuarioLogado.intValue());
    }

    /**
     * Creates an already-settled receivable for the anticipation fee (VLRTAXA) of the title being
     * settled. It then links both titles under one freight settlement number.
     */
    private void incluirReceitaDaAntecipacao() throws Exception {
        DynamicVO adiantamentoVO = null;

        FinderWrapper finderAdiantamento = new FinderWrapper("AdiantamentoBaixaFinanceiro", "NUFIN = ?", new Object[]{this.tituloEmBaixaVO.asBigDecimal("NUFIN")});
        // Only the first anticipation record found for this NUFIN is used.
        finderAdiantamento.setMaxResults(-1);

        Collection adiantamentos = this.dwfFacade.findByDynamicFinderAsVO(finderAdiantamento);

        if (adiantamentos.isEmpty()) {
            throw new Exception(new StringBuilder().append("O t\u00edtulo de n\u00famero \u00fanico ").append(this.tituloEmBaixaVO.asBigDecimal("NUFIN")).append(" n\u00e3o foi encontrado na Antecipa\u00e7\u00e3o de Baixa para o lan\u00e7amento da receita.").toString());
        }

        adiantamentoVO = (DynamicVO) adiantamentos.iterator().next();

        // A zero fee creates no receivable, no bank movement and no settlement link.
        if (adiantamentoVO.asBigDecimal("VLRTAXA").doubleValue() == 0.0D) {
            return;
        }

        // The clone keeps the settled title's other fields. Key and references are cleared so that
        // createEntity stores a new row instead of touching the original.
        FinanceiroVO receitaAdiantamentoBxVO = (FinanceiroVO) ((DynamicVO) this.tituloEmBaixaVO).buildClone();
        receitaAdiantamentoBxVO.setNUFIN(null);
        ((DynamicVO) receitaAdiantamentoBxVO).setPrimaryKey(null);
        ((DynamicVO) receitaAdiantamentoBxVO).clearReferences();

        // Today's date without time, used for negotiation, due, change and settlement dates.
        Timestamp agora = new Timestamp(TimeUtils.clearTime(System.currentTimeMillis()));

        receitaAdiantamentoBxVO.setRECDESP(BigDecimal.ONE);
        receitaAdiantamentoBxVO.setDTNEG(agora);
        receitaAdiantamentoBxVO.setDTVENC(agora);
        receitaAdiantamentoBxVO.setDTVENCINIC(agora);

        receitaAdiantamentoBxVO.setNUNOTA(null);
        DynamicVO codTipoPerAntBxVO = buscaTipoOperacao(this.dadosBaixa.getAntBxTop());
        receitaAdiantamentoBxVO.setCODTIPOPER(this.dadosBaixa.getAntBxTop());
        receitaAdiantamentoBxVO.setDHTIPOPER(codTipoPerAntBxVO.asTimestamp("DHALTER"));
        receitaAdiantamentoBxVO.setCODTIPTIT(this.dadosBaixa.getAntBxTipTit());
        receitaAdiantamentoBxVO.setCODNAT(this.dadosBaixa.getAntBxNatureza());
        receitaAdiantamentoBxVO.setCODCENCUS(this.dadosBaixa.getAntBxCenCus());
        receitaAdiantamentoBxVO.setVLRDESDOB(adiantamentoVO.asBigDecimal("VLRTAXA"));
        // Settlement fields are cleared before the insert and filled right after it, so the row is
        // first created open and then settled by the second write.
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

        DynamicVO codTopBaixaAntBxVO = buscaTipoOperacao(this.dadosBaixa.getAntBxTopBaixa());
        MovimentoBancarioVO movBancoVO = null;

        // A conventional settlement posts its own bank movement for the fee. Otherwise a bank
        // movement number prepared beforehand is reused.
        if (this.ehBaixaConvencional) {
            movBancoVO = incluirMovimentoBancarioAntBx(adiantamentoVO.asBigDecimal("VLRTAXA"), this.dadosBaixa.getAntBxTopBaixa(), codTopBaixaAntBxVO.asTimestamp("DHALTER"), agora, BigDecimal.ZERO, agora);
            receitaAdiantamentoBxVO.setNUBCO(movBancoVO.getNUBCO());
        } else {
            receitaAdiantamentoBxVO.setNUBCO(this.nuBcoReceitaAntecipaBx);
        }

        PersistentLocalEntity receitaAdiantamentoBx = this.dwfFacade.createEntity("Financeiro", receitaAdiantamentoBxVO);
        receitaAdiantamentoBxVO = (FinanceiroVO) ((DynamicVO) receitaAdiantamentoBx.getValueObject()).wrapInterface(FinanceiroVO.class);
        receitaAdiantamentoBxVO.setCODTIPOPERBAIXA(this.dadosBaixa.getAntBxTopBaixa());

        receitaAdiantamentoBxVO.setDHTIPOPERBAIXA(codTopBaixaAntBxVO.asTimestamp("DHALTER"));

        receitaAdiantamentoBxVO.setDHBAIXA(agora);

        receitaAdiantamentoBxVO.setVLRBAIXA(adiantamentoVO.asBigDecimal("VLRTAXA"));

        // Writes the settlement fields back to the entity created above.
        receitaAdiantamentoBx.setValueObject(receitaAdiantamentoBxVO);

        BigDecimal numFreAnt;
        // A conventional settlement takes a new freight settlement number. Otherwise the number
        // supplied beforehand is used, so both titles share one number.
        if (this.ehBaixaConvencional) {
            numFreAnt = getProximoNumeroAcertoFrete(this.dwfFacade);
        } else {
            numFreAnt = this.numFreAntecipaBx;
        }
        // The original title is registered with no reference. The fee receivable is registered
        // pointing to the original NUFIN.
        registraAcertoFreteAntBx(numFreAnt, this.tituloEmBaixaVO.getNUFIN(), null);

        registraAcertoFreteAntBx(numFreAnt, receitaAdiantamentoBxVO.getNUFIN(), this.tituloEmBaixaVO.getNUFIN());
    }

    /**
     * Posts a receipt (RECDESP 1) with origin F. Entry code, bank account and history come from
     * the anticipation settings in dadosBaixa. Returns the persisted movement, which carries the
     * generated NUBCO.
     */
    private MovimentoBancarioVO incluirMovimentoBancarioAntBx(BigDecimal vlrLanc, BigDecimal codTipoPer, Timestamp dhTipoper, Timestamp dtLanc, BigDecimal numDoc, Timestamp dtAlter) throws Exception {
        MovimentoBancarioVO movBancoVO = (MovimentoBancarioVO) this.dwfFacade.getDefaultValueObjectInstance("MovimentoBancario", MovimentoBancarioVO.class);
        movBancoVO.setORIGMOV("F");

        movBancoVO.setVLRLANC(vlrLanc);
        movBancoVO.setCODTIPOPER(codTipoPer);
        movBancoVO.setDHTIPOPER(dhTipoper);
        movBancoVO.setDTLANC(dtLanc);
        movBancoVO.setCODLANC(this.dadosBaixa.getAntBxLancBaixa());
        movBancoVO.setCODCTABCOINT(this.dadosBaixa.getAntBxContaBaixa());
        movBancoVO.setHISTORICO(this.dadosBaixa.getAntBxHistBaixa());
        movBancoVO.setRECDESP(BigDecimal.ONE);
        movBancoVO.setNUMDOC(numDoc);
        movBancoVO.setCODUSU(this.usuarioLogado);
        movBancoVO.setDTALTER(dtAlter);

        PersistentLocalEntity movBanco = this.dwfFacade.createEntity("MovimentoBancario", movBancoVO);
        return (MovimentoBancarioVO) ((DynamicVO) movBanco.getValueObject()).wrapInterface(MovimentoBancarioVO.class);
    }
}
