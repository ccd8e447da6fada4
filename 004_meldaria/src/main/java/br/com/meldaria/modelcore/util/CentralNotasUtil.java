/*
 * Guards note confirmation against concurrent processing. registrarSessaoNotas registers a batch
 * of note numbers under a new id, and finalizaSessao releases it and may signal the client. A
 * conflict with another thread normally raises an error. When the ignore parameter is on and more
 * than one note is requested, conflicting notes are dropped from the caller's collection instead.
 * That drop sets a JapeSession property, which finalizaSessao reads later to send the client a
 * warning.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.cluster.ClusterFactory;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import br.com.meldaria.ws.conversation.ConversationHandler;
import br.com.meldaria.ws.conversation.ConversationSignal;

import com.meldaria.util.UIDGenerator;

import java.io.Serializable;
import java.math.BigDecimal;
import java.rmi.dgc.VMID;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class CentralNotasUtil {

	
	private static final Map CONFIRMACAOEMANDAMENTO = ClusterFactory.isClusterConfigured() ? ClusterFactory.getDistributedMap("CentralNotasUtil") : new HashMap();
	private static final VMID VM_ID = new VMID();
	public static final String TIPMOV_COMPRA = "C";
	public static final String INCLUIR_FINANCEIRO = "I";
	
	public static String registrarSessaoNotas(Collection<BigDecimal> listaNotas) throws Exception {
		// Read before the null check. When true, multi-note batches skip notes held by another
		// thread instead of failing.
		boolean IgnoraDocEmOutraConfirmacao = MGECoreParameter.getParameterAsBoolean("br.com.meldaria.ignora.documentos.confirmacao");

		if (listaNotas == null) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E04829", new Exception("A lista de nota não pode ser nula."));
		}
		
		synchronized (CONFIRMACAOEMANDAMENTO) {
			Collection notas = new ArrayList();
			Collection<BigDecimal> colNotasEmProcessamentoOutroUsuario = new HashSet<BigDecimal>();
			String threadId = getThreadIdByJvm();
			
			for (BigDecimal nunota : listaNotas) {
				Boolean notaEmProcessamentoOutroUsuario =false;
				Iterator ite = CONFIRMACAOEMANDAMENTO.entrySet().iterator();

				while (ite.hasNext()) {
					Collection sf = (Collection) ((java.util.Map.Entry) ite.next()).getValue();

					Iterator ite2 = sf.iterator();

					while (ite2.hasNext()) {
						Item item = (Item) ite2.next();
						if ((!item.threadId.equals(threadId)) && item.nunota.longValue() == nunota.longValue()) {
							// Example: a batch {1,2,3} with note 2 held by another thread and the
							// parameter on gives items for 1 and 3 only. A single-note batch {2}
							// throws CORE_E04830 whatever the parameter says.
							if(IgnoraDocEmOutraConfirmacao && listaNotas.size() > 1) {
								notaEmProcessamentoOutroUsuario = true;
								colNotasEmProcessamentoOutroUsuario.add(nunota);
							} else {
								throw SKError.registry(TSLevel.ERROR, "CORE_E04830", new Exception("A nota " + nunota + " já está sendo processada neste momento por outro usuário."));
							}
						} 
					}
				}
				// The flag is reset for each note, so only the notes found in conflict are left
				// out.
				if(!notaEmProcessamentoOutroUsuario) {
					notas.add(new Item(nunota));
				}
			}
			
			if(colNotasEmProcessamentoOutroUsuario.size() > 0) {
				// Changes listaNotas by removing the conflicting notes through its iterator. The
				// caller's collection must therefore support removal, and afterwards it holds only
				// the reduced batch.
				buildMsgNotasEmProcessamentoOutroUsuario(listaNotas, colNotasEmProcessamentoOutroUsuario);
			}

			String id = UIDGenerator.getNextID();
			CONFIRMACAOEMANDAMENTO.put(id, notas);

			return id;
		}
	}
	
	private static void buildMsgNotasEmProcessamentoOutroUsuario(Collection<BigDecimal> listaNotas, Collection<BigDecimal> colNotasEmProcessamentoOutroUsuario) throws Exception {

		Iterator<BigDecimal> iterator = listaNotas.iterator();
		while (iterator.hasNext()) {
			BigDecimal nunota = iterator.next();
			if(colNotasEmProcessamentoOutroUsuario.contains(nunota)) {		
				iterator.remove();
			}
		}

		// If every note conflicted, the error is thrown before the map is updated, so no session
		// id is created. Otherwise the property records that some notes were skipped.
		if (listaNotas != null && listaNotas.size() != 0) {
			JapeSession.putProperty("existe.doc.em.confirm.outro.usuario", true);
		} else {
			throw SKError.registry(TSLevel.ERROR, "CORE_E07857", new Exception(buildMessageNotasEmConfirmacao()));
		}

	}
	
	public static String buildMessageNotasEmConfirmacao() {
		StringBuilder sb = new StringBuilder();
		sb.append("O processo de confirmação foi interrompido para algumas notas, pois já está(ão) ");
		sb.append("sendo processada(s) neste momento por outro usuário e não pode(m) seguir com uma nova confirmação.");
		return sb.toString();
	}
	
	private static void sendClientSignal(){
		try {
			// Defaults to false, so no signal is sent unless a registration skipped notes.
			// Exceptions here are printed and not rethrown, so releasing a session does not fail
			// because of signalling.
			Boolean sendSignal = JapeSession.getPropertyAsBoolean("existe.doc.em.confirm.outro.usuario", false);

			if (sendSignal) {
				ServiceContext ctx = ServiceContext.getCurrent();
				ConversationHandler chnd = ctx.getConversationHandler();
				if (chnd != null) {
					ConversationSignal signalNotaEmConfirmacao = new ConversationSignal("existe.notas.em.confirmacao");
					signalNotaEmConfirmacao.putData("message", buildMessageNotasEmConfirmacao());
					chnd.sendClientSignal(signalNotaEmConfirmacao);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void finalizaSessao(String id) {

		synchronized (CONFIRMACAOEMANDAMENTO) {
			if (id != null) {
				CONFIRMACAOEMANDAMENTO.remove(id);
			}

		}
		// Runs after the lock is released, so signalling the client does not block other
		// registrations.
		sendClientSignal();
	}
	
	private static class Item implements Serializable {

		private static final long serialVersionUID = 4152972450993055426L;
		BigDecimal nunota;
		String threadId;

		public Item(BigDecimal nunota) {
			this.nunota = nunota;
			this.threadId = getThreadIdByJvm();
		}
	}
	private static String getThreadIdByJvm() {
		return VM_ID.toString() + "#" + Thread.currentThread().getId() + ":" + Thread.currentThread().hashCode();
	}
}
