/*
 * Holds the options of an installment renegotiation: the IDs of the titles involved, rates for
 * interest, fine and correction, the number and spacing of installments, and many on/off flags.
 * Every member is a plain accessor with no checks or logic. Type choices are int codes named by
 * the nested constant interfaces, so a setter accepts any int, and each reader must compare it
 * with those constants itself. Fields left unset keep Java defaults of false, 0 or null, except
 * the two given explicit initial values.
 */
package br.com.meldaria.modelcore.financeiro.util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Serializable, and every field type declared here (ArrayList, Timestamp, BigDecimal and
 * primitives) is serializable as well, so an instance can be serialized whole.
 */
public class DadosParcelamento implements Serializable {
	
	/**
	 * Interface para marcar os tipos de juros de parcelamento.
	 *
	 */
	public static interface Tipo {
		/**
		 * Tipo Juros Simples.
		 */
		public static final int JUROS_SIMPLES = 0;
		
		/**
		 * Tipo Juros Composto.
		 */
		public static final int JUROS_COMPOSTO = 1;
		
		/**
		 * Tipo Juros Composto Parcela Fixa.
		 */
		public static final int JUROS_COMPOSTO_FIXA = 2;
		
		/**
		 * Tipo Duplicacao Fixa.
		 */
		public static final int DUPLICACAO_FIXA = 3;
		
		/**
		 * Tipo Amortizacao Constante.
		 */
		public static final int AMORTIZACAO_CONSTANTE = 4;
	}
	
	/**
	 * Interface especificando os tipos de base para o vencimento das parcelas.
	 *
	 */
	public static interface BaseVencimento {
		/**
		 * BaseVencimento igual a data original do titulo
		 */
		public static final int ORIGINAL = 0;
		
		/**
		 * BaseVencimento igual a data que esta sendo negociada
		 */
		public static final int NEGOCIACAO = 1;
		
		/**
		 * BaseVencimento igual a data de hoje
		 */
		public static final int HOJE = 2;
		
		/**
		 * BaseVencimento igual a uma data ja informada
		 */
		public static final int INFORMAR = 3;
	}
	
	/**
	 * Interface especificando os tipos de base utilizada para o calculo dos juros
	 */
	public static interface BaseNegociacao {
		/**
		 * Only the codes 0, 2 and 4 are named here, so a tipoBaseNegociacao of 1 or 3 matches none
		 * of them.
		 */
		public static final int DATA_NEG_ORIGINAL = 0;
		
		public static final int DATA_DO_DIA = 2;
		
		public static final int DATA_VCTO = 4;
	}
	
	/**
	 * Interface especificando as frequencia entre os vencimentos das parcelas do desdobramento.
	 *
	 */
	public static interface Frequencia {
		/**
		 * Frequencia Diaria (0)
		 */
		public static final int DIARIA = 0;
		
		/**
		 * Frequencia Semanal (1)
		 */
		public static final int SEMANAL = 1;
		
		/**
		 * Frequencia Dezenal (2)
		 */
		public static final int DEZENAL = 2;
		
		/**
		 * Frequencia Quinzenal (3)
		 */
		public static final int QUINZENAL = 3;
		
		/**
		 * Frequencia 30 Dias (4)
		 */
		public static final int TRINTA_DIAS = 4;
		
		/**
		 * Frequencia Mensal (5)
		 */
		public static final int MENSAL = 5;
		
		/**
		 * Frequencia Bimestral (6)
		 */
		public static final int BIMESTRAL = 6;
		
		/**
		 * Frequencia Trimestral (7)
		 */
		public static final int TRIMESTRAL = 7;
		
		/**
		 * Frequencia Quadrimestral (8)
		 */
		public static final int QUADRIMESTRAL = 8;
		
		/**
		 * Frequencia Semestral (9)
		 */
		public static final int SEMESTRAL = 9;
		
		/**
		 * Frequencia Anual (10).
		 */
		public static final int ANUAL = 10;
		
		/**
		 * Frequencia Personalizada (11)
		 */
		public static final int PERSONALIZADA = 11;
	}
	
	/**
	 * Interface especificando as formas de calcular a diferenca dos valores das parcelas.
	 *
	 */
	public static interface TipoDiferencaParcelamento {
		/**
		 * Acrescentar a diferenca na primeira parcela
		 */
		public static final int PRIMEIRA_PARCELA = 0;
		
		/**
		 * Acrescentar a diferenca na ultima parcela
		 */
		public static final int ULTIMA_PARCELA = 1;
	}
	
