package br.com.meldaria.modelcore.comercial.centrais;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CentralFaturamento;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper;
import br.com.meldaria.modelcore.comercial.ServicosNFeHelper;
import br.com.meldaria.modelcore.comercial.SolicitacaoCompraHelper;
import br.com.meldaria.modelcore.comercial.exceptions.SolicitacaoCompraException;
import br.com.meldaria.modelcore.comercial.nfe.ServicosCTeHelper;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.comercial.nfse.NFSeHelpper;
import br.com.meldaria.modelcore.financeiro.helper.GeracaoEDIHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import org.apache.commons.io.FileUtils;
import org.jdom.Element;

public class CACHelper {

	public static BigDecimal faturarPedido(JdbcWrapper jdbc, BigDecimal nuNota, BigDecimal codTipOperDestino, String serie, String tipMov, 
		String tipMovDest, boolean usaTopDest, Timestamp dtEntSai, Timestamp hrEntSai)
		throws Exception
	{
		return faturarPedido(jdbc, nuNota, codTipOperDestino, serie, tipMov, tipMovDest, usaTopDest, dtEntSai, hrEntSai, false, false);
	}
	
	public static BigDecimal faturarPedido(JdbcWrapper jdbc, BigDecimal nuNota, BigDecimal codTipOperDestino, String serie, String tipMov, 
		String tipMovDest, boolean usaTopDest, Timestamp dtEntSai, Timestamp hrEntSai, 
		boolean faturandoNaConfirmacao)
		throws Exception
	{
		return faturarPedido(jdbc, nuNota, codTipOperDestino, serie, tipMov, tipMovDest, usaTopDest, dtEntSai, hrEntSai, 
			faturandoNaConfirmacao, false);
	}

	public static BigDecimal faturarPedido(JdbcWrapper jdbc, BigDecimal nuNota, BigDecimal codTipOperDestino, String serie, String tipMov, 
		String tipMovDest, boolean usaTopDest, Timestamp dtEntSai, Timestamp hrEntSai, 
		boolean faturandoNaConfirmacao, boolean ehWizardFaturamento)
		throws Exception
	{
		CentralFaturamento centralFat = new CentralFaturamento();

		CentralFaturamento.ConfiguracaoFaturamento cfgFat = centralFat.getConfiguracaoFaturamento();
		cfgFat.setCodTipOper(codTipOperDestino);
		cfgFat.setSerie(serie);
		cfgFat.setTipMov(tipMov);
		cfgFat.setTipMovDest(tipMovDest);     
		cfgFat.setUsaTopDestino(usaTopDest);      
		cfgFat.setDtEntSai(dtEntSai);
		cfgFat.setUmaNotaPorPedido(true);
		
		cfgFat.setUmaNota(true);
		cfgFat.setEhWizardFaturamento(ehWizardFaturamento);

		// On confirmation, only stock items are billed and the remaining items stay pending.
		if (faturandoNaConfirmacao)
		{
			cfgFat.setFaturaEmEstoque(true);
			cfgFat.setDeixarItemPendente(true);
		}
		
		// A null time leaves the configuration's own value unchanged.
		if (hrEntSai != null)
			cfgFat.setHrEntSai(hrEntSai);
				
		centralFat.setConfiguracaoFaturamento(cfgFat);

		Set<BigDecimal> setNunota = centralFat.fatura1(nuNota, jdbc);

		// Para retornar a NUNOTA do documento gerado no faturamento
		if (setNunota != null && setNunota.size() > 0)
		{
			// Returns the first generated note, since one note per order is configured; if nothing
			// was generated, the original nuNota comes back.
			nuNota = setNunota.iterator().next();
		}

		return nuNota;

	}
	
	public void processarNotaConfirmada(BigDecimal nuNota, BarramentoRegra bRegras, 
		final FinalWrapper cabState)
		throws Exception
	{
		EntityFacade dwfEntityFacade;
			
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
					
			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",  new Object[] { nuNota });
			
			// Transmission must run before the reload, because the approval checks and EDI
			// generation below read the status that transmission writes.
			transmiteDocumento(cabVO, bRegras.getDadosBarramento());			
			
			// Recarrega a nota após a transmissão
			cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{ nuNota });
			
