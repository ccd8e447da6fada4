/*
 * Maintains TGFVAR links between note items and their origin order items. Before insert or update,
 * when the session asks for it, it creates matching links for the note's other items and copies
 * the export-document fields to sibling links. The session flag retornobefore is set before each
 * of these writes, so the nested before events return early instead of replicating again. After
 * insert or update, two parameters can switch on a trace log and a check that brings the origin
 * item's QTDENTREGUE in line with the sum of its links.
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
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

/**
 * Eventos acionados em relacionamentos de entidades com TGFVAR
 */

public class CompraVendaVariosPedidoListener extends PersistenceEventAdapter {

	/**
	 * Assigned by validaQtdEntregue and verificaDocRelacionados. getCabVO and varItemCorrente read
	 * it, and are only reached after verificaDocRelacionados has set it.
	 */
	private EntityFacade dwfFacade;
	private static final String COMPRA = "C";
	private static final String VENDA = "V";
	/**
	 * Bound into the external SQL files to choose which CFOP the items must carry, depending on
	 * the header's movement type.
	 */
	private static final String CFOP_VENDA = "7501";
	private static final String CFOP_DEV_VENDA = "3503";

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {

		// Ignora gravações feitas pela própria replicação entre itens
		if (JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.centralnota.relprodorig.retornobefore", false))
			return;

		final DynamicVO varVO = (DynamicVO) event.getVo();

		// On update, only changes to the three export-document fields start replication, and then
		// campoModificado is always true, so the fields are also copied to sibling links.
		boolean campoModificado = event.getModifingFields().isModifingAny("NROREGEXPORT,NROMEMORANDO,NROATOCONCDRAW");
		if (campoModificado)
			verificaDocRelacionados(varVO, campoModificado);

	}

	@Override
	public void beforeInsert(final PersistenceEvent event) throws Exception {

		// Ignora gravações feitas pela própria replicação entre itens
		if (JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.centralnota.relprodorig.retornobefore", false))
			return;

		final DynamicVO varVO = (DynamicVO) event.getVo();

		// On insert campoModificado is false, so new links are replicated but no existing sibling
		// link is updated.
		verificaDocRelacionados(varVO, false);
	}

	@Override
	public void afterInsert(final PersistenceEvent event) throws Exception {
		DynamicVO varVO = (DynamicVO) event.getVo();
		// Optional trace of the attended quantity, controlled by its own parameter and independent
		// of the validation below.
		if (MGECoreParameter.getParameterAsBoolean("mgecom.verifica.qtdentregue.tgfvar")) {
			String log = "[LOG QTDATENDIDA CompraVendaVariosPedidoListener afterInsert "
					+ varVO.asDouble("QTDATENDIDA") + " | NUNOTA: " + varVO.asDouble("NUNOTA") + " | SEQUENCIAORIG: "
					+ varVO.asDouble("SEQUENCIAORIG") + "]";
			ComercialUtils.printStackTraceLog(log);
		}

		if (MGECoreParameter.getParameterAsBoolean("mgecom.valida.qtdentregue.tgfvar")) {
			this.validaQtdEntregue(varVO);
		}
	}


	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		DynamicVO varVO = (DynamicVO) event.getVo();
		if (MGECoreParameter.getParameterAsBoolean("mgecom.verifica.qtdentregue.tgfvar")) {
			String log = "[LOG QTDATENDIDA CompraVendaVariosPedidoListener afterUpdate "
					+ varVO.asDouble("QTDATENDIDA") + " | NUNOTA: " + varVO.asDouble("NUNOTA") + " | SEQUENCIAORIG: "
					+ varVO.asDouble("SEQUENCIAORIG") + "]";
			ComercialUtils.printStackTraceLog(log);
		}

		if (MGECoreParameter.getParameterAsBoolean("mgecom.valida.qtdentregue.tgfvar")) {
			this.validaQtdEntregue(varVO);
		}
	}

	/**
	 * Sets the origin item's QTDENTREGUE to the sum of QTDATENDIDA over all links pointing at it,
	 * leaving out links whose NUNOTA equals NUNOTAORIG. Example: the item shows 5 delivered and
	 * its links hold 3 and 4, so the mismatch is logged and QTDENTREGUE becomes 7. Both reads pass
	 * through getValueOrZero before the comparison.
	 */
	private void validaQtdEntregue(DynamicVO varVO) throws Exception {
		this.dwfFacade = EntityFacadeFactory.getDWFFacade();

		BigDecimal qtdEntregue = BigDecimalUtil.getValueOrZero(
				(BigDecimal) NativeSql.getBigDecimal("QTDENTREGUE", "TGFITE", "NUNOTA = ? AND SEQUENCIA = ?",
						new Object[] { varVO.asBigDecimal("NUNOTAORIG"), varVO.asBigDecimal("SEQUENCIAORIG") }));

		BigDecimal totalQtdEntregueVar = BigDecimalUtil.getValueOrZero((BigDecimal) NativeSql.getBigDecimal(
				"SUM(QTDATENDIDA)", "TGFVAR", "NUNOTA <> NUNOTAORIG AND NUNOTAORIG = ? AND SEQUENCIAORIG = ?",
				new Object[] { varVO.asBigDecimal("NUNOTAORIG"), varVO.asBigDecimal("SEQUENCIAORIG") }));

		if (qtdEntregue.compareTo(totalQtdEntregueVar) != 0) {
			String log = "[LOG VALQTDENTVAR CompraVendaVariosPedidoListener: QTDENTREGUE_ITE: "
					+ qtdEntregue.toString() + " | QTDENTREGUE_VAR: " + totalQtdEntregueVar.toString() + " | NUNOTAORIG: "
					+ varVO.asBigDecimal("NUNOTAORIG").toString() + " | SEQUENCIAORIG: "
					+ varVO.asBigDecimal("SEQUENCIAORIG").toString() + "]";
			ComercialUtils.printStackTraceLog(log);

			PersistentLocalEntity itemNotaEntity = this.dwfFacade.findEntityByPrimaryKey("ItemNota",
					new Object[] { varVO.asBigDecimal("NUNOTAORIG"), varVO.asBigDecimal("SEQUENCIAORIG") });
			DynamicVO itemNotaVO = (DynamicVO) itemNotaEntity.getValueObject();
			itemNotaVO.setProperty("QTDENTREGUE", totalQtdEntregueVar);
			itemNotaEntity.setValueObject((EntityVO) itemNotaVO);
		}

	}

	/**
	 * Replication only happens when the session property ReplicarInfo is "S" and the export-tag
	 * parameter is on. The facade is set first so the helpers below can use it.
	 */
	private void verificaDocRelacionados(DynamicVO varVO, boolean campoModificado) throws Exception {

		boolean paramHabTagTedExport = MGECoreParameter.getParameterAsBoolean("mgecom.insert.tag.detexport.xml.nfe");
		String replicaInfo = (String) JapeSession
				.getProperty("br.com.meldaria.mgecom.centralnota.relprodorig.ReplicarInfo");
		this.dwfFacade = EntityFacadeFactory.getDWFFacade();

		if (!StringUtils.isEmpty(replicaInfo) && "S".equals(replicaInfo) && paramHabTagTedExport)
			replicarInfoNosOutrosItens(varVO, campoModificado);

	}

	/**
	 * For each item of the current note returned by the ItensParaRelacionar query, searches the
	 * origin order (NUNOTAORIG) for an item matching on product, CONTROLE and quantity. On a match
	 * it creates a new link cloned from varVO, using that item's SEQUENCIA, the matched
	 * SEQUENCIAORIG, and QTD_PARA_LIGAR as the attended quantity. The JDBC session opened here is
	 * closed in finally.
	 */
	private void replicarInfoNosOutrosItens(DynamicVO varVO, boolean campoModificado) throws Exception {

		JdbcWrapper jdbc = null;
		PersistentLocalEntity varEntity = null;

		try {

			DynamicVO cabVO = getCabVO(varVO);

			jdbc = openSessionJdbc();
			ResultSet rsItensParaRel = getItensParaRelacionar(jdbc, varVO, cabVO).executeQuery();

			while (rsItensParaRel.next()) {

				NativeSql nativeSql = new NativeSql(jdbc);
				nativeSql.loadSql(CompraVendaVariosPedidoListener.class,
						"queCompraVendaVariosPedidos_ItensRelacionados.sql");
				nativeSql.setNamedParameter("NUNOTA", varVO.asBigDecimal("NUNOTAORIG"));
				nativeSql.setNamedParameter("CODPROD", rsItensParaRel.getBigDecimal("CODPROD"));
				nativeSql.setNamedParameter("CONTROLE", rsItensParaRel.getString("CONTROLE"));
				nativeSql.setNamedParameter("QTD_PARA_LIGAR", rsItensParaRel.getBigDecimal("QTD_PARA_LIGAR"));
				nativeSql.setNamedParameter("SEQ_DESTINO", varVO.asBigDecimal("SEQUENCIAORIG"));

				// For any movement type other than a sale, the SQL's commented
				// CFOP_QUANDO_DEVOL_VENDA block is enabled and bound to CFOP_VENDA; for sales it
				// stays commented out.
				if (!VENDA.equals(cabVO.asString("TIPMOV"))) {
					nativeSql.removeSQLComment("CFOP_QUANDO_DEVOL_VENDA");
					nativeSql.setNamedParameter("CFOP_VENDA", CFOP_VENDA);
				}

				ResultSet rs = nativeSql.executeQuery();

				// Only the first matching origin item is used; if nothing matches, this item gets
				// no new link.
				if (rs.next()) {

					DynamicVO novaVarVO = varVO.buildClone();
					novaVarVO.setProperty("QTDATENDIDA", rsItensParaRel.getBigDecimal("QTD_PARA_LIGAR"));
					novaVarVO.setProperty("SEQUENCIA", rsItensParaRel.getBigDecimal("SEQUENCIA"));
					novaVarVO.setProperty("SEQUENCIAORIG", rs.getBigDecimal("SEQUENCIA"));

					// Marca a sessão para que os eventos "before" não repliquem novamente
					JapeSession.putProperty("br.com.meldaria.mgecom.centralnota.relprodorig.retornobefore", true);
					// The retornobefore flag set just above makes the new row's beforeInsert
					// return at once instead of starting another round of replication.
					varEntity = this.dwfFacade.createEntity("CompraVendavariosPedido", novaVarVO);

				}

			}

			if (campoModificado) {

				// Copies NROMEMORANDO, NROATOCONCDRAW and NROREGEXPORT from the edited link to
				// every sibling link found, setting the retornobefore flag before each save.
				Collection<PersistentLocalEntity> varsEntity = varItemCorrente(varVO.asBigDecimal("NUNOTA"),
						varVO.asBigDecimal("SEQUENCIA"), varVO.asBigDecimal("NUNOTAORIG"));

				for (PersistentLocalEntity varUpdateEntity : varsEntity) {
					DynamicVO varItemVO = (DynamicVO) varUpdateEntity.getValueObject();
					varItemVO.setProperty("NROMEMORANDO", varVO.asBigDecimal("NROMEMORANDO"));
					varItemVO.setProperty("NROATOCONCDRAW", varVO.asString("NROATOCONCDRAW"));
					varItemVO.setProperty("NROREGEXPORT", varVO.asString("NROREGEXPORT"));
					JapeSession.putProperty("br.com.meldaria.mgecom.centralnota.relprodorig.retornobefore", true);
					varUpdateEntity.setValueObject((EntityVO) varItemVO);
				}
			}

		} finally {
			if (jdbc != null)
				jdbc.closeSession();
		}
	}

	private DynamicVO getCabVO(DynamicVO varVO) throws Exception {
		DynamicVO cabVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
				new Object[] { varVO.getProperty("NUNOTA") });
		return cabVO;
	}

