/*
 * Computes pro-rata billing values for contract products, records as pendencies the gap between
 * values computed before and after an occurrence change, feeds those pendencies back into later
 * item and invoice values, and groups contracts into invoices. An instance owns four reusable
 * queries, opened in the constructor and closed by releaseResources, so callers create one, use it
 * and release it in a finally block. calcularValorProRataItem drives the core path:
 * carregarOcorrencias and carregarPrecos build situation periods and a linked price chain,
 * getTipoPreco classifies each price, and getIntervaloCalculo with ajustarFinalDoMes yields the
 * days charged at a daily rate. The static hooks verificarAtualizacaoPendencia and
 * atualizarPendenciaDeOcorrencia run before and after the same change in one session, passing the
 * earlier value through a session property.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Instances hold state: the queries reuse statements, two flags change how pendencies are applied,
 * and the simulation cache keeps settled amounts for the life of the instance, so simulated
 * settlements made through one instance are seen by its later calls.
 */
public class FaturamentoProRataHelpper {
    /**
     * Situation code of an active product; only occurrences in this situation are charged.
     */
    private static final String SITUACAO_ATIVO = "A";

    /**
     * Payment type codes; the reference methods shift the billing period by none, one period
     * forward or one back depending on which is set, and any other value raises an error.
     */
    private static final String TIPPAG_CORRENTE = "C";

    private static final String TIPPAG_VENCIDO = "V";

    private static final String TIPPAG_ANTECIPADO = "A";

    /**
     * Contract type code for yearly billing; "M" is the only other value isAnual accepts.
     */
    private static final String CONTRATO_ANUAL = "A";

    /**
     * Divisor for the daily price of a monthly contract, fixed at 30 whatever the month length: a
     * price of 90 gives 3 per day.
     */
    private static final int DIAS_MES = 30;

    /**
     * Divisor for the daily price of a yearly contract: a price of 730 gives 2 per day.
     */
    private static final int DIAS_ANO = 365;

    /**
     * Upper bound in calcularValorProRataItem: the closed-period multiplication applies only while
     * the month gap plus one stays below this.
     */
    private static final int MESES_ANO = 12;

    /**
     * Session key under which verificarAtualizacaoPendencia leaves a PendenciaInfo for
     * atualizarPendenciaDeOcorrencia.
     */
    private static final String PROP_PENDENCIA_INFO = "br.com.meldaria.mgeserv.pendencia.info";

    /**
     * Classification of a price against the analysis period, set by getTipoPreco: FECHADO charges
     * the full price once on monthly contracts, NAO_UTILIZADO skips the price, and the other two
     * are charged per day.
     */
    enum TipoPeriodo {
        FECHADO,
        PARCIALMENTE_FECHADO,
        ABERTO,
        NAO_UTILIZADO
    }

    /**
     * Loads situation change events of a contract product; read in carregarOcorrencias.
     */
    private NativeSql queOcorrencias;

    /**
     * Loads price references of a contract product; read by carregarPrecos.
     */
    private NativeSql quePreco;

    /**
     * Lists products of a contract in a period; column 1 is the product code used by
     * calcularTotalProRata.
     */
    private NativeSql queProdutosContrato;

    /**
     * Variant of the product query used by buildAgrupamentoFaturas, which also reads its
     * TOPFATURCON, SERFATURCON and CODPROD columns.
     */
    private NativeSql queProdutosContratoAgrupamento;

    /**
     * Read once at construction; when true, ajustarFinalDoMes drops a 31st from charged intervals.
     */
    private boolean isIgnorarDia31;

    /**
     * When true, calcularValorProRataItem returns the raw pro-rata value without absorbing stored
     * pendencies, so before and after comparisons are not altered by settlements.
     */
    private boolean isCalculoPendencia;

    /**
     * When true, incorporarPendenciasNoItem changes cached pendency VOs only and never writes them
     * back to their entities.
     */
    private boolean isSimulacaoPreco;

    /**
     * Formats used by atualizarObservacaoItem for short and year-long spans; instance fields
     * shared by every call on this helper.
     */
    SimpleDateFormat sdfDDMM;

    SimpleDateFormat sdfMMYY;

    /**
     * Keeps, per pendency key, the VO whose settled amount changes during simulations, so repeated
     * simulations on this instance see what earlier ones consumed.
     */
    CachePendenciaModificada cachePendencia = null;

    public FaturamentoProRataHelpper( JdbcWrapper jdbc )
        throws Exception {
        // Each query is opened here and kept for reuse, so every instance needs releaseResources
        // when done.
        this.queOcorrencias = new NativeSql( jdbc, getClass(), "FaturamentoProRataHelpper_queOcorrencias.sql" );
        this.queOcorrencias.setReuseStatements( true );
        this.quePreco = new NativeSql( jdbc, getClass(), "FaturamentoProRataHelpper_quePreco.sql" );
        this.quePreco.setReuseStatements( true );
        this.queProdutosContrato = new NativeSql( jdbc, getClass(), "FaturamentoProRataHelpper_queProdutosContrato.sql" );
        this.queProdutosContrato.setReuseStatements( true );
        this.queProdutosContratoAgrupamento = new NativeSql( jdbc );
        this.queProdutosContratoAgrupamento.setReuseStatements( true );
        // The grouping query starts as a copy of the product query's SQL text and then has
        // removeSQLComment applied with the PARA_AGRUPAMENTO label, so both come from one SQL
        // source and differ only by what that call changes.
        this.queProdutosContratoAgrupamento.appendSql( this.queProdutosContrato.getSqlBuf().toString() );
        this.queProdutosContratoAgrupamento.removeSQLComment( "PARA_AGRUPAMENTO" );
        this.isIgnorarDia31 = MGECoreParameter.getParameterAsBoolean( "serv.os.ignora.dia31.faturamento.contrato.prorata" );
        // Both flags start false, so a plain instance applies pendencies and persists their
        // settlement.
        this.isCalculoPendencia = false;
        this.isSimulacaoPreco = false;
        sdfDDMM = new SimpleDateFormat( "dd/MM" );
        sdfMMYY = new SimpleDateFormat( "MM/yyyy" );
        cachePendencia = new CachePendenciaModificada();
    }

    /**
     * Informa se o calculo é para uma pendencia
     * 
     * @param isCalculoPendencia
     */
    public void setCalculoPendencia( boolean isCalculoPendencia ) {
        // The two static pendency hooks set this to true on their own instances before
        // calculating.
        this.isCalculoPendencia = isCalculoPendencia;
    }

    /**
     * Informa se é uma simulação de preço
     * 
     * @param isSimulacaoPreco
     */
    public void setSimulacaoPreco( boolean isSimulacaoPreco ) {
        // Affects only incorporarPendenciasNoItem; set it before calculations whose pendency
        // settlement must not be persisted.
        this.isSimulacaoPreco = isSimulacaoPreco;
    }

    public void releaseResources() {
        // Releases the four reusable queries opened by the constructor.
        NativeSql.releaseResources( this.queOcorrencias );
        NativeSql.releaseResources( this.quePreco );
        NativeSql.releaseResources( this.queProdutosContrato );
        NativeSql.releaseResources( this.queProdutosContratoAgrupamento );
    }

    public static void releaseResources( FaturamentoProRataHelpper helpper ) {
        // Null check lets finally blocks release a helper whose construction failed before
        // assignment.
        if ( helpper != null ) {
            helpper.releaseResources();
        }
    }

    /**
     * Retorna o valor pro-rata de um contrato.
     * 
     * @param numContrato
     * @param dtIni
     * @param dtFim
     * @return
     * @throws Exception
     */
    public BigDecimal calcularTotalProRata( BigDecimal numContrato, Timestamp dtIni, Timestamp dtFim )
        throws Exception {

        // Sums the per-product values of the contract for the period, then runs the total through
        // incorporarPendenciasNoItem with product zero, which the pendency filter treats as every
        // product of the contract.
        BigDecimal valorContrato = BigDecimal.ZERO;
        ResultSet rs = null;

        try {
            this.queProdutosContrato.setNamedParameter( "NUMCONTRATO", numContrato );
            this.queProdutosContrato.setNamedParameter( "DTINI", dtIni );
            this.queProdutosContrato.setNamedParameter( "DTFIM", dtFim );
            this.queProdutosContrato.setNamedParameter( "CODPROD", BigDecimal.ZERO );
            rs = this.queProdutosContrato.executeQuery();

            while ( rs.next() ) {
                // Each product value has already had that product's pendencies absorbed unless
                // isCalculoPendencia is set, since calcularValorProRataItem does that itself
                // before rounding.
                ItemProRata item = this.calcularValorProRataItem( numContrato, rs.getBigDecimal( 1 ), dtIni, dtFim );
                valorContrato = valorContrato.add( item.valor, BigDecimalUtil.MATH_CTX );
            }

            // With codProd zero the filter's "0 = ?" branch matches pendencies of all products,
            // and only those with an unsettled remainder are found.
            valorContrato = incorporarPendenciasNoItem( valorContrato, BigDecimal.ZERO, numContrato );
        } finally {
            JdbcUtils.closeResultSet( rs );
        }

        return BigDecimalUtil.getRounded( valorContrato, 2 );
    }

