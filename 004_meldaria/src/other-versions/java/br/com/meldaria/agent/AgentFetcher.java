/*
 * Runs a background daemon thread that, every ten minutes, syncs the agents for the client id from
 * AgentRuntime with a hub reached through AgentHubClient. Each cycle first reports pending status
 * changes, then fetches the hub's agent list and drops entries whose stored hash already matches.
 * Each remaining entry is either deactivated or, when AgentRuntime.isCompatible accepts it,
 * downloaded, validated, parsed from its agent.xml and saved as an "Agente" row with its
 * permissions. Every method opens and closes its own JapeSession and does its writes inside
 * execWithTX blocks, and agents that are replaced or disabled are stopped through AgentRuntime.
 */
package br.com.meldaria.agent;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.core.JapeSession.TXBlock;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.ejb.FinderException;

import org.apache.commons.io.IOUtils;

class AgentFetcher implements Runnable {
	
	private Thread threadAgent;
	private AgentRuntime agentRuntime;

	/**
	 * The thread is started from the constructor, so syncing begins as soon as the fetcher is
	 * built. As a daemon, it does not keep the JVM alive.
	 */
	AgentFetcher(AgentRuntime agentRuntime) {
		this.agentRuntime = agentRuntime;
		threadAgent = new Thread(this, "AgentFetcher");
		threadAgent.setDaemon(true);
		threadAgent.start();
	}

