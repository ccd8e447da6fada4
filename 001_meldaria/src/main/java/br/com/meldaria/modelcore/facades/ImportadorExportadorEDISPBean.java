/*
 * Serves two request-driven operations that export EDI layouts to an XML file and import them
 * back. Each opens a JapeSession and a JDBC session from the DWF facade, and closes both in its
 * finally block. Export hands the layout codes to ImportadorExportadorEDI, stores the resulting
 * SessionFile in the HTTP session and returns its key. Import fetches an uploaded FileItem by key,
 * parses it, checks that its root, TIPO and MODULO match the request, delegates the write and
 * returns the root's child count. Import failures mark the transaction rollback-only through the
 * SessionContext the container passes to setSessionContext.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.exportadorregistros.edi.ImportadorExportadorEDI;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.BusinessException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.SessionFile;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.apache.commons.fileupload.FileItem;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class ImportadorExportadorEDISPBean extends BaseSPBean implements SessionBean {
	private static final long serialVersionUID = 1L;

	/**
	 * Filled by setSessionContext and read only by throwsMGEExceptionRollingBack, so an import
	 * failure before the container sets it would hit a null context.
	 */
	private SessionContext context;

	public void exportarLayoutEDI(ServiceContext ctx) throws MGEModelException {
         JapeSession.SessionHandle hnd = null;
         JdbcWrapper jdbc = null;
         try {
              hnd = JapeSession.open();
              EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
              jdbc = dwfEntityFacade.getJdbcWrapper();
              jdbc.openSession();

              //Monta Documento
              Element root = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			  Collection<BigDecimal> codigoLayouts = XMLUtils.getChildrenContentAsBigDecimalCollection(root, "layout");
	          String modulo = XMLUtils.getAttributeAsString(root, "modulo");
	          String fileName = XMLUtils.getAttributeAsString(root, "fileName");
	          // Only the exact lowercase value "remessa" selects the remessa branch; any other
	          // tipo, or none at all, exports as retorno.
	          boolean isRemessa = "remessa".equals(XMLUtils.getAttributeAsString(root, "tipo"));

	          SessionFile sessionFile = null;
	          if (isRemessa) {
	        	  sessionFile = ImportadorExportadorEDI.exportLayoutEDI(jdbc, codigoLayouts, fileName, modulo, true);
	          } else {
	        	  // The retorno export passes no module, so the modulo attribute only matters for
	        	  // remessa.
	        	  sessionFile = ImportadorExportadorEDI.exportLayoutEDI(jdbc, codigoLayouts, fileName, null, false);
	          }

          //Passa Item para sessão
          String chave = "RF_" + UIDGenerator.getNextID();

          ctx.putHttpSessionAttribute(chave, sessionFile);

          Element param = new Element("param");
          param.setAttribute("chave", chave);
          ctx.getBodyElement().addContent(param);
        } catch (Exception e) {
          // Unlike importarLayoutEDI, export failures are wrapped without marking the transaction
          // rollback-only.
          MGEModelException.throwMe(e);
        } finally {
          JdbcWrapper.closeSession(jdbc);
          JapeSession.close(hnd);
        }
	}

	public void importarLayoutEDI(ServiceContext ctx) throws MGEModelException {
         JapeSession.SessionHandle hnd = null;
         JdbcWrapper jdbc = null;
               try {
              hnd = JapeSession.open();
              EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
              jdbc = dwfEntityFacade.getJdbcWrapper();
              jdbc.openSession();
              
            Element notaElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");

          String chaveSessao = XMLUtils.getAttributeAsString(notaElement, "chaveSessao");
          String modulo = XMLUtils.getAttributeAsString(notaElement, "modulo");
          String tipo = XMLUtils.getRequiredAttributeAsString(notaElement, "tipo");
          // Set before any validation, so the requested module is already present in this
          // JapeSession when importLayoutEDI runs.
          JapeSession.putProperty("br.com.meldaria.edi.modulo", modulo);
     
	      Element root = null;
	      FileItem file = (FileItem) ctx.getRequestSessionAttribute(chaveSessao);
	      if (file == null) {
	    	  // No stored file under chaveSessao ends here with CORE_E01322.
	    	  throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01322", new Exception("Arquivo não encontrado"));
	      } else if (!(file instanceof org.apache.commons.fileupload.FileItem)) {
	    	  throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01323", new Exception("Erro interno: Arquivo na sessão não é um FileItem."));
	      }

          try {
              SAXBuilder builder = new SAXBuilder();
              // Arquivo vem do usuário: não resolve entidades nem DTDs externos
              builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
              builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
              builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
              Document document = builder.build(file.getInputStream());
              root = document.getRootElement();
	      } catch (Exception e) {
        	  // Any read or parse failure is replaced by CORE_E01324, and the original cause is
        	  // not kept.
        	  throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01324", new Exception("O arquivo importado não é um XML válido."));
	      }

	      // The root name check is case-sensitive, so a root named layouts in lowercase is
	      // rejected.
	      if (!root.getName().equals("LAYOUTS")) {
	    	  throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01325", new Exception("O XML importado não é layout de EDI."));
	      }
	      
          String moduloXml = XMLUtils.getAttributeAsString(root, "MODULO");
    	  boolean ehRemessaXml = "remessa".equalsIgnoreCase(XMLUtils.getAttributeAsString(root, "TIPO"));
	      // Compatibility rules: a remessa request needs an XML whose TIPO is remessa in any case
	      // and whose MODULO equals the request modulo; a retorno request accepts any XML whose
	      // TIPO is not remessa, whatever its module. Example: request tipo=remessa, modulo=F
	      // against TIPO="REMESSA" MODULO="C" sets contemErro.
	      boolean contemErro = false;
	      if ("remessa".equals(tipo)) {
	    	  if (ehRemessaXml) {
	    		  if (!moduloXml.equals(modulo))
	    			  contemErro = true;
	    	  } else {
	    		  contemErro = true;
	    	  }
	      } else {
	    	  if (ehRemessaXml) {
	    		  contemErro = true;
	    	  }	    		  
	      }
	      
	      if (contemErro) {
			StringBuffer msgAviso = new StringBuffer();
			msgAviso.append("O XML importado somente é válido para");
			// Any MODULO other than "C", including a missing one, is reported as Financeiro.
			msgAviso.append("C".equals(moduloXml) ? " Comercial" : " Financeiro");
			msgAviso.append(" » EDI » Configuração Arquivo de ");
			msgAviso.append(ehRemessaXml ? "Remessa." : "Retorno.");
			// The outer catch receives this BusinessException and sends it down the same rollback
			// path as every other failure.
			throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E01326", new BusinessException(msgAviso.toString()));
	      }

	      if ("remessa".equals(tipo)) {
	    	  ImportadorExportadorEDI.importLayoutEDI(jdbc, dwfEntityFacade, root, modulo, true);
	      } else {
        	  ImportadorExportadorEDI.importLayoutEDI(jdbc, dwfEntityFacade, root, null, false);
	      }

	      Element param = new Element("param");
          // Returns how many direct children LAYOUTS has, e.g. three child elements yield
          // value="3".
          param.setAttribute("value", String.valueOf(root.getChildren().size()));
          ctx.getBodyElement().addContent(param);
        } catch (Exception e) {
        	// Marks the container transaction rollback-only before rethrowing.
        	throwsMGEExceptionRollingBack(e);
        } finally {
          JdbcWrapper.closeSession(jdbc);
          JapeSession.close(hnd);
        }
    }

	private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
	    context.setRollbackOnly();
	    MGEModelException.throwMe(e);
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		context = ctx;
	}
}
