/*
 * Collects a tree of timed events for each thread's current processing session and, when the
 * session ends, hands the session to TelemetryEventProcessor's queue. Callers run initSession,
 * then createEvent and endEventTime on each returned event, then endSession. The per-thread
 * MonitorEventInfo is the shared state, and its parentActive pointer decides where the next event
 * from the static createEvent is nested. When collection is off or no session exists, callers get
 * the shared EmptyDetailEventInfo, whose methods do nothing, so calling code needs no null checks.
 */
package br.com.meldaria.modelcore.process.telemetry;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.UIDGenerator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Controle de Telemetria de Processos: agrupa os eventos da sess\u00e3o da thread atual
 * e os enfileira para processamento ao finalizar a sess\u00e3o.
 */
public class TraceTelemetry {
	/**
	 * One MonitorEventInfo per thread, so concurrent sessions don't mix; it holds a value only
	 * between initSession and endSession on that thread.
	 */
	private ThreadLocal<MonitorEventInfo> monitorInfo = new ThreadLocal<MonitorEventInfo>();
	
	private static TraceTelemetry instance;
	private TraceTelemetry(){}
	/**
	 * Lazily creates the single instance; the second null check inside the lock stops two threads
	 * that both saw null from each creating one.
	 */
	public static TraceTelemetry getInstance() {
		if (instance == null) {
			synchronized (TraceTelemetry.class) {
				if (instance == null) {
					instance = new TraceTelemetry();
				}
			}
		}
		return instance;
	}

