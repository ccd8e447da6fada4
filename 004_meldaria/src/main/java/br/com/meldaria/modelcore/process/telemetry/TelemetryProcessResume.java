package br.com.meldaria.modelcore.process.telemetry;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * DTO do resumo do processo de telemetria
 *
 */

public class TelemetryProcessResume {
    private String idServ;
    private String tipo ;
    private Date dia;
    private Long qtdChamadas;
    private Long tempoTotal;
    private Long tempoMedio;
    private Long maiorTempo;
    private Long menorTempo;
    private String serviceName;
    private String resourceID;
    private String appName;
    private Timestamp  dhCadastro;
    private Long qtdItens ;
    private String contexto ;

    //Eventos que pertencem a este resumo
    private Map<String, TelemetryProcessEventResume> eventsResume;

    //Eventos orfaos cujo pai ainda nao foi encontrado
    private Map<String, TelemetryProcessEventResume> orphanEvents;

    /**
     * This constructor leaves both maps null. setEventsResume can fill eventsResume, but
     * orphanEvents has no setter. So a non-root event that finds no parent, added with
     * isOrphanEvent false, throws NullPointerException in addTelemetryProcessEventResume.
     */
    public TelemetryProcessResume(){

    }

    public TelemetryProcessResume(String idServ, String tipo, Date dia, Long qtdChamadas,
                                  Long tempoTotal,
                                  Long tempoMedio, Long maiorTempo,
                                  Long menorTempo, String serviceName, String resourceID,
                                  String appName, Timestamp dhCadastro) {
        this.idServ = idServ;
        this.tipo = tipo;
        this.dia = dia;
        this.qtdChamadas = qtdChamadas;
        this.tempoTotal = tempoTotal;
        this.tempoMedio = tempoMedio;
        this.maiorTempo = maiorTempo;
        this.menorTempo = menorTempo;
        this.serviceName = serviceName;
        this.resourceID = resourceID;
        this.appName = appName;
        this.dhCadastro = dhCadastro;
        // Insertion order is kept so the detail rows follow the order in which root events were
        // added.
        this.eventsResume = new LinkedHashMap<>();
        this.orphanEvents = new LinkedHashMap<>();
    }

    public String getIdSer() {
        return idServ;
    }