    /**
     * Calcula o valor pro-rata do item de um contrato conforme parametro de data
     * de inicio e fim informado.
     * 
     * @param numContrato
     * @param codProd
     * @param dtIni
     * @param dtFim
     * @return
     * @throws Exception
     */
    public ItemProRata calcularValorProRataItem( BigDecimal numContrato, BigDecimal codProd, Timestamp dtIni, Timestamp dtFim )
        throws Exception {

        // The contract TIPO decides between full-price charging, the 30 or 365 day divisor and
        // whether the month split runs.
        DynamicVO contratoVO = ( DynamicVO ) EntityFacadeFactory.getDWFFacade()
                .findEntityByPrimaryKeyAsVO( "Contrato", numContrato );
        List<Ocorrencia> ocorrenciasList = carregarOcorrencias( numContrato, codProd, dtIni, dtFim );

        ItemProRata itemProRata = new ItemProRata();

        // No occurrence in the period means nothing to charge: value zero, empty observation and
        // no pendency step.
        if ( ocorrenciasList.isEmpty() ) {
            return itemProRata;
        }

        // Set to true by atualizarPendenciaDeOcorrencia; enables both the closed-period
        // multiplication and the per-month split below.
        boolean atuOcorrencia = JapeSession.getPropertyAsBoolean( "atualizacao.ocorrencia.contrato", false );
        // Month count between period end and start as given by TimeUtils; zero disables both
        // atuOcorrencia branches.
        BigDecimal difMonth = new BigDecimal( TimeUtils.getDifferenceInMonths( dtFim, dtIni ) );

        for ( Ocorrencia ocorrencia : ocorrenciasList ) {
            // Occurrences in any other situation contribute nothing; their days are not charged.
            if ( SITUACAO_ATIVO.equals( ocorrencia.situacao ) ) {
                Preco precoAtual = carregarPrecos( numContrato, codProd, ocorrencia.dtIni, ocorrencia.dtFim );
                // With no price for an active occurrence the method returns at once with whatever
                // was accumulated, skipping the pendency step and the final rounding.
                if ( precoAtual == null ) {
                    return itemProRata;
                }

                // Walks the chain from carregarPrecos; each price covers from its reference to the
                // day before the next one.
                while ( precoAtual != null ) {
                    TipoPeriodo tipoPeriodo = getTipoPreco( ocorrenciasList, ocorrencia, precoAtual, dtIni, dtFim );

                    // FECHADO on a monthly contract charges the full price instead of days; a
                    // FECHADO yearly contract falls through to the daily calculation.
                    if ( tipoPeriodo == TipoPeriodo.FECHADO && !CONTRATO_ANUAL.equals( contratoVO.asString( "TIPO" ) ) ) {
                        itemProRata.valor = precoAtual.valor;
                        // With atuOcorrencia, a non-zero month gap and gap plus one under 12, the
                        // price is multiplied by gap plus one: price 100 with gap 2 gives 100 +
                        // 200 = 300.
                        if ( atuOcorrencia && ( difMonth.compareTo( BigDecimal.ZERO ) != 0 )
                                && ( difMonth.add( BigDecimal.ONE ).compareTo( new BigDecimal( MESES_ANO ) ) < 0 ) ) {
                            itemProRata.valor = itemProRata.valor.add( ( itemProRata.valor.multiply( difMonth ) ) );
                        }

                        atualizarObservacaoItem( itemProRata, dtIni, dtFim );
                        // Leaves the price loop; FECHADO needs a single occurrence, so nothing
                        // else is charged apart from pendencies.
                        break;
                    } else if ( tipoPeriodo == TipoPeriodo.NAO_UTILIZADO ) {
                        // A price whose interval has no day, because a later price starts at or
                        // before the period start, is skipped without charge.
                        precoAtual = precoAtual.precoPosterior;
                        continue;
                    }

                    int proporcaoCobranca = DIAS_MES;
                    if ( CONTRATO_ANUAL.equals( contratoVO.asString( "TIPO" ) ) ) {
                        proporcaoCobranca = DIAS_ANO;
                    }

                    // Daily rate from the contract divisor: 90 over 30 gives 3, and that rate
                    // times the counted days is added below.
                    BigDecimal precoDiario = precoAtual.valor.divide( BigDecimal.valueOf( proporcaoCobranca ), BigDecimalUtil.MATH_CTX );

                    int qtdDiasPreco = 0;

                    // Month split: each month slice gets its own interval, month-end adjustment
                    // and day count, and the counts are summed for this price.
                    if ( atuOcorrencia && ( difMonth.compareTo( BigDecimal.ZERO ) != 0 )
                            && !CONTRATO_ANUAL.equals( contratoVO.asString( "TIPO" ) ) ) {

                        // Runs difMonth + 1 times, with i from 0 up to and including difMonth.
                        for ( int i = 0; i <= difMonth.intValue(); i++ ) {
                            Ocorrencia ocorrenciaAux = new Ocorrencia();
                            if ( i == 0 ) {

                                // First slice: from the occurrence start to the end of that month.
                                ocorrenciaAux.dtIni = ocorrencia.dtIni;
                                ocorrenciaAux.dtFim = new Timestamp( TimeUtils.getMonthEnd( ocorrencia.dtIni.getTime() ) );
                            } else if ( i == ( difMonth.intValue() - 1 ) ) {

                                // Taken when i equals difMonth - 1: from the first day of the
                                // month holding the occurrence end up to that end.
                                ocorrenciaAux.dtIni = new Timestamp( TimeUtils.getMonthStart( ocorrencia.dtFim.getTime() ) );
                                ocorrenciaAux.dtFim = ocorrencia.dtFim;
                            } else {

                                // Every other i, including the final one equal to difMonth, covers
                                // the whole calendar month i months after the occurrence start.
                                ocorrenciaAux.dtIni = new Timestamp( TimeUtils.getMonthStart( TimeUtils.add( ocorrencia.dtIni.getTime(), i, GregorianCalendar.MONTH ) ) );
                                ocorrenciaAux.dtFim = new Timestamp( TimeUtils.getMonthEnd( TimeUtils.add( ocorrencia.dtIni.getTime(), i, GregorianCalendar.MONTH ) ) );
                            }

                            // The slice is clipped by the price's own limits and the period start,
                            // as a whole occurrence would be.
                            Intervalo intervaloPreco = getIntervaloCalculo( ocorrenciaAux, precoAtual, dtIni, dtFim );

                            ajustarFinalDoMes( tipoPeriodo, precoAtual, intervaloPreco );

                            // Inclusive count, so a slice from day 1 to day 10 adds 10.
                            qtdDiasPreco += TimeUtils.getDifference( intervaloPreco.dtFim, intervaloPreco.dtIni, false ) + 1;
                        }
                    } else {
                        // Without the split the whole occurrence is one interval.
                        Intervalo intervaloPreco = getIntervaloCalculo( ocorrencia, precoAtual, dtIni, dtFim );

                        ajustarFinalDoMes( tipoPeriodo, precoAtual, intervaloPreco );

                        // Inclusive count; it can be zero or negative when the price ends before
                        // the occurrence starts, which the next check skips.
                        qtdDiasPreco = TimeUtils.getDifference( intervaloPreco.dtFim, intervaloPreco.dtIni, false ) + 1;
                    }

                    // Example: daily rate 3 over 10 days adds 30 to the item.
                    if ( qtdDiasPreco > 0 ) {
                        BigDecimal vlrIntervalo = precoDiario.multiply( BigDecimal.valueOf( qtdDiasPreco ), BigDecimalUtil.MATH_CTX );
                        itemProRata.valor = itemProRata.valor.add( vlrIntervalo, BigDecimalUtil.MATH_CTX );

                        // Each occurrence is written to the observation at most once, even when
                        // several prices charge days inside it.
                        if ( !ocorrencia.incluidoNaObs ) {
                            atualizarObservacaoItem( itemProRata, ocorrencia.dtIni, ocorrencia.dtFim );
                            ocorrencia.incluidoNaObs = true;
                        }
                    }

                    precoAtual = precoAtual.precoPosterior;
                }
            }
        }

        // In pendency mode the stored pendencies stay untouched, being neither absorbed nor
        // settled.
        if ( !isCalculoPendencia ) {
            itemProRata.valor = incorporarPendenciasNoItem( itemProRata.valor, codProd, numContrato );
        }

        // Final value rounded to 2 decimals.
        itemProRata.valor = BigDecimalUtil.getRounded( itemProRata.valor, 2 );
        return itemProRata;
    }

