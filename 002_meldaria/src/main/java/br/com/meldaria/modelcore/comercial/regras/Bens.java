/*
 * Runs after a note header (CabecalhoNota) is updated and keeps fixed-asset records in step with
 * it, choosing the work by the operation type's ATUALBEM code. afterUpdate loads the full header
 * and its operation type, skips complement-value notes and the code "N", then runs
 * validaImobilizado, which can throw, before dispatching: "C", "B" and "1" go to
 * atualizaImobilizado, "E" to atualizaImobilizadoDevolucaoDeVenda, and "D" and "T" to
 * validaValorAquisicao. On the "E" path, with a parameter on and a note not "L",
 * ajustarDepreciacaoDevolucaoVenda undoes a write-off and rebuilds monthly rate rows, balances and
 * movements through calcularDepreciacaoDevolucaoVenda and its query helpers. Helpers that run
 * native SQL either open a JdbcWrapper from the facade and close its session in a finally block,
 * or borrow the caller's.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.centrais.ImobilizadoHelper;
import br.com.meldaria.modelcore.comercial.util.CentralNotaBemUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;

import javax.ejb.FinderException;

import org.jdom.Element;

/**
 * ATUALBEM codes are compared as string literals or through the three constants below;
 * validaImobilizado tests the same letters as inline literals, so changing a constant does not
 * change that check.
 */
public class Bens extends RegraAdapter {
	/**
	 * Selects atualizaImobilizado in afterUpdate, and is also the ATUALBEM value that getDatBaixa
	 * filters notes by when looking for a write-off in a month.
	 */
	public static final String BAIXA_VENDA = "B";
	/**
	 * Together with TRANSF_ENTRADA_RETORNO, routes afterUpdate to validaValorAquisicao, which only
	 * checks values and posts a client event.
	 */
	public static final String TRANSF_SAÍDA_REMESSA = "T";
	public static final String TRANSF_ENTRADA_RETORNO = "D";

	/**
	 * The new header comes from the pre-persist state and is passed to the CabecalhoNota DAO's
	 * populateDeattachedValueObject before the nested TipoOperacao is read from it; both early
	 * returns happen before any query or validation runs.
	 */
	@Override
	public void afterUpdate(ContextoRegra ctx) throws Exception {
		// Essa regra não deve funcionar na inclusão de nota de complemento de valor então devemos previnir disso.
		boolean ehNotaComplemento= JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.complemento", false);
        if(ehNotaComplemento) {
            return;
        }
		// The DWF facade supplies every DAO, finder and JDBC wrapper used below and is passed down
		// explicitly to each helper.
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
		EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");
		dao.populateDeattachedValueObject(cabVO, null, true);
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

		//Caso a nota de Compras não tenha bens para serem atualizados, devemos pular a regra.
		if("N".equals(topVO.asString("ATUALBEM"))) {
			return;
		}
		
		// Runs before the dispatch, so an item-count or location mismatch thrown here stops all of
		// the updates below; its own "N" check cannot trigger from this call because afterUpdate
		// already returned for "N".
		validaImobilizado(cabVO, topVO, dwfEntityFacade);
		
		// Any ATUALBEM code not listed in these branches, other than "N", only goes through
		// validaImobilizado.
		if("C".equals(topVO.asString("ATUALBEM")) || BAIXA_VENDA.equals(topVO.asString("ATUALBEM"))
				|| "1".equals(topVO.asString("ATUALBEM"))) {
			atualizaImobilizado(cabVO,topVO,dwfEntityFacade);
		}
		else if("E".equals(topVO.asString("ATUALBEM"))){
			atualizaImobilizadoDevolucaoDeVenda(cabVO,dwfEntityFacade);
		}
		else if(TRANSF_ENTRADA_RETORNO.equals(topVO.asString("ATUALBEM")) || TRANSF_SAÍDA_REMESSA.equals(topVO.asString("ATUALBEM"))) {
			validaValorAquisicao(cabVO,topVO,dwfEntityFacade);
		}
	}

