/*
 * Session bean that loads a bundled JasperReports JRXML template for PIX charges and renames its
 * design. It serialises the design back to UTF-8 bytes and stores them as a SessionFile in the
 * caller's HTTP session under a unique key. It then appends that key to the service response body
 * so the client can fetch the file. The lifecycle callbacks are empty except for keeping the
 * SessionContext.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.FileUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.SessionFile;
import com.meldaria.util.UIDGenerator;

import java.io.InputStream;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;
import net.sf.jasperreports.engine.xml.JRXmlWriter;

import org.jdom.Element;

public class CadastroModeloBoletosSPBean implements SessionBean {

	private SessionContext context;

	@Override
	public void ejbActivate() throws EJBException, RemoteException {

	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {

	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {

	}

	@Override
	public void setSessionContext(SessionContext context) throws EJBException, RemoteException {
		this.context = context;

	}

	public void gerarTemplatePix(ServiceContext ctx) throws MGEModelException {

		JapeSession.SessionHandle hnd = null;
		InputStream pixJRXML = null;
		
		try {
			hnd = JapeSession.open();
			
			// The template is read from the classpath through this class's class loader; a null
			// stream means it is not packaged.
			pixJRXML = this.getClass().getClassLoader().getResourceAsStream("br/com/meldaria/modelcore/templates/PIX_Cobranca_Template.jrxml");
			
			String _pixTemplate = "pix_cobranca_template.jrxml";
			
			if (pixJRXML == null) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E03785",
						new IllegalStateException("Resource não encontrado: br/com/meldaria/modelcore/templates/" + _pixTemplate));
			}
			
			JasperDesign design = JRXmlLoader.load(pixJRXML);
			
			// Adding the next UID makes each call's attribute key distinct, so repeated calls in
			// one session do not overwrite each other's file.
			String chaveTemplate = _pixTemplate + "_" + UIDGenerator.getNextID();
			
			HttpSession session = ctx.getHttpRequest().getSession();
			
			design.setName(_pixTemplate);

			// Written after setName, so the stored JRXML carries the new design name.
			byte[] pixTemplate = JRXmlWriter.writeReport(design, "UTF-8").getBytes("UTF-8");
			
			SessionFile file = SessionFile.createSessionFile(_pixTemplate, "text/jrxml", pixTemplate);

			session.setAttribute(chaveTemplate, file);
			
			Element chaveTemplateElem = new Element("chaveTemplate");
			chaveTemplateElem.setText(chaveTemplate);
			
			ctx.getBodyElement().addContent(chaveTemplateElem);
			
		} catch (Exception e) {
			// Every failure, the missing-resource error included, leaves as an MGEModelException.
			MGEModelException.throwMe(e);
		} finally {
			// Runs on success and failure; the stream may still be null here if loading never got
			// that far.
			FileUtil.close(pixJRXML);
			JapeSession.close(hnd);
		}
	}
	
}
