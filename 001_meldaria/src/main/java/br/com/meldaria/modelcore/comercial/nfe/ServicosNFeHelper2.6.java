package br.com.meldaria.modelcore.comercial.nfe;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.util.Constants;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;

public class ServicosNFeHelper2 extends DocumentoEletronicoHelper {
	private final List<DocumentoEletronico> notasEnviadasDpec = new ArrayList<DocumentoEletronico>();
	private boolean isGerandoLote;
	private Set<String> paramListUFNFeAssincrona = new HashSet<>();
	private List<BigDecimal> listNotasPendentesAutorizacao = new ArrayList<>();
	private void fechaContingencias(Empresa empresa) throws Exception {
		// Closes every open automatic contingency of types 2, 3, 4 or 9 for the company. Manual
		// ones stay open.
		FinderWrapper finder = new FinderWrapper("Contingencia", "this.CODEMP = ? AND this.TPEMISNFE IN (2,3,4,9) AND this.TIPOCONTING = 'A' AND DHFECHAMENTO IS NULL");
		finder.setFinderArguments(new Object[] { empresa.codigo });
		Collection<PersistentLocalEntity> contingencias = this.dwfFacade.findByDynamicFinder(finder);
		for (PersistentLocalEntity contingenciaEntity : contingencias) {
			DynamicVO contingenciaVO = (DynamicVO) contingenciaEntity.getValueObject();
			contingenciaVO.setProperty("DHFECHAMENTO", TimeUtils.getNow());
			contingenciaEntity.setValueObject((EntityVO) contingenciaVO);
		}
	}

	private void marcarNotasDpec(final Empresa empresa) throws Exception {
		// All DPEC lotes are marked inside one transaction, so a failure rolls back every lote.
		this.japeSession.execWithTX(new JapeSession.TXBlock() {
			@Override
			public void doWithTx() throws Exception {
				for (LoteNFe loteNfe : empresa.lotesDpec)
					ServicosNFeHelper2.this.marcarNotasComo(loteNfe.notas, 4);
			}
		});
	}

	/**
	 * Each note is loaded by primary key and its TPEMISNFE is overwritten.
	 */
	private void marcarNotasComo(List<DocumentoEletronico> listaNotas, int tipoEmissao) throws Exception, PersistenceException {
		for (DocumentoEletronico nfe : listaNotas) {
			PersistentLocalEntity notaEntity = this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
			DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
			notaVO.setProperty("TPEMISNFE", BigDecimal.valueOf(tipoEmissao));
			notaEntity.setValueObject((EntityVO) notaVO);
		}
	}

	private void enviarEpec(Empresa empresa, Map<String, String> params, ModeloDocumento modeloDocumento) throws Exception {
		RelatorioServicosNfe relatorioServicosNfe = new RelatorioServicosNfe();
		EventoEpecNFe epecEvento = new EventoEpecNFe(relatorioServicosNfe);
		epecEvento.xmlEpec = new ArrayList<>();
		epecEvento.notaPorChave = new HashMap<>();
		for (LoteNFe loteNfe : empresa.lotesDpec) {
			for (DocumentoEletronico nfe : loteNfe.notas) {
				// Only notes that carry DPEC XML are sent, and notaPorChave maps each such note's
				// key to its NUNOTA.
				if (nfe.xmlDpec != null) {
					epecEvento.xmlEpec.add(nfe.xmlDpec);
					epecEvento.notaPorChave.put(nfe.chave.getChave(), nfe.numeroUnico);
				}
			}
		}
		// If no note had DPEC XML, the event is not sent.
		if (epecEvento.xmlEpec != null && !epecEvento.xmlEpec.isEmpty()) {
			epecEvento.empresa = empresa;
			epecEvento.modeloDocumento = modeloDocumento;
			String texto = "Nota enviada para EPEC";
			epecEvento.enviar(null, texto);
		}
	}

