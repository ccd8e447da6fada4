/*
 * Holds the IPI block of a product group: entry and exit CST codes, the IPI rate, and the codenq
 * and ex codes. GrupoImendes keeps one instance, which is filled through the plain setters.
 */
package br.com.meldaria.modelcore.comercial.impostos.integracao.imendes.response;

import br.com.meldaria.modelcore.comercial.impostos.integracao.imendes.ImendesMetadata;
import br.com.meldaria.modelcore.comercial.impostos.integracao.imendes.ImendesType;

/**Retorna dados de IPI dos produtos
 */
public class IpiImendes {
	
	/**
	 * CSTs are two-character text, so a value with a leading zero such as 01 stays intact.
	 */
	@ImendesMetadata(name = "cstEnt", descr = "CST de Entrada do IPI", size = 2)
	private String cstEnt;
	
	@ImendesMetadata(name = "cstSai", descr = "CST de Sa\u00c3\u00adda do IPI", size = 2)
	private String cstSai;
	
	/**
	 * Primitive double, so a missing key leaves 0.0 and cannot be told apart from a real zero
	 * rate; the size of 3 in the metadata is not enforced here.
	 */
	@ImendesMetadata(name = "aliqipi", descr = "Al\u00c3\u00adquota de IPI", type = ImendesType.Numerico, size = 3)
	private double aliqipi;
	
	@ImendesMetadata(name = "codenq", descr = "C\u00c3\u00b3digo do Enquadramento", size = 3)
	private String codenq;
	
	@ImendesMetadata(name = "ex", descr = "Exce\u00c3\u00a7\u00c3\u00a3o", size = 2)
	private String ex;
	
	public IpiImendes() {
		super();
	}

	public String getCstEnt() {
		return cstEnt;
	}

	public void setCstEnt(String cstEnt) {
		this.cstEnt = cstEnt;
	}

	public String getCstSai() {
		return cstSai;
	}

	public void setCstSai(String cstSai) {
		this.cstSai = cstSai;
	}

	public double getAliqipi() {
		return aliqipi;
	}

	public void setAliqipi(double aliqipi) {
		this.aliqipi = aliqipi;
	}

	public String getCodenq() {
		return codenq;
	}

	public void setCodenq(String codenq) {
		this.codenq = codenq;
	}

	public String getEx() {
		return ex;
	}

	public void setEx(String ex) {
		this.ex = ex;
	}
}
