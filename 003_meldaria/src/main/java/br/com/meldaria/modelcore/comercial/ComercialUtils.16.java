package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import java.math.BigDecimal;

/**
 * Container for the value classes nested below. Each nested class is static, so it can be created
 * without an enclosing instance.
 */
public class ComercialUtils {
	/**
	 * Mutable holder for one product line's price data and the read-only state of its related
	 * fields. It does no validation or calculation. Every setter stores its argument as given,
	 * including null.
	 */
	public static class PrecoUnitarioInfo {
		private BigDecimal aliqIPI;
		private BigDecimal codLocalDest;
		private BigDecimal codLocalOrig;
		private BigDecimal codProd;
		private BigDecimal custo;
    	private BigDecimal decQtd;
    	private BigDecimal decVlr;
	    private BigDecimal nuPromocao;
		private BigDecimal nuTab;
		private BigDecimal percDesc;
		private BigDecimal percDescDigitado;
		private BigDecimal percDescTGFDES;
		private BigDecimal precoBase;
		private BigDecimal qtdEntregue;
		private BigDecimal qtdNeg;
		private BigDecimal qtdUnidPad;
		/**
		 * A separate field from custo above. Each has its own getter and setter, and neither is
		 * derived from the other here.
		 */
		private BigDecimal vlrCus;
		private BigDecimal vlrUnidPad;
		private BigDecimal vlrUnit;
		private BigDecimal vlrUnitMoe;
		private BigDecimal codVend;
		/**
		 * Independent of percDesc, percDescDigitado and percDescTGFDES. Setting one never updates
		 * the others, so callers must keep them consistent themselves.
		 */
		private BigDecimal percDescBase;
		private BigDecimal ad_Preco;


        private String marca;
		/**
		 * Field name is upper case, so its accessors are getNCM and setNCM. Bean-style tools may
		 * derive the property name differently from the other fields.
		 */
		private String NCM;
		private String codVol;
		private String codVolPad;
		private String controle;
		private String controleDest;
		private String statusNota;
		private String usoProd;
		private String statusLote;
		private String nrSerieReserva;

		/**
		 * All read-only flags, and calculaDesconto below, default to false. A freshly built
		 * instance therefore reports every field as editable and no discount calculation until a
		 * setter says otherwise.
		 */
		private boolean aliqICMSReadOnly;
		private boolean baseIPIReadOnly;
		private boolean baseIcmsReadOnly;
		private boolean baseSTANTReadOnly;
		private boolean baseSTUfDestReadOnly;
		private boolean baseSubSTITReadOnly;
		private boolean codLocalDestReadOnly;
		private boolean codLocalOrigReadOnly;
		private boolean codTribReadOnly;
		private boolean controleDestReadOnly;
		private boolean controleReadOnly;
		private boolean cstIpiReadOnly;
		private boolean percDescReadOnly;
		private boolean percDescDigitadoReadOnly;
		private boolean vlrDescDigitadoReadOnly;
		private boolean qtdEntregueReadOnly;
		private boolean qtdNegReadOnly;
		private boolean vlrDescReadOnly;
		private boolean vlrIPIReadOnly;
		private boolean vlrIcmsReadOnly;
		private boolean vlrIcmsUFDestReadOnly;
		private boolean vlrUnitLiqReadOnly;
		private boolean vlrSubSTReadOnly;
		private boolean vlrTotReadOnly;
		private boolean vlrUnitReadOnly;
		private boolean qtdPendenteReadOnly;
		private boolean qtdConferidaReadOnly;
		private boolean faturarReadOnly;
		private boolean codProdReadOnly;
		private boolean nrSerieReservaReadOnly;
		private boolean calculaDesconto;
		private boolean codEnqIpiReadOnly;
		/**
		 * Declared among the read-only flags but holds a String value. It defaults to null, not
		 * false.
		 */
		private String produtoAlternativo;

		private boolean ad_precoBasOrigReadOnly;
		private boolean ad_qtdNegNotexReadOnly;
		private boolean ad_descNotexReadOnly;
		private boolean ad_descBasNotexReadOnly;
		private boolean ad_vlrUnitOrigReadOnly;
		/**
		 * Defaults to null. Its accessors sit at the end of the class, after the ad_ flags.
		 */
		private String complDesc;

    	/**
    	 * Only the product code is set here, and the class has no setter for it, so it is fixed
    	 * for the object's life. Every other BigDecimal and String starts as null until its setter
    	 * is called.
    	 */
    	public PrecoUnitarioInfo(BigDecimal codProd) {
			this.codProd = codProd;
		}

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
		 * Backed by the vlrUnitMoe field. The accessor name and the field name differ, so search
		 * for both when renaming.
		 */
		public BigDecimal getVlrUnitMoeda() {
			return vlrUnitMoe;
		}

		public String getNrSerieReserva() {
			return nrSerieReserva;
		}

		public boolean isCodEnqIpiReadOnly() {
			return codEnqIpiReadOnly;
		}

