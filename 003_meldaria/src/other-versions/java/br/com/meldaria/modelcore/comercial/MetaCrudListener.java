/*
 * Builds a custom data set of MetaAtual records from the transfer whose key is held in three
 * session properties, and tells the client what value to transfer. loadCustomData reads that
 * Transferencia and runs a query of available resources using its goal, date and keys. Each row
 * that is not the destination becomes a detached MetaAtual value object, while the destination
 * row's balance is set aside. That balance is then netted off the transfer value and sent to the
 * client through atualizaValorTransferencia. The JDBC session, the query and the result set are
 * opened in that order and closed in reverse by nested finally blocks.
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

public class MetaCrudListener extends DatasetCRUDListenerAdapter  {
	
	/**
	 * Name of the client event that carries the adjusted transfer value; it is sent only when the
	 * client has registered for it.
	 */
	private static final String ATUALIZA_VALOR_TRANSFERENCIA_CLIENT_EVENT = "br.com.meldaria.mge.metas.atualiza.valor.transferencia";

	/**
	 * Carrega a meta atual baseado em uma meta de origem de recursos,
	 * seguindo os calculos de recursos disponiveis
	 */
	@Override
	public Collection loadCustomData(FinderWrapper finder) throws Exception {
		JdbcWrapper jdbc = null;
        Collection voCollection = new ArrayList();
        try {
        	EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            
            // The caller must put these three keys in the Jape session before this load runs;
            // together they form the primary key of the Transferencia read below.
            BigDecimal numTransf = JapeSession.getPropertyAsBigDecimal("br.com.meldaria.carrega.fontes.recursos.numTransf");
            BigDecimal sequencia = JapeSession.getPropertyAsBigDecimal("br.com.meldaria.carrega.fontes.recursos.sequencia");
            BigDecimal seqIte = JapeSession.getPropertyAsBigDecimal("br.com.meldaria.carrega.fontes.recursos.sequenciaIte");
            
            DynamicVO transfVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Transferencia", new Object[]{numTransf, sequencia, seqIte});
            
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
                	 Map fields = dao.getSQLProvider().getAllFieldsByName();
                	 // Stays zero when no row is flagged as the destination; if several rows carry
                	 // the flag, the last one read wins.
                	 BigDecimal saldoDisponivel = BigDecimal.ZERO;
                	 
                	 rs = queRecursoDisponivel.executeQuery();
                     // obtem as propriedades dos atributos mapeados e prepara a coleção de vo que será retornada
                     while (rs.next()) {
                    	 String destinoTransf = rs.getString("DESTINOTRANSF");
                    	 // A row flagged S is the destination goal itself, so its balance is kept
                    	 // for the netting below and it is not returned as a record.
                    	 if ("S".equals(destinoTransf)) {
                    		 saldoDisponivel = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("SALDO"));
                    	 } else {
                	         DynamicVO vo = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("MetaAtual");
                	         // Transient properties are accepted so that properties outside the
                	         // entity mapping can be set on the value object.
                	         vo.setAceptTransientProperties(true);
                	         Iterator ite = fields.entrySet().iterator();
                	         while (ite.hasNext()) {
                	        	 EntityPropertyDescriptor epd = (EntityPropertyDescriptor) ((Map.Entry) ite.next()).getValue();
                	        	 String name = epd.getField().getName();
                	        	 try {
                	        		 // findColumn throws SQLException when the query has no column
                	        		 // for a mapped field, so that field is set to null instead of
                	        		 // failing the whole load.
                	        		 rs.findColumn(name);
                	        		 vo.setProperty(name, dao.getColumnFromResultSet(rs, epd, name));
                	        	 } catch (SQLException e) {
                	        		 vo.setProperty(name, null);
                	        	 }
                	         }
                	         
                	         vo.setProperty("SALDO", BigDecimalUtil.getValueOrZero(rs.getBigDecimal("SALDO")));
                	         
                	         // Every returned source record starts with a zero transfer value.
                	         vo.setProperty("VLRTRANSF", BigDecimal.ZERO);
                	         
                	         dao.populateDeattachedValueObject(vo, null, true, false, false, false);
                	         voCollection.add(vo);
                    	 }
                     }
                     
                     // The real transfer is the requested VALOR minus the destination balance, but
                     // VALOR itself is sent when that result is above VALOR (a negative balance)
                     // or is not positive. Example: VALOR 1000 and balance 300 give 700; balance
                     // 1200 gives -200, so 1000 is sent; balance -50 gives 1050, so 1000 is sent.
                     BigDecimal valorTransfReal = transfVO.asBigDecimalOrZero("VALOR").subtract(saldoDisponivel, BigDecimalUtil.MATH_CTX);
                     if (valorTransfReal.compareTo(transfVO.asBigDecimalOrZero("VALOR")) > 0 ||
                    		 valorTransfReal.compareTo(BigDecimal.ZERO) <= 0) {
                    	 atualizaValorTransferencia(transfVO.asBigDecimalOrZero("VALOR"));
                     } else {
                    	 atualizaValorTransferencia(valorTransfReal);
                     }
                 } finally {
                     // fecha resultset
                     JdbcUtils.closeResultSet(rs);
                 }
        	 } finally {
                 // libera a sql
                 NativeSql.releaseResources(queRecursoDisponivel);
             }
        } finally {
            // Closed last, after the result set and the query, so both are released while the
            // session is still open.
            JdbcWrapper.closeSession(jdbc);
        }

        return voCollection;
	}
 
    /**
     * Looks up the goal's configuration row with CODTIPOPER zero and, only if a row exists,
     * recalculates the goal's realized values through Metas in a new Jape session; only the first
     * row is used.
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
				if (rsTGFMCFG.next()) {
				    final BigDecimal codMeta = rsTGFMCFG.getBigDecimal("CODMETA");
				    final Metas metas = new Metas();
				    JapeSession.SessionHandle hnd = null;
				    try {
				        hnd = JapeSession.open();
				        // The recalculation runs inside the transaction opened by execWithTX, and
				        // the handle is closed in finally whether or not it throws.
				        hnd.execWithTX(new JapeSession.TXBlock() {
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
     * Does nothing without a current service context or when the client has not registered the
     * event; otherwise it attaches an event element whose valorTransf attribute carries the value.
     */
    private void atualizaValorTransferencia(BigDecimal valor) throws Exception {
    	ServiceContext sctx = ServiceContext.getCurrent();
		if (sctx != null && sctx.clientEventIsRegistered(ATUALIZA_VALOR_TRANSFERENCIA_CLIENT_EVENT)) { 
			Element  eventElement = new Element("event");
			XMLUtils.addAttributeElement(eventElement, "valorTransf", valor);
			ServiceContext.getCurrent().addClientEvent(ATUALIZA_VALOR_TRANSFERENCIA_CLIENT_EVENT, eventElement);
		}
    }
}
