/*
 * Copies the fiscal bookkeeping blocks and their registers of one type from a source company to a
 * destination company, reading the company codes, the type and the overwrite flag from the "param"
 * node of the XML request. The copy runs inside a Jape session. Depending on sobreporConfig, it
 * either deletes the destination rows first or filters out source rows the destination already
 * has. It then re-creates each remaining source row with CODEMP switched to the destination. On
 * any exception the container transaction is marked rollback-only, which relies on
 * setSessionContext having run before copiarBloco.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class BlocosEscrituracaoFiscalSPBean 
implements SessionBean 
{
	/**
	 * Set by the container through setSessionContext and used only in copiarBloco's catch block to
	 * mark the transaction rollback-only.
	 */
	private SessionContext context;
	
	/**
	 * Rotina<b>completa</b> de <b>importação de blocos</b>.
	 * <br><br>
	 * Os blocos e registros da empresa de origem são copiados para a empresa de destino.
	 * Quando <b>sobreporConfig</b> é falso, os blocos/registros já existentes no destino são mantidos.
	 * 
	 * @param ctx <b>ctx</b><br>
	 * <b>Estrutura</b><br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;  &lt;requestBody&gt;<br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;  &lt;param (Nó XML obrigatório, com os atributos abaixo)<br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; codEmpOrigem=<b>[código da empresa que já possui os dados]</b><br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; codEmpDest=<b>[código da empresa que receberá os dados]</b><br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; tipo=<b>[tipo]</b><br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; sobreporConfig=<b>[true para sobrescrever dados já existentes]</b> /&gt;<br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;  &lt;/requestBody&gt;<br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;<br>	  
	 * @throws MGEModelException <b>mex</b>
	 */
	@SuppressWarnings("unchecked")
	public void copiarBloco(ServiceContext ctx) throws MGEModelException{
		// Declared outside the try so the finally block can close the session on every exit path.
		JapeSession.SessionHandle hnd = null;
		try{
			hnd = JapeSession.open();
			EntityFacade ef = EntityFacadeFactory.getDWFFacade();
			
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			
			BigDecimal codEmpOrigem = XMLUtils.getAttributeAsBigDecimal(param, "codEmpOrigem" );
			BigDecimal codEmpDest = XMLUtils.getAttributeAsBigDecimal(param, "codEmpDest");
			BigDecimal tipo = XMLUtils.getAttributeAsBigDecimal(param, "tipo" );
			boolean sobreporConfig = XMLUtils.getAttributeAsBoolean(param, "sobreporConfig" );	
			
			// Shared filter: bound as {codEmpDest, tipo} it selects the destination rows to
			// delete, and bound as {codEmpOrigem, tipo} it selects the source rows to copy.
			String whereComun = " this.CODEMP = ? "+
								" AND this.TIPO = ? ";
			
			// Blocks and registers need separate builders because the no-overwrite branch appends
			// a different NOT EXISTS clause to each.
			StringBuilder whereBlocos = new StringBuilder(whereComun);
			StringBuilder whereRegistros = new StringBuilder(whereComun);
			
			// These default bindings select every source row of the type; the no-overwrite branch
			// replaces them with three-element arrays.
			Object[] keyBlocos = new Object[]{codEmpOrigem, tipo};
			Object[] keyRegistros = new Object[]{codEmpOrigem, tipo};
			
			// Overwrite mode deletes all destination blocks and registers of this type, so copying
			// every source row cannot leave duplicates behind.
			if(sobreporConfig){
				ef.removeByCriteria(new FinderWrapper("BlocosEscrituracaoFiscal", whereBlocos.toString(), new Object[]{codEmpDest, tipo}));
				ef.removeByCriteria(new FinderWrapper("RegistrosEscrituracaoFiscal", whereRegistros.toString(), new Object[]{codEmpDest, tipo}));
			}else{
				// Skips source blocks whose BLOCO already exists in the destination for the same
				// TIPO. For example, if the source has blocks A and B and the destination has A,
				// only B is copied.
				whereBlocos.append(" AND NOT EXISTS(SELECT 1 ");
				whereBlocos.append("				FROM TGFEFB EFB1");
				whereBlocos.append("				WHERE EFB1.CODEMP = ? ");
				whereBlocos.append("					  AND EFB1.TIPO = this.TIPO ");
				whereBlocos.append("					  AND EFB1.BLOCO = this.BLOCO)");
				// The third placeholder, the one in the subquery, binds codEmpDest, so the order
				// of this array has to follow the order of the "?" marks.
				keyBlocos = new Object[]{codEmpOrigem, tipo, codEmpDest};
				
				// Registers are matched on both BLOCO and REGISTRO, so a register is copied even
				// when its block already existed in the destination.
				whereRegistros.append(" AND NOT EXISTS(SELECT 1 ");
				whereRegistros.append("					FROM TGFEFR EFR1");
				whereRegistros.append("					WHERE EFR1.CODEMP = ? ");
				whereRegistros.append("					  	  AND EFR1.TIPO = this.TIPO ");
				whereRegistros.append("					  	  AND EFR1.BLOCO = this.BLOCO ");
				whereRegistros.append("					  	  AND EFR1.REGISTRO = this.REGISTRO)");
				keyRegistros = new Object[]{codEmpOrigem, tipo, codEmpDest};
			}
			
			// Blocks are inserted before registers.
			Collection blocos = ef.findByDynamicFinder(new FinderWrapper("BlocosEscrituracaoFiscal", whereBlocos.toString(), keyBlocos));
			Iterator ite = blocos.iterator();
			while(ite.hasNext()){
				PersistentLocalEntity per = (PersistentLocalEntity) ite.next();
				DynamicVO vo = (DynamicVO)per.getValueObject();
				// The value object read from the source row is reused with only CODEMP changed, so
				// every other column, including TIPO, is copied as it is.
				vo.setProperty("CODEMP", codEmpDest);
				ef.createEntity("BlocosEscrituracaoFiscal", (EntityVO) vo);
			}
			
			Collection registros = ef.findByDynamicFinder(new FinderWrapper("RegistrosEscrituracaoFiscal", whereRegistros.toString(), keyRegistros));
			Iterator itereg = registros.iterator();
			while(itereg.hasNext()){
				PersistentLocalEntity perReg = (PersistentLocalEntity) itereg.next();
				DynamicVO voReg = (DynamicVO)perReg.getValueObject();
				voReg.setProperty("CODEMP", codEmpDest);
				ef.createEntity("RegistrosEscrituracaoFiscal", (EntityVO) voReg);
			}
			
		}catch(Exception e){
			// Rolling back also undoes the overwrite-mode deletions when a later insert fails, so
			// the destination is not left emptied.
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
			
		}finally{
			JapeSession.close(hnd);
		}
		
		
		
	}
	

	public void ejbActivate() throws EJBException, RemoteException {
		
	}

	public void ejbPassivate() throws EJBException, RemoteException {
		
	}

	public void ejbRemove() throws EJBException, RemoteException {
		
	}

	public void setSessionContext(SessionContext sessionContext) throws EJBException, RemoteException {
		this.context = sessionContext;		
	}

}