    /**
     * Atualizar a informação de data utilizada no calculo de um item.
     * 
     * @param itemProRata
     * @param dtIni
     * @param dtFim
     */
    private void atualizarObservacaoItem( ItemProRata itemProRata, Timestamp dtIni, Timestamp dtFim ) {
        // Separates successive ranges with " e ", giving text like "01/03 a 15/03 e 20/03 a
        // 31/03".
        if ( itemProRata.obs.length() > 0 ) {
            itemProRata.obs.append( " e " );
        }

        int qtdDias = TimeUtils.getDifference( dtFim, dtIni );
        SimpleDateFormat sdf = null;
        // Spans of 365 days or more are shown as month/year, shorter ones as day/month.
        if ( qtdDias >= 365 ) {
            sdf = sdfMMYY;
        } else {
            sdf = sdfDDMM;
        }

        itemProRata.obs.append( sdf.format( dtIni ) );
        itemProRata.obs.append( " a " );
        itemProRata.obs.append( sdf.format( dtFim ) );
    }

    /**
     * Ajusta o fim do período do mês para não cobrar o dia 31.
     * 
     * @param tipoPeriodo
     * @param precoAtual
     * @param intervaloCalculo
     */
    private void ajustarFinalDoMes( TipoPeriodo tipoPeriodo, Preco precoAtual, Intervalo intervaloCalculo ) {
        // Only non-FECHADO intervals are adjusted, so a full-price charge is unaffected; the
        // parameter is read in the constructor.
        if ( isIgnorarDia31 && tipoPeriodo != TipoPeriodo.FECHADO ) {
            Calendar c = new GregorianCalendar();
            c.setTimeInMillis( intervaloCalculo.dtFim.getTime() );
            int dia = c.get( GregorianCalendar.DAY_OF_MONTH );
            c.setTimeInMillis( TimeUtils.getMonthEnd( c.getTimeInMillis() ) );
            int ultimoDiaDoMes = c.get( GregorianCalendar.DAY_OF_MONTH );
            // Since only day 31 exceeds 30, this fires only on the 31st of a 31-day month; adding
            // 30 - 31 = -1 day ends the interval on the 30th, so a full month counts 30 days and
            // matches the 30-day divisor.
            if ( dia > 30 && dia == ultimoDiaDoMes ) {
                intervaloCalculo.dtFim = new Timestamp( TimeUtils.add( intervaloCalculo.dtFim.getTime(), 30 - dia, GregorianCalendar.DAY_OF_MONTH ) );
            }
        }
    }

    /**
     * Verifica o tipo de período do preço em relação ao período de análise, ou seja,
     * se preço encontra-se dentro dos limites do período fechado, parcialmente
     * fechado, aberto ou não utilizado.
     * 
     * @param statusList
     *            - Lista de eventos de ocorrências
     * @param status
     *            - Ocorrencia sendo calculada
     * @param precoAtual
     * @param dtIni
     *            - Data inicial do período de análise
     * @param dtFim
     *            - Data final do período de análise
     * @return
     */
    private TipoPeriodo getTipoPreco( List<Ocorrencia> statusList, Ocorrencia status, Preco precoAtual, Timestamp dtIni, Timestamp dtFim ) {

        // Closed means a single occurrence that covers the whole period with a price already in
        // force at its start.
        boolean isPeriodoFechado = true;
        isPeriodoFechado &= statusList.size() == 1;
        // On or before dtIni, with equality checked on the date part only.
        isPeriodoFechado &= precoAtual.dtRef.before( dtIni ) || TimeUtils.compareOnlyDates( dtIni, precoAtual.dtRef ) == 0;
        isPeriodoFechado &= status.dtIni.before( dtIni ) || TimeUtils.compareOnlyDates( dtIni, status.dtIni ) == 0;

        if ( isPeriodoFechado ) {
            // A closed period with a later price cannot be charged in full; the price's own
            // interval decides whether it is used.
            boolean contemMaisPrecos = precoAtual.precoPosterior != null;
            if ( contemMaisPrecos ) {
                // Same interval and month-end rule as the charging path, so both agree on whether
                // any day remains.
                Intervalo intervaloCalculo = getIntervaloCalculo( status, precoAtual, dtIni, dtFim );
                ajustarFinalDoMes( TipoPeriodo.PARCIALMENTE_FECHADO, precoAtual, intervaloCalculo );
                int qtdDiasPreco = TimeUtils.getDifference( intervaloCalculo.dtFim, intervaloCalculo.dtIni, false ) + 1;
                // Example: a period starting on day 1 and a later price referenced on day 1 give
                // an end of day 0, so this price has no day and is skipped.
                if ( qtdDiasPreco <= 0 ) {
                    return TipoPeriodo.NAO_UTILIZADO;
                } else {
                    return TipoPeriodo.PARCIALMENTE_FECHADO;
                }
            } else {
                return TipoPeriodo.FECHADO;
            }
        } else {
            // Several occurrences, or a price or occurrence starting inside the period, make the
            // price chargeable per day.
            return TipoPeriodo.ABERTO;
        }
    }

    /**
     * Calcula o intervalo de tempo para o preço aplicar (cobrar) conforme a
     * ocorrência informada em relação a data inicial e final de análise e ao
     * período do respectivo preço.
     * 
     * @param status
     * @param precoAtual
     * @param dtIniRef
     * @param dtFimRef
     * @return
     */
    private Intervalo getIntervaloCalculo( Ocorrencia status, Preco precoAtual, Timestamp dtIniRef, Timestamp dtFimRef ) {
        Intervalo intervalo = new Intervalo();

        // A price with a predecessor starts at its own reference, never before the period start.
        if ( precoAtual.precoAnterior != null ) {
            intervalo.dtIni = precoAtual.dtRef;
            intervalo.dtIni = intervalo.dtIni.after( dtIniRef ) ? intervalo.dtIni : dtIniRef;
        } else {
            // The first price of the chain starts at the later of its reference and the occurrence
            // start, then again not before the period start.
            intervalo.dtIni = precoAtual.dtRef.before( status.dtIni ) ? status.dtIni : precoAtual.dtRef;
            intervalo.dtIni = intervalo.dtIni.before( dtIniRef ) ? dtIniRef : intervalo.dtIni;
        }

        // The last price runs to the occurrence end; any other ends the day before the next
        // reference, so prices referenced on day 1 and day 16 split into days 1 to 15 and day 16
        // onward.
        if ( precoAtual.precoPosterior == null ) {
            intervalo.dtFim = status.dtFim;
        } else {
            intervalo.dtFim = new Timestamp( TimeUtils.add( precoAtual.precoPosterior.dtRef.getTime(), -1, GregorianCalendar.DAY_OF_MONTH ) );
        }

        return intervalo;
    }

    /**
     * Carrega e retorna uma lista contendo os eventos de mudancas da situação em um
     * determinado período. Por exemplo, um produto pode ser ativado e desativado em
     * um determinado período, o qual é gerado dois eventos de mudança de situação.
     * 
     * @param numContrato
     * @param codProd
     * @param dtIni
     *            - Data inicial do período para análise.
     * @param dtFim
     *            - Data final do período para análise.
     * @return
     * @throws Exception
     */
    private List<Ocorrencia> carregarOcorrencias( BigDecimal numContrato, BigDecimal codProd, Timestamp dtIni, Timestamp dtFim )
        throws Exception {

        // Rows become consecutive periods, each ending the day before the next kept event, with
        // the last ending at dtFim.
        List<Ocorrencia> statusList = new ArrayList<Ocorrencia>();
        ResultSet rs = null;

        try {
            // Clears earlier bindings, since the query is reused between calls.
            this.queOcorrencias.cleanParameters();
            this.queOcorrencias.setNamedParameter( "NUMCONTRATO", numContrato );
            this.queOcorrencias.setNamedParameter( "CODPROD", codProd );
            this.queOcorrencias.setNamedParameter( "DTINI", dtIni );
            this.queOcorrencias.setNamedParameter( "DTFIM", dtFim );
            rs = this.queOcorrencias.executeQuery();

            Ocorrencia ultStatus = null;
            while ( rs.next() ) {

                Ocorrencia status = new Ocorrencia();
                status.situacao = rs.getString( "SITPROD" );
                status.dtIni = rs.getTimestamp( "DTOCOR" );

                if ( ultStatus != null ) {
                    // A repeated situation starts no new period: active on day 5, active on day 10
                    // and another situation on day 20 give active 5 to 19 and the other from 20 to
                    // dtFim.
                    if ( ultStatus.situacao.equals( status.situacao ) ) {
                        continue;
                    }

                    // The previous period ends the day before this event, so kept periods do not
                    // overlap.
                    ultStatus.dtFim = new Timestamp( TimeUtils.add( status.dtIni.getTime(), -1, GregorianCalendar.DAY_OF_MONTH ) );
                }

                statusList.add( status );
                ultStatus = status;
            }

            // An empty result leaves an empty list, which calcularValorProRataItem treats as
            // nothing to charge.
            if ( ultStatus != null ) {
                ultStatus.dtFim = dtFim;
            }
        } finally {
            JdbcUtils.closeResultSet( rs );
        }

        return statusList;
    }

