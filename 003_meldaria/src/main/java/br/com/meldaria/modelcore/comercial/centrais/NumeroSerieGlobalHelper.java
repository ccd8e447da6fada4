/*
 * Keeps global product serial numbers in step with invoice items. It generates new sequential
 * serials for purchase items and suggests in-stock serials for sales items, splitting an item
 * across storage locations when its origin is the configured wildcard location. It also trims
 * surplus serials when a quantity drops, checks serial status before items are posted or notes are
 * confirmed or cancelled, and writes one HistoricoSerie row per event. The ehNota* predicates turn
 * the header TIPMOV and the TOP flag TRANSFCBGLOBAL into movement kinds, which pick the required
 * status, the occurrence text and the status recorded, while ajustarSeries routes an item to
 * removal, generation or suggestion. All members are static; state is shared only through database
 * tables (TGFNUMSER, TGFSSE, TGFSER, TGFCSE), JapeSession properties and TXLock resources that
 * serialize numbering and suggestion.
 */
package br.com.meldaria.modelcore.comercial.centrais;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.TXLock;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ControleSerieHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.ejb.FinderException;

import org.jdom.Element;

public class NumeroSerieGlobalHelper {
    /**
     * Formats the negotiation date as a two-digit year; that value is the key of the TGFNUMSER
     * counter row and the prefix of every generated serial, so each year restarts at counter 1.
     */
    private static final SimpleDateFormat yearFormat = new SimpleDateFormat("yy");

    /**
     * Digits the counter is zero-padded to inside a serial, e.g. counter 42 becomes 00000042.
     */
    private static final int NUMERACAO_SIZE = 8;

    /**
     * Occurrence texts written to the OCORRENCIA field of HistoricoSerie; each names the event
     * that moved a serial, and the history methods below choose among them by movement kind and
     * session flags.
     */
    public static final String GERACAO_NUMERO = "Geração do Número";
    public static final String CANCELAMENTO_DIGITO_NUMERO = "Cancel. de Dig.de Número";
    public static final String CONFERENCIA_ENTRADA = "Conferência de Entrada";
    public static final String DEVOLUCAO_VENDA = "Devolução de Venda";
    public static final String CONF_DEVOLUCAO_COMPRA = "Conferência Dev.de Compra";
    public static final String DEVOLUCAO_ENTRADA_TRANSFERENCIA = "Dev. Ent.Transferência";
    public static final String CONF_DEV_ENTRADA_TRANSFERENCIA = "Confer. Dev.de Ent.Transf.";
    public static final String CANC_GERACAO_NUMERO = "Canc. Geração do Número";
    public static final String EXPEDICAO = "Expedição";
    public static final String CANCELAMENTO_SUGESTAO = "Cancelamento de Sugestão";
    public static final String TRANSFERENCIA = "Transferência";
    public static final String TROCA_NUM_SERIE = "Troca de Número";
    public static final String BLOQUEIO = "Bloqueio";
    public static final String CANCELAMENTO_CONFERENCIA_DEV_COMPRA = "Canc.Conf.Dev.de Compra";
    public static final String CANCELAMENTO_NOTA = "Cancelamento de Nota";
    public static final String SUGESTAO_NUMERO = "Sugestão do número";
    public static final String DIGITACAO_NUMERO = "Digitação do Número";
    public static final String DESBLOQUEIO = "Desbloqueio";
    public static final String ENTRADA_ESTOQUE = "Entrada no Estoque";
    public static final String CONFERENCIA_SEPARACAO = "Conferência de Separação";
    public static final String DEVOLUCAO_TRANSFERENCIA = "Devolução de Transf.";
    public static final String CONF_DEVOLUCAO_TRANSFERENCIA = "Conferência Dev.de Transf.";
    public static final String CANC_CONF_DEV_ENT_TRANSF = "Canc.Conf.Dev.de Ent.Transf.";
    public static final String DEVOLUCAO_FORNECEDOR = "Devolução a Fornecedor";
    public static final String CANC_CONF_DEV_VENDA_TRANSF = "Canc.Conf.Dev.de Transf.";
    public static final String EXCLUSAO_NOTA = "Exclusão de Nota";
    public static final String CANCELAMENTO_CONFERENCIA_SEPARACAO = "Canc.Conf. de Separação";
    public static final String CANC_CONF_DEV_VENDA = "Canc.Conf.Dev.de Venda";
    public static final String CONF_DEV_VENDA = "Conferência Dev.de Venda";
    public static final String AJUSTE_INV_POSITIVO = "Ajuste Inventário Positivo";
    public static final String AJUSTE_INV_NEGATIVO = "Ajuste Inventário Negativo";
    public static final String AJUSTE_NOTA_DENEGADA = "Ajuste Nota Denegada";

    /**
     * Serial status codes as stored in the STATUS column of TGFSSE / StatusSerie.
     * validaStatusSeriesNota repeats the literals 'I' and 'B', which equal INUTILIZADO and
     * BLOQUEADO, so changing these codes means changing that SQL too.
     */
    public static final String AGUARDANDO_CONFERENCIA = "A";
    public static final String INUTILIZADO = "I";
    public static final String CONFERIDO = "C";
    public static final String SEPARADO = "S";
    public static final String BLOQUEADO = "B";
    public static final String EM_ESTOQUE = "E";
    public static final String EM_TRANSITO = "T";
    public static final String EXPEDIDO = "X";
    public static final String DEVOLVIDO = "D";
    public static final String PERDIDO = "P";

    /**
     * Reserves qtd consecutive counter values for the year of dtNeg and returns the serials built
     * from them as keys of an insertion-ordered map whose values are null (no manufacturer
     * serial). Works on its own JDBC session, closed in finally. Example: ULTCOD 41 and qtd 3
     * yield counters 42, 43 and 44, and ULTCOD is written back as 44. With qtd zero or negative
     * the map is empty and the row is rewritten unchanged. Any failure goes through
     * PersistenceException.throwMe.
     */
    private static Map<String, String> getProximosNumeroSerie(Timestamp dtNeg, int qtd) throws Exception {
        JdbcWrapper jdbc = null;
        String serie = null;

        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            // Parsing the two formatted digits into a BigDecimal gives the numeric ANO key used by
            // both the SELECT and the INSERT below.
            BigDecimal year = new BigDecimal(yearFormat.format(dtNeg));

            // A parameter value of 0 turns on the two check digits in buildSerie; any other value
            // produces serials of year plus counter only.
            boolean usaDigitoVerificador = MGECoreParameter.getParameterAsInt("com.produto.tipo.calc.nro.serie.global.em.nota.entrada") == 0;

            //Faz um lock por ano para não gerar séries repetidas
            TXLock.getSingleton().lockResource("TgfNumSerKeyGen:" + year);

            // The year lock taken just above makes concurrent calls wait, and on dialect 0 the FOR
            // UPDATE also locks the database row, so two callers cannot read the same ULTCOD and
            // hand out the same serials.
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT ULTCOD FROM TGFNUMSER WHERE ANO = ?");

			/*Caso seja oracle (dialeto 0), insere um for update*/
            boolean ehOracle = jdbc.getDialect() == 0;
            if (ehOracle) {
                sql.append(" FOR UPDATE");
            }

			/*Usamos conectar por jdbc para efetuar o lock da linha do banco*/
            PreparedStatement pstm = jdbc.getPreparedStatement(sql.toString(), ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
            // The statement is scroll-sensitive and updatable so that ULTCOD can be changed in
            // place through updateInt/updateRow on the very row that was read, without a separate
            // UPDATE.
            pstm.setBigDecimal(1, year);

            ResultSet rset = pstm.executeQuery();

            if (!rset.next()) {//Ainda não possui um Número da Série cadastrado, portanto ele será criado.
                rset.close();
                //Insere o registro inicial do ano
                PreparedStatement pstmInsTfpNum = jdbc.getPreparedStatement("INSERT INTO TGFNUMSER (ANO, ULTCOD) VALUES (?, 0)");
                pstmInsTfpNum.setBigDecimal(1, year);
                pstmInsTfpNum.executeUpdate();
                pstmInsTfpNum.close();

				/*Efetua um novo select, que deverá retornar o registro recém-inserido*/
                rset = pstm.executeQuery();

                // The same prepared SELECT is re-run so the updatable result set now points at the
                // freshly inserted row; if it still finds nothing, generation aborts.
                if (!rset.next()) {
                    throw new Exception("Não foi possivel iniciar a TGFNUMSER para o ano '" + year + "'");
                }
            }

            // Last counter handed out for this year, held in an int and incremented once per
            // requested serial.
            int ultimo = rset.getInt(1);

            //Gera as próximas séries sequenciais
            Map<String, String> seriesGeradas = new LinkedHashMap<String, String>();
            // Keys are inserted in counter order and the LinkedHashMap keeps that order, so
            // callers receive the serials ascending.
            for (int i = 0; i < qtd; i++) {
                ultimo++;
                serie = buildSerie(ultimo, year, usaDigitoVerificador);
                seriesGeradas.put(serie, null);
            }

            //Atualiza o último número de série gerado para evitar a criação de Números de Série repetido.
            rset.updateInt(1, ultimo);
            // Persisting the new last counter is what stops the next call from reissuing these
            // serials; it has to happen before the session is closed.
            rset.updateRow();
            rset.close();
            pstm.close();

            return seriesGeradas;

        } catch (Exception e) {
            // throwMe rethrows the failure as a persistence error; the return null below is
            // reached only if it returns normally.
            PersistenceException.throwMe(e);
        } finally {
            if (jdbc != null) {
                jdbc.closeSession();
            }
        }

        return null;
    }

