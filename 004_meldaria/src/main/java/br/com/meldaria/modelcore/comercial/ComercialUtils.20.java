package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import java.math.BigDecimal;

/**
 * Container for the nested data holders shared by the commercial code. The outer class has no
 * state of its own.
 */
public class ComercialUtils {
	/**
	 * Mutable holder of an item's price, quantity, tax and location values. It pairs many values
	 * with a ReadOnly flag. Nothing in this class checks that the values agree with each other or
	 * with their flags; it only stores what callers set.
	 */
	public static class PrecoUnitarioInfo {

		/**
		 * codProd is set only here and has no setter, so the product code is fixed for the life of
		 * the object. Every other field starts as null or false until a setter runs.
		 */
		public PrecoUnitarioInfo(BigDecimal codProd) {
			this.codProd = codProd;
		}

		private BigDecimal custo;
		private boolean baseIPIReadOnly;
		private boolean baseIcmsReadOnly;
		private boolean vlrIcmsReadOnly;
		private boolean vlrTotReadOnly;
		private boolean vlrUnitReadOnly;
		private boolean vlrUnitLiqReadOnly;
		private boolean qtdNegReadOnly;
		private boolean qtdEntregueReadOnly;
		private boolean percDescReadOnly;
		private boolean vlrDescReadOnly;
		private boolean percDescDigitadoReadOnly;
		private boolean vlrDescDigitadoReadOnly;
		private boolean baseSubSTITReadOnly;
		private boolean baseSTANTReadOnly;
		private boolean vlrSubSTReadOnly;
		private boolean aliqICMSReadOnly;
		private boolean vlrIPIReadOnly;
		private boolean cstIpiReadOnly;
		/**
		 * decQtd and decVlr are held as BigDecimal and never applied to any value in this class.
		 * Rounding to them is left to whoever reads them.
		 */
		private BigDecimal decQtd;
		private BigDecimal decVlr;
		private BigDecimal codLocalOrig;
		private BigDecimal codLocalDest;
		private boolean baseSTUfDestReadOnly;
		private boolean vlrIcmsUFDestReadOnly;
		private String controle;
		private String controleDest;
		private boolean controleReadOnly;
		private boolean controleDestReadOnly;
		private BigDecimal qtdNeg;
		private BigDecimal qtdEntregue;
		private BigDecimal vlrUnit;
		private BigDecimal vlrUnitMoe;
		private BigDecimal percDesc;
		private BigDecimal percDescDigitado;
		private BigDecimal percDescTGFDES;

		private String codVol;
		private String codVolPad;
		private String NCM;
		private String marca;
		private BigDecimal codProd;
		private String usoProd;
		
		private BigDecimal aliqIPI;
		private String statusNota;
		private String statusLote;
		private BigDecimal qtdUnidPad;
		private BigDecimal vlrUnidPad;
		private BigDecimal nuTab;
		private boolean codLocalOrigReadOnly;
		private boolean codLocalDestReadOnly;
		private BigDecimal vlrCus;
		private boolean codTribReadOnly;
		
		private BigDecimal nuPromocao;
		private BigDecimal precoBase;

		private String nrSerieReserva;
		private boolean nrSerieReservaReadOnly;
		
		private boolean qtdConferidaReadOnly;
		private boolean qtdPendenteReadOnly;
		private boolean faturarReadOnly;
		private boolean codProdReadOnly;
		private boolean calculaDesconto;
		private String produtoAlternativo;
		private BigDecimal codVend;
		private BigDecimal percDescBase;
		private BigDecimal ad_Preco;
		private boolean codEnqIpiReadOnly;
		private String complDesc;
		private String indEscala;
		private String cnpjFabricante;
		private String codBenefNaUF;
		private String codAgregacao;

		public String getProdutoAlternativo() {return produtoAlternativo;}
		public boolean isCalculaDesconto() {return calculaDesconto;}
		public boolean isQtdConferidaReadOnly() {
			return qtdConferidaReadOnly;
		}
		public String getNrSerieReserva() {return nrSerieReserva;}
		public boolean isNrSerieReservaReadOnly() {return nrSerieReservaReadOnly;}
		
		
		public BigDecimal getAliqIPI() {
			return aliqIPI;
		}	
		public BigDecimal getCodLocalDest() {
			return codLocalDest;
		}