	private Collection<PersistentLocalEntity> varItemCorrente(BigDecimal nuNota, BigDecimal sequencia,
			BigDecimal nuNotaOrig) throws Exception {
		// Matches links of the same note and origin note that sit on other sequences, leaving out
		// links where the note points at itself.
		FinderWrapper finder = new FinderWrapper("CompraVendavariosPedido",
				" this.NUNOTA = ? AND this.SEQUENCIA <> ? AND this.NUNOTAORIG = ? AND this.NUNOTA <> this.NUNOTAORIG",
				new Object[] { nuNota, sequencia, nuNotaOrig });
		Collection<PersistentLocalEntity> varEntity = this.dwfFacade.findByDynamicFinder(finder);
		return varEntity;
	}

	private NativeSql getItensParaRelacionar(JdbcWrapper jdbc, DynamicVO varVO, DynamicVO cabVO) throws Exception {
		NativeSql nativeSql = new NativeSql(jdbc);

		nativeSql.loadSql(CompraVendaVariosPedidoListener.class, "queCompraVendaVariosPedidos_ItensParaRelacionar.sql");

		// Sale headers pair with purchase origins under CFOP_VENDA; every other movement type
		// pairs with sale origins under CFOP_DEV_VENDA. For example, TIPMOV "V" binds TIPMOV_ORIG
		// "C".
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
	 * Opens a session on the facade's JdbcWrapper; the caller must close it, as
	 * replicarInfoNosOutrosItens does in its finally block.
	 */
	private JdbcWrapper openSessionJdbc() throws Exception {
		JdbcWrapper jdbc;
		jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		jdbc.openSession();
		return jdbc;
	}
}
