package br.com.meldaria.modelcore.helper;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Plain data types for the bank API boleto calls. The nested classes are static, so each can be
 * created without an ApiBancosHelper instance. None of them validates or copies what it is given.
 */
public class ApiBancosHelper {

	// region RESPONSES
	public static class BoletosResponse {
		/**
		 * Every field here is boxed or a String and starts as null. A getter returns null for
		 * anything never set, so "int p = r.getParceiro()" on an unset parceiro throws
		 * NullPointerException on unboxing.
		 */
		private BigDecimal numUnico;
		private BigDecimal numNota;
		private String nossoNumero;
		/**
		 * The date fields are plain Strings and no format is enforced here. Comparing or sorting
		 * them as text matches chronological order only if every producer writes the same
		 * fixed-width layout.
		 */
		private String dthVenc;
		private String dthEmissao;
		private String dthRegistro;
		private String dthBaixa;
		private BigDecimal vlrDesd;
		private BigDecimal vlrLiquido;
		private String status;
		private Integer parceiro;
		private String nomeParceiro;
		private Integer empresa;
		private String nomeEmpresa;
		/**
		 * isFin is a Boolean with three states: true, false, and null when unset. Under JavaBeans
		 * rules a boxed Boolean gets no "is" accessor, so getIsFin maps to a property named
		 * "isFin".
		 */
		private Boolean isFin;
		private String convenio;
		private Integer idapibanco;
		private String descricaoBco;
		private Integer codBco;
		/**
		 * boletoId and numUnico are BigDecimal, so compare them with compareTo. equals also
		 * compares scale, and 1 and 1.0 are not equal under it.
		 */
		private BigDecimal boletoId;
		private String nossoNumeroCompleto;

		public String getNossoNumeroCompleto() {
			return nossoNumeroCompleto;
		}

		public void setNossoNumeroCompleto(String nossoNumeroCompleto) {
			this.nossoNumeroCompleto = nossoNumeroCompleto;
		}

		public BigDecimal getNumUnico() {
			return numUnico;
		}

		public void setNumUnico(BigDecimal numUnico) {
			this.numUnico = numUnico;
		}

		public BigDecimal getNumNota() {
			return numNota;
		}

		public void setNumNota(BigDecimal numNota) {
			this.numNota = numNota;
		}

		public String getNossoNumero() {
			return nossoNumero;
		}

		public void setNossoNumero(String nossoNumero) {
			this.nossoNumero = nossoNumero;
		}

		public String getDthVenc() {
			return dthVenc;
		}

		public void setDthVenc(String dthVenc) {
			this.dthVenc = dthVenc;
		}

		public String getDthEmissao() {
			return dthEmissao;
		}

		public void setDthEmissao(String dthEmissao) {
			this.dthEmissao = dthEmissao;
		}

		public String getDthRegistro() {
			return dthRegistro;
		}

		public void setDthRegistro(String dthRegistro) {
			this.dthRegistro = dthRegistro;
		}

		public String getDthBaixa() {
			return dthBaixa;
		}

		public void setDthBaixa(String dthBaixa) {
			this.dthBaixa = dthBaixa;
		}

		public BigDecimal getVlrDesd() {
			return vlrDesd;
		}

		public void setVlrDesd(BigDecimal vlrDesd) {
			this.vlrDesd = vlrDesd;
		}

		public BigDecimal getVlrLiquido() {
			return vlrLiquido;
		}

		public void setVlrLiquido(BigDecimal vlrLiquido) {
			this.vlrLiquido = vlrLiquido;
		}

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public Integer getParceiro() {
			return parceiro;
		}

		public void setParceiro(Integer parceiro) {
			this.parceiro = parceiro;
		}

		public String getNomeParceiro() {
			return nomeParceiro;
		}

		public void setNomeParceiro(String nomeParceiro) {
			this.nomeParceiro = nomeParceiro;
		}

		public Integer getEmpresa() {
			return empresa;
		}

		public void setEmpresa(Integer empresa) {
			this.empresa = empresa;
		}

		public String getNomeEmpresa() {
			return nomeEmpresa;
		}

		public void setNomeEmpresa(String nomeEmpresa) {
			this.nomeEmpresa = nomeEmpresa;
		}

		public Boolean getIsFin() {
			return isFin;
		}

		public void setIsFin(Boolean isFin) {
			this.isFin = isFin;
		}