		public BigDecimal getCodLocalOrig() {
			return codLocalOrig;
		}
		
		public BigDecimal getCodProd() {
			return codProd;
		}

		public String getCodVol() {
			return codVol;
		}
		
		public String getCodVolPad() {
			return codVolPad;
		}
		
		public String getMarca() {
			return marca;
		}
		
		public String getNCM() {
			return NCM;
		}

		public String getControle() {
			return controle;
		}
		
		public String getControleDest() {
			return controleDest;
		}
		
		public BigDecimal getCusto() {
			return custo;
		}
		
		public BigDecimal getDecQtd() {
			return decQtd;
		}
		
		public BigDecimal getDecVlr() {
			return decVlr;
		}
		
		public BigDecimal getNuPromocao() {
			return nuPromocao;
		}
		
		public BigDecimal getNuTab() {
			return nuTab;
		}
		
		public BigDecimal getPercDesc() {
			return percDesc;
		}
		
		public BigDecimal getPercDescDigitado() {
			return percDescDigitado;
		}
		
		public BigDecimal getPercDescTGFDES() {
			return percDescTGFDES;
		}
		
		public BigDecimal getPrecoBase() {
			return precoBase;
		}

		public BigDecimal getQtdEntregue() {
			return qtdEntregue;
		}
		
		public BigDecimal getQtdNeg() {
			return qtdNeg;
		}
		
		public BigDecimal getQtdUnidPad() {
			return qtdUnidPad;
		}
		
		public String getStatusNota() {
			return statusNota;
		}

		public String getUsoProd() {
			return usoProd;
		}

		public String getStatusLote() {
			return statusLote;
		}
		
		public BigDecimal getVlrCus() {
			return vlrCus;
		}
		
		public BigDecimal getVlrUnidPad() {
			return vlrUnidPad;
		}

		public BigDecimal getVlrUnit() {
			return vlrUnit;
		}
		
		/**
		 * Backed by the field vlrUnitMoe. The accessor name and the field name differ.
		 */
		public BigDecimal getVlrUnitMoeda() {
			return vlrUnitMoe;
		}

		public boolean isCodEnqIpiReadOnly() {
			return codEnqIpiReadOnly;
		}

		public boolean isAliqICMSReadOnly() {
			return aliqICMSReadOnly;
		}

		public boolean isBaseIcmsReadOnly() {
			return baseIcmsReadOnly;
		}
		
		public boolean isBaseIPIReadOnly() {
			return baseIPIReadOnly;
		}

		public boolean isBaseSTANTReadOnly() {
			return baseSTANTReadOnly;
		}
		
		public boolean isBaseSTUfDestReadOnly() {
			return baseSTUfDestReadOnly;
		}

		public boolean isBaseSubSTITReadOnly() {
			return baseSubSTITReadOnly;
		}

		public boolean isCodLocalDestReadOnly() {
			return codLocalDestReadOnly;
		}
		
		public boolean isCodLocalOrigReadOnly() {
			return codLocalOrigReadOnly;
		}
		
		public boolean isCodTribReadOnly() {
			return codTribReadOnly;
		}

		public boolean isControleDestReadOnly() {
			return controleDestReadOnly;
		}
		
		public boolean isControleReadOnly() {
			return controleReadOnly;
		}

		public boolean isCstIpiReadOnly() {
			return cstIpiReadOnly;
		}

		public boolean isPercDescReadOnly() {
			return percDescReadOnly;
		}
		
		public boolean isPercDescDigitadoReadOnly() {
			return percDescDigitadoReadOnly;
		}
		
		public boolean isQtdEntregueReadOnly() {
			return qtdEntregueReadOnly;
		}
		
		public boolean isQtdNegReadOnly() {
			return qtdNegReadOnly;
		}
		
		public boolean isVlrDescReadOnly() {
			return vlrDescReadOnly;
		}
		
		public boolean isVlrIPIReadOnly() {
			return vlrIPIReadOnly;
		}
		
		public boolean isVlrIcmsReadOnly() {
			return vlrIcmsReadOnly;
		}
		
