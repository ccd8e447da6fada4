package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Iterator;

public class ServicosNFeHelper2 extends DocumentoEletronicoHelper {
	/**
	 * Overwritten by each generated XML, so it reflects the last note built.
	 */
	private boolean hasValorLiquidoItemNfe;

	private class DadosDPEC {
		private Timestamp dhRecbtoNota;
		private String nRegDPEC;
	}

	private static class XMLNotaParam {
		ModeloDocumento modeloDocumento;
		Empresa empresa;
		GeradorXmlNFe2 geradorXmlNFe;
		Iterator<DocumentoEletronico> ite;
		Timestamp dhAtualServidorSefaz;
		boolean tipoEmissaoResolvido;
		// Variavel apenas para ser usado no encaminhamento de log de nota que estiver
		// dando erro
		BigDecimal ultDocProcessado;
	}

	private static class XMLNotaEPECParam {
		GeradorXmlNFe2 geradorXmlNFe;
		Empresa empresa;
		ModeloDocumento modeloDocumento;
		DocumentoEletronico nfe;
		String nomeElemento;
		boolean ehDPEC;
	}

	/**
	 * Pairs a note number with its error message for notes skipped in async batches.
	 */
	public static class NotaErro {
		private BigDecimal nuNota;
		private String erro;

		public NotaErro(BigDecimal nuNota, String erro) {
			this.nuNota = nuNota;
			this.erro = erro;
		}

		public BigDecimal getNuNota() {
			return nuNota;
		}

		public String getErro() {
			return erro;
		}
	}

