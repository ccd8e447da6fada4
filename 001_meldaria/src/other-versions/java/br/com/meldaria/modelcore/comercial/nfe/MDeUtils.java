/*
 * Records manifestation and distributed-document activity: events, import results and carrier
 * lookups become LogRegistrosMDe rows, and status messages become MensagensMDe rows. It also
 * prunes old messages and stores document keys referenced by an imported file. The nested classes
 * hold the codes these records use, and TipoOperacaoMDe maps event codes to descriptions and
 * manifestation codes. Message writing and pruning each open their own JapeSession and run inside
 * a transaction, while the event and log writers use the caller's facade directly. gravarEvento
 * first checks LogRegistrosMDe for the same access key and NSU, so an event that was already
 * stored is not logged twice.
 */
package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.dfe.EventoDFe;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;

import org.jdom.Document;
import org.jdom.Element;

public class MDeUtils {

	/**
	 * Pattern for timestamps with a literal T between date and time and no fractional seconds or
	 * zone; getDataHoraTimestamp passes it to getTimestamp.
	 */
	public static final SimpleDateFormat yyyymmddThhmmss = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	public static final String CHAVE_CONFIGURACAO = "CONFIGURACAOMDE";
	public static final int MAX_DE_EVENTO_PARA_CIENCIA = 20;
	public static final int PROCESSO_MDE_1_00 = 0;
	public static final String AMBIENTE_NACIONAL = "998";
	/**
	 * Retention window in days used by removerMensagensMDe: messages with DHRESP at or before now
	 * minus this many days are deleted.
	 */
	private static final int QTD_DIAL_MANTER_MENSAGENS_MDE = 90;

	public static class VersaoMDe {
		public static final int VERSAO_101 = 101;
		public static final int VERSAO_200 = 200;
	}

	public static class SchemaRetornoMDe {
		public static final String RES_NFE = "resNFe";
		public static final String PROC_NFE = "procNFe";
		public static final String RES_EVENTO = "resEvento";
		public static final String PROC_EVENTO_NFE = "procEventoNFe";
		public static final String PROC_CTE = "procCTe";
		public static final String PROC_EVENTO_CTE = "procEventoCTe";
	}

	public static class SituacaoNFe {
		public static final String CANCELADA = "3";
		public static final String USO_DENEGADO = "2";
		public static final String USO_AUTORIZADO = "1";
	}

	public static class SituacaoCTe {
		public static final String USO_AUTORIZADO = "A";
		public static final String CTE_CANCELADO = "C";
		public static final String USO_EPEC = "E";
	}

	/**
	 * Event type codes used by getDescricao and getCodigo; both lookups return null for any code
	 * not put into the maps by the static block.
	 */
	public static class TipoOperacaoMDe {
		public final static String CONFIRMACAO_OPERACAO = "210200";
		public final static String CIENCIA_OPERACAO = "210210";
		public final static String DESCONHECIMENTO_OPERACAO = "210220";
		public final static String OPERACAO_NAO_REALIZADA = "210240";
		public final static String EVENTO_CANCELAMENTO = "110111";
		public final static String EVENTO_EPEC = "110113";
		public static final String PREST_SERVICO_DESACORDO_CTE = "5";
		/**
		 * Only the four manifestation codes have descriptions, so
		 * getDescricao(EVENTO_CANCELAMENTO) or getDescricao(EVENTO_EPEC) returns null.
		 */
		private static Map<String, String> DESRICAO_OPERACAO = new HashMap<String, String>();
		/**
		 * Besides the four manifestation event codes, this map is also keyed by
		 * StatusManifestacao.MANIFESTADO and PREST_SERVICO_DESACORDO_CTE, so getCodigo("M") yields
		 * "5" and getCodigo("5") yields "7".
		 */
		private static Map<String, String> CODIGO_POR_OPERACAO = new HashMap<String, String>();
		/**
		 * Named null for call sites to pass where no justification text applies.
		 */
		public static final String NAO_TEM_JUSTIFICATIVA = null;