    public void setIdSer(String idServ) {
        this.idServ = idServ;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public Date getDia() {
        return dia;
    }

    public void setDia(Date dia) {
        this.dia = dia;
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

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getResourceID() {
        return resourceID;
    }

    public void setResourceID(String resourceID) {
        this.resourceID = resourceID;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public Timestamp getDHCadastro() {
        return dhCadastro;
    }

    public void setDHCadastro(Timestamp dHCadastro) {
        this.dhCadastro = dHCadastro;
    }

    public Map<String, TelemetryProcessEventResume> getEventsResume() {
        return eventsResume;
    }

    public void setEventsResume(Map<String, TelemetryProcessEventResume> eventsResume) {
        this.eventsResume = eventsResume;
    }

    /**
     * Places an event in the tree and returns true, or returns false when its parent is not
     * present yet. Roots (idEvtPai null) are keyed by idEvt, so a repeated idEvt replaces the
     * earlier root. Pass isOrphanEvent true when retrying stored orphans, so an event that still
     * has no parent is not stored again.
     */
    public boolean addTelemetryProcessEventResume(TelemetryProcessEventResume event,
                                                  boolean isOrphanEvent) {

        //Verifica se é evento raiz
        if (event.getIdEvtPai() == null) {
            //Se for adiciona no map
            eventsResume.put(event.getIdEvt(),event);
            return true;
        }

        //Se não for raiz, navega na lista de filhos do evento raiz se encontrar algum setando o evento
        //como filho dele.
        for (Map.Entry<String, TelemetryProcessEventResume> entry : eventsResume.entrySet()) {
            // Each root is checked by key first, then its whole subtree depth-first, before moving
            // to the next root. When an idEvt repeats across branches, the first match in
            // insertion order wins.
            if (entry.getKey().equals(event.getIdEvtPai())) {
                //Se encontrar adiciona como filho e encerra
                entry.getValue().addChildren(event);
                return true;
            }
            //Se ainda não encontrar, navega como filho do filho
            TelemetryProcessEventResume parent = findParentEvent(event.getIdEvtPai(),entry.getValue().getChildren());
            if (parent != null) {
                //Se encontrar adiciona como filho e encerra
                parent.addChildren(event);
                return true;
            }
        }

        //Se nada foi encontrado e não estiver montando a lista de eventos orfaos,
        //inclui como orfa
        if (!isOrphanEvent) {
            // Keyed by idEvt, so a later orphan with the same id replaces the earlier one.
            orphanEvents.put(event.getIdEvt(),event);
        }

        return false;
    }

    /**
     * Depth-first search below one root for the event whose key equals getParentEventId, returning
     * null when none is found. A null map is accepted because events built with the no-arg
     * constructor have no children map.
     */
    private TelemetryProcessEventResume findParentEvent(String getParentEventId,
                                                        Map<String, TelemetryProcessEventResume> childrenEvents) {

        //Se não existir Evento filho retorna nulo
        if (childrenEvents == null) {
            return null;
        }

        //Se existir procura no mapa de eventos filhos pelo pai
        for (Map.Entry<String, TelemetryProcessEventResume> entry : childrenEvents.entrySet()) {
            //Se encontrar pai, retorna ele para adicionar o evento tratado
            if (entry.getKey().equals(getParentEventId)) {
                return entry.getValue();
            }
            //Se não encontrar procura no lista de filhos dos filhos
            TelemetryProcessEventResume parent = findParentEvent(getParentEventId,entry.getValue().getChildren());
            //Se encontrou pai retorna
            if (parent != null) {
                return parent;
            }
        }
        //Se não encontrar retorna nulo
        return null;
    }

    /**
     * Rows come out in pre-order: each event is followed by its whole subtree before its next
     * sibling. The result is an empty collection when there are no root events.
     */
    public Collection<Map<String, Object>> montaMapaDetalhamento() {

        Collection<Map<String, Object>> dados = new ArrayList<Map<String, Object>>();

        //Navega de forma recursiva procurando filhos e montando a lista com toda a hierarquia
        //de eventos
        navigateChildrenEvents(getEventsResume(),dados);

        return dados;
    }

    /**
     * Adds one row per event, then recurses into its children. tempoPorItem is tempoTotal /
     * qtdItens using integer division: 1500 over 4 items gives 375, and 1000 over 3 gives 333. A
     * null tempoTotal counts as 0, and a null or zero qtdItens yields 0 instead of dividing.
     */
    private void navigateChildrenEvents(Map<String, TelemetryProcessEventResume> events,
                                        Collection<Map<String, Object>> dados) {

        //Se não existir eventos, encerra
        if (events == null || events.isEmpty()) {
            return;
        }

        //Se existir percorre e adiciona a lista
        for (Map.Entry<String, TelemetryProcessEventResume> entry : events.entrySet()) {

            //Map linha por linha
            Map<String, Object> result = new HashMap<String, Object>();
            // Ids from the root down to this event, e.g. [A, B, C] when C is a child of B and B is
            // a child of A.
            List<String> lista = new ArrayList<>();
            //Percorre adicionando os pais até achar o raiz para montar a hierarquia de forma vertical
            navigateParentEventToList(entry.getValue(),lista);
            result.put("evento",lista);

            //Id do evento resumo
            result.put("id",entry.getValue().getIdEvt());
            //Nome do evento resumo
            result.put("nomeEvento",entry.getValue().getDescEvent());
            //Tempo total que levou a execução
            result.put("tempoTotal",
                    TelemetryEventHelpper.formatMillisElapsedTime(entry.getValue().getTempoTotal()));
            //Contexto
            result.put("contexto",entry.getValue().getContexto());
            //Quantidade das chamadas iguais aquele evento
            result.put("qtdChamadas",entry.getValue().getQtdChamadas());
            //Tempo medio que levou a execução
            result.put("tempoMedio",
                    TelemetryEventHelpper.formatMillisElapsedTime(entry.getValue().getTempoMedio()));
            //Quantidade de itens processados ao desenrolar da execucao
            result.put("numeroItens",entry.getValue().getQtdItens());
            //Tempo medio que levou para processar o item dentro do evento
            result.put("tempoPorItem",
                    TelemetryEventHelpper.formatMillisElapsedTime((
                                                                          entry.getValue().getQtdItens() != null &&
                                                                                  entry.getValue().getQtdItens() > 0) ?
                                                                          (
                                                                                  entry.getValue().getTempoTotal() != null ?
                                                                                  entry.getValue().getTempoTotal() :
                                                                                  0)
                                                                                  / entry.getValue().getQtdItens() :
                                                                          0));
            //Maior tempo que levou a execução
            result.put("maiorTempo",
                    TelemetryEventHelpper.formatMillisElapsedTime(entry.getValue().getMaiorTempo()));
            //Menor tempo que levou a execução
            result.put("menorTempo",
                    TelemetryEventHelpper.formatMillisElapsedTime(entry.getValue().getMenorTempo()));

            //Inclui o resultado na lista final
            dados.add(result);

            //Itera para encontrar os filhos
            navigateChildrenEvents(entry.getValue().getChildren(),dados);

        }

    }

    /**
     * Recurses up to the root first, so the root id lands at index 0 and the given event's id is
     * added last.
     */
    private void navigateParentEventToList(TelemetryProcessEventResume event, List<String> events) {

        //Se encontrar raiz adiciona como primeiro item da lista
        if (event.getParent() == null) {
            events.add(event.getIdEvt());
        } else {
            //Se não for raiz, adiciona primeiro os pais
            navigateParentEventToList(event.getParent(),events);
            //e depois o evento atual.
            events.add(event.getIdEvt());
        }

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
