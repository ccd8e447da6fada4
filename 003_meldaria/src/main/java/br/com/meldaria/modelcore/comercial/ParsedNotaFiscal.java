/*
 * Defines what a nota fiscal parser must provide and the objects that hold its result. A concrete
 * subclass implements the abstract hooks and fills the nested holder objects, and callers read
 * them back through getters. Most holders expose getters only, so the subclass writes their fields
 * directly. ParserConfig is the only static nested class and carries the switches a parser reads.
 * Every other nested class is an inner class tied to an enclosing ParsedNotaFiscal instance.
 * Nothing here calls parseItens or parseFinanceiro, so when parsing runs is up to the subclass or
 * its caller.
 */
package br.com.meldaria.modelcore.comercial;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

public abstract class ParsedNotaFiscal {
	/**
	 * The empty constructor declares throws Exception. Every subclass constructor calls it, so
	 * each must also declare Exception, and any code that creates a parser must catch or propagate
	 * it.
	 */
	public ParsedNotaFiscal() throws Exception {
		
	}
	
	/**
	 * These abstract methods have package access. A concrete parser can therefore only be written
	 * inside br.com.meldaria.modelcore.comercial, because a subclass in another package cannot
	 * override them.
	 */
	abstract void parseItens() throws Exception;
	abstract void parseFinanceiro() throws Exception;
	/**
	 * The same config object backs isDigitaImposto and the proportional-split flags. This class
	 * never builds one, so the subclass decides where it comes from.
	 */
	abstract ParserConfig getParserConfig();
	
	abstract String getInfNfeId(); 
	
	/**
	 * Each of these four getters returns one holder object. Because the holder types are inner
	 * classes, an instance can only be created against a parser, for example with new
	 * EmpresaNotaFiscal() inside a subclass method.
	 */
	abstract EmpresaNotaFiscal getEmpresa();
	abstract FornecedorNotaFiscal getFornecedor();
	abstract TransportadoraNotaFiscal getTransportadora();
	abstract DiversosNotaFiscal getDiversos();

	/**
	 * This class neither creates these collections nor checks them for null. Whether a caller gets
	 * an empty collection, a null or a filled one depends entirely on the subclass.
	 */
	abstract Collection<ItemNotaFiscal> getItens();
	abstract Collection<FinanceiroNotaFiscal> getFinanceiros();
	/**
	 * Both are declared as Endereco. Reading codParc or the type defaults of Retirada or Entrega
	 * therefore needs an instanceof check and a cast to that subclass.
	 */
	abstract Endereco getRetirada();
	abstract Endereco getEntrega();
	
	/**
	 * This pair and the cfopNota pair below are the only abstract setters. Code in this package
	 * can replace either value after parsing, and where the value is stored is left to the
	 * subclass.
	 */
	abstract String getProdPredominante();	
	abstract void setProdPredominante(String prodPredominante);
    
	abstract String getCfopNota();	
	abstract void setCfopNota(String cfopNota);    
    
	/**
	 * Being static, it can be built without a parser instance, and being public with public
	 * fields, code outside the package can create and fill it. Fields start at Java defaults:
	 * tipCalcICMS is null and every boolean flag is false.
	 */
	public static class ParserConfig {
		public String tipCalcICMS;
		/**
		 * These fifteen flags form a grid of five taxes (Icms, IcmsSt, IPI, PIS, COFINS) by three
		 * charges (Frete, Destaque, Seguro). This class only holds them, and their effect lies
		 * with the parser that reads them.
		 */
		public boolean proporcionalizaIcmsFrete;
		public boolean proporcionalizaIcmsStFrete;
		public boolean proporcionalizaIPIFrete;
		public boolean proporcionalizaPISFrete;
		public boolean proporcionalizaCOFINSFrete;
		public boolean proporcionalizaIcmsDestaque;
		public boolean proporcionalizaIcmsStDestaque;
		public boolean proporcionalizaIPIDestaque;
		public boolean proporcionalizaPISDestaque;
		public boolean proporcionalizaCOFINSDestaque;
		public boolean proporcionalizaIcmsSeguro;
		public boolean proporcionalizaIcmsStSeguro;
		public boolean proporcionalizaIPISeguro;
		public boolean proporcionalizaPISSeguro;
		public boolean proporcionalizaCOFINSSeguro;
		public boolean ipiIncideIcms;

