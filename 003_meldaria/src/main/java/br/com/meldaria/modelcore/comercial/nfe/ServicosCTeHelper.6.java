package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.BoletoHelper;
import br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper;
import br.com.meldaria.modelcore.util.LockTableUtils;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.util.Constants;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CustomByteArrayOutputStream;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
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
 * Helper dos serviços de CT-e: impressão, e-mail, geração e validação dos XMLs
 * dos conhecimentos de transporte.
 */
public class ServicosCTeHelper extends DocumentoEletronicoHelper {

	/**
	 * Método que solicita a impressão da nota fiscal processada.
	 */
	@Override
	protected void solicitaImpressoes() throws Exception {
		final ImpressaoNotaHelpper impressaoNotaHelper = new ImpressaoNotaHelpper();
		final BoletoHelper boletoHelper = new BoletoHelper();
		for (Iterator<Empresa> itEmpresa = empresas.iterator(); itEmpresa.hasNext();) {
			Empresa empresa = (Empresa) itEmpresa.next();
			for (Iterator<ModeloDocumento> itModeloDocumento = empresa.modelosDocumento.values().iterator(); itModeloDocumento.hasNext();) {
				ModeloDocumento modeloDocumento = (ModeloDocumento) itModeloDocumento.next();
				// Models with tipoEmissao 5 have no lots, so their notes are read straight from
				// the model and printed whatever their status. Other models print only notes in
				// status "A" or "S".
				if (modeloDocumento.tipoEmissao != 5) {
					for (Iterator<LoteNFe> itLote = modeloDocumento.lotes.iterator(); itLote.hasNext();) {
						LoteNFe loteCTe = (LoteNFe) itLote.next();
						for (Iterator<DocumentoEletronico> itNota = loteCTe.notas.iterator(); itNota.hasNext();) {
							final DocumentoEletronico cte = (DocumentoEletronico) itNota.next();
							BlocoExecucao impNotaTask = new BlocoExecucao() {
								@Override
								public void executa() throws Exception {
									// The note row is locked before its status is read, so the
									// check and the printing see the same state inside that note's
									// own transaction.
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
							// Each note runs in its own transaction. The two helpers are shared
							// across all notes, so their pending prints build up and are reported
							// together once at the end.
							executeOnTransaction(impNotaTask);
						}
					}
				} else {
					for (Iterator<DocumentoEletronico> itNota = modeloDocumento.notas.iterator(); itNota.hasNext();) {
						final DocumentoEletronico cte = (DocumentoEletronico) itNota.next();
						BlocoExecucao impNotaTask = new BlocoExecucao() {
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
		if (impressaoNotaHelper.hasImpressoesPendentes()) {
			this.relatorioServicos.addImpressoesSolicitadas(impressaoNotaHelper.getImpressoesSolicitadas());
		}
		if (boletoHelper.hasImpressoesPendentes()) {
			this.relatorioServicos.addImpressoesSolicitadas(boletoHelper.getImpressoesSolicitadas());
		}
	}

	/**
	* Método que carrega as informações dos lotes.
	*/
	@Override
	protected int carregaLotes() throws Exception {
		int lotesCarregados = 0;
		for (Iterator<Empresa> itEmpresa = empresas.iterator(); itEmpresa.hasNext();) {
			Empresa empresa = (Empresa) itEmpresa.next();
			for (Iterator<ModeloDocumento> itModeloDocumento = empresa.modelosDocumento.values().iterator(); itModeloDocumento.hasNext();) {
				ModeloDocumento modeloDocumento = (ModeloDocumento) itModeloDocumento.next();
				Map<BigDecimal, LoteNFe> lotesProcessados = new HashMap<BigDecimal, LoteNFe>();
				for (Iterator<DocumentoEletronico> itDocEletronico = modeloDocumento.notas.iterator(); itDocEletronico.hasNext();) {
					DocumentoEletronico docEletronico = (DocumentoEletronico) itDocEletronico.next();
					// A note without a lot number is marked not to be sent and is left out of
					// every lot.
					if (docEletronico.numeroLote == null) {
						docEletronico.enviar = false;
						continue;
					}
					// Lots are grouped per document model. A lot's send option comes from the
					// first of its notes that is read, and every later note in that lot must have
					// the same emission type, or the whole load fails.
					LoteNFe loteNFe = lotesProcessados.get(docEletronico.numeroLote);
					DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", docEletronico.numeroUnico);
					if (loteNFe == null) {
						DynamicVO loteVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("LoteNotaFiscalEletronica", docEletronico.numeroLote);
						loteNFe = new LoteNFe(loteVO, docEletronico.codModDoc);
						lotesProcessados.put(loteNFe.numeroLote, loteNFe);
						modeloDocumento.lotes.add(loteNFe);
						loteNFe.opcaoEnvio = cabVO.asInt(getColumnNameTipoEmissao());
						lotesCarregados++;
					} else if (cabVO.asInt(getColumnNameTipoEmissao()) != loteNFe.opcaoEnvio) {
						throw new Exception(new StringBuilder().append("Notas do mesmo lote (").append(docEletronico.numeroLote)
								.append(") com tipos de emiss\u00e3o diferentes, verifique.").toString());
					}
					loteNFe.notas.add(docEletronico);
				}
			}
		}
		// This counts only the distinct lots created, not the notes.
		return lotesCarregados;
	}

	/**
	 * Monta o assunto para o e-mail enviado ao cliente.
	 */
	@Override
	protected String buildAssuntoEmailNota(DynamicVO notaVO, int codModDoc) {
		String assunto = null;
		StringBuffer assuntoBuf = new StringBuffer();
		assuntoBuf.append("Envio da CT-e - N.Doc ");
		// The number is zero-padded to 9 digits, e.g. 123 becomes "000000123".
		assuntoBuf.append(StringUtils.stringZero(notaVO.asBigDecimal("NUMNOTA"), 9));
		assuntoBuf.append(" - S\u00e9rie ");
		assuntoBuf.append(notaVO.asString("SERIENOTA"));
		char[] conteudo = notaVO.asDymamicVO("ArquivoCTe").asClob("XMLENVCARTENVCLI");
		// The CC-e suffix is added only when the stored correction letter is present and
		// non-empty.
		if (conteudo != null && conteudo.length > 0) {
			assuntoBuf.append(" + Carta de Corre\u00e7\u00e3o (CC-e)");
		}
		assunto = assuntoBuf.toString();
		return assunto;
	}

	/**
	 * Metodo que cria a mensagem que deve ser enviada no e-mail para o cliente.
	 */
	@Override
	protected String mensagemEmailNota(DynamicVO notaVO, int codModDoc) throws Exception {
		StringBuffer messageBuf = new StringBuffer();
		SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
		//Cabecalho
		messageBuf.append("<html><body style=\"font-famaly: verdana; font-size:12px;\">");
		messageBuf.append("<b>Seguem dados da CT-e em anexo.</b><br/><br/>");
		//Dados do cabecalho da msg
		messageBuf.append("<table border=\"0\" style=\"font-famaly: verdana; font-size:12px;\">");
		messageBuf.append("<tr>");
		messageBuf.append("\t<td align=\"right\"><b>").append("N\u00famero do Documento:").append("</b></td>");
		messageBuf.append("\t<td>").append(StringUtils.stringZero(notaVO.asBigDecimal("NUMNOTA"), 9)).append("</td>");
		messageBuf.append("</tr>");
		messageBuf.append("<tr>");
		messageBuf.append("\t<td align=\"right\"><b>").append("S\u00e9rie:").append("</b></td>");
		// Missing text fields print as empty cells. DTNEG and VLRNOTA are formatted directly.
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
		messageBuf.append("\t<td>R$").append(StringUtils.formatNumeric("###,##0.00", notaVO.asBigDecimal("VLRNOTA"))).append("</td>");
		messageBuf.append("</tr>");
		messageBuf.append("</table><br/>");
		//Fim da msg
		messageBuf.append("<b>Mensagem gerada automaticamente. N\u00e3o responder.</b> <br><br>");
		insereLogoMeldariaSePermitido(messageBuf);
		messageBuf.append("</body></html>");
		return messageBuf.toString();
	}

	/**
	 * Monta a coleção de anexos do e-mail da nota.
	 */
	@Override
	protected Collection<BigDecimal> buildAnexosEmailNota(DynamicVO notaVO) throws Exception {
		Collection<BigDecimal> anexos = new ArrayList<BigDecimal>();
		String tipoAnexo = getTipoAnexo(notaVO);
		String nomeXmlNFe = null;
		String nomeXmlCCe = null;
		//ANEXO XML DO CT-e ENVIADO AO CLIENTE
		if ("Z".equals(tipoAnexo)) {
			nomeXmlNFe = new StringBuilder().append(notaVO.asString("CHAVECTE")).append("-cte.zip").toString();
			nomeXmlCCe = new StringBuilder().append(notaVO.asString("CHAVECTE")).append("-cce.zip").toString();
		} else {
			nomeXmlNFe = new StringBuilder().append(notaVO.asString("CHAVECTE")).append("-cte.xml").toString();
			nomeXmlCCe = new StringBuilder().append(notaVO.asString("CHAVECTE")).append("-cce.xml").toString();
		}
		//pegar a informacao do XMl direto da CTE
		byte[] conteudoXmlCTe = CTeUtils.buildXmlEnvCli(buildParams(new Empresa(notaVO.asDymamicVO("Empresa"))), notaVO);
		if ("Z".equals(tipoAnexo)) {
			conteudoXmlCTe = ZipUtils.zip(new StringBuilder().append(nomeXmlNFe).append(".xml").toString(), conteudoXmlCTe);
		}
		DynamicVO anexoVO = salvarAnexo(nomeXmlNFe, conteudoXmlCTe);
		anexos.add(anexoVO.asBigDecimal("NUANEXO"));
		//ANEXO XML DA CARTA DE CORRECAO DO CT-e ENVIADO AO CLIENTE
		char[] conteudo = notaVO.asDymamicVO("ArquivoCTe").asClob("XMLENVCARTENVCLI");
		if (conteudo != null && conteudo.length > 0) {
			// The correction letter is stored as characters and is encoded as UTF-8 before
			// attaching.
			byte[] conteudoXmlCCe = new String(notaVO.asDymamicVO("ArquivoCTe").asClob("XMLENVCARTENVCLI")).getBytes("UTF-8");
			if ("Z".equals(tipoAnexo)) {
				conteudoXmlCCe = ZipUtils.zip(new StringBuilder().append(nomeXmlCCe).append(".xml").toString(), conteudoXmlCCe);
			}
			anexoVO = salvarAnexo(nomeXmlCCe, conteudoXmlCCe);
			anexos.add(anexoVO.asBigDecimal("NUANEXO"));
		}
		//ANEXO PDF DO DACTE ENVIADO AO CLIENTE
		Collection<DynamicVO> impressoesList = gerarJasperPrintAnexo(notaVO.asBigDecimal("NUNOTA"));
		if (impressoesList != null && !impressoesList.isEmpty()) {
			// Only the first generated print is attached. Its content is a serialized object and
			// becomes a PDF only when it is a JasperPrint; anything else adds no attachment.
			DynamicVO impressaoVO = impressoesList.iterator().next();
			byte[] bytes = (byte[]) impressaoVO.getProperty("CONTEUDO");
			if (bytes != null) {
				ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
				ObjectInputStream ois = new ObjectInputStream(bais);
				Object content = ois.readObject();
				if ((content instanceof JasperPrint)) {
					JasperPrint jasperPrint = (JasperPrint) content;
					byte[] pdf = JasperExportManager.exportReportToPdf(jasperPrint);
					DynamicVO anexoDanfeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AnexoMensagem");
					anexoDanfeVO.setProperty("TIPO", "application/pdf");
					anexoDanfeVO.setProperty("ANEXO", pdf);
					anexoDanfeVO.setProperty("NOMEARQUIVO", new StringBuilder().append(notaVO.asString("CHAVECTE")).append("-dacte.pdf").toString());
					PersistentLocalEntity anexoDanfeEntity = dwfFacade.createEntity("AnexoMensagem", (EntityVO) anexoDanfeVO);
					anexoDanfeVO = (DynamicVO) anexoDanfeEntity.getValueObject();
					anexos.add(anexoDanfeVO.asBigDecimal("NUANEXO"));
				}
				ois.close();
				bais.close();
			}
		}
		return anexos;
	}

	@Override
	protected void resetStatusNotas() throws PersistenceException, Exception {
		for (Iterator<Empresa> itEmpresa = empresas.iterator(); itEmpresa.hasNext();) {
			Empresa empresa = (Empresa) itEmpresa.next();
			for (Iterator<ModeloDocumento> itModeloDocumento = empresa.modelosDocumento.values().iterator(); itModeloDocumento.hasNext();) {
				ModeloDocumento modeloDocumento = (ModeloDocumento) itModeloDocumento.next();
				for (Iterator<DocumentoEletronico> itDocumentoEletronico = modeloDocumento.notas.iterator(); itDocumentoEletronico.hasNext();) {
					DocumentoEletronico documentoEletronico = (DocumentoEletronico) itDocumentoEletronico.next();
					PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", documentoEletronico.numeroUnico);
					DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
					// Clears the CT-e status of every note held by every company and model, not
					// only the notes that failed.
					notaVO.setProperty("STATUSCTE", null);
					notaEntity.setValueObject((EntityVO) notaVO);
				}
			}
		}
	}

	/**
	 * Método que gera xml para uma nota cujo número é informado retornando o XML.
	 * 
	 * @param numeroNota número único da nota
	 * @return XML corresponde a nota.
	 */
	public byte[] gerarXMLDaNotaEmArquivo(BigDecimal numeroNota) throws Exception {
		DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroNota);
		DynamicVO arquivoNotaVO = null;
		// Any failure looking up the stored XML is ignored, and the XML is then generated with a
		// key of emission type 1.
		try {
			BigDecimal nunota = notaVO.asBigDecimal("NUNOTA");
			arquivoNotaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO(getInstanceNameArquivosXML(), nunota);
		} catch (Exception e) {
		}
		Document docCTe = null;
		if (arquivoNotaVO != null && arquivoNotaVO.asClob("XML") != null) {
			docCTe = xmlIn.build(new CharArrayReader(arquivoNotaVO.asClob("XML")));
		} else {
			GeradorXmlCTe geradorXml = GeradorXmlCTe.getInstance();
			ChaveNFe chaveCTe = ChaveNFe.montaChaveNFe(notaVO, 1);
			Element xmlCTe = geradorXml.gerarXmlNota(numeroNota, chaveCTe);
			docCTe = new Document(xmlCTe);
			geradorXml.releaseResources();
		}
		XMLOutputter xmlOut = new XMLOutputter(Format.getPrettyFormat());
		CustomByteArrayOutputStream out = new CustomByteArrayOutputStream();
		xmlOut.output(docCTe, out);
		return out.getInternalBuffer();
	}

	/**
	 * Este método gera o xml de cada CT-e.
	 * @throws Exception
	 * @throws SQLException
	 */
	private void gerarXmlNotas() throws Exception, SQLException {
		gerarXmlNotas(false);
	}

	/**
	 * Este método gera o xml de cada CT-e.
	 * @throws Exception
	 * @throws SQLException
	 */
	@Override
	protected void gerarXmlNotas(boolean tipoEmissaoResolvido) throws Exception, SQLException {
		GeradorXmlCTe geradorXmlCTe = GeradorXmlCTe.getInstance();
		for (Iterator<Empresa> itEmpresa = empresas.iterator(); itEmpresa.hasNext();) {
			Empresa empresa = (Empresa) itEmpresa.next();
			for (Iterator<ModeloDocumento> itModeloDocumento = empresa.modelosDocumento.values().iterator(); itModeloDocumento.hasNext();) {
				ModeloDocumento modeloDocumento = (ModeloDocumento) itModeloDocumento.next();
				for (Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator(); ite.hasNext();) {
					DocumentoEletronico cte = (DocumentoEletronico) ite.next();
					//Carrega dados do cabecalho da nota
					PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", cte.numeroUnico);
					DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
					boolean enviadaEpec = notaJaEnviadaEPEC(notaVO);
					// Only notes with no status, or with status "V" or "R", get a new key and
					// freshly generated XML; the other statuses reuse the XML already stored.
					if (cte.status == null || "V-R".indexOf(cte.status) > -1) {
						boolean salvaChaveCab = true;
						// When NUMNOTA is 0, the key is built with NUMNOTA 1 and any previous key
						// is dropped. The key is then not written to the header, and because the
						// entity is not updated, the temporary 1 is not persisted either.
						if (notaVO.asInt("NUMNOTA") == 0) {
							salvaChaveCab = false;
							notaVO.setProperty("NUMNOTA", BigDecimal.ONE);
							cte.chave = null;
						}
						// This runs once per note while the flag is false, so the model's
						// tipoEmissao must be settled before the key below is built from it.
						if (!tipoEmissaoResolvido) {
							resolveTiposEmissao(empresa, modeloDocumento);
						}
						if (cte.chave == null) {
							cte.chave = ChaveNFe.montaChaveNFe(notaVO, modeloDocumento.tipoEmissao);
							if (cte.chave == null) {
								throw new IllegalStateException("A chave do CT-e n\u00e3o foi gerada.");
							}
						}
						cte.xml = geradorXmlCTe.gerarXmlNota(cte.numeroUnico, cte.chave);
						if (salvaChaveCab) {
							salvaChaveCabNota(notaVO, cte, empresa.ambienteCTe);
							notaEntity.setValueObject((EntityVO) notaVO);
						}
					} else if ("I".equals(cte.status)) {
						int tipoEmissaoNota = notaVO.asInt("TPEMISCTE");
						if (tipoEmissaoNota != modeloDocumento.tipoEmissao) {
							ite.remove();
							continue;
						}
						cte.enviar = false;
						carregarXmlNota(notaVO, cte);
					} else if ("S".equals(cte.status)) {
						// If loading the stored XML fails, the XML is regenerated, but only when
						// the number and key are both known; otherwise the original error is
						// rethrown.
						try {
							carregarXmlNota(notaVO, cte);
						} catch (Exception e) {
							if ((cte.numeroUnico == null) || (cte.chave == null)) {
								throw e;
							}
							cte.xml = geradorXmlCTe.gerarXmlNota(cte.numeroUnico, cte.chave);
						}
					} else {
						carregarXmlNota(notaVO, cte);
					}
					// A note already sent through EPEC may only proceed under normal emission
					// (type 1). Under any other type it is dropped here and an explanation is
					// logged.
					if ((enviadaEpec) && (modeloDocumento.tipoEmissao != 1)) {
						ite.remove();
						adicionaAcompanhamento(cte, "Nota enviada anteriormente para conting\u00eancia EPEC. S\u00f3 pode ser autorizada pela SEFAZ.");
					}
				}
				// Under type 4, every note still in the model also gets an EPEC event XML built
				// from its key.
				if (modeloDocumento.tipoEmissao == 4) {
					for (Iterator<DocumentoEletronico> itNFe = modeloDocumento.notas.iterator(); itNFe.hasNext();) {
						DocumentoEletronico nfe = (DocumentoEletronico) itNFe.next();
						nfe.xmlDpec = geradorXmlCTe.gerarXmlEPEC(nfe.numeroUnico, "Contingencia EPEC em decorrencia de problemas tecnicos.", nfe.chave, empresa);
					}
				}
			}
		}
		geradorXmlCTe.releaseResources();
	}

	/**
	 * Este método salva a chave da nota no cabeçalho da nota.
	 * @param notaVO VO do cabeçalho da nota.
	 * @param cte Objeto {@link DocumentoEletronico}
	 * com a chave da nota preenchida.
	 * @param ambiente ambiente do CT-e da empresa.
	 */
	private void salvaChaveCabNota(DynamicVO notaVO, DocumentoEletronico cte,
			String ambiente) {
		// Stores the key, its random number, the emission type and the environment so later runs
		// can reuse the same key.
		notaVO.setProperty("NUMALEATORIOCTE", BigDecimalUtil.valueOf(cte.chave.getNumeroAleatorio()));
		notaVO.setProperty("CHAVECTE", cte.chave.getChave());
		notaVO.setProperty("TPEMISCTE", BigDecimalUtil.valueOf(cte.chave.getTipoEmissao()));
		notaVO.setProperty("TPAMBCTE", ambiente);
		Timestamp now = TimeUtils.getNow();
		Timestamp dataMovimento = notaVO.asTimestamp("DTMOV");
		// HRMOV is refreshed only when the movement date is today; notes dated on other days keep
		// their recorded time.
		if (TimeUtils.compareOnlyDates(dataMovimento, now) == 0) {
			// Só atualiza a hora de movimento se o documento estiver com a data de movimento igual a atual.
			notaVO.setProperty("HRMOV", TimeUtils.timestamp2BigDecimal(now));
		}
	}

	/**
	 * Este método valida o xml de cada nota.
	 * @throws Exception
	 */
	@Override
	protected void validarXmlsNotas() throws Exception {
		for (Iterator<Empresa> itEmpresa = empresas.iterator(); itEmpresa.hasNext();) {
			Empresa empresa = (Empresa) itEmpresa.next();
			for (Iterator<ModeloDocumento> itModeloDocumento = empresa.modelosDocumento.values().iterator(); itModeloDocumento.hasNext();) {
				ModeloDocumento modeloDocumento = (ModeloDocumento) itModeloDocumento.next();
				// One params map serves all notes of the model. addCustomParams writes into it for
				// each note, so values from one note can remain for the next.
				Map<String, String> params = new HashMap<String, String>();
				params.put("idLote", "1");
				params.put("uf", empresa.uf);
				params.put("cnpj", empresa.cgc);
				params.put("tipoAmbiente", empresa.ambienteCTe);
				params.put("opcaoEnvio", CTeUtils.getOpcaoEnvioPorTipoEmissao(modeloDocumento.tipoEmissao, empresa.uf));
				for (Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator(); ite.hasNext();) {
					DocumentoEletronico cte = (DocumentoEletronico) ite.next();
					addCustomParams(params, cte.codModDoc, 0);
					// Notes whose XML is already signed are counted as valid without schema
					// validation.
					if (cte.xmlAssinado) {
						empresa.notasValidas++;
					} else {
						// The note is wrapped in a version 2.00 enviCTe with lot id 1 only for
						// validation, with the CT-e namespace applied to the whole tree.
						Element enviCTe = new Element("enviCTe");
						XMLUtils.setAttibuteValue(enviCTe, "versao", "2.00");
						XMLUtils.addContentElement(enviCTe, "idLote", "1");
						enviCTe.addContent(cte.xml);
						XMLUtils.setNamespaceRecursively(enviCTe, Constants.NAMESPACE_CTE);
						try {
							final Document cteDoc = new Document(enviCTe);
							SanNFe.getInstance().validarCTe(cteDoc, params);
							empresa.notasValidas++;
						} catch (Exception e) {
							tratarXmlInvalido(ite, cte, e);
						} finally {
							// The note element is detached in every case because a JDOM element
							// can have only one parent. Adding it to another lot document later
							// would fail while it still belongs to this wrapper.
							cte.xml.detach();
						}
					}
				}
			}
		}
	}

	/**
	 * Este método remove empresas que não possuem nenhuma nota válida para processar.
	 */
	@Override
	protected void removeEmpresasSemNotasValidas() {
		Iterator<Empresa> ite = empresas.iterator();
		while (ite.hasNext()) {
			Empresa empresa = (Empresa) ite.next();
			for (Iterator<ModeloDocumento> itModeloDocumento = empresa.modelosDocumento.values().iterator(); itModeloDocumento.hasNext();) {
				ModeloDocumento modeloDocumento = (ModeloDocumento) itModeloDocumento.next();
				// A company is removed only when it has at least one model and no valid notes. A
				// company with no models stays in the list.
				if (empresa.notasValidas < 1) {
					ite.remove();
					break;
				}
			}
		}
	}

}
