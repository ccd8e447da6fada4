/*
 * Serves region configuration requests: one method copies system parameters into the XML response,
 * one lists per-product profit-margin rows for a region as XML, and three work on the CODTAB link
 * of a TSIREG row through JSON requests. The XML methods read and write the body element of ctx,
 * while the JSON methods read the JSON request body of ctx and, for the existence check, set a
 * JSON response. Each call opens and releases its own session or JDBC resources in its finally
 * block, so the methods share no state and need no particular call order.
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

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;

import org.jdom.Element;

/**
 * Holds no per-request data in fields; each method works only from the ServiceContext passed to
 * it.
 */
public class RegioesSPBean implements javax.ejb.SessionBean
{
  /**
   * Container-supplied context, stored by setSessionContext.
   */
  private javax.ejb.SessionContext context;

  /**
   * Carrega os parâmetros da configuração entre regiões e parceiros
   * 
   * @throws MGEModelException
   * @param ctx
   */
  public void carregaParametros(ServiceContext ctx) throws br.com.meldaria.modelcore.MGEModelException
  {
    // Declared outside the try so the finally block can close the session even after a failed
    // parameter read.
    JapeSession.SessionHandle hnd = null;
    try
    {
      hnd = JapeSession.open();

      // Determina a sequência usada na entrega por cidade.
      XMLUtils.addContentElement(ctx.getBodyElement(), "seqentcid", MGECoreParameter.getParameter("com.sequencia.entrega.por.cidade"));

      // Each tag name is a short alias of a parameter key and the value is written as returned, so
      // clients must read these tag names, not the parameter keys.
      XMLUtils.addContentElement(ctx.getBodyElement(), "usapercmeta", MGECoreParameter.getParameter("com.usar.percentual.meta"));

      XMLUtils.addContentElement(ctx.getBodyElement(), "visporvendedor", MGECoreParameter.getParameter("com.sequencia.visitas.por.vendedor"));

      XMLUtils.addContentElement(ctx.getBodyElement(), "vissemanal", MGECoreParameter.getParameter("os.utiliza.visita.semanal"));

      XMLUtils.addContentElement(ctx.getBodyElement(), "percdescfob", MGECoreParameter.getParameter("com.usa.perc.desconto.regiao.fob"));

      XMLUtils.addContentElement(ctx.getBodyElement(), "tiptabprecos", MGECoreParameter.getParameter("os.tipo.tabela.preco"));

      XMLUtils.addContentElement(ctx.getBodyElement(), "diasemparc", MGECoreParameter.getParameter("com.dia.visita.cad.parceiro"));

      XMLUtils.addContentElement(ctx.getBodyElement(), "percretencao", MGECoreParameter.getParameter("com.perc.retencao.acrescimo"));

      XMLUtils.addContentElement(ctx.getBodyElement(), "mlporregiao", MGECoreParameter.getParameter("fin.utiliza.margem.de.lucro.regiao"));

      XMLUtils.addContentElement(ctx.getBodyElement(), "nomerazaoparc", MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social"));

      // This tag is camel-case, unlike the others, and a client has to match it exactly.
      XMLUtils.addContentElement(ctx.getBodyElement(), "visitasPorRegiaoParceiro", MGECoreParameter.getParameter("com.utiliza.visitas.regioes.parceiro"));

    } catch (Exception e)
    {
      // Any failure is rethrown through MGEModelException.throwMe, so callers see a model
      // exception rather than the raw one.
      MGEModelException.throwMe(e);
    } finally
    {
      JapeSession.close(hnd);
    }
  }

  /**
   * Obtém os parâmetros da Margem de Lucro por Região
   * 
   * @param ctx
   * @throws MGEModelException
   */
  public void getParametrosMargemLucroPorRegiao(final ServiceContext ctx) throws MGEModelException
  {

    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbcWrapper = null;

    try
    {
      hnd = JapeSession.open();
      // The request must contain a params child; its codreg attribute selects the region whose
      // margin rows are listed.
      final Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
      final BigDecimal codreg = XMLUtils.getAttributeAsBigDecimal(element, "codreg");

      EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
      jdbcWrapper = entityFacade.getJdbcWrapper();
      // Opened here and closed in finally only when the wrapper was obtained.
      jdbcWrapper.openSession();

      NativeSql nativeSql = new NativeSql(jdbcWrapper);
      // The SQL text comes from a resource loaded relative to this class, with the region code
      // bound to CODREG below.
      nativeSql.loadSql(getClass(), "queMargemDeLucroRegiao.sql");
      nativeSql.setNamedParameter("CODREG", codreg);
      ResultSet rs = nativeSql.executeQuery();

      // Each result row becomes one parceiro element, even though its attributes are product and
      // margin columns.
      Element parceiros = new Element("parceiros");
      SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
      while (rs.next())
      {
        Element parceiro = new Element("parceiro");
        // Null columns become empty attributes and other values are trimmed, so every row carries
        // all five attributes; DTVIGOR is instead formatted as day/month/four-digit year.
        parceiro.setAttribute("CODPROD", rs.getObject("CODPROD") == null ? "" : rs.getString("CODPROD").trim());
        parceiro.setAttribute("DESCRPROD", rs.getObject("DESCRPROD") == null ? "" : rs.getString("DESCRPROD").trim());
        parceiro.setAttribute("PERCDESC", rs.getObject("PERCDESC") == null ? "" : rs.getString("PERCDESC").trim());
        parceiro.setAttribute("MARGLUCRO", rs.getObject("MARGLUCRO") == null ? "" : rs.getString("MARGLUCRO").trim());
        parceiro.setAttribute("DTVIGOR", rs.getObject("DTVIGOR") == null ? "" : sdf.format(rs.getTimestamp("DTVIGOR")));
        parceiros.addContent(parceiro);
      }
      // The list is attached only after every row is read, so an error in the loop adds nothing to
      // the body.
      ctx.getBodyElement().addContent(parceiros);
      rs.close();
    } catch (Exception e)
    {
      MGEModelException.throwMe(e);
    } finally
    {
      if (jdbcWrapper != null)
        jdbcWrapper.closeSession();
      JapeSession.close(hnd);
    }

  }

  /**
   * Vincula uma tabela com a região principal.
   * 
   * @param ctx
   * @throws Exception
   */
  public void vinculaTabelaRegiao(final ServiceContext ctx) throws Exception
  {
    NativeSql nativeSql = null;
    JdbcWrapper jdbcWrapper = null;

    try
    {
      EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
      jdbcWrapper = entityFacade.getJdbcWrapper();
      jdbcWrapper.openSession();

      final JsonObject requestBody = ctx.getJsonRequestBody();
      final BigDecimal codTab = JsonUtils.getBigDecimal(requestBody, "CODTAB");
      final BigDecimal codReg = JsonUtils.getBigDecimal(requestBody, "CODREG");
      final boolean isInsert = JsonUtils.getBoolean(requestBody, "IS_INSERT");
      final BigDecimal codRegSelecionado = JsonUtils.getBigDecimal(requestBody, "CODREG_SELECIONADO");

      nativeSql = new NativeSql(jdbcWrapper);

      // When editing an existing link, the previously selected region's CODTAB is cleared first
      // and then the new region is set. Example: table 5 moving from region 10 to region 20 leaves
      // region 10 with CODTAB null and region 20 with 5; if both region codes are equal, the
      // second update restores the table.
      if (!isInsert)
      {
        NativeSql nativeSqlUpdate = new NativeSql(jdbcWrapper);
        nativeSqlUpdate.appendSql("UPDATE TSIREG SET CODTAB = NULL WHERE CODREG = :CODREG");
        nativeSqlUpdate.setNamedParameter("CODREG", codRegSelecionado);
        nativeSqlUpdate.executeUpdate();
      }

      // On insert only this update runs, overwriting whatever table region CODREG held.
      nativeSql.appendSql("UPDATE TSIREG SET CODTAB = :CODTAB WHERE CODREG = :CODREG");
      nativeSql.setNamedParameter("CODTAB", codTab);
      nativeSql.setNamedParameter("CODREG", codReg);
      nativeSql.executeUpdate();

    } finally
    {
      NativeSql.releaseResources(nativeSql);
    }

  }

  /**
   * Remove o vínculo da tabela com a região principal.
   * 
   * @param ctx
   * @throws Exception
   */
  public void removeTabelaVinculada(final ServiceContext ctx) throws Exception
  {
    NativeSql nativeSql = null;
    JdbcWrapper jdbcWrapper = null;

    try
    {
      EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
      jdbcWrapper = entityFacade.getJdbcWrapper();
      jdbcWrapper.openSession();

      final JsonObject requestBody = ctx.getJsonRequestBody();
      final BigDecimal codTab = JsonUtils.getBigDecimal(requestBody, "CODTAB");
      final BigDecimal codReg = JsonUtils.getBigDecimal(requestBody, "CODREG");

      nativeSql = new NativeSql(jdbcWrapper);

      // Clears the link for region CODREG whatever table it held; the WHERE clause filters on the
      // region alone.
      nativeSql.appendSql("UPDATE TSIREG SET CODTAB = NULL WHERE CODREG = :CODREG");
      nativeSql.setNamedParameter("CODTAB", codTab);
      nativeSql.setNamedParameter("CODREG", codReg);
      nativeSql.executeUpdate();

    } finally
    {
      NativeSql.releaseResources(nativeSql);
    }

  }

  /**
   * Verifica se a tabela já está vinculada à região informada.
   * 
   * @param ctx
   * @throws Exception
   */
  public void existeTabelaVinculada(final ServiceContext ctx) throws Exception
  {
    JdbcWrapper jdbcWrapper = null;

    try
    {
      EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
      jdbcWrapper = entityFacade.getJdbcWrapper();
      jdbcWrapper.openSession();

      final JsonObject requestBody = ctx.getJsonRequestBody();
      final BigDecimal codTab = JsonUtils.getBigDecimal(requestBody, "CODTAB");
      final BigDecimal codReg = JsonUtils.getBigDecimal(requestBody, "CODREG");

      // Counts rows matching both region and table, so the flag below is true only when this exact
      // pair is already linked.
      final BigDecimal qtdReg = NativeSql.getBigDecimal("COUNT(*)", "TSIREG", "CODREG = ? AND CODTAB = ?", new Object[]
      { codReg, codTab });
      // Reads the region's current table separately so the client can name it even when it differs
      // from the requested one.
      final BigDecimal codTabVinculado = NativeSql.getBigDecimal("CODTAB", "TSIREG", "CODREG = ?", codReg);

      String nomeTabelaVinculada = null;

      // NOMETAB is looked up in TGFNTA only when the region has a table; otherwise the name
      // property stays null.
      if (codTabVinculado != null)
        nomeTabelaVinculada = NativeSql.getString("NOMETAB", "TGFNTA", "CODTAB = ?", codTabVinculado);

      JsonObject jsonResponse = new JsonObject();
      jsonResponse.addProperty("CODTAB_VINCULADO", codTabVinculado);
      // Example: region 3 is linked to table 7; a request for table 7 gives count 1 and true,
      // while a request for table 8 gives false with CODTAB_VINCULADO 7 and that table's NOMETAB.
      jsonResponse.addProperty("EXISTE_JA_VINCULADA", qtdReg.compareTo(BigDecimal.ZERO) == 1);
      jsonResponse.addProperty("NOME_TABELA_VINCULADA", nomeTabelaVinculada);
      ctx.setJsonResponse(jsonResponse);

    } finally
    {
      JdbcWrapper.closeSession(jdbcWrapper);
    }

  }

  /**
   * The lifecycle callbacks do nothing because the bean keeps no state besides the context.
   */
  public void ejbActivate() throws javax.ejb.EJBException, java.rmi.RemoteException
  {
  }

  public void ejbPassivate() throws javax.ejb.EJBException, java.rmi.RemoteException
  {
  }

  public void ejbRemove() throws javax.ejb.EJBException, java.rmi.RemoteException
  {

  }

  public void setSessionContext(javax.ejb.SessionContext ctx) throws javax.ejb.EJBException, java.rmi.RemoteException
  {
    context = ctx;
  }

}
