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

/**
 * Serviços do CT-e: consulta de status, carga das empresas e suas notas,
 * e impressão do DACTE com tratamento de contingência.
 */
public class ServicosCTeHelper extends DocumentoEletronicoHelper {

	public static final String VERSAO_CTE = "2.00";

	private static final String XML_ROOT_TAG_NAME = "cteProc";
	private static final String XML_PROTOCOL_TAG_NAME = "protCTe";
	private static final String NOME_INSTANCIA_ARQUIVOS_XML = "ArquivoCTe";

	private static final String NOME_COLUNA_TIPO_EMISSAO = "TPEMISCTE";
	private static final int NRO_NOTAS_LOTE_EPEC_CTE = 1;
	public static final int COD_MODELO_DOCUMENTO_CT_RODOVIARIO_CARGAS = 8;
	public static final int COD_MODELO_DOCUMENTO_CT_RODOVIARIO_ELETRONICO = 57;


	public static interface EventosCTe {
		public final static BigDecimal CARTA_CORREACAO = new BigDecimal("110110");
		public final static BigDecimal CANCELAMENTO = new BigDecimal("110111");
		public final static BigDecimal EPEC = new BigDecimal("110113");
		public final static BigDecimal REGISTROS_MULTIMODAL = new BigDecimal("110160");
	}

	public ServicosCTeHelper() throws Exception {
		this.dwfFacade = EntityFacadeFactory.getDWFFacade();

		BigDecimal validacaoXml = (BigDecimal) MGECoreParameter.getParameter("mge.comercial.nfe.validacao.basica");
		// Any nonzero value turns basic validation on.
		this.aplicarValidacaoBasica = validacaoXml.intValue() != 0;

		this.versionId = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("sankhyaw.core.version"));

		// An empty or missing version parameter falls back to "1.0" before it is normalized.
		if (this.versionId == null) {
			this.versionId = "1.0";
		}
		this.versionId = ComercialNFEUtils.modificaStrVersao(this.versionId);

		this.topPendenteDeRetorno = ((BigDecimal) MGECoreParameter.getParameter("top.nfe.pendente.retorno")).intValue();

		String strParamRemoverLogo = (String) new MGECoreParameter().getParameter("REMOVLOGOSNKNFE",4,0);

