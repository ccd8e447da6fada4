/*
 * Handles report-layout requests against report records keyed by codRel. It validates and stores
 * an uploaded JRXML, clears a stored one, creates a RelatorioHierarquico field and lists image
 * files from a configured directory. The three record-changing methods each open a JapeSession and
 * read their input from the request body XML, and they close the session in finally. On failure
 * they mark the container transaction for rollback and rethrow through MGEModelException, which
 * relies on the context field that setSessionContext fills.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEReportBuilder;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.JasperReportsUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.math.BigDecimal;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.apache.commons.fileupload.FileItem;
import org.jdom.Element;

public class FormatadorCubosRelatoriosSPBean implements SessionBean {
	/**
	 * Set only by setSessionContext. The three record-changing methods call setRollbackOnly on it
	 * when they fail.
	 */
	private SessionContext context;

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

	/**
	 * Validates before writing. The upload is parsed and compiled first, and any compile result is
	 * discarded. Only when both steps succeed is the cache for codRel invalidated and LAYOUTSW
	 * overwritten with the raw uploaded bytes, so a bad file leaves the stored layout unchanged.
	 */
	public void salvarJRXML(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

			Element relatorioElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "relatorio");
			String chaveArquivo = XMLUtils.getRequiredAttributeAsString(relatorioElem, "chave");

			BigDecimal codRel = XMLUtils.getAttributeAsBigDecimal(relatorioElem, "codRel");

			// The uploaded file must already be in the request session under the key sent in the
			// chave attribute. This method only reads it from there.
			FileItem file = (FileItem) ctx.getRequestSessionAttribute(chaveArquivo);

			try {
				JasperDesign design = JRXmlLoader.load(file.getInputStream());
				JasperReportsUtils.JasperReportProfile reportProfile = new JasperReportsUtils.JasperReportProfile();
				// Compile with the JIVA profile when the application profile reports JivaW, and
				// with MELDARIA otherwise.
				reportProfile.environment = ApplicationProfileManager.getInstance().isJivaW() ?
						JasperReportsUtils.JasperReportProfile.Environment.JIVA : JasperReportsUtils.JasperReportProfile.Environment.MELDARIA;
				JasperReportsUtils.compileReport(design, reportProfile);
				MGEReportBuilder.invalidateCache(codRel);
			} catch (Exception e) {
				e.printStackTrace();
				// When the message comes back null, a fixed text pointing to the system log is
				// used instead, so the wrapped error still carries a reason.
				String msg = StringUtils.getEmptyAsNull(e.getMessage());
				if (msg == null)
					msg = "Sem mensagem de erro. Verifique o log do sistema.";
				// Parse and compile failures are wrapped in an IllegalStateException registered
				// under code CORE_E03732. The outer catch then marks rollback and rethrows it
				// through MGEModelException.
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03732",
						new IllegalStateException("O arquivo enviado não é um modelo JRXML válido: " + msg));
			}

			PersistentLocalEntity entityRelatorio = entityFacade.findEntityByPrimaryKey("FormatadorRelatorio", new Object[] { codRel });
			DynamicVO vo = (DynamicVO) entityRelatorio.getValueObject();

			vo.setProperty("LAYOUTSW", file.get());
			entityRelatorio.setValueObject((EntityVO) vo);
		} catch (Exception e) {
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Sets LAYOUTSW of report codRel to null and writes the value object back. It then replies
	 * with the record's PERSONALIZADO value in a personalizado element.
	 */
	public void removeJRXML(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

			Element relatorioElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "relatorio");

			BigDecimal codRel = XMLUtils.getAttributeAsBigDecimal(relatorioElem, "codRel");

			PersistentLocalEntity entityRelatorio = entityFacade.findEntityByPrimaryKey("FormatadorRelatorio", new Object[] { codRel });
			DynamicVO vo = (DynamicVO) entityRelatorio.getValueObject();
			vo.setProperty("LAYOUTSW", null);
			entityRelatorio.setValueObject((EntityVO) vo);

			XMLUtils.addContentElement(ctx.getBodyElement(), "personalizado", vo.asString("PERSONALIZADO"));
		} catch (Exception e) {
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Creates one RelatorioHierarquico record from the campo element. Its descricao content and
	 * tipo attribute are required, while PROGRAMA is fixed to ESTRCIT and ALINHAMENTO to zero.
	 */
	public void criarAlterarCampo(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

			Element campoElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "campo");
			String nomeCampo = XMLUtils.getRequiredContentChildAsString(campoElem, "descricao");

			BigDecimal campoPai = XMLUtils.getAttributeAsBigDecimal(campoElem, "campoPai");

			// When the campoPai attribute yields null, the record gets the fixed value -999999 in
			// CODCAMPOPAI instead of a null parent.
			if (campoPai == null) {
				campoPai = new BigDecimal(-999999);
			}

			DynamicVO vo = (DynamicVO) entityFacade.getDefaultValueObjectInstance("RelatorioHierarquico");
			vo.setProperty("TIPO", XMLUtils.getRequiredAttributeAsString(campoElem, "tipo"));
			vo.setProperty("DESCRICAO", nomeCampo);
			vo.setProperty("PROGRAMA", "ESTRCIT");
			vo.setProperty("CODCAMPOPAI", campoPai);
			vo.setProperty("ALINHAMENTO", BigDecimal.ZERO);

			entityFacade.createEntity("RelatorioHierarquico", (EntityVO) vo);
		} catch (Exception e) {
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Opens no JapeSession and marks no rollback, so any error propagates as thrown.
	 */
	public void carregarListaImagensModelo(ServiceContext ctx) throws Exception {
		Element arquivos = new Element("imagens");
		File diretorioModelo = new File((String) MGECoreParameter.getParameter("os.diretorio.modelos"));
		// If the directory is missing or is a plain file, the reply still carries an empty imagens
		// element.
		if (diretorioModelo.exists() && diretorioModelo.isDirectory()) {
			for (File f : diretorioModelo.listFiles()) {
				String fileName = f.getName();
				// The extension test lowercases the name, so photo.PNG and logo.Jpg are both
				// listed. Order follows listFiles, which is not sorted.
				if ((fileName.toLowerCase().endsWith(".jpg")) || (fileName.toLowerCase().endsWith(".png"))
						|| (fileName.toLowerCase().endsWith(".bmp")) || (fileName.toLowerCase().endsWith(".gif"))) {
					XMLUtils.addCDATAContentElement(arquivos, "imagem", fileName);
				}
			}
		}
		ctx.getBodyElement().addContent(arquivos);
	}
}
