/*
 * Looks up a user's photo by login name and returns it Base64-encoded in the reply. The query runs
 * through the JDBC wrapper of EntityFacadeFactory.getDWFFacade(). The result set and then the
 * JapeSession are closed in finally.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.XMLUtils;

import java.sql.Blob;
import java.sql.ResultSet;

import javax.ejb.SessionBean;

import org.jdom.Element;

public class FotoUsuarioSpBean extends BaseSPBean implements SessionBean {
	public void getFotoUsuario(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		ResultSet rs = null;
		try {
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			// The name is uppercased before the query, so username="admin" is matched against
			// NOMEUSU ADMIN.
			String nomeUsuario = XMLUtils.getRequiredAttributeAsString(paramsElem, "username").toUpperCase();

			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT FOTO FROM TSIUSU WHERE NOMEUSU = :NOMEUSU");
			sql.setNamedParameter("NOMEUSU", nomeUsuario);
			Element root = new Element("root");
			rs = sql.executeQuery();
			
			// Only the first matching row is read. With no row the reply holds an empty root, and
			// with a null FOTO it holds an empty foto element.
			if (rs.next()) {
				Element foto = new Element("foto");
				Blob blob = rs.getBlob("FOTO");
				if (blob != null) {
					// JDBC blob positions start at 1, so this reads the whole photo from its first
					// byte.
					byte[] blobAsBytes = blob.getBytes(1L, (int)blob.length());
					XMLUtils.addContentElement(foto, "foto", Base64Impl.encode(blobAsBytes));
				}
				root.addContent(foto);
			}

			ctx.getBodyElement().addContent(root);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			
			JapeSession.close(hnd);
		}
	}
}