	@Override
	public void run() {
		while (!Thread.currentThread().isInterrupted()) {
			try {
				// The client id is read again on every cycle. While it is null the cycle does no
				// work but still sleeps.
				String idCliente = agentRuntime.getIdCliente();
				AgentRuntime.log("iniciando fetcher: "+idCliente);
				if (idCliente != null) {
					// A failure anywhere in this block ends the rest of the current list, and the
					// next cycle starts over after the sleep.
					try {
						// Notifications go out before the new list is fetched, so status changes
						// saved in an earlier cycle are reported first.
						sendDeployNotification(idCliente);
						AgentToReceive[] agentes = this.getDeployableAgentList(idCliente);
						for(AgentToReceive agente : agentes) {
							// "D" entries are disabled without a compatibility check. Other
							// entries are downloaded only when AgentRuntime.isCompatible accepts
							// them for this client.
							if("D".equals(agente.getOperacao())) {
								disableAgent(agente);
							}else if(AgentRuntime.isCompatible(agente, idCliente)) {
								getAgentById(idCliente, agente);
							}
						}
					} catch (Exception e) {
						System.out.println("fetcher agentError "+e.getMessage());
						if(AgentRuntime.isLog())
							e.printStackTrace();
					}
				}
				Thread.sleep(600000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Marks an agent inactive ("I") with NOTIFICADO "N", so the next sendDeployNotification
	 * reports it, and then stops any running instance. A missing row is created as a placeholder
	 * that exists only to record the deactivation.
	 */
	private void disableAgent(AgentToReceive agente) throws Exception {
		AgentRuntime.log("disableAgent "+agente.getId());
		final EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO agenteVO = null;
		PersistentLocalEntity agenteEntity = null;
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			try {
				agenteEntity = entityFacade.findEntityByPrimaryKey("Agente", agente.getId());
				agenteVO = (DynamicVO) agenteEntity.getValueObject();
				// An agent that is already inactive returns here, before any write and before
				// stopAgent.
				if("I".equals(agenteVO.asString("STATUS"))) {
					AgentRuntime.log("agent ja inativo");
					return; 
				}
			}catch (FinderException e) {
				agenteVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("Agente");
				agenteVO.setProperty("ID", agente.getId());
				agenteVO.setProperty("DESCRAGENTE","APENAS DESATIVAÇÃO");
				agenteVO.setProperty("VERSAO", agente.getVersao());
				AgentRuntime.log("nao existe, incluindo reg de disable");
			}
			
			try {
				agenteVO.setProperty("STATUS", "I");
				agenteVO.setProperty("NOTIFICADO", "N");
				// Final copies let the anonymous TXBlock read these locals.
				final PersistentLocalEntity finalAgenteEntity = agenteEntity;
				final DynamicVO finalAgenteVO = agenteVO;
				hnd.execWithTX(new TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						// agenteEntity is still null only when the lookup failed, which decides
						// between an update and an insert.
						if (finalAgenteEntity != null) {
							finalAgenteEntity.setValueObject((EntityVO) finalAgenteVO);
						} else {
							entityFacade.createEntity("Agente", (EntityVO) finalAgenteVO);
						}
					}
				});
			}
			catch (Exception e ) {}
			
			//para a execução caso esteja em exec
			agentRuntime.stopAgent(agente.getId());
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Asks the hub for the client's agent list and turns each JSON object into an AgentToReceive.
	 * A response that contains "Erro" anywhere is treated as a hub failure.
	 */
	public AgentToReceive[] getDeployableAgentList(String idCliente) throws Exception {
		AgentRuntime.log("getAgentList");
		AgentHubClient client = new AgentHubClient();
		String resposta = client.requestAgentList(idCliente);
		if(resposta.contains("Erro")) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03966", new Exception("Erro ao coletar lista de agentes no hub"));
		}
		JsonArray arr = new JsonParser().parse(resposta).getAsJsonArray();
		List<AgentToReceive> agentes = new ArrayList<>();
		Iterator<JsonElement> ite = arr.iterator();
		while (ite.hasNext()) {
			JsonObject json = ite.next().getAsJsonObject();
			AgentToReceive agenteRecebido = new AgentToReceive();
			// JsonObject.get returns null for an absent key, so every field here except idCliente
			// must be present, or getAsString throws and the cycle is aborted.
			agenteRecebido.setId(json.get("id").getAsString());
			agenteRecebido.setOperacao(json.get("operacao").getAsString());
			agenteRecebido.setMinVersion(json.get("minVersion").getAsString());
			agenteRecebido.setMaxVersion(json.get("maxVersion").getAsString());
			agenteRecebido.setSo(json.get("so").getAsString());
			agenteRecebido.setDb(json.get("db").getAsString());
			agenteRecebido.setMinVersionBuild(json.get("minVersionBuild").getAsString());
			agenteRecebido.setMaxVersionBuild(json.get("maxVersionBuild").getAsString());
			agenteRecebido.setVersao(json.get("versao").getAsString());
			JsonElement idCliElem = json.get("idCliente");
			if(idCliElem!=null) {
				agenteRecebido.setIdCliente(idCliElem.getAsString());
			}
			agenteRecebido.setHash(json.get("hash").getAsString());
			agentes.add(agenteRecebido);
		}

		if (AgentRuntime.isLog()) {
			AgentRuntime.log(" ...lista=" + (agentes == null ? -1 : agentes.size()));
			AgentRuntime.log("[" + resposta + "]");
		}

		// Entries already stored with the same hash are removed before the list is returned.
		return this.filterAgentsToReceive(agentes);
	}

	/**
	 * Downloads one agent package, reads its descriptor and saves the result as the "Agente" row.
	 * The status set depends on the descriptor and the operation.
	 */
	public void getAgentById(String idCliente, final AgentToReceive agente) throws Exception {
		AgentRuntime.log("getAgent " + agente.getId());
		InputStream resposta = null;
		ByteArrayOutputStream baos = null;
		ZipInputStream zis = null;
		byte[] conteudo = null;
		char[] clob = null;
		AgentDescriptor descriptor = null;
		boolean descritorInvalido = false;
		try {
			AgentHubClient client = new AgentHubClient();
			resposta = client.requestAgent(idCliente, agente.getId(), agente.getVersao());

			if (resposta == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03967", new Exception("Erro ao coletar agente no hub"));
			}
			baos = new ByteArrayOutputStream();
			// The whole package is buffered in memory because the same bytes are validated,
			// unzipped and stored in CONTEUDO.
			IOUtils.copy(resposta, baos);
			conteudo = baos.toByteArray();
			clob = null;
			Validador validador = new Validador();
			
			if(validador.validar(conteudo)) {
				//não deve ser transformado em array caso inválido
				zis = new ZipInputStream(new ByteArrayInputStream(conteudo));
				ZipEntry ze = null;
				// Entries are skipped until the first one named agent.xml, compared
				// case-insensitively. The stream is left positioned at that entry's data.
				while ((ze = zis.getNextEntry()) != null) {
					if ("agent.xml".equalsIgnoreCase(ze.getName())) {
						break;
					}
				}
				int read = 0;
				StringBuilder sb = new StringBuilder();
				while ((read = zis.read()) != -1) {
					// Each byte becomes one char with the same numeric value (0–255), with no
					// charset decoding.
					sb.append((char) read);
				}
				String descritorString = sb.toString();
				clob = descritorString.toCharArray();
				try {
					descriptor = new AgentDescriptor(descritorString, null);
				}catch (IllegalArgumentException e) {
					// A descriptor that AgentDescriptor rejects marks the agent as status "R"
					// further down, instead of failing the download.
					descritorInvalido = true;
				}
			}	
		} finally {
			if (zis != null) {
				zis.close();
			}
			if (resposta != null)
				resposta.close();
			if (baos != null)
				baos.close();
		}

		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			final EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO agenteVO = null;
			PersistentLocalEntity agenteEntity = null;
			try {
				agenteEntity = entityFacade.findEntityByPrimaryKey("Agente", agente.getId());
				agenteVO = (DynamicVO) agenteEntity.getValueObject();
			} catch (FinderException e) {
				agenteVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("Agente");
			}

			// This records whether the row was found, so persistAgentVO chooses between
			// setValueObject and createEntity.
			final boolean agenteJaExiste = agenteEntity != null;
			// SCHEDULE is "S" when the main entry point's schedule has an until value of -1, and
			// "N" for any other value.
			String schedule = descriptor.getMainEntryPoint().getSchedule().getUntil() == -1 ? "S" : "N";
			agenteVO.setProperty("ID", agente.getId());
			agenteVO.setProperty("DESCRAGENTE", descriptor.getDescription());
			agenteVO.setProperty("CONTEUDO", conteudo);
			agenteVO.setProperty("DESCRITOR", clob);
			agenteVO.setProperty("SCHEDULE", schedule);
			agenteVO.setProperty("VERSAO", descriptor.getVersion());
			agenteVO.setProperty("HASH", agente.getHash());
			final DynamicVO finalAgenteVO = agenteVO;
			
			if(descritorInvalido) {
				agenteVO.setProperty("STATUS", "R");
			} else if ("A".equals(agente.getOperacao())) {
				if (agenteJaExiste) {
					hnd.execWithTX(new TXBlock() {
						@Override
						public void doWithTx() throws Exception {
							entityFacade.removeByCriteria(
									new FinderWrapper("PermissaoAgente", "this.ID = ?", new Object[] { agente.getId() }));
						}
					});
				}
				// With required permissions the status is "P" and one PermissaoAgente value object
				// is attached per permission. For example, two permissions give status "P" and two
				// child rows. With none, the status is "A".
				if (descriptor.getRequiredPermissions().size() > 0) {
					agenteVO.setProperty("STATUS", "P");
					List<DynamicVO> permissoesVOs = new ArrayList<>();
					for (String permission : descriptor.getRequiredPermissions()) {
						DynamicVO permissaoVO = (DynamicVO) entityFacade
								.getDefaultValueObjectInstance("PermissaoAgente");
						permissaoVO.setProperty("ID", agente.getId());
						permissaoVO.setProperty("PERMISSAO", permission);
						permissoesVOs.add(permissaoVO);
					}
					agenteVO.setProperty("PermissaoAgente", permissoesVOs);
				} else {
					agenteVO.setProperty("STATUS", "A");
				}
				agenteVO.setProperty("NOTIFICADO", "N");
				// A new or replaced agent starts with a zero execution count and is marked for
				// notification.
				agenteVO.setProperty("QTDEXEC", BigDecimal.ZERO);
				
				// A running instance of the same id is stopped so that the new content replaces
				// it.
				if(agentRuntime.getIdsAtivos().contains(agente.getId()))
					agentRuntime.stopAgent(agente.getId(), false);

			} else if ("D".equals(agente.getOperacao())) {
				// For any operation other than "A" or "D", when the descriptor is valid, STATUS
				// keeps its stored or default value.
				agenteVO.setProperty("STATUS", "D");
				agenteVO.setProperty("NOTIFICADO", "N");
			}
			final PersistentLocalEntity finalAgenteEntity = agenteEntity;
			this.persistAgentVO(hnd, entityFacade, agenteJaExiste, finalAgenteVO, finalAgenteEntity);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Writes the agent value object in one transaction, updating the found entity or creating a
	 * new "Agente" row.
	 */
	private void persistAgentVO(SessionHandle hnd, final EntityFacade entityFacade, final boolean agenteJaExiste,
			final DynamicVO finalAgenteVO, final PersistentLocalEntity finalAgenteEntity) throws Exception {
		hnd.execWithTX(new TXBlock() {
			@Override
			public void doWithTx() throws Exception {
				if (agenteJaExiste) {
					finalAgenteEntity.setValueObject((EntityVO) finalAgenteVO);
				} else {
					entityFacade.createEntity("Agente", (EntityVO) finalAgenteVO);
				}
			}
		});
	}

	/**
	 * Reports every agent with status "A" or "I" and NOTIFICADO "N" to the hub. Only agents the
	 * hub acknowledges with true are marked "S". Unacknowledged ones stay "N" and are sent again
	 * on the next cycle.
	 */
	public void sendDeployNotification(final String idCliente) throws Exception {
		AgentRuntime.log("sendNotification");
		AgentHubClient client = new AgentHubClient();
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Collection<PersistentLocalEntity> agenteEntities = EntityFacadeFactory.getDWFFacade()
					.findByDynamicFinder(new FinderWrapper("Agente",
							"this.STATUS in('A', 'I') AND this.NOTIFICADO = 'N'"));
			AgentRuntime.log("   notificar="+agenteEntities.size());
			for (PersistentLocalEntity agenteEntity : agenteEntities) {
				DynamicVO agenteVO = (DynamicVO) agenteEntity.getValueObject();
				if (client.requestNotification(agenteVO.asString("ID"), idCliente, agenteVO.asString("STATUS"),
						agenteVO.asString("VERSAO"))) {
					agenteVO.setProperty("NOTIFICADO", "S");
					final PersistentLocalEntity finalEntity = agenteEntity;
					// Each acknowledged agent is saved in its own transaction, so a later failure
					// does not undo earlier marks.
					hnd.execWithTX(new TXBlock() {
						@Override
						public void doWithTx() throws Exception {
							finalEntity.setValueObject((EntityVO) agenteVO);
						}
					});
				}
			}
		} finally {
			JapeSession.close(hnd);
		}

	}
	
	/**
	 * Keeps only the hub entries that need work: every "D" entry, any id not stored locally, and
	 * any id whose stored HASH differs. For example, an "A" entry for id X with hash h1 is dropped
	 * when the row for X holds h1 and kept when it holds h0.
	 */
	private AgentToReceive[] filterAgentsToReceive(List<AgentToReceive> agentes) {		
		SessionHandle hnd = JapeSession.open();
		List<AgentToReceive> temp = new ArrayList<AgentToReceive>();
		
		try {			
			Collection<DynamicVO> agenteVOs = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("Agente", ""));
			Map<String, String> idsBanco = new HashMap<>();
			for(DynamicVO agenteVO : agenteVOs) {				
				idsBanco.put(agenteVO.asString("ID"), agenteVO.asString("HASH"));
			}
			
			// With no local rows, nothing can match, so the whole list is returned unfiltered.
			if(idsBanco.isEmpty()) {
				return agentes.toArray(new AgentToReceive[0]);
			}
			
			for(AgentToReceive agente : agentes) {
				String hashDb = idsBanco.get(agente.getId());
				//adiciona se for delete, se não existir no banco ou se o hash for diferente
				if("D".equals(agente.getOperacao()) || hashDb == null || !hashDb.equals(agente.getHash())) {
					temp.add(agente);
				}	
			}
			
		} catch(Exception ex) {
			ex.printStackTrace();
		}finally {
			JapeSession.close(hnd);
		}

		return temp.toArray(new AgentToReceive[0]);
	}


}