		static {
			DESRICAO_OPERACAO.put(CONFIRMACAO_OPERACAO, "Confirmacao da Operacao");
			DESRICAO_OPERACAO.put(CIENCIA_OPERACAO, "Ciencia da Operacao");
			DESRICAO_OPERACAO.put(DESCONHECIMENTO_OPERACAO, "Desconhecimento da Operacao");
			DESRICAO_OPERACAO.put(OPERACAO_NAO_REALIZADA, "Operacao nao Realizada");

			// códigos relacionados às manisfestações para o DF-e
			CODIGO_POR_OPERACAO.put(CONFIRMACAO_OPERACAO, "1");
			CODIGO_POR_OPERACAO.put(DESCONHECIMENTO_OPERACAO, "2");
			CODIGO_POR_OPERACAO.put(OPERACAO_NAO_REALIZADA, "3");
			CODIGO_POR_OPERACAO.put(CIENCIA_OPERACAO, "4");
			CODIGO_POR_OPERACAO.put(StatusManifestacao.MANIFESTADO, "5");
			CODIGO_POR_OPERACAO.put(PREST_SERVICO_DESACORDO_CTE, "7");
		}

		public static String getDescricao(String tipoOperacaoMDe) {
			return DESRICAO_OPERACAO.get(tipoOperacaoMDe);
		}

		public static String getCodigo(String tipoOperacaoMDe) {
			return CODIGO_POR_OPERACAO.get(tipoOperacaoMDe);
		}

	}

	public static class StatusManifestacao {
		public static final String MANIFESTADO = "M";
		public static final String DOWNLOAD = "D";
		public static final String CONSULTA = "C";
		public static final String AGURDANDO_EVENTO = "A";
	}

	public static class TipoJobMDe {
		public static final int DOWNLOAD = 1;
		public static final int CONSULTA = 2;
		public static final int NAO_EH_JOB = 0;
	}

	public static class TelaOrigemMDe {
		public static final int CONFIGURACAO_MDE = 0;
		public static final int PORTAL_IMPORTACAO_XML = 1;
		public static final int CENTRAL_NOTAS = 2;
	}

	public static class TomadorServico {
		public static final int REMETENTE = 0;
		public static final int EXPEDIDOR = 1;
		public static final int RECEBEDOR = 2;
		public static final int DESTINATARIO = 3;
	}

	public static class TipoModeloDocumento {
		public static final String NFE = "modeloDanfe";
		public static final String CTE = "modeloDacte";
	}

	public static interface TipoDocumentoFiscal {
		public static final String NFE = "N";
		public static final String CTE = "C";
		public static final String CTE_OS = "O";
	}

	public static interface ExportationTypeDocs {
		String XML_PDF = "1";
		String XML = "2";
		String PDF = "3";
	}

	public static interface StatusIXN {
		int PENDENTE = 0;
		int CANCELADO = 1;
		int IMPORTADO = 2;
		int INVALIDO = 3;
		int COM_DIVERGENCIA = 4;
	}

	public static interface TipoEspecificoCTe {
		int NORMAL = 0;
		int COMPLEMENTO_VALORES = 1;
		int ANULACAO = 2;
		int SUBSTITUTO = 3;
	}

	public static interface TipoDocConsulta {
		int NFE_AND_CTE = 1;
		int NFE = 2;
		int CTE = 3;
	}

	public static interface cStatNFe {
		public static final String AUTORIZADO_USO = "100";
		public static final String CANCELAMENTO_HOMOLOGADO = "101";
		public static final String USO_DENEGADO = "110";
	}

	public static Timestamp getDataHoraTimestamp(Element keyChildren, String name) {
		return getTimestamp(keyChildren, name, yyyymmddThhmmss);
	}

