/*
 * Mutable node in a process event tree. It carries identity and timing fields, aggregated
 * statistics kept by the increment methods, a parent link, and an insertion-ordered map of
 * children keyed by event id. TelemetryModelMapper builds nodes with the no-argument constructor
 * and the increment methods. TelemetryProcess links nodes through addChildrenEvent and reads them
 * for reporting.
 */
package br.com.meldaria.modelcore.process.telemetry;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

public class TelemetryProcessEvent {

	private String eventId;
	private String parentEventId;
	private String seqEvent;
	private String descEvent;
	private Timestamp dhInicio;
	private Timestamp dhFim;
	private Long tempoTotal;
	private String status;
	private Timestamp dhCadastro;
	private String hash;
	private Integer ordem;
	private Long tempoMedio;
	private Long qtdChamada;
	private Long menorTempo;
	private Long maiorTempo;
	private Long qtdItens;
	private String contexto;
	/**
	 * Assigned by addChildrenEvent; it stays null for nodes joined through addEvents or setEvents.
	 */
	TelemetryProcessEvent parent;
	Map<String, TelemetryProcessEvent> events;

	
	/**
	 * Leaves events null. addEvents creates the map on demand, but addChildrenEvent throws
	 * NullPointerException until a map exists.
	 */
	public TelemetryProcessEvent() {
		super();
	}

	public TelemetryProcessEvent(String eventId, String parentEventId,
			String seqEvent, String descEvent, Timestamp dhInicio,
			Timestamp dhFim, Long tempoTotal, String status,
			Timestamp dhCadastro, String hashDescEventPai, Integer ordem,
			Long tempoMedio, Long qtdChamada, Long menorTempo,
			Long maiorTempo, Long qtdItens, String contexto) {
		super();
		this.eventId = eventId;
		this.parentEventId = parentEventId;
		this.seqEvent = seqEvent;
		this.descEvent = descEvent;
		this.dhInicio = dhInicio;
		this.dhFim = dhFim;
		this.tempoTotal = tempoTotal;
		this.status = status;
		this.dhCadastro = dhCadastro;
		// The hashDescEventPai argument is stored as hash.
		this.hash = hashDescEventPai;
		this.ordem = ordem;
		this.tempoMedio = tempoMedio;
		this.qtdChamada = qtdChamada;
		this.menorTempo = menorTempo;
		this.maiorTempo = maiorTempo;
		this.qtdItens = qtdItens;
		this.contexto = contexto;
		this.events = new LinkedHashMap<String, TelemetryProcessEvent>();
	}

	public String getEventId() {
		return eventId;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public String getParentEventId() {
		return parentEventId;
	}

	public void setParentEventId(String parentEventId) {
		this.parentEventId = parentEventId;
	}

	public String getSeqEvent() {
		return seqEvent;
	}

	public void setSeqEvent(String seqEvent) {
		this.seqEvent = seqEvent;
	}

	public String getDescEvent() {
		return descEvent;
	}

	public void setDescEvent(String descEvent) {
		this.descEvent = descEvent;
	}

	public Timestamp getDhInicio() {
		return dhInicio;
	}

	public void setDhInicio(Timestamp dhInicio) {
		this.dhInicio = dhInicio;
	}

	public Timestamp getDhFim() {
		return dhFim;
	}

	public void setDhFim(Timestamp dhFim) {
		this.dhFim = dhFim;
	}

	public Long getTempoTotal() {
		return tempoTotal;
	}

	public void setTempoTotal(Long tempoTotal) {
		this.tempoTotal = tempoTotal;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Timestamp getDhCadastro() {
		return dhCadastro;
	}

	public void setDhCadastro(Timestamp dhCadastro) {
		this.dhCadastro = dhCadastro;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}
	

	public TelemetryProcessEvent getParent() {
		return parent;
	}

	public Map<String, TelemetryProcessEvent> getEvents() {
		return events;
	}

	public void setEvents(Map<String, TelemetryProcessEvent> events) {
		this.events = events;
	}
	
	/**
	 * Entries with the same key replace existing ones, and the parent links of the added nodes are
	 * left unchanged.
	 */
	public void addEvents(Map<String, TelemetryProcessEvent> events) {
		if (this.events == null) {
			this.events = new LinkedHashMap<String, TelemetryProcessEvent>();
		}
		this.events.putAll(events);
	}
	
	/**
	 * Sets the back-reference so that walks toward the root, like navigateParentEventToList, can
	 * reach this node's ancestors.
	 */
	public void addChildrenEvent(TelemetryProcessEvent event) {
		event.parent = this;
		this.events.put(event.getEventId(), event);
	}
	
	public Integer getOrdem() {
		return ordem;
	}

	public void setOrdem(Integer ordem) {
		this.ordem = ordem;
	}

	public Long getTempoMedio() {
		return tempoMedio;
	}

	public void setTempoMedio(Long tempoMedio) {
		this.tempoMedio = tempoMedio;
	}

	public Long getQtdChamada() {
		return qtdChamada;
	}

	public void setQtdChamada(Long qtdChamada) {
		this.qtdChamada = qtdChamada;
	}

	public Long getMenorTempo() {
		return menorTempo;
	}

	public void setMenorTempo(Long menorTempo) {
		this.menorTempo = menorTempo;
	}

	public Long getMaiorTempo() {
		return maiorTempo;
	}

	public void setMaiorTempo(Long maiorTempo) {
		this.maiorTempo = maiorTempo;
	}

	public Long getQtdItens() {
		return qtdItens;
	}

	public void setQtdItens(Long qtdItens) {
		this.qtdItens = qtdItens;
	}
	
	/**
	 * A null counter starts from the first increment: null plus 3 gives 3, and adding 2 then gives
	 * 5.
	 */
	public void incrementQtdItens(int qtdItens) {
		this.qtdItens = this.qtdItens == null ? qtdItens : this.qtdItens + qtdItens;
	}
	
	/**
	 * The first call sets 1, and each later call adds 1.
	 */
	public void incrementQtdChamada() {
		if(this.qtdChamada != null){
				this.qtdChamada = this.qtdChamada == null ? 0 : this.qtdChamada + 1;
		}else{
			this.qtdChamada = Long.parseLong("1");
			
		}
	}
	
	/**
	 * A null total takes the first value, and later values are added to it.
	 */
	public void incrementTempoTotal(long tempoTotal) {
		if(this.tempoTotal != null){
			this.tempoTotal = this.tempoTotal + tempoTotal;
		}else{
			this.tempoTotal = tempoTotal;
		}
	}
	
	/**
	 * Never returns null: a null context reads as an empty string, while the field itself stays
	 * null.
	 */
	public String getContexto() {
		String retorno = "";
		if(contexto != null) return contexto;
		return retorno;
	}
	
	public void setContexto(String contexto) {
		this.contexto = contexto;
	}

	
	
	
}
