package br.com.meldaria.agent;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class AgentDeployer implements Runnable{
	
	private Thread threadDeployer;
	private AgentRuntime agentRuntime;
	
	AgentDeployer(AgentRuntime agentRuntime){
		this.agentRuntime = agentRuntime;
		this.threadDeployer = new Thread(this, "AgentDeployer");
		this.threadDeployer.setDaemon(true);
		this.threadDeployer.start();		
	}
	
	@Override
	public void run() {
		while(!Thread.currentThread().isInterrupted()) {
			try {
				//Pega o Id do Cliente
				String idCliente = this.agentRuntime.getIdCliente();
				
				AgentRuntime.log("...deployer "+idCliente);
				
				if(idCliente!=null) {
					try {
						//faz a leitura dos agentes do banco
						List<AgenteInfo> agentes = readAgents(idCliente);
						//pega as informacoes dos agentes recebidos
						for(AgenteInfo agente: agentes) {
							//Start Agent
							if("".equals(agente.getStatus())){
								this.startAgent(agente);
							}
							//Stop Agent
							if("".equals(agente.getStatus())){
								this.stopAgent(agente);
							}
						}
					} catch (Exception e) {
						System.err.println("deployer "+e.getMessage());
						if(AgentRuntime.isLog())
							e.printStackTrace();
					}
				}
				//Aguarda 10 minutos para a nova verificacao
				Thread.sleep(10*60*1000);
			} catch (Exception e) {
				System.out.println("agentError "+e.getMessage());
				if(AgentRuntime.isLog())
					e.printStackTrace();
			}
		}
	}

	private List<AgenteInfo> readAgents(String idCliente) {
		List<AgenteInfo> agentes = new ArrayList<AgenteInfo>();
		List<String> idsAtivos = this.agentRuntime.getIdsAtivos();

	    JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			
			Collection<DynamicVO> agenteVOs = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO( 
					new FinderWrapper("Agente", "this.STATUS not in(?, ?, ?)", new Object [] {"", "", ""}));
			
			AgenteInfo agente = null;
			for(DynamicVO agenteVO : agenteVOs) {
				//Valida compatibilidade do Agente
				AgentToReceive agenteFiltro = new AgentToReceive(agenteVO);
				//Verifica se a VO eh compativel com o Cliente e se este Id nao existe nos ativos do Runtime
				if(AgentRuntime.isCompatible(agenteFiltro, idCliente) && !idsAtivos.contains(agenteVO.asString(""))) {
					agente = new AgenteInfo(agenteVO); 
					agentes.add(agente);
				}
			}
		}
		catch (Exception e) {
			System.err.println("Erro ao coletar plugins do banco");
			e.printStackTrace();
		}
		finally {
			JapeSession.close(hnd);
		}
		return agentes;
	}

	private void startAgent(AgenteInfo agente){
		File diretorio = new File(AgentRuntime.montarDirTemp(agente.getId()));
		FileOutputStream fos = null;
		
		if(!diretorio.exists()){
			if(!diretorio.mkdirs()){
				System.err.println("Erro ao criar pasta temporária do plugin no JBoss");
				return;
			}
		}
		File arquivo = new File(diretorio.getAbsolutePath()+"/agente.xag");
		try {
			fos = new FileOutputStream(arquivo);
			fos.write(agente.getConteudo());
			URL url = arquivo.toURI().toURL();
			
			Validador validador = new Validador();
			if(validador.validar(url)){
				fos.close();
				Map<URL, String> urls = extrairLibs(arquivo, diretorio);
				urls.put(url, agente.getId());
				
				AgentDescriptor agenteDesc = new AgentDescriptor(new String(agente.getDescritor()), diretorio);
				agentRuntime.addAgent(agenteDesc, urls);
			}else
				System.out.println("Plugin invalido");
			
		} catch (Exception e) {
			System.err.println("Erro ao passar plugin para AgentRuntime");
			e.printStackTrace();
		}
		finally{
			try {
				if(fos!=null)
					fos.close();
			} catch (IOException e) {}
		}
		
	}
	
	private void stopAgent(AgenteInfo agente) {
		this.agentRuntime.stopAgent(agente.getId());
	}

	private Map<URL, String> extrairLibs(File arquivo, File diretorio) throws Exception {
		ZipInputStream jarAgente = null;
		ZipInputStream jarLib = null;
		BufferedOutputStream bos = null;
		
		Map<URL, String> libs = new HashMap<URL, String>();
		try {
			jarAgente = new ZipInputStream (new FileInputStream(arquivo));
			byte[] buffer = new byte[4096];
			int read = 0;
			File arquivoLib = null;
			String classeLib = null;
			
			for (ZipEntry entry = null; (entry = jarAgente.getNextEntry()) != null;) {
				if("lib/".equals(entry.getName())){
					File diretorioLib = new File(diretorio.getAbsolutePath()+"/lib");
					if(!diretorioLib.exists()){
						diretorioLib.mkdir();
					}
					continue;
				}
				
				if(entry.getName().contains("lib")) {
					arquivoLib = new File(diretorio.getAbsoluteFile()+File.separator+entry.getName());
					if(!estaDentroDoDiretorio(diretorio, arquivoLib)) {
						throw new IOException("Entrada fora do diretorio do plugin: " + entry.getName());
					}
					bos = new BufferedOutputStream(new FileOutputStream(arquivoLib));
					while ((read = jarAgente.read(buffer)) != -1) {
						bos.write(buffer, 0, read);
					}
					bos.close();
					
					jarLib = new ZipInputStream(new FileInputStream(arquivoLib));
					for(ZipEntry libEntry = null; (libEntry = jarLib.getNextEntry()) != null;) {
						if(libEntry.getName().contains(".class")) {
							classeLib = libEntry.getName().replace('/', '.').replace(".class", "");
							break;
						}
					}
					libs.put(arquivoLib.toURI().toURL(), classeLib);
				}
			}			
		} finally {
			try {
				if(jarAgente!= null) jarAgente.close();
				if(bos!= null) bos.close();
				if(jarLib != null) jarLib.close();
				
			} catch (IOException e) {}
		}
		
		return libs;
	}
	
	private static boolean estaDentroDoDiretorio(File diretorio, File arquivo) throws IOException {
		String base = diretorio.getCanonicalPath();
		if(!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return arquivo.getCanonicalPath().startsWith(base);
	}
	
}