		/**
		 * Returns true when tipCalcICMS occurs as a substring of "B-D". "B" and "D" give true, "C"
		 * gives false, and a longer value such as "B-" also matches. A null tipCalcICMS makes
		 * indexOf throw NullPointerException, so it must be set first.
		 */
		public boolean isDigitaImposto() {
			if ("B-D".indexOf(tipCalcICMS)>-1) {
				return true;
			}
			
			return false;
		}
	}
	
	/**
	 * Each element returned by getFinanceiros is one of these. It has getters only, so the parser
	 * assigns its four package-private fields directly.
	 */
	class FinanceiroNotaFiscal {
		String desdob;
		String dup;
		Timestamp dtVenc;
		BigDecimal valor;

		public String getDesdob() {
			return desdob;
		}

		public String getDup() {
			return dup;
		}

		public Timestamp getDtVenc() {
			return dtVenc;
		}

		public BigDecimal getValor() {
			return valor;
		}
	}

	/**
	 * Each element returned by getItens is one of these. Its fields have three kinds of access:
	 * getter only, getter and setter, and no accessor at all. Fields with no accessor, such as
	 * vlrSeguro, the FCP values, percST and vlrIcmsAnt, are reached by field access from code in
	 * this package.
	 */
	class ItemNotaFiscal {
		/**
		 * No field here has an initializer. Every object field stays null, and controle stays 0,
		 * until the parser assigns it, and the getters hand back these raw values unchanged.
		 */
		protected BigDecimal sequencia;
		protected BigDecimal localPadrao;
		protected String unidade;
		protected BigDecimal qtdneg;
		protected BigDecimal vlrUnit;
		protected BigDecimal vlrTot;
		protected BigDecimal vlrDesc;
		protected BigDecimal vlrDestaque;
		protected BigDecimal codCfo;
		protected String gtinNfe;
		protected String produtoNfe;
		protected String produto;
		protected BigDecimal codProd;
		protected String observacao; 
		protected int controle;
		protected String controleDest;
		/**
		 * These are two separate collections of the same type. Nothing in this class moves a
		 * LoteNotaFiscal from one to the other or checks that they are disjoint.
		 */
		protected Collection<LoteNotaFiscal> lotes;
		protected Collection<LoteNotaFiscal> lotesSemQuantidade; 
		protected BigDecimal cstIpi;
		protected BigDecimal baseIpi;
		protected BigDecimal vlrIpi;
		protected BigDecimal aliqIpi;
		protected BigDecimal codTrib;
		protected BigDecimal baseIcms;
		protected BigDecimal baseIcmsCheia;
		protected BigDecimal aliqIcms;
		protected BigDecimal vlrIcms;
		protected BigDecimal vlrFrete;
		protected BigDecimal vlrSeguro;
		protected BigDecimal baseSubstiT;
		protected BigDecimal baseSubstitCheia;
		protected BigDecimal aliqIcmsST;
		protected BigDecimal vlrSubst;
		protected BigDecimal qtdUnidPadrao;
		protected BigDecimal qtdPed;
		protected BigDecimal vlrRepRed;
		protected BigDecimal codMotDesoneraIcms;
		protected String codVol;
		protected String usoProd;
		/**
		 * gCod is a Boolean wrapper, so it has three states, null, TRUE and FALSE. Unboxing it to
		 * a boolean while it is still null throws NullPointerException.
		 */
		protected Boolean gCod;
		protected BigDecimal percRedBaseIcms;
		protected BigDecimal percRedBaseIcmsST;
		protected BigDecimal percMVAST;
		protected BigDecimal vlrFCP;
		protected BigDecimal percFCP;
		protected BigDecimal baseFCP;
		protected BigDecimal vlrFCPST;
		protected BigDecimal percFCPST;
		protected BigDecimal baseFCPST;
		protected BigDecimal vlrBaseSTFCPAnt;
		protected BigDecimal percSTFCPAnt;
		protected BigDecimal valorSTFCPAnt;
		protected BigDecimal percST;
		protected BigDecimal vlrIcmsAnt;
		protected String codFci;
		protected String ncm;
		protected String origem;
		protected Collection<DeclaracaoImportacao> declaracaoImportacao;
		/**
		 * From here on, the fields are public and also have getters and setters. Code in this
		 * package can write them either way, and the setters add no checks.
		 */
		public BigDecimal baseII;
		public BigDecimal vlrII;
		public BigDecimal vlrDespAduII;
		public BigDecimal vlrIofII;
		public BigDecimal basePis;
		public BigDecimal aliqPis;
		public BigDecimal vlrPis;
		public BigDecimal baseCofins;
		public BigDecimal aliqCofins;
		public BigDecimal vlrCofins;
		public BigDecimal cstCofins;
		public BigDecimal cstPis;
		
