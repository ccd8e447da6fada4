/*
 * Serves a report designer through ServiceContext requests. saveJRXML writes the posted
 * JasperReports design as a pretty-printed file in the server's user.home directory, and getJRXML
 * parses that file back into the response. Because both use one fixed path, each save replaces the
 * previous design and each load returns the last one saved. getFieldsFromQuery runs a posted SQL
 * query and describes its result columns as report fields. The container-supplied SessionContext
 * is kept for throwExceptionRollingBack.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.ModelSessionManager;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class ReportDesignSPBean implements SessionBean {

  /**
   * Set by setSessionContext; throwExceptionRollingBack dereferences it, so it must be set before
   * that call.
   */
  protected SessionContext context;

  /**
   * Loads the Usuario row for the authenticated user ID first, because the company code stored
   * under emp_usu_logado comes from it. The other properties hold the user ID, the loaded VO, the
   * AuthenticationInfo, the current timestamp, TimeUtils' today value and the model session found
   * by the authentication ID.
   */
  protected void setupContext(ServiceContext ctx) throws Exception {
    AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();
    UsuarioVO usuVO = (UsuarioVO) ((DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", new Object[] { authInfo.getUserID() })).wrapInterface(UsuarioVO.class);
    JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());
    JapeSessionContext.putProperty("emp_usu_logado", usuVO.getCODEMP());
    JapeSessionContext.putProperty("dh_atual", new Timestamp(System.currentTimeMillis()));
    JapeSessionContext.putProperty("d_atual", new Timestamp(TimeUtils.getToday()));
    JapeSessionContext.putProperty("usuarioVO", usuVO);
    JapeSessionContext.putProperty("authInfo", authInfo);
    JapeSessionContext.putProperty("modelSession", ModelSessionManager.getSingleton().getSession(authInfo.getAuthenticationID()));

  }

  public void saveJRXML(ServiceContext ctx) throws MGEModelException {
    FileOutputStream out = null;
    try {
      //Recupera o elemento jasperReport em namespace e transforma em um documento temporário.
      Document doc = new Document((Element) ((Element) XMLUtils.getRequiredChild(ctx.getRequestBody(), "jasperReport", "http://jasperreports.sourceforge.net/jasperreports")).detach());
      //cria o outputter
      XMLOutputter outter = new XMLOutputter();
      //Define a formatação do documento.
      Format format = Format.getPrettyFormat();
      // The encoding is written into the XML declaration and also used to encode the file bytes,
      // so getJRXML's parser reads the file back with the same charset.
      format.setEncoding("ISO-8859-1");
      outter.setFormat(format);
      //stream de saida
      out = new FileOutputStream(new File(System.getProperty("user.home"), "meuReport.jrxml"));
      outter.output(doc, out);
      out.flush();
    } catch (Exception e) {
      // Any failure, including a request without a jasperReport child in that namespace, is
      // rethrown through MGEModelException, and the finally block still closes the stream.
      MGEModelException.throwMe(e);
    } finally {
      // A failure while closing is only printed, so it cannot hide an exception already thrown
      // from the try block.
      if (out != null) {
        try {
          out.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Runs the SQL text of the request's query element and appends a fields element with one field
   * per result column, giving its label, a Java class name and its display size. Only the metadata
   * is used; no rows are read.
   */
  public void getFieldsFromQuery(ServiceContext ctx) throws MGEModelException {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    try {
      hnd = JapeSession.open();
      jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
      jdbc.openSession();

      Element queryElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "query");

      //Prepara o statement
      PreparedStatement pstm = jdbc.getPreparedStatement(XMLUtils.getRequiredContentAsString(queryElem));
      // In JDBC, a max-rows value of zero means no limit.
      pstm.setMaxRows(0);
      ResultSet rs = pstm.executeQuery();
      ResultSetMetaData metadata = rs.getMetaData();

      Element field;

      Element fieldsElement = new Element("fields");
      String type;
      for (int column = 1; column <= metadata.getColumnCount(); column++) {
        // Any column type not matched below, such as character columns, keeps java.lang.String.
        type = String.class.getName();
        switch (metadata.getColumnType(column)) {
        case Types.NUMERIC:
          // The scale picks the class: a NUMERIC(10,0) column maps to java.lang.Integer and a
          // NUMERIC(10,2) column maps to java.lang.Double.
          type = ((metadata.getScale(column) == 0) ? Integer.class : Double.class).getName();
          break;

        case Types.DECIMAL:
        case Types.FLOAT:
        case Types.DOUBLE:
          type = Double.class.getName();
          break;

        case Types.INTEGER:
        case Types.SMALLINT:
          type = Integer.class.getName();
          break;

        case Types.DATE:
        case Types.TIMESTAMP:
          type = Date.class.getName();
          break;

        default:
          break;
        }

        field = new Element("field");
        // The label is used instead of the column name, so a SELECT alias becomes the field name.
        field.setAttribute("name", metadata.getColumnLabel(column));
        field.setAttribute("className", type);
        field.setAttribute("length", String.valueOf(metadata.getColumnDisplaySize(column)));
        fieldsElement.addContent(field);
      }
      ctx.getBodyElement().addContent(fieldsElement);
    } catch (Exception e) {
      MGEModelException.throwMe(e);
    } finally {
      JdbcWrapper.closeSession(jdbc);
      JapeSession.close(hnd);
    }
  }

  /**
   * Parses the file written by saveJRXML and appends its root element to the response body. If the
   * file is missing, the open fails and the error surfaces as an MGEModelException.
   */
  public void getJRXML(ServiceContext ctx) throws MGEModelException {
    FileInputStream inputStream = null;
    try {
      inputStream = new FileInputStream(new File(System.getProperty("user.home"), "meuReport.jrxml"));
      SAXBuilder saxBuilder = new SAXBuilder();
      // não resolve entidades externas do arquivo
      saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

      Document doc = saxBuilder.build(inputStream);
      Element jrxmlElement = doc.getRootElement();

      // detach() takes the root out of the parsed Document, because JDOM rejects adding an element
      // that already has a parent.
      ctx.getBodyElement().addContent(jrxmlElement.detach());
    } catch (Exception e) {
      MGEModelException.throwMe(e);
    } finally {
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  public void ejbCreate() throws CreateException {
  }

  /**
   * Marks the container transaction for rollback before rethrowing, so work done in the same
   * transaction is undone along with the failure.
   */
  protected void throwExceptionRollingBack(Throwable e) throws MGEModelException {
    this.context.setRollbackOnly();
    MGEModelException.throwMe(e);
  }

  public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
    this.context = ctx;
  }

  public void ejbActivate() throws EJBException, RemoteException {
  }

  public void ejbPassivate() throws EJBException, RemoteException {
  }

  public void ejbRemove() throws EJBException, RemoteException {
  }

}
