package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.exception.InternetNotConnectedException;
import br.com.meldaria.nfe.exception.InvalidXMLException;
import br.com.meldaria.nfe.exception.SanNFeException;
import br.com.meldaria.nfe.util.Constants;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;
import javax.transaction.Transaction;
import org.jdom.Element;

public class ServicosNFeHelper {
	/**
	 * Protocol entries whose chNFe equals this constant match no note in the key map. They are
	 * reported without a note number and skipped.
	 */
	private static final String CHAVENFE_IGUAL_ZERO = StringUtils.stringZero("0", 44);

	private InformacoesLoteNfe informacoesLoteNfe;

	// Relatório das mensagens de execução dos serviços
	private ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe;

	/**
	 * Generates and sends the selected notes, trying SEFAZ, then SCAN, then DPEC, starting at the
	 * currently active service and falling back in that order when the lote is not sent.
	 */
	public void gerarLote() throws Exception {
		validarVersaoObsoleta();
		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
			return;
		}

		// Mapa que guarda os valores originais das notas enviadas pela SEFAZ.
		Map<BigDecimal, Object> mapNotasSefaz = new HashMap<BigDecimal, Object>();
		// Mapa que controla quais serviços já foram executados, devido a um bloqueio
		// temporario.
		Map<Integer, Integer> serviceBlackList = new HashMap<Integer, Integer>();
		// Ordem de execução dos serviços de geração de lote:
		int[] ordemExecucaoServicos = new int[] { 1, // SEFAZ
				3, // Contingência SCAN
				4, // DPEC
		};

		informacoesLoteNfe.setServicoAtivo(buscaServicoAtivo(true));

