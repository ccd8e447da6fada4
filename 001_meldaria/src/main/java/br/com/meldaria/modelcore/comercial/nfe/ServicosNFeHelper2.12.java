package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper;
import br.com.meldaria.modelcore.comercial.ServicosNFeHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.util.Constants;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import org.jdom.Element;

public class ServicosNFeHelper2 extends DocumentoEletronicoHelper {

	private void montaRetornoConsultaDpec(NFeServiceReturn nfeServiceReturn, String servico) {
		// Takes the state from the first company only. An empty empresas collection makes next()
		// throw.
		String consultarServico = ((Empresa) empresas.iterator().next()).uf;

		Element nfeReturnEl = nfeServiceReturn.getElement();

		Element tpAmbEl = nfeReturnEl.getChild("tpAmb", Constants.NAMESPACE);
		Element verAplicEl = nfeReturnEl.getChild("verAplic", Constants.NAMESPACE);
		Element cStatEl = nfeReturnEl.getChild("cStat", Constants.NAMESPACE);
		// cStat must be present and numeric, otherwise this throws before anything is reported.
		int cStat = Integer.valueOf(cStatEl.getText());
		Element xMotivoEl = nfeReturnEl.getChild("xMotivo", Constants.NAMESPACE);

		if (nfeReturnEl.getChild("retDPEC", Constants.NAMESPACE) != null) {
			// Inside retDPEC, infDPECReg and the envDPEC/infDPEC/resNFe path are expected to
			// exist.
			Element infDPECRegEl = nfeReturnEl.getChild("retDPEC", Constants.NAMESPACE).getChild("infDPECReg", Constants.NAMESPACE);
			Element nRegDPECEl = infDPECRegEl.getChild("nRegDPEC", Constants.NAMESPACE);
			String nRegDPEC = nRegDPECEl.getText();
			Element dhRegDPECEl = infDPECRegEl.getChild("dhRegDPEC", Constants.NAMESPACE);
			String strDhRegDPECEl = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRegDPECEl.getText());
			Element cStatDpecEl = infDPECRegEl.getChild("cStat", Constants.NAMESPACE);
			int cStatDpec = Integer.valueOf(cStatDpecEl.getText());
			Element xMotivoDpecEl = infDPECRegEl.getChild("xMotivo", Constants.NAMESPACE);
			String xMotivoDpec = xMotivoDpecEl.getText();
			Element resNFeEl = infDPECRegEl.getChild("envDPEC", Constants.NAMESPACE).getChild("infDPEC", Constants.NAMESPACE)
					.getChild("resNFe", Constants.NAMESPACE);
			String chaveNFE = resNFeEl.getChildText("chNFe", Constants.NAMESPACE);

			Collection<ServicosNFeHelper.ResultadoServico> resultadoServico = new ArrayList<ServicosNFeHelper.ResultadoServico>();
			resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Resultado", servico));
			resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Consultar SEFAZ/SCAN/SVC/DPEC", consultarServico));

			if (tpAmbEl != null) {
				resultadoServico
						.add(new ServicosNFeHelper.ResultadoServico("Identificação do ambiente", tpAmbEl.getText()));
			}

			if (verAplicEl != null) {
				resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Versão do aplicativo que processou a consulta",
						verAplicEl.getText()));
			}

			resultadoServico
					.add(new ServicosNFeHelper.ResultadoServico("C\u00f3digo do status da resposta", cStatEl.getText()));

			if (xMotivoEl != null) {
				resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Descrição do status da resposta", xMotivoEl.getText()));
			}

			// Key, protocol and registration details are added only for cStat 125. In that case
			// the status code and description appear twice, outer first, then the DPEC one.
			if (cStat == 125) {
				resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Chave de acesso", chaveNFE));
				resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Número do protocolo", nRegDPEC));
				resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Data e hora de recebimento", strDhRegDPECEl));
				resultadoServico.add(new ServicosNFeHelper.ResultadoServico("C\u00f3digo do status da resposta",
						String.valueOf(cStatDpec)));
				resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Descri\u00e7\u00e3o do status da resposta", xMotivoDpec));
			}

			// The counter advances only when retDPEC is present.
			contadorServicos++;
			relatorioServicos.addRetornoServicos(contadorServicos, resultadoServico);
		}
	}

	public void imprimirDanfe(final Collection<BigDecimal> notas) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			// Removes rejected notes from the caller's collection, which must therefore be
			// modifiable. Only the remaining notes reach the print loop.
			selecaoImprimeDanfe(notas);

			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					// A single helper serves every note, so pending prints from all of them are
					// reported together after the loop.
					ImpressaoNotaHelpper impressaoNotaHelper = new ImpressaoNotaHelpper();
					for (final BigDecimal numeroNota : notas) {
						impressaoNotaHelper.inicializaNota(numeroNota);

						impressaoNotaHelper.validacoesImpressaoNota();
						impressaoNotaHelper.imprimirNota();

					}

					if (impressaoNotaHelper.hasImpressoesPendentes()) {
						relatorioServicos.addImpressoesSolicitadas(impressaoNotaHelper.getImpressoesSolicitadas());
					}
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	private void selecaoImprimeDanfe(final Collection<BigDecimal> notas) throws Exception {
		// Each check below applies in order; the first one that matches decides, and its warning
		// is the one recorded.
		if (notas.isEmpty()) {
			return;
		}
		Iterator<BigDecimal> ite = notas.iterator();

		while (ite.hasNext()) {
			BigDecimal nuNota = ite.next();
			DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);

			if (!ComercialNFEUtils.validarNotaNFe(nuNota.intValue())) {
				relatorioServicos.addAviso(nuNota, "Serviço de 'Impressão do DANFE' não pode ser usado por essa nota.");
				ite.remove();
			} else if (!"L".equals(cabVO.asString("STATUSNOTA"))) {
				relatorioServicos.addAviso(nuNota, "Nota " + nuNota + " não confirmada. Ignorada na impressão");
				ite.remove();
			} else if (StringUtils.isEmpty(cabVO.asString("STATUSNFE"))
					&& (cabVO.asInt("TPEMISNFE") != 2
							&& cabVO.asInt("TPEMISNFE") != 9)) {
				relatorioServicos.addAviso(nuNota, "Nota " + nuNota + " sem status nfe. Ignorada na impressão");
				ite.remove();
			} else if ("D".equals(cabVO.asString("STATUSNFE"))) {
				relatorioServicos.addAviso(nuNota, "Nota " + nuNota + " DENEGADA não pode ser impressa. Ignorada na impressão");
				ite.remove();
			} else if (StringUtils.isEmpty(cabVO.asString("CHAVENFE"))) {
				relatorioServicos.addAviso(nuNota, "Nota " + nuNota + " não possui a Chave da NFE. Ignorada na impressão");
				ite.remove();
			} else if (cabVO.asInt("TPEMISNFE") == 4
					|| cabVO.asInt("TPEMISNFE") == 2
					|| cabVO.asInt("TPEMISNFE") == 9
					|| (cabVO.asInt("TipoOperacao.CODMODDOC") == 65
							&& ("E".equals(cabVO.asString("STATUSNFE")) || "I".equals(cabVO.asString("STATUSNFE")))))
				;
			else if (StringUtils.getEmptyAsNull(cabVO.asString("NUMPROTOC")) == null
					|| "".equals(cabVO.asString("NUMPROTOC"))) {
				relatorioServicos.addAviso(nuNota, "Nota " + nuNota
						+ " não possui o número do protocolo do processamento do lote da NFE. Ignorada na impressão");
				ite.remove();
			}
		}
	}

	public void marcarComoPendenteDeRetorno(final Collection<BigDecimal> notas) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			// Filters the caller's collection before the transaction. Rejected notes are removed
			// from it.
			validaSelecaoParaPendenteDeRetorno(notas);

			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					for (final BigDecimal numeroNota : notas) {
						PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", numeroNota);
						DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
	
						if (numeroNota.intValue() == 0 || !ComercialNFEUtils.validarNotaNFe(numeroNota.intValue())) {
							continue;
						}
						String statusNFe = notaVO.asString("STATUSNFE");
	
						// Skips notes that already have a status other than "E"/"I", and notes
						// with a DPEC date but no registration number.
						if ((!StringUtils.isEmpty(statusNFe) && !"E".equals(statusNFe) && !"I".equals(statusNFe))
								|| (StringUtils.isNotEmpty(notaVO.getProperty("DHREGDPEC")) && StringUtils.isEmpty(notaVO.getProperty("NUMREGDPEC")))) {
							continue;
						}
	
						// Sets the topPendenteDeRetorno field as a side effect, and CODTIPOPER on
						// the clone below reads it, so this call must come first.
						DynamicVO topPendenteRetornoVO = buscaTopPendenteDeRetornoValidando(notaVO);
						DynamicVO cabVOnew = notaVO.buildClone();
	
						// Insere uma nova NFE na CAB_NOTA
						cabVOnew.setProperty("NUNOTA", null);
						cabVOnew.setPrimaryKey(null);
						cabVOnew.setProperty("CODTIPOPER", BigDecimalUtil.valueOf(topPendenteDeRetorno));
						cabVOnew.setProperty("DHTIPOPER", topPendenteRetornoVO.asTimestamp("DHALTER"));
						cabVOnew.setProperty("STATUSNFE", "P");
						cabVOnew = (DynamicVO) dwfFacade.createEntity("CabecalhoNota", (EntityVO) cabVOnew).getValueObject();
	
						DynamicVO arqNfeVO = (DynamicVO) dwfFacade
								.findEntityByPrimaryKeyAsVO("ArquivoNFe", notaVO.asBigDecimal("NUNOTA"));
						DynamicVO arqNfeVOnew = arqNfeVO.buildClone();
						arqNfeVOnew.setProperty("NUNOTA", cabVOnew.asBigDecimal("NUNOTA"));
						dwfFacade.createEntity("ArquivoNFe", (EntityVO) arqNfeVOnew).getValueObject();
	
						// The original note is reset for a fresh issue: number 0, NFe and DPEC
						// fields cleared, status back to "A".
						notaVO.setProperty("NUMNOTA", BigDecimalUtil.valueOf(0L));
						notaVO.setProperty("DANFE", null);
						notaVO.setProperty("NUMALEATORIO", null);
						notaVO.setProperty("NULOTENFE", null);
						notaVO.setProperty("TPEMISNFE", null);
						notaVO.setProperty("CHAVENFE", null);
						notaVO.setProperty("NUMPROTOC", null);
						notaVO.setProperty("DHPROTOC", null);
						notaVO.setProperty("STATUSNFE", null);
						notaVO.setProperty("NUMREGDPEC", null);
						notaVO.setProperty("DHREGDPEC", null);
						notaVO.setProperty("STATUSNOTA", "A");
	
						notaEntity.setValueObject((EntityVO) notaVO);
	
						// Items are read from the original note, since numeroNota still holds the
						// old key.
						FinderWrapper finder = new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { numeroNota });
						Collection<DynamicVO> itensDaNota = dwfFacade.findByDynamicFinderAsVO(finder);
						for (DynamicVO itemVO : itensDaNota) {
							DynamicVO itemVOnew = itemVO.buildClone();
							itemVOnew.setProperty("NUNOTA", cabVOnew.asBigDecimal("NUNOTA"));
							itemVOnew.setPrimaryKey(null);
							// Copied items are created with ATUALESTOQUE 0.
							itemVOnew.setProperty("ATUALESTOQUE", BigDecimalUtil.valueOf(0L));
							// Cria o item na nota nova
							dwfFacade.createEntity("ItemNota", (EntityVO) itemVOnew);
	
							// For a transfer, the lookup expects the new note to already hold an
							// entry item at the negated sequence after the create above, e.g.
							// SEQUENCIA 3 becomes -3. It copies the source's CODLOCALORIG there
							// and zeroes ATUALESTOQUE again.
							if (notaVO.asString("TIPMOV").equals("T")) {
								// Ajusta o item de entrada (sequência negativa) da transferência.
								BigDecimal codLocalOrig = itemVO.asBigDecimal("CODLOCALORIG");
								BigDecimal sequencia = BigDecimalUtil.valueOf(itemVO.asInt("SEQUENCIA") * -1);
	
								PersistentLocalEntity itemVONewEntity = dwfFacade.findEntityByPrimaryKey("ItemNota", new Object[] { cabVOnew.asBigDecimal("NUNOTA"), sequencia });
								itemVOnew = (DynamicVO) itemVONewEntity.getValueObject();
								itemVOnew.setProperty("CODLOCALORIG", codLocalOrig);
								itemVOnew.setProperty("ATUALESTOQUE", BigDecimal.ZERO);
								itemVONewEntity.setValueObject((EntityVO) itemVOnew);
							}
	
							// Insere como Nota Pendente
							final DynamicVO notasPendRetornoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("NotasPendenteRetorno");
							notasPendRetornoVO.setProperty("NUNOTAORIG", notaVO.asBigDecimal("NUNOTA"));
							notasPendRetornoVO.setProperty("NUNOTA", cabVOnew.asBigDecimal("NUNOTA"));
	
							notasPendRetornoVO.setProperty("CODUSUINC", AuthenticationInfo.getCurrent().getUserID());
							notasPendRetornoVO.setProperty("DHINC", TimeUtils.getNow());
	
							dwfFacade.createEntity("NotasPendenteRetorno", (EntityVO) notasPendRetornoVO);
						}
					}
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	private void validaSelecaoParaPendenteDeRetorno(Collection<BigDecimal> listaNotas) throws Exception {
		if (listaNotas.isEmpty()) {
			return;
		}
		// -1 means no lot chosen yet.
		int nuLote = -1;

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Iterator<BigDecimal> iterator = listaNotas.iterator();
		while (iterator.hasNext()) {
			BigDecimal nuNota = iterator.next();
			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
			DynamicVO loteVO = cabVO.asDymamicVO("LoteNotaFiscalEletronica");

			if (loteVO == null) {
				relatorioServicos.addAviso(nuNota, "Nota " + nuNota + " sem Número do Lote.");
				iterator.remove();
			} else {
				String statusNfe = cabVO.asString("STATUSNFE");
				String numeroRecebimento = loteVO.asString("NUMRECEB");

				// Status "I", or a DPEC date without a registration number, keeps the note with no
				// lot check.
				if ("I".equals(statusNfe) || (StringUtils.isNotEmpty(cabVO.getProperty("DHREGDPEC")) && StringUtils.isEmpty(cabVO.getProperty("NUMREGDPEC")))) {
					continue;
				}

				// The first note with status "E" and a receipt number fixes the lot. Later notes
				// from another lot are dropped without a warning.
				if ("E".equals(statusNfe) && numeroRecebimento != null) {
					if (nuLote == -1) {
						nuLote = cabVO.asInt("NULOTENFE");
					}
					if (nuLote != cabVO.asInt("NULOTENFE")) {
						iterator.remove();
					}
				} else {
					relatorioServicos.addAviso(nuNota, "Nota " + nuNota + " não está aguardando autorização ou sem Número Recebimento do Lote");
					iterator.remove();
				}
			}
		}
	}

	private DynamicVO buscaTopPendenteDeRetornoValidando(DynamicVO notaVO) throws Exception {
		// Uses the operation type's own pending-return TOP first and falls back to the parameter.
		// Zero in both raises CORE_E04911.
		topPendenteDeRetorno = notaVO.asInt("TipoOperacao.CODTIPOPERPENRET");
		if (topPendenteDeRetorno == 0) {
			topPendenteDeRetorno = ((BigDecimal) MGECoreParameter.getParameter("top.nfe.pendente.retorno")).intValue();
			if (topPendenteDeRetorno == 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04911",
						new Exception("Nota Aguardando Autoriz. Parâmetro TOPNFEPENRET deve ter uma TOP informada."));
			}
		}

		FinderWrapper finder = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?",
				BigDecimal.valueOf(topPendenteDeRetorno));
		Collection<DynamicVO> tipoOperacoes = dwfFacade.findByDynamicFinderAsVO(finder);
		// A TOP that is configured but does not exist in TipoOperacao raises CORE_E04912.
		if (tipoOperacoes.isEmpty()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04912",
					new Exception("Nota Aguardando Autoriz. Parâmetro TOPNFEPENRET não é uma TOP válida."));
		}
		DynamicVO tipoOperacaoVO = ((DynamicVO) tipoOperacoes.iterator().next());

		return validaTopDenegadaPendenteRetorno(tipoOperacaoVO, 0);
	}
}