		public String getConvenio() {
			return convenio;
		}

		public void setConvenio(String convenio) {
			this.convenio = convenio;
		}

		public Integer getIdapibanco() {
			return idapibanco;
		}

		public void setIdapibanco(Integer idapibanco) {
			this.idapibanco = idapibanco;
		}

		public void setDescricaoBco(String descricaoBco) { this.descricaoBco = descricaoBco; }

		public String getDescricaoBco() { return descricaoBco; }

		public Integer getCodBco() { return codBco; }

		public void setCodBco(Integer codBco) { this.codBco = codBco; }

		public BigDecimal getBoletoId() {
			return boletoId;
		}

		public void setBoletoId(BigDecimal boletoId) {
			this.boletoId = boletoId;
		}
	}

	/**
	 * Boleto as exchanged with the bank API. It has only the implicit no-argument constructor.
	 * Every field starts as null, including the nested discount, interest, fine, payer and
	 * final-beneficiary objects.
	 */
	public static class ApiBoleto {
		private Integer id;
		private Integer idapibanco;
		/**
		 * numeroConvenio is an Integer here, but convenio is a String in BoletosResponse. A
		 * convenio such as "0012" becomes 12 once parsed into this field, and values above
		 * 2,147,483,647 do not fit.
		 */
		private Integer numeroConvenio;
		private Integer numeroCarteira;
		private Integer numeroVariacaoCarteira;
		private Integer codigoModalidade;
		private String dataEmissao;
		private String dataVencimento;
		/**
		 * valorOriginal and valorAbatimento are binary Doubles, unlike the BigDecimal amounts in
		 * BoletosResponse. A value such as 0.1 is stored as the nearest binary fraction.
		 * BigDecimal.valueOf(0.1) yields 0.1, while new BigDecimal(0.1) yields the long exact
		 * expansion, so choose the conversion deliberately when moving between the two.
		 */
		private Double valorOriginal;
		private Double valorAbatimento;
		private Integer quantidadeDiasProtesto;
		private Integer quantidadeDiasNegativacao;
		private Integer orgaoNegativador;
		private String indicadorAceiteTituloVencido;
		private Integer numeroDiasLimiteRecebimento;
		/**
		 * status is an Integer code here, while BoletosResponse carries status as a String.
		 * Converting between the two is left to callers.
		 */
		private Integer status;
		private String codigoAceite;
		private Integer codigoTipoTitulo;
		private String descricaoTipoTitulo;
		private String indicadorPermissaoRecebimentoParcial;
		/**
		 * numeroTituloBeneficiario is an Integer, capped at 2,147,483,647. BoletosRequest filters
		 * on BigDecimal values of the same name, and a request value above that cap has no
		 * counterpart this field can hold.
		 */
		private Integer numeroTituloBeneficiario;
		private String campoUtilizacaoBeneficiario;
		private String numeroTituloCliente;
		private String mensagemBloquetoOcorrencia;
		private String indicadorPix;
		/**
		 * The three discounts are independent references and any of them may be null. Nothing here
		 * requires the second to be set before the third.
		 */
		private Desconto desconto;
		private Desconto segundoDesconto;
		private Desconto terceiroDesconto;
		private JurosMora jurosMora;
		private Multa multa;
		private Pagador pagador;
		private BeneficiarioFinal beneficiarioFinal;
		private String statusEnvio;
		private String campoEnvio;
		private String tipoEnvio;
		private BigDecimal sequencia;
		private Integer idHba;
		private BigDecimal numNota;
		private BigDecimal idParceiro;
		private String nomeParceiro;
		private String nroDocumento;
		/**
		 * isApi, contabilizarDias and isPadraoMeldaria are boxed Booleans, so null is distinct from
		 * false. Unboxing an unset one in an if condition throws NullPointerException.
		 */
		private Boolean isApi;
		private Integer  instrucaoProtesto;
		private Integer  instrucaoNegativacao;
		private Boolean contabilizarDias;
		private String vendaMais;
		private Boolean isPadraoMeldaria;

		public Integer getId() {
			return id;
		}

		public Integer getIdapibanco() {
			return idapibanco;
		}

		public Integer getNumeroConvenio() {
			return numeroConvenio;
		}

		public Integer getNumeroCarteira() {
			return numeroCarteira;
		}

