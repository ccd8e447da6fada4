/*
 * Static helpers for financial-title records in TGFFIN. They look up a currency rate for a date
 * with a configurable fallback, issue renegotiation numbers, undo the settlement of titles linked
 * to a bank movement, and check discounts and interest or fine forgiveness against per-user
 * approval limits. Most methods take the shared entity facade from EntityFacadeFactory. They then
 * either query through NativeSql on a JdbcWrapper that they close in finally, or work through
 * entity finders and value objects. The approval methods read the user's LimiteLiberacao row and
 * compare the request as a value or a percentage, then either record it as already released or
 * pass it to LiberacaoAlcadaHelper. Reversal comes in two steps: estornoFinanceirosPorNubco
 * returns pre-reversal copies, and ajustarEstorno uses those copies to write cash-register
 * entries.
 */
package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.Metas;
import br.com.meldaria.modelcore.dwfdata.keygen.TgfNumKeyGen;
import br.com.meldaria.modelcore.dwfdata.listeners.tgf.FinanceiroListener;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.helper.CaixaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.ejb.FinderException;

public class FinanceiroUtils {

    /**
     * Sixty-four digits with half-up rounding. Only the percentage division in validarDesconto
     * uses it, so that a quotient such as 10/3 is rounded instead of making BigDecimal.divide
     * throw for a non-terminating result.
     */
    private static final MathContext mathContext = new MathContext(64, RoundingMode.HALF_UP);

