package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.vo.DynamicVO;
import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Only nested holder types and enums live here. None of them validates, copies or converts what it
 * is given, and none declares equals or hashCode. Two instances with equal fields are therefore
 * distinct keys in a set or map.
 */
public class ApiBancosHelper {
	/**
	 * Both identifiers start as null. The beneficiary number is an Integer and the client number a
	 * String, so moving one into the other needs an explicit conversion.
	 */
	public static class ApiBoletoPix {
		private Integer numeroTituloBeneficiario;
		private String numeroTituloCliente;

		public Integer getNumeroTituloBeneficiario() {
			return numeroTituloBeneficiario;
		}

		public String getNumeroTituloCliente() {
			return numeroTituloCliente;
		}

		public void setNumeroTituloBeneficiario(final Integer numeroTituloBeneficiario) {
			this.numeroTituloBeneficiario = numeroTituloBeneficiario;
		}

		public void setNumeroTituloCliente(final String numeroTituloCliente) {
			this.numeroTituloCliente = numeroTituloCliente;
		}
	}

	public static class ApiBoletoCancela {
		private Integer idapibanco;
		private Integer numeroTituloBeneficiario;
		private String numeroTituloCliente;
		private String statusEnvio;
		private String tipoEnvio;
		private Integer idHba;
		private String vendaMais;


		public Integer getIdapibanco() {
			return idapibanco;
		}

		public void setIdapibanco(Integer idapibanco) {
			this.idapibanco = idapibanco;
		}

		public String getNumeroTituloCliente() {
			return numeroTituloCliente;
		}

		public void setNumeroTituloCliente(String numeroTituloCliente) {
			this.numeroTituloCliente = numeroTituloCliente;
		}

		public Integer getNumeroTituloBeneficiario() {
			return numeroTituloBeneficiario;
		}

		public void setNumeroTituloBeneficiario(Integer numeroTituloBeneficiario) {
			this.numeroTituloBeneficiario = numeroTituloBeneficiario;
		}

		public String getStatusEnvio() {
			return statusEnvio;
		}

		public void setStatusEnvio(String statusEnvio) {
			this.statusEnvio = statusEnvio;
		}

		public String getTipoEnvio() {
			return tipoEnvio;
		}

		public void setTipoEnvio(String tipoEnvio) {
			this.tipoEnvio = tipoEnvio;
		}

		public Integer getIdHba() {
			return idHba;
		}

		public void setIdHba(Integer idHba) {
			this.idHba = idHba;
		}

		public String getVendaMais() {
			return vendaMais;
		}

		public void setVendaMais(String vendaMais) {
			this.vendaMais = vendaMais;
		}
	}

	public static class BeneficiarioFinal {
		private Integer id;
		private Integer tipoInscricao;
		private String numeroInscricao;
		private String nome;

		public Integer getId() {
			return id;
		}

		public Integer getTipoInscricao() {
			return tipoInscricao;
		}

		public String getNumeroInscricao() {
			return numeroInscricao;
		}

		public String getNome() {
			return nome;
		}

		public void setId(final Integer id) {
			this.id = id;
		}

		public void setTipoInscricao(final Integer tipoInscricao) {
			this.tipoInscricao = tipoInscricao;
		}

		public void setNumeroInscricao(final String numeroInscricao) {
			this.numeroInscricao = numeroInscricao;
		}

		public void setNome(final String nome) {
			this.nome = nome;
		}
	}

	/**
	 * Percentage and fixed value are separate nullable fields. Nothing here stops both, or
	 * neither, from being set. The date is kept as text and never parsed.
	 */
	public static class Multa {
		private Integer id;
		private Integer tipo;
		private String data;
		private Integer qtdDiasMulta;
		private Double porcentagem;
		private Double valor;

		public Integer getId() {
			return this.id;
		}

		public Integer getTipo() {
			return this.tipo;
		}

		public String getData() {
			return this.data;
		}

		public Integer getQtdDiasMulta() {
			return this.qtdDiasMulta;
		}

		public Double getPorcentagem() {
			return this.porcentagem;
		}

		public Double getValor() {
			return this.valor;
		}

		public void setId(final Integer id) {
			this.id = id;
		}

		public void setTipo(final Integer tipo) {
			this.tipo = tipo;
		}

		public void setData(final String data) {
			this.data = data;
		}

		public void setQtdDiasMulta(final Integer qtdDiasMulta) {
			this.qtdDiasMulta = qtdDiasMulta;
		}

		public void setPorcentagem(final Double porcentagem) {
			this.porcentagem = porcentagem;
		}

		public void setValor(final Double valor) {
			this.valor = valor;
		}
	}