    /**
     * Retorna os preços de um determinado produto que se encontram dentro de um
     * período.
     * 
     * @param numContrato
     * @param codProd
     * @param dtIni
     *            Data inicial do período.
     * @param dtFim
     *            Data final do período.
     * @return
     * @throws Exception
     */
    private Preco carregarPrecos( BigDecimal numContrato, BigDecimal codProd, Timestamp dtIni, Timestamp dtFim )
        throws Exception {

        // Builds a doubly linked chain of prices and returns its head, or null when the query
        // returns no row.
        Preco primeiroPreco = null;
        ResultSet rs = null;

        try {
            this.quePreco.cleanParameters();
            this.quePreco.setNamedParameter( "NUMCONTRATO", numContrato );
            this.quePreco.setNamedParameter( "CODPROD", codProd );
            this.quePreco.setNamedParameter( "DTINI", dtIni );
            this.quePreco.setNamedParameter( "DTFIM", dtFim );
            rs = this.quePreco.executeQuery();

            Preco precoAnt = null;
            while ( rs.next() ) {
                Preco preco = new Preco();
                preco.dtRef = rs.getTimestamp( "REFERENCIA" );
                // A null VALOR becomes zero, so a zero price still forms a node.
                preco.valor = BigDecimalUtil.getValueOrZero( rs.getBigDecimal( "VALOR" ) );

                // A price equal to the previous one, compared as double, adds no node, so an
                // unchanged value does not split the charged interval.
                if ( precoAnt != null && precoAnt.valor.doubleValue() == preco.valor.doubleValue() ) {
                    continue;
                }

                if ( primeiroPreco == null ) {
                    primeiroPreco = preco;
                }

                // Links both ways: getIntervaloCalculo needs the predecessor to pick its start
                // rule and the successor to find its end.
                preco.precoAnterior = precoAnt;
                if ( precoAnt != null ) {
                    precoAnt.precoPosterior = preco;
                }

                precoAnt = preco;
            }
        } finally {
            JdbcUtils.closeResultSet( rs );
        }

        return primeiroPreco;
    }

    /**
     * Retorna informação indicando se o contrato já foi faturado ou não
     * considerando a data informada.
     * 
     * @param jdbc
     * @param contratoVO
     * @param dtOcorrencia
     * @return
     * @throws Exception
     */
    public static boolean isContratoFaturado( JdbcWrapper jdbc, DynamicVO contratoVO, Timestamp dtOcorrencia )
        throws Exception {
        Timestamp dtProxFatur = contratoVO.asTimestamp( "DTREFPROXFAT" );

        // Without a next billing reference the method reports the contract as not billed.
        if ( dtProxFatur == null ) {
            return false;
        }

        // Example: a monthly contract paid "C" with its next reference in month M has month M-1 as
        // last billed interval; an occurrence dated before the end of that interval counts as
        // billed.
        Intervalo refUltFatur = getReferenciaUltimoFaturamento( dtProxFatur, contratoVO.asString( "TIPO" ), contratoVO.asString( "TIPPAG" ) );
        return dtOcorrencia.before( refUltFatur.dtFim );
    }

    /**
     * Registra a pendência pro-rata da ocorrência, comparando o valor guardado antes
     * da alteração com o valor recalculado.
     * 
     * @param event
     * @throws Exception
     */
    public static void atualizarPendenciaDeOcorrencia( PersistenceEvent event )
        throws Exception {

        // Present when verificarAtualizacaoPendencia stored it earlier in the session; without it
        // nothing is recorded.
        PendenciaInfo pendenciaInfo = ( PendenciaInfo ) JapeSession.getProperty( PROP_PENDENCIA_INFO );
        if ( pendenciaInfo != null ) {
            FaturamentoProRataHelpper helpper = null;

            try {
                EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                DynamicVO ocorrenciaContratoVO = ( DynamicVO ) event.getVo();
                BigDecimal numContrato = ocorrenciaContratoVO.asBigDecimal( "NUMCONTRATO" );
                BigDecimal codProd = ocorrenciaContratoVO.asBigDecimal( "CODPROD" );
                Timestamp dtOcorrencia = ocorrenciaContratoVO.asTimestamp( "DTOCOR" );
                // A fresh helper in pendency mode recalculates without absorbing or settling
                // stored pendencies.
                helpper = new FaturamentoProRataHelpper( dwfFacade.getJdbcWrapper() );
                helpper.setCalculoPendencia( true );
                // Enables the per-month split and the closed-period multiplication in
                // calcularValorProRataItem.
                JapeSession.putProperty( "atualizacao.ocorrencia.contrato", true );
                // Uses the interval stored before the change so both values are comparable.
                BigDecimal vlrItem = helpper.calcularValorProRataItem( numContrato, codProd, pendenciaInfo.intervalo.dtIni,
                        pendenciaInfo.intervalo.dtFim ).valor;
                // A positive difference means the value dropped: 100 before and 60 after gives 40
                // of kind "C", which later lowers billed values; a rise gives kind "D", which
                // later raises them.
                BigDecimal vlrPendencia = BigDecimalUtil.getRounded( pendenciaInfo.valor.subtract( vlrItem, BigDecimalUtil.MATH_CTX ), 2 );

                // Equal values, after rounding, leave no record.
                if ( vlrPendencia.doubleValue() != 0 ) {
                    // Incluindo pendência
                    DynamicVO pendenciaVO = ( DynamicVO ) dwfFacade.getDefaultValueObjectInstance( "PendenciaFaturamentoProRata" );
                    pendenciaVO.setProperty( "CODPROD", codProd );
                    pendenciaVO.setProperty( "NUMCONTRATO", numContrato );
                    pendenciaVO.setProperty( "DTOCOR", dtOcorrencia );
                    pendenciaVO.setProperty( "CODOCOR", ocorrenciaContratoVO.asBigDecimal( "CODOCOR" ) );
                    pendenciaVO.setProperty( "PENDENCIA", vlrPendencia.doubleValue() > 0D ? "C" : "D" );
                    // Stored as an absolute amount with nothing settled yet; the kind carries the
                    // sign.
                    pendenciaVO.setProperty( "VALOR", vlrPendencia.abs() );
                    pendenciaVO.setProperty( "VLRACERTADO", BigDecimal.ZERO );
                    dwfFacade.createEntity( "PendenciaFaturamentoProRata", ( EntityVO ) pendenciaVO );
                }
            } finally {
                // Releases the helper even when the calculation or insert fails.
                releaseResources( helpper );
            }
        }
    }

    /**
     * Verifica, antes da alteração da ocorrência, se deverá ser registrada uma
     * pendência, guardando o valor calculado antes da alteração.
     * 
     * @param event
     * @throws Exception
     */
    public static void verificarAtualizacaoPendencia( PersistenceEvent event )
        throws Exception {

        // Runs before an occurrence change: when the contract bills pro-rata and the occurrence
        // date falls before the end of the last billed interval, the value for the occurrence's
        // billing interval is computed and kept in the session.
        DynamicVO ocorrenciaContratoVO = ( DynamicVO ) event.getVo();
        DynamicVO contratoVO = ( DynamicVO ) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO( "Contrato",
                ocorrenciaContratoVO.asBigDecimal( "NUMCONTRATO" ) );
        Timestamp dtOcorrencia = ocorrenciaContratoVO.asTimestamp( "DTOCOR" );

        if ( contratoVO.asBoolean( "FATURPRORATA" ) && isContratoFaturado( event.getJdbcWrapper(), contratoVO, dtOcorrencia ) ) {
            FaturamentoProRataHelpper helpper = null;

            try {
                helpper = new FaturamentoProRataHelpper( event.getJdbcWrapper() );
                helpper.setCalculoPendencia( true );
                // The interval depends on contract type and payment type, and for yearly contracts
                // also on the occurrence's situation.
                Intervalo referenciaFatur = getReferenciaOcorrencia( contratoVO.asTimestamp( "DTREFPROXFAT" ), dtOcorrencia, contratoVO.asString( "TIPO" ),
                        contratoVO.asString( "TIPPAG" ), contratoVO, ocorrenciaContratoVO );
                BigDecimal vlrAnterior = helpper
                        .calcularValorProRataItem( ocorrenciaContratoVO.asBigDecimal( "NUMCONTRATO" ), ocorrenciaContratoVO.asBigDecimal( "CODPROD" ),
                                referenciaFatur.dtIni, referenciaFatur.dtFim )
                        .valor;

                // Guardando o valor original na sessão para o cálculo da pendência após a alteração
                PendenciaInfo info = new PendenciaInfo();
                info.intervalo = referenciaFatur;
                info.valor = vlrAnterior;
                // Replaces any earlier info in the session, so the after-hook compares against the
                // latest stored value.
                JapeSession.putProperty( PROP_PENDENCIA_INFO, info );
            } finally {
                releaseResources( helpper );
            }
        }
    }

