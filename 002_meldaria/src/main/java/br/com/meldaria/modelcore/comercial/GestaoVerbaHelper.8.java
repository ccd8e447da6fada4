package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.DateTimeUtil;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;

import org.jdom.Element;

public class GestaoVerbaHelper {

	/**
	 * Flag stored with each financial record this class creates, to tell it apart from records
	 * that were only linked.
	 */
	private static final BigDecimal GERADO = BigDecimal.valueOf(1);
	private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);

	/**
	 * Holds the number, origin flag and amount of each financial record touched by one settlement.
	 */
	private static class FinanceiroVinculado {
		private BigDecimal nuFin;
		private BigDecimal gerado;
		private BigDecimal valor;

		public FinanceiroVinculado(BigDecimal nuFin, BigDecimal gerado, BigDecimal valor) {
			this.nuFin = nuFin;
			this.gerado = gerado;
			this.valor = valor;
		}
	}

	/**
	 * Creates a settled financial record opposite to finBaseVO for vlrBaixa, links it to nuAcerto,
	 * and records it in listFinanceirosVinculados as generated.
	 */
	private static DynamicVO gerarFinanceiroBaixado(DynamicVO finBaseVO, DynamicVO verbaVO, BigDecimal nuAcerto, BigDecimal vlrBaixa, List<FinanceiroVinculado> listFinanceirosVinculados) throws Exception {
		// A zero write-off creates nothing, adds nothing to the list, and returns null.
		if (vlrBaixa.doubleValue() != 0) {
			int recDesp = finBaseVO.asInt("RECDESP");
			BigDecimal codTop = verbaVO.asBigDecimal("TIPOOPER");
			// Flips the direction on finBaseVO itself: 1 becomes -1 and any other value becomes 1.
			// The caller's object keeps the flipped value, and the copy inherits it.
			if (recDesp == 1) {
				finBaseVO.setProperty("RECDESP", BigDecimal.valueOf(-1));
			} else {
				finBaseVO.setProperty("RECDESP", BigDecimal.ONE);
			}

			DynamicVO newFinVO = ComercialUtils.duplicar("Financeiro", finBaseVO);
			// Key and NUFIN are cleared so createEntity inserts a new row with its own number
			// instead of clashing with the base record.
			newFinVO.setPrimaryKey(null);
			newFinVO.setProperty("NUFIN", null);

			if(newFinVO.asBigDecimalOrZero("VLRVENDOR").doubleValue()==0){
				newFinVO.setProperty("VLRDESDOB", vlrBaixa);
			}else{
				// splits the write-off value keeping the original vendor/installment proportion
				BigDecimal proporcaoVlr = newFinVO.asBigDecimalOrZero("VLRVENDOR").divide(newFinVO.asBigDecimalOrZero("VLRDESDOB"),MATH_CTX);
				// The 64-digit division is rounded to 2 places only at the end, so the split loses
				// no cents along the way.
				newFinVO.setProperty("VLRVENDOR",BigDecimalUtil.getRounded(vlrBaixa.subtract(vlrBaixa.divide(BigDecimal.ONE.add(proporcaoVlr),MATH_CTX)),2));
				// Taken as the remainder after rounding the vendor part, so the two fields always
				// add back to exactly vlrBaixa.
				newFinVO.setProperty("VLRDESDOB", vlrBaixa.subtract(newFinVO.asBigDecimalOrZero("VLRVENDOR")));
			}

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			PersistentLocalEntity persistentFin = dwfEntityFacade.createEntity("Financeiro", (EntityVO)newFinVO);
			// Re-read from the persisted entity so the generated NUFIN is available for the
			// settlement link and for the list entry.
			newFinVO = (DynamicVO)persistentFin.getValueObject();
			criarAcerto(nuAcerto, newFinVO.asBigDecimal("NUFIN"));

			baixarFinanceiroCriado(persistentFin, finBaseVO, vlrBaixa, codTop, newFinVO);

			FinanceiroVinculado financeiroVinculado = new FinanceiroVinculado(newFinVO.asBigDecimal("NUFIN"), GERADO, vlrBaixa);
			listFinanceirosVinculados.add(financeiroVinculado);

			return newFinVO;
		}

		return null;
	}

	/**
	 * Marks the new record as settled now, with the budget's operation type and the base record's
	 * bank, and zeroes its ICMS fields.
	 */
	private static void baixarFinanceiroCriado(PersistentLocalEntity persistentFin, DynamicVO finBaseVO, BigDecimal vlrBaixa, BigDecimal codTop, DynamicVO newFinVO) throws PersistenceException {
		Timestamp dhBaixa = TimeUtils.getNow();
		newFinVO.setProperty("CODTIPOPERBAIXA", codTop);
		newFinVO.setProperty("DHBAIXA", dhBaixa);
		newFinVO.setProperty("CODEMPBAIXA", newFinVO.asBigDecimal("CODEMP"));

		// Needs an authenticated user on the current thread to fill the settling user.
		newFinVO.setProperty("CODUSUBAIXA", AuthenticationInfo.getCurrent().getUserID());
		newFinVO.setProperty("VLRBAIXA", vlrBaixa);
		newFinVO.setProperty("VLRCHEQUE", vlrBaixa);
		newFinVO.setProperty("NUBCO", finBaseVO.asBigDecimal("NUBCO"));
		newFinVO.setProperty("BASEICMS", BigDecimal.ZERO);
		newFinVO.setProperty("ALIQICMS", BigDecimal.ZERO);
		newFinVO.setProperty("DTALTER", dhBaixa);
		newFinVO.setProperty("VLRDESDOB", vlrBaixa);
		persistentFin.setValueObject((EntityVO)newFinVO);
	}

	/**
	 * A missing or zero NUVINCULO is rejected before anything is touched. Otherwise the financial
	 * records, then the budgets, then the notes are unlinked, in that order.
	 */
	public static void desvincularVerba(ServiceContext ctx) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		Element params = XMLUtils.getChild(ctx.getRequestBody(), "params");
		BigDecimal nuVinculo = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUVINCULO");
		if (!BigDecimalUtil.isEmpty(nuVinculo)) {
			desvincularFinanceiros(nuVinculo, dwfFacade);
			desvincularVerba(nuVinculo, dwfFacade);
			desvincularNota(nuVinculo, dwfFacade);
		} else {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07563", new Exception(I18nServerSideBundle.getString("msgErrNuVinculo", GestaoVerbaHelper.class)));
		}
	}

	/**
	 * Only records with a DHBAIXA are reset. Open records matching nuFin are left unchanged.
	 */
	private static void estornaFinanceiro(BigDecimal nuFin, EntityFacade entityFacade) throws Exception {
		Collection<PersistentLocalEntity> financeiros = entityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUFIN = ?", new Object[] { nuFin }));
		for (PersistentLocalEntity financeiro : financeiros) {
			DynamicVO financeiroVO = (DynamicVO)financeiro.getValueObject();
			if (financeiroVO.getProperty("DHBAIXA") != null) {
				financeiroVO.setProperty("NUBCO", null);
				financeiroVO.setProperty("DHBAIXA", null);
				financeiroVO.setProperty("VLRBAIXA", BigDecimal.ZERO);
				financeiroVO.setProperty("CODTIPOPERBAIXA", BigDecimal.ZERO);
				// The operation-type timestamp is reset to this fixed date, not to null.
				financeiroVO.setProperty("DHTIPOPERBAIXA", TimeUtils.toTimestamp("01/01/1998"));
				financeiro.setValueObject((EntityVO)financeiroVO);
			}
		}
	}

	/**
	 * Removes every Financeiro row with this NUFIN, with no check on its settlement state.
	 */
	private static void excluirFinanceiro(BigDecimal nuFin) throws Exception {
		EntityFacadeFactory.getDWFFacade().removeByCriteria(new FinderWrapper("Financeiro", "this.NUFIN = ?", new Object[] { nuFin }));
	}

	public static void atualizarDestinacao(JdbcWrapper jdbc, BigDecimal nuDestinacao, Element params) throws Exception {
		StatusDestinacaoEnum statusDestinacao = getStatusDestinacao(nuDestinacao);
		// An already concretized destination cannot be edited. This check runs before any
		// validation or write.
		if (statusDestinacao.equals(StatusDestinacaoEnum.DESTINADO)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07564", new Exception(I18nServerSideBundle.getString("msgErrEditarDestConcretizada", GestaoVerbaHelper.class)));
		}
		BigDecimal tipoDest = XMLUtils.getAttributeAsBigDecimal(params.getChild("DESTINACAO"), "TIPO_DESTINACAO");
		TipoDestinacaoEnum tipoDestinacao = TipoDestinacaoEnum.getTipo(tipoDest);

		verificarVerbaRepetida(params.getChildren("VERBA"));
		validaValorDestinarVerba(params.getChildren("VERBA"));
		BigDecimal vlrVincularVerbaTotal = getValorTotalVincular(params.getChildren("VERBA"), "VERBA_VLRDESTINAR");
		if (tipoDestinacao == TipoDestinacaoEnum.FINANCEIRO) {
			BigDecimal valorTotalUtilizar = getValorTotalVincular(params.getChildren("DESPESA"), "DESPESA_VLRUTILIZAR");
			// Both totals must be positive and exactly equal. compareTo ignores scale, so 10.0 and
			// 10.00 count as equal.
			if (vlrVincularVerbaTotal.signum() < 1 || valorTotalUtilizar.signum() < 1 || vlrVincularVerbaTotal.compareTo(valorTotalUtilizar) != 0) {
				// The singular message is used only when there is exactly one budget row and one
				// expense row.
				String msgError = (params.getChildren("VERBA").size() == 1 && params.getChildren("DESPESA").size() == 1) ? I18nServerSideBundle.getString("msgErrValorDestinacaoSing", GestaoVerbaHelper.class) : I18nServerSideBundle.getString("msgErrValorDestinacao", GestaoVerbaHelper.class);
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07565", new Exception(msgError));
			}

			validaValorUtilizarDespesa(params.getChildren("DESPESA"));
		}

		if (tipoDestinacao == TipoDestinacaoEnum.REBAIXA_PRECO) {
			boolean maisDeUmDesconto = (params.getChildren("DESCONTO").size() > 1);
			if (maisDeUmDesconto) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07566", new Exception(I18nServerSideBundle.getString("msgErrRestringirNDescontos", GestaoVerbaHelper.class)));
			}
		}

		if (tipoDestinacao == TipoDestinacaoEnum.REBAIXA_CUSTO) {
			BigDecimal valorTotalUtilizar = getValorTotalVincular(params.getChildren("REBAIXACUSTO"), "VLRDESTINAR");
			if (vlrVincularVerbaTotal.signum() < 1 || valorTotalUtilizar.signum() < 1 || vlrVincularVerbaTotal.compareTo(valorTotalUtilizar) != 0) {
				String msgError = (params.getChildren("VERBA").size() == 1 && params.getChildren("REBAIXACUSTO").size() == 1) ? I18nServerSideBundle.getString("msgErrValorDestinacaoRebaixaCusSing", GestaoVerbaHelper.class) : I18nServerSideBundle.getString("msgErrValorDestinacaoRebaixaCus", GestaoVerbaHelper.class);
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07565", new Exception(msgError));
			}
		}

		// Read before atualizaValorDestinacaoVerbas overwrites the amounts, so valueHasChange
		// compares the stored total with the requested one.
		BigDecimal vlrTotalAtual = getValorTotalDestinacao(nuDestinacao);

		atualizaValorDestinacaoVerbas(nuDestinacao, params.getChildren("VERBA"));
		Boolean valueHasChange = (vlrVincularVerbaTotal.compareTo(vlrTotalAtual) != 0);

		// Status is decided before any detail rows are rewritten, and it is stored before the
		// expense amounts are updated.
		StatusDestinacaoEnum status = validaLiberacaoLimite(nuDestinacao, statusDestinacao, tipoDestinacao.getCodigo(), vlrVincularVerbaTotal, valueHasChange);

		atualizaStatusDestinacao(jdbc, nuDestinacao, status.getSigla());

		if (tipoDestinacao == TipoDestinacaoEnum.FINANCEIRO) {
			atualizaValorDestinacaoFinanceiros(nuDestinacao, params.getChildren("DESPESA"));
		}

		if (tipoDestinacao == TipoDestinacaoEnum.REBAIXA_PRECO) {
			// Requires at least one DESCONTO element, or get(0) throws. The check above only
			// rejects more than one.
			atualizaValorDestinacaoRebPreco(nuDestinacao, vlrVincularVerbaTotal, (Element) params.getChildren("DESCONTO").get(0));
		}

		if (tipoDestinacao == TipoDestinacaoEnum.REBAIXA_CUSTO) {
			atualizaValorDestinacaoRebCusto(nuDestinacao, params.getChildren("REBAIXACUSTO"));

			// The notes are generated only when the limit check returns DESTINADO. Otherwise only
			// the cost rows are saved.
			if (status == StatusDestinacaoEnum.DESTINADO) {
				EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

				List<Element> produtos = params.getChildren("REBAIXACUSTO");
				for (Element produto : produtos) {
					Object[] os = { XMLUtils.getAttributeAsBigDecimalOrZero(produto, "CODPROD"), XMLUtils.getAttributeAsTimestamp(produto, "DTREF") };
				}

				List<DestinacaoVerbasParams> listaDestinacoes = getListDestRebaixaCusto(dwfFacade, produtos);
				criarNotaPorDestinacao(dwfFacade, nuDestinacao, listaDestinacoes);
			}
		}
		putDestinacaoInSession(nuDestinacao.toString(), status.getSigla());
	}

	public static void destinarVerba(ServiceContext ctx) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		Element params = XMLUtils.getChild(ctx.getRequestBody(), "params");

		BigDecimal tipoDestinacao = XMLUtils.getAttributeAsBigDecimal(params.getChild("DESTINACAO"), "TIPO_DESTINACAO");
		List<DestinacaoVerbasParams> listaDestRebaixaCusto = null;

		validaValorDestinarVerba(params.getChildren("VERBA"));
		verificarVerbaRepetida(params.getChildren("VERBA"));
		BigDecimal valorTotalDestinarVerba = getValorTotalVincular(params.getChildren("VERBA"), "VERBA_VLRDESTINAR");

		if (tipoDestinacao.compareTo(TipoDestinacaoEnum.FINANCEIRO.getCodigo()) == 0) {
			BigDecimal valorTotalUtilizar = getValorTotalVincular(params.getChildren("DESPESA"), "DESPESA_VLRUTILIZAR");
			if (valorTotalDestinarVerba.signum() < 1 || valorTotalUtilizar.signum() < 1 || valorTotalDestinarVerba.compareTo(valorTotalUtilizar) != 0) {
				String msgError = (params.getChildren("VERBA").size() == 1 && params.getChildren("DESPESA").size() == 1) ? I18nServerSideBundle.getString("msgErrValorDestinacaoSing", GestaoVerbaHelper.class) : I18nServerSideBundle.getString("msgErrValorDestinacao", GestaoVerbaHelper.class);
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07567", new Exception(msgError));
			}
			List<Element> despesas = params.getChildren("DESPESA");
			validaValorUtilizarDespesa(despesas);
			for (Element despesa : despesas) {
				Object[] values = { XMLUtils.getAttributeAsBigDecimalOrZero(despesa, "NUFIN") };
				verificarRegistroExistente(values, "Financeiro");
			}
		}

		if (tipoDestinacao.compareTo(TipoDestinacaoEnum.REBAIXA_PRECO.getCodigo()) == 0) {
			List<Element> descontos = params.getChildren("DESCONTO");

			boolean maisDeUmDesconto = (descontos.size() > 1);

			if (maisDeUmDesconto) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07568", new Exception(I18nServerSideBundle.getString("msgErrRestringirNDescontos", GestaoVerbaHelper.class)));
			}

			for (Element desconto : descontos) {
				Object[] values = { XMLUtils.getAttributeAsBigDecimalOrZero(desconto, "NUPROMOCAO") };
				verificarRegistroExistente(values, "Desconto");
			}
		}

		if (tipoDestinacao.compareTo(TipoDestinacaoEnum.REBAIXA_CUSTO.getCodigo()) == 0) {
			BigDecimal valorTotalUtilizar = getValorTotalVincular(params.getChildren("REBAIXACUSTO"), "VLRDESTINAR");
			if (valorTotalDestinarVerba.signum() < 1 || valorTotalUtilizar.signum() < 1 || valorTotalDestinarVerba.compareTo(valorTotalUtilizar) != 0) {
				String msgError = (params.getChildren("VERBA").size() == 1 && params.getChildren("REBAIXACUSTO").size() == 1) ? I18nServerSideBundle.getString("msgErrValorDestinacaoRebaixaCusSing", GestaoVerbaHelper.class) : I18nServerSideBundle.getString("msgErrValorDestinacaoRebaixaCus", GestaoVerbaHelper.class);
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07567", new Exception(msgError));
			}

			List<Element> produtos = params.getChildren("REBAIXACUSTO");
			for (Element produto : produtos) {
				Object[] values = { XMLUtils.getAttributeAsBigDecimalOrZero(produto, "CODPROD"), XMLUtils.getAttributeAsTimestamp(produto, "DTREF") };
				verificarRegistroExistente(values, "RebaixaDeCusto");
			}

			listaDestRebaixaCusto = getListDestRebaixaCusto(dwfFacade, produtos);
		}

		// The new number is the current highest plus one.
		BigDecimal novoVinculoVerba = getUltimoDestinacaoVerba().add(BigDecimal.ONE);

		// Database time is preferred so timestamps agree with the server. The JVM clock is used
		// only if the query returns null.
		Timestamp horaAtualBD = DateTimeUtil.getCurrentDateTimeFromDB(dwfFacade.getJdbcWrapper());

		if (horaAtualBD == null) {
			horaAtualBD = new Timestamp(System.currentTimeMillis());
		}

		// The master row is created first because the budget, expense, discount and cost rows all
		// reference novoVinculoVerba.
		createDestinacaoMestre(dwfFacade, novoVinculoVerba, horaAtualBD, tipoDestinacao, null);

		BigDecimal vlrVincularTotal = createDestinacaoVerba(dwfFacade, params, novoVinculoVerba);

		// A new destination has no previous status and no prior value to compare, hence null and
		// false.
		StatusDestinacaoEnum status = validaLiberacaoLimite(novoVinculoVerba, null, tipoDestinacao, vlrVincularTotal, false);

		if (tipoDestinacao.compareTo(TipoDestinacaoEnum.FINANCEIRO.getCodigo()) == 0) {
			createDestinacaoFinanceiro(dwfFacade, params, novoVinculoVerba);
		}

		if (tipoDestinacao.compareTo(TipoDestinacaoEnum.REBAIXA_PRECO.getCodigo()) == 0) {
			createDestinacaoDesconto(dwfFacade, params, novoVinculoVerba, vlrVincularTotal);
		}

		if (tipoDestinacao.compareTo(TipoDestinacaoEnum.REBAIXA_CUSTO.getCodigo()) == 0) {
			// listaDestRebaixaCusto is filled only in the REBAIXA_CUSTO branch above, so this call
			// must stay inside that type check.
			createDestinacaoProduto(dwfFacade, listaDestRebaixaCusto, novoVinculoVerba);
			if (status == StatusDestinacaoEnum.DESTINADO) {
				criarNotaPorDestinacao(dwfFacade, novoVinculoVerba, listaDestRebaixaCusto);
			}
		}

		// The status is written last, after every detail row exists.
		atualizaStatusDestinacao(dwfFacade.getJdbcWrapper(), novoVinculoVerba, status.getSigla());

		putDestinacaoInSession(novoVinculoVerba.toString(), status.getSigla());
	}

	/**
	 * Inserts one RebaixaDeCusto row per entry, all under the same destination number.
	 */
	private static void createDestinacaoProduto(EntityFacade dwfFacade, List<DestinacaoVerbasParams> listaDestinacoes, BigDecimal novoVinculoVerba) throws Exception {
		for (DestinacaoVerbasParams destinacaoVerbasParams : listaDestinacoes) {
			DynamicVO destinacaoRebaixaCustoVO = criarDestRebaixaCusto(dwfFacade, novoVinculoVerba, destinacaoVerbasParams);

			dwfFacade.createEntity("RebaixaDeCusto", (EntityVO)destinacaoRebaixaCustoVO);
		}
	}

	private static DynamicVO criarDestRebaixaCusto(EntityFacade dwfFacade, BigDecimal novoVinculoVerba, DestinacaoVerbasParams destinacaoVerbasParams) throws Exception {
		DynamicVO destRebaixaCustoVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("RebaixaDeCusto");

		destRebaixaCustoVO.setProperty("NUDESTINACAO", novoVinculoVerba);
		destRebaixaCustoVO.setProperty("CODEMP", destinacaoVerbasParams.getCodEmp());
		destRebaixaCustoVO.setProperty("CODPROD", destinacaoVerbasParams.getCodProd());
		destRebaixaCustoVO.setProperty("CODVOL", destinacaoVerbasParams.getCodVol());
		destRebaixaCustoVO.setProperty("CONTROLE", destinacaoVerbasParams.getControle());
		destRebaixaCustoVO.setProperty("CODLOCALORIG", destinacaoVerbasParams.getCodLocal());
		destRebaixaCustoVO.setProperty("DTREF", destinacaoVerbasParams.getDtRef());
		destRebaixaCustoVO.setProperty("QTDESTOQ", destinacaoVerbasParams.getQtdEstoq());

		destRebaixaCustoVO.setProperty("CUSMEGERAN", destinacaoVerbasParams.getCusMedGenAn());
		destRebaixaCustoVO.setProperty("QTDESTAT", destinacaoVerbasParams.getQtdEstat());

		destRebaixaCustoVO.setProperty("CUSMEGERAP", destinacaoVerbasParams.getCusMedGenAp());
		destRebaixaCustoVO.setProperty("QTDESTAP", destinacaoVerbasParams.getQtdEstap());

		destRebaixaCustoVO.setProperty("VLRDESTINAR", destinacaoVerbasParams.getVlrDestinar());
		destRebaixaCustoVO.setProperty("NUNOTA", destinacaoVerbasParams.getNuNota());

		return destRebaixaCustoVO;
	}
}
