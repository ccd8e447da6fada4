package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.exception.InvalidXMLException;
import br.com.meldaria.nfe.util.Constants;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.ExceptionIterator;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

public class ServicosCTeHelper extends DocumentoEletronicoHelper
{

	private void fechaContingencias(Empresa empresa) throws Exception
	{
		// This selects only open contingencies of type 'A', for CT-e documents ('C'), with
		// emission types 4, 5, 7 or 8, for the given company.
		FinderWrapper finder = new FinderWrapper("Contingencia", "this.CODEMP = ? AND " + "this.TPEMISCTE IN (4,5,7,8) AND " + "this.TIPOCONTING = 'A' AND " + "DHFECHAMENTO IS NULL AND " + "TIPODOC = 'C'");

		finder.setFinderArguments(new Object[] { empresa.codigo });

		Collection<PersistentLocalEntity> contingencias = dwfFacade.findByDynamicFinder(finder);
		for (PersistentLocalEntity contingenciaEntity : contingencias)
		{
			DynamicVO contingenciaVO = (DynamicVO) contingenciaEntity.getValueObject();
			contingenciaVO.setProperty("DHFECHAMENTO", TimeUtils.getNow());
			contingenciaEntity.setValueObject((EntityVO) contingenciaVO);
		}
	}

	public void gerarEPEC(Collection<BigDecimal> numerosNotas) throws Exception
	{
		carregaEmpresasAgrupandoNotas(numerosNotas);

		for (Empresa empresa : empresas)
		{
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values())
			{
				// This forces every model onto the EPEC branches in gerarLotes and enviarLotes.
				// Passing false below keeps this grouping instead of loading the companies again.
				modeloDocumento.tipoEmissao = 4;
			}
		}

