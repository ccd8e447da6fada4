package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.util.Constants;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Builds NFe service request headers and turns service returns into report rows. The methods read
 * informacoesLoteNfe and relatorioServicosNfe without null checks, so both must be set before any
 * of them runs.
 */
public class ServicosNFeHelper {

	private InformacoesLoteNfe informacoesLoteNfe;

	private ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe;

	private int contadorServicos = 0;

	/**
	 * A label/value pair used as one row of a service return in the report.
	 */
	public static class ResultadoServico {
		String descricao;
		String valor;

		public ResultadoServico() {

		}

		public ResultadoServico(String descr, String vlr) {
			this.descricao = descr;
			this.valor = vlr;
		}

		public String getDescricao() {
			return descricao;
		}

		public String getValor() {
			return valor;
		}

		public void setDescricao(String descricao) {
			this.descricao = descricao;
		}

		public void setValor(String valor) {
			this.valor = valor;
		}
	}

	/**
	 * The steps run in order: load, validate, then print. Each message collected along the way
	 * becomes a separate warning against nuNota, and pending prints are forwarded to the report.
	 */
	private void imprimeNotaHelpper(BigDecimal nuNota) throws Exception {
		ImpressaoNotaHelpper impressaoNotaHelpper = new ImpressaoNotaHelpper();

		impressaoNotaHelpper.inicializaNota(nuNota);
		impressaoNotaHelpper.validacoesImpressaoNota();
		impressaoNotaHelpper.imprimirNota();

		if (impressaoNotaHelpper.hasMensagens()) { // teve erro
			for (String msg : impressaoNotaHelpper.getMensagens()) {
				relatorioServicosNfe.addAviso(nuNota, "Problemas ao tentar imprimir nota: " + msg);
			}

		}

		if (impressaoNotaHelpper.hasImpressoesPendentes()) {
			relatorioServicosNfe.addImpressoesSolicitadas(impressaoNotaHelpper.getImpressoesSolicitadas());
		}
	}

	/**
	 * Always throws. Callers use it to stop processing for companies configured with a layout
	 * older than 2.0.
	 */
	private void validarVersaoObsoleta() throws Exception {
		throw new Exception(
				"A empresa está configurada para utilizar uma versão anterior à 2.0 da NFE. Essa versão não é mais aceita pela receita estadual/federal. A versão mínima a ser utilizada é a versão 4.01.");
	}

	/**
	 * Builds the request header for one service. consReciNFe carries nRec; every other service
	 * carries cUF and xServ, and xServ stays empty for services other than status and situation
	 * queries.
	 */
	private String montaCabServico(String constanteServico, DynamicVO empVO) throws Exception {
		Element cabServicoEl = new Element(constanteServico, Constants.NAMESPACE);
		String versao = ComercialNFEUtils.getVersaoLayout(informacoesLoteNfe.getCodEmpLote(), constanteServico);

		cabServicoEl.setAttribute("versao", versao);

		Element tpAmbElem = new Element("tpAmb", Constants.NAMESPACE);
		tpAmbElem.addContent(empVO.asString("EmpresaFinanceiro.NFE"));
		cabServicoEl.addContent(tpAmbElem);

		if (constanteServico.equals("consReciNFe")) {
			Element nRecEnvEl = new Element("nRec", Constants.NAMESPACE);
			nRecEnvEl.addContent(informacoesLoteNfe.getNumReceb());
			cabServicoEl.addContent(nRecEnvEl);

		} else {
			Element UFEL = new Element("cUF", Constants.NAMESPACE);
			// The IBGE code is read as an int and written as its decimal string.
			UFEL.addContent(String.valueOf(empVO.asInt("Cidade.UnidadeFederativa.CODIBGE")));
			cabServicoEl.addContent(UFEL);

			Element xServEl = new Element("xServ", Constants.NAMESPACE);
			if (constanteServico.equals("consStatServ")) {
				xServEl.addContent("STATUS");
			} else if (constanteServico.equals("consSitNFe")) {
				xServEl.addContent("CONSULTAR");
			}
			cabServicoEl.addContent(xServEl);
		}

		String cabServico = XMLUtils.elementToString(cabServicoEl, "UTF-8");
		// Line breaks are removed after serialization, so the header goes out as a single line.
		cabServico = ComercialNFEUtils.retiraQuebraLinha(cabServico);
		return cabServico;
	}