		public boolean isVlrIcmsUFDestReadOnly() {
			return vlrIcmsUFDestReadOnly;
		}
		
		/**
		 * Reads vlrUnitLiqReadOnly. The accessor pair uses the shorter VlrLiq name, so search by
		 * field name and not by accessor name.
		 */
		public boolean isVlrLiqReadOnly() {
			return vlrUnitLiqReadOnly;
		}
		
		public boolean isVlrSubSTReadOnly() {
			return vlrSubSTReadOnly;
		}
		
		public boolean isVlrTotReadOnly() {
			return vlrTotReadOnly;
		}
		
		public boolean isVlrUnitReadOnly() {
			return vlrUnitReadOnly;
		}
		
		public void setAliqICMSReadOnly(boolean aliqICMSReadOnly) {
			this.aliqICMSReadOnly = aliqICMSReadOnly;
		}

		public void setAliqIPI(BigDecimal aliqIPI) {
			this.aliqIPI = aliqIPI;
		}
		public void setBaseIPIReadOnly(boolean baseIPIReadOnly) {
			this.baseIPIReadOnly = baseIPIReadOnly;
		}
		
		public void setBaseIcmsReadOnly(boolean baseIcmsReadOnly) {
			this.baseIcmsReadOnly = baseIcmsReadOnly;
		}
		
		public void setBaseSTANTReadOnly(boolean baseSTANTReadOnly) {
			this.baseSTANTReadOnly = baseSTANTReadOnly;
		}
		
		public void setBaseSTUfDestReadOnly(boolean baseSTUfDestReadOnly) {
			this.baseSTUfDestReadOnly = baseSTUfDestReadOnly;
		}

		public void setBaseSubSTITReadOnly(boolean baseSubSTITReadOnly) {
			this.baseSubSTITReadOnly = baseSubSTITReadOnly;
		}

		public void setCodLocalDest(BigDecimal codLocalDest) {
			this.codLocalDest = codLocalDest;
		}
		
		public void setCodLocalDestReadOnly(boolean codLocalDestReadOnly) {
			this.codLocalDestReadOnly = codLocalDestReadOnly;
		}

		public void setCodLocalOrig(BigDecimal codLocalOrig) {
			this.codLocalOrig = codLocalOrig;
		}
		
		public void setCodLocalOrigReadOnly(boolean codLocalOrigReadOnly) {
			this.codLocalOrigReadOnly = codLocalOrigReadOnly;
		}
		
		public void setCodTribReadOnly(boolean codTribReadOnly) {
			this.codTribReadOnly = codTribReadOnly;
		}
		
		public void setCodVol(String codVol) {
			this.codVol = codVol;
		}
		
		public void setCodVolPad(String codVolPad) {
			this.codVolPad = codVolPad;
		}
		
		public void setMarca(String marca) {
			this.marca = marca;
		}

		public void setNCM(String NCM) {
			this.NCM = NCM;
		}

		public void setControle(String controle) {
			this.controle = controle;
		}
		
		public void setControleDest(String controleDest) {
			this.controleDest = controleDest;
		}
		
		public void setControleDestReadOnly(boolean controleDestReadOnly) {
			this.controleDestReadOnly = controleDestReadOnly;
		}
		
		public void setControleReadOnly(boolean controleReadOnly) {
			this.controleReadOnly = controleReadOnly;
		}
		
		public void setCstIpiReadOnly(boolean cstIpiReadOnly) {
			this.cstIpiReadOnly = cstIpiReadOnly;
		}
		
		public void setCusto(BigDecimal custo) {
			this.custo = custo;
		}
		
		public void setDecQtd(BigDecimal decQtd) {
			this.decQtd = decQtd;
		}
		
		public void setDecVlr(BigDecimal decVlr) {
			this.decVlr = decVlr;
		}
		
		public void setNuPromocao(BigDecimal nuPromocao) {
			this.nuPromocao = nuPromocao;
		}
		
		public void setNuTab(BigDecimal nuTab) {
			this.nuTab = nuTab;
		}
		
		public void setPercDesc(BigDecimal percDesc) {
			this.percDesc = percDesc;
		}
		
