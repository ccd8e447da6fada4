package br.com.meldaria.modelcore.comercial.nfe;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.exception.IlegalUfException;
import br.com.meldaria.nfe.exception.SanNFeException;
import br.com.meldaria.nfe.util.Constants;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

public class ServicosNFeHelper2 extends DocumentoEletronicoHelper {
	/**
	 * Keyed by numeroUnico. When null, no note gets a QR code.
	 */
	private Map<BigDecimal, String> qrCodePorNota;	

	
	/**
	 * DTO interno para guardar os dados referentes ao DPEC.
	 */
	private class DadosDPEC {
		private Timestamp dhRecbtoNota;
		private String nRegDPEC;
	}
	
	/**
	 * Runs only while tipoEmissao is still -1, so once set it holds for every note of the model.
	 * For model 65 the result is 1 when the status is 107. In SP it falls back to 4 when the
	 * second service answers 107, and to 9 otherwise. Other UFs go straight to 9. Other models
	 * throw when no type of at least 1 was found, unless the user still has to choose the
	 * contingency.
	 */
	@Override
	protected void resolveTiposEmissao(Empresa empresa, ModeloDocumento modeloDocumento) throws Exception {
		int codModDoc = modeloDocumento.codigo;
		if (modeloDocumento.tipoEmissao != -1) {
			return;
		} else {//Obtem o status de conexão para nota de códido de modelo = 65
			if (codModDoc == 65) {
				int statusSEFAZ = getStatusSEFAZ(empresa, codModDoc);
				if ("SP".equals(empresa.uf)) {//Valida se o estado desta empresa é do estado de SP
					if (statusSEFAZ == 107) {
						modeloDocumento.tipoEmissao = 1;
					} else {
						statusSEFAZ = getStatusEPECNFCE(empresa, codModDoc);
						if (statusSEFAZ == 107) {
							modeloDocumento.tipoEmissao = 4;
						} else {
							modeloDocumento.tipoEmissao = 9;
						}
					}
				} else {
					modeloDocumento.tipoEmissao = statusSEFAZ == 107 ? 1 : 9;
				}
			} else {
				if ("A".equals(empresa.tipoEnvio)) {
					int statusSEFAZ = getStatusSEFAZ(empresa, codModDoc);
					if (statusSEFAZ == 107) {
						modeloDocumento.tipoEmissao = 1;
					} else {
						determinaContingencia(empresa, modeloDocumento);
					}
				} else if ("B".equals(empresa.tipoEnvio)) {
					determinaContingencia(empresa, modeloDocumento);
					// A type below 1 means the contingency gave no usable type, and only then is
					// the normal service tried.
					if (!empresa.solicitarContingenciaUsuario && modeloDocumento.tipoEmissao < 1) {
						int statusSEFAZ = getStatusSEFAZ(empresa, codModDoc);
						modeloDocumento.tipoEmissao = statusSEFAZ == 107 ? 1 : modeloDocumento.tipoEmissao;
					}
				} else {
					determinaContingencia(empresa, modeloDocumento);
				}
				if (!empresa.solicitarContingenciaUsuario && modeloDocumento.tipoEmissao < 1){
					String msg = "Não foi possível determinar o tipo de emissão das notas da empresa %d para o estado %s";
					throw new Exception(String.format(msg, Integer.valueOf(empresa.codigo.intValue()), empresa.uf));
				}
			}
		}
	}

	/**
	 * Any SanNFeException yields -1, which callers treat as not available, and only
	 * IlegalUfException propagates. The other status getters below follow the same rule.
	 */
	private int getStatusSEFAZ(Empresa empresa, int codModDoc) throws Exception, IlegalUfException {
		int statusSEFAZ = -1;
		try {
			statusSEFAZ = consultaStatusServico(empresa, 1, codModDoc);
		} catch (IlegalUfException e) {
			throw e;
		} catch (SanNFeException e) {
		}
		return statusSEFAZ;
	}

