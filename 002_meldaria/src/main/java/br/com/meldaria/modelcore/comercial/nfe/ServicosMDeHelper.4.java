package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.dfe.EventoDFe;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.util.Constants;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;

import org.jdom.Document;
import org.jdom.Element;

public class ServicosMDeHelper {

	private EntityFacade dwfFacade;
	private Map<String, String> param;
	private Element config;
	private Empresa empresa;
	private BigDecimal codUsuario = BigDecimal.ZERO;
	private BigDecimal ultimoNSU = BigDecimal.ZERO;
	private BigDecimal nsuFaltante;
	private int tempoEntreExec;
	private int qtdConsultasUltNSU = 0;
	private int qtdNotasLocalizadas = 0;
	private int qtdNotasAtualizadas = 0;
	private int tipoServico = 0;
	private long ONE_MINUTE = 1;
	private boolean temLicencaPortalImpXml = false;
	private boolean retornoZipVazio = false;
	private String chaveNFe;
	private Timestamp startConsultaUltNSU;
	private List<String> chavesNFeParaDownload = new ArrayList<String>();
	private int tipoJob;
	private MsgRetornoServico msgRetornoServico;
	private int telaOrigemMDe;
	
	private BigDecimal ultimoNSUCTe = BigDecimal.ZERO;
	private BigDecimal nsuCTeFaltante;
	private String tipoConsulta = "N";
	
	private void processaChavesParaDownload() throws Exception {
		mensageDebug("Início processaChavesParaDownload");

		if (!chavesNFeParaDownload.isEmpty()) {
			if (tipoJob == 2) {
				// For job type 2 this waits 30 s before the first download. Each download also
				// sleeps tempoEntreExec milliseconds.
				Thread.sleep(30000);
			}

			for (String chaveNFe : chavesNFeParaDownload) {
				downloadXMLNFeDFe(chaveNFe);
			}

			// Cleared only after every download returns. If one download throws, all keys stay
			// queued, including those already downloaded.
			chavesNFeParaDownload.clear();

		}

		mensageDebug("Fim processaChavesParaDownload");
	}
	
	/**
	 * Builds a message only for a screen-originated request (telaOrigemMDe 1) during an XML
	 * download (tipoServico 3). Otherwise any earlier msgRetornoServico is kept.
	 */
	private void buildMsgRetornoDownload(final BigDecimal codStatusResposta, final String motivoResp) {
		// Mensagem de retorno só é montada para o download de XML solicitado pela tela
		if (telaOrigemMDe == 1 && tipoServico == 3) {
			msgRetornoServico = new MsgRetornoServico();

			msgRetornoServico.chaveNFe = chaveNFe;
			msgRetornoServico.codEmp = empresa.codigo;
			msgRetornoServico.codStatus = codStatusResposta;
			msgRetornoServico.tipoServico = tipoServico;
			
			if (retornoZipVazio) {
				msgRetornoServico.append("Embora tenha retornado com sucesso, não possui xml na consulta! Aguarde e realize o download novamente");
			}
			
			if (StringUtils.isNotEmpty(motivoResp)) {
				// The "Motivo: " prefix is stripped, and the text follows the empty-zip warning
				// with no separator.
				msgRetornoServico.append(StringUtils.replaceString(motivoResp, "Motivo: ", ""));
			}
		}
	}
	
