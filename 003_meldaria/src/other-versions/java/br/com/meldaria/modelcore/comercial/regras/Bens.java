/*
 * Keeps fixed-asset records (Imobilizado, BemNotafiscal, depreciation movements, balances and
 * rates) consistent after a CabecalhoNota header is updated. The entry point reads the header's
 * operation type and branches on its ATUALBEM flag. First it checks that the number of asset codes
 * typed per item matches the item quantity. Then it stamps purchase or write-off data on the
 * assets, reverses a write-off when a sale is returned, or checks acquisition values. The return
 * path zeroes the rates of the months the asset spent written off, pushes back its depreciation
 * end date and recalculates each month up to the latest depreciation movement. Each helper that
 * runs native SQL opens its own JdbcWrapper session and closes it in a finally block, except the
 * sequence and department lookups, which borrow the caller's wrapper or statement.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.centrais.ImobilizadoHelper;
import br.com.meldaria.modelcore.comercial.util.CentralNotaBemUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;

import javax.ejb.FinderException;

import org.jdom.Element;

/**
 * Rule class whose only entry point is afterUpdate; every other method is private and reached from
 * it.
 */
public class Bens extends RegraAdapter {

    /**
     * Runs after the header is saved, so the new state read here already holds the values the user
     * just confirmed.
     */
    @Override
    public void afterUpdate(ContextoRegra ctx) throws Exception {
        // Complement notes (session property CabecalhoNota.nota.complemento, false when absent)
        // never touch the assets.
        boolean ehNotaComplemento = JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.complemento", false);
        if (ehNotaComplemento) {
            return;
        }

        // Takes the state after persistence and populates it through the DAO so that related
        // entities such as TipoOperacao can be read from the same VO below.
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
        EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");
        dao.populateDeattachedValueObject(cabVO, null, true);

        // ATUALBEM selects the branch: N does nothing, C and B update purchase or write-off data,
        // E reverses a write-off on a sale return, D and T only check acquisition values. Any
        // other non-N value only runs the quantity check.
        DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

        if (!("N".equals(topVO.asString("ATUALBEM")))) {

            // The quantity check runs before any branch and throws on a mismatch, so no asset is
            // updated for an inconsistent note.
            validaImobilizado(cabVO, topVO, dwfEntityFacade);

            if ("C".equals(topVO.asString("ATUALBEM")) || "B".equals(topVO.asString("ATUALBEM"))) {
                atualizaImobilizado(cabVO, topVO, dwfEntityFacade);
            } else if ("E".equals(topVO.asString("ATUALBEM"))) {
                atualizaImobilizadoDevolucaoDeVenda(cabVO, dwfEntityFacade);
            } else if ("D".equals(topVO.asString("ATUALBEM")) || "T".equals(topVO.asString("ATUALBEM"))) {
                validaValorAquisicao(cabVO, topVO, dwfEntityFacade);
            }
        }
    }

