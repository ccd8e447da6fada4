package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.dfe.EventoDFe;
import br.com.meldaria.modelcore.comercial.dfe.EventoDFeCTe;
import br.com.meldaria.modelcore.comercial.dfe.EventoDFeNFe;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.zip.GZIPInputStream;

import org.jdom.Document;
import org.jdom.Element;

public class ServicosMDeHelper {

	private EntityFacade dwfFacade;
	private Element config;
	private String tipoConsulta = "N";
	private Empresa empresa;
	private BigDecimal ultimoNSU = BigDecimal.ZERO;
	private BigDecimal startNSU = BigDecimal.ZERO;
	private int qtdConsultasUltNSU = 0;
	private int qtdNotasLocalizadas = 0;
	private int qtdNotasAtualizadas = 0;
	private int tipoServico = 0;
	private long ONE_MINUTE = 1;
	private boolean retornoZipVazio = false;
	private String chaveNFe;

	private Timestamp startConsultaUltNSU;
	private int telaOrigemMDe;

	private BigDecimal ultimoNSUCTe = BigDecimal.ZERO;
	private BigDecimal startNSUCTe = BigDecimal.ZERO;
	private Timestamp startConsultaUltNSUCTe;

	private boolean paramTratarCaracEsoDFE;

	/**
	 * Handles one distribution response (retDistDFeInt) for the NFe cursor when tipoConsulta is
	 * "N", otherwise for the CTe cursor. Returns true when the caller should send another query.
	 */
	private boolean processaRetorno(Element xmlRetorno) throws Exception {

		mensageDebug("Início processaRetorno");

		// These flags and counters are reset for every response, so they never carry over from an
		// earlier call.
		retornoZipVazio = false;
		qtdNotasAtualizadas = 0;
		qtdNotasLocalizadas = 0;
		qtdConsultasUltNSU = 0;
		boolean continuarConsulta = false;

		Element retDistDFeInt = XMLUtils.SimpleXPath.selectSingleNode(xmlRetorno, "//retDistDFeInt");

		BigDecimal codStatusResposta = XMLUtils.getContentChildAsBigDecimal(retDistDFeInt, "cStat");

		Timestamp dhResposta = MDeUtils.getDataHoraTimestamp(retDistDFeInt, "dhResp");

		String motivoResp = "Motivo: " + XMLUtils.getContentChildAsString(retDistDFeInt, "xMotivo");

		// A missing ultNSU or maxNSU reads as zero. Zero for both compares equal, which counts as
		// "nothing more to fetch".
		BigDecimal ultimoNSUDoRetorno = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(retDistDFeInt, "ultNSU"));
		BigDecimal maximoNSU = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(retDistDFeInt, "maxNSU"));
		BigDecimal ultNSUProcessado = null;

		EventoDFe eventoDFe = null;
		if( "N".equals(tipoConsulta) ) {
			ultNSUProcessado = ultimoNSU;
			eventoDFe = new EventoDFeNFe();
		}
		else {
			ultNSUProcessado = ultimoNSUCTe;
			eventoDFe = new EventoDFeCTe();
		}

		eventoDFe.setTipoAmbiente(XMLUtils.getContentChildAsString(retDistDFeInt, "tpAmb"));
		eventoDFe.setCodEmp(empresa.codigo);
		// Falls back to 0 days when config lacks the attribute.
		int qtdDiasConsNSUFaltante = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(config, "qtdDiasConsNSUFaltante")).intValue();

		switch (codStatusResposta.intValue()) {
			case 137:
				// Nenhum documento localizado
				if (tipoServico == 1) {

					// Only when the response's last NSU is still below maxNSU is there anything
					// left to chase.
					if (ultimoNSUDoRetorno.compareTo(maximoNSU) != 0) {
						BigDecimal ultimoNSUAuxiliar = null;
						if( "N".equals(tipoConsulta) ) {
							ultimoNSUAuxiliar = ultimoNSU;
						}
						else {
							ultimoNSUAuxiliar = ultimoNSUCTe;
						}

						// SEFAZ moved the cursor, so store the new NSU, restart the repeat timer
						// and the repeat count, and query again.
						if (ultimoNSUAuxiliar.compareTo(ultimoNSUDoRetorno) != 0) {
							if( "N".equals(tipoConsulta) ) {
								startConsultaUltNSU = TimeUtils.getNow();
								ultimoNSU = ultimoNSUDoRetorno;
							}
							else {
								startConsultaUltNSUCTe = TimeUtils.getNow();
								ultimoNSUCTe = ultimoNSUDoRetorno;
							}
							qtdConsultasUltNSU = 0;
							continuarConsulta = true;
						} else {
							Timestamp inicioConsultaUltNSU = null;
							if( "N".equals(tipoConsulta) ) {
								inicioConsultaUltNSU = startConsultaUltNSU;
							}
							else {
								inicioConsultaUltNSU = startConsultaUltNSUCTe;
							}

							// The same NSU came back again. Give up and log only after more than
							// one repeat and at least ONE_MINUTE (1) minute since the cursor last
							// moved. Otherwise count the repeat and retry.
							if (qtdConsultasUltNSU > 1 && TimeUtils.getDifferenceInMinutes(inicioConsultaUltNSU, TimeUtils.getNow()) >= ONE_MINUTE) {
								if (qtdNotasLocalizadas != 0 || qtdNotasAtualizadas != 0) {
									MDeUtils.verificaMensagensProcessamento(dwfFacade, qtdNotasLocalizadas, qtdNotasAtualizadas, empresa, codStatusResposta, dhResposta, tipoServico);
								}
								String motivo = motivoResp + " - A SEFAZ retornou o mesmo NSU em várias tentativas.";
								MDeUtils.gravarLogMensagens(dwfFacade, empresa.codigo, codStatusResposta, dhResposta, motivo, null);
							} else {
								qtdConsultasUltNSU++;
								continuarConsulta = true;
							}
						}
					} else {
						if (config != null) {
							if (XMLUtils.getAttributeAsBoolean(config, "logConsulta")) {
								if (qtdNotasLocalizadas != 0 || qtdNotasAtualizadas != 0) {
									MDeUtils.verificaMensagensProcessamento(dwfFacade, qtdNotasLocalizadas, qtdNotasAtualizadas, empresa, codStatusResposta, dhResposta, tipoServico);
								}
								MDeUtils.gravarLogMensagens(dwfFacade, empresa.codigo, codStatusResposta, dhResposta, motivoResp, null);
							}
						}
					}
				}
				// Both outcomes of 137 fall through to the download message.
				buildMsgRetornoDownload(codStatusResposta, motivoResp);
				break;

			case 138:
				// Documentos localizados
				Element loteDistDFeIntEl = XMLUtils.SimpleXPath.selectSingleNode(retDistDFeInt, "//loteDistDFeInt");
				if (loteDistDFeIntEl != null) {
					DynamicVO eventosDfeRecebidos = null;

					// Each docZip gets its own EventosDfeRecebidos row. It starts as "I", becomes
					// "S" on success or "E" on an exception, and is inserted in the finally block
					// in every case.
					if (XMLUtils.SimpleXPath.selectNodes(loteDistDFeIntEl, "docZip") != null && XMLUtils.SimpleXPath.selectNodes(loteDistDFeIntEl, "docZip").size() > 0) {
						for (Element docZip : XMLUtils.SimpleXPath.selectNodes(loteDistDFeIntEl, "docZip")) {
							try {
								eventosDfeRecebidos = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("EventosDfeRecebidos");
								eventosDfeRecebidos.setProperty("DOCZIP", StringUtils.getEmptyAsNull(docZip.getText()).toCharArray());
								eventosDfeRecebidos.setProperty("STATUS", "I");
								eventosDfeRecebidos.setProperty("CODEMP", eventoDFe.getCodEmp());
								eventosDfeRecebidos.setProperty("TPDOC", "N".equals(tipoConsulta) ? BigDecimal.ZERO : BigDecimal.ONE);

								eventoDFe.limparCamposReutilizaveis();

								eventoDFe.setNsu(StringUtils.getEmptyAsNull(docZip.getAttributeValue("NSU")));
								eventosDfeRecebidos.setProperty("NSU", eventoDFe.getNsu());

								eventoDFe.setSchema(StringUtils.getEmptyAsNull(docZip.getAttributeValue("schema")));
								eventosDfeRecebidos.setProperty("SCHEM", eventoDFe.getSchema());

								String conteudoDocZip = StringUtils.getEmptyAsNull(docZip.getText());

								// A document needs a schema and content. It also needs an NSU,
								// unless tipoServico is 3 and telaOrigemMDe is 1. A document
								// failing this check is still saved, with status "I".
								if (((tipoServico == 3 && telaOrigemMDe == 1) || (eventoDFe.getNsu() != null)) && eventoDFe.getSchema() != null && conteudoDocZip != null) {

									// Gap detection runs only for tipoServico 1 and a non-zero
									// cursor. Example: cursor 100 and document NSU 104 register
									// 101, 102 and 103 as missing.
									if (tipoServico == 1 && ultNSUProcessado.compareTo(BigDecimal.ZERO) != 0) {
										// Verifica se existe algum NSU faltante e adiciona na tabela de nsu faltante.
										for (ultNSUProcessado = ultNSUProcessado.add(BigDecimal.ONE); BigDecimalUtil.valueOf(eventoDFe.getNsu()).compareTo(ultNSUProcessado) > 0; ultNSUProcessado = ultNSUProcessado
												.add(BigDecimal.ONE)) {
											adicionarNSUFaltante(ultNSUProcessado.toString(), qtdDiasConsNSUFaltante);
										}
									}

									// docZip content is Base64 text of gzip-compressed XML.
									byte[] compressedData = Base64Impl.decode(conteudoDocZip);
									GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(compressedData));

									Document doc = XMLUtils.buildDocumentFromStream(gis);
									Element docZipEl = null;
									// When paramTratarCaracEsoDFE is set, the XML is re-encoded
									// and accented characters are replaced, then the text is
									// parsed again.
									if (paramTratarCaracEsoDFE) {
										String xml = XMLUtils.documentToString(doc);
										xml = StringUtils.transformUTF8(xml);
										xml = ComercialNFEUtils.trocaCaracterAcentuado(xml);
										docZipEl = XMLUtils.stringToElement(xml);
									} else {
										docZipEl = doc.getRootElement();
									}

									XMLUtils.setNamespaceRecursively(docZipEl, null);
									eventoDFe.setXmlEvento(docZipEl);
									// A document without an NSU never marks maxNSU as reached.
									eventoDFe.setMaxNSUAtingido(StringUtils.isEmpty(eventoDFe.getNsu()) ? false : BigDecimalUtil.valueOf(eventoDFe.getNsu()).compareTo(maximoNSU) == 0);

									eventosDfeRecebidos.setProperty("XMLEVENTO", XMLUtils.elementToString(eventoDFe.getXmlEvento()).toCharArray());

									if( "N".equals(tipoConsulta) ) {
										tratarRetorno(eventoDFe);
									}
									else {
										tratarRetornoDFeCTe(eventoDFe);
									}

									eventosDfeRecebidos.setProperty("CHAVEACESSO", eventoDFe.getChaveAcesso());
									eventosDfeRecebidos.setProperty("TPEVENT", eventoDFe.getTipoEvento());
									eventosDfeRecebidos.setProperty("STATUS", "S");
								}
							} catch (Exception e) {
								e.printStackTrace();
								String msgErro = e.getMessage() != null ? e.getMessage() : "Sem mensagem de erro.";

								if (eventosDfeRecebidos != null) {
									try {
										eventosDfeRecebidos.setProperty("STATUS", "E");
										eventosDfeRecebidos.setProperty("CHAVEACESSO", eventoDFe.getChaveAcesso());
										eventosDfeRecebidos.setProperty("XMLEVENTO", eventoDFe.getXmlEvento() != null ? XMLUtils.elementToString(eventoDFe.getXmlEvento()).toCharArray() : null);
										eventosDfeRecebidos.setProperty("MSGERRO", msgErro);
										eventosDfeRecebidos.setProperty("DHALTER", TimeUtils.getNow());
									} catch (Exception eDnp) {
										eDnp.printStackTrace();
										System.out.println("#DFe: Erro na tratativa de erro ao setar [eventosDfeRecebidosVO] - Chave [" + StringUtils.getEmptyAsNull(eventoDFe.getChaveAcesso() + "]"));
									}
								}
							} finally {
								// Once the decompressed XML is stored, the compressed copy is
								// dropped from the row.
								if (eventosDfeRecebidos != null) {
									if (eventosDfeRecebidos.getProperty("XMLEVENTO") != null) {
										eventosDfeRecebidos.setProperty("DOCZIP", null);
									}
									// The insert runs on a clone in its own session and
									// transaction. If it fails, the error is only printed and the
									// loop moves to the next document.
									final DynamicVO eventosDfeRecebidosVO = eventosDfeRecebidos.buildClone();
									JapeSession.SessionHandle hnd = null;
									try {
										hnd = JapeSession.open();
										hnd.execWithTX(new JapeSession.TXBlock() {
											public void doWithTx() throws Exception {
												dwfFacade.createEntity("EventosDfeRecebidos", (EntityVO) eventosDfeRecebidosVO);
											}
										});
									} catch (Exception eDnp) {
										eDnp.printStackTrace();
									} finally {
										JapeSession.close(hnd);
									}
								}
							}

							// The gap check for the next document starts from this one's NSU.
							// Example: documents 101 then 103 register 102 as missing.
							if (StringUtils.isNotEmpty(eventoDFe.getNsu())) {
								ultNSUProcessado = BigDecimalUtil.valueOf(eventoDFe.getNsu());
							}
						}
					} else {
						retornoZipVazio = true;
					}

					// tipoServico 2 reprocesses missing NSUs and leaves the cursor alone. Other
					// services take ultNSU from the response and keep querying until it reaches
					// maxNSU.
					if (tipoServico == 2) {
						atualizarNSUFaltante();
					} else {
						if( "N".equals(tipoConsulta) ) {
							ultimoNSU = ultimoNSUDoRetorno;
						}
						else {
							ultimoNSUCTe = ultimoNSUDoRetorno;
						}

						if (ultimoNSUDoRetorno.compareTo(maximoNSU) != 0) {
							continuarConsulta = true;
						} else {
							MDeUtils.verificaMensagensProcessamento(dwfFacade, qtdNotasLocalizadas, qtdNotasAtualizadas, empresa, codStatusResposta, dhResposta, tipoServico);
							buildMsgRetornoDownload(codStatusResposta, motivoResp);
						}
					}
				}

				break;

			case 653:
			case 654:

				// No break follows this block, so 653/654 also run the 632 handling and the
				// default logging.
				if( chaveNFe != null ) {
					// Only the first matching import is updated.
					final Collection<PersistentLocalEntity> importacoes = dwfFacade.findByDynamicFinder(new FinderWrapper("ImportacaoXMLNotas", "this.CHAVEACESSO = ? AND this.CODEMP = ? ", new Object[] { chaveNFe, empresa.codigo }));

					if( !importacoes.isEmpty() ) {
						JapeSession.SessionHandle hnd = null;
						try {
							hnd = JapeSession.open();
							hnd.execWithTX(new JapeSession.TXBlock() {
								public void doWithTx() throws Exception {
									PersistentLocalEntity importacao = importacoes.iterator().next();
									DynamicVO importacaoVO = (DynamicVO) importacao.getValueObject();
									importacaoVO.setProperty("SITUACAONFE", "3");
									importacao.setValueObject((EntityVO) importacaoVO);
								}
							});
						} catch (Exception eDnp) {
							eDnp.printStackTrace();
							System.out.println("#DFe: Erro na atualização da situação NFE. Retorno Sefaz[653, 654]  ");
						} finally {
							JapeSession.close(hnd);
						}
					}
				}

			case 632://Rejeição: Solicitação fora de prazo, a NF-e não esta mais disponível para download

				if( chaveNFe != null ) {
					// Only imports that still have no XML are touched. This case also falls
					// through to default.
					final Collection<PersistentLocalEntity> importacoes = dwfFacade.findByDynamicFinder(new FinderWrapper("ImportacaoXMLNotas", "this.XML IS NULL AND this.CHAVEACESSO = ? AND this.CODEMP = ? ", new Object[] { chaveNFe, empresa.codigo }));

					if( !importacoes.isEmpty() ) {
						JapeSession.SessionHandle hnd = null;
						try {
							hnd = JapeSession.open();
							hnd.execWithTX(new JapeSession.TXBlock() {
								public void doWithTx() throws Exception {
									PersistentLocalEntity importacao = importacoes.iterator().next();
									DynamicVO importacaoVO = (DynamicVO) importacao.getValueObject();
									importacaoVO.setProperty("STATUS", 3);
									importacaoVO.setProperty("OBSERVACAODFE", "Rejeição: 632 - Solicitação fora de prazo, a NF-e não esta mais disponível para download");
									importacao.setValueObject((EntityVO) importacaoVO);
								}
							});
						} catch (Exception eDnp) {
							eDnp.printStackTrace();
							System.out.println("#DFe: Erro na atualização da situação NFE. Retorno Sefaz[632]  ");
						} finally {
							JapeSession.close(hnd);
						}
					}
				}

			default:
				// The log keeps chaveNFe, which may be null.
				MDeUtils.gravarLogMensagens(dwfFacade, empresa.codigo, codStatusResposta, dhResposta, motivoResp, chaveNFe);
				buildMsgRetornoDownload(codStatusResposta, motivoResp);
		}

		// The stored cursor is written only when querying stops and the cursor moved past its
		// starting value. Only NFe then looks up keys for full download.
		if (!continuarConsulta && tipoServico == 1) {

			if( "N".equals(tipoConsulta) ) {
				if (ultimoNSU.compareTo(startNSU) > 0) {
					atualizarUltimoNSUEmpresa();
				}

				// Procura quais NSu fazem lookup de chave da NFe completa para realizar o download.
				processaChavesParaDownload();
			}
			else {
				if (ultimoNSUCTe.compareTo(startNSUCTe) > 0) {
					atualizarUltimoNSUEmpresa();
				}
			}
		}

		mensageDebug(String.format("Fim processaRetorno continuarConsulta %S", continuarConsulta));

		return continuarConsulta;
	}
}
