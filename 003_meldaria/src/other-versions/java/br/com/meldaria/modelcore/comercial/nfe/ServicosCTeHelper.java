/*
 * Drives CT-e emission for CabecalhoNota records: notes are grouped by company and document model,
 * each model gets an emission type (normal, SVC, EPEC or FSDA), and the XML is built, validated,
 * numbered, signed and sent through the SanNFe singleton, with the replies written back to the
 * note and its ArquivoCTe row. Inherited fields such as empresas, respostaServico and
 * protocolosPorChave carry state between steps, so gerarLotes calls them in a fixed order after
 * carregaEmpresasAgrupandoNotas. Inner EventoCTe subclasses send correction, cancellation and EPEC
 * events. Other entry points query status, void numbers, mark contingencies, print the DACTE and
 * e-mail XML.
 */
package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.exception.InternetNotConnectedException;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ServicosNFeHelper;
import br.com.meldaria.nfe.exception.InvalidXMLException;
import br.com.meldaria.nfe.exception.SanNFeException;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import java.util.List;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.util.Constants;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.ExceptionIterator;
import java.text.ParseException;
import java.util.ArrayList;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.modelcore.util.NumeracaoNotaHelper;
import com.meldaria.util.ZipUtils;
import java.io.CharArrayReader;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import br.com.meldaria.modelcore.comercial.centrais.NotaRemessaHelper;
import br.com.meldaria.modelcore.comercial.centrais.ValidadorNotaRemessa;
import br.com.meldaria.modelcore.util.LockTableUtils;
import br.com.meldaria.nfe.exception.IlegalUfException;
import br.com.meldaria.modelcore.comercial.BoletoHelper;
import com.meldaria.util.CustomByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.SASUtil;
import br.com.meldaria.nfe.AssinadorNFe;
import java.util.Date;
import javax.ejb.FinderException;
import com.meldaria.util.XMLUtils.SimpleXPath;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.core.JapeSession.TXBlock;
import java.text.DateFormat;

/**
 * Serviços do CT-e: consulta de status, carga das empresas e suas notas,
 * e impressão do DACTE com tratamento de contingência.
 */
public class ServicosCTeHelper extends DocumentoEletronicoHelper {

	/**
	 * Layout version exposed to callers; the builders below write the same 2.00 value either as a
	 * literal or through getTagVersao and the CTeUtils.getVersaoTag defaults.
	 */
	public static final String VERSAO_CTE = "2.00";

	/**
	 * Root tag, protocol tag and XML-archive entity names; getRootTagName, getProtocoloTagName and
	 * getInstanceNameArquivosXML return these same values as literals, so a rename has to touch
	 * both places.
	 */
	private static final String XML_ROOT_TAG_NAME = "cteProc";
	private static final String XML_PROTOCOL_TAG_NAME = "protCTe";
	private static final String NOME_INSTANCIA_ARQUIVOS_XML = "ArquivoCTe";

	/**
	 * Header column holding the note's emission type; most checks in this class compare it with 1,
	 * 4 (EPEC), 5 (FSDA), or 7 and 8 (SVC).
	 */
	private static final String NOME_COLUNA_TIPO_EMISSAO = "TPEMISCTE";
	/**
	 * One note per EPEC lot; gerarLotesEpec applies this limit with a literal 1 rather than
	 * reading the constant.
	 */
	private static final int NRO_NOTAS_LOTE_EPEC_CTE = 1;
	/**
	 * Document model codes accepted by consultaStatusServico; any other model makes it throw
	 * before a request is built.
	 */
	public static final int COD_MODELO_DOCUMENTO_CT_RODOVIARIO_CARGAS = 8;
	public static final int COD_MODELO_DOCUMENTO_CT_RODOVIARIO_ELETRONICO = 57;


	/**
	 * Event type codes written into the event Id, the tpEvento tag and the CODEVE key of EventoCTe
	 * rows; getProcEventoCTeCancelamentoElem also compares tpEvento with the text of CANCELAMENTO.
	 */
	public static interface EventosCTe {
		public static final BigDecimal CARTA_CORREACAO = new BigDecimal("110110");
		public final static BigDecimal CANCELAMENTO = new BigDecimal("110111");
		public final static BigDecimal EPEC = new BigDecimal("110113");
		public final static BigDecimal REGISTROS_MULTIMODAL = new BigDecimal("110160");
	}

	/**
	 * Reads the configuration once per helper instance. The two BigDecimal parameters are unboxed
	 * directly, so if either is undefined construction fails with a NullPointerException before
	 * any note is touched.
	 */
	public ServicosCTeHelper() throws Exception {
		this.dwfFacade = EntityFacadeFactory.getDWFFacade();

		// Any nonzero value makes gerarLotes run validarXmlsNotas and
		// removeEmpresasSemNotasValidas; zero skips that validation entirely.
		BigDecimal validacaoXml = (BigDecimal) MGECoreParameter.getParameter("mge.comercial.nfe.validacao.basica");
		this.aplicarValidacaoBasica = validacaoXml.intValue() != 0;

		// An empty core version is treated as missing and replaced by 1.0, and whichever value
		// results is then normalized by modificaStrVersao.
		this.versionId = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("sankhyaw.core.version"));

		if (this.versionId == null) {
			this.versionId = "1.0";
		}
		this.versionId = ComercialNFEUtils.modificaStrVersao(this.versionId);

		// Operation type read by the inherited flow for notes still waiting for a return; unboxed
		// directly, so the parameter must exist.
		this.topPendenteDeRetorno = ((BigDecimal) MGECoreParameter.getParameter("top.nfe.pendente.retorno")).intValue();

		// Only the exact string S sets the flag; null or any other value keeps the default, so the
		// branded footer is still appended to outgoing e-mails.
		String strParamRemoverLogo = (String) new MGECoreParameter().getParameter("REMOVLOGOSNKNFE",4,0);

