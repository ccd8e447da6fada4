/*
 * Collects per-thread process telemetry. initSession opens a session, start and end create and
 * close spans inside it, and endSession hands the collected tree to the TelemetryEventProcessor
 * queue. The session state lives in a ThreadLocal MonitorEventInfo held by the singleton. Spans
 * nest under whatever span was last marked as parent and get dotted sequence numbers. Calls must
 * run in the order initSession, start/end, endSession. A start with no session, with collection
 * off, or with a description that is still open gets the shared no-op span.
 */
package br.com.meldaria.modelcore.process.telemetry;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.homologacao.StringHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.UIDGenerator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.lang.StringUtils;

public class Trace {
	/**
	 * Each thread sees only its own session. endSession removes it, so a reused thread does not
	 * carry the previous session's events.
	 */
	private ThreadLocal<MonitorEventInfo> monitorInfo = new ThreadLocal<Trace.MonitorEventInfo>();
	private static Trace instance;

	private Trace() {
		// Controle para nao instanciar de fora da classe.
	}

	/**
	 * @return the instance
	 */
	public static Trace getInstance() {
		// The null check runs outside and again inside the class lock, so once the instance exists
		// later calls skip locking.
		if (instance == null) {
			synchronized (Trace.class) {
				if (instance == null) {
					instance = new Trace();
				}
			}
		}
		return instance;
	}

	public static void initSession(String serviceName, String resourceID, String appName) {
		MonitorEventInfo monitorEventInfo = getInstance().monitorInfo.get();
		// A second initSession on the same thread is ignored, so the first call's service,
		// resource and app names are kept.
		if (monitorEventInfo == null) {
			monitorEventInfo = new MonitorEventInfo(serviceName, resourceID, appName);
			getInstance().monitorInfo.set(monitorEventInfo);
			Log.info("Nova Sessão: ");
			Log.info("Processo: " + monitorEventInfo);
		}
	}

	public static void endSession() {

		MonitorEventInfo monitorEventInfo = getInstance().monitorInfo.get();
		if (monitorEventInfo != null) {
			monitorEventInfo.endTimeMillis = System.currentTimeMillis();
			// The session is removed before the user lookup and queuing, so the thread is left
			// without a session even if queuing throws.
			getInstance().monitorInfo.remove();
			AuthenticationInfo auth = AuthenticationInfo.getCurrentOrNull();

			if (auth == null) {
				// Sessions closed with no authenticated user are recorded with user code zero.
				monitorEventInfo.codUsu = BigDecimal.ZERO;
			} else {
				monitorEventInfo.codUsu = auth.getUserID();
			}

			
			// Only top-level events are counted here. Child spans are reachable only through them,
			// so a session with no top-level event is dropped.
			if (monitorEventInfo.events.size() > 0) {
				try {
					TelemetryEventProcessor.getInstance().addInQueue(monitorEventInfo);
					
				} catch (Exception e) {
					Log.error(e.getLocalizedMessage(), e);
					e.printStackTrace();
				}
			}
		}
	}

	public static boolean isAtciveSession() {
		// monitorInfo is assigned at construction, so in practice the result depends only on
		// whether this thread has a session.
		return getInstance().monitorInfo != null && getInstance().monitorInfo.get() != null;
	}

	/**
	 * Strips "@" from each non-empty part and joins the parts with "@". For example, ("Fin", null,
	 * "Calc") gives "Fin@Calc".
	 */
	private static String montarDescricaoEvento(String modulo, String processo, String rotina) {
		StringBuilder descEvent = new StringBuilder();

		if (StringHelper.isNotEmpty(modulo)) {
			descEvent.append(modulo.replace("@", ""));
			descEvent.append("@");
		}

		if (StringHelper.isNotEmpty(processo)) {
			descEvent.append(processo.replace("@", ""));
			descEvent.append("@");
		}

		if (StringHelper.isNotEmpty(rotina)) {
			descEvent.append(rotina.replace("@", ""));

		}

		// Drops the trailing separator left when rotina is empty: ("Fin", "Proc", null) builds
		// "Fin@Proc@" and returns "Fin@Proc".
		return StringUtils.removeEnd(descEvent.toString(), "@");
	}

