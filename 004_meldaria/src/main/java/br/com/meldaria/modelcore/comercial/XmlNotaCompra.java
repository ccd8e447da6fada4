package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.CTeXMLUtils.TipoTomador;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils.SimpleXPath;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

import org.jdom.Content;
import org.jdom.Element;

/**
 * A purchase document read from its XML (NF-e infNFe or CT-e infCte): the issuer (parceiro), the
 * company it is addressed to (empresa), the document data (diversos) and the items. The NF-e reading
 * is done here; NfeXmlNotaCompra reads the items, the CT-e classes read their own parts.
 */
public abstract class XmlNotaCompra {

	protected static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);

	/** infNFe or infCte of the document. */
	protected Element infElement;

	protected boolean ehNFeEmissaoPropria;

	/** NF-e of layout 4 (versao 4.00 or later): lots come in rastro. */
	protected boolean ehVersaoNFe4;

	protected boolean ehCte;

	private boolean realizarConvCSTdeIPI;

	protected ParceiroXmlCompra parceiro;

	protected EmpresaXmlCompra empresa;

	protected DiversosXmlCompra diversos;

	protected Collection<ItemXmlCompra> itens;

	/** SEQUENCIA of the last item (changed while the items are matched to the note). */
	protected BigDecimal maiorSequencia = BigDecimal.ZERO;

	/** SEQUENCIA of the last item as read from the XML. */
	protected BigDecimal maiorSequenciaXml = BigDecimal.ZERO;

	public XmlNotaCompra(Element infElement) throws Exception {
		if (infElement == null) {
			throw new Exception("XML da nota não contém infNFe nem infCte.");
		}
		this.infElement = infElement;
		this.ehCte = "infCte".equals(infElement.getName());
		String versao = StringUtils.getNullAsEmpty(infElement.getAttributeValue("versao"));
		BigDecimal numVersao = BigDecimal.ZERO;
		try {
			numVersao = StringUtils.convertToBigDecimal(versao);
		} catch (Exception e) {
			numVersao = BigDecimal.ZERO;
		}
		this.ehVersaoNFe4 = !this.ehCte && numVersao != null && numVersao.compareTo(BigDecimal.valueOf(4)) >= 0;
	}

	/** The items of the document, for the note and TOP being imported into. */
	abstract Collection<ItemXmlCompra> getItens(DynamicVO notaVO, DynamicVO topVO) throws Exception;

	public void setEhNFeEmissaoPropria(boolean ehNFeEmissaoPropria) {
		this.ehNFeEmissaoPropria = ehNFeEmissaoPropria;
	}

	public void setRealizarConvCSTdeIPI(boolean realizarConvCSTdeIPI) {
		this.realizarConvCSTdeIPI = realizarConvCSTdeIPI;
	}

	public boolean isRealizarConvCSTdeIPI() {
		return realizarConvCSTdeIPI;
	}

	// ------------------------------------------------------------------------------------------
	// Reading helpers
	// ------------------------------------------------------------------------------------------

	/**
	 * Number in the node found under the element; zero when the node is missing or empty. Text that
	 * is not a number is refused. The parameter is a Content so that a subclass may keep a private
	 * helper of its own for Element.
	 */
	protected BigDecimal elementToBigDecimalValueOrZero(Content element, String filter) {
		Element elem = (Element) element;
		String nodeText = SimpleXPath.getNodeText(elem, filter);
		BigDecimal nodeValue;
		try {
			nodeValue = StringUtils.convertToBigDecimal(nodeText);
		} catch (NumberFormatException e) {
			IllegalArgumentException erro = new IllegalArgumentException("Elemento '" + elem.getName() + "' não é um número válido!");
			erro.initCause(e);
			throw erro;
		}
		return nodeValue == null ? BigDecimal.ZERO : nodeValue;
	}

	/** Text of the node found under the element; null when the element or the node is missing. */
	protected String getElementText(Element element, String path) throws Exception {
		if (element == null) {
			return null;
		}
		return SimpleXPath.getNodeText(element, path);
	}

	/** Number in the node found under the element; null when missing or empty. */
	protected BigDecimal getElementBigDecimal(Element element, String path) throws Exception {
		String texto = getElementText(element, path);
		if (StringUtils.isEmpty(texto)) {
			return null;
		}
		return StringUtils.convertToBigDecimal(texto.trim());
	}

	/** A date "yyyy-MM-dd" (or a date-time whose first ten characters are one); null when empty. */
	protected Timestamp buildTimestamp(String data) {
		if (StringUtils.isEmpty(data)) {
			return null;
		}
		String dia = data.length() > 10 ? data.substring(0, 10) : data;
		return Timestamp.valueOf(dia + " 00:00:00");
	}

	/** A date-time "yyyy-MM-ddTHH:mm:ss[-03:00]" or a date; null when empty. */
	protected Timestamp buildDataHora(String dataHora) {
		if (StringUtils.isEmpty(dataHora)) {
			return null;
		}
		if (dataHora.length() >= 19 && dataHora.charAt(10) == 'T') {
			return Timestamp.valueOf(dataHora.substring(0, 10) + " " + dataHora.substring(11, 19));
		}
		return buildTimestamp(dataHora);
	}

	/**
	 * Whether the ICMS relief of the NF-e (vICMSDeson) was left in the note total: the total
	 * vNF equals the goods plus the additions less the discount, without subtracting the relief.
	 */
	protected boolean desoneracaoSemDescontoNota() throws Exception {
		Element total = SimpleXPath.selectSingleNode(this.infElement, ".//total/ICMSTot");
		if (total == null) {
			return false;
		}
		BigDecimal deson = elementToBigDecimalValueOrZero(total, "vICMSDeson");
		if (deson.signum() <= 0) {
			return false;
		}
		BigDecimal semDesconto = elementToBigDecimalValueOrZero(total, "vProd").subtract(elementToBigDecimalValueOrZero(total, "vDesc"))
				.add(elementToBigDecimalValueOrZero(total, "vST")).add(elementToBigDecimalValueOrZero(total, "vFCPST"))
				.add(elementToBigDecimalValueOrZero(total, "vFrete")).add(elementToBigDecimalValueOrZero(total, "vSeg"))
				.add(elementToBigDecimalValueOrZero(total, "vOutro")).add(elementToBigDecimalValueOrZero(total, "vII"))
				.add(elementToBigDecimalValueOrZero(total, "vIPI")).add(elementToBigDecimalValueOrZero(total, "vIPIDevol"));
		return semDesconto.compareTo(elementToBigDecimalValueOrZero(total, "vNF")) == 0;
	}

	private Element raiz() {
		Element e = this.infElement;
		while (e.getParentElement() != null) {
			e = e.getParentElement();
		}
		return e;
	}

	private void lerPessoa(PessoaXmlCompra pessoa, Element tag, Element enderecoEl) throws Exception {
		pessoa.cnpj = getElementText(tag, "CNPJ");
		if (pessoa.cnpj == null) {
			pessoa.cnpj = getElementText(tag, "CPF");
		}
		pessoa.ie = getElementText(tag, "IE");
		pessoa.nome = getElementText(tag, "xNome");
		pessoa.logradouro = getElementText(enderecoEl, "xLgr");
		pessoa.nro = getElementText(enderecoEl, "nro");
		pessoa.bairro = getElementText(enderecoEl, "xBairro");
		pessoa.cMunicipio = getElementText(enderecoEl, "cMun");
		pessoa.xMunicipio = getElementText(enderecoEl, "xMun");
		pessoa.uf = getElementText(enderecoEl, "UF");
		pessoa.cep = getElementText(enderecoEl, "CEP");
		pessoa.cPais = getElementBigDecimal(enderecoEl, "cPais");
		pessoa.xPais = getElementText(enderecoEl, "xPais");
		pessoa.fone = getElementText(enderecoEl, "fone");
	}

	// ------------------------------------------------------------------------------------------
	// Parts of the document
	// ------------------------------------------------------------------------------------------

	/** The issuer of the document (emit). */
	public ParceiroXmlCompra getParceiro() throws Exception {
		if (this.parceiro != null) {
			return this.parceiro;
		}
		this.parceiro = new ParceiroXmlCompra();
		Element emit = SimpleXPath.selectSingleNode(this.infElement, ".//emit");
		lerPessoa(this.parceiro, emit, SimpleXPath.selectSingleNode(emit, ".//enderEmit"));
		return this.parceiro;
	}

	/**
	 * The company the document is for: the addressee (dest) of an NF-e, the service taker of a
	 * CT-e (toma3 names which party, toma4 holds it).
	 */
	public EmpresaXmlCompra getEmpresa() throws Exception {
		if (this.empresa != null) {
			return this.empresa;
		}
		this.empresa = new EmpresaXmlCompra();
		Element tag;
		Element enderecoEl;
		if (!this.ehCte) {
			tag = SimpleXPath.selectSingleNode(this.infElement, ".//dest");
			enderecoEl = SimpleXPath.selectSingleNode(tag, ".//enderDest");
		} else {
			TipoTomador tipoTomador = CTeXMLUtils.getTipoTomador(raiz());
			if (TipoTomador.DESTINARIO.equals(tipoTomador)) {
				tag = SimpleXPath.selectSingleNode(this.infElement, ".//dest");
				enderecoEl = SimpleXPath.selectSingleNode(tag, ".//enderDest");
			} else if (TipoTomador.EXPEDIDOR.equals(tipoTomador)) {
				tag = SimpleXPath.selectSingleNode(this.infElement, ".//exped");
				enderecoEl = SimpleXPath.selectSingleNode(tag, ".//enderExped");
			} else if (TipoTomador.REMETENTE.equals(tipoTomador)) {
				tag = SimpleXPath.selectSingleNode(this.infElement, ".//rem");
				enderecoEl = SimpleXPath.selectSingleNode(tag, ".//enderReme");
			} else if (TipoTomador.RECEBEDOR.equals(tipoTomador)) {
				tag = SimpleXPath.selectSingleNode(this.infElement, ".//receb");
				enderecoEl = SimpleXPath.selectSingleNode(tag, ".//enderReceb");
			} else {
				tag = SimpleXPath.selectSingleNode(this.infElement, ".//toma4");
				enderecoEl = SimpleXPath.selectSingleNode(tag, ".//enderToma");
			}
		}
		lerPessoa(this.empresa, tag, enderecoEl);
		return this.empresa;
	}

	/** Number, series, dates, key, protocol and totals of an NF-e (ide, protNFe, total). */
	public DiversosXmlCompra getDiversos() throws Exception {
		if (this.diversos != null) {
			return this.diversos;
		}
		this.diversos = new DiversosXmlCompra();
		Element ide = SimpleXPath.selectSingleNode(this.infElement, ".//ide");
		this.diversos.numNota = BigDecimalUtil.getValueOrZero(getElementBigDecimal(ide, "nNF"));
		this.diversos.serieNota = getElementText(ide, "serie");
		this.diversos.numAleatorio = getElementBigDecimal(ide, "cNF");
		this.diversos.tpAmb = getElementBigDecimal(ide, "tpAmb");
		this.diversos.tpEmis = getElementBigDecimal(ide, "tpEmis");
		String dhEmi = getElementText(ide, "dhEmi");
		this.diversos.dtNeg = buildDataHora(dhEmi != null ? dhEmi : getElementText(ide, "dEmi"));
		String dhSaiEnt = getElementText(ide, "dhSaiEnt");
		this.diversos.dtSaiEnt = buildDataHora(dhSaiEnt != null ? dhSaiEnt : getElementText(ide, "dSaiEnt"));
		String id = StringUtils.getNullAsEmpty(this.infElement.getAttributeValue("Id"));
		this.diversos.chaveAcesso = id.startsWith("NFe") ? id.substring(3) : id;
		Element nfref = SimpleXPath.selectSingleNode(ide, ".//NFref");
		this.diversos.chaveAcessoReferencia = getElementText(nfref, "refNFe");
		Element infProt = SimpleXPath.selectSingleNode(raiz(), ".//protNFe/infProt");
		this.diversos.numProtocolo = getElementText(infProt, "nProt");
		this.diversos.cfop = getElementBigDecimal(SimpleXPath.selectSingleNode(this.infElement, ".//det/prod"), "CFOP");
		this.diversos.observacao = StringUtils.getNullAsEmpty(getElementText(SimpleXPath.selectSingleNode(this.infElement, ".//infAdic"), "infCpl"));
		this.diversos.vlrDesdobramento = getElementBigDecimal(SimpleXPath.selectSingleNode(this.infElement, ".//total/ICMSTot"), "vNF");
		this.diversos.cnpjDestinatario = getEmpresa().cnpj;
		return this.diversos;
	}

	// ------------------------------------------------------------------------------------------
	// Nested types
	// ------------------------------------------------------------------------------------------

	/** Identification and address of a party of the document. */
	public static class PessoaXmlCompra {
		public String cnpj;
		public String ie;
		public String nome;
		public String logradouro;
		public String nro;
		public String bairro;
		public String cMunicipio;
		public String xMunicipio;
		public String uf;
		public String cep;
		public BigDecimal cPais;
		public String xPais;
		public String fone;
	}

	/** The issuer. */
	public static class ParceiroXmlCompra extends PessoaXmlCompra {
	}

	/** The company the document is for. */
	public static class EmpresaXmlCompra extends PessoaXmlCompra {
	}

	/** Data of the document as a whole. */
	public static class DiversosXmlCompra {
		public BigDecimal numNota;
		public String serieNota;
		public BigDecimal numAleatorio;
		public BigDecimal tpAmb;
		public BigDecimal tpEmis;
		public BigDecimal tipoServico;
		public BigDecimal cfop;
		public Timestamp dtNeg;
		public Timestamp dtSaiEnt;
		public Timestamp dtPrevEntrega;
		public Timestamp dtRecebimento;
		public String chaveAcesso;
		public String chaveAcessoReferencia;
		public String numProtocolo;
		public String observacao;
		public BigDecimal vlrDesdobramento;
		public BigDecimal vlrCargaAverb;
		public String prodPredominante;
		public String codMunicipioInicio;
		public String codMunicipioFim;
		public String cnpjRemetente;
		public String cnpjDestinatario;
		public String cnpjExpedidor;
		public String cnpjRecebedor;
		public BigDecimal ciot;
		public String placa;
		public Collection<String> cpfMotoristas;
		public boolean lotacao;
		public boolean cteGlobal;
		public boolean cteSubstituicao;
		public boolean temColeta;
		public boolean temEntrega;

		public boolean isCteSubstituicao() {
			return cteSubstituicao;
		}

		public String getChaveAcesso() {
			return chaveAcesso;
		}
	}

	/** A lot of an item (rastro or med). */
	public static class LoteXmlCompra {
		public String lote;
		public BigDecimal qtd = BigDecimal.ZERO;
		public Timestamp dtFab;
		public Timestamp dtVal;
	}

	/**
	 * The part of a tax of an item that falls on an accessory expense (incidence 3 other expenses,
	 * 4 freight, 5 insurance) when the expense is split out of the item's base.
	 */
	public static class DespesaAcessoriaXml {
		public int codImposto;
		public int codIncidencia;
		public BigDecimal base = BigDecimal.ZERO;
		public BigDecimal baseRed = BigDecimal.ZERO;
		public BigDecimal aliquota = BigDecimal.ZERO;
		public BigDecimal percRedBase = BigDecimal.ZERO;
		public BigDecimal iva = BigDecimal.ZERO;
		public BigDecimal valor = BigDecimal.ZERO;
		public BigDecimal vlrRepRed = BigDecimal.ZERO;
		public BigDecimal cst;
	}

	/**
	 * Options of the TOP for splitting the accessory expenses out of the tax bases (the fields
	 * ParsedConfigAccessoryExpense names): CALCICMS, IPIINCICMS and, per tax and expense,
	 * ICMS/ST/IPI/PIS/COFINS + PROPFRETE, PROPDESTAQUE, PROPSEG.
	 */
	public static class ParserConfig {
		public String tipCalcICMS = "A";
		public boolean ipiIncideIcms;
		private final boolean[][] proporcionaliza = new boolean[8][6];

		public ParserConfig(DynamicVO notaVO, DynamicVO topVO) {
			if (topVO == null) {
				return;
			}
			if (topVO.asString("CALCICMS") != null) {
				this.tipCalcICMS = topVO.asString("CALCICMS");
			}
			this.ipiIncideIcms = topVO.asBoolean("IPIINCICMS");
			String[] impostos = { null, "ICMS", "ST", "IPI", null, null, "PIS", "COFINS" };
			for (int imp = 1; imp < impostos.length; imp++) {
				if (impostos[imp] == null) {
					continue;
				}
				this.proporcionaliza[imp][3] = topVO.asBoolean(impostos[imp] + "PROPDESTAQUE");
				this.proporcionaliza[imp][4] = topVO.asBoolean(impostos[imp] + "PROPFRETE");
				this.proporcionaliza[imp][5] = topVO.asBoolean(impostos[imp] + "PROPSEG");
			}
		}

		/** Taxes are typed in (CALCICMS "B" or "D"), so the XML values are kept. */
		public boolean isDigitaImposto() {
			return tipCalcICMS != null && "B-D".indexOf(tipCalcICMS) > -1;
		}

		/** Whether the expense of the incidence leaves the base of the tax (1 ICMS, 2 ST, 3 IPI, 6 PIS, 7 COFINS). */
		public boolean deveProporcionalizar(int codImposto, int codIncidencia) {
			if (codImposto < 0 || codImposto >= proporcionaliza.length || codIncidencia < 0 || codIncidencia >= proporcionaliza[codImposto].length) {
				return false;
			}
			return proporcionaliza[codImposto][codIncidencia];
		}
	}

	/** An item of the document with its taxes as read from the XML. */
	public static class ItemXmlCompra {
		public BigDecimal sequencia;
		public BigDecimal localPadrao;
		public String unidadeXML;
		public BigDecimal qtdNeg;
		public BigDecimal vlrUnit;
		public BigDecimal vlrTotal;
		public BigDecimal vlrDesc;
		public BigDecimal vlrFrete;
		public BigDecimal vlrOutro;
		public BigDecimal vlrSeg;
		public String referencia;
		public String produtoNfe;
		public String descrProduto;
		public String observacao;
		public BigDecimal pedidoLigado;
		public String xPed;
		public BigDecimal nItemPed;
		public String nItemPedStr;
		public BigDecimal codCfo;
		public String ncm;
		public BigDecimal codEspeCst;
		public String fci;
		public String codAnvisa;
		public String descrANP;
		public BigDecimal percMistGLP;
		public BigDecimal percMistGnn;
		public BigDecimal percMistGni;
		public BigDecimal vlrPartiDaGlp;
		public String cEAN;
		public String cEANTrib;
		public String indEscala;
		public String cnpjFab;
		public String cBenef;
		public Collection<LoteXmlCompra> lotes;
		public BigDecimal cEnq;
		public BigDecimal cstIpi;
		public BigDecimal baseIpi;
		public BigDecimal vlrIpi;
		public BigDecimal aliqIpi;
		public BigDecimal codTrib;
		public BigDecimal csosn;
		public String origProd;
		public BigDecimal baseIcms;
		public BigDecimal baseIcmsCheia;
		public BigDecimal aliqIcms;
		public BigDecimal vlrIcms;
		public BigDecimal percRedBaseIcms;
		public BigDecimal baseSubstiT;
		public BigDecimal baseSubstitCheia;
		public BigDecimal aliqIcmsST;
		public BigDecimal vlrSubst;
		public BigDecimal percRedBaseIcmsST;
		public BigDecimal percMVAST;
		public BigDecimal baseSubstiTRet;
		public BigDecimal vlrSubstRet;
		public BigDecimal percST;
		public BigDecimal vlrIcmsAnt;
		public BigDecimal baseSTFCPAnt;
		public BigDecimal percSTFCPAnt;
		public BigDecimal valorSTFCPAnt;
		public BigDecimal vlrFCP;
		public BigDecimal percFCP;
		public BigDecimal baseFCP;
		public BigDecimal vlrFCPST;
		public BigDecimal percFCPST;
		public BigDecimal baseFCPST;
		public BigDecimal vlrIcmsMonoDif;
		public BigDecimal vlrIcmsMonoDev;
		public BigDecimal codMotDesoneraIcms;
		public BigDecimal vlrRepRed;
		public BigDecimal vlrRepRedSemDesc;
		public BigDecimal vBCUFDest;
		public BigDecimal pFCPUFDest;
		public BigDecimal pICMSUFDest;
		public BigDecimal pICMSInter;
		public BigDecimal pICMSInterPart;
		public BigDecimal vFCPUFDest;
		public BigDecimal vICMSUFDest;
		public BigDecimal vICMSUFRemet;
		public BigDecimal cstPis;
		public BigDecimal basePis;
		public BigDecimal aliqPis;
		public BigDecimal vlrPis;
		public BigDecimal cstCofins;
		public BigDecimal baseCofins;
		public BigDecimal aliqCofins;
		public BigDecimal vlrCofins;

		/** Values as in the XML, kept before the expenses are split out of the bases. */
		public BigDecimal baseIcmsOriginal;
		public BigDecimal baseIcmsCheiaOriginal;
		public BigDecimal vlrIcmsOriginal;
		public BigDecimal vlrRepRedOriginal;
		public BigDecimal baseSubstOriginal;
		public BigDecimal vlrSubstOriginal;
		public BigDecimal baseIpiOriginal;
		public BigDecimal vlrIpiOriginal;
		public BigDecimal basePisOriginal;
		public BigDecimal vlrPisOriginal;
		public BigDecimal baseCofinsOriginal;
		public BigDecimal vlrCofinsOriginal;

		private final Collection<DespesaAcessoriaXml> despesasAcessorias = new ArrayList<DespesaAcessoriaXml>();

		public Collection<DespesaAcessoriaXml> getDespesasAcessorias() {
			return despesasAcessorias;
		}

		/** Value of the expense of the incidence: 3 other expenses, 4 freight, 5 insurance. */
		public BigDecimal getValorDespesaAcessoria(int codIncidencia) {
			switch (codIncidencia) {
			case 3:
				return BigDecimalUtil.getValueOrZero(vlrOutro);
			case 4:
				return BigDecimalUtil.getValueOrZero(vlrFrete);
			case 5:
				return BigDecimalUtil.getValueOrZero(vlrSeg);
			default:
				return BigDecimal.ZERO;
			}
		}

		/** Keeps the part of a tax on an expense, replacing an earlier one of the same tax and incidence. */
		public void addDespesaAcessoria(DespesaAcessoriaXml da) {
			DespesaAcessoriaXml atual = getDespesaAcessoria(da.codImposto, da.codIncidencia);
			if (atual != null) {
				despesasAcessorias.remove(atual);
			}
			despesasAcessorias.add(da);
		}

		public DespesaAcessoriaXml getDespesaAcessoria(int codImposto, int codIncidencia) {
			for (DespesaAcessoriaXml da : despesasAcessorias) {
				if (da.codImposto == codImposto && da.codIncidencia == codIncidencia) {
					return da;
				}
			}
			return null;
		}

		private BigDecimal somaDespesas(int codImposto) {
			BigDecimal soma = BigDecimal.ZERO;
			for (DespesaAcessoriaXml da : despesasAcessorias) {
				if (da.codImposto == codImposto) {
					soma = soma.add(BigDecimalUtil.getValueOrZero(da.valor));
				}
			}
			return soma;
		}

		/**
		 * ICMS and ST as in the XML, kept once, before the first split. For fuels (monophasic
		 * ICMS) the base is a quantity; it is kept all the same.
		 */
		public void armazenaValoresOriginaisIcmsSt(boolean combustivel) {
			if (baseIcmsOriginal == null) {
				baseIcmsOriginal = baseIcms;
				baseIcmsCheiaOriginal = baseIcmsCheia != null ? baseIcmsCheia : baseIcms;
				vlrIcmsOriginal = vlrIcms;
				vlrRepRedOriginal = vlrRepRed;
			}
			if (baseSubstOriginal == null) {
				baseSubstOriginal = baseSubstiT;
				vlrSubstOriginal = vlrSubst;
			}
		}

		public void armazenaValoresOriginaisIpi() {
			if (baseIpiOriginal == null) {
				baseIpiOriginal = baseIpi;
				vlrIpiOriginal = vlrIpi;
			}
		}

		public void armazenaValoresOriginaisPis() {
			if (basePisOriginal == null) {
				basePisOriginal = basePis;
				vlrPisOriginal = vlrPis;
			}
		}

		public void armazenaValoresOriginaisCofins() {
			if (baseCofinsOriginal == null) {
				baseCofinsOriginal = baseCofins;
				vlrCofinsOriginal = vlrCofins;
			}
		}

		/**
		 * After the expenses of a tax are split out (3 IPI, 6 PIS, 7 COFINS), the item keeps the XML
		 * value less the parts on the expenses, so item and parts add up to the XML value.
		 */
		public void ajustaImposto(int codImposto) {
			switch (codImposto) {
			case 3:
				if (vlrIpiOriginal != null) {
					vlrIpi = vlrIpiOriginal.subtract(somaDespesas(3));
				}
				break;
			case 6:
				if (vlrPisOriginal != null) {
					vlrPis = vlrPisOriginal.subtract(somaDespesas(6));
				}
				break;
			case 7:
				if (vlrCofinsOriginal != null) {
					vlrCofins = vlrCofinsOriginal.subtract(somaDespesas(7));
				}
				break;
			default:
				break;
			}
		}

		/** Same adjustment for ICMS (1) and ST (2). */
		public void ajustaPelosValoresOriginais() {
			if (vlrIcmsOriginal != null && !despesasAcessoriasDo(1).isEmpty()) {
				vlrIcms = vlrIcmsOriginal.subtract(somaDespesas(1));
			}
			if (vlrSubstOriginal != null && !despesasAcessoriasDo(2).isEmpty()) {
				vlrSubst = vlrSubstOriginal.subtract(somaDespesas(2));
			}
		}

		private Collection<DespesaAcessoriaXml> despesasAcessoriasDo(int codImposto) {
			Collection<DespesaAcessoriaXml> lista = new ArrayList<DespesaAcessoriaXml>();
			for (DespesaAcessoriaXml da : despesasAcessorias) {
				if (da.codImposto == codImposto) {
					lista.add(da);
				}
			}
			return lista;
		}
	}
}