    /**
     * Builds one serial: the year value followed by the counter padded to NUMERACAO_SIZE digits,
     * e.g. year 31 and counter 42 give 3100000042. With check digits on, modulo10 of that string
     * is appended, then modulo10 of the extended string, so the second check digit also covers the
     * first.
     */
    private static String buildSerie(int ultimo, BigDecimal year, boolean usaDigitoVerificador) {
        String serie = year + StringUtils.stringZero(ultimo, NUMERACAO_SIZE, false);

        if (usaDigitoVerificador) {
		/*Acrescenta dois dígitos verificadores módulo 10*/
            serie += StringUtils.modulo10(serie);

            serie += StringUtils.modulo10(serie);
        }

        return serie;
    }

    /**
     * Creates the serials still missing for a purchase item: after the ControleSerieHelper
     * permission check for the current user, it reserves qtdNeg minus qtdSeries new numbers and
     * hands them to incluiSerie. qtdNeg is truncated to int, so 5.0 with 2 existing serials
     * reserves 3. The counter is advanced before incluiSerie runs.
     */
    public static void gerarSequenciasSeries(DynamicVO itemVO, Timestamp dtNeg, int qtdSeries, double qtdNeg) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        ControleSerieHelper serieHelper = new ControleSerieHelper(itemVO);

        if (!serieHelper.podeAlterarNF(AuthenticationInfo.getCurrent().getUserID(), dwfEntityFacade)) {
            throw new MGEModelException("Sem permissão para alterar esta nota.");
        }

        Map<String, String> series = getProximosNumeroSerie(dtNeg, ((int) qtdNeg - qtdSeries));

        //Registra o cache dos statements usados na inclusão das séries, quando houver uma JapeSession
        JapeSession.SessionHandle hnd = JapeSession.hasCurrentSession() ? JapeSession.getCurrentSession().getTopMostHandle() : null;
        // When a JapeSession exists, its top-most handle caches the four statements used while
        // including each serial (history insert and key generation, status insert and lookup);
        // without a session the inserts run without that cache.
        if (hnd != null) {
            hnd.registryStatementCacheTo("HistoricoSerie.INSERT");
            hnd.registryStatementCacheTo("HistoricoSerie.KEYGEN");
            hnd.registryStatementCacheTo("StatusSerie.INSERT");
            hnd.registryStatementCacheTo("StatusSerie.FINDBYPK");
        }

