package br.com.meldaria.modelcore.comercial.nfe;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.NumeracaoNotaHelper;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.exception.InvalidXMLException;
import br.com.meldaria.nfe.util.Constants;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.ExceptionIterator;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Builds, sends and tracks CT-e lots for each company and document model, using the state held by
 * DocumentoEletronicoHelper.
 */
public class ServicosCTeHelper extends DocumentoEletronicoHelper {

	private LoteNFe buildLoteCTe() throws Exception {
		LoteNFe loteCTe = new LoteNFe();
		// The lot number is taken from the NULOTE counter, so each lot built here gets its own
		// number for the TGFLNF record.
		loteCTe.numeroLote = ComercialUtils.pegaCodigoTGFNUM("NULOTE", "LoteNotaFiscalEletronica", "TGFLNF");
		return loteCTe;
	}

	/**
	 * Only companies flagged by consultarNotasQueJaForamEnviadas are sent. A fresh params map is
	 * built per model because solicitarAutorizacao adds keys to it (idLote, ehCTeSincrono,
	 * compactarRecepcaoCTeOS).
	 */
	private void enviarLotes() throws Exception {
		for (Empresa empresa : empresas) {
			if (!empresa.notasAhEnviar) {
				continue;
			}

			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("xmlAssinado", "true");
				params.put("uf", empresa.uf);
				params.put("cnpj", empresa.cgc);
				params.put("tipoAmbiente", empresa.ambienteCTe);
				params.put("opcaoEnvio", CTeUtils.getOpcaoEnvioPorTipoEmissao(modeloDocumento.tipoEmissao, empresa.uf));
				params.put("versao", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());
				// The log flag is optional; if the parameter cannot be read, the key is simply
				// left out.
				try {
					params.put("debug.xml.log",
							String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
				} catch (Exception ex) {
				}

				// 1 = normal, 7/8 = SVC, 4 = EPEC
				switch (modeloDocumento.tipoEmissao) {
					case 1:
					case 7:
					case 8:
						solicitarAutorizacao(empresa, params, modeloDocumento);
						break;
					// The notes are marked with TPEMISNFE 4 in one transaction before the EPEC
					// event is built and sent.
					case 4:
						marcarNotasEpec(empresa);
						enviarEpec(empresa, params);
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Sends one EPEC event for all of the company's DPEC lots. notaPorChave maps each access key
	 * to the note's unique number so the event reply can be matched back to its note.
	 */
	private void enviarEpec(final Empresa empresa, Map<String, String> params) throws Exception {
		ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosCTe = new ServicosNFeHelper2.RelatorioServicosNfe();
		EventoEpecCTe epecEvento = new EventoEpecCTe(relatorioServicosCTe);
		epecEvento.xmlEpec = new ArrayList<>();
		epecEvento.notaPorChave = new HashMap<>();
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			for (LoteNFe loteCTe : empresa.lotesDpec) {
				for (final DocumentoEletronico cte : loteCTe.notas) {
					epecEvento.xmlEpec.add(cte.xmlDpec);
					epecEvento.notaPorChave.put(cte.chave.getChave(), cte.numeroUnico);
					// Each note's contingency record is written in a separate transaction block. A
					// failure stops the loop, but records written for earlier notes are not rolled
					// back by this method.
					hnd.execWithTX(new JapeSession.TXBlock() {
						@Override
						public void doWithTx() throws Exception {
							adicionaContingencia(empresa, Arrays.asList(cte), 4,
									"Contingencia EPEC em decorrencia de problemas tecnicos.");
						}
					});
				}
			}
		} finally {
			// The session is closed before the event is sent, so the network call runs outside it.
			JapeSession.close(hnd);
		}
		epecEvento.empresa = empresa;
		epecEvento.enviar(null);
	}

	private void marcarNotasEpec(final Empresa empresa) throws Exception {
		japeSession.execWithTX(new JapeSession.TXBlock() {
			@Override
			public void doWithTx() throws Exception {
				for (LoteNFe loteCTe : empresa.lotesDpec) {
					marcarNotasComo(loteCTe.notas, 4);
				}
			}
		});
	}

	/**
	 * Sets TPEMISNFE on each note header. The caller must provide the transaction.
	 */
	private void marcarNotasComo(List<DocumentoEletronico> listaNotas, int tipoEmissao)
			throws Exception, PersistenceException {
		for (DocumentoEletronico nfe : listaNotas) {
			PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
			DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
			notaVO.setProperty("TPEMISNFE", BigDecimal.valueOf(tipoEmissao));
			notaEntity.setValueObject((EntityVO) notaVO);
		}
	}

	@Override
	protected Map<String, String> buildParams(Empresa empresa) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("xmlAssinado", "true");
		params.put("uf", empresa.uf);
		params.put("cnpj", empresa.cgc);
		params.put("tipoAmbiente", empresa.ambienteCTe);
		// Unlike enviarLotes, the send option here is always "1" and does not depend on the
		// emission type.
		params.put("opcaoEnvio", "1");
		params.put("versao", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());
		try {
			params.put("debug.xml.log",
					String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
		} catch (Exception ex) {
		}

		return params;
	}

	private void solicitarAutorizacao(final Empresa empresa, Map<String, String> params,
			final ModeloDocumento modeloDocumento) throws Exception, ParseException, PersistenceException {
		for (final LoteNFe loteCTe : modeloDocumento.lotes) {
			// An empty lot aborts the whole call, and any later lots are not sent.
			if (loteCTe.notas.size() < 1) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03980",
						new IllegalStateException("Lote de CT-e está vazio!"));
			}

			// The params map is shared across lots, so idLote and the other keys set below
			// overwrite the previous lot's values.
			params.put("idLote", String.valueOf(loteCTe.numeroLote));
			addCustomParams(params, loteCTe.codModDoc, empresa.versaoCTe);

			Element enviCTe = null;
			// A lot counts as CT-e OS only when it holds exactly one note flagged ehCTeOS. That
			// note's XML is sent as is, with no enviCTe wrapper.
			boolean ehCTeOS = (loteCTe.notas.size() == 1) && loteCTe.notas.iterator().next().ehCTeOS;
			if (ehCTeOS || ehCTeSincrono(empresa)) {
				enviCTe = loteCTe.notas.iterator().next().xml;
			} else {
				enviCTe = new Element("enviCTe");
				XMLUtils.setAttibuteValue(enviCTe, "versao", CTeUtils.getVersaoTag(empresa.versaoCTe));
				XMLUtils.addContentElement(enviCTe, "idLote", loteCTe.numeroLote);

				// The namespace is applied before the CTe elements are added, so it only reaches
				// the wrapper and idLote.
				XMLUtils.setNamespaceRecursively(enviCTe, Constants.NAMESPACE_CTE);
				for (DocumentoEletronico cte : loteCTe.notas) {
					enviCTe.addContent(cte.xml);
				}
			}

			NFeServiceReturn retornoSefaz = null;
			try {
				Document cteDoc = new Document(enviCTe);

				// This is a substring test on the UF list parameter; with a list "SP,MG", a
				// company in "MG" gets compression. A missing parameter counts as empty, so
				// nothing is compressed.
				if (StringUtils.getNullAsEmpty(
						MGECoreParameter.getParameterAsString("mgecom.lista.uf.cteos.compactar.xml.recepcaoos"))
						.indexOf(empresa.uf) > -1)
					params.put("compactarRecepcaoCTeOS", "S");
				if (ehCTeOS) {
					retornoSefaz = SanNFe.getInstance().cteRecepcaoOS(cteDoc, params);
				} else if (ehCTeSincrono(empresa)) {
					params.put("ehCTeSincrono", "S");
					retornoSefaz = SanNFe.getInstance().cteRecepcaoLoteSincrono(cteDoc, params);
				} else {
					params.put("ehCTeSincrono", "N");
					retornoSefaz = SanNFe.getInstance().cteRecepcaoLote(cteDoc, params);
				}
			} catch (Exception e) {
				// XML validation failures are re-raised as CORE_E03981 with a formatted message.
				// Any other exception propagates unchanged.
				if (ExceptionIterator.isCausedBy(e, InvalidXMLException.class)) {
					String errorMessage = formatErrorMessage(e.getMessage());

					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03981",
							new IllegalStateException(errorMessage));
				}
				throw e;
			} finally {
				// Runs even on failure. In the wrapped case this detaches each note's XML from
				// enviCTe, because a JDOM element can have only one parent and the XML may need to
				// be attached elsewhere later.
				if (!ehCTeOS) {
					enviCTe.removeChildren("CTe", Constants.NAMESPACE_CTE);
				}
			}

			// With no reply, the lot record is left untouched.
			if (retornoSefaz == null) {
				continue;
			}

			final Element xmlRetorno = retornoSefaz.getElement();
			// The namespace is stripped so the child lookups below can use plain names.
			XMLUtils.setNamespaceRecursively(xmlRetorno, Namespace.getNamespace("", ""));

			if (ehCTeOS || ehCTeSincrono(empresa)) {
				processaRetornoSincronoCTeOS(empresa, modeloDocumento, loteCTe, retornoSefaz);
				continue;
			}

			japeSession.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					int statusServico = XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "cStat").intValue();
					String observacao = null;
					String numeroRecebimento = null;

					// 103 means the lot was received. The receipt number and average time are kept
					// on the lot for the later processing query.
					if (statusServico == 103) {
						Element infRec = xmlRetorno.getChild("infRec");
						numeroRecebimento = XMLUtils.getContentChildAsString(infRec, "nRec");
						loteCTe.numeroRecebimento = numeroRecebimento;
						loteCTe.tempoMedio = XMLUtils.getContentChildAsString(infRec, "tMed");

						for (DocumentoEletronico cte : loteCTe.notas) {
							PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", cte.numeroUnico);
							DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
							notaVO.setProperty("STATUSCTE", "E");

							notaEntity.setValueObject((EntityVO) notaVO);
							cte.status = "E";
						}

						// Emission types 7 and 8 record an SVC contingency. Any other type closes
						// the company's open contingencies.
						if ((modeloDocumento.tipoEmissao == 7)
								|| (modeloDocumento.tipoEmissao == 8)) {
							adicionaContingencia(empresa, loteCTe.notas, 7,
									"Contingencia SVC em decorrencia de problemas tecnicos.");
						} else {
							fechaContingencias(empresa);
						}
					} else {
						// A rejection is stored on the lot as "<cStat> - <xMotivo>".
						observacao = statusServico + " - " + XMLUtils.getContentChildAsString(xmlRetorno, "xMotivo");
					}

					// The lot record is always updated; on rejection NUMRECEB and OBSERVACAO are
					// written from the null or message values above.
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
	 * Handles synchronous and CT-e OS replies. Here 104 means processed, and no receipt number is
	 * stored. The note's protocol is then handled outside the transaction.
	 */
	private void processaRetornoSincronoCTeOS(final Empresa empresa, final ModeloDocumento modeloDocumento, final LoteNFe loteCTe,
			final NFeServiceReturn retorno) throws Exception {
		japeSession.execWithTX(new JapeSession.TXBlock() {
			@Override
			public void doWithTx() throws Exception {
				Element xmlRetorno = retorno.getElement();
				int statusLote = XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "cStat").intValue();
				String observacao = null;

				if (statusLote == 104) {
					if ((modeloDocumento.tipoEmissao == 7)
							|| (modeloDocumento.tipoEmissao == 8)) {
						adicionaContingencia(empresa, loteCTe.notas, 7,
								"Contingencia SVC em decorrencia de problemas tecnicos.");
					} else {
						fechaContingencias(empresa);
					}
				} else {
					observacao = statusLote + " - " + XMLUtils.getContentChildAsString(xmlRetorno, "xMotivo");
				}

				PersistentLocalEntity loteEntity = dwfFacade.findEntityByPrimaryKey("LoteNotaFiscalEletronica", loteCTe.numeroLote);
				DynamicVO loteVO = (DynamicVO) loteEntity.getValueObject();
				loteVO.setProperty("DHRECEB", parseDataRecebimento(xmlRetorno));
				loteVO.setProperty("OBSERVACAO", observacao);
				loteEntity.setValueObject((EntityVO) loteVO);
			}
		});

		// Only the first note is passed on, matching the single-document send.
		processaRetornoBuscaProcessamento(loteCTe, loteCTe.notas.iterator().next(), retorno);
	}

