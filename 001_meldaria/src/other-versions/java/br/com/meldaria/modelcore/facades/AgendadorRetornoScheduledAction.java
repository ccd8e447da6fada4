/*
 * Imports bank return files from disk for each active AgendadorRetornoBancario record. onTime
 * opens a JapeSession and a JDBC session and installs a SUP authentication. For each schedule it
 * then prepares a source folder and a processed folder, feeds each file to
 * ProcessamentoRetornoHelper, moves the file to the processed folder under a free name, and
 * records a HistoricoRetornoBancario row in a separate transaction. The JDBC wrapper and the
 * authentication are shared by every file in one run. An error on one file is printed and the loop
 * goes on to the next file, and both sessions are closed in finally.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.financeiro.helper.ProcessamentoRetornoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class AgendadorRetornoScheduledAction implements ScheduledAction {

  public void onTime(ScheduledActionContext ctx) {
      
   // Both handles start as null so that finally can close whichever of them was actually opened.
   JapeSession.SessionHandle hnd = null;
      
    JdbcWrapper jdbc = null;

    try { 
      hnd = JapeSession.open();
      // These settings apply to every schedule and file handled in this run.
      hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
      hnd.setCanTimeout(false);
      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfFacade.getJdbcWrapper();
      jdbc.openSession();
      // Must run before the loop, because each helper is given
      // AuthenticationInfo.getCurrent().getUserID().
      registrarAuthenticationInfo();  
      FinderWrapper finder = new FinderWrapper("AgendadorRetornoBancario", "this.ATIVA = 'S'");
      Collection<DynamicVO> agendamentos = dwfFacade.findByDynamicFinderAsVO(finder);
      for (DynamicVO agendamentoVO : agendamentos) {
          // An empty DIRARQ falls back to retornoEDI under the repository base folder; DIRARQ
          // "banco1" gives base/banco1.
          String diretorioProcessamento = StringUtils.isEmpty(agendamentoVO.asString("DIRARQ")) ? "retornoEDI" : agendamentoVO.asString("DIRARQ");
          File repoOrig = new File(SWRepositoryUtils.getBaseFolder(), diretorioProcessamento);
          // convertFileInFileItem uses this folder as the FileItem repository, so .tmp files left
          // there by an earlier run are removed from an existing folder.
          if (!repoOrig.exists()) {
              repoOrig.mkdirs();
          } else {
              this.deleteTmpFiles(repoOrig);
          }
          // With both defaults the processed folder is a subfolder of the source folder.
          String diretorioProcessados = StringUtils.isEmpty(agendamentoVO.asString("DIRARQPROC")) ? "retornoEDI/processados" : agendamentoVO.asString("DIRARQPROC");
          File repoDest = new File(SWRepositoryUtils.getBaseFolder(), diretorioProcessados);
          if (!repoDest.exists()) {
              repoDest.mkdirs();
          } else {
              this.deleteTmpFiles(repoDest);
          }   
          // Lists regular files only and leaves out .tmp files, so a processed subfolder inside
          // the source folder is never read as input.
          File[] files = repoOrig.listFiles(new FileFilter() {
              @Override
              public boolean accept(File pathname) { // NOSONAR
                  return !pathname.isDirectory() && !pathname.getPath().endsWith(".tmp");
              }    
          });
          // listFiles gives null when the path cannot be listed as a directory; that schedule then
          // has no files to process.
          if (files != null) {
              for (File file : files) {
                  // helper and fileItem are declared outside the try so that finally can record
                  // history and delete the item even when processing fails partway.
                  ProcessamentoRetornoHelper helper = null;
                  String nomeArquivo = file.getName();
                  FileItem fileItem = null;
                  try {
                      fileItem = this.convertFileInFileItem(repoOrig, file);
                      // Each file gets a new helper built from the schedule's layout code and the
                      // shared JDBC wrapper; each flag is true only for "S", so null or any other
                      // value gives false.
                      helper = new ProcessamentoRetornoHelper(agendamentoVO.asBigDecimal("CODIGOLAYOUT"), jdbc);
                      helper.setCodUsuarioLogado(AuthenticationInfo.getCurrent().getUserID());
                      helper.setUsarBancoJuntoComNossoNumero("S".equals(agendamentoVO.asString("USABCOLOCTIT")));
                      helper.setObterValorTituloDoProprioTitulo("S".equals(agendamentoVO.asString("OBTVALORPROPTIT")));
                      helper.setUtilizaCorrespondenteBancario(false);
                      helper.setEhConciliacaoExtratoBancario(false);
                      helper.setConsiderarJuroMultaNegociado("S".equals(agendamentoVO.asString("JURMULTNEGOC")));
                      helper.processarArquivo((FileItem) fileItem, false);
                      String nomeArquivoDestino = nomeArquivo;
                      File dest = new File(repoDest, nomeArquivoDestino);
                      // Picks a free name in the destination: if ret.txt exists it tries
                      // ret(1).txt, then ret(2).txt, and so on.
                      while (dest.exists()) {
                          nomeArquivoDestino = this.desambigua(nomeArquivoDestino);
                          dest = new File(repoDest, nomeArquivoDestino);
                      }
                      // The move comes only after processarArquivo returns, so a file whose
                      // processing threw stays in the source folder and is listed again on the
                      // next run.
                      file.renameTo(dest);
                  } catch (Exception ex) {
                      ex.printStackTrace();
                  } finally {
                      // History is attempted after success and failure alike;
                      // gravarHistoricoRetorno returns at once when no helper was built or it has
                      // no Nuobclog.
                      this.gravarHistoricoRetorno(dwfFacade, helper, agendamentoVO.asBigDecimal("CODIGO"), nomeArquivo);
                      if (fileItem != null) {
                          fileItem.delete();
                      }
                  }
              }
          }
      }
    } catch (Exception e) {
        e.printStackTrace();
    } finally {
      JdbcWrapper.closeSession(jdbc);
      JapeSession.close(hnd);   
    }
  }
    
    /**
     * Splits at the last dot and bumps a trailing "(n)" counter, or adds "(1)" when there is none:
     * ret(3).txt gives ret(4).txt, ret.txt gives ret(1).txt, and ret with no dot gives ret(1). The
     * pattern needs at least one character before "(", so (2).txt gives (2)(1).txt.
     */
    private String desambigua(String fullName) {        
        int dotPosition = fullName.lastIndexOf(".");
        String fileName = dotPosition == -1 ? fullName : fullName.substring(0, dotPosition); //NOSONAR
        String extension = dotPosition == -1 ? "" : fullName.substring(dotPosition); //NOSONAR
        
        Pattern pat = Pattern.compile("^(.+)\\(([0-9]+)\\)$");
        Matcher m = pat.matcher(fileName);
        
        int copia = 1;
        
        if (m.matches()) {
            fileName = m.group(1);
            copia = Integer.parseInt(m.group(2)) + 1;
        }
        
        StringBuffer buf = new StringBuffer();
        buf.append(fileName).append("(").append(copia).append(")").append(extension);
        
        return buf.toString();        
    }

    /**
     * Deletes only direct children whose path ends in .tmp; a failed delete is ignored.
     */
    private void deleteTmpFiles(File path) {
        File[] tmpFiles = path.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) { //NOSONAR
                return pathname.getPath().endsWith(".tmp");
            }
        });
        
        if (tmpFiles != null) {
            for (File tmp : tmpFiles) {
                try {
                    tmp.delete();
                } catch (Exception ex) {
                }        
            }
        }
    }
    
    /**
     * Reads the whole file into one byte array sized by file.length() and copies it into a
     * disk-backed FileItem created in the given folder; the caller deletes the item after
     * processing.
     */
    private FileItem convertFileInFileItem(File repository, File file) throws Exception {
        DiskFileItemFactory factory = new DiskFileItemFactory();
        factory.setRepository(repository);
        
        
        
        byte[] arquivoBytes = null;
        FileInputStream inputStream = null;
        try {
            
            
            arquivoBytes = new byte[(int)file.length()];
            inputStream = new FileInputStream(file);
            inputStream.read(arquivoBytes);
        } catch (Exception ex) {
            // The read error is wrapped as CORE_E04282 and the original exception is kept as its
            // cause.
            Exception error = SKError.registry(
                    TSLevel.ERROR, "CORE_E04282",
                    new Exception("Não foi possível ler o arquivo " + file.getAbsolutePath() + "."));
            error.initCause(ex);
            throw error;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ex) {
                    
                }
            }
        }
        OutputStream outputStream = null;
        
        FileItem fi = null;
        try {
            
            
            // Creates a non-form item named remessa, with content type text/plain, under the
            // original file name.
            fi = factory.createItem("remessa", "text/plain", false, file.getName());
            outputStream = fi.getOutputStream();
            outputStream.write(arquivoBytes);
            outputStream.flush();
        } catch (Exception ex) {
            Exception error = SKError.registry(
                    TSLevel.ERROR, "CORE_E04283",
                    new Exception("Não foi possível converter o arquivo " + file.getAbsolutePath() + " para um FileItem."));
            error.initCause(ex);
            throw error;
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
        }
        return fi;
    }
    
    /**
     * Opens a separate JapeSession and runs the insert inside execWithTX. Any error inside the
     * block is printed and turned into CanceledTransactionException, which cancels that
     * transaction.
     */
    private void gravarHistoricoRetorno(EntityFacade dwfFacade, final ProcessamentoRetornoHelper helper, final BigDecimal codRet, final String nomeArquivo) throws Exception {
        if (helper == null || helper.getNuobclog() == null) return;
        
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.execWithTX(new JapeSession.TXBlock() {
                
                @Override
                public void doWithTx() throws Exception {
                    try {
                        DynamicVO historicoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("HistoricoRetornoBancario");
                        historicoVO.setProperty("CODRET", codRet);
                        historicoVO.setProperty("DHPROC", helper.getDtProcessamento());
                        historicoVO.setProperty("NOMEARQ", nomeArquivo);
                        historicoVO.setProperty("NUOBCLOG", helper.getNuobclog());
                        // The four line counters from the helper are stored as BigDecimal: total
                        // lines in the file, lines processed, lines succeeded and lines failed.
                        historicoVO.setProperty("QTDLINNHASARQ", BigDecimal.valueOf(helper.getNroLinhasArquivo()));
                        historicoVO.setProperty("QTDLINNHASPROC", BigDecimal.valueOf(helper.getNroLinhasProcessadas()));
                        historicoVO.setProperty("QTDLINNHASSUC", BigDecimal.valueOf(helper.getNroLinhasProcComSucesso()));
                        historicoVO.setProperty("QTDLINNHASERR", BigDecimal.valueOf(helper.getNroLinhasProcComErro()));
                        dwfFacade.createEntity("HistoricoRetornoBancario", (EntityVO) historicoVO);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        throw new JapeSession.CanceledTransactionException();
                    }   
                }
            });
            
        } finally {
            JapeSession.close(hnd);
        }
  
    }
    /**
     * Builds the string millis:0:hashCode of this and passes its hashCode as the last argument of
     * an AuthenticationInfo made with SUP and two zeros. That object is then made current and
     * placed in JapeSessionContext as authInfo, with its user id as usuario_logado, and
     * skip_usuario_logado is set to true.
     */
    private void registrarAuthenticationInfo() {
      
      StringBuffer authID = new StringBuffer();
      
      authID.append(System.currentTimeMillis()).append(':')
      .append(BigDecimal.ZERO).append(':').append(this.hashCode());
      
      AuthenticationInfo auth = new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, new Integer(authID.toString().hashCode()));
      
      auth.makeCurrent();
      JapeSession.putProperty("skip_usuario_logado", true);   
      JapeSessionContext.putProperty("authInfo", auth);
      JapeSessionContext.putProperty("usuario_logado", auth.getUserID());
    }  
    
}