	@Override
	protected void gerarXmlNotas(boolean tipoEmissaoResolvido) throws Exception, SQLException {
		GeradorXmlNFe2 geradorXmlNFe = GeradorXmlNFe2.getInstance();
		for (final Empresa empresa : empresas) {
			RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambiente);
			final Timestamp dhAtualServidorSefaz = new Timestamp(NfeTimeZone.getInstance().getTimeByUf(empresa.uf));
			for (final ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				for (final Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator(); ite.hasNext();) {
					XMLNotaParam params = new XMLNotaParam();
					params.modeloDocumento = modeloDocumento;
					params.empresa = empresa;
					params.geradorXmlNFe = geradorXmlNFe;
					params.ite = ite;
					params.dhAtualServidorSefaz = dhAtualServidorSefaz;
					params.tipoEmissaoResolvido = tipoEmissaoResolvido;
					// Inside an existing transaction, notes run directly and any error propagates.
					// Otherwise each note gets its own transaction, so one failure can be rolled
					// back alone.
					if (JapeSession.getCurrentSession() != null
							&& JapeSession.getCurrentSession().hasTransaction()) {
						gerarXMLNota(params);
					} else {
						japeSession.execWithTX(new JapeSession.TXBlock() {
							@Override
							public void doWithTx() throws Exception {
								try {
									gerarXMLNota(params);
								} catch (Exception e) {
									if (isGeracaoLoteAssincrona()) {
										addNotaComErroSessao(new ServicosNFeHelper2.NotaErro(params.ultDocProcessado, e.getMessage()));
										ite.remove();
										// In async batches, the failing note is recorded and
										// dropped from the batch. Cancelling rolls back only this
										// note's changes, and the loop goes on with the next note.
										throw new JapeSession.CanceledTransactionException();
									} else {
										throw e;
									}
								}

							}
						});
					}
				}
				// Runs after the XML loop, so it only sees notes still in the list. gerarXMLNota
				// may already have switched this model to type 1, which skips this block.
				if (modeloDocumento.tipoEmissao == 4) {
					empresa.xmlEmitenteDpec = geradorXmlNFe.gerarEmitenteDPEC(empresa.codigo);
					String nomeElemento = "dest";
					boolean ehDPEC = false;
					// UFs that use DPEC get a "resNFe" element; all others get "dest".
					if (ufUsaDpec(empresa.uf)) {
						nomeElemento = "resNFe";
						ehDPEC = true;
					}
					for (final Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator(); ite.hasNext();) {
						final DocumentoEletronico nfe = ite.next();
						XMLNotaEPECParam params = new XMLNotaEPECParam();
						params.geradorXmlNFe = geradorXmlNFe;
						params.empresa = empresa;
						params.modeloDocumento = modeloDocumento;
						params.nfe = nfe;
						params.nomeElemento = nomeElemento;
						params.ehDPEC = ehDPEC;
						if (JapeSession.getCurrentSession() != null
								&& JapeSession.getCurrentSession().hasTransaction()) {
							gerarXMLNotaEPEC(params);
						} else {
							japeSession.execWithTX(new JapeSession.TXBlock() {
								@Override
								public void doWithTx() throws Exception {
									try {
										gerarXMLNotaEPEC(params);
									} catch (Exception e) {
										if (isGeracaoLoteAssincrona()) {
											addNotaComErroSessao(new ServicosNFeHelper2.NotaErro(nfe.numeroUnico, e.getMessage()));
											ite.remove();
											throw new JapeSession.CanceledTransactionException();
										} else {
											throw e;
										}
									}
								}
							});
						}
					}

				}
			}
		}
		geradorXmlNFe.releaseResources();
	}

	private void gerarXMLNota(XMLNotaParam params) throws Exception {
		ModeloDocumento modeloDocumento = params.modeloDocumento;
		Empresa empresa = params.empresa;
		GeradorXmlNFe2 geradorXmlNFe = params.geradorXmlNFe;
		Iterator<DocumentoEletronico> ite = params.ite;
		Timestamp dhAtualServidorSefaz = params.dhAtualServidorSefaz;
		boolean tipoEmissaoResolvido = params.tipoEmissaoResolvido;

		// Advances the iterator owned by the caller's loop, so each call consumes exactly one
		// note; the caller's ite.remove() after a failure removes this same note.
		DocumentoEletronico nfe = ite.next();
		// Set before anything can fail, so the async error handler can report which note failed.
		params.ultDocProcessado = nfe.numeroUnico;
		PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
		DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
		if (notaVO.asInt("TPEMISNFE") == 4
				&& StringUtils.isNotEmpty(notaVO.getProperty("DHREGDPEC"))
				&& StringUtils.isEmpty((Object) notaVO.getProperty("NUMREGDPEC"))) {

			// Registro DPEC sem numero: consulta o registro e, se nao houver, volta a nota para emissao normal
			DadosDPEC dadosDPEC = consultaNotaDPECPorChave(nfe.numeroUnico);
			// Without a confirmed registration, the whole model switches to type 1. Later notes of
			// the same model are then built for normal emission.
			if (!atualizaNotaDPEC(notaEntity, dadosDPEC)) {
				modeloDocumento.tipoEmissao = 1;
				nfe.chave = null;
			} else {
				nfe.status = "S";
			}
		}

		final boolean enviadaEpec = notaJaEnviadaEPEC(notaVO);
		// && binds before ||. Notes of type 2 or 9 always enter. Other notes enter only with a
		// status that is none of "V", "-" or "R". A null status goes to key generation below.
		if (nfe.status != null && "V-R".indexOf(nfe.status) <= -1
				|| notaVO.asInt("TPEMISNFE") == 2
				|| notaVO.asInt("TPEMISNFE") == 9) {

			/*
			 * So pode gerar danfe seg a NFe, quando a mesma nao tiver sido validada. Ou,
			 * ela estiver em scan /sv
			 */
			if ((notaVO.asInt("TPEMISNFE") == 2
					|| notaVO.asInt("TPEMISNFE") == 9)
					&& nfe.status != null && "V-R".indexOf(nfe.status) > -1) {

				// A security DANFE for a note rejected or failing validation must reuse its
				// existing key.
				if (nfe.chave == null) {
					String status = "R".equals(nfe.status) ? "Aguardando Correção" : "Erro de Validação";
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04881", new Exception("Erro interno: a nota "
							+ nfe.numeroUnico
							+ " está marcada como Danfe de segurança e possui status \""
							+ status
							+ "\" mas não tem uma chave NFE."));
				}

				if (!tipoEmissaoResolvido) {
					resolveTiposEmissao(empresa, modeloDocumento);
				}

				// A nfe so pode ir para danfe seg se a mesma estiver em sefaz no momento de ser
				// validada, pois caso o sefaz
				// estiver off e a nota ficar em "Erro de validação", excepcionalmente ela pode
				// seguir para o fluxo normal
				// para ser validada
				boolean gerandoDanfeSegParaCorrecaoValidacao = "V".equals(nfe.status)
						&& (modeloDocumento.tipoEmissao == 2
								|| modeloDocumento.tipoEmissao == 9);

				// Allowed only when the active service is SEFAZ (1), or when regenerating a note
				// in "V" under contingency 2/9.
				if (modeloDocumento.tipoEmissao != 1
						&& !gerandoDanfeSegParaCorrecaoValidacao) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04882",
							new Exception(
									"Danfe de Segurança só pode ser enviado se o serviço ativo for SEFAZ e o serviço ativo no momento não é SEFAZ."));
				}

				nfe.xml = geradorXmlNFe.gerarXmlNota(nfe.numeroUnico, nfe.chave, nfe.dhEmissEpec, nfe.fusoEmissEpec);
				hasValorLiquidoItemNfe = geradorXmlNFe.hasValorLiquidoItemNfe();
				// Voltamos o status para null, pois
				// a partir daqui a nota agora eh de segurança e ainda nao foi enviada para nova
				// autorizacao de uso
				if (gerandoDanfeSegParaCorrecaoValidacao) {
					// The note is now a security DANFE not yet sent, so its status is cleared.
					updateStatusNota(nfe, null);
				}

			} else if ("I".equals(nfe.status)) {
				int tipoEmissaoNota = notaVO.asInt("TPEMISNFE");
				// Notes in "I" for another emission type are dropped from this batch without
				// error.
				if (tipoEmissaoNota != modeloDocumento.tipoEmissao) {
					ite.remove();
					return;
				}
				nfe.enviar = false;
				carregarXmlNota(notaVO, nfe);
			} else if ("S".equals(nfe.status)) {
				try {
					carregarXmlNota(notaVO, nfe);
				} catch (Exception e) {
					// If the stored XML cannot be loaded, it is rebuilt from the existing key.
					// Without a key, the original error is rethrown.
					if (nfe.numeroUnico != null && nfe.chave != null) {
						nfe.xml = geradorXmlNFe.gerarXmlNota(nfe.numeroUnico, nfe.chave);
					} else {
						throw e;
					}
				}
			} else {
				carregarXmlNota(notaVO, nfe);
			}
		} else {
			boolean salvaChaveCab = true;
			// NUMNOTA 0 is temporarily set to 1 so a key can be built. Neither the key nor the
			// header change is saved here (salvaChaveCab false).
			if (notaVO.asInt("NUMNOTA") == 0) {
				salvaChaveCab = false;
				notaVO.setProperty("NUMNOTA", BigDecimal.ONE);
				nfe.chave = null;
			}

			if (!tipoEmissaoResolvido) {
				resolveTiposEmissao(empresa, modeloDocumento);
			}

			// Descarta a chave gerada para outro tipo de emissao, a menos que a nota
			// ja tenha sido enviada em EPEC
			if (nfe.chave != null && nfe.chave.getTipoEmissao() != modeloDocumento.tipoEmissao && !enviadaEpec) {
				nfe.chave = null;
			}

			if (nfe.chave == null) {
				// Type 6 takes its emission type from the SVC assigned to the UF.
				if (modeloDocumento.tipoEmissao == 6) {
					nfe.chave = ChaveNFe.montaChaveNFe(notaVO, SvcPorUf.buscaSvcPorUf(empresa.uf));
				} else {
					nfe.chave = ChaveNFe.montaChaveNFe(notaVO, modeloDocumento.tipoEmissao);
				}

				if (nfe.chave == null) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04883", new IllegalStateException("Chave NF-e da nota não foi gerada."));
				}
			}

			if (modeloDocumento.tipoEmissao == 4) {
				// Uses the SEFAZ time for the UF, computed once per company before its notes.
				nfe.dhEmissEpec = dhAtualServidorSefaz;
				nfe.fusoEmissEpec = NfeTimeZone.getInstance().getTimeZoneByUf(empresa.uf);
			} else if (enviadaEpec) {
				nfe.dhEmissEpec = notaVO.asTimestamp("DHEMISSEPEC");
				nfe.fusoEmissEpec = notaVO.asString("FUSOEMISSEPEC");
			}

			nfe.xml = geradorXmlNFe.gerarXmlNota(nfe.numeroUnico, nfe.chave, nfe.dhEmissEpec, nfe.fusoEmissEpec);
			hasValorLiquidoItemNfe = geradorXmlNFe.hasValorLiquidoItemNfe();
			if (salvaChaveCab) {
				salvaChaveCabNota(notaVO, nfe, empresa.ambiente);
				notaEntity.setValueObject(notaVO);
			}
		}
		// Notes already sent in EPEC leave the batch unless the active service is SEFAZ (1).
		if (enviadaEpec && modeloDocumento.tipoEmissao != 1) {
			ite.remove();
			adicionaAcompanhamento(nfe, "Nota enviada anteriormente para contingência EPEC. Só pode ser autorizada pela SEFAZ.");
		}
	}

	private void gerarXMLNotaEPEC(XMLNotaEPECParam params) throws Exception {
		GeradorXmlNFe2 geradorXmlNFe = params.geradorXmlNFe;
		Empresa empresa = params.empresa;
		ModeloDocumento modeloDocumento = params.modeloDocumento;
		DocumentoEletronico nfe = params.nfe;
		String nomeElemento = params.nomeElemento;
		boolean ehDPEC = params.ehDPEC;

		PersistentLocalEntity cabEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota",
				new Object[]{nfe.numeroUnico});
		DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();

		// Already sent: nothing is regenerated, so the saved DHEMISSEPEC/FUSOEMISSEPEC stay
		// untouched.
		boolean enviadaEpec = notaJaEnviadaEPEC(cabVO);
		if (!enviadaEpec) {
			nfe.xmlDpec = geradorXmlNFe.gerarXmlDpec(nfe.numeroUnico, nfe.chave, nomeElemento, ehDPEC, empresa,
					nfe.dhEmissEpec, modeloDocumento, nfe.fusoEmissEpec);
			cabVO.setProperty("DHEMISSEPEC", nfe.dhEmissEpec);
			cabVO.setProperty("FUSOEMISSEPEC", nfe.fusoEmissEpec);
			cabEntity.setValueObject(cabVO);
		} else {
			String ocorrencia = "Nota já enviada em contingência, verifique nas preferências da empresa se o Tipo de Envio NF-e está correto.";
			adicionaAcompanhamento(nfe, ocorrencia);
		}
	}

	/**
	 * True only when both DHREGDPEC and NUMREGDPEC are filled.
	 */
	private boolean notaJaEnviadaEPEC(DynamicVO vo) throws Exception {
		return (!(StringUtils.isEmpty((Object) vo.getProperty("DHREGDPEC"))
				|| StringUtils.isEmpty((Object) vo.getProperty("NUMREGDPEC"))));
	}

	/**
	 * Returns false when the date or number is missing. The note then goes back to type 1, with
	 * key and date cleared. Otherwise it is marked "S" with the registration data.
	 */
	private boolean atualizaNotaDPEC(PersistentLocalEntity notaEntity, DadosDPEC dadosDPEC) throws Exception {
		boolean atualizou = false;
		DynamicVO cabVO = (DynamicVO) notaEntity.getValueObject();
		if (dadosDPEC.dhRecbtoNota == null || StringUtils.isEmpty(dadosDPEC.nRegDPEC)) {
			cabVO.setProperty("CHAVENFE", null);
			cabVO.setProperty("DHREGDPEC", null);
			cabVO.setProperty("TPEMISNFE", new BigDecimal(1));
		} else {
			cabVO.setProperty("STATUSNFE", "S");
			cabVO.setProperty("NUMREGDPEC", dadosDPEC.nRegDPEC);
			cabVO.setProperty("DHREGDPEC", dadosDPEC.dhRecbtoNota);
			atualizou = true;
		}

		notaEntity.setValueObject(cabVO);
		return atualizou;
	}

	@Override
	protected void carregarXmlNotas() throws Exception {
		int numNotasCarregadas = 0;

		for (Empresa empresa : empresas) {
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				for (Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator(); ite.hasNext();) {
					final DocumentoEletronico docEletronico = ite.next();
					// Resolved per note; the branches below may change the model's tipoEmissao.
					resolveTiposEmissao(empresa, modeloDocumento);
					PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota",
							docEletronico.numeroUnico);
					DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
					int tipoEmissaoNota = notaVO.asInt("TPEMISNFE");

					// Model 65 skips the emission-type check.
					if (docEletronico.codModDoc != 65 && tipoEmissaoNota != modeloDocumento.tipoEmissao) {
						// Se for EPEC, DPEC, SCAN e já tiver sido enviada para o respectivo
						// serviço, manter a nota.
						if ((tipoEmissaoNota == 4
								|| tipoEmissaoNota == 2
								|| (tipoEmissaoNota == 9))
								&& ("E".equals(docEletronico.status) || "I".equals(docEletronico.status))) {
							for (final LoteNFe loteNFe : modeloDocumento.lotes) {
								loteNFe.opcaoEnvio = modeloDocumento.tipoEmissao;
							}
						} else {
							if ((tipoEmissaoNota == 6
									|| tipoEmissaoNota == 7)
									&& ("E".equals(docEletronico.status) || "I".equals(docEletronico.status))) {
								for (LoteNFe loteNFe : modeloDocumento.lotes) {
									loteNFe.opcaoEnvio = SvcPorUf.buscaSvcPorUf(empresa.uf);
									// Only runs when the model has lots.
									modeloDocumento.tipoEmissao = 6;
								}
							} else {
								// Notes of another type that were never sent are dropped, and do
								// not count toward numNotasCarregadas.
								ite.remove();
								continue;
							}
						}
					}
					carregarXmlNota(notaVO, docEletronico);

					if (docEletronico.chave == null) {
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04884", new IllegalStateException("Chave NF-e da nota não foi carregada."));
					}
					numNotasCarregadas++;
				}
			}
		}

		// Zero means every note was dropped, or there were none to load.
		if (numNotasCarregadas == 0) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04885", new IllegalStateException(
					"Não foi possivel buscar autorização de nenhuma das notas selecionadas.\nIsso geralmente acontece quando o orgão que recebeu (SEFAZ/SCAN) as notas está indisponivel no momento."));
		}
	}
}
