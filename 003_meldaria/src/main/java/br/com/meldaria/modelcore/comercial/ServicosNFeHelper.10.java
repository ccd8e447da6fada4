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
import br.com.meldaria.nfe.util.Constants;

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

/**
 * Steps of sending NF-e lots: numbering notes, validating DPEC XML, filtering notes by active
 * service and recording validation errors. State is kept in the lot information and report fields.
 */
public class ServicosNFeHelper {

	/**
	 * Holds the notes selected for the lot; several steps replace its list with only the notes
	 * that passed.
	 */
	private InformacoesLoteNfe informacoesLoteNfe;
	/**
	 * Collects per-note warnings for notes dropped from the lot.
	 */
	private ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe;

	private String montarXMLNFE(String versao, String nuLote, String corpoXMLNota) throws Exception {

		Element enviNFEEl = new Element("enviNFe", Constants.NAMESPACE);
		enviNFEEl.setAttribute("versao", versao);

		Element idLoteEl = new Element("idLote", Constants.NAMESPACE);
		idLoteEl.addContent(nuLote);

		enviNFEEl.addContent(idLoteEl);
		enviNFEEl.addContent(corpoXMLNota);

		String strXmNota = XMLUtils.elementToString(enviNFEEl, "UTF-8");
		// The NFe element is serialized with an empty xmlns and rebound here to the portal
		// namespace, so the search string must match the serialized text exactly.
		strXmNota = ComercialNFEUtils.preencheNameSpace(strXmNota, "<NFe xmlns=\"\">", "<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
		strXmNota = ComercialNFEUtils.ajustaCaracteres(strXmNota);
		strXmNota = ComercialNFEUtils.retiraQuebraLinha(strXmNota);
		return strXmNota;
	}

	private void novoNroLote() throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {

					// The lot number comes from the NULOTE counter, taken in its own session and
					// transaction.
					BigDecimal nuLote = ComercialUtils.pegaCodigoTGFNUM("NULOTE", "LoteNotaFiscalEletronica", "TGFLNF");
					informacoesLoteNfe.setNuLote(nuLote.intValue());
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Fills series, emission type, number, key and movement date/time of a note. Series 900 to 999
	 * count as SCAN, any other as SEFAZ.
	 */
	private void numerarNotaNFE(DynamicVO cabVO, PersistentLocalEntity cabNotaEntity, DadosNotaNFE dadosNFE) throws Exception{

		int serieNota = 0;
		String serieAlternativa = "";
		boolean ehSerieOrigSEFAZ = false;

		serieNota = ComercialNFEUtils.getSerieValidada(cabVO.asString("SERIENOTA"), "");
		serieAlternativa = cabVO.asString("SERIENOTA");
		ehSerieOrigSEFAZ = serieNota < 900 || serieNota > 999 ? true : false; 

		if (cabVO.asInt("NUMNOTA") == 0) {

			// Emission type 1 with a SCAN series, or type 3 with a SEFAZ series, swaps to the
			// alternative from SERIENFESCAN. That alternative must lie in the other range. For
			// example, series 1 with type 3 needs an alternative between 900 and 999.
			if (dadosNFE.getTpEmisNFE() == 1 && !ehSerieOrigSEFAZ || dadosNFE.getTpEmisNFE() == 3 && ehSerieOrigSEFAZ) {

				serieAlternativa = ComercialNFEUtils.getSerieScan(cabVO.asString("SERIENOTA"));
				if (StringUtils.getNullAsEmpty(serieAlternativa).equals("")) {
					throw new Exception("Numerar Nota NFe. Nota de número único = " + cabVO.asBigDecimal("NUNOTA") + ". Série = " + cabVO.asString("SERIENOTA") + ". Não encontrada a série alternativa no parâmetro SERIENFESCAN.");
				}
				serieNota = ComercialNFEUtils.getSerieValidada(serieAlternativa, "Parâmetro SERIENFESCAN. ");

				if (serieNota >= 900 && serieNota <= 999) {
	
					if (!ehSerieOrigSEFAZ) {
						throw new Exception("Numerar Nota NFe. Nota de número único = " + cabVO.asBigDecimal("NUNOTA") + ". Série = " + cabVO.asString("SERIENOTA") + ". Série alternativa no parâmetro SERIENFESCAN é do SCAN e deveria ser da SEFAZ.");
					}
				} else {

					if (ehSerieOrigSEFAZ) {
						throw new Exception("Numerar Nota NFe. Nota de número único = " + cabVO.asBigDecimal("NUNOTA") + ". Série = " + cabVO.asString("SERIENOTA") + ". Série alternativa no parâmetro SERIENFESCAN é da SEFAZ e deveria ser da SCAN.");
					}
				}
			}
			// Without a swap this still holds the original SERIENOTA, so the series is written
			// back unchanged.
			cabVO.setProperty("SERIENOTA", serieAlternativa);
			cabVO.setProperty("TPEMISNFE", BigDecimalUtil.valueOf(dadosNFE.getTpEmisNFE()));
			cabNotaEntity.setValueObject((EntityVO) cabVO);

			// Chama o numerador de nota
			NumeracaoNotaHelper nnh = new NumeracaoNotaHelper();
			nnh.numerarNota(cabVO);

			// The numerator is expected to fill NUMNOTA; zero afterwards means numbering failed.
			if (cabVO.asInt("NUMNOTA") == 0) {
				throw new Exception("Numerar Nota NFe. Nota de número único = " + cabVO.asString("NUNOTA") + ". Não foi possível numerar.");
			}

		} else {

			// A note already numbered but with no emission type gets the given type on a SEFAZ
			// series, otherwise 3.
			if (cabVO.asInt("TPEMISNFE") == 0) {

				if (ehSerieOrigSEFAZ) {
					cabVO.setProperty("TPEMISNFE", BigDecimalUtil.valueOf(dadosNFE.getTpEmisNFE()));
				} else {
					cabVO.setProperty("TPEMISNFE", BigDecimalUtil.valueOf(3L));
				}
			}

			// Atualiza data e hora para o servidor atual
			long now = System.currentTimeMillis();
			// DTMOV keeps only the date and HRMOV keeps the time of the same instant.
			long dtServidor = TimeUtils.clearTime(now);
			cabVO.setProperty("DTMOV", new Timestamp(dtServidor));
			cabVO.setProperty("HRMOV", TimeUtils.timestamp2BigDecimal(new Timestamp(now)));

			cabVO.setProperty("DTALTER", new Timestamp(now));
			cabVO.setProperty("CODUSU", (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado"));
			cabNotaEntity.setValueObject((EntityVO) cabVO);
		}

		if ((StringUtils.getEmptyAsNull(cabVO.asString("CHAVENFE")) == null || "".equals(cabVO.asString("CHAVENFE"))) || cabVO.asInt("NUMNOTA") != 0) {

			// An existing random number is kept so the key is rebuilt with the same value.
			if (cabVO.asInt("NUMALEATORIO") == 0) {
				cabVO.setProperty("NUMALEATORIO", ComercialNFEUtils.gerarNumeroAleatorio());
			}

			gerarChaveNFE(cabVO, cabNotaEntity, false, cabVO.asBigDecimal("NUMALEATORIO"), dadosNFE);

			// gerarChaveNFE leaves the new key in dadosNFE, which is copied to the note here.
			cabVO.setProperty("CHAVENFE", dadosNFE.getChaveNFE());
			cabVO.setProperty("TPEMISNFE", BigDecimalUtil.valueOf(dadosNFE.getTpEmisNFE()));

			// Atualiza data e hora para o servidor atual
			long now = System.currentTimeMillis();
			long dtServidor = TimeUtils.clearTime(now);
			cabVO.setProperty("DTMOV", new Timestamp(dtServidor));
			cabVO.setProperty("HRMOV", TimeUtils.timestamp2BigDecimal(new Timestamp(now)));

			cabVO.setProperty("DTALTER", new Timestamp(now));
			cabVO.setProperty("CODUSU", (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado"));
			cabNotaEntity.setValueObject((EntityVO) cabVO);
		}
	}

	@SuppressWarnings("unchecked")
	private void numerarNotasValidadas() throws Exception {
		
		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) { // não existe notas então não vem no lote
			return;
		}

		final Collection<BigDecimal> lisNotasNumeradas = new ArrayList<BigDecimal>();

		JapeSession.SessionHandle hnd = null;

		try {

			hnd = JapeSession.open();
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			for (final Iterator<?> ite = informacoesLoteNfe.getLisNotasSelecionadas().iterator(); ite.hasNext();) {

				// Each note is numbered in its own transaction. The iterator is advanced inside
				// the block, so each pass consumes exactly one note.
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {

						final BigDecimal nuNota = (BigDecimal) ite.next();

						PersistentLocalEntity cabNotaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
						DynamicVO cabVO = (DynamicVO) cabNotaEntity.getValueObject();

						DadosNotaNFE dadosNotaNFE = new DadosNotaNFE();
						dadosNotaNFE.setChaveNFE(cabVO.asString("CHAVENFE"));
						dadosNotaNFE.setNumAlteatorio(cabVO.asBigDecimal("NUMALEATORIO"));
						dadosNotaNFE.setNumNota(cabVO.asInt("NUMNOTA"));
						dadosNotaNFE.setTpEmisNFE(cabVO.asInt("TPEMISNFE"));

						// A missing emission type defaults by service: SCAN gives 3, DPEC gives 4,
						// anything else gives 1.
						if (cabVO.asInt("TPEMISNFE") == 0) {

							if ("SCAN".equals(informacoesLoteNfe.getStrUFServico())) {

								dadosNotaNFE.setTpEmisNFE(cabVO.asInt("TPEMISNFE") == 0 ? 3 : cabVO.asInt("TPEMISNFE"));
							} else if ("DPEC".equals(informacoesLoteNfe.getStrUFServico())) {

								dadosNotaNFE.setTpEmisNFE(cabVO.asInt("TPEMISNFE") == 0 ? 4 : cabVO.asInt("TPEMISNFE"));
							} else {

								dadosNotaNFE.setTpEmisNFE(cabVO.asInt("TPEMISNFE") == 0 ? 1 : cabVO.asInt("TPEMISNFE"));
							}
						}

						numerarNotaNFE(cabVO, cabNotaEntity, dadosNotaNFE);
						lisNotasNumeradas.add(nuNota);
					}
				});
			}
			// Only notes that finished numbering stay selected.
			informacoesLoteNfe.setLisNotasSelecionadas(lisNotasNumeradas);
		} finally {
			JapeSession.close(hnd);
		}		
	}

	private void salvarTGFACT(final Map<BigDecimal, String> errosValidacaoBasica) throws Exception {

		// Null or empty input means no errors to record.
		if (errosValidacaoBasica == null || errosValidacaoBasica.size() == 0) {
			return;
		}

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {

					for (Iterator<?> ite = errosValidacaoBasica.entrySet().iterator(); ite.hasNext();) {

						Map.Entry<?, ?> entry = (Map.Entry<?, ?>) ite.next();

						// Entries with a null message are skipped. The rest get a report warning
						// and a follow-up record, all in one transaction.
						if (entry.getValue() != null) {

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

	private void selecionaNotasServico() throws Exception {

		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) { // não existe notas então não vem no lote
			return;
		}

		Collection<BigDecimal> lisNotasEnvio = new ArrayList<BigDecimal>();

		for (Iterator<?> iterator = informacoesLoteNfe.getLisNotasSelecionadas().iterator(); iterator.hasNext();) {

			BigDecimal nuNota = (BigDecimal) iterator.next();

			DynamicVO cabVO = null;
			PersistentLocalEntity entity = null;

			try {
				entity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
				cabVO = (DynamicVO) entity.getValueObject();
			} catch (FinderException e) {
				relatorioServicosNfe.addAviso(nuNota, "A nota " + nuNota + " não foi encontrada. Ela deve ser salva antes da confirmação.");
				continue;
			}

			// Emission types 2 and 4 are kept only when the active service is 1 (SEFAZ); otherwise
			// they are reported and dropped.
			if (cabVO.asInt("TPEMISNFE") == 2 && informacoesLoteNfe.getServicoAtivo() != 1) {

				relatorioServicosNfe.addAviso(nuNota, "A nota " + nuNota + ". Danfe de Segurança só pode ser enviada se o serviço ativo for SEFAZ.");
			} else if (cabVO.asInt("TPEMISNFE") == 4 && informacoesLoteNfe.getServicoAtivo() != 1) {

				relatorioServicosNfe.addAviso(nuNota, "A nota " + nuNota + ". DPEC só pode ser enviada se o serviço ativo for SEFAZ.");
			} else {
				lisNotasEnvio.add(nuNota);
			}
		}
		informacoesLoteNfe.setLisNotasSelecionadas(lisNotasEnvio);
	}

	private void setValoresArquivoNfe(DynamicVO arquivoNfeVO, String strTagNfe, String chaveNFE, String strTagProtNfe) throws Exception {

		arquivoNfeVO.setProperty("CHAVENFE", chaveNFE);

		// An empty string leaves the stored value as it is.
		if (!strTagNfe.equals("")) {
			arquivoNfeVO.setProperty("XML", strTagNfe.toCharArray());
		}

		if (!strTagProtNfe.equals("")) {
			arquivoNfeVO.setProperty("XMLPROTAUTNOT", strTagProtNfe.toCharArray());

			// Monta o arquivo nfeproc
			String strNfeProc = montaNfeProc((char[]) arquivoNfeVO.getProperty("XML"), (char[]) arquivoNfeVO.getProperty("XMLPROTAUTNOT"));

			if (!strNfeProc.equals("")) {
				arquivoNfeVO.setProperty("XMLENVCLI", strNfeProc.toCharArray());
			}
		}
	}

	/**
	 * Returns true or throws; it never returns false.
	 */
	private boolean validaTopPendenteRetorno() throws Exception {

		boolean validaTop = false;

		int paramTOPNFEPENRET = ((BigDecimal) MGECoreParameter.getParameter("top.nfe.pendente.retorno")).intValue();
		// Zero means the TOPNFEPENRET parameter was not set.
		if (paramTOPNFEPENRET == 0) {
			throw new Exception("Nota Aguardando Autoriz. Parâmetro TOPNFEPENRET deve ter uma TOP informada.");
		}

		Collection<?> topsEntity = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[] { Integer.valueOf(paramTOPNFEPENRET) }));

		if (topsEntity == null || topsEntity.isEmpty()) {
			throw new Exception("Nota Aguardando Autoriz. Parâmetro TOPNFEPENRET não é uma TOP válida.");
		}

		PersistentLocalEntity topEntity = (PersistentLocalEntity) topsEntity.iterator().next();
		DynamicVO topVO = (DynamicVO) topEntity.getValueObject();

		// An empty ATUALEST or "N" is accepted; any other value updates stock and is refused.
		if (StringUtils.getEmptyAsNull(topVO.asString("ATUALEST")) != null && !topVO.asString("ATUALEST").equals("N")) {
			throw new Exception("Nota Aguardando Autoriz. Parâmetro TOPNFEPENRET, a TOP não pode atualizar estoque.");
		}

		if (topVO.asInt("ATUALESTMP") != 0) {
			throw new Exception("Nota Aguardando Autoriz. Parâmetro TOPNFEPENRET, a TOP não pode atualizar estoque de MP.");
		}

		validaTop = true;
		return validaTop;
	}

	@SuppressWarnings("unchecked")
	private Map<BigDecimal, String> validacaoBasicaDPEC() throws Exception {

		if (informacoesLoteNfe.getXmlNotas().isEmpty()) { // não existe notas então não vem no lote
			return null;
		}

		JapeSession.SessionHandle hnd = null;

		final Map<BigDecimal, String> errosValidacaoBasica = new HashMap<BigDecimal,String>();
		final Collection<BigDecimal> lisNotasValidadas = informacoesLoteNfe.getLisNotasSelecionadas(); 

		try {
			hnd = JapeSession.open();

			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					// Each DPEC element is wrapped in a full envDPEC document before validation.
					for (Iterator<?> iterator = informacoesLoteNfe.getXmlNotasDpec().entrySet().iterator(); iterator.hasNext();) {

						Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iterator.next();
						final BigDecimal nuNota = (BigDecimal) entry.getKey();

						PersistentLocalEntity cabNotaEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
						DynamicVO cabVO = (DynamicVO) cabNotaEntity.getValueObject();

						Element dpecEl = (Element) entry.getValue();

						// PEGA A TAG DO XML DA DPEC E MONTA UM NOVO XML COM A ESTRUTURA CERTA. TAG "DPEC"
						String strXmlDpec = montarXMLDpec(ComercialNFEUtils.getVersaoLayout(informacoesLoteNfe.getCodEmpLote(), "envDPEC"), XMLUtils.elementToString(dpecEl, "UTF-8"));
						try {
							SanNFe.getInstance().validarDPEC(XMLUtils.buildDocumentFromString(strXmlDpec), (Map<String,String>) buildParamSanNfe());
						} catch (Exception e) { // Captura erros da validação do XML

							// Only XML validation failures drop the note. Any other error is
							// rethrown and ends the transaction for all notes.
							if (ExceptionIterator.isCausedBy(e, InvalidXMLException.class)) {

								String erros = analisaErros(e.getMessage());

								// Removes the failing note from the map being iterated so it is
								// not sent.
								iterator.remove();

								lisNotasValidadas.remove(cabVO.asBigDecimal("NUNOTA"));
								// Messages longer than 4000 characters are cut to 4000.
								errosValidacaoBasica.put(cabVO.asBigDecimal("NUNOTA"), erros.length() > 4000 ? erros.substring(0, 4000).trim() : erros);
								
								// STATUSNFE "V" marks the note as failing basic validation.
								cabVO.setProperty("STATUSNFE", "V");
								cabNotaEntity.setValueObject((EntityVO) cabVO);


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
