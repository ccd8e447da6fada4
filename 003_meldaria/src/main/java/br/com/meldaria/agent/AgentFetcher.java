/*
 * Keeps the local Agente table in step with a remote hub, using a background daemon thread that
 * wakes every ten minutes. Each cycle first reports status changes that have not yet been reported
 * back to the hub. It then fetches the hub's agent list and drops entries whose id and hash
 * already match the table. Each remaining entry is either deactivated, or downloaded, verified and
 * stored. Every database step opens and closes its own JapeSession within one method and wraps its
 * writes in execWithTX. The NOTIFICADO flag links the stages: writes here set it to N, and
 * sendDeployNotification sets it to S once the hub accepts the report.
 */
package br.com.meldaria.agent;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.ejb.FinderException;

import org.apache.commons.io.IOUtils;

class AgentFetcher implements Runnable
{
	private Thread threadAgent;
	private AgentRuntime agentRuntime;
	
	/**
	 * Constructing an instance starts polling at once; the thread is a daemon, so it does not keep
	 * the JVM alive on its own.
	 */
	AgentFetcher(AgentRuntime agentRuntime)
	{
		this.agentRuntime = agentRuntime;
		threadAgent = new Thread(this, "AgentFetcher");
		threadAgent.setDaemon(true);
		threadAgent.start();
	}
	
	@Override
	public void run() 
	{	
		while(!Thread.currentThread().isInterrupted()) 
		{
			try{
				// The client id is read again on every cycle, so while it is null the loop only
				// sleeps and tries again later.
				String idCliente = agentRuntime.getIdCliente();
				AgentRuntime.log("iniciando fetcher: "+ idCliente);
				
				if(idCliente != null) {
					try
					{
						// Notification runs before the new list is fetched, so the N statuses
						// written by the previous cycle's disable and deploy steps reach the hub
						// first.
						sendDeployNotification(idCliente);
						
						for(AgentToReceive agente : getDeployableAgentList(idCliente)) 
						{
							// Entries with operation D are deactivated without any compatibility
							// check; every other entry is downloaded only when
							// AgentRuntime.isCompatible accepts it for this client.
							if("D".equals(agente.getOperacao()))
							{
								disableAgent(agente);
							}
							else if(AgentRuntime.isCompatible(agente, idCliente))
							{
								getAgentById(idCliente, agente);
							}
						}
					}
					catch(Exception e) 
					{
						System.out.println("fetcher agentError " + e.getMessage());
						if(AgentRuntime.isLog())
							e.printStackTrace();
						
					}

				}
				
				// 600000 ms is ten minutes between cycles.
				Thread.sleep(600000); //10 minutos
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Marks the agent inactive in the table, creating a row if none exists, and then stops it in
	 * the runtime.
	 */
	private void disableAgent(final AgentToReceive agente) throws Exception 
	{
		AgentRuntime.log("disableAgent " + agente.getId());

		
		final EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO agenteVO = null;
		PersistentLocalEntity agenteEntity = null;
				
		JapeSession.SessionHandle hnd = null;
		try{
			hnd = JapeSession.open();
        	
			try
			{
				agenteEntity = entityFacade.findEntityByPrimaryKey("Agente", agente.getId());
				agenteVO = (DynamicVO) agenteEntity.getValueObject();
				
				// An agent that is already inactive returns early, so neither its NOTIFICADO flag
				// is reset nor stopAgent called again.
				if("I".equals(agenteVO.asString("STATUS")))
				{
					AgentRuntime.log("agent ja inativo");
					return; //já está inativo
				}
			}
			catch(FinderException e) 
			{
				// With no row for this id, a placeholder is built so the deactivation is still
				// recorded and later reported to the hub.
				agenteVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("Agente");
				agenteVO.setProperty("ID", agente.getId());
				agenteVO.setProperty("DESCRAGENTE", "APENAS DESATIVAÇÃO");
				agenteVO.setProperty("VERSAO", agente.getVersao());
				
				AgentRuntime.log("nao existe, incluindo reg de disable");
			}
			
			try
			{
				agenteVO.setProperty("STATUS", "I");
				agenteVO.setProperty("NOTIFICADO", "N");
				
				final PersistentLocalEntity finalAgenteEntity = agenteEntity;
				final DynamicVO finalAgenteVO = agenteVO;
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						// An existing row is updated in place; otherwise the placeholder is
						// inserted as a new Agente row.
						if(finalAgenteEntity != null)
							finalAgenteEntity.setValueObject((EntityVO) finalAgenteVO);
						else
							entityFacade.createEntity("Agente", (EntityVO) finalAgenteVO);
					}
				});
			}
			catch(Exception e)
			{
				//super fail
			}
			
			agentRuntime.stopAgent(agente.getId());
		
		}
		finally{
			JapeSession.close(hnd);
		}
	}

