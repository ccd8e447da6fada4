/*
 * Produces the next accounting batch number (NUMLOTE) for a company's record. The company's TCBEMP
 * setting NUMLOTESAUT picks the mode. "M" takes the number already on the record, and it is also
 * the mode when the company has no TCBEMP row. Any other value draws from a TGFNUM counter row
 * keyed by table name, company and series, which is created at zero if absent. That row is locked,
 * the next free number above it is found against existing TCBLOT batches, and the counter is
 * written back through updateUltimoCodigo before the number is returned.
 */
package br.com.meldaria.modelcore.dwfdata.keygen.tcb;

import br.com.meldaria.commons.controller.util.DateUtil;
import br.com.meldaria.jape.KeyGenerator;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.DatabaseStats;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.keygen.TgfNumKeyGen;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.apache.commons.lang.time.DateFormatUtils;

public class LotesKeyGen implements KeyGenerator {

	@Override
	public Object generateKey(KeyGenerateEvent event)throws PersistenceException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		BigDecimal result = null;
		try {
			hnd = JapeSession.open();
			
			DynamicVO vo = (DynamicVO)event.getVo();
			BigDecimal numLote = (BigDecimal) vo.getProperty("NUMLOTE");
			BigDecimal codEmpresa = (BigDecimal) vo.getProperty("CODEMP");
			// A null or negative company is rejected; zero passes this check.
			if (codEmpresa == null || codEmpresa.compareTo(BigDecimal.ZERO) < 0){
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04355", new Exception("É necessário informar uma empresa."));
			}			

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			// Default series "M" stays in force when the company has no TCBEMP row, which leads to
			// the manual branch below.
			String serie = "M";
			long start = System.currentTimeMillis();
			PreparedStatement pstmPrefContab = jdbc.getPreparedStatement("SELECT * FROM TCBEMP WHERE CODEMP = ?");
			pstmPrefContab.setBigDecimal(1, codEmpresa);
			ResultSet rsetPrefContab = pstmPrefContab.executeQuery();
			// The TCBEMP result set is kept open past this point because the "R" branch and the
			// non-Oracle update still read from it.
			if (rsetPrefContab.next()) {
				serie = rsetPrefContab.getString("NUMLOTESAUT");
			}
			
			ResultSet rsetTgfNum = null;
			PreparedStatement pstmTgfNum = null; 			
			if (!"M".equals(serie)) {
				String strTabela;
				// Series "R" keeps a separate counter per accounting period: the counter key is
				// "Lo" plus the period start date with its slashes removed.
				if (serie.equals("R")) {
					String strData = DateUtil.dataFormat(rsetPrefContab.getDate("DTINICPERCTB"), DateUtil.DATA).replace("/", "");
					strTabela = "Lo"+strData; 
				} else {
					strTabela = "TCBLOT";
				}
				
				StringBuffer sql = new StringBuffer();
				sql.append( "SELECT T.ULTCOD, T.SERIE, T.AUTOMATICO FROM TGFNUM T WHERE T.ARQUIVO = ? AND T.CODEMP = ? AND SERIE = ?");
			
				// dialeto 0 = Oracle
				boolean ehOracle = jdbc.getDialect() == 0;
				// On Oracle, FOR UPDATE locks the counter row until the transaction ends, so
				// concurrent callers cannot read the same ULTCOD.
				if (ehOracle) { 
					sql.append(" FOR UPDATE");
				} 
				
				// A scrollable, updatable cursor lets updateUltimoCodigo write ULTCOD back through
				// this same result set on Oracle.
				pstmTgfNum = jdbc.getPreparedStatement(sql.toString(), ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
				pstmTgfNum.setString(1, strTabela);
				pstmTgfNum.setBigDecimal(2, codEmpresa);
				pstmTgfNum.setString(3, serie);
	
				rsetTgfNum = pstmTgfNum.executeQuery();
				// With no counter row yet, one is inserted with ULTCOD 0 and the same statement is
				// run again, so the cursor points at the new row.
				if(!rsetTgfNum.next()){
					rsetTgfNum.close();
					StringBuilder queryTfpNum = new StringBuilder(); 
					queryTfpNum.append("INSERT INTO TGFNUM (ARQUIVO, CODEMP, SERIE, ULTCOD, ULTNOTATALAO, TIPOIMPRESSORA) ");
					queryTfpNum.append("VALUES (?, ?, ?, 0, 32767, '1')");
					PreparedStatement pstmInsTfpNum = jdbc.getPreparedStatement(queryTfpNum.toString());
					pstmInsTfpNum.setString(1, strTabela);
					pstmInsTfpNum.setBigDecimal(2, codEmpresa);
					pstmInsTfpNum.setString(3, serie);
					pstmInsTfpNum.executeUpdate();
					pstmInsTfpNum.close();
					
					rsetTgfNum = pstmTgfNum.executeQuery();
					if(!rsetTgfNum.next()){
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04357", new Exception("Não foi possivel iniciar a TGFNUM para 'TCBLOT'"));
					}
				}else if(!ehOracle){
					// Without FOR UPDATE, this update writes ULTCOD back unchanged so that the row
					// is locked by the write instead.
					PreparedStatement pstmUpdVazio = jdbc.getPreparedStatement("UPDATE TGFNUM SET ULTCOD = ((ULTCOD+1)-1) WHERE ARQUIVO = ? AND CODEMP = ? AND SERIE = ?");
					pstmUpdVazio.setString(1, strTabela);
					pstmUpdVazio.setBigDecimal(2, codEmpresa);
					pstmUpdVazio.setString(3, rsetPrefContab.getString("NUMLOTESAUT"));
					pstmUpdVazio.executeUpdate();
					pstmUpdVazio.close();
				}
				// ULTCOD is the last number issued; the candidate is one above it.
				int ultimo = rsetTgfNum.getInt(1);
				
				StringBuffer sqlBuf = new StringBuffer();
				if (ehOracle) {
					sqlBuf.append("SELECT * ");
					sqlBuf.append("  FROM (SELECT DISTINCT NUMLOTE");
					sqlBuf.append("        FROM TCBLOT");
					sqlBuf.append("        WHERE NUMLOTE IS NOT NULL AND NUMLOTE >= ?");
					// This query lists up to 100 existing batch numbers at or above the candidate,
					// in ascending order, for the gap check.
					sqlBuf.append("              AND CODEMP = ").append(codEmpresa);
					// Series "R" limits the check to batches whose REFERENCIA equals the record's
					// reference date.
					if ("R".equals(serie)) {
						Timestamp dataReferencia = vo.asTimestamp("REFERENCIA");
						sqlBuf.append("\t  \t\t AND REFERENCIA = '").append(DateFormatUtils.format(dataReferencia.getTime(), "dd/MM/yyyy")).append("'");
					}					
					sqlBuf.append("               ORDER BY 1)");
					sqlBuf.append("  WHERE ROWNUM <= 100");
				} else {
					sqlBuf.append("SELECT DISTINCT TOP 100 NUMLOTE FROM TCBLOT ");
					sqlBuf.append(" WHERE NUMLOTE IS NOT NULL");
					sqlBuf.append("\t\t  AND NUMLOTE >= ? ");
					sqlBuf.append("\t\t  AND CODEMP = ").append(codEmpresa);
					if ("R".equals(serie)) {
						Timestamp dataReferencia = vo.asTimestamp("REFERENCIA");
						sqlBuf.append("\t  AND REFERENCIA = '").append(DateFormatUtils.format(dataReferencia.getTime(), "dd/MM/yyyy")).append("'");
					}					
					sqlBuf.append(" ORDER BY 1");
				}
				PreparedStatement pstmConfere = jdbc.getPreparedStatementForSearch(sqlBuf.toString());
	
				// Example: ULTCOD 41 gives candidate 42, which the gap check may move past numbers
				// already in use; its result becomes the number stored and returned.
				ultimo++;
				ultimo = TgfNumKeyGen.verificaBuracosNumeracao(ultimo, pstmConfere);			
				pstmConfere.close();
				updateUltimoCodigo(jdbc, pstmTgfNum, rsetTgfNum, ultimo, codEmpresa, ehOracle);
				result = BigDecimal.valueOf(ultimo);
			} else {
				// Manual mode requires the caller to have filled NUMLOTE.
				if (numLote == null) {
					throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E04356", new PersistenceException("O número do lote deve ser informado."));
				}
				result = numLote;
			}

			if (pstmPrefContab != null) {
				pstmPrefContab.close();
			}
			if (rsetPrefContab != null) {
				rsetPrefContab.close();
			}
			if (rsetTgfNum != null) {
				rsetTgfNum.close();
			}
			if (pstmTgfNum != null) {
				pstmTgfNum.close();
			}
			// Records the elapsed time of this key generation under "LOTE_CONTABILIDADE".
			DatabaseStats.get().regKeyGenCall("LOTE_CONTABILIDADE", System.currentTimeMillis() - start);
		} catch (Exception e) {
			// Every failure, including the registered errors above, is rethrown as a
			// PersistenceException; the finally block still closes both sessions.
			PersistenceException.throwMe(e);
		} finally{
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
		return result;
	}

	private void updateUltimoCodigo(JdbcWrapper jdbc,
									PreparedStatement pstm,
									ResultSet rset,
									int ultimo,
									BigDecimal codEmpresa,
									boolean ehOracle
									) throws Exception{
		// On Oracle, the new value goes through the locked, updatable cursor row; otherwise an
		// UPDATE is issued using the SERIE read from that row.
		if (ehOracle) {
			pstm.setMaxRows(0);
			rset.updateInt(1, ultimo);
			rset.updateRow();
		}else{
			PreparedStatement updPstm = jdbc.getPreparedStatement("UPDATE TGFNUM SET ULTCOD = ? WHERE ARQUIVO = 'TCBLOT' AND CODEMP = ? AND SERIE = ?");
			updPstm.setInt(1, ultimo);
			updPstm.setBigDecimal(2, codEmpresa);
			updPstm.setString(3, rset.getString("SERIE"));
			updPstm.executeUpdate();
			updPstm.close();
		}
	}
}
