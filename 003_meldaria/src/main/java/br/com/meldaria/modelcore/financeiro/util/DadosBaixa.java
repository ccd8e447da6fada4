/*
 * Serializable holder for the data of one settlement operation. It keeps flat fields plus six
 * nested objects that group amounts, taxes, bank details, pending-balance figures, extra
 * identifiers and a decision code. The constructor reads one configuration parameter to fix the
 * reconciliation flag, stores the settlement timestamp and creates every nested object. Callers
 * then fill everything through setters, reaching the nested objects through their getters. No
 * amount is calculated here: the only derived values are the date returned by getDataBaixa and the
 * text assembled by the toString methods.
 */
package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;

import com.meldaria.util.TimeUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A mutable bean with no synchronization, so one instance should be filled and read by one flow at
 * a time. Four of the nested classes are non-static inner classes and carry a hidden reference to
 * the DadosBaixa that made them. Serializing any of those objects on its own therefore also writes
 * the enclosing DadosBaixa and everything it holds.
 */
public class DadosBaixa implements Serializable {
    private boolean antecipacao;

    public boolean isAntecipacao() {
        return this.antecipacao;
    }

    public void setAntecipacao(boolean antecipacao) {
        this.antecipacao = antecipacao;
    }

    private String desdobramento;
    /**
     * These six nested objects are created once in the constructor, and no setter replaces them.
     * Code that calls a getter receives the same instance each time, and its changes are seen by
     * every other holder of this DadosBaixa.
     */
    private DadosAdicionais dadosAdicionais;
    private DadosBancarios dadosBancarios;
    private DadosPendencia dadosPendencia;
    /**
     * Unlike the other five, DescisaoBaixa is a static nested class, so it holds no link back to
     * this DadosBaixa. Its private constructor still leaves the outer class as the only place that
     * can build one.
     */
    private DescisaoBaixa descisaoBaixa;
    private Impostos impostos;
    /**
     * Stored exactly as passed to the constructor or setDataBaixa, time of day included.
     * getDataBaixa hands out a value derived from it, but toString prints this raw field.
     */
    private Timestamp dataBaixa;
    private Timestamp dataVencimento;
    private ValoresBaixa valoresBaixa;
    private int diasAtraso;
    private int recdesp;
    private String origem;
    private String nossonum;
    private String nossonumOrig;
    private BigDecimal numDuplicata;
    private String histfin;
    private String nomeparceiro;
    private String razaoSocial;
    private String alteraImpostos;
    /**
     * Has no setter: its value comes from the "baixa.conc.aut" parameter read in the constructor
     * and stays fixed for the object's life.
     */
    private boolean concilia;
    /**
     * Filled only through addTipoTitulo, or by callers changing the live collection returned by
     * getVariosTiposTitulos. It starts empty, not null.
     */
    private Collection<FinanceiroVO> variosTiposTitulos;
    private boolean imprimeRecibo;
    private boolean alteraMoedaBaixa;
    private double vlrDesdobNegociacao;
    private boolean temFiltroAntecipacaoBx;
    private BigDecimal nuAntecipa;
    private BigDecimal codParcAntecipa;
    private BigDecimal antBxTop;
    private BigDecimal antBxTipTit;
    private BigDecimal antBxNatureza;
    private BigDecimal antBxCenCus;
    private BigDecimal antBxContaBaixa;
    private BigDecimal antBxTopBaixa;
    private BigDecimal antBxLancBaixa;
    private String antBxHistBaixa;
    private String antBxImpressora;
    private boolean baixaAutomatica;
    /**
     * Starts true, so a settlement includes the bank movement unless a caller turns it off with
     * setIncluirMovimentoBancario(false).
     */
    private boolean incluirMovimentoBancario = true;
    private String tipMarcacaoCheque;
    private boolean regimeCaixa;
    private boolean reterImpostosRetroativos;
    private boolean retencaoRetroativa;
    /**
     * Also starts true, unlike every other boolean flag here, which starts false.
     */
    private boolean gerarMBCTitRecAgrupados = true;
    /**
     * The explicit null matches the default for an object field. getNuBco returns null until
     * setNuBco is called.
     */
    private BigDecimal nuBco = null;
    private Timestamp dtMovBancario = null;

    private boolean calculoJuro;

    /**
     * No initializer, so getTotalBaixaAgrupada returns null until a caller sets it. Code that
     * reads it must allow for null.
     */
    private BigDecimal totalBaixaAgrupada;

    /**
     * Field initializers such as incluirMovimentoBancario = true run before this body. If the
     * parameter lookup fails, the exception escapes before any nested object exists, and no
     * instance is returned.
     */
    public DadosBaixa(Timestamp dtBaixa) {
	try {
	    // The parameter value is cast to Boolean and unboxed. A null value gives a
	    // NullPointerException and a value of another type gives a ClassCastException. The catch
	    // below turns either one into the same IllegalStateException.
	    concilia = ((Boolean) MGEFinParameter.getParameter("baixa.conc.aut")).booleanValue();
	} catch (Exception e) {
	    // Any failure in the lookup, including an unchecked one, is wrapped with the original kept
	    // as the cause. Callers therefore only need to handle IllegalStateException from
	    // construction.
	    throw new IllegalStateException(e);
	}
	// dtBaixa is not checked. A null here makes later calls to getDataBaixa throw
	// NullPointerException when it reads getTime(), while toString just prints "null".
	this.dataBaixa = dtBaixa;
	// Each inner-class creation here binds the new object to this DadosBaixa as its enclosing
	// instance. The private constructors leave this class as the only place that can build them.
	this.dadosAdicionais = new DadosAdicionais();
	this.dadosBancarios = new DadosBancarios();
	this.valoresBaixa = new ValoresBaixa();
	this.impostos = new Impostos();
	this.descisaoBaixa = new DescisaoBaixa();
	this.dadosPendencia = new DadosPendencia();
	// Raw ArrayList assigned to a typed Collection field: it compiles with an unchecked warning,
	// and it holds only what addTipoTitulo puts in. Duplicates and nulls are kept as given.
	this.variosTiposTitulos = new ArrayList();
	// Same value as the field default. Receipt printing stays off unless setImprimeRecibo(true) is
	// called later.
	this.imprimeRecibo = false;
    }