	/**
	 * This class has the same shape and null rules as Multa, with the day count named
	 * qtdDiasJuros.
	 */
	public static class JurosMora {
		private Integer id;
		private Integer tipo;
		private String data;
		private Integer qtdDiasJuros;
		private Double porcentagem;
		private Double valor;

		public Integer getId() {
			return this.id;
		}

		public Integer getTipo() {
			return this.tipo;
		}

		public String getData() {
			return this.data;
		}

		public Integer getQtdDiasJuros() {
			return this.qtdDiasJuros;
		}

		public Double getPorcentagem() {
			return this.porcentagem;
		}

		public Double getValor() {
			return this.valor;
		}

		public void setId(final Integer id) {
			this.id = id;
		}

		public void setTipo(final Integer tipo) {
			this.tipo = tipo;
		}

		public void setData(final String data) {
			this.data = data;
		}

		public void setQtdDiasJuros(final Integer qtdDiasJuros) {
			this.qtdDiasJuros = qtdDiasJuros;
		}

		public void setPorcentagem(final Double porcentagem) {
			this.porcentagem = porcentagem;
		}

		public void setValor(final Double valor) {
			this.valor = valor;
		}
	}

	/**
	 * Only an expiry date is kept, as unparsed text. Percentage and value are both optional.
	 */
	public static class Desconto {
		private Integer id;
		private Integer tipo;
		private String dataExpiracao;
		private Double porcentagem;
		private Double valor;

		public Integer getId() {
			return this.id;
		}

		public Integer getTipo() {
			return this.tipo;
		}

		public String getDataExpiracao() {
			return this.dataExpiracao;
		}

		public Double getPorcentagem() {
			return this.porcentagem;
		}

		public Double getValor() {
			return this.valor;
		}

		public void setId(final Integer id) {
			this.id = id;
		}

		public void setTipo(final Integer tipo) {
			this.tipo = tipo;
		}

		public void setDataExpiracao(final String dataExpiracao) {
			this.dataExpiracao = dataExpiracao;
		}

		public void setPorcentagem(final Double porcentagem) {
			this.porcentagem = porcentagem;
		}

		public void setValor(final Double valor) {
			this.valor = valor;
		}
	}

	/**
	 * Every field may be null. An unset tipoInscricao throws NullPointerException if it is unboxed
	 * to int.
	 */
	public static class Pagador {
		private Integer id;
		private Integer tipoInscricao;
		private String numeroInscricao;
		private String nome;
		private String endereco;
		private String cep;
		private String cidade;
		private String bairro;
		private String uf;
		private String telefone;
		private String idparceiro;

		public Integer getId() {
			return this.id;
		}

		public Integer getTipoInscricao() {
			return this.tipoInscricao;
		}

		public String getNumeroInscricao() {
			return this.numeroInscricao;
		}

		public String getNome() {
			return this.nome;
		}

		public String getEndereco() {
			return this.endereco;
		}

		public String getCep() {
			return this.cep;
		}

		public String getCidade() {
			return this.cidade;
		}

		public String getBairro() {
			return this.bairro;
		}

		public String getUf() {
			return this.uf;
		}

		public String getTelefone() {
			return this.telefone;
		}

		public String getIdparceiro() {
			return this.idparceiro;
		}

		public void setId(final Integer id) {
			this.id = id;
		}

		public void setTipoInscricao(final Integer tipoInscricao) {
			this.tipoInscricao = tipoInscricao;
		}

		public void setNumeroInscricao(final String numeroInscricao) {
			this.numeroInscricao = numeroInscricao;
		}

		public void setNome(final String nome) {
			this.nome = nome;
		}

		public void setEndereco(final String endereco) {
			this.endereco = endereco;
		}

		public void setCep(final String cep) {
			this.cep = cep;
		}

		public void setCidade(final String cidade) {
			this.cidade = cidade;
		}

		public void setBairro(final String bairro) {
			this.bairro = bairro;
		}

		public void setUf(final String uf) {
			this.uf = uf;
		}

		public void setTelefone(final String telefone) {
			this.telefone = telefone;
		}

		public void setIdparceiro(final String idparceiro) {
			this.idparceiro = idparceiro;
		}
	}

	/**
	 * The VOs and Timestamps are stored by reference. Changing them after the setter call also
	 * changes what the getters return.
	 */
	public static class BoletoBaixaAPI {
		private DynamicVO finVO;
		private DynamicVO contaVO;
		private Timestamp dtBaixa;
		private Timestamp dtConsiliacao;
		/**
		 * Amounts start as null, not zero. Calling add or compareTo on an amount that was never
		 * set throws NullPointerException.
		 */
		private BigDecimal vlrTaxa;
		private BigDecimal vlrJuro;
		private BigDecimal vlrMulta;
		private BigDecimal vlrDesconto;

