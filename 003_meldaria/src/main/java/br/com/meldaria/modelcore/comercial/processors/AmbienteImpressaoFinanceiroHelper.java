/*
 * Builds the template environment used to print financial titles. build loads the first title of
 * the given collection and fills formatted variables: note total, dates, logged user, bank
 * account, seller, company and partner. It then registers helper functions and finally lets an
 * optional ImpressaoFinanceiro callback add more. Setting finVO through setFinVO also runs one
 * native query per related table and stores each result under the table name. The receipt methods
 * start from the title loaded by build and then walk every title in financeiros to total values,
 * so build must run first.
 */
package br.com.meldaria.modelcore.comercial.processors;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.AmbienteImpressaoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FinanceiroHelper;

import com.meldaria.util.StringFormat;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Iterator;

public class AmbienteImpressaoFinanceiroHelper extends AmbienteImpressaoHelper {
		
	/**
	 * Key of the title currently loaded. build sets it to the first element, and the receipt loops
	 * move it to each title in turn, so after a loop it holds the last one.
	 */
	private BigDecimal nuFin;
	
	/**
	 * All title keys to print. It must hold at least one element, because build reads the first
	 * with iterator().next(), which throws on an empty collection.
	 */
	private Collection<BigDecimal> financeiros;
	
	/**
	 * Title record the variables are read from. The receipt loops replace it directly, without
	 * rerunning the namespace queries.
	 */
	private DynamicVO finVO;

	private EntityFacade dwfEntityFacade;

	public Collection<BigDecimal> getFinanceiros() {
		return financeiros;
	}

	public void setFinanceiros(Collection<BigDecimal> financeiros) {
		this.financeiros = financeiros;
	}
	
	public BigDecimal getNuFin() {
		return nuFin;
	}

	public void setNuFin(BigDecimal nuFin) {
		this.nuFin = nuFin;
	}

	public DynamicVO getFinVO() {
		return finVO;
	}

	/**
	 * Assigning through this setter is what reloads the per-table namespace variables, so any
	 * change of finVO that should refresh them must come through here.
	 */
	public void setFinVO(DynamicVO finVO) throws Exception {
		this.finVO = finVO;
		
		carregaVariaveisComNameSpace();
	}
	
	/**
	 * Private, so instances come only from build.
	 */
	private AmbienteImpressaoFinanceiroHelper() throws Exception {
	}
	
	/**
	 * Callback that build runs after the common variables and functions are in place, so an
	 * implementation can read or overwrite them.
	 */
	public interface ImpressaoFinanceiro {
		public void prepararAmbiente(AmbienteImpressaoFinanceiroHelper ambienteHelper) throws Exception;
	}
	
	public static AmbienteImpressaoFinanceiroHelper build(Collection<BigDecimal> financeiros, ImpressaoFinanceiro imp) throws Exception {		
		AmbienteImpressaoFinanceiroHelper ambImprFinHelper = new AmbienteImpressaoFinanceiroHelper();
		ambImprFinHelper.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		// Throws NoSuchElementException when financeiros is empty. Only this first title feeds the
		// common variables.
		ambImprFinHelper.nuFin = financeiros.iterator().next();
		ambImprFinHelper.financeiros = financeiros;
		
		// A new environment is installed before any variable is written, because every helper
		// below puts its values into env.
		ambImprFinHelper.setEnv(new EnvironmentProcessor());
		
		ambImprFinHelper.variaveisComunsFinanceiro();
		
		if (imp != null) {
			imp.prepararAmbiente(ambImprFinHelper);
		}
		
		return ambImprFinHelper;
	}

	public EnvironmentProcessor getEnvironment() {
		return getEnv();
	}
	