    public double getVlrDesdobNegociacao() {
	return this.vlrDesdobNegociacao;
    }

    public void setVlrDesdobNegociacao(double vlrDesdobNegociacao) {
	this.vlrDesdobNegociacao = vlrDesdobNegociacao;
    }

    public boolean isAlteraMoedaBaixa() {
	return this.alteraMoedaBaixa;
    }

    public void setAlteraMoedaBaixa(boolean value) {
	this.alteraMoedaBaixa = value;
    }

    public boolean isIncluirMovimentoBancario() {
	return this.incluirMovimentoBancario;
    }

    public void setIncluirMovimentoBancario(boolean incluirMovimentoBancario) {
	this.incluirMovimentoBancario = incluirMovimentoBancario;
    }

    /**
     * Reflects the configuration value read at construction. Because nothing else writes the
     * field, two objects built under different parameter values keep their own values.
     */
    public boolean isConcilia() {
	return this.concilia;
    }

    /**
     * Appends without checking. Adding the same FinanceiroVO twice leaves two entries, so a caller
     * that iterates the collection will process it twice.
     */
    public void addTipoTitulo(FinanceiroVO finVO) {
	this.variosTiposTitulos.add(finVO);
    }

    /**
     * Returns the internal collection itself, not a copy. Adding or removing through it changes
     * this object's state directly.
     */
    public Collection<FinanceiroVO> getVariosTiposTitulos() {
	return this.variosTiposTitulos;
    }

    public String getAlteraImpostos() {
	return this.alteraImpostos;
    }

    public void setAlteraImpostos(String alteraImpostos) {
	this.alteraImpostos = alteraImpostos;
    }

    public String getOrigem() {
	return this.origem;
    }

    public void setOrigem(String origem) {
	this.origem = origem;
    }

    public String getNossoNum() {
	return this.nossonum;
    }

    public void setNossoNum(String nossonum) {
	this.nossonum = nossonum;
    }

    public String getNossoNumOrig() {
	return this.nossonumOrig;
    }

    public void setNossoNumOrig(String nossonumOrig) {
	this.nossonumOrig = nossonumOrig;
    }

    public BigDecimal getNumDuplicata() {
	return this.numDuplicata;
    }

    public void setNumDuplicata(BigDecimal numDuplicata) {
	this.numDuplicata = numDuplicata;
    }

    public String getHistFin() {
	return this.histfin;
    }

    public void setHistFin(String histfin) {
	this.histfin = histfin;
    }

    public String getNomeParc() {
	return this.nomeparceiro;
    }

    public void setNomeParc(String nomeparceiro) {
	this.nomeparceiro = nomeparceiro;
    }

    public String getRazaoSocial() {
	return this.razaoSocial;
    }

    public void setRazaoSocial(String razaoSocial) {
	this.razaoSocial = razaoSocial;
    }

    /**
     * Returns the shared instance created in the constructor, never null after construction.
     * Callers set its fields in place rather than building a new one.
     */
    public DadosAdicionais getDadosAdicionais() {
	return this.dadosAdicionais;
    }

    public DadosBancarios getDadosBancarios() {
	return this.dadosBancarios;
    }

    public DadosPendencia getDadosPendencia() {
	return this.dadosPendencia;
    }

    /**
     * Builds a new Timestamp from the stored value's milliseconds after passing them through
     * TimeUtils.clearTime. The stored field is left unchanged, and each call returns a fresh
     * object, so changing the result does not affect this DadosBaixa.
     */
    public Timestamp getDataBaixa() {
	return new Timestamp(TimeUtils.clearTime(this.dataBaixa.getTime()));
    }

    public Timestamp getDataVencimento() {
	return this.dataVencimento;
    }

    /**
     * Same object for the life of this DadosBaixa. Its decision code starts at CONSIDERAR_ERRO (0)
     * until a caller sets another one.
     */
    public DescisaoBaixa getDescisaoBaixa() {
	return this.descisaoBaixa;
    }

    public int getDiasAtraso() {
	return this.diasAtraso;
    }

    public Impostos getImpostos() {
	return this.impostos;
    }

    public int getRecdesp() {
	return this.recdesp;
    }

    public ValoresBaixa getValoresBaixa() {
	return this.valoresBaixa;
    }

    /**
     * Stores the value exactly as given. The conversion through TimeUtils.clearTime happens only
     * when getDataBaixa reads it, so passing null here makes a later getDataBaixa call fail.
     */
    public void setDataBaixa(Timestamp dataBaixa) {
	this.dataBaixa = dataBaixa;
    }

    public void setDataVencimento(Timestamp dataVencimento) {
	this.dataVencimento = dataVencimento;
    }

    public void setDiasAtraso(int diasAtraso) {
	this.diasAtraso = diasAtraso;
    }

    public void setRecdesp(int recdesp) {
	this.recdesp = recdesp;
    }

