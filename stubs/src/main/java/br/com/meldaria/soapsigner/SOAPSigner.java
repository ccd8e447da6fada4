// Stand-in for br.com.meldaria.soapsigner.SOAPSigner, the signing of SOAP messages with the company's
// certificate for government web services. Signing services are not available here: every signing is refused.
package br.com.meldaria.soapsigner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class SOAPSigner {

    private final String certificatePath;

    public SOAPSigner(String certificatePath, String password) {
        this.certificatePath = certificatePath;
    }

    public ByteArrayOutputStream signSoapMessage(InputStream message) {
        throw new UnsupportedOperationException("Assinatura de mensagens SOAP indisponível neste ambiente (certificado "
                + certificatePath + ").");
    }
}