	private void variaveisComunsFinanceiro() throws Exception
	{	
		// Goes through setFinVO, so the namespace queries run here as well as the field being set.
		setFinVO((DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[] { nuFin }));
	
		// Without a linked note the total is zero formatted with the same mask, so totnot is set
		// in both branches.
		if (finVO.asBigDecimal("NUNOTA") != null) {
			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", finVO.asBigDecimal("NUNOTA"));
			env.putVariable("totnot", StringUtils.formatNumeric("###,###,##0.00", cabVO.asDouble("VLRNOTA")));
		} else {
			env.putVariable("totnot", StringUtils.formatNumeric("###,###,##0.00", 0));
		}
		
		Timestamp agora = new Timestamp(System.currentTimeMillis());
		env.putVariable("datasis", TimeUtils.formataDDMMYYYY(agora));
		env.putVariable("datsisx", TimeUtils.dataPorExtenso(agora));
		env.putVariable("horasis", new SimpleDateFormat("HH:mm:ss").format(agora));
		env.putVariable("dataneg", TimeUtils.formataDDMMYYYY(finVO.asTimestamp("DTNEG")));
		
		variavelUsuLogado();
		
		env.putVariable("nunota", StringUtils.padl(finVO.asBigDecimal("NUNOTA"), 9));
		env.putVariable("numnot", StringUtils.padl(finVO.asBigDecimal("NUMNOTA"), 6));
		env.putVariable("sernot", StringUtils.padr(finVO.asString("SERIENOTA"), 2));
		env.putVariable("sernot3", StringUtils.padr(finVO.asString("SERIENOTA"), 3));
		
		DynamicVO contaBancariaVO = FinanceiroHelper.getContaBancariaFinanceiro(dwfEntityFacade, finVO);
		
		if (contaBancariaVO != null) {
			env.putVariable("cartei", StringUtils.padl(contaBancariaVO.asBigDecimal("CARTEIRA"), 2));
			String numctam = contaBancariaVO.asString("CODCTABCO");
	
			// When the mask cannot be applied to the account code, the raw code right-padded to
			// nine characters is used instead.
			try {
				env.putVariable("numctam", new StringFormat().format(numctam, "#######-#"));	
			} catch(Exception e) {
				env.putVariable("numctam", StringUtils.padr(numctam, 9));	
			}
		} else {
			env.putVariable("cartei", StringUtils.padl("", 2));
			env.putVariable("numctam", StringUtils.padr("", 9));
		}
		
		variaveisVendedor(finVO.asDymamicVO("Vendedor"));
		variaveisEmpresa(finVO.asDymamicVO("Empresa"));
		variaveisParceiro(finVO.asDymamicVO("Parceiro"), "");
		
		// Functions are registered after all variables are written, and ModelInstanceFunctions is
		// handed the environment's variables.
		env.addStaticFunctions(StringUtils.class);
		env.addStaticFunctions(PrintModelFunctions.class);
		env.addStaticFunctions(TimeUtils.class);
		env.addInstanceFunctions(new ModelInstanceFunctions(env.getVariables()));
	}
	
	public void carregaVariaveisComNameSpace() throws Exception	{
		
		// Each query binds keys taken from the title. The TGFTOP lookup matches both the operation
		// type and its change timestamp DHTIPOPER.
		variaveisComNameSpace("SELECT * FROM TGFCAB WHERE NUNOTA = ?", new Object[] {finVO.asBigDecimal("NUNOTA")}, "TGFCAB");
		variaveisComNameSpace("SELECT * FROM TSIEMP WHERE CODEMP = ?", new Object[] {finVO.asBigDecimal("CODEMP")}, "TSIEMP");
		variaveisComNameSpace("SELECT * FROM TGFFIN WHERE NUFIN = ?", new Object[] {finVO.asBigDecimal("NUFIN")}, "TGFFIN");
		variaveisComNameSpace("SELECT * FROM TGFPAR WHERE CODPARC = ?", new Object[] {finVO.asBigDecimal("CODPARC")}, "TGFPAR");
		variaveisComNameSpace("SELECT * FROM TGFCPL WHERE CODPARC = ?", new Object[] {finVO.asBigDecimal("CODPARC")}, "TGFCPL");
		variaveisComNameSpace("SELECT * FROM TGFCTT WHERE CODPARC = ? AND CODCONTATO = ?", new Object[] {finVO.asBigDecimal("CODPARC"), finVO.asBigDecimal("CODCONTATO")}, "TGFCTT");
		variaveisComNameSpace("SELECT * FROM TSICUS WHERE CODCENCUS = ?", new Object[] {finVO.asBigDecimal("CODCENCUS")}, "TSICUS");
		variaveisComNameSpace("SELECT * FROM TCSPRJ WHERE CODPROJ = ?", new Object[] {finVO.asBigDecimal("CODPROJ")}, "TCSPRJ");
		variaveisComNameSpace("SELECT * FROM TGFTOP WHERE CODTIPOPER = ? AND DHALTER = ?", new Object[] {finVO.asBigDecimal("CODTIPOPER"), finVO.asTimestamp("DHTIPOPER")}, "TGFTOP");
		variaveisComNameSpace("SELECT * FROM TGFVEN WHERE CODVEND = ?", new Object[] {finVO.asBigDecimal("CODVEND")}, "TGFVEN");
	}

