/*
 * Builds a Certificado for a CNPJ from the certificate register. It finds the register entry whose
 * cnpj attribute matches, fills in the file name, password, validity and issuer details from the
 * signer bound to that CNPJ, and reads the certificate bytes either from database storage or from
 * the configured certificates directory. getCertificadoValido wraps this and returns an empty
 * Certificado when the certificate fails its check or its validity end has passed.
 */
package br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.helper;

import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.Certificado;
import br.com.meldaria.nfe.AssinadorNFe;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.ServerConfig;
import br.com.meldaria.nfe.io.FileInputStream;
import br.com.meldaria.nfe.io.FilePfx;
import br.com.meldaria.nfe.io.IODbUtils;
import br.com.meldaria.nfe.util.CertificationRegister;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collection;

import org.apache.commons.io.IOUtils;
import org.jdom.Element;

public class CertificadoHelper {

    /**
     * Compares against the local clock. A certificate valid until 10:00 is still returned at
     * exactly 10:00, since only a time strictly after the end rejects it; the start of validity is
     * not checked.
     */
    public static Certificado getCertificadoValido(String cnpjCertificado) throws Exception {
        LocalDateTime dataAtual = LocalDateTime.now();
        Certificado certificado = getCertificado(cnpjCertificado);

        if (!certificado.isEmpty() && !dataAtual.isAfter(certificado.getValidadeFinal())) {
            return certificado;
        } else {
            return new Certificado();
        }
    }

    private static Certificado getCertificado(String cnpjCertificado) throws Exception {
        Certificado certificadoModel = new Certificado();
		Collection<Element> certificados = CertificationRegister.getInstance().carregarCertificadosElement();

        for (Element certificado : certificados) {
            // Only the first entry whose cnpj is exactly equal is used; the break below ends the
            // scan.
            if (certificado.getAttributeValue("cnpj").equals(cnpjCertificado)) {
                certificadoModel.setCnpj(cnpjCertificado);
                certificadoModel.setNomeArquivo(certificado.getAttributeValue("filename"));
                certificadoModel.setSenha(certificado.getAttributeValue("passw"));

                AssinadorNFe assinadorNFe = AssinadorNFe.getInstance(certificado.getAttributeValue("cnpj"));

                // Validity bounds come from the X.509 notBefore and notAfter, converted to
                // LocalDateTime in the JVM default zone, the same zone LocalDateTime.now uses in
                // getCertificadoValido.
                certificadoModel.setValidadeInicial(assinadorNFe.getX509Certificate().getNotBefore()
                        .toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime());
                certificadoModel.setValidadeFinal(assinadorNFe.getX509Certificate().getNotAfter()
                        .toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime());
                certificadoModel.setNome(assinadorNFe.getCommonName());
                certificadoModel.setEmissor(assinadorNFe.getIssuerName());
                certificadoModel.setCidadeEmissao(assinadorNFe.getLocalityName());
                certificadoModel.setEstadoEmissao(assinadorNFe.getStateOrProvinceName());

                FilePfx file = getFile(certificadoModel.getNomeArquivo());
                byte[] certificadoData = null;
                // Boolean.getBoolean is true only when the system property sannfe.db_fs equals
                // "true", ignoring case. In that case the bytes come from database storage;
                // otherwise the file is copied through a stream that try-with-resources closes.
                if (Boolean.getBoolean("sannfe.db_fs")) {
                    certificadoData = IODbUtils.getInstance().getContentFile(file);
                } else {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    try (FileInputStream in = new FileInputStream(file)) {
                        IOUtils.copy(in, baos);
                    }
                    certificadoData = baos.toByteArray();
                }

                certificadoModel.setCertificado(certificadoData);

                break;
            }
        }

        // When no entry matched, this is the freshly constructed Certificado with nothing set.
        return certificadoModel;
    }

    private static FilePfx getFile(String nameFile) throws Exception {
        File configDir = SanNFe.getInstance().getConfigDir();
        String dirCert = ServerConfig.getInstance().getDiretorioCertificados();

        // Joins the certificates directory and the file name with a slash, relative to the
        // configuration directory; for example, directory certs and file a.pfx give certs/a.pfx.
        FilePfx fileCert = new FilePfx(configDir, dirCert + "/" + nameFile);
        return fileCert;
    }
}
