/*
 * Checks a set of financial records chosen for reversal and groups related records. Callers fill
 * the NUFIN list through getFinanceirosParaEstorno or its setter, then call
 * getParametrosDosTitulos, which builds a query from that list and passes each row to
 * verificarParametrosParaEstornoMultiplos to raise four flags from "N" to "S". It then returns the
 * flags as a status element. Nothing in getParametrosDosTitulos resets the flags, so a reused
 * instance carries earlier results forward. The static getFinanceirosPorNUBCO uses no instance
 * state and groups records by bank movement or cheque return, or gives each its own group.
 */
package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.SQLUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class EstornoMultiploHelper{

	/**
	 * Supplies the JDBC wrapper for the flag query and is passed to FinanceiroUtils and
	 * EstornoHelper for each row.
	 */
	private EntityFacade dwfEntityFacade;
    /**
     * NUFIN values placed in the IN clause; stays null until the getter or setter fills it.
     */
    private List<BigDecimal> financeirosParaEstorno;
	/**
	 * Each of the four flags holds "N" or "S" and becomes one attribute of the status element; the
	 * constructor sets all of them to "N".
	 */
	private String baixaConj = "";
	private String conciliado = "";
	private String antecipacao = "";
	private String recomposicao = "";
	
	public EstornoMultiploHelper(EntityFacade dwfEntityFacade){
		this.dwfEntityFacade = dwfEntityFacade;
		this.baixaConj = "N";
		this.conciliado = "N";
		this.antecipacao = "N";
		this.recomposicao = "N";
	}
	
	/**
	 * Opens a Jape session and a JDBC session and runs the query from buildQuery. The finally
	 * block closes the JDBC session, the result set and the Jape session even when a row check
	 * throws, and the flags are read only after that.
	 */
	public Element getParametrosDosTitulos() throws Exception {
		JdbcWrapper jdbcWrapper = null;
		JapeSession.SessionHandle hnd = null;
		ResultSet rs=null;
		PreparedStatement ps;
		String query = buildQuery();
		
		try{
			hnd = JapeSession.open();
			jdbcWrapper = this.dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			ps = jdbcWrapper.getPreparedStatement(query);
			rs = ps.executeQuery();
			
			// Rows can only raise flags, so a single matching record is enough for its flag to
			// read "S" in the result.
			while(rs.next()){
				verificarParametrosParaEstornoMultiplos(rs);
			}
		}finally{
			if(jdbcWrapper != null)
				jdbcWrapper.closeSession();
			if(rs != null)
				rs.close();
			JapeSession.close(hnd);
		}
		
		return buildStatusElement();
	}
	
	/**
	 * Reads RECDESP, NUDEV, NUFIN, VLRLANC, VLRBAIXA, CODMOEDA, CONCILIADO and NUBCO from the
	 * current row, so the result set must carry the columns that buildQuery selects.
	 */
	public void verificarParametrosParaEstornoMultiplos(ResultSet rs) throws Exception {
	    // A RECDESP of -1 marks an expense. getInt yields 0 for a null NUDEV, so a record without
	    // one counts as not being in a cheque return.
	    boolean ehDespesa = rs.getInt("RECDESP") == -1;
	    boolean ehDevolucao = rs.getInt("NUDEV") > 0; // indica que o nufin é financeiro de devolução de cheque
	    // An expense in a cheque return stops the whole check with FIN_E00211, registered through
	    // SKError, and the flags raised by earlier rows are not returned.
	    if(ehDespesa && ehDevolucao){
		    throw (MGEModelException) SKError.registry(TSLevel.ERROR, "FIN_E00211", new MGEModelException("A despesa "+rs.getBigDecimal("NUFIN").toString()+" participou da devolução de cheque.\nExclua o título de receita."));
	    }
	    
	    
	    //		Título numa baixa conjunta quando o valor do lançamento difere do valor da baixa e o CODMOEDA é 0
	    //	Muda baixaConj para S
	    if(rs.getBigDecimal("VLRLANC") != null && rs.getBigDecimal("VLRLANC").compareTo(rs.getBigDecimal("VLRBAIXA")) != 0 && 0 == rs.getInt("CODMOEDA")){
	    	// Example: VLRLANC 150 against VLRBAIXA 100 with CODMOEDA 0 marks a joint settlement.
	    	// compareTo ignores scale, so 100.00 and 100 count as equal. A null CODMOEDA reads as
	    	// 0, and a null VLRBAIXA makes compareTo throw NullPointerException.
	    	this.setBaixaConj("S");
	    }
		//		Título conciliado
		if("S".equals(rs.getString("CONCILIADO"))){
			// Only the exact string "S" counts; any other value, null included, leaves the flag as
			// it was.
			this.setConciliado("S");
		}
		//		Título participou de uma antecipação
		FinanceiroUtils.Acerto acerto = FinanceiroUtils.verificaAntecipacao(rs.getBigDecimal("NUFIN"), this.dwfEntityFacade);
		if(acerto != null){
			// A non-null Acerto from FinanceiroUtils.verificaAntecipacao is enough to mark the
			// advance flag.
			this.setAntecipacao("S");
		}
		//		Título participou de uma recomposição
		EstornoHelper helper = new EstornoHelper(this.dwfEntityFacade);
		// The recomposition lookup runs only for records with no advance that have a NUBCO. A new
		// EstornoHelper is built for each row, so no helper state carries over between rows.
		if(acerto == null && rs.getBigDecimal("NUBCO") != null){
			helper.prepararRecomposicao(rs.getBigDecimal("NUBCO"));
		}
		if(helper.isRecomposicao()){
			this.setRecomposicao("S");
		}
	}
	
	/**
	 * Joins each financial record to its bank movement on NUBCO, so a record with no matching
	 * TGFMBC row takes no part in the flag check. Example: the list 10, 20 gives the filter
	 * F.NUFIN IN(10, 20). With no values, nothing appears between the parentheses.
	 */
	public String buildQuery(){
		StringBuilder query = new StringBuilder();
		
		query.append(" SELECT M.CONCILIADO, M.VLRLANC, F.VLRBAIXA, F.CODMOEDA, F.RECDESP, F.NUDEV, F.NUFIN, F.NUBCO ");
		query.append(" FROM TGFFIN F, TGFMBC M ");
		query.append(" WHERE F.NUBCO = M.NUBCO ");
		query.append(" AND F.NUFIN IN("+getFinanceirosConcatenados()+") ");
		return query.toString();
	}
	
	/**
	 * Example: if the rows only met the reconciled check, the element has conciliado S and the
	 * other three attributes N.
	 */
	public Element buildStatusElement(){
		
		Element status = new Element("status");
		status.setAttribute("baixaConj", baixaConj);
		status.setAttribute("conciliado", conciliado);
		status.setAttribute("antecipacao", antecipacao);
		status.setAttribute("recomposicao", recomposicao);
		
		return status;
	}
	
	/**
	 * Joins the values with a comma and a space, with none after the last; a null list gives an
	 * empty string. Example: 5, 7 and 9 give "5, 7, 9".
	 */
	public String getFinanceirosConcatenados(){
		StringBuilder financeirosConcat = new StringBuilder();
    	if(financeirosParaEstorno != null){
    		for(int i = 0; i < financeirosParaEstorno.size(); i++){
    			financeirosConcat.append(financeirosParaEstorno.get(i).toString());
    			if(i < financeirosParaEstorno.size() - 1){
    				financeirosConcat.append(", ");
    			}
    		}
    	}
    	return financeirosConcat.toString();
	}

	/**
	 * Retona o mapa de financeiros de um conjunto de NUFIN do tipo DTO_EstornoFinanceiro agrupados pelo NUBCO  
	 * @param nuFinCollection
	 * @return
	 * @throws Exception
	 */
	public static Map<BigDecimal, Collection<DTO_EstornoFinanceiro>> getFinanceirosPorNUBCO(Collection<BigDecimal> nuFinCollection) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc  = null;
		NativeSql queFin = null;
		ResultSet rs;
		// Start value for synthetic group keys. Each settled record that has neither NUDEV nor
		// NUBCO takes the next value, -999999999, then -999999998 and so on, so no two of them
		// share a group.
		int nuBcoCompensacao = -999999999;
		
		try {
			// Gets its facade from EntityFacadeFactory, so the method needs no helper instance.
			hnd = JapeSession.open();
			EntityFacade entity = EntityFacadeFactory.getDWFFacade();
			jdbc = entity.getJdbcWrapper();
			jdbc.openSession();
			
			Map<BigDecimal, Collection<DTO_EstornoFinanceiro>> financeirosPorNUBCO = new HashMap<BigDecimal, Collection<DTO_EstornoFinanceiro>>();
				
			try {
				queFin = new NativeSql(jdbc);
				// The three UNION branches collect the given records, every record that shares a
				// NUBCO with one of them, and every record that shares a non-null NUDEV with one
				// of them. UNION drops duplicate rows, so a record matched by more than one branch
				// comes back once.
				queFin.appendSql("SELECT NUFIN, NUBCO, NUDEV, DHBAIXA FROM TGFFIN WHERE ");
				queFin.appendSql(SQLUtils.buildINClauseByValues("NUFIN", nuFinCollection));
				
				// Match de NUBCO
				queFin.appendSql(" UNION");
				queFin.appendSql(" SELECT NUFIN, NUBCO, NUDEV, DHBAIXA FROM TGFFIN WHERE NUBCO IN(SELECT NUBCO FROM TGFFIN WHERE ");
				queFin.appendSql(SQLUtils.buildINClauseByValues("NUFIN", nuFinCollection));
				queFin.appendSql(")");
				
				// Match de NUDEV
				queFin.appendSql(" UNION");
				queFin.appendSql(" SELECT NUFIN, NUBCO, NUDEV, DHBAIXA FROM TGFFIN WHERE NUDEV IN(SELECT NUDEV FROM TGFFIN WHERE NUDEV IS NOT NULL AND ");
				queFin.appendSql(SQLUtils.buildINClauseByValues("NUFIN", nuFinCollection));
				queFin.appendSql(")");
				
				
				rs = queFin.executeQuery();

				while(rs.next()) {
					BigDecimal nuBco = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("NUBCO"));
					BigDecimal nuDev = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("NUDEV"));
					BigDecimal nuFin = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("NUFIN"));
					Timestamp dhBaixa = rs.getTimestamp("DHBAIXA");
					
					DTO_EstornoFinanceiro dto = new DTO_EstornoFinanceiro();
					dto.setNuBco(nuBco);
					// The DTO keeps the absolute NUDEV, while the grouping below uses the value as
					// read.
					dto.setNuDev(nuDev.abs());
					dto.setNuFin(nuFin);
					dto.setDhBaixa(dhBaixa);
					
					// Seta um valor muito negativo para nuBco para formar grupos
					// Gera um grupo para cada título mandado para o estorno que tenha baixa e não tenha nuBco e nuDev
					if(dhBaixa == null){
						// Unsettled records all share key 0, whatever their NUBCO.
						nuBco = BigDecimal.ZERO;
					}else if (dhBaixa != null && BigDecimal.ZERO.compareTo(nuDev) != 0) {
						// A settled record with a nonzero NUDEV is keyed by that NUDEV, sign
						// included, so it joins the other records of the same cheque return.
						nuBco = nuDev; // recompõe o NUBCO como sendo a orgiem do DEVOLVEU
					}else if (dhBaixa != null && BigDecimal.ZERO.compareTo(nuBco) == 0) {
						// The post-increment hands out the current counter value first, then moves
						// the counter up by one.
						nuBco = BigDecimal.valueOf(nuBcoCompensacao++); // garante que um mapa com nuBco 0 sempre gere um novo grupo
					}
					
					// Settled records with a NUBCO and no NUDEV keep their NUBCO as key; for
					// example, a settled and an unsettled record on NUBCO 300 land in groups 300
					// and 0. HashMap compares BigDecimal keys with equals, which counts scale, so
					// 5 and 5.0 would form separate groups.
					Collection<DTO_EstornoFinanceiro> financeiros = financeirosPorNUBCO.get(nuBco);
					if(financeiros == null){
						financeiros = new ArrayList<DTO_EstornoFinanceiro>();
						financeirosPorNUBCO.put(nuBco, financeiros);
					}
					financeiros.add(dto);													
				}
						
			} finally {
				// Releases the query's resources before the outer finally closes the JDBC and Jape
				// sessions, including when reading a row throws.
				NativeSql.releaseResources(queFin);
			}
			
			// A query with no rows gives an empty map.
			return financeirosPorNUBCO;
			
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Creates and keeps an empty list on first use, so callers can add NUFIN values straight to
	 * the returned list.
	 */
	public List<BigDecimal> getFinanceirosParaEstorno(){
    	if(financeirosParaEstorno == null){
    		financeirosParaEstorno = new ArrayList<BigDecimal>();
    	}
		return financeirosParaEstorno;
	}

	/**
	 * Replaces the list by reference. After a null is passed here, getFinanceirosConcatenados
	 * returns an empty string until the getter creates a new list.
	 */
	public void setFinanceirosParaEstorno(List<BigDecimal> financeirosParaEstorno){
		this.financeirosParaEstorno = financeirosParaEstorno;
	}
	
	public String getBaixaConj() {
		return baixaConj;
	}

	public void setBaixaConj(String baixaConj) {
		this.baixaConj = baixaConj;
	}

	public String getConciliado() {
		return conciliado;
	}

	public void setConciliado(String conciliado) {
		this.conciliado = conciliado;
	}

	public String getAntecipacao() {
		return antecipacao;
	}

	public void setAntecipacao(String antecipacao) {
		this.antecipacao = antecipacao;
	}

	public String getRecomposicao() {
		return recomposicao;
	}

	public void setRecomposicao(String recomposicao) {
		this.recomposicao = recomposicao;
	}
}