	/**
	 * Cria um item na lista de eventos.
	 * 
	 * @param modulo modulo do evento.
	 * @param processo processo do evento.
	 * @param rotina rotina do evento.
	 * @return o evento criado, ou um evento vazio se a sessao nao foi iniciada
	 *         ou o evento nao foi adicionado.
	 */
	public static Span start(String modulo, String processo, String rotina) {

		MonitorEventInfo monitorEventInfo = getInstance().monitorInfo.get();
		String descEvent = montarDescricaoEvento(modulo, processo, rotina);

		// Without a session the error is logged and the shared no-op span is returned, so the
		// caller's later end calls do nothing.
		if (monitorEventInfo == null) {
			Log.error(String.format("ERRO: Sessao para coleta de eventos da telemetria de processos não inicializada(%s)!", descEvent));
			return MonitorEventInfo.EMPTY_EVENT;
		} else {

			Span detailEvent = monitorEventInfo.createEvent(descEvent);
			return detailEvent;
		}
	}

	public static Span start(String processo, String rotina) {
		return start(null, processo, rotina);
	}

	public static Span start(String rotina) {
		return start(null, null, rotina);
	}

	public static void end(Span span, Integer quantidade) {
		// A null span is ignored. A null quantidade calls end(), which SpanImpl records as a count
		// of zero.
		if (span != null) {
			if (quantidade != null) {
				span.end(quantidade);
			} else {
				span.end();
			}
		}
	}

	public static void end(Span span) {
		end(span, 0);
	}

	public static void go(String modulo, String processo, String rotina, Block block) {
		Span span = start(modulo, processo, rotina);
		int qtd = 0;
		try {
			qtd = block.run();
		} finally {
			end(span, qtd);
		}
	}

	public interface Span {
		/**
		 * Finaliza o evento.
		 */
		void end();

		/**
		 * FInaliza o evento com quantidade de registros.
		 * 
		 * @param qtdRegistros
		 */
		void end(int qtdRegistros);

		/**
		 * Adiciona um contexto para o evento, ex: operacao de colunas do objeto em um
		 * dataset.
		 * 
		 * @param context
		 */
		void setContext(String context);

		/**
		 * Informa que este evento pode ter subeventos, ou seja, que outros eventos
		 * serão instanciados sem a necessidade de adicionar como evento pai.
		 * 
		 */
		void markAsParent();

		/**
		 * Remove a marcação deste evento como pai.
		 * 
		 */
		void unsetParent();
	}

	/**
	 * Holds one thread's session: its identifiers, its timing, the tree of spans and the stack of
	 * open parents.
	 */
	public static class MonitorEventInfo {

		public static final EmptyDetailEventInfo EMPTY_EVENT = new EmptyDetailEventInfo();

		String processKey;
		BigDecimal codUsu;
		long initTimeMillis;
		long endTimeMillis;
		String serviceName;
		String resourceID;
		String appName;
		/**
		 * The top of this stack is the parent for every new span; an empty stack makes new spans
		 * top-level.
		 */
		Stack<SpanImpl> activeParents; 
		/**
		 * Holds the top-level spans keyed by eventKey. Insertion order keeps them in creation
		 * order, and its size drives the top-level sequence numbers.
		 */
		Map<String, SpanImpl> events = new LinkedHashMap<String, Trace.SpanImpl>();
		/**
		 * Maps the description of each open span to that span. A second start with the same
		 * description returns the no-op span until the first one ends.
		 */
		Map<String, SpanImpl> eventosCarregados = new LinkedHashMap<String, Trace.SpanImpl>();
		/**
		 * Static, so it is shared by all sessions and read from the parameter only once. reset
		 * clears it so the next new session reads it again.
		 */
		static Boolean isCollectionEnabled = null;

