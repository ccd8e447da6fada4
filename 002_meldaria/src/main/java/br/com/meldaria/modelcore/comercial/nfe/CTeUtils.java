/*
 * Shared helpers and constant groups for CT-e (transport electronic documents). The helpers
 * recognise CT-e by company, operation type or model code. They map user codes to CT-e payment
 * form, type, version tag and emission option. They also build the client XML. buildXmlEnvCli
 * takes the stored XMLENVCLI and, when that cannot be prepared or validated, rebuilds a processed
 * document (cteProc) from the authorised XML and its protocol. The rebuilt XML is written back to
 * ArquivoCTe. The nested interfaces hold the code values that these helpers and the calling code
 * compare against.
 */
package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.util.Constants;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.sql.Timestamp;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class CTeUtils {

	public static final String VERSAO_CTE = "2.00";
	public static final String VERSAO_CTE_300 = "3.00";
	public static final String VERSAO_CTE_400 = "4.00";
	public static final Timestamp DATA_INI_ULT_NT_CTE = TimeUtils.buildData(26, 07, 2019);
	public static final Timestamp DATA_INI_QR_CODE = TimeUtils.buildData(26, 07, 2019);

	/**
	 * True when the company's CT-e environment (TPAMBCTE) is non-null and is found as a substring
	 * of "1-2", such as "1" or "2".
	 */
	public static boolean ehCTeNaEmpresa(final DynamicVO empresaVO) {
		return empresaVO.asString("EmpresaFinanceiro.TPAMBCTE") != null
				&& "1-2".indexOf(empresaVO.asString("EmpresaFinanceiro.TPAMBCTE")) > -1;
	}

	/**
	 * Requires a sale movement ("V") and document model 8, 57 (ModeloDocumento.CTE) or 67
	 * (ModeloDocumento.CTE_OS).
	 */
	public static boolean ehCTeNaTop(final DynamicVO topVO) {
		final String tipoDeMovimento = topVO.asString("TIPMOV");
		final Double codigoModeloDeDocumento = topVO.asDouble("CODMODDOC");
		return "V".equals(tipoDeMovimento) && ((8 == codigoModeloDeDocumento) || (57 == codigoModeloDeDocumento)
				|| (67 == codigoModeloDeDocumento));
	}
	
	public static boolean ehCTe(DocumentoEletronico doc) {
		return 8 == doc.codModDoc || 57 == doc.codModDoc || 67 == doc.codModDoc;
	}

	public static int getFormaPagamento(String formPgtCte) throws Exception {
		// Mapping: "0" or a CIF freight code gives PAGO (0), "2" gives OUTROS (2), and any other
		// value, including null, gives A_PAGAR (1).
		if (("0".equals(formPgtCte)) || (ComercialUtils.isFreteCIF(formPgtCte))) {
			return FormaPagamentoCTe.PAGO;
		} else if (("2".equals(formPgtCte))) {
			return FormaPagamentoCTe.OUTROS;
		}
		return FormaPagamentoCTe.A_PAGAR;
	}

	/**
	 * Integer versions map to tags: 400 or more gives "4.00", exactly 300 gives "3.00", and
	 * everything else, 350 included, gives "2.00".
	 */
	public static String getVersaoTag(final int versaoCTe) {
		if (versaoCTe >= 400) {
			return VERSAO_CTE_400;
		} else if (versaoCTe == 300) {
			return VERSAO_CTE_300;
		} else {
			return VERSAO_CTE;
		}
	}

	/**
	 * Mapping: "C" gives SUBCONTRATACAO, "S" gives REDESPACHO_INTERMEDIARIO, "A" gives REDESPACHO,
	 * and anything else, including null, gives NORMAL.
	 */
	public static int geTipoCTe(final String tipoCTe) {
		if ("C".equals(tipoCTe)) {
			return TipoCTe.SUBCONTRATACAO;
		} else if ("S".equals(tipoCTe)) {
			return TipoCTe.REDESPACHO_INTERMEDIARIO;
		} else if ("A".equals(tipoCTe)) {
			return TipoCTe.REDESPACHO;
		} else {
			return TipoCTe.NORMAL;
		}
	}

	/**
	 * Convenience overload that takes the model from the note's operation type and the XML from
	 * its ArquivoCTe.
	 */
	public static byte[] buildXmlEnvCli(final Map<String, String> params, final DynamicVO notaVO) throws Exception {
		return buildXmlEnvCli(params, notaVO, null, notaVO.asDymamicVO("ArquivoCTe"));
	}

	public static byte[] buildXmlEnvCli(final Map<String, String> params, final DynamicVO notaVO,
			Integer codigoModDoc, final DynamicVO arquivoCTeVO) throws Exception {
		// An explicit model code wins; otherwise the operation type's CODMODDOC is used.
		int codModDoc = (codigoModDoc == null ? notaVO.asInt("TipoOperacao.CODMODDOC") : codigoModDoc.intValue());
		final String xmlNota = new String(arquivoCTeVO.asClob("XML"));
		Element cteElem = XMLUtils.buildDocumentFromString(xmlNota).detachRootElement();
		String versao = null;
		final boolean aplicarValidacao = MGECoreParameter.getParameterAsBoolean("mge.comercial.cte.validacao.download");
		// The version comes from the infCte "versao" attribute. If that lookup throws, the version
		// falls back to the company's configured CT-e version via getVersaoTag.
		try {
			Element infCte = XMLUtils.SimpleXPath.selectSingleNode(cteElem, ".//infCte");
			versao = XMLUtils.getAttributeAsString(infCte, "versao");
		} catch (final Exception e) {
			final Empresa empresa = new Empresa(notaVO.asDymamicVO("Empresa"));
			versao = CTeUtils.getVersaoTag(empresa.versaoCTe);
		}

		final boolean ehCTeOS = ComercialUtils.ehCTeOS(notaVO);
		// The params map is filled here and passed to the validator, so callers see these keys
		// after the call.
		params.put("tipo", br.com.meldaria.modelcore.comercial.ComercialUtils.getTipoDocumento(codModDoc));
		params.put("versao", versao);
		params.put("ehCteOS", ehCTeOS ? "S" : "N");
		String xmlEnvCli = new String(arquivoCTeVO.asClob("XMLENVCLI"));
		try {
			// The stored XML may lack a declaration and a namespace on its CTe/CTeOS root, so both
			// are added before validation.
			if (xmlEnvCli.indexOf("<?xml version=") < 0) {
				xmlEnvCli = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xmlEnvCli;
			}
			xmlEnvCli = xmlEnvCli.replaceAll("<CTe>", "<CTe xmlns=\"http://www.portalfiscal.inf.br/cte\">");
			xmlEnvCli = xmlEnvCli.replaceAll("<CTeOS>", "<CTeOS xmlns=\"http://www.portalfiscal.inf.br/cte\">");
			if (aplicarValidacao) {
				SanNFe.getInstance().cteValidarXmlEnvio(XMLUtils.buildDocumentFromString(xmlEnvCli), params);
			}
			return xmlEnvCli.getBytes("UTF-8");
		} catch (final Exception e) {
			Element cteProc = new Element("cteProc");
			XMLUtils.setAttibuteValue(cteProc, "versao", versao);
			cteProc.addContent(cteElem);

			Element protCTe;
			// For CT-e OS the protocol wrapper is named cteOSProc rather than protCTe.
			if (ehCTeOS) {
				protCTe = new Element("cteOSProc", Constants.NAMESPACE_CTE);
			} else {
				protCTe = new Element("protCTe", Constants.NAMESPACE_CTE);
			}

			XMLUtils.setAttibuteValue(protCTe, "versao", versao);

			final String xmlProt = new String(arquivoCTeVO.asClob("XMLPROTAUTCTE"));

			Element protElem = XMLUtils.buildDocumentFromString(xmlProt).detachRootElement();
			protCTe.addContent(protElem);
			cteProc.addContent(protCTe);

			// The namespace is applied to the whole tree, and after serialisation the CTe/CTeOS
			// tags are patched again the same way as on the first path.
			XMLUtils.setNamespaceRecursively(cteProc, Constants.NAMESPACE_CTE);

			final XMLOutputter xmlOut = new XMLOutputter(Format.getCompactFormat());
			String xmlEnv = xmlOut.outputString(new Document(cteProc));
			xmlEnv = xmlEnv.replaceAll("<CTe>", "<CTe xmlns=\"http://www.portalfiscal.inf.br/cte\">");
			xmlEnv = xmlEnv.replaceAll("<CTeOS>", "<CTeOS xmlns=\"http://www.portalfiscal.inf.br/cte\">");
			JapeSession.SessionHandle hnd = null;
			try {
				if (aplicarValidacao) {
					SanNFe.getInstance().cteValidarXmlEnvio(XMLUtils.buildDocumentFromString(xmlEnv), params);
				}
				final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				// The rebuilt XML replaces XMLENVCLI in ArquivoCTe (keyed by NUNOTA) inside its
				// own session and transaction, so later calls can take the first path.
				hnd = JapeSession.open();
				final PersistentLocalEntity arquivoCTeEntity = dwfFacade.findEntityByPrimaryKey("ArquivoCTe",
						notaVO.getProperty("NUNOTA"));
				final DynamicVO arquivoCTeVOAlt = (DynamicVO) arquivoCTeEntity.getValueObject();
				arquivoCTeVOAlt.setProperty("XMLENVCLI", xmlEnv.toCharArray());
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						arquivoCTeEntity.setValueObject((EntityVO) arquivoCTeVOAlt);
					}
				});
			} catch (Exception e1) {

			} finally {
				// The session is closed whether or not validation or persistence succeeded, and
				// the rebuilt bytes are still returned.
				JapeSession.close(hnd);
			}
			return xmlEnv.getBytes("UTF-8");
		}
	}

	/**
	 * EPEC emission is resolved to the SVC option configured for the state; any other emission
	 * type is returned as its own number, e.g. 1 gives "1".
	 */
	public static String getOpcaoEnvioPorTipoEmissao(final int tipoEmissao, final String uf) {
		if (tipoEmissao == TipoEmissaoCTe.EPEC) {
			return String.valueOf(SvcCTePorUf
					.buscaSvcPorUf(uf));
		}
		return String.valueOf(tipoEmissao);
	}

	/**
	 * A toma4 element keeps "Outros". With toma03, the toma value 0 to 3 picks sender, shipper,
	 * receiver or recipient. Other values, or neither element present, keep "Outros".
	 */
	public static String getTextTomadorServXmlCte(final Element ideElem) throws Exception {
		String tomadorServ = "Outros";
		final Element toma4Elem = XMLUtils.SimpleXPath.selectSingleNode(ideElem, ".//toma4");
		if (toma4Elem == null) {
			final Element toma3Elem = XMLUtils.SimpleXPath.selectSingleNode(ideElem, ".//toma03");

			if (toma3Elem != null) {
				final String toma = XMLUtils.getContentAsString(XMLUtils.SimpleXPath.selectSingleNode(ideElem, ".//toma"));
				switch (Integer.valueOf(toma).intValue()) {
				case 0:
					tomadorServ = "Remetente";
					break;
				case 1:
					tomadorServ = "Expedidor";
					break;
				case 2:
					tomadorServ = "Recebedor";
					break;
				case 3:
					tomadorServ = "Destinatario";
				}
			}
		}

		return tomadorServ;
	}

	public static boolean ehCTeVersao3OuSuperior(int versao) {
		if (versao >= 300) {
			return true;
		}
		return false;
	}
	
	public static boolean ehCTeVersao4OuSuperior(int versao) {
		if (versao >= 400) {
			return true;
		}
		return false;
	}

	/**
	 * Null partner codes count as zero, so a header with neither CODPARCREMETENTE nor CODPARC set
	 * counts as a match.
	 */
	public static boolean ehTomadorRemetente(DynamicVO cabVO) {
		return cabVO.asBigDecimalOrZero("CODPARCREMETENTE").compareTo(cabVO.asBigDecimalOrZero("CODPARC")) == 0;
	}
	
	public static boolean ehTomadorDestinatario(DynamicVO cabVO) {
		return cabVO.asBigDecimalOrZero("CODPARCDEST").compareTo(cabVO.asBigDecimalOrZero("CODPARC")) == 0;
	}
	
	public static boolean ehCTeOS(String modeloDocumento) {
		if (ModeloDocumento.CTE_OS.equals(modeloDocumento)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Normalises the series by trimming and parsing, e.g. " 007 " becomes "7". A blank or
	 * non-numeric series is registered as CORE_E03075 and thrown.
	 */
	public static String validaSerie(String serie) throws Exception {
		
		try {
			serie = StringUtils.getNullAsEmpty(serie).trim();
			int serieInt = Integer.parseInt(serie);
			return String.valueOf(serieInt);
		} catch(Exception ex) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03075", new Exception("Série CT-e inválida (" + serie + "). A série deve conter apenas números e o valor deve ser entre 0 e 999"));
		}

	}

	public interface StatusServicoCTe {
		int EVENTO_EPEC_CTE_BLOQUEADO = 639;
		int INUTILIZACAO_HOMOLOGADA = 102;
	}

	public interface StatusCte {
		String AGUARDANDO_CORRECAO = "R";
	}

	/**
	 * Model codes as strings; ehCTeOS compares against CTE_OS.
	 */
	public interface ModeloDocumento {
		String CTE = "57";
		String CTE_OS = "67";
	}

	public interface PapelCTe {
		String REMETENTE = "R";
		String DESTINATARIO = "D";
		String EXPEDIDOR = "E";
		String RECEBEDOR = "C";
		String TOMADOR = "T";
	}

	public interface IndicadorTomador {
		String CONTRIBUINTE_ICMS = "1";
		String CONTRIBUINTE_ISENTO_INSCRICAO = "2";
		String NAO_CONTRIBUINTE = "9";
	}

	public interface Cte {
		String NAO_USA_CTE = "M";
		String NORMAL = "N";
		String EMISSAO_PROPRIA = "E";
		String TERCEIROS = "T";
	}

	public interface DadosSeguradora {
		int RESPONSAVEL_REMETENTE = 0;
		int RESPONSAVEL_EXPEDIDOR = 1;
		int RESPONSAVEL_RECEBEDOR = 2;
		int RESPONSAVEL_DESTINATARIO = 3;
		int RESPONSAVEL_EMITENTE_CTE = 4;
		int RESPONSAVEL_TOMADOR_SERVICO = 5;
		int RESPONSAVEL_NAO_INFORMADO = 6;
	}

	public interface ColetaEntregaPorNota {
		String TIPO_ENTREGA = "E";
		String TIPO_COLETA = "C";
	}

	public interface ParceiroTomadorServico {
		String REMETENTE = "R";
		String DESTINATARIO = "D";
	}

	public interface ProdutoPredominante {
		String PRIMEIRO_ITEM_NFE = "P";
		String FIXO = "F";
		String INFORMAR_NA_INCLUSAO = "I";
	}

	public interface PrevisaoEntrega {
		String DATA_ATUAL = "A";
		String INFORMAR_NA_INCLUSAO = "I";
	}

	public interface TipoTomadorServico {
		int REMETENTE = 0;
		int EXPEDIDOR = 1;
		int RECEBEDOR = 2;
		int DESTINATARIO = 3;
		int OUTROS = 4;
	}

	/**
	 * Return values of getFormaPagamento.
	 */
	public interface FormaPagamentoCTe {
		int PAGO = 0;
		int A_PAGAR = 1;
		int OUTROS = 2;
	}

	public interface TipoModalCTe {
		String RODOVIARIO = "1";
		String AEREO = "2";
		String AQUAVIARIO = "3";
		String MULTIMODAL = "6";
	}

	/**
	 * Return values of geTipoCTe; SERVICO_VINCULADO_MULTIMODAL and the passenger and valuables
	 * types are not produced by it.
	 */
	public interface TipoCTe {
		int NORMAL = 0;
		int SUBCONTRATACAO = 1;
		int REDESPACHO = 2;
		int REDESPACHO_INTERMEDIARIO = 3;
		int SERVICO_VINCULADO_MULTIMODAL = 4;
		int TRANSPORTE_DE_PESSOAS = 6;
		int TRANSPORTE_DE_VALORES = 7;
	}

	public interface ContingenciaCTe {
		String SVC = "A";
		String SVC_EPEC = "B";
		String EPEC = "C";
		String PERGUNTAR_USUARIO = "D";
		String NAO_UTILIZAR_CONTINGENCIA = "E";
		String FSDA = "F";
	}

	/**
	 * Numeric emission types; getOpcaoEnvioPorTipoEmissao treats EPEC specially.
	 */
	public interface TipoEmissaoCTe {
		int SEFAZ = 1;
		int EPEC = 4;
		int FSDA = 5;
		int SVC_RS = 7;
		int SVC_SP = 8;
	}
}
