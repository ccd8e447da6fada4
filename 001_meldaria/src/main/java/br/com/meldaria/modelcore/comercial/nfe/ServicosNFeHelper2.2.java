package br.com.meldaria.modelcore.comercial.nfe;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.exception.IlegalUfException;
import br.com.meldaria.nfe.exception.SanNFeException;
import br.com.meldaria.nfe.util.Constants;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Helper for sending NF-e (model 55) and NFC-e (model 65) notes, per company and per document
 * model, on top of DocumentoEletronicoHelper.
 */
public class ServicosNFeHelper2 extends DocumentoEletronicoHelper {

	/**
	 * Pairs a note's unique number with an error message, so a failure in asynchronous batch
	 * generation can be recorded in the session without stopping the other notes.
	 */
	public static class NotaErro {
		private BigDecimal nuNota;
		private String erro;

		public NotaErro(BigDecimal nuNota, String erro)
		{
			this.nuNota = nuNota;
			this.erro = erro;
		}

		public BigDecimal getNuNota()
		{
			return nuNota;
		}

		public String getErro()
		{
			return erro;
		}
	}

	/**
	 * QR code text per note unique number. Lookups use BigDecimal.equals, so 10 and 10.0 are
	 * different keys.
	 */
	private Map<BigDecimal, String> qrCodePorNota;
	/**
	 * When true, NFC-e emission checks the SEFAZ status first, even when the send option is not
	 * "A".
	 */
	private boolean geracaoAutomatica;