			ServiceContext serviceCtx = ServiceContext.getCurrent();
			try
			{
				Collection<String> mensagens = executarAposConfirmacao(hnd, bRegras.getDadosBarramento(), cabVO, serviceCtx, false);
				Iterator<String> ite = mensagens.iterator();
				while(ite.hasNext())
				{
					bRegras.addMensagem(ite.next());
				}
				
				// Remessa notes are generated only for notes that are neither NF-e nor NFS-e.
				if (!ComercialUtils.ehNFE(cabVO) && !ComercialUtils.ehNFSE(cabVO))
				{
					// Nota de Remessa
					new NotaRemessaHelper().gerarNotasRemessa(Arrays.asList(nuNota));
				}
			}
			catch (SolicitacaoCompraException e)
			{
				bRegras.addMensagem(e.getMessage());
			}
			
			// Checked for null first, because unboxing a missing attribute would throw.
			if (bRegras.getAttribute("br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper.Impressao.Opcional") != null 
					&& ((Boolean) bRegras.getAttribute("br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper.Impressao.Opcional")))
			{
				serviceCtx.getBodyElement().addContent(new Element("impressaoOpcional").setAttribute("valor", "true"));
			}
			
			BarramentoRegra.DadosBarramento dadosBarramento = bRegras.getDadosBarramento();
			// The portal write-off event is built only when no releases are pending.
			if (dadosBarramento.getLiberacoesSolicitadas().isEmpty())
			{
				buildEventBaixaPeloPortalFrom(cabVO, serviceCtx);
			}
			
			boolean ehNFeOuNFSeAprovada = ComercialUtils.ehNFEAprovada(cabVO) || ComercialUtils.ehNFSEAprovada(cabVO);
			if (ehNFeOuNFSeAprovada)
			{
				Collection<BigDecimal> lisNotasSelecionadas = new ArrayList<BigDecimal>();
				lisNotasSelecionadas.add(nuNota);
				gerarArquivoEDI(lisNotasSelecionadas, serviceCtx);
			}
			
			// cabState must wrap a PrePersistEntityState, or this cast fails.
			montaResultado(dadosBarramento, ((PrePersistEntityState) cabState.getWrapperReference()).getDao(), serviceCtx);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	public void gerarArquivoEDI(Collection<BigDecimal> lisNotasSelecionadas, ServiceContext ctx) throws Exception
	{
		this.gerarArquivoEDI(lisNotasSelecionadas, ctx, Boolean.FALSE);
	}
	
