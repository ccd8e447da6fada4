/*
 * Scheduled job that reads status files from incoming mail. onSchedule has EmailJobHelpper walk
 * the mailbox and passes each attachment stream to parseArquivoStatus, which checks the XML and
 * turns every amostra element into a StatusRecebimento. After the walk, whether it succeeded or
 * not, processed mails are marked read and then the inbox and the receiver are closed, in that
 * order.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.recivers.EmailJobHelpper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class TesteStatusJobBean {
	public void onSchedule() throws Exception {
		EmailJobHelpper emailJobHelpper = new EmailJobHelpper();
		try {
			// The callback reports each file as processed by returning true once parsing finishes;
			// a parse error propagates out of process instead.
			emailJobHelpper.verificaEmails(new EmailJobHelpper.FileMailProcessor() {
				
				@Override
				public boolean process(String nameFile, InputStream input, Timestamp receivedDate) throws Exception {
					
					parseArquivoStatus(input);
					
					return true;
				}
			});
		} catch (Exception e) {
			// Errors from the mailbox walk or from parsing are printed and not rethrown, so
			// onSchedule returns normally after the cleanup below.
			e.printStackTrace();
		}finally{
			if(emailJobHelpper != null){
				emailJobHelpper.marcaLidosEmailsProcessados();
				emailJobHelpper.closeInbox();
				emailJobHelpper.emailReciverClose();
			}
		}
	}
	
	/**
	 * Validates the whole document before returning anything: a missing projeto list, a projeto
	 * without an id, a projeto without amostra children, or an amostra lacking id or status throws
	 * a registered error, and the samples gathered so far are dropped.
	 */
	private Collection<StatusRecebimento> parseArquivoStatus(InputStream input) throws Exception {
		
		Collection<StatusRecebimento> result = new ArrayList<StatusRecebimento>();
		Element recebimento = EmailJobHelpper.getElementRoot(input);

		List<Element> projetos = recebimento.getChildren("projeto");

		if (projetos.size() == 0)
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01690", new Exception("Elemento 'projeto' não encontrado no xml ou esta vazio"));

		Iterator<Element> iter = projetos.iterator();

		while (iter.hasNext()) {
			Element projetoElem = iter.next();

			String abreviatura = StringUtils.getEmptyAsNull((String) projetoElem.getAttributeValue("id"));
			if (abreviatura == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01691", new Exception("Abreviatura do projeto não informada no arquivo."));
			}

			List<Element> amostras = projetoElem.getChildren("amostra");
			if (amostras.size() == 0)
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01692", new Exception("O xml não contém elementos 'amostra'"));

			Iterator<Element> iterator = amostras.iterator();
			while (iterator.hasNext()) {
				Element amostraElem = iterator.next();
				StatusRecebimento status = new StatusRecebimento();

				status.setIdAmostra(StringUtils.getEmptyAsNull((String) amostraElem.getAttributeValue("id")));
				if(status.getIdAmostra() == null){
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01693", new Exception("ID da amostra não informado."));
				}
				status.setStatus(StringUtils.getEmptyAsNull((String) amostraElem.getAttributeValue("status")));
				if(status.getStatus() == null){
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01694", new Exception("Status da amostra não informado."));
				}
					
				// a observacao e limitada a 256 caracteres
				String obsRec = StringUtils.getEmptyAsNull((String) amostraElem.getText());
				// Keeps at most 256 characters: a 300-character text becomes its first 256, while
				// a text of 256 or fewer is stored whole.
				if(obsRec != null && obsRec.length() > 256){
					obsRec = obsRec.substring(0, 256);
				}
				status.setObsRec(obsRec);
				
				result.add(status);
			}

		}

		return result;
	}
	
	
	
	/**
	 * Holds one sample's id, status and note; as a non-static inner class, each instance is tied
	 * to its enclosing TesteStatusJobBean.
	 */
	private class StatusRecebimento{
		
		String idAmostra;
		String obsRec;
		String status;
		
		public void setIdAmostra(String idAmostra) {
			this.idAmostra = idAmostra;
		}
		public void setObsRec(String obsRec) {
			this.obsRec = obsRec;
		}
		
		public String getStatus() {
			return status;
		}
		public void setStatus(String status) {
			this.status = status;
		}
		public String getIdAmostra() {
			return idAmostra;
		}

	}
	
}
