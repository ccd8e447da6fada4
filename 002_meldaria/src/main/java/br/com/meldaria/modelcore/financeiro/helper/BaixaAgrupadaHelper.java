/*
 * Merges several open Financeiro records that share one partner, company and RECDESP into a single
 * new record, then replaces the originals with it through the renegotiation routine. buildInstance
 * reads the requested NUFINs and an optional load-order settlement from the request XML, drops
 * NUFINs that have commission records, and reads the interest mode and tax-retention flag. agrupar
 * then loads the titles and validates them through agruparFinanceiros, which also sums their
 * amounts into an unsaved value object. agrupar next renegotiates the originals into that object,
 * re-reads the created record, links it to the settlement and moves a PIX link onto it. The title
 * list and settlement live in instance state, so agrupar needs an instance built by buildInstance.
 */
package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.financeiro.util.DadosRenegociacao;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.financeiro.util.RenegociacaoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

public class BaixaAgrupadaHelper {

    /**
     * Interest-mode value that keeps the stored amounts and the earliest DTVENC;
     * agruparFinanceiros also takes this branch for any parameter value other than
     * TITULO_A_TITULO.
     */
    private static final int MENOR_VENCIMENTO = 0;

    /**
     * Interest-mode value under which BaixaHelper recalculates each title's settlement values for
     * the current moment before summing, and the merged title falls due now.
     */
    private static final int TITULO_A_TITULO = 1;

    /**
     * Commission records whose NUFINORIG was among the requested NUFINs; stays null when the
     * request has no financeiros element.
     */
    private Collection<DynamicVO> listFinComComissao = null;
    /**
     * Requested NUFINs left after removing those with commission; agrupar refuses to run with
     * fewer than two.
     */
    private Collection<BigDecimal> nuFinCollection;
    /**
     * Null unless the request carries acertoOrdemCarga; ligarFinanceiroAoAcerto does nothing while
     * it is null.
     */
    private AcertoOrdemCarga acerto;
    /**
     * The default is always overwritten by buildInstance from the system parameter.
     */
    private int tipoCalcJuro = MENOR_VENCIMENTO;
    private boolean reterImpostosRetroativos;

    /**
     * Private, so instances come only from buildInstance, which fills every field agrupar reads.
     */
    private BaixaAgrupadaHelper() throws Exception {
    }

