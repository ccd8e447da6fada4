/*
 * A background poller that installs and removes agents read from the database. The constructor
 * starts a daemon thread; every ten minutes it asks the runtime for the client id, reads the
 * matching agent records, and starts or stops each one according to its status. Starting an agent
 * writes its package to a temporary folder, checks it with Validador, unpacks its libraries, and
 * hands the descriptor and a URL map to AgentRuntime.addAgent.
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

class AgentDeployer implements Runnable {
   private Thread threadDeployer;
   private AgentRuntime agentRuntime;

   AgentDeployer(AgentRuntime agentRuntime) {
      this.agentRuntime = agentRuntime;
      // Daemon, so this thread never keeps the JVM alive; it starts as the last step, after
      // agentRuntime is set, because run reads that field at once.
      this.threadDeployer = new Thread(this, "AgentDeployer");
      this.threadDeployer.setDaemon(true);
      this.threadDeployer.start();
   }

   @Override
   public void run() {
      while(!Thread.currentThread().isInterrupted()) {
         try {
            String idCliente = this.agentRuntime.getIdCliente();
            AgentRuntime.log("...deployer " + idCliente);
            // With no client id nothing is read this round, and the loop still sleeps and tries
            // again.
            if(idCliente != null) {
               try {
                  List<AgenteInfo> agentes = this.readAgents(idCliente);

                  for(AgenteInfo agente : agentes) {
                     if("".equals(agente.getStatus())) {
                        this.startAgent(agente);
                     }

                     if("".equals(agente.getStatus())) {
                        this.stopAgent(agente);
                     }
                  }
               } catch (Exception e) {
                  System.err.println("deployer " + e.getMessage());
                  if(AgentRuntime.isLog()) {
                     e.printStackTrace();
                  }
               }
            }

            // 600000 ms is ten minutes between rounds.
            Thread.sleep(600000L);
         } catch (Exception e) {
            System.out.println("agentError " + e.getMessage());
            if(AgentRuntime.isLog()) {
               e.printStackTrace();
            }
         }
      }

   }

   /**
    * Keeps agent records whose STATUS is outside the three excluded values, that
    * AgentRuntime.isCompatible accepts for the client, and whose id is not among the runtime's
    * active ids. The Jape session is closed in finally, and on an error the list built so far is
    * returned.
    */
   private List<AgenteInfo> readAgents(String idCliente) {
      List<AgenteInfo> agentes = new ArrayList<>();
      List<String> idsAtivos = this.agentRuntime.getIdsAtivos();
      JapeSession.SessionHandle hnd = JapeSession.open();

      try {
         Collection<DynamicVO> agenteVOs = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("Agente", "this.STATUS not in(?, ?, ?)", new Object[]{"", "", ""}));
         AgenteInfo agente = null;

         for(DynamicVO agenteVO : agenteVOs) {
            AgentToReceive agenteFiltro = new AgentToReceive(agenteVO);
            if(AgentRuntime.isCompatible(agenteFiltro, idCliente) && !idsAtivos.contains(agenteVO.asString(""))) {
               agente = new AgenteInfo(agenteVO);
               agentes.add(agente);
            }
         }
      } catch (Exception e) {
         System.err.println("Erro ao coletar plugins do banco");
         e.printStackTrace();
         return agentes;
      } finally {
         JapeSession.close(hnd);
      }

      return agentes;
   }

   private void startAgent(AgenteInfo agente) {
      // The package goes to agente.xag inside the folder that montarDirTemp gives for the agent
      // id; an existing folder is reused.
      File diretorio = new File(AgentRuntime.montarDirTemp(agente.getId()));
      FileOutputStream fos = null;
      if(diretorio.exists() || diretorio.mkdirs()) {
         File arquivo = new File(diretorio.getAbsolutePath() + "/agente.xag");

         try {
            fos = new FileOutputStream(arquivo);
            fos.write(agente.getConteudo());
            URL url = arquivo.toURI().toURL();
            Validador uri = new Validador();
            if(uri.validar(url)) {
               // The stream is closed before unpacking so the written bytes are on disk when the
               // file is reopened as a zip; the close in finally then has no further effect.
               fos.close();
               Map<URL, String> urls = this.extrairLibs(arquivo, diretorio);
               // The agent's own package maps to the agent id, while each library maps to a class
               // name it contains.
               urls.put(url, agente.getId());
               AgentDescriptor agenteDesc = new AgentDescriptor(new String(agente.getDescritor()), diretorio);
               this.agentRuntime.addAgent(agenteDesc, urls);
            } else {
               System.out.println("Plugin invalido");
            }
         } catch (Exception e) {
            System.err.println("Erro ao passar plugin para AgentRuntime");
            e.printStackTrace();
         } finally {
            try {
               if(fos != null) {
                  fos.close();
               }
            } catch (IOException ignored) {
            }

         }

      } else {
         System.err.println("Erro ao criar pasta temporária do plugin no JBoss");
      }
   }

   private void stopAgent(AgenteInfo agente) {
      this.agentRuntime.stopAgent(agente.getId());
   }

   /**
    * Writes each entry whose name contains lib into the agent folder and maps the library's URL to
    * the name of its first .class entry, with slashes turned into dots. For example, lib/a.jar
    * whose first class is com/x/Y.class maps to com.x.Y.
    */
   private Map<URL, String> extrairLibs(File arquivo, File diretorio) throws Exception {
      Map<URL, String> libs = new HashMap<>();

      try(ZipInputStream jarAgente = new ZipInputStream(new FileInputStream(arquivo))) {
         byte[] buffer = new byte[4096];
         int n = 0;
         String classeLib = null;
         ZipEntry ze;

         while((ze = jarAgente.getNextEntry()) != null) {
            // The lib/ directory entry itself only creates the folder; the files inside it arrive
            // as separate entries.
            if("lib/".equals(ze.getName())) {
               File diretorioLib = new File(diretorio.getAbsolutePath() + "/" + "lib");
               if(!diretorioLib.exists()) {
                  diretorioLib.mkdir();
               }
               continue;
            }

            if(ze.getName().contains("lib")) {
               String entryName = ze.getName();
               File arquivoLib = new File(diretorio.getAbsoluteFile() + File.separator + entryName);
               String dirName = arquivoLib.getCanonicalPath();
               // refuses entries that would be written outside the plugin folder
               if(!dirName.startsWith(diretorio.getCanonicalPath() + File.separator)) {
                  throw new RuntimeException("Erro interno AG112");
               }

               // Copying stops at -1, which ZipInputStream returns at the end of the current
               // entry, so only this library's bytes are written.
               try(BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(arquivoLib))) {
                  while((n = jarAgente.read(buffer)) != -1) {
                     bos.write(buffer, 0, n);
                  }
               }

               // registers the library under the first class it contains
               try(ZipInputStream jarLib = new ZipInputStream(new FileInputStream(arquivoLib))) {
                  while(true) {
                     if((ze = jarLib.getNextEntry()) != null) {
                        if(!ze.getName().contains(".class")) {
                           continue;
                        }
                        classeLib = ze.getName().replace('/', '.').replace(".class", "");
                     }
                     libs.put(arquivoLib.toURI().toURL(), classeLib);
                     break;
                  }
               }
            }
         }
      }

      return libs;
   }
}