	/**
	 * Returns null when the child element is missing or its text does not match formatoData; the
	 * parse exception is swallowed, so callers cannot tell a bad value from an absent one.
	 */
	public static Timestamp getTimestamp(Element keyChildren, String name, SimpleDateFormat formatoData) {
		String content = XMLUtils.getContentChildAsString(keyChildren, name);
		Timestamp dataHora = null;
		if (content != null) {
			try {
				dataHora = new Timestamp(formatoData.parse(content).getTime());
			} catch (Exception e) {
			}
		}

		return dataHora;
	}

	/**
	 * Creates one LogRegistrosMDe row per event, unless nroNSUJaFoiConsultado finds a row with the
	 * same access key and NSU, in which case it returns without writing anything.
	 */
	public static void gravarEvento(final EntityFacade dwfFacade, EventoDFe eventoDFe) throws Exception {
		if (nroNSUJaFoiConsultado(dwfFacade, eventoDFe))
			return;

		DynamicVO logMdeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("LogRegistrosMDe");
		logMdeVO.setProperty("CHAVEACESSO", eventoDFe.getChaveAcesso());
		logMdeVO.setProperty("SITUACAOMDE", eventoDFe.getSituacaoMDe());
		logMdeVO.setProperty("NSU", eventoDFe.getNsu());
		logMdeVO.setProperty("DESCREVENTO", eventoDFe.getDescrEvento());
		logMdeVO.setProperty("CODEMP", eventoDFe.getCodEmp());
		logMdeVO.setProperty("DHEVENTO", eventoDFe.getDhEvento());
		logMdeVO.setProperty("EMISSTERC", eventoDFe.getEmissTerc() ? "S" : "N");

		String infCompl = eventoDFe.getInfComplementar();
		// The length test uses the trimmed text, but the cut is applied to the original string.
		// For example, a 300-character text keeps its first 256 characters.
		if (infCompl != null && StringUtils.trim(infCompl).length() > 256) {
			infCompl = infCompl.substring(0, 256);
		}

		logMdeVO.setProperty("INFCOMPL", infCompl);
		logMdeVO.setProperty("NUMPROTOC", eventoDFe.getNumProtocolo());
		logMdeVO.setProperty("SEQEVENTO", eventoDFe.getSeqEvento());
		logMdeVO.setProperty("STATUS", eventoDFe.getStatus());
		logMdeVO.setProperty("TPAMB", eventoDFe.getTipoAmbiente());
		logMdeVO.setProperty("TPDOC", eventoDFe.getTipoDocumento());
		// The event type string is turned into a number, so "210210" becomes 210210; a non-numeric
		// string makes the BigDecimal constructor throw NumberFormatException.
		logMdeVO.setProperty("TPEVENTO", eventoDFe.getTipoEvento() != null ? new BigDecimal(eventoDFe.getTipoEvento()) : null);
		logMdeVO.setProperty("XMLEVENTO", XMLUtils.elementToString(eventoDFe.getXmlEvento()).toCharArray());
		logMdeVO.setProperty("JUSTIFICATIVA", eventoDFe.getJustificativaManifestacao());
		// The situation goes to SITUACAONFE or SITUACAOCTE depending on isNFe, so only one of the
		// two columns is filled.
		if (eventoDFe.isNFe()) {
			logMdeVO.setProperty("SITUACAONFE", eventoDFe.getSituacao());
		} else {
			logMdeVO.setProperty("SITUACAOCTE", eventoDFe.getSituacao());
		}

		// Each partner name is set only when present, so an absent name leaves the value-object
		// default in place rather than writing null.
		if (eventoDFe.getNomeTransportadora() != null) {
			logMdeVO.setProperty("NOMEPARCTRANSP", eventoDFe.getNomeTransportadora());
		}

		if (eventoDFe.getNomeDestinatario() != null) {
			logMdeVO.setProperty("NOMEPARCDEST", eventoDFe.getNomeDestinatario());
		}

		if (eventoDFe.getNomeEmitente() != null) {
			logMdeVO.setProperty("NOMEPARCEMIT", eventoDFe.getNomeEmitente());
		}

		if (eventoDFe.getNomeRecebedor() != null) {
			logMdeVO.setProperty("NOMEPARCREC", eventoDFe.getNomeRecebedor());
		}

		dwfFacade.createEntity("LogRegistrosMDe", (EntityVO) logMdeVO);
	}

