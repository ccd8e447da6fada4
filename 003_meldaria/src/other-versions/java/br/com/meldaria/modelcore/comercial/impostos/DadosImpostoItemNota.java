/*
 * Mutable per-item tax record for an invoice line, holding rate, base, value, base reduction and
 * DIFAL/FCP figures. Two static maps resolve the names PIS, COFINS and CSSL to fixed incidence and
 * type codes. The rate setters and the base and value setters pass their input through
 * BigDecimalUtil.getValueOrZero and then getRounded, giving 4 for rates and 2 for the rest. The
 * DIFAL, FCP and ISS setters store their argument unchanged. clone builds a new instance field by
 * field, and temDifalOuFundoCombateAPobrezaCalculado reports whether any DIFAL or FCP figure is
 * non-zero.
 */
package br.com.meldaria.modelcore.comercial.impostos;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class DadosImpostoItemNota
{
	public  BigDecimal IVA = BigDecimal.ZERO;
	public  BigDecimal indiceBase = BigDecimal.ZERO;
	public  BigDecimal indiceIVA = BigDecimal.ZERO;
	public  BigDecimal indiceRedBase = BigDecimal.ZERO;
	public BigDecimal nuNota;
	public  BigDecimal sequencia;
	public  String comIVA;
	public  String percVlr = "P";
	/**
	 * Raw, shared maps filled once in the static block and never written again here, so every
	 * instance and thread reads the same three entries.
	 */
	private static Map incidenciaPorNome = new HashMap();
	private static Map tipoPorNome = new HashMap();
	public  String retemFin = "N";
	public  boolean ipiIncideIcms = false;
	public  boolean ivaReduzido = true;
	public  boolean remover = true;
	public  int CST;
	public  int tipo;
	public  int tipoImposto = 1 ;
	public  int tipoIncidencia = 1;
	private BigDecimal aliquota = BigDecimal.ZERO;
	/**
	 * Starts at -1 rather than zero, so a stored zero can be told apart from the default.
	 */
	private BigDecimal aliquotaNormal = BigDecimal.ONE.negate();
	private BigDecimal base = BigDecimal.ZERO;
	/**
	 * The only BigDecimal field here with no default value, so getBaseReduzida returns null until
	 * setBaseReduzida is called.
	 */
	private BigDecimal baseReduzida;
	private BigDecimal pauta = BigDecimal.ZERO;
	private BigDecimal percRedBase = BigDecimal.ZERO;
	private BigDecimal valor = BigDecimal.ZERO;
	private BigDecimal vlrContabil = BigDecimal.ZERO;
	private BigDecimal vlrCred = BigDecimal.ZERO;
	private BigDecimal vlrRepasseRed = BigDecimal.ZERO;
	private String tipoDeducaoIss;
	private String codTribMunicipio;
	private  BigDecimal codTipServico;
	private BigDecimal aliqIntDest = BigDecimal.ZERO;
	private BigDecimal percPartDifal = BigDecimal.ZERO;
	private BigDecimal vlrDifalDest = BigDecimal.ZERO;
	private BigDecimal vlrDifalRem = BigDecimal.ZERO;
	private BigDecimal percFcp = BigDecimal.ZERO;
	private BigDecimal vlrFcp = BigDecimal.ZERO;
	private BigDecimal baseDifal = BigDecimal.ZERO;
	private BigDecimal tipoCalcDifal = BigDecimal.ZERO;
	private String digitado = "N";
 
	private BigDecimal baseFcp = BigDecimal.ZERO;
	private BigDecimal baseFCPInterno = BigDecimal.ZERO;
	private BigDecimal percFCPInterno = BigDecimal.ZERO;
	private BigDecimal vlrFCPInterno = BigDecimal.ZERO;
	private boolean zerarDifalRem = false;

	/**
	 * Gives each of the three names incidence 0, while the type codes differ: 6, 7 and 9.
	 */
	static
	{
	    incidenciaPorNome.put("PIS", Integer.valueOf(0));
	    incidenciaPorNome.put("COFINS", Integer.valueOf(0));
	    incidenciaPorNome.put("CSSL", Integer.valueOf(0));
	    tipoPorNome.put("PIS", Integer.valueOf(6));
	    tipoPorNome.put("COFINS", Integer.valueOf(7));
	    tipoPorNome.put("CSSL", Integer.valueOf(9));		
	}
	public BigDecimal getAliquota()
	{
		return aliquota;
	}
	public BigDecimal getAliquotaNormal()
	{
		return aliquotaNormal;
	}
	public BigDecimal getBase()
	{
		return base;
	}	
	public BigDecimal getBaseReduzida()
	{
		return baseReduzida;
	}
	/**
	 * Looks the name up in incidenciaPorNome and unboxes the result. Any name other than PIS,
	 * COFINS or CSSL, including null, returns null from the map, so the intValue call throws
	 * NullPointerException.
	 */
	public static int getIncidencia(String tipoTib)
	{
		return ((Integer)incidenciaPorNome.get(tipoTib)).intValue();
	}
	/**
	 * Same lookup against tipoPorNome, for example "COFINS" gives 7. Any name not in the map
	 * throws NullPointerException when the result is unboxed.
	 */
	public static int getTipo(String tipoTib)
	{
		return ((Integer)tipoPorNome.get(tipoTib)).intValue();
	}
	public BigDecimal getPauta()
	{
		return pauta;
	}
	public BigDecimal getPercRedBase()
	{
		return percRedBase;
	}
	public BigDecimal getValor()
	{
		return valor;
	}
	public BigDecimal getVlrContabil() {
		return vlrContabil;
	}
	public BigDecimal getVlrCred()
	{
		return vlrCred;
	}	
	public BigDecimal getVlrRepasseRed()
	{
		return vlrRepasseRed;
	}
	
	public BigDecimal getBaseDifal()
	{
		return baseDifal;
	}	
	
	public BigDecimal getTipoCalcDifal()
	{
		return tipoCalcDifal;
	}	
	
	/**
	 * Rates are normalized with 4 passed to getRounded, while base, pauta, percRedBase and the
	 * value setters below pass 2.
	 */
	public void setAliquota(BigDecimal aliquota)
	{
		this.aliquota = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(aliquota), 4);
	}
	public void setAliquotaNormal(BigDecimal aliquotaNormal)
	{
		this.aliquotaNormal = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(aliquotaNormal), 4);
	}
	public void setBase(BigDecimal base)
	{
		this.base = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(base),2);
	}
	public void setBaseReduzida(BigDecimal base)
	{
		this.baseReduzida = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(base),2);
	}
	public void setPauta(BigDecimal pauta)
	{
		this.pauta = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(pauta),2);
	}
	public void setPercRedBase(BigDecimal percRedBase)
	{
		this.percRedBase = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(percRedBase),2);
	}
	public void setValor(BigDecimal valor)
	{
		this.valor = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(valor),2);
	}
	public void setVlrContabil(BigDecimal vlrContabil) {
		this.vlrContabil = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(vlrContabil),2);
	}
	public void setVlrCred(BigDecimal vlrCred)
	{
		this.vlrCred = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(vlrCred),2);
	}
	public void setVlrRepasseRed(BigDecimal vlrRepasseRed)
	{
		this.vlrRepasseRed = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(vlrRepasseRed),2);
	}
	
	/**
	 * Unlike the rounded setters above, this stores the argument as given, null included, with no
	 * zero default or rounding; the same holds for every DIFAL, FCP and ISS setter further down.
	 */
	public void setBaseDifal(BigDecimal baseDifal)
	{
		this.baseDifal = baseDifal;
	}	

	public void setTipoCalcDifal(BigDecimal tipoCalcDifal)
	{
		this.tipoCalcDifal = tipoCalcDifal;
	}	

	/**
	 * Builds a new instance and copies fields one by one instead of using Object.clone. BigDecimal
	 * and String references are shared, which works because those types are immutable. Fields left
	 * uncopied keep the defaults from a fresh instance.
	 */
	public Object clone()
	{
		DadosImpostoItemNota n = new DadosImpostoItemNota();
		n.IVA = this.IVA;
		n.indiceBase = this.indiceBase;
		n.indiceIVA = this.indiceIVA;
		n.indiceRedBase = this.indiceRedBase;
		n.nuNota= this.nuNota;
		n.sequencia=this.sequencia;
		n.comIVA=this.comIVA;
		n.percVlr=this.percVlr;
		n.retemFin=this.retemFin;
		n.ipiIncideIcms=this.ipiIncideIcms;
		n.ivaReduzido=this.ivaReduzido;
		n.remover=this.remover;
		n.CST=this.CST;
		n.tipo = this.tipo;
		n.tipoImposto = this.tipoImposto;
		n.tipoIncidencia = this.tipoIncidencia;		
		n.aliquota = this.aliquota;
		n.base = this.base;
		n.baseReduzida = this.baseReduzida;
		n.pauta = this.pauta;
		n.percRedBase = this.percRedBase;
		n.valor = this.valor;
		n.vlrContabil = this.vlrContabil;
		n.vlrCred = this.vlrCred;
		n.vlrRepasseRed = this.vlrRepasseRed;
		n.tipoDeducaoIss = this.tipoDeducaoIss;
		n.codTribMunicipio = this.codTribMunicipio;
		n.codTipServico = this.codTipServico;
		n.aliqIntDest = this.aliqIntDest;
		n.percPartDifal = this.percPartDifal;
		n.vlrDifalDest = this.vlrDifalDest;
		n.vlrDifalRem = this.vlrDifalRem;
		n.percFcp = this.percFcp;
		n.vlrFcp = this.vlrFcp;
		n.baseDifal = this.baseDifal;
		n.tipoCalcDifal=this.tipoCalcDifal;
		n.baseFcp=this.baseFcp;
		n.baseFCPInterno=this.baseFCPInterno;
		n.percFCPInterno=this.percFCPInterno;
		n.vlrFCPInterno=this.vlrFCPInterno;
		n.zerarDifalRem = this.zerarDifalRem;
		return n;
	}

	public String getTipoDeducaoIss() {
		return tipoDeducaoIss;
	}
	public void setTipoDeducaoIss(String tipoDeducaoIss) {
		this.tipoDeducaoIss = tipoDeducaoIss;
	}
	public String getCodTribMunicipio() {
		return codTribMunicipio;
	}
	public void setCodTribMunicipio(String codTribMunicipio) {
		this.codTribMunicipio = codTribMunicipio;
	}
	public BigDecimal getCodTipServico() {
		return codTipServico;
	}
	public void setCodTipServico(BigDecimal codTipServico) {
		this.codTipServico = codTipServico;
	}
	public BigDecimal getAliqIntDest() {
		return aliqIntDest;
	}
	public void setAliqIntDest(BigDecimal aliqIntDest) {
		this.aliqIntDest = aliqIntDest;
	}
	public BigDecimal getPercPartDifal() {
		return percPartDifal;
	}
	public void setPercPartDifal(BigDecimal percPartDifal) {
		this.percPartDifal = percPartDifal;
	}
	public BigDecimal getVlrDifalDest() {
		return vlrDifalDest;
	}
	public void setVlrDifalDest(BigDecimal vlrDifalDest) {
		this.vlrDifalDest = vlrDifalDest;
	}

	public BigDecimal getVlrDifalRem()
	{
		return vlrDifalRem;
	}

	public void setVlrDifalRem(BigDecimal vlrDifalRem)
	{
		this.vlrDifalRem = vlrDifalRem;
	}

	public BigDecimal getPercFcp()
	{
		return percFcp;
	}

	public void setPercFcp(BigDecimal percFcp)
	{
		this.percFcp = percFcp;
	}

	public BigDecimal getVlrFcp()
	{
		return vlrFcp;
	}

	public void setVlrFcp(BigDecimal vlrFcp)
	{
		this.vlrFcp = vlrFcp;
	}

	public BigDecimal getBaseFcp()
	{
		return baseFcp;
	}

	public void setBaseFcp(BigDecimal baseFcp)
	{
		this.baseFcp = baseFcp;
	}
	public BigDecimal getBaseFCPInterno() {
		return baseFCPInterno;
	}
	public void setBaseFCPInterno(BigDecimal baseFCPInterno) {
		this.baseFCPInterno = baseFCPInterno;
	}
	public BigDecimal getPercFCPInterno() {
		return percFCPInterno;
	}
	public void setPercFCPInterno(BigDecimal percFCPInterno) {
		this.percFCPInterno = percFCPInterno;
	}
	public BigDecimal getVlrFCPInterno() {
		return vlrFCPInterno;
	}
	public void setVlrFCPInterno(BigDecimal vlrFCPInterno) {
		this.vlrFCPInterno = vlrFCPInterno;
	}
	
	/**
	 * True when any of the six DIFAL/FCP fields is non-zero. Comparing doubleValue() with 0
	 * ignores scale, so 0.00 counts as zero, where BigDecimal.equals(ZERO) would not. The values
	 * are tested in order and the test stops at the first non-zero one. If it reaches a field that
	 * was set to null, it throws NullPointerException. baseDifal, baseFcp and the FCP-interno
	 * fields are not checked.
	 */
	public boolean temDifalOuFundoCombateAPobrezaCalculado() {
		return !(aliqIntDest.doubleValue() == 0 && 
				percPartDifal.doubleValue() == 0 && 
				vlrDifalDest.doubleValue() == 0 && 
				vlrDifalRem.doubleValue() == 0 && 
				percFcp.doubleValue() == 0 &&
				vlrFcp.doubleValue() == 0);
	}
	public String getDigitado() {
		return digitado;
	}

	public void setDigitado(String digitado) {
		this.digitado = digitado;
	}
	public boolean isZerarDifalRem()
	{
		return zerarDifalRem;
	}

	public void setZerarDifalRem(boolean zerarDifalRem)
	{
		this.zerarDifalRem = zerarDifalRem;
	}
}