		public BigDecimal getSequencia() {
			return sequencia;
		}
		public BigDecimal getLocalPadrao() {
			return localPadrao;
		}
		public void setLocalPadrao(BigDecimal localPadrao) {
			this.localPadrao = localPadrao;
		}
		public String getUnidade() {
			return unidade;
		}
		public void setUnidade(String unidade) {
			this.unidade = unidade;
		}
		public BigDecimal getQtdneg() {
			return qtdneg;
		}
		public BigDecimal getVlrUnit() {
			return vlrUnit;
		}
		public BigDecimal getVlrTot() {
			return vlrTot;
		}
		public BigDecimal getVlrDesc() {
			return vlrDesc;
		}
		public BigDecimal getVlrDestaque() {
			return vlrDestaque;
		}
		public BigDecimal getCodCfo() {
			return codCfo;
		}
		
		public void setGtinNfe(String gtinNfe) {
			this.gtinNfe = gtinNfe;
		}
		
		public String getGtinNfe() {
			return gtinNfe;
		}
		
		public String getProdutoNfe() {
			return produtoNfe;
		}
		public String getProduto() {
			return produto;
		}
		
		public BigDecimal getCodProd() {
			return codProd;
		}
		
		public void setCodProd(BigDecimal codProd) {
			this.codProd = codProd;
		}
		
		public String getObservacao() {
			return observacao;
		}
		
		public int getControle() {
			return controle;
		}
		public String getControleDest() {
			return controleDest;
		}
		/**
		 * The parameter is named controleParc, but it is stored in controleDest.
		 */
		public void setControleDest(String controleParc) {
			this.controleDest = controleParc;
		}
		public BigDecimal getQtdPed() {
			return qtdPed;
		}
		
		public Collection<LoteNotaFiscal> getLotes() {
			return lotes;
		}
		
		public Collection<LoteNotaFiscal> getLotesSemQuantidade() {
			return lotesSemQuantidade;
		}
		
		public BigDecimal getCstIpi() {
			return cstIpi;
		}
		public BigDecimal getBaseIpi() {
			return baseIpi;
		}
		public BigDecimal getVlrIpi() {
			return vlrIpi;
		}
		public BigDecimal getAliqIpi() {
			return aliqIpi;
		}
		public BigDecimal getCodTrib() {
			return codTrib;
		}
		
		public BigDecimal getBaseIcms() {
			return baseIcms;
		}
		
		public BigDecimal getAliqIcms() {
			return aliqIcms;
		}
		
		public BigDecimal getVlrIcms() {
			return vlrIcms;
		}
		
		
		
		public BigDecimal getBaseSubstiT() {
			return baseSubstiT;
		}
		
		public BigDecimal getVlrSubst() {
			return vlrSubst;
		}
		
		public BigDecimal getVlrRepRed() {
			return vlrRepRed;
		} 
		
		public BigDecimal getCodMotDesoneraIcms() {
			return codMotDesoneraIcms;
		}
		
		public BigDecimal getQtdUnidPadrao() {
			return qtdUnidPadrao;
		}
		
		public void setQtdUnidPadrao(BigDecimal qtdUnidPadrao) {
			this.qtdUnidPadrao = qtdUnidPadrao;
		}
		
		public String getCodVol() {
			return codVol;
		}
		
	    public void setCodVol(String codVol) {
			this.codVol = codVol;
		}
	    