	/**
	 * Interface especificando os tipos de calculo de desconto de multas
	 *
	 */
	public static interface TipoCalcDescMulta {
		/**
		 * Zero here is ZERAR, which is also the value tipoCalcDescMulta holds until its setter
		 * runs.
		 */
		public static final int ZERAR = 0;
		
		public static final int PARCELAR = 1;
		
		public static final int MANTER = 2;
	}
	
	/**
	 * Interface especificando os 3 tipos possiveis de status calculo de Juros e Multa
	 *
	 */
	public static interface TipoJurosMulta {
		
		/**
		 * These codes start at 1, so an int left at its default of 0 matches none of them.
		 */
		public static final int INCLUSO = 1;
		public static final int EXTRA_NOTA = 2;
		public static final int NEGOCIADO = 3;
	}
	
	/**
	 * Title IDs in insertion order. addTitulo only appends, so duplicates and nulls are kept.
	 */
	private Collection<BigDecimal> titulos = new ArrayList<BigDecimal>();
	
	private Timestamp dataBaseVencimento;
	
	/**
	 * All flags below start false, so each option is off until a setter turns it on.
	 */
	private boolean calcularJuros;
	private boolean cobrarJurosComoMulta;
	private boolean copiarRateioParcelas;
	private boolean jurosEmbutido;
	private boolean jurosNegoc;
	private boolean multaEmbutido;
	private boolean multaNegoc;
	private boolean parcelaNoHistorico;
	private boolean save;
	private boolean usaTituloOriginalComoEntrada;
	private boolean usaParamJUROSPCP;
	private boolean comEntrada;
	private boolean zerarJuroMulta;
	
	/**
	 * Rates and amounts are doubles, not BigDecimal, so decimal values such as 0.1 are held only
	 * approximately.
	 */
	private double correcao;
	private double taxaJuros;
	private double taxaMulta;
	/**
	 * The explicit 0 is the same as the Java default: the entry amount reads as zero until set.
	 */
	private double valorEntrada = 0;
	
	/**
	 * These codes start at 0, which is the first constant of each set: JUROS_SIMPLES for
	 * tipoParcelamento, ORIGINAL for tipoBaseVencimento, DATA_NEG_ORIGINAL for tipoBaseNegociacao,
	 * DIARIA for tipoFrequencia and ZERAR for tipoCalcDescMulta.
	 */
	private int intervalo;
	private int qtdParcelas;
	private int tipoBaseNegociacao;
	private int tipoBaseVencimento;
	private int tipoCalcDescMulta;
	private int tipoFrequencia;
	private int tipoParcelamento;
	private int desdobInicial;
	/**
	 * The only code field with a non-zero default: ULTIMA_PARCELA (1), not PRIMEIRA_PARCELA (0).
	 */
	private int tipoDiferencaParcelamento = TipoDiferencaParcelamento.ULTIMA_PARCELA;
	
	/**
	 * The BigDecimal fields stay null until set, so readers must allow for null.
	 */
	private BigDecimal parceiroNovosTitulos;
	private BigDecimal empresaNovosTitulos;
	private boolean manterNunota;
	private boolean varCambialJurosMulta;
	private boolean considerarEntradaCalcJuroMulta;
	private boolean recalcularTaxaAdministradora;
	private boolean priceJurMulDesc;
	private boolean incPrazoPrimeiraParcela;
	private BigDecimal codigoNatureza;
	
	/**
	 * Appends the ID to titulos without checking for repeats or null.
	 */
	public void addTitulo(BigDecimal nufin) {
		titulos.add(nufin);
	}
	
	public double getCorrecao() {
		return correcao;
	}
	
	public Timestamp getDataBaseVencimento() {
		return dataBaseVencimento;
	}
	
	/**
	 * Returned as stored: zero until set, and nothing here checks that it is positive.
	 */
	public int getIntervalo() {
		return intervalo;
	}
	
	/**
	 * Also zero until set; no lower or upper limit is enforced here.
	 */
	public int getQtdParcelas() {
		return qtdParcelas;
	}
	
	public double getTaxaJuros() {
		return taxaJuros;
	}
	
	public double getTaxaMulta() {
		return taxaMulta;
	}
	
	public int getTipoBaseNegociacao() {
		return tipoBaseNegociacao;
	}
	
	public int getTipoBaseVencimento() {
		return tipoBaseVencimento;
	}
	
	public int getTipoFrequencia() {
		return tipoFrequencia;
	}
	
	public int getTipoParcelamento() {
		return tipoParcelamento;
	}
	
	/**
	 * Returns the list itself, so a caller can add to it or clear it directly, with the same
	 * effect as addTitulo.
	 */
	public Collection<BigDecimal> getTitulos() {
		return titulos;
	}
	
