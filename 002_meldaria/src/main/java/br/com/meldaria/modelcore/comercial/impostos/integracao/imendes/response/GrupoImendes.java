/*
 * Holds one group of the grouped product data in a tax response: its code, NCM, CEST, medicine
 * list and type flags, ANP code, the nested PIS/COFINS and IPI blocks, the EAN and internal codes
 * listed for it, and its ICMS rules. ImendesResponse keeps a list of these groups. Each ICMS rule
 * entry wraps a list of per-UF rules.
 */
package br.com.meldaria.modelcore.comercial.impostos.integracao.imendes.response;

import br.com.meldaria.modelcore.comercial.impostos.integracao.imendes.ImendesMetadata;
import br.com.meldaria.modelcore.comercial.impostos.integracao.imendes.ImendesType;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**Retorna dados agrupados dos produtos da integração
 */
public class GrupoImendes {
	

	@ImendesMetadata(name = "codigo", descr = "Identifica\u00c3\u00a7\u00c3\u00a3o do Grupo", size = 20)
	private String codigo;
	
	@ImendesMetadata(name = "ncm", descr = "NCM do produto", size = 9)
	private String nCM;
	
	/**
	 * Same pattern as nCM: the key CEST comes from the annotation on getcEST. The value is kept as
	 * text because it arrives with its dotted mask, as the example in obs shows.
	 */
	@ImendesMetadata(name = "cest" , descr = "C\u00c3\u00b3digo da Substitui\u00c3\u00a7\u00c3\u00a3o Tribut\u00c3\u00a1ria" , size = 1, type = ImendesType.Lista, obs = "Retornado COM m\u00c3\u00a1scara. Exemplo: 17.053.01")
	private String cEST;
	
	@ImendesMetadata(name = "lista", descr = "Lista Medicamento", size = 1, type = ImendesType.Lista, obs = "P=Positiva,\r\n" + 
			"N=Negativa,\r\n" + 
			"U=Neutra,\r\n" + 
			"O=Outros ou se for vazio n\u00c3\u00a3o se trata de um medicamento")
	private String lista;
	
	@ImendesMetadata(name = "tipo", descr = "Tipo Medicamento", size = 1, type = ImendesType.Lista, obs = "P=Refer\u00c3\u00aancia,\r\n" + 
			"G=Gen\u00c3\u00a9rico,\r\n" + 
			"S=Similar,\r\n" + 
			"O=Outros ou se for vazio n\u00c3\u00a3o se trata de um medicamento")
	private String tipo;
	
	@ImendesMetadata(name = "codANP", descr = "C\u00c3\u00b3digo ANP (Postos)", size = 10, obs = "S\u00c3\u00b3 ser\u00c3\u00a1 retornado se parceiro/software house tiver comportamento ativado.")
	private String codAnp;
	
	/**
	 * Nested object with no metadata; it stays null when the response carries no such block, so
	 * callers must check it before reading its rates.
	 */
	private PisCofinsImendes pisCofins;
	
	private IpiImendes iPI;
	
	/**
	 * Two separate lists of codes; nothing in this class ties an index in one list to the same
	 * index in the other.
	 */
	private List<String> prodEan;
	private List<String> prodCodInterno;
	
	/**
	 * Each element holds a list of per-UF ICMS rules; the capitalised field name does not change
	 * the accessor names, which stay getRegras and setRegras.
	 */
	private List<RegrasICMSImendes> Regras;

	public GrupoImendes() {
		super();
	}

	public String getCodigo() {
		return codigo;
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}

	@JsonProperty("NCM")
	public String getnCM() {
		return nCM;
	}

	public void setnCM(String nCM) {
		this.nCM = nCM;
	}

	@JsonProperty("CEST")
	public String getcEST() {
		return cEST;
	}

	public void setcEST(String cEST) {
		this.cEST = cEST;
	}

	public String getLista() {
		return lista;
	}

	public void setLista(String lista) {
		this.lista = lista;
	}

	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public String getCodAnp() {
		return codAnp;
	}

	public void setCodAnp(String codAnp) {
		this.codAnp = codAnp;
	}

	public PisCofinsImendes getPisCofins() {
		return pisCofins;
	}

	public void setPisCofins(PisCofinsImendes pisCofins) {
		this.pisCofins = pisCofins;
	}

	@JsonProperty("IPI")
	public IpiImendes getiPI() {
		return iPI;
	}

	public void setiPI(IpiImendes iPI) {
		this.iPI = iPI;
	}

	public List<RegrasICMSImendes> getRegras() {
		return Regras;
	}

	public void setRegras(List<RegrasICMSImendes> regras) {
		Regras = regras;
	}

	@JsonProperty("prodEan")
	public List<String> getProdEan() {
		return prodEan;
	}

	public void setProdEan(List<String> prodEan) {
		this.prodEan = prodEan;
	}

	@JsonProperty("prodCodInterno")
	public List<String> getProdCodInterno() {
		return prodCodInterno;
	}

	public void setProdCodInterno(List<String> prodCodInterno) {
		this.prodCodInterno = prodCodInterno;
	}



}
