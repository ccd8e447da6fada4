/*
 * Helpers for CT-e documents. They decide whether a company or operation type issues CT-e, map
 * form codes to the numbers used in the XML, and build the client envelope XML, alongside groups
 * of code constants. buildXmlEnvCli first validates the stored XMLENVCLI and returns it. If any
 * step fails, it rebuilds a cteProc from the stored document XML and authorization protocol, tries
 * to validate and save it, and returns it either way.
 */
package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.util.Constants;

import com.meldaria.util.XMLUtils;

import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class CTeUtils {

	public static final String VERSAO_CTE = "2.00";

	public static boolean ehCTeNaEmpresa(DynamicVO empresaVO) {

		// The test is substring matching, so "1" and "2" count while "3" does not; any other
		// substring of "1-2" counts too.
		if ((empresaVO.asString("EmpresaFinanceiro.TPAMBCTE") != null) && ("1-2".indexOf(empresaVO.asString("EmpresaFinanceiro.TPAMBCTE")) > -1)) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean ehCTeNaTop(DynamicVO topVO) {
		String tipoDeMovimento = topVO.asString("TIPMOV");
		Double codigoModeloDeDocumento = topVO.asDouble("CODMODDOC");

		// True only for movement type "V" with document model 8 or 57.
		if ("V".equals(tipoDeMovimento) && ((8D == codigoModeloDeDocumento) || (57D == codigoModeloDeDocumento))) {
			return true;
		}

		return false;
	}
	
	public static boolean ehCTe(DocumentoEletronico doc)
	    {
	        if ((8 == doc.codModDoc) || (57 == doc.codModDoc))
	            return true;
	        else
	            return false;
	    }

	public static int getFormaPagamento(String formPgtCte) throws Exception {
		// "0" or a CIF freight code gives 0 (paid), "2" gives 2 (other), and any remaining value
		// gives 1 (to pay).
		if (("0".equals(formPgtCte)) || (ComercialUtils.isFreteCIF(formPgtCte)))
			return 0;
		if ("2".equals(formPgtCte)) {
			return 2;
		}

		return 1;
	}

	/**
	 * Ignores tipo and codModDoc and returns the given version as is.
	 */
	public static Object getVersaoTag(String tipo, int codModDoc, String versaoCTe) {
		return versaoCTe;
	}

	public static int geTipoCTe(String tipoCTe) {
		// "C" maps to 1, "A" to 2 and "S" to 3. Any other value, null included, maps to 0.
		if ("C".equals(tipoCTe)){
			return 1;
		}else if ("S".equals(tipoCTe)){
			return 3;
		}else if ("A".equals(tipoCTe)){
			return 2;
		}

		return 0;
	}

	public static byte[] buildXmlEnvCli(Map<String, String> params, DynamicVO notaVO) throws Exception {
		int codModDoc = notaVO.asInt("TipoOperacao.CODMODDOC");

		// The caller's map is changed in place; the validator reads these "tipo" and "versao"
		// entries.
		params.put("tipo", ComercialUtils.getTipoDocumento(codModDoc));
		params.put("versao", "2.00");

		DynamicVO arquivoCTeVO = notaVO.asDymamicVO("ArquivoCTe");

		String xmlEnvCli = new String(arquivoCTeVO.asClob("XMLENVCLI"));

		try
		{
			// The XML declaration is prefixed only when the stored text lacks one.
			if (xmlEnvCli.indexOf("<?xml version=") < 0) {
				xmlEnvCli = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xmlEnvCli;
			}

			// Only a bare "<CTe>" tag receives the CT-e namespace; a tag that already has
			// attributes is left as it is.
			xmlEnvCli = xmlEnvCli.replaceAll("<CTe>", "<CTe xmlns=\"http://www.portalfiscal.inf.br/cte\">");

			SanNFe.getInstance().cteValidarXmlEnvio(XMLUtils.buildDocumentFromString(xmlEnvCli), params);

			return xmlEnvCli.getBytes("UTF-8");
		} catch (Exception e) {
			Element cteProc = new Element("cteProc");
			XMLUtils.setAttibuteValue(cteProc, "versao", "2.00");

			String xmlNota = new String(arquivoCTeVO.asClob("XML"));
			Element cteElem = XMLUtils.buildDocumentFromString(xmlNota).detachRootElement();

			cteProc.addContent(cteElem);

			Element protCTe = new Element("protCTe", Constants.NAMESPACE_CTE);
			XMLUtils.setAttibuteValue(protCTe, "versao", "2.00");
			String xmlProt = new String(arquivoCTeVO.asClob("XMLPROTAUTCTE"));

			Element protElem = XMLUtils.buildDocumentFromString(xmlProt).detachRootElement();
			protCTe.addContent(protElem);

			cteProc.addContent(protCTe);

			// Every element is moved into the CT-e namespace before serialization, so the result
			// validates the same way as the stored form.
			XMLUtils.setNamespaceRecursively(cteProc, Constants.NAMESPACE_CTE);
			XMLOutputter xmlOut = new XMLOutputter(Format.getCompactFormat());

			String xmlEnv = xmlOut.outputString(new Document(cteProc));

			xmlEnv = xmlEnv.replaceAll("<CTe>", "<CTe xmlns=\"http://www.portalfiscal.inf.br/cte\">");

			JapeSession.SessionHandle hnd = null;
			try
			{
				// If this second validation or the save fails, the exception is swallowed and the
				// rebuilt XML is still returned.
				SanNFe.getInstance().cteValidarXmlEnvio(XMLUtils.buildDocumentFromString(xmlEnv), params);

				EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				hnd = JapeSession.open();
	
				// The ArquivoCTe row is found by the note's NUNOTA, and only its XMLENVCLI is
				// replaced inside a transaction.
				final PersistentLocalEntity arquivoCTeEntity = dwfFacade.findEntityByPrimaryKey("ArquivoCTe", notaVO.getProperty("NUNOTA"));
				
				final DynamicVO arquivoCTeVOAlt = (DynamicVO) arquivoCTeEntity.getValueObject();
				arquivoCTeVOAlt.setProperty("XMLENVCLI", xmlEnv.toCharArray());
	
				hnd.execWithTX(new JapeSession.TXBlock()
				{
					public void doWithTx() throws Exception
					{
						arquivoCTeEntity.setValueObject((EntityVO) arquivoCTeVOAlt);
					}
				});
			}
			catch (Exception e1)
			{
				// falha ao validar ou gravar o XML remontado não impede o retorno
			}
			finally
			{
				// The session is closed whether saving succeeded or not.
				JapeSession.close(hnd);
			}

			return xmlEnv.getBytes("UTF-8");
		}
	}

	public static String getOpcaoEnvioPorTipoEmissao(int tipoEmissao, String uf) {
		// EPEC (4) is replaced by the SVC code looked up for the UF; other types are returned as
		// their number, e.g. 1 gives "1".
		if (tipoEmissao == TipoEmissaoCTe.EPEC) {
			return String.valueOf(SvcCTePorUf.buscaSvcPorUf(uf));
		}
		return String.valueOf(tipoEmissao);
	}
	
	/**
	 * Starts from "Outros". The value changes only when "toma4" is absent and "toma03" is present;
	 * then the "toma" code 0–3 picks the party. A non-numeric code throws NumberFormatException,
	 * and any other number keeps "Outros".
	 */
	public static String getTextTomadorServXmlCte(Element ideElem) throws Exception {
		
		String tomadorServ = "Outros";
		Element toma4Elem = XMLUtils.SimpleXPath.selectSingleNode(ideElem, ".//toma4");
		
		if(toma4Elem==null){
			Element toma3Elem = XMLUtils.SimpleXPath.selectSingleNode(ideElem, ".//toma03");	
			if(toma3Elem!=null){				
				String toma = XMLUtils.getContentAsString(XMLUtils.SimpleXPath.selectSingleNode(ideElem, ".//toma"));
				
				switch (Integer.valueOf(toma)) {
				
					case CTeUtils.TipoTomadorServico.REMETENTE :
							tomadorServ = "Remetente"; break;
					case CTeUtils.TipoTomadorServico.EXPEDIDOR :
							tomadorServ = "Expedidor"; break;
					case CTeUtils.TipoTomadorServico.RECEBEDOR :
							tomadorServ = "Recebedor"; break;							
					case CTeUtils.TipoTomadorServico.DESTINATARIO :
							tomadorServ = "Destinatario"; break;
					default: break;
				}
			}
		}
		return tomadorServ;
		
	}
	public interface Cte {
		final String NAO_USA_CTE = "M";
		final String NORMAL = "N";
		final String EMISSAO_PROPRIA = "E";
	}	

	/**
	 * Numeric emission types; EPEC is the one getOpcaoEnvioPorTipoEmissao treats specially.
	 */
	public interface TipoEmissaoCTe {
		final int SEFAZ = 1;
		final int EPEC = 4;
		final int FSDA = 5;
		final int SVC_RS = 7;
		final int SVC_SP = 8;
	}	

	public interface ContingenciaCTe {
		public static final String SVC = "A";
		public static final String SVC_EPEC = "B";
		public static final String EPEC = "C";
		public static final String PERGUNTAR_USUARIO = "D";
		public static final String NAO_UTILIZAR_CONTINGENCIA = "E";
		public static final String FSDA = "F";
	}
	
	/**
	 * These values are the "toma" codes matched in getTextTomadorServXmlCte.
	 */
	public interface TipoTomadorServico {
		final int REMETENTE = 0;
		final int EXPEDIDOR = 1;
		final int RECEBEDOR = 2;
		final int DESTINATARIO = 3;
		final int OUTROS = 4;
	}

	public interface TipoCTe {
		final int NORMAL = 0;
		final int SUBCONTRATACAO = 1;
		final int REDESPACHO = 2;
		final int REDESPACHO_INTERMEDIARIO = 3;
		final int SERVICO_VINCULADO_MULTIMODAL = 4;
	}

	public interface PrevisaoEntrega {
		public static final String DATA_ATUAL = "A";
		public static final String INFORMAR_NA_INCLUSAO = "I";
	}

	public interface ProdutoPredominante {
		public static final String PRIMEIRO_ITEM_NFE = "P";
		public static final String FIXO = "F";
		public static final String INFORMAR_NA_INCLUSAO = "I";
	}
	
	public interface FormaPagamentoCTe {
		final int PAGO = 0;
		final int A_PAGAR = 1;
		final int OUTROS = 2;
	}
	
	public interface DadosSeguradora {		
		final int RESPONSAVEL_REMETENTE = 0;
		final int RESPONSAVEL_EXPEDIDOR = 1;
		final int RESPONSAVEL_RECEBEDOR = 2;
		final int RESPONSAVEL_DESTINATARIO = 3;
		final int RESPONSAVEL_EMITENTE_CTE = 4;
		final int RESPONSAVEL_TOMADOR_SERVICO = 5;
		final int RESPONSAVEL_NAO_INFORMADO = 6;
	}
	
	public interface StatusServicoCTe {		
		final int EVENTO_EPEC_CTE_BLOQUEADO = 639;
	}
	
	public interface ColetaEntregaPorNota {
		final String TIPO_ENTREGA = "E";
		final String TIPO_COLETA = "C";
	}
	
	public interface StatusCte {
		public static final String AGUARDANDO_CORRECAO = "R";
	}
	
	public interface ParceiroTomadorServico {
		public static final String REMETENTE = "R";
		public static final String DESTINATARIO = "D";
	}
	
}
