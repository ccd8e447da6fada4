package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper;
import br.com.meldaria.modelcore.comercial.ServicosNFeHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.util.Constants;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import org.jdom.Element;

public class ServicosNFeHelper2 extends DocumentoEletronicoHelper {

	private void montaRetornoConsultaDpec(NFeServiceReturn nfeServiceReturn, String servico) {

		// Uses the uf of the first element of empresas only; an empty collection throws
		// NoSuchElementException.
		String consultarServico = ((Empresa) this.empresas.iterator().next()).uf;

		/*
		 * montando o retorno do nfeConsultaDPECResult anterior ao pedido da
		 * consulta da situação na SEFAZ
		 */

		Element nfeReturnEl = nfeServiceReturn.getElement();

		Element tpAmbEl = nfeReturnEl.getChild("tpAmb", Constants.NAMESPACE);
		Element verAplicEl = nfeReturnEl.getChild("verAplic", Constants.NAMESPACE);
		Element cStatEl = nfeReturnEl.getChild("cStat", Constants.NAMESPACE);
		// cStat is parsed before the retDPEC check, so a missing or non-numeric cStat throws even
		// when nothing would be reported.
		int cStat = Integer.valueOf(cStatEl.getText());
		Element xMotivoEl = nfeReturnEl.getChild("xMotivo", Constants.NAMESPACE);

		/* montando consulta DPECResult */

		if (nfeReturnEl.getChild("retDPEC", Constants.NAMESPACE) != null) {
			
			// Once retDPEC is present, infDPECReg, envDPEC/infDPEC/resNFe and their children are
			// all required; any missing one throws NullPointerException.
			Element infDPECRegEl = nfeReturnEl.getChild("retDPEC", Constants.NAMESPACE).getChild("infDPECReg", Constants.NAMESPACE);
			Element nRegDPECEl = infDPECRegEl.getChild("nRegDPEC", Constants.NAMESPACE);
			String nRegDPEC = nRegDPECEl.getText();
			Element dhRegDPECEl = infDPECRegEl.getChild("dhRegDPEC", Constants.NAMESPACE);
			String strDhRegDPECEl = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRegDPECEl.getText());
			Element cStatDpecEl = infDPECRegEl.getChild("cStat", Constants.NAMESPACE);
			int cStatDpec = Integer.valueOf(cStatDpecEl.getText());
			Element xMotivoDpecEl = infDPECRegEl.getChild("xMotivo", Constants.NAMESPACE);
			String xMotivoDpec = xMotivoDpecEl.getText();
			Element resNFeEl = infDPECRegEl.getChild("envDPEC", Constants.NAMESPACE)
					.getChild("infDPEC", Constants.NAMESPACE).getChild("resNFe", Constants.NAMESPACE);
			String chaveNFE = resNFeEl.getChildText("chNFe", Constants.NAMESPACE);

			Collection<ServicosNFeHelper.ResultadoServico> resultadoServico = new ArrayList<ServicosNFeHelper.ResultadoServico>();

			resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Resultado", servico));

			resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Consultar SEFAZ/SCAN/SVC/DPEC", consultarServico));

			if (tpAmbEl != null)
				resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Identifica\u00e7\u00e3o do ambiente", tpAmbEl.getText()));
			if (verAplicEl != null)
				resultadoServico.add(
						new ServicosNFeHelper.ResultadoServico("Vers\u00e3o do aplicativo que processou a consulta", verAplicEl.getText()));
			// cStat is always listed, while tpAmb, verAplic and xMotivo are listed only when the
			// element exists.
			resultadoServico.add(new ServicosNFeHelper.ResultadoServico("C\u00f3digo do status da resposta", cStatEl.getText()));
			if (xMotivoEl != null)
				resultadoServico
						.add(new ServicosNFeHelper.ResultadoServico("Descri\u00e7\u00e3o do status da resposta", xMotivoEl.getText()));

			// The DPEC registration details are appended only when the outer cStat is 125; for any
			// other status the report carries just the header fields.
			if (cStat == 125) {
				resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Chave de acesso", chaveNFE));
				resultadoServico.add(new ServicosNFeHelper.ResultadoServico("N\u00famero do protocolo", nRegDPEC));
				resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Data e hora de recebimento", strDhRegDPECEl));
				resultadoServico.add(new ServicosNFeHelper.ResultadoServico("C\u00f3digo do status da resposta", String.valueOf(cStatDpec)));
				resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Descri\u00e7\u00e3o do status da resposta", xMotivoDpec));
			}

			// The counter is incremented before use, so each report entry gets the next number
			// after the previous service.
			contadorServicos++;
			relatorioServicos.addRetornoServicos(contadorServicos, resultadoServico);
		}
	}

	/**
	 * The filter removes rejected notes from the caller's collection before printing. One
	 * ImpressaoNotaHelpper handles every remaining note, so pending prints from all notes are
	 * reported together.
	 */
	public void imprimirDanfe(final Collection<BigDecimal> notas) throws Exception {

		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			selecaoImprimeDanfe(notas);

			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					ImpressaoNotaHelpper impressaoNotaHelper = new ImpressaoNotaHelpper();
					for (BigDecimal numeroNota : notas) {
						impressaoNotaHelper.inicializaNota(numeroNota);
						impressaoNotaHelper.validacoesImpressaoNota();
						impressaoNotaHelper.imprimirNota();
					}
					
					// Solicited prints are added to the report only when some are pending.
					if(impressaoNotaHelper.hasImpressoesPendentes()) {
						relatorioServicos.addImpressoesSolicitadas(impressaoNotaHelper.getImpressoesSolicitadas());
					}
					
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * The checks run in order and the first failing one decides the single warning a note gets
	 * before it is removed.
	 */
	private void selecaoImprimeDanfe(Collection<BigDecimal> notas) throws Exception {

		if (notas.isEmpty()) {
			return;
		}

		Iterator<BigDecimal> ite = notas.iterator();
		while (ite.hasNext()) {
			BigDecimal nuNota = ite.next();
			DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);

			if (!ComercialNFEUtils.validarNotaNFe(nuNota.intValue())) {
				this.relatorioServicos.addAviso(nuNota,
						"Servi\u00e7o de 'Impress\u00e3o do DANFE' n\u00e3o pode ser usado por essa nota.");
				ite.remove();
				continue;
			}

			if (!"L".equals(cabVO.asString("STATUSNOTA"))) {
				this.relatorioServicos.addAviso(nuNota,
						new StringBuilder("Nota ").append(nuNota)
								.append(" n\u00e3o confirmada. Ignorada na impress\u00e3o").toString());
				ite.remove();
				continue;
			}

			// An empty STATUSNFE is accepted only when TPEMISNFE is 2 or 9.
			if (StringUtils.isEmpty(cabVO.asString("STATUSNFE")) && cabVO.asInt("TPEMISNFE") != 2 && cabVO.asInt("TPEMISNFE") != 9) { 
				this.relatorioServicos.addAviso(nuNota, new StringBuilder("Nota ").append(nuNota)
						.append(" sem status nfe. Ignorada na impress\u00e3o").toString());
				ite.remove();
				continue;
			}

			if ("D".equals(cabVO.asString("STATUSNFE"))) {
				this.relatorioServicos.addAviso(nuNota, new StringBuilder("Nota ").append(nuNota)
						.append(" DENEGADA n\u00e3o pode ser impressa. Ignorada na impress\u00e3o").toString());
				ite.remove();
				continue;
			}

			if (StringUtils.isEmpty(cabVO.asString("CHAVENFE"))) {
				this.relatorioServicos.addAviso(nuNota, new StringBuilder("Nota ").append(nuNota)
						.append(" n\u00e3o possui a Chave da NFE. Ignorada na impress\u00e3o").toString());
				ite.remove();
				continue;
			}
			// A protocol number is required unless TPEMISNFE is 4, 2 or 9, or the model is 65 with
			// STATUSNFE 'E' or 'I'.
			if ((cabVO.asInt("TPEMISNFE") != 4) && (cabVO.asInt("TPEMISNFE") != 2) && (cabVO.asInt("TPEMISNFE") != 9)
					&& (cabVO.asInt("TipoOperacao.CODMODDOC") != 65
							|| (!"E".equals(cabVO.asString("STATUSNFE")) && !"I".equals(cabVO.asString("STATUSNFE"))))
					&& (StringUtils.getEmptyAsNull(cabVO.asString("NUMPROTOC")) == null
							|| "".equals(cabVO.asString("NUMPROTOC")))) {
				this.relatorioServicos.addAviso(nuNota, new StringBuilder("Nota ").append(nuNota)
						.append(" n\u00e3o possui o n\u00famero do protocolo do processamento do lote da NFE. Ignorada na impress\u00e3o")
						.toString());
				ite.remove();
				continue;
			}

		}

	}

	/**
	 * The selection is filtered first, which removes entries from the caller's collection, so it
	 * must be modifiable. All remaining notes are then processed inside one execWithTX block.
	 */
	public void marcarComoPendenteDeRetorno(final Collection<BigDecimal> notas) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			validaSelecaoParaPendenteDeRetorno(notas);

			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					for (BigDecimal numeroNota : notas) {
						// The header is loaded before the zero and NFe-model check below, so even
						// a skipped note number must exist as a CabecalhoNota.
						PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota",
								numeroNota);
						DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();

						if (numeroNota.intValue() == 0 || !ComercialNFEUtils.validarNotaNFe(numeroNota.intValue())) {
							continue;
						}

						String statusNFe = notaVO.asString("STATUSNFE");

						// Ignora notas com status de NFe diferente de vazio, 'E' ou 'I', e notas com DPEC registrada sem número
						if ((!StringUtils.isEmpty(statusNFe) && !"E".equals(statusNFe) && !"I".equals(statusNFe)) 
								|| (StringUtils.isNotEmpty(notaVO.getProperty("DHREGDPEC")) && StringUtils.isEmpty((Object) notaVO.getProperty("NUMREGDPEC")))) {
							continue;
						}

						// Must run before line 213: it sets the topPendenteDeRetorno field that
						// line 213 reads, and it throws when no valid TOP is configured.
						DynamicVO topPendenteRetornoVO = buscaTopPendenteDeRetornoValidando(notaVO);
						
						DynamicVO cabVOnew = (DynamicVO) notaVO.buildClone();

						// The key is cleared so the clone is created as a new header; its
						// generated NUNOTA is read back from the entity created on line 217.
						cabVOnew.setProperty("NUNOTA", null);
						cabVOnew.setPrimaryKey(null);
						cabVOnew.setProperty("CODTIPOPER", BigDecimalUtil.valueOf(topPendenteDeRetorno));
						cabVOnew.setProperty("DHTIPOPER", topPendenteRetornoVO.asTimestamp("DHALTER"));
						cabVOnew.setProperty("STATUSNFE", "P");

						cabVOnew = (DynamicVO) dwfFacade.createEntity("CabecalhoNota", (EntityVO) cabVOnew).getValueObject();
						
						// ArquivoNFe is keyed by the original NUNOTA; the copy is re-keyed to the
						// new header, and the original row is left in place.
						DynamicVO arqNfeVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ArquivoNFe", notaVO.asBigDecimal("NUNOTA"));
						
						DynamicVO arqNfeVOnew = (DynamicVO) arqNfeVO.buildClone();
						arqNfeVOnew.setProperty("NUNOTA", cabVOnew.asBigDecimal("NUNOTA"));
						
						dwfFacade.createEntity("ArquivoNFe", (EntityVO) arqNfeVOnew).getValueObject();

						// Zerando os dados de NFe na nota original.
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

						// The original note is returned to status 'A' with NUMNOTA 0 and all NFe,
						// protocol and DPEC fields cleared.
						notaVO.setProperty("STATUSNOTA", "A");
						notaEntity.setValueObject((EntityVO) notaVO);

						FinderWrapper finder = new FinderWrapper("ItemNota", "this.NUNOTA = ?",
								new Object[] { numeroNota });
						Collection<DynamicVO> itensDaNota = dwfFacade.findByDynamicFinderAsVO(finder);

						// Duplica os itens da nota base para a pendente de retorno
						for (DynamicVO itemVO : itensDaNota) {
							// Cria uma cópia do item
							DynamicVO itemVOnew = (DynamicVO) itemVO.buildClone();

							// Seta o número da nota da pendente de retorno no item
							itemVOnew.setProperty("NUNOTA", cabVOnew.asBigDecimal("NUNOTA"));
							// Seta o PK como NULO (Será um item novo)
							itemVOnew.setPrimaryKey(null);

							// Pendente de retorno não deve atualizar estoque
							itemVOnew.setProperty("ATUALESTOQUE", BigDecimalUtil.valueOf(0L));

							// Cria o item na pendente de retorno.
							dwfFacade.createEntity("ItemNota", (EntityVO) itemVOnew);
							// TIPMOV must be non-null here or equals throws.
							if (notaVO.asString("TIPMOV").equals("T")) {
								BigDecimal codLocalOrig = itemVO.asBigDecimal("CODLOCALORIG");
								// Item correspondente na pendente de retorno tem a sequência negativa
								BigDecimal sequencia = BigDecimalUtil.valueOf(itemVO.asInt("SEQUENCIA") * -1);

								// For original sequence 3, the item is fetched as (new NUNOTA, -3)
								// and then gets the original CODLOCALORIG and ATUALESTOQUE 0.
								PersistentLocalEntity itemVONewEntity = dwfFacade.findEntityByPrimaryKey("ItemNota",
										new Object[] { cabVOnew.asBigDecimal("NUNOTA"), sequencia });
								itemVOnew = (DynamicVO) itemVONewEntity.getValueObject();

								// Copia o local de origem do item original
								itemVOnew.setProperty("CODLOCALORIG", codLocalOrig);
								// Pendente de retorno não deve atualizar estoque
								itemVOnew.setProperty("ATUALESTOQUE", BigDecimal.ZERO);
								itemVONewEntity.setValueObject((EntityVO) itemVOnew);
							}
						}
					}
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Drops notes without a lot. Unless the status is 'I' or a DPEC date exists without a DPEC
	 * number, a note must have status 'E' and a lot receipt number.
	 */
	private void validaSelecaoParaPendenteDeRetorno(Collection<BigDecimal> listaNotas) throws Exception {
		if (listaNotas.isEmpty()) {
			return;
		}

		int nuLote = -1;

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		Iterator<BigDecimal> iterator = listaNotas.iterator();

		while (iterator.hasNext()) {
			BigDecimal nuNota = iterator.next();
			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);

			DynamicVO loteVO = cabVO.asDymamicVO("LoteNotaFiscalEletronica");

			if (loteVO == null) {
				relatorioServicos.addAviso(nuNota,
						new StringBuilder("Nota ").append(nuNota).append(" sem N\u00famero do Lote.").toString());
				iterator.remove();
				continue;
			}

			String statusNfe = cabVO.asString("STATUSNFE");
			String numeroRecebimento = loteVO.asString("NUMRECEB");
			
			// Notas com status 'I' ou com DPEC registrada sem número não passam por esta validação
			if (!"I".equals(statusNfe) && (!StringUtils.isNotEmpty(cabVO.getProperty("DHREGDPEC")) || !StringUtils.isEmpty((Object) cabVO.getProperty("NUMREGDPEC")))) {
				
				if (!"E".equals(statusNfe) || (numeroRecebimento == null)) {
					relatorioServicos.addAviso(nuNota, new StringBuilder("Nota ").append(nuNota)
							.append(" n\u00e3o est\u00e1 aguardando autoriza\u00e7\u00e3o ou sem N\u00famero Recebimento do Lote").toString());
					iterator.remove();
					continue;
				}

				// The first note that passes the status check fixes the lot for the whole
				// selection.
				if (nuLote == -1) {
					nuLote = cabVO.asInt("NULOTENFE");
				}

				if (nuLote != cabVO.asInt("NULOTENFE")) {
					// Notes from any other lot are removed without a warning.
					iterator.remove();
				}
			}
		}
	}

	/**
	 * The TOP comes from the note's operation type, falling back to the top.nfe.pendente.retorno
	 * parameter; zero in both cases throws.
	 */
	private DynamicVO buscaTopPendenteDeRetornoValidando(DynamicVO notaVO) throws Exception {
		topPendenteDeRetorno = notaVO.asInt("TipoOperacao.CODTIPOPERPENRET");
		if (topPendenteDeRetorno == 0) {
			topPendenteDeRetorno = ((BigDecimal) MGECoreParameter.getParameter("top.nfe.pendente.retorno")).intValue();
			if (topPendenteDeRetorno == 0) {
				throw new Exception(
						"Nota Aguardando Autoriz. Par\u00e2metro TOPNFEPENRET deve ter uma TOP informada."); //$NON-NLS-1$
			}
		}

		FinderWrapper finder = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?",
				BigDecimal.valueOf(topPendenteDeRetorno));
		Collection<DynamicVO> tipoOperacoes = dwfFacade.findByDynamicFinderAsVO(finder);
		if (tipoOperacoes.isEmpty()) {
			throw new Exception(
					"Nota Aguardando Autoriz. Par\u00e2metro TOPNFEPENRET n\u00e3o \u00e9 uma TOP v\u00e1lida.");
		}

		// Only the first matching TipoOperacao is used.
		DynamicVO tipoOperacaoVO = (DynamicVO) tipoOperacoes.iterator().next();

		return validaTopDenegadaPendenteRetorno(tipoOperacaoVO, 0);
	}

}