    public boolean isImprimeRecibo() {
	return this.imprimeRecibo;
    }

    public void setImprimeRecibo(boolean imprimeRecibo) {
	this.imprimeRecibo = imprimeRecibo;
    }

    public BigDecimal getNuAntecipa() {
	return this.nuAntecipa;
    }

    public void setNuAntecipa(BigDecimal nuAntecipa) {
	this.nuAntecipa = nuAntecipa;
    }

    public BigDecimal getCodParcAntecipa() {
	return this.codParcAntecipa;
    }

    public void setCodParcAntecipa(BigDecimal codParcAntecipa) {
	this.codParcAntecipa = codParcAntecipa;
    }

    public boolean isTemFiltroAntecipacaoBx() {
	return this.temFiltroAntecipacaoBx;
    }

    public void setTemFiltroAntecipacaoBx(boolean temFiltroAntecipacaoBx) {
	this.temFiltroAntecipacaoBx = temFiltroAntecipacaoBx;
    }

    public BigDecimal getAntBxTop() {
	return this.antBxTop;
    }

    public void setAntBxTop(BigDecimal antBxTop) {
	this.antBxTop = antBxTop;
    }

    public BigDecimal getAntBxTipTit() {
	return this.antBxTipTit;
    }

    public void setAntBxTipTit(BigDecimal antBxTipTit) {
	this.antBxTipTit = antBxTipTit;
    }

    public BigDecimal getAntBxNatureza() {
	return this.antBxNatureza;
    }

    public void setAntBxNatureza(BigDecimal antBxNatureza) {
	this.antBxNatureza = antBxNatureza;
    }

    public BigDecimal getAntBxCenCus() {
	return this.antBxCenCus;
    }

    public void setAntBxCenCus(BigDecimal antBxCenCus) {
	this.antBxCenCus = antBxCenCus;
    }

    public BigDecimal getAntBxContaBaixa() {
	return this.antBxContaBaixa;
    }

    public void setAntBxContaBaixa(BigDecimal antBxContaBaixa) {
	this.antBxContaBaixa = antBxContaBaixa;
    }

    public BigDecimal getAntBxTopBaixa() {
	return this.antBxTopBaixa;
    }

    public void setAntBxTopBaixa(BigDecimal antBxTopBaixa) {
	this.antBxTopBaixa = antBxTopBaixa;
    }

    public BigDecimal getAntBxLancBaixa() {
	return this.antBxLancBaixa;
    }

    public void setAntBxLancBaixa(BigDecimal antBxLancBaixa) {
	this.antBxLancBaixa = antBxLancBaixa;
    }

    public String getAntBxHistBaixa() {
	return this.antBxHistBaixa;
    }

    public void setAntBxHistBaixa(String antBxHistBaixa) {
	this.antBxHistBaixa = antBxHistBaixa;
    }

    public String getAntBxImpressora() {
	return this.antBxImpressora;
    }

    public void setAntBxImpressora(String antBxImpressora) {
	this.antBxImpressora = antBxImpressora;
    }

    public boolean isBaixaAutomatica() {
	return this.baixaAutomatica;
    }

    public void setBaixaAutomatica(boolean baixaAutomatica) {
	this.baixaAutomatica = baixaAutomatica;
    }

    public boolean isGerarMBCTitRecAgrupados() {
	return this.gerarMBCTitRecAgrupados;
    }

    public void setGerarMBCTitRecAgrupados(boolean gerarMBCTitRecAgrupados) {
	this.gerarMBCTitRecAgrupados = gerarMBCTitRecAgrupados;
    }

    public BigDecimal getNuBco() {
	return this.nuBco;
    }

    public void setNuBco(BigDecimal nuBco) {
	this.nuBco = nuBco;
    }

    public boolean isCalculoJuro() {
	return this.calculoJuro;
    }

    public void setCalculoJuro(boolean calculoJuro) {
	this.calculoJuro = calculoJuro;
    }

    /**
     * Concatenates the raw settlement timestamp with the text of four nested objects: amounts,
     * taxes, additional data and bank data, in that order. DadosPendencia and DescisaoBaixa are
     * not included in the output. Each part opens with its own newline-prefixed heading.
     */
    public String toString() {
	StringBuffer buf = new StringBuffer("\nData da baixa: ");

	buf.append(this.dataBaixa);
	// These nested objects cannot be null here, because the constructor assigned them and no
	// setter replaces them.
	buf.append(this.valoresBaixa.toString());
	buf.append(this.impostos.toString());
	buf.append(this.dadosAdicionais.toString());
	buf.append(this.dadosBancarios.toString());

	return buf.toString();
    }

    /**
     * Identifiers tied to the settled title: company, operation type codes, partner, note number,
     * the nufin key, barcode and a negotiation date. Every field starts null until set.
     */
    public class DadosAdicionais implements Serializable {
	private BigDecimal codEmpresa;
	private BigDecimal codTipoOperacao;
	private BigDecimal codTipOpercaoFinanceiro;
	private String restricaoTipOper;
	private String descrOper;
	private String nomeFantasia;
	private String codBarras;
	private BigDecimal nufin;
	private BigDecimal numNota;
	private BigDecimal codParc;
	private BigDecimal numeroDevolucao;
	private Timestamp dtNeg;

	/**
	 * Private, so only DadosBaixa can create this object, which it does exactly once in its
	 * constructor.
	 */
	private DadosAdicionais() {
	}

	public String getCodBarras() {
	    return this.codBarras;
	}

	public void setCodBarras(String codBarras) {
	    this.codBarras = codBarras;
	}

