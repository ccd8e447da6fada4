/*
 * Reads a purchase NF-e XML into the header, party, transport, item, tax and installment objects
 * declared by ParsedNotaFiscal. The stream constructor buffers the input so that parsearXML can
 * retry a failed UTF-8 read with a raw byte read. parsearXML then locates infNFe and fills empresa
 * from dest, fornecedor from emit, transportadora from transp, and diversos from ide, infAdic and
 * the totals. parseItens and parseFinanceiro read det and cobr from the infNfe that parsearXML
 * stored, so parsearXML must run first. For each item, buildIcms picks one ICMS group, and the
 * ajustarProporcionalizacao methods take freight, other charges and insurance out of the tax bases
 * when ParserConfig flags ask for it.
 */
package br.com.meldaria.modelcore.comercial;

import static com.meldaria.util.BigDecimalUtil.CEM_VALUE;
import static com.meldaria.util.StringUtils.getNullAsEmpty;

import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.nfe.util.Constants;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Getters return the fields written by the parse methods, and each is null until its parse step
 * has run. setParserStructureComplete has to be called before parsearXML to change what that
 * method reads.
 */
public class ParsedXmlNotaCompra extends ParsedNotaFiscal {

	private InputStream xmlNota;
	/**
	 * A separate stream with its own read position, so the fallback parse starts at the first byte
	 * even after the first attempt has consumed xmlNota.
	 */
	private InputStream xmlNota2;

	/**
	 * The infNFe element found by getInfNfe. Every later lookup (ide, dest, emit, transp, total,
	 * det, cobr) starts from here.
	 */
	private Element infNfe;

	private String infNfeId;
	private EmpresaNotaFiscal empresa;
	private FornecedorNotaFiscal fornecedor;
	private TransportadoraNotaFiscal transportadora;
	private DiversosNotaFiscal diversos;
	private Collection<ItemNotaFiscal> itens;
	private Collection<FinanceiroNotaFiscal> financeiros;

	/**
	 * Created only by the InputStream constructor. buildIcms and the adjust methods read its
	 * flags, and they are reached only when hasParserImposto is true, which that same constructor
	 * sets.
	 */
	private ParserConfig parserConfig;
	/**
	 * Sixteen significant digits with HALF_UP. It is passed to the divisions and multiplications
	 * below so that a non-terminating quotient such as 1/3 is rounded instead of throwing
	 * ArithmeticException.
	 */
	private final MathContext MATH_CTX = new MathContext(16, RoundingMode.HALF_UP);
	/**
	 * Read once per instance at construction. The cast unboxes the value, so a null parameter
	 * value throws NullPointerException while the object is being built.
	 */
	private final boolean usaNumeroNotaDuplicata = (Boolean)MGECoreParameter.getParameter("com.importacao.nfe.usa.numnota.financeiro");

	/**
	 * Set from the versao attribute of infNFe, but only when ide/mod is present: 3.10 or 3.00.
	 * Together with the 4.00 flag it chooses dhEmi over dEmi for the issue date.
	 */
	boolean ehVersaoNFe3;

	/**
	 * The 4.00 layout flag. Besides the date choice, it switches lot reading in parseItens from
	 * med to rastro.
	 */
	boolean ehVersaoNFe4;

	/**
	 * Document root, set by the Element constructor or by parsearXML(true). getXmlImportado
	 * returns it, including any namespace change parsearXML applied.
	 */
	private Element root;
	/**
	 * Defaults to false. In that mode only CNPJ is read for the parties, the first vol fills flat
	 * transport fields, and no vehicle, trailer, pickup or delivery data is read.
	 */
	private boolean parserStructureComplete;

	/**
	 * retirada and entrega are created only in complete-structure mode; otherwise they stay null.
	 */
	private Endereco retirada;
	private Endereco entrega;
	/**
	 * Never written by the parsing code; it holds whatever setCfopNota stored.
	 */
	private String cfopNota;
	private String prodPredominante;

	/**
	 * True only through the InputStream constructor. When it is false, parseItens skips the whole
	 * imposto section of every item.
	 */
	private boolean hasParserImposto;

	/**
	 * True when any DI element exists at any depth under infNFe. It does not depend on the
	 * import-declaration parameter that parseItens checks.
	 */
	private boolean tagDecImportacao;
	/**
	 * Result of desoneracaoSemDescontoNota. It stays false when the total element is absent.
	 */
	private boolean desoneracaoSemDesconto;

	/**
	 * Reads the caller's stream to its end in 1 KB chunks and keeps the bytes in memory. The
	 * caller's stream is not closed here.
	 */
	private void InitializeInputStreamXml(InputStream xml) throws Exception {

		// Two copies of the content: the second one feeds the fallback parser
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		// read returns -1 only at end of stream. Each pass writes just the len bytes actually
		// read, so a short read doesn't copy stale buffer content.
		while ((len = xml.read(buffer)) > -1 ) {
			baos.write(buffer, 0, len);
		}
		baos.flush();
		// toByteArray returns a new array on each call, so the two streams never share a position
		// or a buffer.
		this.xmlNota = new ByteArrayInputStream(baos.toByteArray());
		this.xmlNota2 = new ByteArrayInputStream(baos.toByteArray());
	}

	/**
	 * After this constructor runs, call parsearXML() before any getter or before parseItens and
	 * parseFinanceiro. Tax parsing is switched on, with a default ParserConfig.
	 */
	public ParsedXmlNotaCompra(InputStream xml) throws Exception {
		InitializeInputStreamXml(xml);
		parserConfig = new ParserConfig();
		hasParserImposto = true;
	}

	/**
	 * Wraps an already parsed element, so use parsearXML(false), which skips reading a file.
	 * parserConfig stays null and hasParserImposto stays false, so parseItens reads no tax groups
	 * for such an instance.
	 */
	public ParsedXmlNotaCompra(Element root) throws Exception {
		this.root = root;
	}

	/**
	 * Overload for stream-built instances: it parses the buffered bytes.
	 */
	public void parsearXML() throws Exception {
		parsearXML(true);
	}

	/**
	 * With isFile true, builds a DOM from xmlNota and falls back to xmlNota2 on any failure. With
	 * isFile false, it requires root from the Element constructor. It then fills every header
	 * object and sets infNfe and the version flags, which parseItens and parseFinanceiro depend
	 * on. Missing dest, enderDest, emit, enderEmit or transp elements make the following getChild
	 * call throw NullPointerException.
	 */
	@SuppressWarnings("unchecked")
    public void parsearXML(boolean isFile) throws Exception {
		if (isFile)  {
			// Placeholder only: it is replaced by the builder's result, or the method throws
			// before root is assigned.
			Document document = new Document();
			try {
				// Reads through a Reader with explicit UTF-8 decoding, so the encoding named in
				// the XML prolog is not used on this attempt.
				SAXBuilder builder = createSAXBuilder();
				document = builder.build(new InputStreamReader(xmlNota, "UTF8"));
			} catch (Exception e) {
				try {
					// The fallback hands raw bytes to the parser, which then detects the encoding
					// from the prolog or byte order mark. The first exception is dropped.
					document = createSAXBuilder().build(xmlNota2);
				} catch (Exception ee) {
					// Both attempts failed. Neither parse exception is attached to the registered
					// error.
					throw SKError.registry(TSLevel.ERROR, "CORE_E05559", new Exception("XML mal formado ou inválido!"));
				}
			}
			// Replaces any root set earlier, so a later getXmlImportado returns this new
			// document's root.
			root = document.getRootElement();
		} else {
			// Element path: root must already have been supplied by the constructor.
			if (root == null) throw SKError.registry(TSLevel.ERROR, "CORE_E03808", new Exception("Não é possível parsear xml, elemento não encontrado."));
		}

		try {
			// The first try assumes the elements already carry Constants.NAMESPACE.
			infNfe = getInfNfe();
			if (infNfe == null) {
				// For documents without that namespace, getChild with a namespace finds nothing.
				// The namespace is applied to root recursively and the lookup is retried.
				XMLUtils.setNamespaceRecursively(root, Constants.NAMESPACE);
				infNfe = getInfNfe();
			}
			// Thrown with an empty cause only to reach the catch below, which replaces it with the
			// user-facing error.
			if (infNfe == null) throw SKError.registry(TSLevel.ERROR, "CORE_E03810", new Exception());
		} catch (Exception e) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E03809", new Exception("NFe não encontrada no arquivo."));

		}

		// A descendant search at any depth. Only whether a DI exists matters here.
		Element tagDI = XMLUtils.SimpleXPath.selectSingleNode(infNfe,".//DI");
		tagDecImportacao = tagDI != null;
		this.infNfeId = StringUtils.copy(XMLUtils.getAttributeAsString(this.infNfe, "Id"), 4, 44 );

		Element ide = XMLUtils.SimpleXPath.selectSingleNode(infNfe, "ide");

