/*
 * After an item is inserted into a note, checks whether a tied-sale suggestion applies to it and,
 * if so, sends a client event carrying the item's data. The method opens a JapeSession and reads a
 * per-session flag recording whether TGFVCS has any rows. utilizaVendaCasada computes that flag
 * once and stores it, and a false flag ends the call early. The header is then loaded, and only
 * movement types D, V and P go on to the suggestion query. The JDBC session and the JapeSession
 * are closed in the finally block on every path, including the early returns.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.XMLUtils;

import java.sql.ResultSet;

import org.jdom.Element;

public class VendaCasada extends RegraAdapter {
	
	/**
	 * Event id sent to the client when a suggestion exists.
	 */
	private static final String VENDA_CASADA_EVENT_ID = "br.com.meldaria.mgecom.central.itens.VendaCasada";
	/**
	 * Session property that turns the suggestion on or off; when absent it is read as true.
	 */
	private static final String MOSTRAR_SUGESTAO_VENDA_PROPERTY = "br.com.meldaria.mgefin.mostrar.sugestao.venda";
	/**
	 * Session key for the cached result of utilizaVendaCasada: null means not computed yet, false
	 * means skip, true means continue.
	 */
	private static final String PROCESSAR_VENDA_CASADA_SESSION_PROPERTY_ID = "VendaCasada.processar";

	@Override
	public void afterInsert(ContextoRegra ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();

			//cache do resultado do processamento até o fim da sessão (request)
			Boolean processarVendaCasadaCachedValue = (Boolean)JapeSession.getProperty(PROCESSAR_VENDA_CASADA_SESSION_PROPERTY_ID);
			// A cached false returns before any JDBC session is opened, so later inserts in the
			// same session cost nothing.
			if(processarVendaCasadaCachedValue != null && !processarVendaCasadaCachedValue){
				return;
			}

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			// Only the first insert in a session runs the COUNT query; a cached true skips
			// straight to the suggestion check.
			if(processarVendaCasadaCachedValue == null){
				boolean processarVendaCasada = utilizaVendaCasada(jdbc);
				JapeSession.putProperty(PROCESSAR_VENDA_CASADA_SESSION_PROPERTY_ID, processarVendaCasada);

				if(!processarVendaCasada){
					return;
				}
			}

			if(JapeSession.getPropertyAsBoolean(MOSTRAR_SUGESTAO_VENDA_PROPERTY, Boolean.TRUE)){
				DynamicVO itemNotaVO = ctx.getPrePersistEntityState().getNewVO();

				DynamicVO cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", itemNotaVO.asBigDecimal("NUNOTA"));
				// contains() on "D-V-P" lets a single-letter TIPMOV of D, V or P through, while a
				// purchase such as "C" returns here.
				if(!"D-V-P".contains(cabVO.asString("TIPMOV"))){
					//pedidos, vendas e devoluções de venda são os únicos TIPMOVs com mostrar sugestão
					return;
				}

				// A row comes back when some TGFVCS rule matches the inserted item, either by
				// product (TIPORIG 'P', CODORIG = CODPROD) or by product group (TIPORIG 'G',
				// CODORIG = CODGRUPOPROD), and the suggested CODPRODSUG is not already on the
				// note. For example, with a rule of P/100 suggesting 200, inserting product 100
				// into a note without 200 matches, but once 200 is on the note it no longer does.
				NativeSql sql = new NativeSql(jdbc);
				sql.appendSql(" SELECT 1 ");
				sql.appendSql(" FROM TGFVCS VCS ");
				sql.appendSql(" WHERE ");
				sql.appendSql(" \tEXISTS (SELECT 1 ");
				sql.appendSql(" \t\t\tFROM ");
				sql.appendSql("         \t\tTGFITE ITE ");
				sql.appendSql(" \t\t\t\t\tINNER JOIN TGFPRO PROD ON (ITE.CODPROD = PROD.CODPROD) ");
				sql.appendSql(" \t\t\tWHERE ");
				sql.appendSql("         \t\tITE.NUNOTA = :NUNOTA AND ");
				sql.appendSql("         \t\tITE.SEQUENCIA = :SEQUENCIA AND ");
				sql.appendSql("         \t\t((VCS.TIPORIG = 'P' AND PROD.CODPROD = VCS.CODORIG) OR ");
				sql.appendSql(" \t\t\t\t (VCS.TIPORIG = 'G' AND PROD.CODGRUPOPROD = VCS.CODORIG)) ");
				sql.appendSql(" \t\t\t) AND ");
				sql.appendSql(" \tNOT EXISTS (SELECT 1 ");
				sql.appendSql("     \t\t\tFROM ");
				sql.appendSql("     \t\t\t \tTGFITE ITE2 ");
				sql.appendSql("         \t\tWHERE ");
				sql.appendSql(" \t\t\t\t\tITE2.NUNOTA = :NUNOTA AND ");
				sql.appendSql(" \t\t\t\t\tITE2.CODPROD = VCS.CODPRODSUG ) ");
				sql.setNamedParameter("NUNOTA", itemNotaVO.asBigDecimal("NUNOTA"));
				sql.setNamedParameter("SEQUENCIA", itemNotaVO.asBigDecimal("SEQUENCIA"));

				ResultSet rs = sql.executeQuery();
				// Only the first row is checked, so one event is sent per inserted item however
				// many rules match.
				if(rs.next()){
					//existe sugestão de venda
					Element itemNotaElem = new Element("itemNota");
					XMLUtils.addAttributeElement(itemNotaElem, "nuNota", itemNotaVO.asBigDecimal("NUNOTA"));
					XMLUtils.addAttributeElement(itemNotaElem, "sequencia", itemNotaVO.asBigDecimal("SEQUENCIA"));
					XMLUtils.addAttributeElement(itemNotaElem, "qtdNeg", itemNotaVO.asBigDecimal("QTDNEG"));
					XMLUtils.addAttributeElement(itemNotaElem, "codExec", itemNotaVO.asBigDecimal("CODEXEC"));
					XMLUtils.addAttributeElement(itemNotaElem, "codVend", itemNotaVO.asBigDecimal("CODVEND"));

					ServiceContext.getCurrent().addClientEvent(VENDA_CASADA_EVENT_ID, itemNotaElem);
				}
			}	
		} finally{
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns true only when TGFVCS has at least one row. The result set and the query are
	 * released in the finally block even when the query fails.
	 */
	private boolean utilizaVendaCasada(JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql queVendaCasada = new NativeSql(jdbcWrapper);
		queVendaCasada.appendSql(" SELECT COUNT(1) ");
		queVendaCasada.appendSql(" FROM TGFVCS ");

		ResultSet rs = null;
		try{	
			rs = queVendaCasada.executeQuery();
			return rs.next() && rs.getInt(1) > 0;
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(queVendaCasada);
		}
	}
}
