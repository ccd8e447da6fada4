package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.MovimentoBancarioVO;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.ejb.FinderException;

public class ProcessamentoRetornoHelper {

	private Collection<LogEntry> logEntryList;
	private Map<String, String> mapDeCampos;

	private String paramDescontoAlfa;
	private boolean paramConciliaMovimentoBancario;
	private boolean isFebraban;
	private boolean obterValorTituloDoProprioTitulo;
	private boolean considerarJuroMultaNegociado;
	private boolean utilizaCorrespondenteBancario;
	private boolean possuiTabelaCorrespondenteBancario;
	private boolean possuiErro;
	private BigDecimal paramTopBaixaPag;
	private BigDecimal paramTopBaixaRec;
	private BigDecimal codLayoutInformadoUsuario;

	private EntityFacade dwfEntityFacade;
	private NativeSql queParamAlfa;
	private NativeSql sqlPolicb2;
	private NativeSql sqlUpdatePolicb;

	private Map<BigDecimal, TituloCorrespondenteBancario> mapTitulosCorrespondenteBancario;
	private Set<BigDecimal> ignorarNossoNum;

	private boolean paramSomaTaxaBoleto;
	private boolean paramSubtraiTaxaBoleto;
	private boolean paramManterJuroMultaRetornoEdi;

	// Settles (baixa) the receivable of a return-file occurrence: validates it against the system,
	// applies fees, interest and discounts, and records the result in the log.
	private void baixar(Ocorrencia ocorrencia) throws Exception {
		BigDecimal banco = BigDecimal.ZERO, valorTitulo = BigDecimal.ZERO;
		BigDecimal valorBaixaArq = getValueParamListaDeCampos("VALORBAIXA", "Valor da Baixa", "ValorBaixa", ocorrencia);
		BigDecimal valorJurosArq = getValueParamListaDeCampos("VALORJUROS", "Valor Juros", "ValorJuros", ocorrencia);
		BigDecimal valorDescontosArq = getValueParamListaDeCampos("VALORDESCONTOS", "Valor Descontos", "ValorDescontos",
				ocorrencia);
		BigDecimal valorMultaArq = getValueParamListaDeCampos("VALORMULTA", "Valor Multa", "ValorMulta", ocorrencia);
		BigDecimal valorAbatimentosArq = BigDecimal.ZERO;
		Timestamp dataBaixa = getDataBaixa(ocorrencia);
		Timestamp dataCredito = getDataCredito(ocorrencia);
		BigDecimal taxaAdminArq = BigDecimal.ZERO;

		DynamicVO financeiroVO = null;
		boolean temBaixaObrig = false;

		BigDecimal valorTotalTitulos = BigDecimal.ZERO;

		try {

			// A missing receivable is logged and ends processing of this occurrence.
			financeiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[] { ocorrencia.getNuFin() });

		} catch (FinderException fe) {

			String msg = String.format(
					"ERRO: NUFIN=%d, NOSSONUM=%s, V.TITULO=%s, V.RECEBIDO=%s, TÍTULO NÃO ENCONTRADO.",
					ocorrencia.getNuFin().intValue(), mapDeCampos.get("NOSSONUMERO"),
					mapDeCampos.get("VALORTITULO"), mapDeCampos.get("VALORBAIXA"));

			logEntryList.add(new LogEntry(14).oco(ocorrencia).getCamposMap().msg(msg));
			possuiErro = true;
			return;

		}

		// Grouped occurrences skip this check because their VALORTITULO is the group total.
		if (!ocorrencia.isPossuiTitAgrupados()
				&& MGECoreParameter.getParameterAsBoolean("validar.valor.do.titulo.no.retorno.diferente.do.financeiro")
				&& financeiroVO.asBigDecimal("VLRDESDOB").compareTo(getValueParamListaDeCampos("VALORTITULO",
						"Valor do Título", "ValorTitulo", ocorrencia)) != 0) {

			logEntryList
					.add(new LogEntry(30).oco(ocorrencia).getCamposMap()
							.msg(String.format(
									"ERRO: NUFIN=%d, NOSSONUM=%s, VALOR DO TITULO NO RETORNO (VALORTITULO=%.2f) ESTA DIFERENTE DO VALOR DO TITULO NO SISTEMA (VLRDESDOB=%.2f).",
									ocorrencia.getNuFin().intValue(), mapDeCampos.get("NOSSONUMERO"),
									getValueParamListaDeCampos("VALORTITULO", "Valor do Título", "ValorTitulo",
											ocorrencia),
									financeiroVO.asBigDecimal("VLRDESDOB"))));

			possuiErro = true;

			return;

		}

		if (obterValorTituloDoProprioTitulo && !ocorrencia.isPossuiTitAgrupados()) {
			valorTitulo = financeiroVO.asBigDecimal("VLRDESDOB");
		} else if (paramManterJuroMultaRetornoEdi && financeiroVO.asTimestamp("DTVENCINIC") != null && TimeUtils
				.compareOnlyDates(financeiroVO.asTimestamp("DTVENC"), financeiroVO.asTimestamp("DTVENCINIC")) > 0) {
			// When the due date was pushed past the original one and interest and fine are kept, a
			// file value equal to the system value already contains the stored interest and fine.
			// Subtracting them avoids counting them twice. The comparison is an exact double
			// equality.
			if (ocorrencia.possuiTitAgrupados) {
				valorTitulo = financeiroVO.asBigDecimal("VLRDESDOB");
			} else {
				valorTitulo = getValueParamListaDeCampos("VALORTITULO", "Valor do Título", "ValorTitulo", ocorrencia);

				if (valorTitulo.doubleValue() == getValorTituloVO(financeiroVO)) {
					valorTitulo = valorTitulo.subtract(financeiroVO.asBigDecimal("VLRJURO"))
							.subtract(financeiroVO.asBigDecimal("VLRMULTA"));
				}
			}
		} else {
			valorTitulo = getValueParamListaDeCampos("VALORTITULO", "Valor do Título", "ValorTitulo", ocorrencia);
		}
		