        serieHelper.incluiSerie(series, dwfEntityFacade);
    }

    /**
     * Valida se a quantidade de séries do item com status C (Conferido), ou S (Separado) em notas de venda,
     * não é maior que a quantidade negociada (<code>qtdNeg</code>)
     */
    public static void validaSeriesConfirmadas(DynamicVO itemVO, double qtdNeg, String tipMov, DynamicVO topVO) throws Exception {
        // Example: a sale item with 3 serials in status S and qtdNeg 2 fails, while 2 and 2 pass.
        // COUNT always returns one row, so the throw below is reached only when the count exceeds
        // qtdNeg.
        JdbcWrapper jdbc = null;

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

            NativeSql query = new NativeSql(jdbc);

            query.appendSql(" SELECT COUNT(SERIE) AS QTDCONF ");
            query.appendSql(" FROM TGFSSE ");
            query.appendSql(" WHERE NUNOTA = :NUNOTA ");
            query.appendSql(" 	AND SEQNOTA = :SEQUENCIA ");
            query.appendSql(" 	AND STATUS = :STATUS ");

            query.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
            query.setNamedParameter("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));

            if (ehNotaVenda(tipMov, topVO) || ehNotaVendaTransf(tipMov, topVO)) {//Para TOPs que subtraem dos estoques vinculados a Série, o status de Separado deve ser validado
                query.setNamedParameter("STATUS", SEPARADO);
            } else {//Demais condições
                // Every other kind, purchases and returns included, is compared against C
                // (conferred).
                query.setNamedParameter("STATUS", CONFERIDO);
            }

            ResultSet rset = query.executeQuery();
            if (rset.next()) {
                double qtdConf = rset.getDouble("QTDCONF");
                if (qtdConf <= qtdNeg) {
                    return;
                }
            }

            throw new IllegalArgumentException("Não foi possível alterar/remover o item pois existem mais séries conferidas" + " do que a quantidade negociada.");
        } catch (Exception e) {
            // The IllegalArgumentException thrown above also lands here and goes through throwMe
            // like any database error.
            MGEModelException.throwMe(e);
            return;
        } finally {
            // The session is released in every case, including the early return when the count is
            // within the quantity.
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Creates one HistoricoSerie record from the entity's default value object. nuNota and seqNota
     * may be null; atualizaHistoricoDeleteSerieGlobal passes null to record that the serial no
     * longer belongs to a note item.
     */
    public static void gerarHistorioSerie(String serie, BigDecimal codProd, BigDecimal nuNota, BigDecimal seqNota, String ocorrencia, String status) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        DynamicVO histVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("HistoricoSerie");

        histVO.setProperty("SERIE", serie);
        histVO.setProperty("CODPROD", codProd);
        histVO.setProperty("NUNOTA", nuNota);
        histVO.setProperty("SEQNOTA", seqNota);
        histVO.setProperty("OCORRENCIA", ocorrencia);
        histVO.setProperty("STATUS", status);

        dwfEntityFacade.createEntity("HistoricoSerie", (EntityVO) histVO);
    }

    /**
     * Guards cancellation or deletion of a note: it looks for serials of the note still in a
     * pending status for its movement kind and refuses if any exist; otherwise it removes the
     * serials of every item whose product uses global serials. The first matching kind wins, and
     * kinds matching none keep the default C.
     */
    public static void removerSeriesNota(DynamicVO cabVO) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        String tipMov = cabVO.asString("TIPMOV");
        DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
        String status = CONFERIDO;

        // Cut-off of now minus one day: serials with a TGFCSE change on this note at or after that
        // moment are left out of the pending check.
        Calendar c = new GregorianCalendar();
        c.setTime(TimeUtils.getNow());
        c.add(Calendar.DAY_OF_MONTH, -1);

        // ehNotaEntrada is true for every purchase and sales-return kind (TIPMOV C or D), so all
        // of those take E and C here.
        if (ehNotaEntrada(tipMov, topVO) || ehNotaDevolucaoVenda(tipMov, topVO)) {
            // Codes are joined with quote-comma-quote because the where clause below wraps status
            // in IN ('...'), e.g. E and C become IN ('E','C').
            status = EM_ESTOQUE + "','" + CONFERIDO;
        } else if (ehNotaDevolucaoCompraTransf(tipMov, topVO)) {
            status = EM_TRANSITO + "','" + CONFERIDO;
        } else if (ehNotaVendaTransf(tipMov, topVO)) {
            status = SEPARADO + "','" + EM_TRANSITO;
        } else if (ehNotaDevolucaoCompra(tipMov, topVO)) {
            status = DEVOLVIDO + "','" + CONFERIDO;
        } else if (ehNotaDevolucaoVendaTransf(tipMov, topVO)) {
            status = EM_ESTOQUE + "','" + CONFERIDO;
        } else if (ehNotaVenda(tipMov, topVO)) {
            status = EXPEDIDO + "','" + SEPARADO;
        }

        String where = "this.NUNOTA = ? AND STATUS IN ('" + status + "') AND this.SERIE NOT IN (SELECT SERIE FROM TGFCSE CAN WHERE CAN.NUNOTA = this.NUNOTA AND CAN.DHALTER >= ? ) ";
        // Parameters in order: the note number, then the cut-off timestamp used by the TGFCSE
        // subquery.
        Object[] params = new Object[]{cabVO.asBigDecimal("NUNOTA"), new Timestamp(c.getTimeInMillis())};

		/* Séries da nota nos status pendentes, ignorando as alteradas na TGFCSE desde o dia anterior */
        Collection statusSerie = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("StatusSerie", where, params));

        boolean podeCancelarNota = statusSerie.size() == 0;

        if (!podeCancelarNota) {
            throw new IllegalArgumentException("Antes de cancelar/excluir a nota "

                    + "é necessário conferir todos os itens com série global.");
        }

        // Removal is done per item and only for products with VALCBGLOBAL S; other items keep
        // their serials.
        Collection<DynamicVO> itens = (Collection<DynamicVO>) cabVO.asCollection("ItemNota");
        for (DynamicVO itemVO : itens) {
            if (produtoUsaSerieGlobal(itemVO.asDymamicVO("Produto"))) {
                removerSeries(itemVO, dwfEntityFacade);
            }
        }
    }

    /**
     * Gathers every SERIE of the item's SerieProduto rows into a set, which drops duplicates, and
     * lets ControleSerieHelper remove them all for this item.
     */
    public static void removerSeries(DynamicVO itemVO, EntityFacade dwfFacade) throws Exception {
        ControleSerieHelper serieHelper = new ControleSerieHelper(itemVO);

        FinderWrapper finder = new FinderWrapper("SerieProduto", " this.NUNOTA = ? AND this.SEQUENCIA = ? ", new Object[]{itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA")});
        finder.setMaxResults(-1);

        Collection<DynamicVO> seriesVO = dwfFacade.findByDynamicFinderAsVO(finder);
        Set<String> series = new HashSet<String>();

        for (DynamicVO serieVO : seriesVO) {
            String serie = serieVO.asString("SERIE");
            series.add(serie);
        }
        serieHelper.removeSerie(series, dwfFacade);
    }

    public static void atualizaHistoricoDeleteSerieGlobal(DynamicVO serieVO) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO itemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[]{serieVO.asBigDecimal("NUNOTA"), serieVO.asBigDecimal("SEQUENCIA")});

        DynamicVO cabVO = itemVO.asDymamicVO("CabecalhoNota");
        DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

        String tipMov = cabVO.asString("TIPMOV");
        String serie = serieVO.asString("SERIE");

        // Flags set by the note-cancel, note-delete and denied-note adjustment flows; an absent
        // property counts as not set.
        boolean cancelando = "S".equals(JapeSession.getProperty("br.com.meldaria.mgecom.centralnotas.NotaSendoCancelada"));
        boolean excluindo = "S".equals(JapeSession.getProperty("br.com.meldaria.mgecom.centralnotas.NotaSendoExcluida"));
        boolean ajusteNotaDenegada = "S".equals(JapeSession.getProperty("br.com.meldaria.mgecom.centralnotas.ajuste.nota.denegada"));
        String ocorrencia = null;
        // Current status of the serial; it only tells a serial still awaiting conference (A) apart
        // from one already processed, and is then overwritten with the status to record.
        DynamicVO statusSerieVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("StatusSerie", new Object[]{serie});
        String status = statusSerieVO.asString("STATUS");
        BigDecimal nuNota = itemVO.asBigDecimal("NUNOTA");
        BigDecimal seqNota = itemVO.asBigDecimal("SEQUENCIA");

        if (ehNotaCompra(tipMov, topVO)) {//Compra
            ocorrencia = CANC_GERACAO_NUMERO;

            status = INUTILIZADO;
            nuNota = null;
            seqNota = null;
        } else if (ehNotaCompraTransf(tipMov, topVO) || ehNotaDevolucaoVendaTransf(tipMov, topVO)) {
			/* Compra por Transferência ou Devolução de Venda por Transferência */
            if (cancelando) {
                ocorrencia = CANCELAMENTO_NOTA;
            } else if (excluindo) {
                // Deleting a note while the serial still awaits conference is recorded as
                // cancelling the typed number, since the serial never moved; otherwise as a note
                // deletion.
                if (AGUARDANDO_CONFERENCIA.equals(status)) {
                    ocorrencia = CANCELAMENTO_DIGITO_NUMERO;
                } else {
                    ocorrencia = EXCLUSAO_NOTA;
                }
            } else {
                // Neither flag set means a single serial was taken off the item, so the history
                // row is written without note references.
                ocorrencia = CANCELAMENTO_DIGITO_NUMERO;
                nuNota = null;
                seqNota = null;
            }

            status = EM_TRANSITO;
        } else if (ehNotaDevolucaoCompra(tipMov, topVO) || ehNotaDevolucaoCompraTransf(tipMov, topVO)) {//Devolução de.Compra ou Devolução por Transferência
            if (cancelando) {
                ocorrencia = CANCELAMENTO_NOTA;
            } else if (excluindo) {
                if (AGUARDANDO_CONFERENCIA.equals(status)) {
                    ocorrencia = CANCELAMENTO_DIGITO_NUMERO;
                } else {
                    ocorrencia = EXCLUSAO_NOTA;
                }
            } else {
                ocorrencia = CANCELAMENTO_DIGITO_NUMERO;
                nuNota = null;
                seqNota = null;
            }

            status = EM_ESTOQUE;
        } else if (ehNotaVenda(tipMov, topVO) || ehNotaVendaTransf(tipMov, topVO)) {//Venda ou Venda por Transferência
            if (cancelando) {
                ocorrencia = CANCELAMENTO_NOTA;
            } else if (excluindo) {
                if (AGUARDANDO_CONFERENCIA.equals(status)) {
                    // For sales the pending case undoes a suggestion rather than a typed number.
                    ocorrencia = CANCELAMENTO_SUGESTAO;
                } else {
                    ocorrencia = EXCLUSAO_NOTA;
                }
            } else {
                ocorrencia = CANCELAMENTO_SUGESTAO;
                nuNota = null;
                seqNota = null;
            }

            status = EM_ESTOQUE;
        } else if (ehNotaDevolucaoVenda(tipMov, topVO)) {// Devolução de Venda
            if (cancelando) {
                ocorrencia = CANCELAMENTO_NOTA;
            } else if (excluindo) {
                if (AGUARDANDO_CONFERENCIA.equals(status)) {
                    ocorrencia = CANCELAMENTO_DIGITO_NUMERO;
                } else {
                    ocorrencia = EXCLUSAO_NOTA;
                }
            } else {
                ocorrencia = CANCELAMENTO_DIGITO_NUMERO;
                nuNota = null;
                seqNota = null;
            }

            // Undoing a sales return puts the serial back to expedited.
            status = EXPEDIDO;
        }

        //Movimentações sem ocorrência definida não geram histórico
        if (ocorrencia != null) {
            // The denied-note adjustment overrides only the occurrence text; the status chosen
            // above is kept. For instance a sale item deleted while its serial is in S records
            // EXCLUSAO_NOTA with status E and the note kept.
            if (ajusteNotaDenegada) {
                ocorrencia = AJUSTE_NOTA_DENEGADA;
            }
            gerarHistorioSerie(serie, itemVO.asBigDecimal("CODPROD"), nuNota, seqNota, ocorrencia, status);
        }
    }

    /**
     * Checks a serial being attached to an item and records the attach with status A and the
     * item's note references. Purchases get GERACAO_NUMERO and sales or sales transfers
     * SUGESTAO_NUMERO without checks; typed serials must be in the status the movement takes them
     * from: T for transfer purchases and transfer sales returns, E for purchase returns, X for
     * sales returns. Transfer kinds also go through validaNroSerieGlobal. A failed status check is
     * thrown after the branch, before any history is written.
     */
    public static void validaPostSerieGlobal(DynamicVO serieVO) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO itemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[]{serieVO.asBigDecimal("NUNOTA"), serieVO.asBigDecimal("SEQUENCIA")});

        DynamicVO cabVO = itemVO.asDymamicVO("CabecalhoNota");
        DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

        String tipMov = cabVO.asString("TIPMOV");
        String serie = serieVO.asString("SERIE");
        BigDecimal codprod = itemVO.asBigDecimal("CODPROD");

        String ocorrencia = null;
        String msgErro = null;

        if (ehNotaCompra(tipMov, topVO)) {//Compra
            ocorrencia = GERACAO_NUMERO;
        } else if (ehNotaVenda(tipMov, topVO) || ehNotaVendaTransf(tipMov, topVO)) {
            ocorrencia = SUGESTAO_NUMERO;
        } else if (ehNotaCompraTransf(tipMov, topVO)) {//Compra por Transferência
            // validaStatusAtual returns false for a serial with no StatusSerie row, so unknown
            // serials fail here too.
            if (!validaStatusAtual(serie, EM_TRANSITO)) {
                msgErro = "Para notas de compra com TOP que utilize " + "transferência de produtos com série global,"
                        + " é necessário selecionar uma série que esteja em trânsito.";
            } else {
                validaNroSerieGlobal(serie, codprod);
                ocorrencia = DIGITACAO_NUMERO;
            }
        } else if (ehNotaDevolucaoCompra(tipMov, topVO) || ehNotaDevolucaoCompraTransf(tipMov, topVO)) {//Devolução de.Compra
            if (!validaStatusAtual(serie, EM_ESTOQUE)) {
                msgErro = "Para notas de devolução de compra de produtos" + " com série global, "
                        + "é necessário selecionar uma série que esteja em estoque.";
            } else {
                ocorrencia = DIGITACAO_NUMERO;// Produtos digitados, então devemos gerar um histórico como DIGITAÇÃO de Número
            }
        } else if (ehNotaDevolucaoVenda(tipMov, topVO) || ehNotaDevolucaoCompraTransf(tipMov, topVO)) {//Devolução de Venda
            if (!validaStatusAtual(serie, EXPEDIDO)) {
                msgErro = "Para notas de devolução de venda de produtos" + " com série global, "
                        + "é necessário selecionar uma série que esteja expedida.";
            } else {
                ocorrencia = DIGITACAO_NUMERO;// Produtos digitados, então devemos gerar um histórico como DIGITAÇÃO de Número
            }
        } else if (ehNotaDevolucaoVendaTransf(tipMov, topVO)) {//Devolução de Venda por Transferência
            if (!validaStatusAtual(serie, EM_TRANSITO)) {
                msgErro = "Para notas de devolução de venda por " + "transferência de produtos com série global, "
                        + "é necessário selecionar uma série que esteja em trânsito.";
            }

            validaNroSerieGlobal(serie, codprod);
            ocorrencia = DIGITACAO_NUMERO;// Produtos digitados, então devemos gerar um histórico como DIGITAÇÃO de Número
        }

        if (msgErro != null) {
            throw new IllegalArgumentException(msgErro);
        }

        //Movimentações sem ocorrência definida não geram histórico
        if (ocorrencia != null) {
            // Every attached serial starts in A (awaiting conference), whatever the kind.
            gerarHistorioSerie(serie, itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"), ocorrencia, AGUARDANDO_CONFERENCIA);
        }
    }

    /**
     * Rejects a serial already linked in SerieProduto to a different product: it finds rows with
     * this SERIE and another CODPROD and throws an exception listing their product codes, e.g.
     * [17].
     */
    private static void validaNroSerieGlobal(String serie, BigDecimal codprod) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

        FinderWrapper finder = new FinderWrapper("SerieProduto", " this.SERIE = ? AND this.CODPROD <> ?", new Object[]{serie, codprod});

        Collection<DynamicVO> series = dwfFacade.findByDynamicFinderAsVO(finder);

        if (!series.isEmpty()) {
            Collection<BigDecimal> lisCodProd = new ArrayList<BigDecimal>();
            for (DynamicVO ser : series) {
                lisCodProd.add(ser.asBigDecimal("CODPROD"));
            }

            if (!lisCodProd.contains(codprod)) {
                throw new Exception("Número de Série " + serie + ", já foi utilizado para o produto " + lisCodProd.toString());
            }
        }
    }

    /**
     * Same check with equality: true when no counted serial of the note is in status.
     */
    public static boolean validaStatusSeriesNota(String status, BigDecimal nunota) throws Exception {
        return validaStatusSeriesNota(status, nunota, false);
    }

    public static boolean validaStatusSeriesNota(String status, BigDecimal nunota, boolean diferente) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql query = new NativeSql(jdbc);
            query.appendSql(" SELECT 1 ");
            query.appendSql(" FROM ");
            query.appendSql("	TGFSSE ");
            query.appendSql(" WHERE ");
            query.appendSql("	STATUS ");
            // Only the operator is spliced into the SQL text; the status value itself stays a
            // bound parameter.
            if (diferente) {
                query.appendSql(" <> ");
            } else {
                query.appendSql(" = ");
            }
            query.appendSql("	:STATUS ");
            query.appendSql(" AND NUNOTA = :NUNOTA ");
            query.appendSql(" AND STATUS NOT IN ('I','B') ");

            query.setNamedParameter("STATUS", status);
            query.setNamedParameter("NUNOTA", nunota);

            ResultSet rset = query.executeQuery();

            return !rset.next();
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    public static void gerarHistoricoConfirmarNota(DynamicVO cabVO, String ocorrencia, String status) throws Exception {
        // Confirmation is refused while any serial of the note is still in A.
        boolean podeConfirmarNota = validaStatusSeriesNota(AGUARDANDO_CONFERENCIA, cabVO.asBigDecimal("NUNOTA"));

        if (!podeConfirmarNota) {
            throw new IllegalArgumentException("Antes de confirmar a nota "

                    + "é necessário conferir todos os itens com série global.");
        }

        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

        // One history row per serial of each global-serial item, all with the caller's occurrence
        // and status and the item's note references.
        Collection<DynamicVO> itens = (Collection<DynamicVO>) cabVO.asCollection("ItemNota");
        for (DynamicVO itemVO : itens) {
            if (produtoUsaSerieGlobal(itemVO.asDymamicVO("Produto"))) {
                FinderWrapper finder = new FinderWrapper("SerieProduto", " this.NUNOTA = ? AND this.SEQUENCIA = ? ", new Object[]{itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA")});
                finder.setMaxResults(-1);

                Collection<DynamicVO> series = dwfFacade.findByDynamicFinderAsVO(finder);

                for (DynamicVO serie : series) {
                    gerarHistorioSerie(serie.asString("SERIE"), itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"), ocorrencia, status);
                }
            }
        }
    }

    /**
     * Reads the global-serial system parameter; because of the cast and auto-unboxing, a null
     * parameter value ends in NullPointerException.
     */
    public static boolean usaSerieGlobal() throws Exception {
        Boolean usaSerieGlobal = (Boolean) MGECoreParameter.getParameter("mge.utiliza.numero.serie.global");

        return usaSerieGlobal;
    }

    /**
     * Serials can be edited by hand unless all three hold: the parameter is on, the product uses
     * global serials, and the TOP is a purchase, sale, sale transfer or order (P), whose serials
     * are generated or suggested. Example: a purchase TOP for a global-serial product gives false.
     * TIPMOV is read from topVO here, not from the header.
     */
    public static boolean podeEditarSerie(DynamicVO produtoVO, DynamicVO topVO) throws Exception {
        String tipMov = topVO.asString("TIPMOV");

        return !usaSerieGlobal() || !produtoUsaSerieGlobal(produtoVO) || (!ehNotaCompra(tipMov, topVO) && !ehNotaVenda(tipMov, topVO) && !ehNotaVendaTransf(tipMov, topVO) && !ehPedidoVenda(tipMov));
    }

    /**
     * Only the exact value S counts; null or any other value means no global serial.
     */
    public static boolean produtoUsaSerieGlobal(DynamicVO produtoVO) throws Exception {
        return "S".equals(produtoVO.asString("VALCBGLOBAL"));
    }

    /**
     * True only when a StatusSerie row exists for the serial and its STATUS equals status; a
     * FinderException (no such row) gives false, other exceptions propagate. status must not be
     * null.
     */
    public static boolean validaStatusAtual(String serie, String status) throws Exception {
        try {
            DynamicVO statusSerie = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("StatusSerie", serie);
            return status.equals(statusSerie.asString("STATUS"));
        } catch (FinderException e) {
            return false;
        }
    }

    /**
     * Splits a wildcard-location item by where its serials actually are. Available serials, up to
     * qtdNegociada (the full negotiated quantity), are grouped by location in ascending order. The
     * first location reuses the original item, every further one gets a clone via
     * quebrarItemPorLocal, and each item then receives its location's serials. Example: quantity 5
     * with 3 serials at location 10 and 2 at 20 leaves the original item at 10 with quantity 3 and
     * adds an item at 20 with quantity 2.
     */
    private static void tratarLocalCuringa(DynamicVO itemVO, ControleSerieHelper serieHelper, int qtdNegociada, BigDecimal codLocalCuringa) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbc = null;
        try {
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            // getSeriesPorLocal reads through this session; the session is closed in finally.
            Map<BigDecimal, Map<String, String>> locais = getSeriesPorLocal(jdbc, itemVO, qtdNegociada);
            //Soma das séries encontradas, usada para validar a quantidade negociada
            int qtdNegTotal = 0;
            //Indica se foram criados novos itens, para que a tela de itens seja atualizada
            boolean temNovosItens = false;
            boolean usaSerieFabricante = MGECoreParameter.getParameterAsBoolean("com.produto.usa.nro.serie.fabricante");
            // Entity of the original item; it is non-null only for the first location and is set
            // to null afterwards, so later locations create new items.
            PersistentLocalEntity itemEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[]{itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA")});
            if (usaSerieFabricante) {
                usaSerieFabricante = itemVO.asBoolean("Produto.USASERIEFAB");
            }
            Iterator<Map.Entry<BigDecimal, Map<String, String>>> ite = locais.entrySet().iterator();
            while (ite.hasNext()) {
                Map.Entry<BigDecimal, Map<String, String>> entry = ite.next();
                BigDecimal codLocal = entry.getKey();
                Map<String, String> series = entry.getValue();
                int qtdSeriesPorLocal = series.size();
                // Serials found in the wildcard location itself abort the whole split; locations
                // are compared by int value.
                if (codLocal.intValue() == codLocalCuringa.intValue()) {
                    throw new Exception(String.format("As séries encontradas estão "
                            + "cadastradas com o local %s que está configurado como curinga.\n"
                            + "Não é possível utilizar este local como curinga, "
                            + "pois o local curinga não pode ser utilizado "
                            + "para armazenar produtos controlados por série.", codLocalCuringa));
                }

                // Running total of serials placed, checked against qtdNegociada after the loop.
                qtdNegTotal += qtdSeriesPorLocal;
                if (itemEntity != null) {
                    //O primeiro local reaproveita o item original
                    DynamicVO itemNotaVO = (DynamicVO) itemEntity.getValueObject();
                    // The original item's old serial links are deleted before its quantity is cut
                    // to this location's count, so only this location's serials end up linked to
                    // it.
                    dwfEntityFacade.removeByCriteria(new FinderWrapper("SerieProduto",
                            "this.NUNOTA = ? AND this.SEQUENCIA = ? ", new Object[]{
                            itemNotaVO.asBigDecimal("NUNOTA"), itemNotaVO.asBigDecimal("SEQUENCIA")
                    }));
                    itemNotaVO.setProperty("CODLOCALORIG", codLocal);
                    itemNotaVO.setProperty("QTDNEG", BigDecimal.valueOf(qtdSeriesPorLocal));
                    CentralItemNota centralItemNotaInst = new CentralItemNota();
                    // Recalculates dependent values for the new QTDNEG before the value object is
                    // saved back to the entity.
                    centralItemNotaInst.recalcularValores("QTDNEG", itemNotaVO.asBigDecimal("QTDNEG").toString(), itemNotaVO, itemNotaVO.asBigDecimal("NUNOTA"));
                    itemEntity.setValueObject((EntityVO) itemNotaVO);
                    itemEntity = null;
                } else {
                    DynamicVO itemNotaVO = quebrarItemPorLocal(itemVO, codLocal, BigDecimal.valueOf(qtdSeriesPorLocal));
                    // From here on incluiSerie targets the new item; the first location used the
                    // helper passed in, built from the original item.
                    serieHelper = new ControleSerieHelper(itemNotaVO);
                    temNovosItens = true;
                }
                serieHelper.incluiSerie(series, dwfEntityFacade);
            }
            // Runs after all splitting and names no location in its message.
            validaQuantidadeSeries(itemVO, qtdNegTotal, qtdNegociada, null);
            if (temNovosItens) {
                // Tells the client to reload the item grid, only when extra items were created.
                ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecom.central.itens.refresh.itens", new Element("ignored"));
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Sugere séries em estoque para o item. Quando o local de origem do item é o local
     * curinga, as séries são distribuídas por local.
     */
    public static void sugerirNumerosSeries(DynamicVO itemVO, int qtdSeries, double qtdNeg) throws Exception {
        // Truncates the quantity, so 3.7 asks for 3 serials.
        int qtdNegociada = (int) qtdNeg;

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        ControleSerieHelper serieHelper = new ControleSerieHelper(itemVO);
        if (!serieHelper.podeAlterarNF(AuthenticationInfo.getCurrent().getUserID(), dwfEntityFacade)) {
            throw new MGEModelException("Sem permissão para alterar esta nota.");
        }

        // Location configured as the wildcard for order entry; null means no wildcard handling.
        BigDecimal codLocalCuringa = (BigDecimal) MGECoreParameter.getParameter(
                "com.produto.local.curinga.para.lancamento.pedido"
        );

        // The wildcard path is taken only when the parameter is set and the item's nonzero origin
        // location equals it.
        if ((codLocalCuringa != null)
                && (itemVO.asInt("CODLOCALORIG") != 0)
                && (codLocalCuringa.intValue() == itemVO.asInt("CODLOCALORIG"))) {
            tratarLocalCuringa(itemVO, serieHelper, qtdNegociada, codLocalCuringa);
        } else {
            // Normal path: asks only for the shortfall (negotiated quantity minus serials already
            // present) from the item's origin location; origin 0 means any location.
            Map<String, String> series = getProximoSugestaoSerie(itemVO, qtdNegociada - qtdSeries, itemVO.asBigDecimalOrZero("CODLOCALORIG"));
            serieHelper.incluiSerie(series, dwfEntityFacade);
        }
    }

    /**
     * Busca séries disponíveis e as agrupa em um mapa cuja chave é o local
     * e o valor é um mapa das séries desse local.
     */
    public static Map<BigDecimal, Map<String, String>> getSeriesPorLocal(JdbcWrapper jdbc,
                                                                         DynamicVO itemVO, int qtdNeg) throws Exception {
        // Declared outside try so finally can release it; stays null unless manufacturer serials
        // are enabled for this product.
        NativeSql sqlSerieFabricante = null;
        try {
            NativeSql query = new NativeSql(jdbc);

            // Não permite mais de uma sugestão de séries por vez
            TXLock.getSingleton()
                    .lockResource(NumeroSerieGlobalHelper.class.getName() + "lock-serie-local");

            // No location filter: candidates come from every eligible location, ordered by serial.
            montaQuerySerie(query, itemVO, null);
            // Caps the result at qtdNeg rows, so at most that many serials are spread across
            // locations.
            query.setMaxRows(qtdNeg);
            ResultSet rset = query.executeQuery();

            boolean usaSerieFabricante = MGECoreParameter.getParameterAsBoolean("com.produto.usa.nro.serie.fabricante");
            if (usaSerieFabricante && itemVO.asBoolean("Produto.USASERIEFAB")) {
                sqlSerieFabricante = getSqlSerieFabricante(jdbc, itemVO.asBigDecimal("CODPROD"));
            }

            // TreeMap orders locations ascending, so tratarLocalCuringa gives the lowest location
            // code to the original item; each inner LinkedHashMap keeps the serial order of the
            // query.
            Map<BigDecimal, Map<String, String>> locais = new TreeMap<BigDecimal, Map<String, String>>();

            while (rset.next()) {
                BigDecimal codLocal = rset.getBigDecimal("LOCAL");
                String serie = rset.getString("SERIE");

                String serieFab = null;
                if (sqlSerieFabricante != null) {
                    // One reusable statement, with CODPROD bound once, is re-executed per serial;
                    // the manufacturer serial stays null when TGFSER has no row.
                    sqlSerieFabricante.setNamedParameter("SERIE", serie);
                    ResultSet rs = sqlSerieFabricante.executeQuery();
                    if (rs.next()) {
                        serieFab = rs.getString(1);
                    }
                    rs.close();
                }

                if (locais.containsKey(codLocal)) {
                    Map<String, String> series = locais.get(codLocal);
                    series.put(serie, serieFab);
                } else {
                    Map<String, String> series = new LinkedHashMap<String, String>();
                    series.put(serie, serieFab);
                    locais.put(codLocal, series);
                }
            }
            return locais;
        } finally {
            // Only the manufacturer statement is released here; the session belongs to the caller.
            NativeSql.releaseResources(sqlSerieFabricante);
        }
    }

    /**
     * Returns up to qtdSeries in-stock serials of the item's product and company, lowest first and
     * optionally limited to codLocal, each mapped to its manufacturer serial or null. Blank SERIE
     * values are skipped, and if fewer than qtdSeries remain validaQuantidadeSeries throws, e.g.
     * asking for 4 and finding 3 reports one missing. The suggestion lock is taken before the try.
     */
    public static Map<String, String> getProximoSugestaoSerie(DynamicVO itemVO, int qtdSeries, BigDecimal codLocal) throws Exception {
        JdbcWrapper jdbc = null;
        Map<String, String> series = null;
        BigDecimal codProd = itemVO.asBigDecimal("CODPROD");

        NativeSql sqlSerieFabricante = null;
        // Não permite mais de uma sugestão por vez
        TXLock.getSingleton().lockResource(NumeroSerieGlobalHelper.class.getName() + "lock-serie");

        try {
            series = new LinkedHashMap<String, String>();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            jdbc = dwfEntityFacade.getJdbcWrapper();
            NativeSql query = new NativeSql(jdbc);
            montaQuerySerie(query, itemVO, codLocal);

            query.setMaxRows(qtdSeries);

            ResultSet rset = query.executeQuery();

            boolean usaSerieFabricante = MGECoreParameter.getParameterAsBoolean("com.produto.usa.nro.serie.fabricante");
            // The manufacturer statement is prepared whenever the parameter is on but used only
            // when the product also has USASERIEFAB; finally releases it either way.
            if (usaSerieFabricante) {
                DynamicVO prodVO = itemVO.asDymamicVO("Produto");
                usaSerieFabricante = prodVO.asBoolean("USASERIEFAB");
                sqlSerieFabricante = getSqlSerieFabricante(jdbc, codProd);
            }

            while (rset.next()) {
                String serie = rset.getString("SERIE");
                if (StringUtils.getEmptyAsNull(serie) != null) {
                    String serieFab = null;
                    if (usaSerieFabricante) {
                        sqlSerieFabricante.setNamedParameter("SERIE", serie);
                        ResultSet rs = sqlSerieFabricante.executeQuery();
                        if (rs.next()) {
                            serieFab = rs.getString(1);
                        }
                        rs.close();
                    }
                    series.put(serie, serieFab);
                }
            }

            // Counts only the non-blank serials actually kept.
            validaQuantidadeSeries(itemVO, series.size(), qtdSeries, codLocal);

            return series;
        } finally {
            NativeSql.releaseResources(sqlSerieFabricante);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Builds a reusable lookup of the manufacturer serial for one product; callers bind SERIE
     * before each execution and release it with NativeSql.releaseResources. At most one row is
     * read.
     */
    private static NativeSql getSqlSerieFabricante(JdbcWrapper jdbc, BigDecimal codProd) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        sql.setReuseStatements(true);
        sql.appendSql(" SELECT SERIEFAB ");
        sql.appendSql(" FROM TGFSER ");
        sql.appendSql(" WHERE CODPROD = :CODPROD");
        sql.appendSql("   AND SERIE = :SERIE");
        sql.setNamedParameter("CODPROD", codProd);
        sql.setMaxRows(1);
        return sql;
    }

    /**
     * Throws when fewer serials were found than needed, naming the shortfall, product, company
     * and, when codLocal is nonzero, the location. Example: qtdNegociada 5 and qtdSeries 3 give
     * "Faltam 2 séries". Equal or larger counts return silently.
     */
    private static void validaQuantidadeSeries(DynamicVO itemVO, int qtdSeries, int qtdNegociada,
                                               BigDecimal codLocal) {
        if (qtdSeries < qtdNegociada) {
            String descrProd = itemVO.asString("Produto.DESCRPROD");
            String nomeEmpresa = itemVO.asString("Empresa.NOMEFANTASIA");
            String msgLocal = "";
            BigDecimal codProd = itemVO.asBigDecimal("CODPROD");
            BigDecimal codEmp = itemVO.asBigDecimal("CODEMP");

            if ((codLocal != null) && (codLocal.intValue() != 0)) {
                String descrLocal = itemVO.asString("LocalFinanceiro.DESCRLOCAL");
                msgLocal = String.format(", Local \"%s - %s\"", codLocal, descrLocal);
            }

            throw new IllegalArgumentException(
                    String.format("Faltam %d séries disponíveis para produto "
                                    + "\"%s - %s\" %s e Empresa \"%s - %s\"",
                            (qtdNegociada - qtdSeries), codProd, descrProd,
                            msgLocal, codEmp, nomeEmpresa)
            );
        }
    }

    /**
     * Creates a new item on the same note as a copy of itemVO with another origin location and
     * quantity, and returns the persisted value object. The key and SEQUENCIA are cleared so the
     * original item's key is not carried into createEntity.
     */
    public static DynamicVO quebrarItemPorLocal(DynamicVO itemVO, BigDecimal newLocal, BigDecimal newQtd)
            throws Exception {

        DynamicVO newItemVO = itemVO.buildClone();
        newItemVO.setPrimaryKey(null);
        newItemVO.setProperty("SEQUENCIA", null);
        newItemVO.setProperty("CODLOCALORIG", newLocal);
        newItemVO.setProperty("QTDNEG", newQtd);

        CentralItemNota centralItemNotaInst = new CentralItemNota();
        // recalcularValores gets the field name, the original item's QTDNEG as text, the clone and
        // the note number; the clone's values are recalculated before it is created.
        centralItemNotaInst.recalcularValores("QTDNEG", itemVO.asBigDecimal("QTDNEG")
                .toString(), newItemVO, itemVO.asBigDecimal("NUNOTA"));

        PersistentLocalEntity persistentItemNota = EntityFacadeFactory.getDWFFacade()
                .createEntity("ItemNota", (EntityVO) newItemVO);

        return (DynamicVO) persistentItemNota.getValueObject();
    }

    /**
     * Looks up the in-stock location of one serial for a product and company with the same filters
     * as suggestion (status E, positive stock, location without independent stock); returns null
     * when the serial is not found there. Only the first row is read.
     */
    public static BigDecimal getLocalOrigemSerie(String serie, BigDecimal codProd, BigDecimal codEmp) throws Exception {
        BigDecimal codLocal = null;
        JdbcWrapper jdbcWrapper = null;

        try {
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbcWrapper);
            montaQuerySerie(sql, codProd, codEmp, null, serie);
            ResultSet rs = sql.executeQuery();

            if (rs.next()) {
                codLocal = rs.getBigDecimal("LOCAL");
            }
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }

        return codLocal;
    }

    /**
     * Item-based form: product and company come from the item, with no single-serial filter.
     */
    private static void montaQuerySerie(NativeSql query, DynamicVO itemVO, BigDecimal codLocal) {
        montaQuerySerie(query, itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("CODEMP"), codLocal, null);
    }

    /**
     * Appends the candidate query and binds its parameters: serials in status E whose VGFSER row
     * has positive stock for the product and company at a location with VALESTINDEP N. A nonzero
     * codLocal restricts to that location. Without serie, damaged serials (AVARIADO S) are
     * excluded and rows are ordered; with serie, only that serial is matched.
     */
    private static void montaQuerySerie(NativeSql query, BigDecimal codProd, BigDecimal codEmp, BigDecimal codLocal, String serie) {
        query.appendSql(" SELECT");
        query.appendSql("	SSE.SERIE AS SERIE, ");
        query.appendSql("	SER.CODLOCAL AS LOCAL ");
        query.appendSql(" FROM ");
        query.appendSql("	TGFSSE SSE, ");
        query.appendSql("	VGFSER SER, ");
        query.appendSql("	TGFLOC LOC ");
        query.appendSql(" WHERE ");
        query.appendSql("	SSE.SERIE = SER.SERIE ");
        query.appendSql("   AND SER.ATUAlESTOQUE > 0");
        query.appendSql("   AND SSE.STATUS = :STATUS ");
        query.appendSql("   AND SER.CODPROD = :CODPROD ");
        query.appendSql("   AND SER.CODEMP = :CODEMP ");
        query.appendSql("   AND LOC.CODLOCAL = SER.CODLOCAL ");
        query.appendSql("   AND LOC.VALESTINDEP = 'N' ");

        if ((codLocal != null) && (codLocal.intValue() != 0)) {
            query.appendSql("   AND SER.CODLOCAL = :CODLOCAL ");
            query.setNamedParameter("CODLOCAL", codLocal);
        }

        if (serie == null) {
            query.appendSql("   AND NOT EXISTS(SELECT 1 ");
            query.appendSql("              FROM TGFSER SERIE ");
            query.appendSql("              WHERE SERIE.AVARIADO = 'S' ");
            query.appendSql("                AND SERIE.SERIE = SER.SERIE)");
            // Ordering by the first column (the serial) makes suggestions take the lowest serials
            // first, so the setMaxRows cap in callers keeps those.
            query.appendSql(" ORDER BY 1 ");
        } else {
            query.appendSql("   AND SER.SERIE = :SERIE ");
            query.setNamedParameter("SERIE", serie);
        }
        query.setNamedParameter("STATUS", EM_ESTOQUE);
        query.setNamedParameter("CODPROD", codProd);
        query.setNamedParameter("CODEMP", codEmp);
    }

    /**
     * Detaches serials until the item has qtdNeg of them, taking from the end of the alphabetical
     * order and skipping any serial currently in C. Example: serials A to E, qtdNeg 3 and D in C:
     * E is removed (4 left), D skipped, C removed (3 left). The caller's list is sorted in place.
     */
    public static void removerQuantidadeSeries(DynamicVO itemVO, int qtdSeries, double qtdNeg, List<DynamicVO> seriesVO, String tipMov, DynamicVO topVO)
            throws Exception {
        // Uses the item's current QTDNEG, not the qtdNeg argument, when checking that processed
        // serials do not exceed the quantity.
        validaSeriesConfirmadas(itemVO, itemVO.asBigDecimal("QTDNEG").doubleValue(), tipMov, topVO);

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        /*
         * Ordena a lista de séries por ordem alfabética, para que possamos
         * começar a remover as séries do final para o início (Ex.: A, B, C,... Z)
         */
        Collections.sort(seriesVO, new Comparator<DynamicVO>() {
            // Plain String comparison, so the order is lexicographic rather than numeric.
            @Override
            public int compare(DynamicVO vo1, DynamicVO vo2) {
                return vo1.asString("SERIE").compareTo(vo2.asString("SERIE"));
            }
        });

        Set<String> series = new HashSet<String>();

        // i walks the sorted list from its last element downward once per iteration, while
        // qtdSeries drops only on actual removals.
        int i = qtdSeries;
        while (qtdSeries > qtdNeg) {
            String serie = seriesVO.get((i - 1)).asString("SERIE");
            boolean podeRemover = !validaStatusAtual(serie, CONFERIDO);// se o status da série é conferida, não pode ser removida

            if (podeRemover) {
                qtdSeries--;
                series.add(serie);
            }

            i--;
        }

        ControleSerieHelper serieHelper = new ControleSerieHelper(itemVO);
        // The collected serials are removed in one call after the loop.
        serieHelper.removeSerie(series, dwfEntityFacade);
    }

    /**
     * Stops at the first item whose product uses global serials; a note without items gives false.
     */
    public static boolean notaPossuiProdutosComSerieGlobal(DynamicVO cabVO) throws Exception {
        Collection<DynamicVO> itens = (Collection<DynamicVO>) cabVO.asCollection("ItemNota");
        boolean result = false;
        for (DynamicVO itemVO : itens) {
            if (produtoUsaSerieGlobal(itemVO.asDymamicVO("Produto"))) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Verificar se o número de série informado não esteja pendente para outro item
     */
    public static void validarSeriePendente(DynamicVO itemVO) throws Exception {
        // Only items with a reserved serial (NRSERIERESERVA not blank) are checked.
        String serieEspecifica = itemVO.asString("NRSERIERESERVA");
        if (StringUtils.getEmptyAsNull(serieEspecifica) != null) {
            // Matches pending items (PENDENTE S) reserving the same serial on any other note, or
            // on the same note at another sequence, so the item itself never matches.
            FinderWrapper finder = new FinderWrapper("ItemNota",
                    " this.NRSERIERESERVA = ? AND this.PENDENTE = 'S' "
                            + "AND (this.NUNOTA <> ? OR (this.NUNOTA = ? AND this.SEQUENCIA <> ? ))",
                    new Object[]{
                            serieEspecifica, itemVO.asBigDecimal("NUNOTA"),
                            itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA")
                    }
            );

            Collection<DynamicVO> itensVO = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
            if (!itensVO.isEmpty()) {
                // The message names the note of the first match only.
                DynamicVO otherItemVO = (DynamicVO) itensVO.iterator().next();
                throw new Exception(String.format("Não é possível comercializar a série %s "
                        + "pois ela está reservada para o pedido %s.",
                        serieEspecifica, otherItemVO.asBigDecimal("NUNOTA")));
            }
        }
    }

    /**
     * Uses the item's own reserved serial, if any.
     */
    public static void ajustarSeries(DynamicVO itemVO) throws Exception {
        ajustarSeries(itemVO, itemVO.asString("NRSERIERESERVA"));
    }

    /**
     * Brings an item's serial links in line with its quantity, only for products using global
     * serials. Without a specific serial, and only for TOPs whose ATUALEST is E or B, a lower
     * quantity detaches surplus serials; otherwise purchases generate and sales or sales transfers
     * get suggestions, equal counts reaching that branch too. With a specific serial, the quantity
     * must be 1 and the serial in E, and the item's links are replaced by that serial for sales.
     */
    public static void ajustarSeries(DynamicVO itemVO, String serieEspecifica) throws Exception {
        DynamicVO prodVO = itemVO.asDymamicVO("Produto");
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        if (NumeroSerieGlobalHelper.produtoUsaSerieGlobal(prodVO)) {
            DynamicVO cabVO = itemVO.asDymamicVO("CabecalhoNota");
            DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
            String tipMov = cabVO.asString("TIPMOV");

            //Número de série específica não foi definida durante a inserção de um item na Nota ou alteração da quantidade negociada
            if (StringUtils.getEmptyAsNull(serieEspecifica) == null) {
                // Membership test in the literal E-B, so ATUALEST E or B passes.
                if ("E-B".indexOf(topVO.asString("ATUALEST")) > -1) {
                    List<DynamicVO> series = new ArrayList<DynamicVO>();

                    FinderWrapper finder = new FinderWrapper("SerieProduto", " this.NUNOTA = ? AND this.SEQUENCIA = ? ", new Object[]{itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA")});
                    finder.setMaxResults(-1);

                    Collection<DynamicVO> seriesVO = dwfEntityFacade.findByDynamicFinderAsVO(finder);

                    series.addAll(seriesVO);

                    // qtdSeries is the number of serials already linked; qtdNeg is the quantity
                    // now on the item.
                    int qtdSeries = series.size();
                    double qtdNeg = itemVO.asBigDecimal("QTDNEG").doubleValue();

                    if (qtdNeg < qtdSeries) {//Alteração da Quantidade para menor que a quantidade original do item
                        removerQuantidadeSeries(itemVO, qtdSeries, qtdNeg, series, tipMov, topVO);
                    } else {//Alteração de para Maior ou inclusão
                        if (NumeroSerieGlobalHelper.ehNotaCompra(tipMov, topVO)) {//Compra
                            gerarSequenciasSeries(itemVO, cabVO.asTimestamp("DTNEG"), qtdSeries, qtdNeg);
                        } else if (ehNotaVenda(tipMov, topVO) || ehNotaVendaTransf(tipMov, topVO)) {
                            sugerirNumerosSeries(itemVO, qtdSeries, qtdNeg);
                        }
                    }
                }
            } else {
                // Exact double comparison: 1.0 passes, while 2 or 0.5 fail.
                if (itemVO.asDouble("QTDNEG") != 1) {
                    throw new Exception("Ao comercializar uma série expcífica a quantidade negociada deve ser 1.");
                }

                if (!validaStatusAtual(serieEspecifica, EM_ESTOQUE)) {
                    throw new Exception(String.format("A série %s não se encontra em estoque e não é possível comercializá-la.", serieEspecifica));
                }

                ControleSerieHelper serieHelper = new ControleSerieHelper(itemVO);
                // Existing links are deleted for every kind, but the specific serial is linked
                // again only for sales or sales transfers on an E or B TOP.
                dwfEntityFacade.removeByCriteria(new FinderWrapper("SerieProduto", "this.NUNOTA = ? AND this.SEQUENCIA = ? ",
                        new Object[]{itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA")}));
                if (("E-B".indexOf(topVO.asString("ATUALEST")) > -1) && (ehNotaVenda(tipMov, topVO) || ehNotaVendaTransf(tipMov, topVO))) {
                    Map<String, String> series = new HashMap<String, String>();
                    String serieFab = null;
                    boolean usaSerieFabricante = MGECoreParameter.getParameterAsBoolean("com.produto.usa.nro.serie.fabricante");

                    if (usaSerieFabricante) {
                        if (prodVO.asBoolean("USASERIEFAB")) {
                            serieFab = getSerieFabricante(serieEspecifica, itemVO.asBigDecimal("CODPROD"));
                        }
                    }

                    series.put(serieEspecifica, serieFab);
                    serieHelper.incluiSerie(series, dwfEntityFacade);
                }
            }
        }
    }

    /**
     * One-shot manufacturer serial lookup on its own session; returns null when TGFSER has no row
     * for this product and serial.
     */
    private static String getSerieFabricante(String serie, BigDecimal codProd) throws Exception {
        JdbcWrapper jdbc = null;
        String serieFab = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            NativeSql sql = getSqlSerieFabricante(jdbc, codProd);
            sql.setNamedParameter("SERIE", serie);
            ResultSet rs = sql.executeQuery();
            if (rs.next()) {
                serieFab = rs.getString(1);
            }
            rs.close();
            NativeSql.releaseResources(sql);
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
        return serieFab;
    }

    /**
     * TIPMOV C without the TOP transfer flag: a regular purchase. Each pair below splits one
     * TIPMOV by TRANSFCBGLOBAL = S, so exactly one of the pair is true for that TIPMOV; a null
     * flag counts as not transfer.
     */
    public static boolean ehNotaCompra(String tipMov, DynamicVO topVO) {
        if ("C".equals(tipMov) && !"S".equals(topVO.asString("TRANSFCBGLOBAL"))) {
            return true;
        }

        return false;
    }

    /**
     * TIPMOV C on a TOP flagged for global-serial transfer.
     */
    public static boolean ehNotaCompraTransf(String tipMov, DynamicVO topVO) {
        if ("C".equals(tipMov) && "S".equals(topVO.asString("TRANSFCBGLOBAL"))) {
            return true;
        }

        return false;
    }

    /**
     * TIPMOV V without the transfer flag: a regular sale.
     */
    public static boolean ehNotaVenda(String tipMov, DynamicVO topVO) {
        if ("V".equals(tipMov) && !"S".equals(topVO.asString("TRANSFCBGLOBAL"))) {
            return true;
        }

        return false;
    }

    public static boolean ehNotaVendaTransf(String tipMov, DynamicVO topVO) {
        if ("V".equals(tipMov) && "S".equals(topVO.asString("TRANSFCBGLOBAL"))) {
            return true;
        }

        return false;
    }

    /**
     * Orders are TIPMOV P, independent of the TOP.
     */
    public static boolean ehPedidoVenda(String tipMov) {
        return "P".equals(tipMov);
    }

    /**
     * TIPMOV E is handled as a purchase return throughout this class.
     */
    public static boolean ehNotaDevolucaoCompra(String tipMov, DynamicVO topVO) {
        if ("E".equals(tipMov) && !"S".equals(topVO.asString("TRANSFCBGLOBAL"))) {
            return true;
        }

        return false;
    }

    public static boolean ehNotaDevolucaoCompraTransf(String tipMov, DynamicVO topVO) {
        if ("E".equals(tipMov) && "S".equals(topVO.asString("TRANSFCBGLOBAL"))) {
            return true;
        }

        return false;
    }

    /**
     * TIPMOV D is handled as a sales return throughout this class.
     */
    public static boolean ehNotaDevolucaoVenda(String tipMov, DynamicVO topVO) {
        if ("D".equals(tipMov) && !"S".equals(topVO.asString("TRANSFCBGLOBAL"))) {
            return true;
        }

        return false;
    }

    public static boolean ehNotaDevolucaoVendaTransf(String tipMov, DynamicVO topVO) {
        if ("D".equals(tipMov) && "S".equals(topVO.asString("TRANSFCBGLOBAL"))) {
            return true;
        }

        return false;
    }

    /**
     * A purchase whose TOP COMPLEMENTO is A.
     */
    public static boolean ehNotaCompraAjuste(String tipMov, DynamicVO topVO) {
        if (ehNotaCompra(tipMov, topVO) && "A".equals(topVO.asString("COMPLEMENTO"))) {
            return true;
        }

        return false;
    }

    public static boolean ehNotaVendaAjuste(String tipMov, DynamicVO topVO) {
        if (ehNotaVenda(tipMov, topVO) && "A".equals(topVO.asString("COMPLEMENTO"))) {
            return true;
        }

        return false;
    }

    /**
     * Since both C kinds and both D kinds are covered, this is true exactly for TIPMOV C or D.
     */
    public static boolean ehNotaEntrada(String tipMov, DynamicVO topVO) {
        if (!ehNotaCompra(tipMov, topVO) && !ehNotaCompraTransf(tipMov, topVO) && !ehNotaDevolucaoVenda(tipMov, topVO) && !ehNotaDevolucaoVendaTransf(tipMov, topVO)) {
            return false;
        }

        return true;
    }

    /**
     * Likewise true exactly for TIPMOV V or E.
     */
    public static boolean ehNotaSaida(String tipMov, DynamicVO topVO) {
        if (!ehNotaVenda(tipMov, topVO) && !ehNotaVendaTransf(tipMov, topVO) && !ehNotaDevolucaoCompra(tipMov, topVO) && !ehNotaDevolucaoCompraTransf(tipMov, topVO)) {
            return false;
        }

        return true;
    }
}
