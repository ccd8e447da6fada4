// Replacement for br.com.meldaria.nfe.util.CertificationRegister (the maker's NF-e library, not served by any registry).
package br.com.meldaria.nfe.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import br.com.meldaria.nfe.SanNFe;

/**
 * The certificates registered in the file "certificados.xml" of the NF-e configuration folder:
 * &lt;certificados&gt;&lt;certificado cnpj="..." filename="x.pfx" passw="(CryptUtil)" aliase="..."
 * matriz="S|N"/&gt;...&lt;/certificados&gt;. No file, no certificate.
 */
public class CertificationRegister {

	public static final String FILE_NAME = "certificados.xml";

	private static final CertificationRegister INSTANCE = new CertificationRegister();

	private CertificationRegister() {
	}

	public static CertificationRegister getInstance() {
		return INSTANCE;
	}

	public Collection<Element> carregarCertificadosElement() throws Exception {
		List<Element> ret = new ArrayList<Element>();
		File f = new File(SanNFe.getInstance().getConfigDir(), FILE_NAME);
		if (!f.isFile()) {
			return ret;
		}
		SAXBuilder b = new SAXBuilder();
		b.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = b.build(f);
		for (Object o : doc.getRootElement().getChildren("certificado")) {
			ret.add((Element) ((Element) o).clone());
		}
		return ret;
	}

	public Collection<Certificado> carregarCertificados() throws Exception {
		List<Certificado> ret = new ArrayList<Certificado>();
		for (Element e : carregarCertificadosElement()) {
			ret.add(Certificado.fromElement(e));
		}
		return ret;
	}
}
