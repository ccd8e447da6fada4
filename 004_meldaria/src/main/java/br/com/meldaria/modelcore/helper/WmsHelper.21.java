package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.TXLock;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ConfirmacaoNotaHelper;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.EstoqueEnderecoVO;
import br.com.meldaria.modelcore.helper.wms.IWmsHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import org.jdom.Element;

public class WmsHelper implements IWmsHelper{

	private static EntityFacade	dwfEntityFacade;

	/**
	 * Any FreteNotaFinanceiro row for the note counts as linked freight.
	 */
	private static boolean possuiFreteMultiplasNotas(EntityFacade dwfEntityFacade, BigDecimal nuNota) throws Exception{
		Collection<?> col = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("FreteNotaFinanceiro", "this.NUNOTA = ? ", new Object[]{nuNota}));
		return col.size() > 0;
	}

	/**
	 * Returns true when the notes span more than one company. Notes whose company has UTILIZAWMS
	 * 'N' are left out of the count.
	 */
	private static boolean temMultiplasEmpresas(Collection<BigDecimal> nuNotas, EntityFacade dwfEntityFacade) throws Exception{
		boolean temMultiplasEmpresas = false;
		NativeSql nativeSql = new NativeSql(dwfEntityFacade.getJdbcWrapper());
		nativeSql.appendSql(" SELECT COUNT (DISTINCT EMP.CODEMP) AS CONTADOR ");
		nativeSql.appendSql("   FROM TGFCAB CAB, TGFEMP EMP ");
		nativeSql.appendSql("  WHERE CAB.NUNOTA IN (" + StringUtils.joinArray(nuNotas.toArray(), ",") + ") ");
		nativeSql.appendSql("    AND CAB.CODEMP = EMP.CODEMP ");
		nativeSql.appendSql("    AND EMP.UTILIZAWMS <> 'N' "); 
		ResultSet rs = nativeSql.executeQuery();
		while ( rs.next() ) {
			temMultiplasEmpresas = rs.getInt("CONTADOR") > 1;
		}
		JdbcUtils.closeResultSet(rs);
		return temMultiplasEmpresas;
	}

	/**
	 * Verifica se as notas informadas possuem parceiros diferentes (TOPs que atualizam estoque WMS de terceiros).
	 */
	private static boolean temMultiplosParceiros(Collection<BigDecimal> nuNotas, EntityFacade dwfEntityFacade) throws Exception{
		boolean temMultiplosParceiros = false;
		NativeSql nativeSql = new NativeSql(dwfEntityFacade.getJdbcWrapper());
		nativeSql.appendSql(" SELECT COUNT (DISTINCT PAR.CODPARC) AS CONTADOR ");
		nativeSql.appendSql("   FROM TGFCAB CAB, TGFPAR PAR, TGFTOP FTOP ");
		nativeSql.appendSql("  WHERE CAB.NUNOTA IN (" + StringUtils.joinArray(nuNotas.toArray(), ",") + ") ");
		nativeSql.appendSql("    AND CAB.CODPARC = PAR.CODPARC ");
		nativeSql.appendSql("    AND FTOP.CODTIPOPER = CAB.CODTIPOPER ");
		nativeSql.appendSql("    AND FTOP.DHALTER = CAB.DHTIPOPER ");
		nativeSql.appendSql("    AND FTOP.ATUALESTWMSTERC = 'S' ");

		ResultSet rs = nativeSql.executeQuery();
		while ( rs.next() ) {
			temMultiplosParceiros = rs.getInt("CONTADOR") > 1;
		}
		JdbcUtils.closeResultSet(rs);
		return temMultiplosParceiros;
	}

	/**
	 * Returns true if the cached query yields any row. Without a CacheCenter connection it returns
	 * false without querying.
	 */
	private boolean necessitaReabastecimento(EstoqueEnderecoVO estoqueVO, boolean reabastecerEstMinZero) throws Exception {
		boolean result = false;
		if (CacheCenter.getJdbc() != null ) {
			NativeSql queValidaReabastecimento = CacheCenter.getInstance().getSQLFromCache("queValidaReabastecimento.sql");
			// The statement is built once, cached under its file name and reused. Every named
			// parameter is set again on each call, so values from an earlier call are always
			// overwritten.
			if (queValidaReabastecimento == null ) {
				queValidaReabastecimento = new NativeSql(CacheCenter.getJdbc());
				queValidaReabastecimento.loadSql(WmsHelper.class, "queValidaReabastecimento.sql");
				queValidaReabastecimento.setReuseStatements(true);
				CacheCenter.getInstance().putSQLOnCache("queValidaReabastecimento.sql",queValidaReabastecimento);
			}
			queValidaReabastecimento.setNamedParameter("CODEMP", estoqueVO.getCODEMP());
			queValidaReabastecimento.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(estoqueVO.getCONTROLE()));
			queValidaReabastecimento.setNamedParameter("CODEND", estoqueVO.getCODEND());
			queValidaReabastecimento.setNamedParameter("CODPROD", estoqueVO.getCODPROD());
			queValidaReabastecimento.setNamedParameter("CODVOL", estoqueVO.getCODVOL());
			queValidaReabastecimento.setNamedParameter("CODPARC", estoqueVO.getCODPARC());
			queValidaReabastecimento.setNamedParameter("CODLOCAL", estoqueVO.getCODLOCAL());
			queValidaReabastecimento.setNamedParameter("REABASTECER_EST_MIN_ZERO", reabastecerEstMinZero ? "S" : "N");
			ResultSet rset = queValidaReabastecimento.executeQuery();
			result = rset.next();
			rset.close();
		}
		return result;
	}

	@Override
	public boolean ordemCargaEnviadaWMS(BigDecimal codEmp, BigDecimal ordemCarga) throws Exception{
		if ( !paramSeparacaoPorAreaConferencia ) {
			return false;
		}
		// A null order is treated as zero and returns false without a query.
		if ( BigDecimalUtil.getValueOrZero(ordemCarga).intValue() == 0 ) {
			return false;
		}
		Collection<?> ordensCarga = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("OrdemCarga", "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.ENVIOWMS = 'S'", new Object[]{codEmp, ordemCarga}));
		return !ordensCarga.isEmpty();
	}

	private boolean paramSeparacaoPorAreaConferencia = false;

	@Override
	public void setaDocaLiberada(BigDecimal codDoca) throws Exception{
		PersistentLocalEntity docaEntity = dwfEntityFacade.findEntityByPrimaryKey("Doca", codDoca);
		DynamicVO docaVO = (DynamicVO)docaEntity.getValueObject();
		// "L" is not one of the situations that processaEnvioRecebimentoWms rejects, so the doca
		// can take a new receipt again.
		docaVO.setProperty("SITUACAO", "L");
		docaEntity.setValueObject((EntityVO)docaVO);
	}

	public static Element processaEnvioRecebimentoWms(JdbcWrapper jdbc, EntityFacade dwfEntityFacade, List<BigDecimal> listNuNota, Date dataRecebimento, BigDecimal docaRecebimento, BigDecimal veiculoRecebimento, BigDecimal transportadoraRecebimento) throws Exception{
		try {
			// The lock key holds the doca code, so a concurrent receipt for the same doca fails
			// here before any validation or write happens.
			TXLock.getSingleton().lockResource("recebimento.doca:" + docaRecebimento, false);
		} catch (TXLock.LockNotAcquiredException e) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05103",
					new IllegalStateException("J\u00e1 existe recebimento em andamento para a doca " + docaRecebimento + ". Selecione outra."));
		}

		//Quando possuir mais de uma nota
		if ( listNuNota.size() > 1 ) {
			if (temMultiplasEmpresas(listNuNota, dwfEntityFacade)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05104",
						new Exception("N\u00e3o permitido envio de Notas de empresas diferentes no mesmo Recebimento no WMS."));
			}
			if (temMultiplosParceiros(listNuNota, dwfEntityFacade)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06731",
						new Exception("N\u00e3o permitido envio de Notas de parceiros diferentes no mesmo Recebimento no WMS."));
			}
		}
		PersistentLocalEntity entityDoca = dwfEntityFacade.findEntityByPrimaryKey("Doca", new Object[]{docaRecebimento});
		DynamicVO docaVO = (DynamicVO)entityDoca.getValueObject();
		if ( "O-R".indexOf(docaVO.asString("SITUACAO")) > -1 ) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05105",
					new Exception("A Doca " + docaRecebimento + " n\u00e3o est\u00e1 dispon\u00edvel."));
		}
		// transportadoraRecebimento must not be null. veiculoRecebimento is read only when the
		// carrier code is positive.
		if ( transportadoraRecebimento.intValue() > 0 ) {
			NativeSql queLocalizaAgendamento = new NativeSql(jdbc);
			queLocalizaAgendamento.loadSql(WmsHelper.class, "WmsHelper_queLocalizaAgendamentoDescarga.sql");
			queLocalizaAgendamento.setNamedParameter("CODTRANSP", transportadoraRecebimento);
			ResultSet rsQueLocalizaAgendamento = queLocalizaAgendamento.executeQuery();
			// The receipt fails only when a schedule row exists with QTDPENDENTE 0. If no schedule
			// row is found, processing continues.
			if ( rsQueLocalizaAgendamento.next() && rsQueLocalizaAgendamento.getInt("QTDPENDENTE") == 0 ) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05106",
						new Exception("Agenda de descarga pendente para o Ve\u00edculo/Transportador informados n\u00e3o foi localizada."));
			}
		}
		AuthenticationInfo authInfo = (AuthenticationInfo)ServiceContext.getCurrent().getAutentication();
		BigDecimal codUsuLogado = authInfo.getUserID();
		DynamicVO recebimentoVO;
		boolean temItensNotaRecebimento;
		BigDecimal nuRecebimento = BigDecimal.ZERO;
		NativeSql queBuscaProdSemCodBarras = new NativeSql(jdbc);
		queBuscaProdSemCodBarras.setReuseStatements(true);
		queBuscaProdSemCodBarras.loadSql(WmsHelper.class, "WmsHelper_queBuscaProdSemCodBarras.sql");
		NativeSql queItensNotaRecebimento = new NativeSql(jdbc);
		queItensNotaRecebimento.setReuseStatements(true);
		queItensNotaRecebimento.loadSql(WmsHelper.class, "WmsHelper_queItensNotaRecebimento.sql");
		Element notas = new Element("notas");
		try {
			// The property covers the whole loop. It is reset in finally so an exception cannot
			// leave it set. It is reset to FALSE, not to whatever value it had before.
			JapeSession.putProperty("ignorar.compensacao.financeira", Boolean.TRUE);
			for (BigDecimal nuNota : listNuNota) {
				PersistentLocalEntity entityCabNota = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});
				DynamicVO cabVO = (DynamicVO)entityCabNota.getValueObject();
				String tipMov = cabVO.asString("TIPMOV");
				BigDecimal numNota = cabVO.asBigDecimal("NUMNOTA");
				// Conditions that throw abort the whole batch. Conditions that call
				// buildBlacklistRecebimentoWms and continue skip only this note and count it as an
				// error. Keep that split when adding new checks.
				if ( !"N\u00e3o Enviado".equals(cabVO.asString("STATUSWMS")) && cabVO.asInt("SITUACAOWMS") >= 0 ) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05107",
							new Exception("O pedido: " + nuNota + ", j\u00e1 foi enviado para o WMS."));
				}
				if ( "O".equals(tipMov) ) {
					if ( !cabVO.asBoolean("PENDENTE") ) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05108",
								new Exception("O pedido (" + nuNota + ") n\u00e3o est\u00e1 pendente."));
					}
				}
				DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
				if ( cabVO.asInt("NUMNOTA") == 0 && "S".equals(topVO.asString("BASENUMERACAO")) ) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05109",
							new Exception("O n\u00famero da nota deve ser diferente de zero. Nota n\u00famero \u00fanico: " + nuNota + "."));
				}
				if ( "B".equals(topVO.asString("TIPATUALWMS")) ) {
					notas.addContent(buildBlacklistRecebimentoWms(numNota.toString(), "A TOP " + topVO.asInt("CODTIPOPER") + " não está configurada para dar entrada de estoque no WMS."));
					continue;
				} else if ( "N".equals(topVO.asString("UTILIZAWMS")) ) {
					notas.addContent(buildBlacklistRecebimentoWms(numNota.toString(), "A TOP não está configurada para utilizar o WMS."));
					continue;
				}

				BigDecimal codEmpWMS = BigDecimal.ZERO;
				
			    // A transfer with a non-zero CODEMPNEGOC is checked against that company's WMS
			    // flag instead of CODEMP.
			    if ("T".equals(tipMov) && cabVO.asBigDecimalOrZero("CODEMPNEGOC").longValue() != 0l ) {

			    	
			    	codEmpWMS = cabVO.asBigDecimal("CODEMPNEGOC");
			    	
			    }else {
			    	codEmpWMS = cabVO.asBigDecimal("CODEMP");
			    }
				 
				DynamicVO empresaVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[]{codEmpWMS});

				if ( !empresaVO.asBoolean("UTILIZAWMS") ) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05110",
							new Exception("A Empresa " + empresaVO.asInt("CODEMP") + " n\u00e3o est\u00e1 configurada para utilizar o WMS."));
				}
				queItensNotaRecebimento.setNamedParameter("NUNOTA", nuNota);
				ResultSet rsQueItensNotaRecebimento = queItensNotaRecebimento.executeQuery();

				temItensNotaRecebimento = rsQueItensNotaRecebimento.next();
				if ( !temItensNotaRecebimento ) {
					StringBuffer mensagemItensNaoPendentes = new StringBuffer();
					mensagemItensNaoPendentes.append("Esta nota já foi enviada para o WMS(Recebimento) ou ");
					mensagemItensNaoPendentes.append("\n").append("não existem itens controlados pelo WMS pendentes de envio nesta nota.");
					mensagemItensNaoPendentes.append("\n").append("Verifique se os produtos são controlados pelo WMS, local utiliza WMS ou ");
					mensagemItensNaoPendentes.append("\n").append("existe quantidade pendente de envio.");
					notas.addContent(buildBlacklistRecebimentoWms(numNota.toString(), mensagemItensNaoPendentes.toString()));
					continue;
				}

				boolean ehNotaTransferenciaEntradaWMS = "E".equals(topVO.asString("TIPATUALWMS")) && "T".equals(tipMov);
				// "C-D".indexOf matches a TIPMOV of "C" or "D". Transfers ("T") with TIPATUALWMS
				// "E" also go through confirmation.
				if ( "C-D".indexOf(tipMov) > -1 || ehNotaTransferenciaEntradaWMS ) {

					if ( !"L".equals(cabVO.asString("STATUSNOTA")) ) {
						JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);

						BarramentoRegra bRegras = BarramentoRegra.build(CACHelper.class, "regrasConfirmacaoCAC.xml", AuthenticationInfo.getCurrent());

						// Confirmation runs before the pending-liberation check. A note skipped
						// here may therefore already have been confirmed.
						ConfirmacaoNotaHelper.confirmarNota(nuNota, bRegras, false, true);
						if ( bRegras.getLiberacoesSolicitadas() != null && !bRegras.getLiberacoesSolicitadas().isEmpty() ) {							
							notas.addContent(buildBlacklistRecebimentoWms(numNota.toString(), "Liberações pendentes"));
							continue;
						}
					} else {
						int tpEmisNfe = cabVO.asInt("TPEMISNFE");
						// An unconfirmed NFe is blocked unless STATUSNFE is "A", TPEMISNFE is 2 or
						// 9, or TPEMISNFE is 4 with a NUMREGDPEC filled in.
						if ( ComercialUtils.ehNFE(cabVO) && !"A".equals(cabVO.asString("STATUSNFE")) && tpEmisNfe != 2 && tpEmisNfe != 9 && (tpEmisNfe != 4 || cabVO.asString("NUMREGDPEC").isEmpty()) ) {
							notas.addContent(buildBlacklistRecebimentoWms(numNota.toString(), "Para enviar para o WMS a NFe deve estar aprovada ou em contingência."));
							continue;
						}
					}
				}

				// Freight that is charged (VLRFRETE > 0) with TIPFRETE false needs its own
				// financial record or a FreteNotaFinanceiro link before the note can go to WMS.
				if ( !cabVO.asBoolean("TIPFRETE") && cabVO.asDouble("VLRFRETE") > 0.0 ) {

					Collection<?> financeiroFrete = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.RECDESP = -1 AND this.DESDOBDUPL = 'F'", new Object[]{nuNota}));
					if ( financeiroFrete.isEmpty() && !possuiFreteMultiplasNotas(dwfEntityFacade, nuNota)) {
						notas.addContent(buildBlacklistRecebimentoWms(numNota.toString(), "Financeiro do frete deve ser lançado primeiro"));
						continue;
					}
				}

				Collection<PersistentLocalEntity> itensEntityVO = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? and EXISTS(SELECT 1 FROM TGFPRO P WHERE P.CODPROD = this.CODPROD AND P.UTILIZAWMS = 'S')", new Object[]{cabVO.asBigDecimal("NUNOTA")}));
				boolean existeProdutoSemCodBarras = false;
				for (PersistentLocalEntity itemNotaEntity : itensEntityVO) {
					DynamicVO itemVO = (DynamicVO)itemNotaEntity.getValueObject();
					queBuscaProdSemCodBarras.setNamedParameter("CODPROD", itemVO.asBigDecimal("CODPROD"));
					queBuscaProdSemCodBarras.setNamedParameter("CODVOL", itemVO.asString("CODVOL"));
					queBuscaProdSemCodBarras.setNamedParameter("CONTROLE", itemVO.asString("CONTROLE"));
					ResultSet rsQueBuscaProdSemCodBarras = null;
					try {
						rsQueBuscaProdSemCodBarras = queBuscaProdSemCodBarras.executeQuery();
						if ( rsQueBuscaProdSemCodBarras.next() && rsQueBuscaProdSemCodBarras.getInt("QTDSEMCODBARRA") > 0 ) {
							if ( !existeProdutoSemCodBarras ) {
								existeProdutoSemCodBarras = true;
								// Stops at the first WMS item whose query reports QTDSEMCODBARRA >
								// 0. One such item is enough to skip the note.
								break;
							}
						}
					} finally {
						JdbcUtils.closeResultSet(rsQueBuscaProdSemCodBarras);
					}
				}
				if ( existeProdutoSemCodBarras ) {
					notas.addContent(buildBlacklistRecebimentoWms(numNota.toString(), "Um ou mais produtos da nota não possuem código de barras cadastrado."));
					continue;
				}

				if ( nuRecebimento.intValue() == 0 ) {
					// The header takes NUNOTA, CODPARC and the partial-conference settings from
					// the first accepted note only.
					recebimentoVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("Recebimento");
					recebimentoVO.setProperty("NUNOTA", nuNota);
					recebimentoVO.setProperty("CODDOCA", docaRecebimento);
					recebimentoVO.setProperty("CODENDDOCA", docaVO.asBigDecimal("CODEND"));
					// With no date given, today is used with its time part cleared.
					recebimentoVO.setProperty("DTRECEBIMENTO", dataRecebimento == null ? TimeUtils.clearTime(new Timestamp(System.currentTimeMillis())) : dataRecebimento);
					recebimentoVO.setProperty("SITUACAO", BigDecimal.ZERO);
					recebimentoVO.setProperty("CODUSU", codUsuLogado);
					recebimentoVO.setProperty("DTALTER", TimeUtils.getNow());
					recebimentoVO.setProperty("CODPARC", atalizaEstoqueWMS(topVO) ? cabVO.asBigDecimal("CODPARC") : BigDecimal.ZERO);
					String permConfParcialWMS = topVO.asString("PERMCONFPARCIALWMS");
					// CONFFINAL is the inverse of PERMCONFPARCIALWMS. "S" gives "N", and any other
					// value, including null, gives "S".
					recebimentoVO.setProperty("CONFFINAL", "S".equals(permConfParcialWMS) ? "N" : "S");
					recebimentoVO.setProperty("USACONFPARCIAL", permConfParcialWMS);

					PersistentLocalEntity entityRecebimento = dwfEntityFacade.createEntity("Recebimento", (EntityVO)recebimentoVO);
					nuRecebimento = ((DynamicVO)entityRecebimento.getValueObject()).asBigDecimal("NURECEBIMENTO");
				}

				DynamicVO notasRecebimentoVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("NotasRecebimento");
				notasRecebimentoVO.setProperty("NURECEBIMENTO", nuRecebimento);
				notasRecebimentoVO.setProperty("NUNOTA", nuNota);
				dwfEntityFacade.createEntity("NotasRecebimento", (EntityVO)notasRecebimentoVO);

				// The query's first next() has already moved onto the first item row, so this must
				// stay a do-while; a plain while loop would skip the first item of every note.
				do {
					gerarItemNotaRecebimento(dwfEntityFacade, nuRecebimento, nuNota, rsQueItensNotaRecebimento);

				} while ( rsQueItensNotaRecebimento.next() );

				// The carrier and vehicle are written to the note only when their codes are
				// positive. The vehicle is written only together with the carrier.
				if ( transportadoraRecebimento.intValue() > 0 ) {
					cabVO.setProperty("CODPARCTRANSP", transportadoraRecebimento);
					if ( veiculoRecebimento.intValue() > 0 ){
						cabVO.setProperty("CODVEICULO", veiculoRecebimento);
					}
					entityCabNota.setValueObject((EntityVO)cabVO);
				}
			}
		} finally {
			JapeSession.putProperty("ignorar.compensacao.financeira", Boolean.FALSE);
		}
		// Each skipped note adds exactly one element to "notas", so the content size is the error
		// count. Example: 5 notes with 2 skipped gives qtdProc 3 and qtdProcErro 2. If every note
		// is skipped, the doca stays unchanged and no Recebimento is created.
		int qtdProcessadaErro = notas.getContentSize();
		int qtdProcessada = listNuNota.size() - qtdProcessadaErro;
		if ( qtdProcessada > 0 ) {
			docaVO.setProperty("SITUACAO", "R");
			entityDoca.setValueObject((EntityVO)docaVO);
		}
		Element retorno = new Element("retorno");
		XMLUtils.addAttributeElement(retorno, "qtdProc", qtdProcessada);
		XMLUtils.addAttributeElement(retorno, "qtdProcErro", qtdProcessadaErro);
		retorno.addContent(notas);
		return retorno;
	}
}