		public Boolean getGCod() {
			return gCod;
		}
		public String getUsoProd() {
			return usoProd;
		}

		public BigDecimal getVlrFrete() {
			return vlrFrete;
		}

		public void setVlrFrete(BigDecimal vlrFrete) {
			this.vlrFrete = vlrFrete;
		}
		
		/**
		 * This getter and setter read and write percRedBaseIcms. Their names drop the perc prefix,
		 * so searching for the field name will not find these accessors.
		 */
		public BigDecimal getRedBaseIcms() {
			return percRedBaseIcms;
		}

		public void setRedBaseIcms(BigDecimal redBaseIcms) {
			this.percRedBaseIcms = redBaseIcms;
		}

		public BigDecimal getAliqIcmsST() {
			return aliqIcmsST;
		}

		public void setAliqIcmsST(BigDecimal aliqIcmsST) {
			this.aliqIcmsST = aliqIcmsST;
		}
		public BigDecimal getPercRedBaseIcmsST() {
			return percRedBaseIcmsST;
		}
		public BigDecimal getPercMVAST() {
			return percMVAST;
		}

		public BigDecimal getBaseSubstitCheia() {
			return baseSubstitCheia;
		}
		
		public BigDecimal getBaseIcmsCheia() {
			return baseIcmsCheia;
		}
		
		public String getCodFci() {
			return codFci;
		}
		
		/**
		 * The parameter nroFci is stored in codFci.
		 */
		public void setCodFci(String nroFci) {
			this.codFci = nroFci;
		}
		
		public void setNcm(String ncm) {
			this.ncm = ncm;
		}

		public String getNcm() {
			return ncm;
		}

		public void setOrigem(String origem) {
			this.origem = origem;
		}

		public String getOrigem() {
			return origem;
		}
		
		/**
		 * getDI and setDI are the accessors for declaracaoImportacao. Because it is a collection,
		 * one item can carry several declarations. The setter keeps the passed collection itself,
		 * so later changes to it show through the item.
		 */
		public void setDI(Collection<DeclaracaoImportacao> declaracaoImportacao) {
			this.declaracaoImportacao = declaracaoImportacao;
		}

		public Collection<DeclaracaoImportacao> getDI() {
			return declaracaoImportacao;
		}

		public BigDecimal getBaseII() {
			return baseII;
		}

		public void setBaseII(BigDecimal baseII) {
			this.baseII = baseII;
		}

		public BigDecimal getVlrII() {
			return vlrII;
		}

		public void setVlrII(BigDecimal vlrII) {
			this.vlrII = vlrII;
		}

		public BigDecimal getVlrDespAduII() {
			return vlrDespAduII;
		}

		public void setVlrDespAduII(BigDecimal vlrDespAduII) {
			this.vlrDespAduII = vlrDespAduII;
		}

		public BigDecimal getVlrIofII() {
			return vlrIofII;
		}

		public void setVlrIofII(BigDecimal vlrIofII) {
			this.vlrIofII = vlrIofII;
		}

		public BigDecimal getBasePis() {
			return basePis;
		}

		public void setBasePis(BigDecimal basePis) {
			this.basePis = basePis;
		}

		public BigDecimal getAliqPis() {
			return aliqPis;
		}

		public void setAliqPis(BigDecimal aliqPis) {
			this.aliqPis = aliqPis;
		}

		public BigDecimal getVlrPis() {
			return vlrPis;
		}

		public void setVlrPis(BigDecimal vlrPis) {
			this.vlrPis = vlrPis;
		}

		public BigDecimal getBaseCofins() {
			return baseCofins;
		}

		public void setBaseCofins(BigDecimal baseCofins) {
			this.baseCofins = baseCofins;
		}

		public BigDecimal getAliqCofins() {
			return aliqCofins;
		}

		public void setAliqCofins(BigDecimal aliqCofins) {
			this.aliqCofins = aliqCofins;
		}

		public BigDecimal getVlrCofins() {
			return vlrCofins;
		}

		public void setVlrCofins(BigDecimal vlrCofins) {
			this.vlrCofins = vlrCofins;
		}