	/**
	 * Reads 0 until setValorEntrada runs, whatever comEntrada holds.
	 */
	public double getValorEntrada() {
		return valorEntrada;
	}
	
	public boolean isCalcularJuros() {
		return calcularJuros;
	}
	
	public boolean isCobrarJurosComoMulta() {
		return cobrarJurosComoMulta;
	}
	
	public boolean isCopiarRateioParcelas() {
		return copiarRateioParcelas;
	}
	
	public boolean isJurosEmbutido() {
		return jurosEmbutido;
	}
	
	public boolean isJurosNegoc() {
		return jurosNegoc;
	}
	
	/**
	 * One-line accessor whose setter is setZerarJuroMulta.
	 */
	public boolean isZerarJuroMulta() { return zerarJuroMulta; }
	
	public boolean isMultaEmbutido() {
		return multaEmbutido;
	}
	
	public boolean isMultaNegoc() {
		return multaNegoc;
	}
	
	public boolean isParcelaNoHistorico() {
		return parcelaNoHistorico;
	}
	
	/**
	 * Reads the flag stored by setSave; the method is named after the field, with no is prefix.
	 */
	public boolean save() {
		return save;
	}
	
	public boolean isUsaTituloOriginalComoEntrada() {
		return usaTituloOriginalComoEntrada;
	}
	
	public void setCalcularJuros(boolean calcularJuros) {
		this.calcularJuros = calcularJuros;
	}
	
	public void setCobrarJurosComoMulta(boolean cobrarJurosComoMulta) {
		this.cobrarJurosComoMulta = cobrarJurosComoMulta;
	}
	
	public void setCopiarRateioParcelas(boolean copiarRateioParcelas) {
		this.copiarRateioParcelas = copiarRateioParcelas;
	}
	
	public void setCorrecao(double correcao) {
		this.correcao = correcao;
	}
	
	public void setDataBaseVencimento(Timestamp dataBaseVencimento) {
		this.dataBaseVencimento = dataBaseVencimento;
	}
	
	public void setIntervalo(int intervalo) {
		this.intervalo = intervalo;
	}
	
	/**
	 * Stores the flag read by isZerarJuroMulta.
	 */
	public void setZerarJuroMulta(boolean zerarJM) { zerarJuroMulta = zerarJM;}
	
	public void setJurosEmbutido(boolean jurosEmbutido) {
		this.jurosEmbutido = jurosEmbutido;
	}
	
	public void setJurosNegoc(boolean jurosNegoc) {
		this.jurosNegoc = jurosNegoc;
	}
	
	public void setMultaEmbutido(boolean multaEmbutido) {
		this.multaEmbutido = multaEmbutido;
	}
	
	public void setMultaNegoc(boolean multaNegoc) {
		this.multaNegoc = multaNegoc;
	}
	
	public void setParcelaNoHistorico(boolean parcelaNoHistorico) {
		this.parcelaNoHistorico = parcelaNoHistorico;
	}
	
	/**
	 * Any int is stored, including zero or negative counts.
	 */
	public void setQtdParcelas(int qtdParcelas) {
		this.qtdParcelas = qtdParcelas;
	}
	
	public void setSave(boolean save) {
		this.save = save;
	}
	
	public void setTaxaJuros(double taxaJuros) {
		this.taxaJuros = taxaJuros;
	}
	
	public void setTaxaMulta(double taxaMulta) {
		this.taxaMulta = taxaMulta;
	}
	
	public void setTipoBaseNegociacao(int tipoBaseNegociacao) {
		this.tipoBaseNegociacao = tipoBaseNegociacao;
	}
	
	public void setTipoBaseVencimento(int tipoBaseVencimento) {
		this.tipoBaseVencimento = tipoBaseVencimento;
	}
	
	/**
	 * Expects one of the Frequencia codes, 0 to 11, but stores any int.
	 */
	public void setTipoFrequencia(int tipoFrequencia) {
		this.tipoFrequencia = tipoFrequencia;
	}
	
	/**
	 * Expects one of the Tipo codes, 0 to 4, but stores any int.
	 */
	public void setTipoParcelamento(int tipoParcelamento) {
		this.tipoParcelamento = tipoParcelamento;
	}
	
	/**
	 * Does not touch comEntrada: the amount and that flag are independent in this class.
	 */
	public void setValorEntrada(double valorEntrada) {
		this.valorEntrada = valorEntrada;
	}
	
	public void setUsaTituloOriginalComoEntrada(boolean usaTituloOriginalComoEntrada) {
		this.usaTituloOriginalComoEntrada = usaTituloOriginalComoEntrada;
	}
	
