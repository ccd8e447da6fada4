/*
 * Checks whether a note's partner has overdue receivables and, if so, blocks the note until a
 * release request for the overdue event is approved. The constructor reads the tolerance,
 * grace-period and behaviour parameters once. validarAtraso loads the partner, or its matrix
 * partner, and asks getAtrasoParceiro for the oldest due date and total debt. If there is debt,
 * some operations get a warning at once. The rest go through the Evento request flow: a request is
 * created if missing, it must be released, and validarLiberacaoAtraso either accepts a recent
 * release within the tolerance window or uses Evento.validarLiberacao.
 */
package br.com.meldaria.modelcore.comercial.eventos;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.ParceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.TipoOperacaoVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.FinderException;

public class EventoAtraso extends Evento {

    /**
     * Event number for the TSILIB request; the constructor passes it to Evento with table TGFCAB
     * and the note key.
     */
    private static final int EVENTO = 8;

    private BigDecimal diasCarencia;

    private BigDecimal diasToleranciaAtraso;

    private Timestamp dataBase;

    private boolean atrasoPorMatriz;

    private boolean consideraBaixaFutura;

    private boolean usaToleranciaInadimplencia;

    /**
     * Inicializa com data/hora atual
     *
     * @throws Exception
     */
    public EventoAtraso( BigDecimal chave ) throws Exception {
        this( chave, new Timestamp( System.currentTimeMillis() ) );
    }

    /**
     * Parameter values are read here and not reloaded later. The three Boolean casts are unboxed
     * into primitive fields, so a parameter that yields null makes the constructor throw
     * NullPointerException.
     */
    public EventoAtraso( BigDecimal chave, Timestamp dataBase ) throws Exception {
        super( chave, "TGFCAB", BigDecimalUtil.valueOf( EVENTO ) );
        this.dataBase = dataBase;
        // Recupera dados dos parametros que serao usados nas consultas
        diasToleranciaAtraso = (BigDecimal) MGECoreParameter.getParameter( "com.dias.tolerancia.atraso.credito" );

        diasCarencia = (BigDecimal) MGECoreParameter.getParameter( "com.dias.carencia.atraso" );

        atrasoPorMatriz = (Boolean) MGECoreParameter.getParameter( "com.atraso.por.matriz" );
        consideraBaixaFutura = (Boolean) MGECoreParameter.getParameter( "com.considera.baixa.futura" );
        usaToleranciaInadimplencia = (Boolean) MGECoreParameter.getParameter( "com.usa.tolerancia.inadimplencia" );
    }

