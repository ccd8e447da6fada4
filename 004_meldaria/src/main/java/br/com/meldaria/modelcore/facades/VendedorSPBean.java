/*
 * Session-bean service for salespeople (vendedores). It answers configuration and lookup requests,
 * and it copies or reassigns data between salespeople. It reads XML request bodies from
 * ServiceContext and writes result elements into the response body element. Every service method
 * opens a JapeSession, and the database methods also open a JDBC session on the DWF facade,
 * closing both in finally. The three write methods send failures through
 * throwsMGEExceptionRollingBack, which needs the SessionContext stored by setSessionContext to
 * mark the container transaction for rollback; the two read methods only wrap the exception.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class VendedorSPBean
		implements SessionBean
{

	/**
	 * Set by the container through setSessionContext; read only when a write method fails, to
	 * request a rollback.
	 */
	private SessionContext context;

	public VendedorSPBean()
	{
	}

	/**
	 * Copies seven system parameters into the response, each as a child of the body element under
	 * a short tag, e.g. the value of com.trata.premiacao appears under tratapremiacao. Any failure
	 * is wrapped in MGEModelException without a rollback, and the session is closed in every case.
	 */
	public void carregaParametros(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			XMLUtils.addContentElement(ctx.getBodyElement(), "percretencao", MGECoreParameter.getParameter("com.perc.retencao.acrescimo"));
			XMLUtils.addContentElement(ctx.getBodyElement(), "vissemanal", MGECoreParameter.getParameter("os.utiliza.visita.semanal"));
			XMLUtils.addContentElement(ctx.getBodyElement(), "diasemparc", MGECoreParameter.getParameter("com.dia.visita.cad.parceiro"));
			XMLUtils.addContentElement(ctx.getBodyElement(), "nomerazaoparc", MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social"));
			XMLUtils.addContentElement(ctx.getBodyElement(), "visporvendedor", MGECoreParameter.getParameter("com.sequencia.visitas.por.vendedor"));
			XMLUtils.addContentElement(ctx.getBodyElement(), "parcutilizaexecacessor", MGECoreParameter.getParameter("com.parc.utiliza.exec.acessor"));		
			XMLUtils.addContentElement(ctx.getBodyElement(), "tratapremiacao", MGECoreParameter.getParameter("com.trata.premiacao"));		
		}
		catch(Exception e)
		{
			MGEModelException.throwMe(e);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	public void ejbActivate() throws EJBException, RemoteException
	{
	}

	public void ejbPassivate() throws EJBException, RemoteException
	{
	}

	public void ejbRemove() throws EJBException, RemoteException
	{
	}

	/**
	 * Verifica se determinado parceiro está marcado como vendedor
	 * @param ctx contexto do serviço
	 * @throws MGEModelException
	 */
	public void parceiroEstaMarcadoComoVendedor(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try
		{
			hnd = JapeSession.open();
			EntityFacade entity = EntityFacadeFactory.getDWFFacade();
			jdbc = entity.getJdbcWrapper();
			jdbc.openSession();
			// The request must contain a param child (getRequiredChild), and its codParc attribute
			// is the partner key.
			Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(),"param");
			BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(element,"codParc");		
			try
			{
				//Busca o parceiro
				DynamicVO vo = (DynamicVO)entity.findEntityByPrimaryKeyAsVO("Parceiro",codParc);
				// The response echoes the partner's VENDEDOR value as stored; a missing partner is
				// answered with N below instead of an error.
				String vendedor = vo.asString("VENDEDOR");
				XMLUtils.addContentElement(ctx.getBodyElement(),"vendedor",vendedor);				
			}
			catch(FinderException ignore)
			{
				//Parceiro não existe.
				XMLUtils.addContentElement(ctx.getBodyElement(),"vendedor","N");
			}
		}
		catch(Exception e)
		{
			MGEModelException.throwMe(e);
		}
		finally
		{
			// The JDBC session is closed first, then the JapeSession that was opened before it.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void salvaCopiaDeTabelas(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try
		{
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = entityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			// params carries vendedorOrigem as an attribute and one child element per destination
			// salesperson, each with a CODVEND attribute; every child is used, whatever its tag.
			Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(),"params");
			BigDecimal codVendOrigem = XMLUtils.getAttributeAsBigDecimal(element,"vendedorOrigem");	
			//Busca todos os vendedores de destino para ser passados as tabelas de origem 
			Collection vendedores = element.getChildren();
			
			// Loads every VendedorVenda row of the source salesperson as value objects; these are
			// the templates copied to each destination.
			Collection tabelasVO = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("VendedorVenda", "this.CODVEND = ?", codVendOrigem));
			
			// With no source rows the request fails with CORE_E01523 and rolls back, even when
			// destinations were sent.
			if(tabelasVO.isEmpty()) {
				throw (Exception)SKError.registry(TSLevel.ERROR,"CORE_E01523",new Exception("Vendedor de origem não possui tabelas cadastradas."));
			}
			
			Iterator ite = vendedores.iterator();
			while(ite.hasNext())
			{
				Element item = (Element)ite.next();
				
				// Nested loop: for D destinations and T source rows this makes D×T primary-key
				// lookups, e.g. 2 destinations and 3 rows give 6 checks.
				Iterator iteTabela = tabelasVO.iterator();
				while(iteTabela.hasNext()){
					DynamicVO itemVO = (DynamicVO)iteTabela.next();
					try {
						// The key is (CODTIPVENDA, destination CODVEND); finding it means the
						// destination already has that sale type, so nothing is created.
						entityFacade.findEntityByPrimaryKey("VendedorVenda", new Object[] {itemVO.getProperty("CODTIPVENDA"), BigDecimalUtil.valueOf(item.getAttributeValue("CODVEND"))});
					} catch(FinderException exe) {
						// Only a FinderException leads to creation. The source VO itself receives
						// the destination CODVEND and is passed to createEntity, so later
						// iterations see the CODVEND set here.
						itemVO.setProperty("CODVEND", BigDecimalUtil.valueOf(item.getAttributeValue("CODVEND")));
						entityFacade.createEntity("VendedorVenda", (EntityVO)itemVO);
					}
				}				
			}
		}
		catch(Exception e)
		{
			// Marks the transaction rollback-only, so rows already created for earlier
			// destinations in this call are rolled back with it.
			throwsMGEExceptionRollingBack(e);
		}
		finally
		{
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}
	}

	public void salvaDadosDeVendedores(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try
		{
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = entityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(),"params");
			// nomeTabela selects both the table and, below, the key columns used for the duplicate
			// check and the insert.
			String nomeTabela = XMLUtils.getAttributeAsString(params,"nomeTabela");	
			//O nome da tabela entra direto no SQL; só as tabelas tratadas abaixo são aceitas
			if(!"TGFRGV".equals(nomeTabela) && !"TGFRPV".equals(nomeTabela) && !"TGFCVG".equals(nomeTabela)) {
				throw new Exception("Tabela não suportada: " + nomeTabela);
			}
			BigDecimal codVendOrigem = XMLUtils.getAttributeAsBigDecimal(params,"vendedorDeOrigem");	
			BigDecimal codVendDestino = XMLUtils.getAttributeAsBigDecimal(params,"vendedorDeDestino");	
			// queryExiste is built in two stages. Its first run counts all origin rows with only
			// CODVEND in the filter. After that run, the table-specific AND clauses are appended,
			// and from then on it checks whether the destination already has a given row.
			NativeSql queryExiste = new NativeSql(jdbcWrapper);
			queryExiste.setReuseStatements(true);
			queryExiste.appendSql("SELECT COUNT(1) FROM "+nomeTabela);
			queryExiste.appendSql(" WHERE CODVEND = :CODVEND ");
			queryExiste.setNamedParameter("CODVEND", codVendOrigem);
			
			NativeSql queryInsert = new NativeSql(jdbcWrapper);
			// Inserts are queued with addBatch in batches of up to 300 and reuse one prepared
			// statement.
			queryInsert.setBatchUpdateSize(300);
			queryInsert.setReuseStatements(true);
			queryInsert.appendSql("INSERT INTO "+nomeTabela);
			
			NativeSql query = new NativeSql(jdbcWrapper);
			query.setReuseStatements(true);
			query.appendSql(" SELECT * FROM "+nomeTabela);
			query.appendSql(" WHERE CODVEND = :CODVEND ");
			query.setNamedParameter("CODVEND", codVendOrigem);	
			ResultSet rsetExiste = queryExiste.executeQuery();
			// COUNT returns one row, so this throws CORE_E01524 exactly when the origin has no
			// rows in the chosen table.
			if(rsetExiste.next() && rsetExiste.getInt(1) == 0) {
				throw (Exception)SKError.registry(TSLevel.ERROR,"CORE_E01524",new Exception("Vendedor de origem não possui dados cadastrados."));
			}
			
			if("TGFRGV".equals(nomeTabela))
			{
				// For TGFRGV a row counts as a duplicate when CODVEND and CODGRUPOPROD match.
				queryExiste.appendSql(" AND CODGRUPOPROD = :CODGRUPOPROD ");
				
				queryInsert.appendSql(" (CODGRUPOPROD, CODVEND) VALUES (:CODGRUPOPROD, :CODVEND) ");
			}
			else if("TGFRPV".equals(nomeTabela))
			{
				// For TGFRPV a row counts as a duplicate when partner and region both match for
				// the destination.
				queryExiste.appendSql(" AND CODPARC = :CODPARC ");
				queryExiste.appendSql(" AND CODREG = :CODREG   ");
				
				queryInsert.appendSql(" (CODPARC, CODREG, CODVEND) VALUES (:CODPARC, :CODREG, :CODVEND) ");
			}
			else if("TGFCVG".equals(nomeTabela))
			{
				// For TGFCVG the commission is part of the match. A destination row with the same
				// group and partner type but another COMISSAO does not block the copy: origin (10,
				// 2, 5.0) against destination (10, 2, 3.0) still inserts.
				queryExiste.appendSql(" AND CODGRUPOPROD = :CODGRUPOPROD ");
				queryExiste.appendSql(" AND CODTIPPARC = :CODTIPPARC     ");
				queryExiste.appendSql(" AND COMISSAO = :COMISSAO         ");

				queryInsert.appendSql(" (CODGRUPOPROD, CODTIPPARC, COMISSAO, CODVEND) VALUES (:CODGRUPOPROD, :CODTIPPARC, :COMISSAO, :CODVEND) ");
			}
			
			
			// Each origin row is checked against the destination before it is queued; CODVEND in
			// queryExiste is rebound to the destination code, so each check counts destination
			// rows only.
			ResultSet rset = query.executeQuery();
			while (rset.next()) {
				if("TGFRGV".equals(nomeTabela))
				{
					BigDecimal codGrupoProd = rset.getBigDecimal("CODGRUPOPROD");
					
					queryExiste.setNamedParameter("CODVEND", codVendDestino);
					queryExiste.setNamedParameter("CODGRUPOPROD", codGrupoProd);
					ResultSet rsetExisteRGV = queryExiste.executeQuery();
					
					if(rsetExisteRGV.next() && rsetExisteRGV.getInt(1) > 0){
						continue;
					}
					
					queryInsert.setNamedParameter("CODGRUPOPROD", codGrupoProd);
					queryInsert.setNamedParameter("CODVEND", codVendDestino);
					
					queryInsert.addBatch();
					// Clears the bound values after queueing, before the next row binds its own.
					queryInsert.cleanParameters();
				}
				else if("TGFRPV".equals(nomeTabela))
				{
					BigDecimal codParc  = rset.getBigDecimal("CODPARC");
					BigDecimal codReg   = rset.getBigDecimal("CODREG");
					
					queryExiste.setNamedParameter("CODVEND", codVendDestino);
					queryExiste.setNamedParameter("CODPARC", codParc);
					queryExiste.setNamedParameter("CODREG", codReg);
					ResultSet rsetExisteRPV = queryExiste.executeQuery();
					
					if(rsetExisteRPV.next() && rsetExisteRPV.getInt(1) > 0){
						continue;
					}
					
					queryInsert.setNamedParameter("CODPARC", codParc);
					queryInsert.setNamedParameter("CODREG", codReg);
					queryInsert.setNamedParameter("CODVEND", codVendDestino);
					
					queryInsert.addBatch();
					queryInsert.cleanParameters();
				}
				else if("TGFCVG".equals(nomeTabela))
				{
					BigDecimal codGrupoProd = rset.getBigDecimal("CODGRUPOPROD");
					BigDecimal codTipParc   = rset.getBigDecimal("CODTIPPARC");
					BigDecimal comissao     = rset.getBigDecimal("COMISSAO");
					
					queryExiste.setNamedParameter("CODVEND", codVendDestino);
					queryExiste.setNamedParameter("CODGRUPOPROD", codGrupoProd);
					queryExiste.setNamedParameter("CODTIPPARC", codTipParc);
					queryExiste.setNamedParameter("COMISSAO", comissao);
					ResultSet rsetExisteCVG = queryExiste.executeQuery();
					
					if(rsetExisteCVG.next() && rsetExisteCVG.getInt(1) > 0){
						continue;
					}
					
					queryInsert.setNamedParameter("CODGRUPOPROD", codGrupoProd);
					queryInsert.setNamedParameter("CODTIPPARC", codTipParc);
					queryInsert.setNamedParameter("COMISSAO", comissao);
					queryInsert.setNamedParameter("CODVEND", codVendDestino);
					
					queryInsert.addBatch();
					queryInsert.cleanParameters();
				}
			}
			
			// Sends the inserts still queued in the batch before the query resources are released.
			queryInsert.flushBatchTail();
			
			NativeSql.releaseResources(queryInsert);
			NativeSql.releaseResources(queryExiste);
			NativeSql.releaseResources(query);
		}
		catch(Exception e)
		{
			// On any failure, including the two registered errors, the transaction is marked
			// rollback-only, so queued or sent inserts are not committed.
			throwsMGEExceptionRollingBack(e);
		}
		finally
		{
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}
	}    

	/**
	 * Stores the context that throwsMGEExceptionRollingBack uses; the container calls this before
	 * any service method.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
	{
		context = ctx;
	}

	/**
	 * Transfere todos os parceiros de uma região para outro vendedor
	 * @param ctx Contexto do serviço
	 * @throws MGEModelException
	 */
	public void tranfereParceirosDestaRegiaoParaEsteVendedor(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		
		try
		{
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = entityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			// params supplies the region, the target salesperson and whether only active partners
			// are moved.
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(),"params");
			BigDecimal codReg = XMLUtils.getAttributeAsBigDecimal(params,"codReg");
			BigDecimal codVend = XMLUtils.getAttributeAsBigDecimal(params,"codVend");
			boolean somenteAtivo = XMLUtils.getAttributeAsBoolean(params,"somenteParceiroAtivo");
			int parceirosAlterados = 0;
			
			// Partners already assigned to codVend are excluded, as is partner code 0. The active
			// filter is appended last and relies on the trailing space of the previous clause.
			StringBuffer where = new StringBuffer();
			where.append(" this.CODREG = ?");
			where.append(" AND CODVEND <> ?");
			where.append(" AND CODPARC <> 0 ");
			if (somenteAtivo) {
				where.append("AND ATIVO = 'S' ");
			}
			
			// findByDynamicFinder returns persistent entities rather than VOs, so changes can be
			// written back through setValueObject.
			Collection parceiros = entityFacade.findByDynamicFinder(new FinderWrapper("Parceiro",where.toString(),new Object[]{codReg,codVend}));
			
			// When no partner is left to move, including when all of them already belong to
			// codVend, the call fails with CORE_E01525.
			if (parceiros.isEmpty()) {
				throw (Exception) SKError.registry(TSLevel.ERROR,"CORE_E01525",new Exception("Não existem parceiros cadastrados nessa região."));
			}
			
			Iterator ite = parceiros.iterator();
			while (ite.hasNext()) {
				PersistentLocalEntity persistent = (PersistentLocalEntity)ite.next();
				DynamicVO itemVO = (DynamicVO)persistent.getValueObject();
				itemVO.setProperty("CODVEND",codVend);
				// Writing the VO back through the entity persists the new CODVEND, and each write
				// is counted once.
				persistent.setValueObject((EntityVO)itemVO);
				parceirosAlterados++;
			}
			
			// Reports how many partners were reassigned, e.g. 4 matching partners give
			// parceirosAlterados 4.
			XMLUtils.addContentElement(ctx.getBodyElement(), "parceirosAlterados",Integer.valueOf(parceirosAlterados));
		}
		catch (Exception e)
		{
			throwsMGEExceptionRollingBack(e);
		}
		finally
		{
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Requires context to be set. Marks the current container transaction rollback-only, then
	 * rethrows e wrapped by MGEModelException.throwMe.
	 */
	private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException
	{
		context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}
}