	private int getStatusEPECNFCE(Empresa empresa, int codModDoc) throws Exception, IlegalUfException {
		int statusSEFAZ = -1;
		try {
			statusSEFAZ = consultaStatusServico(empresa, Integer.parseInt("997"), codModDoc);
		} catch (IlegalUfException e) {
			throw e;
		} catch (SanNFeException e) {
		}
		return statusSEFAZ;
	}

	private void determinaContingencia(Empresa empresa, ModeloDocumento modeloDocumento) throws Exception, IlegalUfException {
		verificaContingenciaUsuario(empresa);
		if (!empresa.solicitarContingenciaUsuario) {
			determinaScanSvcDpec(empresa, modeloDocumento);
		}
	}

	/**
	 * D means the contingency comes from the user's selection for this company. When none is
	 * recorded, the user must be asked and no service is checked. contingencia is overwritten, so
	 * a later call no longer sees D.
	 */
	private void verificaContingenciaUsuario(Empresa empresa) {
		if("D".equals(empresa.contingencia)){
			empresa.contingencia = contingenciasSelecionadasPeloUsuario.get(empresa.codigo);
			empresa.solicitarContingenciaUsuario = (empresa.contingencia == null);
		} else {
			empresa.solicitarContingenciaUsuario = false;
		}
	}
	
	/**
	 * Types 3 and 5 are checked against SCAN, and 6 and 7 against SVC, which also accepts 113.
	 * When the service is down, 5 and 7 fall back to 4, while 3 and 6 become -1 (undetermined).
	 * Other types stay as mapped.
	 */
	private void determinaScanSvcDpec(Empresa empresa, ModeloDocumento modeloDocumento) throws Exception, IlegalUfException {
		int codModDoc = modeloDocumento.codigo;
		modeloDocumento.tipoEmissao = NFeUtils.getTipoDeEmissao(empresa.contingencia);
		if (modeloDocumento.tipoEmissao == 3 || modeloDocumento.tipoEmissao == 5) {
			int statusSCAN = getStatusSCAN(empresa, codModDoc);
			if (statusSCAN == 107) {
				modeloDocumento.tipoEmissao = 3;
			} else {
				if (modeloDocumento.tipoEmissao == 5) {
					modeloDocumento.tipoEmissao = 4;
				} else {
					modeloDocumento.tipoEmissao = -1;
				}
			}
		} else if (modeloDocumento.tipoEmissao == 6 || modeloDocumento.tipoEmissao == 7) {
			int statusSVC = getStatusSVC(empresa, codModDoc);
			if (statusSVC == 107 || statusSVC == 113) {
				modeloDocumento.tipoEmissao = 6;
			} else {
				if (modeloDocumento.tipoEmissao == 7) {
					modeloDocumento.tipoEmissao = 4;
				} else {
					modeloDocumento.tipoEmissao = -1;
				}
			}
		}
	}

	private int getStatusSCAN(Empresa empresa, int codModDoc) throws Exception, IlegalUfException {
		int statusSCAN = -1;
		try {
			statusSCAN = consultaStatusServico(empresa, 3, codModDoc);
		} catch (IlegalUfException e) {
			throw e;
		} catch (SanNFeException e) {
		}
		return statusSCAN;
	}

	private int getStatusSVC(Empresa empresa, int codModDoc) throws Exception, IlegalUfException {
		int statusSVC = -1;
		// The SVC service code depends on the UF, and the same code is used when building the key
		// for type 6.
		int servico = SvcPorUf.buscaSvcPorUf(empresa.uf);
		try {
			statusSVC = consultaStatusServico(empresa, servico, codModDoc);
		} catch (IlegalUfException e) {
			throw e;
		} catch (SanNFeException e) {
		}
		return statusSVC;
	}

