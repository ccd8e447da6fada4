/*
 * Validates a sale-day window and its due-day base before each insert or update, rejecting bad
 * data with a registered BusinessException. Both hooks call one method and pass an update flag,
 * which relaxes the cash-sale check and keeps the record itself out of the duplicate search. The
 * checks run in a fixed order: field ranges, then day ordering, then a lookup of the sale type,
 * then a query over stored windows of the same sale type, so the first rule that fails decides the
 * message.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.BusinessException;

import java.sql.ResultSet;

public class BasesVencimentoListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		validaBaseVencimento((DynamicVO) event.getVo(), false);
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		validaBaseVencimento((DynamicVO) event.getVo(), true);
	}

	/**
	 * update is true only when called from beforeUpdate; it skips the subtype block below and adds
	 * the SEQUENCIA exclusion to the query.
	 */
	private void validaBaseVencimento(DynamicVO vo, boolean update) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		int diaInicialVenda = vo.asInt("DIAINICIALVENDA");
		int diaFinalVenda = vo.asInt("DIAFINALVENDA");
		int diaBaseVencimento = vo.asInt("DIABASEVENCIMENTO");

		if (diaInicialVenda < 1 || diaInicialVenda > 31) {
			throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E05453",
					new BusinessException("Informe uma dia inicial de venda entre 1 e 31."));
		}

		if (diaFinalVenda < 1 || diaFinalVenda > 31) {
			throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E05454",
					new BusinessException("Informe um dia final de venda entre 1 e 31."));
		}

		if (diaBaseVencimento < 1 || diaBaseVencimento > 31) {			
			throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E05455",
					new BusinessException("Informe um dia de vencimento entre 1 e 31."));
		}

		// Equal days pass, so a single-day window such as 10 to 10 is allowed.
		if (diaFinalVenda < diaInicialVenda) {			
			throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E05456",
					new BusinessException("O dia inicial deve ser anterior ao dia final da venda."));
		}
		
		// When BASEMESVENCIMENTO is 0, the due day may not come before the last sale day: a final
		// day of 20 with a due day of 15 fails, and a due day of 20 passes.
		if (vo.asInt("BASEMESVENCIMENTO") == 0 && diaBaseVencimento < diaFinalVenda) {			
			throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E05457",
					new BusinessException("Para vencimentos dentro do próprio mês o dia de vencimento deve ser posterior ao dia final de venda."));
		}
		
		// Reads SUBTIPOVENDA from the TGFTPV row with the latest DHALTER for this CODTIPVENDA, so
		// only the newest row for the sale type counts.
		String subtipvenda = (String) NativeSql.getColumnValue("SUBTIPOVENDA", "TGFTPV TPV", 
				"TPV.CODTIPVENDA = ? AND TPV.DHALTER = (SELECT MAX(DHALTER) FROM TGFTPV T WHERE T.CODTIPVENDA = TPV.CODTIPVENDA)",
				new Object[] {vo.asInt("CODTIPVENDA")});
		
		if (!update && "1".equals(subtipvenda)) {			
			throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E05458",
					new BusinessException("Não é possível incluir \"Base para vencimento\" em um tipo de negociação \"A vista\"."));			
		}
		
		// The session is opened from the facade here and closed in the finally block, even when
		// the duplicate check throws.
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT * ");
			sql.appendSql(" FROM TGFBPV ");
			sql.appendSql(" WHERE ");
			sql.appendSql(" CODTIPVENDA = :CODTIPVENDA ");
			// On update, the row being saved is left out by its SEQUENCIA, so it is not matched
			// against itself.
			if (update) {
				sql.appendSql(" AND SEQUENCIA <> :SEQUENCIA ");
				sql.setNamedParameter("SEQUENCIA", vo.asInt("SEQUENCIA"));
			}
			// Both bounds are bound to the new initial day, so any stored window of the same sale
			// type that contains that day matches: for example 1 to 15 for an initial day of 10.
			sql.appendSql(" AND DIAINICIALVENDA <= :DIAINI ");
			sql.appendSql(" AND DIAFINALVENDA >= :DIAFIN ");
			sql.setNamedParameter("CODTIPVENDA", vo.asInt("CODTIPVENDA"));
			sql.setNamedParameter("DIAINI", vo.asInt("DIAINICIALVENDA"));
			sql.setNamedParameter("DIAFIN", vo.asInt("DIAINICIALVENDA"));
            ResultSet rs = sql.executeQuery();
            // One matching row is enough to reject the save.
            if (rs.next()) {
            	throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E05459",
    					new BusinessException("A data inicial já está em um intervalo cadastrado."));
            }			
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}		
	}

}