    /**
     * Caso o parceiro possua atraso, o objeto retornado contera as seguintes couple: DTVENC e DEBITO
     *
     * @param parcVO
     * @return
     * @throws Exception
     */
    public Map getAtrasoParceiro( ParceiroVO parcVO ) throws Exception {
        JdbcWrapper jdbc = null;
        Map result = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();

            // An aggregate query without GROUP BY always returns one row. When no titles match,
            // both columns are null, so the method returns a map with null values rather than
            // null. The RECDESP = 1 filter means the SUM is simply the total of VLRDESDOB.
            StringBuffer buf = new StringBuffer( "SELECT MIN(DTVENC) AS DTVENC, SUM(VLRDESDOB * RECDESP) AS DEBITO " );
            buf.append( "FROM TGFFIN " );
            buf.append( "WHERE CODPARC = ? " );
            buf.append( "AND DTVENC < ? " );
            buf.append( "AND RECDESP = 1 " );
            buf.append( "AND PROVISAO = 'N' " );
            buf.append( "AND (DHBAIXA IS NULL OR DHBAIXA >= ?) " );

            // Campo de TimeUtils.add: 5 = dias, 1 = anos
            long dataVencto = 0;
            // Example: dataBase is the 10th and the grace or tolerance is 3 days, so the cutoff is
            // the 7th at midnight and only titles due on the 6th or earlier count. A null
            // TOLERINADIMP counts as 0 days, which puts the cutoff at midnight of the base day.
            if (usaToleranciaInadimplencia)
                dataVencto = TimeUtils.add( dataBase.getTime(),
                        -1 * (parcVO.getTOLERINADIMP() == null ? 0 : parcVO.getTOLERINADIMP().intValue()),
                        5 );
            else
                dataVencto = TimeUtils.add( dataBase.getTime(), -1 * diasCarencia.intValue(), 5 );

            PreparedStatement psAtraso = jdbc.getPreparedStatement( buf.toString() );
            psAtraso.setBigDecimal( 1, parcVO.getCODPARC() );
            psAtraso.setTimestamp( 2, new Timestamp( TimeUtils.clearTime( dataVencto ) ) );

            long dataBaixaFutura = 0;
            // With future settlements considered, titles settled from midnight of the next day
            // onward still count as open. Otherwise the bound is 50 years ahead, so only
            // settlements dated at least that far ahead keep a title open.
            if (consideraBaixaFutura)
                dataBaixaFutura = TimeUtils.add( dataBase.getTime(), 1, 5 );
            else
                dataBaixaFutura = TimeUtils.add( dataBase.getTime(), 50, 1 );

            psAtraso.setTimestamp( 3, new Timestamp( TimeUtils.clearTime( dataBaixaFutura ) ) );

            ResultSet rs = psAtraso.executeQuery();
            if (rs.next()) {
                result = new HashMap();
                result.put( "DTVENC", rs.getTimestamp( "DTVENC" ) );
                result.put( "DEBITO", rs.getBigDecimal( "DEBITO" ) );
            }
            return result;
        } finally {
            if (jdbc != null)
                jdbc.closeSession();
        }

    }

    /**
     * Validar atraso.
     *
     * @param notaVO
     * @throws EventoLimiteException
     * @throws Exception
     */
    public void validarAtraso( CabecalhoNotaVO notaVO ) throws EventoLimiteException, Exception {
        boolean liberado = true;

        // Partner code zero is rejected before any lookup or query runs.
        if (notaVO.getCODPARC().intValue() == 0)
            throw (IllegalStateException) SKError.registry( TSLevel.ERROR, "CORE_E04143", new IllegalStateException(
                    "Não existe atraso para o parceiro zero." ) );

        ParceiroVO parcVO = carregarParceiroVO( notaVO.getCODPARC() );
        // Alteração do parceiro para o parceiro Matriz.
        if (atrasoPorMatriz && parcVO.getCODPARCMATRIZ().intValue() != 0) {
            parcVO = carregarParceiroVO( parcVO.getCODPARCMATRIZ() );
        }
        Map atraso = getAtrasoParceiro( parcVO );

        // When this session property is true, the overdue check is skipped entirely, whatever the
        // debt. DEBITO is null-checked because getAtrasoParceiro returns null values when no
        // titles match.
        boolean substExecutante = JapeSession.getPropertyAsBoolean( "mgeos.inativar.usuario.substituir.executante", false );
        // Verifica se o cliente está em atraso
        if ((atraso.get( "DEBITO" ) != null) && (((BigDecimal) atraso.get( "DEBITO" )).doubleValue() > 0) && !substExecutante) {
            // Caso o cliente esteja em atraso será verificado se a operacao necessita validar ou ignora a inadimplencia
            // Somente neste caso sera permitido o a gerencia decidir liberar o atraso ou nao
            TipoOperacaoVO topVO = (TipoOperacaoVO) ((DynamicVO) notaVO.getTipoOperacao()).wrapInterface( TipoOperacaoVO.class );
            // For these operations the note is stopped with a warning that shows the date and the
            // total. No release request is created for them.
            if ("A".equals( topVO.getVALIDAATRASO() ) || EventosHelpper.consumidorOuAvista( notaVO, parcVO )) {
                SimpleDateFormat fmtData = new SimpleDateFormat( "dd/MM/yyyy" );
                DecimalFormat fmtVlr = new DecimalFormat( "###,###,###.##" );

                throw (EventoWarningException) SKError.registry( TSLevel.ERROR, "CORE_E04144", new EventoWarningException(
                        "Cliente em atraso desde o dia " + fmtData.format( atraso.get( "DTVENC" ) ) + ".\nTotal atrasado: "
                                + fmtVlr.format( atraso.get( "DEBITO" ) ) ) );
            }

            // vlrAtual holds the difference between the base date and the oldest due date. Limit
            // and total are zero, so inserirSolicitacao records a zero percentage.
            Evento.ParamLimite params = new Evento.ParamLimite(
                    TimeUtils.getDifference( dataBase, (Timestamp) atraso.get( "DTVENC" ) ), 0, 0, null );

            // A request is created only when none exists. If one already exists,
            // inserirSolicitacao would instead update its loaded values.
            if (!temSolicitacao())
                inserirSolicitacao( params );

            // The request has to be released first. Until then, every call stops here.
            if (!temLiberacao()) {
                throw (EventoLimiteException) SKError.registry( TSLevel.ERROR, "CORE_E04145", new EventoLimiteException(
                        "Aguardando liberação de limites." ) );
            }

            // Outside the tolerance window, Evento.validarLiberacao sees a limit of 0, so it takes
            // the else branch. It sets the limit to the released value and returns true only when
            // that value is positive. It never inserts a request, because the total of 0 cannot
            // exceed a non-negative limit.
            liberado = validarLiberacaoAtraso( params );

            // Example: the released value is 10 and vlrAtual is 15. The limit becomes 10 and
            // liberado is true, so CORE_E04147 is thrown. With a released value of 0, the limit
            // stays 0 and liberado is false, so any positive vlrAtual leads to CORE_E04146.
            if (params.getVlrAtual() > params.getVlrLimite()) {
                if (liberado) // caso seja true significa que esta sendo feita uma liberacao do atraso parcial.
                    throw (EventoLimiteException) SKError.registry( TSLevel.ERROR, "CORE_E04147", new EventoLimiteException(
                            "Atraso acima do permitido na liberação." ) );

                SimpleDateFormat fmtData = new SimpleDateFormat( "dd/MM/yyyy" );
                DecimalFormat fmtVlr = new DecimalFormat( "###,###,###.##" );
                throw (EventoLimiteException) SKError.registry( TSLevel.ERROR, "CORE_E04146", new EventoLimiteException(
                        "Cliente em atraso desde o dia " + fmtData.format( atraso.get( "DTVENC" ) ) + ".\nTotal atrasado: "
                                + fmtVlr.format( atraso.get( "DEBITO" ) ) ) );
            }
        }
    }

    /**
     * Carregar parceiro vo.
     *
     * @return
     * @throws Exception
     */
    private ParceiroVO carregarParceiroVO( BigDecimal codParc ) throws Exception {
        // A FinderException is swallowed so that a missing partner ends up in the
        // IllegalArgumentException below instead.
        PersistentLocalEntity entityParceiro = null;
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            entityParceiro = dwfEntityFacade.findEntityByPrimaryKey( "Parceiro", codParc );
        } catch (FinderException exc) {
            // Parceiro nao encontrado na database
        }

        if (entityParceiro == null)
            throw (IllegalArgumentException) SKError.registry( TSLevel.ERROR, "CORE_E04148", new IllegalArgumentException(
                    "Parceiro " + codParc + "  não encontrado." ) );
        return (ParceiroVO) ((DynamicVO) entityParceiro.getValueObject()).wrapInterface( ParceiroVO.class );
    }

    /**
     * Validar acao liberacao.
     *
     * @param params
     * @throws EventoLimiteException
     * @throws Exception
     */
    private boolean validarLiberacaoAtraso( Evento.ParamLimite params ) throws EventoLimiteException, Exception {
        boolean liberado = false;

        // A rejected request fails here even when a release falls inside the tolerance window. The
        // request is known to exist, because validarAtraso has already created or found it.
        if (solicitacaoReprovada()) {
            throw (EventoLimiteException) SKError.registry( TSLevel.ERROR, "CORE_E04149", new EventoLimiteException(
                    "Solicitação de liberação reprovada." ) );
        }

        // The tolerance window applies only when the parameter is positive. Example: DHLIB is the
        // 1st at 14:00 and the tolerance is 5, so the window ends on the 6th at 14:00. The window
        // is checked against the current clock, not dataBase. Inside the window the limit is set
        // to vlrAtual, so the check in validarAtraso passes.
        if (diasToleranciaAtraso.intValue() > 0) {
            if (temLiberacao()) {
                // Verifica se a data/hora de liberacao + os dias de tolerancia é maior que a data/hora atual.
                // Se for maior significa que ainda está no periodo de tolerancia.
                Timestamp dtTolerancia = new Timestamp( TimeUtils.add( liberacaoVO.getDHLIB().getTime(),
                        diasToleranciaAtraso.intValue(), 5 ) );
                Timestamp dtHoje = new Timestamp( System.currentTimeMillis() );
                if (dtTolerancia.compareTo( dtHoje ) > 0) {
                    liberado = true;
                    params.setVlrLimite( params.getVlrAtual() );
                    return liberado;
                }
            }
        }

        // Fora do periodo de tolerancia, executa a validacao da classe pai.
        liberado = super.validarLiberacao( params );
        return liberado;
    }
}