	/**
	 * Variant without XML: the four partner-name columns are not filled.
	 */
	public static void gravarLogRegistros(EntityFacade dwfFacade, DynamicVO importacaoVO, String status) throws Exception {
		gravarLogRegistros(dwfFacade, importacaoVO, status, null);
	}

	/**
	 * Copies the key and both situations from the import record, and takes STATUS from the
	 * argument. With xmlDoc, the partner names are read from the document by
	 * resolveParceirosDoDocumento.
	 */
	public static void gravarLogRegistros(EntityFacade dwfFacade, DynamicVO importacaoVO, String status, Element xmlDoc)
			throws Exception {
		DynamicVO logMdeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("LogRegistrosMDe");
		logMdeVO.setProperty("CHAVEACESSO", importacaoVO.asString("CHAVEACESSO"));
		logMdeVO.setProperty("SITUACAOMDE", importacaoVO.asString("SITUACAOMDE"));
		logMdeVO.setProperty("SITUACAONFE", importacaoVO.asString("SITUACAONFE"));
		logMdeVO.setProperty("STATUS", status);

		if (xmlDoc != null) {
			resolveParceirosDoDocumento(xmlDoc, logMdeVO);
		}

		dwfFacade.createEntity("LogRegistrosMDe", (EntityVO) logMdeVO);
	}

	/**
	 * The transport document's key is read from CHAVEDOC and written to CHAVEACESSO; no MDe
	 * situation is recorded here.
	 */
	public static void gravarLogRegistrosConsultaTransportadora(EntityFacade dwfFacade, DynamicVO emailReciverVO,
			String status) throws Exception {
		DynamicVO logMdeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("LogRegistrosMDe");
		logMdeVO.setProperty("CHAVEACESSO", emailReciverVO.asString("CHAVEDOC"));
		logMdeVO.setProperty("SITUACAONFE", emailReciverVO.asString("SITUACAONFE"));
		logMdeVO.setProperty("STATUS", status);
		dwfFacade.createEntity("LogRegistrosMDe", (EntityVO) logMdeVO);
	}

	/**
	 * Runs in its own session and transaction, so the message is written independently of the
	 * caller's work. Any failure is printed and not rethrown, despite the throws clause.
	 */
	public static void gravarLogMensagens(final EntityFacade dwfFacade, final BigDecimal codEmp,
			final BigDecimal statusResposta, final Timestamp dhResposta, final String motivoResp, final String chaveNFe)
			throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					DynamicVO logMdeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("MensagensMDe");

					logMdeVO.setProperty("CODEMP", codEmp);
					logMdeVO.setProperty("STATUSRESP", statusResposta);
					logMdeVO.setProperty("MOTIVORESP", motivoResp);
					// A null response time falls back to now, and milliseconds are cleared so the
					// value matches the second-level DHRESP stored in the key.
					Timestamp dhResp = dhResposta == null ? TimeUtils.getNow() : dhResposta;
					dhResp = TimeUtils.clearFields(dhResp, new int[] { Calendar.MILLISECOND });
					logMdeVO.setProperty("DHRESP", dhResp);
					logMdeVO.setProperty("CHAVEACESSO", chaveNFe);

