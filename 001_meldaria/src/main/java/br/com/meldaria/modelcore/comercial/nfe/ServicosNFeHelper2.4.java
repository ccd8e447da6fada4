package br.com.meldaria.modelcore.comercial.nfe;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.NumeracaoNotaHelper;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.util.Constants;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

public class ServicosNFeHelper2 extends DocumentoEletronicoHelper
{

	private java.util.Map<String, String> sefazPorScan;

	private String paramUFsOmitemV160b = null;

	private boolean isGerandoLote;

	private List<BigDecimal> listNotasPendentesAutorizacao = new ArrayList<>();

	private boolean paramRecalcVencAntesAprovar;

	private boolean geracaoAutomatica;

	/**
	 * A note number paired with the error message that removed it from asynchronous generation.
	 */
	public static class NotaErro
	{
		private BigDecimal nuNota;
		private String erro;

		public NotaErro(BigDecimal nuNota, String erro)
		{
			this.nuNota = nuNota;
			this.erro = erro;
		}

		public BigDecimal getNuNota()
		{
			return nuNota;
		}

		public String getErro()
		{
			return erro;
		}
	}

	@Override
	protected void validarXmlsNotas() throws Exception
	{
		for (Empresa empresa : empresas)
		{
			if (ufUsaDpec(empresa.uf) || isGeracaoLoteAssincrona() || aplicarValidacaoBasica)
			{
				for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values())
				{
					Map<String, String> params = new HashMap<String, String>();
					params.put("idLote", "1");
					params.put("uf", empresa.uf);
					params.put("cnpj", empresa.cgc);
					params.put("tipoAmbiente", empresa.ambiente);
					try
					{
						params.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
					}
					catch (Exception ignored)
					{
					}
					// Emission type 6 sends to the SVC chosen by the company's state; all other
					// types use option 1.
					if (modeloDocumento.tipoEmissao == 6)
					{
						params.put("opcaoEnvio", String.valueOf(SvcPorUf.buscaSvcPorUf(empresa.uf)));
					}
					else
					{
						params.put("opcaoEnvio", "1");
					}
					Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator();
					while (ite.hasNext())
					{
						DocumentoEletronico nfe = ite.next();
						// Null entries are removed so the later steps never see them.
						if (nfe == null)
						{
							ite.remove();
							continue;
						}
						// params is reused for every note, so per-note custom parameters overwrite
						// those of the previous note.
						addCustomParams(params, nfe.codModDoc, empresa.versaoNFe);
						// Signed XML is counted as valid without being validated again.
						if (nfe.xmlAssinado)
						{
							empresa.notasValidas++;
							continue;
						}
						Element enviNFe = new Element("enviNFe");
						XMLUtils.setAttibuteValue(enviNFe, "versao", NFeUtils.getVersaoTag("enviNFe", nfe.codModDoc, empresa.versaoNFe));
						XMLUtils.addContentElement(enviNFe, "idLote", "1");
						addIndicadorProcessamento(enviNFe, nfe.codModDoc, empresa);
						// A JDOM element can have only one parent. The note XML is attached just
						// for validation and detached in the finally block, so later steps can add
						// it elsewhere.
						enviNFe.addContent(nfe.xml); //Nota Fiscal Eletronica
						XMLUtils.setNamespaceRecursively(enviNFe, Constants.NAMESPACE);
						try
						{
							Document nfeDoc = new Document(enviNFe);
							SanNFe.validatorVersion().validarNota(nfeDoc, params);
							empresa.notasValidas++;
						}
						catch (Exception e)
						{
							tratarXmlInvalido(ite, nfe, e);
						}
						finally
						{
							nfe.xml.detach();
						}
					}
					// For DPEC emission the DPEC envelope is validated too. Notes that fail are
					// removed from the batch and their errors kept for reporting.
					if (modeloDocumento.tipoEmissao == 4)
					{
						params.put("opcaoEnvio", String.valueOf(4));
						params.put("versao", "1.00");
						Iterator<DocumentoEletronico> ite1 = modeloDocumento.notas.iterator();
						while (ite1.hasNext())
						{
							DocumentoEletronico nfe = ite1.next();
							if (nfe == null)
							{
								ite1.remove();
								continue;
							}
							Element envDpec = new Element("envDPEC");
							XMLUtils.setAttibuteValue(envDpec, "versao", NFeUtils.getVersaoTag("envDPEC", nfe.codModDoc, empresa.versaoNFe));
							Element infDpec = new Element("infDPEC");
							XMLUtils.setAttibuteValue(infDpec, "Id", "DPEC" + empresa.cgc);
							infDpec.addContent(empresa.xmlEmitenteDpec);
							infDpec.addContent(nfe.xmlDpec);
							envDpec.addContent(infDpec);
							XMLUtils.setNamespaceRecursively(envDpec, Constants.NAMESPACE);
							try
							{
								SanNFe.validatorVersion().validarDPEC(new Document(envDpec), params);
								empresa.notaDpecValidas++;
							}
							catch (Exception e)
							{
								ite1.remove();
								String erros = formatErrorMessage(e.getMessage());
								notasComErroValidacaoBasica.add(nfe);
								errosValidacaoBasica.put(nfe.numeroUnico, erros);
							}
							finally
							{
								// The emitter element is shared by every DPEC note of the company,
								// so it must be detached after each note or the next addContent
								// fails.
								empresa.xmlEmitenteDpec.detach();
								nfe.xmlDpec.detach();
							}
						}
					}
				}
			}
		}
	}

	public void gerarLotes(Collection<BigDecimal> numerosNotas) throws Exception
	{
		gerarLotes(numerosNotas, true);
	}

	/**
	 * Gera lotes e envia para o servidor
	 *
	 * @throws Exception
	 */
	public void gerarLotes(Collection<BigDecimal> numerosNotas, boolean solicitarImpressao) throws Exception
	{
		gerarLotes(numerosNotas, solicitarImpressao, false);
	}

	/**
	 * Gera lotes e envia para o servidor
	 *
	 * @throws Exception
	 */
	public void gerarLotes(Collection<BigDecimal> numerosNotas, boolean solicitarImpressao, boolean geracaoAutomatica) throws Exception
	{
		// An empty collection returns before any session is opened or the license is checked.
		if (numerosNotas.isEmpty())
		{
			return;
		}
		this.geracaoAutomatica = geracaoAutomatica;
		japeSession = null;
		validarLicencaDeUso();
		try
		{
			isGerandoLote = true;
			japeSession = JapeSession.open();

			if (Integer.getInteger("retry.number.ssl.handshake.exception", 1) > 1)
			{
				SanNFe.validatorVersion().openNFeDumpSession();
			}

			try
			{
				carregaEmpresasAgrupandoNotas(numerosNotas);
				if (empresas.isEmpty())
				{
					return;
				}
				for (Empresa empresa : empresas)
				{
					RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambiente);
				}
				// When the user must choose a contingency, a client event is sent and generation
				// stops here. Nothing is numbered or sent.
				if (solicitarContingencias())
				{
					return;
				}
				japeSession.execWithTX(new JapeSession.TXBlock()
				{
					@Override
					public void doWithTx() throws Exception
					{
						atualizaDataNegociacao();
					}
				});
				if (paramRecalcVencAntesAprovar)
				{
					japeSession.execWithTX(new JapeSession.TXBlock()
					{
						@Override
						public void doWithTx() throws Exception
						{
							recalcularVencimentoFinanceiro();
						}
					});
				}

				// Asynchronous generation builds the XML outside a transaction. numerarNotas then
				// uses one transaction per note.
				if (isGeracaoLoteAssincrona())
				{
					gerarXmlNotas();
				}
				else
				{
					japeSession.execWithTX(new JapeSession.TXBlock()
					{
						@Override
						public void doWithTx() throws Exception
						{
							gerarXmlNotas();
						}
					});
				}

				//Se setado a opção para aplicar a validação basica ou geração assincrona do xml-NFe
				//a validação basica, usada para retirar da remessa algumas notas que falharam na geração do xml.
				if (aplicarValidacaoBasica || isGeracaoLoteAssincrona())
				{
					validarXmlsNotas();
					removeEmpresasSemNotasValidas();
				}

				numerarNotas();
				assinarXmlsNotas();
				gerarUrlQRCode();
				adicionaInfSuplementarNoXml();
				consultarNotasQueJaForamEnviadas();
				gerarLotes();
				enviarLotes();

				// With this property set, generation stops once the batches are sent, and
				// processing of the returns is left for later.
				if (JapeSession.getPropertyAsBoolean("nfe.para.processamento.apos.envio.lote", false))
				{
					return; //não processar
				}

				buscarProcessamentoLotes();
				processaRetornoLotes();
				if (JapeSession.getPropertyAsBoolean("adiciona.impressao.nota.remessa.relatorio.servico", Boolean.FALSE) && impressaoSolicitada != null && !impressaoSolicitada.isEmpty())
				{
					relatorioServicos.addImpressoesSolicitadas(impressaoSolicitada);
				}
				processarCompensacao();
				if (solicitarImpressao)
				{
					// The first note number is used only to label the timing log.
					BigDecimal nuNota = numerosNotas.iterator().next();
					long inicio = System.currentTimeMillis();
					try
					{
						solicitaImpressoes();
					}
					finally
					{
						if (JapeSession.getPropertyAsBoolean("DEBUG::DETALHAR_TEMPOS_NOTA", false))
						{
							System.out.println(String.format("NUNOTA[%s] - Impressões NFE (gerarLotes): %s ms ", nuNota, System.currentTimeMillis() - inicio));
						}
					}
				}
				japeSession.execWithTX(new JapeSession.TXBlock()
				{
					@Override
					public void doWithTx() throws Exception
					{
						enviarEmails();
					}
				});
				//salva as notas pendentes de autorização para consulta posterior
				if (!listNotasPendentesAutorizacao.isEmpty())
				{
					japeSession.execWithTX(new JapeSession.TXBlock()
					{
						@Override
						public void doWithTx() throws Exception
						{
							salvarNotasPendentesAutorizacao();
						}
					});
				}
			}
			finally
			{
				// In asynchronous mode pending notes are saved even when an earlier step threw, so
				// they can still be queried later.
				if (isGeracaoLoteAssincrona() && !listNotasPendentesAutorizacao.isEmpty())
				{
					japeSession.execWithTX(new JapeSession.TXBlock()
					{
						@Override
						public void doWithTx() throws Exception
						{
							salvarNotasPendentesAutorizacao();
						}
					});
				}
				// Occurrences are always recorded. Note status is reset only when a connection
				// failure was flagged.
				japeSession.execWithTX(new JapeSession.TXBlock()
				{
					@Override
					public void doWithTx() throws Exception
					{
						registrarOcorrencias();
						if (houveFalhaConexao)
						{
							resetStatusNotas();
						}
					}
				});
			}
			processarNotasRemessa();

			processarAgrupamentoFinanceiro(solicitarImpressao);
		}
		finally
		{
			// Always clears the batch flag and closes the session and the dump session, even when
			// an earlier step failed.
			isGerandoLote = false;
			JapeSession.close(japeSession);
			SanNFe.validatorVersion().closeNFeDumpSession();
		}
	}

	private void gerarXmlNotas() throws Exception, SQLException
	{
		gerarXmlNotas(false);
	}

	/**
	 * Returns true when at least one company needs a user contingency decision, after the emission
	 * type of every model has been resolved.
	 */
	private boolean solicitarContingencias() throws Exception
	{
		Element listaEmpresas = new Element("listaEmpresas");
		for (Empresa empresa : empresas)
		{
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values())
			{
				resolveTiposEmissao(empresa, modeloDocumento);
				if (empresa.solicitarContingenciaUsuario)
				{
					Element empresaElement = new Element("empresa");
					XMLUtils.addContentElement(empresaElement, "codigo", empresa.codigo);
					XMLUtils.addContentElement(empresaElement, "nomeFantasia", empresa.nomeFantasia);
					if (modeloDocumento.codigo == 65)
					{
						XMLUtils.setAttibuteValue(listaEmpresas, "tipoContingencia", "NFCe");
					}
					listaEmpresas.addContent(empresaElement);
				}

			}
		}
		if (listaEmpresas.getChildren("empresa") != null && !listaEmpresas.getChildren("empresa").isEmpty())
		{
			ServiceContext currentContext = ServiceContext.getCurrent();
			currentContext.addClientEvent("br.com.meldaria.comercial.solicitaContingencia", listaEmpresas);
			return true;
		}
		return false;
	}

	private void numerarNotas() throws Exception
	{
		final NumeracaoNotaHelper helper = new NumeracaoNotaHelper();
		for (final Empresa empresa : empresas)
		{
			for (final ModeloDocumento modeloDocumento : empresa.modelosDocumento.values())
			{
				Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator();
				while (ite.hasNext())
				{
					final DocumentoEletronico nfe = ite.next();
					// Within an open transaction the note is numbered inside it. Otherwise each
					// note gets its own transaction, so one failure does not roll back the numbers
					// already given.
					if (JapeSession.getCurrentSession().hasTransaction())
					{
						processaNumeracaoNota(nfe, empresa, modeloDocumento, helper);
					}
					else
					{
						japeSession.execWithTX(new JapeSession.TXBlock()
						{

							@Override
							public void doWithTx() throws Exception
							{
								try
								{
									processaNumeracaoNota(nfe, empresa, modeloDocumento, helper);
								}
								catch (Exception e)
								{
									// In asynchronous generation a failing note is recorded and
									// dropped from the batch. Only its own transaction is
									// cancelled, so the loop goes on with the rest.
									if (isGeracaoLoteAssincrona())
									{
										addNotaComErroSessao(new NotaErro(nfe.numeroUnico, e.getMessage()));
										ite.remove();
										throw new JapeSession.CanceledTransactionException();
									}
									else
									{
										throw e;
									}
								}

							}
						});
					}
				}
			}
		}
	}

	private void processaNumeracaoNota(DocumentoEletronico nfe, Empresa empresa,
			ModeloDocumento modeloDocumento, NumeracaoNotaHelper helper)
			throws Exception, PersistenceException {
		PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
		DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
		String serieNota = notaVO.asString("SERIENOTA");
		// A versaoNT of 0 is read as 9999, so an unset value passes the versaoNT >= 9999 test
		// below.
		int versaoNT = empresa.versaoNT == 0 ? 9999 : empresa.versaoNT;
		// Normal emission cannot use a SCAN series, so the series is swapped for its mapped SEFAZ
		// series. A mapping that is still a SCAN series is an error.
		if (modeloDocumento.tipoEmissao == 1 && ehSerieScan(serieNota)) {
			serieNota = sefazPorScan.get(serieNota);
			if (ehSerieScan(serieNota)) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E04886",
						new IllegalStateException("A nota " + nfe.numeroUnico +
								" não pode ser enviada para SEFAZ " +
								" com a série " + serieNota));
			}
		}
		notaVO.setProperty("SERIENOTA", serieNota);
		// Only notes with no number yet are numbered and get a new key. Already numbered notes
		// only have their environment updated.
		if (notaVO.asInt("NUMNOTA") == 0) {
			helper.numerarNota(notaVO);
			if (modeloDocumento.tipoEmissao == 6) {
				nfe.chave = ChaveNFe.montaChaveNFe(notaVO, SvcPorUf.buscaSvcPorUf(empresa.uf));
			} else {
				nfe.chave = ChaveNFe.montaChaveNFe(notaVO, modeloDocumento.tipoEmissao);
			}
			salvaChaveCabNota(notaVO, nfe, empresa.ambiente);
			if (modeloDocumento.tipoEmissao == 4
					&& !ufUsaDpec(empresa.uf)) {
				// The event element may or may not carry the NFe namespace, so both lookups are
				// tried.
				Element infEvento = nfe.xmlDpec.getChild("infEvento", Constants.NAMESPACE);
				if (infEvento == null) {
					infEvento = nfe.xmlDpec.getChild("infEvento");
				}
				StringBuilder idBuf = new StringBuilder();
				// The event Id is "ID", the fixed code 110140, the 44-character key and the
				// sequence 1 passed through stringZero.
				idBuf.append("ID").append("110140").append(nfe.chave.getChave()).append(StringUtils.stringZero("1", 2));
				infEvento.setAttribute("Id", idBuf.toString());
			}
			// Id, cNF, nNF, tpEmis and cDV are rewritten from the new key, so signing must come
			// after numbering.
			Element infNFe = nfe.xml.getChild("infNFe", Constants.NAMESPACE);
			XMLUtils.setAttibuteValue(infNFe, "Id", "NFe" + nfe.chave.getChave());
			Element ide = infNFe.getChild("ide", Constants.NAMESPACE);
			XMLUtils.setText(ide.getChild("cNF", Constants.NAMESPACE), nfe.chave.getNumeroAleatorio());
			XMLUtils.setText(ide.getChild("serie", Constants.NAMESPACE), notaVO.getProperty("SERIENOTA"));
			XMLUtils.setText(ide.getChild("nNF", Constants.NAMESPACE), nfe.chave.getNumeroNota());
			XMLUtils.setText(ide.getChild("tpEmis", Constants.NAMESPACE), nfe.chave.getTipoEmissao());
			XMLUtils.setText(ide.getChild("cDV", Constants.NAMESPACE), nfe.chave.getDigitoVerificador());
			if (modeloDocumento.tipoEmissao == 4) {
				Element chNfeElemDpec = nfe.xmlDpec.getChild("chNFe", Constants.NAMESPACE);
				if (chNfeElemDpec == null) {
					chNfeElemDpec = nfe.xmlDpec.getChild("chNFe");
				}

				if(chNfeElemDpec == null) {
					Element inf = nfe.xmlDpec.getChild("infEvento");
					chNfeElemDpec = inf.getChild("chNFe");
				}

				XMLUtils.setText(chNfeElemDpec, nfe.chave.getChave());
			}
			if (ComercialUtils.getVersaoNFeEmpresa(modeloDocumento.codigo, empresa.versaoNFe) >= 600
					&& paramUFsOmitemV160b.indexOf(empresa.uf) <= -1 && versaoNT >= 9999) {
				atualizaNFat(nfe.chave.getNumeroNota(), infNFe);
			} else {
				atualizarNumNotaCobranca(infNFe, nfe.chave.getNumeroNota());
			}
			notaEntity.setValueObject((EntityVO) notaVO);
		} else {
			notaVO.setProperty("TPAMBNFE", empresa.ambiente);
			notaEntity.setValueObject((EntityVO) notaVO);
		}
	}

	private void atualizarNumNotaCobranca(Element infNfe, final BigDecimal numNota) throws Exception
	{
		if (infNfe == null)
		{
			throw SKError.registry(TSLevel.ERROR, "CORE_E04887", new Exception("Elemento infNFe não informado."));
		}
		if (numNota == null)
		{
			throw SKError.registry(TSLevel.ERROR, "CORE_E04888", new Exception("Número da Nota não informado."));
		}
		Element cobrElem = XMLUtils.SimpleXPath.selectSingleNode(infNfe, "//cobr");
		if (cobrElem != null)
		{
			//Dados da Fatura:
			atualizaNFat(numNota, cobrElem);

			XMLUtils.iterateOnChildren("dup", cobrElem, new XMLUtils.ChildIterator()
			{
				@Override
				public void nextChild(Element dupElem) throws Exception
				{
					String nDup = XMLUtils.SimpleXPath.getNodeText(dupElem, "nDup");
					if (nDup != null)
					{
						// Only "number-installment" values with exactly one hyphen are rewritten.
						// The installment part is kept and the note number, padded to 9 by
						// stringZero, replaces the first part. Other values are left as they are.
						String[] numNotaENumParcela = nDup.split("-");

						if (numNotaENumParcela.length == 2)
						{
							String novoNDup = StringUtils.stringZero(numNota, 9) + "-" + numNotaENumParcela[1];

							XMLUtils.setText(XMLUtils.SimpleXPath.selectSingleNode(dupElem, "nDup"), novoNDup);
						}
					}
				}
			});
		}
	}

	private void atualizaNFat(BigDecimal numNota, Element element) {
		Element fatElem = XMLUtils.SimpleXPath.selectSingleNode(element, "//fat//nFat");
		if (fatElem != null) {
			XMLUtils.setText(fatElem, numNota);
		}
	}

	/**
	 * Rejects a null or empty series with the SERIENFESCAN error, so a SCAN series with no mapping
	 * in sefazPorScan fails here rather than later.
	 */
	private static boolean ehSerieScan(String serieNota) {
		if (StringUtils.getEmptyAsNull(serieNota) == null) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E04889", new IllegalArgumentException("Verificação de série para SCAN falhou. Verifique o parâmetro: 'SERIENFESCAN'.\n Esse Parâmetro deve ter o seguinte conteúdo:\nO valor esperado é xxx=yyy. Onde: xxx é a série da nota e yyy a série da nota para SCAN."));
		}

		int serie = Integer.parseInt(serieNota);
		// Series 0 to 889 and 920 to 969 count as normal SEFAZ series; any other number, for
		// example 900, is treated as a SCAN series. A non-numeric series makes parseInt throw
		// NumberFormatException.
		boolean isSerieSefaz = (serie >= 0 && serie <= 889) || (serie >= 920 && serie <= 969);
		return isSerieSefaz ? false : true;
	}
}