	/**
	 * Queries each note with status "I" by its key. A mapped status of -1 means the key is not on
	 * record, so the note is sent again; 100 authorizes the note and 110/301/302/303 deny it.
	 */
	private void consultarNotasQueJaForamEnviadas() throws Exception {
		for (Empresa empresa : empresas) {
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				for (DocumentoEletronico cte : modeloDocumento.notas) {
					if (!"I".equals(cte.status)) {
						continue;
					}

					consultarStatusNotaPelaChave(empresa, cte.numeroUnico);

					Element xmlRetorno = respostaServico.getElement();
					XMLUtils.setNamespaceRecursively(xmlRetorno, Namespace.getNamespace("", ""));
					int codigoStatus = XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "cStat").intValue();
					codigoStatus = NFeUtils.StatusServicoNFe.getStatusServicoNFe(codigoStatus);

					if (codigoStatus == -1) {
						cte.enviar = true;
					} else {
						cte.enviar = false;

						PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", cte.numeroUnico);
						DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
						Element xmlProtocolo = xmlRetorno.getChild("protCTe").getChild("infProt");
						Timestamp dhRecebimento = parseDataRecebimento(xmlProtocolo);
						String numeroProtocolo = XMLUtils.getContentChildAsString(xmlProtocolo, "nProt");

						switch (codigoStatus) {
							case 100:
								notaVO.setProperty("NUMPROTOCCTE", numeroProtocolo);
								notaVO.setProperty("DHPROTOCCTE", dhRecebimento);
								notaVO.setProperty("STATUSCTE", "A");
								cte.status = "A";
								salvarXmlAutorizado(cte, xmlProtocolo, empresa);
								notaEntity.setValueObject((EntityVO) notaVO);
								break;
							case 110:
							case 301:
							case 302:
							case 303:
								numeroProtocolo = XMLUtils.getContentChildAsString(xmlProtocolo, "nProt");
								notaVO.setProperty("NUMPROTOCCTE", numeroProtocolo);
								notaVO.setProperty("DHPROTOCCTE", dhRecebimento);
								notaVO.setProperty("STATUSCTE", "D");
								cte.status = "D";

								// The TOP is swapped unless global series are in use, the
								// operation's ATUALEST is "E" or "B", and the note has
								// global-series products.
								if (!NumeroSerieGlobalHelper.usaSerieGlobal()
										|| "E-B".indexOf(notaVO.asString("TipoOperacao.ATUALEST")) == -1
										|| !NumeroSerieGlobalHelper.notaPossuiProdutosComSerieGlobal(notaVO)) {
									trocaTopDenegada(notaVO, dwfFacade, notaEntity);
								}

								salvarXmlAutorizado(cte, xmlProtocolo, empresa);
								break;
						}
					}
				}
			}
		}

		// verifica se tem notas para serem enviadas para a sefaz
		for (Empresa empresa : empresas) {
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				// Recomputes notasAhEnviar from the enviar flags set above.
				empresa.notasAhEnviar = false;
				for (DocumentoEletronico cte : modeloDocumento.notas) {
					if (cte.enviar) {
						empresa.notasAhEnviar = true;
						break;
					}
				}
			}
		}
	}

	/**
	 * Resolves each model's emission type and raises one client event listing the companies that
	 * need a contingency choice from the user. Returns false, with no event, when there are none.
	 */
	private boolean solicitarContingenciasCTe() throws Exception {
		Element listaEmpresas = new Element("listaEmpresas");
		XMLUtils.setAttibuteValue(listaEmpresas, "tipoContingencia", "CTe");

		for (Empresa empresa : empresas) {
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				resolveTiposEmissao(empresa, modeloDocumento);
				if (empresa.solicitarContingenciaUsuario) {
					Element empresaElement = new Element("empresa");
					XMLUtils.addContentElement(empresaElement, "codigo", empresa.codigo);
					XMLUtils.addContentElement(empresaElement, "nomeFantasia", empresa.nomeFantasia);
					listaEmpresas.addContent(empresaElement);
				}
			}
		}

		if ((listaEmpresas.getChildren("empresa") == null) || listaEmpresas.getChildren("empresa").isEmpty()) {
			return false;
		}

		ServiceContext currentContext = ServiceContext.getCurrent();
		currentContext.addClientEvent("br.com.meldaria.comercial.solicitaContingencia", listaEmpresas);

		return true;
	}

	/**
	 * Numera as notas ainda sem número e atualiza a chave e o XML de cada uma.
	 */
	private void numerarNotas() throws Exception {
		NumeracaoNotaHelper helper = new NumeracaoNotaHelper();

		for (Empresa empresa : empresas) {
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				for (DocumentoEletronico cte : modeloDocumento.notas) {
					PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", cte.numeroUnico);
					DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();

					// A nota ainda não foi numerada?
					if (notaVO.asInt("NUMNOTA") == 0) {
						helper.numerarNota(notaVO);

						cte.chave = ChaveNFe.montaChaveNFe(notaVO, modeloDocumento.tipoEmissao);
						salvaChaveCabNota(notaVO, cte, empresa.ambienteCTe);

						Element infCTe = cte.xml.getChild("infCTe", Constants.NAMESPACE_CTE);
						if (infCTe != null) {
							Element ide = infCTe.getChild("ide", Constants.NAMESPACE_CTE);
							XMLUtils.setText(ide.getChild("tpEmis", Constants.NAMESPACE_CTE), cte.chave.getTipoEmissao());
							XMLUtils.setText(ide.getChild("cDV", Constants.NAMESPACE_CTE), cte.chave.getDigitoVerificador());

							atualizarNumNotaCobranca(infCTe, cte.chave.getNumeroNota());
						}

						notaEntity.setValueObject((EntityVO) notaVO);
					}
				}
			}
		}
	}

	/**
	 * Rewrites the billing numbers with the new note number. Only nDup values with exactly one
	 * dash get the new number, so "12-3-4" or "123" stay as they are.
	 */
	private void atualizarNumNotaCobranca(Element infCTe, final BigDecimal numNota) throws Exception {
		if (infCTe == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03982",
					new Exception("Elemento infCTe não informado."));
		}

		if (numNota == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03983",
					new Exception("Número da Nota não informado."));
		}

		Element cobrElem = XMLUtils.SimpleXPath.selectSingleNode(infCTe, "//cobr");
		if (cobrElem != null) {
			Element fatElem = XMLUtils.SimpleXPath.selectSingleNode(cobrElem, "//fat//nFat");
			if (fatElem != null) {
				XMLUtils.setText(fatElem, numNota);
			}

			XMLUtils.iterateOnChildren("dup", cobrElem, new XMLUtils.ChildIterator() {
				@Override
				public void nextChild(Element dupElem) throws Exception {
					String nDup = XMLUtils.SimpleXPath.getNodeText(dupElem, "nDup");
					if (nDup != null) {
						String[] numNotaENumParcela = nDup.split("-");
						if (numNotaENumParcela.length == 2) {
							String novoNDup = StringUtils.stringZero(numNota, 9) + "-" + numNotaENumParcela[1];

							XMLUtils.setText(XMLUtils.SimpleXPath.selectSingleNode(dupElem, "nDup"), novoNDup);
						}
					}
				}
			});
		}
	}

	/**
	 * Keyed by company code; a later choice for the same company replaces the earlier one.
	 */
	public void adicionaContingencias(Map<BigDecimal, String> contingenciasPorEmpresa) {
		contingenciasSelecionadasPeloUsuario.putAll(contingenciasPorEmpresa);
	}

}
