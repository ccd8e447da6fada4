/*
 * Fills in a suggested sale price and the latest validity date on each purchase item a CRUD call
 * returns. Cost settings and an optional pricing-formula code are read once, and three reusable
 * queries are prepared. Then, for each item, its cost variables and outgoing ICMS rate are queried
 * and the price is computed. The price comes from a fixed markup formula or from a stored formula
 * run by AvaliadorFormula. Results go back into each item VO, and the JDBC session and Jape
 * session opened at the start are closed in the finally block.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;

public class AtualizaPrecoVendaPelaCompraListenerAdapter extends CRUDServiceListenerAdapter
{

	@Override
	public void afterResult(final Collection result) throws Exception
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			jdbc.openSession();		
			final double taxaFinCpa = ((BigDecimal) MGECoreParameter.getParameter("taxa.fin.calculo.preco.venda")).doubleValue();
			final double percCusFixo = ((BigDecimal) MGECoreParameter.getParameter("com.custo.fixo")).doubleValue();
			final int fCustoDecimal = ((BigDecimal)MGECoreParameter.getParameter("com.decimais.custo")).intValue();
			final boolean custoPorEmp = ((Boolean)MGECoreParameter.getParameter("controla.custo.empresa")).booleanValue();
			final boolean custoPorLocal = ((Boolean)MGECoreParameter.getParameter("controla.custo.local")).booleanValue();
			final boolean custoPorControle = ((Boolean)MGECoreParameter.getParameter("controla.custo.controle")).booleanValue();



			BigDecimal codFormPrec = null;
			// A missing or empty session property leaves codFormPrec null, which later selects the
			// built-in markup formula instead of a stored one.
			String strCodFormPrec = (String)JapeSession.getProperty("br.com.meldaria.mgecom.atualizaprecovendapelacompra.CodFormPrec");
			if (!StringUtils.isEmpty(strCodFormPrec))
			{
				codFormPrec = BigDecimalUtil.valueOf(strCodFormPrec);
			}

			PrecoCustoHelper precoCusto = new PrecoCustoHelper();

			final NativeSql queVariaveis = new NativeSql(jdbc);
			// Statement reuse lets the same prepared query run once per item in the loop below;
			// each iteration clears and rebinds its parameters.
			queVariaveis.setReuseStatements(true);
			queVariaveis.loadSql(this.getClass(), "queVariaveis.sql");
			// Each flag enables a tagged section of queVariaveis.sql, and the loop binds the
			// matching CODEMP, CODLOCAL or CONTROLE parameter only under the same flag, so the SQL
			// and its bindings stay in step.
			if (custoPorEmp)
			{
				queVariaveis.removeSQLComment("CUSTOEMP");
			}
			if(custoPorLocal)
			{
				queVariaveis.removeSQLComment("CUSTOLOC");
			}
			if(custoPorControle)
			{
				queVariaveis.removeSQLComment("CUSTOCONTROLE");
			}

			final NativeSql queAliq = new NativeSql(jdbc);
			queAliq.setReuseStatements(true);
			queAliq.loadSql(this.getClass(), "impostos/queAliq.sql");

			final NativeSql queUltDtVigor = new NativeSql(jdbc);
			queUltDtVigor.setReuseStatements(true);
			queUltDtVigor.appendSql(" SELECT MAX(TAB.DTVIGOR) AS DTVIGOR FROM TGFTAB TAB, TGFEXC EXC ");
			queUltDtVigor.appendSql(" WHERE ");
			queUltDtVigor.appendSql(" \tTAB.CODTAB = 0 ");
			queUltDtVigor.appendSql(" \tAND EXC.CODPROD = :CODPROD ");
			queUltDtVigor.appendSql(" \tAND EXC.CODLOCAL = :CODLOCAL ");
			queUltDtVigor.appendSql(" \tAND EXC.CONTROLE = :CONTROLE ");
			queUltDtVigor.appendSql(" GROUP BY TAB.CODTAB ");

			AvaliadorFormula aval = new AvaliadorFormula();
			EntityDAO itemNotaDAO = dwfEntityFacade.getDAOInstance("ItemNota");
			EntityDAO cabNotaDAO = dwfEntityFacade.getDAOInstance("CabecalhoNota");
			EntityDAO produtoDAO = dwfEntityFacade.getDAOInstance("Produto");


			// Registers the three entity aliases a stored formula can reference; the per-item VOs
			// are bound to them only in the stored-formula branch.
			aval.registryType("QUEITENS", itemNotaDAO);
			aval.registryType("QUECAB", cabNotaDAO);
			aval.registryType("QUEPROD", produtoDAO);
			aval.set("CASASDECIMAIS",fCustoDecimal);


			Iterator ite = result.iterator();
			while (ite.hasNext())
			{
				DynamicVO itemVO = (DynamicVO) ite.next();
				DynamicVO cabVO = itemVO.asDymamicVO("CabecalhoNota");

				String strDtCusto = precoCusto.getNomeCampoDtCusto();
				BigDecimal codProd = itemVO.asBigDecimal("CODPROD");
				BigDecimal codEmp = cabVO.asBigDecimal("CODEMP");
				BigDecimal codLocal = itemVO.asBigDecimal("CODLOCALORIG");
				String controle = itemVO.asString("CONTROLE");
				Timestamp dtCusto = cabVO.asTimestamp(strDtCusto);
				// cusGer is the cost used by both built-in formulas, taken at the header date
				// whose field name PrecoCustoHelper supplies; the query variables below are only
				// exposed to stored formulas.
				double cusGer = precoCusto.getCusto(codProd,codEmp,codLocal,controle,dtCusto);

				double vlrSug = 0d;
				double icmsSaida = 0d;

				double varEntradaSemICMS = 0d;
				double varEntradaComICMS = 0d;
				double varCusVariavel = 0d;
				double varCusRep = 0d;
				double varCusGer = 0d;

				// Cálculo do preço sugerido.
				queVariaveis.cleanParameters();
				// Bindings were cleared just above, so no company, local or control value from the
				// previous item remains when its flag is off.
				queVariaveis.setNamedParameter("CODPROD", codProd);
				queVariaveis.setNamedParameter("DTCUSTO", dtCusto);

				if(custoPorEmp)
				{
					queVariaveis.setNamedParameter("CODEMP",codEmp);
				}

				if(custoPorLocal)
				{
					queVariaveis.setNamedParameter("CODLOCAL",codLocal);
				}

				if(custoPorControle)
				{
					queVariaveis.setNamedParameter("CONTROLE",controle);
				}

				ResultSet rsQueVariaveis = queVariaveis.executeQuery();
				// With no row, all five variables stay 0 and are still passed to the evaluator.
				if (rsQueVariaveis.next())
				{
					varEntradaSemICMS = rsQueVariaveis.getDouble("ENTRADASEMICMS");
					varEntradaComICMS = rsQueVariaveis.getDouble("ENTRADACOMICMS");
					varCusVariavel = rsQueVariaveis.getDouble("CUSVARIAVEL");
					varCusRep = rsQueVariaveis.getDouble("CUSREP");
					varCusGer = rsQueVariaveis.getDouble("CUSGER");
				}
				rsQueVariaveis.close();



				aval.set("CUSSEMICM",varEntradaSemICMS);
				aval.set("CUSCOMICM",varEntradaComICMS);
				aval.set("CUSVAR",varCusVariavel);
				aval.set("CUSREP",varCusRep);
				aval.set("CUSGER",varCusGer);


				BigDecimal codUfEmp = cabVO.asBigDecimal("Empresa.Cidade.UF");
				BigDecimal codCidEmp = cabVO.asBigDecimal("Empresa.Cidade.CODCID");

				BigDecimal nufop = BigDecimal.ZERO;

				// The item's NUFOP takes precedence over the header's, and zero is used when
				// neither is set.
				if (itemVO.asBigDecimalOrZero("NUFOP").intValue()!=0) {
					nufop = itemVO.asBigDecimalOrZero("NUFOP");
				} else if (cabVO.asBigDecimalOrZero("NUFOP").intValue()!=0){
					nufop = cabVO.asBigDecimalOrZero("NUFOP");
				}

				queAliq.cleanParameters();
				// The company's state and city serve as both origin and destination in the rate
				// lookup.
				queAliq.setNamedParameter("CODUFORIG",codUfEmp);
				queAliq.setNamedParameter("CODUFDEST",codUfEmp);
				queAliq.setNamedParameter("CODPROD", itemVO.asBigDecimal("CODPROD"));
				queAliq.setNamedParameter("CODGRUPOPROD", itemVO.asBigDecimal("Produto.CODGRUPOPROD"));
				queAliq.setNamedParameter("CODTIPPARC", BigDecimal.ZERO);
				queAliq.setNamedParameter("CODTIPOPER", BigDecimal.ZERO);
				queAliq.setNamedParameter("CIDORIGEM",codCidEmp);
				queAliq.setNamedParameter("CIDDESTINO",codCidEmp);
				queAliq.setNamedParameter("GIPARC",-1);
				queAliq.setNamedParameter("GIPROD",itemVO.asBigDecimal("Produto.GRUPOICMS"));
				queAliq.setNamedParameter("GIPROD2",itemVO.asBigDecimal("Produto.GRUPOICMS2"));

				queAliq.setNamedParameter("CODEMP", cabVO.asBigDecimal("CODEMP"));
				queAliq.setNamedParameter("GIGRUPOPROD", itemVO.asBigDecimal("Produto.GrupoProduto.GRUPOICMS"));
				queAliq.setNamedParameter("TARENRO", BigDecimal.ZERO);
				queAliq.setNamedParameter("NUFOP", nufop);

				ResultSet rsQueAliq = queAliq.executeQuery();
				if (rsQueAliq.next())
				{
					// The rate is reduced by the base-reduction percentage: ALIQ 18 with REDBASE
					// 50 gives 18 × (1 − 0.5) = 9; with no row icmsSaida stays 0.
					icmsSaida = rsQueAliq.getDouble("ALIQ") * (1 - (rsQueAliq.getDouble("REDBASE") /  100));
				}
				rsQueAliq.close();


				// Items with substitution tax leave ICMS out of the divisor. With cusGer 100,
				// fixed cost 10, margin 22 and financial rate 2: 100 / (1 − 0.32) × 1.02 = 150.00.
				if(itemVO.asDouble("VLRSUBST") > 0) {

					vlrSug = BigDecimalUtil.getRoundedDouble(( cusGer / (1 - ((percCusFixo + itemVO.asDouble("Produto.MARGLUCRO")) / 100 )) ) *  (1 + (taxaFinCpa / 100)), 2);

				} else if (codFormPrec == null || codFormPrec.intValue() == 0) {

					// ICMS joins the divisor here. With icmsSaida 18 and the same other values:
					// 100 / (1 − 0.50) × 1.02 = 204.00.
					vlrSug = BigDecimalUtil.getRoundedDouble(( cusGer / (1 - ((percCusFixo + icmsSaida + itemVO.asDouble("Produto.MARGLUCRO")) / 100 )) ) *  (1 + (taxaFinCpa / 100)), 2);

				} else {

					DynamicVO formPrecVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("FormulaPrecificacao", codFormPrec);

					// A null formula text leaves vlrSug at 0.
					String formPrec = formPrecVO.asString("FORPRECOTAB");
					if (formPrec != null) {

						// Para compatibilizar formulas antigas, que provavelmente usam a entidade "queITENS" ao inves de
						// "QUEITENS".
						formPrec = formPrec.replaceAll("queItens\\.", "QUEITENS.");
						formPrec = formPrec.replaceAll("QUETGFITE\\.", "QUEITENS.");
						formPrec = formPrec.replaceAll("QUETGFCAB\\.", "QUECAB.");
						formPrec = formPrec.replaceAll("QUETGFPRO\\.", "QUEPROD.");
						// Binds the current item, its header and its product to the aliases
						// registered before the loop, so the formula reads this item's values.
						aval.instantiateType("QUEITENS", itemNotaDAO, itemVO);
						aval.instantiateType("QUECAB", cabNotaDAO, cabVO);
						aval.instantiateType("QUEPROD", produtoDAO, itemVO.asDymamicVO("Produto"));

						// Upper-casing runs after the prefix rewrites, so the rewritten
						// QUEITENS/QUECAB/QUEPROD prefixes still match the registered aliases.
						String avalResult = aval.avalia(formPrec.toUpperCase()).toString();
						try {
							// The evaluator's result is parsed from its string form; a non-numeric
							// result is rethrown with the formula code and the raw text.
							vlrSug = BigDecimalUtil.getRounded(BigDecimalUtil.valueOf(avalResult), 2).doubleValue();
						} catch (NumberFormatException e) {
							throw new IllegalStateException("Erro ao tentar avaliar a fórmula de precificação \"" + codFormPrec + "\".\n\nResultado da execução: " + avalResult, e);
						}
					}

				}

				// The price is written only onto the VO inside the result collection, so the
				// caller sees it; nothing is persisted here.
				itemVO.setProperty("VLRSUGERIDO", BigDecimal.valueOf(vlrSug));

				//Prenche a data de ultima vigencia

				queUltDtVigor.cleanParameters();
				queUltDtVigor.setNamedParameter("CODPROD", itemVO.asBigDecimal("CODPROD"));
				queUltDtVigor.setNamedParameter("CODLOCAL", itemVO.asBigDecimal("CODLOCALORIG"));
				queUltDtVigor.setNamedParameter("CONTROLE", itemVO.asString("CONTROLE"));

				ResultSet rsQueUltDtVigor = queUltDtVigor.executeQuery();
				if (rsQueUltDtVigor.next())
				{
					// MAX with GROUP BY returns no row when nothing matches, and DTVIGOR is then
					// left as it was.
					itemVO.setProperty("DTVIGOR", rsQueUltDtVigor.getTimestamp(1));
				}
				rsQueUltDtVigor.close();

			}
		}
		catch(Exception e)
		{
			// Any failure, including the wrapped formula error, is rethrown through
			// MGEModelException; the finally block closes the JDBC session before the Jape
			// session.
			MGEModelException.throwMe(e);
		}
		finally
		{
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

}