		public Integer getNumeroVariacaoCarteira() {
			return numeroVariacaoCarteira;
		}

		public Integer getCodigoModalidade() {
			return codigoModalidade;
		}

		public String getDataEmissao() {
			return dataEmissao;
		}

		public String getDataVencimento() {
			return dataVencimento;
		}

		public Double getValorOriginal() {
			return valorOriginal;
		}

		public Double getValorAbatimento() {
			return valorAbatimento;
		}

		public Integer getQuantidadeDiasProtesto() {
			return quantidadeDiasProtesto;
		}

		public Integer getQuantidadeDiasNegativacao() {
			return quantidadeDiasNegativacao;
		}

		public Integer getOrgaoNegativador() {
			return orgaoNegativador;
		}

		public String getIndicadorAceiteTituloVencido() {
			return indicadorAceiteTituloVencido;
		}

		public Integer getNumeroDiasLimiteRecebimento() {
			return numeroDiasLimiteRecebimento;
		}

		public Integer getStatus() {
			return status;
		}

		public String getCodigoAceite() {
			return codigoAceite;
		}

		public Integer getCodigoTipoTitulo() {
			return codigoTipoTitulo;
		}

		public String getDescricaoTipoTitulo() {
			return descricaoTipoTitulo;
		}

		public String getIndicadorPermissaoRecebimentoParcial() {
			return indicadorPermissaoRecebimentoParcial;
		}

		public Integer getNumeroTituloBeneficiario() {
			return numeroTituloBeneficiario;
		}

		public String getCampoUtilizacaoBeneficiario() {
			return campoUtilizacaoBeneficiario;
		}

		public String getNumeroTituloCliente() {
			return numeroTituloCliente;
		}

		public String getMensagemBloquetoOcorrencia() {
			return mensagemBloquetoOcorrencia;
		}

		public String getIndicadorPix() {
			return indicadorPix;
		}

		public Desconto getDesconto() {
			return desconto;
		}

		public Desconto getSegundoDesconto() {
			return segundoDesconto;
		}

		public Desconto getTerceiroDesconto() {
			return terceiroDesconto;
		}

		public JurosMora getJurosMora() {
			return jurosMora;
		}

		public Multa getMulta() {
			return multa;
		}

		public Pagador getPagador() {
			return pagador;
		}

		public BeneficiarioFinal getBeneficiarioFinal() {
			return beneficiarioFinal;
		}

		public String getStatusEnvio() {
			return statusEnvio;
		}

		public String getCampoEnvio() {
			return campoEnvio;
		}

		public String getTipoEnvio() {
			return tipoEnvio;
		}

		public BigDecimal getSequencia() {
			return sequencia;
		}

		public Integer getIdHba() {
			return idHba;
		}

		public BigDecimal getNumNota() {
			return numNota;
		}

		public BigDecimal getIdParceiro() {
			return idParceiro;
		}

		public String getNomeParceiro() {
			return nomeParceiro;
		}

		public String getNroDocumento() {
			return nroDocumento;
		}

		public Boolean getIsApi() {
			return isApi;
		}

		public Integer getInstrucaoProtesto() {
			return instrucaoProtesto;
		}

		public Integer getInstrucaoNegativacao() {
			return instrucaoNegativacao;
		}

		public Boolean getContabilizarDias() {
			return contabilizarDias;
		}

		public String getVendaMais() {
			return vendaMais;
		}

		public Boolean getIsPadraoMeldaria() {
			return isPadraoMeldaria;
		}

		public void setId(final Integer id) {
			this.id = id;
		}

		public void setIdapibanco(final Integer idapibanco) {
			this.idapibanco = idapibanco;
		}

		public void setNumeroConvenio(final Integer numeroConvenio) {
			this.numeroConvenio = numeroConvenio;
		}

		public void setNumeroCarteira(final Integer numeroCarteira) {
			this.numeroCarteira = numeroCarteira;
		}

		public void setNumeroVariacaoCarteira(final Integer numeroVariacaoCarteira) {
			this.numeroVariacaoCarteira = numeroVariacaoCarteira;
		}

		public void setCodigoModalidade(final Integer codigoModalidade) {
			this.codigoModalidade = codigoModalidade;
		}

		public void setDataEmissao(final String dataEmissao) {
			this.dataEmissao = dataEmissao;
		}

		public void setDataVencimento(final String dataVencimento) {
			this.dataVencimento = dataVencimento;
		}