    /**
     * Reverses the write-off of one asset when the returning note is not yet released. Movements
     * are reworked only if some asset has a type A movement from the write-off month on. The
     * months between write-off and return get a zero rate and are counted. The asset's write-off
     * fields are cleared and DTFIMDEP is pushed back by that count. Depreciation is then
     * recalculated month by month. The caller must pass an asset whose DTBAIXA is set.
     */
    private void ajustarDepreciacaoDevolucaoVenda(DynamicVO cabVO, PersistentLocalEntity entityTCIBEM, EntityFacade dwfEntityFacade) throws Exception {
        DynamicVO voTCIBEM = (DynamicVO) entityTCIBEM.getValueObject();

        Timestamp datBaixa = voTCIBEM.asTimestamp("DTBAIXA");
        // Movements and balances are keyed by month start, so the write-off date is truncated to
        // the first day of its month.
        Timestamp datReferenciaBaixa = new Timestamp(TimeUtils.getMonthStart(datBaixa.getTime()));
        BigDecimal codProd = voTCIBEM.asBigDecimal("CODPROD");
        String codBem = voTCIBEM.asString("CODBEM");

        // The latest month with a type A movement for any asset (no product filter), counting from
        // the write-off month. If none exists, no movement or rate is touched and only the asset
        // fields are reset.
        StringBuffer queMaxTCIMOV = new StringBuffer();
        queMaxTCIMOV.append("SELECT MAX(REFERENCIA) AS REFERENCIA ");
        queMaxTCIMOV.append("FROM TCIMOV ");
        queMaxTCIMOV.append("WHERE CODBEM <> '<TODOS>' ");
        queMaxTCIMOV.append("AND REFERENCIA >= ? ");
        queMaxTCIMOV.append("AND TIPMOV = 'A' ");

        boolean temMovimento = false;
        Timestamp datMaxMovimento = null;
        Timestamp datRefDevolucao = null;

        JdbcWrapper jdbcWrapper = null;
        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();

            NativeSql sql = new NativeSql(jdbcWrapper);
            sql.addParameter(datReferenciaBaixa);
            ResultSet rset = sql.executeQuery(queMaxTCIMOV);
            // MAX returns one row even when nothing matches, with a null value, so temMovimento
            // comes from the null check rather than from rset.next().
            if (rset.next()) {
                datMaxMovimento = rset.getTimestamp("REFERENCIA");
                temMovimento = (datMaxMovimento != null);
            }
            sql.cleanParameters();
            NativeSql.releaseResources(sql);

            // The return month is taken from DTENTSAI and falls back to DTNEG when that is empty,
            // then truncated to the month start.
            if (cabVO.asTimestamp("DTENTSAI") == null) {
                datRefDevolucao = cabVO.asTimestamp("DTNEG");
            } else {
                datRefDevolucao = cabVO.asTimestamp("DTENTSAI");
            }

            datRefDevolucao = new Timestamp(TimeUtils.getMonthStart(datRefDevolucao.getTime()));

            if (temMovimento) {
                // The asset's type C movement in the write-off month is the one to reverse. A type
                // D movement in that same month means the reversal was already recorded, and then
                // nothing is changed.
                Collection<?> baixasTCIMOV = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("MovimentacaoImobilizado", "this.CODPROD = ? and this.CODBEM = ? and this.REFERENCIA = ? and this.TIPMOV = 'C'", new Object[] { codProd, codBem, datReferenciaBaixa }));
                if (!baixasTCIMOV.isEmpty()) {
                    DynamicVO baixaTCIMOV = (DynamicVO) baixasTCIMOV.iterator().next();
                    Collection<?> devolucoesTCIMOV = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("MovimentacaoImobilizado", "this.CODPROD = ? and this.CODBEM = ? and this.REFERENCIA = ? and this.TIPMOV = 'D'", new Object[] { codProd, codBem, datReferenciaBaixa }));
                    if (devolucoesTCIMOV.isEmpty()) {
                        // Balances from the write-off month on are dropped first; the
                        // recalculation loop at the end recreates them.
                        dwfEntityFacade.removeByCriteria(new FinderWrapper("saldoImobilizado", "this.CODPROD = ? and this.CODBEM = ? and this.REFERENCIA >= ?", new Object[] { codProd, codBem, datReferenciaBaixa }));

                        // A write-off with no batch number (NUMLOTE 0) is simply deleted. One
                        // already in a batch is kept and mirrored by a new type D movement in the
                        // return month.
                        if (baixaTCIMOV.asInt("NUMLOTE") == 0) {
                            dwfEntityFacade.removeByCriteria(new FinderWrapper("MovimentacaoImobilizado", "this.CODPROD = ? and this.CODBEM = ? and this.REFERENCIA >= ? and this.TIPMOV = 'C'", new Object[] { codProd, codBem, datReferenciaBaixa }));
                        } else {
                            // The C movement's VO is reused as a template. It is moved to the
                            // return month, dated at that month's end and unlinked from company,
                            // batch and entry. It is then saved as a new entity with the next free
                            // sequence of that month.
                            baixaTCIMOV.setProperty("REFERENCIA", datRefDevolucao);
                            baixaTCIMOV.setProperty("DTMOVTO", new Timestamp(TimeUtils.getMonthEnd(datRefDevolucao.getTime())));
                            baixaTCIMOV.setProperty("TIPMOV", "D");
                            baixaTCIMOV.setProperty("CODEMP", null);
                            baixaTCIMOV.setProperty("NUMLOTE", null);
                            baixaTCIMOV.setProperty("NUMLANC", null);
                            baixaTCIMOV.setProperty("SEQUENCIA", getSequenciaMaxMov(codProd, codBem, datRefDevolucao, jdbcWrapper).add(BigDecimal.valueOf(1)));

                            dwfEntityFacade.createEntity("MovimentacaoImobilizado", (EntityVO) baixaTCIMOV);
                        }
                    }
                }
            }

            // Walks the months from the write-off month to the return month. Example: write-off in
            // March, return in June gives March, April and May with zero rate (qtdMesesZerados =
            // 3) and June with the current product rate.
            Timestamp datIniAux = datReferenciaBaixa;
            Timestamp datFimAux = datRefDevolucao;
            int qtdMesesZerados = 0;

            NativeSql sqlTCITAX = new NativeSql(jdbcWrapper);
            sqlTCITAX.setReuseStatements(true);

            sqlTCITAX.appendSql("SELECT T.TAXA ");
            sqlTCITAX.appendSql("FROM TCITAX T ");
            sqlTCITAX.appendSql("WHERE T.CODPROD = :CODPROD ");
            sqlTCITAX.appendSql("AND T.CODBEM = '<TODOS>' ");
            sqlTCITAX.appendSql("AND T.DTINICIO <= :DTINICIO ");
            sqlTCITAX.appendSql("AND T.DTINICIO = (SELECT MAX(DTINICIO) FROM TCITAX MT ");
            sqlTCITAX.appendSql("                  WHERE MT.CODPROD = T.CODPROD ");
            sqlTCITAX.appendSql("                  AND MT.CODBEM = T.CODBEM ");
            sqlTCITAX.appendSql("                  AND MT.DTINICIO <= :DTINICIO) ");

            Calendar cal = new GregorianCalendar();
            while (datIniAux.getTime() <= datFimAux.getTime()) {
                if (temMovimento) { // preenchendo taxas
                    PersistentLocalEntity entityTCITAX = null;
                    DynamicVO voTCITAX = null;
                    try {
                        // A rate row keyed by product, asset and month is loaded, or created when
                        // the lookup throws FinderException. The month's value is then written to
                        // it.
                        entityTCITAX = dwfEntityFacade.findEntityByPrimaryKey("TaxaDepreciacao", new Object[] { codProd, codBem, datIniAux });
                        voTCITAX = (DynamicVO) entityTCITAX.getValueObject();
                    } catch (FinderException e) { // criando taxa
                        voTCITAX = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TaxaDepreciacao");
                        voTCITAX.setProperty("CODPROD", codProd);
                        voTCITAX.setProperty("CODBEM", codBem);
                        voTCITAX.setProperty("DTINICIO", datIniAux);
                        entityTCITAX = dwfEntityFacade.createEntity("TaxaDepreciacao", (EntityVO) voTCITAX);
                    }

                    // Only the return month gets a real rate; if the product has no rate row in
                    // effect, TAXA stays as loaded or created.
                    if (datIniAux.getTime() == datFimAux.getTime()) { // buscando taxa atual
                        sqlTCITAX.setNamedParameter("CODPROD", codProd);
                        sqlTCITAX.setNamedParameter("DTINICIO", datIniAux);

                        rset = sqlTCITAX.executeQuery();
                        if (rset.next()) {
                            voTCITAX.setProperty("TAXA", rset.getBigDecimal("TAXA"));
                        }
                    } else { // mes zerado
                        voTCITAX.setProperty("TAXA", BigDecimalUtil.ZERO_VALUE);
                    }

                    entityTCITAX.setValueObject((EntityVO) voTCITAX);
                }

                // The month counter grows for every month before the return month. The loop stops
                // right after the return month is handled, or when it has passed it. A return
                // month earlier than the write-off month leaves the count at zero.
                if (datIniAux.getTime() != datFimAux.getTime()) {
                    qtdMesesZerados++;
                    cal.setTimeInMillis(TimeUtils.getMonthEnd(datIniAux.getTime()));
                    // Field 5 is Calendar.DAY_OF_MONTH: one day after the month end gives the next
                    // month.
                    cal.add(5, 1);
                    datIniAux = new Timestamp(cal.getTimeInMillis());
                } else {
                    // mes da devolucao ja processado
                    break;
                }
            }

            // The asset is no longer written off, so the note id, note number and date of the
            // write-off are cleared.
            voTCIBEM.setProperty("DTBAIXA", null);
            voTCIBEM.setProperty("NUNOTABAIXA", null);
            voTCIBEM.setProperty("NUMNOTABAIXA", null);

            // DTFIMDEP moves forward by the zeroed months only when the returning note is not
            // released ('L') and the asset has an end date. Example: end date in Dec with 3 zeroed
            // months becomes Mar.
            if (!("L".equals(cabVO.asString("STATUSNOTA"))) && (qtdMesesZerados > 0) && (voTCIBEM.getProperty("DTFIMDEP") != null)) {
                cal.setTimeInMillis(voTCIBEM.asTimestamp("DTFIMDEP").getTime());
                cal.add(Calendar.MONTH, qtdMesesZerados);
                voTCIBEM.setProperty("DTFIMDEP", new Timestamp(cal.getTimeInMillis()));
            }

            entityTCIBEM.setValueObject((EntityVO) voTCIBEM);
            // Depreciation is recomputed for each month from the write-off month through the
            // latest type A movement found at the start, in order, because each month reads the
            // balance saved by the month before.
            if (temMovimento) {
                datIniAux = datReferenciaBaixa;
                datFimAux = datMaxMovimento;

                while (datIniAux.getTime() <= datFimAux.getTime()) {
                    calcularDepreciacaoDevolucaoVenda(datIniAux, voTCIBEM, true, dwfEntityFacade);
                    cal.setTimeInMillis(TimeUtils.getMonthEnd(datIniAux.getTime()));
                    cal.add(5, 1);
                    datIniAux = new Timestamp(cal.getTimeInMillis());
                }
            }
        } finally {
            if (jdbcWrapper != null) {
                jdbcWrapper.closeSession();
            }
        }
    }

    /**
     * C branch: copies the note number and entry date to the assets bought on this note, then
     * recalculates each asset's values item by item. B branch: sets the write-off date on every
     * asset written off by this note.
     */
    private void atualizaImobilizado(DynamicVO cabVO, DynamicVO topVO, EntityFacade dwfEntityFacade) throws Exception {
        if ("C".equals(topVO.asString("ATUALBEM"))) {
            Collection<PersistentLocalEntity> bens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Imobilizado", "this.NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") }));
            for (PersistentLocalEntity bemEntity : bens) {
                DynamicVO bemVO = (DynamicVO) bemEntity.getValueObject();
                bemVO.setProperty("NUMNOTA", cabVO.asBigDecimal("NUMNOTA"));
                bemVO.setProperty("DTCOMPRA", cabVO.asTimestamp("DTENTSAI"));

                bemEntity.setValueObject((EntityVO) bemVO);
            }

            // Only items with USOPROD 'I' are assets; ordering by SEQUENCIA processes them in item
            // order.
            FinderWrapper finder = new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.USOPROD = ?", new Object[] { cabVO.asBigDecimal("NUNOTA"), "I" });
            finder.setOrderBy("this.SEQUENCIA");

            Collection<DynamicVO> itemsNota = dwfEntityFacade.findByDynamicFinderAsVO(finder);
            // The helper shares this method's JDBC session and is loaded with the header once,
            // before the item loop, so every item is computed against the same note data.
            ImobilizadoHelper imobilizadoHelper = new ImobilizadoHelper();
            JdbcWrapper jdbcWrapper = null;
            try {
                jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
                imobilizadoHelper.setJdbcWrapper(jdbcWrapper);
                imobilizadoHelper.carregarNota(cabVO);

                for (DynamicVO itemNota : itemsNota) {
                    Collection<PersistentLocalEntity> bemNotaFiscal = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("BemNotafiscal", "this.NUNOTA = ?  and this.SEQUENCIA = ? and this.CODPROD = ?", new Object[] { cabVO.asBigDecimal("NUNOTA"), itemNota.asBigDecimal("SEQUENCIA"), itemNota.asBigDecimal("CODPROD") }));

                    for (PersistentLocalEntity bemNotaFiscalEntity : bemNotaFiscal) {
                        DynamicVO bemNotaFiscalVO = (DynamicVO) bemNotaFiscalEntity.getValueObject();

                        // Links the typed asset code back to its Imobilizado row; if none exists
                        // for this note, product and code, the item is skipped without error.
                        Collection<PersistentLocalEntity> imobilizadosEntities = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Imobilizado", "this.CODBEM = ? AND this.CODPROD = ? AND this.NUNOTA = ?", new Object[] { bemNotaFiscalVO.asString("CODBEM"), itemNota.asBigDecimal("CODPROD"), cabVO.asBigDecimal("NUNOTA") }));

                        if (!imobilizadosEntities.isEmpty()) {
                            PersistentLocalEntity imobilizadoEntity = imobilizadosEntities.iterator().next();
                            DynamicVO imobilizadoVO = (DynamicVO) imobilizadoEntity.getValueObject();

                            // The helper fills the asset VO from the item and the operation type;
                            // the change is persisted only by the setValueObject call that
                            // follows.
                            imobilizadoHelper.calcularValoresImobilizado(imobilizadoVO, itemNota, topVO, dwfEntityFacade);

                            imobilizadoEntity.setValueObject((EntityVO) imobilizadoVO);
                        }

                        // The BemNotafiscal VO is written back as read; nothing in this method
                        // changes it.
                        bemNotaFiscalEntity.setValueObject((EntityVO) bemNotaFiscalVO);
                    }
                }
            } finally {
                if (jdbcWrapper != null) {
                    jdbcWrapper.closeSession();
                }
            }

        } else {
            // Every asset linked by NUNOTABAIXA to this note takes the note's DTENTSAI as its
            // write-off date.
            Collection<PersistentLocalEntity> imobilizados = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Imobilizado", "this.NUNOTABAIXA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") }));

            for (PersistentLocalEntity imobilizadoEntity : imobilizados) {
                DynamicVO imobilizadoVO = (DynamicVO) imobilizadoEntity.getValueObject();
                imobilizadoVO.setProperty("DTBAIXA", cabVO.asTimestamp("DTENTSAI"));

                imobilizadoEntity.setValueObject((EntityVO) imobilizadoVO);
            }
        }
    }

    private void atualizaImobilizadoDevolucaoDeVenda(DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception {
        Collection<?> notasBem = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("BemNotafiscal", "this.NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") }));

        Timestamp datReferenciaBaixa = null;
        PersistentLocalEntity imobilizadoEntity;
        for (Iterator<?> ite = notasBem.iterator(); ite.hasNext();) {
            DynamicVO notaBemVO = (DynamicVO) ite.next();

            try {
                // The asset's key is (CODBEM, CODPROD); a missing asset throws FinderException,
                // which the catch below swallows, so that entry is skipped.
                imobilizadoEntity = dwfEntityFacade.findEntityByPrimaryKey("Imobilizado", new Object[] { notaBemVO.asString("CODBEM"), notaBemVO.asBigDecimal("CODPROD") });
                DynamicVO imobilizadoVO = (DynamicVO) imobilizadoEntity.getValueObject();

                if (("<TODOS>".equals(imobilizadoVO.asString("CODBEM"))) || (imobilizadoVO.asTimestamp("DTBAIXA") == null)) {
                    continue;
                }

                // The parameter value is cast straight to boolean, so it has to be a Boolean; a
                // null or other type fails at runtime.
                if ((boolean) MGECoreParameter.getParameter("com.ajusta.depreciacao.dev.venda")) {
                    if ("L".equals(cabVO.asString("STATUSNOTA"))) {
                        imobilizadoVO.setProperty("DTBAIXA", null);
                        imobilizadoVO.setProperty("NUNOTABAIXA", null);
                        imobilizadoVO.setProperty("NUMNOTABAIXA", null);

                        imobilizadoEntity.setValueObject((EntityVO) imobilizadoVO);
                    } else {
                        ajustarDepreciacaoDevolucaoVenda(cabVO, imobilizadoEntity, dwfEntityFacade);
                    }
                } else {
                    // Without the adjustment parameter, deletion uses the month start of the
                    // write-off. Example: DTBAIXA on 20 May removes type C movements and balances
                    // with REFERENCIA from 1 May on.
                    datReferenciaBaixa = new Timestamp(TimeUtils.getMonthStart(imobilizadoVO.asTimestamp("DTBAIXA").getTime()));
                    Object[] params = new Object[] { imobilizadoVO.getProperty("CODPROD"), imobilizadoVO.getProperty("CODBEM"), datReferenciaBaixa };
                    dwfEntityFacade.removeByCriteria(new FinderWrapper("MovimentacaoImobilizado", "this.CODPROD = ? and this.CODBEM = ? and this.REFERENCIA >= ? and this.TIPMOV = 'C'", params));
                    dwfEntityFacade.removeByCriteria(new FinderWrapper("saldoImobilizado", "this.CODPROD = ? and this.CODBEM = ? and this.REFERENCIA >= ?", params));

                    imobilizadoVO.setProperty("DTBAIXA", null);
                    imobilizadoVO.setProperty("NUNOTABAIXA", null);
                    imobilizadoVO.setProperty("NUMNOTABAIXA", null);

                    imobilizadoEntity.setValueObject((EntityVO) imobilizadoVO);
                }
            } catch (FinderException e) {
                // Se entrou aqui é pq não existe o bem
            }
        }
    }

    private void atualizarValorAquisicao(BigDecimal nuNota, BigDecimal codProd, String codBem, double vlrAquisicao, EntityFacade dwfEntityFacade) throws Exception {
        Collection<PersistentLocalEntity> imobilizadosEntities = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Imobilizado", "this.CODBEM = ? AND this.CODPROD = ? AND this.NUNOTA = ?", new Object[] { codBem, codProd, nuNota }));
        if (!imobilizadosEntities.isEmpty()) {
            PersistentLocalEntity imobilizadoEntity = imobilizadosEntities.iterator().next();
            DynamicVO imobilizadoVO = (DynamicVO) imobilizadoEntity.getValueObject();

            imobilizadoEntity.setValueObject((EntityVO) imobilizadoVO);
        }
    }

    /**
     * Compares each asset's stored VLRAQUISICAO with the value computed from its note item. On the
     * first difference it raises a client event named br.com.meldaria.mgecom.vlrArquisicao
     * carrying that item's CODPROD. Nothing is saved here.
     */
    private void validaValorAquisicao(DynamicVO cabVO, DynamicVO topVO, EntityFacade dwfEntityFacade) throws Exception {
        FinderWrapper finder = new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.USOPROD = ?", new Object[] { cabVO.asBigDecimal("NUNOTA"), "I" });
        finder.setOrderBy("this.SEQUENCIA");

        Collection<DynamicVO> itemsNota = dwfEntityFacade.findByDynamicFinderAsVO(finder);
        // The indices are computed once per note, honouring the operation type's SOMASUBST flag,
        // and reused for every item.
        CentralNotaBemUtil.Indices indices = CentralNotaBemUtil.calculaIndices(cabVO, topVO.asBoolean("SOMASUBST"), dwfEntityFacade);
        CentralNotaBemUtil.ValoresProduto valoresProduto;
        boolean postouClientEvent = false;
        double vlrAquisicao = 0.0;

        for (DynamicVO itemNota : itemsNota) {
            valoresProduto = CentralNotaBemUtil.calcularValoresProduto(itemNota, indices, dwfEntityFacade);

            // With mge.valor.aquisicao.sem.imposto on, ICMS is subtracted and the result rounded
            // to 2 places. Example: product 1000.00 and ICMS 180.00 give 820.00.
            if (MGECoreParameter.getParameterAsBoolean("mge.valor.aquisicao.sem.imposto")) {
                vlrAquisicao = BigDecimalUtil.getRoundedDouble((valoresProduto.getVlrProduto() - valoresProduto.getVlrICM()), 2);
            } else {
                vlrAquisicao = valoresProduto.getVlrProduto();
            }

            Collection<DynamicVO> bemNotaFiscal = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("BemNotafiscal", "this.NUNOTA = ?  AND this.SEQUENCIA = ? AND this.CODPROD = ?", new Object[] { cabVO.asBigDecimal("NUNOTA"), itemNota.asBigDecimal("SEQUENCIA"), itemNota.asBigDecimal("CODPROD") }));

            for (DynamicVO bemNotaFiscalVO : bemNotaFiscal) {

                // Only assets whose acquisition value differs from the computed one are returned,
                // so an empty result means the values match.
                Collection<DynamicVO> imobilizado = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Imobilizado", "this.NUNOTA = ? AND this.CODPROD = ? AND this.CODBEM = ? and this.VLRAQUISICAO <> ?", new Object[] { cabVO.asBigDecimal("NUNOTA"), itemNota.asBigDecimal("CODPROD"), bemNotaFiscalVO.asString("CODBEM"), Double.valueOf(vlrAquisicao) }));
                // postouClientEvent limits the event to one per call, even when several items or
                // assets differ.
                if (!imobilizado.isEmpty() && !postouClientEvent) {
                    postouClientEvent = true;

                    Element codProdElem = new Element("CODPROD");
                    codProdElem.addContent(itemNota.asBigDecimal("CODPROD").toString());

                    ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecom.vlrArquisicao", codProdElem);
                }
            }
        }
    }

    /**
     * Computes one month's depreciation for an asset. It starts from the previous month's saved
     * balance (or the asset's own values when there is none), adjusts it by type B movements and
     * takes the remainder still to depreciate. It saves a type A movement (or C when the asset was
     * written off in the month) and a new balance row. The only caller in this class passes
     * devolucaoDeVenda true.
     */
    private void calcularDepreciacaoDevolucaoVenda(Timestamp datReferencia, DynamicVO voTCIBEM, boolean devolucaoDeVenda, EntityFacade dwfEntityFacade) throws Exception {
        Calendar cal = new GregorianCalendar();
        // datReferencia is a month start and datReferenciaFinal the end of that same month; both
        // bound the write-off and location lookups.
        cal.setTimeInMillis(TimeUtils.getMonthEnd(datReferencia.getTime()));
        Timestamp datReferenciaFinal = new Timestamp(cal.getTimeInMillis());

        BigDecimal codProd = voTCIBEM.asBigDecimal("CODPROD");
        String codBem = voTCIBEM.asString("CODBEM");
        double vlrDep = voTCIBEM.asDouble("VLRDEP");
        double vlrAquisicao = voTCIBEM.asDouble("VLRAQUISICAO");
        double vlrSaldo = voTCIBEM.asDouble("VLRSALDO");

        // datBaixa is non-null only when a released note with ATUALBEM B dated within this month
        // lists this asset.
        Timestamp datBaixa = getDatBaixa(codProd, codBem, datReferencia, datReferenciaFinal, dwfEntityFacade);
        // Monthly fraction: an annual rate of 12 becomes 0.01.
        double taxa = getTaxa(codProd, codBem, datReferencia, dwfEntityFacade);

        double saldo = 0;
        double saldoAnterior = 0;
        double residuo = 0;

        double baixa15 = 0;
        double inc15 = 0;
        double baixa16 = 0;
        double inc16 = 0;

        String tipMov = null;

        JdbcWrapper jdbcWrapper = null;
        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbcWrapper);

            // Type B movements of the month change the balance. Those dated before day 16 affect
            // this month's base, those from day 16 on only the balance carried into the next
            // month.
            StringBuffer queMovto = new StringBuffer();
            queMovto.append("SELECT M.DTMOVTO ");
            queMovto.append(", M.VALOR ");
            queMovto.append(", M.VLRDEP ");
            queMovto.append(", M.TIPO ");
            queMovto.append(", M.CODCENCUS ");
            queMovto.append(", M.CODDEP ");
            queMovto.append(", M.TIPMOV ");
            queMovto.append("FROM TCIMOV M ");
            queMovto.append("WHERE M.CODPROD = ? ");
            queMovto.append("AND M.CODBEM = ? ");
            queMovto.append("AND M.REFERENCIA = ? ");
            queMovto.append("AND M.TIPMOV IN ('B') ");

            sql.addParameter(codProd);
            sql.addParameter(codBem);
            sql.addParameter(datReferencia);

            ResultSet rset = sql.executeQuery(queMovto);
            Timestamp dtMovto;
            while (rset.next()) {
                dtMovto = rset.getTimestamp("DTMOVTO");
                cal.setTimeInMillis(dtMovto.getTime());
                // Example: VALOR 100 with TIPO -1 on day 10 adds to baixa15; on day 20 it adds to
                // baixa16. Any TIPO other than -1 counts as an increase.
                if (cal.get(5) < 16) {
                    if (rset.getInt("TIPO") == -1) {
                        baixa15 += rset.getDouble("VALOR");
                    } else {
                        inc15 += rset.getDouble("VALOR");
                    }
                } else  if (rset.getInt("TIPO") == -1) {
                    baixa16 += rset.getDouble("VALOR");
                } else {
                    inc16 += rset.getDouble("VALOR");
                }
            }

            // The same NativeSql object is reused for the next query, so its resources and
            // parameters are cleared first.
            NativeSql.releaseResources(sql);
            sql.cleanParameters();

            StringBuffer queSaldoAnterior = new StringBuffer();
            queSaldoAnterior.append("SELECT S.SALDO, S.TOTALDEP ");
            queSaldoAnterior.append("FROM TCISAL S ");
            queSaldoAnterior.append("WHERE S.CODPROD = :CODPROD ");
            queSaldoAnterior.append("AND S.CODBEM = :CODBEM ");
            queSaldoAnterior.append("AND S.REFERENCIA = (SELECT MAX(REFERENCIA) FROM TCISAL ST ");
            queSaldoAnterior.append("                    WHERE ST.CODPROD = S.CODPROD ");
            queSaldoAnterior.append("                    AND ST.CODBEM = S.CODBEM ");
            queSaldoAnterior.append("                    AND ST.REFERENCIA < :REFERENCIA) ");

            sql.addParameter(codProd);
            sql.addParameter(codBem);
            sql.addParameter(datReferencia);
            rset = sql.executeQuery(queSaldoAnterior);
            // Source of the base: the latest balance before this month, otherwise the asset's
            // VLRDEP when positive, otherwise its VLRAQUISICAO. In both fallback cases the
            // accumulated depreciation starts from VLRSALDO.
            if (rset.next()) { // Tem saldo anterior
                saldo = rset.getDouble("SALDO") - baixa15 + inc15;
                saldoAnterior = rset.getDouble("TOTALDEP");
            } else if (vlrDep > 0) { // Utiliza o valor da depreciação atual do bem
                saldo = vlrDep - baixa15 + inc15;
                saldoAnterior = vlrSaldo;
            } else { // Utiliza o valor de aquisiçao atual do bem
                saldo = vlrAquisicao - baixa15 + inc15;
                saldoAnterior = vlrSaldo;
            }

            NativeSql.releaseResources(sql);
            sql.cleanParameters();

            // residuo is the amount still left to depreciate. Example: base 1000 and accumulated
            // 400 give 600; a zero or negative remainder writes no movement and no balance.
            residuo = saldo - saldoAnterior;
            if (residuo > 0) {
                DynamicVO voTCIMOV = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MovimentacaoImobilizado");
                voTCIMOV.setProperty("CODPROD", codProd);
                voTCIMOV.setProperty("CODBEM", codBem);
                // Cost centre and department default to zero and are overwritten by preencherDepto
                // only when a location exists on or before the month end.
                voTCIMOV.setProperty("CODCENCUS", BigDecimalUtil.ZERO_VALUE);
                voTCIMOV.setProperty("CODDEP", BigDecimalUtil.ZERO_VALUE);

                boolean bemBaixado = (datBaixa != null);
                tipMov = "A";

                // When the asset is written off this month, the whole remainder goes into a type C
                // movement. The type A share at the monthly rate is recorded first only when the
                // parameter is on and the call is not for a sale return.
                if (bemBaixado) {
                    // Se estiver ligado o parâmetro de ajuste na devolução de venda, primeiro registra a depreciação
                    if ((boolean) MGECoreParameter.getParameter("com.ajusta.depreciacao.dev.venda") && !devolucaoDeVenda && taxa > 0) {
                        vlrDep = BigDecimalUtil.getRoundedDouble(saldo * taxa, 2);
                        if (vlrDep > residuo) {
                            vlrDep = residuo;
                        }
                        if (vlrDep > 0) {
                            voTCIMOV.setProperty("VLRDEP", BigDecimalUtil.valueOf(vlrDep));
                            voTCIMOV.setProperty("SEQUENCIA", getSequenciaMaxMov(codProd, codBem, datReferencia, jdbcWrapper).add(BigDecimal.valueOf(1)));
                            voTCIMOV.setProperty("TIPMOV", tipMov);
                            preencherDepto(voTCIMOV, sql, codProd, codBem, datReferenciaFinal);

                            dwfEntityFacade.createEntity("MovimentacaoImobilizado", (EntityVO) voTCIMOV);
                            residuo = residuo - vlrDep;
                        }
                    }

                    // The same VO is reused for the C movement; the new SEQUENCIA and TIPMOV set
                    // below make it a separate row.
                    tipMov = "C";
                    vlrDep = residuo;
                } else {
                    // Normal month: depreciation is the base times the rate, rounded to 2 places
                    // and capped at the remainder. Example: 1000 × 0.01 = 10.00, below a remainder
                    // of 600.
                    if (taxa > 0) {
                        vlrDep = BigDecimalUtil.getRoundedDouble(saldo * taxa, 2);
                        if (vlrDep > residuo) {
                            vlrDep = residuo;
                        }
                    }
                }

                // A zero amount is still recorded on a sale return so the month keeps a movement,
                // but only if no type C movement exists in that month yet.
                if ((vlrDep > 0) || ((vlrDep == 0) && devolucaoDeVenda)) {
                    voTCIMOV.setProperty("VLRDEP", BigDecimalUtil.valueOf(vlrDep));
                    voTCIMOV.setProperty("SEQUENCIA", getSequenciaMaxMov(codProd, codBem, datReferencia, jdbcWrapper).add(BigDecimal.valueOf(1)));
                    voTCIMOV.setProperty("TIPMOV", tipMov);
                    preencherDepto(voTCIMOV, sql, codProd, codBem, datReferenciaFinal);

                    if ((vlrDep == 0) && devolucaoDeVenda) {
                        if (!temMovtoBaixa(codProd, codBem, datReferencia, dwfEntityFacade)) // Não há movimento de baixa registrado na referência
                        {
                            dwfEntityFacade.createEntity("MovimentacaoImobilizado", (EntityVO) voTCIMOV);
                        }
                    } else {
                        dwfEntityFacade.createEntity("MovimentacaoImobilizado", (EntityVO) voTCIMOV);
                    }

                    // A balance row is created for the month whenever this block runs, even if the
                    // zero-value movement was skipped above.
                    DynamicVO voTCISAL = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("saldoImobilizado");
                    voTCISAL.setProperty("CODPROD", codProd);
                    voTCISAL.setProperty("CODBEM", codBem);

                    // A written-off asset ends the month fully depreciated (TOTALDEP equal to
                    // SALDO). Otherwise the accumulated value grows by vlrDep and the base carries
                    // the day-16-onward movements. Example: 400 + 10 = 410 accumulated, 1000 − 50
                    // baixa16 = 950 balance.
                    if (bemBaixado) {
                        voTCISAL.setProperty("TOTALDEP", BigDecimalUtil.valueOf(saldo));
                        voTCISAL.setProperty("SALDO", BigDecimalUtil.valueOf(saldo));
                    } else {
                        voTCISAL.setProperty("TOTALDEP", BigDecimalUtil.valueOf(saldoAnterior + vlrDep));
                        voTCISAL.setProperty("SALDO", BigDecimalUtil.valueOf((saldo - baixa16 + inc16)));
                    }

                    dwfEntityFacade.createEntity("saldoImobilizado", (EntityVO) voTCISAL);
                }
            }
        } finally {
            if (jdbcWrapper != null) {
                jdbcWrapper.closeSession();
            }
        }
    }

    /**
     * Este metodo irá retornar a data da baixa para ser utilizada no processamento de depreciação
     * 
     * @param codProd
     * @param codBem
     * @param datIni
     * @param datFim
     * @return
     * @throws Exception
     */
    private Timestamp getDatBaixa(BigDecimal codProd, String codBem, Timestamp datIni, Timestamp datFim, EntityFacade dwfEntityFacade) throws Exception {
        // Only released notes ('L') whose operation version (CODTIPOPER with DHALTER = DHTIPOPER)
        // has ATUALBEM 'B' count. The note with the lowest NUNOTA wins.
        StringBuffer queTemBaixaEDevBaixa = new StringBuffer();
        queTemBaixaEDevBaixa.append("SELECT CAB.NUNOTA ");
        queTemBaixaEDevBaixa.append(", CAB.DTNEG ");
        queTemBaixaEDevBaixa.append(", CAB.DTENTSAI ");
        queTemBaixaEDevBaixa.append(", TPO.ATUALBEM ");
        queTemBaixaEDevBaixa.append("FROM TCIIBE IBE ");
        queTemBaixaEDevBaixa.append(", TGFCAB CAB ");
        queTemBaixaEDevBaixa.append(", TGFTOP TPO ");
        queTemBaixaEDevBaixa.append("WHERE IBE.CODPROD = ? ");
        queTemBaixaEDevBaixa.append("AND IBE.CODBEM = ? ");
        queTemBaixaEDevBaixa.append("AND CAB.NUNOTA = IBE.NUNOTA ");
        queTemBaixaEDevBaixa.append("AND CAB.STATUSNOTA = 'L' ");
        // The note's effective date is DTENTSAI, or DTNEG when DTENTSAI is empty; both ends of the
        // range are inclusive.
        queTemBaixaEDevBaixa.append("AND (CASE WHEN DTENTSAI IS NOT NULL THEN DTENTSAI ELSE DTNEG END) BETWEEN ? AND ? ");
        queTemBaixaEDevBaixa.append("AND TPO.CODTIPOPER = CAB.CODTIPOPER ");
        queTemBaixaEDevBaixa.append("AND TPO.DHALTER = CAB.DHTIPOPER ");
        queTemBaixaEDevBaixa.append("AND TPO.ATUALBEM = ? ");
        queTemBaixaEDevBaixa.append("ORDER BY CAB.NUNOTA, TPO.ATUALBEM ");

        JdbcWrapper jdbcWrapper = null;
        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbcWrapper);
            sql.addParameter(codProd);
            sql.addParameter(codBem);
            sql.addParameter(datIni);
            sql.addParameter(datFim);
            sql.addParameter("B");

            ResultSet rset = sql.executeQuery(queTemBaixaEDevBaixa);
            // The returned date follows the same fallback as the filter, so it always lies within
            // datIni and datFim.
            if (rset.next()) { // Teve baixa
                if (rset.getObject("DTENTSAI") == null) {
                    return rset.getTimestamp("DTNEG");
                } else {
                    return rset.getTimestamp("DTENTSAI");
                }
            }
            return null; // Não teve baixa
        } finally {
            if (jdbcWrapper != null) {
                jdbcWrapper.closeSession();
            }
        }
    }

    /**
     * Returns the highest movement sequence for the asset in the given month, or zero when there
     * is none; callers add 1, so the first movement of a month gets sequence 1. It uses the
     * caller's JDBC wrapper and only closes its own result set.
     */
    private BigDecimal getSequenciaMaxMov(BigDecimal codProd, String codBem, Timestamp referencia, JdbcWrapper jdbc) throws Exception {
        StringBuffer query = new StringBuffer();
        query.append("SELECT MAX(SEQUENCIA) ");
        query.append("FROM TCIMOV ");
        query.append("WHERE CODBEM = ? ");
        query.append("AND CODPROD = ? ");
        query.append("AND REFERENCIA = ? ");

        NativeSql sql = new NativeSql(jdbc);
        sql.addParameter(codBem);
        sql.addParameter(codProd);
        sql.addParameter(referencia);
        ResultSet rset = null;
        BigDecimal result = BigDecimal.ZERO;
        try {
            rset = sql.executeQuery(query);
            if (rset.next()) {
                BigDecimal maxSequencia = rset.getBigDecimal(1);
                // MAX retorna nulo quando ainda não há movimentos na referência
                if (maxSequencia != null) {
                    result = maxSequencia;
                }
            }
        } finally {
            JdbcUtils.closeResultSet(rset);
        }

        return result;
    }
    /**
     * Este método retornará a taxa para ser utilizado no processamento de depreciação.
     * 
     * @param codProd
     * @param datReferencia
     * @return
     */
    private double getTaxa(BigDecimal codProd, String codBem, Timestamp datReferencia, EntityFacade dwfEntityFacade) throws Exception {
        StringBuffer queTaxaBem = new StringBuffer();
        queTaxaBem.append("SELECT T.TAXA, T.DTINICIO, T.CODBEM ");
        queTaxaBem.append("FROM TCITAX T ");
        queTaxaBem.append("WHERE T.CODPROD = ? ");
        queTaxaBem.append("AND T.CODBEM in (? , '<TODOS>') ");
        queTaxaBem.append("AND T.DTINICIO <= ? ");
        queTaxaBem.append("AND T.DTINICIO = (SELECT MAX(DTINICIO) FROM TCITAX MT ");
        queTaxaBem.append("                  WHERE MT.CODPROD = T.CODPROD ");
        queTaxaBem.append("                  AND MT.CODBEM = T.CODBEM ");
        queTaxaBem.append("                  AND MT.DTINICIO <= ?) ");
        queTaxaBem.append("ORDER BY T.CODBEM ");

        JdbcWrapper jdbcWrapper = null;
        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbcWrapper);
            sql.addParameter(codProd);
            sql.addParameter(codBem);
            sql.addParameter(datReferencia);
            sql.addParameter(datReferencia);

            ResultSet rset = sql.executeQuery(queTaxaBem);

            double taxa = 0;
            if (rset.next()) {
                taxa = rset.getDouble("TAXA");
                // When the first row is the product-level rate and a second row exists, the second
                // (asset-specific) rate replaces it.
                if ("<TODOS>".equals(rset.getString("CODBEM"))) {
                    if (rset.next()) {
                        taxa = rset.getDouble("TAXA");
                    }
                }
            } else {
                // With no row from the first query, the statement is cleared and a product-level
                // query runs; taxa stays 0 if that also finds nothing.
                NativeSql.releaseResources(sql);
                sql.cleanParameters();

                StringBuffer queTaxaProduto = new StringBuffer();
                queTaxaProduto.append("SELECT T.TAXA ");
                queTaxaProduto.append("FROM TCITAX T ");
                queTaxaProduto.append("WHERE T.CODPROD = ? ");
                queTaxaProduto.append("AND T.CODBEM = '<TODOS>' ");
                queTaxaProduto.append("AND T.DTINICIO <= ? ");
                queTaxaProduto.append("AND T.DTINICIO = (SELECT MAX(DTINICIO) FROM TCITAX MT ");
                queTaxaProduto.append("                  WHERE MT.CODPROD = T.CODPROD ");
                queTaxaProduto.append("                  AND MT.CODBEM = T.CODBEM ");
                queTaxaProduto.append("                  AND MT.DTINICIO <= ?) ");

                sql.addParameter(codProd);
                sql.addParameter(datReferencia);
                sql.addParameter(datReferencia);

                rset = sql.executeQuery(queTaxaProduto);
                if (rset.next()) {
                    taxa = rset.getDouble("TAXA");
                }
            }

            // The stored rate is an annual percentage: 12 / (12 × 100) = 0.01 per month.
            return taxa / (12 * 100);
        } finally {
            if (jdbcWrapper != null) {
                jdbcWrapper.closeSession();
            }
        }
    }

    /**
     * Este método é utilizado para preencher o centro de custo e o departamento no movimento(TCIMOV) de acordo com a última localização do bem.
     * 
     * @param voTCIMOV
     * @param sql
     * @param codProd
     * @param codBem
     * @param datRefFinal
     * @throws Exception 
     */
    private void preencherDepto(DynamicVO voTCIMOV, NativeSql sql, BigDecimal codProd, String codBem, Timestamp datRefFinal) throws Exception {
        // Works on the caller's NativeSql, so its parameters are cleared before and after use to
        // leave it ready for the caller's next query.
        sql.cleanParameters();

        StringBuffer queDepto = new StringBuffer();
        queDepto.append("SELECT ");
        queDepto.append("  LOC.CODPROD ");
        queDepto.append(", LOC.CODBEM ");
        queDepto.append(", LOC.DTENTRADA ");
        queDepto.append(", LOC.CODEMP ");
        queDepto.append(", LOC.CODDEPTO ");
        queDepto.append(", DEP.CODCENCUS ");
        queDepto.append("FROM ");
        queDepto.append("  TCILOC LOC ");
        queDepto.append(", TFPDEP DEP ");
        queDepto.append("WHERE  LOC.CODPROD = ? ");
        queDepto.append("AND LOC.CODBEM = ? ");
        queDepto.append("AND LOC.DTENTRADA <= ? ");
        queDepto.append("AND LOC.CODDEPTO = DEP.CODDEP ");
        // The asset's latest location entered on or before the month end; the department's cost
        // centre comes from TFPDEP. The six parameters are the three filter values twice, once for
        // the outer query and once for the subquery.
        queDepto.append("AND LOC.DTENTRADA = (SELECT MAX(DTENTRADA) FROM TCILOC LM ");
        queDepto.append("                     WHERE  LM.CODPROD = ? ");
        queDepto.append("                     AND LM.CODBEM = ? ");
        queDepto.append("                     AND LM.DTENTRADA <= ?) ");

        sql.addParameter(codProd);
        sql.addParameter(codBem);
        sql.addParameter(datRefFinal);
        sql.addParameter(codProd);
        sql.addParameter(codBem);
        sql.addParameter(datRefFinal);

        ResultSet rset = sql.executeQuery(queDepto);
        // No location found leaves CODCENCUS and CODDEP as they were on the VO.
        if (rset.next()) {
            voTCIMOV.setProperty("CODCENCUS", rset.getBigDecimal("CODCENCUS"));
            voTCIMOV.setProperty("CODDEP", rset.getBigDecimal("CODDEPTO"));
        }
        sql.cleanParameters();
    }

    /**
     * Este método irá retornar se já tem o movimento da baixa.
     * 
     * @param codProd
     * @param codBem
     * @param datReferencia
     * @return
     * @throws Exception 
     */
    private boolean temMovtoBaixa(BigDecimal codProd, String codBem, Timestamp datReferencia, EntityFacade dwfEntityFacade) throws Exception {
        // True when any type C (write-off) movement exists for the asset in the given month.
        Collection<?> baixas = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("MovimentacaoImobilizado", "this.CODPROD = ? and this.CODBEM = ? and this.REFERENCIA = ? and this.TIPMOV = 'C'", new Object[] { codProd, codBem, datReferencia }));

        return !baixas.isEmpty();
    }

    /**
     * Throws IllegalStateException naming the product when the number of asset codes typed in
     * TCIIBE for an item differs from its quantity. Example: QTDNEG 3 with two TCIIBE rows for
     * that note, sequence and product fails. Only items with SEQUENCIA above 0 and USOPROD 'I' are
     * checked.
     */
    private void validaImobilizado(DynamicVO cabVO, DynamicVO topVO, EntityFacade dwfEntityFacade) throws Exception {
        if ("N".equals(topVO.asString("ATUALBEM"))) {
            return;
        }

        JdbcWrapper jdbcWrapper = null;
        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            NativeSql sqlItensNota = new NativeSql(jdbcWrapper);
            sqlItensNota.appendSql("SELECT ITE.QTDNEG, ITE.CODPROD, PRO.TIPCONTEST, ITE.SEQUENCIA ");
            sqlItensNota.appendSql("FROM TGFITE ITE, TGFPRO PRO ");
            sqlItensNota.appendSql("WHERE ITE.NUNOTA = :NUNOTA ");
            sqlItensNota.appendSql("AND ITE.CODPROD = PRO.CODPROD ");
            sqlItensNota.appendSql("AND ITE.SEQUENCIA > 0 ");
            sqlItensNota.appendSql("AND ITE.USOPROD = 'I' ");
            sqlItensNota.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

            ResultSet rsetTGFITE = sqlItensNota.executeQuery();

            // The count statement is prepared once with reusable statements and re-run with new
            // named parameters for each item.
            NativeSql sqlBensNotaFiscal = new NativeSql(jdbcWrapper);
            sqlBensNotaFiscal.setReuseStatements(true);
            sqlBensNotaFiscal.appendSql("SELECT COUNT(1) AS QTDE ");
            sqlBensNotaFiscal.appendSql("FROM TCIIBE ");
            sqlBensNotaFiscal.appendSql("WHERE NUNOTA = :NUNOTA ");
            sqlBensNotaFiscal.appendSql("AND SEQUENCIA = :SEQUENCIA ");
            sqlBensNotaFiscal.appendSql("AND CODPROD = :CODPROD ");

            while (rsetTGFITE.next()) {
                sqlBensNotaFiscal.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
                sqlBensNotaFiscal.setNamedParameter("SEQUENCIA", rsetTGFITE.getBigDecimal("SEQUENCIA"));
                sqlBensNotaFiscal.setNamedParameter("CODPROD", rsetTGFITE.getBigDecimal("CODPROD"));
                ResultSet rsetTCIIBE = sqlBensNotaFiscal.executeQuery();

                // A missing count row is reported with the same message as a count mismatch.
                if (!rsetTCIIBE.next()) {
                    throw new IllegalStateException("Produto: " + rsetTGFITE.getBigDecimal("CODPROD") + "\nDiferença na quantidade de bens digitados!");
                }
                // The count and the negotiated quantity are compared as doubles, so a fractional
                // QTDNEG such as 2.5 never matches.
                if (rsetTCIIBE.getDouble("QTDE") != rsetTGFITE.getDouble("QTDNEG")) {
                    throw new IllegalStateException("Produto: " + rsetTGFITE.getBigDecimal("CODPROD") + "\nDiferença na quantidade de bens digitados!");
                }
                rsetTCIIBE.close();
            }
        } finally {
            // The shared session is closed through the static helper whether validation passed or
            // threw.
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }
}