	public void gerarArquivoEDI(Collection<BigDecimal> lisNotasSelecionadas, ServiceContext ctx, Boolean validarConfiguracao) throws Exception
	{
		GeracaoEDIHelper helper = null;
		Element avisos = ctx.getBodyElement().getChild("avisos");
		if (avisos == null)
		{
			avisos = new Element("avisos");
		}
		else
		{
			// Detached so the same element can be appended again at the end, since JDOM refuses
			// content that already has a parent; an existing list with no entries is dropped from
			// the response.
			avisos.detach();
		}
		
		for (BigDecimal nuNota : lisNotasSelecionadas)
		{
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",  new Object[] { nuNota });
			DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
			String path = topVO.asString("CAMGEREDICONF");
			BigDecimal layout = topVO.asBigDecimal("CODREMEDI");
			boolean ehNotaNormal = !ComercialUtils.ehNFE(cabVO) && !ComercialUtils.ehNFSE(cabVO);
			boolean ehNFeOuNFSeAprovada = ComercialUtils.ehNFEAprovada(cabVO) || ComercialUtils.ehNFSEAprovada(cabVO);
			File destino = null;
			// Generation needs both a layout and a directory, and the note must be either
			// non-electronic or an approved NF-e/NFS-e.
			if (!BigDecimalUtil.isEmpty(layout) && !StringUtils.isEmpty(path) && (ehNotaNormal || ehNFeOuNFSeAprovada))
			{
				try
				{
					// The prefix check ignores case.
					if (path.toUpperCase().startsWith("REPO://"))
					{
						destino = SWRepositoryUtils.getFile(path.substring(5));
					}
					else
					{
						destino = new File(path);
					}
					
					// A missing path or a plain file is reported only for this note through the
					// catch below.
					if (!destino.isDirectory())
					{
						throw new Exception("Diretório inválido ou não existe: " + path);
					}
					
					// The helper is created once, and only when a note qualifies.
					if (helper == null)
					{
						helper = new GeracaoEDIHelper();
					}
					
					File arquivoGerado = helper.gerarArquivo(nuNota, layout);
					
					FileUtils.copyFileToDirectory(arquivoGerado, destino);
					// The temporary file is removed after the copy; getName still works on the
					// deleted file because it only reads the path.
					arquivoGerado.delete();

					// The literal "\\" is a single backslash, so the path in the message uses that
					// separator on every platform.
					String msg = String.format("Arquivo EDI gerado com sucesso para o Nro Único %s em: %s\\%s", nuNota, destino, arquivoGerado.getName());
					avisos.addContent(XMLUtils.buildCDATAElement("aviso", msg));
				}
				catch (Exception e)
				{
					String msg = String.format("Erro ao gerar arquivo EDI para a Nro Único %s. Erro: %s", nuNota, e.getMessage()); 
					avisos.addContent(XMLUtils.buildCDATAElement("aviso", msg));
				}
			}
			
			// Reported only when both layout and directory are missing; a TOP with just one of
			// them set produces no notice at all.
			if (validarConfiguracao && (BigDecimalUtil.isEmpty(layout) && StringUtils.isEmpty(path)))
			{
				String msg = String.format("Erro ao gerar arquivo EDI para a Nro Único %s. Erro: TOP não está configurada para gerar arquivo EDI.", nuNota); 
				avisos.addContent(XMLUtils.buildCDATAElement("aviso", msg));
			}
		}
		
		// The list is attached only when it holds at least one notice.
		if (!avisos.getChildren().isEmpty())
		{
			ctx.getBodyElement().addContent(avisos);
		}
	}

