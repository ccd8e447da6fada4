package br.com.meldaria.modelcore.comercial.nfe;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ServicosNFeHelper;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.modelcore.util.NumeracaoNotaHelper;
import br.com.meldaria.nfe.util.Constants;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import com.meldaria.util.ZipUtils;
import java.io.CharArrayReader;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;

public class ServicosCTeHelper extends DocumentoEletronicoHelper {

	private void consultarNotasQueJaForamEnviadas() throws Exception
	{
		for (Empresa empresa : empresas)
		{
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values())
			{
				for (DocumentoEletronico cte : modeloDocumento.notas)
				{
					// Only documents with status "I" are queried by key. Others keep their enviar
					// flag unchanged.
					if (!"I".equals(cte.status)) continue;
					consultarStatusNotaPelaChave(empresa,cte.numeroUnico);

					Element xmlRetorno = respostaServico.getElement();
					XMLUtils.setNamespaceRecursively(xmlRetorno, Namespace.getNamespace("", ""));
					int codigoStatus = XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "cStat").intValue();
					codigoStatus = NFeUtils.StatusServicoNFe.getStatusServicoNFe(codigoStatus);

					// A status that the mapping does not recognise marks the document to be sent
					// again, and nothing about it is persisted.
					if (codigoStatus == -1)
					{
						cte.enviar = true;
						continue;
					}
					else
					{
						cte.enviar = false;
					}

					PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", cte.numeroUnico);
					DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
					Element xmlProtocolo = xmlRetorno.getChild("protCTe").getChild("infProt");
					Timestamp dhRecebimento = parseDataRecebimento(xmlProtocolo);
					String numeroProtocolo = XMLUtils.getContentChildAsString(xmlProtocolo, "nProt");

					// Only status 100 and 301/302/303/110 change the note. Any other recognised
					// status only clears enviar.
					switch (codigoStatus)
					{
					case 100:

						notaVO.setProperty("NUMPROTOCCTE", numeroProtocolo);
						notaVO.setProperty("DHPROTOCCTE", dhRecebimento);
						notaVO.setProperty("STATUSCTE", "A");

						cte.status = "A";

						salvarXmlAutorizado(cte, xmlProtocolo, empresa);

						notaEntity.setValueObject((EntityVO) notaVO);

						break;
					case 301:
					case 302:
					case 303:
					case 110:

						numeroProtocolo = XMLUtils.getContentChildAsString(xmlProtocolo, "nProt");

						notaVO.setProperty("NUMPROTOCCTE", numeroProtocolo);
						notaVO.setProperty("DHPROTOCCTE", dhRecebimento);
						notaVO.setProperty("STATUSCTE", "D");

						cte.status = "D";

						// When a global series is in use, ATUALEST is E or B, and the note has
						// global-serial products, the TOP is not swapped. Otherwise
						// trocaTopDenegada replaces it.
						if (NumeroSerieGlobalHelper.usaSerieGlobal() && "E-B".indexOf(notaVO.asString("TipoOperacao.ATUALEST")) != -1 && NumeroSerieGlobalHelper.notaPossuiProdutosComSerieGlobal(notaVO))
						{

						}
						else
						{
							trocaTopDenegada(notaVO, dwfFacade, notaEntity);
						}

						salvarXmlAutorizado(cte, xmlProtocolo, empresa);

						break;
					}
				}
			}
		}

		for (Empresa empresa : empresas)
		{
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values())
			{
				// Recomputed from the enviar flags set above. It becomes true as soon as one
				// document of the model still has to be sent.
				empresa.notasAhEnviar = false;
				for (DocumentoEletronico cte : modeloDocumento.notas)
				{
					if (cte.enviar)
					{
						empresa.notasAhEnviar = true;
						break;
					}
				}
			}
		}
	}

	private boolean solicitarContingenciasCTe() throws Exception
	{
		Element listaEmpresas = new Element("listaEmpresas");

		XMLUtils.setAttibuteValue(listaEmpresas, "tipoContingencia", "CTe");

		for (Empresa empresa : empresas)
		{
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values())
			{
				resolveTiposEmissao(empresa, modeloDocumento);
				// resolveTiposEmissao must run first because it sets solicitarContingenciaUsuario.
				// A company is listed once per model that needs a choice.
				if (empresa.solicitarContingenciaUsuario)
				{
					Element empresaElement = new Element("empresa");
					XMLUtils.addContentElement(empresaElement, "codigo", empresa.codigo);
					XMLUtils.addContentElement(empresaElement, "nomeFantasia", empresa.nomeFantasia);
					listaEmpresas.addContent(empresaElement);
				}
			}
		}

		// With no company listed, no client event is raised and false is returned.
		if (listaEmpresas.getChildren("empresa") == null || listaEmpresas.getChildren("empresa").isEmpty())
		{
			return false;
		}

		ServiceContext currentContext = ServiceContext.getCurrent();
		currentContext.addClientEvent("br.com.meldaria.comercial.solicitaContingencia", listaEmpresas);

		return true;
	}

	private void numerarNotas() throws Exception
	{
		NumeracaoNotaHelper helper = new NumeracaoNotaHelper();

		for (Empresa empresa : empresas)
		{
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values())
			{
				for (DocumentoEletronico cte : modeloDocumento.notas)
				{
					PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", cte.numeroUnico);
					DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();

					// Only unnumbered notes (NUMNOTA 0) are touched. The number must exist before
					// montaChaveNFe because the key is built from it.
					if (notaVO.asInt("NUMNOTA") == 0)
					{
						helper.numerarNota(notaVO);

						cte.chave = ChaveNFe.montaChaveNFe(notaVO, modeloDocumento.tipoEmissao);
						salvaChaveCabNota(notaVO, cte, empresa.ambienteCTe);

						Element infCTe = cte.xml.getChild("infNFe", Constants.NAMESPACE_CTE);

						Element ide = infCTe.getChild("ide", Constants.NAMESPACE_CTE);

						// The ide fields are rewritten from the new key so the XML matches the
						// stored key and number.
						XMLUtils.setText(ide.getChild("cNF", Constants.NAMESPACE_CTE), cte.chave.getNumeroAleatorio());
						XMLUtils.setText(ide.getChild("serie", Constants.NAMESPACE_CTE), notaVO.getProperty("SERIENOTA"));
						XMLUtils.setText(ide.getChild("nNF", Constants.NAMESPACE_CTE), cte.chave.getNumeroNota());
						XMLUtils.setText(ide.getChild("tpEmis", Constants.NAMESPACE_CTE), cte.chave.getTipoEmissao());
						XMLUtils.setText(ide.getChild("cDV", Constants.NAMESPACE_CTE), cte.chave.getDigitoVerificador());

						this.atualizarNumNotaCobranca(infCTe, cte.chave.getNumeroNota());

						notaEntity.setValueObject((EntityVO) notaVO);
					}

				}
			}
		}
	}


	private void atualizarNumNotaCobranca(Element infCTe, final BigDecimal numNota) throws Exception
	{

		if (infCTe == null) throw new Exception("Elemento infCTe não informado.");

		if (numNota == null) throw new Exception("Número da Nota não informado.");

		Element cobrElem = XMLUtils.SimpleXPath.selectSingleNode(infCTe, "//cobr");

		if (cobrElem != null)
		{
			Element fatElem = XMLUtils.SimpleXPath.selectSingleNode(cobrElem, "//fat//nFat");

			if (fatElem != null)
			{
				XMLUtils.setText(fatElem, numNota);
			}

			XMLUtils.iterateOnChildren("dup", cobrElem, new XMLUtils.ChildIterator()
			{
				@Override
				public void nextChild(Element dupElem) throws Exception
				{
					String nDup = XMLUtils.SimpleXPath.getNodeText(dupElem, "nDup");

					if (nDup != null)
					{
						// Only "number-installment" values with exactly one hyphen are rewritten.
						// The installment part is kept and the number part becomes numNota via
						// stringZero(numNota, 9). Other formats are left untouched.
						String[] numNotaENumParcela = nDup.split("-");
						if (numNotaENumParcela.length == 2)
						{
							String novoNDup = new StringBuilder(String.valueOf(StringUtils.stringZero(numNota, 9))).append("-").append(numNotaENumParcela[1]).toString();
							XMLUtils.setText(XMLUtils.SimpleXPath.selectSingleNode(dupElem, "nDup"), novoNDup);
						}
					}

				}

			});
		}
	}

	public void adicionaContingencias(Map<BigDecimal, String> contingenciasPorEmpresa)
	{
		// Entries for a company already present are overwritten by the new choice.
		this.contingenciasSelecionadasPeloUsuario.putAll(contingenciasPorEmpresa);
	}

	@Override
	protected Map<String, String> buildParams(Empresa empresa)
	{
		Map<String, String> params = new HashMap<>();
		// Every request is flagged as already signed and uses the company's UF, CNPJ and CT-e
		// environment.
		params.put("xmlAssinado", "true");
		params.put("uf", empresa.uf);
		params.put("cnpj", empresa.cgc);
		params.put("tipoAmbiente", empresa.ambienteCTe);
		params.put("opcaoEnvio", "1");
		return params;
	}

	public void cancelarCTe() throws Exception
	{
		// Returns silently when the cancellation is not valid.
		if (!validarCancelamentoNFE(this.cancelamentoContext))
		{
			return;
		}

		ServicosNFeHelper.ResultadoCancelamentoNFe resultCanCTe = new ServicosNFeHelper.ResultadoCancelamentoNFe();

		final BigDecimal numeroNota = cancelamentoContext.cabVO().asBigDecimal("NUNOTA");
		carregaEmpresasAgrupandoNotas(Arrays.asList(numeroNota));
		Collection<?> notasCanceladas = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("NotaCancelada", "this.NUNOTA = ?", numeroNota));
		ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosCTe = new ServicosNFeHelper2.RelatorioServicosNfe();

		// An existing cancellation protocol only adds a warning. The event is still sent below.
		if (!notasCanceladas.isEmpty())
		{
			DynamicVO notaCanceladaVO = (DynamicVO) notasCanceladas.iterator().next();
			if (!StringUtils.isEmpty(notaCanceladaVO.asString("NUMPROTOCCANCTE")))
			{
				relatorioServicosCTe.addAviso(numeroNota, "Nota já está cancelada.");
			}
		}

		cancelarCTePorEvento(numeroNota, resultCanCTe, relatorioServicosCTe);
	}

	private void cancelarCTePorEvento(BigDecimal numeroNota, ServicosNFeHelper.ResultadoCancelamentoNFe resultCanCTe, ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosCTe) throws Exception
	{
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			String motivoCancelamento = cancelamentoContext.motivoCancelamento();
			// The justification must be 15 to 255 characters long. This is checked before the
			// event is sent.
			if (motivoCancelamento.length() < 15 || motivoCancelamento.length() > 255)
			{
				throw new IllegalArgumentException("A justificativa do cancelamento deve ter pelo menos 15 e no máximo 255 caracteres.");
			}

			final EventoCancelamentoCTe eventoCancelamentoCTe = new EventoCancelamentoCTe(relatorioServicosCTe, motivoCancelamento);
			eventoCancelamentoCTe.enviar(numeroNota);

			org.jdom.Element infCancEl = null;
			if (eventoCancelamentoCTe.xmlRet != null)
			{
				infCancEl = XMLUtils.SimpleXPath.selectSingleNode(eventoCancelamentoCTe.xmlRet, ".//infEvento");
			}

			// Without infEvento in the return, no result is set on the cancellation context.
			if (infCancEl != null)
			{
				Element cStatEl = XMLUtils.SimpleXPath.selectSingleNode(infCancEl, ".//cStat");
				int cStat = Integer.valueOf(cStatEl.getText()).intValue();
				Element dhRegEventoEl = XMLUtils.SimpleXPath.selectSingleNode(infCancEl, ".//dhRegEvento");
				String strDhRegEvento = "";
				Timestamp dhRegEvento = null;
				if (dhRegEventoEl != null)
				{
					// Only the first 19 characters (date and time) are used, so any UTC offset
					// after them is dropped.
					strDhRegEvento = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRegEventoEl.getText().substring(0, 19));
					dhRegEvento = TimeUtils.buildTimestamp(strDhRegEvento);
				}
				Element nProtEl = XMLUtils.SimpleXPath.selectSingleNode(infCancEl, ".//nProt");
				String nProt = "";
				if (nProtEl != null)
				{
					nProt = nProtEl.getText();
				}
				resultCanCTe.setNroProtocolo(nProt);
				resultCanCTe.setDhRecbtoNota(dhRegEvento);
				resultCanCTe.setStatusServ(cStat);

				// Mail runs before the result is stored. Its failures are turned into a warning
				// and do not abort the cancellation.
				enviarXmlCancelamentoPorEmail(hnd, numeroNota, relatorioServicosCTe);

				resultCanCTe.setRelatorioServNFe(relatorioServicosCTe);
				cancelamentoContext.setResultadoCancelamentoNFe(resultCanCTe);
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	private void enviarXmlCancelamentoPorEmail(JapeSession.SessionHandle hnd, final BigDecimal numeroNota, ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe)
	{
		try
		{
			// The mail is queued inside a transaction of the caller's session. Any exception is
			// caught here and reported as a warning.
			hnd.execWithTX(new JapeSession.TXBlock()
			{

				public void doWithTx() throws Exception
				{
					enviarXmlCancelamentoPorEmail(numeroNota);
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
			relatorioServicosNfe.addAviso(numeroNota, "Erro ao enviar e-mail de cancelamento");
		}
	}

	@Override
	protected List<String> getDestinatarios(DynamicVO notaVO)
	{
		List<String> destinatarios = new ArrayList<>();

		// TPAMBCTE "2" sends to the company e-mail only. Otherwise the partner's EMAILNFE list is
		// used.
		if ("2".equals(notaVO.asString("Empresa.EmpresaFinanceiro.TPAMBCTE")))
		{
			String emailDest = notaVO.asString("Empresa.EMAIL");
			if (StringUtils.isEmpty(emailDest))
			{
				this.relatorioServicos.addAviso(notaVO.asBigDecimal("NUNOTA"), new StringBuilder("Amb.Homologação CTE: E-mail da empresa \"").append(notaVO.asBigDecimal("CODEMP")).append("\" não foi definido.").toString());
			}
			else
			{
				destinatarios.add(emailDest.trim());
			}
		}
		else
		{
			String emailDest = notaVO.asString("Parceiro.EMAILNFE");
			if (!StringUtils.isEmpty(emailDest))
			{
				// Commas and semicolons are both accepted as separators. Blank entries are skipped
				// and the rest are trimmed.
				emailDest = emailDest.replace(",", ";");
				String[] emails = emailDest.split(";");
				for (String m : emails)
				{
					if (StringUtils.getEmptyAsNull(m) != null)
					{
						destinatarios.add(m.trim());
					}
				}
			}
			else
			{
				this.relatorioServicos.addAviso(notaVO.asBigDecimal("NUNOTA"), new StringBuilder("Amb.Produção CTE: E-mail do parceiro \"").append(notaVO.asBigDecimal("CODPARC")).append("\" não foi definido.").toString());
			}
		}

		return destinatarios;
	}

	private void enviarXmlCancelamentoPorEmail(BigDecimal numeroNota) throws Exception
	{
		DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroNota);

		List<String> emailsDestinatarios = getDestinatarios(notaVO);

		// With no recipients nothing is queued. getDestinatarios has already recorded the warning.
		if (emailsDestinatarios.isEmpty()) return;

		int codModDoc = notaVO.asInt("TipoOperacao.CODMODDOC");

		String assunto = builAssuntoEmailCancelamento(notaVO, codModDoc);

		String mensagem = mensagemEmailCancelamento(notaVO, codModDoc);

		Collection<BigDecimal> anexos = buildAnexosEmailCancelamento(notaVO);

		for (String mailDest : emailsDestinatarios)
		{
			// One queue entry per recipient, all sharing the same attachment ids.
			criaEmailNaFila(mailDest, assunto, mensagem, anexos, numeroNota, notaVO.asBigDecimal("Empresa.EmpresaFinanceiro.CODSMTP"));
		}

	}

	private String mensagemEmailCancelamento(DynamicVO notaVO, int codModDoc) throws Exception
	{
		StringBuffer messageBuff = new StringBuffer();
		messageBuff.append("<html><body style=\"font-famaly: verdana; font-size:12px;\">");

		// Model 65 gets NFC-e wording. Every other model gets transport-document wording.
		if (codModDoc == 65)
		{
			messageBuff.append("<p>Mensagem referente a NFC-e (Nota Fiscal Eletrônica de Venda ao Consumidor Final) de número/Série [");
		}
		else
		{
			messageBuff.append("<p>Mensagem referente à Nota de Conhecimento de Transporte de número/Série [");
		}

		messageBuff.append(notaVO.asBigDecimal("NUMNOTA")).append("/").append(notaVO.asString("SERIENOTA")).append("]");

		messageBuff.append(" CANCELADA por ").append(notaVO.asString("Empresa.RAZAOSOCIAL")).append(" para ").append(notaVO.asString("Parceiro.NOMEPARC"));

		messageBuff.append(" - CNPJ/CPF [").append(StringUtils.formataCgcCpf(notaVO.asString("Parceiro.CGC_CPF"))).append("]</p><br/><br/>");

		messageBuff.append("<p>Para verificar a autorização da SEFAZ referente à nota acima mencionada, ");

		messageBuff.append("acesse o site http://www.cte.fazenda.gov.br/consulta.aspx?tipoConsulta=resumo informando a chave de acesso CTe");
		messageBuff.append(notaVO.asString("CHAVECTE")).append(".</p><br><br>");

		insereLogoMeldariaSePermitido(messageBuff);

		messageBuff.append("</body></html>");

		return messageBuff.toString();
	}

	private Collection<BigDecimal> buildAnexosEmailCancelamento(DynamicVO notaVO) throws Exception
	{
		Collection<BigDecimal> anexos = new ArrayList<>();

		DynamicVO anexoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AnexoMensagem");

		String tipoAnexo = getTipoAnexo(notaVO);
		// The attachment is named "<CHAVECTE>-cte.zip" or "<CHAVECTE>-cte.xml". When zipped, the
		// inner entry gets ".xml" appended, so key K yields an entry named "K-cte.zip.xml".
		String nomeXmlNFe = new StringBuilder(String.valueOf(notaVO.asString("CHAVECTE"))).append("-cte").append("Z".equals(tipoAnexo) ? ".zip" : ".xml").toString();
		DynamicVO arquivoCTeVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO(getInstanceNameArquivosXML(), notaVO.asBigDecimal("NUNOTA"));
		char[] xmlEnvio = arquivoCTeVO.asClob("XMLENVCLICANC");
		// XMLENVCLICANC is built lazily. When it is absent, it is assembled from XMLCANC and
		// XMLPROTCANC and saved, and the row is then reloaded to read the new clob.
		if (xmlEnvio == null)
		{
			SAXBuilder xmlBuilder = new SAXBuilder();
			// DOCTYPE declarations are rejected, so the stored cancellation XML is parsed without
			// DTD or external entity processing.
			xmlBuilder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element xmlCancelamento = xmlBuilder.build(new CharArrayReader(arquivoCTeVO.asClob("XMLCANC"))).getRootElement();
			Element xmlAutorizacao = xmlBuilder.build(new CharArrayReader(arquivoCTeVO.asClob("XMLPROTCANC"))).getRootElement();
			salvarXmlAutorizacaoCancelamento(notaVO.asBigDecimal("NUNOTA"), xmlAutorizacao, xmlCancelamento);
			arquivoCTeVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO(getInstanceNameArquivosXML(), notaVO.asBigDecimal("NUNOTA"));
			xmlEnvio = arquivoCTeVO.asClob("XMLENVCLICANC");

		}
		// The stored XML is attached as UTF-8 bytes.
		byte[] conteudoXmlNFe = new String(xmlEnvio).getBytes("UTF-8");
		if ("Z".equals(tipoAnexo))
		{
			conteudoXmlNFe = ZipUtils.zip(new StringBuilder(String.valueOf(nomeXmlNFe)).append(".xml").toString(), conteudoXmlNFe);

		}
		anexoVO.setProperty("TIPO", "application/octet-stream");
		anexoVO.setProperty("NOMEARQUIVO", nomeXmlNFe);
		anexoVO.setProperty("ANEXO", conteudoXmlNFe);

		PersistentLocalEntity anexoEntity = dwfFacade.createEntity("AnexoMensagem", (EntityVO) anexoVO);

		anexoVO = (DynamicVO) anexoEntity.getValueObject();

		anexos.add(anexoVO.asBigDecimal("NUANEXO"));

		return anexos;
	}

	private void salvarXmlAutorizacaoCancelamento(BigDecimal numeroNota, Element retCancNFe, Element xmlCancelamento) throws Exception
	{
		PersistentLocalEntity arquivoNotaEntity = dwfFacade.findEntityByPrimaryKey(getInstanceNameArquivosXML(), numeroNota);
		DynamicVO arquivoNotaVO = (DynamicVO) arquivoNotaEntity.getValueObject();
		// XMLPROTCANC is serialised before retCancNFe is moved under procCancNFe.
		arquivoNotaVO.setProperty("XMLPROTCANC", xmlOut.outputString(retCancNFe).toCharArray());
		Element procCancNFe = new Element("procCancNFe");
		// detach() is required because JDOM refuses to add an element that still has a parent. The
		// request goes first, then the return.
		procCancNFe.addContent(xmlCancelamento.detach());
		procCancNFe.addContent(retCancNFe.detach());
		arquivoNotaVO.setProperty("XMLENVCLICANC", xmlOut.outputString(procCancNFe).toCharArray());
		arquivoNotaEntity.setValueObject((EntityVO) arquivoNotaVO);

	}

	private String builAssuntoEmailCancelamento(DynamicVO notaVO, int codModDoc)
	{
		StringBuilder assuntoBuilder = new StringBuilder();
		assuntoBuilder.append("CT-e CANCELADA por: ").append(notaVO.asString("Empresa.RAZAOSOCIAL"));
		assuntoBuilder.append(" - Conhecimento de Transporte nro: ").append(notaVO.asBigDecimal("NUMNOTA"));
		return assuntoBuilder.toString();
	}
}