	/**
	 * A cached status for the UF and service is returned without a call, and respostaServico then
	 * holds the cached reply. Only a 107 reply is cached, so any other status is queried again on
	 * the next call.
	 */
	private int consultaStatusServico(Empresa empresa, int servico, int codModDoc) throws Exception {
		StatusServicoCache.CacheInfo cacheInfo = StatusServicoCache.getInstance().getUltimoStatus(empresa.uf, servico);
		if (cacheInfo != null) {
			respostaServico = cacheInfo.nfeServiceReturn;
			return cacheInfo.cStat;
		}
		Element consStatServ = new Element("consStatServ");
		XMLUtils.setAttibuteValue(consStatServ, "versao", NFeUtils.getVersaoTag("consStatServ", codModDoc, empresa.versaoNFe));
		XMLUtils.addContentElement(consStatServ, "tpAmb", empresa.ambiente);
		XMLUtils.addContentElement(consStatServ, "cUF", empresa.ufIbge);
		XMLUtils.addContentElement(consStatServ, "xServ", "STATUS");
		Map<String, String> params = new HashMap<String, String>();
		params.put("uf", empresa.uf);
		params.put("cnpj", empresa.cgc);
		params.put("tipoAmbiente", empresa.ambiente);
		params.put("opcaoEnvio", String.valueOf(servico));		
		addCustomParams(params, codModDoc, empresa.versaoNFe);
		XMLUtils.setNamespaceRecursively(consStatServ, Constants.NAMESPACE);
		// Cleared first so that a failing call leaves no earlier reply in respostaServico.
		respostaServico = null;
		respostaServico = SanNFe.validatorVersion().nfeStatusServicoNF(new Document(consStatServ), params);
		Element cStat = respostaServico.getElement().getChild("cStat", Constants.NAMESPACE);
		Element dhRecebElement = XMLUtils.SimpleXPath.selectSingleNode(respostaServico.getElement(), ".//dhRecbto");
		if (dhRecebElement != null) {
			// This UF clock is what gerarXmlNotas uses as the SEFAZ time for EPEC emission. The
			// time zone is read from the same text only for versions 502 and up.
			NfeTimeZone.getInstance().updateUfTime(empresa.uf, new Timestamp(formatDhRecebimento.parse(dhRecebElement.getText()).getTime()));
			if (ComercialUtils.getVersaoNFeEmpresa(codModDoc, empresa.versaoNFe) >= 502) {
				NfeTimeZone.getInstance().updateUfTimeZone(empresa.uf, dhRecebElement.getText());
			}
		}
		int cStatRet = Integer.valueOf(cStat.getText());
		//Cache deve ser atualizado somente quando a consulta de status for válida.
		if (cStatRet == 107) {
			StatusServicoCache.getInstance().updateCache(empresa.uf, servico, cStatRet, respostaServico);
		}
		return cStatRet;
	}

