/*
 * Holds one recorded process run with its event tree and flattens that tree into rows for a detail
 * view. Events live in insertion-ordered maps keyed by event id. addTelemetryProcessEvent places
 * an event under its parent by searching the tree depth first, and records it in orphanEvents when
 * no parent is found. montaMapaDetalhamento walks the tree depth first and builds one map per
 * event, with formatted times and the id path from the root.
 */
package br.com.meldaria.modelcore.process.telemetry;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TelemetryProcess {
	

	private String processId;
	private BigDecimal codUsuario;
	private Timestamp dhInicio;
	private Timestamp dhFim;
	private Long tempoTotal;
	private String serviceName;
	private String resourceID;
	private String appName;
	private Timestamp dhCadastro;
	
	private Map<String, TelemetryProcessEvent> events;
	
	private Map<String, TelemetryProcessEvent> orphanEvents;
	

	public TelemetryProcess(String processId, BigDecimal codUsuario,
			Timestamp dhInicio, Timestamp dhFim, Long tempoTotal,
			String serviceName, String resourceID, String appName,
			Timestamp dhCadastro) {
		super();
		this.processId = processId;
		this.codUsuario = codUsuario;
		this.dhInicio = dhInicio;
		this.dhFim = dhFim;
		this.tempoTotal = tempoTotal;
		this.serviceName = serviceName;
		this.resourceID = resourceID;
		this.appName = appName;
		this.dhCadastro = dhCadastro;
		this.events = new LinkedHashMap<String, TelemetryProcessEvent>();
		this.orphanEvents = new LinkedHashMap<String, TelemetryProcessEvent>();
	}

	/**
	 * Leaves both maps null. montaMapaDetalhamento then returns an empty collection, while
	 * addTelemetryProcessEvent throws NullPointerException.
	 */
	public TelemetryProcess() {
		super();
	}

	
	public String getProcessId() {
		return processId;
	}

	
	public BigDecimal getCodUsuario() {
		return codUsuario;
	}

	
	public Timestamp getDhInicio() {
		return dhInicio;
	}

	
	public Timestamp getDhFim() {
		return dhFim;
	}


	public String getServiceName() {
		return serviceName;
	}

	
	public String getResourceID() {
		return resourceID;
	}

	
	public String getAppName() {
		return appName;
	}

	
	public Long getTempoTotal() {
		return tempoTotal;
	}

	
	public Timestamp getDhCadastro() {
		return dhCadastro;
	}
	

	public Map<String, TelemetryProcessEvent> getEvents() {
		return events;
	}
	
	/**
	 * Returns true when the event is stored as a root or under a found parent. When isOrphanEvent
	 * is true, a miss is not recorded in orphanEvents.
	 */
	public boolean addTelemetryProcessEvent(TelemetryProcessEvent event, boolean isOrphanEvent) {
		if (event.getParentEventId() == null) {
			events.put(event.getEventId(), event);
			return true;
		}
		// Each root is compared first, then its subtree, so the first match in depth-first order
		// wins.
		for (Map.Entry<String, TelemetryProcessEvent> entry : events.entrySet()) {
			if (entry.getKey().equals(event.getParentEventId())) {
				entry.getValue().addChildrenEvent(event);
				return true;
			} else {
				TelemetryProcessEvent parent = findParentEvent(event.getParentEventId(), entry.getValue().getEvents());
				if (parent != null) {
					parent.addChildrenEvent(event);
					return true;
				}
			}
		}
		
		if(!isOrphanEvent){
			orphanEvents.put(event.getEventId(), event);
		}
		return false;
	}

	private TelemetryProcessEvent findParentEvent(String getParentEventId,
			Map<String, TelemetryProcessEvent> childrenEvents) {
		// A null children map, as left by the no-argument TelemetryProcessEvent constructor, ends
		// this branch of the search.
		if (childrenEvents == null) {
			return null;
		}
		for (Map.Entry<String, TelemetryProcessEvent> entry : childrenEvents.entrySet()) {
			if (entry.getKey().equals(getParentEventId)) {
				return entry.getValue();
			} else {
				TelemetryProcessEvent parent = findParentEvent(getParentEventId, entry.getValue().getEvents());
				if (parent != null) {
					return parent;
				}
			}
		}
		
		return null;
	}
	
	public Collection<Map<String, Object>> montaMapaDetalhamento() {
	
		Collection<Map<String, Object>> dados = new ArrayList<Map<String,Object>>();
		
		navigateChildrenEvents(getEvents(), dados);
		
		return dados;
	}
	
	private void navigateChildrenEvents(Map<String, TelemetryProcessEvent> events, Collection<Map<String, Object>> dados) {
		
		// Null or empty maps end the recursion at leaves.
		if(events == null || events.isEmpty()) return;
		
		for (Map.Entry<String, TelemetryProcessEvent> entry : events.entrySet()) {
			Map<String, Object> result = new HashMap<String, Object>();
			List<String> lista= new ArrayList<String>();
			// The list holds ids from the root down to this event, following parent links. Nodes
			// joined only through addEvents have no parent, so their list has just their own id.
			navigateParentEventToList(entry.getValue(), lista);
			result.put("evento", lista);
			result.put("id", entry.getValue().getEventId());
			result.put("nomeEvento", entry.getValue().getDescEvent());
			result.put("tempoTotal", TelemetryEventHelpper.formatMillisElapsedTime(entry.getValue().getTempoTotal()));
			result.put("contexto", entry.getValue().getContexto()!=null?entry.getValue().getContexto():"");
			result.put("qtdChamadas", entry.getValue().getQtdChamada()!=null?entry.getValue().getQtdChamada():0);
			result.put("tempoMedio", entry.getValue().getTempoMedio()!=null?TelemetryEventHelpper.formatMillisElapsedTime(entry.getValue().getTempoMedio()):TelemetryEventHelpper.formatMillisElapsedTime(Long.parseLong("0")));
			result.put("numeroItens", entry.getValue().getQtdItens()!=null?entry.getValue().getQtdItens():0);
			// Divides total time by item count with integer division, e.g. 100 ms over 3 items
			// gives 33. With no items, or a null count, the value is 0.
			result.put("tempoPorItem", TelemetryEventHelpper.formatMillisElapsedTime((entry.getValue().getQtdItens()!=null&&entry.getValue().getQtdItens()>0)?(entry.getValue().getTempoTotal()!=null?entry.getValue().getTempoTotal():0)/entry.getValue().getQtdItens():0));
			result.put("maiorTempo", entry.getValue().getMaiorTempo()!=null?TelemetryEventHelpper.formatMillisElapsedTime(entry.getValue().getMaiorTempo()):TelemetryEventHelpper.formatMillisElapsedTime(Long.parseLong("0")));
			result.put("menorTempo", entry.getValue().getMenorTempo()!=null?TelemetryEventHelpper.formatMillisElapsedTime(entry.getValue().getMenorTempo()):TelemetryEventHelpper.formatMillisElapsedTime(Long.parseLong("0")));
			// The row is added before the children's rows, which gives pre-order.
			dados.add(result);
			
			Map<String, TelemetryProcessEvent> childrenEvents = entry.getValue().getEvents();
			navigateChildrenEvents(childrenEvents, dados);
		}
		
	}
	
	private void navigateParentEventToList(TelemetryProcessEvent event, List<String> events) {
		
	
		if (event.getParent() == null) {
			events.add(event.getEventId());
		}else{
			// Recursing before appending puts the root's id first.
			navigateParentEventToList(event.getParent(), events);
			events.add(event.getEventId());
		}
		
	}
	
	
		
	
}