	/**
	 * Undoes one asset's write-off for a sales return not yet "L": finds whether later 'A'
	 * movements exist, moves or removes the write-off movement, writes rate rows from the
	 * write-off month to the return month, clears the write-off fields, extends DTFIMDEP, then
	 * recomputes each month up to the latest movement month. Its only caller passes it an asset
	 * whose DTBAIXA is set, which the month-start computation needs.
	 */
	private void ajustarDepreciacaoDevolucaoVenda(DynamicVO cabVO,PersistentLocalEntity entityTCIBEM, EntityFacade dwfEntityFacade) throws Exception {
		DynamicVO voTCIBEM = (DynamicVO) entityTCIBEM.getValueObject();
		Timestamp datBaixa = voTCIBEM.asTimestamp("DTBAIXA");
		//Referência do bem a partir da data de baixa
		Timestamp datReferenciaBaixa = new Timestamp(TimeUtils.getMonthStart(datBaixa.getTime()));
		BigDecimal codProd = voTCIBEM.asBigDecimal("CODPROD");
		String codBem = voTCIBEM.asString("CODBEM");
		
		StringBuffer queMaxTCIMOV = new StringBuffer();
		queMaxTCIMOV.append("SELECT MAX(REFERENCIA) AS REFERENCIA ");
		queMaxTCIMOV.append("FROM TCIMOV ");
		queMaxTCIMOV.append("WHERE CODBEM <> '<TODOS>' ");
		queMaxTCIMOV.append("AND REFERENCIA >= ? ");
		queMaxTCIMOV.append("AND TIPMOV = 'A' ");

		boolean temMovimento = false;
		Timestamp datMaxMovimento = null;
		Timestamp datRefDevolucao= null;
		
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.addParameter(datReferenciaBaixa);
			ResultSet rset = sql.executeQuery(queMaxTCIMOV);
			if(rset.next()) {
				datMaxMovimento = rset.getTimestamp("REFERENCIA");
				// MAX over no matching rows still returns one row holding NULL, so temMovimento is
				// decided by the value, not by rset.next().
				temMovimento = datMaxMovimento != null;
			}
			// Parameters are cleared and resources released before the wrapper is reused; the
			// wrapper itself stays open until the finally block.
			sql.cleanParameters();
			sql.releaseResources(sql);
	
			//Recalcular a partir da  DATA DE ENTRADA/SAÍDA
			if(cabVO.asTimestamp("DTENTSAI") == null) {
				datRefDevolucao = cabVO.asTimestamp("DTNEG");
			}
			else {
				datRefDevolucao = cabVO.asTimestamp("DTENTSAI");
			}
			datRefDevolucao = new Timestamp(TimeUtils.getMonthStart(datRefDevolucao.getTime()));

			//Acertar movimento de baixa do Bem
			if(temMovimento) {
				// Finds this asset's 'C' movement in the write-off month; only the first row
				// returned is used.
				Collection<?> baixasTCIMOV = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(
														"MovimentacaoImobilizado",
														"this.CODPROD = ? and this.CODBEM = ? "
														+ "and this.REFERENCIA = ? and this.TIPMOV = 'C'"
														, new Object[] {codProd, codBem, datReferenciaBaixa}));
				if(!baixasTCIMOV.isEmpty()) {
					DynamicVO baixaTCIMOV = (DynamicVO) baixasTCIMOV.iterator().next();
					
					//Apagar todos os movimentos já realizados, mas mantendo o de baixa.
					Collection<?> devolucoesTCIMOV = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(
												"MovimentacaoImobilizado",
												"this.CODPROD = ? and this.CODBEM = ? "
												+ "and this.REFERENCIA = ? and this.TIPMOV = 'D'"
												, new Object[] {codProd, codBem, datReferenciaBaixa}));
					
					//A partir da segunda devolução, não deve mais reajustar datas.
					if(devolucoesTCIMOV.isEmpty()) {
						//Removido todos os movimentos desde a baixa até o último movimento.
						dwfEntityFacade.removeByCriteria(new FinderWrapper("saldoImobilizado",
								"this.CODPROD = ? and this.CODBEM = ? "
								+ "and this.REFERENCIA >= ?"
								, new Object[] {codProd, codBem, datReferenciaBaixa}));
			
						//Se não houver número de lote, quer dizer que o registro não foi gerado por devolução de venda
						if(baixaTCIMOV.asInt("NUMLOTE") == 0) {
							// When NUMLOTE reads as 0 the write-off movement is deleted together
							// with every other 'C' movement of this asset from the write-off month
							// on.
							dwfEntityFacade.removeByCriteria(new FinderWrapper("MovimentacaoImobilizado",
									"this.CODPROD = ? and this.CODBEM = ? "
									+ "and this.REFERENCIA >= ? and this.TIPMOV = 'C'"
									, new Object[] {codProd, codBem, datReferenciaBaixa}));
						}
						else {
							// Otherwise a new 'D' movement is created from the write-off movement
							// in the return month, dated at that month's end, with CODEMP, NUMLOTE
							// and NUMLANC cleared; the original 'C' row is not deleted in this
							// branch.
							baixaTCIMOV.setProperty("REFERENCIA", datRefDevolucao);
							baixaTCIMOV.setProperty("DTMOVTO", new Timestamp(TimeUtils.getMonthEnd(datRefDevolucao.getTime())));
							//O tipo de movimento será alterado para D.
							baixaTCIMOV.setProperty("TIPMOV", "D");
							baixaTCIMOV.setProperty("CODEMP", null);
							baixaTCIMOV.setProperty("NUMLOTE", null);
							baixaTCIMOV.setProperty("NUMLANC", null);
							// SEQUENCIA is one above the highest in the return month, e.g.
							// existing 1 and 2 give 3; an empty month gives 1 because
							// getSequenciaMaxMov returns zero then.
							baixaTCIMOV.setProperty("SEQUENCIA", getSequenciaMaxMov(codProd,codBem,datRefDevolucao,
																					jdbcWrapper).add(BigDecimal.valueOf(1)));
							dwfEntityFacade.createEntity("MovimentacaoImobilizado", (EntityVO) baixaTCIMOV);
						}
					}
				}
			}
			
			//Data de início da inclusão das taxas
			Timestamp datIniAux = datReferenciaBaixa;
			// datIniAux walks month starts from the write-off month to the return month inclusive;
			// if the return month is earlier, the loop body never runs.
			Timestamp datFimAux = datRefDevolucao;
			// Counts walked months except the return month, e.g. write-off in month 3 and return
			// in month 5 walk 3, 4 and 5 and count 2.
			int qtdMesesZerados = 0;
			PersistentLocalEntity entityTCITAX = null;
			DynamicVO voTCITAX = null;
			NativeSql sqlTCITAX = new NativeSql(jdbcWrapper);
			sqlTCITAX.setReuseStatements(true);
			sqlTCITAX.appendSql("SELECT T.TAXA ");
			sqlTCITAX.appendSql("FROM TCITAX T ");
			sqlTCITAX.appendSql("WHERE T.CODPROD = :CODPROD ");
			sqlTCITAX.appendSql("AND T.CODBEM = '<TODOS>' ");
			sqlTCITAX.appendSql("AND T.DTINICIO <= :DTINICIO ");
			sqlTCITAX.appendSql("AND T.DTINICIO = (SELECT MAX(DTINICIO) FROM TCITAX MT ");
			sqlTCITAX.appendSql("                  WHERE MT.CODPROD = T.CODPROD ");
			sqlTCITAX.appendSql("                  AND MT.CODBEM = T.CODBEM ");
			sqlTCITAX.appendSql("                  AND MT.DTINICIO <= :DTINICIO) ");
			Calendar cal = new GregorianCalendar();
			while(datIniAux.getTime() <= datFimAux.getTime()) {
				//Criação do TCITAX para informar a TAXA zerada desde a data da baixa
				entityTCITAX = null;
				voTCITAX = null;
				// Rate rows are written only when later movements exist.
				if(temMovimento) {
					// Reuses the TaxaDepreciacao row keyed by product, asset and month start, or
					// creates one when the finder throws FinderException.
					try {
						entityTCITAX = dwfEntityFacade.findEntityByPrimaryKey("TaxaDepreciacao",
																new Object[] {codProd, codBem, datIniAux});
						voTCITAX = (DynamicVO) entityTCITAX.getValueObject();
					}
					catch(FinderException e) {
						voTCITAX = (DynamicVO) dwfEntityFacade
										.getDefaultValueObjectInstance("TaxaDepreciacao");
						voTCITAX.setProperty("CODPROD", codProd);
						voTCITAX.setProperty("CODBEM", codBem);
						voTCITAX.setProperty("DTINICIO",datIniAux);
		
						entityTCITAX = dwfEntityFacade.createEntity("TaxaDepreciacao", (EntityVO) voTCITAX);
					}
					
					//A última data deve buscar a última taxa informada
					if(datIniAux.getTime() == datFimAux.getTime()) {
						sqlTCITAX.setNamedParameter("CODPROD", codProd);
						sqlTCITAX.setNamedParameter("DTINICIO", datIniAux);
						rset = sqlTCITAX.executeQuery();
						if(rset.next()) {
							voTCITAX.setProperty("TAXA", rset.getBigDecimal("TAXA"));
						}
					}
					else{	
						voTCITAX.setProperty("TAXA", BigDecimalUtil.ZERO_VALUE);
					}
					// Saves the rate row whether it was found or just created.
					entityTCITAX.setValueObject((EntityVO) voTCITAX);
				}
				if(datIniAux.getTime() != datFimAux.getTime()) {
					qtdMesesZerados++;
				}
		
				// Next month start is the current month's end plus one day, so each step lands on
				// day 1 whatever the month's length.
				cal.setTimeInMillis(TimeUtils.getMonthEnd(datIniAux.getTime()));
				cal.add(Calendar.DATE, 1);
				datIniAux = new Timestamp(cal.getTimeInMillis());
			}
	
			//Removido todos os dados da última para informar depreciação.
			voTCIBEM.setProperty("DTBAIXA", null);
			voTCIBEM.setProperty("NUNOTABAIXA", null);
			voTCIBEM.setProperty("NUMNOTABAIXA", null);

			//Atualizado data de fim da depreciação
			if(!"L".equals(cabVO.asString("STATUSNOTA")) && qtdMesesZerados > 0
					&& voTCIBEM.getProperty("DTFIMDEP") != null) {
				cal.setTimeInMillis(voTCIBEM.asTimestamp("DTFIMDEP").getTime());
				cal.add(Calendar.MONTH, qtdMesesZerados);
				voTCIBEM.setProperty("DTFIMDEP", new Timestamp(cal.getTimeInMillis()));
			}
			// The asset is written back before the recomputation loop, which reads its values from
			// the same voTCIBEM.
			entityTCIBEM.setValueObject((EntityVO) voTCIBEM);
			
			//Revisar TCIMOV para atualizar as taxas e valores de depreciação e saldo.
			if(temMovimento) {
				datIniAux = datReferenciaBaixa; 
				datFimAux = datMaxMovimento;
				while(datIniAux.getTime() <= datFimAux.getTime()) {
					calcularDepreciacaoDevolucaoVenda(datIniAux, voTCIBEM, true, dwfEntityFacade);
					cal.setTimeInMillis(TimeUtils.getMonthEnd(datIniAux.getTime()));
					cal.add(Calendar.DATE, 1);
					datIniAux = new Timestamp(cal.getTimeInMillis());
				}
			}
		}
		finally {
			// Closes the wrapper session even when a query or entity call throws.
			if(jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
	}
	
	/**
	 * For "C" it stamps each asset of the purchase note with NUMNOTA and DTCOMPRA, then
	 * recalculates each asset linked to an item with USOPROD 'I' through ImobilizadoHelper; for
	 * the other codes that reach it ("B" and "1") it sets DTBAIXA from DTENTSAI on each asset
	 * whose NUNOTABAIXA is this note.
	 */
	private void atualizaImobilizado(DynamicVO cabVO, DynamicVO topVO, EntityFacade dwfEntityFacade) throws Exception {
		if("C".equals(topVO.asString("ATUALBEM"))) {
			// Caso seja uma nota de compra lançada na central de notas com a opção Gerar Bem em Aberto.
			Collection<PersistentLocalEntity> bens = dwfEntityFacade.findByDynamicFinder(
																new FinderWrapper("Imobilizado",
																"this.NUNOTA = ?",
																new Object[] {cabVO.asBigDecimal("NUNOTA")}));
			for(PersistentLocalEntity bemEntity : bens) {
				DynamicVO bemVO = (DynamicVO) bemEntity.getValueObject();
				bemVO.setProperty("NUMNOTA",cabVO.asBigDecimal("NUMNOTA"));
				// DTCOMPRA takes DTENTSAI as is, so a header without it stores null.
				bemVO.setProperty("DTCOMPRA",cabVO.asTimestamp("DTENTSAI"));
				bemEntity.setValueObject((EntityVO) bemVO);
			}
			
			// Items are read in SEQUENCIA order, so assets are recalculated in note order.
			FinderWrapper finder = new FinderWrapper("ItemNota","this.NUNOTA = ? AND this.USOPROD = ?",new Object[]{cabVO.asBigDecimal("NUNOTA"),"I"});
			finder.setOrderBy("this.SEQUENCIA");
			Collection<DynamicVO> itemsNota = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			ImobilizadoHelper imobilizadoHelper = new ImobilizadoHelper();
			JdbcWrapper jdbcWrapper = null;
			
			try {
				jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
				imobilizadoHelper.setJdbcWrapper(jdbcWrapper);
				// The helper gets the wrapper and the note once and is reused for every item in
				// the loop.
				imobilizadoHelper.carregarNota(cabVO);
				for (DynamicVO itemNota : itemsNota) {
					
					Collection<PersistentLocalEntity> bemNotaFiscal = dwfEntityFacade.findByDynamicFinder(
							new FinderWrapper("BemNotafiscal",
									"this.NUNOTA = ?  and this.SEQUENCIA = ? and this.CODPROD = ?", 
									new Object[] {cabVO.asBigDecimal("NUNOTA"),
												  itemNota.asBigDecimal("SEQUENCIA"),
												  itemNota.asBigDecimal("CODPROD")}));
					for (PersistentLocalEntity bemNotaFiscalEntity : bemNotaFiscal) {
						DynamicVO bemNotaFiscalVO = (DynamicVO) bemNotaFiscalEntity.getValueObject();					
						// Only the first asset matching asset code, product and this note is
						// recalculated.
						Collection<PersistentLocalEntity> imobilizadosEntities = dwfEntityFacade.findByDynamicFinder(
								new FinderWrapper("Imobilizado", "this.CODBEM = ? AND this.CODPROD = ? AND this.NUNOTA = ?", new Object[]{bemNotaFiscalVO.asString("CODBEM"),itemNota.asBigDecimal("CODPROD"),cabVO.asBigDecimal("NUNOTA")}));
						
						if(!imobilizadosEntities.isEmpty()){
							PersistentLocalEntity imobilizadoEntity = imobilizadosEntities.iterator().next();
							DynamicVO imobilizadoVO = (DynamicVO) imobilizadoEntity.getValueObject();
	
							imobilizadoHelper.calcularValoresImobilizado(imobilizadoVO, itemNota, topVO, dwfEntityFacade);
							
							//A integração da compra de ativos fixos com o módulo de impostos 
							//irá refazer os cálculos caso o campo VLRAQUISICAO seja alterado
							//Antes é necessário setar o parâmetro a false para não refazer os cálculos.
							JapeSession.putProperty("br.com.meldaria.mgeimob.alterar.impostos.recuperaveis.event.property", Boolean.valueOf(false));
							
							imobilizadoEntity.setValueObject((EntityVO) imobilizadoVO);
						}
						// The link row is written back unchanged, also when no asset matched.
						bemNotaFiscalEntity.setValueObject((EntityVO) bemNotaFiscalVO);
					}
				}
			} finally {
				if(jdbcWrapper != null) {
					jdbcWrapper.closeSession();
				}
			}
		} else {
			// lançamento de nota de baixa do bem (ATUALBEM 'B' ou '1')
			Collection<PersistentLocalEntity> imobilizados = dwfEntityFacade.findByDynamicFinder(
																	new FinderWrapper("Imobilizado",
																	"this.NUNOTABAIXA = ?",
																	new Object[] {cabVO.asBigDecimal("NUNOTA")}));
			// The write-off date is the note's DTENTSAI, stored as is.
			for (PersistentLocalEntity imobilizadoEntity : imobilizados) {
				DynamicVO imobilizadoVO = (DynamicVO) imobilizadoEntity.getValueObject();
				imobilizadoVO.setProperty("DTBAIXA", cabVO.asTimestamp("DTENTSAI"));
				imobilizadoEntity.setValueObject((EntityVO) imobilizadoVO);
			}
		}
	}

	// Devolução de Venda - Nota de entrada
	private void atualizaImobilizadoDevolucaoDeVenda(DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception {
		Collection<?> notasBem = dwfEntityFacade.findByDynamicFinderAsVO(
				new FinderWrapper("BemNotafiscal", "this.NUNOTA = ?", new Object[] {cabVO.asBigDecimal("NUNOTA")}));
		
		// Percorre as notas de bem (TCIIBE) da devolução de venda para buscar o bem e zerar a baixa. 
		Timestamp datReferenciaBaixa = null;
		// An asset that cannot be found makes the finder throw; the empty catch skips that link
		// and continues with the next.
		for(Iterator<?> ite = notasBem.iterator(); ite.hasNext();) {
			DynamicVO notaBemVO = (DynamicVO)ite.next();
			try {
				PersistentLocalEntity imobilizadoEntity = dwfEntityFacade.findEntityByPrimaryKey("Imobilizado",
													new Object[] {notaBemVO.asString("CODBEM"),
																notaBemVO.asBigDecimal("CODPROD")});
				
				DynamicVO imobilizadoVO = (DynamicVO) imobilizadoEntity.getValueObject();
				//Se o bem não foi baixado não pode zerar a data
				if(!"<TODOS>".equals(imobilizadoVO.asString("CODBEM"))
					&& imobilizadoVO.asTimestamp("DTBAIXA") != null) {
					//Se o parâmetro estiver habilitado
					if((Boolean) MGECoreParameter.getParameter("com.ajusta.depreciacao.dev.venda")) {
						//E não estiver pendente
						if("L".equals(cabVO.asString("STATUSNOTA"))) {
							imobilizadoVO.setProperty("DTBAIXA", null);
							imobilizadoVO.setProperty("NUNOTABAIXA", null);
							imobilizadoVO.setProperty("NUMNOTABAIXA", null);	
							imobilizadoEntity.setValueObject((EntityVO) imobilizadoVO);
						}
						else {
							ajustarDepreciacaoDevolucaoVenda(cabVO, imobilizadoEntity, dwfEntityFacade);
						}
					}
					else {
						// Month start of DTBAIXA bounds both deletions, e.g. a write-off on day 20
						// deletes rows from day 1 of that month on.
						datReferenciaBaixa = new Timestamp(TimeUtils.getMonthStart(imobilizadoVO.asTimestamp("DTBAIXA").getTime()));
						// The same parameters serve both criteria, in product, asset, reference
						// order.
						Object[] params = new Object[] { imobilizadoVO.getProperty("CODPROD"),
														imobilizadoVO.getProperty("CODBEM"),
														datReferenciaBaixa
														};
						
						//Removendo movimento de Baixa
						dwfEntityFacade.removeByCriteria(new FinderWrapper("MovimentacaoImobilizado",
														"this.CODPROD = ? and this.CODBEM = ? "
														+ "and this.REFERENCIA >= ? and this.TIPMOV = 'C'"
														, params));

						//Removido todos os dados gerados depois da data de baixa.
						dwfEntityFacade.removeByCriteria(new FinderWrapper("saldoImobilizado",
								"this.CODPROD = ? and this.CODBEM = ? "
								+ "and this.REFERENCIA >= ?"
								, params));
						imobilizadoVO.setProperty("DTBAIXA", null);
						imobilizadoVO.setProperty("NUNOTABAIXA", null);
						imobilizadoVO.setProperty("NUMNOTABAIXA", null);	
						imobilizadoEntity.setValueObject((EntityVO) imobilizadoVO);
					}
				}
			} catch(FinderException e) {
			
			}
		}
	}
		
	private void atualizarValorAquisicao(BigDecimal nuNota, BigDecimal codProd, String codBem, double vlrAquisicao,
										EntityFacade dwfEntityFacade) throws Exception {
		
		Collection<PersistentLocalEntity> imobilizadosEntities = dwfEntityFacade.findByDynamicFinder(
				new FinderWrapper("Imobilizado", "this.CODBEM = ? AND this.CODPROD = ? AND this.NUNOTA = ?",
					new Object[]{codBem,codProd,nuNota}));
		if(!imobilizadosEntities.isEmpty()){
			PersistentLocalEntity imobilizadoEntity = imobilizadosEntities.iterator().next();
			DynamicVO imobilizadoVO = (DynamicVO) imobilizadoEntity.getValueObject();
			imobilizadoEntity.setValueObject((EntityVO) imobilizadoVO);
		}
	}

	
	/**
	 * For transfer codes it checks whether any asset of the note's USOPROD 'I' items has a
	 * VLRAQUISICAO different from its item's computed value, and if so posts one client event
	 * naming the first such product; no data is changed. With the parameter on, the value is
	 * product value minus getVlrICM rounded to two places, e.g. 1000.00 minus 180.00 gives 820.00.
	 */
	private void validaValorAquisicao(DynamicVO cabVO, DynamicVO topVO, EntityFacade dwfEntityFacade) throws Exception {
		FinderWrapper finder = new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.USOPROD = ?",new Object[]{cabVO.asBigDecimal("NUNOTA"),"I"});
		finder.setOrderBy("this.SEQUENCIA");
		Collection<DynamicVO> itemsNota = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		// Indices are computed once for the note, using the operation type's SOMASUBST flag, and
		// reused for every item.
		CentralNotaBemUtil.Indices indices = CentralNotaBemUtil.calculaIndices(cabVO, topVO.asBoolean("SOMASUBST"), dwfEntityFacade);
		// Limits the call to one client event, even when several items or assets differ.
		boolean postouClientEvent = false;
		
		double vlrAquisicao = 0;
		for (DynamicVO itemNota : itemsNota) {
			CentralNotaBemUtil.ValoresProduto valoresProduto = CentralNotaBemUtil.calcularValoresProduto(itemNota, indices, dwfEntityFacade);
			// The parameter is read again for each item.
			if(MGECoreParameter.getParameterAsBoolean("mge.valor.aquisicao.sem.imposto")) {
				vlrAquisicao = BigDecimalUtil.getRoundedDouble((valoresProduto.getVlrProduto() - valoresProduto.getVlrICM()),2);
			}
			else {
				vlrAquisicao = valoresProduto.getVlrProduto();
			}

			Collection<DynamicVO> bemNotaFiscal = dwfEntityFacade.findByDynamicFinderAsVO(
					new FinderWrapper("BemNotafiscal", "this.NUNOTA = ?  AND this.SEQUENCIA = ?"
							                           + " AND this.CODPROD = ?",
					                           new Object[] {cabVO.asBigDecimal("NUNOTA"),
							                           				 itemNota.asBigDecimal("SEQUENCIA"),
							                           				 itemNota.asBigDecimal("CODPROD")}));
			for (DynamicVO bemNotaFiscalVO : bemNotaFiscal) {
				// The finder excludes assets whose VLRAQUISICAO already equals the computed value,
				// so a non-empty result means a mismatch.
				Collection<DynamicVO> imobilizado = dwfEntityFacade.findByDynamicFinderAsVO(
						new FinderWrapper("Imobilizado", "this.NUNOTA = ? AND this.CODPROD = ? AND this.CODBEM = ? and this.VLRAQUISICAO <> ?",
							              new Object[]{cabVO.asBigDecimal("NUNOTA"),itemNota.asBigDecimal("CODPROD"),bemNotaFiscalVO.asString("CODBEM"),vlrAquisicao}));

				if(!imobilizado.isEmpty() && !postouClientEvent) {
					postouClientEvent = true;
					Element codProd = new Element("CODPROD");
					codProd.addContent(itemNota.asBigDecimal("CODPROD").toString());
					// The event payload is a single CODPROD element holding the product code of
					// the first mismatching item.
					ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecom.vlrArquisicao", codProd);
				}
			}
		}
	}
	/**
	 * Rebuilds one month for one asset: sums the month's 'B' movements into first-half and
	 * second-half additions and write-offs, takes the previous balance from the latest balance row
	 * before the month, or from the asset's own values when none exists, and when the remainder
	 * (residuo) is positive writes an 'A' or 'C' movement and a balance row. It is called only
	 * from ajustarDepreciacaoDevolucaoVenda, with devolucaoDeVenda true.
	 */
	private void calcularDepreciacaoDevolucaoVenda(Timestamp datReferencia, DynamicVO voTCIBEM, boolean devolucaoDeVenda,
			EntityFacade dwfEntityFacade) throws Exception {	
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(TimeUtils.getMonthEnd(datReferencia.getTime()));
		// End of the reference month; bounds the write-off search and picks the asset's location
		// at month end.
		Timestamp datReferenciaFinal = new Timestamp(cal.getTimeInMillis());
	
		BigDecimal codProd = voTCIBEM.asBigDecimal("CODPROD"); 
		String codBem = voTCIBEM.asString("CODBEM");
		
		// These asset values are used only when no earlier balance row exists; vlrDep is later
		// reused to hold the computed depreciation.
		double vlrDep = voTCIBEM.asDouble("VLRDEP"); 
		double vlrAquisicao = voTCIBEM.asDouble("VLRAQUISICAO");
		double vlrSaldo = voTCIBEM.asDouble("VLRSALDO");
		// Non-null only when a released note with ATUALBEM "B" for this asset falls inside the
		// month, which turns the movement into a 'C'.
		Timestamp datBaixa = getDatBaixa(codProd, codBem, datReferencia, datReferenciaFinal, dwfEntityFacade);
		
		// Monthly factor, already divided by 1200 in getTaxa.
		double taxa = getTaxa(codProd, codBem, datReferencia, dwfEntityFacade);
		//Saldo do mês anterior ajustado pelos movimentos da 1ª quinzena
		double saldo = 0;
		// Totaliza os movimentos de baixa na 1ª quinzena
		double baixa15 = 0; 
		// Totaliza os movimentos de inclusão na 1ª quinzena
		double inc15 = 0;   
		// Total depreciado até o mês anterior
		double saldoAnterior = 0;
		// Diferença entre os dois anteriores
		double residuo = 0;
		// Movimentos de baixa e de inclusão na 2ª quinzena
		double baixa16 = 0; 
		double inc16 = 0;
		String tipMov = null;
		JdbcWrapper jdbcWrapper = null;
		
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbcWrapper);
			StringBuffer queMovto = new StringBuffer();
			queMovto.append("SELECT M.DTMOVTO ");
			queMovto.append(", M.VALOR ");
			queMovto.append(", M.VLRDEP ");
			queMovto.append(", M.TIPO ");
			queMovto.append(", M.CODCENCUS ");
			queMovto.append(", M.CODDEP ");
			queMovto.append(", M.TIPMOV ");
			queMovto.append("FROM TCIMOV M ");
			queMovto.append("WHERE M.CODPROD = ? ");
			queMovto.append("AND M.CODBEM = ? ");
			queMovto.append("AND M.REFERENCIA = ? ");
			queMovto.append("AND M.TIPMOV IN ('B') ");
			sql.addParameter(codProd);
			sql.addParameter(codBem);
			sql.addParameter((Timestamp)datReferencia);
			ResultSet rset = sql.executeQuery(queMovto);
			// Movements dated before day 16 count toward the first half; TIPO -1 is a write-off,
			// any other TIPO an addition. E.g. a TIPO -1 of 500 on day 10 adds 500 to baixa15, on
			// day 20 to baixa16.
			while(rset.next()) {
				Timestamp dtMovto = rset.getTimestamp("DTMOVTO");
				cal.setTimeInMillis(dtMovto.getTime());
				if(cal.get(Calendar.DATE) < 16) {
					if(rset.getInt("TIPO") == -1) {
						baixa15 += rset.getDouble("VALOR");
					}
					else {
						inc15 += rset.getDouble("VALOR");
					}
				}
				else {
					if(rset.getInt("TIPO") == -1) {
						baixa16 += rset.getDouble("VALOR");
					}
					else {
						inc16 += rset.getDouble("VALOR");
					}
				}
			}
			// Releasing and clearing parameters lets the same NativeSql run the balance query
			// next.
			sql.releaseResources(sql);
			sql.cleanParameters();
			// Latest balance row strictly before this month; parameters are added in the order the
			// markers appear: product, asset, reference.
			StringBuffer queSaldoAnterior = new StringBuffer();
			queSaldoAnterior.append("SELECT S.SALDO, S.TOTALDEP ");
			queSaldoAnterior.append("FROM TCISAL S ");
			queSaldoAnterior.append("WHERE S.CODPROD = :CODPROD ");
			queSaldoAnterior.append("AND S.CODBEM = :CODBEM ");
			queSaldoAnterior.append("AND S.REFERENCIA = (SELECT MAX(REFERENCIA) FROM TCISAL ST ");
			queSaldoAnterior.append("                    WHERE ST.CODPROD = S.CODPROD ");
			queSaldoAnterior.append("                    AND ST.CODBEM = S.CODBEM ");
			queSaldoAnterior.append("                    AND ST.REFERENCIA < :REFERENCIA) ");
			sql.addParameter(codProd);
			sql.addParameter(codBem);
			sql.addParameter((Timestamp)datReferencia);
			rset = sql.executeQuery(queSaldoAnterior);
			if(rset.next()) {
				
				//Descontar as baixas de 15 dias
				saldo = rset.getDouble("SALDO") - baixa15 + inc15;
				saldoAnterior = rset.getDouble("TOTALDEP");
			}
			else {
				// Without a previous balance the base is VLRDEP when positive, else VLRAQUISICAO,
				// and the depreciated total so far comes from VLRSALDO.
				if(vlrDep  > 0) {
					//Descontar as baixas de 15 dias
					saldo = vlrDep - baixa15  + inc15;
				}
				else {
					saldo = vlrAquisicao - baixa15  + inc15;
				}

				saldoAnterior = vlrSaldo;
			}
			sql.releaseResources(sql);
			sql.cleanParameters();

			//O saldo da depreciação menos o valor da depreciação do mês anterior
			residuo = saldo - saldoAnterior;
			if(residuo > 0d) {
				DynamicVO voTCIMOV = (DynamicVO) dwfEntityFacade
								.getDefaultValueObjectInstance("MovimentacaoImobilizado");
				voTCIMOV.setProperty("CODPROD", codProd);
				voTCIMOV.setProperty("CODBEM", codBem);
				// Cost center and department default to zero and are overwritten by preencherDepto
				// when a location row exists.
				voTCIMOV.setProperty("CODCENCUS", BigDecimalUtil.ZERO_VALUE);
				voTCIMOV.setProperty("CODDEP", BigDecimalUtil.ZERO_VALUE);
				
				boolean bemBaixado = datBaixa != null;
				tipMov = "A";
				// For a written-off asset the movement becomes 'C' carrying the whole residuo;
				// when devolucaoDeVenda is false and the parameter is on, a separate 'A' movement
				// for the monthly depreciation is posted first and residuo reduced by it.
				if(bemBaixado) {
					//Zerar o imobilizado e incluir as depreciações pendentes.
					//Incluir movimento de baixa a partir da data informada no cabeçalho da nota
					if(((Boolean) MGECoreParameter.getParameter("com.ajusta.depreciacao.dev.venda")) && !devolucaoDeVenda) {
						//Somente informar valor para depreciação se o parâmetro estiver habilitado
						//Depreciação limitada ao resíduo
						if(taxa > 0) {
							vlrDep = BigDecimalUtil.getRoundedDouble(saldo * taxa, 2);
							if(vlrDep > residuo) {
								vlrDep = residuo;
							}
							if(vlrDep > 0) {
								voTCIMOV.setProperty("VLRDEP", BigDecimalUtil.valueOf(vlrDep));
								voTCIMOV.setProperty("SEQUENCIA", getSequenciaMaxMov(codProd,
																			codBem,datReferencia,jdbcWrapper)
																			.add(BigDecimal.valueOf(1)));
								voTCIMOV.setProperty("TIPMOV", tipMov);
								preencherDepto(voTCIMOV, sql, codProd, codBem, datReferenciaFinal);
								dwfEntityFacade.createEntity("MovimentacaoImobilizado", (EntityVO) voTCIMOV);
								residuo = residuo - vlrDep;
							}
						}
					}
					tipMov = "C";
					vlrDep = residuo;
				}
				else {
					//Depreciação limitada ao resíduo
					if(taxa > 0) {
						// For an active asset, vlrDep is saldo times taxa rounded to two places
						// and capped at residuo: saldo 9000 with a stored rate of 12 gives 9000 ×
						// 0.01 = 90.00, or 50 if residuo is 50. With a zero rate vlrDep keeps the
						// value read from VLRDEP.
						vlrDep = BigDecimalUtil.getRoundedDouble(saldo * taxa, 2);
						if(vlrDep > residuo) {
							vlrDep = residuo;
						}
					}
				}

				// On the return path a zero amount is still recorded so the month gets a balance
				// row; negative amounts are never written.
				if(vlrDep > 0 || (vlrDep == 0d && devolucaoDeVenda)) {
					voTCIMOV.setProperty("VLRDEP", BigDecimalUtil.valueOf(vlrDep));
					voTCIMOV.setProperty("SEQUENCIA", getSequenciaMaxMov(codProd,
																		codBem,datReferencia,jdbcWrapper)
																		.add(BigDecimal.valueOf(1)));
					voTCIMOV.setProperty("TIPMOV", tipMov);
					preencherDepto(voTCIMOV, sql, codProd, codBem, datReferenciaFinal);
					// A zero movement is skipped when the month already has a 'C' movement, but
					// the balance row below is still created.
					if(vlrDep == 0d && devolucaoDeVenda) {
						//Não inclui movimento se no mês houver alguma baixa
						if(!temMovtoBaixa(codProd, codBem, datReferencia, dwfEntityFacade)){
							dwfEntityFacade.createEntity("MovimentacaoImobilizado", (EntityVO) voTCIMOV);
						}
					}
					else {
						dwfEntityFacade.createEntity("MovimentacaoImobilizado", (EntityVO) voTCIMOV);
					}

					//Armazenar no TCISAL
					DynamicVO voTCISAL = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("saldoImobilizado");
					voTCISAL.setProperty("CODPROD", codProd);
					voTCISAL.setProperty("CODBEM", codBem);
					// A written-off asset stores saldo as both totals; an active one adds this
					// month's depreciation to the previous total and applies second-half movements
					// to the balance, e.g. 9000 − 200 + 0 = 8800.
					if(bemBaixado) {
						voTCISAL.setProperty("TOTALDEP", BigDecimalUtil.valueOf(saldo));
						voTCISAL.setProperty("SALDO", BigDecimalUtil.valueOf(saldo));
					}
					else {
						voTCISAL.setProperty("TOTALDEP", BigDecimalUtil.valueOf(saldoAnterior + vlrDep));
						voTCISAL.setProperty("SALDO", BigDecimalUtil.valueOf(saldo - baixa16 + inc16));
					}
					dwfEntityFacade.createEntity("saldoImobilizado", (EntityVO) voTCISAL);
				}
			}
		} finally {
			if(jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
	}

	/**
	 * Returns the effective date (DTENTSAI, else DTNEG) of the first released note by NUNOTA that
	 * links this asset to an operation type with ATUALBEM "B" and whose effective date lies
	 * between datIni and datFim inclusive; null when none matches. The operation type row is the
	 * one whose DHALTER equals the note's DHTIPOPER.
	 */
	private Timestamp getDatBaixa(BigDecimal codProd, String codBem, Timestamp datIni, Timestamp datFim, EntityFacade dwfEntityFacade)
																														throws Exception {
		//Consulta a data em que o bem foi baixado por venda no período
		StringBuffer queTemBaixaEDevBaixa = new StringBuffer();
		queTemBaixaEDevBaixa.append("SELECT CAB.NUNOTA ");
		queTemBaixaEDevBaixa.append(", CAB.DTNEG ");
		queTemBaixaEDevBaixa.append(", CAB.DTENTSAI ");
		queTemBaixaEDevBaixa.append(", TPO.ATUALBEM ");
		queTemBaixaEDevBaixa.append("FROM TCIIBE IBE ");
		queTemBaixaEDevBaixa.append(", TGFCAB CAB ");
		queTemBaixaEDevBaixa.append(", TGFTOP TPO ");
		queTemBaixaEDevBaixa.append("WHERE IBE.CODPROD = ? ");
		queTemBaixaEDevBaixa.append("AND IBE.CODBEM = ? ");
		queTemBaixaEDevBaixa.append("AND CAB.NUNOTA = IBE.NUNOTA ");
		queTemBaixaEDevBaixa.append("AND CAB.STATUSNOTA = 'L' ");
		queTemBaixaEDevBaixa.append("AND (CASE WHEN DTENTSAI IS NOT NULL THEN DTENTSAI ELSE DTNEG END) BETWEEN ? AND ? ");
		queTemBaixaEDevBaixa.append("AND TPO.CODTIPOPER = CAB.CODTIPOPER ");
		queTemBaixaEDevBaixa.append("AND TPO.DHALTER = CAB.DHTIPOPER ");
		queTemBaixaEDevBaixa.append("AND TPO.ATUALBEM = ? ");
		queTemBaixaEDevBaixa.append("ORDER BY CAB.NUNOTA, TPO.ATUALBEM ");

		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.addParameter(codProd);
			sql.addParameter(codBem);
			sql.addParameter(datIni);
			sql.addParameter(datFim);
			// Bound last, matching the ATUALBEM marker.
			sql.addParameter(BAIXA_VENDA);
			ResultSet rset = sql.executeQuery(queTemBaixaEDevBaixa);
		
			if(rset.next()) {	
				if(rset.getObject("DTENTSAI") == null) {
					return rset.getTimestamp("DTNEG");
				}
				else {
					return rset.getTimestamp("DTENTSAI");
				}
			}

			return null;
		} finally {
			if(jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
	}
	
	
	
	/**
	 * Highest SEQUENCIA among the asset's movements in one reference month, or zero when there is
	 * none because MAX then yields NULL; it uses the caller's wrapper and closes only its result
	 * set.
	 */
	private BigDecimal getSequenciaMaxMov(BigDecimal codProd, String codBem, Timestamp referencia, JdbcWrapper jdbc) throws Exception {
		//Consulta qual é a maior sequência do bem
		StringBuffer query = new StringBuffer();
		query.append("SELECT MAX(SEQUENCIA) ");
		query.append("FROM TCIMOV ");
		query.append("WHERE CODBEM = ? ");
		query.append("AND CODPROD = ? ");
		query.append("AND REFERENCIA = ? ");

		NativeSql sql = new NativeSql(jdbc);
		sql.addParameter(codBem);
		sql.addParameter(codProd);
		sql.addParameter(referencia);
		ResultSet rset = null;
		BigDecimal result = BigDecimal.ZERO;

		try {
			rset = sql.executeQuery(query);

			if(rset.next()) {
				result = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1));
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
		return result;
	}

	private double getTaxa(BigDecimal codProd, String codBem, Timestamp datReferencia, EntityFacade dwfEntityFacade) throws Exception {
		// Consultar a taxa do bem para o mês em questão
		StringBuffer queTaxaBem = new StringBuffer();
		queTaxaBem.append("SELECT T.TAXA, T.DTINICIO, T.CODBEM ");
		queTaxaBem.append("FROM TCITAX T ");
		queTaxaBem.append("WHERE T.CODPROD = ? ");
		queTaxaBem.append("AND T.CODBEM in (? , '<TODOS>') ");
		queTaxaBem.append("AND T.DTINICIO <= ? ");
		queTaxaBem.append("AND T.DTINICIO = (SELECT MAX(DTINICIO) FROM TCITAX MT ");
		queTaxaBem.append("                  WHERE MT.CODPROD = T.CODPROD ");
		queTaxaBem.append("                  AND MT.CODBEM = T.CODBEM ");
		queTaxaBem.append("                  AND MT.DTINICIO <= ?) ");
		queTaxaBem.append("ORDER BY T.CODBEM ");

		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.addParameter(codProd);
			sql.addParameter(codBem);
			sql.addParameter(datReferencia);
			sql.addParameter(datReferencia);
			ResultSet rset = sql.executeQuery(queTaxaBem);
			double taxa = 0d;
			if(rset.next()) {
				taxa = rset.getDouble("TAXA");
				if("<TODOS>".equals(rset.getString("CODBEM"))
						 && rset.next()) {
					//Buscar a taxa do Bem
					taxa = rset.getDouble("TAXA");
				}
			}
			else {
				//Buscar a taxa do produto
				sql.releaseResources(sql);
				sql.cleanParameters();
				StringBuffer queTaxaProduto = new StringBuffer();
				queTaxaProduto.append("SELECT T.TAXA ");
				queTaxaProduto.append("FROM TCITAX T ");
				queTaxaProduto.append("WHERE T.CODPROD = ? ");
				queTaxaProduto.append("AND T.CODBEM = '<TODOS>' ");
				queTaxaProduto.append("AND T.DTINICIO <= ? ");
				queTaxaProduto.append("AND T.DTINICIO = (SELECT MAX(DTINICIO) FROM TCITAX MT ");
				queTaxaProduto.append("                  WHERE MT.CODPROD = T.CODPROD ");
				queTaxaProduto.append("                  AND MT.CODBEM = T.CODBEM ");
				queTaxaProduto.append("                  AND MT.DTINICIO <= ?) ");
				sql.addParameter(codProd);
				sql.addParameter(datReferencia);
				sql.addParameter(datReferencia);
				rset = sql.executeQuery(queTaxaProduto);
				if(rset.next()) {
					taxa = rset.getDouble("TAXA");
				}
			}
			
			return taxa/1200;
		} finally {
			if(jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
	}

	/**
	 * Copies cost center and department from the location row with the latest DTENTRADA not after
	 * datRefFinal, joined to TFPDEP by department; it borrows the caller's NativeSql and clears
	 * its parameters before and after, so no bound parameters survive this call.
	 */
	private void preencherDepto(DynamicVO voTCIMOV, NativeSql sql, BigDecimal codProd, String codBem,
								Timestamp datRefFinal) throws Exception {
		sql.cleanParameters();
		StringBuffer queDepto = new StringBuffer();
		queDepto.append("SELECT "); 
		queDepto.append("  LOC.CODPROD ");     
		queDepto.append(", LOC.CODBEM ");          
		queDepto.append(", LOC.DTENTRADA ");   
		queDepto.append(", LOC.CODEMP ");           
		queDepto.append(", LOC.CODDEPTO ");      
		queDepto.append(", DEP.CODCENCUS ");   
		queDepto.append("FROM ");   
		queDepto.append("  TCILOC LOC ");   
		queDepto.append(", TFPDEP DEP ");   
		queDepto.append("WHERE  LOC.CODPROD = ? ");   
		queDepto.append("AND LOC.CODBEM = ? ");   
		queDepto.append("AND LOC.DTENTRADA <= ? ");   
		queDepto.append("AND LOC.CODDEPTO = DEP.CODDEP "); 
		queDepto.append("AND LOC.DTENTRADA = (SELECT MAX(DTENTRADA) FROM TCILOC LM ");  
		queDepto.append("                     WHERE  LM.CODPROD = ? ");
		queDepto.append("                     AND LM.CODBEM = ? ");
		queDepto.append("                     AND LM.DTENTRADA <= ?) ");

		// The same three values are bound twice, once for the outer query and once for the MAX
		// subquery.
		sql.addParameter(codProd);
		sql.addParameter(codBem);
		sql.addParameter(datRefFinal);
		sql.addParameter(codProd);
		sql.addParameter(codBem);
		sql.addParameter(datRefFinal);
	
		ResultSet rset = sql.executeQuery(queDepto);	
		if(rset.next()) {
			voTCIMOV.setProperty("CODCENCUS", rset.getBigDecimal("CODCENCUS"));
			voTCIMOV.setProperty("CODDEP", rset.getBigDecimal("CODDEPTO"));
		}
		sql.cleanParameters();
	}

	/**
	 * True when the asset has at least one 'C' movement in the given reference month; used to
	 * suppress zero-value movements in calcularDepreciacaoDevolucaoVenda.
	 */
	private boolean temMovtoBaixa(BigDecimal codProd, String codBem, Timestamp datReferencia, EntityFacade dwfEntityFacade) throws Exception {
		Collection<?> baixas = dwfEntityFacade.findByDynamicFinder(new FinderWrapper(
				"MovimentacaoImobilizado",
				"this.CODPROD = ? and this.CODBEM = ? "
				+ "and this.REFERENCIA = ? and this.TIPMOV = 'C'"
				, new Object[] {codProd, codBem, datReferencia}));
		return !baixas.isEmpty();
	}

	/**
	 * Valida o último local do bem e a quantidade de bens digitados por item da nota.
	 */
	private void validaImobilizado(DynamicVO cabVO, DynamicVO topVO, EntityFacade dwfEntityFacade) throws Exception {
		
		// TOP que não atualiza bens.
		if ("N".equals(topVO.asString("ATUALBEM"))) {
			return;
		}

		// Three statements share one wrapper; all are released and the session closed in the
		// finally block, also when the checks below throw.
		JdbcWrapper jdbcWrapper = null;
		NativeSql sqlItensNota = null;
		NativeSql sqlBensNotaFiscal = null;
		NativeSql sqlLocalImobilizado = null;
		ResultSet rsetTGFITE = null;	
		ResultSet rsetTCIIBE = null;
		ResultSet rsetLocalImobilizado = null;
		
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();

			sqlItensNota = new NativeSql(jdbcWrapper);
			// Items with SEQUENCIA above zero and USOPROD 'I', with their product's TIPCONTEST and
			// origin location.
			sqlItensNota.appendSql("SELECT ITE.QTDNEG, ITE.CODPROD, PRO.TIPCONTEST, ITE.SEQUENCIA, ITE.CODLOCALORIG ");
			sqlItensNota.appendSql("FROM TGFITE ITE, TGFPRO PRO ");
			sqlItensNota.appendSql("WHERE ITE.NUNOTA = :NUNOTA ");
			sqlItensNota.appendSql("AND ITE.CODPROD = PRO.CODPROD ");
			sqlItensNota.appendSql("AND ITE.SEQUENCIA > 0 ");
			sqlItensNota.appendSql("AND ITE.USOPROD = 'I' ");
			sqlItensNota.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

			rsetTGFITE = sqlItensNota.executeQuery();

			sqlBensNotaFiscal = new NativeSql(jdbcWrapper);
			// Re-bound for every item, so statement reuse is turned on.
			sqlBensNotaFiscal.setReuseStatements(true);
			sqlBensNotaFiscal.appendSql("SELECT IBE.* ");
			sqlBensNotaFiscal.appendSql("     , BEM.NUNOTA AS NUNOTACOMPRA ");
			sqlBensNotaFiscal.appendSql("     , BEM.DTCOMPRA ");
			sqlBensNotaFiscal.appendSql("FROM TCIIBE IBE ");
			sqlBensNotaFiscal.appendSql("\t, TCIBEM BEM ");
			sqlBensNotaFiscal.appendSql("WHERE IBE.NUNOTA = :NUNOTA ");
			sqlBensNotaFiscal.appendSql("AND IBE.SEQUENCIA = :SEQUENCIA ");
			sqlBensNotaFiscal.appendSql("AND IBE.CODPROD = :CODPROD ");
			sqlBensNotaFiscal.appendSql("AND BEM.CODPROD = IBE.CODPROD ");
			sqlBensNotaFiscal.appendSql("AND BEM.CODBEM = IBE.CODBEM ");

			sqlLocalImobilizado = new NativeSql(jdbcWrapper);
			// Loaded from the resource queLocalImobilizado.sql beside this class and bound by
			// CODPROD, CODBEM and NUNOTADIGITADA.
			sqlLocalImobilizado.loadSql(this.getClass(), "queLocalImobilizado.sql");
			sqlLocalImobilizado.setReuseStatements(true);
			
			while (rsetTGFITE.next()) {
				// Counts the asset links found for the current item; it must end equal to the
				// item's QTDNEG.
				int contador = 0;
				
				sqlBensNotaFiscal.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
				sqlBensNotaFiscal.setNamedParameter("SEQUENCIA", rsetTGFITE.getBigDecimal("SEQUENCIA"));
				sqlBensNotaFiscal.setNamedParameter("CODPROD", rsetTGFITE.getBigDecimal("CODPROD"));
				
				rsetTCIIBE = sqlBensNotaFiscal.executeQuery();
				while (rsetTCIIBE.next()) {
					contador++;	
					// The location check runs only for "B", "T" and "D"; other codes only get the
					// count check.
					if (Arrays.asList("B", "T", "D").contains(topVO.asString("ATUALBEM"))) {
						sqlLocalImobilizado.setNamedParameter("CODPROD", rsetTGFITE.getBigDecimal("CODPROD"));						
						sqlLocalImobilizado.setNamedParameter("CODBEM", rsetTCIIBE.getString("CODBEM"));
						sqlLocalImobilizado.setNamedParameter("NUNOTADIGITADA", cabVO.asBigDecimal("NUNOTA"));
						rsetLocalImobilizado = sqlLocalImobilizado.executeQuery();
						if (rsetLocalImobilizado.next()) {
							// The mismatch error applies only when the parameter date is set and
							// the asset's DTCOMPRA is later than it; null location codes compare
							// as zero, so null against 0 passes.
							Timestamp dtValLocal = (Timestamp)MGECoreParameter.getParameter("patrimonial.data.validacao.local.bem");
							if (dtValLocal != null && rsetTCIIBE.getTimestamp("DTCOMPRA") != null && rsetTCIIBE.getTimestamp("DTCOMPRA").getTime() > dtValLocal.getTime()
									&& BigDecimalUtil.getValueOrZero(rsetLocalImobilizado.getBigDecimal("CODLOCALORIG")).compareTo(
									BigDecimalUtil.getValueOrZero(rsetTGFITE.getBigDecimal("CODLOCALORIG"))) != 0) {
								StringBuilder msgError = new StringBuilder();
								msgError.append("Produto: " + rsetTGFITE.getBigDecimal("CODPROD") + " ");
								msgError.append("Bem: " + rsetTCIIBE.getString("CODBEM") + "\n");
								msgError.append("Último Local deste Bem não é o mesmo Local informado no item da nota.");
								throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E06241",
										new IllegalStateException(msgError.toString()));
							}
						}
						else if (BigDecimalUtil.getValueOrZero(rsetTCIIBE.getBigDecimal("NUNOTACOMPRA")).compareTo(BigDecimal.ZERO) != 0) {
							StringBuilder msgError = new StringBuilder();
							msgError.append("Produto: " + rsetTGFITE.getBigDecimal("CODPROD") + " ");
							msgError.append("Bem: " + rsetTCIIBE.getString("CODBEM") + "\n");
							msgError.append("Não foi encontrado o último Local para este Bem.");
							throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E06241",
									new IllegalStateException(msgError.toString()));
						}
						rsetLocalImobilizado.close();
					}
				}
				// QTDNEG is compared as a double with the count, e.g. 3 links against QTDNEG 3
				// passes while 2 against 3 throws CORE_E01832.
				if (contador != rsetTGFITE.getDouble("QTDNEG")) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01832",
							new IllegalStateException("Produto: " + rsetTGFITE.getBigDecimal("CODPROD") + "\n"
									+ "Diferença na quantidade de bens digitados!"));
				}
				// Closed per item because the reused statement runs again on the next pass.
				rsetTCIIBE.close();
			}
		} finally {
			NativeSql.releaseResources(sqlItensNota);
			NativeSql.releaseResources(sqlBensNotaFiscal);
			NativeSql.releaseResources(sqlLocalImobilizado);
			JdbcUtils.closeResultSet(rsetTGFITE);
			JdbcUtils.closeResultSet(rsetTCIIBE);
			JdbcUtils.closeResultSet(rsetLocalImobilizado);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

}
