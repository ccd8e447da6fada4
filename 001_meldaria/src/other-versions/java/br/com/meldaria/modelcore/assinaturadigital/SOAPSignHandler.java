/*
 * JAX-WS SOAP handler that replaces each message passed to handleMessage with a digitally signed
 * copy. The signing material comes from DigitalSignatureManager's thread-local, so the calling
 * thread must set requesterID and the encrypted interno before the web service call. Signing
 * failures are registered and printed inside getSignedSOAPMessage, which then returns null, and
 * handleMessage turns that into a WebServiceException.
 */
package br.com.meldaria.modelcore.assinaturadigital;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.soapsigner.SOAPSigner;
import br.com.meldaria.soapsigner.util.SOAPSignerUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.Crypter;
import com.meldaria.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

public class SOAPSignHandler implements SOAPHandler<SOAPMessageContext> {

	@Override
	public boolean handleMessage(SOAPMessageContext context) {
		// A null result means signing failed, and throwing here stops the exchange instead of
		// sending the message unsigned.
		SOAPMessage signedSoapMessage = getSignedSOAPMessage(context);
		if (signedSoapMessage == null) {
			throw new WebServiceException("Could not sign SOAP message.");
		}
		context.setMessage(signedSoapMessage);

		return true;
	}

	@Override
	public boolean handleFault(SOAPMessageContext context) {
		// Returning false stops further fault processing along the handler chain; faults are never
		// signed.
		return false;
	}

	@Override
	public void close(MessageContext context) {

	}

	@Override
	public Set<QName> getHeaders() {
		// No header QNames are declared for this handler.
		return null;
	}

	/**
	 * The certificate file is the base directory joined with requesterID, and interno is decrypted
	 * and passed as the signer's second constructor argument. The SOAP part is serialized to
	 * bytes, signed, and parsed back into a new SOAPMessage with no MIME headers.
	 */
	private SOAPMessage getSignedSOAPMessage(SOAPMessageContext context) {
		try {
			String requesterID = null;
			String interno = null;
			DigitalSignatureManager.DigitalSignThreadLocal threadLocal = DigitalSignatureManager.current.get();
			if (threadLocal == null) {
				throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E01884", new Exception("Cannot find requesterID on ThreadLocal!"));
			} else {
				requesterID = threadLocal.getRequesterID();
				interno = threadLocal.getInterno();
			}
			if (StringUtils.isEmpty(requesterID) || StringUtils.isEmpty(interno)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01885", new Exception("RequesterID or Interno not set on ThreadLocal!"));
			}
			
			String certFilePath = DigitalSignatureManager.diretorioBaseCertificado() + requesterID;
			Crypter crypter = new Crypter();
			byte[] internoBytes = crypter.decrypt(interno.getBytes());

			SOAPSigner soapSigner = new SOAPSigner(certFilePath, new String(internoBytes));
			SOAPMessage soapMsg = context.getMessage();
			ByteArrayOutputStream bos = SOAPSignerUtils.documentToByteArrayOS(soapMsg.getSOAPPart());

			InputStream is = new ByteArrayInputStream(bos.toByteArray());
			ByteArrayOutputStream signedSoapBos = soapSigner.signSoapMessage(is);

			is = new ByteArrayInputStream(signedSoapBos.toByteArray());

			return MessageFactory.newInstance().createMessage(null, is);
		} catch (Exception e) {
			try {
				// Anything thrown by throwMe is caught just below and printed, so the method falls
				// through to return null.
				MGEModelException.throwMe((Exception)SKError.registry(TSLevel.ERROR, "CORE_E01883", new Exception(e.getMessage())));
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}

		return null;
	}
}