	private String montaNfeProc(char[] nfe, char[] protNfe) throws Exception {
		// If either part is missing, this returns an empty string, never null.
		if (nfe == null || protNfe == null) {
			return "";
		}

		Element nfeProcEl = new Element("nfeProc", Constants.NAMESPACE);
		nfeProcEl.setAttribute("versao",
				ComercialNFEUtils.getVersaoLayout(informacoesLoteNfe.getCodEmpLote(), "enviNFe"));
		SAXBuilder builder = new SAXBuilder();
		// impede a resolucao de entidades externas
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		// Inclui a tag NFE
		String strNfe = new String(nfe);
		// getBytes() encodes with the platform default charset, and the parser then decodes the
		// bytes on its own. Non-ASCII text survives only if those two agree.
		InputStream input = new ByteArrayInputStream(strNfe.getBytes());
		Document doc = builder.build(input);

		Element rootElem = doc.getRootElement();
		// detach() is required because JDOM refuses to add an element that still has a parent
		// document.
		nfeProcEl.addContent(rootElem.detach());

		// Inclui a tag protNFE
		String strProtNfe = new String(protNfe);
		input = new ByteArrayInputStream(strProtNfe.getBytes());
		doc = builder.build(input);

		rootElem = doc.getRootElement();

		nfeProcEl.addContent(rootElem.detach());

		String nfeProc = XMLUtils.elementToString(nfeProcEl, "UTF-8");

		Document docNfeDoc = XMLUtils.buildDocumentFromString(nfeProc);
		String nfeProcEnconding = XMLUtils.documentToString(docNfeDoc, "UTF-8");

		return nfeProcEnconding;
	}

