/*
 * Checks and repairs stored stock balances against the balances implied by stock movements, and
 * rebuilds daily balance rows. verificar, corrigir and reconstruirSaldoDiario are the public entry
 * points; each reads its options from the request JSON and opens its own JapeSession and JDBC
 * session, closing them in finally. verificar and corrigir share the SQL built by the getQuery*
 * methods, which load SQL resources and fill their placeholder comments from a BaseParam.
 * verificar joins the selected queries with UNION ALL and folds the rows into one record per stock
 * key for the dataset response. corrigir turns product-group VALEST off, applies up to three
 * correction passes, and restores VALEST in finally. reconstruirSaldoDiario deletes and reinserts
 * TGFESE rows one day at a time, each day inside its own execWithTX block.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.CRUDUtils;
import br.com.meldaria.modelcore.util.DatasetUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Container-managed session bean. Its only state is the SessionContext, which corrigir uses to
 * mark the transaction for rollback.
 */
public class VerificacaoSaldoEstoqueSPBean implements SessionBean {
	
	/**
	 * Values of the VERIFICACAO column that buildResultFromResultSet compares against to pick
	 * which totals a row feeds. A row with any other value, or with a null VERIFICACAO, adds
	 * nothing.
	 */
	private static final int ESTOQUE = 1;
	private static final int ESTOQUE_SEM_LANCAMENTOS = 2;
	private static final int RESERVA = 3;

	/**
	 * Set by the container through setSessionContext. Only throwsMGEExceptionRollingBack reads it.
	 */
	private SessionContext context;

	/**
	 * The lifecycle callbacks are empty because the bean keeps no per-client resources between
	 * calls.
	 */
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

