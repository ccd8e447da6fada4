package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.io.CharArrayReader;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;

public class ServicosNFeHelper2 extends DocumentoEletronicoHelper
{
	public interface EventosNFe 
	{
		public static final BigDecimal CARTA_CORREACAO = new BigDecimal(110110);
		public static final BigDecimal CANCELAMENTO = new BigDecimal(110111);
		public static final BigDecimal EPEC = new BigDecimal(110140);
	}

	private final static String MSG_FOMATO_PARAM_SERIE_SCAN = "O valor esperado é xxx=yyy. Onde: "
		+ "xxx é a série da nota e yyy a série da nota para SCAN.";
	private final static String MSG_FOMATO_VERSION_NFE_UF = "O valor esperado é xx=y.yy. Onde: "
		+ "xx é a UF do parceiro e y.yy é a versão da nf-e para consulta de cadastro.";

	private final static String SERVICO_SCAN = "3";
	
	public static final String CLIENT_ID_NFE_ACIMA_TOLERANCIA = "br.com.meldaria.mgecom.cancelamento.nfeAcimaTolerancia";
	
	public final static String JAPESESSION_INTERROMPE_PROCESSAMENTO_ENVIO_LOTE = "nfe.para.processamento.apos.envio.lote";

	public final static int REJEICAO_AUSENCIA_TROCO = 866;
	public final static String MSG_REJEICAO_AUSENCIA_TROCO = "Rejeicao: Ausencia de troco quando o valor dos pagamentos informados for maior que o total da nota"; 
	public final static String MSG_REJEICAO_SEM_MOTIVO = "Não foi retornado pela SEFAZ o motivo da rejeição do documento, contudo o código da rejeição retornado foi:";

	/**
	 * Kept as mirror images of each other and filled only by carregaSeriesScan.
	 */
	private Map<String, String> sefazPorScan;
	private Map<String, String> scanPorSefaz;
	
	//Formas de pesquisa disponíveis, por CNPJ, CPF, Inscrição Estadual
	public enum TipoConsulta
	{
		CNPJ,CPF,IE
	}
	
	private String estadosEnviaDPEC = null;
	private String paramUFsOmitemV160b = null;
	private final List<DocumentoEletronico> notasEnviadasDpec = new ArrayList<DocumentoEletronico>();

	private static final String XML_ROOT_TAG_NAME = "nfeProc";
	private static final String XML_PROTOCOL_TAG_NAME = "protNFe";
	private static final String NOME_INSTANCIA_ARQUIVOS_XML = "ArquivoNFe";
	private static final String NOME_COLUNA_TIPO_EMISSAO = "TPEMISNFE";
	private final static String VERSAO_DEFAULT_NFE_CONS_CAD = "2.00";
	private DateFormat hhmmss = new SimpleDateFormat("HHmmss");
	private Map<BigDecimal, String> qrCodePorNota;
	private boolean isGerandoLote;
	private Set<String> paramListUFNFeAssincrona = new HashSet<String>();
	private List<BigDecimal> listNotasPendentesAutorizacao = new ArrayList<BigDecimal>();
	private boolean paramRecalcVencAntesAprovar;
 	private boolean geracaoAutomatica;
	private boolean hasValorLiquidoItemNfe;
	private int cStatusInutilizacao;
	
	public static ServicosNFeHelper2 build() throws Exception
	{
		ServicosNFeHelper2 helper = new ServicosNFeHelper2();
		helper.dwfFacade = EntityFacadeFactory.getDWFFacade();
		// The parameter must be present, since unboxing it with intValue would fail on null. Any
		// non-zero value turns basic validation on.
		BigDecimal i = (BigDecimal) MGECoreParameter.getParameter("mge.comercial.nfe.validacao.basica");
		helper.aplicarValidacaoBasica = (i.intValue() != 0);
		helper.carregaSeriesScan();

		helper.versionId = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("sankhyaw.core.version"));
		// A missing or empty version parameter falls back to "1.0" before being normalized.
		if (helper.versionId == null)
		{
			helper.versionId = "1.0";
		}
		helper.versionId = ComercialNFEUtils.modificaStrVersao(helper.versionId);

		helper.topPendenteDeRetorno = ((BigDecimal) MGECoreParameter.getParameter("top.nfe.pendente.retorno")).intValue();
		helper.estadosEnviaDPEC = StringUtils.getNullAsEmpty( (String) MGECoreParameter.getParameter("ufs.envia.dpec"));
		helper.paramUFsOmitemV160b = StringUtils.getNullAsEmpty((String) MGECoreParameter.getParameter("com.ufs.omite.v160b.nfe"));

		
		String strParamRemoverLogo = (String) new MGECoreParameter().getParameter("REMOVLOGOSNKNFE", 4, 0);
		// Only the exact value "S" removes the logo; any other value keeps the default.
		if(strParamRemoverLogo != null && "S".equals(strParamRemoverLogo)){
			helper.paramRemoverLogoMeldariaEmail = true;
		}
		