		public void setValorOriginal(final Double valorOriginal) {
			this.valorOriginal = valorOriginal;
		}

		public void setValorAbatimento(final Double valorAbatimento) {
			this.valorAbatimento = valorAbatimento;
		}

		public void setQuantidadeDiasProtesto(final Integer quantidadeDiasProtesto) {
			this.quantidadeDiasProtesto = quantidadeDiasProtesto;
		}

		public void setQuantidadeDiasNegativacao(final Integer quantidadeDiasNegativacao) {
			this.quantidadeDiasNegativacao = quantidadeDiasNegativacao;
		}

		public void setOrgaoNegativador(final Integer orgaoNegativador) {
			this.orgaoNegativador = orgaoNegativador;
		}

		public void setIndicadorAceiteTituloVencido(final String indicadorAceiteTituloVencido) {
			this.indicadorAceiteTituloVencido = indicadorAceiteTituloVencido;
		}

		public void setNumeroDiasLimiteRecebimento(final Integer numeroDiasLimiteRecebimento) {
			this.numeroDiasLimiteRecebimento = numeroDiasLimiteRecebimento;
		}

		public void setStatus(final Integer status) {
			this.status = status;
		}

		public void setCodigoAceite(final String codigoAceite) {
			this.codigoAceite = codigoAceite;
		}

		public void setCodigoTipoTitulo(final Integer codigoTipoTitulo) {
			this.codigoTipoTitulo = codigoTipoTitulo;
		}

		public void setDescricaoTipoTitulo(final String descricaoTipoTitulo) {
			this.descricaoTipoTitulo = descricaoTipoTitulo;
		}

		public void setIndicadorPermissaoRecebimentoParcial(final String indicadorPermissaoRecebimentoParcial) {
			this.indicadorPermissaoRecebimentoParcial = indicadorPermissaoRecebimentoParcial;
		}

		public void setNumeroTituloBeneficiario(final Integer numeroTituloBeneficiario) {
			this.numeroTituloBeneficiario = numeroTituloBeneficiario;
		}

		public void setCampoUtilizacaoBeneficiario(final String campoUtilizacaoBeneficiario) {
			this.campoUtilizacaoBeneficiario = campoUtilizacaoBeneficiario;
		}

		public void setNumeroTituloCliente(final String numeroTituloCliente) {
			this.numeroTituloCliente = numeroTituloCliente;
		}

		public void setMensagemBloquetoOcorrencia(final String mensagemBloquetoOcorrencia) {
			this.mensagemBloquetoOcorrencia = mensagemBloquetoOcorrencia;
		}

		public void setIndicadorPix(final String indicadorPix) {
			this.indicadorPix = indicadorPix;
		}

		public void setDesconto(final Desconto desconto) {
			this.desconto = desconto;
		}

		public void setSegundoDesconto(final Desconto segundoDesconto) {
			this.segundoDesconto = segundoDesconto;
		}

		public void setTerceiroDesconto(final Desconto terceiroDesconto) {
			this.terceiroDesconto = terceiroDesconto;
		}

		public void setJurosMora(final JurosMora jurosMora) {
			this.jurosMora = jurosMora;
		}

		public void setMulta(final Multa multa) {
			this.multa = multa;
		}

		public void setPagador(final Pagador pagador) {
			this.pagador = pagador;
		}

		public void setBeneficiarioFinal(final BeneficiarioFinal beneficiarioFinal) {
			this.beneficiarioFinal = beneficiarioFinal;
		}

		public void setStatusEnvio(final String statusEnvio) {
			this.statusEnvio = statusEnvio;
		}

		public void setCampoEnvio(final String campoEnvio) {
			this.campoEnvio = campoEnvio;
		}

		public void setTipoEnvio(final String tipoEnvio) {
			this.tipoEnvio = tipoEnvio;
		}

		public void setSequencia(final BigDecimal sequencia) {
			this.sequencia = sequencia;
		}

		public void setIdHba(final Integer idHba) {
			this.idHba = idHba;
		}

		public void setNumNota(final BigDecimal numNota) {
			this.numNota = numNota;
		}

		public void setIdParceiro(final BigDecimal idParceiro) {
			this.idParceiro = idParceiro;
		}

		public void setNomeParceiro(final String nomeParceiro) {
			this.nomeParceiro = nomeParceiro;
		}

