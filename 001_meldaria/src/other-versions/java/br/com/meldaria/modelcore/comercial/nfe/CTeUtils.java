/*
 * Static helpers for CT-e documents: they decide whether a company, an operation type or a
 * document uses CT-e, turn stored codes into the numbers written in the XML, and build the XML
 * handed to the client. The main path is buildXmlEnvCli, which reads the stored CT-e XML to find
 * its version and fills the caller's params map. It then returns the stored client XML if that XML
 * can be prepared and validated. Otherwise it builds a cteProc from the CT-e and its authorization
 * protocol and tries to save the result back. Nested interfaces hold code constants that the
 * helpers return or compare against.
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

public class CTeUtils
{
	
	
	
	public static final String VERSAO_CTE = "2.00";
	public static final String VERSAO_CTE_300 = "3.00";

	public static final Timestamp DATA_INI_ULT_NT_CTE = TimeUtils.buildData(26, 7, 2019);
	public static final Timestamp DATA_INI_QR_CODE = TimeUtils.buildData(26, 7, 2019);

	/**
	 * TPAMBCTE is tested with a substring search on "1-2", not with equality, so "1" or "2" match,
	 * and so does any other piece of that text; a null value yields false.
	 */
	public static boolean ehCTeNaEmpresa(DynamicVO empresaVO)
	{
		return ((empresaVO.asString("EmpresaFinanceiro.TPAMBCTE") != null) && ("1-2"
				.indexOf(empresaVO.asString("EmpresaFinanceiro.TPAMBCTE")) > -1));
	}

	/**
	 * The operation type must be "V", and its model must be 8, 57 or 67; CODMODDOC must be
	 * non-null, because doubleValue is called on it.
	 */
	public static boolean ehCTeNaTop(DynamicVO topVO)
	{
		String tipoDeMovimento = topVO.asString("TIPMOV");
		Double codigoModeloDeDocumento = topVO.asDouble("CODMODDOC");
		return ("V".equals(tipoDeMovimento)) && ((8.0D == codigoModeloDeDocumento
				.doubleValue()) || (57.0D == codigoModeloDeDocumento.doubleValue()) || (67.0D == codigoModeloDeDocumento
						.doubleValue()));
	}

	/**
	 * The same three model codes as ehCTeNaTop, read from the document's codModDoc field.
	 */
	public static boolean ehCTe(DocumentoEletronico doc)
	{
		return (8 == doc.codModDoc) || (57 == doc.codModDoc) || (67 == doc.codModDoc);
	}

	/**
	 * Values follow FormaPagamentoCTe: "0" or any value isFreteCIF accepts gives PAGO (0), "2"
	 * gives OUTROS (2), and every other value falls through to A_PAGAR (1).
	 */
	public static int getFormaPagamento(String formPgtCte)
			throws Exception
	{
		if (("0".equals(formPgtCte)) || (ComercialUtils.isFreteCIF(formPgtCte)))
		{
			return 0;
		}

		if ("2".equals(formPgtCte))
		{
			return 2;
		}

		return 1;
	}

	/**
	 * Versions are coded as whole hundreds, so 300 or more gives "3.00" and 299 gives "2.00".
	 */
	public static String getVersaoTag(int versaoCTe)
	{
		if (versaoCTe >= 300)
		{
			return "3.00";
		}

		return "2.00";
	}

	/**
	 * Maps letters to the TipoCTe values: "C" gives SUBCONTRATACAO (1), "A" gives REDESPACHO (2),
	 * "S" gives REDESPACHO_INTERMEDIARIO (3), and anything else, null included, gives NORMAL (0).
	 */
	public static int geTipoCTe(String tipoCTe)
	{
		if ("C".equals(tipoCTe))
		{
			return 1;
		}

		if ("S".equals(tipoCTe))
		{
			return 3;
		}

		if ("A".equals(tipoCTe))
		{
			return 2;
		}

		return 0;
	}

	public static byte[] buildXmlEnvCli(Map<String, String> params, DynamicVO notaVO)
			throws Exception
	{
		// Passing null makes the model code come from the operation type, and the note's own
		// ArquivoCTe record supplies the XML columns.
		return buildXmlEnvCli(params, notaVO, null, notaVO.asDymamicVO("ArquivoCTe"));
	}

	public static byte[] buildXmlEnvCli(Map<String, String> params, DynamicVO notaVO, Integer codigoModDoc, DynamicVO arquivoCTeVO)
			throws Exception
	{
		// An explicit model code takes priority over TipoOperacao.CODMODDOC.
		int codModDoc;
		if (codigoModDoc == null)
			codModDoc = notaVO.asInt("TipoOperacao.CODMODDOC");
		else
			codModDoc = codigoModDoc.intValue();
		String xmlNota = new String(arquivoCTeVO.asClob("XML"));
		Element cteElem = XMLUtils.buildDocumentFromString(xmlNota).detachRootElement();
		String versao = null;

		boolean aplicarValidacao = MGECoreParameter.getParameterAsBoolean("mge.comercial.cte.validacao.download");
		// The version comes from the versao attribute of infCte in the stored XML; if that lookup
		// throws, it falls back to the company's configured versaoCTe.
		try
		{
			Element infCte = (Element) XMLUtils.SimpleXPath.selectSingleNode(cteElem, ".//infCte");
			versao = XMLUtils.getAttributeAsString(infCte, "versao");
		}
		catch (Exception _e)
		{
			Empresa empresa = new Empresa(notaVO.asDymamicVO("Empresa"));
			versao = getVersaoTag(empresa.versaoCTe);
		}
		
		boolean ehCTeOS = ComercialUtils.ehCTeOS(notaVO);

		// The map is changed in place, so the caller sees these entries, and the validator gets
		// them too.
		params.put("tipo", ComercialUtils.getTipoDocumento(codModDoc));
		params.put("versao", versao);
		params.put("ehCteOS", ehCTeOS ? "S" : "N");

		String xmlEnvCli = new String(arquivoCTeVO.asClob("XMLENVCLI"));
		// First try: reuse the stored XMLENVCLI. Any exception here, a failed validation included,
		// is swallowed, and the code goes on to rebuild the XML from the XML and XMLPROTAUTCTE
		// columns.
		try
		{
			if (xmlEnvCli.indexOf("<?xml version=") < 0)
				xmlEnvCli = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xmlEnvCli;
			// replaceAll takes a regex, but these tags hold no special characters, so only an
			// exact bare "<CTe>" or "<CTeOS>" tag, with no attributes, gets the namespace.
			xmlEnvCli = xmlEnvCli.replaceAll("<CTe>", "<CTe xmlns=\"http://www.portalfiscal.inf.br/cte\">");
			xmlEnvCli = xmlEnvCli.replaceAll("<CTeOS>", "<CTeOS xmlns=\"http://www.portalfiscal.inf.br/cte\">");
			if (aplicarValidacao)
				SanNFe.getInstance().cteValidarXmlEnvio(XMLUtils.buildDocumentFromString(xmlEnvCli), params);
			return xmlEnvCli.getBytes("UTF-8");
		}
		catch (Exception e)
		{
		}
		// Rebuild: the root is cteProc, tagged with the version, and wraps the detached CTe root
		// element followed by the protocol wrapper.
		Element cteProc = new Element("cteProc");
		XMLUtils.setAttibuteValue(cteProc, "versao", versao);
		cteProc.addContent(cteElem);

		Element protCTe;
		// CT-e OS documents wrap the protocol in cteOSProc; all others use protCTe. Both carry the
		// same versao attribute.
		if (ehCTeOS)
		{
			protCTe = new Element("cteOSProc", Constants.NAMESPACE_CTE);
		}
		else
		{
			protCTe = new Element("protCTe", Constants.NAMESPACE_CTE);
		}

		XMLUtils.setAttibuteValue(protCTe, "versao", versao);

		String xmlProt = new String(arquivoCTeVO.asClob("XMLPROTAUTCTE"));
		Element protElem = XMLUtils.buildDocumentFromString(xmlProt).detachRootElement();
		protCTe.addContent(protElem);

		cteProc.addContent(protCTe);

		// The namespace is set on the whole tree, and the bare root tags are still rewritten
		// textually after compact serialization.
		XMLUtils.setNamespaceRecursively(cteProc, Constants.NAMESPACE_CTE);

		XMLOutputter xmlOut = new XMLOutputter(Format.getCompactFormat());
		String xmlEnv = xmlOut.outputString(new Document(cteProc));
		xmlEnv = xmlEnv.replaceAll("<CTe>", "<CTe xmlns=\"http://www.portalfiscal.inf.br/cte\">");
		xmlEnv = xmlEnv.replaceAll("<CTeOS>", "<CTeOS xmlns=\"http://www.portalfiscal.inf.br/cte\">");
		// Second try: validate the rebuilt XML, then store it in XMLENVCLI so that a later call
		// can take the first path. Failures are swallowed, so the built bytes are returned even
		// when validation or saving fails.
		JapeSession.SessionHandle hnd = null;
		try
		{
			if (aplicarValidacao)
				SanNFe.getInstance().cteValidarXmlEnvio(XMLUtils.buildDocumentFromString(xmlEnv), params);
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			hnd = JapeSession.open();
			// The record is fetched again by the note's NUNOTA, not taken from the arquivoCTeVO
			// argument, and the change is written inside a transaction.
			final PersistentLocalEntity arquivoCTeEntity = dwfFacade.findEntityByPrimaryKey("ArquivoCTe", notaVO.getProperty("NUNOTA"));
			final DynamicVO arquivoCTeVOAlt = (DynamicVO) arquivoCTeEntity.getValueObject();
			arquivoCTeVOAlt.setProperty("XMLENVCLI", xmlEnv.toCharArray());
			hnd.execWithTX(new JapeSession.TXBlock()
			{
				public void doWithTx()
						throws Exception
				{
					arquivoCTeEntity.setValueObject((EntityVO) arquivoCTeVOAlt);
				}
			});
		}
		catch (Exception exc)
		{
		}
		finally
		{
			JapeSession.close(hnd);
		}
		return xmlEnv.getBytes("UTF-8");
	}

	/**
	 * Only emission type 4, which is EPEC in TipoEmissaoCTe, is replaced by the SVC code looked up
	 * for the UF; every other type is returned as its own number.
	 */
	public static String getOpcaoEnvioPorTipoEmissao(int tipoEmissao, String uf)
	{
		if (tipoEmissao == 4)
			return String.valueOf(SvcCTePorUf.buscaSvcPorUf(uf));
		return String.valueOf(tipoEmissao);
	}

	/**
	 * Starts from "Outros" and changes it only when there is no toma4 element and a toma03 element
	 * exists. In that case toma is searched under ideElem, not under toma03, and must parse as an
	 * integer, or Integer.valueOf throws. Values outside 0 to 3 keep "Outros"; for example toma
	 * "2" gives "Recebedor".
	 */
	public static String getTextTomadorServXmlCte(Element ideElem)
			throws Exception
	{
		String tomadorServ = "Outros";

		Element toma4Elem = (Element) XMLUtils.SimpleXPath.selectSingleNode(ideElem, ".//toma4");
		if (toma4Elem == null)
		{
			Element toma3Elem = (Element) XMLUtils.SimpleXPath.selectSingleNode(ideElem, ".//toma03");
			if (toma3Elem != null)
			{
				String toma = XMLUtils.getContentAsString((Element) XMLUtils.SimpleXPath.selectSingleNode(ideElem, ".//toma"));
				switch (Integer.valueOf(toma).intValue())
				{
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
	
	/**
	 * Uses the same 300 threshold as getVersaoTag.
	 */
	public static boolean ehCTeVersao3OuSuperior(int versao)
	{
		if(versao >= 300)
			return true;
		return false;
	}
	
	/**
	 * Null codes count as zero, so a missing sender and a missing partner compare equal. compareTo
	 * ignores scale, so 10 and 10.00 match.
	 */
	public static boolean ehTomadorRemetente(DynamicVO cabVO)
	{
		return cabVO.asBigDecimalOrZero("CODPARCREMETENTE").compareTo(cabVO.asBigDecimalOrZero("CODPARC")) == 0;
	}

	public static boolean ehTomadorDestinatario(DynamicVO cabVO)
	{
		return cabVO.asBigDecimalOrZero("CODPARCDEST").compareTo(cabVO.asBigDecimalOrZero("CODPARC")) == 0;
	}

	/**
	 * Exact match against "67"; null gives false.
	 */
	public static boolean ehCTeOS(String modeloDocumento)
	{
		if (ModeloDocumento.CTE_OS.equals(modeloDocumento))
		{
			return true;
		}

		return false;
	}

	/**
	 * Trims the text and parses it, returning the plain decimal text, so " 007 " becomes "7". Any
	 * parse failure, such as letters or blank input, is registered as CORE_E03075 and rethrown.
	 */
	public static String validaSerie(String serie)
			throws Exception
	{
		try
		{
			serie = StringUtils.getNullAsEmpty(serie).trim();
			int serieInt = Integer.parseInt(serie);
			return String.valueOf(serieInt);
		}
		catch (Exception e)
		{
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03075",
					new Exception(
							"Série CT-e inválida ("
									+ serie
									+ "). A série deve conter apenas números e o valor deve ser entre 0 e 999"));
		}
	}

	public static abstract interface StatusServicoCTe
	{

		public static final int EVENTO_EPEC_CTE_BLOQUEADO = 639;

	}

	public static abstract interface StatusCte
	{
		public static final String AGUARDANDO_CORRECAO = "R";
	}
	
	/**
	 * "57" and "67" are the same models that ehCTe checks as numbers.
	 */
	public static abstract interface ModeloDocumento
	{
		public static final String CTE = "57";
		public static final String CTE_OS = "67";
	}
	
	public static abstract interface PapelCTe
	{
		public static final String REMETENTE = "R";
		public static final String DESTINATARIO = "D";
		public static final String EXPEDIDOR = "E";
		public static final String RECEBEDOR = "C";
		public static final String TOMADOR = "T";
	}
	
	public static abstract interface IndicadorTomador
	{
		public static final String CONTRIBUINTE_ICMS = "1";
		public static final String CONTRIBUINTE_ISENTO_INSCRICAO = "2";
		public static final String NAO_CONTRIBUINTE = "9";
	}

	public static abstract interface Cte
	{
		public static final String NAO_USA_CTE = "M";
		public static final String NORMAL = "N";
		public static final String EMISSAO_PROPRIA = "E";
		public static final String TERCEIROS = "T";
	}

	public static abstract interface DadosSeguradora
	{
		public static final int RESPONSAVEL_REMETENTE = 0;
		public static final int RESPONSAVEL_EXPEDIDOR = 1;
		public static final int RESPONSAVEL_RECEBEDOR = 2;
		public static final int RESPONSAVEL_DESTINATARIO = 3;
		public static final int RESPONSAVEL_EMITENTE_CTE = 4;
		public static final int RESPONSAVEL_TOMADOR_SERVICO = 5;
		public static final int RESPONSAVEL_NAO_INFORMADO = 6;
	}

	public static abstract interface ColetaEntregaPorNota
	{
		public static final String TIPO_ENTREGA = "E";
		public static final String TIPO_COLETA = "C";
	}

	public static abstract interface ParceiroTomadorServico
	{
		public static final String REMETENTE = "R";
		public static final String DESTINATARIO = "D";
	}

	public static abstract interface ProdutoPredominante
	{
		public static final String PRIMEIRO_ITEM_NFE = "P";
		public static final String FIXO = "F";
		public static final String INFORMAR_NA_INCLUSAO = "I";
	}

	public static abstract interface PrevisaoEntrega
	{
		public static final String DATA_ATUAL = "A";
		public static final String INFORMAR_NA_INCLUSAO = "I";
	}

	/**
	 * Codes 0 to 3 match the toma values named in getTextTomadorServXmlCte.
	 */
	public static abstract interface TipoTomadorServico
	{
		public static final int REMETENTE = 0;
		public static final int EXPEDIDOR = 1;
		public static final int RECEBEDOR = 2;
		public static final int DESTINATARIO = 3;
		public static final int OUTROS = 4;
	}
	
	/**
	 * Holds the values that getFormaPagamento returns.
	 */
	public static abstract interface FormaPagamentoCTe
	{
		public static final int PAGO = 0;
		public static final int A_PAGAR = 1;
		public static final int OUTROS = 2;
	}
	
	public static abstract interface TipoModalCTe
	{
		public static final String RODOVIARIO = "1";
		public static final String AQUAVIARIO = "3";		
	}
	
	/**
	 * geTipoCTe returns only values 0 to 3 from this set.
	 */
	public static abstract interface TipoCTe
	{
		public static final int NORMAL = 0;
		public static final int SUBCONTRATACAO = 1;
		public static final int REDESPACHO = 2;
		public static final int REDESPACHO_INTERMEDIARIO = 3;
		public static final int SERVICO_VINCULADO_MULTIMODAL = 4;
		public static final int TRANSPORTE_DE_VALORES = 7;
	}
	
	public static abstract interface ContingenciaCTe
	{
		public static final String SVC = "A";
		public static final String SVC_EPEC = "B";
		public static final String EPEC = "C";
		public static final String PERGUNTAR_USUARIO = "D";
		public static final String NAO_UTILIZAR_CONTINGENCIA = "E";
		public static final String FSDA = "F";
	}
	
	/**
	 * Value 4 is the emission type that getOpcaoEnvioPorTipoEmissao swaps for an SVC code.
	 */
	public static abstract interface TipoEmissaoCTe
	{
		public static final int SEFAZ = 1;
		public static final int EPEC = 4;
		public static final int FSDA = 5;
		public static final int SVC_RS = 7;
		public static final int SVC_SP = 8;
	}
}
