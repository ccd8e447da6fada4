package br.com.meldaria.modelcore.comercial.nfse.enotas.entity;

import br.com.meldaria.jape.vo.DynamicVO;

/**
 * Address of the company as sent to the NFS-e service, with the same keys as the taker's address
 * of the RPS (pais, uf, cidade, logradouro, numero, complemento, bairro, cep) plus the city's IBGE
 * code.
 */
public class EnderecoEnotas {

	private String pais;
	private String uf;
	private Integer codigoIbgeCidade;
	private String cidade;
	private String logradouro;
	private String numero;
	private String complemento;
	private String bairro;
	private String cep;

	public Integer getCodigoIbgeCidade() {
		return codigoIbgeCidade;
	}

	/**
	 * Reads the address of a company (Empresa) record; the IBGE code is the city's CODMUNFIS.
	 */
	public static final EnderecoEnotas buildFromVO(DynamicVO empresaVO) throws Exception {
		EnderecoEnotas endereco = new EnderecoEnotas();

		DynamicVO cidadeVO = empresaVO.asDymamicVO("Cidade");

		endereco.pais = cidadeVO.asString("UnidadeFederativa.Pais.DESCRICAO");
		endereco.uf = cidadeVO.asString("UnidadeFederativa.UF");
		endereco.codigoIbgeCidade = cidadeVO.asInt("CODMUNFIS");
		endereco.cidade = cidadeVO.asString("NOMECID");
		endereco.logradouro = empresaVO.asString("Endereco.NOMEEND");
		endereco.numero = empresaVO.asString("NUMEND");
		endereco.complemento = empresaVO.asString("COMPLEMENTO");
		endereco.bairro = empresaVO.asString("Bairro.NOMEBAI");
		endereco.cep = empresaVO.asString("CEP");

		return endereco;
	}

}