    /**
     * Pesquisa e retorna todas as pendências referente a uma ocorrência de contrato.
     * 
     * @param ocorrenciaContratoVO
     * @return
     * @throws Exception
     */
    public static Collection<PersistentLocalEntity> getPendenciasOcorrencia( DynamicVO ocorrenciaContratoVO )
        throws Exception {

        // Pendencies are matched on occurrence code, date with its time cleared, product and
        // contract, the same fields validarOcorrenciaComPendenciaAnterior joins on.
        String where = "CODOCOR = ? AND DTOCOR = ? AND CODPROD = ? AND NUMCONTRATO = ?";
        Object[] params = new Object[] { ocorrenciaContratoVO.asBigDecimal( "CODOCOR" ), TimeUtils.clearTime( ocorrenciaContratoVO.asTimestamp( "DTOCOR" ) ),
                ocorrenciaContratoVO.asBigDecimal( "CODPROD" ), ocorrenciaContratoVO.asBigDecimal( "NUMCONTRATO" ) };
        FinderWrapper finder = new FinderWrapper( "PendenciaFaturamentoProRata", where, params );
        return EntityFacadeFactory.getDWFFacade().findByDynamicFinder( finder );
    }

    /**
     * Retorna o intervalo de referencias do próximo faturamento pro-rata.
     * 
     * @param dtRef
     * @param tipo
     * @param tipPag
     * @return
     */
    public static Intervalo getReferenciaProximoFaturamento( Timestamp dtRef, String tipo, String tipPag ) {
        // An unknown TIPO raises an error through isAnual before anything else.
        boolean isAnual = isAnual( tipo );

        // One period is a year for yearly contracts and a month otherwise.
        int calendarField = isAnual ? Calendar.YEAR : Calendar.MONTH;
        Calendar calRefAtual = GregorianCalendar.getInstance();
        // Yearly contracts keep the exact reference date; monthly ones move to the first day of
        // its month.
        if ( isAnual ) {
            calRefAtual.setTimeInMillis( dtRef.getTime() );
        } else {
            calRefAtual.setTimeInMillis( TimeUtils.getMonthStart( dtRef.getTime() ) );
        }

        Intervalo intervalo = new Intervalo();
        // Next billing: "C" bills the reference period, "A" the one after and "V" the one before;
        // for a reference in month M, "A" gives month M+1 and "V" month M-1.
        if ( TIPPAG_CORRENTE.equals( tipPag ) ) {
            intervalo.dtIni = new Timestamp( calRefAtual.getTimeInMillis() );
        } else if ( TIPPAG_ANTECIPADO.equals( tipPag ) ) {
            intervalo.dtIni = new Timestamp( TimeUtils.add( calRefAtual.getTimeInMillis(), 1, calendarField ) );
        } else if ( TIPPAG_VENCIDO.equals( tipPag ) ) {
            intervalo.dtIni = new Timestamp( TimeUtils.add( calRefAtual.getTimeInMillis(), -1, calendarField ) );
        } else {
            throw ( IllegalStateException ) SKError.registry( TSLevel.ERROR, "CORE_E03801", new IllegalStateException( "Tipo de Pagamento do contrato inválido." ) );
        }

        // A yearly period ends the day before its anniversary, a monthly one at month end.
        if ( isAnual ) {
            calRefAtual.setTimeInMillis( intervalo.dtIni.getTime() );
            calRefAtual.add( Calendar.YEAR, 1 );
            calRefAtual.add( Calendar.DATE, -1 );
            intervalo.dtFim = new Timestamp( calRefAtual.getTimeInMillis() );
        } else {
            intervalo.dtFim = new Timestamp( TimeUtils.getMonthEnd( intervalo.dtIni.getTime() ) );
        }

        return intervalo;
    }

    /**
     * Retorna o intervalo de referencias do ultimo faturamento pro-rata.
     * 
     * @param dtRef
     * @param tipo
     * @param tipPag
     * @return
     */
    public static Intervalo getReferenciaUltimoFaturamento( Timestamp dtRef, String tipo, String tipPag ) {
        // Same type check, anchor and period length as getReferenciaProximoFaturamento.
        boolean isAnual = isAnual( tipo );

        int calendarField = isAnual ? Calendar.YEAR : Calendar.MONTH;
        Calendar calRefAtual = GregorianCalendar.getInstance();
        if ( isAnual ) {
            calRefAtual.setTimeInMillis( dtRef.getTime() );
        } else {
            calRefAtual.setTimeInMillis( TimeUtils.getMonthStart( dtRef.getTime() ) );
        }

        Intervalo intervalo = new Intervalo();
        // The last billing sits one period before the next billing for each payment type: for a
        // reference in month M, "C" gives M-1, "A" gives M and "V" gives M-2.
        if ( TIPPAG_CORRENTE.equals( tipPag ) ) {
            intervalo.dtIni = new Timestamp( TimeUtils.add( calRefAtual.getTimeInMillis(), -1, calendarField ) );
        } else if ( TIPPAG_ANTECIPADO.equals( tipPag ) ) {
            intervalo.dtIni = new Timestamp( calRefAtual.getTimeInMillis() );
        } else if ( TIPPAG_VENCIDO.equals( tipPag ) ) {
            intervalo.dtIni = new Timestamp( TimeUtils.add( calRefAtual.getTimeInMillis(), -2, calendarField ) );
        } else {
            throw ( IllegalStateException ) SKError.registry( TSLevel.ERROR, "CORE_E03802", new IllegalStateException( "Tipo de Pagamento do contrato inválido." ) );
        }

        // Same end rule as for the next billing.
        if ( isAnual ) {
            calRefAtual.setTimeInMillis( intervalo.dtIni.getTime() );
            calRefAtual.add( Calendar.YEAR, 1 );
            calRefAtual.add( Calendar.DATE, -1 );
            intervalo.dtFim = new Timestamp( calRefAtual.getTimeInMillis() );
        } else {
            intervalo.dtFim = new Timestamp( TimeUtils.getMonthEnd( intervalo.dtIni.getTime() ) );
        }

        return intervalo;
    }

    /**
     * Calcula e retorna o intervalo de referência do faturamento para uma
     * ocorrência de um determinado período informado.
     * 
     * @param dtProxFatur
     * @param dtReferencia
     * @param tipo
     * @param tipPag
     * @return
     * @throws Exception
     */
    public static Intervalo getReferenciaOcorrencia( Timestamp dtProxFatur, Timestamp dtReferencia, String tipo, String tipPag )
        throws Exception {

        // Without the VOs the yearly branch skips the situation lookup and uses only the payment
        // type.
        return getReferenciaOcorrencia( dtProxFatur, dtReferencia, tipo, tipPag, null, null );
    }