		public void setPercDescReadOnly(boolean percDescReadOnly) {
			this.percDescReadOnly = percDescReadOnly;
		}
		
		public void setPercDescDigitado(BigDecimal percDescDigitado) {
			this.percDescDigitado = percDescDigitado;
		}
		
		public void setPercDescDigitadoReadOnly(boolean percDescDigitadoReadOnly) {
			this.percDescDigitadoReadOnly = percDescDigitadoReadOnly;
		}
		
		public void setPercDescTGFDES(BigDecimal percDescTGFDES) {
			this.percDescTGFDES = percDescTGFDES;
		}
		
		public void setPrecoBase(BigDecimal precoBase) {
			this.precoBase = precoBase;
		}
		
		public void setQtdEntregue(BigDecimal qtdEntregue) {
			this.qtdEntregue = qtdEntregue;
		}
		
		public void setQtdEntregueReadOnly(boolean qtdEntregueReadOnly) {
			this.qtdEntregueReadOnly = qtdEntregueReadOnly;
		}
		
		public void setQtdNeg(BigDecimal qtdNeg) {
			this.qtdNeg = qtdNeg;
		}
		
		public void setQtdNegReadOnly(boolean qtdNegReadOnly) {
			this.qtdNegReadOnly = qtdNegReadOnly;
		}
		
		public void setQtdUnidPad(BigDecimal qtdUnidPad) {
			this.qtdUnidPad = qtdUnidPad;
		}
		
		public void setStatusNota(String statusNota) {
			this.statusNota = statusNota;
		}

		public void setUsoProd(String usoProd) {
			this.usoProd = usoProd;
		}
		
		public void setStatusLote(String statusLote) {
			this.statusLote = statusLote;
		}
		
		public void setVlrCus(BigDecimal vlrCus) {
			this.vlrCus = vlrCus;
		}
		
		public void setVlrDescReadOnly(boolean vlrDescReadOnly) {
			this.vlrDescReadOnly = vlrDescReadOnly;
		}
		
		public void setVlrIPIReadOnly(boolean vlrIPIReadOnly) {
			this.vlrIPIReadOnly = vlrIPIReadOnly;
		}
		
		public void setVlrIcmsReadOnly(boolean vlrIcmsReadOnly) {
			this.vlrIcmsReadOnly = vlrIcmsReadOnly;
		}
		
		public void setVlrIcmsUFDestReadOnly(boolean vlrIcmsUFDestReadOnly) {
			this.vlrIcmsUFDestReadOnly = vlrIcmsUFDestReadOnly;
		}
		
		/**
		 * Writes vlrUnitLiqReadOnly, the same flag isVlrLiqReadOnly returns.
		 */
		public void setVlrLiqReadOnly(boolean vlrLiqReadOnly) {
			this.vlrUnitLiqReadOnly = vlrLiqReadOnly;
		}

		public void setVlrSubSTReadOnly(boolean vlrSubSTReadOnly) {
			this.vlrSubSTReadOnly = vlrSubSTReadOnly;
		}
		
		public void setVlrTotReadOnly(boolean vlrTotReadOnly) {
			this.vlrTotReadOnly = vlrTotReadOnly;
		}
		
		public void setVlrUnidPad(BigDecimal vlrUnidPad) {
			this.vlrUnidPad = vlrUnidPad;
		}
		
		public void setVlrUnit(BigDecimal vlrUnit) {
			this.vlrUnit = vlrUnit;
		}

		/**
		 * Stores into vlrUnitMoe, the field read by getVlrUnitMoeda.
		 */
		public void setVlrUnitMoeda(BigDecimal vlrUnitMoeda) {
			this.vlrUnitMoe = vlrUnitMoeda;
		}
		
		public void setNrSerieReserva(String nrSerieReserva) {this.nrSerieReserva = nrSerieReserva;}
		
		public void setVlrUnitReadOnly(boolean vlrUnitReadOnly) {
			this.vlrUnitReadOnly = vlrUnitReadOnly;
		}
		
		public boolean isQtdPendenteReadOnly() { return qtdPendenteReadOnly; }
		public void setQtdPendenteReadOnly(boolean qtdPendenteReadOnly) {this.qtdPendenteReadOnly = qtdPendenteReadOnly;}

