/*
 * Enforces lab-report rules on a note header while it is inserted or updated, and creates sample
 * records when the note is confirmed. beforeInsert and beforeUpdate both run validarLaudo.
 * validarLaudo reads the operation type's EXIGELAUDO flag and rejects movements other than P or V.
 * While confirming, it clears or requests the release for event 45, depending on whether every
 * item has a report. beforeUpdate then calls gerarAmostrasLaudo, which inserts one
 * RegistroAmostras row per item returned by the bundled sample query. Both steps depend on the
 * "CabecalhoNota.confirmando.nota" session property having been set by the caller.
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
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.AvaliadorFormula;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.FinderException;

public class Laudo extends RegraAdapter {
    
	/**
	 * Status given to every RegistroAmostras row that gerarAmostrasLaudo creates.
	 */
	private String STATUS_PENDENTE = "P";

	public void beforeInsert(ContextoRegra ctx) throws Exception {
		validarLaudo(ctx);
	}

	public void beforeUpdate(ContextoRegra ctx) throws Exception {
	    // Validation runs first, so a note that fails it throws before any sample rows are
	    // generated.
	    validarLaudo(ctx);
	    if (JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false)) {
            gerarAmostrasLaudo(ctx);
        }
	}
	
	@SuppressWarnings("deprecation")
	private boolean isLaudoPositivo(BigDecimal nuCll, EntityFacade dwfEntityFacade) throws Exception {
        boolean positivo = false;
        // Busca CabecalhoLaudo
        PersistentLocalEntity laudoEntity = null;
        try {
            laudoEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoLaudo", new Object[] { nuCll });
        } catch (FinderException e) {
            throw new IllegalStateException("Laudo não encontrado.");
        }

        DynamicVO cabLaudoVO = (DynamicVO)laudoEntity.getValueObject();
        // Verifica se existe uma liberação de laudo para o item
        DynamicVO liberacaoVO = null;
        try {
            // A missing release is expected here: the exception is ignored and the null VO sends
            // control to the per-item range check.
            liberacaoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("LiberacaoLimite", new Object[] { cabLaudoVO.getProperty("NUNOTA"), "TGFITE", BigDecimal.valueOf(38), cabLaudoVO.getProperty("SEQUENCIA"), BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE });
        } catch (FinderException e) {
        }

        if (liberacaoVO == null) {
            // Itens
            Collection itensLaudo = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemLaudo", "this.NUCLL = ?", new Object[] { nuCll }));
            for (Iterator ite = itensLaudo.iterator(); ite.hasNext();) {
                DynamicVO itemLaudoVO = (DynamicVO) ite.next();

                // Recupera a CaracteristicaClassificacao do item do Laudo
                DynamicVO caracteristicaClassificacaoVO = null;
                try {
                    caracteristicaClassificacaoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CaracteristicaClassificacao",
                            new Object[] { itemLaudoVO.getProperty("CODCLT"), itemLaudoVO.getProperty("CODCLC") });
                } catch (FinderException e) {
                    // An item whose classification characteristic cannot be found makes the whole
                    // report negative and stops the scan.
                    positivo = false;
                    break;
                }
                // A null result is treated as zero.
                BigDecimal resultado = BigDecimalUtil.getValueOrZero(itemLaudoVO.asBigDecimal("RESULTADO"));
                BigDecimal minimo = caracteristicaClassificacaoVO.asBigDecimal("MINIMO");
                BigDecimal maximo = caracteristicaClassificacaoVO.asBigDecimal("MAXIMO");

                // Values are compared after intValue truncation, so RESULTADO 4.9 against MINIMO 5
                // fails (4 < 5), while 10.7 against MAXIMO 10 passes (10 > 10 is false). A null
                // bound skips that side, and a report with no items stays negative.
                if ((minimo != null && resultado.intValue() < minimo.intValue()) || (maximo != null && resultado.intValue() > maximo.intValue())) {
                    positivo = false;
                    break;
                } else {
                    positivo = true;
                }
            }
        } else {
            // Valida a liberação solicitada
            validarLiberacao(cabLaudoVO.asBigDecimal("CODPROD"), liberacaoVO);
            positivo = true;
        }
        // The header is written only when it turns positive and was not already approved.
        if (positivo && !cabLaudoVO.asBoolean("APROVADO")) {
            cabLaudoVO.setProperty("APROVADO", "S");
            laudoEntity.setValueObject((EntityVO) cabLaudoVO);
        }
        return positivo;
    }
	
    /**
     * Returns true only if every item of the note has at least one report with status L or E. The
     * LEFT JOIN keeps items without a report, giving them a NULL NUCLL. getInt reads that NULL as
     * 0, which makes the result false. A note with no items also yields false, because the loop
     * never runs.
     */
    private boolean isLaudosSaidaPositivos(DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception {
        StringBuffer query = new StringBuffer();
        query.append("SELECT ");
        query.append("  ITE.CODPROD ");
        query.append("  ,ITE.SEQUENCIA ");
        query.append("  ,MAX(CLL.NUCLL) AS NUCLL ");
        query.append("FROM TGFITE ITE ");
        query.append("  LEFT JOIN TGACLL CLL ON (CLL.NUNOTA = ITE.NUNOTA AND CLL.SEQUENCIA = ITE.SEQUENCIA AND CLL.STATUS IN ('L', 'E')) ");
        query.append("WHERE ");
        query.append("  ITE.NUNOTA = ? ");
        query.append("GROUP BY ");
        query.append("  ITE.CODPROD ");
        query.append(" ,ITE.SEQUENCIA ");
        query.append("ORDER BY NUCLL DESC ");
        
        JdbcWrapper jdbcWrapper = null;        
        try {
        	jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
        	NativeSql queProdutos = new NativeSql(jdbcWrapper);
            queProdutos.addParameter(cabVO.getProperty("NUNOTA"));
            ResultSet rset = queProdutos.executeQuery(query);
            boolean positivo = false;

			while (rset.next()) {				
				//se encontrou itens da nota sem laudo registrado, não terá NUCLL
				positivo = rset.getInt("NUCLL") != 0;
				if (!positivo)
					break;
			}
			
			return positivo;
        } finally {
        	if (jdbcWrapper != null) {
        		// The wrapper session is closed in finally, so it is released even when the query
        		// throws.
        		jdbcWrapper.closeSession();				
			}			
		}
    }

	private void validarLaudo(ContextoRegra ctx) throws Exception {
		// Não entra na validação.
		boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);
		boolean ehNotaComplemento = JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.complemento", false);
		// Confirming a complement note skips every check below.
		if (confirmando && ehNotaComplemento) {
			return;
		}
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
		EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");
		// Fills the detached header VO through the CabecalhoNota DAO before its TipoOperacao
		// reference is read.
		dao.populateDeattachedValueObject(cabVO, null, true);

		DynamicVO tipoOperacaoVO = cabVO.asDymamicVO("TipoOperacao");
		if (tipoOperacaoVO.asBoolean("EXIGELAUDO")) {
			// When the operation type requires a report, only TIPMOV P or V is accepted; any other
			// movement type throws.
			boolean laudoSaida = "P".equals(cabVO.asString("TIPMOV")) || "V".equals(cabVO.asString("TIPMOV"));
			if (!laudoSaida) {
				throw new IllegalStateException("Não é possível utilizar Top que \"Exigir Laudo de análise\".");
			}

			// Release handling happens only during confirmation. If all items have reports, any
			// event-45 request for this note is deleted. Otherwise a request is raised with limit
			// zero and VLRNOTA as both current and total value, on behalf of the logged-in user.
			if (confirmando) {
				if (isLaudosSaidaPositivos(cabVO, dwfEntityFacade)) {
					LiberacaoAlcadaHelper.apagaSolicitacoEvento(45, (BigDecimal) cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
				} else {
					LiberacaoSolicitada ls = new LiberacaoSolicitada((BigDecimal) cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 45, BigDecimalUtil.ZERO_VALUE);
					ls.setVlrLimite(BigDecimalUtil.ZERO_VALUE);
					ls.setVlrAtual(cabVO.asBigDecimal("VLRNOTA"));
					ls.setVlrTotal(cabVO.asBigDecimal("VLRNOTA"));
					ls.setSolicitante(AuthenticationInfo.getCurrent().getUserID());
					LiberacaoAlcadaHelper.processarLiberacao(ls);
					// If processing leaves the request not pending, the event-45 request is
					// deleted as well, so no stale request remains.
					if (!ls.isPendente()) {
						LiberacaoAlcadaHelper.apagaSolicitacoEvento(45, (BigDecimal) cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
					}
				}
			}
		}

	}
 
	/**
	 * A release with no DHLIB is still pending and throws. A release marked REPROVADO passes
	 * without further checks. An approved release must cover the current value: VLRLIBERADO 80
	 * against VLRATUAL 100 throws.
	 */
	private void validarLiberacao(BigDecimal codProd, DynamicVO liberacaoVO) throws Exception {
        if (liberacaoVO.getProperty("DHLIB") == null) {
            throw new IllegalStateException("Existe liberação de laudo pendente.");
        } else if (!liberacaoVO.asBoolean("REPROVADO")) {
            if (liberacaoVO.asDouble("VLRLIBERADO") < liberacaoVO.asDouble("VLRATUAL")) {
                throw new IllegalStateException("Produto " + codProd + " está com uma liberação insuficiente.");
            }
        }
	}

	/**
	 * Runs only for TIPMOV C, P or V with GERAAMOSTRALAUDO = "S" on the operation type, and only
	 * when both the sample-control and lot-status parameters are on. For each row of
	 * queItensAmostra, it evaluates the sample formula and inserts a RegistroAmostras row.
	 */
	public void gerarAmostrasLaudo(ContextoRegra ctx) throws Exception {
	    DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
        DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
        
        boolean laudoSaida = "P".equals(cabVO.asString("TIPMOV")) || "V".equals(cabVO.asString("TIPMOV"));
        if (("C".equals(cabVO.asString("TIPMOV")) || laudoSaida ) && ("S".equals(topVO.asString("GERAAMOSTRALAUDO")))) {
        	// The movement date is DTENTSAI, or DTNEG when DTENTSAI is null.
        	Timestamp DtMov =  cabVO.asTimestamp("DTENTSAI") != null ? cabVO.asTimestamp("DTENTSAI") : cabVO.asTimestamp("DTNEG");
        	if ((MGECoreParameter.getParameterAsBoolean("mge.prod.controla.laudo.amostra")) && (MGECoreParameter.getParameterAsBoolean("com.usa.status.lote"))) {
	        	 EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();	
			 	JdbcWrapper jdbc = null;
			 	jdbc = dwfEntityFacade.getJdbcWrapper();
				jdbc.openSession(); 
				NativeSql buscaItensAmostra = null;
			 	try {
			 		NativeSql queItensAmostra = new NativeSql(jdbc, CACHelper.class, "queItensAmostra.sql");
					queItensAmostra.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));
					
					// For output notes, this existence check skips items that already have a
					// sample row for the same note, sequence, product and lot. The statement is
					// reused across iterations.
					if (laudoSaida) {
						buscaItensAmostra = new NativeSql(jdbc);
						buscaItensAmostra.appendSql("SELECT 1 ");
						buscaItensAmostra.appendSql("FROM TGFRAM RAM ");
						buscaItensAmostra.appendSql("WHERE RAM.NUNOTA = :NUNOTA ");
						buscaItensAmostra.appendSql("AND RAM.SEQUENCIA = :SEQUENCIA ");
						buscaItensAmostra.appendSql("AND RAM.CODPROD = :CODPROD ");
						buscaItensAmostra.appendSql("AND RAM.CONTROLE = :CONTROLE ");
						buscaItensAmostra.setReuseStatements(true);
					}
					
					ResultSet rsItensAmostra = queItensAmostra.executeQuery();
					try {
						AvaliadorFormula avaliador = new AvaliadorFormula();
						
						while (rsItensAmostra.next()) {
							if (buscaItensAmostra != null) {
								buscaItensAmostra.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));
								buscaItensAmostra.setNamedParameter("SEQUENCIA", rsItensAmostra.getBigDecimal("SEQUENCIA"));
								buscaItensAmostra.setNamedParameter("CODPROD", rsItensAmostra.getBigDecimal("CODPROD"));
								buscaItensAmostra.setNamedParameter("CONTROLE", rsItensAmostra.getString("CONTROLE"));
								
								ResultSet rsbuscaItensAmostra = buscaItensAmostra.executeQuery();
								if (rsbuscaItensAmostra.next()) {
									// An existing sample row means this item is skipped.
									continue;
								} else {
									// fecha sem condicao se não houver erro
									rsbuscaItensAmostra.close();
								}
							}
							
							// Sem fórmula cadastrada para o tipo de amostra, informa o usuário
							if (StringUtils.isEmpty(rsItensAmostra.getString("FORMULA"))) {
								String msg = String.format("Faz-se necessário cadastrar uma fórmula para o tipo de amostra %s do produto [%s - %s].", rsItensAmostra.getString("CODTIPAMOSTRA"), rsItensAmostra.getString("CODPROD"),  rsItensAmostra.getString("DESCRPROD").trim());
								throw new Exception(msg);
							}
							
							DynamicVO itemNotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] { cabVO.asBigDecimalOrZero("NUNOTA"), rsItensAmostra.getBigDecimal("SEQUENCIA") });
							
							EntityDAO cabNotaDAO = dwfEntityFacade.getDAOInstance("CabecalhoNota");
							EntityDAO itemNotaDAO = dwfEntityFacade.getDAOInstance("ItemNota");
							
							// Functions are registered and "Cabecalho"/"Itens" are bound to the
							// header and the current item on each iteration, so the formula sees
							// the item of the current row.
							avaliador.registryAllStaticFunctions();
							avaliador.registryAllInstanceFunctions();
							
							avaliador.registryType("Itens", itemNotaDAO);
							avaliador.registryType("Cabecalho", cabNotaDAO);
							avaliador.instantiateType("Cabecalho", cabNotaDAO, cabVO);
							avaliador.instantiateType("Itens", itemNotaDAO, itemNotaVO);
							
							BigDecimal QtdVolAmostra = BigDecimalUtil.valueOf(avaliador.avalia(rsItensAmostra.getString("FORMULA").toUpperCase()).toString());
							// The evaluated volume is rounded up to a whole number, so 2.3 becomes
							// 3.
							QtdVolAmostra = new BigDecimal(Math.ceil(QtdVolAmostra.doubleValue()));
							
							Timestamp dtFab = null;
							Timestamp dtVal = null;
							NativeSql queValFabValEst = new NativeSql(jdbc, CACHelper.class, "queValFabValEst.sql");
							queValFabValEst.setNamedParameter("CODPROD", rsItensAmostra.getBigDecimal("CODPROD"));
							queValFabValEst.setNamedParameter("CODEMP", cabVO.asBigDecimal("CODEMP"));
							queValFabValEst.setNamedParameter("CODLOCAL", itemNotaVO.asBigDecimal("CODLOCALORIG"));
							queValFabValEst.setNamedParameter("CONTROLE", itemNotaVO.asString("CONTROLE"));
							
							ResultSet rsValFabValEst = queValFabValEst.executeQuery();
							// Manufacture and validity dates come from the lot stock query when a
							// row exists there.
							if (rsValFabValEst.next()) {
								dtFab = rsValFabValEst.getTimestamp("DTFABRICACAO");
								dtVal = rsValFabValEst.getTimestamp("DTVAL");
							}
							
							if (dtFab == null) {
								dtFab = cabVO.asTimestamp("DTNEG");
							}
							
							// Validity falls back to DTNEG plus PRAZOVAL days; a PRAZOVAL of 30
							// gives DTNEG plus 30 days.
							if (dtVal == null) {
								Calendar dt = Calendar.getInstance();
								dt.setTimeInMillis(cabVO.asTimestamp("DTNEG").getTime());
								dt.add(Calendar.DAY_OF_MONTH, rsItensAmostra.getInt("PRAZOVAL"));				        
								dtVal = new Timestamp(dt.getTimeInMillis());
							}
							
							DynamicVO registroAmostraVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("RegistroAmostras");
							registroAmostraVO.setProperty("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));
							registroAmostraVO.setProperty("SEQUENCIA", rsItensAmostra.getBigDecimal("SEQUENCIA"));
							registroAmostraVO.setProperty("CODPROD", rsItensAmostra.getBigDecimal("CODPROD"));
							registroAmostraVO.setProperty("CONTROLE", rsItensAmostra.getString("CONTROLE"));
							registroAmostraVO.setProperty("STATUS", STATUS_PENDENTE);
							registroAmostraVO.setProperty("DTMOV", DtMov);
							// QTDTOTVOL is the item volume from the query, and QTDAMOSTRA is the
							// per-sample quantity QTDPORAMOSTRA.
							registroAmostraVO.setProperty("QTDTOTVOL", rsItensAmostra.getBigDecimal("QTDVOL"));
							registroAmostraVO.setProperty("CODTIPAMOSTRA", rsItensAmostra.getBigDecimal("CODTIPAMOSTRA"));
							registroAmostraVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
							registroAmostraVO.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
							registroAmostraVO.setProperty("QTDVOLAMOSTRA", QtdVolAmostra);
							registroAmostraVO.setProperty("QTDAMOSTRA", rsItensAmostra.getBigDecimal("QTDPORAMOSTRA"));
							registroAmostraVO.setProperty("DTFABRICACAO", dtFab);
							registroAmostraVO.setProperty("DTVALIDADE", dtVal);
							dwfEntityFacade.createEntity("RegistroAmostras", (EntityVO) registroAmostraVO);
						}
					} finally {
						// The outer result set is closed even when a formula is missing or an
						// insert fails.
						JdbcUtils.closeResultSet(rsItensAmostra);
					}
					
				} finally {
					// Releases the existence-check statement (which may be null) and closes the
					// session opened above.
					NativeSql.releaseResources(buscaItensAmostra);
					JdbcWrapper.closeSession(jdbc);
				}
	        }
        }
        
	}
        
}
