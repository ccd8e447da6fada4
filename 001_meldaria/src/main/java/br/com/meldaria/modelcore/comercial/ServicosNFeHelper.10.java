package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.NumeracaoNotaHelper;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.exception.InvalidXMLException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ExceptionIterator;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.FinderException;
import org.jdom.Element;

public class ServicosNFeHelper {

	// Objetos principais
	private InformacoesLoteNfe informacoesLoteNfe;
	private ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe;

	/**
	 * Gera novo número de lote para envio.
	 * @throws Exception Lança exceção genérica.
	 */
	private void novoNroLote() throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					// The lot number comes from the TGFNUM counter in its own session and
					// transaction; intValue keeps only the low 32 bits if the value exceeds int
					// range.
					BigDecimal nuLote = ComercialUtils.pegaCodigoTGFNUM("NULOTE", "LoteNotaFiscalEletronica", "TGFLNF");
					informacoesLoteNfe.setNuLote(nuLote.intValue());
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Numeração das notas que serão enviadas.
	 * @param cabVO
	 * @param cabNotaEntity
	 * @param dadosNFE
	 * @throws Exception
	 */
	private void numerarNotaNFE(DynamicVO cabVO, PersistentLocalEntity cabNotaEntity, DadosNotaNFE dadosNFE) throws Exception {
		int serieNota = 0;
		String serieAlternativa = "";
		boolean ehSerieOrigSEFAZ = false;
		serieNota = ComercialNFEUtils.getSerieValidada(cabVO.asString("SERIENOTA"), "");
		// inicialmente, atribuímos a série da nota à variável serieAlternativa
		serieAlternativa = cabVO.asString("SERIENOTA");
		// Series outside 900–999 count as SEFAZ series and 900 through 999 as SCAN, e.g. series 1
		// is SEFAZ and 950 is SCAN.
		ehSerieOrigSEFAZ = (serieNota < 900 || serieNota > 999);
		// Nota ainda não numerada: define série e tipo de emissão e numera
		if (cabVO.asInt("NUMNOTA") == 0) {
			// Normal emission (1) with a series in the 900–999 range, or SCAN emission (3) with a
			// series outside it, switches to the alternative series from SERIENFESCAN; any other
			// combination keeps the original series.
			if ((dadosNFE.getTpEmisNFE() == 1 && (!ehSerieOrigSEFAZ)) || (dadosNFE.getTpEmisNFE() == 3 && ehSerieOrigSEFAZ)) {
				serieAlternativa = ComercialNFEUtils.getSerieScan(cabVO.asString("SERIENOTA"));
				if ((StringUtils.getNullAsEmpty(serieAlternativa)).equals("")) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03032", new Exception("Numerar Nota NFe. Nota de número único = " + cabVO.asBigDecimal("NUNOTA") + ". Série = " + cabVO.asString("SERIENOTA") + ". Não encontrada a série alternativa no parâmetro SERIENFESCAN."));
				}
				serieNota = ComercialNFEUtils.getSerieValidada(serieAlternativa, "Parâmetro SERIENFESCAN. ");
				// The alternative must fall on the opposite side of the 900–999 range from the
				// original, e.g. original series 1 needs an alternative such as 900, and original
				// 900 needs one below 900 or above 999.
				if (serieNota < 900 || serieNota > 999) {
					if (ehSerieOrigSEFAZ) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03033", new Exception("Numerar Nota NFe. Nota de número único = " + cabVO.asBigDecimal("NUNOTA") + ". Série = " + cabVO.asString("SERIENOTA") + ". Série alternativa no parâmetro SERIENFESCAN é da SEFAZ e deveria ser da SCAN."));
					}
				} else {
					if (!ehSerieOrigSEFAZ) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03034", new Exception("Numerar Nota NFe. Nota de número único = " + cabVO.asBigDecimal("NUNOTA") + ". Série = " + cabVO.asString("SERIENOTA") + ". Série alternativa no parâmetro SERIENFESCAN é do SCAN e deveria ser da SEFAZ."));
					}
				}
			}
			cabVO.setProperty("SERIENOTA", serieAlternativa);
			cabVO.setProperty("TPEMISNFE", BigDecimalUtil.valueOf(dadosNFE.getTpEmisNFE()));
			// Series and emission type are set on the entity before NumeracaoNotaHelper numbers
			// the note.
			cabNotaEntity.setValueObject(cabVO);
			NumeracaoNotaHelper nnh = new NumeracaoNotaHelper();
			nnh.numerarNota(cabVO);
			// NUMNOTA still zero after numerarNota means numbering failed.
			if (cabVO.asInt("NUMNOTA") == 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03035", new Exception("Numerar Nota NFe. Nota de número único = " + cabVO.asString("NUNOTA") + ". Não foi possível numerar."));
			}
		} else {
			// An already numbered note without emission type takes the lot's type when its series
			// is SEFAZ, and type 3 when the series is in the SCAN range.
			if (cabVO.asInt("TPEMISNFE") == 0) {
				if (ehSerieOrigSEFAZ) {
					cabVO.setProperty("TPEMISNFE", BigDecimalUtil.valueOf(dadosNFE.getTpEmisNFE()));
				} else {
					cabVO.setProperty("TPEMISNFE", BigDecimalUtil.valueOf(3L));
				}
			}
			// DTMOV gets the date with the time cleared, HRMOV the time of day, and DTALTER the
			// full instant.
			long now = System.currentTimeMillis();
			long dtServidor = TimeUtils.clearTime(now);
			cabVO.setProperty("DTMOV", new java.sql.Timestamp(dtServidor));
			cabVO.setProperty("HRMOV", TimeUtils.timestamp2BigDecimal(new java.sql.Timestamp(now)));
			cabVO.setProperty("DTALTER", new java.sql.Timestamp(now));
			cabVO.setProperty("CODUSU", (java.math.BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado"));
			cabNotaEntity.setValueObject(cabVO);
		}
		// Gera (ou regera) a chave quando em branco ou quando a nota já está numerada.
		if ((StringUtils.getEmptyAsNull(cabVO.asString("CHAVENFE")) == null || ("".equals(cabVO.asString("CHAVENFE")))) || (cabVO.asInt("NUMNOTA") != 0)) {
			// A stored random number is reused so a regenerated key keeps the same random part;
			// zero means none was generated yet.
			if (cabVO.asInt("NUMALEATORIO") == 0) {
				cabVO.setProperty("NUMALEATORIO", ComercialNFEUtils.gerarNumeroAleatorio());
			}
			gerarChaveNFE(cabVO, cabNotaEntity, false, cabVO.asBigDecimal("NUMALEATORIO"), dadosNFE);
			// The key is read back from dadosNFE, so gerarChaveNFE is expected to leave it there.
			cabVO.setProperty("CHAVENFE", dadosNFE.getChaveNFE());
			cabVO.setProperty("TPEMISNFE", BigDecimalUtil.valueOf(dadosNFE.getTpEmisNFE()));
			long now = System.currentTimeMillis();
			long dtServidor = TimeUtils.clearTime(now);
			cabVO.setProperty("DTMOV", new java.sql.Timestamp(dtServidor));
			cabVO.setProperty("HRMOV", TimeUtils.timestamp2BigDecimal(new java.sql.Timestamp(now)));
			cabVO.setProperty("DTALTER", new java.sql.Timestamp(now));
			cabVO.setProperty("CODUSU", (java.math.BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado"));
			cabNotaEntity.setValueObject(cabVO);
		}
	}

	/**
	 * Numera notas validadas no lote.
	 * @throws Exception
	 */
	private void numerarNotasValidadas() throws Exception {
		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
			return;
		}
		final Collection<BigDecimal> lisNotasNumeradas = new ArrayList<>();
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			// posiciona no cursor inicial
			Iterator<?> ite = informacoesLoteNfe.getLisNotasSelecionadas().iterator();
			while (ite.hasNext()) {
				// Each note is numbered in its own transaction, and ite.next() must run exactly
				// once per block to stay in step with hasNext(). An exception ends the loop before
				// line 182, so the selected list is then not replaced.
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						BigDecimal nuNota = (BigDecimal) ite.next();
						PersistentLocalEntity cabNotaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
						DynamicVO cabVO = (DynamicVO) cabNotaEntity.getValueObject();
						DadosNotaNFE dadosNFE = new DadosNotaNFE();
						dadosNFE.setChaveNFE(cabVO.asString("CHAVENFE"));
						dadosNFE.setNumAlteatorio(cabVO.asBigDecimal("NUMALEATORIO"));
						dadosNFE.setNumNota(cabVO.asInt("NUMNOTA"));
						dadosNFE.setTpEmisNFE(cabVO.asInt("TPEMISNFE"));
						// Tipo de emissão zero: assume o do serviço do lote (SCAN, DPEC ou normal)
						if (cabVO.asInt("TPEMISNFE") == 0) {
							if ("SCAN".equals(informacoesLoteNfe.getStrUFServico())) {
								dadosNFE.setTpEmisNFE((cabVO.asInt("TPEMISNFE") == 0) ? 3 : cabVO.asInt("TPEMISNFE"));
							} else {
								if ("DPEC".equals(informacoesLoteNfe.getStrUFServico())) {
									dadosNFE.setTpEmisNFE((cabVO.asInt("TPEMISNFE") == 0) ? 4 : cabVO.asInt("TPEMISNFE"));
								} else {
									dadosNFE.setTpEmisNFE((cabVO.asInt("TPEMISNFE") == 0) ? 1 : cabVO.asInt("TPEMISNFE"));
								}
							}
						}
						numerarNotaNFE(cabVO, cabNotaEntity, dadosNFE);
						// registra a nota como numerada
						lisNotasNumeradas.add(nuNota);
					}
				});
			}
			// Only notes that were numbered remain selected, in their original order.
			informacoesLoteNfe.setLisNotasSelecionadas(lisNotasNumeradas);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Salva o erro no registro do acompanhamento da atividade para TGFACT.
	 * @param errosValidacaoBasica Map com os erros da validação básica. Chave = key = nunota. Conteúdo = value = erros.
	 * @throws Exception
	 */
	private void salvarTGFACT(final Map<BigDecimal, String> errosValidacaoBasica) throws Exception {
		// A null or empty map records nothing. Entries with null errors are skipped, and all notes
		// are written in one transaction.
		if (errosValidacaoBasica == null || errosValidacaoBasica.size() == 0) {
			return;
		}
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					Iterator<?> ite = errosValidacaoBasica.entrySet().iterator();
					while (ite.hasNext()) {
						Map.Entry<?, ?> entry = (Map.Entry<?, ?>) ite.next();
						if (entry.getValue() != null) {
							// Registra aviso no relatório do serviço
							relatorioServicosNfe.addAviso((BigDecimal) entry.getKey(), "Nota com erro de validação básica do XML. Ver Detalhes acompanhamento da Nota. Ignorada no lote. ");
							dadosAcompanhamentoNota((BigDecimal) entry.getKey(), ((String) entry.getValue()).trim());
						}
					}
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Seleciona as notas que podem ser enviadas no serviço ativo; DANFE de Segurança e DPEC
	 * fora do serviço SEFAZ geram aviso e ficam fora do lote.
	 * @throws Exception Lança possíveis exceções durante o processo.
	 */
	private void selecionaNotasServico() throws Exception {
		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
			return;
		}
		DynamicVO cabVO = null;
		PersistentLocalEntity entity = null;
		final Collection<BigDecimal> lisNotasEnvio = new ArrayList<>();
		// posiciona no cursor inicial
		Iterator<?> ite = informacoesLoteNfe.getLisNotasSelecionadas().iterator();
		// recupera as notas
		while (ite.hasNext()) {
			BigDecimal nuNota = (BigDecimal) ite.next();
			try {
				entity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
				cabVO = (DynamicVO) entity.getValueObject();
			} catch (FinderException e) {
				// A note missing from CabecalhoNota is reported and dropped instead of stopping
				// the selection.
				relatorioServicosNfe.addAviso(nuNota, "A nota " + nuNota + " não foi encontrada. Ela deve ser salva antes da confirmação.");
				continue;
			}
			// Emission types 2 and 4 are kept only when the active service is 1; otherwise the
			// note gets a warning and leaves the lot.
			if (cabVO.asInt("TPEMISNFE") == 2 && (informacoesLoteNfe.getServicoAtivo() != 1)) {
				relatorioServicosNfe.addAviso(nuNota, "A nota " + nuNota + ". Danfe de Segurança só pode ser enviada se o serviço ativo for SEFAZ.");
				continue;
			} else {
				if (cabVO.asInt("TPEMISNFE") == 4 && (informacoesLoteNfe.getServicoAtivo() != 1)) {
					relatorioServicosNfe.addAviso(nuNota, "A nota " + nuNota + ". DPEC só pode ser enviada se o serviço ativo for SEFAZ.");
					continue;
				}
			}
			lisNotasEnvio.add(nuNota);
		}
		// The selection is replaced by the notes that passed, in their original order.
		informacoesLoteNfe.setLisNotasSelecionadas(lisNotasEnvio);
	}

	/**
	 * Preenche chave, XML da NFe, protocolo de autorização e nfeProc no arquivo da NFe.
	 * @param arquivoNfeVO
	 * @param strTagNfe
	 * @param chaveNFE
	 * @param strTagProtNfe
	 * @throws Exception
	 */
	private void setValoresArquivoNfe(DynamicVO arquivoNfeVO, String strTagNfe, String chaveNFE, String strTagProtNfe) throws Exception {
		arquivoNfeVO.setProperty("CHAVENFE", chaveNFE);

		// strTagNfe and strTagProtNfe must not be null. An empty strTagNfe leaves the XML already
		// on the VO, and that stored XML is what montaNfeProc receives.
		if (!strTagNfe.equals("")) {
			arquivoNfeVO.setProperty("XML", strTagNfe.toCharArray());
		}
		if (!strTagProtNfe.equals("")) {
			arquivoNfeVO.setProperty("XMLPROTAUTNOT", strTagProtNfe.toCharArray());
			// Monta o XML de envio ao cliente com o protocolo de autorização.
			String strNfeProc = montaNfeProc((char[]) arquivoNfeVO.getProperty("XML"), (char[]) arquivoNfeVO.getProperty("XMLPROTAUTNOT"));
			// XMLENVCLI is written only when nfeProc assembly returns text.
			if (!strNfeProc.equals("")) {
				arquivoNfeVO.setProperty("XMLENVCLI", strNfeProc.toCharArray());
			}
		}
	}

	/**
	 * Verifica validade da TOP da nota pendente de retorno.
	 * @return Retorna true para validado.
	 * @throws Exception Lança possíveis Exceções.
	 */
	private boolean validaTopPendenteRetorno() throws Exception {
		boolean validaTop;
		validaTop = false;
		// Never returns false, because every failed check throws. It requires a nonzero TOP
		// parameter naming an existing TOP whose ATUALEST is empty, null or "N" and whose
		// ATUALESTMP is zero.
		int paramTOPNFEPENRET = (((BigDecimal) (MGECoreParameter.getParameter("top.nfe.pendente.retorno"))).intValue());
		if (paramTOPNFEPENRET == 0) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03036", new Exception("Nota Aguardando Autoriz. Parâmetro TOPNFEPENRET deve ter uma TOP informada."));
		}
		Collection<?> topsEntity = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[] { Integer.valueOf(paramTOPNFEPENRET) }));
		if (topsEntity == null || topsEntity.isEmpty()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03037", new Exception("Nota Aguardando Autoriz. Parâmetro TOPNFEPENRET não é uma TOP válida."));
		} else {
			// Only the first TOP found is checked.
			PersistentLocalEntity topEntity = (PersistentLocalEntity) topsEntity.iterator().next();
			DynamicVO topVO = (DynamicVO) topEntity.getValueObject();
			if (!(StringUtils.getEmptyAsNull(topVO.asString("ATUALEST")) == null || topVO.asString("ATUALEST").equals("N"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03038", new Exception("Nota Aguardando Autoriz. Parâmetro TOPNFEPENRET, a TOP não pode atualizar estoque."));
			}
			if (topVO.asInt("ATUALESTMP") != 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03039", new Exception("Nota Aguardando Autoriz. Parâmetro TOPNFEPENRET, a TOP não pode atualizar estoque de MP."));
			}
		}
		validaTop = true;
		return validaTop;
	}

	/**
	 * Valida os XMLs DPEC do lote através do SanNFE.
	 * @return
	 * 		Map com os erros de validação básica por número único da nota.
	 * 		null - caso o lote não tenha XMLs
	 * @throws Exception
	 * 		Lança possíveis Exceptions genéricas.
	 */
	private Map<BigDecimal, String> validacaoBasicaDPEC() throws Exception {
		// Returns null when the lot has no XMLs; otherwise it returns a map that may be empty.
		if (informacoesLoteNfe.getXmlNotas().isEmpty()) {
			return null;
		}
		JapeSession.SessionHandle hnd = null;
		Map<BigDecimal, String> errosValidacaoBasica = new HashMap<>();
		Collection<BigDecimal> lisNotasValidadas = informacoesLoteNfe.getLisNotasSelecionadas();
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					Iterator<?> iterator = informacoesLoteNfe.getXmlNotasDpec().entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iterator.next();
						BigDecimal nuNota = (BigDecimal) entry.getKey();
						PersistentLocalEntity cabNotaEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
						DynamicVO cabVO = (DynamicVO) cabNotaEntity.getValueObject();
						Element dpecEl = (Element) entry.getValue();
						// Coloca nota dpec no layout padrão do SEFAZ
						String strXmlDpec = montarXMLDpec(
								ComercialNFEUtils.getVersaoLayout(informacoesLoteNfe.getCodEmpLote(), "envDPEC"),
								XMLUtils.elementToString(dpecEl, "UTF-8")
						);
						try {
							// Validação pelo SanNfe
							SanNFe.getInstance().validarDPEC(XMLUtils.buildDocumentFromString(strXmlDpec), buildParamSanNfe());

						} catch (Exception e) {
							// Only failures caused by InvalidXMLException drop the note; any other
							// exception leaves the transaction block and stops validation of the
							// remaining notes.
							if (ExceptionIterator.isCausedBy(e, InvalidXMLException.class)) {
								String erros = analisaErros(e.getMessage());
								// The note is removed from the lot's DPEC map as well as from the
								// selection, marked STATUSNFE "V", and its errors are kept for
								// salvarTGFACT.
								iterator.remove();
								lisNotasValidadas.remove(cabVO.asBigDecimal("NUNOTA"));
								// Errors are capped at 4000 characters, e.g. a 5000-character text
								// keeps its first 4000, trimmed.
								errosValidacaoBasica.put(cabVO.asBigDecimal("NUNOTA"), (erros.length() > 4000 ? erros.substring(0, 4000).trim() : erros));
								cabVO.setProperty("STATUSNFE", "V");
								cabNotaEntity.setValueObject(cabVO);
							} else {
								throw e;
							}
						}
					}
				}
			});
			informacoesLoteNfe.setLisNotasSelecionadas(lisNotasValidadas);
		} finally {
			JapeSession.close(hnd);
		}
		return errosValidacaoBasica;
	}

}
