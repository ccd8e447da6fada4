/*
 * Holds the shared constants and static helpers for the electronic fiscal document manifestation
 * (MDe) flow: event, consultation and message records written through the entity facade, partner
 * names pulled from document XML, and lists of access keys to download. Event records go to
 * LogRegistrosMDe only when their access key and NSU pair is not logged yet, and user-facing
 * messages go to MensagensMDe in their own transaction. Messages older than 90 days are purged at
 * most once a day, with the last purge date kept as an attribute of the XML configuration stored
 * under CHAVE_CONFIGURACAO. A separate helper dumps the current stack trace to a dated text file
 * and prunes files older than ten days.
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
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.dfe.EventoDFe;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;

import org.jdom.Document;
import org.jdom.Element;

public class MDeUtils {

	/**
	 * Version numbers of the MDe layout kept as plain integers, e.g. 101 and 200.
	 */
	public static class VersaoMDe {
		public static final int VERSAO_101 = 101;
		public static final int VERSAO_200 = 200;
	}

	/**
	 * Root element names of the XML documents returned by the distribution service, used to tell
	 * summaries, full documents and events apart for NF-e and CT-e.
	 */
	public static class SchemaRetornoMDe {
		public static final String RES_NFE 						= "resNFe";
		public static final String PROC_NFE 					= "procNFe";
		public static final String RES_EVENTO 					= "resEvento";
		public static final String PROC_EVENTO_NFE 				= "procEventoNFe";

		public static final String PROC_CTE 					= "procCTe";
		public static final String PROC_EVENTO_CTE 				= "procEventoCTe";
	}

	public static class TipoJobMDe {
		public static final int DOWNLOAD 		= 1;
		public static final int CONSULTA 		= 2;
		public static final int NAO_EH_JOB		= 0;
	}

	public static class TelaOrigemMDe {
		public static final int CONFIGURACAO_MDE 			= 0;
		public static final int PORTAL_IMPORTACAO_XML 		= 1;
		public static final int CENTRAL_NOTAS 				= 2;
	}

	public static class TomadorServico {
		public static final int REMETENTE 	= 0;
		public static final int EXPEDIDOR 	= 1;
		public static final int RECEBEDOR 	= 2;
		public static final int DESTINATARIO = 3;
	}

	public static interface TipoDocumentoFiscal {
		public static final String NFE 		= "N";
		public static final String CTE 		= "C";
		public static final String CTE_OS 	= "O";	
	}

	/**
	 * Single-letter codes stored as the manifestation status of a document.
	 */
	public static class StatusManifestacao {
		public static final String MANIFESTADO 				= "M";
		public static final String DOWNLOAD 				= "D";
		public static final String CONSULTA 				= "C";
		public static final String AGURDANDO_EVENTO 		= "A";
	}

	/**
	 * Processing states of an imported XML record, kept as consecutive integers from 0 to 4.
	 */
	public static interface StatusIXN {
		public static final int PENDENTE 				= 0;
		public static final int CANCELADO 				= 1;
		public static final int IMPORTADO 				= 2;
		public static final int INVALIDO 				= 3;
		public static final int COM_DIVERGENCIA 		= 4;

	}

	public static interface ExportationTypeDocs {
		public static final String XML_PDF = "1";
		public static final String XML = "2";
		public static final String PDF = "3";
	}

	/**
	 * Status codes returned for NF-e; CT-e uses a different denial code, so the two interfaces
	 * must not be mixed.
	 */
	public static interface cStatNFe {
		public static final String AUTORIZADO_USO = "100";
		public static final String USO_DENEGADO = "110";
		public static final String CANCELAMENTO_HOMOLOGADO = "101";
	}

	public static interface cStatCTe {
		public static final String AUTORIZADO_USO = "100";
		public static final String USO_DENEGADO = "301";
	}

	public static interface TipoDocConsulta {
		public static final int NFE_AND_CTE = 1;
		public static final int NFE 		= 2;
		public static final int CTE 		= 3;
	}

	public static interface TipoEspecificoCTe {
		public static final int NORMAL 				 = 0;
		public static final int COMPLEMENTO_VALORES  = 1;
		public static final int ANULACAO		     = 2;
		public static final int SUBSTITUTO			 = 3;
	}

	public static class SituacaoCTe {

		public static final String USO_AUTORIZADO = "A";
		public static final String CTE_CANCELADO = "C";
		public static final String USO_EPEC = "E";
		public static final String USO_DENEGADO = "D";
	}


	/**
	 * NF-e situation codes are numeric strings, while SituacaoCTe uses letters, so the value
	 * written depends on the document type.
	 */
	public static class SituacaoNFe {

		public static final String CANCELADA = "3";
		public static final String USO_DENEGADO = "2";
		public static final String USO_AUTORIZADO = "1";
	}

	/**
	 * Classe que define os tipo de operações para manifestação DFe
	 */
	public static class TipoOperacaoMDe {

		public static final String CONFIRMACAO_OPERACAO 		= "210200";
		public static final String CIENCIA_OPERACAO 			= "210210";
		public static final String DESCONHECIMENTO_OPERACAO 	= "210220";
		public static final String OPERACAO_NAO_REALIZADA 		= "210240";
		public static final String EVENTO_CANCELAMENTO 			= "110111";
		public static final String EVENTO_EPEC 					= "110113";
		public static final String EVENTO_CARTA_CORRECAO 		= "110110";
		public static final String PREST_SERVICO_DESACORDO_CTE  = "5";

		/**
		 * Maps an event type code to a readable description; only the four manifestation events
		 * are present, so getDescricao returns null for cancellation, EPEC or correction letter
		 * codes.
		 */
		private static Map<String, String> DESRICAO_OPERACAO = new HashMap<String, String>();
		/**
		 * Maps an operation to a short numeric code, e.g. CONFIRMACAO_OPERACAO "210200" gives "1"
		 * and CIENCIA_OPERACAO "210210" gives "4"; it also accepts the MANIFESTADO status "M" and
		 * the CT-e disagreement code "5" as keys.
		 */
		private static Map<String, String> CODIGO_POR_OPERACAO = new HashMap<String, String>();


		static {
			DESRICAO_OPERACAO.put(CONFIRMACAO_OPERACAO, 		"Confirmacao da Operacao");
			DESRICAO_OPERACAO.put(CIENCIA_OPERACAO, 			"Ciencia da Operacao");
			DESRICAO_OPERACAO.put(DESCONHECIMENTO_OPERACAO, 	"Desconhecimento da Operacao");
			DESRICAO_OPERACAO.put(OPERACAO_NAO_REALIZADA, 		"Operacao nao Realizada");

			CODIGO_POR_OPERACAO.put(CONFIRMACAO_OPERACAO, 		"1");
			CODIGO_POR_OPERACAO.put(DESCONHECIMENTO_OPERACAO, 	"2");
			CODIGO_POR_OPERACAO.put(OPERACAO_NAO_REALIZADA, 	"3");
			CODIGO_POR_OPERACAO.put(CIENCIA_OPERACAO, 			"4");
			CODIGO_POR_OPERACAO.put(StatusManifestacao.MANIFESTADO,"5");
			CODIGO_POR_OPERACAO.put(PREST_SERVICO_DESACORDO_CTE,"7");
		}

		/**
		 * Named null passed where a manifestation carries no justification.
		 */
		public static final String NAO_TEM_JUSTIFICATIVA 		= null;

		public static String getDescricao(String tipo) {
			return DESRICAO_OPERACAO.get(tipo);
		}

		public static String getCodigo(String tipo) {
			return CODIGO_POR_OPERACAO.get(tipo);
		}
	}

	public static class TipoModeloDocumento {
		public static final String NFE = "modeloDanfe";
		public static final String CTE = "modeloDacte";
	}

	/**
	 * Days a MensagensMDe row is kept before removerMensagensMDe deletes it.
	 */
	private static final int QTD_DIAL_MANTER_MENSAGENS_MDE = 90;

	/**
	 * Folder under the repository base folder where gravarLogEmArquivo writes its stack trace
	 * files.
	 */
	private static final String LOG_PATH = "MDe/logs";

	/**
	 * Parses the ISO-like date and time found in the XML without a time zone part, e.g.
	 * "2020-01-31T14:05:09".
	 */
	public static final SimpleDateFormat yyyymmddThhmmss = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * Key of the TSIPAR row, with CODUSU 0, that holds the MDe configuration XML.
	 */
	public static final String CHAVE_CONFIGURACAO = "CONFIGURACAOMDE";

	public static final int MAX_DE_EVENTO_PARA_CIENCIA      = 20;
	public static final int PROCESSO_MDE_1_00 = 0;
	public static final String AMBIENTE_NACIONAL = "998";

	public static Timestamp getDataHoraTimestamp(final Element source, final String location) {
		return getTimestamp(source, location, yyyymmddThhmmss);
	}

	/**
	 * Reads the text of the child at location and parses it with the given format; a missing child
	 * or text that does not parse both yield null, since the parse exception is swallowed.
	 */
	public static Timestamp getTimestamp(final Element source, final String location, final SimpleDateFormat simpleDateFormat) {
		String content = XMLUtils.getContentChildAsString(source, location);
		Timestamp dataHora = null;
		if (content != null) {
			try {
				dataHora = new Timestamp(simpleDateFormat.parse(content).getTime());
			} catch (Exception e) {}
		}
		return dataHora;
	}

	/**
	 * Writes one LogRegistrosMDe row from an event, unless a row with the same access key and NSU
	 * already exists, which makes repeated downloads of the same NSU idempotent.
	 */
	public static void gravarEvento(final EntityFacade dwfFacade, final EventoDFe eventoDFe) throws Exception {

		if(nroNSUJaFoiConsultado(dwfFacade, eventoDFe)){
			return;
		}

		DynamicVO logMdeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("LogRegistrosMDe");

		logMdeVO.setProperty("CHAVEACESSO", eventoDFe.getChaveAcesso());
		logMdeVO.setProperty("SITUACAOMDE", eventoDFe.getSituacaoMDe());
		logMdeVO.setProperty("NSU", eventoDFe.getNsu());
		logMdeVO.setProperty("DESCREVENTO", eventoDFe.getDescrEvento());
		logMdeVO.setProperty("CODEMP", eventoDFe.getCodEmp());
		logMdeVO.setProperty("DHEVENTO", eventoDFe.getDhEvento());
		logMdeVO.setProperty("EMISSTERC", eventoDFe.getEmissTerc() ? "S" : "N");

		String infCompl = eventoDFe.getInfComplementar();
		// Cuts the complementary information to 256 characters, e.g. a 300 character text keeps
		// its first 256.
		if (infCompl != null && StringUtils.trim(infCompl).length() > 256) {
			infCompl = infCompl.substring(0, 256);
		}

		logMdeVO.setProperty("INFCOMPL", infCompl);
		logMdeVO.setProperty("NUMPROTOC", eventoDFe.getNumProtocolo());
		logMdeVO.setProperty("SEQEVENTO", eventoDFe.getSeqEvento());
		logMdeVO.setProperty("STATUS", eventoDFe.getStatus());
		logMdeVO.setProperty("TPAMB", eventoDFe.getTipoAmbiente());
		logMdeVO.setProperty("TPDOC", eventoDFe.getTipoDocumento());
		// The event type code arrives as a string, e.g. "210210", and is stored as the number
		// 210210; a null type stays null.
		logMdeVO.setProperty("TPEVENTO", eventoDFe.getTipoEvento() != null ? new BigDecimal(eventoDFe.getTipoEvento()) : null);
		// The event XML is serialized and stored as a character array for the large text column.
		logMdeVO.setProperty("XMLEVENTO", XMLUtils.elementToString(eventoDFe.getXmlEvento()).toCharArray());
		logMdeVO.setProperty("JUSTIFICATIVA", eventoDFe.getJustificativaManifestacao());

		// The situation goes to a different column per document type, so an NF-e never fills
		// SITUACAOCTE and a CT-e never fills SITUACAONFE.
		if(eventoDFe.isNFe())
			logMdeVO.setProperty("SITUACAONFE", eventoDFe.getSituacao());
		else 
			logMdeVO.setProperty("SITUACAOCTE", eventoDFe.getSituacao());

		// Partner names are set only when present, leaving the defaults of the new value object
		// otherwise.
		if(eventoDFe.getNomeTransportadora() != null) logMdeVO.setProperty("NOMEPARCTRANSP", eventoDFe.getNomeTransportadora());
		if(eventoDFe.getNomeDestinatario() != null) logMdeVO.setProperty("NOMEPARCDEST", eventoDFe.getNomeDestinatario());
		if(eventoDFe.getNomeEmitente() != null) logMdeVO.setProperty("NOMEPARCEMIT", eventoDFe.getNomeEmitente());
		if(eventoDFe.getNomeRecebedor() != null) logMdeVO.setProperty("NOMEPARCREC", eventoDFe.getNomeRecebedor());

		dwfFacade.createEntity("LogRegistrosMDe", (EntityVO) logMdeVO);
	}

	/**
	 * Registra a consulta de um documento pelo NSU.
	 */
	public static void gravarConsulta(final EntityFacade dwfFacade, final String NSU, final String chaveDoc) throws Exception {
		// Loads the consultation row for this NSU if one exists, otherwise starts from a fresh
		// default instance; the NSU is the primary key.
		DynamicVO consultaVO = null;

		try {
			PersistentLocalEntity pleConsulta = dwfFacade.findEntityByPrimaryKey("ManifestoConsultaDocumento", new Object[]{NSU});
			consultaVO = (DynamicVO) pleConsulta.getValueObject();
		} catch (FinderException e) {
			consultaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ManifestoConsultaDocumento");
		}

		consultaVO.setProperty("NSU", NSU);
		consultaVO.setProperty("CHAVEACESSO", chaveDoc);
		// Stamps the consultation with the current time and the logged-in user, so the row
		// reflects the latest lookup.
		consultaVO.setProperty("DTCONSULTA", TimeUtils.getNow());
		consultaVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());

		dwfFacade.createEntity("ManifestoConsultaDocumento", (EntityVO) consultaVO);

	}

	public static void gravarLogRegistros(EntityFacade dwfFacade, DynamicVO importacaoVO, String status) throws Exception {
		gravarLogRegistros(dwfFacade, importacaoVO, status, null);
	}
	
	/**
	 * Records a status change for an imported document, copying its key and situations; when the
	 * document XML is given, the partner names are also read from it.
	 */
	public static void gravarLogRegistros(EntityFacade dwfFacade, DynamicVO importacaoVO, String status, Element xmlDoc) throws Exception {
		DynamicVO logMdeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("LogRegistrosMDe");

		logMdeVO.setProperty("CHAVEACESSO", importacaoVO.asString("CHAVEACESSO"));
		logMdeVO.setProperty("SITUACAOMDE", importacaoVO.asString("SITUACAOMDE"));
		logMdeVO.setProperty("SITUACAONFE", importacaoVO.asString("SITUACAONFE"));
		logMdeVO.setProperty("STATUS", status);
		
		if(xmlDoc != null)
			resolveParceirosDoDocumento(xmlDoc, logMdeVO);

		dwfFacade.createEntity("LogRegistrosMDe", (EntityVO) logMdeVO);
	}

	/**
	 * Same log record built from a transporter email receipt, where the access key comes from
	 * CHAVEDOC and no MDe situation is copied.
	 */
	public static void gravarLogRegistrosConsultaTransportadora(EntityFacade dwfFacade, DynamicVO emailReciverVO, String status) throws Exception {
		DynamicVO logMdeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("LogRegistrosMDe");

		logMdeVO.setProperty("CHAVEACESSO", emailReciverVO.asString("CHAVEDOC"));
		logMdeVO.setProperty("SITUACAONFE", emailReciverVO.asString("SITUACAONFE"));
		logMdeVO.setProperty("STATUS", status);

		dwfFacade.createEntity("LogRegistrosMDe", (EntityVO) logMdeVO);
	}

	/**
	 * Stores a processing message in its own session and transaction; any failure is printed and
	 * swallowed, so callers never see an exception from this method.
	 */
	public static void gravarLogMensagens(final EntityFacade dwfFacade, final BigDecimal codEmp, final BigDecimal statusResposta, final Timestamp dhResposta, final String motivoResp, final String chaveNFe) throws Exception {

		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {
					DynamicVO logMdeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("MensagensMDe");

					logMdeVO.setProperty("CODEMP", codEmp);
					logMdeVO.setProperty("STATUSRESP", statusResposta);
					logMdeVO.setProperty("MOTIVORESP", motivoResp);

					// Falls back to the current time when no response time is given, then drops
					// milliseconds so the stored time has whole seconds.
					Timestamp dhResp = dhResposta == null ? TimeUtils.getNow() : dhResposta;
					dhResp = TimeUtils.clearFields(dhResp, new int[] { Calendar.MILLISECOND });
					logMdeVO.setProperty("DHRESP", dhResp);
					logMdeVO.setProperty("CHAVEACESSO", chaveNFe);

					try {
						dwfFacade.createEntity("MensagensMDe", (EntityVO) logMdeVO);
					} catch (Exception e) {
						// Mesma empresa e data/hora ja registradas: grava com a proxima sequencia
						BigDecimal sequencia = NativeSql.getBigDecimal("MAX(SEQUENCIA)", "TGFMDEMSGS", "CODEMP = ? AND DHRESP = ?", new Object[] { codEmp, dhResp });
						// Next sequence for that company and second: with an existing maximum of 2
						// the new row gets 3, and with none found zero plus one gives 1.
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
	 * Builds the summary message for a run and logs it for the company; a service type of 3 always
	 * reports a download, regardless of the counts.
	 */
	public static void verificaMensagensProcessamento(EntityFacade dwfFacade, int qtdNotasLocalizadas, int qtdNotasAtualizadas, final Empresa empresa, final BigDecimal codStatusResposta, final Timestamp dhResposta, int tipoServico) throws Exception {
		String motivo = null;

		if (tipoServico == 3) {
			motivo = "Download de documento(s) realizado!";
		} else {
			// Both counts at zero means every document found had been processed before.
			if (qtdNotasLocalizadas == 0 && qtdNotasAtualizadas == 0) {
				motivo = "Todos os documentos localizados já foram" + " processados anteriormente.";
			} else {
				String msgParcial = "";

				if (qtdNotasLocalizadas > 0) {
					msgParcial = String.valueOf(qtdNotasLocalizadas) + " documento(s) incluído(s).";
				}

				if (qtdNotasAtualizadas > 0) {
					// Joins both parts by turning the period into " e ": with 3 included and 2
					// updated the result is "3 documento(s) incluído(s) e 2 documento(s) com
					// statu(s) atualizado(s).", and with 0 included only the updated sentence
					// remains.
					msgParcial = msgParcial.replace(".", " e ") + String.valueOf(qtdNotasAtualizadas) + " documento(s) com statu(s) atualizado(s).";
				}

				motivo = msgParcial;
			}
		}

		gravarLogMensagens(dwfFacade, empresa.codigo, codStatusResposta, dhResposta, motivo, null);
	}

	/**
	 * Writes the current thread stack trace, tagged with the company code, to a new text file
	 * named after the current time; errors are printed to the console and never thrown.
	 */
	public static void gravarLogEmArquivo(BigDecimal codemp) {

		FileWriter writer = null;
		try {
			File logFolder = new File(SWRepositoryUtils.getBaseFolder(), LOG_PATH);
			if (logFolder.exists()) {
				// Remove logs com mais de 10 dias
				GregorianCalendar cal = new GregorianCalendar();
				// Cutoff ten days before now; files whose last modification is older are deleted
				// before the new file is written.
				cal.add(Calendar.DAY_OF_MONTH, -10);

				for (File f : logFolder.listFiles()) {
					if (f.lastModified() < cal.getTime().getTime()) {
						f.delete();
					}
				}
			} else {
				logFolder.mkdirs();
			}

			// The file name uses spaces instead of colons, e.g. "31-01-2020 14 05 09.txt", since
			// colons are not allowed in file names on every system.
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH mm ss");
			String fileName = sdf.format(TimeUtils.getNow()) + ".txt";
			writer = new FileWriter(new File(logFolder, fileName));

			writer.append("\r\n[ MDe Log ]" + "[CODEMP = " + codemp + " ] - Gerado " + sdf.format(TimeUtils.getNow()) + " :\n");
			StackTraceElement[] ste = Thread.currentThread().getStackTrace();
			for (int i = 0; i < ste.length; i++) {
				String s = ste[i].toString();
				writer.append(s).append("\n");
			}

		} catch (Exception e) {
			System.out.println("Impossível guardar log em arquivo. Veja o erro: ");
			e.printStackTrace();
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Creates the list when null and appends the key only if absent, so the list keeps insertion
	 * order without duplicates; callers must keep the returned list because a new one may be
	 * created.
	 */
	public static List<String> buildOrAddChavesNfe(String chaveNFe, List<String> chavesNFe) {

		if (chavesNFe == null) {
			chavesNFe = new ArrayList<String>();
		}

		if (!chavesNFe.contains(chaveNFe)) {
			chavesNFe.add(chaveNFe);
		}

		return chavesNFe;
	}

	/**
	 * Tolerates a null list and a key that is not present, doing nothing in both cases.
	 */
	public static void removeChaveNFeSeExisteNaLista(List<String> chavesNFeParaDownload, String chaveNFeToRemove) {
		if (chavesNFeParaDownload != null && chavesNFeParaDownload.contains(chaveNFeToRemove)) {
			chavesNFeParaDownload.remove(chaveNFeToRemove);
		}
	}

	/**
	 * Purges messages of the company older than QTD_DIAL_MANTER_MENSAGENS_MDE days inside a new
	 * transaction; errors inside are printed and not rethrown.
	 */
	public static void removerMensagensMDe(final EntityFacade dwfFacade, final BigDecimal codEmp) throws Exception {

		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {
					ResultSet rs = null;
					JdbcWrapper jdbc = null;
					NativeSql sqlParam = null;
					EntityFacade dwEntityFacade = EntityFacadeFactory.getDWFFacade();

					try {
						// Reference date 90 days before now; rows with DHRESP on or before it are
						// deleted.
						Timestamp dtRefRemov = new Timestamp(TimeUtils.add(TimeUtils.getNow().getTime(), -QTD_DIAL_MANTER_MENSAGENS_MDE, Calendar.DAY_OF_MONTH));
						jdbc = dwEntityFacade.getJdbcWrapper();
						sqlParam = new NativeSql(jdbc);
						sqlParam.appendSql("SELECT TEXTO FROM TSIPAR WHERE CHAVE = ? AND CODUSU = 0");
						sqlParam.addParameter(CHAVE_CONFIGURACAO);
						rs = sqlParam.executeQuery();

						if (rs.next()) {
							Document doc = XMLUtils.buildDocumentFromString(rs.getString(1));
							Element configuracaoMde = doc.detachRootElement();
							Timestamp dtUltimaMSgMDe = XMLUtils.getAttributeAsTimestamp(configuracaoMde, "ultimaRemocaoMsgsMDe");
							// Remove no maximo uma vez por dia
							if (dtUltimaMSgMDe == null || TimeUtils.clearTime(dtUltimaMSgMDe.getTime()) < TimeUtils.getToday()) {
								processaRemocaoMsgsMDe(codEmp, dtRefRemov, jdbc);
								// Saves today's date back into the configuration XML and persists
								// it to the ParametroSistema row keyed by the configuration key
								// and user zero, so the next call the same day does nothing.
								XMLUtils.setAttibuteValue(configuracaoMde, "ultimaRemocaoMsgsMDe", TimeUtils.formataDDMMYYYY(new Timestamp(TimeUtils.getToday())));
								PersistentLocalEntity paramEntity = dwfFacade.findEntityByPrimaryKey("ParametroSistema", new Object[] { CHAVE_CONFIGURACAO, BigDecimal.ZERO });
								DynamicVO paramVO = (DynamicVO) paramEntity.getValueObject();
								paramVO.setProperty("TEXTO", XMLUtils.elementToString(configuracaoMde));
								paramEntity.setValueObject((EntityVO) paramVO);
							}
						} else {
							// Without a configuration row there is nowhere to record the purge
							// date, so the purge runs on every call.
							processaRemocaoMsgsMDe(codEmp, dtRefRemov, jdbc);

						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Result set, statement and JDBC session are released in this order
						// whether the query succeeded or not.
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
	 * Deletes by company and cutoff date using the caller's JDBC session, which the caller remains
	 * responsible for closing.
	 */
	private static void processaRemocaoMsgsMDe(final BigDecimal codEmp, Timestamp dtRefRemov, JdbcWrapper jdbc) throws Exception {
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
	 * Registers the access keys referenced by an imported file; nothing happens when the facade or
	 * file number is null or the element is empty.
	 */
	public static void inserirDocsReferenciados(EntityFacade dwfEntityFacade, BigDecimal nuArquivo, Element docsRef) throws Exception {
		if (dwfEntityFacade == null || nuArquivo == null || StringUtils.isEmpty(docsRef)) {
			return;
		}

		for (Element chaveElem : (List<Element>) docsRef.getChildren()) {
			// Only children named "chave" or "chaveAcesso" are read; other children are ignored.
			if (Arrays.asList(new String[] { "chave", "chaveAcesso" }).contains(chaveElem.getName())) {
				String chaveValue = chaveElem.getText();
				if (StringUtils.isNotEmpty(chaveValue)) {
					try {
						// An existing row for this file and key ends the lookup; only the
						// FinderException path creates one, so each pair is inserted at most once.
						dwfEntityFacade.findEntityByPrimaryKey("DocReferenciadoPortImportacao", new Object[] { nuArquivo, chaveValue });
					} catch (FinderException e) {
						DynamicVO docRefVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("DocReferenciadoPortImportacao");
						docRefVO.setProperty("NUARQUIVO", nuArquivo);
						docRefVO.setProperty("CHAVEREF", chaveValue.trim());
						dwfEntityFacade.createEntity("DocReferenciadoPortImportacao", (EntityVO) docRefVO);
					}
				}
			}
		}
	}

	/**
	 * Fills destination, issuer, transporter and receiver names from descendant paths of the
	 * document XML; a path with no match leaves null in that column.
	 */
	private static void resolveParceirosDoDocumento(Element xmlDoc, DynamicVO logMdeVO) throws Exception {
		logMdeVO.setProperty("NOMEPARCDEST", getValueFromElement(xmlDoc, ".//dest//xNome"));
		logMdeVO.setProperty("NOMEPARCEMIT", getValueFromElement(xmlDoc, ".//emit//xNome"));
		logMdeVO.setProperty("NOMEPARCTRANSP", getValueFromElement(xmlDoc, ".//transp//transporta//xNome"));
		logMdeVO.setProperty("NOMEPARCREC", getValueFromElement(xmlDoc, ".//receb//xNome"));
	}

	/**
	 * Returns the trimmed text at the path, or null when nothing matches or the XPath lookup
	 * fails, since its exception is swallowed.
	 */
	private static String getValueFromElement(Element base, String path) throws Exception {
		String value = null;
		try {
			value = XMLUtils.SimpleXPath.getNodeText(base, path);
		} catch (Exception e) {}
		return value == null ? value : value.trim();
	}

	/**
	 * True only when both the access key and the NSU are filled and at least one LogRegistrosMDe
	 * row has that exact pair; if either is empty the answer is false and the event is always
	 * logged.
	 */
	private static boolean nroNSUJaFoiConsultado(EntityFacade dwfFacade, EventoDFe eventoDFe) throws Exception{

		boolean nroNSUJaFoiConsultado = false;

		if(StringUtils.isNotEmpty(eventoDFe.getChaveAcesso()) && StringUtils.isNotEmpty(eventoDFe.getNsu())){

			FinderWrapper finder = new FinderWrapper("LogRegistrosMDe", "this.CHAVEACESSO = ? AND this.NSU = ?");
			finder.setFinderArguments(new Object[]{eventoDFe.getChaveAcesso(), eventoDFe.getNsu()});

			Collection<PersistentLocalEntity> logs = dwfFacade.findByDynamicFinder(finder);

			nroNSUJaFoiConsultado = logs != null && !logs.isEmpty();
		}

		return nroNSUJaFoiConsultado;
	}
}
