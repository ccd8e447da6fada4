package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.modelcore.dwfdata.vo.tsi.LiberacaoLimiteVO;

import com.meldaria.util.BigDecimalUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

/**
 * A release request for one limit event of a record. Two instances are equal when chave, tabela,
 * evento and sequencia match, whatever their other state.
 */
public class LiberacaoSolicitada implements Serializable {


    public static final String TIPO_EVENTO_VALOR = "V";
    public static final String TIPO_EVENTO_PORCENTAGEM = "P";
    /**
     * Used only as a key set: the null values are never read, and only containsKey matters. Events
     * listed here get tipoEvento "P" in the constructor; every other event gets "V".
     */
    private static final Map EVENTOS_PORCENTAGEM = new HashMap();


    static {
        // Eventos cujo limite e tratado como porcentagem
        EVENTOS_PORCENTAGEM.put(Integer.valueOf(1), null);
        EVENTOS_PORCENTAGEM.put(Integer.valueOf(2), null);
        EVENTOS_PORCENTAGEM.put(Integer.valueOf(25), null);
        EVENTOS_PORCENTAGEM.put(Integer.valueOf(29), null);
    }

    private BigDecimal atual;
    private BigDecimal chave;
    private BigDecimal codCenCus;
    private BigDecimal codTipOper;
    private BigDecimal liberador;
    private BigDecimal limite;
    private BigDecimal limiteOriginal;
    private BigDecimal porcentagem;
    private BigDecimal porcentagemAnterior;
    private BigDecimal sequencia;
    private BigDecimal sequenciaCascata;
    private BigDecimal solicitante;
    private BigDecimal total;
    private BigDecimal vlrLiberado;
    private BigDecimal vlrSolicitadoAnterior;
    private BigDecimal ordem;
    private String descricao;
    private String obsLiberador;
    private String tabela;
    private String tipoEvento;
    private Timestamp dhLiberacao;
    private Timestamp dhSolicitacao;
    private boolean pendente;
    private boolean permiteEditarLiberador;
    private boolean permiteEditarVlrAtual;
    private boolean lastUserCascata;
    private boolean atualizaDescricao;
    private int evento;
    private int sinal;

    /**
     * Chains to the full constructor first so the defaults are set (pending, both edit flags true,
     * dhSolicitacao now, sinal 1), then overwrites them from the VO. loadLiberacaoVO assigns
     * limite directly, so three fields keep their defaults unless set later through setVlrLimite:
     * tipoEvento as computed for evento 0, sinal 1 and a null limiteOriginal.
     */
    private LiberacaoSolicitada(LiberacaoLimiteVO vo) {
        this(null, null, 0, null);
        loadLiberacaoVO(vo);
    }

    public LiberacaoSolicitada(BigDecimal chave, String tabela, int evento, BigDecimal sequencia) {
        this(chave, tabela, evento, sequencia, null, null, null, null, null, null);
    }

    public LiberacaoSolicitada(BigDecimal chave, String tabela, int evento, BigDecimal sequencia, String descricao, BigDecimal limite, BigDecimal total, BigDecimal atual, BigDecimal liberador, BigDecimal solicitante) {
        this.chave = chave;
        this.tabela = tabela;
        this.evento = evento;
        // A null sequencia becomes zero here so equals can compare it. sequenciaCascata always
        // starts at zero.
        this.sequencia = BigDecimalUtil.getValueOrZero(sequencia);
        this.sequenciaCascata = BigDecimalUtil.ZERO_VALUE;

        if (EVENTOS_PORCENTAGEM.containsKey(Integer.valueOf(evento)))
            this.tipoEvento = TIPO_EVENTO_PORCENTAGEM;
        else {
            this.tipoEvento = TIPO_EVENTO_VALOR;
        }
        this.descricao = descricao;
        // Goes through the setter rather than assigning, so a negative limit is stored as its
        // absolute value with the sign in sinal. The first non-null limit is kept as
        // limiteOriginal.
        setVlrLimite(limite);
        this.atual = atual;
        this.total = total;
        this.liberador = liberador;
        this.solicitante = solicitante;
        this.permiteEditarLiberador = true;
        this.permiteEditarVlrAtual = true;
        // A new request starts pending, with both edit flags allowed and the request time set to
        // now.
        this.pendente = true;
        this.dhSolicitacao = new Timestamp(System.currentTimeMillis());
        this.atualizaDescricao = false;
    }

    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (!(o instanceof LiberacaoSolicitada)) {
            return false;
        }

        LiberacaoSolicitada lib = (LiberacaoSolicitada) o;
        // Throws NullPointerException when this instance has a null chave, tabela or sequencia.
        // Only sequencia is defaulted by the constructor, and loadLiberacaoVO may set it back to
        // null.
        if ((this.chave.equals(lib.getChave())) && (this.tabela.equals(lib.getTabela())) && (this.evento == lib.getEvento()) && (this.sequencia.equals(lib.getSequencia()))) {
            return true;
        }

