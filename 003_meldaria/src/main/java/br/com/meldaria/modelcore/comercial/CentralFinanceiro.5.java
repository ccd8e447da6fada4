package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.RowSet;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class CentralFinanceiro {

	private DynamicVO cabVO;
	private DynamicVO tpvVO;
	private EntityFacade dwfEntityFacade;
	private Map<BigDecimal, BigDecimal> cacheValorFormulaPorNUFIN = new HashMap<BigDecimal, BigDecimal>();
	/**
	 * State shared by all installments of one gerarFinanceiroAPrazo run. Fields such as
	 * mesAnterior and diaFixo carry over from one installment to the next.
	 */
	private static class VencimentoAPrazoParam {
		Timestamp dtBaseVct;
		Timestamp dataInicialCalcPrazo;
		Timestamp dataInicialCalcPrazoAjustado;
		Timestamp dtNeg;
		int desdobramento;
		int diaFixo;
		int mesAnterior;
		int ano;
		boolean vctNegoc;
		BigDecimal codParc;
		DynamicVO finVO;
		DynamicVO parcVO;
		DynamicVO ppgVO;
	}

	private static boolean ehExpressao(String str) {
		boolean result = false;

		// Any of these characters makes the string an expression, so a negative number like "-5"
		// counts as one. A null string throws.
		if (
			(str.indexOf("/") > -1) || 
			(str.indexOf("+") > -1) || 
			(str.indexOf("-") > -1) || 
			(str.indexOf("*") > -1) ||
			(str.indexOf("(") > -1) || 
			(str.indexOf(")") > -1) ||
			(str.indexOf("{") > -1) || 
			(str.indexOf("}") > -1)
		) {
			result = true;
		}

		return result;
	}
	
	private boolean arredondamentoFinanceiro(DynamicVO ppgVO, double vlrNot, double vendor) throws Exception {
		
		boolean result = false;
		
		JapeSession.putProperty("br.com.meldaria.mge.arredondamento.financeiro", true);
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		JdbcWrapper jdbcWrapper = null;
		
		try {
			
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();

			NativeSql queTotal = new NativeSql(jdbcWrapper);

			queTotal.loadSql(this.getClass(), "queTotal.sql");

			BigDecimal codTipTitGnre = (BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.st");
			queTotal.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			queTotal.setNamedParameter("CODTIPVENDA", cabVO.asBigDecimal("CODTIPVENDA"));
			// With no parcel given, sequence 1 is queried.
			queTotal.setNamedParameter("SEQUENCIA", ppgVO == null ? BigDecimal.valueOf(1) : ppgVO.asBigDecimal("SEQUENCIA"));
			queTotal.setNamedParameter("CODTIPTITGNRE", codTipTitGnre);
			
			double totDesdob = 0.0;
			double totVendor = 0.0;

			ResultSet rs = queTotal.executeQuery();
			RowSet rowSet = RowSet.buildFromResultSet(rs);					
			RowSet.RowSetNavigator navigator = rowSet.navigator();
			RowSet.Row row = null;
			
			while (navigator.hasNext()) {
				
				row = navigator.next();
				String formula = StringUtils.getEmptyAsNull(row.getString("FORMULA"));
				totDesdob += row.getDouble("VLRDESDOB");
				
				// Independente de considerarmos ou não o valor na somatoria do totDesdob, o seqPPG do ultimo registro deve ser utilizado na formula
				int seqPPG = row.getInt("SEQPPG"); 
				
				if (formula == null) {
					
					// Only rows without a formula count toward the vendor total. Formula rows are
					// balanced against the formula value instead.
					totVendor += row.getDouble("VLRVENDOR");
				
				}
				

				// Totals build up per group of rows. When quebra reports a break, or at the last
				// row, the last title of the group takes the whole rounding difference and both
				// totals go back to zero.
				if (quebra(navigator, true, !navigator.hasNext())) {
					
					double vlrFormula = 0.0;
					
					if (formula != null) {

						// The cache holds formula values stored by gerarFinanceiroAPrazo for
						// titles created through this instance. Those titles reuse the stored
						// value instead of evaluating the formula again.
						if (cacheValorFormulaPorNUFIN.containsKey(row.getBigDecimal("NUFIN"))) {
							vlrFormula = cacheValorFormulaPorNUFIN.get(row.getBigDecimal("NUFIN")).doubleValue();
						} 
						else{
							vlrFormula = avaliaFormula(formula, seqPPG);
						}
						
					}

					// Dados do último desdobramento do grupo
					PersistentLocalEntity financeiroEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[] { row.getBigDecimal("NUFIN") });
					DynamicVO finVO = (DynamicVO) financeiroEntity.getValueObject();

					if (formula != null) {
						// Both sides are rounded to 2 places before comparing. For example, three
						// rows of 33.33 total 99.99 against a formula value of 100.00, so the last
						// title gets +0.01 and becomes 33.34.
						if ( BigDecimalUtil.getRoundedDouble(totDesdob, 2) != BigDecimalUtil.getRoundedDouble(vlrFormula, 2) ) {
							//Ajusta desdobramento para compensar diferença de arredondamento.
							finVO.setProperty("VLRDESDOB",  BigDecimalUtil.getRounded( finVO.asBigDecimal("VLRDESDOB").add(BigDecimal.valueOf(vlrFormula - totDesdob) ), 2) );
							result = true;
						}

					} else {
						
						// If either total differs from the expected value, both VLRVENDOR and
						// VLRDESDOB of the last title are adjusted together. A field already in
						// balance gets a zero addition.
						if ( BigDecimalUtil.getRoundedDouble(totVendor, 2) != BigDecimalUtil.getRoundedDouble(vendor, 2) || BigDecimalUtil.getRoundedDouble(totDesdob, 2) != BigDecimalUtil.getRoundedDouble(vlrNot, 2) ) {
							// Ajusta desdobrameno para compensar diferença de arredondamento.
							// Ajusta o valor vendor para compensar diferença de arredondamento.
							finVO.setProperty("VLRVENDOR",  BigDecimalUtil.getRounded( finVO.asBigDecimal("VLRVENDOR").add(BigDecimalUtil.valueOf(vendor - totVendor) ), 2)); 
							finVO.setProperty("VLRDESDOB",  BigDecimalUtil.getRounded( finVO.asBigDecimal("VLRDESDOB").add(BigDecimalUtil.valueOf(vlrNot - totDesdob) ), 2) );
							result = true;
						}
						
					}

					financeiroEntity.setValueObject((EntityVO)finVO);
					totDesdob = 0.0;
					totVendor = 0.0;
				}

			}
	
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
		
		return result;
	}

	private void gerarFinanceiroAPrazo(Timestamp dtBaseVct, Timestamp dtNeg, int recDesp, String provisao, BigDecimal codUsuLogado) throws Exception {
		
		VencimentoAPrazoParam p = new VencimentoAPrazoParam();
		p.dtBaseVct = dtBaseVct;
		p.dtNeg = dtNeg;
		// This is an exact millisecond comparison. It is used at the end of
		// calcularVencimentoAPrazo for desdobramento 0.
		p.vctNegoc = dtNeg.getTime() == dtBaseVct.getTime();
		p.parcVO = cabVO.asDymamicVO("Parceiro");
		
		// The unadjusted base date is kept separately because parcels with their own BASEPRAZO
		// recompute from it. Parcels with BASEPRAZO -1 or less reuse the adjusted date.
		p.dataInicialCalcPrazo = p.dtBaseVct;
		p.dtBaseVct = ComercialUtils.dataInicialParaCalcularPrazo(tpvVO, p.parcVO, p.dataInicialCalcPrazo);
		p.dataInicialCalcPrazoAjustado = p.dtBaseVct;
		
		p.mesAnterior = -1;
		p.diaFixo = 0;
		p.ano = 0;
		p.desdobramento = 0;
		p.codParc = null; 
		
		// Variaveis qualificadoras
		BigDecimal codEmp = null;
		BigDecimal codParcGNRE = null;		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper finder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", new Object[] { cabVO.asBigDecimal("CODTIPVENDA") });
		// The PRAZO ordering means installment numbers per company follow the payment term.
		finder.setOrderBy("this.PRAZO, this.TIPOEMP, this.CODEMP, this.TIPOPAR, this.CODPARC");
		Collection<DynamicVO> parcelasPagamentos = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		Map<BigDecimal, Integer> desdobramentoPorEmpresa = new HashMap<BigDecimal, Integer>();
		
		
		int tipTitGNREST = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.st")).intValue();

		for (DynamicVO ppgVO : parcelasPagamentos) {

			codEmp = ComercialUtils.getCodEmp(ppgVO.asString("TIPOEMP"), ppgVO, this.cabVO);
			p.codParc = ComercialUtils.getCodParc(ppgVO.asString("TIPOPAR"), ppgVO, this.cabVO);
			p.ppgVO = ppgVO;

			if (ppgVO.asInt("BASEPRAZO") > -1) {
				p.dtBaseVct = ComercialUtils.dataInicialParaCalcularPrazo(ppgVO.asInt("BASEPRAZO"), ppgVO.asBoolean("SOMAPRAZOCLIENTE"), p.parcVO, p.dataInicialCalcPrazo);
			} else {
				p.dtBaseVct = p.dataInicialCalcPrazoAjustado;
			}

			// Avalia formula
			String formula = StringUtils.getEmptyAsNull(ppgVO.asString("FORMULA"));
			double dblVlrFormula = avaliaFormula(formula, ppgVO.asInt("SEQUENCIA"));
			
			// Parcels whose company or partner resolves to -1, or whose formula evaluates to zero,
			// produce no title.
			if (codEmp.intValue() != -1 && p.codParc.intValue() != -1 && (formula == null || dblVlrFormula != 0.0)) {

				codParcGNRE = BigDecimal.ZERO;

				// Tipo de Título GNRE
				if (tipTitGNREST != 0 && ppgVO.asInt("CODTIPTITPAD") == tipTitGNREST) {
					codParcGNRE = ComercialUtils.getParceiroGNRE(this.cabVO);
					if (codParcGNRE.intValue() == 0) {
						// Without a GNRE partner the parcel is skipped and the company's
						// installment number does not advance.
						continue;
					}
				}

				// O desdobramento da empresa começa em 0 quando o PRAZO da primeira parcela é 0, senão em 1
				if (desdobramentoPorEmpresa.get(codEmp) == null) {
					
					if (ppgVO.asInt("PRAZO") == 0) {
						desdobramentoPorEmpresa.put(codEmp, 0);
					} else {
						desdobramentoPorEmpresa.put(codEmp, 1);
					}
					
				}
				
				p.desdobramento = desdobramentoPorEmpresa.get(codEmp).intValue();
				
				p.finVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
				
				// Montagem do Financeiro
				popularFinanceiroVO(p.finVO, ppgVO, recDesp, provisao, codUsuLogado, dblVlrFormula);

				// Tratamento para o desdobramento so suportar uma coluna com 2 caracteres
				if (p.desdobramento >= 100) {
					ComercialUtils.validarTamanhoDesdobramento(EntityFacadeFactory.getDWFFacade(), p.desdobramento);
				}

				p.finVO.setProperty("DESDOBRAMENTO", String.valueOf(p.desdobramento));

				// A GNRE title goes to the GNRE partner with RECDESP -1, falls due on the
				// negotiation date, and takes VLRSUBST, else VLRSTEXTRANOTATOT, else zero. It
				// skips the due-date calculation.
				if (codParcGNRE.intValue() != 0) {				
					
					p.finVO.setProperty("CODPARC", codParcGNRE);
					p.finVO.setProperty("RECDESP", BigDecimal.valueOf(-1));
					p.finVO.setProperty("CODTIPTIT", BigDecimal.valueOf(tipTitGNREST));
					p.finVO.setProperty("VLRVENDOR", BigDecimal.ZERO);
					p.finVO.setProperty("DTVENC", p.dtNeg);

					if (cabVO.asBigDecimalOrZero("VLRSUBST").doubleValue() > 0.0) {
						p.finVO.setProperty("VLRDESDOB", cabVO.asBigDecimal("VLRSUBST"));
					} else if (cabVO.asBigDecimalOrZero("VLRSTEXTRANOTATOT").doubleValue() > 0.0) {
						p.finVO.setProperty("VLRDESDOB", cabVO.asBigDecimal("VLRSTEXTRANOTATOT"));
					} else {
						p.finVO.setProperty("VLRDESDOB", BigDecimal.ZERO);
					}
				}				
				else {
					
					if ("TROCO".equals(ppgVO.asString("FORMULA"))) {
						p.finVO.setProperty("HISTORICO", "TROCO");
					}
					
					calcularVencimentoAPrazo(p);
				}
				
				// Ajustes Finais
				ajustarFinanceiroVO(p.finVO, ppgVO, recDesp, provisao, codUsuLogado);
				
				// Criação
				dwfEntityFacade.createEntity("Financeiro", (EntityVO)p.finVO);
				
				cacheValorFormulaPorNUFIN.put(p.finVO.asBigDecimal("NUFIN"), BigDecimal.valueOf(dblVlrFormula));
				// The counter advances only after a title is created, so skipped parcels leave no
				// gaps.
				desdobramentoPorEmpresa.put(codEmp, desdobramentoPorEmpresa.get(codEmp) + 1);

			}
			
		} // Termina LOOP

	}

	private void gerarFinanceiroAVista(Timestamp dtBaseVct, String provisao, int recDesp, BigDecimal codUsuLogado) throws Exception {

		BigDecimal codEmp = null;
		BigDecimal codParc = null;
		BigDecimal codParcGNRE = null;
		int desdob = 0;

		FinderWrapper finder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", new Object[] { cabVO.asBigDecimal("CODTIPVENDA") });
		finder.setOrderBy("this.PRAZO, this.TIPOEMP, this.CODEMP, this.TIPOPAR, this.CODPARC");
		Collection<DynamicVO> parcelasPagamentos = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		Map<BigDecimal, Integer> desdobramentoPorEmpresa = new HashMap<BigDecimal, Integer>();
		
		
		
		for (DynamicVO ppgVO: parcelasPagamentos) {

			codEmp = ComercialUtils.getCodEmp(ppgVO.asString("TIPOEMP"), ppgVO, this.cabVO);
			codParc = ComercialUtils.getCodParc(ppgVO.asString("TIPOPAR"), ppgVO, this.cabVO);

			if (desdobramentoPorEmpresa.get(codEmp) == null) {
				// At sight, numbering per company always starts at 0, whatever the PRAZO.
				desdobramentoPorEmpresa.put(codEmp, 0);
			}

			String formula = StringUtils.getEmptyAsNull(ppgVO.asString("FORMULA"));

			if (codEmp.intValue() != -1 && codParc.intValue() != -1 && (formula == null || avaliaFormula(formula, ppgVO.asInt("SEQUENCIA")) != 0.0)) {

				codParcGNRE = BigDecimal.ZERO;

				// Tipo de Título GNRE
				int tipTitGNREST = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.st")).intValue();
				if (tipTitGNREST != 0 && ppgVO.asInt("CODTIPTITPAD") == tipTitGNREST) {
					codParcGNRE = ComercialUtils.getParceiroGNRE(this.cabVO);
					if (codParcGNRE.intValue() == 0) {
						continue;
					}
				}

				desdob = desdobramentoPorEmpresa.get(codEmp);

				DynamicVO finVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");

				// Montagem do Financeiro
				popularFinanceiroVO(finVO, ppgVO, recDesp, provisao, codUsuLogado);
				finVO.setProperty("DESDOBRAMENTO", String.valueOf(desdob));

				if (codParcGNRE.intValue() != 0) {				
					
					finVO.setProperty("CODPARC", codParcGNRE);
					finVO.setProperty("RECDESP", BigDecimal.valueOf(-1));
					finVO.setProperty("CODTIPTIT", BigDecimal.valueOf(tipTitGNREST));
					finVO.setProperty("VLRVENDOR", BigDecimal.ZERO);

				    if (cabVO.asBigDecimalOrZero("VLRSUBST").doubleValue() > 0.0) {
				    	finVO.setProperty("VLRDESDOB", cabVO.asBigDecimal("VLRSUBST"));
				    } else if (cabVO.asBigDecimalOrZero("VLRSTEXTRANOTATOT").doubleValue() > 0.0) {
				    	finVO.setProperty("VLRDESDOB", cabVO.asBigDecimal("VLRSTEXTRANOTATOT"));
				    } else {
				    	finVO.setProperty("VLRDESDOB", BigDecimal.ZERO);
				    }
					
				}
				
				// Every at-sight title, GNRE included, falls due on the base date.
				finVO.setProperty("DTVENC", dtBaseVct);
				desdobramentoPorEmpresa.put(codEmp, desdobramentoPorEmpresa.get(codEmp) + 1);
				ajustarFinanceiroVO(finVO, ppgVO, recDesp, provisao, codUsuLogado);
				
				
				// Criação
				dwfEntityFacade.createEntity("Financeiro", (EntityVO)finVO);
 
			}
			
		} // Termina LOOP

	}

	private void calcularVencimentoAPrazo(VencimentoAPrazoParam p) throws Exception {

		Calendar c = new GregorianCalendar();
		c.setTimeInMillis(p.dtBaseVct.getTime());
		// The due date starts as the base date plus PRAZO days.
		c.add(Calendar.DAY_OF_MONTH, p.ppgVO.asInt("PRAZO"));

		Timestamp dataFixaVencimento = null;
		String strDataFixaVencimento = StringUtils.getEmptyAsNull((String) JapeSession.getProperty("br.com.meldaria.mgefin.fixa.vencimento"));
		
		if (strDataFixaVencimento != null) {
			
			SimpleDateFormat dtf = new SimpleDateFormat("dd/MM/yyyy");
			
			// The session value must be in dd/MM/yyyy form. A parse failure propagates as an
			// exception.
			dataFixaVencimento = new Timestamp(dtf.parse(strDataFixaVencimento).getTime());
			
			// Ajusta a data fixa do vencimento
			if ((p.desdobramento == 1) && ("S".equals(tpvVO.asString("FIXAVENC")))) {
				
				c.setTimeInMillis(dataFixaVencimento.getTime());
				p.diaFixo = c.get(Calendar.DAY_OF_MONTH);
				
				Calendar calBase = new GregorianCalendar();
				calBase.setTimeInMillis(dataFixaVencimento.getTime());
				calBase.add(Calendar.DAY_OF_MONTH, p.ppgVO.asInt("PRAZO")*-1);
				
				p.dataInicialCalcPrazo = new Timestamp(TimeUtils.clearTime(calBase.getTimeInMillis()));
				
			}
			
		} else {
			// Without a fixed date, the day of base plus PRAZO becomes the fixed day, recomputed
			// for each installment.
			p.diaFixo = c.get(Calendar.DAY_OF_MONTH);
		}

		// Parcela com prazo zerado e não especificando uma data fixa. Não será necessário usar a regra do vencimento fixo
		// uma vez que o prazo da parcela tem valor zero. A venda será efetuada a vista.
		if (( (p.ppgVO.asInt("PRAZO") > 0) ) && ("S".equals(tpvVO.asString("FIXAVENC")))) {
			
			// For example, with the previous installment in January and the result falling on Feb
			// 3, subtracting 3 days lands on Jan 31.
			if ((p.mesAnterior == 0) && (c.get(Calendar.MONTH) == Calendar.FEBRUARY)) { /* Data anterior estava no mês de janeiro e a data resultante está em fevereiro */

				int diaAtual = c.get(Calendar.DAY_OF_MONTH) * -1;
				
				c.add(Calendar.DAY_OF_MONTH, diaAtual);

			} else {
				
				// For example, with the previous installment in March and the result on Mar 30,
				// this goes to Mar 31, then Apr 1, then Apr 30. This keeps two installments out of
				// the same month.
				if (p.mesAnterior == c.get(Calendar.MONTH)) { /* data resultante está no mesmo mês da data anterior? */

					c.setTimeInMillis(TimeUtils.getMonthEnd(c.getTimeInMillis()));
					c.add(Calendar.DAY_OF_MONTH, 1);
					c.setTimeInMillis(TimeUtils.getMonthEnd(c.getTimeInMillis()));
				}

				int mesAux = c.get(Calendar.MONTH);
				p.ano = c.get(Calendar.YEAR);

				// For example, a diaFixo of 30 in February, or of 31 in April, falls back to the
				// last day of that month. Without this, the lenient calendar would roll into the
				// next month.
				if ((mesAux == Calendar.FEBRUARY && p.diaFixo > 28) || (p.diaFixo == 31)) {
					
					c.setTimeInMillis(TimeUtils.getMonthEnd(c.getTimeInMillis()));
					
				} else {
					
					c.set(Calendar.DAY_OF_MONTH, p.diaFixo);
					c.set(Calendar.MONTH, mesAux);
					c.set(Calendar.YEAR, p.ano);
					
				}

			}
			
			// Recorded for the next installment. The starting value of -1 never equals a month
			// (0-11), so the first installment is never pushed forward.
			p.mesAnterior = c.get(Calendar.MONTH);
			
		}

		// The parcel's fixed date applies only while DTVENC is still unset. Otherwise a positive
		// PRAZO uses the calculated date.
		if (p.finVO.getProperty("DTVENC") == null && p.ppgVO.getProperty("DTFIX") != null) {
			p.finVO.setProperty("DTVENC", p.ppgVO.getProperty("DTFIX"));
		} else if (p.ppgVO.asInt("PRAZO") > 0) {

			if (MGECoreParameter.getParameterAsBoolean("mgecom.utiliza.regra.vencimento.dias.fixos")) {
				ComercialUtils.ajustaDiaPagamentoParceiro(p.parcVO, c);
			}
			
			// DTPRAZO keeps the date before the weekend/business-day adjustment below.
			p.finVO.setProperty("DTPRAZO", new Timestamp(c.getTimeInMillis()));
			int vencNaoUtil = p.ppgVO.asInt("VENCNAOUTIL"); // Considera se vencimento cai em final de semana 0=Não considera; 1=Antecipa; 2=Posterga

			if (vencNaoUtil == 0) {
				c.setTimeInMillis(ComercialUtils.vctSegunda(new Timestamp(c.getTimeInMillis()), this.cabVO, p.codParc).getTime());
			} else {
				boolean postergar = (vencNaoUtil == 2) ? true : false; // se vencnaoutil == 1 então postergar será false, irá antecipar a data do vencimento
				c.setTimeInMillis(ComercialUtils.vencimentoDiaUtil(new Timestamp(c.getTimeInMillis()), this.cabVO, p.codParc, postergar).getTime());
			}
		
		}

		if (p.finVO.getProperty("DTVENC") == null) {
			
			// Only the first installment, when the base date equals the negotiation date, keeps
			// dtNeg with its time. All other due dates have their time cleared.
			if (p.desdobramento == 0 && p.vctNegoc) {
				p.finVO.setProperty("DTVENC", p.dtNeg);
			} else {
				p.finVO.setProperty("DTVENC", new Timestamp(TimeUtils.clearTime(c.getTimeInMillis())));
			}
			
		}
		
	}
}