		public void setQtdConferidaReadOnly(boolean qtdConferidaReadOnly) {this.qtdConferidaReadOnly = qtdConferidaReadOnly;}

		public boolean isFaturarReadOnly() {return faturarReadOnly;}

		public void setFaturarReadOnly(boolean faturarReadOnly) {this.faturarReadOnly = faturarReadOnly;}

		public boolean isCodProdReadOnly() {return codProdReadOnly;}

		public void setCodProdReadOnly(boolean codProdReadOnly) {this.codProdReadOnly = codProdReadOnly;}

		public boolean isVlrDescDigitadoReadOnly() {return vlrDescDigitadoReadOnly;}
		
		public void setVlrDescDigitadoReadOnly(boolean vlrDescDigitadoReadOnly){ this.vlrDescDigitadoReadOnly = vlrDescDigitadoReadOnly; }

		public void setCalculaDesconto(boolean calculaDesconto) {this.calculaDesconto = calculaDesconto;}

		public void setProdutoAlternativo(String produtoAlternativo) {this.produtoAlternativo = produtoAlternativo;}

		public void setNrSerieReservaReadOnly(boolean nrSerieReservaReadOnly) {this.nrSerieReservaReadOnly = nrSerieReservaReadOnly;}

		public BigDecimal getCodVend() {
			return codVend;
		}

		public void setCodVend(BigDecimal codVend) {
			this.codVend = codVend;
		}

		public void setPercDescBase(BigDecimal percDescBase) {
			this.percDescBase = percDescBase;
		}
		
		public BigDecimal getPercDescBase() {
			return percDescBase;
		}

		public BigDecimal getAd_Preco() {
			return ad_Preco;
		}

		public void setAd_Preco(BigDecimal ad_Preco) {
			this.ad_Preco = ad_Preco;
		}

		/**
		 * Takes a boxed Boolean while the field is a primitive. Passing null throws
		 * NullPointerException when it is unboxed.
		 */
		public void setCodEnqIpiReadOnly(Boolean codEnqlpiReadOnly) {
			this.codEnqIpiReadOnly = codEnqlpiReadOnly;
		}
		
		public void setComplDesc(String complDesc){ this.complDesc = complDesc; }

		public String getComplDesc(){ return this.complDesc; }

		public String getIndEscala() {
			return indEscala;
		}

		public void setIndEscala(String indEscala) {
			this.indEscala = indEscala;
		}

		public String getCnpjFabricante() {
			return cnpjFabricante;
		}

		public void setCnpjFabricante(String cnpjFabricante) {
			this.cnpjFabricante = cnpjFabricante;
		}

		public String getCodBenefNaUF() {
			return codBenefNaUF;
		}

		public void setCodBenefNaUF(String codBenefNaUF) {
			this.codBenefNaUF = codBenefNaUF;
		}

		public String getCodAgregacao() {
			return codAgregacao;
		}

		public void setCodAgregacao(String codAgregacao) {
			this.codAgregacao = codAgregacao;
		}
	}
	/**
	 * Fields are package-private with no setters, so only code in this package can fill them. Both
	 * getters return null until that happens.
	 */
	public static class ResultadoValidaEstoque {
		BigDecimal qtdEst;
		String valEst;
		public BigDecimal getQtdEst() {
			return qtdEst;
		}
		public String getValEst() {
			return valEst;
		}
	}

	/**
	 * Counts are kept as double, not BigDecimal, so fractional and very large values are stored
	 * with binary floating-point precision. All three start at 0.
	 */
	public static class ResumoItensNota {
		private double qtdMPs;
		private double qtdProdutos;
		private double qtdServicos;

		public double getQtdMPs() {
			return qtdMPs;
		}

		public double getQtdProdutos() {
			return qtdProdutos;
		}

		public double getQtdServicos() {
			return qtdServicos;
		}

		public void setQtdMPs(double qtdMPs) {
			this.qtdMPs = qtdMPs;
		}

		public void setQtdProdutos(double qtdProdutos) {
			this.qtdProdutos = qtdProdutos;
		}