	public BigDecimal getCodEmpresa() {
	    return this.codEmpresa;
	}

	public BigDecimal getCodTipoOperacao() {
	    return this.codTipoOperacao;
	}

	public BigDecimal getCodTipOpercaoFinanceiro() {
	    return this.codTipOpercaoFinanceiro;
	}

	public String getDescrOper() {
	    return this.descrOper;
	}

	public String getNomeFantasia() {
	    return this.nomeFantasia;
	}

	public void setCodEmpresa(BigDecimal codEmpresa) {
	    this.codEmpresa = codEmpresa;
	}

	public void setCodTipoOperacao(BigDecimal codTipoOperacao) {
	    this.codTipoOperacao = codTipoOperacao;
	}

	public void setCodTipOpercaoFinanceiro(BigDecimal codTipOpercaoFinanceiro) {
	    this.codTipOpercaoFinanceiro = codTipOpercaoFinanceiro;
	}

	public void setDescrOper(String descrOper) {
	    this.descrOper = descrOper;
	}

	public void setNomeFantasia(String nomeFantasia) {
	    this.nomeFantasia = nomeFantasia;
	}

	public BigDecimal getNufin() {
	    return this.nufin;
	}

	public void setNufin(BigDecimal nufin) {
	    this.nufin = nufin;
	}

	public BigDecimal getNumNota() {
	    return this.numNota;
	}

	public void setNumNota(BigDecimal numNota) {
	    this.numNota = numNota;
	}

	public BigDecimal getCodParc() {
	    return this.codParc;
	}

	public void setCodParc(BigDecimal codParc) {
	    this.codParc = codParc;
	}

	public BigDecimal getNumeroDevolucao() {
	    return this.numeroDevolucao;
	}

	public void setNumeroDevolucao(BigDecimal numeroDevolucao) {
	    this.numeroDevolucao = numeroDevolucao;
	}

	public String getRestricaoTipOper() {
	    return this.restricaoTipOper;
	}

	public void setRestricaoTipOper(String restricaoTipOper) {
	    this.restricaoTipOper = restricaoTipOper;
	}

	public Timestamp getDtNeg() {
	    return this.dtNeg;
	}

	public void setDtNeg(Timestamp dtNeg) {
	    this.dtNeg = dtNeg;
	}

	/**
	 * Includes only company, TOP (codTipoOperacao) and barcode, so the other identifiers never
	 * appear in the parent's toString output.
	 */
	public String toString() {
	    StringBuffer buf = new StringBuffer();

	    buf.append("\nDadosAdicionais:\n").append("Empresa: ").append(this.codEmpresa).append("\nTOP: ").append(this.codTipoOperacao).append("\nCód.Barras: ")
		    .append(this.codBarras);

	    return buf.toString();
	}
    }

    /**
     * Bank and accounting details for the settlement: account, posting, document, title type,
     * bank, reconciliation status and date, plus a currency amount. Object fields start null and
     * vlrMoedaBaixa starts at 0.0.
     */
    public class DadosBancarios implements Serializable {
	private String subTipTit;

	public String getSubTipTit() {
	    return this.subTipTit;
	}

	public void setSubTipTit(String subTipTit) {
	    this.subTipTit = subTipTit;
	}

	private BigDecimal codConta;
	private BigDecimal codLancamento;
	private BigDecimal numDocumento;
	private BigDecimal numBco;
	private String descrConta;
	private String descrLancamento;
	private String historico;
	private BigDecimal codTipTit;
	private String descrTipTit;
	private BigDecimal codBanco;
	private String descrBanco;
	private String conciliado;
	private Timestamp dataConciliacao;
	/**
	 * Kept as a primitive double, so "not set" cannot be told apart from an explicit 0.0.
	 */
	private double vlrMoedaBaixa;

	private DadosBancarios() {
	}

	public double getVlrMoedaBaixa() {
	    return this.vlrMoedaBaixa;
	}

	public void setVlrMoedaBaixa(double vlrMoedaBaixa) {
	    this.vlrMoedaBaixa = vlrMoedaBaixa;
	}

	public String getDescrTipTit() {
	    return this.descrTipTit;
	}

	public void setDescrTipTit(String descrTipTit) {
	    this.descrTipTit = descrTipTit;
	}

	public String getDescrBanco() {
	    return this.descrBanco;
	}

	public void setDescrBanco(String descrBanco) {
	    this.descrBanco = descrBanco;
	}

	public BigDecimal getCodBanco() {
	    return this.codBanco;
	}

	public void setCodBanco(BigDecimal codBanco) {
	    this.codBanco = codBanco;
	}

	public BigDecimal getCodTipTit() {
	    return this.codTipTit;
	}

	public void setCodTipTit(BigDecimal codTipTit) {
	    this.codTipTit = codTipTit;
	}

	public BigDecimal getCodConta() {
	    return this.codConta;
	}

	public BigDecimal getCodLancamento() {
	    return this.codLancamento;
	}

	public String getDescrConta() {
	    return this.descrConta;
	}

	public String getDescrLancamento() {
	    return this.descrLancamento;
	}

	public String getHistorico() {
	    return this.historico;
	}

	public BigDecimal getNumDocumento() {
	    return this.numDocumento;
	}

	public BigDecimal getNumBco() {
	    return this.numBco;
	}

	public String getConciliado() {
	    return this.conciliado;
	}

	public Timestamp getDataConciliacao() {
	    return this.dataConciliacao;
	}

	public void setCodConta(BigDecimal codConta) {
	    this.codConta = codConta;
	}