		public BigDecimal getCstCofins() {
			return cstCofins;
		}

		public void setCstCofins(BigDecimal cstCofins) {
			this.cstCofins = cstCofins;
		}

		public BigDecimal getCstPis() {
			return cstPis;
		}

		public void setCstPis(BigDecimal cstPis) {
			this.cstPis = cstPis;
		}
		
	}
	
	/**
	 * Both lotes and lotesSemQuantidade of an item hold this type. It has getters only, so qtd,
	 * lote and the two dates are set by the parser. qtd is a BigDecimal and may be null.
	 */
	class LoteNotaFiscal
	{
		protected BigDecimal qtd;
		protected String lote;
		protected Timestamp dtVal;
		protected Timestamp dtFab;

		public BigDecimal getQtd() {
			return qtd;
		}
		
		public String getLote() {
			return lote;
		}

		public Timestamp getDtVal() {
			return dtVal;
		}

		public Timestamp getDtFab() {
			return dtFab;
		}
	}
	
	/**
	 * Unlike most holders here, it has a setter for nearly every field, so package code can fill
	 * it without direct field access. The exception is vlrAfrmm, which has no accessor.
	 */
	class DeclaracaoImportacao {
		protected String nroDoc;
		protected Timestamp dtRegistro;
		protected String locDesembaraco;
		protected String ufDesembaraco;
		protected Timestamp dtDesembaraco;
		protected String tipoTransp;
		protected String tipoProcImp;
		protected String cnpjAdquirinte;
		protected String ufAdquirinte;
		protected Collection<AdicoesImportacao> adicoesImportacao;
		protected String exportador;
		public BigDecimal vlrCofinsImp;
		public BigDecimal vlrPisImp;
		protected BigDecimal vlrAfrmm;
		
		public String getNroDoc() {
			return nroDoc;
		}
		public void setNroDoc(String nroDoc) {
			this.nroDoc = nroDoc;
		}
		public Timestamp getDtRegistro() {
			return dtRegistro;
		}
		public void setDtRegistro(Timestamp dtRegistro) {
			this.dtRegistro = dtRegistro;
		}
		public String getLocDesembaraco() {
			return locDesembaraco;
		}
		public void setLocDesembaraco(String locDesembaraco) {
			this.locDesembaraco = locDesembaraco;
		}
		public String getUfDesembaraco() {
			return ufDesembaraco;
		}
		public void setUfDesembaraco(String ufDesembaraco) {
			this.ufDesembaraco = ufDesembaraco;
		}
		public Timestamp getDtDesembaraco() {
			return dtDesembaraco;
		}
		public void setDtDesembaraco(Timestamp dtDesembaraco) {
			this.dtDesembaraco = dtDesembaraco;
		}
		public String getTipoTransp() {
			return tipoTransp;
		}
		public void setTipoTransp(String tipoTransp) {
			this.tipoTransp = tipoTransp;
		}
		public String getTipoProcImp() {
			return tipoProcImp;
		}
		public void setTipoProcImp(String tipoProcImp) {
			this.tipoProcImp = tipoProcImp;
		}
		public String getCnpjAdquirinte() {
			return cnpjAdquirinte;
		}
		public void setCnpjAdquirinte(String cnpjAdquirinte) {
			this.cnpjAdquirinte = cnpjAdquirinte;
		}
		public String getUfAdquirinte() {
			return ufAdquirinte;
		}
		public void setUfAdquirinte(String ufAdquirinte) {
			this.ufAdquirinte = ufAdquirinte;
		}
		public Collection<AdicoesImportacao> getAdicoesImportacao() {
			return adicoesImportacao;
		}
		public void setAdicoesImportacao(Collection<AdicoesImportacao> adicoesImportacao) {
			this.adicoesImportacao = adicoesImportacao;
		}
		public String getExportador() {
			return exportador;
		}
		public void setExportador(String exportador) {
			this.exportador = exportador;
		}
		public BigDecimal getVlrCofinsImp() {
			return vlrCofinsImp;
		}
		public void setVlrCofinsImp(BigDecimal vlrCofinsImp) {
			this.vlrCofinsImp = vlrCofinsImp;
		}
		public BigDecimal getVlrPisImp() {
			return vlrPisImp;
		}
		public void setVlrPisImp(BigDecimal vlrPisImp) {
			this.vlrPisImp = vlrPisImp;
		}

	}
	
