/*
 * Carries the state of one verba operation: the verba VO plus the contact, company,
 * company-financial and e-mail template VOs reached from it. It also holds financial entries, SMTP
 * code, attachment, agreement stream, content bytes, foreign keys, entity and element names, and a
 * response XML element. The VO constructor fills the related VOs through the verba's relations.
 * The financial entries, foreign keys, message element and entity name are created or defaulted by
 * their getters, so those getters never return null. getTotalFinanceirosVerba sums VLRDESDOB over
 * the financial entries.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.BigDecimalUtil;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

public class GestaoVerbaParams {
 
	private DynamicVO verbaVO;
	private DynamicVO contatoVO;
	private DynamicVO empresaVO;
	private DynamicVO empresaFinVO;
	private DynamicVO modeloEmailVO;
	private DynamicVO AnexoVO;
	/**
	 * These two fields have package visibility, so same-package code can read them directly and
	 * see null before their getters create them.
	 */
	Collection<DynamicVO> financeirosVerbaVO;
	Map<String,String> fks;
	private BigDecimal codSmtp;
	private InputStream inputAcordoVerbaPadrao;
	private byte[] conteudo;
	private Element mensagemRetorno;
	private String entityName;
	private String elemName;
	public GestaoVerbaParams() {
		
	}

	/**
	 * A null VO leaves every field null. The company-financial VO is read only when the company
	 * relation is present.
	 */
	public GestaoVerbaParams(DynamicVO verbaVO) {
		
		if(verbaVO != null) {
			setVerbaVO(verbaVO);
			setContatoVO(verbaVO.asDymamicVO("Contato"));
			setEmpresaVO(verbaVO.asDymamicVO("Empresa"));
			if(getEmpresaVO() != null) {
				setEmpresaFinVO(getEmpresaVO().asDymamicVO("EmpresaFinanceiro"));
			}
			setModeloEmailVO(verbaVO.asDymamicVO("ModeloEmail"));
		}
	}

	/**
	 * Reads the field directly rather than through the getter, so with no entries it returns zero
	 * without creating the list. A null VLRDESDOB counts as zero, so entries of 100, null and 50
	 * total 150.
	 */
	public BigDecimal getTotalFinanceirosVerba(){
		BigDecimal totalFinanceiros=BigDecimal.ZERO;
		 
		if(financeirosVerbaVO  != null){
		for(DynamicVO financeiroVerba : financeirosVerbaVO){
			totalFinanceiros=totalFinanceiros.add(BigDecimalUtil.getValueOrZero( financeiroVerba.asBigDecimal("VLRDESDOB")));
		}
		}
		return totalFinanceiros;
	}

	public DynamicVO getEmpresaFinVO() {
		return empresaFinVO;
	}

	public void setEmpresaFinVO(DynamicVO empresaFinVO) {
		this.empresaFinVO = empresaFinVO;
	}

	public Element getMensagemRetorno() {
		// The element, named "mensagem", is created on first request. Later calls return that same
		// element, so content added by one caller is seen by the next.
		if (mensagemRetorno == null) {
			mensagemRetorno = new Element("mensagem");
		}
		return mensagemRetorno;
	}

	public DynamicVO getAnexoVO() {
		return AnexoVO;
	}

	public void setAnexoVO(DynamicVO anexoVO) {
		AnexoVO = anexoVO;
	}

	public void setMensagemRetorno(Element mensagemRetorno) {
		this.mensagemRetorno = mensagemRetorno;
	}

	public InputStream getInputAcordoVerbaPadrao() {
		return inputAcordoVerbaPadrao;
	}

	public void setInputAcordoVerbaPadrao(InputStream inputAcordoVerbaPadrao) {
		this.inputAcordoVerbaPadrao = inputAcordoVerbaPadrao;
	}

	public BigDecimal getCodSmtp() {
		return codSmtp;
	}

	public void setCodSmtp(BigDecimal codSmtp) {
		this.codSmtp = codSmtp;
	}

	public DynamicVO getVerbaVO() {
		return verbaVO;
	}

	public void setVerbaVO(DynamicVO verbaVO) {
		this.verbaVO = verbaVO;
	}

	public DynamicVO getContatoVO() {
		return contatoVO;
	}

	public void setContatoVO(DynamicVO contatoVO) {
		this.contatoVO = contatoVO;
	}

	public DynamicVO getEmpresaVO() {
		return empresaVO;
	}

	public void setEmpresaVO(DynamicVO empresaVO) {
		this.empresaVO = empresaVO;
	}

	public DynamicVO getModeloEmailVO() {
		return modeloEmailVO;
	}

	public void setModeloEmailVO(DynamicVO modeloEmailVO) {
		this.modeloEmailVO = modeloEmailVO;
	}

	public Collection<DynamicVO> getFinanceirosVerbaVO() {
		// The list is created empty on first call and kept, so callers can add entries straight to
		// the returned collection.
		if(financeirosVerbaVO == null) {
			financeirosVerbaVO = new ArrayList<DynamicVO>();
		}
		return financeirosVerbaVO;
	}

	public void setFinanceirosVerbaVO(Collection<DynamicVO> financeirosVerbaVO) {
		this.financeirosVerbaVO = financeirosVerbaVO;
	}
	
	public byte[] getConteudo() {
		return conteudo;
	}

	public void setConteudo(byte[] conteudo) {
		this.conteudo = conteudo;
	}
	
	public Map<String, String> getFks() {
		// The map is created empty on first call and kept, so entries put into the returned map
		// persist on this object.
		if(fks == null) {
			fks = new HashMap<String, String>();
		}
		return fks;
	}

	public void setFks(Map<String, String> fks) {
		this.fks = fks;
	}

	public String getEntityName() {
		// A null name reads as an empty string, so callers can compare or concatenate it without a
		// null check.
		return entityName==null ? "" : entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getElemName() {
		return elemName;
	}

	public void setElemName(String elemName) {
		this.elemName = elemName;
	}

}
