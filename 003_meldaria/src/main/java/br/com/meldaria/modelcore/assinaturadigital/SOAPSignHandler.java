/*
 * Signs each message that reaches this JAX-WS handler, using a certificate chosen from data that
 * DigitalSignatureManager keeps in a thread-local. getSignedSOAPMessage reads the requester ID and
 * the interno value, signs a serialized copy of the message and parses the result back. The
 * thread-local must be filled on the calling thread before the service call.
 */
package br.com.meldaria.modelcore.assinaturadigital;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.dwfdata.listeners.tsi.CertificadoDigitalListener;
import br.com.meldaria.soapsigner.SOAPSigner;
import br.com.meldaria.soapsigner.util.SOAPSignerUtils;

import com.meldaria.util.Crypter;
import com.meldaria.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

public class SOAPSignHandler implements SOAPHandler<SOAPMessageContext> {
	
	
	/**
     * Default constructor. 
     */
    public SOAPSignHandler() 
    {
    }

	/**
	 * @see Handler#close(MessageContext)
	 */
	public void close(MessageContext messageContext) 
	{
	}

	/**
	 * @see Handler#handleFault(MessageContext)
	 */
	public boolean handleFault(SOAPMessageContext context) 
	{
		// Returning false stops the handler chain from processing the fault any further.
		return false;
	}

	/**
	 * @see Handler#handleMessage(MessageContext)
	 */
	public boolean handleMessage(SOAPMessageContext context) {
		try {
			context.setMessage(getSignedSOAPMessage(context));
		} catch(Exception e) {
			//Exceção eh capturada para nao interromper o fluxo.
		}
		return true;
	}

	/**
	 * @see javax.xml.ws.handler.soap.SOAPHandler#getHeaders()
	 */
	public Set<QName> getHeaders() 
	{
		return null;
	}
	
	private SOAPMessage getSignedSOAPMessage(SOAPMessageContext context) 
	{
		try {
			
			String requesterID = null; 
			String interno = null;
			
			DigitalSignatureManager.DigitalSignThreadLocal threadLocal = DigitalSignatureManager.current.get();
			
			if(threadLocal == null) {
				throw new Exception("Cannot find requesterID on ThreadLocal!");
			}
			
			requesterID = threadLocal.getRequesterID();
			interno = threadLocal.getInterno();
			
			if(StringUtils.isEmpty(requesterID) || StringUtils.isEmpty(interno)) {
				throw new Exception("RequesterID or Interno not set on ThreadLocal!");
			}
			
			// The certificate file path is the requester ID appended directly to
			// CertificadoDigitalListener.CERT_PATH; no separator is added here.
			String certFilePath = CertificadoDigitalListener.CERT_PATH + requesterID;
			
			Crypter crypter = new Crypter();
			// interno is held encrypted. Its decrypted bytes become a String in the platform
			// default charset and are passed to SOAPSigner.
			byte[] internoBytes = crypter.decrypt(interno.getBytes());
			
			SOAPSigner soapSigner = new SOAPSigner(certFilePath, new String(internoBytes));
			
			SOAPMessage soapMsg = context.getMessage();
			
			// The SOAP part is serialized to bytes because signSoapMessage reads a stream. The
			// signed bytes are then parsed into a new message with no MIME headers.
			ByteArrayOutputStream bos = SOAPSignerUtils.documentToByteArrayOS(soapMsg.getSOAPPart());
			InputStream is = new ByteArrayInputStream(bos.toByteArray());
			
			ByteArrayOutputStream signedSoapBos = soapSigner.signSoapMessage(is);
			
			is = new ByteArrayInputStream(signedSoapBos.toByteArray());
			
			return MessageFactory.newInstance().createMessage(null, is);
			
		} catch (Exception e) {
			// The exception from throwMe is caught and printed at once, so the caller receives
			// only null.
			try {
				MGEModelException.throwMe(new Exception(e.getMessage()));
			} catch(Exception e1) {
				e1.printStackTrace();
			}
			return null;
		}
		
	}

}
