/*
 * Static helpers for the Reinf web service. They load certificates and load the bundled config and
 * XSD files as classpath resources. They also parse timestamps and list network interface hardware
 * addresses.
 */
package br.com.meldaria.modelcore.reinf.webservice;

import br.com.meldaria.modelcore.reinf.templates.TemplateConstants;
import br.com.meldaria.nfe.util.Certificado;
import br.com.meldaria.nfe.util.CertificationRegister;

import com.meldaria.util.XMLUtils;

import java.net.NetworkInterface;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;

import org.jdom.Document;
import org.jdom.Element;

public class SanReinfUtils {
	
	private static String CONFIG = "config/config.xml";

	/**
	 * The argument is not read; the result comes from CertificationRegister.
	 */
	public static Collection<Certificado> parseListCertificados(
			Collection<Element> certificados) throws Exception {

		return CertificationRegister.getInstance().carregarCertificados();

	}

	public static Element carregarArquivoConfig() throws Exception {
		// A relative path is resolved against the package of TemplateConstants by
		// Class.getResourceAsStream.
		Document doc = XMLUtils
				.buildDocumentFromStream(TemplateConstants.class.getResourceAsStream(CONFIG));
		return doc.detachRootElement();
	}

	public static URL findXsd(String dirName, String fileName)
			throws URISyntaxException {
		// dirName and fileName are joined with no separator, so dirName must end with one; a
		// missing resource throws IllegalArgumentException.
		URL urlXSD = TemplateConstants.class.getResource(dirName
				.concat(fileName));

		if (urlXSD == null) {
			throw new IllegalArgumentException(String.format(
					"Arquivo xsd %s em %s não encontrado.", fileName, dirName));
		}

		return urlXSD;
	}
	
	public static Timestamp converterStringToTimeStamp(String data) {

		Timestamp timestamp = null;
		String dataTemp = data;
		
		// Replacing T lets input with a T between date and time parse with the pattern below; data
		// must not be null.
		if(data.contains("T")){dataTemp = data.replace("T", " ");}

		// On any parse failure the method returns null instead of throwing.
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
			Date parsedDate = dateFormat.parse(dataTemp);
			timestamp =  new Timestamp(parsedDate.getTime());

		} catch (Exception e) { //this generic but you can control another types of exception
			e.getMessage();
			e.getStackTrace();
		}		
		return timestamp;
	}

	public static boolean isConnection() {
        return true;
    }
	
	/**
	 * Lista os endereços MAC das interfaces de rede ativas e não virtuais,
	 * separados por ';'.
	 */
	public static String getInetMacs() throws Exception {

		StringBuilder buf = new StringBuilder();
		Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

		while (interfaces.hasMoreElements()) {

			NetworkInterface ni = interfaces.nextElement();

			// Only interfaces that are up and not virtual are listed; a ';' is added whenever the
			// enumeration has more interfaces left.
			if (ni.isUp() && !ni.isVirtual()) {
				buf.append(toHex(ni.getHardwareAddress()));

				if (interfaces.hasMoreElements()) {
					buf.append(';');
				}
			}
		}
		return buf.toString();
	}

	public static String toHex(byte[] mac) {

		// Null, as for interfaces without a hardware address, gives [nc].
		if (mac == null)
			return "[nc]";

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mac.length; i++) {
			// Each byte becomes two upper-case hex digits with '-' between bytes, so bytes 0x0A
			// and 0xFF give 0A-FF.
			sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
		}

		return sb.toString();
	}
}