		try {
			
			// An unreadable bank code is logged but does not stop the settlement. banco stays zero
			// for the account lookup.
			banco = BigDecimalUtil.valueOf(mapDeCampos.get("BANCO"));
			
		} catch (NumberFormatException nfe) {
			
			gravaErroConversao("Banco", "Banco", ocorrencia);
			
		}

		if (StringUtils.getEmptyAsNull(mapDeCampos.get("VALORABATIMENTOS")) != null) {

			valorAbatimentosArq = getValueParamListaDeCampos("VALORABATIMENTOS", "Valor Abatimentos", "ValorAbatimentos",
					ocorrencia);

		}

		if (dataBaixa == null) {

			logEntryList.add(new LogEntry(30).oco(ocorrencia).getCamposMap()
					.msg(String.format("ERRO: NUFIN=%d, NOSSONUM=%s, DATA PARA BAIXA NÃO INFORMADA.",
							ocorrencia.getNuFin().intValue(), mapDeCampos.get("NOSSONUMERO"))));
			possuiErro = true;
			return;

		}

		// Conciliation needs a credit date, because it becomes the conciliation date of the bank
		// data.
		if (paramConciliaMovimentoBancario && dataCredito == null) {

			logEntryList.add(new LogEntry(30).oco(ocorrencia).getCamposMap()
					.msg(String.format("ERRO: NUFIN=%d, NOSSONUM=%s, DATA PARA CONCILIAÇÃO NÃO INFORMADA.",
							ocorrencia.getNuFin().intValue(), mapDeCampos.get("NOSSONUMERO"))));
			possuiErro = true;
			return;

		}

		// RECDESP 0 marks a renegotiated receivable, which cannot be settled here.
		if (financeiroVO.asInt("RECDESP") == 0) {

			logEntryList.add(new LogEntry(30).oco(ocorrencia).getCamposMap()
					.msg(String.format("ERRO: NUFIN=%d, NOSSONUM=%s, V.TITULO=%s, V.RECEBIDO=%s, TÍTULO RENEGOCIADO.",
							ocorrencia.getNuFin().intValue(), mapDeCampos.get("NOSSONUMERO"),
							mapDeCampos.get("VALORTITULO"), mapDeCampos.get("VALORBAIXA"))));
			possuiErro = true;
			return;

		}

		// A receivable with DHBAIXA is already settled, so it is rejected instead of being settled
		// twice.
		if (financeiroVO.asTimestamp("DHBAIXA") != null) {

			logEntryList.add(new LogEntry(30).oco(ocorrencia).getCamposMap()
					.msg(String.format("ERRO: NUFIN=%d, NOSSONUM=%s, V.TITULO=%s, V.RECEBIDO=%s, TÍTULO JÁ BAIXADO.",
							ocorrencia.getNuFin().intValue(), mapDeCampos.get("NOSSONUMERO"),
							mapDeCampos.get("VALORTITULO"), mapDeCampos.get("VALORBAIXA"))));
			possuiErro = true;
			return;

		}

		if (StringUtils.getEmptyAsNull(mapDeCampos.get("TAXAADMIN")) != null) {

			taxaAdminArq = getValueParamListaDeCampos("TAXAADMIN", "Taxa Administrativa", "TaxaAdmin", ocorrencia);

		}