	/**
	 * Binds codigo positionally in array order and, if a row exists, stores the ResultSet itself
	 * under nameSpace. When nothing matches, the variable is not set at all.
	 */
	private void variaveisComNameSpace(String query, Object[] codigo, String nameSpace) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		
		try {
			jdbcWrapper = this.dwfEntityFacade.getJdbcWrapper();
			NativeSql natSql = new NativeSql(jdbcWrapper);
			
			natSql.appendSql(query);
			
			for(int i=0; i<codigo.length; i++){
				natSql.addParameter(codigo[i]);	
			}
			
			ResultSet rset = natSql.executeQuery();
			
			if (rset.next()) {
				env.putVariable(nameSpace, rset);					
			}
			
			if (rset != null) {
				rset.close();
			}			
		} finally {
			// Closing the session in finally releases the connection even when the query fails.
			JdbcWrapper.closeSession(jdbcWrapper);
		}		
	}
	
	private void variavelUsuLogado() throws Exception
	{
		// Code of the logged user, taken from the session context. intValue drops any fraction
		// before the code is padded to three characters.
		BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");
		
		env.putVariable("codusu", StringUtils.padl(Integer.valueOf(codUsuLogado.intValue()), 3));
		DynamicVO usuarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] { codUsuLogado });
		env.putVariable("nomusu", usuarioVO.asString("NOMEUSU"));
		
		// The same user name is published under two keys, nomusu and vNOMEUSUARIO.
		env.putVariable("vNOMEUSUARIO", usuarioVO.asString("NOMEUSU"));
	}
	
	/**
	 * Fills the receipt header from the current finVO's company and partner, then the user
	 * variables. The receipt methods call it before their loops replace finVO, so the header
	 * reflects the title loaded by build.
	 */
	public void variaveisReciboBxAutomaticaComum() throws Exception {
		DynamicVO empresaVO = finVO.asDymamicVO("Empresa");
		
		env.putVariable("vRAZAOSOCIALEMP", StringUtils.getNullAsEmpty(empresaVO.asString("RAZAOSOCIAL")).trim());
		env.putVariable("vNOMEFANTASIAEMP", StringUtils.getNullAsEmpty(empresaVO.asString("NOMEFANTASIA")).trim());
		

		long hoje = System.currentTimeMillis();
		String dia = new SimpleDateFormat("dd").format(hoje);
		String mesExtenso = new SimpleDateFormat("MMMM").format(hoje);
		String ano = new SimpleDateFormat("yyyy").format(hoje);
		
		// Joins city and state with the current day, the month name in the JVM default locale and
		// the year, giving the shape "CITY - UF,dd de month de yyyy".
		env.putVariable("vCIDADEEMP", empresaVO.asString("Cidade.NOMECID").trim() + " - " + empresaVO.asString("Cidade.UnidadeFederativa.UF").trim() + "," + dia + " de " + mesExtenso + " de " + ano);
		
		DynamicVO parceiroVO = finVO.asDymamicVO("Parceiro");
		
		env.putVariable("vRAZAOSOCIALPARC", parceiroVO.asBigDecimal("CODPARC") + " - " + StringUtils.getNullAsEmpty(parceiroVO.asString("RAZAOSOCIAL")).trim());
		
		variavelUsuLogado();
	}
	
	/**
	 * Sums gross and deduction amounts over every title. Penalty and interest count only when
	 * their type flag is "1", and IRF, ISS and INSS count only when retained ("S"). Example:
	 * VLRDESDOB 100, TIPMULTA "1" with VLRMULTA 2, TIPJURO "2" with VLRJURO 3 and other charges
	 * zero gives gross 102. VLRDESC 5 plus a retained VLRISS of 1 gives a deduction of 6, so the
	 * net is 96.
	 */
	public void variaveisReciboBxAutomatica() throws Exception {
		variaveisReciboBxAutomaticaComum();
		
		double valorBruto = 0;
		double valorDesconto = 0;
		
		for (Iterator<?> iterator = financeiros.iterator(); iterator.hasNext();) {
			BigDecimal nuFin = (BigDecimal) iterator.next();
			
			this.nuFin = nuFin;
			finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[] { this.nuFin });
			
			valorBruto += (finVO.asDouble("VLRDESDOB") +
					("1".equals(finVO.asString("TIPMULTA")) ?  finVO.asDouble("VLRMULTA") : 0) +
					("1".equals(finVO.asString("TIPJURO")) ?  finVO.asDouble("VLRJURO") : 0) +
					finVO.asDouble("DESPCART") +
					getOutrosImpostos(nuFin) +                                                                              
					getOutrosImpostosMensais(nuFin) +
					finVO.asDouble("VLRMULTANEGOC") +
					finVO.asDouble("VLRJURONEGOC")
			);
			
			valorDesconto += (finVO.asDouble("VLRDESC") + 
					("S".equals(finVO.asString("IRFRETIDO")) ?  finVO.asDouble("VLRIRF") : 0) +
					("S".equals(finVO.asString("ISSRETIDO")) ?  finVO.asDouble("VLRISS") : 0) +
					("S".equals(finVO.asString("INSSRETIDO")) ?  finVO.asDouble("VLRINSS") : 0) +
					finVO.asDouble("CARTAODESC") +
					finVO.asDouble("VLRMULTALIB") +
					finVO.asDouble("VLRJUROLIB")
			);
		}
		
		env.putVariable("vTOTALTITULOS", "Valor " + StringUtils.formatNumeric("#,##0.00", valorBruto));
		env.putVariable("vTOTALTAXAANTEC", "Desconto " + StringUtils.formatNumeric("#,##0.00", valorDesconto));
		// Net is gross minus deduction, so it goes negative when deductions exceed the gross.
		env.putVariable("vTOTALLIQUIDO", "Total " + StringUtils.formatNumeric("#,##0.00", (valorBruto - valorDesconto)));
	}
	
	/**
	 * Advance-settlement variant. Gross is each title's VLRBAIXA, and the deduction is the VLRTAXA
	 * of the first advance record found for that title. Titles with no advance add nothing to the
	 * deduction.
	 */
	public void variaveisReciboAntBaixa() throws Exception {
		variaveisReciboBxAutomaticaComum();
		
		double valorBruto = 0;
		double valorDesconto = 0;
		
		for (Iterator<?> iterator = financeiros.iterator(); iterator.hasNext();) {
			BigDecimal nuFin = (BigDecimal) iterator.next();
			
			this.nuFin = nuFin;
			finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[] { this.nuFin });
			
			valorBruto += finVO.asDouble("VLRBAIXA");
			
			FinderWrapper finderAdiantamento = new FinderWrapper("AdiantamentoBaixaFinanceiro", "NUFIN = ?", new Object[]{ this.nuFin });
			finderAdiantamento.setMaxResults(-1);
			Collection<?> adiantamentos = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderAdiantamento);
			
			if(!adiantamentos.isEmpty()){
				DynamicVO adiantamentoVO = (DynamicVO) adiantamentos.iterator().next();
				
				valorDesconto += adiantamentoVO.asBigDecimal("VLRTAXA").doubleValue();
			}
		}
		
		env.putVariable("vTOTALTITULOS", "Valor " + StringUtils.formatNumeric("#,##0.00", valorBruto));
		env.putVariable("vTOTALTAXAANTEC", "Desconto " + StringUtils.formatNumeric("#,##0.00", valorDesconto));
		env.putVariable("vTOTALLIQUIDO", "Total " + StringUtils.formatNumeric("#,##0.00", (valorBruto - valorDesconto)));
	}
	
	/**
	 * Signed sum of this title's tax rows whose tax code is not flagged for monthly base, with
	 * each VALOR multiplied by its TIPIMP before summing. When no row matches, SUM is NULL and
	 * getDouble returns 0, so the result is 0.
	 */
	public double getOutrosImpostos(BigDecimal nuFin) throws Exception {
		double outrosImpostos = 0.0D;
		JdbcWrapper jdbc = null;
		
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
		
			NativeSql queOutrosImpostos = null;
			
			queOutrosImpostos = new NativeSql(jdbc);
			
			StringBuffer sqlBuf = new StringBuffer(128);
			
			sqlBuf.append("SELECT SUM(VALOR * TIPIMP) AS VALOR ");
			sqlBuf.append("FROM TGFIMF ");
			sqlBuf.append("WHERE NUFIN = :NUFIN AND ");
			sqlBuf.append("CODIMP NOT IN ( SELECT CODIMP FROM TGFIMC WHERE CALCBASEMENSAL = 'S') ");
	
			queOutrosImpostos.appendSql(sqlBuf.toString());
			queOutrosImpostos.setNamedParameter("NUFIN", nuFin);
			ResultSet rset = queOutrosImpostos.executeQuery();
	
			if (rset.next())
				outrosImpostos = rset.getDouble("VALOR");
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		
		return outrosImpostos;
	}
	
	/**
	 * Complement of getOutrosImpostos: the same signed sum, restricted to tax codes flagged
	 * CALCBASEMENSAL = 'S'.
	 */
	public double getOutrosImpostosMensais(BigDecimal nuFin) throws Exception {
		double outrosImpostosMensais = 0.0D;
		
		JdbcWrapper jdbc = null;
		
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
		
			NativeSql queImpMensais = new NativeSql(jdbc);
			
			StringBuffer sqlBuf = new StringBuffer(128);
			
			sqlBuf.append("SELECT SUM(VALOR * TIPIMP) AS VALOR ");
			sqlBuf.append("FROM TGFIMF ");
			sqlBuf.append("WHERE  ");
			sqlBuf.append("NUFIN = :NUFIN ");
			sqlBuf.append("AND  CODIMP IN ( SELECT CODIMP FROM TGFIMC WHERE CALCBASEMENSAL = 'S') ");
				
			queImpMensais.appendSql(sqlBuf.toString());
			queImpMensais.setNamedParameter("NUFIN", nuFin);
			ResultSet rset = queImpMensais.executeQuery();
		
			if (rset.next())
				outrosImpostosMensais = rset.getDouble("VALOR");
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		
		return outrosImpostosMensais;
	}	
}