		selecionaNotasServico();
		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
			return;
		}

		int posServicoAtual = 0;
		
		// Service code 1 maps to index 0 and code 3 maps to index 1. Any other code maps to index
		// 2 (DPEC), so processing starts at the active service.
		if (informacoesLoteNfe.getServicoAtivo() == 1) {
			posServicoAtual = 0;
		} else if (informacoesLoteNfe.getServicoAtivo() == 3) {
			posServicoAtual = 1;
		} else {
			// DPEC
			posServicoAtual = 2;
		}

		DynamicVO empVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
				.findEntityByPrimaryKeyAsVO("Empresa",
						new Object[] { informacoesLoteNfe.getCodEmpLote() });

		for (int i = posServicoAtual; i < ordemExecucaoServicos.length; i++) {

			// Envio por Lote
			if ((ordemExecucaoServicos[i] == 1)
					|| (ordemExecucaoServicos[i] == 3)) {
				if (ordemExecucaoServicos[i] == 3) {
					System.out.println("Executando SCAN...");
					// UF utilizada no cabeçalho do serviço contingência
					informacoesLoteNfe.setStrUFServico("SCAN");
				} else {
					// UF utilizada no cabeçalho do serviço SEFAZ/UF
					if (ordemExecucaoServicos[i] == 1) {
						informacoesLoteNfe.setStrUFServico(empVO.asString("Cidade.UnidadeFederativa.UF"));
						System.out.println("Executando SEFAZ...");
					}
				}

				// The XML is rebuilt for each service because it depends on the UF set just above.
				informacoesLoteNfe.setXmlNotas(gerarMapXMLNota());

				Map<BigDecimal, String> errosValidacaoBasica = validacaoBasicaSanNFE();
				// grava erros na TGFACT
				if (errosValidacaoBasica != null && !errosValidacaoBasica.isEmpty()) {
					salvarTGFACT(errosValidacaoBasica);
				}
				// Validation errors are saved first, then numbering runs, and only after that is
				// the key map rebuilt, so it reflects the numbered notes.
				numerarNotasValidadas();
				informacoesLoteNfe.setNotasPorChaveNfe(buidMapChaveNFE());
				enviarLote();
				if (informacoesLoteNfe.isLoteEnviado()) {
					buscaProcessamentoLote();
				}
			}

			// DPEC
			if (ordemExecucaoServicos[i] == 4) {
				marcarDpec();
				// DPEC reselects the notes, and an empty selection ends the method without the
				// all-services-failed warning.
				selecaoNotasDPEC(true);
				if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
					return;
				}

				System.out.println("Executando DPEC...");

				// UF da empresa utilizada na validação padrão da nota
				informacoesLoteNfe.setStrUFServico(empVO.asString("Cidade.UnidadeFederativa.UF"));
				informacoesLoteNfe.setXmlNotas(gerarMapXMLNota());
				informacoesLoteNfe.setXmlNotasDpec(gerarMapXMLDPEC());

				// Standard validation must run while the UF is the company's. The UF is switched
				// to "DPEC" only afterwards, for the DPEC-specific validation.
				Map<BigDecimal, String> errosValidacaoBasica = validacaoBasicaSanNFE();
				// Seta o UF servico para DPEC, pois no caso ja foi feito a validação padrão da
				// nota acima.
				informacoesLoteNfe.setStrUFServico("DPEC");

				Map<BigDecimal, String> errosValidacaoDPEC = validacaoBasicaDPEC();

				// grava erros na TGFACT
				if (errosValidacaoBasica != null && !errosValidacaoBasica.isEmpty()) {
					salvarTGFACT(errosValidacaoBasica);
				}

				if (errosValidacaoDPEC != null && !errosValidacaoDPEC.isEmpty()) {
					salvarTGFACT(errosValidacaoDPEC);
				}

				numerarNotasValidadas();
				informacoesLoteNfe.setNotasPorChaveNfe(buidMapChaveNFE());
				enviarDPEC(false);
			}

			// Fluxo de geração do lote diferente da sequência desejada
			if (!informacoesLoteNfe.isLoteEnviado()) {
				/*
				 * Buscar novo servico ativo, de acordo com a ordem desejada e setar
				 * posServicoAtual para essa posição no vetor Se ele não estiver na black list
				 */
				int posServicoAtivo = 0;
				int newServicoAtivo;
				int proxServ = i;
				proxServ++;
				// Blacklisting the position that just failed means that if the newly active
				// service maps back to it, processing is not redirected there.
				serviceBlackList.put(i, i);

				// "DPEC" is not a real state. The company UF is restored before the active service
				// is looked up again.
				if (informacoesLoteNfe.getStrUFServico().equals("DPEC")) {
					informacoesLoteNfe.setStrUFServico(empVO.asString("Cidade.UnidadeFederativa.UF"));
				}
				newServicoAtivo = buscaServicoAtivo(true);
				if (newServicoAtivo == 1) {
					posServicoAtivo = 0;
				} else if (newServicoAtivo == 3) {
					posServicoAtivo = 1;
				} else {
					posServicoAtivo = 2;
				}
				if (serviceBlackList.get(posServicoAtivo) == null) {
					posServicoAtual = posServicoAtivo;
					proxServ = posServicoAtivo;
				}

				// Guarda os valores das notas enviadas pela SEFAZ
				if (ordemExecucaoServicos[i] == 1) {
					// The SEFAZ values of the notes are kept only after a failed SEFAZ send, so
					// they can be restored before a later SEFAZ or DPEC attempt.
					armazenarValoresNotaSefaz(mapNotasSefaz);
				}

				// When no service is left, every selected note gets a warning, the saved values
				// are restored, and the method ends.
				if (proxServ >= ordemExecucaoServicos.length && !informacoesLoteNfe.isLoteEnviado()) {

					// Nenhum serviço restante: nenhuma das notas do lote foi enviada
					for (Iterator<?> iterator = informacoesLoteNfe.getLisNotasSelecionadas().iterator(); iterator
							.hasNext();) {
						BigDecimal nuNota = (BigDecimal) iterator.next();
						relatorioServicosNfe.addAviso(nuNota,
								"Todos os serviços de envio do lote falharam para a nota. Nota não enviada!");
					}

					// Seta o XML da nota original com contigência de acordo com o caso
					armazenarValoresNotaContigencia(mapNotasSefaz);
					return;
				}

				// Aqui o processo de geração é refeito para uma forma alternativa de execução
				// do serviço de geração de lote.
				// Para tornar possível o relatório resetamos as mensagens para serem mostradas
				// novamente ao usuário
				relatorioServicosNfe.reset();
				// The report is cleared and the lote is assumed sent, so the next service's own
				// outcome decides whether another fallback happens.
				informacoesLoteNfe.setLoteEnviado(true);

				// Restaura os valores originais das notas antes do reenvio
				if ((ordemExecucaoServicos[proxServ] == 4)
						|| (ordemExecucaoServicos[proxServ] == 1)) {
					armazenarValoresNotaContigencia(mapNotasSefaz);
				}
			}

		}
	}

	public void gerarLoteServico() throws Exception {
		validarVersaoObsoleta();
	}

	public static void main(String[] args) throws Exception {
	}

	/**
	 * Consulta o processamento dos lotes das notas através do recibo gerado.
	 * 
	 * @throws Exception
	 */
	public void buscaProcessamentoLote() throws Exception {
		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
			return;
		}

		if (informacoesLoteNfe.getNotasPorChaveNfe().size() == 0) {
			informacoesLoteNfe.setNotasPorChaveNfe(buidMapChaveNFE());
		}

		JapeSession.SessionHandle hnd = null;
		EntityFacade dwfEntityFacade = null;
		Transaction tx = null;
		try {
			hnd = JapeSession.open();
			tx = hnd.beginTransaction();
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			BigDecimal nuNota = BigDecimalUtil.valueOf(0L);
			PersistentLocalEntity cabNotaEntity = null;
			DynamicVO cabVO = null;

			// Takes the first note in the map whose header exists. Missing headers are skipped,
			// and if none exists an error is thrown below.
			for (Iterator<?> ite = informacoesLoteNfe.getNotasPorChaveNfe().entrySet().iterator(); ite.hasNext();) {
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>) ite.next();

				nuNota = (BigDecimal) entry.getValue();

				try {
					cabNotaEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("CabecalhoNota",
							new Object[] { nuNota });
				} catch (FinderException e) {
					continue;
				}
				// Não vai cair aqui se não encontrou o cabVO correspondente
				cabVO = (DynamicVO) cabNotaEntity.getValueObject();
				if (cabVO != null) {
					break;
				}
			}

			if (cabVO == null) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E02993",
						new Exception("Não tem nota para buscar processamento!"));
			}
			// -1 means the lote number is unknown, so it is taken from the note. A note with
			// NULOTENFE 0 is an error.
			if (informacoesLoteNfe.getNuLote() == -1) {
				if (cabVO.asInt("NULOTENFE") == 0) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E02994",
							new Exception("Nota " + nuNota + " sem NULOTENFE "));
				}
				informacoesLoteNfe.setNuLote(cabVO.asInt("NULOTENFE"));
			}

			if (informacoesLoteNfe.getCodEmpLote() == -1) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E02995",
						new Exception("Erro interno " + "informacoesLoteNfe.getCodEmpLote() com valor -1"));
			}

			// An empty UF is derived from the note. Emission type 3 uses "SCAN", and any other
			// type uses the company's state.
			if (informacoesLoteNfe.getStrUFServico().equals("")) {
				if (cabVO.asInt("TPEMISNFE") == 3) {
					// SCAN
					informacoesLoteNfe.setStrUFServico("SCAN");
				} else {
					DynamicVO empVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
							.findEntityByPrimaryKeyAsVO("Empresa",
									new Object[] { BigDecimalUtil.valueOf(informacoesLoteNfe.getCodEmpLote()) });

					informacoesLoteNfe.setStrUFServico(empVO.asString("Cidade.UnidadeFederativa.UF"));
				}
			}

			// Without a receipt number in memory, the number must already be stored on the lote
			// record, otherwise the query cannot be made.
			if (StringUtils.getEmptyAsNull(informacoesLoteNfe.getNumReceb()) == null) {
				PersistentLocalEntity loteNfeEntity = null;
				DynamicVO loteVO = null;
				try {
					loteNfeEntity = dwfEntityFacade.findEntityByPrimaryKey("LoteNotaFiscalEletronica",
							new Object[] { BigDecimalUtil.valueOf(informacoesLoteNfe.getNuLote()) });

					loteVO = (DynamicVO) loteNfeEntity.getValueObject();

				} catch (FinderException e) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E02996",
							new Exception("Lote " + informacoesLoteNfe.getNuLote() + " não encontrado na base."));
				}
				if (StringUtils.getEmptyAsNull(loteVO.asString("NUMRECEB")) == null) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E02997",
							new Exception(
									"Retorno do Processamento de Notas por Lote: 'nfeRetRecepcao'. Lote não possui o número do recebimento."));
				}
				informacoesLoteNfe.setNumReceb(loteVO.asString("NUMRECEB"));
			}

			// A missing TMed defaults to "1".
			if (StringUtils.getEmptyAsNull(informacoesLoteNfe.getTMed()) == null) {
				informacoesLoteNfe.setTMed("1");
			}

			DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa",
					new Object[] { BigDecimalUtil.valueOf(informacoesLoteNfe.getCodEmpLote()) });

			NFeServiceReturn nfeServiceReturn = null;

			try {
				nfeServiceReturn = SanNFe.getInstance().nfeRetRecepcao(
						XMLUtils.buildDocumentFromString(montaCabServico("consReciNFe", empVO)),
						buildParamSanNfeRecLote());
				if (nfeServiceReturn == null) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E03000",
							new Exception("Erro interno: retorno nulo de nfeRetRecepcao!"));
				}

				int intQtdNormal = 0;
				int intQtdRejeitada = 0;
				int intQtdDenegada = 0;
				int intQtdNaoPrevista = 0;
				int intQtdErroAtualizacao = 0;

				Element cStatEl = nfeServiceReturn.getElement().getChild("cStat", Constants.NAMESPACE);
				int cStat = Integer.valueOf(cStatEl.getText()).intValue();
				List<?> notasProcessadasXml = nfeServiceReturn.getElement().getChildren("protNFe", Constants.NAMESPACE);

				// 104: lote processado
				if (cStat == 104) {
					Collection<String> mensagensNota = null;

					for (Iterator<?> iterator = notasProcessadasXml.iterator(); iterator.hasNext();) {

						// Falha em uma nota não interrompe o processamento das demais
						try {

							mensagensNota = new ArrayList<String>();

							Element nfeElement = (Element) iterator.next();

							Element infProtElem = nfeElement.getChild("infProt", Constants.NAMESPACE);

							Element infNFeElem = infProtElem.getChild("chNFe", Constants.NAMESPACE);
							String chaveNFE = infNFeElem.getText();

							Element cStatNotaEl = infProtElem.getChild("cStat", Constants.NAMESPACE);
							Element nProtNotaEl = infProtElem.getChild("nProt", Constants.NAMESPACE);
							Element dhRecbtoNotaEl = infProtElem.getChild("dhRecbto", Constants.NAMESPACE);

							String strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRecbtoNotaEl.getText());
							Timestamp dhRecbtoNota = TimeUtils.buildTimestamp(strDhRecbtoNota);
							int cStatNota = Integer.valueOf(cStatNotaEl.getText()).intValue();

							if (chaveNFE.equals(CHAVENFE_IGUAL_ZERO)) {
								// A nota não foi aceita no lote por erro de validação do XML.
								mensagensNota = montaRetornoNota(nfeElement, null);
								continue;
							}

							// Keys absent from the map, and notes no longer in the database, are
							// skipped without a message.
							nuNota = informacoesLoteNfe.getNotasPorChaveNfe().get(chaveNFE);

							if (nuNota != null) {
								try {
									cabNotaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota",
											new Object[] { nuNota });
								} catch (FinderException e) {
									continue;
								}
							} else {
								continue;
							}
							cabVO = (DynamicVO) cabNotaEntity.getValueObject();

							mensagensNota = montaRetornoNota(nfeElement, nuNota);

							// DANFE is set to the note number for every matched note, whatever its
							// status.
							cabVO.setProperty("DANFE", cabVO.asBigDecimal("NUNOTA"));
							if (cStatNota == 100) {
								cabVO.setProperty("NUMPROTOC", nProtNotaEl.getText());
								cabVO.setProperty("DHPROTOC", dhRecbtoNota);
								cabVO.setProperty("STATUSNFE", "A");

								intQtdNormal++;
							} else if (((cStatNota >= 201) && (cStatNota <= 299)) || ((cStatNota >= 401) && (cStatNota <= 488)) || (cStatNota == 999)) {
								cabVO.setProperty("STATUSNFE", "R");
								gravaAcompanhamentoNota(nuNota, mensagensNota);

								intQtdRejeitada++;
							} else if ((cStatNota == 110) || (cStatNota == 301) || (cStatNota == 302)) {
								// A value of 0 throws, and so does a TOP that is not found. The
								// per-note catch counts either as an update error, and the
								// remaining notes are still processed.
								int paramTOPNFEDENEG = ((BigDecimal) MGECoreParameter.getParameter("top.nfe.denegada")).intValue();
								if (paramTOPNFEDENEG == 0)
									throw SKError.registry(TSLevel.ERROR, "CORE_E03001",
											new Exception("Nota Denegada. Parâmetro TOPNFEDENEG deve ter uma TOP informada."));

								Collection<?> topsEntity = EntityFacadeFactory.getDWFFacade()
										.findByDynamicFinder(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?",
												new Object[] { Integer.valueOf(paramTOPNFEDENEG) }));
								if ((topsEntity == null) || (topsEntity.isEmpty())) {
									throw SKError.registry(TSLevel.ERROR, "CORE_E03002",
											new Exception("Nota Aguardando Autoriz. Parâmetro TOPNFEPENRET não é uma TOP válida."));
								}

								PersistentLocalEntity topEntity = (PersistentLocalEntity) topsEntity.iterator().next();
								DynamicVO topVO = (DynamicVO) topEntity.getValueObject();

								cabVO.setProperty("NUMPROTOC", nProtNotaEl.getText());
								cabVO.setProperty("DHPROTOC", dhRecbtoNota);
								cabVO.setProperty("STATUSNFE", "D");
								cabVO.setProperty("CODTIPOPER", topVO.asBigDecimal("CODTIPOPER"));
								cabVO.setProperty("DHTIPOPER", topVO.asTimestamp("DHALTER"));
								// Atualiza o estoque dos itens da nota denegada.
								atualizaEstoqueItens(nuNota);

								intQtdDenegada++;
							} else {
								relatorioServicosNfe.addAviso(nuNota, "Código de retorno não previsto para a nota " + nuNota);

								intQtdNaoPrevista++;
							}

							cabNotaEntity.setValueObject(cabVO);

							// The signed XML is stored only for authorized and denied notes.
							if ((cStatNota == 100) || (cStatNota == 110) || (cStatNota == 301) || (cStatNota == 302)) {
								gravaXmlNotaSigned("", nuNota, chaveNFE, XMLUtils.elementToString(nfeElement, "UTF-8"));
							}
						} catch (Exception ignoredException) {
							intQtdErroAtualizacao++;
						}
					}
					// Status updates are committed before DANFE printing, which runs in its own
					// transaction. A printing failure then rolls back only the printing
					// transaction.
					tx.commit();

					tx = hnd.beginTransaction();

					imprimeDanfe(notasProcessadasXml);

					tx.commit();
				}
			} catch (InternetNotConnectedException ince) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E02998",
						new Exception("Não foi possível obter conexão com a internet"));
			} catch (InvalidXMLException ixmle) {
				String erros = analisaErros(ixmle.getMessage());
				// Schema errors containing "cvc-" are wrapped in CORE_E02999 and keep the original
				// cause. Other XML errors propagate unchanged.
				if (erros.indexOf("cvc-") > -1) {
					Exception ex = SKError.registry(TSLevel.ERROR, "CORE_E02999", new Exception(erros));
					ex.initCause(ixmle.getCause());
					throw ex;
				} else {
					throw ixmle;
				}
			} catch (SanNFeException snfeex) {
				throw snfeex;
			} catch (Exception e1) {
				throw e1;
			}
		} catch (Exception e) {
			// Only the transaction still open is rolled back. Anything already committed stays.
			if (tx != null) {
				tx.rollback();
			}
			throw e;
		} finally {
			JapeSession.getCurrentSession().cleanContextTransaction();
			JapeSession.close(hnd);
		}
		/* Envia o XML por e-mail */
		try {
			hnd = JapeSession.open();

			for (Iterator<?> ite = informacoesLoteNfe.getNotasPorChaveNfe().entrySet().iterator(); ite.hasNext();) {
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>) ite.next();
				BigDecimal nuNota = (BigDecimal) entry.getValue();
				DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
				if ("A".equals(cabVO.asString("STATUSNFE")) && (nuNota != null)) {
					try {
						// Each e-mail runs in its own transaction. A failure becomes a warning on
						// the note and is logged, without stopping the other notes or the method.
						hnd.execWithTX(new JapeSession.TXBlock() {
							public void doWithTx() throws Exception {
								enviarEmailXMLNota(nuNota);
							}
						});
					} catch (Exception e) {
						relatorioServicosNfe.addAviso(nuNota, e.getMessage());

						IllegalStateException error = SKError.registry(TSLevel.ERROR, "CORE_E03003",
								new IllegalStateException(
										"Erro ao tentar enviar o XML da nota \"" + nuNota + "\" por e-mail. ", e));
						error.printStackTrace();
					}

				}

			}
		} finally {
			JapeSession.close(hnd);
		}

	}
}