		MonitorEventInfo(String serviceName, String resourceID, String appName) {
			this.processKey = UIDGenerator.getNextID();
			this.initTimeMillis = System.currentTimeMillis();
			this.resourceID = resourceID;
			this.serviceName = serviceName;
			this.appName = appName;
			this.activeParents = new Stack<Trace.SpanImpl>();

			// If the parameter read throws, the flag stays null: this session collects nothing and
			// the next session tries again.
			try {
				if (isCollectionEnabled == null) {
					isCollectionEnabled = MGECoreParameter.getParameterAsBoolean("br.com.meldaria.habilita.coleta.evento.telemetria");
				}
			} catch (Exception e) {

			}

		}

		public static void reset() {
			isCollectionEnabled = null;
		}

		/**
		 * Sequence example: after top-level spans "1" and "2", marking "2" as parent makes the
		 * next two spans "2.1" and "2.2", each stored in that parent's childrenEvents.
		 */
		Span createEvent(String descEvent) {

			if (isCollectionEnabled != null && isCollectionEnabled.booleanValue() && eventosCarregados.get(descEvent) == null) {

				SpanImpl lastParent = activeParents.isEmpty() ? null : activeParents.peek();
				String descSeqEvent = lastParent == null ? getDescSeqEvent() : lastParent.getDescSeqEvent();
				SpanImpl event = new SpanImpl(descEvent, descSeqEvent, lastParent, this);

				if (lastParent == null) {
					events.put(event.getEventKey(), event);
				} else {
					lastParent.childrenEvents.put(event.getEventKey(), event);

				}

				eventosCarregados.put(descEvent, event);

				return event;
			}
			return EMPTY_EVENT;

		}

		/**
		 * events is initialised at declaration, so the result is the top-level count plus one;
		 * after three top-level spans it is "4".
		 */
		private String getDescSeqEvent() {
			if (events == null) {
				return "1";
			} else {
				return String.valueOf(events.size() + 1);
			}
		}

		@Override
		public String toString() {
			return String.format(
					"[PROCESSKEY: %s] [APPNAME: %s] [RESOURCEID: %s] [SERVICE: %s] [CODUSU: %s] [INITTIMEMILLIS: %s] [ENDTIMEMILLIS: %s]", processKey, appName, resourceID, serviceName,
					codUsu, initTimeMillis, endTimeMillis);
		}

	}

	public static enum Status {
		NAO_FINALIZADO('N'), FINALIZADO('F');

		public char charStatus;

		Status(char charStatus) {
			this.charStatus = charStatus;
		}
	}

	/**
	 * A single span: its timing, record count, optional context and its links to its parent and
	 * children.
	 */
	public static class SpanImpl implements Span {

		String eventKey;
		String descEvent;
		String descSeqEvent;
		String context;
		MonitorEventInfo monitorEventInfo;
		SpanImpl parent;
		Map<String, SpanImpl> childrenEvents;
		long initTimeMillis;
		long endTimeMillis;
		int quantidade;
		Status status;
		boolean isParent = false;

		private SpanImpl() {
		}

		private SpanImpl(String descEvent, String descSeqEvent, SpanImpl parent, MonitorEventInfo monitorEventInfo) {
			this.childrenEvents = new LinkedHashMap<String, Trace.SpanImpl>();
			this.eventKey = UIDGenerator.getNextID();
			this.descEvent = descEvent;
			this.descSeqEvent = descSeqEvent;
			this.parent = parent;
			this.monitorEventInfo = monitorEventInfo;
			this.initTimeMillis = System.currentTimeMillis();
			this.status = Status.NAO_FINALIZADO;
		}

		/**
		 * Adds a child directly, without checking the collection flag or the open-description map,
		 * and without registering itself in that map.
		 */
		@Deprecated
		public SpanImpl createEvent(String descEvent) {
			SpanImpl event = new SpanImpl(descEvent, getDescSeqEvent(), this, monitorEventInfo);
			childrenEvents.put(event.eventKey, event);
			return event;
		}