	/**
	 * Re-checks notes left with status "I" by querying SEFAZ by access key. Each note runs in its
	 * own transaction, so in asynchronous mode a failure cancels only that note.
	 */
	private void consultarNotasQueJaForamEnviadas() throws Exception {
		for (final Empresa empresa : empresas) {
			for (final ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				for (final DocumentoEletronico nfe : modeloDocumento.notas) {
					japeSession.execWithTX(new JapeSession.TXBlock() {
						@Override
						public void doWithTx() throws Exception {
							try {
								if (!"I".equals(nfe.status)) {
									return;
								}

								DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nfe.numeroUnico);
								consultarStatusNotaPelaChave(empresa, cabVO);
								Element xmlRetorno = respostaServico.getElement();
								// Strips namespaces so the plain-name lookups below ("cStat",
								// "protNFe", "infProt") find the elements.
								XMLUtils.setNamespaceRecursively(xmlRetorno, Namespace.getNamespace("", ""));
								int codigoStatus = XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "cStat").intValue();
								codigoStatus = NFeUtils.StatusServicoNFe.getStatusServicoNFe(codigoStatus);
								// A mapped status of -1 marks the note for sending. Any other code
								// clears enviar, including codes the switch below ignores.
								if (codigoStatus == -1) {
									nfe.enviar = true;
									return;
								}
								nfe.enviar = false;

								// Loaded as an entity, not only as a VO, so the changed properties
								// can be written back with setValueObject.
								PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
								DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
								Element xmlProtocolo = null;
								try {
									// getChild returns null when a tag is missing, so a reply
									// without protNFe fails on the second getChild and is reported
									// with the XML printed to the log.
									xmlProtocolo = xmlRetorno.getChild("protNFe").getChild("infProt");
								} catch (Exception e) {
									System.out.println("[XML RESPOSTA PROTOCOLO]");
									XMLUtils.printFromDebug(xmlRetorno);
									Exception xmlInvalidoException = (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04875",
											new Exception("XML de resposta da SEFAZ inválido. O XML foi impresso no log do sistema com a tag [XML RESPOSTA PROTOCOLO]"));
									xmlInvalidoException.initCause(e);
									throw xmlInvalidoException;
								}
								Timestamp dhRecebimento = parseDataRecebimento(xmlProtocolo);
								String numeroProtocolo = XMLUtils.getContentChildAsString(xmlProtocolo, "nProt");

								// Only 100 (authorized) and 110/301/302/303 (denied) change the
								// note. Other codes leave it unchanged and not marked for sending.
								switch (codigoStatus) {
								case 100:
									/* Autorização do uso */
									notaVO.setProperty("NUMPROTOC", numeroProtocolo);
									notaVO.setProperty("DHPROTOC", dhRecebimento);
									notaVO.setProperty("STATUSNFE", "A");
									// Atualiza o status no objeto da nota
									nfe.status = "A";
									salvarXmlAutorizado(nfe, xmlProtocolo, empresa);
									notaEntity.setValueObject((EntityVO) notaVO);
									break;

								case 110:
								case 301:
								case 302:
								case 303:
									/* Denegação do uso */
									numeroProtocolo = XMLUtils.getContentChildAsString(xmlProtocolo, "nProt");
									notaVO.setProperty("NUMPROTOC", numeroProtocolo);
									notaVO.setProperty("DHPROTOC", dhRecebimento);
									notaVO.setProperty("STATUSNFE", "D");
									nfe.status = "D";
									// Se estiver configurado para usar serie global
									// notaPossuiProdutosComSerieGlobal
									// nao ira executar a tds.
									if (NumeroSerieGlobalHelper.usaSerieGlobal()
											&& "E-B".indexOf(notaVO.asString("TipoOperacao.ATUALEST")) != -1
											&& NumeroSerieGlobalHelper.notaPossuiProdutosComSerieGlobal(notaVO)) {
										notaEntity.setValueObject((EntityVO) notaVO);
									} else {
										DocumentoEletronicoHelper.trocaTopDenegada(notaVO, dwfFacade, notaEntity);
									}
									salvarXmlAutorizado(nfe, xmlProtocolo, empresa);
									break;

								default:
									break;
								}
							} catch (Exception e) {
								// Na geração de lote assíncrona o erro é registrado na sessão
								// junto com o número único da nota
								if (!isGeracaoLoteAssincrona()) {
									throw e;
								}

								e.printStackTrace();
								addNotaComErroSessao(new NotaErro(nfe.numeroUnico, e.getMessage()));
								nfe.enviar = false;
								// Cancela a transação desta nota
								throw new JapeSession.CanceledTransactionException();
							}
						}
					});
				}
			}
		}

		/*
		 * Atualiza a quais empresas devem ser enviadas notas.
		 */
		for (final Empresa empresa : empresas) {
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				// Verifica se alguma das notas que ainda não foram enviadas..
				empresa.notasAhEnviar = false;
				for (DocumentoEletronico nfe : modeloDocumento.notas) {
					if (nfe.enviar) {
						empresa.notasAhEnviar = true;
						break;
					}
				}
			}
		}
	}

	@Override
	protected void removeEmpresasSemNotasValidas() {
		Iterator<Empresa> ite = empresas.iterator();
		while (ite.hasNext()) {
			Empresa e = ite.next();
			// Só valida as empresas cuja UF usa DPEC, na geração assíncrona ou com validação básica
			if (!ufUsaDpec(e.uf) && !isGeracaoLoteAssincrona() && !aplicarValidacaoBasica) {
				continue;
			}
			for (ModeloDocumento modeloDocumento : e.modelosDocumento.values()) {
				// && binds tighter than ||: the company is dropped if EPEC emission (4) has no
				// valid DPEC notes, or if it has no valid notes at all.
				if (modeloDocumento.tipoEmissao == 4 && e.notaDpecValidas < 1 || e.notasValidas < 1) {
					ite.remove();
					// Stops after one removal, since calling remove twice for the same element
					// throws IllegalStateException.
					break;
				}
			}
		}
	}

	@Override
	protected void resolveTiposEmissao(Empresa empresa, ModeloDocumento modeloDocumento) throws Exception {
		int codModDoc = modeloDocumento.codigo;
		if (modeloDocumento.tipoEmissao != -1) {
			return;
		}

		if (codModDoc == 65) {
			// Quando a opção de envio não é AUTOMÁTICO e a geração não é automática
			if (!"A".equals(empresa.tipoEnvioNFCe) && !geracaoAutomatica) {
				// Quando a opcao de Envio da NFC-e é Somente Online
				if ("B".equals(empresa.tipoEnvioNFCe)) {
					determinaContingencia(empresa, modeloDocumento);
					// Se não tem contingência ativa do usuário nem determinamos o tipo
					// de emissão
					// Consulta o status
					if (!empresa.solicitarContingenciaUsuario && modeloDocumento.tipoEmissao < 1) {
						// getStatusSEFAZ returns -1 when the query fails, so tipoEmissao keeps its
						// contingency value.
						int statusSEFAZ = getStatusSEFAZ(empresa, codModDoc);
						// Se o status é positivo o tipo de emissão é normal
						modeloDocumento.tipoEmissao = (statusSEFAZ == 107 ? 1 : modeloDocumento.tipoEmissao);
					}
				} else {
					determinaContingencia(empresa, modeloDocumento);
				}

			} else {
				// Consulta o status da SEFAZ para verificar o tipo de emissão
				int statusSEFAZ = getStatusSEFAZ(empresa, codModDoc);
				// Se o status é positivo o tipo de emissão é normal
				if (statusSEFAZ == 107) {
					modeloDocumento.tipoEmissao = 1;
				} else
					determinaContingencia(empresa, modeloDocumento);
			}
		} else {
			if ("A".equals(empresa.tipoEnvio)) {
				// Consulta o status da SEFAZ para verificar o tipo de emissão
				int statusSEFAZ = getStatusSEFAZ(empresa, codModDoc);
				// Se o status é positivo o tipo de emissão é normal
				if (statusSEFAZ == 107) {
					modeloDocumento.tipoEmissao = 1;
				} else
					determinaContingencia(empresa, modeloDocumento);
			} else if ("B".equals(empresa.tipoEnvio)) {
				determinaContingencia(empresa, modeloDocumento);
				// Se não tem contingência ativa do usuário nem determinamos o tipo de
				// emissão
				// Consulta o status
				if (!empresa.solicitarContingenciaUsuario && modeloDocumento.tipoEmissao < 1) {
					int statusSEFAZ = getStatusSEFAZ(empresa, codModDoc);
					// Se o status é positivo o tipo de emissão é normal
					modeloDocumento.tipoEmissao = (statusSEFAZ == 107 ? 1 : modeloDocumento.tipoEmissao);
				}
			} else {
				determinaContingencia(empresa, modeloDocumento);
			}
		}

		if (!empresa.solicitarContingenciaUsuario && modeloDocumento.tipoEmissao < 1) {
			String msg = "Não foi possível determinar o tipo de emissão das notas da empresa %d para o estado %s";
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04876",
					new Exception(String.format(msg, empresa.codigo.intValue(), empresa.uf)));
		}
	}

	/**
	 * Queries service 1 (the normal authorizer). IlegalUfException propagates. Any other
	 * SanNFeException is treated as "no status" and returns -1.
	 */
	private int getStatusSEFAZ(Empresa empresa, int codModDoc) throws Exception, IlegalUfException {
		int statusSEFAZ = -1;
		try {
			statusSEFAZ = consultaStatusServico(empresa, 1, codModDoc);
		} catch (IlegalUfException e) {
			throw e;
		} catch (SanNFeException ignored) {
		}
		return statusSEFAZ;
	}

	private int getStatusEPECNFCE(Empresa empresa, int codModDoc) throws Exception, IlegalUfException {
		int statusSEFAZ = -1;
		try {
			// Consulta o serviço de EPEC da NFC-e
			statusSEFAZ = consultaStatusServico(empresa, Integer.parseInt("997"), codModDoc);
		} catch (IlegalUfException e) {
			throw e;
		} catch (SanNFeException ignored) {
		}
		return statusSEFAZ;
	}

	private void determinaContingencia(Empresa empresa, ModeloDocumento modeloDocumento)
			throws Exception, IlegalUfException {
		verificaContingenciaUsuario(empresa);
		if (!empresa.solicitarContingenciaUsuario) {
			if (modeloDocumento.codigo == 65) {
				// Resolve tipo de emissão para a NFC-e
				resolverTipoDeEnvioNFCE(empresa, modeloDocumento);
			} else {
				// Resolve a contingência SVC/EPEC para a NF-e
				determinaScanSvcDpec(empresa, modeloDocumento);
			}
		}
	}

	/**
	 * "D" means the contingency is chosen per send, taken from
	 * contingenciasSelecionadasPeloUsuario. If no choice exists, solicitarContingenciaUsuario is
	 * set so the user is asked. The NF-e setting is checked before the NFC-e one.
	 */
	private void verificaContingenciaUsuario(Empresa empresa) {
		if ("D".equals(empresa.contingencia)) {
			empresa.contingencia = contingenciasSelecionadasPeloUsuario.get(empresa.codigo);
			// Verifica se a empresa selecionou alguma contingencia
			empresa.solicitarContingenciaUsuario = (empresa.contingencia == null);
		} else if ("D".equals(empresa.contingenciaNFCe)) {
			empresa.contingenciaNFCe = contingenciasSelecionadasPeloUsuario.get(empresa.codigo);
			// Verifica se a empresa selecionou alguma contingencia
			empresa.solicitarContingenciaUsuario = (empresa.contingenciaNFCe == null);
		} else {
			empresa.solicitarContingenciaUsuario = false;
		}
	}

	private void determinaScanSvcDpec(Empresa empresa, ModeloDocumento modeloDocumento)
			throws Exception, IlegalUfException {
		int codModDoc = modeloDocumento.codigo;
		// Types 6 and 7 depend on the UF's SVC: status 107 or 113 gives 6. If SVC is down, 7 falls
		// back to EPEC (4), and 6 becomes -1, which resolveTiposEmissao then rejects.
		modeloDocumento.tipoEmissao = NFeUtils.getTipoDeEmissao(empresa.contingencia);
		// Verifica o status SCAN, SVC-AN e SVC-RS
		if (modeloDocumento.tipoEmissao == 6 || modeloDocumento.tipoEmissao == 7) {
			int statusSVC = getStatusSVC(empresa, codModDoc);
			if (statusSVC == 107 || statusSVC == 113) {
				// Se o status é positivo o tipo de emissão é o de contingencia
				// SVC-ambiente (no caso SVC-AN ou SVC-RS)
				modeloDocumento.tipoEmissao = 6;
			} else {
				if (modeloDocumento.tipoEmissao == 7) {
					// Se o status negativo o tipo de emissão de autoria é a EPEC
					modeloDocumento.tipoEmissao = 4;
				} else {
					modeloDocumento.tipoEmissao = -1;
				}
			}
		}
	}

	/**
	 * NFC-e rules: off-line (9) is not allowed for UFs in the EPEC list, and EPEC (4) is allowed
	 * only for UFs in that list. With on-line sending ("B"), an active SEFAZ (107) switches to
	 * normal emission (1).
	 */
	private void resolverTipoDeEnvioNFCE(Empresa empresa, ModeloDocumento modeloDocumento)
			throws Exception, IlegalUfException {
		int codModDoc = modeloDocumento.codigo;

		modeloDocumento.tipoEmissao = NFeUtils.getTipoDeEmissao(empresa.contingenciaNFCe);
		String tipoEnvio = empresa.tipoEnvioNFCe;
		// Contingência Off-Line NFC-e
		if (modeloDocumento.tipoEmissao == 9) {
			Collection<String> empresasEpecNFCe = NFeUtils.getEmpresasUtilizamEpecNFCe();
			// Se a UF da empresa estiver no parâmetro de EPEC da NFC-e, a contingência off-line não pode ser usada
			if (empresasEpecNFCe.contains(empresa.uf)) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04880",
						new IllegalStateException(
								"Atenção! Para utilizar \"Contingência Off-Line NFCe\" a UF da empresa não "
										+ "pode estar no parâmetro \"UFACEEPECNFCE\" que indica a utilização de EPEC."));
			}
			// Se o envio é On-Line, usa a emissão normal quando a SEFAZ estiver ativa
			if ("B".equals(tipoEnvio)) {
				int statusSEFAZ = getStatusSEFAZ(empresa, codModDoc);
				if (statusSEFAZ == 107) {
					// Se o status é positivo o tipo de emissão é SEFAZ ativo
					modeloDocumento.tipoEmissao = 1;
				}
			}
			// EPEC-NFCE
		} else if (modeloDocumento.tipoEmissao == 4) {
			Collection<String> empresasEpecNFCe = NFeUtils.getEmpresasUtilizamEpecNFCe();
			// Se a UF da empresa não estiver no parâmetro de EPEC da NFC-e, a EPEC não pode ser usada
			if (!empresasEpecNFCe.contains(empresa.uf)) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04878",
						new IllegalStateException(
								"Atenção! A UF não aceita nota NFC-e em contingência EPEC. Utilize a \"Contingência Off-Line NFC-e\"."));
			}

			int statusEPEC = getStatusEPECNFCE(empresa, codModDoc);
			// Com o serviço de EPEC ativo mantém a emissão em EPEC
			if (statusEPEC == 107) {
				return;
			}

			// Se o Envio é On-Line valida o estado da SEFAZ.
			if ("B".equals(tipoEnvio)) {
				int statusSEFAZ = getStatusSEFAZ(empresa, codModDoc);
				// Se o status é positivo o tipo de emissão é SEFAZ ativo
				if (statusSEFAZ == 107) {
					modeloDocumento.tipoEmissao = 1;
					return;
				}
			}
			throw (IllegalStateException) SKError
					.registry(TSLevel.ERROR, "CORE_E04879",
							new IllegalStateException("Atenção! A UF não está com a SEFAZ ativa, "
									+ "nem com o serviço de EPEC ativo e a \"Contingência Off-Line NFC-e\" não é aceita. "
									+ "Será necessário utilizar o SAT através do FastService como contingência para essa nota."));
		} else {
			// Não usar contingência
			if ("N".equals(empresa.contingenciaNFCe)) {
				if ("B".equals(tipoEnvio)) {
					int statusSEFAZ = getStatusSEFAZ(empresa, codModDoc);
					// Se o status é positivo o tipo de emissão é SEFAZ ativo
					if (statusSEFAZ == 107) {
						modeloDocumento.tipoEmissao = 1;
						return;
					}
				}
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04877",
						new IllegalStateException(
								"'Atenção! A UF não está com a SEFAZ ativa e a contingência configurada/escolhida foi a \"Não usar contingência\"."));
			} else {
				// Left unresolved so resolveTiposEmissao reports the failure unless the user is to
				// be asked.
				modeloDocumento.tipoEmissao = -1;
			}
		}
	}

	private int getStatusSVC(Empresa empresa, int codModDoc) throws Exception, IlegalUfException {
		int statusSVC = -1;

		int servico = SvcPorUf.buscaSvcPorUf(empresa.uf);

		// Consulta o status do SVC da UF
		try {
			statusSVC = consultaStatusServico(empresa, servico, codModDoc);
		} catch (IlegalUfException e) {
			throw e;
		} catch (SanNFeException ignored) {
		}
		return statusSVC;
	}

	/**
	 * Only replies with status 107 are cached, so a failed or negative status is always queried
	 * again. A cached hit also restores respostaServico, which callers read after this returns.
	 */
	private int consultaStatusServico(Empresa empresa, int servico, int codModDoc) throws Exception {
		StatusServicoCache.CacheInfo cacheInfo = StatusServicoCache.getInstance().getUltimoStatus(empresa.uf,
				servico);
		if (cacheInfo != null) {
			respostaServico = cacheInfo.nfeServiceReturn;
			return cacheInfo.cStat;
		}

		Element consStatServ = new Element("consStatServ");
		XMLUtils.setAttibuteValue(consStatServ, "versao", NFeUtils.getVersaoTag("consStatServ", codModDoc, empresa.versaoNFe));
		XMLUtils.addContentElement(consStatServ, "tpAmb", empresa.ambiente);
		XMLUtils.addContentElement(consStatServ, "cUF", empresa.ufIbge);
		XMLUtils.addContentElement(consStatServ, "xServ", "STATUS");

		Map<String, String> params = new HashMap<>();
		params.put("uf", empresa.uf);
		params.put("cnpj", empresa.cgc);
		params.put("tipoAmbiente", empresa.ambiente);
		params.put("opcaoEnvio", String.valueOf(servico));
		params.put("versaoQrCode", empresa.versaoQrCode);

		try {
			// If the parameter cannot be read, debug.xml.log is left out of params.
			params.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
		} catch (Exception ignored) {
		}

		addCustomParams(params, codModDoc, empresa.versaoNFe);

		XMLUtils.setNamespaceRecursively(consStatServ, Constants.NAMESPACE);

		// Cleared before the call so that, if the call throws, the field holds no reply from an
		// earlier query.
		respostaServico = null;
		respostaServico = SanNFe.validatorVersion().nfeStatusServicoNF(new Document(consStatServ), params);
        Element cStat = respostaServico.getElement().getChild("cStat", Constants.NAMESPACE);

		// The receipt time updates the UF clock. The UF time zone is updated only from NF-e
		// version 502 on.
		Element dhRecebElement = XMLUtils.SimpleXPath.selectSingleNode(respostaServico.getElement(), ".//dhRecbto");
		if (null != dhRecebElement) {
			NfeTimeZone.getInstance().updateUfTime(empresa.uf,
					new Timestamp(formatDhRecebimento.parse(dhRecebElement.getText()).getTime()));
			if (ComercialUtils.getVersaoNFeEmpresa(codModDoc,empresa.versaoNFe) >= 502) {
				NfeTimeZone.getInstance().updateUfTimeZone(empresa.uf, dhRecebElement.getText());
			}
		}

		// A non-numeric cStat throws NumberFormatException, which is not a SanNFeException, so
		// callers do not turn it into -1.
		int cStatRet = Integer.valueOf(cStat.getText()).intValue();

		if (cStatRet == 107) {
			StatusServicoCache.getInstance().updateCache(empresa.uf, servico, cStatRet, respostaServico);
		}

		return cStatRet;
	}

	/*
	 * Adiciona a tag infNFeSupl (QR Code) ao XML das NFC-e e salva o XML da nota
	 */
	private void adicionaInfSuplementarNoXml() throws Exception {
		// Uses a substring test on the parameter list. For example, with "SP,RJ" a company in RJ
		// is included.
		String ufsQrCodeNfce = StringUtils.getNullAsEmpty(MGECoreParameter.getParameter("mge.ufs.qrcode.xml.nfce").toString());

		for (Empresa empresa : empresas) {
			// Verifica apenas empresas da uf que utilizam a tag infNFeSupl no xml
			if (ufsQrCodeNfce.indexOf(empresa.uf) > -1) {
				for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
					if (modeloDocumento.codigo != 65) {
						continue;
					}
					for (final DocumentoEletronico nfe : modeloDocumento.notas) {
						if (nfe.xml != null) {
							addInfNfeSupl(empresa, nfe.xml, nfe.numeroUnico);
							// Reapplied after insertion so the new infNFeSupl element, created
							// without a namespace, gets the NF-e namespace before the XML is
							// saved.
							XMLUtils.setNamespaceRecursively(nfe.xml, Constants.NAMESPACE);

							// Each note's XML is saved in its own transaction.
							japeSession.execWithTX(new JapeSession.TXBlock() {
								@Override
								public void doWithTx() throws Exception {
									salvarXmlNota(nfe);
								}
							});
						}
					}
				}
			}
		}
	}

	/*
	 * Insere os dados infNFeSupl com QrCode e UrlChave da nota
	 */
	public void addInfNfeSupl(Empresa empresa, Element nfe, BigDecimal nuNota) throws Exception {
		// Adds nothing when the note has no QR code. urlChave is added only for version 600 and
		// above.
		Element infNfeSupl = new Element("infNFeSupl");
		
		// Adiciona as tags QrCode e UrlChave (para a versão 6) no XML
		if (addQrCode(infNfeSupl, nuNota)) {
			if (empresa.versaoNFe >= 600) {
				addUrlChave(infNfeSupl, nuNota);
			}

			// Adiciona a tag infNFeSupl abaixo da tag infNfe no xml.
			nfe.addContent(1, infNfeSupl);
		}
	}
	
	/*
	 * MÉTODO RESPONSÁVEL POR ADICIONAR AO XML DA NFE O QRCODE 
	 */
	private boolean addQrCode(Element infNfeSupl, BigDecimal nuNota) throws Exception {
		String qrCode = getQrCode(nuNota);
		if (!qrCode.isEmpty()) {
			XMLUtils.addCDATAContentElement(infNfeSupl, "qrCode", qrCode);
			return true;
		}
		return false;
	}
	
	private String getQrCode(BigDecimal nuNota) throws Exception {
        // Returns an empty string when no map is set or the note has no entry. addQrCode then
        // skips the tag.
        String qrCode = "";
        if (qrCodePorNota != null && qrCodePorNota.containsKey(nuNota)) {
            qrCode = qrCodePorNota.get(nuNota);
        }
        return qrCode;
    }
}
