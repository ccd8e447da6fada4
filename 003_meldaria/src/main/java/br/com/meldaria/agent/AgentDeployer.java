/*
 * Runs a daemon thread that, on each pass, loads plugin records for the current client from the
 * database and starts or stops them in AgentRuntime. readAgents queries the Agente entity and
 * keeps the compatible agents that are not already active. run then starts those with status A and
 * stops those with status D. Starting writes the stored archive to the agent's temp directory and
 * checks its signature with JarCertificateVerifier. It then unpacks the bundled libraries and
 * hands a descriptor plus a URL map to AgentRuntime.addAgent.
 */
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

/**
 * Responsável pelo deploy dos plugins (agentes).
 * 
 */
class AgentDeployer implements Runnable {
	private Thread threadDeployer;
	private AgentRuntime agentRuntime;

	AgentDeployer(AgentRuntime agentRuntime) {
		this.agentRuntime = agentRuntime;
		// The constructor starts the thread itself, so creating an instance begins polling at
		// once, and daemon status keeps the thread from holding the JVM open.
		threadDeployer = new Thread(this, "AgentDeployer");
		threadDeployer.setDaemon(true);
		threadDeployer.start();
	}

	@Override
	public void run() {
		while (!Thread.currentThread().isInterrupted()) {
			try {
				// This is read again on every pass. While it is null nothing is deployed and the
				// thread just sleeps until the next pass.
				String idCliente = agentRuntime.getIdCliente();
				AgentRuntime.log("...deployer " + idCliente);

				if (idCliente != null) {
					try {
						List<AgenteInfo> agentes = readAgents(idCliente);

						// Status A starts the agent and D stops it, and any other status is
						// ignored.
						for (AgenteInfo agente : agentes) {
							if ("A".equals(agente.getStatus()))
								startAgent(agente);

							if ("D".equals(agente.getStatus()))
								stopAgent(agente);
						}
					} catch (Exception e) {
						System.err.println("deployer " + e.getMessage());
						if (AgentRuntime.isLog())
							e.printStackTrace();
					}
				}
				// 10 * 60 * 1000 = 600000 ms, so passes run ten minutes apart.
				Thread.sleep(10 * 60 * 1000);
			} catch (Exception e) {
				System.out.println("agentError " + e.getMessage());
				if (AgentRuntime.isLog()) {
					e.printStackTrace();
				}
			}
		}
	}

	private List<AgenteInfo> readAgents(String idCliente) {
		List<AgenteInfo> agentes = new ArrayList<AgenteInfo>();
		List<String> idsAtivos = agentRuntime.getIdsAtivos();

		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			final FinderWrapper finderWrapper = new FinderWrapper("Agente", "this.STATUS not in(?, ?, ?)", new Object[] { "P", "R", "I" });
			final Collection<DynamicVO> agenteVOs = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderWrapper);

			AgenteInfo agente = null;

			for (DynamicVO agenteVO : agenteVOs) {
				AgentToReceive agenteFiltro = new AgentToReceive(agenteVO);
				if (AgentRuntime.isCompatible(agenteFiltro, idCliente)) {
					// Ids that AgentRuntime already reports as active are left out of the result.
					if (idsAtivos.contains(agenteVO.asString("ID"))) {
						continue;
					}
					agente = new AgenteInfo(agenteVO);
					agentes.add(agente);
				}

			}
		} catch (Exception e) {
			System.err.println("Erro ao coletar plugins do banco");
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
		}

		return agentes;
	}

	private void startAgent(AgenteInfo agente) {
		File diretorio = new File(AgentRuntime.montarDirTemp(agente.getId()));
		FileOutputStream fos = null;
		if (!diretorio.exists()) {
			if (!diretorio.mkdirs()) {
				System.err.println("Erro ao criar pasta temporária do plugin no JBoss");
				return;
			}
		}

		// Any earlier agente.xag in this directory is overwritten.
		File arquivo = new File(diretorio.getAbsolutePath() + "/agente.xag");
		try {
			fos = new FileOutputStream(arquivo);
			fos.write(agente.getConteudo());
			URL url = arquivo.toURI().toURL();
			JarCertificateVerifier validador = new JarCertificateVerifier();

			if (validador.verifyUrl(url)) {
				// This is closed before extraction so that every byte written above is on disk
				// when extrairLibs reopens the file. The finally block closes it again, which has
				// no further effect.
				fos.close();
				Map<URL, String> urls = extrairLibs(arquivo, diretorio);
				// The archive itself is added with the agent id as its value, next to each library
				// URL mapped to its identifying class name.
				urls.put(url, agente.getId());

				AgentDescriptor agenteDesc = new AgentDescriptor(new String(agente.getDescritor()), diretorio);
				agentRuntime.addAgent(agenteDesc, urls);
			} else {
				System.out.println("Plugin invalido");
				return;
			}
		} catch (Exception e) {
			System.err.println("Erro ao passar plugin para AgentRuntime");
			e.printStackTrace();
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
			}
		}
	}

	private void stopAgent(AgenteInfo agente) {
		agentRuntime.stopAgent(agente.getId());
	}

	/**
	 * Scans the archive for entries whose name contains lib, copies each one into the agent
	 * directory and maps its file URL to the first class name found inside it. For example, entry
	 * lib/x.jar whose first class entry is com/a/B.class yields the value com.a.B.
	 */
	private Map<java.net.URL, String> extrairLibs(File arquivo, File diretorio) throws Exception {

		ZipInputStream jarAgente = null;
		ZipInputStream jarLib = null;
		BufferedOutputStream bos = null;
		Map<URL, String> libs = new HashMap<URL, String>();

		try {
			jarAgente = new ZipInputStream(new FileInputStream(arquivo));

			byte buffer[] = new byte[4096];
			int read = 0;
			ZipEntry entry;

			File arquivoLib = null;
			String classeLib = null;
			while ((entry = jarAgente.getNextEntry()) != null) {

				// The directory entry lib/ only creates the lib folder, since its files arrive as
				// separate entries.
				if ("lib/".equals(entry.getName())) {
					File diretorioLib = new File(diretorio.getAbsolutePath() + "/lib");
					if (!diretorioLib.exists())
						diretorioLib.mkdir();
					continue;
				} else if (entry.getName().contains("lib")) {
					arquivoLib = new File(diretorio.getAbsoluteFile() + File.separator + entry.getName());
					// Rejects an entry whose resolved path would fall outside the agent directory,
					// such as lib/../../x.jar.
					if (!arquivoLib.getCanonicalPath().startsWith(diretorio.getCanonicalPath() + File.separator)) {
						throw new IOException("Entrada inválida no plugin: " + entry.getName());
					}
					bos = new BufferedOutputStream(new FileOutputStream(arquivoLib));

					// ZipInputStream.read returns -1 at the end of the current entry, so this
					// copies exactly one entry.
					while ((read = jarAgente.read(buffer)) != -1) {
						bos.write(buffer, 0, read);
					}

					bos.close();

					jarLib = new ZipInputStream(new FileInputStream(arquivoLib));

					// a primeira classe encontrada na lib identifica a lib
					while ((entry = jarLib.getNextEntry()) != null) {
						if (entry.getName().contains(".class")) {
							classeLib = entry.getName().replace('/', '.').replace(".class", "");
							break;
						}
					}
					libs.put(arquivoLib.toURI().toURL(), classeLib);
				}
			}

		} finally {
			try {
				if (jarAgente != null) {
					jarAgente.close();
				}
				if (bos != null) {
					bos.close();
				}
				if (jarLib != null) {
					jarLib.close();
				}
			} catch (IOException e) {
			}
		}
		return libs;
	}

}