	/**
	 * Marks the container transaction rollback-only before handing the cause to
	 * MGEModelException.throwMe. Any writes corrigir made before the failure, such as VALEST
	 * changes or entity updates, are then not committed.
	 */
	private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
		context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}

	/**
	 * Applies the corrections selected in the request. VALEST on product groups is first forced to
	 * 'N', then the no-movement, stock and reservation passes run in that order, and each pass
	 * does nothing when its flags are false. The finally block puts the saved VALEST values back
	 * even when a pass throws. Any exception ends in throwsMGEExceptionRollingBack.
	 */
	public void corrigir(ServiceContext ctx) throws MGEModelException {
        
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			
			// The JapeSession is opened before the facade and JDBC session are used, and closed
			// last in the outer finally.
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			// This session is shared by every pass and by the VALEST off/on steps.
			// JdbcWrapper.closeSession in finally also runs when parameter parsing fails, when
			// jdbc may still be null.
			jdbc.openSession();
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			// The cast holds because passing true makes buildVerificacaoCorrecaoParam create a
			// CorrecaoParam.
			CorrecaoParam param = (CorrecaoParam) buildVerificacaoCorrecaoParam(requestBody, true);
			
			// Stays null if desligarValEstGrupoProd throws, so the inner finally then skips the
			// restore.
			Map<String, ArrayList<BigDecimal>> gruposPorTipoValidacao = null;
			
			try
			{
				// Captures every group whose VALEST is not 'N' together with its old value, and
				// sets them all to 'N' before any correction touches stock rows.
				gruposPorTipoValidacao = desligarValEstGrupoProd(jdbc);
				
				corrigirEstoqueSemLancamentos(dwfEntityFacade, jdbc, param);
				corrigirEstoque(dwfEntityFacade, jdbc, param);				
				corrigirReserva(dwfEntityFacade, jdbc, param);
			}
			finally
			{
				// An empty map means no group was changed, so there is nothing to restore.
				if (gruposPorTipoValidacao != null && !gruposPorTipoValidacao.isEmpty())
				{
					ligarValEstGrupoProd(gruposPorTipoValidacao, jdbc);
				}
			}
			
		} catch (Exception e) {
			// Also reached when the restore itself fails. The transaction is then marked
			// rollback-only, which undoes the forced 'N' values too.
			throwsMGEExceptionRollingBack(e);
		} finally {
            JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Read-only diagnosis. It requires at least one check flag and builds one UNION ALL query from
	 * the non-empty pieces returned by the getQuery* methods. The rows are grouped per stock key
	 * and sent back as a dataset refresh response, and nothing is written.
	 */
	public void verificar(ServiceContext ctx) throws MGEModelException {
		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {

			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			VerificacaoParam param = (VerificacaoParam) buildVerificacaoCorrecaoParam(requestBody, false);
			
			// When all five flags are false, a registered error CORE_E03938 is thrown. The outer
			// catch rethrows it through MGEModelException.throwMe.
			if (!param.verificarEst &&
				!param.verificarEstTerc &&
				!param.verificarEstSemLanc &&
				!param.verificarEstTercSemLanc &&
				!param.verificarReserva) {
				
				throw (Exception) SKError.registry(TSLevel.ERROR,
						"CORE_E03938", new Exception("Nenhuma opção de verificação foi selecionada."));
			}
			
			NativeSql queResumo = null;
			ResultSet rs = null;
			
			try
			{
				// Estoque
				StringBuffer estoqueBuf = getQueryEstoque(param);
				// Estoque sem movimentação
				StringBuffer estoqueSemLancBuf = getQueryEstoqueSemLancamentoCentral(param);
				// Reserva
				StringBuffer reservaBuf = getQueryReserva(param);
				// Each non-empty piece is wrapped as a derived table. UNION ALL is written only
				// when something is already in the buffer, so no query starts or ends with it.
				StringBuffer resumoBuf = new StringBuffer();
				
				// Example: with only verificarReserva set, the first two buffers are empty and the
				// final SQL is just "SELECT * FROM ( <reserva> ) RESERVA", with no UNION ALL.
				if (estoqueBuf.length() > 0) {
					resumoBuf.append("SELECT * FROM ( ");
					resumoBuf.append(estoqueBuf.toString());
					// When getDialect returns 0 the derived-table alias is written without AS; for
					// any other dialect it is written with AS. The same rule is repeated for each
					// piece.
					if (dwfEntityFacade.getDSDescriptor().getDialect() == 0) {
						resumoBuf.append(" ) ESTOQUE ");
					} else {
						resumoBuf.append(" ) AS ESTOQUE ");
					}
				}
				
				if (estoqueSemLancBuf.length() > 0) {
					if (resumoBuf.length() > 0) {
						resumoBuf.append(" UNION ALL ");
					}
				
					// The no-movement branch names its twelve output columns explicitly, fixing
					// the column set and order this branch contributes to the UNION ALL.
					resumoBuf.append("SELECT CODEMP,CODLOCALTERC,CODPROD,CODLOCAL,CODPARC,TIPO,CONTROLE,CENTRAL,ESTOQUE,RESERVADO,OFICIAL,VERIFICACAO FROM ( ");
					resumoBuf.append(estoqueSemLancBuf.toString());
					if (dwfEntityFacade.getDSDescriptor().getDialect() == 0) {
						resumoBuf.append(" ) SEM_LANCAMENTO");
					} else {
						resumoBuf.append(" ) AS SEM_LANCAMENTO");
					}
				}
				
				if (reservaBuf.length() > 0) {
					if (resumoBuf.length() > 0) {
						resumoBuf.append(" UNION ALL ");
					}
		
					resumoBuf.append("SELECT * FROM ( ");
					resumoBuf.append(reservaBuf.toString());
					if (dwfEntityFacade.getDSDescriptor().getDialect() == 0) {
						resumoBuf.append(" ) RESERVA");
					} else {
						resumoBuf.append(" ) AS RESERVA");
					}
				}
				
				queResumo = new NativeSql(jdbc);
				// Both named parameters are bound once on the combined SQL, since any of the
				// unioned pieces may reference :NUNOTAESTOQUE and :DECQTD.
				queResumo.setNamedParameter("NUNOTAESTOQUE", param.paramInicioControleEstoque);
				queResumo.setNamedParameter("DECQTD", param.paramDecQtd);
				queResumo.appendSql(resumoBuf.toString());
				rs = queResumo.executeQuery();
				
				// Rows sharing a stock key are merged into one map whose totals accumulate per
				// VERIFICACAO type.
				Collection<Map<String, Object>> entities = buildResultFromResultSet(rs);
				// With no rows, no refresh response is built at all.
				if (!entities.isEmpty()) {
					DatasetUtils.buildRefreshResponseFromMap(ctx, param.loadRecordsRequest, entities);
				}
			} finally {
				JdbcUtils.closeResultSet(rs);
				NativeSql.releaseResources(queResumo);
			}

		} catch (Exception e) {
			// Unlike corrigir, this path does not mark the transaction rollback-only, because
			// verificar performs no writes.
			MGEModelException.throwMe(e);
		} finally {
            JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Rebuilds TGFESE for each day from dtIni to dtFim inclusive. Each day deletes that day's
	 * rows, then inserts them again, filtered by the optional movement type, operation type,
	 * company and product. Timeouts are disabled on both the session handle and each day's JDBC
	 * session.
	 */
	public void reconstruirSaldoDiario(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			// Disables the session timeout so a long range of days is not cut off by the
			// JapeSession limit.
			hnd.setCanTimeout(false);
			
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			// Coletando paramêtros
			final ReconstrucaoParam param = buildReconstrucaoParam(requestBody);
			// A single Calendar shared by every iteration's block. doWithTx resets it from dtIni
			// each time, so it never carries over an earlier day.
			final Calendar cal = Calendar.getInstance();

			// The loop runs diferenca + 1 times and adds i days to dtIni. Example: a difference of
			// 2 processes dtIni, dtIni+1 and dtIni+2. A negative difference runs no iteration.
			int diferenca = TimeUtils.getDifference(param.dtFim, param.dtIni);
			
			for (int i = 0; i <= diferenca; i++) {
				// A final copy of the loop index, so the anonymous TXBlock can capture it.
				final int incDate = i;
				hnd.execWithTX(new JapeSession.TXBlock() {
					
					@Override
					public void doWithTx() throws Exception {
						JdbcWrapper jdbc = null;
						NativeSql insertTGFESE = null;
						NativeSql deleteTGFESE = null;
						
						try	{
							// Each day's block opens its own JDBC session and closes it in
							// finally, after releasing both statements.
							jdbc = dwfFacade.getJdbcWrapper();
							jdbc.openSession();
							jdbc.setQueryTimeout(0); // SEM timeout
							
							// setTime must come before add. Without it the shared calendar would
							// keep adding onto the previous day's date, giving offsets of 0, 1, 3,
							// 6 and so on.
							cal.setTime(param.dtIni);
							cal.add(Calendar.DATE, incDate);
							
							deleteTGFESE = new NativeSql(jdbc);
							deleteTGFESE.loadSql(VerificacaoSaldoEstoqueSPBean.class, "VerificacaoSaldoEstoqueSPBean_deleteTGFESE.sql");
							
							// "*" (set by buildReconstrucaoParam when tipMov is blank) means no
							// movement-type filter. A zero code likewise adds no CODTIPOPER,
							// CODEMP or CODPROD condition.
							if (!"*".equals(param.tipMov)) {
								deleteTGFESE.appendSql("AND TIPMOV = :TIPMOV ");
								deleteTGFESE.setNamedParameter("TIPMOV", param.tipMov);
							}
							
							if (BigDecimalUtil.getValueOrZero(param.codTipOper).intValue() != 0) {
								deleteTGFESE.appendSql("AND CODTIPOPER = :CODTIPOPER ");
								deleteTGFESE.setNamedParameter("CODTIPOPER", param.codTipOper);
							}
							
							if (BigDecimalUtil.getValueOrZero(param.codEmp).intValue() != 0) {
								deleteTGFESE.appendSql("AND CODEMP = :CODEMP ");
								deleteTGFESE.setNamedParameter("CODEMP", param.codEmp);
							}
							
							if (BigDecimalUtil.getValueOrZero(param.codProd).longValue() != 0L) {
								deleteTGFESE.appendSql("AND CODPROD = :CODPROD ");
								deleteTGFESE.setNamedParameter("CODPROD", param.codProd);
							}
							
							// DTREF is the same day value for the delete and the insert, so the
							// insert repopulates exactly the day that was just cleared.
							deleteTGFESE.setNamedParameter("DTREF", new Timestamp(cal.getTimeInMillis()));
							
							deleteTGFESE.executeUpdate();
							
							insertTGFESE = new NativeSql(jdbc);
							insertTGFESE.loadSql(VerificacaoSaldoEstoqueSPBean.class, "VerificacaoSaldoEstoqueSPBean_insertTGFESE.sql");
							
							if (!"*".equals(param.tipMov)) {
								StringUtils.replaceString("--${TIPMOV}", " AND C.TIPMOV = :TIPMOV ", insertTGFESE.getSqlBuf(), false);
								insertTGFESE.setNamedParameter("TIPMOV", param.tipMov);
							}
							
							if (BigDecimalUtil.getValueOrZero(param.codTipOper).intValue() != 0) {
								StringUtils.replaceString("--${CODTIPOPER}", " AND C.CODTIPOPER = :CODTIPOPER ", insertTGFESE.getSqlBuf(), false);
								insertTGFESE.setNamedParameter("CODTIPOPER", param.codTipOper);
							}
							
							if (BigDecimalUtil.getValueOrZero(param.codEmp).intValue() != 0) {
								StringUtils.replaceString("--${CODEMP}", " AND I.CODEMP = :CODEMP ", insertTGFESE.getSqlBuf(), false);
								insertTGFESE.setNamedParameter("CODEMP", param.codEmp);
							}
							
							if (BigDecimalUtil.getValueOrZero(param.codProd).longValue() != 0L) {
								StringUtils.replaceString("--${CODPROD}", " AND I.CODPROD = :CODPROD ", insertTGFESE.getSqlBuf(), false);
								insertTGFESE.setNamedParameter("CODPROD", param.codProd);
							}
							
							insertTGFESE.setNamedParameter("DTREF", new Timestamp(cal.getTimeInMillis()));
							
							// Delete and insert run in the same transaction block, so the day's
							// rows are replaced as one unit.
							insertTGFESE.executeUpdate();
						} finally {
							NativeSql.releaseResources(insertTGFESE);
							NativeSql.releaseResources(deleteTGFESE);
							
							JdbcWrapper.closeSession(jdbc);
						}
					}
				});
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	// Nessa opção - 1
	// Quando estoque x movimento estiver divergente. Qdt estoque x valor do sistema central (Oficial) estiver divergente.
	private void corrigirEstoque(EntityFacade dwfEntityFacade, JdbcWrapper jdbc, BaseParam param) throws Exception {
		// Runs when own or third-party stock checking is on. For each divergent row from
		// getQueryEstoque, it looks up TGFEST by the six-part key. An existing Estoque entity gets
		// ESTOQUE set to CENTRAL; otherwise a new Estoque is created with the key and CENTRAL. A
		// null CENTRAL is written as zero.
		if (param.verificarEst ||
			param.verificarEstTerc) {
			NativeSql queEstoque = null;
			NativeSql queTemEstoque = null;
			
			try {
				
				// The finder matches the same six key fields positionally. Its arguments are
				// replaced for every row, and setMaxResults(-1) is passed to findByDynamicFinder
				// unchanged.
				FinderWrapper finder = new FinderWrapper("Estoque", "this.CODEMP = ? AND this.CODLOCAL = ? AND this.CODPROD  = ? "+
                        "AND this.CONTROLE = ? AND this.CODPARC  = ? AND this.TIPO = ?");
				finder.setMaxResults(-1);
				
				// Estoque
                queEstoque = new NativeSql(jdbc);
                queEstoque.appendSql(getQueryEstoque(param).toString());
                queEstoque.setNamedParameter("NUNOTAESTOQUE", param.paramInicioControleEstoque);
                queEstoque.setNamedParameter("DECQTD", param.paramDecQtd);
				
				// Verifica registro de estoque atual
	            queTemEstoque = new NativeSql(jdbc);
                // Statement reuse is turned on because this existence check runs once per
                // divergent row.
                queTemEstoque.setReuseStatements(true);

                queTemEstoque.appendSql("SELECT 1 FROM TGFEST ");
	            queTemEstoque.appendSql("WHERE CODEMP = :CODEMP "); 
	            // The parameter is named CODLOCALORIG but is bound to the CODLOCAL column of
	            // TGFEST.
	            queTemEstoque.appendSql("AND CODLOCAL = :CODLOCALORIG "); 
	            queTemEstoque.appendSql("AND CODPROD  = :CODPROD ");
	            queTemEstoque.appendSql("AND CONTROLE = :CONTROLE "); 
	            queTemEstoque.appendSql("AND CODPARC  = :CODPARC "); 
	            queTemEstoque.appendSql("AND TIPO     = :TIPO ");
				
				ResultSet rs = null;
				
				try {
					rs = queEstoque.executeQuery();
					
					while (rs.next()) {
						BigDecimal codEmp = rs.getBigDecimal("CODEMP");
						BigDecimal codLocal = rs.getBigDecimal("CODLOCAL");
						BigDecimal codProd = rs.getBigDecimal("CODPROD");
						String controle = rs.getString("CONTROLE");
						BigDecimal codParc = rs.getBigDecimal("CODPARC");
						String tipo = rs.getString("TIPO");
						BigDecimal central = rs.getBigDecimal("CENTRAL");
						
						// Earlier bindings are cleared before the next row's key is bound.
						queTemEstoque.cleanParameters();
						queTemEstoque.setNamedParameter("CODEMP", codEmp);
						queTemEstoque.setNamedParameter("CODLOCALORIG", codLocal);
						queTemEstoque.setNamedParameter("CODPROD", codProd);
                        queTemEstoque.setNamedParameter("CONTROLE", controle);
                        queTemEstoque.setNamedParameter("CODPARC", codParc);
                        queTemEstoque.setNamedParameter("TIPO", tipo);

						ResultSet rsTemEstoque = null;
						 
						try {
						    // Verifica se existe registro de estoque
						    rsTemEstoque = queTemEstoque.executeQuery();
						 
						    // Existence is decided by the SQL check. If the finder then finds no
						    // entity for that key, the row is left unchanged.
						    if (rsTemEstoque.next()) {
						        finder.setFinderArguments(new Object[] { codEmp, codLocal, codProd, controle, codParc, tipo });
						         
						         Collection<PersistentLocalEntity> estoquesEntity = dwfEntityFacade.findByDynamicFinder(finder);
						         if (!estoquesEntity.isEmpty()) {
						             PersistentLocalEntity estoqueEntity = estoquesEntity.iterator().next();
						             DynamicVO estoqueVO = (DynamicVO) estoqueEntity.getValueObject();
						             estoqueVO.setProperty("ESTOQUE", BigDecimalUtil.getValueOrZero(central));
						             estoqueEntity.setValueObject((EntityVO) estoqueVO);
						         }
						     } else {
						         // A default value object is filled with the key, quantity,
						         // partner and type, then persisted as a new Estoque.
						         DynamicVO estoqueVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Estoque");
						         estoqueVO.setProperty("CODEMP", codEmp);
						         estoqueVO.setProperty("CODLOCAL", codLocal);
						         estoqueVO.setProperty("CODPROD", codProd);
						         estoqueVO.setProperty("CONTROLE", controle);
						         estoqueVO.setProperty("ESTOQUE", BigDecimalUtil.getValueOrZero(central));
						         estoqueVO.setProperty("CODPARC", codParc);
						         estoqueVO.setProperty("TIPO", tipo);
						      
						         dwfEntityFacade.createEntity("Estoque", (EntityVO) estoqueVO);
						      }
						} finally {
						    JdbcUtils.closeResultSet(rsTemEstoque);
						}
					}
				} finally {
					JdbcUtils.closeResultSet(rs);
				}

			} finally {
				NativeSql.releaseResources(queTemEstoque);
				NativeSql.releaseResources(queEstoque);
			}
		}
	}

	// Nessa opção - 2
	// Qdt estoque x valor do sistema central (Oficial) sem Nro. de movimento tiver divergente.
	private void corrigirEstoqueSemLancamentos(EntityFacade dwfEntityFacade, JdbcWrapper jdbc, BaseParam param) throws Exception {
		// Runs when either no-movement flag is on. Each row returned by the no-movement query
		// becomes one batched statement: a delete when its APAGAR column is "S", otherwise an
		// update that sets ESTOQUE to zero. Both statements batch 500 rows at a time and reuse
		// their prepared statements.
		if (param.verificarEstSemLanc ||
			param.verificarEstTercSemLanc) {
			NativeSql queEstoqueSemLanc = null;
			
			try {
				FinderWrapper removeFinder = new FinderWrapper("Estoque", "this.CODEMP = ? AND this.CODLOCAL = ? AND this.CODPROD  = ? "+
	                    "AND this.CONTROLE = ? AND this.CODPARC  = ? AND this.TIPO = ?");
				removeFinder.setMaxResults(-1);
				
				// Estoque sem lançamento
    			queEstoqueSemLanc = new NativeSql(jdbc);
                queEstoqueSemLanc.appendSql(getQueryEstoqueSemLancamentoCentral(param).toString());
                queEstoqueSemLanc.setNamedParameter("NUNOTAESTOQUE", param.paramInicioControleEstoque);
                queEstoqueSemLanc.setNamedParameter("DECQTD", param.paramDecQtd);

				ResultSet rs = null;
				NativeSql queryDelete = null;
				NativeSql queryUpdate = null;
				
				try {
					rs = queEstoqueSemLanc.executeQuery();
					
					// Both adjustment statements are loaded from resources next to this class, and
					// they must declare the named parameters bound below.
					queryDelete = new NativeSql(jdbc, this.getClass(), "queryAjuste_apagar.sql");
					queryDelete.setBatchUpdateSize(500);
					queryDelete.setReuseStatements(true);
				
					queryUpdate = new NativeSql(jdbc, this.getClass(), "queryAjuste_zerar.sql");
					queryUpdate.setBatchUpdateSize(500);
					queryUpdate.setReuseStatements(true);
					
					while (rs.next()) {
						// Caso seja para apagar, usa a consulta de exclusão;
						// Caso não, zera o estoque
						NativeSql queryAjuste = null;
						// Any APAGAR value other than "S", including null, takes the zeroing path.
						if ("S".equals(rs.getString("APAGAR"))) {
							queryAjuste = queryDelete;
						} else {
							queryAjuste = queryUpdate;
							// Only the update statement receives CODLOCALORIG and the zero
							// ESTOQUE. The delete receives just the six key fields bound after
							// this branch.
							queryAjuste.setNamedParameter("CODLOCALORIG", rs.getBigDecimal("CODLOCAL"));
							queryAjuste.setNamedParameter("ESTOQUE", BigDecimal.ZERO);
						}
						
						// Então, preenche parâmetros;
						queryAjuste.setNamedParameter("CODEMP", rs.getBigDecimal("CODEMP"));
						queryAjuste.setNamedParameter("CODLOCAL", rs.getBigDecimal("CODLOCAL"));
						queryAjuste.setNamedParameter("CODPROD", rs.getBigDecimal("CODPROD"));
						queryAjuste.setNamedParameter("CONTROLE", rs.getString("CONTROLE"));
						queryAjuste.setNamedParameter("CODPARC", rs.getBigDecimal("CODPARC"));
						queryAjuste.setNamedParameter("TIPO", rs.getString("TIPO"));
						queryAjuste.addBatch();
					}
					// After the loop, flushBatchTail sends any rows still queued on each
					// statement, before finally releases them.
					queryUpdate.flushBatchTail();
					queryDelete.flushBatchTail();						
				} finally {
					NativeSql.releaseResources(queryUpdate);
					NativeSql.releaseResources(queryDelete);
					JdbcUtils.closeResultSet(rs);
				}
			} finally {
				NativeSql.releaseResources(queEstoqueSemLanc);
			}
		}
	}

	// Nessa opção - 3
	// Quando a reserva estiver divergente.
	private void corrigirReserva(EntityFacade dwfEntityFacade, JdbcWrapper jdbc, BaseParam param) throws Exception {
		// Mirrors corrigirEstoque, but writes RESERVADO from each divergent reservation row. An
		// existing entity gets only RESERVADO updated. A new one is created with CODEMP, CODLOCAL,
		// CODPROD, CONTROLE and RESERVADO, and every other field keeps its default value.
		if (param.verificarReserva) {		
			NativeSql queReserva = null;
			NativeSql queTemReserva = null;
			
			try {
				
				FinderWrapper finder = new FinderWrapper("Estoque", "this.CODEMP = ? AND this.CODLOCAL = ? AND this.CODPROD  = ? "+
                        "AND this.CONTROLE = ? AND this.CODPARC  = ? AND this.TIPO = ?");
				// Same six-field key finder as in the stock pass; the arguments are replaced per
				// row.
				finder.setMaxResults(-1);
				
				// Reserva
                queReserva = new NativeSql(jdbc);
                queReserva.appendSql(getQueryReserva(param).toString());
                queReserva.setNamedParameter("NUNOTAESTOQUE", param.paramInicioControleEstoque);
                queReserva.setNamedParameter("DECQTD", param.paramDecQtd);
				
				// Verifica registro de estoque atual
                queTemReserva = new NativeSql(jdbc);
                // Statement reuse is on because the existence check repeats for every reservation
                // row.
                queTemReserva.setReuseStatements(true);
                queTemReserva.appendSql("SELECT 1 FROM TGFEST ");
                queTemReserva.appendSql("WHERE CODEMP = :CODEMP ");
                queTemReserva.appendSql("AND CODLOCAL = :CODLOCALORIG ");
                queTemReserva.appendSql("AND CODPROD = :CODPROD ");
                queTemReserva.appendSql("AND CONTROLE = :CONTROLE ");
                queTemReserva.appendSql("AND CODPARC = :CODPARC ");
                queTemReserva.appendSql("AND TIPO = :TIPO ");
				
				ResultSet rs = null;
				try {
					rs = queReserva.executeQuery();
					
					while (rs.next()) {
						BigDecimal codEmp = rs.getBigDecimal("CODEMP");
						BigDecimal codLocal = rs.getBigDecimal("CODLOCAL");
						BigDecimal codProd = rs.getBigDecimal("CODPROD");
						String controle = rs.getString("CONTROLE");
						BigDecimal codParc = rs.getBigDecimal("CODPARC");
						String tipo = rs.getString("TIPO");
						BigDecimal central = rs.getBigDecimal("CENTRAL");
						
						queTemReserva.cleanParameters();
						queTemReserva.setNamedParameter("CODEMP", codEmp);
						queTemReserva.setNamedParameter("CODLOCALORIG", codLocal);
						queTemReserva.setNamedParameter("CODPROD", codProd);
                        queTemReserva.setNamedParameter("CONTROLE", controle);
                        queTemReserva.setNamedParameter("CODPARC", codParc);
                        queTemReserva.setNamedParameter("TIPO", tipo);

                        ResultSet rsTemReserva = null;
                        
                        try {
                            // Verifica se existe registro de estoque
                            rsTemReserva = queTemReserva.executeQuery();
                         
                            if (rsTemReserva.next()) {
                                // A key confirmed in TGFEST but not returned by the finder leaves
                                // that row untouched.
                                finder.setFinderArguments(new Object[] { codEmp, codLocal, codProd, controle, codParc, tipo });
                                Collection<PersistentLocalEntity> estoquesEntity = dwfEntityFacade.findByDynamicFinder(finder);
                                if (!estoquesEntity.isEmpty()) {
                                    PersistentLocalEntity estoqueEntity = estoquesEntity.iterator().next();
                                    DynamicVO estoqueVO = (DynamicVO) estoqueEntity.getValueObject();
                                    estoqueVO.setProperty("RESERVADO", BigDecimalUtil.getValueOrZero(central));
                                    estoqueEntity.setValueObject((EntityVO) estoqueVO);
                                }
                            } else {
                                DynamicVO estoqueVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Estoque");
                                estoqueVO.setProperty("CODEMP", codEmp);
                                estoqueVO.setProperty("CODLOCAL", codLocal);
                                estoqueVO.setProperty("CODPROD", codProd);
                                estoqueVO.setProperty("CONTROLE", controle);
                                estoqueVO.setProperty("RESERVADO", BigDecimalUtil.getValueOrZero(central));
                             
                                dwfEntityFacade.createEntity("Estoque", (EntityVO) estoqueVO);
                             }
                        } finally {
                            JdbcUtils.closeResultSet(rsTemReserva);
                        }
					}
				} finally {
					JdbcUtils.closeResultSet(rs);
				}

			} finally {
				NativeSql.releaseResources(queTemReserva);
				NativeSql.releaseResources(queReserva);
			}
		}
	}

	/**
	 * Builds the stock-versus-movement SQL from resources: own stock, third-party stock, or own
	 * UNION ALL third-party. It then adjusts the text for SQL Server and fills the service,
	 * company, product and filter placeholders. When neither flag is set, the buffer stays empty,
	 * the replacements find nothing, and callers skip this piece.
	 */
	private StringBuffer getQueryEstoque(BaseParam param) throws Exception {
		StringBuffer estoqueBuf = new StringBuffer();
		// A wrapper is fetched here only to ask whether the database is SQL Server.
		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		boolean isSQLServer = jdbc.isSQLServer();
		
		if (param.verificarEst) {
			// Propriedade
			estoqueBuf.append(
					NativeSql.loadSQLFromResource(VerificacaoSaldoEstoqueSPBean.class, "VerificacaoSaldoEstoqueSPBean_queEstoque.sql"));
			
			// The HAVING clause is replaced only on an exact text match with the resource SQL. The
			// SQL Server version compares against unrounded E.ESTOQUE with a 0.000000001
			// threshold. If the resource text changes even by a space, no replacement happens.
			if (isSQLServer) {
				StringUtils.replaceString("HAVING  ROUND(ABS(ROUND(SUM(CASE WHEN P.USOPROD = 'S' THEN 0 ELSE ((I.QTDNEG)* I.ATUALESTOQUE) END),:DECQTD) - ROUND(E.ESTOQUE,:DECQTD)), :DECQTD) >= 0.00001",
							 "HAVING  ABS(ROUND(SUM(CASE WHEN P.USOPROD = 'S' THEN 0 ELSE ((I.QTDNEG)* I.ATUALESTOQUE) END),:DECQTD) - E.ESTOQUE) >= 0.000000001", estoqueBuf);
			}
			
			// Se configurado, atualiza estoque serviço. Se não, ignora.
			if (param.paramAtualizaEstServico) {
				StringUtils.replaceString("/* ${ATUALIZA_ESTOQUE_SERVICO} */", "ROUND(SUM(I.QTDNEG * I.ATUALESTOQUE),:DECQTD) AS CENTRAL, ", estoqueBuf);			
			} else {
				StringUtils.replaceString("/* ${ATUALIZA_ESTOQUE_SERVICO} */", " ROUND(SUM(CASE WHEN P.USOPROD = 'S' THEN 0 ELSE ((I.QTDNEG)* I.ATUALESTOQUE) END),:DECQTD) AS CENTRAL, ", estoqueBuf);
				StringUtils.replaceString("/* ${SERVICO} */", " AND P.USOPROD <> 'S' ", estoqueBuf);
			}

			// Terceiro
			if (param.verificarEstTerc) {
				// The third-party query is appended after own stock, so both must produce the same
				// columns for the UNION ALL.
				estoqueBuf.append(" UNION ALL ");
				estoqueBuf.append(
						NativeSql.loadSQLFromResource(VerificacaoSaldoEstoqueSPBean.class, "VerificacaoSaldoEstoqueSPBean_queEstoqueTerc.sql"));
				
				if (isSQLServer) {
					StringUtils.replaceString(
							"HAVING  ROUND(ABS(ROUND(SUM(I.QTDNEG * CASE WHEN I.ATUALESTTERC IN ('P', 'T')  THEN 1 ELSE -1 END * CASE WHEN I.SEQUENCIA > 0 THEN 1 ELSE -1 END),:DECQTD) - ROUND(E.ESTOQUE,:DECQTD)),:DECQTD) > 0.00001",
							"HAVING  ABS(ROUND(SUM(I.QTDNEG * CASE WHEN I.ATUALESTTERC IN ('P', 'T')  THEN 1 ELSE -1 END * CASE WHEN I.SEQUENCIA > 0 THEN 1 ELSE -1 END),:DECQTD) - E.ESTOQUE) > 0.000000001", estoqueBuf);
				}
			}
		}
		else if (param.verificarEstTerc)
		{
			// Terceiro
			estoqueBuf.append(
					NativeSql.loadSQLFromResource(VerificacaoSaldoEstoqueSPBean.class, "VerificacaoSaldoEstoqueSPBean_queEstoqueTerc.sql"));
			
			if (isSQLServer) {
				StringUtils.replaceString(
						"HAVING  ROUND(ABS(ROUND(SUM(I.QTDNEG * CASE WHEN I.ATUALESTTERC IN ('P', 'T')  THEN 1 ELSE -1 END * CASE WHEN I.SEQUENCIA > 0 THEN 1 ELSE -1 END),:DECQTD) - ROUND(E.ESTOQUE,:DECQTD)),:DECQTD) > 0.00001",
						"HAVING  ABS(ROUND(SUM(I.QTDNEG * CASE WHEN I.ATUALESTTERC IN ('P', 'T')  THEN 1 ELSE -1 END * CASE WHEN I.SEQUENCIA > 0 THEN 1 ELSE -1 END),:DECQTD) - E.ESTOQUE) > 0.000000001", estoqueBuf);
			}
		}
		
		// On SQL Server, every :DECQTD becomes the larger of the parameter and the product's
		// DECQTD. Example: parameter 6 and product DECQTD 8 round to 8 places. This runs after the
		// HAVING swaps, because their match text contains :DECQTD and would no longer match if
		// this ran first.
		if (isSQLServer) {
			StringUtils.replaceString(":DECQTD", "(CASE WHEN(:DECQTD < P.DECQTD) THEN P.DECQTD ELSE :DECQTD END)", estoqueBuf);
		}
		
		// A non-empty company list becomes an IN clause built in chunks of 1000 values. With no
		// list, the placeholder becomes " > 0 ", which accepts any positive company code. The
		// product list below works the same way.
		if ((param.empresaCollection != null) && (!param.empresaCollection.isEmpty())) {
			StringUtils.replaceString("/* ${EMPRESA} */",
					SQLUtils.buildINClauseByValues("", param.empresaCollection, 1000, false, false, true), estoqueBuf);			
		} else {
			StringUtils.replaceString("/* ${EMPRESA} */", " > 0 ", estoqueBuf);
		}

		if ((param.produtoCollection != null) && (!param.produtoCollection.isEmpty())) {
			StringUtils.replaceString("/* ${PRODUTO} */",
					SQLUtils.buildINClauseByValues("", param.produtoCollection, 1000, false, false, true), estoqueBuf);
		} else {
			StringUtils.replaceString("/* ${PRODUTO} */", " > 0 ", estoqueBuf);
		}

		// The request criteria are compiled against the Estoque entity and inlined as a literal
		// SQL fragment.
		CRUDUtils.Criteria criteria = getCriteria(param);
		StringBuffer filtroBuf = compileCriteria(criteria);

		if ((estoqueBuf.length() > 0) &&
			(filtroBuf.length() > 0)) {
			StringUtils.replaceString("TGFEST", "I", filtroBuf);
			StringUtils.replaceString("I.CODLOCAL", "I.CODLOCALORIG", filtroBuf);
			StringUtils.replaceString("/* ${FILTROS} */", filtroBuf.toString(), estoqueBuf);
		}
		
		return estoqueBuf;
	}

	/**
	 * Builds the no-movement SQL from resources: own, third-party, or both joined by UNION ALL. It
	 * then fills the company, product and filter placeholders. It has no SQL Server or
	 * service-stock variants.
	 */
	private StringBuffer getQueryEstoqueSemLancamentoCentral(BaseParam param) throws Exception {
		StringBuffer estoqueSemLancBuf = new StringBuffer();
		
		if (param.verificarEstSemLanc) {
			// Propriedade
			estoqueSemLancBuf.append(
					NativeSql.loadSQLFromResource(VerificacaoSaldoEstoqueSPBean.class, "VerificacaoSaldoEstoqueSPBean_queNaoexisteIte.sql"));
			
			if (param.verificarEstTercSemLanc) {
				// Terceiro - Central
				estoqueSemLancBuf.append(" UNION ALL ");
				estoqueSemLancBuf.append(
						NativeSql.loadSQLFromResource(VerificacaoSaldoEstoqueSPBean.class, "VerificacaoSaldoEstoqueSPBean_queNaoexisteIteTerc.sql"));
			}
		}
		else if (param.verificarEstTercSemLanc)
		{
			// Terceiro - Central
			estoqueSemLancBuf.append(
					NativeSql.loadSQLFromResource(VerificacaoSaldoEstoqueSPBean.class, "VerificacaoSaldoEstoqueSPBean_queNaoexisteIteTerc.sql"));
		}
		
		if ((param.empresaCollection != null) && (!param.empresaCollection.isEmpty())) {
			StringUtils.replaceString("/* ${EMPRESA} */",
					SQLUtils.buildINClauseByValues("", param.empresaCollection, 1000, false, false, true), estoqueSemLancBuf);
		} else {
			StringUtils.replaceString("/* ${EMPRESA} */", " > 0 ", estoqueSemLancBuf);
		}

		if ((param.produtoCollection != null) && (!param.produtoCollection.isEmpty())) {
			StringUtils.replaceString("/* ${PRODUTO} */",
					SQLUtils.buildINClauseByValues("", param.produtoCollection, 1000, false, false, true), estoqueSemLancBuf);
		} else {
			StringUtils.replaceString("/* ${PRODUTO} */", " > 0 ", estoqueSemLancBuf);
		}

		CRUDUtils.Criteria criteria = getCriteria(param);
		StringBuffer filtroBuf = compileCriteria(criteria);
		
		if ((estoqueSemLancBuf.length() > 0) &&
			(filtroBuf.length() > 0)) {
			// Here the filter uses alias E. After insertion, any E.CODLOCALORIG anywhere in the
			// buffer is turned back into E.CODLOCAL. Example: "TGFEST.CODLOCAL = 5" ends as
			// "E.CODLOCAL = 5".
			StringUtils.replaceString("TGFEST", "E", filtroBuf);
			StringUtils.replaceString("I.CODLOCAL", "I.CODLOCALORIG", filtroBuf);
			StringUtils.replaceString("/* ${FILTROS} */", filtroBuf.toString(), estoqueSemLancBuf);
			StringUtils.replaceString("E.CODLOCALORIG", "E.CODLOCAL", estoqueSemLancBuf);
		}
			
		return estoqueSemLancBuf;
	}

	private StringBuffer getQueryReserva(BaseParam param) throws Exception {
		StringBuffer reservaBuf = new StringBuffer();
		
		if (param.verificarReserva) {
			reservaBuf.append(
					NativeSql.loadSQLFromResource(VerificacaoSaldoEstoqueSPBean.class, "VerificacaoSaldoEstoqueSPBean_queReserva.sql"));
			
            JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            boolean isSQLServer = jdbc.isSQLServer();			

			// With service stock updating off, service products are excluded from the reservation
			// check.
			if (!param.paramAtualizaEstServico) {
				StringUtils.replaceString("/* ${SERVICO} */", " AND P.USOPROD <> 'S' ", reservaBuf);
			}
			
			if (isSQLServer) {
				// On SQL Server, the HAVING clause compares against unrounded E.RESERVADO. Then
				// :DECQTD becomes the larger of the parameter and the product's DECQTD, in this
				// order so the HAVING match text still contains :DECQTD.
				StringUtils.replaceString(
						"HAVING  ABS(ROUND(SUM((I.QTDNEG-I.QTDENTREGUE) * I.ATUALESTOQUE),:DECQTD) - ROUND(E.RESERVADO,:DECQTD)) > 0.00001",
						"HAVING  ABS(ROUND(SUM((I.QTDNEG-I.QTDENTREGUE) * I.ATUALESTOQUE),:DECQTD) - E.RESERVADO) > 0.00000001", reservaBuf);
				StringUtils.replaceString(":DECQTD", "(CASE WHEN(:DECQTD < P.DECQTD) THEN P.DECQTD ELSE :DECQTD END)", reservaBuf);
			}		
		}
		
		if ((param.empresaCollection != null) && (!param.empresaCollection.isEmpty())) {
			StringUtils.replaceString("/* ${EMPRESA} */",
					SQLUtils.buildINClauseByValues("", param.empresaCollection, 1000, false, false, true), reservaBuf);
		} else {
			StringUtils.replaceString("/* ${EMPRESA} */", " > 0 ", reservaBuf);
		}
		
		if ((param.produtoCollection != null) && (!param.produtoCollection.isEmpty())) {
			StringUtils.replaceString("/* ${PRODUTO} */",
					SQLUtils.buildINClauseByValues("", param.produtoCollection, 1000, false, false, true), reservaBuf);
		} else {
			StringUtils.replaceString("/* ${PRODUTO} */", " > 0 ", reservaBuf);
		}
		
		CRUDUtils.Criteria criteria = getCriteria(param);
		StringBuffer filtroBuf = compileCriteria(criteria);
		
		if ((reservaBuf.length() > 0) &&
			(filtroBuf.length() > 0)) {
			// Example: "TGFEST.CODLOCAL = 5" becomes "I.CODLOCALORIG = 5" for FILTROS, then
			// "E.CODLOCALORIG = 5" for FILTROS2. The final replacement turns it into "E.CODLOCAL =
			// 5" everywhere in the buffer.
			StringUtils.replaceString("TGFEST", "I", filtroBuf);
			StringUtils.replaceString("I.CODLOCAL", "I.CODLOCALORIG", filtroBuf);
			StringUtils.replaceString("/* ${FILTROS} */", filtroBuf.toString(), reservaBuf);
			
			StringUtils.replaceString("I.", "E.", filtroBuf);
			StringUtils.replaceString("/* ${FILTROS2} */", filtroBuf.toString(), reservaBuf);
			StringUtils.replaceString("E.CODLOCALORIG", "E.CODLOCAL", reservaBuf);
		}
		
		return reservaBuf;
	}

	/**
	 * Restores VALEST with one UPDATE per distinct saved value, setting it only on the group codes
	 * saved under that value. Example: a map with two keys, one listing groups 10 and 20 and the
	 * other group 30, runs two updates.
	 */
	private void ligarValEstGrupoProd(Map<String, ArrayList<BigDecimal>> gruposPorTipoValidacao, JdbcWrapper jdbc) throws Exception {
		NativeSql update = new NativeSql(jdbc);
		
		try
		{
			for (String valEst : gruposPorTipoValidacao.keySet())
			{
				update.appendSql("UPDATE TGFGRU SET VALEST = ? WHERE ");
				update.appendSql(SQLUtils.buildINClauseByValues("CODGRUPOPROD", gruposPorTipoValidacao.get(valEst)));			
				update.addParameter(valEst);
				update.executeUpdate();
				
				// Parameters and SQL text are reset so the next value's UPDATE starts from an
				// empty statement instead of appending to this one.
				update.cleanParameters();
				update.resetSqlBuf();
			}	
		}
		finally
		{
			NativeSql.releaseResources(update);	
		}
	}
	
	/**
	 * Records every product group whose VALEST is not 'N', keyed by its current value, then sets
	 * all of them to 'N' with one UPDATE. Rows with a null VALEST fail the <> 'N' test in SQL, so
	 * they are neither recorded nor changed.
	 */
	private Map<String, ArrayList<BigDecimal>> desligarValEstGrupoProd(JdbcWrapper jdbc) throws Exception {
		NativeSql select = new NativeSql(jdbc);	
		NativeSql update = new NativeSql(jdbc);
		ResultSet rs = null;
		Map<String, ArrayList<BigDecimal>> gruposPorTipoValidacao = new HashMap<String, ArrayList<BigDecimal>>();
		
		try
		{
			select.appendSql("SELECT CODGRUPOPROD, VALEST FROM TGFGRU WHERE VALEST <> 'N'");
			update.appendSql("UPDATE TGFGRU SET VALEST = 'N' WHERE VALEST <> 'N'");
			rs = select.executeQuery();
			
			while (rs.next())
			{
				// Groups are collected under their VALEST value, and a list is created the first
				// time a value appears.
				ArrayList<BigDecimal> codigos = gruposPorTipoValidacao.get(rs.getString("VALEST"));
				
				if (codigos == null)
				{
					gruposPorTipoValidacao.put(rs.getString("VALEST"), (codigos = new ArrayList<BigDecimal>()));
				}
				
				codigos.add(rs.getBigDecimal("CODGRUPOPROD"));	
			}
			
			// The update runs only after every original value has been read into the map, so
			// ligarValEstGrupoProd can restore them.
			update.executeUpdate();
		}
		finally
		{
			NativeSql.releaseResources(update);	
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(select);
		}
		
		return gruposPorTipoValidacao;
	}
	
	/**
	 * Fills the fields shared by verification and correction: system parameters, decimal places,
	 * company and product lists, and five flags. It then adds the criteria, taken either directly
	 * (correction) or inside a loadRecordsRequest (verification). getCriteria later reads
	 * whichever one was stored.
	 */
	private BaseParam buildVerificacaoCorrecaoParam(JsonObject requestBody, boolean isCorrigir) throws Exception {
		BaseParam param = null;
		
		if (isCorrigir) {
			param = new CorrecaoParam();
		} else {
			param = new VerificacaoParam();
		}
		
		param.paramInicioControleEstoque = BigDecimal.valueOf(MGECoreParameter.getParameterAsInt("com.inicio.numeracao.controle.estoque"));
		param.paramAtualizaEstServico = MGECoreParameter.getParameterAsBoolean("com.atualiza.estoque.servico");
		
        JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
        
        // DECQTD is 6 on SQL Server and 9 otherwise. It is bound as :DECQTD in every query and, on
        // SQL Server, raised per product by the CASE rewrite.
        if (jdbc.isSQLServer()) {
			param.paramDecQtd = BigDecimal.valueOf(6L);
        } else {
			param.paramDecQtd = BigDecimal.valueOf(9L);
        }		

		// A missing key becomes an empty string before tokenizing.
		String empresas = StringUtils.getNullAsEmpty(JsonUtils.getString(requestBody, "empresas"));
		String produtos = StringUtils.getNullAsEmpty(JsonUtils.getString(requestBody, "produtos"));
		
		param.empresaCollection = stringToCollection(empresas);
		param.produtoCollection = stringToCollection(produtos);
		
		// Only the exact string "S" turns a check on. A missing key or any other value leaves it
		// off.
		param.verificarEst = "S".equals(JsonUtils.getString(requestBody, "verificarEst"));
		param.verificarEstTerc = "S".equals(JsonUtils.getString(requestBody, "verificarEstTerc"));
		param.verificarReserva = "S".equals(JsonUtils.getString(requestBody, "verificarReserva"));
		param.verificarEstSemLanc = "S".equals(JsonUtils.getString(requestBody, "verificarEstSemLanc"));
		param.verificarEstTercSemLanc = "S".equals(JsonUtils.getString(requestBody, "verificarEstTercSemLanc"));
		
		// Correção ou verificação.
		if (isCorrigir) {
			// The correction request sends the criteria at the top level. It is deserialized with
			// a plain Gson into CRUDUtils.Criteria.
			JsonObject request = (JsonObject) JsonUtils.getJsonElement(requestBody, "criteria");
			CRUDUtils.Criteria criteria = (CRUDUtils.Criteria) new Gson().fromJson(request, CRUDUtils.Criteria.class);
			((CorrecaoParam) param).criteria = criteria;
		} else {
			JsonObject request = (JsonObject) JsonUtils.getJsonElement(requestBody, "loadRecordsRequest");
			DatasetUtils.LoadRecordsRequest loadRecordsRequest = 
					(DatasetUtils.LoadRecordsRequest) DatasetUtils.Request.fromJson(DatasetUtils.LoadRecordsRequest.class, request);
			((VerificacaoParam) param).loadRecordsRequest = loadRecordsRequest;
		}
		
		return param;
	}
	
	/**
	 * Maps the request JSON onto ReconstrucaoParam by field name, parsing dates as dd/MM/yyyy.
	 * Null codes become zero, which later means "no filter", and a blank tipMov becomes "*", which
	 * also means no filter.
	 */
	private ReconstrucaoParam buildReconstrucaoParam(JsonObject requesBody) throws Exception {
		ReconstrucaoParam param = (ReconstrucaoParam)new GsonBuilder().setDateFormat("dd/MM/yyyy").create().fromJson(requesBody.toString(), ReconstrucaoParam.class);

		param.codEmp = BigDecimalUtil.getValueOrZero(param.codEmp);
		param.codTipOper = BigDecimalUtil.getValueOrZero(param.codTipOper);
		param.codProd = BigDecimalUtil.getValueOrZero(param.codProd);
		param.tipMov = StringUtils.getEmptyAsNull(param.tipMov) == null ? "*" : param.tipMov; 
		
		return param;
	}
	
	// Converte string para coleção de BigDecimals
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Collection stringToCollection(String source) throws Exception {
		// Example: "1, 2,3" is split on commas, each token is trimmed and converted, giving values
		// 1, 2 and 3.
		Collection collection = StringUtils.buildTokens(source, ",", new StringUtils.TokenBuilder() {
			@Override
			public Object buildToken(String token) {
				return BigDecimalUtil.valueOf(token.trim());
			}
		});
		
		return collection;
	}
	
	private StringBuffer compileCriteria(CRUDUtils.Criteria criteria) throws Exception {
		StringBuffer expression = new StringBuffer();
		
		if (criteria != null) {
			EntityDAO estoqueDao = EntityFacadeFactory.getDWFFacade().getDAOInstance("Estoque");
			// Criteria without parameters compile with an empty array.
			Object[] criteriaParams = criteria.getParameters() != null ? criteria.getConvertedParameters() : new Object[0];
			EntityDAO.CompiledCriteria compiledCriteria = estoqueDao.buildCompiledCriteria(criteria.getExpression(), criteriaParams);
			expression.append(" AND ( ");
			expression.append(compiledCriteria.getWhere());
			expression.append(" ) ");

			@SuppressWarnings("unchecked")
			Collection<Object> parameters = compiledCriteria.getParams();
			
			// One replacement call per compiled parameter, in the order getParams yields them. The
			// placeholder order in the WHERE text and the parameter order must therefore line up.
			for (Object parameter: parameters) {
				if (parameter.getClass() == String.class) {
					// Aspas simples duplicadas para manter o literal SQL válido
					StringUtils.replaceString("?", String.format("'%s'", String.valueOf(parameter).replace("'", "''")), expression, false);
				} else {
					// Non-string parameters are written with String.valueOf; for example, a
					// BigDecimal 5 becomes the bare literal 5.
					StringUtils.replaceString("?", String.valueOf(parameter), expression, false);
				}
			}
		}
		
		return expression;
	}
	
	/**
	 * Returns the criteria for either parameter kind. For VerificacaoParam it reads
	 * loadRecordsRequest.criteria, tolerating a null request. For any other BaseParam it returns
	 * null.
	 */
	private CRUDUtils.Criteria getCriteria(BaseParam param) {
		CRUDUtils.Criteria criteria = null;
		
		if (param instanceof VerificacaoParam) {
			VerificacaoParam vp = (VerificacaoParam)param;
			
			if (vp.loadRecordsRequest != null &&
				vp.loadRecordsRequest.criteria != null) {
				criteria = vp.loadRecordsRequest.criteria;
			}
		} else if (param instanceof CorrecaoParam) {
			CorrecaoParam cp = (CorrecaoParam)param;
			criteria = cp.criteria;
		}

		return criteria;
	}
	
	/**
	 * Merges the unioned rows into one map per stock key, holding descriptive fields and six
	 * running totals that each VERIFICACAO type adds into. Product, partner and local lookups are
	 * cached by code, so each code is fetched at most once per call.
	 */
	private Collection<Map<String, Object>> buildResultFromResultSet(ResultSet rs) throws Exception {
	    Map<String, Map<String, Object>> entities = new HashMap<String, Map<String,Object>>();
	    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
	    Map<String, DynamicVO> cache = new HashMap<String, DynamicVO>();
	    
	    while (rs.next()) {
	        BigDecimal codEmp     = rs.getBigDecimal("CODEMP");
	        BigDecimal codProd    = rs.getBigDecimal("CODPROD");
	        BigDecimal codLocal   = rs.getBigDecimal("CODLOCAL");
	        String controle       = rs.getString("CONTROLE");
	        BigDecimal codParc    = rs.getBigDecimal("CODPARC");
	        String tipo           = rs.getString("TIPO");
	        // Example: product 10, company 1, local 100, CONTROLE " ", partner 0 and tipo "P" give
	        // the key "10:1:100: :0:P". A null part appears as "null".
	        String chaveEntity = codProd + ":" + codEmp + ":" + codLocal + ":" + controle + ":" + codParc + ":" + tipo;
	        
	        // Buscando entidade no mapa, caso não exista, ela é criada os dados padrão.
	        // Dados diretos (produto, parceiro, empresa e local)
	        // Dados de totalização (diferença entre estoque e o central, reservas, etc)
	        Map<String, Object> entity = null;
	        if (entities.containsKey(chaveEntity)) {
	            entity = entities.get(chaveEntity);
	        } else {
	            DynamicVO produtoVO = null;
	            DynamicVO parceiroVO = null;
	            DynamicVO localVO = null;
	            
	            String chaveProd = "CODPROD:" + codProd;
	            // A cached result is reused even when it is null, because containsKey is checked
	            // rather than the value.
	            if (cache.containsKey(chaveProd)) {
	                produtoVO = cache.get(chaveProd);
	            } else {
	                produtoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codProd });
	                cache.put(chaveProd, produtoVO);
	            }
	            
	            String chaveParc = "CODPARC:" + codParc;
	            if (cache.containsKey(chaveParc)) {
	                parceiroVO = cache.get(chaveParc);
	            } else if (codParc != null) {
	                parceiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { codParc });
	                cache.put(chaveParc, parceiroVO);
	            }
	            
                String chaveLocal = "LOCAL:" + codLocal;
                if (cache.containsKey(chaveLocal)) {
                    localVO = cache.get(chaveLocal);
                } else if (codLocal != null) {
                    localVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("LocalFinanceiro", new Object[] { codLocal });
                    cache.put(chaveLocal, localVO);
                }
                
                entity = new HashMap<String, Object>();
                
                // Dados diretos.
                entity.put("CODPROD", codProd);
                entity.put("DESCRPROD", produtoVO.asString("DESCRPROD"));
                entity.put("COMPLDESC", produtoVO.asString("COMPLDESC"));
                entity.put("CODEMP", codEmp);
                entity.put("CODLOCAL", codLocal);
                entity.put("DESCRLOCAL", localVO != null ? localVO.asString("DESCRLOCAL") : "");
                entity.put("CONTROLE", controle);
                entity.put("CODPARC", codParc);
                entity.put("NOMEPARC", parceiroVO != null ? parceiroVO.asString("NOMEPARC") : "");
                // Only "P" is shown as "Próprio"; any other tipo, including null, is shown as
                // "Terceiros".
                entity.put("TIPO", "P".equals(tipo) ? "Próprio" : "Terceiros");
                entity.put("MARCA", produtoVO.asString("MARCA"));
                
                // Dados a serem acumulados.
                entity.put("ESTOQUE", BigDecimal.ZERO);
                entity.put("ESTNACENTRAL", BigDecimal.ZERO);
                entity.put("ESTSEMMOV", BigDecimal.ZERO);
                entity.put("RESERVASEMMOV", BigDecimal.ZERO);
                entity.put("RESERVANACENTRAL", BigDecimal.ZERO);
                entity.put("RESERVANOESTOQUE", BigDecimal.ZERO);
                
                entities.put(chaveEntity , entity);
	        }
	        
	        // Acumulando dados no totalizadores
            int verificacao = rs.getBigDecimal("VERIFICACAO") != null ? rs.getInt("VERIFICACAO") : -1;
            // Example: two ESTOQUE-type rows for one key, with ESTOQUE 5 and 3 and CENTRAL 4 and
            // 4, leave ESTOQUE 8 and ESTNACENTRAL 8.
            if (verificacao == ESTOQUE) { // ESTOQUE
                BigDecimal estoque = BigDecimalUtil.getValueOrZero((BigDecimal) entity.get("ESTOQUE"));
                estoque = estoque.add(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("ESTOQUE")));
                
                BigDecimal estoqueNaCentral = BigDecimalUtil.getValueOrZero((BigDecimal) entity.get("ESTNACENTRAL"));
                estoqueNaCentral = estoqueNaCentral.add(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CENTRAL")));
                
                entity.put("ESTOQUE", estoque);
                entity.put("ESTNACENTRAL", estoqueNaCentral);
            } else if (verificacao == ESTOQUE_SEM_LANCAMENTOS) { // ESTOQUE_SEM_LANCAMENTOS
                BigDecimal estSemMov = BigDecimalUtil.getValueOrZero((BigDecimal) entity.get("ESTSEMMOV"));
                estSemMov = estSemMov.add(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("OFICIAL")));
                
                BigDecimal reservaSemMov = BigDecimalUtil.getValueOrZero((BigDecimal) entity.get("RESERVASEMMOV"));
                reservaSemMov = reservaSemMov.add(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("RESERVADO")));
                
                entity.put("ESTSEMMOV", estSemMov);
                entity.put("RESERVASEMMOV", reservaSemMov);
            } else if (verificacao == RESERVA) { // RESERVA
                BigDecimal reservaNaCentral = BigDecimalUtil.getValueOrZero((BigDecimal) entity.get("RESERVANACENTRAL"));
                reservaNaCentral = reservaNaCentral.add(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CENTRAL")));
                
                BigDecimal reservaNoEstoque = BigDecimalUtil.getValueOrZero((BigDecimal) entity.get("RESERVANOESTOQUE"));
                reservaNoEstoque = reservaNoEstoque.add(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("RESERVADO")));
                
                entity.put("RESERVANACENTRAL", reservaNaCentral);
                entity.put("RESERVANOESTOQUE", reservaNoEstoque);
            }
	    }
	    
	    // A view of the HashMap's values, so the record order is not defined.
	    return entities.values();
	}
	
	/**
	 * Options shared by verification and correction, filled only by buildVerificacaoCorrecaoParam.
	 */
	private static class BaseParam {
		/**
		 * Bound as :NUNOTAESTOQUE in every stock query.
		 */
		BigDecimal paramInicioControleEstoque;
		/**
		 * Bound as :DECQTD; it is 6 on SQL Server and 9 otherwise.
		 */
		BigDecimal paramDecQtd;
		/**
		 * Decides whether service products count toward CENTRAL and reservations.
		 */
		boolean paramAtualizaEstServico;
		/**
		 * BigDecimal values from stringToCollection. A null or empty list makes the placeholder "
		 * > 0 ".
		 */
		Collection empresaCollection;
		Collection produtoCollection;
		/**
		 * Each flag selects one SQL piece and one correction pass. verificar requires at least one
		 * of them to be true.
		 */
		boolean verificarEst;
		boolean verificarEstTerc;
		boolean verificarReserva;
		boolean verificarEstSemLanc;
		boolean verificarEstTercSemLanc;
	}

	private static class VerificacaoParam extends BaseParam {
		/**
		 * Carries the dataset request, used both for its criteria and for building the refresh
		 * response.
		 */
		DatasetUtils.LoadRecordsRequest loadRecordsRequest;
		
		private VerificacaoParam() {}
	}

	private static class CorrecaoParam extends BaseParam {
		/**
		 * Criteria sent at the top level of the correction request; null when the key is absent.
		 */
		CRUDUtils.Criteria criteria;

		private CorrecaoParam() {}
	}
	
	/**
	 * Filled by Gson from the reconstruction request, then normalized by buildReconstrucaoParam.
	 */
	private static class ReconstrucaoParam {
		/**
		 * Inclusive day range, parsed with the dd/MM/yyyy format.
		 */
		Timestamp dtIni;
		Timestamp dtFim;
		
		/**
		 * Zero means the matching filter is not applied.
		 */
		BigDecimal codEmp;
		BigDecimal codTipOper;
		BigDecimal codProd;
		
		/**
		 * "*" means every movement type.
		 */
		String tipMov;
	}
}
