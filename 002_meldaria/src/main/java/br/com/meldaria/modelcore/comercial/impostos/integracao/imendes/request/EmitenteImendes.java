/*
 * Builds the issuer part of a request from the company carried by an IntegracaoImpostosBean.
 * buildOf copies CNPJ, state registration, UF and the bean's CNAE as they are. It derives the
 * environment from the company's ambiente and both CRT and the regime label from regTrib.
 */
package br.com.meldaria.modelcore.comercial.impostos.integracao.imendes.request;

import br.com.meldaria.modelcore.facades.IntegracaoImpostosBean;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

public class EmitenteImendes {
	
	private Integer amb;
	private String cnpj;
	private Integer crt;
	private String regimeTrib;
	private String indIE;
	private String uf;
	private String cnae;
	
	public static EmitenteImendes buildOf(IntegracaoImpostosBean bean) {
		EmitenteImendes emit = new EmitenteImendes();
		emit.setAmb(emit.getAmbienteImendes(bean.getEmpresa().getAmbiente()));
		emit.setCnae(bean.getCnae());
		emit.setCnpj(bean.getEmpresa().getCgc());
		// intValue drops any fraction of regTrib; a null regTrib throws NullPointerException here
		// and on the next regime line.
		emit.setCrt(bean.getEmpresa().getRegTrib().intValue());
		emit.setIndIE(bean.getEmpresa().getInscEstad());
		// compareTo ignores scale, so 3 or 3.00 gives "LR"; any other value, such as 1, gives
		// "SN".
		emit.setRegimeTrib(bean.getEmpresa().getRegTrib().compareTo(BigDecimal.valueOf(3)) == 0 ? "LR" : "SN");
		emit.setUf(bean.getEmpresa().getUf());
		return emit;
	}
	
	/**
	 * Ambiente "1" maps to 2; null, empty or any other value, such as "2", maps to 1.
	 */
	public Integer getAmbienteImendes(String ambiente) {
		if(StringUtils.isNotEmpty(ambiente) && "1".equals(ambiente)) {
			return 2; 
		} 
		
		return 1;
	}
	
	public Integer getAmb() {
		return amb;
	}
	public void setAmb(Integer amb) {
		this.amb = amb;
	}
	public String getCnpj() {
		return cnpj;
	}
	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}
	public Integer getCrt() {
		return crt;
	}
	public void setCrt(Integer crt) {
		this.crt = crt;
	}
	public String getRegimeTrib() {
		return regimeTrib;
	}
	public void setRegimeTrib(String regimeTrib) {
		this.regimeTrib = regimeTrib;
	}
	public String getIndIE() {
		return indIE;
	}
	public void setIndIE(String indIE) {
		this.indIE = indIE;
	}
	public String getUf() {
		return uf;
	}
	public void setUf(String uf) {
		this.uf = uf;
	}
	public String getCnae() {
		return cnae;
	}
	public void setCnae(String cnae) {
		this.cnae = cnae;
	}
}