	private void montaRetornoConsulta(NFeServiceReturn nfeServiceReturn, String servico) {
		// obtem a origem da requisicao (SEFAZ, SCAN, etc)
		String consultarServico = informacoesLoteNfe.getStrUFServico().equals("SCAN") ? "SCAN"
				: "SEFAZ - " + informacoesLoteNfe.getStrUFServico();

		// Obtem o retorno da sefaz
		Element nfeServiceReturnEl = nfeServiceReturn.getElement();
		// The first block found wins: infProt, then infInut, then infCanc, otherwise the root
		// itself. Only the infProt and root cases read cUF, date, key and protocol.
		Element infProtEl = nfeServiceReturnEl.getChild("infProt", Constants.NAMESPACE);
		Element infInutEl = nfeServiceReturnEl.getChild("infInut", Constants.NAMESPACE);
		Element infCancEl = nfeServiceReturnEl.getChild("infCanc", Constants.NAMESPACE);

		Element tpAmbEl = null, verAplicEl = null, cStatEl = null, xMotivoEl = null, cUFEl = null, dhRecbtoEl = null,
				chNFeEl = null, nProtEl = null;
		// Stays null in the infInut and infCanc branches, which is what keeps the date row out of
		// the report for those returns.
		String strDhRecbto = null;

		if (infProtEl != null) {
			tpAmbEl = infProtEl.getChild("tpAmb", Constants.NAMESPACE);
			verAplicEl = infProtEl.getChild("verAplic", Constants.NAMESPACE);
			cStatEl = infProtEl.getChild("cStat", Constants.NAMESPACE);
			xMotivoEl = infProtEl.getChild("xMotivo", Constants.NAMESPACE);
			cUFEl = infProtEl.getChild("cUF", Constants.NAMESPACE);
			dhRecbtoEl = infProtEl.getChild("dhRecbto", Constants.NAMESPACE);
			strDhRecbto = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRecbtoEl != null ? dhRecbtoEl.getText() : "");
			chNFeEl = infProtEl.getChild("chNFe", Constants.NAMESPACE);
			nProtEl = infProtEl.getChild("nProt", Constants.NAMESPACE);
		} else if (infInutEl != null) {
			tpAmbEl = infInutEl.getChild("tpAmb", Constants.NAMESPACE);
			verAplicEl = infInutEl.getChild("verAplic", Constants.NAMESPACE);
			cStatEl = infInutEl.getChild("cStat", Constants.NAMESPACE);
			xMotivoEl = infInutEl.getChild("xMotivo", Constants.NAMESPACE);
		} else if (infCancEl != null) {
			tpAmbEl = infCancEl.getChild("tpAmb", Constants.NAMESPACE);
			verAplicEl = infCancEl.getChild("verAplic", Constants.NAMESPACE);
			cStatEl = infCancEl.getChild("cStat", Constants.NAMESPACE);
			xMotivoEl = infCancEl.getChild("xMotivo", Constants.NAMESPACE);
		} else {
			tpAmbEl = nfeServiceReturnEl.getChild("tpAmb", Constants.NAMESPACE);
			verAplicEl = nfeServiceReturnEl.getChild("verAplic", Constants.NAMESPACE);
			cStatEl = nfeServiceReturnEl.getChild("cStat", Constants.NAMESPACE);
			xMotivoEl = nfeServiceReturnEl.getChild("xMotivo", Constants.NAMESPACE);
			cUFEl = nfeServiceReturnEl.getChild("cUF", Constants.NAMESPACE);
			dhRecbtoEl = nfeServiceReturnEl.getChild("dhRecbto", Constants.NAMESPACE);
			strDhRecbto = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRecbtoEl != null ? dhRecbtoEl.getText() : "");
			chNFeEl = nfeServiceReturnEl.getChild("chNFe", Constants.NAMESPACE);
			nProtEl = nfeServiceReturnEl.getChild("nProt", Constants.NAMESPACE);
		}

		Collection<ResultadoServico> resultadoServico = new ArrayList<ResultadoServico>();
		resultadoServico.add(new ResultadoServico("Resultado", servico));
		resultadoServico.add(new ResultadoServico("Consultar SEFAZ/SCAN/DPEC", consultarServico));
		if (tpAmbEl != null) {
			resultadoServico.add(new ResultadoServico("Identificação do ambiente", tpAmbEl.getText()));
		}
		if (verAplicEl != null) {
			resultadoServico
					.add(new ResultadoServico("Versão do aplicativo que processou a consulta", verAplicEl.getText()));
		}
		if (cStatEl != null) {
			resultadoServico.add(new ResultadoServico("Código do status da resposta", cStatEl.getText()));
		}
		if (xMotivoEl != null) {
			resultadoServico.add(new ResultadoServico("Descrição do status da resposta", xMotivoEl.getText()));
		}
		if (cUFEl != null) {
			resultadoServico.add(new ResultadoServico("Código da UF que atendeu a solicitação", cUFEl.getText()));
		}
		if (chNFeEl != null) {
			resultadoServico.add(new ResultadoServico("Chave de Acesso", chNFeEl.getText()));
		}
		if (strDhRecbto != null) {
			resultadoServico.add(new ResultadoServico("Data e hora de recebimento", strDhRecbto));
		}
		if (nProtEl != null) {
			resultadoServico.add(new ResultadoServico("Número do protocolo", nProtEl.getText()));
		}

		// One counter per helper instance, shared with the DPEC variant. Rows are numbered from 1
		// in call order.
		contadorServicos++;
		relatorioServicosNfe.addRetornoServicos(contadorServicos, resultadoServico);

	}

	private void montaRetornoConsultaDpec(NFeServiceReturn nfeServiceReturn, String servico) {
		// obtem a origem da requisicao (SEFAZ, SCAN, etc)
		String consultarServico = informacoesLoteNfe.getStrUFServico();

		// Obtem o retorno da sefaz
		Element nfeReturnEl = nfeServiceReturn.getElement();
		Element tpAmbEl = nfeReturnEl.getChild("tpAmb", Constants.NAMESPACE);
		Element verAplicEl = nfeReturnEl.getChild("verAplic", Constants.NAMESPACE);
		Element cStatEl = nfeReturnEl.getChild("cStat", Constants.NAMESPACE);
		// Parsed unconditionally, so a missing or non-numeric cStat throws here, before the later
		// null check on cStatEl is reached.
		int cStat = Integer.valueOf(cStatEl.getText());
		Element xMotivoEl = nfeReturnEl.getChild("xMotivo", Constants.NAMESPACE);

		// The retDPEC, infDPECReg, envDPEC, infDPEC and resNFe chain has no null checks. The
		// return must contain every level or this throws NullPointerException.
		Element retDPECEl = nfeReturnEl.getChild("retDPEC", Constants.NAMESPACE);
		Element infDPECRegEl = retDPECEl.getChild("infDPECReg", Constants.NAMESPACE);
		Element nRegDPECEl = infDPECRegEl.getChild("nRegDPEC", Constants.NAMESPACE);
		String nRegDPEC = nRegDPECEl.getText();

		Element dhRegDPECEl = infDPECRegEl.getChild("dhRegDPEC", Constants.NAMESPACE);
		String strDhRegDPECEl = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRegDPECEl.getText());

		Element cStatDpecEl = infDPECRegEl.getChild("cStat", Constants.NAMESPACE);
		int cStatDpec = Integer.valueOf(cStatDpecEl.getText());

		Element xMotivoDpecEl = infDPECRegEl.getChild("xMotivo", Constants.NAMESPACE);

		String xMotivoDpec = xMotivoDpecEl.getText();
		Element envDPECEl = infDPECRegEl.getChild("envDPEC", Constants.NAMESPACE);
		Element infDPECEl = envDPECEl.getChild("infDPEC", Constants.NAMESPACE);
		Element resNFeEl = infDPECEl.getChild("resNFe", Constants.NAMESPACE);

		String chaveNFE = resNFeEl.getChildText("chNFe", Constants.NAMESPACE);

		Collection<ResultadoServico> resultadoServico = new ArrayList<ResultadoServico>();
		resultadoServico.add(new ResultadoServico("Resultado", servico));
		resultadoServico.add(new ResultadoServico("Consultar SEFAZ/SCAN/DPEC", consultarServico));
		if (tpAmbEl != null) {
			resultadoServico.add(new ResultadoServico("Identificação do ambiente", tpAmbEl.getText()));
		}
		if (verAplicEl != null) {
			resultadoServico
					.add(new ResultadoServico("Versão do aplicativo que processou a consulta", verAplicEl.getText()));
		}
		if (cStatEl != null) {
			resultadoServico.add(new ResultadoServico("Código do status da resposta", cStatEl.getText()));
		}
		if (xMotivoEl != null) {
			resultadoServico.add(new ResultadoServico("Descrição do status da resposta", xMotivoEl.getText()));
		}
		// The DPEC registration details are parsed every time, but they are added to the report
		// only when the outer cStat is 125.
		if (cStat == 125) {
			resultadoServico.add(new ResultadoServico("Chave de acesso", chaveNFE));
			resultadoServico.add(new ResultadoServico("Número do protocolo", nRegDPEC));
			resultadoServico.add(new ResultadoServico("Data e hora de recebimento", strDhRegDPECEl));
			resultadoServico.add(new ResultadoServico("Código do status da resposta", String.valueOf(cStatDpec)));
			resultadoServico.add(new ResultadoServico("Descrição do status da resposta", xMotivoDpec));
		}

		contadorServicos++;
		relatorioServicosNfe.addRetornoServicos(contadorServicos, resultadoServico);

	}

	/**
	 * Requires infProt with chNFe, dhRecbto, cStat, tpAmb, verAplic and xMotivo; any missing one
	 * throws NullPointerException. Only nProt is optional and falls back to "sem nro protocolo".
	 */
	private Collection<String> montaRetornoNota(Element nfeElement, BigDecimal nuNota) {
		Collection<String> mensagensNota = new ArrayList<String>();

		Element infProtElem = nfeElement.getChild("infProt", Constants.NAMESPACE);
		Element infNFeElem = infProtElem.getChild("chNFe", Constants.NAMESPACE);
		String chaveNFE = infNFeElem.getText();

		Element cStatNotaEl = infProtElem.getChild("cStat", Constants.NAMESPACE);
		Element nProtNotaEl = infProtElem.getChild("nProt", Constants.NAMESPACE);
		String strnProtNota = (nProtNotaEl == null) ? "sem nro protocolo" : nProtNotaEl.getText();

		Element dhRecbtoNotaEl = infProtElem.getChild("dhRecbto", Constants.NAMESPACE);
		String strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRecbtoNotaEl.getText());

		Element tpAmbNotaEl = infProtElem.getChild("tpAmb", Constants.NAMESPACE);
		Element verAplicNotaEl = infProtElem.getChild("verAplic", Constants.NAMESPACE);
		Element xMotivoNotaEl = infProtElem.getChild("xMotivo", Constants.NAMESPACE);

		// A null nuNota still yields the full message list, with this marker as the first line.
		if (nuNota == null) {
			mensagensNota.add("ERRO NÃO CATALOGADO");
		} else {
			mensagensNota.add("Número Único da Nota ........................: " + nuNota);
		}

		mensagensNota.add("Identificação do ambiente ...................: " + tpAmbNotaEl.getText());
		mensagensNota.add("Versão do aplicativo que processou a consulta: " + verAplicNotaEl.getText());
		mensagensNota.add("Chave de acesso .............................: " + chaveNFE);
		mensagensNota.add("Data e hora de processamento ................: " + strDhRecbtoNota);
		mensagensNota.add("Número do protocolo .........................: " + strnProtNota);
		mensagensNota.add("Código do status da resposta ................: " + cStatNotaEl.getText());
		mensagensNota.add("Descrição do status da resposta .............: " + xMotivoNotaEl.getText());

		return mensagensNota;
	}

	/**
	 * Requires infDPECReg with cStat, tpAmb, verAplic and xMotivo. nRegDPEC and dhRegDPEC are
	 * optional and become empty strings.
	 */
	private Collection<String> montaRetornoNotaDpec(Element nfeElement, BigDecimal nuNota) {
		Collection<String> mensagensNota = new ArrayList<String>();

		Element infDPECRegEl = nfeElement.getChild("infDPECReg", Constants.NAMESPACE);
		Element nRegDPECEl = infDPECRegEl.getChild("nRegDPEC", Constants.NAMESPACE);

		String chaveNFE = "";
		if (nRegDPECEl != null) {
			chaveNFE = nRegDPECEl.getText();
		}

		Element cStatNotaEl = infDPECRegEl.getChild("cStat", Constants.NAMESPACE);

		Element dhRecbtoNotaEl = infDPECRegEl.getChild("dhRegDPEC", Constants.NAMESPACE);
		String strDhRecbtoNota = "";
		if (dhRecbtoNotaEl != null) {
			strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRecbtoNotaEl.getText());
		}

		Element tpAmbNotaEl = infDPECRegEl.getChild("tpAmb", Constants.NAMESPACE);
		Element verAplicNotaEl = infDPECRegEl.getChild("verAplic", Constants.NAMESPACE);
		Element xMotivoNotaEl = infDPECRegEl.getChild("xMotivo", Constants.NAMESPACE);

		if (nuNota == null) {
			mensagensNota.add("ERRO NÃO CATALOGADO");
		} else {
			mensagensNota.add("Número Único da Nota ........................: " + nuNota);
		}

		mensagensNota.add("Identificação do ambiente ...................: " + tpAmbNotaEl.getText());
		mensagensNota.add("Versão do aplicativo que processou a consulta: " + verAplicNotaEl.getText());
		mensagensNota.add("Chave de acesso .............................: " + chaveNFE);
		mensagensNota.add("Data e hora de processamento ................: " + strDhRecbtoNota);
		mensagensNota.add("Número do recebimento........................: " + chaveNFE);
		mensagensNota.add("Código do status da resposta ................: " + cStatNotaEl.getText());
		mensagensNota.add("Descrição do status da resposta .............: " + xMotivoNotaEl.getText());

		return mensagensNota;
	}

	private String montarXMLDpec(String versao, String corpoXMLNotaDpec) throws Exception {
		String strXmNotaDpec;
		GeradorXmlNFe geradorXMLNFE = new GeradorXmlNFe();

		Element envDPECEl = new Element("envDPEC", Constants.NAMESPACE);
		envDPECEl.setAttribute("versao", versao);

		// infDPEC is created with no namespace, so under the namespaced envDPEC the serializer
		// writes xmlns="" on it. The replacement after serialization removes that, so infDPEC
		// inherits the parent's default namespace.
		Element infDPECEl = new Element("infDPEC");
		infDPECEl.addContent(geradorXMLNFE.gerarEmitenteDPEC(infDPECEl, informacoesLoteNfe.getCodEmpLote()));

		// Called once the emitter element has been produced, before the body text is added.
		geradorXMLNFE.releaseResources();

		infDPECEl.addContent(corpoXMLNotaDpec);

		envDPECEl.addContent(infDPECEl);

		strXmNotaDpec = XMLUtils.elementToString(envDPECEl, "UTF-8"); // gera a string
		// Matches the exact text "<infDPEC xmlns=\"\"". If the element's construction or the
		// serializer's attribute output changes, this no longer matches and the empty namespace
		// stays.
		strXmNotaDpec = ComercialNFEUtils.preencheNameSpace(strXmNotaDpec, "<infDPEC xmlns=\"\"", "<infDPEC");
		strXmNotaDpec = ComercialNFEUtils.ajustaCaracteres(strXmNotaDpec);
		strXmNotaDpec = ComercialNFEUtils.retiraQuebraLinha(strXmNotaDpec);

		return strXmNotaDpec;
	}
}