		String ufsAssinc = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("mgecom.lista.uf.nfe.async"));
		if (ufsAssinc != null)
		{
			// The list is comma separated and case-insensitive, so " sp,rj " becomes SP and RJ. An
			// empty entry such as in "SP,,RJ" adds an empty string to the set.
			String[] vs = ufsAssinc.split(",");
			for (String uf : vs){
				helper.paramListUFNFeAssincrona.add(uf.toUpperCase().trim());
			}
		}		
		
		helper.paramRecalcVencAntesAprovar = MGECoreParameter.getParameterAsBoolean("mgecom.recalcular.vencimento.de.parcelas.vencidas.antes.da.aprovacao");
		
		return helper;
	}

	@Override
	protected Map<String, String> buildParams(Empresa empresa)
	{
		Map<String, String> params = new HashMap<String, String>();

		params.put("xmlAssinado", "true");
		params.put("uf", empresa.uf);
		params.put("cnpj", empresa.cgc);
		params.put("tipoAmbiente", empresa.ambiente);
		params.put("opcaoEnvio", "1");

		try
		{
			// Parâmetro opcional: sua ausência não impede a geração da nota.
			params.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));		
		} catch (Exception e) {
		}
		
		return params;
	}

	/**
	 * NFe - Filtra e retorna somente as notas passadas que estejam CONFIRMADAS
	 *
	 * @return lista com as notas passadas que estejam CONFIRMADAS
	 * @throws Exception
	 */
	public static List<BigDecimal> apenasNotasConfirmadasNFe(List<BigDecimal> notasRemessas) throws Exception
	{
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper finder = new FinderWrapper("CabecalhoNota",
				" $IN{this.NUNOTA}IN$ inCollection[0] AND this.STATUSNOTA = 'L'",
				new Object[] { notasRemessas });

		Collection<DynamicVO> notasRemessasCol = dwfFacade.findByDynamicFinderAsVO(finder);
		List<BigDecimal> result = new ArrayList<BigDecimal>();
		for (DynamicVO notaRemessaVO : notasRemessasCol)
		{
			// The query already keeps only confirmed notes (STATUSNOTA 'L'); this drops those that
			// are not NF-e. The result follows the finder's order, not the input's.
			if (!ComercialUtils.ehNFE(notaRemessaVO)) 
				continue;
			
			result.add(notaRemessaVO.asBigDecimal("NUNOTA"));
		}

		return result;
	}

	/**
	 * Returns -1 for a null or empty collection, 2 when every company of the notes is on 401 or
	 * later, and 1 otherwise. This includes the case where the finder returns no company at all.
	 */
	public static int resolveVersoesNFe(final Collection<BigDecimal> numerosNotas) throws Exception
	{
		int versao = -1;
		int empresasNaVersao2 = 0;
		int empresasNaVersao1 = 0;
		
		if (numerosNotas == null || numerosNotas.isEmpty())
		{
			return versao;
		}
	
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper finderEmpresa = new FinderWrapper("Empresa", 
			"this.CODEMP IN (SELECT DISTINCT CODEMP FROM TGFCAB CAB WHERE $IN{CAB.NUNOTA}IN$ inCollection[0])");
		finderEmpresa.setFinderArguments(new Object[] {numerosNotas});
		Collection<DynamicVO> empresas = dwfFacade.findByDynamicFinderAsVO(finderEmpresa);
		
		for (DynamicVO empresaVO : empresas)
		{
			// Companies at VERSAONFE 401 or above count toward version 2, all others toward
			// version 1; a batch may not mix the two.
			if (empresaVO.asInt("EmpresaFinanceiro.VERSAONFE") >= 401)
			{
				empresasNaVersao2++;
			}
			else
			{
				empresasNaVersao1++;
			}
		}
		
		// Mixed versions cannot go out in one batch, so this fails before any version is chosen.
		if (empresasNaVersao2 > 0 && empresasNaVersao1 > 0)
		{
			throw (Exception) SKError.registry(
					TSLevel.ERROR,
					"CORE_E04871",
					new Exception("Existem empresas no lote que usam versões diferentes da NF-e.\n"
						+ "Por favor, configure todas as empresas para utilizar a versão corrente da NF-e"));
		}

		if (empresasNaVersao2 > 0) 			
		{
			versao = 2;
		} 
		else
		{
			versao = 1;
		}

		return versao;
	}

	private void carregarXmlNota(DynamicVO notaVO, DocumentoEletronico nfe) throws Exception
	{
		DynamicVO arquivoNfeVO = notaVO.asDymamicVO(getInstanceNameArquivosXML());

		// A missing file record, a null XML or a zero-length XML all raise the same error.
		if ((arquivoNfeVO == null) || (arquivoNfeVO.asClob("XML") == null) || (arquivoNfeVO.asClob("XML").length <= 0))
		{
			throw (IllegalStateException) SKError.registry(
					TSLevel.ERROR,
					"CORE_E04872",
					new IllegalStateException("Não foi encontrado XML para a nota " + nfe.numeroUnico)
			);
		}
		else
		{
			Document nfeDoc = xmlIn.build(new CharArrayReader(arquivoNfeVO.asClob("XML")));
			// Detached so the element has no parent and can later be added to another JDOM tree.
			nfe.xml = nfeDoc.detachRootElement();
			nfe.xmlAssinado = true;
			nfe.urlQRCode = StringUtils.getEmptyAsNull(arquivoNfeVO.asString("QRCODE"));
		}
	}

	private void salvarXmlAutorizado(DocumentoEletronico docEletronico, Element xmlNota, Empresa empresa) throws Exception,
			PersistenceException
	{
		PersistentLocalEntity arquivoNFeEntity = dwfFacade.findEntityByPrimaryKey(getInstanceNameArquivosXML(), docEletronico.numeroUnico);
		DynamicVO arquivoNFeVO = (DynamicVO) arquivoNFeEntity.getValueObject();

		Element protNFe = new Element(getProtocoloTagName(), getNamespace());
		XMLUtils.setAttibuteValue(protNFe, "versao", getTagVersao(getProtocoloTagName(), docEletronico.codModDoc, empresa));
		// JDOM refuses to add an element that still has a parent, so the note element is detached
		// before going under protNFe.
		xmlNota.detach();
		protNFe.addContent(xmlNota);

		// Salva nota autorizada - Protocolo de autorização da concessão de uso da NF-e
		String protocoloXml = xmlOut.outputString(xmlNota);
		protocoloXml = protocoloXml.replaceAll("(_&CR&_)|(_&LF&_)", System.getProperty("line.separator")); // troca os marcadores por quebra de linha
		arquivoNFeVO.setProperty("XMLPROTAUTNOT", protocoloXml.toCharArray());

		Element nfeProc = new Element(getRootTagName());
		XMLUtils.setAttibuteValue(nfeProc, "versao", NFeUtils.getVersaoTag(getRootTagName(), docEletronico.codModDoc, empresa.versaoNFe));
		// Cloned so docEletronico.xml stays parentless and unchanged after being placed in
		// nfeProc.
		nfeProc.addContent((Element) docEletronico.xml.clone());
		nfeProc.addContent(protNFe);

		// Aplica o namespace em toda a nfeProc.
		XMLUtils.setNamespaceRecursively(nfeProc, this.getNamespace());

		// Salva o XML de envio ao cliente
		String xmlEnvio = xmlOut.outputString(nfeProc);
		xmlEnvio = xmlEnvio.replaceAll("(_&CR&_)|(_&LF&_)", System.getProperty("line.separator")); // troca os marcadores por quebra de linha

		Map<String, String> params = buildParams(empresa);
		addCustomParams(params, docEletronico.codModDoc, empresa.versaoNFe);

		arquivoNFeVO.setProperty("XMLENVCLI", xmlEnvio.toCharArray());

		arquivoNFeEntity.setValueObject((EntityVO) arquivoNFeVO);
	}

	public Element buildXmlCartaCorrecao(final BigDecimal nuNota) throws Exception
	{
		JapeSession.SessionHandle hnd = JapeSession.open();
		try
		{
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			
			// Picks only the latest sequence of the correction-letter event. The note number and
			// event code are bound twice because the subquery repeats both conditions.
			FinderWrapper finder = new FinderWrapper("EventoNotaFiscalEletronica", "this.NUNOTA = ? AND this.CODEVENTO = ? AND this.SEQEVENTO = (SELECT MAX(SEQEVENTO) FROM TGFENFE E WHERE E.NUNOTA = ? AND E.CODEVENTO = ?)", new Object[] {nuNota, EventosNFe.CARTA_CORREACAO, nuNota, EventosNFe.CARTA_CORREACAO});
			Collection<DynamicVO> eventoNfeCol = dwfFacade.findByDynamicFinderAsVO(finder);
			DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
			DynamicVO empresaVo = (DynamicVO) cabVO.getProperty("Empresa");
			
			// No correction event, or an empty correction text, yields null rather than an error.
			if (eventoNfeCol.isEmpty())
			{
				return null;
			}
			
			DynamicVO eventoVO = eventoNfeCol.iterator().next();
			char[] c = eventoVO.asClob("TEXTOCORRECAO");

			if (c == null || c.length <= 0) 
			{
				return null;
			}

			String textoCorrecao = new String(c);

			EventoCartaCorrecaoNFe eventoNFe = new EventoCartaCorrecaoNFe();
			eventoNFe.empresa = new Empresa(empresaVo);
			eventoNFe.chaveNfe = cabVO.asString("CHAVENFE");
			
			Element cartaElement = eventoNFe.gerarXmlEnvioEvento(textoCorrecao, cabVO.asString("NUMPROTOC"));
			return cartaElement;
		}
		finally
		{
			// Runs on the null returns as well, so the session opened above is always closed.
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Private so that instances come only from build(), which loads the parameters and series
	 * maps.
	 */
	private ServicosNFeHelper2()
	{
		sefazPorScan = new HashMap<String, String>();
		scanPorSefaz = new HashMap<String, String>();
	}

	/**
	 * Carrega o mapeamento de séries SEFAZ e séries SCAN.
	 * 
	 * @throws Exception.
	 */
	private void carregaSeriesScan() throws Exception
	{
		String paramSerie = (String) MGECoreParameter.getParameter("series.nfe.scan");
		Collection<String> mapSeriesScan = StringUtils.getLines(paramSerie);
		for (String entry : mapSeriesScan)
		{
			// Each line must look like "1=900". That maps SEFAZ series "1" to SCAN series "900" in
			// scanPorSefaz, and back in sefazPorScan. Text after a second "=" is ignored.
			String[] sefazScan = entry.split("=");
			if (sefazScan.length < 2)
			{
				throw (Exception) SKError.registry(
						TSLevel.ERROR,
						"CORE_E04873",
						new Exception("Parâmetro para mapeamento de série para SCAN com formato inválido.\n"
							+ "Conteúdo do parâmetro: " + paramSerie + "\n" + MSG_FOMATO_PARAM_SERIE_SCAN));
			}

			// A repeated series on a later line overwrites the earlier mapping in that direction.
			scanPorSefaz.put(sefazScan[0], sefazScan[1]);
			sefazPorScan.put(sefazScan[1], sefazScan[0]);
		}
	}
	
	public void adicionaContingencias(final Map<BigDecimal, String> contingenciasPorEmpresa)
	{
		// Later calls overwrite earlier contingencies for the same company key.
		contingenciasSelecionadasPeloUsuario.putAll(contingenciasPorEmpresa);
	}

	@Override
	protected int carregaLotes() throws Exception
	{
		int lotesCarregados = 0;

		for (Empresa empresa : empresas)
		{
			for (DocumentoEletronicoHelper.ModeloDocumento modeloDocumento : empresa.modelosDocumento.values())
			{
				// Agrupa as notas do modelo por número de lote
				Map<BigDecimal, LoteNFe> lotesProcessados = new HashMap<BigDecimal, LoteNFe>();

				// Para saber quantos lotes foram criados, precisamos processar e agrupar as notas
				for (DocumentoEletronico docEletronico : modeloDocumento.notas)
				{
					// Notes without a lot are flagged not to be sent and add nothing to the
					// returned count.
					if (docEletronico.numeroLote == null)
					{
						// Nota não vinculada a lote
						docEletronico.enviar = false;
					}
					else
					{
						LoteNFe loteNFe = lotesProcessados.get(docEletronico.numeroLote);

						// Cabeçalho da nota, usado para ler o tipo de emissão
						DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO(
								"CabecalhoNota", 
								docEletronico.numeroUnico);
												
						// The first note seen for a lot fixes the lot's emission type (TPEMISNFE).
						// Every later note of that lot must match it or the whole load fails.
						if (loteNFe == null)
						{
							DynamicVO loteVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO(
									"LoteNotaFiscalEletronica", 
									docEletronico.numeroLote);

							loteNFe = new LoteNFe(loteVO, docEletronico.codModDoc);
							lotesProcessados.put(loteNFe.numeroLote, loteNFe);
							modeloDocumento.lotes.add(loteNFe);
							loteNFe.opcaoEnvio = cabVO.asInt(getColumnNameTipoEmissao());
							lotesCarregados++;							
						}
						else
						{
							if (cabVO.asInt(getColumnNameTipoEmissao()) != loteNFe.opcaoEnvio)
							{
								throw (Exception) SKError.registry(
										TSLevel.ERROR,
										"CORE_E04874",
										new Exception("Notas do mesmo lote (" + docEletronico.numeroLote
											+ ") com tipos de emissão diferentes, verifique."));
							}
						}

						loteNFe.notas.add(docEletronico);
					}
				}
			}
		}

		return lotesCarregados;
	}
	
	@Override
	protected void processarCompensacao() throws Exception
	{
		processarCompensacoes();		
	}
}