	private void adicionarNSUFaltante(final String nsu, final int qtdDiasConsNSUFaltante) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {

				public void doWithTx() throws Exception {
					DynamicVO nsuFaltanteVO = null;
					Timestamp dhInclusao = TimeUtils.getNow();
					// The limit is the inclusion time plus qtdDiasConsNSUFaltante days, e.g. 10
					// days after now for a value of 10.
					Timestamp dhLimConsulta = new Timestamp(TimeUtils.add(dhInclusao.getTime(), qtdDiasConsNSUFaltante, Calendar.DAY_OF_MONTH));
					// Any tipoConsulta other than "N" is stored as "C".
					String tipo = "N".equals(tipoConsulta) ? "N" : "C";
					
					try {
						// The key is (NSU, tipo). An NSU already recorded keeps its original
						// inclusion date and limit; only a new one is created.
						nsuFaltanteVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("NSUFaltante", new Object[] { nsu, tipo });

					} catch (FinderException e) {
						nsuFaltanteVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("NSUFaltante");
						nsuFaltanteVO.setProperty("NSU", nsu);
						nsuFaltanteVO.setProperty("DHINC", dhInclusao);
						nsuFaltanteVO.setProperty("DHLIMCONSULTA", dhLimConsulta);
						nsuFaltanteVO.setProperty("LOCALIZADO", "N");
						nsuFaltanteVO.setProperty("CODUSU", codUsuario);
						nsuFaltanteVO.setProperty("TIPO", tipo);
						nsuFaltanteVO.setProperty("CODEMP", empresa.codigo);
						dwfFacade.createEntity("NSUFaltante", (EntityVO) nsuFaltanteVO);
					}
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	private void atualizarNSUFaltante() throws Exception {

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {

				public void doWithTx() throws Exception {
					// A missing gap row is ignored. A found one is marked as located and its limit
					// moved to now.
					try {
						PersistentLocalEntity nsuFaltanteEntity = null;
						if ("N".equals(tipoConsulta)) {
							nsuFaltanteEntity = dwfFacade.findEntityByPrimaryKey("NSUFaltante", new Object[] { nsuFaltante.toString(), "N" });
						} else {
							nsuFaltanteEntity = dwfFacade.findEntityByPrimaryKey("NSUFaltante", new Object[] { nsuCTeFaltante.toString(), "C" });
						}
						DynamicVO nsuFaltanteVO = (DynamicVO) nsuFaltanteEntity.getValueObject();
						nsuFaltanteVO.setProperty("LOCALIZADO", "S");
						nsuFaltanteVO.setProperty("DHLIMCONSULTA", TimeUtils.getNow());
						nsuFaltanteEntity.setValueObject((EntityVO) nsuFaltanteVO);
					} catch (FinderException e) {
					}
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	private void atualizarUltimoNSUEmpresa() throws Exception {
		mensageDebug("Inicio atualizarUltimoNSUEmpresa");

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {

				public void doWithTx() throws Exception {
					try {
						PersistentLocalEntity confDfeEntity = dwfFacade.findEntityByPrimaryKey("ConfiguracaoDFe",
								new Object[] { empresa.codigo });

						DynamicVO confDfeVO = (DynamicVO) confDfeEntity.getValueObject();
						// Only the column for the current query type is written. The other type's
						// last NSU stays as it was.
						if ("N".equals(tipoConsulta)) { 
							confDfeVO.setProperty("ULTNSU", ultimoNSU.toString());
						} else {
							confDfeVO.setProperty("ULTNSUCTE", ultimoNSUCTe.toString());
						}
						confDfeEntity.setValueObject((EntityVO) confDfeVO);
					} catch (FinderException ignored) {

						// With no configuration row for the company, one is created holding only
						// CODEMP and this NSU.
						DynamicVO confDfeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ConfiguracaoDFe");
						confDfeVO.setProperty("CODEMP", empresa.codigo);

						if ("N".equals(tipoConsulta)) { 
							confDfeVO.setProperty("ULTNSU", ultimoNSU.toString());
						} else {
							confDfeVO.setProperty("ULTNSUCTE", ultimoNSUCTe.toString());
						}
						dwfFacade.createEntity("ConfiguracaoDFe", (EntityVO) confDfeVO);

						// A failure while logging the debug text is swallowed so it cannot roll
						// back the row just created.
						try {
							mensageDebug(ignored.getMessage());
						} catch (Exception ignored2) {
						}
					}
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
		mensageDebug("Fim atualizarUltimoNSUEmpresa");
	}

	/**
	 * Returns true when another query should follow (indCont 1 with a new NSU, or a repeat still
	 * within the retry limit). Returns false to stop.
	 */
	public boolean buscarMDe() throws Exception {
		mensageDebug("Início buscarMDe");
		boolean result = false;

		Element consNFeDestEl = new Element("consNFeDest");
		XMLUtils.setAttibuteValue(consNFeDestEl, "versao", "1.01");
		XMLUtils.addContentElement(consNFeDestEl, "tpAmb", empresa.ambiente);
		XMLUtils.addContentElement(consNFeDestEl, "xServ", "CONSULTAR NFE DEST");
		XMLUtils.addContentElement(consNFeDestEl, "CNPJ", empresa.cgc);
		XMLUtils.addContentElement(consNFeDestEl, "indNFe", "0");
		XMLUtils.addContentElement(consNFeDestEl, "indEmi", "0");
		XMLUtils.addContentElement(consNFeDestEl, "ultNSU", ultimoNSU.toString());

		// The namespace is set only for the request. It is removed from the response so children
		// can be read by plain names.
		XMLUtils.setNamespaceRecursively(consNFeDestEl, Constants.NAMESPACE);
		NFeServiceReturn serviceReturn = SanNFe.validatorVersion().nfeConsultaDest(new Document(consNFeDestEl), param);

		Element xmlRetorno = serviceReturn.getElement();

		XMLUtils.setNamespaceRecursively(xmlRetorno, null);
		BigDecimal codStatusResposta = XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "cStat");
		Timestamp dhResposta = getDataHoraTimestamp(xmlRetorno, "dhResp");
		String motivoResp = "Consulta: " + XMLUtils.getContentChildAsString(xmlRetorno, "xMotivo");
		BigDecimal indicadorContinuacao = BigDecimal.ZERO;

		switch (codStatusResposta.intValue()) {

		case 137:
			indicadorContinuacao = XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "indCont");

			if (BigDecimal.ONE.equals(indicadorContinuacao)) {
				BigDecimal currentNSU = XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "ultNSU");

				/*
				 * O mesmo NSU pode retornar repetido; a consulta só é encerrada após mais de uma
				 * tentativa e pelo menos um minuto desde o início da consulta desse NSU.
				 */
				if (ultimoNSU.compareTo(currentNSU) != 0) {
					startConsultaUltNSU = TimeUtils.getNow();
					qtdConsultasUltNSU = 0;
					ultimoNSU = currentNSU;
					result = true;
				} else if (qtdConsultasUltNSU > 1 && TimeUtils.getDifferenceInMinutes(startConsultaUltNSU, TimeUtils.getNow()) >= ONE_MINUTE) {
					// Processing messages are written only when this run located or updated at
					// least one note.
					if (qtdNotasLocalizadas != 0 || qtdNotasAtualizadas != 0) {
						verificaMensagensProcessamento(codStatusResposta, dhResposta);
					}
					String motivo = motivoResp + " - A SEFAZ retornou o mesmo NSU em várias tentativas.";
					MDeUtils.gravarLogMensagens(dwfFacade, empresa.codigo, codStatusResposta, dhResposta, motivo, null);
				} else {
					// Counts this repeat and asks the caller for one more query with the same
					// ultimoNSU.
					++qtdConsultasUltNSU;
					result = true;
				}
			} else if (config != null && XMLUtils.getAttributeAsBoolean(config, "logConsulta")) {
				if (qtdNotasLocalizadas != 0 || qtdNotasAtualizadas != 0) {
					verificaMensagensProcessamento(codStatusResposta, dhResposta);
				}
				MDeUtils.gravarLogMensagens(dwfFacade, empresa.codigo, codStatusResposta, dhResposta, motivoResp, null);
			}
			break;
		case 138:

			indicadorContinuacao = XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "indCont");

			for (Element retorno : XMLUtils.SimpleXPath.selectNodes(xmlRetorno, "//ret")) {
				for (Element resumoNota : XMLUtils.SimpleXPath.selectNodes(retorno, "//resNFe")) {
					String chaveNfe = XMLUtils.getContentChildAsString(resumoNota, "chNFe");
					String codSituacaoNota = XMLUtils.getContentChildAsString(resumoNota, "cSitNFe");
					String situacaoMDe = XMLUtils.getContentChildAsString(resumoNota, "cSitConf");

					BigDecimal valorNota = XMLUtils.getContentChildAsBigDecimal(resumoNota, "vNF");
					// Characters 26 to 34 of the 44-digit access key hold the 9-digit note number.
					// A key shorter than 34 characters throws here.
					BigDecimal numeroNota = BigDecimalUtil.valueOf(chaveNfe.substring(25, 34));
					String dhEmissao = XMLUtils.getContentChildAsString(resumoNota, "dEmi");

					Collection<PersistentLocalEntity> importacoes = dwfFacade.findByDynamicFinder(new FinderWrapper(
							"ImportacaoXMLNotas", "this.CHAVEACESSO = ?  AND this.CODEMP = ?", new Object[] { chaveNfe, empresa.codigo }));

					// No import row exists for this key and company, so one is created in its own
					// transaction. NUNOTA is linked only when a purchase note (TIPMOV 'C') with
					// the same key exists, and the first match is used.
					if (importacoes.size() == 0) {

						JapeSession.SessionHandle hnd = null;
						try {
							hnd = JapeSession.open();
							hnd.execWithTX(new JapeSession.TXBlock() {

								@Override
								public void doWithTx() throws Exception {
									DynamicVO importacaoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ImportacaoXMLNotas");

									Collection<PersistentLocalEntity> notas = dwfFacade.findByDynamicFinder(new FinderWrapper(
											"CabecalhoNota", "this.CHAVENFE = ? AND this.TIPMOV = 'C'  AND this.CODEMP = ?", new Object[] { chaveNfe, empresa.codigo }));
									if (!notas.isEmpty()) {
										PersistentLocalEntity nota = (PersistentLocalEntity) notas.iterator().next();
										DynamicVO notaVO = (DynamicVO) nota.getValueObject();

										importacaoVO.setProperty("NUNOTA", notaVO.asBigDecimal("NUNOTA"));
									}

									importacaoVO.setProperty("IMPORTADOMDE", "S");
									importacaoVO.setProperty("NOMEARQUIVO", "Arquivo baixado pelo MD-e");
									importacaoVO.setProperty("CODEMP", empresa.codigo);
									importacaoVO.setProperty("SITUACAOMDE", situacaoMDe);
									importacaoVO.setProperty("SITUACAONFE", codSituacaoNota);
									importacaoVO.setProperty("CHAVEACESSO", chaveNfe);
									importacaoVO.setProperty("TIPO", "N");
									importacaoVO.setProperty("CODUSUIMP", BigDecimal.ZERO);
									importacaoVO.setProperty("DHIMPORT", TimeUtils.getNow());

									if (temLicencaPortalImpXml) {
										importacaoVO.setProperty("VLRNOTA", valorNota);
										importacaoVO.setProperty("NUMNOTA", numeroNota);

										// dEmi is a date only. Midnight is appended because
										// Timestamp.valueOf needs "yyyy-mm-dd hh:mm:ss" and throws
										// IllegalArgumentException for other formats.
										if (!StringUtils.isEmpty(dhEmissao)) {
											importacaoVO.setProperty("DHEMISS", Timestamp.valueOf(dhEmissao + " 00:00:00"));
										}
									}

									dwfFacade.createEntity("ImportacaoXMLNotas", (EntityVO) importacaoVO);
									MDeUtils.gravarLogRegistros(dwfFacade, importacaoVO, "C");
								}
							});
						} finally {
							JapeSession.close(hnd);
						}
						qtdNotasLocalizadas++;
					} else {

						PersistentLocalEntity importacao = importacoes.iterator().next();
						final DynamicVO importacaoVO = (DynamicVO) importacao.getValueObject();

						boolean alterou = false;
						// A null situation in the response compares as empty. Rows are saved and
						// counted in qtdNotasAtualizadas only when a situation changed.
						if (!StringUtils.getNullAsEmpty(situacaoMDe).equals(importacaoVO.asString("SITUACAOMDE"))) {
							alterou = true;
							importacaoVO.setProperty("SITUACAOMDE", situacaoMDe);
						}

						if (!StringUtils.getNullAsEmpty(codSituacaoNota).equals(importacaoVO.asString("SITUACAONFE"))) {
							alterou = true;
							importacaoVO.setProperty("SITUACAONFE", codSituacaoNota);
						}

						if (alterou) {
							JapeSession.SessionHandle hnd = null;
							try {
								hnd = JapeSession.open();
								hnd.execWithTX(new JapeSession.TXBlock() {

									@Override
									public void doWithTx() throws Exception {
										importacaoVO.setProperty("CODEMP", empresa.codigo);
										importacao.setValueObject((EntityVO) importacaoVO);
										MDeUtils.gravarLogRegistros(dwfFacade, importacaoVO, "C");
									}
								});
							} finally {
								JapeSession.close(hnd);
							}

							qtdNotasAtualizadas++;
						}
					}
				}

				retorno.getChildren("resCanc");
			}

			// With indCont 1 the next call resumes from the returned ultNSU. Otherwise the batch
			// ends and its summary messages are written.
			if (BigDecimal.ONE.equals(indicadorContinuacao)) {
				ultimoNSU = XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "ultNSU");
				result = true;
			} else {
				verificaMensagensProcessamento(codStatusResposta, dhResposta);
			}
			break;
		default:
			// Any other status is only logged, and the method returns false.
			MDeUtils.gravarLogMensagens(dwfFacade, empresa.codigo, codStatusResposta, dhResposta, motivoResp, null);
		}

		mensageDebug("Fim buscarMDe");
		return result;
	}

	private void downloadXMLNFeDFe(String chaveNFeDownload) throws Exception {

		// tipoServico and chaveNFe are switched to the download for this call only. The finally
		// block restores the previous service type and always leaves chaveNFe null, even when the
		// download fails.
		int oldTipoServico = tipoServico;

		try {
			Thread.sleep(tempoEntreExec);
			// 3: download do XML da NF-e
			tipoServico = 3;
			chaveNFe = chaveNFeDownload;

			Element xmlRetorno = envioServiceDFeEReturnSefaz();

			mensageDebug(String.format("downloadXMLNFe CHAVENFE: %s XML: %s", chaveNFe, xmlRetorno != null ? XMLUtils.elementToString(xmlRetorno) : null));
			processaRetorno(xmlRetorno);

		} finally {
			chaveNFe = null;
			tipoServico = oldTipoServico;
		}
	}

	private class MsgRetornoServico {
		private BigDecimal codEmp;
		private String chaveNFe;
		private BigDecimal codStatus;
		private StringBuilder mensagem;
		private int tipoServico;

		/**
		 * Pieces are joined with no separator. The builder is created on the first append.
		 */
		public void append(String newMsg) {
			if (mensagem == null) {
				mensagem = new StringBuilder(newMsg);
			} else {
				mensagem.append(newMsg);
			}
		}

		public BigDecimal getCodEmp() {
			return codEmp;
		}

		public BigDecimal getCodStatus() {
			return codStatus;
		}

		public String getChaveNFe() {
			return chaveNFe;
		}

		/**
		 * Returns an empty string when nothing was appended.
		 */
		public String getMensagem() {
			return mensagem == null ? "" : mensagem.toString();
		}
	}

	public void tratarRetorno(final EventoDFe eventoDFe) throws Exception {
		tratarRetorno(eventoDFe, true);
	}
}
