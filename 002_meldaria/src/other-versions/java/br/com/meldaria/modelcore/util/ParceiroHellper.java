/*
 * Queries business partner data over JDBC sessions taken from the DWF entity facade. It looks up a
 * partner code by tax number, checks a credit limit against open financial titles, tells whether
 * the partner's state is EX, and finds overdue debt through either a configured procedure or SQL.
 * Each query method opens a session and closes it in finally, and wraps failures in registered
 * SKError exceptions. It also generates new partner codes with a check digit, skipping codes
 * already stored, and narrows a finder's where clause by the logged-in user's client and supplier
 * access.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ParceiroHellper {

	public BigDecimal getParceiroFromCGC(String cgc) throws Exception{
		JdbcWrapper jdbc = null;
		PreparedStatement ps = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			
			// Only the first matching row is read, so when several partners share a tax number the
			// code returned depends on the database's row order.
			ps = jdbc.getPreparedStatement("SELECT CODPARC FROM TGFPAR WHERE CGC_CPF=?");
			ps.setString(1,cgc);
			
			ResultSet rset = ps.executeQuery();
			if(rset.next()){
				return rset.getBigDecimal(1);
			}else{
				// This exception is thrown inside the try, so the catch below rewraps it as
				// CORE_E02239 and folds the not-found message into its text.
				throw (Exception)SKError.registry(TSLevel.ERROR,"CORE_E02240",new Exception("Parceiro não encontrado pelo CNPJ:" + cgc));					
			}
			
		}catch (Exception e){
			e.printStackTrace();
			throw (Exception)SKError.registry(TSLevel.ERROR,"CORE_E02239",new Exception("Erro ao consultar o parceiro :" + e.getMessage()));
		}finally{
			if (jdbc!=null)	jdbc.closeSession();
		}
	}
	
	public BigDecimal validarLimiteCreditoParceiro(final int codParc, final int numContrato, final BigDecimal valorLancamento) throws Exception{
		return validarLimiteCreditoParceiro(codParc, numContrato, valorLancamento, false);
	}
	
	/**
	 * Returns the amount by which open debt plus valorLancamento exceeds the partner's LIMCRED. It
	 * returns null when there is no excess, when the partner is missing or when LIMCRED is null.
	 * Example: a limit of 1000, open debt of 800 and a new entry of 300 give 1100 minus 1000, so
	 * 100 is returned; an entry of 200 gives 0 and therefore null.
	 */
	public BigDecimal validarLimiteCreditoParceiro(final int codParc, final int numContrato, final BigDecimal valorLancamento, final boolean considerarProvisoes) throws Exception{
		JdbcWrapper jdbc = null;
		PreparedStatement pstm = null;

		try {
			
			
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT");
			sql.append(" \tPAR.LIMCRED,");
			sql.append(" \t( SELECT");
			// Each open title's value is multiplied by RECDESP. Titles with RECDESP zero or a
			// settlement time are left out, so the sum is the signed amount still open for the
			// partner.
			sql.append(" \t\tSUM(FIN.VLRDESDOB * FIN.RECDESP)");
			sql.append(" FROM");
			sql.append(" \t\tTGFFIN FIN");
			sql.append(" WHERE");
			sql.append(" \tFIN.CODPARC = PAR.CODPARC AND");
			sql.append(" \tFIN.RECDESP <> 0 AND");
			sql.append(" \t\tFIN.DHBAIXA IS NULL");
			// A positive numContrato narrows the debt to that contract; zero or a negative value
			// counts all contracts.
			if (numContrato > 0){
				sql.append(" \tAND FIN.NUMCONTRATO = ?");
			}
			// Provisional titles are excluded unless the caller asks to include them.
			if (!considerarProvisoes){
				sql.append(" \tAND FIN.PROVISAO = 'N'");
			}
			
			sql.append(" \t) AS DEBITO");
			sql.append(" FROM");
			sql.append(" \tTGFPAR PAR"); 
			sql.append(" WHERE");
			sql.append(" \tPAR.CODPARC = ?"); 

			pstm = jdbc.getPreparedStatement(sql.toString());
			// o parâmetro do contrato fica na subconsulta, antes do parceiro
			if (numContrato > 0){
				pstm.setInt(1, numContrato);
				pstm.setInt(2, codParc);
			}else{
				pstm.setInt(1, codParc);
			}
			
			ResultSet rs = pstm.executeQuery();
			if(!rs.next()){
			  return null;
			}

			BigDecimal limCred = rs.getBigDecimal(1);
			BigDecimal debito =	 rs.getBigDecimal(2);
			if (limCred == null) {
				return null;
			}

			// A partner with no open titles gets a null sum from the subquery, which is treated as
			// zero debt.
			if (debito == null){
				debito = BigDecimalUtil.ZERO_VALUE;
			}
			if (valorLancamento!=null){
				debito = debito.add(valorLancamento);
			}

			BigDecimal limiteExcedido = debito.subtract(limCred); 
			// Only a strictly positive excess is returned; debt exactly equal to the limit yields
			// null.
			if(limiteExcedido.doubleValue() > 0.d){
				return limiteExcedido;
			}else{
				return null;
			}


		}catch (Exception e){
			Exception erro = (Exception)SKError.registry(TSLevel.ERROR,"CORE_E02241", new Exception("Erro ao validar limite do cliente :" + e.getMessage()));
			erro.initCause(e);
			throw erro;
		}finally{
			if (jdbc!=null)	jdbc.closeSession();
		}
	}
	
	/**
	 * Follows partner to city to state code through nested subqueries. A missing partner, city or
	 * state gives no row and therefore false.
	 */
	public static boolean ehExportador(int codParc) throws Exception {
		JdbcWrapper jdbc = null;
		PreparedStatement pstm = null;

		try {
				
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

				
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT uf ");
			sql.append(" FROM TSIUFS ");
			sql.append(" WHERE coduf = (SELECT uf ");
			sql.append(" FROM TSICID ");
			sql.append(" WHERE codcid = (SELECT codcid ");
			sql.append(" FROM TGFPAR ");
			sql.append(" WHERE codparc = ?)) ");
			   
			pstm = jdbc.getPreparedStatement(sql.toString());
			pstm.setInt(1, codParc);
				
			ResultSet rs = pstm.executeQuery();
			
			if(!rs.next()){
				  return false;
			}
			
			String estado = rs.getString(1);
			// The state abbreviation is compared ignoring case, and a null abbreviation also
			// yields false.
			if(!"EX".equalsIgnoreCase(estado)){
				return false;
			}
			
			return true; 
			
		}catch (Exception e){
			Exception erro = (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02242", new Exception("Erro ao retornar o Estado:" + e.getMessage()));
			erro.initCause(e);
			throw erro;
		} finally {
			if (jdbc!=null)	jdbc.closeSession();
		}
   }
	
	
	public Map validarAtrasoParceiro(int codParceiro, int numContrato) throws Exception{
		return validarAtrasoParceiro(codParceiro, numContrato, null, null);
	}

	/**
	 * Returns a map holding data, the earliest overdue due date formatted dd/MM/yyyy, and valor,
	 * the overdue total. The map is empty when nothing is overdue. extraCriteria is appended as
	 * raw SQL, and its placeholders must come after the contract one, in the order of extraParams.
	 */
	public Map validarAtrasoParceiro(int codParceiro, int numContrato, String extraCriteria, Collection extraParams) throws Exception{

		String nomeProcValidaParceiroAtrasado;

		JdbcWrapper jdbc = null;
		ResultSet rset;
		Map dadosAtraso = new HashMap();
		try{
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			// Enables macro translation so the ${user.name} macro in the query below is expanded
			// before it runs.
			jdbc.setTranslateMacros(true);
			jdbc.openSession();
			Date atrasoDesde = null;
			double atrasoValor = 0.0;

			nomeProcValidaParceiroAtrasado = StringUtils.getNullAsEmpty(MGECoreParameter.getParameter("mgeserv.nome.procedure.valida.parceiro"));
			String numNegociacao = StringUtils.getNullAsEmpty(JapeSessionContext.getProperty("NUMNEGOCIACAO"));
			String tipoNegociacao = StringUtils.getNullAsEmpty(JapeSessionContext.getProperty("TIPNEGOCIACAO"));

			// The configured procedure is used only when its name and both negotiation session
			// properties are set. On that path, codParceiro, numContrato, extraCriteria and
			// extraParams are not used.
			if(!StringUtils.isEmpty(nomeProcValidaParceiroAtrasado) && (!StringUtils.isEmpty(numNegociacao)) && !StringUtils.isEmpty(tipoNegociacao)) {
				ProcedureCaller procCaller = new ProcedureCaller(nomeProcValidaParceiroAtrasado);
				procCaller.addInputParameter(numNegociacao);
				procCaller.addInputParameter(tipoNegociacao);
				procCaller.addOutputParameter(java.sql.Types.TIMESTAMP,"ATRASO");
				procCaller.addOutputParameter(java.sql.Types.DECIMAL,"VLRTOTAL");

				try {
					procCaller.execute(jdbc.getConnection());

					// A null ATRASO output means no delay and leaves the map empty; a null
					// VLRTOTAL with a delay becomes zero.
					if(procCaller.resultAsTimestamp("ATRASO") != null) {
						atrasoDesde = procCaller.resultAsTimestamp("ATRASO");
						atrasoValor = (BigDecimalUtil.getValueOrZero(procCaller.resultAsBigDecimal("VLRTOTAL"))).doubleValue();
					} 
				} catch(Exception e) {
					Exception ne = (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02245", new Exception("Verifique a Procedure "+nomeProcValidaParceiroAtrasado+"."));
					ne.initCause(e);
					throw ne;
				}

			}else {

				Collection params = new ArrayList();

				// Selects open, non-provisional titles due before the tolerance date, also
				// filtered by a database function to which the partner code is concatenated as a
				// number.
				StringBuffer sqlBuf = new StringBuffer("SELECT MIN(FIN.DTVENC) AS DTVENC,SUM(FIN.VLRDESDOB * FIN.RECDESP) AS DEBITO FROM TGFFIN FIN WHERE FIN.CODPARC = ? AND FIN.RECDESP <> 0 AND FIN.DHBAIXA IS NULL AND FIN.DTVENC < ?  AND FIN.PROVISAO = 'N' AND ${user.name}.VALIDA_ATRASO_PARCEIRO("+codParceiro+")='S' ");

				// A negative numContrato selects titles from any contract and adds no placeholder,
				// a positive one selects a single contract, and zero applies no contract filter.
				if(numContrato < 0) {
					sqlBuf.append(" AND FIN.NUMCONTRATO IS NOT NULL AND FIN.NUMCONTRATO <> 0 ");
				}else if(numContrato > 0) {
					sqlBuf.append(" AND FIN.NUMCONTRATO = ? ");
				}

				if(extraCriteria != null){
					sqlBuf.append(" AND (").append(extraCriteria).append(")");
				}

				// Without GROUP BY the aggregate yields at most one row. HAVING drops that row
				// when the net open amount is not positive, which leaves the map empty.
				sqlBuf.append(" HAVING SUM(FIN.VLRDESDOB * FIN.RECDESP) > 0");

				int toleraInadimplencia = 0;
				PreparedStatement psParceiro = jdbc.getPreparedStatement("SELECT TOLERINADIMP FROM TGFPAR WHERE CODPARC = ?");
				psParceiro.setBigDecimal(1,BigDecimalUtil.valueOf(codParceiro));
				rset = psParceiro.executeQuery();
				if(rset.next()){
					toleraInadimplencia = rset.getInt(1);
				}else{
					throw (Exception)SKError.registry(TSLevel.ERROR,"CORE_E02244", new Exception("Parceiro: "+codParceiro+" não existe."));
				}

				// Takes today's date without time and moves it back by the partner's TOLERINADIMP
				// days. For example, a tolerance of 5 makes only titles due more than five days
				// ago count as overdue. A missing partner has already failed with CORE_E02244.
				Timestamp dataToleraAtraso = new Timestamp(TimeUtils.clearTime(System.currentTimeMillis()));
				if(toleraInadimplencia > 0){
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(dataToleraAtraso.getTime());
					c.add(Calendar.DAY_OF_MONTH,toleraInadimplencia*-1);
					dataToleraAtraso = new Timestamp(TimeUtils.clearTime(c.getTimeInMillis()));
				}

				// params holds every placeholder value in SQL order: partner, tolerance date, the
				// contract if positive, then extraParams. The loop below binds them all,
				// overwriting the two direct bindings with the same values.
				params.add(BigDecimalUtil.valueOf(codParceiro));
				params.add(dataToleraAtraso);
				PreparedStatement ps = jdbc.getPreparedStatement(sqlBuf.toString());

				ps.setBigDecimal(1,BigDecimalUtil.valueOf(codParceiro));
				ps.setTimestamp(2,dataToleraAtraso);

				if(numContrato > 0) {
					params.add(BigDecimalUtil.valueOf(numContrato));
				}
				if (extraParams!=null){
					params.addAll(extraParams);
				}

				int i = 1;
				for(Object p : params){
					if(p instanceof BigDecimal){
						ps.setBigDecimal(i,(BigDecimal)p);
					}else if (p instanceof Timestamp){
						ps.setTimestamp(i,(Timestamp)p);
					}else if (p instanceof String){
						ps.setString(i,(String)p);
					}else{
						// Types other than BigDecimal, Timestamp or String go to setObject and
						// depend on the driver's mapping.
						ps.setObject(i,p);
					}
					i++;
				}

				rset = ps.executeQuery();
				if(rset.next()){
					// getDate drops the time part, which the day-only formatting below does not
					// need.
					atrasoDesde = rset.getDate(1);
					atrasoValor = rset.getDouble(2);
				}

			}

			if(atrasoDesde != null) {
				SimpleDateFormat dFormat = new SimpleDateFormat("dd/MM/yyyy");
				dadosAtraso.put("data",dFormat.format(atrasoDesde));
				dadosAtraso.put("valor",new Double(atrasoValor));
			}

		}catch (Exception e){
			Exception erro = (Exception)SKError.registry(TSLevel.ERROR,"CORE_E02243", new Exception("Erro ao validar atraso do cliente: "+e.getMessage()));
			erro.initCause(e);
			throw erro;
		}finally{
			if (jdbc!=null)	jdbc.closeSession();
		}
		return dadosAtraso;
	}
	
	/**
	 * Generates a check-digit code from codParc. While a Parceiro with that code is found, it
	 * moves on to codParc plus one. Any exception from the lookup, not only not-found, ends the
	 * loop and returns the current code. Example: if the code built from 100 exists, the code
	 * built from 101 is tried next.
	 */
	public static BigDecimal buildDigParc(BigDecimal codParc) throws Exception{
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		BigDecimal codParcGerado = null;
		boolean existsCodParc = true;
		codParcGerado =  geraDigParc(codParc);
		while(existsCodParc) {	
		 try {
			 dwfEntityFacade.findEntityByPrimaryKey("Parceiro", codParcGerado);
			 existsCodParc = true;
			 codParc = new BigDecimal(codParc.intValue() + 1);
			 codParcGerado =  geraDigParc(codParc);

		 }catch(Exception e){
			 existsCodParc = false;
		 }
		}
		return codParcGerado;		
	}
	
		
	// acrescenta ao código o dígito verificador
	private static BigDecimal geraDigParc(BigDecimal codparc){
		
		// Pads the code to six digits. For each position read by copy, the digit is multiplied by
		// 2 at even i and by 1 at odd i, padded to two characters, and both of its digits are
		// added to a total that starts at 9.
		String cod = StringUtils.stringZero(codparc,6,false);
		int tg = 9;
		String tc = null;
		for(int i = 0; i <= 6; i++){
			int mult = i%2==0?2:1;
			tc = StringUtils.stringZero(Integer.valueOf(Integer.parseInt(StringUtils.copy(cod,i,1)) * mult),2);
			tg += Integer.parseInt(StringUtils.copy(tc,1,1)) + Integer.parseInt(StringUtils.copy(tc,2,1));
		}
		
		tc = StringUtils.stringZero(Integer.valueOf(tg),2);
		String tn2 = StringUtils.copy(tc,2,1);
		// The check digit is 10 minus the digit taken from the padded total, or 0 when that digit
		// is 0, so it always stays within 0 to 9.
		int dv = tn2.equals("0")?0:10 - Integer.parseInt(tn2);
		
		// Appends the digit to the padded code as text before parsing, so the result must fit in
		// int range.
		return BigDecimal.valueOf(Integer.parseInt(cod+dv));
	}	
	
	/**
	 * Before a partner search, adds filters that hide clients or suppliers when the logged-in
	 * user's access settings deny seeing them. The finder is changed only when at least one of the
	 * two is denied.
	 */
	public void doBeforeFind(FinderWrapper finder) throws Exception{
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
		
		UsuarioUtil.AcessosCadastroUsuario acessos = UsuarioUtil.AcessosCadastroUsuario.loadAcessos(codUsuLogado, dwfEntityFacade);
		
		if(!acessos.exibirCliente() || !acessos.exibirFornecedor() ){
			
			StringBuffer sql = new StringBuffer(StringUtils.getNullAsEmpty(finder.getWhere()));
			
			
			if(!acessos.exibirCliente()){
				// Adds AND only when some where text already exists, so an empty original clause
				// gets no leading AND.
				if(sql.length() > 0){
					sql.append(" AND ");
				}
				sql.append(" this.CLIENTE <> 'S' ");
			}
			
			if(!acessos.exibirFornecedor()){
				if(sql.length() > 0){
					sql.append(" AND ");
				}
				sql.append(" this.FORNECEDOR <> 'S' ");
				
			}
			
			finder.setWhere(sql.toString());
		}
		
	}
	
}
