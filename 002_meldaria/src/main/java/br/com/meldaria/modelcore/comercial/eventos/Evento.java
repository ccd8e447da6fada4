package br.com.meldaria.modelcore.comercial.eventos;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.LiberacaoLimiteVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Collection;

import javax.ejb.FinderException;

/*
 * Evento de LimiteCredito Esta classe deve ser utilizada para dar entrada dos eventos de bloqueio e aprovacao de
 * venda.
 */
public class Evento {
    /**
     * Cached request row: null until carregouLiberacaoVO finds one, then never reloaded, so later
     * database changes to that row are not seen by this object.
     */
    protected LiberacaoLimiteVO liberacaoVO = null;

    private BigDecimal chave;

    private BigDecimal evento;

    private BigDecimal sequencia;

    private String tabela;

    protected boolean insereSolicitacao = true;

    private boolean validaReprovado = true;

    /**
     *
     * @param chave     pk do registro a gerar o evento.
     * @param tabela    tabela com registro a gerar o evento.
     * @param evento    evento.
     */
    public Evento( BigDecimal chave, String tabela, BigDecimal evento) {
        // SEQUENCIA defaults to zero.
        this( chave, tabela, evento, BigDecimalUtil.ZERO_VALUE );
    }


    /**
     * @param chave         pk do registro a gerar o evento.
     * @param tabela        tabela com registro a gerar o evento.
     * @param evento        evento.
     * @param sequencia     valor do campo SEQUENCIA na TSILIB.
     */
    public Evento( BigDecimal chave, String tabela, BigDecimal evento, BigDecimal sequencia) {
        super();
        this.chave = chave;
        this.tabela = tabela;
        this.evento = evento;
        this.sequencia = sequencia;
    }

    public BigDecimal getChave() {
        return chave;
    }

    public BigDecimal getEvento() {
        return evento;
    }

    public void setInsereSolicitacao(boolean insereSolicitacao){
        this.insereSolicitacao = insereSolicitacao;
    }

    public boolean insereSolicitacao(){
        return insereSolicitacao;
    }

    public BigDecimal getSequencia() {
        return sequencia;
    }

    public String getTabela() {
        return tabela;
    }

     /**
     * Caso seja passado valor verdadeiro indica que a classe vai validar a solicitacao reprovada e lancar a exception
     * EventoLimiteException, caso esteja falso ela apenas vai ingorar a reprovacao e continuar o processamento.
     *
     * @param validaReprovado
     */
    public void setValidaReprovado(boolean validaReprovado) {
        this.validaReprovado = validaReprovado;
    }

    /**
     * retorna se vai, ou nao, validar a solicitacao reprovada.
     *
     * @return
     */
    public boolean getValidaReprovado() {
        return this.validaReprovado;
    }

