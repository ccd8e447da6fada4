/*
 * Converts a finished Trace.MonitorEventInfo into a TelemetryProcess holding a tree of aggregated
 * TelemetryProcessEvent nodes. The span tree is walked recursively. Sibling spans with the same
 * full description and parent description merge into one node, which accumulates item count, call
 * count and total, minimum, maximum and average time.
 */
package br.com.meldaria.modelcore.process.telemetry;

import java.security.MessageDigest;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class TelemetryModelMapper {

	public TelemetryModelMapper() {
		
	}
	
	public TelemetryProcess mapToTelemetryProcess(Trace.MonitorEventInfo monitorEvtInfo) {
		Timestamp dhInit = new Timestamp(monitorEvtInfo.initTimeMillis);
		Timestamp dhEnd = new Timestamp(monitorEvtInfo.endTimeMillis);
		// Total time is end minus start in milliseconds. serviceName fills both the service slot
		// and the appName slot, and the registration time is the moment of mapping.
		TelemetryProcess process = new TelemetryProcess(
			monitorEvtInfo.processKey,
			monitorEvtInfo.codUsu,
			dhInit,
			dhEnd,
			dhEnd.getTime() - dhInit.getTime(),
			//service
			monitorEvtInfo.serviceName,
			//resource
			monitorEvtInfo.resourceID,
			//appName
			monitorEvtInfo.serviceName,
			//dh cad
			new Timestamp(System.currentTimeMillis())
		);
		Map<String, TelemetryProcessEvent> eventsTo = mapChildrenEvents(
			monitorEvtInfo.events,
			null,
			monitorEvtInfo,
			new EventInfoGenerator()
		);
		process.getEvents().putAll(eventsTo);
		return process;
	}
	
	private Map<String, TelemetryProcessEvent> mapChildrenEvents(Map<String, Trace.SpanImpl> eventsFrom, TelemetryProcessEvent parent, Trace.MonitorEventInfo eventInfo, EventInfoGenerator generator) {
		Map<String, TelemetryProcessEvent> eventsTo = new LinkedHashMap<String, TelemetryProcessEvent>();
		for (Map.Entry<String, Trace.SpanImpl> entry : eventsFrom.entrySet()) {
			StringBuilder evtKey = new StringBuilder();
			Trace.SpanImpl eventFrom = entry.getValue();
			
			// A span that is not FINALIZADO is skipped together with its whole subtree.
			if (eventFrom.status != Trace.Status.FINALIZADO) {
				Log.info("AVISO: O span de descricao " + eventFrom.descEvent + " não foi finalizado e portanto não será salvo no BD.");
				continue;
			}
			
			TelemetryProcessEvent eventTo = null;
			// Builds the merge key, e.g. "X#Y" for span X under Y, or "X#" for a root span. The
			// map is local, so merging happens only among siblings.
			evtKey.append(eventFrom.getFullDescEvent())
				.append("#")
				.append(eventFrom.parent == null ? "" : eventFrom.parent.getFullDescEvent());
			// Only the first span with a given key sets id, timestamps, context, hash and order.
			// Later duplicates only add to the counters below.
			if ((eventTo = eventsTo.get(evtKey.toString())) == null) {
				eventTo = new TelemetryProcessEvent();
				eventTo.setEventId(eventFrom.eventKey);
				eventTo.setDescEvent(eventFrom.descEvent);
				eventTo.setParentEventId(parent == null ? null : parent.getEventId());
				eventTo.setSeqEvent(eventFrom.descSeqEvent);
				eventTo.setDhInicio(new Timestamp(eventFrom.initTimeMillis));
				eventTo.setDhFim(eventFrom.endTimeMillis == 0 ? null : new Timestamp(eventFrom.endTimeMillis));
				eventTo.setContexto(eventFrom.context);
				eventTo.setHash(generator.hashValue(eventFrom.getHierarchicalList().toString()));
				eventTo.setStatus(Character.toString(eventFrom.getStatus().charStatus));
				eventTo.setOrdem(generator.getNextEventNumber());
				
				eventsTo.put(evtKey.toString(), eventTo);
			}
			
			long tempoDoEvento = eventFrom.endTimeMillis - eventFrom.initTimeMillis;
			
			eventTo.incrementQtdItens(eventFrom.quantidade);
			eventTo.incrementQtdChamada();
			eventTo.incrementTempoTotal(tempoDoEvento);
			if (eventTo.getMenorTempo() != null) {
				eventTo.setMenorTempo(tempoDoEvento < eventTo.getMenorTempo() ? tempoDoEvento : eventTo.getMenorTempo());
			} else {
				eventTo.setMenorTempo(tempoDoEvento);
			}
			if (eventTo.getMaiorTempo() != null) {
				eventTo.setMaiorTempo(tempoDoEvento > eventTo.getMaiorTempo() ? tempoDoEvento : eventTo.getMaiorTempo());
			} else {
				eventTo.setMaiorTempo(tempoDoEvento);
			}
			// Uses integer division: spans of 7 ms and 4 ms give a total of 11, a count of 2 and
			// an average of 5.
			eventTo.setTempoMedio(eventTo.getTempoTotal()/eventTo.getQtdChamada());
			// Children of each merged span are mapped separately and then put into the same node.
			// putAll replaces entries with equal keys rather than summing them.
			Map<String, TelemetryProcessEvent> childrenEventTo = mapChildrenEvents(
				eventFrom.childrenEvents,
				eventTo,
				eventInfo,
				generator
			);
			eventTo.addEvents(childrenEventTo);
		}
		
		return eventsTo;
	}

	
	/**
	 * Shared across a single mapping call. It numbers nodes in visit order and caches hex MD5
	 * hashes of span hierarchies.
	 */
	private static class EventInfoGenerator {

		private MessageDigest digest;
		
		private Map<String, String> hashCache;
		
		private int count;
		
		public EventInfoGenerator() {
			try {
				digest = MessageDigest.getInstance("MD5");
			} catch(Exception e) {
			}
			hashCache = new HashMap<String, String>();
		}
		
		/**
		 * Each distinct input string is hashed only once. The digest is reset after every use so
		 * that calls don't mix, and each byte is written as two lowercase hex digits.
		 */
		public String hashValue(String value) {
			String hash = hashCache.get(value);
			if (hash != null) {
				return hash;
			}
			
			digest.update(value.getBytes());
			byte[] bytes = digest.digest();
			StringBuilder sb = new StringBuilder();
			for (int b : bytes) {
				sb.append(String.format("%02x", b & 0xff));
			}
			digest.reset();
			hash = sb.toString();
			hashCache.put(value, hash);
			
			return hash;
		}
		
		public int getNextEventNumber() {
			// The pre-increment makes the first number 1.
			return ++count;
		}
		
	}
	
}