		gerarLotes(numerosNotas, false);
	}

	public static void gerarLoteCTe(Collection<BigDecimal> numerosNotas) throws Exception
	{
		ServiceContext ctx = ServiceContext.getCurrent();

		Collection<BigDecimal> numeroNotasConfirmadas = new ArrayList<>();
		BarramentoRegra.DadosBarramento dadosBarramento = confirmarNotas(numerosNotas, numeroNotasConfirmadas);

		ServicosNFeHelper2.RelatorioServicosNfe relatorioServico = null;

		if (!numeroNotasConfirmadas.isEmpty())
		{
			ServicosCTeHelper cteHelper = new ServicosCTeHelper();
			cteHelper.adicionaContingencias(buildContingenciasPorEmpresa(ctx));
			cteHelper.gerarLotes(numeroNotasConfirmadas);

			relatorioServico = cteHelper.getRelatorioServicos();
		}
		else
		{
			// An empty report is used so that montaResultado always receives one, even when no
			// note was confirmed.
			relatorioServico = new ServicosNFeHelper2.RelatorioServicosNfe();
		}

		ComercialNFEUtils.montaResultado(ctx, relatorioServico, dadosBarramento);

		Collection<BigDecimal> notasAcompanhamento = new ArrayList<>();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		for (BigDecimal nuNota : numeroNotasConfirmadas)
		{
			DynamicVO notaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
			// Notes whose STATUSCTE is "A" are left out of the tracking list.
			if (!"A".equals(notaVO.asString("STATUSCTE")))
			{
				notasAcompanhamento.add(nuNota);
			}
		}

		Element acompanhamentosNotas = ComercialUtils.buscaAcompanhamentosNotas(notasAcompanhamento);
		ctx.getBodyElement().addContent(acompanhamentosNotas);
	}

	public void gerarLotes(Collection<BigDecimal> numerosNotas) throws Exception
	{
		gerarLotes(numerosNotas, true);
	}

	public void gerarLotes(Collection<BigDecimal> numerosNotas, boolean carregarEmpresas) throws Exception
	{
		// An empty input returns before the license check and before any session is opened.
		if (numerosNotas.isEmpty())
		{
			return;
		}

		// Clearing the field first means the outer finally never closes a session left over from
		// an earlier call when open fails.
		japeSession = null;

		validarLicencaDeUso();
		try
		{
			japeSession = JapeSession.open();

			try
			{
				if (carregarEmpresas)
				{
					carregaEmpresasAgrupandoNotas(numerosNotas);
				}

				if (empresas.isEmpty())
				{
					return;
				}

				// When contingencies are requested, no XML is generated in this call.
				if (solicitarContingenciasCTe())
				{
					return;
				}

				japeSession.execWithTX(new JapeSession.TXBlock()
				{
					@Override
					public void doWithTx() throws Exception
					{
						gerarXmlNotas();
					}
				});

				// Invalid notes are removed before numbering, so they never receive a number.
				if (aplicarValidacaoBasica)
				{
					validarXmlsNotas();
					removeEmpresasSemNotasValidas();
				}

				japeSession.execWithTX(new JapeSession.TXBlock()
				{
					@Override
					public void doWithTx() throws Exception
					{
						numerarNotas();
					}
				});

				// Signing comes before batching because lot sizes are measured on the signed XML.
				assinarXmlsNotas();

				japeSession.execWithTX(new JapeSession.TXBlock()
				{
					@Override
					public void doWithTx() throws Exception
					{
						consultarNotasQueJaForamEnviadas();
					}
				});

				gerarLotes();
				enviarLotes();
				buscarProcessamentoLotes();

				japeSession.execWithTX(new JapeSession.TXBlock()
				{
					@Override
					public void doWithTx() throws Exception
					{
						processaRetornoLotes();
					}
				});

				processarCompensacao();

				japeSession.execWithTX(new JapeSession.TXBlock()
				{
					@Override
					public void doWithTx() throws Exception
					{
						solicitaImpressoes();
					}
				});

				japeSession.execWithTX(new JapeSession.TXBlock()
				{
					@Override
					public void doWithTx() throws Exception
					{
						enviarEmails();
					}
				});
			}
			finally
			{
				// This runs even when a step throws or the method returns early, so occurrences
				// are always recorded. Note statuses are reset only after a connection failure.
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

			// This is reached only when every step above completes. The early returns and any
			// exception skip it.
			processarNotasRemessa();
		}
		finally
		{
			JapeSession.close(japeSession);
		}

	}

	private void assinarXmlsNotas() throws Exception
	{
		for (Empresa empresa : empresas)
		{
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values())
			{
				Map<String, String> params = new HashMap<>();
				// Signing uses a fixed idLote of 1. The real lot number is set only when the lot
				// is sent.
				params.put("idLote", "1");
				params.put("uf", empresa.uf);
				params.put("cnpj", empresa.cgc);
				params.put("tipoAmbiente", empresa.ambienteCTe);
				params.put("opcaoEnvio", CTeUtils.getOpcaoEnvioPorTipoEmissao(modeloDocumento.tipoEmissao, empresa.uf));

				Iterator<DocumentoEletronico> ite = modeloDocumento.notas.iterator();
				while (ite.hasNext())
				{
					final DocumentoEletronico cte = ite.next();
					// Notes already signed are skipped, so their stored XML is not rewritten.
					if (cte.xmlAssinado)
					{
						continue;
					}

					addCustomParams(params, cte.codModDoc, 0);

					Element enviCTe = new org.jdom.Element("enviCTe");
					XMLUtils.setAttibuteValue(enviCTe, "versao", CTeUtils.getVersaoTag("enviCTe", cte.codModDoc, "2.00"));
					XMLUtils.addContentElement(enviCTe, "idLote", "1");
					enviCTe.addContent(cte.xml);
					XMLUtils.setNamespaceRecursively(enviCTe, Constants.NAMESPACE_CTE);

					NFeServiceReturn retornoServico = null;
					try
					{
						retornoServico = SanNFe.getInstance().cteAssinarXml(new org.jdom.Document(enviCTe), params);
						// With a null return, the note keeps its unsigned XML and nothing is
						// saved.
						if (retornoServico != null)
						{
							org.jdom.Element returnElement = retornoServico.getXmlSigned().getRootElement();
							cte.xml = returnElement.getChild("CTe", Constants.NAMESPACE_CTE);

							japeSession.execWithTX(new JapeSession.TXBlock()
							{
								@Override
								public void doWithTx() throws Exception
								{
									salvarXmlNota(cte);
								}
							});
						}
					}
					catch (Exception e)
					{
						// The iterator is passed in so that any removal of the note goes through
						// it. Removing the note directly from the list would break this loop.
						tratarXmlInvalido(ite, cte, e);
					}
					finally
					{
						// The CTe element was added to the envelope, or taken from the signed
						// document, and a JDOM element can have only one parent. Detaching it here
						// lets the same element later be added to the batch envelope in
						// solicitarAutorizacao. Without this, that addContent would fail because
						// the element already has a parent.
						cte.xml.detach();
					}
				}
			}
		}
	}

	private void salvarXmlNota(final DocumentoEletronico cte) throws Exception
	{
		// Any earlier XML row for the note is deleted first, so each NUNOTA keeps a single stored
		// XML.
		dwfFacade.removeByCriteria(new FinderWrapper(getInstanceNameArquivosXML(), "this.NUNOTA = " + cte.numeroUnico));

		DynamicVO arquivoNFeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance(getInstanceNameArquivosXML());
		arquivoNFeVO.setProperty("NUNOTA", cte.numeroUnico);
		arquivoNFeVO.setProperty("CHAVECTE", cte.chave.getChave());
		arquivoNFeVO.setProperty("XML", xmlOut.outputString(cte.xml).toCharArray());

		dwfFacade.createEntity("ArquivoCTe", (EntityVO) arquivoNFeVO);
	}

	private void gerarLotes() throws Exception
	{
		for (Empresa empresa : empresas)
		{
			if (!empresa.notasAhEnviar)
			{
				continue;
			}

			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values())
			{
				switch (modeloDocumento.tipoEmissao)
				{
					case 1:
					case 7:
					case 8:
						gerarLotesSefaz(empresa, modeloDocumento);
						break;
					case 4:
						// para o Epec cada lote tem uma unica nota
						gerarLotesEpec(empresa, modeloDocumento);
						break;
				}
			}
		}
	}

	private void gerarLotesSefaz(final Empresa empresa, final ModeloDocumento modeloDocumento) throws Exception
	{
		if ((modeloDocumento.notas == null) || (modeloDocumento.notas.size() < 1))
		{
			return;
		}

		LoteNFe novoLoteCTe = null;

		// The first lot is persisted before any note is checked, in its own transaction.
		novoLoteCTe = buildLoteCTe(modeloDocumento.codigo);
		final LoteNFe loteNFe = novoLoteCTe;
		japeSession.execWithTX(new JapeSession.TXBlock()
		{
			@Override
			public void doWithTx() throws Exception
			{
				persistirLote(empresa, loteNFe);
			}
		});

		modeloDocumento.addLote(novoLoteCTe, empresa.uf);

		for (final DocumentoEletronico conhecimentoTransporteEletronico : modeloDocumento.notas)
		{
			if (!conhecimentoTransporteEletronico.enviar)
			{
				continue;
			}

			int tamanhoXmlNotaEmBytes = getXmlSizeInBytes(conhecimentoTransporteEletronico.xml);
			int tamanhoEstimado = tamanhoXmlNotaEmBytes + novoLoteCTe.tamanhoLote;

			// A new lot is opened when adding the note would take it past 500000 bytes, or when it
			// already holds maximoNotasPorLote notes. For example, a lot at 480000 bytes plus a
			// 30000-byte note gives 510000, which opens a new lot.
			if ((tamanhoEstimado > 500000) || (novoLoteCTe.notas.size() >= empresa.maximoNotasPorLote))
			{
				novoLoteCTe = buildLoteCTe(modeloDocumento.codigo);
				final LoteNFe loteCTe2 = novoLoteCTe;
				japeSession.execWithTX(new JapeSession.TXBlock()
				{
					@Override
					public void doWithTx() throws Exception
					{
						persistirLote(empresa, loteCTe2);
					}
				});

				modeloDocumento.addLote(novoLoteCTe, empresa.uf);
			}

			novoLoteCTe.addNota(conhecimentoTransporteEletronico, getXmlSizeInBytes(conhecimentoTransporteEletronico.xml));

			final LoteNFe loteCTe3 = novoLoteCTe;
			japeSession.execWithTX(new JapeSession.TXBlock()
			{
				@Override
				public void doWithTx() throws Exception
				{
					// Each note is linked to its lot and marked "I" in its own transaction. The
					// in-memory status is kept in step with the database.
					PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", conhecimentoTransporteEletronico.numeroUnico);
					DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
					notaVO.setProperty("NULOTECTE", loteCTe3.numeroLote);
					notaVO.setProperty("STATUSCTE", "I");
					notaEntity.setValueObject((EntityVO) notaVO);

					conhecimentoTransporteEletronico.status = "I";
				}
			});
		}

	}

	private void gerarLotesEpec(final Empresa empresa, final ModeloDocumento modeloDocumento) throws Exception
	{
		boolean loteEhNovo = true;

		// With no notes, this lot stays in lotesDpec empty and unpersisted, and enviarEpec adds
		// nothing for it.
		LoteNFe loteCTe = buildLoteCTe();
		empresa.lotesDpec.add(loteCTe);

		for (DocumentoEletronico nfe : modeloDocumento.notas)
		{
			int xmlSizeBytes = getXmlSizeInBytes(nfe.xmlDpec);

			// The size check never decides on its own here. Any lot that already holds a note is
			// replaced, so every EPEC lot carries exactly one note.
			if ((loteCTe.tamanhoLote + xmlSizeBytes > 500000) || (loteCTe.notas.size() >= 1))
			{
				loteCTe = buildLoteCTe();
				empresa.lotesDpec.add(loteCTe);
				loteEhNovo = true;
			}

			if (loteEhNovo)
			{
				final LoteNFe lotePersistente = loteCTe;
				japeSession.execWithTX(new JapeSession.TXBlock()
				{
					@Override
					public void doWithTx() throws Exception
					{
						persistirLote(empresa, lotePersistente);
					}
				});
				loteEhNovo = false;
			}

			loteCTe.notas.add(nfe);
			loteCTe.tamanhoLote += xmlSizeBytes;
			loteCTe.opcaoEnvio = Integer.valueOf(CTeUtils.getOpcaoEnvioPorTipoEmissao(modeloDocumento.tipoEmissao, empresa.uf));
			loteCTe.codModDoc = nfe.codModDoc;
		}
	}

	private LoteNFe buildLoteCTe(int codModDoc) throws Exception
	{
		LoteNFe loteNFe = buildLoteCTe();
		loteNFe.codModDoc = codModDoc;
		return loteNFe;
	}

	private LoteNFe buildLoteCTe() throws Exception
	{
		LoteNFe loteCTe = new LoteNFe();
		loteCTe.numeroLote = ComercialUtils.pegaCodigoTGFNUM("NULOTE", "LoteNotaFiscalEletronica", "TGFLNF");

		return loteCTe;
	}

	private void enviarLotes() throws Exception
	{
		for (Empresa empresa : empresas)
		{
			if (!empresa.notasAhEnviar)
			{
				continue;
			}

			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values())
			{
				Map<String, String> params = new HashMap<>();
				params.put("xmlAssinado", "true");
				params.put("uf", empresa.uf);
				params.put("cnpj", empresa.cgc);
				params.put("tipoAmbiente", empresa.ambienteCTe);
				params.put("opcaoEnvio", CTeUtils.getOpcaoEnvioPorTipoEmissao(modeloDocumento.tipoEmissao, empresa.uf));

				switch (modeloDocumento.tipoEmissao)
				{
					case 1:
					case 7:
					case 8:
						solicitarAutorizacao(empresa, params, modeloDocumento);
						break;
					case 4:
						// TPEMISNFE is set to 4 and committed for all EPEC notes before the event
						// is sent.
						marcarNotasEpec(empresa);
						enviarEpec(empresa, params);
						break;
				}

			}
		}
	}

	private void enviarEpec(Empresa empresa, Map<String, String> params) throws Exception
	{
		ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosCTe = new ServicosNFeHelper2.RelatorioServicosNfe();
		EventoEpecCTe epecEvento = new EventoEpecCTe(relatorioServicosCTe);
		epecEvento.xmlEpec = new ArrayList<>();
		epecEvento.notaPorChave = new HashMap<>();

		// A separate session commits each note's EPEC contingency in its own transaction. The
		// event is sent only after this session is closed.
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();

			for (final LoteNFe loteCTe : empresa.lotesDpec)
			{
				for (final DocumentoEletronico cte : loteCTe.notas)
				{
					epecEvento.xmlEpec.add(cte.xmlDpec);
					epecEvento.notaPorChave.put(cte.chave.getChave(), cte.numeroUnico);
					hnd.execWithTX(new JapeSession.TXBlock()
					{
						@Override
						public void doWithTx() throws Exception
						{
							adicionaContingencia(empresa, Arrays.asList(cte), 4, "Contingencia EPEC em decorrencia de problemas tecnicos.");
						}
					});
				}
			}
		}
		finally
		{
			JapeSession.close(hnd);
		}

		epecEvento.empresa = empresa;
		epecEvento.enviar(null);
	}

	private void marcarNotasEpec(final Empresa empresa) throws Exception
	{
		japeSession.execWithTX(new JapeSession.TXBlock()
		{
			@Override
			public void doWithTx() throws Exception
			{
				for (LoteNFe loteCTe : empresa.lotesDpec)
				{
					marcarNotasComo(loteCTe.notas, 4);
				}
			}
		});
	}

	private void marcarNotasComo(final List<DocumentoEletronico> listaNotas, int tipoEmissao) throws Exception, PersistenceException
	{
		BigDecimal tipoEmissaoBD = BigDecimal.valueOf(tipoEmissao);

		for (DocumentoEletronico nfe : listaNotas)
		{
			PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
			DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
			notaVO.setProperty("TPEMISNFE", tipoEmissaoBD);
			notaEntity.setValueObject((EntityVO) notaVO);
		}
	}

	private void solicitarAutorizacao(final Empresa empresa, Map<String, String> params, ModeloDocumento modeloDocumento) throws Exception, ParseException, PersistenceException
	{
		for (final LoteNFe loteCTe : modeloDocumento.lotes)
		{
			// An empty lot aborts this call, including any lots after it.
			if (loteCTe.notas.size() < 1)
			{
				throw new IllegalStateException("Lote de CT-e está vazio!");
			}

			// One params map is shared by all lots, so idLote and the custom params are
			// overwritten for each lot.
			params.put("idLote", String.valueOf(loteCTe.numeroLote));

			addCustomParams(params, loteCTe.codModDoc, 0);

			org.jdom.Element enviCTe = new org.jdom.Element("enviCTe");
			XMLUtils.setAttibuteValue(enviCTe, "versao", CTeUtils.getVersaoTag("enviCTe", loteCTe.codModDoc, "2.00"));
			XMLUtils.addContentElement(enviCTe, "idLote", loteCTe.numeroLote);
			XMLUtils.setNamespaceRecursively(enviCTe, Constants.NAMESPACE_CTE);
			for (DocumentoEletronico cte : loteCTe.notas)
			{
				enviCTe.addContent(cte.xml);
			}

			NFeServiceReturn retornoSefaz = null;

			try
			{
				Document cteDoc = new org.jdom.Document(enviCTe);
				retornoSefaz = SanNFe.getInstance().cteRecepcaoLote(cteDoc, params);
			}
			catch (Exception e)
			{
				// An InvalidXMLException anywhere in the cause chain becomes an
				// IllegalStateException with a formatted message. All other exceptions are
				// rethrown unchanged.
				if (ExceptionIterator.isCausedBy(e, InvalidXMLException.class))
				{
					String errorMessage = formatErrorMessage(e.getMessage());
					throw new IllegalStateException(errorMessage);
				}
				throw e;
			}
			finally
			{
				// Removing the CTe children frees each cte.xml from this envelope whether the send
				// succeeds or throws, so the elements can be added to another parent later.
				enviCTe.removeChildren("CTe", Constants.NAMESPACE_CTE);
			}

			// With no reply, the lot and its notes are left unchanged.
			if (retornoSefaz == null)
			{
				continue;
			}

			org.jdom.Element xmlRetorno = retornoSefaz.getElement();
			// The namespace is stripped so the un-namespaced getChild lookups below find cStat,
			// infRec and xMotivo.
			XMLUtils.setNamespaceRecursively(xmlRetorno, null);

			japeSession.execWithTX(new JapeSession.TXBlock()
			{
				@Override
				public void doWithTx() throws Exception
				{
					int statusServico = XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "cStat").intValue();
					String numeroRecebimento = null;
					String observacao = null;
					// Only status 103 yields a receipt number and time. Any other status is stored
					// in the lot as "cStat - xMotivo" with no receipt.
					if (statusServico == 103)
					{
						org.jdom.Element infRec = xmlRetorno.getChild("infRec");
						numeroRecebimento = XMLUtils.getContentChildAsString(infRec, "nRec");
						loteCTe.numeroRecebimento = numeroRecebimento;
						loteCTe.tempoMedio = XMLUtils.getContentChildAsString(infRec, "tMed");

						for (DocumentoEletronico cte : loteCTe.notas)
						{
							PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", cte.numeroUnico);
							DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
							notaVO.setProperty("STATUSCTE", "E");
							notaEntity.setValueObject((EntityVO) notaVO);
							cte.status = "E";
						}

						// Emission types 7 and 8 record an SVC contingency for the lot's notes.
						// Any other type closes the company's open contingencies.
						if ((modeloDocumento.tipoEmissao == 7) || (modeloDocumento.tipoEmissao == 8))
						{
							adicionaContingencia(empresa, loteCTe.notas, 7, "Contingencia SVC em decorrencia de problemas tecnicos.");
						}
						else
						{
							fechaContingencias(empresa);
						}
					}
					else
					{
						observacao = statusServico + " - " + XMLUtils.getContentChildAsString(xmlRetorno, "xMotivo");
					}

					PersistentLocalEntity loteEntity = dwfFacade.findEntityByPrimaryKey("LoteNotaFiscalEletronica", loteCTe.numeroLote);
					DynamicVO loteVO = (DynamicVO) loteEntity.getValueObject();
					// On failure NUMRECEB stays null and OBSERVACAO holds the status. On success
					// OBSERVACAO is null.
					loteVO.setProperty("NUMRECEB", numeroRecebimento);
					loteVO.setProperty("DHRECEB", parseDataRecebimento(xmlRetorno));
					loteVO.setProperty("OBSERVACAO", observacao);
					loteEntity.setValueObject((EntityVO) loteVO);
				}
			});
		}
	}

}
