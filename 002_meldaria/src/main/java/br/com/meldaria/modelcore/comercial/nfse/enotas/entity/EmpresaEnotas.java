package br.com.meldaria.modelcore.comercial.nfse.enotas.entity;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.enuns.RegimeEspecial;

/**
 * A company as registered in the NFS-e service. The id is the service's own, kept in the company's
 * EMPIDENOTAS column; a company built from a record has none until it is registered. The fields are
 * those that a company change (TGFACE type E or L) sends again: register data, special tax regime,
 * the provider access of the NFS-e settings, the address and the national NFS-e metadata.
 */
public class EmpresaEnotas {

	private String id;
	private String cnpj;
	private String razaoSocial;
	private String nomeFantasia;
	private String inscricaoMunicipal;
	private String regimeEspecialTributacao;
	/**
	 * Null when not sent: only the national NFS-e sends it.
	 */
	private Boolean mei;
	private EnderecoEnotas endereco;
	private MetadadosENotas metadados;
	private ConfiguracaoNFSeEnotas configuracaoNFSe;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCnpj() {
		return cnpj;
	}

	public EnderecoEnotas getEndereco() {
		return endereco;
	}

	public void setEndereco(EnderecoEnotas endereco) {
		this.endereco = endereco;
	}

	public void setMei(Boolean mei) {
		this.mei = mei;
	}

	public MetadadosENotas getMetadados() {
		return metadados;
	}

	public void setMetadados(MetadadosENotas metadados) {
		this.metadados = metadados;
	}

	/**
	 * Reads a company (Empresa) record and its financial settings (EmpresaFinanceiro). MEI is the
	 * special tax regime of code 5.
	 */
	public static final EmpresaEnotas buildEmpresaFromVO(DynamicVO empresaVO) throws Exception {
		EmpresaEnotas empresa = new EmpresaEnotas();
		DynamicVO empresaFinanceiroVO = empresaVO.asDymamicVO("EmpresaFinanceiro");

		empresa.cnpj = empresaVO.asString("CGC");
		empresa.razaoSocial = empresaVO.asString("RAZAOSOCIAL");
		empresa.nomeFantasia = empresaVO.asString("NOMEFANTASIA");
		empresa.inscricaoMunicipal = empresaVO.asString("INSCMUN");
		empresa.regimeEspecialTributacao = empresaFinanceiroVO.asString("REGIMEESPTRIBISS");
		empresa.mei = RegimeEspecial.MEI.getCodigo().equals(empresa.regimeEspecialTributacao);
		empresa.endereco = EnderecoEnotas.buildFromVO(empresaVO);
		empresa.metadados = MetadadosENotas.buildFromVO(empresaFinanceiroVO);

		ConfiguracaoNFSeEnotas configuracao = new ConfiguracaoNFSeEnotas();
		configuracao.setUsuarioAcessoProvedor(empresaFinanceiroVO.asString("USUARIONFSE"));
		configuracao.setSenhaAcessoProvedor(empresaFinanceiroVO.asString("SENHANFSE"));
		configuracao.setTokenAcessoProvedor(empresaFinanceiroVO.asString("TOKENNFSE"));
		empresa.configuracaoNFSe = configuracao;

		return empresa;
	}

}
