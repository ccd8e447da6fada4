/*
 * Assembles the variable environment used to print documents for one or more financial titles,
 * such as receipts. build takes the first number in the given collection as the current title and
 * loads it. It then fills the inherited environment with the note total, current date and time,
 * logged user, note and series fields, bank account data, seller, company and partner. It also
 * adds the registered function libraries and ten raw table rows stored under their table names. An
 * optional ImpressaoFinanceiro callback then adds template-specific variables, for example by
 * calling one of the receipt methods, which walk every title in the collection to sum gross,
 * discount and net totals.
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
	 * Number of the title currently loaded into finVO; the receipt loops move it through the
	 * collection and leave it on the last title.
	 */
	private BigDecimal nuFin;
	private Collection<BigDecimal> financeiros;
	private DynamicVO finVO;
	private EntityFacade dwfEntityFacade;

	/**
	 * Callback that build runs after the common variables exist, letting each print type add its
	 * own variables or call the receipt methods.
	 */
	public static interface ImpressaoFinanceiro {
		void prepararAmbiente(AmbienteImpressaoFinanceiroHelper helper) throws Exception;
	}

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
		return this.finVO;
	}

	/**
	 * Setting the VO also reloads every table-named variable from it, which runs ten queries. The
	 * receipt loops assign finVO directly, so those variables stay on the title loaded by build.
	 */
	public void setFinVO(DynamicVO finVO) throws Exception {
		this.finVO = finVO;
		this.carregaVariaveisComNameSpace();
	}

	private AmbienteImpressaoFinanceiroHelper() throws Exception {
	}

	/**
	 * The collection must hold at least one number, because its first element is read with next();
	 * an empty collection throws NoSuchElementException. The environment is created before the
	 * common variables because setFinVO and every putVariable write into it. The callback runs
	 * last so it can add to or replace what is already there.
	 */
	public static AmbienteImpressaoFinanceiroHelper build(Collection<BigDecimal> financeiros, ImpressaoFinanceiro imp) throws Exception {
		AmbienteImpressaoFinanceiroHelper ambImprFinHelper = new AmbienteImpressaoFinanceiroHelper();
		ambImprFinHelper.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		ambImprFinHelper.nuFin = financeiros.iterator().next();
		ambImprFinHelper.financeiros = financeiros;
		ambImprFinHelper.setEnv(new EnvironmentProcessor());
		ambImprFinHelper.variaveisComunsFinanceiro();
		if (imp != null) {
			imp.prepararAmbiente(ambImprFinHelper);
		}

		return ambImprFinHelper;
	}

	public EnvironmentProcessor getEnvironment() {
		return this.getEnv();
	}

	private void variaveisComunsFinanceiro() throws Exception {
		// Loading the title through setFinVO fills the table namespaces before any of the plain
		// variables below are set.
		this.setFinVO((DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[] { this.nuFin }));
		// totnot is the linked note's VLRNOTA when the title has a note number; otherwise it is
		// zero formatted with the same pattern, so templates get the same shape either way.
		if (this.finVO.asBigDecimal("NUNOTA") != null) {
			DynamicVO cabVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", this.finVO.asBigDecimal("NUNOTA"));
			this.env.putVariable("totnot", StringUtils.formatNumeric("###,###,##0.00", cabVO.asDouble("VLRNOTA")));
		} else {
			this.env.putVariable("totnot", StringUtils.formatNumeric("###,###,##0.00", Integer.valueOf(0)));
		}

		// One timestamp feeds datasis, datsisx and horasis, so the short date, long-form date and
		// time all agree.
		Timestamp agora = new Timestamp(System.currentTimeMillis());
		this.env.putVariable("datasis", TimeUtils.formataDDMMYYYY(agora));
		this.env.putVariable("datsisx", TimeUtils.dataPorExtenso(agora));
		this.env.putVariable("horasis", (new SimpleDateFormat("HH:mm:ss")).format(agora));
		this.env.putVariable("dataneg", TimeUtils.formataDDMMYYYY(this.finVO.asTimestamp("DTNEG")));
		this.variavelUsuLogado();
		this.env.putVariable("nunota", StringUtils.padl(this.finVO.asBigDecimal("NUNOTA"), 9));
		this.env.putVariable("numnot", StringUtils.padl(this.finVO.asBigDecimal("NUMNOTA"), 6));
		this.env.putVariable("sernot", StringUtils.padr(this.finVO.asString("SERIENOTA"), 2));
		this.env.putVariable("sernot3", StringUtils.padr(this.finVO.asString("SERIENOTA"), 3));
		DynamicVO contaBancariaVO = FinanceiroHelper.getContaBancariaFinanceiro(this.dwfEntityFacade, this.finVO);
		if (contaBancariaVO != null) {
			this.env.putVariable("cartei", StringUtils.padl(contaBancariaVO.asBigDecimal("CARTEIRA"), 2));
			String numctam = contaBancariaVO.asString("CODCTABCO");

			// The account code is first formatted with a mask of seven digits, a dash and one
			// digit. If StringFormat throws, the raw code right-padded to 9 is used instead.
			// Without an account, cartei and numctam are blanks padded to widths 2 and 9.
			try {
				this.env.putVariable("numctam", new StringFormat().format(numctam, "#######-#"));
			} catch (Exception e) {
				this.env.putVariable("numctam", StringUtils.padr(numctam, 9));
			}
		} else {
			this.env.putVariable("cartei", StringUtils.padl("", 2));
			this.env.putVariable("numctam", StringUtils.padr("", 9));
		}

		this.variaveisVendedor(this.finVO.asDymamicVO("Vendedor"));
		this.variaveisEmpresa(this.finVO.asDymamicVO("Empresa"));
		this.variaveisParceiro(this.finVO.asDymamicVO("Parceiro"), "");
		// The function libraries are registered after all variables; ModelInstanceFunctions
		// receives the environment's variable map.
		this.env.addStaticFunctions(StringUtils.class);
		this.env.addStaticFunctions(PrintModelFunctions.class);
		this.env.addStaticFunctions(TimeUtils.class);
		this.env.addInstanceFunctions(new ModelInstanceFunctions(this.env.getVariables()));
	}

	public void carregaVariaveisComNameSpace() throws Exception {
		this.variaveisComNameSpace("SELECT * FROM TGFCAB WHERE NUNOTA = ?", new Object[] { this.finVO.asBigDecimal("NUNOTA") }, "TGFCAB");
		this.variaveisComNameSpace("SELECT * FROM TSIEMP WHERE CODEMP = ?", new Object[] { this.finVO.asBigDecimal("CODEMP") }, "TSIEMP");
		this.variaveisComNameSpace("SELECT * FROM TGFFIN WHERE NUFIN = ?", new Object[] { this.finVO.asBigDecimal("NUFIN") }, "TGFFIN");
		this.variaveisComNameSpace("SELECT * FROM TGFPAR WHERE CODPARC = ?", new Object[] { this.finVO.asBigDecimal("CODPARC") }, "TGFPAR");
		this.variaveisComNameSpace("SELECT * FROM TGFCPL WHERE CODPARC = ?", new Object[] { this.finVO.asBigDecimal("CODPARC") }, "TGFCPL");
		this.variaveisComNameSpace("SELECT * FROM TGFCTT WHERE CODPARC = ? AND CODCONTATO = ?", new Object[] { this.finVO.asBigDecimal("CODPARC"), this.finVO.asBigDecimal("CODCONTATO") }, "TGFCTT");
		this.variaveisComNameSpace("SELECT * FROM TSICUS WHERE CODCENCUS = ?", new Object[] { this.finVO.asBigDecimal("CODCENCUS") }, "TSICUS");
		this.variaveisComNameSpace("SELECT * FROM TCSPRJ WHERE CODPROJ = ?", new Object[] { this.finVO.asBigDecimal("CODPROJ") }, "TCSPRJ");
		this.variaveisComNameSpace("SELECT * FROM TGFTOP WHERE CODTIPOPER = ? AND DHALTER = ?", new Object[] { this.finVO.asBigDecimal("CODTIPOPER"), this.finVO.asTimestamp("DHTIPOPER") }, "TGFTOP");
		this.variaveisComNameSpace("SELECT * FROM TGFVEN WHERE CODVEND = ?", new Object[] { this.finVO.asBigDecimal("CODVEND") }, "TGFVEN");
	}

	/**
	 * Binds the values in order to the query's placeholders. When at least one row matches, it
	 * stores the ResultSet under nameSpace, positioned on its first row; with no match the
	 * variable is not set. The JDBC session is closed in finally even if the query fails.
	 */
	private void variaveisComNameSpace(String query, Object[] codigo, String nameSpace) throws Exception {
		JdbcWrapper jdbcWrapper = null;

		try {
			jdbcWrapper = this.dwfEntityFacade.getJdbcWrapper();
			NativeSql natSql = new NativeSql(jdbcWrapper);
			natSql.appendSql(query);

			for (int i = 0; i < codigo.length; ++i) {
				natSql.addParameter(codigo[i]);
			}

			ResultSet rset = natSql.executeQuery();
			if (rset.next()) {
				this.env.putVariable(nameSpace, rset);
			}

			if (rset != null) {
				rset.close();
			}
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}

	}

	/**
	 * Reads the logged user's code from the session context and stores it padded to 3 as codusu.
	 * It stores the user's NOMEUSU under both nomusu and vNOMEUSUARIO.
	 */
	private void variavelUsuLogado() throws Exception {
		BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");
		this.env.putVariable("codusu", StringUtils.padl(codUsuLogado.intValue(), 3));
		DynamicVO usuarioVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] { codUsuLogado });
		this.env.putVariable("nomusu", usuarioVO.asString("NOMEUSU"));
		this.env.putVariable("vNOMEUSUARIO", usuarioVO.asString("NOMEUSU"));
	}

	/**
	 * Fills the company, city-and-date and partner lines shared by both receipt variants, using
	 * whichever title is loaded when it runs. vCIDADEEMP is built as city, " - ", state and a
	 * comma, then the day, "de", the full month name in the default locale, "de" and the year.
	 */
	public void variaveisReciboBxAutomaticaComum() throws Exception {
		DynamicVO empresaVO = this.finVO.asDymamicVO("Empresa");
		this.env.putVariable("vRAZAOSOCIALEMP", StringUtils.getNullAsEmpty(empresaVO.asString("RAZAOSOCIAL")).trim());
		this.env.putVariable("vNOMEFANTASIAEMP", StringUtils.getNullAsEmpty(empresaVO.asString("NOMEFANTASIA")).trim());
		long hoje = System.currentTimeMillis();
		String dia = (new SimpleDateFormat("dd")).format(hoje);
		String mesExtenso = (new SimpleDateFormat("MMMM")).format(hoje);
		String ano = (new SimpleDateFormat("yyyy")).format(hoje);
		this.env.putVariable("vCIDADEEMP", empresaVO.asString("Cidade.NOMECID").trim() + " - " + empresaVO.asString("Cidade.UnidadeFederativa.UF").trim() + "," + dia + " de " + mesExtenso + " de " + ano);
		DynamicVO parceiroVO = this.finVO.asDymamicVO("Parceiro");
		// The partner line is the partner code, " - " and the trimmed corporate name, with a
		// missing name shown as empty.
		this.env.putVariable("vRAZAOSOCIALPARC", parceiroVO.asBigDecimal("CODPARC") + " - " + StringUtils.getNullAsEmpty(parceiroVO.asString("RAZAOSOCIAL")).trim());
		this.variavelUsuLogado();
	}

	public void variaveisReciboBxAutomatica() throws Exception {
		this.variaveisReciboBxAutomaticaComum();
		double valorBruto = 0.0D;
		double valorDesconto = 0.0D;

		// for each title: gross value in the body, discounts in the update clause
		BigDecimal nuFin;
		// The update clause runs after the body has reloaded finVO, so each discount sum reads the
		// same title as the gross sum. Gross also runs two tax queries per title. Example with all
		// other fields zero: VLRDESDOB 100, TIPMULTA "1" and VLRMULTA 2 add 102 to the gross.
		// VLRDESC 5, IRFRETIDO "S" and VLRIRF 1.5 add 6.5 to the discount. The net is 95.5.
		for (Iterator iterator = this.financeiros.iterator(); iterator.hasNext(); valorDesconto += this.finVO.asDouble("VLRDESC") + ("S".equals(this.finVO.asString("IRFRETIDO")) ? this.finVO.asDouble("VLRIRF") : 0.0D) + ("S".equals(this.finVO.asString("ISSRETIDO")) ? this.finVO.asDouble("VLRISS") : 0.0D) + ("S".equals(this.finVO.asString("INSSRETIDO")) ? this.finVO.asDouble("VLRINSS") : 0.0D) + this.finVO.asDouble("CARTAODESC") + this.finVO.asDouble("VLRMULTALIB") + this.finVO.asDouble("VLRJUROLIB")) {
			nuFin = (BigDecimal) iterator.next();
			this.nuFin = nuFin;
			this.finVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[] { this.nuFin });
			valorBruto += this.finVO.asDouble("VLRDESDOB") + ("1".equals(this.finVO.asString("TIPMULTA")) ? this.finVO.asDouble("VLRMULTA") : 0.0D) + ("1".equals(this.finVO.asString("TIPJURO")) ? this.finVO.asDouble("VLRJURO") : 0.0D) + this.finVO.asDouble("DESPCART") + this.getOutrosImpostos(nuFin) + this.getOutrosImpostosMensais(nuFin) + this.finVO.asDouble("VLRMULTANEGOC") + this.finVO.asDouble("VLRJURONEGOC");
		}

		// The three totals are stored as labelled strings: "Valor", "Desconto" or "Total" followed
		// by the formatted amount, with the net computed as gross minus discount.
		this.env.putVariable("vTOTALTITULOS", "Valor " + StringUtils.formatNumeric("#,##0.00", valorBruto));
		this.env.putVariable("vTOTALTAXAANTEC", "Desconto " + StringUtils.formatNumeric("#,##0.00", valorDesconto));
		this.env.putVariable("vTOTALLIQUIDO", "Total " + StringUtils.formatNumeric("#,##0.00", valorBruto - valorDesconto));
	}

	public void variaveisReciboAntBaixa() throws Exception {
		this.variaveisReciboBxAutomaticaComum();
		double valorBruto = 0.0D;
		double valorDesconto = 0.0D;

		// for each title: advance fee in the body, paid value in the update clause
		BigDecimal nuFin;
		// Gross sums each title's VLRBAIXA, added in the update clause after the body reloads the
		// title. The discount adds VLRTAXA from only the first advance-settlement row found for
		// the title, and titles with no such row add nothing.
		for (Iterator iterator = this.financeiros.iterator(); iterator.hasNext(); valorBruto += this.finVO.asDouble("VLRBAIXA")) {
			nuFin = (BigDecimal) iterator.next();
			this.nuFin = nuFin;
			this.finVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[] { this.nuFin });
			FinderWrapper finderAdiantamento = new FinderWrapper("AdiantamentoBaixaFinanceiro", "NUFIN = ?", new Object[] { this.nuFin });
			finderAdiantamento.setMaxResults(-1);
			Collection<?> adiantamentos = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderAdiantamento);
			if (!adiantamentos.isEmpty()) {
				DynamicVO adiantamentoVO = (DynamicVO) adiantamentos.iterator().next();
				valorDesconto += adiantamentoVO.asBigDecimal("VLRTAXA").doubleValue();
			}
		}

		// For example, two titles settled at 60 and 40 with one advance fee of 3 give Valor 100,
		// Desconto 3 and Total 97 before formatting.
		this.env.putVariable("vTOTALTITULOS", "Valor " + StringUtils.formatNumeric("#,##0.00", valorBruto));
		this.env.putVariable("vTOTALTAXAANTEC", "Desconto " + StringUtils.formatNumeric("#,##0.00", valorDesconto));
		this.env.putVariable("vTOTALLIQUIDO", "Total " + StringUtils.formatNumeric("#,##0.00", valorBruto - valorDesconto));
	}

	/**
	 * Sums VALOR times TIPIMP over the title's tax rows whose tax code is not flagged
	 * CALCBASEMENSAL = 'S'. With no matching rows, SUM yields NULL, which getDouble reads as 0, so
	 * the method returns 0.
	 */
	public double getOutrosImpostos(BigDecimal nuFin) throws Exception {
		double outrosImpostos = 0.0D;
		JdbcWrapper jdbc = null;

		try {
			jdbc = this.dwfEntityFacade.getJdbcWrapper();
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
			if (rset.next()) {
				outrosImpostos = rset.getDouble("VALOR");
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

		return outrosImpostos;
	}

	/**
	 * Counterpart of getOutrosImpostos for tax codes that are flagged CALCBASEMENSAL = 'S'. Both
	 * results are added into each title's gross in variaveisReciboBxAutomatica.
	 */
	public double getOutrosImpostosMensais(BigDecimal nuFin) throws Exception {
		double outrosImpostosMensais = 0.0D;
		JdbcWrapper jdbc = null;

		try {
			jdbc = this.dwfEntityFacade.getJdbcWrapper();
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
			if (rset.next()) {
				outrosImpostosMensais = rset.getDouble("VALOR");
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

		return outrosImpostosMensais;
	}

}