	/**
	 * Elements of a declaration's adicoesImportacao collection. nroAdicao and seqAdicao are
	 * BigDecimal, whose equals also compares scale, so compareTo is the safe way to match numbers
	 * such as 1 and 1.0.
	 */
	class AdicoesImportacao {
		protected String codFab;
		protected BigDecimal nroAdicao;
		protected BigDecimal seqAdicao;
		
		public String getCodFab() {
			return codFab;
		}
		public void setCodFab(String codFab) {
			this.codFab = codFab;
		}
		public BigDecimal getNroAdicao() {
			return nroAdicao;
		}
		public void setNroAdicao(BigDecimal nroAdicao) {
			this.nroAdicao = nroAdicao;
		}
		public BigDecimal getSeqAdicao() {
			return seqAdicao;
		}
		public void setSeqAdicao(BigDecimal seqAdicao) {
			this.seqAdicao = seqAdicao;
		}
	
	}

	/**
	 * Note-level values returned by getDiversos. It has getters only, and vlrAfrmm has none, so it
	 * is read through field access inside the package.
	 */
	class DiversosNotaFiscal {
		protected Timestamp dtNeg;
		protected String serieNota;
		protected BigDecimal numNota;
		protected BigDecimal numAleatorio;
		protected String observacao;
		/**
		 * ItemNotaFiscal.vlrFrete and TransportadoraNotaFiscal.vlrFrete are separate fields.
		 * Nothing in this class keeps the three in step.
		 */
		protected BigDecimal vlrFrete;
		protected BigDecimal vlrSeg;
		protected BigDecimal vlrIpi;
		protected BigDecimal vlrDestaque;
		protected BigDecimal baseIcms;
		protected BigDecimal vlrIcms;
		protected BigDecimal baseSubstiT;
		protected BigDecimal vlrSubst;
		protected BigDecimal vlrNota;
		protected BigDecimal modDoc;
		protected BigDecimal vlrProd;
		protected BigDecimal vlrAfrmm;

		public Timestamp getDtNeg() {
			return dtNeg;
		}

		public String getSerieNota() {
			return serieNota;
		}

		public BigDecimal getNumNota() {
			return numNota;
		}

		public BigDecimal getNumAleatorio() {
			return numAleatorio;
		}

		public String getObservacao() {
			return observacao;
		}

		public BigDecimal getVlrFrete() {
			return vlrFrete;
		}

		public BigDecimal getVlrSeg() {
			return vlrSeg;
		}

		public BigDecimal getVlrIpi() {
			return vlrIpi;
		}

		public BigDecimal getVlrDestaque() {
			return vlrDestaque;
		}

		public BigDecimal getBaseIcms() {
			return baseIcms;
		}

		public BigDecimal getVlrIcms() {
			return vlrIcms;
		}

		public BigDecimal getBaseSubstiT() {
			return baseSubstiT;
		}

		public BigDecimal getVlrSubst() {
			return vlrSubst;
		}

		public BigDecimal getVlrNota() {
			return vlrNota;
		}

		public BigDecimal getModDoc() {
			return modDoc;
		}

		public BigDecimal getVlrProd() {
			return vlrProd;
		}
	}

	/**
	 * It carries one flat set of volume fields, qtdvol through lacres, next to a volumes
	 * collection of VolumesTransportadora with the same fields. The two are not linked here, and
	 * each side has its own hasVolInfo flag.
	 */
	class TransportadoraNotaFiscal {
		protected String cnpjCpf;
		protected String nome;
		protected String cidade;
		protected String uf;
		protected String cifFob;
		protected BigDecimal vlrFrete;
		protected BigDecimal baseIcmsFrete;
		protected BigDecimal icmsFrete;
		protected BigDecimal qtdvol;
		protected String volume;
		protected String marca;
		protected String numeracaoVolumes;
		protected BigDecimal peso;
		protected BigDecimal pesoBruto;
		protected String lacres;
		/**
		 * These primitive flags default to false. Their accessors are named hasRetTranspInfo() and
		 * hasVolInfo(), with no get or is prefix, so JavaBeans introspection does not report them
		 * as properties.
		 */
		protected boolean hasRetTranspInfo;
		protected boolean hasVolInfo;
		protected Collection<VolumesTransportadora> volumes;
		/**
		 * The element type is VeiculoTransportadora, so the collection can hold
		 * ReboqueTransportadora instances. Reading their sequencia needs a cast.
		 */
		protected Collection<VeiculoTransportadora> reboques;
		protected VeiculoTransportadora veiculoTransp;
		protected String modFrete;
		protected BigDecimal codTransp;