		public void setNroDocumento(final String nroDocumento) {
			this.nroDocumento = nroDocumento;
		}

		public void setIsApi(final Boolean isApi) {
			this.isApi = isApi;
		}

		public void setInstrucaoProtesto(final Integer instrucaoProtesto) {
			this.instrucaoProtesto = instrucaoProtesto;
		}

		public void setInstrucaoNegativacao(final Integer instrucaoNegativacao) {
			this.instrucaoNegativacao = instrucaoNegativacao;
		}

		public void setContabilizarDias(final Boolean contabilizarDias) {
			this.contabilizarDias = contabilizarDias;
		}

		public void setVendaMais(final String vendaMais) { this.vendaMais = vendaMais; }

		public void setIsPadraoMeldaria(Boolean isPadraoMeldaria) { this.isPadraoMeldaria = isPadraoMeldaria; }
	}

	/**
	 * Final beneficiary of a boleto; all fields are null until set.
	 */
	public static class BeneficiarioFinal {

		private Integer id;
		private Integer tipoInscricao;
		/**
		 * numeroInscricao is a String so leading zeros survive. For example, "0123" stays four
		 * characters, where an Integer would keep only 123.
		 */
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
	 * Both porcentagem and valor can be set at once. This class does not decide which one applies,
	 * and tipo is stored as given without any range check.
	 */
	public static class Desconto {

		private Integer id;
		private Integer tipo;
		private String dataExpiracao;
		private Double porcentagem;
		private Double valor;
	
		public Integer getId() {
			return id;
		}

		public Integer getTipo() {
			return tipo;
		}

		public String getDataExpiracao() {
			return dataExpiracao;
		}

		public Double getPorcentagem() {
			return porcentagem;
		}