	public boolean isComEntrada() {
		return comEntrada;
	}
	
	public void setComEntrada(boolean comEntrada) {
		this.comEntrada = comEntrada;
	}
	
	public BigDecimal getParceiroNovosTitulos() {
		return parceiroNovosTitulos;
	}
	
	public void setParceiroNovosTitulos(BigDecimal parceiroNovosTitulos) {
		this.parceiroNovosTitulos = parceiroNovosTitulos;
	}
	
	public BigDecimal getEmpresaNovosTitulos() {
		return empresaNovosTitulos;
	}
	
	public void setEmpresaNovosTitulos(BigDecimal empresaNovosTitulos) {
		this.empresaNovosTitulos = empresaNovosTitulos;
	}
	
	public int getTipoCalcDescMulta() {
		return tipoCalcDescMulta;
	}
	
	/**
	 * Expects ZERAR, PARCELAR or MANTER (0 to 2), but stores any int.
	 */
	public void setTipoCalcDescMulta(int tipoCalcDescMulta) {
		this.tipoCalcDescMulta = tipoCalcDescMulta;
	}
	
	public boolean isUsaParamJUROSPCP() {
		return usaParamJUROSPCP;
	}
	
	public void setUsaParamJUROSPCP(boolean usaParamJUROSPCP) {
		this.usaParamJUROSPCP = usaParamJUROSPCP;
	}
	
	/**
	 * The accessor names differ from the field desdobInicial, but they read and write the same
	 * value.
	 */
	public int getDesdobramentoInicial() {
		return desdobInicial;
	}
	
	public void setDesdobramentoInicial(int desdobInicial) {
		this.desdobInicial = desdobInicial;
	}
	
	/**
	 * Retorna o tipo da diferenca do parcelamento.
	 * @return tipo da diferenca do parcelamento.
	 */
	public int getTipoDiferencaParcelamento() {
		// Returns ULTIMA_PARCELA unless setTipoDiferencaParcelamento has been called.
		return tipoDiferencaParcelamento;
	}
	
	/**
	 * Define o tipo da diferenca do parcelamento.
	 * @param tipoDiferencaParcelamento tipo da diferenca do parcelamento.
	 */
	public void setTipoDiferencaParcelamento(int tipoDiferencaParcelamento) {
		// Stores any int, though only PRIMEIRA_PARCELA and ULTIMA_PARCELA are named.
		this.tipoDiferencaParcelamento = tipoDiferencaParcelamento;
	}
	
	public void setManterNunota(boolean manterNunota) {
		this.manterNunota = manterNunota;
	}
	
	/**
	 * Stores the flag read by isVarCambialJurosMulta.
	 */
	public void setvarCambialJurosMulta(boolean varCambialJurosMulta) {
		this.varCambialJurosMulta = varCambialJurosMulta;
	}
	
	public boolean isVarCambialJurosMulta() {
		return varCambialJurosMulta;
	}
	
	public boolean isManterNunota() {
		return manterNunota;
	}
	
	public boolean isConsiderarEntradaCalcJuroMulta() {
		return considerarEntradaCalcJuroMulta;
	}
	
	public void setConsiderarEntradaCalcJuroMulta(boolean considerarEntradaCalcJuroMulta) {
		this.considerarEntradaCalcJuroMulta = considerarEntradaCalcJuroMulta;
	}
	
	public boolean isRecalcularTaxaAdministradora() {
		return recalcularTaxaAdministradora;
	}
	
	public void setRecalcularTaxaAdministradora(boolean recalcularTaxaAdministradora) {
		this.recalcularTaxaAdministradora = recalcularTaxaAdministradora;
	}
	
	public boolean isPriceJurMulDesc() {
		return priceJurMulDesc;
	}
	
	public void setPriceJurMulDesc(boolean priceJurMulDesc) {
		this.priceJurMulDesc = priceJurMulDesc;
	}

	public BigDecimal getCodigoNatureza() {
		return codigoNatureza;
	}

	/**
	 * The code stays null until this setter runs.
	 */
	public void setCodigoNatureza(BigDecimal codigoNatureza) {
		this.codigoNatureza = codigoNatureza;
	}

	/**
	 * Reads incPrazoPrimeiraParcela, with the same name as the field and no is prefix.
	 */
	public boolean incPrazoPrimeiraParcela() {
		return incPrazoPrimeiraParcela;
	}

	public void setIncPrazoPrimeiraParcela(boolean incPrazoPrimeiraParcela) {
		this.incPrazoPrimeiraParcela = incPrazoPrimeiraParcela;
	}
}