    /**
     * The NUFIN collection read from XML is edited in place: every ID found as NUFINORIG in
     * ValorComissaoVendedor is removed before the helper keeps it.
     */
    public static BaixaAgrupadaHelper buildInstance(Element paramElem) throws Exception {
        Element baixaAgrupadaElem = XMLUtils.getChild(paramElem, "baixaAgrupada");
        Collection<BigDecimal> nuFinCollection = null;
        if (baixaAgrupadaElem != null) {
            Element financeirosElem = XMLUtils.getChild(baixaAgrupadaElem, "financeiros");
            if (financeirosElem != null) {
                nuFinCollection = XMLUtils.getChildrenContentAsBigDecimalCollection(financeirosElem, "financeiro");
            }
        }

        Element acertoOrdemCargaElem = XMLUtils.getChild(paramElem, "acertoOrdemCarga");
        AcertoOrdemCarga acerto = null;
        if (acertoOrdemCargaElem != null) {
            acerto = new AcertoOrdemCarga();
            acerto.codEmp = XMLUtils.getContentChildAsBigDecimal(acertoOrdemCargaElem, "CODEMP");
            acerto.ordemCarga = XMLUtils.getContentChildAsBigDecimal(acertoOrdemCargaElem, "ORDEMCARGA");
            acerto.nuNota = XMLUtils.getContentChildAsBigDecimal(acertoOrdemCargaElem, "NUNOTA");
        }

        BaixaAgrupadaHelper helper = new BaixaAgrupadaHelper();
        helper.nuFinCollection = nuFinCollection;
        helper.acerto = acerto;
        if (nuFinCollection != null) {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            helper.setFinanceirosComComissao(dwfEntityFacade.findByDynamicFinderAsVO(
                    new FinderWrapper("ValorComissaoVendedor", "$IN{this.NUFINORIG}IN$ inCollection[0]", new Object[]{nuFinCollection})));

            for (DynamicVO comissaoVO : helper.getFinanceiroComComissao()) {
                if (nuFinCollection.contains(comissaoVO.asBigDecimal("NUFINORIG"))) {
                    nuFinCollection.remove(comissaoVO.asBigDecimal("NUFINORIG"));
                }
            }

            // Exactly one survivor fails here with its number in the message. Example: request 10,
            // 11, 12 with commission on 10 and 11 leaves 12 and throws CORE_E06832. If all three
            // had commission the list is empty, no error is raised here, and agrupar rejects it
            // instead.
            if (nuFinCollection.size() == 1) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06832", new Exception(
                        "A baixa agrupada não baixa os financeiros com comissão. "
                                + "Apenas o financeiro com nro. único " + nuFinCollection.iterator().next()
                                + " não possui comissão e seria baixado. "
                                + "Por favor, utilize a baixa individual para os financeiros desta operação."));
            }
        }

        // Read on every build and compared with TITULO_A_TITULO in agruparFinanceiros.
        helper.tipoCalcJuro = MGECoreParameter.getParameterAsInt("br.com.meldaria.mgefin.tipo.calc.juro.baixa.agrup");
        // Forwarded to each BaixaHelper only when settlement values are recalculated title by
        // title.
        helper.reterImpostosRetroativos = XMLUtils.getAttributeAsBoolean(paramElem, "reterImpostosRetroativos");
        return helper;
    }

    private void setFinanceirosComComissao(Collection<DynamicVO> listFinComComissao) {
        this.listFinComComissao = listFinComComissao;
    }

    /**
     * Returns null when the request had no financeiros list, because the setter is then never
     * called.
     */
    public Collection<DynamicVO> getFinanceiroComComissao() {
        return this.listFinComComissao;
    }

    public static boolean temBaixaAgrupada(Element paramElem) throws Exception {
        return XMLUtils.getChild(paramElem, "baixaAgrupada") != null;
    }

    public static boolean temAcertoOrdemCarga(Element paramElem) throws Exception {
        return XMLUtils.getChild(paramElem, "acertoOrdemCarga") != null;
    }

    /**
     * Deletes every TGFACF row of the given NUFIN using the caller's JdbcWrapper; unlike
     * ligarFinanceiroAoAcerto it opens and closes no session, so the caller owns it.
     */
    public static void excluirAcertoOrdemCarga(JdbcWrapper jdbc, BigDecimal nuFin) throws Exception {
        NativeSql deleteTGFACF = null;
        try {
            deleteTGFACF = new NativeSql(jdbc);
            deleteTGFACF.appendSql("DELETE FROM TGFACF WHERE NUFIN = ?");
            deleteTGFACF.addParameter(nuFin);
            deleteTGFACF.executeUpdate();
        } finally {
            NativeSql.releaseResources(deleteTGFACF);
        }
    }

    /**
     * Returns the record created by the renegotiation, re-read from the database, not the unsaved
     * object built by agruparFinanceiros. With fewer than two remaining NUFINs nothing is loaded
     * and CORE_E03691 is thrown.
     */
    public DynamicVO agrupar() throws Exception {
        if ((nuFinCollection != null) && (nuFinCollection.size() >= 2)) {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            FinderWrapper finder = new FinderWrapper("Financeiro", "$IN{this.NUFIN}IN$ inCollection[0]", new Object[]{nuFinCollection});
            finder.setMaxResults(-1);
            Collection<PersistentLocalEntity> financeirosEntities = dwfFacade.findByDynamicFinder(finder);
            // The merged title exists only in memory here; it becomes the single new installment
            // of the renegotiation.
            DynamicVO finAgrupadoVO = agruparFinanceiros(dwfFacade, financeirosEntities);

            DadosRenegociacao dadosRenegociacao = new DadosRenegociacao();
            // Starts at zero; the lookup after renegociar reads the number back from this same
            // object.
            dadosRenegociacao.setNureneg(BigDecimal.ZERO);
            dadosRenegociacao.setDescontoMultasJuros(2);
            dadosRenegociacao.setManterNossoNumero(false);
            dadosRenegociacao.setRenegContatoDif(false);
            dadosRenegociacao.setAtualizaMetas(false);
            dadosRenegociacao.setCopiarRateio(true);
            dadosRenegociacao.addTitParcelado(finAgrupadoVO);
            // Each original is registered with both extra amounts set to zero.
            for (BigDecimal nuFin : nuFinCollection) {
                dadosRenegociacao.addTitOriginal(new DadosRenegociacao.Financeiro(nuFin, BigDecimal.ZERO, BigDecimal.ZERO));
            }
            RenegociacaoHelper helper = new RenegociacaoHelper();
            helper.setCodigoUsuario(AuthenticationInfo.getCurrent().getUserID());
            helper.setDadosRenegociacao(dadosRenegociacao);
            try {
                // The flag exists in the session only while renegociar runs; the finally removes
                // it even on failure so later work in the same session does not see it.
                JapeSession.putProperty("processando.baixa.agrupada", null);
                helper.renegociar(financeirosEntities);
            } finally {
                JapeSession.getProperties().remove("processando.baixa.agrupada");
            }

            // Matches the renegotiation number in either sign and skips RECDESP zero, the state
            // validarFinanceiros reports as renegotiated.
            finder = new FinderWrapper("Financeiro", "(this.NURENEG = ? OR this.NURENEG = ?) AND this.RECDESP <> 0", new Object[]{dadosRenegociacao.getNureneg(), dadosRenegociacao.getNureneg().negate()});
            Collection<DynamicVO> renegociadosVO = dwfFacade.findByDynamicFinderAsVO(finder);
            // Only the first match is used; an empty result makes next() throw
            // NoSuchElementException.
            finAgrupadoVO = renegociadosVO.iterator().next();
            ligarFinanceiroAoAcerto(dwfFacade, finAgrupadoVO.asBigDecimal("NUFIN"));

            for (PersistentLocalEntity financeiro : financeirosEntities) {
                DynamicVO finVO = (DynamicVO) financeiro.getValueObject();

                if (finVO.getProperty("IDTRANSACAOPIX") != null) {
                    // Transfere o vínculo da TGFPIX do primeiro título com PIX para o financeiro agrupado.
                    JdbcWrapper jdbc = null;
                    NativeSql queUpdatePix = null;
                    try {
                        jdbc = dwfFacade.getJdbcWrapper();
                        // A separate session is opened for the PIX update and closed in the
                        // finally, even when the update throws.
                        jdbc.openSession();
                        queUpdatePix = new NativeSql(jdbc);
                        queUpdatePix.appendSql(" UPDATE TGFPIX");
                        queUpdatePix.appendSql(" SET NUFIN = :PIX");
                        queUpdatePix.appendSql(" WHERE NUFIN = :TROCA");

                        queUpdatePix.setNamedParameter("PIX", finAgrupadoVO.getProperty("NUFIN"));
                        queUpdatePix.setNamedParameter("TROCA", finVO.getProperty("NUFIN"));
                        queUpdatePix.executeUpdate();
                    } finally {
                        NativeSql.releaseResources(queUpdatePix);
                        JdbcWrapper.closeSession(jdbc);
                    }
                    // Ending the scan after one update leaves any other original with
                    // IDTRANSACAOPIX holding its own TGFPIX rows.
                    break;
                }
            }
            return finAgrupadoVO;
        }
        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03691",
                new Exception("Para efetuar a baixa agrupada é necessário informar pelo menos 2 títulos."));
    }

    /**
     * Used only when fin.meldaria.baixaagrumoeda is enabled. The result is stored in VLRDESDOBCALC,
     * not in VLRDESDOB.
     */
    private BigDecimal calcularValorDesdobramento(Collection<PersistentLocalEntity> financeirosEntities) throws Exception {
        // Sums each title's VLRDESDOB converted at the current quotation of its own currency;
        // titles whose VLRMOEDA equals zero are added unconverted. Example: 100.00 with VLRMOEDA
        // zero plus 500 with VLRMOEDA 100 at quotation 5.2 gives 100 + 26.00 = 126.00.
        BigDecimal valorTotal = BigDecimal.ZERO;
        BigDecimal codMoeda = BigDecimal.ZERO;
        // One timestamp serves all titles, so every quotation is read for the same instant.
        Timestamp dtBaixa = TimeUtils.getNow();

        for (Iterator<PersistentLocalEntity> iterator = financeirosEntities.iterator(); iterator.hasNext();) {
            PersistentLocalEntity financeiroEntitiesCurrent = iterator.next();
            DynamicVO finVO = (DynamicVO) financeiroEntitiesCurrent.getValueObject();
            // Currency is taken per title, so titles in different currencies each use their own
            // quotation.
            codMoeda = finVO.asBigDecimal("CODMOEDA");
            BigDecimal vlrCotacao = FinanceiroUtils.getCotacaoMoeda(codMoeda, dtBaixa);

            BigDecimal vlrDesdob;
            if (finVO.asBigDecimal("VLRMOEDA").equals(BigDecimalUtil.ZERO_VALUE)) {
                vlrDesdob = finVO.asBigDecimal("VLRDESDOB");
            } else {
                vlrDesdob = aplicaCotacaoMoeda(finVO.asBigDecimal("VLRDESDOB"), finVO.asBigDecimal("VLRMOEDA"), vlrCotacao);
            }

            valorTotal = valorTotal.add(vlrDesdob);
        }

        return BigDecimalUtil.getRounded(valorTotal, 2);
    }

    /**
     * Divides valor by the second argument and multiplies by the third in double arithmetic, nulls
     * read as zero, then rounds to 9 places and then to 2. Example: 500 / 100 * 5.2 = 26.0, giving
     * 26.00. A zero divisor yields infinity or NaN, which new BigDecimal(double) rejects with
     * NumberFormatException; the only caller branches around a zero VLRMOEDA.
     */
    private BigDecimal aplicaCotacaoMoeda(BigDecimal valor, BigDecimal cotacaoDtNeg, BigDecimal cotacaoDtBaixa) {
        BigDecimal valorCotacaoMoeda;

        valorCotacaoMoeda = new BigDecimal(
                BigDecimalUtil.getValueOrZero(valor).doubleValue()
                        / BigDecimalUtil.getValueOrZero(cotacaoDtNeg).doubleValue()
                        * BigDecimalUtil.getValueOrZero(cotacaoDtBaixa).doubleValue());

        valorCotacaoMoeda = BigDecimalUtil.getRounded(valorCotacaoMoeda, 9);

        return BigDecimalUtil.getRounded(valorCotacaoMoeda, 2);
    }

    /**
     * Builds the unsaved merged title: a copy of the first title without its identity, with due
     * date and ORIGEM chosen by interest mode, and each field from getCamposParaAgrupar set to the
     * signed sum over all titles, stored unsigned with RECDESP carrying the sign.
     */
    private DynamicVO agruparFinanceiros(EntityFacade dwfFacade, Collection<PersistentLocalEntity> financeirosEntities) throws Exception {
        // Empty input must stop here, since validarFinanceiros and the copy below read the first
        // element without a check.
        if (financeirosEntities.isEmpty()) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03692",
                    new Exception("Para efetuar a baixa agrupada é necessário informar pelo menos 2 títulos."));
        }

        validarFinanceiros(financeirosEntities);
        MathContext mathctx = BigDecimalUtil.MATH_CTX;
        Map<String, BigDecimal> campoPorValor = getCamposParaAgrupar();
        DynamicVO finGeradoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Financeiro");

        // Read on each call; when false VLRDESDOBCALC is left as the default instance has it.
        boolean baixaAgruMoeda = MGECoreParameter.getParameterAsBoolean("fin.meldaria.baixaagrumoeda");

        BigDecimal vlrDesdobCalc = BigDecimal.ZERO;

        if (baixaAgruMoeda) {
            vlrDesdobCalc = calcularValorDesdobramento(financeirosEntities);
        }

        // The first title in the finder's iteration order supplies every field not overwritten
        // below.
        PersistentLocalEntity finEntity = financeirosEntities.iterator().next();
        ValueObjectManager.getSingleton().copyValueObject((DynamicVO) finEntity.getValueObject(), finGeradoVO);
        // NUNOTA, NUFIN, primary key and references are cleared so the copy keeps no identity or
        // links of the first title.
        finGeradoVO.setProperty("NUNOTA", null);
        finGeradoVO.setProperty("NUFIN", null);
        finGeradoVO.setPrimaryKey(null);
        finGeradoVO.clearReferences();

        // In this mode BaixaHelper computes settlement values per title, and they are written,
        // rounded to 2 places, into that title's value object before it is summed, so totals use
        // the recalculated interest, fine and discount rather than the stored ones.
        if (this.tipoCalcJuro == TITULO_A_TITULO) {
            for (PersistentLocalEntity entity : financeirosEntities) {
                DynamicVO finVO = (DynamicVO) entity.getValueObject();
                // Each title gets its own current timestamp for the recalculation.
                Timestamp dtBaixa = TimeUtils.getNow();

                BaixaHelper baixaHelper = new BaixaHelper(finVO.asBigDecimal("NUFIN"), AuthenticationInfo.getCurrent().getUserID(), dtBaixa,
                        this.reterImpostosRetroativos);
                DadosBaixa dadosBaixa = baixaHelper.montaDadosBaixa(dtBaixa, false);
                DadosBaixa.ValoresBaixa valoresBaixa = dadosBaixa.getValoresBaixa();
                finVO.setProperty("TIPJURO", valoresBaixa.getTipoJuros().toString());
                finVO.setProperty("TIPMULTA", valoresBaixa.getTipoMulta().toString());
                finVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(valoresBaixa.getVlrDesdob(), 2));
                finVO.setProperty("VLRDESC", BigDecimalUtil.getRounded(valoresBaixa.getVlrDesconto(), 2));
                finVO.setProperty("VLRJURO", BigDecimalUtil.getRounded(valoresBaixa.getVlrJuros(), 2));
                finVO.setProperty("VLRMULTA", BigDecimalUtil.getRounded(valoresBaixa.getVlrMulta(), 2));
                finVO.setProperty("VLRMULTANEGOC", BigDecimalUtil.getRounded(valoresBaixa.getVlrMultaNeg(), 2));
                finVO.setProperty("VLRJURONEGOC", BigDecimalUtil.getRounded(valoresBaixa.getVlrJurosNeg(), 2));
                finVO.setProperty("VLRMULTAEMBUT", BigDecimalUtil.getRounded(valoresBaixa.getVlrMultaEmb(), 2));
                finVO.setProperty("VLRJUROEMBUT", BigDecimalUtil.getRounded(valoresBaixa.getVlrJurosEmb(), 2));
                finVO.setProperty("VLRMULTALIB", BigDecimalUtil.getRounded(valoresBaixa.getVlrMultaLib(), 2));
                finVO.setProperty("VLRJUROLIB", BigDecimalUtil.getRounded(valoresBaixa.getVlrJurosLib(), 2));
                finVO.setProperty("VLRVARCAMBIAL", BigDecimalUtil.getRounded(valoresBaixa.getVlrVarCambial(), 2));
                BigDecimal recDesp = finVO.asBigDecimal("RECDESP");

                // Adds value times RECDESP to the running total, with a missing value counted as
                // zero; fields outside the recalculated set, such as VLRISS, still come from the
                // stored record.
                for (Iterator<Map.Entry<String, BigDecimal>> it = campoPorValor.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, BigDecimal> entry = it.next();
                    String campo = entry.getKey();
                    BigDecimal valorTotal = BigDecimalUtil.getValueOrZero(campoPorValor.get(campo));
                    BigDecimal valorCorrente = finVO.asBigDecimalOrZero(campo);
                    campoPorValor.put(campo, valorTotal.add(valorCorrente.multiply(recDesp, mathctx), mathctx));
                }
            }
            // In this mode the merged title falls due now and always gets ORIGEM F.
            finGeradoVO.setProperty("DTVENC", TimeUtils.getNow());
            finGeradoVO.setProperty("ORIGEM", "F");
        } else {
            // Stored amounts are summed as they are, the earliest DTVENC is kept and distinct
            // ORIGEM values are collected.
            Set<String> origem = new HashSet<>();
            Timestamp menorDtVenc = null;

            for (PersistentLocalEntity entity : financeirosEntities) {
                DynamicVO finVO = (DynamicVO) entity.getValueObject();
                BigDecimal recDesp = finVO.asBigDecimal("RECDESP");
                origem.add(finVO.asString("ORIGEM"));
                // Uses strictly after, so among equal dates the first one seen is kept.
                if ((menorDtVenc == null) || (menorDtVenc.after(finVO.asTimestamp("DTVENC")))) {
                    menorDtVenc = finVO.asTimestamp("DTVENC");
                }
                for (Iterator<Map.Entry<String, BigDecimal>> it = campoPorValor.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, BigDecimal> entry = it.next();
                    String campo = entry.getKey();
                    BigDecimal valorTotal = BigDecimalUtil.getValueOrZero(campoPorValor.get(campo));
                    BigDecimal valorCorrente = finVO.asBigDecimalOrZero(campo);
                    campoPorValor.put(campo, valorTotal.add(valorCorrente.multiply(recDesp, mathctx), mathctx));
                }
            }
            finGeradoVO.setProperty("DTVENC", menorDtVenc);
            // A single shared ORIGEM is kept; mixed origins fall back to F. Example: titles with
            // origins A and B give F.
            if (origem.size() == 1) {
                finGeradoVO.setProperty("ORIGEM", origem.iterator().next());
            } else {
                finGeradoVO.setProperty("ORIGEM", "F");
            }
        }

        // The sign of the VLRDESDOB total sets RECDESP, and every field is stored as its absolute
        // value. Example: two titles with RECDESP -1 and VLRDESDOB 100 and 50 sum to -150, giving
        // RECDESP -1 and VLRDESDOB 150.
        for (Iterator<Map.Entry<String, BigDecimal>> it = campoPorValor.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, BigDecimal> entry = it.next();
            String campo = entry.getKey();
            BigDecimal valor = BigDecimalUtil.getValueOrZero(campoPorValor.get(campo));
            if ("VLRDESDOB".equals(campo)) {
                if (valor.compareTo(BigDecimal.ZERO) > 0) {
                    finGeradoVO.setProperty("RECDESP", BigDecimal.ONE);
                } else if (valor.compareTo(BigDecimal.ZERO) < 0) {
                    finGeradoVO.setProperty("RECDESP", BigDecimal.ONE.negate());
                } else {
                    finGeradoVO.setProperty("RECDESP", BigDecimal.ZERO);
                }
            }
            finGeradoVO.setProperty(campo, valor.abs());
        }

        // Stored as computed, independent of the summed VLRDESDOB.
        if (baixaAgruMoeda) {
            finGeradoVO.setProperty("VLRDESDOBCALC", vlrDesdobCalc);
        }

        return finGeradoVO;
    }

    /**
     * Inserts one TGFACF row linking nuFin to the settlement from the request, only when no row
     * for that NUFIN exists, so repeated calls add nothing. Does nothing when acerto is null, and
     * opens its own session on the facade's JdbcWrapper.
     */
    public void ligarFinanceiroAoAcerto(EntityFacade dwfFacade, BigDecimal nuFin) throws Exception {
        if (this.acerto != null) {
            JdbcWrapper jdbc = null;
            NativeSql queTGFACF = null;
            NativeSql insertTGFACF = null;
            try {
                jdbc = dwfFacade.getJdbcWrapper();
                jdbc.openSession();
                queTGFACF = new NativeSql(jdbc);
                queTGFACF.appendSql("SELECT 1 FROM TGFACF WHERE NUFIN = ?");
                queTGFACF.addParameter(nuFin);
                ResultSet rs = null;
                try {
                    rs = queTGFACF.executeQuery();
                    if (!rs.next()) {
                        insertTGFACF = new NativeSql(jdbc);
                        insertTGFACF.appendSql("INSERT INTO TGFACF(CODEMP, ORDEMCARGA, NUNOTA, NUFIN)");
                        insertTGFACF.appendSql(" VALUES(:CODEMP, :ORDEMCARGA, :NUNOTA, :NUFIN)");
                        insertTGFACF.setNamedParameter("CODEMP", this.acerto.codEmp);
                        insertTGFACF.setNamedParameter("ORDEMCARGA", this.acerto.ordemCarga);
                        insertTGFACF.setNamedParameter("NUNOTA", this.acerto.nuNota);
                        insertTGFACF.setNamedParameter("NUFIN", nuFin);
                        insertTGFACF.executeUpdate();
                    }
                } finally {
                    // Closes the result set before the outer finally releases the statements and
                    // session.
                    JdbcUtils.closeResultSet(rs);
                }
            } finally {
                NativeSql.releaseResources(queTGFACF);
                // insertTGFACF is still null here when a row already existed.
                NativeSql.releaseResources(insertTGFACF);
                JdbcWrapper.closeSession(jdbc);
            }
        }
    }

    /**
     * Compares every title, the first included, against the first one, so one mismatch anywhere
     * rejects the whole batch; checks run in order and the first failure is thrown. Requires a
     * non-empty collection.
     */
    private void validarFinanceiros(Collection<PersistentLocalEntity> financeirosEntity) throws Exception {
        PersistentLocalEntity finEntity = financeirosEntity.iterator().next();
        DynamicVO finVO = (DynamicVO) finEntity.getValueObject();

        PersistentLocalEntity finEntityCurrent;
        DynamicVO finVOCurrent;
        for (Iterator<PersistentLocalEntity> it = financeirosEntity.iterator(); it.hasNext(); ) {
            finEntityCurrent = it.next();
            finVOCurrent = (DynamicVO) finEntityCurrent.getValueObject();

            // Nulls compare as zero, so a missing CODPARC matches a zero one; the same holds for
            // CODEMP and RECDESP.
            if (finVO.asBigDecimalOrZero("CODPARC").compareTo(finVOCurrent.asBigDecimalOrZero("CODPARC")) != 0) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03693",
                        new Exception("A baixa agrupada não está preparada para títulos de parceiros diferentes."));
            }
            if (finVO.asBigDecimalOrZero("CODEMP").compareTo(finVOCurrent.asBigDecimalOrZero("CODEMP")) != 0) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03694",
                        new Exception("A baixa agrupada não está preparada para títulos de empresas diferentes."));
            }
            if (finVO.asBigDecimalOrZero("RECDESP").compareTo(finVOCurrent.asBigDecimalOrZero("RECDESP")) != 0) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03695",
                        new Exception("A baixa agrupada não está preparada para títulos de 'Receita/Despesa' diferentes."));
            }
            // RECDESP already equals the first title's, so a zero here means the whole batch is
            // zero, and the error names the first title.
            if (finVOCurrent.asBigDecimalOrZero("RECDESP").compareTo(BigDecimal.ZERO) == 0) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03696",
                        new Exception("O título '" + finVOCurrent.asBigDecimal("NUFIN") + "' está renegociado e não pode ser utilizado na baixa agrupada."));
            }
            // A set DHBAIXA rejects the batch because the title counts as already settled.
            if (finVOCurrent.asTimestamp("DHBAIXA") != null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03697",
                        new Exception("O título '" + finVOCurrent.asBigDecimal("NUFIN") + "' está baixado e não pode ser utilizado na baixa agrupada."));
            }
            if (finVOCurrent.asBoolean("RECEBCARTAO")) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03698",
                        new Exception("O título '" + finVOCurrent.asBigDecimal("NUFIN") + "' é um TEF e não pode ser utilizado na baixa agrupada."));
            }
            if (finVOCurrent.asBoolean("PROVISAO")) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03699",
                        new Exception("O título '" + finVOCurrent.asBigDecimal("NUFIN") + "' é uma provisão e não pode ser utilizado na baixa agrupada."));
            }
        }
    }

    /**
     * Returns a new map on each call with 17 field names mapped to null; the summing loops read
     * null as zero, so each total starts from the first title's value. Only keys matter, since
     * each field is summed on its own and HashMap order has no effect.
     */
    private Map<String, BigDecimal> getCamposParaAgrupar() throws Exception {
        Map<String, BigDecimal> campos = new HashMap<>();

        campos.put("VLRDESDOB", null);

        campos.put("VLRDESC", null);

        campos.put("VLRJURO", null);

        campos.put("VLRMULTA", null);

        campos.put("VLRISS", null);

        campos.put("VLRIRF", null);

        campos.put("VLRINSS", null);

        campos.put("VLRVENDOR", null);

        campos.put("DESPCART", null);

        campos.put("CARTAODESC", null);

        campos.put("VLRMULTANEGOC", null);

        campos.put("VLRJURONEGOC", null);

        campos.put("VLRMULTAEMBUT", null);

        campos.put("VLRJUROEMBUT", null);

        campos.put("VLRVARCAMBIAL", null);

        campos.put("VLRMULTALIB", null);

        campos.put("VLRJUROLIB", null);

        return campos;
    }

    /**
     * Holds the three values read from the acertoOrdemCarga element; written only in buildInstance
     * and read only in ligarFinanceiroAoAcerto.
     */
    private static class AcertoOrdemCarga {

        private BigDecimal codEmp;
        private BigDecimal ordemCarga;
        private BigDecimal nuNota;

        private AcertoOrdemCarga() {
        }
    }
}
