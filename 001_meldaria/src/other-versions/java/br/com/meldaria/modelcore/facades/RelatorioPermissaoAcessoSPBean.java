/*
 * Builds two access-permission PDF reports, one from the menu resource IDs listed in the request
 * and one for a single user code. Both load a bundled SQL file and, for dialect 1, qualify
 * MONTA_PATH_CONTROLE with the connection's user name. Each row becomes a PermissaoAcesso, the
 * list is fed to a precompiled Jasper report, and the PDF is stored as an HTTP session attribute.
 * The response carries only that attribute's key, under chave/@valor.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.report.helpper.JRRelatorioPermissao;
import br.com.meldaria.modelcore.report.helpper.PermissaoAcesso;
import br.com.meldaria.modelcore.report.helpper.PermissaoAcessoDataSource;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.report.JasperFacade;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class RelatorioPermissaoAcessoSPBean implements SessionBean {


  /**
   * Receives the container SessionContext. Inside the report methods, the ServiceContext parameter
   * named ctx hides this field.
   */
  private SessionContext ctx;


    @Override
    public void ejbActivate() throws EJBException, RemoteException {}
    @Override
    public void ejbPassivate() throws EJBException, RemoteException {}
    @Override
    public void ejbRemove() throws EJBException, RemoteException {}

    /**
     * Requires at least one item child. With none, it raises the registered CORE_E01095 error
     * before any query runs.
     */
    public void permissoesItemMenu(final ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        try {
            hnd = JapeSession.open();
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbcWrapper.openSession();
            final Collection<PermissaoAcesso> permissoes = new ArrayList<PermissaoAcesso>();
            List<Element> items = ctx.getRequestBody().getChildren("item");
            if (items.isEmpty()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01095", new Exception("Selecione pelo menos um recurso!"));
            }
            final StringBuffer recursos = new StringBuffer();
            // Builds a comma-separated list of quoted IDs, doubling any single quote inside them.
            // For example, IDs A and O'B give 'A','O''B' once the trailing comma is cut. A null
            // resourceID is appended as the text null, so it becomes 'null'.
            for (final Element item : items) {
                final String resourceID = XMLUtils.getAttributeAsString(item, "resourceID");
                // escapa aspas simples, pois o valor entra direto no texto do SQL
                recursos.append("'").append(resourceID == null ? null : resourceID.replace("'", "''")).append("',");
            }
            // Drops the final comma. The list is never empty here, because the empty case threw
            // above.
            recursos.setLength(recursos.length() - 1);

            final NativeSql nativeSql = new NativeSql(jdbcWrapper);
            nativeSql.loadSql(PermissaoAcesso.class, "acessos-item-menu.sql");
            // The list is spliced into the SQL text at the $colection marker instead of being
            // bound as a parameter, which is why quotes are doubled above.
            StringUtils.replaceString("$colection", recursos.toString(), nativeSql.getSqlBuf(), true);
            nativeSql.setNamedParameter("HOJE", new Timestamp(TimeUtils.getToday()));

            // For dialect 1 only, MONTA_PATH_CONTROLE is prefixed with the connection's user name,
            // so the call resolves in that user's schema.
            if (jdbcWrapper.getDialect() == 1) {
                String owner = jdbcWrapper.getConnection().getMetaData().getUserName();
                StringUtils.replaceString("MONTA_PATH_CONTROLE", owner + ".MONTA_PATH_CONTROLE", nativeSql.getSqlBuf());
            }

            final ResultSet rset = nativeSql.executeQuery();
            while (rset.next()) {
                // Columns are read by position, so the SELECT in acessos-item-menu.sql must list
                // them in the order of the PermissaoAcesso constructor arguments.
                final PermissaoAcesso permissaoAcesso = new PermissaoAcesso(rset.getBigDecimal(1), rset.getString(2), rset.getString(3), rset.getString(4), rset.getString(5), rset.getString(6), rset.getString(7));
                permissoes.add(permissaoAcesso);
            }
            final JasperFacade compiledJF = JRRelatorioPermissao.getPermissaoItemMenu();
            // The report receives an empty parameter map; all of its data comes from the collected
            // PermissaoAcesso list.
            final byte[] pdf = compiledJF.buildPdf(new HashMap(), null, new PermissaoAcessoDataSource(permissoes));

            final SessionFile sessionFile = SessionFile.createSessionFile("Controle de Acessos", "application/pdf", pdf);
            // The generated ID suffix keeps keys from successive reports apart within one HTTP
            // session.
            final String chave = "permissoes_itemMenu_" + UIDGenerator.getNextID();
            ctx.putHttpSessionAttribute(chave, sessionFile);
            ctx.getBodyElement().addContent(new Element("chave").setAttribute("valor", chave));
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
            JapeSession.close(hnd);
        }
    }

    /**
     * Reads the required codusu attribute of the param child and binds it as CODUSU. Unlike the
     * item-menu report, rows are mapped by column name, so the column order in acessos-usuario.sql
     * does not matter.
     */
    public void permissoesUsuario(final ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        try {
            hnd = JapeSession.open();
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbcWrapper.openSession();
            final Collection<PermissaoAcesso> permissoes = new ArrayList<PermissaoAcesso>();
            final BigDecimal codusu = XMLUtils.getRequiredAttributeAsBigDecimal(ctx.getRequestBody().getChild("param"), "codusu");
            final NativeSql nativeSql = new NativeSql(jdbcWrapper);
            nativeSql.loadSql(PermissaoAcesso.class, "acessos-usuario.sql");

            // The same schema qualification as in permissoesItemMenu, applied before execution so
            // that the changed SQL text is what runs.
            if (jdbcWrapper.getDialect() == 1) {
                String owner = jdbcWrapper.getConnection().getMetaData().getUserName();
                StringUtils.replaceString("MONTA_PATH_CONTROLE", owner + ".MONTA_PATH_CONTROLE", nativeSql.getSqlBuf());
            }

            nativeSql.setNamedParameter("CODUSU", codusu);
            final ResultSet rset = nativeSql.executeQuery();
            while (rset.next()) {
                final PermissaoAcesso permissaoAcesso = new PermissaoAcesso(rset.getBigDecimal("CODUSU"), rset.getString("NOMEUSU"), rset.getString("NOMEGRUPO"), rset.getString("IDACESSO"), rset.getString("PATH"), rset.getString("ACESSO_USU"), rset.getString("ACESSO_GRU"));
                permissoes.add(permissaoAcesso);
            }
            final JasperFacade compiledJF = JRRelatorioPermissao.getPermissaoUsuario();
            final byte[] pdf = compiledJF.buildPdf(new HashMap(), null, new PermissaoAcessoDataSource(permissoes));

            final SessionFile sessionFile = SessionFile.createSessionFile("Controle de Acessos", "application/pdf", pdf);
            final String chave = "permissoes_usuario_" + UIDGenerator.getNextID();
            ctx.putHttpSessionAttribute(chave, sessionFile);
            ctx.getBodyElement().addContent(new Element("chave").setAttribute("valor", chave));
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            // Both are released whether the report succeeds or fails; any exception has already
            // been rethrown through MGEModelException in the catch above.
            JdbcWrapper.closeSession(jdbcWrapper);
            JapeSession.close(hnd);
        }
    }

    @Override
    public void setSessionContext(final SessionContext ctx) throws EJBException, RemoteException {
        this.ctx = ctx;
    }
}
