/*
 * Keeps the three ST base fields of a tax-change note item consistent, and then rewrites the
 * matching product row. Before an update, the edited field drives the other two through QTDNEG and
 * QTDREC, and the row is flagged as manually entered. After the update, the product's ST values in
 * TGFPMT are rebuilt from the summed note items of the same company, date and product, using the
 * internal rate from TGFMTP.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;

public class NotasMudancaTributacaoListener extends PersistenceEventAdapter{
	
	/**
	 * A 64-digit HALF_UP context for every division here, since BigDecimal.divide without a
	 * context throws on results like 1/3.
	 */
	private static MathContext mathCtx= new MathContext(64, RoundingMode.HALF_UP);
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {

	}	
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO notasMudancaTributacaoVO = (DynamicVO) event.getVo();
		ModifingFields modifingFields = event.getModifingFields();
		// Only the first changed field, in this order, is used when several change at once. A
		// QTDNEG or QTDREC of zero, or a null one read as zero, makes the division throw
		// ArithmeticException. Example: BASESUBSTIT 300, QTDNEG 10 and QTDREC 4 give a unit base
		// of 30 and a received base of 120.
		if(modifingFields.isModifingAny("BASESUBSTIT")) {
			BigDecimal baseSubstit = (BigDecimal) modifingFields.getNewValue("BASESUBSTIT");
			BigDecimal qtdRec = notasMudancaTributacaoVO.asBigDecimalOrZero("QTDREC");
			BigDecimal qtdNeg = notasMudancaTributacaoVO.asBigDecimalOrZero("QTDNEG");
			BigDecimal baseSustitUn = baseSubstit.divide(qtdNeg, mathCtx);
			BigDecimal baseSustitRec = baseSustitUn.multiply(qtdRec);
			notasMudancaTributacaoVO.setProperty("BASESUBSTITUN", baseSustitUn);
			notasMudancaTributacaoVO.setProperty("BASESUBSTITREC",baseSustitRec );
			notasMudancaTributacaoVO.setProperty("DIGITADO", "S");
		}else if(modifingFields.isModifingAny("BASESUBSTITREC")) {
			BigDecimal baseSustitRec = (BigDecimal) modifingFields.getNewValue("BASESUBSTITREC");
			BigDecimal qtdRec = notasMudancaTributacaoVO.asBigDecimalOrZero("QTDREC");
			BigDecimal qtdNeg = notasMudancaTributacaoVO.asBigDecimalOrZero("QTDNEG");
			// Example: a received base of 120 with QTDREC 4 and QTDNEG 10 gives 300 in total and
			// 30 per unit.
			BigDecimal baseSustit = baseSustitRec.divide(qtdRec, mathCtx).multiply(qtdNeg);
			BigDecimal baseSustitUn = baseSustit.divide(qtdNeg, mathCtx);
			notasMudancaTributacaoVO.setProperty("BASESUBSTITUN", baseSustitUn);
			notasMudancaTributacaoVO.setProperty("BASESUBSTIT",baseSustit);
			notasMudancaTributacaoVO.setProperty("DIGITADO", "S");
		}else if(modifingFields.isModifingAny("BASESUBSTITUN")) {
			BigDecimal baseSustitUn = (BigDecimal) modifingFields.getNewValue("BASESUBSTITUN");
			BigDecimal qtdRec = notasMudancaTributacaoVO.asBigDecimalOrZero("QTDREC");
			BigDecimal qtdNeg = notasMudancaTributacaoVO.asBigDecimalOrZero("QTDNEG");
			// Example: a unit base of 30 with QTDNEG 10 and QTDREC 4 gives 300 and 120, with no
			// division involved.
			BigDecimal baseSustit = baseSustitUn.multiply(qtdNeg);
			BigDecimal baseSustitRec = baseSustitUn.multiply(qtdRec);
			notasMudancaTributacaoVO.setProperty("BASESUBSTIT", baseSustit);
			notasMudancaTributacaoVO.setProperty("BASESUBSTITREC",baseSustitRec);
			notasMudancaTributacaoVO.setProperty("DIGITADO", "S");
		}
	}
	
	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		DynamicVO notasMudancaTributacaoVO = (DynamicVO) event.getVo();
		boolean usaBaseTotalEstoque = false;
		BigDecimal aliqInterna = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rset = null; 
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			// The session opened here is closed in the finally block, after the statement and
			// result set are freed.
			jdbc.openSession();
			// BUSCANDO ALIQ INTERNA COTAB
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT ALIQINTERNA, nullValue(GERASPEDBASEST, 'N') AS GERASPEDBASEST");
			sql.appendSql(" FROM TGFMTP");
			sql.appendSql(" WHERE CODEMP=:CODEMP");
			sql.appendSql(" AND DTMTP=:DTMTP");
			sql.setNamedParameter("CODEMP", notasMudancaTributacaoVO.asBigDecimal("CODEMP"));
			sql.setNamedParameter("DTMTP", notasMudancaTributacaoVO.asTimestamp("DTMTP"));
			rset = sql.executeQuery();
			// With no TGFMTP row, aliqInterna stays null and usaBaseTotalEstoque stays false.
			// usaBaseTotalEstoque is true only when the column reads 'S'.
			if(rset.next()) {
				aliqInterna = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("ALIQINTERNA"));
				usaBaseTotalEstoque = "S".equals(rset.getString("GERASPEDBASEST"));
			}
		
			// A missing or non-positive rate falls back to 18.
			aliqInterna = (aliqInterna!= null && aliqInterna.compareTo(BigDecimal.ZERO) > 0) ? aliqInterna :  BigDecimalUtil.valueOf(18L);
			
			//ALTERA OS PRODUTOS
			sql = new NativeSql(jdbc);
			// Aggregate SUMs without GROUP BY return one row, so the loop below runs once per
			// call.
			sql.appendSql("SELECT SUM(BASESUBSTIT) AS BASESUBSTIT, SUM(BASESUBSTITREC) AS BASESUBSTITREC, SUM(QTDREC) AS QTDREC");
			sql.appendSql(" FROM TGFNPMT");
			sql.appendSql(" WHERE CODEMP = :CODEMP");
			sql.appendSql(" AND DTMTP = :DTMTP");
			sql.appendSql(" AND CODPROD = :CODPROD");
			sql.setNamedParameter("CODEMP", notasMudancaTributacaoVO.asBigDecimal("CODEMP"));
			sql.setNamedParameter("DTMTP", notasMudancaTributacaoVO.asTimestamp("DTMTP"));
			sql.setNamedParameter("CODPROD", notasMudancaTributacaoVO.asBigDecimal("CODPROD"));
			rset = sql.executeQuery();
			while(rset.next()) {
				sql = new NativeSql(jdbc);
				sql.appendSql("UPDATE TGFPMT SET BASESUBSTIT = :BASESUBSTIT, BASESUBSTITCOMPRA = :BASESUBSTITCOMPRA,");
				sql.appendSql(" BASESTESTOQUE = :BASESTESTOQUE, VLRICMSUNIT = :VLRICMSUNIT, NUNOTACOMPRA='',BASEICMS=:BASEICMS, CODPARCCOMPRA='',VLRCUSUTIL='N'");
				sql.appendSql(" WHERE CODEMP = :CODEMP ");
				sql.appendSql(" AND DTMTP = :DTMTP");
				sql.appendSql(" AND CODPROD = :CODPROD");
				sql.setNamedParameter("CODEMP", notasMudancaTributacaoVO.asBigDecimal("CODEMP"));
				sql.setNamedParameter("DTMTP", notasMudancaTributacaoVO.asTimestamp("DTMTP"));
				sql.setNamedParameter("CODPROD", notasMudancaTributacaoVO.asBigDecimal("CODPROD"));
				sql.setNamedParameter("BASESTESTOQUE",rset.getBigDecimal("BASESUBSTITREC"));
				sql.setNamedParameter("BASESUBSTIT", rset.getBigDecimal("BASESUBSTITREC"));
				sql.setNamedParameter("BASEICMS",rset.getBigDecimal("BASESUBSTITREC"));
				// The per-unit purchase base is the summed received base over the summed QTDREC.
				// Example: 120 over 4 gives 30.
				sql.setNamedParameter("BASESUBSTITCOMPRA",rset.getBigDecimal("BASESUBSTITREC").divide(rset.getBigDecimal("QTDREC"), mathCtx)); 
				BigDecimal baseSubstitCompra = rset.getBigDecimal("BASESUBSTITREC").divide(rset.getBigDecimal("QTDREC"), mathCtx);
				sql.setNamedParameter("VLRICMSCOMPRA", baseSubstitCompra.multiply(aliqInterna, mathCtx).divide(BigDecimalUtil.CEM_VALUE, mathCtx));
				// With a rate of 18, the total base of 120 gives VLRICMSUNIT 21.6, while the
				// per-unit base of 30 gives 5.4.
				if(usaBaseTotalEstoque) {
					sql.setNamedParameter("VLRICMSUNIT",rset.getBigDecimal("BASESUBSTITREC").multiply(aliqInterna, mathCtx).divide(BigDecimalUtil.CEM_VALUE,mathCtx));
				}else {
					sql.setNamedParameter("VLRICMSUNIT",baseSubstitCompra.multiply(aliqInterna, mathCtx).divide(BigDecimalUtil.CEM_VALUE,mathCtx));
				}
				//ATUALIZA OS PRODUTOS COM BASE NA QTDREC
				sql.executeUpdate();
			}
			
		}finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