	public AgentToReceive[] getDeployableAgentList(String idCliente) throws Exception
	{
		AgentRuntime.log("getAgentList");

		AgentHubClient client = new AgentHubClient();
		Gson parser = new Gson();
		String resposta = client.requestAgentList(idCliente);
		// Any response whose text contains "Erro" counts as a hub failure, and the whole cycle is
		// abandoned before any JSON parsing.
		if(resposta.contains("Erro"))
			throw new Exception("Erro ao coletar lista de agentes no hub");
		
		AgentToReceive[] agentes = parser.fromJson(resposta, AgentToReceive[].class);
		
		if(AgentRuntime.isLog()){
			AgentRuntime.log(" ...lista=" + (agentes == null ? -1 : agentes.length));
			AgentRuntime.log("[" + resposta + "]");
		}
		
		return filterAgentsToReceive(agentes);
	}
	
	/**
	 * Downloads one agent package, checks its certificate, reads agent.xml from it and then stores
	 * the package, descriptor text and derived status in the Agente table.
	 */
	public void getAgentById(String idCliente, AgentToReceive agente) throws Exception
	{
		AgentRuntime.log("getAgent " + agente.getId());
				
		InputStream resposta = null;
		ByteArrayOutputStream baos = null;
		ZipInputStream zis = null;
		byte[] conteudo = null;
		char[] clob = null;
		AgentDescriptor descriptor = null;
		boolean descritorInvalido = false;
		
		try
		{
			AgentHubClient client = new AgentHubClient();
			resposta = client.requestAgent(idCliente, agente.getId(), agente.getVersao());
			if(resposta == null) 
				throw new Exception("Erro ao coletar agente no hub");
			
			baos = new ByteArrayOutputStream();
			IOUtils.copy(resposta, baos);
			conteudo = baos.toByteArray();
			clob = null;
			
			JarCertificateVerifier validador = new JarCertificateVerifier();
			
			//extraindo descritor
			if(validador.verifyBytes(conteudo))
			{
				zis = new ZipInputStream(new ByteArrayInputStream(conteudo));
				ZipEntry ze = null;
				// This advances the zip stream to the agent.xml entry (the name match ignores
				// case), so the read loop below consumes only that entry's bytes.
				while((ze = zis.getNextEntry()) != null)
				{
					if("agent.xml".equalsIgnoreCase(ze.getName()))
						break;
				}
				
				int read = 0;
				StringBuilder sb = new StringBuilder();
				while((read = zis.read()) != -1)
				{
					sb.append((char) read);
				}
				
				String descritorString = sb.toString();
				clob = descritorString.toCharArray();
				try
				{
					// AgentDescriptor signals every parse failure as IllegalArgumentException,
					// which here marks the descriptor invalid.
					descriptor = new AgentDescriptor(descritorString, null);
				}
				catch(IllegalArgumentException e)
				{
					descritorInvalido = true;
				}
			}
			else
			{
				descritorInvalido = true;
			}

		}
		finally
		{
			if(zis != null) { zis.close(); }
			if(resposta != null) { resposta.close(); }
			if(baos != null) { baos.close(); }
		}
		
		
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
        	final EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO agenteVO = null;
			PersistentLocalEntity agenteEntity = null;
			
			try
			{
				// A row is looked up in the same way as in disableAgent; a missing row yields a
				// default value object, and agenteJaExiste then chooses between insert and update.
				agenteEntity = entityFacade.findEntityByPrimaryKey("Agente", agente.getId());
				agenteVO = (DynamicVO) agenteEntity.getValueObject();
			}
			catch(FinderException e) 
			{
				agenteVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("Agente");
			}
			
			final boolean agenteJaExiste = agenteEntity != null;
			//descritor invalido nao gera descriptor
			String schedule = descriptor != null && descriptor.getMainEntryPoint().getSchedule().getUntil() == AgentDescriptor.UNTIL_TYPES.SCHEDULE ? "S" : "N";
			agenteVO.setProperty("ID", agente.getId());
			agenteVO.setProperty("DESCRAGENTE", descriptor != null ? descriptor.getDescription() : null);
			agenteVO.setProperty("CONTEUDO", conteudo);
			agenteVO.setProperty("DESCRITOR", clob);
			agenteVO.setProperty("SCHEDULE", schedule);
			// The descriptor's own version wins; without a valid descriptor the version announced
			// by the hub list is stored.
			agenteVO.setProperty("VERSAO", descriptor != null ? descriptor.getVersion() : agente.getVersao());
			agenteVO.setProperty("HASH", agente.getHash());
			
			// This is the same object as agenteVO, so the statuses set below still reach
			// persistAgentVO.
			final DynamicVO finalAgenteVO = agenteVO;
			
			if(descritorInvalido) 
			{
				agenteVO.setProperty("STATUS", "R"); //rejeitado por problemas no descritor
			}
			else if("A".equals(agente.getOperacao()))
			{
				// Old permission rows are deleted in their own transaction before the new ones are
				// attached, so a redeploy does not keep permissions the new descriptor no longer
				// lists.
				if(agenteJaExiste) {
					hnd.execWithTX(new JapeSession.TXBlock() {
						public void doWithTx() throws Exception {
							entityFacade.removeByCriteria(new FinderWrapper("PermissaoAgente", "this.ID = ?", new Object[]{agente.getId()}));
						}
					});							
				}
				
				
				// An agent that needs permissions is saved as P with one PermissaoAgente row per
				// permission attached; one that needs none is saved directly as A.
				if(descriptor.getRequiredPermissions().size() > 0)
				{
					agenteVO.setProperty("STATUS", "P");		

					List<DynamicVO> permissoesVOs = new ArrayList<DynamicVO>();
					for(String permission : descriptor.getRequiredPermissions()) {
						DynamicVO permissaoVO = (DynamicVO)entityFacade.getDefaultValueObjectInstance("PermissaoAgente");
						permissaoVO.setProperty("ID", agente.getId());
						permissaoVO.setProperty("PERMISSAO", permission);
						permissoesVOs.add(permissaoVO);
					}
					agenteVO.setProperty("PermissaoAgente", permissoesVOs);
				}
				else 
				{
					agenteVO.setProperty("STATUS", "A");
				}
				agenteVO.setProperty("NOTIFICADO", "N");
				// A fresh deploy restarts the execution count at zero.
				agenteVO.setProperty("QTDEXEC", BigDecimal.ZERO);
				
				// A copy of this id that is running at this moment is stopped before the new
				// package is saved.
				if(agentRuntime.getIdsAtivos().contains(agente.getId()))
					agentRuntime.stopAgent(agente.getId(), false);
			}
			else if("D".equals(agente.getOperacao()))
			{
				// For operations other than A and D, STATUS stays as read from the row, or at its
				// default for a new row.
				agenteVO.setProperty("STATUS", "D");
				agenteVO.setProperty("NOTIFICADO", "N");
			}
			
			final PersistentLocalEntity finalAgenteEntity = agenteEntity; 
			persistAgentVO(hnd, entityFacade, agenteJaExiste, finalAgenteVO, finalAgenteEntity);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	/**
	 * Writes the value object in one transaction, updating the found entity when agenteJaExiste is
	 * true and creating an Agente row otherwise.
	 */
	private void persistAgentVO(JapeSession.SessionHandle hnd, final EntityFacade entityFacade, final boolean agenteJaExiste, final DynamicVO finalAgenteVO, final PersistentLocalEntity finalAgenteEntity) throws Exception 
	{
		hnd.execWithTX(new JapeSession.TXBlock() {
			public void doWithTx() throws Exception {
				if(agenteJaExiste)
					finalAgenteEntity.setValueObject((EntityVO) finalAgenteVO);
				else
					entityFacade.createEntity("Agente", (EntityVO) finalAgenteVO);
			}

		});
	}

	public void sendDeployNotification(String idCliente) throws Exception
	{
		AgentRuntime.log("sendNotification");
		
		AgentHubClient client = new AgentHubClient();
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			final EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

			Collection<PersistentLocalEntity> agenteEntities = entityFacade.findByDynamicFinder(
					new FinderWrapper("Agente", "this.STATUS in('A', 'I') AND this.NOTIFICADO = 'N'"));
			AgentRuntime.log("   notificar=" + agenteEntities.size());
			
			for(PersistentLocalEntity agenteEntity : agenteEntities) {
				final DynamicVO agenteVO = (DynamicVO) agenteEntity.getValueObject();
				
				// Only reports the hub acknowledges switch to S; the rest stay N and are sent
				// again next cycle.
				if(client.requestNotification(agenteVO.asString("ID"), idCliente, agenteVO.asString("STATUS"), agenteVO.asString("VERSAO")))
				{
					agenteVO.setProperty("NOTIFICADO", "S");
					
					final PersistentLocalEntity finalEntity = agenteEntity;
					// Each acknowledgement is committed in its own transaction, so flags already
					// set survive if a later report throws.
					hnd.execWithTX(new JapeSession.TXBlock() {
						public void doWithTx() throws Exception {
							finalEntity.setValueObject((EntityVO) agenteVO);
						}
					});
				}
			}
			
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Keeps only the hub entries that are new to the table or whose hash changed, using one read
	 * of every Agente row into an id-to-hash map.
	 */
	private AgentToReceive[] filterAgentsToReceive(AgentToReceive[] agentes)
	{
		JapeSession.SessionHandle hnd = JapeSession.open();
		List<AgentToReceive> temp = new ArrayList<>();
		
		try
		{
			Collection<DynamicVO> agenteVOs = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("Agente", ""));
			Map<String, String> idsBanco = new HashMap<>(); //id->hash
			int count = 0;
			for(DynamicVO agenteVO : agenteVOs) 
			{
				idsBanco.put(agenteVO.asString("ID"), agenteVO.asString("HASH"));
			}
			
			//se banco vazio, aceite tudo
			if(idsBanco.isEmpty()) 
			{
				// With an empty table, the hub's array is returned as it is, with no filtering.
				return agentes;
			}									
			
			for(AgentToReceive agente : agentes) 
			{
				String hashDb = idsBanco.get(agente.getId());
				//verifica se id nao existe no banco || hashs sao diferentes
				if(hashDb == null || !hashDb.equals(agente.getHash())) 
				{
					temp.add(agente);
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally	{
			JapeSession.close(hnd);
		}
		
		return temp.toArray(new AgentToReceive[0]);
	}
}
