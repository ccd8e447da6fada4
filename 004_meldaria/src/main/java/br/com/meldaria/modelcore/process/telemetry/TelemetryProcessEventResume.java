/*
 * A node in a tree of per-event timing summaries. Each instance holds the call count, total,
 * average, longest and shortest times, item count and context for one event id, plus a link to its
 * parent and its children keyed by event id. Children are attached through addChildren, which also
 * sets the child's parent link, so a caller can walk from any node up to the root. Only the full
 * constructor creates the children map.
 */
package br.com.meldaria.modelcore.process.telemetry;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * DTO de resumo de eventos
 *
 */

public class TelemetryProcessEventResume {

    //service id
    private String idSer;
    //event
    private String idEvt;
    /**
     * Id of the enclosing event; TelemetryProcessResume treats null here as a root event and
     * otherwise searches its tree for a node with this id.
     */
    private String idEvtPai;
    private String descEvent;
    private Long qtdChamadas;
    private Long tempoTotal;
    /**
     * Stored as given; nothing here derives it from tempoTotal and qtdChamadas.
     */
    private Long tempoMedio;
    private Long maiorTempo;
    private Long menorTempo;
    private Timestamp dhCadastro;
    private String hash;
    private Integer ordem;
    /**
     * May be null; TelemetryProcessResume divides tempoTotal by it only when it is positive, e.g.
     * 900 ms over 3 items gives 300 ms per item.
     */
    private Long qtdItens ;
    private String contexto ;

    //Lista de eventos filhos
    private List<TelemetryProcessEventResume> eventsResume;

    //Evento pai atribuido a este resumo
    TelemetryProcessEventResume parent;

    //Eventos atribuidos a este evento pai
    Map<String,TelemetryProcessEventResume> children;

    /**
     * Leaves children null, so addChildren throws a NullPointerException until setChildren
     * supplies a map.
     */
    public TelemetryProcessEventResume(){

    }

    public TelemetryProcessEventResume(String idSer, String idEvt, String idEvtPai,
                                       String descEvent, Long qtdChamadas, Long tempoTotal,
                                       Long tempoMedio,
                                       Long maiorTempo, Long menorTempo, Timestamp dhCadastro,String hash,
                                       Integer ordem, Long qtdItens, String contexto) {
        this.idSer = idSer;
        this.idEvt = idEvt;
        this.idEvtPai = idEvtPai;
        this.descEvent = descEvent;
        this.qtdChamadas = qtdChamadas;
        this.tempoTotal = tempoTotal;
        this.tempoMedio = tempoMedio;
        this.maiorTempo = maiorTempo;
        this.menorTempo = menorTempo;
        this.dhCadastro = dhCadastro;
        this.hash = hash;
        this.ordem= ordem;
        this.qtdItens = qtdItens;
        this.contexto = contexto;
        // A LinkedHashMap keeps children in the order they were added, which is the order the
        // detail rows are later listed in.
        this.children = new LinkedHashMap<>();
    }

    public String getIdSer() {
        return idSer;
    }

    public void setIdSer(String idSer) {
        this.idSer = idSer;
    }

    public String getIdEvt() {
        return idEvt;
    }

    public void setIdEvt(String idEvt) {
        this.idEvt = idEvt;
    }

    public String getIdEvtPai() {
        return idEvtPai;
    }

    public void setIdEvtPai(String idEvtPai) {
        this.idEvtPai = idEvtPai;
    }

    public String getDescEvent() {
        return descEvent;
    }

    public void setDescEvent(String descEvent) {
        this.descEvent = descEvent;
    }

    public Long getQtdChamadas() {
        return qtdChamadas;
    }

    public void setQtdChamadas(Long qtdChamadas) {
        this.qtdChamadas = qtdChamadas;
    }

    public Long getTempoTotal() {
        return tempoTotal;
    }

    public void setTempoTotal(Long tempoTotal) {
        this.tempoTotal = tempoTotal;
    }

    public Long getTempoMedio() {
        return tempoMedio;
    }

    public void setTempoMedio(Long tempoMedio) {
        this.tempoMedio = tempoMedio;
    }

    public Long getMaiorTempo() {
        return maiorTempo;
    }

    public void setMaiorTempo(Long maiorTempo) {
        this.maiorTempo = maiorTempo;
    }

    public Long getMenorTempo() {
        return menorTempo;
    }

    public void setMenorTempo(Long menorTempo) {
        this.menorTempo = menorTempo;
    }

    public Timestamp getDhCadastro() {
        return dhCadastro;
    }

    public void setDhCadastro(Timestamp dhCadastro) {
        this.dhCadastro = dhCadastro;
    }

    public List<TelemetryProcessEventResume> getEventsResume() {
        return eventsResume;
    }

    public void setEventsResume(List<TelemetryProcessEventResume> eventsResume) {
        this.eventsResume = eventsResume;
    }

    /**
     * There is no setter; addChildren is the only place this link is assigned.
     */
    public TelemetryProcessEventResume getParent() {
        return parent;
    }

    public Map<String, TelemetryProcessEventResume> getChildren() {
        return children;
    }

    /**
     * Replaces the map as given, without setting the parent link of the nodes inside it.
     */
    public void setChildren(Map<String, TelemetryProcessEventResume> children) {
        this.children = children;
    }

    /**
     * The child is keyed by its own idEvt, so adding a second child with the same id replaces the
     * first in the map. The replaced node still points to this node as its parent.
     */
    public void addChildren(TelemetryProcessEventResume eventResume) {
        eventResume.parent = this;
        children.put(eventResume.getIdEvt(),eventResume);
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getHash() {
        return hash;
    }

    public void setOrdem(Integer ordem) {
        this.ordem = ordem;
    }

    public Integer getOrdem() {
        return ordem;
    }

    public Long getQtdItens() {
        return qtdItens;
    }

    public void setQtdItens(Long qtdItens) {
        this.qtdItens = qtdItens;
    }

    public String getContexto() {
        return contexto;
    }

    public void setContexto(String contexto) {
        this.contexto = contexto;
    }

}
