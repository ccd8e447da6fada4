package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Purchase documents (NF-e, CT-e) received as XML for the import portal (ImportacaoXMLNotas,
 * TGFIXN): reads the parties' documents from the XML and stores the file as a pending row.
 */
public class ImportacaoXmlNotaCompraHelper {

	private static final int STATUS_PENDENTE = 0;
	private static final String NFE = "N";
	private static final String CTE = "C";

	private final XmlNotaCompra xmlNota;
	private final BigDecimal nuArquivo;
	private final BigDecimal nuNota;
	private final String chaveAcesso;
	private final EntityFacade dwfEntityFacade;
	private final BigDecimal codVend;
	private final DynamicVO tipoOperacao;

	public ImportacaoXmlNotaCompraHelper(XmlNotaCompra xmlNota, BigDecimal nuArquivo, BigDecimal nuNota, String chaveAcesso,
			EntityFacade dwfEntityFacade, BigDecimal codVend, DynamicVO tipoOperacao) {
		this.xmlNota = xmlNota;
		this.nuArquivo = nuArquivo;
		this.nuNota = nuNota;
		this.chaveAcesso = chaveAcesso;
		this.dwfEntityFacade = dwfEntityFacade;
		this.codVend = codVend;
		this.tipoOperacao = tipoOperacao;
	}

	/** CNPJ, else CPF, of the recipient ("D", dest) or of the issuer (any other, emit) of infNFe/infCte. */
	public static String getCpfCnpjFileImported(Element info, String tipo) {
		String parte = "D".equals(tipo) ? "dest" : "emit";
		String cpfCnpj = XMLUtils.SimpleXPath.getNodeText(info, parte + "/CNPJ");
		if (StringUtils.isEmpty(cpfCnpj)) {
			cpfCnpj = XMLUtils.SimpleXPath.getNodeText(info, parte + "/CPF");
		}
		return cpfCnpj;
	}

	/** State registration of the recipient ("D", dest) or of the issuer (any other, emit). */
	public static String getIEFileImported(Element info, String tipo) {
		return XMLUtils.SimpleXPath.getNodeText(info, ("D".equals(tipo) ? "dest" : "emit") + "/IE");
	}

	/**
	 * Stores the document as a pending row of the import portal: a new row, or the row nuArquivo
	 * when given. Answers inserido="S" with the row's nuarquivo, or the failure's message as text.
	 */
	public Element saveArquivo(Document xml, String nomeZip, String nomeXml, Element config, BigDecimal nuArquivo) {
		Element aviso = new Element("aviso");
		try {
			Element root = xml.getRootElement();
			String tipo = NFE;
			Element info = XMLUtils.SimpleXPath.selectSingleNode(root, ".//infNFe");
			if (info == null) {
				tipo = CTE;
				info = XMLUtils.SimpleXPath.selectSingleNode(root, ".//infCte");
			}
			if (info == null) {
				throw new Exception("O arquivo não é o XML de uma NF-e nem de um CT-e.");
			}

			PersistentLocalEntity arquivoEntity = null;
			DynamicVO arquivoVO;
			if (nuArquivo != null) {
				arquivoEntity = dwfEntityFacade.findEntityByPrimaryKey("ImportacaoXMLNotas", nuArquivo);
				arquivoVO = (DynamicVO) arquivoEntity.getValueObject();
			} else {
				arquivoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ImportacaoXMLNotas");
			}

			XMLOutputter xmlOut = new XMLOutputter(Format.getCompactFormat());
			String id = StringUtils.getNullAsEmpty(info.getAttributeValue("Id"));
			AuthenticationInfo auth = AuthenticationInfo.getCurrentOrNull();

			arquivoVO.setProperty("NOMEARQUIVO", StringUtils.isEmpty(nomeXml) ? nomeZip : nomeXml);
			arquivoVO.setProperty("XML", xmlOut.outputString(xml).toCharArray());
			arquivoVO.setProperty("CHAVEACESSO", id.length() > 3 ? id.substring(3) : null);
			arquivoVO.setProperty("TIPO", tipo);
			arquivoVO.setProperty("CNPJPARC", getCpfCnpjFileImported(info, "E"));
			arquivoVO.setProperty("CNPJDEST", getCpfCnpjFileImported(info, "D"));
			arquivoVO.setProperty("CODUSUIMP", auth == null ? BigDecimal.ZERO : auth.getUserID());
			arquivoVO.setProperty("DHIMPORT", TimeUtils.getNow());
			arquivoVO.setProperty("STATUS", BigDecimal.valueOf(STATUS_PENDENTE));
			if (config != null) {
				arquivoVO.setProperty("CONFIG", xmlOut.outputString(config).toCharArray());
			}

			if (arquivoEntity == null) {
				arquivoEntity = dwfEntityFacade.createEntity("ImportacaoXMLNotas", (EntityVO) arquivoVO);
			} else {
				arquivoEntity.setValueObject((EntityVO) arquivoVO);
			}

			aviso.setAttribute("inserido", "S");
			aviso.addContent(new Element("nuarquivo").setText(((DynamicVO) arquivoEntity.getValueObject()).asBigDecimal("NUARQUIVO").toString()));
		} catch (Exception e) {
			aviso.setText(e.getMessage() == null ? e.toString() : e.getMessage());
		}
		return aviso;
	}
}