		/**
		 * Appends the next child index to this span's number: span "2" with one child already
		 * gives "2.2".
		 */
		String getDescSeqEvent() {
			String descSeqEventParent = this.descSeqEvent.concat(".");
			if (childrenEvents == null) {
				return descSeqEventParent.concat("1");
			} else {
				return descSeqEventParent.concat(String.valueOf(childrenEvents.size() + 1));
			}
		}

		/**
		 * The context follows a "#" separator. setContext strips "#" from the context, so the
		 * first "#" always marks where it starts.
		 */
		String getFullDescEvent() {
			String fullEventName = this.descEvent;
			if (this.context != null && this.context.length() > 0) {
				fullEventName = fullEventName + "#" + this.context;
			}
			return fullEventName;
		}

		/**
		 * status is null only for spans built with the no-arg constructor. In that case a positive
		 * end time means finished.
		 */
		Status getStatus() {
			if (status != null) {
				return status;
			} else {
				if (endTimeMillis <= 0) {
					return Status.NAO_FINALIZADO;
				} else {
					return Status.FINALIZADO;
				}
			}
		}

		String getEventKey() {
			return eventKey;
		}

		@Override
		public void end(int quantidade) {
			// A second end changes nothing, so the first end time and count are kept.
			if (status != Status.FINALIZADO) {
				this.status = Status.FINALIZADO;
				this.quantidade = quantidade;
				this.endTimeMillis = System.currentTimeMillis();

				// Ending a parent takes it off the open-parent stack, so new spans stop nesting
				// under it.
				if (this.isParent) {
					unsetParent();
				}

				// The identity check removes the description only when it belongs to this span,
				// leaving a mapping owned by another span untouched.
				if (monitorEventInfo.eventosCarregados.get(this.descEvent) == this) {
					monitorEventInfo.eventosCarregados.remove(this.descEvent);
				}

			}
		}

		@Override
		public void end() {
			end(0);
		}

		@Override
		public void markAsParent() {
			// The flag stops the same span from being pushed twice.
			if (!this.isParent) {
				this.isParent = true;
				monitorEventInfo.activeParents.add(this);
			}
		}

		@Override
		public void unsetParent() {
			if (this.isParent) {
				this.isParent = false;
				// Stack.remove drops the first element that is equal by eventKey, wherever it
				// sits, not only the top.
				monitorEventInfo.activeParents.remove(this);
			}
		}

		@Override
		public void setContext(String context) {
			this.context = context;
			if (this.context != null) {
				this.context = this.context.replace("#", "");
			}
		}

		/**
		 * Walks up the ancestors and returns the nearest unfinished one, or null when every
		 * ancestor has finished or there is none.
		 */
		private SpanImpl getParentActive(SpanImpl event) {
			if (event != null && event.parent != null) {
				if (event.parent.getStatus().equals(Status.NAO_FINALIZADO)) {
					return event.parent;
				} else {
					return getParentActive(event.parent);
				}
			} else {
				return null;
			}
		}

		/**
		 * Returns the full descriptions from the root down to this span, for example ["A",
		 * "A@B#ctx"].
		 */
		List<String> getHierarchicalList() {
			List<String> lista = new ArrayList<String>();
			populateListWithParentEvents(this, lista);
			return lista;
		}

		private void populateListWithParentEvents(SpanImpl event, List<String> events) {
			if (event.parent == null) {
				events.add(event.getFullDescEvent());
			} else {
				populateListWithParentEvents(event.parent, events);
				events.add(event.getFullDescEvent());
			}
		}

		/**
		 * hashCode and equals use only eventKey, which matches how the stack and maps find spans.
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
			SpanImpl other = (SpanImpl) obj;
			if (eventKey == null) {
				if (other.eventKey != null)
					return false;
			} else if (!eventKey.equals(other.eventKey))
				return false;
			return true;
		}

		@Override
		public String toString() {
			return String.format("[EVENTKEY: %s] [DESCEVENT: %s] [DESCEVENTPARENT: %s] [initTimeMillis: %s] [endTimeMillis: %s] [status: %s]", eventKey, descEvent,
					parent != null ? parent.descEvent : null, initTimeMillis, endTimeMillis, getStatus());
		}
	}

	/**
	 * Every method does nothing. EMPTY_EVENT is the instance returned when no span is recorded.
	 */
	public static class EmptyDetailEventInfo implements Span {
		EmptyDetailEventInfo() {

		}

