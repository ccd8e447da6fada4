package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.BoletoHelper;
import br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper;
import br.com.meldaria.modelcore.comercial.centrais.NotaRemessaHelper;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.modelcore.comercial.centrais.ValidadorNotaRemessa;
import br.com.meldaria.modelcore.util.LockTableUtils;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.exception.IlegalUfException;
import br.com.meldaria.nfe.exception.SanNFeException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.BusinessException;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import org.jdom.Element;

public class ServicosCTeHelper extends DocumentoEletronicoHelper {

	/**
	 * Picks tipoEmissao from the company's contingency setting. "A" uses the SVC for the UF. "B"
	 * uses it only when the status query returns 107 and otherwise falls back to 4. "C" forces 4,
	 * and "E" forces 1. Any other value leaves tipoEmissao unchanged.
	 */
	private void determinaContingencia(final Empresa empresa, final ModeloDocumento modeloDocumento)
			throws Exception, IlegalUfException {

		// Must run first because it may replace contingenciaCTe with the user's choice and it sets
		// the flag tested below.
		verificaContingenciaUsuario(empresa);

		// When the user still has to choose, tipoEmissao keeps its current value, but the EPEC
		// check below still runs.
		if (!empresa.solicitarContingenciaUsuario) {
			if ("A".equals(empresa.contingenciaCTe)) {
				modeloDocumento.tipoEmissao = SvcCTePorUf.buscaSvcPorUf(empresa.uf);
			} else if ("B".equals(empresa.contingenciaCTe)) {
				modeloDocumento.tipoEmissao = SvcCTePorUf.buscaSvcPorUf(empresa.uf);
				final int statusSVC = getStatusServico(empresa, modeloDocumento.codigo, modeloDocumento.tipoEmissao);
				// A failed query returns -1, which also falls back to 4.
				if (statusSVC != 107) {
					modeloDocumento.tipoEmissao = 4;
				}
			} else if ("C".equals(empresa.contingenciaCTe)) {
				modeloDocumento.tipoEmissao = 4;
			} else if ("E".equals(empresa.contingenciaCTe)) {
				modeloDocumento.tipoEmissao = 1;
			}
		}

		validaDocumentosEmissaoEPEC(modeloDocumento);
	}