					try {
						dwfFacade.createEntity("MensagensMDe", (EntityVO) logMdeVO);
					} catch (Exception ex) {
						// chave já existente para CODEMP + DHRESP: grava com a próxima sequência
						BigDecimal sequencia = NativeSql.getBigDecimal("MAX(SEQUENCIA)", "TGFMDEMSGS", "CODEMP = ? AND DHRESP = ?",
								new Object[] { codEmp, dhResp });

						// Sequence is the current maximum plus one. A maximum of 2 gives 3, and no
						// existing row (null) gives 0 + 1 = 1. A failure on this second create is
						// not caught here and ends in the outer printStackTrace.
						logMdeVO.setProperty("SEQUENCIA", BigDecimalUtil.getValueOrZero(sequencia).add(BigDecimal.ONE));
						dwfFacade.createEntity("MensagensMDe", (EntityVO) logMdeVO);
					}

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Builds a Portuguese summary from the counts and writes it through gravarLogMensagens, using
	 * empresa.codigo as CODEMP and no access key.
	 */
	public static void verificaMensagensProcessamento(EntityFacade dwfFacade, int qtdNotasLocalizadas,
			int qtdNotasAtualizadas, Empresa empresa, BigDecimal codStatusResposta, Timestamp dhResposta,
			int tipoServico) throws Exception {
		String motivo = null;
		// When tipoServico is 3, the download message is used regardless of the counts.
		if (tipoServico == 3) {
			motivo = "Download de documento(s) realizado!";
		} else if (qtdNotasLocalizadas == 0 && qtdNotasAtualizadas == 0) {
			motivo = "Todos os documentos localizados j\u00e1 foram processados anteriormente.";
		}else {
			// With 2 included and 3 updated, the first text's final period becomes " e ", giving
			// "2 documento(s) incluído(s) e 3 documento(s) com statu(s) atualizado(s)." With 0
			// included and 3 updated, only the second sentence appears.
			String msgParcial = "";
			if (qtdNotasLocalizadas > 0)
				msgParcial = String.valueOf(qtdNotasLocalizadas) + " documento(s) inclu\u00eddo(s).";
			if (qtdNotasAtualizadas > 0)
				msgParcial = msgParcial.replace(".", " e ") + String.valueOf(qtdNotasAtualizadas)
						+ " documento(s) com statu(s) atualizado(s).";
			motivo = msgParcial;

		}
		gravarLogMensagens(dwfFacade, empresa.codigo, codStatusResposta, dhResposta, motivo, null);
	}

	/**
	 * Se a lista de chaves for naula, cria-se a lista, valida se ja existe o
	 * elemento na lista, e a adiciona.
	 */
	public static List<String> buildOrAddChavesNfe(String chaveNFe, List<String> chavesNFe) {

		// When null is passed, the caller must use the returned list, because the new list is not
		// visible through the argument.
		if (chavesNFe == null) {
			chavesNFe = new ArrayList<String>();
		}
		if (!chavesNFe.contains(chaveNFe))
			chavesNFe.add(chaveNFe);

		return chavesNFe;
	}

	/*
	 * Valida se a lista existe e possui a chave a ser removida, dentro dela, neste
	 * caso a remove.
	 */
	public static void removeChaveNFeSeExisteNaLista(List<String> chavesNFeParaDownload, String chaveNFeToRemove) {
		if (chavesNFeParaDownload != null && chavesNFeParaDownload.contains(chaveNFeToRemove)) {
			// With a String argument this is remove(Object), which drops only the first equal
			// element; buildOrAddChavesNfe keeps the list free of duplicates, so that is enough.
			chavesNFeParaDownload.remove(chaveNFeToRemove);
		}
	}