    /**
     * Apagar solicitacao do evento
     * @throws Exception
     */
    public void apagarSolicitacao() throws Exception {
        // Removes the request only while it is untouched: a row with a released value or a release
        // note is kept. The cached liberacaoVO is not cleared.
        JdbcWrapper jdbc = null;
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            StringBuffer buf = new StringBuffer( "DELETE FROM TSILIB WHERE NUCHAVE = ? AND " );
            buf.append( "TABELA = ? AND EVENTO = ? AND SEQUENCIA = ? AND VLRLIBERADO = 0 AND OBSLIB IS NULL" );
            PreparedStatement psLib = jdbc.getPreparedStatement( buf.toString() );
            psLib.setBigDecimal( 1, chave );
            psLib.setString( 2, tabela );
            psLib.setBigDecimal( 3, evento );
            psLib.setBigDecimal(4, sequencia);
            psLib.executeUpdate();
        } finally {
            if (jdbc != null)
                jdbc.closeSession();
        }
    }

    /**
     * inserir solicitacao do evento.
     *
     * @param params - contem os parametros.
     * @throws EventoLimiteException
     * @throws Exception
     */
    public void inserirSolicitacao( ParamLimite params ) throws EventoLimiteException, Exception {
        // Percentage of the total covered by the limit, e.g. limit 500 and total 2000 give 25. It
        // stays 0 when the total is 0, so the division never runs.
        double percLimite = 0;

        // When disabled, nothing is created or updated.
        if (!insereSolicitacao)
            return;
        if (params.getVlrTotal() != 0)
            percLimite = (params.getVlrLimite() / params.getVlrTotal()) * 100;

        // If the row is missing, a new one is created. It has requesting user 0, and the money
        // values are rounded to 2 decimals, but the percentage is not. The new row is not cached,
        // so the next check queries again.
        if (!temSolicitacao()) {
            // Caso nao tenha solicitacao cria uma nova.
            LiberacaoLimiteVO libVO = null; // Entity Liberacao limite

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            libVO = (LiberacaoLimiteVO) ((DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance( "LiberacaoLimite" ))
                    .wrapInterface( LiberacaoLimiteVO.class );
            libVO.setNUCHAVE( getChave() );
            libVO.setTABELA( getTabela() );
            libVO.setEVENTO( getEvento() );
            libVO.setSEQUENCIA( getSequencia() );
            libVO.setCODUSUSOLICIT( BigDecimalUtil.ZERO_VALUE );
            libVO.setDHSOLICIT( new Timestamp( System.currentTimeMillis() ) );
            libVO.setVLRATUAL( BigDecimalUtil.getRounded( BigDecimalUtil.valueOf( params.getVlrAtual() ), 2 ) );
            libVO.setVLRLIMITE( BigDecimalUtil.getRounded( BigDecimalUtil.valueOf( params.getVlrLimite() ), 2 ) );
            libVO.setVLRTOTAL( BigDecimalUtil.getRounded( BigDecimalUtil.valueOf( params.getVlrTotal() ), 2 ) );
            libVO.setPERCLIMITE( BigDecimalUtil.valueOf( percLimite ) );
            libVO.setOBSERVACAO(params.getDescricao());
            if(params.getSeqCascata() != null)
                libVO.setSEQCASCATA(params.getSeqCascata());
            dwfEntityFacade.createEntity( "LiberacaoLimite", libVO );
        } else {
            // Once released, only a change in the current value is recorded. The limit and the
            // note are left as they were.
            if (temLiberacao()) {
                if (liberacaoVO.getVLRATUAL().doubleValue() != params.getVlrAtual()) {
                    // The previous value and percentage are saved only the first time, while both
                    // are still zero. For example, current 300 of total 1200 stores 300 and 25.
                    if (liberacaoVO.getVLRANTERIOR().doubleValue() == 0
                            && liberacaoVO.getPERCANTERIOR().doubleValue() == 0) {
                        if (liberacaoVO.getVLRTOTAL().doubleValue() == 0)
                            liberacaoVO.setPERCANTERIOR( BigDecimalUtil.ZERO_VALUE );
                        else
                            liberacaoVO.setPERCANTERIOR( BigDecimalUtil.valueOf( liberacaoVO.getVLRATUAL().doubleValue()
                                    / liberacaoVO.getVLRTOTAL().doubleValue() * 100 ) );
                        liberacaoVO.setVLRANTERIOR( liberacaoVO.getVLRATUAL() );
                    }
                    liberacaoVO.setVLRATUAL( BigDecimalUtil.valueOf( params.getVlrAtual() ) );
                    liberacaoVO.setVLRTOTAL( BigDecimalUtil.valueOf( params.getVlrTotal() ) );
                }
            } else {
                // While not yet released, the pending request takes all the new values.
                liberacaoVO.setVLRATUAL( BigDecimalUtil.valueOf( params.getVlrAtual() ) );
                liberacaoVO.setVLRLIMITE( BigDecimalUtil.valueOf( params.getVlrLimite() ) );
                liberacaoVO.setVLRTOTAL( BigDecimalUtil.valueOf( params.getVlrTotal() ) );
                liberacaoVO.setPERCLIMITE( BigDecimalUtil.valueOf( percLimite ) );
                liberacaoVO.setOBSERVACAO(params.getDescricao());
            }
        }
    }

    /**
     * se a solicitacao, com o evento informado, estiver reprovada.
     *
     * @return boolean pode ser configurado para validar a reprovacao.
     */
    public boolean solicitacaoReprovada() throws Exception {

        // Without a request this throws instead of returning false. REPROVADO "S" counts only
        // while validaReprovado is true.
        if (carregouLiberacaoVO()) {
            if (this.validaReprovado && "S".equals( liberacaoVO.getREPROVADO() ))
                return true;
        } else
            throw (Exception) SKError.registry( TSLevel.ERROR, "CORE_E03384", new Exception(
                    "Não existe uma solicitação deste evento: " + evento ) );
        return false;
    }

    /**
     * Tem liberacao.
     *
     * @return
     * @throws Exception
     */
    public boolean temLiberacao() throws Exception {
        boolean result = false;
        if (carregouLiberacaoVO()) {
            // A request counts as released once DHLIB is set.
            result = (liberacaoVO.getDHLIB() != null);
        }
        return result;
    }

    /**
     * Tem solicitacao
     *
     * @return
     * @throws Exception
     */
    public boolean temSolicitacao() throws Exception {
        return carregouLiberacaoVO();
    }

    /**
     * Valida a liberacao do evento. Lanca excecao e quando o evento estiver bloqueado. Retorno true: quando o evento
     * tiver sido liberado. Retorno false: Quando nao exista nenhuma solicitacao.
     *
     * @param params
     * @return retorna true: evento liberado. Retorna false: Nao existe nenhuma solicitacao.
     * @throws EventoLimiteException
     */
    public boolean validarLiberacao( ParamLimite params ) throws EventoLimiteException, Exception {
        // Returns false when there is no request. params.vlrLimite is rewritten here, and callers
        // read it afterwards as the effective limit.
        boolean liberado = false;
        double vlrLiberado = 0;

        if (carregouLiberacaoVO()) {
            if (solicitacaoReprovada()) {
                throw (EventoLimiteException) SKError.registry( TSLevel.ERROR, "CORE_E03385", new EventoLimiteException(
                        "Solicitação de Liberação reprovada." ) );
            }
            vlrLiberado = liberacaoVO.getVLRLIBERADO().doubleValue();
            // Negative limit path: the test is reversed, so the request is renewed when the total
            // falls below the limit.
            if (params.getVlrLimite() < 0) { // valor de limite menor que zero
                // inverte o valor para positivo apenas para validar
                // e da tratativas de fazer liberacao de limite do cliente.
                params.setVlrLimite( Math.abs( params.getVlrLimite() ) );

                if ((vlrLiberado != 0) && (vlrLiberado < params.getVlrLimite())) { // caso o valor
                    // liberacao
                    // for maior
                    // que 0 e
                    // menor que
                    // o valor da
                    // solicitacao
                    // devera ser
                    // ignorado o
                    // limite.
                    params.setVlrLimite( vlrLiberado );
                    liberado = true;
                }

                if (params.getVlrTotal() < params.getVlrLimite()) { // se o vlr da nota for
                    // maior que o vlr de
                    // limite do cliente.
                    inserirSolicitacao( params );
                    params.setVlrLimite( params.getVlrTotal() );
                    liberado = false;
                }
            } else {
                // Example: limit 1000, released 1500, total 1200 gives limit 1500 and true. With
                // total 1800 the request is updated, the limit becomes 1800 and the result is
                // false.
                if (vlrLiberado > params.getVlrLimite()) { // Caso nota esteja abaixo da
                    // liberacao.
                    params.setVlrLimite( vlrLiberado );
                    liberado = true;
                }

                if (params.getVlrTotal() > params.getVlrLimite()) { // Caso nota esteja acima da
                    // liberacao.
                    inserirSolicitacao( params );
                    params.setVlrLimite( params.getVlrTotal() );
                    liberado = false;
                }
            }
        }

        return liberado;
    }

    /**
     * Carrega o vo de liberacao
     *
     * @return
     * @throws Exception
     */
    private boolean carregouLiberacaoVO() throws Exception {
        // Only a found row is cached, so a missing row is queried again on every call.
        // FinderException counts as not found. If several rows match, the first one is used.
        if (liberacaoVO == null) { // carrega
            LiberacaoLimiteVO entityLiberacao = null;
            try {
                EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                Collection c = dwfEntityFacade.findByDynamicFinderAsVO( new FinderWrapper( "LiberacaoLimite",
                        "this.NUCHAVE = ? AND this.TABELA = ? and this.EVENTO = ? AND this.SEQUENCIA = ? ",
                        new Object[] { chave, tabela, evento, sequencia } ), LiberacaoLimiteVO.class );
                entityLiberacao = (c.isEmpty()) ? null : (LiberacaoLimiteVO) c.iterator().next();
            } catch (FinderException exc) {
                // Liberacao nao encontrada na database
            }

            if (entityLiberacao != null) {
                liberacaoVO = entityLiberacao;
            }
            // Caso nao possua liberacao vo retorna falso
        }
        return (liberacaoVO != null);
    }

    /**
     * Classe usada para passar parametros a classe Evento.
     *
     */
    public static class ParamLimite implements Serializable {
        private double vlrLimite;

        private double vlrTotal;

        private double vlrAtual;

        private String descricao;

        private BigDecimal seqCascata;


        public ParamLimite( double vlrAtual, double vlrLimite, double vlrTotal, String descricao ) {
            super();
            this.vlrAtual = vlrAtual;
            this.vlrLimite = vlrLimite;
            this.vlrTotal = vlrTotal;
            this.descricao = descricao;
        }

        public double getVlrLimite() {
            return vlrLimite;
        }

        public void setVlrLimite( double d ) {
            vlrLimite = d;
        }

        public double getVlrTotal() {
            return vlrTotal;
        }

        public void setVlrTotal( double d ) {
            vlrTotal = d;
        }

        public double getVlrAtual() {
            return vlrAtual;
        }

        public void setVlrAtual( double d ) {
            vlrAtual = d;
        }

        public String getDescricao() {
            return descricao;
        }

        public void setDescricao( String s ) {
            descricao = s;
        }

        public BigDecimal getSeqCascata() {
            return seqCascata;
        }

        public void setSeqCascata(BigDecimal seqCascata) {
            this.seqCascata = seqCascata;
        }
    }
}
