/*
 * Scheduled job that imports Ptax quotations for each date from a start date read from the
 * database up to the current moment, but only when the helper reports scheduled import as enabled.
 * Each date is tried on its own, successes and failures are gathered into two message buffers, and
 * one notification is sent at the end. The run then either reschedules itself, when today's file
 * was not yet available, or moves to the next regular execution. Exceptions outside the per-date
 * loop are printed and not rethrown.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.helper.ImportadorPtaxHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class ImportadorPtaxScheduledAction implements ScheduledAction {
    /**
     * Download attempt count handed to the helper before each run's import loop.
     */
    private static final int DOWNLOAD_MAX_RETRY = 4;

    public ImportadorPtaxScheduledAction() {
    }

    public void onTime(ScheduledActionContext ctx) {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        
        try {
            hnd = JapeSession.open();
            // The per-date loop may run long, so this handle is kept from timing out.
            hnd.setCanTimeout(false);
            
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            
            ImportadorPtaxHelper importadorPtaxHelper = new ImportadorPtaxHelper();
            if (importadorPtaxHelper.isExecutaImportacaoAgendada()) {
                importadorPtaxHelper.setTentativasDownload(DOWNLOAD_MAX_RETRY);

                Timestamp now = TimeUtils.getNow();
                // Start date read through the JDBC session opened above.
                Timestamp dtCotacao = ImportadorPtaxHelper.getDtCotacao(jdbc);
                boolean reagendar = false;
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                StringBuffer arqImportMsg = new StringBuffer();
                StringBuffer arqNaoImportMsg = new StringBuffer();
                
                // Compares full timestamps, so any date up to and including now is processed;
                // getProximaDtCotacao supplies each following date.
                for (; dtCotacao.compareTo(now) <= 0; dtCotacao = ImportadorPtaxHelper.getProximaDtCotacao(dtCotacao)) {
                    try {
	                    boolean importou = importadorPtaxHelper.importarPtax(dwfFacade, jdbc, dtCotacao);
	                    // A false result means the date is listed in neither buffer.
	                    if (importou) {
	                        if (arqImportMsg.length() > 0) {
	                            arqImportMsg.append("\n");
	                        }
	                        arqImportMsg.append("Cotação do dia ").append(sdf.format(dtCotacao)).append(".");                    
	                    }	                    
                    } catch (Exception ex) {
                    	// Reschedules only when the file is missing for today's date, with times
                    	// ignored; a missing file for an earlier day is just reported as an error.
                    	if (ex instanceof ImportadorPtaxHelper.PtaxFileNotAvailableException && TimeUtils.clearTime(now).compareTo(TimeUtils.clearTime(dtCotacao)) == 0) {
                    		reagendar = true;
                    	}
                        
                        if (arqNaoImportMsg.length() > 0) {
                            arqNaoImportMsg.append("\n");
                        }
                        arqNaoImportMsg.append("Cotação do dia  ").append(sdf.format(dtCotacao)).append(".");
                        arqNaoImportMsg.append("\nErro: ").append(ex.getMessage());
                    }
                }
                
                StringBuffer msg = new StringBuffer();
                if (arqImportMsg.length() > 0 || arqNaoImportMsg.length() > 0) {
	                if (arqImportMsg.length() > 0) {
	                    msg.append("Importações realizadas com sucesso:");
	                    msg.append("\n").append(arqImportMsg.toString());
	                }
	                
	                if (arqNaoImportMsg.length() > 0) {
	                    if (msg.length() > 0) {
	                        msg.append("\n\n");
	                    }
	                    msg.append("Importações com erro:");
	                    msg.append("\n").append(arqNaoImportMsg.toString());
	                }
                } else {
                    msg.append("Nenhuma importação foi realizada:");
                    msg.append("\n\n").append("1 - Não existe configuração de moeda para efetuar a importação.");
                    msg.append("\n").append("2 - Ou já existe uma cotação para o período de importação selecionado e a opção \"Substituir cotação existente\" está desmarcada.");
                }
                
                if (msg.length() > 0) {
                    importadorPtaxHelper.notificar(msg.toString());
                }
                
                // Rescheduling replaces the regular next-execution update for this run.
                if (reagendar) {
                	importadorPtaxHelper.reagendarExecucao();
                } else {
                	importadorPtaxHelper.atualizarProximaExecucao();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }
}