		public boolean isAliqICMSReadOnly() {
			return aliqICMSReadOnly;
		}

		public boolean isBaseIPIReadOnly() {
			return baseIPIReadOnly;
		}

		public boolean isBaseIcmsReadOnly() {
			return baseIcmsReadOnly;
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
		 * Backed by vlrUnitLiqReadOnly, not a field named after the accessor. The matching setter
		 * writes the same field.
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

		public void setAliqICMSReadOnly(boolean icmsReadOnly) {
			aliqICMSReadOnly = icmsReadOnly;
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

		public void setBaseSTANTReadOnly(boolean icmsReadOnly) {
			baseSTANTReadOnly = icmsReadOnly;
		}

		public void setBaseSTUfDestReadOnly(boolean icmsReadOnly) {
			baseSTUfDestReadOnly = icmsReadOnly;
		}

		public void setBaseSubSTITReadOnly(boolean icmsReadOnly) {
			baseSubSTITReadOnly = icmsReadOnly;
		}

		public void setCodLocalDest(BigDecimal codLocalDest) {
			this.codLocalDest = codLocalDest;
		}

		public void setCodLocalDestReadOnly(boolean codLocalDestReadOnly) {
			this.codLocalDestReadOnly = codLocalDestReadOnly;
		}

		public void setCodLocalOrig(BigDecimal codLocal) {
			codLocalOrig = codLocal;
		}

		public void setCodLocalOrigReadOnly(boolean codLocalReadOnly) {
			codLocalOrigReadOnly = codLocalReadOnly;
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

		public void setPercDesc(BigDecimal percDesconto) {
			percDesc = percDesconto;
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

		public void setVlrIcmsReadOnly(boolean icmsReadOnly) {
			vlrIcmsReadOnly = icmsReadOnly;
		}

		public void setVlrIcmsUFDestReadOnly(boolean icmsReadOnly) {
			vlrIcmsUFDestReadOnly = icmsReadOnly;
		}

		/**
		 * Writes vlrUnitLiqReadOnly, the same flag read by isVlrLiqReadOnly.
		 */
		public void setVlrLiqReadOnly(boolean vlrLiqReadOnly) {
			vlrUnitLiqReadOnly = vlrLiqReadOnly;
		}

		public void setVlrSubSTReadOnly(boolean icmsReadOnly) {
			vlrSubSTReadOnly = icmsReadOnly;
		}

		public void setVlrTotReadOnly(boolean vlrTotReadOnly) {
			this.vlrTotReadOnly = vlrTotReadOnly;
		}

		public void setVlrUnidPad(BigDecimal vlrUnidPad) {
			this.vlrUnidPad = vlrUnidPad;
		}

		public void setVlrUnit(BigDecimal vlrUnitario) {
			vlrUnit = vlrUnitario;
		}

		public void setVlrUnitMoeda(BigDecimal vlrUnitarioMoeda) {
			vlrUnitMoe = vlrUnitarioMoeda;
		}

		public void setNrSerieReserva(String nrSerieReserva) {
			this.nrSerieReserva = nrSerieReserva;
		}
		public void setVlrUnitReadOnly(boolean vlrUnitReadOnly) {
			this.vlrUnitReadOnly = vlrUnitReadOnly;
		}

		public boolean isQtdPendenteReadOnly() {
			return qtdPendenteReadOnly;
		}

		public void setQtdPendenteReadOnly(boolean qtdPendenteReadOnly) {
			this.qtdPendenteReadOnly = qtdPendenteReadOnly;
		}

		public boolean isQtdConferidaReadOnly() {
			return qtdConferidaReadOnly;
		}

		public void setQtdConferidaReadOnly(boolean qtdConferidaReadOnly) {
			this.qtdConferidaReadOnly = qtdConferidaReadOnly;
		}

		public boolean isFaturarReadOnly() {
			return faturarReadOnly;
		}

		public void setFaturarReadOnly(boolean faturarReadOnly) {
			this.faturarReadOnly = faturarReadOnly;
		}

		public boolean isCodProdReadOnly() {
			return codProdReadOnly;
		}

		public void setCodProdReadOnly(boolean codProdReadOnly) {
			this.codProdReadOnly = codProdReadOnly;
		}

		public boolean isVlrDescDigitadoReadOnly() {
			return vlrDescDigitadoReadOnly;
		}

		public void setVlrDescDigitadoReadOnly(boolean vlrDescDigitadoReadOnly) {
			this.vlrDescDigitadoReadOnly = vlrDescDigitadoReadOnly;
		}
		public boolean isNrSerieReservaReadOnly() {
			return nrSerieReservaReadOnly;
		}

		public boolean isCalculaDesconto() {
			return calculaDesconto;
		}

		public void setCalculaDesconto(boolean calculaDesconto) {
			this.calculaDesconto = calculaDesconto;
		}

		public String getProdutoAlternativo() {
			return produtoAlternativo;
		}

		public void setProdutoAlternativo(String produtoAlternativo) {
			this.produtoAlternativo = produtoAlternativo;
		}
		public void setNrSerieReservaReadOnly(boolean nrSerieReservaReadOnly) {
			this.nrSerieReservaReadOnly = nrSerieReservaReadOnly;
		}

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
		 * Takes a boxed Boolean and unboxes it on assignment, so passing null throws a
		 * NullPointerException instead of storing false.
		 */
		public void setCodEnqIpiReadOnly(Boolean codEnqIpi) {
			this.codEnqIpiReadOnly = codEnqIpi;
		}

		public boolean isAd_precoBasOrigReadOnly() {
			return ad_precoBasOrigReadOnly;
		}

		public void setAd_precoBasOrigReadOnly(boolean ad_precoBasOrigReadOnly) {
			this.ad_precoBasOrigReadOnly = ad_precoBasOrigReadOnly;
		}

		public boolean isAd_qtdNegNotexReadOnly() {
			return ad_qtdNegNotexReadOnly;
		}

		public void setAd_qtdNegNotexReadOnly(boolean ad_qtdNegNotexReadOnly) {
			this.ad_qtdNegNotexReadOnly = ad_qtdNegNotexReadOnly;
		}

		public boolean isAd_descNotexReadOnly() {
			return ad_descNotexReadOnly;
		}

		public void setAd_descNotexReadOnly(boolean ad_descNotexReadOnly) {
			this.ad_descNotexReadOnly = ad_descNotexReadOnly;
		}

		public boolean isAd_descBasNotexReadOnly() {
			return ad_descBasNotexReadOnly;
		}

		public void setAd_descBasNotexReadOnly(boolean ad_descBasNotexReadOnly) {
			this.ad_descBasNotexReadOnly = ad_descBasNotexReadOnly;
		}

		public boolean isAd_vlrUnitOrigReadOnly() {
			return ad_vlrUnitOrigReadOnly;
		}

		public void setAd_vlrUnitOrigReadOnly(boolean ad_vlrUnitOrigReadOnly) {
			this.ad_vlrUnitOrigReadOnly = ad_vlrUnitOrigReadOnly;
		}

		public void setComplDesc(String complDesc) {
			this.complDesc = complDesc;
		}

		public String getComplDesc() {
			return complDesc;
		}
	}

	/**
	 * Both fields are package-private and have no setters. Only code in this package can fill
	 * them. Until it does, both getters return null.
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
	 * Counts are kept as double and default to 0.0, so an instance nobody has filled reports zero
	 * of each kind rather than null.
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
	 * Plain holder for a code, a description and an optional resource ID. Equality is by
	 * reference, because equals and hashCode are not overridden.
	 */
	public static class TipoMovimento {
		private String codigo;
		private String descricao;
		private String resourceID;

		/**
		 * Leaves resourceID null. TipoMovimentoAccess then skips the authorization lookup for this
		 * instance.
		 */
		public TipoMovimento(String codigo, String descricao) {
			this.codigo = codigo;
			this.descricao = descricao;
		}

		/**
		 * Delegates to the two-argument constructor first, so codigo and descricao are set before
		 * the resource ID.
		 */
		public TipoMovimento(String codigo, String descricao, String resourceID) {
			this(codigo, descricao);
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
	 * Pairs a TipoMovimento with the current user's authorization for its resource, resolved once
	 * at construction.
	 */
	public static class TipoMovimentoAccess {
		public static final String SIGLA_IMPRIMIR = "Imprimir";

		private TipoMovimento tipMov;
		private MGEAuthorizationManager.MGEResourceAuthorization authorization;

		/**
		 * The authorization is looked up once, here. Changing the resource ID of the wrapped
		 * TipoMovimento later does not refresh it. Any exception from the lookup propagates, so no
		 * instance is created. A null tipMov fails on the first dereference below.
		 */
		public TipoMovimentoAccess(TipoMovimento tipMov, BigDecimal codUsu) throws Exception {
			this.tipMov = tipMov;

			// Both the resource ID and the user are needed for the lookup. If either is null, no
			// lookup happens and authorization stays null.
			if ((tipMov.getResourceID() != null) && (codUsu != null)) {
				authorization = MGEAuthorizationManager.getMGEResourceAuthorization(tipMov.getResourceID(), codUsu);
			}
		}

		/**
		 * Returns null when the constructor skipped the lookup, so callers must handle a null
		 * result before checking permissions.
		 */
		public MGEAuthorizationManager.MGEResourceAuthorization getAuthorization() {
			return authorization;
		}

		/**
		 * Returns the same object passed to the constructor, not a copy. Edits made through the
		 * getter are visible to everyone holding it.
		 */
		public TipoMovimento getTipoMovimento() {
			return tipMov;
		}
	}

	/**
	 * Fields are package-private and have no setters, so totals can only be filled by code in this
	 * package. Each getter returns null for a total that was never assigned, not zero, so sum or
	 * compare only after a null check.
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