		if(strParamRemoverLogo != null && "S".equals(strParamRemoverLogo))
			paramRemoverLogoMeldariaEmail = true;
	}

	/**
	 * Answers a service-status request for the note's company and emission type. The company is
	 * appended to empresas without clearing it, and the reply is left in respostaServico for
	 * montaRetornoConsulta to format into relatorioServicos.
	 */
	@Override
	public void consultarStatusDoServico(BigDecimal nuNota) throws Exception {
		DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
		Empresa empresa = new Empresa(notaVO.asDymamicVO("Empresa"));
		empresas.add(empresa);

		int tpEmissaoNota =  "0-4-5".indexOf(String.valueOf(notaVO.asInt(NOME_COLUNA_TIPO_EMISSAO))) >= 0 ? 1 : notaVO.asInt(NOME_COLUNA_TIPO_EMISSAO); // Tipos de emissão 0, 4 e 5 consultam o status do serviço como emissão normal (1).

		// The model code comes from the note's operation type; consultaStatusServico sends the
		// mapped emission type as opcaoEnvio and throws for models other than 8 and 57.
		consultaStatusServico(empresa, tpEmissaoNota, notaVO.asInt("TipoOperacao.CODMODDOC"));
		montaRetornoConsulta(respostaServico, "consultarStatusDoServico", relatorioServicos, tpEmissaoNota);
	}

	/**
	 * Builds a consStatServCte request, sends it through cteStatusServicoCT and returns the
	 * numeric cStat of the reply, which also stays in respostaServico. resolveTiposEmissao and
	 * determinaContingencia compare this return with 107: a company asked with servico 1 whose
	 * reply carries cStat 107 gets emission type 1.
	 */
	private int consultaStatusServico(Empresa empresa, int servico, int codModDoc) throws Exception {

		if ((codModDoc == ServicosCTeHelper.COD_MODELO_DOCUMENTO_CT_RODOVIARIO_CARGAS) || (codModDoc == ServicosCTeHelper.COD_MODELO_DOCUMENTO_CT_RODOVIARIO_ELETRONICO)) {
			Element consStatServ = new Element("consStatServCte");
			XMLUtils.setAttibuteValue(consStatServ, "versao", empresa.VERSAO_CTE);

			XMLUtils.addContentElement(consStatServ, "tpAmb", empresa.ambienteCTe);
			XMLUtils.addContentElement(consStatServ, "xServ", "STATUS");

			// Gateway parameters; opcaoEnvio carries the emission type chosen by the caller as
			// text, for example 1 for normal emission or the SVC type when determinaContingencia
			// probes SVC.
			Map<String, String> params = new HashMap();
			params.put("uf", empresa.uf);
			params.put("cnpj", empresa.cgc);
			params.put("tipoAmbiente", empresa.ambienteCTe);
			params.put("opcaoEnvio", String.valueOf(servico));
		
			// The namespace is applied after every child has been added, because
			// setNamespaceRecursively only rewrites elements already in the tree.
			XMLUtils.setNamespaceRecursively(consStatServ, ConstantsCTe.NAMESPACE_CTE);
			respostaServico = SanNFe.getInstance().cteStatusServicoCT(new Document(consStatServ), params);
			
			// cStat is read in the CT-e namespace; a reply without it ends in a
			// NullPointerException when its text is read below.
			Element cStat = respostaServico.getElement().getChild("cStat", ConstantsCTe.NAMESPACE_CTE);
			// When the reply carries dhRecbto, the per-UF clock keyed cte_ plus the UF is moved to
			// that instant and zone; EventoCTe.gerarXmlEnvioEvento later reads the same key to
			// stamp dhEvento.
			Element dhRecebElement = XMLUtils.SimpleXPath.selectSingleNode(respostaServico.getElement(), ".//dhRecbto");
			if(dhRecebElement != null) {
				NfeTimeZone.getInstance().updateUfTime("cte_" + empresa.uf, new Timestamp(formatDhRecebimento.parse(dhRecebElement.getText()).getTime()));
				NfeTimeZone.getInstance().updateUfTimeZone("cte_" + empresa.uf, dhRecebElement.getText());	
			}
			return Integer.valueOf(cStat.getText());
		} else {
			throw new Exception(new StringBuilder("Tipo de Documento '").append(codModDoc).append("' não suportado.").toString());
		}		
	}
	
	/**
	 * Loads the selected notes into empresas, one Empresa per company owning at least one of them,
	 * each holding the CT-e notes that pass the filters. Companies not enabled for CT-e and notes
	 * without items abort the whole load with an exception, while notes whose operation type is
	 * not CT-e are skipped silently.
	 */
	@Override
	protected void carregaEmpresasAgrupandoNotas(Collection<BigDecimal> numerosNotas, String filtroStatusDocEletronico, int ignoredCodModDoc) throws Exception {
		// Null or empty input is rejected before any query, so empresas keeps whatever it held.
		if ((numerosNotas == null) || (numerosNotas.isEmpty())) {
			throw new IllegalArgumentException("Não há notas selecionadas!");
		}

		// Finds the companies owning any selected note; inCollection[0] is bound to the whole note
		// collection by setFinderArguments below.
		FinderWrapper finderEmpresa = new FinderWrapper("Empresa", 
				"this.CODEMP IN " +
				"(SELECT DISTINCT CODEMP FROM TGFCAB CAB " +
					"WHERE CAB.NUNOTA inCollection[0])");
		finderEmpresa.setFinderArguments(new Object[] { numerosNotas });
		Collection<DynamicVO> empresasVOs = dwfFacade.findByDynamicFinderAsVO(finderEmpresa);
		// Cleared only after the company query succeeds; from here on empresas describes this call
		// alone, and an exception below leaves it holding the companies processed so far.
		empresas.clear();
		for (DynamicVO empresaVO : empresasVOs) {
			// The first company failing ehCTeNaEmpresa stops the load; companies already added
			// remain in empresas.
			if (!(CTeUtils.ehCTeNaEmpresa(empresaVO))) {
				throw new Exception(new StringBuilder("A empresa ")
					.append(empresaVO.asBigDecimal("CODEMP"))
					.append(" - ").append(empresaVO.asString("NOMEFANTASIA"))
					.append(" não está configurada como emissora de NF-e!").toString());
			}
			Empresa empresa = new Empresa(empresaVO);

			// Notes are fetched per company so each Empresa only receives its own notes from the
			// selection.
			FinderWrapper finderNotas = new FinderWrapper("CabecalhoNota", "this.NUNOTA inCollection[0] AND this.CODEMP = ?");
			finderNotas.setFinderArguments(new Object[] { numerosNotas, empresa.codigo });
			Collection<DynamicVO> notas = dwfFacade.findByDynamicFinderAsVO(finderNotas);
			for (DynamicVO notaVO : notas) {
				// A note without ItemNota rows throws and aborts the remaining companies as well.
				if (notaVO.asCollection("ItemNota").isEmpty()) {
					throw new Exception(new StringBuilder().append("A nota ").append(notaVO.asBigDecimal("NUNOTA")).append(" deve possuir itens!").toString());

				}
				DynamicVO topVO = notaVO.asDymamicVO("TipoOperacao");
				if (CTeUtils.ehCTeNaTop(topVO)) {
					ConhecimentoDeTransporteEletronico cte = new ConhecimentoDeTransporteEletronico(notaVO);

					// A zero or negative ignoredCodModDoc disables this check; a note whose model
					// matches it gets a warning and is left out.
					if ((ignoredCodModDoc > 0) && (ignoredCodModDoc == topVO.asInt("CODMODDOC"))) {
						relatorioServicos.addAviso(cte.numeroUnico, new StringBuilder("Não é possivel carregar a nota. Modelo de documento '").append(ignoredCodModDoc).append("' inválido").append(" para essa operação.").toString());
						continue;
					}

					// With an explicit filter only notes whose status text occurs in the filter
					// string are kept; for a filter A-R, statuses A and R are loaded while a null
					// status is left out.
					if (filtroStatusDocEletronico != null) {
						if ((cte.status != null) && (filtroStatusDocEletronico.indexOf(cte.status) > -1))
							empresa.addNota(cte);
						continue;
					}

					// Without an explicit filter the inherited filtroStatus works the other way
					// round: a null status, or one not found in filtroStatus, is loaded.
					if (((cte.status == null) || (filtroStatus.indexOf(cte.status) < 0))) {
						empresa.addNota(cte);
					}
				}
			}

			// The company is added even when none of its notes passed the filters.
			empresas.add(empresa);
		}
	}
	/**
	 * Queries the authorization status of one note by its CT-e key. Returns null after adding a
	 * warning when the note has no key; otherwise returns the reply element kept in
	 * respostaServico once montaRetornoConsulta has reported it.
	 */
	@Override
	public Element consultarStatusDaNota(BigDecimal nuNota) throws Exception {
		// Loading a single existing note leaves one company in empresas, its issuer, which the
		// next line takes.
		carregaEmpresasAgrupandoNotas(Arrays.asList(new BigDecimal[] { nuNota }));
		Empresa empresa = (Empresa) empresas.iterator().next();
		DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
		String chave = notaVO.asString("CHAVECTE");
		// The stored emission type is passed unchanged to montaRetornoConsulta, unlike
		// consultarStatusDoServico, which maps 0, 4 and 5 to 1.
		int tipoEmissao = notaVO.asInt(NOME_COLUNA_TIPO_EMISSAO);

		if (StringUtils.getEmptyAsNull(chave) == null) {
			relatorioServicos.addAviso(nuNota, new StringBuilder("A nota ").append(nuNota).append(" não tem chavecte.").toString());
			return null;
		}
		try {			
			consultarStatusNotaPelaChave(empresa, nuNota);
			montaRetornoConsulta(respostaServico, "consultarStatusDaNota", relatorioServicos, tipoEmissao);
		} catch (InternetNotConnectedException ince) {
			throw new Exception("Não foi possível obter conexão com a internet");
		}

		return respostaServico.getElement();
	}

	/**
	 * Prints the DACTE for the given notes inside one transaction. selecaoImprimeDacte removes
	 * ineligible entries through Iterator.remove, so the collection must support removal; a
	 * fixed-size list from Arrays.asList throws UnsupportedOperationException as soon as a note is
	 * rejected.
	 */
	public void imprimirDacte(Collection<BigDecimal> notas) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			// Runs before the transaction so rejected notes only produce warnings and never reach
			// the printing loop.
			selecaoImprimeDacte(notas);
			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {

					// One ImpressaoNotaHelpper accumulates every print request, so the pending
					// prints can be reported once after the loop.
					ImpressaoNotaHelpper impressaoNotaHelper = new ImpressaoNotaHelpper();
					for (BigDecimal numeroNota : notas) {						
						impressaoNotaHelper.inicializaNota(numeroNota);
						impressaoNotaHelper.validacoesImpressaoNota();
						// The check below compares the character at index 34 with 5, so a
						// non-empty key is expected to have at least 35 characters.
						String chaveCTe = impressaoNotaHelper.getCabVO().asString("CHAVECTE");
					// Nota em contingência FSDA (5) cuja chave ainda não indica FSDA: gera e salva o XML de contingência antes de imprimir
					if (impressaoNotaHelper.getCabVO()!=null &&
							impressaoNotaHelper.getCabVO().asInt(NOME_COLUNA_TIPO_EMISSAO) == 5 &&
							(StringUtils.isEmpty(chaveCTe) ||
									(!StringUtils.isEmpty(chaveCTe) && chaveCTe.charAt(34)!='5'))) {
							// Reloads empresas with only this note's company and this note, so the
							// forced emission type, the contingency and the saved XML below
							// concern this note alone.
							carregaEmpresasAgrupandoNotas(Arrays.asList(new BigDecimal[] { numeroNota }));
							for (Empresa empresa : empresas) {
								for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
									// Forcing 5 before gerarXmlNotas(true) keeps
									// resolveTiposEmissao from running, so no status query is made
									// and the key is built with emission type 5.
									modeloDocumento.tipoEmissao = 5;
									// Registers or reuses an open FSDA contingency for the company
									// and links the note to it when that contingency has no notes
									// yet.
									adicionaContingencia(empresa, modeloDocumento.notas, 5, "Contingencia FSDA em decorrencia de problemas tecnicos.");
								}
							}
							// Generates the XML with the emission type already fixed; for a
							// numbered note this also writes the new key and TPEMISCTE to the
							// header.
							gerarXmlNotas(true);
							// Replaces the ArquivoCTe row of each loaded note with the freshly
							// generated XML.
							salvarXmlNotasDacte();

							//Zera o NUNOTA do cabeçalho para que a nota seja recarregada
							impressaoNotaHelper.getCabVO().setProperty("NUNOTA", BigDecimal.ZERO);
							// Reinitializing after clearing NUNOTA makes the helper read the
							// header again, so the printout uses the key written during XML
							// generation.
							impressaoNotaHelper.inicializaNota(numeroNota);
						}
						impressaoNotaHelper.imprimirNota();
					}

					// Print requests are collected once, after every note has been handled.
					if (impressaoNotaHelper.hasImpressoesPendentes())
						relatorioServicos.addImpressoesSolicitadas(impressaoNotaHelper.getImpressoesSolicitadas());
				}
			});
			
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Filters the print selection in place: each note is checked in order and the first failing
	 * rule adds a warning and removes it. FSDA notes (type 5) are exempt from the CT-e status, key
	 * and protocol checks, EPEC notes (type 4) from the protocol check; a confirmed note with
	 * TPEMISCTE 5, no STATUSCTE and no key is kept, while the same note with TPEMISCTE 1 is
	 * dropped for lacking a status.
	 */
	private void selecaoImprimeDacte(Collection<BigDecimal> notas) throws Exception {
		if (notas.isEmpty()) {
			return;
		}
		Iterator<BigDecimal> ite = notas.iterator();
		while (ite.hasNext()) {
			BigDecimal nuNota = ite.next();
			// Loaded before the validation so every rule below reads the same snapshot of the
			// header.
			DynamicVO cteVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
			// validarNotaCTe receives NUNOTA as an int; a note rejected here gets the service
			// warning rather than a status message.
			if (!(ComercialNFEUtils.validarNotaCTe(nuNota.intValue()))) {
				relatorioServicos.addAviso(nuNota, "Serviço de 'Impressão do DACTE' não pode ser usado por essa nota.");
				ite.remove();
			} else if (!("L".equals(cteVO.asString("STATUSNOTA")))) {
				relatorioServicos.addAviso(nuNota, new StringBuilder("CT-e ").append(nuNota).append(" não confirmado. Ignorada na impressão").toString());
				ite.remove();
			} else if (StringUtils.isEmpty(cteVO.asString("STATUSCTE")) &&
						cteVO.asInt(NOME_COLUNA_TIPO_EMISSAO) != 5) {
				// Reached when STATUSCTE is empty and the note is not FSDA.
				relatorioServicos.addAviso(nuNota, new StringBuilder().append("Nota ").append(nuNota).append(" sem status CT-e. Ignorada na impressão").toString());
				ite.remove();
			} else if ("D".equals(cteVO.asString("STATUSCTE"))) {
				// Notes with STATUSCTE D are never printed.
				relatorioServicos.addAviso(nuNota, new StringBuilder("CT-e ").append(nuNota).append(" DENEGADO não pode ser impresso. Ignorada na impressão").toString());
				ite.remove();
			} else if (StringUtils.isEmpty(cteVO.asString("CHAVECTE")) && 
					cteVO.asInt(NOME_COLUNA_TIPO_EMISSAO) != 5) {
				// Reached when CHAVECTE is empty and the note is not FSDA.
				relatorioServicos.addAviso(nuNota, new StringBuilder("CT-e ").append(nuNota).append(" não possui a Chave da CT-e. Ignorada na impressão").toString());
				ite.remove();
			} else if ((cteVO.asInt(NOME_COLUNA_TIPO_EMISSAO) != 4) &&
						(cteVO.asInt(NOME_COLUNA_TIPO_EMISSAO) != 5) && 
						(StringUtils.isEmpty(cteVO.asString("NUMPROTOCCTE")))) {
				// Reached for notes in neither EPEC nor FSDA that lack NUMPROTOCCTE.
				relatorioServicos.addAviso(nuNota, new StringBuilder().append("Nota ").append(nuNota).append(" não possui o número do protocolo do processamento do lote da CTE. Ignorada na impressão").toString());
				ite.remove();
			}
		}
	}

	/**
	 * Voids a range of CT-e numbers: ranges that already have InutilizacaoNFE rows are refused, an
	 * inutCTe request is sent and, when the reply's cStat is 102, one InutilizacaoNFE row is
	 * created per number in the range the reply echoes. The company is appended to empresas and
	 * the reply stays in respostaServico for montaRetornoConsulta.
	 */
	@Override
	public void inutilizarNumeracao(ServicosNFeHelper.InutilizaNFE inutilizacaoNFE) throws Exception {

		DynamicVO empresaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[]{ inutilizacaoNFE.getCodEmp() });
		Empresa empresa = new Empresa(empresaVO);
		empresas.add(empresa);

		FinderWrapper finder = new FinderWrapper("InutilizacaoNFE", "this.NUMNOTA >= ? AND this.NUMNOTA <= ?  AND this.CODEMP = ? AND this.SERIENOTA = ? AND this.DTMOV = ? AND this.CODMODDOC = ?");
		finder.setFinderArguments(new Object[] { inutilizacaoNFE.getNuIni(), inutilizacaoNFE.getNuFin(), inutilizacaoNFE.getCodEmp(), inutilizacaoNFE.getSerieNota(), inutilizacaoNFE.getDataMov(), inutilizacaoNFE.getModelo() });
		Collection<?> notas = dwfFacade.findByDynamicFinder(finder);

		// Any existing row in the range with the same company, series, movement date and model
		// aborts before the service is contacted.
		if(!notas.isEmpty()) throw new Exception("No intervalo para inutilização já existem números de notas inutilizados!");

		// anoFormat is inherited; its output for the movement date fills the ano tag.
		String ano2digitos = anoFormat.format(inutilizacaoNFE.getDataMov()); 

		StringBuilder chaveInutilizacao = new StringBuilder();

		// The Id after the ID prefix concatenates the UF IBGE code, the CNPJ, the model, the
		// series and the first and last numbers, each number passed through stringZero with widths
		// 2, 2, 3, 9 and 9; for model 57, series 1 and range 10 to 12 the tail is
		// stringZero(57,2), stringZero(1,3), stringZero(10,9) and stringZero(12,9).
		chaveInutilizacao.append(StringUtils.stringZero(Integer.valueOf(empresaVO.asInt("Cidade.UnidadeFederativa.CODIBGE")),2));
		chaveInutilizacao.append(empresaVO.asString("CGC"));
		chaveInutilizacao.append(StringUtils.stringZero(inutilizacaoNFE.getModelo(),2));
		chaveInutilizacao.append(StringUtils.stringZero(inutilizacaoNFE.getSerieNota(),3));
		chaveInutilizacao.append(StringUtils.stringZero(inutilizacaoNFE.getNuIni(),9));
		chaveInutilizacao.append(StringUtils.stringZero(inutilizacaoNFE.getNuFin(),9));

		Element inutCTe = new Element("inutCTe");
		XMLUtils.setAttibuteValue(inutCTe, "versao", "2.00");

		Element infInut = new Element("infInut");
		XMLUtils.setAttibuteValue(infInut, "Id", new StringBuilder("ID").append(chaveInutilizacao.toString()).toString());
		XMLUtils.addContentElement(infInut, "tpAmb", empresaVO.asString("EmpresaFinanceiro.TPAMBCTE"));
		XMLUtils.addContentElement(infInut, "xServ", "INUTILIZAR");
		XMLUtils.addContentElement(infInut, "cUF", empresaVO.asInt("Cidade.UnidadeFederativa.CODIBGE"));
		XMLUtils.addContentElement(infInut, "ano", ano2digitos);
		XMLUtils.addContentElement(infInut, "CNPJ", empresaVO.asString("CGC"));
		XMLUtils.addContentElement(infInut, "mod", StringUtils.stringZero(inutilizacaoNFE.getModelo(),2));
		XMLUtils.addContentElement(infInut, "serie", inutilizacaoNFE.getSerieNota());
		XMLUtils.addContentElement(infInut, "nCTIni", String.valueOf(inutilizacaoNFE.getNuIni()));
		XMLUtils.addContentElement(infInut, "nCTFin", String.valueOf(inutilizacaoNFE.getNuFin()));
		XMLUtils.addContentElement(infInut, "xJust", String.valueOf(inutilizacaoNFE.getJustificativa()));

		inutCTe.addContent(infInut);
		XMLUtils.setNamespaceRecursively(inutCTe, ConstantsCTe.NAMESPACE_CTE);

		// Starts from the common parameters, forces emission type 1 and drops the xmlAssinado
		// entry that buildParams adds.
		Map<String, String> params = buildParams(empresa);

		int tipoEmissao = Integer.parseInt("1");

		params.put("opcaoEnvio", String.valueOf(tipoEmissao));
		params.remove("xmlAssinado");

		try {
			respostaServico = SanNFe.getInstance().cteInutilizacaoCT(new Document(inutCTe), params);

			// A reply without infInut records nothing and skips montaRetornoConsulta.
			Element infInutEl = respostaServico.getElement().getChild("infInut", ConstantsCTe.NAMESPACE_CTE);

			if(infInutEl != null) {
				Element cStatEl = infInutEl.getChild("cStat", ConstantsCTe.NAMESPACE_CTE);
				// cStat is required inside infInut; the remaining fields fall back to empty text
				// or zero when absent.
				int cStat = Integer.valueOf(cStatEl.getText());

				Element dhRecbtoNotaEl = infInutEl.getChild("dhRecbto", ConstantsCTe.NAMESPACE_CTE);
				String strDhRecbtoNota = "";
				Timestamp dhRecbtoNota = null;
				if (dhRecbtoNotaEl != null) {
					strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRecbtoNotaEl.getText());
					dhRecbtoNota = TimeUtils.buildTimestamp(strDhRecbtoNota);
				}

				Element nCTIniEl = infInutEl.getChild("nCTIni", ConstantsCTe.NAMESPACE_CTE);
				int nCTIni = 0;
				if (nCTIniEl != null) {
					nCTIni =  Integer.valueOf(nCTIniEl.getText());
				}

				Element nCTFinEl = infInutEl.getChild("nCTFin", ConstantsCTe.NAMESPACE_CTE);
				int nCTFin = 0;
				if (nCTFinEl != null) {
					nCTFin =  Integer.valueOf(nCTFinEl.getText());
				}

				Element nProtEl = infInutEl.getChild("nProt", ConstantsCTe.NAMESPACE_CTE);
				String nProt = "";
				if (nProtEl != null) {
					nProt = nProtEl.getText();
				}

				Element serieEl = infInutEl.getChild("serie", ConstantsCTe.NAMESPACE_CTE);
				String serie = "";
				if (serieEl != null) {
					serie = serieEl.getText();
				}

				Element modEl = infInutEl.getChild("mod", ConstantsCTe.NAMESPACE_CTE);
				int mod = 0;
				if (modEl != null) {
					mod =  Integer.valueOf(modEl.getText());
				}

				// Only cStat 102 persists the voiding: the loop is inclusive, so a reply echoing
				// 10 and 12 creates rows for 10, 11 and 12, each carrying the protocol, the
				// reception time and the company's CT-e environment.
				if(cStat == 102) {
					for(int notaInutilizada = nCTIni; notaInutilizada <= nCTFin; notaInutilizada++) {
						try {
							DynamicVO inutilizacaoNfeVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("InutilizacaoNFE");
							inutilizacaoNfeVO.setProperty("NUMNOTA", BigDecimal.valueOf(notaInutilizada));
							inutilizacaoNfeVO.setProperty("CODEMP", inutilizacaoNFE.getCodEmp());
							inutilizacaoNfeVO.setProperty("SERIENOTA", serie);
							inutilizacaoNfeVO.setProperty("CODMODDOC", BigDecimal.valueOf(mod));
							inutilizacaoNfeVO.setProperty("DTMOV", inutilizacaoNFE.getDataMov());
							inutilizacaoNfeVO.setProperty("MOTIVO", inutilizacaoNFE.getJustificativa());
							inutilizacaoNfeVO.setProperty("NUMPROTOC", nProt);
							inutilizacaoNfeVO.setProperty("DHPROTOC", dhRecbtoNota);
							// The CT-e environment is stored in the TPAMBNFE column of the voiding
							// row.
							inutilizacaoNfeVO.setProperty("TPAMBNFE", empresa.ambienteCTe);
							// A failure creating one row is caught inside the loop, so the
							// remaining numbers are still attempted.
							dwfFacade.createEntity("InutilizacaoNFE", (EntityVO)inutilizacaoNfeVO);
						} catch(Exception e) {
						}
					}
				}

				// The report is built for any reply containing infInut, whatever its cStat.
				montaRetornoConsulta(respostaServico, "gerarInutilizacaoDeNumeracaoCTE", relatorioServicos, tipoEmissao);
			}
		} catch (InternetNotConnectedException ince) {
			throw new Exception("Não foi possível obter conexão com a internet");

		} catch (InvalidXMLException ixmle) {
			// Messages containing cvc-, the prefix of XML Schema validation errors, are rethrown
			// as a plain Exception keeping the original cause; anything else is rethrown as it is.
			String erros = analisaErros(ixmle.getMessage());
			if (erros.indexOf("cvc-") > -1) {
				Exception ex = new Exception(erros);
				ex.initCause(ixmle.getCause());
				throw ex;
			} else {
				throw ixmle;
			}
		} catch (SanNFeException snfeex) {
			throw snfeex;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Marks confirmed notes without a key and not yet authorized for EPEC by setting TPEMISCTE to
	 * 4, inside one transaction on the shared japeSession; every other note only receives a
	 * warning explaining why. Nothing is sent to the service here.
	 */
	public void marcarEPEC(Collection<BigDecimal> numerosNotas) throws Exception {
		validarLicencaDeUso();

		try {
			japeSession = JapeSession.open();

			japeSession.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					for (BigDecimal numeroNota : numerosNotas) {
						PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", numeroNota);
						DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();

						// A note failing validarNotaCTe ends the loop, so the notes after it in
						// the collection are left untouched.
						if(!ComercialNFEUtils.validarNotaCTe(numeroNota.intValue())) {
							break;
						}

						// Branches are checked in order: for a note with an empty key and
						// STATUSNOTA other than L, neither the A branch nor the key branch applies
						// and the last warning reports it as unconfirmed.
						if (StringUtils.isEmpty(notaVO.asString("CHAVECTE")) && "L".equals(notaVO.asString("STATUSNOTA")) && !"A".equals(notaVO.asString("STATUSCTE"))) {
							notaVO.setProperty("TPEMISCTE", BigDecimal.valueOf(4L));

							notaEntity.setValueObject((EntityVO) notaVO);
						} else if ("A".equals(notaVO.asString("STATUSCTE"))) {
							relatorioServicos.addAviso(numeroNota, new StringBuilder("O CT-e ")
							.append(numeroNota)
							.append(" já foi aprovado e não pode ser marcado como EPEC.").toString());
						} else if (!StringUtils.isEmpty(notaVO.asString("CHAVECTE"))) {
							relatorioServicos.addAviso(numeroNota, new StringBuilder("O CT-e ")
							.append(numeroNota)
							.append(" já possui chave CT-e gerada e não pode ser marcado como EPEC.").toString());
						} else {
							relatorioServicos.addAviso(numeroNota, new StringBuilder("O CT-e ")
							.append(numeroNota)
							.append(" ainda não foi confirmado e não pode ser marcado como EPEC.").toString());
						}
					}
				}
			});
		} finally {
			JapeSession.close(japeSession);
		}
	}

	/**
	 * Clears TPEMISCTE on every note in the collection regardless of its CT-e status, stopping at
	 * the first note that fails validarNotaCTe.
	 */
	public void desmarcarEPEC(Collection<BigDecimal> numerosNotas) throws Exception {
		validarLicencaDeUso();

		try {
			japeSession = JapeSession.open();

			japeSession.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					for (BigDecimal numeroNota : numerosNotas) {
						PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", numeroNota);
						DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();

						if(!ComercialNFEUtils.validarNotaCTe(numeroNota.intValue())) {
							break;
						}

						notaVO.setProperty("TPEMISCTE", null);

						notaEntity.setValueObject((EntityVO) notaVO);
					}
				}
			});
		} finally {
			JapeSession.close(japeSession);
		}
	}

	/**
	 * Marks confirmed notes without a key whose STATUSCTE is empty or outside I, E, A, R and S for
	 * FSDA by writing TPEMISCTE 5; every other note gets a warning naming the reason, checked in
	 * the order of the branches below.
	 */
	public void marcarFSDA(Collection<BigDecimal> numerosNotas) throws Exception {
		validarLicencaDeUso();

		try {
			japeSession = JapeSession.open();

			japeSession.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					for (BigDecimal numeroNota : numerosNotas) {
						PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", numeroNota);
						DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();

						if(!ComercialNFEUtils.validarNotaCTe(numeroNota.intValue())) {
							break;
						}

						// The status test uses indexOf on the text I-E-A-R-S, so a single-letter
						// STATUSCTE such as V passes while A is rejected.
						if (StringUtils.isEmpty(notaVO.asString("CHAVECTE")) && "L".equals(notaVO.asString("STATUSNOTA"))
								&& (StringUtils.isEmpty(notaVO.asString("STATUSCTE")) || (!StringUtils.isEmpty(notaVO.asString("STATUSCTE")) && "I-E-A-R-S".indexOf(notaVO.asString("STATUSCTE")) < 0))) {
							// Reloads empresas from the whole collection each time a note
							// qualifies, then forces type 5 on every loaded model.
							carregaEmpresasAgrupandoNotas(numerosNotas);

							// Força a emissão FSDA em todos os modelos de documento carregados
							for (Empresa empresa : empresas) {
								for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
									modeloDocumento.tipoEmissao = 5;
								}
							}

							// Only this note's header is written; the forced model types stay in
							// memory.
							notaVO.setProperty("TPEMISCTE", BigDecimal.valueOf(5L));

							notaEntity.setValueObject((EntityVO) notaVO);
						} else if ("I".equals(notaVO.asString("STATUSCTE"))) {
							relatorioServicos.addAviso(numeroNota, new StringBuilder("O CT-e ")
							.append(numeroNota)
							.append(" já foi enviado e não pode ser marcado como FSDA.").toString());
						} else if ("E".equals(notaVO.asString("STATUSCTE"))) {
							relatorioServicos.addAviso(numeroNota, new StringBuilder("O CT-e ")
							.append(numeroNota)
							.append(" está aguardando autorização e não pode ser marcado como FSDA.").toString());
						} else if ("A".equals(notaVO.asString("STATUSCTE"))) {
							relatorioServicos.addAviso(numeroNota, new StringBuilder("O CT-e ")
							.append(numeroNota)
							.append(" já foi aprovado e não pode ser marcado como FSDA.").toString());
						} else if ("R".equals(notaVO.asString("STATUSCTE"))) {
							relatorioServicos.addAviso(numeroNota, new StringBuilder("O CT-e ")
							.append(numeroNota)
							.append(" está aguardando correção e não pode ser marcado como FSDA.").toString());
						} else if ("S".equals(notaVO.asString("STATUSCTE"))) {
							relatorioServicos.addAviso(numeroNota, new StringBuilder("O CT-e ")
							.append(numeroNota)
							.append(" foi enviada como EPEC e não pode ser marcado como FSDA.").toString());
						} else if (!StringUtils.isEmpty(notaVO.asString("CHAVECTE"))) {
							relatorioServicos.addAviso(numeroNota, new StringBuilder("O CT-e ")
							.append(numeroNota)
							.append(" já possui chave CT-e gerada e não pode ser marcado como FSDA.").toString());
						} else {
							relatorioServicos.addAviso(numeroNota, new StringBuilder("O CT-e ")
							.append(numeroNota)
							.append(" ainda não foi confirmado e não pode ser marcado como FSDA.").toString());
						}
					}
				}
			});
		} finally {
			JapeSession.close(japeSession);
		}
	}

	/**
	 * Writes the XML of every note currently loaded in empresas; each DocumentoEletronico must
	 * already carry its key and XML.
	 */
	private void salvarXmlNotasDacte() throws Exception {
		for (Empresa empresa : empresas) {
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				for (DocumentoEletronico cte : modeloDocumento.notas) {
					salvarXmlNota(cte);
				}
			}
		}
	}

	/**
	 * Clears TPEMISCTE on each note, stopping at the first that fails validarNotaCTe. A note still
	 * in FSDA that already has a key throws, because its DACTE counts as printed, and the
	 * exception leaves the transaction block so later notes are not processed.
	 */
	public void desmarcarFSDA(Collection<BigDecimal> numerosNotas) throws Exception {
		validarLicencaDeUso();

		try {
			japeSession = JapeSession.open();

			japeSession.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					for (BigDecimal numeroNota : numerosNotas) {
						PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", numeroNota);
						DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();

						if(!ComercialNFEUtils.validarNotaCTe(numeroNota.intValue())) {
							break;
						}

						if (notaVO.asInt("TPEMISCTE") == 5 && !StringUtils.isEmpty(notaVO.asString("CHAVECTE"))) {
							throw new Exception(new StringBuilder("O CT-e ")
							.append(notaVO.asInt("NUNOTA"))
							.append(" não pode ser desmarcado como FSDA pois o DACTE já foi impresso.").toString());
						}

						notaVO.setProperty("TPEMISCTE", null);

						notaEntity.setValueObject((EntityVO) notaVO);
					}
				}
			});
		} finally {
			JapeSession.close(japeSession);
		}
	}

	/**
	 * Sends a correction-letter event for the note. camposAlterados lists comma-separated hyphen
	 * paths, optionally ending in =sequence, and cteElement is the CT-e XML from which the
	 * corrected values are read by EventoCartaCorrecaoCTe.getDetElemento.
	 */
	public void enviarCartaCorrecao(BigDecimal nuNota, String camposAlterados, Element cteElement) throws Exception {
		EventoCartaCorrecaoCTe eventoCartaCorrecaoNFe = new EventoCartaCorrecaoCTe();

		eventoCartaCorrecaoNFe.setCamposAlterados(camposAlterados);
		eventoCartaCorrecaoNFe.setCteElement(cteElement);
		eventoCartaCorrecaoNFe.enviar(nuNota);
	}

	/**
	 * Finds the open CT-e contingency (no DHFECHAMENTO, TIPODOC C) for the company and emission
	 * type, preferring TIPOCONTING M over A, and creates an A contingency when neither exists. The
	 * given notes are linked to it only when that contingency has no NotaContingencia rows yet.
	 */
	private void adicionaContingencia(Empresa empresa, List<DocumentoEletronico> notas, int tipoEmissao, String justificativa) throws Exception {
		FinderWrapper finder = new FinderWrapper("Contingencia", "this.CODEMP = ? AND this.TPEMISCTE = ? AND this.TIPOCONTING = ? AND DHFECHAMENTO IS NULL AND TIPODOC = 'C'");

		Object[] finderArguments = null;

		// Emissões 7 e 8 usam o SVC definido pela UF da empresa
		if (tipoEmissao == 7 || tipoEmissao == 8) {
			// The lookup and any new row use the type SvcCTePorUf maps the UF to, instead of the
			// caller's 7 or 8.
			finderArguments = new Object[]{ empresa.codigo, SvcCTePorUf.buscaSvcPorUf(empresa.uf), "M"};
		} else {
			finderArguments = new Object[]{ empresa.codigo, tipoEmissao, "M"};
		}

		finder.setFinderArguments(finderArguments);

		DynamicVO contingenciaVO = null;
		Collection<DynamicVO> contingencias = dwfFacade.findByDynamicFinderAsVO(finder);

		if (contingencias.isEmpty()) {
			// The same argument array is reused; index 2 is the TIPOCONTING value, switched from M
			// to A.
			finderArguments[2] = "A";
			finder.setFinderArguments(finderArguments);

			contingencias = dwfFacade.findByDynamicFinderAsVO(finder);

			if (contingencias.isEmpty()) {
				// New rows always get TPEMISNFE 2 and TIPOCONTING A, with the opening time set to
				// now.
				contingenciaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Contingencia");
				contingenciaVO.setProperty("CODEMP", empresa.codigo);
				contingenciaVO.setProperty("DHABERTURA", TimeUtils.getNow());
				contingenciaVO.setProperty("TIPODOC", "C");
				contingenciaVO.setProperty("TPEMISNFE", BigDecimal.valueOf(2L));
				if (tipoEmissao == 7 || tipoEmissao == 8) {
					contingenciaVO.setProperty("TPEMISCTE", BigDecimalUtil.valueOf(SvcCTePorUf.buscaSvcPorUf(empresa.uf)));
				} else {
					contingenciaVO.setProperty("TPEMISCTE", BigDecimalUtil.valueOf(tipoEmissao));
				}
				contingenciaVO.setProperty("TIPOCONTING", "A");
				contingenciaVO.setProperty("JUSTIFICATIVA", justificativa);

				dwfFacade.createEntity("Contingencia", (EntityVO) contingenciaVO);
			}

			// Queried again after creation so the new row comes back from the database with its
			// NUCONTING.
			contingencias = dwfFacade.findByDynamicFinderAsVO(finder);
		}

		// When several open contingencies match, the first one returned is used.
		contingenciaVO = contingencias.iterator().next();

		FinderWrapper finderNotaContingencia = new FinderWrapper("NotaContingencia", new StringBuilder("this.NUCONTING = ")
		.append(contingenciaVO.asBigDecimal("NUCONTING"))
		.toString());

		Collection<DynamicVO> notasContingencias = dwfFacade.findByDynamicFinderAsVO(finderNotaContingencia);

		// An existing contingency that already has linked notes receives none of these notes.
		if (notasContingencias.isEmpty()) {
			for (DocumentoEletronico cte : notas) {
				DynamicVO notaContingenciaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("NotaContingencia");
				notaContingenciaVO.setProperty("NUCONTING", contingenciaVO.asBigDecimal("NUCONTING"));
				notaContingenciaVO.setProperty("NUNOTA", cte.numeroUnico);

				dwfFacade.createEntity("NotaContingencia", (EntityVO) notaContingenciaVO);
			}
		}
	}

	/**
	 * Closes every open CT-e contingency with TIPOCONTING A for the company whose type is 4, 5, 7
	 * or 8 by stamping DHFECHAMENTO with the current time; rows with TIPOCONTING M stay open.
	 * solicitarAutorizacao calls it once a lot of a non-SVC model is received.
	 */
	private void fechaContingencias(Empresa empresa) throws Exception
	{
		FinderWrapper finder = new FinderWrapper("Contingencia", "this.CODEMP = ? AND " + "this.TPEMISCTE IN (4,5,7,8) AND " + "this.TIPOCONTING = 'A' AND " + "DHFECHAMENTO IS NULL AND " + "TIPODOC = 'C'");

		finder.setFinderArguments(new Object[] { empresa.codigo });

		Collection<PersistentLocalEntity> contingencias = dwfFacade.findByDynamicFinder(finder);
		for (PersistentLocalEntity contingenciaEntity : contingencias)
		{
			DynamicVO contingenciaVO = (DynamicVO) contingenciaEntity.getValueObject();
			contingenciaVO.setProperty("DHFECHAMENTO", TimeUtils.getNow());
			contingenciaEntity.setValueObject((EntityVO) contingenciaVO);
		}
	}

	/**
	 * Forces EPEC (type 4) on every loaded model and runs the lot pipeline without reloading; a
	 * reload would replace these Empresa objects and lose the forced 4, while an already set type
	 * makes resolveTiposEmissao return at once.
	 */
	public void gerarEPEC(Collection<BigDecimal> numerosNotas) throws Exception
	{
		carregaEmpresasAgrupandoNotas(numerosNotas);

		for (Empresa empresa : empresas)
		{
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values())
			{
				modeloDocumento.tipoEmissao = 4;
			}
		}

		gerarLotes(numerosNotas, false);
	}

	/**
	 * Service entry point: confirms the selected notes, runs gerarLotes on the confirmed ones with
	 * the contingency choices sent by the client, writes the report into the service response, and
	 * appends the follow-up of every confirmed note that did not end with STATUSCTE A.
	 */
	public static void gerarLoteCTe(Collection<BigDecimal> numerosNotas) throws Exception
	{
		ServiceContext ctx = ServiceContext.getCurrent();

		Collection<BigDecimal> numeroNotasConfirmadas = new ArrayList<>();
		// confirmarNotas fills numeroNotasConfirmadas with the notes it confirmed; only those are
		// processed.
		BarramentoRegra.DadosBarramento dadosBarramento = confirmarNotas(numerosNotas, numeroNotasConfirmadas);

		ServicosNFeHelper2.RelatorioServicosNfe relatorioServico = null;

		if (!numeroNotasConfirmadas.isEmpty())
		{
			ServicosCTeHelper cteHelper = new ServicosCTeHelper();
			// Choices the user made after a contingency prompt reach verificaContingenciaUsuario
			// through this map.
			cteHelper.adicionaContingencias(buildContingenciasPorEmpresa(ctx));
			cteHelper.gerarLotes(numeroNotasConfirmadas);

			relatorioServico = cteHelper.getRelatorioServicos();
		}
		else
		{
			// With nothing confirmed an empty report is still built, so montaResultado always
			// receives one.
			relatorioServico = new ServicosNFeHelper2.RelatorioServicosNfe();
		}

		ComercialNFEUtils.montaResultado(ctx, relatorioServico, dadosBarramento);

		Collection<BigDecimal> notasAcompanhamento = new ArrayList<>();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// Each confirmed note is read again after processing; notes not authorized are listed in
		// the acompanhamento element added to the response body.
		for (BigDecimal nuNota : numeroNotasConfirmadas)
		{
			DynamicVO notaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
			if (!"A".equals(notaVO.asString("STATUSCTE")))
			{
				notasAcompanhamento.add(nuNota);
			}
		}

		Element acompanhamentosNotas = ComercialUtils.buscaAcompanhamentosNotas(notasAcompanhamento);
		ctx.getBodyElement().addContent(acompanhamentosNotas);
	}

	/**
	 * Loads the companies from the note numbers before running the pipeline.
	 */
	public void gerarLotes(Collection<BigDecimal> numerosNotas) throws Exception
	{
		gerarLotes(numerosNotas, true);
	}

	/**
	 * Runs the CT-e pipeline in a fixed order: generate XML, optionally validate, number, sign,
	 * check notes already sent, split into lots, send, poll, apply the replies, then print and
	 * e-mail. Each database step runs in its own execWithTX block on the shared japeSession.
	 * Occurrences are always registered at the end, and remittance notes are processed only when
	 * the main block finishes without an exception or early return.
	 */
	public void gerarLotes(Collection<BigDecimal> numerosNotas, boolean carregarEmpresas) throws Exception
	{
		// An empty selection returns before the license check and before any session is opened.
		if (numerosNotas.isEmpty())
		{
			return;
		}

		// Reset before opening, so if JapeSession.open fails the finally block receives null
		// rather than a session from an earlier call.
		japeSession = null;

		validarLicencaDeUso();
		try
		{
			japeSession = JapeSession.open();

			try
			{
				// gerarEPEC passes false because it has already loaded empresas and forced the
				// emission type.
				if (carregarEmpresas)
				{
					carregaEmpresasAgrupandoNotas(numerosNotas);
				}

				// Returning here still passes through the finally block, so occurrences are
				// registered, but remittance notes are not processed.
				if (empresas.isEmpty())
				{
					return;
				}

				// When any company needs the user to pick a contingency, a client event has been
				// raised and the run stops here; the choices come back on a later run through
				// adicionaContingencias.
				if (solicitarContingenciasCTe())
				{
					return;
				}

				japeSession.execWithTX(new JapeSession.TXBlock()
				{
					@Override
					public void doWithTx() throws Exception
					{
						// XML generation also resolves each model's emission type and writes the
						// keys of notes that are already numbered.
						gerarXmlNotas();
					}
				});

				// Validation runs outside a transaction, and companies left with no valid note are
				// dropped before numbering.
				if (aplicarValidacaoBasica)
				{
					validarXmlsNotas();
					removeEmpresasSemNotasValidas();
				}

				japeSession.execWithTX(new JapeSession.TXBlock()
				{
					@Override
					public void doWithTx() throws Exception
					{
						// Numbering comes after validation, so only notes still listed in their
						// models receive a number and a final key.
						numerarNotas();
					}
				});

				// Signing is outside a transaction; each signed XML is saved in its own
				// transaction inside assinarXmlsNotas.
				assinarXmlsNotas();

				japeSession.execWithTX(new JapeSession.TXBlock()
				{
					@Override
					public void doWithTx() throws Exception
					{
						consultarNotasQueJaForamEnviadas();
					}
				});

				// Builds lots, sends them and polls for results; the protocols found are kept in
				// protocolosPorChave for processaRetornoLotes.
				gerarLotes();
				enviarLotes();
				buscarProcessamentoLotes();

				japeSession.execWithTX(new JapeSession.TXBlock()
				{
					@Override
					public void doWithTx() throws Exception
					{
						processaRetornoLotes();
					}
				});

				// processarCompensacao delegates to the inherited processarCompensacoes.
				processarCompensacao();

				japeSession.execWithTX(new JapeSession.TXBlock()
				{
					@Override
					public void doWithTx() throws Exception
					{
						solicitaImpressoes();
					}
				});

				japeSession.execWithTX(new JapeSession.TXBlock()
				{
					@Override
					public void doWithTx() throws Exception
					{
						enviarEmails();
					}
				});
			}
			finally
			{
				// Always runs, even after an exception or an early return: occurrences are
				// registered and, when a connection failure was flagged, the STATUSCTE of every
				// loaded note is cleared.
				japeSession.execWithTX(new JapeSession.TXBlock()
				{
					@Override
					public void doWithTx() throws Exception
					{
						registrarOcorrencias();
						if (houveFalhaConexao)
						{
							resetStatusNotas();
						}
					}
				});
			}

			// Skipped when the inner block throws or returns early, because execution never gets
			// past it.
			processarNotasRemessa();
		}
		finally
		{
			JapeSession.close(japeSession);
		}

	}

	/**
	 * Signs each unsigned note's XML through cteAssinarXml, one note per request wrapped in an
	 * enviCTe with idLote 1, and saves the signed CTe element in ArquivoCTe. A note whose signing
	 * fails is handed to tratarXmlInvalido together with the iterator positioned on it.
	 */
	private void assinarXmlsNotas() throws Exception
	{
		for (Empresa empresa : empresas)
		{
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values())
			{
				// Parameters are built once per model; addCustomParams below overwrites tipo and
				// versao for each note.
				Map<String, String> params = new HashMap<>();
				params.put("idLote", "1");
				params.put("uf", empresa.uf);
				params.put("cnpj", empresa.cgc);
				params.put("tipoAmbiente", empresa.ambienteCTe);
				params.put("opcaoEnvio", CTeUtils.getOpcaoEnvioPorTipoEmissao(modeloDocumento.tipoEmissao, empresa.uf));

				Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator();
				while (ite.hasNext())
				{
					final DocumentoEletronico cte = ite.next();
					// Notes loaded from ArquivoCTe are already signed and are skipped.
					if (cte.xmlAssinado)
					{
						continue;
					}

					addCustomParams(params, cte.codModDoc, 0);

					Element enviCTe = new org.jdom.Element("enviCTe");
					XMLUtils.setAttibuteValue(enviCTe, "versao", CTeUtils.getVersaoTag("enviCTe", cte.codModDoc, "2.00"));
					XMLUtils.addContentElement(enviCTe, "idLote", "1");
					enviCTe.addContent(cte.xml);
					XMLUtils.setNamespaceRecursively(enviCTe, Constants.NAMESPACE_CTE);

					NFeServiceReturn retornoServico = null;
					try
					{
						retornoServico = SanNFe.getInstance().cteAssinarXml(new org.jdom.Document(enviCTe), params);
						if (retornoServico != null)
						{
							org.jdom.Element returnElement = retornoServico.getXmlSigned().getRootElement();
							// The signed CTe child replaces the note's XML, so later steps send
							// the signed version.
							cte.xml = returnElement.getChild("CTe", Constants.NAMESPACE_CTE);

							// Each signed note is saved in its own transaction as soon as it is
							// signed.
							japeSession.execWithTX(new JapeSession.TXBlock()
							{
								@Override
								public void doWithTx() throws Exception
								{
									salvarXmlNota(cte);
								}
							});
						}
					}
					catch (Exception e)
					{
						tratarXmlInvalido(ite, cte, e);
					}
					finally
					{
						// Detaching in all cases frees the element from enviCTe or from the signed
						// document; JDOM refuses to add an element that still has a parent, and
						// the lot builder adds it to a new enviCTe later.
						cte.xml.detach();
					}
				}
			}
		}
	}

	/**
	 * Replaces the note's ArquivoCTe row: the old row is deleted and a new one created with
	 * NUNOTA, the key and the serialized XML, so any other columns stored on the old row are
	 * discarded.
	 */
	private void salvarXmlNota(final DocumentoEletronico cte) throws Exception
	{
		dwfFacade.removeByCriteria(new FinderWrapper(getInstanceNameArquivosXML(), "this.NUNOTA = " + cte.numeroUnico));

		DynamicVO arquivoNFeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance(getInstanceNameArquivosXML());
		arquivoNFeVO.setProperty("NUNOTA", cte.numeroUnico);
		arquivoNFeVO.setProperty("CHAVECTE", cte.chave.getChave());
		arquivoNFeVO.setProperty("XML", xmlOut.outputString(cte.xml).toCharArray());

		dwfFacade.createEntity("ArquivoCTe", (EntityVO) arquivoNFeVO);
	}

	/**
	 * Splits the notes of companies with notasAhEnviar into lots: normal and SVC types (1, 7, 8)
	 * go to gerarLotesSefaz, EPEC (4) to gerarLotesEpec, and any other type, such as FSDA 5,
	 * produces no lot.
	 */
	private void gerarLotes() throws Exception
	{
		for (Empresa empresa : empresas)
		{
			if (!empresa.notasAhEnviar)
			{
				continue;
			}

			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values())
			{
				switch (modeloDocumento.tipoEmissao)
				{
					case 1:
					case 7:
					case 8:
						gerarLotesSefaz(empresa, modeloDocumento);
						break;
					case 4:
						// para o Epec cada lote tem uma unica nota
						gerarLotesEpec(empresa, modeloDocumento);
						break;
				}
			}
		}
	}

	private void gerarLotesSefaz(final Empresa empresa, final ModeloDocumento modeloDocumento) throws Exception
	{
		// A model with no notes creates no lot and consumes no lot number.
		if ((modeloDocumento.notas == null) || (modeloDocumento.notas.size() < 1))
		{
			return;
		}

		LoteNFe novoLoteCTe = null;

		// The first lot is created and persisted before the loop.
		novoLoteCTe = buildLoteCTe(modeloDocumento.codigo);
		final LoteNFe loteNFe = novoLoteCTe;
		japeSession.execWithTX(new JapeSession.TXBlock()
		{
			@Override
			public void doWithTx() throws Exception
			{
				persistirLote(empresa, loteNFe);
			}
		});

		modeloDocumento.addLote(novoLoteCTe, empresa.uf);

		for (final DocumentoEletronico conhecimentoTransporteEletronico : modeloDocumento.notas)
		{
			// Notes marked not to send, such as those consultarNotasQueJaForamEnviadas resolved or
			// whose lot was already sent, stay out of every lot.
			if (!conhecimentoTransporteEletronico.enviar)
			{
				continue;
			}

			int tamanhoXmlNotaEmBytes = getXmlSizeInBytes(conhecimentoTransporteEletronico.xml);
			int tamanhoEstimado = tamanhoXmlNotaEmBytes + novoLoteCTe.tamanhoLote;

			if ((tamanhoEstimado > 500000) || (novoLoteCTe.notas.size() >= empresa.maximoNotasPorLote))
			{
				novoLoteCTe = buildLoteCTe(modeloDocumento.codigo);
				final LoteNFe loteCTe2 = novoLoteCTe;
				japeSession.execWithTX(new JapeSession.TXBlock()
				{
					@Override
					public void doWithTx() throws Exception
					{
						persistirLote(empresa, loteCTe2);
					}
				});

				modeloDocumento.addLote(novoLoteCTe, empresa.uf);
			}

			novoLoteCTe.addNota(conhecimentoTransporteEletronico, getXmlSizeInBytes(conhecimentoTransporteEletronico.xml));

			final LoteNFe loteCTe3 = novoLoteCTe;
			japeSession.execWithTX(new JapeSession.TXBlock()
			{
				@Override
				public void doWithTx() throws Exception
				{
					PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", conhecimentoTransporteEletronico.numeroUnico);
					DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
					notaVO.setProperty("NULOTECTE", loteCTe3.numeroLote);
					notaVO.setProperty("STATUSCTE", "I");
					notaEntity.setValueObject((EntityVO) notaVO);

					conhecimentoTransporteEletronico.status = "I";
				}
			});
		}

	}

	/**
	 * Gives every EPEC note its own lot, sized by its EPEC XML and kept in empresa.lotesDpec;
	 * because the split test fires once a lot holds one note, three notes end in three lots. A lot
	 * is persisted lazily when its first note arrives, so the initial lot of a model without notes
	 * is listed but never persisted.
	 */
	private void gerarLotesEpec(final Empresa empresa, final ModeloDocumento modeloDocumento) throws Exception
	{
		boolean loteEhNovo = true;

		LoteNFe loteCTe = buildLoteCTe();
		empresa.lotesDpec.add(loteCTe);

		for (DocumentoEletronico nfe : modeloDocumento.notas)
		{
			int xmlSizeBytes = getXmlSizeInBytes(nfe.xmlDpec);

			if ((loteCTe.tamanhoLote + xmlSizeBytes > 500000) || (loteCTe.notas.size() >= 1))
			{
				loteCTe = buildLoteCTe();
				empresa.lotesDpec.add(loteCTe);
				loteEhNovo = true;
			}

			if (loteEhNovo)
			{
				final LoteNFe lotePersistente = loteCTe;
				japeSession.execWithTX(new JapeSession.TXBlock()
				{
					@Override
					public void doWithTx() throws Exception
					{
						persistirLote(empresa, lotePersistente);
					}
				});
				loteEhNovo = false;
			}

			loteCTe.notas.add(nfe);
			loteCTe.tamanhoLote += xmlSizeBytes;
			// Each EPEC lot records the send option derived from type 4 and the UF, plus the model
			// of its note.
			loteCTe.opcaoEnvio = Integer.valueOf(CTeUtils.getOpcaoEnvioPorTipoEmissao(modeloDocumento.tipoEmissao, empresa.uf));
			loteCTe.codModDoc = nfe.codModDoc;
		}
	}

	/**
	 * Builds a lot tagged with the document model, which solicitarAutorizacao uses for the enviCTe
	 * version and the custom parameters.
	 */
	private LoteNFe buildLoteCTe(int codModDoc) throws Exception
	{
		LoteNFe loteNFe = buildLoteCTe();
		loteNFe.codModDoc = codModDoc;
		return loteNFe;
	}

	/**
	 * Each call draws the next NULOTE from TGFNUM through pegaCodigoTGFNUM, so every lot built
	 * consumes a number even if it stays empty.
	 */
	private LoteNFe buildLoteCTe() throws Exception
	{
		LoteNFe loteCTe = new LoteNFe();
		loteCTe.numeroLote = ComercialUtils.pegaCodigoTGFNUM("NULOTE", "LoteNotaFiscalEletronica", "TGFLNF");

		return loteCTe;
	}

	/**
	 * Sends the lots of each company that still has notes to send, with parameters built per
	 * model; xmlAssinado is true because assinarXmlsNotas already signed each XML. Normal and SVC
	 * types request authorization, EPEC marks the notes and sends the EPEC event, and other types
	 * send nothing.
	 */
	private void enviarLotes() throws Exception
	{
		for (Empresa empresa : empresas)
		{
			if (!empresa.notasAhEnviar)
			{
				continue;
			}

			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values())
			{
				Map<String, String> params = new HashMap<>();
				params.put("xmlAssinado", "true");
				params.put("uf", empresa.uf);
				params.put("cnpj", empresa.cgc);
				params.put("tipoAmbiente", empresa.ambienteCTe);
				params.put("opcaoEnvio", CTeUtils.getOpcaoEnvioPorTipoEmissao(modeloDocumento.tipoEmissao, empresa.uf));

				switch (modeloDocumento.tipoEmissao)
				{
					case 1:
					case 7:
					case 8:
						solicitarAutorizacao(empresa, params, modeloDocumento);
						break;
					case 4:
						marcarNotasEpec(empresa);
						enviarEpec(empresa, params);
						break;
				}

			}
		}
	}

	/**
	 * Collects the EPEC XML and a key-to-note map from every lot in empresa.lotesDpec, links each
	 * note to an open EPEC contingency in its own transaction, then sends everything through one
	 * EventoEpecCTe. Warnings from the event go to a local report created here and are not merged
	 * into relatorioServicos here.
	 */
	private void enviarEpec(Empresa empresa, Map<String, String> params) throws Exception
	{
		ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosCTe = new ServicosNFeHelper2.RelatorioServicosNfe();
		EventoEpecCTe epecEvento = new EventoEpecCTe(relatorioServicosCTe);
		epecEvento.xmlEpec = new ArrayList<>();
		epecEvento.notaPorChave = new HashMap<>();

		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();

			for (final LoteNFe loteCTe : empresa.lotesDpec)
			{
				for (final DocumentoEletronico cte : loteCTe.notas)
				{
					epecEvento.xmlEpec.add(cte.xmlDpec);
					epecEvento.notaPorChave.put(cte.chave.getChave(), cte.numeroUnico);
					hnd.execWithTX(new JapeSession.TXBlock()
					{
						@Override
						public void doWithTx() throws Exception
						{
							// Contingency registration runs before the event is sent.
							adicionaContingencia(empresa, Arrays.asList(cte), 4, "Contingencia EPEC em decorrencia de problemas tecnicos.");
						}
					});
				}
			}
		}
		finally
		{
			JapeSession.close(hnd);
		}

		epecEvento.empresa = empresa;
		// EventoEpecCTe.enviar does not use this argument; it works from the company's EPEC lots.
		epecEvento.enviar(null);
	}

	/**
	 * Writes emission type 4 to the TPEMISNFE column of every note in the company's EPEC lots, in
	 * one transaction on the shared session.
	 */
	private void marcarNotasEpec(final Empresa empresa) throws Exception
	{
		japeSession.execWithTX(new JapeSession.TXBlock()
		{
			@Override
			public void doWithTx() throws Exception
			{
				for (LoteNFe loteCTe : empresa.lotesDpec)
				{
					marcarNotasComo(loteCTe.notas, 4);
				}
			}
		});
	}

	/**
	 * Stores the given emission type in TPEMISNFE for each listed note; nothing is changed in
	 * memory.
	 */
	private void marcarNotasComo(final List<DocumentoEletronico> listaNotas, int tipoEmissao) throws Exception, PersistenceException
	{
		BigDecimal tipoEmissaoBD = BigDecimal.valueOf(tipoEmissao);

		for (DocumentoEletronico nfe : listaNotas)
		{
			PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
			DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
			notaVO.setProperty("TPEMISNFE", tipoEmissaoBD);
			notaEntity.setValueObject((EntityVO) notaVO);
		}
	}

	/**
	 * Sends each lot of the model to cteRecepcaoLote as one enviCTe and records the reply. Every
	 * lot must hold at least one note. On cStat 103 the lot keeps nRec and tMed for
	 * buscarProcessamentoLotes and its notes move to status E; any other status is saved on the
	 * lot row as OBSERVACAO, so 225 with motivo X becomes 225 - X, and the notes keep status I.
	 */
	private void solicitarAutorizacao(final Empresa empresa, Map<String, String> params, ModeloDocumento modeloDocumento) throws Exception, ParseException, PersistenceException
	{
		for (final LoteNFe loteCTe : modeloDocumento.lotes)
		{
			if (loteCTe.notas.size() < 1)
			{
				throw new IllegalStateException("Lote de CT-e está vazio!");
			}

			// The shared params map is updated per lot: idLote and the custom parameters of the
			// lot's model are overwritten each time.
			params.put("idLote", String.valueOf(loteCTe.numeroLote));

			addCustomParams(params, loteCTe.codModDoc, 0);

			org.jdom.Element enviCTe = new org.jdom.Element("enviCTe");
			XMLUtils.setAttibuteValue(enviCTe, "versao", CTeUtils.getVersaoTag("enviCTe", loteCTe.codModDoc, "2.00"));
			XMLUtils.addContentElement(enviCTe, "idLote", loteCTe.numeroLote);
			// The namespace is set before the CTe children are added, so only the wrapper and
			// idLote are rewritten and the signed CTe children are not.
			XMLUtils.setNamespaceRecursively(enviCTe, Constants.NAMESPACE_CTE);
			for (DocumentoEletronico cte : loteCTe.notas)
			{
				enviCTe.addContent(cte.xml);
			}

			NFeServiceReturn retornoSefaz = null;

			try
			{
				Document cteDoc = new org.jdom.Document(enviCTe);
				retornoSefaz = SanNFe.getInstance().cteRecepcaoLote(cteDoc, params);
			}
			catch (Exception e)
			{
				// An InvalidXMLException anywhere in the cause chain becomes an
				// IllegalStateException with a formatted message; other failures propagate
				// unchanged, so the remaining lots are not sent.
				if (ExceptionIterator.isCausedBy(e, InvalidXMLException.class))
				{
					String errorMessage = formatErrorMessage(e.getMessage());
					throw new IllegalStateException(errorMessage);
				}
				throw e;
			}
			finally
			{
				// Removing the CTe children in all cases detaches the notes' XML from this
				// wrapper, leaving it free for later steps such as salvarXmlAutorizado.
				enviCTe.removeChildren("CTe", Constants.NAMESPACE_CTE);
			}

			// A null reply skips the lot without touching its row or its notes.
			if (retornoSefaz == null)
			{
				continue;
			}

			org.jdom.Element xmlRetorno = retornoSefaz.getElement();
			// Namespaces are stripped so the children below can be read by plain names.
			XMLUtils.setNamespaceRecursively(xmlRetorno, null);

			japeSession.execWithTX(new JapeSession.TXBlock()
			{
				@Override
				public void doWithTx() throws Exception
				{
					int statusServico = XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "cStat").intValue();
					String numeroRecebimento = null;
					String observacao = null;
					if (statusServico == 103)
					{
						org.jdom.Element infRec = xmlRetorno.getChild("infRec");
						numeroRecebimento = XMLUtils.getContentChildAsString(infRec, "nRec");
						loteCTe.numeroRecebimento = numeroRecebimento;
						loteCTe.tempoMedio = XMLUtils.getContentChildAsString(infRec, "tMed");

						for (DocumentoEletronico cte : loteCTe.notas)
						{
							PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", cte.numeroUnico);
							DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
							notaVO.setProperty("STATUSCTE", "E");
							notaEntity.setValueObject((EntityVO) notaVO);
							cte.status = "E";
						}

						// After a received lot, SVC models register an SVC contingency for its
						// notes, while other models close the company's open contingencies.
						if ((modeloDocumento.tipoEmissao == 7) || (modeloDocumento.tipoEmissao == 8))
						{
							adicionaContingencia(empresa, loteCTe.notas, 7, "Contingencia SVC em decorrencia de problemas tecnicos.");
						}
						else
						{
							fechaContingencias(empresa);
						}
					}
					else
					{
						observacao = statusServico + " - " + XMLUtils.getContentChildAsString(xmlRetorno, "xMotivo");
					}

					// The lot row is always updated: on 103 OBSERVACAO stays null, otherwise
					// NUMRECEB does.
					PersistentLocalEntity loteEntity = dwfFacade.findEntityByPrimaryKey("LoteNotaFiscalEletronica", loteCTe.numeroLote);
					DynamicVO loteVO = (DynamicVO) loteEntity.getValueObject();
					loteVO.setProperty("NUMRECEB", numeroRecebimento);
					loteVO.setProperty("DHRECEB", parseDataRecebimento(xmlRetorno));
					loteVO.setProperty("OBSERVACAO", observacao);
					loteEntity.setValueObject((EntityVO) loteVO);
				}
			});
		}
	}

	/**
	 * For every loaded note in status I, asks the service for its current situation by key. A
	 * status mapped to -1 sets enviar so the note is sent again; any other status clears enviar,
	 * and the codes handled below copy the protocol to the header: 100 marks the note A, while
	 * 110, 301, 302 and 303 mark it D and may swap its operation type. Afterwards notasAhEnviar is
	 * rebuilt from the enviar flags.
	 */
	private void consultarNotasQueJaForamEnviadas() throws Exception
	{
		for (Empresa empresa : empresas)
		{
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values())
			{
				for (DocumentoEletronico cte : modeloDocumento.notas)
				{
					if (!"I".equals(cte.status)) continue;
					// The reply lands in the shared respostaServico and is read right after.
					consultarStatusNotaPelaChave(empresa,cte.numeroUnico);

					Element xmlRetorno = respostaServico.getElement();
					// An empty namespace is set on the reply so its children can be read by plain
					// names.
					XMLUtils.setNamespaceRecursively(xmlRetorno, Namespace.getNamespace("", ""));
					int codigoStatus = XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "cStat").intValue();
					// The raw cStat goes through NFeUtils.StatusServicoNFe.getStatusServicoNFe;
					// only the mapped value is compared below.
					codigoStatus = NFeUtils.StatusServicoNFe.getStatusServicoNFe(codigoStatus);

					if (codigoStatus == -1)
					{
						cte.enviar = true;
						continue;
					}
					else
					{
						cte.enviar = false;
					}

					PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", cte.numeroUnico);
					DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
					// protCTe and infProt must both be present for any status other than -1.
					Element xmlProtocolo = xmlRetorno.getChild("protCTe").getChild("infProt");
					Timestamp dhRecebimento = parseDataRecebimento(xmlProtocolo);
					String numeroProtocolo = XMLUtils.getContentChildAsString(xmlProtocolo, "nProt");

					switch (codigoStatus)
					{
					case 100:

						notaVO.setProperty("NUMPROTOCCTE", numeroProtocolo);
						notaVO.setProperty("DHPROTOCCTE", dhRecebimento);
						notaVO.setProperty("STATUSCTE", "A");

						cte.status = "A";

						// Saves the protocol and the distribution XML, wrapped together with the
						// note's XML, in ArquivoCTe.
						salvarXmlAutorizado(cte, xmlProtocolo, empresa);

						notaEntity.setValueObject((EntityVO) notaVO);

						break;
					case 301:
					case 302:
					case 303:
					case 110:

						numeroProtocolo = XMLUtils.getContentChildAsString(xmlProtocolo, "nProt");

						notaVO.setProperty("NUMPROTOCCTE", numeroProtocolo);
						notaVO.setProperty("DHPROTOCCTE", dhRecebimento);
						notaVO.setProperty("STATUSCTE", "D");

						cte.status = "D";

						// The operation type is kept when global series numbering is in use, the
						// operation's ATUALEST is E or B and the note has products with a global
						// series; otherwise trocaTopDenegada swaps it.
						if (NumeroSerieGlobalHelper.usaSerieGlobal() && "E-B".indexOf(notaVO.asString("TipoOperacao.ATUALEST")) != -1 && NumeroSerieGlobalHelper.notaPossuiProdutosComSerieGlobal(notaVO))
						{

						}
						else
						{
							trocaTopDenegada(notaVO, dwfFacade, notaEntity);
						}

						salvarXmlAutorizado(cte, xmlProtocolo, empresa);

						break;
					}
				}
			}
		}

		for (Empresa empresa : empresas)
		{
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values())
			{
				// notasAhEnviar is rebuilt from the enviar flags of the company's notes;
				// gerarLotes() and enviarLotes() read it to skip companies.
				empresa.notasAhEnviar = false;
				for (DocumentoEletronico cte : modeloDocumento.notas)
				{
					if (cte.enviar)
					{
						empresa.notasAhEnviar = true;
						break;
					}
				}
			}
		}
	}

	/**
	 * Resolves the emission type of every loaded model, which may query the service, and lists the
	 * companies whose contingency must be chosen by the user. When the list is not empty a client
	 * event carrying it is raised and true is returned so gerarLotes stops; otherwise false lets
	 * processing continue.
	 */
	private boolean solicitarContingenciasCTe() throws Exception
	{
		Element listaEmpresas = new Element("listaEmpresas");

		XMLUtils.setAttibuteValue(listaEmpresas, "tipoContingencia", "CTe");

		for (Empresa empresa : empresas)
		{
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values())
			{
				resolveTiposEmissao(empresa, modeloDocumento);
				if (empresa.solicitarContingenciaUsuario)
				{
					Element empresaElement = new Element("empresa");
					XMLUtils.addContentElement(empresaElement, "codigo", empresa.codigo);
					XMLUtils.addContentElement(empresaElement, "nomeFantasia", empresa.nomeFantasia);
					listaEmpresas.addContent(empresaElement);
				}
			}
		}

		if (listaEmpresas.getChildren("empresa") == null || listaEmpresas.getChildren("empresa").isEmpty())
		{
			return false;
		}

		ServiceContext currentContext = ServiceContext.getCurrent();
		currentContext.addClientEvent("br.com.meldaria.comercial.solicitaContingencia", listaEmpresas);

		return true;
	}

	/**
	 * Gives a number to each loaded note whose header has NUMNOTA 0, rebuilds its key with the
	 * model's emission type, saves the key fields and rewrites the matching ide fields and billing
	 * numbers in the XML. gerarXmlNotas does not call setValueObject for notes it found with
	 * NUMNOTA 0, having set 1 only to build a provisional key.
	 */
	private void numerarNotas() throws Exception
	{
		NumeracaoNotaHelper helper = new NumeracaoNotaHelper();

		for (Empresa empresa : empresas)
		{
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values())
			{
				for (DocumentoEletronico cte : modeloDocumento.notas)
				{
					PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", cte.numeroUnico);
					DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();

					if (notaVO.asInt("NUMNOTA") == 0)
					{
						helper.numerarNota(notaVO);

						// The provisional key from gerarXmlNotas is replaced by one built from the
						// real number.
						cte.chave = ChaveNFe.montaChaveNFe(notaVO, modeloDocumento.tipoEmissao);
						salvaChaveCabNota(notaVO, cte, empresa.ambienteCTe);

						Element infCTe = cte.xml.getChild("infNFe", Constants.NAMESPACE_CTE);

						Element ide = infCTe.getChild("ide", Constants.NAMESPACE_CTE);

						// cNF, serie, nNF, tpEmis and cDV are overwritten from the new key and the
						// header so the XML agrees with CHAVECTE.
						XMLUtils.setText(ide.getChild("cNF", Constants.NAMESPACE_CTE), cte.chave.getNumeroAleatorio());
						XMLUtils.setText(ide.getChild("serie", Constants.NAMESPACE_CTE), notaVO.getProperty("SERIENOTA"));
						XMLUtils.setText(ide.getChild("nNF", Constants.NAMESPACE_CTE), cte.chave.getNumeroNota());
						XMLUtils.setText(ide.getChild("tpEmis", Constants.NAMESPACE_CTE), cte.chave.getTipoEmissao());
						XMLUtils.setText(ide.getChild("cDV", Constants.NAMESPACE_CTE), cte.chave.getDigitoVerificador());

						// Billing numbers embedded in nFat and nDup are updated to the new
						// document number as well.
						this.atualizarNumNotaCobranca(infCTe, cte.chave.getNumeroNota());

						notaEntity.setValueObject((EntityVO) notaVO);
					}

				}
			}
		}
	}

	/**
	 * Rewrites the billing numbers in the cobr group: nFat becomes the document number, and every
	 * nDup of the form number-installment keeps its installment while its number part becomes
	 * stringZero(numNota, 9). For numNota 345 and nDup 1-02 the result is stringZero(345, 9)
	 * followed by -02; an nDup without exactly one hyphen, such as 1-2-3, is left as is. The
	 * //cobr path searches the whole tree the element belongs to.
	 */
	private void atualizarNumNotaCobranca(Element infCTe, final BigDecimal numNota) throws Exception
	{

		if (infCTe == null) throw new Exception("Elemento infCTe não informado.");

		if (numNota == null) throw new Exception("Número da Nota não informado.");

		Element cobrElem = XMLUtils.SimpleXPath.selectSingleNode(infCTe, "//cobr");

		if (cobrElem != null)
		{
			Element fatElem = XMLUtils.SimpleXPath.selectSingleNode(cobrElem, "//fat//nFat");

			if (fatElem != null)
			{
				XMLUtils.setText(fatElem, numNota);
			}

			XMLUtils.iterateOnChildren("dup", cobrElem, new XMLUtils.ChildIterator()
			{
				@Override
				public void nextChild(Element dupElem) throws Exception
				{
					String nDup = XMLUtils.SimpleXPath.getNodeText(dupElem, "nDup");

					if (nDup != null)
					{
						String[] numNotaENumParcela = nDup.split("-");
						if (numNotaENumParcela.length == 2)
						{
							String novoNDup = new StringBuilder(String.valueOf(StringUtils.stringZero(numNota, 9))).append("-").append(numNotaENumParcela[1]).toString();
							XMLUtils.setText(XMLUtils.SimpleXPath.selectSingleNode(dupElem, "nDup"), novoNDup);
						}
					}

				}

			});
		}
	}

	/**
	 * Merges choices keyed by company code; verificaContingenciaUsuario reads them for companies
	 * whose contingenciaCTe is D, and a later choice for the same company replaces the earlier
	 * one.
	 */
	public void adicionaContingencias(Map<BigDecimal, String> contingenciasPorEmpresa)
	{
		this.contingenciasSelecionadasPeloUsuario.putAll(contingenciasPorEmpresa);
	}

	/**
	 * Common parameters for key-based queries, voiding and distribution-XML validation; opcaoEnvio
	 * is always 1 here, whatever the note's emission type.
	 */
	@Override
	protected Map<String, String> buildParams(Empresa empresa)
	{
		Map<String, String> params = new HashMap<>();
		params.put("xmlAssinado", "true");
		params.put("uf", empresa.uf);
		params.put("cnpj", empresa.cgc);
		params.put("tipoAmbiente", empresa.ambienteCTe);
		params.put("opcaoEnvio", "1");
		return params;
	}

	/**
	 * Cancels the CT-e in cancelamentoContext by sending a cancellation event once the inherited
	 * validation passes. A note already holding a cancellation protocol only adds a warning to the
	 * local report; the event is still sent.
	 */
	public void cancelarCTe() throws Exception
	{
		if (!validarCancelamentoNFE(this.cancelamentoContext))
		{
			return;
		}

		ServicosNFeHelper.ResultadoCancelamentoNFe resultCanCTe = new ServicosNFeHelper.ResultadoCancelamentoNFe();

		final BigDecimal numeroNota = cancelamentoContext.cabVO().asBigDecimal("NUNOTA");
		carregaEmpresasAgrupandoNotas(Arrays.asList(numeroNota));
		Collection<?> notasCanceladas = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("NotaCancelada", "this.NUNOTA = ?", numeroNota));
		ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosCTe = new ServicosNFeHelper2.RelatorioServicosNfe();

		if (!notasCanceladas.isEmpty())
		{
			DynamicVO notaCanceladaVO = (DynamicVO) notasCanceladas.iterator().next();
			if (!StringUtils.isEmpty(notaCanceladaVO.asString("NUMPROTOCCANCTE")))
			{
				relatorioServicosCTe.addAviso(numeroNota, "Nota já está cancelada.");
			}
		}

		cancelarCTePorEvento(numeroNota, resultCanCTe, relatorioServicosCTe);
	}

	/**
	 * Checks the justification length, sends the event and, when the reply has an infEvento,
	 * copies its cStat, registration time and protocol into a ResultadoCancelamentoNFe that is set
	 * on cancelamentoContext after the notice e-mail is queued. Without infEvento the context
	 * receives no result.
	 */
	private void cancelarCTePorEvento(BigDecimal numeroNota, ServicosNFeHelper.ResultadoCancelamentoNFe resultCanCTe, ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosCTe) throws Exception
	{
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			String motivoCancelamento = cancelamentoContext.motivoCancelamento();
			// Justifications shorter than 15 or longer than 255 characters are rejected before
			// anything is sent; a 14-character text throws.
			if (motivoCancelamento.length() < 15 || motivoCancelamento.length() > 255)
			{
				throw new IllegalArgumentException("A justificativa do cancelamento deve ter pelo menos 15 e no máximo 255 caracteres.");
			}

			final EventoCancelamentoCTe eventoCancelamentoCTe = new EventoCancelamentoCTe(relatorioServicosCTe, motivoCancelamento);
			eventoCancelamentoCTe.enviar(numeroNota);

			org.jdom.Element infCancEl = null;
			if (eventoCancelamentoCTe.xmlRet != null)
			{
				infCancEl = XMLUtils.SimpleXPath.selectSingleNode(eventoCancelamentoCTe.xmlRet, ".//infEvento");
			}

			if (infCancEl != null)
			{
				Element cStatEl = XMLUtils.SimpleXPath.selectSingleNode(infCancEl, ".//cStat");
				int cStat = Integer.valueOf(cStatEl.getText()).intValue();
				Element dhRegEventoEl = XMLUtils.SimpleXPath.selectSingleNode(infCancEl, ".//dhRegEvento");
				String strDhRegEvento = "";
				Timestamp dhRegEvento = null;
				if (dhRegEventoEl != null)
				{
					// Only the first 19 characters, the date and time without any zone offset, are
					// reformatted before the timestamp is built.
					strDhRegEvento = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRegEventoEl.getText().substring(0, 19));
					dhRegEvento = TimeUtils.buildTimestamp(strDhRegEvento);
				}
				Element nProtEl = XMLUtils.SimpleXPath.selectSingleNode(infCancEl, ".//nProt");
				String nProt = "";
				if (nProtEl != null)
				{
					nProt = nProtEl.getText();
				}
				resultCanCTe.setNroProtocolo(nProt);
				resultCanCTe.setDhRecbtoNota(dhRegEvento);
				resultCanCTe.setStatusServ(cStat);

				// The e-mail runs in its own transaction and its failures become a warning, so
				// they do not abort the cancellation result.
				enviarXmlCancelamentoPorEmail(hnd, numeroNota, relatorioServicosCTe);

				resultCanCTe.setRelatorioServNFe(relatorioServicosCTe);
				cancelamentoContext.setResultadoCancelamentoNFe(resultCanCTe);
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	/**
	 * Queues the cancellation e-mail inside a transaction on the given session; any exception is
	 * printed and turned into a warning on the report instead of propagating.
	 */
	private void enviarXmlCancelamentoPorEmail(JapeSession.SessionHandle hnd, final BigDecimal numeroNota, ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe)
	{
		try
		{
			hnd.execWithTX(new JapeSession.TXBlock()
			{

				public void doWithTx() throws Exception
				{
					enviarXmlCancelamentoPorEmail(numeroNota);
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
			relatorioServicosNfe.addAviso(numeroNota, "Erro ao enviar e-mail de cancelamento");
		}
	}

	/**
	 * Chooses recipients by the company's CT-e environment: for TPAMBCTE 2, which the warning text
	 * calls homologation, only the company address is used; otherwise the partner's EMAILNFE is
	 * split on commas and semicolons, trimmed and stripped of blanks, so p1,p2;; yields two
	 * recipients. A missing address adds a warning and returns an empty list.
	 */
	@Override
	protected List<String> getDestinatarios(DynamicVO notaVO)
	{
		List<String> destinatarios = new ArrayList<>();

		if ("2".equals(notaVO.asString("Empresa.EmpresaFinanceiro.TPAMBCTE")))
		{
			String emailDest = notaVO.asString("Empresa.EMAIL");
			if (StringUtils.isEmpty(emailDest))
			{
				this.relatorioServicos.addAviso(notaVO.asBigDecimal("NUNOTA"), new StringBuilder("Amb.Homologação CTE: E-mail da empresa \"").append(notaVO.asBigDecimal("CODEMP")).append("\" não foi definido.").toString());
			}
			else
			{
				destinatarios.add(emailDest.trim());
			}
		}
		else
		{
			String emailDest = notaVO.asString("Parceiro.EMAILNFE");
			if (!StringUtils.isEmpty(emailDest))
			{
				emailDest = emailDest.replace(",", ";");
				String[] emails = emailDest.split(";");
				for (String m : emails)
				{
					if (StringUtils.getEmptyAsNull(m) != null)
					{
						destinatarios.add(m.trim());
					}
				}
			}
			else
			{
				this.relatorioServicos.addAviso(notaVO.asBigDecimal("NUNOTA"), new StringBuilder("Amb.Produção CTE: E-mail do parceiro \"").append(notaVO.asBigDecimal("CODPARC")).append("\" não foi definido.").toString());
			}
		}

		return destinatarios;
	}

	/**
	 * Builds subject, body and attachments once and queues one message per recipient through the
	 * company's SMTP setting; with no recipients nothing is queued.
	 */
	private void enviarXmlCancelamentoPorEmail(BigDecimal numeroNota) throws Exception
	{
		DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroNota);

		List<String> emailsDestinatarios = getDestinatarios(notaVO);

		if (emailsDestinatarios.isEmpty()) return;

		int codModDoc = notaVO.asInt("TipoOperacao.CODMODDOC");

		String assunto = builAssuntoEmailCancelamento(notaVO, codModDoc);

		String mensagem = mensagemEmailCancelamento(notaVO, codModDoc);

		Collection<BigDecimal> anexos = buildAnexosEmailCancelamento(notaVO);

		for (String mailDest : emailsDestinatarios)
		{
			criaEmailNaFila(mailDest, assunto, mensagem, anexos, numeroNota, notaVO.asBigDecimal("Empresa.EmpresaFinanceiro.CODSMTP"));
		}

	}

	/**
	 * Builds the HTML body of the cancellation notice; model 65 gets the NFC-e wording and any
	 * other model the transport wording, followed by number, series, parties and the key.
	 */
	private String mensagemEmailCancelamento(DynamicVO notaVO, int codModDoc) throws Exception
	{
		StringBuffer messageBuff = new StringBuffer();
		messageBuff.append("<html><body style=\"font-famaly: verdana; font-size:12px;\">");

		if (codModDoc == 65)
		{
			messageBuff.append("<p>Mensagem referente a NFC-e (Nota Fiscal Eletrônica de Venda ao Consumidor Final) de número/Série [");
		}
		else
		{
			messageBuff.append("<p>Mensagem referente à Nota de Conhecimento de Transporte de número/Série [");
		}

		messageBuff.append(notaVO.asBigDecimal("NUMNOTA")).append("/").append(notaVO.asString("SERIENOTA")).append("]");

		messageBuff.append(" CANCELADA por ").append(notaVO.asString("Empresa.RAZAOSOCIAL")).append(" para ").append(notaVO.asString("Parceiro.NOMEPARC"));

		messageBuff.append(" - CNPJ/CPF [").append(StringUtils.formataCgcCpf(notaVO.asString("Parceiro.CGC_CPF"))).append("]</p><br/><br/>");

		messageBuff.append("<p>Para verificar a autorização da SEFAZ referente à nota acima mencionada, ");

		messageBuff.append("acesse o site http://www.cte.fazenda.gov.br/consulta.aspx?tipoConsulta=resumo informando a chave de acesso CTe");
		messageBuff.append(notaVO.asString("CHAVECTE")).append(".</p><br><br>");

		insereLogoMeldariaSePermitido(messageBuff);

		messageBuff.append("</body></html>");

		return messageBuff.toString();
	}

	/**
	 * Builds the single attachment of the cancellation e-mail from the stored XMLENVCLICANC,
	 * zipped when getTipoAnexo returns Z. When that column is empty it is first assembled from
	 * XMLCANC and XMLPROTCANC and the row is read again. Returns the NUANEXO of the created
	 * AnexoMensagem.
	 */
	private Collection<BigDecimal> buildAnexosEmailCancelamento(DynamicVO notaVO) throws Exception
	{
		Collection<BigDecimal> anexos = new ArrayList<>();

		DynamicVO anexoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AnexoMensagem");

		String tipoAnexo = getTipoAnexo(notaVO);
		String nomeXmlNFe = new StringBuilder(String.valueOf(notaVO.asString("CHAVECTE"))).append("-cte").append("Z".equals(tipoAnexo) ? ".zip" : ".xml").toString();
		DynamicVO arquivoCTeVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO(getInstanceNameArquivosXML(), notaVO.asBigDecimal("NUNOTA"));
		char[] xmlEnvio = arquivoCTeVO.asClob("XMLENVCLICANC");
		if (xmlEnvio == null)
		{
			SAXBuilder xmlBuilder = new SAXBuilder();
			// The parser is set to reject any document containing a DOCTYPE declaration.
			xmlBuilder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element xmlCancelamento = xmlBuilder.build(new CharArrayReader(arquivoCTeVO.asClob("XMLCANC"))).getRootElement();
			Element xmlAutorizacao = xmlBuilder.build(new CharArrayReader(arquivoCTeVO.asClob("XMLPROTCANC"))).getRootElement();
			salvarXmlAutorizacaoCancelamento(notaVO.asBigDecimal("NUNOTA"), xmlAutorizacao, xmlCancelamento);
			arquivoCTeVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO(getInstanceNameArquivosXML(), notaVO.asBigDecimal("NUNOTA"));
			xmlEnvio = arquivoCTeVO.asClob("XMLENVCLICANC");

		}
		byte[] conteudoXmlNFe = new String(xmlEnvio).getBytes("UTF-8");
		if ("Z".equals(tipoAnexo))
		{
			// The zip entry is named after the attachment name plus .xml, so for a key K the entry
			// is K-cte.zip.xml.
			conteudoXmlNFe = ZipUtils.zip(new StringBuilder(String.valueOf(nomeXmlNFe)).append(".xml").toString(), conteudoXmlNFe);

		}
		anexoVO.setProperty("TIPO", "application/octet-stream");
		anexoVO.setProperty("NOMEARQUIVO", nomeXmlNFe);
		anexoVO.setProperty("ANEXO", conteudoXmlNFe);

		PersistentLocalEntity anexoEntity = dwfFacade.createEntity("AnexoMensagem", (EntityVO) anexoVO);

		// The value object is read back from the created entity to obtain its NUANEXO.
		anexoVO = (DynamicVO) anexoEntity.getValueObject();

		anexos.add(anexoVO.asBigDecimal("NUANEXO"));

		return anexos;
	}

	/**
	 * Stores the cancellation reply in XMLPROTCANC and, in XMLENVCLICANC, a procCancNFe wrapper
	 * holding the sent event followed by the reply. The reply is serialized before both elements
	 * are detached into the wrapper.
	 */
	private void salvarXmlAutorizacaoCancelamento(BigDecimal numeroNota, Element retCancNFe, Element xmlCancelamento) throws Exception
	{
		PersistentLocalEntity arquivoNotaEntity = dwfFacade.findEntityByPrimaryKey(getInstanceNameArquivosXML(), numeroNota);
		DynamicVO arquivoNotaVO = (DynamicVO) arquivoNotaEntity.getValueObject();
		arquivoNotaVO.setProperty("XMLPROTCANC", xmlOut.outputString(retCancNFe).toCharArray());
		Element procCancNFe = new Element("procCancNFe");
		procCancNFe.addContent(xmlCancelamento.detach());
		procCancNFe.addContent(retCancNFe.detach());
		arquivoNotaVO.setProperty("XMLENVCLICANC", xmlOut.outputString(procCancNFe).toCharArray());
		arquivoNotaEntity.setValueObject((EntityVO) arquivoNotaVO);

	}

	/**
	 * Subject line naming the issuing company and the document number.
	 */
	private String builAssuntoEmailCancelamento(DynamicVO notaVO, int codModDoc)
	{
		StringBuilder assuntoBuilder = new StringBuilder();
		assuntoBuilder.append("CT-e CANCELADA por: ").append(notaVO.asString("Empresa.RAZAOSOCIAL"));
		assuntoBuilder.append(" - Conhecimento de Transporte nro: ").append(notaVO.asBigDecimal("NUMNOTA"));
		return assuntoBuilder.toString();
	}

	/**
	 * Consulta o status de uma nota com base na chave do CT-e.
	 * 
	 * @param empresa empresa emitente da nota
	 * 
	 * @param nuNota numero unico da nota
	 * 
	 * @throws Exception
	 */
	private void consultarStatusNotaPelaChave(Empresa empresa, BigDecimal nuNota) throws Exception {
		// The reply is left in respostaServico rather than returned, and callers read it
		// immediately; another call in between would overwrite it.
		DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
		int codModDoc = notaVO.asInt("TipoOperacao.CODMODDOC");

		// Cabeçalho do serviço
		Element cabServicoEl = new Element("consSitCTe", getNamespace());
		XMLUtils.setAttibuteValue(cabServicoEl, "versao", getTagVersao("consSitCTe", codModDoc, empresa));
		XMLUtils.addContentElement(cabServicoEl, "tpAmb", empresa.ambienteCTe);
		XMLUtils.addContentElement(cabServicoEl, "xServ", "CONSULTAR");
		XMLUtils.addContentElement(cabServicoEl, "chCTe", notaVO.asString("CHAVECTE"));
		XMLUtils.setNamespaceRecursively(cabServicoEl, getNamespace());

		// buildParams always sends opcaoEnvio 1, so the query goes out with the normal option
		// whatever the note's emission type.
		Map<String, String> params = buildParams(empresa);
		respostaServico = SanNFe.getInstance().cteConsultaCT(new Document(cabServicoEl), params);
	}

	/**
	 * Busca o processamento dos lotes da nota de acordo com o resultado do retorno (StatusServicoNFE).
	 * 
	 * @throws Exception
	 */
	@Override
	protected void buscarProcessamentoLotes() throws Exception {
		// One params map serves every company and lot; its entries are overwritten as the loops
		// move on.
		Map<String, String> params = new HashMap<String, String>();

		// Polls the result of each lot of models that are neither EPEC nor FSDA. Lots with a
		// receipt number are queried by receipt; lots without one must hold a single note and are
		// queried by its key. Protocols found are stored in protocolosPorChave for
		// processaRetornoLotes; without protocols, a status mapped to -1 marks every note of the
		// lot R and 105 adds a still-processing warning for its first note.
		for (Empresa empresa : empresas) {
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				if (modeloDocumento.tipoEmissao == 4 || modeloDocumento.tipoEmissao == 5) {
					continue;
				}

				params.put("uf", empresa.uf);
				params.put("cnpj", empresa.cgc);
				params.put("tipoAmbiente", empresa.ambienteCTe);

				for (final LoteNFe loteCTe : modeloDocumento.lotes) {
					params.put("idLote", String.valueOf(loteCTe.numeroLote));
					// A lot's own send option wins when set; 0 falls back to the option mapped
					// from the model's emission type and UF.
					params.put("opcaoEnvio", loteCTe.opcaoEnvio != 0 ? String.valueOf(loteCTe.opcaoEnvio) : CTeUtils.getOpcaoEnvioPorTipoEmissao(modeloDocumento.tipoEmissao, empresa.uf));

					NFeServiceReturn retorno = null;

					// With a receipt number the query is consReciCTe, with nRec and tMed also
					// passed as parameters.
					if (loteCTe.numeroRecebimento != null) {
						params.put("nRec", loteCTe.numeroRecebimento.toString());
						params.put("tMed", loteCTe.tempoMedio);

						// Faz a consulta pelo número do recibo.
						Element consReciCTe = new Element("consReciCTe");
						XMLUtils.setAttibuteValue(consReciCTe, "versao", "2.00");
						XMLUtils.addContentElement(consReciCTe, "tpAmb", empresa.ambienteCTe);
						XMLUtils.addContentElement(consReciCTe, "nRec", loteCTe.numeroRecebimento);
						XMLUtils.setNamespaceRecursively(consReciCTe, getNamespace());

						retorno = SanNFe.getInstance().cteRetRecepcao(new Document(consReciCTe), params);
					} else {
						// Key-based polling handles one note only; a lot with more notes throws.
						if (loteCTe.notas.size() > 1) {
							throw new IllegalStateException("Erro interno: O processamento de lotes usando o serviço de consulta situação de CTE, não pode trabalhar com várias notas.");
						}

						Element cabServicoEl = new Element("consSitCTe", getNamespace());
						XMLUtils.setAttibuteValue(cabServicoEl, "versao", "2.00");
						XMLUtils.addContentElement(cabServicoEl, "tpAmb", empresa.ambienteCTe);
						XMLUtils.addContentElement(cabServicoEl, "xServ", "CONSULTAR");
						XMLUtils.addContentElement(cabServicoEl, "chCTe", loteCTe.notas.iterator().next().chave);
						XMLUtils.setNamespaceRecursively(cabServicoEl, getNamespace());

						retorno = SanNFe.getInstance().cteConsultaCT(new Document(cabServicoEl), params);
					}

					final Element xmlRetorno = retorno.getElement();
					// Namespaces are stripped so protCTe, infProt and cStat can be read by plain
					// names.
					XMLUtils.setNamespaceRecursively(xmlRetorno, null);
					@SuppressWarnings("unchecked")
					List<Element> xmlProtocolos = xmlRetorno.getChildren("protCTe");

					// Each protocol is stored under its chCTe, and the lot needs no further
					// handling here.
					if (xmlProtocolos != null && !xmlProtocolos.isEmpty()) {
						for (Element xmlProtocolo : xmlProtocolos) {
							String chaveCTe = XMLUtils.getRequiredContentChildAsString(xmlProtocolo.getChild("infProt"), "chCTe");
							protocolosPorChave.put(chaveCTe, xmlProtocolo.getChild("infProt"));
						}

						continue;
					}

					// A missing cStat counts as 0 before being mapped.
					int codStatusLote = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "cStat")).intValue();
					int codigoStatus = NFeUtils.StatusServicoNFe.getStatusServicoNFe(codStatusLote);

					if (codigoStatus == -1) {
						JapeSession.SessionHandle hnd = null;

						try {
							hnd = JapeSession.open();
							// The R marking runs in its own session and transaction, separate from
							// japeSession.
							hnd.execWithTX(new JapeSession.TXBlock() {

								public void doWithTx() throws Exception {
									for (DocumentoEletronico cte : loteCTe.notas) {
										PersistentLocalEntity notaEntity = ServicosCTeHelper.this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota", cte.numeroUnico);
										DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();

										marcarStatusNotaComoAguardandoCorrecao(cte, xmlRetorno, notaVO);
										notaEntity.setValueObject((EntityVO) notaVO);
									}
								}
							});
						} finally {
							JapeSession.close(hnd);
						}
					} else if (codigoStatus == 105) {
						getRelatorioServicos().addAviso(loteCTe.notas.iterator().next().numeroUnico, "O CT-e foi enviado mas encontra-se em processamento. Por favor, tente buscar autorização mais tarde.");
					}
				}
			}
		}
	}

	/**
	 * Carrega o arquivo xml das notas para objetos DocumentoEletronico
	 * 
	 * @throws Exception Exceção levantada quando houver alguma falha no carregamento do arquivo xml.
	 */
	@Override
	protected void carregarXmlNotas() throws Exception {
		// Loads the stored, already signed XML of every note in empresas, resolving each model's
		// emission type first. A note without XML or without a key throws, and a selection where
		// no note was loaded throws with an explanatory message.
		int numNotasCarregadas = 0;

		for (Empresa empresa : empresas) {
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator();
				while (ite.hasNext()) {
					DocumentoEletronico docEletronico = ite.next();
					// Called per note, but returns at once after the first call resolves the
					// model's type.
					resolveTiposEmissao(empresa, modeloDocumento);

					PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", docEletronico.numeroUnico);
					DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();

					carregarXmlNota(notaVO, docEletronico);

					// Valida se a chave foi carregada
					if (docEletronico.chave == null) {
						// carregarXmlNota does not set chave, so it must already be filled on the
						// DocumentoEletronico.
						throw new IllegalStateException("Chave CT-e da nota não foi carregada.");
					}

					numNotasCarregadas++;
				}
			}
		}

		if (numNotasCarregadas == 0) {
			throw new IllegalStateException("Não foi possivel buscar autorização de nenhuma das notas selecionadas.\nIsso geralmente acontece quando o orgão que recebeu (SEFAZ/SCAN) as notas está indisponivel no momento.");
		}
	}

	/**
	 * Carrega o xml do CTe
	 * 
	 * @param notaVO DynamicVO da nota.
	 * @param cte DocumentoEletronico que será carregado
	 * @throws Exception
	 * 
	 */
	private void carregarXmlNota(DynamicVO notaVO, DocumentoEletronico cte) throws Exception {
		// Reads the note's ArquivoCTe through the header relationship; a missing row or an empty
		// XML column throws with the note number.
		DynamicVO arquivoCTeVO = notaVO.asDymamicVO(getInstanceNameArquivosXML());

		if (arquivoCTeVO == null || arquivoCTeVO.asClob("XML") == null || arquivoCTeVO.asClob("XML").length <= 0) {
			throw new IllegalStateException("Não foi encontrado XML para a nota " + cte.numeroUnico);
		}

		// Carrega XML da nota.
		Document cteDoc = xmlIn.build(new CharArrayReader(arquivoCTeVO.asClob("XML")));
		// The root is detached so it can be added to an enviCTe wrapper later, and xmlAssinado
		// makes assinarXmlsNotas skip it and validarXmlsNotas count it as valid without
		// validating.
		cte.xml = cteDoc.detachRootElement();
		cte.xmlAssinado = true;
	}

	/**
	 * Resolve o tipo de emissao de cada chave de modelo de documento de acordo com o tipo de envio da empresa.
	 * 
	 * @param empresa
	 * @param modeloDocumento
	 * @throws Exception
	 * @throws IlegalUfException
	 */
	@Override
	protected void resolveTiposEmissao(Empresa empresa, ModeloDocumento modeloDocumento) throws Exception {
		// Resolves the model's emission type once; -1 means unresolved and any other value returns
		// at once. With tipoEnvioCTe A the normal service is queried first and only a reply of 107
		// gives type 1, anything else falls to determinaContingencia; with B the contingency is
		// decided first and the normal service is queried only if that left a type below 1; any
		// other value uses the contingency alone. tipoEnvioCTe A with a reply of 108 and
		// contingenciaCTe C ends at type 4.
		int codModDoc = modeloDocumento.codigo;

		if (modeloDocumento.tipoEmissao != -1) {
			return;
		}

		if ("A".equals(empresa.tipoEnvioCTe)) {
			// Verifica o status do webservice da SEFAZ
			int statusSEFAZ = getStatusServico(empresa, codModDoc, 1);
			if (statusSEFAZ == 107) {
				modeloDocumento.tipoEmissao = 1;
			} else {
				determinaContingencia(empresa, modeloDocumento);
			}
		} else if ("B".equals(empresa.tipoEnvioCTe)) {
			determinaContingencia(empresa, modeloDocumento);

			if (!empresa.solicitarContingenciaUsuario && modeloDocumento.tipoEmissao < 1) {
				int statusSEFAZ = getStatusServico(empresa, codModDoc, 1);
				modeloDocumento.tipoEmissao = (statusSEFAZ == 107) ? 1 : modeloDocumento.tipoEmissao;
			}
		} else {
			determinaContingencia(empresa, modeloDocumento);
		}

		// Without a pending user choice, a type still below 1 is an error naming the company and
		// UF.
		if (!empresa.solicitarContingenciaUsuario && modeloDocumento.tipoEmissao < 1) {
			String msg = "Não foi possível determinar o tipo de emissão das notas da empresa %d para o estado %s";
			throw new Exception(String.format(msg, empresa.codigo.intValue(), empresa.uf));
		}
	}

	/**
	 * Determina o tipo de emissao da nota de acordo com a opção de contingência setada para a empresa.
	 * 
	 * @param empresa
	 * @param modeloDocumento
	 * @throws Exception
	 * @throws IlegalUfException
	 */
	private void determinaContingencia(Empresa empresa, ModeloDocumento modeloDocumento) throws Exception, IlegalUfException {
		// Applies the company's contingency option: A uses the SVC type for the UF, B uses it only
		// if that SVC service answers 107 and otherwise EPEC (4), C uses EPEC, E uses normal
		// emission (1), and any other letter leaves the type unchanged. Nothing is set while a
		// user choice is pending.
		verificaContingenciaUsuario(empresa);
		if (!empresa.solicitarContingenciaUsuario) {
			if ("A".equals(empresa.contingenciaCTe)) {

				modeloDocumento.tipoEmissao = SvcCTePorUf.buscaSvcPorUf(empresa.uf);
			} else if ("B".equals(empresa.contingenciaCTe)) {
				modeloDocumento.tipoEmissao = SvcCTePorUf.buscaSvcPorUf(empresa.uf);

				// A failing SVC query yields -1 from getStatusServico, which also leads to type 4.
				int statusSVC = getStatusServico(empresa, modeloDocumento.codigo, modeloDocumento.tipoEmissao);
				if (statusSVC != 107) {
					modeloDocumento.tipoEmissao = 4;
				}
			} else if ("C".equals(empresa.contingenciaCTe)) {
				modeloDocumento.tipoEmissao = 4;
			} else if ("E".equals(empresa.contingenciaCTe)) {
				modeloDocumento.tipoEmissao = 1;
			}
		}
	}

	/**
	 * For option D, replaces contingenciaCTe with the letter the user chose for this company, or
	 * null when there is none, and in that case flags the company as needing a prompt. Because the
	 * field is overwritten, a later call for the same company no longer sees D.
	 */
	private void verificaContingenciaUsuario(Empresa empresa) {
		if ("D".equals(empresa.contingenciaCTe)) {
			empresa.contingenciaCTe = contingenciasSelecionadasPeloUsuario.get(empresa.codigo);
			empresa.solicitarContingenciaUsuario = empresa.contingenciaCTe == null;
		} else {
			empresa.solicitarContingenciaUsuario = false;
		}
	}

	/**
	 * Returns the cStat of a status query, or -1 when the gateway throws SanNFeException; an
	 * IlegalUfException and any other exception propagate.
	 */
	private int getStatusServico(Empresa empresa, int codModDoc, int tipoEmissaoCTe) throws Exception, IlegalUfException {
		int statusServico = -1;
		try {
			statusServico = consultaStatusServico(empresa, tipoEmissaoCTe, codModDoc);
		} catch (IlegalUfException e) {
			throw e;
		} catch (SanNFeException e) {
		}
		return statusServico;
	}

	/**
	 * Applies the protocols collected by buscarProcessamentoLotes to the notes of non-EPEC,
	 * non-FSDA lots, each note in its own transaction through executeOnTransaction. Notes with no
	 * stored protocol are left as they are.
	 */
	@Override
	protected void processaRetornoLotes() throws ParseException, Exception, PersistenceException {
		for (Empresa empresa : empresas) {
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				if (modeloDocumento.tipoEmissao == 4 || modeloDocumento.tipoEmissao == 5) {
					continue;
				}

				for (LoteNFe loteCTe : modeloDocumento.lotes) {
					for (final DocumentoEletronico cte : loteCTe.notas) {
						final Element xmlProtocolo = protocolosPorChave.get(cte.chave.getChave());
						if (xmlProtocolo == null) {
							continue;
						}

						DocumentoEletronicoHelper.BlocoExecucao procNotaTask = new DocumentoEletronicoHelper.BlocoExecucao() {

							@Override
							public void executa() throws Exception {
								LockTableUtils.lockNotaBD(cte.numeroUnico);

								Timestamp dhRecebimento = ServicosCTeHelper.this.parseDataRecebimento(xmlProtocolo);
								int codigoStatus = XMLUtils.getContentChildAsBigDecimal(xmlProtocolo, "cStat").intValue();
								String numeroProtocolo = XMLUtils.getContentChildAsString(xmlProtocolo, "nProt");

								PersistentLocalEntity notaEntity = ServicosCTeHelper.this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota", cte.numeroUnico);
								DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
								// The stored cStat is mapped in the same way as in the other
								// status readers before the switch.
								codigoStatus = NFeUtils.StatusServicoNFe.getStatusServicoNFe(codigoStatus);

								switch (codigoStatus) {
								// 100 records the protocol and status A, updates the origin note
								// of a replacement or annulment, saves the distribution XML and
								// then may generate remittance notes; remittance errors are caught
								// and ignored.
								case 100:
									notaVO.setProperty("NUMPROTOCCTE", numeroProtocolo);
									notaVO.setProperty("DHPROTOCCTE", dhRecebimento);
									notaVO.setProperty("STATUSCTE", "A");
									ServicosCTeHelper.this.ajustaSituacaoCTeOrigem(notaVO);
									cte.status = "A";

									ServicosCTeHelper.this.salvarXmlAutorizado(cte, xmlProtocolo, empresa);
									notaEntity.setValueObject((EntityVO) notaVO);

									try {
										if (ValidadorNotaRemessa.deveGerarRemessa(notaVO)) {
											NotaRemessaHelper helper = new NotaRemessaHelper();
											// notasRemessa is replaced by a new list for each note
											// that generates remittances.
											ServicosCTeHelper.this.notasRemessa = new ArrayList<>();

											ServicosCTeHelper.this.notasRemessa.addAll(helper.gerarNotaRemessa(notaVO.asBigDecimal("NUNOTA")));
										}
									} catch (Exception e) {}
									break;

								case 110:
								case 301:
								case 302:
								case 303:
									// CT-e denegado: grava o protocolo e o status da denegação na nota e troca a TOP,
									// exceto quando a nota usa série global com produtos de série global.
									numeroProtocolo = XMLUtils.getContentChildAsString(xmlProtocolo, "nProt");
									notaVO.setProperty("NUMPROTOCCTE", numeroProtocolo);
									notaVO.setProperty("DHPROTOCCTE", dhRecebimento);
									notaVO.setProperty("STATUSCTE", "D");
									cte.status = "D";	
									
									if (!(NumeroSerieGlobalHelper.usaSerieGlobal() && "E-B".indexOf(notaVO.asString("TipoOperacao.ATUALEST")) != -1 && NumeroSerieGlobalHelper.notaPossuiProdutosComSerieGlobal(notaVO))) {
										ServicosCTeHelper.trocaTopDenegada(notaVO, ServicosCTeHelper.this.dwfFacade, notaEntity);
									}

									ServicosCTeHelper.this.salvarXmlAutorizado(cte, xmlProtocolo, empresa);
									break;
								// Any other mapped status sets R and adds the motivo to the note's
								// follow-up.
								default:
									ServicosCTeHelper.this.marcarStatusNotaComoAguardandoCorrecao(cte, xmlProtocolo, notaVO);
									notaEntity.setValueObject((EntityVO) notaVO);
									break;
								}

							}
						};
						executeOnTransaction(procNotaTask);
					}
				}
			}
		}
	}

	/**
	 * Updates the note this CT-e refers to through TGFVAR. A replacement (TIPOCTE S) marks its
	 * origin SITUACAOCTE S, stepping one level further when that origin is itself an annulment, so
	 * for replacement 300 whose origin 200 annuls note 100, note 100 gets S. An annulment (TIPOCTE
	 * A) marks its origin SITUACAOCTE A.
	 */
	private void ajustaSituacaoCTeOrigem(DynamicVO notaVO) throws Exception {
		if ("S".equals(notaVO.asString("TipoOperacao.TIPOCTE"))) {
			// NUNOTA is passed through abs, so a negative number is looked up by its magnitude.
			PersistentLocalEntity cteSubstituido = getNotaOrigem(notaVO.asBigDecimal("NUNOTA").abs(), dwfFacade);
			if (cteSubstituido != null) {
				DynamicVO cteSubstituidoVO = (DynamicVO) cteSubstituido.getValueObject();
				if ("A".equals(cteSubstituidoVO.asString("TipoOperacao.TIPOCTE"))) {
					cteSubstituido = getNotaOrigem(cteSubstituidoVO.asBigDecimal("NUNOTA"), dwfFacade);
					cteSubstituidoVO = (DynamicVO) cteSubstituido.getValueObject();
				}

				cteSubstituidoVO.setProperty("SITUACAOCTE", "S");
				cteSubstituido.setValueObject((EntityVO) cteSubstituidoVO);
			}
		} else if ("A".equals(notaVO.asString("TipoOperacao.TIPOCTE"))) {
			PersistentLocalEntity cteAnulado = getNotaOrigem(notaVO.asBigDecimal("NUNOTA"), dwfFacade);
			if (cteAnulado != null) {
				DynamicVO cteAnuladoVO = (DynamicVO) cteAnulado.getValueObject();
				cteAnuladoVO.setProperty("SITUACAOCTE", "A");
				cteAnulado.setValueObject((EntityVO) cteAnuladoVO);
			}
		}
	}

	/**
	 * Returns the first CabecalhoNota linked in TGFVAR as origin of nuNota, or null when there is
	 * none.
	 */
	public static PersistentLocalEntity getNotaOrigem(BigDecimal nuNota, EntityFacade dwfFacade) throws Exception {
		Collection<?> notasOrigem = dwfFacade.findByDynamicFinder(new FinderWrapper("CabecalhoNota", "EXISTS (SELECT 1 FROM TGFVAR VAR WHERE VAR.NUNOTA = ? AND VAR.NUNOTAORIG = this.NUNOTA)", new Object[] { nuNota }));
		if (!notasOrigem.isEmpty()) {
			return (PersistentLocalEntity) notasOrigem.iterator().next();
		}

		return null;
	}

	/**
	 * Salva o xml autorizado junto com o protocolo.
	 * 
	 * @param docEletronico
	 * @param xmlNota
	 * @param empresa
	 * @throws Exception
	 * @throws PersistenceException
	 */
	private void salvarXmlAutorizado(DocumentoEletronico docEletronico, Element xmlNota, Empresa empresa) throws Exception, PersistenceException {
		// Builds two texts from the infProt reply: XMLPROTAUTCTE holds infProt alone, and
		// XMLENVCLI holds a cteProc with a copy of the note's XML and a protCTe wrapping infProt.
		// Both replace the _&CR&_ and _&LF&_ markers with the server's line separator. A failed
		// schema check of the cteProc only adds a warning; XMLENVCLI is saved anyway.
		PersistentLocalEntity arquivoNFeEntity = dwfFacade.findEntityByPrimaryKey(getInstanceNameArquivosXML(), docEletronico.numeroUnico);
		DynamicVO arquivoNFeVO = (DynamicVO) arquivoNFeEntity.getValueObject();

		Element protNFe = new Element(getProtocoloTagName(), getNamespace());
		XMLUtils.setAttibuteValue(protNFe, "versao", getTagVersao(getProtocoloTagName(), docEletronico.codModDoc, empresa));
		// Detaching moves infProt out of the stored reply so protCTe can wrap it.
		xmlNota.detach();
		protNFe.addContent(xmlNota);

		// Salva o protocolo na nota.
		String protocoloXml = xmlOut.outputString(xmlNota);
		protocoloXml = protocoloXml.replaceAll("(_&CR&_)|(_&LF&_)", System.getProperty("line.separator"));

		arquivoNFeVO.setProperty("XMLPROTAUTCTE", protocoloXml.toCharArray());

		// Constrói o xml do procCTe para envio ao cliente.
		Element cteProc = new Element(getRootTagName());
		XMLUtils.setAttibuteValue(cteProc, "versao", CTeUtils.getVersaoTag(getRootTagName(), docEletronico.codModDoc, "2.00"));
		// The note XML is cloned because it stays attached to the DocumentoEletronico for later
		// steps.
		cteProc.addContent((Element) docEletronico.xml.clone());
		cteProc.addContent(protNFe);
		XMLUtils.setNamespaceRecursively(cteProc, getNamespace());

		// Converte o xml para string
		String xmlEnvio = xmlOut.outputString(cteProc).replaceAll("(_&CR&_)|(_&LF&_)", System.getProperty("line.separator"));

		// Valida o xml do procCTe contra o xsd.
		Map<String, String> params = buildParams(empresa);
		addCustomParams(params, docEletronico.codModDoc, 0);
		try {
			SanNFe.getInstance().cteValidarXmlEnvio(XMLUtils.buildDocumentFromString(xmlEnvio), params);
		} catch (Exception e) {
			String msg = StringUtils.getEmptyAsNull(e.getMessage());
			if (msg == null) {
				msg = "[Erro interno]";
			}
			relatorioServicos.addAviso(docEletronico.numeroUnico, "Erro na validação do arquivo xml de distribuíção da nota. " + msg);
		}

		// Salva o xml de distribuição
		arquivoNFeVO.setProperty("XMLENVCLI", xmlEnvio.toCharArray());
		arquivoNFeEntity.setValueObject((EntityVO) arquivoNFeVO);
	}

	@Override
	protected void processarCompensacao() throws Exception {
		processarCompensacoes();
	}

	/**
	 * Método que solicita a impressão da nota fiscal processada.
	 */
	@Override
	protected void solicitaImpressoes() throws Exception {
		// Requests prints and boletos for the processed notes, each note in its own transaction
		// with its header locked first. For types other than FSDA only notes in lots with status A
		// or S are handled, printing when emiteNota is set and generating a boleto when
		// emiteBoleto is set; FSDA notes come from the model's note list and are printed
		// unconditionally. Pending prints are added to the report once at the end.
		final ImpressaoNotaHelpper impressaoNotaHelper = new ImpressaoNotaHelpper();
		final BoletoHelper boletoHelper = new BoletoHelper();
		for (Iterator<Empresa> itEmpresa = empresas.iterator(); itEmpresa.hasNext();) {
			Empresa empresa = (Empresa) itEmpresa.next();
			for (Iterator<ModeloDocumento> itModeloDocumento = empresa.modelosDocumento.values().iterator(); itModeloDocumento.hasNext();) {
				ModeloDocumento modeloDocumento = (ModeloDocumento) itModeloDocumento.next();
				if (modeloDocumento.tipoEmissao != 5) {
					for (Iterator<LoteNFe> itLote = modeloDocumento.lotes.iterator(); itLote.hasNext();) {
						LoteNFe loteCTe = (LoteNFe) itLote.next();
						for (Iterator<DocumentoEletronico> itNota = loteCTe.notas.iterator(); itNota.hasNext();) {
							final DocumentoEletronico cte = (DocumentoEletronico) itNota.next();
							BlocoExecucao impNotaTask = new BlocoExecucao() {
								@Override
								public void executa() throws Exception {
									LockTableUtils.lockNotaBD(cte.numeroUnico);
									if ("A".equals(cte.status) || "S".equals(cte.status)) {
										if (cte.emiteNota) {
											impressaoNotaHelper.inicializaNota(cte.numeroUnico);
											impressaoNotaHelper.validacoesImpressaoNota();
											impressaoNotaHelper.imprimirNota();
										}
										if (cte.emiteBoleto) {
											boletoHelper.gerarBoletoPorNota(cte.numeroUnico);
										}
									}
								}
							};
							executeOnTransaction(impNotaTask);
						}
					}
				} else {
					for (Iterator<DocumentoEletronico> itNota = modeloDocumento.notas.iterator(); itNota.hasNext();) {
						final DocumentoEletronico cte = (DocumentoEletronico) itNota.next();
						BlocoExecucao impNotaTask = new BlocoExecucao() {
							@Override
							public void executa() throws Exception {
								LockTableUtils.lockNotaBD(cte.numeroUnico);
								impressaoNotaHelper.inicializaNota(cte.numeroUnico);
								impressaoNotaHelper.validacoesImpressaoNota();
								impressaoNotaHelper.imprimirNota();
							}
						};
						executeOnTransaction(impNotaTask);
					}
				}
			}
		}
		if (impressaoNotaHelper.hasImpressoesPendentes()) {
			this.relatorioServicos.addImpressoesSolicitadas(impressaoNotaHelper.getImpressoesSolicitadas());
		}
		if (boletoHelper.hasImpressoesPendentes()) {
			this.relatorioServicos.addImpressoesSolicitadas(boletoHelper.getImpressoesSolicitadas());
		}
	}

	/**
	* Método que carrega as informações dos lotes.
	*/
	@Override
	protected int carregaLotes() throws Exception {
		// Rebuilds the lots of the loaded notes from their NULOTE and returns how many distinct
		// lots were found; for notes A and B in lot 10 and C in lot 11 it returns 2. A note
		// without a lot is set not to send. The first note of a lot fixes its opcaoEnvio from
		// TPEMISCTE, and a later note of the same lot with another emission type throws.
		int lotesCarregados = 0;
		for (Iterator<Empresa> itEmpresa = empresas.iterator(); itEmpresa.hasNext();) {
			Empresa empresa = (Empresa) itEmpresa.next();
			for (Iterator<ModeloDocumento> itModeloDocumento = empresa.modelosDocumento.values().iterator(); itModeloDocumento.hasNext();) {
				ModeloDocumento modeloDocumento = (ModeloDocumento) itModeloDocumento.next();
				// Lots are grouped per model, so the same lot number appearing in two models
				// yields two LoteNFe objects.
				Map<BigDecimal, LoteNFe> lotesProcessados = new HashMap<BigDecimal, LoteNFe>();
				for (Iterator<DocumentoEletronico> itDocEletronico = modeloDocumento.notas.iterator(); itDocEletronico.hasNext();) {
					DocumentoEletronico docEletronico = (DocumentoEletronico) itDocEletronico.next();
					if (docEletronico.numeroLote == null) {
						docEletronico.enviar = false;
						continue;
					}
					LoteNFe loteNFe = lotesProcessados.get(docEletronico.numeroLote);
					DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", docEletronico.numeroUnico);
					if (loteNFe == null) {
						DynamicVO loteVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("LoteNotaFiscalEletronica", docEletronico.numeroLote);
						loteNFe = new LoteNFe(loteVO, docEletronico.codModDoc);
						lotesProcessados.put(loteNFe.numeroLote, loteNFe);
						modeloDocumento.lotes.add(loteNFe);
						loteNFe.opcaoEnvio = cabVO.asInt(getColumnNameTipoEmissao());
						lotesCarregados++;
					} else if (cabVO.asInt(getColumnNameTipoEmissao()) != loteNFe.opcaoEnvio) {
						throw new Exception(new StringBuilder().append("Notas do mesmo lote (").append(docEletronico.numeroLote)
								.append(") com tipos de emiss\u00e3o diferentes, verifique.").toString());
					}
					loteNFe.notas.add(docEletronico);
				}
			}
		}
		return lotesCarregados;
	}

	/**
	 * Monta o assunto para o e-mail enviado ao cliente.
	 */
	@Override
	protected String buildAssuntoEmailNota(DynamicVO notaVO, int codModDoc) {
		// The subject mentions the correction letter under the same condition buildAnexosEmailNota
		// uses to attach it: a non-empty XMLENVCARTENVCLI.
		String assunto = null;
		StringBuffer assuntoBuf = new StringBuffer();
		assuntoBuf.append("Envio da CT-e - N.Doc ");
		assuntoBuf.append(StringUtils.stringZero(notaVO.asBigDecimal("NUMNOTA"), 9));
		assuntoBuf.append(" - S\u00e9rie ");
		assuntoBuf.append(notaVO.asString("SERIENOTA"));
		char[] conteudo = notaVO.asDymamicVO("ArquivoCTe").asClob("XMLENVCARTENVCLI");
		if (conteudo != null && conteudo.length > 0) {
			assuntoBuf.append(" + Carta de Corre\u00e7\u00e3o (CC-e)");
		}
		assunto = assuntoBuf.toString();
		return assunto;
	}

	/**
	 * Metodo que cria a mensagem que deve ser enviada no e-mail para o cliente.
	 */
	@Override
	protected String mensagemEmailNota(DynamicVO notaVO, int codModDoc) throws Exception {
		// HTML body with the document number passed through stringZero to width 9, series, issuer
		// data, issue date as dd/MM/yyyy and total formatted ###,##0.00; the text fields that are
		// null print as empty.
		StringBuffer messageBuf = new StringBuffer();
		SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
		//Cabecalho
		messageBuf.append("<html><body style=\"font-famaly: verdana; font-size:12px;\">");
		messageBuf.append("<b>Seguem dados da CT-e em anexo.</b><br/><br/>");
		//Dados do cabecalho da msg
		messageBuf.append("<table border=\"0\" style=\"font-famaly: verdana; font-size:12px;\">");
		messageBuf.append("<tr>");
		messageBuf.append("\t<td align=\"right\"><b>").append("N\u00famero do Documento:").append("</b></td>");
		messageBuf.append("\t<td>").append(StringUtils.stringZero(notaVO.asBigDecimal("NUMNOTA"), 9)).append("</td>");
		messageBuf.append("</tr>");
		messageBuf.append("<tr>");
		messageBuf.append("\t<td align=\"right\"><b>").append("S\u00e9rie:").append("</b></td>");
		messageBuf.append("\t<td>").append(StringUtils.getNullAsEmpty(notaVO.asString("SERIENOTA"))).append("</td>");
		messageBuf.append("</tr>");
		messageBuf.append("<tr>");
		messageBuf.append("\t<td align=\"right\"><b>").append("Raz\u00e3o Social:").append("</b></td>");
		messageBuf.append("\t<td>").append(StringUtils.getNullAsEmpty(notaVO.asString("Empresa.RAZAOSOCIAL"))).append("</td>");
		messageBuf.append("</tr>");
		messageBuf.append("<tr>");
		messageBuf.append("\t<td align=\"right\"><b>").append("CNPJ/CPF:").append("</b></td>");
		messageBuf.append("\t<td>").append(StringUtils.getNullAsEmpty(notaVO.asString("Empresa.CGC"))).append("</td>");
		messageBuf.append("</tr>");
		messageBuf.append("<tr>");
		messageBuf.append("\t<td align=\"right\"><b>").append("Telefone:").append("</b></td>");
		messageBuf.append("\t<td>").append(StringUtils.getNullAsEmpty(notaVO.asString("Empresa.TELEFONE"))).append("</td>");
		messageBuf.append("</tr>");
		messageBuf.append("<tr>");
		messageBuf.append("\t<td align=\"right\"><b>").append("Data da Emiss\u00e3o:").append("</b></td>");
		messageBuf.append("\t<td>").append(dtFormat.format(notaVO.asTimestamp("DTNEG"))).append("</td>");
		messageBuf.append("</tr>");
		messageBuf.append("<tr>");
		messageBuf.append("\t<td align=\"right\"><b>").append("Valor Total:").append("</b></td>");
		messageBuf.append("\t<td>R$").append(StringUtils.formatNumeric("###,##0.00", notaVO.asBigDecimal("VLRNOTA"))).append("</td>");
		messageBuf.append("</tr>");
		messageBuf.append("</table><br/>");
		//Fim da msg
		messageBuf.append("<b>Mensagem gerada automaticamente. N\u00e3o responder.</b> <br><br>");
		insereLogoMeldariaSePermitido(messageBuf);
		messageBuf.append("</body></html>");
		return messageBuf.toString();
	}

	/**
	 * Monta a coleção de anexos do e-mail da nota.
	 */
	@Override
	protected Collection<BigDecimal> buildAnexosEmailNota(DynamicVO notaVO) throws Exception {
		// Creates up to three AnexoMensagem rows and returns their NUANEXO values: the CT-e
		// distribution XML built by CTeUtils.buildXmlEnvCli with parameters from the note's own
		// company, the correction-letter XML when XMLENVCARTENVCLI is not empty, and the DACTE as
		// PDF when the first generated print holds a serialized JasperPrint. Z from getTipoAnexo
		// zips the XML parts under names ending in .zip.
		Collection<BigDecimal> anexos = new ArrayList<BigDecimal>();
		String tipoAnexo = getTipoAnexo(notaVO);
		String nomeXmlNFe = null;
		String nomeXmlCCe = null;
		//ANEXO XML DO CT-e ENVIADO AO CLIENTE
		if ("Z".equals(tipoAnexo)) {
			nomeXmlNFe = new StringBuilder().append(notaVO.asString("CHAVECTE")).append("-cte.zip").toString();
			nomeXmlCCe = new StringBuilder().append(notaVO.asString("CHAVECTE")).append("-cce.zip").toString();
		} else {
			nomeXmlNFe = new StringBuilder().append(notaVO.asString("CHAVECTE")).append("-cte.xml").toString();
			nomeXmlCCe = new StringBuilder().append(notaVO.asString("CHAVECTE")).append("-cce.xml").toString();
		}
		//pegar a informacao do XMl direto da CTE
		byte[] conteudoXmlCTe = CTeUtils.buildXmlEnvCli(buildParams(new Empresa(notaVO.asDymamicVO("Empresa"))), notaVO);
		if ("Z".equals(tipoAnexo)) {
			conteudoXmlCTe = ZipUtils.zip(new StringBuilder().append(nomeXmlNFe).append(".xml").toString(), conteudoXmlCTe);
		}
		DynamicVO anexoVO = salvarAnexo(nomeXmlNFe, conteudoXmlCTe);
		anexos.add(anexoVO.asBigDecimal("NUANEXO"));
		//ANEXO XML DA CARTA DE CORRECAO DO CT-e ENVIADO AO CLIENTE
		char[] conteudo = notaVO.asDymamicVO("ArquivoCTe").asClob("XMLENVCARTENVCLI");
		if (conteudo != null && conteudo.length > 0) {
			byte[] conteudoXmlCCe = new String(notaVO.asDymamicVO("ArquivoCTe").asClob("XMLENVCARTENVCLI")).getBytes("UTF-8");
			if ("Z".equals(tipoAnexo)) {
				conteudoXmlCCe = ZipUtils.zip(new StringBuilder().append(nomeXmlCCe).append(".xml").toString(), conteudoXmlCCe);
			}
			anexoVO = salvarAnexo(nomeXmlCCe, conteudoXmlCCe);
			anexos.add(anexoVO.asBigDecimal("NUANEXO"));
		}
		//ANEXO PDF DO DACTE ENVIADO AO CLIENTE
		Collection<DynamicVO> impressoesList = gerarJasperPrintAnexo(notaVO.asBigDecimal("NUNOTA"));
		if (impressoesList != null && !impressoesList.isEmpty()) {
			DynamicVO impressaoVO = impressoesList.iterator().next();
			byte[] bytes = (byte[]) impressaoVO.getProperty("CONTEUDO");
			if (bytes != null) {
				ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
				// The stored CONTEUDO is deserialized; only a JasperPrint is exported to PDF, and
				// any other object adds no attachment.
				ObjectInputStream ois = new ObjectInputStream(bais);
				Object content = ois.readObject();
				if ((content instanceof JasperPrint)) {
					JasperPrint jasperPrint = (JasperPrint) content;
					byte[] pdf = JasperExportManager.exportReportToPdf(jasperPrint);
					DynamicVO anexoDanfeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AnexoMensagem");
					anexoDanfeVO.setProperty("TIPO", "application/pdf");
					anexoDanfeVO.setProperty("ANEXO", pdf);
					anexoDanfeVO.setProperty("NOMEARQUIVO", new StringBuilder().append(notaVO.asString("CHAVECTE")).append("-dacte.pdf").toString());
					PersistentLocalEntity anexoDanfeEntity = dwfFacade.createEntity("AnexoMensagem", (EntityVO) anexoDanfeVO);
					anexoDanfeVO = (DynamicVO) anexoDanfeEntity.getValueObject();
					anexos.add(anexoDanfeVO.asBigDecimal("NUANEXO"));
				}
				ois.close();
				bais.close();
			}
		}
		return anexos;
	}

	@Override
	protected void resetStatusNotas() throws PersistenceException, Exception {
		for (Iterator<Empresa> itEmpresa = empresas.iterator(); itEmpresa.hasNext();) {
			Empresa empresa = (Empresa) itEmpresa.next();
			for (Iterator<ModeloDocumento> itModeloDocumento = empresa.modelosDocumento.values().iterator(); itModeloDocumento.hasNext();) {
				ModeloDocumento modeloDocumento = (ModeloDocumento) itModeloDocumento.next();
				for (Iterator<DocumentoEletronico> itDocumentoEletronico = modeloDocumento.notas.iterator(); itDocumentoEletronico.hasNext();) {
					DocumentoEletronico documentoEletronico = (DocumentoEletronico) itDocumentoEletronico.next();
					PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", documentoEletronico.numeroUnico);
					DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
					notaVO.setProperty("STATUSCTE", null);
					notaEntity.setValueObject((EntityVO) notaVO);
				}
			}
		}
	}

	/**
	 * Método que gera xml para uma nota cujo número é informado retornando o XML.
	 * 
	 * @param numeroNota número único da nota
	 * @return XML corresponde a nota.
	 */
	public byte[] gerarXMLDaNotaEmArquivo(BigDecimal numeroNota) throws Exception {
		// Returns the note's XML pretty-printed: the stored XML from ArquivoCTe when present,
		// otherwise a fresh XML built with a key of emission type 1 that is not saved. A failure
		// looking up the archive row is swallowed and treated as absent.
		DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroNota);
		DynamicVO arquivoNotaVO = null;
		try {
			BigDecimal nunota = notaVO.asBigDecimal("NUNOTA");
			arquivoNotaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO(getInstanceNameArquivosXML(), nunota);
		} catch (Exception e) {
		}
		Document docCTe = null;
		if (arquivoNotaVO != null && arquivoNotaVO.asClob("XML") != null) {
			docCTe = xmlIn.build(new CharArrayReader(arquivoNotaVO.asClob("XML")));
		} else {
			GeradorXmlCTe geradorXml = GeradorXmlCTe.getInstance();
			ChaveNFe chaveCTe = ChaveNFe.montaChaveNFe(notaVO, 1);
			Element xmlCTe = geradorXml.gerarXmlNota(numeroNota, chaveCTe);
			docCTe = new Document(xmlCTe);
			geradorXml.releaseResources();
		}
		XMLOutputter xmlOut = new XMLOutputter(Format.getPrettyFormat());
		CustomByteArrayOutputStream out = new CustomByteArrayOutputStream();
		xmlOut.output(docCTe, out);
		return out.getInternalBuffer();
	}

	/**
	 * Este método gera o xml de cada CT-e.
	 * @throws Exception
	 * @throws SQLException
	 */
	private void gerarXmlNotas() throws Exception, SQLException {
		// Resolves each model's emission type during generation.
		gerarXmlNotas(false);
	}

	/**
	 * Este método gera o xml de cada CT-e.
	 * @throws Exception
	 * @throws SQLException
	 */
	@Override
	protected void gerarXmlNotas(boolean tipoEmissaoResolvido) throws Exception, SQLException {
		GeradorXmlCTe geradorXmlCTe = GeradorXmlCTe.getInstance();
		for (Iterator<Empresa> itEmpresa = empresas.iterator(); itEmpresa.hasNext();) {
			Empresa empresa = (Empresa) itEmpresa.next();
			for (Iterator<ModeloDocumento> itModeloDocumento = empresa.modelosDocumento.values().iterator(); itModeloDocumento.hasNext();) {
				ModeloDocumento modeloDocumento = (ModeloDocumento) itModeloDocumento.next();
				for (Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator(); ite.hasNext();) {
					DocumentoEletronico cte = (DocumentoEletronico) ite.next();
					//Carrega dados do cabecalho da nota
					PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", cte.numeroUnico);
					DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
					boolean enviadaEpec = notaJaEnviadaEPEC(notaVO);
					// indexOf on the text V-R accepts status V or R.
					if (cte.status == null || "V-R".indexOf(cte.status) > -1) {
						boolean salvaChaveCab = true;
						// An unnumbered note gets NUMNOTA 1 on the value object only to build a
						// provisional key; the header is not written, and numerarNotas later
						// replaces number and key.
						if (notaVO.asInt("NUMNOTA") == 0) {
							salvaChaveCab = false;
							notaVO.setProperty("NUMNOTA", BigDecimal.ONE);
							cte.chave = null;
						}
						// true is passed when the caller has already forced the type, as
						// imprimirDacte does for FSDA.
						if (!tipoEmissaoResolvido) {
							resolveTiposEmissao(empresa, modeloDocumento);
						}
						if (cte.chave == null) {
							cte.chave = ChaveNFe.montaChaveNFe(notaVO, modeloDocumento.tipoEmissao);
							if (cte.chave == null) {
								throw new IllegalStateException("A chave do CT-e n\u00e3o foi gerada.");
							}
						}
						cte.xml = geradorXmlCTe.gerarXmlNota(cte.numeroUnico, cte.chave);
						if (salvaChaveCab) {
							salvaChaveCabNota(notaVO, cte, empresa.ambienteCTe);
							notaEntity.setValueObject((EntityVO) notaVO);
						}
					} else if ("I".equals(cte.status)) {
						int tipoEmissaoNota = notaVO.asInt("TPEMISCTE");
						// A note sent earlier under another emission type is removed from this run
						// entirely.
						if (tipoEmissaoNota != modeloDocumento.tipoEmissao) {
							ite.remove();
							continue;
						}
						// Its lot was already sent, so only the stored XML is loaded and enviar
						// stays false.
						cte.enviar = false;
						carregarXmlNota(notaVO, cte);
					} else if ("S".equals(cte.status)) {
						try {
							carregarXmlNota(notaVO, cte);
						} catch (Exception e) {
							// Rebuilding needs the note number and key; without either the load
							// failure is rethrown.
							if ((cte.numeroUnico == null) || (cte.chave == null)) {
								throw e;
							}
							cte.xml = geradorXmlCTe.gerarXmlNota(cte.numeroUnico, cte.chave);
						}
					} else {
						carregarXmlNota(notaVO, cte);
					}
					// notaJaEnviadaEPEC is true when both DHREGDPEC and NUMREGDPEC are set; such
					// notes are removed from non-normal models with a follow-up message.
					if ((enviadaEpec) && (modeloDocumento.tipoEmissao != 1)) {
						ite.remove();
						adicionaAcompanhamento(cte, "Nota enviada anteriormente para conting\u00eancia EPEC. S\u00f3 pode ser autorizada pela SEFAZ.");
					}
				}
				if (modeloDocumento.tipoEmissao == 4) {
					for (Iterator<DocumentoEletronico> itNFe = modeloDocumento.notas.iterator(); itNFe.hasNext();) {
						DocumentoEletronico nfe = (DocumentoEletronico) itNFe.next();
						// The EPEC XML is built after the loop so it covers only the notes that
						// remain in the model.
						nfe.xmlDpec = geradorXmlCTe.gerarXmlEPEC(nfe.numeroUnico, "Contingencia EPEC em decorrencia de problemas tecnicos.", nfe.chave, empresa);
					}
				}
			}
		}
		geradorXmlCTe.releaseResources();
	}

	/**
	 * Este método salva a chave da nota no cabeçalho da nota.
	 * @param notaVO VO do cabeçalho da nota.
	 * @param cte Objeto {@link DocumentoEletronico}
	 * com a chave da nota preenchida.
	 * @param ambiente ambiente do CT-e da empresa.
	 */
	private void salvaChaveCabNota(DynamicVO notaVO, DocumentoEletronico cte,
			String ambiente) {
		// Copies random number, key, emission type and environment to the header value object;
		// nothing is persisted until the caller calls setValueObject.
		notaVO.setProperty("NUMALEATORIOCTE", BigDecimalUtil.valueOf(cte.chave.getNumeroAleatorio()));
		notaVO.setProperty("CHAVECTE", cte.chave.getChave());
		notaVO.setProperty("TPEMISCTE", BigDecimalUtil.valueOf(cte.chave.getTipoEmissao()));
		notaVO.setProperty("TPAMBCTE", ambiente);
		Timestamp now = TimeUtils.getNow();
		Timestamp dataMovimento = notaVO.asTimestamp("DTMOV");
		if (TimeUtils.compareOnlyDates(dataMovimento, now) == 0) {
			// Só atualiza a hora de movimento se o documento estiver com a data de movimento igual a atual.
			notaVO.setProperty("HRMOV", TimeUtils.timestamp2BigDecimal(now));
		}
	}

	/**
	 * Este método valida o xml de cada nota.
	 * @throws Exception
	 */
	@Override
	protected void validarXmlsNotas() throws Exception {
		// Counts valid notes per company: signed notes count without validation, others are
		// wrapped in an enviCTe with idLote 1 and checked by validarCTe. A failing note goes to
		// tratarXmlInvalido with the iterator positioned on it, and its XML is detached in all
		// cases so it can be wrapped again later.
		for (Iterator<Empresa> itEmpresa = empresas.iterator(); itEmpresa.hasNext();) {
			Empresa empresa = (Empresa) itEmpresa.next();
			for (Iterator<ModeloDocumento> itModeloDocumento = empresa.modelosDocumento.values().iterator(); itModeloDocumento.hasNext();) {
				ModeloDocumento modeloDocumento = (ModeloDocumento) itModeloDocumento.next();
				Map<String, String> params = new HashMap<String, String>();
				params.put("idLote", "1");
				params.put("uf", empresa.uf);
				params.put("cnpj", empresa.cgc);
				params.put("tipoAmbiente", empresa.ambienteCTe);
				params.put("opcaoEnvio", CTeUtils.getOpcaoEnvioPorTipoEmissao(modeloDocumento.tipoEmissao, empresa.uf));
				for (Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator(); ite.hasNext();) {
					DocumentoEletronico cte = (DocumentoEletronico) ite.next();
					addCustomParams(params, cte.codModDoc, 0);
					if (cte.xmlAssinado) {
						empresa.notasValidas++;
					} else {
						Element enviCTe = new Element("enviCTe");
						XMLUtils.setAttibuteValue(enviCTe, "versao", "2.00");
						XMLUtils.addContentElement(enviCTe, "idLote", "1");
						enviCTe.addContent(cte.xml);
						XMLUtils.setNamespaceRecursively(enviCTe, Constants.NAMESPACE_CTE);
						try {
							final Document cteDoc = new Document(enviCTe);
							SanNFe.getInstance().validarCTe(cteDoc, params);
							empresa.notasValidas++;
						} catch (Exception e) {
							tratarXmlInvalido(ite, cte, e);
						} finally {
							cte.xml.detach();
						}
					}
				}
			}
		}
	}

	/**
	 * Este método remove empresas que não possuem nenhuma nota válida para processar.
	 */
	@Override
	protected void removeEmpresasSemNotasValidas() {
		// Removes companies whose notasValidas is below 1; a company without any model is not
		// checked and stays.
		Iterator<Empresa> ite = empresas.iterator();
		while (ite.hasNext()) {
			Empresa empresa = (Empresa) ite.next();
			for (Iterator<ModeloDocumento> itModeloDocumento = empresa.modelosDocumento.values().iterator(); itModeloDocumento.hasNext();) {
				ModeloDocumento modeloDocumento = (ModeloDocumento) itModeloDocumento.next();
				if (empresa.notasValidas < 1) {
					ite.remove();
					break;
				}
			}
		}
	}

	@Override
	protected void updateStatusNota(DocumentoEletronico documentoEletronico, String status)
			throws Exception, PersistenceException {
		// Writes STATUSCTE on the header only; the in-memory status of the DocumentoEletronico is
		// not changed.
		PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota",
				documentoEletronico.numeroUnico);
		DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
		notaVO.setProperty("STATUSCTE", status);
		notaEntity.setValueObject((EntityVO) notaVO);
	}

	private void insereLogoMeldariaSePermitido(StringBuffer messageBuf) {
		// Appends a branded footer between two horizontal rules unless the constructor found the
		// removal parameter set to S.
		if (!paramRemoverLogoMeldariaEmail) {
			messageBuf.append("<HR WIDTH=100% style=\"border:1px solid #228B22;\">");
			messageBuf.append(
					"<a href=\"http://www.fornecedor.example\"><img src= \"http://aplicacoes.fornecedor.example/imagens/logo_fornecedor.jpg\"></a>");
			messageBuf.append(
					"<i>Powered by Fornecedor Exemplo. -</i> <a href=\"http://www.fornecedor.example\">www.fornecedor.example</a><br>");
			messageBuf.append("<HR WIDTH=100% style=\"border:1px solid #228B22;\">");
		}
	}

	@Override
	protected void marcarStatusNotaComoAguardandoCorrecao(DocumentoEletronico documentoEletronico, Element xmlProtocolo, DynamicVO notaVO)
		throws Exception {
		// Sets R on the value object and in memory; the caller persists the value object. The
		// follow-up text is the xMotivo child of the given element, which is either a protocol or
		// a whole reply.
		notaVO.setProperty("STATUSCTE", "R");
		documentoEletronico.status = "R";

		adicionaAcompanhamento(documentoEletronico, XMLUtils.getContentChildAsString(xmlProtocolo, "xMotivo"));
	}

	@Override
	protected void validarLicencaDeUso() {
		// Called by each batch entry point before it opens a session.
		SASUtil.checarLicencaDeUso(new String[]{"30656"}, 
				"O serviço de emissão de CT-e não está presente em sua licença de uso do sistema, verifique.");
	}

	@Override
	protected void addCustomParams(Map<String, String> params, int codModDoc, int versao) throws Exception {
		// Overwrites tipo and versao on every call, so one map can be reused across notes of
		// different models.
		params.put("tipo", "cte");
		params.put("versao", ComercialUtils.getVersaoCTe(codModDoc));
	}

	@Override
	protected String getColumnNameTipoEmissao() {
		return "TPEMISCTE";
	}

	@Override
	protected String getInstanceNameArquivosXML() {
		return "ArquivoCTe";
	}

	@Override
	protected String getProtocoloTagName() {
		return "protCTe";
	}

	@Override
	protected String getRootTagName() {
		return "cteProc";
	}

	@Override
	protected Namespace getNamespace() {
		return ConstantsCTe.NAMESPACE_CTE;
	}

	@Override
	protected String getTagVersao(String tag, int codModDoc, Empresa empresa) throws Exception {
		// Returns 2.00 for any tag, model and company.
		return "2.00";
	}

	@Override
	public void enviarEmailXMLNota(final BigDecimal nuNota) throws Exception {

		JapeSession.SessionHandle hnd = null;
		// Sends the CT-e XML e-mail for one note after three checks that each add a warning and
		// return: the note must be a CT-e note, it must have STATUSCTE A and a stored XML, and its
		// company's TPAMBCTE must be neither empty nor 0.
		try {
			hnd = JapeSession.open();
			final DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
					nuNota);

			if (!ComercialUtils.ehCTE(notaVO)) {
				relatorioServicos.addAviso(nuNota,
						new StringBuilder("A nota ").append(nuNota).append(" Não está configurada para ser CTe.").toString());
				return;
			}

			DynamicVO arquivoCTe = notaVO.asDymamicVO("ArquivoCTe");
			if (!"A".equals(notaVO.asString("STATUSCTE"))
					|| (arquivoCTe.getProperty("XML") == null)) {
				relatorioServicos.addAviso(nuNota, "A nota ainda não foi aprovada.");
				return;
			}

			final DynamicVO empresaFinVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO(
					"EmpresaFinanceiro", notaVO.asBigDecimal("CODEMP"));

			if (StringUtils.isEmpty(empresaFinVO.asString("TPAMBCTE"))
					|| "0".equals(empresaFinVO.asString("TPAMBCTE"))) {
				relatorioServicos.addAviso(nuNota, new StringBuilder("O ambiente CTE-e da empresa \"")
						.append(notaVO.asBigDecimal("CODEMP")).append("\" não está em Homologação/Produção.").toString());
				return;
			}

			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					enviarEmailNota(notaVO);
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Template for CT-e events. enviar loads the note, creates a new EventoCTe row for the
	 * sequence, builds the eventoCTe XML with the subclass's detail, signs and sends it;
	 * processaRetorno then reads the reply, updates the event row and saves the reply XML in the
	 * subclass's columns. Every helper that uses hnd expects enviar to have opened it.
	 */
	private abstract class EventoCTe {

		protected String protocoloCTe;
		/**
		 * The event XML that was sent; subclasses may preset it, and enviar fills it with the
		 * signed event root when it is still null.
		 */
		protected Element cteElement;
		/**
		 * The last reply element from the service, set by processaRetorno.
		 */
		protected Element xmlRet;
		protected BigDecimal nuNota;
		protected Empresa empresa;
		protected String chaveCte;
		protected String opcaoEnvio;
		/**
		 * Session opened by enviar and used by every execWithTX in these helpers.
		 */
		protected JapeSession.SessionHandle hnd;
		protected String xMotivo;
		protected String justificativa;
		protected String nroRecibo;
		protected Timestamp dhRecibo;
		protected BigDecimal codStatusProcEvento;
		/**
		 * Message pattern taking the event description, status code and motivo; subclasses format
		 * the same text inline.
		 */
		protected static final String MSG_EVENTO_NAO_VINCULADO = "Lote de evento para %s processado. Mas o evento não foi vinculado a CTe. Status de retorno: %d, motivo: %s.";

		protected abstract String getMsgErroEnvioSEFAZ();
		protected abstract Element getDetElemento() throws Exception;
		protected abstract BigDecimal getCodigoEvento();
		protected abstract void salvaXmlEnvio() throws Exception;
		protected abstract void salvaXmlAutorizacao() throws Exception;
		protected abstract DynamicVO getEventoCTeVO() throws Exception;
		protected abstract String getDescricaoEvento();
		protected abstract NFeServiceReturn assinarXmlEvento(Document xml, Map<String, String> params) throws Exception;
		protected abstract NFeServiceReturn cteRecepcaoEvento(Document xml, Map<String, String> params) throws Exception;
		protected abstract void adicionaAcompanhamento(String ocorrencia) throws Exception;
		protected abstract void determinaOpcaoServicoEnvio(int codStatus, String motivo) throws Exception;
		protected abstract void verificaStatusRetorno(int codStatus, String motivo) throws Exception;

		EventoCTe() {}

		public Element gerarXmlEnvioEvento(BigDecimal sequenciaEnvio) throws Exception {
			// Builds the eventoCTe envelope; its Id is ID, the event code, the CT-e key and
			// stringZero(sequence, 2), so cancellation sequence 1 yields ID110111 followed by the
			// key and stringZero(1, 2).
			Element eventoCTeElem = new Element("eventoCTe");
			eventoCTeElem.setAttribute("versao", "2.00");

			Element infEventoElem = new Element("infEvento");
			eventoCTeElem.addContent(infEventoElem);

			StringBuilder idBuf = new StringBuilder();
			idBuf.append("ID").append(getCodigoEvento()).append(chaveCte).append(StringUtils.stringZero(sequenciaEnvio, 2));
			infEventoElem.setAttribute("Id", idBuf.toString());

			XMLUtils.addContentElement(infEventoElem, "cOrgao", empresa.ufIbge);
			XMLUtils.addContentElement(infEventoElem, "tpAmb", empresa.ambienteCTe);
			XMLUtils.addContentElement(infEventoElem, "CNPJ", empresa.cgc);
			XMLUtils.addContentElement(infEventoElem, "chCTe", chaveCte);

			// dhEvento comes from the per-UF clock under cte_ plus the UF, the key
			// consultaStatusServico keeps up to date, and is formatted without a zone offset.
			Date dhEvento = new Date(NfeTimeZone.getInstance().getTimeByUf(new StringBuilder("cte_").append(empresa.uf).toString()));
			SimpleDateFormat formatDhEventoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			String data = formatDhEventoFormat.format(dhEvento);
			XMLUtils.addContentElement(infEventoElem, "dhEvento", data);

			XMLUtils.addContentElement(infEventoElem, "tpEvento", getCodigoEvento());
			XMLUtils.addContentElement(infEventoElem, "nSeqEvento", sequenciaEnvio);

			Element detEventoElem = getDetElemento();
			infEventoElem.addContent(detEventoElem);

			// The namespace is applied last so the subclass's detail element is included.
			XMLUtils.setNamespaceRecursively(eventoCTeElem, ConstantsCTe.NAMESPACE_CTE);

			return eventoCTeElem;
		}

		/**
		 * Creates an EventoCTe row for the given note and this event's code in its own transaction
		 * and returns its value object.
		 */
		protected DynamicVO buildNewSequenciaEventoEpecVO(final BigDecimal numeroUnico) throws Exception {
			final DynamicVO newEventoCTeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("EventoCTe");
			newEventoCTeVO.setProperty("NUNOTA", numeroUnico);
			newEventoCTeVO.setProperty("CODEVE", getCodigoEvento());

			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					dwfFacade.createEntity("EventoCTe", (EntityVO) newEventoCTeVO);
				}
			});

			return newEventoCTeVO;
		}

		/**
		 * Records an AcompanhamentoEvento row with the current time and, in the same transaction,
		 * appends the text to the note's follow-up.
		 */
		protected void criarNovoAcompanhamento(final String ocorrencia) throws Exception {
			final DynamicVO acompEventoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AcompanhamentoEvento");
			acompEventoVO.setProperty("NUNOTA", nuNota);
			acompEventoVO.setProperty("CODEVENTO", getCodigoEvento());
			acompEventoVO.setProperty("DHOCOR", TimeUtils.getNow());
			acompEventoVO.setProperty("OCORRENCIA", ocorrencia.toCharArray());

			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					// Persiste a ocorrência
					dwfFacade.createEntity("AcompanhamentoEvento", (EntityVO) acompEventoVO);
					// Atualiza o acompanhamento da nota.
					ComercialUtils.addAcompanhamentoNota(nuNota, ocorrencia);
				}

			});
		}

		/**
		 * Reads cStat, xMotivo, dhRegEvento and nProt from the reply's infEvento; cStat is
		 * mandatory and a missing xMotivo becomes Sem motivo. Any status other than 135 goes to
		 * verificaStatusRetorno, which may throw before the event row and authorization XML are
		 * saved; 634, 635 and 637 first update the UF time zone from the reply. Returns the
		 * status.
		 */
		private BigDecimal processaRetorno(Element retEnvEventoElem) throws Exception {
			// read values from protocolo
			Element infRetornoElem = XMLUtils.SimpleXPath.selectSingleNode(retEnvEventoElem, ".//infEvento");

			xmlRet = retEnvEventoElem;

			// Recupera informações do retorno.
			Element cStatProcEventElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//cStat");
			if (cStatProcEventElem == null) {
				throw new Exception(new StringBuilder("Não foi retornado código de status do processamento do evento de ")
						.append(getDescricaoEvento()).append(".").toString());
			}

			codStatusProcEvento = new BigDecimal(cStatProcEventElem.getText());

			Element xMotivoElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//xMotivo");
			xMotivo = xMotivoElem == null ? "Sem motivo" : xMotivoElem.getText();

			Element dhRegEventoElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//dhRegEvento");
			if (dhRegEventoElem != null && StringUtils.getEmptyAsNull(dhRegEventoElem.getText()) != null) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				// SimpleDateFormat.parse reads from the start of the text, so a trailing zone
				// offset after the seconds is ignored.
				dhRecibo = new Timestamp(sdf.parse(dhRegEventoElem.getText()).getTime());
			}

			Element nProtElement = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//nProt");
			if (nProtElement != null && StringUtils.getEmptyAsNull(nProtElement.getText()) != null) {
				nroRecibo = nProtElement.getText();
			}

			if (codStatusProcEvento.intValue() != 135) {
				switch (codStatusProcEvento.intValue()) {
				case 634:
				case 635:
				case 637:
					atualizarTimeZoneByUf(infRetornoElem);
					break;
				}

				verificaStatusRetorno(codStatusProcEvento.intValue(), xMotivo);
			}

			atualizaInformacoesEvento();
			salvaXmlAutorizacao();

			return codStatusProcEvento;
		}


		/**
		 * Updates the time zone of the UF named by the numeric cOrgao, keyed by the abbreviation
		 * from Estado.getSiglaEstado; nothing happens when either element is missing.
		 */
		private void atualizarTimeZoneByUf(Element infRetornoElem) throws Exception {
			Element dhRegEventoElement = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//dhRegEvento");
			Element cOrgaoElement = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//cOrgao");
			if (dhRegEventoElement != null && cOrgaoElement != null) {
				int codigoUf = new BigDecimal(cOrgaoElement.getText().trim()).intValue();
				NfeTimeZone.getInstance().updateUfTimeZone(br.com.meldaria.nfe.util.Estado.getSiglaEstado(codigoUf), dhRegEventoElement.getText());
			}
		}

		/**
		 * Writes the serialized cteElement into the named ArquivoCTe column in its own
		 * transaction; nothing happens while cteElement is null, and a missing archive row becomes
		 * an exception naming the note.
		 */
		protected void salvaXmlEnvio(final String propertyName) throws Exception {
			if (cteElement != null) {
				hnd.execWithTX(new JapeSession.TXBlock() {

					@Override
					public void doWithTx() throws Exception {

						try {
							PersistentLocalEntity entity = dwfFacade.findEntityByPrimaryKey(
									ServicosCTeHelper.this.getInstanceNameArquivosXML(),
									new Object[] { nuNota });
							DynamicVO cteVO = (DynamicVO) entity.getValueObject();
							char[] xml = XMLUtils.elementToString(cteElement).toCharArray();
							cteVO.setProperty(propertyName, xml);
							entity.setValueObject((EntityVO) cteVO);
						} catch (FinderException e) {
							throw new Exception(
									new StringBuilder(
											"Não foi possível encontrar o registro de arquivos de XML para o CTe com número único ")
													.append(nuNota).append(".")
													.toString());
						}

					}
				});
			}
		}

		/**
		 * Updates the event row returned by the subclass with the XML and current user, plus
		 * description, justification, receipt time, receipt number and status only when present. A
		 * null event value object skips the update.
		 */
		protected void atualizaInformacoesEvento() throws Exception {
			DynamicVO eventoVO = getEventoCTeVO();
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					if (eventoVO != null) {
						PersistentLocalEntity eventoEntity = dwfFacade.findEntityByPrimaryKey("EventoCTe",
								new Object[] { eventoVO.asBigDecimal("NUNOTA"), eventoVO.asBigDecimal("CODEVE"),
										eventoVO.asBigDecimal("SEQEVE") });
						// setXmlEnvioRetorno detaches cteElement and xmlRet into a new
						// procEventoCTe each time, so a later call simply moves them into another
						// wrapper.
						setXmlEnvioRetorno(eventoVO, "XML");
						eventoVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
						if (StringUtils.getEmptyAsNull(getDescricaoEvento()) != null)
							eventoVO.setProperty("DESCEVE", getDescricaoEvento());
						if (StringUtils.getEmptyAsNull(justificativa) != null)
							eventoVO.setProperty("JUSTEVE", justificativa);

						if (dhRecibo != null)
							eventoVO.setProperty("DHRECIBO", dhRecibo);
						if (nroRecibo != null)
							eventoVO.setProperty("NRORECIBO", nroRecibo);

						if (codStatusProcEvento != null)
							eventoVO.setProperty("CODSTATUS", codStatusProcEvento);

						eventoEntity.setValueObject((EntityVO) eventoVO);
					}
				}
			});
		}

		/**
		 * Creates a new EventoCTe row for nuNota and this event's code; enviar reads SEQEVE from
		 * the returned value object.
		 */
		protected DynamicVO buildNewSequenciaEventoVO() throws Exception {
			final DynamicVO newEventoCTeVO = (DynamicVO) dwfFacade
					.getDefaultValueObjectInstance("EventoCTe");
			newEventoCTeVO.setProperty("NUNOTA", nuNota);
			newEventoCTeVO.setProperty("CODEVE", getCodigoEvento());

			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					EntityFacadeFactory.getDWFFacade().createEntity("EventoCTe",
							(EntityVO) newEventoCTeVO);
				}
			});

			return newEventoCTeVO;
		}

		/**
		 * Stores the reply in the first column and the procEventoCTe wrapper of sent event and
		 * reply in the second, in one transaction.
		 */
		protected void salvaXmlAutorizacao(final String propertyNamePROTCANC, final String propertyNameENVCLI)
				throws Exception {
			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {

					EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
					PersistentLocalEntity cteEntity = dwfEntityFacade.findEntityByPrimaryKey(getInstanceNameArquivosXML(), nuNota);
					DynamicVO cteVO = (DynamicVO) cteEntity.getValueObject();
					if (xmlRet != null) {
						char[] xml = XMLUtils.elementToString(xmlRet).toCharArray();
						cteVO.setProperty(propertyNamePROTCANC, xml);
					}
					setXmlEnvioRetorno(cteVO, propertyNameENVCLI);
					cteEntity.setValueObject((EntityVO) cteVO);
				}

			});

		}

		/**
		 * Both the sent event and the reply must exist; otherwise the column is left as it is.
		 */
		private void setXmlEnvioRetorno(DynamicVO vo, String propertyName) throws Exception {
			if (cteElement != null) {
				if (xmlRet != null) {
					Element procEventoNFeElem = new Element("procEventoCTe");
					procEventoNFeElem.setAttribute("versao", "2.00");
					procEventoNFeElem.addContent(cteElement.detach());
					procEventoNFeElem.addContent(xmlRet.detach());

					Document docEnvCli = new Document(procEventoNFeElem);
					vo.setProperty(propertyName, XMLUtils.documentToString(docEnvCli, "UTF-8").toCharArray());
				}
			}
		}

		/**
		 * Sends the event for nuNota. Failures while sending or while processing the reply are
		 * first written to the follow-up and rethrown as EventNfeException; the outer catch hands
		 * every exception to MGEModelException.throwMe, and the session is closed in all cases.
		 */
		public void enviar(BigDecimal nuNota) throws Exception {
			try {
				hnd = JapeSession.open();
				DynamicVO cabVo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
				DynamicVO empresaVo = (DynamicVO) cabVo.getProperty("Empresa");
				this.empresa = new Empresa(empresaVo);
				this.nuNota = nuNota;
				this.chaveCte = cabVo.asString("CHAVECTE");
				this.protocoloCTe = cabVo.asString("NUMPROTOCCTE");

				// Recupera sequencia
				DynamicVO eventoCTeVO = buildNewSequenciaEventoVO();
				// The new row's SEQEVE becomes nSeqEvento and the last part of the event Id.
				BigDecimal seqEvento = eventoCTeVO.asBigDecimal("SEQEVE");

				// Monta XML de envio
				Element eventoElem = gerarXmlEnvioEvento(seqEvento);

				opcaoEnvio = "1";

				// Monta parâmetros do lote
				Map<String, String> param = this.buildParams(empresa);
				param.put("opcaoEnvio", opcaoEnvio);

				// Constroi documento.
				Document xml = new Document((Element) eventoElem.detach());
				// com isso remove o namespace antigo aplicando o namespace que seria gerado
				// caso o XML fosse montado a partir do XML em String
				String strXml = XMLUtils.documentToString(xml, "UTF-8");
				xml = XMLUtils.buildDocumentFromString(strXml);
				// The signer is set to the company's CNPJ before signing.
				AssinadorNFe.setCurrent(empresa.cgc);
				NFeServiceReturn cteRet = assinarXmlEvento(xml, param);

				// A signing result replaces the document and tells the sending call that it is
				// already signed.
				if (cteRet != null) {
					param.put("xmlAssinado", "true");
					xml = cteRet.getXmlSigned();
				}

				BigDecimal codStatus;
				try {
					cteRet = cteRecepcaoEvento(xml, param);
				} catch (Exception e) {
					String ocorrencia = e.getMessage() == null ? "Erro interno."
							: new StringBuilder("Erro no envio do evento ").append(getDescricaoEvento()).append(": ").append(e.getMessage()).toString();
					adicionaAcompanhamento(ocorrencia);
					EventNfeException nfeE = new EventNfeException(e.getMessage());
					nfeE.initCause(e.getCause());
					throw nfeE;
				}

				try {
					// An event that did not preset cteElement keeps the signed event root, which
					// salvaXmlEnvio and setXmlEnvioRetorno store.
					if (cteElement == null)
						cteElement = xml.detachRootElement();
					codStatus = processaRetorno(cteRet.getElement());
					// salvaXmlEnvio runs after processaRetorno, so the sent XML is stored only
					// when the reply was accepted or verificaStatusRetorno let it pass.
					salvaXmlEnvio();
				} catch (Exception e) {
					adicionaAcompanhamento(e.getMessage());
					EventNfeException nfeE = new EventNfeException(e.getMessage());
					nfeE.initCause(e.getCause());
					throw nfeE;
				}

				final PersistentLocalEntity persistentEventVo = dwfFacade.findEntityByPrimaryKey("EventoCTe", new Object[] { nuNota,
						getCodigoEvento(), seqEvento });
				DynamicVO vo = (DynamicVO) persistentEventVo.getValueObject();
				// The event row gets the returned status again, in its own transaction.
				vo.setProperty("CODSTATUS", codStatus);

				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						persistentEventVo.setValueObject((EntityVO) vo);
					}
				});
			} catch (Exception e) {
				MGEModelException.throwMe(e);
			} finally {
				JapeSession.close(hnd);
			}

		}

		/**
		 * Starts unsigned with opcaoEnvio 1; enviar switches xmlAssinado to true once signing
		 * returns a result.
		 */
		private Map<String, String> buildParams(Empresa empresa) {
			Map<String, String> params = new HashMap();
			params.put("xmlAssinado", "false");
			params.put("uf", empresa.uf);
			params.put("cnpj", empresa.cgc);
			params.put("tipoAmbiente", empresa.ambienteCTe);
			params.put("opcaoEnvio", "1");
			return params;
		}

		public void setCteElement(Element cteElement) {
			this.cteElement = cteElement;
		}

	}

	/**
	 * Correction-letter event. camposAlterados is a comma-separated list of hyphen paths inside
	 * infCte, each optionally ending in =sequence, whose current values are read from cteElement.
	 */
	private class EventoCartaCorrecaoCTe extends EventoCTe {


		/**
		 * Fixed usage-condition text placed in xCondUso of every correction letter.
		 */
		private final String CONDICAO_USO_CARTA_CORRECAO = "A Carta de Correcao e disciplinada pelo Art. 58-B do CONVENIO/SINIEF 06/89: Fica permitida a utilizacao de carta de correcao, para regularizacao de erro ocorrido na emissao de documentos fiscais relativos a prestacao de servico de transporte, desde que o erro nao esteja relacionado com: I - as variaveis que determinam o valor do imposto tais como: base de calculo, aliquota, diferenca de preco, quantidade, valor da prestacao;II - a correcao de dados cadastrais que implique mudanca do emitente, tomador, remetente ou do destinatario;III - a data de emissao ou de saida.";
		private final String DESCRICAO_EVENTO = "Carta de Correcao";
		private String camposAlterados;

		EventoCartaCorrecaoCTe() {
			super();
		}

		@Override
		protected String getMsgErroEnvioSEFAZ() {
			return "Tentativa de envio de CCe para SCAN ou DPEC. A carta de correção só pode ser enviada para a Receita Federal (SEFAZ), no momento essa não se encontra em operação.";
		}

		@Override
		protected Element getDetElemento() throws Exception {

			Element detEventoElem = new Element("detEvento");

			detEventoElem.setAttribute("versaoEvento", "2.00");


			// Each alteration needs at least two hyphen parts, the last two naming group and
			// field. For det-prod-xProd=2 the group is prod, the field xProd, the sequence 2 and
			// the XPath .//det/prod/xProd; emit-enderEmit-xLgr has no sequence.
			String[] alteracoes = this.camposAlterados.split(",");


			Element evCCeCTe = new Element("evCCeCTe");
			XMLUtils.addContentElement(evCCeCTe, "descEvento", "Carta de Correcao");

			for (String alteracao : alteracoes) {

				Element infCorrecao = new Element("infCorrecao");

				String[] pathStructure = alteracao.split("-");
				String grupoAlterado = pathStructure[pathStructure.length - 2];
				String campoAlterado = pathStructure[pathStructure.length - 1];
				alteracao = alteracao.split("=")[0];
				String sequencia = null;
				if (campoAlterado.contains("=")) {
					String[] campoSeq = campoAlterado.split("=");
					campoAlterado = campoSeq[0];
					if (campoSeq.length > 1) {
						sequencia = campoSeq[1];
					}
				}

				String xPath = new StringBuilder(".//").append(alteracao.replaceAll("-", "/")).toString();
				Element infCte = SimpleXPath.selectSingleNode(cteElement, ".//infCte");
				Collection<Element> elementosAlterado = SimpleXPath.selectNodes(infCte, xPath);

				// A match is taken when no sequence was given, when its parent has no sequencia
				// attribute, or when that attribute equals the sequence; every match adds its
				// three tags to the same infCorrecao.
				for (Element elementoAlterado : elementosAlterado) {
					Element grupoElement = elementoAlterado.getParentElement();
					SimpleXPath.selectSingleNode(infCte, new StringBuilder(".//").append(grupoAlterado).toString());

					if (sequencia == null || XMLUtils.getAttributeAsString(grupoElement, "sequencia") == null
							|| sequencia.equals(XMLUtils.getAttributeAsString(grupoElement, "sequencia"))) {
						XMLUtils.addContentElement(infCorrecao, "grupoAlterado", grupoAlterado);
						XMLUtils.addContentElement(infCorrecao, "campoAlterado", campoAlterado);
						XMLUtils.addContentElement(infCorrecao, "valorAlterado",
								XMLUtils.getContentAsString(elementoAlterado));

						if (sequencia != null) {
							XMLUtils.addContentElement(infCorrecao, "nroItemAlterado", sequencia);
						}
					}
				}

				evCCeCTe.addContent(infCorrecao);
			}

			XMLUtils.addContentElement(evCCeCTe, "xCondUso", CONDICAO_USO_CARTA_CORRECAO);

			detEventoElem.addContent(evCCeCTe);

			// cteElement is cleared so enviar later keeps the signed event root in it instead of
			// the input CT-e.
			this.cteElement = null;
			return detEventoElem;
		}

		@Override
		public BigDecimal getCodigoEvento() {
			return EventosCTe.CARTA_CORREACAO;
		}

		/**
		 * Besides XMLENVCARTA, a CartaCorrecaoCTE row with the path list and the sent XML is
		 * created on every send.
		 */
		@Override
		protected void salvaXmlEnvio() throws Exception {
			super.salvaXmlEnvio("XMLENVCARTA");

			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					DynamicVO vo = (DynamicVO) ServicosCTeHelper.this.dwfFacade.getDefaultValueObjectInstance("CartaCorrecaoCTE");

					vo.setProperty("NUNOTA", nuNota);
					vo.setProperty("PATHALT", camposAlterados);
					vo.setProperty("XMLCCE", XMLUtils.elementToString(cteElement).toCharArray());
					ServicosCTeHelper.this.dwfFacade.createEntity("CartaCorrecaoCTE", (EntityVO) vo);
				}
			});
		}

		/**
		 * Returns the first EventoCTe row of this note and code, creating one when none exists.
		 */
		@Override
		protected DynamicVO getEventoCTeVO() throws Exception {
			Collection<DynamicVO> eventosCTEVO = ServicosCTeHelper.this.dwfFacade
					.findByDynamicFinderAsVO(new FinderWrapper("EventoCTe", "this.NUNOTA = ? AND this.CODEVE = ?",
							new Object[] { this.nuNota, getCodigoEvento() }));
			if (eventosCTEVO.isEmpty()) {
				return buildNewSequenciaEventoVO();
			} else {
				return (DynamicVO) eventosCTEVO.iterator().next();
			}
		}

		@Override
		protected void salvaXmlAutorizacao() throws Exception {
			super.salvaXmlAutorizacao("XMLENVCARTROTAUT", "XMLENVCARTENVCLI");
		}

		@Override
		protected String getDescricaoEvento() {
			return "Carta de Correcao";
		}

		@Override
		protected NFeServiceReturn assinarXmlEvento(Document xml, Map<String, String> param) throws Exception {
			return SanNFe.getInstance().cteAssinarXmlEvento(xml, param);
		}

		@Override
		protected NFeServiceReturn cteRecepcaoEvento(Document xml, Map<String, String> param) throws Exception {
			return SanNFe.getInstance().cteRecepcaoEvento(xml, param);
		}

		@Override
		protected void adicionaAcompanhamento(String ocorrencia) throws Exception {
			criarNovoAcompanhamento(ocorrencia);
		}

		/**
		 * Only a service status of 107 allows the letter; any other status throws
		 * getMsgErroEnvioSEFAZ.
		 */
		@Override
		protected void determinaOpcaoServicoEnvio(int statusSefaz, String serieNota) throws Exception {
			if (statusSefaz == 107) {
				this.opcaoEnvio = "1";
			} else {
				throw new Exception(getMsgErroEnvioSEFAZ());
			}
		}

		/**
		 * Any status other than 135 throws, so the event row and authorization XML are not saved.
		 */
		@Override
		protected void verificaStatusRetorno(int codStatusProcEvento, String motivo) throws Exception {
			throw new Exception(String.format(
					"Lote de evento para %s processado. Mas o evento não foi vinculado a CTe. Status de retorno: %d, motivo: %s.",
					getDescricaoEvento(), codStatusProcEvento, motivo));
		}

		public void setCamposAlterados(String camposAlterados) {
			this.camposAlterados = camposAlterados;
		}
	}

	/**
	 * Finds the cancellation proc among the procEventoCTe children of a situation reply, using the
	 * root's namespace: the first whose retEventoCTe/infEvento has tpEvento equal to the
	 * cancellation code, or an xEvento containing cancelamento in any letter case. Returns null
	 * when none matches.
	 */
	private Element getProcEventoCTeCancelamentoElem(Element retConsSitCTe) {
		Namespace nameSpace = retConsSitCTe.getNamespace();
		Element retEvento = null;
		List<Element> procsEventoNFeElem = retConsSitCTe.getChildren("procEventoCTe", nameSpace);
		if (procsEventoNFeElem != null) {
			for (Element procEventoCTeElem : procsEventoNFeElem) {
				Element retEventoElem = procEventoCTeElem.getChild("retEventoCTe", nameSpace);
				if (retEventoElem != null) {
					Element infEventoElem = retEventoElem.getChild("infEvento", nameSpace);
					if (infEventoElem != null) {
						Element tpEventoElem = infEventoElem.getChild("tpEvento", nameSpace);
						if ((tpEventoElem != null)
								&& (tpEventoElem.getValue().equals(EventosCTe.CANCELAMENTO.toString()))) {
							retEvento = procEventoCTeElem;
							break;
						} else {
							Element xEventoElem = infEventoElem.getChild("xEvento", nameSpace);

							if ((xEventoElem != null)
									&& (xEventoElem.getValue().toLowerCase().indexOf("cancelamento") >= 0)) {
								retEvento = procEventoCTeElem;
								break;
							}
						}
					}
				}
			}
		}
		return retEvento;
	}

	/**
	 * Cancellation event: the detail carries the note's authorization protocol and the
	 * justification; the sent XML goes to XMLCANC and the reply to XMLPROTCANC and XMLENVCLICANC.
	 */
	private class EventoCancelamentoCTe extends EventoCTe {

		private final String DESCRICAO_EVENTO = "Cancelamento";

		private ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosCTe;
		/**
		 * Hold the returned reply and event once a matching cancellation proc is found in the
		 * situation query.
		 */
		private Element retEventoElem;
		private Element envEventoElem;

		EventoCancelamentoCTe(ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosCTe, String justificativa) {
			super();
			this.relatorioServicosCTe = relatorioServicosCTe;
			this.justificativa = justificativa;
		}

		public ServicosNFeHelper2.RelatorioServicosNfe getRelatorioServicosCTe() {
			return relatorioServicosCTe;
		}

		@Override
		protected String getMsgErroEnvioSEFAZ() {
			return "Tentativa de envio de Evento de Cancelamento de CTe para SVC ou EPEC. O Evento de Cancelamento de CTe só pode ser enviado para a Receita Federal (SEFAZ), no momento esta não se encontra em operação.";
		}

		@Override
		protected Element getDetElemento() throws Exception {

			Element detEventoElem = new Element("detEvento");

			detEventoElem.setAttribute("versaoEvento", "2.00");

			Element evCancCTe = new Element("evCancCTe");

			XMLUtils.addContentElement(evCancCTe, "descEvento", "Cancelamento");

			// protocoloCTe is the note's NUMPROTOCCTE, loaded by enviar before the XML is built.
			XMLUtils.addContentElement(evCancCTe, "nProt", this.protocoloCTe);

			XMLUtils.addContentElement(evCancCTe, "xJust", this.justificativa);

			detEventoElem.addContent(evCancCTe);

			return detEventoElem;
		}

		@Override
		public BigDecimal getCodigoEvento() {
			return EventosCTe.CANCELAMENTO;
		}

		@Override
		protected void salvaXmlEnvio() throws Exception {
			super.salvaXmlEnvio("XMLCANC");
		}

		@Override
		protected DynamicVO getEventoCTeVO() throws Exception {
			Collection<DynamicVO> eventosCTEVO = ServicosCTeHelper.this.dwfFacade
					.findByDynamicFinderAsVO(new FinderWrapper("EventoCTe", "this.NUNOTA = ? AND this.CODEVE = ?",
							new Object[] { this.nuNota, getCodigoEvento() }));
			if (eventosCTEVO.isEmpty()) {
				return buildNewSequenciaEventoVO();
			} else {
				return (DynamicVO) eventosCTEVO.iterator().next();
			}
		}

		@Override
		protected void salvaXmlAutorizacao() throws Exception {
			super.salvaXmlAutorizacao("XMLPROTCANC", "XMLENVCLICANC");
		}

		@Override
		protected String getDescricaoEvento() {
			return "Cancelamento";
		}

		@Override
		protected NFeServiceReturn assinarXmlEvento(Document xml, Map<String, String> param) throws Exception {
			return SanNFe.getInstance().cteAssinarXmlEvento(xml, param);
		}

		@Override
		protected NFeServiceReturn cteRecepcaoEvento(Document xml, Map<String, String> param) throws Exception {
			return SanNFe.getInstance().cteRecepcaoEvento(xml, param);
		}

		/**
		 * Updates the AcompanhamentoEvento with sequence 1 for this note and event, creating a new
		 * one when it is not found, and also adds the text as a warning on the local report.
		 */
		@Override
		protected void adicionaAcompanhamento(String ocorrencia) throws Exception {
			try {
				final PersistentLocalEntity acompEventoNFeEntity = ServicosCTeHelper.this.dwfFacade
						.findEntityByPrimaryKey("AcompanhamentoEvento", new Object[] { this.nuNota, getCodigoEvento(),
								BigDecimal.ONE });
				DynamicVO updAcompEventoNFeVO = (DynamicVO) acompEventoNFeEntity.getValueObject();
				updAcompEventoNFeVO.setProperty("DHOCOR", TimeUtils.getNow());
				updAcompEventoNFeVO.setProperty("OCORRENCIA", ocorrencia.toCharArray());
				final DynamicVO finalUpdAcompaEventoNFeVO = updAcompEventoNFeVO;
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						acompEventoNFeEntity.setValueObject((EntityVO) finalUpdAcompaEventoNFeVO);
					}
				});
			} catch (FinderException e) {
				criarNovoAcompanhamento(ocorrencia);
			}

			if (getRelatorioServicosCTe() != null) {
				getRelatorioServicosCTe().addAviso(this.nuNota, ocorrencia);
			}
		}

		/**
		 * Handles a non-135 reply: for 218, 420, 573 and 631 the note's situation is queried by
		 * key and the cancellation proc must be present with eventoCTe, retEventoCTe and a
		 * matching chCTe whose own cStat is 135 or 155; that returned event then becomes
		 * cteElement and is saved as XMLCANC. 155 only adds a warning, and any other status
		 * throws.
		 */
		@Override
		protected void verificaStatusRetorno(int codStatusProcEvento, String motivo) throws Exception {
			String msgErroEventoNaoVinculado = String.format(
					"Lote de evento para %s processado. Mas o evento não foi vinculado a CTe. Status de retorno: %d, motivo: %s.",
					getDescricaoEvento(), codStatusProcEvento, motivo);
			String msgErroEspecifico = "\nErro na consulta da situação de cancelamento por evento da nota: %s";
			switch (codStatusProcEvento) {
			case 135:
			case 218:
			case 420:
			case 573:
			case 631:
				// The query overwrites respostaServico, which is read on the next line.
				ServicosCTeHelper.this.consultarStatusNotaPelaChave(this.empresa, this.nuNota);
				Element retConsSitCTe = ServicosCTeHelper.this.respostaServico.getElement();
				Element procEventoCTeElem = ServicosCTeHelper.this.getProcEventoCTeCancelamentoElem(retConsSitCTe);
				if (procEventoCTeElem == null) {
					throw new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico,
							"Não foi retornado o elemento <procEventoCTe>."));
				}

				Element eventoElem = SimpleXPath.selectSingleNode(procEventoCTeElem, ".//eventoCTe");
				if (eventoElem == null) {
					throw new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico,
							"Não foi retornado o elemento <eventoCTe>."));
				}

				Element retornoEventoElem = SimpleXPath.selectSingleNode(procEventoCTeElem, ".//retEventoCTe");
				if (retornoEventoElem == null) {
					throw new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico,
							"Não foi retornado o elemento <retEventoCTe>."));
				}

				Element chCTeElem = SimpleXPath.selectSingleNode(retornoEventoElem, ".//infEvento/chCTe");
				if ((chCTeElem != null) && (chCTeElem.getValue().equals(this.chaveCte))) {
					Element cStatEventoElem = SimpleXPath.selectSingleNode(retornoEventoElem, ".//infEvento/cStat");
					if (cStatEventoElem == null) {
						throw new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico,
								"Não foi retornado o elemento <retEventoCTe><infEvento><cStat>."));
					}

					int cStatusEvento = Integer.parseInt(cStatEventoElem.getText());
					if ((cStatusEvento == 135) || (cStatusEvento == 155)) {
						this.retEventoElem = retornoEventoElem;
						this.envEventoElem = eventoElem;

						this.cteElement = this.envEventoElem;
						salvaXmlEnvio();

						break;
					}

					Element xMotivoElem = SimpleXPath.selectSingleNode(retornoEventoElem, ".//infEvento/xMotivo");
					String xMotivo = xMotivoElem == null
							? "Não foi retornado o elemento <retEventoCTe><infEvento><xMotivo>"
							: xMotivoElem.getText();
					throw new Exception(
							msgErroEventoNaoVinculado + String.format(msgErroEspecifico, new Object[] { xMotivo }));
				}

				throw new Exception(msgErroEventoNaoVinculado + String.format(msgErroEspecifico,
						"Não foi retornado o elemento <retEventoCTe><infEvento><chCTe> ou a chave recebida não corresponde a chave enviada."));
			case 155:
				if (getRelatorioServicosCTe() != null) {
					getRelatorioServicosCTe().addAviso(this.nuNota, motivo);
				}
				break;
			default:
				throw new Exception(msgErroEventoNaoVinculado);
			}
		}

		@Override
		protected void determinaOpcaoServicoEnvio(int statusSefaz, String serieNota) throws Exception {
			this.opcaoEnvio = "1";
		}

		/**
		 * Reuses the row with SEQEVE 1 for this note and event when it exists, so repeated
		 * cancellation attempts share one row; only when it is missing is a new row created.
		 */
		@Override
		protected DynamicVO buildNewSequenciaEventoVO() throws Exception {

			try {
				return (DynamicVO) ServicosCTeHelper.this.dwfFacade.findEntityByPrimaryKeyAsVO("EventoCTe",
						new Object[] { this.nuNota, getCodigoEvento(), BigDecimal.ONE });
			} catch (FinderException e) {
				final DynamicVO newEventoCTeVO = (DynamicVO) ServicosCTeHelper.this.dwfFacade
						.getDefaultValueObjectInstance("EventoCTe");

				newEventoCTeVO.setProperty("NUNOTA", this.nuNota);
				newEventoCTeVO.setProperty("CODEVE", getCodigoEvento());
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						EntityFacadeFactory.getDWFFacade()
								.createEntity("EventoCTe", (EntityVO) newEventoCTeVO);
					}
				});
				return newEventoCTeVO;
			}
		}
	}

	 /**
	  * EPEC event for the notes in the company's EPEC lots. enviarEpec fills xmlEpec and
	  * notaPorChave before enviar is called; the key map ties replies and saved XML back to note
	  * numbers.
	  */
	 private class EventoEpecCTe extends EventoCTe {
		 private static final String DESCRICAO_EVENTO = "EPEC";
		 private static final int CODMODDOC = 57;

		 /**
		  * The EPEC XML prepared for each note, consumed by gerarXmlEnvioEvento.
		  */
		 private Collection<Element> xmlEpec;
		 private Map<String, String> param = null;
		 private Map<String, BigDecimal> notaPorChave;

		 private ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosCTe;

		 EventoEpecCTe(ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosCTe) {
			 super();
			 this.relatorioServicosCTe = relatorioServicosCTe;
			 justificativa = "Contingencia EPEC em decorrencia de problemas tecnicos.";
		 }

		 @Override
		 protected String getMsgErroEnvioSEFAZ() {
			 return "Tentativa de envio de Evento de EPEC de CTe para SVC. O Evento de EPEC de CTe só pode ser enviado para a Receita Federal (SEFAZ) e, no momento, esta não se encontra em operação.";
		 }

		 @Override
		 protected Element getDetElemento() throws Exception {
			 // gerarXmlEnvioEvento is overridden below and does not ask for a detail element.
			 return null;
		 }

		 @Override
		 public BigDecimal getCodigoEvento() {
			 return EventosCTe.EPEC;
		 }

		 @Override
		 protected void salvaXmlEnvio() throws Exception {
			 super.salvaXmlEnvio("XMLENVEPEC");
		 }

		 @Override
		 protected DynamicVO getEventoCTeVO() throws Exception {
			 // Sets nuNota to the first note of the first EPEC lot and returns its existing event
			 // row or a new one.
			 for (LoteNFe loteNfe : empresa.lotesDpec) {
				for (DocumentoEletronico nfe : loteNfe.notas) {
					nuNota = nfe.numeroUnico;
					Collection<DynamicVO> eventosCTEVO = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("EventoCTe",
							"this.NUNOTA = ? AND this.CODEVE = ?", new Object[] { nuNota, getCodigoEvento() }));

					if (eventosCTEVO.isEmpty()) {
						return buildNewSequenciaEventoVO();
					} else {
						return eventosCTEVO.iterator().next();
					}
				}
			 }
			 return buildNewSequenciaEventoVO();
		 }

		 @Override
		 protected void salvaXmlAutorizacao() throws Exception {
			 super.salvaXmlAutorizacao("XMLPROTAUTEPEC", "XMLENVEPEC");
		 }

		 @Override
		 protected String getDescricaoEvento() {
			 return DESCRICAO_EVENTO;
		 }

		@Override
		protected NFeServiceReturn assinarXmlEvento(Document xml, Map<String, String> param) throws Exception {
			return SanNFe.getInstance().cteAssinarXmlEvento(xml, param);
		}
		 
		@Override
		protected NFeServiceReturn cteRecepcaoEvento(Document xml, Map<String, String> param) throws Exception {
			return SanNFe.getInstance().cteRecepcaoEvento(xml, param);
		}

		 @Override
		 protected void adicionaAcompanhamento(String ocorrencia) throws Exception {
			 criarNovoAcompanhamento(ocorrencia);
			 if (relatorioServicosCTe != null) {
				relatorioServicosCTe.addAviso(nuNota, ocorrencia);
			 }
		 }

		 @Override
		 protected void determinaOpcaoServicoEnvio(int statusSefaz, String serieNota) throws Exception {
			 opcaoEnvio = String.valueOf(SvcCTePorUf.buscaSvcPorUf(empresa.uf));
		 }

		 @SuppressWarnings("unchecked")
		 @Override
		 public Element gerarXmlEnvioEvento(BigDecimal sequenciaEnvio) throws Exception {
			 NFeServiceReturn nfeRet = null;
			 Document xml = null;
			
			 for (Iterator<Element> ite = xmlEpec.iterator(); ite.hasNext();) {
				
				 cteElement = ite.next();
				 XMLUtils.setNamespaceRecursively(cteElement, Constants.NAMESPACE_CTE);
				 
				 xml = new Document((Element)cteElement.detach());

				 String strXml = XMLUtils.documentToString(xml, "UTF-8");
				 xml = XMLUtils.buildDocumentFromString(strXml);

				 // Faz a assinatura do xml do EPEC.
				 nfeRet = assinarXmlEvento(xml, param);

				 Element chave = XMLUtils.SimpleXPath.selectSingleNode(cteElement, ".//chCTe");
				 if (notaPorChave.containsKey(chave.getText())) {
					nuNota = notaPorChave.get(chave.getText());
					salvaXmlEnvio("XMLENVEPEC");
				 }
			 }

			 SanNFe.getInstance().cteValidarXmlEvento(nfeRet.getXmlSigned(), param);

			 return nfeRet.getXmlSigned().getRootElement();
		 }

		 @Override
		 public void enviar(BigDecimal nuNota) throws Exception {
			 try {
				 hnd = JapeSession.open();
				 // Uses the SVC option for the UF, disables gateway-side validation and adds the
				 // custom parameters for model 57.
				 param = buildParams(empresa);
				 param.put("opcaoEnvio", String.valueOf(SvcCTePorUf.buscaSvcPorUf(empresa.uf)));
				 param.put("validarXml", "false");
				 addCustomParams(param, CODMODDOC, 0);

				 DynamicVO eventoCTeVO = getEventoCTeVO();
				 BigDecimal seqEvento = eventoCTeVO.asBigDecimal("SEQEVE");
				 Element eventoElem = gerarXmlEnvioEvento(seqEvento);

				 Document xmlEnvio = new Document((Element) eventoElem.detach());
				 NFeServiceReturn nfeRet = null;

				 try {
					 //Envia o documento para o servidor.
					 nfeRet = cteRecepcaoEvento(xmlEnvio, param);
				 } catch (Exception e) {
					String ocorrencia = "Erro interno.";
					if (e.getMessage() != null) {
						 ocorrencia = new StringBuilder("Erro no envio do evento ").append(getDescricaoEvento()).append(": ").append(e.getMessage()).toString();
					}
					adicionaAcompanhamento(ocorrencia);

					EventNfeException nfeE = new EventNfeException(e.getMessage());
					nfeE.initCause(e.getCause());
					throw nfeE;
				}

				 try {
					 // The two-argument processaRetorno below handles the reply; the event row is
					 // then updated with what it stored.
					 processaRetorno(nfeRet.getElement(), eventoElem);
					 atualizaInformacoesEvento();
				 } catch (Exception e) {
					 adicionaAcompanhamento(e.getMessage());
					 EventNfeException nfeE = new EventNfeException(e.getMessage());
					 nfeE.initCause(e.getCause());
					 throw nfeE;
				 }

			 } catch (Exception e) {
			 	MGEModelException.throwMe(e);
			 } finally {
				 JapeSession.close(hnd);
			 }
		 }

		 /**
		  * Writes DHEMISSEPEC on the header from the sent event's dhEvento, parsed without zone
		  * offset, in its own session; only for a positive nuNota and when both the header and the
		  * element exist.
		  */
		 private void atualizaDhEmissEpecCabecalho(Element dhEvento) throws Exception {
			 if (BigDecimal.ZERO.compareTo(nuNota) < 0) {
				 SessionHandle hnd = null;
				 try {
					hnd = JapeSession.open();
					hnd.execWithTX(new TXBlock() {
						public void doWithTx() throws Exception {
							PersistentLocalEntity cabEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("CabecalhoNota",
										 new Object[] { nuNota });
							DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
							if (cabVO != null && dhEvento != null) {
								DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
								cabVO.setProperty("DHEMISSEPEC", new Timestamp(df.parse(dhEvento.getText()).getTime()));
								cabEntity.setValueObject((EntityVO) cabVO);
							}
						}
					});
				} finally {
					JapeSession.close(hnd);
				}
			 }
		 }

		 /**
		  * Accepts only replies whose first cStat is 136 or 639; any other status throws with its
		  * motivo.
		  */
		 private void processaRetorno(Element retEnvEventoElem, Element eventoElem) throws Exception {
			 Element cStatElem = XMLUtils.SimpleXPath.selectSingleNode(retEnvEventoElem, ".//cStat");
			 if (cStatElem == null) {
				 throw new Exception(new StringBuilder("Xml retornado para evento de ").append(getDescricaoEvento()).append(
							 " não é válido. Não possui o retorno do status (<cStat>).").toString());
			 }

			 int statusRet = Integer.parseInt(cStatElem.getText());
			 // Caso a URF tenha validado o EPEC ou o lote já tenha sido processado. Prossegue o processamento normalmente.
			 if (statusRet == 136 || statusRet == 639) {
				Element chave = XMLUtils.SimpleXPath.selectSingleNode(retEnvEventoElem, ".//chCTe");
				if (retEnvEventoElem == null) {
				 throw new Exception(new StringBuilder("Xml retornado para evento de ").append(getDescricaoEvento()).append(
							 " não é válido. Não possui o elemento (<retEventoCTe>).").toString());
				}

				Element infRetornoElem = XMLUtils.SimpleXPath.selectSingleNode(retEnvEventoElem, ".//infEvento");
				Element cStatProcEventElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//cStat");
				if (cStatProcEventElem == null) {
				 	throw new Exception(new StringBuilder("Não foi retornado código de status do processamento do evento de ").append(getDescricaoEvento()).append(".").toString());
				}

				// The reply and its infEvento status are stored before verificaStatusRetorno,
				// which acts on them.
				xmlRet = retEnvEventoElem;
				codStatusProcEvento = new BigDecimal(cStatProcEventElem.getText());

				Element xMotivoElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//xMotivo");
				xMotivo = xMotivoElem == null ? "Sem motivo" : xMotivoElem.getText();

				verificaStatusRetorno(codStatusProcEvento.intValue(), xMotivo);

				// Caso a URF validou o EPEC com sucesso, grava o xml na base.
				if (statusRet == 136) {
					// dhRegEvento and nProt are parsed only on 136; the authorization XML is saved
					// for the note mapped from chCTe and the emission time is copied to its
					// header.
					Element dhRegEventoElem = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//dhRegEvento");
					if (dhRegEventoElem != null && StringUtils.getEmptyAsNull(dhRegEventoElem.getText()) != null) {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
						dhRecibo = new Timestamp(sdf.parse(dhRegEventoElem.getText()).getTime());
					}

					Element nProtElement = XMLUtils.SimpleXPath.selectSingleNode(infRetornoElem, ".//nProt");
					if (nProtElement != null && StringUtils.getEmptyAsNull(nProtElement.getText()) != null) {
						nroRecibo = nProtElement.getText();
					}
					
					if (notaPorChave.containsKey(chave.getText())) {
						salvaXmlAutorizacaoEpec(retEnvEventoElem, notaPorChave.get(chave.getText()));
					}
					
					if (eventoElem != null) {
						atualizaDhEmissEpecCabecalho(XMLUtils.SimpleXPath.selectSingleNode(eventoElem, ".//dhEvento"));
					}
				}
			 } else {
				Element xMotivoElem = XMLUtils.SimpleXPath.selectSingleNode(retEnvEventoElem, ".//xMotivo");
				throw new Exception(String.format(new StringBuilder("Lote de evento para ").append(getDescricaoEvento()).append(
							 " não processado. Status de retorno: %d, motivo: %s").toString(), statusRet, xMotivoElem == null ? "Sem motivo" : xMotivoElem.getText()));
			 }
		 }

		 /**
		  * Stores the reply as XMLPROTAUTEPEC and, when set, cteElement as XMLENVEPEC for the
		  * given note in its own session; a null reply or argument throws first.
		  */
		 private void salvaXmlAutorizacaoEpec(final Element envEventoElem, final BigDecimal nuNota) throws Exception {
			 SessionHandle hnd = null;
			 try {
				hnd = JapeSession.open();
				if (envEventoElem == null || xmlRet == null) {
				 throw new IllegalArgumentException("Erro interno ao gravar xml de autorização do evento: É necessário informar um valor válido para os elementos <retEventoCTe> e <eventoCTe>.");
				}

				hnd.execWithTX(new TXBlock() {
					public void doWithTx() throws Exception {
						PersistentLocalEntity arquivoNFeEntity = dwfFacade.findEntityByPrimaryKey("ArquivoCTe", nuNota);
						DynamicVO arquivoCTeVo = (DynamicVO) arquivoNFeEntity.getValueObject();
						arquivoCTeVo.setProperty("XMLPROTAUTEPEC", XMLUtils.elementToString(xmlRet).toCharArray());

						if (cteElement != null) {
						 arquivoCTeVo.setProperty("XMLENVEPEC", XMLUtils.elementToString(cteElement).toCharArray());
						}

						arquivoNFeEntity.setValueObject((EntityVO) arquivoCTeVo);
					}
				});
			 } finally {
				 JapeSession.close(hnd);
			 }
		 }
		
		 @Override
		 protected void verificaStatusRetorno(int codStatusProcEvento, String motivo) throws Exception {
			 // 136 marks the note as sent in EPEC, 639 logs the text and resets the note, and any
			 // other status only logs it without throwing; for 639 with motivo M the text is
			 // Status de retorno: 639, motivo: M.
			 String msgErroEventoNaoVinculado = String.format("Status de retorno: %d, motivo: %s.", codStatusProcEvento, motivo);
			 switch (codStatusProcEvento) {
				 case 136:
					 processaRetornoEpec();
					 break;
				 case 639:
					 resetarProcessoEmissaoEpec(msgErroEventoNaoVinculado);
					 break;
				 default:
					 adicionaAcompanhamento(msgErroEventoNaoVinculado);
					 break;
			 }
		 }

		 /**
		  * infEvento and chCTe are read in the CT-e namespace because this reply was not stripped;
		  * the note is marked only when nProt is non-empty.
		  */
		 private void processaRetornoEpec() throws Exception {
			 if (this.xmlRet != null) {
				 Element infEvento = this.xmlRet.getChild("infEvento", Constants.NAMESPACE_CTE);
				 
				 Element chave = infEvento.getChild("chCTe", Constants.NAMESPACE_CTE);

				 if (notaPorChave.containsKey(chave.getText())) {
					BigDecimal nuNota = notaPorChave.get(chave.getText());
					PersistentLocalEntity entity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });

					Element dhRegEvento = infEvento.getChild("dhRegEvento", Constants.NAMESPACE_CTE);
					String strDhRecbtoNota = "";
					Timestamp dhRecbtoNota = null;
					if (dhRegEvento != null) {
					 // dhRegEvento is reformatted by formatoddmmmaaaahhmmEpec before the timestamp
					 // is built.
					 strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmmEpec(dhRegEvento.getText());
					 dhRecbtoNota = TimeUtils.buildTimestamp(strDhRecbtoNota);
					}

					Element nProt = infEvento.getChild("nProt", Constants.NAMESPACE_CTE);

					// número do registro do DPEC recebido da SEFAZ Virtual do Ambiente Nacional no processamento do evento de contingência DPEC
					String nRegDPEC = "";
					if (nProt != null) {
						nRegDPEC = nProt.getText();
					}

					if (StringUtils.isNotEmpty(nRegDPEC)) {
						marcarComoEnviadoEpec(entity, nuNota, dhRecbtoNota, nRegDPEC);
					}
				 }
			 }
		 }

		 /**
		  * Acts only when a reply exists and nuNota is positive.
		  */
		 private void resetarProcessoEmissaoEpec(String msgErroEventoNaoVinculado) throws Exception {
			 if (this.xmlRet != null && BigDecimal.ZERO.compareTo(nuNota) < 0) {
				 if (!StringUtils.isEmpty(msgErroEventoNaoVinculado)) {
					// Adiciona movimentação da nota com o status retornado pela SEFAZ
					adicionaAcompanhamento(msgErroEventoNaoVinculado);
				 }

				 // Reseta as informações da nota para desfazer o processamento do evento
				 removeChaveEpecCte(nuNota);
			 }
		 }

		 /**
		  * Clears key, emission type and random number and sets R, which gerarXmlNotas treats as
		  * needing fresh XML on the next run.
		  */
		 private void removeChaveEpecCte(final BigDecimal numeroUnico) throws Exception {
			 hnd.execWithTX(new TXBlock() {
				 public void doWithTx() throws Exception {
					 PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", numeroUnico);
					 DynamicVO cabVO = (DynamicVO) notaEntity.getValueObject();
					 cabVO.setProperty("CHAVECTE", null);
					 cabVO.setProperty("TPEMISCTE", null);
					 cabVO.setProperty("NUMALEATORIOCTE", null);
					 cabVO.setProperty("STATUSCTE", "R");
					notaEntity.setValueObject((EntityVO) cabVO);
				 }
			 });
		 }

		 /**
		  * With both time and number, sets S, clears the lot and stores the registration; S is the
		  * status gerarXmlNotas reloads and solicitaImpressoes prints. Otherwise the registration
		  * number is cleared and DHREGDPEC takes the given time.
		  */
		 private void marcarComoEnviadoEpec(final PersistentLocalEntity entity, final BigDecimal nuNota,
		  		final Timestamp dhRecbtoNota, final String nRegDPEC) throws Exception {
			 SessionHandle hnd = null;
			 try {
				hnd = JapeSession.open();
				final DynamicVO cabVO = (DynamicVO) entity.getValueObject();
				if (dhRecbtoNota != null && !StringUtils.isEmpty(nRegDPEC)) {
					 cabVO.setProperty("STATUSCTE", "S");
					 cabVO.setProperty("NULOTECTE", null);
					 cabVO.setProperty("NUMREGDPEC", nRegDPEC);
					 cabVO.setProperty("DHREGDPEC", dhRecbtoNota);
				} else {
					 cabVO.setProperty("NUMREGDPEC", null);
					 cabVO.setProperty("DHREGDPEC", dhRecbtoNota);
				}

				hnd.execWithTX(new TXBlock() {
					public void doWithTx() throws Exception {
						entity.setValueObject((EntityVO) cabVO);
					}
				});
			 } finally {
				JapeSession.close(hnd);
			 }
		    }
    	}

  /**
   * True only when both DHREGDPEC and NUMREGDPEC are non-empty, the state marcarComoEnviadoEpec
   * writes after an accepted EPEC.
   */
  private boolean notaJaEnviadaEPEC(DynamicVO vo) throws Exception {		

	  if(!StringUtils.isEmpty((Object) vo.getProperty("DHREGDPEC")) && !StringUtils.isEmpty((Object) vo.getProperty("NUMREGDPEC"))) {
		  return true;
	  }else {
		  return false;
	  }
	
	}
}