	public void setCodLancamento(BigDecimal codLancamento) {
	    this.codLancamento = codLancamento;
	}

	public void setDescrConta(String descrConta) {
	    this.descrConta = descrConta;
	}

	public void setDescrLancamento(String descrLancamento) {
	    this.descrLancamento = descrLancamento;
	}

	public void setHistorico(String historico) {
	    this.historico = historico;
	}

	public void setNumDocumento(BigDecimal numDocumento) {
	    this.numDocumento = numDocumento;
	}

	public void setNumBco(BigDecimal numBco) {
	    this.numBco = numBco;
	}

	public void setConciliado(String conciliado) {
	    this.conciliado = conciliado;
	}

	public void setDataConciliacao(Timestamp date) {
	    this.dataConciliacao = date;
	}

	/**
	 * Covers only account, posting, document number and history. Title type, bank, reconciliation
	 * and currency fields are left out.
	 */
	public String toString() {
	    StringBuffer buf = new StringBuffer();

	    buf.append("\nDadosBancarios:\n").append("Conta: ").append(this.codConta).append("\nLcto: ").append(this.codLancamento);

	    buf.append("\nDocumento: ").append(this.numDocumento).append("\nHistorico: ").append(this.historico);

	    return buf.toString();
	}
    }

    /**
     * Carries the decision code for the settlement as an int drawn from the constants below, plus
     * a due date and two override values.
     */
    public static class DescisaoBaixa implements Serializable {
	/**
	 * The codes run from 0 to 5. For example, setDescisao(VALOR_MENOR_DESCONTO) stores 5, and a
	 * reader compares getDescisao() against these constants.
	 */
	public static final int CONSIDERAR_ERRO = 0;
	public static final int VALOR_MAIOR_JUROS = 1;
	public static final int VALOR_MAIOR_TROCO = 2;
	public static final int VALOR_MAIOR_CREDITO = 3;
	public static final int VALOR_MENOR_PENDENCIA = 4;
	public static final int VALOR_MENOR_DESCONTO = 5;
	private Timestamp dataVctoPendencia;
	/**
	 * Starts at 0, the value of CONSIDERAR_ERRO, so an object whose decision was never set reads
	 * as that case.
	 */
	private int descisao = 0;
	/**
	 * The field name starts with a capital letter; its getter and setter are
	 * getConcatSobreporHistFin and setConcatSobreporHistFin.
	 */
	private String ConcatSobreporHistFin;
	private BigDecimal substNossoNumFinac;

	private DescisaoBaixa() {
	}

	public Timestamp getDataVctoPendencia() {
	    return this.dataVctoPendencia;
	}

	public int getDescisao() {
	    return this.descisao;
	}

	public void setDataVctoPendencia(Timestamp dataVctoPendencia) {
	    this.dataVctoPendencia = dataVctoPendencia;
	}

	/**
	 * Stores any int as given. Nothing here checks the value against the six constants, so an
	 * out-of-range code such as 9 is kept unchanged.
	 */
	public void setDescisao(int descisao) {
	    this.descisao = descisao;
	}

	public String getConcatSobreporHistFin() {
	    return this.ConcatSobreporHistFin;
	}

	public void setConcatSobreporHistFin(String ConcatSobreporHistFin) {
	    this.ConcatSobreporHistFin = ConcatSobreporHistFin;
	}

	public BigDecimal getSubstNossoNumFinac() {
	    return this.substNossoNumFinac;
	}

	public void setSubstNossoNumFinac(BigDecimal substNossoNumFinac) {
	    this.substNossoNumFinac = substNossoNumFinac;
	}
    }

    /**
     * Figures for the pending balance: due date, settled proportion, discounts, fees, tax amounts,
     * included interest and penalty, and total. Every amount is a double that starts at 0.0.
     */
    public class DadosPendencia implements Serializable {
	/**
	 * Declared apart from the other fields but stored the same way. ValoresBaixa has its own
	 * separate vlrJurosNeg and vlrMultaNeg, and nothing here keeps the two pairs in sync.
	 */
	private double vlrJuroNeg;
	private double vlrMultaNeg;

	public double getVlrJuroNeg() {
	    return this.vlrJuroNeg;
	}

	public void setVlrJuroNeg(double vlrJuroNeg) {
	    this.vlrJuroNeg = vlrJuroNeg;
	}

	public double getVlrMultaNeg() {
	    return this.vlrMultaNeg;
	}

	public void setVlrMultaNeg(double vlrMultaNeg) {
	    this.vlrMultaNeg = vlrMultaNeg;
	}

	/**
	 * No toString exists for this class. The parent's toString skips it, so these values appear in
	 * no text output.
	 */
	private Timestamp dtVencimento;
	private double proporcaoBaixa;
	private double vlrDesconto;
	private double vlrDespesaCartorio;
	private double vlrInss;
	private double vlrIrf;
	private double vlrIss;
	private double vlrJuroOriginal;
	private double vlrJuroIncluso;
	private double vlrMultaInclusa;
	private double vlrOutrosImpostos;
	private double vlrOutrosImpostosMensais;
	private double vlrTaxaAdm;
	private double vlrTotal;
	private double vlrVendor;

	/**
	 * Private, so the only instance is the one the DadosBaixa constructor creates.
	 */
	private DadosPendencia() {
	}

	public Timestamp getDtVencimento() {
	    return this.dtVencimento;
	}

	public double getProporcaoBaixa() {
	    return this.proporcaoBaixa;
	}

	public double getVlrDesconto() {
	    return this.vlrDesconto;
	}

	public double getVlrDespesaCartorio() {
	    return this.vlrDespesaCartorio;
	}

