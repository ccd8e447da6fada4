// Replacement for br.com.meldaria.nfe.util.Certificado (the maker's NF-e library, not served by any registry).
package br.com.meldaria.nfe.util;

import org.jdom.Element;

/**
 * A certificate registered in the NF-e configuration: the company's CNPJ, the PKCS#12 file (in the
 * certificates folder), its encrypted password (CryptUtil) and key alias.
 */
public class Certificado {

	private final String cnpj;
	private final String fileName;
	private final String passw;
	private final String aliase;
	private final boolean matriz;

	public Certificado(String cnpj, String fileName, String passw, String aliase, boolean matriz) {
		this.cnpj = cnpj;
		this.fileName = fileName;
		this.passw = passw;
		this.aliase = aliase;
		this.matriz = matriz;
	}

	static Certificado fromElement(Element e) {
		return new Certificado(e.getAttributeValue("cnpj"), e.getAttributeValue("filename"), e.getAttributeValue("passw"), e.getAttributeValue("aliase"),
				"S".equalsIgnoreCase(e.getAttributeValue("matriz")) || "true".equalsIgnoreCase(e.getAttributeValue("matriz")));
	}

	public String getCnpj() {
		return cnpj;
	}

	public String getFileName() {
		return fileName;
	}

	/** The encrypted password (CryptUtil.decrypt gives it in plain). */
	public String getPassw() {
		return passw;
	}

	public String getAliase() {
		return aliase;
	}

	public boolean isMatriz() {
		return matriz;
	}
}