		if (ocorrencia.isPossuiTitAgrupados()) {

			BigDecimal proporcao;
			// In a group, VALORTITULO in the file is the total of all grouped receivables. The
			// value is swapped for this receivable's own VLRDESDOB, and its share is taken as a
			// percentage, e.g. 250 of 1000 gives 25.00. A file total of zero makes the division
			// throw.
			valorTotalTitulos = valorTitulo;
			
			valorTitulo = financeiroVO.asBigDecimal("VLRDESDOB");

			// share (in percent) of this receivable within the grouped total
			proporcao = BigDecimalUtil.getRounded(
					valorTitulo.multiply(BigDecimalUtil.CEM_VALUE).divide(valorTotalTitulos, BigDecimalUtil.MATH_CTX),
					2);

			// From here on valorTotalTitulos holds the amount paid for the whole group. It becomes
			// the value of the single shared bank movement created below.
			valorTotalTitulos = valorBaixaArq;

			if (valorJurosArq.compareTo(BigDecimal.ZERO) == 0 && valorDescontosArq.compareTo(BigDecimal.ZERO) == 0
					&& valorMultaArq.compareTo(BigDecimal.ZERO) == 0
					&& valorAbatimentosArq.compareTo(BigDecimal.ZERO) == 0
					&& taxaAdminArq.compareTo(BigDecimal.ZERO) == 0) {

				// Without interest, fine, discount, rebate or fee in the file, each grouped
				// receivable is settled at exactly its own value.
				valorBaixaArq = valorTitulo;

			} else {

				// A null last-NUFIN is treated like the last receivable of the group, so it takes
				// the whole file amounts minus whatever the sums hold. Any other receivable gets
				// only its prorated share.
				if (ocorrencia.getUltNuFinAgrup() != null
						&& !ocorrencia.getUltNuFinAgrup().equals(financeiroVO.asBigDecimal("NUFIN"))) {

					valorJurosArq = BigDecimalUtil.getRounded(valorJurosArq
							.multiply(proporcao.divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX)), 2);
					valorMultaArq = BigDecimalUtil.getRounded(valorMultaArq
							.multiply(proporcao.divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX)), 2);
					valorDescontosArq = BigDecimalUtil.getRounded(valorDescontosArq
							.multiply(proporcao.divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX)), 2);
					valorAbatimentosArq = BigDecimalUtil.getRounded(valorAbatimentosArq
							.multiply(proporcao.divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX)), 2);
					taxaAdminArq = BigDecimalUtil.getRounded(taxaAdminArq
							.multiply(proporcao.divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX)), 2);

					valorBaixaArq = valorTitulo.add(valorJurosArq).add(valorMultaArq).subtract(valorDescontosArq)
							.subtract(valorAbatimentosArq).subtract(taxaAdminArq);

					ocorrencia.getDadosTitulosAgrupados().setVlrSomaJuros(
							ocorrencia.getDadosTitulosAgrupados().getVlrSomaJuros().add(valorJurosArq));

					ocorrencia.getDadosTitulosAgrupados().setVlrSomaMulta(
							ocorrencia.getDadosTitulosAgrupados().getVlrSomaMulta().add(valorMultaArq));

					ocorrencia.getDadosTitulosAgrupados()
							.setVlrSomaDescontos(ocorrencia.getDadosTitulosAgrupados().getVlrSomaDescontos()
									.add(valorDescontosArq));

					ocorrencia.getDadosTitulosAgrupados()
							.setVlrSomaAbatimentos(ocorrencia.getDadosTitulosAgrupados().getVlrSomaAbatimentos()
									.add(valorAbatimentosArq));

					ocorrencia.getDadosTitulosAgrupados().setVlrSomaTaxa(
							ocorrencia.getDadosTitulosAgrupados().getVlrSomaTaxa().add(taxaAdminArq));

				} else {

					// remainder of each amount after the shares already assigned to the other receivables
					valorJurosArq = valorJurosArq.subtract(ocorrencia.getDadosTitulosAgrupados().getVlrSomaJuros());
					valorMultaArq = valorMultaArq.subtract(ocorrencia.getDadosTitulosAgrupados().getVlrSomaMulta());
					valorDescontosArq = valorDescontosArq
							.subtract(ocorrencia.getDadosTitulosAgrupados().getVlrSomaDescontos());
					valorAbatimentosArq = valorAbatimentosArq
							.subtract(ocorrencia.getDadosTitulosAgrupados().getVlrSomaAbatimentos());
					taxaAdminArq = taxaAdminArq.subtract(ocorrencia.getDadosTitulosAgrupados().getVlrSomaTaxa());

					valorBaixaArq = valorTitulo.add(valorJurosArq).add(valorMultaArq).subtract(valorDescontosArq)
							.subtract(valorAbatimentosArq).subtract(taxaAdminArq);
				}

			}

		}

		BigDecimal vlrTitFin = financeiroVO.asBigDecimalOrZero("VLRDESDOB");

		BigDecimal vlrDescFin = financeiroVO.asBigDecimalOrZero("VLRDESC");
		BigDecimal vlrJuroFin = financeiroVO.asBigDecimalOrZero("VLRJURO");
		BigDecimal vlrMultaFin = financeiroVO.asBigDecimalOrZero("VLRMULTA");
		BigDecimal vlrVendorFin = financeiroVO.asBigDecimalOrZero("VLRVENDOR");
		BigDecimal vlrJuroNegocFin = BigDecimal.ZERO;
		BigDecimal vlrMultaNegocFin = BigDecimal.ZERO;

		if (this.considerarJuroMultaNegociado) {

			vlrJuroNegocFin = financeiroVO.asBigDecimalOrZero("VLRJURONEGOC");
			vlrMultaNegocFin = financeiroVO.asBigDecimalOrZero("VLRMULTANEGOC");

		}

		String strNossoNum = financeiroVO.asString("NOSSONUM");

		BigDecimal codContaBaixa = null;
		BigDecimal codCtaBcoInt = null;
		
		if (ocorrencia.isAlterar() && ocorrencia.getCodContaBancaria() != null) {
			
			codCtaBcoInt = ocorrencia.getCodContaBancaria();
			
		} else {
			
			codContaBaixa = getCodContaBaixa(financeiroVO);
			// When altering with an account on the occurrence, that account is used. Otherwise the
			// receivable's settlement account comes first and the bank code second. Only the
			// settlement account turns on STP_SET_USA_CONTA_BAIXA below.
			codCtaBcoInt = codContaBaixa == null ? getCodCtaBcoInt(banco, ocorrencia) : codContaBaixa;
			
		}
		
		BigDecimal codLancamento = getCodLancamento(financeiroVO.asBigDecimal("CODEMP"), financeiroVO.asInt("RECDESP"),
				ocorrencia);

		BigDecimal topBaixa = null;

		// Payables use the payment TOP only when it is set and nonzero. Everything else falls back
		// to the receivable TOP.
		if (financeiroVO.asInt("RECDESP") == -1 && BigDecimalUtil.getValueOrZero(paramTopBaixaPag).intValue() != 0) {
			topBaixa = paramTopBaixaPag;
		} else {
			topBaixa = paramTopBaixaRec;
		}

		getDataHoraTopBaixa(dataBaixa, topBaixa, ocorrencia);

		boolean correspondenteBancario = false;

		// The correspondent-bank path applies only to payables and uses its own JDBC session,
		// closed in the finally block.
		if (possuiTabelaCorrespondenteBancario && utilizaCorrespondenteBancario && financeiroVO.asInt("RECDESP") == -1) {

			EntityFacade dwfFacade = null;
			JdbcWrapper jdbc = null;

			try {

				dwfFacade = EntityFacadeFactory.getDWFFacade();

				jdbc = dwfFacade.getJdbcWrapper();

				jdbc.openSession();

				sqlPolicb2 = new NativeSql(jdbc);
				sqlPolicb2.appendSql("SELECT * FROM POLICB WHERE NOSSONUM = :NOSSONUM AND NUFIN = :NUFIN");

				sqlPolicb2.setReuseStatements(true);
				sqlPolicb2.setNamedParameter("NOSSONUM", mapDeCampos.get("NOSSONUMERO"));
				sqlPolicb2.setNamedParameter("NUFIN", financeiroVO.asBigDecimal("NUFIN"));

				sqlUpdatePolicb = new NativeSql(jdbc);
				sqlUpdatePolicb.appendSql("UPDATE POLICB SET DHBAIXA = :DHBAIXA WHERE NOSSONUM = :NOSSONUM");

				sqlUpdatePolicb.setReuseStatements(true);

				ResultSet rs = sqlPolicb2.executeQuery();

				if (rs.next()) {

					// A mismatch with POLICB.VALOR stops this occurrence without settling it. The
					// comparison is an exact double equality.
					if (BigDecimalUtil.getValueOrZero(valorBaixaArq).doubleValue() != rs.getDouble("VALOR")) {
						logEntryList.add(new LogEntry(30).oco(ocorrencia).getCamposMap()
								.msg(String.format("ERRO: NOSSONUM (POLICB) = %s, Valor da baixa maior ou menor do que o valor do título.",
										rs.getString("NOSSONUM"))));
						return;
					}

					// The update matches on NOSSONUM alone, so every POLICB row with that number
					// gets the same DHBAIXA.
					sqlUpdatePolicb.setNamedParameter("NOSSONUM", rs.getBigDecimal("NOSSONUM"));
					sqlUpdatePolicb.setNamedParameter("DHBAIXA", dataBaixa);
					sqlUpdatePolicb.executeUpdate();

					// Correspondent-bank receivables skip the regular settlement below. Their paid
					// amounts accumulate per NUFIN in the map across occurrences.
					correspondenteBancario = true;

					if (!mapTitulosCorrespondenteBancario.containsKey(financeiroVO.asBigDecimal("NUFIN"))) {

						TituloCorrespondenteBancario titulo = new TituloCorrespondenteBancario();

						titulo.setNuFin(financeiroVO.asBigDecimal("NUFIN"));
						titulo.setCodCtaBcoInt(codLancamento);
						titulo.setDataBaixa(dataBaixa);
						titulo.setNumNota(financeiroVO.asBigDecimal("NUMNOTA"));
						titulo.setHistorico(financeiroVO.asString("Parceiro.RAZAOSOCIAL"));
						titulo.setRecDesp(financeiroVO.asBigDecimal("RECDESP"));
						titulo.setTopBaixa(topBaixa);
						titulo.setDhtop(getDataHoraTopBaixa(dataBaixa, topBaixa, ocorrencia));
						titulo.setCodCtaBcoInt(codCtaBcoInt);
						titulo.setDataCredito(dataCredito);
						titulo.setValorTitulo(financeiroVO.asBigDecimal("VLRLIQUIDO"));
						titulo.setValorBaixa(
								titulo.getValorBaixa().add(BigDecimalUtil.getValueOrZero(valorBaixaArq)));

						mapTitulosCorrespondenteBancario.put(financeiroVO.asBigDecimal("NUFIN"), titulo);

					} else {

						TituloCorrespondenteBancario titulo = mapTitulosCorrespondenteBancario
								.get(financeiroVO.asBigDecimal("NUFIN"));

						titulo.setValorBaixa(
								titulo.getValorBaixa().add(BigDecimalUtil.getValueOrZero(valorBaixaArq)));

					}

				}

				rs.close();

			} finally {
				JdbcWrapper.closeSession(jdbc);
			}

		}

		if (!correspondenteBancario) {

			// For receivables, when paramDescontoAlfa is set, a discount found for this nosso
			// número and date lowers the title value. A positive discount makes it mandatory
			// (temBaixaObrig), which the settlement rules below use.
			if (financeiroVO.asInt("RECDESP") == 1 && StringUtils.getEmptyAsNull(paramDescontoAlfa) != null) {

				queParamAlfa.setNamedParameter("NOSSONUM", strNossoNum);
				queParamAlfa.setNamedParameter("DATABAIXA", dataBaixa);

				ResultSet rs = queParamAlfa.executeQuery();

				if (rs.next()) {
					vlrDescFin = rs.getBigDecimal(1);
					valorTitulo = BigDecimalUtil.getValueOrZero(valorTitulo)
							.subtract(BigDecimalUtil.getValueOrZero(vlrDescFin));
					valorDescontosArq = vlrDescFin;
					temBaixaObrig = BigDecimalUtil.getValueOrZero(vlrDescFin).doubleValue() > 0;
				}

				rs.close();

			}

			DynamicVO retornoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("RetornoMovimentoBancario",
					new Object[]{codLayoutInformadoUsuario});

			// The layout setting overrides the fee parameters: "+" adds the fee, "-" subtracts it,
			// and "N" or "D" do neither. Any other value keeps the parameters.
			String configTaxaAdmin = retornoVO.asString("CONFIGTAXAADMIN");

			boolean somaTaxa = paramSomaTaxaBoleto;
			boolean subtraiTaxa = paramSubtraiTaxaBoleto;
			
			if ("+".equalsIgnoreCase(configTaxaAdmin)) {
				
				somaTaxa = Boolean.TRUE;
				subtraiTaxa = Boolean.FALSE;
				
			} else if ("-".equalsIgnoreCase(configTaxaAdmin)) {
				
				somaTaxa = Boolean.FALSE;
				subtraiTaxa = Boolean.TRUE;
				
			} else if ("N".equalsIgnoreCase(configTaxaAdmin) || "D".equalsIgnoreCase(configTaxaAdmin)) {
				
				somaTaxa = Boolean.FALSE;
				subtraiTaxa = Boolean.FALSE;
				
			}

			if (somaTaxa && taxaAdminArq.doubleValue() != 0) {

				if (!ocorrencia.isPossuiTitAgrupados()) {
					
					valorBaixaArq = valorBaixaArq.add(taxaAdminArq);
					taxaAdminArq = BigDecimal.ZERO;
					
					// Clearing TAXAADMIN means later reads of the map see no fee, since it is now
					// part of the settled amount.
					mapDeCampos.put("TAXAADMIN", null);
					
				} else {
					
					// For grouped receivables the shared movement grows by the full fee from the
					// file, not the prorated share. That keeps the movement equal to the group
					// total.
					BigDecimal taxaAdminTotal = StringUtils.getEmptyAsNull(mapDeCampos.get("TAXAADMIN")) != null
							? getValueParamListaDeCampos("TAXAADMIN", "Taxa Administrativa", "TaxaAdmin", ocorrencia)
							: BigDecimal.ZERO;
					
					valorBaixaArq = valorBaixaArq.add(taxaAdminArq);
					taxaAdminArq = BigDecimal.ZERO;
					valorTotalTitulos = valorTotalTitulos.add(taxaAdminTotal);
	
				}

			} else if (subtraiTaxa && taxaAdminArq.doubleValue() != 0) {
				valorBaixaArq = valorBaixaArq.subtract(taxaAdminArq);
			} else if ("D".equalsIgnoreCase(configTaxaAdmin)) {
				valorBaixaArq = valorBaixaArq.add(taxaAdminArq);
			}

			double vlrJurosBaixa = 0;
			double vlrDescontoBaixa = (temBaixaObrig ? vlrDescFin : BigDecimal.ZERO).doubleValue();
			double vlrTaxaAdmBaixa = "D".equalsIgnoreCase(configTaxaAdmin) ? taxaAdminArq.doubleValue() : 0;
			double vlrMultaBaixa = 0;

			if (isFebraban) {

				vlrTitFin = valorTitulo;

				// RECDESP 0 has already returned above, so under Febraban this always clears the
				// system discount.
				if (financeiroVO.asInt("RECDESP") != 0 || !valorTitulo.equals(valorBaixaArq)) {
					vlrDescFin = BigDecimal.ZERO;
				}

			}

			// A payable paid at exactly the title value takes discount, interest and fine from the
			// receivable. The fee comes from the file for "D", otherwise from CARTAODESC.
			if (financeiroVO.asInt("RECDESP") == -1 && valorTitulo.equals(valorBaixaArq)) {

				vlrDescontoBaixa = vlrDescFin.doubleValue();
				vlrJurosBaixa = vlrJuroFin.doubleValue();
				vlrMultaBaixa = vlrMultaFin.doubleValue();

				if ("D".equals(configTaxaAdmin)) {
					vlrTaxaAdmBaixa = taxaAdminArq.doubleValue();
				} else {
					vlrTaxaAdmBaixa = financeiroVO.asDouble("CARTAODESC");
				}

			} else if (isFebraban) {

				double multaJurosNegociados = considerarJuroMultaNegociado
						? vlrMultaNegocFin.doubleValue() + vlrJuroNegocFin.doubleValue()
						: 0;

				// An overpayment first looks for a stored interest/fine history whose total
				// matches the paid amount. Without one and with a mandatory discount, the discount
				// is added back and the difference becomes interest or discount. Otherwise the
				// whole excess is interest.
				if (valorBaixaArq.doubleValue() > valorTitulo.doubleValue() + multaJurosNegociados) {

					Collection historicos = dwfEntityFacade.findByDynamicFinderAsVO(
							new FinderWrapper("HistoricoJuroMulta", "this.NUFIN = ? AND this.VLRTOTAL = ?",
									new Object[] { financeiroVO.asBigDecimal("NUFIN"), valorBaixaArq }));

					if (!historicos.isEmpty()) {

						DynamicVO historicoVO = (DynamicVO) historicos.iterator().next();
						vlrMultaBaixa = historicoVO.asDouble("VLRMULTA");
						vlrJurosBaixa = historicoVO.asDouble("VLRJURO");

					} else if (temBaixaObrig) {

						valorTitulo = valorTitulo.add(vlrDescFin);

						if (valorBaixaArq.doubleValue() > valorTitulo.doubleValue()) {
							vlrJurosBaixa = BigDecimalUtil.getRounded(valorBaixaArq.subtract(valorTitulo), 2)
									.doubleValue();
						} else {
							vlrDescontoBaixa = BigDecimalUtil.getRounded(valorTitulo.subtract(valorBaixaArq), 2)
									.doubleValue();
						}

					} else {

						vlrJurosBaixa = valorBaixaArq.subtract(valorTitulo).doubleValue();

					}

					if ("D".equals(configTaxaAdmin)) {
						vlrTaxaAdmBaixa = taxaAdminArq.doubleValue();
					}

				} else if (ocorrencia.isBaixaParcial() && valorBaixaArq.doubleValue() < vlrTitFin
						.add(vlrJuroFin).add(vlrMultaFin).add(vlrVendorFin).subtract(vlrDescFin).doubleValue()) {

					if (vlrJuroFin.add(vlrMultaFin).subtract(vlrDescFin).doubleValue() > valorBaixaArq
							.doubleValue()) {

						String msg = String.format(
								"ERRO: NUFIN=%d, V.TITULO=%s, V.RECEBIDO=%s, V.JURO=%s, V.MULTA=%s, V.DESC=%s, Juro + Multa - Desconto > Valor da Baixa.",
								financeiroVO.asInt("NUFIN"), mapDeCampos.get("VALORTITULO"),
								mapDeCampos.get("VALORBAIXA"), vlrJuroFin.toString(),
								vlrMultaFin.toString(), vlrDescFin.toString());

						logEntryList.add(new LogEntry(30).oco(ocorrencia).nufin(financeiroVO.asBigDecimal("NUFIN"))
								.vlrTitulo(BigDecimalUtil.valueOf(mapDeCampos.get("VALORTITULO")))
								.vlrBaixa(BigDecimalUtil.valueOf(mapDeCampos.get("VALORBAIXA"))).vlrJuro(vlrJuroFin)
								.vlrMulta(vlrMultaFin).vlrDesc(vlrDescFin).msg(msg));
						possuiErro = true;

						return;

					}

					if (vlrTitFin.add(vlrJuroFin).add(vlrMultaFin).add(vlrVendorFin).subtract(vlrDescFin)
							.subtract(valorBaixaArq).doubleValue() > 0) {
						try {
							JapeSessionContext
									.putProperty("br.com.meldaria.mge.intercambio.eletronico.dados",
											Boolean.TRUE);
							atualizaVlrDesdob(financeiroVO.asBigDecimal("NUFIN"), valorBaixaArq, ocorrencia);
							
							financeiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro",
									new Object[] { financeiroVO.asBigDecimal("NUFIN") });
							
						} finally {
							JapeSessionContext.removeProperty("br.com.meldaria.mge.intercambio.eletronico.dados");
						}
						
					}

				} else if (valorBaixaArq.doubleValue() == vlrTitFin.add(valorJurosArq).add(valorMultaArq)
						.add(vlrVendorFin).subtract(valorDescontosArq).subtract(valorAbatimentosArq)
						.subtract(taxaAdminArq).doubleValue()) {

					vlrDescontoBaixa = valorDescontosArq.add(valorAbatimentosArq).doubleValue();
					vlrJurosBaixa = vlrJuroFin.doubleValue() + valorJurosArq.doubleValue();
					vlrMultaBaixa = vlrMultaFin.doubleValue() + valorMultaArq.doubleValue();
					vlrTaxaAdmBaixa = taxaAdminArq.doubleValue();

				} else if (valorBaixaArq.doubleValue() < valorTitulo.doubleValue()) {

						vlrDescontoBaixa = valorTitulo.subtract(valorBaixaArq).doubleValue();

				} else if (valorBaixaArq.doubleValue() == valorTitulo.doubleValue()) {

					if ("D".equals(configTaxaAdmin)) {
						vlrTaxaAdmBaixa = taxaAdminArq.doubleValue();
					}

				}

			} else {

				// With this parameter the whole difference is booked as interest. It is negative
				// when less than the title was paid.
				if ((Boolean) MGECoreParameter.getParameter("fin.gravar.diferenca.baixa.juro")) {

					vlrDescontoBaixa = vlrDescFin.doubleValue();
					vlrJurosBaixa = valorBaixaArq.subtract(vlrTitFin).add(vlrVendorFin).subtract(vlrDescFin)
							.doubleValue();

				} else {

					BigDecimal valorOutrosImpostos = getValorOutrosImpostos(financeiroVO.asBigDecimal("NUFIN"));

					BigDecimal valorImpostosRetidos = BigDecimal.ZERO;

					if (financeiroVO.asBoolean("IRFRETIDO")) {
						valorImpostosRetidos = valorImpostosRetidos.add(financeiroVO.asBigDecimalOrZero("VLRIRF"));
					}
					if (financeiroVO.asBoolean("ISSRETIDO")) {
						valorImpostosRetidos = valorImpostosRetidos.add(financeiroVO.asBigDecimalOrZero("VLRISS"));
					}
					if (financeiroVO.asBoolean("INSSRETIDO")) {
						valorImpostosRetidos = valorImpostosRetidos.add(financeiroVO.asBigDecimalOrZero("VLRINSS"));
					}

					// Interest or fine of type "1" is treated as already embedded in the expected
					// amount. Retained IRF, ISS and INSS lower it. For example, 1000 + juro 10 −
					// retained ISS 50 expects 960.
					BigDecimal juroEmbutido = "1".equals(financeiroVO.asString("TIPJURO"))
							? financeiroVO.asBigDecimalOrZero("VLRJURO")
							: BigDecimal.ZERO;

					BigDecimal multaEmbutida = "1".equals(financeiroVO.asString("TIPMULTA"))
							? financeiroVO.asBigDecimalOrZero("VLRMULTA")
							: BigDecimal.ZERO;

					if (valorBaixaArq.doubleValue() == vlrTitFin.add(juroEmbutido).add(multaEmbutida)
							.add(vlrJuroNegocFin).add(vlrMultaNegocFin).add(valorJurosArq).add(valorMultaArq)
							.add(vlrVendorFin).subtract(valorDescontosArq).subtract(valorAbatimentosArq)
							.subtract(taxaAdminArq).add(valorOutrosImpostos).subtract(valorImpostosRetidos)
							.doubleValue()) {

						vlrDescontoBaixa = valorDescontosArq.add(valorAbatimentosArq).doubleValue();
						vlrJurosBaixa = juroEmbutido.add(valorJurosArq).doubleValue();
						vlrMultaBaixa = multaEmbutida.add(valorMultaArq).doubleValue();
						vlrTaxaAdmBaixa = taxaAdminArq.doubleValue();

					} else if (valorBaixaArq.doubleValue() < vlrTitFin.add(vlrVendorFin)
							.add(valorOutrosImpostos).doubleValue()) {
						if (ocorrencia.isBaixaParcial()) {
							try {
								JapeSessionContext
										.putProperty("br.com.meldaria.mge.intercambio.eletronico.dados",
												Boolean.TRUE);
								this.atualizaVlrDesdob(financeiroVO.asBigDecimal("NUFIN"), valorBaixaArq, ocorrencia);
								financeiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro",
										new Object[] { financeiroVO.asBigDecimal("NUFIN") });
							} finally {
								JapeSessionContext.removeProperty("br.com.meldaria.mge.intercambio.eletronico.dados");
							}

						} else if (valorBaixaArq.subtract(vlrTitFin).subtract(vlrDescFin).doubleValue() > 0) {
							vlrDescontoBaixa = vlrDescFin.doubleValue();
							vlrJurosBaixa = valorBaixaArq.subtract(vlrTitFin).add(vlrVendorFin)
									.subtract(vlrDescFin).doubleValue();
						} else {
							vlrDescontoBaixa = vlrTitFin.add(vlrVendorFin).subtract(valorBaixaArq)
									.add(valorOutrosImpostos).doubleValue();
						}

					} else {
						// An overpayment with no matching interest/fine history books the whole
						// excess over title, vendor and other taxes as interest.
						Collection historicos = dwfEntityFacade.findByDynamicFinderAsVO(
								new FinderWrapper("HistoricoJuroMulta", "this.NUFIN = ? AND this.VLRTOTAL = ?",
										new Object[] { financeiroVO.asBigDecimal("NUFIN"), valorBaixaArq }));

						if (!historicos.isEmpty()) {

							DynamicVO historicoVO = (DynamicVO) historicos.iterator().next();
							vlrMultaBaixa = historicoVO.asDouble("VLRMULTA");
							vlrJurosBaixa = historicoVO.asDouble("VLRJURO");
							
						} else {
							
							vlrJurosBaixa = valorBaixaArq.subtract(vlrTitFin.add(vlrVendorFin).add(valorOutrosImpostos))
									.doubleValue();
							
						}

					}
				}
			}

			// The session flag marks the following changes as coming from the electronic
			// interchange. It is removed in the finally block below.
			JapeSessionContext.putProperty("br.com.meldaria.mge.intercambio.eletronico.dados", Boolean.TRUE);

			BaixaHelper baixaHelper = new BaixaHelper(financeiroVO.asBigDecimal("NUFIN"),
					AuthenticationInfo.getCurrent().getUserID());
			DadosBaixa dadosBaixa = baixaHelper.montaDadosBaixa(dataBaixa, false);

			baixaHelper.setBaixandoPeloEDI(true);

			dadosBaixa.getDadosBancarios().setCodConta(codCtaBcoInt);
			dadosBaixa.getDadosBancarios().setConciliado(paramConciliaMovimentoBancario ? "S" : "N");
			dadosBaixa.getDadosBancarios().setDataConciliacao(paramConciliaMovimentoBancario ? dataCredito : null);
			dadosBaixa.getDadosBancarios().setCodLancamento(codLancamento);
			dadosBaixa.getDadosBancarios().setNumDocumento(financeiroVO.asBigDecimal("NUMNOTA"));
			dadosBaixa.getDadosAdicionais().setCodTipoOperacao(topBaixa);
			dadosBaixa.getValoresBaixa().setVlrDesconto(vlrDescontoBaixa);
			dadosBaixa.getValoresBaixa().setTaxaAdm(vlrTaxaAdmBaixa);
			
			// Same condition as above. The fine comes from the receivable, and the computed
			// interest loses that fine, e.g. 15.00 − 5.00 = 10.00. With no computed interest the
			// stored interest is used.
			if (paramManterJuroMultaRetornoEdi && financeiroVO.asTimestamp("DTVENCINIC") != null && TimeUtils.compareOnlyDates(
					financeiroVO.asTimestamp("DTVENC"), financeiroVO.asTimestamp("DTVENCINIC")) > 0) {
				vlrMultaBaixa = vlrMultaFin.doubleValue();
				if (vlrJurosBaixa > 0.0D) {
					vlrJurosBaixa = BigDecimalUtil.getRoundedDouble(vlrJurosBaixa - vlrMultaFin.doubleValue(), 2);
				} else {
					vlrJurosBaixa = vlrJuroFin.doubleValue();
				}
			}

			// With the keep parameter on, zero values are not written, so whatever montaDadosBaixa
			// filled in stays in place.
			if (!paramManterJuroMultaRetornoEdi || vlrMultaBaixa > 0) {
				dadosBaixa.getValoresBaixa().setVlrMulta(vlrMultaBaixa);
			}
			if (!paramManterJuroMultaRetornoEdi || vlrJurosBaixa > 0) {
				dadosBaixa.getValoresBaixa().setVlrJuros(vlrJurosBaixa);
			}
			
			if (ocorrencia.isPossuiTitAgrupados()) {
				
					// one bank movement is shared by all grouped receivables
					if (ocorrencia.getNuBcoTitAgrupados() == null) {
			
						MovimentoBancarioVO movBancoVO = baixaHelper.incluirMovimentoBancario(dadosBaixa,
								new BigDecimal(dadosBaixa.getRecdesp()), valorTotalTitulos,
								dadosBaixa.getDadosBancarios().getCodLancamento(), dataBaixa, topBaixa, dataBaixa);
			
						ocorrencia.setNuBcoTitAgrupados(movBancoVO.getNUBCO());
						
					}
					
				dadosBaixa.setGerarMBCTitRecAgrupados(false);
				dadosBaixa.setNuBco(ocorrencia.getNuBcoTitAgrupados());
				
			}
			
			// NUFINs in ignorarNossoNum keep their nosso número. Others take the number from the
			// file, or the receivable's own when the file has none.
			if (!ignorarNossoNum.contains(financeiroVO.asBigDecimal("NUFIN"))) {
				
				dadosBaixa.setNossoNum(StringUtils.getEmptyAsNull(mapDeCampos.get("NOSSONUMERO")) == null ? strNossoNum
						: mapDeCampos.get("NOSSONUMERO"));
				
			}

			// The total must be computed last, after discount, fee, fine and interest are set,
			// since it is derived from them.
			dadosBaixa.getValoresBaixa()
					.setVlrTotal(BaixaHelper.calculaValorBaixa(dadosBaixa, financeiroVO.asDouble("VLRDESDOB"),
							dadosBaixa.getImpostos().getOutrosImpostos(), financeiroVO.asInt("CODMOEDA")));

			JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();

			jdbc.openSession();

			// Both procedures are switched to "S" only around baixar and back to "N" in finally,
			// so the setting does not outlast this settlement on the connection.
			CallableStatement callStpSetIgnoreOcorrBaixa = jdbc.getConnection()
					.prepareCall("{call STP_SET_IGNORE_OCORR_BAIXA(?)}");

			CallableStatement callStpSetUsaContaBaixaBaixa = null;

			if (codContaBaixa != null) {

				callStpSetUsaContaBaixaBaixa = jdbc.getConnection()
						.prepareCall("{call STP_SET_USA_CONTA_BAIXA(?)}");

			}

			try {

				callStpSetIgnoreOcorrBaixa.setString(1, "S");
				callStpSetIgnoreOcorrBaixa.execute();

				if (codContaBaixa != null) {
					callStpSetUsaContaBaixaBaixa.setString(1, "S");
					callStpSetUsaContaBaixaBaixa.execute();
				}

				baixaHelper.baixar(dadosBaixa);

				// Pending releases are logged as an error, but the settlement log below is still
				// written and possuiErro is left unchanged.
				Collection liberacoes = baixaHelper.getLiberacoesSolicitadas();

				if (!liberacoes.isEmpty()) {

					logEntryList.add(new LogEntry(30).oco(ocorrencia).getCamposMap()
							.msg(String.format(
									"ERRO: NUFIN=%d. Aguardando liberação para pagamento.",
									ocorrencia.getNuFin().intValue())));

				}

				// Reloaded so the log shows the discount, interest, fee and fine actually stored
				// by the settlement.
				financeiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[] { ocorrencia.getNuFin() });

				String msg = String.format(
						"TÍTULO BAIXADO: NUFIN=%d, V.TITULO=%s, V.RECEBIDO=%s, V.DESC=%s, V.JURO=%s, V.TXADM=%s, V.MULTA=%s, V.NUBCO=%s",
						ocorrencia.getNuFin().intValue(), vlrTitFin.toString(), valorBaixaArq.toString(),
						financeiroVO.asBigDecimalOrZero("VLRDESC").toString(),
						financeiroVO.asBigDecimalOrZero("VLRJURO").toString(),
						financeiroVO.asBigDecimalOrZero("CARTAODESC").toString(),
						financeiroVO.asBigDecimalOrZero("VLRMULTA"),
						financeiroVO.asBigDecimalOrZero("NUBCO").toString());

				logEntryList.add(new LogEntry(16).oco(ocorrencia).msg(msg).getCamposMap()
						.nossoNum(StringUtils.getEmptyAsNull(mapDeCampos.get("NOSSONUMERO")) == null ? strNossoNum
								: mapDeCampos.get("NOSSONUMERO"))
						.nufin(ocorrencia.getNuFin()).vlrTitulo(vlrTitFin).vlrBaixa(valorBaixaArq)
						.vlrDesc(financeiroVO.asBigDecimalOrZero("VLRDESC"))
						.vlrJuro(financeiroVO.asBigDecimalOrZero("VLRJURO"))
						.vlrTxAdm(financeiroVO.asBigDecimalOrZero("CARTAODESC"))
						.vlrMulta(financeiroVO.asBigDecimalOrZero("VLRMULTA"))
						.dtBaixa(dadosBaixa.getDataBaixa()).dtVencimento(dadosBaixa.getDataVencimento())
						.dtCredito(dataCredito).codCtaBco(mapDeCampos.get("CONTADIGITO")));

			} catch (Exception e) {

				// Any settlement failure is logged and flagged instead of propagating from here.
				// The exception is then handed to verificarDeadLock.
				logEntryList
						.add(new LogEntry(35)
								.oco(ocorrencia).vlrTitulo(valorTitulo).msg(String.format(
										"ERRO NA BAIXA: NUFIN=%d, V.TITULO=%s, V.RECEBIDO=%s. %s",
										ocorrencia.getNuFin().intValue(), BigDecimalUtil.toCurrency(valorTitulo),
										mapDeCampos.get("VALORBAIXA"), e.getMessage())));
				possuiErro = true;

				verificarDeadLock(e);

			} finally {

				callStpSetIgnoreOcorrBaixa.setString(1, "N");
				callStpSetIgnoreOcorrBaixa.execute();
				callStpSetIgnoreOcorrBaixa.close();

				if (codContaBaixa != null) {
					callStpSetUsaContaBaixaBaixa.setString(1, "N");
					callStpSetUsaContaBaixaBaixa.execute();
					callStpSetUsaContaBaixaBaixa.close();
				}

				JapeSessionContext.removeProperty("br.com.meldaria.mge.intercambio.eletronico.dados");

			}

		}

	}

}
