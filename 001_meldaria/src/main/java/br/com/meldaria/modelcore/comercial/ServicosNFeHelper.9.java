package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.util.Constants;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class ServicosNFeHelper
{

	private InformacoesLoteNfe								informacoesLoteNfe;
	private ServicosNFeHelper2.RelatorioServicosNfe			relatorioServicosNfe;

	/**
	 * Starts at 0, so the first report entry gets number 1.
	 */
	private int												contadorServicos			= 0;

	/**
	 * One description/value row in a service return report.
	 */
	public static class ResultadoServico
	{
		String	descricao;
		String	valor;

		public ResultadoServico()
		{
		}

		public ResultadoServico( String descr, String vlr )
		{
			this.descricao = descr;
			this.valor = vlr;
		}

		public String getDescricao()
		{
			return descricao;
		}

		public String getValor()
		{
			return valor;
		}

		public void setDescricao( String descricao )
		{
			this.descricao = descricao;
		}

		public void setValor( String valor )
		{
			this.valor = valor;
		}

	}

	/**
	 * The steps must run in this order: load the note, validate, then print. Each message becomes
	 * a warning tied to nuNota, and pending prints are passed on to the report.
	 */
	private void imprimeNotaHelpper( BigDecimal nuNota ) throws Exception
	{
		ImpressaoNotaHelpper impressaoNotaHelpper = new ImpressaoNotaHelpper();
		impressaoNotaHelpper.inicializaNota( nuNota );
		impressaoNotaHelpper.validacoesImpressaoNota();
		impressaoNotaHelpper.imprimirNota();
		if( impressaoNotaHelpper.hasMensagens() )
		{
			for( String msg : impressaoNotaHelpper.getMensagens() )
			{
				relatorioServicosNfe.addAviso( nuNota, "Problemas ao tentar imprimir nota: " + msg );
			}
		}
		if( impressaoNotaHelpper.hasImpressoesPendentes() )
		{
			relatorioServicosNfe.addImpressoesSolicitadas( impressaoNotaHelpper.getImpressoesSolicitadas() );
		}

	}

	/**
	 * Always throws. The error is registered under CORE_E03031, so this method never returns
	 * normally.
	 */
	private void validarVersaoObsoleta() throws Exception
	{
		throw (Exception) SKError.registry( TSLevel.ERROR, "CORE_E03031",
				new java.lang.Exception(
						"A empresa está configurada para utilizar uma versão anterior à 2.0 da NFE. Essa versão não é mais aceita pela receita estadual/federal. A versão mínima a ser utilizada é a versão 4.01." ) );
	}

	private String montaCabServico( String constanteServico, DynamicVO empVO ) throws Exception
	{
		Element cabServicoEl = new Element( constanteServico, Constants.NAMESPACE );
		// The layout version is looked up per lot company and per service name.
		String versao = ComercialNFEUtils.getVersaoLayout( informacoesLoteNfe.getCodEmpLote(), constanteServico );
		cabServicoEl.setAttribute( "versao", versao );

		Element tpAmbElem = new Element( "tpAmb", Constants.NAMESPACE );
		// tpAmb comes from the company's financial NFE setting, not from the lot.
		tpAmbElem.addContent( empVO.asString( "EmpresaFinanceiro.NFE" ) );
		cabServicoEl.addContent( tpAmbElem );

		// A receipt query carries only the receipt number. Every other service gets cUF and xServ
		// instead.
		if( constanteServico.equals( "consReciNFe" ) )
		{
			Element nRecEnvEl = new Element( "nRec", Constants.NAMESPACE );
			nRecEnvEl.addContent( informacoesLoteNfe.getNumReceb() );
			cabServicoEl.addContent( nRecEnvEl );
		}
		else
		{
			Element UFEL = new Element( "cUF", Constants.NAMESPACE );
			UFEL.addContent( String.valueOf( empVO.asInt( "Cidade.UnidadeFederativa.CODIBGE" ) ) );
			cabServicoEl.addContent( UFEL );
			Element xServEl = new Element( "xServ", Constants.NAMESPACE );
			// Services other than consStatServ and consSitNFe still get an xServ element, but it
			// is empty.
			if( constanteServico.equals( "consStatServ" ) )
			{
				xServEl.addContent( "STATUS" );
			}
			else if( constanteServico.equals( "consSitNFe" ) )
			{
				xServEl.addContent( "CONSULTAR" );
			}
			cabServicoEl.addContent( xServEl );
		}

		String cabServico = XMLUtils.elementToString( cabServicoEl, "UTF-8" );
		// Line breaks are removed after serialization, so the header is sent as a single line.
		cabServico = ComercialNFEUtils.retiraQuebraLinha( cabServico );

		return cabServico;
	}

	private String montaNfeProc( char[] nfe, char[] protNfe ) throws Exception
	{
		Element nfeProcEl;
		Document doc;
		Element rootElem;
		InputStream input;
		String nfeProcEnconding;

		// If either part is missing, the result is an empty string, not an error, so callers must
		// check for it.
		if( nfe == null || protNfe == null )
		{
			return "";
		}

		nfeProcEl = new Element( "nfeProc", Constants.NAMESPACE );
		nfeProcEl.setAttribute( "versao", ComercialNFEUtils.getVersaoLayout( informacoesLoteNfe.getCodEmpLote(), "enviNFe" ) );

		SAXBuilder builder = new SAXBuilder();
		// external entities are not resolved
		builder.setFeature( "http://xml.org/sax/features/external-general-entities", false );
		builder.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );

		String strNfe = new String( nfe );

		input = new ByteArrayInputStream( strNfe.getBytes() );
		doc = builder.build( input );
		rootElem = doc.getRootElement();
		// Each root must be detached from its parsed document, because JDOM refuses to add an
		// element that still has a parent.
		nfeProcEl.addContent( rootElem.detach() );

		String strProtNfe = new String( protNfe );
		input = new ByteArrayInputStream( strProtNfe.getBytes() );
		doc = builder.build( input );
		rootElem = doc.getRootElement();
		nfeProcEl.addContent( rootElem.detach() );

		String nfeProc = XMLUtils.elementToString( nfeProcEl, "UTF-8" );

		// The assembled element is parsed again and written out as a whole document, not as a bare
		// element.
		Document docNfeDoc = XMLUtils.buildDocumentFromString( nfeProc );
		nfeProcEnconding = XMLUtils.documentToString( docNfeDoc, "UTF-8" );

		return nfeProcEnconding;
	}

	private void montaRetornoConsulta( NFeServiceReturn nfeServiceReturn, String servico )
	{
		// The label is "SCAN" on its own, or "SEFAZ - " followed by the service UF, e.g. "SEFAZ -
		// SP".
		String consultarServico = this.informacoesLoteNfe.getStrUFServico().equals( "SCAN" ) ? "SCAN"
				: "SEFAZ - " + this.informacoesLoteNfe.getStrUFServico();
		Element nfeServiceReturnEl = nfeServiceReturn.getElement();
		Element infProtEl = nfeServiceReturnEl.getChild( "infProt", Constants.NAMESPACE );
		Element infInutEl = nfeServiceReturnEl.getChild( "infInut", Constants.NAMESPACE );
		Element infCancEl = nfeServiceReturnEl.getChild( "infCanc", Constants.NAMESPACE );
		Element tpAmbEl = null;
		Element verAplicEl = null;
		Element cStatEl = null;
		Element xMotivoEl = null;
		Element cUFEl = null;
		Element dhRecbtoEl = null;
		String strDhRecbto = null;
		Element chNFeEl = null;
		Element nProtEl = null;
		// The first container found wins: infProt, then infInut, then infCanc, then the root
		// itself. Only the infProt and root branches read cUF, dhRecbto, chNFe and nProt.
		if( infProtEl != null )
		{
			tpAmbEl = infProtEl.getChild( "tpAmb", Constants.NAMESPACE );
			verAplicEl = infProtEl.getChild( "verAplic", Constants.NAMESPACE );
			cStatEl = infProtEl.getChild( "cStat", Constants.NAMESPACE );
			xMotivoEl = infProtEl.getChild( "xMotivo", Constants.NAMESPACE );
			cUFEl = infProtEl.getChild( "cUF", Constants.NAMESPACE );
			dhRecbtoEl = infProtEl.getChild( "dhRecbto", Constants.NAMESPACE );
			// This is set even when dhRecbto is absent, so the reception row below depends only on
			// the formatter's result being non-null. In the infInut and infCanc branches it stays
			// null and the row is left out.
			strDhRecbto = ComercialNFEUtils.formatoddmmmaaaahhmm( dhRecbtoEl != null ? dhRecbtoEl.getText() : "" );
			chNFeEl = infProtEl.getChild( "chNFe", Constants.NAMESPACE );
			nProtEl = infProtEl.getChild( "nProt", Constants.NAMESPACE );
		}
		else if( infInutEl != null )
		{
			tpAmbEl = infInutEl.getChild( "tpAmb", Constants.NAMESPACE );
			verAplicEl = infInutEl.getChild( "verAplic", Constants.NAMESPACE );
			cStatEl = infInutEl.getChild( "cStat", Constants.NAMESPACE );
			xMotivoEl = infInutEl.getChild( "xMotivo", Constants.NAMESPACE );
		}
		else if( infCancEl != null )
		{
			tpAmbEl = infCancEl.getChild( "tpAmb", Constants.NAMESPACE );
			verAplicEl = infCancEl.getChild( "verAplic", Constants.NAMESPACE );
			cStatEl = infCancEl.getChild( "cStat", Constants.NAMESPACE );
			xMotivoEl = infCancEl.getChild( "xMotivo", Constants.NAMESPACE );
		}
		else
		{
			tpAmbEl = nfeServiceReturnEl.getChild( "tpAmb", Constants.NAMESPACE );
			verAplicEl = nfeServiceReturnEl.getChild( "verAplic", Constants.NAMESPACE );
			cStatEl = nfeServiceReturnEl.getChild( "cStat", Constants.NAMESPACE );
			xMotivoEl = nfeServiceReturnEl.getChild( "xMotivo", Constants.NAMESPACE );
			cUFEl = nfeServiceReturnEl.getChild( "cUF", Constants.NAMESPACE );
			dhRecbtoEl = nfeServiceReturnEl.getChild( "dhRecbto", Constants.NAMESPACE );
			strDhRecbto = ComercialNFEUtils.formatoddmmmaaaahhmm( dhRecbtoEl != null ? dhRecbtoEl.getText() : "" );
			chNFeEl = nfeServiceReturnEl.getChild( "chNFe", Constants.NAMESPACE );
			nProtEl = nfeServiceReturnEl.getChild( "nProt", Constants.NAMESPACE );
		}

		// Rows appear in the report in the order they are added here. The first two are always
		// present, and the rest only when the element exists.
		Collection<ResultadoServico> resultadoServico = new ArrayList();
		resultadoServico.add( new ResultadoServico( "Resultado", servico ) );
		resultadoServico.add( new ResultadoServico( "Consultar SEFAZ/SCAN/DPEC", consultarServico ) );
		if( tpAmbEl != null )
		{
			resultadoServico
					.add( new ResultadoServico( "Identificação do ambiente", tpAmbEl.getText() ) );
		}
		if( verAplicEl != null )
		{
			resultadoServico.add(
					new ResultadoServico( "Versão do aplicativo que processou a consulta", verAplicEl.getText() ) );
		}
		if( cStatEl != null )
		{
			resultadoServico.add( new ResultadoServico( "Código do status da resposta", cStatEl.getText() ) );
		}
		if( xMotivoEl != null )
		{
			resultadoServico
					.add( new ResultadoServico( "Descrição do status da resposta", xMotivoEl.getText() ) );
		}
		if( cUFEl != null )
		{
			resultadoServico.add(
					new ResultadoServico( "Código da UF que atendeu a solicitação", cUFEl.getText() ) );
		}
		if( chNFeEl != null )
		{
			resultadoServico.add( new ResultadoServico( "Chave de Acesso", chNFeEl.getText() ) );
		}

		if( strDhRecbto != null )
		{
			resultadoServico.add( new ResultadoServico( "Data e hora de recebimento", strDhRecbto ) );
		}
		if( nProtEl != null )
		{
			resultadoServico.add( new ResultadoServico( "Número do protocolo", nProtEl.getText() ) );
		}

		// The counter is shared with montaRetornoConsultaDpec and lives as long as this helper.
		// The first return is numbered 1, the next 2, and so on.
		contadorServicos++;
		relatorioServicosNfe.addRetornoServicos( contadorServicos, resultadoServico );
	}

	private void montaRetornoConsultaDpec( NFeServiceReturn nfeServiceReturn, String servico )
	{
		String consultarServico = this.informacoesLoteNfe.getStrUFServico();
		Element nfeReturnEl = nfeServiceReturn.getElement();
		Element tpAmbEl = nfeReturnEl.getChild( "tpAmb", Constants.NAMESPACE );
		Element verAplicEl = nfeReturnEl.getChild( "verAplic", Constants.NAMESPACE );
		Element cStatEl = nfeReturnEl.getChild( "cStat", Constants.NAMESPACE );
		// The return must contain cStat, retDPEC/infDPECReg with nRegDPEC, dhRegDPEC, cStat and
		// xMotivo, and envDPEC/infDPEC/resNFe. If any one is missing, a NullPointerException is
		// thrown before any row is built. A non-numeric cStat throws NumberFormatException.
		int cStat = Integer.valueOf( cStatEl.getText() );
		Element xMotivoEl = nfeReturnEl.getChild( "xMotivo", Constants.NAMESPACE );
		Element infDPECRegEl = nfeReturnEl.getChild( "retDPEC", Constants.NAMESPACE )
				.getChild( "infDPECReg", Constants.NAMESPACE );
		Element nRegDPECEl = infDPECRegEl.getChild( "nRegDPEC", Constants.NAMESPACE );
		String nRegDPEC = nRegDPECEl.getText();
		Element dhRegDPECEl = infDPECRegEl.getChild( "dhRegDPEC", Constants.NAMESPACE );
		String strDhRegDPECEl = ComercialNFEUtils.formatoddmmmaaaahhmm( dhRegDPECEl.getText() );
		Element cStatDpecEl = infDPECRegEl.getChild( "cStat", Constants.NAMESPACE );
		int cStatDpec = Integer.valueOf( cStatDpecEl.getText() );
		Element xMotivoDpecEl = infDPECRegEl.getChild( "xMotivo", Constants.NAMESPACE );
		String xMotivoDpec = xMotivoDpecEl.getText();
		Element resNFeEl = infDPECRegEl.getChild( "envDPEC", Constants.NAMESPACE )
				.getChild( "infDPEC", Constants.NAMESPACE ).getChild( "resNFe", Constants.NAMESPACE );
		String chaveNFE = resNFeEl.getChildText( "chNFe", Constants.NAMESPACE );

		Collection<ResultadoServico> resultadoServico = new ArrayList();
		resultadoServico.add( new ResultadoServico( "Resultado", servico ) );
		resultadoServico.add( new ResultadoServico( "Consultar SEFAZ/SCAN/DPEC", consultarServico ) );
		if( tpAmbEl != null )
		{
			resultadoServico
					.add( new ResultadoServico( "Identificação do ambiente", tpAmbEl.getText() ) );
		}
		if( verAplicEl != null )
		{
			resultadoServico.add(
					new ResultadoServico( "Versão do aplicativo que processou a consulta", verAplicEl.getText() ) );
		}
		if( cStatEl != null )
		{
			resultadoServico.add( new ResultadoServico( "Código do status da resposta", cStatEl.getText() ) );
		}
		if( xMotivoEl != null )
		{
			resultadoServico
					.add( new ResultadoServico( "Descrição do status da resposta", xMotivoEl.getText() ) );
		}

		// The registration rows are added only when the outer cStat is exactly 125. Otherwise the
		// report holds just the generic rows above.
		if( cStat == 125 )
		{
			resultadoServico.add( new ResultadoServico( "Chave de acesso", chaveNFE ) );
			resultadoServico.add( new ResultadoServico( "Número do protocolo", nRegDPEC ) );
			resultadoServico.add( new ResultadoServico( "Data e hora de recebimento", strDhRegDPECEl ) );
			// The inner cStat goes through int and back to text, so leading zeros are dropped,
			// e.g. "0125" is shown as "125".
			resultadoServico.add( new ResultadoServico( "Código do status da resposta", String.valueOf( cStatDpec ) ) );
			resultadoServico
					.add( new ResultadoServico( "Descrição do status da resposta", xMotivoDpec ) );
		}

		contadorServicos++;
		relatorioServicosNfe.addRetornoServicos( contadorServicos, resultadoServico );
	}

	/**
	 * infProt and its chNFe, dhRecbto, cStat, tpAmb, verAplic and xMotivo children are required,
	 * and a missing one throws NullPointerException. nProt is optional and gets a placeholder
	 * text.
	 */
	private Collection<String> montaRetornoNota( Element nfeElement, BigDecimal nuNota )
	{
		Collection<String> mensagensNota = new ArrayList();
		Element infProtElem = nfeElement.getChild( "infProt", Constants.NAMESPACE );
		Element infNFeElem = infProtElem.getChild( "chNFe", Constants.NAMESPACE );
		String chaveNFE = infNFeElem.getText();
		Element cStatNotaEl = infProtElem.getChild( "cStat", Constants.NAMESPACE );
		Element nProtNotaEl = infProtElem.getChild( "nProt", Constants.NAMESPACE );
		String strnProtNota = nProtNotaEl == null ? "sem nro protocolo" : nProtNotaEl.getText();

		Element dhRecbtoNotaEl = infProtElem.getChild( "dhRecbto", Constants.NAMESPACE );
		String strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmm( dhRecbtoNotaEl.getText() );
		Element tpAmbNotaEl = infProtElem.getChild( "tpAmb", Constants.NAMESPACE );
		Element verAplicNotaEl = infProtElem.getChild( "verAplic", Constants.NAMESPACE );
		Element xMotivoNotaEl = infProtElem.getChild( "xMotivo", Constants.NAMESPACE );

		// Without a note number, the first line carries a fixed marker instead of the number, and
		// the remaining lines are still produced.
		if( nuNota == null )
		{
			mensagensNota.add( "ERRO NÃO CATALOGADO" );
		}
		else
		{
			mensagensNota.add( "Número Único da Nota ........................: " + nuNota.toString() );
		}
		mensagensNota.add( "Identificação do ambiente ...................: " + tpAmbNotaEl.getText() );
		mensagensNota.add( "Versão do aplicativo que processou a consulta: " + verAplicNotaEl.getText() );
		mensagensNota.add( "Chave de acesso .............................: " + chaveNFE );
		mensagensNota.add( "Data e hora de processamento ................: " + strDhRecbtoNota );
		mensagensNota.add( "Número do protocolo .........................: " + strnProtNota );
		mensagensNota.add( "Código do status da resposta ................: " + cStatNotaEl.getText() );
		mensagensNota.add( "Descrição do status da resposta .............: " + xMotivoNotaEl.getText() );

		return mensagensNota;
	}

	/**
	 * Only infDPECReg, cStat, tpAmb, verAplic and xMotivo are required. nRegDPEC and dhRegDPEC
	 * fall back to empty strings.
	 */
	private Collection<String> montaRetornoNotaDpec( Element nfeElement, BigDecimal nuNota )
	{
		Collection<String> mensagensNota = new ArrayList();
		Element infDPECRegEl = nfeElement.getChild( "infDPECReg", Constants.NAMESPACE );
		Element nRegDPECEl = infDPECRegEl.getChild( "nRegDPEC", Constants.NAMESPACE );

		String chaveNFE = "";
		if( nRegDPECEl != null )
		{
			chaveNFE = nRegDPECEl.getText();
		}

		Element cStatNotaEl = infDPECRegEl.getChild( "cStat", Constants.NAMESPACE );

		Element dhRecbtoNotaEl = infDPECRegEl.getChild( "dhRegDPEC", Constants.NAMESPACE );
		String strDhRecbtoNota = "";
		if( dhRecbtoNotaEl != null )
		{
			strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmm( dhRecbtoNotaEl.getText() );
		}
		Element tpAmbNotaEl = infDPECRegEl.getChild( "tpAmb", Constants.NAMESPACE );
		Element verAplicNotaEl = infDPECRegEl.getChild( "verAplic", Constants.NAMESPACE );
		Element xMotivoNotaEl = infDPECRegEl.getChild( "xMotivo", Constants.NAMESPACE );

		if( nuNota == null )
		{
			mensagensNota.add( "ERRO NÃO CATALOGADO" );
		}
		else
		{
			mensagensNota.add( "Número Único da Nota ........................: " + nuNota.toString() );
		}
		mensagensNota.add( "Identificação do ambiente ...................: " + tpAmbNotaEl.getText() );
		mensagensNota.add( "Versão do aplicativo que processou a consulta: " + verAplicNotaEl.getText() );
		mensagensNota.add( "Chave de acesso .............................: " + chaveNFE );
		mensagensNota.add( "Data e hora de processamento ................: " + strDhRecbtoNota );
		mensagensNota.add( "Número do recebimento........................: " + chaveNFE );
		mensagensNota.add( "Código do status da resposta ................: " + cStatNotaEl.getText() );
		mensagensNota.add( "Descrição do status da resposta .............: " + xMotivoNotaEl.getText() );

		return mensagensNota;
	}

	private String montarXMLDpec( String versao, String corpoXMLNotaDpec ) throws Exception
	{
		GeradorXmlNFe geradorXMLNFE = new GeradorXmlNFe();

		Element envDPECEl = new Element( "envDPEC", Constants.NAMESPACE );
		envDPECEl.setAttribute( "versao", versao );

		// infDPEC is built without a namespace, so it serializes with xmlns="". The replacement
		// below strips that so it inherits envDPEC's namespace.
		Element infDPECEl = new Element( "infDPEC" );
		infDPECEl.addContent( geradorXMLNFE.gerarEmitenteDPEC( infDPECEl, informacoesLoteNfe.getCodEmpLote() ) );

		// The generator is released right after the emitter is generated, since it is not used
		// again in this method.
		geradorXMLNFE.releaseResources();

		infDPECEl.addContent( corpoXMLNotaDpec );
		envDPECEl.addContent( infDPECEl );

		String strXmNotaDpec = XMLUtils.elementToString( envDPECEl, "UTF-8" );

		strXmNotaDpec = ComercialNFEUtils.preencheNameSpace( strXmNotaDpec, "<infDPEC xmlns=\"\"", "<infDPEC" );

		strXmNotaDpec = ComercialNFEUtils.ajustaCaracteres( strXmNotaDpec );

		strXmNotaDpec = ComercialNFEUtils.retiraQuebraLinha( strXmNotaDpec );

		return strXmNotaDpec;
	}

	private String montarXMLNFE( String versao, String nuLote, String corpoXMLNota ) throws Exception
	{
		Element enviNFEEl = new Element( "enviNFe", Constants.NAMESPACE );
		enviNFEEl.setAttribute( "versao", versao );

		Element idLoteEl = new Element( "idLote", Constants.NAMESPACE );
		idLoteEl.addContent( nuLote );
		enviNFEEl.addContent( idLoteEl );

		// The body is added as text, not parsed, and JDOM escapes markup characters in text when
		// writing.
		enviNFEEl.addContent( corpoXMLNota );

		String strXmNota = XMLUtils.elementToString( enviNFEEl, "UTF-8" );

		// The NFe element's empty default namespace is replaced with the portal namespace used by
		// enviNFe.
		strXmNota = ComercialNFEUtils.preencheNameSpace( strXmNota, "<NFe xmlns=\"\">",
				"<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">" );

		// The character adjustment runs before line breaks are removed, in the same order as in
		// montarXMLDpec.
		strXmNota = ComercialNFEUtils.ajustaCaracteres( strXmNota );

		strXmNota = ComercialNFEUtils.retiraQuebraLinha( strXmNota );


		return strXmNota;
	}

}