		public Double getValor() {
			return valor;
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

	// region REQUESTS

	public static class BoletosRequest {

		/**
		 * Filter set for boleto searches. Every field is null until set and nothing here checks
		 * consistency. A date range may have only one end, or an Inicial later than its Final, and
		 * the date strings are never parsed.
		 */
		private List<BigDecimal> numeroTituloBeneficiario;
		/**
		 * idApiBanco is a Set, so duplicate bank ids collapse into one. status, contas and bancos
		 * are plain Collections that keep duplicates. The setters store the caller's collection
		 * itself, so later changes made by the caller show through the getters.
		 */
		private Set<Integer> idApiBanco;
		private Collection<Integer> status;
		private Collection<Integer> contas;
		private BigDecimal numUnico;
		private BigDecimal numNota;
		private BigDecimal codParc;
		private String numeroTituloCliente;
		private String dataVencimentoInicial;
		private String dataVencimentoFinal;
		private String dataEmissaoInicial;
		private String dataEmissaoFinal;
		private String dataRegistroInicial;
		private String dataRegistroFinal;
		private String dataBaixaInicial;
		private String dataBaixaFinal;
		private String numeroInscricaoPagador;
		private Collection<Integer> bancos;
	
		public List<BigDecimal> getNumeroTituloBeneficiario() {
			return numeroTituloBeneficiario;
		}

		public void setNumeroTituloBeneficiario(List<BigDecimal> numeroTituloBeneficiario) {
			this.numeroTituloBeneficiario = numeroTituloBeneficiario;
		}

		public Collection<Integer> getStatus() {
			return status;
		}

		public void setStatus(Collection<Integer> status) {
			this.status = status;
		}

		public Set<Integer> getIdApiBanco() {
			return idApiBanco;
		}

		public void setIdApiBanco(Set<Integer> idApiBanco) {
			this.idApiBanco = idApiBanco;
		}

		public Collection<Integer> getContas() {
			return contas;
		}

		public void setContas(Collection<Integer> contas) {
			this.contas = contas;
		}

		public String getNumeroTituloCliente() {
			return numeroTituloCliente;
		}

		public void setNumeroTituloCliente(String numeroTituloCliente) {
			this.numeroTituloCliente = numeroTituloCliente;
		}

		public String getDataVencimentoInicial() {
			return dataVencimentoInicial;
		}

		public void setDataVencimentoInicial(String dataVencimentoInicial) {
			this.dataVencimentoInicial = dataVencimentoInicial;
		}

		public String getDataVencimentoFinal() {
			return dataVencimentoFinal;
		}

		public void setDataVencimentoFinal(String dataVencimentoFinal) {
			this.dataVencimentoFinal = dataVencimentoFinal;
		}

		public String getDataEmissaoInicial() {
			return dataEmissaoInicial;
		}

		public void setDataEmissaoInicial(String dataEmissaoInicial) {
			this.dataEmissaoInicial = dataEmissaoInicial;
		}

		public String getDataEmissaoFinal() {
			return dataEmissaoFinal;
		}

		public void setDataEmissaoFinal(String dataEmissaoFinal) {
			this.dataEmissaoFinal = dataEmissaoFinal;
		}

		public String getDataRegistroInicial() {
			return dataRegistroInicial;
		}

		public void setDataRegistroInicial(String dataRegistroInicial) {
			this.dataRegistroInicial = dataRegistroInicial;
		}

		public String getDataRegistroFinal() {
			return dataRegistroFinal;
		}

		public void setDataRegistroFinal(String dataRegistroFinal) {
			this.dataRegistroFinal = dataRegistroFinal;
		}

		public String getNumeroInscricaoPagador() {
			return numeroInscricaoPagador;
		}

		public void setNumeroInscricaoPagador(String numeroInscricaoPagador) {
			this.numeroInscricaoPagador = numeroInscricaoPagador;
		}

		public BigDecimal getNumNota() {
			return numNota;
		}

		public void setNumNota(BigDecimal numNota) {
			this.numNota = numNota;
		}

		public BigDecimal getCodParc() {
			return codParc;
		}

		public void setCodParc(BigDecimal codParc) {
			this.codParc = codParc;
		}

		public BigDecimal getNumUnico() {
			return numUnico;
		}

		public void setNumUnico(BigDecimal numUnico) {
			this.numUnico = numUnico;
		}

		public Collection<Integer> getBancos() {
			return bancos;
		}

		public void setBancos(Collection<Integer> bancos) {
			this.bancos = bancos;
		}

		public String getDataBaixaInicial() {
			return dataBaixaInicial;
		}

		public void setDataBaixaInicial(String dataBaixaInicial) {
			this.dataBaixaInicial = dataBaixaInicial;
		}

		public String getDataBaixaFinal() {
			return dataBaixaFinal;
		}

		public void setDataBaixaFinal(String dataBaixaFinal) {
			this.dataBaixaFinal = dataBaixaFinal;
		}
	}

	public static class StatusRequest {

		/**
		 * nufins holds Integer values, capped at 2,147,483,647, while numUnico elsewhere in this
		 * file is a BigDecimal with no such cap.
		 */
		private List<Integer> nufins;
		/**
		 * getStatus returns the same int[] that was stored, with no copy. Writing into the
		 * returned array changes this request, and a null array stays null.
		 */
		private int[] status;
		private Integer ipApiBanco;

		public List<Integer> getNufins() {
			return nufins;
		}

		public void setNufins(List<Integer> nufins) {
			this.nufins = nufins;
		}

		public int[] getStatus() {
			return status;
		}

		public void setStatus(int[] status) {
			this.status = status;
		}

		public Integer getIpApiBanco() { return ipApiBanco; }

		public void setIpApiBanco(Integer ipApiBanco) { this.ipApiBanco = ipApiBanco; }
	}

	/**
	 * Only the two-argument constructor is declared, so Java supplies no no-argument one. Code
	 * that creates instances reflectively through a default constructor cannot build this class.
	 */
	public static class StatusContaBaixaRequest {

		private Integer idApiBanco;
		/**
		 * idSeqBol is a Long, reaching 9,223,372,036,854,775,807. That is wider than the Integer
		 * ids used elsewhere in this file, so narrowing it to int can overflow.
		 */
		private Long idSeqBol;

		public Integer getIdApiBanco() {
			return idApiBanco;
		}
		public void setIdApiBanco(Integer idApiBanco) {
			this.idApiBanco = idApiBanco;
		}

		public Long getIdSeqBol() {
			return idSeqBol;
		}

		public void setIdSeqBol(Long idSeqBol) {
			this.idSeqBol = idSeqBol;
		}

        /**
         * Both arguments are stored as given; null is accepted for either.
         */
        public StatusContaBaixaRequest(Integer idApiBanco, Long idSeqBol) {
			this.idApiBanco = idApiBanco;
			this.idSeqBol = idSeqBol;
        }
    }

	// endregion
}
