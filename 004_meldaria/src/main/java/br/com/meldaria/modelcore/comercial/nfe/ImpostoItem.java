/*
 * Holds the tax data computed for one item in package-visible mutable fields, filled and read
 * directly by other classes in the package. On top of the raw fields it offers a derived
 * reduced-base percentage, a short text summary, a grouping key for merging equal taxes, and a
 * field-by-field copy.
 */
package br.com.meldaria.modelcore.comercial.nfe;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

/**
 * Class implementada para armazenar dados do imposto.
 */
public class ImpostoItem
{
	int    sequenciaItem;
	int    codigoImposto;
	int    codIncidencia;
	double aliquota;
	String COMIVA;
	double IVA;	
	int    CST;
	String PERCVLR;
	double base;
	double baseReduzida;
	double VLRREPRED;
	double VLRREPREDSEMDESC;
	double pauta;
	double valor;
	BigDecimal codLST;
	String usoProduto;
	double valorICMSOperacao;
	double percDiferimento;
	double valorICMSDiferimento;
	double aliqIntDest;
	double percPartDifal;
	double vlrDifalDest;
	double vlrDifalRem;
	double aliquotaDifal;
	double percFcp;
	double vlrFcp;
	double percRedBase;
	double baseDifal;
	double baseFcp;
	double baseFCPInterno;	
	double percFCPInterno;
	double vlrFCPInterno;
	double vlrRepasseDifalFcp;
	double percRedBaseEfetivo;
	double baseRedEfetivo;
	double aliquotaEfetivo;
	double vlrEfetivo;
	double valorIcmsDiferimentoSemArred;
	double valorIcmsOperacaoSemArred;
	double aliquotaDeson;
	double valorDeson;
	BigDecimal tipCalcFcpEspec;
	double percRedAdRemIcms;
	int motRedAdRem;
	double vlrIcmsMonoDev;
	double vlrIcmsMonoDif;
	String codBenef;
	BigDecimal percRedPr;
	BigDecimal vlrCredPr;
	
	/**
	 * An explicit percRedBase is returned whenever it is nonzero. Otherwise the percentage comes
	 * from how much smaller baseReduzida is than base. For example, base 200 and baseReduzida 150
	 * give 150/200*100 = 75, rounded to 4 decimals, so the result is 100 - 75 = 25. A zero or
	 * negative base, or a reduced base not below base, returns 0, and the division is never
	 * reached with a zero base.
	 */
	double getPercentBaseReduzida() {
		if (percRedBase != 0) {
			return percRedBase;
		} if (base > 0 && baseReduzida < base) {
			return 100 - BigDecimalUtil.getRoundedDouble(((baseReduzida / base) * 100), 4);
		} else {
			return 0;
		}
	}
	
	@Override
	public String toString()
	{
		// Only identifying fields, rate, bases and value are shown; the DIFAL, FCP and other
		// fields are left out.
		return "[Seq: " + sequenciaItem + " Cód: " + codigoImposto + " Aliq: " + aliquota + " Iva: " + IVA + " Cst: " + CST + " Base: " + base + " BaseRed: " + baseReduzida + " Vlr:" + valor + "]";
	}
	
	/**
	 * Retorna uma chave com as chaves para agrupamento do mesmo imposto.
	 */
	public String getChaveAgrupamento()
	{
		// Two items get the same key only when tax code, rate, COMIVA, IVA, CST, PERCVLR and
		// incidence all match. Sequence, bases and values are excluded, so taxes from different
		// items can share a key. Doubles use Java's default text form, so any difference in a rate
		// gives a distinct key.
		return "[Cód: " + codigoImposto + " Aliq: " + aliquota + " COMIVA: " + COMIVA + " Iva: " + IVA + " Cst: " + CST + " PERCVLR: " + PERCVLR +
				" CODINC: " + codIncidencia + "]";
	}
	
	/**
	 * métodos clone implementado para facilitar algumas chamadas.
	 */
	@Override
	public Object clone()
	{
		// Builds a fresh instance rather than calling super.clone and copies each field by
		// assignment. String and BigDecimal references are shared, which is harmless since both
		// types are immutable. A field added to the class must also be copied here, or clones will
		// hold its default value.
		final ImpostoItem clone = new ImpostoItem();
		clone.sequenciaItem = sequenciaItem;
		clone.codigoImposto = codigoImposto;
		clone.codIncidencia = codIncidencia;
		clone.aliquota = aliquota;
		clone.COMIVA = COMIVA;
		clone.IVA = IVA;		
		clone.CST = CST;
		clone.PERCVLR = PERCVLR;
		clone.base = base;
		clone.baseReduzida = baseReduzida;
		clone.VLRREPRED = VLRREPRED;
		clone.VLRREPREDSEMDESC = VLRREPREDSEMDESC;
		clone.pauta = pauta;
		clone.valor = valor;
		clone.usoProduto = usoProduto;
		clone.codLST = codLST;
		clone.valorICMSOperacao = valorICMSOperacao;
		clone.percDiferimento = percDiferimento;
		clone.valorICMSDiferimento = valorICMSDiferimento;
		clone.aliqIntDest = aliqIntDest;
		clone.percPartDifal = percPartDifal;
		clone.vlrDifalDest = vlrDifalDest;
		clone.vlrDifalRem = vlrDifalRem;
		clone.aliquotaDifal = aliquotaDifal;
		clone.percFcp = percFcp;
		clone.vlrFcp = vlrFcp;
		clone.percRedBase = percRedBase;
		clone.baseDifal = baseDifal;
		clone.baseFcp = baseFcp;
		clone.baseFCPInterno = baseFCPInterno;		
		clone.percFCPInterno = percFCPInterno;
		clone.vlrFCPInterno = vlrFCPInterno;
		clone.vlrRepasseDifalFcp = vlrRepasseDifalFcp;
		clone.percRedBaseEfetivo = percRedBaseEfetivo;
		clone.baseRedEfetivo = baseRedEfetivo;
		clone.aliquotaEfetivo = aliquotaEfetivo;
		clone.vlrEfetivo = vlrEfetivo;
		clone.valorIcmsDiferimentoSemArred = valorIcmsDiferimentoSemArred;
		clone.valorIcmsOperacaoSemArred = valorIcmsOperacaoSemArred;
		clone.aliquotaDeson = aliquotaDeson;
	    clone.valorDeson = valorDeson;
	    clone.tipCalcFcpEspec = tipCalcFcpEspec;
	    clone.motRedAdRem = motRedAdRem;
	    clone.percRedAdRemIcms = percRedAdRemIcms;
	    clone.vlrIcmsMonoDev = vlrIcmsMonoDev;
	    clone.vlrIcmsMonoDif = vlrIcmsMonoDif;
	    clone.codBenef = codBenef;
	    clone.percRedPr = percRedPr;
	    clone.vlrCredPr = vlrCredPr;
		
		return clone;
	}
}
