package br.com.meldaria.modelcore.comercial.nfe;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.BoletoHelper;
import br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper;
import br.com.meldaria.modelcore.comercial.nfe.util.BlocoExecucao;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.modelcore.util.LockTableUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CustomByteArrayOutputStream;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.ZipUtils;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Helper for the CT-e (electronic transport document) services: printing and e-mailing
 * of notes, batch loading, e-mail subject and body, attachment building, XML generation
 * for notes, and the handling of note status and keys.
 */
public class ServicosCTeHelper extends DocumentoEletronicoHelper {

	/* (non-Javadoc)
	 * @see br.com.meldaria.modelcore.comercial.nfe.DocumentoEletronicoHelper#solicitaImpressoes()
	 */
	@Override
	protected void solicitaImpressoes() throws Exception {
		final ImpressaoNotaHelpper impressaoNotaHelper = new ImpressaoNotaHelpper();
		final BoletoHelper boletoHelper = new BoletoHelper();
		for (final Empresa empresa : empresas) {
			for (final ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				// Models with tipoEmissao other than 5 print per lot, only for notes with status
				// "A" or "S", and honour emiteNota and emiteBoleto. The other branch prints every
				// note of the model regardless of status and never generates a boleto.
				if (modeloDocumento.tipoEmissao != 5) {
					for (final LoteNFe loteCTe : modeloDocumento.lotes) {
						for (final DocumentoEletronico cte : loteCTe.notas) {
							final BlocoExecucao impNotaTask = new BlocoExecucao() {
								@Override
								public void executa() throws Exception {
									// The note row is locked first, before any printing for it
									// inside the block.
									LockTableUtils.lockNotaBD(cte.numeroUnico);
									if ("A".equals(cte.status) || "S".equals(cte.status)) {
										if (cte.emiteNota) {
											impressaoNotaHelper.inicializaNota(cte.numeroUnico);
											impressaoNotaHelper.validacoesImpressaoNota();
											impressaoNotaHelper.imprimirNota();
										}
										if (cte.emiteBoleto) {
											boletoHelper.gerarBoletoPorNota(cte.numeroUnico);
										}
									}
								}
							};
							executeOnTransaction(impNotaTask);
						}
					}
				} else {
					for (final DocumentoEletronico cte : modeloDocumento.notas) {
						final BlocoExecucao impNotaTask = new BlocoExecucao() {
							@Override
							public void executa() throws Exception {
								LockTableUtils.lockNotaBD(cte.numeroUnico);
								impressaoNotaHelper.inicializaNota(cte.numeroUnico);
								impressaoNotaHelper.validacoesImpressaoNota();
								impressaoNotaHelper.imprimirNota();
							}
						};
						executeOnTransaction(impNotaTask);
					}
				}
			}
		}
		// Print requests accumulated by the shared helpers across all notes are reported once, at
		// the end.
		if (impressaoNotaHelper.hasImpressoesPendentes()) {
			relatorioServicos.addImpressoesSolicitadas(impressaoNotaHelper.getImpressoesSolicitadas());
		}
		if (boletoHelper.hasImpressoesPendentes()) {
			relatorioServicos.addImpressoesSolicitadas(boletoHelper.getImpressoesSolicitadas());
		}
	}