	public double getVlrInss() {
	    return this.vlrInss;
	}

	public double getVlrIrf() {
	    return this.vlrIrf;
	}

	public double getVlrIss() {
	    return this.vlrIss;
	}

	public double getVlrJuroOriginal() {
	    return this.vlrJuroOriginal;
	}

	public double getVlrJuroIncluso() {
	    return this.vlrJuroIncluso;
	}

	public double getVlrMultaInclusa() {
	    return this.vlrMultaInclusa;
	}

	public double getVlrOutrosImpostos() {
	    return this.vlrOutrosImpostos;
	}

	public double getVlrOutrosImpostosMensais() {
	    return this.vlrOutrosImpostosMensais;
	}

	public double getVlrTaxaAdm() {
	    return this.vlrTaxaAdm;
	}

	public double getVlrTotal() {
	    return this.vlrTotal;
	}

	public double getVlrVendor() {
	    return this.vlrVendor;
	}

	public void setDtVencimento(Timestamp dtVencimento) {
	    this.dtVencimento = dtVencimento;
	}

	public void setProporcaoBaixa(double proporcaoBaixa) {
	    this.proporcaoBaixa = proporcaoBaixa;
	}

	public void setVlrDesconto(double vlrDesconto) {
	    this.vlrDesconto = vlrDesconto;
	}

	public void setVlrDespesaCartorio(double vlrDespesaCartorio) {
	    this.vlrDespesaCartorio = vlrDespesaCartorio;
	}

	public void setVlrInss(double vlrInss) {
	    this.vlrInss = vlrInss;
	}

	public void setVlrIrf(double vlrIrf) {
	    this.vlrIrf = vlrIrf;
	}

	public void setVlrIss(double vlrIss) {
	    this.vlrIss = vlrIss;
	}

	public void setVlrJuroOriginal(double vlrJuroOriginal) {
	    this.vlrJuroOriginal = vlrJuroOriginal;
	}

	public void setVlrJuroIncluso(double vlrJuroIncluso) {
	    this.vlrJuroIncluso = vlrJuroIncluso;
	}

	public void setVlrMultaInclusa(double vlrMultaInclusa) {
	    this.vlrMultaInclusa = vlrMultaInclusa;
	}

	public void setVlrOutrosImpostos(double vlrOutrosImpostos) {
	    this.vlrOutrosImpostos = vlrOutrosImpostos;
	}

	public void setVlrOutrosImpostosMensais(double vlrOutrosImpostosMensais) {
	    this.vlrOutrosImpostosMensais = vlrOutrosImpostosMensais;
	}

	public void setVlrTaxaAdm(double vlrTaxaAdm) {
	    this.vlrTaxaAdm = vlrTaxaAdm;
	}

	public void setVlrTotal(double vlrTotal) {
	    this.vlrTotal = vlrTotal;
	}

	public void setVlrVendor(double vlrVendor) {
	    this.vlrVendor = vlrVendor;
	}
    }

    /**
     * Tax amounts and retention flags for the settlement. The three retention booleans start false
     * and every amount starts at 0.0.
     */
    public class Impostos implements Serializable {
	/**
	 * Starts as an empty list, so getOutrosImpostosMensaisInfo returns a collection rather than
	 * null unless a caller later passes null to the setter.
	 */
	private Collection outrosImpostosMensaisInfo = new ArrayList();
	private boolean inssRetido;
	private boolean irrfRetido;
	private boolean issRetido;
	private boolean retencaoParcial;
	private double baseDevidaOutrosImpostosMensais;
	private double outrosImpostos;
	private double outrosImpostosMensais;
	private double vlrInss;
	private double vlrIrrf;
	private double vlrIss;
	private double vlrVendor;

	private Impostos() {
	}

	public double getBaseDevidaOutrosImpostosMensais() {
	    return this.baseDevidaOutrosImpostosMensais;
	}

	public double getOutrosImpostos() {
	    return this.outrosImpostos;
	}

	public double getOutrosImpostosMensais() {
	    return this.outrosImpostosMensais;
	}

	/**
	 * Returns the live collection. Elements added through it are visible to every later reader of
	 * this Impostos.
	 */
	public Collection getOutrosImpostosMensaisInfo() {
	    return this.outrosImpostosMensaisInfo;
	}

	public double getVlrInss() {
	    return this.vlrInss;
	}

	public double getVlrIrrf() {
	    return this.vlrIrrf;
	}

	public double getVlrIss() {
	    return this.vlrIss;
	}

	public double getVlrVendor() {
	    return this.vlrVendor;
	}

	public boolean isInssRetido() {
	    return this.inssRetido;
	}

	public boolean isIrrfRetido() {
	    return this.irrfRetido;
	}

	public boolean isIssRetido() {
	    return this.issRetido;
	}

	public boolean isRetencaoParcial() {
	    return this.retencaoParcial;
	}

	public void setBaseDevidaOutrosImpostosMensais(double baseDevidaOutrosImpostosMensais) {
	    this.baseDevidaOutrosImpostosMensais = baseDevidaOutrosImpostosMensais;
	}

	public void setInssRetido(boolean inssRetido) {
	    this.inssRetido = inssRetido;
	}

	public void setIrrfRetido(boolean irrfRetido) {
	    this.irrfRetido = irrfRetido;
	}

	public void setIssRetido(boolean issRetido) {
	    this.issRetido = issRetido;
	}

	public void setOutrosImpostos(double outrosImpostos) {
	    this.outrosImpostos = outrosImpostos;
	}

