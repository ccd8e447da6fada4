/*
 * Business rule for note headers that, before insert and update, checks whether the operation type
 * demands an analysis report and, while a note is being confirmed, either clears or raises an
 * approval request depending on whether every item has a report with status L or E. On update
 * during confirmation it also creates pending sample records for the items returned by the sample
 * query, sizing each sample with a formula evaluated against the header and the item. The
 * confirmation and complement-note flags come from JapeSession properties, both defaulting to
 * false. isLaudoPositivo and validarLiberacao judge a single report, either from its item results
 * against classification limits or from an existing limit release.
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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

/**
 * Esta regra tem como objetivo possibilitar a análise da aprovação dos laudos.
 * Para isso, irá avaliar se o resultado do Laudo satisfaz a regra de negócio informada.
 */
public class Laudo extends RegraAdapter {

	/**
	 * Status written to every sample record created by gerarAmostrasLaudo.
	 */
	private String STATUS_PENDENTE = "P";

	@Override
	public void beforeInsert(ContextoRegra ctx) throws Exception {
		// Runs the same checks as on update, but sample generation is never attempted on insert.
		validarLaudo(ctx);
	}

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		validarLaudo(ctx);
		
		// validarLaudo runs first, so a failed check throws before any sample record is created.
		if(JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false)) {
			gerarAmostrasLaudo(ctx);
		}
	}

	/**
	 * Decides whether one report passes and, if so, marks its header APROVADO. It checks either an
	 * existing limit release or, when none exists, every item result.
	 */
	private boolean isLaudoPositivo(BigDecimal nuCll, EntityFacade dwfEntityFacade) throws Exception {
		boolean positivo = false;
		PersistentLocalEntity cabLaudo = null;
		
		try {
			cabLaudo = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoLaudo", new Object[]{nuCll});
		} catch (FinderException e) {
			// A missing report header is turned into the registered error CORE_E04050 rather than
			// a FinderException.
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04050", new IllegalStateException("Laudo não encontrado."));
		}
		
		DynamicVO cabLaudoVO = (DynamicVO)cabLaudo.getValueObject();
		DynamicVO liberacaoVO = null;
		
		try {
			// Looks up a limit release keyed by note, table TGFITE, code 38, item sequence and two
			// zeros. When none is found, liberacaoVO stays null and the item-by-item check is used
			// instead.
			liberacaoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("LiberacaoLimite", new Object[]{cabLaudoVO.getProperty("NUNOTA"), "TGFITE", BigDecimal.valueOf(38), cabLaudoVO.getProperty("SEQUENCIA"), BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE});
		} catch (FinderException ignored) {}
		
		if (liberacaoVO == null) {
			// With no items the loop never runs and positivo stays false, so an empty report does
			// not pass.
			Collection itensLaudo = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemLaudo", "this.NUCLL = ?", new Object[]{nuCll}));
			Iterator ite = itensLaudo.iterator();
			DynamicVO itemLaudoVO;
			DynamicVO caracteristicaClassificacaoVO;
			while (ite.hasNext()) {
				itemLaudoVO = (DynamicVO)ite.next();
				caracteristicaClassificacaoVO = null;
				try {
					caracteristicaClassificacaoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CaracteristicaClassificacao",
						new Object[] {itemLaudoVO.getProperty("CODCLT"),
							          itemLaudoVO.getProperty("CODCLC")});
				} catch (FinderException e) {
					// An item whose classification characteristic cannot be found fails the whole
					// report.
					positivo = false;
					break;
				}

				BigDecimal resultado = BigDecimalUtil.getValueOrZero(itemLaudoVO.asBigDecimal("RESULTADO"));
				BigDecimal minimo = caracteristicaClassificacaoVO.asBigDecimal("MINIMO");
				BigDecimal maximo = caracteristicaClassificacaoVO.asBigDecimal("MAXIMO");
				
				// Compares only integer parts, and a null limit is not checked. For example,
				// resultado 10.7 against maximo 10 gives 10 > 10, which is false, so it passes. A
				// null RESULTADO counts as zero.
				if ((minimo != null && resultado.intValue() < minimo.intValue()) || (maximo != null && resultado.intValue() > maximo.intValue())) {
					positivo = false;
					break;
				}
				
				positivo = true;
			}
		} else {
			// With a release present, items are not inspected: validarLiberacao either throws or
			// the report counts as positive.
			this.validarLiberacao((BigDecimal)cabLaudoVO.asBigDecimal("CODPROD"), liberacaoVO);
			positivo = true;
		}
		
		// Writes back only when APROVADO actually changes from false to "S".
		if (positivo && !((Boolean)cabLaudoVO.asBoolean("APROVADO")).booleanValue()) {
			cabLaudoVO.setProperty("APROVADO", "S");
			cabLaudo.setValueObject((EntityVO)cabLaudoVO);
		}
		
		return positivo;
	}

	/**
	 * Returns true only if every item of the note has at least one report with status L or E. The
	 * per-item maximum NUCLL is used as the marker.
	 */
	private boolean isLaudosSaidaPositivos(DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception {
		StringBuffer query = new StringBuffer();
		query.append("SELECT ");
		query.append("  ITE.CODPROD ");
		query.append("  ,ITE.SEQUENCIA ");
		query.append("  ,MAX(CLL.NUCLL) AS NUCLL ");
		query.append("FROM TGFITE ITE ");
		// The left join keeps items that have no matching report, giving them a null NUCLL.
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
				// getInt returns 0 for SQL NULL, so one item without a report ends the loop with
				// false. For example, rows with NUCLL 12 and null give false. A note with no items
				// also returns false.
				positivo = rset.getInt("NUCLL") != 0;
				if(!positivo) {
					break;
				}
			}
			
			return positivo;
		} finally {
			if(jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}		
	}
	
	/**
	 * Enforces the operation type's report requirement and, during confirmation, manages the
	 * release request whose code is 45 on TGFCAB.
	 */
	private void validarLaudo(ContextoRegra ctx) throws Exception {
		boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);
		boolean ehNotaComplemento = JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.complemento", false);
		
		// Complement notes are exempt while being confirmed.
		if (confirmando && ehNotaComplemento) {
			return;
		}

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
		EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");
		
		
		// A transient header is filled in from the DAO first, so that the TipoOperacao relation
		// and TIPMOV can be read.
		if ((Boolean)cabVO.getProperty("_$transient_vo_")) {
			dao.populateDeattachedValueObject(cabVO, null, true);
		}
		
		DynamicVO tipoOperacaoVO = cabVO.asDymamicVO("TipoOperacao");
		if(tipoOperacaoVO.asBoolean("EXIGELAUDO")) {
			// P and V are always accepted. C is accepted only when the purchase parameter is on,
			// and any other TIPMOV throws CORE_E04051.
			boolean laudoSaida = "P".equals(cabVO.asString("TIPMOV")) || "V".equals(cabVO.asString("TIPMOV"));
			boolean laudoEntrada = MGECoreParameter.getParameterAsBoolean("mgecom.permite.nota.compra.exigindo.laudo");
			
			if (laudoSaida || ("C".equals(cabVO.asString("TIPMOV")) && laudoEntrada)) {
				// Outside confirmation, an accepted movement type passes with no further checks.
				if(confirmando) {
					if(this.isLaudosSaidaPositivos(cabVO, dwfEntityFacade)) {
						LiberacaoAlcadaHelper.apagaSolicitacoEvento(45, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
					} else {
						// Raises a request with limit zero and both current and total values set
						// to VLRNOTA, requested by the logged-in user.
						LiberacaoSolicitada ls = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 45, BigDecimalUtil.ZERO_VALUE);
						ls.setVlrLimite(BigDecimalUtil.ZERO_VALUE);
						ls.setVlrAtual(cabVO.asBigDecimal("VLRNOTA"));
						ls.setVlrTotal(cabVO.asBigDecimal("VLRNOTA"));
						ls.setSolicitante(AuthenticationInfo.getCurrent().getUserID());
						
						LiberacaoAlcadaHelper.processarLiberacao(ls);
						// If processing leaves the request not pending, any request for code 45 on
						// this header is removed, just as in the positive case.
						if (!ls.isPendente()) {
							LiberacaoAlcadaHelper.apagaSolicitacoEvento(45, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
						}
					}
				}
				
			} else {
				// Reached when the operation type demands a report for a movement type not
				// accepted above, for example TIPMOV C with the purchase parameter off.
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04051", new IllegalStateException("Não é possível utilizar Top que \"Exigir Laudo de análise\"."));
			}
		}
	}
	
	private void validarLiberacao(BigDecimal codProd, DynamicVO liberacaoVO) throws Exception {
		// A release without DHLIB throws. A reproved release passes. Otherwise VLRLIBERADO must
		// reach VLRATUAL, so 80 against 100 throws CORE_E04053.
		if (liberacaoVO.getProperty("DHLIB") == null) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04052", new IllegalStateException("Existe liberação de laudo pendente."));
		} else if (!liberacaoVO.asBoolean("REPROVADO") && liberacaoVO.asDouble("VLRLIBERADO") < liberacaoVO.asDouble("VLRATUAL")) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04053", new IllegalStateException("Produto " + codProd + " está com uma liberação insuficiente."));
		}
	}
	
	/**
	 * Creates one pending RegistroAmostras per item returned by queItensAmostra.sql. It requires
	 * C, P or V, GERAAMOSTRALAUDO "S" on the operation type, and both sample and lot-status
	 * parameters on.
	 */
	public void gerarAmostrasLaudo(ContextoRegra ctx) throws Exception {
		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		boolean laudoSaida = "P".equals(cabVO.asString("TIPMOV")) || "V".equals(cabVO.asString("TIPMOV"));
		if (("C".equals(cabVO.asString("TIPMOV")) || laudoSaida) && "S".equals(topVO.asString("GERAAMOSTRALAUDO"))) {
			// DTENTSAI is used as the movement date when set, otherwise DTNEG.
			Timestamp DtMov = (cabVO.asTimestamp("DTENTSAI") != null) ? cabVO.asTimestamp("DTENTSAI") : cabVO.asTimestamp("DTNEG");
			if (MGECoreParameter.getParameterAsBoolean("mge.prod.controla.laudo.amostra") && MGECoreParameter.getParameterAsBoolean("com.usa.status.lote")) {
				JdbcWrapper jdbc = null;
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfEntityFacade.getJdbcWrapper();
				// The session opened here is closed in the outer finally, together with the
				// duplicate-check statement.
				jdbc.openSession();
				NativeSql buscaItensAmostra = null;
				try {
					final NativeSql queItensAmostra = new NativeSql(jdbc, CACHelper.class, "queItensAmostra.sql");
					queItensAmostra.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));
                    boolean laudoEntrada = MGECoreParameter.getParameterAsBoolean("mgecom.permite.nota.compra.exigindo.laudo");
                    // && binds tighter than ||, so this reads as sale, or purchase with the
                    // parameter on. When false, buscaItensAmostra stays null and items are not
                    // checked for existing samples.
                    if(laudoSaida || "C".equals(cabVO.asString("TIPMOV")) && laudoEntrada) {
					// Consulta usada para ignorar itens que já possuem registro de amostra
					buscaItensAmostra = new NativeSql(jdbc);
					buscaItensAmostra.appendSql("SELECT 1 ");
					buscaItensAmostra.appendSql("FROM TGFRAM RAM ");
					buscaItensAmostra.appendSql("WHERE RAM.NUNOTA = :NUNOTA ");
					buscaItensAmostra.appendSql("AND RAM.SEQUENCIA = :SEQUENCIA ");
					buscaItensAmostra.appendSql("AND RAM.CODPROD = :CODPROD ");
					buscaItensAmostra.appendSql("AND RAM.CONTROLE = :CONTROLE ");
					// The statement runs once per item with new parameters, so reusing it avoids
					// preparing it again each time.
					buscaItensAmostra.setReuseStatements(true);
                    }
					
					ResultSet rsItensAmostra = queItensAmostra.executeQuery();
					try {
						AvaliadorFormula avaliador = new AvaliadorFormula();
						while (rsItensAmostra.next()) {
							if(buscaItensAmostra != null) {
							buscaItensAmostra.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));
							buscaItensAmostra.setNamedParameter("SEQUENCIA", rsItensAmostra.getBigDecimal("SEQUENCIA"));
							buscaItensAmostra.setNamedParameter("CODPROD", rsItensAmostra.getBigDecimal("CODPROD"));
							buscaItensAmostra.setNamedParameter("CONTROLE", rsItensAmostra.getString("CONTROLE"));
							ResultSet rsbuscaItensAmostra = buscaItensAmostra.executeQuery();
								// An item that already has a sample record for the same sequence,
								// product and CONTROLE is skipped, so repeated confirmation does
								// not duplicate samples.
								if(rsbuscaItensAmostra.next()) {
									continue;
								}else
                                    rsbuscaItensAmostra.close();
                        }
                            // An item without a formula aborts generation with CORE_E04054. The
                            // message depends on whether a sample type was found at all.
                            if(StringUtils.isEmpty(rsItensAmostra.getString("FORMULA"))) {
								BigDecimal codTipAmostra = rsItensAmostra.getBigDecimal("CODTIPAMOSTRA");
								String msg = null;
								if(codTipAmostra == null) {
									msg = String.format("Não foi localizado tipo de amostra para o produto %s - %s que usa Status de Lote.", rsItensAmostra.getString("CODPROD"), rsItensAmostra.getString("DESCRPROD").trim());
								}else {
									msg = String.format("Faz-se necessário cadastrar uma fórmula para o tipo de amostra %s do produto [%s - %s].", codTipAmostra, rsItensAmostra.getString("CODPROD"), rsItensAmostra.getString("DESCRPROD").trim());
								}
                                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04054", new Exception(msg));
							}
							DynamicVO itemNotaVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] {
								cabVO.asBigDecimalOrZero("NUNOTA"),
								rsItensAmostra.getBigDecimal("SEQUENCIA")
							});
							EntityDAO cabNotaDAO = dwfEntityFacade.getDAOInstance("CabecalhoNota");
							EntityDAO itemNotaDAO = dwfEntityFacade.getDAOInstance("ItemNota");
							// Functions and types are registered again for each item, and
							// Cabecalho and Itens are bound to the current header and to this item
							// before the formula is evaluated.
							avaliador.registryAllStaticFunctions();
							avaliador.registryAllInstanceFunctions();
							avaliador.registryType("Itens", itemNotaDAO);
							avaliador.registryType("Cabecalho", cabNotaDAO);
							avaliador.instantiateType("Cabecalho", cabNotaDAO, cabVO);
							avaliador.instantiateType("Itens", itemNotaDAO, itemNotaVO);
							BigDecimal QtdVolAmostra = BigDecimalUtil.valueOf(avaliador.avalia(rsItensAmostra.getString("FORMULA").toUpperCase()).toString());
							// Rounds the evaluated volume up to a whole number, so 2.1 becomes 3
							// while 4 stays 4.
							QtdVolAmostra = new BigDecimal(Math.ceil(QtdVolAmostra.doubleValue()));
							Timestamp dtFab = null;
							Timestamp dtVal = null;
							NativeSql queValFabValEst = new NativeSql(jdbc, CACHelper.class, "queValFabValEst.sql");
							queValFabValEst.setNamedParameter("CODPROD", rsItensAmostra.getBigDecimal("CODPROD"));
							queValFabValEst.setNamedParameter("CODEMP", cabVO.asBigDecimal("CODEMP"));
							queValFabValEst.setNamedParameter("CODLOCAL", itemNotaVO.asBigDecimal("CODLOCALORIG"));
							queValFabValEst.setNamedParameter("CONTROLE", itemNotaVO.asString("CONTROLE"));
							ResultSet rsValFabValEst = queValFabValEst.executeQuery();
							// Only the first row supplies the fabrication and validity dates.
							// Either date may still be null and fall back below.
							if(rsValFabValEst.next()) {
								dtFab = rsValFabValEst.getTimestamp("DTFABRICACAO");
								dtVal = rsValFabValEst.getTimestamp("DTVAL");
							}
							if(dtFab == null) {
								dtFab = cabVO.asTimestamp("DTNEG");
							}
							// Validity defaults to DTNEG plus PRAZOVAL calendar days at the same
							// time of day, so PRAZOVAL 30 gives 30 days after DTNEG. A null
							// PRAZOVAL reads as 0 and yields DTNEG itself.
							if(dtVal == null) {
								Calendar dt = Calendar.getInstance();
								dt.setTimeInMillis(cabVO.asTimestamp("DTNEG").getTime());
								dt.add(Calendar.DATE, rsItensAmostra.getInt("PRAZOVAL"));
								dtVal = new Timestamp(dt.getTimeInMillis());
							}
							
							// Starts from the entity's default values, then fills in the note,
							// item, lot and computed quantities before persisting.
							DynamicVO registroAmostraVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("RegistroAmostras");
							registroAmostraVO.setProperty("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));
							registroAmostraVO.setProperty("SEQUENCIA", rsItensAmostra.getBigDecimal("SEQUENCIA"));
							registroAmostraVO.setProperty("CODPROD", rsItensAmostra.getBigDecimal("CODPROD"));
							registroAmostraVO.setProperty("CONTROLE", rsItensAmostra.getString("CONTROLE"));
							registroAmostraVO.setProperty("STATUS", this.STATUS_PENDENTE);
							registroAmostraVO.setProperty("DTMOV", DtMov);
							registroAmostraVO.setProperty("QTDTOTVOL", rsItensAmostra.getBigDecimal("QTDVOL"));
							registroAmostraVO.setProperty("CODTIPAMOSTRA", rsItensAmostra.getBigDecimal("CODTIPAMOSTRA"));
							registroAmostraVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
							registroAmostraVO.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
							registroAmostraVO.setProperty("QTDVOLAMOSTRA", QtdVolAmostra);
							registroAmostraVO.setProperty("QTDAMOSTRA", rsItensAmostra.getBigDecimal("QTDPORAMOSTRA"));
							registroAmostraVO.setProperty("DTFABRICACAO", dtFab);
							registroAmostraVO.setProperty("DTVALIDADE", dtVal);
							dwfEntityFacade.createEntity("RegistroAmostras", (EntityVO)registroAmostraVO);
						}
					} finally {
						// Closes the item cursor even when formula evaluation or entity creation
						// throws.
						JdbcUtils.closeResultSet(rsItensAmostra);
					}
				} finally {
					NativeSql.releaseResources(buscaItensAmostra);
					JdbcWrapper.closeSession(jdbc);
				}
			}
		}
	}

}
