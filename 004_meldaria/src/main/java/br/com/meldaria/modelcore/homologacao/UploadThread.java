/*
 * Background task that sends this installation's data to an external service and can ask a portal
 * to correct a project's objects. run opens a Jape session and a JDBC session, checks the SASComm
 * connection, sends the base record, then sends five more categories built from that base. Each
 * category has its own try, so a failure is printed and the next category still runs. Both
 * sessions are closed in finally, and an outer catch prints anything that still escapes, so run
 * never ends with an exception.
 */
package br.com.meldaria.modelcore.homologacao;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.homologacao.model.Base;
import br.com.meldaria.modelcore.labs.homologacao.HomologacaoConnection;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.sascomm.SASComm;

import com.meldaria.util.StringUtils;

import java.util.HashMap;

public class UploadThread implements Runnable {

	/**
	 * Unboxed at the correction check, so a null passed to the constructor throws there, and the
	 * inner handler prints it.
	 */
	private Boolean isCorrecao = false;	
	private Long idProjeto = null;

	public UploadThread(Boolean isCorrecao, Long idProjeto) {
		this.isCorrecao = isCorrecao;
		this.idProjeto = idProjeto;
	}

	@Override
	public void run() {	
		
		try {

			EntityFacade dwfEntityFacade = null;
			JapeSession.SessionHandle hnd = null;
			JdbcWrapper jdbc = null;

	
			try {		 

				dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				hnd = JapeSession.open();
				hnd.setFindersMaxRows(-1);
				hnd.setCanTimeout(false);
				jdbc = dwfEntityFacade.getJdbcWrapper();
				jdbc.openSession();				
	
				if (SASComm.isConnectionOK() && SASComm.getPatternInfo() != null) {
	
					// Enviar Dados do cliente
					Base base = InspetorHelper.buildAndSendBase();									 
	
					// Without a base, or with an empty partner code, nothing else is sent and the
					// correction request is skipped too; the finally block still closes both
					// sessions.
					if( base == null || "".equals(StringUtils.getNullAsEmpty(base.getCodParc())) ) {
						return;
					}
	
					try {
						InspetorHelper.buildAndSendAssinaturaCliente(base, null);
					} catch (Exception e) {
						System.out.println( e.getMessage()	+ "\n Erro na execução do job QualityAssuranceObjC");
					}
	
					try {
						InspetorHelper.buildAndSendDashboardsGadgets(base, null);
					} catch (Exception e) {
						System.out.println(e.getMessage() + "\n Erro na execução do job QualityAssuranceDsg");
					}
	
					try {
						InspetorHelper.buildAndSendRelatorios(base, null);
					} catch (Exception e) {
						System.out.println(e.getMessage() + "\n Erro na execução do job QualityAssuranceRel");
					}
	
					try {
						InspetorHelper.buildAndSendFormatadorRemessa(base, null);
					} catch (Exception e) {
						System.out.println(e.getMessage() + "\n Erro na execução do job QualityAssuranceEdi");
					}
	
					try {
						InspetorHelper.buildAndSendTelasAdicionais(base, null);
					} catch (Exception e) {
						System.out.println(e.getMessage() + "\n Erro na execução do job QualityAssuranceTad");
					}
	
				} else {
					System.out.println( "\n Erro na execução do job QualityAssuranceFalComSAS.");
				}
				
				
				// Reached even when the SASComm check failed, as long as nothing threw earlier;
				// the request is a GET whose path ends in the project id.
				if(isCorrecao && idProjeto!=null) {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("status", "9");
					params.put("isProjetoId", "true");
					HomologacaoConnection.doGet("portal-homologacao/projeto/correcaoObjetos/" + idProjeto);
				}
	
			} catch (Exception e) {
				System.out.println(e.getMessage() + "\n Erro na execução do job QualityAssurance");
			}finally {
				// Closed in the reverse order of opening; if an earlier step threw, jdbc or hnd
				// may still be null here.
				JdbcWrapper.closeSession(jdbc);
				JapeSession.close(hnd);
			}
			
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

}
