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
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class AgentSyncWorker implements Runnable {
  private AgentRuntime runtime;
  private Thread workerThread;

  AgentSyncWorker(AgentRuntime runtime) {
    this.runtime = runtime;
    this.workerThread = new Thread(this, AgentToReceive.decodeString(""));
    // Thread daemon não impede o encerramento da JVM.
    this.workerThread.setDaemon(true);
    this.workerThread.start();
  }

  @Override
  public void run() {
    // Loop principal responsável por consultar periodicamente os agentes compatíveis com a versão local.
    while(!Thread.currentThread().isInterrupted()) {
      try {
        String sasVersao = this.runtime.getSasId();
        AgentRuntime.log(LicenseAppTasksStore.decryptString("") + sasVersao);
        // Sem identificador de versão não há como calcular compatibilidade.
        if(sasVersao == null) {
        } else {
          try {
            List<AgenteInfo> agentes = this.fetchAgents(sasVersao);

            // Avalia cada agente retornado aplicando instalação ou parada conforme status informado.
            for(AgenteInfo agente : agentes) {
              if (AgentToReceive.decodeString("").equals(agente.getStatus())) {
                this.installAgent(agente);
              }

              if(LicenseAppTasksStore.decryptString("").equals(agente.getStatus())) {
                this.stopAgent(agente);
              }
            }
          } catch(Exception ex) {
            System.err.println(AgentToReceive.decodeString("") + ex.getMessage());
            if(AgentRuntime.isLog()) {
              ex.printStackTrace();
            }
          }
        }

        // Intervalo fixo de dez minutos entre verificações.
        Thread.sleep(600000L);
      } catch(Exception ex) {
        // Qualquer falha inesperada é logada e o loop continua para não matar o worker.
        System.out.println(LicenseAppTasksStore.decryptString("") + ex.getMessage());
        if(AgentRuntime.isLog()) {
          ex.printStackTrace();
        }
      }
    }

  }

  private void installAgent(AgenteInfo agente) {
    // Cria diretório temporário dedicado ao agente caso ainda não exista.
    File destino = new File(AgentRuntime.montarDirTemp(agente.getId()));
    FileOutputStream fileoutputstream = null;
    if(destino.exists() || destino.mkdirs()) {
      File agenteFile = new File(destino.getAbsolutePath() + AgentToReceive.decodeString(""));

      try {
        // Copia o conteúdo do JAR para o caminho temporário antes de executar a validação de assinatura.
        fileoutputstream = new FileOutputStream(agenteFile);

        fileoutputstream.write(agente.getConteudo());
        URL agenteURL = agenteFile.toURI().toURL();
        JarCertificateVerifier verifier = new JarCertificateVerifier();

        // Verifica o certificado utilizado para assinar o JAR.
        if(verifier.verifyUrl(agenteURL)) {
          fileoutputstream.close();
          Map<URL,String> urlsAgente = this.extractJars(agenteFile, destino);
          // Garante que o JAR principal esteja presente entre as URLs carregadas.
          urlsAgente.put(agenteURL, agente.getId());
          // Cria o descritor do agente e registra no runtime.
          AgentDescriptor descritor = new AgentDescriptor(new String(agente.getDescritor()), destino);
          this.runtime.addAgent(descritor, urlsAgente);
        } else {
          System.out.println(LicenseAppTasksStore.decryptString(""));
        }
      } catch(Exception ex) {
        // Qualquer falha durante a instalação é reportada e o loop principal continua.
        System.err.println(AgentToReceive.decodeString(""));
        ex.printStackTrace();
      } finally {
        // Garante fechamento do stream mesmo em caso de exceção.
        try {
          if(fileoutputstream != null) {
            fileoutputstream.close();
          }
        } catch(IOException ex) {
        }
      }

    } else {
      System.err.println(LicenseAppTasksStore.decryptString(""));
    }
  }

  private void stopAgent(AgenteInfo agente) {
    // Solicita ao runtime que pare o agente informado.
    this.runtime.stopAgent(agente.getId());
  }

  private Map<URL, String> extractJars(File agenteJar, File extractDir) throws Exception {
    ZipInputStream zipinputstream = null;
    ZipInputStream zipinputstreamJar = null;
    BufferedOutputStream bufferedoutputstream = null;
    Map<URL,String> saida = new HashMap<>();

    try {
      zipinputstream = new ZipInputStream(new FileInputStream(agenteJar));
      byte[] buffer = new byte[4096];
      int qtdBytes = 0;

      String nomeClasseMain = null;

      for(ZipEntry origem = null; (origem = zipinputstream.getNextEntry()) != null; qtdBytes = 0) {
        // Trata apenas as entradas relacionadas às classes ou JARs utilizadas pelo agente.
        if(AgentToReceive.decodeString("").equals(origem.getName())) {
          File destinationClass = new File(extractDir.getAbsolutePath() + LicenseAppTasksStore.decryptString(""));

          if(!destinationClass.exists()) {
            // Garante a criação do diretório destinado a armazenar as classes extraídas.
            destinationClass.mkdir();
          }
        } else if(origem.getName().contains(AgentToReceive.decodeString(""))) {
          // Cria o destino do JAR mantendo o caminho da entrada.
          File destino = new File(extractDir.getAbsoluteFile() + File.separator + origem.getName());
          String baseCanonica = extractDir.getCanonicalPath() + File.separator;
          if(!destino.getCanonicalPath().startsWith(baseCanonica)) {
            throw new IOException("Entrada fora do diretório de extração: " + origem.getName());
          }

          bufferedoutputstream = new BufferedOutputStream(new FileOutputStream(destino));

          while((qtdBytes = zipinputstream.read(buffer)) != -1) {
            bufferedoutputstream.write(buffer, 0, qtdBytes);
          }

          bufferedoutputstream.close();
          zipinputstreamJar = new ZipInputStream(new FileInputStream(destino));

          ZipEntry jarZE = null;

          // Obtém o nome da primeira entrada correspondente do JAR, convertido em nome de classe.
          while((jarZE = zipinputstreamJar.getNextEntry()) != null) {
            if(jarZE.getName().contains(LicenseAppTasksStore.decryptString(""))) {
              nomeClasseMain = jarZE.getName().replace('/', '.').replace(AgentToReceive.decodeString(""), "");
              break;
            }
          }

          saida.put(destino.toURI().toURL(), nomeClasseMain);
        }
      }
    } finally {
      // Fecha todos os streams auxiliares ignorando exceções durante o fechamento.
      try {
        if(zipinputstream != null) {
          zipinputstream.close();
        }

        if(bufferedoutputstream != null) {
          bufferedoutputstream.close();
        }

        if(zipinputstreamJar != null) {
          zipinputstreamJar.close();
        }
      } catch(IOException iOException) {
      }

    }

    return saida;
  }

  private List<AgenteInfo> fetchAgents(String sasVersao) {
    List<AgenteInfo> agentes = new ArrayList<>();
    // Ids dos agentes já carregados para evitar reinstalação.
    List<String> idsAtivos = this.runtime.getIdsAtivos();
    JapeSession.SessionHandle hnd = JapeSession.open();
    try {
      // Consulta os agentes cadastrados.
      FinderWrapper finderAgentes = new FinderWrapper(LicenseAppTasksStore.decryptString(""), AgentToReceive.decodeString(""), new Object[] { LicenseAppTasksStore.decryptString(""), AgentToReceive.decodeString(""), LicenseAppTasksStore.decryptString("") });

      // Considera apenas os agentes compatíveis com a versão informada.
      Collection<DynamicVO> agentesVO = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderAgentes);
      for(DynamicVO agenteVO : agentesVO) {
        AgentToReceive ag = new AgentToReceive(agenteVO);
        if(AgentRuntime.isCompatible(ag, sasVersao)) {
          if(!idsAtivos.contains(agenteVO.asString(AgentToReceive.decodeString("")))) {
            agentes.add(new AgenteInfo(agenteVO));
          }
        }
      }

    } catch(Exception ex) {
      // Agrupa todos os tipos de falha e reusa a mesma mensagem de log.
      System.err.println(LicenseAppTasksStore.decryptString(""));
      ex.printStackTrace();
    } finally {
      // Fecha a sessão aberta para a consulta.
      JapeSession.close(hnd);
    }
    return agentes;
  }
}
