/*
 * Session bean for two service calls that e-mail files kept in the temporary session-file store.
 * getInfoMessage returns the logged user's e-mail and a PDF file name built from a stored file
 * key. enviarEmail reads recipients, subject, body and attachment keys from the request and
 * converts any Jasper print attachments to PDF. Inside one Jape session it then stores each found
 * file once as an AnexoMensagem row, creates one pending MSDFilaMensagem row per recipient and
 * links every attachment to every queue row. On failure it marks the transaction for rollback
 * through the stored SessionContext, so setSessionContext must already have run.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.io.InputStream;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.util.JRLoader;

import org.jdom.Element;

public class EnviadorEmailSPBean implements SessionBean {

	/**
	 * Filled by the container through setSessionContext and used only to mark the transaction
	 * rollback-only when enviarEmail fails.
	 */
	private SessionContext sessionContext;
	private final static String EXTENSAO_PDF = "pdf";
	private final static String CONTENT_TYPE_PDF = "application/pdf";

	@Override
	public void ejbActivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
	}
	
	/**
	 * Both values start as empty strings and are only ever given non-null values, so both elements
	 * are written on every call. A blank key yields an empty address and the file name '.pdf'.
	 */
	public void getInfoMessage(ServiceContext ctx) throws Exception {
		Element infoMessageElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "infoMessage");
		String chave = XMLUtils.getRequiredAttributeAsString(infoMessageElem, "chave");
		String emailDest = "";
		String fileName = "";
		
		if ((chave != null) && (!chave.isEmpty())) {
			emailDest = (AuthenticationInfo.getCurrent().getEmail() != null) ? AuthenticationInfo.getCurrent().getEmail() : "";
			SessionFile file = LimpadorArquivosTemporariosJobBean.TempFileUtil.getFile(chave);
			// The stored name must contain a dot, and only the text before the first dot is kept:
			// 'vendas.mes.pdf' becomes 'vendas' and is returned as 'vendas.pdf'.
			fileName = file.getName().substring(0, file.getName().indexOf("."));
		}
		
		if (emailDest != null) {
			Element email = new Element("email");
			email.setAttribute("valor", emailDest);
			ctx.getBodyElement().addContent(email);
		}
		
		if (fileName != null) {
			Element filename = new Element("filename");
			filename.setAttribute("valor", fileName + "." + EXTENSAO_PDF);
			ctx.getBodyElement().addContent(filename);			
		}
	}


	public void enviarEmail(ServiceContext ctx) throws Exception {
		Element emailElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "email");

		boolean validarAnexos = false;
		boolean fileJasper = false;
		Collection<String> emailsToSend = new ArrayList<>();
		for (String e : XMLUtils.getRequiredAttributeAsString(emailElem, "para").split(",|;")) {
			if (!StringUtils.isEmpty(e)) {
				emailsToSend.add(e);
			}
		}

		String assunto = XMLUtils.getContentChildAsString(emailElem, "assunto");
		String mensagem = XMLUtils.getContentChildAsString(emailElem, "mensagem");
		Collection<String> chaveAnexos = new ArrayList<>();
		Element anexosElem = emailElem.getChild("anexos");

		if (anexosElem != null) {
			validarAnexos = XMLUtils.getAttributeAsBoolean(anexosElem, "validar");
			Iterator ite = anexosElem.getChildren().iterator();
			while (ite.hasNext()) {
				Element element = (Element) ite.next();
				String chaveArquivo = XMLUtils.getRequiredAttributeAsString(element, "chave");
				// The flag is read separately for each attachment. A Jasper print is replaced by
				// the key of a newly stored PDF, and that key is an empty string if the conversion
				// failed.
				fileJasper = XMLUtils.getAttributeAsBoolean(element, "fileJasper");
				if (fileJasper) {
					chaveArquivo = convertJRPrintInPDF(chaveArquivo);
				}
				chaveAnexos.add(chaveArquivo);
			}
		}

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Collection<BigDecimal> anexos = new ArrayList<>();
			boolean useReplyTo = (boolean) MGECoreParameter.getParameter("mge.responder.email.usuario.logado");

			for (String chaveAnexo : chaveAnexos) {
				SessionFile file = LimpadorArquivosTemporariosJobBean.TempFileUtil.getFile(chaveAnexo);
				// Keys whose file is no longer in the store are skipped without notice. Each file
				// that is found becomes one attachment row, and its generated NUANEXO is collected
				// for linking below.
				if (file != null) {
					DynamicVO anexoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AnexoMensagem");
					anexoVO.setProperty("NOMEARQUIVO", getNomeArquivo(file));
					anexoVO.setProperty("TIPO", file.getContentType());
					anexoVO.setProperty("ANEXO", file.get());

					PersistentLocalEntity anexoEntity = dwfEntityFacade.createEntity("AnexoMensagem", (EntityVO) anexoVO);
					anexoVO = (DynamicVO) anexoEntity.getValueObject();
					anexos.add(anexoVO.asBigDecimal("NUANEXO"));
				}
			}

			// Raised only when validation was requested and no key produced an attachment; if only
			// some files are found, those are still sent.
			if (anexos.isEmpty() && validarAnexos) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E01058",
						new IllegalStateException("Não foi possível encontrar o arquivo para envio, provavelmente ele expirou. Visualize o arquivo e tente enviar novamente."));
			}

			// Each recipient gets its own pending queue row, allowed three send attempts. The same
			// attachment rows are linked to every recipient rather than copied.
			for (String email : emailsToSend) {
				DynamicVO filaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
				filaVO.setProperty("EMAIL", email.trim());
				filaVO.setProperty("CODCON", BigDecimal.ZERO);
				filaVO.setProperty("CODMSG", (BigDecimal) null);
				filaVO.setProperty("STATUS", "Pendente");
				filaVO.setProperty("TIPOENVIO", "E");
				filaVO.setProperty("MAXTENTENVIO", BigDecimalUtil.valueOf(3L));
				filaVO.setProperty("ASSUNTO", assunto);
				filaVO.setProperty("MENSAGEM", StringUtils.getNullAsEmpty(mensagem).toCharArray());

				if (useReplyTo) {
					filaVO.setProperty("CODUSUREMET", AuthenticationInfo.getCurrent().getUserID());
				}

				PersistentLocalEntity filaEntity = dwfEntityFacade.createEntity("MSDFilaMensagem", (EntityVO) filaVO);
				filaVO = (DynamicVO) filaEntity.getValueObject();
				BigDecimal codFila = filaVO.asBigDecimal("CODFILA");

				for (BigDecimal nuAnexo : anexos) {
					DynamicVO anexoPorMsgVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AnexoPorMensagem");
					anexoPorMsgVO.setProperty("CODFILA", codFila);
					anexoPorMsgVO.setProperty("NUANEXO", nuAnexo);
					dwfEntityFacade.createEntity("AnexoPorMensagem", (EntityVO) anexoPorMsgVO);
				}
			}
		} catch (Exception e) {
			// Rows already created in this call are rolled back with the transaction, and the
			// error is rethrown as MGEModelException.
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Appends '.pdf' when the type is application/pdf in any letter case, the name is non-empty
	 * and '.pdf' does not already appear in it. The check is case-sensitive, so 'resumo' becomes
	 * 'resumo.pdf' and 'resumo.PDF' becomes 'resumo.PDF.pdf'.
	 */
	private String getNomeArquivo(SessionFile file) throws Exception {
		String nomeArquivo = file.getName();
		String contentType = file.getContentType();
		String extensao = ".pdf";

		if (CONTENT_TYPE_PDF.equalsIgnoreCase(contentType) && (StringUtils.getEmptyAsNull(nomeArquivo) != null) && nomeArquivo.indexOf(extensao) == -1) {
			nomeArquivo += extensao;
		}
		return nomeArquivo;
	}

	/**
	 * Loads the serialized Jasper print stored under the key and exports it to PDF bytes. It
	 * stores those bytes as a new session file under a fresh 'pdfGrid_' key, keeping the stem
	 * before the first dot of the old name, and returns that key. Errors while loading or
	 * exporting are only printed, and the empty key is returned.
	 */
	private String convertJRPrintInPDF(String chaveArquivo) {
		SessionFile file = LimpadorArquivosTemporariosJobBean.TempFileUtil.getFile(chaveArquivo);
		InputStream in = null;
		byte[] bytes = null;
		String chave = "";
		String filename = file.getName();
		filename = filename.substring(0, filename.indexOf("."));
		try {
			in = file.getInputStream();
			JasperPrint print = (JasperPrint) JRLoader.loadObject(in);
			bytes = JasperExportManager.exportReportToPdf(print);
			file = SessionFile.createSessionFile(filename, CONTENT_TYPE_PDF, bytes);
			chave = "pdfGrid" + "_" + UIDGenerator.getNextID();
			LimpadorArquivosTemporariosJobBean.TempFileUtil.addFile(chave, file);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return chave;
	}

	/**
	 * The rollback mark is set before the exception is raised, so the caller's transaction cannot
	 * commit.
	 */
	private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
		this.sessionContext.setRollbackOnly();
		MGEModelException.throwMe(e);
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		sessionContext = ctx;
	}

}
