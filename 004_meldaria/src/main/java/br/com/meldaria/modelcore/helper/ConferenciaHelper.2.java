package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.comercial.centrais.ContaCorrenteFlexHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.util.AsyncAction;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.FinderException;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class ConferenciaHelper
{
	// cabVO and configConferenciaVO are dereferenced without null checks by every method that uses
	// them, so they must be set first.
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private DynamicVO configConferenciaVO;
	private DynamicVO cabVO;
	
	public static class InfoProdutoConferencia
	{
		public BigDecimal codProd;
		public BigDecimal qtdConf;
		public BigDecimal qtdPedido;
		public BigDecimal minseq;
		public String codVol;
		public String codVolConf;
		public String controle;
		public String referencia;
		public String refForn;
		public String descricaoProduto;
		public String complementoDescricao;
		public String tipControle;
		public boolean usouLoteGenerico;
		public BigDecimal codUma;
		public String marca;
		public BigDecimal decQtd;
		public BigDecimal codGrupoProd;
		public String descrGrupoProd;
		
		public String toString()
		{
			return "\n-------" +
					"\nCODPROD: " + this.codProd +
					"\nQTDCONFERIDA: " + this.qtdConf +
					"\nQTDPEDIDO: " + this.qtdPedido +
					"\nCONTROLE: " + this.controle +
					"\nUSOULTGENERICO: " + this.usouLoteGenerico +
					"\nCODUMA: " + this.codUma +
					"\n-------\n";
		}
	}
	
	// Throws CORE_E01284/CORE_E01285 when the conferred quantity exceeds the ordered one. Requires
	// cabVO and configConferenciaVO to be set.
	public void validarQtdMaior(BigDecimal codProd, String controle, boolean ignorarControleLote)
	throws java.lang.Exception
	{
		JdbcWrapper jdbc = null;
		try
		{
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			Collection itens = null;
			NativeSql sql;
			ResultSet rs;
			
			if(ignorarControleLote)
			{
				itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota",
					"this.CODPROD = ? AND this.NUNOTA = ? ",
					new Object[] { codProd, this.cabVO.asBigDecimal("NUNOTA") }));
			}
			else
			{
				itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota",
					getFiltroExisteProdPedido(),
					new Object[] { codProd, this.cabVO.asBigDecimal("NUNOTA"), controle }));
			}
			// If no order item matches, nothing is validated and the method returns normally.
			if(!itens.isEmpty())
			{
				sql = null;
				rs = null;
				
				boolean apontarLote = this.configConferenciaVO.asBoolean("EXPLODIRLOTE");
				
				// The excess check is skipped only when a Jape session is open, the header-saving
				// property is set in it, and SOLRECNOCORTE is on.
				boolean ignorarValidacao = JapeSession.hasCurrentSession()
						&& JapeSession.getPropertyAsBoolean("mgecom.salvando.cabecalho.conferencia", false)
						&& this.configConferenciaVO.asBoolean("SOLRECNOCORTE");
				
				DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codProd });
				
				if(!apontarLote)
				{
					sql = getQueryConferencia(jdbc, codProd, controle);
					rs = sql.executeQuery();
					if(rs.next())
					{
						// Both sides are rounded to the product's DECQTD before comparing, so tiny
						// double noise from the SQL sums cannot count as an excess.
						if(BigDecimalUtil.getRoundedDouble(rs.getDouble("QTDCONFERIDA"), prodVO.asInt("DECQTD")) > BigDecimalUtil.getRoundedDouble(rs.getDouble("QTDPEDIDO"), prodVO.asInt("DECQTD")))
						{
							if(!ignorarValidacao)
							{
								throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01284",
										new Exception(String.format("Quantidade conferida maior do que quantidade negociada no pedido/nota. (Produto: %s)", codProd)));
							}
						}
					}
				}
				else
				{
					sql = getQueryConferencia(jdbc, codProd, null);
					rs = sql.executeQuery();
					Map<String, Double> qtdPorLotePedido = new HashMap<String, Double>();
					Map<String, Double> qtdPorLoteConf = new HashMap<String, Double>();
					while(rs.next())
					{
						if("L".equals(rs.getString("TIPCONTEST")))
						{
							String lote = ComercialUtils.trimControleEstoque(rs.getString("CONTROLE"));
							// Both maps always get a key at the same time, so the get calls below
							// never return null for a key seen in the conference map.
							if(!qtdPorLoteConf.containsKey(lote))
							{
								qtdPorLotePedido.put(lote, 0D);
								qtdPorLoteConf.put(lote, 0D);
							}
							
							qtdPorLotePedido.put(lote, qtdPorLotePedido.get(lote) + rs.getDouble("QTDPEDIDO"));
							qtdPorLoteConf.put(lote, qtdPorLoteConf.get(lote) + rs.getDouble("QTDCONFERIDA"));
						}
						else
						{
						
							if(BigDecimalUtil.getRoundedDouble(rs.getDouble("QTDCONFERIDA"), prodVO.asInt("DECQTD")) > BigDecimalUtil.getRoundedDouble(rs.getDouble("QTDPEDIDO"), prodVO.asInt("DECQTD")))
							{
								if(!ignorarValidacao)
								{
									try
									{
										throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01284",
										new Exception(String.format("Quantidade conferida maior do que quantidade negociada no pedido/nota. (Produto: %s)", codProd)));
									}
									finally
									{
										// The throw leaves the loop before the close below, so the
										// result set is closed here instead.
										rs.close();
									}
								}
							}
						
						}
					}
					rs.close();
					
					// Lot mode: rows with a blank control (" ") form a shared pool of ordered
					// quantity. Any lot conferred beyond its own ordered quantity draws the excess
					// from that pool. Example: pool 10, lot A ordered 5 and conferred 8 leaves 7;
					// lot B ordered 0 and conferred 9 gives -2, so the error is raised for lot B.
					// This check runs even when ignorarValidacao is true.
					double qtdDisponivelPedido = qtdPorLotePedido.containsKey(" ")? qtdPorLotePedido.get(" ") : 0D;
					for(String lote : qtdPorLoteConf.keySet())
					{
						double saldo = qtdPorLoteConf.get(lote) - qtdPorLotePedido.get(lote);
						if(saldo > 0)
						{
							qtdDisponivelPedido -= saldo;
							if(qtdDisponivelPedido < 0)
							{
								throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01285",
										new Exception(String.format("Quantidade conferida maior do que quantidade negociada no pedido/nota. (Produto: %s, Controle: %s)", codProd, lote)));
							}
						}
					}
				}
			}
		}
		finally
		{
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	public void validarQtdMaiorVolumes(BigDecimal codProd, String controle, BigDecimal qtdConfVolumePadrao)
	throws java.lang.Exception
	{
		JdbcWrapper jdbc = null;
		NativeSql sql;
		ResultSet rs;
		try
		{
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			sql = getQueryQtdsVolumes(jdbc, codProd, controle);
			rs = sql.executeQuery();
			
			boolean existeConferencia = false;
			
			// Only the first row is read. A missing row or a conferred quantity of zero both count
			// as "not conferred yet".
			if(rs.next() && rs.getDouble("QTDCONFERIDA") > 0)
			{
				existeConferencia = true;
				// Available = conferred minus what is already in volumes. Example: 10 conferred, 6
				// in volumes, so at most 4 may be added.
				double disponivel = BigDecimalUtil.subtractDouble(rs.getDouble("QTDCONFERIDA"), rs.getDouble("QTDVOLUME"));
				if(disponivel < qtdConfVolumePadrao.doubleValue())
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01286",
							new Exception(String.format("Quantidade a ser incluida é maior do que quantidade que disponível. (Produto: %s, Qtd disponível: %s)",
												codProd, BigDecimalUtil.buildFromDouble(disponivel))));
			}
			
			if(!existeConferencia)
			{
				// Produto ainda não lido
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01287",
										new Exception(String.format("Produto %s ainda não foi conferido, portanto não é possível associar ele a um volume.", codProd)));
			}
		}
		finally
		{
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	// ignorarControle and apontarLote are unboxed, so null throws NullPointerException.
	// ignorarControle takes precedence over apontarLote.
	public void validarProdutosForaPedido(InfoProdutoConferencia inf, Boolean ignorarControle, Boolean apontarLote)
	throws java.lang.Exception
	{
		Collection itens = null;
		
		if(ignorarControle)
		{
			itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota",
				"this.CODPROD = ? AND this.NUNOTA = ? ",
				new Object[] { inf.codProd, this.cabVO.asBigDecimal("NUNOTA") }));
		}
		else if(apontarLote)
		{
			itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota",
				getFiltroExisteProdPedido(),
				new Object[] { inf.codProd, this.cabVO.asBigDecimal("NUNOTA"), inf.controle }));
		}
		else
		{
			itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota",
				"this.CODPROD = ? AND CONTROLE = ? AND this.NUNOTA = ? ",
				new Object[] { inf.codProd, inf.controle, this.cabVO.asBigDecimal("NUNOTA") }));
		}
		
		if(itens.isEmpty())
		{
			// The divergent product is recorded asynchronously, and the error below is still
			// thrown.
			if("X".equals(this.configConferenciaVO.asString("PRODUTOSFORAPED")))
			{
				processarProdutoDivergente(inf, this.cabVO.asBigDecimal("NUCONFATUAL"));
			}
			
			StringBuffer sb = new StringBuffer();
			sb.append("O produto conferido (Cód:").append(inf.codProd).append(" ");
			if(!ignorarControle && StringUtils.getEmptyAsNull(inf.controle) != null)
				sb.append(", Controle: ").append(inf.controle).append(" ");
			sb.append(") não existe no pedido/nota.");
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01288", new Exception(sb.toString()));
		}
	}
	
	
	
	public static void processarProdutoDivergente(final InfoProdutoConferencia inf, final BigDecimal numConf) throws Exception
	{
		
		// The task opens its own session and transaction, so the insert does not depend on the
		// caller's transaction. A failure is only printed and is never raised to the caller.
		AsyncAction.AsyncTask t = new AsyncAction.AsyncTask("ConferenciaHelper.processarProdutoDivergente", false, false);
		t.setTaskBody(new Runnable() {
			
			public void run()
			{
				JapeSession.SessionHandle hnd = null;
				try
				{
					hnd = JapeSession.open();
					hnd.execWithTX(new JapeSession.TXBlock() {
						
						@Override
						public void doWithTx() throws java.lang.Exception
						{
							EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
							
							DynamicVO produtoDivergenteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ProdutoDivergente");
							
							produtoDivergenteVO.setProperty("CODPROD", inf.codProd);
							produtoDivergenteVO.setProperty("CODVOL", inf.codVol);
							produtoDivergenteVO.setProperty("CONTROLE", inf.controle);
							produtoDivergenteVO.setProperty("NUCONF", numConf);
							
							dwfEntityFacade.createEntity("ProdutoDivergente", (EntityVO) produtoDivergenteVO);
						}
					});
				}
				catch(Exception e)
				{
					System.out.println("Não foi possível inserir o produto divergente na base. Código Prod.: " + inf.codProd + "; Código Conferência: " + numConf);
					e.printStackTrace();
				}
				finally
				{
					JapeSession.close(hnd);
				}
			}
		});
				
		AsyncAction.addTask(t);
	}
	
	private String getFiltroExisteProdPedido()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(" this.CODPROD = ? AND this.NUNOTA = ? AND ");
		// Parameter order is CODPROD, NUNOTA, CONTROLE. Besides an exact control match, this also
		// accepts an item with a blank control when the product is lot-controlled (TIPCONTEST
		// 'L').
		buf.append(" (CONTROLE = ? OR (CONTROLE = ' ' AND EXISTS (SELECT 1 FROM TGFPRO P WHERE P.CODPROD = this.CODPROD AND P.TIPCONTEST = 'L'))) ");
		return buf.toString();
	}
	
	private NativeSql getQueryConferencia(JdbcWrapper jdbc, BigDecimal codProd, String controle)
	throws java.lang.Exception
	{
		NativeSql sql = new NativeSql(jdbc);
		// Always groups by volume, so the CODVOL placeholders stay empty. The NativeSql created
		// just above is replaced.
		sql = getQueryConferenciaPorVolume(jdbc, codProd, controle, true);

		return sql;
	}
	
	private NativeSql getQueryConferenciaPorVolume(JdbcWrapper jdbc, BigDecimal codProd, String controle, Boolean agruparVolume)
	throws java.lang.Exception
	{
		NativeSql sql = new NativeSql(jdbc);
		
		// Lots are ignored only when both the conference setting and the global parameter allow
		// it. The control filter below is then dropped.
		boolean ignorarLote = this.configConferenciaVO.asBoolean("IGNORACONTROLELOTE") && MGECoreParameter.getParameterAsBoolean("conferencia.permite.ignorar.controle.lote");
		
		if(ignorarLote)
		{
			sql.loadSql(this.getClass(), "ConferenciaHelper_qtdsConferenciaSemLote.sql");
		}
		else
		{
			sql.loadSql(this.getClass(), "ConferenciaHelper_qtdsConferencia.sql");
		}
		
		// Exactly one of the two QTDPEDIDO variants is kept, chosen by the dialect.
		if(jdbc.getDialect() == 1)
		{
			sql.removeSQLComment("$QTDPEDIDO_SQL$");
			sql.removeSQLBlock("$QTDPEDIDO_ORACLE$");
		}
		else
		{
			sql.removeSQLComment("$QTDPEDIDO_ORACLE$");
			sql.removeSQLBlock("$QTDPEDIDO_SQL$");
		}
		
		if(this.configConferenciaVO.asBoolean("IGNORACOMPONENTKIT"))
		{
			sql.removeSQLComment("IGNORACOMPONENTES");
		}
		
		if(codProd != null || controle != null)
		{
			StringBuffer where = new StringBuffer();
			where.append(" WHERE ");
			
			if(codProd != null)
			{
				where.append("  T.CODPROD = :CODPROD  ");
				sql.setNamedParameter("CODPROD", codProd);
			}
			
			if(!ignorarLote && controle != null)
			{
				if(codProd != null)
					where.append(" AND ");
				
				where.append("   T.CONTROLE = :CONTROLE  ");
				sql.setNamedParameter("CONTROLE", controle);
			}
			
			StringUtils.replaceString("/*{where}*/", where.toString(), sql.getSqlBuf());
		}
		
		// Not grouping by volume adds CODVOL to the T, ITE and COI2 parts of the query, so results
		// come per unit.
		if(!agruparVolume)
		{
			StringUtils.replaceString("/*CODVOL_T*/", "T.CODVOL,", sql.getSqlBuf());
			StringUtils.replaceString("/*CODVOL_ITE*/", "ITE.CODVOL,", sql.getSqlBuf());
			StringUtils.replaceString("/*CODVOL_COI*/", "COI2.CODVOL,", sql.getSqlBuf());
		}
		
		sql.setNamedParameter("NUNOTA", this.cabVO.asBigDecimal("NUNOTA"));
		sql.setNamedParameter("NUCONF", this.cabVO.asBigDecimal("NUCONFATUAL"));
		DynamicVO conferenciaVO = null;
		try 
		{
			// A null NUCONFATUAL is looked up as zero. If no conference header is found, the
			// FinderException is swallowed and zeros are bound below.
			conferenciaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoConferencia", this.cabVO.asBigDecimalOrZero("NUCONFATUAL"));
		} 
		catch (FinderException e) 
		{
		}
		
		if(conferenciaVO != null)
		{
			sql.setNamedParameter("NUNOTAPEDCOMPL", conferenciaVO.asBigDecimalOrZero("NUPEDCOMP"));
			sql.setNamedParameter("NUNOTADEV", conferenciaVO.asBigDecimalOrZero("NUNOTADEV"));
		}
		else
		{
			sql.setNamedParameter("NUNOTAPEDCOMPL", BigDecimal.ZERO);
			sql.setNamedParameter("NUNOTADEV", BigDecimal.ZERO);
		}
		
		return sql;
	}
	
	private NativeSql getQueryProdutosDivergentes(JdbcWrapper jdbc)
	throws java.lang.Exception
	{
		NativeSql sql = new NativeSql(jdbc);
		sql.loadSql(this.getClass(), "ConferenciaHelper_listaProdutosDivergentes.sql");
		
		sql.setNamedParameter("NUCONF", this.cabVO.asBigDecimal("NUCONFATUAL"));
		
		return sql;
	}
	
	private NativeSql getQueryQtdsVolumes(JdbcWrapper jdbc, BigDecimal codProd, String controle)
	throws java.lang.Exception
	{
		NativeSql sql = new NativeSql(jdbc);
		sql.loadSql(this.getClass(), "ConferenciaHelper_qtdsVolumes.sql");
		
		if(codProd != null || controle != null)
		{
			StringBuffer where = new StringBuffer();
			where.append(" WHERE ");
			
			if(codProd != null)
			{
				where.append("  T.CODPROD = :CODPROD  ");
				sql.setNamedParameter("CODPROD", codProd);
			}
			
			if(controle != null)
			{
				if(codProd != null)
					where.append(" AND ");
				
				where.append("   T.CONTROLE = :CONTROLE  ");
				sql.setNamedParameter("CONTROLE", controle);
			}
			
			StringUtils.replaceString("/*{where}*/", where.toString(), sql.getSqlBuf());
		}
		
		sql.setNamedParameter("NUCONF", this.cabVO.asBigDecimal("NUCONFATUAL"));
		
		return sql;
	}
	
	private String getDescricaoLiberacaoProduto(DynamicVO itemNotaVO, BigDecimal qtdConferida, BigDecimal qtdItem, String unidade) throws java.lang.Exception
	{
		StringBuffer buf = new StringBuffer();
		
		DynamicVO produtoVO = itemNotaVO.asDymamicVO("Produto");
		
		buf.append("Prod.: ").append(produtoVO.asString("DESCRPROD"));
		if(StringUtils.getEmptyAsNull(produtoVO.asString("COMPLDESC")) != null)
			buf.append(", Complem.: ").append(produtoVO.asString("COMPLDESC"));
		
		if(StringUtils.getEmptyAsNull(itemNotaVO.asString("CONTROLE")) != null)
			buf.append(", Controle: ").append(itemNotaVO.asString("CONTROLE"));
		
		// When the requested unit differs from the product's base unit, both quantities are
		// converted using the item's alternative volume. If none exists, they are shown
		// unconverted.
		if(!produtoVO.asString("CODVOL").equals(unidade))
		{
			DynamicVO volumeAlternativoVO = UnidadeProdutoUtils.getVolumeAlternativo(itemNotaVO.asBigDecimal("CODPROD"),
					itemNotaVO.asString("CODVOL"), itemNotaVO.asString("CONTROLE"));
			if(volumeAlternativoVO != null)
			{
				qtdConferida = UnidadeProdutoUtils.getQuantidadeVolumeAlternativo(qtdConferida, volumeAlternativoVO);
				qtdItem = UnidadeProdutoUtils.getQuantidadeVolumeAlternativo(qtdItem, volumeAlternativoVO);
			}
				
		}
		
		buf.append(", Qtd. total conf.: ").append(qtdConferida).append(" ").append(unidade);
		buf.append(", Qtd. total pedido/nota: ").append(qtdItem).append(" ").append(unidade);
		
		return buf.toString();
	}
		
	private class CorteParcialHelper
	{
		CentralItemNota centralItemNotaInst = new CentralItemNota();
		ImpostosHelpper impostoHelper;
		
		public CorteParcialHelper()
		throws Exception
		{
			impostoHelper = new ImpostosHelpper();
		}
		
		/**
		 * Applies up to diferenca to this item and returns the part still left, for the caller to
		 * apply to the next items.
		 */
		public BigDecimal corteParcialItem(DynamicVO itemVO, PersistentLocalEntity itemEntity, BigDecimal qtdPedido, BigDecimal sequencia, BigDecimal diferenca)
		throws java.lang.Exception
		{
			
			if("A".equals(configConferenciaVO.asString("PROCEDCORTE")))
			{
				// A note with status "L" must pass podeModificarNota before its items are changed.
				if("L".equals(cabVO.asString("STATUSNOTA")))
					ComercialUtils.podeModificarNota(cabVO, "CabecalhoNota", true, false);
				
				// When the cut covers the whole ordered quantity, the item is removed and only its
				// QTDNEG is consumed from diferenca.
				if(qtdPedido.compareTo(diferenca) <= 0)
				{
					diferenca = diferenca.subtract(itemVO.asBigDecimal("QTDNEG"));
					itemEntity.remove();
				}
				else
				{
					// QTDNEG must be reduced before recalcularValores, taxes and the flex account
					// run, since they read the new value from itemVO.
					itemVO.setProperty("QTDNEG", itemVO.asBigDecimal("QTDNEG").subtract(diferenca));
					
					centralItemNotaInst.inicializaNota(itemVO.asBigDecimalOrZero("NUNOTA"));
					// atualizarVar receives the cut amount, so it must run before diferenca is
					// zeroed.
					centralItemNotaInst.atualizarVar(cabVO.asBigDecimal("NUNOTA"), sequencia, diferenca.doubleValue());
											
					diferenca = BigDecimal.ZERO;
					
					centralItemNotaInst.recalcularValores("QTDNEG", itemVO.asBigDecimal("QTDNEG").toString(), itemVO, itemVO.asBigDecimal("NUNOTA"));
					
					impostoHelper.calcularImpostosItem((ItemNotaVO) itemVO.wrapInterface(ItemNotaVO.class), itemVO.asBigDecimal("CODPROD"));
					
					ContaCorrenteFlexHelper contaFlex = new ContaCorrenteFlexHelper();
					contaFlex.setCabecalhoNota(itemVO.asDymamicVO("CabecalhoNota"));
					contaFlex.setCodProduto(itemVO.asBigDecimal("CODPROD"));
					
					// The previous VLRACRESCDESC is captured before calculaVlrAcresDesconto
					// changes it.
					double vlrAcresDescAnt = itemVO.asDouble("VLRACRESCDESC");
					contaFlex.calculaVlrAcresDesconto(itemVO, vlrAcresDescAnt);
					
					// Persists all recalculated fields in a single write.
					itemEntity.setValueObject((EntityVO) itemVO);
				}
			}
			else /*SE ESTIVER COM CONFIGURAÇÃO PARA FORÇAR CONFERENCIA*/
			{
				// Pending = QTDNEG - QTDENTREGUE - QTDCONFERIDA. Example: 10 - 2 - 3 = 5. With
				// diferenca 7, QTDCONFERIDA becomes 8 and 2 is returned.
				BigDecimal qtdPendente = itemVO.asBigDecimal("QTDNEG").subtract(itemVO.asBigDecimal("QTDENTREGUE")).subtract(itemVO.asBigDecimal("QTDCONFERIDA"));
				
				if(diferenca.compareTo(qtdPendente) > 0)
				{
					diferenca = diferenca.subtract(qtdPendente);
					itemVO.setProperty("QTDCONFERIDA", itemVO.asBigDecimal("QTDNEG").subtract(itemVO.asBigDecimal("QTDENTREGUE")));
				}
				else
				{
					itemVO.setProperty("QTDCONFERIDA", diferenca.add(itemVO.asBigDecimalOrZero("QTDCONFERIDA")));
					diferenca = BigDecimal.ZERO;
				}
				
				itemEntity.setValueObject((EntityVO) itemVO);
			}
			
			return diferenca;
		}
	}
	
	public String ajustarDemanda()
	throws java.lang.Exception
	{
		return ajustarDemanda(false);
	}
	
	
	
}
