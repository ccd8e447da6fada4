/*
 * Fills unit ICMS-ST values on a record from the stored procedure GET_IMPOSTOS_RASTSTULTENTRADA
 * and keeps a flag, RASTSTULTENTRADA, on the matching EmpresaProdutoImpostos row keyed by CODEMP
 * and CODPROD. Inserts compute the values and then set that flag to "S", creating the row from the
 * Produto record if none exists. Updates only recompute, and deletes set the flag back to "N". The
 * insert path wraps its entity work between two calls to STP_SET_RASTRESTOQUE_PKG, switching a
 * database-side setting on and then off on the same JDBC session.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.ProcedureCaller;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.Types;

import javax.ejb.FinderException;

public class EntradaICMSSTListener extends PersistenceEventAdapter {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Values are computed before the flag row is touched, so a procedure failure aborts the insert
	 * before any EmpresaProdutoImpostos change.
	 */
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		this.calculaValoresICMSST(vo);
		this.insereTGFPEMVO(vo);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		this.calculaValoresICMSST(vo);
	}
	
	/**
	 * Runs after the record is gone and reads the keys from the event's value object.
	 */
	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		this.updateTFGPEMVO(vo);
	}
	
	/**
	 * Skips the lookup when DIGITADO is "S" (null is read as empty, so it is not "S"), when
	 * NUNOTAAMPARO is nonzero, or when any of the four keys is zero. In those cases the unit
	 * fields keep whatever the record already holds.
	 */
	private void calculaValoresICMSST(DynamicVO tgfcstVO) throws Exception {
		String digitado = StringUtils.getNullAsEmpty(tgfcstVO.asString("DIGITADO"));

		if (!digitado.equals("S") && 
				this.equalsZero(tgfcstVO.asBigDecimalOrZero("NUNOTAAMPARO"))) {
			BigDecimal codEmp = tgfcstVO.asBigDecimalOrZero("CODEMP");
			BigDecimal codProd = tgfcstVO.asBigDecimalOrZero("CODPROD");
			BigDecimal nuNota = tgfcstVO.asBigDecimalOrZero("NUNOTAENTRADA");
			BigDecimal sequencia = tgfcstVO.asBigDecimalOrZero("SEQUENCIAENTRADA");
			
			if (!this.equalsZero(codEmp) && !this.equalsZero(codProd) && 
					!this.equalsZero(nuNota) && !this.equalsZero(sequencia)) {
				
				JdbcWrapper jdbc = null;
				JapeSession.SessionHandle hnd = null;
				// Opens a Jape session and a JDBC session on the facade's wrapper; the finally
				// block closes them in reverse order even if the procedure fails.
				try {
					hnd = JapeSession.open();
					EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
					jdbc = dwfEntityFacade.getJdbcWrapper();
					jdbc.openSession();

					ProcedureCaller procCaller = new ProcedureCaller("GET_IMPOSTOS_RASTSTULTENTRADA");
					// CODEMP and CODPROD are checked above but not passed; only the entry note
					// number and sequence, plus the constant one, go to the procedure.
					procCaller.addInputParameter(nuNota); 
					procCaller.addInputParameter(sequencia);
					procCaller.addInputParameter(BigDecimal.ONE);
					// Seven FLOAT outputs are registered by name and read back by those same names
					// after execute.
					procCaller.addOutputParameter(Types.FLOAT, "P_VLRICMS");
					procCaller.addOutputParameter(Types.FLOAT, "P_BASESUBST");
					procCaller.addOutputParameter(Types.FLOAT, "P_VLRSUBST");
					procCaller.addOutputParameter(Types.FLOAT, "P_BASESTFCPINTANT");
					procCaller.addOutputParameter(Types.FLOAT, "P_VLRSTFCPINTANT");
					procCaller.addOutputParameter(Types.FLOAT, "P_PERCSTFCPINTANT");
					procCaller.addOutputParameter(Types.FLOAT, "P_PERCSUBST");
					procCaller.execute(jdbc.getConnection());
					
					// Results are written into the record before it is saved, so the stored row
					// carries them without a separate update.
					tgfcstVO.setProperty("VLRICMSUNIT", BigDecimalUtil.getValueOrZero(procCaller.resultAsBigDecimal("P_VLRICMS")));
	    		    tgfcstVO.setProperty("BASESUBSTUNIT", BigDecimalUtil.getValueOrZero(procCaller.resultAsBigDecimal("P_BASESUBST")));
	    		    tgfcstVO.setProperty("VLRSUBSTUNIT", BigDecimalUtil.getValueOrZero(procCaller.resultAsBigDecimal("P_VLRSUBST")));
	    		    tgfcstVO.setProperty("BASESTFCPINTANTUNIT", BigDecimalUtil.getValueOrZero(procCaller.resultAsBigDecimal("P_BASESTFCPINTANT")));
	    		    tgfcstVO.setProperty("VLRSTFCPINTANTUNIT", BigDecimalUtil.getValueOrZero(procCaller.resultAsBigDecimal("P_VLRSTFCPINTANT")));
	    		    tgfcstVO.setProperty("PERCSTFCPINTANTUNIT", BigDecimalUtil.getValueOrZero(procCaller.resultAsBigDecimal("P_PERCSTFCPINTANT")));
	    		    tgfcstVO.setProperty("PERCSUBST", BigDecimalUtil.getValueOrZero(procCaller.resultAsBigDecimal("P_PERCSUBST")));

				} finally {
					JdbcWrapper.closeSession(jdbc);
					JapeSession.close(hnd);
				}
			}	
		}
	}
	
	/**
	 * Sets RASTSTULTENTRADA to "S" on the EmpresaProdutoImpostos row for CODEMP and CODPROD,
	 * creating the row when the finder throws FinderException. A zero key returns early, yet the
	 * finally block still calls setPkgIsRastreando with false, so STP_SET_RASTRESTOQUE_PKG runs
	 * with "N" although it was never given "S".
	 */
	private void insereTGFPEMVO(DynamicVO tgfcstVO) throws Exception {
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			BigDecimal codEmp = tgfcstVO.asBigDecimalOrZero("CODEMP");
			BigDecimal codProd = tgfcstVO.asBigDecimalOrZero("CODPROD");
			
			if (this.equalsZero(codEmp) || this.equalsZero(codProd)) {
				return;
			}
			
			// The setting is switched on only after the key check and before the lookup, create or
			// update. An exception thrown by the switch-off call in finally replaces any exception
			// raised in the try.
			this.setPkgIsRastreando(jdbc, true);
			
			PersistentLocalEntity updTGFPEMEntity = null;
			DynamicVO produtoEmpresaVO = null;
			try {
				updTGFPEMEntity = dwfEntityFacade.findEntityByPrimaryKey("EmpresaProdutoImpostos", new Object[] {codEmp, codProd});
				produtoEmpresaVO = (DynamicVO) updTGFPEMEntity.getValueObject();
			} catch (FinderException ignored) {}
			
			if (produtoEmpresaVO == null) {
				// A new row starts from the entity's default values, then takes the keys, the flag
				// "S" and a fixed list of tax and stock fields copied from the Produto record for
				// CODPROD.
				produtoEmpresaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("EmpresaProdutoImpostos");
				DynamicVO produto = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", codProd);
				
				produtoEmpresaVO.setProperty("CODEMP", codEmp);
				produtoEmpresaVO.setProperty("CODPROD", codProd);
				produtoEmpresaVO.setProperty("RASTSTULTENTRADA", "S");
				produtoEmpresaVO.setProperty("GRUPOICMS", produto.getProperty("GRUPOICMS"));
				produtoEmpresaVO.setProperty("TEMICMS", produto.getProperty("TEMICMS"));
				produtoEmpresaVO.setProperty("TIPSUBST", produto.getProperty("TIPSUBST"));
				produtoEmpresaVO.setProperty("USOPROD", produto.getProperty("USOPROD"));
				produtoEmpresaVO.setProperty("CODICMSFAST", produto.getProperty("CODICMSFAST"));
				produtoEmpresaVO.setProperty("CODPRODROI", produto.getProperty("CODPRODROI"));
				produtoEmpresaVO.setProperty("DESCMAX", produto.getProperty("DESCMAX"));
				produtoEmpresaVO.setProperty("ALIQICMSINTEFD", produto.getProperty("ALIQICMSINTEFD"));
				produtoEmpresaVO.setProperty("LEADTIME", produto.getProperty("LEADTIME"));
				produtoEmpresaVO.setProperty("ORIGPROD", produto.getProperty("ORIGPROD"));
				produtoEmpresaVO.setProperty("CAT1799SPRES", produto.getProperty("CAT1799SPRES"));
				produtoEmpresaVO.setProperty("CSTIPIENT", produto.getProperty("CSTIPIENT"));
				produtoEmpresaVO.setProperty("CSTIPISAI", produto.getProperty("CSTIPISAI"));
				produtoEmpresaVO.setProperty("TEMIPICOMPRA", produto.getProperty("TEMIPICOMPRA"));
				produtoEmpresaVO.setProperty("TEMIPIVENDA", produto.getProperty("TEMIPIVENDA"));
				produtoEmpresaVO.setProperty("USALOTEDTFAB", produto.getProperty("USALOTEDTFAB"));
				produtoEmpresaVO.setProperty("USALOTEDTVAL", produto.getProperty("USALOTEDTVAL"));
				produtoEmpresaVO.setProperty("TIPCONTEST", produto.getProperty("TIPCONTEST"));
				produtoEmpresaVO.setProperty("LOCALIZACAO", produto.getProperty("LOCALIZACAO"));
				produtoEmpresaVO.setProperty("ESTMAX", produto.getProperty("ESTMAX"));
				produtoEmpresaVO.setProperty("ESTMIN", produto.getProperty("ESTMIN"));
				produtoEmpresaVO.setProperty("GRUPOICMS2", produto.getProperty("GRUPOICMS2"));
				produtoEmpresaVO.setProperty("MVAPADRAO", produto.getProperty("MVAPADRAO"));
				produtoEmpresaVO.setProperty("ALIQGERAL", produto.getProperty("ALIQGERAL"));
				produtoEmpresaVO.setProperty("PERCCMTNAC", produto.getProperty("PERCCMTNAC"));
				produtoEmpresaVO.setProperty("PERCCMTFED", produto.getProperty("PERCCMTFED"));
				produtoEmpresaVO.setProperty("PERCCMTEST", produto.getProperty("PERCCMTEST"));
				produtoEmpresaVO.setProperty("PERCCMTIMP", produto.getProperty("PERCCMTIMP"));
				produtoEmpresaVO.setProperty("CODENQIPIENT", produto.getProperty("CODENQIPIENT"));
				produtoEmpresaVO.setProperty("CODENQIPISAI", produto.getProperty("CODENQIPISAI"));
				produtoEmpresaVO.setProperty("CODESPECST", produto.getProperty("CODESPECST"));
				produtoEmpresaVO.setProperty("TEMRASTROLOTE", produto.getProperty("TEMRASTROLOTE"));
				produtoEmpresaVO.setProperty("CODCTACTBEFD", produto.getProperty("CODCTACTBEFD"));
				produtoEmpresaVO.setProperty("CALCDIFAL", produto.getProperty("CALCDIFAL"));
				produtoEmpresaVO.setProperty("CODFCI", produto.getProperty("CODFCI"));
				produtoEmpresaVO.setProperty("PERCREDBASEICMSEFET", produto.getProperty("PERCREDBASEICMSEFET"));

				updTGFPEMEntity = dwfEntityFacade.createEntity("EmpresaProdutoImpostos", (EntityVO) produtoEmpresaVO);
			} else {
				// An existing row keeps its other values; only the flag changes, and it is written
				// back through the same entity.
				produtoEmpresaVO.setProperty("RASTSTULTENTRADA", "S");
				updTGFPEMEntity.setValueObject((EntityVO) produtoEmpresaVO);
			}
			
		} finally {
			this.setPkgIsRastreando(jdbc, false);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Passes "S" or "N" to STP_SET_RASTRESTOQUE_PKG on the given wrapper's connection. Any failure
	 * is rethrown as a new Exception whose text says whether switching on or off failed and
	 * appends the original message.
	 */
	private void setPkgIsRastreando(JdbcWrapper jdbcWrapper, boolean isRastreando) throws Exception {
		try {
			ProcedureCaller procCaller = new ProcedureCaller("STP_SET_RASTRESTOQUE_PKG");
			procCaller.addInputParameter(isRastreando ? "S" : "N");
			procCaller.execute(jdbcWrapper.getConnection());
		} catch (Exception e) {
			throw new Exception("Erro ao tentar " + (isRastreando ? "ligar" : "desligar") + " as variáveis de rastreamento de estoque! \n " + e.getMessage());
		}
	}
	
	/**
	 * Unlike the insert path, this opens no Jape or JDBC session and does not call
	 * setPkgIsRastreando. It finds the row, sets RASTSTULTENTRADA to "N" and writes it back, doing
	 * nothing for a zero key or a missing row.
	 */
	private void updateTFGPEMVO(DynamicVO tgfcstVO) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		BigDecimal codEmp = tgfcstVO.asBigDecimalOrZero("CODEMP");
		BigDecimal codProd = tgfcstVO.asBigDecimalOrZero("CODPROD");
		
		if (this.equalsZero(codEmp) || this.equalsZero(codProd)) {
			return;
		}
		
		PersistentLocalEntity updTGFPEMEntity;
		try {
			updTGFPEMEntity = dwfEntityFacade.findEntityByPrimaryKey("EmpresaProdutoImpostos", new Object[] {codEmp, codProd});
		
			DynamicVO tgfpemVO = (DynamicVO) updTGFPEMEntity.getValueObject();

			tgfpemVO.setProperty("RASTSTULTENTRADA", "N");
			updTGFPEMEntity.setValueObject((EntityVO) tgfpemVO);
		} catch (FinderException ignored) {}
	}
	
	/**
	 * Uses compareTo rather than equals so that scale is ignored: 0.00 counts as zero, whereas
	 * BigDecimal.equals would treat it as different from 0.
	 */
	private boolean equalsZero(BigDecimal value) throws Exception {
		return (value.compareTo(BigDecimal.ZERO) == 0);
	}
	
}