		public void setQtdServicos(double qtdServicos) {
			this.qtdServicos = qtdServicos;
		}
	}
	/**
	 * Plain mutable pair of code and description, plus an optional resource id used for the
	 * authorization lookup in TipoMovimentoAccess.
	 */
	public static class TipoMovimento {
		private String codigo;
		private String descricao;
		private String resourceID;

		public TipoMovimento(String codigo, String descricao) {
			this.codigo = codigo;
			this.descricao = descricao;
		}
		
		/**
		 * Delegates to the two-argument constructor first, then adds the resource id. Objects
		 * built with the two-argument form have a null resource id, and TipoMovimentoAccess then
		 * skips the authorization lookup.
		 */
		public TipoMovimento(String codigo, String descricao, String resourceID){
			this(codigo,descricao);
			this.resourceID = resourceID;
		}

		public String getCodigo() {
			return codigo;
		}

		public String getDescricao() {
			return descricao;
		}
		
		public String getResourceID() {
			return resourceID;
		}

		public void setCodigo(String codigo) {
			this.codigo = codigo;
		}

		public void setDescricao(String descricao) {
			this.descricao = descricao;
		}

		public void setResourceID(String resourceID) {
			this.resourceID = resourceID;
		}
		
	}

	/**
	 * Binds a TipoMovimento to the authorization its resource id grants a given user.
	 */
	public static class TipoMovimentoAccess {
		public static final String SIGLA_IMPRIMIR = "Imprimir";

		private TipoMovimento tipMov;
		private MGEAuthorizationManager.MGEResourceAuthorization authorization;

		/**
		 * The authorization is looked up once, here, and never refreshed. A later setResourceID on
		 * the same TipoMovimento leaves this object holding the old result. tipMov must be
		 * non-null, because getResourceID is called on it before anything else. Any exception from
		 * the lookup propagates out of the constructor.
		 */
		public TipoMovimentoAccess(TipoMovimento tipMov, BigDecimal codUsu) throws Exception {
			this.tipMov = tipMov;
			// With either the resource id or the user code null, no lookup is made and
			// authorization stays null.
			if (tipMov.getResourceID() != null && codUsu != null) {
				authorization = MGEAuthorizationManager.getMGEResourceAuthorization(tipMov.getResourceID(), codUsu);
			}
		}
		
		/**
		 * Returns null when the constructor skipped the lookup, so callers must handle a missing
		 * authorization.
		 */
		public MGEAuthorizationManager.MGEResourceAuthorization getAuthorization() {
			return authorization;
		}

		public TipoMovimento getTipoMovimento() {
			return tipMov;
		}
	}

	/**
	 * Read-only from outside the package: the fields have package access and no setters. Every
	 * getter returns null for a total that was never assigned.
	 */
	public static class TotaisItens {
		BigDecimal baseIcms;
		BigDecimal baseIpi;
		BigDecimal baseSubstSemRed;
		BigDecimal baseSubstit;
		BigDecimal totalCustoProd;
		BigDecimal totalCustoServ;

		BigDecimal totalItens;
		BigDecimal vlrDescTotItem;

		BigDecimal vlrIcms;
		BigDecimal vlrIpi;
		BigDecimal vlrRepRedTot;
		BigDecimal vlrSubst;

		public BigDecimal getBaseIcms() {
			return baseIcms;
		}

		public BigDecimal getBaseIpi() {
			return baseIpi;
		}

		public BigDecimal getBaseSubstSemRed() {
			return baseSubstSemRed;
		}

		public BigDecimal getBaseSubstit() {
			return baseSubstit;
		}

		public BigDecimal getTotalCustoProd() {
			return totalCustoProd;
		}

		public BigDecimal getTotalCustoServ() {
			return totalCustoServ;
		}

		public BigDecimal getTotalItens() {
			return totalItens;
		}

		public BigDecimal getVlrDescTotItem() {
			return vlrDescTotItem;
		}

		public BigDecimal getVlrIcms() {
			return vlrIcms;
		}

		public BigDecimal getVlrIpi() {
			return vlrIpi;
		}

		public BigDecimal getVlrRepRedTot() {
			return vlrRepRedTot;
		}

		public BigDecimal getVlrSubst() {
			return vlrSubst;
		}
	}
}