		public DynamicVO getFinVO() {
			return finVO;
		}

		public void setFinVO(DynamicVO finVO) {
			this.finVO = finVO;
		}

		public DynamicVO getContaVO() {
			return contaVO;
		}

		public void setContaVO(DynamicVO contaVO) {
			this.contaVO = contaVO;
		}

		public Timestamp getDtBaixa() {
			return dtBaixa;
		}

		public void setDtBaixa(Timestamp dtBaixa) {
			this.dtBaixa = dtBaixa;
		}

		public Timestamp getDtConsiliacao() {
			return dtConsiliacao;
		}

		public void setDtConsiliacao(Timestamp dtConsiliacao) {
			this.dtConsiliacao = dtConsiliacao;
		}

		public BigDecimal getVlrTaxa() {
			return vlrTaxa;
		}

		public void setVlrTaxa(BigDecimal vlrTaxa) {
			this.vlrTaxa = vlrTaxa;
		}

		public BigDecimal getVlrJuro() {
			return vlrJuro;
		}

		public void setVlrJuro(BigDecimal vlrJuro) {
			this.vlrJuro = vlrJuro;
		}

		public BigDecimal getVlrMulta() {
			return vlrMulta;
		}

		public void setVlrMulta(BigDecimal vlrMulta) {
			this.vlrMulta = vlrMulta;
		}

		public BigDecimal getVlrDesconto() {
			return vlrDesconto;
		}

		public void setVlrDesconto(BigDecimal vlrDesconto) {
			this.vlrDesconto = vlrDesconto;
		}
	}

	public static class HistoricoBoletoResponseErro {
		private String codigo;
		private String versao;
		private String mensagem;
		private String ocorrencia;

		public String getCodigo() {
			return codigo;
		}

		public void setCodigo(String codigo) {
			this.codigo = codigo;
		}

		public String getVersao() {
			return versao;
		}

		public void setVersao(String versao) {
			this.versao = versao;
		}

		public String getMensagem() {
			return mensagem;
		}

		public void setMensagem(String mensagem) {
			this.mensagem = mensagem;
		}

		public String getOcorrencia() {
			return ocorrencia;
		}

		public void setOcorrencia(String ocorrencia) {
			this.ocorrencia = ocorrencia;
		}
	}

	public static class Parceiro {
		private String codparc;
		private String nome;

		public String getCodparc() {
			return codparc;
		}

		public void setCodparc(String codparc) {
			this.codparc = codparc;
		}

		public String getNome() {
			return nome;
		}

		public void setNome(String nome) {
			this.nome = nome;
		}
	}

	/**
	 * getTipoBase returns the constructor argument, not the position. Reordering the constants
	 * would shift ordinal() but leave the stored codes unchanged.
	 */
	public enum TIPO_BASE {
		NAO_REGISTRADA(0), TESTE(1), TREINAMENTO(2), PRODUCAO(3);
		// NAO REGISTRADA (0), TESTE (1), TREINAMENTO (2) e PRODUCAO (3)
		private Integer tipoBase;

		private TIPO_BASE(Integer tipoBase) {
			this.tipoBase = tipoBase;
		}

		public Integer getTipoBase() {
			return tipoBase;
		}
	}

	/**
	 * As with TIPO_BASE, the event code comes from the constructor argument, so it stays fixed if
	 * constants are inserted or reordered.
	 */
	public enum TIPO_EVENTO {
		EMISSAO(0), ALTERACAO(1), BAIXA_CANCELAMENTO(2), RETORNO_BANCO(3);

		private Integer tipoEvento;

		private TIPO_EVENTO(Integer tipoEvento) {
			this.tipoEvento = tipoEvento;
		}

		public Integer getTipoEvento() {
			return tipoEvento;
		}
	}

	/**
	 * These codes do not follow declaration order, so ordinal() never substitutes for getBanco.
	 * There is no reverse lookup from a code, so matching one means scanning values().
	 */
	public enum BANCO {
		BANCO_BRASIL(1), ITAU(341), SANTANDER(33);
		private Integer codBanco;

		private BANCO(Integer banco) {
			this.codBanco = banco;
		}

		/**
		 * The code is a boxed Integer, so compare it with equals. With ==, two separately boxed
		 * 341 values differ, because only -128 to 127 is cached by default. 1 and 33 happen to
		 * compare equal.
		 */
		public Integer getBanco() {
			return codBanco;
		}
	}

}