		// mod is optional here. When it is absent, codModDoc stays null, neither version flag is
		// set, and diversos.modDoc ends up null.
		String strcodModDoc = XMLUtils.SimpleXPath.getNodeText(ide, "mod");
		BigDecimal codModDoc = null;
		if (strcodModDoc != null) {

			// A non-numeric mod throws NumberFormatException, which is not wrapped in an SKError.
			codModDoc = new BigDecimal(strcodModDoc);

			// Model 65 documents are rejected before any party data is read. intValue truncates,
			// so the comparison uses the integer part of mod.
			if (codModDoc != null && codModDoc.intValue() == 65) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E03811", new Exception("Importação de NFC-e (documento modelo 65) não suportada!"));
			} else if (codModDoc != null) {
				// Any versao other than the three listed leaves both flags false. Later, that
				// means dEmi is read as a plain date and lots come from med.
				String versao = XMLUtils.getAttributeAsString(infNfe, "versao");
				ehVersaoNFe3 = ("3.10".equals(versao) || "3.00".equals(versao));
				ehVersaoNFe4 = "4.00".equals(versao);
			}
		}

		empresa = new EmpresaNotaFiscal();
		// dest is dereferenced directly, as is enderDest below. getChild returns null when a child
		// is missing, so the next call then throws NullPointerException.
		Element empresaElement = this.infNfe.getChild("dest", Constants.NAMESPACE);
		// getNullAsEmpty turns missing tags into empty strings, so these party fields are empty
		// text rather than null.
		empresa.ie = getNullAsEmpty(XMLUtils.getContentAsString(empresaElement.getChild("IE", Constants.NAMESPACE)));
		empresa.nome = getNullAsEmpty(XMLUtils.getContentAsString(empresaElement.getChild("xNome", Constants.NAMESPACE)));

		// Complete mode falls back to CPF when CNPJ is missing or empty. Basic mode keeps the
		// empty string for a CPF-only recipient.
		if (parserStructureComplete) {
			empresa.cnpjCpf = getNullAsEmpty(XMLUtils.getContentAsString(empresaElement.getChild("CNPJ", Constants.NAMESPACE)));
			if (StringUtils.isEmpty(empresa.cnpjCpf))
				empresa.cnpjCpf = getNullAsEmpty(XMLUtils.getContentAsString(empresaElement.getChild("CPF", Constants.NAMESPACE)));
		} else {
			empresa.cnpjCpf = getNullAsEmpty(XMLUtils.getContentAsString(empresaElement.getChild("CNPJ", Constants.NAMESPACE)));
		}

		Element enderDest = empresaElement.getChild("enderDest", Constants.NAMESPACE);
		empresa.cidade = getNullAsEmpty(XMLUtils.getContentAsString(enderDest.getChild("xMun", Constants.NAMESPACE)));
		empresa.uf = getNullAsEmpty(XMLUtils.getContentAsString(enderDest.getChild("UF", Constants.NAMESPACE)));
		// A missing or empty cMun gives zero instead of null.
		empresa.codigoIBGE = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(enderDest.getChild("cMun", Constants.NAMESPACE)));
		empresa.cep = getNullAsEmpty(XMLUtils.getContentAsString(enderDest.getChild("CEP", Constants.NAMESPACE)));

		fornecedor = new FornecedorNotaFiscal();
		// emit and enderEmit are required in the same way as dest.
		Element emit = this.infNfe.getChild("emit", Constants.NAMESPACE);
		fornecedor.ie = getNullAsEmpty(XMLUtils.getContentAsString(emit.getChild("IE", Constants.NAMESPACE)));
		// nome comes from the trade name xFant and razao from xNome. A missing xFant leaves nome
		// as an empty string.
		fornecedor.nome = getNullAsEmpty(XMLUtils.getContentAsString(emit.getChild("xFant", Constants.NAMESPACE)));
		fornecedor.razao = getNullAsEmpty(XMLUtils.getContentAsString(emit.getChild("xNome", Constants.NAMESPACE)));


		// Same CPF fallback rule as for the recipient above.
		if (parserStructureComplete) {
			fornecedor.cnpjCpf = getNullAsEmpty(XMLUtils.getContentAsString(emit.getChild("CNPJ", Constants.NAMESPACE)));
			if (StringUtils.isEmpty(fornecedor.cnpjCpf)) {
				fornecedor.cnpjCpf = getNullAsEmpty(XMLUtils.getContentAsString(emit.getChild("CPF", Constants.NAMESPACE)));
			}
		} else {
			fornecedor.cnpjCpf = getNullAsEmpty(XMLUtils.getContentAsString(emit.getChild("CNPJ", Constants.NAMESPACE)));
		}

		Element enderEmit = emit.getChild("enderEmit", Constants.NAMESPACE);
		fornecedor.cidade = getNullAsEmpty(XMLUtils.getContentAsString(enderEmit.getChild("xMun", Constants.NAMESPACE)));
		fornecedor.uf = getNullAsEmpty(XMLUtils.getContentAsString(enderEmit.getChild("UF", Constants.NAMESPACE)));
		fornecedor.cep = getNullAsEmpty(XMLUtils.getContentAsString(enderEmit.getChild("CEP", Constants.NAMESPACE)));

		transportadora = new TransportadoraNotaFiscal();
		// transp is required: its absence throws at the modFrete read just below.
		Element transp = infNfe.getChild("transp", Constants.NAMESPACE);
		
		// Mapping: 1 gives F, 3 gives R, 4 gives D. Any other value, including 0, 2, 9 or a
		// missing tag, gives C; for example, modFrete 9 still stores C.
		String modFrete = XMLUtils.getContentAsString(transp.getChild("modFrete", Constants.NAMESPACE));
		if ("1".equals(modFrete)) {
		    transportadora.cifFob = "F"; //FOB	
		}	
		else if ("3".equals(modFrete)) {
		    transportadora.cifFob = "R";
		}
		else if ("4".equals(modFrete)) {
		    transportadora.cifFob = "D";
		}
		else {
		    transportadora.cifFob = "C";  //CIF		
		}
		

		// retTransp is optional. Without it, hasRetTranspInfo keeps its default and the retention
		// values are not written.
		Element retTransp = transp.getChild("retTransp", Constants.NAMESPACE);
		if(retTransp != null) {
			transportadora.hasRetTranspInfo = true;
			transportadora.vlrFrete = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(retTransp.getChild("vServ", Constants.NAMESPACE)));
			// Unlike vlrFrete and icmsFrete, this value can stay null when vBCRet is missing.
			transportadora.baseIcmsFrete = XMLUtils.getContentAsBigDecimal(retTransp.getChild("vBCRet", Constants.NAMESPACE));
			transportadora.icmsFrete = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(retTransp.getChild("vICMSRet", Constants.NAMESPACE)));
		}

		if (parserStructureComplete) {
			// The raw modFrete code is kept next to cifFob only in this mode.
			transportadora.modFrete = modFrete;
			List<VolumesTransportadora> volumes = new ArrayList<ParsedNotaFiscal.VolumesTransportadora>();
			// Each vol element becomes one entry. With no vol elements the list is empty, not
			// null.
			List<Element> volsElem = transp.getChildren("vol", Constants.NAMESPACE);
			for (Element vol : volsElem) {
				VolumesTransportadora volume = new VolumesTransportadora();
				volume.hasVolInfo = true;
				volume.qtdvol = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(vol.getChild("qVol", Constants.NAMESPACE)));
				volume.volume = XMLUtils.getContentAsString(vol.getChild("esp", Constants.NAMESPACE));
				volume.marca = XMLUtils.getContentAsString(vol.getChild("marca", Constants.NAMESPACE));
				volume.numeracaoVolumes = XMLUtils.getContentAsString(vol.getChild("nVol", Constants.NAMESPACE));
				volume.peso = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(vol.getChild("pesoL", Constants.NAMESPACE)));
				volume.pesoBruto = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(vol.getChild("pesoB", Constants.NAMESPACE)));
				volume.lacres = XMLUtils.getContentAsString(vol.getChild("lacres", Constants.NAMESPACE));
				volumes.add(volume);
			}
			transportadora.volumes = volumes;

			// A VeiculoTransportadora is always assigned in this mode, with null fields when
			// veicTransp is absent.
			VeiculoTransportadora veicTransp = new VeiculoTransportadora();
			Element veicTranspElem = transp.getChild("veicTransp", Constants.NAMESPACE);
			if (veicTranspElem != null) {
				veicTransp.placa = XMLUtils.getContentAsString(veicTranspElem.getChild("placa", Constants.NAMESPACE));
				veicTransp.uf = XMLUtils.getContentAsString(veicTranspElem.getChild("UF", Constants.NAMESPACE));
				veicTransp.rntc = XMLUtils.getContentAsString(veicTranspElem.getChild("RNTC", Constants.NAMESPACE));
			}
			transportadora.veiculoTransp = veicTransp;

			Collection<VeiculoTransportadora> reboques = new ArrayList<ParsedNotaFiscal.VeiculoTransportadora>();
			List<Element> reboquesElem = transp.getChildren("reboque", Constants.NAMESPACE);
			// Trailers are numbered 1, 2, 3 and so on in document order. The number lives on the
			// ReboqueTransportadora subtype, hence the cast.
			int seq = 1;
			for (Element reboqueElem : reboquesElem) {
				VeiculoTransportadora reboque = new ReboqueTransportadora();
				((ReboqueTransportadora) reboque).sequencia = seq++;
				reboque.placa = XMLUtils.getContentAsString(reboqueElem.getChild("placa", Constants.NAMESPACE));
				reboque.uf = XMLUtils.getContentAsString(reboqueElem.getChild("UF", Constants.NAMESPACE));
				reboque.rntc = XMLUtils.getContentAsString(reboqueElem.getChild("RNTC", Constants.NAMESPACE));
				reboques.add(reboque);
			}
			transportadora.reboques = reboques;

			// Both address objects are always created in this mode. Only cnpjCpf is read, with CPF
			// as fallback, and it stays null when the element or both tags are missing.
			retirada = new Retirada();
			Element retiradaElem = XMLUtils.SimpleXPath.selectSingleNode(infNfe, "retirada");
			if (retiradaElem != null) {
				retirada.cnpjCpf = XMLUtils.getContentAsString(retiradaElem.getChild("CNPJ", Constants.NAMESPACE));
				if (StringUtils.isEmpty(retirada.cnpjCpf)) {
					retirada.cnpjCpf = XMLUtils.getContentAsString(retiradaElem.getChild("CPF", Constants.NAMESPACE));
				}
			}

			entrega = new Entrega();
			Element entregaElem  = XMLUtils.SimpleXPath.selectSingleNode(infNfe, "entrega");
			if (entregaElem != null) {
				entrega.cnpjCpf = XMLUtils.getContentAsString(entregaElem.getChild("CNPJ", Constants.NAMESPACE));
				if (StringUtils.isEmpty(entrega.cnpjCpf)) {
					entrega.cnpjCpf = XMLUtils.getContentAsString(entregaElem.getChild("CPF", Constants.NAMESPACE));
				}
			}
		} else {
			// Basic mode reads only the first vol element into flat fields of transportadora. Any
			// further vol elements are ignored.
			Element vol = transp.getChild("vol", Constants.NAMESPACE);
			if (vol != null) {

				// hasVolInfo is set only when a vol element exists, so callers can tell "no volume
				// data" from zero values.
				transportadora.hasVolInfo = true;
				transportadora.qtdvol = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(vol.getChild("qVol", Constants.NAMESPACE)));
				transportadora.volume = XMLUtils.getContentAsString(vol.getChild("esp", Constants.NAMESPACE));
				transportadora.marca = XMLUtils.getContentAsString(vol.getChild("marca", Constants.NAMESPACE));
				transportadora.numeracaoVolumes = XMLUtils.getContentAsString(vol.getChild("nVol", Constants.NAMESPACE));
				transportadora.peso = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(vol.getChild("pesoL", Constants.NAMESPACE)));
				transportadora.pesoBruto = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(vol.getChild("pesoB", Constants.NAMESPACE)));
				transportadora.lacres = XMLUtils.getContentAsString(vol.getChild("lacres", Constants.NAMESPACE));
			}
		}

		// transporta is optional and read in both modes. cnpjCpf may stay null when neither CNPJ
		// nor CPF is present, while name, city and UF become empty strings.
		Element transporta = transp.getChild("transporta", Constants.NAMESPACE);
		if (transporta != null) {
			transportadora.cnpjCpf = XMLUtils.getContentAsString(transporta.getChild("CNPJ", Constants.NAMESPACE));
			if (StringUtils.isEmpty(transportadora.cnpjCpf)) {
				transportadora.cnpjCpf = XMLUtils.getContentAsString(transporta.getChild("CPF", Constants.NAMESPACE));
			}
			transportadora.nome = getNullAsEmpty(XMLUtils.getContentAsString(transporta.getChild("xNome", Constants.NAMESPACE)));
			transportadora.cidade = getNullAsEmpty(XMLUtils.getContentAsString(transporta.getChild("xMun", Constants.NAMESPACE)));
			transportadora.uf = getNullAsEmpty(XMLUtils.getContentAsString(transporta.getChild("UF", Constants.NAMESPACE)));
		}

		this.diversos = new DiversosNotaFiscal();
		// Starts at zero because parseItens adds each DI's vAFRMM onto it. That is why parsearXML
		// must run before parseItens.
		this.diversos.vlrAfrmm = BigDecimal.ZERO;
		Element ideElement = this.infNfe.getChild("ide", Constants.NAMESPACE);
		// Older layouts: dEmi is treated as a yyyy-mm-dd date, and buildTimestamp appends
		// midnight. A missing dEmi gives a null dtNeg.
		if (!ehVersaoNFe3 && !ehVersaoNFe4) {
			this.diversos.dtNeg = buildTimestamp(XMLUtils.getContentAsString(ideElement.getChild("dEmi", Constants.NAMESPACE)));
		} else {
			String dataXML = XMLUtils.SimpleXPath.getNodeText(ideElement, "dhEmi");
			// A missing dhEmi leaves dtNeg null.
			if (dataXML != null) {
				// Keeps only the text before T and sets midnight, dropping the time and offset. A
				// value of the form yyyy-mm-ddThh:mm:ss-03:00 becomes yyyy-mm-dd 00:00:00.
				String[] splitedData = dataXML.split("T");
				String parsedData = splitedData[0] + " 00:00:00";
				this.diversos.dtNeg = Timestamp.valueOf(parsedData);
			}
		}
		// serie may stay null, while nNF and cNF default to zero.
		this.diversos.serieNota = XMLUtils.getContentAsString(ideElement.getChild("serie", Constants.NAMESPACE));
		this.diversos.numNota = BigDecimalUtil.getValueOrZero(XMLUtils
				.getContentAsBigDecimal(ideElement.getChild("nNF", Constants.NAMESPACE)));
		this.diversos.numAleatorio = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(ideElement.getChild("cNF", Constants.NAMESPACE)));

		Element diversosElement = this.infNfe.getChild("infAdic", Constants.NAMESPACE);
		if (diversosElement != null) {
			// infAdic is optional, and observacao stays null without it.
			this.diversos.observacao = XMLUtils.getContentAsString(diversosElement.getChild("infCpl", Constants.NAMESPACE));
			String infAdFisco = XMLUtils.getContentAsString(diversosElement.getChild("infAdFisco", Constants.NAMESPACE));
			if (infAdFisco != null) {
				// When both texts exist they are joined with no separator: infCpl ABC and
				// infAdFisco XYZ give ABCXYZ.
				if (this.diversos.observacao != null) {
					StringBuilder builder = new StringBuilder();
					this.diversos.observacao = builder.append(this.diversos.observacao).append(infAdFisco).toString();
				} else
					this.diversos.observacao = infAdFisco;
			}
		}

		// Totals are optional. Without total, the tax totals here stay null, vlrFrete and the
		// other zero-defaulted fields are not set, and desoneracaoSemDesconto stays false.
		Element totalElement = this.infNfe.getChild("total", Constants.NAMESPACE);
		if (totalElement != null) {
			// ICMSTot is dereferenced directly below, so it must be present whenever total is.
			Element icmsElement = totalElement.getChild("ICMSTot", Constants.NAMESPACE);

			// Runs before the totals are copied. It reads ICMSTot on its own and changes no
			// diversos field.
			desoneracaoSemDescontoNota(icmsElement);

			this.diversos.vlrFrete = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icmsElement.getChild("vFrete", Constants.NAMESPACE)));
			this.diversos.vlrSeg = BigDecimalUtil.getValueOrZero(XMLUtils
					.getContentAsBigDecimal(icmsElement.getChild("vSeg", Constants.NAMESPACE)));
			this.diversos.vlrIpi = BigDecimalUtil.getValueOrZero(XMLUtils
					.getContentAsBigDecimal(icmsElement.getChild("vIPI", Constants.NAMESPACE)));
			// vOutro (other charges) is stored as vlrDestaque, matching the per-item vOutro in
			// parseItens.
			this.diversos.vlrDestaque = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icmsElement.getChild("vOutro", Constants.NAMESPACE)));
			// These five stay null when their tag is absent, unlike the getValueOrZero fields
			// around them.
			this.diversos.baseIcms = XMLUtils.getContentAsBigDecimal(icmsElement.getChild("vBC", Constants.NAMESPACE));
			this.diversos.vlrIcms = XMLUtils.getContentAsBigDecimal(icmsElement.getChild("vICMS", Constants.NAMESPACE));
			this.diversos.baseSubstiT = XMLUtils.getContentAsBigDecimal(icmsElement.getChild("vBCST", Constants.NAMESPACE));
			this.diversos.vlrSubst = XMLUtils.getContentAsBigDecimal(icmsElement.getChild("vST", Constants.NAMESPACE));
			this.diversos.vlrNota = XMLUtils.getContentAsBigDecimal(icmsElement.getChild("vNF", Constants.NAMESPACE));
			this.diversos.vlrProd = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icmsElement.getChild("vProd", Constants.NAMESPACE)));
		}
		// Null when ide/mod was absent.
		this.diversos.modDoc = codModDoc;
	}
	
	/**
	 * The builder turns off external general entities, external parameter entities and external
	 * DTD loading, so parsing does not fetch content from outside the document.
	 */
	private SAXBuilder createSAXBuilder() {
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return builder;
	}

	/**
	 * Decides whether the note total left the ICMS exemption (vICMSDeson) undeducted. The expected
	 * total subtracts vICMSDeson, so a difference exactly equal to vICMSDeson means vNF was
	 * computed without it.
	 */
	private void desoneracaoSemDescontoNota(Element icmsElement) {
		
		// Descendant searches, so each value is found anywhere under ICMSTot. A missing tag counts
		// as zero, and non-numeric text throws IllegalArgumentException.
		final BigDecimal vNf = this.elementToBigDecimalValueOrZero(icmsElement, ".//vNF");
		final BigDecimal vProd = this.elementToBigDecimalValueOrZero(icmsElement, ".//vProd");
		final BigDecimal vDesc = this.elementToBigDecimalValueOrZero(icmsElement, ".//vDesc");
		final BigDecimal vFrete = this.elementToBigDecimalValueOrZero(icmsElement, ".//vFrete");
		final BigDecimal vSeg = this.elementToBigDecimalValueOrZero(icmsElement, ".//vSeg");
		final BigDecimal vOutro = this.elementToBigDecimalValueOrZero(icmsElement,".//vOutro");
		final BigDecimal vII = this.elementToBigDecimalValueOrZero(icmsElement, ".//vII");
		final BigDecimal vIPI = this.elementToBigDecimalValueOrZero(icmsElement, ".//vIPI");
		final BigDecimal vServ = this.elementToBigDecimalValueOrZero(icmsElement, ".//vServ");
		final BigDecimal vST = this.elementToBigDecimalValueOrZero(icmsElement, ".//vST");
		final BigDecimal vFCPST = this.elementToBigDecimalValueOrZero(icmsElement, ".//vFCPST");
		final BigDecimal vICMSDeson = this.elementToBigDecimalValueOrZero(icmsElement, ".//vICMSDeson");
		
		// Example: vProd 1000, vICMSDeson 100, other fields 0. With vNF 1000 the difference is
		// 1000 - 900 = 100, which equals vICMSDeson, so the flag is true. With vNF 900 the
		// difference is 0, so it is false.
		BigDecimal diferenca = vNf.subtract(vProd.subtract(vDesc).subtract(vICMSDeson).add(vFrete).add(vSeg).add(vOutro).add(vII)
				.add(vIPI).add(vServ).add(vST).add(vFCPST));

		// compareTo ignores scale, so 100.00 matches 100. A zero or missing vICMSDeson always
		// gives false.
		this.setDesoneracaoSemDesconto(vICMSDeson.compareTo(BigDecimal.ZERO) > 0 && diferenca.compareTo(vICMSDeson) == 0);
	}

	/**
	 * Builds one ItemNotaFiscal per det element in document order, replacing any earlier list. For
	 * each item it reads product values and lots, then, when hasParserImposto is set, the IPI,
	 * ICMS and optional import data. Proportionalization is applied as each group is read. It
	 * needs infNfe and the version flags from parsearXML, and it adds to diversos.vlrAfrmm.
	 */
	@Override
	public void parseItens() throws Exception {
		List<Element> itensElement = this.infNfe.getChildren("det", Constants.NAMESPACE);
		this.itens = new ArrayList<ItemNotaFiscal>();
		for (Element itemElement : itensElement) {

			ItemNotaFiscal itemXmlCompra = new ItemNotaFiscal();

			// prod is dereferenced without a check, so a det without prod throws
			// NullPointerException.
			Element prodElement = itemElement.getChild("prod", Constants.NAMESPACE);

			// The nItem attribute, or null when it is absent.
			itemXmlCompra.sequencia = XMLUtils.getAttributeAsBigDecimal(itemElement, "nItem");
			// The same default location parameter for every item; null becomes zero.
			itemXmlCompra.localPadrao = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.local.padrao"));
			itemXmlCompra.unidade = getNullAsEmpty(XMLUtils.getContentAsString(prodElement.getChild("uCom", Constants.NAMESPACE)));
			// Quantities and money values default to zero, so vlrTot, vlrFrete, vlrDestaque and
			// vlrSeguro are never null when the tax adjustments use them.
			itemXmlCompra.qtdneg = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(prodElement.getChild("qCom", Constants.NAMESPACE)));
			itemXmlCompra.vlrUnit = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(prodElement.getChild("vUnCom", Constants.NAMESPACE)));
			itemXmlCompra.vlrTot = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(prodElement.getChild("vProd", Constants.NAMESPACE)));
			itemXmlCompra.vlrDesc = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(prodElement.getChild("vDesc", Constants.NAMESPACE)));
			itemXmlCompra.vlrFrete = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(prodElement.getChild("vFrete", Constants.NAMESPACE)));
			itemXmlCompra.vlrSeguro = BigDecimalUtil.getValueOrZero(XMLUtils
					.getContentAsBigDecimal(prodElement.getChild("vSeg", Constants.NAMESPACE)));
			itemXmlCompra.codCfo = BigDecimalUtil.getValueOrZero(XMLUtils
					.getContentAsBigDecimal(prodElement.getChild("CFOP", Constants.NAMESPACE)));
			itemXmlCompra.gtinNfe = getNullAsEmpty(XMLUtils.getContentAsString(prodElement.getChild("cEAN", Constants.NAMESPACE)));
			itemXmlCompra.produtoNfe = getNullAsEmpty(XMLUtils.getContentAsString(prodElement.getChild("cProd", Constants.NAMESPACE)));
			itemXmlCompra.produto = getNullAsEmpty(XMLUtils.getContentAsString(prodElement.getChild("xProd", Constants.NAMESPACE)));
			itemXmlCompra.vlrDestaque = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(prodElement.getChild("vOutro", Constants.NAMESPACE)));
			itemXmlCompra.codFci = getNullAsEmpty(XMLUtils.getContentAsString(prodElement.getChild("nFCI", Constants.NAMESPACE)));
			itemXmlCompra.ncm = getNullAsEmpty(XMLUtils.getContentAsString(prodElement.getChild("NCM", Constants.NAMESPACE)));
			// infAdProd is a child of det, not of prod.
			itemXmlCompra.observacao = getNullAsEmpty(XMLUtils.getContentAsString(itemElement.getChild("infAdProd", Constants.NAMESPACE)));

			List<Element> lotesElement = null;
			// The 4.00 layout lists lots under rastro, every other version under med. Both are
			// read with qLote, nLote, dVal and dFab.
			if (ehVersaoNFe4) {
				lotesElement = prodElement.getChildren("rastro", Constants.NAMESPACE);
			} else {
				lotesElement = prodElement.getChildren("med", Constants.NAMESPACE);
			}
			// controle is the number of lot elements, counting those with zero quantity.
			itemXmlCompra.controle = lotesElement.size();
			// The two lists are created only when at least one lot exists; otherwise they keep
			// their default.
			if (lotesElement.size() > 0) {
				itemXmlCompra.lotes = new ArrayList<ParsedNotaFiscal.LoteNotaFiscal>();
				itemXmlCompra.lotesSemQuantidade = new ArrayList<ParsedNotaFiscal.LoteNotaFiscal>();
			}

			for (Element loteElement : lotesElement) {
				final LoteNotaFiscal loteXmlCompra = new LoteNotaFiscal();
				loteXmlCompra.qtd = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(loteElement.getChild("qLote", Constants.NAMESPACE)));
				loteXmlCompra.lote = getNullAsEmpty(XMLUtils.getContentAsString(loteElement.getChild("nLote", Constants.NAMESPACE)));
				// Dates go through buildTimestamp, so they must be plain yyyy-mm-dd text or
				// missing.
				loteXmlCompra.dtVal = buildTimestamp(XMLUtils.getContentAsString(loteElement.getChild("dVal", Constants.NAMESPACE)));
				loteXmlCompra.dtFab = buildTimestamp(XMLUtils.getContentAsString(loteElement.getChild("dFab", Constants.NAMESPACE)));
				// A zero quantity, including a missing qLote, sends the lot to lotesSemQuantidade.
				// Any other quantity, even a negative one, goes to lotes.
				if (loteXmlCompra.qtd.doubleValue() != 0.0)
					itemXmlCompra.lotes.add(loteXmlCompra);
				else {
					itemXmlCompra.lotesSemQuantidade.add(loteXmlCompra);
				}
			}

			// Instances built from an Element skip this block entirely, so their items carry no
			// tax data.
			if (hasParserImposto) {
				Element impostoElement = itemElement.getChild("imposto", Constants.NAMESPACE);
				if (impostoElement != null) {
					Element ipiElement = impostoElement.getChild("IPI", Constants.NAMESPACE);
					if (ipiElement != null) {
						// Only IPITrib carries values. IPINT gives only its CST, and any other IPI
						// content leaves the IPI fields unset.
						Element ipiTribElement = ipiElement.getChild("IPITrib", Constants.NAMESPACE);
						if (ipiTribElement != null) {
							itemXmlCompra.cstIpi = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(ipiTribElement.getChild("CST", Constants.NAMESPACE)));
							// When vBC is given, base, value and rate come from the XML and may
							// then be reduced by proportionalization. Without vBC, the branch
							// below derives the base and rate from the item total and vIPI.
							if (XMLUtils.getContentAsBigDecimal(ipiTribElement.getChild("vBC", Constants.NAMESPACE)) != null ) {
								itemXmlCompra.baseIpi = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(ipiTribElement.getChild("vBC", Constants.NAMESPACE)));
								itemXmlCompra.vlrIpi = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(ipiTribElement.getChild("vIPI", Constants.NAMESPACE)));
								itemXmlCompra.aliqIpi = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(ipiTribElement.getChild("pIPI", Constants.NAMESPACE)));

								// Order matters: each call subtracts from the baseIpi left by the
								// previous one. With base 1000, freight 50, other charges 30,
								// insurance 20 and all three flags on, baseIpi ends at 900.
								this.ajustarProporcionalizacaoIPI(itemXmlCompra, itemXmlCompra.vlrFrete, parserConfig.proporcionalizaIPIFrete);
								this.ajustarProporcionalizacaoIPI(itemXmlCompra, itemXmlCompra.vlrDestaque, parserConfig.proporcionalizaIPIDestaque);
								this.ajustarProporcionalizacaoIPI(itemXmlCompra, itemXmlCompra.vlrSeguro, parserConfig.proporcionalizaIPISeguro);
							} else {
							    // Derived example: vProd 200.00 and vIPI 10.00 give base 200.00
							    // and rate 10 / 200 * 100 = 5.00. No proportionalization is
							    // applied on this branch.
							    itemXmlCompra.baseIpi = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(itemXmlCompra.vlrTot), 2);
							    itemXmlCompra.vlrIpi = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(ipiTribElement.getChild("vIPI", Constants.NAMESPACE)));
							    // A zero item total leaves the rate at zero instead of dividing by
							    // zero.
							    if (itemXmlCompra.baseIpi.compareTo(BigDecimal.ZERO) != 0) {
							        itemXmlCompra.aliqIpi = BigDecimalUtil.getRounded(itemXmlCompra.vlrIpi.divide(itemXmlCompra.baseIpi, MATH_CTX)
							                .multiply(BigDecimal.valueOf(100), MATH_CTX), 2);
							    } else {
							        itemXmlCompra.aliqIpi = BigDecimal.ZERO;
							    }
							}
						} else if (ipiElement.getChild("IPINT", Constants.NAMESPACE) != null){
							// Non-taxed IPI: only CST is kept, and base, value and rate stay
							// unset.
							itemXmlCompra.cstIpi = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(ipiElement.getChild("IPINT", Constants.NAMESPACE).getChild("CST", Constants.NAMESPACE)));
						}
					}


					// ICMS is read after IPI so buildIcms can use aliqIpi when the IPI share of a
					// charge is added to the ICMS base.
					Element icmsElement = impostoElement.getChild("ICMS", Constants.NAMESPACE);

					if (icmsElement != null) {
						this.buildIcms(itemXmlCompra, icmsElement);
					}


					// Import data is read only when this parameter is on and the item's prod has
					// at least one DI child.
					if (MGECoreParameter.getParameterAsBoolean("mge.importa.tag.declaracao.importacao.nota.nacionalizacao")) {
						List<Element> diElement = prodElement.getChildren("DI", Constants.NAMESPACE);
						if (diElement.size() > 0) {
							// Each II field defaults to zero, but all of them stay unset when the
							// II group is missing.
							Element iiElement = impostoElement.getChild("II", Constants.NAMESPACE);
							if (iiElement != null) {
								itemXmlCompra.baseII = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(iiElement.getChild("vBC", Constants.NAMESPACE)));
								itemXmlCompra.vlrII = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(iiElement.getChild("vII", Constants.NAMESPACE)));
								itemXmlCompra.vlrDespAduII = BigDecimalUtil.getValueOrZero(
										XMLUtils.getContentAsBigDecimal(iiElement.getChild("vDespAdu", Constants.NAMESPACE)));
								itemXmlCompra.vlrIofII = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(iiElement.getChild("vIOF", Constants.NAMESPACE)));
							}

							BigDecimal vlrPis = BigDecimal.ZERO;
							Element pisElement = impostoElement.getChild("PIS", Constants.NAMESPACE);
							if (pisElement != null) {
								// Read by descendant search, so any PIS subgroup matches. new
								// BigDecimal throws when any of CST, vBC, pPIS or vPIS is null or
								// non-numeric.
								itemXmlCompra.cstPis = new BigDecimal(XMLUtils.SimpleXPath.getNodeText(pisElement, ".//CST"));
								itemXmlCompra.basePis = new BigDecimal(XMLUtils.SimpleXPath.getNodeText(pisElement, ".//vBC"));
								itemXmlCompra.aliqPis = new BigDecimal(XMLUtils.SimpleXPath.getNodeText(pisElement, ".//pPIS"));
								vlrPis = new BigDecimal(XMLUtils.SimpleXPath.getNodeText(pisElement, ".//vPIS"));
								itemXmlCompra.vlrPis = vlrPis;
							}

							// Zero when COFINS is absent. As with PIS, the item-level value is
							// copied into every DI of the item.
							BigDecimal vlrCofins = BigDecimal.ZERO;
							Element cofinsElement = impostoElement.getChild("COFINS", Constants.NAMESPACE);
							if (cofinsElement != null) {
								itemXmlCompra.cstCofins = new BigDecimal(XMLUtils.SimpleXPath.getNodeText(cofinsElement, ".//CST"));
								itemXmlCompra.baseCofins = new BigDecimal(XMLUtils.SimpleXPath.getNodeText(cofinsElement, ".//vBC"));
								itemXmlCompra.aliqCofins = new BigDecimal(XMLUtils.SimpleXPath.getNodeText(cofinsElement, ".//pCOFINS"));
								vlrCofins = new BigDecimal(XMLUtils.SimpleXPath.getNodeText(cofinsElement, ".//vCOFINS"));
								itemXmlCompra.vlrCofins = vlrCofins;
							}

							// A new list per item, with one entry per DI in document order.
							itemXmlCompra.declaracaoImportacao = new ArrayList<>();
							for(Element di : diElement) {
								DeclaracaoImportacao declaracaoImportacao = new DeclaracaoImportacao();
								declaracaoImportacao.nroDoc = XMLUtils.getContentAsString(di.getChild("nDI", Constants.NAMESPACE));
								declaracaoImportacao.dtRegistro = buildTimestamp(XMLUtils.getContentAsString(di.getChild("dDI", Constants.NAMESPACE)));
								declaracaoImportacao.locDesembaraco = XMLUtils.getContentAsString(di.getChild("xLocDesemb", Constants.NAMESPACE));
								declaracaoImportacao.ufDesembaraco = XMLUtils.getContentAsString(di.getChild("UFDesemb", Constants.NAMESPACE));
								declaracaoImportacao.dtDesembaraco = buildTimestamp(XMLUtils.getContentAsString(di.getChild("dDesemb", Constants.NAMESPACE)));
								declaracaoImportacao.tipoTransp = XMLUtils.getContentAsString(di.getChild("tpViaTransp", Constants.NAMESPACE));
								declaracaoImportacao.tipoProcImp = XMLUtils.getContentAsString(di.getChild("tpIntermedio", Constants.NAMESPACE));
								declaracaoImportacao.cnpjAdquirinte = XMLUtils.getContentAsString(di.getChild("CNPJ", Constants.NAMESPACE));
								declaracaoImportacao.ufAdquirinte = XMLUtils.getContentAsString(di.getChild("UFTerceiro", Constants.NAMESPACE));
								declaracaoImportacao.exportador = XMLUtils.getContentAsString(di.getChild("cExportador", Constants.NAMESPACE));
								declaracaoImportacao.vlrCofinsImp = vlrCofins;
								declaracaoImportacao.vlrPisImp = vlrPis;

								// May be null for a DI. The note total treats null as zero: two
								// DIs with 100.00 and no vAFRMM add 100.00.
								declaracaoImportacao.vlrAfrmm = XMLUtils.getContentAsBigDecimal(di.getChild("vAFRMM", Constants.NAMESPACE));
								diversos.vlrAfrmm = diversos.vlrAfrmm.add(BigDecimalUtil.getValueOrZero(declaracaoImportacao.vlrAfrmm));

								// adicoesImportacao stays unset when a DI has no adi children.
								List<Element> adiElement = di.getChildren("adi", Constants.NAMESPACE);
								if (adiElement.size() > 0) {
									declaracaoImportacao.adicoesImportacao = new ArrayList<>();
									for(Element adi : adiElement) {
										AdicoesImportacao adicaoImportacao = new AdicoesImportacao();
										adicaoImportacao.codFab = XMLUtils.getContentAsString(adi.getChild("cFabricante", Constants.NAMESPACE));
										adicaoImportacao.nroAdicao = XMLUtils.getContentAsBigDecimal(adi.getChild("nAdicao", Constants.NAMESPACE));
										adicaoImportacao.seqAdicao = XMLUtils.getContentAsBigDecimal(adi.getChild("nSeqAdic", Constants.NAMESPACE));
										declaracaoImportacao.adicoesImportacao.add(adicaoImportacao);
									}
								}
								itemXmlCompra.declaracaoImportacao.add(declaracaoImportacao);
							}
						}
					}
				}
			}
			// Items are added even when their tax groups are missing or partial.
			this.itens.add(itemXmlCompra);
		}
	}

	/**
	 * Fills the item's ICMS fields from the first group found, in this order: 00, 10, Part, 20,
	 * 30, 40, 51, 60 or ST, 70, 90, SN201, SN202, SN203, SN500, SN900. Any other group yields only
	 * origem. The Simples Nacional groups get a fixed codTrib: 201 and 202 become 10, 203 becomes
	 * 30, 500 becomes 60, 900 becomes 90. Adjustments run after all of a group's values are set,
	 * ICMS before ST, because the ST adjustment reads the adjusted baseIcms and vlrIcms.
	 */
	private void buildIcms(ItemNotaFiscal itemXmlNotaCompra, Element icmsElement) throws Exception {
		Element icms2Element = null;
		if (icmsElement.getChild("ICMS00", Constants.NAMESPACE) != null) {
			icms2Element = icmsElement.getChild("ICMS00", Constants.NAMESPACE);

			itemXmlNotaCompra.origem = getNullAsEmpty(XMLUtils.getContentAsString(icms2Element.getChild("orig", Constants.NAMESPACE)));
			itemXmlNotaCompra.codTrib = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("CST", Constants.NAMESPACE)));
			itemXmlNotaCompra.baseIcms = BigDecimalUtil
					.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vBC", Constants.NAMESPACE)));
			itemXmlNotaCompra.aliqIcms = BigDecimalUtil.getValueOrZero(XMLUtils
					.getContentAsBigDecimal(icms2Element.getChild("pICMS", Constants.NAMESPACE)));
			itemXmlNotaCompra.vlrIcms = BigDecimalUtil.getValueOrZero(XMLUtils
					.getContentAsBigDecimal(icms2Element.getChild("vICMS", Constants.NAMESPACE)));
			itemXmlNotaCompra.percRedBaseIcms = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pRedBC", Constants.NAMESPACE)));
			itemXmlNotaCompra.vlrFCP = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vFCP", Constants.NAMESPACE)));
			itemXmlNotaCompra.percFCP = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pFCP", Constants.NAMESPACE)));
			// The FCP base keeps the ICMS base as read. The adjustments below replace baseIcms but
			// leave baseFCP unchanged.
			itemXmlNotaCompra.baseFCP = itemXmlNotaCompra.baseIcms;
			// Three calls take out freight, other charges and insurance in turn, each working on
			// the base left by the previous call.
			this.ajustarProporcionalizacaoIcms(itemXmlNotaCompra, itemXmlNotaCompra.vlrFrete, parserConfig.proporcionalizaIcmsFrete);
			this.ajustarProporcionalizacaoIcms(itemXmlNotaCompra, itemXmlNotaCompra.vlrDestaque, parserConfig.proporcionalizaIcmsDestaque);
			this.ajustarProporcionalizacaoIcms(itemXmlNotaCompra, itemXmlNotaCompra.vlrSeguro, parserConfig.proporcionalizaIcmsSeguro);
		} else if (icmsElement.getChild("ICMS10", Constants.NAMESPACE) != null) {
			icms2Element = icmsElement.getChild("ICMS10", Constants.NAMESPACE);

			itemXmlNotaCompra.origem = getNullAsEmpty(XMLUtils.getContentAsString(icms2Element.getChild("orig", Constants.NAMESPACE)));
			itemXmlNotaCompra.codTrib = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("CST", Constants.NAMESPACE)));
			itemXmlNotaCompra.baseIcms = BigDecimalUtil
					.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vBC", Constants.NAMESPACE)));
			itemXmlNotaCompra.aliqIcms = BigDecimalUtil.getValueOrZero(XMLUtils
					.getContentAsBigDecimal(icms2Element.getChild("pICMS", Constants.NAMESPACE)));
			// The ST rate must be set before ajustarProporcionalizacaoST, which does nothing when
			// it is zero.
			itemXmlNotaCompra.aliqIcmsST = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pICMSST", Constants.NAMESPACE)));
			itemXmlNotaCompra.vlrIcms = BigDecimalUtil.getValueOrZero(XMLUtils
					.getContentAsBigDecimal(icms2Element.getChild("vICMS", Constants.NAMESPACE)));
			itemXmlNotaCompra.baseSubstiT = BigDecimalUtil.getValueOrZero(XMLUtils
					.getContentAsBigDecimal(icms2Element.getChild("vBCST", Constants.NAMESPACE)));
			itemXmlNotaCompra.vlrSubst = BigDecimalUtil.getValueOrZero(XMLUtils
					.getContentAsBigDecimal(icms2Element.getChild("vICMSST", Constants.NAMESPACE)));
			itemXmlNotaCompra.percRedBaseIcms = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pRedBC", Constants.NAMESPACE)));
			itemXmlNotaCompra.percRedBaseIcmsST = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pRedBCST", Constants.NAMESPACE)));
			itemXmlNotaCompra.percMVAST = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pMVAST", Constants.NAMESPACE)));

			itemXmlNotaCompra.vlrFCPST = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vFCPST", Constants.NAMESPACE)));
			itemXmlNotaCompra.percFCPST = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pFCPST", Constants.NAMESPACE)));
			itemXmlNotaCompra.baseFCPST = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vBCFCPST", Constants.NAMESPACE)));
			itemXmlNotaCompra.vlrFCP = BigDecimalUtil.getValueOrZero(XMLUtils
					.getContentAsBigDecimal(icms2Element.getChild("vFCP", Constants.NAMESPACE)));
			itemXmlNotaCompra.percFCP = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pFCP", Constants.NAMESPACE)));
			itemXmlNotaCompra.baseFCP =  itemXmlNotaCompra.baseIcms;

			this.ajustarProporcionalizacaoIcms(itemXmlNotaCompra, itemXmlNotaCompra.vlrFrete, parserConfig.proporcionalizaIcmsFrete);
			this.ajustarProporcionalizacaoIcms(itemXmlNotaCompra, itemXmlNotaCompra.vlrDestaque, parserConfig.proporcionalizaIcmsDestaque);
			this.ajustarProporcionalizacaoIcms(itemXmlNotaCompra, itemXmlNotaCompra.vlrSeguro, parserConfig.proporcionalizaIcmsSeguro);

			// The ST adjustment also receives the ICMS and IPI flags for the same charge, which
			// decide whether to add the charge back to the ICMS base and whether to include its
			// IPI share.
			this.ajustarProporcionalizacaoST(itemXmlNotaCompra, itemXmlNotaCompra.vlrFrete, parserConfig.proporcionalizaIcmsStFrete, parserConfig.proporcionalizaIcmsFrete, parserConfig.proporcionalizaIPIFrete);
			this.ajustarProporcionalizacaoST(itemXmlNotaCompra, itemXmlNotaCompra.vlrDestaque, parserConfig.proporcionalizaIcmsStDestaque, parserConfig.proporcionalizaIcmsDestaque, parserConfig.proporcionalizaIPIDestaque);
			this.ajustarProporcionalizacaoST(itemXmlNotaCompra, itemXmlNotaCompra.vlrSeguro, parserConfig.proporcionalizaIcmsStSeguro, parserConfig.proporcionalizaIcmsSeguro, parserConfig.proporcionalizaIPISeguro);
		} else if (icmsElement.getChild("ICMSPart", Constants.NAMESPACE) != null) {
			icms2Element = icmsElement.getChild("ICMSPart", Constants.NAMESPACE);

			itemXmlNotaCompra.origem = getNullAsEmpty(XMLUtils.getContentAsString(icms2Element.getChild("orig", Constants.NAMESPACE)));
			itemXmlNotaCompra.codTrib = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("CST", Constants.NAMESPACE)));
			// ICMSPart must carry CST 10 or 90. Any other code, including a missing CST read as
			// zero, aborts item parsing.
			if((itemXmlNotaCompra.codTrib.intValue() != 10) && (itemXmlNotaCompra.codTrib.intValue() != 90)) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E03812", new Exception("ICMSPart com CST diferente de 10 e de 90."));
			}
			itemXmlNotaCompra.baseIcms = BigDecimalUtil
					.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vBC", Constants.NAMESPACE)));
			itemXmlNotaCompra.aliqIcms = BigDecimalUtil.getValueOrZero(XMLUtils
					.getContentAsBigDecimal(icms2Element.getChild("pICMS", Constants.NAMESPACE)));
			itemXmlNotaCompra.aliqIcmsST = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pICMSST", Constants.NAMESPACE)));
			itemXmlNotaCompra.vlrIcms = BigDecimalUtil.getValueOrZero(XMLUtils
					.getContentAsBigDecimal(icms2Element.getChild("vICMS", Constants.NAMESPACE)));
			itemXmlNotaCompra.baseSubstiT = BigDecimalUtil.getValueOrZero(XMLUtils
					.getContentAsBigDecimal(icms2Element.getChild("vBCST", Constants.NAMESPACE)));
			itemXmlNotaCompra.vlrSubst = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vICMSST", Constants.NAMESPACE)));
			itemXmlNotaCompra.percRedBaseIcms = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pRedBC", Constants.NAMESPACE)));
			itemXmlNotaCompra.percRedBaseIcmsST = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pRedBCST", Constants.NAMESPACE)));
			itemXmlNotaCompra.percMVAST = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pMVAST", Constants.NAMESPACE)));

			this.ajustarProporcionalizacaoIcms(itemXmlNotaCompra, itemXmlNotaCompra.vlrFrete, parserConfig.proporcionalizaIcmsFrete);
			this.ajustarProporcionalizacaoIcms(itemXmlNotaCompra, itemXmlNotaCompra.vlrDestaque, parserConfig.proporcionalizaIcmsDestaque);
			this.ajustarProporcionalizacaoIcms(itemXmlNotaCompra, itemXmlNotaCompra.vlrSeguro, parserConfig.proporcionalizaIcmsSeguro);

			this.ajustarProporcionalizacaoST(itemXmlNotaCompra, itemXmlNotaCompra.vlrFrete, parserConfig.proporcionalizaIcmsStFrete, parserConfig.proporcionalizaIcmsFrete, parserConfig.proporcionalizaIPIFrete);
			this.ajustarProporcionalizacaoST(itemXmlNotaCompra, itemXmlNotaCompra.vlrDestaque, parserConfig.proporcionalizaIcmsStDestaque, parserConfig.proporcionalizaIcmsDestaque, parserConfig.proporcionalizaIPIDestaque);
			this.ajustarProporcionalizacaoST(itemXmlNotaCompra, itemXmlNotaCompra.vlrSeguro, parserConfig.proporcionalizaIcmsStSeguro, parserConfig.proporcionalizaIcmsSeguro, parserConfig.proporcionalizaIPISeguro);
		} else if (icmsElement.getChild("ICMS20", Constants.NAMESPACE) != null) {
			icms2Element = icmsElement.getChild("ICMS20", Constants.NAMESPACE);

			itemXmlNotaCompra.origem = getNullAsEmpty(XMLUtils.getContentAsString(icms2Element.getChild("orig", Constants.NAMESPACE)));
			itemXmlNotaCompra.codTrib = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("CST", Constants.NAMESPACE)));
			itemXmlNotaCompra.baseIcms = BigDecimalUtil
					.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vBC", Constants.NAMESPACE)));
			itemXmlNotaCompra.aliqIcms = BigDecimalUtil.getValueOrZero(XMLUtils
					.getContentAsBigDecimal(icms2Element.getChild("pICMS", Constants.NAMESPACE)));
			itemXmlNotaCompra.vlrIcms = BigDecimalUtil.getValueOrZero(XMLUtils
					.getContentAsBigDecimal(icms2Element.getChild("vICMS", Constants.NAMESPACE)));
			itemXmlNotaCompra.percRedBaseIcms = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pRedBC", Constants.NAMESPACE)));
			itemXmlNotaCompra.vlrFCP = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vFCP", Constants.NAMESPACE)));
			itemXmlNotaCompra.percFCP = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pFCP", Constants.NAMESPACE)));
			itemXmlNotaCompra.baseFCP = itemXmlNotaCompra.baseIcms;

			// Exemption data is kept only for a positive motDesICMS code. vlrRepRed then feeds the
			// ICMS adjustment, which scales it down with the base.
			BigDecimal codMotivoDesoneracao = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("motDesICMS", Constants.NAMESPACE)));
			if(codMotivoDesoneracao.intValue() > 0) {
				itemXmlNotaCompra.vlrRepRed = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vICMSDeson", Constants.NAMESPACE)));
				itemXmlNotaCompra.codMotDesoneraIcms = codMotivoDesoneracao;
			}
			
			this.ajustarProporcionalizacaoIcms(itemXmlNotaCompra, itemXmlNotaCompra.vlrFrete, parserConfig.proporcionalizaIcmsFrete);
			this.ajustarProporcionalizacaoIcms(itemXmlNotaCompra, itemXmlNotaCompra.vlrDestaque, parserConfig.proporcionalizaIcmsDestaque);
			this.ajustarProporcionalizacaoIcms(itemXmlNotaCompra, itemXmlNotaCompra.vlrSeguro, parserConfig.proporcionalizaIcmsSeguro);
			
		} else if (icmsElement.getChild("ICMS30", Constants.NAMESPACE) != null) {
			icms2Element = icmsElement.getChild("ICMS30", Constants.NAMESPACE);

			itemXmlNotaCompra.origem = getNullAsEmpty(XMLUtils.getContentAsString(icms2Element.getChild("orig", Constants.NAMESPACE)));
			// ICMS30 sets no own ICMS base or rate, so only the ST adjustment runs for it.
			itemXmlNotaCompra.aliqIcmsST = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pICMSST", Constants.NAMESPACE)));
			itemXmlNotaCompra.codTrib = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("CST", Constants.NAMESPACE)));
			itemXmlNotaCompra.baseSubstiT = BigDecimalUtil.getValueOrZero(XMLUtils
					.getContentAsBigDecimal(icms2Element.getChild("vBCST", Constants.NAMESPACE)));
			itemXmlNotaCompra.vlrSubst = BigDecimalUtil.getValueOrZero(XMLUtils
					.getContentAsBigDecimal(icms2Element.getChild("vICMSST", Constants.NAMESPACE)));
			itemXmlNotaCompra.percRedBaseIcmsST = BigDecimalUtil.getValueOrZero(
					XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pRedBCST", Constants.NAMESPACE)));
			itemXmlNotaCompra.percMVAST = BigDecimalUtil.getValueOrZero(
					XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pMVAST", Constants.NAMESPACE)));

			itemXmlNotaCompra.vlrFCPST = BigDecimalUtil.getValueOrZero(
					XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vFCPST", Constants.NAMESPACE)));
			itemXmlNotaCompra.percFCPST = BigDecimalUtil.getValueOrZero(
					XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pFCPST", Constants.NAMESPACE)));
			itemXmlNotaCompra.baseFCPST = BigDecimalUtil.getValueOrZero(
					XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vBCFCPST", Constants.NAMESPACE)));
			
			BigDecimal codMotivoDesoneracao = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("motDesICMS", Constants.NAMESPACE)));
			if(codMotivoDesoneracao.intValue() > 0) {
				itemXmlNotaCompra.vlrRepRed = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vICMSDeson", Constants.NAMESPACE)));
				itemXmlNotaCompra.codMotDesoneraIcms = codMotivoDesoneracao;
			}
						
			this.ajustarProporcionalizacaoST(itemXmlNotaCompra, itemXmlNotaCompra.vlrFrete, parserConfig.proporcionalizaIcmsStFrete, parserConfig.proporcionalizaIcmsFrete, parserConfig.proporcionalizaIPIFrete);
			this.ajustarProporcionalizacaoST(itemXmlNotaCompra, itemXmlNotaCompra.vlrDestaque, parserConfig.proporcionalizaIcmsStDestaque, parserConfig.proporcionalizaIcmsDestaque, parserConfig.proporcionalizaIPIDestaque);
			this.ajustarProporcionalizacaoST(itemXmlNotaCompra, itemXmlNotaCompra.vlrSeguro, parserConfig.proporcionalizaIcmsStSeguro, parserConfig.proporcionalizaIcmsSeguro, parserConfig.proporcionalizaIPISeguro);

		} else if (icmsElement.getChild("ICMS40", Constants.NAMESPACE) != null) {
			icms2Element = icmsElement.getChild("ICMS40", Constants.NAMESPACE);

			// origem here is not passed through getNullAsEmpty and may be null. ICMS40 has no
			// base, so no adjustment runs.
			itemXmlNotaCompra.origem = XMLUtils.getContentAsString(icms2Element.getChild("orig", Constants.NAMESPACE));
			itemXmlNotaCompra.codTrib = BigDecimalUtil.getValueOrZero(XMLUtils
					.getContentAsBigDecimal(icms2Element.getChild("CST", Constants.NAMESPACE)));

			BigDecimal codMotivoDesoneracao = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("motDesICMS", Constants.NAMESPACE)));
			if(codMotivoDesoneracao.intValue() > 0) {
				itemXmlNotaCompra.vlrRepRed = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vICMSDeson", Constants.NAMESPACE)));
				itemXmlNotaCompra.codMotDesoneraIcms = codMotivoDesoneracao;
			}
		} else if (icmsElement.getChild("ICMS51", Constants.NAMESPACE) != null) {
			icms2Element = icmsElement.getChild("ICMS51", Constants.NAMESPACE);

			itemXmlNotaCompra.origem = getNullAsEmpty(XMLUtils.getContentAsString(icms2Element.getChild("orig", Constants.NAMESPACE)));
			itemXmlNotaCompra.codTrib = BigDecimalUtil.getValueOrZero(XMLUtils
					.getContentAsBigDecimal(icms2Element.getChild("CST", Constants.NAMESPACE)));
			itemXmlNotaCompra.baseIcms = BigDecimalUtil.getValueOrZero(XMLUtils
					.getContentAsBigDecimal(icms2Element.getChild("vBC", Constants.NAMESPACE)));
			itemXmlNotaCompra.aliqIcms = BigDecimalUtil.getValueOrZero(XMLUtils
					.getContentAsBigDecimal(icms2Element.getChild("pICMS", Constants.NAMESPACE)));
			itemXmlNotaCompra.vlrIcms = BigDecimalUtil.getValueOrZero(XMLUtils
					.getContentAsBigDecimal(icms2Element.getChild("vICMS", Constants.NAMESPACE)));
			itemXmlNotaCompra.percRedBaseIcms = BigDecimalUtil.getValueOrZero(
					XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pRedBC", Constants.NAMESPACE)));

			BigDecimal codMotivoDesoneracao = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("motDesICMS", Constants.NAMESPACE)));
			if(codMotivoDesoneracao.intValue() > 0) {
				itemXmlNotaCompra.vlrRepRed = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vICMSDeson", Constants.NAMESPACE)));
				itemXmlNotaCompra.codMotDesoneraIcms = codMotivoDesoneracao;
			}

			this.ajustarProporcionalizacaoIcms(itemXmlNotaCompra, itemXmlNotaCompra.vlrFrete, parserConfig.proporcionalizaIcmsFrete);
			this.ajustarProporcionalizacaoIcms(itemXmlNotaCompra, itemXmlNotaCompra.vlrDestaque, parserConfig.proporcionalizaIcmsDestaque);
			this.ajustarProporcionalizacaoIcms(itemXmlNotaCompra, itemXmlNotaCompra.vlrSeguro, parserConfig.proporcionalizaIcmsSeguro);

		}  else if (icmsElement.getChild("ICMS60", Constants.NAMESPACE) != null || icmsElement.getChild("ICMSST", Constants.NAMESPACE) != null) {
			// ICMS60 is used when both ICMS60 and ICMSST are present.
			boolean isICMS60 = icmsElement.getChild("ICMS60", Constants.NAMESPACE) != null;
			icms2Element = isICMS60 ? icmsElement.getChild("ICMS60", Constants.NAMESPACE) : icmsElement.getChild("ICMSST", Constants.NAMESPACE);

			itemXmlNotaCompra.origem = getNullAsEmpty(XMLUtils.getContentAsString(icms2Element.getChild("orig", Constants.NAMESPACE)));
			itemXmlNotaCompra.codTrib = BigDecimalUtil.getValueOrZero(XMLUtils
					.getContentAsBigDecimal(icms2Element.getChild("CST", Constants.NAMESPACE)));
			itemXmlNotaCompra.baseSubstiT = BigDecimalUtil.getValueOrZero(XMLUtils
					.getContentAsBigDecimal(icms2Element.getChild("vBCST", Constants.NAMESPACE)));
			itemXmlNotaCompra.vlrSubst = BigDecimalUtil.getValueOrZero(XMLUtils
					.getContentAsBigDecimal(icms2Element.getChild("vICMSST", Constants.NAMESPACE)));
			// These retained-ST fields stay null when their tags are absent.
			itemXmlNotaCompra.vlrBaseSTFCPAnt = XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vBCFCPSTRet", Constants.NAMESPACE));
			itemXmlNotaCompra.percSTFCPAnt = XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pFCPSTRet", Constants.NAMESPACE));
			itemXmlNotaCompra.valorSTFCPAnt = XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vFCPSTRet", Constants.NAMESPACE));
			itemXmlNotaCompra.percST = XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pST", Constants.NAMESPACE));
			itemXmlNotaCompra.vlrIcmsAnt = XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vICMSSubstituto", Constants.NAMESPACE));

			// CST 60 with a zero vBCST falls back to vBCSTRet and vICMSSTRet. intValue truncates,
			// so a base of 0.50 also counts as zero here.
			if (itemXmlNotaCompra.codTrib.intValue() == 60 && itemXmlNotaCompra.baseSubstiT.intValue() == 0) {
				itemXmlNotaCompra.baseSubstiT = BigDecimalUtil.getValueOrZero(XMLUtils
						.getContentAsBigDecimal(icms2Element.getChild("vBCSTRet", Constants.NAMESPACE)));
				itemXmlNotaCompra.vlrSubst = BigDecimalUtil.getValueOrZero(XMLUtils
						.getContentAsBigDecimal(icms2Element.getChild("vICMSSTRet", Constants.NAMESPACE)));
			}
		} else if (icmsElement.getChild("ICMS70", Constants.NAMESPACE) != null) {
			icms2Element = icmsElement.getChild("ICMS70", Constants.NAMESPACE);

			itemXmlNotaCompra.origem = getNullAsEmpty(XMLUtils.getContentAsString(icms2Element.getChild("orig", Constants.NAMESPACE)));
			itemXmlNotaCompra.codTrib = BigDecimalUtil.getValueOrZero(XMLUtils
					.getContentAsBigDecimal(icms2Element.getChild("CST", Constants.NAMESPACE)));
			itemXmlNotaCompra.baseIcms = BigDecimalUtil
					.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vBC", Constants.NAMESPACE)));
			itemXmlNotaCompra.aliqIcms = BigDecimalUtil
					.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pICMS", Constants.NAMESPACE)));

			itemXmlNotaCompra.aliqIcmsST = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pICMSST", Constants.NAMESPACE)));

			itemXmlNotaCompra.vlrIcms = BigDecimalUtil
					.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vICMS", Constants.NAMESPACE)));
			itemXmlNotaCompra.baseSubstiT = BigDecimalUtil.getValueOrZero(XMLUtils
					.getContentAsBigDecimal(icms2Element.getChild("vBCST", Constants.NAMESPACE)));
			itemXmlNotaCompra.vlrSubst = BigDecimalUtil.getValueOrZero(XMLUtils
					.getContentAsBigDecimal(icms2Element.getChild("vICMSST", Constants.NAMESPACE)));
			itemXmlNotaCompra.percRedBaseIcms = BigDecimalUtil.getValueOrZero(
					XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pRedBC", Constants.NAMESPACE)));

			itemXmlNotaCompra.percRedBaseIcmsST = BigDecimalUtil.getValueOrZero(
					XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pRedBCST", Constants.NAMESPACE)));
			itemXmlNotaCompra.percMVAST = BigDecimalUtil.getValueOrZero(
					XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pMVAST", Constants.NAMESPACE)));

			itemXmlNotaCompra.vlrFCPST = BigDecimalUtil.getValueOrZero(
					XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vFCPST", Constants.NAMESPACE)));
			itemXmlNotaCompra.percFCPST = BigDecimalUtil.getValueOrZero(
					XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pFCPST", Constants.NAMESPACE)));
			itemXmlNotaCompra.baseFCPST = BigDecimalUtil.getValueOrZero(
					XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vBCFCPST", Constants.NAMESPACE)));
			itemXmlNotaCompra.vlrFCP = BigDecimalUtil.getValueOrZero(XMLUtils
					.getContentAsBigDecimal(icms2Element.getChild("vFCP", Constants.NAMESPACE)));
			itemXmlNotaCompra.percFCP = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pFCP", Constants.NAMESPACE)));
			itemXmlNotaCompra.baseFCP =  itemXmlNotaCompra.baseIcms;

			BigDecimal codMotivoDesoneracao = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("motDesICMS", Constants.NAMESPACE)));
			if(codMotivoDesoneracao.intValue() > 0) {
				itemXmlNotaCompra.vlrRepRed = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vICMSDeson", Constants.NAMESPACE)));
				itemXmlNotaCompra.codMotDesoneraIcms = codMotivoDesoneracao;
			}
			// Implied reduction: vProd 1000, freight 0, other charges 0 and vBC 600 give 100 - 100
			// * 600 / 1000 = 40.00. Insurance is not part of this comparison base.
			BigDecimal baseIcmsCalculada = itemXmlNotaCompra.vlrTot.add(itemXmlNotaCompra.vlrFrete).add(itemXmlNotaCompra.vlrDestaque);
			BigDecimal redBaseCalculada = null;

			// A zero comparison base leaves redBaseCalculada null, which the check below treats as
			// zero.
			if (baseIcmsCalculada.doubleValue() != 0.0D) {
				redBaseCalculada = BigDecimalUtil
						.getRounded(100.0D - 100.0D * itemXmlNotaCompra.getBaseIcms().doubleValue() / baseIcmsCalculada.doubleValue(), 2);
			}

			// The computed reduction is used only when the XML gave neither an ICMS nor an ST
			// reduction and the result is not zero. It runs before the adjustments so they use it.
			if ((itemXmlNotaCompra.percRedBaseIcms.doubleValue() == 0) && (itemXmlNotaCompra.percRedBaseIcmsST.doubleValue() == 0.0d)
					&& (BigDecimalUtil.getValueOrZero(redBaseCalculada).doubleValue() != 0.0d)) {
				itemXmlNotaCompra.percRedBaseIcms = redBaseCalculada;
			}

			this.ajustarProporcionalizacaoIcms(itemXmlNotaCompra, itemXmlNotaCompra.vlrFrete, parserConfig.proporcionalizaIcmsFrete);
			this.ajustarProporcionalizacaoIcms(itemXmlNotaCompra, itemXmlNotaCompra.vlrDestaque, parserConfig.proporcionalizaIcmsDestaque);
			this.ajustarProporcionalizacaoIcms(itemXmlNotaCompra, itemXmlNotaCompra.vlrSeguro, parserConfig.proporcionalizaIcmsSeguro);

			this.ajustarProporcionalizacaoST(itemXmlNotaCompra, itemXmlNotaCompra.vlrFrete, parserConfig.proporcionalizaIcmsStFrete, parserConfig.proporcionalizaIcmsFrete, parserConfig.proporcionalizaIPIFrete);
			this.ajustarProporcionalizacaoST(itemXmlNotaCompra, itemXmlNotaCompra.vlrDestaque, parserConfig.proporcionalizaIcmsStDestaque, parserConfig.proporcionalizaIcmsDestaque, parserConfig.proporcionalizaIPIDestaque);
			this.ajustarProporcionalizacaoST(itemXmlNotaCompra, itemXmlNotaCompra.vlrSeguro, parserConfig.proporcionalizaIcmsStSeguro, parserConfig.proporcionalizaIcmsSeguro, parserConfig.proporcionalizaIPISeguro);

		} else if (icmsElement.getChild("ICMS90", Constants.NAMESPACE) != null) {
			icms2Element = icmsElement.getChild("ICMS90", Constants.NAMESPACE);

			itemXmlNotaCompra.origem = getNullAsEmpty(XMLUtils.getContentAsString(icms2Element.getChild("orig", Constants.NAMESPACE)));
			itemXmlNotaCompra.codTrib = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("CST", Constants.NAMESPACE)));
			itemXmlNotaCompra.baseIcms = BigDecimalUtil
					.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vBC", Constants.NAMESPACE)));
			itemXmlNotaCompra.aliqIcms = BigDecimalUtil
					.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pICMS", Constants.NAMESPACE)));

			itemXmlNotaCompra.aliqIcmsST = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pICMSST", Constants.NAMESPACE)));

			itemXmlNotaCompra.vlrIcms = BigDecimalUtil.getValueOrZero(XMLUtils
					.getContentAsBigDecimal(icms2Element.getChild("vICMS", Constants.NAMESPACE)));
			itemXmlNotaCompra.baseSubstiT = BigDecimalUtil
					.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vBCST", Constants.NAMESPACE)));
			itemXmlNotaCompra.vlrSubst = BigDecimalUtil
					.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vICMSST", Constants.NAMESPACE)));
			itemXmlNotaCompra.percRedBaseIcms = BigDecimalUtil.getValueOrZero(
					XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pRedBC", Constants.NAMESPACE)));

			itemXmlNotaCompra.percRedBaseIcmsST = BigDecimalUtil.getValueOrZero(
					XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pRedBCST", Constants.NAMESPACE)));
			itemXmlNotaCompra.percMVAST = BigDecimalUtil.getValueOrZero(
					XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pMVAST", Constants.NAMESPACE)));

			itemXmlNotaCompra.vlrFCPST = BigDecimalUtil.getValueOrZero(
					XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vFCPST", Constants.NAMESPACE)));
			itemXmlNotaCompra.percFCPST = BigDecimalUtil.getValueOrZero(
					XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pFCPST", Constants.NAMESPACE)));
			itemXmlNotaCompra.baseFCPST = BigDecimalUtil.getValueOrZero(
					XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vBCFCPST", Constants.NAMESPACE)));
			itemXmlNotaCompra.vlrFCP = BigDecimalUtil.getValueOrZero(XMLUtils
					.getContentAsBigDecimal(icms2Element.getChild("vFCP", Constants.NAMESPACE)));
			itemXmlNotaCompra.percFCP = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pFCP", Constants.NAMESPACE)));
			itemXmlNotaCompra.baseFCP =  itemXmlNotaCompra.baseIcms;

			BigDecimal codMotivoDesoneracao = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("motDesICMS", Constants.NAMESPACE)));
			if(codMotivoDesoneracao.intValue() > 0) {
				itemXmlNotaCompra.vlrRepRed = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vICMSDeson", Constants.NAMESPACE)));
				itemXmlNotaCompra.codMotDesoneraIcms = codMotivoDesoneracao;
			}

			this.ajustarProporcionalizacaoIcms(itemXmlNotaCompra, itemXmlNotaCompra.vlrFrete, parserConfig.proporcionalizaIcmsFrete);
			this.ajustarProporcionalizacaoIcms(itemXmlNotaCompra, itemXmlNotaCompra.vlrDestaque, parserConfig.proporcionalizaIcmsDestaque);
			this.ajustarProporcionalizacaoIcms(itemXmlNotaCompra, itemXmlNotaCompra.vlrSeguro, parserConfig.proporcionalizaIcmsSeguro);

			this.ajustarProporcionalizacaoST(itemXmlNotaCompra, itemXmlNotaCompra.vlrFrete, parserConfig.proporcionalizaIcmsStFrete, parserConfig.proporcionalizaIcmsFrete, parserConfig.proporcionalizaIPIFrete);
			this.ajustarProporcionalizacaoST(itemXmlNotaCompra, itemXmlNotaCompra.vlrDestaque, parserConfig.proporcionalizaIcmsStDestaque, parserConfig.proporcionalizaIcmsDestaque, parserConfig.proporcionalizaIPIDestaque);
			this.ajustarProporcionalizacaoST(itemXmlNotaCompra, itemXmlNotaCompra.vlrSeguro, parserConfig.proporcionalizaIcmsStSeguro, parserConfig.proporcionalizaIcmsSeguro, parserConfig.proporcionalizaIPISeguro);
		} else if (icmsElement.getChild("ICMSSN201", Constants.NAMESPACE) != null) {
			icms2Element = icmsElement.getChild("ICMSSN201", Constants.NAMESPACE);
			itemXmlNotaCompra.origem = getNullAsEmpty(XMLUtils.getContentAsString(icms2Element.getChild("orig", Constants.NAMESPACE)));
			// SN201 and SN202 are stored as CST 10, and only the ST and FCP-ST values are read.
			itemXmlNotaCompra.codTrib = BigDecimal.valueOf(10);

			itemXmlNotaCompra.baseSubstiT = BigDecimalUtil
					.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vBCST", Constants.NAMESPACE)));

			itemXmlNotaCompra.vlrSubst =  BigDecimalUtil
					.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vICMSST", Constants.NAMESPACE)));

			itemXmlNotaCompra.vlrFCPST = BigDecimalUtil.getValueOrZero(
					XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vFCPST", Constants.NAMESPACE)));
			itemXmlNotaCompra.percFCPST = BigDecimalUtil.getValueOrZero(
					XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pFCPST", Constants.NAMESPACE)));
			itemXmlNotaCompra.baseFCPST = BigDecimalUtil.getValueOrZero(
					XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vBCFCPST", Constants.NAMESPACE)));
		} else if (icmsElement.getChild("ICMSSN202", Constants.NAMESPACE) != null) {
			icms2Element = icmsElement.getChild("ICMSSN202", Constants.NAMESPACE);
			itemXmlNotaCompra.origem = getNullAsEmpty(XMLUtils.getContentAsString(icms2Element.getChild("orig", Constants.NAMESPACE)));

			itemXmlNotaCompra.codTrib = BigDecimal.valueOf(10);
			itemXmlNotaCompra.baseSubstiT = BigDecimalUtil
					.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vBCST", Constants.NAMESPACE)));

			itemXmlNotaCompra.vlrSubst =  BigDecimalUtil
					.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vICMSST", Constants.NAMESPACE)));

			itemXmlNotaCompra.vlrFCPST = BigDecimalUtil.getValueOrZero(
					XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vFCPST", Constants.NAMESPACE)));
			itemXmlNotaCompra.percFCPST = BigDecimalUtil.getValueOrZero(
					XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pFCPST", Constants.NAMESPACE)));
			itemXmlNotaCompra.baseFCPST = BigDecimalUtil.getValueOrZero(
					XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vBCFCPST", Constants.NAMESPACE)));
		} else if (icmsElement.getChild("ICMSSN203", Constants.NAMESPACE) != null) {
			icms2Element = icmsElement.getChild("ICMSSN203", Constants.NAMESPACE);

			itemXmlNotaCompra.origem = getNullAsEmpty(XMLUtils.getContentAsString(icms2Element.getChild("orig", Constants.NAMESPACE)));

			// SN203 becomes CST 30, with only the ST base and value.
			itemXmlNotaCompra.codTrib = BigDecimal.valueOf(30);
			itemXmlNotaCompra.baseSubstiT = BigDecimalUtil
					.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vBCST", Constants.NAMESPACE)));

			itemXmlNotaCompra.vlrSubst =  BigDecimalUtil
					.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vICMSST", Constants.NAMESPACE)));
		} else if (icmsElement.getChild("ICMSSN500", Constants.NAMESPACE) != null) {
			icms2Element = icmsElement.getChild("ICMSSN500", Constants.NAMESPACE);

			itemXmlNotaCompra.origem = getNullAsEmpty(XMLUtils.getContentAsString(icms2Element.getChild("orig", Constants.NAMESPACE)));

			// SN500 becomes CST 60 with a zeroed ST base, so the condition below always holds and
			// the retained values always replace the zeros.
			itemXmlNotaCompra.codTrib = BigDecimal.valueOf(60);
			itemXmlNotaCompra.baseSubstiT = BigDecimal.ZERO;
			itemXmlNotaCompra.vlrSubst = BigDecimal.ZERO;
			itemXmlNotaCompra.vlrBaseSTFCPAnt = XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vBCFCPSTRet", Constants.NAMESPACE));
			itemXmlNotaCompra.percSTFCPAnt = XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pFCPSTRet", Constants.NAMESPACE));
			itemXmlNotaCompra.valorSTFCPAnt = XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vFCPSTRet", Constants.NAMESPACE));
			itemXmlNotaCompra.percST = XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pST", Constants.NAMESPACE));
			itemXmlNotaCompra.vlrIcmsAnt = XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vICMSSubstituto", Constants.NAMESPACE));

			if (itemXmlNotaCompra.codTrib.intValue() == 60 && itemXmlNotaCompra.baseSubstiT.intValue() == 0) {
				itemXmlNotaCompra.baseSubstiT = BigDecimalUtil.getValueOrZero(XMLUtils
						.getContentAsBigDecimal(icms2Element.getChild("vBCSTRet", Constants.NAMESPACE)));
				itemXmlNotaCompra.vlrSubst = BigDecimalUtil.getValueOrZero(XMLUtils
						.getContentAsBigDecimal(icms2Element.getChild("vICMSSTRet", Constants.NAMESPACE)));
			}
		} else if (icmsElement.getChild("ICMSSN900", Constants.NAMESPACE) != null) {
			icms2Element = icmsElement.getChild("ICMSSN900", Constants.NAMESPACE);

			// SN900 becomes CST 90. origem is not read for this group.
			itemXmlNotaCompra.codTrib = BigDecimal.valueOf(90);
			itemXmlNotaCompra.baseIcms = BigDecimalUtil
					.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vBC", Constants.NAMESPACE)));
			itemXmlNotaCompra.percRedBaseIcms = BigDecimalUtil.getValueOrZero(
					XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pRedBC", Constants.NAMESPACE)));
			itemXmlNotaCompra.aliqIcms = BigDecimalUtil
					.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pICMS", Constants.NAMESPACE)));

			itemXmlNotaCompra.vlrIcms = BigDecimalUtil
					.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vICMS", Constants.NAMESPACE)));

			itemXmlNotaCompra.percMVAST = BigDecimalUtil
					.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pMVAST", Constants.NAMESPACE)));

			itemXmlNotaCompra.percRedBaseIcmsST = BigDecimalUtil.getValueOrZero(
					XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pRedBCST", Constants.NAMESPACE)));

			itemXmlNotaCompra.baseSubstiT = BigDecimalUtil
					.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vBCST", Constants.NAMESPACE)));

			itemXmlNotaCompra.aliqIcmsST = BigDecimalUtil
					.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pICMSST", Constants.NAMESPACE)));
			itemXmlNotaCompra.vlrSubst = BigDecimalUtil
					.getValueOrZero(XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vICMSST", Constants.NAMESPACE)));

			itemXmlNotaCompra.baseFCPST = BigDecimalUtil.getValueOrZero(
					XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vBCFCPST", Constants.NAMESPACE)));
			itemXmlNotaCompra.percFCPST = BigDecimalUtil.getValueOrZero(
					XMLUtils.getContentAsBigDecimal(icms2Element.getChild("pFCPST", Constants.NAMESPACE)));
			itemXmlNotaCompra.vlrFCPST = BigDecimalUtil.getValueOrZero(
					XMLUtils.getContentAsBigDecimal(icms2Element.getChild("vFCPST", Constants.NAMESPACE)));

			this.ajustarProporcionalizacaoIcms(itemXmlNotaCompra, itemXmlNotaCompra.vlrFrete, parserConfig.proporcionalizaIcmsFrete);
			this.ajustarProporcionalizacaoIcms(itemXmlNotaCompra, itemXmlNotaCompra.vlrDestaque, parserConfig.proporcionalizaIcmsDestaque);
			this.ajustarProporcionalizacaoIcms(itemXmlNotaCompra, itemXmlNotaCompra.vlrSeguro, parserConfig.proporcionalizaIcmsSeguro);

			this.ajustarProporcionalizacaoST(itemXmlNotaCompra, itemXmlNotaCompra.vlrFrete, parserConfig.proporcionalizaIcmsStFrete, parserConfig.proporcionalizaIcmsFrete, parserConfig.proporcionalizaIPIFrete);
			this.ajustarProporcionalizacaoST(itemXmlNotaCompra, itemXmlNotaCompra.vlrDestaque, parserConfig.proporcionalizaIcmsStDestaque, parserConfig.proporcionalizaIcmsDestaque, parserConfig.proporcionalizaIPIDestaque);
			this.ajustarProporcionalizacaoST(itemXmlNotaCompra, itemXmlNotaCompra.vlrSeguro, parserConfig.proporcionalizaIcmsStSeguro, parserConfig.proporcionalizaIcmsSeguro, parserConfig.proporcionalizaIPISeguro);

		} else {
			// Any group not listed above still provides origem, found by descendant search.
			itemXmlNotaCompra.origem = getNullAsEmpty(XMLUtils.SimpleXPath.getNodeText(icmsElement, ".//orig"));
		}
	}

	/**
	 * Takes one charge (freight, other charges or insurance) out of the item's ICMS base and
	 * recomputes vlrIcms. This happens only when digitaImposto and the given flag are on, the
	 * charge is positive and the item has a positive ICMS rate. In every case it ends by setting
	 * baseIcmsCheia, the base before reduction.
	 */
	private void ajustarProporcionalizacaoIcms(ItemNotaFiscal itemXmlNotaCompra, BigDecimal valor, boolean proporcionalizaIcms) {
		if ((parserConfig.isDigitaImposto() && proporcionalizaIcms) && (valor.doubleValue() > 0.0d) && (itemXmlNotaCompra.aliqIcms.doubleValue() > 0.0d)) {
			BigDecimal base = valor;
			// When IPI counts toward the ICMS base, the charge's IPI share is removed too: a
			// charge of 50 with 10% IPI becomes 55.
			if ((parserConfig.ipiIncideIcms) && (itemXmlNotaCompra.aliqIpi != null) && (itemXmlNotaCompra.aliqIpi.doubleValue() > 0.0D)) {
				base = base.add(calcularProporcao(base, itemXmlNotaCompra.aliqIpi), MATH_CTX);
			}

			// Under a reduced base, only the reduced part of the charge leaves: a charge of 100
			// with percRedBaseIcms 40 becomes 100 - 40 = 60. The reduction is computed on valor,
			// not on the IPI-inclusive amount.
			if ((BigDecimalUtil.getValueOrZero(itemXmlNotaCompra.percRedBaseIcms).doubleValue() > 0.0d)) {
				base = base.subtract(calcularProporcao(valor, itemXmlNotaCompra.percRedBaseIcms), MATH_CTX);
			}
			
			if (BigDecimalUtil.getValueOrZero(itemXmlNotaCompra.vlrRepRed).doubleValue() > 0.0d 
					&& BigDecimalUtil.getValueOrZero(itemXmlNotaCompra.baseIcms).doubleValue() > 0.0d) {
				// The exemption shrinks with the base. vlrRepRed 18 on baseIcms 100 implies 18%,
				// so removing 50 lowers it by 9 to 9. This has to run before baseIcms is reduced
				// below, because the rate comes from the original base.
				BigDecimal aliqRepRed = itemXmlNotaCompra.vlrRepRed.divide(itemXmlNotaCompra.baseIcms, MATH_CTX).multiply(BigDecimalUtil.CEM_VALUE);
				itemXmlNotaCompra.vlrRepRed = itemXmlNotaCompra.vlrRepRed.subtract(calcularProporcao(base, aliqRepRed));
			}

			// Example: base 1000.00 minus 60 gives 940.00, and at an 18% rate vlrIcms becomes
			// 169.20.
			itemXmlNotaCompra.baseIcms = BigDecimalUtil.getRounded(itemXmlNotaCompra.baseIcms.subtract(base, MATH_CTX), 2);
			itemXmlNotaCompra.vlrIcms = calcularProporcao(itemXmlNotaCompra.baseIcms, itemXmlNotaCompra.aliqIcms);
		}

		// Recovers the full base: base 600 with a 40% reduction gives 600 / 0.60 = 1000.00.
		// Dividing by 100 without a MathContext is exact, because any decimal divided by 100
		// terminates.
		if (BigDecimalUtil.getValueOrZero(itemXmlNotaCompra.percRedBaseIcms).doubleValue() > 0.0d) {
			BigDecimal divisor = BigDecimal.ONE.subtract(itemXmlNotaCompra.percRedBaseIcms.divide(CEM_VALUE));
			// A 100% reduction makes the divisor zero, and baseIcmsCheia then keeps its earlier
			// value.
			if (divisor.doubleValue() != 0.0D) {
				itemXmlNotaCompra.baseIcmsCheia = BigDecimalUtil.getRounded(itemXmlNotaCompra.baseIcms.divide(divisor, MATH_CTX), 2);
			}
		} else {
			// With no reduction, the full base is the same value as baseIcms.
			itemXmlNotaCompra.baseIcmsCheia = itemXmlNotaCompra.baseIcms;
		}
	}

	/**
	 * The substitution counterpart of the ICMS adjustment. When digitaImposto and the ST flag are
	 * on, the charge is positive and aliqIcmsST is positive, the charge is grossed up by IPI,
	 * scaled by the MVA index, reduced by pRedBCST and subtracted from baseSubstiT. vlrSubst is
	 * then recomputed net of own ICMS. In every case it ends by setting baseSubstitCheia.
	 */
	private void ajustarProporcionalizacaoST(ItemNotaFiscal itemXmlNotaCompra, BigDecimal valor, boolean proporcionalizaIcmsSt, boolean proporcionalizaIcms, boolean proporcionalizaIpi) {
		if ((parserConfig.isDigitaImposto() && proporcionalizaIcmsSt) && (valor.doubleValue() > 0.0d) && (itemXmlNotaCompra.aliqIcmsST.doubleValue() > 0.0d)) {
			BigDecimal base = valor;
			// Uses the IPI flag for this charge, whereas the ICMS method uses
			// parserConfig.ipiIncideIcms.
			if ((proporcionalizaIpi) && (itemXmlNotaCompra.aliqIpi != null) && (itemXmlNotaCompra.aliqIpi.doubleValue() > 0.0D)) {
				base = base.add(calcularProporcao(base, itemXmlNotaCompra.aliqIpi), MATH_CTX);
			}

			// Scaling applies when an MVA percentage is given, or when one can be inferred from
			// the ratio of the ST base to the ICMS base.
			if ((itemXmlNotaCompra.percMVAST.doubleValue() > 0.0d) || ((itemXmlNotaCompra.baseSubstiT != null) && (itemXmlNotaCompra.baseSubstiT.doubleValue() > 0.0d) && (itemXmlNotaCompra.baseIcms != null) && (itemXmlNotaCompra.baseIcms.doubleValue() > 0.0d))) {

				BigDecimal indiceMVAST = null;
				// Inferred index: baseSubstiT 1400 over baseIcms 1000 gives 1.4. When ICMS for
				// this charge is proportionalized, the charge amount is first added back to
				// baseIcms, because the ICMS adjustment already ran and lowered it.
				if (itemXmlNotaCompra.percMVAST.doubleValue() == 0) {
					BigDecimal baseICMS = itemXmlNotaCompra.baseIcms;
					if ((proporcionalizaIcms) && (itemXmlNotaCompra.aliqIcms.doubleValue() > 0.0D)) {
						baseICMS = baseICMS.add(base, MATH_CTX);
					}
					indiceMVAST = itemXmlNotaCompra.baseSubstiT.divide(baseICMS, MATH_CTX);
				} else {
					// A given MVA of 40 gives an index of 0.40 + 1 = 1.40, so a charge of 50
					// removes 70.00 from the ST base.
					indiceMVAST = itemXmlNotaCompra.percMVAST.divide(CEM_VALUE, MATH_CTX).add(BigDecimal.ONE, MATH_CTX);
				}

				// Rounded to two places before the reduction and subtraction.
				base = BigDecimalUtil.getRounded(base.multiply(indiceMVAST, MATH_CTX), 2);
			}

			if (itemXmlNotaCompra.percRedBaseIcmsST.doubleValue() > 0.0d) {
				// The reduction is taken on the amount after scaling: 70 with a 10% reduction
				// gives 63.
				base = base.subtract(calcularProporcao(base, itemXmlNotaCompra.percRedBaseIcmsST));
			}

			itemXmlNotaCompra.baseSubstiT = BigDecimalUtil.getRounded(itemXmlNotaCompra.baseSubstiT.subtract(base, MATH_CTX), 2);
			// vlrSubst is first the full ST tax on the new base, then own ICMS is subtracted. Base
			// 1337 at 18% gives 240.66, and minus vlrIcms 171.00 gives 69.66.
			itemXmlNotaCompra.vlrSubst = calcularProporcao(itemXmlNotaCompra.baseSubstiT, itemXmlNotaCompra.aliqIcmsST);

			if ((itemXmlNotaCompra.vlrIcms != null) && (itemXmlNotaCompra.vlrIcms.doubleValue() > 0.0D)) {
				// The subtraction runs on doubles and is rounded back to two places.
				itemXmlNotaCompra.vlrSubst = BigDecimalUtil.getRounded(itemXmlNotaCompra.vlrSubst.doubleValue() - itemXmlNotaCompra.vlrIcms.doubleValue(), 2);
			}
		}

		// The same full-base recovery as for ICMS, using pRedBCST: 900 with a 10% reduction gives
		// 1000.00.
		if (itemXmlNotaCompra.percRedBaseIcmsST.doubleValue() > 0.0d) {
			BigDecimal divisor = BigDecimal.ONE.subtract(itemXmlNotaCompra.percRedBaseIcmsST.divide(CEM_VALUE));
			if (divisor.doubleValue() != 0.0D) {
				itemXmlNotaCompra.baseSubstitCheia = BigDecimalUtil.getRounded(itemXmlNotaCompra.baseSubstiT.divide(divisor, MATH_CTX), 2);
			}
		} else {
			itemXmlNotaCompra.baseSubstitCheia = itemXmlNotaCompra.baseSubstiT;
		}
	}

	/**
	 * IPI version: the charge is subtracted from baseIpi as it is, without IPI gross-up or
	 * rounding. vlrIpi is recomputed only for a positive rate: base 1000, freight 50 and a 10%
	 * rate give base 950 and vlrIpi 95.00.
	 */
	private void ajustarProporcionalizacaoIPI(ItemNotaFiscal itemXmlNotaCompra, BigDecimal valor, boolean proporcionalizaIPI) {
		if ((parserConfig.isDigitaImposto() && proporcionalizaIPI) && (valor.doubleValue() > 0.0d) && (itemXmlNotaCompra.baseIpi.doubleValue() > 0.0d)) {

			itemXmlNotaCompra.baseIpi = itemXmlNotaCompra.baseIpi.subtract(valor, MATH_CTX);

			if (itemXmlNotaCompra.aliqIpi.doubleValue() > 0.0d) {
				itemXmlNotaCompra.vlrIpi = calcularProporcao(itemXmlNotaCompra.baseIpi, itemXmlNotaCompra.aliqIpi);
			}
		}
	}

	/**
	 * Builds one installment per dup under cobr in document order, replacing any earlier list.
	 * Without cobr the list is empty, not null. desdob holds the position of the dup, starting at
	 * 1, formatted by StringUtils.stringZero with width 2.
	 */
	@Override
	public void parseFinanceiro() {
		this.financeiros = new ArrayList<FinanceiroNotaFiscal>();
		Element finanElement = this.infNfe.getChild("cobr", Constants.NAMESPACE);
		if (finanElement != null) {
			List<Element> dupElements = finanElement.getChildren("dup", Constants.NAMESPACE);
			int i = 0;
			for (Element dup : dupElements) {
				FinanceiroNotaFiscal financeiro = new FinanceiroNotaFiscal();
				financeiro.desdob = StringUtils.stringZero(Integer.valueOf(i + 1), 2);
				// When the parameter is on, every installment carries the invoice number from
				// ide/nNF instead of its own nDup. All of them then share one dup value and differ
				// only by desdob.
				if (usaNumeroNotaDuplicata) {
					Element ideElement = this.infNfe.getChild("ide", Constants.NAMESPACE);
					financeiro.dup = getNullAsEmpty(XMLUtils.getContentAsString(ideElement.getChild("nNF", Constants.NAMESPACE)));
				} else {
					financeiro.dup = getNullAsEmpty(XMLUtils.getContentAsString(dup.getChild("nDup", Constants.NAMESPACE)));
				}
				// A missing dVenc gives a null date, and a missing vDup gives zero.
				financeiro.dtVenc = buildTimestamp(XMLUtils.getContentAsString(dup.getChild("dVenc", Constants.NAMESPACE)));
				financeiro.valor = BigDecimalUtil.getValueOrZero(XMLUtils
						.getContentAsBigDecimal(dup.getChild("vDup", Constants.NAMESPACE)));

				i++;
				this.financeiros.add(financeiro);
			}
		}
	}

	/**
	 * Turns yyyy-mm-dd text into a Timestamp at midnight. Input that StringUtils.isEmpty reports
	 * as empty gives null. Any other format, including text that already has a time, makes
	 * Timestamp.valueOf throw IllegalArgumentException.
	 */
	private Timestamp buildTimestamp(String data) {
		if (StringUtils.isEmpty(data))
			return null;
		data = data + " 00:00:00";
		return Timestamp.valueOf(data);
	}

	/**
	 * Percentage of a value, rounded to two places: vlr 1000 with aliq 18 gives 180.00. Every
	 * recomputed tax and every reduction share goes through it.
	 */
	private BigDecimal calcularProporcao(BigDecimal vlr, BigDecimal aliq) {
		return BigDecimalUtil.getRounded(vlr.multiply(aliq, MATH_CTX).divide(CEM_VALUE, MATH_CTX), 2);
	}

	@Override
	public ParserConfig getParserConfig() {
		return parserConfig;
	}

	/**
	 * Set by parsearXML; null before it runs.
	 */
	@Override
	public String getInfNfeId() {
		return infNfeId;
	}

	@Override
	public EmpresaNotaFiscal getEmpresa() {
		return empresa;
	}

	@Override
	public FornecedorNotaFiscal getFornecedor() {
		return fornecedor;
	}

	@Override
	public TransportadoraNotaFiscal getTransportadora() {
		return transportadora;
	}

	@Override
	public DiversosNotaFiscal getDiversos() {
		return diversos;
	}

	/**
	 * Null until parseItens runs.
	 */
	@Override
	public Collection<ItemNotaFiscal> getItens() {
		return itens;
	}

	/**
	 * Null until parseFinanceiro runs.
	 */
	@Override
	public Collection<FinanceiroNotaFiscal> getFinanceiros() {
		return financeiros;
	}

	/**
	 * Must be set before parsearXML. Data already parsed is not re-read.
	 */
	public void setParserStructureComplete(boolean parserStructureComplete) {
		this.parserStructureComplete = parserStructureComplete;
	}

	/**
	 * Null unless parsearXML ran in complete-structure mode; the same holds for getEntrega.
	 */
	@Override
	public Endereco getRetirada() {
		return retirada;
	}

	@Override
	public Endereco getEntrega() {
		return entrega;
	}

	/**
	 * Never written by parsing; it returns what setProdPredominante stored.
	 */
	@Override
	public String getProdPredominante() {
		return prodPredominante;
	}

	@Override
	public void setProdPredominante(String prodPred) {
		prodPredominante = prodPred;
	}

	@Override
	public String getCfopNota() {
		return cfopNota;
	}

	@Override
	public void setCfopNota(String cfop) {
		cfopNota = cfop;
	}

	public Element getXmlImportado() {
		return root;
	}

	/**
	 * Accepts either an NFe root or a wrapper whose direct child is NFe. Returns null when infNFe
	 * isn't found at those two positions, and parsearXML then retries after applying the
	 * namespace.
	 */
	private Element getInfNfe() throws Exception {
	    Element infNfe = null;
	    // The root name is compared without its namespace prefix, so a prefixed NFe root still
	    // matches.
	    if (root.getName().equals("NFe")) {
	    	infNfe = root.getChild("infNFe", Constants.NAMESPACE);
	    } else {
	    	Element nfe = root.getChild("NFe", Constants.NAMESPACE);
	    	if (nfe != null)
	    		infNfe = nfe.getChild("infNFe", Constants.NAMESPACE);
	    }
	    
	    return infNfe;
	}

	/**
	 * Converts the text of the first node matching filter. Null text gives zero. A
	 * NumberFormatException is rethrown as IllegalArgumentException naming the searched element,
	 * such as ICMSTot, not the tag that held the bad value.
	 */
	protected BigDecimal elementToBigDecimalValueOrZero(final Element element, final String filter) {
		BigDecimal nodeValue;
		final String nodeText = XMLUtils.SimpleXPath.getNodeText(element, filter);
		try {
			nodeValue = StringUtils.convertToBigDecimal(nodeText);
		} catch (final NumberFormatException e) {
			throw new IllegalArgumentException("Elemento '" + element.getName() + "' não é um número válido!");
		}

		if (nodeValue == null) {
			nodeValue = BigDecimal.ZERO;
		}
		return nodeValue;
	}
	
	public boolean isTagDecImportacao() {
		return tagDecImportacao;
	}
	
	/**
	 * Overrides the value detected by parsearXML; a later parsearXML recomputes it.
	 */
	public void setTagDecImportacao(boolean tagDecImportacao) {
		this.tagDecImportacao = tagDecImportacao;
	}

	public boolean isDesoneracaoSemDesconto() {
		return desoneracaoSemDesconto;
	}

	/**
	 * Also called by desoneracaoSemDescontoNota each time parsearXML reads the totals.
	 */
	public void setDesoneracaoSemDesconto(boolean desoneracaoSemDesconto) {
		this.desoneracaoSemDesconto = desoneracaoSemDesconto;
	}
	
}
