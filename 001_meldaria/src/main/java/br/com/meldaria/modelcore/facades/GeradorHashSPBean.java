/*
 * Computes the SHA-1 of a Base64-encoded file sent in the arq element. It replies with a result
 * element whose sha1 attribute holds the digest as hex.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.XMLUtils;

import java.math.BigInteger;
import java.rmi.RemoteException;
import java.security.MessageDigest;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class GeradorHashSPBean implements SessionBean {
	private SessionContext ctx;

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void sha1(ServiceContext ctx) throws MGEModelException {
		try {
			try {
				Element arqElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "arq");

				// The algorithm name "SHA" selects SHA-1, whose 20-byte digest becomes the 40 hex
				// digits formatted below.
				MessageDigest md = MessageDigest.getInstance("SHA");

				// The text of arq is decoded as a whole before hashing, so the digest covers the
				// file bytes rather than their Base64 form.
				byte[] bytesDecodedFile = Base64Impl.decode(arqElem.getText());
				md.update(bytesDecodedFile);

				// Signum 1 keeps the digest positive. The hex is left-padded with zeros to 40
				// lowercase digits, so a digest starting with byte 0x0a keeps its leading zero.
				BigInteger hash = new BigInteger(1, md.digest());
				String sha1 = String.format("%040x", hash);

				Element result = new Element("result");
				result.setAttribute("sha1", sha1);

				ctx.getBodyElement().addContent(result);
			} catch (Exception e) {
				// Decoding or digest errors are rethrown through MGEModelException. No transaction
				// is marked for rollback here.
				MGEModelException.throwMe(e);
			}
		} catch (Throwable e) {
			throw e;
		}
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;
	}
}
