/*
 * Answers two region-screen requests, each inside its own JapeSession that is closed in finally.
 * carregaParametros copies eleven MGECoreParameter values into the response body under short
 * element names. getParametrosMargemLucroPorRegiao runs a bundled SQL file for one region code and
 * returns its rows as parceiro elements. Errors in either path are rethrown as MGEModelException
 * after the sessions are released.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class RegioesSPBean implements SessionBean {

  private SessionContext context;

  /**
   * Each parameter is read by its key and appended in this fixed order; the client sees the
   * element name, not the parameter key.
   */
  public void carregaParametros(ServiceContext ctx) throws MGEModelException {
    JapeSession.SessionHandle hnd = null;
    try {
      hnd = JapeSession.open();
      XMLUtils.addContentElement(ctx.getBodyElement(), "seqentcid", MGECoreParameter.getParameter("com.sequencia.entrega.por.cidade"));
      XMLUtils.addContentElement(ctx.getBodyElement(), "usapercmeta", MGECoreParameter.getParameter("com.usar.percentual.meta"));
      XMLUtils.addContentElement(ctx.getBodyElement(), "visporvendedor", MGECoreParameter.getParameter("com.sequencia.visitas.por.vendedor"));
      XMLUtils.addContentElement(ctx.getBodyElement(), "vissemanal", MGECoreParameter.getParameter("os.utiliza.visita.semanal"));
      XMLUtils.addContentElement(ctx.getBodyElement(), "percdescfob", MGECoreParameter.getParameter("com.usa.perc.desconto.regiao.fob"));
      XMLUtils.addContentElement(ctx.getBodyElement(), "tiptabprecos", MGECoreParameter.getParameter("os.tipo.tabela.preco"));
      XMLUtils.addContentElement(ctx.getBodyElement(), "diasemparc", MGECoreParameter.getParameter("com.dia.visita.cad.parceiro"));
      XMLUtils.addContentElement(ctx.getBodyElement(), "percretencao", MGECoreParameter.getParameter("com.perc.retencao.acrescimo"));
      XMLUtils.addContentElement(ctx.getBodyElement(), "mlporregiao", MGECoreParameter.getParameter("fin.utiliza.margem.de.lucro.regiao"));
      XMLUtils.addContentElement(ctx.getBodyElement(), "nomerazaoparc", MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social"));
      XMLUtils.addContentElement(ctx.getBodyElement(), "visitasPorRegiaoParceiro", MGECoreParameter.getParameter("com.utiliza.visitas.regioes.parceiro"));
    } catch (Exception e) {
      MGEModelException.throwMe(e);
    } finally {
      JapeSession.close(hnd);
    }
  }

  public void getParametrosMargemLucroPorRegiao(ServiceContext ctx) throws MGEModelException {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbcWrapper = null;
    try {
      hnd = JapeSession.open();
      // The request must carry a params child. Its codreg attribute is bound to the CODREG named
      // parameter of the query.
      Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
      BigDecimal codreg = XMLUtils.getAttributeAsBigDecimal(element, "codreg");
      EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
      jdbcWrapper = entityFacade.getJdbcWrapper();
      jdbcWrapper.openSession();
      NativeSql nativeSql = new NativeSql(jdbcWrapper);
      nativeSql.loadSql(this.getClass(), "queMargemDeLucroRegiao.sql");
      nativeSql.setNamedParameter("CODREG", codreg);
      ResultSet rs = nativeSql.executeQuery();
      // One parceiro element is built per row. Columns that are SQL NULL become empty attributes,
      // and text values are trimmed, so a padded code 'A1  ' becomes 'A1'.
      Element parceiros = new Element("parceiros");
      // Created inside the call because SimpleDateFormat keeps mutable state, so a local instance
      // is never shared between requests. It renders DTVIGOR as a two-digit day, a two-digit month
      // and a four-digit year, separated by slashes.
      SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
      while (rs.next()) {
        Element parceiro = new Element("parceiro");
        // getObject is checked first because calling trim on a null getString result would throw.
        parceiro.setAttribute("CODPROD", (rs.getObject("CODPROD") == null) ? "" : rs.getString("CODPROD").trim());
        parceiro.setAttribute("DESCRPROD", (rs.getObject("DESCRPROD") == null) ? "" : rs.getString("DESCRPROD").trim());
        parceiro.setAttribute("PERCDESC", (rs.getObject("PERCDESC") == null) ? "" : rs.getString("PERCDESC").trim());
        parceiro.setAttribute("MARGLUCRO", (rs.getObject("MARGLUCRO") == null) ? "" : rs.getString("MARGLUCRO").trim());
        parceiro.setAttribute("DTVIGOR", (rs.getObject("DTVIGOR") == null) ? "" : sdf.format(rs.getTimestamp("DTVIGOR")));
        parceiros.addContent(parceiro);
      }
      // The list is attached only after every row has been read, so a failure partway through the
      // loop adds no partial parceiros element.
      ctx.getBodyElement().addContent(parceiros);
      rs.close();
    } catch (Exception e) {
      MGEModelException.throwMe(e);
    } finally {
      // The wrapper is null when the failure happened before it was obtained, which is why it is
      // checked before closing.
      if (jdbcWrapper != null) {
        jdbcWrapper.closeSession();
      }
      JapeSession.close(hnd);
    }
  }

  public void ejbActivate() throws EJBException, RemoteException {
  }

  public void ejbPassivate() throws EJBException, RemoteException {
  }

  public void ejbRemove() throws EJBException, RemoteException {
  }

  /**
   * Keeps the container context in the private field; the other lifecycle callbacks above are
   * empty.
   */
  public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
    this.context = ctx;
  }

}
