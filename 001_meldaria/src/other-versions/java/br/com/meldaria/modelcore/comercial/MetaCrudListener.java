/*
 * Loads the rows of a resource transfer screen and reports back how much still has to be
 * transferred. loadCustomData reads the transfer key from three JapeSession properties and loads
 * that Transferencia row. It then runs a SQL query that returns, for the goal and reference date,
 * either an available-balance row or rows that it turns into detached MetaAtual value objects. The
 * transfer value less the available balance goes to the client as an event. The result set, the
 * query and the JDBC session are closed in that order in nested finally blocks.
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

public class MetaCrudListener extends DatasetCRUDListenerAdapter
{
	private static final String ATUALIZA_VALOR_TRANSFERENCIA_CLIENT_EVENT = "br.com.meldaria.mge.metas.atualiza.valor.transferencia";

	@Override
	public Collection loadCustomData(FinderWrapper finder) throws Exception {
		JdbcWrapper jdbc = null;
		Collection voCollection = new ArrayList();
		try{
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			// The caller must set these three session properties before loading. They form the
			// primary key used for the Transferencia lookup below.
			BigDecimal numTransf = JapeSession.getPropertyAsBigDecimal("br.com.meldaria.carrega.fontes.recursos.numTransf");
			BigDecimal sequencia = JapeSession.getPropertyAsBigDecimal("br.com.meldaria.carrega.fontes.recursos.sequencia");
			BigDecimal seqIte = JapeSession.getPropertyAsBigDecimal("br.com.meldaria.carrega.fontes.recursos.sequenciaIte");
			DynamicVO transfVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("Transferencia", new Object[] { numTransf, sequencia, seqIte });
			NativeSql queRecursoDisponivel = null;
			try {
				queRecursoDisponivel = new NativeSql(jdbc);
				queRecursoDisponivel.loadSql(MetaCrudListener.class, "MetaCrudListener_queRecursoDisponivel.sql");
				queRecursoDisponivel.setNamedParameter("CODMETA", transfVO.asBigDecimal("CODMETA"));
				queRecursoDisponivel.setNamedParameter("DTREF", transfVO.asTimestamp("DTREF"));
				queRecursoDisponivel.setNamedParameter("NUMTRANSF", transfVO.asBigDecimal("NUMTRANSF"));
				queRecursoDisponivel.setNamedParameter("SEQUENCIA", transfVO.asBigDecimal("SEQUENCIA"));
				queRecursoDisponivel.setNamedParameter("SEQUENCIAITE", transfVO.asBigDecimal("SEQUENCIAITE"));
				ResultSet rs = null;
				try {
					EntityDAO dao = dwfFacade.getDAOInstance("MetaAtual");
					// The field map of MetaAtual decides which columns each result row is copied
					// into.
					Map fields = dao.getSQLProvider().getAllFieldsByName();
					BigDecimal saldoDisponivel = BigDecimal.ZERO;
					for (rs = queRecursoDisponivel.executeQuery(); rs.next(); ) {
						String destinoTransf = rs.getString("DESTINOTRANSF");
						// A row flagged "S" carries the available balance. If several rows are
						// flagged, the last one read wins.
						if ("S".equals(destinoTransf))
							saldoDisponivel = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("SALDO"));
						else {
							DynamicVO vo = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("MetaAtual");
							vo.setAceptTransientProperties(true);
							Iterator ite = fields.entrySet().iterator();
							while (ite.hasNext()) {
								EntityPropertyDescriptor epd = (EntityPropertyDescriptor)((Map.Entry)ite.next()).getValue();
								String name = epd.getField().getName();
								// findColumn throws SQLException when the query has no column for
								// a field, so that field is set to null and the loop goes on.
								try {
									rs.findColumn(name);
									vo.setProperty(name, dao.getColumnFromResultSet(rs, epd, name));
								} catch (SQLException ex) {
									vo.setProperty(name, null);
								}
							}
							// SALDO defaults to zero when null. VLRTRANSF starts at zero for each
							// row, so nothing is counted as transferred yet.
							vo.setProperty("SALDO", BigDecimalUtil.getValueOrZero(rs.getBigDecimal("SALDO")));
							vo.setProperty("VLRTRANSF", BigDecimal.ZERO);
							vo.setProperty("DHALTERMAX", rs.getTimestamp("DHALTERMAX"));
							dao.populateDeattachedValueObject(vo, null, true, false, false, false);
							voCollection.add(vo);
						}
					}
					// Example: VALOR 100 with balance 30 gives 70. Balance 120 gives -20, and
					// balance -10 gives 110; both fail the check below, so the full 100 is sent.
					BigDecimal valorTransfReal = transfVO.asBigDecimalOrZero("VALOR").subtract(saldoDisponivel, BigDecimalUtil.MATH_CTX);
					// The reduced value is used only when it lies strictly between zero and VALOR.
					// In every other case the full transfer value is reported.
					if ((valorTransfReal.compareTo(transfVO.asBigDecimalOrZero("VALOR")) > 0) || (valorTransfReal.compareTo(BigDecimal.ZERO) <= 0))
						atualizaValorTransferencia(transfVO.asBigDecimalOrZero("VALOR"));
					else
						atualizaValorTransferencia(valorTransfReal);
				} finally {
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
				if (rsTGFMCFG.next()) {
					BigDecimal codMeta = rsTGFMCFG.getBigDecimal("CODMETA");
					Metas metas = new Metas();
					JapeSession.SessionHandle hnd = null;
					try {
						hnd = JapeSession.open();
						hnd.execWithTX(new JapeSession.TXBlock(){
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

	/**
	 * Does nothing outside a service call, or when the client has not registered this event.
	 * Otherwise it adds an "event" element with a valorTransf attribute.
	 */
	private void atualizaValorTransferencia(BigDecimal valor) throws Exception {
		ServiceContext sctx = ServiceContext.getCurrent();
		if ((sctx != null) && (sctx.clientEventIsRegistered("br.com.meldaria.mge.metas.atualiza.valor.transferencia"))) {
			Element eventElement = new Element("event");
			XMLUtils.addAttributeElement(eventElement, "valorTransf", valor);
			ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mge.metas.atualiza.valor.transferencia", eventElement);
		}
	}
}