        return false;
    }

    /**
     * @return Retorna o atributo chave.
     */
    public BigDecimal getChave() {
        return chave;
    }

    /**
     * @return Retorna o atributo codCenCus.
     */
    public BigDecimal getCodCenCus() {
        return codCenCus;
    }

    /**
     * @return Retorna o atributo codTipOper.
     */
    public BigDecimal getCodTipOper() {
        return codTipOper;
    }

    /**
     * @return Retorna o atributo descricao.
     */
    public String getDescricao() {
        return descricao;
    }

    /**
     * @return Retorna o atributo dhLiberacao.
     */
    public Timestamp getDhLiberacao() {
        return dhLiberacao;
    }

    public Timestamp getDhSolicitacao() {
        return dhSolicitacao;
    }

    /**
     * @return Retorna o atributo evento.
     */
    public int getEvento() {
        return evento;
    }

    /**
     * @return Retorna o atributo liberador.
     */
    public BigDecimal getLiberador() {
        return liberador;
    }

    /**
     * @return Retorna o atributo obsLiberador.
     */
    public String getObsLiberador() {
        return obsLiberador;
    }

    /**
     * @return Retorna o atributo porcentagem.
     */
    public BigDecimal getPorcentagem() {
        return porcentagem;
    }

    public BigDecimal getPorcentagemAnterior() {
        return porcentagemAnterior;
    }

    /**
     * @return Returns the sequencia.
     */
    public BigDecimal getSequencia() {
        return sequencia;
    }

    /**
     * @return Returns the sequenciaCascata.
     */
    public BigDecimal getSequenciaCascata() {
        return sequenciaCascata;
    }

    public int getSinal() {
        return sinal;
    }

    public BigDecimal getSolicitante() {
        return solicitante;
    }

    /**
     * @return Retorna o atributo tabela.
     */
    public String getTabela() {
        return tabela;
    }

    public String getTipoEvento() {
        return tipoEvento;
    }

    /**
     * @return Retorna o atributo atual.
     */
    public BigDecimal getVlrAtual() {
        return atual;
    }

    public BigDecimal getVlrLiberado() {
        return vlrLiberado;
    }

    /**
     * @return Retorna o atributo vlrLimite.
     */
    public BigDecimal getVlrLimite() {
        return limite;
    }

    /**
     * @return Retorna o atributo limiteOriginal.
     */
    public BigDecimal getVlrLimiteOriginal() {
        return limiteOriginal;
    }

    public BigDecimal getVlrSolicitadoAnterior() {
        return vlrSolicitadoAnterior;
    }

    /**
     * @return Retorna o atributo total.
     */
    public BigDecimal getVlrTotal() {
        return total;
    }

    public BigDecimal getOrdem() {
        return this.ordem;
    }

    /**
     * @return Retorna se a liberação ainda está pendente.
     */
    public boolean isPendente() {
        return pendente;
    }

    /**
     * @return Returns the permiteEditarLiberador.
     */
    public boolean isPermiteEditarLiberador() {
        return permiteEditarLiberador;
    }

    /**
     * @return Returns the permiteEditarVlrAtual.
     */
    public boolean isPermiteEditarVlrAtual() {
        return permiteEditarVlrAtual;
    }

    /**
     * Cria uma instância de LiberacaoSolicitada a partir de um VO que representa
     * o registro de liberação.
     *
     * @param libVO O registro de liberação.
     * @return A liberação solicitada.
     */
    public static LiberacaoSolicitada createFromVo(LiberacaoLimiteVO libVO) {
        return new LiberacaoSolicitada(libVO);
    }

    /**
     * Copies only the listed columns; dhLiberacao, obsLiberador, vlrLiberado, pendente and the
     * flags keep their current values. A null EVENTO throws NullPointerException. limite and
     * sequencia are taken as they are, without the sign handling or zero default the constructor
     * applies.
     */
    public void loadLiberacaoVO(LiberacaoLimiteVO libVO) {
        this.chave = libVO.getNUCHAVE();
        this.tabela = libVO.getTABELA();
        this.evento = libVO.getEVENTO().intValue();
        this.descricao = libVO.getOBSERVACAO();
        this.limite = libVO.getVLRLIMITE();
        this.atual = libVO.getVLRATUAL();
        this.sequencia = libVO.getSEQUENCIA();
        this.sequenciaCascata = libVO.getSEQCASCATA();
        this.liberador = libVO.getCODUSULIB();
        this.solicitante = libVO.getCODUSUSOLICIT();
        this.ordem = libVO.getORDEM();
        this.codCenCus = libVO.getCODCENCUS();
        this.codTipOper = libVO.getCODTIPOPER();
        this.porcentagem = libVO.getPERCLIMITE();
        this.total = libVO.getVLRTOTAL();
    }

    /**
     * @param codCenCus The codCenCus to set.
     */
    public void setCodCenCus(BigDecimal codCenCus) {
        this.codCenCus = codCenCus;
    }

    /**
     * @param codTipOper The codTipOper to set.
     */
    public void setCodTipOper(BigDecimal codTipOper) {
        this.codTipOper = codTipOper;
    }

    /**
     * Seta o valor do atributo "descricao".
     *
     * @param descricao O valor de descricao.
     */
    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    /**
     * Seta o valor do atributo "dhLiberacao".
     *
     * @param dhLiberacao O valor de dhLiberacao.
     */
    public void setDhLiberacao(Timestamp dhLiberacao) {
        this.dhLiberacao = dhLiberacao;
    }

    public void setDhSolicitacao(Timestamp dhSolicitacao) {
        this.dhSolicitacao = dhSolicitacao;
    }

    /**
     * Seta o atributo "liberador".
     *
     * @param liberador o valor de liberador.
     */
    public void setLiberador(BigDecimal liberador) {
        this.liberador = liberador;
    }

    /**
     * Seta o valor do atributo "obsLiberador".
     *
     * @param obsLiberacao O valor de obsLiberador.
     */
    public void setObsLiberador(String obsLiberacao) {
        this.obsLiberador = obsLiberacao;
    }

    /**
     * Seta o valor do atributo "pendente".
     *
     * @param pendente O valor de pendente.
     */
    public void setPendente(boolean pendente) {
        this.pendente = pendente;
    }

    /**
     * @param permiteEditarLiberador The permiteEditarLiberador to set.
     */
    public void setPermiteEditarLiberador(boolean permiteEditarLiberador) {
        this.permiteEditarLiberador = permiteEditarLiberador;
    }

    /**
     * @param permiteEditarVlrAtual The permiteEditarVlrAtual to set.
     */
    public void setPermiteEditarVlrAtual(boolean permiteEditarVlrAtual) {
        this.permiteEditarVlrAtual = permiteEditarVlrAtual;
    }

    /**
     * Seta o valor do atributo "porcentagem".
     *
     * @param porcentagem O valor de porcentagem.
     */
    public void setPorcentagem(BigDecimal porcentagem) {
        this.porcentagem = porcentagem;
    }

    public void setPorcentagemAnterior(BigDecimal porcentagemAnterior) {
        this.porcentagemAnterior = porcentagemAnterior;
    }

    /**
     * @param sequenciaCascata The sequenciaCascata to set.
     */
    public void setSequenciaCascata(BigDecimal sequenciaCascata) {
        this.sequenciaCascata = sequenciaCascata;
    }

    /**
     * Seta o atributo "solicitante".
     *
     * @param codusu o valor de solicitante.
     */
    public void setSolicitante(BigDecimal codusu) {
        this.solicitante = codusu;
    }

    public void setTipoEvento(String tipoEvento) {
        this.tipoEvento = tipoEvento;
    }

    /**
     * Seta o valor do atributo "atual".
     *
     * @param vlr O valor de atual.
     */
    public void setVlrAtual(BigDecimal vlr) {
        this.atual = vlr;
    }

    public void setVlrLiberado(BigDecimal vlrLiberado) {
        this.vlrLiberado = vlrLiberado;
    }

    public void setOrdem(BigDecimal ordem) {
        this.ordem = ordem;
    }

    /**
     * Seta o valor do atributo "vlrLimite".
     *
     * @param limite O valor de vlrLimite.
     */
    public void setVlrLimite(BigDecimal limite) {
        // Example: setVlrLimite(-150) gives limite 150 and sinal -1. A later setVlrLimite(200)
        // gives limite 200 and sinal 1, and leaves limiteOriginal at 150. A null limit sets sinal
        // 1 and stores null.
        if ((limite != null) && (limite.doubleValue() < 0.0D)) {
            this.sinal = -1;
            limite = limite.abs();
        } else {
            this.sinal = 1;
        }

        this.limite = limite;
        // limiteOriginal is written only while it is still null, so it keeps the first non-null
        // absolute limit.
        if (this.limiteOriginal == null) {
            this.limiteOriginal = limite;
        }
    }

    public void setVlrSolicitadoAnterior(BigDecimal vlrSolicitadoAnterior) {
        this.vlrSolicitadoAnterior = vlrSolicitadoAnterior;
    }

    /**
     * Seta o atributo "total".
     *
     * @param vlr o valor de total.
     */
    public void setVlrTotal(BigDecimal vlr) {
        this.total = vlr;
    }

    public boolean isLastUserCascata() {
        return lastUserCascata;
    }

    public void setLastUserCascata(boolean lastUserCascata) {
        this.lastUserCascata = lastUserCascata;
    }

    public boolean isAtualizaDescricao() {
        return atualizaDescricao;
    }

    public void setAtualizaDescricao(boolean atualizaDescricao) {
        this.atualizaDescricao = atualizaDescricao;
    }
}
