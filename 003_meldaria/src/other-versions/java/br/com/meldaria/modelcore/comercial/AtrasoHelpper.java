/*
 * Computes a partner's overdue position as of a base date: the oldest due date and the summed
 * amount of TGFFIN titles with RECDESP = 1 and PROVISAO = 'N' that fall due before a cutoff. The
 * cutoff is the base date minus either the partner's own TOLERINADIMP days or a global grace-days
 * parameter. Further parameters decide whether all partners sharing a CODPARCMATRIZ are summed
 * together, and whether titles settled after the base date still count as open. One JDBC wrapper
 * serves both queries and is closed at the end.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class AtrasoHelpper {

	/**
	 * Retorna o atraso de um parceiro
	 * @param parceiroVO
	 * @return DadosAtraso
	 * @throws Exception
	 */
	public static DadosAtraso getAtrasoParceiro(final DynamicVO parceiroVO, Timestamp dtBase) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// Partner zero is rejected before any parameter is read or any query is run.
		if(parceiroVO.asInt("CODPARC") == 0){
			throw new IllegalStateException("Não existe atraso para o parceiro zero.");
		}
		boolean isBaixaFuturaAberta = (Boolean) MGECoreParameter.getParameter("com.considera.baixa.futura");
		boolean isAtrasoPorMatriz = (Boolean) MGECoreParameter.getParameter("com.atraso.por.matriz");
		boolean toleraInadimplencia = (Boolean) MGECoreParameter.getParameter("com.usa.tolerancia.inadimplencia");
		if(dtBase == null){
			// With no base date, the cutoff is counted from today with the time cleared.
			dtBase = new Timestamp(TimeUtils.clearTime(System.currentTimeMillis()));
		}
		
		//Query de atraso;
		StringBuffer queAtrasoBuff = new StringBuffer();
		// Because RECDESP is filtered to 1, SUM(VLRDESDOB * RECDESP) equals the plain sum of
		// VLRDESDOB.
		queAtrasoBuff.append("SELECT MIN(DTVENC) AS DTVENC, SUM(VLRDESDOB * RECDESP) AS DEBITO ");
		queAtrasoBuff.append("FROM TGFFIN ");
		queAtrasoBuff.append("WHERE CODPARC = ? ");
		queAtrasoBuff.append("AND DTVENC < ? ");
		queAtrasoBuff.append("AND RECDESP = 1 ");
		queAtrasoBuff.append("AND (DHBAIXA IS NULL OR DHBAIXA > ?) ");
		queAtrasoBuff.append("AND PROVISAO = 'N' ");
		
		BigDecimal codParc = parceiroVO.asBigDecimal("CODPARC");
		// When matrix grouping is on and the partner has a CODPARCMATRIZ, the whole query is
		// rebuilt to cover every partner sharing it. The code returned in the result also becomes
		// that CODPARCMATRIZ.
		if(isAtrasoPorMatriz && parceiroVO.asInt("CODPARCMATRIZ") != 0){
			codParc = parceiroVO.asBigDecimal("CODPARCMATRIZ");
			queAtrasoBuff = new StringBuffer();
			queAtrasoBuff.append("SELECT MIN(F.DTVENC) AS DTVENC, SUM(F.VLRDESDOB * F.RECDESP) AS DEBITO ");
			queAtrasoBuff.append("FROM TGFPAR P ");
			queAtrasoBuff.append(", TGFFIN F ");
			queAtrasoBuff.append("WHERE P.CODPARCMATRIZ = ? ");
			queAtrasoBuff.append("AND P.CODPARC = F.CODPARC ");
			queAtrasoBuff.append("AND F.DTVENC < ? ");
			queAtrasoBuff.append("AND (F.DHBAIXA IS NULL OR F.DHBAIXA > ?) ");
			queAtrasoBuff.append("AND F.RECDESP = 1 ");
			queAtrasoBuff.append("AND F.PROVISAO = 'N' ");
		}
		
		JdbcWrapper jdbcWrapper = null;
		try{
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			NativeSql queAtraso = new NativeSql(jdbcWrapper);
			
			Timestamp dtVenc = null;
			if(toleraInadimplencia){
				//seleciona dentro da propria query
				queAtraso.addParameter(codParc);
				ResultSet rset = queAtraso.executeQuery("SELECT TOLERINADIMP FROM TGFPAR WHERE CODPARC = ?");
				if(rset.next()){
					Calendar cal = new GregorianCalendar();
					cal.setTimeInMillis(dtBase.getTime());
					// Example: a base date of the 10th and TOLERINADIMP of 3 give a cutoff of the
					// 7th, so only titles due before the 7th count.
					cal.add(Calendar.DATE, rset.getInt("TOLERINADIMP") * -1);
					dtVenc = new Timestamp(cal.getTimeInMillis());
				}
				rset.close();
			}
			//se ainda não escolheu então é por parâmetro mesmo
			if(dtVenc == null){
				BigDecimal diasCarencia = (BigDecimal) MGECoreParameter.getParameter("com.dias.carencia.atraso");
				Calendar cal = new GregorianCalendar();
				cal.setTimeInMillis(dtBase.getTime());
				cal.add(Calendar.DATE, diasCarencia.intValue() * -1);
				dtVenc = new Timestamp(cal.getTimeInMillis());
			}
			
			// Clears the codParc bound for the tolerance lookup, so the main query's placeholders
			// line up with the parameters added next.
			queAtraso.cleanParameters();
			queAtraso.addParameter(codParc);
			queAtraso.addParameter(dtVenc);
			if(isBaixaFuturaAberta){
				queAtraso.addParameter(new Timestamp(TimeUtils.getDayEnd(dtBase.getTime())));
			} else {
				//Como o parâmetro diz que a baixa futura NÃO SERÁ CONSIDERADA então altera..
				//Altera a clausula para não olhar mais no segundo parâmetro
				StringUtils.replaceString("AND (F.DHBAIXA IS NULL OR F.DHBAIXA > ?)", " AND F.DHBAIXA IS NULL ", queAtrasoBuff, false);
				StringUtils.replaceString("AND (DHBAIXA IS NULL OR DHBAIXA > ?)", " AND DHBAIXA IS NULL ", queAtrasoBuff, false);
			}
			
			ResultSet rset = queAtraso.executeQuery(queAtrasoBuff);
			// An aggregate without GROUP BY returns one row even when nothing matches. In that
			// case DTVENC is null and getDouble reads the SQL NULL sum as 0.
			if(rset.next()){
				return new DadosAtraso(codParc, rset.getTimestamp("DTVENC"), rset.getDouble("DEBITO"));
			} else {
				return new DadosAtraso(codParc, null, 0D);
			}
		} finally {
			if(jdbcWrapper != null) jdbcWrapper.closeSession();
		}
	}
	
	/**
	 * Mutable result holder: the partner or matrix code that was queried, the oldest overdue date
	 * (null when there is none) and the summed debit.
	 */
	public static class DadosAtraso {
		private BigDecimal codParc;
		private Timestamp dtVenc;
		private double debito;

		public DadosAtraso(BigDecimal codParc, Timestamp dtVenc, double debito) {
			super();
			this.codParc = codParc;
			this.dtVenc = dtVenc;
			this.debito = debito;
		}

		public BigDecimal getCodParc() {
			return codParc;
		}

		public void setCodParc(BigDecimal codParc) {
			this.codParc = codParc;
		}

		public Timestamp getDtVenc() {
			return dtVenc;
		}

		public void setDtVenc(Timestamp dtVenc) {
			this.dtVenc = dtVenc;
		}

		public double getDebito() {
			return debito;
		}

		public void setDebito(double debito) {
			this.debito = debito;
		}
	}
	
}
