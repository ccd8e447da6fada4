package br.com.meldaria.modelcore.comercial.nfe;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SASUtil;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.util.Constants;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * CT-e variant of the electronic document service. Status lives in STATUSCTE, files in ArquivoCTe,
 * and the processed XML root is cteProc with protocol protCTe.
 */
public class ServicosCTeHelper extends DocumentoEletronicoHelper {

	/**
	 * QR code text per CT-e key, rebuilt by gerarUrlQRCode.
	 */
	private Map<String, String> qrCodePorChave;

	@Override
	protected Collection<BigDecimal> buildAnexosEmailNota(DynamicVO notaVO) throws Exception {
		Collection<BigDecimal> anexos = new ArrayList<BigDecimal>();

		String tipoAnexo = getTipoAnexo(notaVO);

		String nomeXmlNFe = null;
		String nomeXmlCCe = null;

		// condicao para verificar se sera ".Zip" ou ".Xml"
		if("Z".equals(tipoAnexo)) {
			nomeXmlNFe = notaVO.asString("CHAVECTE") + "-cte.zip";
			nomeXmlCCe = notaVO.asString("CHAVECTE") + "-cce.zip";
		} else {
			nomeXmlNFe = notaVO.asString("CHAVECTE") + "-cte.xml";
			nomeXmlCCe = notaVO.asString("CHAVECTE") + "-cce.xml";
		}

		byte[] conteudoXmlCTe = CTeUtils.buildXmlEnvCli(this.buildParams(new Empresa(notaVO.asDymamicVO("Empresa"))),
				notaVO);

		// Envia arquivo ".Zip"
		if ("Z".equals(tipoAnexo)) {
			// The entry inside the archive is the .zip file name with ".xml" appended, e.g.
			// "<key>-cte.zip.xml".
			conteudoXmlCTe = ZipUtils.zip(nomeXmlNFe + ".xml", conteudoXmlCTe);
		}

		DynamicVO anexoVO = this.salvarAnexo(nomeXmlNFe, conteudoXmlCTe);
		anexos.add(anexoVO.asBigDecimal("NUANEXO"));

		char[] conteudo = notaVO.asDymamicVO("ArquivoCTe").asClob("XMLENVCARTENVCLI");

		// The correction letter (CC-e) is attached only when its client XML exists and is not
		// empty. It is encoded as UTF-8.
		if (conteudo != null && conteudo.length > 0) {
			byte[] conteudoXmlCCe = new String(notaVO.asDymamicVO("ArquivoCTe").asClob("XMLENVCARTENVCLI"))
					.getBytes("UTF-8");

			// Envia arquivo ".Zip"
			if ("Z".equals(tipoAnexo)) {
				conteudoXmlCCe = ZipUtils.zip(nomeXmlCCe + ".xml", conteudoXmlCCe);
			}

			anexoVO = this.salvarAnexo(nomeXmlCCe, conteudoXmlCCe);
			anexos.add(anexoVO.asBigDecimal("NUANEXO"));
		}

		// Gera o PDF (DACTE) para enviar como anexo
		Collection<DynamicVO> impressoesList = gerarJasperPrintAnexo(notaVO.asBigDecimal("NUNOTA"));
		if (impressoesList != null && !impressoesList.isEmpty()) {
			// Only the first stored print is used. Content that does not deserialize to a
			// JasperPrint adds no DACTE attachment.
			DynamicVO impressaoVO = (DynamicVO) impressoesList.iterator().next();
			byte[] bytes = (byte[]) impressaoVO.getProperty("CONTEUDO");
			if (bytes != null) {
				ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
				ObjectInputStream ois = new ObjectInputStream(bais);
				Object content = ois.readObject();
				if (content instanceof JasperPrint) {
					JasperPrint jasperPrint = (JasperPrint) content;
					byte[] pdf = JasperExportManager.exportReportToPdf(jasperPrint);
					DynamicVO anexoDanfeVO = (DynamicVO) this.dwfFacade.getDefaultValueObjectInstance("AnexoMensagem");
					anexoDanfeVO.setProperty("TIPO", "application/pdf");
					anexoDanfeVO.setProperty("ANEXO", pdf);
					anexoDanfeVO.setProperty("NOMEARQUIVO", notaVO.asString("CHAVECTE") + "-dacte.pdf");
					PersistentLocalEntity anexoDanfeEntity = this.dwfFacade.createEntity("AnexoMensagem",
							(EntityVO) anexoDanfeVO);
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
		for (Empresa empresa : this.empresas) {
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				for (DocumentoEletronico documentoEletronico : modeloDocumento.notas) {
					PersistentLocalEntity notaEntity = this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota",
							documentoEletronico.numeroUnico);
					DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
					// A cleared STATUSCTE makes gerarXmlNotas regenerate the XML on the next run.
					notaVO.setProperty("STATUSCTE", null);
					notaEntity.setValueObject((EntityVO) notaVO);
				}
			}
		}
	}

	public byte[] gerarXMLDaNotaEmArquivo(BigDecimal numeroNota) throws Exception {
		DynamicVO notaVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroNota);
		DynamicVO arquivoNotaVO = null;
		try {
			BigDecimal nunota = notaVO.asBigDecimal("NUNOTA");
			arquivoNotaVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKey(this.getInstanceNameArquivosXML(),
					nunota);
		} catch (Exception ignored) {

		}
		Document docCTe = null;
		// A missing file entry or an empty XML column triggers regeneration with an
		// emission-type-1 key. Lookup errors are ignored and treated as "no stored file".
		if (arquivoNotaVO == null || arquivoNotaVO.asClob("XML") == null) {
			GeradorXmlCTe geradorXml = GeradorXmlCTe.getInstance();
			ChaveNFe chaveCTe = ChaveNFe.montaChaveNFe(notaVO, 1);
			Element xmlCTe = geradorXml.gerarXmlNota(numeroNota, chaveCTe);
			docCTe = new Document(xmlCTe);
			geradorXml.releaseResources();
		} else {
			docCTe = this.xmlIn.build(new CharArrayReader(arquivoNotaVO.asClob("XML")));
		}
		XMLOutputter xmlOut = new XMLOutputter(Format.getPrettyFormat());
		CustomByteArrayOutputStream out = new CustomByteArrayOutputStream();
		xmlOut.output(docCTe, out);
		return out.getInternalBuffer();
	}