	// Na emissão EPEC só são aceitos CT-e do tipo Normal.
	private void validaDocumentosEmissaoEPEC(final ModeloDocumento modeloDocumento) throws BusinessException {
		// Only type 4 is checked, and documents that are not ConhecimentoDeTransporteEletronico
		// are ignored.
		if (modeloDocumento.tipoEmissao == 4) {
			for (final DocumentoEletronico documento : modeloDocumento.notas) {
				if (documento instanceof ConhecimentoDeTransporteEletronico) {
					final ConhecimentoDeTransporteEletronico cte = (ConhecimentoDeTransporteEletronico) documento;
					if (!"N".equals(cte.tipoCte)) {
						throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E03989",
								new BusinessException("O CT-e com número único " + cte.numeroUnico + " não é do tipo \"Normal\" e não pode ser emitido com o tipo de emissão \"EPEC\"."));
					}
				}
			}
		}
	}

	/**
	 * For "D" the setting is replaced by the code the user chose for this company. With no choice
	 * it becomes null and the user must be asked. After this call contingenciaCTe no longer holds
	 * "D".
	 */
	private void verificaContingenciaUsuario(Empresa empresa) {
		if ("D".equals(empresa.contingenciaCTe)) {
			// Contingencia configurada para ser digitada pelo usuário durante a emissão da nota.
			empresa.contingenciaCTe = contingenciasSelecionadasPeloUsuario.get(empresa.codigo);
			empresa.solicitarContingenciaUsuario = (empresa.contingenciaCTe == null);
		} else {
			empresa.solicitarContingenciaUsuario = false;
		}
	}

	private int getStatusServico(final Empresa empresa, final int codModDoc, final int tipoEmissaoCTe) throws Exception, IlegalUfException {
		int statusServico = -1;
		try { // se a consulta falhar, o status fica -1.
			statusServico = consultaStatusServico(empresa, tipoEmissaoCTe, codModDoc);
		}  catch (IlegalUfException e) {
			throw e;
		}
		catch (SanNFeException ignored) {
		}
		return statusServico;
	}

	@Override
	protected void processaRetornoLotes()
			throws ParseException, Exception, PersistenceException {
		for (final Empresa empresa : empresas) {
			for (final ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				// Models with type 4 or 5 have no lot return to process here.
				if (modeloDocumento.tipoEmissao == 4 || modeloDocumento.tipoEmissao == 5) {
					continue;
				}

                for (final LoteNFe loteCTe : modeloDocumento.lotes) {
                    for (final DocumentoEletronico cte : loteCTe.notas) {
                        final Element xmlProtocolo = protocolosPorChave.get(cte.chave.getChave());
                        // A note with no protocol in this return is left untouched.
                        if (xmlProtocolo == null) {
                            continue;
                        }

                        DocumentoEletronicoHelper.BlocoExecucao procNotaTask;
                        procNotaTask = new DocumentoEletronicoHelper.BlocoExecucao() {

                            @Override
                            public void executa() throws Exception {
                                // Bloqueia a nota enquanto o retorno é gravado.
                                LockTableUtils.lockNotaBD(cte.numeroUnico);

                                final Timestamp dhRecebimento = parseDataRecebimento(xmlProtocolo);
                                int codigoStatus = XMLUtils.getContentChildAsBigDecimal(xmlProtocolo, "cStat").intValue();
                                String numeroProtocolo = XMLUtils.getContentChildAsString(xmlProtocolo, "nProt");

                                final PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey(
                                        "CabecalhoNota", cte.numeroUnico);

                                final DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();

                                // The raw cStat is mapped through getStatusServicoNFe before the
                                // switch, so the cases match the mapped code rather than the value
                                // in the XML.
                                codigoStatus = NFeUtils.StatusServicoNFe.getStatusServicoNFe(codigoStatus);

                                switch (codigoStatus) {
                                    case 100: // Autorizado

                                        notaVO.setProperty("NUMPROTOCCTE", numeroProtocolo);
                                        notaVO.setProperty("DHPROTOCCTE", dhRecebimento);
                                        notaVO.setProperty("STATUSCTE", "A");

                                        // Origin notes are updated before this note's VO is
                                        // written back, inside the same transaction block.
                                        ajustaSituacaoCTeOrigem(notaVO);
                                        cte.status = "A";
                                        salvarXmlAutorizado(cte, xmlProtocolo, empresa);
                                        notaEntity.setValueObject((EntityVO) notaVO);

                                        // Errors while generating remittance notes are swallowed
                                        // so they cannot undo the authorization recorded above.
                                        try {
                                            if (ValidadorNotaRemessa.deveGerarRemessa(notaVO)) {
                                                final NotaRemessaHelper helper = new NotaRemessaHelper();

                                                notasRemessa = new ArrayList<>();

                                                notasRemessa.addAll(helper.gerarNotaRemessa(notaVO.asBigDecimal("NUNOTA")));
                                            }
                                        } catch (final Exception ignore) {
                                        }
                                        break;

                                    case 110: // Denegado
                                    case 301:
                                    case 302:
                                    case 303:
                                        //qualquer um deles é tratado como Denegação.
                                        numeroProtocolo = XMLUtils.getContentChildAsString(xmlProtocolo, "nProt");

                                        notaVO.setProperty("NUMPROTOCCTE", numeroProtocolo);
                                        notaVO.setProperty("DHPROTOCCTE", dhRecebimento);
                                        notaVO.setProperty("STATUSCTE", "D");

                                        cte.status = "D";
                                        // The TOP is swapped unless all three hold: global series
                                        // is in use, ATUALEST is found within "E-B" (for example
                                        // "E" or "B"), and the note has products with global
                                        // series.
                                        if (!NumeroSerieGlobalHelper.usaSerieGlobal()
                                                || "E-B".indexOf(notaVO.asString("TipoOperacao.ATUALEST")) == -1
                                                || !NumeroSerieGlobalHelper
                                                .notaPossuiProdutosComSerieGlobal(notaVO)) {
                                            /**
                                             *  So trocar a TOP caso a nota nao use serie global
                                             */
                                            trocaTopDenegada(notaVO, dwfFacade, notaEntity);

                                        }
                                        salvarXmlAutorizado(cte, xmlProtocolo, empresa);

                                        break;

                                    default: // demais status: nota marcada como aguardando correção.
                                        marcarStatusNotaComoAguardandoCorrecao(cte, xmlProtocolo, notaVO);
                                        notaEntity.setValueObject((EntityVO) notaVO);
                                }
                            }
                        };

                        executeOnTransaction(procNotaTask);
                    }
				}
			}
		}

	}

	/**
	 * For a substitution CT-e ("S") the origin note is marked "S". If that origin is itself an
	 * annulment ("A"), the mark goes one level further to the note it annulled. For an annulment
	 * CT-e the origin is marked "A". Without an origin, nothing changes.
	 */
	private void ajustaSituacaoCTeOrigem(final DynamicVO notaVO) throws Exception {

		if ("S".equals(notaVO.asString("TipoOperacao.TIPOCTE"))) {
			// NUNOTA is passed as its absolute value only in the substitution branch.
			PersistentLocalEntity cteSubstituido = getNotaOrigem(notaVO.asBigDecimal("NUNOTA").abs(), dwfFacade);

			if (cteSubstituido != null) {
				DynamicVO cteSubstituidoVO = (DynamicVO) cteSubstituido.getValueObject();

				if ("A".equals(cteSubstituidoVO.asString("TipoOperacao.TIPOCTE"))) {
					// Anulação CTe autorizado, devemos alterar a nota de origem do CTe Anulado...
					cteSubstituido = getNotaOrigem(cteSubstituidoVO.asBigDecimal("NUNOTA"), dwfFacade);
					cteSubstituidoVO = (DynamicVO) cteSubstituido.getValueObject();
				}

				cteSubstituidoVO.setProperty("SITUACAOCTE", "S");

				cteSubstituido.setValueObject((EntityVO) cteSubstituidoVO);
			}
		} else if ("A".equals(notaVO.asString("TipoOperacao.TIPOCTE"))) {

			final PersistentLocalEntity cteAnulado = getNotaOrigem(notaVO.asBigDecimal("NUNOTA"), dwfFacade);

			if (cteAnulado != null) {
				final DynamicVO cteAnuladoVO = (DynamicVO) cteAnulado.getValueObject();

				cteAnuladoVO.setProperty("SITUACAOCTE", "A");

				cteAnulado.setValueObject((EntityVO) cteAnuladoVO);
			}
		}

	}

	/**
	 * Returns the note whose NUNOTA is listed in TGFVAR as NUNOTAORIG for nuNota, or null when
	 * there is none. When several match, only the first one the finder returns is used.
	 */
	public static PersistentLocalEntity getNotaOrigem(final BigDecimal nuNota, final EntityFacade dwfFacade)
			throws Exception {

		final Collection<?> notasOrigem = dwfFacade.findByDynamicFinder(new FinderWrapper(
				"CabecalhoNota",
				"EXISTS (SELECT 1 FROM TGFVAR VAR WHERE VAR.NUNOTA = ? " + "AND VAR.NUNOTAORIG = this.NUNOTA)",
				new Object[]{nuNota}));

		if (!notasOrigem.isEmpty()) {
			// Considera apenas a primeira nota de origem encontrada.
			return (PersistentLocalEntity) notasOrigem.iterator().next();
		}
		return null;

	}

	/**
	 * Builds two XML copies. XMLPROTAUTCTE holds only the serialized protocol element, and
	 * XMLENVCLI holds the full proc document with the CT-e and its protocol. A validation failure
	 * only adds a warning, and both are still saved.
	 */
	private void salvarXmlAutorizado(final DocumentoEletronico docEletronico, final Element xmlNota,
									 final Empresa empresa) throws Exception, PersistenceException {
		final PersistentLocalEntity arquivoNFeEntity = dwfFacade.findEntityByPrimaryKey(getInstanceNameArquivosXML(),
				docEletronico.numeroUnico);
		final DynamicVO arquivoNFeVO = (DynamicVO) arquivoNFeEntity.getValueObject();

		final Element protNFe = new Element(getProtocoloTagName(), getNamespace());
		XMLUtils.setAttibuteValue(protNFe, "versao", CTeUtils.getVersaoTag(empresa.versaoCTe).toString());

		// JDOM refuses to add an element that still has a parent, so the protocol is detached from
		// the return before being wrapped. After this it is no longer part of the return tree.
		xmlNota.detach();
		protNFe.addContent(xmlNota);

		String protocoloXml = xmlOut.outputString(xmlNota);
		// The serialized text uses _&CR&_ and _&LF&_ as line-break placeholders, and they are
		// turned back into the platform line separator before saving.
		protocoloXml = protocoloXml.replaceAll("(_&CR&_)|(_&LF&_)", System.getProperty("line.separator"));
		arquivoNFeVO.setProperty("XMLPROTAUTCTE", protocoloXml.toCharArray());

		final Element cteProc = docEletronico.ehCTeOS ? new Element("cteOSProc") : new Element(getRootTagName());
		XMLUtils.setAttibuteValue(cteProc, "versao", CTeUtils.getVersaoTag(empresa.versaoCTe));
		// Cloned so the note's own XML element is not moved into the proc tree.
		cteProc.addContent((Element) docEletronico.xml.clone());
		cteProc.addContent(protNFe);
		// Applied after both children are added so the cloned CT-e and the protocol end up in the
		// root namespace.
		XMLUtils.setNamespaceRecursively(cteProc, getNamespace());

		String xmlEnvio = xmlOut.outputString(cteProc);
		xmlEnvio = xmlEnvio.replaceAll("(_&CR&_)|(_&LF&_)", System.getProperty("line.separator"));

		Map<String, String> params = buildParams(empresa);
		addCustomParams(params, docEletronico.codModDoc, empresa.versaoCTe);
		params.put("ehCteOS", docEletronico.ehCTeOS ? "S" : "N");

		try {
			SanNFe.getInstance().cteValidarXmlEnvio(XMLUtils.buildDocumentFromString(xmlEnvio), params);
		} catch (final Exception e) {
			String msg = StringUtils.getEmptyAsNull(e.getMessage());
			if (msg == null) {
				msg = "[Erro interno]";
			}
			relatorioServicos.addAviso(docEletronico.numeroUnico,
					"Erro na validação do arquivo xml de distribuíção da nota. " + msg);
		}

		arquivoNFeVO.setProperty("XMLENVCLI", xmlEnvio.toCharArray());
		arquivoNFeEntity.setValueObject((EntityVO) arquivoNFeVO);
	}

	@Override
	protected void processarCompensacao() throws Exception {
		processarCompensacoes();
	}
	/**
	 * Type 5 prints every note of the model without checking status and generates no boletos.
	 * Other types print or bill only the notes in lots whose status is "A" or "S", following each
	 * note's own flags. Pending prints are reported once, after all notes.
	 */
	@Override
	protected void solicitaImpressoes() throws Exception {
		final ImpressaoNotaHelpper impressaoNotaHelper = new ImpressaoNotaHelpper();
		final BoletoHelper boletoHelper = new BoletoHelper();
		for (final Empresa empresa : empresas) {
			for (final ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				if (modeloDocumento.tipoEmissao == 5) {
					for (final DocumentoEletronico cte : modeloDocumento.notas) {

						DocumentoEletronicoHelper.BlocoExecucao impNotaTask = new DocumentoEletronicoHelper.BlocoExecucao() {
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

					continue;
				}

				for (final LoteNFe loteCTe : modeloDocumento.lotes) {
					for (final DocumentoEletronico cte : loteCTe.notas) {

						DocumentoEletronicoHelper.BlocoExecucao impNotaTask = new DocumentoEletronicoHelper.BlocoExecucao() {
							@Override
							public void executa() throws Exception {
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
			}
		}

		if (impressaoNotaHelper.hasImpressoesPendentes()) {
			relatorioServicos.addImpressoesSolicitadas(impressaoNotaHelper.getImpressoesSolicitadas());
		}

		if (boletoHelper.hasImpressoesPendentes()) {
			relatorioServicos.addImpressoesSolicitadas(boletoHelper.getImpressoesSolicitadas());
		}
	}

	/**
	 * Groups the notes of each model into lots and returns how many lots were created. The map is
	 * rebuilt per model, so the same lot number under two models yields two LoteNFe.
	 */
	@Override
	protected int carregaLotes() throws Exception {
		int lotesCarregados = 0;

		for (final Empresa empresa : empresas) {
			for (final ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				final Map<BigDecimal, LoteNFe> lotesProcessados = new HashMap<>();

				for (final DocumentoEletronico docEletronico : modeloDocumento.notas) {
					// Such a note is marked as not to be sent and stays out of every lot.
					if (docEletronico.numeroLote == null) {
						// Nota sem lote não é enviada.
						docEletronico.enviar = false;
						continue;
					}

					LoteNFe loteNFe = lotesProcessados.get(docEletronico.numeroLote);
					final DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
							docEletronico.numeroUnico);

					if (loteNFe == null) {
						final DynamicVO loteVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO(
								"LoteNotaFiscalEletronica",
								docEletronico.numeroLote);
						loteNFe = new LoteNFe(loteVO, docEletronico.codModDoc);

						// Lookups use docEletronico.numeroLote while the key is
						// loteNFe.numeroLote. BigDecimal.equals also compares scale, so both
						// values must match exactly.
						lotesProcessados.put(loteNFe.numeroLote, loteNFe);
						modeloDocumento.lotes.add(loteNFe);

						// The first note fixes the lot's emission type, and any later note with a
						// different value aborts the whole load.
						loteNFe.opcaoEnvio = cabVO.asInt(getColumnNameTipoEmissao());
						lotesCarregados++;
					} else if (cabVO.asInt(getColumnNameTipoEmissao()) != loteNFe.opcaoEnvio) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03990",
								new Exception("Notas do mesmo lote " + "(" + docEletronico.numeroLote
										+ ") com tipos de emissão "
										+ "diferentes, verifique."));
					}

					loteNFe.notas.add(docEletronico);
				}
			}
		}

		return lotesCarregados;
	}
	@Override
	protected String buildAssuntoEmailNota(final DynamicVO notaVO, int codModDoc) {
		String assunto = null;

		final StringBuffer assuntoBuf = new StringBuffer();

		assuntoBuf.append("Envio da CT-e - N.Doc ");
		assuntoBuf.append(StringUtils.stringZero(notaVO.asBigDecimal("NUMNOTA"), 9));
		assuntoBuf.append(" - Série ");
		// A null SERIENOTA is appended as the text "null", while the message body shows it as
		// empty.
		assuntoBuf.append(notaVO.asString("SERIENOTA"));

		// The CC-e suffix is added only when the stored XMLENVCARTENVCLI text is non-empty.
		final char[] conteudo = notaVO.asDymamicVO("ArquivoCTe").asClob("XMLENVCARTENVCLI");
		if ((conteudo != null) && (conteudo.length > 0)) {
			assuntoBuf.append(" + Carta de Correção (CC-e)");
		}

		assunto = assuntoBuf.toString();

		return assunto;
	}

	@Override
	protected String mensagemEmailNota(final DynamicVO notaVO, int codModDoc) throws Exception {
		final StringBuffer messageBuf = new StringBuffer();
		// Created per call because SimpleDateFormat is not thread-safe.
		final SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");

		messageBuf.append("<html><body style=\"font-famaly: verdana; " + "font-size:12px;\">");

		messageBuf.append("<b>Seguem dados da CT-e em anexo.</b><br/><br/>");
		messageBuf.append("<table border=\"0\" style=\"font-famaly: verdana; " + "font-size:12px;\">");

		messageBuf.append("<tr>");
		messageBuf.append("\t<td align=\"right\"><b>").append("Número do Documento:").append("</b></td>");
		messageBuf.append("\t<td>").append(StringUtils.stringZero(notaVO.asBigDecimal("NUMNOTA"), 9)).append(
				"</td>");
		messageBuf.append("</tr>");

		messageBuf.append("<tr>");
		messageBuf.append("\t<td align=\"right\"><b>").append("Série:").append("</b></td>");
		messageBuf.append("\t<td>").append(StringUtils.getNullAsEmpty(notaVO.asString("SERIENOTA"))).append("</td>");
		messageBuf.append("</tr>");

		messageBuf.append("<tr>");
		messageBuf.append("\t<td align=\"right\"><b>").append("Razão Social:").append("</b></td>");
		messageBuf.append("\t<td>").append(StringUtils.getNullAsEmpty(notaVO.asString("Empresa.RAZAOSOCIAL"))).append(
				"</td>");
		messageBuf.append("</tr>");

		messageBuf.append("<tr>");
		messageBuf.append("\t<td align=\"right\"><b>").append("CNPJ/CPF:").append("</b></td>");
		messageBuf.append("\t<td>").append(StringUtils.getNullAsEmpty(notaVO.asString("Empresa.CGC"))).append("</td>");
		messageBuf.append("</tr>");

		messageBuf.append("<tr>");
		messageBuf.append("\t<td align=\"right\"><b>").append("Telefone:").append("</b></td>");
		messageBuf.append("\t<td>").append(StringUtils.getNullAsEmpty(notaVO.asString("Empresa.TELEFONE"))).append(
				"</td>");
		messageBuf.append("</tr>");

		messageBuf.append("<tr>");
		messageBuf.append("\t<td align=\"right\"><b>").append("Data da Emissão:").append("</b></td>");
		messageBuf.append("\t<td>").append(dtFormat.format(notaVO.asTimestamp("DTNEG"))).append("</td>");
		messageBuf.append("</tr>");

		messageBuf.append("<tr>");
		messageBuf.append("\t<td align=\"right\"><b>").append("Valor Total:").append("</b></td>");
		messageBuf.append("\t<td>R$").append(StringUtils.formatNumeric("###,##0.00", notaVO.asBigDecimal("VLRNOTA")))
				.append("</td>");
		messageBuf.append("</tr>");

		messageBuf.append("</table><br/>");
		messageBuf.append("<b>Mensagem gerada automaticamente. Não responder.</b> <br><br>");
		insereLogoMeldariaSePermitido(messageBuf);
		messageBuf.append("</body></html>");

		return messageBuf.toString();
	}
}