	/* (non-Javadoc)
	 * @see br.com.meldaria.modelcore.comercial.nfe.DocumentoEletronicoHelper#carregaLotes()
	 */
	@Override
	protected int carregaLotes() throws Exception {
		int lotesCarregados = 0;
		for (final Empresa empresa : empresas) {
			for (final ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				// Lots are grouped per document model. The same lot number under another model
				// yields a separate LoteNFe.
				final Map<BigDecimal, LoteNFe> lotesProcessados = new HashMap<BigDecimal, LoteNFe>();
				for (final DocumentoEletronico docEletronico : modeloDocumento.notas) {
					// A note without a lot is marked not to be sent and joins no lot.
					if (docEletronico.numeroLote == null) {
						docEletronico.enviar = false;
						continue;
					}
					LoteNFe loteNFe = lotesProcessados.get(docEletronico.numeroLote);
					final DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
							docEletronico.numeroUnico);
					if (loteNFe == null) {
						final DynamicVO loteVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("LoteNotaFiscalEletronica",
								docEletronico.numeroLote);
						loteNFe = new LoteNFe(loteVO, docEletronico.codModDoc);
						lotesProcessados.put(loteNFe.numeroLote, loteNFe);
						modeloDocumento.lotes.add(loteNFe);
						// The lot takes its opcaoEnvio from the first note seen for it. Every
						// later note of the same lot must have the same emission type, or loading
						// fails with CORE_E03990.
						loteNFe.opcaoEnvio = cabVO.asInt(getColumnNameTipoEmissao());
						lotesCarregados++;
					} else {
						if (cabVO.asInt(getColumnNameTipoEmissao()) != loteNFe.opcaoEnvio) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03990", new Exception(
									"Notas do mesmo lote (" + docEletronico.numeroLote + ") com tipos de emiss\u00e3o diferentes, verifique."));
						}
					}
					loteNFe.notas.add(docEletronico);
				}
			}
		}
		// This counts distinct lots created, not notes.
		return lotesCarregados;
	}

	/* (non-Javadoc)
	 * @see br.com.meldaria.modelcore.comercial.nfe.DocumentoEletronicoHelper#buildAssuntoEmailNota(br.com.meldaria.jape.vo.DynamicVO, int)
	 */
	@Override
	protected String buildAssuntoEmailNota(final DynamicVO notaVO, final int codModDoc) {
		String assunto = null;
		final StringBuffer assuntoBuf = new StringBuffer();
		assuntoBuf.append("Envio da CT-e - N.Doc ");
		assuntoBuf.append(StringUtils.stringZero(notaVO.asBigDecimal("NUMNOTA"), 9));
		assuntoBuf.append(" - S\u00e9rie ");
		assuntoBuf.append(notaVO.asString("SERIENOTA"));
		// A non-empty correction-letter XML adds the CC-e mention. The attachment builder applies
		// the same test.
		final char[] conteudo = notaVO.asDymamicVO("ArquivoCTe").asClob("XMLENVCARTENVCLI");
		if (conteudo != null && conteudo.length > 0) {
			assuntoBuf.append(" + Carta de Corre\u00e7\u00e3o (CC-e)");
		}
		assunto = assuntoBuf.toString();
		return assunto;
	}

	/* (non-Javadoc)
	 * @see br.com.meldaria.modelcore.comercial.nfe.DocumentoEletronicoHelper#mensagemEmailNota(br.com.meldaria.jape.vo.DynamicVO, int)
	 */
	@Override
	protected String mensagemEmailNota(final DynamicVO notaVO, final int codModDoc) throws Exception {
		final StringBuffer messageBuf = new StringBuffer();
		final SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
		messageBuf.append("<html><body style=\"font-famaly: verdana; font-size:12px;\">");
		messageBuf.append("<b>Seguem dados da CT-e em anexo.</b><br/><br/>");
		messageBuf.append("<table border=\"0\" style=\"font-famaly: verdana; font-size:12px;\">");
		messageBuf.append("<tr>");
		messageBuf.append("\t<td align=\"right\"><b>").append("N\u00famero do Documento:").append("</b></td>");
		messageBuf.append("\t<td>").append(StringUtils.stringZero(notaVO.asBigDecimal("NUMNOTA"), 9)).append("</td>");
		messageBuf.append("</tr>");
		messageBuf.append("<tr>");
		messageBuf.append("\t<td align=\"right\"><b>").append("S\u00e9rie:").append("</b></td>");
		messageBuf.append("\t<td>").append(StringUtils.getNullAsEmpty(notaVO.asString("SERIENOTA"))).append("</td>");
		messageBuf.append("</tr>");
		messageBuf.append("<tr>");
		messageBuf.append("\t<td align=\"right\"><b>").append("Raz\u00e3o Social:").append("</b></td>");
		messageBuf.append("\t<td>").append(StringUtils.getNullAsEmpty(notaVO.asString("Empresa.RAZAOSOCIAL"))).append("</td>");
		messageBuf.append("</tr>");
		messageBuf.append("<tr>");
		messageBuf.append("\t<td align=\"right\"><b>").append("CNPJ/CPF:").append("</b></td>");
		messageBuf.append("\t<td>").append(StringUtils.getNullAsEmpty(notaVO.asString("Empresa.CGC"))).append("</td>");
		messageBuf.append("</tr>");
		messageBuf.append("<tr>");
		messageBuf.append("\t<td align=\"right\"><b>").append("Telefone:").append("</b></td>");
		messageBuf.append("\t<td>").append(StringUtils.getNullAsEmpty(notaVO.asString("Empresa.TELEFONE"))).append("</td>");
		messageBuf.append("</tr>");
		messageBuf.append("<tr>");
		messageBuf.append("\t<td align=\"right\"><b>").append("Data da Emiss\u00e3o:").append("</b></td>");
		messageBuf.append("\t<td>").append(dtFormat.format(notaVO.asTimestamp("DTNEG"))).append("</td>");
		messageBuf.append("</tr>");
		messageBuf.append("<tr>");
		messageBuf.append("\t<td align=\"right\"><b>").append("Valor Total:").append("</b></td>");
		messageBuf.append("\t<td>R$").append(StringUtils.formatNumeric("###,##0.00", notaVO.asBigDecimal("VLRNOTA")))
				.append("</td>");
		messageBuf.append("</tr>");
		messageBuf.append("</table><br/>");
		messageBuf.append("<b>Mensagem gerada automaticamente. N\u00e3o responder.</b> <br><br>");
		insereLogoMeldariaSePermitido(messageBuf);
		messageBuf.append("</body></html>");
		return messageBuf.toString();
	}

	/* (non-Javadoc)
	 * @see br.com.meldaria.modelcore.comercial.nfe.DocumentoEletronicoHelper#buildAnexosEmailNota(br.com.meldaria.jape.vo.DynamicVO)
	 */
	@Override
	protected Collection<BigDecimal> buildAnexosEmailNota(final DynamicVO notaVO) throws Exception {
		final Collection<BigDecimal> anexos = new ArrayList<BigDecimal>();
		DynamicVO anexoVO = null;
		final String tipoAnexo = getTipoAnexo(notaVO);
		String nomeXmlNFe = null;
		String nomeXmlCCe = null;
		// With "Z", each XML is zipped and the zip entry name appends ".xml" to the file name. For
		// example, the entry is the key followed by "-cte.zip.xml".
		if ("Z".equals(tipoAnexo)) {
			nomeXmlNFe = notaVO.asString("CHAVECTE") + "-cte.zip";
			nomeXmlCCe = notaVO.asString("CHAVECTE") + "-cce.zip";
		} else {
			nomeXmlNFe = notaVO.asString("CHAVECTE") + "-cte.xml";
			nomeXmlCCe = notaVO.asString("CHAVECTE") + "-cce.xml";
		}
		byte[] conteudoXmlCTe = CTeUtils.buildXmlEnvCli(buildParams(new Empresa(notaVO.asDymamicVO("Empresa"))), notaVO);
		if ("Z".equals(tipoAnexo)) {
			conteudoXmlCTe = ZipUtils.zip(nomeXmlNFe + ".xml", conteudoXmlCTe);
		}
		anexoVO = salvarAnexo(nomeXmlNFe, conteudoXmlCTe);
		anexos.add(anexoVO.asBigDecimal("NUANEXO"));

		final char[] conteudo = notaVO.asDymamicVO("ArquivoCTe").asClob("XMLENVCARTENVCLI");
		if (conteudo != null && conteudo.length > 0) {
			// The CC-e XML is attached as UTF-8 bytes.
			byte[] conteudoXmlCCe = new String(notaVO.asDymamicVO("ArquivoCTe").asClob("XMLENVCARTENVCLI")).getBytes("UTF-8");
			if ("Z".equals(tipoAnexo)) {
				conteudoXmlCCe = ZipUtils.zip(nomeXmlCCe + ".xml", conteudoXmlCCe);
			}
			anexoVO = salvarAnexo(nomeXmlCCe, conteudoXmlCCe);
			anexos.add(anexoVO.asBigDecimal("NUANEXO"));
		}
		final Collection<DynamicVO> impressoesList = gerarJasperPrintAnexo(notaVO.asBigDecimal("NUNOTA"));
		if (impressoesList != null && !impressoesList.isEmpty()) {
			// Only the first print generated is used. Its content becomes a PDF attachment only
			// when it deserializes to a JasperPrint; anything else adds no attachment.
			final DynamicVO impressaoVO = impressoesList.iterator().next();
			final byte[] bytes = (byte[]) impressaoVO.getProperty("CONTEUDO");
			if (bytes != null) {
				final ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
				final ObjectInputStream ois = new ObjectInputStream(bais);
				final Object content = ois.readObject();
				if (content instanceof JasperPrint) {
					final JasperPrint jasperPrint = (JasperPrint) content;
					final byte[] pdf = JasperExportManager.exportReportToPdf(jasperPrint);
					DynamicVO anexoDanfeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AnexoMensagem");
					anexoDanfeVO.setProperty("TIPO", "application/pdf");
					anexoDanfeVO.setProperty("ANEXO", pdf);
					anexoDanfeVO.setProperty("NOMEARQUIVO", notaVO.asString("CHAVECTE") + "-dacte.pdf");
					final PersistentLocalEntity anexoDanfeEntity = dwfFacade.createEntity("AnexoMensagem",
							(EntityVO) anexoDanfeVO);
					anexoDanfeVO = (DynamicVO) anexoDanfeEntity.getValueObject();
					anexos.add(anexoDanfeVO.asBigDecimal("NUANEXO"));
				}
				ois.close();
				bais.close();
			}
		}
		// Order is CT-e XML, then CC-e XML if present, then the DACTE PDF if produced.
		return anexos;
	}

	/* (non-Javadoc)
	 * @see br.com.meldaria.modelcore.comercial.nfe.DocumentoEletronicoHelper#resetStatusNotas()
	 */
	@Override
	protected void resetStatusNotas() throws PersistenceException, Exception {
		for (final Empresa empresa : empresas) {
			for (final ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				for (final DocumentoEletronico documentoEletronico : modeloDocumento.notas) {
					final PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota",
							documentoEletronico.numeroUnico);
					final DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
					// STATUSCTE is cleared for every loaded note, whatever its current status.
					notaVO.setProperty("STATUSCTE", null);
					notaEntity.setValueObject((EntityVO) notaVO);
				}
			}
		}
	}

	public byte[] gerarXMLDaNotaEmArquivo(final BigDecimal numeroNota) throws Exception {
		final DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroNota);
		DynamicVO arquivoNotaVO = null;
		try {
			final BigDecimal nunota = notaVO.asBigDecimal("NUNOTA");
			arquivoNotaVO = (DynamicVO) dwfFacade
					.findEntityByPrimaryKeyAsVO(getInstanceNameArquivosXML(), nunota);
		} catch (final Exception e) {

		}
		Document docCTe = null;
		
		// Stored XML is preferred. Generation happens only when there is no stored row or its XML
		// is null.
		if (arquivoNotaVO != null && arquivoNotaVO.asClob("XML") != null) {
			docCTe = xmlIn.build(new CharArrayReader(arquivoNotaVO.asClob("XML")));
		} else {
			final boolean ehCteSimpl = "P".equals(notaVO.asString("TipoOperacao.TIPOCTE"))
					|| "T".equals(notaVO.asString("TipoOperacao.TIPOCTE"));
			final GeradorXmlCTe geradorXml = ehCteSimpl ? GeradorXmlCTeSimpl.getInstanceSimpl()
					: GeradorXmlCTe.getInstance();
			// Here the key is always built with emission type 1, not the note's stored TPEMISCTE.
			final ChaveNFe chaveCTe = ChaveNFe.montaChaveNFe(notaVO, 1);
			final Element xmlCTe = geradorXml.gerarXmlNota(numeroNota, chaveCTe);
			docCTe = new Document(xmlCTe);
			geradorXml.releaseResources();
		}
		final XMLOutputter xmlOut = new XMLOutputter(Format.getPrettyFormat());
		final CustomByteArrayOutputStream out = new CustomByteArrayOutputStream();
		xmlOut.output(docCTe, out);
		return out.getInternalBuffer();
	}

	private void gerarXmlNotas() throws Exception, SQLException {
		// Passing false makes emission types be resolved for each note that gets new XML.
		gerarXmlNotas(false);
	}

	/* (non-Javadoc)
	 * @see br.com.meldaria.modelcore.comercial.nfe.DocumentoEletronicoHelper#gerarXmlNotas(boolean)
	 */
	@Override
	protected void gerarXmlNotas(final boolean tipoEmissaoResolvido) throws Exception, SQLException {
		GeradorXmlCTe geradorXmlCTe = GeradorXmlCTe.getInstance();
		for (final Empresa empresa : empresas) {
			RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambienteCTe);
			for (final ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				boolean enviadaEpec;
				final Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator();
				while (ite.hasNext()) {
					final DocumentoEletronico cte = ite.next();
					final PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota",
							cte.numeroUnico);
					final DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
					final boolean ehCteSimpl = "P".equals(notaVO.asString("TipoOperacao.TIPOCTE"))
							|| "T".equals(notaVO.asString("TipoOperacao.TIPOCTE"));
					// The generator is picked per note. TIPOCTE "P" or "T" selects the simplified
					// generator, and any other value selects the standard one.
					geradorXmlCTe = ehCteSimpl ? GeradorXmlCTeSimpl.getInstanceSimpl() : GeradorXmlCTe.getInstance();
					enviadaEpec = notaJaEnviadaEPEC(notaVO);
					// Only notes with no status, or with a status that is a substring of "V-R"
					// (such as "V" or "R"), get a key and freshly generated XML. "I", "S" and
					// every other status load the XML already stored for the note.
					if ((cte.status == null) || ("V-R".indexOf(cte.status) > -1)) {
						boolean salvaChaveCab = true;
						// With NUMNOTA zero, 1 is set on the VO only so a key and XML can be
						// built. Any earlier key is dropped so a new one is made, and
						// salvaChaveCab stays false, so neither the key nor the number is written
						// back to the header.
						if (notaVO.asInt("NUMNOTA") == 0) {
							salvaChaveCab = false;
							notaVO.setProperty("NUMNOTA", BigDecimal.ONE);
							cte.chave = null;
						}
						// Emission types are resolved before the key is built, because the key
						// takes modeloDocumento.tipoEmissao.
						if (!tipoEmissaoResolvido) {
							resolveTiposEmissao(empresa, modeloDocumento);
						}
						if (cte.chave == null) {
							cte.chave = ChaveNFe.montaChaveNFe(notaVO, modeloDocumento.tipoEmissao);
							if (cte.chave == null) {
								throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03991",
										new IllegalStateException("A chave do CT-e n\u00e3o foi gerada."));
							}
						}
						cte.xml = geradorXmlCTe.gerarXmlNota(cte.numeroUnico, cte.chave);
						if (salvaChaveCab) {
							salvaChaveCabNota(notaVO, cte, empresa.ambienteCTe);
							notaEntity.setValueObject((EntityVO) notaVO);
						}
					} else if ("I".equals(cte.status)) {
						final int tipoEmissaoNota = notaVO.asInt("TPEMISCTE");
						if (tipoEmissaoNota != modeloDocumento.tipoEmissao) {// tipo de emiss\u00e3o anterior, n\u00e3o enviar para autoriza\u00e7\u00e3o.
							// Removal goes through the iterator. Removing from notas directly
							// while iterating would throw ConcurrentModificationException.
							ite.remove();
							continue;
						}
						// An "I" note of the current emission type keeps its stored XML but is not
						// sent again.
						cte.enviar = false;
						carregarXmlNota(notaVO, cte);
					} else if ("S".equals(cte.status)) {
						// For "S", the stored XML is preferred. If loading fails and the note has
						// both a number and a key, the XML is regenerated. Otherwise the original
						// exception propagates.
						try {
							carregarXmlNota(notaVO, cte);
						} catch (final Exception e) {
							if ((cte.numeroUnico == null) || (cte.chave == null)) {
								throw e;
							}
							cte.xml = geradorXmlCTe.gerarXmlNota(cte.numeroUnico, cte.chave);
						}
					} else {
						carregarXmlNota(notaVO, cte);
					}

					// This runs after the XML and key are produced, so a key saved above stays
					// saved even when the note is dropped here. Only emission type 1 may still
					// process a note already sent through EPEC.
					if (enviadaEpec && (modeloDocumento.tipoEmissao != 1)) {
						ite.remove();
						adicionaAcompanhamento(cte,
								"Nota enviada anteriormente para conting\u00eancia EPEC. S\u00f3 pode ser autorizada pela SEFAZ.");
					}
				}
				// Runs after the loop, so only notes that survived the removals get an EPEC file.
				if (modeloDocumento.tipoEmissao == 4) { // Gera o arquivo de registro EPEC
					for (final DocumentoEletronico nfe : modeloDocumento.notas) {
						nfe.xmlDpec = geradorXmlCTe.gerarXmlEPEC(nfe.numeroUnico,
								"Contingencia EPEC em decorrencia de problemas tecnicos.", nfe.chave, empresa);
					}
				}
			}
		}
		geradorXmlCTe.releaseResources();
	}

	/** Salva a chave na nota
	 * @param notaVO
	 * @param cte
	 * @param ambiente
	 */
	private void salvaChaveCabNota(final DynamicVO notaVO, final DocumentoEletronico cte, final String ambiente) {
		// Only the VO is changed here. The caller persists it with setValueObject.
		notaVO.setProperty("NUMALEATORIOCTE", BigDecimalUtil.valueOf(cte.chave.getNumeroAleatorio()));
		notaVO.setProperty("CHAVECTE", cte.chave.getChave());
		notaVO.setProperty("TPEMISCTE", BigDecimalUtil.valueOf(cte.chave.getTipoEmissao()));
		notaVO.setProperty("TPAMBCTE", ambiente);
		final Timestamp now = TimeUtils.getNow();
		final Timestamp dataMovimento = notaVO.asTimestamp("DTMOV");
		// HRMOV is set to the current time only when DTMOV is today. Otherwise the existing value
		// is kept.
		if (TimeUtils.compareOnlyDates(dataMovimento, now) == 0) {
			notaVO.setProperty("HRMOV", TimeUtils.timestamp2BigDecimal(now));
		}
	}
}