	public void setOutrosImpostosMensais(double outrosImpostosMensais) {
	    this.outrosImpostosMensais = outrosImpostosMensais;
	}

	/**
	 * Replaces the whole collection reference without copying, and accepts null. After
	 * setOutrosImpostosMensaisInfo(null), the getter returns null.
	 */
	public void setOutrosImpostosMensaisInfo(Collection outrosImpostosMensaisInfo) {
	    this.outrosImpostosMensaisInfo = outrosImpostosMensaisInfo;
	}

	public void setRetencaoParcial(boolean retencaoParcial) {
	    this.retencaoParcial = retencaoParcial;
	}

	public void setVlrInss(double vlrInss) {
	    this.vlrInss = vlrInss;
	}

	public void setVlrIrrf(double vlrIrrf) {
	    this.vlrIrrf = vlrIrrf;
	}

	public void setVlrIss(double vlrIss) {
	    this.vlrIss = vlrIss;
	}

	public void setVlrVendor(double vlrVendor) {
	    this.vlrVendor = vlrVendor;
	}

	/**
	 * Lists the other-tax amounts, the INSS, IRRF, ISS and vendor values, and the three retention
	 * flags. The partial-retention flag and the monthly base are not included.
	 */
	public String toString() {
	    StringBuffer buf = new StringBuffer();

	    buf.append("\nImpostos:\n").append("Outros Imp: ").append(this.outrosImpostos).append("\nOutros Imp Mensais: ").append(this.outrosImpostosMensais);

	    buf.append("\nINSS: ").append(this.vlrInss);
	    buf.append("\nIRRF: ").append(this.vlrIrrf);
	    buf.append("\nISS: ").append(this.vlrIss);
	    buf.append("\nVENDOR: ").append(this.vlrVendor);

	    buf.append("\nINSS retido: ").append(this.inssRetido);
	    buf.append("\nIRRF retido: ").append(this.irrfRetido);
	    buf.append("\nISS retido: ").append(this.issRetido);

	    return buf.toString();
	}
    }

    /**
     * Amounts for the settlement itself: original, split, total and settled values, discounts,
     * interest and penalty in several forms, fees and currency data.
     */
    public class ValoresBaixa implements Serializable {
	/**
	 * The only BigDecimal amount in this class; it starts null, while every double amount below
	 * starts at 0.0.
	 */
	private BigDecimal vlrOriginal;

	public BigDecimal getVlrOriginal() {
	    return this.vlrOriginal;
	}

	public void setVlrOriginal(BigDecimal vlrOriginal) {
	    this.vlrOriginal = vlrOriginal;
	}

	/**
	 * Interest and penalty both start as TipoJurosMulta.INCLUSO, so that type applies unless a
	 * caller sets another one.
	 */
	private TipoJurosMulta tipoJuros = TipoJurosMulta.INCLUSO;
	private TipoJurosMulta tipoMulta = TipoJurosMulta.INCLUSO;
	private double taxaAdm;
	private double vlrDesconto;
	private double vlrDesdob;
	private double vlrDespesasCartorio;
	private double vlrJuros;
	private double vlrMulta;
	private double vlrJurosLib;
	private double vlrMultaLib;
	private double vlrJurosNeg;
	private double vlrMultaNeg;
	private double vlrJurosEmb;
	private double vlrMultaEmb;
	private double vlrTotal;
	/**
	 * The field name is lowercase; it is read and written through getVlrBaixa and setVlrBaixa.
	 */
	private double vlrbaixa;
	private double vlrMoeda;
	private double vlrVarCambial;
	private String tipoMoeda;
	private int codMoeda;

	private ValoresBaixa() {
	}

	public int getCodMoeda() {
	    return this.codMoeda;
	}

	public void setCodMoeda(int codMoeda) {
	    this.codMoeda = codMoeda;
	}

	public String getTipoMoeda() {
	    return this.tipoMoeda;
	}

	public void setTipoMoeda(String tipoMoeda) {
	    this.tipoMoeda = tipoMoeda;
	}

	public double getVlrMoeda() {
	    return this.vlrMoeda;
	}

	public void setVlrMoeda(double vlrMoeda) {
	    this.vlrMoeda = vlrMoeda;
	}

	public double getVlrVarCambial() {
	    return this.vlrVarCambial;
	}

	public void setVlrVarCambial(double vlrVarCambial) {
	    this.vlrVarCambial = vlrVarCambial;
	}

	public double getVlrJurosEmb() {
	    return this.vlrJurosEmb;
	}

	public void setVlrJurosEmb(double vlrJurosEmb) {
	    this.vlrJurosEmb = vlrJurosEmb;
	}

	public double getVlrMultaEmb() {
	    return this.vlrMultaEmb;
	}

	public void setVlrMultaEmb(double vlrMultaEmb) {
	    this.vlrMultaEmb = vlrMultaEmb;
	}

	public double getTaxaAdm() {
	    return this.taxaAdm;
	}

	public TipoJurosMulta getTipoJuros() {
	    return this.tipoJuros;
	}

	public TipoJurosMulta getTipoMulta() {
	    return this.tipoMulta;
	}

	public double getVlrDesconto() {
	    return this.vlrDesconto;
	}

	public double getVlrDesdob() {
	    return this.vlrDesdob;
	}

	public double getVlrDespesasCartorio() {
	    return this.vlrDespesasCartorio;
	}

	public double getVlrJuros() {
	    return this.vlrJuros;
	}

	public double getVlrMulta() {
	    return this.vlrMulta;
	}

	public double getVlrTotal() {
	    return this.vlrTotal;
	}