		// Only the exact value "S" sets the flag. Any other value, including null, leaves it as it
		// was.
		if(strParamRemoverLogo != null && "S".equals(strParamRemoverLogo))
			paramRemoverLogoMeldariaEmail = true;
	}

	@Override
	public void consultarStatusDoServico(BigDecimal nuNota) throws Exception {
		DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
		Empresa empresa = new Empresa(notaVO.asDymamicVO("Empresa"));
		empresas.add(empresa);

		int tpEmissaoNota =  "0-4-5".indexOf(String.valueOf(notaVO.asInt(NOME_COLUNA_TIPO_EMISSAO))) >= 0 ? 1 : notaVO.asInt(NOME_COLUNA_TIPO_EMISSAO); // Tipos de emissão 0, 4 e 5 consultam o status do serviço como emissão normal (1).

		consultaStatusServico(empresa, tpEmissaoNota, notaVO.asInt("TipoOperacao.CODMODDOC"));
		montaRetornoConsulta(respostaServico, "consultarStatusDoServico", relatorioServicos, tpEmissaoNota);
	}

	private int consultaStatusServico(Empresa empresa, int servico, int codModDoc) throws Exception {

		// Only model codes 8 and 57 are accepted; any other code fails before anything is sent.
		if ((codModDoc == ServicosCTeHelper.COD_MODELO_DOCUMENTO_CT_RODOVIARIO_CARGAS) || (codModDoc == ServicosCTeHelper.COD_MODELO_DOCUMENTO_CT_RODOVIARIO_ELETRONICO)) {
			Element consStatServ = new Element("consStatServCte");
			XMLUtils.setAttibuteValue(consStatServ, "versao", empresa.VERSAO_CTE);

			XMLUtils.addContentElement(consStatServ, "tpAmb", empresa.ambienteCTe);
			XMLUtils.addContentElement(consStatServ, "xServ", "STATUS");

			Map<String, String> params = new HashMap();
			params.put("uf", empresa.uf);
			params.put("cnpj", empresa.cgc);
			params.put("tipoAmbiente", empresa.ambienteCTe);
			params.put("opcaoEnvio", String.valueOf(servico));
		
			XMLUtils.setNamespaceRecursively(consStatServ, ConstantsCTe.NAMESPACE_CTE);
			respostaServico = SanNFe.getInstance().cteStatusServicoCT(new Document(consStatServ), params);
			
			Element cStat = respostaServico.getElement().getChild("cStat", ConstantsCTe.NAMESPACE_CTE);
			// dhRecbto is searched at any depth. When present, it updates the clock and time zone
			// stored under the key "cte_" plus the UF.
			Element dhRecebElement = XMLUtils.SimpleXPath.selectSingleNode(respostaServico.getElement(), ".//dhRecbto");
			if(dhRecebElement != null) {
				NfeTimeZone.getInstance().updateUfTime("cte_" + empresa.uf, new Timestamp(formatDhRecebimento.parse(dhRecebElement.getText()).getTime()));
				NfeTimeZone.getInstance().updateUfTimeZone("cte_" + empresa.uf, dhRecebElement.getText());	
			}
			// The response must contain a numeric cStat element.
			return Integer.valueOf(cStat.getText());
		} else {
			throw new Exception(new StringBuilder("Tipo de Documento '").append(codModDoc).append("' não suportado.").toString());
		}		
	}
	
	@Override
	protected void carregaEmpresasAgrupandoNotas(Collection<BigDecimal> numerosNotas, String filtroStatusDocEletronico, int ignoredCodModDoc) throws Exception {
		if ((numerosNotas == null) || (numerosNotas.isEmpty())) {
			throw new IllegalArgumentException("Não há notas selecionadas!");
		}

		FinderWrapper finderEmpresa = new FinderWrapper("Empresa", 
				"this.CODEMP IN " +
				"(SELECT DISTINCT CODEMP FROM TGFCAB CAB " +
					"WHERE CAB.NUNOTA inCollection[0])");
		finderEmpresa.setFinderArguments(new Object[] { numerosNotas });
		Collection<DynamicVO> empresasVOs = dwfFacade.findByDynamicFinderAsVO(finderEmpresa);
		// Companies from earlier calls are discarded. An exception further down leaves this list
		// only partly filled.
		empresas.clear();
		for (DynamicVO empresaVO : empresasVOs) {
			// A single company that is not a CT-e emitter aborts the load for every selected note.
			if (!(CTeUtils.ehCTeNaEmpresa(empresaVO))) {
				throw new Exception(new StringBuilder("A empresa ")
					.append(empresaVO.asBigDecimal("CODEMP"))
					.append(" - ").append(empresaVO.asString("NOMEFANTASIA"))
					.append(" não está configurada como emissora de NF-e!").toString());
			}
			Empresa empresa = new Empresa(empresaVO);

			FinderWrapper finderNotas = new FinderWrapper("CabecalhoNota", "this.NUNOTA inCollection[0] AND this.CODEMP = ?");
			finderNotas.setFinderArguments(new Object[] { numerosNotas, empresa.codigo });
			Collection<DynamicVO> notas = dwfFacade.findByDynamicFinderAsVO(finderNotas);
			for (DynamicVO notaVO : notas) {
				// This check runs before the TOP check, so a note without items fails the whole
				// load even if it is not a CT-e.
				if (notaVO.asCollection("ItemNota").isEmpty()) {
					throw new Exception(new StringBuilder().append("A nota ").append(notaVO.asBigDecimal("NUNOTA")).append(" deve possuir itens!").toString());

				}
				DynamicVO topVO = notaVO.asDymamicVO("TipoOperacao");
				if (CTeUtils.ehCTeNaTop(topVO)) {
					ConhecimentoDeTransporteEletronico cte = new ConhecimentoDeTransporteEletronico(notaVO);

					// A value of zero or less disables this filter.
					if ((ignoredCodModDoc > 0) && (ignoredCodModDoc == topVO.asInt("CODMODDOC"))) {
						relatorioServicos.addAviso(cte.numeroUnico, new StringBuilder("Não é possivel carregar a nota. Modelo de documento '").append(ignoredCodModDoc).append("' inválido").append(" para essa operação.").toString());
						continue;
					}

					// With an explicit filter, a note is kept only when its status occurs in the
					// filter string, so a null status is always excluded.
					if (filtroStatusDocEletronico != null) {
						if ((cte.status != null) && (filtroStatusDocEletronico.indexOf(cte.status) > -1))
							empresa.addNota(cte);
						continue;
					}

					// Without a filter, the default list works the other way: matching statuses
					// are dropped and a null status is kept.
					if (((cte.status == null) || (filtroStatus.indexOf(cte.status) < 0))) {
						empresa.addNota(cte);
					}
				}
			}

			// The company is added even when none of its notes passed the filters.
			empresas.add(empresa);
		}
	}
	@Override
	public Element consultarStatusDaNota(BigDecimal nuNota) throws Exception {
		carregaEmpresasAgrupandoNotas(Arrays.asList(new BigDecimal[] { nuNota }));
		// The note must exist. Otherwise no company is loaded and next() throws
		// NoSuchElementException.
		Empresa empresa = (Empresa) empresas.iterator().next();
		DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
		String chave = notaVO.asString("CHAVECTE");
		int tipoEmissao = notaVO.asInt(NOME_COLUNA_TIPO_EMISSAO);

		// A note without a CT-e key gets a warning and returns null instead of being queried.
		if (StringUtils.getEmptyAsNull(chave) == null) {
			relatorioServicos.addAviso(nuNota, new StringBuilder("A nota ").append(nuNota).append(" não tem chavecte.").toString());
			return null;
		}
		try {			
			consultarStatusNotaPelaChave(empresa, nuNota);
			montaRetornoConsulta(respostaServico, "consultarStatusDaNota", relatorioServicos, tipoEmissao);
		} catch (InternetNotConnectedException ince) {
			// Only a connection failure is rewrapped; other exceptions propagate unchanged.
			throw new Exception("Não foi possível obter conexão com a internet");
		}

		return respostaServico.getElement();
	}

	public void imprimirDacte(Collection<BigDecimal> notas) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			// Rejected notes are removed from the caller's collection in place, so it must support
			// remove(); this filtering runs before the transaction opens.
			selecaoImprimeDacte(notas);
			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {

					ImpressaoNotaHelpper impressaoNotaHelper = new ImpressaoNotaHelpper();
					for (BigDecimal numeroNota : notas) {						
						impressaoNotaHelper.inicializaNota(numeroNota);
						impressaoNotaHelper.validacoesImpressaoNota();
						String chaveCTe = impressaoNotaHelper.getCabVO().asString("CHAVECTE");
					// Nota em contingência FSDA (5) cuja chave ainda não indica FSDA: gera e salva o XML de contingência antes de imprimir
					if (impressaoNotaHelper.getCabVO()!=null &&
							impressaoNotaHelper.getCabVO().asInt(NOME_COLUNA_TIPO_EMISSAO) == 5 &&
							(StringUtils.isEmpty(chaveCTe) ||
									(!StringUtils.isEmpty(chaveCTe) && chaveCTe.charAt(34)!='5'))) {
							// The companies are reloaded for this single note, so the contingency
							// below is applied inside the loop, once per note that needs it.
							carregaEmpresasAgrupandoNotas(Arrays.asList(new BigDecimal[] { numeroNota }));
							for (Empresa empresa : empresas) {
								for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
									// Every document model of the loaded company is switched to
									// type 5, not just the model of this note.
									modeloDocumento.tipoEmissao = 5;
									adicionaContingencia(empresa, modeloDocumento.notas, 5, "Contingencia FSDA em decorrencia de problemas tecnicos.");
								}
							}
							gerarXmlNotas(true);
							salvarXmlNotasDacte();

							//Zera o NUNOTA do cabeçalho para que a nota seja recarregada
							impressaoNotaHelper.getCabVO().setProperty("NUNOTA", BigDecimal.ZERO);
							impressaoNotaHelper.inicializaNota(numeroNota);
						}
						impressaoNotaHelper.imprimirNota();
					}

					// Print requests are collected once, after every note has been processed.
					if (impressaoNotaHelper.hasImpressoesPendentes())
						relatorioServicos.addImpressoesSolicitadas(impressaoNotaHelper.getImpressoesSolicitadas());
				}
			});
			
		} finally {
			// Runs even when printing throws, so the session never stays open.
			JapeSession.close(hnd);
		}
	}

	/**
	 * Checks run in this order and the first failing one removes the note, so each note gets at
	 * most one warning. Emission type 5 tolerates an empty STATUSCTE and CHAVECTE, and types 4 and
	 * 5 tolerate a missing protocol number.
	 */
	private void selecaoImprimeDacte(Collection<BigDecimal> notas) throws Exception {
		if (notas.isEmpty()) {
			return;
		}
		Iterator<BigDecimal> ite = notas.iterator();
		while (ite.hasNext()) {
			BigDecimal nuNota = ite.next();
			DynamicVO cteVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
			if (!(ComercialNFEUtils.validarNotaCTe(nuNota.intValue()))) {
				relatorioServicos.addAviso(nuNota, "Serviço de 'Impressão do DACTE' não pode ser usado por essa nota.");
				ite.remove();
			} else if (!("L".equals(cteVO.asString("STATUSNOTA")))) {
				relatorioServicos.addAviso(nuNota, new StringBuilder("CT-e ").append(nuNota).append(" não confirmado. Ignorada na impressão").toString());
				ite.remove();
			} else if (StringUtils.isEmpty(cteVO.asString("STATUSCTE")) &&
						cteVO.asInt(NOME_COLUNA_TIPO_EMISSAO) != 5) {
				relatorioServicos.addAviso(nuNota, new StringBuilder().append("Nota ").append(nuNota).append(" sem status CT-e. Ignorada na impressão").toString());
				ite.remove();
			} else if ("D".equals(cteVO.asString("STATUSCTE"))) {
				relatorioServicos.addAviso(nuNota, new StringBuilder("CT-e ").append(nuNota).append(" DENEGADO não pode ser impresso. Ignorada na impressão").toString());
				ite.remove();
			} else if (StringUtils.isEmpty(cteVO.asString("CHAVECTE")) && 
					cteVO.asInt(NOME_COLUNA_TIPO_EMISSAO) != 5) {
				relatorioServicos.addAviso(nuNota, new StringBuilder("CT-e ").append(nuNota).append(" não possui a Chave da CT-e. Ignorada na impressão").toString());
				ite.remove();
			} else if ((cteVO.asInt(NOME_COLUNA_TIPO_EMISSAO) != 4) &&
						(cteVO.asInt(NOME_COLUNA_TIPO_EMISSAO) != 5) && 
						(StringUtils.isEmpty(cteVO.asString("NUMPROTOCCTE")))) {
				relatorioServicos.addAviso(nuNota, new StringBuilder().append("Nota ").append(nuNota).append(" não possui o número do protocolo do processamento do lote da CTE. Ignorada na impressão").toString());
				ite.remove();
			}
		}
	}
}