	/**
	 * Deletes the company's messages older than the retention window, at most once per day when
	 * the CONFIGURACAOMDE parameter exists. Without that parameter row, the delete runs on every
	 * call and nothing is recorded. Exceptions inside the transaction are printed and swallowed,
	 * and the finally block closes the result set, statement and JDBC session.
	 */
	public static void removerMensagensMDe(final EntityFacade dwfFacade, final BigDecimal codEmp) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					ResultSet rs = null;
					JdbcWrapper jdbc = null;
					NativeSql sqlParam = null;
					EntityFacade dwEntityFacade = EntityFacadeFactory.getDWFFacade();
					try {

						// Cutoff is now shifted back QTD_DIAL_MANTER_MENSAGENS_MDE days, with the
						// time of day kept.
						Timestamp dtRefRemov = new Timestamp(TimeUtils.add(TimeUtils.getNow().getTime(), -QTD_DIAL_MANTER_MENSAGENS_MDE, Calendar.DATE));

						jdbc = dwEntityFacade.getJdbcWrapper();
						sqlParam = new NativeSql(jdbc);
						sqlParam.appendSql("SELECT TEXTO FROM TSIPAR WHERE CHAVE = ? AND CODUSU = 0");
						sqlParam.addParameter(CHAVE_CONFIGURACAO);
						rs = sqlParam.executeQuery();

						// The parameter text is parsed as XML; its root carries the
						// ultimaRemocaoMsgsMDe attribute that throttles removal.
						if (rs.next()) {
							Document doc = XMLUtils.buildDocumentFromString(rs.getString(1));
							Element configuracaoMde = doc.detachRootElement();

							// remove no máximo uma vez por dia
							Timestamp dtUltimaMSgMDe = XMLUtils.getAttributeAsTimestamp(configuracaoMde,
									"ultimaRemocaoMsgsMDe");
							// Compares dates only: a last removal dated yesterday is before
							// today's midnight, so deletion runs; one dated earlier today is not,
							// so it is skipped.
							if (dtUltimaMSgMDe == null
									|| TimeUtils.clearTime(dtUltimaMSgMDe.getTime()) < TimeUtils.getToday()) {
								processaRemocaoMsgsMDe(codEmp, dtRefRemov, jdbc);

								// After deleting, today's date is written back into the XML and
								// the ParametroSistema row keyed by CONFIGURACAOMDE and user 0 is
								// updated, so later calls on the same day skip the delete.
								XMLUtils.setAttibuteValue(configuracaoMde, "ultimaRemocaoMsgsMDe",
										TimeUtils.formataDDMMYYYY(new Timestamp(TimeUtils.getToday())));
								PersistentLocalEntity paramEntity = dwfFacade.findEntityByPrimaryKey("ParametroSistema",
										new Object[] { CHAVE_CONFIGURACAO, BigDecimal.ZERO });
								DynamicVO paramVO = (DynamicVO) paramEntity.getValueObject();
								paramVO.setProperty("TEXTO", XMLUtils.elementToString(configuracaoMde));
								paramEntity.setValueObject((EntityVO) paramVO);
							}
						} else {
							processaRemocaoMsgsMDe(codEmp, dtRefRemov, jdbc);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

					finally {
						JdbcUtils.closeResultSet(rs);
						NativeSql.releaseResources(sqlParam);
						JdbcWrapper.closeSession(jdbc);
					}

				}
			});
		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Deletes with the caller's JdbcWrapper, so it runs in the caller's transaction; only the
	 * statement is released here, and the connection is left to the caller.
	 */
	private static void processaRemocaoMsgsMDe(BigDecimal codEmp, Timestamp dtRefRemov, JdbcWrapper jdbc)
			throws Exception {
		NativeSql dltMsgs = null;
		try {
			dltMsgs = new NativeSql(jdbc);
			dltMsgs.appendSql("DELETE FROM TGFMDEMSGS WHERE CODEMP = :CODEMP AND DHRESP <= :DHRESP");
			dltMsgs.setNamedParameter("CODEMP", codEmp);
			dltMsgs.setNamedParameter("DHRESP", dtRefRemov);
			dltMsgs.executeUpdate();
		} finally {
			NativeSql.releaseResources(dltMsgs);
		}
	}

	/**
	 * Stores each distinct referenced key once per file. It returns without action when the facade
	 * or file number is null or docsRef is empty.
	 */
	public static void inserirDocsReferenciados(EntityFacade dwfEntityFacade, BigDecimal nuArquivo, Element docsRef)
			throws Exception {
		if (dwfEntityFacade == null || nuArquivo == null || StringUtils.isEmpty(docsRef))
			return;

		for (Element chaveElem : docsRef.getChildren()) {
			// Only children named chave or chaveAcesso are used; other children are ignored.
			if (Arrays.asList(new String[] { "chave", "chaveAcesso" }).contains(chaveElem.getName())) {

				String chaveValue = chaveElem.getText();
				// Children with empty text are skipped.
				if (!StringUtils.isNotEmpty(chaveValue))
					continue;

				try {
					// The lookup uses the untrimmed text as CHAVEREF, while the created row stores
					// the trimmed text.
					dwfEntityFacade.findEntityByPrimaryKey("DocReferenciadoPortImportacao",
							new Object[] { nuArquivo, chaveValue });
				} catch (FinderException e) {
					// inclui registro somente se não existir NUARQUIVO + CHAVEREF
					DynamicVO docRefVO = (DynamicVO) dwfEntityFacade
							.getDefaultValueObjectInstance("DocReferenciadoPortImportacao");
					docRefVO.setProperty("NUARQUIVO", nuArquivo);
					docRefVO.setProperty("CHAVEREF", chaveValue.trim());
					// Reached only through FinderException, so an existing NUARQUIVO plus CHAVEREF
					// pair is never inserted twice; other exceptions from the finder propagate.
					dwfEntityFacade.createEntity("DocReferenciadoPortImportacao", (EntityVO) docRefVO);
				}
			}
		}
	}

	/**
	 * The .// paths search all descendants, so each xNome is found at any depth under dest, emit,
	 * transp/transporta and receb. A missing node yields a null column.
	 */
	private static void resolveParceirosDoDocumento(Element xmlDoc, DynamicVO logMdeVO) throws Exception {
		logMdeVO.setProperty("NOMEPARCDEST", getValueFromElement(xmlDoc, ".//dest//xNome"));
		logMdeVO.setProperty("NOMEPARCEMIT", getValueFromElement(xmlDoc, ".//emit//xNome"));
		logMdeVO.setProperty("NOMEPARCTRANSP", getValueFromElement(xmlDoc, ".//transp//transporta//xNome"));
		logMdeVO.setProperty("NOMEPARCREC", getValueFromElement(xmlDoc, ".//receb//xNome"));
	}

	/**
	 * XPath errors are swallowed and give null; found text is trimmed, so "  X " becomes "X".
	 */
	private static String getValueFromElement(Element base, String path) throws Exception {
		String value = null;
		try {
			value = XMLUtils.SimpleXPath.getNodeText(base, path);
		} catch (Exception ignored) {
		}

		return value == null ? value : value.trim();
	}

	/**
	 * Returns true only when both access key and NSU are non-empty and at least one log row
	 * matches both. An event lacking either value is always treated as new.
	 */
	private static boolean nroNSUJaFoiConsultado(EntityFacade dwfFacade, EventoDFe eventoDFe) throws Exception {
		boolean nroNSUJaFoiConsultado = false;
		if (StringUtils.isNotEmpty(eventoDFe.getChaveAcesso()) && StringUtils.isNotEmpty(eventoDFe.getNsu())) {
			FinderWrapper finder = new FinderWrapper("LogRegistrosMDe",
					"this.CHAVEACESSO = ? AND this.NSU = ?");
			finder.setFinderArguments(new Object[] { eventoDFe.getChaveAcesso(), eventoDFe.getNsu() });
			Collection<PersistentLocalEntity> logs = dwfFacade.findByDynamicFinder(finder);
			nroNSUJaFoiConsultado = logs != null && !logs.isEmpty();
		}

		return nroNSUJaFoiConsultado;
	}

}