    /**
     * Calcula e retorna o intervalo de referência do faturamento para uma
     * ocorrência de um determinado período informado.
     * 
     * @param dtProxFatur
     * @param dtReferencia
     * @param tipo
     * @param tipPag
     * @param contratoVO
     * @param ocorrenciaContratoVO
     * @return
     * @throws Exception
     */
    public static Intervalo getReferenciaOcorrencia( Timestamp dtProxFatur, Timestamp dtReferencia, String tipo, String tipPag, DynamicVO contratoVO,
            DynamicVO ocorrenciaContratoVO )
        throws Exception {

        // Also rejects an unknown TIPO.
        boolean isAnual = isAnual( tipo );
        Intervalo intervalo = new Intervalo();

        if ( isAnual ) {
            // Every yearly interval is derived from the next billing reference, so it must be
            // present.
            if ( dtProxFatur == null ) {
                throw ( IllegalStateException ) SKError.registry( TSLevel.ERROR, "CORE_E03803",
                        new IllegalStateException( "Para contratos pro-rata anuais o campo 'Referência próximo faturamento' deve estar informado." ) );
            }

            if ( contratoVO != null && ocorrenciaContratoVO != null ) {
                // The occurrence situation is read from TCSOCO by CODOCOR.
                String situacaoOcorrencia = NativeSql.getString( "SITPROD ", "TCSOCO", "CODOCOR = ?", ocorrenciaContratoVO.asBigDecimal( "CODOCOR" ) );

                // With FATURPRORATA "S", situation "C" starts the interval at the latest active
                // occurrence of the contract product, while situation "A" starts it at
                // dtReferencia; both end the day before the next billing.
                if ( "S".equals( contratoVO.asString( "FATURPRORATA" ) ) && "C".equals( situacaoOcorrencia ) ) {
                    // CODPROD for this lookup is read from the contract VO.
                    Timestamp dtIniOcorrencia = NativeSql.getTimestamp( "MAX(DTOCOR)", "TCSOCC",
                            "NUMCONTRATO = ? AND CODPROD = ? AND CODOCOR IN (SELECT CODOCOR FROM TCSOCO WHERE SITPROD = 'A')",
                            new Object[] { contratoVO.asBigDecimal( "NUMCONTRATO" ), contratoVO.asBigDecimal( "CODPROD" ) } );

                    intervalo.dtIni = dtIniOcorrencia;
                    intervalo.dtFim = new Timestamp( TimeUtils.add( dtProxFatur.getTime(), -1, GregorianCalendar.DATE ) );
                } else if ( "S".equals( contratoVO.asString( "FATURPRORATA" ) ) && "A".equals( situacaoOcorrencia ) ) {
                    intervalo.dtIni = new Timestamp( dtReferencia.getTime() );
                    intervalo.dtFim = new Timestamp( TimeUtils.add( dtProxFatur.getTime(), -1, GregorianCalendar.DATE ) );
                }
            }

            // Fallback when no situation rule applied: "C" starts at the next billing reference,
            // "A" one year before it and "V" one year after, each lasting one year minus a day.
            if ( intervalo.dtIni == null && intervalo.dtFim == null ) {
                if ( TIPPAG_CORRENTE.equals( tipPag ) ) {
                    intervalo.dtIni = new Timestamp( dtProxFatur.getTime() );
                } else if ( TIPPAG_ANTECIPADO.equals( tipPag ) ) {
                    intervalo.dtIni = new Timestamp( TimeUtils.add( dtProxFatur.getTime(), -1, GregorianCalendar.YEAR ) );
                } else if ( TIPPAG_VENCIDO.equals( tipPag ) ) {
                    intervalo.dtIni = new Timestamp( TimeUtils.add( dtProxFatur.getTime(), 1, GregorianCalendar.YEAR ) );
                } else {
                    throw ( IllegalStateException ) SKError.registry( TSLevel.ERROR, "CORE_E03804",
                            new IllegalStateException( "Tipo de Pagamento do contrato inválido." ) );
                }

                long lDtFim = TimeUtils.add( intervalo.dtIni.getTime(), 1, GregorianCalendar.YEAR );
                lDtFim = TimeUtils.add( lDtFim, -1, GregorianCalendar.DAY_OF_MONTH );
                intervalo.dtFim = new Timestamp( lDtFim );
            }
        } else {
            // Monthly intervals start on the first day of the occurrence's month and end relative
            // to the next billing reference: the day before it for "C", one month after minus a
            // day for "A", one month before minus a day for "V".
            intervalo.dtIni = new Timestamp( TimeUtils.getMonthStart( dtReferencia.getTime() ) );
            if ( TIPPAG_CORRENTE.equals( tipPag ) ) {
                intervalo.dtFim = new Timestamp( TimeUtils.add( dtProxFatur.getTime(), -1, GregorianCalendar.DAY_OF_MONTH ) );
            } else if ( TIPPAG_ANTECIPADO.equals( tipPag ) ) {
                // Example: next billing on the first day of month M+1 makes this end on the last
                // day of M+1.
                intervalo.dtFim = new Timestamp( TimeUtils.add( TimeUtils.add( dtProxFatur.getTime(), 1, GregorianCalendar.MONTH ), -1, GregorianCalendar.DAY_OF_MONTH ) );
            } else if ( TIPPAG_VENCIDO.equals( tipPag ) ) {
                intervalo.dtFim = new Timestamp( TimeUtils.add( TimeUtils.add( dtProxFatur.getTime(), -1, GregorianCalendar.MONTH ), -1, GregorianCalendar.DAY_OF_MONTH ) );
            } else {
                throw ( IllegalStateException ) SKError.registry( TSLevel.ERROR, "CORE_E03804",
                        new IllegalStateException( "Tipo de Pagamento do contrato invlido." ) );
            }
        }

        return intervalo;
    }

    /**
     * Informa se o pro-rata é anual ou mensal
     * 
     * @param tipo
     * @return
     */
    public static boolean isAnual( String tipo ) {
        // "A" gives true, "M" false, and anything else, null included, raises an error, so each
        // caller stops on a bad type.
        boolean isAnual = false;
        if ( CONTRATO_ANUAL.equals( tipo ) ) {
            isAnual = true;
        } else if ( "M".equals( tipo ) ) {
            isAnual = false;
        } else {
            throw ( IllegalStateException ) SKError.registry( TSLevel.ERROR, "CORE_E03805",
                    new IllegalStateException( "Periodicidade do contrato deve ser 'Mensal' ou 'Anual'." ) );
        }

        return isAnual;
    }

    /**
     * Ajustar o valor do item buscando pendências pro-rata.
     * 
     * @param valor
     * @param codProd
     * @param numContrato
     * @return
     * @throws Exception
     */
    public BigDecimal incorporarPendenciasNoItem( BigDecimal valor, BigDecimal codProd, BigDecimal numContrato )
        throws Exception {

        StringBuffer whereBuff = new StringBuffer();
        // Finds unsettled pendencies of the contract; a product code of zero makes "0 = ?" true
        // and so matches all products.
        whereBuff.append( " NUMCONTRATO = ? " );
        whereBuff.append( " AND (CODPROD = ? OR 0 = ?)" );
        whereBuff.append( " AND (VALOR - VLRACERTADO) > 0" );
        FinderWrapper finderPendencias = new FinderWrapper( "PendenciaFaturamentoProRata", whereBuff.toString(), new Object[] { numContrato, codProd, codProd } );
        // Sorted by kind descending, then occurrence date, so "D" pendencies, which add, come
        // before "C" ones, which subtract, oldest first within each kind.
        finderPendencias.setOrderBy( "PENDENCIA DESC, DTOCOR" );
        Collection<?> pendenciasEntity = EntityFacadeFactory.getDWFFacade().findByDynamicFinder( finderPendencias );

        for ( Object objEntity : pendenciasEntity ) {
            PersistentLocalEntity pEntity = ( PersistentLocalEntity ) objEntity;
            DynamicVO pendenciaVO = ( DynamicVO ) pEntity.getValueObject();

            // In simulation a cached VO replaces the fetched one when its key was seen before, so
            // amounts settled by earlier simulations are remembered.
            if ( isSimulacaoPreco ) {
                pendenciaVO = cachePendencia.getAndPutIfNotExists( pendenciaVO );
            }

            // Remaining amount to settle, rounded to 2 decimals.
            BigDecimal vlrPendencia = BigDecimalUtil.getRounded( pendenciaVO.asBigDecimal( "VALOR" ).subtract( pendenciaVO.asBigDecimal( "VLRACERTADO" ), BigDecimalUtil.MATH_CTX ),
                    2 );

            // In simulation a cached entry already settled in full is skipped.
            if ( isSimulacaoPreco && vlrPendencia.doubleValue() == 0 ) {
                continue;
            }

            BigDecimal toAddVlrAcertado = BigDecimal.ZERO;
            // A "C" pendency lowers the value but never below zero and settles only what the value
            // can absorb: value 70 against 100 pending settles 70 and leaves 30 open.
            if ( "C".equals( pendenciaVO.asString( "PENDENCIA" ) ) ) {
                BigDecimal vlrDiferenca = BigDecimalUtil.getRounded( valor.subtract( vlrPendencia, BigDecimalUtil.MATH_CTX ), 2 );
                if ( vlrDiferenca.doubleValue() <= 0 ) {
                    toAddVlrAcertado = valor;
                    valor = BigDecimal.ZERO;
                } else {
                    valor = BigDecimalUtil.getRounded( valor.subtract( vlrPendencia, BigDecimalUtil.MATH_CTX ), 2 );
                    toAddVlrAcertado = vlrPendencia;
                }
            } else {
                // Any other kind is added in full and fully settled.
                valor = BigDecimalUtil.getRounded( valor.add( vlrPendencia, BigDecimalUtil.MATH_CTX ), 2 );
                toAddVlrAcertado = vlrPendencia;
            }

            // Worked case: value 100, a "D" of 20 then a "C" of 50 gives 120 and then 70, with
            // both settled in full.
            pendenciaVO.setProperty( "VLRACERTADO", pendenciaVO.asBigDecimal( "VLRACERTADO" ).add( toAddVlrAcertado, BigDecimalUtil.MATH_CTX ) );
            // In simulation the change stays on the VO and the entity is not written.
            if ( isSimulacaoPreco ) {
                continue;
            }

            // Writing the VO back persists the new settled amount on the entity.
            pEntity.setValueObject( ( EntityVO ) pendenciaVO );

            // Once the value reaches zero no further pendency can be settled against it, so the
            // rest stay open; in simulation this exit is never reached, since the loop continues
            // earlier.
            if ( valor.doubleValue() == 0 ) {
                return valor;
            }
        }

        return valor;
    }