		public String getCnpjCpf() {
			return cnpjCpf;
		}

		public String getNome() {
			return nome;
		}

		public String getCidade() {
			return cidade;
		}

		public String getUf() {
			return uf;
		}

		public String getCifFob() {
			return cifFob;
		}

		public BigDecimal getVlrFrete() {
			return vlrFrete;
		}

		public BigDecimal getBaseIcmsFrete() {
			return baseIcmsFrete;
		}

		public BigDecimal getIcmsFrete() {
			return icmsFrete;
		}

		public BigDecimal getQtdvol() {
			return qtdvol;
		}

		public String getVolume() {
			return volume;
		}

		public String getMarca() {
			return marca;
		}

		public String getNumeracaoVolumes() {
			return numeracaoVolumes;
		}

		public BigDecimal getPeso() {
			return peso;
		}

		public BigDecimal getPesoBruto() {
			return pesoBruto;
		}

		public String getLacres() {
			return lacres;
		}

		public boolean hasRetTranspInfo() {
			return hasRetTranspInfo;
		}

		public boolean hasVolInfo() {
			return hasVolInfo;
		}

		public Collection<VolumesTransportadora> getVolumes() {
			return volumes;
		}

		public Collection<VeiculoTransportadora> getReboques() {
			return reboques;
		}

		public VeiculoTransportadora getVeiculoTransp() {
			return veiculoTransp;
		}

		public String getModFrete() {
			return modFrete;
		}

		public BigDecimal getCodTransp() {
			return codTransp;
		}

	}

	/**
	 * Getters only. codEmpresa and codigoIBGE are BigDecimal while cnpjCpf, ie and cep are
	 * strings, so any formatting of those strings is kept exactly as the parser stored it.
	 */
	class EmpresaNotaFiscal {
		protected String cnpjCpf;
		protected String ie;
		protected String nome;
		protected String cidade;
		protected String uf;
		protected BigDecimal codEmpresa;
		protected BigDecimal codigoIBGE;
		protected String cep;
		
		public String getCnpjCpf() {
			return cnpjCpf;
		}
		
		public String getIe() {
			return ie;
		}
		
		public String getNome() {
			return nome;
		}
		
		public String getCidade() {
			return cidade;
		}
		
		public String getUf() {
			return uf;
		}
		
		public BigDecimal getCodEmpresa() {
			return codEmpresa;
		}
		
		public BigDecimal getCodigoIBGE() {
			return codigoIBGE;
		}
		
		public String getCep() {
			return cep;
		}
	}

	/**
	 * Getters only. nome and razao are separate fields, and neither getter falls back to the other
	 * when its own field is null.
	 */
	class FornecedorNotaFiscal {
		protected String cnpjCpf;
		protected String ie;
		protected String nome;
		protected String razao;
		protected String cidade;
		protected String uf;
		protected String cep;
		protected BigDecimal codFornecedor;
		
		public String getCnpjCpf() {
			return cnpjCpf;
		}
		public String getIe() {
			return ie;
		}
		public String getNome() {
			return nome;
		}
		public String getRazao() {
			return razao;
		}
		public String getCidade() {
			return cidade;
		}
		public String getUf() {
			return uf;
		}
		public String getCep() {
			return cep;
		}
		public BigDecimal getCodFornecedor() {
			return codFornecedor;
		}
	}

	class VolumesTransportadora {
		protected boolean hasVolInfo;
		protected BigDecimal qtdvol;
		protected String volume;
		protected String marca;
		protected String numeracaoVolumes;
		protected BigDecimal peso;
		protected BigDecimal pesoBruto;
		protected String lacres;
		
