/*
 * Web service that returns a user's photo as Base64 text. It reads the required username attribute
 * from the params element of the request, uppercases it, and selects the FOTO blob from TSIUSU by
 * NOMEUSU. The response always gets a root element holding a foto element. That element only gets
 * a nested foto child with the encoded bytes when a row is found and its blob is non-null, so an
 * unknown user or a missing photo yields an empty foto element. Exceptions are rethrown through
 * MGEModelException, and the result set and session are closed in finally.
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
            // The name is uppercased before comparison, so "admin" is searched as "ADMIN".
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
            Element foto = new Element("foto");
            if (rs.next()) {
                Blob blob = rs.getBlob("FOTO");
                if (blob != null) {
                    // Blob positions start at 1, so this reads the whole blob into a single array;
                    // the long length is cast to int.
                    byte [] blobAsBytes = blob.getBytes(1, (int)blob.length());
                    XMLUtils.addContentElement(foto, "foto", Base64Impl.encode(blobAsBytes));
                }
            }
            root.addContent(foto);
            
            ctx.getBodyElement().addContent(root);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcUtils.closeResultSet(rs);
            JapeSession.close(hnd);
        }
    }
}