    /**
     * Ajustar o valor do item da nota com base em pendenciais
     * 
     * @param dwfEntityFacade
     * @param numContrato
     * @param notas
     * @throws Exception
     */
    public void incorporarPendenciasNaNota( EntityFacade dwfEntityFacade, BigDecimal numContrato, List<BigDecimal> notas )
        throws Exception {
        // Only items with a non-zero unit price are adjusted, largest first, so the largest items
        // absorb credits before smaller ones.
        FinderWrapper finderItens = new FinderWrapper( "ItemNota", "this.NUNOTA = ? AND this.VLRUNIT <> 0" );
        finderItens.setOrderBy( "VLRUNIT DESC" );

        for ( BigDecimal nunota : notas ) {
            finderItens.setFinderArguments( new Object[] { nunota } );
            Collection<PersistentLocalEntity> itensEntity = dwfEntityFacade.findByDynamicFinder( finderItens );
            for ( PersistentLocalEntity itemEntity : itensEntity ) {
                DynamicVO itemVO = ( DynamicVO ) itemEntity.getValueObject();

                // Items of another contract are skipped; a missing NUMCONTRATO counts as zero.
                if ( itemVO.asBigDecimalOrZero( "NUMCONTRATO" ).longValue() != numContrato.longValue() ) {
                    continue;
                }

                // Product zero applies every unsettled pendency of the contract to this item's
                // unit price.
                BigDecimal novoVlrItem = incorporarPendenciasNoItem( itemVO.asBigDecimal( "VLRUNIT" ), BigDecimal.ZERO, numContrato );

                // Example: QTDNEG 2 and VLRUNIT 50 with a 30 credit give VLRUNIT 20, VLRTOT 40 and
                // VLRCUS 20.
                if ( novoVlrItem.doubleValue() != itemVO.asBigDecimalOrZero( "VLRUNIT" ).doubleValue() ) {
                    itemVO.setProperty( "VLRUNIT", novoVlrItem );
                    itemVO.setProperty( "VLRTOT", itemVO.asBigDecimalOrZero( "QTDNEG" ).multiply( novoVlrItem ) );
                    itemVO.setProperty( "VLRCUS", novoVlrItem );

                    // Atualizando o objeto no framework
                    itemEntity.setValueObject( ( EntityVO ) itemVO );
                }
            }
        }
    }

    /**
     * Agrupa um conjuntos de contratos em faturas (notas) individuais. O agrupamento
     * ocorre a partir das seguintes formas:
     * 
     * <li>A partir do codigo da empresa
     * <li>A partir do codigo do parceiro
     * <li>A partir do dia de pagamento
     * <li>A partir do criterio de rateio
     * <li>A partir do dia util
     * <li>A partir do prazo de vencimento
     * <li>A partir do tipo do período (mensal ou anual)
     * <li>A partir da tipo de operacao
     * <li>A partir da serie
     * <li>A partir do grupo com agrupamento na fatura
     * <li>A partir da informacao de ser ou nao um contrato para orgao publico.
     * 
     * @param contratos
     * @param dtRef
     * @return
     * @throws Exception
     */
    public Collection<AgrupamentoFatura> buildAgrupamentoFaturas( Collection<DynamicVO> contratos, Timestamp dtRef )
        throws Exception {
        // One entry per grouping key; contract products with the same key share an invoice.
        Map<String, AgrupamentoFatura> mapAgrupamentos = new HashMap<String, AgrupamentoFatura>();
        // Counter giving each contract without an invoice group its own group name, so such
        // contracts are never merged with one another.
        int contGrupoVazio = 0;
        for ( DynamicVO contratoVO : contratos ) {
            ResultSet rs = null;

            try {
                // The product query covers each contract's next billing interval; its start also
                // supplies the year used in public-body keys.
                Intervalo intervalo = getReferenciaProximoFaturamento( dtRef, contratoVO.asString( "TIPO" ), contratoVO.asString( "TIPPAG" ) );
                BigDecimal numContrato = contratoVO.asBigDecimal( "NUMCONTRATO" );
                // Parameters are rebound for every contract on the reused query.
                this.queProdutosContratoAgrupamento.setNamedParameter( "NUMCONTRATO", numContrato );
                this.queProdutosContratoAgrupamento.setNamedParameter( "DTINI", intervalo.dtIni );
                this.queProdutosContratoAgrupamento.setNamedParameter( "DTFIM", intervalo.dtFim );
                this.queProdutosContratoAgrupamento.setNamedParameter( "CODPROD", BigDecimal.ZERO );
                rs = this.queProdutosContratoAgrupamento.executeQuery();

                BigDecimal codParc = contratoVO.asBigDecimal( "CODPARC" );
                Boolean isContratoOrgaoPublico = contratoVO.asBoolean( "CONTRORGPUBLICO" );
                int diaPag = contratoVO.asInt( "DIAPAG" );
                String tipoPeriodo = contratoVO.asString( "TIPO" );
                int criterioRat = contratoVO.asInt( "CODCRITERIO" );
                boolean diaUtil = contratoVO.asBoolean( "DIAUTIL" );
                int prazo = contratoVO.asInt( "PRAZOVENCTO" );
                BigDecimal codEmp = contratoVO.asBigDecimal( "CODEMP" );
                String grupoFatur = contratoVO.asString( "GRUPOFATURPRORATA" );

                if ( StringUtils.isEmpty( grupoFatur ) ) {
                    grupoFatur = "GrupoVazio:" + contGrupoVazio++;
                }

                while ( rs.next() ) {
                    // Operation type and series come from the product row when set, otherwise from
                    // the contract, so one contract can spread over several invoices.
                    BigDecimal codTipOper = ( rs.getBigDecimal( "TOPFATURCON" ) != null ? rs.getBigDecimal( "TOPFATURCON" ) : contratoVO.asBigDecimal( "TOPFATURCON" ) );
                    String serie = ( rs.getString( "SERFATURCON" ) != null ? rs.getString( "SERFATURCON" ) : contratoVO.asString( "SERFATURCON" ) );
                    AgrupamentoFatura fatura = new AgrupamentoFatura( codEmp, codParc, codTipOper, serie, grupoFatur, isContratoOrgaoPublico, intervalo.dtIni, diaPag,
                            tipoPeriodo, criterioRat, diaUtil, prazo );

                    // An existing group keeps its own fields; the new object is stored only when
                    // the key is absent.
                    String key = fatura.buildKeyAgrupamento();
                    AgrupamentoFatura agrup = mapAgrupamentos.get( key );
                    if ( agrup == null ) {
                        mapAgrupamentos.put( key, fatura );
                        agrup = fatura;
                    }

                    // Every product row becomes one item in its group.
                    agrup.addItem( new ItemFatura( contratoVO, numContrato, rs.getBigDecimal( "CODPROD" ) ) );
                }
            } finally {
                // Closes each contract's result before moving to the next.
                JdbcUtils.closeResultSet( rs );
            }
        }

        // Values view of the map; its order follows HashMap iteration, not the input order.
        return mapAgrupamentos.values();
    }

