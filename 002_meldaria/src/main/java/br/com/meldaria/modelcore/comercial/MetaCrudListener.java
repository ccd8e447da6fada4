/*
 * Loads the rows of a dataset from a SQL query instead of from the entity. A transfer is looked up
 * by a key that the caller places in session properties, the available resources for its goal are
 * queried, and each result row becomes a detached MetaAtual value object. After loading, the
 * transfer value is pushed to the client as an event. Resources are opened in the order session,
 * statement, result set and closed in reverse in nested finally blocks. A private helper
 * recomputes a goal's realized values inside its own transaction when a configuration row exists.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.DatasetCRUDListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

public class MetaCrudListener extends DatasetCRUDListenerAdapter {

	private static final String ATUALIZA_VALOR_TRANSFERENCIA_CLIENT_EVENT = "br.com.meldaria.mge.metas.atualiza.valor.transferencia";

	@Override
	public Collection loadCustomData(FinderWrapper finder) throws Exception {
		JdbcWrapper jdbc = null;
		Collection voCollection = new ArrayList();

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			// These four values must be set in the session properties before the load; numTransf,
			// sequencia and seqIte form the Transferencia primary key in that order.
			BigDecimal numTransf = JapeSession.getPropertyAsBigDecimal("br.com.meldaria.carrega.fontes.recursos.numTransf");
			BigDecimal sequencia = JapeSession.getPropertyAsBigDecimal("br.com.meldaria.carrega.fontes.recursos.sequencia");
			BigDecimal seqIte = JapeSession.getPropertyAsBigDecimal("br.com.meldaria.carrega.fontes.recursos.sequenciaIte");
			BigDecimal codUsuResp = JapeSession.getPropertyAsBigDecimal("br.com.meldaria.carrega.fontes.recursos.codUsuResp");
			DynamicVO transfVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Transferencia", new Object[] {numTransf, sequencia, seqIte});

			// CONSULTA OS RECURSOS DISPONIVEIS
			NativeSql queRecursoDisponivel = null;

			try {
				queRecursoDisponivel = new NativeSql(jdbc);
				queRecursoDisponivel.loadSql(MetaCrudListener.class, "MetaCrudListener_queRecursoDisponivel.sql");

				queRecursoDisponivel.setNamedParameter("CODMETA", transfVO.asBigDecimal("CODMETA"));
				queRecursoDisponivel.setNamedParameter("DTREF", transfVO.asTimestamp("DTREF"));
				queRecursoDisponivel.setNamedParameter("NUMTRANSF", transfVO.asBigDecimal("NUMTRANSF"));
				queRecursoDisponivel.setNamedParameter("SEQUENCIA", transfVO.asBigDecimal("SEQUENCIA"));
				queRecursoDisponivel.setNamedParameter("SEQUENCIAITE", transfVO.asBigDecimal("SEQUENCIAITE"));
				// removeSQLComment is called only when codUsuResp is set, and only then is
				// CODUSURESP bound, so the FILTRA_POR_RESPONSAVEL block of the SQL stays out
				// otherwise.
				if (codUsuResp != null) {
					queRecursoDisponivel.setNamedParameter("CODUSURESP", codUsuResp);
					queRecursoDisponivel.removeSQLComment("FILTRA_POR_RESPONSAVEL");
				}

				// CARREGA TODOS OS CAMPOS DA ENTIDADE MetaAtual A PARTIR DO RESULTADO DA CONSULTA
				ResultSet rs = null;

				try {
					EntityDAO dao = dwfFacade.getDAOInstance("MetaAtual");
					Map fields = dao.getSQLProvider().getAllFieldsByName();

					BigDecimal saldoDisponivel = BigDecimal.ZERO;

					rs = queRecursoDisponivel.executeQuery();

					while(rs.next()) {
						String destinoTransf = rs.getString("DESTINOTRANSF");

						// A row flagged S in DESTINOTRANSF produces no record; only its SALDO,
						// zero when null, is kept in saldoDisponivel.
						if ("S".equals(destinoTransf)) {
							saldoDisponivel = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("SALDO"));
							continue;
						}

						DynamicVO vo = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("MetaAtual");
						vo.setAceptTransientProperties(true);
						Iterator ite = fields.entrySet().iterator();

						while(ite.hasNext()) {
							EntityPropertyDescriptor epd = (EntityPropertyDescriptor) ((Map.Entry) ite.next()).getValue();
							String name = epd.getField().getName();

							// findColumn throws SQLException when the query has no such column, so
							// entity fields absent from the query end up null; an SQLException
							// while reading the column also leaves null.
							try {
								rs.findColumn(name);
								vo.setProperty(name, dao.getColumnFromResultSet(rs, epd, name));
							} catch(SQLException e) {
								// ignorado pois a informação NÃO está no resultset
								vo.setProperty(name, null);
							}
						}

						// Set after the field loop so these values win over anything copied from
						// columns of the same name; VLRTRANSF starts at zero on every row.
						vo.setProperty("SALDO", BigDecimalUtil.getValueOrZero(rs.getBigDecimal("SALDO")));
						vo.setProperty("VLRTRANSF", BigDecimal.ZERO);
						vo.setProperty("DHALTERMAX", rs.getTimestamp("DHALTERMAX"));

						dao.populateDeattachedValueObject(vo, null, true, false, false, false);
						voCollection.add(vo);
					}

				 	// Runs once after the loop, even when the query returned no rows, and sends
				 	// the transfer VALOR read with asBigDecimalOrZero.
				 	atualizaValorTransferencia(transfVO.asBigDecimalOrZero("VALOR"));
				} finally {
					// Closing happens innermost first: the result set here, then the statement
					// resources, then the JDBC session opened at the start.
					JdbcUtils.closeResultSet(rs);
				}
			} finally {
				NativeSql.releaseResources(queRecursoDisponivel);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

		return voCollection;
	}

	/**
	 * Atualiza o valor da transferência no componente
	 */
	private void atualizaValorTransferencia(BigDecimal valor) throws Exception {
		// The event is added only when a service context exists and the client registered this
		// event name; otherwise nothing is sent.
		ServiceContext sctx = ServiceContext.getCurrent();

		if (sctx != null && sctx.clientEventIsRegistered(ATUALIZA_VALOR_TRANSFERENCIA_CLIENT_EVENT)) {
			Element eventElement = new Element("event");
			XMLUtils.addAttributeElement(eventElement, "valorTransf", valor);
			ServiceContext.getCurrent().addClientEvent(ATUALIZA_VALOR_TRANSFERENCIA_CLIENT_EVENT, eventElement);
		}
	}

	/**
	 * Reads the goal configuration with CODTIPOPER fixed at zero, and when a row exists it
	 * recomputes that goal's realized values through Metas.
	 */
	private void atualizarRealizado(JdbcWrapper jdbc, BigDecimal codigoMeta) throws Exception {
		NativeSql sqlTGMCFG = null;

		try {
			sqlTGMCFG = new NativeSql(jdbc);
			sqlTGMCFG.setReuseStatements(true);

			sqlTGMCFG.loadSql(Metas.class, "Metas_queTGMCFG.sql");
			sqlTGMCFG.cleanParameters();
			sqlTGMCFG.setNamedParameter("CODTIPOPER", BigDecimal.ZERO);
			sqlTGMCFG.setNamedParameter("CODMETA", codigoMeta);

			ResultSet rsTGFMCFG = null;

			try {
				rsTGFMCFG = sqlTGMCFG.executeQuery();

				// Only the first row is used, and its CODMETA, not the argument, is passed on;
				// codMeta is final so the anonymous block can capture it.
				if (rsTGFMCFG.next()) {
					final BigDecimal codMeta = rsTGFMCFG.getBigDecimal("CODMETA");
					final Metas metas = new Metas();
					JapeSession.SessionHandle hnd = null;

					try {
						// Runs the update in its own Jape session and transaction; the session is
						// closed in finally even when the transaction throws.
						hnd = JapeSession.open();

						hnd.execWithTX(new JapeSession.TXBlock() {

							@Override
							public void doWithTx() throws Exception {
								metas.atualizarRealizadoMetas(codMeta, true);
							}
						});
					} finally {
						JapeSession.close(hnd);
					}
				}
			} finally {
				JdbcUtils.closeResultSet(rsTGFMCFG);
			}
		} finally {
			NativeSql.releaseResources(sqlTGMCFG);
		}
	}
}