    /**
     * Reads the TSICOT rate for codMoeda on a reference date chosen by the
     * "procedimento.com.moeda" parameter. When no row has that exact date, it falls back to the
     * rule in "procedimento.com.moeda.inexistente". The result stays zero when no query finds a
     * row.
     */
    public static BigDecimal getCotacaoMoeda(BigDecimal codMoeda, Timestamp dataNeg) throws Exception {
        BigDecimal result = BigDecimalUtil.ZERO_VALUE;
        JdbcWrapper jdbc = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

            // Both parameters are cast to BigDecimal, so a parameter of another type fails with
            // ClassCastException before any query runs.
            int procMoe = ((BigDecimal) MGECoreParameter.getParameter("procedimento.com.moeda")).intValue();
            int procMoeInex = ((BigDecimal) MGECoreParameter.getParameter("procedimento.com.moeda.inexistente")).intValue();
            Timestamp dataMoeda = null;
            // Codes 0 and 1 both use the date passed in, with its time cleared. A null dataNeg
            // drops into the server-date branch even for those codes, so code 1 with no date uses
            // today.
            if (procMoe < ProcedimentoMoeda.DATA_SERVIDOR && dataNeg != null) {
                dataMoeda = new Timestamp(TimeUtils.clearTime(dataNeg.getTime()));
            } else {
                // Code 2 keeps today, code 3 moves to the last day of the current month, and code
                // 4 moves to the first. For example, code 4 on the 17th looks up the rate dated
                // the 1st of that month.
                dataMoeda = new Timestamp(TimeUtils.getToday());
                if (procMoe == ProcedimentoMoeda.PRIMEIRO_DIA_MES_SERVIDOR) {
                    dataMoeda = new Timestamp(TimeUtils.getMonthStart(dataMoeda.getTime()));
                } else if (procMoe == ProcedimentoMoeda.ULTIMO_DIA_MES_SERVIDOR) {
                    dataMoeda = new Timestamp(TimeUtils.getMonthEnd(dataMoeda.getTime()));
                }
            }

            NativeSql sql = new NativeSql(jdbc);
            StringBuffer buf = new StringBuffer();
            buf.append(" SELECT COTACAO");
            buf.append(" FROM TSICOT");
            buf.append(" WHERE CODMOEDA = ?");
            buf.append(" AND DTMOV = ?");
            sql.addParameter(codMoeda);
            sql.addParameter(dataMoeda);
            // The exact-date lookup binds two parameters, currency and reference date.
            ResultSet rset = sql.executeQuery(buf);
            if (rset.next()) {
                // An exact row wins even if its COTACAO is null; only the fallback branches pass
                // their value through getValueOrZero.
                result = rset.getBigDecimal(1);
            } else {
                // bufAnt takes the rate on the latest date strictly before the reference date, and
                // bufProx the rate on the earliest date strictly after it. Each query binds
                // codMoeda twice because both the outer query and its subquery filter on currency.
                StringBuffer bufAnt = new StringBuffer();
                bufAnt.append(" SELECT COTACAO");
                bufAnt.append(" FROM TSICOT C1");
                bufAnt.append(" WHERE CODMOEDA = ?");
                bufAnt.append(" AND DTMOV =");
                bufAnt.append("  (SELECT MAX(C2.DTMOV) FROM TSICOT C2");
                bufAnt.append("   WHERE C2.CODMOEDA = ?");
                bufAnt.append("   AND C2.DTMOV < ?)");

                StringBuffer bufProx = new StringBuffer();
                bufProx.append(" SELECT COTACAO");
                bufProx.append(" FROM TSICOT C1");
                bufProx.append(" WHERE CODMOEDA = ?");
                bufProx.append(" AND DTMOV =");
                bufProx.append(" (SELECT MIN(C2.DTMOV) FROM TSICOT C2");
                bufProx.append(" WHERE C2.CODMOEDA = ?");
                bufProx.append(" AND C2.DTMOV > ?)");

                // The switch handles the fallback codes 0 to 2. No case matches any other code, so
                // the result stays zero.
                switch (procMoeInex) {
                    case ProcedimentoMoeda.Inexistente.VALOR_ANTERIOR:
                        // The exact-date query's two parameters are still bound. Clearing them
                        // first keeps the new query's three placeholders matched to currency,
                        // currency and date.
                        sql.cleanParameters();
                        sql.addParameter(codMoeda);
                        sql.addParameter(codMoeda);
                        sql.addParameter(dataMoeda);
                        rset = sql.executeQuery(bufAnt);
                        if (rset.next()) {
                            result = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1));
                        }
                        break;
                    case ProcedimentoMoeda.Inexistente.PROXIMO_VALOR:
                        sql.cleanParameters();
                        sql.addParameter(codMoeda);
                        sql.addParameter(codMoeda);
                        sql.addParameter(dataMoeda);
                        rset = sql.executeQuery(bufProx);
                        if (rset.next()) {
                            result = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1));
                        }
                        break;
                    // Both neighbour queries share the same placeholder layout, so the three
                    // parameters bound here serve both executions without rebinding.
                    case ProcedimentoMoeda.Inexistente.MEDIA_ANTERIOR_COM_PROXIMO:
                        sql.cleanParameters();
                        sql.addParameter(codMoeda);
                        sql.addParameter(codMoeda);
                        sql.addParameter(dataMoeda);
                        rset = sql.executeQuery(bufAnt);
                        double cotacaoAnt = 0;
                        if (rset.next()) {
                            // The rates are read as double here, unlike the other branches. A
                            // missing row leaves the value at 0.
                            cotacaoAnt = rset.getDouble(1);
                        }
                        rset = sql.executeQuery(bufProx);
                        double cotacaoProx = 0;
                        if (rset.next()) {
                            cotacaoProx = rset.getDouble(1);
                        }
                        // Zero stands for "not found", so a stored rate of exactly zero counts as
                        // missing. For example, previous 5.0 and next 5.4 give 5.2, previous
                        // missing and next 5.4 give 5.4, and both missing give 0.
                        if (cotacaoAnt == 0) {
                            result = BigDecimalUtil.valueOf(cotacaoProx);
                        } else if (cotacaoProx == 0) {
                            result = BigDecimalUtil.valueOf(cotacaoAnt);
                        } else {
                            result = BigDecimalUtil.valueOf((cotacaoAnt + cotacaoProx) / 2);
                        }
                        break;
                }
            }
        } finally {
            // Runs on every exit, including a failed query, so the session opened through the
            // facade is released.
            if (jdbc != null) {
                jdbc.closeSession();
            }
        }
        return result;
    }

    /**
     * Issues the next NURENEG value through a TgfNumKeyGen keyed "RENEG" on TGFFIN, with
     * transaction locking turned on. The vo must also be an EntityVO, because it is cast for the
     * KeyGenerateEvent. The wrapper built from the Financeiro DAO is closed whether or not
     * generation succeeds.
     */
    public static BigDecimal getProximoNumeroMovimentoFinanceiro(DynamicVO vo) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            EntityDAO finDAO = EntityFacadeFactory.getDWFFacade().getDAOInstance("Financeiro");
            jdbc = finDAO.buildJdbcWrapper();
            TgfNumKeyGen renegKeyGen = new TgfNumKeyGen("RENEG", "TGFFIN", "NURENEG", "RENEG");
            renegKeyGen.setUseTxLock(true);
            return (BigDecimal) renegKeyGen.generateKey(new KeyGenerateEvent(finDAO, jdbc, (EntityVO) vo));
        } finally {
            if (jdbc != null) {
                jdbc.closeSession();
            }
        }
    }

    /**
     * Result of verificaAntecipacao: the freight settlement number and the original financial
     * number, read from the matching AcertoFrete row.
     */
    public static class Acerto {
        public BigDecimal acerto;
        public BigDecimal nuorig;
    }
    /**
     * Returns null when no AcertoFrete row has this NUFIN with TIPACERTO 'N'. Otherwise it reads
     * the first row the finder returns. NUFINORIG defaults to zero when empty, but NUACERTO is
     * passed on as stored, null included.
     */
    public static Acerto verificaAntecipacao(BigDecimal nufin, EntityFacade dwfEntityFacade) throws Exception {
        Acerto acerto = null;

        FinderWrapper finder = new FinderWrapper("AcertoFrete", null, "this.NUFIN = ? AND this.TIPACERTO = 'N'",
                new Object[]{nufin});

        Collection acertos = dwfEntityFacade.findByDynamicFinderAsVO(finder);

        if (!acertos.isEmpty()) {
            acerto = new Acerto();
            DynamicVO acertoVO = (DynamicVO) acertos.iterator().next();
            acerto.acerto = acertoVO.asBigDecimal("NUACERTO");
            acerto.nuorig = acertoVO.asBigDecimalOrZero("NUFINORIG");
        }

        return acerto;
    }

    /**
     * Variant that only acts on cash-register accounts. For accounts of any other class it changes
     * nothing and returns false.
     */
    public static boolean ajustarEstornoCredACompensar(BigDecimal nuBco, EntityFacade dwfEntityFacade, Collection copyEstornos) throws Exception {

        return ajustarEstorno(nuBco, dwfEntityFacade, copyEstornos, true);
    }

    /**
     * General variant. It does the same cash-register work, and for every other account it stamps
     * and then removes the bank movement. Whether a cash movement was created is not reported.
     */
    public static void ajustarEstorno(BigDecimal nuBco, EntityFacade dwfEntityFacade, Collection copyEstornos) throws Exception {

        ajustarEstorno(nuBco, dwfEntityFacade, copyEstornos, false);
    }

    /**
     * Undoes bank movement nuBco. For a CLASSE 'Z' account with an open register, it creates an
     * offsetting movement in the user's register, writes a cash entry per copied title and links
     * both movements through NUMTRANSF. Only that path returns true. Otherwise, unless apenasCaixa
     * is set, the movement is updated and removed, and false is returned.
     */
    private static boolean ajustarEstorno(BigDecimal nuBco, EntityFacade dwfEntityFacade, Collection copyEstornos, boolean apenasCaixa) throws Exception {
        // Used only by the non-cash branch, to stamp DTALTER before removal.
        Timestamp dataHoje = new Timestamp(System.currentTimeMillis());
        JdbcWrapper jdbcWrapper = null;

        boolean ajustouEstorno = false;
        try {
            PersistentLocalEntity movBancarioEntity = dwfEntityFacade.findEntityByPrimaryKey("MovimentoBancario", new Object[] { nuBco });
            DynamicVO movimentoBancarioVO = (DynamicVO) movBancarioEntity.getValueObject();

            DynamicVO contaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[]{movimentoBancarioVO.asBigDecimal("CODCTABCOINT")});

            // Only CLASSE 'Z' accounts take the cash-register path. Every other class goes to the
            // removal branch, or is skipped when apenasCaixa is true.
            if("Z".equals(contaVO.asString("CLASSE"))) {
                /*
                 * Ajustar o estorno gerando um movimento bancário no caixa do usuário
                 * logado.
                 */
                BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
                DynamicVO caixaVO = CaixaHelper.getVOCaixaAberto(codUsuLogado);
                // When no register VO comes back, the cash path writes nothing and the method
                // returns false, even for a 'Z' account.
                if (caixaVO != null) {
                    BigDecimal codConta = contaVO.asBigDecimalOrZero("CODCTABCOINT");
                    // The register's account and the movement's account are compared as ints. A
                    // mismatch throws before any record is created.
                    if (caixaVO.asInt("CODCTABCOINT") != codConta.intValue()) {
                        throw new Exception("A movimentação bancária não é da conta do caixa que está aberto!");
                    }
                    CaixaHelper.validarContaBancaria(codConta, codUsuLogado);

                    DynamicVO movBancarioVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MovimentoBancario");

                    // Setar todos campos de movimentoBancario na mão.
                    Timestamp dtHoje = new Timestamp(System.currentTimeMillis());
                    // The new movement takes most of the original's fields. Launch and inclusion
                    // dates are set to now, the account to the register's account, and the user to
                    // the one logged in.
                    movBancarioVO.setProperty("CODLANC", movimentoBancarioVO.asBigDecimal("CODLANC"));
                    movBancarioVO.setProperty("DTLANC", dtHoje);
                    movBancarioVO.setProperty("CODTIPOPER", movimentoBancarioVO.asBigDecimal("CODTIPOPER"));
                    movBancarioVO.setProperty("DHTIPOPER", movimentoBancarioVO.asTimestamp("DHTIPOPER"));
                    movBancarioVO.setProperty("DTCONTAB", movimentoBancarioVO.asTimestamp("DTCONTAB"));
                    movBancarioVO.setProperty("HISTORICO", movimentoBancarioVO.asString("HISTORICO"));
                    movBancarioVO.setProperty("CODCTABCOINT", codConta);
                    movBancarioVO.setProperty("VLRLANC", movimentoBancarioVO.asBigDecimal("VLRLANC"));
                    movBancarioVO.setProperty("TALAO", movimentoBancarioVO.asBigDecimal("TALAO"));
                    movBancarioVO.setProperty("PREDATA", movimentoBancarioVO.asTimestamp("PREDATA"));
                    movBancarioVO.setProperty("CONCILIADO", movimentoBancarioVO.asString("CONCILIADO"));
                    movBancarioVO.setProperty("DHCONCILIACAO", movimentoBancarioVO.asTimestamp("DHCONCILIACAO"));
                    movBancarioVO.setProperty("ORIGMOV", movimentoBancarioVO.asString("ORIGMOV"));
                    // NUMTRANSF on the new movement points back to the original. The original
                    // later gets the same value, so both movements share nuBco as their link.
                    movBancarioVO.setProperty("NUMTRANSF", nuBco);
                    movBancarioVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
                    movBancarioVO.setProperty("DTALTER", movimentoBancarioVO.asTimestamp("DTALTER"));
                    movBancarioVO.setProperty("DTINCLUSAO", dtHoje);
                    movBancarioVO.setProperty("NUMDOC", movimentoBancarioVO.asBigDecimal("NUMDOC"));
                    // The sign is flipped so the new movement offsets the original. For example,
                    // an outgoing -1 becomes an incoming 1. A null RECDESP on the original throws
                    // NullPointerException here.
                    movBancarioVO.setProperty("RECDESP", movimentoBancarioVO.asBigDecimal("RECDESP").negate());
                    PersistentLocalEntity newMovimentacaoBancaria = dwfEntityFacade.createEntity("MovimentoBancario", (EntityVO) movBancarioVO);

                    // copyEstornos should hold the pre-reversal copies returned by
                    // estornoFinanceirosPorNubco. The live records have already lost NUBCO and
                    // VLRBAIXA, while the copies still carry the settled amount used for each cash
                    // entry, with RECDESP negated. The new NUBCO is read from the created entity,
                    // so creation must come first.
                    Iterator ite = copyEstornos.iterator();
                    while (ite.hasNext()) {
                        DynamicVO financeiroVO = (DynamicVO) ite.next();
                        CaixaHelper.gravarMovimentoCaixa(financeiroVO.asBigDecimal("NUFIN"), financeiroVO.asBigDecimal("RECDESP").negate(),
                                ((DynamicVO) newMovimentacaoBancaria.getValueObject()).asBigDecimal("NUBCO"), "F", financeiroVO.asBigDecimal("VLRBAIXA"), codUsuLogado);
                    }

                    // Marks the original with its own number in NUMTRANSF and saves it. The
                    // original is kept, not removed, on this path.
                    movimentoBancarioVO.setProperty("NUMTRANSF", nuBco);
                    movBancarioEntity.setValueObject((EntityVO) movimentoBancarioVO);

                    ajustouEstorno = true;
                }
            } else if (!apenasCaixa) {
                // The user and change date are written to the movement before it is removed.
                movimentoBancarioVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
                movimentoBancarioVO.setProperty("DTALTER", dataHoje);
                movBancarioEntity.setValueObject((EntityVO) movimentoBancarioVO);

                // The same account is read again, this time to check its currency.
                DynamicVO contaBancariaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[]{movimentoBancarioVO.getProperty("CODCTABCOINT")});
                // For an account with a currency (CODMOEDA non-zero) and an outgoing movement
                // (RECDESP -1), the SaldoMoeda rows that reference this movement through NUBCODESP
                // are deleted before the movement itself.
                if (contaBancariaVO.asInt("CODMOEDA") != 0 && movimentoBancarioVO.asInt("RECDESP") == -1) {
                    dwfEntityFacade.removeByCriteria(new FinderWrapper("SaldoMoeda", "this.NUBCODESP  = ?", new Object[]{nuBco}));
                }

                movBancarioEntity.remove();
            }
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }

        return ajustouEstorno;
    }

    /**
     * Rejects a settlement date outside the window from today minus "dias.retroacao" to today plus
     * "dias.futuros", with both values read for the given user. The comparisons are strict, so a
     * timestamp exactly on a limit passes. For example, 5 and 2 allow five days back and two days
     * ahead.
     */
    public static void validaBaixaNoPeriodoPermitido(Timestamp dtLanc, int codUsu) throws Exception {
        BigDecimal diasRetroacao = (BigDecimal) MGEFinParameter.getParameter("dias.retroacao", codUsu);
        BigDecimal diasFuturos = (BigDecimal) MGEFinParameter.getParameter("dias.futuros", codUsu);
        // The day count is multiplied by -1 so that TimeUtils.add moves the date backwards.
        Timestamp dtLimRetroacao = new Timestamp(TimeUtils.add(TimeUtils.getToday(), diasRetroacao.intValue() * -1, Calendar.DAY_OF_YEAR));
        if (dtLanc.getTime() < dtLimRetroacao.getTime()) {
            // The limit is shown in day/month/year format in the error message.
            SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
            throw new MGEModelException("Data da baixa fora do período permitido. A data limite para retroação é " + dtFormat.format(dtLimRetroacao) + ".");
        }

        Timestamp dtLimFuturo = new Timestamp(TimeUtils.add(TimeUtils.getToday(), diasFuturos.intValue(), Calendar.DAY_OF_YEAR));
        if (dtLanc.getTime() > dtLimFuturo.getTime()) {
            SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
            throw new MGEModelException("Data da baixa fora do período permitido. A data limite para lançamentos futuros é " + dtFormat.format(dtLimFuturo) + ".");
        }
    }

    /**
     * Checks that a set of titles can be renegotiated together. INSS, ISS and IRF amounts are
     * summed separately for receivables (RECDESP 1) and payables (RECDESP -1), and split by their
     * retained flag. Titles with any other RECDESP value are ignored, and an empty collection
     * passes.
     */
    public static void validaReceitaDespesasOrig(Collection vos) throws Exception {
        double totInssRetidoReceita = 0;
        double totIssRetidoReceita = 0;
        double totIrfRetidoReceita = 0;
        double totInssReceita = 0;
        double totIssReceita = 0;
        double totIrfReceita = 0;

        double totInssRetidoDespesa = 0;
        double totIssRetidoDespesa = 0;
        double totIrfRetidoDespesa = 0;
        double totInssDespesa = 0;
        double totIssDespesa = 0;
        double totIrfDespesa = 0;

        boolean temReceita = false;
        boolean temDespesa = false;

        Iterator ite = vos.iterator();
        while (ite.hasNext()) {
            DynamicVO vo = (DynamicVO) ite.next();

            if (vo.asInt("RECDESP") == 1) {
                temReceita = true;

                // Only "S" counts as retained. Any other flag value, null included, adds the
                // amount to the non-retained total.
                if ("S".equals(vo.asString("INSSRETIDO"))) {
                    totInssRetidoReceita += vo.asDouble("VLRINSS");
                } else {
                    totInssReceita += vo.asDouble("VLRINSS");
                }
                if ("S".equals(vo.asString("ISSRETIDO"))) {
                    totIssRetidoReceita += vo.asDouble("VLRISS");
                } else {
                    totIssReceita += vo.asDouble("VLRISS");
                }
                if ("S".equals(vo.asString("IRFRETIDO"))) {
                    totIrfRetidoReceita += vo.asDouble("VLRIRF");
                } else {
                    totIrfReceita += vo.asDouble("VLRIRF");
                }
            }

            if (vo.asInt("RECDESP") == -1) {
                temDespesa = true;

                if ("S".equals(vo.asString("INSSRETIDO"))) {
                    totInssRetidoDespesa += vo.asDouble("VLRINSS");
                } else {
                    totInssDespesa += vo.asDouble("VLRINSS");
                }
                if ("S".equals(vo.asString("ISSRETIDO"))) {
                    totIssRetidoDespesa += vo.asDouble("VLRISS");
                } else {
                    totIssDespesa += vo.asDouble("VLRISS");
                }
                if ("S".equals(vo.asString("IRFRETIDO"))) {
                    totIrfRetidoDespesa += vo.asDouble("VLRIRF");
                } else {
                    totIrfDespesa += vo.asDouble("VLRIRF");
                }
            }

        }

        // Mixing receivables and payables is refused as soon as any tax total is non-zero. For
        // example, a receivable with ISS 10 plus a payable without taxes throws. The sums are
        // doubles, so amounts that cancel out exactly, such as 10 and -10, pass.
        if (temReceita && temDespesa
                && (totInssReceita != 0 || totIssReceita != 0 || totIrfReceita != 0 || totInssRetidoReceita != 0 || totIssRetidoReceita != 0 || totIrfRetidoReceita != 0 || totInssDespesa != 0 || totIssDespesa != 0
                        || totIrfDespesa != 0 || totInssRetidoDespesa != 0 || totIssRetidoDespesa != 0 || totIrfRetidoDespesa != 0)) {
            throw new Exception("Sistema não preparado para renegociar receitas e despesas juntas e que tenham INSS ou ISS ou IRF!");
        }

        // Each remaining check refuses one side that holds the same tax both retained and not
        // retained. For example, receivables with INSS 10 not retained and INSS 5 retained throw
        // here.
        if (temReceita && totInssReceita != 0 && totInssRetidoReceita != 0) {
            throw new Exception("Sistema não preparado para renegociar receitas que tenham INSS e INSS Retido!");
        }

        if (temReceita && totIssReceita != 0 && totIssRetidoReceita != 0) {
            throw new Exception("Sistema não preparado para renegociar receitas que tenham ISS e ISS Retido!");
        }

        if (temReceita && totIrfReceita != 0 && totIrfRetidoReceita != 0) {
            throw new Exception("Sistema não preparado para renegociar receitas que tenham IRF e IRF Retido!");
        }

        if (temDespesa && totInssDespesa != 0 && totInssRetidoDespesa != 0) {
            throw new Exception("Sistema não preparado para renegociar despesas que tenham INSS e INSS Retido!");
        }

        if (temDespesa && totIssDespesa != 0 && totIssRetidoDespesa != 0) {
            throw new Exception("Sistema não preparado para renegociar despesas que tenham ISS e ISS Retido!");
        }

        if (temDespesa && totIrfDespesa != 0 && totIrfRetidoDespesa != 0) {
            throw new Exception("Sistema não preparado para renegociar despesas que tenham IRF e IRF Retido!");
        }

    }

    /**
     * Runs the discount approval for a receivable. Non-receivables return null. A zero discount
     * deletes the pending requests for the event and returns null. Otherwise the request is
     * recorded as already released when it is within the user's limit, or sent to the approval
     * flow, with any pending request returned in the Liberacao.
     */
    public static Liberacao validarDesconto(DynamicVO finVO, BigDecimal codUsu) throws Exception {

        if (finVO.asInt("RECDESP") != 1) { // Somente receitas (RECDESP = 1)
            return null;
        }

        BigDecimal nuFin = finVO.asBigDecimal("NUFIN");

        BigDecimal vlrDesc = finVO.asBigDecimalOrZero("VLRDESC");
        BigDecimal vlrDesdob = finVO.asBigDecimalOrZero("VLRDESDOB");

        // The event (32 or 29) is chosen before the zero check, because the removal of pending
        // requests also needs it.
        int evento = getTipoEventoDesconto(nuFin);

        if (vlrDesc.doubleValue() == 0) {
            // Only requests that are neither reproved nor released yet (DHLIB null) are deleted.
            // Decided requests are kept.
            EntityFacadeFactory.getDWFFacade().removeByCriteria(new FinderWrapper("LiberacaoLimite", "NUCHAVE = ? AND TABELA = ? AND EVENTO = ? AND REPROVADO = 'N' AND DHLIB IS NULL", new Object[] { nuFin,
                    "TGFFIN", evento }));
            return null;
        }

        BigDecimal total = BigDecimalUtil.ZERO_VALUE;
        BigDecimal valorLimite = BigDecimalUtil.ZERO_VALUE;

        Liberacao lib = new Liberacao();

        String tipoEvento = "V";
        BigDecimal curLimite = BigDecimal.ZERO;

        // The limit is looked up with key (user, 0, event). With no row, the FinderException is
        // ignored and the defaults stay: type "V" with limit zero. Any positive discount then goes
        // to processarLiberacao.
        try {
            DynamicVO limiteVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("LimiteLiberacao",
                    new Object[] { codUsu, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.valueOf(evento) });
            tipoEvento = limiteVO.asString("TIPOEVENTO");
            curLimite = limiteVO.asBigDecimalOrZero("LIMITE");
        } catch (FinderException e) {
        }

        // Type "V" compares the discount amount directly with the limit.
        if ("V".equals(tipoEvento)) {
            total = vlrDesc;
            valorLimite = curLimite;
        } else if ("P".equals(tipoEvento)) {
            BigDecimal valorDesconto = vlrDesc;
            total = valorDesconto.divide(vlrDesdob, mathContext);
            total = total.movePointRight(2);

            valorLimite = BigDecimalUtil.getRounded(vlrDesdob.multiply(curLimite).movePointLeft(2), 4);
        }

        LiberacaoSolicitada ls = new LiberacaoSolicitada(nuFin, "TGFFIN", evento, BigDecimalUtil.ZERO_VALUE);
        ls.setLiberador(BigDecimalUtil.ZERO_VALUE);

        ls.setSolicitante(codUsu);
        ls.setDescricao("");
        ls.setCodTipOper(finVO.asBigDecimal("CODTIPOPER"));
        ls.setCodCenCus(finVO.asBigDecimal("CODCENCUS"));
        // curLimite and total are in the same unit, either an amount or a percent. valorLimite,
        // which is always an amount, is only stored on the request.
        if (curLimite.doubleValue() >= total.doubleValue()) {
            ls.setVlrLimite(valorLimite);
            ls.setVlrAtual(vlrDesc);
            ls.setVlrLiberado(vlrDesc);
            ls.setVlrTotal(vlrDesdob);
            ls.setLiberador(codUsu);
            // Within the limit, the request is recorded as already released, with the requesting
            // user as releaser and the full discount as released value.
            LiberacaoAlcadaHelper.inserirSolicitacaoLiberada(ls);
            lib.msg = "Solicitação de desconto já incluída e liberada!";
        } else {
            ls.setVlrLimite(valorLimite);
            ls.setVlrAtual(vlrDesc);
            ls.setVlrTotal(vlrDesdob);
            LiberacaoAlcadaHelper.processarLiberacao(ls);
            // When processarLiberacao leaves the request pending, it is returned so the caller can
            // act on it. When it is settled at once, both Liberacao fields stay null.
            if (ls.isPendente()) {
                lib.liberacaoSolicitada = ls;
            }
        }

        return lib;
    }

    /**
     * Returns true when nureneg is non-zero and no TGFFIN row with ABS(NURENEG) equal to it has
     * RECDESP 0. Null or zero returns false without a query. Because of ABS, a renegotiation
     * stored as 120 or -120 both match the number 120.
     */
    private static boolean getParcial(BigDecimal nureneg) throws Exception {
        boolean parcial = false;
        JdbcWrapper jdbc = null;

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();

            if (BigDecimalUtil.getValueOrZero(nureneg).intValue() != 0) {
                StringBuffer reneg = new StringBuffer();
                reneg.append("SELECT COUNT(1) AS CONT FROM TGFFIN");
                reneg.append(" WHERE ABS(NURENEG) = ? AND RECDESP = 0");
                PreparedStatement ps = jdbc.getPreparedStatement(reneg.toString());
                ps.setBigDecimal(1, nureneg);

                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    parcial = (rs.getInt("CONT") == 0);
                }
            }

        } finally {
            JdbcWrapper.closeSession(jdbc);
        }

        return parcial;
    }

    /**
     * Estorna todos os TGFFIN relacionados ao nubco.
     */
    public static Collection estornoFinanceirosPorNubco(BigDecimal nureneg, BigDecimal nuBco) throws Exception {

        // Decided before any record changes. When it is true, every title reversed below also
        // loses its NURENEG.
        boolean parcial = getParcial(nureneg);

        // Finds every title settled through bank movement nuBco.
        FinderWrapper finderEstorno = new FinderWrapper("Financeiro", null, "this.NUBCO = ?", nuBco);
        finderEstorno.setMaxResults(-1);
        Collection estornos = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finderEstorno);

        // Cópias dos financeiros com os valores anteriores ao estorno
        Collection copyEstornos = new ArrayList<>();

        Timestamp baseDate = new Timestamp(TimeUtils.toDate("01/01/1998 00:00:00"));
        Timestamp agora = new Timestamp(System.currentTimeMillis());
        // Each title is copied before it is changed, so the returned collection keeps the
        // settlement values (NUFIN, RECDESP, VLRBAIXA) that ajustarEstorno needs for cash entries.
        for (Iterator ite = estornos.iterator(); ite.hasNext();) {
            PersistentLocalEntity entity = (PersistentLocalEntity) ite.next();

            FinanceiroVO vo = (FinanceiroVO) ((DynamicVO) entity.getValueObject()).wrapInterface(FinanceiroVO.class);
            DynamicVO copyVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("Financeiro");
            ValueObjectManager.getSingleton().copyValueObject(vo, copyVO);
            copyEstornos.add(copyVO);
            
            if (parcial) {
                vo.setNURENEG(null);
            }

            // The fine is zeroed only when "zerar.multa.estorno" is true. The parameter is read
            // again for each title.
            if (((Boolean) MGEFinParameter.getParameter("zerar.multa.estorno")).booleanValue()) {
                vo.setVLRMULTA(BigDecimalUtil.ZERO_VALUE);
            }

            // The settlement company falls back to the title's own company, and the settlement
            // operation date goes to a fixed base date with operation type 0.
            vo.setCODEMPBAIXA(vo.getCODEMP());
            vo.setDHTIPOPERBAIXA(baseDate);

            // The Boolean parameter is unboxed. When it is false, the exchange variation and the
            // currency settlement amount are zeroed; when true, both are kept.
            if (! (Boolean) MGECoreParameter.getParameter("fin.utiliza.sankhyacivil")) {
                vo.setVLRVARCAMBIAL(BigDecimalUtil.ZERO_VALUE);
                vo.setVLRMOEDABAIXA(BigDecimalUtil.ZERO_VALUE);
            }

            // Clearing DHBAIXA, VLRBAIXA and NUBCO returns the title to open. A second call with
            // the same nuBco then finds nothing.
            vo.setCODTIPOPERBAIXA(BigDecimalUtil.ZERO_VALUE);
            vo.setDHBAIXA(null);
            vo.setVLRBAIXA(BigDecimalUtil.ZERO_VALUE);
            vo.setCODUSUBAIXA(AuthenticationInfo.getCurrent().getUserID());
            vo.setDTALTER(agora);
            vo.setNUBCO(null);

            // Writes the changed value object back to the entity.
            entity.setValueObject(vo);
        }

        return copyEstornos;
    }

    /**
     * Deletes the ImpostoFinanceiro rows whose tax code in TGFIMC has CALCBASEMENSAL 'S', for
     * titles still linked to nuBco. The subquery matches on NUBCO, so this has to run before
     * estornoFinanceirosPorNubco clears it, or nothing is found.
     */
    public static void removeImpostosMensais(BigDecimal nuBco) throws Exception {
        StringBuffer impMen = new StringBuffer();
        impMen.append("this.NUFIN IN ( SELECT FIM.NUFIN  FROM TGFFIN FIM WHERE FIM.NUBCO = ? ) AND ");
        impMen.append("this.CODIMP IN ( SELECT IMC.CODIMP FROM TGFIMC IMC WHERE IMC.CALCBASEMENSAL = 'S'  )");

        FinderWrapper finder = new FinderWrapper("ImpostoFinanceiro", null, impMen.toString(), nuBco);

        Collection impostos = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);

        Iterator ite = impostos.iterator();
        while (ite.hasNext()) {
            PersistentLocalEntity entiy = (PersistentLocalEntity) ite.next();
            entiy.remove();
        }
    }

    /**
     * Runs approval event 31 for forgiving interest. The total interest is the sum of the three
     * interest fields. A zero VLRJUROLIB deletes pending requests and returns null, and a value
     * above the total throws. Otherwise it follows validarDesconto, except that an immediate
     * decision releasing less than requested also throws.
     */
    public static Liberacao validarPerdaoJuro(DynamicVO finVO, BigDecimal codUsu) throws Exception {

        BigDecimal total = BigDecimalUtil.ZERO_VALUE;
        BigDecimal valorLimite = BigDecimalUtil.ZERO_VALUE;

        // The three fields are summed as doubles and rounded to 2 places. For example, 12.50 +
        // 3.25 + 0 gives 15.75.
        BigDecimal juroTotal = BigDecimalUtil.getRounded(
                BigDecimalUtil.getValueOrZero(finVO.asBigDecimal("VLRJURO")).doubleValue()
                        + BigDecimalUtil.getValueOrZero(finVO.asBigDecimal("VLRJUROEMBUT")).doubleValue()
                        + BigDecimalUtil.getValueOrZero(finVO.asBigDecimal("VLRJURONEGOC")).doubleValue(), 2);

        BigDecimal vlrJuroLib = finVO.asBigDecimalOrZero("VLRJUROLIB");

        if (vlrJuroLib.doubleValue() == 0) {
            removerEventoLiberacao(finVO, BigDecimal.valueOf(31));
            return null;
        } else if (vlrJuroLib.doubleValue() > juroTotal.doubleValue()) {
            throw new MGEModelException("Valor do Perdão Juro não pode ser maior que o Total dos Juros!");
        }

        Liberacao lib = new Liberacao();

        String tipoEvento = "V";
        BigDecimal curLimite = BigDecimal.ZERO;

        // With no LimiteLiberacao row for (user, 0, 31), the defaults apply: type "V" with limit
        // zero.
        try {
            DynamicVO limiteVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("LimiteLiberacao", new Object[] { codUsu, BigDecimalUtil.ZERO_VALUE, new BigDecimal(31) });
            tipoEvento = limiteVO.asString("TIPOEVENTO");
            curLimite = limiteVO.asBigDecimalOrZero("LIMITE");
        } catch (FinderException e) {
        }

        if ("V".equals(tipoEvento)) {
            total = vlrJuroLib;
            valorLimite = curLimite;
        } else if ("P".equals(tipoEvento)) {
            // For a positive VLRJUROLIB, juroTotal is above zero, because a larger VLRJUROLIB
            // already threw. For example, 3 out of 15 gives 20.00, and a 25 limit gives a
            // valorLimite of 3.75.
            total = BigDecimalUtil.getRounded((vlrJuroLib.doubleValue() / juroTotal.doubleValue()) * 100, 2);
            valorLimite = BigDecimalUtil.getRounded((juroTotal.doubleValue() * curLimite.doubleValue()) / 100, 4);
        }

        LiberacaoSolicitada ls = new LiberacaoSolicitada(finVO.asBigDecimal("NUFIN"), "TGFFIN", 31, BigDecimalUtil.ZERO_VALUE);
        ls.setLiberador(BigDecimalUtil.ZERO_VALUE);

        ls.setSolicitante(codUsu);
        ls.setDescricao("");
        ls.setCodTipOper(finVO.asBigDecimal("CODTIPOPER"));
        ls.setCodCenCus(finVO.asBigDecimal("CODCENCUS"));

        if (curLimite.doubleValue() >= total.doubleValue()) {
            ls.setVlrLimite(valorLimite);
            ls.setVlrAtual(vlrJuroLib);
            ls.setVlrLiberado(vlrJuroLib);
            ls.setVlrTotal(juroTotal);
            ls.setLiberador(codUsu);
            LiberacaoAlcadaHelper.inserirSolicitacaoLiberada(ls);
            lib.msg = "Solicitação de Perdão de Juros já incluída e liberada!";
        } else {
            ls.setVlrLimite(valorLimite);
            ls.setVlrAtual(vlrJuroLib);
            ls.setVlrTotal(juroTotal);
            LiberacaoAlcadaHelper.processarLiberacao(ls);

            // A request decided at once but released for less than requested is refused with an
            // exception instead of being accepted.
            if (!ls.isPendente()) {
                if (ls.getVlrLiberado().doubleValue() < ls.getVlrAtual().doubleValue()) {
                    throw new MGEModelException("Perdão de Juros acima do permitido na liberação!");
                }
            } else {
                lib.liberacaoSolicitada = ls;
            }

        }

        return lib;
    }

    /**
     * Approval event 30 for forgiving fines, following validarPerdaoJuro step for step but using
     * VLRMULTA, VLRMULTAEMBUT, VLRMULTANEGOC and VLRMULTALIB.
     */
    public static Liberacao validarPerdaoMulta(DynamicVO finVO, BigDecimal codUsu) throws Exception {

        BigDecimal total = BigDecimalUtil.ZERO_VALUE;
        BigDecimal valorLimite = BigDecimalUtil.ZERO_VALUE;

        BigDecimal multaTotal = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(finVO.asBigDecimal("VLRMULTA")).doubleValue() + BigDecimalUtil.getValueOrZero(finVO.asBigDecimal("VLRMULTAEMBUT")).doubleValue()
                + BigDecimalUtil.getValueOrZero(finVO.asBigDecimal("VLRMULTANEGOC")).doubleValue(), 2);

        BigDecimal multaLib = finVO.asBigDecimalOrZero("VLRMULTALIB");

        if (multaLib.doubleValue() == 0) {
            removerEventoLiberacao(finVO, BigDecimal.valueOf(30));
            return null;
        } else if (multaLib.doubleValue() > multaTotal.doubleValue()) {
            throw new MGEModelException("Valor do Perdão Multa não pode ser maior que o Total das Multas!");
        }

        Liberacao lib = new Liberacao();

        String tipoEvento = "V";
        BigDecimal curLimite = BigDecimal.ZERO;

        try {
            DynamicVO limiteVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("LimiteLiberacao", new Object[] { codUsu, BigDecimalUtil.ZERO_VALUE, new BigDecimal(30) });
            tipoEvento = limiteVO.asString("TIPOEVENTO");
            curLimite = limiteVO.asBigDecimalOrZero("LIMITE");
        } catch (FinderException e) {
        }

        if ("V".equals(tipoEvento)) {
            total = multaLib;
            valorLimite = curLimite;
        } else if ("P".equals(tipoEvento)) {
            // For example, forgiving 4 out of a 16 fine gives 25.00 percent. A 30 limit gives a
            // valorLimite of 16 × 30 / 100 = 4.8000.
            total = BigDecimalUtil.getRounded((multaLib.doubleValue() / multaTotal.doubleValue()) * 100, 2);
            valorLimite = BigDecimalUtil.getRounded((multaTotal.doubleValue() * curLimite.doubleValue()) / 100, 4);
        }

        LiberacaoSolicitada ls = new LiberacaoSolicitada(finVO.asBigDecimal("NUFIN"), "TGFFIN", 30, BigDecimalUtil.ZERO_VALUE);
        ls.setLiberador(BigDecimalUtil.ZERO_VALUE);

        ls.setSolicitante(codUsu);
        ls.setDescricao("");
        ls.setCodTipOper(finVO.asBigDecimal("CODTIPOPER"));
        ls.setCodCenCus(finVO.asBigDecimal("CODCENCUS"));

        if (curLimite.doubleValue() >= total.doubleValue()) {
            ls.setVlrLimite(valorLimite);
            ls.setVlrAtual(multaLib);
            ls.setVlrLiberado(multaLib);
            ls.setVlrTotal(multaTotal);
            ls.setLiberador(codUsu);
            LiberacaoAlcadaHelper.inserirSolicitacaoLiberada(ls);
            lib.msg = "Solicitação de Perdão de Multa já incluída e liberada!";
        } else {
            ls.setVlrLimite(valorLimite);
            ls.setVlrAtual(multaLib);
            ls.setVlrTotal(multaTotal);
            LiberacaoAlcadaHelper.processarLiberacao(ls);

            // As with interest, a request decided at once but released below the requested amount
            // throws.
            if (!ls.isPendente()) {
                if (ls.getVlrLiberado().doubleValue() < ls.getVlrAtual().doubleValue()) {
                    throw new MGEModelException("Perdão de multa acima do permitido na liberação!");
                }
            } else {
                lib.liberacaoSolicitada = ls;
            }
        }

        return lib;
    }

    /**
     * Deletes the title's requests for the given event that are neither reproved nor released.
     * Decided requests stay.
     */
    private static void removerEventoLiberacao(DynamicVO finVO, BigDecimal evento) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        String where = "this.NUCHAVE = ? AND this.TABELA = ? AND this.EVENTO = ? AND this.REPROVADO = 'N' AND this.DHLIB IS NULL";

        List<Object> parameters = new ArrayList<>();
        parameters.add(finVO.asBigDecimal("NUFIN"));
        parameters.add("TGFFIN");
        parameters.add(evento);

        FinderWrapper finder = new FinderWrapper("LiberacaoLimite", where, parameters.toArray());

        dwfFacade.removeByCriteria(finder);
    }

    /*
     * Retorna o evento 32 se a receita tem registro em TGFDFP vigente na data de
     * negociação; senão, o evento 29.
     */
    private static int getTipoEventoDesconto(BigDecimal nuFin) throws Exception {
        // Only receivables can match, and the partner's TGFDFP ranges include both ends. A payable
        // or an unknown NUFIN returns 29. The session is opened here and closed in finally.
        JdbcWrapper jdbc = null;

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();

            NativeSql nativeSql = new NativeSql(jdbc);

            nativeSql.appendSql(" SELECT FIN.NUFIN");
            nativeSql.appendSql(" FROM TGFFIN FIN, TGFDFP DFP");
            nativeSql.appendSql(" WHERE FIN.NUFIN = :NUFIN");
            nativeSql.appendSql(" AND DFP.CODPARC = FIN.CODPARC");
            nativeSql.appendSql(" AND DFP.DTINICIO <= FIN.DTNEG");
            nativeSql.appendSql(" AND DFP.DTFIM >= FIN.DTNEG");
            nativeSql.appendSql(" AND FIN.RECDESP = 1");

            nativeSql.setNamedParameter("NUFIN", nuFin);

            ResultSet rs = nativeSql.executeQuery();

            return rs.next() ? 32 : 29;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    public static ResultadoValidacaoMetas validarMetas(DynamicVO finVO) throws Exception {
        return validarMetas(finVO, false);
    }

    /*
     * @param preparaContexto envia a mensagem de metas ao ServiceContext e, havendo
     * liberações, move o valor do desdobramento para o valor a liberar
     */
    public static ResultadoValidacaoMetas validarMetas(DynamicVO finVO, boolean preparaContexto) throws Exception {

        // Both lists start empty and are filled only for a payable (RECDESP -1) with ORIGEM "F"
        // when Metas.temMetas() is true. Any other title returns the empty result.
        ResultadoValidacaoMetas result = new ResultadoValidacaoMetas();
        result.liberacoes = new ArrayList<LiberacaoSolicitada>();
        result.msgMetas = new ArrayList<String>();

        // asInt is boxed for the equals, so the check is a plain comparison with -1.
        if (Integer.valueOf(-1).equals(finVO.asInt("RECDESP")) && "F".equals(finVO.asString("ORIGEM")) && Metas.temMetas()) {

            Metas metas = new Metas();

            metas.validarMetasFinanceiro(BigDecimal.ZERO, finVO);

            result.liberacoes.addAll(metas.getLiberacoesSolicitadas());

            // Retornar mensagem de metas
            result.msgMetas.addAll(metas.getMensagens());
        }

        if (preparaContexto) {
            // Envia as mensagens de metas ao cliente
            ServiceContext ctx = ServiceContext.getCurrent();

            // The message is sent only when a ServiceContext exists and the client has registered
            // that event name. Otherwise it is dropped without error.
            if (ctx != null && ctx.clientEventIsRegistered("br.com.meldaria.mgefin.mensagem.metas")) {
                ctx.addClientEvent("br.com.meldaria.mgefin.mensagem.metas", FinanceiroListener.buildXMLMensagemMetas(result.getMessages()));

            }

            // Entries with event -1 are removed only here, when preparaContexto is true. The
            // one-argument overload returns them unfiltered.
            if (!result.liberacoes.isEmpty()) {
                // Move o valor do desdobramento para o valor a liberar e zera os valores
                if (finVO.asDouble("VLRDESDOB") != 0) {
                    finVO.setProperty("VLRALIBERAR", finVO.asBigDecimal("VLRDESDOB"));
                    finVO.setProperty("VLRDESDOB", BigDecimal.ZERO);
                    finVO.setProperty("VLRVENDOR", BigDecimal.ZERO);
                }
                Collection<LiberacaoSolicitada> liberacoesIgnoradas = new ArrayList<LiberacaoSolicitada>();
                for (LiberacaoSolicitada liberacao : result.liberacoes) {
                    if (liberacao.getEvento() == -1) {
                        liberacoesIgnoradas.add(liberacao);
                    }
                }

                // Retira liberações ignoradas (evento -1).
                if (liberacoesIgnoradas.size() > 0) {
                    result.liberacoes.removeAll(liberacoesIgnoradas);
                }

                return result;
            }
        }

        return result;
    }

    /**
     * Valida o prazo e vencimento e faz as devidas consistências.<br>
     * Verifica a forma mais próxima para tornar a consistência dos dados.
     *
     * @param nuNota nota montada
     * @param prazo  prazo enviado
     * @param dtVenc data de vencimento enviado
     * @return O prazo em dias e data de vencimento validos
     */
    public static PrazoVencimento getPrazoVencimento(BigDecimal nuNota, BigDecimal prazo, Timestamp dtVenc) throws Exception {
        // The note header is loaded before the arguments are checked, so a missing note fails
        // first. With only prazo given, dtVenc is DTNEG plus prazo days. With only dtVenc given,
        // prazo is the day difference. With both given and disagreeing, prazo is recomputed from
        // dtVenc.
        final DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
        final Timestamp dtNeg = cabVO.asTimestamp("DTNEG");

        PrazoVencimento prazoVencimento = new PrazoVencimento();

        // Valida se prazo ou data de vencimento foi informado.
        if (prazo == null && dtVenc == null) {
            // Both values missing throws the same message as a due date before the negotiation
            // date.
            throw new IllegalArgumentException("A data de vencimento deve ser maior ou igual a data de negociação.");
        }

        if (prazo != null && dtVenc == null) {
            prazoVencimento.prazo = prazo;

            // For example, DTNEG on the 10th with prazo 30 gives a due date 30 days later.
            dtVenc = new Timestamp(TimeUtils.add(dtNeg.getTime(), prazo.intValue(), Calendar.DAY_OF_MONTH));
            prazoVencimento.dtVenc = dtVenc;
        } else if (prazo == null && dtVenc != null) {
            prazoVencimento.dtVenc = dtVenc;
            prazoVencimento.prazo = BigDecimal.valueOf(TimeUtils.getDifference(dtVenc, dtNeg, false));
        } else if (TimeUtils.getDifference(dtVenc, dtNeg) != prazo.intValue()) {
            prazoVencimento.prazo = BigDecimal.valueOf(TimeUtils.getDifference(dtVenc, dtNeg, false));
        }

        // A negative prazo, whether passed in or computed from a due date before DTNEG, throws.
        if (BigDecimalUtil.getValueOrZero(prazoVencimento.prazo).intValue() < 0) {
            throw new IllegalArgumentException("A data de vencimento deve ser maior ou igual a data de negociação.");
        }

        return prazoVencimento;
    }

    /**
     * Objeto resolvido depois do processo de uma liberação solicitada.
     */
    public static class Liberacao {
        /**
         * Filled by the validar methods. msg is set when the request was recorded as already
         * released, and liberacaoSolicitada when it is still pending. Neither is set when the
         * approval flow decided at once.
         */
        LiberacaoSolicitada liberacaoSolicitada;
        String msg;

        public LiberacaoSolicitada getLiberacaoSolicitada() {
            return this.liberacaoSolicitada;
        }

        public String getMsg() {
            return this.msg;
        }
    }

    /**
     * Resultado depois do processo de validacao de alcadas para metas.
     */
    public static class ResultadoValidacaoMetas {
        /**
         * Both collections are set to empty ArrayLists by validarMetas, so they are not null
         * there. The getters return the live lists.
         */
        private Collection<String> msgMetas;
        private Collection<LiberacaoSolicitada> liberacoes;

        public Collection<String> getMessages() {
            return this.msgMetas;
        }

        public Collection<LiberacaoSolicitada> getLiberacoes() {
            return this.liberacoes;
        }

    }

    /**
     * Codes read from the two currency-rate parameters. getCotacaoMoeda treats DATA_NEGOCIACAO and
     * DATA_VENCIMENTO the same way, using the date it is given. It uses today for DATA_SERVIDOR
     * and the month's last or first day for codes 3 and 4. Inexistente lists the fallbacks for a
     * missing exact rate.
     */
    static interface ProcedimentoMoeda {
        int DATA_NEGOCIACAO = 0;
        int DATA_VENCIMENTO = 1;
        int DATA_SERVIDOR = 2;
        int ULTIMO_DIA_MES_SERVIDOR = 3;
        int PRIMEIRO_DIA_MES_SERVIDOR = 4;

        static interface Inexistente {
            int VALOR_ANTERIOR = 0;
            int PROXIMO_VALOR = 1;
            int MEDIA_ANTERIOR_COM_PROXIMO = 2;
            int VALOR_1 = 3;
        }
    }

    /*
     * Verifica se o financeiro possui rateio.
     */
    public static boolean existeRateio(BigDecimal nuFin) throws Exception {
        // With vehicle apportionment on, only the vehicle check runs, with origin "F". With it
        // off, only RateioRecDesp rows are checked.
        boolean paramRateioPorVeiculo = MGECoreParameter.getParameterAsBoolean("mge.usar.rateio.por.veiculo");
        if (paramRateioPorVeiculo) {
            return temRateioPorVeiculo(nuFin, "F");
        }

        return temRateioPorNaturezaRecDesp(nuFin);
    }

    /**
     * Copies the source title's apportionment rows to the duplicate. Either argument null makes
     * this a no-op. Vehicle rows are copied only when the parameter is on and temRatSemRav is
     * false; otherwise the nature rows are copied.
     */
    public static void duplicarRateio(DynamicVO financeiroOrigemVO, DynamicVO financeiroDuplicadoVO) throws Exception {
        if (financeiroOrigemVO == null || financeiroDuplicadoVO == null) {
            return;
        }

        // Consulta o rateio que deve ser copiado
        boolean paramRateioPorVeiculo = MGECoreParameter.getParameterAsBoolean("mge.usar.rateio.por.veiculo");
        // For example, with the parameter on, NUMRAT 2 and NUMRAV 0 make temRatSemRav true, so
        // nature rows are copied. NUMRAV 1 makes it false, so vehicle rows are copied.
        boolean rateioVeiculo = paramRateioPorVeiculo && !temRatSemRav(financeiroOrigemVO.asBigDecimal("NUFIN"), "F");
        Collection resultRateio = null;
        if (rateioVeiculo) {
            // Copiar o rateio por veiculo
            resultRateio = financeiroOrigemVO.asCollection("RateioVeiculo");
        } else {
            // Copiar o rateio por natureza
            resultRateio = financeiroOrigemVO.asCollection("RateioRecDesp");
        }

        // Duplica o rateio para o financeiro duplicado
        if (resultRateio != null && !resultRateio.isEmpty()) {
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

            Iterator iter = resultRateio.iterator();
            while (iter.hasNext()) {
                DynamicVO voOrigem = (DynamicVO) iter.next();
                // The source VOs are changed in place: NUFIN is taken from the duplicate and the
                // primary key is cleared. The duplicate therefore needs its NUFIN before this is
                // called.
                voOrigem.setProperty("NUFIN", financeiroDuplicadoVO.getProperty("NUFIN"));
                voOrigem.setPrimaryKey(null);

                // Insere o Rateio Duplicado.
                if (rateioVeiculo) {
                    entityFacade.createEntity("RateioVeiculo", (EntityVO) voOrigem);
                } else {
                    entityFacade.createEntity("RateioRecDesp", (EntityVO) voOrigem);
                }
            }
        }
    }

    /*
     * Verifica se tem rateio por natureza/rec-desp.
     */
    private static boolean temRateioPorNaturezaRecDesp(BigDecimal nuFin) throws Exception {
        final EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

        // Only rows with ORIGEM 'F' count. A null or empty result means false.
        final Collection result = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("RateioRecDesp", "this.ORIGEM = 'F' AND this.NUFIN = ?", new Object[] { nuFin }));

        if (result != null && !result.isEmpty()) {
            return true;
        }

        return false;
    }

    /*
     * Verifica se tem rateio por veículo (NUMRAT ou NUMRAV maior que zero).
     */
    private static boolean temRateioPorVeiculo(BigDecimal nuFin, String origem) throws Exception {
        // Reads NUMRAT and NUMRAV from the first row of queExisteRat.sql, which is loaded next to
        // this class. It returns true if either is positive. The parameter is checked again here,
        // so with it off, or with no row, the result is false.
        JdbcWrapper jdbcWrapper = null;
        NativeSql sql = null;
        ResultSet rs = null;
        boolean rateio = false;

        try {
            boolean paramRateioPorVeiculo = MGECoreParameter.getParameterAsBoolean("mge.usar.rateio.por.veiculo");
            if (paramRateioPorVeiculo) {
                final EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
                jdbcWrapper = entityFacade.getJdbcWrapper();
                NativeSql queryExisteRat = new NativeSql(jdbcWrapper);
                queryExisteRat.loadSql(FinanceiroUtils.class, "queExisteRat.sql");
                queryExisteRat.setNamedParameter("ORIGEM", origem);
                queryExisteRat.setNamedParameter("NUFIN", nuFin);
                rs = queryExisteRat.executeQuery();

                // Null counts are treated as zero.
                if (rs.next()) {
                    rateio = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("NUMRAT")).intValue() > 0 || BigDecimalUtil.getValueOrZero(rs.getBigDecimal("NUMRAV")).intValue() > 0;
                }
            }

        } finally {
            JdbcUtils.closeResultSet(rs);
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbcWrapper);
        }

        return rateio;
    }

    /*
     * Retorna se existe rateio (NUMRAT) sem rateio por veículo (NUMRAV).
     */
    private static boolean temRatSemRav(BigDecimal nuFin, String origem) throws Exception {
        // The default is the reverse of temRateioPorVeiculo. With the parameter off or no row, the
        // result stays true. Otherwise it is true only when NUMRAT is positive and NUMRAV is zero.
        JdbcWrapper jdbcWrapper = null;
        NativeSql sql = null;
        ResultSet rs = null;
        boolean rateio = true;

        try {
            boolean paramRateioPorVeiculo = MGECoreParameter.getParameterAsBoolean("mge.usar.rateio.por.veiculo");
            if (paramRateioPorVeiculo) {
                final EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
                jdbcWrapper = entityFacade.getJdbcWrapper();
                NativeSql queryExisteRat = new NativeSql(jdbcWrapper);
                queryExisteRat.loadSql(FinanceiroUtils.class, "queExisteRat.sql");
                queryExisteRat.setNamedParameter("ORIGEM", origem);
                queryExisteRat.setNamedParameter("NUFIN", nuFin);
                rs = queryExisteRat.executeQuery();

                if (rs.next()) {
                    rateio = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("NUMRAT")).intValue() > 0 && BigDecimalUtil.getValueOrZero(rs.getBigDecimal("NUMRAV")).intValue() == 0;
                }
            }

        } finally {
            JdbcUtils.closeResultSet(rs);
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbcWrapper);
        }

        return rateio;
    }

    /**
     * True when a RestricaoTipoTitulo row exists for this exact origin-to-destination pair. The
     * reverse direction is a separate pair.
     */
    private static boolean getRestricaoTipoTitulo(BigDecimal codTipTitOld, BigDecimal codTipTitNew) throws Exception {
        Collection restricoesTipTit = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("RestricaoTipoTitulo", "this.CODTIPTITORI = ? AND this.CODTIPTITDES = ?", new Object[]{codTipTitOld, codTipTitNew}));

        if (!restricoesTipTit.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Valida restrições para troca de tipo de título.
     * @param usuLogado Código do usuário logado.
     * @param codTipTitOri Código do tipo de título original.
     * @param codTipTitDes Código do tipo de título de destino.
     */
    public static void validaRestricaoTipoTitulo(BigDecimal usuLogado, BigDecimal codTipTitOri, BigDecimal codTipTitDes) throws Exception {
        // The checks short-circuit, so the restriction finder runs only when the parameter is on
        // and the user is a cashier. The swap is refused only when all three conditions hold.
        boolean usaRestTrocaTitRec = (Boolean) MGECoreParameter.getParameter("fin.usa.restricao.troca.titulo.recebimento");
        if (usaRestTrocaTitRec && CaixaHelper.usuarioEhCaixa(usuLogado) && getRestricaoTipoTitulo(codTipTitOri, codTipTitDes)) {
            throw new Exception("Troca de tipo de título não permitida.");
        }
    }

    /**
     * Calcula o valor da taxa do tipo de negociação.
     * @param financeiroVO Financeiro a calcular; só é calculado se não estiver baixado.
     */
    public static void calculaTaxaTipoNegociacao(DynamicVO financeiroVO) throws Exception {
        // Settled titles (DHBAIXA set) are left untouched.
        Timestamp dhBaixaMov = financeiroVO.asTimestamp("DHBAIXA");
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        if (dhBaixaMov == null) {
            BigDecimal codTipTit = financeiroVO.asBigDecimalOrZero("CODTIPTIT");
            DynamicVO tipoTituloVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoTitulo", new Object[]{codTipTit});
            BigDecimal cartaoTaxa = tipoTituloVO.asBigDecimalOrZero("CARTAOTAXA");
            BigDecimal cartaoDesc = BigDecimal.ZERO;
            // equals depends on scale, so a rate stored as 0.00 does not match ZERO and runs the
            // calculation, which still yields 0.
            if (!cartaoTaxa.equals(BigDecimal.ZERO)) {
                // Dividing by 100 always terminates, so no MathContext is needed. For example,
                // 250.00 × 3.5 / 100 rounds to 8.75.
                cartaoDesc = BigDecimalUtil.getRounded(financeiroVO.asBigDecimalOrZero("VLRDESDOB").multiply(cartaoTaxa).divide(new BigDecimal(100)), 2);
            }
            financeiroVO.setProperty("CARTAODESC", cartaoDesc);
        }
    }

    /**
     * True when TCBINT has a row with ORIGEM '1' for this NUNICO and no row with ORIGEM '2' for
     * the same NUNICO.
     */
    public static boolean isFinPddContabilizado (BigDecimal nufin) throws Exception {
        boolean contabilizadoPdd = false;

        JdbcWrapper jdbc = null;
        NativeSql sql = null;

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();

            sql = new NativeSql(jdbc);
            sql.appendSql(" SELECT NUNICO ");
            sql.appendSql(" FROM TCBINT ");
            sql.appendSql(" WHERE ORIGEM = '1' ");
            sql.appendSql("   AND NUNICO = :NUNICO ");
            sql.appendSql("   AND NOT EXISTS ( SELECT 1 FROM TCBINT I WHERE I.ORIGEM = '2' AND I.NUNICO = TCBINT.NUNICO ) ");
            sql.setNamedParameter("NUNICO", nufin);
            
            ResultSet rs = sql.executeQuery();
            
            if (rs.next()) {
                contabilizadoPdd = true;
            }

            rs.close();
        } finally {
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
        }

        return contabilizadoPdd;
    }

    /*
     * Prazo em dias e data de vencimento resolvidos.
     */
    public static class PrazoVencimento {
        /**
         * Filled by getPrazoVencimento: the days from negotiation to due date, and the due date.
         */
        BigDecimal prazo;
        Timestamp dtVenc;

        public BigDecimal getPrazo() {
            return this.prazo;
        }

        public Timestamp getDtVenc() {
            return this.dtVenc;
        }
    }

    /**
     * The caller supplies and owns the session. Only the result set is closed here. Returns true
     * when TGFIXN has any row for nuFin.
     */
    public static boolean existeRegistroPortalImportacaoXML(JdbcWrapper jdbc, BigDecimal nuFin) throws Exception {
        boolean existeRegistroPortalImportacao = false;
        ResultSet rsetPortalImportacao = null;

        try {
            NativeSql sqlPortalImportacao = new NativeSql(jdbc);
            sqlPortalImportacao.appendSql(" SELECT 1 ");
            sqlPortalImportacao.appendSql(" FROM TGFIXN ");
            sqlPortalImportacao.appendSql(" WHERE NUFIN = :NUFIN ");
            sqlPortalImportacao.setNamedParameter("NUFIN", nuFin);
            rsetPortalImportacao = sqlPortalImportacao.executeQuery();

            if (rsetPortalImportacao.next()) {
               existeRegistroPortalImportacao = true;
            }
        } finally {
            JdbcUtils.closeResultSet(rsetPortalImportacao);
        }

        return existeRegistroPortalImportacao;
    }
}