	/**
	 * UFs are matched by searching the parameter text. Each note's XML is saved in its own
	 * transaction block.
	 */
	private void adicionaInfSuplementarNoXml() throws Exception {
		String ufsQrCodeNfce = StringUtils.getNullAsEmpty(MGECoreParameter.getParameter("mge.ufs.qrcode.xml.nfce").toString());
		for (Empresa empresa : empresas) {			
			if (ufsQrCodeNfce.indexOf(empresa.uf) > -1) {
				for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
					if (modeloDocumento.codigo != 65) {
						continue;
					}
					for (final DocumentoEletronico nfe : modeloDocumento.notas) {
						if (nfe.xml != null) {							
							addInfNfeSupl(empresa, nfe.xml, nfe.numeroUnico);
							XMLUtils.setNamespaceRecursively(nfe.xml, Constants.NAMESPACE);
							japeSession.execWithTX(new JapeSession.TXBlock() {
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

	public void addInfNfeSupl(Empresa empresa, Element nfe, BigDecimal nuNota) throws Exception {
		Element infNfeSupl = new Element("infNFeSupl");		
		if (addQrCode(infNfeSupl, nuNota)) {			
			if (empresa.versaoNFe >= 600) {
				addUrlChave(infNfeSupl, nuNota);
			}
			// Inserted as the second child of the note element. Without a QR code nothing is
			// added, even for version 600 and up.
			nfe.addContent(1, infNfeSupl);
		}
	}
	
	private boolean addQrCode(Element infNfeSupl, BigDecimal nuNota) throws Exception {
		String qrCode = getQrCode(nuNota);
		if (!qrCode.isEmpty()) {
			XMLUtils.addCDATAContentElement(infNfeSupl, "qrCode", qrCode);
			return true;
		}		
		return false;
	}
	
	/**
	 * Empty when there is no map or no entry, which makes addQrCode skip the element.
	 */
	private String getQrCode(BigDecimal nuNota) throws Exception {		
		String qrCode = "";
		if (qrCodePorNota != null && qrCodePorNota.containsKey(nuNota)) {
			qrCode = qrCodePorNota.get(nuNota);
		}
		return qrCode;
	}

	@Override
	protected void gerarXmlNotas(boolean tipoEmissaoResolvido) throws Exception, SQLException {
		PersistentLocalEntity notaEntity;
		DynamicVO notaVO;
		boolean enviadaEpec;
		GeradorXmlNFe2 geradorXmlNFe = GeradorXmlNFe2.getInstance();
		for (Empresa empresa : empresas) {			
			Timestamp dhAtualServidorSefaz = new Timestamp(NfeTimeZone.getInstance().getTimeByUf(empresa.uf));
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator();
				while (ite.hasNext()) {
					DocumentoEletronico nfe = ite.next();					
					notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
					notaVO = (DynamicVO) notaEntity.getValueObject();										
					// Não envia para sefaz, o retorno deve ser automático pelo DPEC.
					if (notaVO.asInt("TPEMISNFE") == 4 && StringUtils.isNotEmpty(notaVO.getProperty("DHREGDPEC"))
							&& StringUtils.isEmpty(notaVO.getProperty("NUMREGDPEC"))) {
						// An unregistered DPEC note goes back to type 1 for the whole model, and
						// its key is cleared so that it is rebuilt.
						DadosDPEC dadosDPEC = consultaNotaDPECPorChave(nfe.numeroUnico);
						if(!atualizaNotaDPEC(notaEntity, dadosDPEC)) {
							modeloDocumento.tipoEmissao = 1;
							nfe.chave = null;
						} else {							
							nfe.status = "S";
						}						
					}									
					enviadaEpec = notaJaEnviadaEPEC(notaVO);
					if ((nfe.status == null || "V-R".indexOf(nfe.status) > -1) && notaVO.asInt("TPEMISNFE") != 2) {
						boolean salvaChaveCab = true;
						// Nota ainda não foi transmitida, monta a chave e gera o XML
						if (notaVO.asInt("NUMNOTA") == 0) {
							// Não foi definido o número da nota, força assumir o número um para montar a chave
							salvaChaveCab = false;
							// Number 1 only makes the key buildable. salvaChaveCab stays false, so
							// neither this key nor the number is saved to the header.
							notaVO.setProperty("NUMNOTA", BigDecimal.ONE);
							nfe.chave = null;
						}
						// Só entra aqui uma vez, pois o tipo de emissão das notas de uma empresa é o mesmo.
						if (!tipoEmissaoResolvido) {
							resolveTiposEmissao(empresa, modeloDocumento);
						}						
						// Notes already sent in EPEC keep their key even if the emission type
						// changed.
						if (nfe.chave != null && nfe.chave.getTipoEmissao() != modeloDocumento.tipoEmissao && !enviadaEpec) {
							// TPEMISNFE alterado após montar a chave da nota, remonta a chave.
							nfe.chave = null;
						}						
						if (nfe.chave == null) {
							if (modeloDocumento.tipoEmissao == 6) {
								// Type 6 keys take the UF's SVC service code instead of the type.
								nfe.chave = ChaveNFe.montaChaveNFe(notaVO, SvcPorUf.buscaSvcPorUf(empresa.uf));
							} else {
								nfe.chave = ChaveNFe.montaChaveNFe(notaVO, modeloDocumento.tipoEmissao);
							}
							if (nfe.chave == null) {
								throw new IllegalStateException("Chave NF-e da nota não foi gerada.");
							}
						}						
						// All EPEC notes of a company share the SEFAZ time read once before the
						// loop. Notes sent before reuse the time and zone stored at emission.
						if (modeloDocumento.tipoEmissao == 4) {
							nfe.dhEmissEpec = dhAtualServidorSefaz;
							nfe.fusoEmissEpec = NfeTimeZone.getInstance().getTimeZoneByUf(empresa.uf);
						} else if (enviadaEpec) {
							nfe.dhEmissEpec = notaVO.asTimestamp("DHEMISSEPEC");
                            nfe.fusoEmissEpec = notaVO.asString("FUSOEMISSEPEC");
						}                                             
						nfe.xml = geradorXmlNFe.gerarXmlNota(nfe.numeroUnico, nfe.chave, nfe.dhEmissEpec, nfe.fusoEmissEpec);						
						if (salvaChaveCab) {
							salvaChaveCabNota(notaVO, nfe, empresa.ambiente);
							notaEntity.setValueObject((EntityVO) notaVO);
						}
					// Danfe de segurança
					} else if (notaVO.asInt("TPEMISNFE") == 2 && nfe.status != null && "V-R".indexOf(nfe.status) > -1) {
						if (nfe.chave == null) {
							String status = "R".equals(nfe.status) ? "Aguardando Correção" : "Erro de Validação";
							throw new Exception("Erro interno: a nota " + nfe.numeroUnico + " está marcada como Danfe de segurança e possui status \"" + status + "\" mas não tem uma chave NFE.");
						}
						// Arrumo o tipo de emissão apenas se necessário
						if (!tipoEmissaoResolvido) {
							resolveTiposEmissao(empresa, modeloDocumento);
						}
						// A security Danfe needs type 1, or status V under type 2. The latter also
						// clears the note status afterwards.
						boolean gerandoDanfeSegParaCorrecaoValidacao = "V".equals(nfe.status) && modeloDocumento.tipoEmissao == 2;
						if (modeloDocumento.tipoEmissao != 1 && !gerandoDanfeSegParaCorrecaoValidacao) {
							throw new Exception("Danfe de Segurança só pode ser enviado se o serviço ativo for SEFAZ e o serviço ativo no momento não é SEFAZ.");
						}
						nfe.xml = geradorXmlNFe.gerarXmlNota(nfe.numeroUnico, nfe.chave, nfe.dhEmissEpec, nfe.fusoEmissEpec);
						if (gerandoDanfeSegParaCorrecaoValidacao) {
							updateStatusNota(nfe, null);
						}
					// Nota com status I: não envia, somente carrega o XML
					} else if ("I".equals(nfe.status)) {
						int tipoEmissaoNota = notaVO.asInt("TPEMISNFE");
						if (tipoEmissaoNota != modeloDocumento.tipoEmissao) {							
							ite.remove();
							continue;
						}
						nfe.enviar = false;
						carregarXmlNota(notaVO, nfe);
					// Nota com status S: carrega o XML gravado ou, na falta dele, gera novamente
				} else if ("S".equals(nfe.status)) {
                        try {
                            carregarXmlNota(notaVO, nfe);
                        } catch (Exception e) {
                            // When the stored XML cannot be loaded, it is regenerated from the key
                            // without EPEC data. Without a key, the load error propagates.
                            if (nfe.numeroUnico != null && nfe.chave != null) {
                                nfe.xml = geradorXmlNFe.gerarXmlNota(nfe.numeroUnico, nfe.chave);
                            } else {
                                throw e;
                            }
                        }
					} else {
						carregarXmlNota(notaVO, nfe);
					}
					// Notes already sent in EPEC are only processed under type 1; otherwise they
					// are removed and a follow-up message is recorded.
					if (enviadaEpec && modeloDocumento.tipoEmissao != 1) {
						ite.remove();
						String ocorrencia = "Nota enviada anteriormente para contingência EPEC. Só pode ser autorizada pela SEFAZ.";
						adicionaAcompanhamento(nfe, ocorrencia);
					}
				}
				if (modeloDocumento.tipoEmissao == 4) {
					// Somente busca o XML do emitente se a contingência for DPEC
					empresa.xmlEmitenteDpec = geradorXmlNFe.gerarEmitenteDPEC(empresa.codigo);
					// Busca o XML do DPEC a ser transmitido para registro de contingência.
					String nomeElemento = "dest";
					// UFs that use DPEC get a resNFe element, and the others get dest.
					boolean ehDPEC = false;
					if (ufUsaDpec(empresa.uf)) {
						nomeElemento = "resNFe";
						ehDPEC = true;
					}
					for (DocumentoEletronico nfe : modeloDocumento.notas) {
						notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nfe.numeroUnico });
						notaVO = (DynamicVO) notaEntity.getValueObject();
						enviadaEpec = notaJaEnviadaEPEC(notaVO);
						if (!enviadaEpec) {
							nfe.xmlDpec = geradorXmlNFe.gerarXmlDpec(nfe.numeroUnico, nfe.chave, nomeElemento, ehDPEC, empresa, nfe.dhEmissEpec, modeloDocumento, nfe.fusoEmissEpec);
							// Stored so that a later run reuses the same EPEC time and zone for
							// this note.
							notaVO.setProperty("DHEMISSEPEC", nfe.dhEmissEpec);
							notaVO.setProperty("FUSOEMISSEPEC", nfe.fusoEmissEpec);
							notaEntity.setValueObject((EntityVO) notaVO);
						} else {
							String ocorrencia = "Nota já enviada em contingência, verifique nas preferências da empresa se o Tipo de Envio NF-e está correto.";
							adicionaAcompanhamento(nfe, ocorrencia);
						}
					}
				}
			}
		}
		// Reached only when no note threw.
		geradorXmlNFe.releaseResources();
	}

	/**
	 * Indica se a nota já foi enviada em contingência EPEC, verificando os dados de retorno da SEFAZ gravados na nota.
	 * 
	 * @param vo
	 */
	private boolean notaJaEnviadaEPEC(DynamicVO vo) throws Exception {
		// Both the registration time and the number must be present.
		if (!StringUtils.isEmpty(vo.getProperty("DHREGDPEC")) && !StringUtils.isEmpty(vo.getProperty("NUMREGDPEC"))) {			
			return true;
		}		
		return false;
	}

	/**
	 * Atualiza os dados da entidade da nota referentes ao uso do DPEC e indica se a nota foi registrada.
	 */
	private boolean atualizaNotaDPEC(PersistentLocalEntity notaEntity, DadosDPEC dadosDPEC) throws Exception {
		// The note counts as registered only with both a receipt time and a registration number.
		// Otherwise the key and DHREGDPEC are cleared and the type is set to 1. NUMREGDPEC is left
		// as it is.
		boolean atualizou = false;
		DynamicVO cabVO = (DynamicVO) notaEntity.getValueObject();
		// Verifica se estão presentes os campos que indicam que dadosDPEC foi modificado.
		// evitando apagar informações existentes.
		if (dadosDPEC.dhRecbtoNota != null && !StringUtils.isEmpty(dadosDPEC.nRegDPEC)) {
			cabVO.setProperty("STATUSNFE", "S");
			cabVO.setProperty("NUMREGDPEC", dadosDPEC.nRegDPEC);
			cabVO.setProperty("DHREGDPEC", dadosDPEC.dhRecbtoNota);			
			atualizou = true;
		// Não foi autorizada no Sefaz, atualiza os campos como um fluxo normal.
		} else {
			cabVO.setProperty("CHAVENFE", null);
			cabVO.setProperty("DHREGDPEC", null);
			cabVO.setProperty("TPEMISNFE", new BigDecimal(1));			
		}		
		notaEntity.setValueObject((EntityVO) cabVO);
		return atualizou;
	}
	
}