	private void enviarDpec(Empresa empresa, Map<String, String> params) throws Exception {
		for (LoteNFe loteNfe : empresa.lotesDpec) {
			// The params map is shared by all lotes, so idLote is overwritten on each pass.
			params.put("idLote", String.valueOf(loteNfe.numeroLote));
			addCustomParams(params, loteNfe.codModDoc, empresa.versaoNFe);
			Element envDpec = new Element("envDPEC");
			XMLUtils.setAttibuteValue(envDpec, "versao", NFeUtils.getVersaoTag("envDPEC", loteNfe.codModDoc, empresa.versaoNFe));
			Element infDpec = new Element("infDPEC");
			XMLUtils.setAttibuteValue(infDpec, "Id", "DPEC" + empresa.cgc);
			// A JDOM element can have only one parent. The shared emitter element is detached
			// before each lote adds it again.
			empresa.xmlEmitenteDpec.detach();
			infDpec.addContent(empresa.xmlEmitenteDpec);
			boolean podeEnviarDpec = false;
			for (DocumentoEletronico nfe : loteNfe.notas) {
				if (!sincronizarDpec(nfe)) {
					// Moves the note's DPEC element into this request, so a second lote run cannot
					// attach it again without a detach.
					infDpec.addContent(nfe.xmlDpec.detach());
					podeEnviarDpec = true; continue;
				}
				// Notes already synchronized are skipped in the request. They are also left out of
				// the rejection and registration handling below.
				this.notasEnviadasDpec.add(nfe);
			}
			envDpec.addContent(infDpec);
			XMLUtils.setNamespaceRecursively(envDpec, Constants.NAMESPACE);
			// Sends nothing when every note in the lote was already synchronized.
			if (podeEnviarDpec) {
				this.respostaServico = SanNFe.validatorVersion().sceRecepcaoDPEC(new Document(envDpec), params);
				Element xmlRetorno = this.respostaServico.getElement();
				// Namespaces are cleared so that getChild can find children by their plain names.
				XMLUtils.setNamespaceRecursively(xmlRetorno, null);
				final Element infoRetornoDpec = xmlRetorno.getChild("infDPECReg");
				final int status = NFeUtils.StatusServicoNFe.getStatusServicoNFe(XMLUtils.getContentChildAsBigDecimal(infoRetornoDpec, "cStat").intValue());
				this.japeSession.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						// Only -1 (rejection) and 124 (registered) change anything. Any other
						// status leaves the notes untouched.
						switch (status) {
							case -1:
								// rejeição: registra o motivo na primeira nota ainda não sincronizada com a chave rejeitada
								String chaveErrada = XMLUtils.getContentChildAsString(infoRetornoDpec, "chNFe");
								for (DocumentoEletronico nfe : loteNfe.notas) {
									if (!ServicosNFeHelper2.this.notasEnviadasDpec.contains(nfe) && chaveErrada != null && chaveErrada.equals(nfe.chave.getChave())) {
										ServicosNFeHelper2.this.adicionaAcompanhamento(nfe, XMLUtils.getContentChildAsString(infoRetornoDpec, "xMotivo"));
										ServicosNFeHelper2.this.relatorioServicos.avisos.put(nfe.numeroUnico, XMLUtils.getContentChildAsString(infoRetornoDpec, "xMotivo"));
										break;
									}
								}
								break;
							case 124:
								for (DocumentoEletronico nfe : loteNfe.notas) {
									if (!ServicosNFeHelper2.this.notasEnviadasDpec.contains(nfe)) {
										nfe.status = "S";
										PersistentLocalEntity notaEntity = ServicosNFeHelper2.this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
										DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
										notaVO.setProperty("STATUSNFE", "S");
										notaVO.setProperty("NULOTENFE", null);
										String numeroRecebimento = XMLUtils.getContentChildAsString(infoRetornoDpec, "nRegDPEC");
										String dhRecebimento = XMLUtils.getContentChildAsString(infoRetornoDpec, "dhRegDPEC");
										notaVO.setProperty("NUMREGDPEC", numeroRecebimento);
										notaVO.setProperty("DHREGDPEC",
												new Timestamp(DocumentoEletronicoHelper.formatDhRecebimento.parse(dhRecebimento).getTime()));
										notaEntity.setValueObject((EntityVO) notaVO);
									}
								}
								// Every note of the lote is linked to the type 4 contingency,
								// including those already synchronized.
								ServicosNFeHelper2.this.adicionaContingencia(empresa, loteNfe.notas, 4, "Contingência DPEC em decorrência de problemas técnicos.");
								break;
						}
					}
				});
			}
		}
	}

	private void adicionaContingencia(Empresa empresa, List<DocumentoEletronico> notas, int tipoEmissao, String justificativa) throws Exception {
		DynamicVO contingenciaVO = null;
		Collection<DynamicVO> contingencias = null;
		FinderWrapper finder = new FinderWrapper("Contingencia", "this.CODEMP = ? AND this.TPEMISNFE = ? AND this.TIPOCONTING = ? AND DHFECHAMENTO IS NULL");
		Object[] finderArguments = null;
		// For emission type 6, the stored type is the value SvcPorUf gives for the company's UF,
		// not 6 itself. Lookup and creation must agree on this.
		if (tipoEmissao == 6) {
			finderArguments = new Object[] { empresa.codigo, SvcPorUf.buscaSvcPorUf(empresa.uf), "M" };
		} else {
			finderArguments = new Object[] { empresa.codigo, tipoEmissao, "M" };
		}
		finder.setFinderArguments(finderArguments);
		contingencias = this.dwfFacade.findByDynamicFinderAsVO(finder);
		if (contingencias.isEmpty()) {
			// sem contingência manual aberta: procura uma automática e, se não houver, cria
			finderArguments[2] = "A";
			finder.setFinderArguments(finderArguments);
			contingencias = this.dwfFacade.findByDynamicFinderAsVO(finder);
			if (contingencias.isEmpty()) {
				contingenciaVO = (DynamicVO) this.dwfFacade.getDefaultValueObjectInstance("Contingencia");
				contingenciaVO.setProperty("CODEMP", empresa.codigo);
				contingenciaVO.setProperty("DHABERTURA", TimeUtils.getNow());
				if (tipoEmissao == 6) {
					contingenciaVO.setProperty("TPEMISNFE", BigDecimalUtil.valueOf(SvcPorUf.buscaSvcPorUf(empresa.uf)));
				} else {
					contingenciaVO.setProperty("TPEMISNFE", BigDecimalUtil.valueOf(tipoEmissao));
				}
				contingenciaVO.setProperty("TIPOCONTING", "A");
				contingenciaVO.setProperty("JUSTIFICATIVA", justificativa);
				this.dwfFacade.createEntity("Contingencia", (EntityVO) contingenciaVO);
			}
			// Queries again so that a just-created contingency comes back with its generated
			// NUCONTING.
			contingencias = this.dwfFacade.findByDynamicFinderAsVO(finder);
		} 
		// At least one row is expected here: an open manual contingency, an automatic one, or the
		// one just created. If several are open, the first one returned is used.
		contingenciaVO = contingencias.iterator().next();
		// Filters on the NUCONTING of the chosen contingency, so notes are linked only to that one
		// contingency.
		FinderWrapper finderNotaContingencia = new FinderWrapper("NotaContingencia", "this.NUCONTING = " + contingenciaVO.asBigDecimal("NUCONTING"));
		Collection<DynamicVO> notasContingencias = this.dwfFacade.findByDynamicFinderAsVO(finderNotaContingencia);
		// Notes are linked only while the contingency has no notes yet. A contingency that already
		// holds notes gets none of these added.
		if (notasContingencias.isEmpty()) {
			for (DocumentoEletronico nfe : notas) {
				DynamicVO notaContingenciaVO = (DynamicVO) this.dwfFacade.getDefaultValueObjectInstance("NotaContingencia");
				notaContingenciaVO.setProperty("NUCONTING", contingenciaVO.asBigDecimal("NUCONTING"));
				notaContingenciaVO.setProperty("NUNOTA", nfe.numeroUnico);
				this.dwfFacade.createEntity("NotaContingencia", (EntityVO) notaContingenciaVO);
			} 
		}
	}

	@Override
	protected void buscarProcessamentoLotes() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		for (Empresa empresa : this.empresas) {
			// Decided once per company. The UF is upper-cased before the lookup.
			boolean isAssincrono = (isGerandoLote && (isGeracaoLoteAssincrona() || this.paramListUFNFeAssincrona.contains(empresa.uf.toUpperCase())));

			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				// Models with emission types 4, 2 or 9 are never queried here.
				if (modeloDocumento.tipoEmissao == 4 || modeloDocumento.tipoEmissao == 2 || modeloDocumento.tipoEmissao == 9) {
					continue;
				}
				if (isAssincrono) {
					// no modo assíncrono apenas guarda as notas enviadas que aguardam autorização
					for (LoteNFe loteNFe : modeloDocumento.lotes) {
						for (DocumentoEletronico doc : loteNFe.notas) {
							// The contains check keeps each NUNOTA in the list only once.
							if ("E".equals(doc.status) && !this.listNotasPendentesAutorizacao.contains(doc.numeroUnico))
								this.listNotasPendentesAutorizacao.add(doc.numeroUnico);
						}
					}
					continue;
				}
				params.put("uf", empresa.uf);
				params.put("cnpj", empresa.cgc);
				params.put("tipoAmbiente", empresa.ambiente);
				params.put("versaoQrCode", empresa.versaoQrCode);
				try {
					params.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
				} catch (Exception ignored) {}
				for (final LoteNFe loteNFe : modeloDocumento.lotes) {
					// Only lotes of model 55 or 65 whose company uses non-synchronous sending for
					// that model are queried. All other lotes are skipped.
					if (!((loteNFe.codModDoc == 55 && !empresa.envioSincronoNfe) || (loteNFe.codModDoc == 65 && !empresa.envioSincronoNfce))) {
						continue;
					}
					params.put("idLote", String.valueOf(loteNFe.numeroLote));
					// For option 9, or for NFC-e option 4 in a UF that uses EPEC for NFC-e, the
					// model's emission type is sent instead of the lote option.
					if (loteNFe.opcaoEnvio == 9 || (modeloDocumento.codigo == 65 && loteNFe.opcaoEnvio == 4 && NFeUtils.getEmpresasUtilizamEpecNFCe().contains(empresa.uf))) {
						params.put("opcaoEnvio", String.valueOf(modeloDocumento.tipoEmissao));

					} else {
						params.put("opcaoEnvio", String.valueOf(loteNFe.opcaoEnvio));

					}
					addCustomParams(params, loteNFe.codModDoc, empresa.versaoNFe);
					final FinalWrapper<NFeServiceReturn> retorno = new FinalWrapper();
					// ----- LOG DE TEMPO do processamento do lote
					long inicio = System.currentTimeMillis();
					try {
						// A receipt is queried by nRec. Without a receipt, or when
						// incluirStatusEnviada is set, the single note is queried by its key.
						if (!incluirStatusEnviada && loteNFe.numeroRecebimento != null) {
							params.put("nRec", loteNFe.numeroRecebimento.toString());
							params.put("tMed", loteNFe.tempoMedio);
							Element consReciNFe = new Element("consReciNFe");
							XMLUtils.setAttibuteValue(consReciNFe, "versao", NFeUtils.getVersaoTag("consReciNFe", loteNFe.codModDoc, empresa.versaoNFe));
							XMLUtils.addContentElement(consReciNFe, "tpAmb", empresa.ambiente);
							XMLUtils.addContentElement(consReciNFe, "nRec", loteNFe.numeroRecebimento);
							XMLUtils.setNamespaceRecursively(consReciNFe, Constants.NAMESPACE);
							retorno.setWrapperReference(SanNFe.validatorVersion().nfeRetRecepcao(new Document(consReciNFe), params));

						} else {
							// Key lookup handles one note only. An empty lote fails at next()
							// below.
							if (loteNFe.notas.size() > 1) {
								throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04896", new IllegalStateException(
										"Erro interno: O processamento de lotes usando o serviço de consulta situação de NFE, não pode trabalhar com várias notas."));
							}
							Element cabServicoEl = new Element("consSitNFe", Constants.NAMESPACE);
							XMLUtils.setAttibuteValue(cabServicoEl, "versao", NFeUtils.getVersaoTag("consSitNFe", loteNFe.codModDoc, empresa.versaoNFe));
							XMLUtils.addContentElement(cabServicoEl, "tpAmb", empresa.ambiente);
							XMLUtils.addContentElement(cabServicoEl, "xServ", "CONSULTAR");
							XMLUtils.addContentElement(cabServicoEl, "chNFe", ((DocumentoEletronico) loteNFe.notas.iterator().next()).chave);
							XMLUtils.setNamespaceRecursively(cabServicoEl, Constants.NAMESPACE);
							retorno.setWrapperReference(SanNFe.validatorVersion().nfeConsultaNF(new Document(cabServicoEl), params));
						}
					} finally {
						if (JapeSession.getPropertyAsBoolean("DEBUG::DETALHAR_TEMPOS_NOTA", false)) {
							DocumentoEletronico nfe = (DocumentoEletronico) loteNFe.notas.iterator().next();
							System.out.println(String.format("NUNOTA[%s] - Processamento do lote NFE (buscarProcessamentoLotes): %s ms ",
									new Object[] { nfe.numeroUnico, Long.valueOf(System.currentTimeMillis() - inicio) }));
						}
					}
					// An open transaction is reused. Otherwise a session is opened when none
					// exists, and it is closed only if it was opened here.
					if (JapeSession.getCurrentSession() != null && JapeSession.getCurrentSession().hasTransaction()) {
						tratarProtNfe(loteNFe, ((NFeServiceReturn) retorno.getWrapperReference()).getElement());

					} else {
						boolean localSession = false;
						if (this.japeSession == null) {
							this.japeSession = JapeSession.open();
							localSession = true;
						}
						try {
							this.japeSession.execWithTX(new JapeSession.TXBlock() {
								@Override
								public void doWithTx() throws Exception {
									ServicosNFeHelper2.this.tratarProtNfe(loteNFe, ((NFeServiceReturn) retorno.getWrapperReference()).getElement());
								}
							});
						} finally {
							if (localSession) {
								JapeSession.close(this.japeSession);
							}
						}
					}
				}
			}
		}
	}

	private void tratarProtNfe(LoteNFe loteNFe, Element xmlRetorno) throws Exception {
		XMLUtils.setNamespaceRecursively(xmlRetorno, null);
		// Protocols are only stored by key here. Notes are updated from them elsewhere.
		List<Element> xmlProtocolos = xmlRetorno.getChildren("protNFe");
		if (xmlProtocolos != null && !xmlProtocolos.isEmpty()) {
			for (Element xmlProtocolo : xmlProtocolos) {
				String chaveNfe = XMLUtils.getRequiredContentChildAsString(xmlProtocolo.getChild("infProt"), "chNFe");
				this.protocolosPorChave.put(chaveNfe, xmlProtocolo.getChild("infProt"));
			}
		} else {
			// A missing cStat counts as zero.
			int codStatusLote = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "cStat")).intValue();
			int codigoStatus = NFeUtils.StatusServicoNFe.getStatusServicoNFe(codStatusLote);
			// A lote-level rejection marks every note in the lote as awaiting correction.
			if (codigoStatus == -1) {
				for (DocumentoEletronico nfe : loteNFe.notas) {
					PersistentLocalEntity notaEntity = this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
					DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
					marcarStatusNotaComoAguardandoCorrecao(nfe, xmlRetorno, notaVO);
					notaEntity.setValueObject((EntityVO) notaVO);
				}
			}
		}
	}
}