	private void gerarXmlNotas() throws Exception, SQLException {
		this.gerarXmlNotas(false);
	}

	@Override
	protected void gerarXmlNotas(boolean tipoEmissaoResolvido) throws Exception, SQLException {
		GeradorXmlCTe geradorXmlCTe = GeradorXmlCTe.getInstance();

		for (Empresa empresa : this.empresas) {
			RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambienteCTe);
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator();
				while (ite.hasNext()) {
					DocumentoEletronico cte = ite.next();
					PersistentLocalEntity notaEntity = this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota",
							cte.numeroUnico);
					DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
					boolean enviadaEpec = this.notaJaEnviadaEPEC(notaVO);
					// Sem status, ou com status "V"/"R": o XML precisa ser gerado novamente
					if (cte.status == null || "V-R".indexOf(cte.status) > -1) {
						boolean salvaChaveCab = true;

						// NUMNOTA zero means no number yet. The placeholder 1 only lets a key be
						// built, so the old key is dropped and nothing is written back to the
						// header, since that key would be based on the placeholder.
						if (notaVO.asInt("NUMNOTA") == 0) {
							salvaChaveCab = false;
							notaVO.setProperty("NUMNOTA", BigDecimal.ONE);
							cte.chave = null;
						}

						if (!tipoEmissaoResolvido) {
							this.resolveTiposEmissao(empresa, modeloDocumento);
						}

						// The key takes modeloDocumento.tipoEmissao, so emission types must be
						// resolved before this point.
						if (cte.chave == null)
							cte.chave = ChaveNFe.montaChaveNFe(notaVO, modeloDocumento.tipoEmissao);
						if (cte.chave == null) {
							throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03991", new IllegalStateException("A chave do CT-e não foi gerada."));
						}

						cte.xml = geradorXmlCTe.gerarXmlNota(cte.numeroUnico, cte.chave);

						if (salvaChaveCab) {
							salvaChaveCabNota(notaVO, cte, empresa.ambienteCTe);
							notaEntity.setValueObject((EntityVO) notaVO);
						}
					} else if ("I".equals(cte.status)) {
						// "I": a note whose stored emission type differs from the batch's current
						// type leaves this batch. Otherwise its existing XML is reloaded and it is
						// not sent again.
						int tipoEmissaoNota = notaVO.asInt("TPEMISCTE");
						if (tipoEmissaoNota != modeloDocumento.tipoEmissao) {
							ite.remove();
							continue;
						} else {
							cte.enviar = false;
							this.carregarXmlNota(notaVO, cte);
						}
					} else if ("S".equals(cte.status)) {
						// "S": the stored XML is preferred. If loading fails, the XML is rebuilt
						// only when both the number and the key are known; otherwise the error
						// propagates.
						try {
							this.carregarXmlNota(notaVO, cte);
						} catch (Exception e) {
							if ((cte.numeroUnico != null) && (cte.chave != null)) {
								cte.xml = geradorXmlCTe.gerarXmlNota(cte.numeroUnico, cte.chave);
							} else {
								throw e;
							}
						}
					} else {
						this.carregarXmlNota(notaVO, cte);
					}

					// A note already sent under EPEC contingency stays in the batch only when the
					// batch uses normal emission (type 1).
					if (enviadaEpec && modeloDocumento.tipoEmissao != 1) {
						ite.remove();
						this.adicionaAcompanhamento(cte,
								"Nota enviada anteriormente para contingência EPEC. Só pode ser autorizada pela SEFAZ.");
					}
				}
				// Type 4 builds an EPEC event for every note still in the list, so it must run
				// after the removals above.
				if (modeloDocumento.tipoEmissao == 4) {
					for (DocumentoEletronico nfe : modeloDocumento.notas) {
						nfe.xmlDpec = geradorXmlCTe.gerarXmlEPEC(nfe.numeroUnico,
								"Contingencia EPEC em decorrencia de problemas tecnicos.", nfe.chave, empresa);
					}
				}
			}
		}
		geradorXmlCTe.releaseResources();
	}

	private void salvaChaveCabNota(DynamicVO notaVO, DocumentoEletronico cte, String ambiente) {
		notaVO.setProperty("NUMALEATORIOCTE", BigDecimalUtil.valueOf(cte.chave.getNumeroAleatorio()));
		notaVO.setProperty("CHAVECTE", cte.chave.getChave());
		notaVO.setProperty("TPEMISCTE", BigDecimalUtil.valueOf(cte.chave.getTipoEmissao()));
		notaVO.setProperty("TPAMBCTE", ambiente);
		Timestamp now = TimeUtils.getNow();
		Timestamp dataMovimento = notaVO.asTimestamp("DTMOV");
		// HRMOV is refreshed only when DTMOV falls on today's date; older movements keep their
		// time.
		if (TimeUtils.compareOnlyDates(dataMovimento, now) == 0) {
			notaVO.setProperty("HRMOV", TimeUtils.timestamp2BigDecimal(now));
		}
	}

	@Override
	protected void validarXmlsNotas() throws Exception {
		for (Empresa empresa : this.empresas) {
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("idLote", "1");
				params.put("uf", empresa.uf);
				params.put("cnpj", empresa.cgc);
				params.put("tipoAmbiente", empresa.ambienteCTe);
				params.put("opcaoEnvio",
						CTeUtils.getOpcaoEnvioPorTipoEmissao(modeloDocumento.tipoEmissao, empresa.uf));
				// If the parameter cannot be read, "debug.xml.log" is left out of params.
				try {
					params.put("debug.xml.log",
							String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
				} catch (Exception ignored) {
				}
				Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator();
				while (ite.hasNext()) {
					DocumentoEletronico cte = ite.next();
					// params is shared by all notes of the model, so per-note keys are overwritten
					// on each pass.
					params.put("ehCteOS", cte.ehCTeOS ? "S" : "N");
					this.addCustomParams(params, cte.codModDoc, empresa.versaoCTe);
					// Already signed XML is counted as valid without being validated again.
					if (cte.xmlAssinado) {
						empresa.notasValidas++;
						continue;
					}
					Element enviCTe = null;
					String ehSincrono = ehCTeSincrono(empresa) ? "S" : "N";
					params.put("ehSincrono", ehSincrono);
					// CT-e OS or synchronous sending validates the CT-e element itself. Otherwise
					// it is wrapped in an enviCTe batch with idLote 1.
					if (cte.ehCTeOS || "S".equals(ehSincrono)) {
						enviCTe = cte.xml;
						XMLUtils.setAttibuteValue(enviCTe, "versao", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());
					} else {
						enviCTe = new Element("enviCTe");
						XMLUtils.setAttibuteValue(enviCTe, "versao", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());
						XMLUtils.addContentElement(enviCTe, "idLote", "1");
						enviCTe.addContent(cte.xml);
					}
					XMLUtils.setNamespaceRecursively(enviCTe, Constants.NAMESPACE_CTE);
					try {
						Document cteDoc = new Document(enviCTe);
						SanNFe.getInstance().validarCTe(cteDoc, params);
						empresa.notasValidas++;
					} catch (Exception e) {
						this.tratarXmlInvalido(ite, cte, e);
					} finally {
						// JDOM lets an element have only one parent. Detaching frees cte.xml from
						// enviCTe or the temporary Document, whether validation passed or not.
						cte.xml.detach();
					}
				}
			}
		}
	}

	@Override
	protected void removeEmpresasSemNotasValidas() {
		Iterator<Empresa> ite = this.empresas.iterator();
		while (ite.hasNext()) {
			Empresa empresa = ite.next();
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				// A company with no valid notes is dropped, but only when it has at least one
				// model. The break keeps remove from being called twice for one company.
				if (empresa.notasValidas < 1) {
					ite.remove();
					break;
				}
			}
		}
	}

	@Override
	protected void updateStatusNota(DocumentoEletronico documentoEletronico, String status) throws Exception, PersistenceException {
		PersistentLocalEntity notaEntity = this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota",
				documentoEletronico.numeroUnico);
		DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();

		notaVO.setProperty("STATUSCTE", status);
		notaEntity.setValueObject((EntityVO) notaVO);
	}

	private void insereLogoMeldariaSePermitido(StringBuffer messageBuf) {
		if (!this.paramRemoverLogoMeldariaEmail) {
			messageBuf.append("<HR WIDTH=100% style=\"border:1px solid #228B22;\">");
			messageBuf.append(
					"<a href=\"http://www.vendor.example\"><img src= \"http://images.vendor.example/imagens/logo.jpg\"></a>");
			messageBuf.append(
					"<i>Powered by Vendor Gestão de Negócios. -</i> <a href=\"http://www.vendor.example\">www.vendor.example</a><br>");
			messageBuf.append("<HR WIDTH=100% style=\"border:1px solid #228B22;\">");
		}
	}

	private void marcarStatusNotaComoAguardandoCorrecao(DocumentoEletronico documentoEletronico, Element xmlProtocolo)
			throws Exception {
		PersistentLocalEntity notaEntity = this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota",
				documentoEletronico.numeroUnico);
		DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
		this.marcarStatusNotaComoAguardandoCorrecao(documentoEletronico, xmlProtocolo, notaVO);
		notaEntity.setValueObject((EntityVO) notaVO);
	}

	@Override
	protected void marcarStatusNotaComoAguardandoCorrecao(DocumentoEletronico documentoEletronico, Element xmlProtocolo,
			DynamicVO notaVO) throws Exception {
		// "R" makes the next gerarXmlNotas rebuild this note's XML.
		notaVO.setProperty("STATUSCTE", "R");
		documentoEletronico.status = "R";
		this.adicionaAcompanhamento(documentoEletronico, XMLUtils.getContentChildAsString(xmlProtocolo, "xMotivo"));
	}

	@Override
	protected void validarLicencaDeUso() {
		SASUtil.checarLicencaDeUso(new String[] { "30656", "20486" },
				"O serviço de emissão de CT-e não está presente em sua licença de uso do sistema, verifique.");
	}

	@Override
	protected void addCustomParams(Map<String, String> params, int codModDoc, int versao) throws Exception {
		params.put("tipo", "cte");
		params.put("versao", CTeUtils.getVersaoTag(versao).toString());
	}

	@Override
	protected String getColumnNameTipoEmissao() {
		return "TPEMISCTE";
	}

	@Override
	protected String getInstanceNameArquivosXML() {
		return "ArquivoCTe";
	}

	@Override
	protected String getProtocoloTagName() {
		return "protCTe";
	}

	@Override
	protected String getRootTagName() {
		return "cteProc";
	}

	@Override
	protected Namespace getNamespace() {
		return ConstantsCTe.NAMESPACE_CTE;
	}

	@Override
	protected String getTagVersao(String tag, int codModDoc, Empresa empresa) throws Exception {
		return CTeUtils.getVersaoTag(empresa.versaoCTe);
	}

	@Override
	public void enviarEmailXMLNota(final BigDecimal nuNota) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			DynamicVO notaVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
			if (!ComercialUtils.ehCTE(notaVO)) {
				this.relatorioServicos.addAviso(nuNota, "A nota " + nuNota + " Não está configurada para ser CTe.");
				return;
			}
			final DynamicVO arquivoCTe = notaVO.asDymamicVO("ArquivoCTe");
			// Email goes out only for approved notes ("A") that have a stored XML.
			if ((!"A".equals(notaVO.asString("STATUSCTE")) || arquivoCTe.getProperty("XML") == null)) {
				this.relatorioServicos.addAviso(nuNota, "A nota ainda não foi aprovada.");
				return;
			}
			DynamicVO empresaFinVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", notaVO
					.asBigDecimal("CODEMP"));
			// An empty or "0" environment means the company is in neither homologation nor
			// production.
			if (StringUtils.isEmpty(empresaFinVO.asString("TPAMBCTE")) || "0".equals(empresaFinVO.asString("TPAMBCTE"))) {
				this.relatorioServicos.addAviso(nuNota, "O ambiente CTE-e da empresa \"" + notaVO.asBigDecimal("CODEMP")
						+ "\" não está em Homologação/Produção.");
				return;
			}
			// The send runs in its own transaction. The session is closed in the finally block,
			// also after the early returns.
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					ServicosCTeHelper.this.enviarEmailNota(notaVO);
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	private void gerarUrlQRCode() throws Exception {
		// One params map serves every company and note. Each pass overwrites the keys it uses.
		Map<String, String> params = new HashMap<String, String>();

		// QR codes from an earlier run are discarded, so the map holds only this run's keys.
		if (this.qrCodePorChave == null) {
			this.qrCodePorChave = new HashMap<String, String>();
		} else if (!this.qrCodePorChave.isEmpty()) {
			this.qrCodePorChave.clear();
		}
		for (Empresa empresa : this.empresas) {
			if (!this.podeGerarQRCode(empresa)) {
				continue;
			}

			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				params.put("idLote", "1");
				params.put("uf", empresa.uf);
				params.put("cnpj", empresa.cgc);
				params.put("tipoAmbiente", empresa.ambienteCTe);
				params.put("versaoQrCode", "1.00");

				try {
					params.put("debug.xml.log",
							String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
				} catch (Exception ignored) {
				}

				Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator();
				while (ite.hasNext()) {
					DocumentoEletronico cte = ite.next();
					params.put("tipoEmissao", String.valueOf(cte.chave.getTipoEmissao()));
					// The send option is fixed at 1 here, whatever the batch emission type.
					params.put("opcaoEnvio", String.valueOf(1));

					params.put("ehCteOS", cte.ehCTeOS ? "S" : "N");
					this.addCustomParams(params, cte.codModDoc, empresa.versaoCTe);

					if (cte.xmlAssinado) {
						empresa.notasValidas++;
						continue;
					}

					params.put("chCTe", cte.chave.getChave());
					params.put("tpAmb", empresa.ambienteCTe);

					Element ctesElem = new Element("ctes");
					XMLUtils.addContentElement(ctesElem, "cte", XMLUtils.elementToString(cte.xml));

					SanNFe validatorVersion = SanNFe.validatorVersion();
					NFeServiceReturn retornoServico = validatorVersion.montarQRCodeCTe(new Document(ctesElem), params);
					Element returnElement = retornoServico.getElement();
					Element qrCodeElem = XMLUtils.SimpleXPath.selectSingleNode(returnElement, ".//cte/qrCodCTe");

					// A response without qrCodCTe aborts the whole run. Codes already stored stay
					// in the map.
					if(qrCodeElem == null){
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04893", new Exception("Erro interno: O servi\u00c3\u00a7o do Sannfe n\u00c3\u00a3o retornou XML v\u00c3\u00a1lido de QRCode."));
					}

					// The code is kept both in memory, by key, and in ArquivoCTe.QRCODE.
					qrCodePorChave.put(cte.chave.getChave(), qrCodeElem.getText());

					PersistentLocalEntity arquivoMDFeEntity = this.dwfFacade.findEntityByPrimaryKey("ArquivoCTe", cte.numeroUnico);
					DynamicVO arquivoNFeVo = (DynamicVO) arquivoMDFeEntity.getValueObject();
					arquivoNFeVo.setProperty("QRCODE", qrCodeElem.getText());

					arquivoMDFeEntity.setValueObject((EntityVO) arquivoNFeVo);
				}

			}
		}
	}
}