	/**
	 * Runs inside a transaction on hnd; messages are gathered in a final list so the anonymous
	 * block can fill it, and they are returned after the transaction ends.
	 */
	public static Collection<String> executarAposConfirmacao(JapeSession.SessionHandle hnd, final BarramentoRegra.DadosBarramento dadosBarramento, final DynamicVO cabVO, 
		final ServiceContext serviceCtx, final boolean tentaFaturar) throws Exception
	{
		final Collection<String> mensagens = new ArrayList<String>();
		hnd.execWithTX(new JapeSession.TXBlock()
		{
			@Override
			public void doWithTx() throws Exception
			{
				JdbcWrapper jdbc = null;
				try
				{
					DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

					EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
					jdbc = dwfEntityFacade.getJdbcWrapper();
					// The JDBC session is closed in the finally block even when billing throws.
					jdbc.openSession();

					BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
					BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();

					// Stock billing on confirmation runs only when no releases are pending.
					if (dadosBarramento.getLiberacoesSolicitadas().isEmpty())
					{
						if ("S".equals(topVO.asString("FATESTCONF")))
						{
							String restricaoTop = null;
							BigDecimal codTipOperDest = topVO.asBigDecimalOrZero("CODTIPOPERDESTINO");
							BigDecimal codTipOperOrig = cabVO.asBigDecimalOrZero("CODTIPOPER");

							Collection topDestino = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", " this.CODTIPOPER = ? ", new Object[]
							{ codTipOperDest }));
							DynamicVO topDestinoVO = (DynamicVO) topDestino.iterator().next();

							String tipMovDest = topDestinoVO.asString("TIPMOV");

							// A transfer destination throws, rolling back this transaction.
							if ("T".equals(tipMovDest))
							{
								throw new Exception("Não preparado para gerar Transf. na opção \"Faturar Produtos com Estoque na Confirmação?\" da TOP.");
							}
							else
							{
								Collection restricoesVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RestricaoTop", "this.TIPREST = 'D' AND this.CODTIPOPER = ? ",
									new Object[]
									{ codTipOperOrig }));

								// Only the first restriction of type D on the origin TOP is used.
								if (!restricoesVO.isEmpty())
								{
									DynamicVO restricaoVO = (DynamicVO) restricoesVO.iterator().next();
									restricaoTop = restricaoVO.asString("RESTRICAO");
								}

								// Exibe a tela de preparação da nota ou fatura direto os produtos com estoque
								if (!tentaFaturar && MGECoreParameter.getParameterAsBoolean("br.com.meldaria.financeiro.exibepopuppreparacaonota"))
								{
									Element event = new Element("event");
									event.setAttribute("tipMov", cabVO.asString("TIPMOV"));
									event.setAttribute("restricao", StringUtils.getNullAsEmpty(restricaoTop));
									// "0" tells the client no destination TOP is configured.
									event.setAttribute("tipMovDest", codTipOperDest.intValue() == 0 ? "0" : tipMovDest);
									event.setAttribute("codTipOperDest", codTipOperDest.toString());
									event.setAttribute("codTipOperOrig", codTipOperOrig.toString());
									event.setAttribute("tipAltDtVenc", topDestinoVO.asString("TIPALTDTVENC"));
									event.setAttribute("atualFin", String.valueOf(topDestinoVO.asInt("ATUALFIN")));
									event.setAttribute("imprimeHoraDanfe", Boolean.toString(((Boolean) MGECoreParameter.getParameter("com.danfe.imprime.hora.entrada.saida")).booleanValue()));
									event.setAttribute("seriePadraoVenda", (String) MGECoreParameter.getParameter("com.serie.padrao.para.faturamento.venda"));
									serviceCtx.addClientEvent("br.com.meldaria.mgecomercial.event.faturamento.confirmacao", event);
								}
								else if (BigDecimalUtil.getValueOrZero(codTipOperDest).intValue() != 0)
								{
									// The default series is used only when the popup parameter is
									// off; with the popup on and tentaFaturar true, billing runs
									// with an empty series.
									String seriePadraoVenda = "";
									if (!MGECoreParameter.getParameterAsBoolean("br.com.meldaria.financeiro.exibepopuppreparacaonota"))
									{
										seriePadraoVenda = (String) MGECoreParameter.getParameter("com.serie.padrao.para.faturamento.venda");
									}
									// Passing true for faturandoNaConfirmacao bills only items
									// with stock and leaves the rest pending on the order.
									BigDecimal nuNotaFaturada = faturarPedido(jdbc, nuNota, codTipOperDest, seriePadraoVenda, cabVO.asString("TIPMOV"), tipMovDest, true, null, null, true);
									mensagens.add("Produtos com estoque foram faturados conforme a marcação da TOP. Número Único gerado: " + nuNotaFaturada);
									serviceCtx.getBodyElement().setAttribute("nuNotaFaturada", nuNotaFaturada.toString());
								}
							}
						}
					}

					// The purchase request is created whether or not releases are pending.
					if ("S".equals(topVO.asString("SOLCOMPRA")))
					{
						BigDecimal numCotacao = SolicitacaoCompraHelper.incluirSolicitacao(nuNota, codUsuLogado, true, true);
						if (numCotacao != null)
						{
							mensagens.add("Foi gerada a Solicitação de Compra número: " + numCotacao);
						}
					}
				}
				finally
				{
					JdbcWrapper.closeSession(jdbc);
				}
			}
		});
	   
		return mensagens;
	}

	/**
	 * Sends the document only when no releases are pending; a note that is not NF-e, NFS-e or CT-e
	 * is left untouched.
	 */
	private void transmiteDocumento(DynamicVO cabVO, BarramentoRegra.DadosBarramento dadosBarramento) throws Exception 
	{
		BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
		if (dadosBarramento.getLiberacoesSolicitadas().isEmpty())
		{
			if (ComercialUtils.ehNFE(cabVO))
			{
				Collection<BigDecimal> notasConfirmadas = new ArrayList<BigDecimal>();
                notasConfirmadas.add(nuNota);
                int versaoNfe = ServicosNFeHelper2.resolveVersoesNFe(notasConfirmadas);
                ServicosNFeHelper2.RelatorioServicosNfe relatorioServicos = null;
                // Version 2 and above goes through ServicosNFeHelper2; older versions use the
                // older helper.
                if (versaoNfe >= 2)
                {
                	ServicosNFeHelper2 helper2 = ServicosNFeHelper2.build();
                	// Emission types 4 and 2 only mark the DANFE instead of generating a lot.
                	if (cabVO.asInt("TPEMISNFE") == 4 || cabVO.asInt("TPEMISNFE") == 2)
                		helper2.marcarDanfeSeguranca(notasConfirmadas);
                	else
                		helper2.gerarLotes(notasConfirmadas);
                	
                	relatorioServicos = helper2.getRelatorioServicos();
                }
                else
                {
                	ServicosNFeHelper servicosNfeHelper = new ServicosNFeHelper();
                	if (cabVO.asInt("TPEMISNFE") == 4 || cabVO.asInt("TPEMISNFE") == 2)
                	{
                		servicosNfeHelper.prepararInformacoesNfe(notasConfirmadas);
                		servicosNfeHelper.selecaoImprimeDanfe();
                		servicosNfeHelper.imprimeDanfe();                		
                	}
                	else
                	{
                		servicosNfeHelper.getInformacoesLoteNfe().setLisNotasSelecionadas(notasConfirmadas);
                		servicosNfeHelper.prepararInformacoesNfe(notasConfirmadas);
                		servicosNfeHelper.selecaoNotasLote(true);
                		servicosNfeHelper.gerarLote();
                	}
                	
                	relatorioServicos = servicosNfeHelper.getRelatorioServicosNfe();
                }
                
                if (relatorioServicos != null)
                {
                	dadosBarramento.addImpressaoSolicitada(relatorioServicos.getImpressoesSolicitadas());
                }
			}
			else if (ComercialUtils.ehNFSE(cabVO))
			{
				// NFS-e is sent and printed here only when the company's transmission type is "A".
				if ("A".equals(cabVO.asString("Empresa.EmpresaFinanceiro.TIPTRANSMNFSE"))) 
				{
					NFSeHelpper helpper = new NFSeHelpper();	
					helpper.enviarLoteNFSe(Arrays.asList(nuNota));
					
					ImpressaoNotaHelpper impressaoHelpper = helpper.imprimeNFSe(Arrays.asList(nuNota));
					if (impressaoHelpper != null && !impressaoHelpper.getImpressoesSolicitadas().isEmpty())
					{
						dadosBarramento.addImpressaoSolicitada(impressaoHelpper.getImpressoesSolicitadas());
					}
				}
			}
			else if (ComercialUtils.ehCTE(cabVO))
			{
				ServicosCTeHelper cteHelper = new ServicosCTeHelper();
				// CT-e emission types 4 and 5 are marked with marcarFSDA instead of being sent in
				// lots.
				if (cabVO.asInt("TPEMISCTE") == 4 || cabVO.asInt("TPEMISCTE") == 5)
					cteHelper.marcarFSDA(Arrays.asList(nuNota));
				else
					cteHelper.gerarLotes(Arrays.asList(nuNota));
				
				ServicosNFeHelper2.RelatorioServicosNfe relatorioServicos = cteHelper.getRelatorioServicos();
                if (relatorioServicos != null)
                {
                	dadosBarramento.addImpressaoSolicitada(relatorioServicos.getImpressoesSolicitadas());
                }
			}
		}
	}
	
	public BarramentoRegra processarConfirmacao(BigDecimal nuNota) throws Exception
	{
		return processarConfirmacao(nuNota, false);
	}
	
}