		@Override
		public void end() {

		}

		@Override
		public void end(int qtdRegistros) {

		}

		@Override
		public void markAsParent() {

		}

		@Override
		public void unsetParent() {

		}

		@Override
		public int hashCode() {

			// All instances share one hash code; equals is not overridden, so equality is
			// identity.
			return "EMPTY".hashCode();
		}

		@Override
		public String toString() {

			return "EMPTY".toString();
		}

		@Override
		public void setContext(String context) {

		}
	}

	/**
	 * Returns the number of records handled, which go stores as the span's count.
	 */
	public interface Block {
		int run();
	}

	public static void main(String[] args) {
		novoTesteTraceUtils();
	}

	/**
	 * No span is marked as parent, so every span here is top-level and numbered in creation order.
	 * Output appears only when the collection parameter is enabled, and the session is never
	 * ended.
	 */
	public static void testeTraceUtils() {

		initSession("Trace.usarOrdemEventosAtivosParaCriarFilhos", "br.com.meldaria.modelcore.process.telemetry.Trace", "Trace");
		Span span1 = start("modulo 1", "processo 1", "rotina 1");
		System.out.println(span1);
		Span span2 = start("modulo 2", "processo 2", "rotina 2");
		System.out.println(span2);
		Span span3 = start("modulo 3", "processo 3", "rotina 3");
		System.out.println(span3);
		span2.end();
		Span span4 = start("modulo 4", "processo 4", "rotina 4");
		System.out.println(span4);
		Span span5 = start("modulo 5", "processo 5", "rotina 5");
		System.out.println(span5);
		span5.end();
		Span span6 = start("modulo 6", "processo 6", "rotina 6");
		System.out.println(span6);
		Span span7 = start("modulo 7", "processo 7", "rotina 7");
		System.out.println(span7);
		span7.end();
		span6.end();
		span4.end();
		Span span8 = start("modulo 8", "processo 8", "rotina 8");
		System.out.println(span8);
		span3.end();
		span8.end();
		Span span9 = start("modulo 9", "processo 9", "rotina 9");
		System.out.println(span9);
		span1.end();
		Span span10 = start("modulo 10", "processo 10", "rotina 10");
		System.out.println(span10);
		span10.end();
		span9.end();
		Span span11 = start("modulo 11", "processo 11", "rotina 11");
		System.out.println(span11);

		MonitorEventInfo monitorEvtInfo = getInstance().monitorInfo.get();
		System.out.println(print(monitorEvtInfo.events, 1, new StringBuilder()));
	}

	public static void novoTesteTraceUtils() {
	}

	/**
	 * Walks the tree depth-first, indenting each line by one tab per level. Each line shows
	 * sequence, description, the parent's sequence and description, and the key, followed by a
	 * "[TELPRO]" marker. Children are printed with the level plus one, and the same builder is
	 * returned.
	 */
	public static StringBuilder print(Map<String, SpanImpl> valores, int hierarquia, StringBuilder builder) {

		if (valores.isEmpty()) {
			return builder;
		} else {

			for (Map.Entry<String, SpanImpl> entry : valores.entrySet()) {
				for (int i = 0; i < hierarquia; i++) {
					builder.append("\t");
				}
				builder.append(entry.getValue().descSeqEvent + " - " + entry.getValue().descEvent + " [Parent=" + (entry.getValue().parent != null ? entry.getValue().parent.descSeqEvent : null)
						+ " - " + (entry.getValue().parent != null ? entry.getValue().parent.descEvent : null) + "] - " + entry.getKey() + "\n[TELPRO]");

				print(entry.getValue().childrenEvents, hierarquia + 1, builder);
			}

			return builder;
		}

	}

}