    /**
     * Validar se existem pendencias pro-rata posteriores a data da ocorrencia que está sendo inserida.
     * É obrigatório que todas as ocorrencias que serão inseridas tenham datas posteriores as pendencias já registradas
     * 
     * @param jdbc
     * @param numContrato
     * @param dtOcor
     * @throws Exception
     */
    public static void validarOcorrenciaComPendenciaAnterior( JdbcWrapper jdbc, BigDecimal numContrato, Timestamp dtOcor )
        throws Exception {

        // Counts later occurrences of the contract that already have a pendency, joined on
        // contract, product, date and occurrence code.
        NativeSql queOcorAnterior = null;
        ResultSet rs = null;

        try {
            queOcorAnterior = new NativeSql( jdbc );
            queOcorAnterior.appendSql( "SELECT COUNT(1)" );
            queOcorAnterior.appendSql( " FROM TCSOCC OCC" );
            queOcorAnterior.appendSql( " WHERE OCC.DTOCOR > :DTOCOR AND OCC.NUMCONTRATO = :NUMCONTRATO" );
            queOcorAnterior.appendSql( "       AND EXISTS (SELECT 1 FROM TCSPFP PFP" );
            queOcorAnterior.appendSql( "                   WHERE OCC.NUMCONTRATO = PFP.NUMCONTRATO" );
            queOcorAnterior.appendSql( "                         AND OCC.CODPROD = PFP.CODPROD" );
            queOcorAnterior.appendSql( "                         AND OCC.DTOCOR = PFP.DTOCOR" );
            queOcorAnterior.appendSql( "                         AND OCC.CODOCOR = PFP.CODOCOR" );
            queOcorAnterior.appendSql( "                        )" );
            queOcorAnterior.setNamedParameter( "NUMCONTRATO", numContrato );
            queOcorAnterior.setNamedParameter( "DTOCOR", dtOcor );
            rs = queOcorAnterior.executeQuery();

            // A count above zero raises an error; no row or a zero count lets the insert go on.
            if ( rs.next() && rs.getInt( 1 ) > 0 ) {
                throw ( IllegalStateException ) SKError.registry( TSLevel.ERROR, "CORE_E03806",
                        new IllegalStateException( "Não é possível incluir uma ocorrência com data anterior a outra ocorrência que possua pendencia.\n"
                                + "Será necessário deletar as ocorrências e realizar a inclusão na ordem correta." ) );
            }
        } finally {
            // Releases the one-off query and closes its result even when the check throws.
            NativeSql.releaseResources( queOcorAnterior );
            JdbcUtils.closeResultSet( rs );
        }
    }

    /**
     * Classe auxiliar para definir um intervalo de tempo (Data inicial e final).
     */
    public static class Intervalo {
        /**
         * Used only by toString.
         */
        private static SimpleDateFormat sdf = new SimpleDateFormat( "dd/MM/yyyy" );

        /**
         * Both ends are treated as inclusive dates by the charging code, which adds one to their
         * day difference.
         */
        public Timestamp dtIni;

        public Timestamp dtFim;

        @Override
        public String toString() {
            StringBuffer toStr = new StringBuffer();
            toStr.append( "DtIni: " ).append( sdf.format( this.dtIni ) ).append( "\n" );
            toStr.append( "DtFim: " ).append( sdf.format( this.dtFim ) );
            return toStr.toString();
        }
    }

    /**
     * Classe auxilar contendo o valor do item pro-rata e a observação
     * da utilização das datas realizadas no calculo.
     */
    public static class ItemProRata {
        /**
         * Starts at zero, so an item with nothing charged returns zero, never null.
         */
        public BigDecimal valor;

        /**
         * Readable list of charged ranges built by atualizarObservacaoItem.
         */
        public StringBuffer obs;

        public ItemProRata() {
            this.obs = new StringBuffer();
            this.valor = BigDecimal.ZERO;
        }
    }

    /**
     * One situation period of a product, built by carregarOcorrencias.
     */
    private static class Ocorrencia {
        Timestamp dtIni;

        Timestamp dtFim;

        String situacao;

        /**
         * Set once the period has been written to the item observation.
         */
        boolean incluidoNaObs;
    }

    /**
     * Node of the price chain; dtRef is when the value starts to apply.
     */
    private static class Preco {
        Timestamp dtRef;

        BigDecimal valor;

        Preco precoAnterior;

        Preco precoPosterior;

        public Preco() {
        }
    }

    /**
     * Carries the pre-change interval and value from verificarAtualizacaoPendencia to
     * atualizarPendenciaDeOcorrencia through the session.
     */
    private static class PendenciaInfo {
        Intervalo intervalo = new Intervalo();

        BigDecimal valor = BigDecimal.ZERO;

        public PendenciaInfo() {
        }
    }

    /**
     * Classe auxiliar que representa uma fatura a ser gerada contendo seus respectivos parâmetros.
     */
    public static class AgrupamentoFatura {
        /**
         * Used to take the year of the interval start.
         */
        private static SimpleDateFormat anoDf = new SimpleDateFormat( "yyyy" );

        public BigDecimal codEmp;

        public BigDecimal codParc;

        public BigDecimal codTipOper;

        public String serie;

        public String grupoFatur;

        public boolean isContratoOrgaoPublico;

        public String ano;

        public int diaPagamento;

        public String tipoPeriodo;

        public StringBuffer obs;

        public int criterioRat;

        public boolean diaUtil;

        public int prazo;

        private Collection<ItemFatura> itens;

        public AgrupamentoFatura( BigDecimal codEmp, BigDecimal codParc, BigDecimal codTipOper, String serie, String grupoFatur, boolean isContratoOrgaoPublico,
                Timestamp dtRef, int diaPagamento, String tipoPeriodo, int criterioRat, boolean diaUtil, int prazo ) {
            this.codEmp = codEmp;
            this.codParc = codParc;
            this.codTipOper = codTipOper;
            this.serie = serie;
            this.grupoFatur = grupoFatur;
            this.isContratoOrgaoPublico = isContratoOrgaoPublico;
            // Only the year is kept; it enters the key only for public-body contracts.
            this.ano = anoDf.format( dtRef );
            this.diaPagamento = diaPagamento;
            this.tipoPeriodo = tipoPeriodo;
            this.criterioRat = criterioRat;
            this.diaUtil = diaUtil;
            this.prazo = prazo;
            this.obs = new StringBuffer();
            this.itens = new ArrayList<ItemFatura>();
        }

        /**
         * Joins the grouping fields with ":"; null fields appear as "null", so two contracts both
         * lacking a value still match.
         */
        public String buildKeyAgrupamento() {
            StringBuffer key = new StringBuffer();

            key.append( this.codEmp ).append( ":" );
            key.append( this.codParc ).append( ":" );
            key.append( this.diaPagamento ).append( ":" );
            key.append( this.criterioRat ).append( ":" );
            key.append( this.diaUtil ).append( ":" );
            key.append( this.prazo ).append( ":" );
            key.append( this.tipoPeriodo ).append( ":" );
            key.append( this.codTipOper ).append( ":" );
            key.append( this.serie ).append( ":" );
            key.append( this.grupoFatur ).append( ":" );
            key.append( this.isContratoOrgaoPublico );

            // Public-body contracts are further split by the year of the interval start.
            if ( this.isContratoOrgaoPublico ) {
                key.append( ":" ).append( ano );
            }

            return key.toString();
        }

        public void appendObs( String str ) {
            this.obs.append( str );
        }

        public StringBuffer getObs() {
            return obs;
        }

        public void addItem( ItemFatura item ) {
            this.itens.add( item );
        }

        public Collection<ItemFatura> getItens() {
            // Returns the live list, so callers see later additions.
            return this.itens;
        }

        /**
         * Distinct contract VOs of the group, as judged by the VO's equals and hashCode; their
         * order is not kept.
         */
        public Collection<DynamicVO> getContratos() {
            Set<DynamicVO> setContratos = new HashSet<DynamicVO>();
            for ( ItemFatura item : this.itens ) {
                setContratos.add( item.contratoVO );
            }

            return setContratos;
        }
    }

    /**
     * Representa os dados do item de contrato que será inserido na nota.
     */
    public static class ItemFatura {
        /**
         * Contract VO whose fields were used for grouping.
         */
        public DynamicVO contratoVO;

        public BigDecimal numContrato;

        public BigDecimal codProd;

        public ItemFatura( DynamicVO contratoVO, BigDecimal numContrato, BigDecimal codProd ) {
            this.contratoVO = contratoVO;
            this.numContrato = numContrato;
            this.codProd = codProd;
        }
    }

    /**
     * Guarda uma cópia da pendencia pro-rata em memória em momento de simulação.
     */
    private static class CachePendenciaModificada extends HashMap<String, DynamicVO> {
        /**
         * Only the date part of DTOCOR enters the key.
         */
        private static SimpleDateFormat sdf = new SimpleDateFormat( "dd/MM/yyyy" );

        /**
         * Fields are concatenated without separators.
         */
        private String buildKey( DynamicVO pendenciaVO ) {
            StringBuffer key = new StringBuffer();
            key.append( pendenciaVO.asBigDecimal( "CODPROD" ) );
            key.append( pendenciaVO.asBigDecimal( "NUMCONTRATO" ) );
            key.append( pendenciaVO.asString( "PENDENCIA" ) );
            key.append( pendenciaVO.asBigDecimal( "CODOCOR" ) );
            key.append( sdf.format( pendenciaVO.asTimestamp( "DTOCOR" ) ) );
            return key.toString();
        }

        /**
         * The first VO seen for a key is kept and returned on every later lookup, so changes made
         * to it carry across calls.
         */
        public DynamicVO getAndPutIfNotExists( DynamicVO pendenciaVO ) {
            String key = buildKey( pendenciaVO );
            DynamicVO cachedVO = get( key );
            if ( cachedVO == null ) {
                put( key, pendenciaVO );
                return pendenciaVO;
            } else {
                return cachedVO;
            }
        }
    }

}