		/**
		 * Its accessor is isHasVolInfo(), while the flag of the same name on
		 * TransportadoraNotaFiscal uses hasVolInfo(). Code that switches between the two levels
		 * must change the call.
		 */
		public boolean isHasVolInfo() {
			return hasVolInfo;
		}
		
		public BigDecimal getQtdvol() {
			return qtdvol;
		}
		
		public String getVolume() {
			return volume;
		}
		
		public String getMarca() {
			return marca;
		}
		
		public String getNumeracaoVolumes() {
			return numeracaoVolumes;
		}
		
		public BigDecimal getPeso() {
			return peso;
		}
		
		public BigDecimal getPesoBruto() {
			return pesoBruto;
		}
		
		public String getLacres() {
			return lacres;
		}
		
		
	}
	
	/**
	 * Adds an int sequencia to a vehicle, which defaults to 0 when not set. Declaring it before
	 * VeiculoTransportadora is legal in Java.
	 */
	class ReboqueTransportadora extends VeiculoTransportadora {
		protected int sequencia;

		public int getSequencia() {
			return sequencia;
		}
	}

	class VeiculoTransportadora {
		protected String placa;
		protected String uf;
		protected String rntc;
		protected BigDecimal codVeiculo;

		public String getPlaca() {
			return placa;
		}

		public String getUf() {
			return uf;
		}

		public String getRntc() {
			return rntc;
		}

		public BigDecimal getCodVeiculo() {
			return codVeiculo;
		}
		
		
	}

	/**
	 * Adds codParc and two type values to an address. The type getters substitute defaults, while
	 * codParc is returned raw.
	 */
	class Retirada extends Endereco {
		protected BigDecimal codParc;
		protected BigDecimal tipoTransRetirada;
		protected String tipoRetirada;

		public BigDecimal getCodParc() {
			return codParc;
		}

		public BigDecimal getTipoTransRetirada() {
			// Returns BigDecimal.ZERO whenever BigDecimalUtil.isEmpty accepts the stored value.
			// The field itself is left unchanged, so direct field reads still see the raw value.
			return BigDecimalUtil.isEmpty(tipoTransRetirada) ? BigDecimal.ZERO : tipoTransRetirada;
		}

		public String getTipoRetirada() {
			// Falls back to "C" when StringUtils.isEmpty accepts the field. As with the getter
			// above, only the returned value is replaced, not the field.
			return StringUtils.isEmpty(tipoRetirada) ? "C" : tipoRetirada;
		}
	}

	/**
	 * Mirrors Retirada field for field. Its type getters fall back to BigDecimal.ZERO and "E"
	 * instead.
	 */
	class Entrega extends Endereco {

		protected BigDecimal codParc;
		protected BigDecimal tipoTransEntrega;
		protected String tipoEntrega;

		public BigDecimal getCodParc() {
			return codParc;
		}

		public BigDecimal getTipoTransEntrega() {
			return BigDecimalUtil.isEmpty(tipoTransEntrega) ? BigDecimal.ZERO : tipoTransEntrega;
		}

		public String getTipoEntrega() {
			return StringUtils.isEmpty(tipoEntrega) ? "E" : tipoEntrega;
		}
	}

	/**
	 * Base type for Retirada and Entrega. All of its fields have getters only and start as null.
	 */
	class Endereco {

		protected String cnpjCpf; 
		protected String logradouro;
		protected String nro;
		protected String complemento;
		/**
		 * codBairro is a String, unlike the BigDecimal codes used elsewhere in these holders, so
		 * comparing it with one of them needs a conversion.
		 */
		protected String codBairro;
		protected String descrMunicipio;
		protected String uf;

		public String getCnpjCpf() {
			return cnpjCpf;
		}

		public String getLogradouro() {
			return logradouro;
		}

		public String getNro() {
			return nro;
		}

		public String getComplemento() {
			return complemento;
		}

		public String getCodBairro() {
			return codBairro;
		}

		public String getDescrMunicipio() {
			return descrMunicipio;
		}

		public String getUf() {
			return uf;
		}
	}
}
