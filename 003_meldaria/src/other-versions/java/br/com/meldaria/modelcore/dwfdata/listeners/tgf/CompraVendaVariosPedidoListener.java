/*
 * Keeps rows that link a note item (NUNOTA, SEQUENCIA) to an origin item (NUNOTAORIG,
 * SEQUENCIAORIG) copied onto other items of the same note. It runs before an insert, or before an
 * update that changes NROREGEXPORT, NROMEMORANDO or NROATOCONCDRAW, and only when the session
 * ReplicarInfo value is "S" and the mgecom.insert.tag.detexport.xml.nfe parameter is on. The note
 * header's TIPMOV picks the origin movement type and CFOP for the candidate-item query. Each
 * candidate that matches an origin item becomes a cloned link row. Before each of its own writes
 * the listener raises the retornobefore session flag, and both hooks return at once while that
 * flag is set.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

public class CompraVendaVariosPedidoListener extends PersistenceEventAdapter {
	/**
	 * Shared by the private helpers and reassigned on every call of verificaDocRelacionados, so
	 * the replication helpers only work after that method has run.
	 */
	private EntityFacade dwfFacade;
	private static final String COMPRA = "C";
	private static final String VENDA = "V";
	/**
	 * Bound as the CFOP parameter: 7501 when the header is a sale and 3503 otherwise. For headers
	 * that are not sales, 7501 is also bound as CFOP_VENDA in the related-items query.
	 */
	private static final String CFOP_VENDA = "7501";
	private static final String CFOP_DEV_VENDA = "3503";

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		// replicarInfoNosOutrosItens sets this to true before it creates or updates link rows, so
		// any event those writes raise in this listener returns here instead of replicating again.
		if(JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.centralnota.relprodorig.retornobefore",false))
			return;
		DynamicVO varVO = (DynamicVO) event.getVo();
		/*
		Quando a alteração for feita na essência informar a informação na relação de relacionas
		 */
		
		boolean campoModificado= event.getModifingFields().isModifingAny( "NROREGEXPORT,NROMEMORANDO,NROATOCONCDRAW");
		// On update, only these three export fields start replication, and passing true also makes
		// the helper copy their new values to sibling links.
		if (campoModificado) {
			verificaDocRelacionados(varVO, campoModificado);
		}

	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		if(JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.centralnota.relprodorig.retornobefore",false))
			return;
		DynamicVO varVO = (DynamicVO) event.getVo();
		// Inserts replicate whenever the feature is enabled, but they pass false, so no sibling
		// links are updated.
		verificaDocRelacionados(varVO, false);
	}
	
	private void verificaDocRelacionados(DynamicVO varVO, boolean campoModificado) throws Exception {
		boolean paramHabTagTedExport = MGECoreParameter.getParameterAsBoolean("mgecom.insert.tag.detexport.xml.nfe");
		String replicaInfo = (String) JapeSession.getProperty("br.com.meldaria.mgecom.centralnota.relprodorig.ReplicarInfo");
		// Assigned here so that getCabVO, varItemCorrente and the create and update calls all have
		// a facade.
		dwfFacade = EntityFacadeFactory.getDWFFacade();
		// Both the session value "S" and the parameter are required; a missing or "N" ReplicarInfo
		// skips replication.
		if ((!StringUtils.isEmpty(replicaInfo)) && ("S".equals(replicaInfo)) && (paramHabTagTedExport)) {
			replicarInfoNosOutrosItens(varVO, campoModificado);
		}
	}

	private void replicarInfoNosOutrosItens(DynamicVO varVO, boolean campoModificado) throws Exception {
		JdbcWrapper jdbc = null;
		PersistentLocalEntity varEntity = null;
		// The header is loaded before the JDBC session opens, so if that lookup throws, jdbc is
		// still null and the finally block skips closing.
		try {
			DynamicVO cabVO = getCabVO(varVO);
			jdbc = openSessionJdbc();
			ResultSet rsItensParaRel = getItensParaRelacionar(jdbc, varVO, cabVO).executeQuery();
			// Each row is a candidate item of the same note. It is matched by binding the origin
			// note, the candidate's CODPROD, CONTROLE and QTD_PARA_LIGAR, and the triggering
			// link's SEQUENCIAORIG as SEQ_DESTINO.
			while (rsItensParaRel.next()) {
				NativeSql nativeSql = new NativeSql(jdbc);
				nativeSql.loadSql(CompraVendaVariosPedidoListener.class, "queCompraVendaVariosPedidos_ItensRelacionados.sql");
				nativeSql.setNamedParameter("NUNOTA", varVO.asBigDecimal("NUNOTAORIG"));
				nativeSql.setNamedParameter("CODPROD", rsItensParaRel.getBigDecimal("CODPROD"));
				nativeSql.setNamedParameter("CONTROLE", rsItensParaRel.getString("CONTROLE"));
				
				nativeSql.setNamedParameter("QTD_PARA_LIGAR", rsItensParaRel.getBigDecimal("QTD_PARA_LIGAR"));
				
				nativeSql.setNamedParameter("SEQ_DESTINO", varVO.asBigDecimal("SEQUENCIAORIG"));
				// For any TIPMOV other than a sale, the CFOP_QUANDO_DEVOL_VENDA block of the SQL
				// is uncommented and CFOP_VENDA is bound; for sales that block stays commented
				// out.
				if (!VENDA.equals(cabVO.asString("TIPMOV"))) {
					nativeSql.removeSQLComment("CFOP_QUANDO_DEVOL_VENDA");
					nativeSql.setNamedParameter("CFOP_VENDA", CFOP_VENDA);
				}
				ResultSet rs = nativeSql.executeQuery();
				// Only the first matching origin item is used. The clone keeps the other fields of
				// the triggering link, such as NUNOTA and NUNOTAORIG, and takes its quantity and
				// both sequences from the candidate row and the match.
				if (rs.next()) {
					DynamicVO novaVarVO = varVO.buildClone();
					novaVarVO.setProperty("QTDATENDIDA", rsItensParaRel.getBigDecimal("QTD_PARA_LIGAR"));
					novaVarVO.setProperty("SEQUENCIA", rsItensParaRel.getBigDecimal("SEQUENCIA"));
					novaVarVO.setProperty("SEQUENCIAORIG", rs.getBigDecimal("SEQUENCIA"));
					// Raised before the create so that the nested insert event skips replication.
					JapeSession.putProperty("br.com.meldaria.mgecom.centralnota.relprodorig.retornobefore", true);
					varEntity = dwfFacade.createEntity("CompraVendavariosPedido", (EntityVO) novaVarVO);
					
				}
			}
			
			// Only on update: copies the three export fields to the other links that have the same
			// note and origin note.
			if (campoModificado) {
				Collection<PersistentLocalEntity> varsEntity = varItemCorrente(varVO.asBigDecimal("NUNOTA"), varVO.asBigDecimal("SEQUENCIA"), varVO.asBigDecimal("NUNOTAORIG"));
				
				for (PersistentLocalEntity varUpdateEntity : varsEntity) {
					DynamicVO varItemVO = (DynamicVO) varUpdateEntity.getValueObject();
					varItemVO.setProperty("NROMEMORANDO",varVO.asBigDecimal("NROMEMORANDO"));
					varItemVO.setProperty("NROATOCONCDRAW",varVO.asString("NROATOCONCDRAW"));
					varItemVO.setProperty("NROREGEXPORT",varVO.asString("NROREGEXPORT"));
					JapeSession.putProperty("br.com.meldaria.mgecom.centralnota.relprodorig.retornobefore", true);
					varUpdateEntity.setValueObject((EntityVO) varItemVO);
				}
			}
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
	}

	private DynamicVO getCabVO(DynamicVO varVO) throws Exception {
		DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { varVO.getProperty("NUNOTA") });
		return cabVO;
	}

	/**
	 * Leaves out the triggering row (same SEQUENCIA) and rows where a note links to itself.
	 * Example: for NUNOTA 10, SEQUENCIA 1, NUNOTAORIG 5, the rows (10,2,5) and (10,3,5) match but
	 * (10,1,5) does not.
	 */
	private Collection<PersistentLocalEntity> varItemCorrente(BigDecimal nuNota, BigDecimal sequencia, BigDecimal nuNotaOrig) throws Exception {
		FinderWrapper finder = new FinderWrapper("CompraVendavariosPedido", " this.NUNOTA = ? AND this.SEQUENCIA <> ? AND this.NUNOTAORIG = ? AND this.NUNOTA <> this.NUNOTAORIG",
		new Object[] { nuNota, sequencia, nuNotaOrig });
		Collection<PersistentLocalEntity> varEntity = dwfFacade.findByDynamicFinder(finder);
		return varEntity;
	}

	private NativeSql getItensParaRelacionar(JdbcWrapper jdbc, DynamicVO varVO, DynamicVO cabVO) throws Exception {
		NativeSql nativeSql = new NativeSql(jdbc);
		nativeSql.loadSql(CompraVendaVariosPedidoListener.class, "queCompraVendaVariosPedidos_ItensParaRelacionar.sql");
		// A sale header looks for purchase origins (C) with CFOP 7501; any other TIPMOV looks for
		// sale origins (V) with CFOP 3503.
		if (VENDA.equals(cabVO.asString("TIPMOV"))) {
			nativeSql.setNamedParameter("TIPMOV_ORIG", COMPRA);
			nativeSql.setNamedParameter("CFOP", CFOP_VENDA);
		} else {
			nativeSql.setNamedParameter("TIPMOV_ORIG", VENDA);
			nativeSql.setNamedParameter("CFOP", CFOP_DEV_VENDA);
		}
		nativeSql.setNamedParameter("NUNOTA", varVO.asBigDecimal("NUNOTA"));
		nativeSql.setNamedParameter("SEQUENCIA", varVO.asBigDecimal("SEQUENCIA"));
		return nativeSql;
	}

	/**
	 * The caller owns the opened session and must close it.
	 */
	private JdbcWrapper openSessionJdbc() throws Exception {
		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		jdbc.openSession();
		return jdbc;
	}

}