	/**
	 * Inicia o Processo de captura de eventos de telemetria
	 * 
	 * @param serviceName - Nome do servi\u00e7o
	 * @param resourceID - Nome do recurso
	 * @param appName - Nome da aplica\u00e7\u00e3o
	 */
	public static void initSession(String serviceName, String resourceID, String appName) {
		MonitorEventInfo monitorEventInfo = getInstance().monitorInfo.get();
		// If the thread already has a session, the call is ignored, so a nested initSession keeps
		// the outer session with its start time and names.
		if (monitorEventInfo == null) {
			monitorEventInfo = new MonitorEventInfo(serviceName, resourceID, appName);
			getInstance().monitorInfo.set(monitorEventInfo);
			Log.info("Nova Sess\u00e3o: ");
			Log.info("Processo: "+monitorEventInfo);
		}
	}

	
	/**
	 * Finaliza a sess\u00e3o
	 */
	public static void endSession() {

		MonitorEventInfo monitorEventInfo = getInstance().monitorInfo.get();
		if (monitorEventInfo != null) {
			monitorEventInfo.endTimeMillis = System.currentTimeMillis();
			// Detaching before queuing means the thread has no session afterwards even if queuing
			// throws, and a later initSession starts fresh.
			getInstance().monitorInfo.remove();
			// se n\u00e3o tem eventos a\u00ed n\u00e3o insere nenhum evento
			if (monitorEventInfo.events.size() > 0)
			try {
				// Only sessions with at least one root event reach the queue, so a session with
				// collection disabled is dropped; a queuing exception is logged and not rethrown
				// to the caller.
				TelemetryEventProcessor.getInstance().addInQueue(monitorEventInfo);
			} catch (Exception e) {
				Log.error(e.getLocalizedMessage(), e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Verifica se tem uma sess\u00e3o ativa
	 */
	public static boolean isAtciveSession() {
		// True only between initSession and endSession on the calling thread.
		return getInstance().monitorInfo != null && getInstance().monitorInfo.get() != null;
	}
	/**
	 * Cria o evento para uso na telemetria do servi\u00e7o
	 * @param descEvent -Descri\u00e7\u00e3o do evento
	 * @return Evento
	 */
	public static DetailEventInfo createEvent(String descEvent) {
		MonitorEventInfo monitorEventInfo = getInstance().monitorInfo.get();
		// Without a session the description is logged and the empty event returned, so the
		// caller's later endEventTime or createEvent calls are no-ops.
		if (monitorEventInfo == null) {
			Log.error(String.format("ERRO: Sessao para coleta de eventos da telemetria de processos n\u00e3o inicializada(%s)!", descEvent));
			return MonitorEventInfo.EMPTY_EVENT;
		}
		DetailEventInfo detailEvent = monitorEventInfo.createEvent(descEvent);
		return detailEvent;
	}
	
	/**
	 * Objeto usado para agrupar os eventos do processo. 
	 *
	 */
	public static class MonitorEventInfo {
		/**
		 * Shared no-op event returned whenever nothing is recorded; one instance serves every
		 * thread and session.
		 */
		public static final EmptyDetailEventInfo EMPTY_EVENT = new EmptyDetailEventInfo();

		String processKey;
		BigDecimal codUsu;
		long initTimeMillis;
		long endTimeMillis;
		String serviceName;
		String resourceID;
		String appName;

		/**
		 * Event under which the next static createEvent nests; null means the next event becomes a
		 * new root.
		 */
		DetailEventInfo parentActive;
		/**
		 * Root events only, keyed by eventKey in creation order; deeper events live in each
		 * event's childrenEvents.
		 */
		Map<String, DetailEventInfo> events;
		/**
		 * Counts events of all levels in the session, giving each its eventOrder starting at 1.
		 */
		int eventCount = 0;
		/**
		 * Read once per session; while false, createEvent returns EMPTY_EVENT and nothing is
		 * stored.
		 */
		boolean isCollectionEnabled = false;

		MonitorEventInfo(String serviceName, String resourceID, String appName) {
			events = new LinkedHashMap<String, DetailEventInfo>();
			this.processKey = UIDGenerator.getNextID();
			this.initTimeMillis = System.currentTimeMillis();
			this.resourceID = resourceID;
			this.serviceName = serviceName;
			this.appName = appName;
			AuthenticationInfo auth = AuthenticationInfo.getCurrentOrNull();
			// Without an authenticated user the session is recorded with user code zero.
			if (auth == null) {
				this.codUsu = BigDecimal.ZERO;
			} else {
				this.codUsu = auth.getUserID();
			}
			// If the parameter can't be read, the exception is swallowed and collection stays
			// disabled.
			try {
				this.isCollectionEnabled = MGECoreParameter
						.getParameterAsBoolean("br.com.meldaria.habilita.coleta.evento.telemetria");
			} catch (Exception e) {
				// nao faz nada
			}
		}

		DetailEventInfo createEvent(String descEvent) {
			if (isCollectionEnabled) {
				DetailEventInfo event = null;
				// Example: in a fresh session the first event gets sequence "1" and becomes
				// active; the next is created as its child "1.1" through parentActive.createEvent,
				// which also makes that child active.
				if (parentActive == null) {
					event = new DetailEventInfo(descEvent, getDescSeqEvent(), parentActive, this);
					events.put(event.getEventKey(), event);
					parentActive = event;
				} else {
					event = parentActive.createEvent(descEvent);
				}
				return event;
			}
			return EMPTY_EVENT;
		}

		/**
		 * Next root sequence is one past the number of roots, e.g. "3" when two roots exist.
		 */
		private String getDescSeqEvent() {
			if (events == null) {
				return String.valueOf("1");
			}
			return String.valueOf(events.size() + 1);
		}

		private int incrementEventCount() {
			eventCount++;
			return eventCount;
		}

		public String toString() {
			return String.format(
					"[PROCESSKEY: %s] [APPNAME: %s] [RESOURCEID: %s] [SERVICE: %s] [CODUSU: %s] [INITTIMEMILLIS: %s] [ENDTIMEMILLIS: %s]",
					processKey, 
					appName,
					resourceID, 
					serviceName, 
					codUsu, 
					initTimeMillis, 
					endTimeMillis);
		}
	}

	/**
	 * One timed node of the event tree; descSeqEvent is a dotted path such as "1.2.1" built from
	 * its position among siblings, and eventKey alone decides equality.
	 */
	public static class DetailEventInfo {

		String eventKey;

		String descEvent;

		String descSeqEvent;

		MonitorEventInfo monitorEventInfo;
		
		DetailEventInfo parent;
		
		Map<String, DetailEventInfo> childrenEvents;

		long initTimeMillis;
		
		long endTimeMillis;

		int eventOrder;

		Status status;

		/**
		 * Leaves every field null or zero; EmptyDetailEventInfo uses it and overrides the methods
		 * that would read those fields.
		 */
		private DetailEventInfo() {
		}

		private DetailEventInfo(String descEvent, String descSeqEvent, DetailEventInfo parent, MonitorEventInfo monitorEventInfo) {
			this.childrenEvents = new LinkedHashMap<String, DetailEventInfo>();
			this.eventKey = UIDGenerator.getNextID();
			this.descEvent = descEvent;
			this.descSeqEvent = descSeqEvent;
			this.parent = parent;
			this.monitorEventInfo = monitorEventInfo;
			this.initTimeMillis = System.currentTimeMillis();
			this.status = Status.NAO_FINALIZADO;
			// eventOrder comes from the session counter, so it follows creation order across all
			// levels, unlike the per-level sequence.
			this.eventOrder = monitorEventInfo.incrementEventCount();
		}
        
		/**
		 * Creates a child directly under this event whether or not it is active, and makes the
		 * child the session's active event, so later static createEvent calls nest under the
		 * child.
		 */
		public DetailEventInfo createEvent(String descEvent) {
			DetailEventInfo event = null;
			event = new DetailEventInfo(descEvent, this.getDescSeqEvent(), this, monitorEventInfo);
			childrenEvents.put(event.eventKey, event);
			monitorEventInfo.parentActive = event;
			return event;
		}

		/**
		 * Appends one past the current child count to this event's sequence, e.g. "1.1" with two
		 * children gives "1.1.3".
		 */
		String getDescSeqEvent() {
			String descSeqEventParent = this.descSeqEvent.concat(".");
			if (childrenEvents == null) {
				return descSeqEventParent.concat("1");
			}
			return descSeqEventParent.concat(String.valueOf(childrenEvents.size() + 1));
		}
		
		/**
		 * The constructor and endEventTime both set status, so the endTimeMillis fallback matters
		 * only when status is null.
		 */
		Status getStatus() {
			if (status != null) {
				return status;
			}
			if (endTimeMillis <= 0) {
				return Status.NAO_FINALIZADO;
			}
			return Status.FINALIZADO;
		}

		String getEventKey() {
			return eventKey;
		}

		/**
		 * Marks this finished and, only when it is the active event, moves the active pointer to
		 * the nearest unfinished ancestor, or to null so the next static createEvent makes a new
		 * root.
		 */
		public void endEventTime() {
			this.status = Status.FINALIZADO;
			this.endTimeMillis = System.currentTimeMillis();
			if (this.monitorEventInfo.parentActive != null && this.monitorEventInfo.parentActive.equals(this))
			this.monitorEventInfo.parentActive = getParentActive(this);
		}

		/**
		 * Walks up parent links past finished ancestors; returns null once it climbs beyond the
		 * root.
		 */
		private DetailEventInfo getParentActive(DetailEventInfo event) {
			if (event == null || event.parent == null) {
				return null;
			}
			if (event.parent.getStatus().equals(Status.NAO_FINALIZADO)) {
				return event.parent;
			}
			return getParentActive(event.parent);
		}

		/**
		 * Descriptions from the root down to this event, e.g. ["1", "2", "3"] for a third-level
		 * event whose ancestors are described "1" and "2".
		 */
		List<String> getHierarchicalList() {
			List<String> lista = new ArrayList<String>();
			populateListWithParentEvents(this, lista);
			return lista;
		}
		
		private void populateListWithParentEvents(DetailEventInfo event, List<String> events) {
			if (event.parent == null) {
				events.add(event.descEvent);
			} else {
				populateListWithParentEvents(event.parent, events);
				events.add(event.descEvent);
			}
		}

		/**
		 * Hash and equality use eventKey only, matching the equals check in endEventTime.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((eventKey == null) ? 0 : eventKey.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			DetailEventInfo other = (DetailEventInfo) obj;
			if (eventKey == null) {
				if (other.eventKey != null)
					return false;
			} else if (!eventKey.equals(other.eventKey))
				return false;
			return true;
		}
		
		@Override
		public String toString() {
			return String.format(
					"[EVENTKEY: %s] [DESCEVENT: %s] [DESCEVENTPARENT: %s] [initTimeMillis: %s] [endTimeMillis: %s] [status: %s]",
					eventKey, 
					descEvent, 
					parent != null ? parent.descEvent : null,
					initTimeMillis, 
					endTimeMillis, 
					getStatus());
		}
	}

	/**
	 * Stands in for a real event when nothing is recorded; each override returns a constant or
	 * does nothing, so its null fields are not read through them.
	 */
	public static class EmptyDetailEventInfo extends DetailEventInfo {

		EmptyDetailEventInfo() {
		}

		@Override
		String getEventKey() {
			return "EMPTY";
		}

		@Override
		String getDescSeqEvent() {
			return "0";
		}

		@Override
		Status getStatus() {
			return Status.NAO_FINALIZADO;
		}

		@Override
		public void endEventTime() {
		}

		@Override
		List<String> getHierarchicalList() {
			return new ArrayList<String>();
		}

		/**
		 * Returning itself keeps an empty event's descendants empty, so a chain of createEvent
		 * calls stays unrecorded.
		 */
		@Override
		public DetailEventInfo createEvent(String descEvent) {
			return this;
		}

		@Override
		public int hashCode() {
			return "EMPTY".hashCode();
		}

		@Override
		public String toString() {
			return "EMPTY".toString();
		}
	}

	/**
	 * charStatus holds a one-character code per status, 'N' for not finished and 'F' for finished.
	 */
	public static enum Status {
		
		NAO_FINALIZADO('N'), 
		FINALIZADO('F');

		public char charStatus;

		Status(char charStatus) {
			this.charStatus = charStatus;
		}
	}

	/**
	 * Runs the scenario that nests events by calling createEvent on explicit parents.
	 */
	public static void main(String[] args) {
		novoTesteTraceUtils();
	}

	
	/**
	 * Nests every event through the static createEvent, so placement follows the active pointer
	 * alone.
	 */
	public static void testeTraceUtils(){
		initSession("TraceTelemetry.usarOrdemEventosAtivosParaCriarFilhos", "br.com.meldaria.modelcore.process.telemetry.TraceTelemetry", "TraceTelemetry");
		DetailEventInfo a1 = TraceTelemetry.createEvent("1");
		System.out.println(a1);
		DetailEventInfo a2 = TraceTelemetry.createEvent("2");
		System.out.println(a2);
		DetailEventInfo a3 = TraceTelemetry.createEvent("3");
		System.out.println(a3);
		a2.endEventTime();
		DetailEventInfo a4 = TraceTelemetry.createEvent("4");
		System.out.println(a4);
		DetailEventInfo a5 = TraceTelemetry.createEvent("5");
		System.out.println(a5);
		a5.endEventTime();
		DetailEventInfo a6 = TraceTelemetry.createEvent("6");
		System.out.println(a6);
		DetailEventInfo a7 = TraceTelemetry.createEvent("7");
		System.out.println(a7);
		a7.endEventTime();
		a6.endEventTime();
		a4.endEventTime();
		DetailEventInfo a8 = TraceTelemetry.createEvent("8");
		System.out.println(a8);
		a3.endEventTime();
		a8.endEventTime();
		DetailEventInfo a9 = TraceTelemetry.createEvent("9");
		System.out.println(a9);
		a1.endEventTime();
		DetailEventInfo a10 = TraceTelemetry.createEvent("10");
		System.out.println(a10);
		a10.endEventTime();
		a9.endEventTime();
		DetailEventInfo a11 = TraceTelemetry.createEvent("11");
		System.out.println(a11);
		
		MonitorEventInfo monitorEvtInfo = TraceTelemetry.getInstance().monitorInfo.get();
		System.out.println(print(monitorEvtInfo.events,1, new StringBuilder()));
	}
	
	/**
	 * Builds the tree by calling createEvent on chosen parents; a1 ends before a9, so when a9 ends
	 * the pointer climbs past a1 to null and a11 becomes root "2".
	 */
	public static void novoTesteTraceUtils(){
		initSession("TraceTelemetry.usarPaiParaCriarFilhos", "br.com.meldaria.modelcore.process.telemetry.TraceTelemetry", "TraceTelemetry");
		DetailEventInfo a1 = TraceTelemetry.createEvent("1");
		System.out.println(a1);
		//Evento SEM usar TraceTelemetry
		DetailEventInfo a2 = a1.createEvent("2");
		System.out.println(a2);
		DetailEventInfo a3 = a2.createEvent("3");
		System.out.println(a3);
		a2.endEventTime();
		DetailEventInfo a4 = a3.createEvent("4");
		System.out.println(a4);
		DetailEventInfo a5 = a4.createEvent("5");
		System.out.println(a5);
		a5.endEventTime();
		DetailEventInfo a6 = a4.createEvent("6");
		System.out.println(a6);
		DetailEventInfo a7 = a6.createEvent("7");
		System.out.println(a7);
		a7.endEventTime();
		a6.endEventTime();
		a4.endEventTime();
		DetailEventInfo a8 = a3.createEvent("8");
		System.out.println(a8);
		a3.endEventTime();
		a8.endEventTime();
		DetailEventInfo a9 = a1.createEvent("9");
		System.out.println(a9);
		a1.endEventTime();
		DetailEventInfo a10 = a9.createEvent("10");
		System.out.println(a10);
		a10.endEventTime();
		a9.endEventTime();
		DetailEventInfo a11 = TraceTelemetry.createEvent("11");
		System.out.println(a11);
		
		MonitorEventInfo monitorEvtInfo = TraceTelemetry.getInstance().monitorInfo.get();
		System.out.println(print(monitorEvtInfo.events,1, new StringBuilder()));
	}
	
	/**
	 * Depth-first dump of an event tree, indenting each level with one more tab than its parent
	 * and recursing into childrenEvents after printing each entry.
	 */
	public static StringBuilder print(Map<String, DetailEventInfo> valores, int hierarquia, StringBuilder builder){
		if(valores.isEmpty())
			return builder;
		for (Map.Entry<String, DetailEventInfo> entry: valores.entrySet()) {
			for (int i = 0; i < hierarquia; i++) {
				builder.append("\t");
			}
			// Each line gives sequence, description, the parent's sequence and description (null
			// for roots) and the event key, then a newline and the "[TELPRO]" marker.
			builder.append(entry.getValue().descSeqEvent + " - " + entry.getValue().descEvent + " [Parent=" +(entry.getValue().parent != null ? entry.getValue().parent.descSeqEvent : null) +" - " + (entry.getValue().parent != null ? entry.getValue().parent.descEvent : null)+"] - " + entry.getKey()+"\n[TELPRO]");
			print(entry.getValue().childrenEvents,hierarquia+1,builder);
		}
		return builder;
	}
}