	public void setTaxaAdm(double taxaAdm) {
	    this.taxaAdm = taxaAdm;
	}

	public void setTipoJuros(TipoJurosMulta tipoJuros) {
	    this.tipoJuros = tipoJuros;
	}

	public void setTipoMulta(TipoJurosMulta tipoMulta) {
	    this.tipoMulta = tipoMulta;
	}

	public void setVlrDesconto(double vlrDesconto) {
	    this.vlrDesconto = vlrDesconto;
	}

	public void setVlrDesdob(double vlrDesdob) {
	    this.vlrDesdob = vlrDesdob;
	}

	public void setVlrDespesasCartorio(double vlrDespesasCartorio) {
	    this.vlrDespesasCartorio = vlrDespesasCartorio;
	}

	public void setVlrJuros(double vlrJuros) {
	    this.vlrJuros = vlrJuros;
	}

	public void setVlrMulta(double vlrMulta) {
	    this.vlrMulta = vlrMulta;
	}

	public void setVlrTotal(double vlrTotal) {
	    this.vlrTotal = vlrTotal;
	}

	public double getVlrJurosLib() {
	    return this.vlrJurosLib;
	}

	public void setVlrJurosLib(double vlrJurosLib) {
	    this.vlrJurosLib = vlrJurosLib;
	}

	public double getVlrMultaLib() {
	    return this.vlrMultaLib;
	}

	public void setVlrMultaLib(double vlrMultaLib) {
	    this.vlrMultaLib = vlrMultaLib;
	}

	public double getVlrJurosNeg() {
	    return this.vlrJurosNeg;
	}

	public void setVlrJurosNeg(double vlrJurosNeg) {
	    this.vlrJurosNeg = vlrJurosNeg;
	}

	public double getVlrMultaNeg() {
	    return this.vlrMultaNeg;
	}

	public void setVlrMultaNeg(double vlrMultaNeg) {
	    this.vlrMultaNeg = vlrMultaNeg;
	}

	public double getVlrBaixa() {
	    return this.vlrbaixa;
	}

	public void setVlrBaixa(double vlrbaixa) {
	    this.vlrbaixa = vlrbaixa;
	}

	/**
	 * Prints fees, discount, interest and penalty in their plain, negotiated and forgiven forms,
	 * then total, split value, both types and the settled value. The original value, the "Emb"
	 * amounts and the currency fields are not shown.
	 */
	public String toString() {
	    StringBuffer buf = new StringBuffer();

	    buf.append("\nValores:\n");
	    buf.append("\nTx.Adm: ").append(this.taxaAdm);
	    buf.append("\nDesconto: ").append(this.vlrDesconto);
	    buf.append("\nDesp. Cart.: ").append(this.vlrDespesasCartorio);
	    buf.append("\nJuros: ").append(this.vlrJuros);
	    buf.append("\nMulta: ").append(this.vlrMulta);
	    buf.append("\nJuros Neg.: ").append(this.vlrJurosNeg);
	    buf.append("\nMulta Neg.: ").append(this.vlrMultaNeg);
	    buf.append("\nJuros Perdão: ").append(this.vlrJurosLib);
	    buf.append("\nMulta Perdão: ").append(this.vlrMultaLib);
	    buf.append("\nTotal: ").append(this.vlrTotal);
	    buf.append("\nVlr.Desdob: ").append(this.vlrDesdob);
	    buf.append("\nTip.Juro: ").append(this.tipoJuros);
	    buf.append("\nTip.Multa: ").append(this.tipoMulta);
	    buf.append("\nVlrbaixa: ").append(this.vlrbaixa);

	    return buf.toString();
	}
    }

    /**
     * Plain accessor for the split identifier; it stays null until setDesdobramento is called.
     */
    public String getDesdobramento() {
	return this.desdobramento;
    }

    public void setDesdobramento(String desdobramento) {
	this.desdobramento = desdobramento;
    }

    public void setTipMarcacaoCheque(String tipMarcacaoCheque) {
	this.tipMarcacaoCheque = tipMarcacaoCheque;
    }

    public String getTipMarcacaoCheque() {
	return this.tipMarcacaoCheque;
    }

    public boolean isRegimeCaixa() {
	return this.regimeCaixa;
    }

    public void setRegimeCaixa(boolean regimeCaixa) {
	this.regimeCaixa = regimeCaixa;
    }

    public boolean isReterImpostosRetroativos() {
	return this.reterImpostosRetroativos;
    }

    public void setReterImpostosRetroativos(boolean reterImpostosRetroativos) {
	this.reterImpostosRetroativos = reterImpostosRetroativos;
    }

    public boolean isRetencaoRetroativa() {
	return this.retencaoRetroativa;
    }

    public void setRetencaoRetroativa(boolean retencaoRetroativa) {
	this.retencaoRetroativa = retencaoRetroativa;
    }

    /**
     * Null by default and no code here fills it from dataBaixa, so callers get null until
     * setDtMovBancario is called.
     */
    public Timestamp getDtMovBancario() {
	return this.dtMovBancario;
    }

    public void setDtMovBancario(Timestamp dtMovBancario) {
	this.dtMovBancario = dtMovBancario;
    }

    /**
     * Returns the stored reference, which may be null, because the field has no initializer and
     * the constructor does not set it.
     */
    public BigDecimal getTotalBaixaAgrupada() {
	return totalBaixaAgrupada;
    }

    public void setTotalBaixaAgrupada(BigDecimal totalBaixaAgrupada) {
	this.totalBaixaAgrupada = totalBaixaAgrupada;
    }
}
