/*
 * Runs a background daemon loop that asks the runtime for an identifier, queries stored agent
 * records, and installs or stops each returned record according to its status, sleeping ten
 * minutes between passes. Installation writes the record's bytes to a per-agent directory and
 * checks the file with a validator. It then extracts archives nested inside it and gives the
 * runtime a descriptor plus a map from archive URLs to names. Records the runtime already lists as
 * active, or that fail the compatibility check, are skipped. The constructor starts the thread, so
 * polling begins as soon as an instance exists.
 */
package br.com.meldaria.agent;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.profile.LicenseAppTasksStore;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class AgentPoller implements Runnable {
   private AgentRuntime runtime;
   private Thread thread;

   AgentPoller(AgentRuntime runtime) {
      this.runtime = runtime;
      // Both fields are assigned before start, so run always sees a non-null runtime. The daemon
      // flag keeps this thread from holding the JVM open.
      this.thread = new Thread(this, LicenseAppTasksStore.decodeString(""));
      this.thread.setDaemon(true);
      this.thread.start();
   }

   @Override
   public void run() {
      // The interrupt flag is checked only at the top of each pass.
      while(!Thread.currentThread().isInterrupted()) {
         try {
            String sasId = this.runtime.fetchSasId();
            AgentRuntime.log(BaseAgentClassLoader.decodeString("") + sasId);
            // A null identifier skips the query but still reaches the sleep, so the next attempt
            // waits the full interval.
            if (sasId != null) {
               try {
                  Iterator agents = this.findPendingAgents(sasId).iterator();

                  while(agents.hasNext()) {
                     AgenteInfo info = (AgenteInfo)agents.next();
                     // Both status checks run for every record, and a record matching neither
                     // constant is ignored.
                     if (LicenseAppTasksStore.decodeString("").equals(info.getStatus())) {
                        this.installAgent(info);
                     }

                     if (BaseAgentClassLoader.decodeString("").equals(info.getStatus())) {
                        this.stopAgent(info);
                     }
                  }
               } catch (Exception e) {
                  System.err.println(LicenseAppTasksStore.decodeString("") + e.getMessage());
                  if (AgentRuntime.isLog()) {
                     e.printStackTrace();
                  }
               }
            }

            // poll every 10 minutes
            Thread.sleep(600000L);
         } catch (Exception e) {
            // This path is reached when fetchSasId or the sleep throws, and it loops again
            // immediately without sleeping.
            System.out.println(BaseAgentClassLoader.decodeString("") + e.getMessage());
            if (AgentRuntime.isLog()) {
               e.printStackTrace();
            }
         }
      }

   }

   private void stopAgent(AgenteInfo info) {
      this.runtime.stopAgent(info.getId());
   }

   private void installAgent(AgenteInfo info) {
      // The directory path is derived from the agent id. It is created with any missing parents,
      // and the install is abandoned if that fails.
      File agentDir = new File(AgentRuntime.montarDirTemp(info.getId()));
      FileOutputStream out = null;
      if (!agentDir.exists() && !agentDir.mkdirs()) {
         System.err.println(LicenseAppTasksStore.decodeString(""));
         return;
      }

      File agentFile = new File(agentDir.getAbsolutePath() + BaseAgentClassLoader.decodeString(""));

      try {
         out = new FileOutputStream(agentFile);
         out.write(info.getConteudo());
         URL agentUrl = agentFile.toURI().toURL();
         // On an invalid archive the early return still runs the finally block, which closes the
         // stream, but the written file and directory stay on disk.
         if (!(new ArchiveValidator()).isValid(agentUrl)) {
            System.out.println(LicenseAppTasksStore.decodeString(""));
            return;
         }

         // The stream is closed before extraction so the reader sees the complete file; the second
         // close in finally then has no further effect.
         out.close();
         Map urls = this.loadAgentUrls(agentFile, agentDir);
         // The outer archive itself is mapped to the agent id, alongside the nested archives and
         // their entry names.
         urls.put(agentUrl, info.getId());
         // The descriptor bytes are decoded with the platform default charset.
         AgentDescriptor descriptor = new AgentDescriptor(new String(info.getDescritor()), agentDir);
         this.runtime.addAgent(descriptor, urls);
      } catch (Exception e) {
         System.err.println(BaseAgentClassLoader.decodeString(""));
         e.printStackTrace();
      } finally {
         try {
            if (out != null) {
               out.close();
            }
         } catch (IOException e) {
            ;
         }

      }
   }

   // Extracts the nested archives into the agent directory and maps each one to the name of its matching entry.
   private Map<URL, String> loadAgentUrls(File archive, File targetDir) throws Exception {
      Map<URL, String> urls = new HashMap<>();

      try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archive))) {
         byte[] buffer = new byte[4096];
         // Declared outside the loop, so a nested archive without a matching entry reuses the
         // previous archive's name, or null if it is the first.
         String entryName = null;
         ZipEntry entry;

         while((entry = zip.getNextEntry()) != null) {
            // mkdir creates only one level and its result is not checked.
            if (BaseAgentClassLoader.decodeString("").equals(entry.getName())) {
               File dir;
               if (!(dir = new File(targetDir.getAbsolutePath() + LicenseAppTasksStore.decodeString(""))).exists()) {
                  dir.mkdir();
               }
            } else if (entry.getName().contains(BaseAgentClassLoader.decodeString(""))) {
               String name = entry.getName();
               File nestedFile;
               // reject entries that would be written outside the target directory
               if (!(nestedFile = new File(targetDir.getAbsoluteFile() + File.separator + name)).getCanonicalPath().startsWith(targetDir.getCanonicalPath() + File.separator)) {
                  throw new RuntimeException(LicenseAppTasksStore.decodeString(""));
               }

               try (BufferedOutputStream nestedOut = new BufferedOutputStream(new FileOutputStream(nestedFile))) {
                  int read;
                  // zip.read returns only the current entry's bytes and yields -1 at that entry's
                  // end.
                  while((read = zip.read(buffer)) != -1) {
                     nestedOut.write(buffer, 0, read);
                  }
               }

               try (ZipInputStream nestedZip = new ZipInputStream(new FileInputStream(nestedFile))) {
                  ZipEntry nestedEntry;
                  while((nestedEntry = nestedZip.getNextEntry()) != null) {
                     if (nestedEntry.getName().contains(BaseAgentClassLoader.decodeString(""))) {
                        // Slashes become dots, so "a/b/X" becomes "a.b.X" before the second
                        // constant is removed.
                        entryName = nestedEntry.getName().replace('/', '.').replace(LicenseAppTasksStore.decodeString(""), "");
                        break;
                     }
                  }

                  urls.put(nestedFile.toURI().toURL(), entryName);
               }
            }
         }
      }

      return urls;
   }

   private List<AgenteInfo> findPendingAgents(String sasId) {
      ArrayList result = new ArrayList();
      List activeIds = this.runtime.getIdsAtivos();
      // The session is opened on every call and always closed in finally.
      JapeSession.SessionHandle handle = JapeSession.open();

      try {
         Collection agents = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper(BaseAgentClassLoader.decodeString(""), LicenseAppTasksStore.decodeString(""), new Object[]{BaseAgentClassLoader.decodeString(""), LicenseAppTasksStore.decodeString(""), BaseAgentClassLoader.decodeString("")}));

         for(Iterator iterator = agents.iterator(); iterator.hasNext(); ) {
            DynamicVO vo = (DynamicVO)iterator.next();
            // A record is kept only if it is compatible with sasId and its id is not already
            // active.
            if (AgentRuntime.isCompatible(new AgentToReceive(vo), sasId) && !activeIds.contains(vo.asString(LicenseAppTasksStore.decodeString("")))) {
               result.add(new AgenteInfo(vo));
            }
         }
      } catch (Exception e) {
         // On failure the records collected so far, possibly none, are returned instead of an
         // exception.
         System.err.println(BaseAgentClassLoader.decodeString(""));
         e.printStackTrace();
      } finally {
         JapeSession.close(handle);
      }

      return result;
   }

}
